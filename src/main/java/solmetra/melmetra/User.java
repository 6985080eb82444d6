/*
 * A login account: the user id, the person it belongs to, the user name, the directory (AD) user
 * name, the password as typed at login and a status. The password is only carried to the sign-in
 * call and is never stored by the client.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nUserID;
	private int m_nPersonID;
	private String m_strUsername;
	private String m_strAduserName;
	private String m_strPassword;
	private int m_nStatus;

	public User() {
	}

	/** Copy constructor. */
	public User(User other) {
		m_nUserID = other.m_nUserID;
		m_nPersonID = other.m_nPersonID;
		m_strUsername = other.m_strUsername;
		m_strAduserName = other.m_strAduserName;
		m_strPassword = other.m_strPassword;
		m_nStatus = other.m_nStatus;
	}

	public int getUserID() {
		return m_nUserID;
	}

	public void setUserID(int userID) {
		m_nUserID = userID;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int personID) {
		m_nPersonID = personID;
	}

	public String getUsername() {
		return m_strUsername;
	}

	public void setUsername(String username) {
		m_strUsername = username;
	}

	public String getAduserName() {
		return m_strAduserName;
	}

	public void setAduserName(String aduserName) {
		m_strAduserName = aduserName;
	}

	public String getPassword() {
		return m_strPassword;
	}

	public void setPassword(String password) {
		m_strPassword = password;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}
}
