/*
 * The guide sleeve chosen for one planned implant: its library entry, catalogue names, colour,
 * its distance from the implant, the turn about the implant axis (radians) and its sizes in
 * millimetres.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Sleeve is kept as a SyncObject. isContentEqual tells whether two records differ, and ImplantID
 * ties the sleeve to its implant.
 */
public class Sleeve extends SyncObject implements Serializable {

	/**
	 * A fixed serialVersionUID keeps older serialized sleeves readable when fields change; fields
	 * missing from the stream take defaults.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * SleeveID is also the primary key, since getPrimaryKey and setPrimaryKey use this field.
	 */
	protected int m_nSleeveID;
	protected int m_nImplantID;
	/**
	 * ExternalID is compared by isContentEqual, unlike SleeveID and ImplantID. Choosing another
	 * library sleeve changes the content even if every size stays the same.
	 */
	protected int m_nExternalID;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	/**
	 * The comment text is compared as well. Editing only the comment makes two sleeves differ in
	 * content.
	 */
	protected String m_strCommentText;
	protected int m_nColor;
	/**
	 * The offset, turn and sizes are stored as given. No setter checks for zero, negative or NaN
	 * values.
	 */
	protected double m_dImplantOffset;
	protected double m_dRotation;
	protected double m_dOuterDiam;
	protected double m_dSleeveHeight;
	protected double m_dTotalHeight;
	protected double m_dCutWidth;
	protected double m_dDrillKeyHeight;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * A new sleeve starts with status 1. The copy constructor overwrites it, and isContentEqual
	 * compares it.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Sleeve() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Sleeve(Sleeve o) {
		// The constructor reads the source's fields directly, so a null source throws
		// NullPointerException. It assigns fields rather than calling setters, so the flag is not
		// raised. The strings are shared, which is harmless because strings are immutable.
		m_nSleeveID = o.m_nSleeveID;
		m_nImplantID = o.m_nImplantID;
		m_nExternalID = o.m_nExternalID;
		m_strManufacturer = o.m_strManufacturer;
		m_strProductLine = o.m_strProductLine;
		m_strModel = o.m_strModel;
		m_strCommentText = o.m_strCommentText;
		m_nColor = o.m_nColor;
		m_dImplantOffset = o.m_dImplantOffset;
		m_dRotation = o.m_dRotation;
		m_dOuterDiam = o.m_dOuterDiam;
		m_dSleeveHeight = o.m_dSleeveHeight;
		m_dTotalHeight = o.m_dTotalHeight;
		m_dCutWidth = o.m_dCutWidth;
		m_dDrillKeyHeight = o.m_dDrillKeyHeight;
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
		if ((obj instanceof Sleeve) == false)
			return false;
		Sleeve o = (Sleeve) obj;
		// Doubles are compared with ==, so a NaN size or turn makes even an exact copy unequal,
		// while 0.0 equals -0.0. Two null strings count as equal through Objects.equals. A
		// subclass instance passes the instanceof check.
		return m_nExternalID == o.m_nExternalID
				&& java.util.Objects.equals(m_strManufacturer, o.m_strManufacturer)
				&& java.util.Objects.equals(m_strProductLine, o.m_strProductLine)
				&& java.util.Objects.equals(m_strModel, o.m_strModel)
				&& java.util.Objects.equals(m_strCommentText, o.m_strCommentText)
				&& m_nColor == o.m_nColor
				&& m_dImplantOffset == o.m_dImplantOffset
				&& m_dRotation == o.m_dRotation
				&& m_dOuterDiam == o.m_dOuterDiam
				&& m_dSleeveHeight == o.m_dSleeveHeight
				&& m_dTotalHeight == o.m_dTotalHeight
				&& m_dCutWidth == o.m_dCutWidth
				&& m_dDrillKeyHeight == o.m_dDrillKeyHeight
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * setClean only lowers the flag. Any later tracked setter raises it again, even for an
	 * unchanged value.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getSleeveID() { return m_nSleeveID; }
	public void setSleeveID(int v) { m_nSleeveID = v; m_bIsDirty = true; }
	public int getImplantID() { return m_nImplantID; }
	/**
	 * Moving a sleeve to another implant raises the dirty flag. It does not change isContentEqual,
	 * because ImplantID is not compared there.
	 */
	public void setImplantID(int v) { m_nImplantID = v; m_bIsDirty = true; }
	public int getExternalID() { return m_nExternalID; }
	public void setExternalID(int v) { m_nExternalID = v; m_bIsDirty = true; }
	public String getManufacturer() { return m_strManufacturer; }
	public void setManufacturer(String v) { m_strManufacturer = v; m_bIsDirty = true; }
	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String v) { m_strProductLine = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getCommentText() { return m_strCommentText; }
	public void setCommentText(String v) { m_strCommentText = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public double getImplantOffset() { return m_dImplantOffset; }
	public void setImplantOffset(double v) { m_dImplantOffset = v; m_bIsDirty = true; }
	public double getRotation() { return m_dRotation; }
	/**
	 * The rotation is stored as given and is not wrapped into any range. For example, a turn of
	 * 7.0 stays 7.0 rather than being reduced by a full turn.
	 */
	public void setRotation(double v) { m_dRotation = v; m_bIsDirty = true; }
	public double getOuterDiam() { return m_dOuterDiam; }
	public void setOuterDiam(double v) { m_dOuterDiam = v; m_bIsDirty = true; }
	public double getSleeveHeight() { return m_dSleeveHeight; }
	public void setSleeveHeight(double v) { m_dSleeveHeight = v; m_bIsDirty = true; }
	public double getTotalHeight() { return m_dTotalHeight; }
	public void setTotalHeight(double v) { m_dTotalHeight = v; m_bIsDirty = true; }
	public double getCutWidth() { return m_dCutWidth; }
	public void setCutWidth(double v) { m_dCutWidth = v; m_bIsDirty = true; }
	public double getDrillKeyHeight() { return m_dDrillKeyHeight; }
	public void setDrillKeyHeight(double v) { m_dDrillKeyHeight = v; m_bIsDirty = true; }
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
	 * only the original local id changed.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the SleeveID */
	public int getPrimaryKey() { return m_nSleeveID; }
	/**
	 * setPrimaryKey writes SleeveID without raising the dirty flag, whereas setSleeveID raises it
	 * for the same change.
	 */
	public void setPrimaryKey(int id) { m_nSleeveID = id; }
}
