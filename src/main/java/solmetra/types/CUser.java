/*
 * A logged-in user: the user's person record, the login account, the group memberships, the set
 * of permission codes granted through those groups, the patient assignments and the session
 * token the server issued. Permission 1 is the administrator permission, which implies every
 * other permission unless a caller asks for an explicitly granted one.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;

import solmetra.melmetra.Assignment;
import solmetra.melmetra.GroupMembership;
import solmetra.melmetra.User;

public class CUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Administrator permission code. */
	public static final int PERMISSION_ADMIN = 1;

	private CPerson m_CPerson;
	private User m_User;
	private LinkedList<GroupMembership> m_GroupMemberships;
	private HashSet<Integer> m_Permissions;
	private LinkedList<Assignment> m_Assignments;
	private String m_UserToken;

	/**
	 * Null memberships or permissions are replaced by empty collections, so the user then holds
	 * no permission at all.
	 */
	public CUser(CPerson cperson, User user, LinkedList<GroupMembership> groupMemberships, HashSet<Integer> permissions) {
		m_CPerson = cperson;
		m_User = user;
		m_GroupMemberships = groupMemberships != null ? groupMemberships : new LinkedList<>();
		m_Permissions = permissions != null ? permissions : new HashSet<>();
		m_Assignments = new LinkedList<>();
	}

	/**
	 * Takes over person, account, memberships and assignments of the given user. The token and
	 * the permissions stay, so a caller that changed the memberships sets the permissions anew.
	 */
	public void updateContents(CUser cuser) {
		m_CPerson = cuser.m_CPerson;
		m_User = cuser.m_User;
		m_GroupMemberships = cuser.m_GroupMemberships;
		m_Assignments = cuser.m_Assignments;
	}

	public CPerson getCPerson() {
		return m_CPerson;
	}

	public User getUser() {
		return m_User;
	}

	public int getPersonID() {
		return m_CPerson.getPersonID();
	}

	public String getFirstName() {
		return m_CPerson.getFirstName();
	}

	public String getLastName() {
		return m_CPerson.getLastName();
	}

	/** Full name, first name first. */
	public String getName() {
		return m_CPerson.getName(CPerson.NAME_ORDER_FIRST_LAST);
	}

	public LinkedList<GroupMembership> getGroupMemberships() {
		return m_GroupMemberships;
	}

	public HashSet<Integer> getPermissions() {
		return m_Permissions;
	}

	public void setPermissions(HashSet<Integer> permissions) {
		m_Permissions = permissions != null ? permissions : new HashSet<>();
	}

	/** True when the permission is granted, or when the user is an administrator. */
	public boolean hasPermission(int permission) {
		return hasPermission(permission, false);
	}

	/**
	 * With explicitOnly the permission must be granted itself; administrators then get no
	 * implied rights. This is used for permissions that restrict rather than allow.
	 */
	public boolean hasPermission(int permission, boolean explicitOnly) {
		if (m_Permissions.contains(permission))
			return true;
		return !explicitOnly && m_Permissions.contains(PERMISSION_ADMIN);
	}

	public LinkedList<Assignment> getAssignments() {
		return m_Assignments;
	}

	public void setAssignments(LinkedList<Assignment> assignments) {
		m_Assignments = assignments != null ? assignments : new LinkedList<>();
	}

	/**
	 * True when an active assignment links this user to the patient; with primaryOnly only the
	 * primary assignment counts.
	 */
	public boolean isAssignedTo(int patientID, boolean primaryOnly) {
		for (Assignment a : m_Assignments) {
			if (a.getPatientID() == patientID && a.getStatus() == 1 && (!primaryOnly || a.isPrimary()))
				return true;
		}
		return false;
	}

	public String getUserToken() {
		return m_UserToken;
	}

	public void setUserToken(String userToken) {
		m_UserToken = userToken;
	}
}
