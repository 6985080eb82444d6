/*
 * Contract for image panels that can be exported or printed. Implementations supply rendered
 * images in colour and 16-bit form and draw cursors, scales, accessories and orientation labels
 * onto a given graphics. They also report geometry such as scale, distance, thickness and
 * positions in millimetres. The default methods add optional 2x upscaling on top of the
 * one-argument image getters.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import sellemex.tools.ImageTools;

public interface IPrintablePanel {
    
    public BufferedImage getImage(boolean incl_accessories);
    
    public BufferedImage getImage16(boolean incl_accessories);
    
    default public BufferedImage getImage(boolean incl_accessories, boolean scaleOption) {
    	BufferedImage image = getImage(incl_accessories);
    	// With scaleOption false, the image from getImage is returned unchanged; otherwise it is
    	// redrawn at double width and height with bilinear interpolation, so 300x200 becomes
    	// 600x400 ARGB.
    	if (scaleOption) {
    		int w = image.getWidth()*2;
    		int h = image.getHeight()*2;
    		BufferedImage dub = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    		Graphics2D gd2 = ((Graphics2D) dub.createGraphics());
            gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);		    
            gd2.drawImage(image, 0, 0,                    
                         w, h, null);
            gd2.dispose();
            image = dub;
    	}
    	return image;
    }
    
    
    default public BufferedImage getImage16(boolean incl_accessories, boolean scaleOption) {
    	BufferedImage image = getImage16(incl_accessories);
    	if (scaleOption) {
    		int w = image.getWidth()*2;
    		int h = image.getHeight()*2;
    		// This does the same doubling as the colour variant, but into a grayscale image from
    		// ImageTools, so the result keeps a single-channel format instead of ARGB.
    		BufferedImage dub = ImageTools.createGrayscaleImage(w, h, 12);
    		Graphics2D gd2 = ((Graphics2D) dub.createGraphics());
            gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);		    
            gd2.drawImage(image, 0, 0,                    
                         w, h, null);
            gd2.dispose();
            image = dub;
    	}
    	return image;
    }
    
    
            public void paintCursors(Graphics2D g2, double scale, int x, int y,
        boolean option1, boolean option2, boolean[] options);

    public void paintScaleX(Graphics g, int x, int y, int width,
        int height, double scale, boolean option1, double step, boolean option2);

    public void paintScaleY(Graphics g, int x, int y, int width,
        int height, double scale, boolean option1, double step, boolean option2);

    public void paintAccessories(Graphics2D g2, int width, int height,
        boolean option1, boolean option2);

    public void paintOrientationLabels(Graphics2D g2, int width, int height);

    public void paintOrientationLabels(Graphics2D g2, int x, int y,
        int width, int height, boolean option1, boolean option2);

    public String getModuleKey();

    public double getDistance();

    public double getThickness();

    public double getFullRangeInMM();

    public void setFullRangePrintPosition(int position);

    public double getPositionInMM();

    public double getFocusInMM();

    public Object[] getOrientationInfo();

    public double getScale();

    public boolean getImplantCentricMode();
    
    
    /**
     * The default neither stores nor runs the runnable and just returns false.
     */
    default boolean requestOnPaintCallback(Runnable onPaintPanel) { return false; }
}
