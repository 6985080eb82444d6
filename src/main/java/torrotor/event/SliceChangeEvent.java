/*
 * Change of a slice model (slice position, panoramic curve, thickness, cube cleared ...): the id
 * says what changed, the change state whether it is still going on; optionally the key of the
 * module it concerns, a second key, the cube id and a slice position.
 */
package torrotor.event;

import java.util.EventObject;

public class SliceChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int m_ID;
	private boolean m_ChangeState;
	private int m_CubeId;
	private String m_Key;
	private String m_SubKey;
	private int m_Position = -1;

	public SliceChangeEvent(Object source, int id, boolean changeState) {
		super(source);
		m_ID = id;
		m_ChangeState = changeState;
	}

	public SliceChangeEvent(Object source, int id, int cubeId) {
		super(source);
		m_ID = id;
		m_CubeId = cubeId;
	}

	public SliceChangeEvent(Object source, int id, int cubeId, String key) {
		this(source, id, cubeId);
		m_Key = key;
	}

	public SliceChangeEvent(Object source, int id, int cubeId, String key, String subKey) {
		this(source, id, cubeId, key);
		m_SubKey = subKey;
	}

	public SliceChangeEvent(Object source, int id, String key) {
		super(source);
		m_ID = id;
		m_Key = key;
	}

	public SliceChangeEvent(Object source, int id, boolean changeState, String key) {
		this(source, id, changeState);
		m_Key = key;
	}

	public SliceChangeEvent(Object source, int id, String key, int position) {
		this(source, id, key);
		m_Position = position;
	}

	public SliceChangeEvent(Object source, int id, boolean changeState, String key, int position) {
		this(source, id, changeState, key);
		m_Position = position;
	}

	public int getID() {
		return m_ID;
	}

	/** @return true while the change is still going on (e.g. a slider being dragged) */
	public boolean getChangeState() {
		return m_ChangeState;
	}

	public int getCubeId() {
		return m_CubeId;
	}

	/** @return true when the change concerns the cube cubeId */
	public boolean eventForThisCube(int cubeId) {
		return m_CubeId == cubeId;
	}

	/** @return key of the module the change concerns, or null */
	public String getKey() {
		return m_Key;
	}

	/** @return the second key (e.g. the module that should regenerate at once), or null */
	public String getSubKey() {
		return m_SubKey;
	}

	/** @return the slice position, or -1 */
	public int getPosition() {
		return m_Position;
	}
}
