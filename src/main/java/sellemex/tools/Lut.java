/*
 * Builds grey-level and colour lookup tables for displaying images with java.awt.image lookup
 * operations. createLookupTable allocates a 256-entry byte table or a 65536-entry short table. The
 * LookupTable-typed helpers check the table's concrete class and fill its first band array in
 * place, through the 8-bit or 16-bit array routines. The array routines apply a window with gamma,
 * a contrast and brightness ramp, an inversion, a logarithmic curve or a 16-to-12-bit rescale. The
 * pseudo-colour methods paint gradients into a one-row ARGB image and read the pixels back as
 * packed colours.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.io.FileWriter;

import ralradex.tools.RxLogWriter;

public abstract class Lut {

	protected static final int OFFSET = 0;

    public abstract LookupTable getLut(int bitDepth, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor);
    public abstract LookupTable getInvertLut(int maxGray);
    protected abstract void calcLut(int bitDepth, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor);
    protected abstract void calcInvertLut(int maxGray);
    

    
    /**
     * Fills all 256 entries, so the array must hold at least 256. Entries below nMinVal become 0
     * and entries above nMaxVal become 255. The window in between follows (n-nMinVal)^(1/gamma),
     * scaled so the window's top reaches dMax. Example with stretch on, 10..200 and gamma 1:
     * dScale is 255/190, and n=105 gives 127.5+0.5, so the entry is 128.
     */
    public static void calcLut8(byte[] lut, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
    {
        int n = 0;
        int nMaxGray = 255;

        // Keeps the window at least one level wide, so dTempMax is never zero in the scale
        // divisor.
        if(nMinVal >= nMaxVal)
            nMinVal = nMaxVal - 1;

        // A gamma of zero or below, or one that is tiny, falls back to 1 before it is inverted,
        // which avoids dividing by zero.
        if(dGammaFactor < 0.0001)
            dGammaFactor = 1.0;

        dGammaFactor = 1.0 / dGammaFactor;

        double       dTempMax    = nMaxVal - nMinVal;

        double dMin = nMinVal;
        double dMax = dTempMax;
        // With stretching on, the window is spread over the full 0..255 output. Without it, the
        // output starts at nMinVal and spans the same width as the input window.
        if(bStretch)
        {
            dMin = 0;
            dMax = nMaxGray;
        }
        double dScale  = dMax / Math.pow(dTempMax, dGammaFactor);


        for(n=0; n<=nMaxGray; n++)
        {
            if(n < nMinVal)
            {
                lut[n] = 0;
            } else if(n > nMaxVal)
            {
                lut[n] = (byte) nMaxGray;
            }
            else
            {
                double val = n - nMinVal;
                // The +0.5 rounds to nearest, because the later cast truncates.
                val = Math.pow(val, dGammaFactor) * dScale + 0.5;
                val += dMin;

                if(val < 0)
                {
                    val = 0;
                } else if(val > nMaxGray)
                {
                    val = nMaxGray;
                }

                lut[n] = (byte) val;
            }
        }
    }
	
    /**
     * Works like calcLut8 over 0..nMaxGray, so the array needs nMaxGray+1 entries. Entries above
     * nMaxGray are left as they were.
     */
    public static void calcLut16(short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
    {
        int n = 0;

        if(nMinVal >= nMaxVal)
            nMinVal = nMaxVal - 1;

        if(dGammaFactor < 0.0001)
            dGammaFactor = 1.0;

        dGammaFactor = 1.0 / dGammaFactor;

        double       dTempMax    = nMaxVal - nMinVal;
        double dMin = nMinVal;
        double dMax = dTempMax;
        if(bStretch)
        {
            dMin = 0;
            dMax = nMaxGray;
        }
        double dCoeff  = dMax / Math.pow(dTempMax, dGammaFactor);


        for(n=0; n<=nMaxGray; n++)
        {
            if(n < nMinVal)
            {
                lut[n] = 0;
            } else if(n > nMaxVal)
            {
                lut[n] = (short) nMaxGray;
            }
            else
            {
                double val = n - nMinVal;
                val = Math.pow(val, dGammaFactor) * dCoeff + 0.5;
                val += dMin;

                if(val < 0)
                {
                    val = 0;
                } else if(val > nMaxGray)
                {
                    val = nMaxGray;
                }

                lut[n] = (short) val;
            }
        }
    }

    /**
     * Builds a logarithmic curve through nRefGray: entry n is
     * nRefGray*log(M/(M-n))/log(M/(M-nRefGray)), with M being nMaxGray. It maps 0 to 0 and
     * nRefGray to itself, and lifts everything above it steeply. Results above nMaxGray are
     * capped.
     */
    public static void calcOptimContrastLut(int nMaxGray, short[] lut, int nRefGray, boolean bOptimizeForDiagnose)
    {
        int              n         = 0;
        
        for(n=0; n<nMaxGray; n++)
        {
            double dVal = nRefGray * ( Math.log(nMaxGray / (double)(nMaxGray-n)) /
                                                      Math.log(nMaxGray / (double)(nMaxGray-nRefGray)));
            if(dVal > nMaxGray)
                lut[n] = (short) nMaxGray;
            else
                lut[n] = (short) dVal;

            // Unless optimising for diagnosis, levels above nRefGray pass through unchanged, and
            // only the darker part is reshaped.
            if((bOptimizeForDiagnose == false) && (n > nRefGray))
                lut[n] = (short) n;
        }

        // The loop stops one short because M-n would be zero at n=nMaxGray, so the last entry
        // copies its neighbour.
        lut[nMaxGray] = lut[nMaxGray-1];
    }
    /**
     * Maps the band contrast..255-contrast linearly onto 0..255 and then adds brightness. Each
     * step is clamped to 0..255. Example with contrast 10 and brightness 20: the slope is 255/235,
     * and n=128 gives 128, then 148.
     */
    public static void calcContrastLut8(byte[] lut, int contrast, int brightness)
    {
        int n = 0;
        int nMaxGray = 255;
        double dMinVal = contrast;
        double dMaxVal = 255-contrast;
        // When contrast reaches half the range, the band collapses to one level, which keeps the
        // divisor positive.
        if(dMinVal >= dMaxVal)
        	dMaxVal = dMinVal+1;
        
        double dCoeff = ((double) nMaxGray) / (dMaxVal-dMinVal);
        
        for (n = 0; n < lut.length; n++) {
			int val = (int)((n-dMinVal)*dCoeff);
			if(val < 0)
				val = 0;
			else if(val > 255)
				val = 255;
			val += brightness;
			if(val < 0)
				val = 0;
			else if(val > 255)
				val = 255;
			lut[n] = (byte)val;
		}
    }
    /**
     * Differs from the 8-bit version by clamping only after brightness is added, and by covering
     * the whole array length, whatever maxGray is.
     */
    public static void calcContrastLut16(short[] lut, int contrast, int brightness, int maxGray)
    {
        int n = 0;
        double dMinVal = contrast;
        double dMaxVal = maxGray-contrast;
        if(dMinVal >= dMaxVal)
        	dMaxVal = dMinVal+1;
        
        double dCoeff = ((double) maxGray) / (dMaxVal-dMinVal);
        
        for (n = 0; n < lut.length; n++) {
			int val = (int)((n-dMinVal)*dCoeff);
			val += brightness;
			if(val < 0)
				val = 0;
			else if(val > maxGray)
				val = maxGray;
			lut[n] = (short)val;
		}
    }
    /**
     * Example with a range of 1000..5095: the scale is 1 and the shift is -1000, so n=3000 maps to
     * 2000, and every entry below 1000 becomes 0. The array must hold imageMaxVal+1 entries.
     */
    public static void calc16to12Lut(short[] lut, int imageMinVal, int imageMaxVal)
    {
    	// An empty range is widened by one level so the scale divisor is not zero.
    	if(imageMinVal == imageMaxVal)
    		imageMaxVal++;
    	
    	// map [imageMinVal, imageMaxVal] linearly onto the 12-bit range 0..4095
    	double dScale = 4095.0 / (imageMaxVal-imageMinVal);
    	double dShift = -dScale*imageMinVal;
    	
    	int n;
		for (n = 0; n <= imageMaxVal; n++) {
			// Truncates toward zero, then clamps into the 12-bit range.
			int nVal = (short)(dScale*n + dShift);
			if(nVal < 0)
				nVal = 0;
			else if(nVal > 4095)
				nVal = 4095;

	        lut[n] = (short)nVal;
 		}
		
		// Every entry from imageMaxVal up to the end of the table is then set to imageMaxVal
		// itself.
		if(imageMaxVal < lut.length-1)
		{
			for (n = imageMaxVal; n < lut.length; n++) {
				lut[n] = (short)imageMaxVal;
			}
		}
    }
    /**
     * Writes 255-n for n in 0..255. A shorter array is left untouched.
     */
    public static void calcInvertLut8(byte[] lut)
    {
        int              n         = 0;
        int              nMax = 256;

        if(lut.length < 256)
        	return;
        
        for(n=0; n<=255; n++)
        {
        	int nInvMax = 255;
            int val = nInvMax-n;
            lut[n] = (byte)val;
        }
    }
    /**
     * Mirrors levels around maxGray, so 0 becomes maxGray. Entries above maxGray are not touched,
     * and an array too short for maxGray+1 entries is left as it is.
     */
    protected static void calcInvertLut16(short[] lut, int maxGray)
    {
        int              n         = 0;

        if(lut.length < maxGray+1)
        	return;
        
        for(n=0; n<=maxGray; n++)
        {
        	int nInvMax = maxGray;
            int val = nInvMax-n;
            lut[n] = (short)val;
        }
    }
    /**
     * Only depths 12 and 16 get the 65536-entry short table, and every other value gets the
     * 256-entry byte table. With offset 0 and one array, the same mapping applies to every band,
     * starting at level 0.
     */
    public static LookupTable createLookupTable(int bitDepth)
    {
    	LookupTable lut = null;
        if(bitDepth == 12 || bitDepth == 16)
        {
            short[]    arr = new short[65536];
            lut = new ShortLookupTable(0, arr);
        }
        else
        {
            byte[]    arr = new byte[256];
            lut = new ByteLookupTable(0, arr);
        }
    	return lut;
    }
    /**
     * Does nothing unless the table is a ByteLookupTable. getTable returns the data by reference,
     * so filling arr8[0] changes the table itself.
     */
    public static void calcLut8(LookupTable lut, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
    {
    	if(lut instanceof ByteLookupTable)
    	{
	        byte[][]            arr8 = ((ByteLookupTable)lut).getTable();
	        calcLut8(arr8[0], bStretch,nMinVal, nMaxVal, dGammaFactor);
    	}
    }
    /**
     * imageMaxVal becomes the 16-bit routine's top level, so it must be below the table's length.
     */
    public static void calcLut16(LookupTable lut, boolean stretch, int minVal, int maxVal, double gamma, int imageMaxVal)
    {
    	if(lut instanceof ShortLookupTable)
    	{
	        short[][]            arr16 = ((ShortLookupTable)lut).getTable();
	        calcLut16(arr16[0], imageMaxVal, stretch,minVal, maxVal, gamma);
    	}
    }
    /**
     * Picks the 16-bit or 8-bit routine from the table's class. Any other LookupTable is left
     * unchanged.
     */
    public static void calcLut(LookupTable lut, boolean stretch, int minVal, int maxVal, double gamma, int imageMaxVal)
    {
    	if(lut instanceof ShortLookupTable)
    	{
	        short[][]            arr16 = ((ShortLookupTable)lut).getTable();
	        calcLut16(arr16[0], imageMaxVal, stretch,minVal, maxVal, gamma);
    	}
    	else if(lut instanceof ByteLookupTable)
    	{
	        byte[][]            arr8 = ((ByteLookupTable)lut).getTable();
	        calcLut8(arr8[0], stretch,minVal, maxVal, gamma);
    	}
    }
    /**
     * For a byte table, maxGray is ignored and 255 is used.
     */
    public static void calcContrastLut(LookupTable lut, int contrast, int brigthness, int maxGray)
    {
    	if(lut instanceof ShortLookupTable)
    	{
	        short[][]            arr16 = ((ShortLookupTable)lut).getTable();
	        calcContrastLut16(arr16[0], contrast, brigthness, maxGray);
    	}
    	else if(lut instanceof ByteLookupTable)
    	{
	        byte[][]            arr8 = ((ByteLookupTable)lut).getTable();
	        calcContrastLut8(arr8[0], contrast, brigthness);
    	}
    }
	/**
	 * For a byte table, maxGray is ignored and the full 0..255 inversion is written.
	 */
	public static void calcInvertLut(LookupTable lut, int maxGray)
	{
    	if(lut instanceof ShortLookupTable)
    	{
	        short[][]            arr16 = ((ShortLookupTable)lut).getTable();
	        calcInvertLut16(arr16[0], maxGray);
    	}
    	else if(lut instanceof ByteLookupTable)
    	{
	        byte[][]            arr8 = ((ByteLookupTable)lut).getTable();
	        calcInvertLut8(arr8[0]);
    	}
	}
	public static void calc16to12Lut(LookupTable lut, int imageMinVal, int imageMaxVal)
	{
    	if(lut instanceof ShortLookupTable)
    	{
	        short[][]            arr16 = ((ShortLookupTable)lut).getTable();
	        calc16to12Lut(arr16[0], imageMinVal, imageMaxVal);
    	}
	}
	/**
	 * Points give the x positions as fractions 0..1 along the 256-entry scale, and colors gives
	 * the matching colours. Each neighbouring pair paints a linear gradient, and pixel i becomes
	 * lut[i] as packed ARGB. It returns false on null inputs or a null pair before painting ends.
	 * points must have at least as many elements as colors.
	 */
	public static boolean calculatePseudoLUT(int lut[], Point2D[] points, Color colors[])
	{
		if(points == null || colors == null)
			return false;
		if(lut == null)
			lut = new int[256];
		BufferedImage b = new BufferedImage(256, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bg2 = b.createGraphics();
		bg2.setPaint(colors[0]);
		// The first colour fills the whole row first, so any part that no segment covers keeps it.
		bg2.fillRect(0, 0, 256, 1);
		Point2D p1 = new Point2D.Double(0, 0);
		Point2D p2 = new Point2D.Double(0, 0);

		for(int i=0;i<colors.length-1;i++) {
			if(points[i] == null || colors[i] == null)
				return false;
			p1.setLocation(points[i].getX()*256, 0);
			p2.setLocation(points[i+1].getX()*256, 0);
			GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i+1]);
			int width = (int)p2.getX();
			// The last segment is widened to reach the row's right edge. GradientPaint keeps its
			// end colour beyond p2, so the tail takes the last colour.
			if(i==colors.length-2)
				width = 256-(int)p1.getX();
			bg2.setPaint(gp);
			bg2.fill(new Rectangle((int)p1.getX(), 0, width, 1));
		}
		for(int i=0;i<256;i++) {
			lut[i] = b.getRGB(i, 0);
		}
		bg2.dispose();
		return true;
	}
	/**
	 * Works like calculatePseudoLUT on a 4096-entry scale. First it pads the stops so the gradient
	 * spans the full range.
	 */
	public static boolean calculatePseudoLUT4096(int lut[], Point2D[] points, Color colors[])
	{
		if(points == null || colors == null)
			return false;
		if(lut == null)
			lut = new int[4096];
		BufferedImage b = new BufferedImage(4096, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D bg2 = b.createGraphics();
		bg2.setPaint(colors[0]);
		bg2.fillRect(0, 0, 4096, 1);
		Point2D p1 = new Point2D.Double(0, 0);
		Point2D p2 = new Point2D.Double(0, 0);

		// When the first stop starts after the first entry, a black stop is put in front at
		// position 0.
		if(points[0].getX()*4096. > 1) {
			Point2D[] np = new Point2D[colors.length+1];
			Color[] nc = new Color[colors.length+1];
			for(int i=0;i<colors.length;i++) {
				np[i+1] = points[i];
				nc[i+1] = colors[i];
			}
			np[0] = new Point2D.Double(0, 0);
			nc[0] = Color.black;
			points = np;
			colors = nc;
		}
		// When the last stop lies below 1.0, a white stop is added halfway to the end. For
		// example, a last stop at 0.8 gets a white stop at 0.9, and that white then fills the rest
		// of the row.
		if(points[colors.length-1].getX()*4096. < 4096) {
			Point2D[] np = new Point2D[colors.length+1];
			Color[] nc = new Color[colors.length+1];
			for(int i=0;i<colors.length;i++) {
				np[i] = points[i];
				nc[i] = colors[i];
			}
			np[colors.length] = new Point2D.Double((1+points[colors.length-1].getX())/2., 0);
			nc[colors.length] = Color.white;
			points = np;
			colors = nc;
		}
		
		for(int i=0;i<colors.length-1;i++) {
			if(points[i] == null || colors[i] == null)
				return false;
			p1.setLocation(points[i].getX()*4096, 0);
			p2.setLocation(points[i+1].getX()*4096, 0);
			GradientPaint gp = new GradientPaint(p1, colors[i], p2, colors[i+1]);
			int width = (int)p2.getX();
			if(i==colors.length-2)
				width = 4096-(int)p1.getX();
			bg2.setPaint(gp);
			bg2.fill(new Rectangle((int)p1.getX(), 0, width, 1));
		}
		for(int i=0;i<4096;i++) {
			lut[i] = b.getRGB(i, 0);
		}
		bg2.dispose();
		return true;
	}
    /**
     * Writes one "index<TAB>value" line per entry. Any exception is only logged at debug level.
     */
    protected static void printLut(byte[] lut, String strFileName)
    {
        try
        {
            FileWriter filew = new FileWriter(strFileName);
            for(int n=0; n<lut.length; n++)
            {
            	int val = lut[n];
            	// Java bytes are signed, so adding 256 turns stored values 128..255 back into
            	// their unsigned levels.
            	if(val < 0)
            		val += 256;
                filew.write(n+"\t"+val+"\n");
            }
            filew.close();
        }
        catch (Exception ex)
        {
            RxLogWriter.LOG.debug(ex);
        }
    }
    
    /**
     * Fills an 8-bit table with a stretched window and gamma, then overwrites every entry with a
     * contrast and brightness ramp. It writes the final table out with printLut.
     */
    public static void main(String[] args) {
    	LookupTable lut = createLookupTable(8);
		
		calcLut8(lut, true, 10, 200, 0.75);
		calcContrastLut(lut, 10, 20, 255);
    	byte[][] arr8 = ((ByteLookupTable)lut).getTable();
		printLut(arr8[0], "C:/temp/contrastLut.xls");
	}
}
