/*
 * A JavaFX counterpart of Swing's ProgressMonitor: a small window with a message, a changing note,
 * a progress bar and a cancel button. Like the Swing class it pops up only when an operation
 * lasts: after millisToDecideToPopup it is shown if the work is predicted to need more than
 * millisToPopup in total. Methods must be called on the JavaFX application thread.
 */
package cyrerex;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.UIManager;

public class FxProgressMonitor {

	private final Window m_Owner;
	private final String m_Message;
	private String m_Note;
	private int m_Min;
	private int m_Max;
	private int m_Value;
	private int m_MillisToDecideToPopup = 500;
	private int m_MillisToPopup = 2000;
	private boolean m_AlwaysOnTop = false;
	private final long m_StartTime = System.currentTimeMillis();

	private Stage m_Stage;
	private Label m_NoteLabel;
	private ProgressBar m_Bar;
	private boolean m_Canceled = false;
	private boolean m_Closed = false;

	public FxProgressMonitor(Window owner, String message, String note, int min, int max) {
		m_Owner = owner;
		m_Message = message;
		m_Note = note;
		m_Min = min;
		m_Max = max;
		m_Value = min;
	}

	public void setMillisToDecideToPopup(int millis) {
		m_MillisToDecideToPopup = millis;
	}

	public void setMillisToPopup(int millis) {
		m_MillisToPopup = millis;
	}

	public void setMaximum(int max) {
		m_Max = max;
		updateBar();
	}

	public void setNote(String note) {
		m_Note = note;
		if (m_NoteLabel != null)
			m_NoteLabel.setText(note);
	}

	public void setAlwaysOnTop(boolean onTop) {
		m_AlwaysOnTop = onTop;
		if (m_Stage != null)
			m_Stage.setAlwaysOnTop(onTop);
	}

	/** Sets the progress; reaching the maximum closes the monitor. */
	public void setProgress(int value) {
		if (m_Closed)
			return;
		m_Value = value;
		if (value >= m_Max) {
			close();
			return;
		}
		if (m_Stage == null) {
			long elapsed = System.currentTimeMillis() - m_StartTime;
			if (elapsed >= m_MillisToDecideToPopup) {
				// predict the total time from the progress so far
				long predicted = value > m_Min ? elapsed * (m_Max - m_Min) / (value - m_Min) : Long.MAX_VALUE;
				if (predicted >= m_MillisToPopup)
					show();
			}
		}
		updateBar();
	}

	public boolean isCanceled() {
		return m_Canceled;
	}

	public void close() {
		m_Closed = true;
		if (m_Stage != null) {
			m_Stage.close();
			m_Stage = null;
		}
	}

	private void updateBar() {
		if (m_Bar != null && m_Max > m_Min)
			m_Bar.setProgress((double) (m_Value - m_Min) / (m_Max - m_Min));
	}

	private void show() {
		m_Stage = new Stage();
		if (m_Owner != null) {
			m_Stage.initOwner(m_Owner);
			m_Stage.initModality(Modality.WINDOW_MODAL);
		}
		m_Stage.setTitle(UIManager.getString("ProgressMonitor.progressText"));
		m_Stage.setAlwaysOnTop(m_AlwaysOnTop);
		m_NoteLabel = new Label(m_Note);
		m_Bar = new ProgressBar();
		m_Bar.setPrefWidth(320);
		String cancelText = UIManager.getString("OptionPane.cancelButtonText");
		Button cancel = new Button(cancelText != null ? cancelText : "Cancel");
		cancel.setOnAction(e -> {
			m_Canceled = true;
			close();
		});
		m_Stage.setOnCloseRequest(e -> m_Canceled = true);
		HBox buttons = new HBox(cancel);
		buttons.setStyle("-fx-alignment: center-right;");
		VBox box = new VBox(8, new Label(m_Message), m_NoteLabel, m_Bar, buttons);
		box.setPadding(new Insets(12));
		m_Stage.setScene(new Scene(box));
		m_Stage.show();
	}
}
