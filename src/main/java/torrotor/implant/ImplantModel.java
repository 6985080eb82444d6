/*
 * Keeps the planning state of one dental implant or generic crown in volume slice coordinates, and
 * turns it into 3D scene nodes and cached 2D outlines for plane, panoramic and cross-section
 * views. Two control points drive everything, occlusal first and apical second. setCtrlPnts copies
 * them into the persisted Implant record and clears 2D caches, and
 * updateMatrixAccordingToControlPoints rebuilds the movement matrix that the attached abutment and
 * sleeve models copy. Abutment, sleeve and grouped crown are child models: every move, rotation
 * and match is forwarded to them, and their projections are merged into ImplantGroup2D objects.
 * Safety cylinders, collision flags and voxel data for realistic outlines are all derived from the
 * same points and the library dimensions.
 */
package torrotor.implant;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.res.ResBase;

import torrotor.panoramic.OverlayPlanModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.RxMeshTools;
import sellemex.tools.ValidSleeveStep;
import sellemex.tools.VoxelFileReader;
import sellemex.types.CAbutmentLib;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.IImplantModel;
import sellemex.types.ILockableModel;
import sellemex.types.RawImage;
import sellemex.types_3d.RotationMatrix;
import sellemex.melmetra.Abutment;
import sellemex.melmetra.Implant;
import sellemex.melmetra.SleeveLibAttr;

/**
 * A model for implants.
 */
public class ImplantModel extends OverlayModel implements IImplantModel, ISegmentChangeListener, ILockableModel, StateHistoryManager.ISerializableState {

    /**
     * Display diameter in voxels, which is mm divided by m_PixelSize. getCylinderDiameter scales
     * it by the larger x/y axis scale, and it is the base for the safety-area diameters.
     */
    protected double m_DisplayDiam;
    

    /**
     * Implant length in voxels. With the z axis scale it sets how far update and match place the
     * apical point from the occlusal one.
     */
    private double m_Length;
    private double m_RealLength;
    /**
     * Length in mm of the extension cylinder drawn upward from the occlusal point. Projections
     * convert it to voxels, so 30 mm at 0.2 mm per voxel gives 150.
     */
    private double m_ExtensionLength_mm = 30;
    /**
     * Diameter in mm of the extension cylinder. Projections use half of it, divided by
     * m_PixelSize, as the cut radius.
     */
    private double m_ExtensionDiam_mm = 1;
    
    // Gap between the implant tip and a color or 3D representation of the implant
    private double m_ImplantSafetyDistance_mm = 3;
    // Gap between the implant tip and a color or 3D representation of a nerve
    private double m_NerveSafetyDistance_mm = 6;
    // Diameter calculated from display diam + implantsafetydistance
    private double m_ImplantSafetyAreaDiameter_mm = 0;
    /**
     * Nerve and implant safety cylinder sizes in mm, filled by the calculate...SafetyDimensions
     * methods. They stay 0 for crowns, because canHaveSafetyArea is false for them.
     */
    private double m_NerveSafetyAreaDiameter_mm = 0;
    private double m_ImplantSafetyAreaLength_mm = 0;
    private double m_NerveSafetyAreaLength_mm = 0;
    
    /**
     * Drill tip length in mm, read from the Implant record. Every constructor adds it to both
     * safety distances, and the diameter calculations subtract it again, so only the length of the
     * safety zone grows by it.
     */
    private double m_DrillTipLength_mm = 0;
       
    protected Point3d m_InitUpperCtrlPnt;
    protected Point3d m_InitLowerCtrlPnt;
    
    /**
     * Wrapper of the persisted implant record. setCtrlPnts, match, update and the matrix methods
     * write into it, and getMovementMatrix reads slot 2 of it, so it is where all saved state
     * lives.
     */
    private CImplant m_Implant;

    private boolean m_ShowExtension = false;
    private boolean m_ShowSafetyArea = false;
    /**
     * True for generic crowns. It disables the extension, the safety areas and the related 2D
     * display flags.
     */
    private boolean m_IsCrown = false;    

    /**
     * Attached child models. Each receives the same movement matrix and is moved, rotated and
     * reprojected together with the implant. The crown is only set through groupCrown.
     */
    private AbutmentModel m_Abutment = null;
    private ImplantModel m_Crown = null;
    private SleeveModel m_Sleeve = null;
    
    private Point3f[] m_CoordSTLRend;
    private float[] m_ZRangesSTLRend;
    private int[] m_ZRangesiSTLRend;
    private int[][] m_XRangesiSTLRend;
    private float[][] m_XRangesSTLRend;
    private float[] m_BoundingRanges;
    
    
    /**
     * Returned by getShape3DCalcCache and set to null by flushSTLRendCache. It is not recreated in
     * this class, so after a flush the getter returns null.
     */
    private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();
    
    private DecimalFormat m_SixDigitFormat;

    /**
     * Ids of other implants and nerves already found to collide. A hit cached here lets
     * collideWithImplant and collideWithNerve skip the geometric test. The lists are cleared only
     * by the empty...CollisionCache methods.
     */
    private Vector<Integer> m_CollideWithImplant = new Vector<Integer>();
    private Vector<Integer> m_CollideWithNerve = new Vector<Integer>();
    /**
     * Collision flags passed to every Implant2D so that outlines can be drawn in a collision
     * state.
     */
    private boolean m_ImplantCollisionDetected = false;
    private boolean m_NerveCollisionDetected = false;
    
    /**
     * True while the model is part of an implant/crown group; groupCrown sets it on both the
     * implant and the crown. When true, get2DPlaneProjection does not switch on resize controls.
     */
    private boolean m_Grouped = false;
    
    /**
     * The library entry last matched; it is null for models built from a color and sizes.
     * updateCSleeveLib uses its catalog length and drill tip to compute sleeve offsets.
     */
    private CImplantLib m_CImplantLib;
    
    /**
     * Creates a new instance of implantModel
     *
     * @param color the color of the implant
     * @param pnt1 the upper control point
     * @param pnt2 the lower control point
     * @param length the length of the implant (voxels)
     * @param diameter the diameter of the implant (voxels)
     * @param pixelSize the size of one pixel (mm).
     */
    public ImplantModel(int imageId, Color color, Point3d pnt1, Point3d pnt2, double length, double diameter,
            double pixelSize) {
    	
        // Length and diameter arrive in voxels and are stored in the Implant record as mm. At 0.2
        // mm per voxel, length 50 and diameter 20 become 10 mm and 4 mm. Occlusal, apical and
        // display diameters all get the same value.
        super(pixelSize);
        m_Color = color;
        m_Length = length;
        m_DisplayDiam = diameter;

        Implant implant = new Implant();
        implant.setImageID(imageId);
        implant.setName("");
        implant.setColor(color.getRGB());
        implant.setImplantLength(m_Length * m_PixelSize);
        implant.setOcclusalDiam(m_DisplayDiam * m_PixelSize);
        implant.setApicalDiam(m_DisplayDiam * m_PixelSize);
        implant.setDisplayDiam(m_DisplayDiam * m_PixelSize);
        
        m_Implant = new CImplant(implant);
        m_Implant.setVisible(true);

        // The number format always uses '.' as decimal separator, whatever the default locale is.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);
        
        // The drill tip length is added to both safety distances once here. With the defaults of 3
        // and 6 mm and a 0.5 mm tip they become 3.5 and 6.5 mm.
        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;
        
        // Control points must be set before calculateSafetyDimensions and
        // updateMatrixAccordingToControlPoints, because both read m_CtrlPoints.
        setCtrlPnts(pnt1, pnt2);
        // A model built from plain sizes has no source file, so it is drawn with the scaled
        // generic mesh and the generic voxel data.
        m_RealisticGeneric = true;

        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
        
    }

    /**
     * Creates a new instance of implantModel
     *
     * @param implantLib CImplantLib object in which the predefined implant model
     * is defined
     * @param pnt1 the upper control point
     * @param pnt2 the lower control point
     * @param pixelSize the size of one pixel (mm).
     */
    public ImplantModel(int imageId, CImplantLib implantLib, Point3d pnt1, Point3d pnt2, double pixelSize) {
        // Library sizes are in mm and are converted to voxels. An 11.5 mm library length at 0.25
        // mm per voxel gives m_Length 46.
        super(pixelSize);
        
        m_CImplantLib = implantLib;
        
        m_Color = implantLib.getColor();
        m_Length = implantLib.getLength() / m_PixelSize;
        m_DisplayDiam = implantLib.getDisplayDiameter() / m_PixelSize;
        // A display diameter of 0 means the library gives none, so the occlusal diameter is used
        // instead.
        if(m_DisplayDiam == 0){
            m_DisplayDiam = implantLib.getOcclusalDiameter() / m_PixelSize;
        }

        m_Implant = new CImplant(implantLib);
        m_Implant.getImplant().setImageID(imageId);
        m_Implant.getImplant().setName("");

        // Generic crowns may be scaled per axis, and they get no extension or safety areas.
        if (m_Implant.isGenericCrown()) {
            m_IsCrown = true;
            m_CanScale = true;
        }

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);

        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;
        // As in the other constructors, the remaining steps read the control points, so
        // setCtrlPnts must come first.
        setCtrlPnts(pnt1, pnt2);
        
        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
    }

    /**
     * Constructs an implant model from an existing CImplant
     *
     * @param cimplant the ciplant (containing the actual implant data)
     */
    public ImplantModel(CImplant cimplant, CImplantLib implantLib, double pixelSize) {
        // Rebuilds a model from a stored CImplant. All sizes in the record are in mm and are
        // divided by m_PixelSize to get voxels.
        super(pixelSize);

        m_Implant = cimplant;
        Implant implant = cimplant.getImplant();
        m_CImplantLib = implantLib;
        
        // A stored implant of type 0 whose library entry now has a non-zero type is brought up to
        // date. match copies the library values into the record before any other field is read
        // from it.
        if(implantLib != null && implant.getImplantType() == 0 
        		&& implantLib.getImplantType() > 0) {
        	// match new dimensions to old implant
        	RxLogWriter.LOG.debug(
        			"Updating old implant " + implant.getImplantLibID() 
        			+ " cimp new values " + implantLib.getImplantType() + " catalog len " + implantLib.getCatalogLength());
        	
        	this.match(implantLib, null, implant.getToothNumber());
        	
        	RxLogWriter.LOG.debug("After match " + this.getImplant().getImplant().getImplantLibID() 
        			+ " cimp new values " + this.getImplant().getImplant().getImplantType() 
        			+ " catalog len " + this.getImplant().getImplant().getCatalogLength());
        }
        
        Point3d pnt1, pnt2;
        // The occlusal and apical coordinates in the record are in the same slice voxel
        // coordinates that setCtrlPnts writes back.
        pnt1 = new Point3d(implant.getOcclusalX(), implant.getOcclusalY(), implant.getOcclusalZ());
        pnt2 = new Point3d(implant.getApicalX(), implant.getApicalY(), implant.getApicalZ());

        m_Color = new Color(implant.getColor());
        m_Length = implant.getImplantLength() / m_PixelSize;
        m_DisplayDiam = implant.getDisplayDiam() / m_PixelSize;
        // A display diameter of 0 falls back to the occlusal diameter, as in the library
        // constructor.
        if(m_DisplayDiam == 0){
            m_DisplayDiam = implant.getOcclusalDiam()  / m_PixelSize;
        }
                
        implant.getImplantLibID();
        
        if (m_Implant.isGenericCrown()) {

            m_CanScale = true;
            m_IsCrown = true;

            // Scale factors of 0 mean no scale was stored, and they are read as 1. Stored factors
            // 1.2, 0 and 0.8 give axis scales 1.2, 1.0 and 0.8.
            double scaX = implant.getScaleX();
            if (scaX == 0) {
                scaX = 1.0;
            }
            double scaY = implant.getScaleY();
            if (scaY == 0) {
                scaY = 1.0;
            }
            double scaZ = implant.getScaleZ();
            if (scaZ == 0) {
                scaZ = 1.0;
            }
            m_AxisScales = new double[3];
            m_AxisScales[0] = scaX;
            m_AxisScales[1] = scaY;
            m_AxisScales[2] = scaZ;
            
        } else if(cimplant.getImplant().getSourceFile() == null) {
            m_RealisticGeneric = true;
        }
        
        // The stored axis rotation is restored directly, without setAxisRotation, so abutment and
        // sleeve are not rotated a second time.
        m_AxisRotation = implant.getRotation();

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        m_SixDigitFormat = new DecimalFormat("0.000000", dfs);
        
        setCtrlPnts(pnt1, pnt2);
        
        Abutment abutment = m_Implant.getAbutment();
        // An abutment with a non-empty source file is constructed with flag false; any other
        // abutment gets flag true.
        if (abutment != null) {
        	String sourceFile = abutment.getSourceFile();
        	if (sourceFile != null && sourceFile.isEmpty() == false) {
                m_Abutment = new AbutmentModel(abutment, m_PixelSize, false);
        	} else {
        		m_Abutment = new AbutmentModel(abutment, m_PixelSize, true);
        	}
        }

        CSleeve sleeve = m_Implant.getSleeve();
        // The sleeve is placed along the implant axis from its stored height, implant offset and
        // drill key height, using the control points set just above.
        if (sleeve != null) {
            LinkedList<Point3d> sleevePnts = getSleeveCtrls(sleeve.getTotalHeight(),
                    sleeve.getImplantOffset(), sleeve.getDrillKeyHeight());
            m_Sleeve = new SleeveModel(sleeve, m_PixelSize, false);
            m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
        }
        // The drill tip is added to both safety distances here, after the record may have been
        // updated by match.
        m_DrillTipLength_mm = m_Implant.getImplant().getDrillTipLength();
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;
        emptyAll2DCache();
        initVoxelSource();
        calculateSafetyDimensions();
        updateMatrixAccordingToControlPoints();
    }

    private void calculateSafetyDimensions(){
        // Runs both recalculations. Each one does nothing for crowns.
        calculateImplantSafetyDimensions();
        calculateNerveSafetyDimensions();
    }
    
    public CImplantLib getCImplantLib(){
        return m_CImplantLib;
    }
    
    /**
     * Get a 3D shape
     *
     * @return a shape
     */
    @Override
    public Shape3D get3DShape() {

        Matrix4d scale;
        double[] dims;            	
        
        // Built lazily once and kept in m_Shape3D until something resets it. m_PlanController must
        // be set before the first call.
        if (m_Shape3D == null) {

            // Realistic models load their STL through the plan controller, from the implants
            // folder and the record's source file.
            if (isRealistic()) {
  
                String sourceFile = getSourceFile();
                m_Shape3D = m_PlanController.getSTLShape("geometries/implants/",sourceFile,m_Color, false);
                
            } else if (m_RealisticGeneric) {

                // override stl scale
                dims = new double[]{
                m_DisplayDiam * m_PixelSize,
                m_Length * m_PixelSize,
                m_DisplayDiam * m_PixelSize};        
                
                // Scales the generic mesh from its reference size to this implant: x and z by
                // display diameter, y (the long axis) by length. A 20-voxel diameter at 0.2 mm is
                // 4 mm, so m00 = 4 / GENERIC_IMPLANT_DIAM.
                scale = new Matrix4d();
                scale.m00 = dims[0] / ResBase.GENERIC_IMPLANT_DIAM;
                scale.m11 = dims[1] / ResBase.GENERIC_IMPLANT_LENGTH;
                scale.m22 = dims[2] / ResBase.GENERIC_IMPLANT_DIAM;
                scale.m33 = 1.0;

                Point3d[] vertices = m_PlanController.getGenericSTLVertices();
                // Without generic vertices the shape stays null and null is returned; the next
                // call tries again.
                if(vertices != null){
                    vertices = RxMeshTools.getConvertedCopyOfVertices(scale, vertices); 
                    m_Shape3D = RxMeshTools.getShape(vertices, m_Color,isDentalModel());
                }
            }
        }

        return m_Shape3D;
    }

    /**
     * Gets the ImplantShape. This object contains the cylinder representing the
     * implant (collar included) and possibly a cylinder representing the
     * extension (an imaginary implant used to determine the implantSafetyarea).
     *
     * @return the implant shape
     */
    @Override
    public OverlayShape3D getRenderedShape() {
    	
        // Created once with this model, the pixel size and m_ZSize. setDataDimensions must have
        // set m_ZSize before the first call.
        if (m_ImplantShape == null) {
            m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
        }
        return m_ImplantShape;
        
    }

    public ControlledOverlay3D getControlledOverlay() {
        return m_ControlledOverlay3D;
    }
    
    public ControlledOverlay3D getControlledOverlaySurgery() {
        return m_ControlledOverlay3DSurgery;
    }
    
    /**
     * Gets the branch group, creating it with the implant and any abutment,
     * crown and sleeve additions.
     * @return the branchgroup
     */
    public RxBranchGroup getBranchGroup() {
    	
    	ControlledOverlay3D abutment3D;
    	ControlledOverlay3D crown3D;
    	ControlledOverlay3D sleeve3D;
        
        // Built once and cached, so the abutment, crown and sleeve additions are the ones present
        // at the first call. The group is named and tagged with the implant id so scene code can
        // find it.
        if (m_BranchGroup == null) {
            m_BranchGroup = new RxBranchGroup();
            int id = getId();
            m_BranchGroup.setName(String.valueOf(id));
            m_BranchGroup.setId(id);
            m_BranchGroup.setDataPosition(getDataPosition());
            m_BranchGroup.setVisible(isVisible());
            // Capabilities are set before compile(), because Java 3D does not allow capability
            // changes on compiled or live nodes.
            m_BranchGroup.setCapability(17);
            m_BranchGroup.setCapability(14);
            // The implant's rendered shape becomes the controlled overlay. Each attached part gets
            // its own overlay, registered as an addition so that it follows the implant transform,
            // and is added as a child of the group.
            m_ControlledOverlay3D = new ControlledOverlay3D(getRenderedShape(), m_ZSize);

            // Notify ControlledImplant3D about the Shape3D and TransformGroup for the abutment
            if(m_Abutment != null){
            	
            	abutment3D = new ControlledOverlay3D(m_Abutment.getRenderedShape(), m_ZSize);
            	
            	m_ControlledOverlay3D.addAddition(abutment3D);
            	m_BranchGroup.addChild(abutment3D);
            }
            
            // Add Shape3D and TransformGroup for possible extra crown
            if (m_Crown != null){
                
            	crown3D = new ControlledOverlay3D(m_Crown.getRenderedShape(), m_ZSize);
            	m_ControlledOverlay3D.addAddition(crown3D);
            
            	m_BranchGroup.addChild(crown3D);
            	
            }
            
            if(m_Sleeve != null){
            	            	
            	sleeve3D = new ControlledOverlay3D(m_Sleeve.getRenderedShape(), m_ZSize);
            	            	
                m_ControlledOverlay3D.addAddition(sleeve3D);
                
                m_BranchGroup.addChild(sleeve3D);
                
            }

            
            m_BranchGroup.setControlledImplant3D(m_ControlledOverlay3D);
            // compile() is called last, after all children are in place.
            m_BranchGroup.compile();
        }
        return m_BranchGroup;
    }
    
    public RxBranchGroup getBranchGroupSurgery() {
    	
        // Same structure as getBranchGroup, but with separate overlay objects. The surgery scene
        // can then carry its own transform while sharing the rendered shapes.
        if (m_BranchGroupSurgery == null) {
            m_BranchGroupSurgery = new RxBranchGroup();
            int id = getId();
            m_BranchGroupSurgery.setName(String.valueOf(id));
            m_BranchGroupSurgery.setId(id);
            m_BranchGroupSurgery.setDataPosition(getDataPosition());
            m_BranchGroupSurgery.setVisible(isVisible());
            m_BranchGroupSurgery.setCapability(17);
            m_BranchGroupSurgery.setCapability(14);
            m_ControlledOverlay3DSurgery = new ControlledOverlay3D(getRenderedShape(), m_ZSize);

            // Notify ControlledImplant3D about the Shape3D and TransformGroup for the abutment
            if (m_Abutment != null) {
            	ControlledOverlay3D abutContr = 
                        new ControlledOverlay3D(m_Abutment.getRenderedShape(), m_ZSize);
                
                
                m_ControlledOverlay3DSurgery.addAddition(abutContr);
                m_BranchGroupSurgery.addChild(abutContr);
            }

            // Add Shape3D and TransformGroup for possible extra crown
            if (m_Crown != null){
            	ControlledOverlay3D crContr = 
                        new ControlledOverlay3D(m_Crown.getRenderedShape(), m_ZSize);

                m_ControlledOverlay3DSurgery.addAddition(crContr);
                
                m_BranchGroupSurgery.addChild(crContr);
            }
            
            if(m_Sleeve != null){
            	ControlledOverlay3D slContr =
                        new ControlledOverlay3D(m_Sleeve.getRenderedShape(), m_ZSize);
                
                m_ControlledOverlay3DSurgery.addAddition(slContr);
                
                m_BranchGroupSurgery.addChild(slContr);
                
            }

            
            m_BranchGroupSurgery.setControlledImplant3D(m_ControlledOverlay3DSurgery);
            m_BranchGroupSurgery.compile();
        }
        return m_BranchGroupSurgery;
    }
    
    public void updateSurgeryTransform(CBoneSegment segment){
        
    	// Does nothing until both the surgery overlay and the rendered shape exist. The current
    	// shape transform and the implant type code are passed on together with the bone segment.
    	if(m_ControlledOverlay3DSurgery != null){
    		
    		if(m_ImplantShape != null){
    			
                Matrix4d implantMat = new Matrix4d();
                Transform3D implantTfx = m_ImplantShape.getImplantTfx();
                implantTfx.get(implantMat);
                m_ControlledOverlay3DSurgery.setSurgeryTransform(segment, implantMat, m_Implant.getImplantType());
                
            }
    	}
        
    }
    //====================================
    //Outer safety area calculation
    //====================================

    private void calculateImplantSafetyDimensions() {
        // The diameter uses the distance without the drill tip, while the length uses the full
        // distance. Example with display diameter 20 voxels, distance 3.5 mm, tip 0.5 mm, 0.2 mm
        // voxels and a 50-voxel axis: diameter 20 + 2*3/0.2 = 50 voxels = 10 mm, length 50 +
        // 3.5/0.2 = 67.5 voxels = 13.5 mm.
        if (canHaveSafetyArea()) {
            Point3d p1 = m_CtrlPoints.get(0);
            Point3d p2 = m_CtrlPoints.get(1);
            double ctrlDist = p1.distance(p2);
            double implantSafetyDiam = calculateSafetyAreaDiameter(m_DisplayDiam, m_ImplantSafetyDistance_mm - m_DrillTipLength_mm);
            double impSafetyLength = calculateSafetyAreaLength(ctrlDist, m_ImplantSafetyDistance_mm);
            
            m_ImplantSafetyAreaDiameter_mm = implantSafetyDiam * m_PixelSize;
            m_ImplantSafetyAreaLength_mm = impSafetyLength * m_PixelSize;
        }
    }
    
    /**
     * Same calculation as for the implant safety area, but with the nerve distance, which is 6 mm
     * plus the drill tip by default.
     */
    private void calculateNerveSafetyDimensions() {
        if (canHaveSafetyArea()) {

            Point3d p1 = m_CtrlPoints.get(0);
            Point3d p2 = m_CtrlPoints.get(1);
            double ctrlDist = p1.distance(p2);
            double nerveSafetyDiam = calculateSafetyAreaDiameter(m_DisplayDiam, m_NerveSafetyDistance_mm - m_DrillTipLength_mm);
            double nerveSafetyLength = calculateSafetyAreaLength(ctrlDist, m_NerveSafetyDistance_mm);

            m_NerveSafetyAreaDiameter_mm = nerveSafetyDiam * m_PixelSize;
            m_NerveSafetyAreaLength_mm = nerveSafetyLength * m_PixelSize;
        }
    }

    @Override
    protected void initVoxelSource() {
        // Logs whether a source already existed, then always installs a new VoxelFileReader.
        RxLogWriter.LOG.debug("ImplantModel.initVoxelSource(): exists? " + (m_VoxelSource != null));
            m_VoxelSource = new VoxelFileReader();
    }
    
    public void setAbutment(AbutmentModel abutment) {
        // The abutment record is also stored in the CImplant so it is saved with the implant. The
        // abutment gets the implant's movement matrix so both render with the same transform; its
        // control points are not repositioned here.
        m_Abutment = abutment;
        m_Implant.setAbutment(m_Abutment.getAbutment());
        // Update matrix, so that abutment will have the same values:
        if(m_Abutment != null){m_Abutment.setMovementMatrix(getMovementMatrix());}
        empty3DCache(false);
    }

    public void setSleeve(SleeveModel sleeve) {
        // The sleeve record is linked into the CImplant and the sleeve takes the implant's
        // movement matrix. Its control points stay as the caller set them.
        m_Sleeve = sleeve;
        m_Implant.setSleeve(m_Sleeve.getSleeve());
        // Update matrix, so that sleeve will have the same values:
        if(m_Sleeve != null){m_Sleeve.setMovementMatrix(getMovementMatrix());}
        empty3DCache(false);
    }

    public boolean hasAbutment() {
        if (m_Abutment == null){
            return false;
        }
        return true;
    }
    
    public boolean hasCrown() {
        if(m_Crown == null){return false;}
        return true;
    }
    
    public boolean hasSleeve(){
      if(m_Sleeve == null){
          return false;
      }
      return true;
    }
    
    public boolean isGrouped(){
        return m_Grouped;
    }

    /**
     * Groups a generic crown with this implant, so that it is rendered as a
     * part of this implant's 2D projections. Does nothing unless the given
     * model is a generic crown.
     */
    public void groupCrown(ImplantModel crown) {

        // Only generic crowns can be grouped; null or any other model is ignored.
        if(crown == null || !crown.isGenericCrown()){
            return;
        }
        // generic crown
        m_Crown = crown;
        // The crown record is linked into the implant record, and both models are flagged as
        // grouped.
        m_Implant.setCrown(m_Crown.getImplant());
        
        m_Grouped = true;
        m_Crown.setGrouped(true);
        // Realistic 2D shapes and 3D caches of both models are dropped, so the next projection
        // draws them as one group.
        m_Crown.emptyRealisticShape2DCache();
        m_Crown.empty3DCache(false);
        emptyRealisticShape2DCache();
        empty3DCache(false);
    }
    
    public void setGrouped(boolean grouped){
        m_Grouped = grouped;
    }
    
    public void unGroupCrown(){
        
        // Clears all 2D caches on both sides, not only realistic shapes, because cached group
        // projections still hold the crown outline.
        if(m_Crown != null){
            m_Grouped = false;
            m_Crown.setGrouped(false);
            m_Crown.emptyAll2DCache();
            m_Crown.empty3DCache(false);
            m_Crown = null;
            m_Implant.removeCrown();
            emptyAll2DCache();
            empty3DCache(false);
        }       
    }

    @Override
    public boolean canHaveExtension() {
        // Crowns have neither an extension cylinder nor safety areas.
        return !m_IsCrown;
    }

    @Override
    public boolean canHaveSafetyArea() {
        return !m_IsCrown;
    }

    public AbutmentModel getAbutmentModel() {
        return m_Abutment;
    }

    public ImplantModel getCrownModel() {
        return m_Crown;
    }
    
    public SleeveModel getSleeveModel(){
        return m_Sleeve;
    }

    //====================================
    //ILockableModel interface
    //====================================
    @Override
    public void setLocked(boolean freeze) {
        // The lock state is kept both on the record, for saving, and on the 3D overlay, for
        // interaction.
        if (m_Implant != null) {
            m_Implant.setLocked(freeze);
        }
        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setLocked(freeze);
        }

    }

        @Override
        public boolean isLocked() {
        // The record's state wins whenever a record exists; the overlay is consulted only without
        // one.
        if (m_Implant != null) { return m_Implant.isLocked(); }
        if (m_ControlledOverlay3D != null) {return m_ControlledOverlay3D.isLocked();}
        return false;
    }
        
    @Override
    public boolean isCentricModel(){
        return isImplant();
    }    
    
    @Override
    public boolean isDentalModel() {
        // Type codes 4, 5 and 7 are what the dental-model, segmented-tooth and pro-model-screw
        // checks compare against.
        return m_Implant.getImplantType() == 4;
    }
    
    @Override
    public boolean isSegmentedTooth() {
        return m_Implant.getImplantType() == 5;
    }    
    
    public boolean isProModelScrew(){
       return m_Implant.getImplantType() == 7;
    }    
    
    @Override
    protected boolean isVoxelized(){
        // True when voxel data can be loaded, either from the implant's own source file or from
        // the generic voxel bytes.
        if (m_Implant.getImplant().getSourceFile() != null || m_RealisticGeneric) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setDataDimensions(int xSize, int ySize, int zSize) {
    	
        // The sizes also go to abutment and sleeve so that their projections use the same volume.
        // The crown is not updated here.
        m_XSize = xSize;
        m_YSize = ySize;
        m_ZSize = zSize;
        
        if(m_Abutment != null){
            m_Abutment.setDataDimensions(m_XSize, m_YSize, m_ZSize);
        }

        if(m_Sleeve != null){
           m_Sleeve.setDataDimensions(xSize,ySize,zSize);
        }
        
    }

    /**
     * Transforms the ctrl points of the implant with the matrix. Calling this
     * method does not change voxel pixel transform matrix of the implant, it
     * only changes the implant's upper and lower control points.
     *
     * @param matrix
     */
    public void transformCtrlPoint(Matrix4d matrix) {

        // A null matrix is ignored.
        if (matrix == null) {
            return;
        }

        Point3d ctrl1, ctrl2;

        // Copies are transformed, so the stored points are not changed before setCtrlPnts replaces
        // them.
        ctrl1 = new Point3d(m_CtrlPoints.get(0));
        ctrl2 = new Point3d(m_CtrlPoints.get(1));

        matrix.transform(ctrl1);
        matrix.transform(ctrl2);

        setCtrlPnts(ctrl1, ctrl2);

    }

    public void setCtrlPnts(Point3d pnt1, Point3d pnt2) {

        // Both points are copied, so later changes to the caller's objects do not move the
        // implant.
        Point3d ctrlPnt1, ctrlPnt2;

        ctrlPnt1 = new Point3d(pnt1);
        ctrlPnt2 = new Point3d(pnt2);

        // m_Difference holds apical minus occlusal, the axis vector in voxels.
        m_Difference = new Point3d();
        m_Difference.sub(ctrlPnt2, ctrlPnt1);

        // A fresh list replaces the old one, so lists handed out earlier by getCtrlPoints keep the
        // previous points.
        m_CtrlPoints = new LinkedList<Point3d>();

        m_CtrlPoints.add(ctrlPnt1);
        m_CtrlPoints.add(ctrlPnt2);

        // The record's occlusal and apical coordinates are kept equal to the control points, so
        // saving stores the current position.
        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(ctrlPnt1.x);
        implant.setOcclusalY(ctrlPnt1.y);
        implant.setOcclusalZ(ctrlPnt1.z);
        implant.setApicalX(ctrlPnt2.x);
        implant.setApicalY(ctrlPnt2.y);
        implant.setApicalZ(ctrlPnt2.z);

        // Only 2D caches are cleared. The movement matrix, safety dimensions and child positions
        // are left to the caller.
        emptyAll2DCache();
    	
    }

    private void setAbutmentPnts() {

        // Places the abutment on the implant axis. Its lower point sits at the real length minus
        // the overlap above the apical point, and its upper point is the abutment length further
        // out. With real length 50 voxels and a 0.4 mm overlap at 0.2 mm, the lower point is 48
        // voxels above the apical point.
        if (m_Abutment != null) {

            Point3d ctrl1, ctrl2;

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            Vector3d vec = new Vector3d(ctrl1);
            vec.sub(ctrl2);
            vec.normalize();
            double implantOverlap = m_Abutment.getAbutment().getImplantOverlap();
            double implantOverlapVox = 0;
            // A zero or negative overlap is treated as no overlap.
            if (implantOverlap > 0) {
                implantOverlapVox = (implantOverlap / m_PixelSize);
            }
            vec.scale(getRealLength() - implantOverlapVox);

            Point3d abutPnt2 = new Point3d(ctrl2);
            abutPnt2.add(vec);
            Point3d abutPnt1 = new Point3d(abutPnt2);

            // Position upper control point according to abutment length:
            vec.normalize();
            // The abutment's getLength() is added unconverted, in the same units as the axis
            // vector.
            vec.scale(m_Abutment.getLength());
            abutPnt1.add(vec);
            m_Abutment.setCtrlPnts(abutPnt1, abutPnt2);
        }
    }

    private void setSleevePnts() {

        // The sleeve's lower point goes catalog length plus implant offset above the apical point,
        // both converted from mm: 10 mm and 2 mm at 0.2 mm give 60 voxels. The upper point is
        // getLength() further along the axis. Unlike getSleeveCtrls, no drill key height is added
        // here.
        if (m_Sleeve != null) {

            Point3d ctrl1, ctrl2;

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            Vector3d vec = new Vector3d(ctrl1);
            vec.sub(ctrl2);
            vec.normalize();

            double sleeveOffset = m_Sleeve.getImplantOffset(); // mm
            double sleeveOffsetVox = sleeveOffset / m_PixelSize;
            double catalogLenVox = m_Implant.getCatalogLength() / m_PixelSize;

            vec.scale(catalogLenVox + sleeveOffsetVox);

            Point3d slevPnt2 = new Point3d(ctrl2);
            slevPnt2.add(vec);
            Point3d abutPnt1 = new Point3d(slevPnt2);

            // Position upper control point according to sleeve length:
            vec.normalize();
            vec.scale(m_Sleeve.getLength());
            abutPnt1.add(vec);
            m_Sleeve.setCtrlPnts(abutPnt1, slevPnt2);
        }

    }
    
    public Point3d getMidpoint(){
        
        // Average of the occlusal and apical points in slice coordinates.
        // alignRotationToPanoramicCurve uses it to find the nearest curve point.
        Point3d c0 = new Point3d(m_CtrlPoints.getFirst());        
        Point3d c1 = new Point3d(m_CtrlPoints.get(1));
        
        return new Point3d((c0.x + c1.x)*0.5,
                        (c0.y + c1.y)*0.5,
                        (c0.z + c1.z)*0.5);
    }

    //====================================
    //Returning implants control points
    //====================================
    @Override
    public LinkedList<Point3d> getCtrlPoints() {

        // With an abutment, a new four-point list is returned: the implant's occlusal and apical
        // points first, then the abutment's two points. Without one, the internal list itself is
        // returned, so callers should not modify it. Sleeve points are never included.
        if (m_Abutment != null) {
            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(m_CtrlPoints);
            ctrlPnts.addAll(m_Abutment.getCtrlPoints());
            return ctrlPnts;
        } else {
            return m_CtrlPoints;
        }
    }
    
    @Override
    public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation){
         LinkedList<Point3d> rotatedCtrlPoints = null;
         // Points are unrotated by the cube orientation when a rotation is set, otherwise copied.
         // Abutment points are appended when an abutment exists; sleeve points only when there is
         // no abutment.
         if(orientation.rotationSet()){
             rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
         } else {
             rotatedCtrlPoints = copy(m_CtrlPoints);
         }
        if(m_Abutment != null){

            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(rotatedCtrlPoints);
            ctrlPnts.addAll(m_Abutment.getRotatedCtrlPoints(orientation));
            return ctrlPnts;

        } else if(m_Sleeve != null){

            LinkedList<Point3d> ctrlPnts = new LinkedList<Point3d>();
            ctrlPnts.addAll(rotatedCtrlPoints);
            ctrlPnts.addAll(m_Sleeve.getRotatedCtrlPoints(orientation));
            return ctrlPnts;

        } else {
            return rotatedCtrlPoints;
        }

    }    

    //====================================
    //Movement functionality
    //====================================
    /**
     * Moves the the implant to the mouse pointer. The method allows both
     * rotation and translation simultaneously
     *
     * @param newPnt the new positions of the implant
     * @param movement decides how the implant is moved. 1 - an existing
     * orientation of the implant changes 2 - a new orientation of the implant
     * is defined Any other value will perform a simple translation
     */
    public void move(Point3d newPnt, int movement) {

        Point3d ctrl1, ctrl2;
        Matrix4d matrix = null;

        // Mode 2 rotates the assembly. The first point is the topmost control point: the
        // abutment's upper point, else the sleeve's, else the implant's. The rotation is built
        // from that point, the apical point and the target point.
        if (movement == 2) {

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Position according fixture is abutment first control point or
            // sleeve first:
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            } else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            // All three points are converted to world coordinates, because the matrices stored in
            // the record work in that space.
            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

            matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newPnt);

        } else if (movement == 1) {

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            // Position according fixture is abutment first control point or
            // sleeve first:
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            } else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

            // Mode 1 builds a rotation with the apical point first and applies it to the top point
            // to find where that point moves. The final matrix then moves the top point to the
            // origin, turns the old axis direction onto the new one, and moves it to the new top
            // position.
            Matrix4d tmpMatrix = RxMathUtils.getRotationAroundPointMatrix(ctrl2, ctrl1, newPnt);

            Point3d tmpNewCtrl = new Point3d(ctrl1);
            tmpMatrix.transform(tmpNewCtrl);

            Vector3d initOrientation = RxMathUtils.getDirectionVector(ctrl1, ctrl2);
            Vector3d newOrientation = RxMathUtils.getDirectionVector(tmpNewCtrl, ctrl2);
            Matrix4d rotMat = RxMathUtils.getTransformMatrixFromDirections(initOrientation,
                    newOrientation);

            Transform3D tempTransform;

            // Move both start- and endpoint so that abutment pos is in origo
            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(-ctrl1.x, -ctrl1.y, -ctrl1.z));
            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);

            // Move both start- and endpoint back to proper position
            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(tmpNewCtrl.x, tmpNewCtrl.y, tmpNewCtrl.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);

            // The result is toOrigo first, then rotMat, then backToPos, because each mul(a, m)
            // puts a on the left of the current result.
            matrix = new Matrix4d(toOrigo);
            matrix.mul(rotMat, matrix);
            matrix.mul(backToPos, matrix);

        } else {

            // Any other mode is a pure translation that takes the top point onto the target. With
            // the top at (10,20,30) and the target at (12,20,25), the translation is (2,0,-5).
            ctrl1 = new Point3d(m_CtrlPoints.get(0));

            // Position after first positioned control point (abutment upper or implant upper) or
            // sleeve upper:
            if (m_Abutment != null) {
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
            } else if (m_Sleeve != null) {
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
            }

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            newPnt = RxMathUtils.slicePointToWorldPoint(newPnt, m_ZSize, m_PixelSize);

            matrix = new Matrix4d();
            matrix.setIdentity();
            Vector3d translation = new Vector3d(newPnt);
            translation.sub(ctrl1);
            matrix.setTranslation(translation);

        }

        // The crown gets the same relative matrix first, because updateMovementMatrix does not
        // touch it. The implant's own update then also moves abutment and sleeve.
        if (matrix != null) {
            
            // Set CImplants movement matrix
            if (m_Crown != null) {
                m_Crown.updateMovementMatrix(matrix);
                m_Crown.empty3DCache(false);
            }
            updateMovementMatrix(matrix);
            empty3DCache(false);
        }
    }

    public void move(Point3d translation) {

        // Shifts both implant points by the translation in slice coordinates, writes them to the
        // record, and moves every attached part by the same amount. The matrix is rebuilt from the
        // new points at the end.
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        ctrl1.add(translation);
        ctrl2.add(translation);

        m_CtrlPoints.set(0, ctrl1);
        m_CtrlPoints.set(1, ctrl2);

        // Update coordinate in Implant:
        Implant implant = m_Implant.getImplant();
        implant.setOcclusalX(ctrl1.x);
        implant.setOcclusalY(ctrl1.y);
        implant.setOcclusalZ(ctrl1.z);
        implant.setApicalX(ctrl2.x);
        implant.setApicalY(ctrl2.y);
        implant.setApicalZ(ctrl2.z);

        if (m_Abutment != null) {
            m_Abutment.move(translation);
        }
        if (m_Crown != null) {
            m_Crown.move(translation);
        }

        if (m_Sleeve != null) {
            m_Sleeve.move(translation);
        }

        emptyAll2DCache();
        empty3DCache(false);

        updateMatrixAccordingToControlPoints();

    }

    /**
     * Moves the implant from side to side inside the upper ctrl point. It does
     * this by making the lower ctrl point the new uppers ctrl point without
     * changing the real lower ctrl point. This is needed because the lower ctrl
     * point is used as an anchor point, whereas the upper ctrl point can be
     * freely moved.
     *
     * @param orientation the cube orientation
     */
    public void flip(CubeOrientation orientation) {

        // Swaps the occlusal and apical points. Abutment and sleeve placement and the movement
        // matrix are then rebuilt on the reversed axis.
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(1));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(0));

        setCtrlPnts(ctrl1, ctrl2);
        setAbutmentPnts();
        setSleevePnts();
        //update:
        updateMatrixAccordingToControlPoints();

    }

    public void update(Implant imp, CubeOrientation orientation) {
        
        // Copies catalog fields from the given record into this model's record. When called with
        // the model's own record the copies change nothing, and only the derived values below are
        // refreshed.
        Implant implant = m_Implant.getImplant();
        
        implant.setManufacturer(imp.getManufacturer());
        implant.setProductLine(imp.getProductLine());
        implant.setModel(imp.getModel());
        implant.setName(imp.getName());
        implant.setImplantLength(imp.getImplantLength());
        implant.setCollarLength(imp.getCollarLength());
        implant.setOcclusalDiam(imp.getOcclusalDiam());
        implant.setApicalDiam(imp.getApicalDiam());
        implant.setDisplayDiam(imp.getDisplayDiam());
        implant.setColor(imp.getColor());
        implant.setSourceFile(imp.getSourceFile());
        implant.setImplantLibID(imp.getImplantLibID());

        // The derived voxel values follow the new mm values; a 10 mm implant at 0.2 mm per voxel
        // gives m_Length 50.
        m_Length = imp.getImplantLength() / m_PixelSize;
        m_DisplayDiam = imp.getDisplayDiam() / m_PixelSize;
        m_Color = new Color(imp.getColor());

        // The occlusal point stays fixed, and the apical point moves along the current axis to
        // length times z scale. Length 50 with z scale 1.2 puts it 60 voxels away.
        Vector3d downVec = RxMathUtils.getDirectionVector(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
        downVec.scale(m_Length * m_AxisScales[2]);
        Point3d newCtrlPnt = new Point3d(m_CtrlPoints.get(0));
        newCtrlPnt.add(downVec);
        setCtrlPnts(m_CtrlPoints.get(0), newCtrlPnt);
        
        // A generic realistic shape is dropped so that get3DShape rebuilds the scaled mesh for the
        // new sizes.
        if (m_RealisticGeneric) {
    		
    		m_Shape3D = null;
    	}
        
        // 3D caches are cleared including shapes; then 2D caches are cleared and safety sizes
        // recalculated for the new length and diameter.
        empty3DCache(true);

        emptyAll2DCache();
        calculateSafetyDimensions();
    }

    public void update() {

        // Abutment and sleeve are placed from the current points before the length is reapplied.
        // The matrix is rebuilt last so that it matches the final points.
        setAbutmentPnts();
        setSleevePnts();
        update(m_Implant.getImplant(), null);

        updateMatrixAccordingToControlPoints();
    }

    public Vector3d getAlignment(boolean useAbutment) {

        // Without an abutment, or with one whose extension angle is 0, the implant axis is
        // returned unchanged.
        Vector3d alignment = getAlignment();
        if (!useAbutment) {
            return alignment;
        } else {
            // Update alignemnt vec according to relative alignement between
            // implant that has an abutment attached

            AbutmentModel am = getAbutmentModel();

            if (am != null && am.getAbutment().getExtensionAngle() != 0) {

                // First Calculate arbitrary alignment vec.
                // TiltAngle angle is defined in mainplane (yz-plane)

                double angle = Math.toRadians(90) -
                        Math.toRadians(am.getAbutment().getExtensionAngle() +
                        am.getAbutment().getTiltAngle());

                // The abutment direction lies in the plane of the implant axis and a
                // perpendicular. angle = 90° − (extension + tilt), and the result is sin(angle)
                // along the axis plus cos(angle) along the perpendicular. With extension 17° and
                // tilt 0, angle is 73°: about 0.956 along the axis and 0.292 sideways, which is
                // 17° off the axis.
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);

                // r1 is orthogonal to z vector
                Vector3d r1 = new Vector3d(0, 1, 0);
                // r1 is the cross product of the axis with the y unit vector, normalized, so it is
                // perpendicular to both.
                r1.cross(alignment, r1);
                r1.normalize();

                Vector3d r0 = new Vector3d(alignment);

                r0.scale(sin);
                r1.scale(cos);

                Vector3d rand = new Vector3d(r0);
                rand.add(r1);

                // Rotate calculated alignment vec according to abutment rotation around existing screwchannel
                double rot2 = getAxisRotation();

                // The tilted vector is then turned about the implant axis by the axis rotation, so
                // it follows the abutment's turn around the screw channel.
                AxisAngle4d aa = new AxisAngle4d(alignment, rot2);
                Matrix4d m = new Matrix4d();
                m.setIdentity();
                m.setRotation(aa);
                m.transform(rand);

                rand.normalize();

                return rand;

            } else {
                return alignment;
            }
        }
    }
    
    public Vector3d getAlignment() {

        // Unit vector from the occlusal point to the apical point.
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

        Vector3d alignment = new Vector3d();
        alignment.sub(ctrl2, ctrl1);
        alignment.normalize();

        return alignment;
    }

    public void setAlignment(Vector3d alignment, boolean useAbutment) {

        // With useAbutment, the given vector is the desired abutment direction. The rotation that
        // carries the current abutment direction onto it is applied to the implant axis, and that
        // axis is then set.
        if (!useAbutment) {
            setAlignment(alignment);
        } else {
            // Substitute abutment alignment with alignment:
            // Current abutment alignment:

            Vector3d currentA = getAlignment(true);

            // Align current vec with alignment vec

            Matrix3d m = RxMathUtils.getAlignMatrix(currentA, alignment);

            // This is the calculated implant alignment
            Vector3d implantA = getAlignment();
            m.transform(implantA);
            implantA.normalize();
            setAlignment(implantA);

        }
    }

    public void setAlignment(Vector3d alignment) {

        // Set position of new control points
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        // Keeps the occlusal point and the control point distance, and places the apical point
        // along the given direction, which should be a unit vector. A distance of 50 with
        // alignment (0,0,1) puts the apical point 50 voxels along z.
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        Point3d newCtrl2 = new Point3d(alignment);
        newCtrl2.scale(ctrl1.distance(ctrl2));
        newCtrl2.add(ctrl1, newCtrl2);
        setCtrlPnts(ctrl1, newCtrl2);

        // Attached parts are repositioned from the new axis. The sleeve uses its full height plus
        // drill key height through getSleeveCtrls.
        setAbutmentPnts();
        if (m_Sleeve != null) {
            LinkedList<Point3d> sleevePnts
                    = getSleeveCtrls(m_Sleeve.getTotalHeight(), m_Sleeve.getImplantOffset(),
                            m_Sleeve.getDrillKeyHeight());
            m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
        }

        if (m_Crown != null) {

            // The crown is a separate model. It is rotated with a world-space matrix built from
            // the occlusal point and the old and new apical points.
            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);
            newCtrl2 = RxMathUtils.slicePointToWorldPoint(newCtrl2, m_ZSize, m_PixelSize);

            Matrix4d matrix = RxMathUtils.getRotationAroundPointMatrix(ctrl1, ctrl2, newCtrl2);

                m_Crown.updateMovementMatrix(matrix);
                m_Crown.empty3DCache(false);
        }        

        // The movement matrix is rebuilt last, from the final control points.
        updateMatrixAccordingToControlPoints();
    }

    @Override
    public void setAxisRotation(double angle, boolean relative) {

        // After the base class computes m_AxisRotation, the result is written to the record.
        // Abutment and sleeve get the same angle and relative flag; the crown does not.
        super.setAxisRotation(angle, relative);

        m_Implant.getImplant().setRotation(m_AxisRotation);
        if (m_Abutment != null) {
            m_Abutment.setAxisRotation(angle, relative);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setAxisRotation(angle, relative);
        }
    }

    public void alignRotationToPanoramicCurve(PanoramicCurve curve) {

        // Without a curve nothing changes.
        if (curve == null) {
            return;
        }

        // Get Implant positions
        Point3d implantCenter = getMidpoint();

        // Find the spline tangent closest to the implant
        ArrayList<RxVector3[]> splineVec;
        RxVector3[] pArray;
        RxVector3 previous;
        RxVector3 current;
        RxVector3 closestTangent = null;

        splineVec = curve.getMiddleVec3Spline();
        // The first "previous" point is mirrored one step before the first spline point, so the
        // first spline point also gets a tangent.
        previous = splineVec.get(0)[1].sub(splineVec.get(1)[0].sub(splineVec.get(0)[1]));

        // The neighbour pixel to the current implant centerpoint
        Point3d p;
        double distSq;
        double smallestDistSq = Float.MAX_VALUE;
        // loop through the plane to find
        for (Iterator<RxVector3[]> it = splineVec.iterator(); it.hasNext();) {
            pArray = it.next();
            // Only x and y count in the distance, because the spline point's z is replaced with
            // the implant centre's z.
            current = pArray[0];

            // keep the current pos but change the z- pos in order to get the right dist
            p = new Point3d(current.x, current.y, implantCenter.z);
            // calculate the distance betw. the spline and the implant centerpoint
            distSq = p.distanceSquared(implantCenter);
            // if smaller to the previous
            if (distSq < smallestDistSq) {
                smallestDistSq = distSq;
                // get the tangent vec to the spline point
                closestTangent = current.sub(previous);
            }
            previous = current;
        }

        // atan2 of the tangent's y and x gives the rotation in radians; a tangent along +y gives
        // π/2. It is set as an absolute angle, not added to the current one.
        if (closestTangent != null) {
            // calculate the angle of the tangent vec
            double angle = Math.atan2(closestTangent.y, closestTangent.x);
            // set the implant angle tangent to the spline
            setAxisRotation(angle, false);

        }
    }

    public LinkedList<Point3d> getAbutmentCtrls(double abutmentLen, double implantOverlap) {
        // Same placement as setAbutmentPnts, but for a proposed abutment whose length and overlap
        // are in mm. With real length 50 voxels, overlap 0.4 mm and length 3 mm at 0.2 mm per
        // voxel, the lower point is 48 and the upper point 63 voxels above the apical point. The
        // list holds the upper point first.
        Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
        vec.sub(m_CtrlPoints.get(1));
        vec.normalize();
        double implantOverlapVox = 0;
        if (implantOverlap > 0) {
            implantOverlapVox = implantOverlap / m_PixelSize;
        }
        vec.scale(getRealLength() - implantOverlapVox);

        Point3d lowerPnt = new Point3d(m_CtrlPoints.get(1));
        lowerPnt.add(vec);

        vec.normalize();
        vec.scale(abutmentLen / m_PixelSize);

        Point3d upperPnt = new Point3d(lowerPnt);
        upperPnt.add(vec);

        LinkedList<Point3d> pnts = new LinkedList<Point3d>();
        pnts.add(upperPnt);
        pnts.add(lowerPnt);
        return pnts;
    }

    /**
     *
     * @param sleeveLen - Total sleeve height given in millimeters
     * @param sleeveOffset - Offset from implant shoulder given in millimeters
     * @param drillKeyHeight - Drill key height given in millimeters
     * @return the upper and lower sleeve control points
     */
    public LinkedList<Point3d> getSleeveCtrls(double sleeveLen, double sleeveOffset, 
            double drillKeyHeight) {

        // The lower point is (catalog length + offset) in mm above the apical point, and the upper
        // point a further (height + drill key height). With catalog 10 mm, offset 2 mm, height 5
        // mm, key 1 mm and 0.2 mm voxels, that is 60 and 90 voxels. Unlike getAbutmentCtrls, a
        // negative offset is used as it is.
        Vector3d vec = new Vector3d(m_CtrlPoints.get(0));
        vec.sub(m_CtrlPoints.get(1));
        vec.normalize();

        double offsetVox = 0;
        offsetVox = sleeveOffset / m_PixelSize;

        double catalogLenVox = m_Implant.getCatalogLength() / m_PixelSize;
        vec.scale(catalogLenVox + offsetVox);

        Point3d lowerPnt = new Point3d(m_CtrlPoints.get(1));
        lowerPnt.add(vec);

        vec.normalize();
        vec.scale((sleeveLen + drillKeyHeight) / m_PixelSize);

        Point3d upperPnt = new Point3d(lowerPnt);
        upperPnt.add(vec);

        LinkedList<Point3d> pnts = new LinkedList<Point3d>();
        pnts.add(upperPnt);
        pnts.add(lowerPnt);
        return pnts;
    }

    /**
     * Distance from the topmost part down to the implant's apical point: the abutment's upper
     * point, else the sleeve's, else the implant's occlusal point.
     */
    @Override
    public double getControlPointDistance() {

        // get the top ctrl points
        Point3d topCtrl = (Point3d) m_CtrlPoints.get(0);
        // get the bottom ctrl point
        Point3d bottomCntl = (Point3d) m_CtrlPoints.get(1);

        // if there is an abutment, get the abutments top ctrl point
        if (m_Abutment != null) {
            topCtrl = (Point3d) m_Abutment.getCtrlPoints().get(0);
        } else {
            if (m_Sleeve != null) {
                topCtrl = (Point3d) m_Sleeve.getCtrlPoints().get(0);
            }
        }

        return topCtrl.distance(bottomCntl);
    }

    /**
     * Return the length in voxels the implant should have according to the
     * number of voxels from the control points. If the implant is realistic and
     * if it has an intraosseous length, that length will be returned. Otherwise
     * returns the control point distance (m_Length).
     *
     * @return the length
     */
    public double getInsertionDepth() {

        // An 8 mm intraosseous length at 0.2 mm per voxel returns 40. A value of 0 or less falls
        // back to m_Length.
        if (m_Implant.isRealistic() == true) {
            double d = m_Implant.getImplant().getIntraOssLength() / m_PixelSize;
            if (d > 0.0) {
                return d;
            } else {
                return m_Length;
            }
        } else {
            return m_Length;
        }
    }

    /**
     * Return the voxels the implants should have according to the values get
     * from raw data (for voxelized implant) Used for calculating intersection
     * points and for voxelized implants.
     */
    public double getRealLength() {
        // Once voxel data is loaded, the voxel file's y extent scaled by 0.975 / m_VoxelizingScale
        // is used. isGenerated returns false in this class, so here only realistic models qualify.
        // Otherwise m_Length is returned.
        if ((isRealistic() || isGenerated()) && (m_VoxelData != null)) {
            double impVoxScaleToWorldScale = 0.975 / m_VoxelizingScale;
            double externalImplantLength = m_VoxelSource.getSizeY() * impVoxScaleToWorldScale;

            return externalImplantLength;
        } else {
            return m_Length;
        }
    }

    //returns the real length in millimeters
    @Override
    public double getRealLength_mm() {
        return getRealLength() * m_PixelSize;
    }

    @Override
    protected double distPow2(Point3d p1, Point3d p2) {
        // Squared distance, so comparisons avoid the square root.
        double diff_X = p1.x - p2.x;
        double diff_Y = p1.y - p2.y;
        double diff_Z = p1.z - p2.z;
        return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
    }
    
    @Override
    protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2) {
        double diff_X = x1 - x2;
        double diff_Y = y1 - y2;
        double diff_Z = z1 - z2;
        return diff_X * diff_X + diff_Y * diff_Y + diff_Z * diff_Z;
    }

    public Implant2D get2DPlaneProjection(boolean storeItem, String moduleKey, CubeOrientation orientation,  int slice) {
                
        // Get plane vecs related to current slicing plane
        RxVector3[] plane = orientation.getPlane(moduleKey, slice);

        // The slice plane comes as a corner plus unit width and height vectors. The cache key is
        // just the slice number, inside the module's cache.
        RxVector3 corner = plane[0];
        RxVector3 unitWidth = plane[1];
        RxVector3 unitHeight = plane[2];
        int width = orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
        int height = orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));
        String key = String.valueOf(slice);

        Point3d rotCtrlPnt1 = new Point3d(m_CtrlPoints.get(0));
        Point3d rotCtrlPnt2 = new Point3d(m_CtrlPoints.get(1));
        
        // Uses the scaled diameter, so crowns with an x/y scale appear wider.
        double diam = getCylinderDiameter();
        boolean changed = false;
        
        Implant2D implantSet2D = null;

        // Try get cached Implant projection 
        if (storeItem) {
            // Caching is optional; without storeItem a new projection is always built and is not
            // stored.
            implantSet2D = getProjection(moduleKey, key);
        }
        
        // Implant projection not cached - calculate it!
        if (implantSet2D == null) {

            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);            
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);
            // The basic outline is where the slice plane cuts a cylinder of half the scaled
            // diameter between the two control points.
            implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner,
                    unitWidth,
                    unitHeight,
                    width,
                    0,
                    height,
                    rotCtrlPnt1,
                    rotCtrlPnt2,
                    0.5*diam, false));

            // Crowns never show an extension or safety areas, so their flags are left untouched.
            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            
            changed = true;
        }
        
        // Unit vectors along the axis: up toward and beyond the occlusal point, and down beyond
        // the apical point.
        Point3d directionVecUpp = calculateDirectionVec(rotCtrlPnt2, rotCtrlPnt1);
        Point3d directionVecDown = calculateDirectionVec(rotCtrlPnt1, rotCtrlPnt2);

        Point3d upperExtensionPnt;
        Point3d upperSafetyPnt;
        Point3d lowerSafetyPnt;

        // Each optional outline is added only if the projection lacks it, so extension or safety
        // shapes that were cleared are rebuilt into an otherwise cached projection.
        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {

            // The extension runs from the occlusal point upward by the extension length. 30 mm at
            // 0.2 mm per voxel is 150 voxels, with a 2.5-voxel radius for a 1 mm diameter.
            upperExtensionPnt = calculateExtentedPoint(rotCtrlPnt1, directionVecUpp, m_ExtensionLength_mm / m_PixelSize);

            implantSet2D.addExtensionPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner,
                    unitWidth,
                    unitHeight,
                    width,
                    0,
                    height,
                    upperExtensionPnt,
                    rotCtrlPnt1,
                    (0.5 * m_ExtensionDiam_mm) / m_PixelSize, false));
        }

        if (canHaveSafetyArea()) {
            
            upperSafetyPnt = null;
            
            if (!implantSet2D.hasImplantSafetyShape()) {

                // The safety cylinder starts the safety distance below the apical point and runs
                // upward for the safety length. With 3.5 mm and 13.5 mm at 0.2 mm voxels and a
                // 50-voxel implant, it runs from 17.5 voxels below the apical point back up to the
                // occlusal point.
                lowerSafetyPnt = calculateExtentedPoint(rotCtrlPnt2, directionVecDown, m_ImplantSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm / m_PixelSize);

                implantSet2D.addImplantSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner,
                        unitWidth,
                        unitHeight,
                        width,
                        0,
                        height,
                        upperSafetyPnt,
                        lowerSafetyPnt,
                        (0.5 * m_ImplantSafetyAreaDiameter_mm) / m_PixelSize, false));
            }
            
            if (!implantSet2D.hasNerveSafetyShape()) {

                // The nerve safety cylinder is built the same way, from the nerve distance and its
                // own length and diameter.
                lowerSafetyPnt = calculateExtentedPoint(rotCtrlPnt2, directionVecDown, m_NerveSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm / m_PixelSize);

                implantSet2D.addNerveSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner,
                        unitWidth,
                        unitHeight,
                        width,
                        0,
                        height,
                        upperSafetyPnt,
                        lowerSafetyPnt,
                        (0.5 * m_NerveSafetyAreaDiameter_mm) / m_PixelSize, false));
            }
        }

    	// Realistic outlines from voxel data are added once per projection. For a group, the inner
    	// implant projection receives them.
    	if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {
    		
    		if (implantSet2D.isGroup()) {
    		
    		    Implant2D implant2D = ((ImplantGroup2D) implantSet2D).getImplant();
        		implant2D = get2DPlaneRealisticProjection(orientation, moduleKey, slice, implant2D, 1);
    		
    		} else {
    		
    			implantSet2D = get2DPlaneRealisticProjection(orientation, moduleKey, slice, implantSet2D, 1);    			
    			// Resize controls are switched on for ungrouped implants; the or-assignment never
    			// switches them off.
    			implantSet2D.m_ShowResizeControls |= !isGrouped();
    		}
        }
        
    	boolean createNewGroup = false;
    	
    	Implant2D abutment2D = null;
    	Implant2D crown2D = null;
    	Implant2D sleeve2D = null;
    	
    	// For each attached part: if the cached set already holds its outline, only a missing
    	// realistic shape is filled in. Otherwise the part is projected afresh, and a new group is
    	// needed.
    	if (m_Abutment != null) {
    		
    		if (implantSet2D.hasAbutment()) {
    		
	    		abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
	    		
	    		if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && abutment2D.hasRealisticShape() == false) {
		    		abutment2D = m_Abutment.get2DPlaneRealisticProjection(orientation, moduleKey, slice, abutment2D, 1);
		    		
	    		}
	    		
    		} else {
    		
    			abutment2D = m_Abutment.get2DPlaneProjection(moduleKey, orientation, slice);    			
    			createNewGroup = true;
    		}
    	}
    	
    	if(m_Crown != null) {
    		
    		if (implantSet2D.hasCrown()) {
	    		
	    		crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
	    		
	    		if (crown2D.hasRealisticShape() == false) {
	    			
	    			crown2D = m_Crown.get2DPlaneRealisticProjection(orientation, moduleKey, slice, crown2D, 1);
	    		
	    		}
	    		
    		} else {
    		
    			// The crown projection is requested without caching, so it is stored only inside
    			// this implant's group.
    			crown2D = m_Crown.get2DPlaneProjection(false, moduleKey, orientation, slice);    			
    			createNewGroup = true;
    		}
    	}
    	
    	if(m_Sleeve != null) {
    		
    		if (implantSet2D.hasSleeve()) {
	    		
	    		sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
	    		
	    		if (sleeve2D.hasRealisticShape() == false) {
	    			
	    			sleeve2D = m_Sleeve.get2DPlaneRealisticProjection(orientation, moduleKey, slice, sleeve2D, 1);
	    		
	    		}
	    		
    		} else {
    		
    			sleeve2D = m_Sleeve.get2DPlaneProjection(moduleKey, orientation, slice);    			
    			createNewGroup = true;
    		}
    	}
    	
    	// The new group wraps the bare implant projection, taken out of an existing group when
    	// needed, together with the current part projections.
    	if (createNewGroup) {
    		
    		implantSet2D = new ImplantGroup2D(implantSet2D.isGroup() ? ((ImplantGroup2D)implantSet2D).getImplant() : implantSet2D, 
					abutment2D, crown2D, sleeve2D, true, moduleKey);
    	
    		implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);
    		changed = true;
    	}
    	    	    	
    	implantSet2D.setVisible(isVisible());
        
    	// A projection is stored only when caching was requested, it has a cut line, and something
    	// was built in this call.
    	if (storeItem && implantSet2D.hasCutLine() && changed && (isImplant() || isGenericCrown())) {
    		addProjection(moduleKey, key, implantSet2D);
    	}
        	
        return implantSet2D;
    }

    @Override
    public String makeKey(int slice, int thickness) {
        // Key for panoramic caches: index 12 with thickness 5 gives "12-5", so the same slice at
        // another thickness gets its own entry.
        String key = String.format("%d-%d", slice, thickness);        
        return key;
    }

    public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts,
            int rangeMax, int panThicknessInVoxels, CubeOrientation orientation) {

        String key = makeKey(index, panThicknessInVoxels);

        // Panoramic projections are always looked up in the cache, keyed by index and slab
        // thickness.
        Implant2D implantSet2D = getProjection(moduleKey, key);
        double diam = getCylinderDiameter();

        Point3d pnt1, pnt2;
        
        LinkedList<Point3d> rotatedCtrlPoints = null;
        // When the cube has a rotation, the control points are unrotated so that they match the
        // spline points.
        if(orientation.rotationSet()){
            rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
        } else {
            rotatedCtrlPoints = copy(m_CtrlPoints);
        }
        pnt1 = rotatedCtrlPoints.get(0);
        pnt2 = rotatedCtrlPoints.get(1);

        boolean changed = false;

        if (implantSet2D == null) {
            
            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);            
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            // The panoramic image is as wide as the number of spline points and as high as the
            // volume's z size.
            implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

            // Each strip of cut points is added on its own. get2DSplineCylinderCutLines is given
            // the full diameter, not a radius.
            Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, 
                                                        panThicknessInVoxels,
                                                        rangeMax, pnt1, pnt2, diam, orientation);
            
            for (Vector<Point2d> strip : pntStrips) {
                implantSet2D.addPoints(strip);
            }

            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            
            changed = true;
        }

        Point3d directionVecUpp = calculateDirectionVec(pnt2, pnt1);
        Point3d directionVecDown = calculateDirectionVec(pnt1, pnt2);
        Point3d upperExtensionPnt, lowerSafetyPnt, upperSafetyPnt;

        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {
            
            // The elapsed times of the extension and implant safety area steps are written to the
            // debug log.
            long t = System.currentTimeMillis();            

            upperExtensionPnt = calculateExtentedPoint(pnt1, directionVecUpp, m_ExtensionLength_mm / m_PixelSize);

            Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, 
                                                        panThicknessInVoxels,
                                                        rangeMax, pnt1, upperExtensionPnt,
                                                        m_ExtensionDiam_mm / m_PixelSize, orientation);

            for (Vector<Point2d> strip : pntStrips) {
                implantSet2D.addExtensionPoints(strip);
            }
            
            changed = true;
            
            long t2 = System.currentTimeMillis();
            RxLogWriter.LOG.debug("module " + moduleKey + " extension " + (t2 - t));
        }

        if (canHaveSafetyArea()) {

            upperSafetyPnt = null;

            if (!implantSet2D.hasImplantSafetyShape()) {
                
                long t = System.currentTimeMillis(); 
                
                lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_ImplantSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm / m_PixelSize);

                Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, 
                                                            panThicknessInVoxels,
                                                            rangeMax, upperSafetyPnt, lowerSafetyPnt,
                                                            m_ImplantSafetyAreaDiameter_mm / m_PixelSize, orientation);

                for (Vector<Point2d> strip : pntStrips) {
                    implantSet2D.addImplantSafetyAreaPoints(strip);
                }
                
                changed = true;

                long t2 = System.currentTimeMillis();
                RxLogWriter.LOG.debug("module " + moduleKey + " implant safety area " + (t2 - t));
            }
            
            if (!implantSet2D.hasNerveSafetyShape()) {

                long t = System.currentTimeMillis();
                
                lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_NerveSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm / m_PixelSize);

                Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, 
                                                            panThicknessInVoxels,
                                                            rangeMax, upperSafetyPnt, lowerSafetyPnt,
                                                            m_NerveSafetyAreaDiameter_mm / m_PixelSize, orientation);

                for (Vector<Point2d> strip : pntStrips) {
                    implantSet2D.addNerveSafetyAreaPoints(strip);
                }

                changed = true;
            }
        }

        if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {
            
            long t = System.currentTimeMillis();
            
            // Realistic projections carry the slab thickness, so sampling covers the same depth as
            // the panoramic slab.
            if (implantSet2D.hasAbutment()) {
                Implant2D implant2D = ((ImplantGroup2D) implantSet2D).getImplant();
                implant2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implant2D, orientation, 
                        1);
                implant2D.setPanoramaThickness(panThicknessInVoxels);
                
            } else {
                implantSet2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantSet2D, orientation, 
                        1);
                implantSet2D.setPanoramaThickness(panThicknessInVoxels);
            }
            
            changed = true;
        }

        boolean createNewGroup = false;
        
        Implant2D abutment2D = null;
        Implant2D crown2D = null;
        Implant2D sleeve2D = null;
        
        if (m_Abutment != null) {
            
            if (implantSet2D.hasAbutment()) {
            
                abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
                
                if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && abutment2D.hasRealisticShape() == false) {
                    abutment2D = m_Abutment.get2DPanoramicRealisticProjection(splinePnts, rangeMax, abutment2D, orientation, 1);
                    abutment2D.setPanoramaThickness(panThicknessInVoxels);
                }
                
            } else {
            
                // Missing part projections come from the parts' own panoramic projection calls
                // with the same index and thickness.
                abutment2D = m_Abutment.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax, panThicknessInVoxels, orientation);                
                createNewGroup = true;
            }
        }
        
        if(m_Crown != null) {
            
            if (implantSet2D.hasCrown()) {
                
                crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
                
                if (crown2D.hasRealisticShape() == false) {
                    crown2D = m_Crown.get2DPanoramicRealisticProjection(splinePnts, rangeMax, crown2D, orientation, 1);
                }
                
            } else {
                
                crown2D = m_Crown.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax, panThicknessInVoxels, orientation);                
                createNewGroup = true;
            }
        }

        if(m_Sleeve != null) {
            
            if (implantSet2D.hasSleeve()) {
                
                sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
                
                if (sleeve2D.hasRealisticShape() == false) {
                    sleeve2D = m_Sleeve.get2DPanoramicRealisticProjection(splinePnts, rangeMax, sleeve2D, orientation, 1);
                }
                
            } else {
                
                sleeve2D = m_Sleeve.get2DPanoramicProjection(moduleKey, index, splinePnts, rangeMax, panThicknessInVoxels, orientation);    
                createNewGroup = true;
            }
        }

        if (createNewGroup) {
            
            implantSet2D = new ImplantGroup2D(implantSet2D.isGroup() ? ((ImplantGroup2D)implantSet2D).getImplant() : implantSet2D, 
						abutment2D, crown2D, sleeve2D, true, moduleKey);

            implantSet2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
            changed = true;
        }

        implantSet2D.setVisible(isVisible());

        // Unlike the plane projection, this one is stored whenever it has a cut line and something
        // changed.
        if (implantSet2D.hasCutLine() && changed == true && (isImplant() || isGenericCrown())) {
            
            addProjection(moduleKey, key, implantSet2D);
        }

        return implantSet2D;

    }

    public Implant2D get2DHURealisticProjection(RxVector3 corner, RxVector3 unitWidth,
            RxVector3 unitHeight, int rangeMin, int rangeMax, int width, Implant2D implant2D,
            CubeOrientation orientation) {

        try {

            // When no projection is passed in, a new one is created with module key "CC", width by
            // the volume's z size.
            if (implant2D == null) {
                implant2D = new Implant2D(m_Color, getId(), true, m_CanScale,
                        1, "CC", this);
                implant2D.setDataDimensions(width, m_ZSize, -1);
            }

            // Loads voxel data if it is missing or if the library id has changed.
            updateVoxelFile();

            Point3d pnt1, pnt2;

            LinkedList<Point3d> rotatedCtrlPoints = null;
            if(orientation.rotationSet()){
                rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            } else {
                rotatedCtrlPoints = copy(m_CtrlPoints);
            }

            pnt1 = rotatedCtrlPoints.get(0);
            pnt2 = rotatedCtrlPoints.get(1);

            // Without voxel data, the plain cylinder outline is returned instead.
            if (m_VoxelData == null) {
                
                double diam = getCylinderDiameter();

                implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner,
                        unitWidth,
                        unitHeight,
                        width,
                        rangeMin,
                        rangeMax,
                        pnt1,
                        pnt2,
                        0.5 * diam, false));              
                return implant2D;
            }

            // The apical point is passed as top and the occlusal point as bottom, with z flipped
            // so that slice z becomes rangeMax − z − 1; z 10 with rangeMax 200 becomes 189.
            Point3d top = new Point3d(pnt2);
            top.z = rangeMax - top.z - 1;
            Point3d bottom = new Point3d(pnt1);
            bottom.z = rangeMax - bottom.z - 1;

            Matrix4d implantTfx = orientation.getImplantInWorldTfx(top, bottom, m_AxisRotation, m_AxisScales);
            
            Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);

            // The voxel file offsets, in mm and converted to voxels, place the file origin
            // relative to the implant model origin.
            Matrix4d voxelOffset = new Matrix4d();
            voxelOffset.setIdentity();
            voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
            voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
            voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

            // CInIv maps cross-section coordinates into implant voxel space. It goes from
            // cross-section to world, then world to implant body (inverse of implantTfx), then
            // body to voxel file (inverse of the offset).
            Matrix4d IbInIv = new Matrix4d(voxelOffset);
            IbInIv.invert();
            Matrix4d WInIb = new Matrix4d(implantTfx);
            WInIb.invert();
            Matrix4d CInIv = new Matrix4d();
            CInIv.mul(IbInIv, WInIb);
            CInIv.mul(CInIv, crossSecTfx);

            // Calculate scale values
            double impVoxScaleToWorldScale = 1.0 / m_VoxelizingScale;
            // Bounding box of the voxel block in cross-section coordinates, which limits the
            // sampling range.
            double[] minB = new double[3];
            double[] maxB = new double[3];
            calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);

            // Set projection parameters
            implant2D.setRealisticParameters(m_VoxelSource, minB, maxB,
            null, null, null,
            CInIv, m_VoxelizingScale, 2);

            return implant2D;
        } catch (Exception e) {
            // Any failure is logged, and the projection built so far is returned.
            RxLogWriter.LOG.catching(e);
        }

        return implant2D;

    }

    public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, RxVector3[] rotPlane,
            int rangeMin, int rangeMax, int width, RotationMatrix rotationMatrix) {

        RxVector3 rotCorner = rotPlane[0];
        RxVector3 rotUnitWidth = rotPlane[1];
        RxVector3 rotUnitHeight = rotPlane[2];

        // The cache key is the text of the rotated plane's corner and width vector, so each
        // distinct plane position gets its own entry.
        boolean storeItem = true; 
        String key = rotCorner.toString() + rotUnitWidth.toString();
        Implant2D implantSet2D = null;

        // Try get cached Implant projection 
        if (storeItem) {
            implantSet2D = getProjection(moduleKey, key);
        }

        double diam = getCylinderDiameter();
        boolean changed = false;
        Point3d pnt1, pnt2;

        // Unrotated copies of the control points are cut with the rotated plane; the rotation
        // lives in the plane, not in the points.
        LinkedList<Point3d> ctrlPoints = copy(m_CtrlPoints);

        pnt1 = ctrlPoints.get(0);
        pnt2 = ctrlPoints.get(1);

        // Implant projection not cached - calculate it!
        if (implantSet2D == null) {

            implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, this);            
            implantSet2D.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
            implantSet2D.setDataDimensions(width, m_ZSize, -1);
            implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner,
                    rotUnitWidth,
                    rotUnitHeight,
                    width,
                    rangeMin,
                    rangeMax,
                    pnt1,
                    pnt2,
                    0.5 * diam, false));

            if (!m_IsCrown) {
                implantSet2D.showExtension(m_ShowExtension);
                implantSet2D.showImplantSafetyArea(m_ShowSafetyArea);
            }
            
            changed = true;
        }

        Point3d directionVecUpp = calculateDirectionVec(pnt2, pnt1);
        Point3d directionVecDown = calculateDirectionVec(pnt1, pnt2);
        Point3d upperExtensionPnt, upperSafetyPnt, lowerSafetyPnt;

        if (canHaveExtension() && !implantSet2D.hasExtensionShape()) {

            upperExtensionPnt = calculateExtentedPoint(pnt1, directionVecUpp, m_ExtensionLength_mm / m_PixelSize);

            implantSet2D.addExtensionPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner,
                    rotUnitWidth,
                    rotUnitHeight,
                    width,
                    rangeMin,
                    rangeMax,
                    upperExtensionPnt,
                    pnt1,
                    (0.5 * m_ExtensionDiam_mm) / m_PixelSize, false));
            changed = true;
        }

        if (canHaveSafetyArea()) {
            
            upperSafetyPnt = null;
            
            if (!implantSet2D.hasImplantSafetyShape()) {

                lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_ImplantSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_ImplantSafetyAreaLength_mm / m_PixelSize);
                implantSet2D.addImplantSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner,
                        rotUnitWidth,
                        rotUnitHeight,
                        width,
                        rangeMin,
                        rangeMax,
                        upperSafetyPnt,
                        lowerSafetyPnt,
                        (0.5 * m_ImplantSafetyAreaDiameter_mm) / m_PixelSize, false));
                
                changed = true;
            }
            
            if (!implantSet2D.hasNerveSafetyShape()) {

                lowerSafetyPnt = calculateExtentedPoint(pnt2, directionVecDown, m_NerveSafetyDistance_mm / m_PixelSize);
                upperSafetyPnt = calculateExtentedPoint(lowerSafetyPnt, directionVecUpp, m_NerveSafetyAreaLength_mm / m_PixelSize);
                implantSet2D.addNerveSafetyAreaPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner,
                        rotUnitWidth,
                        rotUnitHeight,
                        width,
                        rangeMin,
                        rangeMax,
                        upperSafetyPnt,
                        lowerSafetyPnt,
                        (0.5 * m_NerveSafetyAreaDiameter_mm) / m_PixelSize, false));
                
                changed = true;
            }
        }

        // The realistic shape uses the rotated plane together with the rotation matrix.
        if ((isRealistic() || isGenerated() || m_RealisticGeneric) && !implantSet2D.hasRealisticShape()) {

            if (implantSet2D.hasAbutment()) {
            	
                Implant2D implant2D = ((ImplantGroup2D) implantSet2D).getImplant();
                implant2D = get2DCrossSecRealisticProjection(rotCorner,
                        rotUnitWidth,
                        rotUnitHeight,
                        rangeMax, width, implant2D, rotationMatrix, 1);
            
            } else {
            	
            	implantSet2D = get2DCrossSecRealisticProjection(rotCorner,
                        rotUnitWidth,
                        rotUnitHeight,
                        rangeMax, width, implantSet2D, rotationMatrix, 1);
            }
            
            changed = true;
        }
        
        boolean createNewGroup = false;
        
        Implant2D abutment2D = null;
        Implant2D crown2D = null;
        Implant2D sleeve2D = null;
        
        if (m_Abutment != null) {
            
            if (implantSet2D.hasAbutment()) {
            
            	abutment2D = ((ImplantGroup2D) implantSet2D).getAbutment();
	    		
	    		if ((m_Abutment.isRealistic() || m_Abutment.isGenerated()) && abutment2D.hasRealisticShape() == false) {
		    		abutment2D = m_Abutment.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth,
		                    rotUnitHeight, rangeMax, width, abutment2D, rotationMatrix, 1);
	    		}
	    		
            } else {
            
                abutment2D = m_Abutment.get2DCrossSecProjection(moduleKey, index, plane, rotPlane,
                            rangeMin, rangeMax, width, rotationMatrix);                
                createNewGroup = true;
            }
        }
        
        if(m_Crown != null) {
            
            if (implantSet2D.hasCrown()) {
            
            	crown2D = ((ImplantGroup2D) implantSet2D).getCrown();
            	
            	if (crown2D.hasRealisticShape() == false) {
            		crown2D = m_Crown.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth,
			                    rotUnitHeight, rangeMax, width, crown2D, rotationMatrix, 1);
            	}
            	
            } else {
            
            	crown2D = m_Crown.get2DCrossSecProjection(moduleKey, index, plane, rotPlane,
                        rangeMin, rangeMax, width, rotationMatrix);                
                createNewGroup = true;
            }
        }

        if(m_Sleeve != null) {
            
            if (implantSet2D.hasSleeve()) {
            
            	sleeve2D = ((ImplantGroup2D) implantSet2D).getSleeve();
            	
            	if (sleeve2D.hasRealisticShape() == false) {
            		sleeve2D = m_Sleeve.get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth,
			                    rotUnitHeight, rangeMax, width, sleeve2D, rotationMatrix, 1);
            	}
            	
            } else {
            
            	sleeve2D = m_Sleeve.get2DCrossSecProjection(moduleKey, index, plane, rotPlane,
                        rangeMin, rangeMax, width, rotationMatrix);                
                createNewGroup = true;
            }
        }
        
        if (createNewGroup) {
            
        	implantSet2D = new ImplantGroup2D(implantSet2D.isGroup() ? ((ImplantGroup2D)implantSet2D).getImplant() : implantSet2D, 
        				abutment2D, crown2D, sleeve2D, true, moduleKey);

        	implantSet2D.setDataDimensions(width, m_ZSize, -1);
        	
        	changed = true;
        }
        
        implantSet2D.setVisible(isVisible());

        // Stored whenever it has a cut line and something changed; storeItem is always true here.
        if (implantSet2D.hasCutLine() && changed && storeItem) {
        	
            addProjection(moduleKey, key, implantSet2D);            
        }

        return implantSet2D;
    }
    
    @Override
    public void updateMovementMatrix(Matrix4d matrix) {

        // Check if matrix is null    
        Matrix4d movementMatrix = getMovementMatrix();

        // The new relative matrix is composed on the left of the stored movement, new = matrix ×
        // old. Identity is used when nothing is stored yet.
        if (movementMatrix == null) {
            movementMatrix = new Matrix4d();
            movementMatrix.setIdentity();
        }
        
        Matrix4d newMovementMatrix = new Matrix4d();
        newMovementMatrix.mul(matrix, movementMatrix);
        
        // The composed matrix is written to slot 2, the slot getMovementMatrix reads. Abutment and
        // sleeve receive the same absolute matrix.
        m_Implant.setMatrix(newMovementMatrix, 2);

        if (m_Abutment != null) {
            m_Abutment.setMovementMatrix(newMovementMatrix);
        }

        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(newMovementMatrix);
        }

        if (matrix != null) {

            // Control points are moved with the relative matrix in world space and converted back
            // to slice coordinates, first for the implant and then for each attached part.
            Point3d ctrl1, ctrl2;

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

            matrix.transform(ctrl1);
            matrix.transform(ctrl2);
            ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);
            setCtrlPnts(ctrl1, ctrl2);

            if (m_Abutment != null) {
                
                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Abutment.m_CtrlPoints.get(1));

                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Abutment.setCtrlPnts(ctrl1, ctrl2);
            }

            if (m_Sleeve != null) {
            	
                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Sleeve.m_CtrlPoints.get(1));

                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Sleeve.setCtrlPnts(ctrl1, ctrl2);
            }
        }
        
    }


    /**
     * Update the transform in the internal Ciplant that is used to hold the
     * surgery screw transform
     *
     * @param matrix the transform
     */
    @Override
    public void updateSurgeryScrewMatrix(Matrix4d matrix) {
        // Stored in slot 9 of the record, apart from the movement matrix in slot 2.
        m_Implant.setMatrix(matrix, 9);
    }

    /**
     * Replaces the movement matrix. The control points are moved back with the
     * inverse of the current movement and then transformed with the new one.
     *
     * @param matrix the new movement matrix
     */
    public void setMovementMatrix(Matrix4d matrix) {

        // The old movement is inverted first. Each point is mapped back by it and then forward by
        // the new matrix, so it moves from the old placement to the new one. If the old matrix
        // translated by (5,0,0) and the new one by (8,0,0), a point shifts by 3.
        Matrix4d movementMatrix = getMovementMatrix();

        if (movementMatrix == null) {
            movementMatrix = new Matrix4d();
            movementMatrix.setIdentity();
        }
        movementMatrix.invert();

        m_Implant.setMatrix(matrix, 2);

        if (m_Abutment != null) {
            m_Abutment.setMovementMatrix(matrix);
        }

        if (m_Sleeve != null) {
            m_Sleeve.setMovementMatrix(matrix);
        }

        if (matrix != null) {

            Point3d ctrl1, ctrl2;

            ctrl1 = new Point3d(m_CtrlPoints.get(0));
            ctrl2 = new Point3d(m_CtrlPoints.get(1));

            ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

            movementMatrix.transform(ctrl1);
            movementMatrix.transform(ctrl2);
            matrix.transform(ctrl1);
            matrix.transform(ctrl2);

            ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
            ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);
            setCtrlPnts(ctrl1, ctrl2);

            if (m_Abutment != null) {

                ctrl1 = new Point3d(m_Abutment.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Abutment.m_CtrlPoints.get(1));

                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                movementMatrix.transform(ctrl1);
                movementMatrix.transform(ctrl2);
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Abutment.setCtrlPnts(ctrl1, ctrl2);
            }

            if (m_Sleeve != null) {

                ctrl1 = new Point3d(m_Sleeve.m_CtrlPoints.get(0));
                ctrl2 = new Point3d(m_Sleeve.m_CtrlPoints.get(1));

                ctrl1 = RxMathUtils.slicePointToWorldPoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.slicePointToWorldPoint(ctrl2, m_ZSize, m_PixelSize);

                movementMatrix.transform(ctrl1);
                movementMatrix.transform(ctrl2);
                matrix.transform(ctrl1);
                matrix.transform(ctrl2);

                ctrl1 = RxMathUtils.worldPointToSlicePoint(ctrl1, m_ZSize, m_PixelSize);
                ctrl2 = RxMathUtils.worldPointToSlicePoint(ctrl2, m_ZSize, m_PixelSize);

                m_Sleeve.setCtrlPnts(ctrl1, ctrl2);
            }
        }

        // Both caches are cleared, because the placement of every part may have changed.
        emptyAll2DCache();
        empty3DCache(false);
    }

    protected void updateMatrixAccordingToControlPoints() {

        Point3d ctrl1, ctrl2, bottom, top, top_mm, bottom_mm, initTop_mm, initBottom_mm;
        Transform3D tempTransform;

        // Rebuilds the movement matrix so the model follows the control points. The reference
        // points (0,0,0) and (0, m_Length, 0) in mm are passed through the current movement. The
        // new matrix turns their direction onto the control point direction, moves the first onto
        // the world position of ctrl2, and is then composed with the old movement.
        ctrl1 = new Point3d(m_CtrlPoints.get(0));
        ctrl2 = new Point3d(m_CtrlPoints.get(1));

        // Slice to world point (invert z-value)
        bottom = new Point3d(ctrl1.x, ctrl1.y, m_ZSize - ctrl1.z - 1);
        // Slice to world: z is flipped to m_ZSize − z − 1 and scaled to mm. In a 400-slice volume
        // z 100 becomes 299, or 59.8 mm at 0.2 mm per voxel.
        top = new Point3d(ctrl2.x, ctrl2.y, m_ZSize - ctrl2.z - 1);
        top_mm = new Point3d(top);
        top_mm.scale(m_PixelSize);
        bottom_mm = new Point3d(bottom);
        bottom_mm.scale(m_PixelSize);

        // Initial control points of implant (after any abutment movement is taken 
        // into account)
        initTop_mm = new Point3d(0, 0, 0);
        initBottom_mm = new Point3d(0, m_Length, 0);
        initBottom_mm.scale(m_PixelSize);

        Matrix4d matrix = getMovementMatrix();

        if (matrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
        }

        // Transform init points
        Transform3D tr = new Transform3D();
        tr.set(matrix);
        tr.transform(initTop_mm);
        tr.transform(initBottom_mm);

        // Calculate direction vectors
        Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm);
        Vector3d orientation = RxMathUtils.getDirectionVector(top, bottom);

        // Align both start- and endpoint to eachother
        Matrix4d rotMat = RxMathUtils.getTransformMatrixFromDirections(initOrientation, orientation);

        // Move both start- and endpoint so that abutment pos is in origo
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);

        // Move both start- and endpoint back to proper position
        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);

        // Order on a point: move the reference top to the origin, rotate, then translate to
        // top_mm.
        Matrix4d implantTfx = new Matrix4d(toOrigo);
        implantTfx.mul(rotMat, implantTfx);
        implantTfx.mul(backToPos, implantTfx);

        Matrix4d movementMatrix = new Matrix4d();
        // Composed with the old matrix, so earlier rotations such as the one about the axis are
        // kept.
        movementMatrix.mul(implantTfx, matrix);

        m_Implant.setMatrix(movementMatrix, 2);

        // Abutment and sleeve receive the same matrix so that they render in place.
        if (m_Abutment != null){ m_Abutment.setMovementMatrix(movementMatrix); }

        if (m_Sleeve != null) { m_Sleeve.setMovementMatrix(movementMatrix); }

        emptyAll2DCache();
        empty3DCache(false);        
        
    }

    public void updateControlPointsAccordingToMatrix(Matrix4d midpointToWorld, CImage cbct) {

        // Sets the control points from a midpoint-to-world placement, and keeps a grouped crown in
        // the same position relative to the implant.
        RawImage img = cbct.getRawImage();

        LinkedList<Point3d> relativeCrownControlPoints = null;
        Vector3d crownUpVector = null;
        
        if (m_Crown != null) {
            
            Point3d implantOcclusal = new Point3d(m_CtrlPoints.getFirst());
            Point3d implantApical = new Point3d(m_CtrlPoints.getLast());
            Vector3d implantDirection = new Vector3d(implantOcclusal);
            implantDirection.sub(implantApical);
            implantDirection.normalize();
            // The up vector for lookAt must not be parallel to the implant axis. When the axis is
            // within 30° of z (x² + y² < 0.25), y is used; otherwise z.
            crownUpVector = implantDirection.x * implantDirection.x
                    + implantDirection.y * implantDirection.y < 0.25
                            ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);

            // lookAt, with the eye at the occlusal point looking at the apical point, maps world
            // points into an implant-relative frame. The crown points are kept in that frame.
            Transform3D oldImplantToWorld = new Transform3D();
            oldImplantToWorld.lookAt(implantOcclusal, implantApical, crownUpVector);

            relativeCrownControlPoints = new LinkedList<Point3d>();
            for (Point3d p : m_Crown.getCtrlPoints()) {
                Point3d rp = new Point3d(p);
                oldImplantToWorld.transform(rp);
                relativeCrownControlPoints.add(rp);
            }
        }

        double implantHeight;

        // Height in mm with the z scale applied; a scale of 0 or less counts as 1. A height of 10
        // mm gives points at y = ±5 mm about the midpoint.
        implantHeight = getlength_mm() * (m_AxisScales[2] > 0.0 ? m_AxisScales[2] : 1);

        Point3d implantOcclusal = new Point3d(0.0, 0.5 * implantHeight, 0.0);
        Point3d implantApical = new Point3d(0.0, -0.5 * implantHeight, 0.0);

        Matrix4d implantToWorld = new Matrix4d(midpointToWorld);
        // The constant matrix, applied after midpointToWorld, converts mm to voxels with s =
        // 1/pixel size and reorders axes: x' = s·z, y' = s·x, z' = numFrames − 1 − s·y. With 0.2
        // mm voxels and 400 frames, (0, 5, 0) becomes (0, 0, 374).
        double s = 1.0 / cbct.getPixelSize_mm();
        implantToWorld.mul(new Matrix4d(
                0, 0, s, 0,
                s, 0, 0, 0,
                0, -s, 0, img.getNumFrames() - 1,
                0, 0, 0, 1),
                implantToWorld);
        implantToWorld.transform(implantOcclusal);
        implantToWorld.transform(implantApical);
        
        setCtrlPnts(implantOcclusal, implantApical);
        // Sets a shared flag on ControlledShape3D. update() then repositions abutment and sleeve,
        // reapplies the length and rebuilds the matrix.
        ControlledShape3D.setAdjustmentDone(true);
        update();
        
        if (m_Crown != null) {
            
            // The inverse of the new implant frame maps the stored relative crown points back into
            // slice coordinates.
            Transform3D newImplantToWorld = new Transform3D();
            newImplantToWorld.lookAt(implantOcclusal, implantApical, crownUpVector);
            newImplantToWorld.invert();
            
            for (Point3d p : relativeCrownControlPoints) { 
            	newImplantToWorld.transform(p);
            }
            
            m_Crown.setCtrlPnts(relativeCrownControlPoints.getFirst(), 
            		relativeCrownControlPoints.getLast());            
            m_Crown.update();
        }
        
    }

    /**
     * Get a transform that transform from implant (i) file space to world (w)
     * space.
     *
     * @param rangeMax max z range in voxels
     * @param useRotatedPoints true if rotation points should be used.
     * else unrotated points will be used
     * @return A Matrix
     */
    @Override
    public Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix) {
        
        Point3d top = null;
        Point3d bottom = null;

        // With rotated points, the control points are first unrotated by the rotation matrix;
        // otherwise copies of the stored points are used.
        if (useRotatedPoints) {
            
            LinkedList<Point3d> rotatedCtrlPoints = null;
            if (rotationMatrix.rotationSet()) {
                rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);
                
            } else {
                rotatedCtrlPoints = copy(m_CtrlPoints);
            }
            
            bottom = rotatedCtrlPoints.get(0);
            top = rotatedCtrlPoints.get(1);
            
        } else {
        	
        	// Get current overlay control points
        	bottom = new Point3d(m_CtrlPoints.get(0));
            top = new Point3d(m_CtrlPoints.get(1));
        }

        // z is flipped against rangeMax, as in the other world conversions.
        top.z = rangeMax - top.z - 1;
        bottom.z = rangeMax - bottom.z - 1;

        Point3d top_mm, initTop_mm, initBottom_mm;
        top_mm = new Point3d(top);
        top_mm.scale(m_PixelSize);

        // The matrix is copied before use, so the stored movement matrix is not changed.
        Matrix4d rendMatrix = getMovementMatrix();

        Matrix4d matrix = null;
        
        if (rendMatrix == null) {
            matrix = new Matrix4d();
            matrix.setIdentity();
            
        } else {
        	
            matrix = new Matrix4d(rendMatrix);
        }

        // Initial control points of implant (after any abutment movement is taken
        // into account)
        initTop_mm = new Point3d(0, 0, 0);
        initBottom_mm = new Point3d(0, m_Length, 0);
        initBottom_mm.scale(m_PixelSize);
        matrix.transform(initTop_mm);
        matrix.transform(initBottom_mm);
     
        // Calculate direction Vector
        // Direction vector defined by the Control points when the implant is
        // created.        
        // This is the direction of the model
        Vector3d initOrientation = RxMathUtils.getDirectionVector(initTop_mm, initBottom_mm);

        // Translate from implant model space to world space
        Transform3D tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
        Matrix4d toOrigo = new Matrix4d();
        tempTransform.get(toOrigo);

        tempTransform = new Transform3D();
        tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
        Matrix4d backToPos = new Matrix4d();
        tempTransform.get(backToPos);
        
        // The axis rotation is applied about the model's reference direction, after the reference
        // top has been moved to the origin.
        AxisAngle4f rotationZ = new AxisAngle4f(
                (float) initOrientation.x,
                (float) initOrientation.y,
                (float) initOrientation.z, (float) m_AxisRotation);
        
        tempTransform = new Transform3D();
        tempTransform.setRotation(rotationZ);
        Matrix4d rotZ = new Matrix4d();
        tempTransform.get(rotZ);

        Matrix4d implantRot = new Matrix4d();
        implantRot.setIdentity();
        
        // With rotated points, an extra rotation turns the reference direction onto the unrotated
        // implant direction.
        if (useRotatedPoints) {
            
            // Calculated rotated implant direction Vector
            Vector3d implantOrientation = RxMathUtils.getDirectionVector(top, bottom);
            implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);    
        }
       
        // Order on a point: old movement, to origin, axis rotation, direction rotation, then
        // translation to top_mm.
        Matrix4d implantTfx = new Matrix4d(toOrigo);
        implantTfx.mul(rotZ, implantTfx);
        implantTfx.mul(implantRot, implantTfx);
        implantTfx.mul(backToPos, implantTfx);
        implantTfx.mul(implantTfx, matrix);

        // The translation part is divided by the pixel size so the matrix returns voxels. The
        // rotation parts have no unit.
        implantTfx.m03 *= 1 / m_PixelSize;
        implantTfx.m13 *= 1 / m_PixelSize;
        implantTfx.m23 *= 1 / m_PixelSize;

        // Scale xyz-axis:
        if (isGenericCrown()) {
            // x-scale = apical top
            // y-scale = upwards (depth)
            // z-scale = apical bottom           
            double xsca = m_AxisScales[0];
            // Crown scales are applied in model space with y and z swapped: x uses scale 0, y uses
            // scale 2 and z uses scale 1.
            double ysca = m_AxisScales[2];
            double zsca = m_AxisScales[1];
            Matrix4d scale = new Matrix4d();
            scale.m00 = xsca;
            scale.m11 = ysca;
            scale.m22 = zsca;
            scale.m33 = 1;
            implantTfx.mul(implantTfx, scale);

        }
        
        // Generic realistic models also scale the generic reference to the display diameter and
        // length, as get3DShape does.
        if (m_RealisticGeneric) {
        	
        	double[] dims = new double[]{
                    
                    m_DisplayDiam * m_PixelSize,
                    m_Length * m_PixelSize,
                    m_DisplayDiam * m_PixelSize};
        	
        	Matrix4d scale = new Matrix4d();
            scale.m00 = dims[0] / ResBase.GENERIC_IMPLANT_DIAM;
            scale.m11 = dims[1] / ResBase.GENERIC_IMPLANT_LENGTH;
            scale.m22 = dims[2] / ResBase.GENERIC_IMPLANT_DIAM;
            scale.m33 = 1;
            implantTfx.mul(implantTfx, scale);
            
        }

        return implantTfx;
    }

    /**
     * Returns the Matrix holding values concerning implant /w abutment
     * and/or sleeve
     *
     * @return a matrix
     */
    @Override
    public Matrix4d getMovementMatrix() {

        // Slot 2 of the record holds the movement matrix. It can be null before a matrix is first
        // set, and callers treat that as identity.
        Matrix4d tfx = (Matrix4d) m_Implant.getMatrix(2);
        return tfx;
    }

    /**
     * Checks if voxel data needed is missing or not. This is used to determine
     * whether to display 2D realistic implants or "modeled" implants
     *
     * @return true if voxel data is missing
     */
    @Override
    public boolean dataIsMissing() {

        // Tries to load voxel data first, so true means either loading failed or no plan
        // controller is set.
        updateVoxelFile();

        if (m_VoxelData == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setImplantPlanModel(ImplantPlanModel planController) {
        m_PlanController = planController;
        if (m_Abutment != null) {
            m_Abutment.setImplantPlanModel(planController);
        }
        if (m_Sleeve != null) {
            m_Sleeve.setImplantPlanModel(planController);
        }
    }

    /**
     * Updates the voxel data for the implant. This method will load the
     * prevoxelized data if necessary or any new voxel data when the type of the
     * implant is changed.
     */
    @Override
    public void updateVoxelFile() {


        // Reloads only when there is no data yet or the library id differs from the one last
        // loaded, and only when a voxel source exists.
        int libId = getLibraryId();
        
        if ((m_VoxelData == null || m_CurrentLibId != libId) && m_VoxelSource != null) {
                if(m_PlanController != null){
                	
                	// Generic realistic models use the shared generic voxel bytes. m_CurrentLibId
                	// is not updated in that branch.
                	if (m_RealisticGeneric) {
                		
                		byte[] bytes = m_PlanController.getGenericVoxBytes();
                		if(bytes != null){m_VoxelData = m_VoxelSource.load3DData(bytes);} 
                		else{m_VoxelData = null;}
                		
                	} else {               	
                	
		                    String stlFile = getSourceFile();
		                    byte[] bytes = m_PlanController.getVoxBytes("geometries/implants/",stlFile);
		                    
		                    if(bytes != null){m_VoxelData = m_VoxelSource.load3DData(bytes);} 
		                    else{ m_VoxelData = null; }
		                    m_CurrentLibId = libId;	                	                	                                    
                	}
                }

            // Voxelizing scale = pixel size / voxeling scale × voxelizing resolution; 0.2 mm, 2
            // and 0.5 give 0.05. It is recomputed whenever the reload condition holds, even
            // without a plan controller.
            m_VoxelizingScale = (float) ((m_PixelSize * (1.0 / m_VoxelSource.getVoxelingScale())) * m_VoxelSource.getVoxelizingRes());
        }
        
    }

    @Override
    public Color getColor() {
        return m_Color;
    }

    public void setActivatedColor(int id){
        
        // The model whose id matches is highlighted: magenta for the type-7 screw, yellow
        // otherwise. All other models keep their own color.
        Color c = m_Color;
        if(id == getId()){
            if(isProModelScrew()){
                c = Color.MAGENTA;
            } else {
                c = Color.YELLOW;
            }           
        }

        // Only existing 3D shapes are recoloured, together with the surgery overlay's extension
        // and safety shapes.
        if (m_Shape3D != null) { 
            
            OverlayShape3D implantShape = m_ControlledOverlay3DSurgery.getImplantShape();
            Shape3D extensionShape = implantShape.getExtensionShape3D();
            Shape3D safetyAreaShape = implantShape.getSafetyAreaShape3D();            
            m_Shape3D.setAppearance(RxMeshTools.createImplantAppearance(c, false));
           
            if(safetyAreaShape != null){
                safetyAreaShape.setAppearance(RxMeshTools.createImplantAppearance(c, true));
            }
            if(extensionShape != null){
                extensionShape.setAppearance(RxMeshTools.createImplantAppearance(c, false));
            }
        }
        
        // update2DCache resets 2D outlines to m_Color, so the highlight shows only in 3D.
        update2DCache();
        
    }

    @Override
    public void setColor(Color newColor) {
        // An identical color is ignored. Otherwise the record, the cached 2D colors and the 3D
        // cache are updated.
        if (m_Color.equals(newColor)) { return; }
        m_Color = newColor;
        m_Implant.getImplant().setColor(m_Color.getRGB());
        update2DCache();
        empty3DCache(false);
    }

    public void setDataPosition(int position) {
        
        m_Implant.setDataPosition(position);
        
        // getBranchGroup builds the group if it does not exist yet.
        getBranchGroup().setDataPosition(position);
        
    }

    @Override
    public int getDataPosition() {
        return m_Implant.getImplant().getDataPosition();
    }

    public void setVisibility(boolean visible) {
        // The record stores 2 for visible and 1 for hidden. Both branch groups follow if they
        // exist.
        m_Implant.getImplant().setVisibility(visible ? 2 : 1);
        update2DCache();
        
        if (m_BranchGroup != null) {
            m_BranchGroup.setVisible(visible);
        }
        
        if (m_BranchGroupSurgery != null) {
            m_BranchGroupSurgery.setVisible(visible);
        }
    }

    @Override
    public boolean isVisible() {
        return m_Implant.isVisible();
    }

    public void showExtension(boolean show) {
        
        m_ShowExtension = show;
        update2DCache();
        
        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setExtensionVisible(show);
        }
    }

    @Override
    public boolean extensionVisible() {
        return m_ShowExtension;
    }

    public void showSafetyArea(boolean show) {
        
        m_ShowSafetyArea = show;
        update2DCache();
        
        if (m_ControlledOverlay3D != null) {
            m_ControlledOverlay3D.setSafetyAreaVisible(show);
        }
    }
    
    @Override
    public boolean safetyAreaVisible() {
        return m_ShowSafetyArea;
    }
    
    public void setExtensionLength_mm(double value) {
        // Cached extension outlines are not cleared here; emptyExtensionCache does that.
        m_ExtensionLength_mm = value;
    }

    public void setExtensionDiameter_mm(double value) {
        m_ExtensionDiam_mm = value;
    }

    public void setAbutmentColor(Color newColor) {
        if (m_Abutment != null) {
            m_Abutment.setColor(newColor);
            updateAbutmentCacheColors(newColor);
            empty3DCache(false);
        }
    }

    public void setSleeveColor(Color newColor) {
        if (m_Sleeve != null) {
            m_Sleeve.setColor(newColor);
            updateSleeveCacheColors(newColor);
            empty3DCache(false);
        }
    }

    public void setId(int id) {
        m_Implant.getImplant().setImplantID(id);
    }

    public boolean setName(String name) {
        // Returns whether the name changed, so callers can tell a real rename from a repeat.
        if (!m_Implant.getImplant().getName().equals(name)) {
            m_Implant.getImplant().setName(name);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {
        return m_Implant.getImplant().getName();
    }

    @Override
    public int getId() {
        return m_Implant.getImplant().getImplantID();
    }

    @Override
    public OverlayType getOverlayType() {
        return OverlayType.IMPLANT;
    }

    @Override
    public int getLibraryId() {
        
        return m_Implant.getImplant().getImplantLibID();
    }

    @Override
    public String getSourceFile() {
        String sourceFile;
            sourceFile = m_Implant.getImplant().getSourceFile();
        return sourceFile;
    }

    public void match(CImplantLib libModel, CSleeveLib sleeveLib, int toothNumber) {
        
        // Replaces the implant's catalog data with a library entry while keeping its position and
        // direction. Tooth number (not for crowns), sizes, type and drill tip are copied, and the
        // apical point moves to the new length.
        m_CImplantLib = libModel;
        
        Implant implant = m_Implant.getImplant();
        if (!m_Implant.isGenericCrown()) {
            implant.setToothNumber(toothNumber);
        }

        implant.setManufacturer(libModel.getManufacturer());
        implant.setProductLine(libModel.getProductLine());
        implant.setModel(libModel.getModel());
        implant.setImplantLength(libModel.getLength());
        implant.setCollarLength(libModel.getCollarLength());
        implant.setOcclusalDiam(libModel.getOcclusalDiameter());
        implant.setApicalDiam(libModel.getApicalDiameter());
        implant.setDisplayDiam(libModel.getDisplayDiameter());
        implant.setColor(libModel.getColor().getRGB());
        implant.setImplantLibID(libModel.getExternalId());
        implant.setSourceFile(libModel.getSourceFile());
        
        implant.setTotalLength(libModel.getTotalLength());        
        implant.setCatalogLength(libModel.getCatalogLength());
        implant.setIntraOssLength(libModel.getIntraOsseousLength());
        implant.setIntraOssDiam(libModel.getIntraOsseousDiameter());
        implant.setPivotHeight(libModel.getPivotHeight());
        implant.setExtensionAngle(libModel.getExtensionAngle());
        implant.setPlatformDiam(libModel.getPlatformDiameter());
        implant.setCatalogDiam(libModel.getCatalogDiameter());
        
        //This modify the implant type of old implant-models
        implant.setImplantType(libModel.getImplantType());
        implant.setDrillTipLength(libModel.getDrillTipLength());

        m_Length = libModel.getLength() / m_PixelSize;
        m_DisplayDiam = libModel.getDisplayDiameter() / m_PixelSize;
        m_Color = libModel.getColor();

        Vector3d downVec = RxMathUtils.getDirectionVector(m_CtrlPoints.get(0),
                m_CtrlPoints.get(1));
        // A 12 mm length at 0.2 mm voxels and z scale 1 puts the apical point 60 voxels from the
        // occlusal point, along the old axis.
        downVec.scale(m_Length * m_AxisScales[2]);

        Point3d newCtrlPnt = new Point3d(m_CtrlPoints.get(0));
        newCtrlPnt.add(downVec);
        setCtrlPnts(m_CtrlPoints.get(0), newCtrlPnt);
        // The model now has the library's source file, so it is no longer drawn with the generic
        // shape.
        m_RealisticGeneric = false;

        // Load external implant into this instance 
        try {
            // Any exception while loading the voxel file is caught and ignored, and match
            // continues with the next steps.
            updateVoxelFile();
        } catch (Exception e) {
        }

        // Update abutment
        setAbutmentPnts();

        // Drill tip length from the updated record; it is passed on to the sleeve offset
        // calculation.
        double od = 0;
        if(m_Implant.getImplant() != null){
            od = m_Implant.getImplant().getDrillTipLength();
        }
        
        // Update sleeves, check if sleeve should be removed, updated or added:
        if (m_Sleeve != null) {
            // A sleeve with no sleeve library is removed.
            if (sleeveLib == null) {
            	
                deleteSleeve();
                
            } else {
            	
                // Getting etc implant offset
                Vector<ValidSleeveStep> offsets = 
                        sleeveLib.getValidOffsets(m_Implant.getCatalogLength() + m_Implant.getDrillTipLength(), true);
                
                // Valid sleeve positions depend on catalog length plus drill tip. The first valid
                // offset and its drill key height are used.
                if(!offsets.isEmpty()){
                	
                    double implantOffset = offsets.get(0).getOffset();
                    double drillKeyHeight = offsets.get(0).getDrillKeyHeight();                    
                    
                    LinkedList<Point3d> sleevePnts
                            = getSleeveCtrls(sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight);
                    m_Sleeve.match(sleeveLib, sleevePnts.get(0), sleevePnts.get(1));
                                        
                    m_Sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, true);
                    m_Sleeve.setSleeveAttributes(sleeveLib.getSleeveAttributes());
                    
                    /*
                     * Updates required in order to get sleevePnts etc to work.
                     * # setImplantPlanModel(). m_Sleeve.updateVoxelFile() (Called by m_Sleeve.match(libModel))
                     * requires m_PlanModel to not be null.
                     */
                    setImplantPlanModel(m_PlanController);
                }
            }
            
        } else {
        	
            // With no sleeve and a library given, a new sleeve is built, given a new id and the
            // volume sizes, and attached.
            if (sleeveLib != null){
            	
                // Getting etc implant offset
                Vector<ValidSleeveStep> offsets = 
                        sleeveLib.getValidOffsets(m_Implant.getCatalogLength() + m_Implant.getDrillTipLength(), true);
                
                if(!offsets.isEmpty()){
                    
                    double implantOffset = offsets.get(0).getOffset();
                    double drillKeyHeight = offsets.get(0).getDrillKeyHeight();         
                    LinkedList<Point3d> sleevePnts
                            = getSleeveCtrls(sleeveLib.getTotalHeight(), implantOffset, drillKeyHeight);
                    
                    SleeveModel sleeve = new SleeveModel(sleeveLib, sleevePnts.get(0), sleevePnts.get(1), m_PixelSize);
                    sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, true);
                    
                    /*
                     * Updates required in order to get sleevePnts etc to work.
                     * # setImplantPlanModel(), sleeve.setDataDimensions(m_XSize, m_YSize, m_ZSize)
                     */
                    setImplantPlanModel(m_PlanController);
                    sleeve.setId(OverlayPlanModel.getNewId());
                    sleeve.setDataDimensions(m_XSize, m_YSize, m_ZSize);

                    setSleeve(sleeve);
                }
            }
        }

        // Shapes and 2D caches are cleared, and safety sizes are recalculated for the new
        // dimensions.
        empty3DCache(true);
        emptyAll2DCache();
        calculateSafetyDimensions();
    }

    public boolean setLowerSleeveOffset() {

        if (m_Sleeve != null) {
            
            // Steps the sleeve to the next lower offset. On success the sleeve is repositioned
            // along the axis and caches are cleared. Returns false without a sleeve or when the
            // step fails.
            boolean success = m_Sleeve.setLowerImplantOffset();
            
            if (success) {

                LinkedList<Point3d> sleevePnts = 
                        getSleeveCtrls(m_Sleeve.getTotalHeight(), 
                                    m_Sleeve.getImplantOffset(),
                                    m_Sleeve.getDrillKeyHeight());
                
                m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
                
                empty3DCache(false);
                emptyAll2DCache();
                
                return true;
            }
        }
        
        return false;
    }

    public boolean setUpperSleeveOffset() {

        if (m_Sleeve != null) {
            boolean success = m_Sleeve.setUpperImplantOffset();
            if (success) {
                double implantOffset = m_Sleeve.getImplantOffset();
                LinkedList<Point3d> sleevePnts =
                        getSleeveCtrls(m_Sleeve.getTotalHeight(), 
                                    m_Sleeve.getImplantOffset(),
                                    m_Sleeve.getDrillKeyHeight());
                m_Sleeve.setCtrlPnts(sleevePnts.get(0), sleevePnts.get(1));
                empty3DCache(false);
                emptyAll2DCache();
                return true;
            }
        }
        return false;
    }
    
    public void setImplantSleeveOffsets(Vector<ValidSleeveStep> offsets) {
        if (m_Sleeve != null) {
            // The implant's catalog length and drill tip go with the offsets so the sleeve can
            // relate its steps to the implant.
            double od = 0;
            if (m_Implant.getImplant() != null) {
                od = m_Implant.getImplant().getDrillTipLength();
            }
            m_Sleeve.setImplantSleeveOffsets(offsets, m_Implant.getCatalogLength(), od, false);
        }
    }
    
    public void setImplantSleeveAttributes(LinkedList<SleeveLibAttr> attribs) {
        if (m_Sleeve != null) {
            m_Sleeve.setSleeveAttributes(attribs);
        }        
    }
    
    public void matchAbutment(CAbutmentLib libModel) {
        
        if (m_Abutment != null) {
            
            // A library abutment is never generated. Its voxel source is replaced before matching
            // and the data reloaded after; then the record link, caches and placement are updated.
            m_Abutment.setGenerated(false);
            m_Abutment.initVoxelSource();
            m_Abutment.match(libModel);
            m_Abutment.updateVoxelFile();
            m_Implant.setAbutment(m_Abutment.getAbutment());
            emptyRealisticShape2DCache();
            empty3DCache(true);
            setAbutmentPnts();
        }
        
    }

    public void matchAbutment(Abutment abutment, CubeOrientation orientation) {
        if (m_Abutment != null) {
            // An abutment record counts as generated when its type code is 2.
            m_Abutment.setGenerated(abutment.getAbutmentType() == 2);
            m_Abutment.initVoxelSource();
            m_Abutment.match(abutment, orientation);
            m_Abutment.updateVoxelFile();
            m_Implant.setAbutment(m_Abutment.getAbutment());
            emptyRealisticShape2DCache();
            empty3DCache(true);
            setAbutmentPnts();
        }
    }

    public void updateCSleeveLib(CSleeveLib slib) {
        
        if(slib != null){
            
            if (m_Sleeve != null) {
                m_Sleeve.setCSleeveLib(slib);
            }
            
            // Offsets use the matched library's catalog length and drill tip, so they are not
            // recomputed when no library was matched.
            if(m_CImplantLib != null){                
                Vector<ValidSleeveStep> offsets = 
                slib.getValidOffsets(m_CImplantLib.getCatalogLength() + m_CImplantLib.getDrillTipLength(), true);
                setImplantSleeveOffsets(offsets);
                setImplantSleeveAttributes(slib.getSleeveAttributes());
                
                
            }
        }
    }

    public void updateAbutment(Abutment abut) {
        // Update abutment with new info
        if (m_Abutment != null && abut != null) {
            m_Abutment.update(abut);
            m_Implant.setAbutment(m_Abutment.getAbutment());
            emptyRealisticShape2DCache();
            empty3DCache(false);
            setAbutmentPnts();
        }
    }

    public void updateSleeve(CSleeve sleeve) {
        // Update CSleeve with new info
        if (m_Sleeve != null && sleeve != null) {
            m_Sleeve.update(sleeve);
            m_Implant.setSleeve(m_Sleeve.getSleeve());
            emptyRealisticShape2DCache();
            empty3DCache(true);
        }
    }

    public void deleteAbutment() {
        // Delete abutment
        if (m_Abutment != null) {
            // The record's abutment is removed too, so it is not saved.
            m_Implant.deleteAbutment();
            m_Abutment = null;
            empty3DCache(false);
            emptyAll2DCache();
        }
    }

    public void deleteSleeve() {
    	
        // Delete sleeve
        if (m_Sleeve != null) {
        	
            m_Implant.deleteSleeve();
            m_Sleeve = null;
            empty3DCache(false);
            emptyAll2DCache();
        }
        
    }

    @Override
    public boolean isRealistic() {

        // Realistic means the record names a source file; an empty string also counts.
        if (m_Implant.getImplant().getSourceFile() != null) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isGenerated() {
        return false;
    }
    
    @Override
    public boolean isGenericCrown() {

        if (m_Implant.isGenericCrown()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isRealisticGeneric() {
        return m_RealisticGeneric;
    }

    @Override
    public boolean isImplant() {
        // Every model that is not a generic crown counts as an implant.
        if (!isGenericCrown()) {
            return true;
        }

        return false;
    }

    /**
     * Gets the diameter of the cylinder of the implant. For generic crowns the
     * generic + axisscaling diameters are used.
     *
     * @return the diameter in voxels
     */
    @Override
    public double getCylinderDiameter() {

        // Consider xy-scaling of generic crown
        return m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);
    }
    
    public String getModel() {
        return m_Implant.getImplant().getModel();
    }
    
    @Override
    public String getProductLine() {
        return m_Implant.getImplant().getProductLine();
    }

    @Override
    public String getManufacturer(){
        return m_Implant.getImplant().getManufacturer();
    }

    public double getOcclusalDiameter_mm() {
        return m_Implant.getImplant().getOcclusalDiam();
    }

    public double getApicalDiameter_mm() {
        return m_Implant.getImplant().getApicalDiam();
    }
    
    @Override
    public double getDisplayDiameter_mm(){
        // A display diameter of 0 or less falls back to the occlusal diameter.
        double diam = m_Implant.getImplant().getDisplayDiam();
        if(diam > 0){           
        }else{
            diam = m_Implant.getImplant().getOcclusalDiam();
        }
        
        return diam;
    }

    @Override
    public double getlength_mm() {
        return m_Implant.getImplant().getImplantLength();
    }

    public double getCollarLength_mm() {
        return m_Implant.getImplant().getCollarLength();
    }

    public double getExtensionLength_mm() {
        return m_ExtensionLength_mm;
    }

    public double getExtensionDiameter_mm() {
        return m_ExtensionDiam_mm;
    }
    
    @Override
    public double getCentricViewWidth(){
        // Six display diameters wide: a 4 mm implant at 0.2 mm is 20 voxels, so the view is 120.
        double width = 6  * (getDisplayDiameter_mm() / m_PixelSize);
        return width;
    }
    
    @Override
    public double getCentricViewHeight(){
        // Three insertion depths high.
        return  3 * getInsertionDepth();
    }

    public void setImplantSafetyDistance_mm(double value){
        // Half of the given value is stored, plus the drill tip: 4 mm with a 0.5 mm tip stores 2.5
        // mm. Cached safety outlines are dropped and the sizes recalculated.
        m_ImplantSafetyDistance_mm = value * 0.5;
        m_ImplantSafetyDistance_mm += m_DrillTipLength_mm;
        emptyImplantSafetyAreaCache();
        calculateImplantSafetyDimensions();
    }
    
    public void setNerveSafetyDistance_mm(double value){
        // The nerve distance is stored in full plus the drill tip: 4 mm with a 0.5 mm tip stores
        // 4.5 mm.
        m_NerveSafetyDistance_mm = value;
        m_NerveSafetyDistance_mm += m_DrillTipLength_mm;
        emptyNerveSafetyAreaCache();
        calculateNerveSafetyDimensions();
    }
        
    //returns the length from drill tip to the calculated end point
    public double getSafetyAreaLength_mm(){
        // Adds the drill tip to the stored safety length.
        return m_ImplantSafetyAreaLength_mm + m_DrillTipLength_mm;
    }
    
    public double getSafetyAreaDiameter_mm(){
        return m_ImplantSafetyAreaDiameter_mm;
    }
    
    public double getImplantSafetyDistance_mm(){
        return m_ImplantSafetyDistance_mm;
       }
    
    public void emptyImplantCollisionCache(){
        // Forgets known collisions. The flags reach the 2D outlines only when update2DCache runs.
        m_CollideWithImplant.removeAllElements(); 
        m_ImplantCollisionDetected = false;
    }
    
    public void emptyNerveCollisionCache(){
        m_CollideWithNerve.removeAllElements(); 
        m_NerveCollisionDetected = false;
    }
    
    public boolean collideWithImplant(ImplantModel model){
        
        //no CrownModel collision detection
        if(!isGenericCrown() && !model.isGenericCrown()){
            // Crowns take no part, and a model never collides with itself (same id).
            if(model.getId() == getId()){
              return false;
            }
            // A cached hit skips the geometric test. Misses are not cached, so they are tested
            // again each time.
            if(m_CollideWithImplant.contains(model.getId())){
                return true;
            } else {
                return calculateImplantCollision(model);
            }
        } else {
            return false;
        }
    }
    
    public boolean collideWithNerve(SplineModel model){
        // Crowns are never tested against nerves.
        if(isGenericCrown()){
            return false;
        }
        if(m_CollideWithNerve.contains(model.getId())){
                return true;
            } else { return
                    calculateNerveCollision(model);
            }
    }
    
    public void setCollideWithImplant(int id){
        // Duplicates are ignored. The first hit sets the flag and refreshes the 2D outlines.
        if(!m_CollideWithImplant.contains(id)){
            m_CollideWithImplant.add(new Integer(id));
            m_ImplantCollisionDetected = true;
            update2DCache();
        }
    }
    
    public void setCollideWithNerve(int id){
        if(!m_CollideWithNerve.contains(id)){
            m_CollideWithNerve.add(new Integer(id));
            m_NerveCollisionDetected = true;
            update2DCache();
        }
    }
    
    public boolean isImplantCollisionDetected(){
        return m_ImplantCollisionDetected;
    }
    
    public boolean isNerveCollisionDetected(){
        return m_NerveCollisionDetected;
    }
    
    private boolean calculateImplantCollision(ImplantModel model){        
        if(model == null){
            
            return false;
        }
        
        // Each implant is a cylinder from its occlusal point to the safety distance below its
        // apical point, with the radius of its own safety area. Both cylinders use this model's
        // safety distance.
        double safetyRadius = ((0.5*m_ImplantSafetyAreaDiameter_mm) / m_PixelSize);
        
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        Point3d directionVecDown = calculateDirectionVec(ctrl1, ctrl2);
        Point3d lowerSafetyPnt = calculateExtentedPoint(ctrl2, directionVecDown, m_ImplantSafetyDistance_mm / m_PixelSize);
       
        // Indices 0 and 1 are the other implant's own points, even when getCtrlPoints appends
        // abutment points.
        LinkedList<Point3d> ctrlPnts = model.getCtrlPoints();
        double safetyRadius2 = ((0.5*model.getSafetyAreaDiameter_mm()) / m_PixelSize);

        Point3d ctrl21 = new Point3d(ctrlPnts.get(0));
        Point3d ctrl22 = new Point3d(ctrlPnts.get(1));
        Point3d directionVecDown2 = calculateDirectionVec(ctrl21, ctrl22);
        Point3d lowerSafetyPnt2 = calculateExtentedPoint(ctrl22, directionVecDown2, m_ImplantSafetyDistance_mm / m_PixelSize);
        
        boolean cylindersCollide = RxMathUtils.testCylinderToCylinderCollision(ctrl1, lowerSafetyPnt, safetyRadius,
                ctrl21, lowerSafetyPnt2, safetyRadius2, m_ImplantSafetyDistance_mm / m_PixelSize);
            
        // A hit is recorded on both models. A miss only refreshes both models' 2D outlines.
        if(cylindersCollide){
            //update status on both models
            setCollideWithImplant(model.getId());
            model.setCollideWithImplant(getId());
            return true;
        } else {
            update2DCache();
            model.update2DCache();
            return false;
        }
    }
    
    private  boolean calculateNerveCollision(SplineModel model){
        
        if(model == null){
            return false;
        }
        
        // The nerve is tested as spline points with the nerve radius against this implant's nerve
        // safety cylinder. A nerve with no control points never collides.
        double safetyRadius = ((0.5*m_NerveSafetyAreaDiameter_mm) / m_PixelSize);
        
        Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
        Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));
        Point3d directionVecDown = calculateDirectionVec(ctrl1, ctrl2);
        Point3d lowerSafetyPnt = calculateExtentedPoint(ctrl2, directionVecDown, m_NerveSafetyDistance_mm / m_PixelSize); 
        
        double nerveRadius  = ((0.5*model.getDiameter_mm()) / m_PixelSize);
        
        boolean cylinderToNerveCollision = (model.getCtrlPoints().isEmpty()) ? false : RxMathUtils.testCylinderToObjectCollision(ctrl1, lowerSafetyPnt, 
                safetyRadius, nerveRadius, model.getSplineAsPoints(null), m_NerveSafetyDistance_mm / m_PixelSize);
        
        if(cylinderToNerveCollision){
            setCollideWithNerve(model.getId());
            model.setCollideWith(getId());
            
            return true;
        } else {
            update2DCache();
            return false;
        }
    }
    
    @Override
    public LinkedList<Point3d> copy(LinkedList<Point3d> points){
        // Deep copy, so changes to the result do not affect the source list.
        LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
        for(Point3d p : points){
            cpoints.add(new Point3d(p.x,p.y,p.z));
        }
        return cpoints;
    }    

    public void setImplant(CImplant cimplant) {
        this.m_Implant = cimplant;
    }

    @Override
    public CImplant getImplant() {
        return this.m_Implant;
    }

    @Override
    public double[] getAxisScales() {
        return this.m_AxisScales;
    }

    public void setAxisScales(double[] scaleVector) {

        // Each factor is clamped in place into 0.1 to 4.0, so the caller's array is changed and
        // then kept as m_AxisScales: {5.0, 0.05, 1.0} becomes {4.0, 0.1, 1.0}. The clamped values
        // are written to the record.
        double MIN = 0.1,
                MAX = 4.0;

        Arrays.setAll(scaleVector, i -> Math.min(Math.max(scaleVector[i], MIN), MAX));

        m_AxisScales = scaleVector;

        Implant implant = m_Implant.getImplant();
        implant.setScaleX(m_AxisScales[0]);
        implant.setScaleY(m_AxisScales[1]);
        implant.setScaleZ(m_AxisScales[2]);

    }

    @Override
    protected void getImplantLimitsForSplinePosition(RxVector3[] position, Matrix4d IvInWorld, double impVoxScaleToWorldScale,
            int rangeMax, double[] min, double[] max){
        
        RxVector3 xVec;
        RxVector3 yVec;
        RxVector3 zVec;

        // Builds a frame for one spline position. x points along position[1] − position[0] and y
        // along position[2] − position[0], both normalized with z negated to match the flipped z
        // axis; z is their cross product.
        xVec = position[1];
        xVec = xVec.sub(position[0]);
        xVec = xVec.scale(1.0 / xVec.len());
        xVec.z = -xVec.z;
        yVec = position[2];
        yVec = yVec.sub(position[0]);
        yVec = yVec.scale(1.0 / yVec.len());
        yVec.z = -yVec.z;
        zVec = RxVector3.crossProduct(xVec, yVec);

        Matrix4d firstPntMatrix = new Matrix4d();
        firstPntMatrix.setIdentity();

        firstPntMatrix.m00 = xVec.x;
        firstPntMatrix.m10 = xVec.y;
        firstPntMatrix.m20 = xVec.z;
        firstPntMatrix.m01 = yVec.x;
        firstPntMatrix.m11 = yVec.y;
        firstPntMatrix.m21 = yVec.z;
        firstPntMatrix.m02 = zVec.x;
        firstPntMatrix.m12 = zVec.y;
        firstPntMatrix.m22 = zVec.z;
        // The frame origin is position[0], with z flipped against rangeMax.
        firstPntMatrix.m03 = position[0].x;
        firstPntMatrix.m13 = position[0].y;
        firstPntMatrix.m23 = (rangeMax - position[0].z - 1);

        // Inverting gives world-to-frame. Multiplying by IvInWorld then maps implant voxels into
        // the frame for the bounding box.
        firstPntMatrix.invert();
        firstPntMatrix.mul(firstPntMatrix, IvInWorld);        
        
        calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, min, max);
    }

    @Override
    protected void calculatePanoramicBoundingBox(double voxScaleToWorldScale, Matrix4d OvInReference, double[] minB, double[] maxB) {
        
        // Transforms the eight corners of the voxel block, scaled to world units, and records the
        // per-axis minima and maxima.
        Transform3D implantInReferenceTfx = new Transform3D();
        implantInReferenceTfx.set(OvInReference);

        int voxSizeX = m_VoxelSource.getSizeX();
        int voxSizeY = m_VoxelSource.getSizeY();
        int voxSizeZ = m_VoxelSource.getSizeZ();
        Point3d bb000 = new Point3d(0, 0, 0);
        Point3d bb001 = new Point3d(0, 0, voxSizeZ * voxScaleToWorldScale);
        Point3d bb010 = new Point3d(0, voxSizeY * voxScaleToWorldScale, 0);
        Point3d bb011 = new Point3d(0, voxSizeY * voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);
        Point3d bb100 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, 0);
        Point3d bb101 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, voxSizeZ * voxScaleToWorldScale);
        Point3d bb110 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, 0);
        Point3d bb111 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);

        Point3d[] points = new Point3d[]{bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};
        for (int i = 0; i < points.length; i++) {
            implantInReferenceTfx.transform(points[i]);
        }

        for (int i = 0; i < 3; i++) {
            // Minima start at 9999999 and maxima at 0.
            minB[i] = 9999999;
            maxB[i] = 0;
        }

        for (int i = 0; i < points.length; i++) {

            if (points[i].x < minB[0]) {
                minB[0] = points[i].x;
            }
            if (points[i].y < minB[1]) {
                minB[1] = points[i].y;
            }
            if (points[i].z < minB[2]) {
                minB[2] = points[i].z;
            }

            if (points[i].x > maxB[0]) {
                maxB[0] = points[i].x;
            }
            if (points[i].y > maxB[1]) {
                maxB[1] = points[i].y;
            }
            if (points[i].z > maxB[2]) {
                maxB[2] = points[i].z;
            }
        }
    }

    @Override
    protected void calculateBoundingBox(double impVoxScaleToWorldScale, Matrix4d AInIv, double[] minB, double[] maxB) {

        // AInIv maps into voxel space, so its inverse carries the voxel block's corners into the A
        // frame before the per-axis extremes are taken.
        Matrix4d IvInA = new Matrix4d(AInIv);
        IvInA.invert();

        Transform3D implantInAxialTfx = new Transform3D();
        implantInAxialTfx.set(IvInA);

        int impVoxSizeX = m_VoxelSource.getSizeX();
        int impVoxSizeY = m_VoxelSource.getSizeY();
        int impVoxSizeZ = m_VoxelSource.getSizeZ();

        Point3d bb000 = new Point3d(0, 0, 0);
        Point3d bb001 = new Point3d(0, 0, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb010 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale, 0);
        Point3d bb011 = new Point3d(0, impVoxSizeY * impVoxScaleToWorldScale, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb100 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0, 0);
        Point3d bb101 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, 0, impVoxSizeZ * impVoxScaleToWorldScale);
        Point3d bb110 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, impVoxSizeY * impVoxScaleToWorldScale, 0);
        Point3d bb111 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, impVoxSizeY * impVoxScaleToWorldScale, impVoxSizeZ * impVoxScaleToWorldScale);

        Point3d[] points = new Point3d[]{bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111};
        for (int i = 0; i < points.length; i++) {
            implantInAxialTfx.transform(points[i]);
        }

        for (int i = 0; i < 3; i++) {
            minB[i] = 9999999;
            maxB[i] = 0;
        }

        for (int i = 0; i < points.length; i++) {

            if (points[i].x < minB[0]) {
                minB[0] = points[i].x;
            }
            if (points[i].y < minB[1]) {
                minB[1] = points[i].y;
            }
            if (points[i].z < minB[2]) {
                minB[2] = points[i].z;
            }

            if (points[i].x > maxB[0]) {
                maxB[0] = points[i].x;
            }
            if (points[i].y > maxB[1]) {
                maxB[1] = points[i].y;
            }
            if (points[i].z > maxB[2]) {
                maxB[2] = points[i].z;
            }
        }
    }

    //====================================
    //Dimensions of external implants are voxelized in IO import
    //Size info is given in double[]{diam1,diam2,length}.  
    //====================================    
    public void setIOImportDimensions(double[] dims) {

        // dims is {diam1, diam2, length} in mm, and the larger diameter is used for the occlusal,
        // apical and display diameters. {4.1, 3.9, 10} gives 4.1 mm and 10 mm, or 20.5 and 50
        // voxels at 0.2 mm. Control points and caches are not changed.
        double length = dims[2];
        double diam = Math.max(dims[0], dims[1]);

        m_Implant.getImplant().setApicalDiam(diam);
        m_Implant.getImplant().setOcclusalDiam(diam);
        m_Implant.getImplant().setDisplayDiam(diam);

        m_Implant.getImplant().setImplantLength(length);

        m_Length = (length / m_PixelSize);
        m_DisplayDiam = (diam / m_PixelSize);

    }
    
    public boolean hasIOImportAdjustements(){
        
        // Only the stored rotation is checked, by exact comparison with identity; the translation
        // is not considered.
        Matrix3d importRotation = getIOImportRotation();
        Matrix3d identityMatrix = new Matrix3d();
        identityMatrix.setIdentity();
        if(!importRotation.equals(identityMatrix)){
           return true; 
        }
        return false;
    }
    
    //data is stored in format v[0];v[1];v[2];
    public Vector3d getIOImportTranslation(){
        // Parsed from string attribute 2 split at ';'. "1.5;0;-2;" gives (1.5, 0, -2), because
        // split drops the trailing empty field. Without the attribute a zero vector is returned.
        String v = m_Implant.getStringAttrib(2);
        Vector3d trans = new Vector3d();
        if(v != null){
            String[] v1a = v.split(";");  
            trans.x = Double.parseDouble(v1a[0]);
            trans.y = Double.parseDouble(v1a[1]);
            trans.z = Double.parseDouble(v1a[2]);
        }
        return trans;
    }
    
    //data is stored in format v[0];v[1];v[2];...
    public Matrix3d getIOImportRotation(){
       Matrix3d rot = new Matrix3d();
       rot.setIdentity();
        // Nine values in row order, m00 to m22. Without the attribute, identity is returned.
        String m = m_Implant.getStringAttrib(3);
        if(m != null){
            String[] v1a = m.split(";");
            rot.m00 =  Double.parseDouble(v1a[0]);
            rot.m01 =  Double.parseDouble(v1a[1]);
            rot.m02 =  Double.parseDouble(v1a[2]);
            rot.m10 =  Double.parseDouble(v1a[3]);
            rot.m11 =  Double.parseDouble(v1a[4]);
            rot.m12 =  Double.parseDouble(v1a[5]);
            rot.m20 =  Double.parseDouble(v1a[6]);
            rot.m21 =  Double.parseDouble(v1a[7]);
            rot.m22 =  Double.parseDouble(v1a[8]);
        }
        return rot;
    }
    
    //data is stored in format v[0];v[1];v[2];
    public double[] getIOImportAutoTranslation(){
        double[] autoTrans = new double[3];
        // Three values from string attribute 4; zeros without it.
        String v1 = m_Implant.getStringAttrib(4);
        if(v1 != null){
            String[] v1a = v1.split(";");
            autoTrans[0] = Double.parseDouble(v1a[0]);
            autoTrans[1] = Double.parseDouble(v1a[1]);
            autoTrans[2] = Double.parseDouble(v1a[2]);
        }
        return autoTrans;
    }
    
    //data is stored in format v[0];v[1];v[2];
    public double[] getIOImportAutoRotation(){
        double[] autoRot = new double[3];
        // Three values from string attribute 5; zeros without it.
        String v2 = m_Implant.getStringAttrib(5);
        if(v2 != null){
            String[] v2a = v2.split(";");
            autoRot[0] = Double.parseDouble(v2a[0]);
            autoRot[1] = Double.parseDouble(v2a[1]);
            autoRot[2] = Double.parseDouble(v2a[2]);
        }
        return autoRot;
    }
    
    //data is stored in format v[0];v[1];v[2];
    public double[] getIOImportAutoRotationCenter(){
        double[] autoRotCenter = new double[3];
        // Three values from string attribute 6; zeros without it.
        String v3 = m_Implant.getStringAttrib(6);
        if(v3 != null){
            String[] v3a = v3.split(";");
            autoRotCenter[0] = Double.parseDouble(v3a[0]);
            autoRotCenter[1] = Double.parseDouble(v3a[1]);
            autoRotCenter[2] = Double.parseDouble(v3a[2]);
        }
        return autoRotCenter;
    }
    
    public boolean isAddedLaterComparedTo(ImplantModel model){
        // Decides which of two models counts as added later. Equal updated-date values fall back
        // to the higher id. Otherwise a 0 on this model means later and a 0 on the other means
        // earlier, and two different non-zero values also fall back to the id. This model with
        // value 0 and id 7 against one with a non-zero value and id 9 gives true.
        int thisDate = m_Implant.getImplant().getUpdatedDate();
        int date = model.getImplant().getImplant().getUpdatedDate();
        
        int thisId = getId();
        int id = model.getId();
        
        if(thisDate == date){
            if(thisDate == 0){
                if(thisId > id){
                    return true;
                }else{
                    return false;
                }
            }else{
                if(thisId > id){
                    return true;
                }else{
                    return false;
                }
            }       
        }else{
            if(thisDate == 0){
                return true;
            }else{
                if(date == 0){
                    return false;
                }else{
                    if(thisId > id){
                        return true;
                    }else{
                        return false;
                    }
                }
            }
        }
    }

    @Override
    public Shape3DCalculationCache getShape3DCalcCache() {
        return m_Shape3DCalcCache;
    }

    @Override
    public void flushSTLRendCache() {
        // After this, getShape3DCalcCache returns null.
        m_Shape3DCalcCache = null;
    }

    public Shape3D getAbutmentShape(){
        // Always null in this class.
        return null;
    }

    @Override
    public IVoxelSource getVoxelSource(){
        return m_VoxelSource;
    }
     
    protected double calculateSafetyAreaLength(double ctrlDist, double safetyDistance){

        // The result is in voxels. Realistic implants with an intraosseous length use (length +
        // distance) / pixel size: 8 mm and 3.5 mm at 0.2 mm give 57.5. Otherwise the control point
        // distance is used as it is and only the distance is converted: 50 voxels and 3.5 mm give
        // 67.5.
        double safetyLength = 0;

        if (isRealistic()) {

          safetyLength = m_Implant.getImplant().getIntraOssLength();

          if (safetyLength > 0) {  
              safetyLength = (safetyLength + safetyDistance)  / m_PixelSize;
          } else {  
              safetyLength = ctrlDist + safetyDistance  / m_PixelSize;
          } 

          } else {
           safetyLength = ctrlDist + safetyDistance  / m_PixelSize;
          } 

          return safetyLength;
      
    }

    protected double calculateSafetyAreaDiameter(double displayDiam, double safetyDistance){

        // The result is in voxels: a core diameter plus twice the safety distance. Realistic
        // implants use their intraosseous diameter, or the display diameter when that is 0 or
        // less. 3.5 mm at 0.2 mm is 17.5, plus 2 × 3 / 0.2 = 30, giving 47.5.
        double safetyDiam;

        if (isRealistic()) {

          safetyDiam = m_Implant.getImplant().getIntraOssDiam() / m_PixelSize;

          if (safetyDiam <= 0) {
            safetyDiam = displayDiam;
          }
          safetyDiam += (2 * safetyDistance) / m_PixelSize;

          } else {
            safetyDiam = displayDiam + (2 * safetyDistance) / m_PixelSize;
          }

          return safetyDiam;
    }

    @Override
    protected Point3d calculateExtentedPoint(Point3d fromPnt, Point3d toDirection,
      double extendAmount){

        // fromPnt + extendAmount × toDirection; with a unit direction the amount is a distance in
        // voxels.
        Point3d extendedPnt = new Point3d(toDirection);
        extendedPnt.scaleAdd(extendAmount, fromPnt);

        return extendedPnt;
    }

    @Override
    protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt){
        // Unit vector from fromPnt toward toPnt. When the points coincide the distance is 0, and
        // the components are not finite.
        Point3d directionVec = new Point3d();
        directionVec.sub(toPnt, fromPnt);
        double ctrlDist = toPnt.distance(fromPnt);
        directionVec.scale(1 / ctrlDist);

        return directionVec;
    }    	
    
	public String getDimensionsString(){
        
        String str;
        
		// Implants with a non-zero type show catalog diameter and length. Crowns and type-0
		// implants show display diameter and length, as "diameter x length".
		if(m_Implant.getImplant().getImplantType() != 0 && !m_IsCrown){
			str = m_ValueFormat.format(m_Implant.getCatalogDiameter()) + " x " + m_ValueFormat.format(m_Implant.getCatalogLength());
		} else {
			str = m_ValueFormat.format(getDisplayDiameter_mm()) + " x " + m_ValueFormat.format(getlength_mm());
		}
		
		return str;
    }
	
	public void setGenerated(boolean isGeneratedAbutment){
		// Does nothing in this class.
		return;
	}
	
    //====================================
    //Projection cache manipulation methods    
    //==================================== 
    protected void emptyExtensionCache() {
        // Removes the shape from every cached projection of every module, so the next projection
        // call rebuilds it.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeExtensionShape();
            }
        }
    }

    protected void emptyImplantSafetyAreaCache() {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeImplantSafetyShape();
            }
        }
    }
    
    protected void emptyNerveSafetyAreaCache() {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.removeNerveSafetyShape();
            }
        }
    }

    @Override
    protected void update2DCache() {
        // Pushes the current color and visibility into every cached projection, and for non-crowns
        // the extension, safety and collision flags. No geometry is recomputed.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                imp.setColor(m_Color);
                if (!m_IsCrown) {
                    imp.showExtension(m_ShowExtension);
                    imp.showImplantSafetyArea(m_ShowSafetyArea);
                    imp.collisionDetected(m_ImplantCollisionDetected, m_NerveCollisionDetected);
                }
                imp.setVisible(isVisible());
            }
        }
    }

    protected void showNerveSafetyArea(boolean show) {
        // Only the display flag changes, and crowns are skipped.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (!m_IsCrown) {
                    imp.showNerveSafetyArea(show);
                }
            }
        }
    }

    protected void updateAbutmentCacheColors(Color newColor) {
        // Only cached group projections that contain an abutment are recoloured.
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (imp.hasAbutment()) {
                    ((ImplantGroup2D) imp).setAbutmentColor(newColor);
                }
            }
        }
    }

    protected void updateSleeveCacheColors(Color newColor) {
        for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
            for (Implant2D imp : cache.values()) {
                if (imp.hasSleeve()) {
                    ((ImplantGroup2D) imp).setSleeveColor(newColor);
                }
            }
        }
    }

    @Override
    public void empty3DCache(boolean removeShape) {
        // Cascades to the grouped crown so that its 3D shape is rebuilt along with the implant.
        super.empty3DCache(removeShape);

        if (m_Crown != null) {
            m_Crown.empty3DCache(removeShape);
        }
    }
        
    public String toStringShort(){
        // One-line summary of lengths, diameters, the dimensions string, the record and the
        // sleeve, for logging.
        String s0 = String.format("RealLengthMM: %.2f,  RealLength: %.2f, DisplayDiamMM: %.2f, CylinderlDiam: %.2f,",
                getRealLength_mm(), getRealLength(), getDisplayDiameter_mm(), getCylinderDiameter());
        String s1 = String.format(" DimensionsString: %s ", getDimensionsString());
        String s2 = getImplant().toStringShort();
        String s3 = "(SleeveModel is null)";
        SleeveModel sm = getSleeveModel();
        if(sm != null){ s3 =  sm.toStringShort(); }
        String s5 = String.format("ImplantModel: %s, %s, \n\t Implant: %s \n\t %s ", s0, s1, s2, s3);
        return s5;
    }
    
    /**
     * Dump ImplantModel color info
     * Used for info and debugging color display problems
     * @param print true to also write the info to the debug log
     * @return the color info
     */
    public String dumpColorInfo(boolean print){
               
        // Collects the color held at each level so that mismatches can be seen: model, record,
        // library, sleeve model, sleeve record and sleeve library.
        String s = "ImplantModel m_Color: " + m_Color;
        if(m_Implant.getImplant() != null){ s = s + ", Implant.Implant.color: " + m_Implant.getImplant().getColor(); }
        if(m_CImplantLib != null){ s = s + ", m_CImplantLib.color: " +  m_CImplantLib.getColor(); }
        if(m_Sleeve != null){
            s = s + ", SleeveModel.color: " + m_Sleeve.getColor();
            if(m_Sleeve.getSleeve() != null){ s = s  +", CSleeve.color: " + m_Sleeve.getSleeve().getColor(); }
            if(m_Sleeve.getCSleeveLib() != null){ s = s  +", CSleeveLib.color: " + m_Sleeve.getCSleeveLib().getColor(); }
        }        
        if(print){
            RxLogWriter.LOG.debug("ImplantModel m_Color: " + m_Color +  
                    " m_Implant.Implant.color: " + m_Implant.getImplant().getColor()+
                    " m_CImplantLib.color: " +  (m_CImplantLib != null ? m_CImplantLib.getColor() : null));
        }
        
        return s;
  }

    @Override
    public void segmentTransformChanged(CBoneSegment segment) {
        // Moving a bone segment re-applies the surgery transform of this implant.
        updateSurgeryTransform(segment);
    }

    @Override
    public SegmentListenerType getListenerType() {
        return SegmentListenerType.Other;
    }

    @Override
    public int getSurfaceModelDataPosition() {
        return 0;
    }
    
    public boolean hasActiveSleeve(){
        // A sleeve counts as active unless its status code is 3 or 5.
        return m_Implant != null  && m_Implant.getSleeve() != null && 
                    m_Implant.getSleeve().getStatus() != 3 &&
                    m_Implant.getSleeve().getStatus() != 5;
    }
    
    public Matrix4d getSurgeryTransform() {
        
        // A new Transform3D is identity, so identity is returned when no surgery overlay exists.
        Transform3D tfx = new Transform3D();
        if (m_ControlledOverlay3DSurgery != null) {
            m_ControlledOverlay3DSurgery.getTransform(tfx);
        }
        
        Matrix4d mat = new Matrix4d();
        mat.setIdentity();
        tfx.get(mat);
        
        return mat;
    }

    @Override
    public boolean isToothNavigationInfo() {
        return false;
    }

    @Override
    public void storeState(ObjectOutputStream out) throws IOException {      
        // Writes the record, then a flag and the abutment record if present, then a flag and the
        // sleeve. loadState must read in exactly this order.
        out.writeObject(this.m_Implant.getImplant());
                
        // Abutment
        out.writeBoolean(hasAbutment());
        if(hasAbutment()){
            out.writeObject(this.m_Abutment.getAbutment());
        }
        
        // Sleeve
        out.writeBoolean(hasSleeve());
        if (hasSleeve()) {
            out.writeObject(this.m_Sleeve.getSleeve());
        }
 
    }

    @Override
    public void loadState(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // A copy of the read record replaces the current one, so the object read from the stream
        // is not shared.
        Implant implant = (Implant) in.readObject();
        m_Implant.setImplant(new Implant(implant));
        m_AxisRotation = implant.getRotation();
        m_AxisScales[0] = implant.getScaleX();
        m_AxisScales[1] = implant.getScaleY();
        m_AxisScales[2] = implant.getScaleZ();
        // Stored scales of 0 are read as 1.
        for (int i = 0; i < 3; i++)
            if (m_AxisScales[i] == 0)
                m_AxisScales[i] = 1;
        setCtrlPnts(new Point3d(implant.getOcclusalX(), implant.getOcclusalY(), implant.getOcclusalZ()), 
                new Point3d(implant.getApicalX(), implant.getApicalY(), implant.getApicalZ()));
        // update() with the restored record reapplies its length and diameter, and moves the
        // apical point along the axis by length × z scale.
        update(implant, null);
        
        // Abutment
        if (in.readBoolean()) {
            // The abutment record is always read, to keep the stream in step, but it is applied
            // only when this model already has an abutment; otherwise it is discarded.
            Abutment abutment = (Abutment) in.readObject();
            if (m_Abutment != null) {
                m_Abutment.loadAbutment(abutment);
                setAbutment(m_Abutment);
                setAbutmentPnts();
            }
        }
        
        // Sleeve
        if (in.readBoolean()) {
            // The sleeve is handled the same way: always read, applied only to an existing sleeve
            // model.
            CSleeve sleeve = (CSleeve) in.readObject();
            if (m_Sleeve != null) {
            	
                m_Sleeve.getSleeve().setData(sleeve);
                setSleeve(m_Sleeve);
                setSleevePnts();
                
            }
        }
        
        // The movement matrix is rebuilt last, from the restored points.
        updateMatrixAccordingToControlPoints();
    }
    
}
