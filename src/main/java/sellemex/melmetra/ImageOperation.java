/*
 * Stored form of one image adjustment (contrast, levels, filter, crop ...): the operation code, the
 * annotation number of the region it applies to (0 for the whole image) and its parameter values.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * The parameter array is the only mutable reference. The copy constructor duplicates it, but
 * getParams and setParams pass the stored array through as is.
 */
public class ImageOperation extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nOperationID;
	protected int m_nImageID;
	protected int m_nOperationCode;
	protected int m_nAnnotationNumber;
	/**
	 * May be null. isContentEqual treats a null array and an empty array as different.
	 */
	protected double[] m_arrParams;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * New operations start at status 1, and a status change makes isContentEqual report a
	 * difference.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public ImageOperation() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImageOperation(ImageOperation o) {
		m_nOperationID = o.m_nOperationID;
		m_nImageID = o.m_nImageID;
		m_nOperationCode = o.m_nOperationCode;
		m_nAnnotationNumber = o.m_nAnnotationNumber;
		// The clone gives the copy its own array, so editing the copy's parameters leaves the
		// source unchanged; a null array stays null.
		m_arrParams = o.m_arrParams != null ? o.m_arrParams.clone() : null;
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
		if ((obj instanceof ImageOperation) == false)
			return false;
		ImageOperation o = (ImageOperation) obj;
		// Arrays.equals compares element by element with Double.equals rules, unlike the == used
		// for plain double fields: NaN equals NaN, but 0.0 and -0.0 differ. So {1.0, 2.0} against
		// {1.0, 2.0} is true and {0.0} against {-0.0} is false. Two null arrays are equal, and so
		// are two records that differ only in image id.
		return m_nOperationCode == o.m_nOperationCode
				&& m_nAnnotationNumber == o.m_nAnnotationNumber
				&& java.util.Arrays.equals(m_arrParams, o.m_arrParams)
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getOperationID() { return m_nOperationID; }
	public void setOperationID(int v) { m_nOperationID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getOperationCode() { return m_nOperationCode; }
	public void setOperationCode(int v) { m_nOperationCode = v; m_bIsDirty = true; }
	public int getAnnotationNumber() { return m_nAnnotationNumber; }
	public void setAnnotationNumber(int v) { m_nAnnotationNumber = v; m_bIsDirty = true; }
	/**
	 * Returns the stored array itself, so writing into it changes this record without raising the
	 * dirty flag; to have the change noticed, pass an array to setParams.
	 */
	public double[] getParams() { return m_arrParams; }
	/**
	 * Keeps the caller's array, so later writes by the caller into that array show through in this
	 * record.
	 */
	public void setParams(double[] v) { m_arrParams = v; m_bIsDirty = true; }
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
	/**
	 * Leaves the dirty flag unchanged, unlike the other setters.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the OperationID */
	public int getPrimaryKey() { return m_nOperationID; }
	/**
	 * Writes the operation id without raising the dirty flag.
	 */
	public void setPrimaryKey(int id) { m_nOperationID = id; }
}
