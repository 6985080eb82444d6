/*
 * One typed attribute of a planned sleeve (cut widths, openings, orders ...), value in the int,
 * double or string field.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class SleeveAttr extends SyncObject implements Serializable {

	/**
	 * The UID stays fixed at 1 when fields change, so Java serialization keeps reading older
	 * streams and gives any field missing from them its default value.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nAttribID;
	protected int m_nSleeveID;
	protected int m_nAttribType;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;
	protected int m_nHistoryID;
	/**
	 * A new attribute starts with status 1 rather than the int default 0; the copy constructor
	 * carries the status and isContentEqual compares it.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public SleeveAttr() {
	}

	/** Copies every stored field; the copy starts clean. */
	public SleeveAttr(SleeveAttr o) {
		// The string value is copied as a reference, not duplicated. The dirty flag is not copied.
		m_nAttribID = o.m_nAttribID;
		m_nSleeveID = o.m_nSleeveID;
		m_nAttribType = o.m_nAttribType;
		m_nIntValue = o.m_nIntValue;
		m_dDoubleValue = o.m_dDoubleValue;
		m_strStringValue = o.m_strStringValue;
		m_nHistoryID = o.m_nHistoryID;
		m_nStatus = o.m_nStatus;
		m_nLocalChangeID = o.m_nLocalChangeID;
		m_nMasterChangeID = o.m_nMasterChangeID;
		m_nOriginalLocalID = o.m_nOriginalLocalID;
	}

	/**
	 * Compares the content: the stored values and the status, but not the ids, dates or
	 * synchronization counters.
	 */
	public boolean isContentEqual(SyncObject obj) {
		// A null argument fails the instanceof test and yields false instead of throwing; an
		// instance of a subclass passes the test.
		if ((obj instanceof SleeveAttr) == false)
			return false;
		SleeveAttr o = (SleeveAttr) obj;
		// The doubles are compared with ==, so a NaN value never matches even itself, while 0.0
		// and -0.0 match. Objects.equals counts two null strings as equal. AttribID and SleeveID
		// are left out, so the same type and value on another sleeve compares equal.
		return m_nAttribType == o.m_nAttribType
				&& m_nIntValue == o.m_nIntValue
				&& m_dDoubleValue == o.m_dDoubleValue
				&& java.util.Objects.equals(m_strStringValue, o.m_strStringValue)
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Only the flag changes; the next call to any setter but setOriginalLocalID raises it again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getAttribID() { return m_nAttribID; }
	public void setAttribID(int v) { m_nAttribID = v; m_bIsDirty = true; }
	public int getSleeveID() { return m_nSleeveID; }
	public void setSleeveID(int v) { m_nSleeveID = v; m_bIsDirty = true; }
	public int getAttribType() { return m_nAttribType; }
	public void setAttribType(int v) { m_nAttribType = v; m_bIsDirty = true; }
	public int getIntValue() { return m_nIntValue; }
	public void setIntValue(int v) { m_nIntValue = v; m_bIsDirty = true; }
	public double getDoubleValue() { return m_dDoubleValue; }
	public void setDoubleValue(double v) { m_dDoubleValue = v; m_bIsDirty = true; }
	public String getStringValue() { return m_strStringValue; }
	public void setStringValue(String v) { m_strStringValue = v; m_bIsDirty = true; }
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int v) { m_nHistoryID = v; m_bIsDirty = true; }
	public int getStatus() { return m_nStatus; }
	public void setStatus(int v) { m_nStatus = v; m_bIsDirty = true; }
	public int getLocalChangeID() { return m_nLocalChangeID; }
	public void setLocalChangeID(int v) { m_nLocalChangeID = v; m_bIsDirty = true; }
	public int getMasterChangeID() { return m_nMasterChangeID; }
	public void setMasterChangeID(int v) { m_nMasterChangeID = v; m_bIsDirty = true; }
	public int getOriginalLocalID() { return m_nOriginalLocalID; }
	/**
	 * Unlike the other setters, this one leaves the dirty flag as it is, so setting only the
	 * original local id does not make isDirty return true.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the AttribID */
	public int getPrimaryKey() { return m_nAttribID; }
	/**
	 * Writes the same field as setAttribID but does not raise the dirty flag: setPrimaryKey(7) on
	 * a clean object makes getAttribID return 7 while isDirty stays false.
	 */
	public void setPrimaryKey(int id) { m_nAttribID = id; }
}
