/*
 * Stored form of an annotation or measurement drawn on an image, a 3D view or a surface: its type
 * and subtype, number, colour, text, size, visibility, the end points (x1,y1,z1)-(x2,y2,z2) and the
 * text offset (dx1,dy1). Polylines keep their further points as AnnotationVertex records.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Adds two checks on top of SyncObject: isDirty tells whether a setter ran since the last
 * setClean, and isContentEqual compares what the annotation shows, leaving out its keys, its links
 * and its bookkeeping fields.
 */
public class Annotation extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * Record key; getPrimaryKey and setPrimaryKey read and write this same field.
	 */
	protected int m_nAnnotationID;
	/**
	 * ImageID, ParentID, ViewID and SurfaceOverlayID tie the annotation to where it is drawn;
	 * isContentEqual skips all four, so the same line on two different images compares equal.
	 */
	protected int m_nImageID;
	protected int m_nParentID;
	protected int m_nViewID;
	protected int m_nSurfaceOverlayID;
	protected int m_nAnnotationType;
	protected int m_nAnnotationSubType;
	protected int m_nAnnotationNumber;
	protected int m_nAnnotationColor;
	protected String m_strAnnotationText;
	protected int m_nAnnotationSize;
	protected int m_nVisibility;
	/**
	 * End points are ints, so positions are held in whole units; the text offset Dx1/Dy1 is the
	 * only pair kept as doubles.
	 */
	protected int m_nX1;
	protected int m_nY1;
	protected int m_nZ1;
	protected int m_nX2;
	protected int m_nY2;
	protected int m_nZ2;
	protected double m_dDx1;
	protected double m_dDy1;
	/**
	 * UpdatedBy, UpdatedDate and UpdatedTime are copied and stored but take no part in
	 * isContentEqual.
	 */
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * Starts at 1, not 0, so a record from the default constructor already has status 1.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Annotation() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Annotation(Annotation o) {
		// The dirty flag is not among the copied fields, so new Annotation(a) reports isDirty
		// false even when a is dirty.
		m_nAnnotationID = o.m_nAnnotationID;
		m_nImageID = o.m_nImageID;
		m_nParentID = o.m_nParentID;
		m_nViewID = o.m_nViewID;
		m_nSurfaceOverlayID = o.m_nSurfaceOverlayID;
		m_nAnnotationType = o.m_nAnnotationType;
		m_nAnnotationSubType = o.m_nAnnotationSubType;
		m_nAnnotationNumber = o.m_nAnnotationNumber;
		m_nAnnotationColor = o.m_nAnnotationColor;
		m_strAnnotationText = o.m_strAnnotationText;
		m_nAnnotationSize = o.m_nAnnotationSize;
		m_nVisibility = o.m_nVisibility;
		m_nX1 = o.m_nX1;
		m_nY1 = o.m_nY1;
		m_nZ1 = o.m_nZ1;
		m_nX2 = o.m_nX2;
		m_nY2 = o.m_nY2;
		m_nZ2 = o.m_nZ2;
		m_dDx1 = o.m_dDx1;
		m_dDy1 = o.m_dDy1;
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
		// Also gives false for null, since instanceof is false for null; an instance of a subclass
		// passes and is compared only on the fields below.
		if ((obj instanceof Annotation) == false)
			return false;
		Annotation o = (Annotation) obj;
		// Sixteen values are compared: type, subtype, number, colour, text, size, visibility, the
		// six end-point coordinates, the two offsets and the status. Example: two lines from
		// (10,20,0) to (30,40,0) that differ only in ImageID give true; swapping the end points
		// gives false, because point 1 is compared with point 1 and point 2 with point 2.
		return m_nAnnotationType == o.m_nAnnotationType
				&& m_nAnnotationSubType == o.m_nAnnotationSubType
				&& m_nAnnotationNumber == o.m_nAnnotationNumber
				&& m_nAnnotationColor == o.m_nAnnotationColor
				&& java.util.Objects.equals(m_strAnnotationText, o.m_strAnnotationText)
				&& m_nAnnotationSize == o.m_nAnnotationSize
				&& m_nVisibility == o.m_nVisibility
				&& m_nX1 == o.m_nX1
				&& m_nY1 == o.m_nY1
				&& m_nZ1 == o.m_nZ1
				&& m_nX2 == o.m_nX2
				&& m_nY2 == o.m_nY2
				&& m_nZ2 == o.m_nZ2
				&& m_dDx1 == o.m_dDx1
				&& m_dDy1 == o.m_dDy1
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Changes no stored value; the next setter call raises the flag again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getAnnotationID() { return m_nAnnotationID; }
	/**
	 * Setters raise the dirty flag even when the new value equals the old one: setX1(getX1()) on a
	 * clean annotation makes it dirty.
	 */
	public void setAnnotationID(int v) { m_nAnnotationID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getParentID() { return m_nParentID; }
	public void setParentID(int v) { m_nParentID = v; m_bIsDirty = true; }
	public int getViewID() { return m_nViewID; }
	public void setViewID(int v) { m_nViewID = v; m_bIsDirty = true; }
	public int getSurfaceOverlayID() { return m_nSurfaceOverlayID; }
	public void setSurfaceOverlayID(int v) { m_nSurfaceOverlayID = v; m_bIsDirty = true; }
	public int getAnnotationType() { return m_nAnnotationType; }
	public void setAnnotationType(int v) { m_nAnnotationType = v; m_bIsDirty = true; }
	public int getAnnotationSubType() { return m_nAnnotationSubType; }
	public void setAnnotationSubType(int v) { m_nAnnotationSubType = v; m_bIsDirty = true; }
	public int getAnnotationNumber() { return m_nAnnotationNumber; }
	public void setAnnotationNumber(int v) { m_nAnnotationNumber = v; m_bIsDirty = true; }
	public int getAnnotationColor() { return m_nAnnotationColor; }
	public void setAnnotationColor(int v) { m_nAnnotationColor = v; m_bIsDirty = true; }
	public String getAnnotationText() { return m_strAnnotationText; }
	public void setAnnotationText(String v) { m_strAnnotationText = v; m_bIsDirty = true; }
	public int getAnnotationSize() { return m_nAnnotationSize; }
	public void setAnnotationSize(int v) { m_nAnnotationSize = v; m_bIsDirty = true; }
	public int getVisibility() { return m_nVisibility; }
	public void setVisibility(int v) { m_nVisibility = v; m_bIsDirty = true; }
	public int getX1() { return m_nX1; }
	public void setX1(int v) { m_nX1 = v; m_bIsDirty = true; }
	public int getY1() { return m_nY1; }
	public void setY1(int v) { m_nY1 = v; m_bIsDirty = true; }
	public int getZ1() { return m_nZ1; }
	public void setZ1(int v) { m_nZ1 = v; m_bIsDirty = true; }
	public int getX2() { return m_nX2; }
	public void setX2(int v) { m_nX2 = v; m_bIsDirty = true; }
	public int getY2() { return m_nY2; }
	public void setY2(int v) { m_nY2 = v; m_bIsDirty = true; }
	public int getZ2() { return m_nZ2; }
	public void setZ2(int v) { m_nZ2 = v; m_bIsDirty = true; }
	public double getDx1() { return m_dDx1; }
	public void setDx1(double v) { m_dDx1 = v; m_bIsDirty = true; }
	public double getDy1() { return m_dDy1; }
	public void setDy1(double v) { m_dDy1 = v; m_bIsDirty = true; }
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
	 * Unlike the other setters this one leaves the dirty flag unchanged, so an annotation altered
	 * only here still reports isDirty false.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the AnnotationID */
	public int getPrimaryKey() { return m_nAnnotationID; }
	/**
	 * Writes m_nAnnotationID without raising the dirty flag, unlike setAnnotationID.
	 */
	public void setPrimaryKey(int id) { m_nAnnotationID = id; }
}
