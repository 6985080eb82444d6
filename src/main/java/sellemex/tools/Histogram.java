/*
 * Computes pixel-value histograms for 8-bit, 12-bit and 16-bit grayscale data, finds a histogram's
 * cumulative-mass midpoint and percentile cut indices, and raises contrast around a reference
 * point. All methods are static and share no state, and the private constructor keeps the class
 * from being instantiated. The histogram builders clear or allocate the output array and then add
 * one count per pixel. The 16-to-8 variant first builds a lookup table that scales raw values into
 * 256 bins. The contrast methods copy the image, remap pixels darker than the mean of a 5x5 window
 * at the reference point, then shift every value so that window's mean lands mid-range; the
 * dispatcher picks the 8-bit, 16-bit or YUV path by bit depth.
 */
package sellemex.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

/**
 * @description  Uzrēķina un ļauj iegūt pikseļu krāsu histogrammu 8, 12 un 16 bitu attēliem.
 */

public class Histogram {

    private Histogram(){
    } // private

    // -----------------------------------------------------------------------------

    /**
     * Uzaprēķina attēla pikseļu krāsu histogrammu.
     *
     * @param image  Attēls.
     * @param histogram  Saskaita visus pilsēļus kādā pikseļu krāsā. Masīva i-tā šūna atbilst krāsas i vērtībai.
     * @return <code>false</code> ja neizdevas uzrēķināt histogrammu, <code>true</code> pretējā gadījumā.
     */
    public static boolean getHistogram8(BufferedImage image, final int[] histogram) {
        // Returns false and leaves histogram untouched when ImageTools cannot supply an 8-bit
        // array for the image.
        byte[] arrImage = ImageTools.getArray8(image);
        if (arrImage == null) {
            return false;
        }

        int nWidth = image.getWidth();
        int nHeight = image.getHeight();
        // The pixel count drives the loop, so the array from getArray8 must hold at least
        // width*height bytes.
        int nPixels = nWidth * nHeight;

        // Any byte value 0..255 may occur, so fewer than 256 bins is rejected; a longer array is
        // accepted and fully zeroed, and its bins above 255 stay 0.
        if (histogram.length < 256) {
            return false;
        }

        // 0-tos visus histogrammas kanālus;
        for (int n = 0; n < histogram.length; n++) {
            histogram[n] = 0;
        }

        int val;
        // Saskaita katra pikseļa krāsas vērtību kanālā;
        for (int n = 0; n < nPixels; n++) {
            // Masking turns the signed byte into 0..255: byte -1 counts in bin 255 rather than
            // indexing -1.
            val = (int) (arrImage[n] & 0xff);
            histogram[val]++;
        }
        return true;
    }


    /**
     * Uzaprēķina 8 bitu attēla pikseļu krāsu histogrammu.
     * Iekļaujot lookup tabulu, no 16bitu attēla tiek iegūts normālais 8bitu histogramma.
     *
     * @param image    Attēls.
     * @param lookup   Lookup tabula; ja tā ir <code>null</code> vai par īsu, tiek izveidota jauna.
     * @param histogram  Saskaita visus pilsēļus kādā pikseļu krāsā. Masīva i-tā šūna atbilst krāsas i vērtībai.
     * @return <code>null</code> ja neizdevas uzrēķināt histogrammu, histogramma pretējā gadījumā.
     */
    public static int[] getHistogram16_8(BufferedImage image, int[] lookup, final int[] histogram) {
        // Returns null only when ImageTools cannot supply a 16-bit array; otherwise the result
        // comes from the array overload.
        short[] arrImage16 = ImageTools.getArray16(image);
        if (arrImage16 == null) {
            return null;
        }
        return getHistogram16_8(arrImage16, lookup, histogram);
    }




    /**
     * Uzaprēķina 8 bitu attēla pikseļu krāsu histogrammu.
     * Iekļaujot lookup tabulu, no 16bitu attēla tiek iegūts normālais 8bitu histogramma.
     *
     * @param arrImage16    Attēla pikseļu vērtības.
     * @param lutTable   Lookup tabula; ja tā ir <code>null</code> vai par īsu, tiek izveidota jauna.
     * @param histogram  Saskaita visus pilsēļus kādā pikseļu krāsā. Masīva i-tā šūna atbilst krāsas i vērtībai.
     * @return 8 bitu histogramma.
     */
    public static int[] getHistogram16_8(short[] arrImage16, int[] lutTable, int[] histogram) {
        // 12 bitu vērtības uz 0..255 (255/4095)
        double scale = 0.06227106227106227;
        int nBins = 256;

        // Histogrammas parametrs ir neobligāts
        if (histogram != null && histogram.length >= nBins) {
            // 0-tos visus histogrammas kanālus;
            for (int n = 0; n < histogram.length; n++) {
                histogram[n] = 0;
            }
        }
        else {
            // A null or too-short histogram is replaced by a new array, so callers must use the
            // returned array rather than the one they passed.
            histogram = new int[nBins];
        }

        int val;

        // Only MinMax[1], the maximum, is used: one value above 4095 switches the whole image to
        // the 16-bit table and scale.
        int[] MinMax = ImageStatistics.getMinMax16(arrImage16);

        // Limitēšana 16/12 bitiem
        int nLutSize = 4096; // 12bit tabula;
        // Example: with a maximum of 3000 the 4096-entry table is kept and raw 2048 goes to bin
        // (int)(2048*255/4095) = 127; with a maximum of 40000 the 65536-entry table is used and
        // raw 40000 goes to bin (int)(40000*255/65535) = 155.
        if (MinMax[1] > 4095) { // palielina izmēru līdz 16bitiem tabulā;
            // 16 bitu vērtības uz 0..255 (255/65535)
            scale = 0.0038910505836575876;
            nLutSize = 65536;
        }

        // Ja lookup vēl nav uzbūvēts vai tā izmērs ir par mazu
        int n=0;
        // A null or short lutTable is replaced by a local array that is not returned, so the
        // caller only sees the table when it passed one large enough.
        if (lutTable == null || lutTable.length < nLutSize) {
            lutTable = new int[nLutSize];
        }
        // The table is refilled on every call, overwriting whatever the caller's array held in the
        // first nLutSize entries.
        for (n = 0; n < nLutSize; n++) {
            lutTable[n] = (int) ((double)n * scale);
        }

        // Saskaita katra pikseļa krāsas vērtību kanālā
        for (n = 0; n < arrImage16.length; n++) {
            // Masking with 0xffff reads the short as unsigned, so a stored value such as 50000
            // indexes entry 50000 instead of a negative index.
            val = (int) (arrImage16[n] & 0xffff);
            histogram[lutTable[val]]++;
        }

        return histogram;
    }



    /**
     * Counts raw values into 4096 bins with no scaling, so every value in arrImage16, read as
     * unsigned, must be below the histogram length or the increment throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] getHistogram12(short[] arrImage16, int[] histogram ) {

        int nBins = 4096; // 12bit tabula;

        if (histogram == null || histogram.length < nBins) {
            histogram = new int[nBins];
        }

        int val;
        int n=0;
        // Zeroing covers the whole array, including any bins past 4095 in a longer caller-supplied
        // array.
        for (n = 0; n < histogram.length; n++) {
            histogram[n] = 0;
        }

        for (n = 0; n < arrImage16.length; n++) {
            val = (int) (arrImage16[n] & 0xffff);
            histogram[val]++;
        }

        return histogram;
    }

    /**
     * @description  Uzrēķina pikseļu vērtību histogrammu no vairākiem datu masīviem.
     * @param data Pikseļu vērtības.
     * @param binCount Histogrammas šūnu skaits.
     * @param cutOffMinValue Apakšējā robeža (netiek ieskaitīta, ne mazāka par 0).
     * @param cutOffMaxValue Augšējā robeža (netiek ieskaitīta, ne lielāka par 4095).
     * @return <code>null</code> ja dati nav doti, histogramma pretējā gadījumā.
     */

    public static int[] getHistogram(short[][] data, int binCount,
                                     int cutOffMinValue,
                                     int cutOffMaxValue) {

        // A null outer array returns null; each inner array (frame) is dereferenced directly, so
        // it must be non-null.
        if (data == null) {
            return null;
        }

        int fcutOffMinValue = cutOffMinValue;
        if (cutOffMinValue < 0) {
            fcutOffMinValue = 0;
        }
        int fcutOffMaxValue = cutOffMaxValue;

        // Both bounds are clamped and exclusive: with min -5 and max 5000 they become 0 and 4095,
        // so only values 1..4094 are counted.
        if (cutOffMaxValue > 4095) {
            fcutOffMaxValue = 4095;
        }

        // Values index bins directly, so binCount must exceed the largest value that passes the
        // bounds.
        int[] histData = new int[binCount];
        // 0-tos visus histogrammas kanālus;
        for (int i = 0; i < binCount; i++) {
            histData[i] = 0;
        }

        int d=0;

        for (int i=0; i<data.length; i++) {
            int datailen = data[i].length;
            for (int j=0; j<datailen; j++) {
                // The short is widened with its sign, so stored values above 32767 become
                // negative, fail d > fcutOffMinValue and are never counted.
                d = (int) data[i][j];
                // Skaita tikai vērtības starp abām robežām
                if (d > fcutOffMinValue) {
                if (d < fcutOffMaxValue) {
                    histData[d]++;
                }}
            } // pixel
        } // frame

        return histData;
    } // getHistogram


    /**	 * @description Atrod histogrammas masas centra punktu - indeksu, kurā
     * kumulatīvā masa pārsniedz pusi no kopējās masas.
     *
     * @param histData Vertical Profile
     * @return Masas centra punkta indekss
     */
    public static int getHistogramMassPoint(int [] histData) {
        long totalCount = 0;
        long totalMass  = 0;

        for (int i = 0; i < histData.length; i++) {
            totalCount +=  Math.abs(histData[i]);
            // Each bin's weight is its count times index+1, so bin 0 still adds mass; absolute
            // values make negative entries count as positive mass.
            totalMass += (long) (Math.abs(histData[i]) * (i + 1));
        } // End of FOR

        RxLogWriter.LOG.debug("\ngetHistogramMassPoint: totalMass=" + totalMass + "  totalCount= " + totalCount );
        int massPoint = 0;
        int i = 0;
        long curMass = 0;
        long curMassPrev = 0;
        for (i = 0; i < histData.length; i++) {
            curMassPrev = curMass;
            curMass +=  (Math.abs(histData[i] * (i + 1)));

            // Attālums līdz pusei no kopējās masas pašreizējā un iepriekšējā punktā
            int d = (int) Math.abs((totalMass / 2) - curMass);
            int dPrev = (int) Math.abs((totalMass / 2) - curMassPrev);

            // Stops at the first bin whose cumulative mass exceeds half the total and picks that
            // bin or the previous one, whichever is closer to half. Example {1,1,2}: masses 1,2,6,
            // total 9, half 4; at i=2 the running mass is 9 with d=5 and dPrev=1, so the result is
            // 1.
            if (curMass > totalMass / 2) {
                if (dPrev < d) {
                    massPoint = i - 1;
                }
                else {
                    massPoint = i;
                }
                break;
            } // End of IF
        }
        // Stays 0 when no bin passes half, as for an empty or all-zero histogram.
        return massPoint;
    }



    /**	 * @description Pieņem vienu vertikālu vektoru 1d short array
     * un atrod tā masas centra punktu.
     * @param histVerticalSlice 1d short array vert.slice
     * @return Masas centra punkta indekss
     */
    public static int getHistogramMassPoint(short[] histVerticalSlice) {
        // A null slice gives 0, the same result as an empty histogram.
        if (histVerticalSlice == null) {
            return 0;
        }

        int[] array = new int[histVerticalSlice.length];
        for (int i=0; i<histVerticalSlice.length; i++) {
            // Values are read as unsigned 0..65535 before weighting.
            array[i] = (int) (histVerticalSlice[i] & 0xffff);
        }
        return getHistogramMassPoint(array);
    }



    /**	 * @description Variants double masīvam; vērtības tiek nogrieztas līdz int.
     * @param histVerticalSlice double masīvs
     * @return Masas centra punkta indekss
     */
    public static int getHistogramMassPoint(double [] histVerticalSlice) {
        if (histVerticalSlice == null) {
            return 0;
        }

        int[] array = new int[histVerticalSlice.length];
        for (int i=0; i<histVerticalSlice.length; i++) {
            // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2, which then counts
            // as mass 2 through Math.abs.
            array[i] = (int) (histVerticalSlice[i]);
        }
        return getHistogramMassPoint(array);
    }

    /**	 * @description Variants līknei; izmanto punktu Y vērtības.
     * @param curve Līknes punkti
     * @return Masas centra punkta indekss
     */

    public static int getHistogramMassPoint(LinkedList<Point> curve) {

        // Only y values are used; a point's position in the list serves as its bin index, and its
        // x is ignored.
        int[] array = new int[curve.size()];
        for (int i=0; i<curve.size(); i++) {
            array[i] = curve.get(i).y;
        }
        return getHistogramMassPoint(array);

    } // 	getHistogramMassPoint



    /**
     * @description  Atrod histogrammas pikseļu skaitu dotajos procentos no minimālās vērtības un maksimālās vērtības.
     * Ir nepieciešams noderēgs lai atlasītu/sagrieztu ļoti tumšo un ļoti gaišo kādrā pikseļu skaitu.
     *
     * @param histogram Histogramma. Masīva šūnās glabājas pilsēļu skaits,
     * kuri atbilst šūnas indeksam vienā pikseļu krāsā.
     * @param dPctMin Minimālas vērtības saskaitāmo pikseļu īpatsvars, no kopējā pikseļu skaita (0.0f līdz 1.0f).
     * @param dPctMax Maksimālas vērtības saskaitāmo pikseļu īpatsvars, no kopējā pikseļu skaita (0.0f līdz 1.0f).
     * @return Masīva sākuma un masīva beigu indekss.
     */

    public static int[] getMinMaxValByPct(int[] histogram, double dPctMin, double dPctMax) {
        int n;
        int nMinIdx = 0;
        int nMaxIdx = 0;
        double dSum;

        // Uzrēķina histogrammas summu.
        dSum = 0f;
        for( n = 0; n < histogram.length; n++) {
            dSum += histogram[n];
        }

        // The fractions become pixel counts: a total of 1000 with dPctMin 0.01 gives a threshold
        // of 10.
        dPctMin *= dSum;
        dPctMax *= dSum;

        // Meklē sākuma un beigu indeksus;
        dSum = 0f;
        // Bins are added from index 1 until the running sum reaches the threshold, and nMinIdx is
        // the last bin added. Example {5,3,4,2,6}, total 20, dPctMin 0.2 gives threshold 4: bin 1
        // adds 3, bin 2 adds 4, then 7 >= 4 stops, so nMinIdx is 2. A threshold of 0 leaves
        // nMinIdx at 0.
        for( n = 1; n < histogram.length - 1; n++) {
            if( dSum >= dPctMin ) break;
            dSum += histogram[n];
            nMinIdx = n;
        }

        dSum = 0f;
        nMaxIdx = histogram.length - 1;
        // Scans down from the last bin and never reaches nMinIdx, so nMaxIdx > nMinIdx whenever
        // the histogram has more than one bin; in the example above, dPctMax 0.2 stops after bin 4
        // adds 6, giving 4.
        for( n = histogram.length - 1; n > nMinIdx; n-- ) {
            if( dSum >= dPctMax ) break;
            dSum += histogram[n];
            nMaxIdx = n;
        }

        int[] minmax = {nMinIdx,nMaxIdx};
        return minmax;
    } // getMinMaxValByPct


    /**	 * @description Uzlabo attēla kontrastu ap doto atskaites punktu.
     * @param image Ienākošais attēls
     * @param bitsPerPixel Bitu skaits vienā pikselī (8, 12, 16, 24 vai 32)
     * @param refPoint Atskaites punkts attēlā
     * @return Uzlabotais attēls vai ienākošais attēls, ja to nevar apstrādāt
     */
    public static BufferedImage getOptimizeContrastImage(BufferedImage image, int bitsPerPixel,
                                                         final Point refPoint) {

        // An invalid point returns the input unchanged, whereas the 8-bit and 16-bit variants
        // return null for it.
        if (refPoint == null || refPoint.x < 0 || refPoint.y < 0 ) {
            return image;
        }

        BufferedImage image1 = image;

        // A null image is logged and returned as null.
        if (image != null) {
            switch (bitsPerPixel) {

                case 8: {
                    image1 = getOptimizeContrastImage8(image, refPoint);
                } // 8bits;
                break;

                case 12:
                case 16: {
                    image1 = getOptimizeContrastImage16(image, refPoint);
                } // 16bit
                break;


                case 24:
                case 32: {
                    BufferedImage YUV[] = {null, null, null};
                    BufferedImage YUV0 = null;
                    BufferedImage RGB = null;

                    // Colour images are split into three planes and only the first plane (Y) is
                    // contrast-adjusted; the other two pass through unchanged before the planes
                    // are recombined.
                    YUV = ImageTools.convertToYUV(image);

                    // Y kanālam pielieto automātisko kontrasta noregulēšanu;
                    YUV0 = getOptimizeContrastImage8(YUV[0], refPoint);

                    // Keeps the original Y plane if the 8-bit path returns null.
                    if (YUV0 != null) YUV[0] = YUV0;
                    RGB = ImageTools.convertFromYUV(YUV[0], YUV[1], YUV[2]);

                    image1 = RGB;

                } // end of 24/32;

                break;

                // Unsupported depths are logged and the input image is returned unchanged.
                default:
                    RxLogWriter.LOG.debug("getOptimizeContrastImage - failed, uncompatible image");
                    break;
            }
        }
        else {
            RxLogWriter.LOG.debug("getOptimizeContrastImage - failed, uncompatible image");
        }
        return image1;
    } // getOptimizeContrastImage



    /**	 * @description Uzlabo 8 bitu attēla kontrastu ap doto atskaites punktu.
     * @param image Ienākošais attēls
     * @param refPoint Atskaites punkts attēlā
     * @return Apstrādātais 8 bitu attēls vai <code>null</code>, ja punkts nav derīgs
     */
    public static BufferedImage getOptimizeContrastImage8(BufferedImage image, Point refPoint) {
        if (refPoint == null || refPoint.x < 0 || refPoint.y < 0 ) {
            return null;
        }

        BufferedImage destTemp = null;

        // Izveido attēla kopiju
        destTemp = ImageTools.deepCopy(image);
        int nWidth = destTemp.getWidth();
        int nHeight = destTemp.getHeight();

        // ====== Definē izmantoto pelēko vērtību laukumu : 255 +1 vērtības ;
        short maxGrayValue = 255;
        // All edits below go through pixArray while destTemp is returned, so the result relies on
        // this array being the copy's own pixel storage.
        byte[] pixArray = ImageTools.getContiguousArray8(destTemp);
        // A 5x5 window centred on the reference point: point (10,10) covers x and y 8..12.
        Rectangle roi = new Rectangle(refPoint.x-2, refPoint.y-2, 5, 5);
        short nRefGray = (short) (ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth,nHeight), roi));


        short[] lutPixels = new short[maxGrayValue+1];
        // Fills one output value for each gray level 0..maxGrayValue, driven by the reference
        // mean.
        Lut.calcOptimContrastLut(maxGrayValue, lutPixels, nRefGray, true);

        short val = 0;
        for (int i=0; i<nHeight; i++) {
            for (int j=0; j<nWidth; j++ ) {

                // Pārveido tikai pikseļus, kas tumšāki par atskaites vērtību
                val  = (short)(pixArray[i*nWidth + j] & 0xff);

                // Only pixels darker than the reference mean are remapped; brighter ones keep
                // their value.
                if (val < nRefGray) {
                    pixArray[i*nWidth + j]  = (byte) (lutPixels[val] );
                }
            } // for
        } // for


        //============================================
        // Pārbīda vērtības tā, lai ROI vidējā vērtība nonāk diapazona vidū
        short nAvgVal = (short) (ImageStatistics.getMeanROI8(pixArray, new Dimension(nWidth,nHeight), roi));

        lutPixels = new short[maxGrayValue+1];
        short nVal = 0;
        // Example: a window mean of 90 after the first pass gives 127 - 90 = 37, so every value
        // rises by 37 and anything above 218 clamps at 255.
        short nDiff = (short)((maxGrayValue/2) - nAvgVal);
        for (short n = 0; n <= maxGrayValue; n ++) {
            nVal = (short)(n + nDiff);
            // Clamping keeps each entry within 0..255, so the later byte cast never wraps.
            if (nVal < 0) nVal = 0;
            else if (nVal > maxGrayValue) nVal = maxGrayValue;
            lutPixels[n] = nVal;
        }


        for (int i=0; i<nHeight; i++) {
            for (int j=0; j<nWidth; j++ ) {

                val = (short)(pixArray[i*nWidth + j]& 0xff);
                // The second pass applies the shift to every pixel, not only the darker ones.
                pixArray[i*nWidth + j]  = (byte) (lutPixels[val] );
            } // for
        } // for


    return destTemp;
    } // getOptimizeContrastImage8




   /**
 * @description Uzlabo 12/16 bitu attēla kontrastu ap doto atskaites punktu.
 * @param image Ienākošais attēls
 * @param refPoint Atskaites punkts attēlā
 * @return Apstrādātais 16 bitu attēls vai <code>null</code>, ja punkts nav derīgs
 */

    public static BufferedImage getOptimizeContrastImage16(BufferedImage image, Point refPoint) {
        if (refPoint == null || refPoint.x < 0 || refPoint.y < 0 ) {
            return null;
        }

        BufferedImage destTemp = null;

        // Izveido attēla kopiju
        destTemp = ImageTools.deepCopy(image);
        int nWidth = destTemp.getWidth();
        int nHeight = destTemp.getHeight();

        // ====== Definē izmantoto pelēko vērtību laukumu : 4095 +1 vērtības ;
        short maxGrayValue = 4095;
        // The tables have 4096 entries and pixels are read as signed shorts, so every pixel must
        // lie in 0..4095 to index them.
        short[] pixArray = ImageTools.getContiguousArray16(destTemp);

        Rectangle roi = new Rectangle(refPoint.x - 2, refPoint.y-2, 5, 5);
        short nRefGray = (short)(ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth,nHeight), roi));

        short[] lutPixels = new short[maxGrayValue+1];
        Lut.calcOptimContrastLut(maxGrayValue, lutPixels, nRefGray, true);

        short val = 0;
        for (int i=0; i<nHeight; i++) {
            for (int j=0; j<nWidth; j++ ) {

                // Pārveido tikai pikseļus, kas tumšāki par atskaites vērtību
                val = pixArray[(i*nWidth + j)];
                if (val < nRefGray) {
                    pixArray[i*nWidth + j]  = (short) (lutPixels[val] );
                }
            } // for
        } // for

        //============================================
        // Pārbīda vērtības tā, lai ROI vidējā vērtība nonāk diapazona vidū
        short nAvgVal = (short)(ImageStatistics.getMeanROI16(pixArray, new Dimension(nWidth,nHeight), roi));

        lutPixels = new short[maxGrayValue+1];
        short nVal = 0;
        // Example: a window mean of 1000 gives 2047 - 1000 = 1047 as the shift, and values above
        // 3048 clamp at 4095.
        short nDiff = (short)((maxGrayValue/2) - nAvgVal);
        for (short n = 0; n <= maxGrayValue; n ++) {
            nVal = (short)(n + nDiff);
            if (nVal < 0) nVal = 0;
            else if (nVal > maxGrayValue) nVal = maxGrayValue;
            lutPixels[n] = nVal;
        }

        for (int i=0; i<nHeight; i++) {
            for (int j=0; j<nWidth; j++ ) {

                val = pixArray[(i*nWidth + j)];
                // Second pass: shifts and clamps every pixel, not only those below the reference
                // mean.
                pixArray[i*nWidth + j]  = (short) (lutPixels[val] );
                } // for
        } // for

  return destTemp;
    }



} // Histogram
