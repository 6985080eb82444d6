/*
 * Holds one image-group element record as thirteen int fields plus a dirty flag that records
 * whether any field changed since the last setClean call. Setters write a field and raise the
 * flag, except setOriginalLocalID and setPrimaryKey, which write without raising it. There are two
 * comparisons: isContentEqual checks only status, group position and matrix ID, while isEqual
 * checks every field. The IDX_ constants number the fields from 0 to 12 in declaration order, and
 * NUM_FIELDS gives their count.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

public class ImageGroupElem extends SyncObject implements Serializable {
	
	/**
	 * Starts false, so a newly built or copied element reports clean until a setter runs, and only
	 * setClean lowers it again.
	 */
	private boolean m_bIsDirty = false;

	protected int m_nElementID;
	protected int m_nGroupID;
	protected int m_nHistoryID;
	/**
	 * Status starts at 1 rather than 0, so a default-constructed element already differs under
	 * both comparisons from one whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nGroupPosition;
	protected int m_nImageID;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;
	protected int m_nAnnotationID;
	protected int m_nMatrixID;

	public ImageGroupElem() {
	}

	/**
	 * Copies all thirteen fields but not the dirty flag, so the copy starts clean even when the
	 * source was dirty; a null argument throws NullPointerException on the first field read.
	 */
	public ImageGroupElem(ImageGroupElem imagegroupelem) {
		m_nElementID = imagegroupelem.m_nElementID;
		m_nGroupID = imagegroupelem.m_nGroupID;
		m_nHistoryID = imagegroupelem.m_nHistoryID;
		m_nStatus = imagegroupelem.m_nStatus;
		m_nUpdatedDate = imagegroupelem.m_nUpdatedDate;
		m_nUpdatedTime = imagegroupelem.m_nUpdatedTime;
		m_nGroupPosition = imagegroupelem.m_nGroupPosition;
		m_nImageID = imagegroupelem.m_nImageID;
		m_nLocalChangeID = imagegroupelem.m_nLocalChangeID;
		m_nMasterChangeID = imagegroupelem.m_nMasterChangeID;
		m_nOriginalLocalID = imagegroupelem.m_nOriginalLocalID;
		m_nAnnotationID = imagegroupelem.m_nAnnotationID;
		m_nMatrixID = imagegroupelem.m_nMatrixID;

	}

	@Override
	public boolean isContentEqual(SyncObject obj) {
		if ((obj instanceof ImageGroupElem) == false)
			return false;

		ImageGroupElem imagegroupelem = (ImageGroupElem) obj;
		if (imagegroupelem.m_nStatus != m_nStatus)
			return false;
		if (imagegroupelem.m_nGroupPosition != m_nGroupPosition)
			return false;
		if (imagegroupelem.m_nMatrixID != m_nMatrixID)
			return false;

		return true;
	}

	/**
	 * Checks all thirteen fields and returns false at the first difference. Unlike isContentEqual
	 * it does not guard against null, so a null argument throws NullPointerException.
	 */
	public boolean isEqual(ImageGroupElem imagegroupelem) {
		if (imagegroupelem.m_nElementID != m_nElementID)
			return false;
		if (imagegroupelem.m_nGroupID != m_nGroupID)
			return false;
		if (imagegroupelem.m_nHistoryID != m_nHistoryID)
			return false;
		if (imagegroupelem.m_nStatus != m_nStatus)
			return false;
		if (imagegroupelem.m_nUpdatedDate != m_nUpdatedDate)
			return false;
		if (imagegroupelem.m_nUpdatedTime != m_nUpdatedTime)
			return false;
		if (imagegroupelem.m_nGroupPosition != m_nGroupPosition)
			return false;
		if (imagegroupelem.m_nImageID != m_nImageID)
			return false;
		if (imagegroupelem.m_nLocalChangeID != m_nLocalChangeID)
			return false;
		if (imagegroupelem.m_nMasterChangeID != m_nMasterChangeID)
			return false;
		if (imagegroupelem.m_nOriginalLocalID != m_nOriginalLocalID)
			return false;
		if (imagegroupelem.m_nAnnotationID != m_nAnnotationID)
			return false;
		if (imagegroupelem.m_nMatrixID != m_nMatrixID)
			return false;

		return true;

	}

	@Override
	public boolean isDirty() {
		return m_bIsDirty;
	}// end method isDirty
	
	@Override
		public void setClean(  )
	{
		m_bIsDirty = false;

	}// end method setClean;
	

	public int getElementID() {
		return m_nElementID;
	}

	public void setElementID(int m_nElementID) {
		this.m_nElementID = m_nElementID;
		m_bIsDirty = true;
	}

	public int getGroupID() {
		return m_nGroupID;
	}

	public void setGroupID(int m_nGroupID) {
		this.m_nGroupID = m_nGroupID;
		m_bIsDirty = true;
	}

	@Override
	public int getHistoryID() {
		return m_nHistoryID;
	}

	@Override
	public void setHistoryID(int m_nHistoryID) {
		this.m_nHistoryID = m_nHistoryID;
		m_bIsDirty = true;
	}

	@Override
	public int getStatus() {
		return m_nStatus;
	}

	@Override
	public void setStatus(int m_nStatus) {
		this.m_nStatus = m_nStatus;
		m_bIsDirty = true;
	}

	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}

	public void setUpdatedDate(int m_nUpdatedDate) {
		this.m_nUpdatedDate = m_nUpdatedDate;
		m_bIsDirty = true;
	}

	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}

	public void setUpdatedTime(int m_nUpdatedTime) {
		this.m_nUpdatedTime = m_nUpdatedTime;
		m_bIsDirty = true;
	}

	public int getGroupPosition() {
		return m_nGroupPosition;
	}

	public void setGroupPosition(int m_nGroupPosition) {
		this.m_nGroupPosition = m_nGroupPosition;
		m_bIsDirty = true;
	}

	public int getImageID() {
		return m_nImageID;
	}

	public void setImageID(int m_nImageID) {
		this.m_nImageID = m_nImageID;
		m_bIsDirty = true;
	}

	@Override
	public int getLocalChangeID() {
		return m_nLocalChangeID;
	}

	@Override
	public void setLocalChangeID(int m_nLocalChangeID) {
		this.m_nLocalChangeID = m_nLocalChangeID;
		m_bIsDirty = true;
	}

	@Override
	public int getMasterChangeID() {
		return m_nMasterChangeID;
	}

	@Override
	public void setMasterChangeID(int m_nMasterChangeID) {
		this.m_nMasterChangeID = m_nMasterChangeID;
		m_bIsDirty = true;
	}

	public int getAnnotationID() {
		return m_nAnnotationID;
	}

	public void setAnnotationID(int m_nAnnotationID) {
		this.m_nAnnotationID = m_nAnnotationID;
		m_bIsDirty = true;
	}

	public int getMatrixID() {
		return m_nMatrixID;
	}

	public void setMatrixID(int nMatrixID) {
		m_nMatrixID = nMatrixID;
		m_bIsDirty = true;
	}

	@Override
	public int getOriginalLocalID() {
		return m_nOriginalLocalID;
	}

	@Override
	public void setOriginalLocalID(int id) {
		m_nOriginalLocalID = id;
	}

	@Override
	public int getPrimaryKey() {
		return m_nElementID;
	}

	@Override
	public void setPrimaryKey(int id) {
		m_nElementID = id;
	}

	/**
	 * Field indices in declaration order, 0 through 12; NUM_FIELDS is the highest index plus one.
	 */
	public static final short IDX_ElementID = 0;
	public static final short IDX_GroupID = 1;
	public static final short IDX_HistoryID = 2;
	public static final short IDX_Status = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_GroupPosition = 6;
	public static final short IDX_ImageID = 7;
	public static final short IDX_LocalChangeID = 8;
	public static final short IDX_MasterChangeID = 9;
	public static final short IDX_OriginalLocalID = 10;
	public static final short IDX_AnnotationID = 11;
	public static final short IDX_MatrixID = 12;
	public static final short NUM_FIELDS = 13;
}
