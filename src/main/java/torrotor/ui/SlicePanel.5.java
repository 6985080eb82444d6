/*
 * Turns mouse input on one 2D slice view of a 3D volume into changes of the shared cube
 * orientation, the crop box and the reference slice positions. Pointer positions go through the
 * same chain of steps: the panel offsets m_Xoffset/m_Yoffset are removed, the result is divided by
 * m_ScaleFactor and mirrored by m_WDir/m_HDir when needed. When the cross is rotated, the point is
 * also permuted and passed through getUncrossRotatedPnt. Results go to m_ActionController, mostly
 * as sliceChange calls for the planes other than this panel's own. The crop handler relies on
 * field state kept between drag events, and the focus methods cast m_Orientation to
 * CrossCubeOrientation.
 */
package torrotor.ui;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.surgery.SurgerySlicePanel;
import torrotor.tools.CoordinateSystemHelpers;

import ralradex.tools.RxLogWriter;
import sellemex.types_3d.Constant3D;

public class SlicePanel extends AbstractSlicePanel {

	/**
	 * Segmentation images; all three are cleared together whenever focusOnPoint moves the slices.
	 */
	private BufferedImage m_JawSegmentationLimitingImage;
	private BufferedImage m_UpperJawSegmentationImage;
	private BufferedImage m_LowerJawSegmentationImage;

	/**
	 * Crop origin in data units (screen position less the panel offset, times zoom over scale,
	 * minus the orientation's crop offset), then the same origin in panel pixels with BORDER
	 * added.
	 */
	double m_InitCropX;
	double m_InitCropY;
	double m_InitCropScreenX;
	double m_InitCropScreenY;

	/**
	 * Crop size in data units and in screen pixels, derived with the same zoom-over-scale factor
	 * as the origin.
	 */
	double m_CropX;
	double m_CropY;
	double m_CropScreenX;
	double m_CropScreenY;
	/**
	 * When true, a crop drag moves the whole box by the pointer's step; when false, it sizes the
	 * box from the first mouse point.
	 */
	boolean m_CropDrag;
	/**
	 * Corner used to rebuild m_FirstMousePoint when a crop drag arrives without one.
	 */
	double m_CropResizeX;
	double m_CropResizeY;

	@Override
	protected void handleMouseClick(UserActionAdapter e) {
		// mode 27: a left click picks a point in ceph mode
		if (m_CurrentActionMode == 27 && e.isLeftDown()) {
			onPointPickedInCephMode(e.getPoint());
		}
	}

	/**
	 * Maps a panel point on the current slice m_Slice to voxel coordinates through the shared
	 * helper, using this panel's module key and orientation.
	 */
	protected Point3d convertTo3D(Point pnt) {
		Point3d voxelPoint = CoordinateSystemHelpers
				.convertSlicePlanePointTo3DImageCoordinates(new Point2d(pnt.x,
						pnt.y), m_Slice, m_ModuleKey, m_Orientation);
		return voxelPoint;
	}

	/**
	 * Rotates the cube about this panel's axis by the angular step between the previous and
	 * current pointer, as measured by getAngle, then stores the current point for the next event.
	 * Example of the wrap below: a0 = 3.0 and a1 = -3.0 give da = -6.0, which is below -PI, so da
	 * becomes 2PI - 6.0 ≈ 0.28, a small turn instead of almost a full one.
	 */
	public void handleCubeRotationDrag(UserActionAdapter e) {
		double a0 = getAngle(m_LastMousePoint);
		double a1 = getAngle(e.getPoint());
		double da = a1 - a0;
		// normalize the angle difference into [-PI, PI]
		while (da > Math.PI * 2) {
			da = da - Math.PI * 2;
		}
		while (da < -Math.PI * 2) {
			da = da + Math.PI * 2;
		}
		if (da > Math.PI)
			da = -Math.PI * 2 + da;
		if (da < -Math.PI)
			da = Math.PI * 2 + da;
		// Every axis except Y receives the negated step.
		if (m_Dir != CubeOrientation.DIR_Y) {
				m_Orientation.rotate(m_Dir, -da, true);
		} else {
				m_Orientation.rotate(m_Dir, da, true);
		}
		m_Orientation.cubeTurned(true, m_ModuleKey);
		// Only action mode 2 also marks the cube as explored.
		if (m_CurrentActionMode == 2) {
			m_Orientation.cubeExplored(true);	
		}
		m_LastMousePoint = e.getPoint();
	}

	/**
	 * Turns a drag into crop-box updates on m_ActionController, either moving the box or sizing it
	 * from the press point; cropAreaChanged fires only when the clamped pointer differs from that
	 * point.
	 */
	public void handleCropDrag(UserActionAdapter e) {
		// Without a recorded press point, the anchor is rebuilt from m_CropResizeX/Y less BORDER,
		// so sizing continues from that corner.
		if (m_FirstMousePoint == null) {
			RxLogWriter.LOG.debug("SlicePanel:handleCropDrag:m_FirstMousePoint == null");
			m_FirstMousePoint = new Point2D.Double();
			m_FirstMousePoint.x = m_CropResizeX - SlicePanel.BORDER;
			m_FirstMousePoint.y = m_CropResizeY - SlicePanel.BORDER;
		}
		int px = e.getPoint().x;
		int py = e.getPoint().y;
		// Clamps the pointer to the drawn image: with width 200, scale 2 and m_Xoffset 10, px
		// stays within 10..409.
		if (px < m_Xoffset)
			px = m_Xoffset;
		if (py < m_Yoffset)
			py = m_Yoffset;
		if (px >= m_Image.getWidth() * m_ScaleFactor + m_Xoffset)
			px = (int) (m_Image.getWidth() * m_ScaleFactor + m_Xoffset) - 1;
		if (py >= m_Image.getHeight() * m_ScaleFactor + m_Yoffset)
			py = (int) (m_Image.getHeight() * m_ScaleFactor + m_Yoffset) - 1;
		// Size in screen pixels measured from the anchor; if both are zero, no update is sent.
		double cropDx = px - BORDER - m_FirstMousePoint.x;
		double cropDy = py - BORDER - m_FirstMousePoint.y;
		if (cropDx != 0 || cropDy != 0) {
			double xoff = m_Orientation.getCropOffsetX(m_Dir);
			double yoff = m_Orientation.getCropOffsetY(m_Dir);
			if (m_CropDrag) {
				// The first move event has no previous point, so its step is zero.
				if (m_LastCropMousePoint == null)
					m_LastCropMousePoint = new Point(e.getPoint());
				int dragDx = e.getX() - m_LastCropMousePoint.x;
				int dragDy = e.getY() - m_LastCropMousePoint.y;
				m_LastCropMousePoint = new Point(e.getPoint());

				Point2d sco = m_ActionController.getScreenCropOrigin(m_Dir);
				double screencroporiginx = sco.x;
				double screencroporiginy = sco.y;
				// The controller's screen origin is turned back into panel coordinates and shifted
				// by the step, then converted to data units; for example, screen x 110 with offset
				// 10, zoom 1 and scale 2 gives 50 minus xoff.
				screencroporiginx += m_Xoffset;
				screencroporiginx -= SlicePanel.BORDER;
				screencroporiginx += dragDx;
				screencroporiginy += m_Yoffset;
				screencroporiginy -= SlicePanel.BORDER;
				screencroporiginy += dragDy;
				m_InitCropX = (((screencroporiginx - m_Xoffset) * m_ZoomFactor) / m_ScaleFactor)
						- xoff;
				m_InitCropY = (((screencroporiginy - m_Yoffset) * m_ZoomFactor) / m_ScaleFactor)
						- yoff;
				m_InitCropScreenX = screencroporiginx + SlicePanel.BORDER
						- m_Xoffset;
				m_InitCropScreenY = screencroporiginy + SlicePanel.BORDER
						- m_Yoffset;

				// In this branch only setCropInit reaches the controller; the size computed here
				// stays in the fields.
				Point2d scdims = m_ActionController
						.getScreenCropDimensions(m_Dir);
				double screencropwidth = scdims.x;
				double screencropheight = scdims.y;
				screencropwidth -= SlicePanel.BORDER;
				screencropheight -= SlicePanel.BORDER;
				screencropwidth += dragDx;
				screencropheight += dragDy;
				m_CropX = (screencropwidth * m_ZoomFactor) / m_ScaleFactor;
				m_CropY = (screencropheight * m_ZoomFactor) / m_ScaleFactor;
				m_CropScreenX = (screencropwidth + SlicePanel.BORDER);
				m_CropScreenY = (screencropheight + SlicePanel.BORDER);
				m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
						m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor
								/ m_ScaleFactor);
			} else {
				// Sizing from the press point: the origin is the press point and the size is the
				// pointer distance times zoom over scale; both size and origin are sent.
				m_InitCropX = (((m_FirstMousePoint.x - m_Xoffset) * m_ZoomFactor) / m_ScaleFactor)
						- xoff;
				m_InitCropY = (((m_FirstMousePoint.y - m_Yoffset) * m_ZoomFactor) / m_ScaleFactor)
						- yoff;
				m_InitCropScreenX = m_FirstMousePoint.x + SlicePanel.BORDER
						- m_Xoffset;
				m_InitCropScreenY = m_FirstMousePoint.y + SlicePanel.BORDER
						- m_Yoffset;
				m_CropX = (cropDx * m_ZoomFactor) / m_ScaleFactor;
				m_CropY = (cropDy * m_ZoomFactor) / m_ScaleFactor;
				m_CropScreenX = cropDx + SlicePanel.BORDER;
				m_CropScreenY = cropDy + SlicePanel.BORDER;
				m_ActionController.setCropDx(m_Dir, m_CropX, m_CropY,
						m_CropScreenX, m_CropScreenY);
				m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
						m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor
								/ m_ScaleFactor);
			}
			m_ActionController.cropAreaChanged(false);
		}

	}

	/**
	 * Shows the tool popup only for panels that are not a SurgerySlicePanel, only when nothing is
	 * attached and only when m_AllowToolPop is set. The event point is converted from m_Painter's
	 * coordinates to screen coordinates before it goes to the cube container.
	 */
	@Override
	public void handlePopUp(MouseEvent me) {
		if (this instanceof SurgerySlicePanel) {
	
		} else {
			if (!m_Attached) {
				if (m_AllowToolPop) {
					Point p = me.getPoint();
					SwingUtilities.convertPointToScreen(p, m_Painter);
					m_CubeContainer.showPopup(p, this);
				}
			}
		}
	}

	/**
	 * Highlights this panel's index, m_Position plus m_Focus, in the controller; exiting resets it
	 * to -1 and repaints.
	 */
	@Override
	public void handleMouseEntering() {
		m_MouseOn = true;
		m_ActionController.setHighlightedIndex(m_Position + m_Focus,
				m_ModuleKey);
		
	}

	@Override
	public void handleMouseExiting() {
		m_MouseOn = false;
		m_ActionController.setHighlightedIndex(-1, m_ModuleKey);

		m_Painter.repaint();
	}

	/**
	 * Handles a press outside any modal tool and returns true when the press was consumed. A right
	 * press while an airways tool exists counts as consumed even if nothing else happens.
	 */
	@Override
	public boolean handleModelessPress(UserActionAdapter e) {
		boolean inGear = false;
		if ((m_AirwaysTool != null) && e.isRightDown()) {
			inGear = true;
		}
		if (isBasicMode(e)) {
			Point pnt = e.getPoint();
			pnt.x -= m_Xoffset;
			pnt.y -= m_Yoffset;
			// On a double click on an attached object, types 5 and 6 detach and open a dialog when
			// the point hits them. Types 11 and 12 switch on region growing without a hit test.
			if (m_AttachedObject != null && e.getClickCount() > 1) {
				int type = m_AttachedObject.getType();
				if ((type == 6 || type == 5)
						&& m_AttachedObject.contains(pnt, m_ScaleFactor, 0)) {
					m_AttachedObject.setAttached(false);
					m_Painter.repaint();
					openDialog();
					inGear = true;
				} else if (type == 11 || type == 12) {
					m_ActionController.setRegionGrowMode(true);
					inGear = true;
				}
			}
			// Ctrl on an activated attached object copies its value text to the system clipboard
			// and skips all other handling.
			if (e.isControlDown() && (m_AttachedObject != null)
					&& (m_AttachedObject.activated())) {
				String myString = m_AttachedObject.getValue();
				StringSelection stringSelection = new StringSelection(myString);
				Clipboard clpbrd = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				clpbrd.setContents(stringSelection, null);
				inGear = true;
			} else {
				pnt = e.getPoint();
				// Image pixel coordinates: the offsets are removed and the result is divided by
				// the scale, then mirrored when the axis runs backwards; for example, a size of
				// 512 turns x 100 into 412.
				pnt.x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor);
				pnt.y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
				if (m_WDir < 0)
					pnt.x = m_Orientation.getSize(m_Orientation
							.getWidthDir(m_Dir))
							- pnt.x;

				if (m_HDir < 0)
					pnt.y = m_Orientation.getSize(m_Orientation
							.getHeightDir(m_Dir))
							- pnt.y;
				// The airways drag gets the first chance; only if it returns false does the press
				// activate objects, using unscaled panel coordinates rebuilt from the event.
				if (handleAirwaysDrag(pnt, true) == false) {
					pnt = e.getPoint();
					pnt.x -= m_Xoffset;
					pnt.y -= m_Yoffset;
					activateObject(pnt, e.isShiftDown(), e.isRightDown());
					if (m_Attached) {
						m_Painter.setCursor(crossHairCursor);
						inGear = true;
					} else if (e.isLeftDown()) {
						changeRefSlices(pnt);
						inGear = true;
					} else if (e.isRightDown() && rotateCursor != null) {
						m_Painter.setCursor(rotateCursor);
					}
				} 
			}
		}
		return inGear;
	}

	/**
	 * Moves all three reference slices to a volume point. The point is shifted by how far the
	 * DIR_X view's center lies from the volume's middle: center.y against Y for x, center.z
	 * against Z for y and center.x against X for z. For example, a Y size of 400 and center.y 220
	 * subtract 20 from x. The passed point itself is modified.
	 */
	public void focusOnPoint(Point3d pnt) {
		Vector3d center = m_Orientation
				.getCenter(CrossCubeOrientation.DIR_X);
		Point3d pnt2 = pnt;
		double defCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
		double defCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;
		pnt2.x -= center.y - defCenterY;
		pnt2.y -= center.z - defCenterZ;
		double defCenterX = m_Orientation.getSize(CrossCubeOrientation.DIR_X) / 2.0;
		pnt2.z -= center.x - defCenterX;

		Point3d p1 = new Point3d(calcRefSlices(new Point3d(pnt2.x, pnt2.y,
				pnt2.z)));
		boolean changeOn = false;
		// When cross-rotated, coronal takes y, axial takes z and sagittal takes x; otherwise
		// coronal takes x, axial y and sagittal z.
		if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
			m_ActionController.sliceChange(Constant3D
					.getCoronalOfThisModule(m_ModuleKey), p1.y, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getAxialOfThisModule(m_ModuleKey), p1.z, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getSagittalOfThisModule(m_ModuleKey), p1.x, changeOn);
		} else {
			m_ActionController.sliceChange(Constant3D
					.getCoronalOfThisModule(m_ModuleKey), p1.x, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getAxialOfThisModule(m_ModuleKey), p1.y, changeOn);
			m_ActionController.sliceChange(Constant3D
					.getSagittalOfThisModule(m_ModuleKey), p1.z, changeOn);
		}
		m_JawSegmentationLimitingImage = null;
		m_UpperJawSegmentationImage = null;
		m_LowerJawSegmentationImage = null;
		
	}

	/**
	 * When the cross is rotated, reorders the point for getUncrossRotatedPnt according to this
	 * panel's axis: (z, x, y) for DIR_X, (x, z, y) for DIR_Y and unchanged for DIR_Z. Otherwise,
	 * or for any other axis, the same object p is returned.
	 */
	private Point3d calcRefSlices(Point3d p) {
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.z, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.z, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, p.z);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else
			return p;
	}

	/**
	 * Turns the cube about X so its cross Y direction takes vY's angle, then moves the other two
	 * slices to pnt. Each angle is the atan of a component ratio, with a fixed angle when the
	 * denominator is within 0.00001 of zero. For example, baseY (0, -1, 1) gives PI/4, and vY (0,
	 * 1, 1) also gives PI/4, so no rotation happens. pnt is changed in place, and only its x and y
	 * are center-corrected.
	 */
	public void focusOnPointAndOrientation(Point3d pnt, Vector3d vY, ROI3D roi) {
		Vector3d baseY = m_Orientation.getOrientation(m_ModuleKey).m_BaseY;
		if (m_Orientation instanceof CrossCubeOrientation) {
			baseY = ((CrossCubeOrientation) m_Orientation).getOrientation(
					CrossCubeOrientation.DIR_X).getCrossY();
		}
		double angleNow = 0;
		if (Math.abs(baseY.y) > 0.00001) {
			angleNow = Math.atan(baseY.z / (-baseY.y));
		} else {
			if (baseY.z > 0) {
				angleNow = 0.0;
			} else {
				angleNow = Math.PI / 2.0;
			}
		}
		double angle = 0;
		if (Math.abs(vY.z) > 0.00001) {
			angle = Math.atan(vY.y / (vY.z));
		} else {
			if (vY.y > 0) {
				angle = 0.0;
			} else {
				angle = Math.PI / 2.0;
			}
		}
		m_Orientation.rotate(CubeOrientation.DIR_X, angle - angleNow, true);
		// The center is read after rotate, so the correction uses the new orientation.
		Vector3d center = m_Orientation.getCenter(CrossCubeOrientation.DIR_X);
		double defCenterY = m_Orientation.getSize(CrossCubeOrientation.DIR_Y) / 2.0;
		double defCenterZ = m_Orientation.getSize(CrossCubeOrientation.DIR_Z) / 2.0;
		Point3d pnt2 = pnt;
		pnt2.x -= center.y - defCenterY;
		pnt2.y -= center.z - defCenterZ;
		Point3d p1 = new Point3d(calcRefSlicesSmooth(new Point3d(pnt2.x,
				pnt2.y, pnt2.z)));
		changeRefSlicesRawSmooth(p1);
	}

	/**
	 * Works like calcRefSlices, but the coordinate along this panel's own axis is replaced by the
	 * current slice m_Slice; for example, DIR_X builds (m_Slice, p.x, p.y) and ignores p.z.
	 */
	private Point3d calcRefSlicesSmooth(Point3d p) {
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				return crossRotatedPnt;
			} else
				return p;
		} else
			return p;
	}

	/**
	 * Sends fractional positions, without rounding, for the two planes that cross this panel:
	 * coronal and axial for DIR_X, sagittal and axial for DIR_Y, sagittal and coronal for DIR_Z.
	 * When the cross is rotated, DIR_X reads y and z and DIR_Y reads x and z.
	 */
	private void changeRefSlicesRawSmooth(Point3d p) {
		boolean changeOn = false;
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.z, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		}
	}

	/**
	 * Integer version that works from a panel point. When cross-rotated, it builds the 3D point
	 * with m_Slice on this panel's axis, un-rotates it, and rounds by adding 0.5 before
	 * truncating, so 12.6 becomes 13 and 12.4 becomes 12 for non-negative values. Without cross
	 * rotation, the panel coordinates go straight through.
	 */
	private void changeRefSlicesRaw(Point p) {
		boolean changeOn = false;
		if (m_Dir == CubeOrientation.DIR_X) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(m_Slice, p.x, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.y + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.z + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Y) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, m_Slice, p.y);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.x + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.z + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getAxialOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		} else if (m_Dir == CubeOrientation.DIR_Z) {
			if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
				Point3d crossRotatedPnt = new Point3d(p.x, p.y, m_Slice);
				crossRotatedPnt = ((CrossCubeOrientation) m_Orientation)
						.getUncrossRotatedPnt(m_Dir, crossRotatedPnt);
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.x + 0.5), changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey),
						(int) (crossRotatedPnt.y + 0.5), changeOn);
			} else {
				m_ActionController.sliceChange(Constant3D
						.getSagittalOfThisModule(m_ModuleKey), p.x, changeOn);
				m_ActionController.sliceChange(Constant3D
						.getCoronalOfThisModule(m_ModuleKey), p.y, changeOn);
			}
		}
	}

}
