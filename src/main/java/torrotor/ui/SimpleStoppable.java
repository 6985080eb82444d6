/*
 * A stop flag for long slicing loops: a loop asks isRun between steps, another thread calls stop.
 * instance() is a shared flag that is never stopped, for callers that cannot be interrupted.
 */
package torrotor.ui;

public class SimpleStoppable {

	private static final SimpleStoppable INSTANCE = new SimpleStoppable();

	private volatile boolean m_Stopped = false;

	private SimpleStoppable() {
	}

	/** @return a new flag, running */
	public static SimpleStoppable create() {
		return new SimpleStoppable();
	}

	/** @return the shared flag, which is always running */
	public static SimpleStoppable instance() {
		return INSTANCE;
	}

	public void stop() {
		if (this != INSTANCE) {
			m_Stopped = true;
		}
	}

	public void restart() {
		m_Stopped = false;
	}

	public boolean isStopped() {
		return m_Stopped;
	}

	public boolean isRun() {
		return !m_Stopped;
	}
}
