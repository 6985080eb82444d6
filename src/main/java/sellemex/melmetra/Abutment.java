/*
 * The abutment fitted on one planned implant: its library entry, type (2 = generated), catalogue
 * names, model file, sizes in millimetres and its angles in degrees.
 */
package sellemex.melmetra;

import java.io.Serializable;

import ralradex.types.SyncObject;

/**
 * Adds two checks on top of SyncObject: isDirty tells whether a setter ran since the last
 * setClean, and isContentEqual tells whether two records differ in what they store, apart from the
 * keys and bookkeeping fields.
 */
public class Abutment extends SyncObject implements Serializable {

	/**
	 * Java serialization compares this value with the one in the stream, so changing it makes
	 * earlier serialized abutments unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** raised by every setter of a stored field, lowered by setClean */
	private boolean m_bIsDirty = false;

	/**
	 * Record key; getPrimaryKey and setPrimaryKey read and write this same field.
	 */
	protected int m_nAbutmentID;
	/**
	 * Links the abutment to its implant; isContentEqual skips it, so equal abutments on two
	 * different implants compare equal.
	 */
	protected int m_nImplantID;
	protected int m_nAbutmentLibID;
	protected int m_nAbutmentType;
	protected String m_strManufacturer;
	protected String m_strProductLine;
	protected String m_strModel;
	protected String m_strSourceFile;
	protected double m_dAbutmentLength;
	protected double m_dImplantOverlap;
	/** angle of an angled abutment to the implant axis (degrees) */
	protected double m_dExtensionAngle;
	/** further tilt the user gave the abutment in its main plane (degrees) */
	protected double m_dTiltAngle;
	/**
	 * UpdatedBy, UpdatedDate and UpdatedTime are copied and stored but take no part in
	 * isContentEqual.
	 */
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nHistoryID;
	/**
	 * Starts at 1, not 0, so a record from the default constructor already has status 1 and
	 * differs in content from one whose status was set to any other value.
	 */
	protected int m_nStatus = 1;
	protected int m_nLocalChangeID;
	protected int m_nMasterChangeID;
	protected int m_nOriginalLocalID;

	public Abutment() {
	}

	/** Copies every stored field; the copy starts clean. */
	public Abutment(Abutment o) {
		// The dirty flag is not among the copied fields, so new Abutment(a) reports isDirty false
		// even when a is dirty.
		m_nAbutmentID = o.m_nAbutmentID;
		m_nImplantID = o.m_nImplantID;
		m_nAbutmentLibID = o.m_nAbutmentLibID;
		m_nAbutmentType = o.m_nAbutmentType;
		m_strManufacturer = o.m_strManufacturer;
		m_strProductLine = o.m_strProductLine;
		m_strModel = o.m_strModel;
		m_strSourceFile = o.m_strSourceFile;
		m_dAbutmentLength = o.m_dAbutmentLength;
		m_dImplantOverlap = o.m_dImplantOverlap;
		m_dExtensionAngle = o.m_dExtensionAngle;
		m_dTiltAngle = o.m_dTiltAngle;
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
		if ((obj instanceof Abutment) == false)
			return false;
		Abutment o = (Abutment) obj;
		// Doubles are compared with ==, so a NaN length never matches, not even itself, and 0.0
		// matches -0.0; strings go through Objects.equals, so two nulls match but null and "" do
		// not. Example: two abutments with length 4.5, the same names, angles and status, and
		// AbutmentID 3 and 9 give true.
		return m_nAbutmentLibID == o.m_nAbutmentLibID
				&& m_nAbutmentType == o.m_nAbutmentType
				&& java.util.Objects.equals(m_strManufacturer, o.m_strManufacturer)
				&& java.util.Objects.equals(m_strProductLine, o.m_strProductLine)
				&& java.util.Objects.equals(m_strModel, o.m_strModel)
				&& java.util.Objects.equals(m_strSourceFile, o.m_strSourceFile)
				&& m_dAbutmentLength == o.m_dAbutmentLength
				&& m_dImplantOverlap == o.m_dImplantOverlap
				&& m_dExtensionAngle == o.m_dExtensionAngle
				&& m_dTiltAngle == o.m_dTiltAngle
				&& m_nStatus == o.m_nStatus;
	}

	public boolean isDirty() { return m_bIsDirty; }
	/**
	 * Changes no stored value; the next setter call raises the flag again.
	 */
	public void setClean() { m_bIsDirty = false; }

	public int getAbutmentID() { return m_nAbutmentID; }
	/**
	 * Raises the dirty flag, while setPrimaryKey writes the same field without doing so.
	 */
	public void setAbutmentID(int v) { m_nAbutmentID = v; m_bIsDirty = true; }
	public int getImplantID() { return m_nImplantID; }
	public void setImplantID(int v) { m_nImplantID = v; m_bIsDirty = true; }
	public int getAbutmentLibID() { return m_nAbutmentLibID; }
	public void setAbutmentLibID(int v) { m_nAbutmentLibID = v; m_bIsDirty = true; }
	public int getAbutmentType() { return m_nAbutmentType; }
	public void setAbutmentType(int v) { m_nAbutmentType = v; m_bIsDirty = true; }
	public String getManufacturer() { return m_strManufacturer; }
	public void setManufacturer(String v) { m_strManufacturer = v; m_bIsDirty = true; }
	public String getProductLine() { return m_strProductLine; }
	public void setProductLine(String v) { m_strProductLine = v; m_bIsDirty = true; }
	public String getModel() { return m_strModel; }
	public void setModel(String v) { m_strModel = v; m_bIsDirty = true; }
	public String getSourceFile() { return m_strSourceFile; }
	public void setSourceFile(String v) { m_strSourceFile = v; m_bIsDirty = true; }
	public double getAbutmentLength() { return m_dAbutmentLength; }
	public void setAbutmentLength(double v) { m_dAbutmentLength = v; m_bIsDirty = true; }
	public double getImplantOverlap() { return m_dImplantOverlap; }
	public void setImplantOverlap(double v) { m_dImplantOverlap = v; m_bIsDirty = true; }
	public double getExtensionAngle() { return m_dExtensionAngle; }
	public void setExtensionAngle(double v) { m_dExtensionAngle = v; m_bIsDirty = true; }
	public double getTiltAngle() { return m_dTiltAngle; }
	public void setTiltAngle(double v) { m_dTiltAngle = v; m_bIsDirty = true; }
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
	 * Unlike the other setters this one leaves the dirty flag unchanged, so a record altered only
	 * here still reports isDirty false.
	 */
	public void setOriginalLocalID(int v) { m_nOriginalLocalID = v; }

	/** the primary key is the AbutmentID */
	public int getPrimaryKey() { return m_nAbutmentID; }
	/**
	 * Writes m_nAbutmentID without raising the dirty flag, unlike setAbutmentID.
	 */
	public void setPrimaryKey(int id) { m_nAbutmentID = id; }
}
