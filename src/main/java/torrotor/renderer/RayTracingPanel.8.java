/*
 * Displays a ray-traced volume rendering in a Swing panel, lets callers change its transfer
 * settings, and turns the last trace into a textured surface model. The threshold and opacity
 * setters write new values into the active RayTracerData, copy them to superimposed volumes, flag
 * that a new trace is needed and repaint. A Swing Timer is stopped before each change and
 * restarted only while the user is still adjusting. createPickRay maps a canvas pixel to a
 * world-space ray for either projection. getRenderingSnapshot reads the tracer's per-pixel hit
 * buffer and light image to build a vertex grid, a triangle mask, a texture and a thumbnail.
 */
package torrotor.renderer;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.PickRay;
import javax.media.j3d.Transform3D;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.IDrawListener;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

public class RayTracingPanel extends JPanel
	implements
	ISegmentChangeListener
	{

	//-------------------------------------------------------------------------
	// class members
	
	CubeRenderer m_CubeRenderer;										// gives access to the viewing platform of the CubeRenderer
	private RayTracer m_RayTracer;
	private RayTracerData m_Data = null;
	/**
	 * One RayTracerData per loaded volume; the superimpose loops read indices 1 to m_VolumeCount-1
	 * from it, so it must hold at least m_VolumeCount entries.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
	ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>();

	public boolean m_IsSuperimpose = false;
	public boolean m_UseCBoneSegments = false;							// if true, the segment data is used instead of m_Data
	/**
	 * Only the value 6 lets updateMultiThreshold change anything.
	 */
	public int m_RendMode = 2;
	public double m_ShadingStrength = 1.0;
	public boolean m_FastRendering = false;								// indicates that the user is currently adjusting the threshold and that rendering should therefore occur fast.
	public boolean m_DoPreview = true;									// allows fast preview rendering while adjusting
	public boolean m_NeedToTrace = false;
	
	// class members that define the pixel dimensions of the bufimages
	protected int trueWidth;
	protected int trueHeight;
	protected int m_BufImgWidth;
	protected int m_BufImgHeight;
	/**
	 * Shaded image drawn into the snapshot texture; getRenderingSnapshot returns null while either
	 * this or m_BufImgDbl is null.
	 */
	protected BufferedImage m_BufImgLight;
	protected BufferedImage m_BufImgDbl;
	/**
	 * Upper bound for the superimpose loops over m_RTData.
	 */
	protected int m_VolumeCount = 0;
	public boolean m_ParallelProjection = true; 
	

	//-------------------------------------------------------------------------
	// data to trace
	
	private boolean m_Quickshot = false;
	
	public void onQuickshot(boolean b)
	{
		this.m_Quickshot = b;
	}
	
	

	//-------------------------------------------------------------------------
	// interface to allow encapsulated control over things
	
	private boolean m_AllowControlling = true;
	
	
	//-------------------------------------------------------------------------
	// multi material parameters
	
	private Timer m_Timer;
	public RayTracerData rendRemovalData_;
	
	
	//-------------------------------------------------------------------------
	// tools for optimizing rendering time
	
	double[] execTimes = new double[100];
	int execTimesCount = 0;
	
	byte[][] m_SnapBuf;
	
	//-------------------------------------------------------------------------
	// inline helper functions
	
	public static byte[] getArray8(java.awt.image.DataBuffer buffer) 
	{
		byte[] data = null;
		// Only a byte-typed buffer yields an array; any other data type returns null, so callers
		// must check the result.
		if (buffer.getDataType() == DataBuffer.TYPE_BYTE) 
		  data = ((java.awt.image.DataBufferByte) buffer).getData();
		return data;
	}

	public static byte[] getArray8(BufferedImage image) 
	{
		WritableRaster raster = image.getRaster();
		DataBuffer buffer = raster.getDataBuffer();
		return getArray8(buffer);
	}

	
	
	//-------------------------------------------------------------------------
	// tracing and rendering
	
	public void updateMultiThreshold(int mThreshold1, int mThreshold2, int mThreshold3, double mOpacity1, double mOpacity2, double mOpacity3, double[] rawOpacityArray, double shadingStrength, boolean adjusting) 
	{
		RayTracerData data = null;
		// With bone segments enabled, the first segment's data takes the place of m_Data; an empty
		// or null segment list falls back to m_Data.
		if (this.m_UseCBoneSegments && m_SegmentData != null && m_SegmentData.size() > 0) 
			data = m_SegmentData.get(0);
		else
			data = this.m_Data;
		
		// only the multi-threshold rendering mode uses these parameters
		if (data == null || m_RendMode != 6) 
			return;

		// Waits before the shared data fields are rewritten below.
		waitThreadsToFinish();
		if (m_Timer != null) {
			m_Timer.stop();
		}

		// Preview rendering is chosen only when a timer exists and previews are allowed; a final,
		// non-adjusting call always switches it off again.
		if (adjusting && m_Timer != null && m_DoPreview) {
			m_FastRendering = true;
		}
		if (!adjusting) {
			m_FastRendering = false;
		}
		data.m_MThreshold1 = mThreshold1;
		data.m_MThreshold2 = mThreshold2;
		data.m_MThreshold3 = mThreshold3;
		data.m_MOpacity1 = mOpacity1;
		data.m_MOpacity2 = mOpacity2;
		data.m_MOpacity3 = mOpacity3;
		// Copies rawOpacityArray.length entries, while the loops below always touch 4096, so
		// m_Opacity must hold at least 4096 values.
		System.arraycopy(rawOpacityArray, 0, data.m_Opacity, 0,	rawOpacityArray.length); // copy rawOpacityArray to opacityArray
		// normalize opacity
		for (int i = 0; i < 4096; i++) {
			// Scales each percent value to 0..1 and cubes it, so low settings fade quickly: a raw
			// 50 becomes 0.5 and then 0.125, and a raw 100 stays 1.0.
			double r = data.m_Opacity[i] / 100.0;
			r = r * r * r;
			data.m_Opacity[i] = r;
		}
		// set threshold
		for (int i = 0; i < 4096; i++) {
			// The threshold becomes the first index with non-zero opacity: if entries 0 to 299 are
			// 0 and entry 300 is 2, m_Threshold is 300. If every entry is 0, m_Threshold keeps its
			// old value.
			if (data.m_Opacity[i] > 0.0) {
				data.m_Threshold = i;
				break;
			}
		}
		m_ShadingStrength = shadingStrength;
		m_NeedToTrace = true;
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				RayTracerData data2 = (RayTracerData) m_RTData.get(vol);
				data2.m_MThreshold1 = mThreshold1;
				data2.m_MThreshold2 = mThreshold2;
				data2.m_MThreshold3 = mThreshold3;
				data2.m_MOpacity1 = mOpacity1;
				data2.m_MOpacity2 = mOpacity2;
				data2.m_MOpacity3 = mOpacity3;
				data2.m_Threshold = data.m_Threshold;
				// Copies the already normalized curve, so the other volumes get the same opacity
				// without cubing it a second time.
				System.arraycopy(data.m_Opacity, 0, data2.m_Opacity, 0,	rawOpacityArray.length); // copy opacityArray to data2
			}
		}
		
		repaint();
		
		if (adjusting && m_Timer != null) {
			// Restarting on every adjusting call delays the timer's firing until the changes
			// pause.
			m_Timer.restart();
		}
	}

	public void updateThreshold(int threshold, boolean adjusting)
	{
		if (m_Data == null)
			return;
		
		// Locks m_Data so no other block synchronized on it sees a half-updated threshold.
		synchronized (m_Data) {
		waitThreadsToFinish();

		// Any marked threshold is cleared and re-marked before the new threshold is stored, so the
		// mark does not stay at the old value.
		if (m_Data.m_MarkedThreshold > 0) {
			m_Data.m_MarkedThreshold = 0;
			m_Data.markThreshold();
		}
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++) {
				if (m_RTData.get(vol).m_MarkedThreshold > 0) {
					m_RTData.get(vol).m_MarkedThreshold = 0;
					m_RTData.get(vol).markThreshold();
				}
			}
		}
		if (m_UseCBoneSegments && m_SegmentData != null) {
			for (int vol = 1; vol < m_SegmentData.size() - 1; vol++) {
				// Segments whose bone segment is not valid are skipped, here and when the
				// threshold is assigned below.
				if (m_SegmentData.get(vol).m_MarkedThreshold > 0 && m_SegmentData.get(vol).getCBoneSegment().isValid()) {
					m_SegmentData.get(vol).m_MarkedThreshold = 0;
					m_SegmentData.get(vol).markThreshold();
				}
			}
		}
		
		if (m_Timer != null) {
			m_Timer.stop();
		}
		
		// Unlike updateMultiThreshold, this method never clears m_FastRendering when adjusting is
		// false.
		if (adjusting && m_Timer != null && m_DoPreview) {
			m_FastRendering = true;
		}
		
		m_NeedToTrace = true;
		m_Data.m_Threshold = threshold;
		if (m_IsSuperimpose) {
			for (int vol = 1; vol < m_VolumeCount; vol++)
				m_RTData.get(vol).m_Threshold = threshold;
		}
		if (this.m_UseCBoneSegments) {
			for (int vol = 0; vol < m_SegmentData.size(); vol++)
				{
				if (m_SegmentData.get(vol).getCBoneSegment().isValid())
					m_SegmentData.get(vol).m_Threshold = threshold;
				}
		}
		repaint();
		
		if (adjusting && m_Timer != null) {
			m_Timer.restart();
		}
		}
	}

	public void updateThreshold2(int threshold)
	{
		if (m_Data == null)
			return;
		
		waitThreadsToFinish();
		if (m_Timer != null)
			m_Timer.stop();
		// The second threshold always requests fast rendering and always restarts the timer, with
		// no adjusting flag.
		m_FastRendering = true;
		m_NeedToTrace = true;
		m_Data.m_Threshold2 = threshold;

		if (m_IsSuperimpose) 
		{
			for (int vol = 1; vol < m_VolumeCount; vol++)
				m_RTData.get(vol).m_Threshold2 = threshold;
		}
		repaint();
		
		if (m_Timer != null)
			m_Timer.restart();
	}


	//-------------------------------------------------------------------------
	// picking
	
	public PickRay createPickRay(Canvas3D canvas, int x, int y)
	{
		Point3d eye_pos = new Point3d();
		Point3d mouse_pos = new Point3d();
		Vector3d direction = null;
		canvas.getCenterEyeInImagePlate(eye_pos);
		canvas.getPixelLocationInImagePlate(x, y, mouse_pos);
		if (m_ParallelProjection) {
			// parallel projection: the ray starts at the pixel and points along the view direction
			double width = canvas.getScreen3D().getPhysicalScreenWidth();
			// Physical width of one pixel, so the pixel offsets from the canvas centre can be
			// turned into image-plate distances.
			double pixelSize = width / canvas.getSize().getWidth();
			Transform3D viewTransform = new Transform3D();
			m_CubeRenderer.universe.getViewingPlatform().getViewPlatformTransform().getTransform(viewTransform);
			Matrix4d matrix = new Matrix4d();
			viewTransform.get(matrix);
			double xpos = x - canvas.getSize().getWidth() / 2.0;
			// Screen y grows downward, so it is flipped to get an upward offset from the centre:
			// on a 400-pixel-high canvas, y = 100 gives ypos = 100.
			double ypos = canvas.getSize().getHeight() / 2.0 - y;
			eye_pos.x = xpos * pixelSize;
			eye_pos.y = ypos * pixelSize;
			eye_pos.z = 0.0;
			// Moves the pixel's position on the view plane into world space, so parallel rays
			// start at the pixel rather than at a shared eye point.
			viewTransform.transform(eye_pos);
			// The negated third column of the view matrix is the view platform's -Z axis, the
			// direction Java 3D looks along.
			direction = new Vector3d(-matrix.m02, -matrix.m12, -matrix.m22);
		} else {
			// perspective projection: the ray goes from the eye through the pixel
			Transform3D motion = new Transform3D();
			// Eye and pixel are both taken from image-plate to world coordinates, and the ray runs
			// from the eye through the pixel.
			canvas.getImagePlateToVworld(motion);
			motion.transform(eye_pos);
			motion.transform(mouse_pos);
			direction = new Vector3d(mouse_pos);
			direction.sub(eye_pos);
		}
		return new PickRay(eye_pos, direction);
	}
	
	
	public void setAllowControlling(boolean value)
	{
		m_AllowControlling = value;
	}
	
	public boolean getAllowControlling()
	{
		return m_AllowControlling;
	}
	
	
	//-------------------------------------------------------------------------
	// clipboard stuff
	
	public SurfaceModel getRenderingSnapshot()
	{
		if ((m_BufImgLight == null) || (m_BufImgDbl == null))
			return null;
		
		// create a 2D texture for the 3D rendering object
		BufferedImage biPreTex = new BufferedImage(m_BufImgDbl.getWidth(), m_BufImgDbl.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g2dTex = (Graphics2D) biPreTex.getGraphics();
		g2dTex.drawImage(m_BufImgLight, 0, 0, trueWidth, trueHeight, null);
		g2dTex.dispose();
		
		
        Point3f[] verticesF = new Point3f[m_BufImgWidth*m_BufImgHeight];
        for (int i = 0; i < m_BufImgHeight; i++) {
        	for (int j = 0; j < m_BufImgWidth; j++) {
	        	int ioffset = i*m_BufImgWidth+j;
	        	int offset3 = 3*ioffset;        		
	        	// A NaN in any component marks a pixel whose ray hit nothing; it gets a null
	        	// vertex.
	        	if (isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 0]) || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 1])) {
	        		verticesF[i*m_BufImgWidth+j] = null;
	        	} else {
	        		// the hit buffer components are stored in the order y, z, x
		        	verticesF[i * m_BufImgWidth + j] = 
		        			new Point3f(
		        					(float) (m_RayTracer.m_HitBuffer[offset3+2] - m_Data.m_CenterX * m_Data.m_VoxelSize), 
		        					(float) (m_RayTracer.m_HitBuffer[offset3+0] - m_Data.m_CenterY * m_Data.m_VoxelSize), 
		        					(float) (m_RayTracer.m_HitBuffer[offset3+1] - m_Data.m_CenterZ * m_Data.m_VoxelSize)
		        			);
	        		}
	        	} 
        	}

        // Two triangles per grid cell: index 2*(i*(W-1)+j) is the upper-left triangle and the next
        // index is the lower-right one. A 4 by 3 grid has 6 cells and 12 entries.
        boolean[] disabledTriangleArray = new boolean[(m_BufImgWidth-1)*(m_BufImgHeight-1)*2];
        for (int i = 0; i < m_BufImgHeight-1; i++) {
        	for (int j = 0; j < m_BufImgWidth-1; j++) {     		
        		// A triangle is flagged only when all its vertices exist; triangles with a null
        		// vertex keep false here.
        		if (verticesF[i*m_BufImgWidth+j] != null && verticesF[i*m_BufImgWidth+j+1] != null && verticesF[(i+1)*m_BufImgWidth+j] != null) 
        		{	        				      		
        			// check if vertices are too far apart from each other
            		if (verticesF[i*m_BufImgWidth+j].distanceSquared(verticesF[i*m_BufImgWidth+j+1]) > 400.0f || verticesF[i*m_BufImgWidth+j].distanceSquared(verticesF[(i+1)*m_BufImgWidth+j]) > 400.0f) {
        				disabledTriangleArray[2*(i*(m_BufImgWidth-1)+j)] = true;
            		}
        		}
            	
        		if (verticesF[(i+1)*m_BufImgWidth+j+1] != null && verticesF[i*m_BufImgWidth+j+1] != null && verticesF[(i+1)*m_BufImgWidth+j] != null) 
        		{	        				      		
        			// check if vertices are too far apart from each other
            		if (verticesF[(i+1)*m_BufImgWidth+j+1].distanceSquared(verticesF[i*m_BufImgWidth+j+1]) > 400.0f || verticesF[(i+1)*m_BufImgWidth+j+1].distanceSquared(verticesF[(i+1)*m_BufImgWidth+j]) > 400.0f) {
        				disabledTriangleArray[2*(i*(m_BufImgWidth-1)+j)+1] = true;
            		}	        		
        		}	        		
        	}
        }	        
        // This identity matrix is never passed to anything below.
        Matrix4d offset = new Matrix4d();	        
        offset.setIdentity();
        
        // cut out the area that contains the rendering
        int minX = m_BufImgWidth-1, maxX = 0;
        int minY = m_BufImgHeight-1, maxY = 0;
        
        for (int i = 0; i < m_BufImgHeight; i++) {
        	for (int j = 0; j < m_BufImgWidth; j++) {
        		int ioffset = i*m_BufImgWidth+j;
        		int offset3 = 3*ioffset;
        		// Pixels without a hit do not count toward the bounding box of the rendered area.
        		if (offset3 == 0 || isNotANumber(m_RayTracer.m_HitBuffer[offset3 + 2])) 
        			continue;
        		if (j < minX) {
        			minX = j;
        		}
        		if (i < minY) {
        			minY = i;
        		}
        		if (j > maxX) {
        			maxX = j;
        		}
        		if (i > minY) {
        			maxY = i;
        		}
        	}
        }

        // out of the enclosing space, create a square thumbnail....
        int xl = maxX-minX;
        int yl = maxY-minY;
        int side = Math.max(xl, yl);
        // Adds a 10 percent margin on each side. For xl = 200 and yl = 100: side 200, padding 20,
        // side 240, scale 300/240 = 1.25.
        int padding = (int)(0.1*side);
        side += (2*padding);        
        double scale = 300/(double)side; // the thumbnail has a fixed size
        
        BufferedImage biThumb = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
        
        BufferedImage biTexture = biPreTex;
        // The texture must have exactly one pixel per grid vertex, so a display image of another
        // size is resampled bilinearly.
        if (biPreTex.getWidth() != this.m_BufImgWidth || biPreTex.getHeight() != this.m_BufImgHeight) {
        	biTexture = new BufferedImage(m_BufImgWidth, m_BufImgHeight, BufferedImage.TYPE_3BYTE_BGR);
	        Graphics2D g2d = (Graphics2D) biTexture.getGraphics();
	        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        g2d.drawImage(biPreTex, 0, 0,
	        		biTexture.getWidth()-1, biTexture.getHeight()-1, 
	        		0,0,
	        		biPreTex.getWidth()-1, biPreTex.getHeight()-1, null);
	        g2d.dispose();
        }
        
        Graphics2D g2d = (Graphics2D) biThumb.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Continuing the example, x runs from 25 to 275 and y from (int)(1.25*70+0.5) = 88 to
        // (int)(1.25*170+0.5) = 213, so the wider side fills the square and the other is centred.
        if (xl > yl) {
        	// draw region minX, minY, maxX, maxY centered vertically on the square
        	g2d.drawImage(biTexture, (int) (scale*padding+0.5), (int) (scale*(padding+(xl-yl)/2)+0.5), (int) (scale*(xl+padding)+0.5), (int) (scale*(padding+(xl-yl)/2+yl)+0.5), minX, minY, maxX, maxY,null);
        } else {
        	// draw region minX, minY, maxX, maxY centered horizontally on the square
        	g2d.drawImage(biTexture, (int) (scale*(padding+(yl-xl)/2)+0.5), (int) (scale*padding+0.5), 
        			(int) (scale*(padding+(yl-xl)/2+xl)+0.5), (int) (scale*(padding+yl)+0.5), 
        			minX, minY, maxX, maxY,null);
        	}
        g2d.dispose();

        
        // The vertex grid, triangle mask, texture and thumbnail are all handed on together; the
        // grid dimensions define how the flat arrays are indexed.
        CImage imageData = RxVersionConverter.createCImageFromRenderingSnapshot(m_BufImgWidth, m_BufImgHeight, verticesF, disabledTriangleArray, biTexture, biThumb);
        SurfaceModel surfaceModel = new SurfaceModel(imageData);
        
        return surfaceModel;
	}
	
	
	//-------------------------------------------------------------------------
	// encapsulation of undo point
	
	public class TextUndoPoint {
		BufferedImage m_bi;
		int m_xOffset;
		int m_yOffset;
		Vector3d[] m_vecRayCorners;
		Vector3d[] m_vecEyeCorners;
		double scale;
		double height;
		double adder;
	}
	
	/**
	 * Undo entry that records whether a text step or a point step is undone, with its index.
	 */
	public class UndoPoint
	{
		boolean m_isText;
		/**
		 * Stored as a boxed Integer; the int argument is autoboxed.
		 */
		Integer m_point;
		
		public UndoPoint(boolean isText, int point)
		{
			m_isText = isText;
			m_point = point;
		}
	}


	int totaltris = 0;
	boolean m_DrawMode = false;
	boolean m_DrawAreaMode = false;
	boolean m_DrawAreaRemoveMode = false;
	boolean m_DrawAreaExtractionMode = false;
	boolean m_DrawGuideMode = false;
	boolean m_DrawRemoveMode = false;
	boolean m_DrawStrutMode = false;
	double m_DrawStrength = 0.1;
	public int m_RemoveRadius = 20;

	Vector3d m_DrawStrutStart;
	IDrawListener m_DrawListener;
	BufferedImage m_PaintOverlay;
	public BufferedImage m_PaintOverlay2;
	Point m_DownPoint = null;
	ArrayList<Point> m_DrawPoints;
	ArrayList<Point2D.Double> m_FilteredPoints;
	TexturePaint m_TextureForExtraction = null;
	short[][] m_DataBackup;
	
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Float> m_RemoveDepths;
	public ArrayList<Vector3f> m_RemoveHits;
	public ArrayList<UndoPoint> m_UndoPoints;

	public ArrayList<TextUndoPoint> m_TextUndoPoints;
	public int m_CurrentUndoPoint;
	
	
	int m_DrawCursorType = 0;
	double m_GuideResolution = 0.2;
	float m_RemovalDepth = 2000.0f;
	
	
	
	/**
	 * Drops every drawing, removal and undo buffer at once, so code that uses them afterwards must
	 * reallocate them first.
	 */
	public void clearDrawBuffers()
	{
		m_DataBackup = null;
		m_DrawPoints = null;
		m_FilteredPoints = null;
		m_RemoveRays = null;
		m_RemoveScales = null;
		m_RemoveDepths = null;
		m_RemoveHits = null;
		m_UndoPoints = null;
		m_TextUndoPoints = null;
		m_PaintOverlay = null;
		m_PaintOverlay2 = null;
		rendRemovalData_ = null;
	}
	

	//-------------------------------------------------------------------------
	// drawing settings
	
	public void setRemovalDepth(float depth)
	{
		this.m_RemovalDepth = depth;
	}
	
	
	/** Sets the drawing modes
	  * @param enable
	  *            allow drawing
	  * @param area
	  *            allow drawing areas
	  * @param areaRemove
	  *            area remove mode
	  * @param remove
	  *            remove mode
	  * @param strut
	  *            strut mode
	  * @param areaExtraction
	  *            area extraction mode
	  * @param listener
	  *            draw listener
	  * @param repaint
	  *            repaint after the change
	  */
	public void setDrawMode(boolean enable, boolean area, boolean areaRemove, boolean remove, boolean strut, boolean areaExtraction, IDrawListener listener, boolean repaint)
	{
		// These two modes are set here because the overload called below takes no parameters for
		// them.
		this.m_DrawAreaRemoveMode = areaRemove;
		this.m_DrawAreaExtractionMode = areaExtraction;
		// The remaining flags, listener and repaint choice go to the seven-argument overload,
		// always with a trailing true.
		setDrawMode(enable, area, remove, strut, listener, repaint, true);	
	}
	
	
	
	/** Activate/Deactivate areaRemove
	  * @param enable
	  *            area remove mode
	  */
	public void setDrawAreaRemoveMode(boolean enable)
	{
		this.m_DrawAreaRemoveMode = enable;
	}
	
	/** Activate/Deactivate areaExtraction
	  * @param enable
	  *            allow areaExtraction
	  */
	public void setDrawAreaExtractionMode(boolean enable)
	{
		this.m_DrawAreaExtractionMode = enable;
	}
	
	
	/** Set draw cursor type
	  * @param cursorType 
	  *            type of the draw cursor
	  */
	public void setDrawCursorType(int cursorType)
	{
		this.m_DrawCursorType = cursorType;
	}
	
	/** Set draw guide resolution
	  * @param res
	  *            guide resolution
	  */
	public void setGuideResolution(double res)
	{
		this.m_GuideResolution = res;
		RxLogWriter.LOG.debug("guide res:"+ res);
	}
	
	
	
}
