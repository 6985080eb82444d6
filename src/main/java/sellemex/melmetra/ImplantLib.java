/*
 * One entry of the implant library: catalogue names, type, lengths and diameters in millimetres,
 * colour, the model file, and whether it is a favourite or deleted. ExternalID is the id implants
 * keep as their library id.
 */
package sellemex.melmetra;

import java.io.Serializable;

/**
 * ImplantLib has no SyncObject base. It therefore has no content comparison and no primary-key
 * accessors, and its ids are set only through setImplantLibID and setExternalID.
 */
public class ImplantLib implements Serializable {

	/**
	 * A fixed serialVersionUID lets older serialized entries still be read after fields change;
	 * fields missing from the stream take their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * ImplantLibID and ExternalID are separate fields with independent setters, and nothing in
	 * this class keeps them in step.
	 */
	protected int m_nImplantLibID;
	protected int m_nExternalID;
	protected int m_nImplantType;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strSourceFile;
	/**
	 * The colour is a single int, and no range or component layout is checked here.
	 */
	protected int m_nColor;
	/**
	 * None of the length, diameter, height or angle setters checks its argument. Zero, negative or
	 * NaN values are stored as given.
	 */
	protected double m_dLength;
	protected double m_dCollarLength;
	/**
	 * TotalLength is stored on its own. Nothing here recomputes it when Length or CollarLength
	 * changes.
	 */
	protected double m_dTotalLength;
	protected double m_dCatalogLength;
	protected double m_dCatalogDiameter;
	protected double m_dOcclusalDiameter;
	protected double m_dApicalDiameter;
	protected double m_dDisplayDiameter;
	protected double m_dIntraOsseousLength;
	protected double m_dIntraOsseousDiameter;
	protected double m_dPivotHeight;
	protected double m_dExtensionAngle;
	/**
	 * PlatformDiameter is text, unlike the double diameters, so it is stored and copied as a
	 * string.
	 */
	protected String m_strPlatformDiameter;
	protected double m_dDrillTipLength;
	/**
	 * Favorite and Deleted are plain int fields. setDeleted only changes this field and the dirty
	 * flag, and nothing here removes the entry.
	 */
	protected int m_nFavorite;
	protected int m_nDeleted;

	public ImplantLib() {
	}

	/** Copies every stored field; the copy starts clean. */
	public ImplantLib(ImplantLib o) {
		// The constructor reads the source's fields directly, so a null source throws
		// NullPointerException. It assigns fields instead of calling setters, so the flag is not
		// raised. Strings are shared, which is harmless because they are immutable.
		m_nImplantLibID = o.m_nImplantLibID;
		m_nExternalID = o.m_nExternalID;
		m_nImplantType = o.m_nImplantType;
		m_strManufacturer = o.m_strManufacturer;
		m_strProductLine = o.m_strProductLine;
		m_strModel = o.m_strModel;
		m_strSourceFile = o.m_strSourceFile;
		m_nColor = o.m_nColor;
		m_dLength = o.m_dLength;
		m_dCollarLength = o.m_dCollarLength;
		m_dTotalLength = o.m_dTotalLength;
		m_dCatalogLength = o.m_dCatalogLength;
		m_dCatalogDiameter = o.m_dCatalogDiameter;
		m_dOcclusalDiameter = o.m_dOcclusalDiameter;
		m_dApicalDiameter = o.m_dApicalDiameter;
		m_dDisplayDiameter = o.m_dDisplayDiameter;
		m_dIntraOsseousLength = o.m_dIntraOsseousLength;
		m_dIntraOsseousDiameter = o.m_dIntraOsseousDiameter;
		m_dPivotHeight = o.m_dPivotHeight;
		m_dExtensionAngle = o.m_dExtensionAngle;
		m_strPlatformDiameter = o.m_strPlatformDiameter;
		m_dDrillTipLength = o.m_dDrillTipLength;
		m_nFavorite = o.m_nFavorite;
		m_nDeleted = o.m_nDeleted;
	}

	/**
	 * Only setClean lowers the flag. A copy made from a dirty entry still starts clean, because
	 * the flag is not among the copied fields.
	 */
	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * setClean changes no stored value. It should follow a save, since any later setter raises the
	 * flag again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getImplantLibID() { return m_nImplantLibID; }
	/**
	 * Each setter raises the dirty flag without comparing old and new values. For example, setting
	 * an ID of 5 to 5 still marks the entry dirty.
	 */
	public void setImplantLibID(int v) { m_nImplantLibID = v; m_bIsDirty = true; }
	public int getExternalID() { return m_nExternalID; }
	public void setExternalID(int v) { m_nExternalID = v; m_bIsDirty = true; }
	public int getImplantType() { return m_nImplantType; }
	public void setImplantType(int v) { m_nImplantType = v; m_bIsDirty = true; }
	public String getManufacturer() { return m_strManufacturer; }
	public void setManufacturer(String v) { m_strManufacturer = v; m_bIsDirty = true; }
	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String v) { m_strProductLine = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getSourceFile() { return m_strSourceFile; }
	public void setSourceFile(String v) { m_strSourceFile = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public double getLength() { return m_dLength; }
	public void setLength(double v) { m_dLength = v; m_bIsDirty = true; }
	public double getCollarLength() { return m_dCollarLength; }
	public void setCollarLength(double v) { m_dCollarLength = v; m_bIsDirty = true; }
	public double getTotalLength() { return m_dTotalLength; }
	public void setTotalLength(double v) { m_dTotalLength = v; m_bIsDirty = true; }
	public double getCatalogLength() { return m_dCatalogLength; }
	public void setCatalogLength(double v) { m_dCatalogLength = v; m_bIsDirty = true; }
	public double getCatalogDiameter() { return m_dCatalogDiameter; }
	public void setCatalogDiameter(double v) { m_dCatalogDiameter = v; m_bIsDirty = true; }
	public double getOcclusalDiameter() { return m_dOcclusalDiameter; }
	public void setOcclusalDiameter(double v) { m_dOcclusalDiameter = v; m_bIsDirty = true; }
	public double getApicalDiameter() { return m_dApicalDiameter; }
	public void setApicalDiameter(double v) { m_dApicalDiameter = v; m_bIsDirty = true; }
	public double getDisplayDiameter() { return m_dDisplayDiameter; }
	public void setDisplayDiameter(double v) { m_dDisplayDiameter = v; m_bIsDirty = true; }
	public double getIntraOsseousLength() { return m_dIntraOsseousLength; }
	public void setIntraOsseousLength(double v) { m_dIntraOsseousLength = v; m_bIsDirty = true; }
	public double getIntraOsseousDiameter() { return m_dIntraOsseousDiameter; }
	public void setIntraOsseousDiameter(double v) { m_dIntraOsseousDiameter = v; m_bIsDirty = true; }
	public double getPivotHeight() { return m_dPivotHeight; }
	public void setPivotHeight(double v) { m_dPivotHeight = v; m_bIsDirty = true; }
	public double getExtensionAngle() { return m_dExtensionAngle; }
	public void setExtensionAngle(double v) { m_dExtensionAngle = v; m_bIsDirty = true; }
	public String getPlatformDiameter() { return m_strPlatformDiameter; }
	public void setPlatformDiameter(String v) { m_strPlatformDiameter = v; m_bIsDirty = true; }
	public double getDrillTipLength() { return m_dDrillTipLength; }
	public void setDrillTipLength(double v) { m_dDrillTipLength = v; m_bIsDirty = true; }
	public int getFavorite() { return m_nFavorite; }
	public void setFavorite(int v) { m_nFavorite = v; m_bIsDirty = true; }
	public int getDeleted() { return m_nDeleted; }
	/**
	 * setDeleted raises the dirty flag like the other setters here. Every setter in this class
	 * raises it, including this last one.
	 */
	public void setDeleted(int v) { m_nDeleted = v; m_bIsDirty = true; }
}
