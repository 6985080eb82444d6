/*
 * One worker of the ray tracer: runs on its own thread and, each time it is started, calls the
 * tracing method with its index (its share of the image lines), then reports that it is done.
 */
package torrotor.renderer;

import java.lang.reflect.Method;

import ralradex.tools.RxLogWriter;

public class Worker implements Runnable {

	private final int m_Index;
	private final Method m_Work;
	private final Object m_Target;
	private boolean m_Start = false;
	private boolean m_Busy = false;

	/**
	 * @param index passed to the method as its only argument
	 * @param work a method of target taking an int; null makes the worker do nothing
	 */
	public Worker(int index, Method work, Object target) {
		m_Index = index;
		m_Work = work;
		m_Target = target;
	}

	public int getIndex() {
		return m_Index;
	}

	/** Lets the worker run its method once. */
	public synchronized void startWork() {
		m_Start = true;
		m_Busy = true;
		notifyAll();
	}

	/** Blocks until the run started last has ended. */
	public synchronized void waitUntilFinished() throws InterruptedException {
		while (m_Busy) {
			wait();
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				while (!m_Start) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				m_Start = false;
			}
			try {
				if (m_Work != null) {
					m_Work.invoke(m_Target, m_Index);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.error(e);
			} finally {
				synchronized (this) {
					m_Busy = false;
					notifyAll();
				}
			}
		}
	}
}
