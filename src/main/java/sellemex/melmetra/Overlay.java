/*
 * An extra layer shown with a volume, e.g. a face photo model: its type, the image it comes from,
 * the files of its geometry and texture, position and turn, colour, transparency, threshold and
 * whether it is shown.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Overlay is kept as a SyncObject. isContentEqual decides whether two records differ in content,
 * and the local and master change ids plus OriginalLocalID travel with it.
 */
public class Overlay extends SyncObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps older serialized overlays readable when fields change;
	 * missing fields come back as defaults.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * OverlayID is also the primary key, since getPrimaryKey and setPrimaryKey read and write this
	 * field.
	 */
	protected int m_nOverlayID;
	/**
	 * ImageID is left out of isContentEqual. PfImageID, by contrast, is compared, so linking the
	 * overlay to a different PfImageID changes its content.
	 */
	protected int m_nImageID;
	protected int m_nPfImageID;
	protected int m_nType;
	protected String m_strName;
	protected String m_strGeometryPath;
	protected String m_strTexturePath;
	/**
	 * Position and turn are six independent doubles. Each setter changes one component and raises
	 * the dirty flag, so a move is flagged after the first component is set.
	 */
	protected double m_dX;
	protected double m_dY;
	protected double m_dZ;
	protected double m_dRotX;
	protected double m_dRotY;
	protected double m_dRotZ;
	protected int m_nColor;
	/**
	 * Transparency is stored as given, with no range check on the double.
	 */
	protected double m_dTransparency;
	protected int m_nThreshold;
	/**
	 * Enabled is an int compared in isContentEqual. Hiding or showing the overlay therefore counts
	 * as a content change.
	 */
	protected int m_nEnabled;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new overlay starts with status 1. The copy constructor overwrites it, and isContentEqual
	 * compares it.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Overlay() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Overlay(Overlay o) {
		// The constructor reads the source's fields directly, so a null source throws
		// NullPointerException. It assigns fields rather than calling setters, so the dirty flag
		// is not raised. The three strings are shared, which is harmless because strings are
		// immutable.
		m_nOverlayID = o.m_nOverlayID;
		m_nImageID = o.m_nImageID;
		m_nPfImageID = o.m_nPfImageID;
		m_nType = o.m_nType;
		m_strName = o.m_strName;
		m_strGeometryPath = o.m_strGeometryPath;
		m_strTexturePath = o.m_strTexturePath;
		m_dX = o.m_dX;
		m_dY = o.m_dY;
		m_dZ = o.m_dZ;
		m_dRotX = o.m_dRotX;
		m_dRotY = o.m_dRotY;
		m_dRotZ = o.m_dRotZ;
		m_nColor = o.m_nColor;
		m_dTransparency = o.m_dTransparency;
		m_nThreshold = o.m_nThreshold;
		m_nEnabled = o.m_nEnabled;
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
		if ((obj instanceof Overlay) == false)
			return false;
		Overlay o = (Overlay) obj;
		// Doubles compare with ==, so a NaN position, turn or transparency makes even an exact
		// copy unequal, while 0.0 equals -0.0. Objects.equals counts two null names or paths as
		// equal. A subclass instance passes the instanceof test.
		return m_nPfImageID == o.m_nPfImageID
				&& m_nType == o.m_nType
				&& java.util.Objects.equals(m_strName, o.m_strName)
				&& java.util.Objects.equals(m_strGeometryPath, o.m_strGeometryPath)
				&& java.util.Objects.equals(m_strTexturePath, o.m_strTexturePath)
				&& m_dX == o.m_dX
				&& m_dY == o.m_dY
				&& m_dZ == o.m_dZ
				&& m_dRotX == o.m_dRotX
				&& m_dRotY == o.m_dRotY
				&& m_dRotZ == o.m_dRotZ
				&& m_nColor == o.m_nColor
				&& m_dTransparency == o.m_dTransparency
				&& m_nThreshold == o.m_nThreshold
				&& m_nEnabled == o.m_nEnabled
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * setClean changes no stored value. Any later tracked setter raises the flag again, even when
	 * it sets the value already held.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getOverlayID() { return m_nOverlayID; }
	public void setOverlayID(int v) { m_nOverlayID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getPfImageID() { return m_nPfImageID; }
	public void setPfImageID(int v) { m_nPfImageID = v; m_bIsDirty = true; }
	public int getType() { return m_nType; }
	public void setType(int v) { m_nType = v; m_bIsDirty = true; }
	public String getName() { return m_strName; }
	public void setName(String v) { m_strName = v; m_bIsDirty = true; }
	public String getGeometryPath() { return m_strGeometryPath; }
	public void setGeometryPath(String v) { m_strGeometryPath = v; m_bIsDirty = true; }
	public String getTexturePath() { return m_strTexturePath; }
	public void setTexturePath(String v) { m_strTexturePath = v; m_bIsDirty = true; }
	public double getX() { return m_dX; }
	public void setX(double v) { m_dX = v; m_bIsDirty = true; }
	public double getY() { return m_dY; }
	public void setY(double v) { m_dY = v; m_bIsDirty = true; }
	public double getZ() { return m_dZ; }
	public void setZ(double v) { m_dZ = v; m_bIsDirty = true; }
	public double getRotX() { return m_dRotX; }
	public void setRotX(double v) { m_dRotX = v; m_bIsDirty = true; }
	public double getRotY() { return m_dRotY; }
	public void setRotY(double v) { m_dRotY = v; m_bIsDirty = true; }
	public double getRotZ() { return m_dRotZ; }
	public void setRotZ(double v) { m_dRotZ = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public double getTransparency() { return m_dTransparency; }
	public void setTransparency(double v) { m_dTransparency = v; m_bIsDirty = true; }
	public int getThreshold() { return m_nThreshold; }
	public void setThreshold(int v) { m_nThreshold = v; m_bIsDirty = true; }
	public int getEnabled() { return m_nEnabled; }
	public void setEnabled(int v) { m_nEnabled = v; m_bIsDirty = true; }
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
	 * Unlike the other setters, this one leaves the dirty flag unchanged. isDirty stays false if
	 * only the original local id was set.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the OverlayID */
	public int getPrimaryKey() { return m_nOverlayID; }
	/**
	 * setPrimaryKey writes OverlayID without raising the dirty flag, whereas setOverlayID raises
	 * it for the same value.
	 */
	public void setPrimaryKey(int id) { m_nOverlayID = id; }
}
