/*
 * Tells the volume renderer about the eye point during the first frames after the scene went
 * live, so the texture axis is chosen once the view is really set up; then it stops.
 */
package torrotor.renderer;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

public class FirstFramesBehavior extends Behavior {

	private static final int FRAMES = 3;

	private final VolRendListener m_Listener;
	private int m_Count = 0;

	public FirstFramesBehavior(VolRendListener listener) {
		m_Listener = listener;
	}

	@Override
	public void initialize() {
		m_Count = 0;
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	@Override
	public void processStimulus(Enumeration criteria) {
		m_Listener.eyePtChanged();
		if (++m_Count < FRAMES) {
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	}
}
