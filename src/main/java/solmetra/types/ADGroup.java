/*
 * A directory (Active Directory) group as read over LDAP: an id, the group name and its
 * organisational unit.
 */
package solmetra.types;

import java.io.Serializable;

public class ADGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer m_AdgroupID;
	private String m_strAdgroupName;
	private String m_strAgOuunit;

	public ADGroup() {
	}

	public Integer getAdgroupID() {
		return m_AdgroupID;
	}

	public void setAdgroupID(Integer adgroupID) {
		m_AdgroupID = adgroupID;
	}

	public String getAdgroupName() {
		return m_strAdgroupName;
	}

	public void setAdgroupName(String adgroupName) {
		m_strAdgroupName = adgroupName;
	}

	public String getAgOuunit() {
		return m_strAgOuunit;
	}

	public void setAgOuunit(String agOuunit) {
		m_strAgOuunit = agOuunit;
	}
}
