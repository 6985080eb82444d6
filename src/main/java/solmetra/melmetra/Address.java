/*
 * A postal address of a person: its kind (0 home, 1 other), two address lines, postal code, city,
 * area (state or province) and country code.
 */
package solmetra.melmetra;

import java.io.Serializable;

/**
 * Holds its values without checks: every setter stores its argument as given, so nulls, empty
 * strings and any integer are accepted, and every getter returns the stored field unchanged.
 */
public class Address implements Serializable {

	/**
	 * Written into every serialized Address; changing it makes data serialized under the old value
	 * fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Ints default to zero, so a new Address has id 0, person id 0 and type 0 until the setters
	 * run.
	 */
	private int m_nAddressID;
	private int m_nPersonID;
	private int m_nAddressType;
	private String m_strAddressLine1;
	private String m_strAddressLine2;
	private String m_strPostalCode;
	private String m_strCity;
	private String m_strAreaID;
	/**
	 * Every string field starts as null, not as an empty string.
	 */
	private String m_strCountryCode;

	public Address() {
	}

	/** Copy constructor. */
	public Address(Address other) {
		// Copies every field one by one. The strings are shared, which is harmless because String
		// is immutable, so later setter calls on the copy or the original do not affect the other.
		// A null argument throws NullPointerException here.
		m_nAddressID = other.m_nAddressID;
		m_nPersonID = other.m_nPersonID;
		m_nAddressType = other.m_nAddressType;
		m_strAddressLine1 = other.m_strAddressLine1;
		m_strAddressLine2 = other.m_strAddressLine2;
		m_strPostalCode = other.m_strPostalCode;
		m_strCity = other.m_strCity;
		m_strAreaID = other.m_strAreaID;
		m_strCountryCode = other.m_strCountryCode;
	}

	public int getAddressID() {
		return m_nAddressID;
	}

	public void setAddressID(int addressID) {
		m_nAddressID = addressID;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int personID) {
		m_nPersonID = personID;
	}

	public int getAddressType() {
		return m_nAddressType;
	}

	public void setAddressType(int addressType) {
		m_nAddressType = addressType;
	}

	public String getAddressLine1() {
		return m_strAddressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		m_strAddressLine1 = addressLine1;
	}

	public String getAddressLine2() {
		return m_strAddressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		m_strAddressLine2 = addressLine2;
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

	public String getAreaID() {
		return m_strAreaID;
	}

	public void setAreaID(String areaID) {
		m_strAreaID = areaID;
	}

	public String getCountryCode() {
		return m_strCountryCode;
	}

	public void setCountryCode(String countryCode) {
		m_strCountryCode = countryCode;
	}
}
