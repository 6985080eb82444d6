/*
 * Aligns the second (imported) volume of the superimpose screen with the first one. Both volumes
 * are rendered side by side; the user clicks three landmarks in turn on the left (first) and on
 * the right (second) volume: a sphere, a cylinder and a box marker. The renderers report each
 * click through the set*Transform methods; once all six points are placed, OK computes the rigid
 * transformation (least squares over the three pairs) and hands it to the superimpose screen.
 */
package torrotor.compare;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.BitSet;

import javax.media.j3d.Transform3D;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;

public class ImportCompareVolumeDialog extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** Instance id of the renderer of the first volume; the renderer tests it by this name. */
	public static final String LEFT_ID = "Volume Import Left";
	public static final String RIGHT_ID = "Volume Import Right";
	/** Number of landmark pairs: sphere, cylinder, box. */
	private static final int MARKERS = 3;
	/** After the last of the six placements. */
	private static final int STEP_DONE = 2 * MARKERS + 1;
	private static final String[] MARKER_NAMES = { "1 (sphere)", "2 (cylinder)", "3 (box)" };

	private final SuperimposeUI m_UI;
	private final ImageController m_ImageController;
	private RendererPanelRT m_LeftRenderer;
	private RendererPanelRT m_RightRenderer;
	/** Placed points in mm, [0] on the first volume, [1] on the second, by marker. */
	private final Point3d[][] m_Points = new Point3d[2][MARKERS];
	private final JLabel[][] m_PointLabels = new JLabel[2][MARKERS];
	private final JLabel m_StepLabel = new JLabel();
	private int m_Step = 1;

	public ImportCompareVolumeDialog(Frame owner, SuperimposeUI ui, Img3DModule module, ImageController imageController,
			ActionController actionController) {
		super(owner, ResImg3D.L_SUPERIMPOSE, true, true);
		m_UI = ui;
		m_ImageController = imageController;

		JPanel views = new JPanel(new GridLayout(1, 2, 4, 0));
		views.setBackground(Color.BLACK);
		m_LeftRenderer = createRenderer(module, actionController, imageController.getCImage(0), LEFT_ID);
		m_RightRenderer = createRenderer(module, actionController, imageController.getCImage(1), RIGHT_ID);
		views.add(m_LeftRenderer);
		views.add(m_RightRenderer);

		JPanel points = new JPanel(new GridLayout(MARKERS + 1, 2, 8, 2));
		points.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		for (int m = 0; m < MARKERS; m++) {
			for (int side = 0; side < 2; side++) {
				m_PointLabels[side][m] = new JLabel();
				points.add(m_PointLabels[side][m]);
			}
		}
		points.add(m_StepLabel);

		JPanel gui = new JPanel(new BorderLayout());
		gui.add(views, BorderLayout.CENTER);
		gui.add(points, BorderLayout.SOUTH);
		add(gui);
		addOkCancelPanel();
		updateTexts();
		pack();
		setLocationRelativeTo(owner);
	}

	private RendererPanelRT createRenderer(Img3DModule module, ActionController actionController, CImage cimage, String instanceId) {
		CubeRenderer cubeRenderer = new CubeRenderer(m_ImageController, 1, null, null, false);
		RendererPanelRT renderer = new RendererPanelRT(module, m_ImageController, actionController, cubeRenderer, false, false);
		renderer.showToolBar(false);
		renderer.setImage(cimage.getRawImage(), 1, 1, true);
		renderer.setCanvasSize(new Dimension(420, 420));
		RayTracingPanel rtp = renderer.getRayTracingPanel();
		rtp.setInstanceId(instanceId);
		rtp.m_ImportVolumeDialog = this;
		rtp.m_CreateBalls = true;
		renderer.setInitDone();
		return renderer;
	}

	/** @return 1..6 while landmarks are placed (odd: first volume, even: second), then 7 */
	public int getStep() {
		return m_Step;
	}

	public void nextStep() {
		if (m_Step < STEP_DONE) {
			m_Step++;
		}
		updateTexts();
	}

	public void setSphereTransform(Transform3D tf, BitSet children, String instanceId) {
		setPoint(0, tf, instanceId);
	}

	public void setCylinderTransform(Transform3D tf, BitSet children, String instanceId) {
		setPoint(1, tf, instanceId);
	}

	public void setBoxTransform(Transform3D tf, BitSet children, String instanceId) {
		setPoint(2, tf, instanceId);
	}

	/**
	 * A click placed again on a side that already has its marker of this step: the last marker of
	 * that side is taken away, to be placed anew.
	 */
	public void setChildMask(String instanceId) {
		int side = sideOf(instanceId);
		for (int m = MARKERS - 1; m >= 0; m--) {
			if (m_Points[side][m] != null) {
				m_Points[side][m] = null;
				break;
			}
		}
		updateTexts();
	}

	private int sideOf(String instanceId) {
		return LEFT_ID.equals(instanceId) ? 0 : 1;
	}

	private void setPoint(int marker, Transform3D tf, String instanceId) {
		Vector3d v = new Vector3d();
		tf.get(v);
		m_Points[sideOf(instanceId)][marker] = new Point3d(v);
		updateTexts();
	}

	private boolean allPlaced() {
		for (Point3d[] side : m_Points) {
			for (Point3d p : side) {
				if (p == null) {
					return false;
				}
			}
		}
		return true;
	}

	private void updateTexts() {
		for (int m = 0; m < MARKERS; m++) {
			for (int side = 0; side < 2; side++) {
				Point3d p = m_Points[side][m];
				m_PointLabels[side][m].setText(MARKER_NAMES[m] + ": "
						+ (p == null ? "-" : String.format("%.1f, %.1f, %.1f", p.x, p.y, p.z)));
			}
		}
		if (m_Step < STEP_DONE) {
			int marker = (m_Step - 1) / 2;
			m_StepLabel.setText(((m_Step % 2 == 1) ? "\u2190 " : "\u2192 ") + MARKER_NAMES[marker]);
		} else {
			m_StepLabel.setText("");
		}
		if (m_ButtonOK != null) {
			m_ButtonOK.setEnabled(allPlaced());
		}
	}

	/**
	 * @return the rigid transformation (mm) that maps the points of the second volume onto the
	 *         paired points of the first, by the least squares fit (Kabsch)
	 */
	public static Matrix4d fitRigid(Point3d[] from, Point3d[] to) {
		int n = from.length;
		Point3d cf = new Point3d(), ct = new Point3d();
		for (int i = 0; i < n; i++) {
			cf.add(from[i]);
			ct.add(to[i]);
		}
		cf.scale(1.0 / n);
		ct.scale(1.0 / n);
		Matrix h = new Matrix(3, 3);
		for (int i = 0; i < n; i++) {
			double[] a = { from[i].x - cf.x, from[i].y - cf.y, from[i].z - cf.z };
			double[] b = { to[i].x - ct.x, to[i].y - ct.y, to[i].z - ct.z };
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					h.set(r, c, h.get(r, c) + a[r] * b[c]);
				}
			}
		}
		SingularValueDecomposition svd = h.svd();
		Matrix v = svd.getV();
		Matrix u = svd.getU();
		Matrix rot = v.times(u.transpose());
		if (rot.det() < 0) {
			// a reflection: flip the axis of the smallest singular value
			for (int r = 0; r < 3; r++) {
				v.set(r, 2, -v.get(r, 2));
			}
			rot = v.times(u.transpose());
		}
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				m.setElement(r, c, rot.get(r, c));
			}
		}
		Point3d rc = new Point3d(cf);
		m.transform(rc);
		m.setElement(0, 3, ct.x - rc.x);
		m.setElement(1, 3, ct.y - rc.y);
		m.setElement(2, 3, ct.z - rc.z);
		return m;
	}

	/** Scale from voxels to mm of a volume. */
	private static Matrix4d voxelToMM(CImage cimage) {
		Matrix4d s = new Matrix4d();
		s.setIdentity();
		double ps = cimage.getPixelSize_mm() > 0 ? cimage.getPixelSize_mm() : 1.0;
		s.setElement(0, 0, ps);
		s.setElement(1, 1, ps);
		s.setElement(2, 2, ps);
		return s;
	}

	@Override
	protected void onOK() {
		if (!allPlaced()) {
			return;
		}
		try {
			Matrix4d mm = fitRigid(m_Points[1], m_Points[0]);
			// voxels of the second volume -> mm -> mm of the first -> voxels of the first
			Matrix4d toFirstVoxels = voxelToMM(m_ImageController.getCImage(0));
			toFirstVoxels.invert();
			Matrix4d m = new Matrix4d(toFirstVoxels);
			m.mul(mm);
			m.mul(voxelToMM(m_ImageController.getCImage(1)));
			m_UI.applyAlignment(m);
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImportCompareVolumeDialog: the volumes could not be aligned", e);
		}
		detach();
		dispose();
	}

	@Override
	public void onCancel() {
		detach();
		super.onCancel();
	}

	/** The renderers stop sending their clicks here. */
	private void detach() {
		for (RendererPanelRT r : new RendererPanelRT[] { m_LeftRenderer, m_RightRenderer }) {
			if (r != null) {
				r.getRayTracingPanel().m_ImportVolumeDialog = null;
				r.getRayTracingPanel().m_CreateBalls = false;
			}
		}
	}

	@Override
	protected int getHelpCode() {
		return 306;
	}
}
