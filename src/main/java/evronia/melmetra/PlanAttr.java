/*
 * A typed value attached to a treatment plan.
 */
package evronia.melmetra;

import java.io.Serializable;

/**
 * Holds one attribute of a treatment plan, linked by plan ID to a TreatmentPlan, with an int slot
 * and a String slot whose use depends on the attribute type. New objects start with zeros and a
 * null string, and the copy constructor carries all five fields over.
 */
public class PlanAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_nPlanID;
	private int m_nAttribType;
	private int m_nIntValue;
	private String m_strStringValue;
	private int m_nStatus;

	public PlanAttr() {
	}

	/** Copy constructor. */
	public PlanAttr(PlanAttr other) {
		// Same-class access lets it read other's private fields; a null other throws
		// NullPointerException.
		m_nPlanID = other.m_nPlanID;
		m_nAttribType = other.m_nAttribType;
		m_nIntValue = other.m_nIntValue;
		m_strStringValue = other.m_strStringValue;
		m_nStatus = other.m_nStatus;
	}

	public int getPlanID() {
		return m_nPlanID;
	}

	public void setPlanID(int planID) {
		m_nPlanID = planID;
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
}
