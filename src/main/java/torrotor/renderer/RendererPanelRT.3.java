/*
 * Relays display settings, view angles, thresholds, lookup tables, volumes and surface overlays to
 * a ray-tracing panel and a cube renderer. Most setters change state on m_RayTracingPanel, then
 * raise one of its dirty flags and usually call update(). The flags are m_NeedToTrace for a full
 * retrace, m_NeedToUpdateJava3D for scene-graph changes and m_NeedToDrawSurface for recolouring.
 * The cube renderer owns overlays and visibility switches, so each toggle changes it first and
 * then marks the ray tracer dirty.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.HierarchyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.RawImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.View3d;

public class RendererPanelRT extends JPanel implements IPrintablePanel, SliceChangeListener, ActionModeChangeListener,
        ModuleChangeListener, AnnotationChangeListener, ImageChangeListener, ModelChangeListener {

  /**
   * Written only by setIsMaximized.
   */
  protected boolean m_IsMaximized;                         // View maximized?

  /**
   * Module key passed to the cube renderer when measurements are toggled.
   */
  private String m_SelectedModule = "E";                  // Active module
  /**
   * Re-applied to the ray tracer on every resetImage, together with the X-ray choice below.
   */
  private boolean m_ShowAnnotationOverlaySelected = true; // Was annotation overlay selected?
  private boolean m_ShowXRayOverlaySelected = true;

  private CubeRenderer m_CubeRenderer;                     // Contains instance of the cube renderer
  public RayTracingPanel m_RayTracingPanel;               // Ray tracer
  /**
   * Lets setCanvasSize add the ray tracer only once; it is set before the add, so a failing add is
   * not retried.
   */
  private boolean m_RayTracingPanelAdded;                  // Ray tracer added to this?
  protected ImageController m_ImageController;                     // Reference to the image controller
  /**
   * Crop state: -1 bounds and a null image mean no crop, the state resetImage restores.
   */
  protected RawImage m_CropRawImage = null;
  protected int m_CropMinX = -1;
  protected int m_CropMinY = -1;
  protected int m_CropMinZ = -1;
  protected int m_CropMaxX = -1;
  protected int m_CropMaxY = -1;
  protected int m_CropMaxZ = -1;
  /**
   * Read by updateOverlays, which leaves out overlays of type 8 while this is true.
   */
  private boolean m_hideProfaces;

  /**
   * Both renderers get the flag, and updateSwitches runs after the attribute is set so the switch
   * reflects the new value; only the Java3D scene is marked dirty, not the traced volume.
   */
  public void onShowVBox(boolean show) {
    m_CubeRenderer.voiBoxAttr.set(show);
    m_RayTracingPanel.setShowVBox(show);
    m_CubeRenderer.updateSwitches();
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  public void onShowProfile(boolean show) {
    m_RayTracingPanel.setShowProfile(show);
    m_CubeRenderer.updateSwitches();
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Perspective changes the projection of the traced image, so a full retrace is flagged rather
   * than a Java3D update.
   */
  public void onShowPerspective(boolean show) {
    m_CubeRenderer.perspectiveAttr.set(show);
    m_RayTracingPanel.m_NeedToTrace = true;
    m_RayTracingPanel.showPerspective(show);
    update();
  }

  public void onShowMeasurements(boolean show) {

    m_CubeRenderer.onShowMeasurements(show, m_SelectedModule);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  public void onShowNerves(boolean show) {
    m_CubeRenderer.onShowNerves(show);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * The same flag also turns interactive controlling on or off in the ray tracer.
   */
  public void onShowImplants(boolean show) {

    m_CubeRenderer.onShowImplants(show);
    m_RayTracingPanel.setAllowControlling(show);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Neither visibility call raises a dirty flag or calls update().
   */
  public void changeOScanVisibility(int id, boolean visible) {
    m_CubeRenderer.changeOScanVisibility(id, visible);
  }

  public void changeToothVisibility(int[] id, boolean visible) {
    m_CubeRenderer.changeToothVisibility(id, visible);
  }

  public void onQuickshot(boolean on) {
    m_RayTracingPanel.onQuickshot(on);
    m_RayTracingPanel.m_NeedToUpdateJava3D = true;
    update();
  }

  /**
   * Only stores the flag and repaints; existing overlays are filtered by it on the next
   * updateOverlays call.
   */
  public void hideProfaces(boolean hide) {
    m_hideProfaces = hide;
    update();
  }

  /**
   * Two passes over the overlays. The first deletes each existing overlay that no model claims,
   * and the scan for a claim stops at the first model flagged for RT update. The second adds new
   * overlays and updates known ones. Example: existing [A, B], models [m1 to A, m2 to C flagged];
   * B is deleted, A is updated, and C is added with m2's flag cleared.
   */
  public void updateOverlays(ArrayList<SurfaceModel> surfaceModels) {
    if (surfaceModels == null) {
      return;
    }
    if (m_CubeRenderer == null) {
      return;
    }
    ArrayList<Overlay> existingOverlays = m_CubeRenderer.getOverlays();
    for (Overlay overlay : existingOverlays) {
      boolean needToRemove = true;
      for (SurfaceModel sm : surfaceModels) {
        if (sm.getNeedsToBeUpdatedOnRT()) {
          break;
        }

        Overlay o = sm.getOverlay();
        if (o == null)
          continue;
        if (overlay.equals(o)) {
          // Overlay type 8 (proface) is dropped while profaces are hidden
          if (m_hideProfaces && sm.getCSurfaceOverlay().getOverlayType() == 8)
            continue;
          needToRemove = false;
          break;
        }

      }
      if (needToRemove) {
        m_CubeRenderer.deleteOverlay(overlay);
      }
    }
    // Re-read after the deletions so the add pass compares against the current list.
    existingOverlays = m_CubeRenderer.getOverlays();
    for (SurfaceModel sm : surfaceModels) {
      boolean needToAdd = true;
      // Hidden profaces are never added or updated here.
      if (m_hideProfaces && sm.getCSurfaceOverlay().getOverlayType() == 8) {
        needToAdd = false;
        continue;
      }
      Overlay overlay = sm.getOverlay();
      if (overlay != null) {
        // A flagged model skips the search, so it is always added as new, and its flag is cleared
        // so the next call treats it normally.
        if (!sm.getNeedsToBeUpdatedOnRT()) {
          for (Overlay o : existingOverlays) {
            if (overlay.equals(o)) {
              needToAdd = false;
              break;
            }
          }
        } else {
          sm.needsToBeUpdatedOnRT(false);
        }
        if (needToAdd) {
          m_CubeRenderer.addOverlay(sm);
        } else {
          m_CubeRenderer.updateOverlay(sm);
        }
      }
    }
    // One Java3D refresh after all adds, updates and deletes.
    updateJava3D();
  }

  /**
   * Overlay must not be null. Types other than 0 and 3 only refresh Java3D, and only when repaint
   * is true. Type 3 turns the faint threshold on and type 0 turns it off, and flipping it forces a
   * retrace. Always returns true.
   */
  public boolean updateSoftTissueOverlay(Overlay overlay, boolean repaint) {
    boolean needtotrace = false;
    if ((overlay.getType() != 0) && (overlay.getType() != 3)) {
      if (repaint) {
        m_RayTracingPanel.m_NeedToUpdateGeometry = false;
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        update();
      }
      return true;
    }

    if (overlay.getType() == 3) {
      if (!m_RayTracingPanel.getThresholdFaint())
        needtotrace = true;
      m_RayTracingPanel.setThresholdFaint(true);
    } else {
      if (m_RayTracingPanel.getThresholdFaint())
        needtotrace = true;
      m_RayTracingPanel.setThresholdFaint(false);
    }

    m_RayTracingPanel.setThresholdColor(overlay.getColor());

    m_RayTracingPanel.setThresholdTransparency(overlay.getTransparency());

    int threshold = overlay.getThreshold();
    // A disabled overlay acts as threshold 0. Example: enabled 0, threshold 500, current
    // threshold2 500 gives 0, which differs, so a fast retrace is requested.
    if (overlay.getEnabled() == 0) {
      threshold = 0;
    }
    if (m_RayTracingPanel.getThreshold2() != threshold) {
      m_RayTracingPanel.setThreshold2(threshold);
      m_RayTracingPanel.m_NeedToTrace = true;
      m_RayTracingPanel.m_FastRendering = true;
    } else {
      // Threshold unchanged: retrace only if the faint mode flipped, but always redraw the surface
      // for the new colour and transparency.
      m_RayTracingPanel.m_NeedToTrace = needtotrace;
      m_RayTracingPanel.m_NeedToDrawSurface = true;
    }
    update();
    return true;
  }

  /**
   * Change view angle, given a front and top view
   *
   * @param left Show left?
   * @param front Show front?
   * @param up Show up?
   */
  public void changeView(boolean left, boolean front, boolean up) {
    // Pan is ±90° for front or back, adjusted 30° toward the chosen side. Example: front and left
    // give -90+30 = -60°, i.e. -π/3 rad; back and left give +60°. Tilt is +30° up or -30° down,
    // and roll is reset to 0.
    double rotation = 0;
    double tilt = 0;

    if (front) {
      rotation += -90;
      if (left) {
        rotation += 30;
      } else {
        rotation += -30;
      }
    } else {
      rotation += 90;
      if (left) {
        rotation += -30;
      } else {
        rotation += 30;
      }
    }
    if (up) {
      tilt += 30;
    } else {
      tilt += -30;
    }
    tilt = tilt * Math.PI / 180;
    rotation = rotation * Math.PI / 180;

    double roll = 0;

    // Without a ray tracer nothing happens.
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setRoll(roll);
      m_RayTracingPanel.m_NeedToTrace = true;
      update();
    }
  }

  /**
   * Values are passed through unchanged; changeView shows that setPan and setTilt take radians.
   */
  public void panTiltZoom(double rotation, double tilt, double zoom) {
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.setPan(rotation);
      m_RayTracingPanel.setTilt(tilt);
      m_RayTracingPanel.setZoom(zoom);
      m_RayTracingPanel.m_NeedToTrace = true;
      update();
    }
  }

  /**
   * Copies the controller's stored view into the ray tracer and only flags a retrace, without
   * calling update().
   */
  public void updateViewOperations() {
    final Vector3d coi = m_ImageController.getRendTranslation();
    double tilt = m_ImageController.getRendTilt();
    double roll = m_ImageController.getRendRoll();
    double rotation = m_ImageController.getRendRotation();
    final double scale = m_ImageController.getRendScale();

    double cut = m_ImageController.getRendCut();
    // diac is half the space diagonal of a cube whose side is sizeX times pixel size.
    double diac = m_ImageController.getSizeX() * m_ImageController.getPixelSizeMM();
    diac = Math.sqrt(3.0 * diac * diac) / 2.0;
    // Example: 400 px at 0.2 mm gives an 80 mm side and diac ≈ 69.28; a cut outside [-669.28,
    // -530.72] becomes -530.72.
    if ((cut > diac - 600.0) || (cut < -diac - 600.0))
      cut = diac - 600.0;

    m_RayTracingPanel.setCOI(coi);
    m_RayTracingPanel.setTilt(tilt);
    m_RayTracingPanel.setRoll(roll);
    m_RayTracingPanel.setPan(rotation);
    m_RayTracingPanel.setCutterPlaneDist(cut);
    m_RayTracingPanel.setZoom(scale);
    m_RayTracingPanel.m_NeedToTrace = true;
  }

  public void setView(double pan, double tilt, double zoom) {
    m_RayTracingPanel.setView(pan, tilt, zoom);
  }

  /**
   * A null image only clears the buffers. The reload is skipped when the ray tracer already holds
   * this very 16-bit array and no crop reset is asked for. The image's own palette is used,
   * falling back to defaults with index 0.
   */
  public void setImage(RawImage rawImage, int rendererFactor, int textureQuality, boolean resetCrop) {

    if (rawImage != null) {
      if ((m_RayTracingPanel.getData() != null) && (m_RayTracingPanel.getData() == rawImage.getData16()) && !resetCrop) {
        RxLogWriter.LOG.debug("RendererPanelRT:setImage:same data set already");
        return;
      }
      m_RayTracingPanel.m_NeedToTrace = true;

      Point2D[] pseudoPoints = this.m_ImageController.getCImage().getPseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getCImage().getPseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(0);
      }
      m_RayTracingPanel.init(m_ImageController.getImageID(0), rawImage.getData16(), rawImage.getWidth(),
              rawImage.getHeight(), rawImage.getNumFrames(),
              rawImage.getWidth() * m_ImageController.getPixelSizeMM(),
              rawImage.getHeight() * m_ImageController.getPixelSizeMM(),
              rawImage.getNumFrames() * m_ImageController.getPixelSizeMM(), pseudoPoints, pseudoColors, resetCrop, true);

      // Objects may be moved within half an extent beyond the volume on each side. Example: 400 px
      // at 0.2 mm gives 80 mm, so the range is -40 to 120 mm on that axis.
      double ctrlVolScale = 1.5;
      Point3d controlVolMin = new Point3d((1 - ctrlVolScale) * (rawImage.getWidth() * m_ImageController.getPixelSizeMM()),
              (1 - ctrlVolScale) * (rawImage.getHeight() * m_ImageController.getPixelSizeMM()),
              (1 - ctrlVolScale) * (rawImage.getNumFrames() * m_ImageController.getPixelSizeMM()));
      Point3d controlVolMax = new Point3d(ctrlVolScale * (rawImage.getWidth() * m_ImageController.getPixelSizeMM()),
              ctrlVolScale * (rawImage.getHeight() * m_ImageController.getPixelSizeMM()),
              ctrlVolScale * (rawImage.getNumFrames() * m_ImageController.getPixelSizeMM()));
      ControlledShape3D.setControllableVolume(controlVolMin, controlVolMax);
    } else {
      m_RayTracingPanel.clearBuffers();
    }
  }

  /**
   * Adds a second volume placed by tfx with its own pixel size. It uses the compare palette, with
   * defaults at index 1 so it differs from the main volume. Returns null for a null image.
   */
  public RayTracerData addImage(RawImage rawImage, int rendererFactor, int textureQuality, double pixelSize_mm, Matrix4d tfx,
          int id) {

    if (rawImage != null) {
      m_RayTracingPanel.m_NeedToTrace = true;
      Point2D[] pseudoPoints = this.m_ImageController.getComparePseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getComparePseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(1);
      }
      return m_RayTracingPanel.addVolume(rawImage.getData16(), rawImage.getWidth(), rawImage.getHeight(),
              rawImage.getNumFrames(), rawImage.getWidth() * pixelSize_mm, rawImage.getHeight() * pixelSize_mm,
              rawImage.getNumFrames() * pixelSize_mm, pseudoPoints, pseudoColors, tfx, id);

    }

    return null;

  }

  public RayTracerData getRayTracerData(int volNum) {

    return m_RayTracingPanel.getData(volNum);
  }

  public void addSegment(CBoneSegment segment) {

    // Null segments are ignored.
    if (segment != null) {
      Point2D[] pseudoPoints = this.m_ImageController.getCImage().getPseudoPoints();
      if (pseudoPoints == null) {
        pseudoPoints = PseudoColors.getDefaultPseudoPointsFor3D();
      }
      Color[] pseudoColors = this.m_ImageController.getCImage().getPseudoColors();
      if (pseudoColors == null) {
        pseudoColors = PseudoColors.getDefaultPseudoColors(0);
      }

      m_RayTracingPanel.addSegment(segment);

    }
  }

  public void changeSegmentColor(CBoneSegment segment, boolean isSelected) {
    m_RayTracingPanel.changeSegmentColor(segment, isSelected);
  }

  @Override
  public String getModuleKey() {
    return "R";
  }

  public int getRenderingType() {
    return 1;
  }

  /**
   * Clears the crop, re-applies the overlay choices and then resets the data in both renderers.
   */
  public void resetImage() {

    m_CropMinX = -1;
    m_CropMaxX = -1;
    m_CropMinY = -1;
    m_CropMaxY = -1;
    m_CropMinZ = -1;
    m_CropMaxZ = -1;
    m_CropRawImage = null;
    m_RayTracingPanel.setShowJava3D(m_ShowAnnotationOverlaySelected);
    m_RayTracingPanel.setShowXRay(m_ShowXRayOverlaySelected);
    m_RayTracingPanel.resetData();
    m_CubeRenderer.resetImage();

  }

  /**
   * Restore and maximize are shown one at a time, and the retrace is flagged only once both
   * buttons exist.
   */
  public void setIsMaximized(boolean b) {

    m_IsMaximized = b;

    if ((m_ButtonRestore != null) && (m_ButtonMaximize != null)) {
      m_ButtonRestore.setVisible(b);
      m_ButtonMaximize.setVisible(!b);
      m_RayTracingPanel.m_NeedToTrace = true;
    }
  }

  /**
   * Adds the ray tracer to the centre of the canvas panel on the first call only.
   */
  public void setCanvasSize(Dimension d) {
    if (!m_RayTracingPanelAdded) {
      try {
        m_RayTracingPanelAdded = true;
        m_CanvasPanel.add(m_RayTracingPanel, "Center");
      } catch (Exception e) {
        RxLogWriter.LOG.catching(e);
        RxLogWriter.LOG.debug("RendererPanelRT:setCanvasSize:error adding canvas3D:" + e);
      }
    }
  }

  boolean m_WasAdjusting = false;

  JPanel m_CanvasPanel;
  JButton m_ButtonMaximize;
  JButton m_ButtonRestore;
  JButton m_ButtonQuickshot;
  JButton m_ButtonTools;
  JButton m_ButtonControlSwing;
  JButton m_ButtonControlObject;
  JButton m_ButtonControlWorld;
  JButton m_ButtonControlCamera;
  JButton m_ButtonFront;
  JButton m_ButtonLeft;
  JButton m_ButtonRight;
  JButton m_ButtonUp;
  AbstractAction actionFrontView_;
  AbstractAction actionLeftView_;
  AbstractAction actionRightView_;
  AbstractAction actionBottomView_;
  AbstractAction rendOptionAction_;

  HierarchyListener hierarchyListener_;
  Vector<RendPreset> presets;

  /**
   * The cast compares only the low 16 bits, so 70000 counts as 4464. Values of t at or below zero
   * are ignored, and so is a threshold equal to the current one.
   */
  public void updateThreshold(int t, boolean isAdjusting) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold() != (short) t) && (t > 0))
        m_RayTracingPanel.updateThreshold(t, isAdjusting);
  }

  public void setThreshold2(int t) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold2() != (short) t) && (t > 0))
        m_RayTracingPanel.setThreshold2(t);
  }

  /**
   * Same guard as updateThreshold, but it always passes false as the adjusting flag.
   */
  public void setThreshold(int t, boolean isAdjusting) {
    if (m_RayTracingPanel != null)
      if ((m_RayTracingPanel.getThreshold() != (short) t) && (t > 0))
        m_RayTracingPanel.updateThreshold(t, false);
  }

  public void setMultiThreshold(int thres1, int thres2, int thres3, double opacity1, double opacity2, double opacity3,
          double[] rawOpacities, double shadingStrength, boolean isAdjusting) {
    if (m_RayTracingPanel != null) {
      m_RayTracingPanel.updateMultiThreshold(thres1, thres2, thres3, opacity1, opacity2, opacity3, rawOpacities,
              shadingStrength, isAdjusting);
    }
  }

  public int getThreshold() {
    return m_RayTracingPanel.getThreshold();
  }

  public void setMode(int mode) {
    m_RayTracingPanel.setRendMode(mode);
  }

  public int getMode() {
    return m_RayTracingPanel.getRendMode();
  }

  public void updateVolumeTransparency(float value) {
    m_RayTracingPanel.updateVolumeTransparency(value);
  }

  /**
   * From 0 to 1
   */
  public void setTransparency(final double t, final boolean isAdjusting) {

    double t1 = t;
    if (t1 > 0.95)
      t1 = 0.95;

    final double scale = 30.0 * t1;

    // The comparison is between a double and the current count, so a fractional scale never
    // matches and always re-sets the count.
    if (m_RayTracingPanel.getVoxelTraceCount() == scale) {
      return;
    }

    if (scale == 0.0) {
      m_RayTracingPanel.setVoxelTraceCount(0);
    } else {
      m_RayTracingPanel.setVoxelTraceCount((int) scale);
    }

    m_RayTracingPanel.m_NeedToTrace = true;
  }

  /**
   * We want a value between 0 and 1 (for slider)
   */
  public double getTransparency() {
    // Inverse of setTransparency capped at 1. A count of 28 gives about 0.933, so a slider set to
    // 1.0 reads back lower.
    final double scale = m_RayTracingPanel.getVoxelTraceCount() / 30.0;
    if (scale > 1.0)
      return 1.0;
    return scale;
  }

  public void removeVolume(int id) {
    m_RayTracingPanel.removeVolume(id);
  }

  /**
   * Always reports not busy.
   */
  public boolean isBusy() {
    return false;
  }

  public void updateAnnotations(LinkedList<CAnnotation> annos, LinkedList<View3d> views, double pixelsize) {
  }

  public int[] getResultHistogram() {
    return m_RayTracingPanel.m_RenderedHistogram;
  }

  /**
   * Stored as the slice LUT without any dirty flag or repaint.
   */
  public void setLookupTable(int[] lookupTable) {
    m_RayTracingPanel.m_SliceLUT = lookupTable;

  }

  /**
   * A window change only needs the surface redrawn, except in superimpose mode, where a retrace is
   * needed. No update() is called here.
   */
  public void setLookupTable(short[] lookupTable) {
    m_RayTracingPanel.m_LUT = lookupTable;
    m_RayTracingPanel.m_NeedToTrace = false;
    if (m_RayTracingPanel.m_IsSuperimpose) {
      m_RayTracingPanel.m_NeedToTrace = true;
    }
    m_RayTracingPanel.m_NeedToDrawSurface = true;
  }

  /**
   * Copies entries into the ray tracer's existing pseudo LUT in place, so lookupTable must be at
   * least that long. Nothing happens while that LUT is null.
   */
  public void setColorLookupTable(int[] lookupTable) {
    int[] LUT = m_RayTracingPanel.getPseudoLUT();
    if (LUT == null) {
      return;
    }
    for (int i = 0; i < LUT.length; i++) {
      LUT[i] = lookupTable[i];
    }
    m_RayTracingPanel.m_NeedToDrawSurface = true;
    m_RayTracingPanel.m_NeedToTrace = false;
    update();
  }

}
