/*
 * One typed attribute of a sleeve library entry: the implants it fits, the allowed offsets and
 * drill keys, the cut widths and other properties, value in the int, double or string field.
 */
package sellemex.melmetra;

import java.io.Serializable;

public class SleeveLibAttr implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nAttribID;
	protected int m_nSleeveLibID;
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;

	public SleeveLibAttr() {
	}

	/** Copies every stored field; the copy starts clean. */
	public SleeveLibAttr(SleeveLibAttr o) {
		m_nAttribID = o.m_nAttribID;
		m_nSleeveLibID = o.m_nSleeveLibID;
		m_nAttribType = o.m_nAttribType;
		m_nIntValue = o.m_nIntValue;
		m_dDoubleValue = o.m_dDoubleValue;
		m_strStringValue = o.m_strStringValue;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getAttribID() { return m_nAttribID; }
	public void setAttribID(int v) { m_nAttribID = v; m_bIsDirty = true; }
	public int getSleeveLibID() { return m_nSleeveLibID; }
	public void setSleeveLibID(int v) { m_nSleeveLibID = v; m_bIsDirty = true; }
	public int getAttribType() { return m_nAttribType; }
	public void setAttribType(int v) { m_nAttribType = v; m_bIsDirty = true; }
	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(int v) { m_nIntValue = v; m_bIsDirty = true; }
	public double getDoubleValue() { return m_dDoubleValue; }
	public void setDoubleValue(double v) { m_dDoubleValue = v; m_bIsDirty = true; }
	public String getStringValue() { return m_strStringValue; }
	public void setStringValue(String v) { m_strStringValue = v; m_bIsDirty = true; }
}
