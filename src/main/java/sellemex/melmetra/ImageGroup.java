/*
 * A named group of images (stack, surgery steps, measurement set ...) of one type, owned by one
 * image; its elements are ImageGroupElem records.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Holds plain values only: the owner image is referenced by its int id and the group's elements
 * are not held here, so a group can be built, copied or compared without loading either.
 */
public class ImageGroup extends SyncObject implements Serializable {

	/**
	 * Kept fixed so that data serialized before a field is added or removed still reads back; a
	 * field missing from the older data gets the Java default (0 or null), not the initializer
	 * value.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nGroupID;
	protected int m_nOwnerImageID;
	protected int m_nGroupType;
	protected String m_strGroupName;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new group starts with status 1. Because isContentEqual compares status, changing it, as
	 * when a group is removed, counts as a content change.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public ImageGroup() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImageGroup(ImageGroup o) {
		// Only the name is a reference, and because String is immutable, sharing it with the
		// source is enough for an independent copy.
		m_nGroupID = o.m_nGroupID;
		m_nOwnerImageID = o.m_nOwnerImageID;
		m_nGroupType = o.m_nGroupType;
		m_strGroupName = o.m_strGroupName;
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
		// A null argument also fails instanceof, so it yields false rather than an exception.
		if ((obj instanceof ImageGroup) == false)
			return false;
		ImageGroup o = (ImageGroup) obj;
		// The owner image id is left out, so two groups with the same type, name and status under
		// different owners compare equal. With Objects.equals, two null names are equal, but a
		// null name and an empty name are not.
		return m_nGroupType == o.m_nGroupType
				&& java.util.Objects.equals(m_strGroupName, o.m_strGroupName)
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	public void setClean() { m_bIsDirty = false; }

	public int getGroupID() { return m_nGroupID; }
	public void setGroupID(int v) { m_nGroupID = v; m_bIsDirty = true; }
	public int getOwnerImageID() { return m_nOwnerImageID; }
	public void setOwnerImageID(int v) { m_nOwnerImageID = v; m_bIsDirty = true; }
	public int getGroupType() { return m_nGroupType; }
	public void setGroupType(int v) { m_nGroupType = v; m_bIsDirty = true; }
	public String getGroupName() { return m_strGroupName; }
	public void setGroupName(String v) { m_strGroupName = v; m_bIsDirty = true; }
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
	 * Unlike the other setters, this one leaves the dirty flag unchanged, so isDirty stays false
	 * if only this field changes.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the GroupID */
	public int getPrimaryKey() { return m_nGroupID; }
	/**
	 * Writes the same field as setGroupID but does not raise the dirty flag.
	 */
	public void setPrimaryKey(int id) { m_nGroupID = id; }
}
