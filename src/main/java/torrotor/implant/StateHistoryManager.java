/*
 * Keeps an undo/redo history of serialized snapshots of the objects that an IObjectProvider
 * supplies. storeState builds a StateMemento that serializes each keyed ISerializableState into
 * its own byte array. It compares that memento with the one at m_StateIndex and then drops it,
 * merges it into that entry, or appends it after cutting off any redo entries. undo(int) moves
 * m_StateIndex and has the chosen memento feed its bytes back through loadState. m_StateHistory
 * and m_StateIndex are shared by all these paths, and every accepted change reaches the registered
 * IChangeListener instances through fireChangeEvent.
 */
package torrotor.implant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import ralradex.tools.RxLogWriter;

/**
 * 3D Editor class to model state history management. The intended usage is as
 * follows:
 * 
 * <p>
 * When the state in the history should be recorded, call {@link #storeState()}.
 * This will invoke <code>storeState()</code> for all serializable objects
 * (supplied by the provider set with
 * {@link #setObjectProvider(IObjectProvider)}). If the state of at least one of
 * the objects is different than the previous state, the current state will be
 * saved to the {@link #m_StateHistory} vector as a new state and the states
 * which were undone are purged. If a recording follows the previous one within
 * {@link #m_GracePeriod}, the previous state will be amended instead of
 * recording a new state.
 * <p>
 * To return to previous or forward states {@link #undo()} and {@link #redo()}
 * methods are used. The two methods move the index pointer in the state history
 * vector and call <code>loadState()</code> for all serializable objects to
 * reflect the state in the scene.
 * 
 * <p>
 * Each recorded state is stored in a {@link StateMemento}.
 * <p>
 * {@link #m_MaxDepth} limits the number of kept states; the earliest states are
 * removed from the vector after each recording. Default value for the maximum
 * state depth is {@link #MAX_DEPTH}.
 */
public class StateHistoryManager {

	/**
	 * Maximum amount of state backups allowed by default.
	 */
	public static final int MAX_DEPTH = 50;

	/**
	 * The period within which the recording is amended as a default.
	 */
	public static final int AMEND_PERIOD = 500; // millisecond

	/**
	 * Memento history storing all the obtained states.
	 */
	Vector<StateMemento> m_StateHistory;

	/**
	 * Pointer index to the state history during redo/undo operations.
	 */
	int m_StateIndex;

	/**
	 * Maximum number of state mementos kept. Default is {@link #MAX_DEPTH}.
	 */
	private int m_MaxDepth = MAX_DEPTH;

	/**
	 * Time period within which the state recording will overwrite the previous
	 * state instead of new recording. Default is {@link #AMEND_PERIOD}.
	 */
	private int m_GracePeriod = AMEND_PERIOD; // millisecond

	/**
	 * Provider of the serializable objects whose states are recorded.
	 */
	private IObjectProvider m_ObjectProvider;

	/**
	 * Listener list to be informed when a {@link StateHistoryChangeEvent}
	 * occurs.
	 */
	private EventListenerList m_EventListeners = new EventListenerList();

	/**
	 * One-shot flag set by ignoreNextChange; the next storeState call clears it and returns
	 * without recording, and reset clears it so its seeding storeState is never skipped.
	 */
	private boolean m_IgnoreNextUpdate;

	/**
	 * The {@link EventObject} that is fired when the state history changes. It
	 * carries the number of undone steps (negative for redo, zero for a new
	 * recording).
	 */
	public static class StateHistoryChangeEvent extends EventObject {

		private static final long serialVersionUID = 1688637183L;

		/**
		 * Positive for an undo of that many steps, negative for a redo, zero when storeState
		 * recorded or amended a state.
		 */
		private int m_Steps;

		public StateHistoryChangeEvent(Object source, int steps) {
			super(source);
			m_Steps = steps;
		}

		public int getSteps() {
			return m_Steps;
		}
	}

	/**
	 * The object contains the serialized states of all serializable objects at
	 * the time of recording.
	 */
	private static class StateMemento {

		/**
		 * The {@link StateHistoryManager} that houses this instance.
		 */
		private StateHistoryManager m_Manager;

		/**
		 * A map that links the serialized information of the serializable
		 * objects in this state to their keys, for restoring and later
		 * comparison.
		 */
		private Map<Integer, byte[]> m_ObjectStates;

		/**
		 * The byte array output stream used for serialization of information.
		 */
		private ByteArrayOutputStream m_Bytes;

		/**
		 * The object output stream used with {@link #m_Bytes} for serialization
		 * of information.
		 */
		private ObjectOutputStream m_Stream;

		/**
		 * The system time at which this memento was recorded.
		 */
		private long m_Recorded;

		/**
		 * Serializes the states of all objects supplied by the manager's object
		 * provider and records the current time.
		 * 
		 * @param manager
		 *            The {@link StateHistoryManager} that houses this new state
		 *            memento.
		 */
		StateMemento(StateHistoryManager manager) {
			m_Manager = manager;
			m_ObjectStates = new HashMap<Integer, byte[]>();

			// Any failure during serialization, including a missing provider, ends the loop early.
			// The map then keeps only the objects stored so far, and the timestamp is still
			// recorded.
			try {
				// Serialize each object into its own stream so that the data
				// can be compared with another state.
				m_Bytes = new ByteArrayOutputStream();
				m_Stream = new ObjectOutputStream(m_Bytes);

				for (Map.Entry<Integer, ISerializableState> src : m_Manager.getSerializableObjects().entrySet()) {
					ISerializableState model = src.getValue();
					// A fresh stream pair per object gives each byte array its own stream header
					// and only that object's data, so load can open an independent
					// ObjectInputStream on each entry.
					m_Bytes = new ByteArrayOutputStream();
					m_Stream = new ObjectOutputStream(m_Bytes);
					add(src.getKey(), model);
				}
				m_Stream.flush();
				m_Bytes.flush();
			}
			catch (Throwable e) {
			}

			// The time is taken after serialization; shouldAmend compares it with the previous
			// memento's time.
			m_Recorded = System.currentTimeMillis();
		}

		/**
		 * Loads the state from the stored information.
		 */
		public void load() {
			// Walks the provider's current objects rather than the stored keys, so objects without
			// an entry in this memento are left as they are.
			HashMap<Integer, ISerializableState> implants = m_Manager.getSerializableObjects();
			for (Map.Entry<Integer, ISerializableState> entry : implants.entrySet()) {
				ISerializableState dst = entry.getValue();
				byte[] src = m_ObjectStates.get(entry.getKey());
				if (src != null) {
					ByteArrayInputStream inByte = new ByteArrayInputStream(src);
					try {
						ObjectInputStream in = new ObjectInputStream(inByte);
						dst.loadState(in);
					}
					catch (Throwable e) {
						// A failing loadState is skipped so the remaining objects are still
						// restored.
						continue;
					}
				}
			}
		}

		/**
		 * Returns the number of objects stored in this memento.
		 */
		public int objectCount() {
			// Counts only objects whose storeState wrote bytes, because add discards the others.
			return m_ObjectStates.size();
		}

		/**
		 * Compares the objects stored in this state to the object supplied.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == null || !(object instanceof StateMemento))
				return false;

			// Check if all the objects return the same information
			StateMemento memento = (StateMemento) object;
			// Sizes must match, and then every key of the other memento must map to a byte-equal
			// array here; a key missing here gives null, which never equals a stored array.
			if (m_ObjectStates.size() == memento.m_ObjectStates.size()) {
				return memento.m_ObjectStates.entrySet().stream()
						.allMatch(entry -> Arrays.equals(entry.getValue(), m_ObjectStates.get(entry.getKey())));
			}
			return false;
		}

		/**
		 * See if the time difference between the recorded and the parameter
		 * {@link StateMemento} is less than the grace period of the
		 * {@link StateHistoryManager}.
		 * 
		 * @param destination
		 */
		public boolean shouldAmend(StateMemento destination) {
			// Example: with the previous memento recorded at 1000 ms and a grace period of 500, a
			// memento taken at 1400 gives 1500 > 1400 and amends, while one taken at 1500 does
			// not.
			return (destination != null && destination.m_Recorded + m_Manager.getGracePeriod() > m_Recorded);
		}

		/**
		 * Replaces the information in the destination {@link StateMemento} with
		 * the contents of this instance.
		 */
		public void amend(StateMemento destination) {
			// The destination takes over this memento's map but keeps its own m_Recorded. Repeated
			// amends therefore keep measuring the grace period from the first recording, not the
			// latest one.
			destination.m_ObjectStates = m_ObjectStates;
		}

		/**
		 * Stores the state of the object through an {@link ObjectOutputStream}.
		 * 
		 * @param key
		 * @param source
		 * @throws IOException
		 */
		private void add(Integer key, ISerializableState source) throws IOException {
			// The size before writing includes the stream header. If storeState writes nothing,
			// the size stays the same and no entry is made for that key.
			int previousSize = m_Bytes.size();
			source.storeState(m_Stream);
			m_Stream.flush();
			m_Bytes.flush();

			// Only keep the serialized data if the object wrote something
			// during storeState.
			if (m_Bytes.size() > previousSize) {
				// toByteArray returns a new array, so clearing the buffer afterwards does not
				// affect the stored entry.
				byte[] memento = m_Bytes.toByteArray();
				m_ObjectStates.put(key, memento);
			}

			// reset the bytearray
			m_Stream.reset();
			m_Bytes.reset();
		}
	}

	/**
	 * With no provider set, the memento seeded by reset catches the failed provider lookup and
	 * stays empty, which leaves an empty baseline at index 0.
	 */
	public StateHistoryManager() {
		m_StateHistory = new Vector<StateMemento>();
		reset();
	}

	/**
	 * @param provider
	 */
	public StateHistoryManager(IObjectProvider provider) {
		// The baseline stored during this() is empty because the provider is assigned afterwards.
		// The first storeState that finds objects fills it through the objects-added branch.
		this();
		setObjectProvider(provider);
	}

	/**
	 * Object providers are needed for getting serializable objects to register
	 * their states.
	 * 
	 * @param provider
	 */
	public void setObjectProvider(IObjectProvider provider) {
		m_ObjectProvider = provider;
	}

	/**
	 * Checks whether sufficient number of change events have been recorded in
	 * order to be able to undo the last changes.
	 * 
	 * @param steps
	 * @return True if the number of steps allow for that many undos, or false
	 *         otherwise.
	 */
	public boolean canUndo(int steps) {
		// Example: with index 3 and five entries, steps 2 gives index 1 (allowed), -1 gives 4
		// (allowed) and -2 gives 5 (rejected).
		int newIndex = m_StateIndex - steps;
		return (newIndex >= 0 && newIndex < m_StateHistory.size());
	}

	/**
	 * Checks whether an undo may take place.
	 * 
	 * @return True if an undo can be performed.
	 */
	public boolean canUndo() {
		return m_StateIndex > 0;
	}

	/**
	 * Checks whether a redo may take place.
	 * 
	 * @return True if a redo can be performed.
	 */
	public boolean canRedo() {
		return m_StateIndex + 1 < m_StateHistory.size();
	}

	/**
	 * Undoes the state recordings by the parameter amount of steps. Negative
	 * step value will result in a redo.
	 * 
	 * @param steps
	 * @return true if the undo was successful having triggered a change event,
	 *         or false otherwise.
	 */
	public boolean undo(int steps) {
		// Zero steps is refused so that no event fires without a move. The state is loaded before
		// the event so that listeners see the restored scene. Forward entries survive until the
		// next recorded change truncates them.
		if (steps != 0 && canUndo(steps)) {
			m_StateIndex -= steps;
			m_StateHistory.get(m_StateIndex).load();
			fireChangeEvent(steps);
			return true;
		}
		return false;
	}

	/**
	 * @return True if successful undo occurred.
	 */
	public boolean undo() {
		return undo(1);
	}

	/**
	 * @return True if successful redo occurred.
	 */
	public boolean redo() {
		return undo(-1);
	}

	/**
	 * Resets the object to return to the initial state to be able to start from
	 * a clean slate.
	 */
	public void reset() {
		// An index of -1 makes storeState put the new baseline at position 0.
		m_StateHistory.clear();
		m_StateIndex = -1;
		m_IgnoreNextUpdate = false;
		storeState();
	}

	/**
	 * Adds a listener to observe the history events.
	 * 
	 * @param listener
	 */
	public void addChangeListener(IChangeListener listener) {
		// getListenerList alternates class entries and listener entries; comparing every entry
		// keeps the same listener from being registered twice.
		for (Object o : m_EventListeners.getListenerList()) {
			if (o.equals(listener)) {
				return;
			}
		}
		m_EventListeners.add(IChangeListener.class, listener);
	}

	/**
	 * Removes a change event listener from the listener list. If no such
	 * listener exists, no operation is performed.
	 * 
	 * @param listener
	 */
	public void removeChangeListener(IChangeListener listener) {
		m_EventListeners.remove(IChangeListener.class, listener);
	}

	/**
	 * @param steps
	 */
	private void fireChangeEvent(int steps) {
		StateHistoryChangeEvent event = new StateHistoryChangeEvent(this, steps);

		Object[] listeners = m_EventListeners.getListenerList();
		for (int i = 0; i < listeners.length; i++) {
			// Listener entries sit at odd positions right after their class entry, so a match at i
			// means the listener is at i + 1.
			if (listeners[i] == IChangeListener.class) {
				((IChangeListener) listeners[i + 1]).stateHistoryChangePerformed(event);
			}
		}
	}

	/**
	 * By calling this method the upcoming {@link #storeState()} call is
	 * skipped.
	 */
	public void ignoreNextChange() {
		m_IgnoreNextUpdate = true;
	}

	/**
	 * Records the current state of the serializable objects, either as a new
	 * state or by amending the previous one.
	 */
	public void storeState() {
		if (m_IgnoreNextUpdate) {
			m_IgnoreNextUpdate = false;
			return;
		}
		// get the last state in the array
		StateMemento lastState = m_StateHistory.isEmpty() ? null : m_StateHistory.get(m_StateIndex);

		// create a memento out of current state to store the state
		StateMemento currentState = new StateMemento(this);

		// if the current state varies from the last one, i.e. something has
		// changed
		// in this case we could either replace the previous state or add a new
		// one
		// depending on the amend time between states
		if (!currentState.equals(lastState)) {
			if (lastState != null) {
				// Example: if the last state held 2 objects and the current one holds 3, the new
				// map replaces the last state without regard to time and without adding an undo
				// step. If the current one holds 1, the whole history is reset and restarts with
				// the current objects as the baseline.
				int objectsAdded = currentState.objectCount() - lastState.objectCount();
				if (objectsAdded > 0) {
					currentState.amend(lastState);
					fireChangeEvent(0);
					return;
				}
				else if (objectsAdded < 0) {
					reset();
					return;
				}
			}

			// Reached when the set of objects is unchanged but some bytes differ; the grace period
			// decides between merging and a new step.
			if (currentState.shouldAmend(lastState)) {
				RxLogWriter.LOG.debug("Replacing previous state...");
				currentState.amend(lastState);
			}
			else {
				RxLogWriter.LOG.debug("Storing changed state...");

				// m_StateIndex will always point to the last element in the
				// vector
				// after a new state is added
				// resize the vector accordingly
				m_StateIndex++;
				// After the increment, setSize drops every redo entry past the old index. Example:
				// with five entries and index 2 after two undos, the index becomes 3, setSize(3)
				// keeps entries 0 to 2, and the new state lands at 3.
				m_StateHistory.setSize(m_StateIndex);

				// add the state
				m_StateHistory.add(currentState);

				// finally, check and adjust the vector so that the max depth
				// is not exceeded
				setMaxDepth(m_MaxDepth);
			}
			// A merge and a new step are both announced with zero steps.
			fireChangeEvent(0);
		}
		else {
			// there is no change in the recorded objects
			RxLogWriter.LOG.debug("State change ignored: no changes.");
			return;
		}
	}

	/**
	 * Returns the grace period defined in milliseconds. {@link #AMEND_PERIOD}
	 * is used as default value.
	 * 
	 * @see #setGracePeriod(int)
	 */
	public int getGracePeriod() {
		return m_GracePeriod;
	}

	/**
	 * Returns the maximum number of state mementos maintained.
	 * {@link #MAX_DEPTH} is returned by default.
	 */
	public int getMaxDepth() {
		return m_MaxDepth;
	}

	/**
	 * Modifies the time period within which the state recordings are amended
	 * instead of recording as a new state.
	 * 
	 * @param milliseconds
	 */
	public void setGracePeriod(int milliseconds) {
		// ensure that the grace period is not negative
		m_GracePeriod = Math.max(0, milliseconds);
	}

	/**
	 * Modifies the maximum number of state mementos saved. The new value
	 * determines how much the history can be unwound or rewound.
	 * 
	 * @param maxDepth
	 */
	public void setMaxDepth(int maxDepth) {
		// Negative depths are clamped to 0. The loop drops the oldest entries until the index is
		// at most m_MaxDepth, so up to m_MaxDepth + 1 mementos remain. Example: with depth 50 and
		// index 51, one removal leaves index 50 and 51 entries.
		m_MaxDepth = Math.max(0, maxDepth);

		// if the depth is exceeded, remove the first element and update the
		// index
		while (m_StateIndex > m_MaxDepth) {
			m_StateHistory.remove(0);
			m_StateIndex--;
		}
	}

	private HashMap<Integer, ISerializableState> getSerializableObjects() {
		// When no provider is set, this throws; the StateMemento constructor catches that and
		// produces an empty memento.
		return m_ObjectProvider.getSerializableObjects();
	}

	/**
	 * Object provider interface is needed for objects to get all the
	 * serializable sources.
	 */
	public interface IObjectProvider {
		/**
		 * Keys are matched across recordings, so an object must keep the same key for equals, load
		 * and the object-count checks to pair its states correctly.
		 */
		HashMap<Integer, ISerializableState> getSerializableObjects();
	}

	/**
	 * The interface that must be implemented for states to be able to get
	 * loaded and saved.
	 */
	public interface ISerializableState {
		/**
		 * Loads the state described by the parameter input stream.
		 * 
		 * @param stream
		 */
		void loadState(ObjectInputStream stream) throws ClassNotFoundException, IOException;

		/**
		 * Saves the state into the parameter output stream.
		 * 
		 * @param stream
		 */
		void storeState(ObjectOutputStream stream) throws IOException;
	}

	/**
	 * An interface to let others be informed when the state history of a
	 * {@link StateHistoryManager} changes.
	 */
	public interface IChangeListener extends EventListener {
		/**
		 * @param evt
		 */
		void stateHistoryChangePerformed(StateHistoryChangeEvent evt);
	}
}
