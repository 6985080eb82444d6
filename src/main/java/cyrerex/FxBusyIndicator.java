/*
 * A JavaFX busy indicator: an indeterminate progress spinner whose size is set like the height of
 * an image view.
 */
package cyrerex;

import javafx.scene.control.ProgressIndicator;

public class FxBusyIndicator extends ProgressIndicator {

	public FxBusyIndicator() {
		super(ProgressIndicator.INDETERMINATE_PROGRESS);
	}

	/** Makes the spinner a square of the given height. */
	public void setFitHeight(double height) {
		setPrefSize(height, height);
		setMinSize(height, height);
		setMaxSize(height, height);
	}
}
