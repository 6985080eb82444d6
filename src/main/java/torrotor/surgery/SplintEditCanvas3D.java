/*
 * One of the edit views of the splint dialog: the left or right side view, or the view onto
 * the upper or lower spline. The side views show the rotation tools of the upper and lower
 * occlusal planes; dragging a control point of the selected tool tilts that plane about its
 * centre, and the dialog updates the models and the other views.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import torrotor.jawtracking.RxCanvas3D;

public class SplintEditCanvas3D extends RxCanvas3D {

	private static final long serialVersionUID = 1L;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int UPPER_SPLINE = 2;
	public static final int LOWER_SPLINE = 3;

	private final int m_Id;
	private SplintCreation m_Splint;
	private SplintCreationDialog m_Gui;
	private Point3d[] m_UpperCtrl;
	private Point3d[] m_LowerCtrl;
	private PlaneRotationTool m_ToolUpper;
	private PlaneRotationTool m_ToolLower;
	private BufferedImage m_Overlay;

	public SplintEditCanvas3D(GraphicsConfiguration config, int id) {
		super(config);
		m_Id = id;
	}

	public void setRotationToolUpper(PlaneRotationTool tool) {
		m_ToolUpper = tool;
	}

	public void setRotationToolLower(PlaneRotationTool tool) {
		m_ToolLower = tool;
	}

	/**
	 * Points the camera at the dialog's centre from this view's side: from the left or right,
	 * from below onto the upper spline or from above onto the lower one.
	 */
	public void initCanvas(SplintCreation splint, SplintCreationDialog gui, Point3d[] upperCtrl, Point3d[] lowerCtrl) {
		m_Splint = splint;
		m_Gui = gui;
		m_UpperCtrl = upperCtrl;
		m_LowerCtrl = lowerCtrl;
		double pan = m_Id == LEFT ? 90 : (m_Id == RIGHT ? -90 : 0);
		double tilt = m_Id == UPPER_SPLINE ? 90 : (m_Id == LOWER_SPLINE ? -90 : 0);
		setResetCameraPosition(pan, tilt, gui.center_.x, gui.center_.y, gui.center_.z, 100d);
		resetCamera();
		setZoom(0.175);
		setProjectionMode(ProjectionMode.PARALLEL);
		updateView();
	}

	private boolean sideView() {
		return m_Id == LEFT || m_Id == RIGHT;
	}

	/** The selected tool and whether it belongs to the upper plane. */
	private PlaneRotationTool activeTool() {
		if (m_ToolUpper != null && m_ToolUpper.isSelected()) {
			return m_ToolUpper;
		}
		return m_ToolLower != null && m_ToolLower.isSelected() ? m_ToolLower : null;
	}

	private Point2d[] project(Point3d[] points) {
		Point2d[] out = new Point2d[points.length];
		for (int i = 0; i < points.length; i++) {
			out[i] = get3DPointTo2DPoint(points[i], new Point2d());
		}
		return out;
	}

	@Override
	public void postRender() {
		if (!sideView() || m_UpperCtrl == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		if (m_Overlay == null || m_Overlay.getWidth() != getWidth() || m_Overlay.getHeight() != getHeight()) {
			m_Overlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		}
		Graphics2D g2 = m_Overlay.createGraphics();
		g2.setComposite(java.awt.AlphaComposite.Clear);
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setComposite(java.awt.AlphaComposite.SrcOver);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Dimension dim = getSize();
		if (m_ToolUpper != null) {
			m_ToolUpper.updateControlPoints(project(m_UpperCtrl));
			m_ToolUpper.drawRotationTool(g2, Color.ORANGE, m_Id, dim);
		}
		if (m_ToolLower != null && m_LowerCtrl != null) {
			m_ToolLower.updateControlPoints(project(m_LowerCtrl));
			m_ToolLower.drawRotationTool(g2, Color.CYAN, m_Id, dim);
		}
		g2.dispose();
		J3DGraphics2D j3d = getGraphics2D();
		j3d.drawImage(m_Overlay, 0, 0, null);
		j3d.flush(false);
	}

	@Override
	public void mouseMoved(MouseEvent me) {
		PlaneRotationTool tool = activeTool();
		if (sideView() && tool != null && tool.handleMouseMoved(me, m_Id) >= 0) {
			return;
		}
		super.mouseMoved(me);
	}

	@Override
	public void mousePressed(MouseEvent me) {
		PlaneRotationTool tool = activeTool();
		if (sideView() && tool != null && tool.getSelectedControlPoint() >= 0) {
			tool.handleMousePressed(me);
			return;
		}
		super.mousePressed(me);
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		PlaneRotationTool tool = activeTool();
		if (!sideView() || tool == null || tool.getSelectedControlPoint() < 0) {
			super.mouseDragged(me);
			return;
		}
		tool.handleMouseDragged(me);
		tiltPlane(tool, tool == m_ToolUpper);
		tool.resetRotationTool();
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		PlaneRotationTool tool = activeTool();
		if (tool != null) {
			tool.handleMouseReleased();
		}
		super.mouseReleased(me);
	}

	/**
	 * Tilts the plane about its centre so the dragged control point follows the vertical
	 * mouse movement, about the axis perpendicular to this side view.
	 */
	private void tiltPlane(PlaneRotationTool tool, boolean upper) {
		Point3d[] ctrl = upper ? m_UpperCtrl : m_LowerCtrl;
		int index = tool.getSelectedControlPoint();
		if (ctrl == null || index < 0 || index >= ctrl.length || ctrl.length < 2) {
			return;
		}
		Point3d centre = new Point3d();
		for (Point3d p : ctrl) {
			centre.add(p);
		}
		centre.scale(1.0 / ctrl.length);
		double arm = Math.max(1e-6, centre.distance(ctrl[index]));
		double angle = Math.atan2(-tool.get_dY() * m_PixelSize, arm) * (m_Id == LEFT ? 1 : -1);
		if (angle == 0) {
			return;
		}
		Transform3D toOrigin = new Transform3D(), rot = new Transform3D(), back = new Transform3D();
		toOrigin.setTranslation(new Vector3d(-centre.x, -centre.y, -centre.z));
		rot.setRotation(new AxisAngle4d(new Vector3d(1, 0, 0), angle));
		back.setTranslation(new Vector3d(centre));
		back.mul(rot);
		back.mul(toOrigin);
		Transform3D current = upper ? m_Gui.userDefinedUpperPlaneTransform_ : m_Gui.userDefinedLowerPlaneTransform_;
		Transform3D tilt = new Transform3D(back);
		if (current != null) {
			tilt.mul(current);
		}
		m_Gui.updateModelOrientations(tilt, upper);
		m_Gui.updateRotationControls();
		m_Gui.updateCanvases(true, true);
	}
}
