/*
 * Keeps a 2D slice view's overlays in step with jaw-tracking and jaw-segmentation model changes.
 * modelChangePerformed first passes every event to the base class, then, only in generation state,
 * branches on the event ID, casts the event source to the controller that raised it and pulls
 * marker points, cut images or a plane projection for the current m_Dir, m_Orientation and
 * m_Slice. Most branches end in m_Painter.repaint(); some return early so the shared repaint check
 * at the end is skipped. The setDefaultSize variants reread the slice extents from m_Orientation
 * and reset zoom, and updateSegmentationCroppedVoume turns the controller's cropped box into four
 * corner points in the module's plane.
 */
package torrotor.ui;
import java.awt.image.BufferedImage;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.segmentation.JawSegmentationController;
import sellemex.types_3d.Constant3D;

public class SlicePanel extends AbstractSlicePanel {

    /**
     * Chooses the branch for IDs 20 and 23: true rebuilds the segmentation cut images from the
     * event source, false refreshes tracking markers and the plane projection instead.
     */
    private boolean m_JawSegmentationMode = false;

    /**
     * Voxel-space marker points taken from the tracking controller on ID 15, and on ID 20 when not
     * in segmentation mode.
     */
    private Markers2D m_UpperJawTrackingMarkerPoints;
    private Markers2D m_LowerJawTrackingMarkerPoints;

    /**
     * Cut images for the current slice plane; each is replaced whole whenever its branch runs,
     * never edited in place.
     */
    private BufferedImage m_JawSegmentationLimitingImage;
    private BufferedImage m_UpperJawSegmentationImage;
    private BufferedImage m_LowerJawSegmentationImage;

    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        super.modelChangePerformed(event);
        int id = event.getID();
        // Outside generation state the event reaches only the base class and nothing here is
        // recomputed or repainted.
        if (isGenerationState()) {
            if (id == 15) {
                // The cast assumes ID 15 always comes from a JawTrackingController; any other
                // source throws ClassCastException.
                JawTrackingController controller = (JawTrackingController) event.getSource();
                m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPointsInVoxels();
                m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPointsInVoxels();

            } else if (id == 16) {
                // A null module key is treated as addressed to every module; an event for another
                // module skips this block and is repainted by the shared check at the end.
                String moduleKey = ((ModelChangeEvent3D) event).getModuleKey();
                // testen ob Model Change Ereignis zum aktuellen Modul gehoert
                if ((moduleKey == null) || m_ModuleKey.equals(moduleKey)) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    // Mode 31 only recomputes the crop corner points, modes 27 and 22 only the
                    // limiting image; any other mode just repaints.
                    if (m_CurrentActionMode == 31) {
                        updateSegmentationCroppedVoume(controller);
                    } else if ((m_CurrentActionMode == 27) ||
                            (m_CurrentActionMode == 22)) {
                        // w and h are the volume extents along the slice's width and height
                        // directions and d the extent along m_Dir, so together with m_WDir, m_HDir
                        // and m_Slice the controller cuts exactly the plane this panel shows.
                        int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                        int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                        int d = m_Orientation.getSize(m_Dir);
                        m_JawSegmentationLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir,
                                h, m_HDir, d, m_Slice);
                    }
                    m_Painter.repaint();
                    // das globale repaint darf nicht mehr ausgefuehrt werden, darum return
                    return;
                }
            } else if (id == 20) {
                if (m_JawSegmentationMode) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d = m_Orientation.getSize(m_Dir);
                    // Last, Ober und Untenkiefer aktualisieren
                    m_JawSegmentationLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w, m_WDir, h,
                            m_HDir, d, m_Slice);
                    // Upper and lower images are cut with the same arguments as the limiting image
                    // so all three overlays line up pixel for pixel.
                    m_UpperJawSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    m_LowerJawSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                } else {
                    // This path reads the JTController_ field rather than the event source, so it
                    // works whatever object raised the event.
                    m_UpperJawTrackingMarkerPoints = JTController_.getUpperTrackingCenterPointsInVoxels();
                    m_LowerJawTrackingMarkerPoints = JTController_.getLowerTrackingCenterPointsInVoxels();
                    // A true state clears the projection while the change is in progress; only a
                    // false state recomputes it from segmentationController_.
                    boolean changeOn = event.getState();
                    if (changeOn) {
                        m_SegmentedJaws = null;
                    } else {
                        // am Ende der Veraenderung die Projektion neu berechnen
                        m_SegmentedJaws = segmentationController_.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                    }
                }
            } else if (id == 23) {
                if (m_JawSegmentationMode) {
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    // Ober und Untenkiefer aktualisieren
                    int w = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d = m_Orientation.getSize(m_Dir);
                    m_UpperJawSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    m_LowerJawSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation, w, m_WDir,
                            h, m_HDir, d, m_Slice);
                    // das globale Zeichnen darf nicht ausgefuehrt werden
                    m_Painter.repaint();
                    // und raus hier...
                    return;
                } else {
                    // Outside segmentation mode ID 23 rebuilds only the projection and falls
                    // through to the shared repaint.
                    JawSegmentationController controller = (JawSegmentationController) event.getSource();
                    m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                }
            } else if (id == 27) {
                JawSegmentationController controller = (JawSegmentationController) event.getSource();
                m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
            }

            // ID 20 never repaints from here, and neither does 12; every other ID that gets this
            // far does.
            if ((event.getID() != 12)
                    && (event.getID() != 20)) {
                m_Painter.repaint();
            }
        }
    }

    private void updateSegmentationCroppedVoume(JawSegmentationController controller_) {
        // The array is read as min x, y, z followed by max x, y, z, so it must hold at least six
        // values.
        double[] segmentationLimits = controller_.getCroppedVolume();
        double segmentationMinX = segmentationLimits[0];
        double segmentationMinY = segmentationLimits[1];
        double segmentationMinZ = segmentationLimits[2];
        double segmentationMaxX = segmentationLimits[3];
        double segmentationMaxY = segmentationLimits[4];
        double segmentationMaxZ = segmentationLimits[5];
        // New points each call; the coordinate along the module's normal axis stays 0. For an
        // axial module with x 10..50 and y 20..80 the corners become (10,20), (10,80), (50,20) and
        // (50,80). If the key matches no module all four stay at the origin.
        segmentationP1_ = new Point3d();
        segmentationP2_ = new Point3d();
        segmentationP3_ = new Point3d();
        segmentationP4_ = new Point3d();

        if (Constant3D.sagittalModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.y = segmentationMinY;
            segmentationP1_.z = segmentationMinZ;
            // zweiter Punkt
            segmentationP2_.y = segmentationMinY;
            segmentationP2_.z = segmentationMaxZ;
            // dritter Punkt
            segmentationP3_.y = segmentationMaxY;
            segmentationP3_.z = segmentationMinZ;
            // vierter Punkt
            segmentationP4_.y = segmentationMaxY;
            segmentationP4_.z = segmentationMaxZ;
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.x = segmentationMinX;
            segmentationP1_.z = segmentationMinZ;
            // zweiter Punkt
            segmentationP2_.x = segmentationMinX;
            segmentationP2_.z = segmentationMaxZ;
            // dritter Punkt
            segmentationP3_.x = segmentationMaxX;
            segmentationP3_.z = segmentationMinZ;
            // vierter Punkt
            segmentationP4_.x = segmentationMaxX;
            segmentationP4_.z = segmentationMaxZ;
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            // erster Punkt
            segmentationP1_.x = segmentationMinX;
            segmentationP1_.y = segmentationMinY;
            // zweiter Punkt
            segmentationP2_.x = segmentationMinX;
            segmentationP2_.y = segmentationMaxY;
            // dritter Punkt
            segmentationP3_.x = segmentationMaxX;
            segmentationP3_.y = segmentationMinY;
            // vierter Punkt
            segmentationP4_.x = segmentationMaxX;
            segmentationP4_.y = segmentationMaxY;
        }
    }

    // Achse in Breitenrichtung des aktuellen Moduls
    private String getWidthModule() {
        // X gives width Y and height Z, Y gives X and Z, Z gives X and Y; any other key returns
        // null, and a null m_ModuleKey throws.
        if (m_ModuleKey.equals("X"))
        {
            return "Y";
        } else if (m_ModuleKey.equals("Y"))
        {
            return "X";
        } else if (m_ModuleKey.equals("Z"))
        {
            return "X";
        }
        return null;
    }

    // Achse in Hoehenrichtung des aktuellen Moduls
    private String getHeightModule() {
        if (m_ModuleKey.equals("X"))
        {
            return "Z";
        } else if (m_ModuleKey.equals("Y"))
        {
            return "Z";
        } else if (m_ModuleKey.equals("Z"))
        {
            return "Y";
        }
        return null;
    }

    public void setDefaultSize() {
        // A zero width means the orientation has no sizes yet; the early return leaves height,
        // depth, zoom and slice at their old values.
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        if (m_Width == 0)
        // noch nicht gesetzt
        {
            return;
        }
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        m_ZoomFactor = 1.0;
        // Integer division picks the middle slice, rounding down: depth 101 gives slice 50.
        m_Slice = m_Depth / 2;
        setScale();
    }

    /**
     * Aktualisiert die Masse des Moduls und setzt den Zoom zurueck.
     *
     * @param keepslice true, wenn die aktuelle Schicht beibehalten werden soll
     * @return Ergebnis von setScale()
     */
    public boolean setDefaultSize(boolean keepslice) {
        // Masse des Moduls holen
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        // Unlike the no-argument variant there is no zero-width check, so all three extents are
        // always overwritten.
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        if (!keepslice) {
            // Goes through setSlice rather than assigning m_Slice, unlike the no-argument variant.
            setSlice(m_Depth / 2);
        }
        m_ZoomFactor = 1.0;
        return setScale();
    }


    private boolean isToothSegmentationMode(UserActionAdapter e) {
        // True only in mode 24 while control is not held; holding control turns the same mode's
        // action into a non-tooth-segmentation one.
        if ((m_CurrentActionMode == 24) && !e.isControlDown()) {
            return true;
        }
        return false;
    }

}
