/*
 * Shows one decoded image inside a Swing component and lets the user zoom, scroll, draw and move
 * annotations, place implants and inspect a circular magnifier; an empty template slot is drawn as
 * a labelled placeholder instead. The view keeps a zoom factor and an offset, so a screen point is
 * the image point times m_ZoomFactor plus m_Offset, and unZoomPoint or convertToImagePoint reverse
 * that. makeScaledImage bilinearly scales the display image into m_ScaledImage and publishes it as
 * m_ScreenImage, pseudo-colored when needed; paintImage then draws it and overlays annotations in
 * the translated coordinate space. Zoom, scroll and resize calls all end in calcMinScrollPos and
 * checkOffset, which clamp the offset and notify offset listeners. Drawing an annotation runs
 * startAnnotation, then dragAnnotation or addVertex, then finishAnnotation, which adds the result
 * to the image's annotation list.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextMeasurer;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import cyrerex.RomexisLookAndFeel;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.IOffsetListener;
import sellemex.res.img.RxLibImg;
import sellemex.second_opinion.SecondOpinionPopOverBoxData;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.RullerShape;
import sellemex.types.SecondOpinionAnnotation;
import sellemex.types.ToothMask;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.TemplateImage;

import solmetra.types.CPatient;

public class ImageView {

    /**
     * Request codes for zoom: IN and OUT step through ZOOM_FACTORS around a point, ACTUAL sets the
     * factor to exactly 1.0, and FIT_WIDTH sets it to view width divided by image width.
     */
    public static final int   TYPE_ZOOM_IN         = 1;
    public static final int   TYPE_ZOOM_OUT        = 2;
    public static final int   TYPE_ZOOM_ACTUAL     = 3;
    public static final int   TYPE_ZOOM_FIT_WIDTH  = 4;

    /**
     * Font that paintString switches to when its small flag is set; nothing in this class assigns
     * it, so it has to be set from outside before date and evaluation labels are painted.
     */
    public static Font m_IntraNavigatorPanelFont;
    /**
     * Font for the "Crop Region" caption that paintAnnotation draws above a print crop annotation.
     */
    public Font m_PrintCropFont = new Font("default", Font.PLAIN, 12);

    /**
     * Background used for the date and evaluation labels while a selected view paints its
     * selection border.
     */
    private static final Color COLOR_SELECTION = new Color(196, 207, 230);
    /**
     * Not final: paintImage swaps this static to COLOR_SELECTION while drawing the labels of a
     * selected view and sets it back to white afterwards, so the change is briefly visible to
     * every ImageView.
     */
    private static Color COLOR_TEXT_BG = new Color(255, 255, 255);
    private static final Color COLOR_TEXT      = new Color(20, 20, 20);

    /**
     * Custom fonts built once by initFonts from settings; they are static, so every view shares
     * them, and they stay null when the configured sizes are below 4, in which case annotation
     * text keeps the current font.
     */
    private static Font m_AnnotationFont;
    private static Font m_MeasurementFont;
    private static boolean m_FontsInitialized = false;

    /**
     * Template slot this view belongs to; null for views built from a bare decoded image.
     */
    private CTemplateImage m_CTemplateImage;
    private CDecodedImage m_CDImage;
    /**
     * RGB image scaled to the current zoom by makeScaledImage; it is reallocated only when the
     * target size changes, otherwise rescaled in place.
     */
    private BufferedImage m_ScaledImage;
    private BufferedImage m_BlurredImage;
    /**
     * Image that paintImage actually draws; it is the same object as m_ScaledImage unless the
     * image is pseudo-colored, in which case it is a separate ARGB image filled from the scaled
     * one.
     */
    protected BufferedImage m_ScreenImage;
    /**
     * Set true at the end of a completed paint and false whenever the screen image is dropped, so
     * callers can tell whether the current cache has been shown.
     */
    public boolean m_ImagePainted;

    /**
     * Annotation being drawn but not yet added to the image; null when no drawing is in progress.
     */
    private CAnnotation m_NewAnnotation;
    /**
     * Implant cursor rectangle in offset-relative screen coordinates, drawn in red by paintImage;
     * null hides it.
     */
    private RectangularShape m_ImplantShape;
    /**
     * Implant outlines drawn by paintImplants; updateImplants replaces the whole vector with the
     * caller's instance.
     */
    private Vector<ImplantShape2D> m_Implants = new Vector<ImplantShape2D>();
    /**
     * Transparent overlay the implants are rendered into, kept between paints and reallocated only
     * when the screen image size changes.
     */
    private BufferedImage m_PlanImage;

    /* Zoom steps, ordered from largest to smallest */
    private final static double[] ZOOM_FACTORS = {
        5, 4.95, 4.9,4.85, 4.8, 4.75, 4.7, 4.65, 4.60, 4.55, 4.50, 4.45, 4.40,
        4.35, 4.30, 4.25, 4.20, 4.15, 4.10, 4.05, 4.00, 3.95, 3.90, 3.85, 3.80,
        3.75, 3.70, 3.65, 3.60, 3.55, 3.50, 3.45, 3.40, 3.35, 3.30, 3.25, 3.20,
        3.15, 3.10, 3.05, 3.00, 2.95, 2.90, 2.85, 2.80, 2.75, 2.70, 2.65, 2.60,
        2.55, 2.50, 2.45, 2.40, 2.35, 2.30, 2.25, 2.20, 2.15, 2.10, 2.05, 2.00,
        1.95, 1.90, 1.85, 1.80, 1.75, 1.70, 1.65, 1.60, 1.55, 1.50, 1.45, 1.40,
        1.35, 1.30, 1.25, 1.20, 1.15, 1.10, 1.05, 1.00,
        0.975, 0.95, 0.925, 0.90, 0.875, 0.85, 0.825, 0.80, 0.775, 0.75, 0.725,
        0.70, 0.675, 0.65, 0.625, 0.60, 0.575, 0.55, 0.525, 0.50, 0.475, 0.45,
        0.425, 0.40, 0.375, 0.35, 0.325, 0.30, 0.275, 0.25, 0.225, 0.20, 0.175,
        0.15, 0.125, 0.10, 0.075, 0.05, 0.025
    } ;

    /**
     * Screen pixels per image pixel; 1.0 shows the image at actual size. It need not be a
     * ZOOM_FACTORS entry, since the fit modes compute arbitrary values; stepping then jumps to the
     * nearest listed value beyond it.
     */
    private double m_ZoomFactor       = 1.0d;

    /**
     * While either fit flag is set, makeScaledImage recomputes the factor from the view bounds on
     * every call; any explicit zoom clears both.
     */
    private boolean m_ZoomToFit;
    private boolean m_ZoomToFitWidth;

    /**
     * These flags only steer painting; none of them changes the stored annotations.
     */
    private boolean m_ShowAnnotations = true;
    
    private boolean m_ShowSecondOpinionAnnotations = true;
    private boolean m_ShowMeasurements = true;
    private boolean m_PaintSelection;
    private boolean m_PaintImageDate;
    private boolean m_IsPrinting;
    private boolean m_IsBW;
    private boolean m_IsInExportMode = false;
    
    /**
     * When true, paintAnnotations shows print crop annotations (type 51) and nothing else; when
     * false, type 51 is hidden.
     */
    private boolean m_ShowPrintCrop = false;

    private final AffineTransform m_AtxScale = new AffineTransform();
    /**
     * Reused by paintImage to translate the graphics to m_Offset before drawing.
     */
    private final AffineTransform m_AtxTrans = new AffineTransform();

    /**
     * Screen position of the scaled image's top-left corner inside the component; negative once
     * the image is scrolled past the left or top edge.
     */
    private final Point     m_Offset           = new Point(0, 0);
    /**
     * View size minus scaled image size; a negative component means the image is larger than the
     * view along that axis, which startScroll reports as scrollable.
     */
    private final Point     m_ScrollMin        = new Point(0, 0);
    /**
     * Copy of the parent's bounds, refreshed by checkBounds, setParent, getImageScale and every
     * paintImage; stays 100 by 100 until a parent is set.
     */
    private final Rectangle m_Bounds           = new Rectangle(0,0,100,100);

    private JComponent m_ParentComponent;
    
    /**
     * Point handed to Histogram when optimize contrast is on; while it is null, makeScaledImage
     * leaves the display image unchanged.
     */
    private Point m_LastPointOptimizeContrast = null;
    
    /**
     * Alignment codes as used by makeScaledImage and paintTemplateImage: 1 places the image at the
     * left or top, 2 at the right or bottom, any other value centers it.
     */
    private int m_AlignmentX;
    private int m_AlignmentY;

    /**
     * Starts at -1; getROI_ID hands out -1, -2, -3 and so on, one per call.
     */
    private int m_ROIcounter = -1;
    
    /**
     * Makes the next setImageScale rebuild even when the requested scale equals the current one;
     * it is cleared after use.
     */
    private boolean m_ForceScaleRecalculation = false;

    /**
     * True when the last scaling covered only the visible part of the image (zoom above 1), so
     * scrolling or resizing must rescale to fill newly exposed areas.
     */
    boolean m_PartialScalingDone = false;
    
    /**
     * Implant last hit by selectImplant; moveImplant and getImplant act on it.
     */
    private ImplantShape2D m_AttachedImplant = null;
    
	/** Toggle for debugging messages */
	private static final boolean DEBUG = false;

    /**
     * A bare image view has no template, so alignment stays 0 and the image is centered.
     */
    public ImageView(CDecodedImage cdimage) {

       setViewImage(cdimage);
    
    }

    /**
     * Uses the template's topmost layer as the shown image; when the template has no layers yet,
     * m_CDImage stays null and paintImage draws the template placeholder instead.
     */
    public ImageView(CTemplateImage ctimage) {

        m_CTemplateImage = ctimage;

        // Use the "topmost":display image layer
        CStudyImage cstudyImage = ctimage.getTopmostStudyImage();
        if (cstudyImage != null) {
            m_CDImage = cstudyImage.getCDecodedImage();
        }

        // Alignment comes from the template so an image dropped into the slot is placed the same
        // way as its placeholder.
        m_AlignmentX = m_CTemplateImage.getTemplateImage().getAlignmentX();
        m_AlignmentY = m_CTemplateImage.getTemplateImage().getAlignmentY();

    }

    public void setViewImage(CDecodedImage cdimage) {
       
        // Logged only when an existing image is being detached.
        if ( m_CDImage != null && cdimage == null )
            RxLogWriter.LOG.debug("ImageView:setViewImage:detaching image from view:"+m_CDImage.getImageID());
       
    	m_CDImage = cdimage;
        // Both caches are dropped so the next paint rescales the new image from scratch.
        m_ScaledImage = null;
        m_ScreenImage = null;
        m_ImagePainted = false;
        // When detaching from a template that still has more than one layer, the view falls back
        // to the topmost layer rather than showing nothing.
        if (m_CTemplateImage != null && cdimage == null && m_CTemplateImage.getCStudyImages().size() > 1)
            getTopmostImage();

        // A newly shown image starts with no selected annotations or implants.
        if ( m_CDImage != null )
            deselectAnnotations();
    }

    public CTemplateImage getCTemplateImage() {
       return m_CTemplateImage;
    }

    public CDecodedImage getViewImage() {
        return m_CDImage;
    }

    /**
     * Returns the scaled image, building it on demand at the current zoom.
     */
    public BufferedImage getDisplayImage() {

        final boolean readOnly = false;

        // verify m_ScaledImage
        if (m_CDImage != null && m_ScaledImage == m_CDImage.getOrigImage()) {
            // need to reget image
           m_ScaledImage = null;
        }
        
        // check if we need to create a new scaled image
        if ( m_ScaledImage == null ) {
           // Rebuilt with partial zoom enabled, so above zoom 1 only the visible region is filled.
           makeScaledImage(false);
        }

        return m_ScaledImage;
    }

    /**
     * Screen rectangle of the image at the current offset; before a screen image exists it
     * predicts the size from the display image, for example 1000 by 800 at zoom 0.5 gives 500 by
     * 400. Returns an empty rectangle when there is no image.
     */
    public Rectangle getScreenImageSize() {
        if ( m_ScreenImage != null )
           return new Rectangle( m_Offset.x, m_Offset.y, m_ScreenImage.getWidth(), m_ScreenImage.getHeight() );
        BufferedImage image;
        if ( m_CDImage != null ) {
           image = m_CDImage.getDisplayImage(true);
           if ( image != null ) {
              // Adding 0.5 before the cast rounds to the nearest pixel, matching the size
              // makeScaledImage allocates.
              int width = (int) (image.getWidth() * m_ZoomFactor + 0.5);
              int height = (int) (image.getHeight() * m_ZoomFactor + 0.5);
              return new Rectangle( m_Offset.x, m_Offset.y, width, height );
           }
        }
        return new Rectangle();
    }

    public BufferedImage getScreenImage() {
       return m_ScreenImage;
    }

    public BufferedImage getBlurredImage() {
       return m_BlurredImage;
    }

    public void setBlurredImage( BufferedImage blurredImage ) {
       m_BlurredImage = blurredImage;
    }

    public CImage getCImage() {
       CImage cimage = null;
       if ( m_CDImage != null )
          cimage = m_CDImage.getCImage();
       return cimage;
    }

    /**
     * True when the image is mirrored or rotated relative to its template; false when no image is
     * attached.
     */
    public boolean isMirroredOrRotated() {
       boolean mirrored = false;
       CImage cimage = getCImage();
       if ( cimage != null )
          mirrored = cimage.isMirrored() || cimage.isRotated(getCTemplateImage());
       return mirrored;
    }

    public double getZoomFactor() {
        return m_ZoomFactor;
    }

    public void setZoomFactor( double zf ) {
       m_ZoomFactor = zf;
    }

    public Point getOffset(){
        return new Point( m_Offset.x, m_Offset.y);
    }

    public int getAlignmentX() {
        return m_AlignmentX;
    }

    public int getAlignmentY() {
        return m_AlignmentY;
    }

    public void setAlignmentX(int alignment) {
        m_AlignmentX = alignment;
    }

    public void setAlignmentY(int alignment) {
        m_AlignmentY = alignment;
    }

    /**
     * Date and time of the image, with a read-only marker appended when the image cannot be
     * edited; null when no image is attached.
     */
    public String getImageTitle() {
        if ( m_CDImage == null ) return null;
        String str = m_CDImage.getImageDateTime();
        if ( m_CDImage.getCImage().isReadOnly() )
           str = str + "  (" + RxText.L_READ_ONLY + ") ";
        return str;
    }

    public String getImageEval() {
        if ( m_CDImage == null ) return null;
        String str = m_CDImage.getEvaluationText();
        return str;
    }

    public String getImageComment() {
        if ( m_CDImage == null ) return null;
        // string attribute 2 holds the image comment
        String str = getCImage().getStringAttrib(2);
        return str;
    }

    /**
     * Width in image pixels; falls back to the template width and finally to 1 when neither image
     * nor template is available.
     */
    public int getImageWidth() {
        int width = 1;
        if ( m_CDImage != null && m_CDImage.getImage() != null )
            width = m_CDImage.getImage().getWidth();
        else if ( m_CTemplateImage != null )
           width = m_CTemplateImage.getWidth();
        return width;
    }

    public int getImageHeight() {
        int height = 1;
        if ( m_CDImage != null && m_CDImage.getImage() != null )
            height = m_CDImage.getImage().getHeight();
        else if ( m_CTemplateImage != null )
           height = m_CTemplateImage.getHeight();
        return height;
    }

    /* return factor to fit image into bounds */
    public double getImageScale() {
        // Without a parent component the fit factor is 1.0.
        double scale = 1.0d;
        double width = getImageWidth();
        double height = getImageHeight();
        double scaleX, scaleY;
        // Picks the smaller axis ratio so the whole image fits; for bounds 800 by 600 and an image
        // 1600 by 900, scaleX 0.5 and scaleY 0.667 give 0.5.
        if (m_ParentComponent != null) {
            m_ParentComponent.getBounds(m_Bounds);
            scaleX = m_Bounds.width / width;
            scaleY = m_Bounds.height / height;
            scale = Math.min(scaleX, scaleY);
        }
        return scale;
    }

    public Rectangle getViewSize() {
    	return m_Bounds;
    }

    /**
     * Sets the view size directly, bypassing the parent, and drops cached annotation shapes so
     * they are rebuilt on the next paint.
     */
    public void setViewSize(int width, int height) {
       m_Bounds.width = width;
       m_Bounds.height = height;
       resetAnnotationShapes();
    }

    public void setForceScaleRecalculation()
    {
    	m_ForceScaleRecalculation = true;
    }
    
    /**
     * Applies an externally chosen zoom; thumbnails ignore it, and changes smaller than 0.0001 are
     * ignored unless setForceScaleRecalculation was called first.
     */
    public void setImageScale(final double scale) {

        // Don't set scaling for thumbnails.
        if ( m_CDImage != null && m_CDImage.getCImage().isThumbnail() )
            return;

        if ( m_ForceScaleRecalculation ||
        	 Math.abs( scale - m_ZoomFactor ) > 0.0001 ) {

            // zoom values are different.
            boolean forceReset = true;
            // Runs before the new factor is stored, so the offset and screen image are reset; if
            // fit mode was on, resized computes a fit factor that the next line then overwrites.
            resized(forceReset);
            m_ZoomFactor = scale;
            // An explicit scale ends both fit modes.
            m_ZoomToFit = false;
            m_ZoomToFitWidth = false;
            
            m_ForceScaleRecalculation = false;
        }
    }

    public void dumpPosition() {
    }

    /**
     * Debug helper that logs the offset and the screen-image corners in component and screen
     * coordinates; it needs a parent component for the conversions.
     */
    public void dumpPosition2() {
       Point p = (Point)getOffset();

       Point p2 = (Point)getOffset();
       SwingUtilities.convertPointToScreen(p2, getParent());

       Rectangle r = getScreenImageSize();
       r = getScreenImageSize();
       Point p11 = new Point((int)r.getLocation().getX(), (int)r.getLocation().getY());
       Point p22 = new Point((int)r.getMaxX(), (int)r.getMaxY());

       SwingUtilities.convertPointToScreen(p11, getParent());
       SwingUtilities.convertPointToScreen(p22, getParent());

       Point p3 = new Point((int)r.getLocation().getX(), (int)r.getLocation().getY());
       Point p4 = new Point((int)r.getMaxX(), (int)r.getMaxY());

       SwingUtilities.convertPointToScreen(p3, getParent());
       SwingUtilities.convertPointToScreen(p4, getParent());

       System.out.format("ImageView::dumpPosition2");
       RxLogWriter.LOG.debug("ImgControll size: w:"+getParent().getWidth()+", h:"+getParent().getHeight());
       RxLogWriter.LOG.debug(" view imagesize: w:"+  getImageWidth()+", h:"+  getImageHeight());
       RxLogWriter.LOG.debug(" offset        : "+p.x+","+p.y+" screenImage: ("+p11.x+","+p11.y+") ("+p22.x+","+p22.y+")");
       RxLogWriter.LOG.debug(" offset screeen: "+p2.x+","+p2.y+" screenImage: ("+p3.x+","+p3.y+") ("+p4.x+","+p4.y+")");

       RxLogWriter.LOG.debug(" ZoomFactor     : "+ getZoomFactor());
    }

    public boolean getZoomToFit() {
        return m_ZoomToFit;
    }

    public boolean getZoomToFitWidth() {
        return m_ZoomToFitWidth;
    }

    public void setZoomToFit(boolean value) {
        m_ZoomToFit = value;
    }

    public void setZoomToFitWidth(boolean value) {
        m_ZoomToFitWidth = value;
    }

    /**
     * Returns the image's type code, the template's when no image is attached, and 0 when neither
     * exists.
     */
    public int getImageType() {
       int type = 0;
       if ( m_CDImage != null )
          type = m_CDImage.getImageType();
       else if ( m_CTemplateImage != null )
          type = m_CTemplateImage.getImageType();
        return type;
    }

    /**
     * True for images with three or four bands.
     */
    public boolean isRGBImage() {
       if ( m_CDImage != null ) {
          if ( m_CDImage.getNumBands() == 3 || m_CDImage.getNumBands() == 4 )
             return true;
       }
       return false;
    }

    /**
     * Relative horizontal space this view asks for in a layout: 4 for image type 1, 3 for types 2
     * and 5, 2 for type 4, otherwise 2 for landscape and 1.4 for portrait; 1.0 when there is
     * neither image nor template.
     */
    public double getImageWeightX(LinkedList<CDecodedImage> images) {
        int type = 0;
       if ( m_CDImage != null )
          type = m_CDImage.getImageType();
       else if ( m_CTemplateImage != null )
         type = m_CTemplateImage.getTemplateImage().getImageType();
       else return 1.0;
       double weight = 1.0;
       if ( type == 1 ) {
          weight = 4.0;
          // The per-slice refinement needs the decoded image; a type-1 template placeholder keeps
          // weight 4.
          if (m_CDImage != null) {
          	// if smart slices exist, use the relation between image and smallest smart slice width as weight
          	boolean hassmartslices = false;
          	int minwidth = 0;
	           if (images != null) {
	           	for (CDecodedImage cdi : images) {
	           		// Per the code's own comment, a type-1 image with attribute 174 at zero or
	           		// above counts as a smart slice; its width comes from attribute 600, or the
	           		// pixel width when that attribute is zero or negative.
	           		if (cdi.getCImage().getIntAttrib(174) >= 0 
	           				&& cdi.getImageType() == 1) {
	           			//smart slice
	           			int width = cdi.getCImage().getIntAttrib(600);
	           			if (width <= 0) {
	           				width = cdi.getWidth(); 
	           			}
	           			hassmartslices = true;
	           			// Tracks the smallest smart-slice width; minwidth 0 means none has been
	           			// seen yet.
	           			if (width < minwidth || minwidth == 0) {
	           				minwidth = width;
	           			}
	           		}
	           	}
	           }

	           if (hassmartslices) {
	           	int width = m_CDImage.getCImage().getIntAttrib(600);
	       		if (width <= 0) {
	       			width = m_CDImage.getWidth(); 
	       		}
	       		// Scales the base weight by this image's width relative to the narrowest slice; a
	       		// width of 3000 against a minimum of 1500 gives 4 times 3000 over 1500, which is
	       		// 8.
	       		weight = (4.0 * width) / minwidth;
            }
          	else {
          		// Without smart slices, attribute 173 equal to 1 triples the weight from 4 to 12.
          		if (m_CDImage.getCImage().getIntAttrib(173) == 1)
          			weight *= 3.0;
          	}
          }
       }
       else if ( type == 2 || type == 5 )
          weight = 3.0;
       else if ( type == 4 )
          weight = 2.0;
       else {
          double width = getImageWidth();
          double height = getImageHeight();
          if ( width > height )
             weight = 2.0;
          else
             weight = 1.4;
       }
       return weight;
    }

    /**
     * Vertical counterpart of getImageWeightX: 3 for types 1, 2 and 5, 2 for type 4, otherwise 2
     * for portrait and 1.4 for landscape, with no smart-slice handling.
     */
    public double getImageWeightY(LinkedList<CDecodedImage> images) {
        double weight = 1.0;
        int type = 0;
       if ( m_CDImage != null )
          type = m_CDImage.getImageType();
       else if ( m_CTemplateImage != null )
         type = m_CTemplateImage.getTemplateImage().getImageType();
       else return 1.0;
       if ( type == 1 )
          weight = 3.0;
       else if ( type == 2 || type == 5 )
          weight = 3.0;
       else if ( type == 4 )
          weight = 2.0;
       else {
          double width =  getImageWidth();
          double height =  getImageHeight();
          if ( height > width )
             weight = 2.0;
          else
             weight = 1.4;
       }
       return weight;
    }

    public JComponent getParent() {
    	return m_ParentComponent;
    }

    /**
     * Copies the parent's bounds at once so sizing works before the first paint.
     */
    public void setParent(JComponent parent) {
        m_ParentComponent = parent;
        if (m_ParentComponent != null)
            m_ParentComponent.getBounds( m_Bounds);
    }

    public boolean getShowAnnotationsMode() {
        return m_ShowAnnotations;
    }

    public void setShowAnnotationsMode(boolean mode) {
        m_ShowAnnotations = mode;
    }
    
    public boolean getShowSecondOpinionAnnotationsMode() {
    	return m_ShowSecondOpinionAnnotations;
    }
    
    public void setShowSecondOpinionAnnotationsMode(boolean mode) {
    	m_ShowSecondOpinionAnnotations = mode;
    }

    public boolean getShowMeasurementsMode() {
        return m_ShowMeasurements;
    }

    public void setShowMeasurementsMode(boolean mode) {
        m_ShowMeasurements = mode;
    }

    public void setPaintSelection(boolean b) {
        m_PaintSelection = b;
    }

    public void setPaintImageDate(boolean b) {
        m_PaintImageDate = b;
    }

    public void setIsPrinting(boolean b) {
        m_IsPrinting = b;
    }

    public void setIsExportMode(boolean b) {
        m_IsInExportMode = b;
    }

    public void setIsBW(boolean b) {
        m_IsBW = b;
    }

    /**
     * Sets the flag on both the template and the image, so either lookup in isSelected agrees.
     */
    public void setSelected( boolean selected ) {
       if ( m_CTemplateImage != null )
          m_CTemplateImage.setSelected(selected);
       if ( m_CDImage != null )
          m_CDImage.setSelected(selected);
    }

    public void toggleSelection() {
       boolean selected = isSelected();
       setSelected(!selected);
    }

    /**
     * The image's flag takes precedence; the template's is read only when no image is attached.
     */
    public boolean isSelected() {
        boolean selected = false;
        if ( m_CDImage != null )
            selected = m_CDImage.isSelected();
        else if ( m_CTemplateImage != null )
            selected = m_CTemplateImage.isSelected();
        return selected;
    }

    /**
     * Switches to fit-to-view: enabling it the first time resets the offset and screen image
     * through resized, which also computes the fit factor; fit-width is always cleared and the
     * scaled image rebuilt.
     */
    public void zoomToFit() {
        if (!m_ZoomToFit) {
            m_ZoomToFit = true;
            resized( true);
        }
        m_ZoomToFitWidth = false;
        // Scaling failures are logged, not thrown, so a paint can still proceed with whatever
        // cache exists.
        try {makeScaledImage(true);} catch(Exception ex){RxLogWriter.LOG.error(ex);}
    }

    /**
     * Switches to fit-width; the factor itself is computed later by makeScaledImage through
     * calcZoomToFitWidthFactor.
     */
    public void zoomToFitWidth() {
        if (!m_ZoomToFitWidth) {
           // resized runs before the flag is set, resetting the offset and dropping the screen
           // image for the new scale.
           resized( true);
           m_ZoomToFitWidth = true;
        }
        m_ZoomToFit = false;
    }

    /**
     * Zooms in or out by one step, keeping the image point under (x, y) in place.
     * @param x
     * @param y
     * @param zoomType
     * @return false if no further zoom step exists
     */
    public boolean newzoom( int x, int y, int zoomType ) {
        // Zoom steps end both fit modes.
        m_ZoomToFit = false;
        m_ZoomToFitWidth = false;

        double doffx, doffy;
        double offx, offy;
        double noffx, noffy;
        // Image coordinate currently under the pointer; with offset 0, pointer x 200 and zoom 1 it
        // is 200.
        offx = ( -m_Offset.x + x ) / m_ZoomFactor;
        offy = ( -m_Offset.y + y ) / m_ZoomFactor;

        // A failed step leaves the zoom and offset untouched and reports false to the caller.
        if ( zoomType == TYPE_ZOOM_IN ) {
            if ( !getNextZoomInFactor() ) return false;
        } else if ( zoomType == TYPE_ZOOM_OUT ) {
            if ( !getNextZoomOutFactor() ) return false;
        }

        // update offsets to reflect change in scale
        noffx = ( -m_Offset.x + x ) / m_ZoomFactor;
        // Same screen point expressed in image coordinates at the new zoom; at 1.05 the pointer
        // now maps to about 190.48.
        noffy = ( -m_Offset.y + y ) / m_ZoomFactor;

        // The image-space drift, converted back to screen pixels: (200 - 190.48) times 1.05 is
        // about 10, so the offset moves to -10 and image point 200 lands again at -10 + 200 times
        // 1.05, which is 200.
        doffx = offx - noffx;
        doffy = offy - noffy;
        doffx = doffx * m_ZoomFactor;
        doffy = doffy * m_ZoomFactor;

        // m_Offset holds ints, so the compound subtraction truncates the fractional part.
        m_Offset.x -= doffx;
        m_Offset.y -= doffy;

        // update window size related information (w/o setting offset back to 0)
        resized( true, false );
        // Scroll limits and clamping must follow the offset change, and checkOffset also informs
        // the offset listeners.
        calcMinScrollPos();
        checkOffset();

        return true;
    }

    /**
     * Resize bookkeeping: prepareToResize remembers where the image sits on screen, and
     * afterResize shifts the offset so it stays there even if the parent component moves.
     */
    public boolean m_ResizeOngoing = false;
    int m_prepareToResize_x = 0;
    int m_prepareToResize_y = 0;
    Point m_prepareToResize_offset_screen = new Point(0,0);

    public void prepareToResize() {

        m_ResizeOngoing = true;

        // Stored in screen coordinates so a move of the parent itself is also compensated; this
        // needs a parent component.
        m_prepareToResize_offset_screen = new Point( m_Offset.x, m_Offset.y );
        SwingUtilities.convertPointToScreen( m_prepareToResize_offset_screen, getParent() );
    }

    public boolean isResizeOngoing() {
        return m_ResizeOngoing;
    }

    /**
     * Compensates the parent's movement since prepareToResize; if the parent moved 30 pixels
     * right, the offset shrinks by 30 and the image stays put on screen.
     */
    public void afterResize( boolean bDone ) {
        Point offset_screen = new Point( m_Offset.x, m_Offset.y );
        SwingUtilities.convertPointToScreen( offset_screen, getParent() );
        double doffxOff = offset_screen.getX() - m_prepareToResize_offset_screen.getX();
        double doffyOff = offset_screen.getY() - m_prepareToResize_offset_screen.getY();

        m_Offset.x -= doffxOff;
        m_Offset.y -= doffyOff;

        // Exceptions from the scroll limit calculation are only logged, so a resize never aborts
        // here.
        try {calcMinScrollPos();} catch(Exception ex){RxLogWriter.LOG.debug("afterResize: calcMinScrollPos - exception");}
        checkOffset();

        // Passing false allows repeated calls during a continuous resize; true ends the resize
        // state.
        if ( bDone ) {
            m_ResizeOngoing = false;
        }
    }

    /**
     * IN and OUT go to newzoom at once, so the center-keeping code below serves only ACTUAL and
     * FIT_WIDTH.
     */
    public boolean zoom(int x, int y, int zoomType) {

        switch ( zoomType ) {
        case TYPE_ZOOM_IN:
        case TYPE_ZOOM_OUT:
            return newzoom( x, y, zoomType );
        }

        // Fit modes are cleared even if the request turns out to be a no-op.
        m_ZoomToFit = false;
        m_ZoomToFitWidth = false;

        Point ptCenter = new Point();
        Point ptDiff = null;

        // save current center
        ptCenter.x = m_Bounds.width/2 - m_Offset.x;
        // View center in image coordinates, kept so actual-size zoom can restore it.
        ptCenter.y = m_Bounds.height/2 - m_Offset.y;
        unZoomPoint( ptCenter );

        // A positive pointer position also records its image-space distance from the center, so
        // the pointer's point is taken into account when the center is restored.
        if ( x > 0 && y > 0 ) {
            ptDiff = new Point();
            // using x, y ptCenter as reference point
            // save diff value
            ptDiff.x = m_Bounds.width/2 - x;
            ptDiff.y = m_Bounds.height/2 - y;
            unZoomPoint( ptDiff );
        }

        if ( zoomType == TYPE_ZOOM_ACTUAL ) {
            // Already at actual size: returns false without touching the offset.
            if ( m_ZoomFactor == 1.0d )
                return false;

            m_ZoomFactor = 1.0d;

        } else {
            if ( zoomType == TYPE_ZOOM_IN )
                if (!getNextZoomInFactor() ) return false;

            if ( zoomType == TYPE_ZOOM_OUT )
                if (!getNextZoomOutFactor() ) return false;

            // Example: view width 800 and image width 1600 give 0.5.
            if ( zoomType == TYPE_ZOOM_FIT_WIDTH )
                m_ZoomFactor = (double)m_Bounds.width/getImageWidth();
        }

        // reset display info
        resized(true);
        //restore center
        if ( zoomType == TYPE_ZOOM_ACTUAL ) {
            // Only actual size restores the old center; for FIT_WIDTH the offset stays at the 0
            // that resized set.
            zoomPoint( ptCenter );
            m_Offset.x = -(ptCenter.x - m_Bounds.width/2);
            m_Offset.y = -(ptCenter.y - m_Bounds.height/2);
            // Shifts by the pointer's distance from the center, rescaled to the new zoom.
            if ( ptDiff != null ) {
                zoomPoint( ptDiff );
                m_Offset.x += ptDiff.x;
                m_Offset.y += ptDiff.y;
            }
        }
        calcMinScrollPos();
        checkOffset();

        return true;
    }

    /**
     * Convenience form that also resets the offset whenever the screen image is reset.
     */
    public void resized(boolean forceReset) {
        resized( forceReset, true );
    }

    /**
     * Refreshes bounds and, when a fit mode is on or forceReset is true, drops the screen image,
     * optionally zeroes the offset, clears cached annotation shapes and recomputes the fit factor.
     */
    public void resized(boolean forceReset, boolean resetOffset ) {
        checkBounds();
        if ( m_ZoomToFit || m_ZoomToFitWidth || forceReset ) {
            m_ScreenImage = null;
            m_ImagePainted = false;

            // Fit-to-view always recenters, even when the caller asked to keep the offset.
            if (resetOffset || m_ZoomToFit) {
                m_Offset.x = m_Offset.y = 0;
            }
            resetAnnotationShapes();
            if ( m_ZoomToFit ) {
            	calcZoomToFitFactor();
            }
        }

        // Scroll limits are always recomputed and the offset clamped, even when nothing was reset.
        try {calcMinScrollPos();} catch(Exception ex){RxLogWriter.LOG.debug("resized: calcMinScrollPos - exception");}
        checkOffset();

        // After a partial scale only the old visible region is filled, so above zoom 1 the image
        // is rebuilt at once for the new bounds.
        if ( getZoomFactor() > 1.0d && m_PartialScalingDone ) {
            resetDisplayImage();
            makeScaledImage(true);
        }
    }

    /**
     * Drops the image, template and caches; offset listeners, the implant list and the zoom
     * remain, and the view shows nothing until a new image is set.
     */
    public void cleanup() {
       m_ScaledImage = null;
       m_ScreenImage = null;
       m_ImagePainted = false;
       m_CDImage = null;
       m_NewAnnotation = null;
       m_PlanImage = null;
       m_CTemplateImage = null;
       m_SubImageTemp = null;
    }

    /**
     * Forces paintImage to call makeScaledImage on its next run.
     */
    public void resetDisplayImage() {
        m_ScreenImage = null;
        m_ImagePainted = false;
    }

    /**
     * Moves the image by the given screen deltas, then clamps the result.
     */
    public void scroll(int deltaX, int deltaY) {
        int oldxoffset = m_Offset.x;
        int oldyoffset = m_Offset.y;
        m_Offset.x += deltaX;
        m_Offset.y += deltaY;
        try {calcMinScrollPos();} catch(Exception ex){RxLogWriter.LOG.debug("scroll: calcMinScrollPos - exception");}
        checkOffset();

        // Newly exposed areas are not scaled yet after a partial scale, so it is rebuilt for the
        // new offset.
        if ( m_PartialScalingDone ) {
            makeScaledImage(true);
        }
    }

    /**
     * Same as scroll but with an absolute position; the value is clamped afterwards, so getOffset
     * can differ from what was passed.
     */
    public void setOffset(final Point offset) {
    	m_Offset.x = offset.x;
    	m_Offset.y = offset.y;
    	try {calcMinScrollPos();} catch(Exception ex){RxLogWriter.LOG.debug("setOffset: calcMinScrollPos - exception");}
    	checkOffset();

    	if ( m_PartialScalingDone ) {
    		makeScaledImage(true);
    	}
    }

    /**
     * True when the image is larger than the view along either axis; a view width of 800 with a
     * scaled width of 1000 gives a limit of -200 and allows scrolling.
     */
    public boolean startScroll() {
        calcMinScrollPos();
        if ( m_ScrollMin.x >= 0 && m_ScrollMin.y >= 0 ) {
           // no scroll needed
           return false;
        }

        return true;
    }

    /**
     * Removes every status-1 crop region (type 51) from the image so the one being finished
     * replaces them; it relies on m_NewAnnotation and m_CDImage being set.
     */
    private void removeCropRegion() {

        boolean done = false;
        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        CAnnotation cropReg;
        if (cannotations != null) {
            // Each pass removes one match outside the for-each loop, so the list is never modified
            // while it is being iterated; the loop ends when a pass finds none.
            while (!done) {
                cropReg = null;
                for (CAnnotation cann : cannotations) {
                    if (cann.getStatus() == 1) {
                       if (cann.getType() == 51)
                           cropReg = cann;
                    }
                }
                if (cropReg != null) {
                    // The new crop region takes over the removed one's ID; with several old
                    // regions, the last one removed wins.
                    m_NewAnnotation.getAnnotation().setAnnotationID(cropReg.getAnnotation().getAnnotationID());
                    cannotations.remove(cropReg);
                }
                else
                    done = true;
            }
        }
    }

    /**
     * Creates m_NewAnnotation with a default color and a line size derived from the pixel size,
     * and deselects all existing annotations.
     */
    private void createNewAnnotation( int type ) {

        m_NewAnnotation = new CAnnotation(m_CDImage.getImageID(), type);
        // Default color is white for image type 5 and red otherwise; smile design photos override
        // both with black.
        if (m_CDImage.getImageType() == 5)
           m_NewAnnotation.setColor(Color.WHITE);
        else
           m_NewAnnotation.setColor(Color.RED);
        if(m_CDImage.getCImage().isSmileDesignSmilePhotoImage() || m_CDImage.getCImage().isSmileDesignIntraPhotoImage()) {
            m_NewAnnotation.setColor(Color.BLACK);
        }

        //get pixelsize
        double ps = m_CDImage.getCImage().getPixelSize_mm();
        RxLogWriter.LOG.debug("ImageView:createNewAnnotation:PixelSize_mm:"+(float)ps);

        //try with getCalibScale
        ps = m_CDImage.getCImage().getCalibScale();
        // Only the calibration scale is used for sizing; the pixel size above is just logged.
        RxLogWriter.LOG.debug("ImageView:createNewAnnotation:CalibScale:"+(float)ps);
        // An uncalibrated image falls back to the default pixel size, so ps is positive from here
        // on.
        if ( ps < 0.00001 )
           ps = m_CDImage.getCImage().getDefaultPixelSize_mm();
        //here ps is always valid
        int annotation_default_size = (int)(ps * 1.0 * 100.f);

        // With ps 0.1: type 2 becomes 0.1 times 3 times 400, which is 120, on image type 4 and 30
        // elsewhere; other types get 40 on image type 4 and 10 otherwise.
        if ( type == 2 ) {
            if (m_CDImage.getImageType() == 4)
                annotation_default_size = (int)(ps*3.0 * 400.f);
            else
                annotation_default_size = (int)(ps*3.0 * 100.f);
        }
        else if(m_CDImage.getImageType() == 4)
            annotation_default_size = (int)(ps*1.0 * 400.f);
        // Smile photos reset the size to the plain 100 multiple even for type 2, since this runs
        // after the type-specific choice.
        if(m_CDImage.getCImage().isSmileDesignSmilePhotoImage()) {
            annotation_default_size = (int)(ps*1.0 * 100.f);
        }

        // paintAnnotations later turns this size back into a stroke width: 10 over 100, divided by
        // ps 0.1, gives 1 screen pixel at zoom 1.
        m_NewAnnotation.getAnnotation().setAnnotationSize(annotation_default_size);

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

        if ( cannotations != null ) {
            // reset selected flag for all image annotations
            for (CAnnotation cann : cannotations)
                cann.setSelected(false);
        }
    }

    public CAnnotation getAnnotation() {
       return m_NewAnnotation;
    }

    /**
     * Begins a new annotation at a screen point; returns false without an image or when the point
     * lies outside it.
     */
    public boolean startAnnotation(int x, int y, int type) {

        if ( m_CDImage == null || !pointInImage( x, y) )
            return false;

        createNewAnnotation( type );

        // Both points start at the press location in image coordinates, so the annotation has zero
        // length until dragged.
        Point pt = new Point( x-m_Offset.x, y-m_Offset.y );
        unZoomPoint( pt );
        m_NewAnnotation.setPoint1( pt.x, pt.y );
        m_NewAnnotation.setPoint2( pt.x, pt.y );

        return true;
    }

    /**
     * Moves the second point to the pointer; with shift held, some types are constrained so the
     * two axis distances become equal.
     */
    public boolean dragAnnotation(int x, int y, final boolean shiftDown) {

        // Fails without a pending annotation or when the pointer leaves the image, leaving the
        // second point where it was.
        if ( m_CDImage == null || !pointInImage( x, y) || m_NewAnnotation == null )
            return false;

        Point pt2 = new Point(x - m_Offset.x, y - m_Offset.y);
        unZoomPoint(pt2);

        // These types get the shift constraint; all others ignore shift.
        if ( shiftDown && ( m_NewAnnotation.getType() == 6  ||
        					m_NewAnnotation.getType() == 2 ||
        					m_NewAnnotation.getType() == 1 ||
        					m_NewAnnotation.getType() == 41 ||
        					m_NewAnnotation.getType() == 31  ||
        					m_NewAnnotation.getType() == 8 ) ) {

        	int dx = pt2.x - m_NewAnnotation.getX1(1.0);
        	if ( dx < 0 ) dx = -dx;

        	int dy = pt2.y - m_NewAnnotation.getY1(1.0);
        	if ( dy < 0 ) dy = -dy;

        	// The larger axis distance wins and the smaller one is stretched to match, keeping its
        	// sign; from start (0,0) to (10,4), dy becomes 4 times 2.5, so the point becomes
        	// (10,10).
        	if ( dx > dy ) {
            	// adjust y
        		double scale = (double)dx/dy;
        		dy = (int)( (pt2.y - m_NewAnnotation.getY1(1.0) ) * scale );
        		pt2.y = dy + m_NewAnnotation.getY1(1.0);

        	} else {

        		// adjust x
        		double scale = (double)dy/dx;
        		dx = (int)( (pt2.x - m_NewAnnotation.getX1(1.0)) * scale );
        		pt2.x = dx + m_NewAnnotation.getX1(1.0);
        	}
        }

        // The second point is stored in image coordinates, independent of later zoom changes.
        m_NewAnnotation.setPoint2(pt2.x, pt2.y);

        return true;
    }

    /**
     * Moves the second point to the pointer without any constraint.
     */
    public boolean dragAnnotation(int x, int y ) {

        if ( m_CDImage == null || !pointInImage( x, y) || m_NewAnnotation == null )
            return false;

        Point pt2 = new Point( x - m_Offset.x, y - m_Offset.y );
        unZoomPoint( pt2 );
        m_NewAnnotation.setPoint2(pt2.x, pt2.y);

        return true;
    }

    public void removeLastVertex() {
        if (m_NewAnnotation != null)
            m_NewAnnotation.removeLastVertex();
    }

    /**
     * Appends a polyline vertex at the pointer; the dragAnnotation call both updates the second
     * point and rejects points outside the image or with no pending annotation.
     */
    public void addVertex(int x, int y) {

    	if ( !dragAnnotation(x,y) )
    		return;

        Point pt = new Point(x-m_Offset.x, y-m_Offset.y);
        unZoomPoint(pt);
        m_NewAnnotation.addVertex(pt.x, pt.y);
    }

    /**
     * Number of vertices in the pending annotation, or -1 when there is none, it cannot hold
     * vertices, or its vertex list is null.
     */
    public int getVertexCount() {
        if (m_NewAnnotation != null && m_NewAnnotation.canHaveVertices()) {
            LinkedList<AnnotationVertex> vertices = m_NewAnnotation.getVertices();
            if (vertices == null)
                return -1;
            return vertices.size();
        }
        return -1;
    }

    /**
     * Screen to image conversion with truncation; with offset (-100, 0) and zoom 2, screen point
     * (300, 50) becomes (400, 50) / 2, which is (200, 25).
     */
    public Point convertToImagePoint(int x, int y) {
        Point pt = new Point(x-m_Offset.x, y-m_Offset.y);
        unZoomPoint(pt);
        return pt;
    }

    /**
     * Raw pixel value at image coordinates, read from the processed image when present and the
     * original otherwise; -1 when there is no image or the point is outside it.
     */
    public int getPixelValueAt( int x, int y ) {

       int pixVal = -1;
       if ( m_CDImage != null ) {
          BufferedImage img = m_CDImage.getProcessedImage();
          if ( img == null )
             img = m_CDImage.getOrigImage();

          if ( img != null ) {
             final int w = img.getWidth();
             final int h = img.getHeight();

             // x and y are image coordinates, not screen coordinates; callers convert first.
             boolean xInside = x >= 0 && x < w;
             boolean yInside = y >= 0 && y < h;

             if ( xInside && yInside ) {
                final int type = img.getType();
                // Index into a row-major pixel array, as returned by the ImageTools helpers.
                final int offset = y*w + x;

                // 8-bit gray is masked to 0..255 and 16-bit gray to 0..65535 so the signed Java
                // types do not yield negatives.
                if ( type == BufferedImage.TYPE_BYTE_GRAY ) {

                   byte[] data8 = ImageTools.getArray8( img );
                   if ( offset >= 0 && offset < data8.length )
                      pixVal = 0x0000ff&data8[offset];

                } else if ( type == BufferedImage.TYPE_USHORT_GRAY ) {

                   short[] data16 = ImageTools.getArray16( img );
                   if ( offset >= 0 && offset < data16.length )
                      pixVal = 0x0000ffff&data16[offset];

                } else {

                   // Other image types return the packed ARGB integer from getRGB.
                   pixVal = img.getRGB(x, y);
                }
             }
          }
       }

       return pixVal;
    }

    public boolean finishAnnotation(int x, int y ) {
        return finishAnnotation( x, y, false );
    }

    /**
     * Completes the pending annotation at the pointer and adds it to the image; returns false if
     * the final drag is rejected or a polyline ends with fewer than two vertices.
     */
    public boolean finishAnnotation(int x, int y, final boolean shiftDown) {

        // A rejected final drag leaves m_NewAnnotation pending, so the caller can retry.
        if ( !dragAnnotation( x, y, shiftDown ) )
               return false;

        if ( m_NewAnnotation.canHaveVertices() ) {
            m_NewAnnotation.finishPolyline();
            int cnt = getVertexCount();

            // Polylines with fewer than two vertices are discarded rather than added.
            if (cnt < 2) {
                m_NewAnnotation = null;
                return false;
            }
        }
        // Only one crop region is kept: older ones are removed before the new one is added.
        if (m_NewAnnotation.getType() == 51)
            removeCropRegion();
        // Types 9 and 8 are stored with point 1 at the top-left; dragging from (50,80) to (20,10)
        // is saved as (20,10) to (50,80).
        if (m_NewAnnotation.getType() == 9 || m_NewAnnotation.getType() == 8) {
            //normalize to be sure that x2>x1 and y2>y1
            Point pt1 = new Point();
            m_NewAnnotation.getPoint1(pt1, 1);
            Point pt2 = new Point();
            m_NewAnnotation.getPoint2(pt2, 1);
            int xmin = Math.min(pt1.x, pt2.x);
            pt2.x = Math.max(pt1.x, pt2.x);
            pt1.x = xmin;
            int ymin = Math.min(pt1.y, pt2.y);
            pt2.y = Math.max(pt1.y, pt2.y);
            pt1.y = ymin;
            m_NewAnnotation.setPoint1(pt1.x, pt1.y);
            m_NewAnnotation.setPoint2(pt2.x, pt2.y);
        }

        CImage cimage = m_CDImage.getCImage();
        // The finished annotation is added already selected, and the pending slot is cleared.
        m_NewAnnotation.setSelected(true);
        cimage.addAnnotation(m_NewAnnotation);
        m_NewAnnotation = null;

        return true;
    }

    /**
     * Uncalibrated length of a pending type-50 annotation, or -1 for any other state.
     */
    public double getCalibrationLenght() {
        if ( m_NewAnnotation != null && m_NewAnnotation.getType() == 50 ) {
            return m_NewAnnotation.calcUncalibratedLength();
        }
        return -1;
    }

    public void resetAnnotation() {
        m_NewAnnotation = null;
    }

    /**
     * Places a type-11 text annotation at the point and adds it immediately; only point 1 is set,
     * and false means no image or a point outside it.
     */
    public boolean addTextAnnotation(int x, int y, String text) {

        if ( m_CDImage == null || !pointInImage( x, y) )
            return false;

        createNewAnnotation(11);

        Point pt = new Point( x-m_Offset.x, y-m_Offset.y );
        unZoomPoint( pt );
        m_NewAnnotation.setPoint1( pt.x, pt.y );
        m_NewAnnotation.setText(text);

        m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
        m_NewAnnotation = null;

        return true;
    }

    /**
     * Adds a type-31 line across the full image width at the row under screen y; it expects an
     * image to be attached, since it reads the image width without a check.
     */
    public void addHorizLineAnnotation(int y) {

        createNewAnnotation(31);

        // Only the y coordinate is converted; the line spans x from 1 to width - 1 whatever the
        // offset.
        Point pt = new Point( 0, y-m_Offset.y );
        unZoomPoint( pt );
        m_NewAnnotation.setPoint1(1, pt.y);
        m_NewAnnotation.setPoint2(m_CDImage.getImage().getWidth()-1,pt.y);

        m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
        m_NewAnnotation = null;
    }

    /**
     * Adds a type-41 line over the full image height at the column under screen x.
     */
    public void addVertLineAnnotation(int x) {

        createNewAnnotation(41);

        Point pt = new Point( x-m_Offset.x, 0);
        unZoomPoint(pt);
        m_NewAnnotation.setPoint1(pt.x, 1);
        m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight()-1);

        m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
        m_NewAnnotation = null;
    }

    /**
     * Same as the other vertical line method, but with the given color and returning the added
     * annotation.
     */
    public CAnnotation addVertLineAnnotation(int x, Color color) {

        createNewAnnotation(41);

        Point pt = new Point( x-m_Offset.x, 0);
        unZoomPoint(pt);
        // The color is set after createNewAnnotation, so it overrides the default color chosen
        // there.
        m_NewAnnotation.setColor(color);
        m_NewAnnotation.setPoint1(pt.x, 1);
        m_NewAnnotation.setPoint2(pt.x, m_CDImage.getImage().getHeight()-1);

        m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
        CAnnotation ann = m_NewAnnotation;
        m_NewAnnotation = null;
        return ann;
    }

    /**
     * Finds the status-1 annotation nearest to the screen point and, unless selectedOnly is set,
     * toggles its selection; returns null when nothing is hit.
     */
    public CAnnotation selectAnnotation(int x, int y, boolean selectedOnly) {

        if (m_CDImage == null)
            return null;

        // Only the offset is removed; getDistIfHit receives the zoom factor and does the hit test
        // in zoomed space.
        Point pt = new Point( x-m_Offset.x, y-m_Offset.y );

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        double dist;
        double minDist = -1;
        CAnnotation nearest = null;
        if (cannotations != null) {
            for (CAnnotation cann : cannotations) {
                // these box and image annotation types can't be selected
            	if (cann.getType() == 58 ||
            		cann.getType() == 57 ||
            		cann.getType() == 56 ||
            		cann.getType() == 55 ||
            		cann.getType() == 54 ) {
            		// Types 54 to 58 can never be selected here and are skipped before their
            		// labels are checked.
            		continue;
            	}
                // check if text is aligned to measurement
                LinkedList<CAnnotation> labels = cann.getMeasurementTextAnnotations();
                // Measurement labels are tested before their parent, so a label wins over its
                // measurement only when it is strictly nearer.
                if (labels != null && labels.size() > 0) {
                    for (CAnnotation label : labels) {
                        if (label.getStatus() == 1) {
                            if (selectedOnly && !label.isSelected())
                                continue;
                            dist = label.getDistIfHit(pt.x, pt.y, m_ZoomFactor);
                            if (dist >= 0) {
                                // A negative distance means a miss; ties keep the annotation found
                                // first.
                                if (minDist < 0 || dist < minDist) {
                                    minDist = dist;
                                    nearest = label;
                                }
                            }
                        }
                    }
                }
                if (cann.getStatus() == 1) {
                    if (selectedOnly && !cann.isSelected())
                        continue;
                    dist = cann.getDistIfHit(pt.x, pt.y, m_ZoomFactor);
                    if (dist >= 0) {
                        if (minDist < 0 || dist < minDist) {
                            minDist = dist;
                            nearest = cann;
                        }
                    }
                }
            }
        }
        if (nearest != null) {
            // With selectedOnly the result is just reported; otherwise the hit is toggled and the
            // selection change is propagated to its child annotations.
            if (!selectedOnly) {
                nearest.setSelected(!nearest.isSelected());
                nearest.selectChildAnnotations(cannotations);
            }
        }
        return nearest;
    }

    /**
     * Moves an annotation, or one of its vertices, by the drag from (x1,y1) to (x2,y2) in screen
     * coordinates, keeping it inside the image.
     */
    public void moveAnnotation(CAnnotation cannotation, AnnotationVertex selectedVertex, int x1, int y1, int x2, int y2) {

        //reduce offset
        x1 -= m_Offset.x;
        // After this, all four values are relative to the scaled image's top-left corner.
        y1 -= m_Offset.y;
        x2 -= m_Offset.x;
        y2 -= m_Offset.y;

        //limit to image bounds
        int maxX = m_Bounds.width - 2*m_Offset.x - 1;
        int maxY = m_Bounds.height - 2*m_Offset.y - 1;
        // The scaled image gives the exact limits; the bounds-based values apply only before it
        // exists.
        if ( m_ScaledImage != null ) {
        	maxX = m_ScaledImage.getWidth() - 1;
        	maxY = m_ScaledImage.getHeight() - 1;
        }
        // Vertex drags, polylines and text annotations have both drag points clamped into the
        // image area.
        if (selectedVertex != null || cannotation.canHaveVertices() || cannotation.getType() == 11) {
        	if (x1 < 0) x1 = 0;
        	if (y1 < 0) y1 = 0;
        	if (x2 < 0) x2 = 0;
        	if (y2 < 0) y2 = 0;
        	if (x1 > maxX) x1 = maxX;
        	if (y1 > maxY) y1 = maxY;
        	if (x2 > maxX) x2 = maxX;
        	if (y2 > maxY) y2 = maxY;
        } else {
            //limit to the image bounds
            Annotation annotation = cannotation.getAnnotation();
            double zoom = getZoomFactor();
            // Whole-shape moves clamp the drag delta so both endpoints stay inside; at zoom 1 with
            // X1 at 5 and a delta of -10, x2 becomes x1 - 5, so the annotation stops at x = 0.
            if (x2 - x1 + zoom*annotation.getX1() < 0)
                x2 = x1 - (int)(zoom*annotation.getX1());
            if (y2 - y1 + zoom*annotation.getY1() < 0)
                y2 = y1 - (int)(zoom*annotation.getY1());
            if (x2 - x1 + zoom*annotation.getX2() < 0)
                x2 = x1 - (int)(zoom*annotation.getX2());
            if (y2 - y1 + zoom*annotation.getY2() < 0)
                y2 = y1 - (int)(zoom*annotation.getY2());

            // The same limit on the right and bottom edges, with one extra pixel of margin.
            if (x2 - x1 + zoom*annotation.getX2() > maxX)
                x2 = maxX + x1 - (int)(zoom*annotation.getX2()) - 1;
            if (y2 - y1 + zoom*annotation.getY2() > maxY)
                y2 = maxY + y1 - (int)(zoom * annotation.getY2()) - 1;
            if (x2 - x1 + zoom*annotation.getX1() > maxX)
                x2 = maxX + x1 - (int)(zoom*annotation.getX1()) - 1;
            if (y2 - y1 + zoom*annotation.getY1() > maxY)
                y2 = maxY + y1 - (int)(zoom*annotation.getY1()) - 1;
        }

        Point pt1 = new Point( x1, y1 );
        Point pt2 = new Point( x2, y2 );
        // Each point is unzoomed separately with truncation, so at zooms other than 1 the
        // image-space delta can differ by one pixel from the exact quotient.
        unZoomPoint( pt1 );
        unZoomPoint( pt2 );
        Point delta = new Point(pt2.x-pt1.x, pt2.y-pt1.y);
        // A null vertex moves the whole annotation.
        cannotation.move(delta.x,  delta.y, selectedVertex);
        // move attached measurement labels (if there are any)
        LinkedList<CAnnotation> labels = cannotation.getMeasurementTextAnnotations();
        // Attached measurement labels follow by the same image-space delta.
        if (labels != null) {
            for (CAnnotation label : labels)
                label.move(delta.x,  delta.y, null);
        }
    }

    //deselect all but the given type
    public void deselectAnnotationsWithException( final int type ) {
        
        // Annotations of the given type keep their selection; all others and all visible implants
        // are deselected.
        if (m_CDImage == null)
            return;

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        if (cannotations != null) {
            for (CAnnotation cann : cannotations) {
                if ( cann.getType() != type ) {
                   cann.setSelected(false);
                }
            }
        }

        if( m_Implants != null) {
        	for (ImplantShape2D implant : m_Implants) {
        		if (implant.isVisible())
        			implant.setActivated(false);
        	}
        }
        
        return;
    }
    
    //deselect only the given type
    public void deselectAnnotations( final int type ) {
        
        if (m_CDImage == null)
            return;

        // Only annotations of the given type are deselected; implants are left as they are.
        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();

        if (cannotations != null) {
            for (CAnnotation cann : cannotations) {
                if ( cann.getType() == type ) {
                    cann.setSelected(false);
                }
            }
        }
    }

    /**
     * Clears selection on every annotation and deactivates every visible implant.
     */
    public void deselectAnnotations() {
        
        if (m_CDImage == null)
            return;

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        
        if (cannotations != null) {
            for (CAnnotation cann : cannotations) {
                cann.setSelected(false);
            }
        }
        
        if( m_Implants != null) {
        	for (ImplantShape2D implant : m_Implants) {
        		if (implant.isVisible())
        			implant.setActivated(false);
        	}
        }
        
        return;
    }

    /**
     * Leaves m_CDImage unchanged when the template has no topmost layer.
     */
    private void getTopmostImage() {
        if (m_CTemplateImage != null) {
            // Use the "topmost":display image layer
            CStudyImage cstudyImage = m_CTemplateImage.getTopmostStudyImage();
            if (cstudyImage != null)
                m_CDImage = cstudyImage.getCDecodedImage();
        }
    }
    /**
     * Reads the two configured font sizes (default -1) and builds the custom fonts only when both
     * are at least 4; the flag is set either way, so the settings are read once per process.
     */
    private void initFonts(Graphics g){

        int annotationFontSize = RxSettings.getGN(203,-1);
        int measurementFontSize = RxSettings.getGN(204,-1);

        if(annotationFontSize >= 4 && measurementFontSize >= 4){
            m_AnnotationFont = new Font("annotationFont", Font.PLAIN, annotationFontSize);
            m_MeasurementFont = new Font("measurementFont",Font.PLAIN, measurementFontSize);
        }
        m_FontsInitialized = true;
    }

    /**
     * Paints the whole image with the translation applied and no annotation offset.
     */
    public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont) {
        paintImage(g2, rect, changefont, false, null);
    }

    /**
     * Draws the screen image at the offset, then selection border, labels, smile design,
     * annotations, implants, second-opinion overlays and the RFID box; rect selects an
     * image-coordinate sub-area drawn at the origin, and annoOffset shifts the overlays back by
     * the given amount.
     */
    public void paintImage(Graphics2D g2, Rectangle rect, boolean changefont, final boolean skipTransform, Point2D.Double annoOffset) {

        final boolean intra = false;
        final boolean isdr  = false;
        boolean cropped = false;
        double scale = getZoomFactor();
        Rectangle cropClip = null;
        Shape oldCropClip  = null;

        // Pure stroke control and antialiasing keep thin annotation lines at their exact position.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Bounds are refreshed on every paint, so makeScaledImage and checkOffset see the current
        // view size.
        if ( m_ParentComponent != null ){
            m_ParentComponent.getBounds( m_Bounds );
            m_ParentComponent.getParent();
        }

        // Template views pick up the topmost layer lazily, since layers can be added after
        // construction.
        if ( m_CDImage == null && m_CTemplateImage != null )
            getTopmostImage();

        if( changefont){
            g2.setFont( RomexisLookAndFeel.getFont());
        }

        // With no decoded image, only the template placeholder is drawn.
        if ( m_CDImage == null ){
           if ( m_CTemplateImage != null && !isdr)
              paintTemplateImage(g2, false);
           return;
        }

        // Custom fonts are loaded on the first paint that is allowed to change the font.
        if(changefont && !m_FontsInitialized)
            initFonts((Graphics)g2);

        boolean readOnly = true;

        if(intra)
           m_Bounds.height -= 11;

        if ( m_ScreenImage == null ) {

           // Partial zoom is disabled when the caller handles the transform, so in that case the
           // whole image is scaled.
           try { makeScaledImage( readOnly, null, !skipTransform ); } catch(Exception ex) { RxLogWriter.LOG.error(ex); }
        }
        if ( m_ScreenImage == null ) {
           RxLogWriter.LOG.debug("ImageView:paintImage:could not create m_ScreenImage");
           return;
        }

        // Clamping here means listeners are told the same offset that is about to be used for
        // drawing.
        checkOffset();

       // remember old transform
       final AffineTransform saveAT = g2.getTransform();

       //translate 11 pixels in Y
       if ( intra )
          m_Offset.y += 11;

        // set the translation
        if ( !skipTransform ) {
            // From here on, drawing uses scaled-image coordinates with the origin at the image's
            // top-left corner.
            m_AtxTrans.setToTranslation(m_Offset.x, m_Offset.y);
            g2.transform(m_AtxTrans);
        }

        BufferedImage bi = m_ScreenImage;
        if( bi == null || m_Bounds == null) {
           bi = m_ScaledImage;
           if ( bi == null ) {
              g2.setTransform(saveAT);
              m_ImagePainted = true;
              return;
           }
        }

        // check for image crop
        cropClip = m_CDImage.getImageCrop();
        // The crop is stored in image pixels and scaled to screen; a crop of (100,50,400,300) at
        // zoom 0.5 becomes (50,25,200,150), then it is trimmed to the scaled image.
        if ( cropClip != null && m_CDImage.imageCropEnabled() ) {
            int cropX      = (int)(cropClip.x*scale);
            int cropY      = (int)(cropClip.y*scale);
            int cropWidth  = (int)(cropClip.width*scale);
            int cropHeight = (int)(cropClip.height*scale);

            cropX = (cropX<0)?0:cropX;
            cropY = (cropY<0)?0:cropY;
            if ( cropX + cropWidth > bi.getWidth() )
               cropWidth = bi.getWidth() - cropX;
            if ( cropY + cropHeight > bi.getHeight() )
               cropHeight = bi.getHeight() - cropY;
            cropClip = new Rectangle(cropX, cropY, cropWidth, cropHeight);
        }

        int biw = bi.getWidth();
        int bih = bi.getHeight();

        // The sub-area rect is in image coordinates; rect (10,20,100,50) at zoom 2 copies screen
        // pixels (20,40,200,100) and draws them at the origin. It must lie inside the screen
        // image.
        if ( rect != null && getImageScale() != 0.0d ) {
            bi = m_ScreenImage.getSubimage((int)(scale*rect.x), (int)(scale*rect.y), (int)(scale*rect.width), (int)(scale*rect.height));
            g2.drawImage(bi, 0, 0, null);
            cropped = true;
        } else if ( cropClip != null && m_CDImage.imageCropEnabled() ) {
           // Only a crop fully inside the image is applied; otherwise the whole image is drawn.
           boolean bcrop = cropClip.x > -1 && cropClip.width > -1 &&
                           cropClip.y > -1 && cropClip.height > -1 &&
                           cropClip.x + cropClip.width  <= bi.getWidth() &&
                           cropClip.y + cropClip.height <= bi.getHeight();

           if(bcrop) {
              try{
                 BufferedImage crop = bi.getSubimage(cropClip.x, cropClip.y, cropClip.width, cropClip.height);
                 g2.drawImage(crop, cropClip.x, cropClip.y, null);
                 // The selection border then uses the crop's size.
                 biw = crop.getWidth();
                 bih = crop.getHeight();
              } catch(Exception e) {
                 RxLogWriter.LOG.debug("Crop failed: "+e);
                 g2.drawImage(bi, 0, 0, null);
              }
           }
           else {
              g2.drawImage(bi, 0, 0, null);
           }
        } else {
           g2.drawImage(bi, 0, 0, null);
        }

        // Three nested one-pixel blue rectangles form a 3-pixel border inside the image edge.
        if (isSelected() && m_PaintSelection) {

            Rectangle rectImage = new Rectangle(0, 0, biw-1, bih-1); //just paint a boarder

            if (rectImage != null) {

                g2.setColor(Color.BLUE);
                g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

                rectImage.grow(-1, -1);
                g2.setColor(Color.BLUE);
                g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

                g2.setColor(Color.BLUE);
                rectImage.grow(-1, -1);
                g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            }
        }

        // Visible image extent, capped to the view; the RFID box is centered within it.
        int w = Math.min( m_Bounds.width, biw );
        int h = Math.min( m_Bounds.height, bih );

        // Printed output gets no date, evaluation text or layer count.
        if ( !m_IsPrinting ) {

            // image date and evaluation text
            int y = 0;

            if(isSelected() && m_PaintSelection){
                COLOR_TEXT_BG = COLOR_SELECTION;
            }

            if (m_PaintImageDate) {

                final String dateTime = m_CDImage.getCImage().getImageDateTime();
                // Drawn 11 pixels above the image origin; the returned height moves the evaluation
                // text below the date.
                final Rectangle2D r2d = paintString(g2, dateTime, 0, y - 11, false, true);
                y += (int)r2d.getHeight();

                final String evText = m_CDImage.getEvaluationText();
                if ( evText != null )
                    paintString(g2, evText, 0, y - 11, false, true);
            } else if ( m_CTemplateImage != null ) {

                // no date, but maybe evaluation text should be painted
                final String evText = m_CDImage.getEvaluationText();
                if ( evText != null )
                    paintString(g2, evText, 0, y, false, true);
            }

            // Puts the shared static background back to white for other views.
            if(isSelected() && m_PaintSelection){
                COLOR_TEXT_BG = Color.WHITE;
            }

            // Pinned to the visible lower-left corner: with offset.x at -120, xpos becomes 120,
            // which is screen x 0 after the translation.
            int xpos = 0;
            int ypos = h - g2.getFontMetrics().getHeight();
            if(m_Offset != null){
                if(m_Offset.x < 0)
                    xpos -= m_Offset.x;
                if(m_Offset.y < 0)
                    ypos -= m_Offset.y;
            }
            paintNumImages(g2, xpos,ypos);
        }

        // Overlays are clipped to the crop as well, so annotations outside it are not drawn.
        if ( cropClip != null && m_CDImage.imageCropEnabled() ) {
           oldCropClip = g2.getClip();
           g2.clip(cropClip);
        }

        // Smile design graphics go under the annotations, which are painted afterwards.
        paintSmileDesign(g2);

        if ( m_ShowAnnotations || m_ShowMeasurements) {
            // Annotations use full-image coordinates, so for a sub-area paint the graphics are
            // shifted by the sub-area origin and shifted back afterwards.
            if ( cropped ) {
                g2.translate(-(int)(scale*rect.x), -(int)(scale*rect.y));
           }
            if ( annoOffset != null )
               g2.translate( -(int)annoOffset.x, -(int)annoOffset.y );
              // paintAnnotation checks the two show flags per annotation type, so each kind is
              // hidden independently.
              paintAnnotations(g2, changefont);
            if(m_ShowAnnotations)
                paintImplants( g2, bi );

            if ( cropped ) {
                g2.translate((int)(scale*rect.x), (int)(scale*rect.y));

            }
            if ( annoOffset != null )
               g2.translate((int)annoOffset.x, (int)annoOffset.y);
        }
        // Second-opinion overlays follow their own visibility flag, not the annotation flags.
        paintSecondOpinionAnnotations(g2);
        // The implant cursor is already in offset-relative coordinates, so it is drawn in the
        // translated space.
        if( m_ImplantShape != null) {
        	g2.setColor(Color.RED);
        	g2.draw(m_ImplantShape);
        }

        if ( intra )
           m_Bounds.height += 11;

        if ( m_CTemplateImage != null ) {
        	final TemplateImage templateImage = m_CTemplateImage.getTemplateImage();
        	final int expOrder = templateImage.getExposureOrder();
            // Only an empty template slot with a positive exposure order and an RFID shows the
            // box; a read tag gets a larger font than an unread one.
            if (expOrder > 0 && m_CTemplateImage.getCStudyImages().isEmpty()) {
                
            	final String RFID = m_CTemplateImage.getRFID();
                
            	if ( RFID != null && !RFID.isEmpty() ) {
                    
                	Font oldfont = g2.getFont();
                    
                	if ( m_CTemplateImage.getRFIDRead() ) {
                        g2.setFont(oldfont.deriveFont(19f));
                    } else {
                        g2.setFont(oldfont.deriveFont(16f));
                    }
                    
                	String outRFID = "  RFID Read ";
					FontMetrics fm = g2.getFontMetrics();
                	Rectangle2D r2d = fm.getStringBounds(outRFID, g2);
                	int dw = (int) r2d.getWidth();
                	int dh = (int) r2d.getHeight();
                    // Box is centered horizontally and starts at half the visible height.
                    int yy = h / 2;
                    int xx = w / 2 - dw / 2;
					g2.drawRoundRect(xx - 2, yy, dw + 4, dh + 2, 5, 5);
                    g2.fillRect(xx - 1, yy + 2, dw + 3, dh);

                    if ( m_CTemplateImage.getRFIDRead() ) {
                        g2.setFont(oldfont.deriveFont(19f));
                    } else {
                        g2.setFont(oldfont.deriveFont(16f));
                    }
                    paintString( g2, outRFID, xx + 1, yy, false, false );
                }
            }
        }

        // The clip is restored before the transform so no later painting is limited to the crop.
        if ( oldCropClip != null ) {
           g2.setClip(oldCropClip);
        }

           // reset affine transform translation
        g2.setTransform(saveAT);
        // Marks the current cache as shown.
        m_ImagePainted = true;
    }

    /**
     * Lets the registered smile design listener draw on a private copy of the graphics, scaled by
     * the zoom so it works in image pixel coordinates.
     */
    private void paintSmileDesign(Graphics2D g2) {
    	if (m_ImageControlPaintListener != null) {
    		final boolean useAA = true;
    		// Working on a copy keeps the extra hints and the scale from leaking into the caller's
    		// graphics; the copy is disposed at the end.
    		g2 = (Graphics2D) g2.create();
    		if (useAA) {
    			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    		}

    		final AffineTransform at = AffineTransform.getScaleInstance(m_ZoomFactor, m_ZoomFactor);
    		g2.transform(at);

    		final IImageControlPaintListener.ImageControlPaintData paintData = //
    				new IImageControlPaintListener.ImageControlPaintData(g2, getScreenImageSize(), m_ZoomFactor);

    		m_ImageControlPaintListener.imageContolPaint(paintData);

    		g2.dispose();

    	}
    }


    // paint zoomed area
    public void paintMagnifiedSubImage(Graphics g, int x, int y, int destSize, int mode) {

    	// Draws a circular lens of diameter destSize centered on screen point (x, y), showing the
    	// area under it at twice the current zoom; mode 0 magnifies and modes 1 to 4 invert,
    	// equalize, sharpen or emboss first.
    	if ( m_ScreenImage == null )
            return;

        // The lens samples the full-resolution display image, although it requires that a screen
        // image already exists.
        final BufferedImage image = m_CDImage.getDisplayImage(true);
        final double size_2 = (double)destSize/2.0d;
        double dx1 = x - size_2;
        double dy1 = y - size_2;
        double sx1;  //left upper corner in image coordinates as used in image (screen size)
        double sy1;

        // calculate left upper corner in image coordinates
        sx1 = size_2 / 2.0d;
        // The source square is half the lens diameter at the current zoom; with destSize 200 at
        // zoom 1 it spans 100 image pixels starting 50 left and 50 above the pointer's image
        // position.
        sy1 = size_2 / 2.0d;
        double src_x =  x - m_Offset.x;
        double src_y =  y - m_Offset.y;
        sx1 = src_x - sx1;
        sy1 = src_y - sy1;
        sx1 /= m_ZoomFactor;
        sy1 /= m_ZoomFactor;

        Shape oldclip = g.getClip();
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        Ellipse2D ellipse = new Ellipse2D.Double((int)dx1, (int)dy1, destSize, destSize);
        int size = destSize;
        // Source size in image pixels; drawing it into destSize pixels yields the 2x
        // magnification.
        int unzoomedsize = (int)(destSize/2.0/m_ZoomFactor+0.5);
        Area a = new Area(oldclip);
        Area e = new Area(ellipse);
        a.intersect(e);
        // The lens is clipped to both the existing clip and the circle.
        g.setClip(a);

        if ( mode != 0 ) {
            // alternative image calculation modes
            int sxi = (int)sx1;
            // Modified modes copy the source square into m_SubImageTemp, edit its pixels and draw
            // it scaled up.
            int syi = (int)sy1;
            int dxi = (int)dx1;
            int dyi = (int)dy1;

            // create image data for manipulation (reused between calls)
            if ( m_SubImageTemp == null || m_SubImageTemp.getWidth() != unzoomedsize )
                m_SubImageTemp = new BufferedImage(unzoomedsize, unzoomedsize, BufferedImage.TYPE_INT_RGB);
            // The buffer is reused while its width fits and is cleared so pixels outside the image
            // stay black.
            int[] datad = ((DataBufferInt)m_SubImageTemp.getRaster().getDataBuffer()).getData();
            Arrays.fill(datad,0);

            // copy source data
            if ( image.getRaster().getDataBuffer() instanceof DataBufferInt ) {

                // get source data array
                int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
                // Fast path: copies whole rows straight from the source array.
                final int sw = image.getWidth();
                final int sh = image.getHeight();
                int csxi = sxi;
                int offx = 0;
                // A source starting left of the image is shifted: with sxi -5, copying starts at
                // column 0 and lands 5 pixels into each destination row, leaving those 5 black.
                if ( csxi < 0 ) {
                    csxi = 0;
                    offx = sxi;
                }
                for( int yy=0; yy<unzoomedsize; yy++ ) {

                    int l;
                    // Rows that would run past the right edge are shortened to stay inside the
                    // source row.
                    if ( csxi+unzoomedsize > sw )
                        l = unzoomedsize-(csxi+unzoomedsize-sw);
                    else
                        l = unzoomedsize;

                    final int clen = l + offx;
                    if ( clen > 0 && syi+yy >= 0 ) {
                        final int soffset = (syi+yy)*sw+csxi;
                        final int doffset = yy*unzoomedsize-offx;
                        // A row whose copy would reach past either array is skipped entirely.
                        if ( soffset >= 0 && soffset+clen < data.length && doffset >= 0 && doffset+clen < datad.length )
                            System.arraycopy(data, soffset, datad, doffset, clen);
                    }
                    // Stops once the last source row has been copied.
                    if ( syi+yy >= sh-1 )
                        break;
                }
            } else {
                // generic - slow version
                Graphics2D g2 = (Graphics2D)m_SubImageTemp.createGraphics();
                // Other raster types go through drawImage with a source rectangle.
                g2.drawImage(image, 0, 0, unzoomedsize, unzoomedsize, sxi, syi, sxi+unzoomedsize, syi+unzoomedsize, null);
                g2.dispose();
            }

            // image histogram
            int[][] rgb_histo = new int[3][];
            // Equalization builds a cumulative lookup table per channel from the sampled pixels,
            // including any black padding.
            if ( mode == 2 ) {
                rgb_histo[0] = new int[256];
                rgb_histo[1] = new int[256];
                rgb_histo[2] = new int[256];

                for( int i=0; i<datad.length; i++ ) {
                    int v = datad[i];
                    int sr = (v & 0x00ff0000)>>16;
                    int sg = (v & 0x0000ff00)>> 8;
                    int sb = (v & 0x000000ff)>> 0;
                    rgb_histo[0][sr]++;
                    rgb_histo[1][sg]++;
                    rgb_histo[2][sb]++;
                }

                // histogram equalization
                double ds = unzoomedsize*unzoomedsize;
                // Each entry maps a value to 255 times the fraction of pixels below it; if 2500 of
                // 10000 pixels have red 0 and the rest 255, red 255 maps to 0.25 times 255, which
                // is 63.
                double rc = 0.0d;
                double gc = 0.0d;
                double bc = 0.0d;
                for( int i=0; i<256; i++ ) {
                    // make equalisation lut
                    double rh = rgb_histo[0][i];
                    int rv = (int)(rc*255.0d);
                    if ( rv > 255 )
                        rv = 255;
                    rgb_histo[0][i] = rv;
                    rc += rh/ds;
                    double gh = rgb_histo[1][i];
                    int gv = (int)(gc*255.0d);
                    if ( gv > 255 )
                        gv = 255;
                    rgb_histo[1][i] = gv;
                    gc += gh/ds;
                    double bh = rgb_histo[2][i];
                    int bv = (int)(bc*255.0d);
                    if ( bv > 255 )
                        bv = 255;
                    rgb_histo[2][i] = bv;
                    bc += bh/ds;
                }
            }

            // sharpen using blur
            byte[] blur_data = null;
            // Sharpening needs a blurred copy of the same square, three bytes per pixel.
            if ( mode == 3 ) {
                blur_data = new byte[datad.length*3];
                ImageTools.blurImage(m_SubImageTemp, 3, 1, 0, blur_data, unzoomedsize, unzoomedsize, false);
            }

            // manipulate data
            for( int yy=0; yy<unzoomedsize; yy++ ) {
                // One pass applies the chosen mode to every pixel in place.
                final int yyoff = yy*unzoomedsize;
                for( int xx=0; xx<unzoomedsize; xx++ ) {
                    final int yyxxoff = yyoff+xx;
                    int v = datad[yyxxoff];

                    int sr = (v & 0x00ff0000)>>16;
                    int sg = (v & 0x0000ff00)>> 8;
                    int sb = (v & 0x000000ff)>> 0;

                    // invert image
                    if ( mode == 1 ) {
                        // Inversion reflects each channel around 255.
                        sr = 255 - sr;
                        sg = 255 - sg;
                        sb = 255 - sb;
                    }
                    // Equalization replaces each channel through its lookup table.
                    if ( mode == 2 ) {
                        // equalize
                        sr = rgb_histo[0][sr];
                        sg = rgb_histo[1][sg];
                        sb = rgb_histo[2][sb];
                    }

                    // sharpen image
                    if ( mode == 3 ) {
                        // Unsharp masking adds the difference from the blur, clamped to 0..255;
                        // 150 with a blurred 120 becomes 180.
                        int dr = sr - (blur_data[yyxxoff*3]&0xff);
                        sr += dr;
                        int dg = sg - (blur_data[yyxxoff*3+1]&0xff);
                        sg += dg;
                        int db = sb - (blur_data[yyxxoff*3+2]&0xff);
                        sb += db;
                        if ( sr > 255 ) sr = 255;
                        if ( sr < 0 )   sr = 0;
                        if ( sg > 255 ) sg = 255;
                        if ( sg < 0 )   sg = 0;
                        if ( sb > 255 ) sb = 255;
                        if ( sb < 0 )   sb = 0;
                    }

                    // emboss image
                    if ( mode == 4 ) {
                        // Embossing takes the gray difference to the right and lower neighbours
                        // plus 128; center 100, right 80 and below 90 give 130. Edge pixels use
                        // their own value for the missing neighbour.
                        int grayc = (sr+sg+sb)/3;
                        int grayx1;
                        if ( xx < unzoomedsize-1 ) {
                            int vx1 = datad[yyxxoff+1];
                            int srvx1 = (vx1 & 0x00ff0000)>>16;
                            int sgvx1 = (vx1 & 0x0000ff00)>> 8;
                            int sbvx1 = (vx1 & 0x000000ff)>> 0;
                            grayx1 = (srvx1+sgvx1+sbvx1)/3;
                        } else {
                            grayx1 = grayc;
                        }
                        int grayy1;
                        if ( yy < unzoomedsize-1 ) {
                            int vx1 = datad[yyxxoff+unzoomedsize];
                            int srvx1 = (vx1 & 0x00ff0000)>>16;
                            int sgvx1 = (vx1 & 0x0000ff00)>> 8;
                            int sbvx1 = (vx1 & 0x000000ff)>> 0;
                            grayy1 = (srvx1+sgvx1+sbvx1)/3;
                        } else {
                            grayy1 = grayc;
                        }
                        int gray = grayc-grayx1+grayc-grayy1+128;
                        if ( gray < 0 ) gray = 0;
                        if ( gray > 255 ) gray = 255;
                        sr = sg = sb = gray;
                    }

                    datad[yyxxoff] = sr<<16|sg<<8|sb;
                }
            }
            // draw manipulate image
            g.drawImage( m_SubImageTemp, dxi,dyi, size,size, null );

        } else {
           // Mode 0 draws the source square directly into the lens, rounding both corners to whole
           // pixels.
           g.drawImage(image, (int)(dx1+0.5d), (int)(dy1+0.5d), (int)(dx1+0.5d)+size, (int)(dy1+0.5d)+size, (int)(sx1+0.5d), (int)(sy1+0.5d), (int)(sx1+0.5d)+unzoomedsize, (int)(sy1+0.5d)+unzoomedsize, null);
        }

        /* draw roi, length annotions lines */
        Graphics2D g2 = (Graphics2D)g;
        // Overlays are mapped to lens space: translating by 2 times the offset minus the pointer
        // and scaling by 2 places each point at twice its distance from the pointer.
        final AffineTransform oldt = g2.getTransform();
        g2.translate( -x + m_Offset.x*2, -y + m_Offset.y*2 );
        g2.scale( 2, 2 );
        if ( m_ShowAnnotations || m_ShowMeasurements)
            paintAnnotations(g2,false);
        if(m_ShowAnnotations)
            paintImplants( g2, m_PlanImage );
        paintSecondOpinionAnnotations(g2);
        g2.setTransform(oldt);
        g.setClip(oldclip);

        // circle border
        Stroke olds = g2.getStroke();
        g2.setStroke( new BasicStroke( 2f ) );
        g.setColor(new Color(255,255,255,128));
        g2.draw( ellipse );

        // create text description
        String wrap = RxText.L_MODE +" - ";
        // The mode name written around the lens.
        switch( mode ) {
        default:
            wrap += "UNKNOWN";
            break;
        case 0: // magnify
            wrap += "2x MAG";
            break;
        case 1: // invert
            wrap += "INVERT";
            break;
        case 2: // equalize
            wrap += "EQUALIZE";
            break;
        case 3: // sharpen
            wrap += "SHARPEN";
            break;
        case 4: // emboss
            wrap += "EMBOSS";
            break;
        }

        // create text handling - alignment to circle, drop shadow
        AffineTransform ot = g2.getTransform();
        // Text is laid out along an arc whose length depends on the string width, capped at a full
        // circle.
        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 12f));
        Rectangle2D rec = g2.getFontMetrics().getStringBounds(wrap, g2);
        // calculate length of string related to circumference
        double string_width = rec.getWidth();
        // Circumference of the lens; the string width is taken as a fraction of it to get the arc
        // angle.
        double circ = 2.0d*Math.PI*(destSize/2.0d);
        // correct it a bit
        double correction = 125.66370614359172d / circ;
        correction = 1.0d - correction*0.545d;
        double ratio = (string_width*correction)/circ;
        if ( ratio > 1.0d )
            ratio = 1.0d;
        double arc_in_degrees = 360.0d*ratio;

        // draw alignment for text
        TextStroke ts = new TextStroke(wrap, g2.getFont(), false, false);
        // Arc 14 pixels outside the lens, centered at -45 degrees, the lower right of the circle
        // in Java2D angles.
        Arc2D.Double arc = new Arc2D.Double( dx1-14, dy1-14, destSize+28, destSize+28, -arc_in_degrees/2.0d-45.0d, arc_in_degrees, Arc2D.OPEN);
        m_TextShape = ts.createStrokedShape(arc);
        // shadow
        g2.setStroke( new BasicStroke( 14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
        // A 14-pixel round stroke along an arc 10 pixels out forms the translucent band behind the
        // text.
        Arc2D.Double arc2 = new Arc2D.Double( dx1-10, dy1-10, destSize+20, destSize+20, -arc_in_degrees/2.0d-45.0d, arc_in_degrees, Arc2D.OPEN);
        g2.draw(arc2);
        // draw shape
        g2.setColor(new Color(0,0,0,128));
        // The glyph shape is filled in translucent black and kept in m_TextShape.
        g2.fill(m_TextShape);
        g2.setStroke(olds);
        g2.setTransform(ot);
    }
    Shape m_TextShape;
    BufferedImage m_SubImageTemp;

    /**
     * Shows the number of layers in the template's lower-left corner when there is more than one.
     */
    private void paintNumImages(Graphics g, int x, int y) {

        int numberOfLayers = 1;

       if ( m_CTemplateImage != null ) {
          final LinkedList<CStudyImage> cstudyImages = m_CTemplateImage.getCStudyImages();
          if (!cstudyImages.isEmpty())
             numberOfLayers = cstudyImages.size();
       }

       if (numberOfLayers > 1)
          paintString(g, Integer.toString(numberOfLayers),x,y,false, false, false, false, true);

    }


    private Rectangle2D paintString(Graphics g, String text, int x, int y){

        return paintString(g, text, x, y,false, false);

    }

    /**
     * Draws text in a rounded box centered horizontally on x.
     */
    private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small){
        return paintString(g, text, x, y, selected, small, false, false, false);
    }

    /**
     * Draws text on a padded background box and returns the box; the box is text width plus 8 by
     * text height plus 4, and the text is inset by 4.
     */
    private Rectangle2D paintString(Graphics g, String text, int x, int y, boolean selected, boolean small, boolean anno, boolean bUseColor, boolean alignLeft){

        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        // Text antialiasing ends up on; the second hint replaces the first.
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font oldfont = g.getFont();
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        Composite oldcomposite = g2.getComposite();
        float alpha;
        alpha = selected ? 0.50f : 0.2f;
        int type = AlphaComposite.SRC_OVER;
        AlphaComposite composite = AlphaComposite.getInstance(type, alpha);

        if ( small )
            g.setFont(m_IntraNavigatorPanelFont);

        // Annotation text is 2 points larger than the current font and gets a translucent
        // background, 0.5 opacity when selected and 0.2 otherwise.
        if (anno) {
            float fontsize = oldfont.getSize2D() + 2f;
            g.setFont(oldfont.deriveFont(fontsize));
        }
        final FontMetrics fm = g.getFontMetrics();
        final int desc = fm.getDescent();
        final int textHeight = fm.getHeight() - desc;
        final Rectangle2D r2d = fm.getStringBounds(text, g);
        final int w = (int)r2d.getWidth() + 8;
        final int h = (int)r2d.getHeight() + 4;
        // Without alignLeft the box is centered on x.
        if (!alignLeft)
            x -= w/2;

        final Color c = g.getColor();

        if (anno)
            g2.setComposite(composite);

        if (selected) {
            g2.setColor( Color.BLUE ); //  draw the rectangle
            g2.fillRoundRect(x, y, w, h, (int)(h/2 - 0.5), (int)(h/2 - 0.5)); // with 'fill'
            g2.setColor( Color.WHITE );
        } else {
           // Image type 5 gets a square black box with white text; others use COLOR_TEXT_BG with
           // black text, and bUseColor keeps the caller's color for the text.
           if ( m_CDImage.getImageType() == 5 ) {
              g2.setColor( Color.BLACK );
              g2.fillRect(x, y, w, h); // with 'fill'
              if ( !bUseColor ) g2.setColor( Color.WHITE );
              else g2.setColor( c );
           } else {
              g2.setColor( COLOR_TEXT_BG );
              g2.fillRoundRect(x, y, w, h, (int)(h/2 - 0.5), (int)(h/2 - 0.5)); // with 'fill'
              if ( !bUseColor ) g2.setColor( Color.BLACK );
              else g2.setColor( c );
           }
        }

        // The composite is restored before drawing the text, so only the background is
        // translucent.
        g2.setComposite(oldcomposite);
        g.drawString(text, x + 4, y + 2 + textHeight - desc / 2 );

        // revert to old color
        g.setColor( c );

        r2d.setRect(x, y, w, h);

        // Antialiasing is switched off on return; callers that need it must set it again.
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

        g.setFont(oldfont);

        return r2d;
    }

    /**
     * Paints every visible annotation of the image and then the pending one, choosing color and
     * stroke by selection, printing and black-and-white mode.
     */
    public void paintAnnotations(Graphics2D g2, boolean changefont) {

        if ( m_CDImage == null || m_CDImage.getCImage() == null )
            return;

        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        final Color origColor = g2.getColor();
        Color colorAnn = null;
        g2.setColor(Color.RED);

        float dash[] = {5.0f, 3.0f};
        float dash_phase = 1.0f; // just any value > 0
        final BasicStroke defaultStroke = (BasicStroke)g2.getStroke();
        Stroke selectionStroke = null;
        Stroke printingStroke  = null;
        if ( !m_IsPrinting && !m_IsBW )
            selectionStroke = new BasicStroke( 2f );
        else
            printingStroke  = new BasicStroke( 2f );

        if (cannotations != null) {

            for (CAnnotation cann : cannotations){

                // Only status-1 annotations are painted.
                if ( cann.getStatus() != 1 )
                    continue;
                /* print crop annotations are shown only in print crop mode, and then alone */
                if ( cann.getType() == 51 && !m_ShowPrintCrop )
                    continue;

                // In print crop mode nothing but the crop region is painted.
                if ( m_ShowPrintCrop && cann.getType() != 51 )
                    continue;

                // ROI annotations are left out of exported images.
                if ( cann.getType() == 9 && m_IsInExportMode )
                    continue;
                // Types 54 to 58 are never painted here; they are also never selectable.
                if(cann.getType() == 58 ||
                        cann.getType() == 57 ||
                        cann.getType() == 56 ||
                        cann.getType() == 55 ||
                        cann.getType() == 54)
                    continue;

                // the annotation is not painted if it is hidden in this image view
                if ( m_HiddenAnnotations != null && !m_HiddenAnnotations.isEmpty() ) {

                    // simple check first
                    boolean bHidden = false;

                    // An annotation is hidden when it is in the hidden set itself, or matches a
                    // hidden entry by ID, or by annotation number when its ID is 0.
                    final Iterator<CAnnotation> iHiddenAnnotations = m_HiddenAnnotations.iterator();

                    if ( m_HiddenAnnotations.contains( cann ) ) {

                        bHidden = true;

                    }

                    else {

                        while ( iHiddenAnnotations.hasNext() && !bHidden ) {

                            final CAnnotation hiddenAnno = iHiddenAnnotations.next();

                            if ( hiddenAnno == null ) {
                                continue;
                            }

                            if ( ( hiddenAnno.getAnnotationID() == cann.getAnnotationID() && cann.getAnnotationID() != 0 ) ||
                                    ( hiddenAnno.getAnnotationNumber() == cann.getAnnotationNumber() && cann.getAnnotationID() == 0 ) ) {

                                bHidden = true;

                            }

                            else if ( cann.isMeasurementText() ) {

                                // measurement text ... we have to check if the parent measurement is hidden
                                LinkedList<CAnnotation> annos = m_CDImage.getCImage().getCAnnotations();

                                // Measurement text is also checked against the image's active
                                // measurements and hidden when a measurement that matches a hidden
                                // entry is found.
                                if ( annos != null &&
                                     !annos.isEmpty() ) {

                                    for ( CAnnotation an : annos ) {

                                        if ( an != null &&
                                             an.isActive() &&
                                             CAnnotation.isMeasurement( an.getType() ) ) {

                                            // measurement text children
                                            LinkedList<CAnnotation> childList = an.getMeasurementTextAnnotations();

                                            if ( childList != null &&
                                                 !childList.isEmpty() ) {

                                                for ( CAnnotation child : childList ) {

                                                    if ( an.getAnnotationID() == hiddenAnno.getAnnotationID() && an.getAnnotationID() != 0 ||
                                                         hiddenAnno.getAnnotationNumber() == an.getAnnotationNumber() && an.getAnnotationID() == 0 ) {

                                                        bHidden = true;

                                                        break;
                                                    }

                                                }

                                            }

                                            if ( bHidden ) {
                                                break;
                                            }
                                            // other children
                                            childList = an.getChildren();
                                            // A child with the same ID as this annotation is
                                            // hidden when its parent measurement matches the
                                            // hidden entry.
                                            if ( childList != null &&
                                                 !childList.isEmpty() ) {

                                                for ( CAnnotation child : childList ) {

                                                    if ( child.getAnnotationID() == cann.getAnnotationID() ) {

                                                        if ( an.getAnnotationID() == hiddenAnno.getAnnotationID() && an.getAnnotationID() != 0 ||
                                                             hiddenAnno.getAnnotationNumber() == an.getAnnotationNumber() && an.getAnnotationID() == 0 ) {

                                                            bHidden = true;

                                                            break;
                                                        }

                                                    }
                                                }

                                            }


                                        }

                                        // continue with n-annotation
                                        if ( bHidden ) {
                                            break;
                                        }
                                    }

                                }

                            }

                        }

                    }

                    if ( bHidden ) {
                        continue;
                    }

                }

                boolean bPainted = false;
                // Line width in screen pixels: size over 100, at least 0.1, divided by the pixel
                // size and multiplied by the zoom; size 10 with pixel size 0.1 at zoom 2 gives 2
                // pixels.
                float annsize = cann.getAnnotation().getAnnotationSize() / 100.f;

                if(annsize < 0.1f) annsize = 0.1f;
                float ps = (float)getCImage().getCalibScale();
                if ( ps < 0.00001 )
                    ps = (float)m_CDImage.getCImage().getDefaultPixelSize_mm();
                annsize /= ps;
                annsize *= (float)m_ZoomFactor;

                // On screen, a selected annotation is drawn first in green 2 pixels wider, then
                // again in its own color at normal width, which leaves a green halo.
                if ( !m_IsPrinting && !m_IsBW ) {

                    if ( cann.isSelected() ) {

                        g2.setColor(Color.GREEN);

                        //
                        // increase line size because object is selected
                        //
                        g2.setStroke(new BasicStroke(annsize + 2f));

                        // Text annotations skip the halo; paintTextAnnotation marks selection
                        // itself.
                        if ( !cann.isText() ) {

                            if ( cann.getType() != 9 ) {

                                paintAnnotation(g2, cann, Color.GREEN );

                            }

                            if ( (colorAnn = cann.getColor()) != null ) {
                                g2.setColor( colorAnn );
                            }
                            else {
                                g2.setColor(Color.WHITE);
                            }

                            //
                            // normal linesize
                            g2.setStroke(new BasicStroke(annsize));
                            //
                            // paint ROI.
                            if ( cann.getType() == 9 ) {
                                // A selected ROI is drawn once in green at normal width instead of
                                // getting a halo.
                                paintAnnotation(g2, cann, Color.GREEN );
                            }
                            // Length measurements (type 20) keep only the green pass, and the
                            // second pass also needs annotations to be shown.
                            if(cann.getType() != 20 &&
                                    cann.getType() != 9 &&
                                    m_ShowAnnotations )
                                paintAnnotation(g2, cann, null );

                            // dont draw measurement twice
                            bPainted = true;

                        }
                    } else {

                        if( (colorAnn = cann.getColor()) != null){
                            g2.setColor( colorAnn );
                        }else{
                            g2.setColor( Color.WHITE );
                        }

                        g2.setStroke(new BasicStroke(annsize));
                    }

                } else {

                    // Printing or black-and-white mode skips selection styling; black-and-white
                    // forces white lines.
                    if ( m_IsBW ) {
                        g2.setColor( Color.WHITE );
                    }
                    else {

                        if ( (colorAnn = cann.getColor()) != null ) {
                            g2.setColor( colorAnn );
                        }
                        else {
                            g2.setColor( Color.WHITE );
                        }
                    }

                    g2.setStroke(new BasicStroke(annsize));
                }

                if ( cann.isText() ) {

                    // The custom fonts are used only when printing, exporting or not changing
                    // fonts, and only if both were loaded.
                    if ( (m_IsPrinting || m_IsInExportMode || !changefont) && m_MeasurementFont != null  && m_AnnotationFont != null ) {
                        if (cann.isMeasurementText())
                            g2.setFont(m_MeasurementFont);
                        else
                            g2.setFont(m_AnnotationFont);
                    }
                    paintTextAnnotation(g2, cann);
                }
                else if ( !bPainted && !cann.isSelected() ) {
                    // Unselected annotations are drawn once; selected ones were already drawn
                    // above.
                    paintAnnotation(g2, cann, null);
                }

            }
        }

        if(colorAnn != null)
            g2.setColor(colorAnn);
        g2.setStroke( defaultStroke );
        // check for new annotation - not yet added
        if ( m_NewAnnotation != null ) {

            // unfinished by definition
            g2.setColor(Color.GREEN);
            // The pending annotation is drawn in green on top of everything else.
            paintAnnotation(g2, m_NewAnnotation, Color.GREEN );
        }

        g2.setColor(origColor);

        // Antialiasing is switched off for the screen but left on for printing.
        if ( !m_IsPrinting ) {
            g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        }

    }
    
    /**
     * Draws the visible second-opinion annotations adjusted to the zoom, rotation and mirroring,
     * then a popover for the hovered one; it reads the attached image without a null check.
     */
    public void paintSecondOpinionAnnotations(final Graphics2D g2) {
    	final Color origColor = g2.getColor();
    	final BasicStroke defaultStroke = (BasicStroke) g2.getStroke();
    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    	
    	List<SecondOpinionAnnotation> secondOpinionAnnotations = m_CDImage.getSecondOpinionAnnotations();
    	int rotationAngle = m_CDImage.getImageInfo().getRotationAngle();
    	boolean isMirrored = m_CDImage.getImageInfo().getIsMirrored() == 1;
    	
    	SecondOpinionAnnotation hoverAnnotation = null;
    	
    	// If SecondOpinionAnnotations should not be shown, keep only the annotations whose
    	// category is not controlled from the object browser and the tooth parts.
    	if (!m_ShowSecondOpinionAnnotations) {
    		// Tooth parts survive the filter as well as the listed categories.
    		secondOpinionAnnotations = secondOpinionAnnotations
    									.stream() //
    									.filter(ann -> SecondOpinionTools.getCategoryIdsNotControlledFromObjectBrowser().contains(ann.getCategoryID()) // 
    				    							|| ann.isToothPart()) //
    									.collect(Collectors.toList());
        }
    	
    	for (SecondOpinionAnnotation annotation : secondOpinionAnnotations) {
    		if (!annotation.getVisible()) {
    			continue;
    		}
    		// Shapes are recomputed on every paint for the current zoom, rotation and mirroring.
    		annotation.adjustShapes(m_ZoomFactor, rotationAngle, isMirrored, getImageWidth(), getImageHeight());
    		for (Shape shape : annotation.getShapes()) {
	    		// A selected annotation gets a green outline twice as wide under its normal
	    		// stroke.
	    		if (annotation.getSelected()) {
	    			g2.setColor(Color.GREEN);
	    			g2.setStroke(new BasicStroke(annotation.getStrokeWidth() * 2));
	    			g2.draw(shape);
	    		}
	    		g2.setColor(annotation.getStrokeColor());
	    		int strokeWidth = annotation.getStrokeWidth();
	    		g2.setStroke(new BasicStroke(strokeWidth));
	    		g2.draw(shape);
	    		// Line shapes carry their text label at the annotation's text position.
	    		if (shape instanceof Line2D.Double) {
	    			Point textPosition = annotation.getTextPosition(m_ZoomFactor, getImageWidth(), getImageHeight());
	    			g2.drawString(annotation.getText(), textPosition.x, textPosition.y);
	    		}
	    		if (shape instanceof Ellipse2D.Double) {
	    			g2.fill(shape);
	    		}
	    		// When several annotations are hovered, the last one drawn gets the popover.
	    		if (annotation.getHover()) {
					hoverAnnotation = annotation;
				}
    			// Every shape except a rounded rectangle is then outlined again when hovered, or
    			// filled with the fill color otherwise.
    			if (!(shape instanceof RoundRectangle2D.Double)) {
    				if (annotation.getHover()) {
						g2.setColor(annotation.getStrokeColor());
						g2.draw(shape);
    				} else {
	    				g2.setColor(annotation.getFillColor());
	    				g2.fill(shape);	
	    			}
    			}
    		}
    	}
    	
		// Popover in the stroke color at full opacity, with a text color chosen to contrast with
		// it.
		if (hoverAnnotation != null) {
			Color color = hoverAnnotation.getStrokeColor();
			Color textBgColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
			g2.setColor(textBgColor);
			Color textColor = SecondOpinionTools.decideTextColorFromBackground(textBgColor);
			FontRenderContext frc = g2.getFontRenderContext();
			int padding = 6;
			int lineSpacing = 2;
			int pillYPadding = 1;
			int pillXPadding = 4;
			int pillDiameter = 5;
			int aiCircleDiameter = 22;
			// Horizontal room for the AI circle and the pill column: 5 plus 3 times 4 plus 22,
			// which is 39 pixels.
			int pillXOffset = pillDiameter + pillXPadding * 3 + aiCircleDiameter;
			RoundRectangle2D.Double popOverBox = hoverAnnotation.getPopOverBox(frc, padding, pillXOffset, aiCircleDiameter,
					lineSpacing);
		
			if (popOverBox != null) {
				g2.fill(popOverBox);
				float popOverBoxX = (float) popOverBox.getX();
				float popOverBoxY = (float) popOverBox.getY();
				
				// Paint the AI circle
				g2.setColor(textColor);
				float aiCircleX = popOverBoxX + padding;
				float aiCircleY = popOverBoxY + padding;
				g2.fill(new Ellipse2D.Double(aiCircleX, aiCircleY, aiCircleDiameter, aiCircleDiameter));
				String aiText = "AI";
				float aiTextX = aiCircleX + ((aiCircleDiameter - g2.getFontMetrics().stringWidth(aiText)) / 2.0f);
				float aiTextY = aiCircleY + (aiCircleDiameter / 2) + g2.getFontMetrics().getMaxAscent() / 2 - 2;
				g2.setColor(textBgColor);
				g2.drawString(aiText, aiTextX, aiTextY);

				// Paint the pills
				double pillX = aiCircleX + aiCircleDiameter + pillXPadding;
				// The three pills, stacked 6 pixels apart, are vertically centered on the AI
				// circle.
				double pillY = aiCircleY + (aiCircleDiameter / 2.0)
						- (3 * pillDiameter + pillYPadding) / 2.0;
				int numberOfPills = hoverAnnotation.getLevelNumber();
				// Pills are drawn top to bottom and filled from the bottom up: level 1 fills only
				// the lowest pill, level 3 fills all.
				for (int i = 3; i > 0; i--) {
					g2.setColor(textColor);
					if (i <= numberOfPills) {
						// Fill in the pill
						g2.fill(new Ellipse2D.Double(pillX, pillY, pillDiameter, pillDiameter));
					} else {
						// Just draw the outline
						g2.draw(new Ellipse2D.Double(pillX, pillY, pillDiameter, pillDiameter));
					}
					pillY += pillDiameter + pillYPadding;
				}
				
				// Paint the title, keys and values
				g2.setColor(textColor);
				SecondOpinionPopOverBoxData popOverBoxData = hoverAnnotation.getPopOverBoxData();
				AttributedString title = popOverBoxData.getTitle();
				AttributedCharacterIterator titleIterator = title.getIterator();
				TextMeasurer titleTm = new TextMeasurer(titleIterator, frc);
				
				// Title baseline sits half an ascent below the AI circle's middle, so the text
				// looks centered on it.
				float yPosition = popOverBoxY + padding + (aiCircleDiameter / 2.0f) + titleTm
						.getLayout(0, titleIterator.getEndIndex()).getAscent() / 2.0f;
				g2.drawString(titleIterator,
						popOverBoxX + padding + aiCircleDiameter + pillXPadding * 2 + pillDiameter, yPosition);

				// Rows follow the map's key iteration order.
				List<AttributedString> keys = new ArrayList<>(popOverBoxData.getMetricValueMap().keySet());
				int i = 0;
				for (AttributedString key : keys) {
					AttributedCharacterIterator keyIterator = key.getIterator();
					AttributedCharacterIterator valueIterator = popOverBoxData.getMetricValueMap().get(key).getIterator();
					TextMeasurer keyTm = new TextMeasurer(keyIterator, frc);
					TextMeasurer valueTm = new TextMeasurer(valueIterator, frc);

					// The first row starts below the AI circle; each later one moves down by its
					// ascent plus the line spacing.
					if (i == 0) {
						// the first key is placed below the AI circle
						yPosition = popOverBoxY + padding + aiCircleDiameter
								+ keyTm.getLayout(0, keyIterator.getEndIndex()).getAscent() + lineSpacing;
					} else {
						yPosition += keyTm.getLayout(0, keyIterator.getEndIndex()).getAscent()
								+ lineSpacing;
					}
					g2.drawString(keyIterator, popOverBoxX + padding, yPosition);

					// Values are right-aligned against the box's right padding.
					float valueXPosition = popOverBoxX + (float) popOverBox.getWidth() - valueTm
							.getLayout(0, valueIterator.getEndIndex()).getAdvance() - padding;
					g2.drawString(valueIterator, valueXPosition, yPosition);

					i++;
				}			
			}
		}	
    	g2.setStroke(defaultStroke);
    	g2.setColor(origColor);	
    }
    
    /**
     * Draws a ruler from the screen image's top-left corner, 50 divided by the calibration scale
     * long; with a scale of 0.1 that is 500 pixels. Uncalibrated images get no ruler.
     */
    private void paintRuller( Graphics2D g2 ) {

       if ( m_CDImage == null || m_CDImage.getCImage() == null || !m_CDImage.getCImage().isCalibrated() )
          return;

       Rectangle r = getScreenImageSize();
       if ( r == null ) return;

       RxLogWriter.LOG.debug("paintRuller: "+r.getX()+","+r.getY()+" w,h:"+r.getWidth()+","+r.getHeight());

       double x1    = r.getX();
       double y1    = r.getY();
       double calib = m_CDImage.getCImage().getCalibScale();
       double x2    = x1 + 50/calib;
       double y2    = y1;

       final Color old = g2.getColor();
       g2.setColor(Color.GREEN.darker());
       RullerShape ruller = new RullerShape(x1, y1, x2, y2);
       ruller.setCalib(calib);
       ruller.paint( g2, m_ZoomFactor );

       g2.setColor(old);
    }

    /**
     * Draws one annotation's shapes in the given color, falling back to its own color and then
     * red, and adds vertex handles and pending measurement labels.
     */
    private void paintAnnotation(Graphics2D g2, CAnnotation cannotation, Color cannotationColor) {

        // Measurements and plain annotations are hidden separately by the two show flags.
        if (!m_ShowMeasurements && CAnnotation.isMeasurement(cannotation.getType()))
            return;

        if (!m_ShowAnnotations && CAnnotation.isAnnotation(cannotation.getType()))
            return;

        boolean isLength = cannotation.getType() == 20;
        boolean isAngle = cannotation.getType() == 21;
        final boolean isPrintCrop = cannotation.getType() == 51;
        final boolean isROI = cannotation.getType() == 9;

        // Shapes are rebuilt from scratch for the current zoom and calibration on every paint.
        cannotation.resetShapes();
        Shape[] shapes = cannotation.getShapes(m_ZoomFactor, this.getCImage().getCalibScale());
       
        final Color origColor = g2.getColor();
        final Stroke origStroke = g2.getStroke();
        boolean alreadyPainted = false;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Print crop regions are drawn dashed and get a "Crop Region" caption 6 pixels above their
        // top-left corner.
        if ( isPrintCrop ) {

            final BasicStroke bs;
            g2.setColor(Color.BLUE.brighter().brighter());

            // dashed stroke for the crop region
            float[] dash1 = {5f};
            bs = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash1, 0f);
            g2.setStroke(bs);

            int x = cannotation.getMinX(m_ZoomFactor);
            int y = cannotation.getMinY(m_ZoomFactor);

            final Font oldfont = g2.getFont();

            g2.setFont(m_PrintCropFont);
            final FontMetrics fm = g2.getFontMetrics();
            g2.drawString( "Crop Region", x, y-6 );

            g2.setFont(oldfont);

        } else if ( isROI ) {

            final BasicStroke bs;

            // dashed stroke for the ROI
            float[] dash1 = {2f};
            // ROI outlines use a finer dash.
            bs = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 4f, dash1, 0f);
            g2.setStroke(bs);
        }

        Color annoColorToUse = cannotationColor != null ? cannotationColor : cannotation.getColor();
        if ( annoColorToUse == null ) {
            annoColorToUse = Color.RED;
        }
        g2.setColor(annoColorToUse);

        // Type 65 is drawn as an implant picture instead of its shapes.
        if ( cannotation.getType() == 65 ) {
            paintImplant2D(g2, cannotation);
        } else if ( shapes != null ) {
        	// paint the main annotation
        	for( int n = 0; n < shapes.length; ++n ) {
        		if ( shapes[n] != null ) {
        			// Ruler shapes get ruler rendering only in smile design mode; elsewhere they
        			// are drawn as plain shapes.
        			if ( SMILEDESIGN && shapes[n] instanceof RullerShape ) {

        				// The same pixel size fallback as in createNewAnnotation; the ruler's
        				// calibration is set only when it is positive.
        				float ps = (float)getCImage().getCalibScale();
        				if ( ps < 0.00001 )
        					ps = (float)m_CDImage.getCImage().getDefaultPixelSize_mm();

        				// calibrate pixel size
        				float calib = ps;

        				final Stroke origStroke2 = g2.getStroke();
        				RullerShape ruller;
        				if ( shapes[n] instanceof RullerShape ) {
        					ruller = (RullerShape) shapes[n];
        					ruller.setColor(annoColorToUse);
        				}
        				else {
        					Line2D.Double line = (Line2D.Double)shapes[n];
        					ruller = new RullerShape(line.getX1(), line.getY1(), line.getX2(), line.getY2());
        					ruller.setColor(annoColorToUse);
        				}
        				if ( calib > 0.00001d ) {
        					ruller.setCalib(calib);
        				}
        				if ( ruller != null ) {
        					ruller.paint( g2, m_ZoomFactor );
        				}
        				g2.setStroke(origStroke2);
        				alreadyPainted = true;
        			} else if ( shapes[n] instanceof Polygon ) {
        				// Polygons are filled; all other shapes are stroked.
        				g2.fill(shapes[n]);
        			} else {
        				g2.draw(shapes[n]);
        			}
        		}
        	}
        }

        // Vertex handles are drawn twice, 2-pixel black under 1-pixel red, so they stay visible on
        // any background.
        if ( cannotation.isSelected() ) {

        	LinkedList<Shape> vertexRects = cannotation.getVertexRects();
        	if ( vertexRects != null ) {
        		final Color oldColor = g2.getColor();
        		final Stroke old = g2.getStroke();

        		g2.setStroke( new BasicStroke( 2f ));
        		g2.setColor( Color.BLACK );

        		for (final Shape shape : vertexRects) {
        			if (shape != null)
        				g2.draw(shape);
        		}

        		g2.setStroke( new BasicStroke( 1f ));
        		g2.setColor( Color.RED );

        		for (final Shape shape : vertexRects) {
        			if (shape != null)
        				g2.draw(shape);
        		}
        		g2.setStroke( old );
        		g2.setColor( oldColor );
        	}
        }

        // paint labels (primary activation)
        if ( (isLength || isAngle) && cannotation.getAnnotationID() == 0 ) {
        	// paint measurement text annotations
        	LinkedList<CAnnotation> cannotations = cannotation.getMeasurementTextAnnotations();

        	// Length and angle measurements with ID 0 paint their attached text labels here.
        	if ( cannotations != null ) {
        		for( CAnnotation cann : cannotations ) {
        			paintTextAnnotation(g2, cann);
        		}
        	}
        }

        // reset old color
        g2.setColor(origColor);
        g2.setStroke(origStroke);
    }

        /**
         * Three implant pictures of different heights, loaded once and converted to ARGB for
         * scaled, rotated drawing.
         */
        BufferedImage[] m_Implant2D_Images = null;
        private void loadImplant2DImages() {
        	// Loading is synchronized on this view so concurrent first calls load the pictures
        	// only once.
        	synchronized ( this ) {
        		if ( m_Implant2D_Images == null ) {
        			String[] files = { "implant_height_30.png",
        							   "implant_height_60.png",
        			                   "implant_height_120.png" };
        			m_Implant2D_Images = new BufferedImage[files.length];
        			int idx = 0;
        			for ( String file : files ) {
                        ImageIcon implantIcon = RxLibImg.loadIcon( file );
        				BufferedImage img = new BufferedImage( implantIcon.getIconWidth(), implantIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
        				Graphics2D g = (Graphics2D) img.createGraphics();
                        g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        				implantIcon.paintIcon(null, g, 0, 0);
        				g.dispose();
        				m_Implant2D_Images[idx++] = img;
        			}
                }
            }
        }

        /**
         * Paints a 2D.png implant depending on the angle set by mouse drag
         */
        private void paintImplant2D(Graphics2D g2, CAnnotation ann) {

        	// Draws an implant picture along the annotation's line: centered on its midpoint,
        	// rotated to the line's direction and scaled to its length.
        	if ( m_Implant2D_Images == null ) {
        		loadImplant2DImages();
        	}

            Point p1 = new Point();
        	Point p2 = new Point();
        	ann.getPoint1(p1, (double)m_ZoomFactor);
        	ann.getPoint2(p2, (double)m_ZoomFactor);
        	LinkedList<AnnotationVertex> polyline_ann_refs = ann.getVertices();
        	LinkedList<AnnotationVertex> ann_pts = ann.getVertices();
        	// Two or more vertices take precedence over the stored points.
        	if(ann_pts != null && ann_pts.size() > 1){
        		p1 = new Point((int)(((AnnotationVertex) ann_pts.get(0)).getX() * m_ZoomFactor),
        				       (int)(((AnnotationVertex) ann_pts.get(0)).getY() * m_ZoomFactor));
        		p2 = new Point((int)(((AnnotationVertex) ann_pts.get(1)).getX() * m_ZoomFactor),
        				       (int)(((AnnotationVertex) ann_pts.get(1)).getY() * m_ZoomFactor));

        	}

        	// A first point at the origin counts as unset and nothing is drawn.
        	if ( p1.getX() == 0.0 && p1.getY() == 0.0) {
     		    return;
     	    }

        	// relative positioned here
     		double implantX = (p1.getX()+p2.getX())/2;
     		double implantY = (p1.getY()+p2.getY())/2;

            // Save the entire transform
            AffineTransform oldT = g2.getTransform();

     	    // relative positioned
     		double angle = 0;

     		// calculate angle from mouse drag line
     		double x1 = p1.getX()-p2.getX();
     		double y1 = p1.getY()-p2.getY();
            double x2 = 0;
            double y2 = -1000;
            // Angle between the drag vector and straight up, from the cross and dot product with
            // (0, -1000); p1 above p2 gives 0, p1 to the right gives a quarter turn clockwise.
            angle = -Math.atan2(x1*y2 - y1*x2, x1*x2 + y1*y2);

     		// find most appropiate image to paint with
     		double implantLength = p1.distance(p2);
     		// Chooses the picture whose pixel height is closest to the line length; on a tie the
     		// one found first stays.
     		BufferedImage implantImage = m_Implant2D_Images[2];
     		for ( BufferedImage img : m_Implant2D_Images ) {
     			if ( Math.abs(img.getHeight()-implantLength) < Math.abs(implantImage.getHeight()-implantLength) ) {
     				if ( implantImage != img )
     					implantImage = img;
     			}
     		}

     		// use height to calculate required size
     		double dh = ann.getAnnotation().getDx1();
     		double dv = ann.getAnnotation().getDy1();
            // Uniform scale that makes the picture exactly as tall as the line.
            double scale = implantLength/implantImage.getHeight();
            AffineTransform at = g2.getTransform();
            double rotX = (scale*implantImage.getWidth())/2.0;
            double rotY = (scale*implantImage.getHeight())/2.0;
            double dx = implantX-(scale*implantImage.getWidth())/2.0;
            double dy = implantY-(scale*implantImage.getHeight())/2.0;
	     	// Moves the picture's scaled center onto the midpoint, rotates around that center,
	     	// then scales.
	     	at.translate(dx, dy);
	     	at.rotate(angle, rotX, rotY);
	     	at.scale( scale, scale );
	     	g2.setTransform(at);
	     	g2.drawImage(implantImage, 0, 0, null );
	     	g2.setTransform(oldT);

        }

    /**
     * Draws a connector from a label to the perpendicular foot on the annotation's first segment,
     * plus a rounded box around the label's text.
     */
    private void paintLineConnector(Graphics2D g2, CAnnotation cannotation, CAnnotation label)
    {
        Point labelPoint = new Point();
        label.getPoint1(labelPoint, m_ZoomFactor);

        Point p1 = null;
        Point p2 = null;
        // Only polylines with at least two vertices get a connector.
        if ( !cannotation.canHaveVertices() || cannotation.getVertices() == null || cannotation.getVertices().size() < 2 ) {
            return;
        }
        if ( !cannotation.canHaveVertices() ) {
            p1 = new Point();
            p2 = new Point();
            cannotation.getPoint1(p1, m_ZoomFactor);
            cannotation.getPoint2(p2, m_ZoomFactor);
        } else {
            LinkedList<AnnotationVertex> verxs = cannotation.getVertices();
            if ( verxs != null && verxs.size() > 1 ) {
               AnnotationVertex v1 = verxs.get(0);
                AnnotationVertex v2 = verxs.get(1);
                p1 = new Point((int)(v1.getX() * m_ZoomFactor), (int)(v1.getY() * m_ZoomFactor));
                p2 = new Point((int)(v2.getX() * m_ZoomFactor), (int)(v2.getY() * m_ZoomFactor));
            }
        }
        if (p1 == null || p2 == null)
            return;
        // Foot of the perpendicular from the label point onto the line through p1 and p2.
        Point cros = CAnnotation.getPointNormalOnLine(labelPoint, p1, p2);
        g2.drawLine( cros.x, cros.y, labelPoint.x, labelPoint.y );
        Rectangle2D r = label.getTextRect();
        if ( r == null )
            return;
        g2.drawRoundRect( (int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight(), (int)(r.getWidth()/2), (int)(r.getHeight()/2));
    }


    /**
     * Draws a text annotation at its first point and stores the drawn box for later use.
     */
    private void paintTextAnnotation(Graphics2D g2, CAnnotation cannotation)
    {
        // Type 12 texts are hidden with the measurements.
        if ( !m_ShowMeasurements && cannotation.getType() == 12)
            return;

        if ( !m_ShowAnnotations && CAnnotation.isAnnotation(cannotation.getType()))
            return;

        int x = cannotation.getX1(m_ZoomFactor);
        int y = cannotation.getY1(m_ZoomFactor);

        String text = cannotation.getText();
        // Left-aligned with a translucent background and the current color; the stored rectangle
        // is what paintLineConnector outlines.
        Rectangle2D r2d = paintString( g2, text, x, y, cannotation.isSelected(), false, true, true, true);
        cannotation.setTextRect(r2d);
    }
    /**
     * Writes patient name, birth date and image date as stacked labels near the bottom of the
     * view, each centered on x equal to one line height; it reads the attached image without a
     * null check.
     */
    public void paintPatientInfo( Graphics2D g2, int viewHeight, CPatient cpatient)
    {
    	final int nameDisplayOrder = RxSettings.getGN(51,0);
    	final String name = cpatient.getName(nameDisplayOrder);
    	final String birthDate = cpatient.getBirthDate();
    	int x, y;
    	int textHeight = 10;
        FontMetrics fm = g2.getFontMetrics();
        if (fm != null) {
          textHeight = fm.getHeight();
        }

    	x = textHeight;
    	// Starts two lines above the bottom, or three with a birth date; at line height 15 in a
    	// 600-pixel view the lines land at 555, 570 and 585.
    	y = viewHeight - 2*textHeight;
    	if (birthDate != null)
    		y -= textHeight;
    	paintString(g2, name, x, y);
    	if (birthDate != null && birthDate.length() > 0) {
    		y += textHeight;
    		paintString(g2, birthDate, x, y);
    	}
    	 // The image date is added only when it is positive.
    	 final int date = m_CDImage.getImageInfo().getImageDate();
    	 if (date > 0) {
    		 final String sdate = RxTimeTools.formatDate(date);
    		 y += textHeight;
    		 paintString(g2, sdate, x, y);
    	 }
    }



    /**
     * Renders visible implants into the overlay and draws it at the origin of the scaled image.
     */
    private void paintImplants(Graphics2D g2, BufferedImage bi) {

        if ( m_Implants.size() < 1 )
           return;

        // The overlay is reallocated only when the size changes and otherwise cleared to
        // transparent.
        if ( m_PlanImage == null || m_PlanImage.getWidth() != bi.getWidth() || m_PlanImage.getHeight() != bi.getHeight() ) {
           m_PlanImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        } else {
           int[] data = ((DataBufferInt)m_PlanImage.getRaster().getDataBuffer()).getData();
           java.util.Arrays.fill(data, 0);
        }

        Iterator<ImplantShape2D> iImp = m_Implants.iterator();
        while (iImp.hasNext())  {
 	       ImplantShape2D implant = iImp.next();
 	       if ( implant.isVisible() )
 		      implant.drawOnImage(m_PlanImage, false, true, m_ZoomFactor, true);
        }

        g2.create().drawImage(m_PlanImage, 0, 0, null );
    }

    /**
     * Maps the template's type to its display label; type 7 shows a blank and unknown types
     * "Undefined".
     */
    private String getLabel(CTemplateImage ctimage) {

        String label;
        int nImageType = ctimage.getTemplateImage().getImageType();
        if ( nImageType == 3) {
           label = RxText.L_INTRA; // "Intraoral";
        } else if ( nImageType == 1 ) {
           label = RxText.L_PANORAMIC;
        } else if ( nImageType == 2 ) {
           label = RxText.L_CEPHALOMETRIC;
        } else if ( nImageType == 4 ) {
           label = RxText.L_PHOTO;
        } else if ( nImageType == 5 ) {
           label = RxText.L_CBCT;
        } else if ( nImageType == 7) {
           label = " ";
        }
        else {
           label = "Undefined";
        }
        return label;
    }

    /**
     * Draws the placeholder for an empty template slot: a filled rectangle sized and aligned like
     * the image would be, with label, exposure order, orientation mark and border.
     */
    private void paintTemplateImage(Graphics2D g2, boolean bThumbnail)
    {
        if (m_CTemplateImage.isVoid())
            return;
        TemplateImage templateImage = m_CTemplateImage.getTemplateImage();
        final int expOrder = templateImage.getExposureOrder();
        final int orientation = templateImage.getOrientation();
        m_AlignmentX = templateImage.getAlignmentX();
        m_AlignmentY = templateImage.getAlignmentY();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        final FontMetrics fontMetrics = g2.getFontMetrics();
        double width = m_CTemplateImage.getWidth();
        double height = m_CTemplateImage.getHeight();
        // Below zoom 1 the placeholder shrinks with the zoom; otherwise it is scaled down only
        // when larger than the view.
        if ( m_ZoomFactor > 0.0d && m_ZoomFactor < 1.0d ) {
            width  = (int)(m_ZoomFactor*width);
            height = (int)(m_ZoomFactor*height);
        } else if (width > m_Bounds.width || height > m_Bounds.height){
            final double scaleX = m_Bounds.width / width;
            final double scaleY = m_Bounds.height / height;
            final double scale  = Math.min(scaleX, scaleY);
            width = scale * width;
            height = scale * height;
        }

        double x, y;
        // With template 1000 by 800, view 500 by 500 and zoom 1, the scale is 0.5, giving 500 by
        // 400; centering puts it at (0, 50).
        if (m_AlignmentX == 1) {
            x = 0;
        } else if (m_AlignmentX == 2) {
            x = m_Bounds.width - width;
        } else {
            x = (m_Bounds.width - width) / 2;
        }
        if (m_AlignmentY == 1) {
            y = 0;
        } else if (m_AlignmentY == 2) {
            y = m_Bounds.height - height;
        } else {
            y = (m_Bounds.height - height) / 2;
        }

        // Inset one pixel on each side so the border stays inside the slot.
        Rectangle rectImage = new Rectangle((int)x+1, (int)y+1, (int)width-2, (int)height-2);
        Color cbackground = Color.GRAY;
        Color ctext = Color.WHITE;
        String label = getLabel(m_CTemplateImage);

        // Thumbnails use white with black text and show only the exposure order, or nothing when
        // it is 0.
        if(bThumbnail){
            cbackground = Color.WHITE;
            ctext = Color.BLACK;
            if(expOrder > 0){
                label = Integer.toString(expOrder);
            }else{
                label = null;
            }
        }

        // An RFID slot is yellow once the tag is read and sky blue before, with black text.
        if(m_CTemplateImage != null) {
        	final String RFID = m_CTemplateImage.getRFID();
        	if ( RFID != null && !RFID.isEmpty() ) {
        		if (m_CTemplateImage.getRFIDRead()) {
        			cbackground = Color.YELLOW;
        		} else {
        			cbackground = new Color(0.529411765f, 0.807843137f, 0.980392157f, 1); //skyblue
        		}
        		ctext = Color.BLACK;
        	}
        }
        g2.setColor(cbackground);
        g2.fillRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);

        if(label != null){
            g2.setColor(ctext);
            int dx = fontMetrics.stringWidth(label) / 2;
            int tx = rectImage.x +  rectImage.width / 2 - dx;
            int ty = rectImage.y + rectImage.height / 2;
            g2.drawString(label, tx, ty);
          // for RFID tag
          if ( m_CTemplateImage != null ) {

             final String RFID = m_CTemplateImage.getRFID();
             if ( RFID != null && !RFID.isEmpty() ) {
            	String outRFID = " RFID Read ";
                ty += 15;
                tx -= 30;
                Font oldfont = g2.getFont();
                g2.setFont(oldfont.deriveFont(16f));
                g2.drawString( outRFID, tx, ty );
                g2.setFont(oldfont);
             }
          }

            // Intraoral full-size placeholders add the tooth quadrant string below the label.
            if ( !bThumbnail && templateImage.getImageType() == 3 && templateImage.getToothMask() != 0 ) {
                ToothMask tm = new ToothMask(templateImage.getToothMask());
                String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));
                dx = fontMetrics.stringWidth(qstr) / 2;
                tx = rectImage.x +  rectImage.width / 2 - dx;
                ty += fontMetrics.getHeight() - 2;
                g2.drawString(qstr, tx, ty);
            }
        }

        // The exposure order sits in the top-left corner of full-size placeholders.
        if (expOrder > 0  && !bThumbnail){
            if(label == null) g2.setColor(ctext);
            String order = Integer.toString(expOrder);
            g2.drawString(order, rectImage.x + 4, rectImage.y + fontMetrics.getHeight());
        }

        if(!bThumbnail)
           paintOrientationMark(g2, fontMetrics, orientation, rectImage.x, rectImage.y, rectImage.width, rectImage.height);


        // Selected slots get a blue border, three pixels thick in full size and two in thumbnails;
        // others get a black double frame.
        if (isSelected() && m_PaintSelection) {
            g2.setColor( Color.BLUE );
            g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            rectImage.grow(-1, -1);
            g2.setColor( Color.BLUE );
            g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            if(!bThumbnail){
                g2.setColor( Color.BLUE );
                rectImage.grow(-1, -1);
                g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            }
        } else {
            g2.setColor( Color.BLACK );
            g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            if(!bThumbnail){
                rectImage.grow(-2, -2);
                g2.drawRect(rectImage.x, rectImage.y, rectImage.width, rectImage.height);
            }
        }
    }

    /**
     * Draws a black bar the size of an "I" glyph on the side given by the orientation: 0 right, 90
     * top, 180 left, 270 bottom; other values draw nothing.
     */
    private void paintOrientationMark(Graphics2D g2, FontMetrics fontMetrics, int orientation,
                                      int x, int y, int width, int height) {
        String tmp = "I";
        int left, top, owidth, oheight;
        int sizeX = fontMetrics.stringWidth(tmp) + 2;
        int sizeY = fontMetrics.getHeight() + 2;
        int nMidX = x + width / 2;
        int nMidY = y + height / 2;
        // Vertical sides use the glyph's width and height, horizontal sides swap them.
        switch (orientation) {
            case 0:
               left    = x + width - sizeX;
               owidth  = sizeX;
               top     = nMidY - sizeY/2;
               oheight = sizeY;
               break;
            case 90:
               left    = nMidX - sizeY/2;
               owidth  = sizeY;
               top     = y;
               oheight = sizeX;
               break;
            case 180:
               left    = x;
               owidth  = sizeX;
               top     = nMidY - sizeY/2;
               oheight = sizeY;
               break;
            case 270:
               left    = nMidX - sizeY/2;
               owidth  = sizeY;
               top     = y + height - sizeX;
               oheight = sizeX;
               break;
            default:
               return;
        }

        g2.setColor( Color.BLACK );
        g2.fillRect(left, top, owidth, oheight);
    }

    /**
     * Drops cached geometry of all annotations, including the pending one, so it is rebuilt for
     * the next paint.
     */
    public void resetAnnotationShapes() {

        if ( m_CDImage == null )
           return;

        LinkedList<CAnnotation> cannotations = m_CDImage.getCImage().getCAnnotations();
        if (cannotations != null) {
            for (CAnnotation cann : cannotations)
                cann.resetShapes();
        }

        if ( m_NewAnnotation != null )
           m_NewAnnotation.resetShapes();

    }

    /**
     * True when the screen point lies over the scaled image; each axis is tested only while its
     * offset is positive, and false is returned before any scaled image exists.
     */
    public boolean pointInImage(int x, int y) {
       if ( m_ScaledImage == null ) {
          RxLogWriter.LOG.debug("pointInImage - m_ScaledImage is null, ret false");
          return false;
       }

       if ( m_Offset.x > 0 ) {
          // With offset.x 50 and a 400-pixel-wide image, x from 50 to 450 passes.
          if ( x < this.m_Offset.x || x > m_ScaledImage.getWidth() + this.m_Offset.x )
              return false;
       }

       if ( m_Offset.y > 0 ) {
          if ( y < this.m_Offset.y || y > m_ScaledImage.getHeight() + this.m_Offset.y )
              return false;
       }

       return true;
    }

    private void calcMinScrollPos() {

        if ( m_CDImage == null || m_CDImage.getImage() == null )
            return;

        BufferedImage image = m_CDImage.getImage();
        // Scaled size from the original image with truncation; 2000 pixels at zoom 0.5 in an
        // 800-pixel view gives a limit of -200.
        int w = (int) (image.getWidth()*m_ZoomFactor);
        int h = (int) (image.getHeight()*m_ZoomFactor);
        m_ScrollMin.x = m_Bounds.width - w;
        m_ScrollMin.y = m_Bounds.height -h;
    }

    /**
     * Offset listeners, deduplicated by identity and told about every clamped offset.
     */
    LinkedList<IOffsetListener> m_OffsetListeners = new LinkedList<IOffsetListener>();
	private IImageControlPaintListener m_ImageControlPaintListener;

    public void addOffsetListener( IOffsetListener listener ) {

        // check if already exists
        for( IOffsetListener l : m_OffsetListeners ) {
            if ( l == listener )
                return;
        }
        m_OffsetListeners.add(listener);
    }

    /** keep at least a few pixels of the image inside the bounds and fire the offset values to the offset listeners */
    private void checkOffset() {

    	// Keeps at least 10 pixels of the image inside the view on every side; this needs a scaled
    	// image, but listeners are notified in any case.
    	if ( m_ScaledImage != null ) {

    		final int sw = m_ScaledImage.getWidth();
    		final int sh = m_ScaledImage.getHeight();

    		final int bw = m_Bounds.width;
    		final int bh = m_Bounds.height;

    		// With a 1000-pixel image and offset.x -995, only 5 pixels remain, so the offset
    		// becomes -990.
    		final int pixel_limit = 10;

    		if ( m_Offset.x < 0 ) {
    			if ( m_Offset.x + sw < pixel_limit )
    				this.m_Offset.x = -sw + pixel_limit;
    		}
    		else {
    			// With a view width of 800 and offset.x 795 the image would show only 5 pixels, so
    			// the offset becomes 790.
    			if ( this.m_Offset.x - bw > -pixel_limit )
    				this.m_Offset.x = bw - pixel_limit;
    		}

    		if ( m_Offset.y < 0 ) {
    			if ( this.m_Offset.y + sh < pixel_limit )
    				this.m_Offset.y = -sh + pixel_limit;
    		}
    		else {
    			if ( this.m_Offset.y - bh > -pixel_limit )
    				this.m_Offset.y = bh - pixel_limit;
    		}
    	}

	for ( IOffsetListener l : m_OffsetListeners ) {
	    l.offSetChanged( m_Offset.x, m_Offset.y );
	}

    }

    /**
     * Enables ruler rendering of ruler shapes in paintAnnotation.
     */
    public boolean SMILEDESIGN = false;

	/**
	 * Region and zoom of the last partial scale, used to decide whether the next scale can be
	 * incremental.
	 */
	Rectangle m_PreviousRectangle;
	double m_PreviousZoom;

    /**
     * Sets m_ZoomFactor to the next larger zoom step.
     * @return false if there is no larger zoom step
     */
    private boolean getNextZoomInFactor() {
        boolean found = false;

        // Scans from the smallest factor upward and takes the first one above the current value;
        // 1.0 becomes 1.05 and a fit value of 0.333 becomes 0.35, while at 5 nothing changes.
        for( int n = ZOOM_FACTORS.length-1; n >= 0 && !found; --n ) {
            if ( ZOOM_FACTORS[n] > m_ZoomFactor ) {
                m_ZoomFactor = ZOOM_FACTORS[n];
                found = true;
            }
        }

        return found;
    }

    /**
     * Sets m_ZoomFactor to the next smaller zoom step.
     * @return false if there is no smaller zoom step
     */
    private boolean getNextZoomOutFactor() {
        boolean found = false;

        // Scans from the largest factor downward and takes the first one below the current value;
        // 1.0 becomes 0.975 and at 0.025 nothing changes.
        for( int n = 0; n < ZOOM_FACTORS.length && !found; ++n ) {
            if ( ZOOM_FACTORS[n] < m_ZoomFactor ) {
                m_ZoomFactor = ZOOM_FACTORS[n];
                found = true;
            }
        }

        return found;
    }

    /**
     * Bounds of the stepped zoom range; the fit modes can go outside it.
     */
    public double getMaxZoomFactor () {
        return ZOOM_FACTORS[0];
    }

    public double getMinZoomFactor () {
        return ZOOM_FACTORS[ZOOM_FACTORS.length-1];
    }

    /**
     * Sets the zoom so the whole image, or only its crop when cropping is enabled, fits the view;
     * an image of 2000 by 1000 in an 800 by 600 view gives min(0.4, 0.6), which is 0.4.
     */
    public void calcZoomToFitFactor() {

    	if ( m_CDImage == null || m_CDImage.getImage() == null )
    		return;

    	BufferedImage image = m_CDImage.getImage();

    	int w = image.getWidth();
    	int h = image.getHeight();

    	checkBounds();
    	double dScaleX = ( m_Bounds.width  / (double)w );
    	double dScaleY = ( m_Bounds.height / (double)h );

    	m_ZoomFactor = Math.min( dScaleX, dScaleY );
    	// An empty or zero-size view would give 0, so 1.0 is used instead.
    	if ( m_ZoomFactor <= 0.0d )
    		m_ZoomFactor = 1.0d;

    	// check if image is cropped only use that size for calc in this case
    	Rectangle imageCrop = m_CDImage.getImageCrop();

    	if (imageCrop != null && m_CDImage.imageCropEnabled()) {

    		w = (int) imageCrop.getWidth();
    		h = (int) imageCrop.getHeight();

    		dScaleX = (m_Bounds.width / (double) w);
    		dScaleY = (m_Bounds.height / (double) h);

    		m_ZoomFactor = Math.min(dScaleX, dScaleY);
    		if ( m_ZoomFactor <= 0.0d )
    			m_ZoomFactor = 1.0d;
    	}
    }

    /**
     * Fit-to-width never enlarges: an image smaller than the view in both directions stays at 1.0,
     * otherwise the width ratio is used. It reads the image without a null check.
     */
    private void calcZoomToFitWidthFactor(){
    	if ( m_CDImage == null )
    		return;

    	BufferedImage image = m_CDImage.getImage();

    	int w = image.getWidth();
    	int h = image.getHeight();

    	checkBounds();
    	if(w < m_Bounds.getWidth() && h < m_Bounds.getHeight())
    		m_ZoomFactor = 1.0d;
    	else {
    		double dScaleX = (m_Bounds.width / (double) w);
    		m_ZoomFactor = dScaleX;
    	}
    }

    /**
     * Builds the scaled image with partial zoom enabled and no explicit update rectangle.
     */
    public void makeScaledImage(boolean readOnly) {
       makeScaledImage(readOnly, null, true);
    }

    /**
     * Rebuilds m_ScaledImage at the current zoom from the display image and publishes it as
     * m_ScreenImage, then resets alignment when the offset is (0,0); update_rec limits scaling to
     * a region and doPartialZoom lets zooms above 1 scale only the visible area.
     */
    public void makeScaledImage(boolean readOnly, Rectangle update_rec, boolean doPartialZoom ) {

       if ( m_CDImage == null ) {
          return;
       }

       // Check if optimize contrast is ON or OFF to get image to scale here
       if ( m_CDImage.isOptimizeContrast() ) {
    	   	// With optimize contrast on, the display image is recomputed from the full image
    	   	// around the stored point; a copy of the point is passed so the stored value stays as
    	   	// it is.
    	   	RxLogWriter.LOG.debug("OptimizeContrast is ON");
           if ( m_LastPointOptimizeContrast != null ) {

               int bpp;
               Point ptScreen = (Point)m_LastPointOptimizeContrast.clone();
               bpp = m_CDImage.getBitsPerPixel();
               m_CDImage.setDisplayImage(Histogram.getOptimizeContrastImage(m_CDImage.getImage(), bpp, ptScreen));

           } else {
               RxLogWriter.LOG.debug("makeScaledImage: m_LastPointOptimizeContrast is null");
           }
       }


       // the display image is the contrast optimized image when optimize contrast is on
       final boolean localReadOnly = true;
       // This is the contrast-optimized image when optimize contrast is on.
       final BufferedImage image = m_CDImage.getDisplayImage(localReadOnly);

       // we can't make a scaled image when the display image is empty
       if (image == null) {
          RxLogWriter.LOG.debug("ImageView:makeScaledImage:getDisplayImage() returned null");
          return;
       }

       int numBands = m_CDImage.getNumBands();

       // Fit modes recompute the factor on every rebuild, so they follow view size changes.
       if ( m_ZoomToFit )
          calcZoomToFitFactor();

       if (m_ZoomToFitWidth)
           calcZoomToFitWidthFactor();

       // A non-positive zoom is logged and replaced by 1.0 so the size calculation below stays
       // positive.
       if (m_ZoomFactor <= 0.0d) {
           RxLogWriter.LOG.debug("ImageView:makeScaledImage:m_ZoomFactor is:"+m_ZoomFactor);
           m_ZoomFactor = 1.0d;
       }

       // check if image is cropped only use that size for calc in this case
       Rectangle imageCrop = null;
       // The crop is used only for the alignment below, not for scaling.
       if ( m_CDImage.imageCropEnabled() )
          imageCrop = m_CDImage.getImageCrop();

         // Rounded target size; 1001 pixels at zoom 0.5 gives 501.
         int width = (int) (image.getWidth() * m_ZoomFactor + 0.5d);
         int height = (int) (image.getHeight() * m_ZoomFactor + 0.5d);

         if ( m_CDImage == null ) {
             RxLogWriter.LOG.debug("makeScaledImage: image is null! (Thread collision?)");
             return;
         }

         // Pseudo-colored images need a separate ARGB screen image, reallocated when missing or
         // when its size or type no longer matches.
         if ( m_CDImage.isPseudoColored() &&
                 ( m_ScreenImage == null ||
                         m_ScreenImage.getType() != BufferedImage.TYPE_INT_ARGB ||
                         m_ScreenImage.getWidth() != width ||
                         m_ScreenImage.getHeight() != height ) ) {

             m_ScreenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         }

         // how often do we try, usually it works from first time on ...
         int tryCount = 0;
         do {

            // Scaling holds the decoded image's lock.
            synchronized ( m_CDImage ) {
               // Reallocated only when the size changes; otherwise the existing pixels are
               // overwritten in place.
               if (m_ScaledImage == null ||
                   m_ScaledImage.getWidth() != width ||
                   m_ScaledImage.getHeight() != height ) {

                     RxLogWriter.LOG.debug("ImageView:makeScaledImage:interpolating new m_ScaledImage:"+m_ZoomFactor+":W:" + width + ":H:" + height+":SI:"+m_ScaledImage+(m_CDImage.getOrigImage()!=null?", orig image: "+m_CDImage.getOrigImage().getWidth()+","+m_CDImage.getOrigImage().getHeight():""));

               m_ScaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

               }

               // only use optimized partial scaling for zoom > 1.0.
               if ( m_ZoomFactor > 1.0d && doPartialZoom) {
            	   // Visible region in image coordinates plus one pixel of margin; offset
            	   // (-400,-200) at zoom 2 in an 800 by 600 view gives (199, 99, 402, 302). This
            	   // replaces any update_rec passed in.
            	   final int startx = this.m_Offset.x >= 0 ? 0 :(int)(-this.m_Offset.x/m_ZoomFactor+0.5d);
            	   final int starty = this.m_Offset.y >= 0 ? 0 :(int)(-this.m_Offset.y/m_ZoomFactor+0.5d);
            	   final int widthoff  = this.m_Offset.x >= 0 ? (int)(this.m_Offset.x/m_ZoomFactor+0.5d) : 0;
            	   final int heightoff = this.m_Offset.y >= 0 ? (int)(this.m_Offset.y/m_ZoomFactor+0.5d) : 0;
            	   update_rec = new Rectangle( startx-1, starty-1,
            			   (int)((m_Bounds.width-widthoff)/m_ZoomFactor+0.5d)+2, (int)((m_Bounds.height-heightoff)/m_ZoomFactor+0.5d)+2 );
            	   m_PartialScalingDone = true;
               } else
            	   m_PartialScalingDone = false;

               // A registered clone brush forces a full rescale.
               final boolean smileDesignCloneBrushOn =
            		   m_ImageControlPaintListener != null && m_ImageControlPaintListener.isCloneRegistered();

               // When the zoom is unchanged and both rasters are int-based, the overlap with the
               // previously scaled region is passed along to the int scaler.
               if ( !smileDesignCloneBrushOn &&
                    !m_CDImage.isOptimizeContrast() &&
            	    m_ScreenImage != null &&
                    m_PreviousRectangle != null &&
                    update_rec != null &&
            	    m_PreviousZoom == m_ZoomFactor &&
            	    m_ScaledImage.getRaster().getDataBuffer() instanceof DataBufferInt &&
            	    image.getRaster().getDataBuffer() instanceof DataBufferInt ) {

            	   final Rectangle intersection = update_rec.intersection(m_PreviousRectangle);
            	   ImageTools.bilinearScaleInt(m_ScaledImage, image, update_rec, intersection);
               } 

               else {
                  ImageTools.bilinearScale(m_ScaledImage, image, update_rec);
               }

               // save for reuse
               if ( update_rec != null ) {
            	   // A copy is stored, so later changes to update_rec do not affect it.
            	   m_PreviousRectangle = new Rectangle(update_rec);
            	   m_PreviousZoom = m_ZoomFactor;
               }

            }

            // Without pseudo-coloring the screen image is the same object as the scaled image;
            // otherwise the pseudo colors are applied into the separate ARGB image.
            if ( !m_CDImage.isPseudoColored() ) {
               // Display image is not pseudo-colored - skip creation when not needed
               m_ScreenImage = m_ScaledImage;
           } else {

               // Display image is pseudo-colored, apply pseudo-colors to the scaled image
               PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage,
                                           m_CDImage.getCImage().getPseudoPoints(),
                                           m_CDImage.getCImage().getPseudoColors());
           }

            tryCount++;

        } while ( m_ScreenImage == null && tryCount < 10 );

        // check if we have a screen image
        if ( m_ScreenImage == null )
        {
            RxLogWriter.LOG.debug("ImageView:makeScaledImage: m_ScreenImage is null!");
            return;
        }

        // Scroll limits follow the freshly built screen image.
        int w = m_ScreenImage.getWidth();
        int h = m_ScreenImage.getHeight();
        m_ScrollMin.x = m_Bounds.width - w;
        m_ScrollMin.y = m_Bounds.height -h;

        // if offset is zero we have to align image to the border
        if ( this.m_Offset.x == 0 && this.m_Offset.y == 0 ) {

            // Alignment runs only when the offset is exactly (0,0), that is right after a reset;
            // an 800-pixel view with a 500-pixel image gives a delta of 300 and a centered offset
            // of 150.
            double delta = m_Bounds.width - m_ScreenImage.getWidth();
            if (imageCrop != null && m_CDImage.imageCropEnabled())
                delta = m_Bounds.width - m_ZoomFactor*imageCrop.width;

            // recalculate only if image width smaller than border or crop is enabled
            if ( imageCrop != null || delta > 0.0d ) {

                // With a crop, the alignment is recomputed even when the crop is wider than the
                // view.
                if ( m_AlignmentX == 1 ) {
                    this.m_Offset.x = 0;
                } else if ( m_AlignmentX == 2 ) {
                    this.m_Offset.x = (int) delta;
                } else {
                    // Centering a crop subtracts its scaled origin; a 200-wide crop at x 100 in an
                    // 800 view gives 300 - 100, which is 200, so the crop occupies screen pixels
                    // 300 to 500.
                    this.m_Offset.x = (int) (delta / 2.0d);
                    if ( imageCrop != null ) {
                       this.m_Offset.x -= (int)(m_ZoomFactor*imageCrop.x);
                    }
                }
            }


            // Same rule vertically; imageCrop is set only when cropping is enabled.
            delta = m_Bounds.height - m_ScreenImage.getHeight();
            if (imageCrop != null)
                delta = m_Bounds.height - m_ZoomFactor*imageCrop.height;
            // recalculate only if image height smaller than border or crop is enabled
            if ( imageCrop != null || delta > 0.0d ) {

                if ( m_AlignmentY == 1 ) {
                    this.m_Offset.y = 0;
                } else if ( m_AlignmentY == 2 ) {
                    this.m_Offset.y = (int) delta;
                } else {
                    this.m_Offset.y = (int) (delta / 2.0d);
                    if ( imageCrop != null )
                       this.m_Offset.y -= (int)(m_ZoomFactor*imageCrop.y);
                }
            }
        }
    }

    /**
     * Image to zoomed coordinates with truncation toward zero.
     */
    private void zoomPoint( Point pt ) {

        pt.x = (int)(pt.x * m_ZoomFactor);
        pt.y = (int)(pt.y * m_ZoomFactor);
    }

    /**
     * Zoomed to image coordinates with truncation toward zero; 7 at zoom 2 becomes 3.
     */
    private void unZoomPoint( Point pt ) {

        pt.x = (int)(pt.x / m_ZoomFactor);
        pt.y = (int)(pt.y / m_ZoomFactor);
    }

    /**
     * Removes the offset and the zoom in one step; a null point is ignored.
     */
    private void screenToImage(Point pt) {
        if (pt==null) return;
        pt.x -= m_Offset.x;
        pt.y -= m_Offset.y;
        pt.x = (int) (pt.x / m_ZoomFactor);
        pt.y = (int) (pt.y / m_ZoomFactor);
    }

    /**
     * Installs an externally made image as both caches without any rescaling.
     */
    public void setScaledImage(BufferedImage image) {

        m_ScreenImage  = image;
        m_ScaledImage  = image;
        m_ImagePainted = false;
     }

    /**
    	 * Update the screen size m_ScreenImage image depending on the scaled image zooming and scaling
    	 */
    	public void updateScreenImage() {

    		// Rebuilds only when both caches already exist.
    		if ( m_CDImage != null && m_ScaledImage != null && m_ScreenImage != null ) {

    			makeScaledImage(true);
    		}
    	}

 /**
  * Switches paintAnnotations between the normal view and crop-only mode.
  */
 public void setShowPrintCrop(boolean value){
    m_ShowPrintCrop = value;
 }
 public boolean getShowPrintCrop(){
    return m_ShowPrintCrop;
 }

 /**
  * Returns -1, -2, -3 and so on, one per call.
  */
 public int getROI_ID() {
    int retVal = m_ROIcounter;
    m_ROIcounter--;
    return retVal;
 }

 public void removeImplantCursorShape() {
    m_ImplantShape = null;
 }
 /**
  * Sizes the implant cursor from its diameter and length divided by the calibration scale, times
  * the zoom; 4 by 10 at a scale of 0.1 and zoom 1 gives 40 by 100, centered horizontally on the
  * pointer with its top edge at the pointer.
  */
 public void setImplantCursorShape(Point pnt, CImplantLib implant){

    if (implant != null) {
        double pixelSize = m_CDImage.getCImage().getCalibScale();
       double w = implant.getDisplayDiameter()/pixelSize*m_ZoomFactor;
       double h = implant.getLength()/pixelSize*m_ZoomFactor;
       // The existing rectangle is reused so callers holding it see the update; a null implant
       // removes the cursor.
       if ( m_ImplantShape != null ) {
          m_ImplantShape.setFrame( pnt.getX()-m_Offset.x - w/2.0d, pnt.getY()-m_Offset.y, w, h );
       }
       else
          m_ImplantShape = new Rectangle2D.Double(pnt.getX() - m_Offset.x - w/2.0d, pnt.getY() - m_Offset.y, w, h);
    } else
       m_ImplantShape = null;

 }

 /**
  * Stores the caller's vector as is, so later changes to it show up in the next paint.
  */
 public void updateImplants( Vector<ImplantShape2D> implants ) {
    m_Implants = implants;
 }

    public void updateImplants( CDecodedImage cdimage ) {
       CImage cimg = cdimage.getCImage();
       // Rebuilds outlines for all non-deleted implants; an image without implants leaves the
       // current list untouched.
       if (cimg.hasImplants()) {
          LinkedList<CImplant> implants = cimg.getImplants();
          Iterator<CImplant> iImp = implants.iterator();
          Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
          double pixelSize = cimg.getCalibScale();
          /*** refresh implant object list (painting) */
          while( iImp.hasNext() ) {
             CImplant imp = iImp.next();
             if (!imp.isDeleted()) {
                ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
                implantShapes.add(implant);
             }
          }
          updateImplants(implantShapes);
       }
    }

    public Vector<ImplantShape2D> getImplants(){
        return m_Implants;
    }

 /**
  * Implant attached by the last selectImplant hit, or null.
  */
 public CImplant getImplant(){
    if( m_AttachedImplant != null)
       return m_AttachedImplant.getImplant();
    return null;
 }

 public boolean implantSelected() {
    return m_AttachedImplant != null;
 }

 // returns actual implant object
 public CImplant selectImplant( Point pnt ) {
    // Tests every implant: all visible hits are activated, the last hit becomes the attached one
    // and misses are deactivated; returns null when nothing was hit.
    double scale = m_ZoomFactor;
    boolean hit = false;
    Point imgPnt = null;

    Iterator<ImplantShape2D> iImp = m_Implants.iterator();
    while (iImp.hasNext()) {
 	   ImplantShape2D implant = iImp.next();
 	   // Only the offset is removed; contains receives the zoom and compares in zoomed space.
 	   imgPnt = new Point(pnt.x-m_Offset.x, pnt.y-m_Offset.y );
       if ( implant.contains(imgPnt, scale, 0) && implant.isVisible() ) {
          m_AttachedImplant = implant;
          m_AttachedImplant.setActivated(true);
          hit = true;
       }
       else {
          implant.setActivated(false);
       }
    }

    if ( !hit ) {
       m_AttachedImplant = null;
       return null;
    }

    return m_AttachedImplant.getImplant();
 }

 /**
  * Asks the image to delete every activated implant and detaches the current one; m_Implants
  * itself is not changed until updateImplants runs again.
  */
 public boolean deleteActivatedImplants(){
 	
 	boolean deleted = false;
 	
   Iterator<ImplantShape2D> iImp = m_Implants.iterator();
   while( iImp.hasNext() )
   {
 	  ImplantShape2D implant = iImp.next();
      if ( implant.isActivated() ) 
      {
          m_CDImage.getCImage().deleteImplant( implant.getId() );
          deleted = true;
      }
   }
   m_AttachedImplant = null;
   
   return deleted;
 }

 public boolean activeImplants() {
    return m_AttachedImplant != null;
 }

 public void deselectImplant() {
        m_AttachedImplant = null;
 }

 /**
  * Converts the point in place to image coordinates, rounding to nearest, and moves the attached
  * implant there; the caller's point is modified.
  */
 public void moveImplant(Point pnt) {

    double scale = m_ZoomFactor;

    // With offset 10 and zoom 2, screen x 51 becomes (51 - 10) / 2 + 0.5 truncated, which is 21.
    pnt.x = (int)((pnt.x - m_Offset.x)/ scale + 0.5d);
    pnt.y = (int)((pnt.y - m_Offset.y)/ scale + 0.5d);

       if ( m_AttachedImplant != null )
          m_AttachedImplant.move(pnt);
 }

 /**
  * True when the attached implant reports having moved.
  */
 public boolean implantEdited(){

    if ( m_AttachedImplant != null )
       return m_AttachedImplant.moved();
     return false;
 }

    /**
     * Stored point used by makeScaledImage when optimize contrast is on; it takes effect at the
     * next rebuild.
     */
    public void setOptimizeContrastLastPoint(Point p) {
        m_LastPointOptimizeContrast = p;
    }

    public Point getOptimizeContrastLastPoint() {
        return m_LastPointOptimizeContrast;
    }

		/**
     * Explicitly sets the image to be viewed
     * @param cdimage
     */
    public void setImage(final CDecodedImage cdimage){

    	// Unlike setViewImage, this rebuilds the scaled image at once and neither deselects
    	// annotations nor falls back to the topmost layer.
    	if ( m_CDImage != null && cdimage == null ) {
    	}

    	m_CDImage = cdimage;
    	m_ScaledImage = null;
    	m_ScreenImage = null;

    	m_ImagePainted = false;
    	makeScaledImage(true);
    }

    /**
     * Listener that draws smile design graphics and can switch off incremental scaling while its
     * clone brush is registered.
     */
    public void setImageControlHandler(IImageControlPaintListener imageControlHandler) {
    	m_ImageControlPaintListener = imageControlHandler;
    }

    //
    // annotations hidden in this image view
    Set<CAnnotation> m_HiddenAnnotations = null;
    /** Adds the given annotations to / removes them from the hidden list of this view
     *
     * @param annosToHide the annotations to hide if bVisible is false, or to show again if it is true
     * @param bVisible
     */
    public void setAnnotationVisibility(ArrayList<CAnnotation> annosToHide, boolean bVisible) {

	// The hidden set is created even if no image is attached yet.
	if ( m_HiddenAnnotations == null ) {
	    m_HiddenAnnotations = new HashSet<CAnnotation>();
	}

	if ( m_CDImage == null || m_CDImage.getCImage() == null ) 
	    return;

	// Only annotations in the image's active list are affected; entries in annosToHide that are
	// not active are ignored.
	LinkedList<CAnnotation> list = m_CDImage.getCImage().getActiveCAnnotations();

	for ( CAnnotation cann : list ) 
	    if ( annosToHide.contains( cann ) ) {

		// true removes the annotation from the hidden set and false adds it.
		if ( bVisible ) {
		    m_HiddenAnnotations.remove( cann );
		}
		else {
		    m_HiddenAnnotations.add( cann );
		}

	}

    }

    /**
     * Refreshes m_Bounds from the parent; without a parent the last known bounds stay.
     */
    public void checkBounds() {
        if( m_ParentComponent != null )
            m_ParentComponent.getBounds(m_Bounds);
    }


}
