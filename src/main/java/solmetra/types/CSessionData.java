/*
 * One active client session as the server lists it: the session id, the workstation device and its
 * PC type, the user logged in and the date and time of the login (yyyymmdd and hhmmss).
 */
package solmetra.types;

import java.io.Serializable;
import solmetra.melmetra.Device;

public class CSessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nSessionID;
	private Device m_Device;
	private int m_nPcType;
	private CUser m_User;
	private int m_nLoginDate;
	private int m_nLoginTime;

	public CSessionData() {
	}

	public int getSessionID() {
		return m_nSessionID;
	}

	public void setSessionID(int sessionID) {
		m_nSessionID = sessionID;
	}

	public Device getDevice() {
		return m_Device;
	}

	public void setDevice(Device device) {
		m_Device = device;
	}

	public int getPcType() {
		return m_nPcType;
	}

	public void setPcType(int pcType) {
		m_nPcType = pcType;
	}

	public CUser getUser() {
		return m_User;
	}

	public void setUser(CUser user) {
		m_User = user;
	}

	public int getLoginDate() {
		return m_nLoginDate;
	}

	public void setLoginDate(int loginDate) {
		m_nLoginDate = loginDate;
	}

	public int getLoginTime() {
		return m_nLoginTime;
	}

	public void setLoginTime(int loginTime) {
		m_nLoginTime = loginTime;
	}
}
