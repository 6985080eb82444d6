/*
 * A directory (AD) group offered for mapping to a local user group: the ADGroup record and the
 * LDAP group name and organisational unit it was read with.
 */
package solmetra.types;

import java.io.Serializable;

public class CADGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private ADGroup m_ADGroup;
	private String m_LDAPName;
	private String m_LDAPOu;

	public CADGroup(ADGroup adgroup) {
		m_ADGroup = adgroup;
	}

	/** Stores the LDAP group name and organisational unit of this group. */
	public void AddLDAPnames(String ldapName, String ldapOu) {
		m_LDAPName = ldapName;
		m_LDAPOu = ldapOu;
	}

	public ADGroup getADGroup() {
		return m_ADGroup;
	}

	public String getLDAPName() {
		return m_LDAPName;
	}

	public String getLDAPOu() {
		return m_LDAPOu;
	}
}
