/*
 * Img3DModule is the Swing panel for the 3D imaging view. It keeps the current CT image list,
 * passes it to VolumeImagingServiceImpl and the radiology controller, and switches whole groups of
 * toolbar buttons on or off as the state changes. Delete, properties, stitch, AI segmentation and
 * launch actions take their target image from ImageController, or from SurfaceController while the
 * main card layout shows card "S", and then open a dialog. The stitch flow starts a worker thread
 * held by StitchDialog, waits for it off the event thread, and returns to the event thread before
 * it touches UI or image state.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.AiSegmentationDialog;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.melmetra.LaunchTarget;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
  /**
   * Receives every image list change, current-image change and deletion made by this panel.
   */
  private VolumeImagingServiceImpl volumeImagingServices;

  public IImagingProxy m_ImagingProxy;
  public IBaseProxy m_BaseProxy;
  /**
   * The same list reference is handed to the service, the radiology controller and a newly built
   * StitchDialog.
   */
  public LinkedList<ImageInfo> m_CTImages;

  public IRxApplication m_App;
  public Device m_ClientWorkstation;
  public CWorklistEntry m_WorklistEntry;

  public VoxelCubeUI m_VoxelCubeUI;
  public SurfaceScanUI m_SurfaceScanUI;
  public MyCardLayout m_MainCardLayout;
  public ImageController m_ImageController;
  public CPatient m_CPatient;

  protected CUser m_CUser;
  protected AbstractButton m_ButtonReset3DView;
  protected AbstractButton m_ButtonIOScanImport;
  protected AbstractButton m_ButtonAiSegmentation;
  protected AbstractButton m_ButtonDicomStorage;
  private AbstractButton m_GenericPortalLaunchButton;
  protected AbstractButton m_ButtonSave2D;
  protected AbstractButton m_ButtonSave3DView;
  protected AbstractButton m_ButtonDDXCloud;

  /**
   * Enabled and disabled together by enableImportButtons, and initialised here, so it is never
   * null in the shown code.
   */
  protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
  /**
   * When non-empty, these are listed in LaunchDialog below the default launch button; when empty,
   * onLaunchApp launches directly.
   */
  protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<AbstractButton>();

  /**
   * Each group may be null, and the matching enable method then skips it.
   */
  protected AbstractButton[] m_ImagingButtons;
  protected AbstractButton[] m_ExplorerButtons;
  protected AbstractButton[] m_ProFaceButtons;
  protected AbstractButton[] m_CompareButtons;
  protected AbstractButton[] m_CephButtons;
  protected AbstractButton[] m_SurgeryButtons;
  /**
   * A new monitor is created for each stitch run and closed on the event thread when the stitch
   * thread ends.
   */
  public ProgressMonitor m_ProgressMonitor;
  public VolumePreview m_VolumePreview;
  private RadiologyCtrl3d m_RadiologyCtrl;
  private SurfaceController m_SurfaceController;
  /**
   * When true, enableProFaceButtons forces fixed states on the save and reset buttons, whatever
   * its argument.
   */
  private Boolean m_IsViewer = false;

  /**
   * Kept between calls so that onStitch reuses an open dialog; set to null after a completed or
   * thread-less stitch, so the next call builds a new one from the current list and patient.
   */
  protected StitchDialog m_StitchDialog;
  protected AiSegmentationDialog m_AiSegmentationDialog;
  /**
   * Replaced on each call; kept only so a second properties dialog is not opened while one is
   * showing.
   */
  Img3DPropertiesDlg m_PropertiesDlg;
  SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;

  /**
   * Gets object for controlling surface scan.
   *
   * @return SurfaceController object.
   */
  public SurfaceController getSurfaceController()
  {
    return m_SurfaceController;
  }

  /**
   * Passes null decoded images, so no per-image comment lookup happens.
   */
  public void setImageList(LinkedList<ImageInfo> imageList, boolean selectFirst, boolean resetCurrentImage)
  {
    setImageList(imageList, null, selectFirst, resetCurrentImage);
  }

  public void setImageList(LinkedList<ImageInfo> imageList, final ArrayList<CDecodedImage> images, boolean selectFirst, boolean resetCurrentImage)
  {
    m_CTImages = imageList;
    // The service gets the new list before any reset, so the reset below acts on the updated list.
    volumeImagingServices.setImageList(m_CTImages);

    // Passing false for enableStorage means a reset disables the DICOM storage button as well.
    if(resetCurrentImage)
      enableImagingButtons(false, false);

    if(m_RadiologyCtrl != null)
      m_RadiologyCtrl.set3DImageList(imageList);

    if(imageList != null && !imageList.isEmpty()) {
      // The loop walks a shallow copy of the list, so the shared list held by the service and
      // controller is not the one being iterated.
      imageList  = (LinkedList<ImageInfo>) imageList.clone();
      for(ImageInfo imageInfo : imageList) {
        String comment = null;
        boolean showImage = true;
        if(imageInfo.getImageSubType() == 150 ||
            imageInfo.getImageSubType() == 152 )
          showImage = false; // Radiology cached image or image which is result from preprocessing

        // The match is made by image ID, and the first decoded image with that ID supplies the
        // comment from its string attribute 2.
        if(images != null) { // add comments if available
          for(CDecodedImage cdi : images) {
            if(cdi.getImageID() == imageInfo.getImageID()) {
              comment = cdi.getCImage().getStringAttrib(2);
              break;
            }
          }
        }
      }
    }

    if(resetCurrentImage) {
      // Clears the service's current image, then resets the voxel cube data stored under this UI's
      // key.
      volumeImagingServices.setCImage(null, false);
      m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
    }

    repaint();
  }

  public void enableImagingButtons(boolean enable, boolean enableStorage)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableImagingButtons:"+enable);

    // When enable is false, the storage button is set to enableStorage. For example, (false, true)
    // disables all imaging buttons but leaves storage usable, while enable true leaves storage as
    // it was. The storage button must be non-null whenever enable is false.
    if(m_GenericPortalLaunchButton != null)
      m_GenericPortalLaunchButton.setEnabled(enable);

    if(m_ImagingButtons != null) {
      for(int n = 0; n < m_ImagingButtons.length; n++)
        m_ImagingButtons[n].setEnabled(enable);
    }

    if(!enable)
      m_ButtonDicomStorage.setEnabled(enableStorage);
  }

  private void enableExplorerButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableExploreButtons:"+enable);

    if(m_ExplorerButtons != null) {
      for(int n = 0; n < m_ExplorerButtons.length; n++)
        m_ExplorerButtons[n].setEnabled(enable);
    }
  }

  public void enableProFaceButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableProFaceButtons:"+enable);

    if(m_ProFaceButtons != null) {
      for(int n = 0; n < m_ProFaceButtons.length; n++)
        m_ProFaceButtons[n].setEnabled(enable);
    }
    // The viewer override runs after the loop, so Reset and Save 2D stay enabled, and Save 3D View
    // stays disabled, even when enable is false.
    if(m_IsViewer) {
      m_ButtonSave3DView.setEnabled(false);
      m_ButtonReset3DView.setEnabled(true);
      m_ButtonSave2D.setEnabled(true);
    }
  }

  private void enableCompareButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableCompareButtons:"+enable);

    if(m_CompareButtons != null) {
      for(int n = 0; n < m_CompareButtons.length; n++)
        m_CompareButtons[n].setEnabled(enable);
    }
    // Import is the inverse of the compare group: enabling compare disables IO scan import. The
    // button must be non-null here.
    m_ButtonIOScanImport.setEnabled(!enable);
  }

  private void enableCephButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableCephButtons:"+enable);

    if(m_CephButtons != null) {
      for(int n = 0; n < m_CephButtons.length; n++)
        m_CephButtons[n].setEnabled(enable);
    }
  }

  private void enableSurgeryButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableSurgeryButtons:" + enable);

    if(m_SurgeryButtons != null) {
      for(int n = 0; n < m_SurgeryButtons.length; n++)
        m_SurgeryButtons[n].setEnabled(enable);
    }
  }

  /**
   * Acts on the same ProFace array as enableProFaceButtons but without the viewer override.
   */
  private void enableJawTrackingButtons(boolean enable)
  {
    RxLogWriter.LOG.debug("Img3DModule:enableJawTrackingButtons:" + enable);

    if(m_ProFaceButtons != null) {
      for(int n = 0; n < m_ProFaceButtons.length; n++)
        m_ProFaceButtons[n].setEnabled(enable);
    }
  }

  private void enableImportButtons(boolean enable) {
    if(m_InputButtons != null)
      m_InputButtons.stream().forEach(button -> button.setEnabled(enable));
  }

  private void enableAIButton(boolean enable) {
    if(m_ButtonAiSegmentation != null)
      m_ButtonAiSegmentation.setEnabled(enable);
  }

  private void enableDDXButton(boolean enable) {
    if(m_ButtonDDXCloud != null)
      m_ButtonDDXCloud.setEnabled(enable);
  }

  /**
   * Initializes and opens stitch dialog.
   *
   * @param imagesToOpen image IDs that should be loaded at startup, can be null
   * @param vertical true for vertical stitching
   */
  public void onStitch(LinkedList<Integer> imagesToOpen, boolean vertical)
  {
    onStitch(imagesToOpen, vertical, null);
  }

  /**
   * Initializes and opens stitch dialog.
   *
   * @param imagesToOpen image IDs that should be loaded at startup, can be null
   * @param vertical true for vertical stitching
   * @param onStitchingFinished runs when dialog is closed and stitching is finished, can be null
   */
  protected void onStitch(LinkedList<Integer> imagesToOpen, boolean vertical, Runnable onStitchingFinished)
  {
    // An existing dialog is reused as it is, so the image list, patient and imagesToOpen passed on
    // this call are not applied to it.
    if(m_StitchDialog == null)
      m_StitchDialog = new StitchDialog(this, m_App.getMainFrame(), m_CTImages, m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), imagesToOpen, vertical);
    // A centering failure is only logged; the dialog is still shown.
    try { LoginDialog.centerOnComponent(this, m_StitchDialog);
    } catch(Exception e) { RxLogWriter.LOG.catching(e); }
    m_StitchDialog.setVisible(true);
    // StitchDialog.m_StitchThread is a static field read after setVisible returns; a non-null
    // thread means a stitch was requested, and it is started here.
    if(StitchDialog.m_StitchThread != null) {
      // Range is 0 to 100, progress is set to 1, and both popup delays are 0, so the monitor
      // appears at once. The message is padded with spaces, which lengthens its label.
      m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.MSG_STITCHING_IMAGE+"                        ", ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
      m_ProgressMonitor.setMillisToDecideToPopup(0);
      m_ProgressMonitor.setMillisToPopup(0);
      m_ProgressMonitor.setProgress(1);
      StitchDialog.m_StitchThread.start();
      // A waiter thread joins the stitch thread so the event thread is never blocked. If the wait
      // is interrupted, it logs and carries on as if the stitch had finished.
      Thread stitchwait = new Thread(() -> {
        try {StitchDialog.m_StitchThread.join();
        } catch(InterruptedException ex) { RxLogWriter.LOG.error(ex); }
        SwingUtilities.invokeLater(() -> {
          m_ProgressMonitor.close();
          // A negative return code reopens the still-held dialog recursively, with no preselected
          // images and the same orientation and callback. The callback therefore runs only after a
          // non-negative result.
          if(StitchDialog.m_StitchReturnCode < 0)
            onStitch(null, vertical, onStitchingFinished);
          else {
            // A saved result is added to the case list and made the current image.
            if(m_StitchDialog.getSavedImage() != null) {
              CDecodedImage cdimage = new CDecodedImage(m_StitchDialog.getSavedImage());
              volumeImagingServices.updateFileModuleCaseList(cdimage);
              volumeImagingServices.setCImage(m_StitchDialog.getSavedImage(), true);
            }
            m_StitchDialog = null;
            if(onStitchingFinished != null)
              onStitchingFinished.run();
          }
        });
      });
      stitchwait.start();
    }
    else {
      // With no stitch thread, the callback still runs and the dialog is dropped, so the next call
      // builds a fresh one.
      if(onStitchingFinished != null)
        onStitchingFinished.run();
      m_StitchDialog = null;
    }
  }

  public void onAiSegmentation()
  {

    if(m_AiSegmentationDialog == null)
    {
      // Created once on first use and reused by every later call.
      m_AiSegmentationDialog = new AiSegmentationDialog(m_App, m_App.getMainFrame(), ResImg3D.L_SMART_TOOLS, true, this);
    }
    try
    {
      LoginDialog.centerOnComponent(this, m_AiSegmentationDialog);
    }
    catch (Exception e)
    {
      RxLogWriter.LOG.catching(e);
    }
    m_AiSegmentationDialog.setVisible(true);
  }

  public boolean deleteImage(CImage cimage)
  {
    // Always asks for confirmation and passes true as the third flag, while the two-argument
    // overload passes false.
    return volumeImagingServices.deleteImage(cimage, true, true);
  }

  public boolean deleteImage(CImage cimage, boolean confirmDelete)
  {
    return volumeImagingServices.deleteImage(cimage, confirmDelete, false);
  }

  /**
   * Delete selected image.
   */
  private void onDelete()
  {
    // Deletion is refused while the voxel cube is busy, and the user is told so.
    if(m_VoxelCubeUI.isBusy()) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
      return;
    }

    CImage cimage = m_ImageController.getCImage();
    boolean surface_tab = false;
    // On card "S", the current surface scan replaces the controller's image, and it is passed on
    // even if null.
    if(m_MainCardLayout.getCurrentCard().equals("S")) {
      surface_tab = true;
    }
    if (surface_tab) {
      cimage = m_SurfaceController.getCurrentScan();
    }

    deleteImage(cimage);
  }

  /**
   * Shows properties of image.
   *
   * @param cimage properties of this image should be displayed
   */
  public void showProperties(CImage cimage)
  {
    showProperties(cimage, false);
  }

  /**
   * Shows properties of image.
   *
   * @param cimage properties of this image should be displayed
   * @param modal true to show the properties dialog as modal
   */
  public void showProperties(CImage cimage, boolean modal)
  {
    // Volumes and images of type 8 each get their own dialog. If that dialog is already showing,
    // the call returns at once, which also skips the repaint below.
    if((cimage!=null) && (cimage.is3dVolume())) {
      if (m_PropertiesDlg != null) {
        if(m_PropertiesDlg.isShowing())
          return;
      }
      m_PropertiesDlg = new Img3DPropertiesDlg(m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage);
      if(modal)
        m_PropertiesDlg.setModal(true);
      m_PropertiesDlg.setVisible(true);
      // The return value is read as soon as setVisible returns; a value of 0 makes the controller
      // reload the image.
      if(m_PropertiesDlg.getReturnValue() == 0)
        m_ImageController.updateImage(this, cimage);
    }
    else if ((cimage != null) &&  ( cimage.getImageType() == 8)){
      if (m_SurfaceScanPropertiesDlg != null) {
        if(m_SurfaceScanPropertiesDlg.isShowing())
          return;
      }
      m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg(m_App.getMainFrame(), m_App.getMainFrame(), m_ImagingProxy, cimage);
      // This dialog is always modal, whatever the modal argument says.
      m_SurfaceScanPropertiesDlg.setModal(true);
      m_SurfaceScanPropertiesDlg.setVisible(true);
      if(m_SurfaceScanPropertiesDlg.getReturnValue() == 0)
        m_ImageController.updateImage(this, cimage);
    }
    // The table repaint happens only for modal calls, because only then has the dialog closed by
    // this point.
    if(modal && m_VolumePreview != null)
      m_VolumePreview.m_VolumeTable.repaint(); // this may be needed to update changed comment on VolumePreview
  }

  /**
   * Shows properties of selected image.
   */
  private void onShowProperties()
  {
    CImage cimage = m_ImageController.getCImage();
    // The surface path needs a surface UI, a current scan and card "S", and the user must have
    // selected a shape.
    if(m_SurfaceScanUI != null && m_SurfaceController.getCurrentScan() != null && m_MainCardLayout.getCurrentCard().equals("S")) {
      if (m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected()) {
        JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      int imageID = m_SurfaceScanUI.getCImageIDForSelected();
      // If the selected shape belongs to the current scan, that scan is reused. Otherwise the
      // image is fetched by ID without pixels or thumbnail; if the fetch fails, cimage keeps the
      // controller's image.
      if (m_SurfaceController.getCurrentScan().getImageID() == imageID) {
        cimage = m_SurfaceController.getCurrentScan();
      } else {
        ImageInfo ii = new ImageInfo();
        ii.setImageID( imageID);
        try {
          boolean getPixels = false;
          boolean getThumbnail = false;
          cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
        } catch(Exception e) {
          RxLogWriter.LOG.error("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
        }
      }
    }
    if(cimage == null)
      return;

    showProperties(cimage);
  }

  /**
   * Shows dialog and possibilities for launching applications on
   * selected image.
   *
   * @param source component at whose screen location the dialog is shown
   */
  private void onLaunchApp(Component source)
  {
    // With no extra launch buttons, the default launch runs directly and no dialog is shown.
    if(m_LaunchButtons.isEmpty()) {
      onLaunchApp((String)null, false);
      return;
    }

    // Modal two-column dialog: buttons go in the left panel and matching labels in the right.
    // Clicking a label disposes the dialog and then clicks its button.
    class LaunchDialog extends RxDialog
    {
      public LaunchDialog()
      {
        super(m_App.getMainFrame(), ResImg.L_LAUNCH_APP, true, false, true);

        JPanel base = PanelFactory.createEmptyPanel(0);
        base.setOpaque(false);
        JPanel left = PanelFactory.createEmptyPanel(1);
        JPanel right = PanelFactory.createEmptyPanel(1);
        base.add(left);
        base.add(right);
        left.setOpaque(false);
        right.setOpaque(false);
        AbstractAction action = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
            LaunchDialog.this.dispose();
            onLaunchApp((String)null, false);
          }
        };
        String launchToolTip = ResImg.TIP_LAUNCH_APP;
        // The label shows the default launch target's name when one exists; otherwise it shows the
        // generic launch tooltip text.
        LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
        if(target != null && target.getName() != null)
          launchToolTip = target.getName();
        final AbstractButton realButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"),
            ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP,
            false, false, ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH");

        realButtonLaunchApp.setEnabled(true);
        left.add(realButtonLaunchApp);
        JLabel l = new JLabel(launchToolTip);
        l.setVerticalTextPosition(JLabel.CENTER);
        Dimension d = l.getPreferredSize();
        // Each label's height is fixed at 32 while its width stays at the preferred width of its
        // text.
        d.height = 32;
        LayoutTools.setComponentSize(l, d.width, d.height);
        right.add(l);

        l.addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent me) {
            LaunchDialog.this.dispose();
            realButtonLaunchApp.doClick();
          }});

        for(final AbstractButton launch: m_LaunchButtons) {
          // Adding a button here moves it out of its previous Swing parent.
          left.add(launch);
          final JLabel l1 = new JLabel(launch.getName());
          Dimension d1 = l1.getPreferredSize();
          d1.height = 32;
          LayoutTools.setComponentSize(l1, d1.width, d1.height);
          right.add(l1);

          l1.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
              LaunchDialog.this.dispose();
              launch.doClick();
            }});
        }

        add(base);
        pack();
      }
      @Override
      protected void onOK() { }
      @Override
      protected int getHelpCode() { return 0; }
    }

    LaunchDialog ld = new LaunchDialog();
    // The dialog's top-left corner goes at the source's screen position; getLocationOnScreen
    // requires the source to be showing.
    Point p = source.getLocationOnScreen();
    ld.setLocation(p);
    ld.setVisible(true);
  }
} // End of class.
