/*
 * What the intraoral navigator of a module had selected (the tooth mask), kept while the
 * navigator is rebuilt or the images are reloaded, so that the same teeth can be selected again.
 */
package belsatec.ui;

public class IntraNavigatorState {

	private int m_ToothMask = 0;
	private boolean m_Saved = false;

	/** Forgets the saved selection, as for a newly opened patient. */
	public void initState() {
		m_ToothMask = 0;
		m_Saved = false;
	}

	void save(int toothMask) {
		m_ToothMask = toothMask;
		m_Saved = true;
	}

	boolean isSaved() {
		return m_Saved;
	}

	int getToothMask() {
		return m_ToothMask;
	}
}
