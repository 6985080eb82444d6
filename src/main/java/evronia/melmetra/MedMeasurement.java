/*
 * A medical measurement of a patient (for example blood pressure) with its type, value and the
 * date and time it was taken.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Keeps one measurement as a mutable bean with no copy constructor. A new instance has every int
 * at 0 and the value at 0.0, so an unset measurement cannot be told from a real zero reading by
 * its fields alone.
 */
public class MedMeasurement implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nMeasurementID;
	private int m_nPatientID;
	private int m_nMeasurementType;
	/**
	 * Stored as a double so fractional readings keep their decimals; no unit is stored alongside,
	 * so the value means nothing without the measurement type.
	 */
	private double m_dValue;
	private int m_nMeasuredDate;
	private int m_nMeasuredTime;

	public MedMeasurement() {
	}

	public int getMeasurementID() {
		return m_nMeasurementID;
	}

	public void setMeasurementID(int measurementID) {
		m_nMeasurementID = measurementID;
	}

	public int getPatientID() {
		return m_nPatientID;
	}

	public void setPatientID(int patientID) {
		m_nPatientID = patientID;
	}

	public int getMeasurementType() {
		return m_nMeasurementType;
	}

	public void setMeasurementType(int measurementType) {
		m_nMeasurementType = measurementType;
	}

	public double getValue() {
		return m_dValue;
	}

	public void setValue(double value) {
		m_dValue = value;
	}

	public int getMeasuredDate() {
		return m_nMeasuredDate;
	}

	public void setMeasuredDate(int measuredDate) {
		m_nMeasuredDate = measuredDate;
	}

	public int getMeasuredTime() {
		return m_nMeasuredTime;
	}

	public void setMeasuredTime(int measuredTime) {
		m_nMeasuredTime = measuredTime;
	}
}
