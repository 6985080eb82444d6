/*
 * One entry of the postal code table: the code, the city it belongs to and the country code.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class PostalCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_strPostalCode;
	private String m_strCity;
	private String m_strCountryCode;

	public PostalCode() {
	}

	/** Copy constructor. */
	public PostalCode(PostalCode other) {
		m_strPostalCode = other.m_strPostalCode;
		m_strCity = other.m_strCity;
		m_strCountryCode = other.m_strCountryCode;
	}

	public String getPostalCode() {
		return m_strPostalCode;
	}

	public void setPostalCode(String postalCode) {
		m_strPostalCode = postalCode;
	}

	public String getCity() {
		return m_strCity;
	}

	public void setCity(String city) {
		m_strCity = city;
	}

	public String getCountryCode() {
		return m_strCountryCode;
	}

	public void setCountryCode(String countryCode) {
		m_strCountryCode = countryCode;
	}
}
