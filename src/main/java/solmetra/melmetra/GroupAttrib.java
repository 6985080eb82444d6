/*
 * A typed attribute of a group, such as one granted permission: group id, attribute type, integer
 * and string value and status.
 */
package solmetra.melmetra;

import java.io.Serializable;

/**
 * Has no id field of its own: a row can be told apart only by its group id, attribute type and
 * values, and nothing here stops two objects from having the same group and type.
 */
public class GroupAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nGroupID;
	private int m_nAttribType;
	/**
	 * Both an int and a string value are kept; this class never checks which one a given attribute
	 * type uses.
	 */
	private int m_nIntValue;
	private String m_strStringValue;
	private int m_nStatus;

	public GroupAttrib() {
	}

	/** Copy constructor. */
	public GroupAttrib(GroupAttrib other) {
		// Copies all five fields; the string is shared, which is harmless because String is
		// immutable.
		m_nGroupID = other.m_nGroupID;
		m_nAttribType = other.m_nAttribType;
		m_nIntValue = other.m_nIntValue;
		m_strStringValue = other.m_strStringValue;
		m_nStatus = other.m_nStatus;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int groupID) {
		m_nGroupID = groupID;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int attribType) {
		m_nAttribType = attribType;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int intValue) {
		m_nIntValue = intValue;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String stringValue) {
		m_strStringValue = stringValue;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
