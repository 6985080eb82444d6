/*
 * One seat of the licence in use: the session it belongs to, the user name and the computer name.
 * Passed back to the server to drop that session.
 */
package solmetra.types;

import java.io.Serializable;

public class LicenseUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nSessionID;
	private String m_strUserName;
	private String m_strComputerName;

	public LicenseUser() {
	}

	public int getSessionID() {
		return m_nSessionID;
	}

	public void setSessionID(int sessionID) {
		m_nSessionID = sessionID;
	}

	public String getUserName() {
		return m_strUserName;
	}

	public void setUserName(String userName) {
		m_strUserName = userName;
	}

	public String getComputerName() {
		return m_strComputerName;
	}

	public void setComputerName(String computerName) {
		m_strComputerName = computerName;
	}
}
