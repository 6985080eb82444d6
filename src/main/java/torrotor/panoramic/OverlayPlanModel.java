/*
 * Base of the models that hold the planning objects shown over the 3D images (implants, nerves,
 * segmented jaws, jaw tracking, landmarks): hands out ids unique among all overlays and sends
 * ModelChangeEvents to the registered listeners.
 */
package torrotor.panoramic;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ModelChangeEvent3D;

public class OverlayPlanModel {

	private static int s_NextId = 1;

	protected EventListenerList m_ModelListeners = new EventListenerList();

	/** A new overlay id, unique for the program run. */
	public static synchronized int getNewId() {
		return s_NextId++;
	}

	public void addModelChangeListener(ModelChangeListener l) {
		m_ModelListeners.add(ModelChangeListener.class, l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		m_ModelListeners.remove(ModelChangeListener.class, l);
	}

	public void fireModelChangeEvent(int id) {
		fireModelChangeEvent(id, (String) null, false);
	}

	public void fireModelChangeEvent(int id, String moduleKey) {
		fireModelChangeEvent(id, moduleKey, false);
	}

	public void fireModelChangeEvent(int id, boolean state) {
		fireModelChangeEvent(id, (String) null, state);
	}

	/**
	 * @param later send the event from the event dispatch thread after the pending events
	 */
	public void fireModelChangeEvent(int id, boolean state, boolean later) {
		if (later) {
			SwingUtilities.invokeLater(() -> fireModelChangeEvent(id, (String) null, state));
		} else {
			fireModelChangeEvent(id, (String) null, state);
		}
	}

	public void fireModelChangeEvent(int id, String moduleKey, boolean state) {
		ModelChangeEvent3D e = new ModelChangeEvent3D(this, id, moduleKey, state);
		for (ModelChangeListener l : m_ModelListeners.getListeners(ModelChangeListener.class)) {
			l.modelChangePerformed(e);
		}
	}
}
