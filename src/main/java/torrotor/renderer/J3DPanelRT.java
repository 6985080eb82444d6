/*
 * Renders the Java 3D scene of the cube renderer (implants, nerves, planes ...) off screen from
 * the camera of the ray tracer, so the ray traced image and the Java 3D objects can be combined.
 * Besides the scene it shows three shapes of its own: a depth mask made of the ray traced
 * surface (so objects behind bone are hidden), the box of the volume of interest and the profile
 * plane of the ceph view.
 */
package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class J3DPanelRT {

	private static final int MASK = 0, VOI = 1, PROFILE = 2;

	private final CubeRenderer m_CubeRenderer;
	private final RayTracingPanel m_Panel;
	private OffScreenCanvas3D m_Canvas;
	private final Switch m_Switch;
	private final BitSet m_Mask = new BitSet();
	private Shape3D m_MaskShape;
	private final BranchGroup m_MaskGroup = new BranchGroup();
	private final Appearance m_MaskAppearance = new Appearance();
	private final RenderingAttributes m_MaskRendering = new RenderingAttributes();
	private final Shape3D m_VOIShape = new Shape3D();
	private final Shape3D m_ProfileShape = new Shape3D();
	private final TexturePlane m_TexturePlane = new TexturePlane();

	private Point3d m_Eye = new Point3d(0, 0, 10);
	private Point3d m_COI = new Point3d();
	private Vector3d m_Up = new Vector3d(0, 1, 0);
	private double m_FOV = 45;
	private boolean m_Parallel = true;

	public J3DPanelRT(CubeRenderer cubeRenderer, RayTracingPanel panel) {
		m_CubeRenderer = cubeRenderer;
		m_Panel = panel;
		m_Switch = new Switch(Switch.CHILD_MASK, m_Mask);
		m_Switch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_Switch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_Switch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

		m_MaskRendering.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
		m_MaskAppearance.setRenderingAttributes(m_MaskRendering);
		m_MaskAppearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 1f));
		m_MaskGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_MaskGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		for (Shape3D s : new Shape3D[] { m_VOIShape, m_ProfileShape }) {
			s.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			s.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			s.setPickable(false);
		}
		Appearance voiApp = new Appearance();
		voiApp.setColoringAttributes(new ColoringAttributes(0.5f, 0.5f, 0.5f, ColoringAttributes.SHADE_FLAT));
		m_VOIShape.setAppearance(voiApp);
		m_Switch.addChild(m_MaskGroup);
		m_Switch.addChild(m_VOIShape);
		m_Switch.addChild(m_ProfileShape);
		BranchGroup root = new BranchGroup();
		root.addChild(m_Switch);
		if (cubeRenderer.universe != null) {
			cubeRenderer.universe.addBranchGraph(root);
		}
	}

	private View getView() {
		return m_CubeRenderer.universe != null ? m_CubeRenderer.universe.getViewer().getView() : null;
	}

	// ---- camera

	public void setEye(Point3d eye) {
		m_Eye = new Point3d(eye);
	}

	public void setCOI(Point3d coi) {
		m_COI = new Point3d(coi);
	}

	public void setUp(Vector3d up) {
		m_Up = new Vector3d(up);
	}

	/** @param fov field of view in degrees */
	public void setFOV(double fov) {
		m_FOV = fov;
	}

	public void setProjection(boolean parallel) {
		m_Parallel = parallel;
		View view = getView();
		if (view != null) {
			view.setProjectionPolicy(parallel ? View.PARALLEL_PROJECTION : View.PERSPECTIVE_PROJECTION);
		}
	}

	public void setFrontClipDistance(double distance) {
		View view = getView();
		if (view != null) {
			view.setFrontClipPolicy(View.VIRTUAL_EYE);
			view.setFrontClipDistance(Math.max(1e-4, distance));
		}
	}

	public void setLightDirection(float x, float y, float z) {
		if (m_CubeRenderer.m_DirectionalLight != null) {
			m_CubeRenderer.m_DirectionalLight.setDirection(new Vector3f(x, y, z));
		}
	}

	/** Moves the viewing platform to the camera and sets the field of view. */
	public void updateView() {
		if (m_CubeRenderer.universe == null) {
			return;
		}
		Transform3D t = new Transform3D();
		t.lookAt(m_Eye, m_COI, m_Up);
		t.invert();
		m_CubeRenderer.universe.getViewingPlatform().getViewPlatformTransform().setTransform(t);
		View view = getView();
		view.setFieldOfView(Math.toRadians(Math.max(1.0, Math.min(170.0, m_FOV))));
		m_TexturePlane.update(m_Eye, m_COI, m_Up);
	}

	// ---- own shapes

	public void setDrawMask(boolean draw) {
		setVisible(MASK, draw);
	}

	/** A transparent volume lets the objects behind the surface show: the mask then writes no depth. */
	public void setDrawMaskTransparency(boolean transparent) {
		m_MaskRendering.setDepthBufferWriteEnable(!transparent);
	}

	/**
	 * Makes the mask shape; its geometry (the ray traced surface) is set by the panel.
	 *
	 * @param colored show the surface colours instead of writing depth only
	 */
	public void createDrawMask(boolean colored) {
		m_MaskShape = new Shape3D(null, colored ? new Appearance() : m_MaskAppearance);
		m_MaskShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		m_MaskShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_MaskShape.setPickable(false);
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(m_MaskShape);
		m_MaskGroup.removeAllChildren();
		m_MaskGroup.addChild(bg);
	}

	public Shape3D getMaskShape() {
		return m_MaskShape;
	}

	/** Drops the mask shape, so the next update makes a new one. */
	public void resetMaskShape() {
		m_MaskGroup.removeAllChildren();
		m_MaskShape = null;
	}

	public Shape3D getVOIShape() {
		return m_VOIShape;
	}

	public void setShowVBox(boolean show) {
		setVisible(VOI, show);
	}

	public Shape3D getProfileShape() {
		return m_ProfileShape;
	}

	public void setShowProfile(boolean show) {
		setVisible(PROFILE, show);
	}

	public boolean getShowProfile() {
		return m_Mask.get(PROFILE);
	}

	public TexturePlane getTexturePlane() {
		return m_TexturePlane;
	}

	private void setVisible(int child, boolean on) {
		m_Mask.set(child, on);
		m_Switch.setChildMask(m_Mask);
	}

	// ---- rendering

	/**
	 * Renders the scene at the size of the given image and returns the frame as a 4-byte ABGR
	 * image: the panel reads and rewrites the alpha of each pixel (byte 0) to lay the frame over
	 * the ray traced image, so an image without alpha would cover the volume.
	 * In parallel projection one image pixel is pixelSize scene units.
	 */
	public BufferedImage getCanvasImage(BufferedImage image, double pixelSize) {
		View view = getView();
		if (view == null || image == null) {
			return null;
		}
		if (m_Canvas == null) {
			GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
			template.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
			m_Canvas = new OffScreenCanvas3D(gc, true);
			view.addCanvas3D(m_Canvas);
		}
		int w = image.getWidth(), h = image.getHeight();
		Screen3D screen = m_Canvas.getScreen3D();
		screen.setSize(new Dimension(w, h));
		double metresPerPixel = 0.0254 / 90.0;
		screen.setPhysicalScreenWidth(w * metresPerPixel);
		screen.setPhysicalScreenHeight(h * metresPerPixel);
		if (m_Parallel && pixelSize > 0) {
			view.setScreenScalePolicy(View.SCALE_EXPLICIT);
			view.setScreenScale(metresPerPixel / pixelSize);
		} else {
			view.setScreenScalePolicy(View.SCALE_SCREEN_SIZE);
		}
		BufferedImage rendered = m_Canvas.doRender(w, h);
		if (rendered.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
			return rendered;
		}
		BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = frame.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(rendered, 0, 0, null);
		g.dispose();
		return frame;
	}

	public RayTracingPanel getRayTracingPanel() {
		return m_Panel;
	}

	/**
	 * The profile plane of the ceph view: a square through the centre of interest, upright and
	 * facing the eye, as large as the eye is far away.
	 */
	public static class TexturePlane {

		private final QuadArray m_Quad = new QuadArray(4, GeometryArray.COORDINATES);

		void update(Point3d eye, Point3d coi, Vector3d up) {
			Vector3d dir = new Vector3d();
			dir.sub(coi, eye);
			double size = dir.length() / 2;
			Vector3d u = new Vector3d(up);
			u.normalize();
			Vector3d side = new Vector3d();
			side.cross(dir, u);
			if (side.length() == 0) {
				return;
			}
			side.normalize();
			int[][] signs = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
			for (int i = 0; i < 4; i++) {
				Point3d p = new Point3d(coi);
				p.scaleAdd(signs[i][0] * size, side, p);
				p.scaleAdd(signs[i][1] * size, u, p);
				m_Quad.setCoordinate(i, p);
			}
		}

		public Geometry getTexturePlaneGeometry() {
			return (Geometry) m_Quad.cloneNodeComponent(true);
		}
	}
}
