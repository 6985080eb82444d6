/*
 * Repaints the debug panel whenever the frame slider moves, so its paint method reads the new
 * slider value and draws that frame.
 */
package torrotor.ui;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GuideCreation$1DebugView$2 implements ChangeListener {

	final GuideCreation guideCreation;
	final JPanel panel;
	final DebugView debugView;
	
	GuideCreation$1DebugView$2(DebugView debugView, GuideCreation guideCreation, JPanel panel) {
		this.debugView = debugView;
		this.guideCreation = guideCreation;
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		this.panel.repaint();
	}
}
