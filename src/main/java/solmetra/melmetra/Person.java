/*
 * One row of the person table: the person id, external and other ids, the name parts, gender,
 * dates of birth and death, language, nationality, occupation, status and the date and time of the
 * last update. Dates are stored as yyyymmdd and times as hhmmss integers. An instance also serves
 * as a search template, where unset fields (null or 0) match anything.
 */
package solmetra.melmetra;

import java.io.Serializable;

/**
 * Holds its values without checks: setters store whatever they are given, including null and
 * out-of-range numbers, and getters return the stored field.
 */
public class Person implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used both as the id and as the primary key, since getPrimaryKey returns this same field.
	 */
	private int m_nPersonID;
	private String m_strExternalID;
	private String m_strOtherID;
	private String m_strTitle;
	private String m_strFirstName;
	private String m_strSecondName;
	private String m_strThirdName;
	private String m_strLastName;
	private String m_strMaidenName;
	private String m_strNickName;
	private String m_strNameSuffix;
	private String m_strInitials;
	/**
	 * A free string; this class enforces no set of allowed values.
	 */
	private String m_strGender;
	/**
	 * As a yyyymmdd integer, for example 19850314 for 14 March 1985. The default 0 stands for no
	 * date, and nothing rejects values such as a month of 13.
	 */
	private int m_nDateOfBirth;
	private int m_nDateOfDeath;
	private String m_strLanguageID;
	private String m_strNationality;
	private String m_strOccupation;
	private int m_nStatus;
	/**
	 * An int, 0 by default; nothing checks that it refers to an existing person.
	 */
	private int m_nUpdatedBy;
	private int m_nUpdatedDate;
	/**
	 * As an hhmmss integer, so 09:30:05 is stored as 93005 because an int keeps no leading zero.
	 * Code that splits the value must use division and remainder, not string positions.
	 */
	private int m_nUpdatedTime;

	public Person() {
	}

	/** Copy constructor. */
	public Person(Person other) {
		// Copies all 22 fields. A field added to the class must also be added here, or copies made
		// through this constructor silently drop it.
		m_nPersonID = other.m_nPersonID;
		m_strExternalID = other.m_strExternalID;
		m_strOtherID = other.m_strOtherID;
		m_strTitle = other.m_strTitle;
		m_strFirstName = other.m_strFirstName;
		m_strSecondName = other.m_strSecondName;
		m_strThirdName = other.m_strThirdName;
		m_strLastName = other.m_strLastName;
		m_strMaidenName = other.m_strMaidenName;
		m_strNickName = other.m_strNickName;
		m_strNameSuffix = other.m_strNameSuffix;
		m_strInitials = other.m_strInitials;
		m_strGender = other.m_strGender;
		m_nDateOfBirth = other.m_nDateOfBirth;
		m_nDateOfDeath = other.m_nDateOfDeath;
		m_strLanguageID = other.m_strLanguageID;
		m_strNationality = other.m_strNationality;
		m_strOccupation = other.m_strOccupation;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int personID) {
		m_nPersonID = personID;
	}

	/** The primary key of the person row, the person id. */
	public int getPrimaryKey() {
		// There is no separate key field: this returns the person id, so setPersonID changes the
		// primary key as well.
		return m_nPersonID;
	}

	public String getExternalID() {
		return m_strExternalID;
	}

	public void setExternalID(String externalID) {
		m_strExternalID = externalID;
	}

	public String getOtherID() {
		return m_strOtherID;
	}

	public void setOtherID(String otherID) {
		m_strOtherID = otherID;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public void setTitle(String title) {
		m_strTitle = title;
	}

	public String getFirstName() {
		return m_strFirstName;
	}

	public void setFirstName(String firstName) {
		m_strFirstName = firstName;
	}

	public String getSecondName() {
		return m_strSecondName;
	}

	public void setSecondName(String secondName) {
		m_strSecondName = secondName;
	}

	public String getThirdName() {
		return m_strThirdName;
	}

	public void setThirdName(String thirdName) {
		m_strThirdName = thirdName;
	}

	public String getLastName() {
		return m_strLastName;
	}

	public void setLastName(String lastName) {
		m_strLastName = lastName;
	}

	public String getMaidenName() {
		return m_strMaidenName;
	}

	public void setMaidenName(String maidenName) {
		m_strMaidenName = maidenName;
	}

	public String getNickName() {
		return m_strNickName;
	}

	public void setNickName(String nickName) {
		m_strNickName = nickName;
	}

	public String getNameSuffix() {
		return m_strNameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		m_strNameSuffix = nameSuffix;
	}

	public String getInitials() {
		return m_strInitials;
	}

	public void setInitials(String initials) {
		m_strInitials = initials;
	}

	public String getGender() {
		return m_strGender;
	}

	public void setGender(String gender) {
		m_strGender = gender;
	}

	public int getDateOfBirth() {
		return m_nDateOfBirth;
	}

	public void setDateOfBirth(int dateOfBirth) {
		m_nDateOfBirth = dateOfBirth;
	}

	public int getDateOfDeath() {
		return m_nDateOfDeath;
	}

	public void setDateOfDeath(int dateOfDeath) {
		m_nDateOfDeath = dateOfDeath;
	}

	public String getLanguageID() {
		return m_strLanguageID;
	}

	public void setLanguageID(String languageID) {
		m_strLanguageID = languageID;
	}

	public String getNationality() {
		return m_strNationality;
	}

	public void setNationality(String nationality) {
		m_strNationality = nationality;
	}

	public String getOccupation() {
		return m_strOccupation;
	}

	public void setOccupation(String occupation) {
		m_strOccupation = occupation;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public void setStatus(int status) {
		m_nStatus = status;
	}

	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}

	public void setUpdatedBy(int updatedBy) {
		m_nUpdatedBy = updatedBy;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		m_nUpdatedDate = updatedDate;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		m_nUpdatedTime = updatedTime;
	}
}
