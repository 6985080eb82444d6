/*
 * A guide sleeve on an implant: a cylinder between two control points on the implant axis, with
 * its sleeve record (height, drill key height, offset from the implant, cut) and the library
 * entry it came from. The offset can be stepped through the offsets the library allows for the
 * implant.
 */
package torrotor.implant;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

import sellemex.melmetra.SleeveLibAttr;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;

public class SleeveModel extends ImplantModel {

	/** Outer diameter of a sleeve without data, in mm. */
	private static final double DEFAULT_DIAMETER_MM = 5.0;

	private CSleeve m_SleeveRecord;
	private CSleeveLib m_SleeveLib;
	private Vector<ValidSleeveStep> m_Offsets = new Vector<ValidSleeveStep>();
	private LinkedList<SleeveLibAttr> m_Attributes = new LinkedList<SleeveLibAttr>();

	/** From a stored sleeve; the control points are set afterwards from the implant. */
	public SleeveModel(CSleeve sleeve, double pixelSize, boolean generated) {
		super(0, new Color(sleeve.getColor(), true), new Point3d(), new Point3d(0, 0, sleeve.getTotalHeight() / pixelSize),
				sleeve.getTotalHeight() / pixelSize, diameter(sleeve.getOuterDiam()) / pixelSize, pixelSize);
		m_SleeveRecord = sleeve;
	}

	/** A new sleeve of the library entry between the two points. */
	public SleeveModel(CSleeveLib lib, Point3d pnt1, Point3d pnt2, double pixelSize) {
		super(0, lib.getColor(), pnt1, pnt2, lib.getTotalHeight() / pixelSize, DEFAULT_DIAMETER_MM / pixelSize, pixelSize);
		m_SleeveRecord = new CSleeve();
		match(lib, pnt1, pnt2);
	}

	private static double diameter(double outer) {
		return outer > 0 ? outer : DEFAULT_DIAMETER_MM;
	}

	public CSleeve getSleeve() {
		return m_SleeveRecord;
	}

	/** Takes the ids and data the record got when it was saved. */
	public void update(CSleeve sleeve) {
		m_SleeveRecord = sleeve;
	}

	public CSleeveLib getCSleeveLib() {
		return m_SleeveLib;
	}

	public void setCSleeveLib(CSleeveLib lib) {
		m_SleeveLib = lib;
	}

	/** Becomes the library sleeve between the two points. */
	public void match(CSleeveLib lib, Point3d pnt1, Point3d pnt2) {
		m_SleeveLib = lib;
		CSleeve s = m_SleeveRecord;
		s.setExternalID(lib.getExternalId());
		s.setManufacturer(lib.getManufacturer());
		s.setProductLine(lib.getProductLine());
		s.setModel(lib.getModel());
		s.setColor(lib.getColor().getRGB());
		s.setTotalHeight(lib.getTotalHeight());
		m_Color = lib.getColor();
		setCtrlPnts(pnt1, pnt2);
		emptyAll2DCache();
	}

	public double getTotalHeight() {
		return m_SleeveRecord.getTotalHeight();
	}

	public double getDrillKeyHeight() {
		return m_SleeveRecord.getDrillKeyHeight();
	}

	/** Distance of the sleeve from the implant head, in mm. */
	public double getImplantOffset() {
		return m_SleeveRecord.getImplantOffset();
	}

	/** Length in voxels. */
	public double getLength() {
		return m_SleeveRecord.getTotalHeight() / m_PixelSize;
	}

	@Override
	public double getRealLength() {
		return getLength();
	}

	/**
	 * The offsets the sleeve may take on this implant.
	 *
	 * @param selectFirst take the first offset (and its drill key height) at once
	 */
	public void setImplantSleeveOffsets(Vector<ValidSleeveStep> offsets, double implantLength, double drillTipLength, boolean selectFirst) {
		m_Offsets = offsets != null ? offsets : new Vector<ValidSleeveStep>();
		if (selectFirst && !m_Offsets.isEmpty()) {
			m_SleeveRecord.setImplantOffset(m_Offsets.get(0).getOffset());
			m_SleeveRecord.setDrillKeyHeight(m_Offsets.get(0).getDrillKeyHeight());
		}
	}

	public void setSleeveAttributes(LinkedList<SleeveLibAttr> attributes) {
		m_Attributes = attributes != null ? attributes : new LinkedList<SleeveLibAttr>();
	}

	public LinkedList<SleeveLibAttr> getSleeveAttributes() {
		return m_Attributes;
	}

	/** Steps to the next smaller allowed offset; false when there is none. */
	public boolean setLowerImplantOffset() {
		return stepOffset(-1);
	}

	/** Steps to the next larger allowed offset; false when there is none. */
	public boolean setUpperImplantOffset() {
		return stepOffset(1);
	}

	private boolean stepOffset(int dir) {
		double current = getImplantOffset();
		ValidSleeveStep best = null;
		for (ValidSleeveStep s : m_Offsets) {
			double d = (s.getOffset() - current) * dir;
			if (d > 1e-6 && (best == null || d < (best.getOffset() - current) * dir)) {
				best = s;
			}
		}
		if (best == null) {
			return false;
		}
		m_SleeveRecord.setImplantOffset(best.getOffset());
		m_SleeveRecord.setDrillKeyHeight(best.getDrillKeyHeight());
		return true;
	}

	@Override
	public String getSourceFile() {
		return m_SleeveLib != null ? m_SleeveLib.getSourceFile() : null;
	}

	@Override
	public boolean isRealistic() {
		String file = getSourceFile();
		return file != null && !file.isEmpty();
	}

	@Override
	public int getLibraryId() {
		return m_SleeveRecord != null ? m_SleeveRecord.getExternalID() : 0;
	}

	/** The outline on an orthogonal plane, kept in the projection cache. */
	public Implant2D get2DPlaneProjection(String moduleKey, CubeOrientation orientation, int slice) {
		return get2DPlaneProjection(true, moduleKey, orientation, slice);
	}

	@Override
	public OverlayType getOverlayType() {
		return OverlayType.SLEEVE;
	}

	@Override
	public boolean isImplant() {
		return false;
	}

	@Override
	public boolean isSleeve() {
		return true;
	}

	@Override
	public String toStringShort() {
		return "Sleeve " + (m_SleeveLib != null ? m_SleeveLib.toStringShort() : m_SleeveRecord.getModel()) + " offset "
				+ getImplantOffset();
	}
}
