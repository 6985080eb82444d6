/*
 * One entry of the abutment library: catalogue names, connection, sizes in millimetres, colour,
 * model file and deleted flag. ExternalID is the id abutments keep as their library id.
 */
package sellemex.melmetra;

import java.io.Serializable;

/**
 * Does not extend SyncObject, so unlike Abutment it has no status, change ids, primary key methods
 * or content comparison; the dirty flag is its only change tracking.
 */
public class AbutmentLib implements Serializable {

	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	protected int m_nAbutmentLibID;
	protected int m_nExternalID;
	protected int m_nAbutmentType;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strConnection;
	protected String m_strSourceFile;
	/**
	 * The colour is a plain int; this class puts no range or format on it.
	 */
	protected int m_nColor;
	/**
	 * Lengths, diameters and angles are stored as given, with no clamping and no check for
	 * negative values.
	 */
	protected double m_dAbutmentLength;
	protected double m_dCollarLength;
	protected double m_dPlatformDiameter;
	protected double m_dDisplayDiameter;
	protected double m_dExtensionAngle;
	protected double m_dExtensionHeight;
	protected double m_dImplantOverlap;
	/**
	 * Deleted is an int, not a boolean; this class gives its values no meaning, and setting it
	 * marks the entry dirty like any other field.
	 */
	protected int m_nDeleted;

	public AbutmentLib() {
	}

	/** Copies every stored field; the copy starts clean. */
	public AbutmentLib(AbutmentLib o) {
		// The dirty flag is not copied, so new AbutmentLib(lib) starts with isDirty false even
		// when lib is dirty; setters on the copy raise only the copy's flag.
		m_nAbutmentLibID = o.m_nAbutmentLibID;
		m_nExternalID = o.m_nExternalID;
		m_nAbutmentType = o.m_nAbutmentType;
		m_strManufacturer = o.m_strManufacturer;
		m_strProductLine = o.m_strProductLine;
		m_strModel = o.m_strModel;
		m_strConnection = o.m_strConnection;
		m_strSourceFile = o.m_strSourceFile;
		m_nColor = o.m_nColor;
		m_dAbutmentLength = o.m_dAbutmentLength;
		m_dCollarLength = o.m_dCollarLength;
		m_dPlatformDiameter = o.m_dPlatformDiameter;
		m_dDisplayDiameter = o.m_dDisplayDiameter;
		m_dExtensionAngle = o.m_dExtensionAngle;
		m_dExtensionHeight = o.m_dExtensionHeight;
		m_dImplantOverlap = o.m_dImplantOverlap;
		m_nDeleted = o.m_nDeleted;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Changes no stored value; the next setter call raises the flag again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getAbutmentLibID() { return m_nAbutmentLibID; }
	/**
	 * Every setter of this class, the id setter included, raises the dirty flag even when the new
	 * value equals the old one: setColor(getColor()) on a clean entry makes it dirty.
	 */
	public void setAbutmentLibID(int v) { m_nAbutmentLibID = v; m_bIsDirty = true; }
	public int getExternalID() { return m_nExternalID; }
	public void setExternalID(int v) { m_nExternalID = v; m_bIsDirty = true; }
	public int getAbutmentType() { return m_nAbutmentType; }
	public void setAbutmentType(int v) { m_nAbutmentType = v; m_bIsDirty = true; }
	public String getManufacturer() { return m_strManufacturer; }
	public void setManufacturer(String v) { m_strManufacturer = v; m_bIsDirty = true; }
	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String v) { m_strProductLine = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getConnection() { return m_strConnection; }
	public void setConnection(String v) { m_strConnection = v; m_bIsDirty = true; }
	public String getSourceFile() { return m_strSourceFile; }
	public void setSourceFile(String v) { m_strSourceFile = v; m_bIsDirty = true; }
	public int getColor() { return m_nColor; }
	public void setColor(int v) { m_nColor = v; m_bIsDirty = true; }
	public double getAbutmentLength() { return m_dAbutmentLength; }
	public void setAbutmentLength(double v) { m_dAbutmentLength = v; m_bIsDirty = true; }
	public double getCollarLength() { return m_dCollarLength; }
	public void setCollarLength(double v) { m_dCollarLength = v; m_bIsDirty = true; }
	public double getPlatformDiameter() { return m_dPlatformDiameter; }
	public void setPlatformDiameter(double v) { m_dPlatformDiameter = v; m_bIsDirty = true; }
	public double getDisplayDiameter() { return m_dDisplayDiameter; }
	public void setDisplayDiameter(double v) { m_dDisplayDiameter = v; m_bIsDirty = true; }
	public double getExtensionAngle() { return m_dExtensionAngle; }
	public void setExtensionAngle(double v) { m_dExtensionAngle = v; m_bIsDirty = true; }
	public double getExtensionHeight() { return m_dExtensionHeight; }
	public void setExtensionHeight(double v) { m_dExtensionHeight = v; m_bIsDirty = true; }
	public double getImplantOverlap() { return m_dImplantOverlap; }
	public void setImplantOverlap(double v) { m_dImplantOverlap = v; m_bIsDirty = true; }
	public int getDeleted() { return m_nDeleted; }
	public void setDeleted(int v) { m_nDeleted = v; m_bIsDirty = true; }
}
