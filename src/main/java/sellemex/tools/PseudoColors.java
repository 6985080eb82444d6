/*
 * Builds colour lookup tables that map 8-bit grey levels to ARGB colours, and applies them to
 * images. Palettes are fixed four-colour arrays with matching four-point arrays. A point array and
 * a colour array are passed together to Lut.calculatePseudoLUT, which fills a 256-entry int table.
 * getLutValue reads one entry of such a table, while getPseudoImage and getPseudoImageInt map
 * every source pixel through it into the destination image, using the 2D points and the palette-0
 * colours when either argument is null. Every getter builds a new array on each call, so callers
 * may change the result freely.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

/**
 * This class has default color tables to be used as lut (for example)
 * for greyscale images.
 */
public class PseudoColors {

	/**
	 * The default pseudo lut"0" tables. Specified as float
	 * 
	 * @return Color array containing lut with 4 colors
	 */
	public static Color[] getDefaultPseudoColors() {
		// These values are also returned for palettes 0 and 4 of getDefaultPseudoColors(int) and
		// for its default case: a ramp from near black to near white.
		return new Color[] { new Color(0.09f, 0.04f, 0.00f),
				new Color(0.42f, 0.35f, 0.22f), new Color(0.75f, 0.7f, 0.54f),
				new Color(1f, 0.98f, 0.98f) };
	}

	/**
	 * The default pseudo lut tables for 2d images
	 * 
	 * @return Color array containing lut with 4 colors
	 */
	public static Color[] getDefaultPseudoColorsFor2D() {
		// An even grey ramp. The float constructor rounds component*255, so 0.333f becomes 85 and
		// 0.666f becomes 170, giving 0, 85, 170, 255. Palette 6 has the same values.
		return new Color[] { new Color(0f, 0f, 0f), new Color(0.333f, 0.333f, 0.333f),
				new Color(0.666f, 0.666f, 0.666f), new Color(1f, 1f, 1f) };
	}

	/**
	 * Get a default palette with 4 colors.
	 * 
	 * @param palette number of requested palette.
	 * @return The pseudo lut palette (colors only)
	 */
	public static Color[] getDefaultPseudoColors(int palette) {
		// Case 1 uses the int Color constructor (0..255 per channel) and the others use floats
		// (0..1); both end up as 8-bit channels. Any number outside 0..7, negatives included,
		// falls to the default and yields the palette-0 table.
		switch (palette) {
		case 0:
			return new Color[] { new Color(0.09f, 0.04f, 0.00f),
					new Color(0.42f, 0.35f, 0.22f), new Color(0.75f, 0.7f, 0.54f),
					new Color(1f, 0.98f, 0.98f) };
		case 1:
		  return new Color[] { new Color(20, 0, 0), new Color(136, 52, 38), new Color(186, 167, 103), new Color(255, 255, 250) };
		case 2:
			return new Color[] { new Color(0.0f, 0f, 0f), new Color(1.0f, 0.08f, 0f),
					new Color(1.f, 1.f, 0.11f), new Color(1.f, 1.f, 1.f) };
		case 3:
			return new Color[] { new Color(1.0f, 0f, 0f), 
					new Color(1.0f, 1.0f, 0f),
					new Color(0f, 0.63f, 1f), new Color(1f, 0.0f, 1f) };
		case 4:
			return new Color[] { new Color(0.09f, 0.04f, 0.00f),
					new Color(0.42f, 0.35f, 0.22f), new Color(0.75f, 0.7f, 0.54f),
					new Color(1f, 0.98f, 0.98f) };
		case 5:
			return new Color[] { new Color(0.0f, 0f, 0f), new Color(1.0f, 0f, 0f),
					new Color(0f, 0.5f, 1f), new Color(1f, 1f, 1f) };
		case 6:
			return new Color[] { new Color(0f, 0f, 0f), new Color(0.333f, 0.333f, 0.333f),
					new Color(0.666f, 0.666f, 0.666f), new Color(1f, 1f, 1f) };
		case 7:
			return new Color[] { new Color(0.777f, 0.777f, 0.777f), new Color(0.888f, 0.888f, 0.888f),
					new Color(0.999f, 0.999f, 0.999f), new Color(1f, 1f, 1f) };
		default:
			return getDefaultPseudoColors();
		}
	}

	/**
	 * Return the number of default palettes for 3D images
	 * 
	 * @return number of sets
	 */
	public static int getNumOfDefaultSets() {
		// Both counts are fixed constants, not derived from the switch in
		// getDefaultPseudoColors(int), so changing the palettes there leaves these values as they
		// are.
		return 7;
	}

	/**
	 * Return the number of default palettes for 2D images
	 * 
	 * @return Number of sets
	 */
	public static int getNumOfDefault2DSet() {
		return 6;
	}

	/**
	 * The default pseudo lut points for 2D images. Each point has the value 10
	 * as second coordinate.
	 * 
	 * @return Point array
	 */
	public static Point2D[] getDefaultPseudoPointsFor2D() {
		// Four points, one for each entry of a four-colour palette, with x splitting 0..1 into
		// roughly equal thirds.
		return new Point2D[] { new Point2D.Double(0.0, 10.0),
				new Point2D.Double(0.33, 10.0), new Point2D.Double(0.66, 10.0),
				new Point2D.Double(1.0, 10.0) };
	}

	/**
	 * The default pseudo lut points for 3D images. Each point has the value 10
	 * as second coordinate.
	 * 
	 * @return Point array
	 */
	public static Point2D[] getDefaultPseudoPointsFor3D() {
		// Unlike the 2D points, the steps are uneven (0, 0.2, 0.5, 0.8) and the last x is 0.8
		// rather than 1.0.
		return new Point2D[] { new Point2D.Double(0.0, 10.0),
				new Point2D.Double(0.2, 10.0), new Point2D.Double(0.5, 10.0),
				new Point2D.Double(0.8, 10.0) };
	}

	/**
	 * Get the ARGB value for one value of 8bit image based on colors and points given.
	 * 
	 * 
	 * @param value value between 0..255
	 * @param pp pseudo points defining the interval of colors given
	 * @param pc related pseudo colors
	 * @return color value in ARGB format
	 */
	public static int getLutValue(int value, Point2D[] pp, Color[] pc) {
		// The whole 256-entry table is rebuilt on every call, and only one entry is read from it.
		int[] lut = new int[256];
		Lut.calculatePseudoLUT(lut, pp, pc);
		// A value of 256 or more gives 0 (fully transparent black) instead of an exception.
		if (value < lut.length) {
			return lut[value];
		} else {
			return 0;
		}
	}
	
	/**
	 * Execute the pseudo lut for a greyscale Image with a given set of color
	 * points and the corresponding colors.
	 * 
	 * @param biSrc the source image must be int based (type greyscale image with or without Alpha)
	 * @param biDst the destination image must be int based (type greyscale image with or without Alpha)
	 * @param pp the pseudo points array, null for default
	 * @param pc the pseudo colors array, null for default
	 * @return  true if success or false if image is not int based
	 */
	public static boolean getPseudoImageInt(BufferedImage biSrc, BufferedImage biDst, Point2D[] pp, Color[] pc) {
		
		// The loop below runs over the source array's length and writes the same index in the
		// destination, so the destination must hold at least as many pixels as the source.
		if (biSrc == null || biDst == null) {
			return false;
		}
		// Both images must be TYPE_INT_ARGB or TYPE_INT_RGB, so that their rasters are backed by a
		// DataBufferInt and the casts below hold. Any other type pair returns false and leaves the
		// destination untouched.
		if ( ( biSrc.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB || 
				   biSrc.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB ) 
				   && 
				   ( biDst.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB || 
				   biDst.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB ) )
		{	    	    
		   	    // Standard format, do it fast
		   	    if (pp == null) {
		   	    	// A null argument falls back to the 2D points or to the palette-0 colours from
		   	    	// getDefaultPseudoColors(), not to the 2D grey palette.
		   	    	pp = getDefaultPseudoPointsFor2D();
		   	    }
		   	    if (pc == null) {
		   	    	pc = getDefaultPseudoColors();
		   	    }

		   	    int[] lut = new int[256];
		   	    Lut.calculatePseudoLUT(lut, pp, pc);

		   	    // These are the images' own pixel arrays, one packed int per pixel, so a write to
		   	    // dd changes biDst directly.
		   	    final int[] ds = ((DataBufferInt) biSrc.getRaster()
		   	    			   .getDataBuffer()).getData();
		   	    final int[] dd = ((DataBufferInt) biDst.getRaster()
		   	    		   		.getDataBuffer()).getData();
		   	    final int len = ds.length;
		   	    final int[] fLut = lut;

		   	    // Each call handles the slice [min, max) of the pixel indices. It reads ds[i] and
		   	    // writes dd[i] only for its own indices, so slices do not depend on each other.
		   	    ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
		   	    			@Override
		   	    			public void runWithRange(final int min, final int max, final int threadno) {
		   	    				for (int i = min; i < max; i++) {
		   	    					// Only the low byte of each source pixel (the blue channel) is
		   	    					// used as the grey level. For the grey pixel 0xFF404040 this
		   	    					// gives 64, and dd[i] becomes fLut[64]; the source's alpha and
		   	    					// other channels are ignored.
		   	    					final int v = ds[i] & 0xff;
		   	    					dd[i] = fLut[v];
		   	    				}
		   	    			}

		   	    			@Override
		   	    			public String getName() {
		   	    				return "PseudoColors:getPseudoImageInt";
		   	    			}
		   	    };
		   	    ProcessTools.parallelizeThis(inner, len);

		   	    return true;
		   		}
 
		return false;
	}
	
	/**
	 * Execute the pseudo lut for a greyscale Image with a given set of color
	 * points and the corresponding colors.
	 * 
	 * @param biSrc the source image, int based or 8 bit greyscale
	 * @param biDst the destination image, int based
	 * @param pp the pseudo points array, null for default
	 * @param pc the pseudo colors array, null for default
	 * @return  true if success
	 */
	public static boolean getPseudoImage(BufferedImage biSrc, BufferedImage biDst, Point2D[] pp, Color[] pc) {
	   if (biSrc == null || biDst == null) {
		    return false;
		}

	   // The sizes are read from the source; only the byte-grey branch compares them with the
	   // destination.
	   final int nWidth = biSrc.getWidth();
	   final int nHeight = biSrc.getHeight();

		if (( biSrc.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB || 
			   biSrc.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB ) && 
			   ( biDst.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB || 
			   biDst.getType() == java.awt.image.BufferedImage.TYPE_INT_RGB ) )	{
				    	    
			// Int-to-int pairs are handed over whole, including the defaults for null arguments.
			return getPseudoImageInt(biSrc, biDst, pp, pc);		 
		}
		else if (biSrc.getType() == BufferedImage.TYPE_BYTE_GRAY && 
				biDst.getType() == BufferedImage.TYPE_INT_ARGB ) 
		{	    
		    // For an 8-bit grey source into an ARGB destination, the dimensions must match
		    // exactly, because one running index addresses both arrays.
		    if (nWidth != biDst.getWidth() || nHeight != biDst.getHeight() ) {
		    	return false;
		    }
		    if (pp == null) {
		    	pp = getDefaultPseudoPointsFor2D();
		    }
		    if (pc == null) {
		    	pc = getDefaultPseudoColors();
		    }

		    int[] lut = new int[256];
		    Lut.calculatePseudoLUT(lut, pp, pc);

		    // The grey bytes are read below as a row-major array with nWidth entries per row.
		    byte[] pixArray = ImageTools.getContiguousArray8(biSrc);
		    
		    int val = 0;
		    int rgb = 0;
		    // Int based destinations are written directly, others pixel by pixel via setRGB()
		    if (biDst.getType() != java.awt.image.BufferedImage.TYPE_INT_RGB 
		    	&& biDst.getType() != java.awt.image.BufferedImage.TYPE_INT_ARGB ) {	    	    
		    	// non standard format, do it slow row by row and use setRGB()
		    	for (int i = 0; i < nHeight; i++) {
		    		int inWidth = i * nWidth;
		    		for (int j = 0; j < nWidth; j++) {

		    			val = pixArray[inWidth + j] & 0xff;
		    			rgb = lut[val];

		    			biDst.setRGB(j, i, rgb);
		    		}
		    	}
		    } else {
		    	// Standard format, do it fast
		    	int[] dst_data = ((DataBufferInt) biDst.getRaster()
		    			.getDataBuffer()).getData();
		    	// The source and the destination share the index i * nWidth + j because both are
		    	// nWidth wide. For example, row 2, column 5 of a 10-wide image is index 25.
		    	for (int i = 0; i < nHeight; i++) {
		    		int inWidth = i * nWidth;
		    		for (int j = 0; j < nWidth; j++) {
		    			// The & 0xff turns the signed byte into 0..255 (byte -1 becomes 255), so
		    			// the table index is never negative.
		    			val = pixArray[inWidth + j] & 0xff;
		    			dst_data[inWidth + j] = lut[val];
		    		}
		    	}
		    }
		    return true;
		} else {
			// Any other type pair, for example a grey source into TYPE_INT_RGB, is logged at debug
			// level and returns false.
			RxLogWriter.LOG.debug("PseudoColors:getPseudoImage:unsupported types:src:"+biSrc.getType()+":dst:"+biDst.getType());
			return false;
		}
	 
   }
}
