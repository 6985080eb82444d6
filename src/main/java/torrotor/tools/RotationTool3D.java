/*
 * Builds a 3D manipulator that sits under this branch group: three colored arrows, each a cylinder
 * with a cone tip, plus optional rotation rings and optional cube scaling knobs. Callers pass a
 * PickRay to pick, pickAxis or pickArc. These set the selected axis or arc, which are mutually
 * exclusive, and restyle the shapes through updateAppearance. A drag then goes through
 * startRotation and angleDeltaForRay, or through translatePixels, rotatePixels or scalePixels, and
 * each call rewrites the TransformGroup it was given for the manipulated shape; finishRotation
 * clears the selection. Every calculation rereads that shared transform, so the control follows
 * the shape however the shape is moved. Running totals of angle and length are kept between calls
 * in m_TotalAngleFromStart and m_TotalLengthFromStart.
 */
package torrotor.tools;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PickRay;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import sellemex.math.RxMathUtils;

/**
 * Extends BranchGroup so the whole control can be attached to a scene as one node; its only child
 * is either the control OrderedGroup or a Switch that wraps it.
 */
public class RotationTool3D extends BranchGroup {

  public static final double PIXEL_SCALE_FOR_ROTATION = 0.02;

  /**
   * Unscaled length of an arrow's cone tip; geometry and picking multiply 7.0 by m_ControlScale,
   * so a scale of 2 gives a 14-unit cone.
   */
  protected static final double CONTROL_CONE_LENGTH = 7.0;

  /**
   * Unscaled cone radius; the same 3.0 times m_ControlScale is also the knob half-size and the
   * picking tolerance unit in getPickedAxis.
   */
  protected static final double CONTROL_CONE_RADIUS = 3.0;

  /**
   * Knobs sit at 1.2 times m_ControlLineLength along their axis, so a line length of 50 puts the
   * knob centre at 60.
   */
  protected static final double SCALING_KNOB_OFFSET = 1.2;

  /**
   * Full arrow length including the cone; the cylinder gets the length minus the cone length, so
   * the cone tip ends exactly at this distance.
   */
  private double m_ControlLineLength = 50;

  /**
   * Major radius of each rotation ring, and the divisor that turns a pick offset into an angle in
   * angleForHitRayAlongPerpendicularAxis.
   */
  private double m_CircleRadius = 40;

  /**
   * Recomputed by the constructor as 1.5 % of the ring radius (3 % when thicker), so a radius of
   * 40 gives 0.6 or 1.2; it is also the lower bound of the ring-picking thickness.
   */
  private double m_MinorRadius = 1.5;

  /**
   * Multiplies cone, knob and picking sizes, but not the arrow length or ring radius.
   */
  private double m_ControlScale = 1.0;

  /**
   * When true, no rings are built and createAppearance adds no transparency attributes.
   */
  private boolean m_ShowOnlyAxis = false;

  /**
   * Either +1 or -1; the Y components of the arrow, the knob offset and the picked axis are
   * multiplied by it so all three agree.
   */
  private float m_YAxisDirection = 1;

  /**
   * Set as a side effect of getPickedAxis when the pick ray falls in a knob's band along an axis;
   * read by updateAppearance and pick.
   */
  private boolean m_ScalingControlActive = false;

  private boolean m_ScalingControlsVisible = false;

  /**
   * Created lazily by showScalingControls and never replaced afterwards.
   */
  private Switch m_ScalingKnobSwitch = null;

  /**
   * May be null; movePixels then fetches the view from the canvas on first use.
   */
  private View m_View = null;

  private Canvas3D m_Canvas = null;

  /**
   * Taken once from the canvas in the constructor; its physical width turns metres into pixels in
   * movePixels.
   */
  private Screen3D m_Screen3D = null;

  /**
   * The transform group of the manipulated shape in world coordinates.
   */
  private TransformGroup m_ShapeInWorldTfxGroup;

  /**
   * The Torus shapes.
   */
  private Torus m_TorusX, m_TorusY, m_TorusZ;

  /**
   * The control shapes per axis, highlighted when their axis is selected.
   */
  private Node[] m_AxisShapes = new Node[3];

  /**
   * Cone tips indexed X=0, Y=1, Z=2, filled by colorShapes.
   */
  private Node[] m_TranslationShapes = new Node[3];

  /**
   * Stays null until knobs are first shown; setSelected on an array ignores null.
   */
  private Node[] m_ScalingShapes = null;

  /**
   * The three tori; entries stay null when m_ShowOnlyAxis is true because colorShapes is never
   * called for them.
   */
  private Node[] m_RotationShapes = new Node[3];

  /**
   * OPACITY highlights by dropping transparency from 0.5 to 0; BRIGHTNESS highlights by swapping
   * in a brighter, unlit appearance built by colorShape.
   */
  public enum HighlightType {
    OPACITY, BRIGHTNESS
  }

  private HighlightType m_HighlightType = HighlightType.OPACITY;

  /**
   * Arrow currently picked; selectAxis and selectArc keep at most one of this and m_SelectedArc
   * non-NONE.
   */
  private PickedAxis m_SelectedAxis = PickedAxis.NONE;

  private PickedAxis m_SelectedArc = PickedAxis.NONE;

  private boolean m_ColorCorrection;

  /**
   * Keyed by System.identityHashCode of each node, so the key names a node object and not its
   * contents; the bright map is filled at the same time.
   */
  private HashMap<Integer, Appearance> m_InitialAppearance = null;

  private HashMap<Integer, Appearance> m_BrightAppearance = null;

  /**
   * Shared by an axis's cylinder and cone when they are created and reused for the knob;
   * colorShape later gives every node its own appearance.
   */
  private Appearance m_AppearanceX;

  private Appearance m_AppearanceY;

  private Appearance m_AppearanceZ;

  /**
   * Camera placement in the world, read again on every movePixels call.
   */
  protected TransformGroup m_CamTfxGrp;

  /**
   * Scratch transforms and matrices that movePixels refills on each call; between calls they hold
   * the values from the last drag step.
   */
  protected Transform3D m_CamTfx = new Transform3D();

  protected Transform3D m_WorldInCamTfx = new Transform3D();

  protected Matrix4d m_WorldInCam = new Matrix4d();

  protected Matrix4d m_CamInWorld = new Matrix4d();

  protected Matrix4d m_ShapeInCam = new Matrix4d();

  /**
   * Writable groups that hold each torus under its fixed orientation; they stay null when
   * m_ShowOnlyAxis is true.
   */
  private TransformGroup m_CtrlTfxGrpX;

  private TransformGroup m_CtrlTfxGrpY;

  private TransformGroup m_CtrlTfxGrpZ;

  private boolean m_RotationActive = false;

  /** Axis vectors of the rotation plane, reused while dragging. */
  protected Vector3d m_XVec = new Vector3d();

  protected Vector3d m_YVec = new Vector3d();

  protected Vector3d m_ZVec = new Vector3d();

  /**
   * Reset to 0 by every startRotation call and increased by each rotation step in movePixels.
   */
  protected double m_TotalAngleFromStart = 0.0;

  /**
   * Built here and turned into a quarter-turn in the static block; the other rotations are created
   * and set there.
   */
  protected static final Transform3D ROT_X90 = new Transform3D();

  protected static final Transform3D ROT_X180;

  protected static final Transform3D ROT_Y90;

  protected static final Transform3D ROT_Z90;

  protected static final Transform3D ROT_Z_NEG_90;

  protected static final Transform3D ROT_X_NEG_90;

  /**
   * Where the pick ray meets the rotation plane, in the control's local coordinates;
   * angleDeltaForRay reads its angle with atan2.
   */
  protected Point3d m_AxisPlaneHit = new Point3d();

  /**
   * Angle at the start of a drag, subtracted so later results begin near zero; in the edge-on case
   * it is moved forward on every call.
   */
  protected double m_InitialAngleReference;

  /**
   * True when the ray is almost perpendicular to the rotation axis, so the ring is seen nearly
   * edge-on and a plane hit would be unstable.
   */
  protected boolean m_IsParallelToTorus = false;

  /**
   * Recomputed in the constructor; it is the arrow-picking tolerance and the starting ring
   * thickness for picking.
   */
  private double m_PickDistance = 15;

  /**
   * Replaced by the group that getAxisControlShapeGroup builds, so showScalingControls can later
   * add the knob switch to it.
   */
  private OrderedGroup m_ControlOG = new OrderedGroup();

  /**
   * Scratch points for movePixels: world points, the same points in eye space, and their pixel
   * projections.
   */
  protected Point3d m_Origin = new Point3d();

  protected Point3d m_Xvec = new Point3d(0.0, 0.0, 0.0);

  protected Point3d m_Yvec = new Point3d(0.0, 0.0, 0.0);

  protected Point3d m_Zvec = new Point3d(0.0, 0.0, 0.0);

  protected Point3d m_OriginInEye = new Point3d();

  protected Point3d m_XvecInEye = new Point3d();

  protected Point3d m_YvecInEye = new Point3d();

  protected Point3d m_ZvecInEye = new Point3d();

  protected Point2d m_Orig2d = new Point2d();

  protected Point2d m_Px = new Point2d();

  protected Point2d m_Py = new Point2d();

  protected Point2d m_Pz = new Point2d();

  /**
   * Summed by every translation step; scalePixels restores it so that scaling steps do not count.
   */
  protected double m_TotalLengthFromStart = 0.0;

  static {
    // Quarter-turns and a half-turn used to orient the arrows and the X and Y rings.
    ROT_X90.rotX(Math.toRadians(90));

    ROT_X180 = new Transform3D();
    ROT_X180.rotX(Math.toRadians(180));

    ROT_Y90 = new Transform3D();
    ROT_Y90.rotY(Math.toRadians(90));

    ROT_Z90 = new Transform3D();
    ROT_Z90.rotZ(Math.toRadians(90));

    ROT_Z_NEG_90 = new Transform3D();
    ROT_Z_NEG_90.rotZ(Math.toRadians(-90));

    ROT_X_NEG_90 = new Transform3D();
    ROT_X_NEG_90.rotX(Math.toRadians(-90));
  }

  /**
   * When true, every appearance uses an ALWAYS depth test so the control is drawn over the shape.
   */
  private boolean m_DrawOnTop = true;

  /**
   * Stays true when toggling is not allowed; startRotation refuses to start while it is false.
   */
  private boolean m_Visible = true;

  private boolean m_AllowVisibilityToggle = false;

  private Switch m_VisibilitySwitch;

  /**
   * Uses defaults: scale 1, no scaling knobs, no visibility switch, OPACITY highlight, unflipped Y
   * axis and no color correction.
   */
  public RotationTool3D(final TransformGroup pShapeInWorldTfxGroup,
      final View pView, final Canvas3D pCanvas,
      final TransformGroup pCameraTfxGrp, final double pControlLineLength,
      final double pCircleRadius, final boolean pShowOnlyAxis,
      final boolean pUseThicker, final boolean pDrawOnTop) {
    this(pShapeInWorldTfxGroup, pView, pCanvas, pCameraTfxGrp,
        pControlLineLength, pCircleRadius, pShowOnlyAxis, pUseThicker,
        pDrawOnTop, 1.0, false, false, HighlightType.OPACITY, false,
        false);
  }

  /**
   * Fields must be set before getAxisControlShapeGroup runs, because the geometry reads sizes,
   * flags and highlight type from them.
   */
  public RotationTool3D(final TransformGroup pShapeInWorldTfxGroup,
      final View pView, final Canvas3D pCanvas,
      final TransformGroup pCameraTfxGrp, final double pControlLineLength,
      final double pCircleRadius, final boolean pShowOnlyAxis,
      final boolean pUseThicker, final boolean pDrawOnTop,
      final double pControlScale, final boolean pShowScalingControls,
      final boolean pAllowVisibilityToggle,
      final HighlightType pHighlightType, final boolean pFlipYAxis,
      boolean pColorCorrection) {

    m_ShowOnlyAxis = pShowOnlyAxis;
    m_HighlightType = pHighlightType;
    m_ColorCorrection = pColorCorrection;
    m_ControlLineLength = pControlLineLength;
    m_CircleRadius = pCircleRadius;
    // Example: a ring radius of 40 gives a tube radius of 1.5 * 0.4 = 0.6, or 1.2 when pUseThicker
    // is true.
    m_MinorRadius = 1.5 * (m_CircleRadius / 100);
    m_ControlScale = pControlScale;
    m_ScalingControlsVisible = pShowScalingControls;
    m_AllowVisibilityToggle = pAllowVisibilityToggle;
    m_YAxisDirection = pFlipYAxis ? -1 : 1;

    if (pUseThicker)
      m_MinorRadius = 3.0 * (m_CircleRadius / 100);

    m_DrawOnTop = pDrawOnTop;
    // With radius 40, scale 1 and tube radius 0.6 this is min(20, max(3, 1.5)) = 3; half the ring
    // radius caps it so the tolerance stays well inside a ring.
    m_PickDistance = Math.min(0.5 * m_CircleRadius,
        Math.max(3.0 * m_ControlScale, 2.5 * m_MinorRadius));

    m_ShapeInWorldTfxGroup = pShapeInWorldTfxGroup;
    m_View = pView;
    m_Canvas = pCanvas;
    // The canvas must not be null, and its Screen3D is kept for the pixel-per-metre conversion.
    m_Screen3D = m_Canvas.getScreen3D();

    m_CamTfxGrp = pCameraTfxGrp;

    // Create the axis-movement control group
    final OrderedGroup ogAxisControl = getAxisControlShapeGroup();

    // The switch starts with an empty mask, so nothing under it is drawn until bit 0 is set.
    if (m_AllowVisibilityToggle) {
      m_VisibilitySwitch = new Switch(Switch.CHILD_MASK,
          new BitSet());
      m_VisibilitySwitch.setCapability(Switch.ALLOW_SWITCH_READ);
      m_VisibilitySwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      m_VisibilitySwitch
          .setCapability(Switch.ALLOW_CHILDREN_READ);
      m_VisibilitySwitch
          .setCapability(Switch.ALLOW_CHILDREN_WRITE);
      m_VisibilitySwitch
          .setCapability(Switch.ALLOW_CHILDREN_EXTEND);
      m_VisibilitySwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

      m_VisibilitySwitch.addChild(ogAxisControl);
      addChild(m_VisibilitySwitch);

      // Set to false first so the following setVisible(true) sees a change and actually sets bit
      // 0.
      m_Visible = false;
      // make the controls visible from the start
      setVisible(!m_Visible);
    }
    else {
      // Without a switch the control is always drawn, and setVisible always returns false.
      addChild(ogAxisControl);
      m_Visible = true;
    }
  } // constructor

  /**
   * Returns true only when toggling is allowed and the state actually changed, so callers can use
   * the result to decide whether to redraw.
   */
  public boolean setVisible(final boolean pVisible) {
    if (m_Visible != pVisible && m_AllowVisibilityToggle) {
      BitSet bitSet = m_VisibilitySwitch.getChildMask();
      m_Visible = pVisible;
      bitSet.set(0, pVisible);
      m_VisibilitySwitch.setChildMask(bitSet);
      return true;
    }
    else {
      return false;
    }
  } // setVisible()

  /**
   * Builds arrows, optional rings and knobs into one OrderedGroup, keeps it in m_ControlOG and
   * fills the per-axis shape arrays; showScalingControls is called last because the knobs reuse
   * the axis appearances made here.
   */
  private OrderedGroup getAxisControlShapeGroup() {

    // At scale 1 the cone has radius 3 and length 7.
    final float coneRadius = (float) (3.0 * m_ControlScale);
    final float coneLength = (float) (7.0 * m_ControlScale);

    final OrderedGroup m_OG = new OrderedGroup();

    // Children capabilities let the knob switch be added after the group is live.
    m_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
    m_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
    m_OG.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
    m_OG.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_READ);
    m_OG.setCapability(OrderedGroup.ALLOW_CHILD_INDEX_ORDER_WRITE);

    final int primitiveFlags = 65;

    final Transform3D cylinderTfx = new Transform3D();
    // Cylinders are centred on their local Y axis, so shifting by half of (line length - cone
    // length) makes the shaft start at the origin; with 50 and 7 the shift is 21.5 and the shaft
    // spans 0 to 43.
    final Vector3f transl = new Vector3f(
        0.0f,
        (float) (m_ControlLineLength - coneLength) * 0.5f, 0f);
    final Transform3D coneTfx = new Transform3D();

    // The cone sits inside the shaft's group, so its centre ends at 21.5 + 25 = 46.5 and a 7-long
    // cone spans 43 to 50, ending at the line length.
    coneTfx.setTranslation(new Vector3f(0f, (float) m_ControlLineLength * 0.5f,
        0f));

    final TransformGroup tgX, tgY, tgZ, tgXCone, tgYCone, tgZCone;
    final Cylinder cylX, cylY, cylZ;
    final Cone coneX, coneY, coneZ;

    // ** Cylinder & Cone along X axis ***
    m_AppearanceX = createAppearance(new Color3f(Color.RED));
    // set() overwrites the matrix with the pure translation; pre-multiplying by a -90 degree Z
    // turn then carries the +Y arrow onto +X.
    cylinderTfx.set(transl); // revert to original
    cylinderTfx.mul(ROT_Z_NEG_90, cylinderTfx);
    cylX = new Cylinder(
        (float) m_MinorRadius,
        (float) (m_ControlLineLength - coneLength),
        primitiveFlags, 8, 1, m_AppearanceX);
    coneX = new Cone(coneRadius, coneLength, primitiveFlags, m_AppearanceX);
    tgX = new TransformGroup(cylinderTfx);
    tgXCone = new TransformGroup(coneTfx);
    tgXCone.addChild(coneX);
    tgX.addChild(cylX);
    tgX.addChild(tgXCone);

    // ** Cylinder & Cone along +Y axis ***
    m_AppearanceY = createAppearance(new Color3f(Color.GREEN));
    cylinderTfx.set(transl); // Begin transform for Y axis
    // cylinderTfx is already along +Y
    if (m_YAxisDirection < 0) {
      // A half-turn about X points the Y arrow down -Y, matching the sign used in picking and knob
      // placement.
      cylinderTfx.mul(ROT_X180, cylinderTfx);
    }
    cylY = new Cylinder(
        (float) m_MinorRadius,
        (float) (m_ControlLineLength - coneLength),
        primitiveFlags, 8, 1, m_AppearanceY);
    coneY = new Cone(coneRadius, coneLength, primitiveFlags, m_AppearanceY);
    tgY = new TransformGroup(cylinderTfx);
    tgYCone = new TransformGroup(coneTfx);
    tgYCone.addChild(coneY);
    tgY.addChild(cylY);
    tgY.addChild(tgYCone);

    // ** Cylinder & Cone along +Z axis ***
    m_AppearanceZ = createAppearance(new Color3f(Color.BLUE));
    cylinderTfx.set(transl); // Begin transform for Z axis
    // A +90 degree X turn carries the +Y arrow onto +Z.
    cylinderTfx.mul(ROT_X90, cylinderTfx);
    cylZ = new Cylinder(
        (float) m_MinorRadius,
        (float) (m_ControlLineLength - coneLength),
        primitiveFlags, 8, 1, m_AppearanceZ);
    coneZ = new Cone(coneRadius, coneLength, primitiveFlags, m_AppearanceZ);
    tgZ = new TransformGroup(cylinderTfx);
    tgZCone = new TransformGroup(coneTfx);
    tgZCone.addChild(coneZ);
    tgZ.addChild(cylZ);
    tgZ.addChild(tgZCone);

    m_OG.addChild(tgX);
    m_OG.addChild(tgY);
    m_OG.addChild(tgZ);

    // Replaces the shared appearances with per-node ones and records the normal and bright
    // variants; argument order fixes index 0 as X.
    colorShapes(m_AxisShapes, cylX, cylY, cylZ);
    colorShapes(m_TranslationShapes, coneX, coneY, coneZ);

    if (!m_ShowOnlyAxis) {
      // rotation rings around each axis

      Point3d p1 = new Point3d(1.025, 0.0, 0.0);
      Point3d p2 = new Point3d(p1);

      final Transform3D calcTfx = new Transform3D();
      calcTfx.rotZ(Math.toRadians(-10.0));
      calcTfx.transform(p2);

      final Vector3d v1 = new Vector3d(0.0, 1.0, 0.0);
      final Vector3d v2 = new Vector3d(p2.y, -p2.x, 0.0);
      v2.normalize();

      final Transform3D tfx = new Transform3D();

      // Each ring sits in a writable inner group wrapped by a fixed orientation group; the inner
      // group's transform can be changed without losing that orientation.
      m_CtrlTfxGrpX = new TransformGroup();
      m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      m_CtrlTfxGrpX.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      m_TorusX = new Torus((float) m_CircleRadius, (float) (m_MinorRadius),
          new Color3f(1.0f, 0f, 0f), m_DrawOnTop);
      m_CtrlTfxGrpX.addChild(m_TorusX);
      // mul(a, b) overwrites tfx with a*b, so reusing tfx for the Y ring carries nothing over from
      // the X ring.
      tfx.mul(ROT_Y90, ROT_Z90);
      final TransformGroup tfxGrpTmp1 = new TransformGroup(tfx);
      tfxGrpTmp1.addChild(m_CtrlTfxGrpX);
      m_OG.addChild(tfxGrpTmp1);

      m_CtrlTfxGrpY = new TransformGroup();
      m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      m_CtrlTfxGrpY.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      m_TorusY = new Torus((float) m_CircleRadius, (float) (m_MinorRadius),
          new Color3f(0f, 1.0f, 0f), m_DrawOnTop);
      m_CtrlTfxGrpY.addChild(m_TorusY);
      tfx.mul(ROT_X_NEG_90, ROT_Z_NEG_90);
      final TransformGroup tfxGrpTmp2 = new TransformGroup(tfx);
      tfxGrpTmp2.addChild(m_CtrlTfxGrpY);
      m_OG.addChild(tfxGrpTmp2);

      m_CtrlTfxGrpZ = new TransformGroup();
      m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      m_CtrlTfxGrpZ.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      m_TorusZ = new Torus((float) m_CircleRadius, (float) (m_MinorRadius),
          new Color3f(0f, 0f, 1.0f), m_DrawOnTop);
      m_CtrlTfxGrpZ.addChild(m_TorusZ);
      // The Z ring is added with no orientation wrapper.
      m_OG.addChild(m_CtrlTfxGrpZ);

      colorShapes(m_RotationShapes, m_TorusX, m_TorusY, m_TorusZ);

    }
    m_ControlOG = m_OG;

    // With the flag false and no knobs created yet, this only records the flag.
    showScalingControls(m_ScalingControlsVisible);

    return m_OG;
  } // getAxisControlShapeGroup()

  /**
   * Each appearance gets its own material, and also its own transparency attributes when those are
   * used, so highlighting one shape never changes another.
   */
  private Appearance createAppearance(final Color3f pColor3f) {

    final Appearance app = new Appearance();
    app.setMaterial(getMaterial(pColor3f.x, pColor3f.y, pColor3f.z));
    final LineAttributes la = new LineAttributes(4.0f, LineAttributes.PATTERN_SOLID,
        false);

    // transparency is used for highlighting
    if (!m_ShowOnlyAxis && m_HighlightType == HighlightType.OPACITY) {
      final TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
      transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
      transparencyAttributes
          .setTransparencyMode(TransparencyAttributes.NICEST);
      transparencyAttributes.setTransparency(0.5f);
      app.setTransparencyAttributes(transparencyAttributes);
    }
    final ColoringAttributes ca = new ColoringAttributes(pColor3f,
        ColoringAttributes.NICEST);
    app.setColoringAttributes(ca);
    app.setLineAttributes(la);

    if (m_DrawOnTop) {
      final RenderingAttributes rendA = new RenderingAttributes();
      rendA.setCapability(RenderingAttributes.ALLOW_DEPTH_TEST_FUNCTION_WRITE);
      // ALWAYS makes the depth test pass, so the control is never hidden behind the shape it
      // manipulates.
      rendA.setDepthTestFunction(RenderingAttributes.ALWAYS);
      app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
      app.setRenderingAttributes(rendA);
    }

    return app;
  }

  /**
   * The diffuse color is the given color; the ambient color is java.awt.Color.brighter() of it, so
   * 0.5 becomes about 0.71 and channels at 0 or 1 stay the same.
   */
  private static Material getMaterial(final float r, final float g, final float b) {

    Material material = new Material();
    final Color3f diffuseColor = new Color3f(r, g, b);

    // Ambient: the color that surfaces have when there is no direct lighting
    final Color c = new Color(r, g, b);
    final Color dc = c.brighter();
    final Color3f ambientColor = new Color3f(dc.getRed() / 255f, dc.getGreen()
        / 255f, dc.getBlue() / 255f);

    // specular: the color of the highlight that appears when the shininess is
    // at a maximum.
    final Color3f specularColor = new Color3f(1f, 1f, 1f);
    material.setShininess(12.5f);
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);

    // enable change of diffuse etc. color after object is alive
    material.setCapability(Material.ALLOW_COMPONENT_WRITE);
    material.setCapability(Material.ALLOW_COMPONENT_READ);

    return material;
  }

  /**
   * Used when the ring is seen edge-on: it turns the signed distance from the gimbal to the plane
   * spanned by the world axis and the ray into an angle, where a distance equal to the ring radius
   * gives a quarter turn.
   */
  private double angleForHitRayAlongPerpendicularAxis(final PickRay pPickRay,
      final PickedAxis pSelectedRotationAxis) {

    Point3d eyepos = new Point3d();
    Vector3d direction = new Vector3d();
    pPickRay.get(eyepos, direction);

    // Transforming a Vector3d applies only the rotation and scale part of the matrix, so the axis
    // direction gets no translation.
    Vector3d axisDirection = getAxisVector(getAxisIndex(pSelectedRotationAxis), 1.0);

    // Fetch the transform into the world coords
    final Transform3D localToWorld = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(localToWorld);

    // Move the axis line from local to world space
    localToWorld.transform(axisDirection);

    // And find the normal to the plane formed by the axis and the
    // pick ray direction.
    axisDirection.cross(axisDirection, direction);

    // Get the vector from the eye to the gimbal
    Vector3d eyeToGimbal = new Vector3d();
    // Reading the transform into a Vector3d extracts its translation, which is the gimbal origin
    // in world space.
    localToWorld.get(eyeToGimbal);
    eyeToGimbal.sub(eyepos);

    // Use the projection of that vector onto the plane normal as a measure of
    // angle.
    return axisDirection.dot(eyeToGimbal) / m_CircleRadius * Math.PI / 2;

  } // angleForHitRayAlongPerpendicularAxis()

  /**
   * In the edge-on case each call returns the increment since the previous call and moves the
   * reference forward. Otherwise it re-intersects the rotation plane and returns the angle since
   * the start; for example, a start at local (0,1,0) on X stores pi, and a later hit at (0,0,1)
   * gives pi/2 + pi - pi = pi/2. The result is not wrapped.
   */
  public float angleDeltaForRay(final PickRay pPickRay) {
    double angle = -m_InitialAngleReference;
    if (m_IsParallelToTorus) {
      angle += angleForHitRayAlongPerpendicularAxis(pPickRay,
          m_SelectedArc);
      m_InitialAngleReference += angle; // incremental
    } else {
      // Passing false refreshes only m_AxisPlaneHit and does not call back into this method; this
      // call also resets m_TotalAngleFromStart to zero.
      startRotation(pPickRay, m_SelectedArc, false);
      switch (m_SelectedArc) {
        case X_AXIS:
          angle += Math.atan2(m_AxisPlaneHit.z, m_AxisPlaneHit.y);
          break;
        case Y_AXIS:
          angle += Math.atan2(m_AxisPlaneHit.x, m_AxisPlaneHit.z);
          break;
        case Z_AXIS:
          angle += Math.atan2(m_AxisPlaneHit.y, m_AxisPlaneHit.x);
          break;
        case NONE:
          // Returns zero directly, without applying the reference or the pi offset.
          return 0.0f;
      } // switch
      angle += Math.PI;
    } // if
    return (float) angle;
  } // angleDeltaForRay()

  public boolean isRotationActive() {
    return m_RotationActive;
  }

  /**
   * A selected arrow takes priority over a selected ring when choosing the rotation axis.
   */
  public PickedAxis startRotation(final PickRay pRay) {
    return m_SelectedAxis != PickedAxis.NONE ? startRotation(
        pRay, m_SelectedAxis,
        true) : startRotation(pRay, m_SelectedArc, true);
  } // startRotation()

  /**
   * Intersects the pick ray with the plane through the control origin whose normal is the chosen
   * world axis and stores the hit in local coordinates. When doChangeAppearance is true it also
   * decides whether the ring is edge-on and records the starting angle.
   */
  private PickedAxis startRotation(final PickRay pRay,
      final PickedAxis pSelectedRotationAxis, final boolean doChangeAppearance) {

    // A hidden control or an empty selection leaves every field untouched.
    if (!m_Visible || pSelectedRotationAxis == PickedAxis.NONE) {
      return PickedAxis.NONE;
    }

    m_RotationActive = true;

    updateAppearance();

    // Save picking ray origins & direction
    Point3d eyepos = new Point3d();
    Vector3d direction = new Vector3d();
    pRay.get(eyepos, direction);

    m_TotalAngleFromStart = 0.0;

    // Fetch the transform into the outside world
    final Transform3D tfx = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(tfx);
    final Matrix4d controlInWorld = new Matrix4d();
    // Column i of this matrix is the world image of local axis i, including any scale, and column
    // 3 is the control's world position.
    tfx.get(controlInWorld);

    double d = 0;
    Vector3d vec = null;

    // ---------------------------------------------------------------
    //
    // The plane of rotation has the rotation axis (in world space) as
    // its normal and passes through the origin of the control. The
    // pick ray is intersected with this plane and the hit point is
    // transformed back into the control's local coordinates, where
    // the angle is taken from it.
    //
    // ---------------------------------------------------------------

    if (pSelectedRotationAxis == PickedAxis.X_AXIS) {
      // -----------------------------------------------------
      // Rotation on X axis
      // -----------------------------------------------------

      // Get a vector along the direction of the transformed X axis.
      m_XVec.set(controlInWorld.m00, controlInWorld.m10, controlInWorld.m20);
      // Plane offset so that the plane passes through the control's origin
      d = -m_XVec.x * controlInWorld.m03
          - m_XVec.y * controlInWorld.m13
          - m_XVec.z * controlInWorld.m23;
      vec = m_XVec;

    } // if
    else if (pSelectedRotationAxis == PickedAxis.Y_AXIS) {
      // -----------------------------------------------------
      // Rotation on Y axis
      // -----------------------------------------------------

      // Get a vector along the direction of the transformed Y axis.
      m_YVec.set(controlInWorld.m01, controlInWorld.m11, controlInWorld.m21);
      // Plane offset so that the plane passes through the control's origin
      d = -m_YVec.x * controlInWorld.m03
          - m_YVec.y * controlInWorld.m13
          - m_YVec.z * controlInWorld.m23;
      vec = m_YVec;

    } // else Y
    else if (pSelectedRotationAxis == PickedAxis.Z_AXIS) {
      // -----------------------------------------------------
      // Rotation on Z axis
      // -----------------------------------------------------

      // Get a vector along the direction of the transformed Z axis.
      m_ZVec.set(controlInWorld.m02, controlInWorld.m12, controlInWorld.m22);
      // Plane offset so that the plane passes through the control's origin
      d = -m_ZVec.x * controlInWorld.m03
          - m_ZVec.y * controlInWorld.m13
          - m_ZVec.z * controlInWorld.m23;
      vec = m_ZVec;

    } // if

    // A plane n.p + d = 0 passes through the origin t when d = -n.t, as set above. The result is
    // measured in lengths of the ray direction, and it is Double.MAX_VALUE when the ray runs
    // parallel to the plane.
    final double axisPlaneDistance = rayPlaneIntersection(pRay, vec, d);

    // Get the point that the mouse intersects the drag plane, putting
    // the result in the global var AxisPlaneHit
    m_AxisPlaneHit.set(direction);
    // Hit point = eye + distance * direction.
    m_AxisPlaneHit.scaleAdd(axisPlaneDistance, eyepos);

    // Inverting the local-to-world transform brings the hit into the control's own frame, where
    // the atan2 angles are taken.
    tfx.invert();
    tfx.transform(m_AxisPlaneHit);

    if (doChangeAppearance) {

      final Vector3d dir = new Vector3d(direction);
      dir.normalize();
      final double dp = dir.dot(vec);

      // |cos| below 0.2 means the ray and the axis are more than about 78 degrees apart; vec is
      // the raw matrix column, so a scaled shape shifts this threshold.
      m_IsParallelToTorus = Math.abs(dp) < 0.2;
      // Cleared first so that angleDeltaForRay returns the absolute angle, which then becomes the
      // reference.
      m_InitialAngleReference = 0.0;

      m_InitialAngleReference = angleDeltaForRay(pRay);

    } // if

    return pSelectedRotationAxis;

  } // startRotation()

  /**
   * Clearing both selections also restyles every shape back to unselected; the running totals are
   * left as they are.
   */
  public void finishRotation() {

    m_RotationActive = false;

    selectArc(PickedAxis.NONE);
    selectAxis(PickedAxis.NONE);

  } // finishRotation()

  /**
   * Solves n.(o + t*dir) + d = 0 for t; for example, origin (0,0,10), direction (0,0,-1), normal
   * (0,0,1) and d 0 give t = 10. A negative t means the plane is behind the ray origin.
   */
  private double rayPlaneIntersection(final PickRay pRay,
      final Vector3d pNormal, final double pD) {

    Point3d origin = new Point3d();
    Vector3d direction = new Vector3d();
    pRay.get(origin, direction);

    // Distance along the ray to the plane n.p + d = 0; a ray parallel to
    // the plane never hits it.
    double nominator = direction.dot(pNormal);
    if (nominator == 0)
      return Double.MAX_VALUE;

    return -(new Vector3d(origin).dot(pNormal) + pD) / nominator;

  } // rayPlaneIntersection()

  /**
   * Translate along the X/Y/Z axis using the pixel location changes during
   * axis-mode mouse drag.
   */
  public double translatePixels(final int pDx, final int pDy,
      final PickedAxis pTranslationAxis) {
    // Returns the running translation total, not the step just taken.
    boolean isTranslation = true;
    return movePixels(pDx, pDy, pTranslationAxis, isTranslation, 0f, false);
  } // translatePixels()

  /**
   * Rotate around the X/Y/Z axis using the pixel location changes and angle
   * delta during axis-mode mouse drag.
   */
  public double rotatePixels(final int pDx, final int pDy, final PickedAxis pRotationAxis,
      final float pAngleDelta) {
    boolean isTranslation = false;
    // The angle applied comes only from pAngleDelta; the pixel deltas pass through the projection
    // code but do not change it.
    return movePixels(pDx, pDy, pRotationAxis, isTranslation, pAngleDelta, false);
  } // rotatePixels()

  /**
   * Compute the length change along the X/Y/Z axis for the pixel location
   * changes during axis-mode mouse drag, without moving the shape.
   */
  public double scalePixels(final int pDx, final int pDy, final PickedAxis pScalingAxis) {
    // Runs a dry translation step and then restores the total, so the result is only this step's
    // length and the shape is not moved.
    boolean isTranslation = true;
    double previous = m_TotalLengthFromStart;
    double diff = movePixels(pDx, pDy, pScalingAxis, isTranslation, 0f, true) - previous;
    m_TotalLengthFromStart = previous;
    return diff;
  } // scalePixels()

  /**
   * Maps a pixel drag onto motion along one local axis. It projects the gimbal origin and the tip
   * of that axis to screen pixels, turns the pixel drag into a distance per axis unit for parallel
   * or perspective views, and weights the x and y parts by how much of the axis shows on each
   * screen direction. Rotation bypasses that mapping and applies pAngleDelta directly.
   */
  private double movePixels(final int pDx, final int pDy,
      final PickedAxis pTranslationAxis, final boolean pIsTranslation,
      final float pAngleDelta, final boolean pDryRun) {

    double dx, dy;
    // Rotation drags scale pixel deltas by 0.3; these scaled values do not affect the angle.
    if (pIsTranslation) {
      dx = 1.0d * pDx;
      dy = 1.0d * pDy;
    }
    else {
      dx = 0.3d * pDx;
      dy = 0.3d * pDy;
    }

    if (m_View == null) {
      m_View = m_Canvas.getView();
    }
    boolean isParallelProjection = m_View.getProjectionPolicy() == View.PARALLEL_PROJECTION;

    double distance = 0.0d;
    double width = m_Screen3D.getPhysicalScreenWidth();
    final Dimension dc = m_Canvas.getSize();
    // Pixels per metre of physical screen width; 1000 pixels across 0.5 m gives 2000.
    double pixResInv = dc.getWidth() / width;

    m_CamTfxGrp.getTransform(m_CamTfx);
    m_CamTfx.get(m_CamInWorld);
    m_WorldInCam.set(m_CamInWorld);
    m_WorldInCam.invert();
    // World-to-camera is the inverse of the camera's placement, so eye-space coordinates can be
    // read below.
    m_WorldInCamTfx.set(m_WorldInCam);

    Transform3D shapeInWorldTfx = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);
    Matrix4d shapeInWorld = new Matrix4d();
    shapeInWorldTfx.get(shapeInWorld);

    // m23 of this product is the depth of the shape's origin in camera space, used for the
    // perspective scale.
    m_ShapeInCam.mul(m_WorldInCam, shapeInWorld);

    m_Origin.x = shapeInWorld.m03;
    m_Origin.y = shapeInWorld.m13;
    m_Origin.z = shapeInWorld.m23;

    m_OriginInEye.set(m_Origin);
    get3DTo2DPoint(m_Origin, m_Orig2d);
    double perspectiveScale = 1.0;
    double transX = 0;
    double transY = 0;
    if (pIsTranslation) {
      if (isParallelProjection) {
        // transform the origin to camera coordinates
        m_WorldInCamTfx.transform(m_OriginInEye);
      }
      else {
        // World units per pixel at the shape's depth: with depth 100, a 90 degree field of view
        // and a width of 1000 pixels this is 2 * 100 * 1 / 1000 = 0.2.
        perspectiveScale = 2.0 * Math.abs(m_ShapeInCam.m23) *
            Math.tan(m_View.getFieldOfView() / 2.0) / dc.getWidth();

        // drag amount in perspective projection, x inverted
        transX = -dx;
        transY = dy;
      }
    }

    double x = 0;
    double y = 0;

    if (pTranslationAxis == PickedAxis.X_AXIS) {

      // Local axis column plus translation gives the world tip of a unit X axis, so tip minus
      // origin is the X axis as it appears on screen.
      m_Xvec.x = shapeInWorld.m00 + shapeInWorld.m03;
      m_Xvec.y = shapeInWorld.m10 + shapeInWorld.m13;
      m_Xvec.z = shapeInWorld.m20 + shapeInWorld.m23;
      m_XvecInEye.set(m_Xvec);

      get3DTo2DPoint(m_Xvec, m_Px);

      // screen-space direction of the X axis
      x = (m_Px.x - m_Orig2d.x);
      y = (m_Px.y - m_Orig2d.y);

      if (pIsTranslation) {
        if (isParallelProjection) {

          // transform to camera coordinates
          m_WorldInCamTfx.transform(m_XvecInEye);
          // get the difference between the Origin and the X-axis in camera coordinates
          double txx = (m_XvecInEye.x - m_OriginInEye.x) * pixResInv;
          double txy = (m_XvecInEye.y - m_OriginInEye.y) * pixResInv;
          // invert, so that the drag in pixels can simply be multiplied
          txx = txx == 0 ? 0 : 1. / txx;
          txy = txy == 0 ? 0 : 1. / txy;
          transX = txx * -dx;
          transY = -txy * dy;
        }
        else {// is perspective projection

          // The sign of the axis's screen direction decides whether a drag right or down moves
          // along +X or -X, and the perspective scale turns pixels into world units.
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;
        } // perspective or parallel
      } // if isTranslation
    } else if (pTranslationAxis == PickedAxis.Y_AXIS) {

      m_Yvec.x = shapeInWorld.m01 + shapeInWorld.m03;
      m_Yvec.y = shapeInWorld.m11 + shapeInWorld.m13;
      m_Yvec.z = shapeInWorld.m21 + shapeInWorld.m23;
      m_YvecInEye.set(m_Yvec);

      get3DTo2DPoint(m_Yvec, m_Py);

      // screen-space direction of the Y axis
      x = (m_Py.x - m_Orig2d.x);
      y = (m_Py.y - m_Orig2d.y);

      if (pIsTranslation) {

        if (isParallelProjection) {

          // transform to camera coordinates
          m_WorldInCamTfx.transform(m_YvecInEye);
          // get the difference between the Origin and the Y-axis in camera coordinates
          double tyx = (m_YvecInEye.x - m_OriginInEye.x) * pixResInv;
          double tyy = (m_YvecInEye.y - m_OriginInEye.y) * pixResInv;
          // invert, so that the drag in pixels can simply be multiplied
          tyx = tyx == 0 ? 0 : 1. / tyx;
          tyy = tyy == 0 ? 0 : 1. / tyy;
          transX = tyx * -dx;
          transY = -tyy * dy;
        }
        else {// is perspective projection
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;

        }
      }
    } else if (pTranslationAxis == PickedAxis.Z_AXIS) {

      m_Zvec.x = shapeInWorld.m02 + shapeInWorld.m03;
      m_Zvec.y = shapeInWorld.m12 + shapeInWorld.m13;
      m_Zvec.z = shapeInWorld.m22 + shapeInWorld.m23;
      m_ZvecInEye.set(m_Zvec);

      get3DTo2DPoint(m_Zvec, m_Pz);

      // screen-space direction of the Z axis
      x = (m_Pz.x - m_Orig2d.x);
      y = (m_Pz.y - m_Orig2d.y);

      if (pIsTranslation) {

        if (isParallelProjection) {

          // transform to camera coordinates
          m_WorldInCamTfx.transform(m_ZvecInEye);
          // get the difference between the Origin and the Z-axis in camera coordinates
          double tzx = (m_ZvecInEye.x - m_OriginInEye.x) * pixResInv;
          double tzy = (m_ZvecInEye.y - m_OriginInEye.y) * pixResInv;
          // invert, so that the drag in pixels can simply be multiplied
          tzx = tzx == 0 ? 0 : 1. / tzx;
          tzy = tzy == 0 ? 0 : 1. / tzy;
          transX = tzx * -dx;
          transY = -tzy * dy;
        }
        else {// is perspective projection
          transX *= Math.signum(x) * perspectiveScale;
          transY *= Math.signum(y) * perspectiveScale;

        }
      }
    } // end if Z

    if (pTranslationAxis != PickedAxis.NONE) {

      if (pIsTranslation) {

        // Falls back to the raw pixel deltas when the mapping produced nothing.
        if (transX == 0 && transY == 0) {
          transX = dx;
          transY = dy;
        }

        // the axis may be perpendicular to the screen plane, so that it has
        // no screen-space direction
        if (x == 0 && y == 0) {
          double pixRes = 1. / pixResInv;
          translateInAxisMode(pTranslationAxis, transX * pixRes + transY * pixRes, pDryRun);
        }
        else {
          // The two weights sum to 1; a screen direction of (3, 4) gives 0.36 and 0.64, so the
          // drag along the axis's main screen direction counts most.
          double scaleX = x * x / (x * x + y * y);
          double scaleY = y * y / (x * x + y * y);
          if (scaleX < 1e-6) {
            scaleX = 0;
          }
          if (scaleY < 1e-6) {
            scaleY = 0;
          }
          distance = transX * scaleX
              + transY * scaleY;
          translateInAxisMode(pTranslationAxis, distance, pDryRun);
        }

      } // end if
      else {

        // Rotation adds the given angle to the running total even in a dry run.
        m_TotalAngleFromStart += rotateInAxisMode(
            pTranslationAxis, pAngleDelta, pDryRun);

      } // end else

    } // end if

    // Returns running totals, so callers receive the accumulated amount since the totals were last
    // reset or restored.
    if (pIsTranslation) {
      m_TotalLengthFromStart += distance;
      return m_TotalLengthFromStart;

    }
    else {
      return m_TotalAngleFromStart;
    }
  } // movePixels()

  /**
   * Maps a virtual-world point to canvas pixels through the image plate; the input point is copied
   * and left unchanged, and the result is written into pPoint2d and returned.
   */
  public Point2d get3DTo2DPoint(final Point3d pPoint3d, final Point2d pPoint2d) {

    Transform3D tempTfx = new Transform3D();
    Point3d tempPnt3d = new Point3d();
    tempPnt3d.set(pPoint3d);

    // get composite matrix that transport point from vworld to Imageplate
    m_Canvas.getVworldToImagePlate(tempTfx);
    tempTfx.transform(tempPnt3d);
    m_Canvas.getPixelLocationFromImagePlate(tempPnt3d, pPoint2d);

    return pPoint2d;
  }

  /**
   * Translate along the X/Y/Z axis by the given distance.
   */
  private void translateInAxisMode(final PickedAxis pTranslationAxis, final double pDDist,
      final boolean pDryRun) {
    final Matrix4d tfxMatrix = new Matrix4d();
    tfxMatrix.setIdentity();
    tfxMatrix.setTranslation(getAxisVector(getAxisIndex(pTranslationAxis), pDDist));
    moveInAxisMode(tfxMatrix, pDryRun);
  } // translateInAxisMode()

  /**
   * Rotate around the X/Y/Z axis by the given angle.
   */
  private double rotateInAxisMode(final PickedAxis pRotationAxis, final double pAngle,
      final boolean pDryRun) {
    // Builds a rotation about the shape's local axis; NONE leaves the identity, which still passes
    // the determinant check.
    final Matrix4d tfxMatrix = new Matrix4d();
    tfxMatrix.setIdentity();
    if (pRotationAxis == PickedAxis.X_AXIS)
      tfxMatrix.rotX(pAngle);
    else if (pRotationAxis == PickedAxis.Y_AXIS)
      tfxMatrix.rotY(pAngle);
    else if (pRotationAxis == PickedAxis.Z_AXIS)
      tfxMatrix.rotZ(pAngle);
    moveInAxisMode(tfxMatrix, pDryRun);
    return pAngle;
  } // rotateInAxisMode()

  /**
   * Move the control and set the new transformation in the world.
   */
  private void moveInAxisMode(final Matrix4d pTfxMatrix, final boolean pDryRun) {
    // A singular matrix is ignored; translations and rotations always have determinant 1, so those
    // are always applied.
    if (pTfxMatrix == null || pTfxMatrix.determinant() == 0d)
      return;

    // Draw the control at the new position
    final Transform3D shapeInWorldTfx = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);

    // Apply the move in the shape's local coordinates
    shapeInWorldTfx.mul(new Transform3D(pTfxMatrix));
    // A dry run computes the new transform but never writes it back.
    if (!pDryRun) {
      m_ShapeInWorldTfxGroup.setTransform(shapeInWorldTfx);

      m_Canvas.startRenderer();
    }

  } // moveInAxisMode()

  public Matrix4d getShapeInWorldTransform() {
    Transform3D shapeInWorldTfx = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(shapeInWorldTfx);
    Matrix4d shapeInWorld = new Matrix4d();
    shapeInWorldTfx.get(shapeInWorld);
    return shapeInWorld;
  }

  /**
   * Fills dst with the same nodes, in X, Y, Z order, after giving each its axis appearances.
   */
  private void colorShapes(Node[] dst, Node x, Node y, Node z) {
    dst[0] = colorShape(x, 0);
    dst[1] = colorShape(y, 1);
    dst[2] = colorShape(z, 2);
  } // colorShapes()

  /**
   * Gives a node a lit appearance in its axis color and records it, together with a brighter unlit
   * copy, in the two maps under the node's identity hash; setSelected swaps between these by the
   * same key.
   */
  private Node colorShape(Node node, final int axisIndex) {
    if (m_InitialAppearance == null) {
      m_InitialAppearance = new HashMap<Integer, Appearance>();
      m_BrightAppearance = new HashMap<Integer, Appearance>();
    }

    final int key = System.identityHashCode(node);

    // Channels other than the axis's own are 0, or 0.2 with color correction on.
    float inactiveBrightness = m_ColorCorrection ? 0.2f : 0f;
    float blueCorrection = m_ColorCorrection ? 0.5f : 0f;
    float[] rgb = new float[3];
    Arrays.fill(rgb, inactiveBrightness);
    rgb[axisIndex] = 1f;

    // per-channel correction, applied only when color correction is enabled
    Vector3f colorCorrection = new Vector3f(0.4074074f, 0.275f, 1f);
    // interpolate gives (1 - a) * (1,1,1) + a * original; with a = 0 nothing is scaled, and with a
    // = 0.5 the first channel factor becomes 0.5 + 0.5 * 0.4074074 = 0.7037037.
    colorCorrection.interpolate(new Vector3f(1f, 1f, 1f), colorCorrection, blueCorrection);
    rgb[0] *= colorCorrection.x;
    rgb[1] *= colorCorrection.y;
    rgb[2] *= colorCorrection.z;

    Appearance appearance = createAppearance(new Color3f(rgb));
    appearance.getMaterial().setLightingEnable(true);

    m_InitialAppearance.put(key, appearance);

    // A Primitive applies the appearance to all its parts; any other node is cast to Shape3D and
    // given write permission before it goes live, so its appearance can be swapped later.
    if (node instanceof Primitive) {
      ((Primitive) node).setAppearance(appearance);
    }
    else {
      node.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      ((Shape3D) node).setAppearance(appearance);
    }

    // The base color is rebuilt because the array was consumed by the first appearance.
    Arrays.fill(rgb, inactiveBrightness);
    rgb[axisIndex] = 1f;

    rgb[0] *= colorCorrection.x;
    rgb[1] *= colorCorrection.y;
    rgb[2] *= colorCorrection.z;

    for (int c = 0; c < 3; c++) {
      float highlightStrength = 0.35f;
      // Each channel becomes min(1, c * 1.35 + 0.35): 0 turns into 0.35, 0.2 into 0.62, and 1
      // stays 1.
      rgb[c] = (float) Math.min(1f, rgb[c] * (1 + highlightStrength) + highlightStrength);
    }

    appearance = createAppearance(new Color3f(rgb));
    // Lighting is off so the bright variant shows as a flat color.
    appearance.getMaterial().setLightingEnable(false);
    m_BrightAppearance.put(key, appearance);

    return node;
  } // colorShape()

  /**
   * Restyles all shape groups from the current selection; knobs are highlighted only when the last
   * axis pick landed in a knob band.
   */
  private void updateAppearance() {
    setSelected(m_RotationShapes, m_SelectedArc);
    setSelected(m_AxisShapes, m_SelectedAxis);
    setSelected(m_TranslationShapes, m_SelectedAxis);
    setSelected(m_ScalingShapes, m_ScalingControlActive ? m_SelectedAxis : PickedAxis.NONE);

  } // updateAppearance()

  /**
   * In OPACITY mode a selected shape becomes opaque and the others 0.5 transparent. In BRIGHTNESS
   * mode the bright copy is used only while something is selected and this node is the one
   * selected.
   */
  private void setSelected(Node node, final boolean pSelected) {
    final int nodeKey = System.identityHashCode(node);
    final boolean anySelections = m_SelectedAxis != PickedAxis.NONE
        || m_SelectedArc != PickedAxis.NONE;
    switch (m_HighlightType) {
      case OPACITY:
        final Appearance appearance = node instanceof Primitive
            ? ((Primitive) node).getAppearance()
            : ((Shape3D) node).getAppearance();
        appearance.getTransparencyAttributes().setTransparency(
            pSelected ? 0.0f : 0.5f);
        break;
      case BRIGHTNESS:
        final Appearance app = anySelections && pSelected
            ? (Appearance) m_BrightAppearance
                .get(nodeKey)
            : (Appearance) m_InitialAppearance.get(nodeKey);
        if (node instanceof Primitive)
          ((Primitive) node).setAppearance(app);
        else
          ((Shape3D) node).setAppearance(app);
        break;
    } // switch
  } // setSelected()

  /**
   * NONE maps to index -1, so every shape in the array is shown as unselected.
   */
  private void setSelected(final Node[] pShapes,
      final PickedAxis pSelectedAxis) {
    if (pShapes == null)
      return;
    final int axisIndex = getAxisIndex(pSelectedAxis);
    for (int i = 0; i < 3; i++) {
      setSelected(pShapes[i], i == axisIndex);
    } // for
  } // setSelected()

  private int getAxisIndex(final PickedAxis pAxis) {

    switch (pAxis) {
      case X_AXIS:
        return 0;
      case Y_AXIS:
        return 1;
      case Z_AXIS:
        return 2;
      case NONE:
      default:
        return -1;
    } // switch

  } // getAxisIndex()

  private PickedAxis getAxisEnum(final int pAxisIndex) {

    switch (pAxisIndex) {
      case 0:
        return PickedAxis.X_AXIS;
      case 1:
        return PickedAxis.Y_AXIS;
      case 2:
        return PickedAxis.Z_AXIS;
      default:
        return PickedAxis.NONE;
    } // switch

  } // getAxisEnum()

  /**
   * Unknown indices give a zero vector, which yields a zero translation or a zero axis.
   */
  private Vector3d getAxisVector(final int pAxisIndex, final double pAmount) {

    switch (pAxisIndex) {
      case 0:
        return new Vector3d(pAmount, 0, 0);
      case 1:
        return new Vector3d(0, pAmount, 0);
      case 2:
        return new Vector3d(0, 0, pAmount);
      default:
        return new Vector3d();
    } // switch

  } // getAxisVector()

  /**
   * The knobs are built once, on the first request to show them; later calls only switch their
   * visibility. Each knob is a cube whose Box half-size is 3 times the control scale, placed 1.2
   * line lengths out along its axis, with Y flipped like the arrow.
   */
  public void showScalingControls(final boolean pVisible) {

    m_ScalingControlsVisible = pVisible;

    if (pVisible && m_ScalingKnobSwitch == null) {
      // create the scaling knobs once, under a switch that toggles their
      // visibility
      m_ScalingShapes = new Node[3];

      m_ScalingKnobSwitch = new Switch();
      m_ScalingKnobSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

      final float knobSize = (float) (3.0 * m_ControlScale);
      final float knobOffset = (float) (1.2 * m_ControlLineLength);
      final int primitiveFlags = 65;
      final Appearance[] appearances = new Appearance[] { m_AppearanceX,
          m_AppearanceY, m_AppearanceZ };

      for (int i = 0; i < 3; i++) {
        final Appearance appearance = appearances[i];
        final Vector3d axisVector = getAxisVector(i, knobOffset);
        axisVector.y *= m_YAxisDirection;

        Transform3D t = new Transform3D();
        t.setTranslation(axisVector);
        TransformGroup group = new TransformGroup(t);
        Box scalingKnob = new Box(knobSize, knobSize, knobSize, primitiveFlags,
            appearance);
        group.addChild(scalingKnob);
        // Gives the knob its own appearance pair, replacing the shared axis appearance it was
        // built with.
        m_ScalingShapes[i] = colorShape(scalingKnob, i);
        m_ScalingKnobSwitch.addChild(group);
      }

      // Adding to the control group works while it is live because getAxisControlShapeGroup gave
      // it ALLOW_CHILDREN_EXTEND.
      m_ControlOG.addChild(m_ScalingKnobSwitch);
    }

    if (m_ScalingKnobSwitch != null) {
      // ALLOW_SWITCH_WRITE, set when the switch was created, is what permits this change later.
      m_ScalingKnobSwitch
          .setWhichChild(pVisible ? Switch.CHILD_ALL : Switch.CHILD_NONE);
    }
  }

  /**
   * Selecting an arrow clears any ring; the nested call passes NONE, so it does not call back into
   * this method.
   */
  public void selectAxis(final PickedAxis pSelectedAxis) {
    m_SelectedAxis = pSelectedAxis;
    updateAppearance();
    if (m_SelectedAxis != PickedAxis.NONE) {
      selectArc(PickedAxis.NONE);
    }
  } // selectAxis()

  public PickedAxis getSelectedAxis() {
    return m_SelectedAxis;
  }

  /**
   * Selecting a ring clears any arrow; the nested call passes NONE, so the mutual calls stop after
   * one level.
   */
  public void selectArc(final PickedAxis pSelectedArc) {
    m_SelectedArc = pSelectedArc;
    updateAppearance();
    if (m_SelectedArc != PickedAxis.NONE) {
      selectAxis(PickedAxis.NONE);
    }
  } // selectArc()

  public PickedAxis getSelectedArc() {
    return m_SelectedArc;
  }

  public boolean isInScalingMode() {
    return m_ScalingControlActive;
  }

  public enum PickedAxis {
    NONE,
    X_AXIS,
    Y_AXIS,
    Z_AXIS;
  }

  public boolean pickAxis(final PickRay pPickRay) {
    return pick(pPickRay, true, false);
  }

  public boolean pickArc(final PickRay pPickRay) {
    return pick(pPickRay, false, true);
  }

  public boolean pick(final PickRay pPickRay) {
    return pick(pPickRay, true, true);
  }

  /**
   * Rings are tested first and arrows second, sharing one distance holder, so an arrow replaces
   * the ring only when it is nearer the eye. Returns true when the arc, the axis or the scaling
   * flag changed, which tells the caller whether to redraw.
   */
  public boolean pick(final PickRay pPickRay, final boolean pPickAxis,
      final boolean pPickArc) {
    final PickedAxis previousAxis = getSelectedAxis();
    final PickedAxis previousArc = getSelectedArc();
    final boolean previousScale = isInScalingMode();

    // One-element array used as an output, holding the nearest hit distance found so far.
    final double[] dist = new double[] { Double.MAX_VALUE };

    if (pPickArc) {
      selectArc(getPickedArc(pPickRay, dist));
    }
    if (pPickAxis) {
      selectAxis(getPickedAxis(pPickRay, dist));
    }

    return getSelectedArc() != previousArc
        || getSelectedAxis() != previousAxis
        || isInScalingMode() != previousScale;
  } // pick()

  public PickedAxis getPickedArc(final PickRay pPickRay) {
    final double[] dist = new double[] { Double.MAX_VALUE };
    return getPickedArc(pPickRay, dist);
  }

  /**
   * Moves the ray into each ring's frame and tests it against a torus of shrinking thickness,
   * starting at the pick distance and stopping at the tube radius. Narrowing continues only while
   * two or more rings are hit, which separates the rings where they cross. The nearest ring wins,
   * and only when it is nearer than the distance already in pDistHolder.
   */
  public PickedAxis getPickedArc(final PickRay pPickRay,
      final double[] pDistHolder) {

    Point3d origin = new Point3d();
    Vector3d direction = new Vector3d();
    pPickRay.get(origin, direction);
    // The direction is normalized before it is moved into each ring's frame.
    direction.normalize();

    final Transform3D localToWorld = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(localToWorld);

    PickedAxis closestAxis = PickedAxis.NONE;

    final Matrix4d worldToLocal = new Matrix4d();
    final Point3d localOrigin = new Point3d();
    final Vector3d localDirection = new Vector3d();

    // The inverse of local-to-world brings the ray into the control's own frame.
    localToWorld.get(worldToLocal);
    worldToLocal.invert();
    PickRay[] pickRays = new PickRay[3];
    for (int i = 0; i < 3; i++) {

      Matrix4d axisToLocal = new Matrix4d(worldToLocal);
      switch (i) {
        case 0:
          // Ring 0 adds a quarter-turn about Z after the world-to-local step and ring 2 adds a
          // quarter-turn about X; ring 1 uses the local frame unchanged.
          axisToLocal.mul(new Matrix4d(0d, -1d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 0d,
              1d, 0d, 0d, 0d, 0d, 1d), axisToLocal);
          break;
        case 2:
          axisToLocal.mul(new Matrix4d(1d, 0d, 0d, 0d, 0d, 0d, -1d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 0d, 1d),
              axisToLocal);
          break;
      }

      // A Point3d transform includes the translation, while a Vector3d transform does not, so the
      // ray origin moves and its direction only turns.
      axisToLocal.transform(origin, localOrigin);
      axisToLocal.transform(direction, localDirection);
      pickRays[i] = new PickRay(localOrigin, localDirection);
    }

    double arcDistance = Double.MAX_VALUE;

    double thickness = m_PickDistance;
    // With a pick distance of 3 and a tube radius of 0.6 the step is 0.48, giving thicknesses of
    // about 3, 2.52, 2.04, 1.56, 1.08 and 0.6. The 0.01 floor keeps the loop moving when both are
    // equal.
    double step = Math.max((m_PickDistance - m_MinorRadius) * 0.2, 0.01);
    while (thickness >= m_MinorRadius) {
      // Each pass compares against the caller's distance afresh; if a narrower pass hits nothing,
      // closestAxis keeps the previous pass's choice.
      double maxDistance = pDistHolder[0];
      int ringsHit;

      ringsHit = 0;
      for (int i = 0; i < 3; i++) {
        double distanceToEye = RxMathUtils.rayTorusIntersection(pickRays[i], m_CircleRadius, thickness);
        // Results that are zero or negative are treated as misses.
        if (distanceToEye > 0 && distanceToEye < maxDistance) {
          closestAxis = getAxisEnum(i);
          maxDistance = distanceToEye;
          arcDistance = Math.min(arcDistance, distanceToEye);
          ++ringsHit;
        }
      }

      // narrow the rings only while more than one of them is hit
      if (ringsHit < 2) {
        break;
      }

      thickness -= step;
    }
    // The holder only shrinks, so a later arrow pick must beat this ring distance.
    pDistHolder[0] = Math.min(pDistHolder[0], arcDistance);
    return closestAxis;
  } // getPickedArc()

  public PickedAxis getPickedAxis(final PickRay pPickRay) {
    final double[] dist = new double[] { Double.MAX_VALUE };
    return getPickedAxis(pPickRay, dist);
  }

  /**
   * For each axis line through the gimbal, measures how far it passes from the pick ray and where
   * along the axis the two come closest. A hit must lie on the positive side, and either inside a
   * knob's band or inside a tolerance cone that tapers to zero at the arrow tip. Among hits, the
   * point nearest the eye wins.
   */
  public PickedAxis getPickedAxis(final PickRay pPickRay,
      final double[] pDistHolder) {

    Point3d origin = new Point3d();
    Vector3d direction = new Vector3d();
    pPickRay.get(origin, direction);

    final Transform3D localToWorld = new Transform3D();
    m_ShapeInWorldTfxGroup.getTransform(localToWorld);

    Vector3d gimbalPosition = new Vector3d();
    // Extracts the translation, which is the gimbal's world position.
    localToWorld.get(gimbalPosition);

    Vector3d gimbalToEye = new Vector3d();
    gimbalToEye.sub(origin, gimbalPosition);

    // The vector from the eye to the gimbal
    final Vector3d eyeToGimbal = new Vector3d();
    eyeToGimbal.sub(gimbalPosition, origin);

    PickedAxis closestAxis = PickedAxis.NONE;

    m_ScalingControlActive = false;

    final double coneRadius = 3.0 * m_ControlScale;
    final double coneLength = 7.0 * m_ControlScale;
    // With knobs hidden the band width is 0, and the strict comparison below can never pass.
    final double scalingKnobSize = m_ScalingControlsVisible ? coneRadius * 2
        : 0;
    final double scalingKnobDistance = 1.2 * m_ControlLineLength;

    // Check each axis, keeping the one closest to the eye.
    for (int i = 0; i < 3; i++) {

      // Get a purely PositiveDirection axis vector
      final Vector3d axisVector = getAxisVector(i, 1.0);
      // Y is flipped so that picking matches the drawn arrow.
      axisVector.y *= m_YAxisDirection;
      // Transform it into the world
      localToWorld.transform(axisVector);

      // Get the normal to the plane formed by this axis and the
      // mouse direction.
      final Vector3d planeNormal = new Vector3d();
      // The normal of the plane that holds both the axis and the ray direction; it has zero length
      // when the two are parallel.
      planeNormal.cross(axisVector, direction);

      // If this is zero the mouse pick line is parallel with the
      // axis line.
      final double nLength = planeNormal.length();

      // Find the distance from the axis line to the pick line along the
      // plane normal.
      final double distanceToAxis = Math.abs(planeNormal.dot(eyeToGimbal) / nLength);

      if (distanceToAxis < m_PickDistance) {
        final Vector3d n2 = new Vector3d();
        n2.cross(direction, planeNormal);
        // Signed position along the world axis of the point nearest the ray, in lengths of the
        // world axis vector; a ray crossing the middle of a 50-long unit-scale arrow gives about
        // 25.
        final double distanceAlongAxis = n2.dot(gimbalToEye) / planeNormal.lengthSquared();

        // Only the positive half of each axis, where the arrow is drawn, can be picked.
        if (distanceAlongAxis > 0) {
          // The assignment records whether this point lies in the knob band; with the defaults
          // that is 54 < s < 66.
          if (m_ScalingControlActive = Math.abs(distanceAlongAxis - scalingKnobDistance) < scalingKnobSize) {
            // scaling knob
          } else if (distanceToAxis / coneRadius < (m_ControlLineLength
              - distanceAlongAxis)
              / coneLength) {
            // axis
          } else {
            continue;
          }

          // The point on the axis closest to the mouse line, relative to
          // the eye
          axisVector.scaleAdd(distanceAlongAxis, eyeToGimbal);

          final double distanceToEye = axisVector.length();

          // Choose the shortest distance to the eye.
          if (distanceToEye < pDistHolder[0]) {
            pDistHolder[0] = distanceToEye;
            closestAxis = getAxisEnum(i);
          }

        } // if

      } // if

    } // for

    return closestAxis;

  } // getPickedAxis()

} // class RotationTool3D
