/*
 * Keeps the panoramic and cross-section slice state for one volume view: a list of panoramic
 * curves with one current curve, the cross sections derived from it, the axial data range,
 * highlight indices and centric view settings. resetData loads or builds the curves, derives
 * m_Sections from the current curve and places the axial, sagittal and cross-section views. Later
 * slice, thickness, distance and curve edits act on the current curve and announce themselves
 * through fireSliceChangeEvent with numeric codes. Unless m_IgnoreDB is true, curves, thickness
 * and data range are read from and written back to the ImageController.
 */
package torrotor.panoramic;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SliceViewOptions;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.math.RxVector3;
import sellemex.types.CView3d;
import sellemex.types.VolumePosition;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;
import sellemex.melmetra.ViewAttrib;

public class SliceModelPanoramic extends SliceModel {
    public static final boolean bDebug = false;
    
    public static int PANORAMIC = 1;
    public static int CROSSEC = 2;
    
    /**
     * resetData treats the first three entries as the standard curves. Standard curves are never
     * deleted or edited in place.
     */
    protected LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<>();
    /**
     * Almost every getter and adjust method works on this curve. It is null until resetData or
     * curve creation sets it, and it becomes null again after clearData(0).
     */
    protected PanoramicCurve             m_CurrentPanoramicCurve;

    /**
     * Axial range in slices. resetData starts it at 0..m_ZSize before taking a stored range or the
     * teeth range, and setDataRange keeps the axial slice inside it.
     */
    protected int m_DataRangeMin = 0;
    protected int m_DataRangeMax = 0;
    
    /**
     * Section index picked by calculateCrossSectionPeak or calculateSteepestCurve. It is -1 when
     * no section qualifies.
     */
    private int m_CurrentPeakSection = -1;
    /**
     * Highlight indices start at -1 and change only through the setters below, which fire event 37
     * only when the value actually differs.
     */
    private int m_HighlitedSection = -1;
    private int m_HighlitedAxial = -1;
    private int m_HighlitedSagittal = -1;
    private int m_HighlitedPanorama = -1;
    
    /**
     * One RxVector3 triple per cross section, copied from the current curve's middle spline by
     * calculateSections. Entry i belongs to cross-section slice i.
     */
    protected ArrayList<RxVector3[]> m_Sections = new ArrayList<>();

    /**
     * viewConnected checks these views before a curve is edited or deleted. While this is null, no
     * curve counts as connected.
     */
    private LinkedList<CView3d> m_Views;
    
    private Frame m_DialogOwner;
    
    /**
     * When true, resetData does not load the stored range, curves or thickness, and most adjust
     * paths skip writing back to the controller. The first constructor sets it; the second keeps
     * the default of true.
     */
    protected boolean m_IgnoreDB = true;

    /** Angle for implant centric view */
    private double m_ImplantCentricAngle   = 0.0;
    private double m_CentricViewWidth = 0.0;
    private double m_CentricViewHeight = 0.0;

    /**
     * The default curves are cached in static fields. Every instance working on a volume of the
     * same x and y size therefore shares the same three PanoramicCurve objects and sees changes
     * made to them through any other instance.
     */
    static PanoramicCurve m_standard;
    static PanoramicCurve m_standardV;
    static PanoramicCurve m_standardBox;
    /**
     * Volume sizes the cached default curves were built for. createDefaultCurves rebuilds the
     * cache when either size differs.
     */
    static int m_lastXSize;
    static int m_lastYSize;
    
    /**
     * Uses the controller's panoramic orientation set and registers this model with every non-null
     * entry. Entry 0 becomes the working orientation used by resetData and the rotation getters.
     */
    public SliceModelPanoramic(ImageController imgCtrl, String uiKey, Frame frame, boolean ignoreDB) {
        super(imgCtrl, false, uiKey);
        
        m_Orientations = m_ImageController.getPanoramicOrientations();
        
        for (int i=0; i < m_Orientations.length; i++) {
            if (m_Orientations[i] != null) {
                m_Orientations[i].addSliceController(this);
            }
        }
        
        m_Orientation = m_Orientations[0];
        m_DialogOwner = frame;
        setDefaultViews();
        
        // m_IgnoreDB is assigned after setDefaultViews, which does not read it.
        m_IgnoreDB = ignoreDB;
    }

    /**
     * Builds a model around one given orientation without registering as its slice controller.
     * m_IgnoreDB keeps its default of true, so resetData does not load the controller's stored
     * curves.
     */
    public SliceModelPanoramic(ImageController imgCtrl, String uiKey, Frame frame, CubeOrientation orientation) {
        super(imgCtrl, false, uiKey);
        
        m_Orientations = new CubeOrientation[1];
        m_Orientation = orientation;
        m_Orientations[0] = m_Orientation;
        
        m_DialogOwner = frame;
        setDefaultViews();
    }

    @Override
    protected void setDefaultViews() {
        SliceView slice;

        slice = new SliceView("PS");
        m_SliceViews.put("PA", slice);
        
        slice = new SliceView("PS");
        m_SliceViews.put("PS", slice);

        slice = new SliceView("PP");
        m_SliceViews.put("PP", slice);

        slice = new SliceView("CA");
        m_SliceViews.put("CA", slice);

        slice = new SliceView("CP");
        m_SliceViews.put("CP", slice);

        // The "CC" view shows five panels in one row, with panel 2 in focus.
        // getSecondaryVec3Splines reads these counts to build the neighbouring splines.
        slice = new SliceView("CC");
        slice.setGridPanelCnt(5);
        slice.setGridRowCnt(1);
        slice.setGridFocus(2);
        m_SliceViews.put("CC", slice);
    }

    @Override
    public void resetData(String uiKey) {
    	m_PixelSize = m_ImageController.getPixelSizeMM();
    	m_XSize     = m_Orientation.getSize(CubeOrientation.DIR_X);
    	m_YSize     = m_Orientation.getSize(CubeOrientation.DIR_Y);
    	m_ZSize     = m_Orientation.getSize(CubeOrientation.DIR_Z);
    	m_DataRangeMin = 0;
    	m_DataRangeMax = m_ZSize;

    	double sagittalSlice = m_XSize/2;
    	// A stored range is used only when m_IgnoreDB is false. A null range always falls back to
    	// the teeth range. So with m_IgnoreDB true and a non-null stored range, the full
    	// 0..m_ZSize range stays.
    	int[] range = m_ImageController.getDataRange();
        if(!m_IgnoreDB && range != null) {
            m_DataRangeMin = range[0];
            m_DataRangeMax = range[1];
        }
        if (range == null) {
        	range = m_ImageController.getVoxelCubeTeethRange();
        	m_DataRangeMin = range[0];
        	m_DataRangeMax = range[1];
        }
    	// The midpoint is computed in int arithmetic before it is widened to double. For example,
    	// range 41..200 gives 41 + 159/2 = 41 + 79 = 120.
    	double axialSlice = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin) / 2;

    	double secDistance = 0;    	
    	double secWidth = 0;
    	
    	if(!m_IgnoreDB)
            m_PanoramicCurves = m_ImageController.getPanoramicCurves();
    	
    	// With fewer than three curves, the list cannot supply the three standard curves. Defaults
    	// are built from the volume position, and each one gets the controller's default section
    	// distance and width scaled by 0.1.
    	if (m_PanoramicCurves == null || m_PanoramicCurves.isEmpty() || m_PanoramicCurves.size() < 3) {
            VolumePosition pos = m_ImageController.getVolumePos();
    	    createDefaultCurves(pos);

            secDistance = 0.1*m_ImageController.getDefaultDistanceValue("CC");   	    
            secWidth = 0.1*m_ImageController.getDefaultWidthValue("CC");

            for(int i=0; i < m_PanoramicCurves.size(); i++) {
                m_PanoramicCurves.get(i).setSectionParameters(secDistance, secWidth);
            }
    	} else {
        	// With enough curves, the first three are marked standard and the first becomes
        	// current. That curve's own section distance and width are reused.
        	for(int i = 0; i < 3; i++) {
        		m_PanoramicCurves.get(i).setAsStandard();
	        }
        	
        	int currCurve = 0;
        	m_CurrentPanoramicCurve = m_PanoramicCurves.get(currCurve);

    		secDistance = m_CurrentPanoramicCurve.getSectionDistance();    	
    		secWidth = m_CurrentPanoramicCurve.getSectionWidth();
    	}
        
        // Sections and the peak index both depend on the current curve chosen above, so they must
        // be computed after it.
        m_Sections = calculateSections(secDistance, secWidth);
        calculateCrossSectionPeak(m_Sections);
        
        // Integer division happens before widening: 121 sections give slice 60.
        double sectionSlice = m_Sections.size()/2;

        if(!m_IgnoreDB)
        	m_ThicknessInVoxels = m_ImageController.getThickness();
        // A negative voxel thickness is replaced by 2. The thickness handed to the views is the
        // voxel count times the pixel size, e.g. 2 × 0.2 = 0.4.
        if(m_ThicknessInVoxels < 0)
        	m_ThicknessInVoxels = 2;
        
        double thickness = m_ThicknessInVoxels*m_PixelSize;
        
    	// Each view's key is tested against itself, so its classification depends only on the
    	// view's own key and not on m_UIKey.
    	for (SliceView slice : m_SliceViews.values()) {
			if(Constant3D.axialOfThisModule(slice.getModuleKey(), slice.getModuleKey())) {
				slice.setSlice(axialSlice);
				slice.setThickness(thickness);
			} else if(Constant3D.sagittalOfThisModule(slice.getModuleKey(), slice.getModuleKey())) {
				slice.setSlice(sagittalSlice);
				slice.setThickness(thickness);
    		} else if(Constant3D.crossSecOfThisModule(slice.getModuleKey(), slice.getModuleKey())) {
    			slice.setSlice(sectionSlice);
				slice.setThickness(thickness);
    			slice.setDistance(secDistance);
    		}
    	}
    	
    	// Events 18 and 4 fire only after every view has its slice and thickness, so listeners
    	// read the final state.
    	fireSliceChangeEvent(18, m_UIKey);
        fireSliceChangeEvent(4, false);
    	
    	// Acts when local setting 516 is 1, the list holds at most three curves and the key is
    	// "P". In that case setSuperPan is queued on the Swing event thread instead of running
    	// inside this call.
    	if (m_ImageController.getLocalSettingsValue(516, 0) == 1 &&
    	    m_PanoramicCurves != null && m_PanoramicCurves.size() < 4 && uiKey.equals("P")) {
    	    SwingUtilities.invokeLater(() -> PanoramicUI.setSuperPan());
    	}
    }
    
    /**
     * Called from resetData() when fewer than three curves are available
     * 
     * @param pos The volume position
     */
    protected void createDefaultCurves(VolumePosition pos) {
    	// On a cache hit, the three cached curves are reused in fixed order and the first becomes
    	// current. The list itself is new, so curves added later do not change the cache.
    	int xSize = pos.sizeX;
    	int ySize = pos.sizeY;
    	m_PanoramicCurves = new LinkedList<>();
    	
		if (m_lastXSize == xSize && m_lastYSize == ySize) {
			m_PanoramicCurves.add(m_standard);
			m_CurrentPanoramicCurve = m_standard;
			m_PanoramicCurves.add(m_standardV);
			m_PanoramicCurves.add(m_standardBox);
		} else {
			// On a cache miss, the new size is recorded and the three default curves are built
			// with the "PP" default thickness and control points from PanoramicCurveStandard. The
			// first becomes current and all three replace the cache.
			m_lastXSize = xSize;
			m_lastYSize = ySize;
			
			PanoramicCurve standard = new PanoramicCurve("Standard", true, m_PixelSize, m_Orientation);
	        double panThickness = 0.1*m_ImageController.getDefaultThicknessValue("PP");
	        standard.setThickness(panThickness);
	        standard.createPanoramicCurve(PanoramicCurveStandard.createStandardCtrlPoints(pos));
	        m_PanoramicCurves.add(standard);
	        m_CurrentPanoramicCurve = standard;
	        m_standard = standard;
	
	        PanoramicCurve standardV = new PanoramicCurve("Standard V", true, m_PixelSize, m_Orientations[0]);
	        standardV.setThickness(panThickness);
	        standardV.createPanoramicCurve(PanoramicCurveStandard.createStandardVCtrlPoints(pos));
	        m_PanoramicCurves.add(standardV);
	        m_standardV = standardV;
	        
	        PanoramicCurve standardBox = new PanoramicCurve("Standard box", true, m_PixelSize, m_Orientations[0]);
	        standardBox.setThickness(panThickness);
	        standardBox.createPanoramicCurve(PanoramicCurveStandard.createStandardBoxCtrlPoints(pos));
	        m_PanoramicCurves.add(standardBox);
	        m_standardBox = standardBox;
		}
    }
    
    public LinkedList<PanoramicCurve> getPanoramicCurves() {
        return m_PanoramicCurves;
    }
    
    /**
     * Linear search by id. Returns the position of the first match, or -1 when none matches.
     * createNewPanoramicCurve uses the -1 result to detect id clashes.
     */
    public int getPanoramicCurveIndex(String id) {
        int i = 0;
        int index = -1;
        
        for (PanoramicCurve curve : m_PanoramicCurves) {
            if (id.equals(curve.getId())) {
                index = i;
                break;
            } else {
                i++;
            }
        }
        
        return index;
    }
    
    /**
     * Switches the current curve by id while keeping the spline index. Does nothing when there is
     * no current curve or the id is already current. With duplicate ids, the last match in the
     * list wins.
     */
    public void setCurrentPanoramic(String id) {
        int index, splineIndex;
        
        if(m_CurrentPanoramicCurve == null)
        	return;
        
        if (!id.equals(m_CurrentPanoramicCurve.getId())) {
            // The spline index is read from the old curve before switching, so the new curve opens
            // at the same spline index.
            splineIndex = m_CurrentPanoramicCurve.getCurrentSplineIndex();
            
            index = 0;
            for (int i = 0; i < m_PanoramicCurves.size(); i++) {
            	if(id.equals(m_PanoramicCurves.get(i).getId())) {
            		index = i;
            	    m_CurrentPanoramicCurve = m_PanoramicCurves.get(index);
            	}
            }
            
            if(m_CurrentPanoramicCurve != null) {
                m_CurrentPanoramicCurve.setSpline(splineIndex);

                fireSliceChangeEvent(5, false);
                
                // Only cross-section modules rebuild sections from the new curve's own section
                // settings and move "CC" to the middle section. The controller gets the new
                // position unless m_IgnoreDB is set.
                if (Constant3D.crossSecModule(m_UIKey)) {
                    m_Sections = calculateSections(m_CurrentPanoramicCurve.getSectionDistance(), m_CurrentPanoramicCurve.getSectionWidth());
                    calculateCrossSectionPeak(m_Sections);
                    
                    sliceChange(m_Sections.size()/2, "CC", false);
                    fireSliceChangeEvent(4, false);
                    
                    if(!m_IgnoreDB)
                        m_ImageController.setCurrentPanoramic(index);
                }
            }
        }
    }
    
    public int getSplineCount() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getSplineCount();
        else
            return 0;
    }
    
    @Override
    public double getSectionWidth(String moduleKey) {
    	if(Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
    		if(m_CurrentPanoramicCurve == null)
    			return 0;
	        return m_CurrentPanoramicCurve.getSectionWidth();
	    }
    	else {
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!"); 
    	}
    }

    /**
     * Without a current curve, this getter and the ones below return an empty array or list, or
     * zero.
     */
    public Point2d[] getContourPoints() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getContourPoints();
        else
            return new Point2d[0];
    }
    
    public int getPanoramicWidth(int slice) {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getPanoramicWidth(slice);
        else
            return 0;
    }
    
    public int getPointsPerVoxel() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getPointsPerVoxel();
        else
            return 0;
    }
    
    @Override
    public int getSliceWidth(int slice, String moduleKey) {
    	if (moduleKey.equals("PP") || moduleKey.equals("CP")) { 
	    	ArrayList<RxVector3[]> spline = getVec3Spline(slice);
	    	if (spline != null)
                return spline.size();
    	} else {
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!"); 
    	}
    	
    	throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!"); 
    }
    
    public ArrayList<Point2d> getSplinePoints(int index) {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getSplinePoints(index);
        else
            return new ArrayList<>();
    }

    /**
     * The second flag passed to the curve is always true here; only rotation is left to the
     * caller.
     */
    public ArrayList<RxVector3[]> getRotatedVec3Spline(boolean rotate, int slice) {
    	if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getVec3Spline(slice, true, rotate);
        else
            return new ArrayList<>();
    }
    
    public ArrayList<RxVector3[]> getCurrentVec3Spline() {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
    	return m_CurrentPanoramicCurve.getVec3Spline();
    }
    
    /**
     * Both flags are false, so the spline comes back unrotated.
     */
    public ArrayList<RxVector3[]> getVec3Spline(int slice) {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        
        return m_CurrentPanoramicCurve.getVec3Spline(slice, false, false);
    }
    
    /**
     * Returns nine layers, but only while panoramic autofocus is on; otherwise the list is empty.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Spline3D(int slice) {
        int numberOfLayers = 9;
        // Calculate all splines, for the given slice, in unrotated coordinates
        ArrayList<ArrayList<RxVector3[]>> list = new ArrayList<>();
        if(getPanoramicAutofocus() && m_CurrentPanoramicCurve != null) {
            list = m_CurrentPanoramicCurve.getVec3Splines3D(slice, numberOfLayers);
        }
        return list;
    }
    
    /**
     * Builds count layer splines around the given slice. Layer spacing is the curve's spline
     * distance converted to voxels. The contour of each layer becomes one triple per segment.
     */
    public ArrayList<ArrayList<RxVector3[]>> getVec3Splines3D(PanoramicCurve curve, int slice, final int count) {
    	double distance = curve.getSplineDistance() / m_PixelSize;
    	double offset = 0;
    	
    	ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<>();
    	double n = count;
        double[] layerDeepths = new double[(int) n];
        
        // Layers are placed symmetrically. Count 9 with spacing d gives -4d, -3d, -2d, -d, 0, d,
        // 2d, 3d, 4d; the middle entry stays 0 because the array starts zeroed. An even count such
        // as 4 gives -2d, -d, d, 2d, with no centre layer.
        for(int i=0; i < count/2; i++) {
            double depth  = (count/2 - i) * distance;
            layerDeepths[i] = -depth + offset;
            layerDeepths[count - i - 1] = depth + offset;
        }
        
    	for (int i=0; i < layerDeepths.length; i++) {
            // Every layer is shifted by 2d before sampling, so for count 9 the contour offsets run
            // from -2d to 6d.
            double halfdepth = layerDeepths[i]+2*distance;
            
    		ArrayList<RxVector3[]> spline = new ArrayList<>();
    		
            // Calculate all splines, for the given slice, in unrotated coordinates
            Point2d[] points = curve.calculateContourPoints(slice, halfdepth);
            
            // A contour with two or fewer points yields an empty spline. The layer still gets a
            // list, so indices stay aligned with layerDeepths.
            if(points.length >  2) {
                Point2d prevPoint = points[0];
                
                for (int j=1; j < points.length; j++) {
                    Point2d newPoint = points[j];
                    
                    // Each segment gives a triple. The first vector is the start point. The second
                    // is the start point plus the segment direction turned 90 degrees in the
                    // plane, so (dx,dy) becomes (-dy,dx). The third is the start point raised by
                    // one in z. For example, start (10,5) and next (13,9) give a second vector of
                    // (6,8,0).
                    RxVector3[] pnt = new RxVector3[3];
                    pnt[0] = new RxVector3(prevPoint.x, prevPoint.y, 0.0);
                    pnt[1] = new RxVector3(prevPoint.x - (newPoint.y - prevPoint.y), prevPoint.y + (newPoint.x - prevPoint.x), 0.0);
                    pnt[2] = new RxVector3(prevPoint.x, prevPoint.y, 1.0);
                    
                    // set copies the coordinates into the same object, so points[0] is overwritten
                    // while the loop walks. The vectors already built keep their own copies of the
                    // numbers.
                    prevPoint.set(newPoint);
                    
                    spline.add(pnt);
                }
            }
            splines.add(spline);
    	}
    	
        return splines;
    }
    
    public ArrayList<RxVector3[]> getRendRotatedVec3Spline(ArrayList<RxVector3[]> spline) {
        // Applies the working orientation's world rotation to the given list and returns the
        // result.
        spline = m_Orientation.getRotationMatrix().worldRotateVecPoints(spline);
        return spline;
    }

    public ArrayList<ArrayList<RxVector3[]>> getRendRotatedVec3Spline3D(ArrayList<ArrayList<RxVector3[]>> list) {
        return m_Orientation.getRotationMatrix().rotateVecPoints3D(list, RotationMatrix.Operation.WOLRD_ROTATE);
    }
    
    public RotationMatrix getRotationMatrix() {
        return m_Orientation.getRotationMatrix();
    }
    
    /**
     * The autofocus slices, curve, surface and rotated curve are all stored on the current curve,
     * so switching curves switches them too. Without a current curve the setters do nothing and
     * the getters return empty lists.
     */
    public void setPanoramicAutofocusSlices(ArrayList<ArrayList<RxVector3[]>> splines) {
        if(m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.setPanoramicAutofocusSlices(splines);
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSlices() {
        if(m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        
        return m_CurrentPanoramicCurve.getPanoramicAutofocusSlices();
    }

    public void setPanoramicAutofocusCurve(ArrayList<ArrayList<RxVector3[]>> splines) {
        if(m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurve(splines);
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurve() {
        if(m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        
        return m_CurrentPanoramicCurve.getPanoramicAutofocusCurve();
    }

    public void setPanoramicAutofocusSurface(ArrayList<ArrayList<RxVector3[]>> splines) {
        if(m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.setPanoramicAutofocusSurface(splines);
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusSurface() {
        if(m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        
        return m_CurrentPanoramicCurve.getPanoramicAutofocusSurface();
    }

    public void setPanoramicAutofocusCurveRendRotated(ArrayList<ArrayList<RxVector3[]>> surface) {
        if(m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.setPanoramicAutofocusCurveRendRotated(surface);
    }

    public ArrayList<ArrayList<RxVector3[]>> getPanoramicAutofocusCurveRendRotated() {
        if(m_CurrentPanoramicCurve == null)
            return new ArrayList<>();
        
        return m_CurrentPanoramicCurve.getPanoramicAutofocusCurveRendRotated();
    }
    
    /**
     * Builds the neighbouring splines for the grid panels of the given view, leaving out the
     * focused panel. The step is the spline distance in voxels, rounded to the nearest whole slice
     * for each multiple.
     */
    public ArrayList<ArrayList<RxVector3[]>> getSecondaryVec3Splines(String moduleKey) {
        if (m_CurrentPanoramicCurve == null)
            return new ArrayList<>();

        SliceView g = getSliceView(moduleKey);
        int cnt = g.getGridPanelCnt();
        int focus = g.getGridFocus();
        
        int current = m_CurrentPanoramicCurve.getCurrentSplineIndex();
        double distance = m_CurrentPanoramicCurve.getSplineDistance() / m_PixelSize; 
        
        ArrayList<ArrayList<RxVector3[]>> splines = new ArrayList<>();
        
        // Earlier splines are inserted at the front, so the list runs from the farthest before to
        // the farthest after. With 5 panels, focus 2 and spacing 5, the slices are current-10,
        // current-5, current+5, current+10.
        for(int i=1; i < focus+1; i++) {
            int slice = current - (int)(i*distance + 0.5);
            ArrayList<RxVector3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            adjustSpline(spline, new RxVector3(1.0, 1.0, slice));
            splines.add(0, spline);
        }
        
        int nextCnt = cnt - focus;
        for(int i=1; i < nextCnt; i++) {
            int slice = current + (int)(i*distance + 0.5);
            ArrayList<RxVector3[]> spline = m_CurrentPanoramicCurve.getVec3Spline(slice);
            adjustSpline(spline, new RxVector3(1.0, 1.0, slice));
            splines.add(spline);
        }
        
        return splines;
    }

    /**
     * Scales the first vector of every triple in place, so the caller's list is changed rather
     * than copied.
     */
    public void adjustSpline(ArrayList<RxVector3[]> spline, RxVector3 v) {
        for (RxVector3[] p : spline) {
            p[0].x *= v.x;
            p[0].y *= v.y;
            p[0].z *= v.x;
        }
    }
    
    public LinkedList<Point> getCtrlPoints() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCtrlPoints();
        else
            return new LinkedList<>();
    }

    public LinkedList<Point> getCtrlPoints(int ind) {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCtrlPoints(ind);
        else
            return new LinkedList<>();
    }

    public int getMaxSagittal()      { return m_XSize; }
    
    /**
     * Returns the current curve's spline index, not the curve's position in the list;
     * getCurrentPanoramicCurveIndex gives that.
     */
    public int getCurrentPanoramic() {
        if (m_CurrentPanoramicCurve != null)
            return m_CurrentPanoramicCurve.getCurrentSplineIndex();
        else
            return 0;
    }
    
    public int getCurrentPanoramicCurveIndex() {
    	if(m_CurrentPanoramicCurve == null)
    		return -1;
    	// Returns -1 when there is no current curve or the curve is not in the list.
    	return m_PanoramicCurves.indexOf(m_CurrentPanoramicCurve);
    }
    
    public String getCurrentPanoramicId() {
        // With no current curve, the id of the default standard curve is returned.
        if (m_CurrentPanoramicCurve == null) {
            return "Standard";
        }
        return m_CurrentPanoramicCurve.getId();
    }
    
    @Override
    public double getThickness(String moduleKey) {
    	// Panoramic keys take the current curve's thickness. Both arguments here are the key
    	// itself, not m_UIKey.
    	if(Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
    		return getPanoramicThickness();
    	} else
    		return super.getThickness(moduleKey);
    }

    @Override
    public double getThickness(int slice, String moduleKey) {
    	// A per-sub-slice value from view attribute 45 wins when it is finite, greater than
    	// Double.MIN_VALUE and below Double.MAX_VALUE. Anything else, or missing options, falls
    	// back to the module thickness.
    	SliceViewOptions opts = getSubSliceViewOptions(slice, moduleKey);
    	if(opts != null) {
    		Double val = opts.getViewAttrib(45);
    		if(val == null || val.isNaN() || val.isInfinite() || val <= Double.MIN_VALUE || val >= Double.MAX_VALUE)
    			return getThickness(moduleKey);
    		return val;
    	} else
    		return getThickness(moduleKey);
    }

    public double getPanoramicThickness() {
        if (m_CurrentPanoramicCurve != null) {
            return m_CurrentPanoramicCurve.getThickness();
        } else {
            // Without a current curve, the controller's "PP" default is used, scaled by 0.1.
            return 0.1*m_ImageController.getDefaultThicknessValue("PP");
        }
    }
    
    @Override
    public void clearData(int cubeId) {
        if(cubeId == 0) {
            m_PanoramicCurves = new LinkedList<>();
            m_CurrentPanoramicCurve = null;
            setPanoramicAutofocus(false);
            setPanoramicAutoAdjust(false);
            for (SliceView slice : m_SliceViews.values()) {
                slice.clearSliceViewOptions();
            }
        }
        
        fireSliceChangeEvent(20, cubeId);
    }
    
    @Override
    public void setDefaultState() {
        double secDist = 0.1*m_ImageController.getDefaultDistanceValue("CC");
        double secWidth = 0.1*m_ImageController.getDefaultWidthValue("CC");
        double panThickness = 0.1*m_ImageController.getDefaultThicknessValue(Constant3D.getPanoramicOfThisModule(m_UIKey));
    	
        setCurrentPanoramic("Standard");
        setDataRange(0, m_ZSize);
        adjustPanoramaThickness(panThickness, false, Constant3D.getPanoramicOfThisModule(m_UIKey));
        adjustSections(secDist, secWidth, false);
        
        // The axial slice goes to the middle of the full volume. The sagittal slice moves only for
        // modules that keyOfPanoramic accepts.
        double sagittalSlice = m_XSize/2;
        double axialSlice = m_ZSize/2;
        
        sliceChange(axialSlice, Constant3D.getAxialOfThisModule(m_UIKey), false);
        if(Constant3D.keyOfPanoramic(m_UIKey))
        	sliceChange(sagittalSlice, Constant3D.getSagittalOfThisModule(m_UIKey), false);

        // The crop box is reset to the full volume.
        m_CropOriginX = 0;
        m_CropOriginY = 0;
        m_CropOriginZ = 0;
        m_CropX       = m_XSize;
        m_CropY       = m_YSize;
        m_CropZ       = m_ZSize;
        
        clearSliceViewOptions();
        
        setPanoramicAutofocus(false);
        setPanoramicAutoAdjust(false);
        
        fireSliceChangeEvent(27, m_UIKey);
    }

    /**
     * Equal bounds reset the range to 0..m_ZSize. If this module's axial slice falls outside the
     * new range, it moves to the middle: range 50..150 with slice 20 moves to 100. The range
     * reaches the controller only when m_IgnoreDB is false.
     */
    public void setDataRange(int min, int max) {
        if (min == max) {
            min = 0;
            max = m_ZSize;
        }
        
    	m_DataRangeMin = min;
    	m_DataRangeMax = max;
        
        SliceView slice = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));
        double axialSlice = slice.getSlice();
        
        if(m_DataRangeMin > axialSlice || m_DataRangeMax < axialSlice) {
            axialSlice = min + (max - min)/2;
            slice.setSlice(axialSlice);
        }
            

        fireSliceChangeEvent(17, m_UIKey);
        
        if(!m_IgnoreDB)
            m_ImageController.setDataRange(m_DataRangeMin, m_DataRangeMax);
    }

    @Override
    public int getDataRangeMin() {
        return m_DataRangeMin;
    }
    
    @Override
    public int getDataRangeMax() {
        return m_DataRangeMax;
    }
    
    @Override
    public int getDataRange(String moduleKey) {
        if(Constant3D.axialOfThisModule(moduleKey, m_UIKey)) {
            return m_ZSize;
        } else if(Constant3D.sagittalOfThisModule(moduleKey, m_UIKey)) {
            return m_XSize;
        } else if(Constant3D.coronalOfThisModule(moduleKey, m_UIKey)) {
            return m_YSize;
        } else if(Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
            return getSplineCount();
        } else if(Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
            return m_Sections.size();
        }
        
        throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported for module " + m_UIKey + "!");
    }

    @Override
    public double getCurrentSlice(String moduleKey) {
    	if(Constant3D.panoramicOfThisModule(moduleKey, m_UIKey))
    		return getCurrentPanoramic();
    	else
    		return super.getCurrentSlice(moduleKey);
    }
    
    @Override
    public void sliceChange(double newSlice, String moduleKey, boolean adjusting) {
        if(newSlice < 0 || newSlice > getDataRange(moduleKey))
            return;
        
        if(Constant3D.panoramicOfThisModule(moduleKey, m_UIKey)) {
        	setPanoramicFocus( (int)newSlice, adjusting);
        } else {     
        	SliceView slice = m_SliceViews.get(moduleKey);
        	if(slice == null) {
        		slice = new SliceView(moduleKey);
        		m_SliceViews.put(moduleKey, slice);
        	}

            slice.setSlice(newSlice);
        
            // Cross-section keys fire event 1; all others fire event 2 with the key.
            if(Constant3D.crossSecOfThisModule(moduleKey, m_UIKey)) {
                fireSliceChangeEvent(1, adjusting);
            } else {
                fireSliceChangeEvent(2, adjusting, moduleKey);
            }
        }
    }

    /**
     * Sets the angle for the centric view (implant view)
     * 
     * @param angle The angle
     */
    public void setCentricViewAngle(double angle) {
        // Event 45 fires even when the angle is unchanged.
        m_ImplantCentricAngle = angle;
        fireSliceChangeEvent(45, false);
    }
    
    /**
     * Returns the angle for the centric view (implant view)
     * 
     * @return The angle
     */
    public double getCentricViewAngle() {
        return m_ImplantCentricAngle;
    }

    /**
     * Sets the dimensions of the centric view (implant view)
     * 
     * @param width  The width
     * @param height The height
     */
    public void setCentricViewDimensions(double width, double height) {
        m_CentricViewWidth = width;
        m_CentricViewHeight = height;
        fireSliceChangeEvent(45, false);
    }

    /**
     * Returns the dimensions of the centric view (implant view)
     * 
     * @return Array with double dimensions {width, height}
     */
    public double[] getCentricViewDimensions() {
        // A new array is returned on each call, so callers can change it without touching the
        // stored size.
        double[] dims = { m_CentricViewWidth, m_CentricViewHeight };
        return dims;
    }

    public double getCentricViewWidth() {
        return m_CentricViewWidth;
    }
    
    public double getCentricViewHeight() {
        return m_CentricViewHeight;
    }
    
    /**
     * Moves the axial slice to the height of the given point and selects the cross section closest to it
     *
     * @param moduleKey Module whose axial and cross section views are changed
     * @param pos       Point to focus on
     */
    public void setSliceFocus(String moduleKey, Point3d pos) {
    	
    	// Axial slice at the height of the point
    	String axial = Constant3D.getAxialOfThisModule(moduleKey);
    	sliceChange(pos.z, axial, false);
    	
    	// Cross section whose corner is nearest to the point
    	Point2d focus = new Point2d(pos.x, pos.y);
    	// Ties keep the earliest section. With no sections, cross section 0 is selected.
    	double minDist = Double.MAX_VALUE;
        int i = 0;
        int closestCrossSec = 0;
        
        for (RxVector3[] pntArr : m_Sections) {
            RxVector3 corner0 = pntArr[0];
            Point2d secPnt = new Point2d(corner0.x, corner0.y);
            double dist = secPnt.distance(focus);
            if (dist < minDist) {
                minDist = dist;
                closestCrossSec = i;
            }
            i++;
        }
    	String crossSec = Constant3D.getCrossSectionOfThisModule(moduleKey);
    	sliceChange(closestCrossSec, crossSec, false);
    }

    // Only current panoramic, current crosssection
    public void setPanoramicFocus(int slice, boolean adjusting) {
        if (m_CurrentPanoramicCurve == null) {
            return;
        }
        
        if(m_CurrentPanoramicCurve.setSpline(slice) && adjusting) {
            fireSliceChangeEvent(0, adjusting);
        }
        
        if(!adjusting) {
            ArrayList<RxVector3[]> spl = m_CurrentPanoramicCurve.getVec3Spline();
            double maxCross = spl.size() - 1;
            SliceView crossSecView = m_SliceViews.get("CC");
            double sectionSlice = crossSecView.getSlice();
            double sectionDist = crossSecView.getDistance();
            double secWidth = m_CurrentPanoramicCurve.getSectionWidth();
            
            // For example, 120 triples give a maxCross of 119, so a section slice of 130 becomes
            // 119.
            if(sectionSlice > maxCross) {
                sectionSlice = maxCross;
                crossSecView.setSlice(sectionSlice);
            }
            
            m_Sections = calculateSections(sectionDist, secWidth);
            calculateCrossSectionPeak(m_Sections);
            
            fireSliceChangeEvent(0, adjusting);
            fireSliceChangeEvent(4, false);
        }
    }
    
    public void addPanoramicCurve(PanoramicCurve panoramicCurve) {
    	m_PanoramicCurves.add(panoramicCurve);
    }

    public void createNewPanoramicCurve(LinkedList<Point> ctrlPoints) {
        createNewPanoramicCurve(ctrlPoints, "");
    }

    public void createNewPanoramicCurve(LinkedList<Point> ctrlPoints, String title) {
        createNewPanoramicCurve(ctrlPoints, title, false);
    }

    /**
     * Needs at least two control points; with fewer, nothing happens. The points are first put in
     * ascending-x order.
     */
    public void createNewPanoramicCurve(LinkedList<Point> ctrlPoints, String title, final boolean mapMode) {
        if (ctrlPoints.size() > 1) {
        	checkPointOrientation(ctrlPoints);

            String curveId = new String();
            
            if(title == null)
                title = new String();
            // The id is the title plus a time stamp. A clash gets the suffixes _2, _3 and so on,
            // up to _99.
            String time = RxTimeTools.getTimeStamp();
            curveId = title + time;
            int count = 2;
            while (getPanoramicCurveIndex(curveId) > -1 && count < 100) { 
                curveId = String.format("%s%s_%s", title, time, Integer.toString(count));
                count ++;
            }
            
            // Map mode builds the curve with half the pixel size.
            PanoramicCurve panoramicCurve = new PanoramicCurve(curveId, false, mapMode ? m_PixelSize/2 : m_PixelSize, m_Orientations[0]);
            panoramicCurve.setMAPMode(mapMode);
            double panThickness = 0.1*m_ImageController.getDefaultThicknessValue("PP");
            panoramicCurve.setThickness(panThickness);
            panoramicCurve.createPanoramicCurve(ctrlPoints);
            
            // The curve is made current before calculateSections runs, because that method reads
            // the current curve.
            m_PanoramicCurves.addLast(panoramicCurve);
            m_CurrentPanoramicCurve = panoramicCurve;
            
            fireSliceChangeEvent(5, false);
            
            // Only cross-section modules get the default section settings and a centred "CC"
            // slice. Only these modules push the list and the new last index to the controller,
            // and on this path the push does not depend on m_IgnoreDB.
            if (Constant3D.crossSecModule(m_UIKey)) {
            	double secDistance = 0.1*m_ImageController.getDefaultDistanceValue("CC");    	    
            	double secWidth = 0.1*m_ImageController.getDefaultWidthValue("CC");
            	
                m_Sections = calculateSections(secDistance, secWidth);
                m_CurrentPanoramicCurve.setSectionParameters(secDistance, secWidth);

                sliceChange(m_Sections.size()/2, "CC", false);
                calculateCrossSectionPeak(m_Sections);
                fireSliceChangeEvent(4, false);

                if(!m_IgnoreDB) {
                }
                m_ImageController.setPanoramicCurves(m_PanoramicCurves);
                m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size()-1);
            }
        }
    }

    public void editCurrentPanoramic(LinkedList<Point> ctrlPoints) {
        // A custom curve that no view uses is rebuilt in place from the new points. Standard
        // curves and curves a view depends on are left untouched, and a new curve is created from
        // the points instead.
        if (m_CurrentPanoramicCurve == null) {
            return;
        }

        if (!m_CurrentPanoramicCurve.isStandardSpline() && !viewConnected(false)) {
            RxLogWriter.LOG.debug("editCurrentPanoramic is not standard, update control points");
            checkPointOrientation(ctrlPoints);        	
            m_CurrentPanoramicCurve.createPanoramicCurve(ctrlPoints);
            fireSliceChangeEvent(5, false);
            
            // Section distance and width are reset to the controller defaults. Sections and the
            // peak are then taken from those settings, and "CC" moves to the middle section.
            if (Constant3D.keyOfCrossSec(m_UIKey)) {
            	double secDistance = 0.1*m_ImageController.getDefaultDistanceValue("CC");    	    
            	double secWidth = 0.1*m_ImageController.getDefaultWidthValue("CC");

            	m_Sections = calculateSections(secDistance, secWidth);
                m_CurrentPanoramicCurve.setSectionParameters(secDistance, secWidth);

                m_Sections = calculateSections(m_CurrentPanoramicCurve.getSectionDistance(), m_CurrentPanoramicCurve.getSectionWidth());
                calculateCrossSectionPeak(m_Sections);
                
            	sliceChange(m_Sections.size()/2, "CC", false);
            fireSliceChangeEvent(4, false);
            }            
        } else { 
            RxLogWriter.LOG.debug("editCurrentPanoramic is standardSpline, create a new instead");
            createNewPanoramicCurve(ctrlPoints);
        }
        
        if (!m_IgnoreDB) {
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
        }
    }
    
    /**
     * Reverses the list in place when the first point lies to the right of the last. The array
     * snapshot is needed because writing into the list while reading from it would overwrite
     * points not yet moved. For example, x values 300, 200, 100 become 100, 200, 300.
     */
    public void checkPointOrientation(LinkedList<Point> ctrlPoints) {
        if(ctrlPoints.size() > 1) {
        	int last = ctrlPoints.size() - 1;
        	if(ctrlPoints.get(0).getX() > ctrlPoints.get(last).getX()) {
        	    Object[] ctrlArray = ctrlPoints.toArray();
                for (int i = 0; i < ctrlArray.length; i++) {
                    ctrlPoints.set(i, (Point)ctrlArray[last - i]);
                }
        	}
        }
    }
    
    /**
     * Delete current panoramic.
     * 
     * @return True if a non-standard current panoramic was present
     */
    public boolean deleteCurrentPanoramic() {
        // Returns false at once for a standard curve or when there is no current curve. Related
        // voxel cube views are removed before the curve, and the list is pushed to the controller
        // afterwards. When a view is connected, the dialog appears, nothing is removed, and true
        // is still returned.
        if(m_CurrentPanoramicCurve == null || standardCurve())
            return false;
            
        m_ImageController.removePanoramaRelatedVoxelCubeViews(getCurrentPanoramicId());
        
        int index = getCurrentPanoramicCurveIndex();
        if(index == -1)
        	index = m_PanoramicCurves.size() - 1;
        
        if(index >= 0 && viewConnected(true) == false) {
            m_PanoramicCurves.remove(index);
            if(!m_PanoramicCurves.isEmpty()) {
            	// After removal, the curve that slid into the same position becomes current, or
            	// the new last one: deleting position 4 of 5 selects position 3.
            	if(index > (m_PanoramicCurves.size() - 1)) {
                    index = m_PanoramicCurves.size() - 1;
            	}
            	setCurrentPanoramic(m_PanoramicCurves.get(index).getId());	           	
            }
        }
        m_ImageController.setPanoramicCurves(getPanoramicCurves());
        
        return true;
    }

    /**
     * Checks for views of this model. If present we cannot delete a panoramic which is connected to a view.
     * 
     * @param showDialog Whether to tell the user when a view is connected
     * @return True if viewConnected
     */
    private boolean viewConnected(boolean showDialog) {
    	
        // A curve counts as connected when some view of type 4 or 1 holds its id in attribute 1
        // and has status 1. The first hit stops the search. This reads m_CurrentPanoramicCurve, so
        // that curve must not be null.
        boolean connected = false;
        
        if(m_Views != null) {
    		for(CView3d view : m_Views) {
    		    int type = view.getViewType();
    			if((type == 4 || type == 1)) {
    				ViewAttrib viewAttrib = view.getViewAttribute(1);
    				if(viewAttrib != null) {
    					String id = viewAttrib.getStringValue();
			        	if(id.equals(m_CurrentPanoramicCurve.getId()) && view.getStatus() == 1) {
			        		connected = true;
			        		RxLogWriter.LOG.debug("  ******** View connected " + view.getViewName() + " " + view.getStatus() + 
			        				" delete status " + 3);
			        		break;
			        	}
    				}
    			}
    		}
        }

        // The dialog appears only when asked for. deleteCurrentPanoramic asks for it;
        // editCurrentPanoramic does not.
        if(connected && showDialog) {
        	JOptionPane.showMessageDialog(m_DialogOwner, 
        			ResImg3D.MSG_PANORAMA_VIEW_CONNECTED,
        			ResImg3D.MSG_PANORAMA_IN_USE,
        			JOptionPane.INFORMATION_MESSAGE);
        }
    	
		return connected;
    }

    public void setViews(LinkedList<CView3d> views) {
    	// Stores the caller's list itself, so later changes to it are seen by viewConnected.
    	m_Views = views;
    }
    
    public boolean standardCurve() {
		if(m_CurrentPanoramicCurve != null)
			return m_CurrentPanoramicCurve.isStandardSpline();
		else
			return false;
    }

    public void adjustPanoramaThickness(double thickness, boolean adjusting, String moduleKey) {
    	// With no current curve, nothing changes. Otherwise the view under the key always gets the
    	// thickness and is created if missing. The curve's own thickness and the controller copy
    	// change only when m_IgnoreDB is false.
    	if(m_CurrentPanoramicCurve == null)
    		return;
    	
    	SliceView slice = m_SliceViews.get(moduleKey);
    	if(slice == null) {
    		slice = new SliceView(moduleKey);
    		m_SliceViews.put(moduleKey, slice);
    	}

    	slice.setThickness(thickness);

            if(!m_IgnoreDB)
                m_CurrentPanoramicCurve.setThickness(thickness);
        
            fireSliceChangeEvent(6, adjusting);

            if(!m_IgnoreDB)
                m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }
    
    public void adjustPanoramaSubThickness(double thickness, boolean adjusting, int slice, String moduleKey) {
		// Stores a thickness for one sub slice and fires event 6 with both the key and the slice.
		setSubThickness(thickness, slice, moduleKey);
        fireSliceChangeEvent(6, adjusting, moduleKey, slice);
    }
    
	@Override
	public void adjustSectionWidth(String moduleKey, double width, boolean adjusting) {
    	// Keeps the cross-section view's current distance and changes only the width.
    	SliceView slice = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
    	double sectionDist = slice.getDistance();
    	
    	adjustSections(sectionDist, width, adjusting);
	}

	@Override
	public void adjustDistance(String moduleKey, double distance, boolean adjusting) {
		// "PP" and "CP" set the spline distance. Cross-section keys keep the curve's section
		// width, so they need a current curve. All other keys go to the base class.
		if(moduleKey.equals("PP") || moduleKey.equals("CP")) {
			adjustPanoramicDistance(moduleKey, distance, adjusting);
		} else if(Constant3D.crossSecModule(moduleKey)) {
		    adjustSections(distance, m_CurrentPanoramicCurve.getSectionWidth(), adjusting);
		} else {
			super.adjustDistance(moduleKey, distance, adjusting);
		}
	}

    @Override
    public void adjustThickness(double thickness, boolean adjusting, String moduleKey) {
        // Panoramic keys fire event 12 after the event 6 from adjustPanoramaThickness.
        if(Constant3D.panoramicOfThisModule(moduleKey, moduleKey)) {
            adjustPanoramaThickness(thickness, adjusting, moduleKey);
            fireSliceChangeEvent(12, adjusting, moduleKey);
        } else {
            super.adjustThickness(thickness, adjusting, moduleKey);
        }
    }
    
    public void adjustPanoramicSharpen(boolean sharpen) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setSharpen(sharpen);
            fireSliceChangeEvent(6, false);
        }
    }

    public void adjustPanoramicAutoLevels(boolean autoLevels) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setAutoLevels(autoLevels);
            fireSliceChangeEvent(6, false);
        }
    }
    
    public void adjustPanoramicAutoAdjust(boolean autoLevels) {
        // Unlike setPanoramicAutoAdjust alone, this fires event 6.
        setPanoramicAutoAdjust(autoLevels);
        fireSliceChangeEvent(6, false);
    }
    
    public void setPanoramicAutoAdjust(boolean autoLevels) {
        // One flag drives auto levels, noise reduction and sharpening together. No event fires, so
        // clearData and setDefaultState can reset it quietly.
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setAutoLevels(autoLevels);
            m_CurrentPanoramicCurve.setNoiseReduction(autoLevels);
            m_CurrentPanoramicCurve.setSharpen(autoLevels);
        }
    }
    
    public void adjustPanoramicNoiseReduction(boolean noiseReduction) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setNoiseReduction(noiseReduction);
            fireSliceChangeEvent(6, false);
        }
    }
    
    public void adjustPanoramicDistance(String moduleKey, double distance, boolean adjusting) {
        if (m_CurrentPanoramicCurve != null) {
            m_CurrentPanoramicCurve.setSplineDistance(distance);
            // While adjusting, only the event fires. The controller is updated once adjusting
            // ends, and only when m_IgnoreDB is false.
            fireSliceChangeEvent(16, adjusting, moduleKey);
            if(!adjusting)
                if(!m_IgnoreDB)
                    m_ImageController.setPanoramicCurves(m_PanoramicCurves);
        }
    }
    
    public double getSectionWidth() {
        if (m_CurrentPanoramicCurve == null) {
            return 0;
        } else {
            return m_CurrentPanoramicCurve.getSectionWidth();
        }
    }

    public boolean getPanoramicSharpen() {
        if (m_CurrentPanoramicCurve == null) {
            return false;
        } else {
            return m_CurrentPanoramicCurve.getSharpen();
        }
    }

    public boolean getPanoramicNoiseReduction() {
        if (m_CurrentPanoramicCurve == null) {
            return false;
        } else {
            return m_CurrentPanoramicCurve.getNoiseReduction();
        }
    }
    
    public boolean getPanoramicAutoLevels() {
        if (m_CurrentPanoramicCurve == null) {
            return false;
        } else {
            return m_CurrentPanoramicCurve.getAutoLevels();
        }
    }

    public double getPanoramicDistance() {
        if (m_CurrentPanoramicCurve == null) {
            // Without a current curve, the "PP" default distance is used, scaled by 0.1.
            return 0.1*m_ImageController.getDefaultDistanceValue("PP");
        } else {
            return m_CurrentPanoramicCurve.getSplineDistance();
        }
    }
    
    public int getPanoramicIndex() {
    	if(m_CurrentPanoramicCurve == null)
    		return 0;
    	return m_CurrentPanoramicCurve.getCurrentSplineIndex();
    }
    
    @Override
    public void setThicknessInVoxels(int slices) {
        // The voxel count is converted with the pixel size and applied to "PA" and "PS". For
        // example, 3 voxels at 0.25 give 0.75.
        m_ThicknessInVoxels = slices;

        adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "PA");
        adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "PS");
    }
    
    @Override
    public double getDistance(String moduleKey) {
    	// Panoramic keys report the current curve's spline distance; others ask the base class.
    	if(Constant3D.panoramicOfThisModule(moduleKey, moduleKey))
    		return getPanoramicDistance();
    	else
    		return super.getDistance(moduleKey);
    }
    
    public ArrayList<RxVector3[]> getRotatedSections(boolean rotate) {
        // Without a rotation set, the stored list itself is returned, so callers see m_Sections
        // directly and can change it.
        if(m_Orientation.rotationSet())
        	if(rotate)
        		return m_Orientation.getRotationMatrix().rotateVecPoints(m_Sections);
        	else
        		return m_Orientation.getRotationMatrix().unrotateVecPoints(m_Sections);
        else
			return m_Sections;
	}

    public ArrayList<RxVector3[]> getSections() {
        return m_Sections;
    }

    public ArrayList<RxVector3[]> getRendRotatedSections() {
        return m_Orientation.getRotationMatrix().worldRotateVecPoints(m_Sections);
    }

    public RxVector3[] getSection(int slice) {
        // Throws for indices outside 0..size-1, as ArrayList.get does.
        return m_Sections.get(slice);
    }
    
    @Override
    public void setHighlightedIndex(String moduleKey, int index) {
    	// Maps keys to highlight fields: "PA" and "CA" to axial, "PS" to sagittal, "PP" and "CP"
    	// to panorama, and "CC" to section. Other keys are ignored.
    	if(moduleKey.equals("PA") || moduleKey.equals("CA")) {
	        if(m_HighlitedAxial != index) {
	            m_HighlitedAxial = index;
	            fireSliceChangeEvent(37, false);
	        }
    	} else if(moduleKey.equals("PS")) {
	        if(m_HighlitedSagittal != index) {
	            m_HighlitedSagittal = index;
	            fireSliceChangeEvent(37, false);
	        }
    	} else if(moduleKey.equals("PP") || moduleKey.equals("CP")) {
	        if(m_HighlitedPanorama != index) {
	            m_HighlitedPanorama = index;
	            fireSliceChangeEvent(37, false);
	        }
    	} else if(moduleKey.equals("CC")) {
	        if(m_HighlitedSection != index) {
	            m_HighlitedSection = index;
	            fireSliceChangeEvent(37, false);
	        }
    	}
	}
    
    public void setHighlitedSection(int slice) {
        if(m_HighlitedSection != slice) {
            m_HighlitedSection = slice;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedAxial(int slice) {
        if(m_HighlitedAxial != slice) {
            m_HighlitedAxial = slice;
            fireSliceChangeEvent(37, false);
        }
    }

    public void setHighlitedSagittal(int slice) {
        if(m_HighlitedSagittal != slice) {
            m_HighlitedSagittal = slice;
            fireSliceChangeEvent(37, false);
        }
    }
    
    public void setHighlitedPanorama(int slice) {
        if(m_HighlitedPanorama != slice) {
            m_HighlitedPanorama = slice;
            fireSliceChangeEvent(37, false);
        }
    }
    
    public int getHighlitedSection() {
        return m_HighlitedSection;
    }

    public int getHighlitedAxial() {
        return m_HighlitedAxial;
    }

    public int getHighlitedSagittal() {
        return m_HighlitedSagittal;
    }
    
    public int getHighlitedPanorama() {
        return m_HighlitedPanorama;
    }
    
    /**
     * Stores distance and width on the current curve and the distance on the cross-section view,
     * then fires event 4; m_Sections is not rebuilt here. A width of zero or less becomes the
     * volume's z extent, e.g. 400 slices at 0.2 give 80.
     */
    public void adjustSections(double distance, double width, boolean adjusting) {
        if (m_CurrentPanoramicCurve == null) {
            return;
        }

        double d = distance;
        double w = width;
        
        if (w <= 0) {
            double defaultSecWidth = m_ImageController.getSizeZ()*m_ImageController.getPixelSizeMM();
            w = defaultSecWidth;
        }
        
        m_CurrentPanoramicCurve.setSectionParameters(d, w);
        
        SliceView slice = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
        slice.setDistance(distance);
        
        fireSliceChangeEvent(4, adjusting);
    
        // The controller is written only once adjusting ends and m_IgnoreDB is false.
        if(!adjusting)
            if(!m_IgnoreDB)
                m_ImageController.setPanoramicCurves(m_PanoramicCurves);
    }

    /**
     * Besides returning the sections, writes the distance to the cross-section view and both
     * values to the current curve, which must not be null. Each triple is cloned; clone copies the
     * array but shares the RxVector3 objects inside it with the spline list.
     */
    protected ArrayList<RxVector3[]> calculateSections(double distance, double width) {
        ArrayList<RxVector3[]> sections = new ArrayList<>();

        SliceView slice = m_SliceViews.get(Constant3D.getCrossSectionOfThisModule(m_UIKey));
        slice.setDistance(distance);

        m_CurrentPanoramicCurve.setSectionParameters(distance, width);
        
        ArrayList<RxVector3[]> middleSpline = m_CurrentPanoramicCurve.getVec3Spline();
        
        for (int i = 0; i < middleSpline.size(); i++) {
            sections.add(middleSpline.get(i).clone());
        }
        
        return sections;
    }

    
    /**
     * Find where the curve is steepest by calculating the maximum change in direction
     */
    protected void calculateSteepestCurve(ArrayList<RxVector3[]> sections) {
    	if(sections == null)
    		return;
    	
    	double maxX = 0;
    	// Minimums start at the volume size, so corners at or beyond it never become a minimum.
    	// Maximums start at 0.
    	double minX = m_Orientation.getSize(CubeOrientation.DIR_X);
    	double maxY = 0;
    	double minY = m_Orientation.getSize(CubeOrientation.DIR_Y);
    	int posMaxX = 0;
    	int posMinX = 0;
    	int posMaxY = 0;
    	int posMinY = 0;
    	int i = 0;
    	double y, x;
    	RxVector3 []pntVec;
    	RxVector3 corner0, w0;
    	RxVector3 vecPrev;
    	RxVector3 []vecs = new RxVector3[sections.size()];
    	
    	for (i = 0; i < sections.size(); i++) {
    		pntVec = sections.get(i);
    		corner0  = pntVec[0];
    		w0  = pntVec[1];

    		w0 = w0.sub(corner0);
    		w0 = w0.scale(1 / w0.len());
    		
    		x = corner0.x;
    		y = corner0.y;
    		vecs[i] = new RxVector3(w0);

    		if(minX > x) {
    			minX = x;
    			posMinX = i;
    		}
    		
    		if(maxX < x) {
    			maxX = x;
    			posMaxX = i;
    		}

    		if(minY > y) {
    			minY = y;
    			posMinY = i;
    		}

    		if(maxY < y) {
    			maxY = y;
    			posMaxY = i;
    		}
    	}
    			
    	int peakPos = -1;
    	vecPrev = null;
    	double dot, minDot;
    	boolean found = false;
    	int ind = 0;
    	
        minDot = 1;
    	// Extremes at the first or last section are skipped, and window indices stay strictly
    	// inside the array. The first and last directions are therefore never compared.
    	if(posMinX > 0 && posMinX < vecs.length - 1) {
        	vecPrev = null;
        	for(i = -5; i < 6; i++) {
        		ind = posMinX + i;
        		if(ind > 0 && ind < vecs.length - 1) {
		        	if(vecPrev != null) {
		        		dot = vecPrev.dot(vecs[ind]);
		        		if(dot < minDot) {
	    					minDot = dot;
	    					peakPos = ind;
		        		}
		        	}
		        	vecPrev = vecs[ind];
		        }
        	}
    	}

    	if(posMaxX > 0 && posMaxX < vecs.length - 1) {
        	vecPrev = null;
        	for(i = -5; i < 6; i++) {
        		ind = posMaxX + i;
        		if(ind > 0 && ind < vecs.length - 1) {
		        	if(vecPrev != null) {
		        		dot = vecPrev.dot(vecs[ind]);
		        		if(dot < minDot) {
	    					minDot = dot;
	    					peakPos = ind;
		        		}
		        	}
		        	vecPrev = vecs[ind];
		        }
        	}
    	}

    	if(posMinY > 0 && posMinY < vecs.length - 1) {
        	vecPrev = null;
        	for(i = -5; i < 6; i++) {
        		ind = posMinY + i;
        		if(ind > 0 && ind < vecs.length - 1) {
		        	if(vecPrev != null) {
		        		dot = vecPrev.dot(vecs[ind]);
		        		if(dot < minDot) {
	    					minDot = dot;
	    					peakPos = ind;
		        		}
		        	}
		        	vecPrev = vecs[ind];
		        }
        	}
    	}

    	if(posMaxY > 0 && posMaxY < vecs.length - 1) {
        	vecPrev = null;
        	for(i = -5; i < 6; i++) {
        		ind = posMaxY + i;
        		if(ind > 0 && ind < vecs.length - 1) {
		        	if(vecPrev != null) {
		        		dot = vecPrev.dot(vecs[ind]);
		        		if(dot < minDot) {
	    					minDot = dot;
	    					peakPos = ind;
		        		}
		        	}
		        	vecPrev = vecs[ind];
		        }
        	}
    	}

    	m_CurrentPeakSection = peakPos;
    }
    
    /**
     * Picks the section whose first corner has the smallest y, and ties keep the earlier one. The
     * start value is the volume's y size, so an empty list, or corners all at or beyond it, leave
     * -1.
     */
    protected void calculateCrossSectionPeak(ArrayList<RxVector3[]> sections) {
    	if(sections == null) {
    		return;
    	}
    	
    	double minY = m_Orientation.getSize(CubeOrientation.DIR_Y);
    	int i = 0;
    	double x, y;
    	RxVector3 []pntVec;
    	RxVector3 corner0;
    	RxVector3 []vecs = new RxVector3[sections.size()];
    	
    	int peakPos = -1;
    	
    	for(i = 0; i < sections.size(); i++) {
    		pntVec = sections.get(i);
    		corner0  = pntVec[0];
    		
    		x = corner0.x;
    		y = corner0.y;

    		if(minY > y) {
    			minY = y;
    			peakPos = i;
    		}
    	}
    	
    	m_CurrentPeakSection = peakPos;
    }
    
    public int getCurrentPeakSection() {
    	return m_CurrentPeakSection;
    }
    
    @Override
    public void cubeExplored(int cubeId) {
        // Clears the cached results of the current curve only; cubeTurned clears every curve.
        if(m_CurrentPanoramicCurve != null)
            m_CurrentPanoramicCurve.cleanPrecalculatedCurves();

        fireSliceChangeEvent(22, false);
    }

    public static void dumpVecSpline(ArrayList<RxVector3[]> points, String title) {
    	// Logs the title, each triple, then a separator line, all at debug level.
    	RxLogWriter.LOG.debug(title);
    	for(RxVector3[] p : points) {
    		RxLogWriter.LOG.debug(p);
    	}
    	RxLogWriter.LOG.debug("---------------------------------");
    }

    
	private final boolean Debug = false;

	/**
	 * Static cache for the map-mode autofit: the hash of the last projection and its result,
	 * shared by all instances.
	 */
	static LinkedList<Point> m_LastRetCurve;
	static int m_LastMIPHash;

	/**
	 * Turns the projection into control points. It generates a curve, clips it to the volume
	 * rectangle, and thins it to at most 16 points for wide volumes or 9 otherwise. It then sorts
	 * by x, clips again and, for wide volumes, extends the ends. Fewer than four generated points
	 * give an empty list. The teeth range is only logged.
	 */
	public LinkedList<Point> getPanoramicAutofitLinear(short[] mipSlice) {
		RxLogWriter.LOG.debug("getPanoramicAutofitLinear for " + m_ImageController.getVolumePos());

        int[] coeffs = m_ImageController.getTeethRange(40);
        RxLogWriter.LOG.debug("getMIProjection - Z range [" + coeffs[0] + "," + coeffs[1] + "]");
		
		int height  = m_ImageController.getSizeX();
		int width   = m_ImageController.getSizeY();
		Rectangle rectBoundaries = new Rectangle(0, 0, height, width);

		LinkedList<Point> retCurve = new LinkedList<>();
		
		LinkedList<Point> curve = PanoramicFit.generateCurve(mipSlice, height, width, m_ImageController.getTeethThresholdCoeff()[0], 2);

		if(curve.size() > 3) {
			LinkedList<Point> curveCut = PanoramicFit.cutControlPoints(curve, rectBoundaries);
			LinkedList<Point> curve4ExtSparsed = curveCut;
			int sparseDistance = 2;
			int tryCount = 100;
            int contrPointsMax = PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos()) ? 16 : 9;
			RxLogWriter.LOG.debug("Control points number before sparse: " + curve4ExtSparsed.size());
			// Each thinning pass restarts from the clipped curve with a growing spacing of 4, 6, 8
			// and so on. After 100 tries the last result is kept, even if it is still above the
			// limit.
			while(curve4ExtSparsed.size() > contrPointsMax && tryCount > 0) {
				sparseDistance += 2;
				curve4ExtSparsed = PanoramicFit.sparseOut(curveCut, sparseDistance);
				tryCount --;
			}
			RxLogWriter.LOG.debug("Control points number: " + curve4ExtSparsed.size());
			LinkedList<Point> curve4Ext = curve4ExtSparsed;
			PanoramicFit.sortByX(curve4Ext);

			LinkedList<Point> curve4ExtCut = PanoramicFit.cutControlPoints(curve4Ext, rectBoundaries);
			// correct side regions
            if(PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos()))
                curve4ExtCut = PanoramicFit.extendControlPoints(curve4ExtCut, rectBoundaries);
			PanoramicFit.sortByX(curve4Ext);
			PanoramicFit.sortByX(curve4ExtCut);
			retCurve = curve4ExtCut;
		} else {
			RxLogWriter.LOG.debug("PanoramicFit Linear failed");
		}
		
		return retCurve;
	}

	/**
	 * In map mode, the first three controller curves act as templates for positionAndRotate. That
	 * result is cached by the projection's content hash, so an identical projection returns the
	 * same list object. Otherwise a curve is generated, extended at its ends, smoothed, thinned
	 * and smoothed again.
	 */
	public LinkedList<Point> getPanoramicAutofitPoly(short[] mipSlice, boolean isMAPMode) {
		int height  = m_ImageController.getSizeX();
		int width   = m_ImageController.getSizeY();
		int length  = m_ImageController.getSizeZ();
        double voxelSize = m_ImageController.getPixelSizeMM();
		Rectangle rectBoundaries = new Rectangle(0, 0, height, width);
		
		LinkedList<Point> retCurve = new LinkedList<>();
		
		if(isMAPMode) {
			// Requires at least three curves in the controller's list.
			LinkedList<Point> initCurve1 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(0)).getCtrlPoints();
			LinkedList<Point> initCurve2 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(1)).getCtrlPoints();
			LinkedList<Point> initCurve3 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(2)).getCtrlPoints();
			ArrayList<Point2d> contour1 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(0)).getSplinePoints(50);
			ArrayList<Point2d> contour2 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(1)).getSplinePoints(50);
			ArrayList<Point2d> contour3 = ((PanoramicCurve) m_ImageController.getPanoramicCurves().get(2)).getSplinePoints(50);
			LinkedList<Point>  []curves = new LinkedList[]{ initCurve1, initCurve2, initCurve3};
			ArrayList<Point2d> [] contours = new ArrayList[]{ contour1, contour2, contour3 };
			int curhash = Arrays.hashCode(mipSlice);
			if(curhash == m_LastMIPHash)
				return m_LastRetCurve;
			m_LastMIPHash = curhash;
			retCurve = PanoramicFit.positionAndRotate(mipSlice, height, width, curves, contours, m_ImageController.getPixelSizeMM());
			m_LastRetCurve = retCurve;
            return retCurve;
		}
		
		LinkedList<Point> curve = PanoramicFit.generateCurve(mipSlice, height, width, m_ImageController.getTeethThresholdCoeff()[0], 3);
		if(curve.size() > 3) {
			LinkedList<Point> curveCut = PanoramicFit.cutControlPoints(curve, rectBoundaries);
            // add additional interpolated points on the ends of image
			LinkedList<Point> curve4Ext = PanoramicFit.cutControlPoints(PanoramicCurveStandard.addExtCurvePoints(curveCut, m_ImageController.getVolumePos()), height);
			curve4Ext = PanoramicFit.triangleSmooth(curve4Ext, 1);
			
			// The lowest point is taken before thinning and the second smoothing. Its y is the
			// alignment target used further down.
			Point minPoint = PanoramicFit.getMinYPoint(curve4Ext);

			LinkedList<Point> curve4ExtSparsed = curve4Ext;
			int sparseDistance = 2;
			int tryCount = 100;
            
            int contrPointsMax = PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos()) ? 16 : 9;
			RxLogWriter.LOG.debug("Control points number before sparse: " + curve4ExtSparsed.size());
			while(curve4ExtSparsed.size() > contrPointsMax && tryCount > 0) {
				sparseDistance += 2;
				curve4ExtSparsed = PanoramicFit.sparseOut(curve4Ext, sparseDistance);
				tryCount --;
			}
			RxLogWriter.LOG.debug("Control points number: " + curve4ExtSparsed.size());
			curve4Ext = curve4ExtSparsed;
			curve4Ext = PanoramicFit.triangleSmooth(curve4Ext, 1);
			
			
			Point minPoint2 = PanoramicFit.getMinYPoint(curve4Ext);
			
			// Lift up all curve points; the minimum point of both curves should match
			curve4Ext = PanoramicCurveStandard.alignToPoint(curve4Ext, new Point(minPoint2.x, minPoint.y));

			PanoramicFit.sortByX(curve4Ext);
			LinkedList<Point> curve4ExtCut = PanoramicFit.cutControlPoints(curve4Ext, rectBoundaries);
            // Here the ends are extended only for volumes that are not wide, the reverse of the
            // linear fit.
            if(!PanoramicCurveStandard.isWideVolume(m_ImageController.getVolumePos()))
                curve4ExtCut = PanoramicFit.extendControlPoints(curve4ExtCut, rectBoundaries);
			PanoramicFit.sortByX(curve4ExtCut);
			retCurve = curve4ExtCut;
        } else {
			RxLogWriter.LOG.debug("PanoramicFit Poly failed");
		}
		return retCurve;
	}

	/**
	 * Scores two control point lists on the projection. Around each point it samples a square
	 * window 10 in pixel-size units wide; 0.2 voxels give w = 50 and a 51 by 51 buffer. count sums
	 * window values above the threshold, and mean sums the window means and is then divided by
	 * count. The curve whose mean times count lies nearer the threshold wins, and ties go to
	 * curve2.
	 */
	public LinkedList<Point> getPanoramicAutofocusBestFit(LinkedList<Point> curve1, 
			LinkedList<Point> curve2, short[] mipSlice, int threshold) {
		int height  = m_ImageController.getSizeX();
		int width   = m_ImageController.getSizeY();
		int count1 = 0;
		int count2 = 0;
		double mean1 = 0;
		double mean2 = 0;
		double v;
		int w;
		w = (int)(10 / m_ImageController.getPixelSizeMM());
		short[] arr = new short[(w + 1)*(w + 1)];
		for (Point p : curve1) {
			// The buffer is cleared for each point, so values from the previous window do not add
			// to the count.
			for(int i =0; i< arr.length; i++) arr[i] = 0;
			
			v = PanoramicSmartPan.getMean(mipSlice, height, width, p.y, p.x, w, w);
			mean1 += v;
			PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, p.x, p.y, w, width, height);
			for(int i =0; i< arr.length; i++) {
				if(arr[i] > threshold)
					count1 ++;
			}
		}
		mean1 /= count1;

		for (Point p : curve2) {
			for(int i =0; i< arr.length; i++) arr[i] = 0;
			
			v = PanoramicSmartPan.getMean(mipSlice, height, width, p.y, p.x, w, w);
			mean2 += v;
			PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, p.x, p.y, w, width, height);
			for(int i =0; i< arr.length; i++) {
				if(arr[i] > threshold)
					count2 ++;
			}
		}
		mean2 /= count2;
		
		System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f \n", count1, mean1, count2, mean2);
	
		int v1 = (int)java.lang.Math.abs(threshold - mean1*count1);
		int v2 = (int)java.lang.Math.abs(threshold - mean2*count2);
		
		if(v1 < v2)
		{
			return curve1;
		}
		else
		{
			return curve2;
		}
	}

	/**
	 * Builds temporary curves from both lists using the current panoramic thickness. It samples
	 * their spline points at the current spline index with windows 2 in pixel-size units wide.
	 * curve1 wins only when both counts are positive and its count is larger; otherwise curve2
	 * wins.
	 */
	public LinkedList<Point> getPanoramicAutofocusBestFit2(LinkedList<Point> curve1, 
			LinkedList<Point> curve2, short[] mipSlice, int threshold) {
		int height  = m_ImageController.getSizeX();
		int width   = m_ImageController.getSizeY();
		int count1 = 0;
		int count2 = 0;
		double mean1 = 0;
		double mean2 = 0;
		double v;
		int w;
		PanoramicCurve panCurve1 = new PanoramicCurve("1", false, m_ImageController.getPixelSizeMM(), m_Orientations[0]);
		panCurve1.setThickness(getPanoramicThickness());
		panCurve1.createPanoramicCurve(curve1);
		PanoramicCurve panCurve2 = new PanoramicCurve("2", false, m_ImageController.getPixelSizeMM(), m_Orientations[0]);
		panCurve2.setThickness(getPanoramicThickness());
		panCurve2.createPanoramicCurve(curve2);
		
		ArrayList<Point2d> pnts1 = panCurve1.getSplinePoints(panCurve1.getCurrentSplineIndex());
		ArrayList<Point2d> pnts2 = panCurve2.getSplinePoints(panCurve2.getCurrentSplineIndex());
		w = (int)(2.0 / m_ImageController.getPixelSizeMM());
		
		short[] arr = new short[(w + 1)*(w + 1)];
		for (Point2d p : pnts1) {
			for(int i =0; i< arr.length; i++) arr[i] = 0;
			
			v = PanoramicSmartPan.getMean(mipSlice, height, width, (int)p.y, (int)p.x, w, w);
			mean1 += v;
			PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, (int)p.x, (int)p.y, w, width, height);
			for(int i =0; i< arr.length; i++) {
				if(arr[i] > threshold)
					count1 ++;
			}
		}
		mean1 /= count1;

		for (Point2d p : pnts2) {
			for(int i =0; i< arr.length; i++) arr[i] = 0;
			
			v = PanoramicSmartPan.getMean(mipSlice, height, width, (int)p.y, (int)p.x, w, w);
			mean2 += v;
			PanoramicSmartPan.getNeighboursSquare(mipSlice, arr, (int)p.x, (int)p.y, w, width, height);
			for(int i =0; i< arr.length; i++) {
				if(arr[i] > threshold)
					count2 ++;
			}
		}
		mean2 /= count2;
		
		System.out.format("getPanoramicAutofocusFinetune: Linear: cnt=%d mean=%f, Poly: cnt=%d mean=%f, POLY_score: %f \n", count1, mean1, count2, mean2, (double)count2 / count1);
		
		if(count1 > 0 && count2 > 0 && count1 > count2) {
			return curve1;
		}
		else {
			return curve2;
		}
	}

	/**
	 * Holds a projection and a result list. The base run leaves the result empty, so callers
	 * override run in an anonymous subclass.
	 */
	private class AutofitWorker implements Runnable {
		protected LinkedList<Point> m_points = new LinkedList<>();
		protected short[] m_mipSlice = null;

		AutofitWorker(short[] mipSlice) {
			m_mipSlice = mipSlice;
		}
		
		public LinkedList<Point> getResults() {
			return m_points;
		}
		
		@Override
		public void run() {
		}
	}
	
	/**
	 * Builds a projection over the teeth z range, or over the current data range in map mode. It
	 * fits control points on a worker thread and makes a new curve from them. Small volumes use
	 * the linear fit; others use the poly fit with the map flag.
	 */
	public void setPanoramicAutofit(String moduleKey, final Boolean isMAPMode) {
		int []threshold = m_ImageController.getTeethThresholdCoeff();
        int[] coeffs = m_ImageController.getTeethRange(40);
        if(isMAPMode) {
			coeffs[0] = m_DataRangeMin;
			coeffs[1] = m_DataRangeMax;
        }
        RxLogWriter.LOG.debug("getMIProjection - Z range [" + coeffs[0] + "," + coeffs[1] + "]");
		LinkedList<Point> curve = new LinkedList<>();
		Thread checkThreadPro = null;
		Thread checkThreadLin = null;
		
		if(PanoramicCurveStandard.isSmallVolume(m_ImageController.getVolumePos())) {
			final short[] mipSlice = m_ImageController.getMIProjection(threshold, coeffs[0], coeffs[1], false);

			RxLogWriter.LOG.debug("Small volume, use linear approximation");
			AutofitWorker workerLin = new AutofitWorker(mipSlice) {  
				@Override
				public void run() {
					m_points = getPanoramicAutofitLinear(m_mipSlice);
				}  
			};
			checkThreadLin = new Thread(workerLin);
			
			checkThreadLin.start();
			try {
				// join makes this call wait for the worker. Thread.join also guarantees that the
				// worker's write to m_points is visible when getResults reads it.
				checkThreadLin.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}
			curve = workerLin.getResults();
		}
		else {
			final short[] finalMIPSlice = m_ImageController.getMIProjection(threshold, coeffs[0], coeffs[1], isMAPMode);

			AutofitWorker workerPro = new AutofitWorker(finalMIPSlice) {  
				@Override
				public void run() {
					m_points = getPanoramicAutofitPoly(m_mipSlice, isMAPMode);
				}  
			};
			checkThreadPro = new Thread(workerPro);
			
			checkThreadPro.start();
			try {
				checkThreadPro.join();
			} catch (InterruptedException e) {
				RxLogWriter.LOG.catching(e);
			}
			curve = workerPro.getResults();
		}
		
		// Map mode prefixes the id with "Super_" and halves the pixel size; otherwise the prefix
		// is "Autofit_". If the fit returns fewer than two points, no curve is added and the
		// settings below go to the curve that was current before.
		if(isMAPMode) {
			createNewPanoramicCurve(curve, "Super_", isMAPMode.booleanValue());
		}
		else {
			createNewPanoramicCurve(curve, "Autofit_");
		}
		
		// Map mode sets only thickness 30. The regular fit also narrows the data range to the
		// teeth range, sets thickness 20 and turns auto levels on.
		if(isMAPMode) {
			// SuperPanorama
			RxLogWriter.LOG.debug("Set Thickness to 30");
			adjustPanoramaThickness(30, true, moduleKey);
		} else {
			int[] teethRange = m_ImageController.getTeethRange();
			RxLogWriter.LOG.debug("PanActionController::setDefaultView to [" + teethRange[0] + "," + teethRange[1] + "]");
			setDataRange(teethRange[0], teethRange[1]);
			RxLogWriter.LOG.debug("Set Thickness to 20 and AutoLevels");
			adjustPanoramaThickness(20, true, moduleKey);
			adjustPanoramicAutoLevels(true);
		}
	}
	
    @Override
    public void cubeTurned(int cubeId) {
        m_PanoramicCurves.forEach((curve) -> {
        	if(curve != null)
        		curve.cleanPrecalculatedCurves();
        });
        
        super.cubeTurned(cubeId);
    }
}
