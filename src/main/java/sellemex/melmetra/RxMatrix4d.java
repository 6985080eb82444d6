/*
 * Stored form of one 4x4 transform that belongs to an image, an implant or a surface overlay. The
 * matrix type says what it transforms; Values holds the sixteen elements row by row.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class RxMatrix4d extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nMatrixID;
	protected int m_nImageID;
	protected int m_nImplantID;
	protected int m_nSurfaceOverlayID;
	protected int m_nMatrixType;
	protected double[] m_arrValues;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public RxMatrix4d() {
	}

	/** Copies every stored field; the copy starts clean. */
	public RxMatrix4d(RxMatrix4d o) {
		m_nMatrixID = o.m_nMatrixID;
		m_nImageID = o.m_nImageID;
		m_nImplantID = o.m_nImplantID;
		m_nSurfaceOverlayID = o.m_nSurfaceOverlayID;
		m_nMatrixType = o.m_nMatrixType;
		m_arrValues = o.m_arrValues != null ? o.m_arrValues.clone() : null;
		m_nUpdatedBy = o.m_nUpdatedBy;
		m_nUpdatedDate = o.m_nUpdatedDate;
		m_nUpdatedTime = o.m_nUpdatedTime;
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
		if ((obj instanceof RxMatrix4d) == false)
			return false;
		RxMatrix4d o = (RxMatrix4d) obj;
		return m_nMatrixType == o.m_nMatrixType
				&& java.util.Arrays.equals(m_arrValues, o.m_arrValues)
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getMatrixID() { return m_nMatrixID; }
	public void setMatrixID(int v) { m_nMatrixID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getImplantID() { return m_nImplantID; }
	public void setImplantID(int v) { m_nImplantID = v; m_bIsDirty = true; }
	public int getSurfaceOverlayID() { return m_nSurfaceOverlayID; }
	public void setSurfaceOverlayID(int v) { m_nSurfaceOverlayID = v; m_bIsDirty = true; }
	public int getMatrixType() { return m_nMatrixType; }
	public void setMatrixType(int v) { m_nMatrixType = v; m_bIsDirty = true; }
	public double[] getValues() { return m_arrValues; }
	public void setValues(double[] v) { m_arrValues = v; m_bIsDirty = true; }
	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(int v) { m_nUpdatedDate = v; m_bIsDirty = true; }
	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(int v) { m_nUpdatedTime = v; m_bIsDirty = true; }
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

	/** the primary key is the MatrixID */
	public int getPrimaryKey() { return m_nMatrixID; }
	public void setPrimaryKey(int id) { m_nMatrixID = id; }
}
