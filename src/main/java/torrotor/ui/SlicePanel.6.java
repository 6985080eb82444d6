/*
 * Draws one slice of a 3D volume with its interactive overlays, and turns mouse movement over it
 * into voxel coordinates, an HU readout and hover state for several action modes. handleMouseMove
 * recomputes shared fields on each move: crop drag and resize flags with their anchor, the
 * selected segmentation corners, the hovered tracking marker and the cursor voxel. paintOverlay
 * reads those fields on the next repaint. paintPanel draws the base slice image, optionally
 * through a transparency lookup, then hands over to the superclass. paintOverlay then stacks the
 * scale, the overlay for the current mode, segmentation results, markers, accessories, ceph
 * points, cursors and labels in a fixed order.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import torrotor.module.LevelSetSegmentation;
import torrotor.panoramic.tools.UserActionAdapter;

import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.types_3d.Constant3D;

/**
 * Scale factor, offsets, slice index, flip directions, action mode and painter are inherited
 * fields; this class only reads and updates them.
 */
public class SlicePanel extends AbstractSlicePanel {

    /**
     * Crop rectangle in image-local pixels; its screen position adds m_Xoffset and m_Yoffset, and
     * its outline spans m_CropW - 1 by m_CropH - 1 pixels.
     */
    private double m_CropOriginX;
    private double m_CropOriginY;
    private double m_CropH;
    private double m_CropW;
    /**
     * Starts false; the four-corner segmentation area is drawn in mode 31 only while this is set.
     */
    private boolean m_JawSegmentationMode = false;

    /**
     * Mouse position with BORDER removed, used as the centre of the brush and limit circles in
     * paintOverlay.
     */
    protected Point m_CurrentMousePos = new Point(0, 0);

    private Markers2D m_UpperJawTrackingMarkerPoints;
    private Markers2D m_LowerJawTrackingMarkerPoints;
    /**
     * Nearest tracking marker under the cursor in mode 21, or null when none lies within the pick
     * radius.
     */
    private Point3d m_JTMarkerBeingPointed = null;

    private Color m_JawLimitCircleColor = new Color(153, 52, 55);
    private Color m_ToothSegmentationCircleColor = new Color(153, 0, 153);

    /**
     * Rounded coordinates before the orientation rotation, while m_CurrX/Y/Z hold the rotated
     * ones.
     */
    private int m_CoordX, m_CoordY, m_CoordZ; // Voxel coordinates
    /**
     * m_CropDrag means the cursor is well inside the rectangle; m_CropResize means it is on a
     * corner handle. m_CropResizeX/Y hold the hover position for a drag, or the screen position of
     * the opposite, fixed corner for a resize.
     */
    boolean m_CropResize, m_CropDrag;
    double m_CropResizeX, m_CropResizeY;

    /**
     * Undoes the flips in scaled screen space before dividing by the scale. For example, with
     * scale 2, width 256 and m_WDir < 0, x = 100 becomes 512 - 100 = 412, then 206.
     */
    private void changeRefSlices(Point pnt) {
        Point p = new Point(pnt.x, pnt.y);
        if (m_WDir < 0) {
            p.x = (int) (m_Width * m_ScaleFactor) - pnt.x;
        }

        if (m_HDir < 0) {
            p.y = (int) (m_Height * m_ScaleFactor) - pnt.y;
        }

        p.x = (int) (p.x / m_ScaleFactor);
        p.y = (int) (p.y / m_ScaleFactor);
        changeRefSlicesRaw(p);
    }

    /**
     * Runs on every mouse move: it updates hover state for the current mode, then the cursor voxel
     * and HU, and repaints only when no button is held.
     */
    @Override
    public void handleMouseMove(UserActionAdapter e) {
        super.handleMouseMove(e);

        Point pnt = e.getPoint();
        m_CurrentMousePos = new Point(pnt.x - BORDER, pnt.y - BORDER);
        // Cleared on every move, so drag or resize state from an earlier hover never outlives
        // leaving the rectangle or its handles.
        m_CropResize = false;
        m_CropDrag = false;

        if (m_CurrentActionMode == 11) {
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // px, py is the top-left of the 5x5 handle squares that paintOverlay draws at an
            // offset of -2; each corner hit box spans plus or minus 5 around that point.
            double px = m_CropOriginX + m_Xoffset - 2, py = m_CropOriginY + m_Yoffset - 2;

            // Interior test: the cursor must be more than 5 px inside every edge. For px = 10 and
            // width 100, x must lie between 15 and 104. The early return skips the corner checks.
            if (pnt.x > px + 5 && pnt.y > py + 5
                    && pnt.x < px + m_CropW - 1 - 5
                    && pnt.y < py + m_CropH - 1 - 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                m_CropDrag = true;
                m_CropResizeX = pnt.x;
                m_CropResizeY = pnt.y;
                return;
            }

            // Check top-left
            if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }

            // Check bottom-right
            px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;

            if (pnt.x >= px - 5 && pnt.x <= px + 5 && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            // Check bottom-left
            px = m_CropOriginX + m_Xoffset - 2;
            py = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;

            if (pnt.x >= px - 5 && pnt.x <= px + 5
                    && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            // Check top-right
            px = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            py = m_CropOriginY + m_Yoffset - 2;

            if (pnt.x >= px - 5 && pnt.x <= px + 5
                    && pnt.y >= py - 5 && pnt.y <= py + 5) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }
        } else if (m_CurrentActionMode == 31) {
            // Corner picking needs all four segmentation corners.
            if (segmentationP1_ == null
                    || segmentationP2_ == null
                    || segmentationP3_ == null
                    || segmentationP4_ == null) {
                return;
            }
            Point3d p1 = new Point3d();
            Point3d p2 = new Point3d();
            Point3d p3 = new Point3d();
            Point3d p4 = new Point3d();

            // Corners are projected to the slice and scaled to screen pixels. If a projection
            // throws, the trace is printed and the remaining points stay at (0,0,0).
            try {
                p1 = projectVoxelPointToScreen(segmentationP1_);
                p2 = projectVoxelPointToScreen(segmentationP2_);
                p3 = projectVoxelPointToScreen(segmentationP3_);
                p4 = projectVoxelPointToScreen(segmentationP4_);
                p1.scale(m_ScaleFactor);
                p2.scale(m_ScaleFactor);
                p3.scale(m_ScaleFactor);
                p4.scale(m_ScaleFactor);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Selection is rebuilt from scratch on every move.
            p1Selected_ = false;
            p2Selected_ = false;
            p3Selected_ = false;
            p4Selected_ = false;

            // With Ctrl held, all four corners are selected together by a single test against p1
            // and p3. Otherwise the first corner, in order p1 to p4, whose 7x7 area contains the
            // cursor wins; that area matches the square drawn by paintCropArea.
            if (e.isControlDown()) {
                if (pnt.x > p1.x && pnt.x < p3.x && pnt.y > p1.y && pnt.y > p3.y) {
                    p1Selected_ = true;
                    p2Selected_ = true;
                    p3Selected_ = true;
                    p4Selected_ = true;
                }
            } else if (pnt.x > p1.x - 4 && pnt.y > p1.y - 4 && pnt.x < p1.x + 4 && pnt.y < p1.y + 4) {
                p1Selected_ = true;
            } else if (pnt.x > p2.x - 4 && pnt.y > p2.y - 4 && pnt.x < p2.x + 4 && pnt.y < p2.y + 4) {
                p2Selected_ = true;
            } else if (pnt.x > p3.x - 4 && pnt.y > p3.y - 4 && pnt.x < p3.x + 4 && pnt.y < p3.y + 4) {
                p3Selected_ = true;
            } else if (pnt.x > p4.x - 4 && pnt.y > p4.y - 4 && pnt.x < p4.x + 4 && pnt.y < p4.y + 4) {
                p4Selected_ = true;
            }

            // Repaints so that the highlighted handle colour follows the cursor.
            m_Painter.repaint();
        } else if (m_CurrentActionMode == 21) {

            ArrayList<Point3d> markers = new ArrayList<>();

            if (m_LowerJawTrackingMarkerPoints != null) {
                // Markers of both jaws are searched together, lower jaw first.
                markers.addAll(m_LowerJawTrackingMarkerPoints.getMarkers());
            }
            if (m_UpperJawTrackingMarkerPoints != null) {
                markers.addAll(m_UpperJawTrackingMarkerPoints.getMarkers());
            }

            if (markers.size() > 0) {
                Point3d voxel = null;

                try {
                    voxel = mapPointFromScreenToVoxel(e.getPoint());
                } catch (Exception e1) {
                    RxLogWriter.LOG.error(e1);
                }
                if (voxel != null) {
                    // Converts a 5.875 mm pick radius into voxels; at a pixel size of 0.25 mm this
                    // gives 23.5 voxels.
                    float radiusInVoxels = (float)(5.875 / m_PixelSize_mm);

                    // Reset only when the mapping succeeded; if it throws, the previous hovered
                    // marker is kept.
                    m_JTMarkerBeingPointed = null;
                    double minDist = Double.MAX_VALUE;

                    // Pick the nearest marker within the radius
                    for (Point3d marker : markers) {
                        double distance = marker.distance(voxel);
                        // Strict comparisons, so on equal distances the marker found first stays
                        // picked.
                        if (distance < radiusInVoxels && distance < minDist) {
                            m_JTMarkerBeingPointed = marker;
                            minDist = distance;
                        }
                    }

                    if (m_JTMarkerBeingPointed != null) {
                        RxLogWriter.LOG.debug("Coordinates of sphere pointed in voxels:");
                        RxLogWriter.LOG.debug("x = " + m_JTMarkerBeingPointed.getX());
                        RxLogWriter.LOG.debug("y = " + m_JTMarkerBeingPointed.getY());
                        RxLogWriter.LOG.debug("z = " + m_JTMarkerBeingPointed.getZ());
                    }
                }
            }
        }
        // Screen to image pixels: subtract the offset, then divide by the scale. With offset 20
        // and scale 2, x = 120 gives 50.
        int x = (int) ((pnt.x - m_Xoffset) / m_ScaleFactor),
                y = (int) ((pnt.y - m_Yoffset) / m_ScaleFactor);
        // Points off the image stop here, except in mode 22, where outside positions still update
        // the coordinates and HU.
        if ((x < 0 || x > m_Width || y < 0 || y > m_Height) && m_CurrentActionMode != 22) {
            return;
        }

        // Here the flips mirror within unscaled image pixels, whereas changeRefSlices mirrors
        // before scaling.
        if (m_WDir < 0) {
            x = m_Width - x;
        }
        if (m_HDir < 0) {
            y = m_Height - y;
        }

        // The slice index fills the axis normal to the view. On a sagittal view, for example, X is
        // the slice, Y comes from screen x and Z from screen y.
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            m_CurrX = m_Slice;
            m_CurrY = x;
            m_CurrZ = y;
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            m_CurrX = x;
            m_CurrY = m_Slice;
            m_CurrZ = y;
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            m_CurrX = x;
            m_CurrY = y;
            m_CurrZ = m_Slice;
        }

        // The cursor point in the coordinate system of MPR view
        Point3d cursorPoint = new Point3d(m_CurrX, m_CurrY, m_CurrZ);
        // Adding 0.5 before the cast rounds non-negative coordinates half up.
        m_CoordX = (int) (cursorPoint.x + 0.5);
        m_CoordY = (int) (cursorPoint.y + 0.5);
        m_CoordZ = (int) (cursorPoint.z + 0.5);

        // Rotates into the coordinate system used for the HU lookup, so m_CurrX/Y/Z differ from
        // m_CoordX/Y/Z whenever the orientation is rotated.
        cursorPoint = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(cursorPoint);

        m_CurrX = (int) (cursorPoint.x + 0.5);
        m_CurrY = (int) (cursorPoint.y + 0.5);
        m_CurrZ = (int) (cursorPoint.z + 0.5);
        try {
            // On failure the error is logged and m_HU keeps its previous value.
            m_HU = m_ImageController.getHU3x3(cursorPoint, m_Dir);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }

        // Skips repainting during a drag with either button or while regeneration runs.
        if (!e.isLeftDown() && !e.isRightDown() && !m_RegenerateRunning) {
            m_Painter.repaint();
        }
    }

    public int getSlice() {
        return m_Slice;
    }

    /**
     * Skipped when the painter is hidden, unless this is an MPR view; nothing is drawn until an
     * image exists and generation state holds.
     */
    @Override
    public void paintPanel(Graphics g) {
        if (!m_Painter.isShowing() && !isMPR()) {
            return;
        }

        if (m_Image != null && isGenerationState()) {
            Graphics2D g2 = (Graphics2D) g;
            // Goes through the transparency lookup only when the cube id is positive, image 1 is
            // available and the painter is transparent. In either branch, quickshot mode draws the
            // inverted image instead.
            if (m_CubeId > 0 && m_ImageController.imageAvailable(1)
                    && m_Painter.isCubeTransparent()) {
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
                        : ImageTools.createTransparentImage(m_Image, m_ImageController.getTransparency(),
                        m_ImageController.getMinThreshold(), m_ImageController.getRGBLookupTable(),
                        m_ImageController.getComparePseudoPoints(), m_ImageController.getComparePseudoColors()),
                        0, 0, null);
            } else {
                g2.drawImage(m_Quickshot ? ImageTools.invertImage(m_Image)
                        : m_Image, 0, 0, null);
            }
            // Called after the image so the superclass drawing lies on top of it.
            super.paintPanel(g);
        }
    }

    /**
     * Looks up a voxel in a volume stored as one row-major plane per z, indexed [z][y * xs + x];
     * any positive value counts as inside.
     */
    public boolean isInside(short[][] binaryImage, int xs, int ys, int zs, Vector3d p) {
        // points outside the volume count as outside
        if (p.x < 0 || p.y < 0 || p.z < 0 || p.x >= xs - 1 || p.y >= ys - 1 || p.z >= zs - 1) {
            return false;
        }

        int x_int = (int) (p.x + 0.5);
        int y_int = (int) (p.y + 0.5);
        int z_int = (int) (p.z + 0.5);

        int ix = xs * y_int + x_int;

        if (binaryImage[z_int][ix] > 0) {
            return true;
        }

        return false;
    }

    /**
     * Paints the segmentation as a translucent tint over a screen region. Only three screen points
     * are mapped to voxels; every other pixel position is extrapolated as corner + x * xStride + y
     * * yStride.
     */
    public void rasterizeLevelSetSegmentationPhiVolume(Graphics g, LevelSetSegmentation lss, int xOffset, int yOffset, int xSize, int ySize, int R, int G, int B) {
        try {
            BufferedImage i = new BufferedImage(xSize, ySize, BufferedImage.TYPE_INT_ARGB);
            // Writes straight into the ARGB backing array, one int per pixel in row-major order,
            // so ix advances in step with x and y. Untouched pixels stay fully transparent.
            int[] pixels = ((DataBufferInt) i.getRaster().getDataBuffer()).getData();
            Vector3d corner = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset)));
            Vector3d xStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset+1, yOffset)));
            xStride.sub(corner);
            Vector3d yStride = new Vector3d(mapPointFromScreenToVoxel(new Point(xOffset, yOffset+1)));
            yStride.sub(corner);

            int ix = 0;
            // Alpha 110 lets the slice show through the tint.
            int c = new Color(R, G, B, 110).getRGB();

            for (int y = 0; y < ySize; y++) {
                // Each row restarts from the corner, so the additions of xStride accumulate only
                // within one row.
                Vector3d pos = new Vector3d(yStride);
                pos.scale(y);
                pos.add(corner);

                for (int x = 0; x < xSize; x++) {
                    if (lss.isInside(pos)) {
                        pixels[ix] = c;
                    }
                    pos.add(xStride);
                    ix++;
                }
            }

            g.drawImage(i, xOffset, yOffset, null);
        } catch (Exception e) {
            // ignore errors
        }
    }

    /**
     * Sets antialiasing first so that every overlay below is smoothed.
     */
    @Override
    public void paintOverlay(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        paintScale(g2, regenScaleFactor, false, true);

        // draw brush
        if (m_CurrentActionMode == 24 && m_ActionController.getLevelSetSegmentationController() != null && m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation() != null) {

            rasterizeLevelSetSegmentationPhiVolume(g, m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation(), 0, 0, m_Painter.getWidth(), m_Painter.getHeight(), 255, 51, 255);

            // The circle replaces the mouse pointer and is drawn only while the pointer is hidden
            // over the panel. The radius is converted to screen pixels using the scale factor and
            // the pixel size in mm.
            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_ToothSegmentationCircleColor);
                double r = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor) * m_ScaleFactor / m_ImageController.getPixelSizeMM();

                g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
            }

        } else if (m_CurrentActionMode == 22) {
            // Same rule: the jaw limiting circle shows only while the pointer is hidden over the
            // panel.
            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_JawLimitCircleColor);
                double r = m_ActionController.getJawSegmentationLimitingRadius(m_ScaleFactor);
                g.drawOval((int) (m_CurrentMousePos.x - r), (int) (m_CurrentMousePos.y - r), (int) (2 * r), (int) (2 * r));
            }
        } else if (m_CurrentActionMode == 11) {
            // Translucent black bands darken the area above, below, left and right of the crop
            // rectangle. The side bands start one pixel higher and cover the crop height plus one.
            g.setColor(new Color(0, 0, 0, 50));
            g.fillRect(m_Xoffset, m_Yoffset, m_Painter.getWidth(), (int) (m_CropOriginY - m_Yoffset));
            g.fillRect(m_Xoffset, (int) (m_CropOriginY + m_Yoffset + m_CropH), m_Painter.getWidth(), (int) (m_Painter.getHeight()
                    - (m_CropOriginY + m_Yoffset + m_CropH)));

            g.fillRect(0, (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_CropOriginX + m_Xoffset), (int) m_CropH + 1);

            g.fillRect((int) (m_CropOriginX + m_Xoffset + m_CropW), (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_Painter.getWidth()
                    - (m_CropOriginX + m_Xoffset + m_CropW)), (int) m_CropH + 1);

            // Faint guide lines extend each crop edge across the whole panel, but only for a
            // rectangle of positive size.
            if (m_CropW > 0 && m_CropH > 0) {
                g.setColor(new Color(255, 255, 255, 40));
                g.drawLine((int) (m_CropOriginX + m_Xoffset), 0,
                        (int) (m_CropOriginX + m_Xoffset), m_Painter.getHeight());
                g.drawLine((int) (m_CropOriginX + m_Xoffset + m_CropW - 1), 0,
                        (int) (m_CropOriginX + m_Xoffset + m_CropW - 1), m_Painter.getHeight());

                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset), m_Painter.getWidth(),
                        (int) (m_CropOriginY + m_Yoffset));
                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset + m_CropH - 1), m_Painter.getWidth(),
                        (int) (m_CropOriginY + m_Yoffset + m_CropH - 1));
            }

            g.setColor(Color.WHITE);
            g.drawRect((int) (m_CropOriginX + m_Xoffset), (int) (m_CropOriginY + m_Yoffset), (int) (m_CropW - 1), (int) (m_CropH - 1));

            // Gray 5x5 handles are centred on the four corners, matching the hit boxes tested in
            // handleMouseMove.
            g.setColor(Color.GRAY);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2), (int) (m_CropOriginY + m_Yoffset - 2), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1), 5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1), (int) (m_CropOriginY + m_Yoffset - 2),
                    5, 5);
        } else if (m_CurrentActionMode == 31 && m_JawSegmentationMode) {
            paintSegmentationCropArea(g);
        }

        // These layers are drawn in every mode, on top of the mode-specific overlay.
        paintJawSegmentationResults(g2);
        paintJawTrackingMarkers(g2);

        paintAccessories(g2, regenXoffset, regenYoffset, false, true);

        paintAirwaysOverlay(g2);

        paintCephPoints(g2);
        paintCephAnalysisPlaneProjections(g2);

        Stroke old_stroke = g2.getStroke();
        // Cursors get a thin 0.5 stroke; the previous stroke is restored afterwards so that later
        // drawing is unaffected.
        g2.setStroke(new BasicStroke(0.5f));
        paintCursors(g2, regenScaleFactor, regenXoffset, regenYoffset, false, true, null);
        g2.setStroke(old_stroke);

        // Orientation labels are inset 19 px from the right edge.
        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());

        if (!m_ClearView && m_ShowTitle) {
            CubeOrientation.paintTitleText(g, m_Title, 13, 22, m_Color);
        }
    }

    /**
     * Uses the same projection and scaling as handleMouseMove, so the drawn handles line up with
     * the hit areas there.
     */
    protected void paintSegmentationCropArea(Graphics g) {
        if (segmentationP1_ == null
                || segmentationP2_ == null
                || segmentationP3_ == null
                || segmentationP4_ == null) {
            return;
        }

        Point3d p1 = new Point3d();
        Point3d p2 = new Point3d();
        Point3d p3 = new Point3d();
        Point3d p4 = new Point3d();

        try {
            p1 = projectVoxelPointToScreen(segmentationP1_);
            p2 = projectVoxelPointToScreen(segmentationP2_);
            p3 = projectVoxelPointToScreen(segmentationP3_);
            p4 = projectVoxelPointToScreen(segmentationP4_);

            p1.scale(m_ScaleFactor);
            p2.scale(m_ScaleFactor);
            p3.scale(m_ScaleFactor);
            p4.scale(m_ScaleFactor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        g.setColor(new Color(255, 255, 255, 40));
        // The outline runs p1, p2, p4, p3, so p1 and p4 are opposite corners, as are p2 and p3.
        g.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
        g.drawLine((int) p2.x, (int) p2.y, (int) p4.x, (int) p4.y);
        g.drawLine((int) p4.x, (int) p4.y, (int) p3.x, (int) p3.y);
        g.drawLine((int) p3.x, (int) p3.y, (int) p1.x, (int) p1.y);

        paintCropArea(g, p1, p1Selected_);
        paintCropArea(g, p2, p2Selected_);
        paintCropArea(g, p3, p3Selected_);
        paintCropArea(g, p4, p4Selected_);
    }

    /**
     * Draws a 7x7 square centred on p, white when selected and gray otherwise.
     */
    protected void paintCropArea(Graphics g, Point3d p, boolean selected) {
        if (selected) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(Color.GRAY);
        }
        g.fillRect((int) (p.x - 3), (int) (p.y - 3), 7, 7);
    }

    /**
     * Draws each landmark with its own name and colour at its transformed voxel position, and only
     * when ceph points are enabled and a container exists.
     */
    protected void paintCephPoints(Graphics2D g2) {
        if (m_ActionController.getShowCephPoints() && m_cephContainer != null) {
            // only execute the for loop, if it is needed i.e. if we do show the points
            m_cephContainer.getAnatomicLandmarksAsTransformedVoxelPoints().forEach( ( (landmark, point) -> {
                paintCephPoint(g2, point, landmark.getName(), landmark.getColor());
            }));
        }
    }

}
