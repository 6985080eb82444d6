/*
 * Composites a ray-traced volume view with Java 3D overlay geometry into one full-size buffer and
 * paints it into a Swing component. paintRenderedImage first returns early while the rendering
 * panel reports it is opening an image or switching submodule. It then reuses the cached full-size
 * buffer when no dirty flag is set. Otherwise it sizes a smaller trace buffer, reallocates or
 * swaps the RayTracer's per-pixel buffers, updates eye positions, traces and shades, scales up,
 * and draws overlays and rulers. The public dirty flags are shared state: callers set them to
 * request work and this method clears them as each stage finishes.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.media.j3d.Shape3D;
import javax.swing.JPanel;
import torrotor.ui.AbstractSlicePanel;

import ralradex.concurrent.AtomicDouble;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	/**
	 * Asked on each paint whether overlay children exist; while null, the no-children check never
	 * clears the Java 3D flag.
	 */
	CubeRenderer m_CubeRenderer;

	private RendererPanelRT m_RenderingPanel = null;
	private RayTracer m_RayTracer;
	private J3DPanelRT m_J3DPanel;
	public boolean m_UseJ3DRendering = true;
	/**
	 * Main volume data; a black frame is painted while it, or its m_Data, m_SSmallData or m_EYE,
	 * is null.
	 */
	private RayTracerData m_Data = null;
	/**
	 * Superimposed volumes are read from index 1 up, in both the marking-threshold check and the
	 * eye-position update.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();
	public boolean m_IsCephDialog = false;
	public boolean m_IsSuperimpose = false;
	public boolean m_UseCBoneSegments = false;

	/**
	 * Caps the longer trace side: 0 gives 256, 1 gives 512, 2 gives 768, 4 gives 1024, and 3 gives
	 * 9999 while forcing a full re-render on every paint.
	 */
	public int m_RendQual = 1;
	public boolean m_FastRendering = false;
	/**
	 * Applied only while m_FastRendering is set; a value of 1 or less switches fast rendering off
	 * during paint.
	 */
	public int m_Divisor = 2;
	public int m_LightMode = 0;
	public boolean m_NeedToDrawSurface = false;
	/**
	 * The flags cascade during paint: tracing implies surface drawing, which implies a Java 3D
	 * overlay update.
	 */
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateGeometry = true;
	public boolean m_NeedToUpdateJava3D = true;
	public boolean m_DoDistanceBlur = false;
	private boolean m_ShowJava3D = true;
	private boolean m_ShowXRay = true;

	private boolean m_NeedToUpdateVOIShape = true;
	private boolean m_NeedToUpdateProfileShape = true;
	public boolean m_NeedToUpdateRulers = false;

	protected double m_Tilt = 0;
	protected double m_Pan = -(Math.PI / 2);
	protected double m_CurPan;
	protected double m_CurTilt;
	protected double m_LightPan;
	protected double m_LightTilt;
	protected double m_CurLightPan;
	protected double m_CurLightTilt;
	public double m_TraceStepLen;

	/**
	 * Full output size, either the forced size or the component size plus 2.
	 */
	protected int trueWidth;
	protected int trueHeight;
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;
	protected BufferedImage m_BufSTL;
	protected BufferedImage m_BufImg;
	protected BufferedImage m_BufImgLight;
	/**
	 * ARGB frame at full size, redrawn as-is when nothing is dirty.
	 */
	protected BufferedImage m_BufImgDbl;
	protected BufferedImage m_BufImgBlur;
	protected BufferedImage m_BufImgBlur2;
	/**
	 * Buffers of the previous trace size, swapped back in when that size returns so nothing is
	 * reallocated.
	 */
	protected BufferedImage m_LastBufImg;
	protected BufferedImage m_LastBufImgLight;

	public int[] image;
	public int[] imageLight;

	/**
	 * Reset before each trace; atomic types let them be updated concurrently.
	 */
	protected AtomicDouble m_MaxDepth;
	protected AtomicDouble m_MinDepth;
	int m_DepthHistoBuckets = 256;
	AtomicIntegerArray m_DepthHisto;

	protected int m_SegmentCount = 0; // number of segments
	protected int m_VolumeCount = 0; // number of Volumes

	private boolean m_InitDone = false;

	private int m_CPUcount = 1;
	private boolean m_Quickshot = false;
	private long startTime = 0;

	/**
	 * Used only when both values exceed 10.
	 */
	public int m_ForcedWidth;
	public int m_ForcedHeight;

	/**
	 * Keeps the overlay pass running once more after children disappear, so the old overlay is
	 * painted over.
	 */
	boolean m_HadChildrenLastTime = false;

	/**
	 * Render the mesh objects through the J3Drenderer (J3DPanel) and overlay the rendered image on the RayCast engines image
	 */
	public void paintRenderedImage(Graphics g) {

		if (g == null)
			return;

		long t1 = System.nanoTime();

		// Every blocking condition is checked and logged before a single return.
		boolean nop = false;
		if (!m_InitDone) {
			RxLogWriter.LOG.debug("RayTracingPanel:paint:init not done");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSetCImage) {
			RxLogWriter.LOG
					.debug("RayTracingPanel:paint:blocked via renderer panel flag during image open");
			nop = true;
		}
		if (m_RenderingPanel != null
				&& m_RenderingPanel.m_InSetImageToRenderer) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSetImageToRenderer2
				&& m_IsSuperimpose) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting image, don't paint yet");
			nop = true;
		}
		if (m_RenderingPanel != null && m_RenderingPanel.m_InSelectSubModule) {
			RxLogWriter
					.LOG.debug("RayTracingPanel:paint:still setting submodule, don't paint yet");
			nop = true;
		}
		if (nop)
			return;

		if (m_NeedToTrace)
			m_NeedToDrawSurface = true;
		if (m_NeedToDrawSurface)
			m_NeedToUpdateJava3D = true;

		boolean has_visible_overlays = false;
		// The fast path below needs an existing full-size frame.
		if (m_BufImgDbl != null) {
			// if due to slice dragging no new children get added, we need to
			// return here to save time
			if (m_NeedToUpdateJava3D) {
				if (m_CubeRenderer != null) {
					boolean nochildren = true;

					if (m_ShowJava3D) {
						// res[0] is true when there is nothing to draw, and res[1] reports visible
						// overlays.
						boolean[] res = m_CubeRenderer.hasNoChildrenToDraw();
						nochildren = res[0];
						has_visible_overlays = res[1];
					}
					if (nochildren && !m_HadChildrenLastTime)
						m_NeedToUpdateJava3D = false;
					if (m_HadChildrenLastTime)
						has_visible_overlays = true;
					m_HadChildrenLastTime = !nochildren;
				}
			}

			// With nothing dirty, the cached frame is drawn, inverted when m_Quickshot is set.
			if (!m_NeedToTrace && !m_NeedToUpdateVOIShape
					&& !m_NeedToUpdateGeometry && !m_NeedToUpdateJava3D
					&& !m_NeedToDrawSurface) {
				if (g != null)
					g.drawImage(
							m_Quickshot ? ImageTools.invertImage(m_BufImgDbl)
									: m_BufImgDbl, 0, 0, null);
				return;
			}
		}

		if (m_ForcedWidth > 10 && m_ForcedHeight > 10) {
			trueWidth = m_ForcedWidth;
			trueHeight = m_ForcedHeight;
		} else {
			trueWidth = this.getWidth() + 2;
			trueHeight = this.getHeight() + 2;
		}
		// && binds tighter than ||, so black is painted when both data lists are empty or the main
		// data is incomplete.
		if (m_SegmentData.size() == 0 && m_RTData.size() == 0 || m_Data == null
				|| m_Data.m_Data == null || m_Data.m_SSmallData == null
				|| m_Data.m_EYE == null) {
			if (g != null) {
				g.setColor(Color.BLACK);
				g.fillRect(-1, -1, trueWidth, trueHeight);
			}
			return;
		}

		// While a threshold is being marked, nothing is drawn and the component keeps its previous
		// content.
		if (m_Data.m_MarkingThreshold) {
			return;
		}

		if (m_IsSuperimpose) {
			boolean markingThreshold = false;
			for (int vol = 1; vol < m_RTData.size(); vol++) {
				if (m_RTData.get(vol).m_MarkingThreshold) {
					markingThreshold = true;
					break;
				} else
					markingThreshold = false;
			}
			if (markingThreshold)
				return;
		}

		if (m_UseCBoneSegments) {
			boolean markingThreshold = false;
			for (int segment = 1; segment < m_SegmentData.size(); segment++) {
				if (m_SegmentData.get(segment).m_MarkingThreshold) {
					markingThreshold = true;
					break;
				} else
					markingThreshold = false;
			}
			if (markingThreshold)
				return;
		}

		// Example: a 1202x802 size at quality 1 exceeds 512, so the scale is 512/1202 ≈ 0.426 and
		// the height becomes (int)(0.426*802) = 341. Fast rendering with divisor 2 then gives
		// 256x170.
		m_BufImgWidth = trueWidth;
		m_BufImgHeight = trueHeight;
		int maxd = 256;
		if (m_RendQual == 1)
			maxd = 512;
		if (m_RendQual == 2)
			maxd = 768;
		if (m_RendQual == 3) {
			maxd = 9999;
			m_NeedToTrace = true;
			m_NeedToDrawSurface = true;
			m_NeedToUpdateJava3D = true;
			m_NeedToUpdateGeometry = true;
		}
		if (m_RendQual == 4) {
			maxd = 1024;
			m_BufImgWidth = trueWidth;
			m_BufImgHeight = trueHeight;
		}
		if (m_BufImgWidth > maxd) {
			double scale = (double) maxd / (double) trueWidth;
			m_BufImgWidth = maxd;
			m_BufImgHeight = (int) (scale * trueHeight);
		}
		if (m_BufImgHeight > maxd) {
			double scale = (double) maxd / (double) trueHeight;
			m_BufImgHeight = maxd;
			m_BufImgWidth = (int) (scale * trueWidth);
		}
		if (m_FastRendering && m_Divisor > 1) {
			m_BufImgWidth /= m_Divisor;
			m_BufImgHeight /= m_Divisor;
			// The remainder is taken after dividing, so an odd result such as 171 is bumped to
			// 172.
			if (m_BufImgWidth % m_Divisor != 0)
				m_BufImgWidth++;
			if (m_BufImgHeight % m_Divisor != 0)
				m_BufImgHeight++;
		} else
			m_FastRendering = false;

		// Per-pixel buffers are rebuilt only when the trace size changes.
		if (m_BufImg == null || m_BufImg.getWidth() != m_BufImgWidth
				|| m_BufImg.getHeight() != m_BufImgHeight) {
			boolean uselast = false;
			// uselast stays false when a soft-tissue threshold is set but the second hit buffer is
			// still null, so fresh buffers are allocated.
			if (m_LastBufImg != null
					&& m_LastBufImg.getWidth() == m_BufImgWidth
					&& m_LastBufImg.getHeight() == m_BufImgHeight) {
				BufferedImage t = m_BufImg;
				m_BufImg = m_LastBufImg;
				m_LastBufImg = t;
				t = m_BufImgLight;
				m_BufImgLight = m_LastBufImgLight;
				m_LastBufImgLight = t;
				m_RayTracer.updateLastBuffers();
				if (m_Data.m_Threshold2 > 0)
					m_RayTracer.allocateSoftTissueBuffers();
				if (m_Data.m_Threshold2 > 0
						&& m_RayTracer.m_HitBuffer2 == null)
					uselast = false;
				else
					uselast = true;
			}
			if (!uselast) {
				// The current buffers become the previous set before new ones replace them, ready
				// for a later swap back.
				if (m_BufImg != null) {
					m_LastBufImg = m_BufImg;
					m_LastBufImgLight = m_BufImgLight;
					m_RayTracer.m_LastCutImg = m_RayTracer.m_CutImg;
					m_RayTracer.m_LastAlphaImg = m_RayTracer.m_AlphaImg;
					m_RayTracer.m_LastHitBuffer = m_RayTracer.m_HitBuffer;
					m_RayTracer.m_LastHitBuffer2 = m_RayTracer.m_HitBuffer2;
					m_RayTracer.m_LastDepthBuffer = m_RayTracer.m_DepthBuffer;
					m_RayTracer.m_LastIndexBuffer = m_RayTracer.m_IndexBuffer;
					m_RayTracer.m_LastDepthBuffer2 = m_RayTracer.m_DepthBuffer2;
					m_RayTracer.m_LastDepthBuffer3 = m_RayTracer.m_DepthBuffer3;
					m_RayTracer.m_LastIndexBuffer2 = m_RayTracer.m_IndexBuffer2;
					m_RayTracer.m_LastGrayBuffer = m_RayTracer.m_GrayBuffer;
				}
				m_BufImg = new BufferedImage(m_BufImgWidth, m_BufImgHeight,
						BufferedImage.TYPE_INT_RGB);
				m_BufImgLight = new BufferedImage(m_BufImgWidth,
						m_BufImgHeight, BufferedImage.TYPE_INT_RGB);
				// Each buffer holds one entry per trace pixel; the hit buffer holds three doubles
				// per pixel.
				m_RayTracer.m_CutImg = new boolean[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_AlphaImg = new boolean[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_HitBuffer = new double[m_BufImgWidth
						* m_BufImgHeight * 3];
				m_RayTracer.m_DepthBuffer = new double[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_DepthBuffer3 = new double[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.m_IndexBuffer = new int[m_BufImgWidth
						* m_BufImgHeight];
				if (m_Data.m_Threshold2 > 0)
					m_RayTracer.allocateSoftTissueBuffers();
				else
					m_RayTracer.clearSoftTissueBuffers();
				m_RayTracer.m_GrayBuffer = new short[m_BufImgWidth
						* m_BufImgHeight];
				m_RayTracer.allocateNormalBuffers();
			}
			// Pixel arrays must be refetched after any buffer change, and a new size always forces
			// a retrace.
			image = ImageTools.getArray24(m_BufImg);
			imageLight = ImageTools.getArray24(m_BufImgLight);
			m_NeedToTrace = true;
		}
		if (m_BufImgDbl == null || m_BufImgDbl.getWidth() != trueWidth
				|| m_BufImgDbl.getHeight() != trueHeight) {
			m_BufImgDbl = new BufferedImage(trueWidth, trueHeight,
					BufferedImage.TYPE_INT_ARGB);
		}
		// The STL buffer takes the trace size when blurring and the full size otherwise.
		if (m_DoDistanceBlur) {
			if (m_BufSTL == null || m_BufSTL.getWidth() != m_BufImgWidth
					|| m_BufSTL.getHeight() != m_BufImgHeight)
				m_BufSTL = new BufferedImage(m_BufImgWidth, m_BufImgHeight,
						BufferedImage.TYPE_INT_RGB);
		} else {
			if (m_BufSTL == null || m_BufSTL.getWidth() != trueWidth
					|| m_BufSTL.getHeight() != trueHeight)
				m_BufSTL = new BufferedImage(trueWidth, trueHeight,
						BufferedImage.TYPE_INT_RGB);
		}
		if (m_NeedToUpdateVOIShape) {
			if (m_J3DPanel != null) {
				Shape3D shape = m_J3DPanel.getVOIShape();

				shape.removeAllGeometries();
				shape.addGeometry(getVOIShapeGeometry());
			}
			m_NeedToUpdateVOIShape = false;
		}
		 // Forced true on every pass, so the ceph dialog rebuilds the profile geometry on each
		 // paint.
		 m_NeedToUpdateProfileShape = true;
		if (m_NeedToUpdateProfileShape && m_IsCephDialog) {
			if (m_J3DPanel != null) {
				Shape3D shape = m_J3DPanel.getProfileShape();

				shape.removeAllGeometries();
				shape.addGeometry(m_J3DPanel.getTexturePlane()
						.getTexturePlaneGeometry());
			}
			m_NeedToUpdateProfileShape = false;
		}
		// Depth statistics are reset and hit buffers filled with NaN; the second hit buffer is
		// cleared only when it exists.
		if (m_NeedToTrace) {
			m_MaxDepth = new AtomicDouble(-Double.MAX_VALUE);
			m_MinDepth = new AtomicDouble(Double.MAX_VALUE);
			m_DepthHisto = new AtomicIntegerArray(m_DepthHistoBuckets);

			if (m_RayTracer.m_HitBuffer2 != null) {
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++) {
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
				for (int i = 0; i < m_RayTracer.m_HitBuffer2.length; i++) {
					m_RayTracer.m_HitBuffer2[i] = Double.NaN;
				}
			} else if (m_RayTracer.m_HitBuffer != null) {
				for (int i = 0; i < m_RayTracer.m_HitBuffer.length; i++) {
					m_RayTracer.m_HitBuffer[i] = Double.NaN;
				}
			}
		}

		// Eye positions are updated for the main data and every visible volume or segment before
		// tracing.
		m_Data.updateEyePosition();
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				if (m_RTData.get(vol).m_IsVisible)
					m_RTData.get(vol).updateEyePosition();
			}
		}

		if (m_UseCBoneSegments) {
			for (int segment = 0; segment < Math.min(m_SegmentCount,
					m_SegmentData.size()); segment++) {
				if (m_SegmentData.get(segment).m_IsVisible)
					m_SegmentData.get(segment).updateEyePosition();
			}
		}
		startTime = System.nanoTime();
		// Ray-tracer workers are created on first use.
		if (m_RayTracer.workers == null)
			m_RayTracer.initRayTracerWorkers();
		// With X-ray shown, the volume is traced and colored; otherwise only the pre- and
		// post-trace tasks run, the image is filled black and the depth buffer takes a fixed fill
		// value.
		if (m_NeedToDrawSurface || m_NeedToUpdateJava3D) {
			if (m_ShowXRay) {
				m_RayTracer.traceLines();
				colorFromGrayLevels();
			} else {
				m_RayTracer.priorTraceLinesTasks();
				m_RayTracer.postTraceLinesTasks();
				Arrays.fill(image, 0xFF000000);
				Arrays.fill(m_RayTracer.m_DepthBuffer, -666);
			}
			// Records the view and light angles used for this frame.
			m_CurPan = m_Pan;
			m_CurTilt = m_Tilt;
			m_CurLightPan = m_LightPan;
			m_CurLightTilt = m_LightTilt;
			// Light mode 2 keeps m_NeedToTrace set and clears the geometry flag; other modes do
			// the reverse. On an exception, m_NeedToDrawSurface stays set, so the next paint tries
			// again.
			if (m_NeedToDrawSurface) {
				System.nanoTime();
				try {
					m_RayTracer.allocateNormalBuffers();
					m_RayTracer.drawSurface();
					m_NeedToDrawSurface = false;
					if (m_LightMode != 2) {
						m_NeedToTrace = false;
						m_NeedToUpdateGeometry = true;
					} else
						m_NeedToUpdateGeometry = false;
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}

			if (m_BufImgDbl == null)
				return;

			// Blur buffers follow the lit image's size and type; the blurred image gets its
			// background replaced, then is bilinearly scaled to full size using m_CPUcount
			// threads. The last numeric argument is 1 when fast rendering and 2 otherwise.
			if (m_DoDistanceBlur && m_ShowXRay) {
				if (m_BufImgBlur == null
						|| m_BufImgBlur.getWidth() != m_BufImgLight.getWidth()
						|| m_BufImgBlur.getHeight() != m_BufImgLight
								.getHeight()) {
					m_BufImgBlur = new BufferedImage(m_BufImgLight.getWidth(),
							m_BufImgLight.getHeight(),
							m_BufImgLight.getType());
					m_BufImgBlur2 = new BufferedImage(
							m_BufImgLight.getWidth(),
							m_BufImgLight.getHeight(),
							m_BufImgLight.getType());
				}

				doDistanceBlur(imageLight, m_BufImgBlur, m_BufImgBlur2,
						m_RayTracer.m_DepthBuffer, 1, 1, 1,
						m_FastRendering ? 1 : 2, null);
				replaceBackground(m_BufImgBlur);

				ImageTools.bilinearScale(m_BufImgDbl, m_BufImgBlur, m_CPUcount);
			} else {
				replaceBackground(m_BufImgLight);
				ImageTools.bilinearScale(m_BufImgDbl, m_BufImgLight, m_CPUcount);
			}
			Graphics2D g2d = (Graphics2D) m_BufImgDbl.getGraphics();
			// Interpolation is bilinear only when the trace size differs from the full size.
			if (trueWidth != m_BufImgWidth || trueHeight != m_BufImgHeight)
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The update flag is cleared even when m_ShowJava3D hides the overlays.
			if (m_NeedToUpdateJava3D && m_UseJ3DRendering && m_J3DPanel != null) {
				m_NeedToUpdateJava3D = false;
				if (m_ShowJava3D)
					paintJava3DAdditions(g2d, has_visible_overlays);
			}
		}
		if (g != null)
			g.drawImage(
					m_Quickshot ? ImageTools.invertImage(m_BufImgDbl)
							: m_BufImgDbl, 0, 0, null);

		// Ceph-dialog rulers are drawn straight on g, after the frame, with a scale of
		// 1/m_TraceStepLen.
		if (m_NeedToUpdateRulers && m_IsCephDialog) {

			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			AbstractSlicePanel.paintScaleX(g, 0, 0, getHeight() - 1,
					getWidth(), 1 / m_TraceStepLen, Color.WHITE, false);
			AbstractSlicePanel.paintScaleY(g, (int) (m_TraceStepLen
					* getHeight()), 0, 0, getHeight(), 1 / m_TraceStepLen,
					Color.WHITE, false);
		}
		// Elapsed paint time in nanoseconds.
		t1 = System.nanoTime() - t1;
	}
}
