/*
 * Displays a ray-traced volume rendering and draws annotations over it. paint shows either a
 * cached image (draw remove mode) or a fresh rendering, then layers the paint overlays and an
 * annotation overlay that is cleared on first use, holding the rotation tool, landmarks,
 * measurements, grid and jaw-cleaning marks. The transparency helpers rewrite the alpha of a
 * passed-in image in place, using the ray tracer's depth buffers to find which pixels lie over
 * traced volume. paint and the transparency pass read the public flags (ceph dialog, bone
 * segments, preview, tracing), so callers switch modes by setting flags and then repainting.
 */
package torrotor.renderer;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import javax.media.j3d.LineArray;
import javax.swing.JPanel;
import javax.vecmath.Point2d;
import torrotor.panoramic.ActionController;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surgery.RotationTool2D;

import cyrerex.RomexisLookAndFeel;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.AnatomicLandmark;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener
{
	private RendererPanelRT m_RenderingPanel = null;

	private RayTracer m_RayTracer;

	private RayTracerData m_Data = null; //TODO: Does this have to be global?

	/**
	 * When set, the transparency pass masks alpha with m_CephTransparency, and paint is held off
	 * while waitUntilCephIsReady is true.
	 */
	public boolean m_IsCephDialog = false;

	/**
	 * Turns on the cut wait in paint and, together with the rendering panel's grid setting, is
	 * needed for the measurement grid.
	 */
	public boolean m_UseCBoneSegments = false;

	public boolean m_FastRendering = false;
	public boolean m_DoPreview = true;
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateJava3D = true;
	private boolean m_ShowJava3D = true;
	private boolean m_ShowXRay = true;
	/**
	 * Used as an AND mask on alpha in the ceph dialog, so 128 keeps only the top alpha bit: an
	 * opaque pixel becomes 128.
	 */
	public int m_CephTransparency = 128;
	// image drawn instead of a new rendering in draw remove mode
	protected BufferedImage m_BufImgDbl;

	// whether pixels hit by the ray tracer are drawn semi-transparent
	private boolean m_ShowTransparent = true;

	/**
	 * Guarded, together with m_GP_ROI_finished, by synchronizing on the list itself, as clearROI
	 * does.
	 */
	protected LinkedList<Point> m_GP_ROI_Points = new LinkedList<>();
	protected boolean m_GP_ROI_finished = false;

	/**
	 * Volatile and replaced rather than edited by clearROI, so a reading thread sees the new path
	 * reference.
	 */
	protected volatile Shape m_ROI = new GeneralPath(java.awt.geom.Path2D.WIND_NON_ZERO);

	protected volatile BufferedImage m_PaintBrushOverlayImage = null;

	protected LinkedList<Point2d> m_PBPoints = new LinkedList<>();

	private RotationTool2D rotationTool_;

	/**
	 * Alpha mask for pixels marked behind in setTransparency2; twice this value, clamped to
	 * 0..255, masks pixels in front. With 102 the masks are 102 and 204.
	 */
	int m_TransparencyMix = 102;
	boolean m_UseTransparencyMix = true;
	public boolean m_CalledFromGuide = false;
	/**
	 * In this mode paint draws m_PaintOverlay2 at full opacity and initOverlay does not wipe the
	 * overlay.
	 */
	boolean m_DrawAreaMode = false;
	/**
	 * In this mode paint may reuse m_BufImgDbl and blends m_PaintOverlay at half opacity.
	 */
	boolean m_DrawRemoveMode = false; 
	BufferedImage m_PaintOverlay;
	public BufferedImage m_PaintOverlay2;
	// sets the alpha of each overlay pixel depending on whether the ray tracer hit the matching rendered pixel
	public void setTransparency2(BufferedImage image, double imagew, double imageh, double image2w, double image2h) {

		// imagew/imageh size the image and image2w/image2h size the depth buffers; each image
		// pixel reads the nearest depth sample. Example: a 200-wide image over a 400-wide depth
		// buffer gives scalex 2, so column 10 reads depth column 20.
		WritableRaster raster=image.getRaster();
		double scalex=(image2w/imagew);
		double scaley=(image2h/imageh);
		final int w=(int)imagew;
		final int h=(int)imageh;
		final int w2=(int)image2w;
		boolean is_int_buffer=false;
		// Int rasters are edited as ARGB words; byte rasters are read through a big-endian int
		// view and written byte by byte, with alpha at byte 0 of each 4-byte pixel.
		if (raster.getDataBuffer() instanceof DataBufferInt) {
			is_int_buffer=true;
		}

		int[] sibuffer=null;
		
		byte[] sbuffer=null;
			IntBuffer sibuf;
		// transparency
		if (is_int_buffer) {
			DataBufferInt dbi=(DataBufferInt)raster.getDataBuffer();
			sibuffer=dbi.getData();
			sibuf=IntBuffer.wrap(sibuffer);
			}
		else {
		DataBufferByte dbi=(DataBufferByte)raster.getDataBuffer();
		sbuffer=dbi.getData();
		ByteBuffer buf=ByteBuffer.wrap(sbuffer, 0, sbuffer.length);
		sibuf=buf.asIntBuffer();
	
		}
		final IntBuffer ibuf=sibuf;    
		final int [] ibuffer=sibuffer;
		final byte []buffer=sbuffer;
	    // Marks pixels whose colour was filled from neighbours, plus the pixel to their right; it
	    // is allocated and read only when the mix is on.
	    final byte[] fbehind=new byte[m_UseTransparencyMix?(w*h):0];
	    int behind_transparency=m_TransparencyMix;
	    int infront_transparency=m_TransparencyMix*2;
	    // Clamped so the byte masks stay within 0..255; a mix of 200 gives 400 in front, cut to
	    // 255.
	    if (behind_transparency<0) behind_transparency=0;
	    if (infront_transparency<0) infront_transparency=0;
	    if (behind_transparency>255) behind_transparency=255;
	    if (infront_transparency>255) infront_transparency=255;

	    final byte fbehind_transparency=(byte)(behind_transparency&255);
	    final byte finfront_transparency=(byte)(infront_transparency&255);		
			final int w4=w*4;
		 // ProcessTools splits the rows across threads; each pass writes its own pixel, apart from
		 // the averaging, which reads neighbours and also marks the next pixel.
		 ProcessTools.ParallelPart inner=new ProcessTools.ParallelPart(){
			 @Override
			 public void runWithRange(int min, int max, int threadNo) {

					int byteint;
					int byteint2;
					for (int i=min;i<max;i++) {
						// Start of the depth-buffer row nearest to image row i, rounding half up.
						int i2w2=(int)(scaley*i+0.5)*w2;
					for (int j=0;j<w;j++) {
						int offset1=i*w+j;
						int offset14=offset1*4;
						byteint=ibuf.get(offset1);
						
						// With the mix on, a black pixel still counts as drawn content when this
						// neighbour has colour, which lets the averaging below fill it.
						byteint2=(j<w-1)?ibuf.get(offset1+1):ibuf.get(offset1-1);
						// if one of byteint or byteint2 is not 0, there may be a ray in front of a cbct background voxel
						boolean foundJ3DPixel=false;
						boolean crissAndCross=false;
						{
						boolean criss=(byteint&0xffffff)!=0;
						boolean cross=(byteint2&0xffffff)!=0;
						if (m_UseTransparencyMix) {
							crissAndCross=criss&cross;
							foundJ3DPixel=criss||cross;
						}
						else {
							foundJ3DPixel=criss; // no cross&&criss requirement during ray compositing phase
						}
						}
						if (foundJ3DPixel) {
							boolean hit=false;
							int doff=i2w2+(int)(scalex*j+0.5);
							// A non-negative depth in either buffer means the ray hit the volume
							// here; the second buffer may be null.
							if (doff<m_RayTracer.m_DepthBuffer.length&&m_RayTracer.m_DepthBuffer[doff]>=0) {
								hit=true;							
							}
							else if (m_RayTracer.m_DepthBuffer2 !=null&&doff<m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[doff]>=0) {
								hit=true;
							}
							
						if (ibuffer!=null) {
							// AND masks only clear alpha bits: 0xc0 turns an opaque 255 into 192,
							// and the last branch leaves the word unchanged.
							if (hit&&m_ShowTransparent&&!m_IsCephDialog) {
								ibuffer[offset1]=ibuffer[offset1] & 0xc0ffffff;
							}
							else if (m_IsCephDialog) {
								int tr=((m_CephTransparency&0xff)<<24)|0xffffff;
								ibuffer[offset1]=ibuffer[offset1] & tr;
							}
							else {
								ibuffer[offset1]= ibuffer[offset1] & 0xffffffff;
							}
						}
						else {
						if (hit&&m_ShowTransparent&&!m_IsCephDialog) {
							if (m_UseTransparencyMix) {
							{
								// average the colours of the non-black neighbours
								if (buffer[offset14+1]==0&&buffer[offset14+2]==0&&buffer[offset14+3]==0)
									// black pixel
								{
								int r=0;
								int g=0;
								int b=0;
								int c=0;
								int offset=offset14+5;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset-=8;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset=offset+4+w4;
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								offset=offset-4-w4-w4;							
								if (offset>=0&&offset+2<buffer.length&&(buffer[offset]!=0||buffer[offset+1]!=0||buffer[offset+2]!=0)) {
									r+=(buffer[offset]&0xff);
									g+=(buffer[offset+1]&0xff);
									b+=(buffer[offset+2]&0xff);
									c++;

								}
								// With no coloured sample the pixel stays black but is still
								// marked behind.
								if (c>0) {																
								buffer[offset14+1]=(byte)((r)/c);
								buffer[offset14+2]=(byte)((g)/c);
								buffer[offset14+3]=(byte)((b)/c);	
								}
								fbehind[offset1]=1;
								if (offset1+1<fbehind.length) {
								fbehind[offset1+1]=1;
								}
								}
							}
							// Pixels marked behind take the lower mask, so filled pixels fade more
							// than ordinary ones.
							if (fbehind[offset1]==0) {
							buffer[offset14]=(byte) (buffer[offset14]&finfront_transparency);
							}
							else {
								buffer[offset14]=(byte) (buffer[offset14]&fbehind_transparency);
							}
							}
							else {
								buffer[offset14]=(byte) (buffer[offset14]&0xc0);
							}
						}
						else if (m_IsCephDialog) {
							    int tr=(m_CephTransparency&0xff);
								buffer[offset14]=(byte) (buffer[offset14]& tr);
						}
						else if (!m_CalledFromGuide){
							// Black pixels over missed rays keep at most alpha 0x20; coloured ones
							// get the in-front mask.
							if (buffer[offset14+1]==0&&buffer[offset14+2]==0&&buffer[offset14+3]==0)
								// black pixel
							{
							buffer[offset14]=(byte) (buffer[offset14]&0x20);

							}
							else {
							buffer[offset14]=(byte) (buffer[offset14]&finfront_transparency);
							}
						}
						else {
							buffer[offset14]=(byte) (buffer[offset14]&0xff);
						}
						
					}}
					else 	if (ibuffer!=null) {
					ibuffer[offset1]&=0xffffff;
				}
				else {
					buffer[offset14]=(byte) (0x0);
				}
					}
				}
				}
			 public String getName() {
				 return "RayTracingPanel:setTransparency2";			 
			 }
				};
		ProcessTools.parallelizeThis(inner, h);
	}
	
	
	/**
	 * Applies one alpha mask to every non-black pixel and clears alpha on black ones, with no
	 * depth test. For int rasters the value is shifted into the alpha byte, so 128 gives the mask
	 * 0x80ffffff.
	 */
	public void setTransparency(BufferedImage image, int transparency) {

		WritableRaster raster=image.getRaster();
		if (raster.getDataBuffer() instanceof DataBufferInt) {
			int transparency_mask=(transparency<<24)|0x00ffffff;
			DataBufferInt dbi=(DataBufferInt)raster.getDataBuffer();
			int[] buffer=dbi.getData();
			for (int i=0;i<buffer.length;i++) {
				// transparent background
				if ((buffer[i]&0xffffff)!=0) {
				buffer[i]=buffer[i] &transparency_mask ;
				}
				else {
				buffer[i]=buffer[i] &0x00ffffff;		
				}
			}
		}
		if (raster.getDataBuffer() instanceof DataBufferByte) {
			DataBufferByte dbi=(DataBufferByte)raster.getDataBuffer();
			byte[] buffer=dbi.getData();
			ByteBuffer buf=ByteBuffer.wrap(buffer, 0, buffer.length);
			IntBuffer ibuf=buf.asIntBuffer();
			int byteint;
			for (int i=0;i<buffer.length;i+=4) {
				// transparent background 
				byteint=ibuf.get();
				if ((byteint&0xffffff)!=0) {
				buffer[i]=(byte) (buffer[i]&transparency);
				}
				else {
				buffer[i]=(byte) 0x00;		
				}
			}
		}
		

	}	

	
	private void waitThreadsToFinish() {
	}
	int catcher=0;
	 /**
	  * Does nothing until ray tracer data exists, and ignores negative values; only a positive
	  * threshold makes the ray tracer allocate its soft-tissue buffers.
	  */
	 public void setThreshold2(int threshold) {
		 if (m_Data!=null) {
		 if (threshold==0) {
		 m_Data.m_Threshold2=threshold;
		 }
		 if (threshold>0) {
			 m_Data.m_Threshold2=threshold;
			 m_RayTracer.allocateSoftTissueBuffers();
		 }
		 }
	 }
	/**
	 * Delegates to the ray tracer data, so m_Data must be set first.
	 */
	private LineArray getVOIShapeGeometry() {
		return m_Data.getVOIShapeGeometry();
	}
	public void setShowJava3D(boolean value) {
		m_ShowJava3D=value;
	}
	int m_OldThreshold=-1;
	boolean m_OldDoPreview;
	public int m_ForcedWidth;
	public int m_ForcedHeight;
	/**
	 * Hiding saves the current threshold and preview flag before overriding them; showing restores
	 * them only once something was saved, since m_OldThreshold starts at -1.
	 */
	public void setShowXRay(boolean value) {
		if (!value) {
			int old=getThreshold();
			m_OldDoPreview=m_DoPreview;
			setThreshold(0xfff); 
			m_OldThreshold=old;
		}
		else {
			if (m_OldThreshold>=0) {
				setThreshold(m_OldThreshold);
				m_DoPreview=m_OldDoPreview;
			}
		}
		m_ShowXRay=value;
		// Runs after the save above, so the preview flag restored later is the one from before
		// hiding.
		if (!value) {
			m_DoPreview=false;
			m_FastRendering=false;
		}
	}
	public boolean showXRayOverlay() {
		return m_ShowXRay;
	}
	public boolean showAnnotationOverlay() {
		return m_ShowJava3D;
	}

	boolean m_HadChildrenLastTime=false;
int paint_count=0;
int repaint_count=0;
/**
 * Counts requests, not actual paints, since Swing may merge several requests into one paint.
 */
public void repaint() {
	super.repaint();
	repaint_count++;
}
	boolean waitUntilCutIsReady_=false;
	public volatile boolean waitUntilCephIsReady=false;
	@Override
	public void paint(Graphics g)
	{
		// Skips painting entirely while ceph processing runs.
		if (m_IsCephDialog&&waitUntilCephIsReady) {
			RxLogWriter.LOG.debug("RayTracingPanel:paint:blocked due to ceph processing");
			return;
		}
		if (m_UseCBoneSegments) {
			// While a bone cut is pending, the trace and Java3D update requests are dropped.
			if (waitUntilCutIsReady_) {
			m_NeedToTrace=false;
			m_NeedToUpdateJava3D=false;
			}
		}
		
		if (g != null)
		{
			// In draw remove mode the cached image replaces a new rendering unless a trace was
			// requested.
			if (m_DrawRemoveMode&&!m_NeedToTrace) {
				if (m_BufImgDbl!=null) {
					g.drawImage(m_BufImgDbl, 0, 0,null);
				}
			}
			else {
				
			paintRenderedImage(g);
			}
			if (m_PaintOverlay!=null&&m_DrawRemoveMode) {
				Composite old=((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				g.drawImage(m_PaintOverlay,0,0,null);
				((Graphics2D)g).setComposite(old);
}
			if (m_PaintOverlay2!=null&&m_DrawAreaMode) {
				Composite old=((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
				g.drawImage(m_PaintOverlay2,0,0,null);
				((Graphics2D)g).setComposite(old);
			}
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
// Reallocated on any size change, which discards strokes drawn on the overlay in the drawing
// modes.
if (m_PaintOverlay==null||m_PaintOverlay.getHeight()!=getHeight()||m_PaintOverlay.getWidth()!=getWidth()) {
	m_PaintOverlay=new BufferedImage(getWidth(), getHeight(), 
			BufferedImage.TYPE_INT_ARGB);

}
			Graphics2D g2d=null;
			if (rotationTool_ != null)
			{
				// draw rotation tool overlay
				g2d = initOverlay(g2d);
rotationTool_.drawRotationTool2D(g2d, new Dimension(getWidth(), getHeight()));
				// draw anatomic landmarks

int configuration=3;
// With the rotation tool shown, landmarks come from configuration 3 and are drawn with the flag
// set to true.
ArrayList <AnatomicLandmark>landmarks= m_RenderingPanel.m_ActionController.getAnatomicLandmarks(configuration);
paintProjectedAnatomicalLandmarks(g2d, landmarks, true);
			}
			
			
			ActionController actionController=m_RenderingPanel.m_ActionController;
			if (actionController!=null) {
				if (actionController.getShowCephPoints()) {
					// Ceph points are drawn here only when the rotation tool is absent, since that
					// branch has already drawn landmarks.
					if (rotationTool_ == null)
					{
						g2d = initOverlay(g2d);
				ArrayList<AnatomicLandmark> landmarks;
				landmarks=actionController.getAnatomicLandmarks(actionController.getCurrentLandmarkConfiguration());
				paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
				}
				}
				if (actionController.getShowRootPoints()) {
					ArrayList<AnatomicLandmark> landmarks;
					landmarks=actionController.getRootTips();
					paintProjectedAnatomicalLandmarks(g2d, landmarks, false);
					}	
					if (actionController.getShowCephMeasurements()) {
						if (rotationTool_ == null)
						{
							g2d = initOverlay(g2d);
							paintDistanceAnnotationLabels(g2d);

						}
					}
			}
			
		if (m_RenderingPanel.getShowMeasurementGrid()&&m_UseCBoneSegments) {
			g2d = initOverlay(g2d);
			drawGrid(g2d);
		}
		
		if (m_RenderingPanel.getSegmentationMode()==JawSegmentationController.SEGMENTATION_MODE_MANDIBLE_CLEANING||
				m_RenderingPanel.getSegmentationMode()==JawSegmentationController.SEGMENTATION_MODE_MAXILLA_CLEANING) {
			g2d = initOverlay(g2d);	
			paintJawSegmentationCleaningOverlay(g2d);
		}
		// The overlay is composited only when something drew on it this time or a drawing mode
		// keeps strokes on it, so earlier annotations stay hidden otherwise.
		if (g2d!=null||m_DrawRemoveMode||m_DrawAreaMode) {
			Composite old=((Graphics2D)g).getComposite();
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
			g.drawImage(m_PaintOverlay,0,0,null);
			((Graphics2D)g).setComposite(old);
		}
		}
	}

	/**
	 * Creates the overlay graphics once per paint and returns that same object on later calls. The
	 * first call wipes the overlay to transparent except in the drawing modes, where it holds the
	 * user's strokes. The int cast holds because paint allocates the overlay as TYPE_INT_ARGB.
	 */
	private Graphics2D initOverlay(Graphics2D g2d) {
		if (g2d==null) {
			g2d = m_PaintOverlay.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			if (!m_DrawRemoveMode&&!m_DrawAreaMode) {
				int[] data=((DataBufferInt)m_PaintOverlay.getRaster().getDataBuffer()).getData();
				Arrays.fill(data, 0);
			}
		}
		return g2d;
	}
	
	/**
	 * Resets the region of interest and the paint-brush state, then repaints; each point list is
	 * cleared under its own lock, so code that holds the lock never sees it half cleared.
	 */
	public void clearROI()
	{
		m_ROI = new GeneralPath(java.awt.geom.Path2D.WIND_NON_ZERO);
		synchronized (m_GP_ROI_Points)
		{
			m_GP_ROI_Points.clear();
			m_GP_ROI_finished = false;
		}
		synchronized (m_PBPoints)
		{
			m_PBPoints.clear();
		}
		// A brush image is replaced by a blank one of panel size only when one exists and the
		// panel has area, since a BufferedImage with a zero dimension throws.
		if (m_PaintBrushOverlayImage != null && getWidth() > 0 && getHeight() > 0)
		{
			m_PaintBrushOverlayImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		}
		repaint();
	}


	}
