/*
 * A key filter on the application's JavaFX scene that lets the keyboard (or a foot switch that
 * types keys) drive Intracam while the 2D module is the current module: Alt+P starts Intracam when
 * it is not running, and while it is active W freezes the live picture and L saves a photo, the
 * same keys the dental unit path sends to a TWAIN Intracam. Handled keys are consumed; all other
 * keys pass on unchanged.
 */
package renvitec.module;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

public class IntracamKeyEventHandler implements EventHandler<KeyEvent> {

	/** What the handler needs from the imaging module that owns the Intracam starter. */
	public static interface Listener {
		public boolean isIntracamActive();
		public void onCaptureCam();
		public void sendIntracamFreezeCommand() throws IOException;
		public void sendIntracamPhotoCommand() throws IOException;
	}

	private final IRxApplication m_App;
	private final Listener m_Listener;

	public IntracamKeyEventHandler(IRxApplication app, Listener listener) {
		m_App = app;
		m_Listener = listener;
	}

	/** The event type to register this handler for. */
	public static EventType<KeyEvent> handledEventType() {
		return KeyEvent.KEY_PRESSED;
	}

	@Override
	public void handle(KeyEvent event) {
		// Only while the owning module is shown, so typing in other modules is left alone.
		if (m_App != null && m_App.getCurrentModule() != m_Listener) {
			return;
		}
		KeyCode code = event.getCode();
		if (!m_Listener.isIntracamActive()) {
			if (code == KeyCode.P && event.isAltDown() && !event.isControlDown()) {
				m_Listener.onCaptureCam();
				event.consume();
			}
			return;
		}
		if (event.isControlDown() || event.isAltDown() || event.isMetaDown()) {
			return;
		}
		try {
			if (code == KeyCode.W) {
				m_Listener.sendIntracamFreezeCommand();
				event.consume();
			} else if (code == KeyCode.L) {
				m_Listener.sendIntracamPhotoCommand();
				event.consume();
			}
		} catch (IOException e) {
			RxLogWriter.LOG.warn("IntracamKeyEventHandler: sending command to intracam failed: " + e);
		}
	}
}
