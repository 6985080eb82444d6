/*
 * Draws a planned object as an overlay on 2D slice images and lets the user drag or rotate it
 * there. Two projected control points define its axis, and paths hold its outline, extension and
 * safety areas in unscaled slice coordinates. When voxel data is set through
 * setRealisticParameters, the object is instead rasterised from a bit-packed voxel volume, either
 * on a plane, a sectional slice or along a panoramic spline. contains() hit-tests a mouse press
 * and picks a movement mode, move() accumulates a translation or builds a rotation preview, and
 * getAttachedPoint() writes a finished rotation back into the control points. Each draw stores the
 * current zoom in m_CurScale and m_ScaleTrans, which move() later uses as its rotation pivot scale
 * and which the path drawing uses to reach pixels.
 */
package torrotor.implant;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import torrotor.ui.CubeOrientation;

import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.ImageTools;
import sellemex.tools.PointProjection;
import sellemex.types.ILockableModel;
import sellemex.types_3d.Model2D;

public class Implant2D
  implements Model2D, ILockableModel
{
  /**
   * Identifier returned by getId; the shown code only stores it.
   */
  protected int m_Id;
  /**
   * Type code; isSegementedTooth tests for 15 and isIOScan for 13, and type 15 switches realistic
   * drawing from nearest-voxel filling to interpolated voxel rendering.
   */
  protected int m_Type;
  protected String m_ModuleKey;
  /**
   * Same radius that drawCtrlPoints uses to size control widgets in realistic mode; outline mode
   * uses half of it.
   */
  public static final double CONTROL_POINT_RADIUS_MM = 2.85D;
  /**
   * First and second axis points, always entries 0 and 1 of m_CtrlPnts once setCtrlPoints has run;
   * m_CtrlPntsSet must be checked before dereferencing them.
   */
  protected PointProjection m_CtrlPnt1;
  protected PointProjection m_CtrlPnt2;
  /**
   * Point objects that move() shifts in place; after setCtrlPoints or move they are the same
   * objects as m_CtrlPnt1 and m_CtrlPnt2.
   */
  protected PointProjection m_AttachedPnt1;
  protected PointProjection m_AttachedPnt2;
  /**
   * Last drag position in unscaled data coordinates; contains() seeds it on a hit so the first
   * move() difference is measured from the press point.
   */
  protected Point m_PrevPnt = new Point();
  /**
   * Rotation preview in screen pixels, with its pivot multiplied by m_CurScale; the draw methods
   * apply it to the Graphics2D while m_Moved is set and a rotation mode is active.
   */
  protected AffineTransform m_ScaledRotateTrans = new AffineTransform();
  /**
   * Same rotation as m_ScaledRotateTrans but pivoted in data coordinates; getAttachedPoint applies
   * it to the rotated control point.
   */
  protected AffineTransform m_NonScaledRotateTrans = new AffineTransform();
  /**
   * Accumulated drag translation in data units, applied to every path before m_ScaleTrans.
   */
  protected AffineTransform m_TranslateTrans = new AffineTransform();
  protected AffineTransform m_ScaleTrans = new AffineTransform();
  /**
   * 0 translates the whole object, UPPER_ROTATE rotates the first control point about the second,
   * LOWER_ROTATE rotates the second about the first; set by contains().
   */
  protected int m_Movement;
  public static final int UPPER_ROTATE = 1;
  public static final int LOWER_ROTATE = 2;
  protected boolean m_Moved = false;
  protected boolean m_Activated = false;
  /**
   * Guards every use of m_CtrlPnt1 and m_CtrlPnt2; false until setCtrlPoints receives a non-null
   * vector.
   */
  protected boolean m_CtrlPntsSet = false;
  protected boolean m_First = true;
  public Color m_Color;
  public int pntCnt = 0;
  /**
   * Control points drawn and hit-tested; drawCtrlPoints may replace its entries with
   * Implant2DRotationControl wrappers.
   */
  protected Vector<PointProjection> m_CtrlPnts = new Vector<>();
  public boolean m_ShowResizeControls = false;
  /**
   * Resize handles shown instead of the control points when scaling is allowed and
   * m_ShowResizeControls is on.
   */
  private Implant2DBorder m_ResizeBorder;
  protected BufferedImage outputImage;
  protected LinkedList<Point2d> m_Points;
  protected int m_XSize = 0; protected int m_YSize = 0;
  /**
   * Same drag offset as m_TranslateTrans, kept as floats so the rasterised bitmaps can be shifted
   * by translation times scale.
   */
  protected Point2f m_Translation = new Point2f();
  /**
   * Smallest distance, in data units, from the last hit point inside m_ImplantShape to the edges
   * of its bounding box.
   */
  protected int m_MinDistance = 0;
  /**
   * Zoom of the latest draw; move() multiplies rotation pivots by it so the preview lines up with
   * what was drawn.
   */
  protected double m_CurScale = 1.0D;
  /**
   * Outline paths in unscaled data coordinates, filled and stroked through m_TranslateTrans and
   * m_ScaleTrans.
   */
  protected GeneralPath m_ImplantShape;
  protected GeneralPath m_ExtensionShape;
  protected GeneralPath m_ImplantSafetyShape;
  protected GeneralPath m_NerveSafetyShape;
  protected boolean m_LimitCheck;
  /**
   * Bit masks used to test one bit of a voxel byte; bit index 0 is the lowest bit.
   */
  static final int[] m_MASK = { 1, 2, 4, 8, 16, 32, 64, 128 };
  /**
   * Bounding box of the rasterised object in data coordinates, index 0 for x and 1 for y;
   * multiplied by the draw scale to get the pixel window.
   */
  protected double[] m_MinB;
  protected double[] m_MaxB;
  /**
   * Row limits for panoramic drawing; only index 1 is read, and each limit applies only when it is
   * positive.
   */
  protected double[] m_MinLimY;
  protected double[] m_MaxLimY;
  /**
   * One bit per voxel, eight voxels per byte, addressed by the flat voxel index shifted right by
   * three.
   */
  protected byte[] m_VoxelData;
  /**
   * Maps slice or panoramic coordinates to voxel coordinates; plane and sectional drawing multiply
   * it by m_VoxelingScale first, panoramic drawing uses it as it is.
   */
  protected Matrix4d m_AInIv;
  protected IVoxelSource m_VoxelSource;
  protected double m_VoxelingScale;
  /**
   * One RxVector3 array per panoramic column; element 0 is the column's base point, and elements 0
   * and 2 of the first entry give the vertical direction.
   */
  protected ArrayList<RxVector3[]> m_SplineVec;
  protected int m_ImpVoxSizeX;
  protected int m_ImpVoxSizeY;
  protected int m_ImpVoxSizeZ;
  protected boolean m_Realistic = false;
  protected int m_SliceType = 0;
  /**
   * Rectangle around the axis built by defineBounds.
   */
  protected GeneralPath m_Bounds;
  protected boolean m_ShowStick = true;

  protected boolean m_ShowExtension = false;

  protected boolean m_ShowImplantSafetyArea = false;
  protected boolean m_ShowNerveSafetyArea = false;
  protected boolean m_IsLocked = false;

  protected boolean m_CanScale = false;
  /**
   * Read once from RxProperties; when true the outline is drawn on top of the realistic rendering
   * as well.
   */
  private boolean m_ImplantTesting = false;

  /**
   * Spread of panoramic samples taken across the spline; also enters the culling radius.
   */
  private int m_PanThicknessInVoxels = 2;

  private boolean m_ImplantCollisionDetected = false;
  private boolean m_NerveCollisionDetected = false;

  private boolean m_IsVisible = true;

  /**
   * Optional second lock; setLocked forwards to it and isLocked reports locked when either this
   * flag or the model is locked.
   */
  private ILockableModel m_lockModel;

  /**
   * Stores the settings and reads the implant-testing property once, so later property changes do
   * not affect this instance.
   */
  public Implant2D(Color color, int id, boolean limitCheck, boolean canScale, int type, String moduleKey, ILockableModel lockModel)
  {
    this.m_lockModel = lockModel;
    this.m_Color = color;
    this.m_Id = id;
    this.m_Type = type;
    this.m_ModuleKey = moduleKey;
    this.m_LimitCheck = limitCheck;
    this.m_CanScale = canScale;
    this.m_ImplantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
  }

  public void hideStick()
  {
    this.m_ShowStick = false;
  }

  /**
   * Sets the local flag and mirrors it into the shared lock model when one was given.
   */
  public void setLocked(boolean locked)
  {
    this.m_IsLocked = locked;
    if (this.m_lockModel != null)
      this.m_lockModel.setLocked(locked);
  }

  /**
   * Locked if either the own flag or the lock model says so; contains() only looks at the own
   * flag.
   */
  public boolean isLocked()
  {
    return (this.m_IsLocked) || ((this.m_lockModel != null) && (this.m_lockModel.isLocked())); } 
  public boolean isVisible() {
    return this.m_IsVisible;
  }
  public void setVisible(boolean visible) {
    this.m_IsVisible = visible;
  }

  public void showExtension(boolean show) {
    this.m_ShowExtension = show;
  }

  public void showImplantSafetyArea(boolean show) {
    this.m_ShowImplantSafetyArea = show;
  }

  public void showNerveSafetyArea(boolean show) {
    this.m_ShowNerveSafetyArea = show;
  }

  /**
   * Collision flags make drawSafetyShapes show the matching safety area even when its show flag is
   * off, and outline the implant area in red.
   */
  public void collisionDetected(boolean implantCollision, boolean nerveCollision)
  {
    this.m_ImplantCollisionDetected = implantCollision;
    this.m_NerveCollisionDetected = nerveCollision;
  }

  public boolean isRealistic()
  {
    return this.m_Realistic;
  }

  public boolean isSegementedTooth() {
    return this.m_Type == 15;
  }

  public boolean isIOScan()
  {
    return this.m_Type == 13;
  }

  /**
   * True for type 13 or type 15.
   */
  public boolean isSurfaceOverlay()
  {
    return (isIOScan()) || (isSegementedTooth());
  }

  /**
   * Creates an empty even-odd path on first use, so callers never receive null.
   */
  public GeneralPath getPath() {
    if (this.m_ImplantShape == null) this.m_ImplantShape = new GeneralPath(0);
    return this.m_ImplantShape;
  }

  /**
   * The sizes bound move() through movementInLimits and mirror coordinates in move(Point, int,
   * int).
   */
  public void setDataDimensions(int xSize, int ySize, int minY)
  {
    this.m_XSize = xSize;
    this.m_YSize = ySize;
  }

  public void setPanoramaThickness(int thicknessInVoxels)
  {
    this.m_PanThicknessInVoxels = thicknessInVoxels;
  }

  /**
   * Must run before any realistic drawing: it fills the voxel fields, the box limits and the
   * spline the render methods read, turns on realistic mode and projects the resize border.
   * voxelSource must not be null, because its data and sizes are read at once.
   */
  public void setRealisticParameters(IVoxelSource voxelSource, double[] minB, double[] maxB, double[] minY, double[] maxY, ArrayList<RxVector3[]> splineVec, Matrix4d AInIv, double voxelingScale, int type)
  {
    this.m_MinB = minB;
    this.m_MaxB = maxB;
    this.m_MinLimY = minY;
    this.m_MaxLimY = maxY;
    this.m_SplineVec = splineVec;
    this.m_VoxelSource = voxelSource;
    this.m_VoxelData = this.m_VoxelSource.getVoxelData();
    this.m_AInIv = AInIv;
    this.m_VoxelingScale = voxelingScale;

    this.m_ImpVoxSizeX = this.m_VoxelSource.getSizeX();
    this.m_ImpVoxSizeY = this.m_VoxelSource.getSizeY();
    this.m_ImpVoxSizeZ = this.m_VoxelSource.getSizeZ();

    this.m_Realistic = true;
    this.m_SliceType = type;

    this.m_ResizeBorder = projectResizeBorder();
  }

  /**
   * Builds resize handles for a unit-sized object and maps them into image space with the inverse
   * of m_AInIv.
   */
  private Implant2DBorder projectResizeBorder()
  {
    double[] implantDimensions = { 1.0D, 1.0D, 1.0D };
    Point3d[] possibleResizePoints = Implant2DBorder.getResizePointCandidates(implantDimensions, this.m_VoxelSource, this.m_VoxelingScale);

    Matrix4d implantToImage = new Matrix4d(this.m_AInIv);
    implantToImage.invert();
    // The right-hand translation shifts each candidate by half a dimension in x and z before the
    // inverse mapping, because the product applies it first.
    implantToImage.mul(new Matrix4d(1.0D, 0.0D, 0.0D, implantDimensions[0] * 0.5D, 0.0D, 1.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, implantDimensions[2] * 0.5D, 0.0D, 0.0D, 0.0D, 1.0D));

    for (Point3d p : possibleResizePoints) {
      implantToImage.transform(p);
    }
    return new Implant2DBorder(possibleResizePoints);
  }

  /**
   * Returns null when resize controls are hidden or no border has been built yet.
   */
  public Implant2DResizeControl grabResizeControl(Point mouse, ImplantPlanModel plan)
  {
    return (this.m_ShowResizeControls) && (this.m_ResizeBorder != null) ? this.m_ResizeBorder.grab(mouse, plan) : null;
  }

  /**
   * Computes resize handles in world space for the implant's current size, length axis and axial
   * rotation.
   */
  public LinkedList<Point3d> getWorldResizeControls(ImplantModel implant, CubeOrientation orientation) {
    double[] axisScales = implant.getAxisScales();
    // Axis scales are reordered from (0, 1, 2) to (0, 2, 1) to match the dimension order
    // getResizePointCandidates expects.
    double[] implantDimensions = { axisScales[0], axisScales[2], axisScales[1] };

    Point3d[] rotatedCtrlPoints = Implant2DBorder.getResizePointCandidates(implantDimensions, this.m_VoxelSource, this.m_VoxelingScale);
    double[] identityScale = { 1.0D, 1.0D, 1.0D };

    LinkedList<Point3d> worldCtrlPnts = implant.getCtrlPoints();
    // The last and first control points define the axis, and the rotation is measured from a
    // quarter turn; scale stays at identity because the dimensions already carry the size.
    Matrix4d implantToWorld = orientation.getImplantInWorldTfx(worldCtrlPnts.getLast(), worldCtrlPnts.getFirst(), 1.5707963267948966D - implant.getAxisRotation(), identityScale);

    for (Point3d p : rotatedCtrlPoints) {
      implantToWorld.transform(p);
    }
    return new LinkedList<>(Arrays.asList(rotatedCtrlPoints));
  }

  /**
   * Replaces the border with handles already projected by the caller.
   */
  public void setProjectedResizeControls(Vector<PointProjection> projectedPoints) {
    this.m_ResizeBorder = new Implant2DBorder(projectedPoints);
  }

  /**
   * Clears only the voxel data and the realistic flag; the box limits and spline stay until the
   * next setRealisticParameters.
   */
  public void removeRealisticShape() {
    this.m_VoxelData = null;
    this.m_Realistic = false;
  }

  public boolean hasRealisticShape() {
    return this.m_VoxelData != null;
  }

  public void setColor(Color newColor) {
    this.m_Color = newColor;
  }

  public Color getColor() {
    return this.m_Color;
  }

  public void setActivated(boolean mode) {
    this.m_Activated = mode;
  }

  public void setAttached(boolean mode)
  {
  }

  public boolean ctrlPntsSet() {
    return this.m_CtrlPntsSet;
  }

  /**
   * Replaces the outline path outright, unlike the vector overload, which appends to it.
   */
  public void addPoints(GeneralPath generalPath) {
    this.m_ImplantShape = generalPath; }

  /**
   * Appends a closed polygon to the outline, creating an even-odd path if none exists. An empty
   * vector is ignored. Repeated calls add further subpaths, and areas where subpaths overlap
   * cancel under even-odd filling.
   */
  public void addPoints(Vector<Point2d> pnts) {
    if (pnts.isEmpty()) return;

    Point2d first = pnts.get(0);

    if (this.m_ImplantShape == null) this.m_ImplantShape = new GeneralPath(0);
    // moveTo followed by a lineTo to the same first point in the loop leaves a zero-length
    // segment, which does not change the filled area.
    this.m_ImplantShape.moveTo((float)first.x, (float)first.y);

    for (Point2d p : pnts) {
      float x = (float)p.x;
      float y = (float)p.y;
      this.m_ImplantShape.lineTo(x, y);
    }

    // Returning to the first point closes the ring without closePath.
    this.m_ImplantShape.lineTo((float)first.x, (float)first.y);
  }

  /**
   * Same polygon building as addPoints, but for the extension shape, which is drawn only while
   * m_ShowExtension is on.
   */
  public void addExtensionPoints(Vector<Point2d> pnts) {
    if (pnts.isEmpty()) return;

    Point2d first = pnts.get(0);

    if (this.m_ExtensionShape == null) this.m_ExtensionShape = new GeneralPath(0);
    this.m_ExtensionShape.moveTo((float)first.x, (float)first.y);

    for (Point2d p : pnts) {
      float x = (float)p.x;
      float y = (float)p.y;
      this.m_ExtensionShape.lineTo(x, y);
    }

    this.m_ExtensionShape.lineTo((float)first.x, (float)first.y);
  }

  public void removeExtensionShape() {
    this.m_ExtensionShape = null;
  }

  public boolean hasExtensionShape() {
    return this.m_ExtensionShape != null;
  }

  /**
   * Same polygon building for the implant safety area; drawSafetyShapes fills it only when shown
   * or in collision.
   */
  public void addImplantSafetyAreaPoints(Vector<Point2d> pnts) {
    if (pnts.isEmpty()) return;

    Point2d first = pnts.get(0);

    if (this.m_ImplantSafetyShape == null) this.m_ImplantSafetyShape = new GeneralPath(0);
    this.m_ImplantSafetyShape.moveTo((float)first.x, (float)first.y);

    for (Point2d p : pnts) {
      float x = (float)p.x;
      float y = (float)p.y;
      this.m_ImplantSafetyShape.lineTo(x, y);
    }

    this.m_ImplantSafetyShape.lineTo((float)first.x, (float)first.y);
  }

  public void removeImplantSafetyShape() {
    this.m_ImplantSafetyShape = null;
  }

  public boolean hasImplantSafetyShape() {
    return this.m_ImplantSafetyShape != null;
  }

  /**
   * Same polygon building for the nerve safety area, which is drawn as a dashed red outline.
   */
  public void addNerveSafetyAreaPoints(Vector<Point2d> pnts) {
    if (pnts.size() < 1)
      return;
    Point2d first = pnts.get(0);

    if (this.m_NerveSafetyShape == null) this.m_NerveSafetyShape = new GeneralPath(0);
    this.m_NerveSafetyShape.moveTo((float)first.x, (float)first.y);

    for (Point2d p : pnts) {
      float x = (float)p.x;
      float y = (float)p.y;
      this.m_NerveSafetyShape.lineTo(x, y);
    }

    this.m_NerveSafetyShape.lineTo((float)first.x, (float)first.y);
  }

  public void removeNerveSafetyShape() {
    this.m_NerveSafetyShape = null;
  }

  public boolean hasNerveSafetyShape() {
    return this.m_NerveSafetyShape != null;
  }

  /**
   * True when any of the four paths exists; setCtrlPoints(…, diam) builds a default outline only
   * when this is false.
   */
  public boolean hasCutLine() {
    return (this.m_ImplantShape != null) || (this.m_ExtensionShape != null) || (this.m_ImplantSafetyShape != null) || (this.m_NerveSafetyShape != null);
  }

  /**
   * Graphics2D entry point: realistic mode with slice type 4 or 2 goes to plane rendering, and the
   * outline cylinder is drawn when not realistic or when implant testing is on.
   */
  public void drawOnImage(Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick, int rangeMin)
  {
    if ((this.m_Realistic) && ((this.m_SliceType == 4) || (this.m_SliceType == 4) || (this.m_SliceType == 2)))
      drawRealisticPlaneOnImage(g2d, width, height, print, color, scale, stick, rangeMin);
    if ((!this.m_Realistic) || (this.m_ImplantTesting))
      drawCylinderOnImage(g2d, print, color, scale, stick);
  }

  /**
   * BufferedImage entry point: slice type 4 draws a plane at rangeMin 0, type 2 a sectional slice,
   * and type 1 a panoramic strip. Any other type draws nothing realistic.
   */
  public void drawOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick)
  {
    if (image == null) return;
    // hideStick overrides the caller's request for every later draw.
    if (!this.m_ShowStick) stick = false;

    if (this.m_Realistic) {
      if ((this.m_SliceType == 4) || (this.m_SliceType == 4)) {
        Graphics2D g2d = image.createGraphics();
        int width = image.getWidth();
        int height = image.getHeight();

        drawRealisticPlaneOnImage(g2d, width, height, print, color, scale, stick, 0);
        g2d.dispose();
      } else if (this.m_SliceType == 2) {
        drawRealisticSectionalOnImage(image, print, color, scale, rangeMin, stick);
      } else if (this.m_SliceType == 1) {
        drawRealisticPanoramicOnImage(image, print, color, scale, rangeMin, rangeMax, stick);
      }
    }

    // A separate Graphics2D is created and disposed here so the realistic branches' state changes
    // do not leak into the outline.
    if ((!this.m_Realistic) || (this.m_ImplantTesting)) {
      Graphics2D g2d = image.createGraphics();
      drawCylinderOnImage(g2d, print, color, scale, stick);
      g2d.dispose();
    }
  }

  /**
   * Draws the extension, outline, safety areas, axis stick and control points with translation and
   * zoom applied. The scale is stored first because move() reads m_CurScale for its rotation
   * pivot. Any exception is logged and the graphics transform may then stay modified.
   */
  public void drawCylinderOnImage(Graphics2D g2d, boolean print, boolean color, double scale, boolean stick)
  {
    this.m_CurScale = scale;
    this.m_ScaleTrans.setToIdentity();
    this.m_ScaleTrans.scale(scale, scale);

    try
    {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (!color) {
        g2d.setColor(Color.WHITE);
      } else {
        g2d.setColor(this.m_Color);
      }

      AffineTransform origTransform = g2d.getTransform();

      // While a rotation drag is in progress, the whole drawing is rotated by the preview
      // transform; the control points are only changed when getAttachedPoint commits it.
      if ((this.m_Moved) && (this.m_Movement != 0)) {
        g2d.transform(this.m_ScaledRotateTrans);
      }

      if ((this.m_ExtensionShape != null) && (this.m_ShowExtension)) {
        drawCylinderShape(g2d, this.m_ExtensionShape);
      }
      if (this.m_ImplantShape != null) {
        drawCylinderShape(g2d, this.m_ImplantShape);
      }

      // Safety areas are drawn after the body so they sit on top of it.
      drawSafetyShapes(g2d);

      g2d.setStroke(new BasicStroke(1.0F));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // With the extension shown, the stick is left out.
      if ((stick) && (!this.m_ShowExtension)) {
        drawStick(g2d, scale);
      }
      if ((this.m_Activated) && (!print)) {
        drawCtrlPoints(g2d, scale, 0);
      }
      // Restores the caller's transform, which was changed by the rotation preview.
      g2d.setTransform(origTransform);
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Bitmap reused by plane rendering while its size stays the same, so repeated redraws at one
   * zoom allocate nothing.
   */
  BufferedImage m_BufferedImage = null;
  /**
   * Shared by all instances; the pool handed back by ProcessTools.parallelizeThis is stored here
   * and passed to the next call.
   */
  static ExecutorService m_ThreadPool;

  /**
   * Rasterises the object on a flat slice into a cached ARGB bitmap covering only its scaled
   * bounding box, then blits it with the drag offset. Types other than 15 get nearest-voxel
   * filling plus an opaque edge, while type 15 gets interpolated voxel rendering at up to 70 alpha
   * levels. The caller's transform is restored at the end, including after an exception.
   */
  public void drawRealisticPlaneOnImage(Graphics2D g2d, int width, int height, boolean print, boolean color, double scale, boolean stick, int rangeMin)
  {
    AffineTransform origTransform = g2d.getTransform();
    this.m_CurScale = scale;
    this.m_ScaleTrans.setToIdentity();
    this.m_ScaleTrans.scale(scale, scale);
    try
    {
      if (!color) {
        g2d.setColor(Color.WHITE);
      }
      else
      {
        g2d.setColor(this.m_Color);
      }

      if ((this.m_Moved) && (this.m_Movement != 0)) {
        g2d.transform(this.m_ScaledRotateTrans);
      }

      if ((this.m_ExtensionShape != null) && (this.m_ShowExtension)) {
        drawCylinderShape(g2d, this.m_ExtensionShape);
      }

      int[] impImgBlob = null;

      // The constant supplies the bits above the low 24; the colour or white fills only the RGB
      // bits.
      int implantColorInt = 1342177280;

      if (color)
        implantColorInt |= this.m_Color.getRGB() & 0xFFFFFF;
      else {
        implantColorInt |= Color.white.getRGB() & 0xFFFFFF;
      }
      // Pixel window is the box scaled by the zoom, padded by 2 pixels and clipped to the image.
      // For example, with minB[0]=10, maxB[0]=30 and scale 2, startx=max(0,18)=18 and
      // endx=min(width,62), giving a width of 44.
      int startx = Math.max(0, (int)(this.m_MinB[0] * scale - 2.0D));
      int starty = Math.max(0, (int)(this.m_MinB[1] * scale) - 2);
      int endx = Math.min(width, (int)(this.m_MaxB[0] * scale) + 2);
      int endy = Math.min(height, (int)(this.m_MaxB[1] * scale) + 2);
      int impImgW = endx - startx;
      int impImgH = endy - starty;

      // An empty window, when the box is off-image, skips all work but still restores the
      // transform.
      if ((impImgW <= 0) || (impImgH <= 0)) {
        g2d.setTransform(origTransform);
        return;
      }

      // BufferedImage type 2 is TYPE_INT_ARGB; a reused bitmap is zeroed so pixels from the
      // previous frame do not remain.
      if ((this.m_BufferedImage != null) && (this.m_BufferedImage.getWidth() == impImgW) && (this.m_BufferedImage.getHeight() == impImgH))
      {
        impImgBlob = ImageTools.getArray24(this.m_BufferedImage);
        Arrays.fill(impImgBlob, 0);
      } else {
        this.m_BufferedImage = new BufferedImage(impImgW, impImgH, 2);
        impImgBlob = ImageTools.getArray24(this.m_BufferedImage);
      }

      // The first branch fills and then outlines the object; the second fills the same pixel
      // window through the static rasteriser.
      if (this.m_Type != 15) {
        drawBinaryImplant(scale, width, height, impImgBlob, implantColorInt);

        markBinaryEdge(this.m_BufferedImage, implantColorInt);
      } else {
        getVoxelModelToBitmap(impImgBlob, implantColorInt, scale, 70, startx, starty, endx, endy, this.m_VoxelData, this.m_ImpVoxSizeX, this.m_ImpVoxSizeY, this.m_ImpVoxSizeZ, this.m_AInIv, this.m_VoxelingScale, false, null, null, null, null);
      }

      // The offset adds the drag translation in pixels, rounded, and moves the image one pixel
      // up-left, with rangeMin added to y.
      g2d.drawImage(this.m_BufferedImage, (int)(startx + this.m_Translation.x * scale + 0.5D) - 1, (int)(rangeMin + starty + this.m_Translation.y * scale + 0.5D) - 1, null);

      if ((stick) && (!this.m_ShowExtension)) {
        drawStick(g2d, scale);
      }
      drawSafetyShapes(g2d);
      if ((this.m_Activated) && (!print)) {
        drawCtrlPoints(g2d, scale, rangeMin);
      }
    }
    catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    g2d.setTransform(origTransform);
  }

  /**
   * Renders the voxel volume onto a pixel window by trilinear interpolation of the bit-packed
   * voxels, writing ARGB values into impImgBlob with row stride endx-startx. For each pixel (j,
   * i), the slice point (j/scale, i/scale) is mapped into voxel space and its 2x2x2 neighbourhood
   * is sampled. Interpolated coverage above 0 sets the pixel's alpha to one of alpha levels. With
   * region set, voxel order is z-major and colours come from region_colors; otherwise the order is
   * x-major then z then y. The result is in impImgBlob; count receives the summed coverage.
   */
  public static BufferedImage getVoxelModelToBitmap(int[] impImgBlob, int implantColorInt, double scale, int alpha, int startx, int starty, int endx, int endy, byte[] voxelData, int m_ImpVoxSizeX, int m_ImpVoxSizeY, int m_ImpVoxSizeZ, Matrix4d aInIv, double m_VoxelingScale, boolean region, int[] region_colors, short[][] region_colors_lookup, int[] count, Set<Integer> usedLookupsSet)
  {
    // colors[i] is the implant RGB with alpha i, so alpha must be at most 256 for i<<24 to stay
    // within the alpha byte.
    int[] colors = new int[alpha];
    for (int i = 0; i < alpha; i++) {
      colors[i] = (i << 24);
      colors[i] |= implantColorInt & 0xFFFFFF;
    }

    // rcolors[i] has alpha i and all RGB bits set, so ANDing it with a region colour keeps the
    // region's RGB and masks its alpha with i.
    int[] rcolors = new int[alpha];
    if (region_colors != null) {
      for (int i = 0; i < alpha; i++) {
        rcolors[i] = (i << 24);
        rcolors[i] |= 16777215;
      }
    }
    int impImgW = endx - startx;
    int impImgH = endy - starty;
    BufferedImage bi = null;

    if ((impImgW > 0) && (impImgH > 0))
    {
      // Strides of the two voxel layouts: x-major uses Z*Y per x step, and region uses X*Y per z
      // step.
      final int impVoxSizeZY = m_ImpVoxSizeZ * m_ImpVoxSizeY;
      final int impVoxSizeXY = m_ImpVoxSizeX * m_ImpVoxSizeY;

      // Only columns 0, 1 and 3 are needed because the slice point has no z component; multiplying
      // by the voxeling scale turns the mapping into voxel index units.
      double m00 = aInIv.m00 * m_VoxelingScale; final double m00f = m00;
      double m01 = aInIv.m01 * m_VoxelingScale; final double m01f = m01;
      double m03 = aInIv.m03 * m_VoxelingScale; final double m03f = m03;

      double m10 = aInIv.m10 * m_VoxelingScale; final double m10f = m10;
      double m11 = aInIv.m11 * m_VoxelingScale; final double m11f = m11;
      double m13 = aInIv.m13 * m_VoxelingScale; final double m13f = m13;

      double m20 = aInIv.m20 * m_VoxelingScale; final double m20f = m20;
      double m21 = aInIv.m21 * m_VoxelingScale; final double m21f = m21;
      double m23 = aInIv.m23 * m_VoxelingScale; final double m23f = m23;

      final double scaleFactorInvDouble = 1.0D / scale;

      final int alpham1 = alpha - 1;

      // One partial coverage sum per thread, indexed by threadno, so the threads do not share an
      // accumulator.
      final int CPUcount = Runtime.getRuntime().availableProcessors();
      final double[] counts = new double[CPUcount];

      ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
        public void runWithRange(int min, int max, int threadno) {
          int bugi = 0;

          // Each worker handles the rows min to max of the window, offset by starty into image
          // coordinates.
          for (int i = starty + min; i < starty + max; i++) {
            for (int j = startx; j < endx; j++)
            {
              double px = j * scaleFactorInvDouble;
              double py = i * scaleFactorInvDouble;

              double xd = m00f * px + m01f * py + m03f;
              double yd = m10f * px + m11f * py + m13f;
              double zd = m20f * px + m21f * py + m23f;

              // Casting truncates toward zero, so the neighbourhood starts at the lower voxel only
              // for non-negative coordinates.
              int x = (int)xd;
              int y = (int)yd;
              int z = (int)zd;

              double[] voxels = new double[8];

              int vo = 0;
              int hits = 0;
              int endz = z + 2;
              int endy = y + 2;
              int endx1 = x + 2;

              // Per-z stride: a plane of X*Y in region layout, or Y in x-major layout, where the z
              // stride is the size in y and x carries the largest stride.
              int zmult = region ? impVoxSizeXY : m_ImpVoxSizeY;

              // voxels[] holds the 2x2x2 neighbourhood in z, y, x order; vo must advance for skipped voxels too
              for (int zz = z; zz < endz; zz++) {
                if ((zz >= 0) && (zz < m_ImpVoxSizeZ)) {
                  int zoff = zmult * zz;
                  for (int yy = y; yy < endy; yy++) {
                    if ((yy >= 0) && (yy < m_ImpVoxSizeY)) {
                      int zyoff = zoff + (region ? m_ImpVoxSizeX * yy : yy);
                      int xx = x;
                      while (xx < endx1) {
                        if ((xx >= 0) && (xx < m_ImpVoxSizeX)) {
                          // Flat bit index in the chosen layout; the bounds checks above keep it
                          // within the volume.
                          int index = region ? zyoff + xx : impVoxSizeZY * xx + zyoff;

                          // Byte index is index/8 and bit index/8's remainder selects the mask.
                          if ((voxelData[(index >> 3)] & 0xFF & Implant2D.m_MASK[(index & 0x7)]) > 0) {
                            voxels[vo] = 1.0D;

                            hits++;
                          }
                        }

                        xx++; vo++;
                      }
                    }
                    else
                    {
                      // A skipped y row covers the two x slots of that row.
                      vo += 2;
                    }
                  }
                } else {
                  // A skipped z plane covers four slots, two y times two x.
                  vo += 4;
                }
              }

              // Fractional position inside the cell, from 0 up to 1 for in-range coordinates.
              zd -= z;
              yd -= y;
              xd -= x;

              double omzd = 1.0D - zd;
              double omyd = 1.0D - yd;
              double omxd = 1.0D - xd;

              // Standard trilinear blend with slot k = 4*dz + 2*dy + dx. With only voxels[0] set
              // and xd=0.25, yd=zd=0, curv = 0.75.
              double curv = ((omzd * voxels[0] + zd * voxels[4]) * omyd + (omzd * voxels[2] + zd * voxels[6]) * yd) * omxd + ((omzd * voxels[1] + zd * voxels[5]) * omyd + (omzd * voxels[3] + zd * voxels[7]) * yd) * xd;

              if (curv > 0.0D) {
                counts[threadno] += curv;

                // Coverage is rounded to an alpha level. With curv=0.75 and alpha=70,
                // ind=(int)(0.75*69+0.5)=52, so colors[52] has alpha 52.
                int ind = (int)(curv * alpham1 + 0.5D);

                if (ind < 0) ind = 0;
                if (ind > alpham1) ind = alpham1;
                // region_colors_lookup is indexed by z and then y*X+x, and the lookup is used only
                // when those indices fall inside it. Without a lookup, z picks the region colour
                // directly, and z beyond the table falls back to the plain implant colour.
                if (region_colors != null) {
                  if (region_colors_lookup != null) {
                    if ((z >= 0) && (z < region_colors_lookup.length) && (x >= 0) && (y >= 0) && (y * m_ImpVoxSizeX + x < region_colors_lookup[0].length))
                    {
                      int colIdx = region_colors_lookup[z][(y * m_ImpVoxSizeX + x)];
                      impImgBlob[((i - starty) * impImgW + (j - startx))] = (region_colors[colIdx] & rcolors[ind]);
                      usedLookupsSet.add(colIdx);
                    }
                  } else if (z < region_colors.length) {
                    impImgBlob[((i - starty) * impImgW + (j - startx))] = (region_colors[z] & rcolors[ind]);
                  } else {
                    impImgBlob[((i - starty) * impImgW + (j - startx))] = colors[ind];
                  }
                }
                else
                {
                  impImgBlob[((i - starty) * impImgW + (j - startx))] = colors[ind];
                }
              }
            }
          }

          if (bugi > 0)
            RxLogWriter.LOG.debug("BUGI:" + bugi);
        }

        public String getName()
        {
          return "Implant2D:getVoxelModelToBitmap";
        }
      };
      // Splits the window rows across threads; impImgH is the row count.
      ProcessTools.parallelizeThis(inner, impImgH);

      // The per-thread sums are truncated to int one by one before adding.
      if (count != null) {
        count[0] = 0;
        for (int t = 0; t < CPUcount; t++) {
          if (count != null) {
            count[0] += (int)counts[t];
          }
        }
      }
    }

    return bi;
  }

  /**
   * Sectional-slice variant of plane rendering: it draws into the image's own graphics with
   * full-strength source-over, shifts the bitmap down by scale*rangeMin, and passes the same shift
   * to the control points. Type 15 uses up to 128 interpolated alpha levels. A fresh bitmap is
   * allocated on every call.
   */
  public void drawRealisticSectionalOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, boolean stick)
  {
    this.m_CurScale = scale;
    this.m_ScaleTrans.setToIdentity();
    this.m_ScaleTrans.scale(scale, scale);
    Graphics2D g2d = (Graphics2D)image.getGraphics();

    int width = image.getWidth();
    int height = image.getHeight();
    try
    {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (!color) {
        g2d.setColor(Color.WHITE);
      } else {
        g2d.setColor(this.m_Color);
      }

      AffineTransform origTransform = g2d.getTransform();

      if ((this.m_Moved) && (this.m_Movement != 0)) {
        g2d.transform(this.m_ScaledRotateTrans);
      }

      if ((this.m_ExtensionShape != null) && (this.m_ShowExtension)) {
        drawCylinderShape(g2d, this.m_ExtensionShape);
      }

      BufferedImage bi = null;

      int[] impImgBlob = null;
      Composite oldComposite = g2d.getComposite();

      float alpha = 1.0F;
      // Rule 3 is SRC_OVER; at alpha 1 the bitmap's own per-pixel alpha decides the blending.
      AlphaComposite composite = AlphaComposite.getInstance(3, alpha);
      g2d.setComposite(composite);

      int implantColorInt = 1342177280;

      if (color)
        implantColorInt |= this.m_Color.getRGB() & 0xFFFFFF;
      else {
        implantColorInt |= Color.white.getRGB() & 0xFFFFFF;
      }
      // Same padded and clipped window as plane rendering; drawBinaryImplant recomputes it with
      // the same formula, so the bitmap width matches its row stride.
      int startx = Math.max(0, (int)(this.m_MinB[0] * scale - 2.0D));
      int starty = Math.max(0, (int)(this.m_MinB[1] * scale) - 2);
      int endx = Math.min(width, (int)(this.m_MaxB[0] * scale) + 2);
      int endy = Math.min(height, (int)(this.m_MaxB[1] * scale) + 2);
      int impImgW = endx - startx;
      int impImgH = endy - starty;
      if ((impImgW <= 0) || (impImgH <= 0)) {
        return;
      }
      if ((bi != null) && (bi.getWidth() == impImgW) && (bi.getHeight() == impImgH)) {
        Arrays.fill(impImgBlob, 0);
      } else {
        bi = new BufferedImage(impImgW, impImgH, 2);
        impImgBlob = ImageTools.getArray24(bi);
      }

      if (this.m_Type != 15) {
        drawBinaryImplant(scale, width, height, impImgBlob, implantColorInt);
        markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());
      } else {
        getVoxelModelToBitmap(impImgBlob, implantColorInt, scale, 128, startx, starty, endx, endy, this.m_VoxelData, this.m_ImpVoxSizeX, this.m_ImpVoxSizeY, this.m_ImpVoxSizeZ, this.m_AInIv, this.m_VoxelingScale, false, null, null, null, null);
      }

      // rangeMin is in data rows, so it is scaled to pixels before offsetting the image and the
      // control points.
      int cMin = (int)(scale * rangeMin);
      g2d.drawImage(bi, (int)(startx + this.m_Translation.x * scale), (int)(starty + this.m_Translation.y * scale) + cMin, null);

      g2d.setComposite(oldComposite);

      g2d.setStroke(new BasicStroke(1.0F));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if ((stick) && (!this.m_ShowExtension)) {
        drawStick(g2d, scale);
      }
      drawSafetyShapes(g2d);
      if ((this.m_Activated) && (!print)) {
        drawCtrlPoints(g2d, scale, cMin);
      }
      g2d.setTransform(origTransform);
      g2d.dispose();
    }
    catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Fills impImgBlob with the full implant colour wherever the voxel nearest to the pixel's slice
   * point is set. The window formula must match the caller's, because impImgW is used as the row
   * stride of the caller's bitmap. Runs rows in parallel on the shared static pool.
   */
  private void drawBinaryImplant(final double scale, int width, int height, final int[] impImgBlob, final int implantColorInt)
  {
    int startx = Math.max(0, (int)(this.m_MinB[0] * scale - 2.0D));
    int starty = Math.max(0, (int)(this.m_MinB[1] * scale) - 2);
    int endx = Math.min(width, (int)(this.m_MaxB[0] * scale) + 2);
    int endy = Math.min(height, (int)(this.m_MaxB[1] * scale) + 2);
    final int impImgW = endx - startx;
    final int impImgH = endy - starty;
    final int ffstartx = startx;
    final int ffstarty = starty;
    // Pixel-to-slice factor; each pixel j maps to slice x j/scale.
    final float scaleFactorInvFloat = (float)(1.0D / scale);

    // Float copy of m_AInIv with every element multiplied by the voxeling scale, so one
    // multiply-add per axis gives voxel indices.
    final Matrix4f CInIvTimesVoxScale = new Matrix4f(this.m_AInIv);
    CInIvTimesVoxScale.mul((float)this.m_VoxelingScale);

    ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
      public void runWithRange(int min, int max, int threadno) {
        Point3f p = new Point3f();

        int index = 0;
        int x = 0; int y = 0; int z = 0;
        int currentByte = 0;
        int remainder = 0; int temp = 0;
        int impVoxSizeZY = Implant2D.this.m_ImpVoxSizeZ * Implant2D.this.m_ImpVoxSizeY;

        for (int i = ffstarty + min; i < ffstarty + max; i++) {
          for (int j = ffstartx; j < ffstartx + impImgW; j++)
          {
            p.x = (j * scaleFactorInvFloat);
            p.y = (i * scaleFactorInvFloat);
            p.z = 0.0F;

            // Each axis is computed and range-checked in turn, so out-of-volume pixels are skipped
            // before the remaining axes are evaluated.
            x = (int)(CInIvTimesVoxScale.m00 * p.x + CInIvTimesVoxScale.m01 * p.y + CInIvTimesVoxScale.m03);

            if ((x < 0) || (x >= Implant2D.this.m_ImpVoxSizeX)) {
              continue;
            }
            y = (int)(CInIvTimesVoxScale.m10 * p.x + CInIvTimesVoxScale.m11 * p.y + CInIvTimesVoxScale.m13);

            if ((y < 0) || (y >= Implant2D.this.m_ImpVoxSizeY)) {
              continue;
            }
            z = (int)(CInIvTimesVoxScale.m20 * p.x + CInIvTimesVoxScale.m21 * p.y + CInIvTimesVoxScale.m23);

            if ((z < 0) || (z >= Implant2D.this.m_ImpVoxSizeZ)) {
              continue;
            }
            // x-major layout: x stride Z*Y, z stride Y, and y contiguous.
            index = impVoxSizeZY * x + Implant2D.this.m_ImpVoxSizeY * z + y;

            currentByte = index >> 3;
            temp = index & 0x7;
            // Matches Java's % for negative indices; for the non-negative indices that pass the
            // checks above it is simply index & 7.
            remainder = index < 0 ? temp == 0 ? 0 : temp | 0xFFFFFFF8 : temp;

            if ((Implant2D.this.m_VoxelData[currentByte] & 0xFF & Implant2D.m_MASK[remainder]) > 0)
              impImgBlob[((i - ffstarty) * impImgW + (j - ffstartx))] = implantColorInt;
          }
        }
      }
      public String getName() {
        return "Implant2D:drawBinaryImplant";
      }
    };
    // The returned pool replaces the static one, so later calls from any instance reuse it.
    m_ThreadPool = ProcessTools.parallelizeThis(m_ThreadPool, true, inner, impImgH);
  }

  /**
   * Bitmap reused by panoramic rendering while its size stays the same.
   */
  BufferedImage m_ImplantImage = null;

  /**
   * Rasterises the object onto a panoramic strip. First, every image column gets a point on the
   * spline, interpolated between neighbouring entries, and a horizontal normal, and columns whose
   * cross-section crosses the object's box are found. Then, for each of those columns, samples at
   * several offsets along the normal are marched down the rows, counting set voxels per pixel.
   * Counts are turned into colour and alpha relative to the largest count, edges are marked for
   * types other than 15, and the strip is drawn with the drag offset.
   */
  public void drawRealisticPanoramicOnImage(BufferedImage image, boolean print, boolean color, double scale, int rangeMin, int rangeMax, boolean stick)
  {
    try
    {
      this.m_CurScale = scale;
      this.m_ScaleTrans.setToIdentity();
      this.m_ScaleTrans.scale(scale, scale);
      Graphics2D g2d = (Graphics2D)image.getGraphics();

      int width = image.getWidth();
      int height = image.getHeight();
      // The pixel row where drawing starts is raised to the scaled rangeMin when that is positive.
      int cMin = (int)(scale * rangeMin + 0.5D);
      int ystart = 0;
      int yend = height;
      if (cMin > 0) {
        ystart += cMin;
      }
      // Per-column x, y, z triples: the spline points, and the half-length normals at the same
      // indices.
      final double[] splinePnts = new double[3 * width];
      final double[] splinePnts2 = new double[3 * width];
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if (!color) {
        g2d.setColor(Color.WHITE);
      } else {
        g2d.setColor(this.m_Color);
      }
      if ((this.m_Movement == 1) || (this.m_Movement == 2)) {
        g2d.transform(this.m_ScaledRotateTrans);
      }
      if ((this.m_ExtensionShape != null) && (this.m_ShowExtension)) {
        drawCylinderShape(g2d, this.m_ExtensionShape);
      }

      Composite oldComposite = g2d.getComposite();

      float alpha = 1.0F;
      AlphaComposite composite = AlphaComposite.getInstance(3, alpha);
      g2d.setComposite(composite);

      int implantColorInt = 0;

      if (color)
        implantColorInt |= this.m_Color.getRGB() & 0xFFFFFF;
      else {
        implantColorInt |= Color.white.getRGB() & 0xFFFFFF;
      }
      int index = 0;
      int x = 0; int y = 0; int z = 0;
      // Row limits from m_MinLimY and m_MaxLimY, padded by 2 pixels; each narrows the range only
      // when its source value is positive and it lies inside the current range.
      int tmpMinY = (int)(this.m_MinLimY[1] * scale) - 2;
      int tmpMaxY = (int)(this.m_MaxLimY[1] * scale) + 2;
      if ((this.m_MinLimY[1] > 0.0D) && (tmpMinY > ystart))
        ystart = tmpMinY;
      if ((this.m_MaxLimY[1] > 0.0D) && (tmpMaxY < yend))
        yend = tmpMaxY;
      int currentByte = 0;
      int remainder = 0; int temp = 0;
      double scaleFactorInv = 1.0D / scale;

      // The spline entry count bounds column interpolation; columns mapping beyond the last pair
      // are skipped.
      double splineSize = this.m_SplineVec.size();

      // Atomic because parallel workers shrink the start and grow the end of the column range
      // concurrently.
      AtomicInteger impStartX = new AtomicInteger(width);
      AtomicInteger impEndX = new AtomicInteger(0);

      int pos = width * 3;

      Vector3d zv = new Vector3d(0.0D, 0.0D, 1.0D);
      RxVector3[] pntVec1 = this.m_SplineVec.get(0);

      // Vertical direction is taken from the first spline entry as element 2 minus element 0,
      // normalised.
      RxVector3 rotUnitHeight = pntVec1[2];
      rotUnitHeight = rotUnitHeight.sub(pntVec1[0]);
      rotUnitHeight = rotUnitHeight.scale(1.0D / rotUnitHeight.len());

      // Inverts the z direction of the normalised vector.
      rotUnitHeight.z = (-rotUnitHeight.z);

      // Per-row step in data space; one pixel row advances 1/scale along the vertical direction.
      final Vector3d verticalIncVec = new Vector3d(rotUnitHeight.x * scaleFactorInv, rotUnitHeight.y * scaleFactorInv, rotUnitHeight.z * scaleFactorInv);

      // Corners of the object's bounding box in spline-plane coordinates, used to test which
      // columns cross it.
      Vector2d[] bbCorner = { new Vector2d(this.m_MinB[0], this.m_MinB[1]), new Vector2d(this.m_MaxB[0], this.m_MinB[1]), new Vector2d(this.m_MinB[0], this.m_MaxB[1]), new Vector2d(this.m_MaxB[0], this.m_MaxB[1]) };

      Point2d bbCenter = new Point2d((this.m_MinB[0] + this.m_MaxB[0]) * 0.5D, (this.m_MinB[1] + this.m_MaxB[1]) * 0.5D);

      double bbWidth = this.m_MaxB[0] - this.m_MinB[0];
      double bbDepth = this.m_MaxB[1] - this.m_MinB[1];

      // Squared culling radius: half of thickness² + width² + depth². Spline points farther than
      // this from the box centre are not tested against the corners.
      final double cullingThresholdSq = (this.m_PanThicknessInVoxels * this.m_PanThicknessInVoxels + bbWidth * bbWidth + bbDepth * bbDepth) * 0.5D;

      ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
        public void runWithRange(int min, int max, int threadno) {
          int pos = min * 3;
          for (int j = min; j <= max; j++) {
            // Column j lies at spline position j/scale. For example, scale 2 and j=5 give 2.5,
            // interpolating entries 2 and 3 with weights 0.5 each.
            double floatPos = j * scaleFactorInv;

            int minX = (int)floatPos;
            int maxX = minX + 1;

            if ((minX >= 0) && (minX < splineSize) && (maxX >= 0) && (maxX < splineSize))
            {
              RxVector3[] pntVec1 = Implant2D.this.m_SplineVec.get(minX);

              RxVector3[] pntVec2 = Implant2D.this.m_SplineVec.get(maxX);

              // Linear weights: the nearer entry gets the larger weight, and the two always sum to
              // 1.
              double scaleMinX = maxX - floatPos;

              double scaleMaxX = floatPos - minX;
              double posX;
              double posY;
              double posZ;
              splinePnts[pos++] = (posX = pntVec1[0].x * scaleMinX + pntVec2[0].x * scaleMaxX);

              splinePnts[pos++] = (posY = pntVec1[0].y * scaleMinX + pntVec2[0].y * scaleMaxX);

              // The z coordinate is the same for every column, one below rangeMax.
              splinePnts[pos++] = (rangeMax - (posZ = 0.0D) - 1.0D);

              // Column 0 has no predecessor, so it gets no normal and never extends the column
              // range.
              if (j > 0)
              {
                double tanx = splinePnts[(pos - 3)] - splinePnts[(pos - 6)];
                double tany = splinePnts[(pos - 2)] - splinePnts[(pos - 5)];
                double tanz = splinePnts[(pos - 1)] - splinePnts[(pos - 4)];
                Vector3d v = new Vector3d(tanx, tany, tanz);

                // Crossing the z axis with the tangent gives the horizontal normal; it is halved
                // and stored.
                v.cross(zv, v);
                v.normalize();

                splinePnts2[(pos - 3)] = (v.x / 2.0D);
                splinePnts2[(pos - 2)] = (v.y / 2.0D);
                splinePnts2[(pos - 1)] = (v.z / 2.0D);

                Point2d splinePnt = new Point2d(posX, posY);

                if (splinePnt.distanceSquared(bbCenter) < cullingThresholdSq)
                {
                  Vector2d normal = new Vector2d(v.x, v.y);
                  // Sign of the 2D cross product of the normal with corner minus spline point
                  // tells on which side of the line through the spline point along the normal the
                  // corner lies.
                  boolean baseSign = normal.x * (bbCorner[0].y - splinePnt.y) < normal.y * (bbCorner[0].x - splinePnt.x);

                  for (int i = 1; i < 4; i++) {
                    // If any corner's side differs from the first, that line passes through the
                    // box, so this column joins the range.
                    if (baseSign != normal.x * (bbCorner[i].y - splinePnt.y) < normal.y * (bbCorner[i].x - splinePnt.x))
                    {
                      if (j < impStartX.get()) {
                        impStartX.set(j);
                      }
                      if (j <= impEndX.get())
                        break;
                      impEndX.set(j); break;
                    }
                  }
                }
              }
            }
          }
        }

        public String getName()
        {
          return "Implant2D:drawRealisticPanoramicOnImage";
        }
      };
      ProcessTools.parallelizeThis(inner, width);

      // The last column copies the normal from the column before it.
      splinePnts2[(pos - 3)] = splinePnts2[(pos - 6)];
      splinePnts2[(pos - 2)] = splinePnts2[(pos - 5)];
      splinePnts2[(pos - 1)] = splinePnts2[(pos - 4)];

      // The column range is clipped to the image; when no column matched, the start stays at width
      // and the end at 0, giving an empty range and an early return.
      int impStartXi = Math.max(0, impStartX.get());
      int impEndXi = Math.min(width, impEndX.get());

      int impImgW = impEndXi - impStartXi;
      int impImgH = yend - ystart;

      if ((impImgW <= 0) || (impImgH <= 0))
        return;
      int[] impImgBlob;
      // Reuses the cached bitmap when its size matches and clears the counts from the last frame,
      // because the pixels are incremented below.
      if ((this.m_ImplantImage != null) && (this.m_ImplantImage.getWidth() == impImgW) && (this.m_ImplantImage.getHeight() == impImgH))
      {
        impImgBlob = ImageTools.getArray24(this.m_ImplantImage);
        Arrays.fill(impImgBlob, 0);
      } else {
        this.m_ImplantImage = new BufferedImage(impImgW, impImgH, 2);
        impImgBlob = ImageTools.getArray24(this.m_ImplantImage);
      }
      int splineIndex = 0;
      // Offset from the spline point to the first drawn row.
      double startIncX = ystart * verticalIncVec.x;
      double startIncY = ystart * verticalIncVec.y;
      double startIncZ = ystart * verticalIncVec.z;

      int impVoxSizeZY = this.m_ImpVoxSizeZ * this.m_ImpVoxSizeY;
      // Samples run from -value to +value in steps of 2 along the half-length normal. With the
      // default 2 this gives three samples, at -1, 0 and +1 normal lengths.
      int halfPanThickness = this.m_PanThicknessInVoxels;
      int maxi = 0;
      int[] maxit = new int[Runtime.getRuntime().availableProcessors()];
      int fystart = ystart;
      int fyend = yend;

      double px = 0.0D; double py = 0.0D; double pz = 0.0D;
      for (int j = impStartXi; j < impEndXi; j++) {
        splineIndex = j * 3;

        double ipx = splinePnts[splineIndex] + startIncX;
        double ipy = splinePnts[(splineIndex + 1)] + startIncY;
        double ipz = splinePnts[(splineIndex + 2)] + startIncZ;

        double vpx = splinePnts2[splineIndex];
        double vpy = splinePnts2[(splineIndex + 1)];
        double vpz = splinePnts2[(splineIndex + 2)];
        for (int kk = -halfPanThickness; kk <= halfPanThickness; kk += 2) {
          px = ipx + kk * vpx;
          py = ipy + kk * vpy;
          pz = ipz + kk * vpz;

          // Rows advance along the vertical step; the voxel mapping uses all three columns of
          // m_AInIv because panoramic points have a z component.
          for (int i = fystart; i < fyend; i++) {
            x = (int)(this.m_AInIv.m00 * px + this.m_AInIv.m01 * py + this.m_AInIv.m02 * pz + this.m_AInIv.m03);

            if ((x >= 0) && (x < this.m_ImpVoxSizeX)) {
              y = (int)(this.m_AInIv.m10 * px + this.m_AInIv.m11 * py + this.m_AInIv.m12 * pz + this.m_AInIv.m13);

              if ((y >= 0) && (y < this.m_ImpVoxSizeY)) {
                z = (int)(this.m_AInIv.m20 * px + this.m_AInIv.m21 * py + this.m_AInIv.m22 * pz + this.m_AInIv.m23);

                if ((z >= 0) && (z < this.m_ImpVoxSizeZ)) {
                  index = impVoxSizeZY * x + this.m_ImpVoxSizeY * z + y;

                  currentByte = index >> 3;
                  temp = index & 0x7;
                  remainder = index < 0 ? temp == 0 ? 0 : temp | 0xFFFFFFF8 : temp;

                  if ((this.m_VoxelData[currentByte] & 0xFF & m_MASK[remainder]) > 0) {
                    int offset = (i - fystart) * impImgW + (j - impStartXi);
                    int ov = impImgBlob[offset];
                    // The pixel holds a hit count, not yet a colour; maxi tracks the largest count
                    // for the colour mapping below.
                    impImgBlob[offset] += 1;
                    if (ov + 1 > maxi) maxi = ov + 1;
                  }
                }
              }
            }
            px += verticalIncVec.x;
            py += verticalIncVec.y;
            pz += verticalIncVec.z;
          }

          px += vpx;
          py += vpy;
          pz += vpz;
        }
      }

      // Maps counts to colour against half of the largest count, with that largest count raised to
      // at least 16. For example, maxi 3 becomes 16 and hm 8.
      if (maxi > 0) {
        if (maxi < 16) maxi = 16;
        int hm = maxi / 2;
        int implantColorR = (implantColorInt & 0xFF0000) >> 16;
        int implantColorG = (implantColorInt & 0xFF00) >> 8;
        int implantColorB = (implantColorInt & 0xFF) >> 0;
        for (int i = 0; i < impImgBlob.length; i++) {
          int ov = impImgBlob[i];
          if (ov > 0)
          {
            // Counts above the midpoint brighten the implant RGB, clamped at 255, at fixed alpha
            // 0xC0. For example, with hm 8, count 12 gives (12-8)*2*128/8 = 128 added to each
            // channel.
            if (ov > hm) {
              ov -= hm;
              ov *= 2;
              ov = ov * 128 / hm;
              int r = implantColorR + ov;
              if (r > 255) r = 255;
              int g = implantColorG + ov;
              if (g > 255) g = 255;
              int b = implantColorB + ov;
              if (b > 255) b = 255;
              impImgBlob[i] = (0xC0000000 | r << 16 | g << 8 | b);
            } else {
              // Counts up to the midpoint scale alpha, capped at 192. For example, with hm 8,
              // count 3 gives alpha 3*255/8 = 95 on the implant RGB.
              ov = ov * 255 / hm;
              if (ov > 192) ov = 192;
              impImgBlob[i] = (ov << 24);
              impImgBlob[i] |= implantColorInt;
            }
          }
        }
      }
      // Edge marking treats every non-zero pixel as inside, so type 15 rendering keeps its soft
      // edge.
      if (this.m_Type != 15) {
        markBinaryEdge(impImgBlob, this.m_ImplantImage.getWidth(), this.m_ImplantImage.getHeight());
      }
      // Drawn at the first matched column and the first row, shifted by the drag offset in pixels.
      g2d.drawImage(this.m_ImplantImage, (int)(impStartXi + this.m_Translation.x * scale), (int)(ystart + this.m_Translation.y * scale), null);

      g2d.setComposite(oldComposite);

      g2d.setStroke(new BasicStroke(1.0F));
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      if ((stick) && (!this.m_ShowExtension)) {
        drawStick(g2d, scale);
      }
      drawSafetyShapes(g2d);
      if ((this.m_Activated) && (!print)) {
        drawCtrlPoints(g2d, scale, 0);
      }
      g2d.dispose();
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
  }

  /**
   * Draws either the resize border or the axis control points. When the two points are more than
   * 16 pixels apart on screen, the plain points are replaced, once, by rotation controls facing
   * opposite ways along the axis.
   */
  private void drawCtrlPoints(Graphics2D g2d, double scale, int yOffset) {
    // Widget size follows CONTROL_POINT_RADIUS_MM times zoom over voxeling scale in realistic
    // mode, and half that radius otherwise.
    double widgetScale = this.m_Realistic ? 2.85D * scale / this.m_VoxelingScale : 1.425D;

    Stroke original = g2d.getStroke();
    Object originalAntialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    // Resize mode hides the ordinary control points entirely, and the border itself is not drawn
    // during a drag.
    boolean resizeControlsVisible = (this.m_CanScale) && (this.m_Activated) && (this.m_ShowResizeControls);

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    if (resizeControlsVisible)
    {
      if ((!this.m_Moved) && (this.m_ResizeBorder != null))
        this.m_ResizeBorder.draw(g2d, scale, yOffset);
    } else {
      Vector2d ctrl1To2 = new Vector2d(this.m_CtrlPnt2.m_X - this.m_CtrlPnt1.m_X, this.m_CtrlPnt2.m_Y - this.m_CtrlPnt1.m_Y);

      // The arrow arcs are visible only when the axis spans more than 16 screen pixels, so the two
      // widgets do not overlap.
      boolean arrowArcVisible = ctrl1To2.length() * scale > 16.0D;
      // After setCtrlPoints(arcs), m_CtrlPnt1 is a rotation control, so this wrapping happens at
      // most once per set of points.
      if ((arrowArcVisible) && (!(this.m_CtrlPnt1 instanceof Implant2DRotationControl))) {
        double angle = Math.atan2(ctrl1To2.y, ctrl1To2.x);
        Vector<PointProjection> arcs = new Vector<>(2);
        arcs.add(new Implant2DRotationControl(this.m_CtrlPnt1, scale, widgetScale, angle + 3.141592653589793D));
        arcs.add(new Implant2DRotationControl(this.m_CtrlPnt2, scale, widgetScale, angle));
        setCtrlPoints(arcs);
      }
      // Arc visibility is updated on every draw, so zooming out hides the arcs again without
      // rebuilding the controls.
      for (PointProjection ctrl : this.m_CtrlPnts) {
        if ((ctrl instanceof Implant2DRotationControl))
          ((Implant2DRotationControl)ctrl).setArcVisible(arrowArcVisible);
        if (ctrl.isVisible())
          ctrl.draw(g2d, scale, widgetScale);
      }
    }
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, originalAntialias);
    g2d.setStroke(original);
  }

  /**
   * Midpoint of the axis in pixels, rounded to the nearest integer.
   */
  public Point getMidpoint(double scale) {
    scale *= 0.5D;
    return new Point((int)((this.m_CtrlPnt1.m_X + this.m_CtrlPnt2.m_X) * scale + 0.5D), (int)((this.m_CtrlPnt1.m_Y + this.m_CtrlPnt2.m_Y) * scale + 0.5D));
  }

  /**
   * Signed perpendicular distance from p to the line through the control points, as a 2D cross
   * product over the axis length. For example, with points (0,0) and (0,10) and p (3,5), the
   * result is (0*5 - 10*(-3))/10 = 3. Coinciding control points make the divisor zero and the
   * double result NaN or infinite.
   */
  public double distToVerticalAxis(Point p)
  {
    double dx = this.m_CtrlPnt2.m_X - this.m_CtrlPnt1.m_X;
    double dy = this.m_CtrlPnt2.m_Y - this.m_CtrlPnt1.m_Y;

    return (dx * (this.m_CtrlPnt2.m_Y - p.y) - dy * (this.m_CtrlPnt2.m_X - p.x)) / Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Same signed distance as the Point overload, for a Vector2d.
   */
  public double distToVerticalAxis(Vector2d p)
  {
    double dx = this.m_CtrlPnt2.m_X - this.m_CtrlPnt1.m_X;
    double dy = this.m_CtrlPnt2.m_Y - this.m_CtrlPnt1.m_Y;

    return (dx * (this.m_CtrlPnt2.m_Y - p.y) - dy * (this.m_CtrlPnt2.m_X - p.x)) / Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Draws the axis line extended by one axis length beyond each control point, so it is three
   * times the axis. For example, points (0,0) and (0,10) give a line from (0,-10) to (0,20) before
   * scaling.
   */
  private void drawStick(Graphics2D g2d, double scale)
  {
    // Nothing is drawn until control points exist and both are visible.
    if ((!this.m_CtrlPntsSet) || (!this.m_CtrlPnt1.isVisible()) || (!this.m_CtrlPnt2.isVisible())) return;
    Stroke originalStroke = g2d.getStroke();
    g2d.setStroke(new BasicStroke(1.0F));

    double dx = this.m_CtrlPnt2.m_X - this.m_CtrlPnt1.m_X;
    double dy = this.m_CtrlPnt2.m_Y - this.m_CtrlPnt1.m_Y;

    g2d.draw(new Line2D.Double((this.m_CtrlPnt1.m_X - dx) * scale, (this.m_CtrlPnt1.m_Y - dy) * scale, (this.m_CtrlPnt2.m_X + dx) * scale, (this.m_CtrlPnt2.m_Y + dy) * scale));

    g2d.setStroke(originalStroke);
  }

  /**
   * Translates the path by the drag offset and then scales it, so the offset is applied in data
   * units. It is filled at 20% opacity and stroked at full opacity in the current colour.
   */
  private void drawCylinderShape(Graphics2D g2d, GeneralPath cylinder)
  {
    Shape shape = this.m_TranslateTrans.createTransformedShape(cylinder);
    shape = this.m_ScaleTrans.createTransformedShape(shape);

    Composite oldcomposite = g2d.getComposite();

    float alpha = 0.2F;
    AlphaComposite composite = AlphaComposite.getInstance(3, alpha);
    g2d.setComposite(composite);
    g2d.fill(shape);

    g2d.setComposite(oldcomposite);

    g2d.setStroke(new BasicStroke(1.0F));

    g2d.draw(shape);
  }

  /**
   * The implant safety area is filled at 20% opacity when shown or in collision, with a red
   * outline only on collision. The nerve area is only outlined, dashed and red, and its colour is
   * restored afterwards.
   */
  private void drawSafetyShapes(Graphics2D g2d)
  {
    if (this.m_ImplantSafetyShape != null) {
      if ((this.m_ShowImplantSafetyArea) || (this.m_ImplantCollisionDetected)) {
        Shape shape = this.m_TranslateTrans.createTransformedShape(this.m_ImplantSafetyShape);
        shape = this.m_ScaleTrans.createTransformedShape(shape);

        Composite oldcomposite = g2d.getComposite();

        float alpha = 0.2F;
        AlphaComposite composite = AlphaComposite.getInstance(3, alpha);
        g2d.setComposite(composite);
        g2d.fill(shape);
        g2d.setComposite(oldcomposite);

        g2d.setStroke(new BasicStroke(1.0F));
        if (this.m_ImplantCollisionDetected) {
          g2d.setColor(Color.RED);
          g2d.draw(shape);
        }
      }
    }

    if (this.m_NerveSafetyShape != null) {
      if ((this.m_ShowNerveSafetyArea) || (this.m_NerveCollisionDetected)) {
        Shape shape = this.m_TranslateTrans.createTransformedShape(this.m_NerveSafetyShape);
        shape = this.m_ScaleTrans.createTransformedShape(shape);

        float[] dash = { 2.0F };

        // Cap style 1 is round and join 2 is bevel; the dash array gives 2-pixel dashes and gaps.
        g2d.setStroke(new BasicStroke(1.0F, 1, 2, 2.0F, dash, 2.0F));

        Color oldColor = g2d.getColor();
        g2d.setColor(Color.RED);
        g2d.draw(shape);
        g2d.setColor(oldColor);
      }
    }
  }

  /**
   * Hides both points but keeps them set, so drawStick and hit-testing skip them.
   */
  public void hideCtrlPoints() {
    if (this.m_CtrlPnt1 != null) this.m_CtrlPnt1.setVisible(false);
    if (this.m_CtrlPnt2 != null) this.m_CtrlPnt2.setVisible(false);
  }

  /**
   * A null vector clears all point state. Otherwise the vector must hold at least two entries;
   * entries 0 and 1 become the axis and the attached points refer to the same objects.
   */
  public void setCtrlPoints(Vector<PointProjection> ctrlPnts)
  {
    if (ctrlPnts == null) {
      this.m_CtrlPnts = null;
      this.m_CtrlPnt1 = null;
      this.m_CtrlPnt2 = null;
      this.m_CtrlPntsSet = false;
      this.m_AttachedPnt1 = null;
      this.m_AttachedPnt2 = null;
    } else {
      this.m_CtrlPnts = ctrlPnts;
      this.m_CtrlPnt1 = ctrlPnts.get(0);
      this.m_CtrlPnt2 = ctrlPnts.get(1);
      this.m_CtrlPntsSet = true;
      this.m_AttachedPnt1 = this.m_CtrlPnt1;
      this.m_AttachedPnt2 = this.m_CtrlPnt2;
    }
  }

  /**
   * Like setCtrlPoints(Vector), but on slice type 1, when no path exists yet, it also builds a
   * rectangle of the given diameter around the axis as the outline.
   */
  public void setCtrlPoints(Vector<PointProjection> ctrlPnts, double implantDiam) {
    if (ctrlPnts == null) {
      this.m_CtrlPnts = null;
      this.m_CtrlPnt1 = null;
      this.m_CtrlPnt2 = null;
      this.m_CtrlPntsSet = false;
      this.m_AttachedPnt1 = null;
      this.m_AttachedPnt2 = null;
    } else {
      this.m_CtrlPnts = ctrlPnts;
      this.m_CtrlPnt1 = ctrlPnts.get(0);
      this.m_CtrlPnt2 = ctrlPnts.get(1);
      this.m_CtrlPntsSet = true;
      this.m_AttachedPnt1 = this.m_CtrlPnt1;
      this.m_AttachedPnt2 = this.m_CtrlPnt2;

      if ((!hasCutLine()) && (this.m_SliceType == 1)) {
        double x1 = this.m_CtrlPnt1.m_X;
        double x2 = this.m_CtrlPnt2.m_X;
        double y1 = this.m_CtrlPnt1.m_Y;
        double y2 = this.m_CtrlPnt2.m_Y;
        double radius = 0.5D * implantDiam;

        Vector2d vec = new Vector2d(x2 - x1, y2 - y1);
        vec.normalize();

        Vector<Point2d> points = new Vector<>();
        // Corners are offset by the radius perpendicular to the axis. For example, points (0,0)
        // and (0,10) with diameter 4 give (-2,0), (2,0), (2,10) and (-2,10).
        points.add(new Point2d(x1 - vec.y * radius, y1 + vec.x * radius));
        points.add(new Point2d(x1 + vec.y * radius, y1 - vec.x * radius));
        points.add(new Point2d(x2 + vec.y * radius, y2 - vec.x * radius));
        points.add(new Point2d(x2 - vec.y * radius, y2 + vec.x * radius));

        addPoints(points);
      }
    }
  }

  /**
   * A negative direction mirrors that coordinate against the data size before the move, for views
   * shown flipped.
   */
  public void move(Point currPnt, int wDir, int hDir) {
    Point p = new Point(currPnt.x, currPnt.y);
    if (wDir < 0) {
      p.x = (this.m_XSize - currPnt.x);
    }
    if (hDir < 0) {
      p.y = (this.m_YSize - currPnt.y);
    }
    move(p);
  }

  /**
   * Applies a drag step in data coordinates, according to the mode chosen by contains(). A step is
   * applied only when limit checking is on and the step keeps both points inside the data. A
   * translation adds up step by step, while a rotation is rebuilt from the unchanged control
   * points and the cursor each time.
   */
  public void move(Point currPnt)
  {
    double diffX = currPnt.getX() - this.m_PrevPnt.getX();
    double diffY = currPnt.getY() - this.m_PrevPnt.getY();

    // On an early return m_PrevPnt is not updated, so the next step is measured from the last
    // accepted point.
    if ((!this.m_LimitCheck) || (!movementInLimits(diffX, diffY))) {
      return;
    }
    // Re-links the attached points to the current control points, so a translation moves those
    // objects in place.
    this.m_AttachedPnt1 = this.m_CtrlPnt1;
    this.m_AttachedPnt2 = this.m_CtrlPnt2;

    // UPPER_ROTATE pivots on the second point and turns toward the cursor; nothing changes while
    // the cursor sits on the first point's integer position.
    if (this.m_Movement == 1) {
      if ((currPnt.x != (int)this.m_AttachedPnt1.m_X) || (currPnt.y != (int)this.m_AttachedPnt1.m_Y))
      {
        double angle = RxMathUtils.getRotationAngle(this.m_AttachedPnt2.m_X, this.m_AttachedPnt2.m_Y, this.m_AttachedPnt1.m_X, this.m_AttachedPnt1.m_Y, currPnt.x, currPnt.y);

        // The angle is the one RxMathUtils.getRotationAngle returns for the pivot, the first point
        // and the cursor. The pixel preview pivots at the pivot scaled by m_CurScale, which the
        // last draw set.
        this.m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, this.m_AttachedPnt2.m_X * this.m_CurScale, this.m_AttachedPnt2.m_Y * this.m_CurScale);

        // The data-space copy is what getAttachedPoint later applies to the control point.
        this.m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle, this.m_AttachedPnt2.m_X, this.m_AttachedPnt2.m_Y);

        this.m_Moved = true;
      }
    }
    else if (this.m_Movement == 2) {
      // LOWER_ROTATE is the mirror case: it pivots on the first point and turns the second.
      if ((currPnt.x != (int)this.m_AttachedPnt2.m_X) || (currPnt.y != (int)this.m_AttachedPnt2.m_Y))
      {
        double angle = RxMathUtils.getRotationAngle(this.m_AttachedPnt1.m_X, this.m_AttachedPnt1.m_Y, this.m_AttachedPnt2.m_X, this.m_AttachedPnt2.m_Y, currPnt.x, currPnt.y);

        this.m_ScaledRotateTrans = AffineTransform.getRotateInstance(angle, this.m_AttachedPnt1.m_X * this.m_CurScale, this.m_AttachedPnt1.m_Y * this.m_CurScale);

        this.m_NonScaledRotateTrans = AffineTransform.getRotateInstance(angle, this.m_AttachedPnt1.m_X, this.m_AttachedPnt1.m_Y);

        this.m_Moved = true;
      }
    } else if ((this.m_Movement == 0) && (!currPnt.equals(this.m_PrevPnt)) && (this.m_AttachedPnt1 != null))
    {
      // Translation updates the shape transform, the bitmap offset and both points, so outlines,
      // realistic images and control points stay together.
      this.m_TranslateTrans.translate(diffX, diffY);
      this.m_Translation.x = ((float)(this.m_Translation.x + diffX));
      this.m_Translation.y = ((float)(this.m_Translation.y + diffY));
      this.m_AttachedPnt1.m_X += diffX;
      this.m_AttachedPnt1.m_Y += diffY;
      this.m_AttachedPnt2.m_X += diffX;
      this.m_AttachedPnt2.m_Y += diffY;

      this.m_Moved = true;
    }
    this.m_PrevPnt = currPnt;
  }

  /**
   * The first point must land in (0, size], and the second in [0, size). Without control points
   * every step is accepted.
   */
  protected boolean movementInLimits(double diffx, double diffy)
  {
    boolean inLimits = true;

    if (this.m_CtrlPntsSet) {
      double newX = this.m_CtrlPnt1.m_X + diffx;
      double newY = this.m_CtrlPnt1.m_Y + diffy;

      if ((newX <= 0.0D) || (newX > this.m_XSize) || (newY <= 0.0D) || (newY > this.m_YSize))
      {
        inLimits = false;
      }
      if (inLimits) {
        newX = this.m_CtrlPnt2.m_X + diffx;
        newY = this.m_CtrlPnt2.m_Y + diffy;

        if ((newX < 0.0D) || (newX >= this.m_XSize) || (newY < 0.0D) || (newY >= this.m_YSize))
        {
          inLimits = false;
        }
      }
    }
    return inLimits;
  }

  public boolean moved() {
    return this.m_Moved;
  }

  /**
   * Signed angle from the moved point's direction to the cursor direction, both measured from
   * basePnt. Vector2d.angle gives 0 to π, and the determinant's sign decides the sign. For
   * example, with base (0,0), moved (1,0) and cursor (0,1), the determinant is 1 and the result is
   * +π/2.
   */
  protected double getAngle(Point currPnt, PointProjection basePnt, PointProjection movedPnt)
  {
    double angle = 0.0D;

    Vector2d prevDirec = new Vector2d(movedPnt.m_X, movedPnt.m_Y);
    Vector2d currDirec = new Vector2d(currPnt.getX(), currPnt.getY());
    Point2d base = new Point2d(basePnt.m_X, basePnt.m_Y);

    prevDirec.sub(base);
    currDirec.sub(base);

    double determ = prevDirec.x * currDirec.y - currDirec.x * prevDirec.y;

    if (determ > 0.0D) {
      angle = prevDirec.angle(currDirec);
    }
    else {
      angle = -1.0D * prevDirec.angle(currDirec);
    }
    return angle;
  }

  public int getMovement() {
    return this.m_Movement;
  }

  public int getId() {
    return this.m_Id;
  }

  /**
   * Commits the drag. For a translation, the attached points become the control points. For a
   * rotation, the data-space rotation is applied to the moved point and that point is returned.
   * Call it after the last move() of a drag.
   */
  public PointProjection getAttachedPoint() {
    if (this.m_Movement == 0) {
      this.m_CtrlPnt1 = this.m_AttachedPnt1;
      this.m_CtrlPnt2 = this.m_AttachedPnt2;
      return this.m_CtrlPnt1;
    }if (this.m_Movement == 2) {
      this.m_CtrlPnt2.transform(this.m_NonScaledRotateTrans);
      return this.m_CtrlPnt2;
    }
    this.m_CtrlPnt1.transform(this.m_NonScaledRotateTrans);
    return this.m_CtrlPnt1;
  }

  public Point2f getTranslation() {
    return this.m_Translation;
  }

  /**
   * The mouse-button flag does not change the hit test.
   */
  public boolean contains(Point pnt, double scale, int minY, boolean rightMouseDown) {
    return contains(pnt, scale, minY);
  }

  /**
   * Hit-tests a press, in pixels, and sets m_Movement for the drag that follows. Point 0 is tried
   * first and point 1 next, then the outline. A press on either point that also lies on the other
   * point translates instead of rotating. A locked object never reports a hit.
   */
  public boolean contains(Point pnt, double scale, int minY) {
    boolean pntHit = false;

    if (this.m_IsLocked) {
      return pntHit;
    }
    // m_CtrlPntsSet is tested first, so m_CtrlPnts is not read while it may be null.
    if ((!this.m_CtrlPntsSet) || (!this.m_CtrlPnts.get(0).isVisible()) || (!this.m_CtrlPnts.get(0).contains(pnt, scale, minY)))
    {
      if ((this.m_CtrlPntsSet) && (this.m_CtrlPnts.get(1).isVisible()) && (this.m_CtrlPnts.get(1).contains(pnt, scale, minY)))
      {
        pntHit = true;
        if (this.m_CtrlPnts.get(0).contains(pnt, scale, minY))
          this.m_Movement = 0;
        else
          this.m_Movement = 2;
      }
      else if (this.m_ImplantShape != null)
      {
        // The press is turned into data coordinates, with minY added to y, before the outline
        // test.
        double scaX = pnt.getX() / scale;
        double scaY = pnt.getY() / scale;

        if (this.m_ImplantShape.contains(scaX, scaY + minY)) {
          pntHit = true;
          this.m_Movement = 0;
          Rectangle2D bounds = this.m_ImplantShape.getBounds2D();
          // Smallest distance from the press to the four edges of the outline's bounding box,
          // truncated to int.
          this.m_MinDistance = ((int)Math.min(scaX - bounds.getMinX(), bounds.getMaxX() - scaX));
          this.m_MinDistance = ((int)Math.min(scaY - bounds.getMinY(), this.m_MinDistance));
          this.m_MinDistance = ((int)Math.min(this.m_MinDistance, bounds.getMaxY() - scaY));
        }
      }
    }
    else {
      pntHit = true;
      if (this.m_CtrlPnts.get(1).contains(pnt, scale, minY))
        this.m_Movement = 0;
      else
        this.m_Movement = 1;
    }

    // The drag start is stored in the same data coordinates that move() receives.
    if (pntHit)
      this.m_PrevPnt = new Point((int)(pnt.x / scale), (int)(pnt.y / scale) + minY);
    return pntHit;
  }

  /**
   * Builds a rectangle 20 units wide around the axis. dx and dy are the unit axis times 10, and
   * (dy,-dx) is the perpendicular offset. Inserting at index 0 orders the vertices c2-, c1-, c1+,
   * c2+ so the path goes around without crossing.
   */
  protected void defineBounds()
  {
    if (!this.m_CtrlPntsSet) return;

    Vector<Point2f> tmp = new Stack<>();
    double dx = 0.0D; double dy = 0.0D;
    double c1x = this.m_CtrlPnt1.m_X;
    double c2x = this.m_CtrlPnt2.m_X;

    double c1y = this.m_CtrlPnt1.m_Y;
    double c2y = this.m_CtrlPnt2.m_Y;

    // Coinciding control points make len zero, so dx and dy become NaN or infinite.
    double len = this.m_CtrlPnt1.distance(this.m_CtrlPnt2);
    dx = (c2x - c1x) / len * 10.0D;
    dy = (c2y - c1y) / len * 10.0D;

    Point2f pnt = new Point2f((float)(c1x + dy), (float)(c1y - dx));

    tmp.add(pnt);

    pnt = new Point2f((float)(c1x - dy), (float)(c1y + dx));
    tmp.add(0, pnt);

    pnt = new Point2f((float)(c2x + dy), (float)(c2y - dx));
    tmp.add(pnt);

    pnt = new Point2f((float)(c2x - dy), (float)(c2y + dx));
    tmp.add(0, pnt);

    this.m_Bounds = new GeneralPath(1);
    pnt = tmp.get(0);

    this.m_Bounds.moveTo(pnt.x, pnt.y);

    for (Point2f p : tmp) {
      this.m_Bounds.lineTo(p.x, p.y);
    }
    this.m_Bounds.closePath();
  }

  public int getMinFrameDistance()
  {
    return this.m_MinDistance;
  }

  public int getType() {
    return this.m_Type;
  }

  public boolean isROI3D()
  {
    return false;
  }

  public boolean viewType() {
    return false;
  }

  public String getValue() {
    return null;
  }

  public int getAnnotationNumber() {
    return -1;
  }

  /**
   * Marks edges on the bitmap's own pixel array.
   */
  protected void markBinaryEdge(BufferedImage bi, int implantColorInt) {
    int[] PIXELS = ImageTools.getArray24(bi);

    markBinaryEdge(PIXELS, bi.getWidth(), bi.getHeight());
  }

  /**
   * Sets the alpha byte to full on every non-zero pixel that has a zero pixel among its eight
   * neighbours, giving the rasterised object an opaque rim. It works in place across parallel row
   * bands: marking only adds alpha bits to pixels that are already non-zero, so no neighbour's
   * zero test changes while other threads read it. Pixels on the image border are compared only
   * with the neighbours that exist.
   */
  protected void markBinaryEdge(final int[] imgSrc, final int imgWidth, final int imgHeight) {
    ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
      public void runWithRange(int min, int max, int threadno) {
        int pos = 0;
        boolean edgePixel = false;

        for (int i = min; i < max; i++) {
          for (int j = 0; j < imgWidth; j++) {
            edgePixel = false;
            pos = i * imgWidth + j;
            if (i >= 0) {
              if ((i < imgHeight) && (j >= 0) && (j < imgWidth) && (imgSrc[pos] != 0))
              {
                // Each neighbour check guards its row and column before reading, so the first and
                // last rows and columns never index outside the array.
                if ((i - 1 >= 0) && (j - 1 >= 0) && (imgSrc[(pos - imgWidth - 1)] == 0))
                { edgePixel = true; } else if ((i - 1 >= 0) && (imgSrc[(pos - imgWidth)] == 0))
                { edgePixel = true; } else if ((i - 1 >= 0) && (j + 1 < imgWidth) && (imgSrc[(pos - imgWidth + 1)] == 0))
                { edgePixel = true; } else if ((j - 1 >= 0) && (imgSrc[(pos - 1)] == 0))
                { edgePixel = true; } else if ((j + 1 < imgWidth) && (imgSrc[(pos + 1)] == 0))
                { edgePixel = true; } else if ((i + 1 < imgHeight) && (j - 1 >= 0) && (imgSrc[(pos + imgWidth - 1)] == 0))
                { edgePixel = true; } else if ((i + 1 < imgHeight) && (imgSrc[(pos + imgWidth)] == 0))
                { edgePixel = true; } else if ((i + 1 < imgHeight) && (j + 1 < imgWidth) && (imgSrc[(pos + imgWidth + 1)] == 0))
                {
                  edgePixel = true;
                }

                if (edgePixel)
                {
                  imgSrc[pos] = (imgSrc[pos] | 0xFF000000);
                }
              }
            }
          }
        }
      }
      public String getName() {
        return "Implant2D:markBinaryEdge";
      }
    };
    // Bands are split by row count; each worker reads rows just outside its band but writes only
    // inside it.
    ProcessTools.parallelizeThis(inner, imgHeight);
  }

  public boolean activated() {
    return this.m_Activated;
  }

  public boolean canScale() {
    return this.m_CanScale;
  }

  public boolean hasAbutment()
  {
    return false;
  }
  public boolean hasCrown() {
    return false;
  }
  public boolean hasSleeve() {
    return false;
  }
  public boolean isGroup() {
    return false;
  }
}
