/*
 * One series of a study: the study ID, the series instance UID, number, modality, description and
 * the date and time of the series (yyyymmdd, hhmmss).
 */
package valroro.types;

import java.io.Serializable;

/**
 * Holds the values as given, with no checks: setters accept null strings and any int, and each
 * field keeps its Java default (null or 0) until it is set.
 */
public class Series implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the class identity in the serialized stream stable across
	 * recompiles, so any change to the fields has to be judged against instances already stored or
	 * sent.
	 */
	private static final long serialVersionUID = 1L;

	private String m_strSeriesInstanceUID;
	private int m_nSeriesNumber;
	private String m_strModality;
	private String m_strSeriesDescription;
	/**
	 * Stored as an int in yyyymmdd form, so two dates compare in calendar order as plain numbers.
	 */
	private int m_nSeriesDate;
	/**
	 * As an int the time loses its leading zeros: 09:05:07 becomes 90507, so turning it back into
	 * text needs zero padding to six digits.
	 */
	private int m_nSeriesTime;
	private int m_nStudyID;

	public Series() {
	}

	/** Copy constructor. */
	public Series(Series other) {
		// Copies all seven fields; the String fields share references, which cannot tie the two
		// objects together because Strings are immutable.
		m_strSeriesInstanceUID = other.m_strSeriesInstanceUID;
		m_nSeriesNumber = other.m_nSeriesNumber;
		m_strModality = other.m_strModality;
		m_strSeriesDescription = other.m_strSeriesDescription;
		m_nSeriesDate = other.m_nSeriesDate;
		m_nSeriesTime = other.m_nSeriesTime;
		m_nStudyID = other.m_nStudyID;
	}

	/** The ID of the study this series belongs to. */
	public int getStudyID() {
		return m_nStudyID;
	}

	public void setStudyID(int studyID) {
		m_nStudyID = studyID;
	}

	public String getSeriesInstanceUID() {
		return m_strSeriesInstanceUID;
	}

	public void setSeriesInstanceUID(String seriesInstanceUID) {
		m_strSeriesInstanceUID = seriesInstanceUID;
	}

	public int getSeriesNumber() {
		return m_nSeriesNumber;
	}

	public void setSeriesNumber(int seriesNumber) {
		m_nSeriesNumber = seriesNumber;
	}

	public String getModality() {
		return m_strModality;
	}

	public void setModality(String modality) {
		m_strModality = modality;
	}

	public String getSeriesDescription() {
		return m_strSeriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		m_strSeriesDescription = seriesDescription;
	}

	public int getSeriesDate() {
		return m_nSeriesDate;
	}

	public void setSeriesDate(int seriesDate) {
		m_nSeriesDate = seriesDate;
	}

	public int getSeriesTime() {
		return m_nSeriesTime;
	}

	public void setSeriesTime(int seriesTime) {
		m_nSeriesTime = seriesTime;
	}
}
