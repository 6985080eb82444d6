/*
 * Fits one surface model onto another. The dialog shows the target model (left, kept in place)
 * and the model to be fitted (right), each in its own view (FittingGUI). In both views the user
 * paints the matching areas with a brush; Fit moves the painted area of the fitted model onto the
 * painted area of the target (centroids first, then iterated closest points) and shows the fitted
 * model over the target. OK hands the result to the surface scan screen as the model's offset.
 * Subclasses (the surgery fitting) build their own views and steps on the same parts.
 */
package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import javax.media.j3d.GraphicsConfigTemplate3D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Group;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.RxDialog;

import torrotor.compare.ImportCompareVolumeDialog;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;
import torrotor.surgery.FittingCanvas3D;
import torrotor.ui.AbstractUI;

import ralradex.tools.RxLogWriter;

import sellemex.types.SurfaceModel;

public class FittingDialog extends RxDialog {

	private static final long serialVersionUID = 1L;
	private static final int ICP_ITERATIONS = 40;
	/** Closest point pairs farther apart than this (mm) are left out of a fitting step. */
	private static final double ICP_MAX_PAIR_DISTANCE = 5.0;

	protected Img3DModule m_Module;
	protected SurfaceScanUI m_UI;
	/** View of the model that stays in place. */
	protected FittingGUI targetGUI_;
	/** View of the model that is moved onto the target. */
	protected FittingGUI selectedGUI_;

	private ControllableShape3D m_TargetShape;
	private ControllableShape3D m_SelectedShape;
	private TransformGroup m_TargetTG;
	private TransformGroup m_SelectedTG;
	private BranchGroup m_SelectedBG;
	private Matrix4d m_Fitted;

	/**
	 * @param ui the surface scan screen the result goes to; null for subclasses that keep their
	 *           own result
	 */
	public FittingDialog(Img3DModule module, Frame owner, SurfaceScanUI ui, String title, boolean modal) {
		super(owner, title, modal, true);
		m_Module = module;
		m_UI = ui;
	}

	/**
	 * Builds the two views for fitting selected onto target (both shown in the surface scan
	 * screen) and the Fit button.
	 */
	public void setModels(ControllableShape3D target, ControllableShape3D selected) {
		m_TargetShape = target;
		m_SelectedShape = selected;
		targetGUI_ = new FittingGUI(true, true);
		selectedGUI_ = new FittingGUI(false, true);
		targetGUI_.browsePanel_.setVisible(false);
		selectedGUI_.browsePanel_.setVisible(false);
		targetGUI_.m_Canvas.setSynchronizedCanvas(selectedGUI_.m_Canvas);
		selectedGUI_.m_Canvas.setSynchronizedCanvas(targetGUI_.m_Canvas);

		m_TargetTG = createModelGroup(target.getSurfaceModel(), target.getTransform(true));
		targetGUI_.shapeTfGroup_.addChild(wrap(m_TargetTG));
		targetGUI_.setSelectedSurfaceModel(target.getSurfaceModel(), m_TargetTG);
		m_SelectedTG = createModelGroup(selected.getSurfaceModel(), selected.getTransform(true));
		m_SelectedBG = wrap(m_SelectedTG);
		selectedGUI_.shapeTfGroup_.addChild(m_SelectedBG);
		selectedGUI_.setSelectedSurfaceModel(selected.getSurfaceModel(), m_SelectedTG);
		for (FittingGUI gui : new FittingGUI[] { targetGUI_, selectedGUI_ }) {
			Point3d c = target.getCenter();
			gui.m_Canvas.setResetCameraPosition(0, -90, c.x, c.y, c.z, 300);
			gui.m_Canvas.resetCamera();
			gui.setCanvasToPaintMode();
		}

		JButton fitButton = new JButton(new AbstractAction(ResImg3D.L_FIT_MODEL) {
			public void actionPerformed(ActionEvent e) {
				fit();
			}
		});
		fitButton.setToolTipText(ResImg3D.TIP_FIT_MODEL);
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(fitButton);
		JPanel gui = new JPanel(new BorderLayout());
		gui.add(controls, BorderLayout.NORTH);
		gui.add(targetGUI_, BorderLayout.WEST);
		gui.add(selectedGUI_, BorderLayout.EAST);
		add(gui);
		addOkCancelPanel();
		m_ButtonOK.setEnabled(false);
		pack();
	}

	private static TransformGroup createModelGroup(SurfaceModel sm, Transform3D placement) {
		TransformGroup tg = new TransformGroup(placement);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Shape3D shape = sm.getShape3D();
		if (shape != null) {
			if (shape.getParent() != null) {
				shape = sm.getCopy();
			}
			tg.addChild(shape);
		}
		return tg;
	}

	private static BranchGroup wrap(TransformGroup tg) {
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(tg);
		return bg;
	}

	/** @return the fitting group points of the painted area, in view coordinates, or null */
	private static Point3d[] paintedPoints(SurfaceModel sm, TransformGroup tg, int group, Color color) {
		if (sm.getROITriangles() == null) {
			return null;
		}
		sm.addROIToFittingGroup(null, group, color);
		Point3d[] pts = sm.getFittingGroupPoints();
		Point3d[] copy = new Point3d[pts.length];
		Transform3D tf = new Transform3D();
		tg.getTransform(tf);
		for (int i = 0; i < pts.length; i++) {
			copy[i] = new Point3d(pts[i]);
			tf.transform(copy[i]);
		}
		sm.clearFittingGroup(null);
		return copy.length > 0 ? copy : null;
	}

	/**
	 * Moves the selected model so that its painted area lies on the painted area of the target:
	 * centroid on centroid, then closest point pairs fitted rigidly until the placement settles.
	 */
	protected void fit() {
		Point3d[] target = paintedPoints(targetGUI_.getSelectedSurfaceModel(), m_TargetTG, SurfaceFitting.FITGroup.BEFORE.ordinal(), Color.BLUE);
		Point3d[] moving = paintedPoints(selectedGUI_.getSelectedSurfaceModel(), m_SelectedTG, SurfaceFitting.FITGroup.AFTER.ordinal(),
				Color.GREEN);
		if (target == null || moving == null) {
			setHelpText(ResImg3D.MSG_SURGERY_BOTH_MODELS_MUST_CONTAIN_POINTS);
			return;
		}
		Point3f[] targetF = new Point3f[target.length];
		for (int i = 0; i < target.length; i++) {
			targetF[i] = new Point3f(target[i]);
		}
		SurfaceDeviationCalculatorF.Grid grid = new SurfaceDeviationCalculatorF.Grid(targetF);
		Matrix4d total = ImportCompareVolumeDialog.fitRigid(new Point3d[] { centroid(moving) }, new Point3d[] { centroid(target) });
		for (int it = 0; it < ICP_ITERATIONS; it++) {
			ArrayList<Point3d> from = new ArrayList<Point3d>(), to = new ArrayList<Point3d>();
			for (Point3d p : moving) {
				Point3d q = new Point3d(p);
				total.transform(q);
				Point3f n = grid.nearest(new Point3f(q));
				if (n != null && q.distance(new Point3d(n)) <= ICP_MAX_PAIR_DISTANCE) {
					from.add(q);
					to.add(new Point3d(n));
				}
			}
			if (from.size() < 3) {
				break;
			}
			Matrix4d step = ImportCompareVolumeDialog.fitRigid(from.toArray(new Point3d[0]), to.toArray(new Point3d[0]));
			total.mul(step, total);
			double change = Math.abs(step.m03) + Math.abs(step.m13) + Math.abs(step.m23) + Math.abs(1.0 - step.m00) + Math.abs(1.0 - step.m11)
					+ Math.abs(1.0 - step.m22);
			if (change < 1e-5) {
				break;
			}
		}
		Transform3D tf = new Transform3D();
		m_SelectedTG.getTransform(tf);
		tf.mul(new Transform3D(total), tf);
		m_SelectedTG.setTransform(tf);
		m_Fitted = total;
		// the fitted model is shown over the target
		m_SelectedBG.detach();
		targetGUI_.shapeTfGroup_.addChild(m_SelectedBG);
		m_ButtonOK.setEnabled(true);
		RxLogWriter.LOG.info("FittingDialog: model fitted with " + moving.length + " points");
	}

	private static Point3d centroid(Point3d[] pts) {
		Point3d c = new Point3d();
		for (Point3d p : pts) {
			c.add(p);
		}
		c.scale(1.0 / pts.length);
		return c;
	}

	@Override
	protected void onOK() {
		if (m_Fitted != null && m_UI != null && m_SelectedShape != null) {
			Matrix4d offset = new Matrix4d(m_Fitted);
			offset.mul(m_SelectedShape.getOffset());
			m_UI.setShapeOffset(m_SelectedShape, offset);
		}
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/** A fitting view that can also show the colour scale of a deviation map at its right edge. */
	public static class DeviationCanvas3D extends FittingCanvas3D {

		private static final long serialVersionUID = 1L;

		/** The legend of the deviation colours shown, null for none. */
		public BufferedImage deviationScaleImage_;

		public DeviationCanvas3D(GraphicsConfiguration gc) {
			super(gc);
		}

		@Override
		public void postRender() {
			super.postRender();
			BufferedImage scale = deviationScaleImage_;
			if (scale != null) {
				J3DGraphics2D g = getGraphics2D();
				g.drawImage(scale, getWidth() - scale.getWidth() - 8, (getHeight() - scale.getHeight()) / 2, null);
				g.flush(false);
			}
		}
	}

	/**
	 * One view of the fitting: a 3D canvas showing a model under shapeTfGroup_, the brushes to
	 * paint (or erase) the area used by the fitting, and a browse panel to pick the model.
	 */
	public static class FittingGUI extends JPanel {

		private static final long serialVersionUID = 1L;

		public DeviationCanvas3D m_Canvas;
		/** The models of this view are added under this group. */
		public TransformGroup shapeTfGroup_;
		public JPanel browsePanel_;
		public JLabel m_ModelLabel;
		public JButton m_BrowseButton;
		public JToggleButton m_ROIPaintbrush;
		public JToggleButton m_EraserPaintbrush;
		/** When selected, a new stroke adds to the painted area instead of replacing it. */
		public JToggleButton m_AddToROI;
		public AbstractButton m_RemoveGrouping;
		public Color m_ROIColor;

		private SurfaceModel m_SelectedSurfaceModel;
		private TransformGroup m_SelectedTransformGroup;
		private final ArrayList<Ellipse2D> m_Stroke = new ArrayList<Ellipse2D>();
		private int m_BrushSize = 30;
		private double m_PressPan, m_PressTilt;

		/**
		 * @param isTarget  the view of the target (blue area) or of the fitted model (green)
		 * @param createGUI false makes only the scene group, for fitting without views
		 */
		public FittingGUI(boolean isTarget, boolean createGUI) {
			m_ROIColor = isTarget ? new Color(80, 120, 255) : new Color(80, 220, 80);
			shapeTfGroup_ = new TransformGroup();
			shapeTfGroup_.setCapability(Group.ALLOW_CHILDREN_EXTEND);
			shapeTfGroup_.setCapability(Group.ALLOW_CHILDREN_WRITE);
			shapeTfGroup_.setCapability(Group.ALLOW_CHILDREN_READ);
			shapeTfGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			if (!createGUI) {
				return;
			}
			setLayout(new BorderLayout());
			createCanvas();
			add(m_Canvas, BorderLayout.CENTER);
			add(createButtonPanel(), BorderLayout.SOUTH);
			browsePanel_ = new JPanel(new FlowLayout(FlowLayout.LEFT));
			m_ModelLabel = new JLabel(ResImg3D.L_SELECT_SURFACE_MODEL);
			m_BrowseButton = new JButton(ResImg3D.L_BROWSE);
			browsePanel_.add(m_ModelLabel);
			browsePanel_.add(m_BrowseButton);
			add(browsePanel_, BorderLayout.NORTH);
			setBorder(BorderFactory.createLineBorder(isTarget ? Color.BLUE : Color.GREEN));
		}

		private void createCanvas() {
			VirtualUniverse universe = new VirtualUniverse();
			Locale locale = new Locale(universe);
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0]
					.getBestConfiguration(new GraphicsConfigTemplate3D());
			m_Canvas = new DeviationCanvas3D(gc);
			m_Canvas.setPreferredSize(new Dimension(450, 450));
			View view = new View();
			ViewPlatform vp = new ViewPlatform();
			view.setPhysicalBody(new PhysicalBody());
			view.setPhysicalEnvironment(new PhysicalEnvironment());
			view.attachViewPlatform(vp);
			view.addCanvas3D(m_Canvas);
			TransformGroup vpTG = new TransformGroup();
			vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
			vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			vpTG.addChild(vp);
			BranchGroup viewRoot = new BranchGroup();
			viewRoot.addChild(vpTG);
			BranchGroup scene = new BranchGroup();
			Background bg = new Background(new Color3f(0.15f, 0.15f, 0.15f));
			bg.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
			scene.addChild(bg);
			PointLight light = AbstractUI.addStandardLightingForSurfaceModels(scene);
			scene.addChild(shapeTfGroup_);
			locale.addBranchGraph(viewRoot);
			locale.addBranchGraph(scene);
			m_Canvas.setUniverse(light, bg, view, locale, vpTG);
			MouseAdapter painter = new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					m_PressPan = m_Canvas.getCamPan();
					m_PressTilt = m_Canvas.getCamTilt();
					m_Stroke.clear();
					addToStroke(me);
				}

				public void mouseDragged(MouseEvent me) {
					if (isPainting(me)) {
						// the canvas turns the camera on every drag; while painting it stays
						m_Canvas.setCamPan(m_PressPan);
						m_Canvas.setCamTilt(m_PressTilt);
						m_Canvas.updateView();
						addToStroke(me);
					}
				}

				public void mouseReleased(MouseEvent me) {
					if (isPainting(me) && !m_Stroke.isEmpty()) {
						applyStroke();
					}
					m_Stroke.clear();
				}
			};
			m_Canvas.addMouseListener(painter);
			m_Canvas.addMouseMotionListener(painter);
		}

		private boolean isPainting(MouseEvent me) {
			return m_Canvas.getGUIMode() == RxCanvas3D.GUIMode.ROI && SwingUtilities.isLeftMouseButton(me) && m_SelectedSurfaceModel != null
					&& (m_ROIPaintbrush.isSelected() || m_EraserPaintbrush.isSelected());
		}

		private void addToStroke(MouseEvent me) {
			m_Stroke.add(new Ellipse2D.Double(me.getX() - m_BrushSize / 2.0, me.getY() - m_BrushSize / 2.0, m_BrushSize, m_BrushSize));
		}

		/** Marks (or with the eraser unmarks) the triangles whose centre lies under the stroke. */
		private void applyStroke() {
			SurfaceModel sm = m_SelectedSurfaceModel;
			Point3f[] mesh = sm.getMesh();
			int[] all = sm.getAllIndices();
			if (mesh == null || all == null) {
				return;
			}
			Transform3D tf = new Transform3D();
			if (m_SelectedTransformGroup != null) {
				m_SelectedTransformGroup.getTransform(tf);
			}
			boolean erase = m_EraserPaintbrush.isSelected();
			if (!erase && !m_AddToROI.isSelected() && sm.getROITriangles() != null) {
				boolean[] clear = new boolean[all.length / 3];
				java.util.Arrays.fill(clear, true);
				sm.addPointsToROI(null, clear, true, m_ROIColor);
			}
			boolean[] triangles = new boolean[all.length / 3];
			Point3d c = new Point3d();
			Point2d p2 = new Point2d();
			for (int t = 0; t < triangles.length; t++) {
				c.set(0, 0, 0);
				boolean ok = true;
				for (int k = 0; k < 3 && ok; k++) {
					int v = all[3 * t + k];
					ok = v >= 0 && v < mesh.length && mesh[v] != null;
					if (ok) {
						c.x += mesh[v].x / 3.0;
						c.y += mesh[v].y / 3.0;
						c.z += mesh[v].z / 3.0;
					}
				}
				if (!ok) {
					continue;
				}
				tf.transform(c);
				m_Canvas.get3DPointTo2DPoint(c, p2);
				for (Ellipse2D e : m_Stroke) {
					if (e.contains(p2.x, p2.y)) {
						triangles[t] = true;
						break;
					}
				}
			}
			sm.addPointsToROI(null, triangles, erase, m_ROIColor);
		}

		private JPanel createButtonPanel() {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			Action paint = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (m_ROIPaintbrush.isSelected()) {
						m_EraserPaintbrush.setSelected(false);
					}
					setCanvasToPaintMode();
				}
			};
			m_ROIPaintbrush = (JToggleButton) ButtonFactory.createButton(paint, ResImg3D.loadIcon("i_roi_path_32.png"),
					ResImg3D.loadIcon("i_roi_path_32_s.png"), null, ResImg3D.TIP_TRIM_PAINTBRUSH, true, "ResImg3D.TIP_TRIM_PAINTBRUSH");
			Action erase = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (m_EraserPaintbrush.isSelected()) {
						m_ROIPaintbrush.setSelected(false);
					}
					setCanvasToPaintMode();
				}
			};
			m_EraserPaintbrush = (JToggleButton) ButtonFactory.createButton(erase, ResImg3D.loadIcon("i_roi_erase_32.png"),
					ResImg3D.loadIcon("i_roi_erase_32_s.png"), null, ResImg.L_DELETE, true, "ResImg.L_DELETE");
			m_AddToROI = (JToggleButton) ButtonFactory.createButton(null, ResImg3D.loadIcon("i_add_workflow.png"),
					ResImg3D.loadIcon("i_add_workflow_s.png"), null, ResImg3D.L_SURGERY_MODIFY_AREAS, true, "ResImg3D.L_SURGERY_MODIFY_AREAS");
			m_AddToROI.setSelected(true);
			m_RemoveGrouping = ButtonFactory.createButton(new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					clearPaintedArea();
				}
			}, ResImg3D.loadIcon("i_trim_reset.png"), ResImg3D.loadIcon("i_trim_reset_s.png"), null, ResImg.L_RESET, false, "ResImg.L_RESET");
			m_ROIPaintbrush.setSelected(true);
			panel.add(m_ROIPaintbrush);
			panel.add(m_EraserPaintbrush);
			panel.add(m_AddToROI);
			panel.add(m_RemoveGrouping);
			return panel;
		}

		/** Removes the painted area and the fitting group of the model of this view. */
		public void clearPaintedArea() {
			SurfaceModel sm = m_SelectedSurfaceModel;
			if (sm == null || sm.getAllIndices() == null) {
				return;
			}
			boolean[] all = new boolean[sm.getAllIndices().length / 3];
			java.util.Arrays.fill(all, true);
			sm.addPointsToROI(null, all, true, m_ROIColor);
			sm.clearFittingGroup(null);
		}

		/** Painting with the left button; the camera turns with the right button. */
		public void setCanvasToPaintMode() {
			if (m_Canvas == null) {
				return;
			}
			boolean paint = m_ROIPaintbrush.isEnabled() && (m_ROIPaintbrush.isSelected() || m_EraserPaintbrush.isSelected());
			m_Canvas.setGUIMode(paint ? RxCanvas3D.GUIMode.ROI : RxCanvas3D.GUIMode.VIEW);
		}

		/**
		 * @param sm the model painted in this view, null for none
		 * @param tg the group placing the model in this view (its transform maps the model's
		 *           vertices to the view), null for none
		 */
		public void setSelectedSurfaceModel(SurfaceModel sm, TransformGroup tg) {
			m_SelectedSurfaceModel = sm;
			m_SelectedTransformGroup = tg;
			if (m_ModelLabel != null) {
				m_ModelLabel.setText(sm != null ? sm.toString() : ResImg3D.L_SELECT_SURFACE_MODEL);
			}
		}

		public SurfaceModel getSelectedSurfaceModel() {
			return m_SelectedSurfaceModel;
		}
	}
}
