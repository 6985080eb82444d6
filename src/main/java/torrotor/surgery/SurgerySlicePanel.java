/*
 * Paints a surgery-planning slice view: the base slice image, with a colour-mapped overlay of
 * bone-segment voxels, osteotomy template outlines, segment surface outlines, annotations, cursors
 * and labels layered on top. getImage renders these layers into a new offscreen ARGB image using
 * the regen offsets, while paintOverlay draws them onto the live Graphics using the current
 * offsets. generateSegmentMPRImage samples each selected or translated leaf segment along the
 * current plane and sums the samples per pixel. It then maps the sums through the controller's
 * lookup table with doLookUp, splitting the rows across a shared thread pool, and applies
 * transparency and pseudo colours. Segment transform notifications come in through
 * segmentTransformChanged, which rebuilds the affected model projections or the whole slice and
 * then repaints.
 */
package torrotor.surgery;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.implant.Implant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxVector3;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentPlanarIterator;
import sellemex.tools.ImageTools;
import sellemex.tools.PseudoColors;
import sellemex.types.CBoneSegment;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * Slice panel that also listens for bone-segment changes, so the segment overlay and the projected
 * models follow edits made to the segments.
 */
@SuppressWarnings("serial") 
public class SurgerySlicePanel extends SlicePanel implements ISegmentChangeListener
{

	/**
	 * Cached segment overlay. It is allocated once at the painter's size and reset to null when no
	 * leaf is selected or translated, so the next generation allocates it again. It is replaced by
	 * the transparent copy at the end of each generation.
	 */
	BufferedImage m_SegmentMPRImage;
	/**
	 * The segment voxel overlay is generated only while this model and its root are both non-null.
	 */
	protected SegmentSelectionModel m_SegmentSelectionModel = null;

	/**
	 * Turns on both cursor lines and the rulers, and caches the surgery container. Later code
	 * reads transparency and the root segment from that container, so it must be available here.
	 */
	public SurgerySlicePanel(CubeOrientation orient, AbstractUI container, ActionController parent, ImageController imageController, int view_type, String key, Color color, boolean needsToScale) {
	    super(orient, container, parent, imageController, view_type, key, color, needsToScale);
	    m_ShowHCursor = true;
        m_ShowWCursor = true;
	    m_ShowRulers = true;
	    m_surgeryContainer = m_ActionController.getSurgeryContainer();
	}
	
	/**
	 * Renders the full view into a new ARGB image the size of m_Image. Accessories and cursors are
	 * placed with regenXoffset/regenYoffset and regenScaleFactor rather than the live offsets.
	 * Unlike paintOverlay, it does not draw root points.
	 */
	public BufferedImage getImage(boolean wysiwyg)
    {
        // drawScaleCopyImage below needs the scale copy, so the copy is created first if it does
        // not exist yet.
        if(m_ScaleCopy == null)
        {
            generateScaleCopy();
        }
        BufferedImage bi = new BufferedImage(m_Image.getWidth(), m_Image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        m_Painter.drawScaleCopyImage(g2);
        //generate segment MPR image from leafs
        if(m_ActionController.getDrawSegmentVoxelsOnSlices() && m_SegmentSelectionModel != null && m_SegmentSelectionModel.getRoot() != null)
        {
            generateSegmentMPRImage();
            if(m_SegmentMPRImage != null)
            {
                //draw segment MPR image onto global MPR image
                if(m_CurrentActionMode != 30)
                {
                    g2.drawImage(m_SegmentMPRImage, 0, 0, null);
                }
            }
        }
        
        // Antialiasing is switched on only after the raster overlay, so it affects just the vector
        // layers painted after it.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //scale
        paintScale(g2, regenScaleFactor, false, true);
        if(m_CurrentActionMode == 30 && rotationTool2D_ != null)
        {
            rotationTool2D_.drawRotationTool2D(g2, new Dimension(m_Painter.getWidth(), m_Painter.getHeight()));
        }
        else
        {
            if(!m_ClearView)
            {
                paintAccessories(g2, regenXoffset, regenYoffset, false, true);
            }
            // The stroke is saved and restored so the thin 0.5 cursor stroke does not carry over
            // to the ceph points and templates drawn next.
            Stroke old_stroke = g2.getStroke();
            g2.setStroke(new BasicStroke(0.5f));
            paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
            g2.setStroke(old_stroke);
            
        }
        paintCephPoints(g2);
        paintCuttingTemplates(g2);
        paintCephAnalysisPlaneProjections(g2);
        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
        if(!m_ClearView && m_ShowTitle)
        {
            CubeOrientation.paintTitleText(g2, m_Title, 13, 22, m_Color);
        }
        if(m_ActionController.getDrawSegmentSurfacesOnSlices())
        {
            paintBoneSegmentSurfaces(g2);
        }
       
        return bi;
    }
	
	/**
	 * Draws the same layers as getImage onto the live Graphics. Accessories and cursors use the
	 * current m_Xoffset, m_Yoffset and m_ScaleFactor, while paintScale still gets
	 * regenScaleFactor. Root points are added here when the controller enables them.
	 */
	public void paintOverlay(Graphics g)
    {	   
	    Graphics2D g2 = (Graphics2D) g;
	    //generate segment MPR image from leafs
        if(m_ActionController.getDrawSegmentVoxelsOnSlices() && m_SegmentSelectionModel != null && m_SegmentSelectionModel.getRoot() != null)
        {
            generateSegmentMPRImage();
            if(m_SegmentMPRImage != null)
            {
                //draw segment MPR image onto global MPR image
                if(m_CurrentActionMode != 30)
                {
                    g2.drawImage(m_SegmentMPRImage, 0, 0, null);
                }
            }
        }
        
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //scale
        paintScale(g2, regenScaleFactor, false, true);
        if(m_CurrentActionMode == 30 && rotationTool2D_ != null)
        {
            rotationTool2D_.drawRotationTool2D(g2, new Dimension(m_Painter.getWidth(), m_Painter.getHeight()));
        }
        else
        {
            if(!m_ClearView)
            {
                paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);
            }
            Stroke old_stroke = g2.getStroke();
            g2.setStroke(new BasicStroke(0.5f));
            paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
            g2.setStroke(old_stroke);
            
        }
        paintCephPoints(g2);
        if(m_ActionController.getShowRootPoints())
        {
            paintRootPoints(g2);
        }

        paintCuttingTemplates(g2); 
        paintCephAnalysisPlaneProjections(g2);
        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());
        if(!m_ClearView && m_ShowTitle)
        {
            // The title goes through the original Graphics, which is the same object as g2.
            CubeOrientation.paintTitleText(g, m_Title, 13, 22, m_Color);
        }
        if(m_ActionController.getDrawSegmentSurfacesOnSlices())
        {
            paintBoneSegmentSurfaces(g2);
        }
    }
	
	/**
	 * With print set, xPos/yPos are treated as relative and the panel offset is added to them.
	 * With a visible, non-empty image, the origin is moved to the image corner and flipped about
	 * w/h for each negative direction. Nerves and surface overlays are drawn in that flipped
	 * frame. The flips are then undone in the same W-then-H order, which leaves only the
	 * translation. Annotations get the direction flags and handle mirroring themselves.
	 */
	public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color)
    {
        if(print)
        {
            xPos = m_Xoffset + xPos;
            yPos = m_Yoffset + yPos;
        }
        if(!m_ClearView && (m_Width > 0) && (m_Height > 0))
        {
            // w and h are the image size on screen, e.g. m_Width 400 at regenScaleFactor 1.5 gives
            // w = 600, which is the pivot for the mirror translation.
            int w = (int) (m_Width * regenScaleFactor);
            int h = (int) (m_Height * regenScaleFactor);

            g2.translate(xPos, yPos);
            if(m_WDir < 0)
            {
                g2.scale(-1.0, 1.0);
                g2.translate(-w, 0);
            }
            if(m_HDir < 0)
            {
                g2.scale(1.0, -1.0);
                g2.translate(0, -h);
            }
            if(m_ShowNerves)
                paintNerves(g2, w, h, print, color, regenScaleFactor);
            paintSurfaceOverlays(g2, w, h, print, color, regenScaleFactor);
            if(m_WDir < 0)
            {
                g2.translate(w, 0);
                g2.scale(-1.0, 1.0);
            }
            if(m_HDir < 0)
            {
                g2.translate(0, h);
                g2.scale(1.0, -1.0);
            }
            if(m_ShowAnnotations && !print)
                paintAnnotations(g2, w, h, print, color, regenScaleFactor);
            g2.translate(-xPos, -yPos);
        }
        else if(m_CurrentActionMode == 3
                || m_CurrentActionMode == 4)
        {
            int planiw = (int) (m_Width * regenScaleFactor);
            int planih = (int) (m_Height * regenScaleFactor);
            if(planiw <= 0 || planih <= 0)
            {
                return;
            }
            // Drawing into a copy of the Graphics lets it be disposed afterwards without undoing
            // the translation by hand. No mirroring is applied in this branch.
            Graphics2D pg2 = (Graphics2D) g2.create();
            pg2.translate(xPos, yPos);          

            paintNerves(pg2, planiw, planih, print, color, regenScaleFactor);
            paintSurfaceOverlays(pg2, planiw, planih, print, color, regenScaleFactor);
            paintAnnotations(pg2, planiw, planih, print, color, regenScaleFactor);

            pg2.dispose();
        }
    }
	
	/**
	 * Draws every length and then every angle with regenScaleFactor and the current mirror
	 * directions. The w, h and scale arguments are not used here.
	 */
	protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale)
    {
	    double scaleFactor = regenScaleFactor;
        for(int i = 0; i < m_Lengths.size(); i++)
        {
            Length2D length2d = m_Lengths.get(i);
            length2d.drawOnImage(g2, m_WDir, m_HDir, print, scaleFactor, color, false);
        }
        for(int i = 0; i < m_Angles.size(); i++)
        {
            Angle2D angle2d = m_Angles.get(i);
            angle2d.drawOnImage(g2, m_WDir, m_HDir, print, scaleFactor, color, false);
        }
    }
	public void setPainterSize(Dimension dim)
	{
	    // Sets the painter size, which generateSegmentMPRImage reads when it first allocates the
	    // overlay.
	    m_Painter.setSize(dim);
	}
	
	/**
	 * true sets the width direction to +1 and false to -1. m_LastView is cleared and the slice is
	 * regenerated so it is rebuilt with the new direction.
	 */
	public void mirrorWidthDir(boolean on)
    {
        if(on)
        {
            m_WDir = 1;
        }
        else
        {
            m_WDir = -1;
        }
        m_LastView = null;
        regenerate(true);
    }
    
    /**
     * Same as mirrorWidthDir, for the height direction.
     */
    public void mirrorHeightDir(boolean on)
    {
        if(on)
        {
            m_HDir = 1;
        }
        else
        {
            m_HDir = -1;
        }
        m_LastView = null;
        regenerate(true);
    }
	
	public void setSegmentSelectionModel(SegmentSelectionModel sm)
	{
	    m_SegmentSelectionModel = sm;
	}
	
	/**
	 * Builds the segment overlay for the current plane. It only does work when at least one leaf
	 * CBoneSegment is translated or selected. Otherwise it leaves m_SegmentMPRImage null and
	 * callers skip drawing it.
	 */
	private void generateSegmentMPRImage()
    {
	    if(m_SegmentMPRImage == null)
	    {
	        // The overlay matches the painter size, so its pixel (0,0) lines up with screen (0,0)
	        // used below.
	        Dimension panelSize =  m_Painter.getSize();
	        m_SegmentMPRImage = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_INT_ARGB);
	    }
	    if(m_SegmentSelectionModel != null && m_SegmentSelectionModel.getRoot() != null)
	    {
	        //root  
    	    CBoneSegment root = m_SegmentSelectionModel.getRoot();
    	    	    
    	    //2D space
    	    Point3d corner = mapPointFromScreenToWorld(new Point(0, 0));
            // Subtracting the corner gives the world-space step for one screen pixel. For example,
            // if (0,0) maps to (10,20,5) and (1,0) to (10.5,20,5), then xStride becomes (0.5,0,0).
            Point3d xStride = mapPointFromScreenToWorld(new Point(1, 0));
            Point3d yStride = mapPointFromScreenToWorld(new Point(0, 1));
            xStride.sub(corner);
            yStride.sub(corner);
    	    
    	    ///////////////////////////////////////////////////////////////////////////////////////////
            //create iterators
    	    ArrayList<ISegmentTreeElem> leafArrayList = root.getLeafSegments();
    	    //if nothing is translated or selected there is nothing to draw
    	    int numOfSelectedleafs = 0;
    	    // A first counting pass sizes the iterator array exactly. The second pass must use the
    	    // same test or the array would have gaps or overflow.
    	    for(ISegmentTreeElem segment : leafArrayList)
            {
                if(segment instanceof CBoneSegment)
                {
                    if(((CBoneSegment) segment).isTranslated() || ((CBoneSegment) segment).isSelected_)
                    {
                        numOfSelectedleafs++;
                    }
                }
            }
    	    // Nulling the image here means the next call allocates a fresh one.
    	    if(numOfSelectedleafs == 0)
    	    {
    	        m_SegmentMPRImage = null;
    	        return; //abandon drawing
    	    }
    	    
    	    // One iterator per qualifying leaf. Each reads the root's raw data, restricted to that
    	    // segment, along the plane given by corner and strides.
    	    SegmentPlanarIterator[] planarIterators = new SegmentPlanarIterator[numOfSelectedleafs];
    	    int index = 0;
    	    for(int i = 0; i < leafArrayList.size(); i++)
    	    {
    	        ISegmentTreeElem segmentElem = leafArrayList.get(i);
    	        if(segmentElem instanceof CBoneSegment)
    	        {
    	            CBoneSegment segment = (CBoneSegment) segmentElem;
    	            if(segment.isTranslated()  || segment.isSelected_)
    	            {
    	                planarIterators[index] = new SegmentPlanarIterator(root.getRawData(), segment, corner, xStride, yStride);
    	                index++;
    	            }
    	        }
    	    }
    	    ///////////////////////////////////////////////////////////////////////////////////////////
    	    
    	    /**
    	     * Consume the iterators to generate MPR image
    	     */
    	    int        xs       = m_SegmentMPRImage.getWidth();
    	    int        ys       = m_SegmentMPRImage.getHeight();
    	    // getData returns a copy of the pixels, so the lookup writes into this copy and
    	    // setData copies it back. The DataBufferInt cast relies on the int-ARGB type chosen
    	    // when the image is allocated.
    	    Raster     r        = m_SegmentMPRImage.getData();
    	    DataBufferInt   db       = (DataBufferInt) r.getDataBuffer();
    	    int[]      b_lookUp = db.getData();
    	    // Summed segment values are kept apart from the output pixels, so the lookup can read
    	    // sums and write colours at the same index.
    	    int[]      b        = new int[b_lookUp.length];
    	    for(int y = 0;y < ys;y++)
            {
                for(int i = 0; i < planarIterators.length; i++)
                {
                    // setRow places every iterator at the start of row y. next() then advances one
                    // pixel, so the pixel loop must run left to right with no skipped calls.
                    planarIterators[i].setRow(y);
                }
                for(int ix = xs * y, x = 0;x < xs;x++, ix++)
                {
                    // Where segments overlap, their samples add. The total is truncated to int and
                    // used later as a lookup index.
                    double sum = 0.0;
                    for(int i = 0; i < planarIterators.length; i++)
                    {
                        sum += planarIterators[i].next();
                    }
                    
                    b[ix] =(int) sum;
                }
            }
    	  //lookUp
            int CPUcount = Runtime.getRuntime().availableProcessors();
            int[] lookupTable = m_ImageController.getDefaultLookupTable();
            doLookUp(CPUcount, xs, ys, b_lookUp, b, lookupTable);
            // Writes the mapped pixels back. The image is then replaced by a transparent version
            // using the container's transparency, threshold 1, the same lookup table and the
            // default 3D pseudo colours.
            m_SegmentMPRImage.setData(r);
            //static 3d pseudo level threshold
            int minThreshold = 1;
            //static 3d pseudo color map
            m_SegmentMPRImage =ImageTools.createTransparentImage( m_SegmentMPRImage, m_surgeryContainer.getTransparency(),  minThreshold, lookupTable, PseudoColors.getDefaultPseudoPointsFor3D(), 
                    PseudoColors.getDefaultPseudoColors(2));
	    }
    }
	
    /**
     * Maps each buffer value through lookupTable into pixels. Values in (0, length) index the
     * table, values <= 0 become 0, and values >= length take the last entry. Index 0 of the table
     * is therefore never read. Rows are split into CPUcount bands, and the last band takes the
     * remainder. For example, height 502 with 4 CPUs gives ystep 125 and bands 0-125, 125-250,
     * 250-375, 375-502. If height < CPUcount, ystep is 0 and the last band does all rows.
     */
    public static void doLookUp(int CPUcount, final int width, final int height, final int[] pixels, final int[] buffer, final int[] lookupTable)
    {
        // The static pool is created on the first call with that call's CPUcount and reused by
        // every later call and panel.
        if(m_ThreadPool == null)
        {
            m_ThreadPool = Executors.newFixedThreadPool(CPUcount);
        }
        // Futures are kept so the method returns only after every band has finished writing
        // pixels.
        Future[] wait_here = new Future[CPUcount];
        int ystep = height / CPUcount;
        for(int t = 0;t < CPUcount;t++)
        {
            final int ystart = t * ystep;
            final int ystop = (t == CPUcount - 1) ? height : (t + 1) * ystep;
            Runnable exec =  new Runnable()
            {
                public void run()
                {
                    for(int y = ystart;y < ystop;y++)
                    {
                        for(int yw = y*width, i = yw, x = 0;x < width;x++,i++)
                        {
                            final int off = buffer[i];
                            if((off > 0) && (off < lookupTable.length))
                            {
                                pixels[i] = lookupTable[off];
                            }
                            else if(off <= 0)
                            {
                                pixels[i] = 0;
                            }
                            else if(off >= lookupTable.length)
                            {
                                pixels[i] = lookupTable[lookupTable.length - 1];
                            }
                        }
                    }
                }
            };
            wait_here[t] = m_ThreadPool.submit(exec);
        }
        for(int t = 0;t < CPUcount;t++)
        {
            try
            {
                // get blocks until a band is done. Exceptions are swallowed, so a failed band
                // leaves its pixels as they were in the copied raster.
                wait_here[t].get();
            } catch(Exception e)
            {
            }
        }
    } 
    
    /**
     * Uses the same three screen-to-world mappings as the overlay. The first three columns of rows
     * 0 to 2 hold xStride, yStride and their cross product. The fourth column holds the corner's
     * x, y and z. Row 3 stays at the identity values. The normal's length is the product of the
     * stride lengths times the sine of their angle, e.g. 0.25 for perpendicular strides of 0.5.
     */
    Matrix4d getScreenToWorldTransform()
    {
        Point3d corner = mapPointFromScreenToWorld(new Point(0, 0));
        Point3d xStride = mapPointFromScreenToWorld(new Point(1, 0));
        Point3d yStride = mapPointFromScreenToWorld(new Point(0, 1));
        xStride.sub(corner);
        yStride.sub(corner);
        Matrix4d screenToWorldTransform = new Matrix4d();
        screenToWorldTransform.setIdentity();
        screenToWorldTransform.setRow(0, new Vector4d(xStride.x, xStride.y, xStride.z, corner.x));
        screenToWorldTransform.setRow(1, new Vector4d(yStride.x, yStride.y, yStride.z, corner.y));
        Vector3d normal = new Vector3d();
        normal.cross(new Vector3d(xStride), new Vector3d(yStride));
        screenToWorldTransform.setRow(2, new Vector4d(normal.x, normal.y, normal.z, corner.z));
        return screenToWorldTransform;
    }
	
	/**
	 * The superclass handles the event first, and the scale copy is flagged for reset on every
	 * mode change. Event id 98 switches to mode 28 with the select-object cursor and deactivates
	 * any active object. When turned off, it restores the previous mode and the default cursor.
	 * Measuring is switched off and the painter repainted in both cases.
	 */
	@Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        super.actionModeChangePerformed(event);
        m_ResetScaleCopy = true;
        int id = event.getID();
        boolean on = event.on();
        if(id == 98)
        {
            if(on)
            {
                m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = 28;
                activateObject(null, false, false);
            }
            else
            {
                m_CurrentActionMode = m_PreviousActionMode;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_MeasuringOn = false;
            m_Painter.repaint();
        }
    }
	
	/**
	 * After the superclass handles the press, it is forwarded to the rotation tool in mode 30. The
	 * method always returns false.
	 */
	@Override
	public boolean handleMousePress(UserActionAdapter e)
	{
	    super.handleMousePress(e);
	    boolean inGear = false;
	    if(m_CurrentActionMode == 30)
        {
           rotationTool2D_.handleMousePressed(e, null);	
        }
	    return inGear;
	}
	
	/**
	 * The first transform change always refreshes. After that, refreshes happen only in generation
	 * state.
	 */
	boolean m_panelInitedOnce = false;
    @Override
    public void segmentTransformChanged(CBoneSegment segment)
    {
        //never refresh in base circumstances
        //only generation state show a fresh all again
        if(m_panelInitedOnce && !isGenerationState())
        {
            return;
        }
        refreshSegmentSliceView(segment);
        m_panelInitedOnce = true;
    }
    
    /**
     * Walks the segment's leaves and collects the surface overlay IDs of dental-model, roots and
     * nerve annexes. Outside clear view, only those model projections are regenerated, and only if
     * any were found. In clear view, bone segment surface models are rebuilt when enabled and the
     * whole slice is regenerated. A repaint always follows, even when nothing was recalculated.
     */
    public void refreshSegmentSliceView(CBoneSegment segment)
    {
        if(m_ActionController != null)
        {
            ArrayList<Integer> idsToRedraw = new ArrayList<Integer>();
            ArrayList<ISegmentTreeElem> leafs = new ArrayList<ISegmentTreeElem>();
            segment.getLeafsRecursive(leafs);
            for(ISegmentTreeElem elem : leafs)
            {
                if(elem instanceof SegmentAnnex)
                {
                    SegmentAnnex annex = ((SegmentAnnex) elem);
                    //if segment has low-level annex
                    if(annex.getType() == SegmentAnnex.Type.DENTAL_MODEL 
                            || annex.getType() == SegmentAnnex.Type.ROOTS
                            || annex.getType() == SegmentAnnex.Type.NERVE)
                    {
                        CSurfaceOverlay csurf = annex.getSurfaceOverlay();
                        idsToRedraw.add(csurf.getSurfaceOverlay().getSurfaceOverlayID());
                    }
                }
            }
            //only run if there is necessary to recalculate current mpr plane models
            if(idsToRedraw.size() > 0 && !m_ClearView)
            {
                generateModelsProjections(m_ActionController.getImplantPlanModel(), idsToRedraw);
            }
            else if(m_ClearView)
            {
                if(m_ActionController.getDrawSegmentSurfacesOnSlices())
                {
                    generateBoneSegmentSurfaceModels(m_ActionController.getImplantPlanModel());
                }
                //Generate
                regenerate(true);
            }
        }
        m_Painter.repaint();
    }

    /**
     * The head orientation stays null without a ceph container. The surgery container's root
     * segment supplies the Z size and pixel size for projecting osteotomy templates onto the
     * current plane at the live scale and offsets. The paths are drawn 2 px red, then the stroke
     * and colour are restored.
     */
    private void paintCuttingTemplates(Graphics2D g2)
    {
        Matrix4d head_orientation = null;
        if(m_cephContainer != null)
        {
            head_orientation = m_cephContainer.getHeadOrientationInWorld();
        }
        RxVector3[] plane = m_Orientation.getPlane(m_ModuleKey, m_Slice);        
        ArrayList<GeneralPath> paths = m_ActionController.getPlaneOsteotomyTemplateProjection(m_Orientation, head_orientation, plane, 
                m_surgeryContainer.getRootSegment().getRootSizeZ(),
                m_surgeryContainer.getRootSegment().getPixelSizeMM(), m_ScaleFactor, m_Xoffset, m_Yoffset);
        Stroke old_stroke = g2.getStroke();
        Color old_color = g2.getColor();
        g2.setStroke(new BasicStroke(2.0f));
        g2.setColor(Color.RED);
        if(paths.size() > 0)
        {
            for(GeneralPath gp : paths)
            {
                g2.draw(gp);       
            }
        }
        g2.setStroke(old_stroke);
        g2.setColor(old_color);
    }
    
    /**
     * Applies the same translation and mirroring as paintAccessories, using the live offsets with
     * regenScaleFactor. It then draws each Implant2D outline with a 2 px stroke.
     */
    protected void paintBoneSegmentSurfaces(Graphics2D g2d)
    {
        if(m_Segments2d != null)
        {     
            int w = (int)(m_Width * regenScaleFactor);
            int h = (int)(m_Height * regenScaleFactor);
            g2d.translate(m_Xoffset, m_Yoffset);
            if(m_WDir < 0)
            {
                g2d.scale(-1.0, 1.0);
                g2d.translate(-w, 0);
            }
            if(m_HDir < 0)
            {
                g2d.scale(1.0, -1.0);
                g2d.translate(0, -h);
            }
            g2d.setStroke(new BasicStroke(2.0f));  
            for(int i = 0; i < m_Segments2d.size(); i++)
            {
                Implant2D implant = m_Segments2d.get(i);
                implant.drawOnImage(g2d, w, h, false, true, regenScaleFactor, false, 0);
            }
       }
    }

    /**
     * Tells the segment change notifier which kind of listener this panel is.
     */
    @Override
    public SegmentListenerType getListenerType()
    {
        return SegmentListenerType.SurgerySlicePanel;
    }
}
