/*
 * Slice model of the TMJ sub-module: the axial view (TA) and, for each condyle, the sections laid
 * on its PA line: PA sections (PAR/PAL) run along the line and are stepped across it, cross
 * sections (CR/CL) run across the line and are stepped along it. Each section is a point set
 * (corner, end of the width edge, end of the height edge) through the full volume height. Moving
 * or turning a PA line recomputes its sections and fires event 33 with the side ("R"/"L"); with
 * the lock mode on, the other side follows mirrored.
 */
package torrotor.tmj;

import java.util.ArrayList;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceView;
import torrotor.ui.CubeOrientation;

public class SliceModelTMJ extends SliceModel {

	/** Half the width of the sections across the PA line, mm. */
	private static final double HALF_SECTION_WIDTH_MM = 10.0;
	/** Length of a new default PA line, mm. */
	private static final double DEFAULT_PA_LENGTH_MM = 20.0;

	private PA2D m_RightPA;
	private PA2D m_LeftPA;
	private boolean m_LockMode = false;
	private ArrayList<RxVector3[]> m_RightPASections = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]> m_LeftPASections = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]> m_RightSections = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]> m_LeftSections = new ArrayList<RxVector3[]>();

	public SliceModelTMJ(ImageController c) {
		super(c, false, Constant3D.TMJ_UIKEY);
		// the TMJ screen shows the volume through the panoramic orientation (as its UI does)
		m_Orientations = m_ImageController.getPanoramicOrientations();
		for (CubeOrientation orientation : m_Orientations) {
			if (orientation != null) {
				orientation.addSliceController(this);
			}
		}
		m_Orientation = m_Orientations[0];
		setDefaultViews();
	}

	/** A new image gets the default PA lines, laid on its own size. */
	@Override
	public void resetData(String key) {
		m_RightPA = null;
		m_LeftPA = null;
		super.resetData(key);
	}

	@Override
	protected void setDefaultViews() {
		for (String key : new String[] { Constant3D.TA, Constant3D.PAR, Constant3D.PAL, Constant3D.CR, Constant3D.CL }) {
			if (m_SliceViews.get(key) == null) {
				m_SliceViews.put(key, new SliceView(key));
			}
		}
	}

	private double pixelSize() {
		double p = m_ImageController.getPixelSizeMM();
		return (p > 0) ? p : 1.0;
	}

	/** Places default PA lines over the condyle regions when none is set. */
	private void ensurePAs() {
		if (m_RightPA != null && m_LeftPA != null) {
			return;
		}
		double sx = m_ImageController.getSizeX(), sy = m_ImageController.getSizeY();
		double half = 0.5 * DEFAULT_PA_LENGTH_MM / pixelSize();
		double y = 0.7 * sy;
		m_RightPA = new PA2D(0.25 * sx - half, y, 0.25 * sx + half, y, "R");
		m_LeftPA = new PA2D(0.75 * sx - half, y, 0.75 * sx + half, y, "L");
		updateSections(m_RightPA);
		updateSections(m_LeftPA);
		m_SliceViews.get(Constant3D.TA).setSlice(m_ImageController.getSizeZ() / 2);
	}

	private void updateSections(PA2D pa) {
		double[] e = pa.getEndPoints();
		double len = pa.getLength();
		if (len < 1e-6) {
			return;
		}
		double ux = (e[2] - e[0]) / len, uy = (e[3] - e[1]) / len;
		double nx = -uy, ny = ux;
		double half = HALF_SECTION_WIDTH_MM / pixelSize();
		double h = m_ImageController.getSizeZ();
		ArrayList<RxVector3[]> pa_ = new ArrayList<RxVector3[]>();
		for (int j = (int) -half; j <= (int) half; j++) {
			RxVector3 corner = new RxVector3(e[0] + nx * j, e[1] + ny * j, 0);
			RxVector3 wEnd = new RxVector3(e[2] + nx * j, e[3] + ny * j, 0);
			pa_.add(new RxVector3[] { corner, wEnd, new RxVector3(corner.x, corner.y, h) });
		}
		ArrayList<RxVector3[]> cross = new ArrayList<RxVector3[]>();
		for (int i = 0; i <= (int) len; i++) {
			double px = e[0] + ux * i, py = e[1] + uy * i;
			RxVector3 corner = new RxVector3(px - nx * half, py - ny * half, 0);
			RxVector3 wEnd = new RxVector3(px + nx * half, py + ny * half, 0);
			cross.add(new RxVector3[] { corner, wEnd, new RxVector3(corner.x, corner.y, h) });
		}
		if (pa.isRight()) {
			m_RightPASections = pa_;
			m_RightSections = cross;
			centreSlice(Constant3D.PAR, pa_.size());
			centreSlice(Constant3D.CR, cross.size());
		} else {
			m_LeftPASections = pa_;
			m_LeftSections = cross;
			centreSlice(Constant3D.PAL, pa_.size());
			centreSlice(Constant3D.CL, cross.size());
		}
	}

	private void centreSlice(String key, int count) {
		SliceView v = m_SliceViews.get(key);
		if (v.getSlice() < 0 || v.getSlice() >= count || v.getSlice() == 0) {
			v.setSlice(count / 2);
		}
	}

	@Override
	public int getDataRange(String module) {
		ensurePAs();
		if (Constant3D.PAR.equals(module)) {
			return m_RightPASections.size();
		} else if (Constant3D.PAL.equals(module)) {
			return m_LeftPASections.size();
		} else if (Constant3D.CR.equals(module)) {
			return m_RightSections.size();
		} else if (Constant3D.CL.equals(module)) {
			return m_LeftSections.size();
		}
		return m_ImageController.getSizeZ();
	}

	@Override
	public double getCurrentSlice(String module) {
		ensurePAs();
		return super.getCurrentSlice(module);
	}

	public ArrayList<RxVector3[]> getRendRotatedRightPASections() {
		ensurePAs();
		return m_RightPASections;
	}

	public ArrayList<RxVector3[]> getRendRotatedLeftPASections() {
		ensurePAs();
		return m_LeftPASections;
	}

	public ArrayList<RxVector3[]> getRendRotatedRightSections() {
		ensurePAs();
		return m_RightSections;
	}

	public ArrayList<RxVector3[]> getRendRotatedLeftSections() {
		ensurePAs();
		return m_LeftSections;
	}

	/** @return width of the right PA sections (the PA line length), mm */
	public double getRightPASectionWidth() {
		ensurePAs();
		return m_RightPA.getLength() * pixelSize();
	}

	public double getLeftPASectionWidth() {
		ensurePAs();
		return m_LeftPA.getLength() * pixelSize();
	}

	/** @return width of the right cross sections, mm */
	public double getRightSectionWidth() {
		return 2 * HALF_SECTION_WIDTH_MM;
	}

	public double getLeftSectionWidth() {
		return 2 * HALF_SECTION_WIDTH_MM;
	}

	/** With the lock on, moving or turning one side moves the other side mirrored. */
	public void setTMJLockMode(boolean locked) {
		m_LockMode = locked;
	}

	public void rotateRightPA(double da) {
		ensurePAs();
		m_RightPA.rotate(da);
		if (m_LockMode) {
			m_LeftPA.rotate(-da);
		}
		changed(true);
	}

	public void rotateLeftPA(double da) {
		ensurePAs();
		m_LeftPA.rotate(da);
		if (m_LockMode) {
			m_RightPA.rotate(-da);
		}
		changed(false);
	}

	public void translateRight(double dx, double dy) {
		ensurePAs();
		m_RightPA.translate(dx, dy);
		if (m_LockMode) {
			m_LeftPA.translate(-dx, dy);
		}
		changed(true);
	}

	public void translateLeft(double dx, double dy) {
		ensurePAs();
		m_LeftPA.translate(dx, dy);
		if (m_LockMode) {
			m_RightPA.translate(-dx, dy);
		}
		changed(false);
	}

	private void changed(boolean right) {
		updateSections(m_RightPA);
		updateSections(m_LeftPA);
		fireSliceChangeEvent(33, true, m_LockMode ? null : (right ? "R" : "L"));
	}

	/** Editing of the PA lines ended: both sides' sections are final. */
	public void PAEditDone() {
		ensurePAs();
		fireSliceChangeEvent(31, false);
	}

	public void setNewPA(PA2D pa) {
		ensurePAs();
		if (pa.isRight()) {
			m_RightPA = new PA2D(pa);
		} else {
			m_LeftPA = new PA2D(pa);
		}
		updateSections(pa.isRight() ? m_RightPA : m_LeftPA);
		fireSliceChangeEvent(33, false, pa.getSide());
	}

	public void createNewPA(double x0, double y0, double x1, double y1, String side) {
		setNewPA(new PA2D(x0, y0, x1, y1, side));
	}

	/** @return end points x0, y0, x1, y1 of the PA line of the side of moduleKey */
	public double[] getPAEndPoints(String moduleKey) {
		ensurePAs();
		boolean right = Constant3D.PAR.equals(moduleKey) || Constant3D.CR.equals(moduleKey) || "R".equals(moduleKey);
		return (right ? m_RightPA : m_LeftPA).getEndPoints();
	}

	/** @return section slice of the view moduleKey as {corner, width end, height end}, or null */
	public RxVector3[] getSection(String moduleKey, int slice) {
		ArrayList<RxVector3[]> list = Constant3D.PAR.equals(moduleKey) ? getRendRotatedRightPASections()
				: Constant3D.PAL.equals(moduleKey) ? getRendRotatedLeftPASections()
						: Constant3D.CR.equals(moduleKey) ? getRendRotatedRightSections()
								: Constant3D.CL.equals(moduleKey) ? getRendRotatedLeftSections() : null;
		return (list != null && slice >= 0 && slice < list.size()) ? list.get(slice) : null;
	}
}
