/*
 * Licence information as the server reports it: the number of concurrent users the licence
 * allows and the seats in use. It only carries what the server decided; it grants nothing.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

public class CLicenseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_MaxUsers;
	private LinkedList<LicenseUser> m_Users = new LinkedList<>();

	public CLicenseInfo(int maxUsers, LinkedList<LicenseUser> users) {
		m_MaxUsers = maxUsers;
		if (users != null)
			m_Users = users;
	}

	public int getMaxUsers() {
		return m_MaxUsers;
	}

	public LinkedList<LicenseUser> getUsers() {
		return m_Users;
	}
}
