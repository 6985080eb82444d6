/*
 * Builds and maintains a Java 3D scene-graph node that draws a rectangular plane as a filled quad,
 * optionally with a grid texture, plus a colored outline. The geometry can come from four corner
 * points, from three picked points, or from an origin moved along the normal and turned by two
 * angles. The corners m_p1..m_p4 are the shared state: every geometry path ends in
 * updateCoords(c1..c4), which rewrites the by-reference vertex arrays of the triangle and line
 * shapes, and the picking, projection and slice-intersection methods all read those same corners.
 * Vertex colors live in one array that setColors, setColor and setTriangleColor rewrite. The
 * constructor must build the outline before the filled shape, because filling the plane's
 * coordinates also writes the outline. Static tables map the plane-type constants to default
 * colors, display names and image attribute codes.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.renderer.ControlledShape3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.SurgeryOperators;

/**
 * Visualizes a plane
 */
public class PlaneModel extends BranchGroup {
	
	/**
	 * Parent of every child this model adds: the plane and outline group from the constructor, and
	 * the marker spheres and fitted plane from addPlanePoint. Its transform stays the identity set
	 * in the constructor.
	 */
	private TransformGroup m_SurgeryPlaneTransformGroup;
    private Transform3D m_SurgeryPlaneTfx = new Transform3D();
	private Shape3D planeShape_;
	
    /**
     * Rectangle corners. p1 and p4 are diagonal opposites: both filled triangles share the p1–p4
     * edge, and the outline runs p1, p2, p4, p3. They stay zero vectors until the constructor or a
     * geometry update sets them.
     */
    private Vector3d m_p1 = new Vector3d();
    private Vector3d m_p2 = new Vector3d();
    private Vector3d m_p3 = new Vector3d();
    private Vector3d m_p4 = new Vector3d();	

    /**
     * Twelve vertices make two triangles covering the rectangle, each stored twice with opposite
     * vertex order. That gives 36 coordinate floats, 24 texture floats and 36 color floats.
     */
    private static int CoordCount = 12;
	private float[] m_Coords = new float[CoordCount*3];
	private float[] m_TexCoords = new float[CoordCount*2];
	private float[] m_Colors = new float[CoordCount*3];	
	
	private Appearance appLine_;
	/**
	 * Eight outline vertices (four segments with two endpoints each) times three coordinates.
	 */
	private float[] m_LineArrayCoords = new float[24];
	private Color m_Color = Color.RED;
	private Color m_SelectionColor = Color.GREEN;
	
	/**
	 * Default kept when the constructor receives a transparency of 1.0 or more.
	 */
	private float m_Transparency = 0.5f;
	private boolean m_UseTexture = false;
	private TriangleArray m_TriangleArray;
	private LineArray m_LineArray;
	private Shape3D borderLineShape_;
	
	/**
	 * Points collected by addPlanePoint. The plane is fitted only when the count reaches exactly
	 * three.
	 */
	private ArrayList<Point3d> m_PointsOnPlane = new ArrayList<Point3d>();
	
	private boolean isSelected_ = false;
	private boolean mouseIsOver_ = false;
	
	
	//Base vectors describing the Plane and a point in it.
	private Vector3d baseX_ = new Vector3d(1.0, 0.0, 0.0);
	/**
	 * baseX_ is the normal along which updateCoordinates shifts the origin. updateCoords turns
	 * baseZ_ about baseY_ by the first angle, then turns baseY_ about the turned baseZ_ by the
	 * second. The defaults are the coordinate axes and stay unless the constructor gets an id
	 * other than -1 or setBase is called.
	 */
	private Vector3d baseY_ = new Vector3d(0.0, 1.0, 0.0);
	private Vector3d baseZ_ = new Vector3d(0.0, 0.0, 1.0);
			
	/**
	 * In updateCoords, width runs along the turned baseY_ and height along the turned baseZ_. Both
	 * are 50 until setPlaneSize changes them.
	 */
	private double planeWidth_ = 50.0;
	private double planeHeight_ = 50.0;
	
	/**
	 * These place the origin inside the rectangle. updateCoords puts it planeWidth_ - rotCenterW_
	 * along the width and rotCenterH_ down the height from the first corner, so the default of
	 * half the size puts it at the center.
	 */
	private double rotCenterW_ = planeWidth_ / 2.0;
	private double rotCenterH_ = planeHeight_ / 2.0;
	
	
	/**
	 * Null until the first rayHitsPlane call, which replaces it with a new vector on every call.
	 */
	private Vector3d intersection_ = null;
	
	/**
	 * An id other than -1 makes the constructor derive the base vectors, size and origin from the
	 * corners. With -1 the axes and a (0,0,0) origin are kept.
	 */
	private int id_ = -1;
	/**
	 * updateCoordinates always starts from this point, so its offsets are absolute rather than
	 * cumulative.
	 */
	private Point3d origo_ = new Point3d();
	/**
	 * Stored only for callers through storeCurrentSliderValues and the getters; no geometry code
	 * reads them.
	 */
	private int currentAngle1_ = 0;
	private int currentAngle2_ = 0;
	private int currentOffset_ = 0;
	
	private String name_ = "";
	private boolean isVisible_ = true;
	
	public static int TYPE_SURGERY_AUTO_CUTTING_PLANE = 1;
	public static int TYPE_SURGERY_MANUAL_CUTTING_PLANE = 2;
	public static int TYPE_VERTICAL_HEAD_ORIENTATION_PLANE = 3;
	public static int TYPE_HORIZONTAL_HEAD_ORIENTATION_PLANE = 3;
	public static int TYPE_GENERAL_PLANE = 4;
	    
	public static int TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL = 5;
	public static int TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL = 6;
	public static int TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE = 7;
	public static int TYPE_PERROTTI_PLANE_MENTAL = 8;
	public static int TYPE_PERROTTI_PLANE_MAXILLARY = 9;
	public static int TYPE_PERROTTI_PLANE_MANDIBULAR = 12;
	public static int TYPE_PLANE_UPPER_OCCLUSION = 13;
	
	public static int TYPE_DELAIRE_PLANE_C1 = 14;
	public static int TYPE_DELAIRE_PLANE_C2 = 15;
	public static int TYPE_DELAIRE_PLANE_C3 = 16;
	public static int TYPE_DELAIRE_PLANE_F1 = 17;
	public static int TYPE_DELAIRE_PLANE_F2 = 18;
	public static int TYPE_DELAIRE_PLANE_F3 = 19;
	public static int TYPE_DELAIRE_PLANE_F4 = 20;
	public static int TYPE_DELAIRE_PLANE_F5 = 21;
	public static int TYPE_DELAIRE_PLANE_F6 = 22;
	public static int TYPE_DELAIRE_PLANE_F7 = 23;
	public static int TYPE_DELAIRE_PLANE_F8 = 24;
	public static int TYPE_DELAIRE_PLANE_CHIN = 25;
	public static int TYPE_DELAIRE_PLANE_ORBITOMAXILLAR = 26;
	
	public static int TYPE_PLANE_LOWER_OCCLUSION = 27;
	
	/**
	 * Default color per type, used by the constructor that takes no color. A type missing here
	 * yields null, so the plane keeps its red default.
	 */
	private static final HashMap<Integer, Color> planeColors_ = new HashMap<Integer, Color>();
	static {
		planeColors_.put(TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL, SurgeryConstants.PLANE_RED);
		planeColors_.put(TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_PERROTTI_PLANE_MENTAL, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_PERROTTI_PLANE_MAXILLARY, SurgeryConstants.PLANE_YELLOW);
		planeColors_.put(TYPE_PERROTTI_PLANE_MANDIBULAR, SurgeryConstants.PLANE_YELLOW);
		planeColors_.put(TYPE_VERTICAL_HEAD_ORIENTATION_PLANE, SurgeryConstants.PLANE_WHITE);
		planeColors_.put(TYPE_HORIZONTAL_HEAD_ORIENTATION_PLANE, SurgeryConstants.PLANE_WHITE);
		planeColors_.put(TYPE_PLANE_UPPER_OCCLUSION, SurgeryConstants.PLANE_YELLOW);
		planeColors_.put(TYPE_DELAIRE_PLANE_C1, SurgeryConstants.PLANE_LILA);
		planeColors_.put(TYPE_DELAIRE_PLANE_C2, SurgeryConstants.PLANE_LILA);
		planeColors_.put(TYPE_DELAIRE_PLANE_C3, SurgeryConstants.PLANE_LILA);
		planeColors_.put(TYPE_DELAIRE_PLANE_F1, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F2, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F3, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F4, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F5, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F6, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F7, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_F8, SurgeryConstants.PLANE_BLUE);
		planeColors_.put(TYPE_DELAIRE_PLANE_CHIN, SurgeryConstants.PLANE_YELLOW);
		planeColors_.put(TYPE_DELAIRE_PLANE_ORBITOMAXILLAR, SurgeryConstants.PLANE_YELLOW);
		planeColors_.put(TYPE_PLANE_LOWER_OCCLUSION, SurgeryConstants.PLANE_YELLOW);
	}
	
	/**
	 * Image attribute code per plane type, returned by getImageAttribTypeForPlaneColor.
	 */
	private static final HashMap<Integer, Integer> planeColorAttribMap_;
	static {
		planeColorAttribMap_ =  new HashMap<Integer, Integer>();
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL, 1810);
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL, 1811);
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE, 1812);
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_MENTAL, 1813);
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_MAXILLARY, 1814);
		planeColorAttribMap_.put(TYPE_PERROTTI_PLANE_MANDIBULAR, 1815);
		planeColorAttribMap_.put(TYPE_PLANE_UPPER_OCCLUSION, 1816);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_C1, 1817);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_C2, 1818);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_C3, 1819);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F1, 1820);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F2, 1821);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F3, 1822);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F4, 1823);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F5, 1824);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F6, 1825);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F7, 1826);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_F8, 1827);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_CHIN, 1828);
		planeColorAttribMap_.put(TYPE_DELAIRE_PLANE_ORBITOMAXILLAR, 1829);
		planeColorAttribMap_.put(TYPE_PLANE_LOWER_OCCLUSION, 1816);
	}
	
	
	/**
	 * Display names read by the constructor that takes dir. A type missing here, such as
	 * TYPE_GENERAL_PLANE, leaves the name null.
	 */
	private static final HashMap<Integer, String> planeNames_;
	static {
		planeNames_ = new HashMap<Integer, String>();
		planeNames_.put(TYPE_PERROTTI_PLANE_ANTERIOR_FACIAL, "(AFP) Anterior facial plane");
		planeNames_.put(TYPE_PERROTTI_PLANE_SUPERIOR_FACIAL, "(SFP) Superior facial plane");
		planeNames_.put(TYPE_PERROTTI_PLANE_ANTERIOR_NASAL_SPINE, "(ANSP) Spinal plane");
		planeNames_.put(TYPE_PERROTTI_PLANE_MENTAL, "(MeP) Menton plane");
		planeNames_.put(TYPE_PERROTTI_PLANE_MAXILLARY, "(MxP) Maxillary plane");
		planeNames_.put(TYPE_PERROTTI_PLANE_MANDIBULAR, "(MbP) Mandibular plane");
		planeNames_.put(TYPE_VERTICAL_HEAD_ORIENTATION_PLANE, "(Ver HO) Vertical head orientation plane");
		planeNames_.put(TYPE_HORIZONTAL_HEAD_ORIENTATION_PLANE, "(Hor HO) Horizontal head orientation plane");		
		planeNames_.put(TYPE_PLANE_UPPER_OCCLUSION, "(OccUP) Occlusion plane, upper");
		planeNames_.put(TYPE_DELAIRE_PLANE_C1, "(C1) Superior cranial base");
		planeNames_.put(TYPE_DELAIRE_PLANE_C2, "(C2) Inferior cranial base plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_C3, "(C3) Posterior cranial base plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F1, "(F1) Anterior facial harmony plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F2, "(F2) Midfacial harmony plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F3, "(F3) Posterior facial harmony plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F4, "(F4) Cervicopalatine plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F5, "(F5) Theoretical facial height plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F6, "(F6) Anteroposterior harmony plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F7, "(F7) Basilar mandibular plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_F8, "(F8) Occlusal ideal plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_CHIN, "(Chin) Constructed chin plane");
		planeNames_.put(TYPE_DELAIRE_PLANE_ORBITOMAXILLAR, "(OSP) Orbitomaxillar plane");
		planeNames_.put(TYPE_PLANE_LOWER_OCCLUSION, "(OccLP) Occlusion plane, lower");
	}
	
	/**
	 * Values for dir_, which this class only stores and returns.
	 */
	public static int DIR_SAGITTAL = 1;
	public static int DIR_AXIAL = 2;
	public static int DIR_CORONAL = 3;
	public static int DIR_OTHER = 4;
	 
	private int type_ = -1;
	
	private int dir_ = -1;

	public PlaneModel(int type, int dir, Vector3d c1, Vector3d c2, Vector3d c3,
			Vector3d c4, 
			boolean showGrid,			                      
			float transparency) {
		
		// Delegates with id -1, so no base vectors or origin are derived from the corners. The
		// name is looked up after delegation because type_ is assigned there.
		this(-1, type, c1, c2, c3, c4, showGrid, planeColors_.get(type), transparency);
		dir_ = dir;
		name_ = planeNames_.get(type_);
		
	}

	public PlaneModel(int type, Vector3d c1, Vector3d c2, Vector3d c3,
			Vector3d c4, 
			boolean showGrid,			                      
			Color color,
			float transparency) {
		
		// Same id -1 path, but with a color from the caller; a null color keeps red.
		this(-1, type, c1, c2, c3, c4, showGrid, color, transparency);
	}

	public PlaneModel(int id, int type, 
			                      Vector3d c1, 
			                      Vector3d c2, 
			                      Vector3d c3,
			                      Vector3d c4, 
			                      boolean showGrid,			                      
			                      Color color,
			                      float transparency) {
		super();
		
		type_ = type;
		id_ = id;

		// With an id, the corners are read as a rectangle whose c1–c3 edge gives the width
		// direction and c1–c2 the height direction. Example: c1=(0,0,0), c2=(0,0,10), c3=(0,20,0),
		// c4=(0,20,10) give baseY_=(0,1,0), baseZ_=(0,0,1), baseX_=(1,0,0), width 20, height 10
		// and origo_=(0,10,5).
		if(id_ != -1) {
		
			//Create the base vectors from the the corner points
			//c2 has to be the reference point change the bases to reflect that
			baseY_ = new Vector3d(c3);
			baseY_.sub(c1); //Direction from c1 to c3
			baseY_.normalize();
			
			baseZ_ = new Vector3d(c2);
			baseZ_.sub(c1); //Direction from c1 to c2
			baseZ_.normalize();
			
			// The normal is Y cross Z, the direction updateCoordinates offsets along. Normalizing
			// keeps it a unit vector even when the two edges are not exactly perpendicular.
			baseX_.cross(baseY_, baseZ_); //Normal of the plane
			baseX_.normalize();
	
			Vector3d dirZ = new Vector3d(baseZ_);
			Vector3d dirY = new Vector3d(baseY_);
	
			Vector3d c2Toc1 = new Vector3d(c1);
			c2Toc1.sub(c2);
			
			Vector3d c2Toc4 = new Vector3d(c4);
			c2Toc4.sub(c2);

			// Width is the c2–c4 edge and height the c2–c1 edge. This call also resets the
			// rotation center to the middle.
			setPlaneSize(c2Toc4.length(), c2Toc1.length());
			
			//Put the origo to the center of the slice.
			dirZ.scale(-c2Toc1.length() / 2.0);
			// Starting at c2, half the width along baseY_ and half the height along -baseZ_ reach
			// the rectangle's center.
			dirY.scale(c2Toc4.length() / 2.0);
			
			
			origo_ = new Point3d(c2);
			origo_.add(dirY);
			origo_.add(dirZ);
			
		}

		
		// The corners are stored by reference, not copied, so changing the caller's vectors also
		// moves this model's corners until updateCoords replaces them. If any corner is null, all
		// four stay at zero.
		if(c1 != null && c2 != null && c3 != null && c4 != null) {
	    	m_p1 = c1;
	    	m_p2 = c2;
	    	m_p3 = c3;
	    	m_p4 = c4;	    	
		}
		
		
    	// This only chooses the grid texture; createPlaneShape applies it.
    	if(showGrid) {
    		m_UseTexture = true;
    	}
    	
    	if(color != null) {
    		m_Color = color;
    	}    	
    	
    	// Values of 1.0 or more are ignored and the 0.5 default stays.
    	if(transparency < 1.0f) {
    		m_Transparency = transparency;
    	}
    	
    	
    	// The order matters. createPlaneShape writes coordinates through updateCoords and colors
    	// through setColors, and both use m_LineArray and appLine_, so the outline must be created
    	// first.
    	Shape3D lineArrayShape = createLineArray();
    	Shape3D planeShape = createPlaneShape();
    	
    	BranchGroup bg = new BranchGroup();
    	bg.setCapability(17);
    	bg.addChild(planeShape);
    	bg.addChild(lineArrayShape);
    	
        // Create tfx groups
        m_SurgeryPlaneTfx = new Transform3D();
        
        // Starts with an identity transform. addPlanePoint later adds markers and a fitted plane
        // to this same group.
        m_SurgeryPlaneTransformGroup = new TransformGroup();
        m_SurgeryPlaneTransformGroup.setTransform(m_SurgeryPlaneTfx);
        m_SurgeryPlaneTransformGroup.setCapability(17);
        m_SurgeryPlaneTransformGroup.setCapability(18);
        m_SurgeryPlaneTransformGroup.setCapability(14);
        m_SurgeryPlaneTransformGroup.setCapability(12);
        m_SurgeryPlaneTransformGroup.setCapability(13);

        m_SurgeryPlaneTransformGroup.addChild(bg);

        this.setCapability(17);
        this.setCapability(18);
        this.setCapability(14);
        this.setCapability(13);
        this.setCapability(17);
        
        addChild(m_SurgeryPlaneTransformGroup);
	}
		
	
	/**
	 * Takes the normal of the p1, p2, p3 triangle and projects p onto the plane through p1, so the
	 * result follows the current corners.
	 */
	public Point3d getProjectedPointOnPlane(Point3d p) {
		
		Vector3d planeNormal = SurgeryMath.getPlaneNormal(m_p1, m_p2, m_p3);
		
		return SurgeryMath.projectPointOnPlane(planeNormal, m_p1, p);
	}
	
	public void setName(String name) {
		name_ = name;
	}
	
	public void setVisible(boolean value) {
		isVisible_ = value;
	}	
	
	public boolean isVisible() {
		return isVisible_;
	}
	
	public String getName() {
		return name_;
	}
	
	public int getDir() {
		return dir_;
	}
	
	
	public int getType() {
		return type_;
	}
	
	
	public int getId() {
		return id_;
	}	
	
	


	public Color getColor() {
		return m_Color;
	}

	
	
	/**
	 * The normal comes from three corners only; its sign depends on the p1, p2, p3 order given to
	 * SurgeryMath.
	 */
	public Vector3d getNormal() {


		if(m_p1 != null && m_p2 != null && m_p3 != null) {
			return SurgeryMath.getPlaneNormal(m_p1, m_p2, m_p3);
		}
		
		return null;

	}
	
	
	
	/**
	 * Adds a point on the plane. When three points have been added, the plane
	 * is fitted through them.
	 * @param v - added point on the plane
	 * @return the points on the plane once there are three of them, otherwise null
	 */
	public ArrayList<Point3d> addPlanePoint(Point3d v) {
		// Every point gets a green marker, including points after the third. Those later points
		// never refit the plane, because the fit runs only when the size is exactly three, and
		// those calls return null.
		m_PointsOnPlane.add(v);
        m_SurgeryPlaneTransformGroup.addChild(getBallBg(v, Color.GREEN));
        
        // Automatic creation of cutting plane when there is three points on plane
        if(m_PointsOnPlane.size() == 3) {
        	
        	Vector3d A =  new Vector3d(m_PointsOnPlane.get(0));
    		Vector3d B =  new Vector3d(m_PointsOnPlane.get(1));
    		Vector3d C =  new Vector3d(m_PointsOnPlane.get(2));
    		
    		//Find the center of the plane
    		Vector3d center = new Vector3d((A.x + B.x + C.x)/3, (A.y + B.y + C.y)/3, (A.z + B.z +C.z)/3);
    		
    		//Find the longest side of the triangle
    		Vector3d AC = new Vector3d(C);
    		AC.sub(A);
    		
    		Vector3d CB = new Vector3d(B);
    		CB.sub(C);
    		
    		Vector3d BA = new Vector3d(A);
    		BA.sub(B);
    		
    		// Starts with edge AC, which is opposite B. Each strictly longer edge replaces it, so
    		// widthV ends on the longest edge and a tie keeps the earlier edge.
    		double maxWidth = AC.length();
    		Vector3d temp = new Vector3d(center);
    		temp.sub(B);
    		
    		double height = temp.length();
    		Vector3d widthV = new Vector3d(AC);
    		
    		if(CB.length() > maxWidth) {
    			maxWidth = CB.length();
    			temp = new Vector3d(center);
    			temp.sub(A);
    			height = temp.length();
    			widthV = new Vector3d(CB);
    		}
    		
    		if(BA.length() > maxWidth) {
    			maxWidth = BA.length();
    			temp = new Vector3d(center);
    			temp.sub(C);
    			height = temp.length();
    			widthV = new Vector3d(BA);
    		}

    		// Example: A=(0,0,0), B=(3,0,0), C=(0,4,0) have edges AC=4, CB=5 and BA=3, so widthV
    		// becomes (0.6,-0.8,0) and maxWidth is 5.
    		widthV.normalize();
    		
    		//Normal of the plane through the three points
    		SurgeryOperators.ParametricPlane plane = SurgeryOperators.getParametricPlane(m_PointsOnPlane.get(0), m_PointsOnPlane.get(1), m_PointsOnPlane.get(2));

    		// The plane coefficients a, b, c serve as the normal of the plane through the three
    		// points.
    		Vector3d planeNormal = new Vector3d(plane.a_, plane.b_, plane.c_);
    		
    		Vector3d heightV = new Vector3d();
    		// Normal cross width gives an in-plane direction perpendicular to the longest edge. It
    		// is normalized so the scaling below sets its length exactly.
    		heightV.cross(planeNormal, widthV);
    		
    		heightV.normalize();
    		
    		//Make the plane bigger than the triangle
    		widthV.scale(2 * maxWidth);
    		// The fitted rectangle is twice the longest edge wide and one longest edge high,
    		// centered on the centroid. In the example it is 10 by 5 around (1, 4/3, 0).
    		heightV.scale(maxWidth);
    		
    		//Position to the bottom left corner
    		temp = new Vector3d(widthV);
    		temp.scale(-0.5);    		    	
    		
    		// p1 is the centroid minus half of each side vector, so the four corners are symmetric
    		// around the centroid.
    		m_p1 = new Vector3d(center);
    		m_p1.add(temp);
    		
    		temp = new Vector3d(heightV);
    		temp.scale(-0.5);
    		m_p1.add(temp);
    		
    		//Set other corners accordingly
    		m_p2 = new Vector3d(m_p1);
    		// p2 is p1 plus the height, p3 is p1 plus the width, and p4 is diagonally opposite p1.
    		// These are the corner roles the triangle and texture coordinates expect.
    		m_p2.add(heightV);
    		

    		m_p3 = new Vector3d(m_p1);
    		m_p3.add(widthV);
    		
    		m_p4 = new Vector3d(m_p1);
    		m_p4.add(heightV);
    		m_p4.add(widthV);
            
            // This builds a new triangle array and shape from the new corners and also rewrites
            // the outline coordinates. m_TriangleArray and planeShape_ now refer to the new shape,
            // so later color and coordinate changes reach it and not the constructor's shape,
            // which stays in the scene.
            Shape3D planeShape = createPlaneShape();
            
            BranchGroup bg = new BranchGroup();
            bg.setCapability(17);
            bg.addChild(planeShape);
            m_SurgeryPlaneTransformGroup.addChild(bg);    		    		

        	// Returns the live list, so the caller sees any later additions.
        	return m_PointsOnPlane;
        }
        
        return null;
	}
	

    /**
     * The triangle array reads m_Coords, m_Colors and m_TexCoords by reference. Each edit to those
     * arrays is handed over by calling the matching set...RefFloat again.
     */
    protected Shape3D createPlaneShape() {
    	// Coordinates, colors and 2D texture coordinates, all by reference
    	m_TriangleArray = new TriangleArray(
    			CoordCount, 
    			165);


    	
    	// All three arrays are filled before they are attached. createCoords also writes the
    	// outline, so m_LineArray must already exist.
    	createCoords();
    	setColors();
    	createTextureCoordinates();
    	

    	m_TriangleArray.setCoordRefFloat(m_Coords);
    	m_TriangleArray.setColorRefFloat(m_Colors);
    	m_TriangleArray.setTexCoordRefFloat(0, m_TexCoords);
        
        m_TriangleArray.setCapability(19);
        m_TriangleArray.setCapability(3);
        m_TriangleArray.setCapability(7);

    	Appearance app = new Appearance();

    	TransparencyAttributes ta = new TransparencyAttributes();
    	// The fill uses m_Transparency, while the outline keeps its own fixed value.
    	ta.setTransparency(m_Transparency);
    	ta.setCapability(1);
    	ta.setCapability(5);
    	ta.setCapability(3);
    	ta.setTransparencyMode(3);
    	app.setTransparencyAttributes(ta);
    	
    	if(m_UseTexture) {
    		TextureAttributes texAttr = new TextureAttributes();
    		texAttr.setTextureMode(5);
    		
    		app.setTextureAttributes(texAttr);
    		app.setCapability(7);
    		app.setCapability(3);
    		// The texture size comes from the width edge p1–p3 and the height edge p1–p2. This
    		// matches texture coordinates that run s along p1→p3 and t along p1→p2.
    		Vector3d w = new Vector3d(m_p1);
    		w.sub(m_p3);
    		Vector3d h = new Vector3d(m_p1);
    		h.sub(m_p2);
    		app.setTexture(createTexture(w.length(), h.length()));
    	}
    	
        // Overwrites planeShape_, so getPlaneShape returns the most recently built shape.
        planeShape_ = new Shape3D(m_TriangleArray);
        planeShape_.setCapability(12);
        planeShape_.setCapability(13);
        planeShape_.setCapability(19);
        planeShape_.setCapability(15);
        planeShape_.setAppearance(app);
        return planeShape_;
    }
    
    public Shape3D getPlaneShape() {
    	return planeShape_;
    }
    
    /**
     * Builds the outline, whose eight vertices are read from m_LineArrayCoords by reference. Its
     * color starts from m_Color and is later changed through the ColoringAttributes by setColors
     * and setColor.
     */
    public Shape3D createLineArray() {
    	// Coordinates by reference
    	m_LineArray = new LineArray(
    				8,
    				129);

    	m_LineArray.setCapability(0);
    	m_LineArray.setCapability(1);
    	m_LineArray.setCapability(21);
    	m_LineArray.setCapability(19);    	
    	
    	m_LineArray.setCoordRefFloat(m_LineArrayCoords);

    	
    	LineAttributes  atrApp  = new LineAttributes();
    	atrApp.setLineWidth(1);
    	
    	// Only the RGB components are used; alpha is dropped.
    	float[] c = m_Color.getComponents(new float[4]);
    	
    	ColoringAttributes atrCol = new ColoringAttributes(new Color3f(c[0], c[1], c[2]), 2);
    	atrCol.setCapability(1);
    	
    	TransparencyAttributes transAttr = new TransparencyAttributes();
    	// Fixed at 0.5, independent of the fill's transparency.
    	transAttr.setTransparency(0.5f);
    	
    	appLine_ = new Appearance();
    	appLine_.setColoringAttributes(atrCol);
    	appLine_.setLineAttributes(atrApp);
    	appLine_.setTransparencyAttributes(transAttr);
    	
    	appLine_.setCapability(8);
    	appLine_.setCapability(9);

    	borderLineShape_ = new Shape3D(m_LineArray, appLine_);
    	borderLineShape_.setCapability(19);
    	    	
    	return borderLineShape_;
    }
    
    public boolean isSelected() {
    	return isSelected_;
    }
    
    public boolean isMouseOver() {
    	return mouseIsOver_;
    }
    
    
    /**
     * Colors are rewritten only when the hover state actually changes.
     */
    public void mouseIsOver(boolean value) {
    	boolean mouseIsOverChanged = false;

    	if(mouseIsOver_ != value) {
    		mouseIsOverChanged = true;
    	}

    	mouseIsOver_ = value;
    	
    	if(mouseIsOverChanged) {
    		setColors();
    	}
    	
    }    
    
    
    /**
     * Returns true only when the selection state changed, and refreshes colors only in that case.
     */
    public boolean setSelected(boolean value) {
    	boolean selectionChanged = false;

    	if(isSelected_ != value) {
    		selectionChanged = true;
    	}

		isSelected_ = value;
    	
    	if(selectionChanged) {
    		setColors();
    	}
    	
    	return selectionChanged;
    	
    }

    
    /**
     * While the plane is hovered or selected, both fill and outline use the selection color;
     * otherwise they use m_Color. This overwrites every vertex color, including tints from
     * setTriangleColor.
     */
    public void setColors() {
    	
    	float[] c = m_Color.getComponents(new float[4]);
    	
    	if(isSelected_ || mouseIsOver_) {
    		c = m_SelectionColor.getComponents(new float[4]);
    	}
    	
    	for(int i = 0; i < m_Colors.length; i +=3) {
    		m_Colors[i] = c[0];
    		m_Colors[i+1] = c[1];
    		m_Colors[i+2] = c[2];
    	}

    	// The null checks let this run before the shapes exist. The outline update is guarded by
    	// m_LineArray because createLineArray creates it together with appLine_.
    	if(m_TriangleArray != null) {
    		m_TriangleArray.setColorRefFloat(m_Colors);
    	}    	
    	
    	
    	if(m_LineArray != null) {
    		appLine_.getColoringAttributes().setColor(new Color3f(c[0], c[1], c[2]));
    	}
    	
    }    
    
    
    
    /**
     * The indices are vertex indices 0–11, not corner numbers, and each selects three consecutive
     * floats, so values of 12 or more overrun the array. Output of getTriangleIndices tints one
     * half in both vertex orders. The tint lasts until setColors or setColor rewrites the whole
     * array.
     */
    public void setTriangleColor(int[] indices, Color color) {
    	
    	float[] c = color.getComponents(new float[4]);

    	for(int i = 0; i < indices.length; i++) {
    		m_Colors[indices[i]*3] = c[0];
    		m_Colors[indices[i]*3 + 1] = c[1];
    		m_Colors[indices[i]*3 + 2] = c[2];
    	}
    	
    	if(m_TriangleArray != null) {
    		m_TriangleArray.setColorRefFloat(m_Colors);
    	}
    	
    }    
    

    /**
     * Changes the base color and paints every vertex with it, even while selected or hovered; the
     * selection color returns at the next setColors. The outline gets new ColoringAttributes with
     * the same capability bit as in createLineArray, so setColors can still change its color.
     */
    public void setColor(Color color) {
    	
    	float[] c = color.getComponents(new float[4]);
    	m_Color = color;
    	
    	for(int i = 0; i < m_Colors.length; i +=3) {
    		m_Colors[i] = c[0];
    		m_Colors[i+1] = c[1];
    		m_Colors[i+2] = c[2];
    	}
    	
    	if(m_TriangleArray != null) {
    		m_TriangleArray.setColorRefFloat(m_Colors);
    	}
    	
    	ColoringAttributes atrCol = new ColoringAttributes(new Color3f(c[0], c[1], c[2]), 2);
    	atrCol.setCapability(1);
    	
    	appLine_.setColoringAttributes(atrCol);

    }    
    

    /**
     * Sets the base vectors which is rotated in this class by call to function
     * updateCoordinates
     * 
     * @param baseX Base vector of x by which planes rotation is based on.
     * @param baseY Base vector of y by which planes rotation is based on.
     * @param baseZ Base vector of z by which planes rotation is based on.
     */
    public void setBase(Vector3d baseX, Vector3d baseY, Vector3d baseZ) {
    	// Stores the given references without copying or normalizing them, and a null argument
    	// keeps the current vector. Nothing moves until updateCoordinates runs.
    	if(baseX != null) {
    		baseX_ = baseX;
    	}
    	
    	if(baseY != null) {
    		baseY_ = baseY;
    	}
    	
    	if(baseZ != null) {
    		baseZ_ = baseZ;
    	}    	
    	
    }
    
    /**
     * Sets plane size and centers the rotation center
     * @param w
     * @param h
     */
    public void setPlaneSize(double w, double h) {
		// Any custom rotation center is discarded, so call setRotationCenter after this, not
		// before.
		planeHeight_ = h;
		planeWidth_ = w;

		rotCenterH_ = planeHeight_ / 2.0;
		rotCenterW_ = planeWidth_ / 2.0;    	    	    	
    }   
    

    
    /**
     * Stores the current slider values
     * 
     * @param offset
     * @param angle1
     * @param angle2
     */
    public void storeCurrentSliderValues(int offset, int angle1, int angle2) {
    	currentAngle1_ = angle1;
    	currentAngle2_ = angle2;		
    	currentOffset_ = offset;
    }
    
    public int getCurrentOffset() {
    	return currentOffset_;
    }
    
    public int getCurrentAngle1() {
    	return currentAngle1_;
    }

    public int getCurrentAngle2() {
    	return currentAngle2_;
    }
    
    /**
     * Moves the plane along its normal by dOffset and rotates it by the given angles
     * 
     * @param dOffset
     * @param dAngle1
     * @param dAngle2
     */
    public void updateCoordinates(double dOffset, double dAngle1, double dAngle2) {
    	
    	//Update plane location 
		Vector3d origo = new Vector3d(origo_);
		
		// The offset is measured from origo_, not from the current position. Example:
		// origo_=(0,10,5), baseX_=(1,0,0) and dOffset 3 give (3,10,5) whatever earlier calls did.
		Vector3d dir = new Vector3d(baseX_);
		dir.scale(dOffset);
		origo.add(dir);
    	
		updateCoords(origo, dAngle1, dAngle2, true);
    }
    
    /**
     * Rotation center can be set so plane can be pivoted around any point.
     * 
     * @param rotCenterW
     * @param rotCenterH
     */
    public void setRotationCenter(double rotCenterW, double rotCenterH) {
		// These are distances from the first corner as used in updateCoords. They persist until
		// setPlaneSize resets them.
		rotCenterH_ = rotCenterH;
		rotCenterW_ = rotCenterW;
    }
    
    
    public double getWidth() {
		return planeWidth_;
    }

    public double getHeight() {
		return planeHeight_;
    }
    
    /**
     * Computes the four corners of a planeWidth_ by planeHeight_ rectangle around origo after two
     * rotations. It writes them into the shapes only when the flag is true, but always returns
     * them as corner1..corner4.
     */
    public Vector3d[] updateCoords(Vector3d origo, double angle1, double angle2, boolean updateCoords) {
    	
		// The axis runs from origo to origo plus baseY_. Matrix4d.transform on a Vector3d ignores
		// translation, so the matrix turns the direction vectors without shifting them.
		Vector3f v1 = new Vector3f(origo);
		Vector3f v2 = new Vector3f(origo);
		v2.add(new Vector3f(baseY_));
		
		//Rotate around the baseY axis through origo by angle1
		Matrix4d rot = SurgeryMath.rotateAboutArbitraryAxis(v1, v2, angle1);
		
		//Rotate u3
		Vector3d u3_L = new Vector3d(baseZ_);
		rot.transform(u3_L); 
		
		v1 = new Vector3f(origo);
		v2 = new Vector3f(origo);
		v2.add(new Vector3f(u3_L));
		
		//Rotate around the rotated u3 vector by angle2
		rot = SurgeryMath.rotateAboutArbitraryAxis(v1, v2, angle2);
	
		//Rotate u2
		Vector3d u2_L = new Vector3d(baseY_);
		// u2_L comes from the original baseY_ and only gets the second rotation, because the first
		// rotation's axis is baseY_ itself.
		rot.transform(u2_L);
		
		//First corner, offset from origo by the rotation center
		Vector3d corner1 = new Vector3d(origo);
		Vector3d dir = new Vector3d(u2_L);
		// corner1 lies planeWidth_ - rotCenterW_ back along u2 and rotCenterH_ up along u3 from
		// origo. Example: width 20, height 10, centered rotation, origo (0,10,5), u2=(0,1,0) and
		// u3=(0,0,1) give corner1=(0,0,10), corner2=(0,20,10), corner3=(0,0,0) and
		// corner4=(0,20,0).
		dir.scale(-(planeWidth_ - rotCenterW_));
		
		corner1.add(dir);
		
		dir = new Vector3d(u3_L);
		dir.scale(rotCenterH_);
		corner1.add(dir);
		
        //Second corner, top right
		Vector3d corner2 = new Vector3d(corner1);
		dir = new Vector3d(u2_L);
		dir.scale(planeWidth_);
		corner2.add(dir);    	
    	
        //Third corner, bottom left
		Vector3d corner3 = new Vector3d(corner1);
		dir = new Vector3d(u3_L);
		dir.scale(-planeHeight_);
		corner3.add(dir);
		
        //Fourth corner, bottom right
		Vector3d corner4 = new Vector3d(corner2);
		// dir still holds -planeHeight_ times u3, so corner4 is corner2 moved down by the height.
		corner4.add(dir);
        

        
        if(updateCoords) {
        	//Update plane's coordinates
        	updateCoords(corner1, corner2, corner3, corner4);
        }
		
    	
    	// When written, these become m_p1..m_p4 in this order, so corner4 is diagonally opposite
    	// corner1.
    	return new Vector3d[] {corner1, corner2, corner3, corner4};
    }
    
    
    private void createCoords() {
    	// Re-applies the current corners; createPlaneShape uses this to fill a new array.
    	updateCoords(m_p1, m_p2, m_p3, m_p4);
    }
    
    public boolean rayHitsPlane(Point3d eye_pos, Vector3d ray) {
    	
    	// Tests both halves of the rectangle in both vertex orders and stops at the first test
    	// that returns 1. Every test gets the same new intersection_, and getIntersection returns
    	// that object afterward even when nothing was hit.
    	boolean rayHitsPlane = false;
    	intersection_ = new Vector3d();
    	int rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p4, m_p2, ray, eye_pos, intersection_); 
    	
    	if(rayInsideTriangle != 1) {
    		rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p3, m_p4, ray, eye_pos, intersection_);
    	}
    	
    	if(rayInsideTriangle != 1) {
    		rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p2, m_p4, ray, eye_pos, intersection_);
    	}
    	
    	if(rayInsideTriangle != 1) {
    		rayInsideTriangle = SurgeryMath.rayIntersectsTriangle(m_p1, m_p4, m_p3, ray, eye_pos, intersection_);
    	} 

    	if(rayInsideTriangle == 1) {
        	rayHitsPlane = true;    		
    	}
    	    
    	return rayHitsPlane;
    }
    
    
    public Vector3d getIntersection() {
    	return intersection_;
    }    

    
    public int[] getTriangleIndices(int c1, int c2, int c3) {
    	
    	// Corner numbers 0–3 stand for m_p1–m_p4. Triangle p1, p4, p3 in either order gives
    	// vertices 0–2 and its reversed copy 6–8; p1, p2, p4 gives 3–5 and 9–11. Any other
    	// combination returns six zeros, which all refer to vertex 0.
    	int[] selectedIndices = new int[6];
    	
    	
		if ((c1 == 0 && c2 == 3 && c3 == 2) || (c1 == 0 && c2 == 2 && c3 == 3)) {
			
			selectedIndices[0] = 0;
			selectedIndices[1] = 1;
			selectedIndices[2] = 2;

			selectedIndices[3] = 6;
			selectedIndices[4] = 7;
			selectedIndices[5] = 8;			
		} else if ((c1 == 0 && c2 == 1 && c3 == 3) || (c1 == 0 && c2 == 3 && c3 == 1)) {
		
			selectedIndices[0] = 3;
			selectedIndices[1] = 4;
			selectedIndices[2] = 5;			

			selectedIndices[3] = 9;
			selectedIndices[4] = 10;
			selectedIndices[5] = 11;			
		}    	
    	
    	
    	return selectedIndices;
    }
    
    
    

    public void updateCoords(Vector3d c1, Vector3d c2, Vector3d c3, Vector3d c4) {		    	
    	// Replaces the corner references and rewrites both by-reference arrays, so m_TriangleArray
    	// and m_LineArray must already exist. The triangles are p1,p4,p3 and p1,p2,p4, then the
    	// same two in reverse order, so each half appears in both windings.
    	m_p1 = c1;
    	m_p2 = c2;
    	m_p3 = c3;
    	m_p4 = c4;

    	// 1
        m_Coords[0] = (float)m_p1.x;
        m_Coords[1] = (float)m_p1.y;
        m_Coords[2] = (float)m_p1.z;
        // 2
        m_Coords[3] = (float)m_p4.x;
        m_Coords[4] = (float)m_p4.y;
        m_Coords[5] = (float)m_p4.z;
        
        // 3
        m_Coords[6] = (float)m_p3.x;
        m_Coords[7] = (float)m_p3.y;
        m_Coords[8] = (float)m_p3.z;
        
        // 4
        m_Coords[9] = (float)m_p1.x;
        m_Coords[10] = (float)m_p1.y;
        m_Coords[11] = (float)m_p1.z;
        
        // 5
        m_Coords[12] = (float)m_p2.x;
        m_Coords[13] = (float)m_p2.y;
        m_Coords[14] = (float)m_p2.z;
        
        // 6
        m_Coords[15] = (float)m_p4.x;
        m_Coords[16] = (float)m_p4.y;
        m_Coords[17] = (float)m_p4.z;
        
        // 7
        m_Coords[18] = (float)m_p1.x;
        m_Coords[19] = (float)m_p1.y;
        m_Coords[20] = (float)m_p1.z;
        
        // 8
        m_Coords[21] = (float)m_p3.x;
        m_Coords[22] = (float)m_p3.y;
        m_Coords[23] = (float)m_p3.z;
        
        // 9
        m_Coords[24] = (float)m_p4.x;
        m_Coords[25] = (float)m_p4.y;
        m_Coords[26] = (float)m_p4.z;
        
        // 10
        m_Coords[27] = (float)m_p1.x;
        m_Coords[28] = (float)m_p1.y;
        m_Coords[29] = (float)m_p1.z;
        
        // 11
        m_Coords[30] = (float)m_p4.x;
        m_Coords[31] = (float)m_p4.y;
        m_Coords[32] = (float)m_p4.z;
        
        // 12
        m_Coords[33] = (float)m_p2.x;
        m_Coords[34] = (float)m_p2.y;
        m_Coords[35] = (float)m_p2.z;    	

        // Setting the reference again after the writes hands the updated coordinates to the
        // triangle array.
        m_TriangleArray.setCoordRefFloat(m_Coords);
        
        
        if(m_LineArrayCoords != null) {

        	// The segments p1–p2, p2–p4, p4–p3 and p3–p1 trace the rectangle's perimeter.
        	m_LineArrayCoords[0] = (float)m_p1.x;
        	m_LineArrayCoords[1] = (float)m_p1.y;
        	m_LineArrayCoords[2] = (float)m_p1.z;

        	m_LineArrayCoords[3] = (float)m_p2.x;
        	m_LineArrayCoords[4] = (float)m_p2.y;
        	m_LineArrayCoords[5] = (float)m_p2.z;

        	m_LineArrayCoords[6] = (float)m_p2.x;
        	m_LineArrayCoords[7] = (float)m_p2.y;
        	m_LineArrayCoords[8] = (float)m_p2.z;

        	m_LineArrayCoords[9] = (float)m_p4.x;
        	m_LineArrayCoords[10] = (float)m_p4.y;
        	m_LineArrayCoords[11] = (float)m_p4.z;

        	m_LineArrayCoords[12] = (float)m_p4.x;
        	m_LineArrayCoords[13] = (float)m_p4.y;
        	m_LineArrayCoords[14] = (float)m_p4.z;

        	m_LineArrayCoords[15] = (float)m_p3.x;
        	m_LineArrayCoords[16] = (float)m_p3.y;
        	m_LineArrayCoords[17] = (float)m_p3.z;

        	m_LineArrayCoords[18] = (float)m_p3.x;
        	m_LineArrayCoords[19] = (float)m_p3.y;
        	m_LineArrayCoords[20] = (float)m_p3.z;

        	m_LineArrayCoords[21] = (float)m_p1.x;
        	m_LineArrayCoords[22] = (float)m_p1.y;
        	m_LineArrayCoords[23] = (float)m_p1.z;
        	m_LineArray.setCoordRefFloat(m_LineArrayCoords);
        }
    }
    
    public Vector3d[] getCorners() {
    	// Returns the live corner references, not copies.
    	return new Vector3d[] {m_p1, m_p2, m_p3, m_p4};
    }
    
    

    /**
     * Draws the grid at ten pixels per model unit, so a 50 by 50 plane gives a 500 by 500 image.
     * Both sizes must be at least 0.1 so the image is at least one pixel wide, because
     * BufferedImage rejects a zero dimension.
     */
    protected Texture createTexture(double dimX, double dimY) {

        Color color = m_Color;

        int w = (int) (dimX * 10.0);
        int h = (int) (dimY * 10.0);
        
        BufferedImage textureImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = (Graphics2D)textureImage.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(color);
        g2d.fillRect(0, 0, w, h);

        g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The background uses the plane color, but the center cross, border and dashed lines are
        // always red.
        g2d.setColor(Color.RED);
        g2d.drawLine(w/2, 0, w/2, h-1); // middle of plane (vertical)
        g2d.drawLine(0, h/2, w-1, h/2); // middle of plane (horizontal)
        
        g2d.drawLine(0, 0, w-1, 0); // top edge
        g2d.drawLine(0, h-1, w-1, h-1); // bottom edge
        
        g2d.drawLine(0, 0, 0, h-1); // left edge
        g2d.drawLine(w-1, 0, w-1, h-1); // right edge
       
        BasicStroke s = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[] {10,10}, 0);
        g2d.setStroke(s);
        // Dashed lines fall every 100 pixels, which is ten units, outward from the center lines
        // while strictly inside half the size. For w=500 they land at 350, 450, 150 and 50.
        for(int i=100; i<w/2; i+=100) {
        	g2d.drawLine(w/2+i, 0, w/2+i, h-1);
        	g2d.drawLine(w/2-i, 0, w/2-i, h-1);
        }
        
        for(int i=100; i<h/2; i+=100) {
        	g2d.drawLine(0, h/2+i, w-1, h/2+i);
        	g2d.drawLine(0, h/2-i, w-1, h/2-i);
        }
        
        TextureLoader loader = new TextureLoader(textureImage, "RGB", 10);
        Texture texture = loader.getTexture();
        texture.setBoundaryModeT(2);
        return texture;
    }
    
    

    /**
     * Maps p1 to (0,0), p3 to (1,0), p2 to (0,1) and p4 to (1,1) wherever each corner appears in
     * the vertex order of updateCoords, so one copy of the texture spans the rectangle.
     */
    private void createTextureCoordinates() {
    	
       // 1
       m_TexCoords[0] = 0;
       m_TexCoords[1] = 0;
       
       // 2
       m_TexCoords[2] = 1;
       m_TexCoords[3] = 1;
       
       // 3
       m_TexCoords[4] = 1;
       m_TexCoords[5] = 0;
       
       // 4
       m_TexCoords[6] = 0;
       m_TexCoords[7] =0;
       
       // 5
       m_TexCoords[8] = 0;
       m_TexCoords[9] = 1;       
       
       // 6
       m_TexCoords[10] = 1;
       m_TexCoords[11] = 1;
       
       // 7
       m_TexCoords[12] = 0;
       m_TexCoords[13] = 0;
       
       // 8
       m_TexCoords[14] = 1;
       m_TexCoords[15] = 0;
       
       // 9
       m_TexCoords[16] = 1;
       m_TexCoords[17] = 1;
       
       // 10
       m_TexCoords[18] = 0;
       m_TexCoords[19] = 0;
       
       // 11
       m_TexCoords[20] =1;
       m_TexCoords[21] = 1;       
       
       // 12
       m_TexCoords[22] = 0;
       m_TexCoords[23] = 1;
        
    }
    

    private BranchGroup getBallBg(Point3d v, Color color) {

    	// Builds a marker of radius 1.5 centered at v, wrapped in its own BranchGroup for
    	// addPlanePoint to attach.
    	Sphere sphere = new Sphere(1.5f);
    	
    	Color3f color3f = new Color3f(color);
        Appearance sphereAppearance = ControlledShape3D.createAppearance(color3f.x, color3f.y, color3f.z);
        
        sphere.setCapability(19);
        sphere.setCapability(15);
        sphere.setAppearance(sphereAppearance);
    		

        Transform3D t = new Transform3D();
        t.setTranslation(new Vector3d(v.x, v.y, v.z));
        
        
        TransformGroup pointTransformGroup = new TransformGroup();
        pointTransformGroup.setCapability(18);
        pointTransformGroup.setCapability(14);
        pointTransformGroup.setCapability(12);
        pointTransformGroup.setCapability(13);
    	pointTransformGroup.setTransform(t);
    	pointTransformGroup.addChild(sphere);
    	
    	BranchGroup bg = new BranchGroup();
    	bg.setCapability(17);
    	bg.addChild(pointTransformGroup);

    	
    	return bg;
    }

	/**
	 * Returns the plane's trace on a slice as 2D segments. The corners go into voxel space, each
	 * half (p1,p4,p3 and p1,p2,p4) is cut by the slice plane through uc with normal ud, and each
	 * cut's endpoints are expressed on the uw and uh axes relative to uc, then scaled and offset.
	 * The result holds zero to two paths.
	 */
	public ArrayList<GeneralPath> getPlaneIntersection(RxVector3 uw, RxVector3 uh, RxVector3 ud, RxVector3 uc, int zSize, double voxelSize, double scale, double Xoffset, double Yoffset, Matrix4d head_orientation) {
		
		
		// A null head orientation is treated as the identity.
		if(head_orientation == null) {
    		head_orientation = new Matrix4d();
    		head_orientation.setIdentity();
    	}
    	
    	Matrix4d head_orientation_inv = new Matrix4d(head_orientation);
    	head_orientation_inv.invert();	    	
		
		
		Point3f p1 = getJ3DPointAsVoxelPoint(head_orientation_inv, m_p1, zSize, voxelSize);
		Point3f p2 = getJ3DPointAsVoxelPoint(head_orientation_inv, m_p2, zSize, voxelSize);
		Point3f p3 = getJ3DPointAsVoxelPoint(head_orientation_inv, m_p3, zSize, voxelSize);
		Point3f p4 = getJ3DPointAsVoxelPoint(head_orientation_inv, m_p4, zSize, voxelSize);
		

		
		Vector3f normal = new Vector3f((float) ud.x, (float) ud.y, (float) ud.z);
		normal.normalize();
		
		Vector3f unitw = new Vector3f((float) uw.x, (float) uw.y, (float) uw.z);
		unitw.normalize();
		
		Vector3f unith = new Vector3f((float) uh.x, (float) uh.y, (float) uh.z);
		unith.normalize();
		
		Point3f cornerf = new Point3f((float) uc.x, (float) uc.y, (float) uc.z);
		
		ArrayList<GeneralPath> paths= new ArrayList<GeneralPath>();

		Point3f u1 = new Point3f(); 
		Point3f u2 = new Point3f();
		
		Vector3f v1 = new Vector3f();
		Vector3f v2 = new Vector3f();
		

		// A nonzero result is treated as a cut, with its endpoints in u1 and u2.
		int inter = RxMathUtils.trianglePlaneIntersection(cornerf, normal, p1, p4, p3, u1, u2);

		if (inter != 0) {

			v1.x = u1.x;
			v1.y = u1.y;
			v1.z = u1.z;
			v1.sub(cornerf);

			// Dotting with the unit axes gives slice coordinates. Example: u1 minus uc = (3,4,0)
			// with uw=(1,0,0) and uh=(0,1,0) gives (3,4); with scale 2 and offsets 10 and 20 the
			// path starts at (16,28).
			float s1x = unitw.dot(v1);
			float s1y = unith.dot(v1);
			
			v2.x = u2.x;
			v2.y = u2.y;
			v2.z = u2.z;
			v2.sub(cornerf);

			float s2x = unitw.dot(v2);
			float s2y = unith.dot(v2);

			float le = (s1x - s2x)*(s1x - s2x) + (s1y - s2y)*(s1y - s2y);
			
			// The squared-length threshold of 0.0001 drops cuts shorter than 0.01, such as a
			// triangle touching the slice at a single point.
			if (le > 0.0001) {
				GeneralPath gp = new GeneralPath();
				gp.moveTo(s1x * scale + Xoffset, s1y * scale + Yoffset);
				gp.lineTo(s2x * scale + Xoffset, s2y * scale + Yoffset);
				paths.add(gp);
			}
		}

		// The second half reuses u1, u2, v1 and v2, which is safe because the first half's values
		// are already consumed.
		inter = RxMathUtils.trianglePlaneIntersection(cornerf, normal, p1, p2, p4, u1, u2);

		
		if (inter != 0) {
			
			v1.x = u1.x;
			v1.y = u1.y;
			v1.z = u1.z;
			v1.sub(cornerf);

			float s1x = unitw.dot(v1);
			float s1y = unith.dot(v1);
			
			v2.x = u2.x;
			v2.y = u2.y;
			v2.z = u2.z;
			v2.sub(cornerf);

			float s2x = unitw.dot(v2);
			float s2y = unith.dot(v2);

			float le = (s1x - s2x)*(s1x - s2x) + (s1y - s2y)*(s1y - s2y);
			
			if (le > 0.0001) {
				GeneralPath gp = new GeneralPath();
				gp.moveTo(s1x * scale + Xoffset, s1y * scale + Yoffset);
				gp.lineTo(s2x * scale + Xoffset, s2y * scale + Yoffset);
				paths.add(gp);
			}		
		}

		return paths;    	
	}
	
	public Point3f getJ3DPointAsVoxelPoint(Matrix4d head_orientation_inv, Vector3d j3dPoint, int zSize, double voxelSize) {
		
		// Undoes the head orientation (Point3f transforms include translation), divides by the
		// voxel size and flips z against zSize. Example: identity orientation, voxel size 0.2 and
		// zSize 400 turn (10,20,30) into (50,100,150), and then z becomes 250.
		Point3f voxelPoint = new Point3f(j3dPoint);
		
		head_orientation_inv.transform(voxelPoint);
		voxelPoint.scale((float) (1.0 / voxelSize));
		voxelPoint.z = zSize - voxelPoint.z;
		
		return voxelPoint;
	}	
	
	
	public static int getImageAttribTypeForPlaneColor(int planeType) {
		
		// Types without an entry, such as TYPE_GENERAL_PLANE or TYPE_SURGERY_AUTO_CUTTING_PLANE,
		// log a warning and return -1.
		Integer attribType = planeColorAttribMap_.get(planeType);
		
		if(attribType == null) {
			
			RxLogWriter.LOG.warn("Image attrib type for plane color does not exist for plane type " + planeType);
			
			return -1;
		}
		
		return attribType;
	}		
	
}
