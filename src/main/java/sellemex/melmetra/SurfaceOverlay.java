/*
 * Stored form of a 3D surface that belongs to an image (jaw scan, tooth, guide, face scan ...): its
 * type, data position, parent, model name, colour, transparency, turn, visibility, comment and
 * the files that hold its vertices, indices, normals, colours and texture.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Extends SyncObject and is Serializable. The dirty flag is not transient, so it is serialized
 * along with the stored fields.
 */
public class SurfaceOverlay extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nSurfaceOverlayID;
	protected int m_nImageID;
	/**
	 * ParentID links this overlay to another record. Unlike ImageID, it takes part in
	 * isContentEqual.
	 */
	protected int m_nParentID;
	protected int m_nOverlayType;
	protected int m_nDataPosition;
	protected String m_strModel;
	protected String m_strOverlayText;
	protected String m_strCommentText;
	/**
	 * The colour is kept as a single int. It is compared with ==, and nothing here splits it into
	 * channels.
	 */
	protected int m_nColor;
	/**
	 * Transparency and rotation are plain doubles with no range check; any value, including a
	 * negative or NaN, is stored as given.
	 */
	protected double m_dTransparency;
	protected double m_dRotation;
	protected int m_nVisibility;
	/**
	 * These six fields hold file names only. No file is opened, read or checked in this type.
	 */
	protected String m_strOriginalFile;
	protected String m_strVerticesFile;
	protected String m_strIndicesFile;
	protected String m_strNormalsFile;
	protected String m_strVertexColorsFile;
	protected String m_strTextureFile;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new overlay starts with status 1 rather than the int default 0; the copy constructor and
	 * isContentEqual both carry it.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public SurfaceOverlay() {
	}

	/** Copies every stored field; the copy starts clean. */
	public SurfaceOverlay(SurfaceOverlay o) {
		// Copies all twenty-six stored fields; the eleven strings are shared as references. The
		// dirty flag is not copied, so the copy reports isDirty false.
		m_nSurfaceOverlayID = o.m_nSurfaceOverlayID;
		m_nImageID = o.m_nImageID;
		m_nParentID = o.m_nParentID;
		m_nOverlayType = o.m_nOverlayType;
		m_nDataPosition = o.m_nDataPosition;
		m_strModel = o.m_strModel;
		m_strOverlayText = o.m_strOverlayText;
		m_strCommentText = o.m_strCommentText;
		m_nColor = o.m_nColor;
		m_dTransparency = o.m_dTransparency;
		m_dRotation = o.m_dRotation;
		m_nVisibility = o.m_nVisibility;
		m_strOriginalFile = o.m_strOriginalFile;
		m_strVerticesFile = o.m_strVerticesFile;
		m_strIndicesFile = o.m_strIndicesFile;
		m_strNormalsFile = o.m_strNormalsFile;
		m_strVertexColorsFile = o.m_strVertexColorsFile;
		m_strTextureFile = o.m_strTextureFile;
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
		// A null argument or another SyncObject type returns false before the cast.
		if ((obj instanceof SurfaceOverlay) == false)
			return false;
		SurfaceOverlay o = (SurfaceOverlay) obj;
		// ParentID, type, data position, the three texts, colour, transparency, rotation,
		// visibility, all six file names and the status are compared. SurfaceOverlayID, ImageID,
		// the Updated fields, HistoryID and the change counters are skipped, so the same surface
		// on another image compares equal. Doubles use ==, so NaN never matches and a rounding
		// difference of 1e-12 in rotation counts as a change. The files are compared by name only,
		// so new content written under the same names still compares equal.
		return m_nParentID == o.m_nParentID
				&& m_nOverlayType == o.m_nOverlayType
				&& m_nDataPosition == o.m_nDataPosition
				&& java.util.Objects.equals(m_strModel, o.m_strModel)
				&& java.util.Objects.equals(m_strOverlayText, o.m_strOverlayText)
				&& java.util.Objects.equals(m_strCommentText, o.m_strCommentText)
				&& m_nColor == o.m_nColor
				&& m_dTransparency == o.m_dTransparency
				&& m_dRotation == o.m_dRotation
				&& m_nVisibility == o.m_nVisibility
				&& java.util.Objects.equals(m_strOriginalFile, o.m_strOriginalFile)
				&& java.util.Objects.equals(m_strVerticesFile, o.m_strVerticesFile)
				&& java.util.Objects.equals(m_strIndicesFile, o.m_strIndicesFile)
				&& java.util.Objects.equals(m_strNormalsFile, o.m_strNormalsFile)
				&& java.util.Objects.equals(m_strVertexColorsFile, o.m_strVertexColorsFile)
				&& java.util.Objects.equals(m_strTextureFile, o.m_strTextureFile)
				&& m_nStatus == o.m_nStatus;
	}

	/**
	 * True once any setter other than setOriginalLocalID or setPrimaryKey has run since
	 * construction or the last setClean, even if it stored an unchanged value.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Lowers the flag only; the next setter call raises it again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getSurfaceOverlayID() { return m_nSurfaceOverlayID; }
	public void setSurfaceOverlayID(int v) { m_nSurfaceOverlayID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	/**
	 * ImageID is excluded from isContentEqual, so changing it marks the object dirty without
	 * changing its compared content.
	 */
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getParentID() { return m_nParentID; }
	public void setParentID(int v) { m_nParentID = v; m_bIsDirty = true; }
	public int getOverlayType() { return m_nOverlayType; }
	public void setOverlayType(int v) { m_nOverlayType = v; m_bIsDirty = true; }
	public int getDataPosition() { return m_nDataPosition; }
	public void setDataPosition(int v) { m_nDataPosition = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getOverlayText() { return m_strOverlayText; }
	public void setOverlayText(String v) { m_strOverlayText = v; m_bIsDirty = true; }
	public String getCommentText() { return m_strCommentText; }
	public void setCommentText(String v) { m_strCommentText = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public double getTransparency() { return m_dTransparency; }
	public void setTransparency(double v) { m_dTransparency = v; m_bIsDirty = true; }
	public double getRotation() { return m_dRotation; }
	public void setRotation(double v) { m_dRotation = v; m_bIsDirty = true; }
	public int getVisibility() { return m_nVisibility; }
	public void setVisibility(int v) { m_nVisibility = v; m_bIsDirty = true; }
	public String getOriginalFile() { return m_strOriginalFile; }
	/**
	 * Each file setter stores the string as given, including null; null and an empty name then
	 * compare as different in isContentEqual.
	 */
	public void setOriginalFile(String v) { m_strOriginalFile = v; m_bIsDirty = true; }
	public String getVerticesFile() { return m_strVerticesFile; }
	public void setVerticesFile(String v) { m_strVerticesFile = v; m_bIsDirty = true; }
	public String getIndicesFile() { return m_strIndicesFile; }
	public void setIndicesFile(String v) { m_strIndicesFile = v; m_bIsDirty = true; }
	public String getNormalsFile() { return m_strNormalsFile; }
	public void setNormalsFile(String v) { m_strNormalsFile = v; m_bIsDirty = true; }
	public String getVertexColorsFile() { return m_strVertexColorsFile; }
	public void setVertexColorsFile(String v) { m_strVertexColorsFile = v; m_bIsDirty = true; }
	public String getTextureFile() { return m_strTextureFile; }
	public void setTextureFile(String v) { m_strTextureFile = v; m_bIsDirty = true; }
	/**
	 * The Updated setters raise the dirty flag although isContentEqual ignores these fields.
	 */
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
	 * Unlike the other setters, this one does not raise the dirty flag.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the SurfaceOverlayID */
	public int getPrimaryKey() { return m_nSurfaceOverlayID; }
	/**
	 * Writes the same field as setSurfaceOverlayID but does not raise the dirty flag; after
	 * setPrimaryKey(21) on a clean overlay, getSurfaceOverlayID returns 21 and isDirty stays
	 * false.
	 */
	public void setPrimaryKey(int id) { m_nSurfaceOverlayID = id; }
}
