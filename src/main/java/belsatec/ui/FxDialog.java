/*
 * A modal, undecorated, transparent JavaFX dialog that shows caller-supplied content over a
 * blurred copy of the screen region behind it, and can be moved by dragging. setContent puts the
 * node in a padded wrapper inside a stack pane and hides the pane. When the dialog starts showing,
 * the capture is deferred to a later FX pulse. That step grabs the background at the dialog's
 * bounds, clips it to the padded area with rounded corners, slides it under the content and
 * reveals the pane. The press, drag and release handlers share the drag flag and start positions.
 */
package belsatec.ui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.vecmath.Vector2d;

import belsatec.tools.FxTools;

import cyrerex.RomexisLookAndFeel;

public class FxDialog extends Dialog<Boolean> {

	private final boolean m_isDarkMode;
	private final StackPane m_stackPane;
	private final ImageView m_background;
	private final VBox m_contentWrapper;

    private boolean 	m_dragOn 					= false; // true, when drag is ongoing to move this dialog
    /**
     * The window and pointer positions recorded at press; each drag offset is measured from these,
     * not from the previous event, so rounding does not build up.
     */
    private Vector2d 	m_dragStartDialogPosition 	= new Vector2d();
	private Vector2d 	m_dragStartMousePosition 	= new Vector2d();

    private static final boolean BLUR_ENABLED = true;
    private static final boolean DRAG_ENABLED = true;

    /**
     * The blur width and height in pixels; the box blur runs 3 passes.
     */
    private static int BACKGROUND_BLUR_AMOUNT	= 16;
    /**
     * Clip arcs use twice this value because Rectangle arc sizes are diameters, so 4 gives an arc
     * of 8.
     */
    private static int CORNER_RADIUS_IN_CSS		= 4;

	public FxDialog(Window owner, boolean isDarkMode) {
		super();
		initOwner(owner);
		initModality(Modality.APPLICATION_MODAL);
		// Together with the transparent scene fill, this lets the rounded, blurred backdrop show
		// with no window frame around it.
		initStyle(StageStyle.TRANSPARENT);
		setTitle(RomexisLookAndFeel.getOptionPaneTitle());

		m_isDarkMode = isDarkMode;

		DialogPane dialogPane = getDialogPane();
		dialogPane.setStyle("");
		dialogPane.getStyleClass().add("fx-dialog-pane");
		dialogPane.getScene().setFill(Color.TRANSPARENT);

		// The pane stays hidden until the background has been captured, so the content never
		// appears without its backdrop.
		dialogPane.setVisible(false);

		if (DRAG_ENABLED) {
			dialogPane.setOnMouseDragged(e -> onMouseDragged(e));
	        dialogPane.setOnMousePressed(e -> onMousePressed(e));
	        dialogPane.setOnMouseReleased(e -> onMouseReleased(e));
		}

		m_stackPane = new StackPane();
		m_stackPane.getStyleClass().add("fx-dialog-stack-pane");

		m_background = new ImageView();
		m_background.getStyleClass().add("fx-dialog-background");
		if (BLUR_ENABLED) {
			m_background.setEffect(new BoxBlur(BACKGROUND_BLUR_AMOUNT, BACKGROUND_BLUR_AMOUNT, 3));
		}

		m_contentWrapper = new VBox();
		m_contentWrapper.getStyleClass().add("fx-dialog-content-wrapper");

		dialogPane.setContent(m_stackPane);

		this.setOnShowing(e -> handleOnShowing());
	}

	public void setContent(Node node) {
		node.getStyleClass().add("fx-dialog-content-inner");
		node.setId(m_isDarkMode ? "dark" : "light"); // simply by having ID set, conditional CSS kicks in (.fx-dialog-content-inner#dark .....)

		// Clearing first makes repeated calls replace the content and drops any background added
		// by an earlier showing.
		m_contentWrapper.getChildren().clear();
		m_contentWrapper.getChildren().add(node);

		m_stackPane.getChildren().clear();
		m_stackPane.getChildren().add(m_contentWrapper); // note that dialog buttons are in dialog pane, NOT in stack pane

		// The pane is hidden again so that new content gets a fresh capture before it is revealed.
		getDialogPane().setVisible(false);
	}

	// Deferred so that the dialog's position and size are known when the background is captured
	private void handleOnShowing() {
		// If no content was ever set, the capture never runs and the pane stays invisible.
		if (m_stackPane.getChildren().size() > 0) {
			Platform.runLater(() -> showContent());
		}
	}

	private void showContent() {
		int x = (int)this.getX();
		int y = (int)this.getY();
		int width = (int)getDialogPane().getWidth();
		int height = (int)getDialogPane().getHeight();
		m_background.setImage(FxTools.copyBackgroundRect(x, y, width, height));

		Insets insets = m_contentWrapper.getPadding();
		int paddingLeft = (int)insets.getLeft();
		int paddingRight = (int)insets.getRight();
		int paddingTop = (int)insets.getTop();
		int paddingBottom = (int)insets.getBottom();
		// For example, a 400 x 300 pane with padding 10 on every side gives a clip at (10,10)
		// sized 380 x 280, so the blur shows only behind the padded content.
		Rectangle clip = new Rectangle(paddingLeft, paddingTop, width - paddingLeft - paddingRight, height - paddingTop - paddingBottom);
		clip.setArcWidth(2*CORNER_RADIUS_IN_CSS);
		clip.setArcHeight(2*CORNER_RADIUS_IN_CSS);
		m_background.setClip(clip);

		// Index 0 places the background beneath the content wrapper.
		m_stackPane.getChildren().add(0, m_background);

		getDialogPane().setVisible(true);
	}

    private void onMouseDragged(MouseEvent e) {
        if (m_dragOn) {
        	// For example, a press at (500,300) with the dialog at (400,200) followed by a drag to
        	// (530,310) moves the dialog to (430,210).
        	double deltaX = e.getScreenX() - m_dragStartMousePosition.x;
			double deltaY = e.getScreenY() - m_dragStartMousePosition.y;
			setX(m_dragStartDialogPosition.x + deltaX);
			setY(m_dragStartDialogPosition.y + deltaY);
        }
    }

    private void onMousePressed(MouseEvent e) {
        if (!m_dragOn) {
			m_dragStartDialogPosition.x = getX();
			m_dragStartDialogPosition.y = getY();
			m_dragStartMousePosition.x = e.getScreenX();
			m_dragStartMousePosition.y = e.getScreenY();
        	m_dragOn = true;
        }
    }

    private void onMouseReleased(MouseEvent e) {
    	// Clearing the flag on every release makes the next press record fresh start positions.
    	m_dragOn = false;
    }

    /**
     * Converts the FX image to a BufferedImage and writes it as PNG, logging the path and size to
     * stdout; an I/O failure is rethrown unchecked.
     */
    private static void saveImageToFile(Image image, String absolutePath) {
    	File outputFile = new File(absolutePath);
        BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
        try {
        	System.out.println("Saving to file " + outputFile.toPath());
        	System.out.println("Image size: " + bImage.getWidth() + " x " + bImage.getHeight());
			ImageIO.write(bImage, "png", outputFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

}
