/*
 * Turns a finished mouse stroke on the rendered volume into removal rays or struts, and also
 * builds a hatched tile for extraction painting. On release in remove mode, the red channel of the
 * brush overlay is sampled in screen strips on a shared thread pool. Each sample whose pick ray
 * enters the removal bounding box is stored. The new rays are then replayed in a second parallel
 * pass against the removal data. In strut mode, two clicks are turned into hit-buffer points and
 * joined by one strut ray. Both paths append to four parallel lists, push an undo point, remark
 * the threshold and flag a retrace before repainting.
 */
package torrotor.renderer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.GuideCreation;
import torrotor.ui.IDrawListener;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

public class RayTracingPanel extends JPanel implements
	ISegmentChangeListener {

    /**
     * Supplies the 3D canvas used for pick rays, the guide offset, the marker switch and the
     * marker groups for the strut start.
     */
    CubeRenderer m_CubeRenderer;

    /**
     * Holds the depth buffer and hit buffer of the last trace, which release handling reads in
     * buffer pixel coordinates.
     */
    private RayTracer m_RayTracer;

    private RayTracerData m_Data = null;

    public boolean m_NeedToTrace = false;

    public boolean m_NeedToUpdateJava3D = true;

    protected int m_BufImgWidth;

    protected int m_BufImgHeight;

    /**
     * Sets the brush sampling step as 100 divided by this width, capped at 1 pixel, so the default
     * of 110 samples about every 0.91 overlay pixels.
     */
    double m_ImgPlaneWidth = 110.0;

    public int[] image;

    protected int trueWidth;

    protected int trueHeight;

    /**
     * Sets both the number of tasks and how rows and rays are split; the static pool is created
     * with whatever count is set at first use.
     */
    private int m_CPUcount = 1;

    public int m_BallMode = 0;

    /**
     * Static, so one pool is shared by every panel and created lazily on the first laser stroke.
     */
    public static ExecutorService m_ThreadPool;

    boolean m_DrawAreaMode = false;
    boolean m_DrawRemoveMode = false;
    boolean m_DrawStrutMode = false;
    /**
     * Strength passed to every laser removal ray; strut rays are always replayed with 1.0 instead.
     */
    double m_DrawStrength = 0.1;
    /**
     * Volume position of the first strut click; non-null means the next click completes a strut.
     */
    Vector3d m_DrawStrutStart;
    IDrawListener m_DrawListener;
    BufferedImage m_PaintOverlay;
    Point m_DownPoint = null;
    ArrayList<Point> m_DrawPoints;
    ArrayList<Point2D.Double> m_FilteredPoints;
    TexturePaint m_TextureForExtraction = null;
    short[][] m_DataBackup;

    /**
     * These four lists are parallel: entry i of each describes the same removal ray, so they must
     * always grow together.
     */
    public ArrayList<Vector3f> m_RemoveRays;
    public ArrayList<Float> m_RemoveScales;
    public ArrayList<Float> m_RemoveDepths;
    public ArrayList<Vector3f> m_RemoveHits;    

    /**
     * Each entry records the ray-list size after a stroke, and the current index counts how many
     * of them are active.
     */
    public ArrayList<UndoPoint> m_UndoPoints;
    public int m_CurrentUndoPoint;

    int m_DrawCursorType = 0;

    /**
     * Selects the brush blur radius: below 0.15 gives 3, below 0.2 gives 2, below 0.3 gives 1,
     * otherwise no blur.
     */
    double m_GuideResolution = 0.2;
    /**
     * Added to every laser ray's step limit, so it sets how far past the nearest brushed surface
     * removal may reach.
     */
    float m_RemovalDepth = 2000.f;
    public RayTracerData rendRemovalData_;


    /**
     * Marks a position in the removal-ray lists; here it is always built with the flag false and
     * the list size just after a stroke.
     */
    public class UndoPoint {
	boolean m_isText;
	Integer m_point;


	public UndoPoint(boolean isText, int point) {
	    this.m_isText = isText;
	    this.m_point = point;
	}
    }    


    /**
     * Only when filtered points exist or strut mode is on does anything beyond a repaint happen; a
     * right-button release in remove mode just repaints.
     */
    public void handleDrawModeMouseReleased(MouseEvent me) {
	Point downPoint = m_DownPoint;
	m_DownPoint = null;
	m_DrawPoints = null;
	if (m_DrawRemoveMode && SwingUtilities.isRightMouseButton(me)) {
	    repaint();
	    return;
	}
	if ((m_FilteredPoints != null && m_FilteredPoints.size() > 0)
		|| m_DrawStrutMode) {
	    // Undo storage is prepared before the first change, and entries past the current undo
	    // point are cut off so a new stroke follows the current state.
	    if (m_DrawRemoveMode || m_DrawStrutMode) {
		if (m_DataBackup == null) {
		    setupUndoBuffers();
		}
		if (m_CurrentUndoPoint < m_UndoPoints.size()) {
		    truncateUndoBuffer();
		}
	    }
	    if (m_DrawRemoveMode) {
/**************************************************************************
 * Laser Brush Mode  
 *************************************************************************/
		if (m_DrawCursorType == 0) {
		    // blur brush image depending on resolution
		    if (m_GuideResolution < 0.15) {
			ImageTools.blurImage(m_PaintOverlay, 3, 1, 0);
		    } else if (m_GuideResolution < 0.2) {
			ImageTools.blurImage(m_PaintOverlay, 2, 1, 0);
		    } else if (m_GuideResolution < 0.3) {
			ImageTools.blurImage(m_PaintOverlay, 1, 1, 0);
		    }	    
		}


		// The overlay must be backed by an int buffer, since its pixels are read directly as
		// packed ARGB.
		int[] data = ((DataBufferInt) m_PaintOverlay.getRaster()
			.getDataBuffer()).getData();

		int w = m_PaintOverlay.getWidth();
		int h = m_PaintOverlay.getHeight();
		// Overlay-to-buffer ratios; with an overlay twice the buffer width, overlay x 101 maps to
		// buffer x 51 after rounding.
		double raster_x_scale = w / ((double) m_BufImgWidth);
		double raster_y_scale = h / ((double) m_BufImgHeight);

		int min = 999999999;
		int max = -999999999;

		// extract the red channel of the brush overlay
		int[] data_value = new int[data.length];
		// Shifting the masked value by 16 gives the red component, 0 to 255, which serves as brush
		// intensity.
		for (int i = 0; i < data.length; i++) {
		    data_value[i] = (data[i] & 0x00ff0000) >> 16;

		}

		float minsteps = 999999.0f;
		int minstepposx = 0;
		int minstepposy = 0;

		// find the nearest surface depth under the brush
		for (int y = 0; y < h; y++) {
		    double[] p = new double[4];
		    for (int x = 0; x < w; x++) {

			int datav = data_value[y * w + x];
			// Only pixels brighter than 20 count; depths of 100.0 or less are skipped, and the
			// smallest remaining depth in voxel steps wins, for example 150 / 0.2 = 750.
			if (datav > 20) {
			    int dx = (int) (x / raster_x_scale + .5);
			    int dy = (int) (y / raster_y_scale + .5);

			    int off = dy * m_BufImgWidth + dx;
			    if (m_RayTracer.m_DepthBuffer3 != null
				    && off < m_RayTracer.m_DepthBuffer3.length
				    && m_RayTracer.m_DepthBuffer3[off] > 100.0) {
				double depth = m_RayTracer.m_DepthBuffer3[off];

				depth /= m_Data.m_VoxelSize;

				if (depth < minsteps) {
				    minsteps = (float) depth;
				    minstepposx = x;
				    minstepposy = y;
				}
			    }
			}
		    }
		}

		// If no brushed pixel had a usable depth, the minimum stays 999999 and every later step
		// limit becomes very large.
		final float fminsteps = minsteps;
		final int fminstepposx = minstepposx;
		final int fminstepposy = minstepposy;

		// subsampling
		double adder = 100.0 / m_ImgPlaneWidth;
		RxLogWriter.LOG
			.debug("WIDTH:" + w + ":IWIDTH:" + m_ImgPlaneWidth + ":adder:" + adder);

		// A plane width of 200 gives 0.5, sampling twice per pixel along each axis, while 50 would
		// give 2 and is capped to 1.
		if (adder > 1.0) {
		    adder = 1.0;
		}
		double fadder = adder;

		int before_size = m_RemoveRays.size();

		if (m_ThreadPool == null) {
		    m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
		}
		Future[] myFutures = new Future[m_CPUcount];

		// Each task fills only its own slot in these arrays, so the tasks never share a list; only
		// the single minimum-position slot is common.
		final ArrayList[] aRemoveRays = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveScales = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveDepths = new ArrayList[m_CPUcount];
		final ArrayList[] aRemoveHits = new ArrayList[m_CPUcount];
		final float[] max_voxels = new float[m_CPUcount];
		final float[] min_voxels = new float[m_CPUcount];
		final float[] minpos_voxels = new float[1];
		Arrays.fill(min_voxels, 999999.f);

		for (int t = 0; t < m_CPUcount; t++) {
		    // Rows are split evenly, with the first strip starting at 1 and the last ending at
		    // h-2; for h = 400 and 4 tasks the strips are [1,100), [100,200), [200,300) and
		    // [300,398).
		    final int ystep = h / m_CPUcount;
		    final int starty = (t == 0) ? 1 : t * ystep;
		    final int stopy = (t == m_CPUcount - 1) ? h - 2
			    : (t + 1) * ystep;

		    final int ft = t;

		    Runnable exec = new Runnable() {
			public void run() {
			    double[] p = new double[4];
			    Vector3d pick_vec2 = new Vector3d();
			    Vector3d pick_vec1 = new Vector3d();
			    ArrayList<Vector3f> tRemoveRays = new ArrayList<Vector3f>();
			    ArrayList<Float> tRemoveScales = new ArrayList<Float>();
			    ArrayList<Float> tRemoveDepths = new ArrayList<Float>();
			    ArrayList<Vector3f> tRemoveHits = new ArrayList<Vector3f>();
			    aRemoveRays[ft] = tRemoveRays;
			    aRemoveScales[ft] = tRemoveScales;
			    aRemoveDepths[ft] = tRemoveDepths;
			    aRemoveHits[ft] = tRemoveHits;

			    for (double y = starty; y < stopy; y += fadder) {
				for (double x = 1; x < w - 2; x += fadder) {
				    int datav = (int) ImageTools
					    .interpolateInt2DCubic2(x, y,
						    data_value, w, p);
				    // brush intensity from the red channel,
				    // mapped to a removal scale
				    float scaler = 1.f - datav / 128.f;
				    // One minus intensity/128, clamped to 0..1, so a value of 64 gives 0.5 and 128
				    // or more gives 0; a stronger brush means a lower scale.
				    if (scaler > 1.f) {
					scaler = 1.f;
				    }
				    if (scaler < 0.f) {
					scaler = 0.f;
				    }

				    if (datav != 0) {
					// construct pick ray by hand
					Vector3d[] vecs = m_RayTracer
						.getEyeVector(x, y, true);
					Vector3d ray = vecs[0];
					Vector3d eye = vecs[1];
					// find if a pick ray to pos x,y on
					// the screen hits
					// the bounding box, if so then
					// save the ray/depth/pos for that
					// picked ray
					if (rendRemovalData_.hitBoundingBox(ft,
						rendRemovalData_.m_MinB[ft],
						rendRemovalData_.m_MaxB[ft], eye,
						ray, pick_vec1)) {

					    tRemoveRays.add(new Vector3f(ray));
					    tRemoveScales.add(scaler);
					    Vector3d jump_to_box = new Vector3d(
						    eye);
					    jump_to_box.sub(pick_vec1);
					    double jump_len = jump_to_box
						    .length();
					    // Eye-to-entry distance in whole voxels; for example 30.7 / 0.2 truncates
					    // to 153.
					    float voxels = (int) (jump_len / m_Data.m_VoxelSize);
					    if (voxels > max_voxels[ft]) {
						max_voxels[ft] = voxels;
					    }
					    if (voxels < min_voxels[ft]) {
						min_voxels[ft] = voxels;
					    }

					    if ((int) (x + 0.5) == fminstepposx
						    && (int) (y + 0.5) == fminstepposy) {
						minpos_voxels[0] = voxels;

					    }
					    tRemoveDepths.add(voxels);
					    tRemoveHits
						    .add(new Vector3f(pick_vec1));
					}
				    }
				}
			    }

			}
		    };

		    myFutures[t] = m_ThreadPool.submit(exec);

		}

		float maxv = 0.f;
		float minv = 999999.f;
		// Waiting on each future in order means the lists are merged strip by strip, top to
		// bottom, after all tasks end; a task's exception is discarded.
		for (int t = 0; t < m_CPUcount; t++) {
		    try {
			myFutures[t].get();
		    } catch (Exception e) {
		    }
		    m_RemoveRays.addAll(aRemoveRays[t]);
		    m_RemoveScales.addAll(aRemoveScales[t]);
		    m_RemoveDepths.addAll(aRemoveDepths[t]);
		    m_RemoveHits.addAll(aRemoveHits[t]);
		    if (max_voxels[t] > maxv) {
			maxv = max_voxels[t];
		    }
		    if (min_voxels[t] < minv) {
			minv = min_voxels[t];
		    }
		}
		final float go_this_far = fminsteps;

		int p = m_RemoveRays.size();

		Vector3d t0b = new Vector3d();
		// now replay the newly collected remove rays in parallel

		int reiskat = p - before_size;

		myFutures = new Future[m_CPUcount];
		for (int t = 0; t < m_CPUcount; t++) {
		    // New rays are split into index ranges, with the last task taking the remainder; 10
		    // rays over 4 tasks gives [0,2), [2,4), [4,6) and [6,10).
		    final int ystep = reiskat / m_CPUcount;
		    final int startr = t * ystep;
		    final int stopr = (t == m_CPUcount - 1) ? reiskat
			    : (t + 1) * ystep;

		    Runnable exec = new Runnable() {
			public void run() {
			    for (int i = before_size + startr; i < before_size
				    + stopr; i++) {
				float jump_len = m_RemoveDepths.get(i)
					.floatValue();
				// removal depth is the laser depth
				float current_max_steps = go_this_far - jump_len
					+ m_RemovalDepth;
				m_RemoveDepths.set(i, current_max_steps);

				rendRemovalData_.removeRay(m_RemoveRays.get(i),
					m_RemoveHits.get(i), t0b,
					m_RemoveScales.get(i).floatValue(),
					m_DrawStrength, null, false,
					(int) current_max_steps);
				m_RemoveDepths.set(i, current_max_steps);

			    }
			}
		    };

		    myFutures[t] = m_ThreadPool.submit(exec);

		}
		for (int t = 0; t < m_CPUcount; t++) {
		    try {
			myFutures[t].get();
		    } catch (Exception e) {
		    }
		}

		// Recording the list size after both passes lets the undo point mark exactly where this
		// stroke's rays end.
		m_UndoPoints.add(new UndoPoint(
			false,
			m_RemoveRays.size()));
		m_CurrentUndoPoint++;
		RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:" + m_UndoPoints
			.size() + ":undo point:" + m_CurrentUndoPoint
			+ ":rays:" + m_RemoveRays.size());

		// Clearing the flag before calling markThreshold makes it recompute; the two need-flags
		// then make the repaint retrace and refresh the Java 3D scene.
		rendRemovalData_.m_ThresholdMarked = false;
		rendRemovalData_.markThreshold();

		m_NeedToTrace = true;
		m_NeedToUpdateJava3D = true;
		this.repaint();

	    } // Draw Remove Mode
	    else {
		PickRay pickRay = createPickRay(m_CubeRenderer.canvas,
			me.getX(), me.getY());
		Point3d eyepos = new Point3d();
		Vector3d ray = new Vector3d();
		pickRay.get(eyepos, ray);

		/*******************************************************************
		 * Struts Guide Creation Mode
		 ******************************************************************/
		if (m_DrawStrutMode && downPoint != null) {

		    // The press point is scaled from panel size to buffer size; a 512 buffer on a 1024
		    // panel maps x 300 to 150, and points outside the buffer return with no repaint.
		    double scaleX = m_BufImgWidth / (double) trueWidth;
		    double scaleY = m_BufImgHeight / (double) trueHeight;
		    int x = (int) (scaleX * downPoint.x + 0.5);
		    int y = (int) (scaleY * downPoint.y + 0.5);

		    RxLogWriter.LOG.debug("Drawing Strut X:" + x + ":Y:" + y);
		    
		    if (x < 0 || x >= m_BufImgWidth) {
			return;
		    }
		    if (y < 0 || y >= m_BufImgHeight) {
			return;
		    }

		    // The hit buffer holds three doubles per pixel; element 1 is NaN where the ray hit no
		    // surface, and such a pixel returns without changes.
		    int offs = 3 * (y * m_BufImgWidth + x) + 1;

		    if (offs >= 0 && offs < m_RayTracer.m_HitBuffer.length) {

			double z = m_RayTracer.m_HitBuffer[offs];
			if (!Double.isNaN(z)) {
			    double coix = 0;
			    double coiy = 0;
			    double coiz = 0;
			    double coix2 = 0;
			    double coiy2 = 0;
			    double coiz2 = 0;

			    // Elements 2, 0 and 1 give x, y and z; each is shifted by its limit, scaled, and
			    // centred, and z is then mirrored against m_VoxelsZm1 into volume coordinates.
			    coix = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 2] + m_Data.m_XLimit)
				    * m_Data.m_ScaleX - m_Data.m_CenterX;
			    coiy = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 0] + m_Data.m_YLimit)
				    * m_Data.m_ScaleY - m_Data.m_CenterY;
			    coiz = (m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x) + 1] + m_Data.m_ZLimit)
				    * m_Data.m_ScaleZ - m_Data.m_CenterZ;

			    coiz = rendRemovalData_.m_VoxelsZm1 - coiz;

			    // The raw hit coordinates minus the guide offset position the strut-start marker
			    // in the scene.
			    coix2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 2];
			    coiy2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 0];
			    coiz2 = m_RayTracer.m_HitBuffer[3 * (y * m_BufImgWidth + x)
				    + 1];

			    Point3d guideOffset = m_CubeRenderer.getGuideOffset();
			    coix2 -= guideOffset.x;
			    coiy2 -= guideOffset.y;
			    coiz2 -= guideOffset.z;

			    if (m_DrawStrutStart != null) {
				// draw strut!
				int before_size = m_RemoveRays.size();

				double strut_size = 5.0;

				if (m_DrawListener instanceof GuideCreation) {
				    strut_size = ((GuideCreation) m_DrawListener)
					    .getStrutSize();
				}

				// A strut is stored as one list entry: the end point in the ray slot, the start in
				// the hit slot, the negated strut size as scale, and a fixed depth of 500.
				m_RemoveRays.add(new Vector3f((float) coix,
					(float) coiy, (float) coiz));
				m_RemoveScales.add((float) -strut_size);
				m_RemoveDepths.add(500.f);
				m_RemoveHits.add(new Vector3f(
					(float) m_DrawStrutStart.x,
					(float) m_DrawStrutStart.y,
					(float) m_DrawStrutStart.z));

				// now replay the last struts
				int cleared = 0;
				int p = m_RemoveRays.size();
				Vector3d t0b = new Vector3d();
				for (int i = before_size; i < p; i++) {
				    cleared += rendRemovalData_.removeRay(
					    m_RemoveRays.get(i),
					    m_RemoveHits.get(i), t0b,
					    m_RemoveScales.get(i).floatValue(),
					    1.0, null, false, m_RemoveDepths
						    .get(i).intValue());
				}

				int current_size = m_RemoveRays.size();
				m_UndoPoints.add(new UndoPoint(
					false, m_RemoveRays.size()));
				m_CurrentUndoPoint++;
				RxLogWriter.LOG.debug("RayTracingPanel:handleDrawModeMouseReleased:undo points size:"
					+ m_UndoPoints.size()
					+ ":undo point:"
					+ m_CurrentUndoPoint
					+ ":rays:" + m_RemoveRays.size());
				m_DrawStrutStart = null;

				// switch off strut marker
				BitSet children = new BitSet(10);
				m_CubeRenderer.m_STLImportSwitch
					.setChildMask(children);

				rendRemovalData_.m_ThresholdMarked = false;
				rendRemovalData_.markThreshold();

				m_NeedToTrace = true;
				m_NeedToUpdateJava3D = true;
				this.repaint();

			    } else {
				// The first click only stores the start, moves marker group 0 to it and shows
				// child 0; nothing is removed until the second click.
				m_DrawStrutStart = new Vector3d(coix, coiy, coiz);
				Transform3D tf = new Transform3D();
				tf.setTranslation(new Vector3d(coix2, coiy2, coiz2));

				RxLogWriter.LOG.debug("RayTracingPanel:Transform:" + m_BallMode + ":" + m_DrawStrutStart);

				// activate strut marker
				BitSet children = new BitSet(10);
				for (int i = 0; i <= 0; i++) {
				    children.set(i, true);
				}
				m_CubeRenderer.m_STLImportSwitch
					.setChildMask(children);

				m_CubeRenderer.m_MarkerGroups[0]
					.setTransform(tf);

				m_NeedToUpdateJava3D = true;
				this.repaint();

			    }
			}
			return;
		    }
		    // Reached only when the hit-buffer offset falls outside the buffer.
		    RxLogWriter.LOG.debug("Drawing Strut No Surface Here!");
		} else {
		    // Other draw modes hand the filtered points and the pick ray to the listener, with a
		    // flag set by the right button or Ctrl; area mode then clears the overlay to
		    // transparent.
		    m_DrawListener.drawingDone(m_FilteredPoints, eyepos,
			    ray, SwingUtilities.isRightMouseButton(me)
				    || me.isControlDown());
		    if (m_DrawAreaMode) {
			int[] data = ((DataBufferInt) m_PaintOverlay
				.getRaster().getDataBuffer()).getData();
			Arrays.fill(data, 0);
		    }
		}
	    }
	}
	this.repaint();
    }


    /**
     * Builds once and caches a 16 by 16 tile: a half-transparent near-black fill crossed by two
     * antialiased diagonals at 0.95 alpha, anchored at the origin so the X repeats every 16
     * pixels.
     */
    private TexturePaint getOrCreateExtractionTexture() {
	if (m_TextureForExtraction == null) {
	    BufferedImage image = new BufferedImage(16, 16,
		    BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = (Graphics2D) image.getGraphics();
	    g.setColor(new Color(0.01f, 0.01f, 0.01f, 0.5f));
	    g.fillRect(0, 0, 16, 16);
	    g.setColor(new Color(0.01f, 0.01f, 0.01f, 0.95f));
	    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND,
		    BasicStroke.JOIN_ROUND));
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		    RenderingHints.VALUE_ANTIALIAS_ON);
	    g.drawLine(0, 0, 16, 16);
	    g.drawLine(16, 0, 0, 16);
	    m_TextureForExtraction = new TexturePaint(image, new Rectangle(0, 0,
		    image.getWidth(), image.getHeight()));
	}
	return m_TextureForExtraction;
    }
}
