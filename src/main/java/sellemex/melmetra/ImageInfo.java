/*
 * Database record of one image: identity, patient, kind (type and subtype), capture date and time,
 * file format and size, pixel size in micrometres, bit depth, the display turn (rotation angle in
 * degrees and mirroring) and the teeth shown as a tooth mask. Setters raise the dirty flag, so a
 * caller can tell whether the record has to be written back; the synchronization fields follow
 * the pattern of the other stored records.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Links to its patient and operator only through int ids and holds no attribute, parameter or
 * operation records, so reading an image record alone loads none of them.
 */
public class ImageInfo extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * This field also serves as the primary key, through getPrimaryKey and setPrimaryKey below.
	 */
	protected int m_nImageID;
	protected int m_nPatientID;
	protected int m_nImageType;
	protected int m_nImageSubType;
	protected int m_nImageSource;
	protected String m_strImageFormat;
	protected int m_nImageDate;
	protected int m_nImageTime;
	protected int m_nImageSize;
	protected int m_nPixelSize;
	protected int m_nBitDepth;
	protected int m_nRotationAngle;
	protected int m_nIsMirrored;
	protected int m_nToothMask;
	protected int m_nToothMaskChild;
	protected int m_nOperatorID;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * New records start at status 1. A record read back from serialized data that lacks this field
	 * gets 0 instead, because deserialization does not run field initializers.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public ImageInfo() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImageInfo(ImageInfo o) {
		// Every field except the format string is a primitive, and the string is immutable, so
		// later changes to the copy never reach the source.
		m_nImageID = o.m_nImageID;
		m_nPatientID = o.m_nPatientID;
		m_nImageType = o.m_nImageType;
		m_nImageSubType = o.m_nImageSubType;
		m_nImageSource = o.m_nImageSource;
		m_strImageFormat = o.m_strImageFormat;
		m_nImageDate = o.m_nImageDate;
		m_nImageTime = o.m_nImageTime;
		m_nImageSize = o.m_nImageSize;
		m_nPixelSize = o.m_nPixelSize;
		m_nBitDepth = o.m_nBitDepth;
		m_nRotationAngle = o.m_nRotationAngle;
		m_nIsMirrored = o.m_nIsMirrored;
		m_nToothMask = o.m_nToothMask;
		m_nToothMaskChild = o.m_nToothMaskChild;
		m_nOperatorID = o.m_nOperatorID;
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
		// A null argument also fails instanceof, so it yields false instead of throwing.
		if ((obj instanceof ImageInfo) == false)
			return false;
		ImageInfo o = (ImageInfo) obj;
		// The image, patient and operator ids, the updated-by, date and time fields, the history
		// id and the synchronization counters are all left out. So a record reassigned from
		// patient 5 to patient 7 still compares content-equal, while a rotation of 0 against 90
		// does not. Two null format strings count as equal.
		return m_nImageType == o.m_nImageType
				&& m_nImageSubType == o.m_nImageSubType
				&& m_nImageSource == o.m_nImageSource
				&& java.util.Objects.equals(m_strImageFormat, o.m_strImageFormat)
				&& m_nImageDate == o.m_nImageDate
				&& m_nImageTime == o.m_nImageTime
				&& m_nImageSize == o.m_nImageSize
				&& m_nPixelSize == o.m_nPixelSize
				&& m_nBitDepth == o.m_nBitDepth
				&& m_nRotationAngle == o.m_nRotationAngle
				&& m_nIsMirrored == o.m_nIsMirrored
				&& m_nToothMask == o.m_nToothMask
				&& m_nToothMaskChild == o.m_nToothMaskChild
				&& m_nStatus == o.m_nStatus;
	}

	/**
	 * Reports true once any flag-raising setter has run since construction or the last setClean,
	 * even if it stored the value the field already held.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Only lowers the flag; nothing is written or compared here, so the caller must call it after
	 * the record is actually stored.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getPatientID() { return m_nPatientID; }
	public void setPatientID(int v) { m_nPatientID = v; m_bIsDirty = true; }
	public int getImageType() { return m_nImageType; }
	public void setImageType(int v) { m_nImageType = v; m_bIsDirty = true; }
	public int getImageSubType() { return m_nImageSubType; }
	public void setImageSubType(int v) { m_nImageSubType = v; m_bIsDirty = true; }
	public int getImageSource() { return m_nImageSource; }
	public void setImageSource(int v) { m_nImageSource = v; m_bIsDirty = true; }
	public String getImageFormat() { return m_strImageFormat; }
	public void setImageFormat(String v) { m_strImageFormat = v; m_bIsDirty = true; }
	public int getImageDate() { return m_nImageDate; }
	public void setImageDate(int v) { m_nImageDate = v; m_bIsDirty = true; }
	public int getImageTime() { return m_nImageTime; }
	public void setImageTime(int v) { m_nImageTime = v; m_bIsDirty = true; }
	public int getImageSize() { return m_nImageSize; }
	public void setImageSize(int v) { m_nImageSize = v; m_bIsDirty = true; }
	public int getPixelSize() { return m_nPixelSize; }
	public void setPixelSize(int v) { m_nPixelSize = v; m_bIsDirty = true; }
	public int getBitDepth() { return m_nBitDepth; }
	public void setBitDepth(int v) { m_nBitDepth = v; m_bIsDirty = true; }
	public int getRotationAngle() { return m_nRotationAngle; }
	/**
	 * Stored as given with no wrap-around, so 0 and 360 are different values to isContentEqual.
	 */
	public void setRotationAngle(int v) { m_nRotationAngle = v; m_bIsDirty = true; }
	public int getIsMirrored() { return m_nIsMirrored; }
	/**
	 * An int, not a boolean, so any number is kept as is and compared exactly.
	 */
	public void setIsMirrored(int v) { m_nIsMirrored = v; m_bIsDirty = true; }
	public int getToothMask() { return m_nToothMask; }
	/**
	 * Kept and compared as a whole int; nothing here reads or changes single bits.
	 */
	public void setToothMask(int v) { m_nToothMask = v; m_bIsDirty = true; }
	public int getToothMaskChild() { return m_nToothMaskChild; }
	public void setToothMaskChild(int v) { m_nToothMaskChild = v; m_bIsDirty = true; }
	public int getOperatorID() { return m_nOperatorID; }
	public void setOperatorID(int v) { m_nOperatorID = v; m_bIsDirty = true; }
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
	 * Unlike the other setters, this one leaves the dirty flag unchanged.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the ImageID */
	public int getPrimaryKey() { return m_nImageID; }
	/**
	 * Writes the image id without raising the dirty flag, unlike setImageID.
	 */
	public void setPrimaryKey(int id) { m_nImageID = id; }
}
