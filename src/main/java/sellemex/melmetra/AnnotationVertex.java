/*
 * One point of a polyline annotation or of a marker on a surface: its position (x,y,z), an offset
 * or normal (dx,dy,dz), the vertex type and its order within the annotation.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Keeps the same dirty flag and content comparison as Annotation, but has no UpdatedBy,
 * UpdatedDate or UpdatedTime fields.
 */
public class AnnotationVertex extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nVertexID;
	/**
	 * AnnotationID ties the vertex to its annotation; isContentEqual skips it and
	 * SurfaceOverlayID, so equal points under two annotations compare equal.
	 */
	protected int m_nAnnotationID;
	protected int m_nSurfaceOverlayID;
	protected int m_nVertexType;
	/**
	 * The order is part of the content: two vertices at the same point with orders 2 and 3 compare
	 * unequal.
	 */
	protected int m_nVertexOrder;
	protected int m_nX;
	protected int m_nY;
	protected int m_nZ;
	protected double m_dDx;
	protected double m_dDy;
	protected double m_dDz;
	protected int m_nHistoryID;
	/**
	 * Starts at 1, not 0, so a record from the default constructor already has status 1.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public AnnotationVertex() {
	}

	/** Copies every stored field; the copy starts clean. */
	public AnnotationVertex(AnnotationVertex o) {
		// The dirty flag is not among the copied fields, so new AnnotationVertex(v) reports
		// isDirty false even when v is dirty.
		m_nVertexID = o.m_nVertexID;
		m_nAnnotationID = o.m_nAnnotationID;
		m_nSurfaceOverlayID = o.m_nSurfaceOverlayID;
		m_nVertexType = o.m_nVertexType;
		m_nVertexOrder = o.m_nVertexOrder;
		m_nX = o.m_nX;
		m_nY = o.m_nY;
		m_nZ = o.m_nZ;
		m_dDx = o.m_dDx;
		m_dDy = o.m_dDy;
		m_dDz = o.m_dDz;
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
		// Also gives false for null, since instanceof is false for null.
		if ((obj instanceof AnnotationVertex) == false)
			return false;
		AnnotationVertex o = (AnnotationVertex) obj;
		// Nine values are compared; the three doubles use ==, so a NaN component never matches,
		// not even itself, and 0.0 matches -0.0.
		return m_nVertexType == o.m_nVertexType
				&& m_nVertexOrder == o.m_nVertexOrder
				&& m_nX == o.m_nX
				&& m_nY == o.m_nY
				&& m_nZ == o.m_nZ
				&& m_dDx == o.m_dDx
				&& m_dDy == o.m_dDy
				&& m_dDz == o.m_dDz
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Changes no stored value; the next setter call raises the flag again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getVertexID() { return m_nVertexID; }
	public void setVertexID(int v) { m_nVertexID = v; m_bIsDirty = true; }
	public int getAnnotationID() { return m_nAnnotationID; }
	public void setAnnotationID(int v) { m_nAnnotationID = v; m_bIsDirty = true; }
	public int getSurfaceOverlayID() { return m_nSurfaceOverlayID; }
	public void setSurfaceOverlayID(int v) { m_nSurfaceOverlayID = v; m_bIsDirty = true; }
	public int getVertexType() { return m_nVertexType; }
	public void setVertexType(int v) { m_nVertexType = v; m_bIsDirty = true; }
	public int getVertexOrder() { return m_nVertexOrder; }
	public void setVertexOrder(int v) { m_nVertexOrder = v; m_bIsDirty = true; }
	public int getX() { return m_nX; }
	public void setX(int v) { m_nX = v; m_bIsDirty = true; }
	public int getY() { return m_nY; }
	public void setY(int v) { m_nY = v; m_bIsDirty = true; }
	public int getZ() { return m_nZ; }
	public void setZ(int v) { m_nZ = v; m_bIsDirty = true; }
	public double getDx() { return m_dDx; }
	public void setDx(double v) { m_dDx = v; m_bIsDirty = true; }
	public double getDy() { return m_dDy; }
	public void setDy(double v) { m_dDy = v; m_bIsDirty = true; }
	public double getDz() { return m_dDz; }
	public void setDz(double v) { m_dDz = v; m_bIsDirty = true; }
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
	 * Unlike the other setters this one leaves the dirty flag unchanged, so a vertex altered only
	 * here still reports isDirty false.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the VertexID */
	public int getPrimaryKey() { return m_nVertexID; }
	/**
	 * Writes m_nVertexID without raising the dirty flag, unlike setVertexID.
	 */
	public void setPrimaryKey(int id) { m_nVertexID = id; }
}
