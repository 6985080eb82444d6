/*
 * One typed attribute of a person: the attribute type code, an integer and a string value, a
 * status (1 active, 3 deleted, 5 inactivated for the patient state attribute) and the id of the
 * person that last changed it. Also used as a search template for attribute queries.
 */
package solmetra.melmetra;

import java.io.Serializable;

public class PersonAttrib implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nAttribID;
	private int m_nPersonID;
	private int m_nAttribType;
	private int m_nIntValue;
	private String m_strStringValue;
	private int m_nStatus;
	private int m_nUpdatedBy;
	private int m_nUpdatedDate;
	private int m_nUpdatedTime;

	public PersonAttrib() {
	}

	/** Copy constructor. */
	public PersonAttrib(PersonAttrib other) {
		m_nAttribID = other.m_nAttribID;
		m_nPersonID = other.m_nPersonID;
		m_nAttribType = other.m_nAttribType;
		m_nIntValue = other.m_nIntValue;
		m_strStringValue = other.m_strStringValue;
		m_nStatus = other.m_nStatus;
		m_nUpdatedBy = other.m_nUpdatedBy;
		m_nUpdatedDate = other.m_nUpdatedDate;
		m_nUpdatedTime = other.m_nUpdatedTime;
	}

	public int getAttribID() {
		return m_nAttribID;
	}

	public void setAttribID(int attribID) {
		m_nAttribID = attribID;
	}

	public int getPersonID() {
		return m_nPersonID;
	}

	public void setPersonID(int personID) {
		m_nPersonID = personID;
	}

	public int getAttribType() {
		return m_nAttribType;
	}

	public void setAttribType(int attribType) {
		m_nAttribType = attribType;
	}

	public int getIntValue() {
		return m_nIntValue;
	}

	public void setIntValue(int intValue) {
		m_nIntValue = intValue;
	}

	public String getStringValue() {
		return m_strStringValue;
	}

	public void setStringValue(String stringValue) {
		m_strStringValue = stringValue;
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
