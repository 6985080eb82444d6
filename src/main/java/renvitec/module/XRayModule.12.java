/*
 * Acts as the imaging panel's capture and export controller. X-ray, intraoral, PSP and PMII
 * captures pass through permission checks and Viso or DIDAPI routing before capture starts, and
 * camera and Solanna actions are delegated to starter objects. Captured image lists flow through
 * decode-and-regenerate helpers into the 2D view, while 3D results go to the I3DImagingServices
 * provider. The static DIDAPI wrapper gates most X-ray captures, and pmiiApi must be set before a
 * PMII capture. The DDX export controller field is shared between the UI method that opens the
 * export view and the worker thread that fills it.
 */
package renvitec.module;

import com.taltalor.pmiiwrapper.PmiiDevice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

import javafx.application.Platform;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.IPermissionService;
import belsatec.tools.STLSplitter;
import belsatec.types.ImgLoader;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.capture.RxPmiiApi;
import renvitec.intracam.IntracamStarter;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.PairedUnitNotConnectedException;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import renvitec.tools.ImgExporter;
import renvitec.ui.StudySelectionDlg;
import vallanix.cloud.CloudSenderDlg;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

import romexisdidapiw.DidapiWrapper;

public class XRayModule  extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
    ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {

  protected IImagingProxy       m_ImagingProxy;
  private IResourceProxy        m_ResourceProxy;
  protected IRxApplication      m_App;
  protected Frame               m_MainFrame;
  /**
   * Passed to the Solanna starter as the unit whose camera-activated event is raised.
   */
  private LocalUnit m_listenedUnit = null;
  protected CPatient            m_CPatient;
  protected ImgLoader           m_ImgContext;
  protected CUser               m_CUser;
  public CWorklistEntry         m_WorklistEntry;
  /**
   * Static, so one wrapper is shared by all instances. When it is null, pan, ceph, intra and PSP
   * captures return at once without notifying any listener.
   */
  public static DidapiWrapper     m_DidapiWrapper = null;
  /**
   * When null, onSolannaVision turns the missing starter into a SolannaStarterException and shows
   * the generic Solanna error.
   */
  private SolannaStarter            m_solannaStarter = null;
  /**
   * While this is null, every intracam command does nothing, and sendIntracamShutdownCommand still
   * reports success.
   */
  private IntracamStarter m_intracamStarter = null;
  private IDDXServices          m_DDXServices;
  private IPermissionService    m_PermissionService;

  /**
   * Must be non-null before captureWithPmii runs. Its public fields are overwritten from the
   * application on every capture.
   */
  private RxPmiiApi             pmiiApi;

  /**
   * Refreshes every pmiiApi field at capture time, so a capture uses the current user, patient and
   * worklist entry rather than values from an earlier call. The 2D module is looked up through the
   * service provider and cast to XRayModule, and its worklist entry and pregnancy flag are read
   * from that instance.
   */
  private void setPmiiApiFields(IRxApplication app) {
    pmiiApi.cUser         = app.getCurrentUser();
    pmiiApi.cPatient      = app.getCurrentPatient();
    pmiiApi.clientWorkstation = app.getClientWorkstation();
    pmiiApi.imagingProxy  = app.getImagingProxy();
    pmiiApi.xrayModule3D = (I3DImagingServices) app.getServiceProvider(I3DImagingServices.class);
    pmiiApi.xrayModule2D  = (XRayModule) app.getServiceProvider(IImagingServices.class);
    pmiiApi.worklistEntry = pmiiApi.xrayModule2D.m_WorklistEntry;
    pmiiApi.isPregnant    = pmiiApi.xrayModule2D.isPatientPregnant();
    pmiiApi.frame         = app.getMainFrame();
    pmiiApi.app           = app;
  }

  /**
   * Convenience form with no study and no imaging plan.
   */
  public void captureWithPmii(IRxApplication app, PmiiDevice device) throws Exception {
    captureWithPmii(app, device, null, null);
  }
  /**
   * Throws a plain Exception when pmiiApi is unset. Otherwise it refreshes the fields and passes
   * the device, the optional study and plan, and the main frame's size and screen position to the
   * capture.
   */
  public void captureWithPmii(IRxApplication app, PmiiDevice device, CStudy cstudy, CImagingPlan cimagingplan) throws Exception {
    if (pmiiApi == null) {
      throw new Exception("PMIIAPI not initialized!");
    }

    setPmiiApiFields(app);
    Point windowPosition = new Point();
    // getLocationOnScreen is only called while the frame is showing, because AWT throws
    // IllegalComponentStateException otherwise. A hidden frame leaves the position at (0,0).
    if (m_App.getMainFrame().isShowing()) {
      windowPosition = m_App.getMainFrame().getLocationOnScreen();
    }
    pmiiApi.capture(device, cstudy, cimagingplan, m_App.getMainFrame().getSize(), windowPosition);
  }

  /**
   * Attaches every ProFace image to the ID of the first 3D image, and does nothing when there are
   * no 3D images. A failure on one image is logged and the loop goes on with the rest.
   */
  private void createProFaceOverlays(LinkedList<CImage> imagesProface, LinkedList<CImage> images3d, I3DImagingServices i3d) {
    if (images3d.isEmpty()) {
      return;
    }
    for (CImage profaceImage : imagesProface) {
      try {
        i3d.addProfaceOverlay(profaceImage, images3d.getFirst().getImageID());
      } catch (Exception e) {
        RxLogWriter.LOG.debug("Failed to add overlay to proface image");
        RxLogWriter.LOG.catching(e);
      }
    }
  }

  /**
   * Pushes the 2D images to this module first and swallows any failure, so the ProFace image is
   * still shown in the 3D view.
   */
  private void showProFaceImage(CImage profaceImage, LinkedList<CImage> images2d, I3DImagingServices i3d) {
    try {
      notify2dModuleOfNewImages(images2d);
    } catch (Exception e) {
      RxLogWriter.LOG.debug(e);
    }
    i3d.setCImage(profaceImage, true);
  }

  /**
   * Unlike showProFaceImage, a failure while adding 2D images propagates, and the 3D view is then
   * not updated. An empty 3D list makes getFirst throw NoSuchElementException.
   */
  private void show3dImages(LinkedList<CImage> images3d, LinkedList<CImage> images2d, I3DImagingServices i3d) throws Exception {
    notify2dModuleOfNewImages(images2d);
    // More than one 3D image is stitched together; a single image is shown directly.
    if (images3d.size() > 1) {
      i3d.stitchForViso(images3d);
    } else {
      i3d.setCImage(images3d.getFirst(), true);
    }
  }

  /**
   * Decodes, regenerates and adds each image one at a time. An exception part-way through leaves
   * the earlier images already added.
   */
  private void notify2dModuleOfNewImages(LinkedList<CImage> images2d) throws Exception {
    for (CImage image : images2d) {
        CDecodedImage decodedImage = new CDecodedImage(image);
        decodedImage.decode(true);
        decodedImage.regenerateImage();
        addImage(decodedImage);
    }
  }

  /**
   * Decodes all images before any are selected, so one decode failure selects none of them. A null
   * or empty list only logs.
   */
  private void show2dImages(LinkedList<CImage> savedImages) throws Exception {
    if (savedImages != null && !savedImages.isEmpty()) {
      LinkedList<CDecodedImage> decodedImages = new LinkedList<CDecodedImage>();
      boolean hasImageStack = false;
      for (CImage image : savedImages) {
        CDecodedImage cdi = new CDecodedImage(image);
        cdi.decode(true);
        cdi.regenerateImage();
        decodedImages.add(cdi);

        // One image of type 1 with string attribute 171 set is enough to switch the whole batch to
        // stack selection.
        if (image.getImageType() == 1 && image.getStringAttrib(171) != null)
          hasImageStack = true;
      }

      if (hasImageStack) setSelectedWithCDImageStack(decodedImages);
      else setSelectedWithCDImages(decodedImages);
      // Listeners are notified only after the selection has been made.
      notifyImageLoadListeners();

    } else {
      RxLogWriter.LOG.debug("No 2D images to show");
    }
  }

  /** Called if user selects capture pano */
  public void onCapturePan()
  {
    // Permission is checked before the Viso switch, so the Viso path needs the same authorization
    // and onCaptureViso is not reached when the check fails.
    if (!m_PermissionService
      .checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }
    final boolean isViso = RxProperties
      .getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
    if (isViso) {
      onCaptureViso();
      return;
    }
    // Without the DIDAPI wrapper the call ends silently, before any listener is told to wait.
    if (m_DidapiWrapper == null)
      return;

    // Listeners learn that a capture is pending before captureImage runs.
    notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);

    captureImage(1, null);
  }

  /** Called if user selects capture ceph */
  public void onCaptureCeph() {
    // Same sequence as onCapturePan; only the first argument passed to captureImage differs.
    if (!m_PermissionService
      .checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    final boolean isViso = RxProperties
      .getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
    if (isViso) {
      onCaptureViso();
      return;
    }

    if (m_DidapiWrapper == null)
      return;

    notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);

    captureImage(2, null);
  }

  /** Called if user selects capture intra
   *
   * @param useStudy capture image to study,
   * @param allowWithoutStudy allow capturing without a patient related study
   * @param studyIn study to use, that is already selected
   * */
  public void onCaptureIntra(boolean useStudy, boolean allowWithoutStudy, CStudy studyIn) {

    // Unlike pan and ceph, there is no upfront permission check and no Viso redirect. The DIDAPI
    // check comes first.
    if (m_DidapiWrapper == null)
      return;

    notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.WAITING_FOR_READY);

    // The plan-type argument of the lookup depends on useStudy: true gives 1, false gives 2.
    int planType = useStudy ? 1 : 2;

    // Get imaging plan to use
    CImagingPlan cimagingPlan = getPlanForImageType(3, planType);

    // Permission is asked only when no plan was found. A found plan lets the capture proceed
    // without the authorization dialog.
    if (cimagingPlan == null && !m_PermissionService
        .checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
      return;
    }

    Frame frame = this.m_MainFrame;
    CStudy cstudy = null;
    // A plan can carry its own study. When it does, the study selection dialog below is skipped.
    if (cimagingPlan != null) {
      cstudy = getStudyForImagingPlan(cimagingPlan);
    }

    // The dialog is shown only when a study is wanted and neither the plan nor the caller supplied
    // one. If fill returns false, the dialog is never shown and capture continues with a null
    // study.
    if (useStudy && cstudy == null && studyIn == null) {
      boolean siteSelectionEnabled = false; // Don't allow site selection when capturing.
      StudySelectionDlg studySelectionDlg =
          new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
      boolean getStudies = true;
      boolean getTemplates = true;
      boolean filled = studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, true, true);
      if (filled) {
        studySelectionDlg.setVisible(true);
        // OK takes the chosen study, return value 3 captures without a study, and any other result
        // aborts the capture.
        if (studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
          cstudy = studySelectionDlg.getSelectedStudy();
        } else
          // 3: capture without study
          if (studySelectionDlg.getReturnValue() == 3) {
            cstudy = null;
          } else {
            return;
          }
      }
    }
    // A caller-supplied study always overrides the study found through the plan.
    if (studyIn != null) cstudy = studyIn;
    captureIntra(cstudy, cimagingPlan);

  }

  /** Called if user selects expose PSP
   *
   *      Difference to normal X-ray capture is that in case of PSP plate,
   *      we have to open PSP exposure dialog, which will do capture later.
   * */
  private void onExposePsp(Component source) {

      if (m_DidapiWrapper == null)
          return;

      // The lookup uses plan type 0. As with intraoral capture, permission is asked only when no
      // plan exists.
      CImagingPlan cimagingPlan = getPlanForImageType(3, 0);
      if (cimagingPlan == null && !m_PermissionService
              .checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
          return;
      }

      // The dialog receives the static DIDAPI wrapper and performs the exposure itself; this
      // method returns once the dialog has been made visible.
      DidapiPspExposureDlg didapiPspExposureDlg = new DidapiPspExposureDlg(m_MainFrame, getSelectedMainFrame().getMainPanel(), ResImg.L_INTRA_PSP_EXP, m_ImagingProxy, cimagingPlan, m_CPatient, m_CUser, m_DidapiWrapper);
      didapiPspExposureDlg.setVisible(true);
      return;
  }

  protected Process      m_IntraCamProcess        = null;
                 /**
                  * Volatile so that a value written on one thread, such as the thread started by
                  * onCaptureCam, is seen by the others.
                  */
                 volatile  boolean m_IntraCamActive       = false;
                 volatile  boolean m_IntraCamLaunching    = false;

  /** Intracam application will be notified of shutting down.
   *
   * @return true if OK, false if sending the command failed
   */
  public boolean sendIntracamShutdownCommand() {
    // Returns true when no starter exists. Only an IOException from the starter gives false, after
    // a warning is logged.
    try {
      if (m_intracamStarter != null) {
        m_intracamStarter.handleShutdownEvent();
      }
      return true;
    } catch (IOException e) {
      RxLogWriter.LOG.warn("Error shutting down intracam: " + e.toString());
      return false;
    }
  }


  /** Sends freeze command message to intracam
   * @throws IOException */
  public void sendIntracamFreezeCommand() throws IOException {
    // Does nothing without a starter; an IOException goes to the caller.
    if (m_intracamStarter != null) {
      m_intracamStarter.handleFreezeEvent();
    }
  }


  /** Sends pic capture command message to intracam
   * @throws IOException */
  public void sendIntracamPhotoCommand() throws IOException {
    // Same rule as the freeze command: no starter means no action, and an IOException reaches the
    // caller.
    if (m_intracamStarter != null) {
      m_intracamStarter.handlePhotoEvent();
    }

  }

  /** Called when intracam ends. */
  public void clearIntracamStatusFlag() {
      // Resets both flags so the next onCaptureCam call can launch the camera again.
      m_IntraCamActive = false;
      m_IntraCamLaunching = false;
  }

  /**
   * Tells whether the intracam window is open.
   * @return true if intracam window open, else false
   */
  public boolean isIntracamActive()
    {
    return m_IntraCamActive;
    }

  /**
   * Launches Intracam application if one is not active
   * @see m_IntraCamActive
   */
  @Override
  public void onCaptureCam()
  {

      // The flag is set before the thread starts, so a second call during launch is logged and
      // ignored. It stays true until clearIntracamStatusFlag runs.
      if (!m_IntraCamActive)
      {
        m_IntraCamActive = true;
            // Start intracam in its own thread
            Thread capThread =
                      new Thread(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          onCaptureCamThread();
                        }
                      });
                  // Launching on a separate thread keeps the caller free while onCaptureCamThread
                  // runs.
                  capThread.start();
      }
      else
        RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam process already running or trying to start");
    return;
  }

  /* This starts the stream for Solanna Vision */
  public void onSolannaVision() {
    try {
      // A missing starter is turned into a SolannaStarterException so it reaches the generic error
      // dialog below.
      if (m_solannaStarter == null) {
        throw new SolannaStarterException("Solanna starter is not initialized, cannot start stream--maybe port conflict earlier");
      }
      m_solannaStarter.handleUnitEvent(m_listenedUnit,
              new LocalUnitEvent(LocalUnitEvent.Types.SOLANNA_CAMERA_ACTIVATED));
    } catch (PairedUnitNotConnectedException e) {
      // Each failure kind maps to its own message: no paired unit, no camera, or a generic message
      // for IO and starter errors. All are logged at info level.
      RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
      JOptionPane.showMessageDialog(m_MainFrame,
              ResImg.E_INIT_SOLANNA_FAILED_NO_UNIT, RxText.E_ERROR,
              JOptionPane.ERROR_MESSAGE);
    } catch (CameraNotFoundException e) {
      RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
      JOptionPane.showMessageDialog(m_MainFrame,
              ResImg.E_INIT_SOLANNA_FAILED_NO_CAMERA, RxText.E_ERROR,
              JOptionPane.ERROR_MESSAGE);
    } catch (IOException | SolannaStarterException e) {
      RxLogWriter.LOG.info("Error starting Solanna Vision: " + e.toString());
      JOptionPane.showMessageDialog(m_MainFrame,
              ResImg.E_INIT_SOLANNA_FAILED_GENERIC, RxText.E_ERROR,
              JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * Set on the UI thread by onDDXExport and read by the worker in fetchFilesForDDXExport. Each
   * export replaces it.
   */
  DDXExportViewController controller;

  /* This starts the export for DDX Cloud */
  public void onDDXExport() {

    // Missing DDX services and missing keys show the same keys error.
    if (m_DDXServices == null) {
      JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
      return;
    }

    String title = ResResource.L_DDX_DIALOG;
    String appKey = null;
    String appPrvKey = null;
    CUser currentUser = m_App.getCurrentUser();
    // Keys are only checked when a user is logged in. With no current user, the export goes on
    // without the bAreKeysSet check.
    if (currentUser != null) {
      // Get API Keys from current user
      appKey = currentUser.getCPerson().getDDXPublicKey();
      appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

      // Keys are pushed only when both exist and each is longer than 20 characters. Shorter keys
      // are ignored, and the export then relies on keys already set on the services. The title
      // gains the user's name only when keys are set here.
      boolean bSetKeys = false;
      // Set keys to DDX Services if they're present for the current user
      if (appPrvKey != null && appKey != null && appPrvKey.length() > 20 && appKey.length() > 20)
        bSetKeys = true;
      if (bSetKeys) {
        m_DDXServices.setUserKeys(appKey, appPrvKey);
        title += " (" + currentUser.getFirstName() + " " + currentUser.getLastName() + ")";
      }

      if (!m_DDXServices.bAreKeysSet()) {
        JOptionPane.showMessageDialog(this, ResImg.L_TB_H_DDX_KEYS, ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    int imageCnt = getSelectedMainFrame().getImageCount();
    LinkedList<CDecodedImage> imgList = getSelectedMainFrame().getImageList();

    boolean bEmpty = imgList.isEmpty();
    int imageCntInFrame = getSelectedMainFrame().getImageCount();
    // Both arrays are sized from the frame's image count and filled by index from the image list,
    // so the list must hold at least that many images.
    ImageInfo[] imageInfos = new ImageInfo[imageCntInFrame];
    LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[imageCntInFrame];

    if (imgList.size() != 0 || !bEmpty) {
      for (int i = 0; i < imageCntInFrame; i++) {
        CDecodedImage dImg = imgList.get(i);
        CImage img = dImg.getCImage();
        imageInfos[i] = img.getImageInfo();
        imageAttribs[i] = img.getAttributes();
      }
    }

    DDXViewFactory viewFactory = new DDXViewFactory(this.m_DDXServices, m_App);
    if (controller != null) {
      // The previous export view is closed through Platform.runLater because JavaFX stages belong
      // to the FX application thread. The new view opens right after, without waiting for that
      // close.
      Platform.runLater(() -> {
        viewFactory.closeStage(controller.getStage());
      });
    }
    // The new controller is stored before the worker starts, so fetchFilesForDDXExport sends its
    // file list to this view.
    controller = viewFactory.showDDXExportView();

    // Threaded because writing of the images must not block the UI.
    Thread imageWriterThread =
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              fetchFilesForDDXExport();
            } catch (Exception ex) {
              // Failures are only logged at debug level, and the export view then receives no file
              // list.
              RxLogWriter.LOG.debug(ex);
            }
          }
        });
    imageWriterThread.start();
  }

  // Called from a thread
  public void fetchFilesForDDXExport() {

    // Collect the images viewed in the selected frame
    LinkedList<CDecodedImage> imagesToExport = null;
    LinkedList<CDecodedImage> openImages = new LinkedList<>();
    // openImages is passed in empty; the returned list decides which images are exported.
    imagesToExport = getSelectedMainFrame().getViewedImages(openImages);

    // n is the 1-based position given to the exporter along with the total count, e.g. the third
    // image is exported as 3 of numImages.
    int n = 1;
    int numImages = imagesToExport.size();
    String[] fileNames = new String[numImages];
    ImageInfo[] imageInfos = new ImageInfo[numImages];
    LinkedList<ImageAttrib>[] imageAttribs = new LinkedList[numImages];

    String imgFolder = DDXTools.getDDXExportFolder();

    String fileName = null;
    // iNum counts only successful exports, so the output arrays are packed. For example, if the
    // second of three images fails, the third lands at index 1 and the last slot stays null.
    int iNum = -1;

    for (CDecodedImage cdimage : imagesToExport) {
      String format = "jpg";
      ImageInfo imgInfo = new ImageInfo(cdimage.getImageInfo());

      CPatient cpatient = m_CPatient;
      // Fetch associated operator
      CPerson operator = ExportTools.getOperatorForImage(m_ResourceProxy, imgInfo);

      CImage cimage = cdimage.getCImage();
      LinkedList<CImplant> implants = cimage.getImplants();
      ImageView paintView = new ImageView(cdimage);
      paintView.setShowAnnotationsMode(true);
      paintView.setShowMeasurementsMode(true);

      STLSplitter stlSplitter = this.getSelectedMainFrame().getSTLSplitter();
      // Implants are drawn only when present. Deleted implants are skipped, and each shape uses
      // the image's calibration scale as its pixel size.
      if (implants != null && implants.size() > 0) {
        // In order to print possible implants into the image, we need to create
        // implantShape objects wating to be drawn.
        Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
        double pixelSize = cimage.getCalibScale();

        // create implant shape objects for possible implants
        // in the image and add to viewPainter they will be
        // paint over the image.
        if (implants != null) {
          for (CImplant imp : implants) {
            if (!imp.isDeleted()) {
              ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);
              String stlSource = imp.getImplant().getSourceFile();
              // Voxel bytes are loaded through the STL splitter under geometries/implants/, and
              // only for implants that name a source file.
              if (stlSource != null) {
                implant.setVoxelBytes(stlSplitter.getVoxelBytes("geometries/implants/", stlSource));
              }
              implantShapes.add(implant);
            }
          }
        }
        // Hands the shapes to the view, so they are painted over the exported image together with
        // annotations and measurements.
        paintView.updateImplants(implantShapes);
      }

      int exportType = 0;
      fileName = DDXTools.createImageFileName(imgInfo, cimage.getAttributes());

      Component source = this;
      // Export images as JPG
      String path = ImgExporter.exportImage(source, imgFolder, fileName, cdimage, numImages, n++, exportType, false, format, m_ImagingProxy, false, false, false, cpatient, operator, paintView, true);

      // A null path means the exporter wrote nothing, and that image is left out of the arrays.
      // The recorded image size is replaced by the written file's length, cast to int.
      if (path != null) {
        iNum++;
        File file = new File(path);
        imgInfo.setImageSize((int) file.length());

        // Fill in arrays
        fileNames[iNum] = path;
        imageInfos[iNum] = imgInfo;
        imageAttribs[iNum] = cimage.getAttributes();
      }

    } // for (imagesToExport)
    // Passes the full arrays, including any null slots left by failed exports, to the view stored
    // by onDDXExport.
    controller.setFileNames(imageInfos, fileNames);

  }

  /**
   * Creates a CloudSenderDlg only to reach its case manager. It initialises that manager first,
   * then asks it to build the non-cloud Smile Design package for the given images at
   * targetFileName.
   */
  public void onSmileDesignZipExport(LinkedList<CDecodedImage> imageList, String targetFileName, boolean sendAsProcessed) {
    CloudSenderDlg cloudSenderDlgStub = new CloudSenderDlg(m_CUser, m_App, m_MainFrame, null, false);
    cloudSenderDlgStub.initCloudCaseManager();
    cloudSenderDlgStub.getCloudCaseManager().createSmileDesignNonCloudPackage(imageList, targetFileName, sendAsProcessed);
  }
}
