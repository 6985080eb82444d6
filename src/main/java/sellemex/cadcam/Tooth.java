/*
 * Models one selectable tooth: its number, drawing position, jaw, display state and the
 * indications placed on it, plus the icons used to draw and hit-test it. Icons are read from URLs
 * and scaled with bilinear interpolation. Missing colored variants are made by a breadth-first
 * flood fill from the icon center that tints light, non-transparent pixels. Adding or removing an
 * indication sorts it into the individual or jaw list by id and recomputes the state, and every
 * state change asks the parent to repaint. The flood fill keeps its frontier and visited mask in
 * instance fields, so fills on one instance must not overlap.
 */
package sellemex.cadcam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point2i;

import ralradex.tools.RxLogWriter;

/**
 * The parent and all icons are transient, so after deserialization they are null until resetParent
 * and loadIcons are called again.
 */
public class Tooth implements Serializable {

	final long serialVersionUID = 1L;
	/*
	 * number of the tooth
	 */
	int toothNumber;
	/*
	 * x location to paint/draw the tooth from
	 */
	int x;
	/*
	 * y location to paint/draw the tooth from
	 */
	int y;
	/*
	 * icon representation of the tooth
	 */
	transient BufferedImage toothIcon;
	/*
	 * icon used to determine the clickable area of the corresponding Tooth instance.
	 */
	transient BufferedImage pseudoIcon;
	
	transient BufferedImage orangeIcon;
	
	transient BufferedImage greenIcon;
	Color ICON_COLOR_ORANGE = new Color(250, 230, 100);
	Color ICON_COLOR_GREEN = new Color(5, 145, 5);
	
	/**
	 * Within this class, only AVAILABLE and IN_RESTORATION are ever set by the indication methods;
	 * the other two arrive only through setState, and the next deselect overwrites them.
	 */
	public static final int STATE_AVAILABLE = 1;
	public static final int STATE_MODIFYING = 2;
	public static final int STATE_IN_RESTORATION = 3;
	public static final int STATE_IN_MODIFYING_JAW_SELECTION = 4;
	/*
	 * states
	 */
	int state = STATE_AVAILABLE;
	/*
	 * reference to the parent class holding all kinds of references and preferences.
	 */
	transient IToothSelector parent;
	/**
	 * Every constructor that takes a tooth number overwrites this default from that number.
	 */
	int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
	
	/*
	 * Each tooth is related to one or more indications. This attributes holds the number of the tooth selection system 
	 * in which the tooth is selected. (i.e. in which the indication sent)
	 */
	int m_toothNumberSystem = 0;	// 0 tooth index by "fdi" system, 1 by "ada" system.
	/*
	 * the parameter m_individualIndications is the indication that were positioned to the tooth individually.
	 * That is, it doesn't contain any jaw indications which are propagated to all instances to the tooth.
	 */
	private List<Indication> m_individualIndications = new ArrayList<Indication>();
	/*
	 * the parameter m_jawIndications is the indication that were positioned jaw wise.
	 */
	private List<Indication> m_jawIndications = new ArrayList<Indication>();
	/*
	 * a temporal array to save the seed points while coloring an icon.
	 */
	volatile ArrayList<Point2i> m_Points;
	/*
	 * mask marking the pixels already colored while coloring an icon.
	 */
	volatile BufferedImage iconMask;
	
	/**
	 * Leaves parent and icons null, so setState does not repaint and isClickedArea always returns
	 * false until they are set.
	 */
	public Tooth(){
		
	}
	
	public Tooth(IToothSelector parent, int toothNum, int locationX, int locationY){
		this.parent = parent;
		
		this.toothNumber = toothNum;
		this.x = locationX;
		this.y = locationY;
		// Numbers below 30 count as upper jaw, e.g. 26 is upper and 36 is lower.
		if (this.toothNumber < 30) {
			this.toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		} else {
			this.toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;
		}
	}
	
	/**
	 * State is not copied, so the copy starts AVAILABLE, and the orange and green icons stay null.
	 */
	public Tooth(IToothSelector parent, Tooth toothToCopy){	// copy constructor
		this.parent = parent;
		
		this.toothNumber = toothToCopy.getToothNumber();
		this.x = toothToCopy.getX();
		this.y = toothToCopy.getY();
		if (this.toothNumber < 30) {
			this.toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		} else {
			this.toothType = CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW;
		}

		// The images are shared by reference, so pixel edits on one tooth's icon show on the
		// other.
		this.toothIcon = toothToCopy.getToothIcon();
		this.pseudoIcon = toothToCopy.getPseudoIcon();
		this.m_toothNumberSystem = toothToCopy.getToothNumberSystem();
		
		// add the copied list of indications 
		this.m_individualIndications.clear();
		// New lists holding the same Indication objects: adding or removing on the copy leaves the
		// source's lists unchanged.
		this.m_individualIndications.addAll(toothToCopy.m_individualIndications);
		this.m_jawIndications.clear();
		this.m_jawIndications.addAll(toothToCopy.m_jawIndications);
		
	}
	
	public IToothSelector fetchParent(){
		return this.parent;
	}
	
	public int getToothNumber() {
		return toothNumber;
	}

	public void setToothNumber(int toothNumber) {
		this.toothNumber = toothNumber;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public BufferedImage getToothIcon() {
		return toothIcon;
	}

	public BufferedImage getPseudoIcon() {
		return pseudoIcon;
	}
	
	public BufferedImage getOrangeIcon(){
		return orangeIcon;
	}
	
	public BufferedImage getGreenIcon(){
		return greenIcon;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any int is accepted; the repaint happens on every call, even when the state is unchanged.
	 */
	public void setState(int state) {
		this.state = state;
		if (this.parent != null) {
			this.parent.repaintToothArea();			
		}
	}

	public int getToothType() {
		return toothType;
	}

	public void setToothType(int toothType) {
		this.toothType = toothType;
	}

	/**
	 * Clicks are converted to icon-local coordinates, e.g. a tooth drawn at (100,50) clicked at
	 * (110,60) tests pixel (10,10). The strict > 0 tests mean row 0 and column 0 are never
	 * clickable.
	 */
	public boolean isClickedArea(int clickedX, int clickedY) {
		boolean isClickedArea = false;
		int localX = clickedX - this.x;
		int localY = clickedY - this.y;

		if (this.pseudoIcon != null && localX > 0 && localX < this.pseudoIcon.getWidth() && localY > 0 && localY < this.pseudoIcon.getHeight()) {
			int val = this.pseudoIcon.getRGB(localX, localY);
			// fully transparent white is not part of the clickable area
			if (val != 0x00FFFFFF) {
				isClickedArea = true;
			}
		}
		return isClickedArea;
	}
	
	/**
	 * toothIcon must be loaded first, because generateIconByColor copies it when a colored URL is
	 * null. dims sets both width and height, so every icon is square.
	 */
	public void loadIcons(URL whiteTooth, URL pseudoTooth, URL orangeTooth, URL greenTooth, int dims){
		this.toothIcon = loadIcon(whiteTooth, dims);
		this.pseudoIcon = loadIcon(pseudoTooth, dims);

		if (orangeTooth != null) {
			orangeIcon = loadIcon(orangeTooth, dims);
		} else {
			orangeIcon = generateIconByColor(ICON_COLOR_ORANGE);
		}
		
		if (greenTooth != null) {
			greenIcon = loadIcon(greenTooth, dims);
		} else {		
			greenIcon = generateIconByColor(ICON_COLOR_GREEN);
		}
		
	}
	
	/**
	 * Returns null and logs if toothIcon is not loaded. If the center pixel and its neighbors are
	 * transparent or dark, nothing passes the seed test and an uncolored copy is returned.
	 */
	public BufferedImage generateIconByColor(Color indicationColor){
		
		BufferedImage coloredIcon = null;
		
		if (toothIcon != null) {
			coloredIcon = copyBufferedImage(toothIcon);
			iconMask = copyBufferedImage(toothIcon);
			
			int width = toothIcon.getWidth(); 
			int height = toothIcon.getHeight();
			
			int centerX = width / 2;
			int centerY = height / 2;
			
			m_Points = new ArrayList<Point2i>();
			m_Points.add(new Point2i(centerX, centerY));
			
			// Each round takes the current frontier and swaps in an empty list that
			// findNewSeedPoints fills with the newly tinted pixels. The loop ends on the first
			// round that tints nothing; this is guaranteed because each tinted pixel is marked in
			// iconMask and never passes the test again.
			do {
				ArrayList<Point2i> newVoxelPoints =  m_Points;
				m_Points = new ArrayList<Point2i>();
				for ( Point2i point : newVoxelPoints) {
					findNewSeedPoints(coloredIcon, point, indicationColor);
				}	
				
			} while (m_Points != null && m_Points.size() > 0);
			
			return coloredIcon;
			
		} else {
			RxLogWriter.LOG.debug("Failed to generate color icon due to missing main icon!");
		}
	
		return coloredIcon;
	}
	
	/**
	 * generates an icon which has multiple colors in one single tooth.
	 * the left half is colored with the given color, the right half with the color of the second
	 * existing individual indication.
	 */
	public BufferedImage generateMultiColorIcon (Color indicationColor) {
		// The left half gets the color passed in, not necessarily the first indication's color;
		// the right half gets the color of the indication at index 1. With fewer than two
		// individual indications the single-color icon is returned.
		BufferedImage coloredIcon = generateIconByColor(indicationColor);
		
		if (m_individualIndications.size() >= 2) {
			// only done when there is more than one individual indication on the tooth.
			BufferedImage firstIcon = coloredIcon;
			BufferedImage secondIcon = generateIconByColor(m_individualIndications.get(1).getIndicationColor());
			
			coloredIcon = copyBufferedImage(toothIcon);
			
			int width = firstIcon.getWidth(); 
			int height = firstIcon.getHeight();
			
		    for (int x = 0; x < width; x++) {
		        for (int y = 0; y < height; y++) {

	    		    // For a width of 40, columns 0–19 come from the first icon and 20–39 from the
	    		    // second.
	    		    if (x < width / 2) {
	    		    	coloredIcon.setRGB(x, y, firstIcon.getRGB(x, y));	    	
	    		    } else {
	    		    	coloredIcon.setRGB(x, y, secondIcon.getRGB(x, y));	    	
	    		    }
		            
		        }
		    }
		}
	    
		return coloredIcon;
	}
	
	/**
	 * Examines the 3x3 block around the point, the point itself included, reading brightness from
	 * coloredIcon and eligibility from iconMask.
	 */
	private void findNewSeedPoints(BufferedImage coloredIcon, Point2i point, Color indicationColor){
		int initX = point.getX();
		int initY = point.getY();
		
		// This is 0xFF706F6F as a signed ARGB int; it is both the seed threshold and the visited
		// mark.
		int thresholdGray = new Color(112, 111, 111).getRGB();
		
			for (int i = initX-1; i <= initX+1; i++) {
				for (int j = initY-1; j <= initY+1; j++) {
					// The > 0 tests mean row 0 and column 0 are never tinted or used as seeds.
					if (i < coloredIcon.getWidth()&& i>0 && j <coloredIcon.getHeight() && j>0) {
					int rgb = coloredIcon.getRGB(i, j);
					Color iconColorAtPoint = new Color(rgb);
					
					int maskRgb = iconMask.getRGB(i, j);

					boolean isTranspartent = isPixelTransparent(iconMask, i, j);
					
					// Both values are signed ARGB ints, so among fully opaque pixels the test
					// passes only for packed RGB above 0x706F6F, such as white or light gray, and
					// stops at darker outline pixels. Pixels with alpha 0 are excluded separately.
					if (maskRgb > thresholdGray && !isTranspartent) {
						int finalColor = indicationColor.getRGB();
						Color finalColorAtPoint = new Color(finalColor);
						// The icon's gray level darkens the target color. For example, pixel
						// (200,200,200) has a mean of 200; with orange (250,230,100) each channel
						// drops by 55, giving (195,175,45). White pixels get the target color
						// exactly.
						int meanShade = (iconColorAtPoint.getRed() + 
								iconColorAtPoint.getGreen() + 
								iconColorAtPoint.getBlue())/3;
						int red = finalColorAtPoint.getRed()-(255-meanShade);
						if(red < 0){
							red = 0;
						}
						
						int green = finalColorAtPoint.getGreen()-(255-meanShade);
						if(green < 0){
							green = 0;
						}
						
						int blue = finalColorAtPoint.getBlue()-(255-meanShade);
						if(blue < 0){
							blue = 0;
						}
						
						finalColorAtPoint = new Color(red,green,blue);
						finalColor = finalColorAtPoint.getRGB();
						
						coloredIcon.setRGB(i, j, finalColor);
						
						// Writing the threshold value makes the > test fail here later, so each
						// pixel is tinted and queued at most once.
						iconMask.setRGB(i, j, thresholdGray);
						
						// Appends to the frontier that generateIconByColor is collecting for the
						// next round.
						m_Points.add(new Point2i(i,j));
					}
					}
				}
			}
		
	}
	
	/**
	 * The signed shift gives 0 only when alpha is exactly 0; any alpha of 0x80 or more gives a
	 * negative value, so only fully transparent pixels return true.
	 */
	public boolean isPixelTransparent(BufferedImage img,int imgX, int imgY)
	{
		int pixel = img.getRGB(imgX, imgY);
		return (((pixel >> 24) == 0x00) ? true : false);
	}
	
    /**
     * copyData(null) allocates a new raster, so writes to the copy never reach the source. The
     * flood fill relies on this to edit coloredIcon and iconMask separately from toothIcon.
     */
    static BufferedImage copyBufferedImage(BufferedImage bi) {
        ColorModel cm = bi.getColorModel();
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        WritableRaster raster = bi.copyData(null);
        return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
    }
	
	/**
	 * The read result is always scaled to dims x dims, whatever its original size.
	 */
	private BufferedImage loadIcon(URL iconPath, int dims) {
		BufferedImage toothIcon = null;
		try {
			toothIcon = ImageIO.read(iconPath);
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		
		return createHeadlessSmoothBufferedImage(toothIcon, dims, dims);
	}
	
	// -------------------------------------------------------------------
	// This method returns a buffered image with the contents of an image
	// -------------------------------------------------------------------
	private BufferedImage toBufferedImage(Image img)
	{
	    // A BufferedImage is returned as is; any other image is drawn into a new ARGB image of its
	    // own size.
	    if (img instanceof BufferedImage)
	    {
	        return (BufferedImage) img;
	    }

	    // Create a buffered image with transparency
	    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

	    // Draw the image on to the buffered image
	    Graphics2D bGr = bimage.createGraphics();
	    bGr.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f));
	    // Clear a 50x50 area
	    Rectangle2D.Double rect = new Rectangle2D.Double( 0, 0, 50.0, 50.0 );
	    bGr.fill( rect );

	    
	    bGr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	    bGr.drawImage(img, 0, 0, null);
	    bGr.dispose();

	    // Return the buffered image
	    return bimage;
	}
	
    /**
     * Nearest-neighbor scaling using integer division, e.g. shrinking 100 to 50 pixels maps
     * destination x 10 to source x 20.
     */
    public BufferedImage createResizedBufferedImage(BufferedImage image, int width, int height) {
        int type = BufferedImage.TYPE_INT_ARGB;
        BufferedImage bi = new BufferedImage(width, height, type);
        
        for (int yBI = 0; yBI < height; yBI++)
            for (int xBI = 0; xBI < width; xBI++) {
                bi.setRGB(xBI, yBI, image.getRGB((xBI * image.getWidth()) / width,
                    (yBI * image.getHeight()) / height));
            }
            return bi;
        }
    
    /**
     * Bilinear scaling: the integer source coordinate is the floor, and diff is the fractional
     * offset toward the next pixel. For a 64-pixel width scaled to 40, xBI 3 maps to 4.8, so
     * sourcex is 4, xdiff is 0.8, and the result is 20% of column 4 and 80% of column 5.
     */
    public static BufferedImage createHeadlessSmoothBufferedImage(BufferedImage source, int width, int height) {

        int type = BufferedImage.TYPE_INT_ARGB;
        BufferedImage dest = new BufferedImage(width, height, type);

        double scalex = (double) width / source.getWidth();
        double scaley = (double) height / source.getHeight();

        for (int yBI = 0; yBI < height; yBI++) {

            int sourcey = yBI * source.getHeight() / dest.getHeight();
            double ydiff = scale(yBI, scaley) - sourcey;

            for (int xBI = 0; xBI < width; xBI++) {

                int sourcex = xBI * source.getWidth() / dest.getWidth();
                double xdiff = scale(xBI, scalex) - sourcex;

                // Clamped at the last column and row, so edge pixels blend with themselves.
                int x1 = Math.min(source.getWidth() - 1, sourcex + 1);
                int y1 = Math.min(source.getHeight() - 1, sourcey + 1);

                int rgb1 = getRGBInterpolation(source.getRGB(sourcex, sourcey), source.getRGB(x1, sourcey), xdiff);
                int rgb2 = getRGBInterpolation(source.getRGB(sourcex, y1), source.getRGB(x1, y1), xdiff);
                int rgb = getRGBInterpolation(rgb1, rgb2, ydiff);

                dest.setRGB(xBI, yBI, rgb);

            }

        }

        return dest;

    }

    private static double scale(int point, double scale) {

        return point / scale;

    }

    /**
     * Blends each channel separately, alpha included, with distance as the weight of value2;
     * distance is expected in [0,1].
     */
    private static int getRGBInterpolation(int value1, int value2, double distance) {

        // >>> keeps alpha unsigned; >> would sign-extend alpha values of 0x80 and above.
        int alpha1 = (value1 & 0xFF000000) >>> 24;
        int red1 = (value1 & 0x00FF0000) >> 16;
        int green1 = (value1 & 0x0000FF00) >> 8;
        int blue1 = value1 & 0x000000FF;

        int alpha2 = (value2 & 0xFF000000) >>> 24;
        int red2 = (value2 & 0x00FF0000) >> 16;
        int green2 = (value2 & 0x0000FF00) >> 8;
        int blue2 = value2 & 0x000000FF;

        // Each channel is truncated by the int cast, e.g. red 100 and 200 at 0.25 gives 125.
        int rgb = (int) (alpha1 * (1 - distance) + alpha2 * distance) << 24 |
                  (int) (red1 * (1 - distance) + red2 * distance) << 16 |
                  (int) (green1 * (1 - distance) + green2 * distance) << 8 |
                  (int) (blue1 * (1 - distance) + blue2 * distance);

        return rgb;

    }
	
    /**
     * Looks only at the color model reported for a single grabbed pixel, and returns false if the
     * grab is interrupted.
     */
    public boolean hasAlpha(Image image) {
        // Use a pixel grabber to retrieve the image's color model;
        // grabbing a single pixel is usually sufficient
        try {
            PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
            pg.grabPixels();

            // Get the image's color model
            return pg.getColorModel().hasAlpha();
        } catch (InterruptedException e) {
        	return false;
        }
    }

	/**
	 * Required after deserialization, since parent is transient and setState does not repaint
	 * while it is null.
	 */
	public void resetParent(IToothSelector iparent) {
		this.parent = iparent;
	}

	public void resetToothNumberingSystem(int toothNumberSystem) {
		this.m_toothNumberSystem = toothNumberSystem;
	}

	public int getToothNumberSystem() {
		return this.m_toothNumberSystem;
	}

	/**
	 * Any system value other than 1 returns the stored number as text, e.g. 26 gives "26". Any
	 * exception during the lookup is logged, and the plain number is kept.
	 */
	public String getToothNumberInCurrentSystem() {
		String toothNumberInSystem = "" + toothNumber;
		try {
			if (m_toothNumberSystem == 1) {
				toothNumberInSystem = CadCamOrderDefinitions.TOOTH_FDI2ADA.get(toothNumber);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Error fetching tooth number by system selection: " + e.getMessage());
		}	
		return toothNumberInSystem;
	}

	/**
	 * Same conversion as the instance method, but for a given number and system instead of this
	 * tooth's fields.
	 */
	public static String getToothNumberInCurrentSystem(int toothNum, int toothNumSystem) {
		String toothNumberInSystem = "" + toothNum;
		try {
			if (toothNumSystem == 1) {
				toothNumberInSystem = CadCamOrderDefinitions.TOOTH_FDI2ADA.get(toothNum);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.debug("Error fetching tooth number by system selection: " + e.getMessage());
		}	
		return toothNumberInSystem;
	}

	public void addIndication(Indication m_indication) {
		// Ids 1–7 and 13 are individual indications, and 8, 10, 11 and 12 are jaw indications. Any
		// other id, such as 9, is stored nowhere. The same indication can be added twice.
		switch (m_indication.getIndicationId()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 13:	{ // individual indications
				this.m_individualIndications.add(m_indication);
				break;
		}
		case 8:
		case 10:
		case 11:
		case 12:	// jaw indications
		{
			this.m_jawIndications.add(m_indication);
			break;
		}
		default: 
		}
		
		/*
		 * if there is at least one individual indication associated with the tooth, than turn your color to 
		 * "in restoration".
		 */
		if (m_individualIndications.size() > 0)
			setState(STATE_IN_RESTORATION);
	}

	public boolean containsIndividualIndication() {
		return (this.m_individualIndications.size() > 0);
	}

	public void removeIndication(Indication m_indication) {
		switch (m_indication.getIndicationId()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 13:
			{ // individual indications
				// Removes only the first element equal to the argument, so a duplicate added twice
				// needs two removals.
				this.m_individualIndications.remove(m_indication);
				break;
			}
		
		case 8:
		case 10:
		case 11:
		case 12:	// jaw indications
		{
			this.m_jawIndications.remove(m_indication);
			break;
		}
		default: 
		}		
		// Runs for every id, so even an indication that was never stored triggers a state
		// recompute and a repaint.
		deselect();
	}

	public void deselect() {
		/*
		 * the existing indications for this instance will be looked at.
		 *  if still there are any indications, the color representation for
		 *  this tooth instance should be set to "In Restoration". 
		 *  if there are no more indications left, then the color 
		 *  for this instance should be "Available".
		 */
		if (m_individualIndications.size() > 0) {
			// The state depends only on the individual list, so a tooth with only jaw indications
			// becomes AVAILABLE.
			setState(STATE_IN_RESTORATION);
		} else {
			setState(STATE_AVAILABLE);
		}
		
	}

	/**
	 * The state is not changed here, so callers need deselect or setState afterwards for the
	 * display to match.
	 */
	public void clearIndicationSelections() {
		this.m_individualIndications.clear();
		this.m_jawIndications.clear();
	}
	
	
	
}
