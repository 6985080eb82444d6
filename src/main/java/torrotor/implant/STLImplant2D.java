/*
 * Shows an implant outline as a closed polygon over a 2D slice view and lets the user move or
 * rotate it with two control points. addPoints builds the path in image units.
 * drawGeneralPathOnImage paints the path, an extended line through the control points and the
 * point markers, all scaled by the view factor. A press goes through contains, which picks the
 * movement mode and records the start point; move then updates the translation or rotation state;
 * getAttachedPoint applies a pending rotation to a control point. getRotationMatrix turns the
 * in-plane angle into a 3D rotation about the axis normal to the module's slice plane.
 */
package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.types_3d.Constant3D;

/**
 * 2D implant shape for the <code>Implant Tool</code>
 * 
 * Movement modes: 0 = move the whole shape, 1 = drag control point 1, 2 = drag control point 2,
 * 4 = rotate around the middle of the control points.
 */
public class STLImplant2D extends Implant2D {

    // implant testing
    private boolean      m_ImplantCheck   = false;
    /**
     * Thin dashed stroke, 0.5 wide with 2-unit dashes, built once in the constructor.
     */
    private Stroke       m_DotStroke;
    /**
     * In-plane angle in radians, as passed to AffineTransform.getRotateInstance. Set by move,
     * reset to 0 by the three-argument contains, and read by both getRotationMatrix methods.
     */
    private double       m_RotationAngle  = 0.0;

    /**
     * Defines a line implant object with the given implant <code>id</code> and the given
     * <code> color</code> with the movement flag (<code>true</code> if the implant is limited to
     * be inside the view window).
     * 
     * @param color
     *            a color
     * @param id
     *            implant index
     * @param limitCheck
     *            true if the movement is only allowed to be in the view window
     * @param canScale
     *            true if the implant can be lengthen or shortened
     */
    public STLImplant2D(Color color, int id, boolean limitCheck, boolean canScale, int type, String moduleKey) {

        // The superclass receives null as its last argument. The fields below are then set again
        // from the constructor arguments.
        super(color, id, limitCheck, canScale, type, moduleKey, null);

        m_Color = color;
        m_Id = id;
        m_Type = type;
        m_LimitCheck = limitCheck;
        m_CanScale = canScale;
        // The testing property is read once, at construction.
        m_ImplantCheck = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);

        // A single dash length of 2 gives equal 2-unit dashes and gaps. The phase of 2 starts the
        // pattern one dash in.
        float dash[] = { 2.0f };
        m_DotStroke = new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 2.0f, dash, 2.0f);
    }

    /**
     * Reports false. The realistic parameter and drawing methods of this class have empty bodies.
     */
    @Override
    public boolean isRealistic() {
        return false;
    }

    /**
     * Nothing is stored, so the realistic drawing paths have no data here.
     */
    @Override
    public void setRealisticParameters(IVoxelSource voxelSource,
            double[] minBounds,
            double[] maxBounds,
            double[] minIndizes,
            double[] maxIndizes,
            ArrayList<RxVector3[]> splineVec,
            Matrix4d AInIv,
            double voxelingScale,
            int extendedFact) {

    }

    /**
     * Add a general path shape
     * 
     * Attention: the vectors with points should be defined in the image dimension
     * 
     * @param pnts
     *            the points
     */
    @Override
    public void addPoints(Vector<Point2d> pnts) {

        // An empty vector leaves any earlier shape in place instead of clearing it.
        if (pnts.isEmpty()) {
            return;
        }

        Point2d first = pnts.get(0);

        // Each call replaces the previous outline with a new even-odd path.
        m_ImplantShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

        m_ImplantShape.moveTo((float) first.x, (float) first.y);
        // The loop starts again at the first point, so the first segment has zero length. For
        // points A, B, C the path is A, A, B, C, and the line below closes it back to A.
        for (Point2d p : pnts) {
            float x = (float) p.x;
            float y = (float) p.y;
            m_ImplantShape.lineTo(x, y);
        }
        // last line
        m_ImplantShape.lineTo((float) first.x, (float) first.y);
    }

    /**
     * Width and height are not used. addYPixel becomes the vertical offset of the outline.
     */
    @Override
    public void drawOnImage(Graphics2D g2d, int w, int h, boolean print, boolean gray, double alpha, boolean sticksVisible, int addYPixel) {
        drawGeneralPathOnImage(g2d, print, gray, alpha, addYPixel, sticksVisible);
    }

    /**
     * Draws through a Graphics2D taken from the image. addXPixel is passed on as the offset
     * parameter.
     */
    @Override
    public void drawOnImage(BufferedImage image, boolean print, boolean gray, double alpha, int addXPixel, int addYPixel, boolean isStickVisible) {
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        drawGeneralPathOnImage(g2d, print, gray, alpha, addXPixel, isStickVisible);
        // The graphics context was created by getGraphics above, so it is released here.
        g2d.dispose();
    }

    /**
     * alpha is the view scale. The outline and the control points are kept in image units and
     * multiplied by alpha here. addPixel is scaled by alpha and shifts only the outline
     * vertically, not the markers or the extended line.
     */
    public void drawGeneralPathOnImage(Graphics2D g2d, boolean print, boolean gray, double alpha, int addPixel, boolean isStickVisible) {

        // set the current image scale: necessary for control point scaling
        m_CurScale = alpha;
        // Keeps the scale for later use. move multiplies the rotation pivot by m_CurScale to build
        // the screen-space rotation.
        m_ScaleTrans.setToIdentity();
        m_ScaleTrans.scale(alpha, alpha);

        try {
            // config the rendering quality
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

            // With gray false the outline is white; with gray true it takes the implant color.
            if (!gray) {
                g2d.setColor(Color.WHITE);
            }
            else {
                g2d.setColor(m_Color);
            }

            // set transparency
            Color c2 = g2d.getColor();
            // An alpha of 225 out of 255 makes the outline slightly transparent. The activated
            // branch below resets the color without this alpha.
            Color c3 = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), 225);
            g2d.setColor(c3);

            // Affine transformation
            if (m_Moved && m_Movement != 0) {
                // During a rotation drag (any mode but 0), everything drawn afterwards is rotated
                // about the pivot in screen units. The inverse is applied at the end of the
                // method.
                g2d.transform(m_ScaledRotateTrans);
            }

            if (m_ImplantShape != null) {
                // This transform already includes the rotation. Restoring it later removes only
                // the offset and scale, so the markers are still drawn rotated.
                AffineTransform at = g2d.getTransform();

                // scaling
                int yAdd = (int) (alpha * addPixel);
                // Converts the offset from image pixels to screen pixels; for example alpha 2 and
                // addPixel 10 move the outline 20 pixels down.
                if (yAdd != 0) {
                    g2d.translate(0, yAdd);
                }
                
                Shape shape;
                // Mode 0 drags accumulate in m_TranslateTrans. The stored path keeps its original
                // coordinates and is only shifted for drawing.
                if (m_TranslateTrans.isIdentity()) {
                    shape = m_ImplantShape;
                } else {
                    shape = m_TranslateTrans.createTransformedShape(m_ImplantShape);
                }
                // The scale comes after the offset and translation, so path coordinates in image
                // units map onto screen pixels.
                g2d.scale(alpha, alpha);
                // When activated, a 2.5-wide white outline is drawn first and acts as a halo under
                // the normal outline. Its width is in image units, so it grows with alpha.
                if (m_Activated) {
                    g2d.setColor(Color.WHITE);
                    g2d.setStroke(new BasicStroke(2.5f));
                    g2d.draw(shape);

                    if (!gray) {
                        g2d.setColor(Color.WHITE);
                    }
                    else {
                        g2d.setColor(m_Color);
                    }
                }

                // Width 1.5/alpha keeps the line at about 1.5 screen pixels after scaling; alpha
                // 0.5 gives 3.0 image units. Both branches compute the same value.
                float drawLine = 1.0f;

                if (alpha < 1.0) {
                    drawLine = 1.0f / (float) alpha * 1.5f;
                }
                else {
                    drawLine = 1.0f / (float) alpha * 1.5f;
                }

                // Without the activated halo, this is the only pass, drawn in the semi-transparent
                // color set above.
                g2d.setStroke(new BasicStroke(drawLine));
                g2d.draw(shape);

                // reset the affine transformation
                g2d.setTransform(at);
            }
            // The following drawing uses screen coordinates, so the stroke goes back to a plain
            // 1-pixel width.
            g2d.setStroke(new BasicStroke(1.0f));
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Draw the (extended) line Implant-Mark
            if ((isStickVisible) && (this.hasCutLine()) && m_CtrlPntsSet) {
                // With d as the vector from point 1 to point 2, the line runs from P1−d to P2+d,
                // three times the distance between the points. For P1(10,10), P2(20,30):
                // d=(10,20), giving (0,−10) to (30,50) in image units before scaling. Adding 0.5
                // before the int cast rounds non-negative values.
                if ((m_CtrlPnt1.isVisible()) && (m_CtrlPnt2.isVisible())) {
                    double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
                    double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;

                    g2d.drawLine((int) ((m_CtrlPnt1.m_X - dx) * alpha + 0.5),
                            (int) ((m_CtrlPnt1.m_Y - dy) * alpha + 0.5),
                            (int) ((m_CtrlPnt2.m_X + dx) * alpha + 0.5),
                            (int) ((m_CtrlPnt2.m_Y + dy) * alpha + 0.5));

                }
            }

            // draw the implant control points
            if (m_Activated && !print && m_CtrlPntsSet) {

                // Each marker is an 8×8 circle centred on the scaled point. The black outline is
                // drawn first and the white fill over it. The 2-pixel stroke extends past the fill
                // bounds, so a black rim stays visible.
                g2d.setColor(Color.BLACK);
                g2d.setStroke(new BasicStroke(2.0f));

                // Markers appear only when activated, not when printing, and only once control
                // points exist.
                if (m_CtrlPnt1.isVisible()) {
                    g2d.drawOval((int) (m_CtrlPnt1.m_X * alpha + 0.5) - 4,
                            (int) (m_CtrlPnt1.m_Y * alpha + 0.5) - 4,
                            8, 8);
                    g2d.setColor(Color.WHITE);
                    g2d.fillOval((int) (m_CtrlPnt1.m_X * alpha + 0.5) - 4,
                            (int) (m_CtrlPnt1.m_Y * alpha + 0.5) - 4,
                            8, 8);
                }

                // Black is set again because the first marker left the color white.
                if (m_CtrlPnt2.isVisible()) {
                    g2d.setColor(Color.BLACK);
                    g2d.drawOval((int) (m_CtrlPnt2.m_X * alpha + 0.5) - 4,
                            (int) (m_CtrlPnt2.m_Y * alpha + 0.5) - 4,
                            8, 8);
                    g2d.setColor(Color.WHITE);
                    g2d.fillOval((int) (m_CtrlPnt2.m_X * alpha + 0.5) - 4,
                            (int) (m_CtrlPnt2.m_Y * alpha + 0.5) - 4,
                            8, 8);
                }
            }

            // rotate back for the selection calculation
            if (m_Moved && m_Movement != 0) {
                // Undoes the rotation applied at the start, so the graphics transform returns to
                // its earlier state before the caller uses it.
                AffineTransform nat = m_ScaledRotateTrans.createInverse();
                g2d.transform(nat);
            }

        } catch (Exception e) {
            // Any exception is logged and drawing stops. Hints, stroke and transform may then stay
            // modified on g2d.
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Empty body; nothing is drawn for this shape.
     */
    @Override
    public void drawCylinderOnImage(Graphics2D g2d, boolean print, boolean gray, double alpha, boolean isStickVisible) {

    }

    /**
     * Empty body; this shape has no realistic plane rendering.
     */
    @Override
    public void drawRealisticPlaneOnImage(Graphics2D g2d,
            int imgWidth,
            int imgHeight,
            boolean print,
            boolean gray,
            double scale,
            boolean isStickVisible,
            int addPixel) {

    }

    /**
     * Empty body; this shape has no realistic sectional rendering.
     */
    @Override
    public void drawRealisticSectionalOnImage(BufferedImage image,
            boolean print,
            boolean gray,
            double alpha,
            int addXPixel,
            boolean isStickVisible) {

    }

    /**
     * Empty body; this shape has no realistic panoramic rendering.
     */
    @Override
    public void drawRealisticPanoramicOnImage(BufferedImage image,
            boolean print,
            boolean gray,
            double alpha,
            int addXPixel,
            int addYPixel,
            boolean isStickVisible) {

    }

    /**
     * Move the shape to a new position
     * 
     * @param currPnt
     *            the new position
     */
    @Override
    public void move(Point currPnt) {

        // The offset is measured from m_PrevPnt, which contains sets at press time in image units.
        double diffX = currPnt.getX() - m_PrevPnt.getX();
        double diffY = currPnt.getY() - m_PrevPnt.getY();

        // current movement
        m_AttachedPnt1 = m_CtrlPnt1;
        m_AttachedPnt2 = m_CtrlPnt2;

        // Mode 1 rotates about control point 2, with the angle from RxMathUtils.getRotationAngle
        // for pivot point 2, old point 1 and the cursor. The angle is always measured from point
        // 1's stored position, so each call yields the total rotation, not an increment.
        if (m_Movement == 1) {

            // No update while the cursor sits on point 1's truncated position; the previous
            // transforms stay.
            if (currPnt.x != (int) m_AttachedPnt1.m_X || currPnt.y != (int) m_AttachedPnt1.m_Y) {
                // get rotation angle
                m_RotationAngle = RxMathUtils.getRotationAngle(m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y,
                        currPnt.x, currPnt.y);

                // rotation
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y
                        * m_CurScale);
                // The unscaled version, with its pivot in image units, is used by
                // getAttachedPoint. The scaled one is used for drawing.
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);

                m_Moved = true;
            }
        } else if (m_Movement == 2) {

            // Mirror of mode 1: rotates about control point 1 while point 2 is dragged.
            if (currPnt.x != (int) m_AttachedPnt2.m_X || currPnt.y != (int) m_AttachedPnt2.m_Y) {

                // get rotation angle
                m_RotationAngle = RxMathUtils.getRotationAngle(m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y,
                        currPnt.x, currPnt.y);

                // rotation
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y
                        * m_CurScale);
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);

                m_Moved = true;
            }
        } else if (m_Movement == 0) {

            // Mode 0 translates the whole shape by the step since the last event.
            if (!currPnt.equals(m_PrevPnt)) {

                // For a pure translation, translate adds the offsets, so m_TranslateTrans and
                // m_Translation hold the same running sum.
                m_TranslateTrans.translate(diffX, diffY);
                m_Translation.x += diffX;
                m_Translation.y += diffY;

                // Maps the screen step onto volume axes: coronal x→X and y→Z, sagittal x→Y and
                // y→Z, otherwise x→X and y→Y.
                if (Constant3D.coronalModule(m_ModuleKey)) {
                    m_AttachedPnt1.m_X += diffX;
                    m_AttachedPnt2.m_X += diffX;
                    m_AttachedPnt1.m_Z += diffY;
                    m_AttachedPnt2.m_Z += diffY;
                } else if (Constant3D.sagittalModule(m_ModuleKey)) {
                    m_AttachedPnt1.m_Y += diffX;
                    m_AttachedPnt2.m_Y += diffX;
                    m_AttachedPnt1.m_Z += diffY;
                    m_AttachedPnt2.m_Z += diffY;
                } else {
                    m_AttachedPnt1.m_X += diffX;
                    m_AttachedPnt2.m_X += diffX;
                    m_AttachedPnt1.m_Y += diffY;
                    m_AttachedPnt2.m_Y += diffY;
                }
                m_Moved = true;
            }
            // Only this mode advances m_PrevPnt, so each step is incremental. A press at (100,100)
            // and drags to (105,102) then (107,102) give steps (5,2) and (2,0).
            m_PrevPnt = currPnt;
        } else if (m_Movement == 4) {

            // Mode 4 rotates about the midpoint of the two control points, taken in the module's
            // slice-plane axes.
            if (!currPnt.equals(m_PrevPnt)) {

                // For coronal with P1(10,0,20) and P2(30,0,60), the midpoint is (20,40) from the X
                // and Z values.
                double middleX = 0;
                double middleY = 0;

                // middle of the control points in the slice plane of the module
                if (Constant3D.coronalModule(m_ModuleKey)) {
                    middleX = m_CtrlPnt1.m_X + 0.5 * (m_CtrlPnt2.m_X - m_CtrlPnt1.m_X);
                    middleY = m_CtrlPnt1.m_Z + 0.5 * (m_CtrlPnt2.m_Z - m_CtrlPnt1.m_Z);
                } else if (Constant3D.sagittalModule(m_ModuleKey)) {
                    middleX = m_CtrlPnt1.m_Y + 0.5 * (m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y);
                    middleY = m_CtrlPnt1.m_Z + 0.5 * (m_CtrlPnt2.m_Z - m_CtrlPnt1.m_Z);
                } else {
                    middleX = m_CtrlPnt1.m_X + 0.5 * (m_CtrlPnt2.m_X - m_CtrlPnt1.m_X);
                    middleY = m_CtrlPnt1.m_Y + 0.5 * (m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y);
                }

                // get rotation angle
                m_RotationAngle = RxMathUtils.getRotationAngle(middleX, middleY, m_PrevPnt.x, m_PrevPnt.y, currPnt.x, currPnt.y);

                // rotation
                m_ScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, middleX * m_CurScale, middleY * m_CurScale);
                // Pivot in image units, kept alongside the scaled one just as in modes 1 and 2.
                m_NonScaledRotateTrans = AffineTransform.getRotateInstance(m_RotationAngle, middleX, middleY);

                m_Moved = true;
            }
        }
    }

    /**
     * Rotation matrix of the implant for the rotation in the slice plane of the module
     * (axial, sagittal or coronal).
     * 
     * @return rotation matrix for the implant
     */
    public Matrix4d getRotationMatrix() {
        // Turns the in-plane angle into a rotation about the world axis normal to the slice plane.
        // Sagittal uses −angle about X, coronal +angle about Y, and the rest +angle about Z.
        Matrix4d mat = new Matrix4d();
        mat.setIdentity();

        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // rotation in sagittal --> right hand coordinate system: rot around x-axis
            mat.rotX(-m_RotationAngle);
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            // rotation in coronal --> right hand coordinate system: rot around y-axis
            mat.rotY(m_RotationAngle);
        } else {
            // rotation in axial --> right hand coordinate system: rot around z-axis
            mat.rotZ(m_RotationAngle);
        }

        return mat;
    }

    /**
     * Like getRotationMatrix(), but the axis is a column of the given slice orientation: column 0
     * for sagittal, 1 for coronal, 2 otherwise. The signs are −, + and − respectively.
     */
    public Matrix4d getRotationMatrix(Matrix3d sliceRotationInWorld) {
        Vector3d dir = new Vector3d();
        Matrix4d mat = new Matrix4d();
        mat.setIdentity();

        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // rotation in sagittal --> right hand coordinate system: rot around x-axis of the slice
            sliceRotationInWorld.getColumn(0, dir);
            // setRotation replaces the upper 3×3 of the identity matrix, so the translation part
            // stays zero.
            AxisAngle4d ang = new AxisAngle4d(dir, -m_RotationAngle);
            mat.setRotation(ang);
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            // rotation in coronal --> right hand coordinate system: rot around y-axis
            sliceRotationInWorld.getColumn(1, dir);
            AxisAngle4d ang = new AxisAngle4d(dir, +m_RotationAngle);
            mat.setRotation(ang);
        } else {
            // rotation in axial --> right hand coordinate system: rot around z-axis
            sliceRotationInWorld.getColumn(2, dir);
            AxisAngle4d ang = new AxisAngle4d(dir, -m_RotationAngle);
            mat.setRotation(ang);
        }

        return mat;
    }

    /**
     * Checks whether the movement keeps the control points inside the image.
     * 
     * @param diffx
     *            x-distance
     * @param diffy
     *            y-distance
     * @return true if the movement is inside the image
     */
    @Override
    protected boolean movementInLimits(double diffx, double diffy) {

        // Without control points any movement is accepted. Only the X and Y fields are tested,
        // whatever the module.
        boolean ret = true;

        if (m_CtrlPntsSet) {

            // Point 1 must stay inside (0, size] on both axes. Point 2 below must stay inside [0,
            // size).
            double movedPos = m_CtrlPnt1.m_X + diffx;
            double movedPos2 = m_CtrlPnt1.m_Y + diffy;
            if ((movedPos <= 0) || (movedPos > m_XSize) || (movedPos2 <= 0) || (movedPos2 > m_YSize)) {
                ret = false;
            }

            // Point 2 is checked only if point 1 passed.
            if (ret) {
                movedPos = m_CtrlPnt2.m_X + diffx;
                movedPos2 = m_CtrlPnt2.m_Y + diffy;
                if ((movedPos < 0) || (movedPos >= m_XSize) || (movedPos2 < 0) || (movedPos2 >= m_YSize)) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    @Override
    public boolean moved() {
        return m_Moved;
    }

    @Override
    public int getMovement() {
        return m_Movement;
    }

    /**
     * Mode 0 stores the shifted attached points and returns point 1. Mode 2 applies the unscaled
     * rotation about point 1 to point 2. Every other mode, including 4, applies it to point 1 only
     * and returns point 1.
     */
    @Override
    public PointProjection getAttachedPoint() {

        if (m_Movement == 0) {
            m_CtrlPnt1 = m_AttachedPnt1;
            m_CtrlPnt2 = m_AttachedPnt2;
            return m_CtrlPnt1;
        }
        if (m_Movement == 2) {
            m_CtrlPnt2.transform(m_NonScaledRotateTrans);
            return m_CtrlPnt2;
        }
        m_CtrlPnt1.transform(m_NonScaledRotateTrans);
        return m_CtrlPnt1;
    }

    @Override
    public boolean contains(java.awt.Point pnt, double alpha, int yLim, boolean isRightMouseDown) {
        // A left press uses the normal hit test. A right press tests only the shape's bounding box
        // and always selects rotation mode 4.
        if (!isRightMouseDown) {
            return contains(pnt, alpha, yLim);
        } else {
            boolean ret = false;

            // A locked implant never reports a hit and keeps its current mode.
            if (m_IsLocked) {
                return ret;
            }

            if (m_ImplantShape != null) {

                // Screen to image units; at alpha 2, a click at (200,100) tests (100,50).
                double scaX = pnt.getX() / alpha;
                double scaY = pnt.getY() / alpha;
                if (m_ImplantShape.getBounds2D().contains(scaX, scaY)) {
                    ret = true;

                    m_Movement = isRightMouseDown ? 4 : 0;

                    Rectangle2D r = m_ImplantShape.getBounds2D();
                    // Smallest distance from the hit to any side of the bounding box, truncated to
                    // int. A box of x 80..140 and y 30..90 hit at (100,50) gives
                    // min(20,40,20,40)=20.
                    m_MinDistance = (int) Math.min((scaX - r.getMinX()), (r.getMaxX() - scaX));
                    m_MinDistance = (int) Math.min((scaY - r.getMinY()), m_MinDistance);
                    m_MinDistance = (int) Math.min(m_MinDistance, r.getMaxY() - scaY);
                }
            }

            if (ret) {
                // The start point is stored in image units with yLim added to y only. The hit test
                // itself ignores yLim.
                m_PrevPnt = (new Point((int) (pnt.x / alpha), (int) (pnt.y / alpha) + yLim));
            }
            return ret;
        }
    }

    /**
     * Check if the implants contains the given point
     * 
     * @param pnt
     *            the points
     * @param alpha
     *            scale of the image
     * @param yLim
     *            limitation if a part of the image is cutted
     * @return true if the point is in the implants
     */
    @Override
    public boolean contains(Point pnt, double alpha, int yLim) {

        // Hits are tested in priority order: control point 1, then control point 2, then the
        // outline's bounding box.
        boolean ret = false;

        if (m_IsLocked) {
            return ret;
        }

        // reset the rotation angle
        m_RotationAngle = 0;

        // With activated lines Control points (dragging the limit)
        if (m_CtrlPntsSet && (m_CtrlPnts.get(0)).isVisible() && (m_CtrlPnts.get(0)).contains(pnt, alpha, yLim)) {
            // When both markers lie under the cursor, the whole shape is moved (mode 0) instead of
            // dragging one end.
            ret = true;
            if ((m_CtrlPnts.get(1)).contains(pnt, alpha, yLim)) {
                m_Movement = 0;
            } else {
                m_Movement = 1;
            }
        } else if (m_CtrlPntsSet && (m_CtrlPnts.get(1)).isVisible() && (m_CtrlPnts.get(1)).contains(pnt, alpha, yLim)) {
            // Point 2 is tried only when point 1 was missed.
            ret = true;
            if ((m_CtrlPnts.get(0)).contains(pnt, alpha, yLim)) {
                m_Movement = 0;
            } else {
                m_Movement = 2;
            }
        } else if (m_ImplantShape != null) {

            double scaX = pnt.getX() / alpha;
            double scaY = pnt.getY() / alpha;
            // The test uses the bounding box, not the polygon, so clicks in a box corner outside
            // the outline still select the shape.
            if (m_ImplantShape.getBounds2D().contains(scaX, scaY)) {
                ret = true;
                // automatic moving with shape
                m_Movement = 0;

                Rectangle2D r = m_ImplantShape.getBounds2D();
                m_MinDistance = (int) Math.min((scaX - r.getMinX()), (r.getMaxX() - scaX));
                m_MinDistance = (int) Math.min((scaY - r.getMinY()), m_MinDistance);
                m_MinDistance = (int) Math.min(m_MinDistance, r.getMaxY() - scaY);

            }
        }

        if (ret) {
            // Stores the press point that move measures from; nothing is stored on a miss.
            m_PrevPnt = (new Point((int) (pnt.x / alpha), (int) (pnt.y / alpha) + yLim));
        }
        return ret;
    }

    /**
     * Always false for this shape.
     */
    @Override
    public boolean viewType() {
        return false;
    }

    /**
     * No value text; always null.
     */
    @Override
    public String getValue() {
        return null;
    }

    /**
     * No annotation number; always −1.
     */
    @Override
    public int getAnnotationNumber() {
        return -1;
    }

}
