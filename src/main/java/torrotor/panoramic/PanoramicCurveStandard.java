/*
 * Supplies symmetric panoramic-curve control points in millimetres for three curve shapes and
 * turns them into pixel control points for a volume. Each create method takes a 13-point set with
 * long ends and lets clipToVolumeSize drop end pairs according to the larger volume extent.
 * alignToVolume then divides the points by the getScale2 factor and offsets them into the image.
 * alignToPoint and addExtCurvePoints move an already built curve so that its minimum-Y point
 * matches a target; addExtCurvePoints also merges in the 19-point set through PanoramicFit. The
 * getters build new arrays on every call, so no state is shared between calls.
 */
package torrotor.panoramic;

import java.awt.Point;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.types.VolumePosition;

/**
 * This class contains standard panoramic curve control points (in mm) and
 * helpers that scale and align them to a panoramic volume described by
 * VolumePosition.
 *
 * Different standard curves are defined for the standard panoramic volume, the vertical
 * pano volume and the box volume.
 *
 * For every curve there are kept 4 variants with different number of
 * points (Ext - 19 points, base - 13 points, 7Ext - 13 points, 7 - 9 points).
 * The Ext variants include the longer straight parts at the curve ends.
 *
 * For small volumes the curve ends are clipped; the program decides by analysing
 * the VolumePosition parameters how many points are kept.
 */
public class PanoramicCurveStandard {

    private static final boolean Debug=false;

    /**
     * Above this width in either axis a volume is wide, and clipToVolumeSize then returns the
     * curve unclipped.
     */
    private static final int WIDE_VOLUME_SIZE=95;   // min width in mm of a wide volume
    private static final int WIDE20_VOLUME_SIZE=200;// min width in mm of a wide20 volume
    /**
     * Clipping in clipToVolumeSize counts from this width: every 8 mm beyond it keeps one more
     * point at each curve end.
     */
    private static final int SMALL_VOLUME_SIZE=71;  // max width in mm of a small volume


    /**
     * Check if this is a wide panoramic volume
     *
     * @return true/false
     */
    public static boolean isWideVolume(VolumePosition pos) {

        // Either axis is enough: 501 pixels of 0.2 mm give 100.2 mm, above 95, so a 501 x 300
        // volume is wide even though its Y side is only 60 mm.
        if( ((double)pos.sizeX * pos.pixelSize > WIDE_VOLUME_SIZE) ||
            ((double)pos.sizeY * pos.pixelSize > WIDE_VOLUME_SIZE)) {

            RxLogWriter.LOG.debug("isWideVolume: YES width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
            return true;
        }

        RxLogWriter.LOG.debug("isWideVolume: NO width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
        return false;
    }


    /**
     * Check if this is a wide20 panoramic volume
     *
     * @return true/false
     */
    public static boolean isWide20Volume(VolumePosition pos) {

        // Same either-axis test with 200 mm, so every wide20 volume is also wide; 1001 pixels of
        // 0.2 mm give 200.2 mm.
        if( ((double)pos.sizeX * pos.pixelSize > WIDE20_VOLUME_SIZE) ||
                ((double)pos.sizeY * pos.pixelSize > WIDE20_VOLUME_SIZE)) {

            RxLogWriter.LOG.debug("isWide20Volume: YES width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
            return true;
        }

        RxLogWriter.LOG.debug("isWide20Volume: NO width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
        return false;
    }

    /**
     * Check if this is a small panoramic volume
     *
     * @return true/false
     */
    public static boolean isSmallVolume(VolumePosition pos) {

        // Either axis below 71 mm makes the volume small, so a 60 x 100 mm volume is both small
        // and wide.
        if( ((double)pos.sizeX * pos.pixelSize < SMALL_VOLUME_SIZE) ||
            ((double)pos.sizeY * pos.pixelSize < SMALL_VOLUME_SIZE)) {

            RxLogWriter.LOG.debug("isSmallVolume: YES width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
            return true;
        }

        RxLogWriter.LOG.debug("isSmallVolume: NO width " + (double)pos.sizeX*(double)pos.pixelSize + " mm");
        return false;
    }


    /**
     * Base standard curve: 13 points symmetric about X = 0, with the vertex at (0,0) and Y growing
     * toward the ends. It is returned as an {X, Y} pair of double[] built fresh on each call, so
     * callers may change the arrays.
     */
    public static  Object[]  getStandardCtrlPoints() {

        double[] X = new double[]
                {-30.17, -25.84, -23.24, -19.79, -15.02, -8.82,
                    0,      8.82,  15.02,  19.79,  23.24,  25.84,  30.17};
        double[] Y = new double[]
               { 44.96,  34.49,  25.37,  15.55,   7.58,   2.24,
                    0,      2.24,   7.58,  15.55,  25.37,  34.49,  44.96};

        return new Object[] {X, Y} ;
    }


    /**
     * The base curve plus three outer points per side, reaching 52.71 mm across and 104.24 mm in
     * Y; addExtCurvePoints uses this 19-point set.
     */
    public static  Object[]  getStandardCtrlPointsExt() {

        double[] X = new double[]
                {-52.71, -45.56, -34.71, -30.17, -25.84, -23.24, -19.79, -15.02,  -8.82,
                    0,      8.82,  15.02,  19.79,  23.24,  25.84,  30.17,  34.71,  45.56,  52.71};

        double[] Y = new double[]
              {104.24,  73.92,  53.07,  44.96,  34.49,  25.37,  15.55,   7.58,   2.24,
                    0,      2.24,   7.58,  15.55,  25.37,  34.49,  44.96,  53.07,  73.92, 104.24};

        return new Object[] {X, Y} ;
    }


    /**
     * Nine points: every other inner base point plus the first outer pair of the Ext set.
     */
    public static  Object[]  getStandardCtrlPoints7() {

        double[] X = new double[]
                {-34.71, -30.17, -23.24, -15.02,   0.00,  15.02,  23.24,  30.17,  34.71};

        double[] Y = new double[]
                {53.07,  44.96,  25.37,   7.58,      0,   7.58,  25.37,  44.96,  53.07};

        return new Object[] {X, Y} ;
    }


    /**
     * The 9-point set with the two outermost Ext points added per side, giving 13 points;
     * createStandardCtrlPoints starts from it, and clipping can remove end pairs down to 7.
     */
    public static  Object[]  getStandardCtrlPoints7Ext() {

        double[] X = new double[]
                {-52.71, -45.56, -34.71, -30.17, -23.24, -15.02,      0,  15.02,  23.24,  30.17,  34.71,  45.56,  52.71};

        double[] Y = new double[]
               {104.24,  73.92,  53.07,  44.96,  25.37,   7.58,      0,   7.58,  25.37,  44.96,  53.07,  73.92, 104.24};

        return new Object[] {X, Y} ;
    }



    /**
     * Vertical-volume shape: the same end points (±30.17, ±25.84) as the standard curve but
     * different inner points, so only the bottom of the arch differs.
     */
    public static  Object[]  getStandardVCtrlPoints() {

        double[] X = new double[]
               {-30.17, -25.84, -22.70, -18.62, -13.78, -8.28,    0,     8.28, 13.78,  18.62, 22.70,  25.84,  30.17};
        double[] Y = new double[]
               { 44.96,  34.49,  25.70,  16.62,   9.29,  3.69,    0,     3.69,  9.29,  16.62, 25.70,  34.49,  44.96};
        return new Object[] {X, Y} ;
    }


    /**
     * 19-point variant of the vertical shape, sharing the standard Ext outer points.
     */
    public static  Object[]  getStandardVCtrlPointsExt() {

        double[] X = new double[]
               {-52.71, -45.56, -34.71, -30.17, -25.84, -22.70, -18.62, -13.78, -8.28,    0,     8.28, 13.78,  18.62, 22.70,  25.84,  30.17,  34.71,  45.56,  52.71};
        double[] Y = new double[]
               {104.24,  73.92,  53.07,  44.96,  34.49,  25.70,  16.62,   9.29,  3.69,    0,     3.69,  9.29,  16.62, 25.70,  34.49,  44.96,  53.07,  73.92, 104.24};
        return new Object[] {X, Y} ;
    }


    /**
     * 9-point vertical variant, picked the same way as getStandardCtrlPoints7.
     */
    public static  Object[]  getStandardVCtrlPoints7() {

        double[] X = new double[]
               {-34.71, -30.17, -22.70, -13.78,  0.00, 13.78, 22.70, 30.17, 34.71};
        double[] Y = new double[]
               {53.07, 44.96, 25.70,  9.29,       0,  9.29, 25.70, 44.96, 53.07};

        return new Object[] {X, Y} ;
    }


    /**
     * 13-point vertical set used by createStandardVCtrlPoints.
     */
    public static  Object[]  getStandardVCtrlPoints7Ext() {

        double[] X = new double[]
               {-52.71, -45.56, -34.71, -30.17, -22.70, -13.78,      0, 13.78, 22.70, 30.17, 34.71, 45.56,  52.71};
        double[] Y = new double[]
               {104.24,  73.92,  53.07,  44.96,  25.70,   9.29,      0,  9.29, 25.70, 44.96, 53.07, 73.92,  104.24};
        return new Object[] {X, Y} ;
    }


    /**
     * Box-volume shape: the standard end points (±30.17, ±25.84, ±23.24) with a flatter bottom,
     * where the point at ±9.17 mm has a Y of only 1.31 mm.
     */
    public static  Object[]  getStandardBoxCtrlPoints() {

        double[] X = new double[]
                { -30.17,  -25.84,  -23.24,  -20.16,  -16.20,  -9.17,        0,    9.17,  16.20,  20.16,   23.24,   25.84, 30.17 };
        double[] Y = new double[]
                { 44.96,   34.49,   25.37,   15.22,    5.96,    1.31,        0,    1.31,    5.96,   15.22,   25.37, 34.49,  44.96};
        return new Object[] {X, Y} ;
    }


    /**
     * 19-point box variant with the shared Ext outer points.
     */
    public static  Object[]  getStandardBoxCtrlPointsExt() {

        double[] X = new double[]
                { -52.71,  -45.56,  -34.71,  -30.17,  -25.84,  -23.24,  -20.16,  -16.20,  -9.17,        0,    9.17,  16.20,  20.16,   23.24,   25.84, 30.17,   34.71,   45.56,  52.71};
        double[] Y = new double[]
                { 104.24,  73.92,   53.07,   44.96,   34.49,   25.37,   15.22,    5.96,    1.31,        0,    1.31,    5.96,   15.22,   25.37, 34.49,  44.96,  53.07,  73.92,  104.24};
        return new Object[] {X, Y} ;
    }


    /**
     * 9-point box variant, picked like the other 7 sets.
     */
    public static  Object[]  getStandardBoxCtrlPoints7() {

        double[] X = new double[]
                { -34.71,  -30.17,  -23.24,  -16.20,        0,   16.20,  23.24,   30.17,  34.71};
        double[] Y = new double[]
                { 53.07,   44.96,   25.37,    5.96,        0,    5.96,   25.37,  44.96,  53.07};

        return new Object[] {X, Y} ;
    }


    /**
     * 13-point box set used by createStandardBoxCtrlPoints.
     */
    public static  Object[]  getStandardBoxCtrlPoints7Ext() {

        double[] X = new double[]
                { -52.71,  -45.56,  -34.71,  -30.17,  -23.24,  -16.20,        0,   16.20,  23.24,   30.17,  34.71,   45.56,  52.71};
        double[] Y = new double[]
                { 104.24,   73.92,   53.07,   44.96,   25.37,    5.96,        0,    5.96,   25.37,  44.96,  53.07,  73.92,  104.24};

        return new Object[] {X, Y} ;
    }




    /**
     * Creates the standard curve from the 7Ext points, clipped to the volume size,
     * and aligns it to a specific panoramic volume.
     *
     * @param pos
     * @return
     */
    public static LinkedList<Point> createStandardCtrlPoints(VolumePosition pos) {

        double[] X = new double[]{};
        double[] Y = new double[]{};
        Object[] points = new Object[]{};

        //  7 point curve only !!!
        points = clipToVolumeSize(pos, getStandardCtrlPoints7Ext());
        // For an 80 mm volume the set shrinks from 13 to 11 points before alignToVolume maps it to
        // pixels; the V and Box create methods differ only in the point set they start from.
        X = (double[])points[0];
        Y = (double[])points[1];

        return alignToVolume(X, Y, pos);
    }



    /**
     * Returns adjusted to panoramic view size standard curve
     *
     * @param pos           - panoramic volume parameters
     * @param input_points  - ctrl points for an extended panoramic curve
     * @return              - ctrl points with the curve edges clipped for smaller volumes
     */
    private static Object[] clipToVolumeSize(VolumePosition pos, Object[] input_points) {

        double X[] = new double[]{};
        double Y[] = new double[]{};


        //
        // keep the standard panoramic view size
        //
        if( Math.max ((double)pos.sizeX*pos.pixelSize, (double)pos.sizeY*pos.pixelSize) >WIDE_VOLUME_SIZE){
            // The same array objects are returned, not copies; the create methods here only read
            // them.
            return input_points;
        }


        X = (double[])input_points[0];
        Y=(double[])input_points[1];



        // Together with the factor 3 below, each 8 mm of width above 71 mm keeps one more point
        // per end.
        double divisor=24;

        //
        // calculate how many points must be clipped at the curve edges
        //
        double diff=  (Math.max( (double)pos.sizeX*pos.pixelSize, (double)pos.sizeY*pos.pixelSize)-(double)SMALL_VOLUME_SIZE) / divisor ;
        diff*=3.0;
        // Worked values, with the cast truncating toward zero: a 60 mm maximum width gives diff
        // -1.375 and idiff 3; 75 mm gives 0.5 and idiff 2; 80 mm gives 1.125 and idiff 1; 90 mm
        // gives 2.375 and idiff 0.
        int idiff= 2 - (int)diff;



        // Widths of 63 mm or less make idiff 3 or more; for example, 50 mm gives diff -2.625 and
        // idiff 4 before this cap. The cap keeps at least 7 of 13 points.
        if(idiff>3)
            idiff=3; // max cropping allowed

        // idiff points are dropped from each end, which keeps the curve symmetric: a 75 mm volume
        // keeps 13 - 2*2 = 9 points.
        int newlen = (X.length - idiff*2);
        Object[] output_points = new Object[]{new double[newlen],new double[newlen]};
        for(int i=0; i<newlen; i++){
            ((double[])output_points[0])[i]=X[i+idiff];
            ((double[])output_points[1])[i]=Y[i+idiff];
        }

        return output_points;
    }






    /**
     * Creates the vertical standard curve from the 7Ext points, clipped to the
     * volume size, and aligns it to a specific panoramic volume.
     *
     * @param pos
     * @return
     */
    public static LinkedList<Point> createStandardVCtrlPoints(VolumePosition pos) {

        double[] X = new double[]{};
        double[] Y = new double[]{};
        Object[] points = new Object[]{};

        //  7 point curve
        points = clipToVolumeSize(pos, getStandardVCtrlPoints7Ext());
        X = (double[])points[0];
        Y = (double[])points[1];

        return alignToVolume(X, Y, pos);
    }




    public static LinkedList<Point> createStandardBoxCtrlPoints(VolumePosition pos) {

        double[] X = new double[]{};
        double[] Y = new double[]{};
        Object[] points = new Object[]{};

        //  7 point curve
        points = clipToVolumeSize(pos, getStandardBoxCtrlPoints7Ext());
        X = (double[])points[0];
        Y = (double[])points[1];

        return alignToVolume(X, Y, pos);
    }



    /*
     * Returns scalling factor for the standard curve, relative to a 501 pixel
     * volume with 0.154 mm pixels.
     */
    public static double getScale1(VolumePosition pos) {

        // Depends only on the smaller pixel count, not on pixelSize: 501 pixels give 0.154, and
        // 334 pixels give about 0.231.
        double coef = 0.154/( Math.min(pos.sizeX, pos.sizeY)/501.0);

        return coef;
    }



    /**
     * Returns scalling factor for the standard curve. The standard curve image dimension
     * is ~60 pixels and its width is about 52mm
     *
     * @param pos - volume parameters containing pixelsize
     * @return    - scaling factor for the standard curve image
     *
     */
    public static double getScale2(VolumePosition pos) {

        double curveWidthPixels = 60.0;         //standard curve is 60px wide
        double curveWidthMM     = 52.0;         //standard curve is 52mm wide

        // Dividing a mm coordinate by this gives pixels at 52/60 of true scale. With 0.2 mm pixels
        // coef is 0.2308, so 30.17 mm maps to 130.7 px instead of 150.85.
        double coef = (curveWidthPixels/curveWidthMM) * pos.pixelSize;

        return coef;
    }



    /*
     *  Aligns the standard curve to a given volume image.
     */
    public static LinkedList<Point> alignToVolumeOld(double[] X, double[] Y, VolumePosition pos) {


        RxLogWriter.LOG.debug("PanoramicCurve size:");

        LinkedList<Point> ctrlPoints = new LinkedList<Point>();

        double coef1 = 0.154/( pos.sizeX/501.0 ) * (0.154/pos.pixelSize);
        double coef2 = 0.154/( pos.sizeX/501.0 );
        double coef3 = (100.0/(60.0/pos.pixelSize));
        double coef4 = 1.1538461538461537 * pos.pixelSize;   // (60/52) * pixelSize

        RxLogWriter.LOG.debug("alignToVolume: SizeX :" + pos.sizeX + " Pixel " + pos.pixelSize + "  coef1: " + coef1
                + "  coef2: " + coef2 + "  coef3: " + coef3);
        // The logged box width is 60 / coef4 * pixelSize, which reduces to 52 mm for any pixel
        // size.
        RxLogWriter.LOG.debug("alignToVolume:  coef4: " + coef4 + " pano box mm:" + 60.0 / coef4 * pos.pixelSize);


        if (pos.posX != 0  && pos.posY != 0 ) {
            double coef = 0.154/( Math.min(pos.sizeX, pos.sizeY)/501.0 * (0.154/pos.pixelSize) );

            // coef ends as coef4, the getScale2 value, so the points are placed exactly as in
            // alignToVolume.
            coef = coef4;

            RxLogWriter.LOG.debug("alignToVolume: POSX "      + pos.posX + "  POSY " + pos.posY + "  POSZ " + pos.posZ +
                    " Pixel " + pos.pixelSize + "  coef: " + coef);


            for (int i = 0; i < X.length; i++) {
                int x = (int) (X[i]/coef + pos.sizeX/2 - pos.posX/pos.pixelSize );
                int y = (int) (Y[i]/coef + pos.sizeY/2 - (pos.posY-9)/pos.pixelSize );

                ctrlPoints.add(new Point(x, y));

            }
        } else {
            double coef = 0.154/( Math.min(pos.sizeX, pos.sizeY)/501.0    );

            coef = coef4;

            RxLogWriter.LOG.debug("alignToVolume: no POSX,POSY defined for the volume, using default scalling : " + coef);

            for (int i = 0; i < X.length; i++) {
                int x = (int) (X[i]/coef + pos.sizeX/2 );
                int y = (int) (Y[i]/coef + pos.sizeY/4.55 );

                ctrlPoints.add(new Point(x, y));
            }
        }

        RxLogWriter.LOG.debug("PanoramicCurve scaled size:");

        return ctrlPoints;
    }



    /*
     *  Aligns the standard curve to a given volume image.
     *
     * @param X     - X coords of the standard ctrlPoints
     * @param Y     - Y coords of the standard ctrlPoints
     * @param pos   - volume parameters containing information about image scale factors
     *
     * @return      - the calculated ctrlPoints
     */
    public static LinkedList<Point> alignToVolume(double[] X, double[] Y, VolumePosition pos){

        LinkedList<Point> ctrlPoints = new LinkedList<Point>();

        RxLogWriter.LOG.debug("PanoramicCurve size:");

        // Every mm coordinate is divided by this factor, so the curve is drawn at 52/60 of its
        // true size in pixels.
        double coef = getScale2(pos);

        RxLogWriter.LOG.debug("alignToVolume: SizeX :" + pos.sizeX + " Pixel " + pos.pixelSize + "  coef: " + coef);

        // The volume position is used only when posX and posY are both nonzero; a position with
        // one zero axis falls back to the default placement.
        if (pos.posX != 0  && pos.posY != 0 ) {
            RxLogWriter.LOG.debug("alignToVolume: POSX "      + pos.posX + "  POSY " + pos.posY + "  POSZ " + pos.posZ);
            for (int i = 0; i < X.length; i++) {
                // posX in mm shifts the curve left from the image centre by posX/pixelSize pixels;
                // the (int) cast truncates toward zero.
                int x = (int) (X[i]/coef + pos.sizeX/2 - pos.posX/pos.pixelSize );
                // posY is taken 9 mm smaller before conversion, which adds 9/pixelSize pixels, so
                // the vertex lies lower (at larger Y) than posY alone would put it.
                int y = (int) (Y[i]/coef + pos.sizeY/2 - (pos.posY-9)/pos.pixelSize );
                ctrlPoints.add(new Point(x, y));
            }
        } else {
            RxLogWriter.LOG.debug("alignToVolume: no POSX,POSY defined for the volume, using default aligning");
            for (int i = 0; i < X.length; i++) {
                // Default placement: the vertex is centred in X and placed at sizeY/4.55 in Y. For
                // a 500 x 500 volume with 0.2 mm pixels, (0,0) maps to (250,109) and (30.17,44.96)
                // maps to (380,304).
                int x = (int) (X[i]/coef + pos.sizeX/2 );
                int y = (int) (Y[i]/coef + pos.sizeY/4.55 );
                ctrlPoints.add(new Point(x, y));
            }
        }

        RxLogWriter.LOG.debug("PanoramicCurve scaled size:");

        return ctrlPoints;
    }






    /*
     * Shifts the curve so that its lowest point lies on minPoint.
     */
    public static LinkedList<Point> alignToPoint(LinkedList<Point> curve, Point minPoint){

        // An empty curve is returned unchanged. Otherwise the Point objects are changed in place,
        // so the caller's list itself is the result.
        if(!curve.isEmpty()){
            int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
            Point minEstPoint = curve.get(minEstPointIndex);

            RxLogWriter.LOG.debug("alignToPoint: minStdPoint  ("+minPoint.x+","+minPoint.y+")");
            RxLogWriter.LOG.debug("alignToPoint: minEstPoint  ("+minEstPoint.x+","+minEstPoint.y+")" + " Index: " + minEstPointIndex);

            // Example: a minimum at (120,40) with target (100,50) gives dX 20 and dY -10; every
            // point moves by (-20,+10), and the minimum lands on (100,50).
            int dX = minEstPoint.x - minPoint.x;
            int dY = minEstPoint.y - minPoint.y;


            RxLogWriter.LOG.debug("alignToPoint: dX:"+ dX + "  dY:" + dY + "\n");

            for (Point pn : curve) {
                pn.x-=dX;
                pn.y-=dY;
            }
        }
        return curve;
    }


    public static Point[] getBoundaryBox(LinkedList<Point> ctrlPoints){
        // Copies the integer coordinates into double arrays so that the array overload does the
        // work.
        double[] X = new double[ctrlPoints.size()];
        double[] Y = new double[ctrlPoints.size()];
        int i=0;
        for(Point p:ctrlPoints){
            X[i]=p.x;
            Y[i]=p.y;
            i++;
        }
        return getBoundaryBox(X, Y);
    }

    /**
     * Returns coordinates of the curve boundary box
     *
     * @param X - array od X coords
     * @param Y - array od Y coords
     * @return
     */
    public static Point[] getBoundaryBox(double[] X, double[] Y){

        Point boxLeftCorner = new Point();
        Point boxRightCorner = new Point();
        // Minima start at Integer.MAX_VALUE but maxima at 0, so negative coordinates can lower a
        // minimum yet never raise a maximum.
        boxLeftCorner.x = Integer.MAX_VALUE;
        boxLeftCorner.y = Integer.MAX_VALUE;
        boxRightCorner.x = 0;
        boxRightCorner.y = 0;

        for (int i = 0; i < X.length; i++){
            // Values are compared as doubles, then truncated toward zero when stored.
            if(X[i] < boxLeftCorner.x){
                boxLeftCorner.x = (int)X[i];
            }
            if(X[i] > boxRightCorner.x){
                boxRightCorner.x = (int)X[i];
            }
        }
        for (int i = 0; i < Y.length; i++){
            if(Y[i] < boxLeftCorner.y){
                boxLeftCorner.y = (int)Y[i];
            }
            if(Y[i] > boxRightCorner.y){
                boxRightCorner.y = (int)Y[i];
            }
        }


        // Empty arrays, or input where no X or no Y reaches 1 (for example X = [0.5] leaves the
        // maximum at 0), return two (0,0) corners. Otherwise the result is {top-left,
        // bottom-right}.
        if (boxLeftCorner.x!= Integer.MAX_VALUE && boxLeftCorner.y!= Integer.MAX_VALUE
                && boxRightCorner.x!= 0 && boxRightCorner.y!=0){
            int curveWidth  = boxRightCorner.x - boxLeftCorner.x;
            int curveHeigh  = boxRightCorner.y - boxLeftCorner.y;
            RxLogWriter.LOG.debug("getBoundaryBox: width: " + curveWidth + " height: " + curveHeigh);
            return new Point[]{boxLeftCorner, boxRightCorner};
        } else {
            boxLeftCorner.x=0;
            boxLeftCorner.y=0;
            boxRightCorner.x=0;
            boxRightCorner.y=0;

            return  new Point[]{boxLeftCorner, boxRightCorner};
        }

    }



    /*
     * Aligns the extended standard curve to the lowest point of the given
     * curve and merges both curves.
     */
    public static LinkedList<Point> addExtCurvePoints(LinkedList<Point> curve, VolumePosition pos){

        double[] X = new double[]{};
        double[] Y = new double[]{};
        Object[] points = new Object[]{};
        // The full 19-point set is used without clipping, so the merged curve gets the long ends
        // whatever the volume width.
        points = getStandardCtrlPointsExt();
        X = (double[])points[0];
        Y = (double[])points[1];
        LinkedList<Point> curveStd = alignToVolume(X, Y, pos);

        int minStdPointIndex = PanoramicFit.getIndexMinY(curveStd);
        int minEstPointIndex = PanoramicFit.getIndexMinY(curve);
        Point minStdPoint = curveStd.get(minStdPointIndex);
        Point minEstPoint = curve.get(minEstPointIndex);
        // The sign is the opposite of alignToPoint: here the standard curve is moved onto the
        // given curve's minimum, and this method moves only curveStd.
        int dX = minEstPoint.x - minStdPoint.x;
        int dY = minEstPoint.y - minStdPoint.y;

        for (Point pn : curveStd) {
            pn.x+=dX;
            pn.y+=dY;
        }
        minStdPoint = curveStd.get(PanoramicFit.getIndexMinY(curveStd));
        minEstPoint = curve.get(PanoramicFit.getIndexMinY(curve));

        LinkedList<Point> curveMerged = PanoramicFit.mergeCurvePoints(curve, curveStd);

        return curveMerged;
    }


    public static LinkedList<Point> toPointList(double[] X, double[] Y ){
        LinkedList<Point> list = new LinkedList<Point>();

        for(int i=0; i<X.length; i++){
            // Each coordinate is truncated toward zero, so -0.7 becomes 0 and 2.9 becomes 2; Y
            // must be at least as long as X.
            list.add(new Point((int)X[i],(int)Y[i]));
        }
        return list;
    }





    /**
     * points must be an {X, Y} pair of double[] as the getters return it; each axis is logged as
     * one line in the form title_X = [a, b, c ];
     */
    public static void dumpCurve(Object[] points, String title) {

        double[] X = new double[]{};
        double[] Y = new double[]{};

        X = (double[])points[0];
        Y=(double[])points[1];

        String text = new String(title + "_X = [");

        for (int i=0; i<X.length; i++){
            text = text + X[i];
            if(i!=X.length-1){ text = text + ", ";}
        }
        text = text + " ];";
        RxLogWriter.LOG.debug(text);
        text = new String(title + "_Y = [");

        for (int i=0; i<Y.length; i++){
            text = text + Y[i];
            if(i!=Y.length-1){ text = text + ", ";}
        }
        text = text + " ];";
        RxLogWriter.LOG.debug(text);


    }



    /**
     * Logs the base, 7Ext and Ext sets of all three shapes, in that order, with blank log lines
     * between groups; the 9-point sets are not logged.
     */
    public static void dumpAllCurves(){
        double[] X = new double[]{};
        double[] Y = new double[]{};
        Object[] points = new Object[]{};



        RxLogWriter.LOG.debug("\n");
        //
        // base curves
        points = getStandardCtrlPoints();
        dumpCurve(points, "StandardCtrlPoints");

        points = getStandardVCtrlPoints();
        dumpCurve(points, "StandardVCtrlPoints");

        points = getStandardBoxCtrlPoints();
        dumpCurve(points, "StandardBoxCtrlPoints");

        RxLogWriter.LOG.debug("\n");
        //
        // 7ptsExt curves
        points = getStandardCtrlPoints7Ext();
        dumpCurve(points, "StandardCtrlPoints7Ext");

        points = getStandardVCtrlPoints7Ext();
        dumpCurve(points, "StandardVCtrlPoints7Ext");

        points = getStandardBoxCtrlPoints7Ext();
        dumpCurve(points, "StandardBoxCtrlPoints7Ext");


        RxLogWriter.LOG.debug("\n");
        //
        // Ext curves
        points = getStandardCtrlPointsExt();
        dumpCurve(points, "StandardCtrlPointsExt");

        points = getStandardVCtrlPointsExt();
        dumpCurve(points, "StandardVCtrlPointsExt");

        points = getStandardBoxCtrlPointsExt();
        dumpCurve(points, "StandardBoxCtrlPointsExt");




        RxLogWriter.LOG.debug("\n");
    }


}
