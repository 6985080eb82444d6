/*
 * Static JavaFX helpers for the client: running work on the FX thread, building option and alert
 * dialogs, image buttons whose graphic swaps on hover and press, and cards whose drop shadow
 * animates with the mouse. Buttons and cards keep their swap state in each node's properties map,
 * so mouse handlers, selection listeners and the maximize action all read and write the same keys;
 * renaming a key in one place means renaming it everywhere. Maximizable cards coordinate through a
 * group array and a counter that callers store in those same properties. The rest converts between
 * AWT and JavaFX: screen capture, the Swing modal check, cursors, fonts, colors and text cell
 * factories.
 */
package belsatec.tools;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.swing.JDialog;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.FxDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.icons.Icons;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

/**
 * Holds only static members; the only state kept between calls is what is stored on the nodes it
 * builds.
 */
public class FxTools {

	/**
	 * Margin in pixels added on every side of a stage when its background is captured, and the
	 * offset of the rounded clip inside that capture.
	 */
	private final static double BLUR_AMOUNT = 40;

	/**
	 * Mutable holder for the offset between the stage corner and the pointer at press time, shared
	 * by the drag lambdas, which can only capture effectively final locals.
	 */
	private static class Delta {
		double x, y;
	}

	/**
	 * Runs action on the JavaFX application thread and blocks until it ends. On that thread it
	 * runs inline, because queuing and then waiting there would deadlock: the queued task could
	 * never start while the thread waits. A null action throws before anything is queued.
	 */
	public static void runAndWait(Runnable action) {
		if (action == null) {
			throw new NullPointerException("action");
		}
		// run synchronously on JavaFX thread
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}
		// queue on JavaFX thread and wait for completion
		final CountDownLatch doneLatch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				action.run();
			} finally {
				// Counted down in finally so the waiting caller is released even when the action
				// throws; that exception surfaces on the FX thread and never reaches the caller.
				doneLatch.countDown();
			}
		});
		try {
			doneLatch.await();
		} catch (InterruptedException e) {
			// ignore exception
		}
	}

	/**
	 * Shows a dialog with the specified title and message.
	 * 
	 * @param owner
	 *            Window where this dialog is opened, may be null
	 * @param title
	 *            The Dialog title
	 * @param message
	 *            The message
	 * @param dark
	 *            Whether the dark style is used
	 */
	public static Dialog<Boolean> showFxOptionDialog(javafx.stage.Window owner, String title, String message,
			boolean dark) {
		Dialog<Boolean> dialog = new Dialog<Boolean>();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		// The window title comes from the look-and-feel; the title argument is shown inside the
		// content as the large heading label.
		String frameTitle = RomexisLookAndFeel.getOptionPaneTitle();
		dialog.setTitle(frameTitle);
		Label titleLabel = new Label(title);
		Label messageLabel = new Label(message);
		titleLabel.setId("hero-label");
		HBox boxo = new HBox(16, titleLabel);
		VBox box = new VBox(10, boxo, messageLabel);
		DialogPane dialogPane = dialog.getDialogPane();
		dialogPane.setContent(box);
		// Together with the TRANSPARENT stage style, this transparent scene fill keeps the area
		// outside the pane's 4 px rounded corners from showing.
		dialogPane.getScene().setFill(Color.TRANSPARENT);
		if (dark) {
			dialogPane.setStyle(
					"-fx-background-color:black;-fx-background-radius:4;-fx-border-radius:4;-fx-border-color:grey4;-fx-padding:10 20 10 20;");
			messageLabel.setStyle("-fx-text-fill:white;");
		} else {
			dialogPane.setStyle(
					"-fx-background-color:white;-fx-background-radius:4;-fx-border-radius:4;-fx-border-color:dark-54;-fx-padding:10 20 10 20;");
		}
		// show() is deferred with runLater, so the dialog is returned before it appears. No button
		// types are added here, so adding them or closing the dialog is left to the caller through
		// the returned reference.
		Platform.runLater(() -> dialog.show());
		return dialog;
	}

	/**
	 * Builds but does not show an alert: an icon chosen by alertType, a wrapping heading and
	 * message, and one OK button that sets the result to true and closes. The vertical spring
	 * absorbs extra height, and the spring in the bottom row pushes OK to the right edge.
	 */
	public static Dialog<Boolean> createFxAlertDialog(javafx.stage.Window owner, String title, String message,
			Alert.AlertType alertType, boolean isDarkMode) {
		FxDialog dialog = new FxDialog(owner, isDarkMode);

		Label titleLabel = new Label(title);
		titleLabel.setId("hero-label");
		titleLabel.setWrapText(true);

		HBox topRow = new HBox(16, createFxAlertDialogIcon(alertType, isDarkMode), titleLabel);
		topRow.setAlignment(Pos.CENTER_LEFT);

		Label messageLabel = new Label(message);
		messageLabel.getStyleClass().add("input-label");
		// The id selects dark or light text for the input-label style class in the stylesheet.
		messageLabel.setId(isDarkMode ? "dark" : "light");
		messageLabel.setWrapText(true);

		Button okButton = new Button(RxText.L_OK);
		okButton.getStyleClass().add("cta-button");
		okButton.getStyleClass().add("width-dynamic-min-104");
		okButton.setOnAction(event -> {
			dialog.setResult(true);
			dialog.close();
		});
		UsageTrackingTools.setOnlyIdForRobot(okButton, "AlertDialog_OK_button");

		HBox bottomRow = new HBox(0, addHSpring(), okButton);
		VBox content = new VBox(16, topRow, messageLabel, addVSpring(), bottomRow);
		content.getStyleClass().add("fx-alert-dialog-content");

		dialog.setContent(content);
		return dialog;
	}

	/**
	 * Shows an alert dialog with the specified title and message.
	 * 
	 * @param owner
	 *            Window where this dialog is opened, may be null
	 * @param title
	 *            The Dialog title
	 * @param message
	 *            The message
	 * @param alertType
	 *            Alert type
	 * @param isDarkMode
	 *            Whether the dark style is used
	 */
	public static void showFxAlertDialog(javafx.stage.Window owner, String title, String message,
			Alert.AlertType alertType, boolean isDarkMode) {
		// Only show() is deferred with runLater; the dialog itself is built on the calling thread.
		Dialog<Boolean> dialog = createFxAlertDialog(owner, title, message, alertType, isDarkMode);
		Platform.runLater(() -> dialog.show());
	}

	/**
	 * Maps each alert type to a bundled icon; any type without its own case, such as NONE, gets
	 * the warning icon. A null alertType throws in the switch.
	 */
	private static ImageView createFxAlertDialogIcon(Alert.AlertType alertType, boolean dark) {
		switch (alertType) {
		case CONFIRMATION:
			return new ImageView(Icons.loadFxIcon(dark ? "option_question_w.png" : "option_question_w.png"));
		case ERROR:
			return new ImageView(Icons.loadFxIcon(dark ? "option_error_w.png" : "option_error_w.png"));
		case INFORMATION:
			return new ImageView(Icons.loadFxIcon(dark ? "option_information_w.png" : "option_information_w.png"));
		case WARNING:
			return new ImageView(Icons.loadFxIcon(dark ? "option_warning_w.png" : "option_warning_w.png"));
		default:
			return new ImageView(Icons.loadFxIcon(dark ? "option_warning_w.png" : "option_warning_w.png"));
		}
	}

	/**
	 * Shorthand for the light variant.
	 */
	public static ImageView createImageView(String icon) {
		return createImageView(icon, false);
	}

	/**
	 * Tries ResUI first and falls back to ResImg when that returns null or throws; the exception
	 * is swallowed so the fallback still runs. If both loaders return null, the next call throws a
	 * NullPointerException on the null image.
	 */
	public static ImageView createImageView(String icon, boolean dark) {
		Image image = null;
		try {
			image = ResUI.loadIcon(icon, dark); // first try to load it from resource
		} catch (Exception e) {
			// ignore exception
		}
		if (image == null) { // otherwise, load it with ResImg
			image = ResImg.loadFxIcon(icon, dark);
		}
		return createImageView(image);
	}

	/**
	 * Shows the image at half its pixel size in each dimension; for example, a 48x32 image is
	 * fitted to 24x16.
	 */
	public static ImageView createImageView(Image image) {
		ImageView iv = new ImageView(image);
		iv.setFitHeight(image.getHeight() / 2);
		iv.setFitWidth(image.getWidth() / 2);
		return iv;
	}

	/**
	 * Fits the image into a requiredSize square. preserveRatio keeps its default of false, so a
	 * non-square image is stretched to fill the square.
	 */
	public static ImageView createImageView(Image image, double requiredSize) {
		ImageView iv = new ImageView(image);
		iv.setFitHeight(requiredSize);
		iv.setFitWidth(requiredSize);
		return iv;
	}

	public static Button createImageButton(String graphic, String graphic_selected) {
		return createImageButton(graphic, graphic_selected, false);
	}

	/**
	 * Loads both graphics in the requested variant and passes them to the hover-swapping overload
	 * below.
	 */
	public static Button createImageButton(String graphic, String graphic_selected, boolean dark) {
		ImageView imageView_help = createImageView(graphic, dark);
		ImageView imageView_help_s = createImageView(graphic_selected, dark);
		return createImageButton(imageView_help, imageView_help_s);
	}

	/**
	 * The two graphics sit in the button's properties map rather than being captured by the
	 * handlers, so other code, such as the maximize action below, can replace them and the
	 * handlers show the new images from then on. Enter and press show the selected graphic;
	 * release and exit restore the normal one.
	 */
	public static Button createImageButton(ImageView graphic, ImageView graphic_selected) {
		Button buttonHelp = new Button();
		buttonHelp.getProperties().put("Romexis.Button.Selected", graphic_selected);
		buttonHelp.getProperties().put("Romexis.Button.Normal", graphic);
		buttonHelp.setGraphic(graphic);
		buttonHelp.getStyleClass().add("system-icon");

		// addEventHandler is used instead of setOnMouseEntered and the like, so callers can still
		// set their own handlers without removing the swap.
		buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));

		// Release restores the normal graphic even while the pointer is still over the button, so
		// after a click the normal image stays until the pointer leaves and re-enters.
		buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));

		return buttonHelp;
	}

	/**
	 * The dark and light variants differ only in style class; the text is the given label.
	 */
	public static ToggleButton createTextToggleButton(String label, boolean dark) {
		ToggleButton buttonHelp = new ToggleButton(label);
		if (dark) {
			buttonHelp.getStyleClass().add("submodule-toggle-button");
		} else {
			buttonHelp.getStyleClass().add("light-submodule-toggle-button");
		}
		return buttonHelp;
	}

	/**
	 * Uses three graphics: normal, the light selected image on hover and press, and the dark
	 * selected image while the button is selected. The selection listener also rewrites the
	 * Button.Normal key, so once the button is selected, release and exit restore the dark
	 * selected image; deselecting puts the plain image back in both places.
	 */
	public static RadioButton createImageRadioButton(String graphic, String graphic_selected) {
		ImageView imageView_help = createImageView(graphic);
		ImageView imageView_help_s = createImageView(graphic_selected);
		ImageView imageView_help_s_d = createImageView(graphic_selected, true);
		RadioButton buttonHelp = new RadioButton();
		buttonHelp.getProperties().put("Romexis.Button.Selected", imageView_help_s);
		buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
		buttonHelp.setGraphic(imageView_help);

		buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));

		buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));

		// The cast selects the InvalidationListener overload of addListener. It fires on every
		// change to selected, whether from a click or from code such as a toggle group.
		buttonHelp.selectedProperty().addListener((InvalidationListener) (observable) -> {
			if (buttonHelp.isSelected()) {
				buttonHelp.setGraphic(imageView_help_s_d);
				buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help_s_d);
			} else {
				buttonHelp.setGraphic(imageView_help);
				buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
			}
		});

		return buttonHelp;
	}

	/**
	 * Same scheme as createImageRadioButton, applied to a ToggleButton. The listener never changes
	 * the Button.Selected key, so hover always shows the light selected image.
	 */
	public static ToggleButton createImageToggleButton(String graphic, String graphic_selected) {
		ImageView imageView_help = createImageView(graphic);
		ImageView imageView_help_s = createImageView(graphic_selected);
		ImageView imageView_help_s_d = createImageView(graphic_selected, true);
		ToggleButton buttonHelp = new ToggleButton();
		buttonHelp.getProperties().put("Romexis.Button.Selected", imageView_help_s);
		buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
		buttonHelp.setGraphic(imageView_help);

		buttonHelp.addEventHandler(MouseEvent.MOUSE_ENTERED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_PRESSED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Selected")));

		buttonHelp.addEventHandler(MouseEvent.MOUSE_RELEASED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));
		buttonHelp.addEventHandler(MouseEvent.MOUSE_EXITED,
				(event) -> buttonHelp.setGraphic((ImageView) buttonHelp.getProperties().get("Romexis.Button.Normal")));

		buttonHelp.selectedProperty().addListener((InvalidationListener) (observable) -> {
			if (buttonHelp.isSelected()) {
				buttonHelp.setGraphic(imageView_help_s_d);
				buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help_s_d);
			} else {
				buttonHelp.setGraphic(imageView_help);
				buttonHelp.getProperties().put("Romexis.Button.Normal", imageView_help);
			}
		});

		return buttonHelp;
	}

	/**
	 * Settings for createShadowCard. If both colors are set, the shadow color animates on hover.
	 * If only shadowLight is set, it is a fixed color. If shadowLight is null, translucent black
	 * is used.
	 */
	public static class ShadowParameters {
		public int shadowRadius;
		public int shadowRadiusMouseOver;
		public int shadowXOffset;
		public int shadowYOffset;
		public Color shadowLight;
		public Color shadowDark;

		/**
		 * Convenience form with zero offset.
		 */
		public ShadowParameters(int shadowRadius, int shadowRadiusMouseOver) {
			this(shadowRadius, shadowRadiusMouseOver, 0, 0);
		}

		public ShadowParameters(int shadowRadius, int shadowRadiusMouseOver, int offsetX, int offsetY) {
			this.shadowRadius = shadowRadius;
			this.shadowRadiusMouseOver = shadowRadiusMouseOver;
			this.shadowXOffset = offsetX;
			this.shadowYOffset = offsetY;
		}

		/**
		 * Light is the resting color and dark the hover color; the color animation is installed
		 * only when both are non-null.
		 */
		public void setShadowColors(Color light, Color dark) {
			shadowLight = light;
			shadowDark = dark;
		}
	}

	/**
	 * Result of createShadowCard. m_ShadowGroup is the node to place in a layout, m_Card holds the
	 * children and m_CardShadow is the layer underneath. The radius properties are live: setting
	 * dropShadowRadius updates the resting shadow at once, and the hover handlers read both values
	 * on every event.
	 */
	public static class ShadowCard {
		public StackPane m_ShadowGroup;
		public VBox m_Card;
		public VBox m_CardShadow;
		public Node[] m_Children;
		/**
		 * Set only by createMaximizableShadowCard; null on plain cards.
		 */
		public AnchorPane m_findby;
		public SimpleDoubleProperty dropShadowRadius;
		public SimpleDoubleProperty dropShadowRadiusMouseOver;

		public ShadowCard(int radius, int radiusMouseOver) {
			dropShadowRadius = new SimpleDoubleProperty(radius);
			dropShadowRadiusMouseOver = new SimpleDoubleProperty(radiusMouseOver);
		}

		/**
		 * Fires the maximize button's action as if it were clicked. This depends on the header
		 * layout built by createMaximizableShadowCard, with the label at index 0 and the button at
		 * index 1; on a plain card m_findby is null and this throws.
		 */
		public void toggleExpand() {
			((Button) m_findby.getChildren().get(1)).getOnAction().handle(new ActionEvent());
		}
	}

	/**
	 * Plain card with radius 19 at rest and 38 on hover, no click animation and the offset shadow
	 * style.
	 */
	public static ShadowCard createShadowCard(int vertical_spacing, Node... children) {
		return createShadowCard(vertical_spacing, false, false, new ShadowParameters(19, 38), children);
	}

	/**
	 * Stacks two VBoxes in a StackPane: the shadow layer carries the DropShadow and the content
	 * card sits above it. The effect is therefore computed from the plain layer rather than from
	 * the card's contents. evenShadow gives the layer the card's own style id instead of the
	 * shadow-specific one.
	 */
	public static ShadowCard createShadowCard(int vertical_spacing, boolean allowClickAnimation, boolean evenShadow,
			ShadowParameters shadowParams, Node... children) {
		ShadowCard c = new ShadowCard(shadowParams.shadowRadius, shadowParams.shadowRadiusMouseOver);
		VBox sample_card = new VBox(vertical_spacing, children);
		sample_card.setId("vbox-card"); // 'Card' style
		VBox card_shadow = new VBox();
		if (evenShadow) {
			card_shadow.setId("vbox-card"); // 'Card' style
		} else {
			card_shadow.setId("vbox-card-shadow"); // 'Card shadow' style
		}
		StackPane shadowgroup = new StackPane();
		shadowgroup.getChildren().add(card_shadow);
		shadowgroup.getChildren().add(sample_card);

		DropShadow small_shadow = new DropShadow();
		// A shadowLight color, when given, is also the starting color; otherwise the default is
		// black at 0.36 opacity.
		if (shadowParams.shadowLight != null) {
			small_shadow.setColor(shadowParams.shadowLight);
		} else {
			small_shadow.setColor(new Color(0, 0, 0, 0.36));
		}
		small_shadow.setRadius(c.dropShadowRadius.get());
		small_shadow.setOffsetX(shadowParams.shadowXOffset);
		small_shadow.setOffsetY(shadowParams.shadowYOffset);
		small_shadow.setBlurType(BlurType.TWO_PASS_BOX);
		card_shadow.setEffect(small_shadow);
		// Keeps the effect's radius in step with later changes to dropShadowRadius. The hover
		// radius has no listener and is read only when a mouse event arrives.
		c.dropShadowRadius.addListener(
				(ChangeListener<Number>) (observable, oldVal, newVal) -> small_shadow.setRadius(newVal.doubleValue()));

		// Animates to the hover radius over 50 ms and does nothing if the shadow is already there.
		// Each event starts a new Timeline, so after a quick enter and exit the timeline started
		// last finishes last and leaves its value.
		EventHandler<MouseEvent> enterOrRelease = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (small_shadow.getRadius() == c.dropShadowRadiusMouseOver.get()) {
					return;
				}
				Timeline timeline = new Timeline();
				timeline.getKeyFrames().add(new KeyFrame(Duration.millis(50), new KeyValue(
						small_shadow.radiusProperty(), c.dropShadowRadiusMouseOver.get(), Interpolator.EASE_BOTH)));
				timeline.play();
			}
		};
		// Mirror of the handler above, animating back to the resting radius.
		EventHandler<MouseEvent> exitOrPress = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (small_shadow.getRadius() == c.dropShadowRadius.get()) {
					return;
				}
				Timeline timeline = new Timeline();
				timeline.getKeyFrames().add(new KeyFrame(Duration.millis(50),
						new KeyValue(small_shadow.radiusProperty(), c.dropShadowRadius.get(), Interpolator.EASE_BOTH)));
				timeline.play();
			}
		};
		sample_card.addEventHandler(MouseEvent.MOUSE_ENTERED, enterOrRelease);
		sample_card.addEventHandler(MouseEvent.MOUSE_EXITED, exitOrPress);
		// With click animation, a press shrinks the shadow as if the pointer had left and a
		// release grows it again, so the card looks pressed down.
		if (allowClickAnimation) {
			sample_card.addEventHandler(MouseEvent.MOUSE_PRESSED, exitOrPress);
			sample_card.addEventHandler(MouseEvent.MOUSE_RELEASED, enterOrRelease);
		}

		// The two colors are wrapped in properties but never changed afterwards, so they act as
		// fixed endpoints of the animation.
		if (shadowParams.shadowLight != null && shadowParams.shadowDark != null) {
			ObjectProperty<Color> shadowLightProperty = new SimpleObjectProperty<Color>(shadowParams.shadowLight);
			ObjectProperty<Color> shadowDarkProperty = new SimpleObjectProperty<Color>(shadowParams.shadowDark);
			EventHandler<MouseEvent> enterOrReleaseColorChange = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					Timeline timeline = new Timeline();
					timeline.getKeyFrames().add(new KeyFrame(Duration.millis(50), new KeyValue(
							small_shadow.colorProperty(), shadowDarkProperty.get(), Interpolator.EASE_BOTH)));
					timeline.play();
				}
			};
			EventHandler<MouseEvent> exitOrPressColorChange = new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					Timeline timeline = new Timeline();
					timeline.getKeyFrames().add(new KeyFrame(Duration.millis(50), new KeyValue(
							small_shadow.colorProperty(), shadowLightProperty.get(), Interpolator.EASE_BOTH)));
					timeline.play();
				}
			};
			sample_card.addEventHandler(MouseEvent.MOUSE_ENTERED, enterOrReleaseColorChange);
			sample_card.addEventHandler(MouseEvent.MOUSE_EXITED, exitOrPressColorChange);
			if (allowClickAnimation) {
				sample_card.addEventHandler(MouseEvent.MOUSE_PRESSED, exitOrPressColorChange);
				sample_card.addEventHandler(MouseEvent.MOUSE_RELEASED, enterOrReleaseColorChange);
			}
		}

		// only resize the shadow once the card has a plausible size
		ChangeListener<Number> shadowSizeListener = (observable, oldValue, newValue) -> {
			double w = sample_card.getWidth();
			double h = sample_card.getHeight();
			// A width or height of 0, or of 9999 and above, is ignored, so the shadow keeps its
			// previous size until layout reports values in range. Both size properties share this
			// handler, which reads the card's current width and height rather than the changed
			// value.
			if (w > 0 && h > 0 && w < 9999 && h < 9999) {
				card_shadow.setPrefHeight(h);
				card_shadow.setPrefWidth(w);
			}
		};

		sample_card.widthProperty().addListener(shadowSizeListener);
		sample_card.heightProperty().addListener(shadowSizeListener);
		// The card is returned only after every handler is attached; callers place m_ShadowGroup
		// in their layout, not m_Card.
		c.m_Card = sample_card;
		c.m_CardShadow = card_shadow;
		c.m_Children = children;
		c.m_ShadowGroup = shadowgroup;
		return c;
	}

	/**
	 * Wraps child in a card with a heading and a maximize/minimize button. The inner VBox records
	 * its state under the VBox.Maximized key and contains child only while maximized. If cards
	 * share a ShadowCard array under the VBox.MaxGroup key, maximizing one first minimizes every
	 * other maximized card. Each user-driven toggle increments the integer property under the
	 * VBox.MaxPane key, which must be stored before the first click.
	 */
	public static ShadowCard createMaximizableShadowCard(String label, String resourceName, Node child, boolean max) {
		Label findby_label2 = new Label(label);
		findby_label2.setId("hero-label");

		Button max_findby = createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
		AnchorPane findby = new AnchorPane(findby_label2, max_findby);
		AnchorPane.setLeftAnchor(findby_label2, 0.);
		AnchorPane.setRightAnchor(max_findby, 0.);
		// The button is anchored to the right edge, then shifted 16 px right and 8 px up.
		max_findby.setTranslateX(16);
		max_findby.setTranslateY(-8);

		VBox nuff = null;
		// Initial state: with max true the button starts with the minimize icons and child is
		// already added; otherwise only the header is shown.
		if (max) {
			ImageView imageView = createImageView("i_minimize_primary.png");
			ImageView imageView_s = createImageView("i_minimize_selected.png");
			max_findby.setGraphic(imageView);
			max_findby.getProperties().put("Romexis.Button.Normal", imageView);
			max_findby.getProperties().put("Romexis.Button.Selected", imageView_s);
			nuff = new VBox(16, findby, child);
			nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);
		} else {
			nuff = new VBox(16, findby);
			nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);
		}
		VBox fnuff = nuff;
		VBox.setVgrow(nuff, Priority.ALWAYS);

		// Toggles the card. A null event marks a call made on behalf of another card in the group:
		// state, icons and content still change, but the re-maximize step is skipped and the
		// counter is not bumped.
		max_findby.setOnAction((final ActionEvent event) -> {
			Boolean is_maximized = (Boolean) fnuff.getProperties().get("Romexis.VBox.Maximized");

			RxLogWriter.LOG.debug("max:" + is_maximized);
			// The header's three parents are the inner VBox, the card VBox and the StackPane from
			// createShadowCard, so this logs the StackPane's bounds.
			RxLogWriter.LOG.debug("parent:" + findby.getParent().getParent().getParent().getBoundsInLocal());

			ImageView imageView_help;
			ImageView imageView_help_s;
			// Minimizing removes child, which is stored on the header under the VBox.MaxCompos
			// key, and switches back to the maximize icons.
			if (is_maximized) {
				UsageTrackingTools.register(resourceName, "Minimize");
				fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);
				imageView_help = createImageView("i_maximize_primary.png");
				imageView_help_s = createImageView("i_maximize_selected.png");
				Node ch = (Node) findby.getProperties().get("Romexis.VBox.MaxCompos");
				if (ch != null) {
					fnuff.getChildren().remove(ch);
				}
				// Only on a user click: the group's first card is re-maximized by forcing its flag
				// to false and firing its action with null, so the group falls back to showing its
				// first card. If this card is the first, it is logged and maximized again at once.
				if (event != null) {
					ShadowCard[] maxgroup = (ShadowCard[]) fnuff.getProperties().get("Romexis.VBox.MaxGroup");
					if (maxgroup != null && maxgroup.length > 0) {
						VBox onuff = (VBox) maxgroup[0].m_Children[0];
						if (onuff == fnuff) {
							RxLogWriter.LOG.debug(
									"FxTools:createMaximizableShadowCard:panel to maximize is the same as the panel being minized!");
						}
						// Index 0 of the other inner VBox is its header AnchorPane, and index 1 of
						// that header is its button, matching the layout built here.
						Button omax_findby = (Button) ((AnchorPane) onuff.getChildren().get(0)).getChildren().get(1);

						// re-maximize
						onuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);
						omax_findby.getOnAction().handle(null);
					}
				}
			} else {
				// Maximizing first minimizes every flagged card in the group through that card's
				// own action with a null event, so no re-maximize chain starts. This card's flag
				// is still false at this point, so it is skipped.
				ShadowCard[] maxgroup = (ShadowCard[]) fnuff.getProperties().get("Romexis.VBox.MaxGroup");
				if (maxgroup != null) {
					// minimize anything maximized
					for (ShadowCard nother : maxgroup) {
						VBox onuff = (VBox) nother.m_Children[0];
						int size = onuff.getChildren().size();
						// skip panels without children
						if (size > 0) {
							Button omax_findby = (Button) ((AnchorPane) onuff.getChildren().get(0)).getChildren().get(1);

							Boolean ois_maximized = (Boolean) onuff.getProperties().get("Romexis.VBox.Maximized");
							if (ois_maximized) {
								omax_findby.getOnAction().handle(null);
							}
						}
					}
				}
				UsageTrackingTools.register(resourceName, "Maximize");
				fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);
				imageView_help = createImageView("i_minimize_primary.png");
				imageView_help_s = createImageView("i_minimize_selected.png");
				Node ch = (Node) findby.getProperties().get("Romexis.VBox.MaxCompos");
				// child is added only if it is absent, so repeated maximize calls never insert it
				// twice.
				if (ch != null && !fnuff.getChildren().contains(ch)) {
					fnuff.getChildren().add(ch);
				}
			}

			// The new icons go into the properties map so the hover handlers from
			// createImageButton show them from now on.
			max_findby.setGraphic(imageView_help);
			max_findby.getProperties().put("Romexis.Button.Normal", imageView_help);
			max_findby.getProperties().put("Romexis.Button.Selected", imageView_help_s);
			SimpleIntegerProperty ip = (SimpleIntegerProperty) fnuff.getProperties().get("Romexis.VBox.MaxPane");
			if (event != null) {
				ip.set(ip.get() + 1);
			}
		});

		// child may be null, in which case toggling changes only the state and icons. Otherwise it
		// is set to grow so the maximized card fills the available space.
		if (child != null) {
			findby.getProperties().put("Romexis.VBox.MaxCompos", child);
			VBox.setVgrow(child, Priority.ALWAYS);
			HBox.setHgrow(child, Priority.ALWAYS);
		}

		// A click anywhere on a minimized card maximizes it like a button press, including the
		// counter bump; clicks on a maximized card do nothing here.
		fnuff.setOnMouseClicked((final MouseEvent event) -> {
			Boolean is_maximized = (Boolean) fnuff.getProperties().get("Romexis.VBox.Maximized");
			if (!is_maximized) {
				max_findby.getOnAction().handle(new ActionEvent());
			}
		});
		// The inner VBox is the card's only child, which is why the group code reads m_Children[0]
		// as the inner VBox.
		ShadowCard card = createShadowCard(16, fnuff);
		card.m_findby = findby;
		return card;
	}

	/**
	 * Heading label at font size 18 with a semi-transparent dark text color.
	 */
	public static Label getColumnTitle(String text) {
		Label column_title_left = new Label(text);
		column_title_left.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
		column_title_left.setStyle("-fx-font-family:\"Roboto Medium\";-fx-font-size:18;");
		return column_title_left;
	}

	/**
	 * Input caption in the medium font with a darker, less transparent text color than the column
	 * title.
	 */
	public static Label getInputLabel(String text) {
		Label firstn = new Label(text);
		firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.87)"));
		firstn.setStyle("-fx-font-family:\"Roboto Medium\";");
		return firstn;
	}

	/**
	 * Empty region that takes all spare width in an HBox, pushing later siblings to the right; the
	 * grow setting has effect only inside an HBox.
	 */
	public static Region addHSpring() {
		Region spring = new Region();
		HBox.setHgrow(spring, Priority.ALWAYS);
		return spring;
	}

	/**
	 * Vertical counterpart that absorbs spare height inside a VBox.
	 */
	public static Region addVSpring() {
		Region spring = new Region();
		VBox.setVgrow(spring, Priority.ALWAYS);
		return spring;
	}

	/**
	 * Lets the user move stage by dragging byNode. During a drag, byNode's first child is replaced
	 * by a translucent white rectangle. On release after a drag, the screen behind the stage is
	 * captured into background, which then replaces that child, so byNode must already have a
	 * child at index 0.
	 */
	public static void makeDraggable(Stage stage, Pane byNode, ImageView background) {

		Delta dragDelta = new Delta();
		byNode.setOnMousePressed(event -> {
			// Offset from the pointer to the stage corner. For example, a stage at x=100 pressed
			// at screen x=130 gives -30, and a drag to x=200 then moves the stage to 170.
			dragDelta.x = stage.getX() - event.getScreenX();
			dragDelta.y = stage.getY() - event.getScreenY();
			byNode.setCursor(Cursor.MOVE);
		});
		final BooleanProperty inDrag = new SimpleBooleanProperty(false);

		byNode.setOnMouseReleased(event -> {
			byNode.setCursor(Cursor.HAND);
			// Only a press followed by a drag triggers the capture; a plain click just resets the
			// cursor.
			if (inDrag.get()) {
				// Hiding first keeps the stage out of the capture; the 5 ms timeline runs the
				// capture and show() after the hide rather than in the same call.
				stage.hide();
				final Timeline pause = new Timeline(new KeyFrame(Duration.millis(5), actionEvent -> {
					background.setImage(copyBackground(stage));
					// The clip starts BLUR_AMOUNT in from the capture's corner and has the stage's
					// size, so it keeps only the part of the image that lay directly behind the
					// stage.
					Rectangle clip = new Rectangle(BLUR_AMOUNT, BLUR_AMOUNT, stage.getWidth(), stage.getHeight());
					clip.setArcWidth(8);
					clip.setArcHeight(8);
					background.setClip(clip);
					byNode.getChildren().set(0, background);
					stage.show();
				}));

				pause.play();
			}
			inDrag.set(false);
		});

		byNode.setOnMouseDragged(event -> {
			stage.setX(event.getScreenX() + dragDelta.x);
			stage.setY(event.getScreenY() + dragDelta.y);
			// Replaced on every drag event with a rectangle sized to the stage, because the
			// captured background no longer matches the new position.
			byNode.getChildren().set(0, makeSmoke(stage));
			inDrag.set(true);
		});

		byNode.setOnMouseEntered(event -> {
			// Cursor changes are skipped while the primary button is down, so a drag that leaves
			// and re-enters byNode keeps the move cursor.
			if (!event.isPrimaryButtonDown()) {
				byNode.setCursor(Cursor.HAND);
			}
		});

		byNode.setOnMouseExited(event -> {
			if (!event.isPrimaryButtonDown()) {
				byNode.setCursor(Cursor.DEFAULT);
			}
		});

	}

	private static Rectangle makeSmoke(Stage stage) {
		// White at 80% opacity with the same 8 px corner arcs as the background clip.
		Rectangle rec = new Rectangle(stage.getWidth(), stage.getHeight(), Color.WHITE.deriveColor(0, 1.0, 1.0, 0.8));
		rec.setArcHeight(8);
		rec.setArcWidth(8);
		return rec;
	}

	public static Image copyBackground(Stage stage) {
		// Grows the stage bounds by BLUR_AMOUNT on each side and truncates to ints. For example, a
		// 300x200 stage at (100.7, 50) gives x=60, y=10, w=380, h=280.
		int X = (int) (stage.getX() - BLUR_AMOUNT);
		int Y = (int) (stage.getY() - BLUR_AMOUNT);
		int W = (int) (stage.getWidth() + BLUR_AMOUNT + BLUR_AMOUNT);
		int H = (int) (stage.getHeight() + BLUR_AMOUNT + BLUR_AMOUNT);
		return copyBackgroundRect(X, Y, W, H);
	}

	/**
	 * Captures a screen rectangle with an AWT Robot and converts it to a JavaFX image. It returns
	 * null if the Robot cannot be created; makeDraggable then passes that null to setImage, which
	 * leaves the view empty.
	 */
	public static Image copyBackgroundRect(int x, int y, int w, int h) {
		try {
			Robot robot = new Robot();
			BufferedImage image = robot.createScreenCapture(new java.awt.Rectangle(x, y, w, h));
			WritableImage wimage = SwingFXUtils.toFXImage(image, null);
			return wimage;
		} catch (AWTException e) {
			RxLogWriter.LOG.debug("The robot of doom strikes!");
			RxLogWriter.LOG.catching(e);
			return null;
		}
	}

	/**
	 * Returns the group to place in a layout at index 0 and the button for wiring actions at index
	 * 1. Hover lifts the group 1 px and widens the shadow; a press flattens it and hides the
	 * shadow until release.
	 */
	public static Node[] createActionButton(String name) {
		StackPane shadowgroup = new StackPane();
		VBox card_shadow = new VBox();
		card_shadow.setId("action-button-shadow"); // 'Card shadow' style
		Button button1 = new Button(name);
		button1.getStyleClass().add("action-button");

		shadowgroup.getChildren().add(card_shadow);
		shadowgroup.getChildren().add(button1);

		DropShadow small_shadow = new DropShadow();
		small_shadow.setOffsetY(1);
		small_shadow.setColor(new Color(0.054901960784313725, 0.3176470588235294, 0.5843137254901961, 0.645));
		small_shadow.setRadius(10);
		card_shadow.setEffect(small_shadow);

		ChangeListener<Number> shadowSizeListener = (observable, oldValue, newValue) -> {
			double w = button1.getWidth();
			double h = button1.getHeight();
			if (w > 0 && h > 0 && w < 9999 && h < 9999) {
				RxLogWriter.LOG.debug("bw: " + w + " bh: " + h);
				// Insets the shadow background by half the button height at the top and an eighth
				// of the width on each side, so the shadow comes from a narrower lower strip. For
				// example, a 120x40 button gives insets of 20 15 0 15.
				double top_margin = h / 2;
				double h_margin = w * 0.25 / 2;
				card_shadow.setStyle("-fx-background-insets: " + top_margin + " " + h_margin + " 0 " + h_margin + ";");
				card_shadow.setPrefSize(w, h);
				card_shadow.setMaxSize(w, h);
				// The relayout is deferred with runLater so it runs after this size change has
				// been handled.
				Platform.runLater(() -> shadowgroup.requestLayout());
			}
		};
		// add listener
		button1.widthProperty().addListener(shadowSizeListener);
		button1.heightProperty().addListener(shadowSizeListener);

		// These handlers use setOnMouse..., so a caller that sets its own will replace the
		// animations.
		button1.setOnMouseEntered(event -> {
			new Timeline(new KeyFrame(Duration.millis(50), new KeyValue(small_shadow.radiusProperty(), 20),
					new KeyValue(shadowgroup.translateYProperty(), -1.0))).play();
		});
		button1.setOnMouseExited(event -> {
			new Timeline(new KeyFrame(Duration.millis(50), new KeyValue(small_shadow.radiusProperty(), 10),
					new KeyValue(shadowgroup.translateYProperty(), 0))).play();
		});

		button1.setOnMousePressed(event -> {
			new Timeline(new KeyFrame(Duration.millis(50), new KeyValue(small_shadow.radiusProperty(), 10),
					new KeyValue(shadowgroup.translateYProperty(), 0))).play();
			card_shadow.setVisible(false);
		});

		button1.setOnMouseReleased(event -> {
			card_shadow.setVisible(true);
		});
		// disabledProperty also becomes true when a parent is disabled, so the shadow hides in
		// that case too.
		button1.disabledProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				card_shadow.setVisible(false);
			} else {
				card_shadow.setVisible(true);
			}
		});
		return new Node[] { shadowgroup, button1 };
	}

	/**
	 * Scans every AWT window in the JVM and returns true as soon as one is a JDialog that is both
	 * showing and modal; frames and non-modal dialogs are ignored.
	 */
	public static boolean isModalSwingDialogOpen() {
		Window[] windows = Window.getWindows();
		for (Window w : windows) {
			if ((w instanceof JDialog) && w.isShowing() && ((JDialog) w).isModal()) {
				return true;
			}
		}
		return false;
	}

	public static Cursor mapSwingCursorToFxCursor(java.awt.Cursor cursor) {
		// Null and any type without a case, including text and custom cursors, map to DEFAULT.
		int type = cursor != null ? cursor.getType() : java.awt.Cursor.DEFAULT_CURSOR;
		switch (type) {
		case java.awt.Cursor.CROSSHAIR_CURSOR:
			return Cursor.CROSSHAIR;
		case java.awt.Cursor.WAIT_CURSOR:
			return Cursor.WAIT;
		case java.awt.Cursor.SW_RESIZE_CURSOR:
			return Cursor.SW_RESIZE;
		case java.awt.Cursor.SE_RESIZE_CURSOR:
			return Cursor.SE_RESIZE;
		case java.awt.Cursor.NW_RESIZE_CURSOR:
			return Cursor.NW_RESIZE;
		case java.awt.Cursor.NE_RESIZE_CURSOR:
			return Cursor.NE_RESIZE;
		case java.awt.Cursor.N_RESIZE_CURSOR:
			return Cursor.N_RESIZE;
		case java.awt.Cursor.S_RESIZE_CURSOR:
			return Cursor.S_RESIZE;
		case java.awt.Cursor.W_RESIZE_CURSOR:
			return Cursor.W_RESIZE;
		case java.awt.Cursor.E_RESIZE_CURSOR:
			return Cursor.E_RESIZE;
		case java.awt.Cursor.HAND_CURSOR:
			return Cursor.HAND;
		case java.awt.Cursor.MOVE_CURSOR:
			return Cursor.MOVE;
		default:
			return Cursor.DEFAULT;
		}
	}

	/**
	 * fontScale is used as the point size itself, not as a multiplier. The look-and-feel font is
	 * derived as PLAIN at that size and rebuilt in JavaFX by name with the requested weight.
	 * getSize rounds to a whole number, so 13.4 becomes 13.
	 */
	public static Font getFont(float fontScale, FontWeight weight) {
		java.awt.Font swingFont = RomexisLookAndFeel.getFont().deriveFont(java.awt.Font.PLAIN, fontScale);
		String fontName = swingFont.getFontName();
		float fontSize = swingFont.getSize();
		Font fxFont = Font.font(fontName, weight, fontSize);
		return fxFont;
	}

	public static Color getColor(java.awt.Color awtColor) {
		int r = awtColor.getRed();
		int g = awtColor.getGreen();
		int b = awtColor.getBlue();
		int a = awtColor.getAlpha();
		// alpha value is between 0 and 1 and not between 0 and 255
		double opacity = (double) a / 255;
		return Color.rgb(r, g, b, opacity);
	}

	/**
	 * Cell factory for {@code TableView} columns that shows each non-empty item as
	 * the text returned by {@link #convert(Object)}.
	 */
	@SuppressWarnings("rawtypes")
	public interface AbstractConvertCellFactory<E, T> extends Callback {
		/**
		 * Each call creates a new cell and the factory holds no state, so one instance can serve
		 * several columns.
		 */
		default Object call(Object p) {
			return new TableCell<E, T>() {
				@Override
				protected void updateItem(T item, boolean empty) {
					super.updateItem(item, empty);
					// Cells are reused while scrolling, so the text must be cleared for empty or
					// null items or a reused cell would keep the previous row's text.
					if (item == null || empty) {
						setText(null);
						return;
					}
					setText(convert(item));
				}
			};
		}

		/**
		 * The only abstract method, so an implementation can be written as a lambda; it is called
		 * only with non-null items.
		 */
		String convert(T object);
	}

	/**
	 * Cell factory for {@code TreeTableView} columns that shows each non-empty
	 * item as the text returned by {@link #convert(Object)}.
	 */
	@SuppressWarnings("rawtypes")
	public interface AbstractConvertTCellFactory<E, T> extends Callback {
		default Object call(Object p) {
			return new TreeTableCell<E, T>() {
				@Override
				protected void updateItem(T item, boolean empty) {
					// super.updateItem must run first so the cell's item and empty state are
					// current before the text is set.
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
						return;
					}
					setText(convert(item));
				}
			};
		}

		/**
		 * Same contract as the table version: the only abstract method, called only for non-null
		 * items.
		 */
		String convert(T object);
	}
}
