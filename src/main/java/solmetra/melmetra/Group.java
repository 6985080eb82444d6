/*
 * A user group: its id, name, description and status (1 active, 5 deleted). Permissions are
 * granted to groups, and users get them through their group memberships.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nGroupID;
	private String m_strGroupName;
	private String m_strDescription;
	private int m_nStatus;

	public Group() {
	}

	/** Copy constructor. */
	public Group(Group other) {
		m_nGroupID = other.m_nGroupID;
		m_strGroupName = other.m_strGroupName;
		m_strDescription = other.m_strDescription;
		m_nStatus = other.m_nStatus;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int groupID) {
		m_nGroupID = groupID;
	}

	public String getGroupName() {
		return m_strGroupName;
	}

	public void setGroupName(String groupName) {
		m_strGroupName = groupName;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void setDescription(String description) {
		m_strDescription = description;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
