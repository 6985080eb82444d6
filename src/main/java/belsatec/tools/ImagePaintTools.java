/*
 * Renders a decoded image and its view's overlays into a new off-screen BufferedImage. The short
 * overloads fill in defaults and all lead to the ten-argument getPaintedImage, which uses
 * getScaledFontSize for the text size unless the caller passes one. That method picks the source
 * image, may shrink the output to a maximum pixel size and chooses a pixel type. It then sets up
 * the ImageView for the target size, may add header and footer text annotations, paints, and
 * restores the image's crop flag. Both the ImageView and the image are changed during the call.
 */
package belsatec.tools;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.Annotation;

public class ImagePaintTools 
{
    /**
     * Millimetres per typographic point; getScaledFontSize multiplies a point size by it.
     */
    static double m_PointInMM = 0.3527;
    
    // ==========================================
    public static int getScaledFontSize(CDecodedImage cdimage)
    {
        // Point size comes from setting 203, and anything below 1 falls back to 6.
        int iheight = RxSettings.getGN(203, 6);
        if( iheight < 1) iheight = 6;
        double dpi = iheight * m_PointInMM;                    // now font size in mm
        double csc = cdimage.getCImage().getCalibScale();      // now pixel size in mm
        dpi = dpi / csc;                                       // now font size in pixels
        // Rounds to the nearest pixel: 6 pt gives 6 * 0.3527 = 2.1162 mm, and at a calibration
        // scale of 0.1 mm per pixel that is 21.162, which plus 0.5 truncates to 21.
        int size = (int) (dpi + 0.5);
        return(size);
    }
    
    public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view)
    {
        // Defaults: no size limit (-1.0), the scaled font, no comment annotations, and the full
        // display image rather than the print crop.
        return(getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false,  false, false));
    }
    
    public static BufferedImage getPaintedImageColor(CDecodedImage cdimage, ImageView view) 
    {
        // Same as the two-argument version, but the output is always TYPE_INT_RGB.
        return(getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false,  true, false));
    }
    
    public static BufferedImage getPaintedImageColor(CDecodedImage cdimage, ImageView view, BufferedImage replaceImage) 
    {
        // replaceImage is drawn at the origin after the view has painted, so wherever it overlaps
        // it covers both the image and its overlays.
        return(getPaintedImage(cdimage, view, -1.0, getScaledFontSize(cdimage), false, false,  true, false, replaceImage));
    }
    
    public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, boolean usePrintCrop, boolean forceColor, boolean forceBW)
    {
        return(getPaintedImage(cdimage, view, maxPixelSize, annotationTextHeight, addCommentAnnotations, usePrintCrop, forceColor, forceBW, null));
    }
    
    public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, boolean usePrintCrop, boolean forceColor, boolean forceBW, BufferedImage replaceImage)
    {
        // Overloads without useImageCrop always paint with the image's own crop switched off for
        // the length of the call.
        boolean useImageCrop = false;
        return(getPaintedImage(cdimage, view, maxPixelSize, annotationTextHeight, addCommentAnnotations, usePrintCrop, forceColor, forceBW, replaceImage, useImageCrop));
    }
    
    public static BufferedImage getPaintedImage(CDecodedImage cdimage, ImageView view, double maxPixelSize, int annotationTextHeight, boolean addCommentAnnotations, boolean usePrintCrop, boolean forceColor, boolean forceBW, BufferedImage replaceImage, boolean useImageCrop)
    {
    	boolean readOnly = false;
    	
    	BufferedImage dspImg;
    	// usePrintCrop also limits painting to getCropRectangle() further down and suppresses the
    	// comment annotations.
    	if(usePrintCrop) dspImg = cdimage.getCropImage(readOnly);
    	else             dspImg = cdimage.getDisplayImage(readOnly); 
        
        
    	// remember org state:
    	boolean CROPPED = cdimage.imageCropEnabled();
    	// The flag saved just above is put back only at the very end, after painting.
    	cdimage.setImageCropEnabled(useImageCrop); 								// use or not crop
        
        int width =  dspImg.getWidth();
         int height = dspImg.getHeight();
        int type = cdimage.getImage().getType();
        
        // if the image is size calibrated, get the final pixel size and check if scaling is needed...
        CImage cimage = cdimage.getCImage();
        double scale = -1.0;
        
        // Only shrinks the output, and only when a limit is given and the calibrated pixel is
        // finer than it. For a 0.05 mm pixel and a 0.1 mm limit the scale is 0.5, so 2000 x 1000
        // becomes 1000 x 500. A pixel size of zero or less leaves the size unchanged.
        if( maxPixelSize > 0.0)
        {
            double pixelSize_mm = cimage.getPixelSize_mm();
            if( pixelSize_mm > 0 && pixelSize_mm < maxPixelSize)
            {
                scale = pixelSize_mm / maxPixelSize;
                // Scales of 0.001 or less are ignored here and again when the scale is passed to
                // the view, so the output size and the view scale match.
                if( scale > 0.001)
                {
                    width =  (int)(width  * scale);
                    height = (int)(height * scale);
                }
            }            
        }
        
        // A 16-bit gray source is painted into an 8-bit gray target.
        if ( type == BufferedImage.TYPE_USHORT_GRAY) type = BufferedImage.TYPE_BYTE_GRAY; 
        
        if ( type == BufferedImage.TYPE_CUSTOM) 
        {
            int bitsPerPixel = ImageTools.getBitDepth(dspImg);
            // Custom layouts are sorted by bit depth: up to 16 bits per pixel become byte gray,
            // and anything deeper becomes RGB.
            if ( bitsPerPixel <= 16)  
	            type = BufferedImage.TYPE_BYTE_GRAY;
	        else type = BufferedImage.TYPE_INT_RGB;
        }

        if ( forceColor == true) type = BufferedImage.TYPE_INT_RGB;
        // Applied after forceColor, so when both flags are set the result is byte gray.
        if ( forceBW    == true) type = BufferedImage.TYPE_BYTE_GRAY;
        
        BufferedImage bimage = new BufferedImage( width, height, type );
        
        // The view is set up for the off-screen target before painting, with this size, an
        // optional black-and-white mode, cleared shapes and no selection.
        view.setViewSize(width, height);
        if ( forceBW == true) view.setIsBW(true);                
        view.resetAnnotationShapes(); 
        view.deselectAnnotations();
        if( scale > 0.001) view.setImageScale(scale);
        
        Graphics2D g = bimage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,       RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,      RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,          RenderingHints.VALUE_RENDER_QUALITY);
	    
        Annotation headerAnn = null;
        Annotation footerAnn = null;
        // Below 6 no font is set, the view is not put into printing mode and no comment
        // annotations are added.
        if( annotationTextHeight >= 6)
        {
            Font annotationFont = new Font( "afont", Font.PLAIN, annotationTextHeight);
            g.setFont( annotationFont);
            view.setIsPrinting(true);
            
            // These annotations are created selected after deselectAnnotations has already run
            // above.
            if( addCommentAnnotations && !usePrintCrop)
            {
                String comments = cimage.getStringAttrib(2);
                String params   = cimage.getImageParamString();
                
                int annX = 0;
                int annY = 0;
                int fontHeight = annotationTextHeight;
                if( comments != null || params != null)
                {
                    // Line height is measured from the bounds of "X" in the chosen font; without
                    // text it stays annotationTextHeight.
                    FontMetrics fm = g.getFontMetrics(annotationFont);
                    Rectangle2D r2d = fm.getStringBounds("X", g);
                    fontHeight = (int)(r2d.getHeight());
                }
                
                if(comments != null && comments.length()>0)
                {
                    headerAnn = new Annotation();
    	            headerAnn.setAnnotationType(11); 
    	            // The header is a point annotation of type 11 at the top-left corner (0,0),
    	            // added to the image so that the view paints it.
    	            headerAnn.setX1(annX); headerAnn.setY1(annY);
    	            headerAnn.setX2(annX); headerAnn.setY2(annY);
    	            headerAnn.setAnnotationText(comments);
    	            headerAnn.setClean();
    	            CAnnotation cann = new CAnnotation(headerAnn, null);
    	            cann.setSelected(true);
    	            cimage.addAnnotation(cann);
                }
                
                if(params != null && params.length()>0)
                {
                    footerAnn = new Annotation();
    	            footerAnn.setAnnotationType(11); 
    	            // Placed one measured line above the bottom of the possibly scaled output: a
    	            // height of 500 and a line height of 24 give y = 476.
    	            footerAnn.setX1(annX); footerAnn.setY1(height - fontHeight);
    	            footerAnn.setX2(annX); footerAnn.setY2(height - fontHeight);
    	            footerAnn.setAnnotationText(params);
    	            footerAnn.setClean();
    	            CAnnotation cann = new CAnnotation(footerAnn, null);
    	            cann.setSelected(true);
    	            cimage.addAnnotation(cann);
                }
            }
        }        
        
        // Passing null lets the view paint its whole area instead of a crop rectangle.
        if ( usePrintCrop == true) view.paintImage(g, cdimage.getCropRectangle(), false); 
        else                       view.paintImage(g, null, false);
        
        if(  replaceImage != null) g.drawImage(replaceImage, 0, 0, null);
        
        g.dispose();
        view.resetAnnotationShapes(); 
        
        if(headerAnn != null)
        {
            // These annotations are not removed in this method; they only get status 3 and are
            // marked clean once painting is done.
            headerAnn.setStatus(3);
            headerAnn.setClean();
        }
        
        if( footerAnn != null)
        {
            footerAnn.setStatus(3);
            footerAnn.setClean();
        }            
        
        cdimage.setImageCropEnabled(CROPPED); // restore org state
        
        return bimage;
    }    
    
    
}
