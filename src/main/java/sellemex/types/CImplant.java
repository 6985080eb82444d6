/*
 * One planned implant (or crown, pin, screw, scanned tooth) of an image: the stored Implant record,
 * its typed attributes, transform matrices, abutment, guide sleeve and crown, plus export values
 * that are not stored. Implant types: 0 generic, 1 library implant, 2 generic crown, 4 intraoral
 * scan model, 5 segmented tooth, 6 fixation pin, 7 surgery screw. Status 3 marks a removed one.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantAttrib;
import sellemex.melmetra.RxMatrix4d;

/**
 * Wraps the stored Implant record together with its attached parts. isDirty, setClean, delete and
 * the copy constructor each walk those parts, and the crown is itself a CImplant, so they recurse
 * into it. The lock state that the ILockableModel methods expose is kept as an attribute rather
 * than as a field.
 */
public class CImplant implements Serializable, ILockableModel {

	private static final long serialVersionUID = 1L;

	/** attribute types */
	public static final int AT_LOCKED = 1;
	/**
	 * Attribute type whose int value holds the id of the surface overlay the implant was made
	 * from.
	 */
	public static final int AT_CONVERTED_FROM = 10;

	private Implant m_Implant;
	/**
	 * Lookups by type only consider attributes with status 1, so attributes with any other status
	 * stay in the list but are ignored.
	 */
	private LinkedList<ImplantAttrib> m_Attribs = new LinkedList<ImplantAttrib>();
	private ArrayList<CRxMatrix4d> m_Matrices = new ArrayList<CRxMatrix4d>();
	private Abutment m_Abutment;
	private CSleeve m_Sleeve;
	private CImplant m_Crown;

	/**
	 * Transient, so these values are not serialized: after deserialization both points are null
	 * and both numbers are 0.
	 */
	private transient Point3d m_ExportUpperCtrl;
	private transient Point3d m_ExportLowerCtrl;
	private transient double m_ExportLength;
	private transient double m_ExportDiam;

	/**
	 * Only the record is set here; attributes and matrices start as empty lists and the abutment,
	 * sleeve and crown start as null until their setters are called.
	 */
	public CImplant(Implant implant) {
		m_Implant = implant;
	}

	/** A new implant with the catalogue values of the library implant. */
	public CImplant(CImplantLib lib) {
		m_Implant = new Implant();
		// Status 1 makes the new implant active and visibility 1 makes it shown; removal later
		// sets status 3.
		m_Implant.setStatus(1);
		m_Implant.setVisibility(1);
		m_Implant.setImplantLibID(lib.getExternalId());
		m_Implant.setImplantType(lib.getImplantType());
		m_Implant.setManufacturer(lib.getManufacturer());
		m_Implant.setProductLine(lib.getProductLine());
		m_Implant.setModel(lib.getModel());
		m_Implant.setSourceFile(lib.getSourceFile());
		// The library colour is stored as its packed RGB int.
		m_Implant.setColor(lib.getColor().getRGB());
		m_Implant.setImplantLength(lib.getLength());
		m_Implant.setCollarLength(lib.getCollarLength());
		m_Implant.setTotalLength(lib.getTotalLength());
		m_Implant.setCatalogLength(lib.getCatalogLength());
		m_Implant.setCatalogDiam(lib.getCatalogDiameter());
		m_Implant.setOcclusalDiam(lib.getOcclusalDiameter());
		m_Implant.setApicalDiam(lib.getApicalDiameter());
		m_Implant.setDisplayDiam(lib.getDisplayDiameter());
		m_Implant.setIntraOssLength(lib.getIntraOsseousLength());
		m_Implant.setIntraOssDiam(lib.getIntraOsseousDiameter());
		m_Implant.setPivotHeight(lib.getPivotHeight());
		m_Implant.setExtensionAngle(lib.getExtensionAngle());
		m_Implant.setPlatformDiam(lib.getPlatformDiameter());
		m_Implant.setDrillTipLength(lib.getDrillTipLength());
	}

	/**
	 * Copies the implant with its attributes, matrices, abutment, sleeve and crown.
	 * @param initNew true to reset the ids, so the copy is stored as a new implant
	 */
	public CImplant(CImplant c, boolean initNew) {
		m_Implant = new Implant(c.m_Implant);
		// Each attribute and matrix is copied one by one, so changes to the copy's records do not
		// touch the source's list entries.
		for (ImplantAttrib a : c.m_Attribs) {
			ImplantAttrib n = new ImplantAttrib(a);
			if (initNew) {
				n.setAttribID(0);
				n.setImplantID(0);
			}
			m_Attribs.add(n);
		}
		for (CRxMatrix4d m : c.m_Matrices) {
			CRxMatrix4d n = new CRxMatrix4d(m);
			if (initNew) {
				n.getRxMatrix().setMatrixID(0);
				// Besides the implant id, each matrix also drops its image id, so it must be tied
				// to an image again before storing.
				n.setImplantId(0);
				n.setImageId(0);
			}
			m_Matrices.add(n);
		}
		if (c.m_Abutment != null)
			m_Abutment = new Abutment(c.m_Abutment);
		if (c.m_Sleeve != null) {
			m_Sleeve = new CSleeve();
			m_Sleeve.setData(c.m_Sleeve);
			m_Sleeve.setAttributes(new LinkedList<>(c.m_Sleeve.getAttributes()));
		}
		// The crown is copied recursively with the same initNew flag, so its ids are reset in the
		// same way.
		if (c.m_Crown != null)
			m_Crown = new CImplant(c.m_Crown, initNew);
		if (initNew) {
			m_Implant.setImplantID(0);
			m_Implant.setImageID(0);
			if (m_Abutment != null) {
				m_Abutment.setAbutmentID(0);
				m_Abutment.setImplantID(0);
			}
			if (m_Sleeve != null) {
				m_Sleeve.setSleeveID(0);
				m_Sleeve.setImplantID(0);
			}
		}
		// The export points are assigned by reference, so the copy and the source share the same
		// Point3d objects.
		m_ExportUpperCtrl = c.m_ExportUpperCtrl;
		m_ExportLowerCtrl = c.m_ExportLowerCtrl;
		m_ExportLength = c.m_ExportLength;
		m_ExportDiam = c.m_ExportDiam;
	}

	public Implant getImplant() { return m_Implant; }
	public void setImplant(Implant implant) { m_Implant = implant; }

	public int getImplantId() { return m_Implant.getImplantID(); }
	public int getId() { return m_Implant.getImplantID(); }
	public void setId(int id) { m_Implant.setImplantID(id); }
	public int getImplantType() { return m_Implant.getImplantType(); }
	public void setType(int type) { m_Implant.setImplantType(type); }
	public void setDataPosition(int position) { m_Implant.setDataPosition(position); }

	/** @return true for the data positions an implant may have: jaws and teeth (see CSurfaceOverlay) */
	public static boolean isAllowedDataPosition(int position) {
		// A position is accepted when it falls in either inclusive range: from not defined through
		// restoration lower, or from tooth 18 through tooth 48.
		return (position >= CSurfaceOverlay.POSITION_NOT_DEFINED && position <= CSurfaceOverlay.POSITION_RESTORATION_LOWER)
				|| (position >= CSurfaceOverlay.POSITION_TOOTH_18 && position <= CSurfaceOverlay.POSITION_TOOTH_48);
	}

	public boolean isGenericCrown() { return getImplantType() == 2; }
	public boolean isIOScan() { return getImplantType() == 4; }
	public boolean isSegmentedTooth() { return getImplantType() == 5; }
	public boolean isFixationPin() { return getImplantType() == 6; }
	public boolean isSurgeryScrew() { return getImplantType() == 7; }

	/** @return true when the implant is drawn from its model file */
	public boolean isRealistic() {
		// A source file made only of whitespace counts as none, so the implant is then not drawn
		// from a model.
		return m_Implant.getSourceFile() != null && !m_Implant.getSourceFile().trim().isEmpty();
	}

	public boolean isDeleted() { return m_Implant.getStatus() == 3; }

	/** Marks the implant, its abutment, sleeve and crown removed. */
	public void delete() {
		// Removal only sets status 3 on the implant, its abutment and sleeve, and recursively on
		// its crown; nothing is taken out of any list, so the change can still be stored.
		m_Implant.setStatus(3);
		deleteAbutment();
		deleteSleeve();
		if (m_Crown != null)
			m_Crown.delete();
	}

	public boolean isVisible() { return m_Implant.getVisibility() != 0; }
	public void setVisible(boolean b) { m_Implant.setVisibility(b ? 1 : 0); }

	public boolean isDirty() {
		// Any one dirty part makes the whole implant dirty; the checks stop at the first part that
		// is dirty.
		if (m_Implant.isDirty() || (m_Abutment != null && m_Abutment.isDirty()) || (m_Sleeve != null && m_Sleeve.isDirty()))
			return true;
		for (ImplantAttrib a : m_Attribs)
			if (a.isDirty())
				return true;
		for (CRxMatrix4d m : m_Matrices)
			if (m.isDirty())
				return true;
		return false;
	}

	public void setClean() {
		m_Implant.setClean();
		if (m_Abutment != null)
			m_Abutment.setClean();
		if (m_Sleeve != null)
			m_Sleeve.setClean();
		for (ImplantAttrib a : m_Attribs)
			a.setClean();
	}

	// ---- sizes

	public double getCatalogLength() { return m_Implant.getCatalogLength() > 0 ? m_Implant.getCatalogLength() : m_Implant.getImplantLength(); }
	/**
	 * A catalogue value of 0 or less falls back to the display diameter; the length getter above
	 * falls back the same way, so catalog length 0 with implant length 10 gives 10.
	 */
	public double getCatalogDiameter() { return m_Implant.getCatalogDiam() > 0 ? m_Implant.getCatalogDiam() : m_Implant.getDisplayDiam(); }
	public double getDrillTipLength() { return m_Implant.getDrillTipLength(); }
	public double getIntraOsseousLength() { return m_Implant.getIntraOssLength(); }

	// ---- attributes

	public ImplantAttrib getImplantAttrib(int type) {
		// Returns the first attribute of the type with status 1, or null when there is none.
		for (ImplantAttrib a : m_Attribs)
			if (a.getAttribType() == type && a.getStatus() == 1)
				return a;
		return null;
	}

	public String getStringAttrib(int type) {
		ImplantAttrib a = getImplantAttrib(type);
		return a != null ? a.getStringValue() : null;
	}

	public void setImplantAttribs(LinkedList<ImplantAttrib> attribs) {
		m_Attribs = attribs != null ? attribs : new LinkedList<ImplantAttrib>();
	}

	public void removeImplantAttrib(ImplantAttrib attrib) { m_Attribs.remove(attrib); }

	/**
	 * Reuses the active attribute of the type, or appends a new one. The new attribute takes the
	 * current implant id, which is 0 while the implant is unsaved.
	 */
	private void setIntAttrib(int type, int value) {
		ImplantAttrib a = getImplantAttrib(type);
		if (a == null) {
			a = new ImplantAttrib();
			a.setAttribType(type);
			a.setImplantID(getImplantId());
			m_Attribs.add(a);
		}
		a.setIntValue(value);
	}

	public boolean isLocked() {
		ImplantAttrib a = getImplantAttrib(AT_LOCKED);
		// With no active lock attribute the implant counts as unlocked.
		return a != null && a.getIntValue() != 0;
	}

	public void setLocked(boolean locked) { setIntAttrib(AT_LOCKED, locked ? 1 : 0); }

	/** Records the id of the surface overlay this implant was converted from. */
	public void setConverted(int surfaceOverlayID) { setIntAttrib(AT_CONVERTED_FROM, surfaceOverlayID); }

	// ---- matrices

	public ArrayList<CRxMatrix4d> getCRxMatrices() { return m_Matrices; }

	public LinkedList<RxMatrix4d> getRxMatrices() {
		LinkedList<RxMatrix4d> l = new LinkedList<RxMatrix4d>();
		for (CRxMatrix4d m : m_Matrices)
			l.add(m.getRxMatrix());
		return l;
	}

	public void setRxMatrices(LinkedList<RxMatrix4d> matrices) {
		// Replaces the whole list, wrapping each record; a null argument leaves the implant with
		// no matrices.
		m_Matrices = new ArrayList<CRxMatrix4d>();
		if (matrices != null)
			for (RxMatrix4d m : matrices)
				m_Matrices.add(new CRxMatrix4d(m));
	}

	/** @return a copy of the matrix of the type, or null */
	public Matrix4d getMatrix(int type) {
		for (CRxMatrix4d m : m_Matrices)
			if (m.isType(type) && !m.isDeleted())
				return m.getMatrix();
		return null;
	}

	public void setMatrix(Matrix4d matrix, int type) {
		// Updates the first non-deleted matrix of the type in place; only when there is none is a
		// new matrix appended, tagged with this implant's id.
		for (CRxMatrix4d m : m_Matrices)
			if (m.isType(type) && !m.isDeleted()) {
				m.setMatrix(matrix);
				return;
			}
		CRxMatrix4d m = new CRxMatrix4d(matrix, type);
		m.setImplantId(getImplantId());
		m_Matrices.add(m);
	}

	// ---- abutment, sleeve, crown

	public Abutment getAbutment() { return m_Abutment; }
	public void setAbutment(Abutment abutment) { m_Abutment = abutment; }
	/**
	 * A removed abutment, status 3, stays attached but no longer counts.
	 */
	public boolean hasAbutment() { return m_Abutment != null && m_Abutment.getStatus() != 3; }

	public void deleteAbutment() {
		if (m_Abutment != null)
			m_Abutment.setStatus(3);
	}

	public CSleeve getSleeve() { return m_Sleeve; }
	public void setSleeve(CSleeve sleeve) { m_Sleeve = sleeve; }
	public boolean hasSleeve() { return m_Sleeve != null && m_Sleeve.getStatus() != 3; }

	public void deleteSleeve() {
		if (m_Sleeve != null)
			m_Sleeve.setStatus(3);
	}

	public CImplant getCrown() { return m_Crown; }
	public void setCrown(CImplant crown) { m_Crown = crown; }
	/**
	 * The crown counts as present only while it is not removed, so after removeCrown the reference
	 * is kept but this returns false.
	 */
	public boolean hasCrown() { return m_Crown != null && !m_Crown.isDeleted(); }

	public void removeCrown() {
		if (m_Crown != null)
			m_Crown.delete();
	}

	// ---- export values

	public Point3d getExportUpperCtrl() { return m_ExportUpperCtrl; }
	public Point3d getExportLowerCtrl() { return m_ExportLowerCtrl; }

	public void setExportCtrlPnts(Point3d upper, Point3d lower) {
		m_ExportUpperCtrl = upper;
		m_ExportLowerCtrl = lower;
	}

	public double getExportLength() { return m_ExportLength; }
	public void setExportLength(double v) { m_ExportLength = v; }
	public double getExportDiam() { return m_ExportDiam; }
	public void setExportDiam(double v) { m_ExportDiam = v; }

	/** @return e.g. "12: Maker Line Model 4.1x10.0 (tooth 36)" for log lines */
	public String toStringShort() {
		// Locale.ROOT keeps a dot as the decimal mark in any default locale; diameter 4.1 and
		// length 10 print as " 4.1x10.0".
		return getImplantId() + ": " + m_Implant.getManufacturer() + " " + m_Implant.getProductLine() + " "
				+ m_Implant.getModel() + String.format(java.util.Locale.ROOT, " %.1fx%.1f", getCatalogDiameter(), getCatalogLength())
				+ " (tooth " + m_Implant.getToothNumber() + ")";
	}
}
