/*
 * Builds the Java 3D shapes for one planning overlay and keeps their placement transform in step
 * with its OverlayModel. The shapes are the model's own shape (or a generated cylinder), optional
 * extension and safety-area cylinders, and a fixed-length cross-hair line. The model supplies two
 * control points in voxel coordinates. The first constructor flips their Z against maxZ, converts
 * lengths to millimetres with the pixel size, and lays the geometry along local +Y starting at the
 * origin. setOrientation folds the model's movement matrix, a spin about the overlay axis and a
 * move to the top point into m_Transform. updateOverlayMatrix and setSurgeryScrewTransform rewrite
 * that same transform later.
 */
package torrotor.renderer;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SleeveModel;
import torrotor.implant.SurfaceOverlayModel;

import sellemex.tools.RxMeshTools;

public class OverlayShape3D extends Shape3D
{
    Transform3D         m_Transform         = new Transform3D();
    Transform3D         m_GeometryTfx       = new Transform3D();                   // To scale the implant to match the Volume dimensions
    GeometryArray       implantGeom;
    Shape3D             m_Shape;
    Shape3D             m_Line;
    Shape3D             m_Extension;
    Shape3D             m_SafetyArea;
    Shape3D             m_UpperCtrl;
    Shape3D             m_LowerCtrl;
    Color3f             m_Color3f;
    Color               m_Color;
    /**
     * Millimetres per voxel; every voxel-space distance is multiplied by it before geometry or
     * transforms use it.
     */
    private double       m_PixelSize;
    private float       m_RadiusInMM;
    private double       m_DataDim;
    /**
     * Last axis rotation applied by setOrientation; starts at 0, so the first call with a non-zero
     * model rotation counts as a change.
     */
    private double       m_AxisRotation;
    /**
     * Per-axis scales from the model; index 1 is applied to Z and index 2 to Y wherever a scale
     * matrix is built here.
     */
    private double[]     m_AxisScales;
    private int          m_MaxZ;                 // For changing the Z coordinate

    private double       m_LineLength           = 40.0d;               // length of the line (cross hair) in mm
    private double       m_SafetyAreaDiameter;
    private double       m_ExtensionDiameter;
    private double       m_ExtensionLength;

    OverlayModel        m_OverlayModel;                              // Contains overlay data

    /**
     * Built in the constructor only for generic crowns and sleeves; stays null for every other
     * overlay.
     */
    Matrix4d            m_ScaleMatrix          = null;

    /**
     * dim and pixelSize together fix m_GeometryTfx, and maxZ is the slice count used to mirror
     * control-point Z. The model must hold at least two control points: index 0 is the bottom and
     * index 1 the top.
     */
    public OverlayShape3D(OverlayModel overlayModel, double pixelSize, double dim, int maxZ)
    {
        m_OverlayModel = overlayModel;

        ImplantModel implantModel = (overlayModel instanceof ImplantModel) ? (ImplantModel) overlayModel : null;
        Shape3D implantShape = overlayModel.get3DShape();

        // To scale the implant to match the Volume dimensions
        m_DataDim = dim;
        m_AxisScales = overlayModel.getAxisScales();

        // Set Z coordinates
        m_MaxZ = maxZ;
        LinkedList <Point3d> mCtrls = m_OverlayModel.getCtrlPoints();

        Point3d p1 = (Point3d) mCtrls.get(0);
        Point3d p2 = (Point3d) mCtrls.get(1);
        // Z is mirrored into the renderer's slice order, e.g. maxZ 400 and z 100 give 400 - 100 -
        // 1 = 299.
        Point3d top = new Point3d(p2.x, p2.y, m_MaxZ - p2.z - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, m_MaxZ - p1.z - 1);

        m_PixelSize = pixelSize;
        // Half the model's cylinder diameter, converted from voxels to millimetres, e.g. diameter
        // 20 at 0.2 mm gives radius 2.0.
        m_RadiusInMM = (float) ((overlayModel.getCylinderDiameter() * 0.5) * m_PixelSize);
        m_Color = overlayModel.getColor();
        m_Color3f = new Color3f(overlayModel.getColor());

        // Implant line (Cross-Hair) will zoom up
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setColor(0, m_Color3f);
        line.setColor(1, m_Color3f);

        // Implant length in millimetres; generated cylinders run from the origin up to this height
        // on +Y, and the extension starts where it ends.
        double length = top.distance(bottom) * m_PixelSize;
        Point3f topCenter = new Point3f(0, (float)length, 0);
        Point3f botCenter = new Point3f(0, 0, 0);

        if (implantModel!=null)
        {
            m_ExtensionDiameter = implantModel.getExtensionDiameter_mm();
            m_ExtensionLength = implantModel.getExtensionLength_mm();
            m_SafetyAreaDiameter = implantModel.getSafetyAreaDiameter_mm();
        }

        // A model-supplied shape takes precedence; the cylinder is only a fallback when the model
        // has none.
        if (implantShape!=null)
            m_Shape = implantShape;
        else
            m_Shape = RxMeshTools.createCylinderShape(topCenter, botCenter, m_RadiusInMM, 2);

        if (!(overlayModel instanceof SurfaceOverlayModel))
        {
            m_Shape.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));

            if (overlayModel.isGenericCrown() || overlayModel instanceof SleeveModel)
            {
                // Diagonal scale matrix with the same Y/Z swap of axis scales that setOrientation
                // uses for generic crowns.
                m_ScaleMatrix = new Matrix4d();
                m_ScaleMatrix.m00 = m_AxisScales[0];
                m_ScaleMatrix.m11 = m_AxisScales[2];
                m_ScaleMatrix.m22 = m_AxisScales[1];
                m_ScaleMatrix.m33 = 1.0;
            }

            if (overlayModel.canHaveExtension()) // Dental Implant
            {
                // The extension continues the implant axis from its top, so it spans length to
                // length + extension length.
                Point3f upperExtensionCenter = new Point3f(0, (float) (m_ExtensionLength + length), 0);
                m_Extension = RxMeshTools.createCylinderShape(upperExtensionCenter, topCenter, (float) (0.5 * m_ExtensionDiameter), 2);
                m_Extension.setCapability(14);
                m_Extension.setCapability(15);
                m_Extension.setAppearance(RxMeshTools.createImplantAppearance(m_Color, false));
            }

            if (overlayModel.canHaveSafetyArea()) // Dental Implant
            {
                Point3f upperSafetyCenter = new Point3f(0, (float) (implantModel.getSafetyAreaLength_mm() - implantModel.getImplantSafetyDistance_mm()), 0);
                // botCenter is reused here after the extension was built, moving the safety
                // cylinder's base below the implant bottom by the safety distance. Example: safety
                // length 12 and distance 2 give a cylinder from y = -2 to y = 10.
                botCenter.y = (float)-implantModel.getImplantSafetyDistance_mm();
                m_SafetyArea = RxMeshTools.createCylinderShape(upperSafetyCenter, botCenter, (float) (0.5 * m_SafetyAreaDiameter), 2);

                m_SafetyArea.setCapability(12);
                m_SafetyArea.setCapability(13);

                m_SafetyArea.setCapability(14);
                m_SafetyArea.setCapability(15);
                m_SafetyArea.setAppearance(RxMeshTools.createImplantAppearance(m_Color, true));
            }
        }

        // Places everything before the line is built; the line's own length is recomputed from the
        // same top and bottom points.
        setOrientation(top, bottom, overlayModel);

        double len = top.distance(bottom) * m_PixelSize;
        // Centres the cross hair on the implant span so its total length is always m_LineLength.
        // Example: len 10 gives diff 15 and a line from -15 to 25. When len exceeds 40, diff is
        // negative and the line lies inside the span, e.g. len 50 gives 5 to 45.
        double diff = (m_LineLength - len) / 2.0;

        double line_coords[] = {0,len + diff,0,0,-diff,0};
        line.setCoordinates(0, line_coords);

        m_Line = new Shape3D(line, RxMeshTools.createImplantAppearance(m_Color, false));

        // Uniform scale from millimetres back to volume units, e.g. dim 0.4 and pixel size 0.2
        // give scale 2.
        m_GeometryTfx.setScale(m_DataDim / m_PixelSize);
    }

    /**
     * Lighter constructor for surface overlays: no line, extension, safety area or control points
     * are set up, and m_MaxZ keeps its default 0. m_Shape stays null when no shape is passed.
     */
    public OverlayShape3D(SurfaceOverlayModel model, Shape3D shape, Color col, double pixelSize, double datadim)
    {
        m_OverlayModel = model;

        m_DataDim = datadim;                     //  To scale the implant to match the Volume dimensions
        m_PixelSize = pixelSize;
        m_AxisScales = model.getAxisScales();

        m_Color = col;
        m_Color3f = new Color3f(m_Color);

        if (shape != null)
            m_Shape = shape;

        m_GeometryTfx.setScale(m_DataDim / m_PixelSize);

    }

    /**
     * The model receives the new movement matrix first, so the control points read back afterwards
     * already reflect it. Placement is then recomputed with the same Z mirroring as the
     * constructor.
     */
    public void updateOverlayMatrix(Matrix4d matrix4d)
    {
        m_OverlayModel.updateMovementMatrix(matrix4d);

        LinkedList <Point3d> mCtrls = m_OverlayModel.getCtrlPoints();

        Point3d p1 = (Point3d) mCtrls.get(0);
        Point3d p2 = (Point3d) mCtrls.get(1);
        Point3d top = new Point3d(p2.x, p2.y, m_MaxZ - p2.z - 1);
        Point3d bottom = new Point3d(p1.x, p1.y, m_MaxZ - p1.z - 1);

        setOrientation(top, bottom, m_OverlayModel);
    }

    public Shape3D getImplantShape3D()
    {
        return m_Shape;
    }

    public Shape3D getUpperCtrlShape3D()
    {
        return m_UpperCtrl;
    }

    public Shape3D getLowerCtrlShape3D()
    {
        return m_LowerCtrl;
    }

    public Shape3D getLineShape3D()
    {
        return m_Line;
    }

    public Shape3D getExtensionShape3D()
    {
        return m_Extension;
    }

    public Shape3D getSafetyAreaShape3D()
    {
        return m_SafetyArea;
    }

    public Transform3D getImplantTfx()
    {
        return m_Transform;
    }

    public Transform3D getGeometryTfx()
    {
        return m_GeometryTfx;
    }

    public OverlayModel getOverlayModel()
    {
        return m_OverlayModel;
    }

    /**
     * top and bottom are in voxel coordinates with Z already mirrored. The result is written only
     * to m_Transform; shapes and geometry are never rebuilt here.
     */
    public void setOrientation(Point3d top, Point3d bottom, OverlayModel overlay)
    {
        // Lets the dental-model branch skip its early return when only the spin angle changed.
        boolean axisRotationChanged = false;

        if (m_AxisRotation != overlay.getAxisRotation()){
            m_AxisRotation = overlay.getAxisRotation();
            axisRotationChanged = true;
        }

        //setting orientation for implants
        if (!overlay.isDentalModel() && !overlay.isSegmentedTooth() && !overlay.isSurgiGuide() && !overlay.isImportedCrown() && !overlay.isSegmentedObject())
        {
            // A missing movement matrix is treated as identity so the composition below still
            // works.
            Matrix4d matrix = overlay.getMovementMatrix();
            if (matrix == null)
            {
                matrix = new Matrix4d();
                matrix.setIdentity();
            }

            m_Transform.set(matrix);

            Point3d top_mm = new Point3d(top);
            top_mm.scale(m_PixelSize);
            Point3d bottom_mm = new Point3d(bottom);
            bottom_mm.scale(m_PixelSize);

            double d1 = top_mm.distance(bottom_mm);

            // The shape's local axis runs from the origin up +Y for the implant length. Mapping
            // both ends through the movement matrix gives the axis direction after movement.
            Point3d initTop_mm = new Point3d(0, 0, 0);
            Point3d initBottom_mm = new Point3d(0, d1, 0);

            m_Transform.transform(initTop_mm);
            m_Transform.transform(initBottom_mm);

            Vector3d initOrientation = new Vector3d();
            initOrientation.sub(initBottom_mm, initTop_mm);
            initOrientation.normalize();

            Transform3D tempTransform = new Transform3D();
            tempTransform = new Transform3D();
            // The spin is built as: move the transformed axis start to the origin, rotate about
            // the axis direction by m_AxisRotation, then move to top_mm. The final position is
            // therefore the top point, not the matrix's own translation.
            tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);

            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);

            AxisAngle4d rotationZ = new AxisAngle4d(initOrientation.x, initOrientation.y, initOrientation.z, m_AxisRotation);
            Matrix4d rotZ = new Matrix4d();
            rotZ.setIdentity();
            rotZ.setRotation(rotationZ);

            Matrix4d implantTfx = new Matrix4d(toOrigo);
            implantTfx.mul(rotZ, implantTfx);
            implantTfx.mul(backToPos, implantTfx);
            // The movement matrix sits on the right, so a point is moved by it first, then
            // translated, rotated and translated again.
            implantTfx.mul(implantTfx, matrix);

            if (overlay.isGenericCrown())
            {
                double xsca = m_AxisScales[0];
                double ysca = m_AxisScales[2];
                double zsca = m_AxisScales[1];

                Matrix4d scale = new Matrix4d();
                scale.m00 = xsca;
                scale.m11 = ysca;
                scale.m22 = zsca;
                scale.m33 = 1.0;
                // Right-multiplied, so crown geometry is scaled in its local axes before any
                // movement or rotation.
                implantTfx.mul(implantTfx, scale);
            }

            m_Transform.set(implantTfx);

            // For this implant type, a matrix the implant provides replaces the whole composed
            // transform when it is not null.
            if(overlay instanceof ImplantModel && ((ImplantModel) overlay).getImplant().getImplantType() == 7)
            {
                Matrix4d implantMat = ((ImplantModel) overlay).getImplant().getMatrix(9);
                if(implantMat != null)
                    m_Transform.set(implantMat);
            }

        } else //setting orientation for dental models and crowns
        {
            // Dental models, segmented teeth, guides, imported crowns and segmented objects have
            // no axis given by the control points. The axis is taken from the shape's bounds
            // instead.
            Matrix4d matrix = overlay.getMovementMatrix();
            if (matrix == null)
            {
                matrix = new Matrix4d();
                matrix.setIdentity();
            }

            m_Transform.set(matrix);

            // The axis runs through the bounding box centre in X and Y, from its lowest to its
            // highest Z, and is then carried through the movement matrix.
            BoundingBox bb = new BoundingBox(m_Shape.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);

            double xDim = upper.x - lower.x;
            double yDim = upper.y - lower.y;
            double zDim = upper.z - lower.z;


            Point3d initTop_mm = new Point3d(0.5*xDim + lower.x, 0.5*yDim + lower.y, lower.z);
            Point3d initBottom_mm = new Point3d(0.5*xDim + lower.x, 0.5*yDim + lower.y, upper.z);

            m_Transform.transform(initTop_mm);
            m_Transform.transform(initBottom_mm);

            Point3d top_mm = new Point3d(top);
            top_mm.scale(m_PixelSize);
            Point3d bottom_mm = new Point3d(bottom);
            bottom_mm.scale(m_PixelSize);

            // d1 and d2 measure how far each moved end lies from the requested control points.
            double d1 = initTop_mm.distance(top_mm);
            double d2 = initBottom_mm.distance(bottom_mm);

            // When both ends already match within 0.0001 mm and the rotation is unchanged, the
            // call returns early. m_Transform then holds just the movement matrix set above.
            if (Math.abs(d1 - d2) < 0.0001 && d1 < 0.0001)
            {
                if (!axisRotationChanged)
                    return;
            }

            Vector3d initOrientation = new Vector3d();
            initOrientation.sub(initBottom_mm, initTop_mm);
            initOrientation.normalize();

            Transform3D tempTransform = new Transform3D();
            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));

            Matrix4d toOrigo = new Matrix4d();
            tempTransform.get(toOrigo);

            tempTransform = new Transform3D();
            tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
            Matrix4d backToPos = new Matrix4d();
            tempTransform.get(backToPos);

            // Same composition as the implant branch, but the rotation is built in single
            // precision through a Transform3D.
            AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y, (float) initOrientation.z, (float) m_AxisRotation);
            tempTransform = new Transform3D();
            tempTransform.setRotation(rotationZ);
            Matrix4d rotZ = new Matrix4d();
            tempTransform.get(rotZ);

            Matrix4d implantTfx = new Matrix4d(toOrigo);
            implantTfx.mul(rotZ, implantTfx);
            implantTfx.mul(backToPos, implantTfx);
            implantTfx.mul(implantTfx, matrix);

            m_Transform.set(implantTfx);
        }
    }

    /**
     * The given matrix, or identity when null, is stored in the model and replaces m_Transform as
     * is, with none of the axis composition from setOrientation.
     */
    public void setSurgeryScrewTransform(Matrix4d matrix)
    {
        if(matrix == null)
        {
            matrix = new Matrix4d();
            matrix.setIdentity();
        }

        m_OverlayModel.updateSurgeryScrewMatrix(matrix);
        m_Transform.set(matrix);
    }

    /**
     * True for every overlay that is not an implant, abutment, generic crown or sleeve; it does
     * not test for SurfaceOverlayModel.
     */
    public boolean isSurfaceOverlay()
    {
        return (!m_OverlayModel.isImplant() && !m_OverlayModel.isAbutment() && !m_OverlayModel.isGenericCrown() && !m_OverlayModel.isSleeve());
    }

    public boolean canHaveExtension()
    {
        return m_OverlayModel.canHaveExtension();
    }

    public boolean canHaveSafetyArea()
    {
        return m_OverlayModel.canHaveSafetyArea();
    }

    public boolean isLocked()
    {
        return m_OverlayModel.isLocked();
    }

    public boolean extensionVisible()
    {
        return m_OverlayModel.extensionVisible();
    }

    public boolean isVisible()
    {
        return m_OverlayModel.isVisible();
    }

    public boolean isSafetyAreaVisible()
    {
        return m_OverlayModel.safetyAreaVisible();
    }

    public boolean isImplant() {
        return m_OverlayModel.isImplant();
    }

    public boolean isGenericCrown() {
        return m_OverlayModel.isGenericCrown();
    }

    public boolean isAbutment() {
        return m_OverlayModel.isAbutment();
    }

    public boolean isDentalModel() {
        return m_OverlayModel.isDentalModel();
    }

    public boolean isSurgiGuide() {
        return m_OverlayModel.isSurgiGuide();
    }

    public boolean isSegmentedTooth() {
        return m_OverlayModel.isSegmentedTooth();
    }

    public int getSurfaceModelDataPosition() {
        return m_OverlayModel.getSurfaceModelDataPosition();
    }

    public Color getColor() {
        return m_Color;
    }

    public int getId() {
        return m_OverlayModel.getId();
    }

    public OverlayModel.OverlayType getOverlayType() {
        return m_OverlayModel.getOverlayType();
    }

    public double[] getAxisScales() {
        return m_OverlayModel.getAxisScales();
    }

    /**
     * The model reports the distance in voxels; it is converted to millimetres here, e.g. 50
     * voxels at 0.2 mm gives 10.0.
     */
    public double getControlPointDistance() {
        return m_OverlayModel.getControlPointDistance()*m_PixelSize;
    }
}
