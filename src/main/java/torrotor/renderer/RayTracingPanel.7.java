/*
 * Renders the Java 3D part of the view into a Graphics2D, in one or two passes. The camera and
 * light from the volume state are copied into the J3DPanelRT with their axes rotated. The scene is
 * then captured without overlays and drawn scaled to the panel size, optionally through a
 * depth-based blur that reads the renderer's depth raster. When overlays are visible, every other
 * scene switch of the CubeRenderer and its surgery objects is saved and emptied, each enabled
 * overlay is captured alone and drawn with its own alpha, and then all switches are put back. The
 * method also leaves depth statistics and two cut values in fields of the panel.
 */
package torrotor.renderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.media.j3d.DepthComponentInt;
import javax.media.j3d.Switch;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import ralradex.concurrent.AtomicDouble;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;
import sellemex.melmetra.Overlay;

/**
 * Swing panel that draws the view and listens for segment changes; the method below needs
 * m_CubeRenderer, m_J3DPanel and m_Data to be set, and m_RTData to be non-empty, before it runs.
 */
public class RayTracingPanel extends JPanel implements ISegmentChangeListener  {

	/**
	 * Scene owner that supplies every Switch toggled while painting, the overlay list, the surgery
	 * objects and the depth raster used for blurring.
	 */
	CubeRenderer m_CubeRenderer;
	/**
	 * Java 3D view that receives the eye, centre of interest, up vector, field of view and light,
	 * and returns captured frames as images.
	 */
	private J3DPanelRT m_J3DPanel;

	/**
	 * Volume state read for the eye position, for the per-axis limits that offset camera points
	 * into Java 3D space, and for the real size used in the cut values.
	 */
	private RayTracerData m_Data = null;
	/**
	 * Only the first element is read here, for its threshold, so painting outside the ceph dialog
	 * needs at least one entry.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();

	/**
	 * When true, painting draws nothing unless the profile is shown, skips the geometry and mask
	 * handling, and draws no overlay images.
	 */
	public boolean m_IsCephDialog = false;

	/**
	 * Mode 2 leaves the camera untouched and sends the negated, axis-rotated light; any other
	 * value also pushes eye, centre, up and field of view.
	 */
	public int m_LightMode = 0;
	/**
	 * While true, each paint outside the ceph dialog calls updateGeometry, and its returned quad
	 * count decides whether the mask is drawn.
	 */
	public boolean m_NeedToUpdateGeometry = true;

	/**
	 * Turns on the depth blur path, which also needs m_ShowXRay false and a depth component
	 * computed by the renderer.
	 */
	public boolean m_DoDistanceBlur = false;

	private boolean m_ShowXRay = true;

	/**
	 * Field of view passed unchanged to the Java 3D panel.
	 */
	public double m_FOV;
	/**
	 * Centre of interest in volume axes; only x, y and z are read, and they are rotated and offset
	 * the same way as the eye.
	 */
	public Vector4d m_COI;
	public Vector3d m_Up = new Vector3d(0.0, 1.0, 0.0);
	/**
	 * Light direction in volume axes, sent as (y, z, x), or as (-y, -z, -x) in light mode 2.
	 */
	public Vector3f m_Light = new Vector3f(-1.0f, 0.0f, 0.0f);
	/**
	 * Reused holders for the converted camera, so a paint allocates no new points for it.
	 */
	private Point3d m_J3D_COI = new Point3d();
	private Point3d m_J3D_EYE = new Point3d();
	private Vector3d m_J3D_UP = new Vector3d();

	/**
	 * Scale that turns a normalised depth in 0..1 into a distance; a normalised depth of 0.5 with
	 * this at 400 stores 200.
	 */
	protected volatile double m_MaxDistance;

	/**
	 * Written at the end of each paint from half the cube diagonal; with a real size of 100, diac
	 * is about 86.6, giving a minimum cut of about -513.4 and a maximum cut of about -686.6.
	 */
	double m_MinCut;
	double m_MaxCut;


	/**
	 * Passed to getCanvasImage, together with m_BufSTL, on every capture.
	 */
	protected double m_PixelSize = 1.0;
	/**
	 * Size that every captured or blurred image is scaled to when drawn, whatever size it was
	 * captured at.
	 */
	protected int trueWidth;
	protected int trueHeight;
	/**
	 * Passed to setTransparency2 together with the captured frame's own size.
	 */
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;
	/**
	 * Image passed to every capture call, including the one made for each enabled overlay.
	 */
	protected BufferedImage m_BufSTL;

	/**
	 * Running extremes of the raw positive depth values seen during blur passes; this method only
	 * widens them and never resets them.
	 */
	protected AtomicDouble m_MaxDepth;
	protected AtomicDouble m_MinDepth;

	/**
	 * Number of histogram buckets; a normalised depth dx is counted in bucket (int)(dx * 256), so
	 * 0.5 lands in bucket 128.
	 */
	int m_DepthHistoBuckets = 256;
	/**
	 * Count of depth samples per bucket, incremented atomically; this method adds to the counts on
	 * every blur pass and never clears them.
	 */
	AtomicIntegerArray m_DepthHisto;

	/**
	 * Depth per pixel in distance units, rebuilt on each blur pass with the same indices as the
	 * raw depth data; pixels with zero depth stay 0.0.
	 */
	private double[] m_Java3DDepthBuffer;

	/**
	 * Blur work images, recreated only when the captured frame changes size and reused otherwise;
	 * the blurred result is drawn from bufImgBlur0.
	 */
	BufferedImage bufImgBlur0;
	BufferedImage bufImgBlur1;
	BufferedImage bufImgBlur2;

	// -666 marks that no light direction has been stored yet
	float last_light_x = -666.0f;
	/**
	 * Together with last_light_x and last_light_z, holds the light direction last sent; outside
	 * light mode 2 all three are overwritten on every paint.
	 */
	float last_light_y;
	float last_light_z;

	/**
	 * has_visible_overlays controls both the overlay hiding before the base capture and the whole
	 * per-overlay second pass; when it is false, only the base frame is drawn.
	 */
	private void paintJava3DAdditions (Graphics2D g2d, boolean has_visible_overlays) {

		if (m_LightMode != 2) {

			// Volume (x, y, z) maps to Java 3D (y, z, x), each offset by its axis limit; an eye at
			// (10, 20, 30) with all limits 5 becomes (25, 35, 15).
			m_J3D_UP.set(m_Up);
			m_J3D_EYE.set(m_Data.m_EYE.y + m_Data.m_YLimit, m_Data.m_EYE.z + m_Data.m_ZLimit, m_Data.m_EYE.x + m_Data.m_XLimit);
			m_J3D_COI.set(m_COI.y + m_Data.m_YLimit, m_COI.z + m_Data.m_ZLimit, m_COI.x + m_Data.m_XLimit);

			m_J3DPanel.setEye(m_J3D_EYE);
			m_J3DPanel.setCOI(m_J3D_COI);
			m_J3DPanel.setUp(m_J3D_UP);
			m_J3DPanel.setFOV(m_FOV);

			if (last_light_x == -666.0f) {

				last_light_x = m_Light.x;
				last_light_y = m_Light.y;
				last_light_z = m_Light.z;
			}

			// The light goes out with the same (y, z, x) rotation as the camera points.
			last_light_x = m_Light.x;
			last_light_y = m_Light.y;
			last_light_z = m_Light.z;
			m_J3DPanel.setLightDirection(last_light_y, last_light_z, last_light_x);

		} else {

			// Mode 2 sends the opposite direction and keeps whatever camera was set before.
			m_J3DPanel.setLightDirection(-m_Light.y, -m_Light.z, -m_Light.x);
		}
		// The view is updated and the controlled shapes refreshed before any capture, so the
		// frames below use the new camera.
		m_J3DPanel.updateView();
		refreshControlledShapes();

		// Saved whichChild values and child masks for each switch, kept so the second pass can
		// restore exactly what it changed.
		BitSet coordState = null;
		BitSet explorerStateXBS = null;
		BitSet explorerStateYBS = null;
		BitSet explorerStateZBS = null;
		BitSet panoramicStateBS = null;
		BitSet compareStateBS = null;
		BitSet overlayStateBS = null;
		BitSet implantStateBS = null;
		BitSet ioscanStateBS = null;
		BitSet toothStateBS = null;
		BitSet cephPointStateBS = null;
		BitSet jawStateBS = null;
		BitSet trackMarkerStateBS = null;
		BitSet regionStateBS = null;
		BitSet nerveStateBS = null;
		BitSet measureStateBS = null;

		int explorerStateXN = 0;
		int explorerStateYN = 0;
		int explorerStateZN = 0;
		int panoramicStateN = 0;
		int compareStateN = 0;
		int overlayStateN = 0;
		int implantStateN = 0;
		int ioscanStateN = 0;
		int toothStateN = 0;
		int cephPointStateN = 0;
		int jawStateN = 0;
		int trackMarkerStateN = 0;
		int regionStateN = 0;
		int nerveStateN = 0;
		int measureStateN = 0;

		boolean showVoiBox = false;
		boolean showProfile = false;

		if (m_IsCephDialog) {

			// Without the profile shown, the ceph dialog paints nothing at all.
			if (!m_J3DPanel.getShowProfile()) {

				return;
			}

			m_J3DPanel.setDrawMask(false);

		} else {

			// Starts at 1, so the mask is still allowed when the geometry is not rebuilt.
			int mask_quads = 1;

			if (m_NeedToUpdateGeometry) {

				mask_quads = updateGeometry();
			}

			// The mask is drawn only when the first data set's threshold is below 4095 and at
			// least one quad exists.
			if (m_RTData.get(0).m_Threshold < 4095 && mask_quads > 0)
				m_J3DPanel.setDrawMask(true);
			else
				m_J3DPanel.setDrawMask(false);
		}

		// hide the overlays while rendering the base scene
		if (m_CubeRenderer.getOverlaySwitch() != null && has_visible_overlays) {

			// Both whichChild and the mask are saved so the switch can be restored after the
			// overlay pass.
			overlayStateN = m_CubeRenderer.getOverlaySwitch().getWhichChild();
			overlayStateBS = m_CubeRenderer.getOverlaySwitch().getChildMask();

			if (overlayStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getOverlaySwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getOverlaySwitch().setWhichChild(Switch.CHILD_NONE);
		}

		// First capture, of the base scene; if no image is returned, the method ends without
		// drawing anything.
		BufferedImage stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);

		if (stlBuf == null)
			return;

		// Applied to the base frame only; overlay frames go through setTransparency instead.
		setTransparency2(stlBuf, stlBuf.getWidth(), stlBuf.getHeight(), m_BufImgWidth, m_BufImgHeight);

		// The blur path runs only with the X-ray display off, blur on, and a depth raster computed
		// by the renderer.
		if (!m_ShowXRay && m_DoDistanceBlur && m_CubeRenderer.m_CalcDepthComponent && m_CubeRenderer.m_DepthRaster != null) {

			// Sized to the depth component, so each entry lines up with one pixel of the depth
			// raster.
			int[] m_DepthData = new int[m_CubeRenderer.m_DepthRaster.getDepthComponent().getWidth() * m_CubeRenderer.m_DepthRaster.getDepthComponent().getHeight()];
			((DepthComponentInt) m_CubeRenderer.m_DepthRaster.getDepthComponent()).getDepthData(m_DepthData);

			m_Java3DDepthBuffer = new double[m_DepthData.length];

			int c = 0;
			double dx;
			// Raw depth is divided by Integer.MAX_VALUE and clamped at 1.0; a depth of
			// Integer.MAX_VALUE/4 gives dx of about 0.25, bucket 64, and a stored distance of 0.25
			// times m_MaxDistance.
			double divisor = (double)Integer.MAX_VALUE;
			int histo_index;
			int depth;

			for (int ix = 0; ix < m_DepthData.length; ix++) {

				depth = m_DepthData[ix];

				// Zero depth is skipped: it updates neither the extremes nor the histogram, and
				// its buffer slot stays 0.0.
				if (depth > 0) {

					// The extremes are compared and stored as raw integers, not as normalised
					// values.
					if (depth > m_MaxDepth.get())
						m_MaxDepth.set(depth);

					if (depth < m_MinDepth.get())
						m_MinDepth.set(depth);

					dx = Math.min(1.0, depth / divisor);
					histo_index = (int)(dx*m_DepthHistoBuckets);

					m_Java3DDepthBuffer[c] = dx * m_MaxDistance;

					m_DepthHisto.incrementAndGet(histo_index);
				}

				// c advances for every pixel, in step with ix, so buffer slots stay aligned with
				// pixels.
				c++;
			}

			// The work images are reallocated only when the frame size changes.
			if (bufImgBlur0 == null || bufImgBlur0.getWidth() != stlBuf.getWidth() || bufImgBlur0.getHeight() != stlBuf.getHeight()) {

				bufImgBlur0 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bufImgBlur1 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bufImgBlur2 = new BufferedImage(stlBuf.getWidth(), stlBuf.getHeight(), BufferedImage.TYPE_INT_ARGB);
			}

			// The captured frame's bytes are converted into bufImgBlur0's int pixels, so the blur
			// starts from a copy of the base frame.
			byte[] imageBytes = ImageTools.getArray8(stlBuf);
			int[] imageInts = ImageTools.getArray24(bufImgBlur0);

			ImageTools.convertARGBBytesToInts(imageInts, imageBytes);

			doDistanceBlur(imageInts,bufImgBlur1,bufImgBlur2,m_Java3DDepthBuffer, 1, 1, 2, 2, imageBytes);

			// The blurred image is drawn instead of the plain frame; both paths scale to trueWidth
			// by trueHeight.
			g2d.drawImage(bufImgBlur0, 0, 0, trueWidth, trueHeight, null);

		} else
			g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

		// Half the diagonal of a cube with side m_RealSizeX, that is side times sqrt(3)/2, used
		// for the cut values at the end.
		double diac = Math.sqrt(3.0 * m_Data.m_RealSizeX * m_Data.m_RealSizeX) / 2.0;

		// May be null; its switches are saved and restored only when it is present.
		Surgery3DObjects surgeryObjects = m_CubeRenderer.getSurgeryObjects();

		// hide all other scene parts, render each enabled overlay alone, then restore the switches
		if (m_CubeRenderer.getOverlaySwitch() != null && has_visible_overlays) {

			// Every switch follows the same pattern: save whichChild and mask, then set an empty
			// mask if whichChild is CHILD_ALL, or set CHILD_NONE otherwise.
			explorerStateXN = m_CubeRenderer.getExplorerSwitchX().getWhichChild();
			explorerStateXBS = m_CubeRenderer.getExplorerSwitchX().getChildMask();

			if (explorerStateXN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchX().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchX().setWhichChild(Switch.CHILD_NONE);

			explorerStateYN = m_CubeRenderer.getExplorerSwitchY().getWhichChild();
			explorerStateYBS = m_CubeRenderer.getExplorerSwitchY().getChildMask();

			if (explorerStateYN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchY().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchY().setWhichChild(Switch.CHILD_NONE);

			explorerStateZN = m_CubeRenderer.getExplorerSwitchZ().getWhichChild();
			explorerStateZBS = m_CubeRenderer.getExplorerSwitchZ().getChildMask();

			if (explorerStateZN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchZ().setChildMask(new BitSet());
			else
				m_CubeRenderer.getExplorerSwitchZ().setWhichChild(Switch.CHILD_NONE);

			panoramicStateN = m_CubeRenderer.getPanoramicSwitch().getWhichChild();
			panoramicStateBS = m_CubeRenderer.getPanoramicSwitch().getChildMask();

			if (panoramicStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getPanoramicSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getPanoramicSwitch().setWhichChild(Switch.CHILD_NONE);

			compareStateN = m_CubeRenderer.getCompareSwitch().getWhichChild();
			compareStateBS = m_CubeRenderer.getCompareSwitch().getChildMask();

			if (compareStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCompareSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getCompareSwitch().setWhichChild(Switch.CHILD_NONE);

			implantStateN = m_CubeRenderer.getImplantSwitch().getWhichChild();
			implantStateBS = m_CubeRenderer.getImplantSwitch().getChildMask();

			if (implantStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getImplantSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getImplantSwitch().setWhichChild(Switch.CHILD_NONE);

			ioscanStateN = m_CubeRenderer.getIOScanSwitch().getWhichChild();
			ioscanStateBS = m_CubeRenderer.getIOScanSwitch().getChildMask();

			if (ioscanStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getIOScanSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getIOScanSwitch().setWhichChild(Switch.CHILD_NONE);

			toothStateN = m_CubeRenderer.getToothSwitch().getWhichChild();
			toothStateBS = m_CubeRenderer.getToothSwitch().getChildMask();

			if (toothStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getToothSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getToothSwitch().setWhichChild(Switch.CHILD_NONE);

			jawStateN = m_CubeRenderer.getJawSwitch().getWhichChild();
			jawStateBS = m_CubeRenderer.getJawSwitch().getChildMask();

			if (jawStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getJawSwitch().setWhichChild(Switch.CHILD_NONE);

			trackMarkerStateN = m_CubeRenderer.getJawTrackingSphereSwitch().getWhichChild();
			trackMarkerStateBS = m_CubeRenderer.getJawTrackingSphereSwitch().getChildMask();

			if (trackMarkerStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(Switch.CHILD_NONE);

			regionStateN = m_CubeRenderer.getRegionSwitch().getWhichChild();
			regionStateBS = m_CubeRenderer.getRegionSwitch().getChildMask();

			if (regionStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getRegionSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getRegionSwitch().setWhichChild(Switch.CHILD_NONE);

			nerveStateN = m_CubeRenderer.getNerveSwitch().getWhichChild();
			nerveStateBS = m_CubeRenderer.getNerveSwitch().getChildMask();

			if (nerveStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getNerveSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getNerveSwitch().setWhichChild(Switch.CHILD_NONE);

			measureStateN = m_CubeRenderer.getMeasurementSwitch().getWhichChild();
			measureStateBS = m_CubeRenderer.getMeasurementSwitch().getChildMask();

			if (measureStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getMeasurementSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getMeasurementSwitch().setWhichChild(Switch.CHILD_NONE);

			cephPointStateN = m_CubeRenderer.getCephPointSwitch().getWhichChild();
			cephPointStateBS = m_CubeRenderer.getCephPointSwitch().getChildMask();
			if (cephPointStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCephPointSwitch().setChildMask(new BitSet());
			else
				m_CubeRenderer.getCephPointSwitch().setWhichChild(Switch.CHILD_NONE);

			BitSet surgeryStateXBS = null;
			BitSet surgeryStateYBS = null;
			BitSet surgeryStateZBS = null;
			BitSet splintStateBS = null;
			BitSet promodelImplantStateBS = null;
			BitSet promodelScrewStateBS = null;
			BitSet rootTipStateBS = null;
			BitSet rotationToolStateBS = null;
			BitSet surgicalPlaneStateBS = null;
			BitSet rotationAxisStateBS = null;

			int surgeryStateXN = 0;
			int surgeryStateYN = 0;
			int surgeryStateZN = 0;
			int splintStateN = 0;
			int promodelImplantStateN = 0;
			int promodelScrewStateN = 0;
			int rootTipStateN = 0;
			int rotationToolStateN = 0;
			int surgicalPlaneStateN = 0;
			int rotationAxisStateN = 0;

			// The surgery switches get the same save-and-clear treatment.
			if (surgeryObjects != null) {

				surgeryStateXN = surgeryObjects.getSurgerySwitchX().getWhichChild();
				surgeryStateXBS = surgeryObjects.getSurgerySwitchX().getChildMask();

				if (surgeryStateXN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchX().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchX().setWhichChild(Switch.CHILD_NONE);

				surgeryStateYN = surgeryObjects.getSurgerySwitchY().getWhichChild();
				surgeryStateYBS = surgeryObjects.getSurgerySwitchY().getChildMask();

				if (surgeryStateYN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchY().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchY().setWhichChild(Switch.CHILD_NONE);

				surgeryStateZN = surgeryObjects.getSurgerySwitchZ().getWhichChild();
				surgeryStateZBS = surgeryObjects.getSurgerySwitchZ().getChildMask();

				if (surgeryStateZN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchZ().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgerySwitchZ().setWhichChild(Switch.CHILD_NONE);

				splintStateN = surgeryObjects.getSurgicalSplintSwitch().getWhichChild();
				splintStateBS = surgeryObjects.getSurgicalSplintSwitch().getChildMask();

				if (splintStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalSplintSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgicalSplintSwitch().setWhichChild(Switch.CHILD_NONE);

				promodelImplantStateN = surgeryObjects.getProModelImplantSwitch().getWhichChild();
				promodelImplantStateBS = surgeryObjects.getProModelImplantSwitch().getChildMask();

				if (promodelImplantStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelImplantSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getProModelImplantSwitch().setWhichChild(Switch.CHILD_NONE);

				promodelScrewStateN = surgeryObjects.getProModelScrewSwitch().getWhichChild();
				promodelScrewStateBS = surgeryObjects.getProModelScrewSwitch().getChildMask();

				if (promodelScrewStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelScrewSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getProModelScrewSwitch().setWhichChild(Switch.CHILD_NONE);

				rootTipStateN = surgeryObjects.getRootTipSwitch().getWhichChild();
				rootTipStateBS = surgeryObjects.getRootTipSwitch().getChildMask();

				if (rootTipStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRootTipSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRootTipSwitch().setWhichChild(Switch.CHILD_NONE);

				rotationToolStateN = surgeryObjects.getRotationToolSwitch().getWhichChild();
				rotationToolStateBS = surgeryObjects.getRotationToolSwitch().getChildMask();

				if (rotationToolStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationToolSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRotationToolSwitch().setWhichChild(Switch.CHILD_NONE);

				surgicalPlaneStateN = surgeryObjects.getSurgicalPlaneSwitch().getWhichChild();
				surgicalPlaneStateBS = surgeryObjects.getSurgicalPlaneSwitch().getChildMask();

				if (surgicalPlaneStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalPlaneSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getSurgicalPlaneSwitch().setWhichChild(Switch.CHILD_NONE);

				rotationAxisStateN = surgeryObjects.getRotationAxisSwitch().getWhichChild();
				rotationAxisStateBS = surgeryObjects.getRotationAxisSwitch().getChildMask();

				if (rotationAxisStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationAxisSwitch().setChildMask(new BitSet());
				else
					surgeryObjects.getRotationAxisSwitch().setWhichChild(Switch.CHILD_NONE);
			}

			ArrayList<Overlay> overlays = m_CubeRenderer.getOverlays();

			// child counts every overlay, enabled or not, so it equals the overlay's position in
			// the list and serves as the overlay switch child index.
			int child = 0;

			for (Overlay overlay : overlays) {

				if (overlay.getEnabled() == 1) {

					// Whenever an enabled overlay exists, this changes the cut values computed at
					// the end; with 175 the minimum cut is -425 and the maximum -775.
					diac = 175;

						// Only this overlay's child is selected before the capture.
						m_CubeRenderer.getOverlaySwitch().setWhichChild(child);

						if (overlay != null) {

							// Each enabled overlay is captured separately; a null capture ends the
							// method immediately.
							stlBuf = m_J3DPanel.getCanvasImage(m_BufSTL, m_PixelSize);

							if (stlBuf == null)
								return;

							if (!m_IsCephDialog) {

								// An overlay transparency t at or below 1 becomes alpha 255*(1-t),
								// truncated, so t of 0.25 gives 191 and t of 0 gives 255; values
								// above 1 keep the full 255.
								int transparency = 255;

								if ((float)overlay.getTransparency() <= 1.0)
									transparency = (int)(255.0*(1.0- overlay.getTransparency()));

								setTransparency(stlBuf, transparency);

								// Overlay frames are drawn over the base frame in list order, so
								// later overlays land on top.
								g2d.drawImage(stlBuf, 0, 0, trueWidth, trueHeight, null);

							}
					}
				}

				child++;
			}

			// Restoring mirrors the save: a switch that showed all children gets its old mask
			// back, and any other switch gets its old whichChild back.
			if (explorerStateXN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchX().setChildMask(explorerStateXBS);
			else
				m_CubeRenderer.getExplorerSwitchX().setWhichChild(explorerStateXN);

			if (explorerStateYN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchY().setChildMask(explorerStateYBS);
			else
				m_CubeRenderer.getExplorerSwitchY().setWhichChild(explorerStateYN);

			if (explorerStateZN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getExplorerSwitchZ().setChildMask(explorerStateZBS);
			else
				m_CubeRenderer.getExplorerSwitchZ().setWhichChild(explorerStateZN);

			if (panoramicStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getPanoramicSwitch().setChildMask(panoramicStateBS);
			else
				m_CubeRenderer.getPanoramicSwitch().setWhichChild(panoramicStateN);

			if (compareStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCompareSwitch().setChildMask(compareStateBS);
			else
				m_CubeRenderer.getCompareSwitch().setWhichChild(compareStateN);

			if (implantStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getImplantSwitch().setChildMask(implantStateBS);
			else
				m_CubeRenderer.getImplantSwitch().setWhichChild(implantStateN);

			if (ioscanStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getIOScanSwitch().setChildMask(ioscanStateBS);
			else
				m_CubeRenderer.getIOScanSwitch().setWhichChild(ioscanStateN);

			if (toothStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getToothSwitch().setChildMask(toothStateBS);
			else
				m_CubeRenderer.getToothSwitch().setWhichChild(toothStateN);

			if (jawStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawSwitch().setChildMask(jawStateBS);
			else
				m_CubeRenderer.getJawSwitch().setWhichChild(jawStateN);

			if (trackMarkerStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getJawTrackingSphereSwitch().setChildMask(trackMarkerStateBS);
			else
				m_CubeRenderer.getJawTrackingSphereSwitch().setWhichChild(trackMarkerStateN);

			if (regionStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getRegionSwitch().setChildMask(regionStateBS);
			else
				m_CubeRenderer.getRegionSwitch().setWhichChild(regionStateN);

			if (nerveStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getNerveSwitch().setChildMask(nerveStateBS);
			else
				m_CubeRenderer.getNerveSwitch().setWhichChild(nerveStateN);

			// The overlay switch is restored here as well, which undoes both the hiding before the
			// base capture and the per-overlay selection.
			if (overlayStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getOverlaySwitch().setChildMask(overlayStateBS);
			else
				m_CubeRenderer.getOverlaySwitch().setWhichChild(overlayStateN);

			if (measureStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getMeasurementSwitch().setChildMask(measureStateBS);
			else
				m_CubeRenderer.getMeasurementSwitch().setWhichChild(measureStateN);

			if (cephPointStateN ==  Switch.CHILD_ALL)
				m_CubeRenderer.getCephPointSwitch().setChildMask(cephPointStateBS);
			else
				m_CubeRenderer.getCephPointSwitch().setWhichChild(cephPointStateN);

			// The surgery switches are restored only when they were saved, which is when
			// surgeryObjects was not null.
			if (surgeryObjects != null) {

				if (surgeryStateXN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchX().setChildMask(surgeryStateXBS);
				else
					surgeryObjects.getSurgerySwitchX().setWhichChild(surgeryStateXN);

				if (surgeryStateYN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchY().setChildMask(surgeryStateYBS);
				else
					surgeryObjects.getSurgerySwitchY().setWhichChild(surgeryStateYN);

				if (surgeryStateZN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgerySwitchZ().setChildMask(surgeryStateZBS);
				else
					surgeryObjects.getSurgerySwitchZ().setWhichChild(surgeryStateZN);

				if (splintStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalSplintSwitch().setChildMask(splintStateBS);
				else
					surgeryObjects.getSurgicalSplintSwitch().setWhichChild(splintStateN);

				if (promodelImplantStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelImplantSwitch().setChildMask(promodelImplantStateBS);
				else
					surgeryObjects.getProModelImplantSwitch().setWhichChild(promodelImplantStateN);

				if (promodelScrewStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getProModelScrewSwitch().setChildMask(promodelScrewStateBS);
				else
					surgeryObjects.getProModelScrewSwitch().setWhichChild(promodelScrewStateN);

				if (rotationAxisStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationAxisSwitch().setChildMask(rotationAxisStateBS);
				else
					surgeryObjects.getRotationAxisSwitch().setWhichChild(rotationAxisStateN);

				if (rootTipStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRootTipSwitch().setChildMask(rootTipStateBS);
				else
					surgeryObjects.getRootTipSwitch().setWhichChild(rootTipStateN);

				if (rotationToolStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getRotationToolSwitch().setChildMask(rotationToolStateBS);
				else
					surgeryObjects.getRotationToolSwitch().setWhichChild(rotationToolStateN);

				if (surgicalPlaneStateN ==  Switch.CHILD_ALL)
					surgeryObjects.getSurgicalPlaneSwitch().setChildMask(surgicalPlaneStateBS);
				else
					surgeryObjects.getSurgicalPlaneSwitch().setWhichChild(surgicalPlaneStateN);
			}

		}

		// Computed on every paint that reaches this point; the maximum cut always lies 2*diac
		// below the minimum cut.
		m_MinCut = diac - 600.0;
		m_MaxCut = -diac - 600.0;
	}
}
