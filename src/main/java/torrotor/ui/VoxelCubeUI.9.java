/*
 * Lays out three slice views (X, Y, Z) and a ray-traced 3D view (R), and turns remote user actions
 * into changes in those views. Mouse gestures, identified by boolean extra flags on a
 * UserActionAdapter, are routed to the matching SlicePanel or to the RayTracingPanel. The current
 * view is then painted offscreen and encoded as JPG or PNG bytes. Brightness and contrast edits go
 * through the shared m_ImageController and clear each slice panel's MPR readiness flag, which
 * isSlicesBCSame reads. The class also checks jaw segments and dental models before surgery work,
 * showing Swing dialogs when the data does not fit.
 */
package torrotor.ui;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;
import torrotor.surgery.SurgeryContainer;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxProperties;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class VoxelCubeUI extends AbstractUI
    implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener {

  /**
   * Scroll panels for the three slice directions; the SlicePanel inside each is reached through
   * getPanel() and getPanel(dir).
   */
  private ScrollPanel m_PanelX;
  private ScrollPanel m_PanelY;
  private ScrollPanel m_PanelZ;
  /**
   * Containers whose visibility getMaximizedView reads; m_ContainerR is null-checked there, but
   * the X, Y and Z containers are used without a check.
   */
  private JPanel m_ContainerX;
  private JPanel m_ContainerY;
  private JPanel m_ContainerZ;
  private JPanel m_ContainerR;
  /**
   * Set back to true before restorePanels() when render removal mode is switched off.
   */
  private boolean m_RestoringNeeded = true;
  /**
   * Import toggle clicked by the LAUNCH_FIT_MODEL_DIALOG command; it may be null, so that command
   * checks it first.
   */
  private JToggleButton m_ButtonIOScanImport;

  /**
   * Reset to 0 whenever render removal mode is switched on.
   */
  int m_TwoStepOn = 0;

  /**
   * Gives all three slice painters and the renderer the same pixel size, so that images exported
   * later by getMPRImage and getMPRRendImage have matching dimensions.
   */
  public void setSlicePanelsSize(int width, int height) {
    RxLogWriter.LOG.debug("Panel size " + width + " * " + height);
    m_PanelX.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelX.getPanel().m_ClearView = false;
    m_PanelX.getPanel().setIsMPR(true);
    m_PanelY.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelY.getPanel().m_ClearView = false;
    m_PanelY.getPanel().setIsMPR(true);
    m_PanelZ.getPanel().getSlicePanelPainter().setSize(width, height);
    m_PanelZ.getPanel().m_ClearView = false;
    m_PanelZ.getPanel().setIsMPR(true);
    m_RendererPanel.setSize(width, height);
    m_RendererPanel.getRayTracingPanel().setSize(width, height);
    // On Windows the ray tracing panel is told not to use its J3D rendering path.
    if (RxTools.isWindowsOS()) {
      m_RendererPanel.getRayTracingPanel().m_UseJ3DRendering = false;
    }
  }

  public void moveMPRLayer(String dir, int value) throws Exception {
    SlicePanel p = getPanel(dir);
    p.moveLayer(value);
  }

  /**
   * Lowers the level by the given change and keeps the window as it is; for example level 500 with
   * change 20 gives 480.
   */
  public void adjustBrightness(int brightnessChange) {
    // Marks every slice panel not ready first, so isSlicesBCSame reports false until the panels
    // are flagged ready again.
    getPanel("X").setReadyForMPR(false);
    getPanel("Y").setReadyForMPR(false);
    getPanel("Z").setReadyForMPR(false);
    int level = m_ImageController.getLevelValue();
    int newLevel = level - brightnessChange;
    m_ImageController.updateLookupTable(m_ImageController.getWindowValue(), newLevel);
    m_ImageController.lookupTableChanged();
  }

  /**
   * Same pattern as adjustBrightness, but the window is changed; window 400 with change -50 gives
   * 450.
   */
  public void adjustContrast(int contrastChange) {
    getPanel("X").setReadyForMPR(false);
    getPanel("Y").setReadyForMPR(false);
    getPanel("Z").setReadyForMPR(false);

    int window = m_ImageController.getWindowValue();
    int newWindow = window - contrastChange;
    m_ImageController.updateLookupTable(newWindow, m_ImageController.getLevelValue());
    m_ImageController.lookupTableChanged();
  }

  /**
   * Changes only the renderer's own brightness value, so the slice lookup table and the MPR
   * readiness flags stay untouched.
   */
  public void adjustRendBrightness(int brightnessChange) {
    int newBrightness = m_ImageController.getRendBrightness() - brightnessChange;
    m_ImageController.setRendBrightness(newBrightness);
  }

  public void adjustRendContrast(int contrastChange) {
    int newContrast = m_ImageController.getRendContrast() - contrastChange;
    m_ImageController.setRendContrast(newContrast);
  }

  /**
   * Drag-driven window/level change measured against the previous mouse point. The first call only
   * stores the point and returns without changing anything.
   */
  public void adjustBrightnessAndContrast(String dir, UserActionAdapter adapter) {
    SlicePanel p = getPanel(dir);
    Point lastMousePoint = p.m_LastMousePoint;
    if (lastMousePoint == null) {
      p.m_LastMousePoint = adapter.getPoint();
      return;
    }
    int window = m_ImageController.getWindowValue();
    // Horizontal motion changes the window and vertical motion the level. From last point (100,50)
    // to (110,40), the window rises by 10 and the level falls by 10.
    int moveAmount = lastMousePoint.x - adapter.getX();
    int newWindow = window - moveAmount;

    int level = m_ImageController.getLevelValue();
    moveAmount = lastMousePoint.y - adapter.getY();
    int newLevel = level - moveAmount;
    m_ImageController.updateLookupTable(newWindow, newLevel);
    m_ImageController.lookupTableChanged();
    // Stores the current point, so each call applies only the motion since the previous call.
    p.m_LastMousePoint = adapter.getPoint();
  }

  /**
   * Direction "R" handles only zoom, on the ray tracing panel. Any other direction picks the first
   * flag that is set, in the order tap, release, drag, zoom.
   */
  public void handleMPRAction(String dir, UserActionAdapter adapter) throws Exception {
    if (dir != null && dir.equals("R")) {
      if (adapter.getBooleanExtraParam("zoom") && //
          m_RendererPanel != null && //
          m_RendererPanel.m_RayTracingPanel != null) {
        m_RendererPanel.m_RayTracingPanel.handleMPRMouseZoom(adapter.getBooleanExtraParam("zoomIn"));
      }
    } else {
      SlicePanel p = getPanel(dir);
      if (adapter.getBooleanExtraParam("tap")) {
        // When handleMousePress does not consume the tap, it is passed on as a modeless press.
        if (!p.handleMousePress(adapter)) {
          p.handleModelessPress(adapter);
        }
      } else if (adapter.getBooleanExtraParam("release")) {
        p.handleMouseRelease(adapter);
        // Clearing the point makes the next brightness/contrast drag start from scratch and skip
        // the jump from the old point.
        p.m_LastMousePoint = null;
      } else if (adapter.getBooleanExtraParam("drag")) {
        // A right-button drag seeds the reference point before the drag is handled, so later calls
        // have a start point to measure from.
        if (adapter.isRightDown()) {
          if (p.m_LastMousePoint == null) {
            p.m_LastMousePoint = adapter.getPoint();
          }
        }
        p.handleMouseDrag(adapter);
      } else if (adapter.getBooleanExtraParam("zoom")) {
        p.zoom(adapter.getBooleanExtraParam("zoomIn"), false);
      }
    }
  }

  /**
   * Paints the ray tracing panel into an offscreen image the size of the renderer panel, after
   * first feeding it a tap or drag when an adapter is given.
   */
  public byte[] getMPRRendImage(UserActionAdapter adapter, Point anchor) throws Exception {
    BufferedImage img = new BufferedImage(m_RendererPanel.getWidth(), m_RendererPanel.getHeight(), BufferedImage.TYPE_INT_BGR);
    Graphics2D g = img.createGraphics();
    // With no ray tracing panel this returns an empty array, and nothing is encoded.
    if (m_RendererPanel.getRayTracingPanel() == null) {
      RxLogWriter.LOG.error("Raytracing panel is null.");
      return new byte[0];
    }
    RayTracingPanel rayTracingPanel = m_RendererPanel.getRayTracingPanel();
    if (adapter != null) {
      if (adapter.getBooleanExtraParam("tap")) {
        rayTracingPanel.handleMPRMousePress(adapter, false);
      } else if (adapter.getBooleanExtraParam("drag")) {
        anchor = rayTracingPanel.handleMPRMouseDrag(adapter, anchor);
      }
    }
    rayTracingPanel.paint(g);
    g.dispose();
    // Drag frames and calls without an adapter are encoded as JPG; taps and other actions give
    // PNG.
    return bufferedImageToByteArray(img, adapter != null ? adapter.getBooleanExtraParam("drag") : true);
  }

  /**
   * Direction "R" goes to getMPRRendImage with no adapter, so that image is always JPG whatever
   * doJPG says. Slice images are sized by the panel's painter.
   */
  public byte[] getMPRImage(String dir, boolean doJPG) throws Exception {
    if (dir != null && dir.equals("R")) {
      return getMPRRendImage(null, null);
    }
    SlicePanel p = getPanel(dir);
    SlicePanelPainter pp = p.getSlicePanelPainter();
    BufferedImage img = new BufferedImage(pp.getWidth(), pp.getHeight(), BufferedImage.TYPE_INT_BGR);
    Graphics2D g = img.createGraphics();
    // The panel is painted before the overlay so that the overlay lands on top.
    p.paintPanel(g);
    p.paintOverlay(g);
    g.dispose();
    return bufferedImageToByteArray(img, doJPG);
  }

  /**
   * Encodes the image into an in-memory byte array and logs how long the encoding took.
   */
  private byte[] bufferedImageToByteArray(BufferedImage img, boolean doJPG) throws Exception {
    long startTime = System.currentTimeMillis();
    byte[] image = new byte[0];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
    if (doJPG) {
      // Uses the first registered JPG writer; iter.next() throws if none is registered.
      Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
      ImageWriter writer = iter.next();
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      // Quality 1 is the top of the 0–1 range, so JPG frames keep the most detail and compress
      // least.
      iwp.setCompressionQuality(1);
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), iwp);
      writer.dispose();
    } else {
      ImageIO.write(img, "png", ios);
    }
    image = baos.toByteArray();
    ios.close();
    RxLogWriter.LOG.debug("array " + (System.currentTimeMillis() - startTime) + "ms. Format is jpg " + doJPG);
    return image;
  }

  /**
   * Returns true only when all three slice panels report ready for MPR; it returns false after any
   * brightness or contrast change made through this class.
   */
  public boolean isSlicesBCSame() {
    if (getPanel("X").isReadyForMPR() == false) {
      return false;
    }
    if (getPanel("Y").isReadyForMPR() == false) {
      return false;
    }
    if (getPanel("Z").isReadyForMPR() == false) {
      return false;
    }
    return true;
  }

  /**
   * Checks R, then X, Y, Z. A visible R container gives an empty string, just like the case where
   * no container is visible.
   */
  public String getMaximizedView() {
    String returnStr = null;
    if (m_ContainerR != null && m_ContainerR.isVisible()) {
      returnStr = new String();
    }
    if (returnStr == null && m_ContainerX.isVisible()) {
      returnStr = "X";
    }
    if (returnStr == null && m_ContainerY.isVisible()) {
      returnStr = "Y";
    }
    if (returnStr == null && m_ContainerZ.isVisible()) {
      returnStr = "Z";
    }
    if (returnStr == null) {
      returnStr = new String();
    }
    return returnStr;
  }

  /**
   * A null landmark or a front segmentation point gives the (-90, 0, -1) view. Right-side types
   * give -180 and left-side types give 0. Any other type leaves the view as it is.
   */
  @Override
  public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
    if (landmark == null) {
      m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
      return;
    }
    if (//
    landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT || //
        landmark.getType() == AnatomicLandmark.Type.CONDYLION_RIGHT//
    ) {
      m_RendererPanel.m_RayTracingPanel.setView(-180.0, 0.0, -1.0);
    } else {
      if (landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT) {
        m_RendererPanel.m_RayTracingPanel.setView(-90.0, 0.0, -1.0);
      } else {
        if (landmark.getType() == AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT || //
            landmark.getType() == AnatomicLandmark.Type.CONDYLION_LEFT//
        ) {
          m_RendererPanel.m_RayTracingPanel.setView(0.0, 0.0, -1.0);
        }
      }
    }
    // The X slice panel is then focused on the landmark; focusOnPoint itself returns early for
    // null or undefined landmarks.
    focusOnPoint(landmark, getPanel(CubeOrientation.DIR_X));
  }

  /**
   * Converts the landmark's millimetre point to voxel indices, flips z against the depth of the
   * first voxel cube, and reorders the axes for the panel.
   */
  public void focusOnPoint(AnatomicLandmark landmark, SlicePanel panel) {
    if (landmark == null || landmark.isUndefined()) {
      return;
    }
    Point3d focusOnPoint = landmark.getPoint();
    if (focusOnPoint != null) {
      int zSize = m_ImageController.getVoxelCube(0).getSizeZ();
      double pixelSize = m_ImageController.getPixelSizeMM();
      // Example: point (10,20,5) mm with 0.5 mm pixels becomes (20,40,10); with zSize 200, z
      // becomes 190, so the panel receives (40,190,20).
      focusOnPoint.scale(1.0d / pixelSize);
      focusOnPoint.z = (float) (zSize - focusOnPoint.z);
      // Reorder the axes into the panel's coordinate order
      Point3d closestPnt = new Point3d(focusOnPoint.y, focusOnPoint.z, focusOnPoint.x);
      panel.focusOnPoint(closestPnt);
    }
  }

  /**
   * The command clicks the import toggle only when it exists, is enabled and is not yet selected.
   * Running it again therefore never toggles the button off.
   */
  private void registerCommands() {
    RxCommandExecutor.register(RxCommandKey.ExplorerUI.LAUNCH_FIT_MODEL_DIALOG, new RxSwingCommand(() -> {
      if (m_ButtonIOScanImport != null) {
        if (m_ButtonIOScanImport.isEnabled()) {
          if (m_ButtonIOScanImport.isSelected() == false) {
            m_ButtonIOScanImport.doClick();
          }
        }
      }
    }));
  }

  @Override
  public void hideSubmodule() {
    // Do nothing
  }

  @Override
  public void showSubmodule() {
    // Do nothing
  }

  /**
   * The renderer gets no extra buttons from this class.
   */
  @Override
  protected List<AbstractButton> getAdditionalRendButtons() {
    return Collections.emptyList();
  }

  /**
   * Switching on resets m_TwoStepOn, sets render quality 3 and maximizes the R view. Switching off
   * sets quality 1, turns painting mode off and restores all panels.
   */
  public void setPanelsToRendRemovalMode(boolean value) {
    if (value == true) {
      m_TwoStepOn = 0;
      m_RendererPanel.getRayTracingPanel().m_RendQual = 3;
      maximizeR();
    } else {
      m_RendererPanel.getRayTracingPanel().m_RendQual = 1;
      setRendPanelPaintingMode(false, -1);
      // Set before restorePanels() so that the restore is carried out.
      m_RestoringNeeded = true;
      restorePanels();
    }
  }

  public void setRegionGrowForSegmentationMode(boolean value) {
    m_Controller.setRegionGrowSegmentationMode(value);
  }

  public boolean isSurgeryLicensed() {
    return m_Img3DModule.m_App.isFeatureLicensed(190);
  }

  /**
   * Finds the root bone segment: the current image when it is a CBoneSegment, otherwise the ceph
   * container's root, loading surgery data when that root is missing.
   */
  public Boolean checkSurgeryCase() {
    // Check jaw segmentation exists
    CBoneSegment segments = null;
    if (m_ImageController.getCImage() instanceof CBoneSegment) {
      segments = (CBoneSegment) m_ImageController.getCImage();
    } else {
      // Otherwise take the root segment from the ceph container, loading surgery data if it is missing.
      if (m_Controller.getCephContainer().getRootSegment() == null) {
        segments = m_Controller.getSurgeryContainer().loadSurgeryData(0, m_Img3DModule.getPatient());
      } else {
        segments = m_Controller.getCephContainer().getRootSegment();
      }
    }
    ArrayList<CBoneSegment> allSegments = segments.getChildSegmentsRecursively(false);
    // Collectors.toList keeps encounter order even on a parallel stream, so get(0) below is the
    // first matching segment in the recursive child order.
    List<CBoneSegment> maxilla = allSegments.parallelStream().filter(x -> (x.getType() == 2)).collect(Collectors.toList());
    List<CBoneSegment> mandible = allSegments.parallelStream().filter(x -> (x.getType() == 7)).collect(Collectors.toList());
    // If either filtered list is empty, an error dialog is shown and false is returned before any
    // dental model is looked at.
    if (maxilla.size() == 0 || mandible.size() == 0) {
      // Error message
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_MISSING_JAW_SEGMENT,
                                    ResImg3D.ERR_SURGERY_MISSING_JAW_SEGMENT,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      // Accuracy test mode skips every dental model check once both segment types exist.
      if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE)) {
        return true;
      }
      boolean hasUpperJawDentalModels = (SurgeryContainer.getJawDentalModels(1,
                                                                             maxilla.get(0),
                                                                             m_ImageController)).size() > 0;
      boolean hasLowerJawDentalModels = (SurgeryContainer.getJawDentalModels(2,
                                                                             mandible.get(0),
                                                                             m_ImageController)).size() > 0;
      // Visible models are checked only when both jaws have dental models; if either jaw has none,
      // the result is true.
      if (hasUpperJawDentalModels && hasLowerJawDentalModels) {
        int upperParentIdMatch = SurgeryContainer.checkVisibleDentalModels(1,
                                                                           maxilla.get(0),
                                                                           m_ImageController,
                                                                           m_Controller);
        int lowerParentIdMatch = SurgeryContainer.checkVisibleDentalModels(2,
                                                                           mandible.get(0),
                                                                           m_ImageController,
                                                                           m_Controller);

        // True here needs both checkVisibleDentalModels results to equal 4; any other pair opens
        // the option dialog.
        if (upperParentIdMatch == 4 && lowerParentIdMatch == 4) {
          return true;
        } else {
          // Show the Option Dialog
          int value = launchSurgeryOptionDialog();
          if (value == JOptionPane.NO_OPTION) {
            return false;
          } else {
            return false;
          }
        }
      } else {
        return true;
      }
    }
  }

  /**
   * Builds an HTML message whose parts are joined by <br /> breaks; the <html> wrapper makes
   * JOptionPane render it as HTML.
   */
  private int launchSurgeryOptionDialog() {
    Object[] options = { ResImg3D.MSG_CONTINUE_SEGMENTATION, ResImg3D.MSG_CANCEL_SEGMENTATION };
    int value = -1;
    String confirmMsg = ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_CONFIRM;
    confirmMsg = confirmMsg + "<br />" + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_1 + " " + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_2 + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_3 + "<br />";
    confirmMsg = confirmMsg + ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_4;
    String confirmMsgHtml = "<html>" + confirmMsg + "</html>";
    // With custom options, the result is the index of the chosen button (0 continue, 1 cancel), or
    // JOptionPane.CLOSED_OPTION when the dialog is closed. Index 1 equals NO_OPTION.
    value = JOptionPane.showOptionDialog(m_Img3DModule,
                                         confirmMsgHtml,
                                         "Dispose of Previous Surgery plan?",
                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null,
                                         options,
                                         null);
    return value;
  }

  /**
   * Checks that exactly one visible dental model belonging to the root exists for the upper and for the lower jaw.
   * 
   * @return true if the counts are valid or accuracy test mode is on, false after showing an error message otherwise
   */
  public boolean checkCountOfDentalModels() {
    // Disable messages in accuracy test mode
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE)) {
      return true;
    }
    // Counters for the models that pass every condition below, one counter per jaw position.
    int upperDentalModels = 0;
    int lowerDentalModels = 0;
    HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getImplantPlanModel().getSurfaceOverlayModels();
    // Every surface overlay model in the implant plan is checked twice, once for position 1 and
    // once for position 2.
    for (Integer key : soms.keySet()) {
      SurfaceOverlayModel s = soms.get(key);
      if (s.isDentalModel()) {
        // The conditions short-circuit from left to right, so getSurfaceOverlay() is only called
        // for visible, non-segmented dental models.
        if (!s.isSegmentedTooth_DEBUGGING_SURGERY() &&
        // Not a segmented tooth
            s.isVisible()
            && s.getSurfaceOverlay().isActive() &&
            // And Visible
            (s.getSurfaceModelDataPosition() == 1) &&
            // Is Maxillary dental surface model.
            (s.getSurfaceOverlay().belongsToRoot())
        // And belongs to root.
        ) {
          upperDentalModels++;
        }
      }
      if (s.isDentalModel()) {
        if (!s.isSegmentedTooth_DEBUGGING_SURGERY() &&
        // Not a segmented tooth
            s.isVisible()
            && s.getSurfaceOverlay().isActive() &&
            // And Visible
            (s.getSurfaceModelDataPosition() == 2) &&
            // Is Mandibular dental surface model.
            (s.getSurfaceOverlay().belongsToRoot())
        // And belongs to root.
        ) {
          lowerDentalModels++;
        }
      }
    }
    // The upper jaw is checked before the lower, and the first failing count returns. At most one
    // error dialog appears per call; with 0 upper and 2 lower models, only the upper message is
    // shown.
    if (upperDentalModels < 1) {
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_ONE_UPPER_SCAN_NEEDED,
                                    ResImg3D.ERR_SURGERY_ONE_UPPER_SCAN_NEEDED,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      if (upperDentalModels > 1) {
        JOptionPane.showMessageDialog(getMainFrame(),
                                      ResImg3D.MSG_SURGERY_MORE_THAN_ONE_UPPER_SCAN,
                                      ResImg3D.ERR_SURGERY_MORE_THAN_ONE_UPPER_SCAN,
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    if (lowerDentalModels < 1) {
      JOptionPane.showMessageDialog(getMainFrame(),
                                    ResImg3D.MSG_SURGERY_ONE_LOWER_SCAN_NEEDED,
                                    ResImg3D.ERR_SURGERY_ONE_LOWER_SCAN_NEEDED,
                                    JOptionPane.ERROR_MESSAGE);
      return false;
    } else {
      if (lowerDentalModels > 1) {
        JOptionPane.showMessageDialog(getMainFrame(),
                                      ResImg3D.MSG_SURGERY_MORE_THAN_ONE_LOWER_SCAN,
                                      ResImg3D.ERR_SURGERY_MORE_THAN_ONE_LOWER_SCAN,
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }
    // Reached only when exactly one qualifying model was counted for each position.
    return true;
  }

}
