/*
 * A contact of the cloud user's address book, as the cloud services list and search them: name,
 * send address (e-mail), company and city.
 */
package sellemex.cloud;

import java.io.Serializable;

public class CloudContact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_FirstName;
	private String m_LastName;
	private String m_SendAddress;
	private String m_Company;
	private String m_City;

	public CloudContact(String firstName, String lastName, String sendAddress, String company, String city) {
		m_FirstName = firstName;
		m_LastName = lastName;
		m_SendAddress = sendAddress;
		m_Company = company;
		m_City = city;
	}

	public String getFirstName() {
		return m_FirstName;
	}

	public String getLastName() {
		return m_LastName;
	}

	public String getSendAddress() {
		return m_SendAddress;
	}

	public String getCompany() {
		return m_Company;
	}

	public String getCity() {
		return m_City;
	}
}
