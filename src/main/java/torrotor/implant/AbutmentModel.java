/*
 * An abutment on an implant: an implant-like cylinder between two control points, placed on the
 * implant head, with its own abutment record (library entry, length, implant overlap, source
 * file). It is realistic when a model file is named and "generated" when its voxel shape was
 * made for this patient instead of coming from the library.
 */
package torrotor.implant;

import java.awt.Color;

import javax.vecmath.Point3d;

import torrotor.ui.CubeOrientation;

import sellemex.melmetra.Abutment;
import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;

public class AbutmentModel extends ImplantModel {

	/** Diameter of an abutment without library data, in mm. */
	private static final double DEFAULT_DIAMETER_MM = 4.0;

	private Abutment m_AbutmentRecord;
	private boolean m_GeneratedAbutment;

	/**
	 * From a stored abutment record; the control points are set afterwards from the implant.
	 *
	 * @param generated true for a patient-made (generated) shape
	 */
	public AbutmentModel(Abutment abutment, double pixelSize, boolean generated) {
		super(0, Color.LIGHT_GRAY, new Point3d(), new Point3d(0, 0, abutment.getAbutmentLength() / pixelSize),
				abutment.getAbutmentLength() / pixelSize, DEFAULT_DIAMETER_MM / pixelSize, pixelSize);
		m_AbutmentRecord = new Abutment(abutment);
		m_GeneratedAbutment = generated;
	}

	/** A new abutment of the library entry between the two points. */
	public AbutmentModel(int imageId, CAbutmentLib lib, Point3d pnt1, Point3d pnt2, double pixelSize) {
		super(imageId, lib.getColor(), pnt1, pnt2, lib.getAbutmentLength() / pixelSize, lib.getDisplayDiameter() / pixelSize, pixelSize);
		m_AbutmentRecord = new Abutment();
		match(lib);
	}

	/** A new generated abutment from the record and its voxel shape. */
	public AbutmentModel(Abutment abutment, IVoxelSource voxelSource, Point3d pnt1, Point3d pnt2, double pixelSize,
			CubeOrientation orientation) {
		super(0, Color.LIGHT_GRAY, pnt1, pnt2, abutment.getAbutmentLength() / pixelSize, DEFAULT_DIAMETER_MM / pixelSize, pixelSize);
		m_AbutmentRecord = new Abutment(abutment);
		m_GeneratedAbutment = true;
		if (voxelSource != null) {
			m_VoxelSource = voxelSource;
		}
	}

	public Abutment getAbutment() {
		return m_AbutmentRecord;
	}

	/** Takes the stored record, e.g. when a plan state is restored. */
	public void loadAbutment(Abutment abutment) {
		m_AbutmentRecord = new Abutment(abutment);
		emptyAll2DCache();
	}

	/** Takes the ids and data the record got when it was saved. */
	public void update(Abutment abutment) {
		m_AbutmentRecord = new Abutment(abutment);
	}

	/** Becomes the library abutment, keeping its place. */
	public void match(CAbutmentLib lib) {
		Abutment a = m_AbutmentRecord;
		a.setAbutmentLibID(lib.getExternalId());
		a.setAbutmentType(lib.getAbutmentType());
		a.setManufacturer(lib.getManufacturer());
		a.setProductLine(lib.getProductLine());
		a.setModel(lib.getModel());
		a.setSourceFile(lib.getSourceFile());
		a.setAbutmentLength(lib.getAbutmentLength());
		a.setImplantOverlap(lib.getImplantOverlap());
		m_Color = lib.getColor();
		emptyAll2DCache();
	}

	/** Becomes the given (e.g. generated) abutment, keeping its place. */
	public void match(Abutment abutment, CubeOrientation orientation) {
		m_AbutmentRecord = new Abutment(abutment);
		emptyAll2DCache();
	}

	/** Length in voxels. */
	public double getLength() {
		return m_AbutmentRecord.getAbutmentLength() / m_PixelSize;
	}

	@Override
	public void setGenerated(boolean generated) {
		m_GeneratedAbutment = generated;
	}

	@Override
	public boolean isGenerated() {
		return m_GeneratedAbutment;
	}

	@Override
	public boolean isRealistic() {
		String file = m_AbutmentRecord != null ? m_AbutmentRecord.getSourceFile() : null;
		return file != null && !file.isEmpty();
	}

	@Override
	public String getSourceFile() {
		return m_AbutmentRecord != null ? m_AbutmentRecord.getSourceFile() : null;
	}

	@Override
	public int getLibraryId() {
		return m_AbutmentRecord != null ? m_AbutmentRecord.getAbutmentLibID() : 0;
	}

	/** The outline on an orthogonal plane, kept in the projection cache. */
	public Implant2D get2DPlaneProjection(String moduleKey, CubeOrientation orientation, int slice) {
		return get2DPlaneProjection(true, moduleKey, orientation, slice);
	}

	@Override
	public OverlayType getOverlayType() {
		return OverlayType.ABUTMENT;
	}

	@Override
	public boolean isImplant() {
		return false;
	}

	@Override
	public boolean isAbutment() {
		return true;
	}
}
