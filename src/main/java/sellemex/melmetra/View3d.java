/*
 * A stored view of a volume: its name and kind, the slices and centre it shows, window, level and
 * gamma, and the parent view for sub views.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Holds the stored columns of one view as plain fields with getters and setters. Setters record a
 * change in the dirty flag. isContentEqual compares the viewing content and ignores identity and
 * bookkeeping fields.
 */
public class View3d extends SyncObject implements Serializable {

	/**
	 * Fixed version of the serialized form. While it stays 1L, data serialized before a field was
	 * added still deserializes, with the new field left at its default.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * Primary key of the view. getPrimaryKey and setPrimaryKey read and write this same field.
	 */
	protected int m_nViewID;
	protected int m_nImageID;
	/**
	 * Parent of a sub view. Unlike the view and image ids it takes part in isContentEqual, so
	 * moving a view under another parent counts as a content change.
	 */
	protected int m_nParentID;
	protected int m_nViewType;
	protected String m_strViewName;
	protected int m_nSliceX;
	protected int m_nSliceY;
	protected int m_nSliceZ;
	/**
	 * The centre is a double while the slices above are ints, and nothing here keeps the two in
	 * step.
	 */
	protected double m_dCenterX;
	protected double m_dCenterY;
	protected double m_dCenterZ;
	protected int m_nViewWindow;
	protected int m_nViewLevel;
	protected int m_nViewGamma;
	/**
	 * The fields from here to m_nOriginalLocalID are copied by the copy constructor.
	 * isContentEqual ignores all of them except m_nStatus.
	 */
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * New views start with status 1. The copy constructor takes the source's status, and
	 * isContentEqual compares it.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	/**
	 * Leaves every field at its Java default except m_nStatus, and starts clean.
	 */
	public View3d() {
	}

	/** Copies every stored field; the copy starts clean. */
	public View3d(View3d o) {
		// The dirty flag is not copied, so a copy of a changed view reports isDirty false until
		// one of its own setters runs.
		m_nViewID = o.m_nViewID;
		m_nImageID = o.m_nImageID;
		m_nParentID = o.m_nParentID;
		m_nViewType = o.m_nViewType;
		// The copy shares the same String object as the source. String is immutable, so a later
		// setViewName on either view does not affect the other.
		m_strViewName = o.m_strViewName;
		m_nSliceX = o.m_nSliceX;
		m_nSliceY = o.m_nSliceY;
		m_nSliceZ = o.m_nSliceZ;
		m_dCenterX = o.m_dCenterX;
		m_dCenterY = o.m_dCenterY;
		m_dCenterZ = o.m_dCenterZ;
		m_nViewWindow = o.m_nViewWindow;
		m_nViewLevel = o.m_nViewLevel;
		m_nViewGamma = o.m_nViewGamma;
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
		// A null argument, or any other SyncObject type, fails instanceof and yields false.
		if ((obj instanceof View3d) == false)
			return false;
		View3d o = (View3d) obj;
		// Centres compare with ==, so a NaN centre never matches and 0.0 matches -0.0. Names
		// compare with Objects.equals, so two null names match. Example: two views that differ
		// only in ViewID, ImageID and UpdatedDate are content-equal.
		return m_nParentID == o.m_nParentID
				&& m_nViewType == o.m_nViewType
				&& java.util.Objects.equals(m_strViewName, o.m_strViewName)
				&& m_nSliceX == o.m_nSliceX
				&& m_nSliceY == o.m_nSliceY
				&& m_nSliceZ == o.m_nSliceZ
				&& m_dCenterX == o.m_dCenterX
				&& m_dCenterY == o.m_dCenterY
				&& m_dCenterZ == o.m_dCenterZ
				&& m_nViewWindow == o.m_nViewWindow
				&& m_nViewLevel == o.m_nViewLevel
				&& m_nViewGamma == o.m_nViewGamma
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Lowers only the flag and leaves every field value as it is.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getViewID() { return m_nViewID; }
	/**
	 * Each setter raises the flag even when the value does not change, so setSliceX(getSliceX())
	 * still makes the view dirty.
	 */
	public void setViewID(int v) { m_nViewID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getParentID() { return m_nParentID; }
	public void setParentID(int v) { m_nParentID = v; m_bIsDirty = true; }
	public int getViewType() { return m_nViewType; }
	public void setViewType(int v) { m_nViewType = v; m_bIsDirty = true; }
	public String getViewName() { return m_strViewName; }
	public void setViewName(String v) { m_strViewName = v; m_bIsDirty = true; }
	public int getSliceX() { return m_nSliceX; }
	public void setSliceX(int v) { m_nSliceX = v; m_bIsDirty = true; }
	public int getSliceY() { return m_nSliceY; }
	public void setSliceY(int v) { m_nSliceY = v; m_bIsDirty = true; }
	public int getSliceZ() { return m_nSliceZ; }
	public void setSliceZ(int v) { m_nSliceZ = v; m_bIsDirty = true; }
	public double getCenterX() { return m_dCenterX; }
	public void setCenterX(double v) { m_dCenterX = v; m_bIsDirty = true; }
	public double getCenterY() { return m_dCenterY; }
	public void setCenterY(double v) { m_dCenterY = v; m_bIsDirty = true; }
	public double getCenterZ() { return m_dCenterZ; }
	public void setCenterZ(double v) { m_dCenterZ = v; m_bIsDirty = true; }
	public int getViewWindow() { return m_nViewWindow; }
	public void setViewWindow(int v) { m_nViewWindow = v; m_bIsDirty = true; }
	public int getViewLevel() { return m_nViewLevel; }
	public void setViewLevel(int v) { m_nViewLevel = v; m_bIsDirty = true; }
	public int getViewGamma() { return m_nViewGamma; }
	public void setViewGamma(int v) { m_nViewGamma = v; m_bIsDirty = true; }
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
	 * Unlike the setters above, this one leaves the dirty flag unchanged.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the ViewID */
	public int getPrimaryKey() { return m_nViewID; }
	/**
	 * Writes the same field as setViewID but, unlike it, leaves the dirty flag unchanged.
	 */
	public void setPrimaryKey(int id) { m_nViewID = id; }
}
