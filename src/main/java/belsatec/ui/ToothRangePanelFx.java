/*
 * Shows a two-row panel of 32 tooth toggle buttons and uses them to filter a list of decoded
 * images by tooth. setImages stores the image list and counts, for each tooth, how many images are
 * tagged with it; each count lives in a property whose listener updates the small label next to
 * that tooth's button. Clicking any button rebuilds the tooth mask from all 32 buttons and passes
 * the matching images to the single registered listener. setImages and addSelectionListener must
 * both have been called before a click gives a result.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import belsatec.res.ui.ResUI;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.ToothMask;

/**
 * Buttons and count properties share the index toothNumber - 1; both arrays are filled by
 * createRowItem while the constructor runs.
 */
public class ToothRangePanelFx extends VBox {

	private final ToothSelectionButton[] m_buttons = new ToothSelectionButton[32];
	private final SimpleIntegerProperty[] m_imageCounts = new SimpleIntegerProperty[32];
	private ArrayList<CDecodedImage> m_Images;
	private IIntraNavigatorListener m_Listener;

	public ToothRangePanelFx() {
		HBox upper = new HBox(4);
		upper.setPadding(new Insets(0, 0, 2, 0));
		upper.getChildren().add(createRowItem(1, true));
		upper.getChildren().add(createRowItem(2, true));
		upper.getChildren().add(createRowItem(3, true));
		upper.getChildren().add(createRowItem(4, true));
		upper.getChildren().add(createRowItem(5, true));
		upper.getChildren().add(createRowItem(6, true));
		upper.getChildren().add(createRowItem(7, true));
		upper.getChildren().add(createRowItem(8, true));
		upper.getChildren().add(createRowItem(9, true));
		upper.getChildren().add(createRowItem(10, true));
		upper.getChildren().add(createRowItem(11, true));
		upper.getChildren().add(createRowItem(12, true));
		upper.getChildren().add(createRowItem(13, true));
		upper.getChildren().add(createRowItem(14, true));
		upper.getChildren().add(createRowItem(15, true));
		upper.getChildren().add(createRowItem(16, true));

		// The lower row runs from 32 down to 17, so tooth 17 sits under tooth 16 and tooth 32
		// under tooth 1.
		HBox lower = new HBox(4);
		lower.setPadding(new Insets(2, 0, 0, 0));
		lower.getChildren().add(createRowItem(32, false));
		lower.getChildren().add(createRowItem(31, false));
		lower.getChildren().add(createRowItem(30, false));
		lower.getChildren().add(createRowItem(29, false));
		lower.getChildren().add(createRowItem(28, false));
		lower.getChildren().add(createRowItem(27, false));
		lower.getChildren().add(createRowItem(26, false));
		lower.getChildren().add(createRowItem(25, false));
		lower.getChildren().add(createRowItem(24, false));
		lower.getChildren().add(createRowItem(23, false));
		lower.getChildren().add(createRowItem(22, false));
		lower.getChildren().add(createRowItem(21, false));
		lower.getChildren().add(createRowItem(20, false));
		lower.getChildren().add(createRowItem(19, false));
		lower.getChildren().add(createRowItem(18, false));
		lower.getChildren().add(createRowItem(17, false));

		upper.setStyle("-fx-background-color:transparent; -fx-border-color:transparent");
		lower.setStyle("-fx-background-color:transparent; -fx-border-color:transparent");
		setStyle("-fx-background-color:transparent; -fx-border-color:transparent");
		getChildren().add(upper);
		getChildren().add(lower);
	}

	/**
	 * Only one listener is kept, so a later call replaces the earlier one.
	 */
	public void addSelectionListener(IIntraNavigatorListener listener) {
		m_Listener = listener;
	}

	/**
	 * The listener is detached while the buttons are reset and restored afterwards, so any action
	 * handler that runs meanwhile logs a warning and returns instead of notifying.
	 */
	public void clearSelection() {
		IIntraNavigatorListener old = m_Listener;
		m_Listener = null;
		for(ToggleButton b : m_buttons) {
			b.setSelected(false);
		}
		m_Listener = old;
	}

	/**
	 * Every count is reset to zero first, so repeated calls never add to old totals; a null list
	 * just leaves all counts at zero. Images with a zero tooth mask or type 9999 are not counted.
	 * For example, an image whose mask selects teeth 3 and 4 adds one to m_imageCounts[2] and
	 * m_imageCounts[3], so those labels show 1.
	 */
	public void setImages(ArrayList<CDecodedImage> images, boolean setDefaultState) {
		m_Images = images;
		if(setDefaultState) {
			clearSelection();
		}
		for(int i = 0; i < m_imageCounts.length; i++) {
			m_imageCounts[i].set(0);
		}
		if(images != null) {
			CDecodedImage cdi;
			for(Iterator<CDecodedImage> iter = images.iterator(); iter.hasNext();) {
				cdi = (CDecodedImage)iter.next();
				if((cdi.getCImage().getImageInfo().getToothMask() != 0) && (cdi.getImageType() != 9999)) {
					boolean[] sel = new boolean[32];
					ToothMask.selectionFromToothMask(cdi.getCImage().getImageInfo().getToothMask(), sel);
					for(int i = 0; i < 32; i++) {
						if(sel[i]) {
							m_imageCounts[i].set(m_imageCounts[i].get() + 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one cell with the button in the centre and its count label above it for the upper row
	 * or below it for the lower row. The label is hidden while the count is zero because the
	 * listener sets its text to null then.
	 */
	private BorderPane createRowItem(int toothNumber, boolean isUpper) {
		final ToothSelectionButton button = new ToothSelectionButton(toothNumber, isUpper);
		m_buttons[toothNumber - 1] = button;
		final Label imageCountLabel = new Label();
		imageCountLabel.setFont(new Font(button.getFont().getFamily(), 10));

		final SimpleIntegerProperty imgCountProp = new SimpleIntegerProperty(0);
		m_imageCounts[toothNumber - 1] = imgCountProp;
		imgCountProp.addListener((observable, oldVal, newVal) -> {
			if(newVal.intValue() > 0) {
				imageCountLabel.setText(imgCountProp.get() + "");
			} else {
				imageCountLabel.setText(null);
			}
		});
		final BorderPane pane = new BorderPane();
		pane.setCenter(button);
		BorderPane.setAlignment(imageCountLabel, Pos.CENTER);
		if(isUpper) {
			pane.setTop(imageCountLabel);
		} else {
			pane.setBottom(imageCountLabel);
		}
		return pane;
	}

	private class ToothSelectionButton extends ToggleButton {
		/**
		 * With no tooth selected (mask 0) the whole image list is passed on. Otherwise an image is
		 * kept when its tooth mask shares at least one bit with the selection, so an image tagged
		 * for any selected tooth is included. A new list is built on every click.
		 */
		private final EventHandler<ActionEvent> m_action = e-> {
			if(m_Listener == null) {
				RxLogWriter.LOG.warn("Listener not assigned");
				return;
			}
			if(m_Images == null) {
				RxLogWriter.LOG.warn("Images not set");
				return;
			}
			LinkedList<CDecodedImage> imageSelection = new LinkedList<CDecodedImage>();
			int mask = getToothMask();
			if(mask != 0) {
				for(Iterator<CDecodedImage> iter = m_Images.iterator(); iter.hasNext();) {
					CDecodedImage cdi = (CDecodedImage)iter.next();
					int i = cdi.getImageInfo().getToothMask();
					if((mask != 0) && ((i & mask) != 0)) {
						imageSelection.add(cdi);
					}
				}
			} else {
				imageSelection.addAll(m_Images);
			}
			m_Listener.navigatorSelectionChanged(imageSelection);
		};

		public ToothSelectionButton(int toothNumber, boolean isUpper) {
			// The label text follows the numbering system read from settings, while the resource
			// file names are always built from the FDI label.
			int toothIdSystem = RxSettings.getGN(100, 0);
			boolean isPrimary = false;
			String label = ToothMask.getToothLabel(toothNumber, isPrimary, toothIdSystem);
			String filename = "t_" + ToothMask.toothLabelFDI(toothNumber - 1, false) + "@2x.png";
			String filenameSel = "t_" + ToothMask.toothLabelFDI(toothNumber - 1, false) + "_selected@2x.png";

			javafx.scene.image.Image image = new Image(ResUI.class.getResourceAsStream(filename));
			javafx.scene.image.Image imageSel = new Image(ResUI.class.getResourceAsStream(filenameSel));

			javafx.scene.image.Image imageNotSelected = createImage(image, label, isUpper, false);
			javafx.scene.image.Image imageSelected = createImage(imageSel, label, isUpper, true);
			ImageView imageView = new ImageView(imageNotSelected);
			// Two images are drawn once up front, and the binding swaps between them whenever the
			// selected state changes.
			imageView.imageProperty().bind(Bindings.when(selectedProperty()).then(imageSelected).otherwise(imageNotSelected));
			// The @2x resources are shown at half their pixel size.
			imageView.setFitWidth(image.getWidth() / 2);
			imageView.setFitHeight(image.getHeight() / 2);

			setGraphic(imageView);
			// Clearing the style classes removes the default toggle-button look, leaving only the
			// drawn tooth image.
			getStyleClass().clear();
			setStyle("-fx-background-color:transparent; -fx-border-color:transparent;");
			setPrefSize(imageSelected.getWidth() / 2, imageSelected.getWidth() / 2);
			setOnAction(m_action);
		}

		/**
		 * Draws the tooth image on a canvas of the same size and writes the label centred
		 * horizontally at the middle. Upper teeth centre the text vertically on the midpoint;
		 * lower teeth put the text baseline there, so the text sits above it. Selected images get
		 * white text, and the canvas snapshot becomes the button graphic.
		 */
		private Image createImage(Image image, String label, boolean isUpper, boolean selected) {
			Canvas canvas = new Canvas(image.getWidth(), image.getHeight());
		    GraphicsContext g = canvas.getGraphicsContext2D();
			g.clearRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0);
			g.setFont(new Font(getFont().getFamily(), 20));
			g.setTextAlign(TextAlignment.CENTER);
			g.setTextBaseline(isUpper ? VPos.CENTER : VPos.BASELINE);
			if(selected) {
				g.setFill(Color.WHITE);
			}
			g.fillText(label, Math.round(canvas.getWidth() / 2), Math.round(canvas.getHeight() / 2));
			return canvas.snapshot(null,  null);
		}
	}

	/**
	 * Reads the live state of all 32 buttons; slot n holds tooth n + 1.
	 */
	public int getToothMask() {
		boolean[] toothSelection = new boolean[32];
		for(int n = 0; n < 32; n++) {
			toothSelection[n] = this.m_buttons[n].isSelected();
		}
		return ToothMask.makeToothMask(toothSelection);
	}

	/**
	 * Standalone launcher that shows the panel in its own window with no images or listener set.
	 */
	public static class TestApp extends Application {

	    public static void main(String[] args) {
	        launch(args);
	    }

		@Override
		public void start(Stage primaryStage) throws Exception {
			Scene scene = new Scene(new ToothRangePanelFx());
	        primaryStage.setScene(scene);
	        primaryStage.show();
		}
	}
}
