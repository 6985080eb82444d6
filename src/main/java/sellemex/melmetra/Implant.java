/*
 * Stored form of one implant planned in an image: the library entry it came from, catalogue
 * names, tooth number, colour, the occlusal and apical end points and diameters in millimetres,
 * the lengths of its parts, the turn about its axis and the scale of its model.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * The geometry is held as separate scalar fields that the class never derives from one another:
 * changing an end point does not update any length or diameter, and the lengths are not summed.
 */
public class Implant extends SyncObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nImplantID;
	protected int m_nImageID;
	protected int m_nImplantLibID;
	protected int m_nImplantType;
	/**
	 * These six strings take part in isContentEqual through Objects.equals, so a null value equals
	 * only another null, and a difference in letter case counts as a change.
	 */
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strName;
	protected String m_strSourceFile;
	protected String m_strCommentText;
	protected int m_nToothNumber;
	protected int m_nColor;
	protected int m_nDataPosition;
	protected int m_nVisibility;
	/**
	 * The occlusal and apical end points are six independent coordinates, and each has its own
	 * setter.
	 */
	protected double m_dOcclusalX;
	protected double m_dOcclusalY;
	protected double m_dOcclusalZ;
	protected double m_dApicalX;
	protected double m_dApicalY;
	protected double m_dApicalZ;
	protected double m_dOcclusalDiam;
	protected double m_dApicalDiam;
	protected double m_dDisplayDiam;
	protected double m_dImplantLength;
	protected double m_dCollarLength;
	protected double m_dTotalLength;
	protected double m_dCatalogLength;
	protected double m_dCatalogDiam;
	protected double m_dIntraOssLength;
	protected double m_dIntraOssDiam;
	protected double m_dPivotHeight;
	protected double m_dExtensionAngle;
	/**
	 * Unlike the other diameters this one is text, so it is compared as characters: "4.0" and "4"
	 * are different.
	 */
	protected String m_strPlatformDiam;
	protected double m_dDrillTipLength;
	protected double m_dRotation;
	/**
	 * These three scale factors have no initializer, so a newly constructed implant has scale 0,
	 * 0, 0 until they are set.
	 */
	protected double m_dScaleX;
	protected double m_dScaleY;
	protected double m_dScaleZ;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * New implants start at status 1. Data deserialized without this field gets 0, because field
	 * initializers do not run on deserialization.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Implant() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Implant(Implant o) {
		// Every field is a primitive or an immutable String, so this field-by-field copy shares
		// nothing that could later change.
		m_nImplantID = o.m_nImplantID;
		m_nImageID = o.m_nImageID;
		m_nImplantLibID = o.m_nImplantLibID;
		m_nImplantType = o.m_nImplantType;
		m_strManufacturer = o.m_strManufacturer;
		m_strProductLine = o.m_strProductLine;
		m_strModel = o.m_strModel;
		m_strName = o.m_strName;
		m_strSourceFile = o.m_strSourceFile;
		m_strCommentText = o.m_strCommentText;
		m_nToothNumber = o.m_nToothNumber;
		m_nColor = o.m_nColor;
		m_nDataPosition = o.m_nDataPosition;
		m_nVisibility = o.m_nVisibility;
		m_dOcclusalX = o.m_dOcclusalX;
		m_dOcclusalY = o.m_dOcclusalY;
		m_dOcclusalZ = o.m_dOcclusalZ;
		m_dApicalX = o.m_dApicalX;
		m_dApicalY = o.m_dApicalY;
		m_dApicalZ = o.m_dApicalZ;
		m_dOcclusalDiam = o.m_dOcclusalDiam;
		m_dApicalDiam = o.m_dApicalDiam;
		m_dDisplayDiam = o.m_dDisplayDiam;
		m_dImplantLength = o.m_dImplantLength;
		m_dCollarLength = o.m_dCollarLength;
		m_dTotalLength = o.m_dTotalLength;
		m_dCatalogLength = o.m_dCatalogLength;
		m_dCatalogDiam = o.m_dCatalogDiam;
		m_dIntraOssLength = o.m_dIntraOssLength;
		m_dIntraOssDiam = o.m_dIntraOssDiam;
		m_dPivotHeight = o.m_dPivotHeight;
		m_dExtensionAngle = o.m_dExtensionAngle;
		m_strPlatformDiam = o.m_strPlatformDiam;
		m_dDrillTipLength = o.m_dDrillTipLength;
		m_dRotation = o.m_dRotation;
		m_dScaleX = o.m_dScaleX;
		m_dScaleY = o.m_dScaleY;
		m_dScaleZ = o.m_dScaleZ;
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
		// A null argument also fails instanceof, so it yields false.
		if ((obj instanceof Implant) == false)
			return false;
		Implant o = (Implant) obj;
		// The implant id, image id, update fields and synchronization counters are left out, but
		// the library id is compared. The double fields use ==, so the match must be exact: 0.0
		// equals -0.0, but a NaN in any of them makes the record unequal even to its own copy. A
		// value recomputed by arithmetic, such as 0.1 + 0.2, does not match a stored 0.3.
		return m_nImplantLibID == o.m_nImplantLibID
				&& m_nImplantType == o.m_nImplantType
				&& java.util.Objects.equals(m_strManufacturer, o.m_strManufacturer)
				&& java.util.Objects.equals(m_strProductLine, o.m_strProductLine)
				&& java.util.Objects.equals(m_strModel, o.m_strModel)
				&& java.util.Objects.equals(m_strName, o.m_strName)
				&& java.util.Objects.equals(m_strSourceFile, o.m_strSourceFile)
				&& java.util.Objects.equals(m_strCommentText, o.m_strCommentText)
				&& m_nToothNumber == o.m_nToothNumber
				&& m_nColor == o.m_nColor
				&& m_nDataPosition == o.m_nDataPosition
				&& m_nVisibility == o.m_nVisibility
				&& m_dOcclusalX == o.m_dOcclusalX
				&& m_dOcclusalY == o.m_dOcclusalY
				&& m_dOcclusalZ == o.m_dOcclusalZ
				&& m_dApicalX == o.m_dApicalX
				&& m_dApicalY == o.m_dApicalY
				&& m_dApicalZ == o.m_dApicalZ
				&& m_dOcclusalDiam == o.m_dOcclusalDiam
				&& m_dApicalDiam == o.m_dApicalDiam
				&& m_dDisplayDiam == o.m_dDisplayDiam
				&& m_dImplantLength == o.m_dImplantLength
				&& m_dCollarLength == o.m_dCollarLength
				&& m_dTotalLength == o.m_dTotalLength
				&& m_dCatalogLength == o.m_dCatalogLength
				&& m_dCatalogDiam == o.m_dCatalogDiam
				&& m_dIntraOssLength == o.m_dIntraOssLength
				&& m_dIntraOssDiam == o.m_dIntraOssDiam
				&& m_dPivotHeight == o.m_dPivotHeight
				&& m_dExtensionAngle == o.m_dExtensionAngle
				&& java.util.Objects.equals(m_strPlatformDiam, o.m_strPlatformDiam)
				&& m_dDrillTipLength == o.m_dDrillTipLength
				&& m_dRotation == o.m_dRotation
				&& m_dScaleX == o.m_dScaleX
				&& m_dScaleY == o.m_dScaleY
				&& m_dScaleZ == o.m_dScaleZ
				&& m_nStatus == o.m_nStatus;
	}

	/**
	 * True once any flag-raising setter has run since construction or the last setClean, even when
	 * the new value equals the old one.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Only lowers the flag, so the caller must call it after the record has actually been stored.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getImplantID() { return m_nImplantID; }
	public void setImplantID(int v) { m_nImplantID = v; m_bIsDirty = true; }
	public int getImageID() { return m_nImageID; }
	public void setImageID(int v) { m_nImageID = v; m_bIsDirty = true; }
	public int getImplantLibID() { return m_nImplantLibID; }
	public void setImplantLibID(int v) { m_nImplantLibID = v; m_bIsDirty = true; }
	public int getImplantType() { return m_nImplantType; }
	public void setImplantType(int v) { m_nImplantType = v; m_bIsDirty = true; }
	public String getManufacturer() { return m_strManufacturer; }
	public void setManufacturer(String v) { m_strManufacturer = v; m_bIsDirty = true; }
	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String v) { m_strProductLine = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getName() { return m_strName; }
	public void setName(String v) { m_strName = v; m_bIsDirty = true; }
	public String getSourceFile() { return m_strSourceFile; }
	public void setSourceFile(String v) { m_strSourceFile = v; m_bIsDirty = true; }
	public String getCommentText() { return m_strCommentText; }
	public void setCommentText(String v) { m_strCommentText = v; m_bIsDirty = true; }
	public int getToothNumber() { return m_nToothNumber; }
	public void setToothNumber(int v) { m_nToothNumber = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public int getDataPosition() { return m_nDataPosition; }
	public void setDataPosition(int v) { m_nDataPosition = v; m_bIsDirty = true; }
	public int getVisibility() { return m_nVisibility; }
	public void setVisibility(int v) { m_nVisibility = v; m_bIsDirty = true; }
	/**
	 * The setters only store values. Moving the apical end point 2 mm deeper leaves the implant
	 * length, total length and display diameter at their old values until they are set separately.
	 */
	public double getOcclusalX() { return m_dOcclusalX; }
	public void setOcclusalX(double v) { m_dOcclusalX = v; m_bIsDirty = true; }
	public double getOcclusalY() { return m_dOcclusalY; }
	public void setOcclusalY(double v) { m_dOcclusalY = v; m_bIsDirty = true; }
	public double getOcclusalZ() { return m_dOcclusalZ; }
	public void setOcclusalZ(double v) { m_dOcclusalZ = v; m_bIsDirty = true; }
	public double getApicalX() { return m_dApicalX; }
	public void setApicalX(double v) { m_dApicalX = v; m_bIsDirty = true; }
	public double getApicalY() { return m_dApicalY; }
	public void setApicalY(double v) { m_dApicalY = v; m_bIsDirty = true; }
	public double getApicalZ() { return m_dApicalZ; }
	public void setApicalZ(double v) { m_dApicalZ = v; m_bIsDirty = true; }
	public double getOcclusalDiam() { return m_dOcclusalDiam; }
	public void setOcclusalDiam(double v) { m_dOcclusalDiam = v; m_bIsDirty = true; }
	public double getApicalDiam() { return m_dApicalDiam; }
	public void setApicalDiam(double v) { m_dApicalDiam = v; m_bIsDirty = true; }
	public double getDisplayDiam() { return m_dDisplayDiam; }
	public void setDisplayDiam(double v) { m_dDisplayDiam = v; m_bIsDirty = true; }
	public double getImplantLength() { return m_dImplantLength; }
	public void setImplantLength(double v) { m_dImplantLength = v; m_bIsDirty = true; }
	public double getCollarLength() { return m_dCollarLength; }
	public void setCollarLength(double v) { m_dCollarLength = v; m_bIsDirty = true; }
	/**
	 * Not computed from the implant and collar lengths: setting those to 10 and 1.5 leaves this
	 * field at whatever it last held.
	 */
	public double getTotalLength() { return m_dTotalLength; }
	public void setTotalLength(double v) { m_dTotalLength = v; m_bIsDirty = true; }
	public double getCatalogLength() { return m_dCatalogLength; }
	public void setCatalogLength(double v) { m_dCatalogLength = v; m_bIsDirty = true; }
	public double getCatalogDiam() { return m_dCatalogDiam; }
	public void setCatalogDiam(double v) { m_dCatalogDiam = v; m_bIsDirty = true; }
	public double getIntraOssLength() { return m_dIntraOssLength; }
	public void setIntraOssLength(double v) { m_dIntraOssLength = v; m_bIsDirty = true; }
	public double getIntraOssDiam() { return m_dIntraOssDiam; }
	public void setIntraOssDiam(double v) { m_dIntraOssDiam = v; m_bIsDirty = true; }
	public double getPivotHeight() { return m_dPivotHeight; }
	public void setPivotHeight(double v) { m_dPivotHeight = v; m_bIsDirty = true; }
	public double getExtensionAngle() { return m_dExtensionAngle; }
	public void setExtensionAngle(double v) { m_dExtensionAngle = v; m_bIsDirty = true; }
	public String getPlatformDiam() { return m_strPlatformDiam; }
	public void setPlatformDiam(String v) { m_strPlatformDiam = v; m_bIsDirty = true; }
	public double getDrillTipLength() { return m_dDrillTipLength; }
	public void setDrillTipLength(double v) { m_dDrillTipLength = v; m_bIsDirty = true; }
	/**
	 * Stored as given, with no wrap-around, so 0 and 360 count as different to isContentEqual.
	 */
	public double getRotation() { return m_dRotation; }
	public void setRotation(double v) { m_dRotation = v; m_bIsDirty = true; }
	/**
	 * A scale of 0 is stored as given; the setters reject no value, including 0 and negatives.
	 */
	public double getScaleX() { return m_dScaleX; }
	public void setScaleX(double v) { m_dScaleX = v; m_bIsDirty = true; }
	public double getScaleY() { return m_dScaleY; }
	public void setScaleY(double v) { m_dScaleY = v; m_bIsDirty = true; }
	public double getScaleZ() { return m_dScaleZ; }
	public void setScaleZ(double v) { m_dScaleZ = v; m_bIsDirty = true; }
	public int getUpdatedBy() { return m_nUpdatedBy; }
	public void setUpdatedBy(int v) { m_nUpdatedBy = v; m_bIsDirty = true; }
	public int getUpdatedDate() { return m_nUpdatedDate; }
	public void setUpdatedDate(int v) { m_nUpdatedDate = v; m_bIsDirty = true; }
	public int getUpdatedTime() { return m_nUpdatedTime; }
	public void setUpdatedTime(int v) { m_nUpdatedTime = v; m_bIsDirty = true; }
	public int getHistoryID() { return m_nHistoryID; }
	public void setHistoryID(int v) { m_nHistoryID = v; m_bIsDirty = true; }
	/**
	 * Status is part of isContentEqual, so removing an implant by changing its status shows up as
	 * a content difference.
	 */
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

	/** the primary key is the ImplantID */
	public int getPrimaryKey() { return m_nImplantID; }
	/**
	 * Writes the implant id without raising the dirty flag, unlike setImplantID.
	 */
	public void setPrimaryKey(int id) { m_nImplantID = id; }
}
