/*
 * Links one user to one group: the membership id, the group id, the user id and a status.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class GroupMembership implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nMembershipID;
	private int m_nGroupID;
	private int m_nUserID;
	private int m_nStatus;

	public GroupMembership() {
	}

	/** Copy constructor. */
	public GroupMembership(GroupMembership other) {
		m_nMembershipID = other.m_nMembershipID;
		m_nGroupID = other.m_nGroupID;
		m_nUserID = other.m_nUserID;
		m_nStatus = other.m_nStatus;
	}

	public int getMembershipID() {
		return m_nMembershipID;
	}

	public void setMembershipID(int membershipID) {
		m_nMembershipID = membershipID;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int groupID) {
		m_nGroupID = groupID;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int userID) {
		m_nUserID = userID;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
