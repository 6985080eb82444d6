/*
 * Named undo managers shared by the parts of a module (one instance per name, made on first
 * request). A manager keeps the listeners that must be told before and after a step is undone or
 * redone, so that they can leave modes that would conflict with the change.
 */
package belsatec.ui;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UndoManager {

	private static final ConcurrentHashMap<String, UndoManager> m_Instances = new ConcurrentHashMap<>();

	private final CopyOnWriteArrayList<IUndoManagerListener> m_Listeners = new CopyOnWriteArrayList<>();

	private UndoManager() {
	}

	/** The manager of the given name, made when it is first asked for. */
	public static UndoManager getInstance(String name) {
		return m_Instances.computeIfAbsent(name, n -> new UndoManager());
	}

	public void addUndoListener(IUndoManagerListener listener) {
		if (listener != null && !m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}

	public void removeUndoListener(IUndoManagerListener listener) {
		m_Listeners.remove(listener);
	}
}
