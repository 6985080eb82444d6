/*
 * Paints the overlays of one slice view of a 3D volume on top of what AbstractSlicePanel draws:
 * landmark dots with labels, where the analysis planes cut the slice, the free ROI, segmented jaws
 * or jaw segmentation cut images, tracking marker circles and airway area readouts. Every
 * voxel-space point goes through projectVoxelPointToScreen, whose x and y are multiplied by
 * m_ScaleFactor for drawing and whose z is used as the distance from the slice that decides
 * whether a mark is drawn and how large. m_JawSegmentationMode switches between two exclusive
 * overlays: paintJawSegmentations draws only outside the mode and paintJawSegmentationResults only
 * inside it. The three segmentation cut images are fetched from segmentationController_ only while
 * their fields are null and are reused on later paints.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.implant.STLImplant2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.surgery.PlaneModel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.View3d;

public class SlicePanel extends AbstractSlicePanel {
    /**
     * When true, the segmentation cut images are painted instead of the STLImplant2D jaws, and the
     * jaws are skipped.
     */
    private boolean m_JawSegmentationMode = false;

    /**
     * Marker sets painted by paintJawTrackingMarkers, each in its own color; a null set paints
     * nothing.
     */
    private Markers2D m_UpperJawTrackingMarkerPoints;
    private Markers2D m_LowerJawTrackingMarkerPoints;

    private BufferedImage m_JawSegmentationLimitingImage; /// lazily generated limiting image
    private BufferedImage m_UpperJawSegmentationImage; /// lazily generated upper jaw segmentation image
    private BufferedImage m_LowerJawSegmentationImage; /// lazily generated lower jaw segmentation image

    /**
     * Compared by reference in paintMarkerPoint, so only this exact Point3d instance from a marker
     * list gets its outer circle filled; a copy with equal coordinates does not.
     */
    private Point3d m_JTMarkerBeingPointed = null;

    /**
     * Builds each label from the landmark name, cut down to the text between its parentheses, plus
     * the measurement result. For example, name "Apex (A1)" with result "12.3" gives "A1: 12.3",
     * and with an empty result just "A1".
     */
    protected void paintRootPoints(Graphics2D g2) {
        // Without a ceph container there are no root tips, so nothing is drawn.
        if (m_cephContainer == null) return;
        m_cephContainer.getRootTipsAsTransformedVoxelPoints().forEach((landmark, point) -> {
            String text = landmark.getName();
            String result = landmark.getCAnnotation().getMeasurementResult();
            if (text.contains("(") && text.contains(")")) {
                text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
            }
            if (!result.isEmpty()) {
                text = text + ": " + result;
            }
            paintCephPoint(g2, point, text, landmark.getColor());
        });
    }

    /// shows the landmark with text only if it is near the slice
    protected void paintCephPoint(Graphics2D g2, Point3d p, String text, Color color) {
        try {
            Font measFont = new Font("Arial", Font.PLAIN, 17);
            g2.setFont(measFont);
            g2.setColor(color);
            Point3d projectedPoint = projectVoxelPointToScreen(p);
            // A 1.5 mm distance converted to voxels; with a pixel size of 0.3 mm the threshold is
            // 5 voxels, so only landmarks within 5 voxels of the slice are shown.
            double distanceThresholdInner = 1.5 / m_ImageController.getPixelSizeMM();
            if (Math.abs(projectedPoint.z) < distanceThresholdInner) {
                // The radius shrinks linearly with distance from the slice and is cut to a whole
                // number. With a threshold of 5: at z = 0 the radius is 5, at z = 4.2 it is (int)
                // 0.8 = 0, so the circle vanishes but the label is still drawn.
                double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));
                Ellipse2D ellipse = new Ellipse2D.Double();
                ellipse.setFrame((int) ((projectedPoint.x - rInner) * m_ScaleFactor),
                        (int) ((projectedPoint.y - rInner) * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor),
                        (int) (2.0 * rInner * m_ScaleFactor));
                g2.setColor(color);
                g2.fill(ellipse);
                g2.setColor(Color.BLACK);
                g2.draw(ellipse);
                if (text.contains("(") && text.contains(")")) {
                    text = text.substring(text.indexOf("(") + 1, text.indexOf(")"));
                }
                // Black text shifted one pixel, with the colored text drawn over it, gives the
                // label a dark shadow so it stays readable on any gray level. Font and color are
                // left set on g2 after return.
                g2.setColor(Color.BLACK);
                g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor + 1), (int) (projectedPoint.y * m_ScaleFactor + 1));
                g2.setColor(color);
                g2.drawString("  " + text, (int) (projectedPoint.x * m_ScaleFactor), (int) (projectedPoint.y * m_ScaleFactor));
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    /// only for Ceph and Surgery
    protected void paintCephAnalysisPlaneProjections(Graphics2D g2) {
        if (Constant3D.keyOfCeph(m_ModuleKey) || Constant3D.keyOfSurgery(m_ModuleKey)) {
            // Stays null when there is no ceph container and is passed on as null.
            Matrix4d head_orientation = null;
            if (m_cephContainer != null) head_orientation = m_cephContainer.getHeadOrientationInWorld();

            // The slice plane as RxVector3 values; elements 1 to 3 go to getPlaneIntersection
            // before element 0, and that argument order must be kept.
            RxVector3[] plane = m_Orientation.getPlane(m_ModuleKey, m_Slice);
            HashMap<Integer, PlaneModel> planes = m_ActionController.getCephAnalysisPlanes();

            // Returns before the stroke is changed, so nothing needs restoring on this path.
            if (planes == null || planes.size() == 0) return;

            // Stroke and color are saved here and restored after the loop so later painting on g2
            // keeps its own settings.
            Stroke old_stroke = g2.getStroke();
            Color old_color = g2.getColor();
            g2.setStroke(new BasicStroke(1));

            for (Integer key : planes.keySet()) {
                PlaneModel pl = planes.get(key);
                if (pl.isVisible()) {
                    g2.setColor(pl.getColor());
                    // Each visible plane yields zero or more paths already in screen coordinates,
                    // since scale factor and offsets are passed in.
                    ArrayList<GeneralPath> paths = pl.getPlaneIntersection(plane[1], plane[2], plane[3], plane[0], m_cephContainer.getRootSegment().getRootSizeZ(), m_cephContainer.getRootSegment().getPixelSizeMM(), m_ScaleFactor, m_Xoffset, m_Yoffset, head_orientation);
                    if (paths.size() > 0) {
                        for (GeneralPath gp : paths) {
                            g2.draw(gp);
                        }
                    }
                }

            }
            g2.setStroke(old_stroke);
            g2.setColor(old_color);
        }
    }

    @Override
    protected void paintAnnotations(Graphics2D g2, int w, int h, boolean print, boolean color, double scale) {
        // The free ROI is drawn with regenScaleFactor, not the scale argument, and only when
        // annotations are shown.
        if (m_ShowAnnotations) {
            super.paintAnnotations(g2, w, h, print, color, scale);
            if (m_CurrentFree2DROI != null)
                m_CurrentFree2DROI.drawOnImage(g2, false, print, color, regenScaleFactor);
        }
    }

    @Override
    protected void paintJawSegmentations(Graphics2D g2d, int w, int h, boolean print, boolean color, double scale) {
        // In segmentation mode the cut images from paintJawSegmentationResults replace these jaws.
        if (m_JawSegmentationMode) return;
        if (m_SegmentedJaws != null) {
            for (int i = 0; i < m_SegmentedJaws.size(); i++) {
                STLImplant2D jaw = m_SegmentedJaws.get(i);
                if (jaw.isVisible()) {
                    jaw.drawOnImage(g2d, w, h, print, color, scale, false, 0);
                }
            }
        }
    }

    /**
     * Finds a CView3d object corresponding to the given ROI and checks if its view
     * is the same as the current direction.
     *
     * @param roi the ROI to look for
     * @return true if the ROI is currently viewed (always true outside the X module)
     */
    private boolean isCurrentlyViewingROI(ROI3D roi) {
        if (!getModuleKey().equals("X")) {
            return true;
        }
        try {
            LinkedList<CView3d> views = m_ImageController.getViews(true);
            for (CView3d v : views) {
                // The view name is split at ":" and its first part must parse as the annotation
                // number; names without a numeric prefix throw, and the inner catch moves on to
                // the next view.
                String[] parts = v.getViewName().split(":");
                if (parts.length >= 1) {
                    try {
                        int annoNbr = Integer.parseInt(parts[0]);
                        // The first view whose number matches decides the result; later views are
                        // not checked once a match returns.
                        if (annoNbr == roi.getAnnotationNumber()) {
                            Vector3d c = m_Orientation.getCenter(CubeOrientation.DIR_X);
                            View3d v3d = v.getView3d();
                            // The stored view center must match the current DIR_X center within
                            // half a voxel on every axis.
                            if (Math.abs(v3d.getCenterX() - c.x) < 0.5 && Math.abs(v3d.getCenterY() - c.y) < 0.5 && Math.abs(v3d.getCenterZ() - c.z) < 0.5) {
                                Point3d[] pnts = roi.getCtrlPoints();
                                // Control points 0 and 3 are used to find the on-screen direction
                                // of the ROI, which needs at least 8 points.
                                if (pnts != null && pnts.length >= 8) {
                                    Point3d start = projectVoxelPointToScreen(pnts[0]);
                                    Point3d end = projectVoxelPointToScreen(pnts[3]);
                                    end.sub(start);
                                    Vector3d vY = new Vector3d(end);
                                    vY.normalize();
                                    // The normalized screen direction from point 0 to point 3 must
                                    // lie almost exactly along the width axis in the sense of
                                    // m_WDir. For vY.x = 1, m_WDir = 1 gives true and m_WDir = -1
                                    // gives false.
                                    if (m_WDir * vY.x > 0.9999) {
                                        return true;
                                    } else {
                                        return false;
                                    }

                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // No view carried this annotation number, or every matching name failed to parse.
            return false;
        } catch (Exception e) {
            return false;
        }

    }

    private void paintAirwaysOverlay(Graphics2D g2d) {
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            for (int i = 0; i < m_2DRegions.size(); i++) {
                Region2D region2d = m_2DRegions.get(i);
                // Only regions whose ROI has type 17 carry airway data painted here.
                if (region2d.getROI3D() != null && region2d.getROI3D().getType() == 17) {
                    ROI3D roi = region2d.getROI3D();
                    if (!isCurrentlyViewingROI(roi)) {
                        continue;
                    }

                    // A negative focus means none is set yet; the index of the smallest area is
                    // stored, ties keep the first index, and if every area is 9999.9 or more index
                    // 0 is chosen.
                    if (roi.getFocusPositionOnAirwaysSpline() < 0) {
                        // set the minArea point as focus point
                        float minArea = 9999.9f;
                        int minPos = 0;
                        for (int p = 0; p < roi.getAirwaysAreas().length; p++) {
                            if (roi.getAirwaysAreas()[p] < minArea) {
                                minPos = p;
                                minArea = roi.getAirwaysAreas()[p];
                            }
                        }
                        roi.setFocusPositionOnAirwaysSpline(minPos);
                    }

                    // The stored area is in square voxels and is converted to mm² with the squared
                    // pixel size; 400 square voxels at 0.3 mm give 36 mm².
                    double area = roi.getAirwaysAreas()[roi.getFocusPositionOnAirwaysSpline()] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());
                    Stroke oldStroke = g2d.getStroke();
                    Color oldColor = g2d.getColor();

                    Point3d[] spline = roi.getAirwaysHiResSpline3D();
                    if (getModuleKey().equals("X")) {
                        // --- X paint the whole spline
                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(new Color(1.0f, 1.0f, 0.0f, 0.25f));
                        // Consecutive projected spline points are joined by thin translucent
                        // yellow segments.
                        for (int j = 1; j < spline.length; j++) {
                            Point3d end = projectVoxelPointToScreen(spline[j]);
                            Point3d start = projectVoxelPointToScreen(spline[j - 1]);
                            Shape l = new Line2D.Double(start.x * m_ScaleFactor, start.y * m_ScaleFactor, end.x * m_ScaleFactor, end.y * m_ScaleFactor);
                            g2d.draw(l);
                        }

                        // --- X paint the area value of the focused position
                        Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
                        Point3d pnt = projectVoxelPointToScreen(pnt3d);
                        g2d.setColor(Color.YELLOW);
                        g2d.setStroke(new BasicStroke(2.0f));
                        // A 12 pixel circle centered on the focused spline point.
                        g2d.drawOval((int) (pnt.x * m_ScaleFactor) - 6, (int) (pnt.y * m_ScaleFactor) - 6, 12, 12);
                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(Color.BLACK);
                        // The area is rounded by adding 0.5 before the int cast, so 35.6 shows as
                        // 36; the label sits 56 pixels right of the point with a one-pixel black
                        // shadow.
                        g2d.drawString("" + (int) (area + 0.5) + " mm²", (int) (pnt.x * m_ScaleFactor) + 6 + 50 + 1, (int) (pnt.y * m_ScaleFactor) + 4 + 1);
                        g2d.setColor(Color.YELLOW);
                        g2d.drawString("" + (int) (area + 0.5) + " mm²", (int) (pnt.x * m_ScaleFactor) + 6 + 50, (int) (pnt.y * m_ScaleFactor) + 4);
                        g2d.setColor(new Color(1.0f, 1.0f, 0.0f, 0.25f));
                        // Translucent leader line from the circle edge to 3 pixels before the
                        // label.
                        g2d.drawLine((int) (pnt.x * m_ScaleFactor) + 6, (int) (pnt.y * m_ScaleFactor), (int) (pnt.x * m_ScaleFactor) + 6 + 50 - 3, (int) (pnt.y * m_ScaleFactor));

                    } else if (getModuleKey().equals("Z") && region2d.getUsedLookupsSet().size() > 0) {
                        // --- Z paint the text on the cutpoint
                        Point3d pnt3d = spline[roi.getFocusPositionOnAirwaysSpline()];
                        Point3d pnt = projectVoxelPointToScreen(pnt3d);
                        double amin = 99999.9;
                        double amax = -99999.9;
                        int areas = roi.getAirwaysAreas().length;
                        for (Integer lookup : region2d.getUsedLookupsSet()) {
                            // Lookups count from the end of the area array: with 100 areas, lookup
                            // 0 reads index 99 and lookup 5 reads index 94.
                            double candidate = roi.getAirwaysAreas()[areas - lookup - 1] * (m_ImageController.getPixelSizeMM() * m_ImageController.getPixelSizeMM());
                            amin = Math.min(amin, candidate);
                            amax = Math.max(amax, candidate);
                        }
                        String areaStr;
                        // Equal rounded extremes show one value, such as "14 mm²"; otherwise a
                        // range such as "12-15 mm²".
                        if ((int) (amax + 0.5) == (int) (amin + 0.5)) {
                            areaStr = "" + (int) (amin + 0.5);
                        } else {
                            areaStr = "" + (int) (amin + 0.5) + "-" + (int) (amax + 0.5);
                        }
                        areaStr += " mm²";

                        int textWidth = g2d.getFontMetrics().stringWidth(areaStr);
                        // Centers the text horizontally on the point and lifts it 20 scaled units
                        // above it.
                        int x = (int) (pnt.x * m_ScaleFactor) - (int) (textWidth / 2);
                        int y = (int) (pnt.y * m_ScaleFactor) - (int) (20.0 * m_ScaleFactor);

                        g2d.setStroke(new BasicStroke(0.75f));
                        g2d.setColor(Color.BLACK);
                        g2d.drawString(areaStr, x + 1, y + 1);
                        g2d.setColor(Color.YELLOW);
                        g2d.drawString(areaStr, x, y);
                    }

                    // Restored inside the loop so each region starts from the caller's stroke and
                    // color.
                    g2d.setColor(oldColor);
                    g2d.setStroke(oldStroke);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a marker as a small filled disk when it lies within 0.5 mm of the slice and as the
     * circle where a 5.9 mm sphere around it cuts the slice; the caller sets the color beforehand.
     */
    private void paintMarkerPoint(Graphics2D g2, Point3d p, boolean paintOnlyInner) {
        try {
            Point3d projectedPoint = projectVoxelPointToScreen(p);
            double distanceThresholdInner = 0.5 / m_ImageController.getPixelSizeMM();
            double distanceThresholdOuter = 5.9 / m_ImageController.getPixelSizeMM();
            if (Math.abs(projectedPoint.z) < distanceThresholdInner) {
                // Like the landmark dot, the inner radius shrinks linearly with distance and is
                // cut to a whole number.
                double rInner = (int) (distanceThresholdInner - Math.abs(projectedPoint.z));
                g2.fillOval((int) ((projectedPoint.x - rInner) * m_ScaleFactor), (int) ((projectedPoint.y - rInner) * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor), (int) (2.0 * rInner * m_ScaleFactor));
            }
            if (Math.abs(projectedPoint.z) < distanceThresholdOuter && !paintOnlyInner) {
                // Radius of the sphere's cross-section, sqrt(R² - z²). With a pixel size of 0.2
                // mm, R is 29.5 voxels, and at z = 10 the circle radius is sqrt(870.25 - 100) =
                // 27.75 voxels.
                double rOuter = Math.sqrt(distanceThresholdOuter * distanceThresholdOuter - Math.abs(projectedPoint.z) * Math.abs(projectedPoint.z));
                Stroke orig = g2.getStroke();
                g2.setStroke(new BasicStroke(2.0f));
                g2.drawOval((int) ((projectedPoint.x - rOuter) * m_ScaleFactor), (int) ((projectedPoint.y - rOuter) * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor));
                if (p == m_JTMarkerBeingPointed) {
                    g2.fillOval((int) ((projectedPoint.x - rOuter) * m_ScaleFactor), (int) ((projectedPoint.y - rOuter) * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor), (int) (2.0 * rOuter * m_ScaleFactor));
                }
                g2.setStroke(orig);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    private void paintJawSegmentationResults(Graphics2D g2) {
        if (!m_JawSegmentationMode) return;
        // Width and height are the volume sizes along the slice's width and height directions,
        // depth along m_Dir; these and m_Slice define the cut requested from
        // segmentationController_.
        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d = m_Orientation.getSize(m_Dir);
        // Each image is requested only while its field is null; a null result is requested again
        // on the next paint.
        if (m_JawSegmentationLimitingImage == null) {
            m_JawSegmentationLimitingImage = segmentationController_.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_JawSegmentationLimitingImage != null) {
            paintJawSegmentationOverlayImage(g2, m_JawSegmentationLimitingImage);
        }
        // Limiting image first, then upper, then lower jaw, so the lower jaw image ends up on top.
        if (m_UpperJawSegmentationImage == null) {
            m_UpperJawSegmentationImage = segmentationController_.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_UpperJawSegmentationImage != null) {
            paintJawSegmentationOverlayImage(g2, m_UpperJawSegmentationImage);
        }
        if (m_LowerJawSegmentationImage == null) {
            m_LowerJawSegmentationImage = segmentationController_.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir, h, m_HDir, d, m_Slice);
        }
        if (m_LowerJawSegmentationImage != null) {
            paintJawSegmentationOverlayImage(g2, m_LowerJawSegmentationImage);
        }

    }

    private void paintJawSegmentationOverlayImage(Graphics2D g2, BufferedImage bufferedImage) {
        if (bufferedImage != null) {
            // The cut image is rescaled by m_ScaleFactor on every paint and placed at the current
            // offsets.
            BufferedImage img = ImageTools.scaleImage(bufferedImage, m_ScaleFactor, 1);
            g2.drawImage(img, m_Xoffset, m_Yoffset, null);
        }
    }

    private void paintJawTrackingMarkers(Graphics2D g2) {
        // Lower markers are drawn before upper ones, and the color of the last set drawn stays on
        // g2.
        if (m_LowerJawTrackingMarkerPoints != null) {
            g2.setColor(m_LowerJawTrackingMarkerPoints.getColor());
            for (Point3d p : m_LowerJawTrackingMarkerPoints.getMarkers())
                paintMarkerPoint(g2, p, false);
        }
        if (m_UpperJawTrackingMarkerPoints != null) {
            g2.setColor(m_UpperJawTrackingMarkerPoints.getColor());
            for (Point3d p : m_UpperJawTrackingMarkerPoints.getMarkers())
                paintMarkerPoint(g2, p, false);
        }
    }

    /**
     * Returns {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2}: a destination rectangle in the panel and a
     * source rectangle in m_Image. A negative offset on an axis keeps the whole image area inside
     * BORDER as destination and the sub-image window as source; an offset of zero or more places
     * the zoomed image at the offset and uses the whole image as source.
     */
    private int[] calculateScaleCoords() {
        Dimension size = m_Painter.getSize();
        int m_ImageAreaWidth = size.width - 2 * BORDER;
        int m_ImageAreaHeight = size.height - 2 * BORDER;
        int m_ZoomedImageWidth = (int) (m_ScaleFactor * m_Image.getWidth());
        int m_ZoomedImageHeight = (int) (m_ScaleFactor * m_Image.getHeight());
        int dx1 = BORDER;
        int dy1 = BORDER;
        int dx2 = m_ImageAreaWidth;
        int dy2 = m_ImageAreaHeight;
        int sx1 = m_SubImageXOff;
        int sy1 = m_SubImageYOff;
        int sx2 = m_SubImageXOff + m_SubImageWidth;
        int sy2 = m_SubImageYOff + m_SubImageHeight;
        // For example, with m_Xoffset = 10 and a zoomed width of 500, dx1 = 10 + BORDER, dx2 =
        // 510, sx1 = 0 and sx2 = image width - 1.
        if (m_Xoffset >= 0) {
            dx1 = m_Xoffset + BORDER;
            dx2 = m_Xoffset + m_ZoomedImageWidth;
            sx1 = 0;
            sx2 = m_Image.getWidth() - 1;
        }
        if (m_Yoffset >= 0) {
            dy1 = m_Yoffset + BORDER;
            dy2 = m_Yoffset + m_ZoomedImageHeight;
            sy1 = 0;
            sy2 = m_Image.getHeight() - 1;
        }
        int coords[] = {dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2};
        return coords;
    }

    @Override
    public Object[] getOrientationInfo() {
        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        int d = m_Orientation.getSize(m_Dir);
        Vector3d uwv = m_Orientation.getWidthVec(m_Dir);
        Vector3d uhv = m_Orientation.getHeightVec(m_Dir);
        Vector3d udv = m_Orientation.getBaseVec(m_Dir);
        RxVector3 uw = new RxVector3(uwv.x, uwv.y, uwv.z);
        RxVector3 uh = new RxVector3(uhv.x, uhv.y, uhv.z);
        RxVector3 ud = new RxVector3(udv.x, udv.y, udv.z);
        // Width and height vectors take the sign of m_WDir and m_HDir; the base vector keeps its
        // sign.
        uw = uw.scale(m_WDir);
        uh = uh.scale(m_HDir);
        RxVector3 uc = new RxVector3(m_Orientation.getCenter(m_Dir));
        // From the center, move back half the size along each axis to the volume corner, then
        // forward m_Slice along the base vector. With axis-aligned unit vectors, center
        // (100,100,100), sizes 200 and slice 50, the result is (0,0,50).
        uc = uc.add(uw.scale(w * -0.5)).add(uh.scale(h * -0.5)).add(ud.scale(d * -0.5));
        uc = uc.add(ud.scale(m_Slice));
        return new Object[]{m_Orientation, m_Dir, new Integer(m_WDir), new Integer(m_HDir), uc};
    }

    @Override
    public void paintScale(Graphics2D g, double scale, boolean print, boolean color) {
        // No scales are painted in action mode 30; otherwise both scales use the regen offsets.
        if (m_CurrentActionMode == 30) return;
        paintScaleX(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
        paintScaleY(g, 0, regenXoffset, regenYoffset, 0, scale, color, 0, print);
    }

}
