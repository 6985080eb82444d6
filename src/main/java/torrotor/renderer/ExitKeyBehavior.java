/*
 * Closes the window of the 3D view when Escape is pressed in it, e.g. to leave a full screen
 * rendering.
 */
package torrotor.renderer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.swing.SwingUtilities;

public class ExitKeyBehavior extends Behavior {

	/**
	 * One criterion is kept and re-armed after each stimulus; it wakes the behavior on every key
	 * press, not only Escape, so the key is filtered in processStimulus.
	 */
	private final WakeupOnAWTEvent m_Wakeup = new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED);

	@Override
	public void initialize() {
		wakeupOn(m_Wakeup);
	}

	@Override
	public void processStimulus(Enumeration criteria) {
		while (criteria.hasMoreElements()) {
			WakeupCriterion c = (WakeupCriterion) criteria.nextElement();
			if (c instanceof WakeupOnAWTEvent) {
				for (AWTEvent e : ((WakeupOnAWTEvent) c).getAWTEvent()) {
					if (e instanceof KeyEvent && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE
							&& e.getSource() instanceof Component) {
						// getWindowAncestor gives null for a component that is not inside a
						// window, and then nothing happens.
						Window w = SwingUtilities.getWindowAncestor((Component) e.getSource());
						if (w != null) {
							// Hiding is posted to the AWT event thread, since processStimulus runs
							// on a Java 3D thread.
							SwingUtilities.invokeLater(() -> w.setVisible(false));
						}
					}
				}
			}
		}
		// A behavior wakes once per wakeupOn call, so without re-arming here later Escape presses
		// would be ignored.
		wakeupOn(m_Wakeup);
	}
}
