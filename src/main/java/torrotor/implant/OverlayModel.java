/*
 * Keeps the state shared by planned 3D overlay objects, such as axis control points, color, axis
 * rotation and scales, and voxelized data, and turns it into 2D outlines for slice views.
 * Realistic projections first call updateVoxelFile. They then chain the view-plane,
 * overlay-in-world and voxel-offset matrices into a map from the view to the voxel block, measure
 * the block's box in view or spline coordinates, and hand both to an Implant2D. Without voxel
 * data, outlines come from a cylinder between the first two control points, traced by sampling z
 * columns along a cross-section or along the panoramic spline. Results are kept per module key and
 * slice key in m_2DCaches, and a rotation change clears both the 2D and 3D caches.
 */
package torrotor.implant;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RxBranchGroup;
import torrotor.ui.CubeOrientation;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.math.Shape3DCalculationCache;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.VoxelFileReader;
import sellemex.types_3d.RotationMatrix;

public abstract class OverlayModel {

   /**
    * View type codes used as the type argument of the projection methods; the realistic paths pass
    * PANORAMIC, SECTIONAL or PLANE to Implant2D.setRealisticParameters.
    */
   public static final int ALL = 0;
   public static final int PANORAMIC = 1;
   public static final int SECTIONAL = 2;
   public static final int SECTIONAL_TMJ = 3;
   public static final int AXIAL = 4;
   public static final int PLANE = AXIAL; // Same value as AXIAL.

   public abstract int getId();

   public enum OverlayType 
   {
      SURFACE_OVERLAY, IMPLANT, ABUTMENT, SLEEVE
   };

   public abstract OverlayType getOverlayType();
   
   /**
    * One decimal place, e.g. 3.46 formats as "3.5".
    */
   protected DecimalFormat m_ValueFormat = new DecimalFormat("0.0");

   public Point3d m_Difference;

   public abstract int getSurfaceModelDataPosition();
   public abstract String getSourceFile();
   public abstract Shape3D get3DShape();
   public abstract OverlayShape3D getRenderedShape();
   public abstract void setColor(Color col);
   public abstract boolean isRealistic();
   public abstract boolean isLocked();
   public abstract boolean canHaveExtension();
   public abstract boolean canHaveSafetyArea();
   public abstract double getCylinderDiameter();
   
   public abstract double getRealLength_mm();
   
   public abstract double getDisplayDiameter_mm();

   public abstract double getlength_mm();
   
   public abstract boolean isDentalModel();
   public boolean isSegmentedObject() { return false; }
   public boolean isSurgiGuide() { return false; }
   public abstract boolean isSegmentedTooth();
   public abstract boolean isToothNavigationInfo();
   
   public abstract boolean extensionVisible();
   public abstract boolean isVisible();
   public abstract boolean safetyAreaVisible();

   public abstract LinkedList<Point3d> getCtrlPoints();
   public abstract double getCentricViewWidth();
   public abstract double getCentricViewHeight();

   public boolean isSleeve() { return false; }


   public abstract double getControlPointDistance();

   /**
    * The range grows with the cylinder diameter at 0.45 per unit but never drops below 10: a
    * diameter of 40 gives max(10, 18) = 18, a diameter of 8 gives max(10, 3.6) = 10.
    */
   public double getControlPointViewRange() {
      return Math.max(10.0, this.getCylinderDiameter() * 0.45);
   }

   public boolean isCentricModel() { return false; }

   /** Current rotation around Z-axis */
   protected double m_AxisRotation = 0.0;

   /**
    * Color defined with Color-dialog.
    */
   protected Color m_Color;

   protected double m_PixelSize = 1; // default pixel size

   protected ImplantPlanModel m_PlanController;

   public void setImplantPlanModel(ImplantPlanModel planController) {
      this.m_PlanController = planController;
   }

   /**
    * The projection and cut-line code reads entries 0 and 1 as the two ends of the object's axis,
    * so at least two points must be present before a projection is requested.
    */
   protected LinkedList<Point3d> m_CtrlPoints;

   /**
    * With a rotation set, the points go through the orientation's unrotation; otherwise the result
    * is a point-by-point copy, so editing it never moves the stored control points.
    */
   public LinkedList<Point3d> getRotatedCtrlPoints(CubeOrientation orientation) {
      LinkedList<Point3d> rotatedCtrlPoints = null;
      if (orientation.rotationSet()) {
         rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
      } else {
         rotatedCtrlPoints = SurfaceOverlayModelTools.copy(m_CtrlPoints);
      }
      return rotatedCtrlPoints;
   }


   /**
    * 2D projection caches by module key and slice key. The cache is cleared
    * when axis rotation changes.
    */
   protected HashMap<String, HashMap<String, Implant2D>> m_2DCaches = new HashMap<String, HashMap<String, Implant2D>>();


   /**
    * Implant voxel size
    */
   protected int m_XSize = 0;
   protected int m_YSize = 0;
   protected int m_ZSize = 0;
   
   /**
    * The X and Y sizes become the dimensions of new plane and plane-cylinder Implant2D objects.
    * The Z size becomes the row count of cross-section and panoramic ones and the range passed to
    * the overlay transform in the plane case.
    */
   public void setDataDimensions(int x, int y, int z)
   {
      m_XSize =x;
      m_YSize =y;
      m_ZSize =z;
   }

   /**
    * Entry i holds 1 << i, so m_MASK[3] is 0x08; a byte b has bit i set when (b & m_MASK[i]) != 0.
    */
   final static int[] m_MASK =
   { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };

   protected IVoxelSource m_VoxelSource;

   /**
    * Always replaces any existing source with a new VoxelFileReader; the debug line only records
    * whether one existed before, and the previous source is dropped.
    */
   protected void initVoxelSource() {
      RxLogWriter.LOG.debug("ImplantModel.initVoxelSource(): exists? " + (m_VoxelSource != null));
      m_VoxelSource = new VoxelFileReader();
   }

   /**
    * Voxel data.
    */
   protected byte[] m_VoxelData;

   /**
    * Library ID.
    */
   protected int m_CurrentLibId = 0;

   /**
    * Flag that indicates that realistic shape is generated/being generated.
    * Shared between 2D and 3D shape generation.
    */
   protected boolean m_IsGenerated = false;

   /**
    * Flag that indicates a realistic generic object.
    */
   protected boolean m_RealisticGeneric = false;

   private boolean m_IsCrown = false;

   public boolean isGenericCrown() {
      return false;
   }

   public boolean isImportedCrown() {
      return false;
   }

   public boolean isRealisticGeneric() {
      return false;
   }

   /**
    * STL shape for 3D rendering.
    */
   public STLObjectJ3D m_STLObject;

   /**
    * The current scale values of implant's axis.
    */
   protected double[] m_AxisScales = { 1.0, 1.0, 1.0 };

   /**
    * Flag that says if object can be scaled or not.
    */
   protected boolean m_CanScale = false;

   /**
    * Scale used when voxelizing the realistic object.
    */
   protected float m_VoxelizingScale;

   /**
    * Starts non-null, but flushSTLRendCache sets it to null, so getShape3DCalcCache may return
    * null until setShape3DCalcCache supplies a new one.
    */
   private Shape3DCalculationCache m_Shape3DCalcCache = new Shape3DCalculationCache();

   private DecimalFormat m_SixDigitFormat;

   protected Shape3D m_Shape3D;

   protected OverlayShape3D m_ImplantShape;

   protected RxBranchGroup m_BranchGroup;

   protected RxBranchGroup m_BranchGroupSurgery;

   protected ControlledOverlay3D m_ControlledOverlay3D;

   protected ControlledOverlay3D m_ControlledOverlay3DSurgery;

   /**
    * Create a zero implant with no control point locations.
    */
   public OverlayModel(double pixelSize) {
      // Only the pixel size is set; control points, color, voxel source and sizes stay null or
      // zero until subclasses or setters fill them, and the projection methods read them without
      // further checks.
      m_PixelSize = pixelSize;
   }

   public boolean isImplant() {
      return false;
   }

   public boolean isAbutment() {
      return false;
   }

   /**
    * get2DCrossSecRealisticProjection returns null when this is false, instead of an Implant2D.
    */
   protected abstract boolean  isVoxelized();
   
   /**
    * Returns the live array, not a copy, so writes by the caller change the scales that
    * get2DHURealisticProjection and subclasses read.
    */
   public double[] getAxisScales() {
      return m_AxisScales;
   }

   /**
    * Get distance between two points.
    * 
    * @param p1
    *           point 1
    * @param p2
    *           point 2
    * @return distance between two points powered by two
    */
   protected double distPow2(Point3d p1, Point3d p2) {
      // Squared distance avoids a square root; the cut-line scans compare it with maxHypo, which
      // is also squared, and take the root only for samples that pass. Example: (0,0,0) to (1,2,2)
      // gives 1+4+4 = 9.
      double diff_X = p1.x - p2.x;
      double diff_Y = p1.y - p2.y;
      double diff_Z = p1.z - p2.z;
      return ((diff_X * diff_X) + (diff_Y * diff_Y) + (diff_Z * diff_Z));
   }

   /**
    * Pow2 from given x,y,z.
    * 
    * @param x1
    * @param y1
    * @param z1
    * @param x2
    * @param y2
    * @param z2
    * @return squared distance between the two points
    */
   protected double distPow2(double x1, double y1, double z1, double x2, double y2, double z2) {
      double diff_X = x1 - x2;
      double diff_Y = y1 - y2;
      double diff_Z = z1 - z2;
      return ((diff_X * diff_X) + (diff_Y * diff_Y) + (diff_Z * diff_Z));
   }

   /**
    * Make key that is used in caching and is passed for implants 2D- and
    * 3D-implant objects.
    * 
    * @param slice
    *           slice number
    * @param thickness
    *           thickness
    * @return string key
    */
   public String makeKey(int slice, int thickness) {
      // Slice 12 with thickness 3 yields "12-3"; keys of this form serve as the inner keys of
      // m_2DCaches under a module key.
      String key = String.format("%d-%d", slice, thickness);
      return key;
   }

   /**
    * Join the upper strip and the reversed lower strip into one outline,
    * skipping null points.
    * 
    * @param upper
    * @param lower
    * @param points_added
    * @return
    */
   protected Vector<Point2d> optimize(Vector<Point2d> upper, Vector<Point2d> lower, int points_added) {

      // points_added is only the initial capacity. The upper strip is taken in order and the lower
      // strip backwards, so [u0,u1,u2] and [l0,l1,l2] become u0,u1,u2,l2,l1,l0, a closed walk
      // along one edge and back along the other. Null entries are skipped in both strips.
      Vector<Point2d> tmp1 = new Vector<Point2d>(points_added);
      for (int i = 0; i < upper.size(); ++i) {
         Point2d p = upper.get(i);
         if (p != null) {
            tmp1.add(p);
         }
      }

      for (int i = lower.size() - 1; i >= 0; --i) {
         Point2d p = lower.get(i);
         if (p != null) {
            tmp1.add(p);
         }
      }

      return tmp1;
   }

   /**
    * Get 2D plane implant projection and set it to given implant 2D, if it is
    * not null.
    * 
    * @param orientation
    *           camera lookAt orientation i.e. view orientation
    * @param moduleKey
    *           module key of the view
    * @param slice
    *           slice number
    * @param implant2D
    *           implant 2D object, can be null
    * @param type
    *           projection type
    * @return
    */
   public Implant2D get2DPlaneRealisticProjection(CubeOrientation orientation, String moduleKey, int slice,
         Implant2D implant2D, int type) {

      try {
         // A caller may pass a cached Implant2D to refill it; a new one is sized m_XSize by
         // m_YSize with -1 as depth.
         if (implant2D == null) {
            implant2D = new Implant2D(m_Color, getId(), true, m_CanScale, type, moduleKey, null);
            implant2D.setDataDimensions(m_XSize, m_YSize, -1);
         }

         if (m_CtrlPoints != null) {
            // Both axis ends are unrotated with the rotation of this module key, so the 2D control
            // points line up with the rotated slice; m_CtrlPoints needs at least two entries here.
            Point3d rotCtrlPnt1 = orientation.getRotationMatrix(moduleKey).unrotatePnt(m_CtrlPoints.get(0));
            Point3d rotCtrlPnt2 = orientation.getRotationMatrix(moduleKey).unrotatePnt(m_CtrlPoints.get(1));

            Vector<PointProjection> projections = new Vector<PointProjection>();
            PointProjection p1 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);
            PointProjection p2 = new PointProjection(1, 8, PointProjection.CIRCLE, 10);

            p1.set(rotCtrlPnt1.x, rotCtrlPnt1.y, rotCtrlPnt1.z);
            p2.set(rotCtrlPnt2.x, rotCtrlPnt2.y, rotCtrlPnt2.z);

            p1.setVisible(true);
            projections.add(p1);
            p2.setVisible(true);
            projections.add(p2);
            implant2D.setCtrlPoints(projections);
         }
         

         // updateVoxelFile must run before m_VoxelData and m_VoxelSource are read; when it leaves
         // no voxel data, the Implant2D is returned carrying only its control points.
         updateVoxelFile();
         if (m_VoxelData == null) {
            return implant2D;
         }

         // Maps coordinates on this slice's plane into world coordinates.
         Matrix4d planeTfx = orientation.getPlaneInWorldTfx(moduleKey, slice);

         // Translation-only matrix built from the voxelizing offsets, each divided by m_PixelSize;
         // its inverse IbInIv removes that offset.
         Matrix4d voxelOffset = new Matrix4d();
         voxelOffset.setIdentity();
         voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
         voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
         voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;

         Matrix4d IbInIv = new Matrix4d(voxelOffset);
         IbInIv.invert();

         // WInIb is the inverse of the overlay-in-world transform, taking world coordinates into
         // the overlay's own frame; here m_ZSize is the range and reversed is false.
         Matrix4d implantTfx = getOverlayInWorldTransformMatrix(m_ZSize, false, orientation.getRotationMatrix());
         Matrix4d WInIb = new Matrix4d(implantTfx);
         WInIb.invert();

         Matrix4d AInIv = new Matrix4d();
         // Matrix4d.mul(a, b) sets this to a*b, so AInIv = IbInIv * WInIb * planeTfx: a plane
         // point goes to world, then into the overlay frame, then is shifted by the voxel offset
         // into voxel-block coordinates. Changing the order of the products changes the mapping.
         AInIv.mul(IbInIv, WInIb);
         AInIv.mul(AInIv, planeTfx);

         // Voxel counts are divided by m_VoxelizingScale to give world extents; with scale 2, a
         // block 40 voxels wide spans 20 units.
         double impVoxScaleToWorldScale = 1.0 / m_VoxelizingScale;

         double[] minB = new double[3];
         double[] maxB = new double[3];
         // Fills minB and maxB with the block's extent in plane coordinates;
         // setRealisticParameters receives these together with AInIv.
         calculateBoundingBox(impVoxScaleToWorldScale, AInIv, minB, maxB);

         // The spline-related arguments are null here; only the panoramic path supplies them.
         implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, AInIv, m_VoxelizingScale,
               OverlayModel.PLANE);
            
         implant2D.setColor(m_Color);
         return implant2D;

      } catch (Exception e) {
         // Any exception is logged, and the Implant2D, possibly only partly filled, is still
         // returned.
         RxLogWriter.LOG.catching(e);
      }
      return implant2D;

   }
   
   /**
    * Outline without voxel data: the slice plane is cut by a cylinder whose axis runs between the
    * first two control points as stored, not unrotated, and whose radius is half of
    * getCylinderDiameter. A new Implant2D is built on every call, and m_CtrlPoints must hold at
    * least two points.
    */
   public Implant2D get2DPlaneCylinderProjection(String moduleKey, CubeOrientation orientation, int slice, int type) {
      // plane holds the corner and the unit width and height vectors of this slice.
      RxVector3[] plane = orientation.getPlane(moduleKey, slice);
      RxVector3 corner =         plane[0];
      RxVector3 unitWidth =      plane[1];
      RxVector3 unitHeight =     plane[2];
      
      // Width and height come from the view direction of the module key and are passed on to the
      // intersection together with the plane vectors.
      int width=orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
      int height=orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));
      
      String cachekey=String.valueOf(slice);


      Point3d rotCtrlPnt1 = m_CtrlPoints.get(0);
      Point3d rotCtrlPnt2 = m_CtrlPoints.get(1);
      
      double diam=getCylinderDiameter();

      Implant2D implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, type, moduleKey, null);
      implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);
      
      // Diameter 6 gives a radius of 3; the intersection points are added straight to the new
      // object.
      implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width,  0, height, rotCtrlPnt1, rotCtrlPnt2, diam*.5,false));
      
      return implantSet2D;
   }

   /*
    * This does not clear implant2D cache !!!
    */
   public void updateMovementMatrix(Matrix4d matrix) {
   }

   /*
    * This does not clear implant2D cache !!!
    */
   public void updateSurgeryScrewMatrix(Matrix4d matrix) {
   }

   /**
    * Realistic outline on a cross-sectional plane given by a corner and unit vectors. Unlike the
    * plane variant, it takes the rotation matrix directly and uses rangeMax both for the plane
    * transform and for the overlay transform.
    */
   public Implant2D get2DCrossSecRealisticProjection(RxVector3 corner, RxVector3 unitWidth, RxVector3 unitHeight, int rangeMax,
         int width, Implant2D implant2D, RotationMatrix rotationMatrix, int type) {
      
      // Nothing to project without voxelized data.
      if (!isVoxelized()) {
         return null;
      }
      
      
      try {
         if (implant2D == null) {
            // A new object is sized width by m_ZSize.
            implant2D = new Implant2D(m_Color, getId(), true, m_CanScale, type, "CC", null);
            implant2D.setDataDimensions(width, m_ZSize, -1);
         }
         
         // As in the plane case, voxel data must be loaded before the voxel source is read;
         // without it the Implant2D comes back without a realistic shape.
         updateVoxelFile();
         if (m_VoxelData == null) {
            return implant2D;
         }
   
         // Same chain as the plane case: CInIv = IbInIv * WInIb * crossSecTfx, mapping
         // cross-section coordinates into voxel-block coordinates.
         Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);
   
         Matrix4d voxelOffset = new Matrix4d();
         voxelOffset.setIdentity();
         voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
         voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
         voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;
         Matrix4d IbInIv = new Matrix4d(voxelOffset);
         IbInIv.invert();
         Matrix4d implantTfx = getOverlayInWorldTransformMatrix(rangeMax, false, rotationMatrix);
         Matrix4d WInIb = new Matrix4d(implantTfx);
         WInIb.invert();
         Matrix4d CInIv = new Matrix4d();
         CInIv.mul(IbInIv, WInIb);
         CInIv.mul(CInIv, crossSecTfx);
   
         double impVoxScaleToWorldScale = 1.0 / m_VoxelizingScale;
   
         double[] minB = new double[3];
         double[] maxB = new double[3];
         calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);
   
         
         // Passes SECTIONAL and no spline data.
         implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, CInIv, m_VoxelizingScale, OverlayModel.SECTIONAL);
         implant2D.setColor(m_Color);
         return implant2D;
   
      } catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      return implant2D;
   }
   
   /**
    * Realistic outline for a panoramic view whose columns follow splinePnts. No plane matrix is
    * used; the bounding boxes are taken in world coordinates and in the local frame of one spline
    * position, and Implant2D receives the spline itself.
    */
   protected Implant2D get2DPanoramicRealisticProjection(ArrayList<RxVector3[]> splinePnts, 
         int rangeMax, Implant2D implantP2D, CubeOrientation orientation, int type) {

      try {
         if (implantP2D == null) {
            implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale, type, "CP", null);
            // One column per spline position and m_ZSize rows.
            implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);
         }
         
         
         updateVoxelFile();
         if (m_VoxelData == null) {
            return implantP2D;
         }
   
         Matrix4d voxelOffset = new Matrix4d();
         voxelOffset.setIdentity();
         voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
         voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
         voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;
         Matrix4d IbInIv = new Matrix4d(voxelOffset);
         IbInIv.invert();
         // reversed is true here, unlike the plane and cross-section cases, and the orientation's
         // rotation matrix is passed through.
         Matrix4d implantTfx = getOverlayInWorldTransformMatrix(rangeMax, true, orientation.getRotationMatrix());
         Matrix4d WInIb = new Matrix4d(implantTfx);
         WInIb.invert();
         Matrix4d WorldInIv = new Matrix4d();
         // WorldInIv = IbInIv * WInIb takes world points into voxel-block coordinates; its inverse
         // IvInWorld places the block in world.
         WorldInIv.mul(IbInIv, WInIb);
   
         Matrix4d IvInWorld = new Matrix4d(WorldInIv);
         IvInWorld.invert();
   
         Transform3D implantInWorldTfx = new Transform3D();
         implantInWorldTfx.set(IvInWorld);
   
         double impVoxScaleToWorldScale = 1.0 / m_VoxelizingScale;
   
         double[] minB = new double[3];
         double[] maxB = new double[3];
         // World-space extent of the voxel block, its sizes scaled by 1 / m_VoxelizingScale.
         calculatePanoramicBoundingBox(impVoxScaleToWorldScale, IvInWorld, minB, maxB);
   
         double[] minY = new double[3];
         double[] maxY = new double[3];
         // The limits are measured in the frame of spline entry 1, so splinePnts must hold at
         // least two positions, each with at least three vectors.
         getImplantLimitsForSplinePosition(splinePnts.get(1), IvInWorld, impVoxScaleToWorldScale, rangeMax, minY, maxY);   
   
         // Matrix4d.mul(double) scales every element in place. This happens after IvInWorld was
         // copied and both boxes were computed, so those used the unscaled matrix; moving this
         // line earlier would change IvInWorld and both boxes.
         WorldInIv.mul(m_VoxelizingScale);
   
         implantP2D.setRealisticParameters(m_VoxelSource, minB, maxB, minY, maxY, splinePnts, WorldInIv, m_VoxelizingScale, OverlayModel.PANORAMIC);
         implantP2D.setColor(m_Color);
            
         return implantP2D;

      } catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      return implantP2D;

   }
   
   
   
   /**
    * Has the side effect of calling updateVoxelFile, so asking whether data is missing may load
    * it.
    */
   public boolean dataIsMissing() {
      updateVoxelFile();
      if(m_VoxelData == null)
      {
         return true;
      }
      return false;
   }
   /**
    * Every projection calls this and reads m_VoxelSource only when m_VoxelData is non-null
    * afterwards, so an implementation that loads data has to leave both fields in step.
    */
   public abstract void updateVoxelFile();

   /**
    * Overlay-to-world matrix that the realistic projections invert; rangeMax, reversed and the
    * rotation matrix are passed through unchanged from each caller.
    */
   protected abstract Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean reversed, RotationMatrix rotationMatrix);
   
   /**
    * Calculate 2D crossectional realistic projection for implant.
    * 
    * @param corner
    * @param unitWidth
    * @param unitHeight
    * @param rangeMax
    * @param width
    * @param implant2D
    * @param orientation
    * @return
    */
   public Implant2D get2DHURealisticProjection(RxVector3 corner, RxVector3 unitWidth, RxVector3 unitHeight, int rangeMax,
         int width, Implant2D implant2D,CubeOrientation orientation) {
      // Unlike the cross-section variant, missing voxel data falls back to a cylinder outline
      // rather than returning an Implant2D without shape.
      try {
         if (implant2D == null) {
            implant2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, "CC", null);
            implant2D.setDataDimensions(width, m_ZSize, -1);
         }
         updateVoxelFile();

         if (m_VoxelData == null) {
            // Without voxel data, intersect the plane with the control point cylinder.
            double diam=getDisplayDiameter_mm()*m_PixelSize*Math.max(m_AxisScales[0],m_AxisScales[1]);
   
            LinkedList<Point3d> rotatedCtrlPoints=null;
            // Same choice as getRotatedCtrlPoints: unrotated when the orientation has a rotation,
            // copied otherwise, so m_CtrlPoints itself is never changed.
            if (orientation.rotationSet()) {
               rotatedCtrlPoints=orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
            } else {
               rotatedCtrlPoints=SurfaceOverlayModelTools.copy(m_CtrlPoints);
            }
            
            Point3d pnt1=rotatedCtrlPoints.get(0);
            Point3d pnt2=rotatedCtrlPoints.get(1);
      
            // diam is the display diameter times m_PixelSize times the larger of the X and Y axis
            // scales, e.g. 4 * 0.25 * max(1.0, 1.2) = 1.2, and the cylinder radius is half of it,
            // 0.6; rangeMax bounds the plane's height.
            implant2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width,  0, rangeMax, pnt1, pnt2, diam*.5,false));
      
            return implant2D;
         }
   
         // reversed is true, as in the panoramic path; the rest of the chain is the same CInIv =
         // IbInIv * WInIb * crossSecTfx used by get2DCrossSecRealisticProjection.
         Matrix4d implantTfx = getOverlayInWorldTransformMatrix(rangeMax, true, orientation.getRotationMatrix());
         Matrix4d crossSecTfx = CubeOrientation.getPlaneInWorldTfx(corner, unitWidth, unitHeight, rangeMax);
   
         Matrix4d voxelOffset = new Matrix4d();
         voxelOffset.setIdentity();
         voxelOffset.m03 = m_VoxelSource.getVoxelizingOffsetX() / m_PixelSize;
         voxelOffset.m13 = m_VoxelSource.getVoxelizingOffsetY() / m_PixelSize;
         voxelOffset.m23 = m_VoxelSource.getVoxelizingOffsetZ() / m_PixelSize;
         Matrix4d IbInIv = new Matrix4d(voxelOffset);
         IbInIv.invert();
         Matrix4d WInIb = new Matrix4d(implantTfx);
         WInIb.invert();
         Matrix4d CInIv = new Matrix4d();
         CInIv.mul(IbInIv, WInIb);
         CInIv.mul(CInIv, crossSecTfx);
   
         double impVoxScaleToWorldScale = 1.0 / m_VoxelizingScale;
   
         double[] minB = new double[3];
         double[] maxB = new double[3];
         calculateBoundingBox(impVoxScaleToWorldScale, CInIv, minB, maxB);
   
         implant2D.setRealisticParameters(m_VoxelSource, minB, maxB, null, null, null, CInIv, m_VoxelizingScale, OverlayModel.SECTIONAL);            
         return implant2D;
      } catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      return implant2D;

   }

   /**
    * Deep copy: each point is a new Point3d, so editing the copy leaves the source list untouched.
    * A null list throws.
    */
   public LinkedList<Point3d> copy(LinkedList<Point3d> points) {
      LinkedList<Point3d> cpoints = new LinkedList<Point3d>();
      for (Point3d p : points) {
         cpoints.add(new Point3d(p.x, p.y, p.z));
      }
      return cpoints;
   }

   /**
    * Calculates implant limits for panoramic. Implant is rotated to 3D spline
    * and then they are transformed to local coordinates. Min and max arrays are
    * updated with max and min values.
    * 
    * @param position
    *           spline position vectors
    * @param IvInWorld
    * @param impVoxScaleToWorldScale
    * @param rangeMax
    * @param min
    *           output min values
    * @param max
    *           output max values
    */
   protected void getImplantLimitsForSplinePosition(RxVector3[] position, Matrix4d IvInWorld,
         double impVoxScaleToWorldScale, int rangeMax, double[] min, double[] max) {
      // Builds a local frame at the spline position: x points from position[0] to position[1] and
      // y from position[0] to position[2], each normalized, with their z component negated to
      // match the flipped origin below.
      RxVector3 xVec = position[1];
      xVec = xVec.sub(position[0]);
      xVec = xVec.scale(1.0 / xVec.len());
      xVec.z = -xVec.z;

      RxVector3 yVec = position[2];
      yVec = yVec.sub(position[0]);
      yVec = yVec.scale(1.0 / yVec.len());
      yVec.z = -yVec.z;

      // The three vectors become the columns of the rotation part, and position[0] becomes the
      // translation column.
      RxVector3 zVec = RxVector3.crossProduct(xVec, yVec);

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

      firstPntMatrix.m03 = position[0].x;
      firstPntMatrix.m13 = position[0].y;
      // The origin's z is flipped inside the range: with rangeMax 400, a position at z 100 becomes
      // 299.
      firstPntMatrix.m23 = rangeMax - position[0].z - 1.0;

      // Inverting turns the local-to-world frame into world-to-local; multiplying by IvInWorld
      // then takes voxel-block points straight into this local frame, where the box is measured.
      firstPntMatrix.invert();
      firstPntMatrix.mul(firstPntMatrix, IvInWorld);

      calculatePanoramicBoundingBox(impVoxScaleToWorldScale, firstPntMatrix, min, max);
   }

   /**
    * Calculate bounding box for panoramic image.
    * 
    * @param voxScaleToWorldScale
    * @param OvInReference
    * @param minB
    * @param maxB
    */
   protected void calculatePanoramicBoundingBox(double voxScaleToWorldScale, Matrix4d OvInReference, double[] minB,
         double[] maxB) {
      // Unlike calculateBoundingBox, the given matrix is applied as is, without inversion, so
      // callers pass a block-to-reference matrix.
      Transform3D implantInReferenceTfx = new Transform3D();
      implantInReferenceTfx.set(OvInReference);

      int voxSizeX = m_VoxelSource.getSizeX();
      int voxSizeY = m_VoxelSource.getSizeY();
      int voxSizeZ = m_VoxelSource.getSizeZ();

      // The eight corners of the voxel block with sizes scaled by voxScaleToWorldScale; a 40x40x80
      // block at factor 0.5 spans 20x20x40.
      Point3d bb000 = new Point3d(0, 0, 0);
      Point3d bb001 = new Point3d(0, 0, voxSizeZ * voxScaleToWorldScale);
      Point3d bb010 = new Point3d(0, voxSizeY * voxScaleToWorldScale, 0);
      Point3d bb011 = new Point3d(0, voxSizeY * voxScaleToWorldScale, voxSizeZ * voxScaleToWorldScale);
      Point3d bb100 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, 0);
      Point3d bb101 = new Point3d(voxSizeX * voxScaleToWorldScale, 0, voxSizeZ * voxScaleToWorldScale);
      Point3d bb110 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, 0);
      Point3d bb111 = new Point3d(voxSizeX * voxScaleToWorldScale, voxSizeY * voxScaleToWorldScale, voxSizeZ
            * voxScaleToWorldScale);
      Point3d[] points =
      { bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111 };

      for (int i = 0; i < points.length; ++i) {
         implantInReferenceTfx.transform(points[i]);
      }

      // The minimum starts at 9999999.0 and the maximum at 0.0, so a reported maximum is never
      // below 0.
      for (int i = 0; i < 3; ++i) {
         minB[i] = 9999999.0;
         maxB[i] = 0.0;
      }

      // Each axis is tracked independently, so the result is the axis-aligned box around the
      // transformed corners, not the rotated block itself.
      for (int i = 0; i < points.length; ++i) {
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

   

   /** Calculate bluntended bounding box
    * 
    * @param minB
    * @param maxB
    */
   protected void calculateBoundingBox(double impVoxScaleToWorldScale, Matrix4d AInIv, double[] minB, double[] maxB) {
      // AInIv maps the view into voxel-block coordinates, so it is inverted here to send the block
      // corners into view coordinates.
      Matrix4d IvInA = new Matrix4d(AInIv);
      IvInA.invert();

      Transform3D implantInAxialTfx = new Transform3D();
      implantInAxialTfx.set(IvInA);

      // Same corner enumeration, scaling and min/max scan as calculatePanoramicBoundingBox, with
      // the same starting values.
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
      Point3d bb111 = new Point3d(impVoxSizeX * impVoxScaleToWorldScale, impVoxSizeY * impVoxScaleToWorldScale,
            impVoxSizeZ * impVoxScaleToWorldScale);
      Point3d[] points =
      { bb000, bb001, bb010, bb011, bb100, bb101, bb110, bb111 };

      for (int i = 0; i < points.length; ++i) {
         implantInAxialTfx.transform(points[i]);
      }

      for (int i = 0; i < 3; ++i) {
         minB[i] = 9999999.0;
         maxB[i] = 0.0;
      }

      for (int i = 0; i < points.length; ++i) {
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

   public void setShape3DCalcCache(Shape3DCalculationCache shape3DCalcCache) {
      this.m_Shape3DCalcCache = shape3DCalcCache;
   }

   public Shape3DCalculationCache getShape3DCalcCache() {
      return this.m_Shape3DCalcCache;
   }

   /**
    * Drop the shape calculation cache.
    */
   public void flushSTLRendCache() {
      // After this call the getter returns null until a cache is set again; emptyAll2DCache calls
      // this.
      m_Shape3DCalcCache = null;
   }

   public IVoxelSource getVoxelSource() {
      return m_VoxelSource;
   }

   // Works well only if cutlines are almost at xy or yz -plane i.e. have very
   // small z values.
   public Vector<Vector<Point2d>> get2DCrossSecCylinderCutLines(RxVector3 corner, RxVector3 unitWidth, int width,
         Point3d rotEndPnt1, Point3d rotEndPnt2, double diam, boolean denceSearch) {
      // Traces the cylinder between rotEndPnt1 and rotEndPnt2 on a cross-section. For each step
      // along unitWidth from corner, it scans world z upward and downward for the first sample
      // near the cylinder wall or an end cap, then joins the hits of consecutive columns into
      // closed outlines, one per connected run.
      RxVector3 v1 =    new RxVector3(rotEndPnt1.x, rotEndPnt1.y, rotEndPnt1.z);
      RxVector3 v2 =    new RxVector3(rotEndPnt2.x, rotEndPnt2.y, rotEndPnt2.z);

      RxVector3 n1=new RxVector3(v1);
      RxVector3 n2=new RxVector3(v2);
      
      // n1 is the unit axis direction from end 2 toward end 1, and n2 the opposite; coincident
      // ends give zero length and NaN components.
      n1=n1.sub(v2);
      n1=n1.scale(1/n1.len());
      
      n2=n2.sub(v1);
      n2=n2.scale(1/n2.len());
      
      // t1 and t2 complete plane equations: n1·p + t1 is the signed distance of p from the plane
      // through end 1 perpendicular to the axis, and n2·p + t2 the same for end 2.
      double t1 =-n1.x*v1.x-n1.y*v1.y-n1.z*v1.z;
      double t2 =-n2.x*v2.x-n2.y*v2.y-n2.z*v2.z;
      
      // The search box is the ends' extent widened by the truncated diameter on every side; for
      // ends at x 10.7 and 30.2 with diam 6.5, x runs from 10-6 = 4 to 30+6 = 36.
      int minX = (int) Math.min(rotEndPnt1.x, rotEndPnt2.x) - (int) diam;
      int maxX = (int) Math.max(rotEndPnt1.x, rotEndPnt2.x) + (int) diam;

      int minY = (int) Math.min(rotEndPnt1.y, rotEndPnt2.y) - (int) diam;
      int maxY = (int) Math.max(rotEndPnt1.y, rotEndPnt2.y) + (int) diam;

      int minZ = (int) Math.min(rotEndPnt1.z, rotEndPnt2.z) - (int) diam;
      int maxZ = (int) Math.max(rotEndPnt1.z, rotEndPnt2.z) + (int) diam;

      double d1 = rotEndPnt1.distance(rotEndPnt2);
      
      // Area of the triangle where surface point belongs. Area is calculated
      // using Heron's formula
      double A = 0.25 * diam * d1;
      // A is half of d1 times the radius, the area of a triangle whose apex lies on the cylinder
      // wall. A triangle with its apex at distance h from the axis has area 0.5*d1*h, so A - a
      // falls in (0, limit] when h lies within about 0.4995 inside the wall. Example: diam 10, d1
      // 20 gives A = 50 and limit = 4.995; h = 4.8 passes (A - a = 2), while h = 4 fails (10).
      double limit = A - 0.25 * (diam - 0.999) * d1;

      double radius = diam / 2.0;
      double x = corner.x;
      double y = corner.y;

      Point3d surfPnt = new Point3d();

      // maxHypo is the squared distance from one end to the rim of the other end; samples farther
      // than that from either end skip all tests. With d1 20 and radius 5 it is 425.
      double maxHypo = d1 * d1 + radius * radius;
      boolean found = false;
      boolean firstAdded = false;
      int foundCnt = 0;
      
      Vector<Point2d> upperStrip = new Vector<Point2d>();
      Vector<Point2d> lowerStrip = new Vector<Point2d>();
      int points_added = 0;
      Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();

      // In dense mode, columns advance a quarter of unitWidth and i advances 0.25, so i stays in
      // pixel units of the cross-section while four columns fall in each pixel.
      RxVector3 scaledUW = new RxVector3(unitWidth);
      double heightAddition = 1;
      double widthAddition = 1;

      if (denceSearch) {
         scaledUW=scaledUW.scale(0.25);
         widthAddition = 0.25;
      }
      // Height step is always 0.25 px.
      heightAddition = 0.25;

      Point2d upperPnt = null;
      Point2d lowerPnt = null;
      
      for (float i = 0; i < width; i += widthAddition) {
         // Only x and y are tested against the box; a column outside it finds nothing, which
         // closes any open run below.
         if (minX <= x && maxX >= x && minY <= y && maxY >= y) {
            surfPnt.x = x;
            surfPnt.y = y;
            // Upward scan from minZ in 0.25 steps; the first sample that passes any test becomes
            // upperPnt at (i, z), and the scan stops.
            for (float j = minZ; j < maxZ; j += heightAddition) {
               surfPnt.z = j;

               double d2 = distPow2(rotEndPnt1, surfPnt);
               if (d2 <= maxHypo) {
                  double d3 = distPow2(rotEndPnt2, surfPnt);
                  if (d3 <= maxHypo) {
                     d2 = Math.sqrt(d2);
                     d3 = Math.sqrt(d3);
                     // Heron's formula
                     double s = 0.5 * (d1 + d2 + d3);
                     double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));

                     // A positive deficit means the sample lies inside the wall, and the limit
                     // keeps only a shell about half a pixel thick.
                     a = A - a;
                     if (a > 0.0 && a <= limit) {
                        found = true;
                     }

                     // End-cap tests: a sample within radius of an end and within 0.5 of that
                     // end's perpendicular plane also counts, and a sample exactly on an end point
                     // always counts.
                     if (d2 != 0 && d3 != 0) {
                        if (d3 < radius) {
                           double pntInPlane = n2.x * surfPnt.x + n2.y * surfPnt.y + n2.z * surfPnt.z + t2;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                        if (d2 < radius) {
                           double pntInPlane = n1.x * surfPnt.x + n1.y * surfPnt.y + n1.z * surfPnt.z + t1;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                     } else {
                        found = true;
                     }
                  }
               }
               if (found) {
                  if (!firstAdded) {
                     firstAdded = true;                     
                  }
                  upperPnt=new Point2d(i, j);
                  found = false;
                  ++foundCnt;
                  break;
               }
            }
            // The downward scan from maxZ finds the opposite boundary with the same tests and
            // stores it as lowerPnt.
            for (float j = maxZ; j >= minZ; j -= heightAddition) {
               surfPnt.z = j;

               double d2 = distPow2(rotEndPnt1, surfPnt);
               if (d2 <= maxHypo) {
                  double d3 = distPow2(rotEndPnt2, surfPnt);
                  if (d3 <= maxHypo) {

                     d2 = Math.sqrt(d2);
                     d3 = Math.sqrt(d3);
                     // Heron's formula
                     double s = 0.5 * (d1 + d2 + d3);
                     double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));

                     a = A - a;
                     if (a > 0.0 && a <= limit) {
                        found = true;
                     }

                     if (d2 != 0 && d3 != 0) {
                        if (d3 < radius) {
                           double pntInPlane = n2.x * surfPnt.x + n2.y * surfPnt.y + n2.z * surfPnt.z + t2;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                        if (d2 < radius) {
                           double pntInPlane = n1.x * surfPnt.x + n1.y * surfPnt.y + n1.z * surfPnt.z + t1;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                     } else {
                        found = true;
                     }
                  }
               }
               if (found) {
                  if (!firstAdded) {
                     firstAdded = true;                     
                  }
                  lowerPnt=new Point2d(i, j);                  
                  found = false;
                  ++foundCnt;
                  break;
               }
            }
         }
         
         // Moves to the next column: surfPnt's x and y follow, and z is rescanned each time.
         x += scaledUW.x;
         y += scaledUW.y;
         
         // When both scans hit at different z, the column adds one point to each strip. A column
         // whose two hits coincide adds nothing but keeps the run open.
         if (foundCnt == 2 && !upperPnt.equals(lowerPnt)) {
            upperStrip.add(upperPnt);
            lowerStrip.add(lowerPnt);
            points_added += 2;
         }
         
         // A column with fewer than two hits ends the current run: the strips become one outline
         // through optimize, and fresh strips start. Separated runs give separate outlines.
         if (foundCnt != 2) {
            if (firstAdded) {
               // New segment found.
               pntStrips.add(optimize(upperStrip, lowerStrip, points_added));
               firstAdded = false;
               upperStrip = new Vector<Point2d>();
               lowerStrip = new Vector<Point2d>();
               points_added = 0;
            }
         }
         foundCnt = 0;
      }

      // A run still open after the last column is closed here.
      if (firstAdded) {
         pntStrips.add(optimize(upperStrip, lowerStrip, points_added));
      }

      return pntStrips;

   }
   

   protected Vector<Vector<Point2d>> get2DSplineCylinderCutLines(ArrayList<RxVector3[]> splinePnts, 
         int panThicknessVoxs, int rangeMax, Point3d rotEndPnt1, Point3d rotEndPnt2, double diam, CubeOrientation orientation) {
      // Panoramic thickness below 10 voxels uses the single-column thin trace; thicker views run a
      // full cross-section trace at every spline position.
      if (panThicknessVoxs < 10) {
         // thin cut lines in case not thick panoramic view 
         return get2DThinSplineCylinderCutLines(splinePnts, rotEndPnt1, rotEndPnt2, diam);
      }
      else {
         return get2DThickSplineCylinderCutLines(splinePnts, panThicknessVoxs, rangeMax, rotEndPnt1, rotEndPnt2, diam, orientation);
      }

   }

   protected Vector<Vector<Point2d>> get2DThickSplineCylinderCutLines(final ArrayList<RxVector3[]> splinePnts, 
         final int panThicknessVoxs, final int rangeMax, final Point3d rotEndPnt1, final Point3d rotEndPnt2, final double diam, final CubeOrientation orientation) {
      
      // Only spline positions within diam of the end points are examined.
      Point2d  c1 = new Point2d(rotEndPnt1.x, rotEndPnt1.y);
      Point2d c2 = new Point2d(rotEndPnt2.x, rotEndPnt2.y);

      RxVector3 panPnt=splinePnts.get(0)[0];
      Point2d p1=new Point2d(panPnt.x, panPnt.y);
      panPnt=splinePnts.get(splinePnts.size()-1)[0];
      Point2d p2=new Point2d(panPnt.x, panPnt.y);
      
      // p1Dist is the truncated distance from the first spline point to the nearer end point, less
      // the truncated diameter, and is used as a count of spline positions to skip. A distance of
      // 57.8 with diam 8.4 gives 57-8 = 49, so tracing starts at index 49; a negative value starts
      // at 0.
      int p1Dist=Math.min((int)c1.distance(p1),(int)c2.distance(p1))-(int)diam;
      int p2Dist=Math.min((int)c1.distance(p2),(int)c2.distance(p2))-(int)diam;
      
      final int start;
      final float panX;
      if (p1Dist < 0) {
         start=0;
         panX= 0;
      } else {
         start=p1Dist;
         panX = p1Dist - 1;
      }
      
      final int stop;
      // The same measure from the last spline point trims that many positions from the end; a
      // negative value trims none.
      if (p2Dist<0) {
         stop=splinePnts.size();
      } else {
         stop=splinePnts.size()-p2Dist;
      }      
      
     
         Vector<Point2d> panCutLine = new Vector<Point2d>();
      Vector<Vector<Point2d>> panCutLines = new Vector<Vector<Point2d>>();
      final int size=stop-start;
         // An implant lying beyond both trimmed ends leaves no positions, and an empty list is
         // returned before the array is sized.
         if(size<=0)
         {
            return  panCutLines;
         }
      // One slot per examined position, filled by the workers and read in spline order afterwards.
      final Vector<Vector<Point2d>>[] crossLines=new Vector[size];
      
      
         // Each call handles indices min..max-1 of the 0-based range, shifted by start into spline
         // indices, and writes only the crossLines slots for those indices.
         ProcessTools.ParallelPart inner =new ProcessTools.ParallelPart() {

            @Override
            public void runWithRange(int min, int max, int threadno) {
         
               for (int i = min+start; i < max+start; i ++) {
                  // Cross-sectional plane at spline position i.
                  RxVector3[] plane = orientation.getPlane(splinePnts.get(i), 0, panThicknessVoxs, false, false);
                  RxVector3 corner =         plane[0];
                  RxVector3 unitWidth =      plane[1];
                  RxVector3 unitHeight =     plane[2];
         
                  // Each cross-section spans panThicknessVoxs columns and uses the normal, not
                  // dense, step.
                  Vector<Vector<Point2d>> crossSecCutLines = get2DCrossSecCylinderCutLines(corner, unitWidth, panThicknessVoxs, 
                        rotEndPnt1, rotEndPnt2, diam, false);
                  
                  crossLines[i-start]=crossSecCutLines;
               }
            }

            @Override
            public String getName() {
               return "OverlayModel:get2DThickSplineCylinderCutLines";
            }
         };
         // The merge below reads crossLines, so it relies on this call having run the worker over
         // every index before returning.
         ProcessTools.parallelizeThis(inner, size);
         
         // Each position is reduced to the smallest and largest y over all its outline points.
         // These y values are the z samples of the cross-section trace, so each position
         // contributes one vertical extent.
         for (int i = start; i < stop; i ++) {
            Vector<Vector<Point2d>> crossSecCutLines = crossLines[i-start];
            if (crossSecCutLines != null) {
               double pntMinY = 0.0;
               double pntMaxY = 0.0;
               
               boolean first = true;
               for (Vector<Point2d> cutLine : crossSecCutLines) {
                  
                  for (Point2d pnt : cutLine) {
                     double y = pnt.y;
                     if (first) {
                        pntMinY = y;
                        pntMaxY = y;
                        first = false;
                     }
                     else {
                        if (pntMinY > y) {
                           pntMinY = y;
                        }
                        else if (pntMaxY < y) {
                           pntMaxY = y;
                        }
                     }
                  }  
               }
               
               if (first) {
                  // no implant inside cutlines.
                  if (panCutLine.size() > 0) {
                     // add existing last calculated.
                     panCutLines.add(panCutLine);
                     panCutLine = new Vector<Point2d>();
                  }
               }
               else {
                  // first pnt given is upper border of the implant, 2nd pnt is lower border.
                  panCutLine.add(0, new Point2d(   i,pntMinY));
                  // Minima are prepended and maxima appended, so positions 5, 6, 7 give min7,
                  // min6, min5, max5, max6, max7: a closed outline back along the minima and
                  // forward along the maxima.
                  panCutLine.add(  new Point2d(   i,pntMaxY));
               }
            }
         }
         
         // A line still open after the last position is kept.
         if (panCutLine.size() > 0) {
            panCutLines.add(panCutLine);
         }
         
         return panCutLines;
   }
   
   /** Cut lines for thin panoramic views, traced along the spline positions.
    * 
    * @param splinePnts
    * @param rotEndPnt1
    * @param rotEndPnt2
    * @param diam
    * @return
    */
   protected Vector<Vector<Point2d>> get2DThinSplineCylinderCutLines(ArrayList<RxVector3[]> splinePnts, 
         Point3d rotEndPnt1, Point3d rotEndPnt2, double diam) {
      // Samples one z column at each spline position's x and y instead of a whole cross-section,
      // using the same search box, wall shell, maxHypo and end-cap tests as
      // get2DCrossSecCylinderCutLines; columns are indexed by spline position.
      int minX = (int) Math.min(rotEndPnt1.x, rotEndPnt2.x) - (int) diam;
      int maxX = (int) Math.max(rotEndPnt1.x, rotEndPnt2.x) + (int) diam;

      int minY = (int) Math.min(rotEndPnt1.y, rotEndPnt2.y) - (int) diam;
      int maxY = (int) Math.max(rotEndPnt1.y, rotEndPnt2.y) + (int) diam;

      int minZ = (int) Math.min(rotEndPnt1.z, rotEndPnt2.z) - (int) diam;
      int maxZ = (int) Math.max(rotEndPnt1.z, rotEndPnt2.z) + (int) diam;

      double d1 = rotEndPnt1.distance(rotEndPnt2);
      
      // Area of the triangle where surface point belongs. Area is calculated
      // using Heron's formula
      double A = 0.25 * diam * d1;
      // Same shell bound as the cross-section trace, but the deficit test below includes 0, so a
      // sample exactly at the wall distance also passes.
      double limit = A - 0.25 * (diam - 0.999) * d1;
      
      double radius = diam / 2.0;
      
      Point2d c1 = new Point2d(rotEndPnt1.x, rotEndPnt1.y);
      Point2d c2 = new Point2d(rotEndPnt2.x, rotEndPnt2.y);

      RxVector3 v1 =    new RxVector3(rotEndPnt1.x, rotEndPnt1.y, rotEndPnt1.z);
      RxVector3 v2 =    new RxVector3(rotEndPnt2.x, rotEndPnt2.y, rotEndPnt2.z);

      // n1 points from end 2 toward end 1 and n2 back; together with t1 and t2 they give signed
      // distances from the end planes.
      RxVector3 ctrl=v1.sub(v2);
      
      RxVector3 n1=new RxVector3(ctrl);
      n1=n1.scale(1/n1.len());
      
      RxVector3 n2=new RxVector3(v2);
      n2=n2.sub(v1);
      n2=n2.scale(1/n2.len());
      
      double t1 =-n1.x*v1.x-n1.y*v1.y-n1.z*v1.z;
      double t2 =-n2.x*v2.x-n2.y*v2.y-n2.z*v2.z;
      
      
      
      RxVector3 panPnt=splinePnts.get(0)[0];
      Point2d p1=new Point2d(panPnt.x, panPnt.y);
      panPnt=splinePnts.get(splinePnts.size()-1)[0];
      Point2d p2=new Point2d(panPnt.x, panPnt.y);
      
      // Trims spline positions at both ends exactly as get2DThickSplineCylinderCutLines does.
      int p1Dist=Math.min((int)c1.distance(p1),(int)c2.distance(p1))-(int)diam;
      int p2Dist=Math.min((int)c1.distance(p2),(int)c2.distance(p2))-(int)diam;
      
      final int start;
      float panX;
      if (p1Dist < 0) {
         start=0;
         panX= 0;
      } else {
         start=p1Dist;
         panX = p1Dist - 1;
      }
      
      final int stop;
      if (p2Dist<0) {
         stop=splinePnts.size();
      } else {
         stop=splinePnts.size()-p2Dist;
      }

      Point3d surfPnt = new Point3d();

      double maxHypo = d1 * d1 + radius * radius;
      boolean found = false;
      boolean firstAdded = false;
      int foundCnt = 0;
      
      Vector<Point2d> upperStrip = new Vector<Point2d>();
      Vector<Point2d> lowerStrip = new Vector<Point2d>();
      int points_added = 0;
      Vector<Vector<Point2d>> pntStrips = new Vector<Vector<Point2d>>();

      // Stops one short of stop because entry i+1 is read; i takes whole-number values though it
      // is a float.
      for (float i = start; i < stop - 1; i += 1) {
         RxVector3[] pntVec = splinePnts.get((int) i);
         panPnt = pntVec[0];
         pntVec = splinePnts.get((int) (i + 1));
         RxVector3 unitW = pntVec[0];
         unitW = unitW.sub( panPnt);
         unitW=unitW.scale(1/unitW.len());
         panX = i;
      
         double x = panPnt.x;
         double y = panPnt.y;
         
         // Positions outside the x-y search box find nothing and close any open run.
         if (minX <= x && maxX >= x && minY <= y && maxY >= y) {      
            for (float j = minZ; j < maxZ; j += 0.25) {
               surfPnt.x = x;
               surfPnt.y = y;
               
               surfPnt.z = j;
               double d2 = distPow2(rotEndPnt1, surfPnt);
               if (d2 <= maxHypo) {
                  double d3 = distPow2(rotEndPnt2, surfPnt);
                  if (d3 <= maxHypo) {              
                     d2 = Math.sqrt(d2);
                     d3 = Math.sqrt(d3);
                     // Heron's formula
                     double s = 0.5 * (d1 + d2 + d3);
                     double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
      
                     double adiff = A - a;
                     // The end-cap tests run only when the shell test fails and use <= radius; a
                     // sample on an end point counts directly.
                     if (adiff >= 0.0 && adiff <= limit) {
                        found = true;
                     } else if (d2 != 0.0 && d3 != 0.0) {
                        if (d3 <= radius) {
                           double pntInPlane = n2.x * surfPnt.x + n2.y * surfPnt.y + n2.z * surfPnt.z + t2;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                        if (d2 <= radius) {
                           double pntInPlane = n1.x * surfPnt.x + n1.y * surfPnt.y + n1.z * surfPnt.z + t1;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                     } else {
                        found = true;
                     }
                  }
               }
               
               if (found) {
                  if (!firstAdded) {
                     firstAdded = true;                     
                  }
                  // Unlike the cross-section trace, each hit goes into its strip at once, so a
                  // column with only one hit still leaves that point in the run it then closes.
                  upperStrip.add(new Point2d(panX, j));
                  ++points_added;
                  
                  found = false;
                  ++foundCnt;
                  break;
               }
               
            }
            for (float j = maxZ; j >= minZ; j -= 0.25) {
               surfPnt.x = x;
               surfPnt.y = y;
               
               surfPnt.z = j;
               double d2 = distPow2(rotEndPnt1, surfPnt);
               if (d2 <= maxHypo) {
                  double d3 = distPow2(rotEndPnt2, surfPnt);
                  if (d3 <= maxHypo) {
                    
                     d2 = Math.sqrt(d2);
                     d3 = Math.sqrt(d3);
                      // Heron's formula
                     double s = 0.5 * (d1 + d2 + d3);
                     double a = Math.sqrt(s * (s - d1) * (s - d2) * (s - d3));
                      
                     double adiff = A - a;
                     if (adiff >= 0.0 && adiff <= limit) {
                        found = true;
                     } else if (d2 != 0.0 && d3 != 0.0) {
                        if (d3 <= radius) {
                           double pntInPlane = n2.x * surfPnt.x + n2.y * surfPnt.y + n2.z * surfPnt.z + t2;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                        if (d2 <= radius) {
                           double pntInPlane = n1.x * surfPnt.x + n1.y * surfPnt.y + n1.z * surfPnt.z + t1;
                           if (pntInPlane > -0.5 && pntInPlane < 0.5) {
                              found = true;
                           }
                        }
                     } else {
                        found = true;
                     }
                  }
               }
               
               if (found) {
                  if (!firstAdded) {
                     firstAdded = true;                     
                  }
                  lowerStrip.add(new Point2d(panX, j));
                  ++points_added;
                  
                  found = false;
                  ++foundCnt;
                  break;
               }
            }

            // Fewer than two hits ends the run; the strips become one outline, and fresh strips
            // start.
            if (foundCnt != 2) {
               if (firstAdded) {
                  // New segment found.
                  pntStrips.add(optimize(upperStrip, lowerStrip, points_added));
                  firstAdded = false;
                  upperStrip = new Vector<Point2d>();
                  lowerStrip = new Vector<Point2d>();
               }
            }
            
            foundCnt = 0;
         }
      }

      // A run still open after the last position is closed here.
      if (firstAdded) {
         pntStrips.add(optimize(upperStrip, lowerStrip, points_added));
      }
      
      return pntStrips;

   }
   
   

   public double getAxisRotation() {
      return m_AxisRotation;
   }

   /**
    * @param angle
    *           angle in radians for ctrlpoints
    * @param relative
    *           rotate absolute, or relative from previously set position
    */
   public void setAxisRotation(double angle, boolean relative) {
      // relative adds to the current angle; otherwise the angle replaces it.
      if (relative) {
         m_AxisRotation += angle;
      } else {
         m_AxisRotation = angle;
      }

      final double fullCircle = 2 * Math.PI;
      // Wraps into [0, 2π) by adding a full turn and taking the remainder: -0.5 gives 5.783 and
      // 7.0 gives 0.717. A value of exactly 2π is left unchanged.
      if (m_AxisRotation != fullCircle) {
         m_AxisRotation = (m_AxisRotation + fullCircle) % fullCircle;
      }
      // Cached 3D objects and all 2D projections depend on the rotation, so they are dropped;
      // m_Shape3D is kept because false is passed.
      empty3DCache(false);
      emptyAll2DCache();
   }

   public Color getColor() {
      return m_Color;
   }
   
   public int getDataPosition() {
      return 0;
   }
   
   public Matrix4d getMovementMatrix() {
     return null;
   }

   /**
    * Returns fromPnt + extendAmount * toDirection: from (0,0,0), direction (0,0,1) and amount 5
    * give (0,0,5). With a unit direction from calculateDirectionVec, extendAmount is a distance.
    */
   protected Point3d calculateExtentedPoint(Point3d fromPnt, Point3d toDirection, double extendAmount) {
      Point3d extendedPnt = new Point3d(toDirection);
      extendedPnt.scaleAdd(extendAmount, fromPnt);

      return extendedPnt;
   }

   /**
    * Unit vector from fromPnt toward toPnt: (0,0,0) to (0,3,4) gives (0,0.6,0.8). Equal points
    * divide by zero and yield NaN components.
    */
   protected Point3d calculateDirectionVec(Point3d fromPnt, Point3d toPnt) {
      Point3d directionVec = new Point3d();
      directionVec.sub(toPnt, fromPnt);

      double ctrlDist = toPnt.distance(fromPnt);
      directionVec.scale(1 / ctrlDist);
      return directionVec;
   }

   /**
    * Creates the inner map for a new module key; a repeated key replaces the earlier projection.
    */
   protected void addProjection(String moduleKey, String key, Implant2D imp2D) {
      if (!m_2DCaches.containsKey(moduleKey)) {
         HashMap<String, Implant2D> cache = new HashMap<String, Implant2D>();
         cache.put(key, imp2D);
         m_2DCaches.put(moduleKey, cache);
      } else {
         m_2DCaches.get(moduleKey).put(key, imp2D);
      }
   }

   /**
    * Returns null both for an unknown module key and for an unknown inner key.
    */
   protected Implant2D getProjection(String moduleKey, String key) {
      if (m_2DCaches.containsKey(moduleKey)) {
         return m_2DCaches.get(moduleKey).get(key);
      }
      return null;
   }


   /** Empties ControledOverlays and others. */
   public void empty3DCache(boolean removeShape) {
      // With removeShape false, m_Shape3D is kept and everything else is cleared; branch groups
      // are detached from their parent before their references are dropped.
      if (removeShape) {
         m_Shape3D = null;
      }
      m_ImplantShape = null;
      if (m_BranchGroup != null) {
         m_BranchGroup.detachParent();
      }
      m_BranchGroup = null;
      if (m_BranchGroupSurgery != null) {
         m_BranchGroupSurgery.detachParent();
      }
      m_BranchGroupSurgery = null;
      m_ControlledOverlay3D = null;
      m_ControlledOverlay3DSurgery = null;
   }

   /**
    * Clears every module's projections and also drops the shape calculation cache.
    */
   public void emptyAll2DCache() {
      m_2DCaches.clear();
      flushSTLRendCache();
   }

   /**
    * Removes only one module's projections; the other modules keep theirs.
    */
   public void empty2DCache(String moduleKey) {
      m_2DCaches.remove(moduleKey);
   }

   /**
    * Removes only the X, Y and Z module caches.
    */
   public void emptyExplorer2DCache() {
      m_2DCaches.remove("X");
      m_2DCaches.remove("Y");
      m_2DCaches.remove("Z");
   }
   
   
   /**
    * Removes only the SX, SY and SZ caches.
    */
   public void emptySurgeryCache() {
      m_2DCaches.remove("SX");
      m_2DCaches.remove("SY");
      m_2DCaches.remove("SZ");
   }
   

   /**
    * Removes a fixed list of module keys; the X, Y, Z, SX, SY and SZ entries stay, as does any key
    * not named here.
    */
   public void emptyButExplorer2DCache() {
      m_2DCaches.remove("PA");
      m_2DCaches.remove("PS");
      m_2DCaches.remove("PP");

      m_2DCaches.remove("CA");
      m_2DCaches.remove("CP");
      m_2DCaches.remove("CC");

      m_2DCaches.remove("TA");

      m_2DCaches.remove("PAR");
      m_2DCaches.remove("CR");

      m_2DCaches.remove("PAL");
      m_2DCaches.remove("CL");

      m_2DCaches.remove("CEPHX");
      m_2DCaches.remove("CEPHY");
      m_2DCaches.remove("CEPHZ");
   }

   /**
    * Subset of emptyButExplorer2DCache covering only PAR, CR, PAL and CL.
    */
   public void emptyTMJCrossSec2DCache() {
      m_2DCaches.remove("PAR");
      m_2DCaches.remove("CR");

      m_2DCaches.remove("PAL");
      m_2DCaches.remove("CL");
   }

   /**
    * Keeps the cached Implant2D entries but strips their realistic shape and control points, so
    * the same objects can be passed back to the projection methods to be refilled.
    */
   protected void emptyRealisticShape2DCache() {
      for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
         for (Implant2D imp : cache.values()) {
            imp.removeRealisticShape();
            imp.setCtrlPoints(null);
         }
      }
   }

   /**
    * Pushes the current m_Color into every cached projection without rebuilding it.
    */
   protected void update2DCache() {
      for (HashMap<String, Implant2D> cache : m_2DCaches.values()) {
         for (Implant2D imp : cache.values()) {
            imp.setColor(m_Color);
         }
      }
   }
}
