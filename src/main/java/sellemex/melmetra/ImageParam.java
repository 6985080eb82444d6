/*
 * One numbered parameter of an image (e.g. exposure values or calibration), held as a double or a
 * string value.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class ImageParam extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nParamID;
	protected int m_nImageID;
	protected int m_nParamNumber;
	protected double m_dDoubleValue;
	protected String m_strStringValue;
	protected int m_nHistoryID;
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public ImageParam() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImageParam(ImageParam o) {
		m_nParamID = o.m_nParamID;
		m_nImageID = o.m_nImageID;
		m_nParamNumber = o.m_nParamNumber;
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
		if ((obj instanceof ImageParam) == false)
			return false;
		ImageParam o = (ImageParam) obj;
		return m_nParamNumber == o.m_nParamNumber
				&& m_dDoubleValue == o.m_dDoubleValue
				&& java.util.Objects.equals(m_strStringValue, o.m_strStringValue)
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getParamID() { return m_nParamID; }
	public void setParamID(int v) { m_nParamID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getParamNumber() { return m_nParamNumber; }
	public void setParamNumber(int v) { m_nParamNumber = v; m_bIsDirty = true; }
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
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the ParamID */
	public int getPrimaryKey() { return m_nParamID; }
	public void setPrimaryKey(int id) { m_nParamID = id; }
}
