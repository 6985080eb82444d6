/*
 * Serves as a Swing panel and imaging module of the host application. initModule wires the panel
 * to the host's proxies and registers it as the IImagingServices provider, then, depending on
 * viewer mode and on server and local settings, creates the camera starters and the automatic
 * second-opinion sender. loadServices pulls in the optional services afterwards. A change of
 * patient or user flows through setPatient and setUser, which reset the UI, pass the change to
 * every open image frame and to the overview panel, and restart image loading and server
 * notification subscriptions. canClose refuses to leave the module while any capture flag is set,
 * and exitModule stops the starters and wrappers and saves modified frames.
 */
/*
 * Builds the Swing screen of an imaging module and connects it to the hosting application.
 * createUI runs once per instance. It registers a key filter, creates the admin module and starts
 * the PMII API setup on a background thread that signals a lock when done. It may load DIDAPI once
 * per process through a static wrapper, then lays out a toolbar strip, image frames and an
 * overview panel. A toolkit-wide mouse listener lets the user drag the overview panel's top edge
 * to move height between it and the image frames. setWorklistEntry applies the entry's patient
 * before storing the entry.
 */
/*
 * Acts as the imaging module panel: it keeps the current patient's image context in m_ImgContext,
 * one overview panel and a list of image frames, and opens images in those frames when other parts
 * of the application ask. Images come from the imaging proxy through an ImgLoader, go into the
 * overview via setOverviewImages and into frames via addImageToFrame, and then selectionChanged
 * runs; on request the application switches to this module. Load listeners belong to each
 * instance, but capture listeners sit in one static list, so capture notices and cancel checks
 * reach listeners registered on any instance. Several methods create m_ImgContext lazily from
 * m_CPatient, so they only open images once a patient is set, and every Swing cursor change is
 * mirrored on the JavaFX scene.
 */
/*
 * Opens decoded X-ray images into a list of study frames and keeps the patient's image context and
 * overview panel in step with them. It also handles DICOM printer and storage lookup, hand-off to
 * the print editor, and saving of imaging plans through the imaging proxy. Images come in through
 * insertCDImages or setSelectedWithImages. Both skip archived images, register new ones in
 * m_ImgContext and then add them to the selected frame. setSelectedWithImages can wait until the
 * context has loaded, then opens images on a background thread once the panel has a width. All
 * frames share one adjustment dialog, which activateStudy hands to the frame it selects; database
 * failures in the plan methods are logged, shown in a dialog and returned as null.
 */
/*
 * Runs the 2D imaging panel for the current patient, which brings new images into the shared image
 * context and opens them in image frames. Imports go through an ImageParamDlg. When MPPS is
 * enabled, the import is bracketed by a DICOM MPPS N-CREATE sent before the dialog and an N-SET
 * sent after it, each on its own sender thread. Double-clicks from the overview open single
 * images, stacks or linked studies. Archived images are first offered for retrieval, and a
 * one-shot load listener opens them once the image list has been reloaded. Export loads full-size
 * images before handing them to ImgExporter, and the prepare methods record progress in volatile
 * flags and counters.
 */
/*
 * Runs an X-ray imaging workspace panel that keeps a list of main image frames and fills the
 * selected frame with images chosen in the overview. The first call to prepareImageView builds one
 * shared image adjustment panel and inserts it into m_MainXPanel. Later calls only reselect an
 * image control. viewSelected gathers the loaded images and asks whether archived ones should be
 * retrieved. If the user agrees, placing them waits for a one-shot load listener; otherwise the
 * non-archived images are added at once. Every path finds its target through m_ImageFrames, the
 * shared state.
 */
/*
 * A Swing panel for 2D imaging that holds the active patient's image context, keeps the overview
 * panels and radiology thumbnails in step with it, builds the horizontal toolbar and moves images
 * to another patient. The image context in m_ImgContext is loaded lazily by getImageContext and
 * shared by every path that changes images. moveImage checks permission, widens the selection,
 * checks locks and asks for a target patient. It then updates images and studies on the server
 * through m_ImagingProxy, removes them from the context, reloads studies and refreshes the view.
 * Delete and inactivate callbacks end with the same reload, setOverviewImages and
 * notifyImageLoadListeners sequence.
 */
/*
 * Builds the toolbar of an X-ray imaging panel. createButtons wraps each user command in an
 * AbstractAction that forwards to an on* handler, then turns it into a button with createButton.
 * Every listed button goes into m_Buttons, and most also go into one role list (capture, input,
 * view, import, export or output). Which buttons appear depends on the static m_DidapiWrapper, the
 * Viso capture property, features licensed by m_App, a server setting read through m_BaseProxy,
 * and local setting values. m_App and m_BaseProxy must be set before createButtons runs, and the
 * lists are never cleared, so a second call appends a second set of buttons.
 */
/*
 * Builds the imaging module's toolbar buttons for ProScanner, ProScanner 2 and TWAIN acquisition,
 * routes named button presses, starts the ceph and auto-trace workflows, and places newly captured
 * images into the viewer. Each create method wraps an acquire handler in an anonymous Action and
 * turns it into a fixed-size, initially disabled button through createButton. The new button is
 * then appended to the shared lists. Later, pressButton finds buttons in m_Buttons by the name
 * that createButton assigned. Captured images pass through setCapturedImages into m_ImgContext,
 * then to the image load listeners, then into either a study layout or separate frames, and the
 * overview is shown last.
 */
/*
 * Drives X-ray image capture for the current patient through capture dialogs built on the shared
 * Didapi wrapper. The results go into the image context, the overview thumbnails, the main frame
 * and, where one applies, a study and an imaging plan. Panoramic and cephalometric capture opens
 * the capture dialog, unless local setting 40 is 1; then a reprocessing flow rewrites an existing
 * image file and imports it instead. Intra-oral capture uses its own dialog and can attach retakes
 * of planned images to the studies of the originals. After a successful capture other workstations
 * are notified, and in auto-close mode the capture listeners receive the first image.
 */
/*
 * A Swing panel that shows one or more image frames above an overview strip that can be shown or
 * hidden. It lets the user choose image layouts and saves them, and it runs device captures
 * through an RxPmiiApi that is created once and reused. Showing or hiding the overview goes from
 * showOverview to onShowOverview. That method either restores the stored overview height or gives
 * the whole height to the frames, split evenly among m_ImageFrames. Each capture method calls
 * captureWithPmii, reads the images left in pmiiApi, sorts or decodes them, sends them to 2D, 3D
 * or study views, and then clears pmiiApi. Layout choices are written back as per-user global
 * settings, both through the base proxy and into the local RxSettings cache.
 */
/*
 * Acts as the imaging panel's capture and export controller. X-ray, intraoral, PSP and PMII
 * captures pass through permission checks and Viso or DIDAPI routing before capture starts, and
 * camera and Solanna actions are delegated to starter objects. Captured image lists flow through
 * decode-and-regenerate helpers into the 2D view, while 3D results go to the I3DImagingServices
 * provider. The static DIDAPI wrapper gates most X-ray captures, and pmiiApi must be set before a
 * PMII capture. The DDX export controller field is shared between the UI method that opens the
 * export view and the worker thread that fills it.
 */
/*
 * Runs two outbound flows for the images on screen: a second-opinion round trip through
 * PearlAPIWrapper, and a cloud export dialog. The second-opinion path authenticates on the calling
 * thread. A SwingWorker then runs sendFilesToPSO, which starts one sender thread per eligible
 * image and waits on a CountDownLatch, then starts one receiver thread per image and waits on a
 * second latch; every worker is handed this module. Cloud export does login and package
 * preparation on a background thread while a cancellable wait prompt may show, then opens the
 * sender dialog on the event thread, with m_CloudDlgIniting blocking a second export meanwhile.
 * The remaining export hooks delegate to ImgExporter, and two helpers leave and restore macOS full
 * screen.
 */
/*
 * Captures X-ray images from cameras, TWAIN sources and an external scanner program, then stores
 * them for the current patient and refreshes the loaded image data. Camera images go through
 * addCamImageToList, which encodes, tags and inserts each one through the imaging proxy. TWAIN and
 * scanner studies go through captureStudy, which clears temp files, runs a capture dialog and
 * links retakes. The onProScanner*Acquire entry points choose an imaging plan or study first. They
 * then either run the capture dialog on the Swing thread or launch the scanner process on a worker
 * thread and import its files afterwards. Patient, user, worklist entry, image context, proxy and
 * the m_ProScanning flag are state shared across these paths.
 */
/*
 * Imports scanned image files for the current patient into the imaging module. readProScannerFiles
 * reads a one-line, semicolon-separated file list that the scanner leaves in a per-patient text
 * file inside a platform-specific settings folder, deletes that list file, picks DICOM output and
 * a compression mode from settings, and passes everything to fetchProScannerFiles. That method
 * falls back to listing every plain file in a configured import directory when no list was found,
 * then imports each file through importImage, with extra parameters taken from an optional sidecar
 * ".txt" properties file. Afterwards, successful imports have their image and sidecar deleted,
 * failed auto imports are moved to a configured error directory, and listeners and the overview
 * images are refreshed. A progress monitor is shown only when the import dialog setting is off.
 */
/*
 * Recovers and imports X-ray images for the current patient, and opens TWAIN source settings once
 * a permission check passes. getScannerTempFiles scans a temp folder for files left by TWAIN or
 * ProScanner captures. It sorts them into the current patient's and other patients' files by the
 * patient ID embedded in each name, then either imports the current patient's files or warns about
 * the others. TWAIN imports go through fetchTWAINFiles, which takes a 'folder;name;name;' string,
 * reads optional .txt parameter sidecars and picks image type and output format from settings. It
 * then deletes or moves each file depending on the import result. The shared fields m_CPatient,
 * m_App and m_ResourceProxy supply the patient ID, licensing checks, the user token and lookups of
 * other patients.
 */
/*
 * Hosts a patient's imaging view and turns menu actions into work on its images: creating a study,
 * partitioning one image, importing from a folder, files, DICOM or DICOMDIR, exporting DICOMDIR,
 * printing, DICOM storage, launching an external application and e-mail export. Most actions first
 * pass a permission or authorization check and stop quietly when it yields null. All of them share
 * the loaded-image context, the current patient and user, and the selected main image frame. After
 * images are added, the code calls notifyImageLoadListeners and then setOverviewImages(false), so
 * listeners and the overview see the new set without the image frame being reset.
 */
/*
 * Hosts the X-ray imaging panel for the current patient and user, holding one or more
 * MainImageFrame views of which one is selected at a time. Export actions pass through a
 * permission check and then go to ImgExporter with the selected frame. Accepted imaging plans are
 * fetched through m_ImagingProxy and cached in m_AcceptedPlans. Matching plans are offered to the
 * user in PlanChooserDlg, and chosen plans are saved back and refreshed in the cache. Image
 * loading runs on background threads and hands UI updates back to the Swing event thread with
 * invokeLater. The volatile preparing fields let addImageToFrame wait for a loader that runs
 * elsewhere.
 */
/*
 * Hosts the X-ray imaging module panel: it loads the selected patient's images, forwards camera
 * events from a dental unit to the right capture helper, imports image files and reloads images
 * when the server reports a change. Images load on an ImageLoaderThread, which reports progress,
 * then publishes its ImgLoader as m_ImgContext and updates the overview panel and toolbar. Camera
 * events from the listened LocalUnit reach IntracamControlListener, which sends them to Intracam,
 * a TWAIN source driven by key presses, or the Solanna starter. All paths read the shared
 * m_CPatient, and each result is dropped or refused when no patient is selected.
 */
/*
 * Ties patient selection, a connected dental unit, camera captures and second-opinion processing
 * together inside one imaging panel. Captured photo and video files arrive as filenames and are
 * matched to a patient. They are then stored on background threads, one lock per kind: photos
 * become decoded images passed to setCapturedImages, and videos are sent as streamed attachments.
 * An application listener tracks which local unit is connected and forwards its camera status to
 * the starter, while server notifications are subscribed and unsubscribed per patient on
 * short-lived threads. Second-opinion runs use two count-down latches and an error list, which
 * must be reset before errors are registered and published afterwards.
 */
package renvitec.module;
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.iadmin.IAdminModuleSetting;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.RomexisCameraFinder;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.PersistenceListenerManager;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.CameraStatusListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxPanel;
import romexis_client_dr.radiology.RadiologyController;

import renvitec.admin.AdminModuleImg;
import renvitec.admin.DicomSettings;
import renvitec.admin.ImageTemplatesModule;
import renvitec.admin.ImageTemplatesSettings;
import renvitec.admin.SecuritySettings;
import renvitec.capture.RxPmiiApi;
import renvitec.intracam.IntracamStarter;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.second_opinion.PearlAPIWrapper;
import renvitec.second_opinion.SecondOpinionAutomaticSender;
import renvitec.second_opinion.SecondOpinionError;
import renvitec.solanna.SolannaStarter;
import renvitec.ui.MainImageFrame;
import vallanix.cloud.CloudSenderDlg;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iclient.IDentalRecordServices;

import dorreria.iserver.IHL7Proxy;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexisdidapiw.DidapiWrapper;
import romexistwain.TwainWrapper;
import com.sun.jna.Native;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.border.Border;
import belsatec.tools.FxTools;
import belsatec.ui.HidingPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.ui.ImageAdjustment;
import cyrerex.LAFConstants;
import ralradex.tools.RxTools;
import ralradex.melmetra.LocalSetting;
import romexisdidapiw.IDidapiPm;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashMap;
import belsatec.archive.ArchiveTools;
import belsatec.types.IImgLoaderListener;
import romexis_client_dr.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.ui.ImgOverviewPanel;
import ralradex.res.RxText;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageParam;
import java.awt.Component;
import java.util.Collection;
import belsatec.res.ResBase;
import belsatec.tools.DbTools;
import belsatec.tools.ImageStackTools;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import ralradex.tools.RxTimeTools;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.PlanImage;
import romexistwain.TwainSource;
import java.awt.Container;
import java.util.AbstractList;
import belsatec.archive.ArchiveRetriever;
import belsatec.ui.ImageParamDlg;
import renvitec.tools.ImgExporter;
import ralradex.types.RxSettings;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.tools.DicomTools;
import sellemex.melmetra.ImageAttrib;
import javax.swing.JScrollBar;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImageControl;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import vallanix.patient.PatientSelectionDlg;
import sellemex.types.CStudyImage;
import sellemex.melmetra.Study;
import java.util.function.Consumer;
import javax.swing.AbstractAction;
import java.awt.Image;
import java.util.HashSet;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.SendToAutoTraceDlg;
import java.util.Enumeration;
import java.util.Iterator;
import belsatec.uikit.RxFileFilter;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import sellemex.types.DidapiParams;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import javax.swing.JFrame;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.ui.LayoutChooserDlgExt;
import cyrerex.WindowGlue;
import ralradex.melmetra.GlobalSetting;
import sellemex.types.ImageLayout;
import java.util.Vector;
import javafx.application.Platform;
import belsatec.ddx.DDXTools;
import belsatec.localunit.LocalUnitEvent;
import belsatec.tools.ExportTools;
import belsatec.tools.STLSplitter;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import renvitec.capture.DidapiPspExposureDlg;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.PairedUnitNotConnectedException;
import renvitec.solanna.SolannaStarterException;
import vallanix.res.ResResource;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import solmetra.types.CPerson;
import java.awt.image.BufferedImage;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import belsatec.res.app.ResApp;
import renvitec.second_opinion.SecondOpinionReceiverWorker;
import renvitec.second_opinion.SecondOpinionSenderWorker;
import renvitec.ui.SecondOpinionWaitingDialog;
import vallanix.cloud.CloudCaseView;
import vallanix.tools.LoginDialog;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import sellemex.cloud.CloudAccountInfo;
import sellemex.second_opinion.integration.JsonErrorCode;
import sellemex.tools.ExportCase;
import sellemex.types.CAnnotation;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;
import javax.imageio.ImageIO;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import romexis_client_dr.enums.AttributeType;
import ralradex.tools.FileTools;
import ralradex.tools.StrTools;
import sellemex.intracam.IntraCamProperties;
import java.awt.event.ActionListener;
import javafx.scene.control.Dialog;
import javax.swing.Timer;
import belsatec.res.admin.ResAdmin;
import renvitec.pspcapture.ProScannerCaptureDlg;
import renvitec.pspcapture.ProScannerProcessLauncher;
import renvitec.pspcapture.PspCaptureDlg;
import renvitec.pspcapture.TWAINCaptureDlg;
import valroro.pmdicom.PMDcmTools;
import sellemex.tools.ImageTools;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Properties;
import javax.swing.ProgressMonitor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import renvitec.ui.TwainSettingBitField;
import java.util.IllegalFormatException;
import renvitec.ui.TwainSettingsDlg;
import solmetra.melmetra.Person;
import java.io.FilenameFilter;
import java.util.Locale;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.PartitionDialog;
import sellemex.iclient.ISmileDesignServices;
import belsatec.ui.IParentContainer;
import renvitec.ui.PlanChooserDlg;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonToothPart;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import belsatec.localunit.ILocalUnitEventListener;
import vallanix.patient.PatientSelectionPanel;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;
import com.taltalor.romexis.solanna.camera.StreamSource;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.apache.commons.io.FilenameUtils;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.ui.CameraStatusPanel;
import renvitec.res.ImagingLabels;
import renvitec.ui.AttachmentResultMonitor;

/**
 * This class is the main GUI module for the Patient data and the imaging.
 * This module contains:
 * <ul>
 * <li>Exactly one OverviewPanel</li>
 * <li>Several ImageFrames</li>
 * <li>and the toolbar with all its Buttons</li></ul>
 * 
 */
/**
 * Implements the imaging, overview, cloud, key, persistence and second-opinion callback
 * interfaces, so the application reaches all of them through this one panel object.
 */
/**
 * Main class for 2D X-ray/Photo window management, allows loading of multiple
 * X-ray/Photo images for a particular patient Also allows dragging of X-ray or
 * photo frames to by arranged by the user for closer inspection/comparison
 */
/**
 * XRay Imaging module.
 */
/**
 * Implements several listener and service interfaces, so one instance receives overview toggles,
 * persistence events and capture requests, and all of them act on the same frames, overview panel
 * and pmiiApi.
 */
/**
 * Panel that serves as the imaging module and also receives the cloud, overview, persistence, key
 * and second-opinion callbacks listed here.
 */
/**
 * Panel acting as the imaging module, combining scanner temp-file recovery with TWAIN settings and
 * TWAIN import.
 */
/**
 * Swing panel that serves as the imaging module and also acts as listener, cloud steward and
 * second-opinion synchronizer for the application.
 */
/**
 * One instance acts as the imaging module and as the listener for overview, persistence, intracam
 * key-event and second-opinion callbacks, and XRayModule.this is passed to every MainImageFrame it
 * creates.
 */
/**
 * Implements several service and listener interfaces on one panel, so image loading, camera
 * handling, imports and server notifications all work on the same fields (patient, image context,
 * overview panel, starters).
 */
/**
 * Implements Imaging functionality.
 */

@SuppressWarnings("serial")
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
		ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {

                 /**
                  * Volatile so that a value written on one thread, such as the thread started by
                  * onCaptureCam, is seen by the others.
                  */
	/**
	 * Declared volatile so that a write from another thread is seen by canClose, which refuses to
	 * leave the module while this is true.
	 */
	// Intracam "listener"
	volatile boolean m_IntraCamActive = false;	// If IntraCam window is open

	/**
	 * Like m_TWAINScanning and m_VisoCapturing, this makes canClose return false while it is set.
	 */
    /**
     * Set just before and cleared just after the capture dialog's setVisible call, so it is true
     * only while that call runs.
     */
    boolean m_DIDAPICapturing; // mark when capturing from Didapi is in progress
	boolean m_TWAINScanning;

	/**
	 * initModule decides the final value: it is cleared in viewer mode, when the server constant
	 * is 0, or on an MPR client.
	 */
	boolean m_EnableServerNotification = true;

	private static final long serialVersionUID = -1416686927424699454L;

	private static final int PLAN_ANY = 0;
	private static final int PLAN_WITH_STUDY = 1;
	private static final int PLAN_NO_STUDY = 2;
	/**
	 * Server setting key that initModule reads; m_solannaStarter is created only when this setting
	 * is enabled and the client is not a viewer.
	 */
	private static final String SETTING_SOLANNA_CONTROLSERVER_ENABLED = "SOLANNA_CONTROLSERVER_ENABLED";
	
	/**
	 * Server access used for plan queries, template lookup and loading second-opinion annotations.
	 */
	/**
	 * Used for imaging plans, DICOM AE lookup and fetching full-sized images.
	 */
    /**
     * Interface to all remote services
     */
	/**
	 * Proxy used to load the image list, fetch full-sized images and add images or stacks to the
	 * context.
	 */
	/**
	 * Handed to AdminModuleImg and to every MainImageFrame built in createUI, together with
	 * m_BaseProxy and m_Hl7Proxy.
	 */
	// -------------------data sources
	protected IImagingProxy m_ImagingProxy; // ref to imaging proxy
	/**
	 * Used to look up the other patients whose IDs appear in leftover temp file names.
	 */
	private IResourceProxy m_ResourceProxy; // ref to resource proxy
	/**
	 * Server proxy
	 */
	private IBaseProxy m_BaseProxy;
    /**
     * Used only to start the MPPS sender threads during import.
     */
	private IDicomProxy m_DicomProxy;
	private IHL7Proxy m_Hl7Proxy;

    /**
     * Supplies the workstation ID for imports and MPPS messages. Import passes 0 to the dialog
     * when this is null.
     */
	private Device m_ClientWorkstation; // reference to the workstation device

	/**
	 * The application
	 */
    /**
     * Application handle; fetchProScannerFiles reads a feature license from it, so it must be set
     * before an import runs.
     */
    /**
     * Imaging module application for 2D module management
     */
	protected IRxApplication m_App;
	private IAdminModule m_AdminModule;
	private List<IAdminModuleSetting> m_AdminModuleSettings;
	private IAdminModule m_ImageTemplatesModule;

    /**
     * Main window frame
     */
	protected Frame m_MainFrame;

	/**
	 * The constructor overwrites this on every construction, so it always points at the most
	 * recently built module.
	 */
	public static XRayModule m_Instance;

	// -------------------Solanna

	/**
	 * Unit whose camera events are being handled; cleared to null when the connection to it is
	 * lost, and passed to the starters and to error replies.
	 */
	/**
	 * Unit whose events this module receives; null until a unit connects, and then photo serials
	 * come only from the filename rule in addSolannaPhotoToList.
	 */
  /**
   * Passed to the Solanna starter as the unit whose camera-activated event is raised.
   */
	private LocalUnit m_listenedUnit = null;
	/**
	 * Guards updates of m_listenedUnit, which the camera callbacks also read when they report
	 * errors.
	 */
	private final Object m_listenedUnitLock = new Object(); // for mutual exclusion when updating the unit

	/**
	 * Folder the import file chooser opens in; it stays null until the first file of a successful
	 * onImportImage run sets it.
	 */
	private File m_ImportFolder;
	/**
	 * Final, and registered as the paired unit listener near the end of createUI.
	 */
	private final IntracamControlListener m_intracamControlListener;

	/** This is the list of all listeners that will be notified whenever the list of images is loaded. */
	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();

    /**
     * Static, so every instance shares the same listeners; the list is handed to DidapiCaptureDlg
     * before each dialog is shown so that the dialog can report to them.
     */
	/** This is the list of all listeners that will be notified whenever an image is aquired. */
	/**
	 * Static, so every module instance shares one list of capture listeners.
	 */
	private final static LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<IImageCaptureListener>();
	/**
	 * Patient whose person ID decides which temp files count as the current patient's in
	 * getScannerTempFiles.
	 */
    /**
     * Current patient; it must be non-null before readProScannerFiles runs, because its person ID
     * names the list file.
     */
    /**
     * Current patient placed within the context
     */
	/**
	 * Current patient; when null, the refresh and view methods return early or skip opening
	 * images.
	 */
	// -------------------state for current patient, etc
	protected CPatient m_CPatient; // reference to the current selected patient
	/**
	 * Sends synthetic key presses to the TWAIN capture window; when null, TWAIN deactivate, freeze
	 * and save requests are silently ignored.
	 */
	protected Robot m_robot = null;
	/**
	 * Checked by findPatientForVideo, so a video whose patient ID matches this earlier patient can
	 * still be attached after the selection has moved on.
	 */
	protected CPatient m_prevCPatient = null;
	/**
	 * Replaced only by a loader whose patient ID still matches m_CPatient when it finishes, so a
	 * slow load for a previous patient never overwrites the current context.
	 */
	/**
	 * Created lazily from m_CPatient on the first insert or selection, and null until then;
	 * getStudies returns null while it is null.
	 */
    /**
     * Reference to global image loader
     */
    /**
     * The loaded image context; viewSelected does nothing while it is null or its images are not
     * yet loaded.
     */
	/**
	 * Image list of the current patient; a loader result is stored here only if its patient ID
	 * still matches m_CPatient, and the view methods create an empty ImgLoader here when none
	 * exists yet.
	 */
	/**
	 * Stays null until getImageContext loads it for the current patient; every refresh path checks
	 * for null before using it.
	 */
	protected ImgLoader m_ImgContext;            			// connected to active patient

    /**
     * User placed within context for this 2D module
     */
	protected CUser m_CUser;
    /**
     * Contains information about settings of DICOM worklist entries
     */
    /**
     * Passed unchanged into each capture dialog.
     */
	/**
	 * Replaced by setWorklistEntry only after the entry's patient has been applied.
	 */
	public CWorklistEntry m_WorklistEntry;

	/**
	 * Filled by getAcceptedImagingPlans. It is null when there is no patient or user or when the
	 * query failed, and updatePlan moves a refreshed plan to the front.
	 */
	/**
	 * setPatient resets this to null, and setSelected calls getAcceptedImagingPlans each time the
	 * module is shown.
	 */
	private LinkedList<CImagingPlan> m_AcceptedPlans;

  /**
   * Static, so one wrapper is shared by all instances. When it is null, pan, ceph, intra and PSP
   * captures return at once without notifying any listener.
   */
	/**
	 * Static, so every module instance in the process shares one wrapper. createUI builds it only
	 * while it is null and sets it back to null when the native library cannot be linked, so a
	 * later createUI tries again.
	 */
	// -------------------DIDAPI

	/**
	 * Static, so all instances share it; createToolBar shows the capture group only when it is
	 * non-null or the viso capture property is set.
	 */
	/** DIDAPI wrapper handling the devices which use the Didapi communication solution.
	 */
    /**
     * Didapi library wrapper, shared with other modules.
     */
	/**
	 * When null, isDidapiAvailable reports false; applyImageReprocessing calls it directly, so it
	 * has to be set before that method runs.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;
	/**
	 * Static, so one wrapper is shared by every instance in the JVM; once it is non-null,
	 * initTwainLib skips both the library check and init().
	 */
	private static TwainWrapper m_TwainWrapper = null;

	// -------------------print and export

	// CDicomAe:s
	private CDicomAe m_PrinterAE;
	/**
	 * Overwritten on every getStudyAE call rather than cached.
	 */
	private CDicomAe m_StorageAE;

	/**
	 * Replaced on every onLaunchApp call, either by the target passed in or by the default looked
	 * up from the database.
	 */
	private LaunchTarget m_LaunchTarget;

	/**
	 * Created on the first second-opinion request and kept afterwards, so its auth token is reused
	 * across later requests.
	 */
	private PearlAPIWrapper m_pearlSOWrapper;

  /**
   * When null, onSolannaVision turns the missing starter into a SolannaStarterException and shows
   * the generic Solanna error.
   */
	// ------------------- Solanna Vision

	// Solanna
	private SolannaStarter m_solannaStarter = null;
	/**
	 * Only numbers the names of save threads, giving each a distinct suffix such as
	 * SaveSolannaPhotos-3.
	 */
	private final AtomicInteger m_atomicThreadCount;
	/**
	 * Photo saves run one at a time under this lock, and video saves under the next one, so a
	 * photo batch and a video upload can overlap but two of the same kind cannot.
	 */
	private final Object m_solannaPhotosLock = new Object();
	private final Object m_solannaVideosLock = new Object();

	private IntracamKeyEventHandler m_intracamKeyEventHandler = null;
	// Intracam
  /**
   * While this is null, every intracam command does nothing, and sendIntracamShutdownCommand still
   * reports success.
   */
	private IntracamStarter m_intracamStarter = null;

	/**
	 * List of capture buttons
	 */
	/**
	 * Filled elsewhere and read only by createToolBar for the capture group.
	 */
	/**
	 * setPatient enables or disables these by name when no DIDAPI wrapper exists, separately from
	 * m_Buttons.
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	/**
	 * List of module buttons
	 */
	/**
	 * Holds every toolbar button created here, in creation order; pressButton searches this list
	 * by name, so the first button with a matching name wins.
	 */
	/**
	 * Enabled only while a patient is set; setPatient toggles them on every change.
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	/**
	 * Holds only the per-source buttons built from TwainSource database entries; each of them is
	 * also in m_Buttons and m_InputButtons.
	 */
	protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<AbstractButton>(); // custom twain
	/**
	 * Subset of m_Buttons that start an acquisition; the TWAIN source-selection button is never
	 * added to it.
	 */
	/**
	 * List of input buttons of module
	 * (Buttons for capturing devices)
	 */
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	/**
	 * List of view buttons of module
	 */
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	/**
	 * List of output buttons of module
	 * (Buttons for printing, exporting and launching of apps)
	 */
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	/**
	* List of import buttons of the module
	 */
	protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<AbstractButton>();
	/**
	 * List of export buttons of the module
	 */
	protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();

	protected CloudSenderDlg m_cloudSenderDlg = null;

	// selection panel

	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonPrintSetup;
	/**
	 * Button for Print editor.
	 */
	private AbstractButton m_ButtonPrintEditor;
	/**
	 * Button for DICOM Print editor.
	 */
	private AbstractButton m_ButtonDicomPrintEditor;
	/**
	 * Button for DICOM Storage
	 */
	private AbstractButton m_ButtonDicomStorage;
	/**
	 * Button for image export
	 */
	private AbstractButton m_ButtonExport;
	/**
	 * Button for app launching
	 */
	private AbstractButton m_ButtonLaunchApp;
	/**
	 * Button for showing overview
	 */
	protected AbstractButton m_ButtonShowOverview;
	protected JPanel m_ToolBarPanel;					// the main toolbar
	protected JScrollPane m_ScrollPane;
	protected JPanel m_UpperPanel;

    /**
     * Panel showing an overview of all images of the current patient
     */
	// overview of patient's images
	protected ImgOverviewPanel2 m_OverviewPanel;

	/**
	 * Each panel in this list gets the same images in setOverviewImages, while only
	 * m_OverviewPanel has its navigator state saved beforehand.
	 */
	/**
	 * Created lazily and appended to by createUI, after the overview panel has been built.
	 */
	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;


	protected JPanel m_RadiologyPanel;
	/**
	 * Created once with the panel and handed to every print editor, so navigator state carries
	 * over between editor sessions.
	 */
	// various states and status information
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

	/**
	 * Every frame in this list is asked to drop cached annotations before a second-opinion send,
	 * not only the selected one.
	 */
   /**
    * The frames split the available height equally, because every resize divides by this list's
    * size; with three frames and 840 pixels free, each frame gets 280.
    */
	/**
	 * Frames that share the height left below the overview; expandCollapseOverview divides by
	 * their count, so the list must not be empty when it runs.
	 */
	// image frames
    /**
     * List of active imaging windows for the current patient
     */
    /**
     * Open main frames; getSelectedMainFrame falls back to the first entry, and onStudyDeleted
     * never closes a frame while it is the only one.
     */
	/**
	 * Frames whose images getOpenImages collects, in list order.
	 */
	/**
	 * setStudyLayout appends to this list only when every existing frame already shows a study.
	 */
	/**
	 * Frames stacked above the overview panel; the resize drag splits the remaining height equally
	 * among them.
	 */
	protected LinkedList<MainImageFrame> m_ImageFrames;
	/**
	 * Stays null unless createRadiologyModule runs with feature 125 licensed, so setOverviewImages
	 * checks it before use.
	 */
	private RadiologyController m_RadiologyController;

	// -------------------optional services

	public IDentalRecordServices m_DentalRecordServices;
	public I3DImagingServices m_3DImagingServices;

	/**
	 * Fetched from the application on the first cloud export; if the application returns null it
	 * stays null, so the next export asks again.
	 */
	private CloudServicesProxyFacade m_CloudServices;
	private IDDXServices m_DDXServices;

	/**
	 * Consulted before the TWAIN settings dialog opens.
	 */
	private IPermissionService m_PermissionService;
	// ------------------- panels for smart panorama

    /**
     * Orders the SmartPan layer images before they are stacked into the main frame when no study
     * was created automatically.
     */
	/**
	 * Orders every non-resliced stack in setSelectedWithCDImageStack; one instance is reused for
	 * all calls.
	 */
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();
    /**
     * Passed to the capture dialogs; when true, a successful capture also sends the first captured
     * CImage to the capture listeners.
     */
	private boolean m_autoCloseDialog = false;

   /**
    * True only while onCaptureViso runs; its finally block resets it even when the capture throws.
    */
	// ------------------- Viso PM Bridge

	private boolean m_VisoCapturing = false; // Set during viso capturing
   /**
    * Static, so every instance shares it; it is true only during a Viso capture and is reset in
    * the same finally block as m_VisoCapturing.
    */
	public static boolean m_pmbridgeVisoActive = false; // this is just a tunneling variable

  /**
   * Must be non-null before captureWithPmii runs. Its public fields are overwritten from the
   * application on every capture.
   */
	// -------------------PMII API (new viso device support)

   /**
    * Created once by initPmiiApi and reused; each capture path clears its saved images after
    * reading them.
    */
	private RxPmiiApi pmiiApi;
	// notified once the PMII API initialization has finished or was skipped
	/**
	 * Monitor that createProScanner2Buttons waits on, for at most 5000 ms, before it asks whether
	 * ProScanner 2 studies are supported.
	 */
	/**
	 * Lock that serialises creation of pmiiApi; pmiiApiInitializationTimeoutMs bounds that wait at
	 * 5000 ms.
	 */
	private final Object pmiiApiInitializationLock = new Object();
	private static final long pmiiApiInitializationTimeoutMs = 5_000; // 5 s

	// -------------------

	private SecondOpinionAutomaticSender m_secondOpinionAutomaticSender = null;
	/**
	 * Created elsewhere and counted down once per sent image by countDownTheLatch; while null,
	 * counting down does nothing.
	 */
	/**
	 * Replaced on every send, with a count equal to the number of images actually sent.
	 */
	private CountDownLatch m_secondOpinionSendersLatch = null;
	private CountDownLatch m_secondOpinionReceiversLatch = null;
	/**
	 * Stays null until resetSecondOpinionErrorsList runs; registerSecondOpinionError adds to it
	 * without a null check.
	 */
	private List<SecondOpinionError> m_listOfSecondOpinionErrors = null;

	/**
	 * When non-null, DIDAPI is initialized by loading the native library directly with this root
	 * folder and m_overrideDidapiIniFolder, instead of through the wrapper's Initialize.
	 */
	String m_overrideDidapiRootFolder;
	String m_overrideDidapiIniFolder;
	JPanel m_SideButtonPanel;

	/**
	 * Publishes itself into m_Instance before initModule runs. If Robot creation fails with
	 * AWTException, the error is only logged and m_robot stays null.
	 */
	public XRayModule() {
		super(1, null);
		m_Instance = this;
		m_atomicThreadCount = new AtomicInteger(0);
		m_intracamControlListener = new IntracamControlListener();
		try {
			m_robot = new Robot();
		} catch (AWTException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Delegates with null override folders, so no DIDAPI root or ini folder is overridden.
	 */
	@Override
	public void initModule(IRxApplication app) throws Exception {
		initModule(app, null, null);
	}

	/**
	 * The service is registered first and the proxies are cached before anything else uses them.
	 * The two folder overrides are only stored here for later use. The steps after that run in
	 * this order: camera starter, intracam starter and notification flag, then the second-opinion
	 * sender.
	 */
	public void initModule(IRxApplication app, String overrideDidapiRootFolder, String overrideDidapiIniFolder)
			throws Exception {
		m_App = app;
		m_App.registerService(IImagingServices.class, this);
		m_ImagingProxy = m_App.getImagingProxy();
		m_ResourceProxy = m_App.getResourceProxy();
		m_BaseProxy = m_App.getBaseProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_Hl7Proxy = m_App.getHl7Proxy();
		m_ClientWorkstation = m_App.getClientWorkstation();

		m_overrideDidapiRootFolder = overrideDidapiRootFolder;
		m_overrideDidapiIniFolder = overrideDidapiIniFolder;

		try {
			// An IOException from creating the starter is caught below and m_solannaStarter stays
			// null, so exitModule and setPatient skip it.
			Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

			// if server setting is not enabled, make Solanna Vision inactive
			if (!isViewer && ServerSettingConstants.isServerSettingEnabled(m_BaseProxy,
					SETTING_SOLANNA_CONTROLSERVER_ENABLED)) {

				RomexisCameraFinder romexisCameraFinder = new RomexisCameraFinder(m_App.getClinicProxy());
				m_solannaStarter = new SolannaStarter(romexisCameraFinder, new CameraStatusListener() {

					@Override
					public void snapshotTaken(List<String> filenames) {

						RxLogWriter.LOG.info("Snapshot taken, storing... " + filenames);
						// When complainIfNoPatient reports that no patient is selected, the error
						// code is sent to m_listenedUnit instead of saving the files.
						if (complainIfNoPatient()) {
							sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT);
						} else {
							saveSolannaPhotos(filenames);
						}
					}

					@Override
					public void freezeStateChanged(boolean freeze) {
					}

					@Override
					public void recordingStateChanged(int recordingLeft) {
					}

					@Override
					public void displayChanged(int currentDisplay) {
					}

					@Override
					public void videoClipTaken(String filename, String patient) {
						RxLogWriter.LOG.info("Video clip taken, storing...");
						// The complaint only happens when the clip carries no patient; a clip with
						// a patient string is saved even if the module has no patient selected.
						if (patient == null && complainIfNoPatient()) {
							sendRomexisError(m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT);
						} else {
							saveSolannaVideos(filename, patient);
						}
					}
				});

			} else {
				RxLogWriter.LOG.info("Solanna Vision support is not enabled--not starting Solanna starter");
			}

		} catch (IOException e) {
			RxLogWriter.LOG.warn(
					"Error starting Solanna starter. Stream app will not work. Maybe the Solanna port is in use. Exception: "
							+ e.toString());
		}

		// Viewer mode turns server notifications off and never creates the intracam starter.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			m_EnableServerNotification = false;
		} else {

			try {
				m_intracamStarter = new IntracamStarter(new IntracamStarter.Listener() {

					@Override
					public void intracamStarted() {
						RxLogWriter.LOG.debug("Intracam connection started");
					}

					@Override
					public void intracamStopped() {
						RxLogWriter.LOG.debug("Intracam connection stopped");
					}
				});

			} catch (IOException e) {
				RxLogWriter.LOG.warn(
						"Error starting Intracam starter. Intracam control will not work. Maybe the port is in use. Exception: "
								+ e.toString());
			}

			// The server constant is cast to Integer, so only an explicit 0 disables
			// notifications; a missing constant (null) leaves them enabled unless this is an MPR
			// client.
			Integer notificationsEnabled = (Integer) m_App.getBaseProxy().getServerConstants("SERVER_NOTIFICATIONS_ENABLED");
			if ((notificationsEnabled != null && notificationsEnabled == 0) || RxProperties.getBoolProperty(RxProperties.KEY_B_MPR_CLIENT)) {
				m_EnableServerNotification = false;
				RxLogWriter.LOG.debug("Server side notification are disabled");			
			} else {
				m_EnableServerNotification = true;
				RxLogWriter.LOG.debug("Server side notification are enabled");
			}
		}

		// The null check keeps a repeated initModule call from creating a second sender.
		// Registering the sender as an image-load listener lets it see each loaded image.
		if (CLocalSettings.getIntVal(431) > 0
				&& m_secondOpinionAutomaticSender == null) {
			m_secondOpinionAutomaticSender = new SecondOpinionAutomaticSender(m_ImagingProxy, this);
			registerImageLoadListener(m_secondOpinionAutomaticSender);
		}
	}

	public void setAutoCloseDialog(boolean autoclose) {
		m_autoCloseDialog = autoclose;
	}

	@Override
	public void loadServices() {
		// Relies on m_App being set by initModule, so loadServices must run after it. Cloud
		// services are fetched only when their local setting reads 1, and DDX services likewise
		// only when theirs is exactly 1.
		m_DentalRecordServices = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
		m_3DImagingServices = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_CloudServices = m_App.getCloudServices();
		}

		if (CLocalSettings.getIntVal(406) == 1) {
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);
		}

		m_PermissionService = m_App.getPermissionService();
	}

	@Override
	public void exitModule() {
		// The camera starter and DIDAPI are shut down first, then modified frames are saved before
		// the overview images are cleared. The key filter is removed only if both the handler and
		// the app exist, and the persistence listener is unregistered last.
		if (m_solannaStarter != null) {
			m_solannaStarter.exitRequested();
		}
		if (m_DidapiWrapper != null) {
			m_DidapiWrapper.Exit();
		}
		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.saveModified());
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
		if (m_intracamKeyEventHandler != null && m_App != null) {
			m_App.removeKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		}
		PersistenceListenerManager.removePersistenceListener(this);
	}

	@Override
	public String getName() {
		return "2D";
	}

	@Override
	public int getHelpCode() {
		return 400;
	}

	/**
	 * The overview size check is queued with invokeLater so it runs after the current event has
	 * finished. The printer and launch targets are cleared so they are chosen again, and plans are
	 * reloaded on each selection.
	 */
	@Override
	public void setSelected() {
		setInitialFocus();
		if (m_ImgContext != null) {
			SwingUtilities.invokeLater(() -> {
				if (m_ButtonShowOverview.isSelected()) {
					checkBrowserSize();
				}
			});
		}
		getAcceptedImagingPlans();
		m_PrinterAE = null;
		m_LaunchTarget = null;
		selectionChanged();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	@Override
	public IAdminModule getAdminModule() {
		// Created lazily on first request and reused after that; setUser forwards to it only once
		// it exists.
		if (m_AdminModule == null) {
			m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		}
		return m_AdminModule;

	}

	@Override
	public List<IAdminModuleSetting> getAdminModuleSettings() {
		// Built once. The casts rely on getAdminModule and getImageTemplatesModule returning the
		// concrete AdminModuleImg and ImageTemplatesModule instances they create.
		if (m_AdminModuleSettings == null) {
			m_AdminModuleSettings = new ArrayList<>();
			m_AdminModuleSettings.add(new DicomSettings((AdminModuleImg) getAdminModule()));
			m_AdminModuleSettings.add(new SecuritySettings((AdminModuleImg) getAdminModule()));
			m_AdminModuleSettings.add(new ImageTemplatesSettings((ImageTemplatesModule) getImageTemplatesModule()));
		}
		return m_AdminModuleSettings;

	}

	public IAdminModule getImageTemplatesModule() {
		if (m_ImageTemplatesModule == null) {
			m_ImageTemplatesModule = new ImageTemplatesModule(m_App.getMainFrame(), m_App,
					m_App.getRomexisSession(), m_ImagingProxy);
		}
		return m_ImageTemplatesModule;
	}

	/**
	 * The first active capture flag vetoes the switch. On success the DICOM targets are cleared,
	 * and the frames are reset to their default mode later on the event thread.
	 */
	@Override
	public boolean canClose() {

		// Do not switch to another module if Viso etc. is capturing
		if (m_VisoCapturing) {
			RxLogWriter.LOG.info("XRayModule:canClose:Viso capturing active, cannot close");
			return false;
		}

		if (m_TWAINScanning) {
			RxLogWriter.LOG.info("XRayModule:canClose:TWAIN scanning active, cannot close");
			return false;
		}

		if (m_IntraCamActive) {
			RxLogWriter.LOG.info("XRayModule:canClose:IntraCam active, cannot close");
			return false;
		}

		if (m_DIDAPICapturing) {
			RxLogWriter.LOG.info("XRayModule:canClose:DIDAPI capture active, cannot close");
			return false;
		}

		m_PrinterAE = null;
		m_StorageAE = null;
		if (m_ImageFrames != null) {
			SwingUtilities.invokeLater(() -> m_ImageFrames.forEach(f -> f.setDefaultMode()));
		}
		return true;
	}

	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public void setPatient(CPatient cpatient) {

		// Compares by reference, so a different CPatient object for the same person still goes
		// through the full reset.
		if (m_CPatient != null && m_CPatient == cpatient) {
			RxLogWriter.LOG.debug("XRayModule:setPatient:same patient already set");
			return;
		}

		// Hiding is queued on the event thread while the list is cleared at once; each lambda
		// holds its own window, so the clear does not affect the queued hides.
		for (Window w : MultiImageFrame.m_ImagePopupFrames) {
			SwingUtilities.invokeLater(() -> w.setVisible(false));
		}
		MultiImageFrame.m_ImagePopupFrames.clear();

		m_ImgContext = null;

		RxLogWriter.LOG.debug("XRayModule:setPatient:setting worklist to null");
		m_WorklistEntry = null;

		// Called with the outgoing patient, which is null on the first selection.
		unSubscribeOnServerNotification(m_CPatient);

		// m_prevCPatient keeps the last non-null patient, so switching to null still remembers it
		// and clearUI still runs.
		if (m_CPatient != null) {
			m_prevCPatient = m_CPatient;
		}

		m_CPatient = cpatient;
		m_AcceptedPlans = null;

		for (AbstractButton button : m_Buttons) {
			button.setEnabled(m_CPatient != null);
		}

		// Viso capture is always allowed, DIDAPI capture only if not null
		boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
		// Example: in Viso mode without DIDAPI, only the buttons named L_TB_H_PAN_EXP and
		// L_TB_H_CEPH_EXP stay enabled, and every other capture button is disabled.
		if (m_DidapiWrapper == null) {
			for (AbstractButton button : m_CaptureButtons) {
				if (isViso && (button.getName().equals(ResImg.L_TB_H_PAN_EXP)
						|| button.getName().equals(ResImg.L_TB_H_CEPH_EXP))) {
					button.setEnabled(true);
				} else {
					button.setEnabled(false);
				}
			}
		}

		// Once any patient has ever been set, every later change clears the frames, the navigator
		// and the overview.
		if (m_prevCPatient != null) {
			clearUI();
		}

		if (m_solannaStarter != null) {
			// The starter receives the person ID as a decimal string, or null when the patient is
			// cleared.
			m_solannaStarter.patientChanged(m_CPatient == null ? null : Integer.toString(m_CPatient.getPersonID()));
		}
		
		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.setPatient(cpatient));
		}
		
		// A null patient only clears the UI; image loading and notification subscription are
		// skipped, but the overview is still shown.
		if (cpatient != null) { // To avoid null pointer exception
			boolean refresh = false;
			startImageLoader(refresh);
			
			subscribeOnServerNotification(cpatient);
		}

		showOverview(true);

	}

	/**
	 * Closes all frames, restores the navigator's initial state, resets each image frame to a
	 * layout of 1 and empties the overview.
	 */
	protected void clearUI() {
		onCloseAll();
		if (m_IntraNavigatorState != null) {
			m_IntraNavigatorState.initState();
		}

		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.resetLayout(1));
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
	}

	/**
	 * Compares by reference and returns early for the same user. Otherwise the user goes to the
	 * admin module only if it has been created, and then to every image frame and the overview
	 * panel.
	 */
	@Override
	public void setUser(CUser cuser) {
		if (m_CUser == cuser) {
			return;
		}
		m_CUser = cuser;
		if (m_AdminModule != null) {
			m_AdminModule.setUser(cuser);
		}

		if (m_ImageFrames != null) {
			m_ImageFrames.forEach(f -> f.setUser(cuser));
		}
		if (m_OverviewPanel != null) {
			m_OverviewPanel.setUser(cuser);
		}
	}
	ImageAdjustment m_ImageAdjustmentDlg;
	
	
	/**
	 * The entry must be non-null because getCPatient is called on it before anything is stored.
	 */
	@Override
	public void setWorklistEntry(final CWorklistEntry worklistEntry) {
		RxLogWriter.LOG.debug("XRayModule:setWorklistEntry:setting worklist to:" +worklistEntry);
		final CPatient cpatient = worklistEntry.getCPatient();
		setPatient(cpatient);
		m_WorklistEntry = worklistEntry;
	}
	
	
	public JPanel getSideButtonPanel(){
		return m_SideButtonPanel;
	}
	
	
	
	
	/**
	 * Set only as the last step of createUI, so an exception partway through leaves it false and a
	 * later call starts over.
	 */
	boolean m_CreateUIDone = false;
	JPanel					fullscreenmain;
	JPanel				m_MainXPanel;
	JPanel				m_InnerYPanel;
	
		
	
	
	/**
	 * Its height is the space at the top that expandCollapseOverview keeps free above the
	 * overview.
	 */
	JPanel				m_ToolBarBuffer;
	
	HidingPanel				m_HidingPanel;
	
	
	public boolean createUIDone(){
		return m_CreateUIDone;
	}
	
	/**
	 * Builds the whole module UI; needs m_App set and the proxies in place, because they are used
	 * at once.
	 */
	public void createUI(){
		
		if(m_CreateUIDone) {
			return;
		}
		
		m_MainFrame                  = m_App.getMainFrame();
		
		m_intracamKeyEventHandler = new IntracamKeyEventHandler(m_App, this);
		m_App.addKeyEventFilter(IntracamKeyEventHandler.handledEventType(), m_intracamKeyEventHandler);
		
		m_AdminModule = new AdminModuleImg(m_MainFrame, m_App, m_BaseProxy, m_ImagingProxy, m_Hl7Proxy);
		
		// Capture depends on local setting 34 being 1, but viewer subclasses and standalone mode
		// always turn it off.
		boolean captureEnabled = CLocalSettings.getIntVal(34) == 1;
		if(this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if(UITools.isStandalone()) {
			captureEnabled = false;
		}
		// With the VISO capture property and both local settings off, PMII setup is skipped and
		// the lock is notified at once; notify wakes one thread already waiting on it.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE) && CLocalSettings.getIntVal(3108) != 1 && CLocalSettings.getIntVal(3116) != 1) {
			synchronized (pmiiApiInitializationLock) {
				pmiiApiInitializationLock.notify();
			}
		} else {
			// Runs on its own thread so building the UI never waits for PMII. Any Throwable is
			// logged and reported in a dialog, and the lock is notified on both paths.
			new Thread(() -> {
				try {
					initPmiiApi(m_App);
					// Records support by writing local setting 3115 with int value 1.
					if (isProScanner2StudySupported()) {
						LocalSetting setting = new LocalSetting();
						setting.setSettingID(3115);
						setting.setSKey(3115);
						setting.setIntValue(1);
						CLocalSettings.replaceSetting(setting);
					}
				} catch (Throwable e) {
					RxLogWriter.LOG.debug("Failed to initialize pmii");
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_MSG_LOADING_PMII,
							ResImg.E_LOADING_PMII, JOptionPane.ERROR_MESSAGE);
					RxLogWriter.LOG.catching(e);
				}
				synchronized (pmiiApiInitializationLock) {
					pmiiApiInitializationLock.notify();
				}
			}).start();
		}
		
		if(captureEnabled){
			// The wrapper is static, so only the first capture-enabled module in the process runs
			// this block.
			if(m_DidapiWrapper == null){
				
				try{
					m_DidapiWrapper = new DidapiWrapper();
					short versnr[] = new short[1];
					// Starts at 1 so the failure log below stays silent when the override library
					// could not be loaded and no call was made.
					short ret = (short) 1;
					if(m_overrideDidapiRootFolder!=null) {
						IDidapiPm pmDidapiLib = null;
						// JNA maps the native library onto IDidapiPm; a 64-bit Windows process
						// needs the 64-bit library name.
						if(RxTools.is64bitWindowsProcess()) {
							pmDidapiLib = Native.loadLibrary("Didapi_64", IDidapiPm.class);
						}else {
							pmDidapiLib = Native.loadLibrary("didapi", IDidapiPm.class);
						}
						
						if(pmDidapiLib!=null) {
							ret = pmDidapiLib.DIDAPIPM_initialize(m_overrideDidapiRootFolder, m_overrideDidapiIniFolder);
						}
					}else {
						ret = m_DidapiWrapper.Initialize(versnr);
					}
						
						// A result other than 1 is only logged; the wrapper stays assigned, so no
						// later module retries.
						if (ret != 1){
							RxLogWriter.LOG.debug("Failed to initialize DIDAPI. Error code: " +ret);
				            
						}
					
				}catch(UnsatisfiedLinkError err){
					String msg = "Could not load the wrapper module for DIDAPI";
					RxLogWriter.LOG.info(msg, false);
					m_DidapiWrapper = null;
	            	RxLogWriter.LOG.error(err);
	            	
	            	JOptionPane.showMessageDialog(m_App.getMainFrame(),
	            	        		ResImg.E_MSG_LOADING_DIDAPI,
	            	        		ResImg.E_LOADING_DIDAPI,
	            	        		JOptionPane.ERROR_MESSAGE);
				}catch(Throwable ex){
					RxLogWriter.LOG.error(ex);
				}
					
				
				
			}
		}
		
				
		
		
		fullscreenmain			= PanelFactory.createEmptyPanel(FlowLayout.CENTER);
		
		// The module stacks vertically; after setup it holds only fullscreenmain.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		m_MainXPanel			= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		
		m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel, BoxLayout.X_AXIS));
		
		m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
				
		// Ends up holding, top to bottom, the toolbar buffer, the image frame panels and the
		// overview panel, given the order of the later adds.
		m_InnerYPanel			= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		
		m_InnerYPanel.setOpaque(false);
		
		m_SideButtonPanel	=	new JPanel();
		m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel, BoxLayout.Y_AXIS));
		m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
		
		m_InnerYPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_InnerYPanel.setAlignmentY(TOP_ALIGNMENT);
			
		
		m_MainXPanel.add(m_InnerYPanel);
		
		
		// A 6-pixel gap, then a filler of fixed width (ImageAdjustment.m_PanelWidth plus 4) whose
		// 9999 height lets BoxLayout stretch it over the full height, keeping a column free on the
		// right.
		m_MainXPanel.add(Box.createHorizontalStrut(6));
		JPanel temp_filler = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		temp_filler.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		
		Dimension temp_dim = new Dimension(ImageAdjustment.m_PanelWidth+4, 9999);
		temp_filler.setPreferredSize(temp_dim);
		temp_filler.setMaximumSize(temp_dim);
		Border fempty = BorderFactory.createEmptyBorder(0, 1, 4, 1);
	    Border frounded = RoundedBorder.createRoundedBorder(8, 1, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
	    temp_filler.setBorder(BorderFactory.createCompoundBorder(fempty, frounded));
	    
	    
	    
		m_MainXPanel.add(temp_filler);
		
		// Must come before m_ToolBarPanel is read for the toolbar buffer's height and border
		// further down.
		createToolBar();
		
		MainImageFrame firstMain = new MainImageFrame(m_MainFrame, 
																	m_ImagingProxy, 
																	m_BaseProxy,
																	this, 
																	m_App);
		m_ImageFrames = new LinkedList<MainImageFrame>();
		m_ImageFrames.add(firstMain);
		firstMain.setSelected(true);

		m_IntraNavigatorState.initState();
		boolean xrayModule = true;
		// Viewer builds get an overview without a radiology panel; otherwise a lazily built
		// radiology panel is supplied, and only when feature 125 is licensed.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)){
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, false);
		}else{
			PanelFactory.LazyJPanel rppanel = null; 
			if(m_App.isFeatureLicensed(125)){
				rppanel = new PanelFactory.LazyJPanel(0) {

					@Override
					public void lazyInit() {
						// Runs on first use. m_RadiologyPanel is reset first so that a null module
						// leaves it null, and an existing controller is brought up to date with
						// the "2D" module and the current images and thumbnails.
						RadiologyModule module = createRadiologyModule();
						
						m_RadiologyPanel = null;
						if(module != null) {
							m_RadiologyPanel = module.getXrayRadiologyPanel();
							if(m_RadiologyController!=null) {
								m_RadiologyController.moduleChanged("2D");
								m_RadiologyController.imagesLoaded(m_ImgContext);
								m_RadiologyController.updateThumbnails(m_ImgContext);
							}
							add(m_RadiologyPanel);
							revalidate();
						}

					}
				};		
			}
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, rppanel, null, true, false, false);
		}
		
		if(m_OverviewPanels == null) {
			m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
		}
		m_OverviewPanels.add(m_OverviewPanel);
		
		m_OverviewPanel.showTabButtons(true);
		
		m_OverviewPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		m_MainXPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		m_SideButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
        
		m_ImageFrames.forEach(f -> m_InnerYPanel.add(f.getMainPanel()));
		fullscreenmain.add(m_MainXPanel);
		
		
		m_UpperPanel = m_MainXPanel;
		
		// Only the minimum height is used for the sizes below.
		int ho = m_OverviewPanel.getPreferredSize().height;
		int hom = m_OverviewPanel.getMinimumSize().height;
		
		// The image frames' preferred height is the module height less the overview's minimum
		// height. For example, 1000x800 with a minimum of 245 gives 1000x555, while the overview
		// starts at its minimum size.
		final Dimension size = getSize();
		
		final Dimension down = new Dimension(size.width, hom);
		final Dimension upper = new Dimension(size.width, size.height - hom);
		m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
		m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(new Dimension(upper)));
		
		// Sees every mouse, motion and wheel event in the application, so cheap checks return
		// first.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener(){
			
			// True while a left-button resize drag is going on; once started it continues even
			// when the pointer leaves the grab zone.
			boolean dragon = false;
			Point dragstart = null;
			// Latched by any exception, after which the listener ignores all events.
			boolean notsupported = false;
			Rectangle origbounds = null;
			
			// True while the resize cursor may be showing, so the default cursor is restored only
			// once on leaving the zone.
			boolean cursor_changed = true;
			
			@Override
			public void eventDispatched(AWTEvent e) {//this is executed for every event so carefully designed
				
				
				if(notsupported){
					return;
				}
				try {
					
					if(!isShowing() || !m_OverviewPanel.isShowing()){
						return;
					}
					
					if(!m_App.getPrimaryStage().getScene().getWindow().isFocused()){
						return;
					}
					
					if(!(e instanceof MouseEvent)){
						return;
					}
					MouseEvent me = (MouseEvent)e;
					
					if(FxTools.isModalSwingDialogOpen()){
						return;
					}
					
					// The overview panel follows the pointer on every move or drag, even outside
					// the resize zone.
					if(me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED){
						m_OverviewPanel.trackMouse(me.getLocationOnScreen());
					}
					
					// Drag, enter and exit events are ignored unless a resize drag is active, so a
					// drag can only begin on an event like a press inside the zone.
					if((me.getID() == MouseEvent.MOUSE_DRAGGED 
							|| 
							me.getID() == MouseEvent.MOUSE_EXITED
							||
							me.getID() == MouseEvent.MOUSE_ENTERED
							) 
							&&
							!dragon){
						return;
					}
					
					// Inside any frame the image area cursor is used. Elsewhere m_LastCursor is
					// restored, but only for events where no button changed state (getButton is
					// 0).
					boolean containedInImageFrame = false;
					
					for(MainImageFrame imageFrame: m_ImageFrames) {
						final Point  mainp = imageFrame.getMainPanel().getLocationOnScreen();
						final Dimension dimp = imageFrame.getMainPanel().getSize();
						final Point mouse = new Point(me.getXOnScreen(), me.getYOnScreen());
						final Rectangle mainImagePanel = new Rectangle(mainp, dimp);
						if(mainImagePanel.contains(mouse)){
							containedInImageFrame = true;
						}
					}
					
					if(containedInImageFrame){
						setAppCursor(m_ImageAreaCursor);
					}else{
						if(me.getButton() == 0){
							setAppCursor(m_LastCursor);
						}
					}	
					
					final Point overp = m_OverviewPanel.getLocationOnScreen();
					final boolean left = SwingUtilities.isLeftMouseButton(me);
					
					
					//overview panel fix height of upper panel, this is well defined, carefully intrer with greet caution
					
					final int m_PanelWidth = (m_ImageAdjustmentDlg!=null) ? m_ImageAdjustmentDlg.m_PanelWidth : 264;
					int width = m_MainFrame.getWidth();
					final int buffer = 16;
					
					int resizeWidth = width - (m_PanelWidth + buffer);
					java.awt.Point widthP = new java.awt.Point(resizeWidth, 0);
					
					if(m_MainFrame.isShowing()){
				       SwingUtilities.convertPointToScreen(widthP, m_MainFrame);
					}
					
					if((left && dragon) || ((overp.y - 5 < me.getYOnScreen()) && (overp.y + 5 > me.getYOnScreen())
							&& (widthP.x>me.getXOnScreen())) ){
						
						cursor_changed = true;
						java.awt.Cursor cstatuschange = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
						
						setCursor(cstatuschange);
						
						
						
						if(left){
							if(!dragon){
								dragstart = me.getLocationOnScreen();
								origbounds = m_OverviewPanel.getBounds();
								dragon = true;
							}
							java.awt.Point dragpos = me.getLocationOnScreen();
							
							// Dragging up makes ydiff positive, so the overview's top rises and
							// its height grows by the same amount.
							int ydiff = dragstart.y - dragpos.y;
							
							java.awt.Rectangle bounds = new Rectangle(origbounds);
							
							bounds.y -= ydiff;
							bounds.height += ydiff;
							
							// The top may not move above the toolbar buffer's height, and the
							// height may not exceed the module height less that buffer.
							if(bounds.y < m_ToolBarBuffer.getHeight()){
								bounds.y = m_ToolBarBuffer.getHeight();
							}
							if(bounds.height > getHeight()-m_ToolBarBuffer.getHeight()){//theupper panel has its preferred height, push
								bounds.height = getHeight()-m_ToolBarBuffer.getHeight();
							}
							
							
							
							
							
							// Applied after the upper bound, so the 245 minimum always wins. For
							// example, y 500 and height 300 dragged down by 60 give height 240,
							// which is raised to 245 with y 555.
							if(bounds.height<245){
								int diff = 245 - bounds.height;
								bounds.height += diff;
								bounds.y -= diff;
							}
							
							
							// The width is the module width less the adjustment column. The frames
							// share what is left of the height by integer division: 900 minus a
							// 40-pixel toolbar minus a 300-pixel overview leaves 560, or 280 each
							// for two frames.
							final Dimension size = getSize();
							size.height -= m_ToolBarBuffer.getHeight();
				
							int adjustmentw = (m_ImageAdjustmentDlg!=null) ? m_ImageAdjustmentDlg.m_PanelWidth : 264;
							
							m_OverviewPanel.setPreferredSize(new Dimension(size.width - adjustmentw, bounds.height));
							final Dimension frameSize = new Dimension(size.width - adjustmentw , (size.height - bounds.height)/m_ImageFrames.size());
							
							m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(frameSize));
							
							m_UpperPanel.revalidate();
							m_OverviewPanel.revalidate();
							m_OverviewPanel.resize();
							
							// Keeps the chosen height on the overview panel.
							m_OverviewPanel.m_StoredHeight = bounds.height;
							
							// Consumed so the components under the pointer do not react to the
							// resize drag as well.
							me.consume();
												
							return;
						}else{
							// Without the left button the drag ends, but the resize cursor stays
							// while the pointer is in the zone.
							dragon = false;
						}
					}else{
						
						if(cursor_changed){
							cursor_changed = false;
							java.awt.Cursor cstatuschange = Cursor.getDefaultCursor();
							setCursor(cstatuschange);
						}
						dragon = false;
					}				
									
				} catch (Throwable ex) {
					RxLogWriter.LOG.error(ex);
					notsupported = true;
				}
				
			}
			
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		
		
		addComponentListener(new ModuleAdapter());
		
		
		// Done after the listeners above, using the final intracam listener field.
		registerPairedUnitListener(m_App, m_intracamControlListener);
		
		m_ToolBarBuffer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ToolBarBuffer.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		m_ToolBarBuffer.setLayout(new BoxLayout(m_ToolBarBuffer, BoxLayout.X_AXIS));
		
		m_ToolBarBuffer.setAlignmentX(LEFT_ALIGNMENT);
		m_ToolBarBuffer.setAlignmentY(TOP_ALIGNMENT);
		
		
		// A width of 9999 lets the strip stretch sideways, while BoxLayout keeps it at the
		// toolbar's preferred height.
		final Dimension tbsize = new Dimension(9999, m_ToolBarPanel.getPreferredSize().height);
		
		
		m_ToolBarBuffer.setMaximumSize(tbsize);
		
		JPanel buffer_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buffer_panel.setOpaque(false);
		
			
		m_ToolBarBuffer.add(buffer_panel);
		
		// A component has one parent, so adding it to m_InnerYPanel next moves it there as the
		// first child.
		add(m_ToolBarBuffer, BorderLayout.NORTH);
		m_InnerYPanel.add(m_ToolBarBuffer,0);
		m_InnerYPanel.add(m_OverviewPanel);
		
		
		
		add(fullscreenmain);
		
        
        Border empty = BorderFactory.createEmptyBorder(0,1,4,1);
        Border rounded = RoundedBorder.createRoundedBorder(8, 1, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
        
        m_ToolBarPanel.setOpaque(true);
        
        m_ToolBarPanel.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
        
        m_ToolBarBuffer.add(m_ToolBarPanel);
        
        // Registers this module for persistence events; nothing in createUI unregisters it.
        PersistenceListenerManager.addPersistenceListener(this);
        
		m_CreateUIDone = true;
        
        
	}
	
	/**
	 * Volatile, and read by the toolkit mouse listener: m_ImageAreaCursor inside image frames,
	 * m_LastCursor elsewhere.
	 */
	volatile Cursor m_LastCursor = null;
	volatile Cursor m_ImageAreaCursor = null;
	
	/**
	 * Only logs hidden, resized and moved events; layout does not react to them.
	 */
	/**
	 * Only logs component events and changes no state.
	 */
	protected class ModuleAdapter extends ComponentAdapter
	{
		
		@Override
		public void componentHidden(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
		}
	}// end ModuleAdapter
	/**
	 * Type of the cursor last pushed to the JavaFX scene; it starts at 0, the same as
	 * Cursor.DEFAULT_CURSOR and the value used for a null cursor, so such a cursor is not
	 * forwarded until another type has been set.
	 */
	volatile int m_LastSetCursor = 0;
    /**
     * Flag, if the viewer is waiting for a full sized image to be loaded
     */
   /**
    * Volatile so a write from another thread is seen here; while it is true, showOverview updates
    * the button but skips the layout work in onShowOverview.
    */
	/**
	 * These fields are polled by the waiter thread in addImageToFrame while another thread sets
	 * them, and volatile makes each poll see fresh values without locking. Progress is shown as
	 * (100 / m_PrepareMax) * m_PrepareCount.
	 */
	/**
	 * The preparation flag and counters are volatile so that values written by the background
	 * opener thread are visible to other threads.
	 */
	private volatile boolean m_PreparingImage;
    /**
     * in case of a stacked image: The number of images to prepare
     */
	private volatile int m_PrepareMax;
    /**
     * in case of a stacked image: The number of currently prepared image
     */
	private volatile int m_PrepareCount;
	JPanel m_ControlPanel;
	/**
	 * The shared adjustment dialog and its parent index are passed to whichever frame becomes
	 * selected.
	 */
    /**
     * Position of m_ControlPanel among m_MainXPanel's children, handed to the selected frame
     * together with the panel.
     */
	/**
	 * Passed, together with the dialog and the panels, to setAdjustmentControl of each new frame.
	 */
	/**
	 * m_ImageAdjustmentDlg, when not null, makes expandCollapseOverview reserve
	 * ImageAdjustment.m_PanelWidth instead of 264 pixels of width beside the overview and frames.
	 */
	int m_ImageAdjustmentDlgParentIndex;

	@Override
	public void setImageAreaCursor(Cursor cursor) {
		// Only stored; the volatile fields make the value visible to threads other than the one
		// that sets it.
		m_ImageAreaCursor = cursor;
	}

	@Override
	public void setCursor(Cursor cursor) {
		// Remembered before it is applied, so m_LastCursor holds the requested cursor even when
		// the scene update is skipped.
		m_LastCursor = cursor;
		super.setCursor(cursor);
		setAppCursor(cursor);
	}

	/**
	 * Mirrors the given Swing cursor on the JavaFX scene of the application, unless that cursor type is already set.
	 */
	private void setAppCursor(Cursor cursor) {
		// Comparing cursor types rather than objects skips the scene update when another cursor of
		// the same kind is set again.
		int type = cursor != null ? cursor.getType() : 0;
		if (type == m_LastSetCursor) {
			return;
		}
		// Needs the application's primary stage and its scene to exist.
		m_App.getPrimaryStage().getScene().setCursor(FxTools.mapSwingCursorToFxCursor(cursor));
		m_LastSetCursor = type;
	}

	/**
	 * Reports false while pmiiApi has not been set.
	 */
	private boolean isProScanner2StudySupported() {
		if (pmiiApi != null) {
			return pmiiApi.isProScanner2StudySupported();
		}
		return false;
	}

	/** 
	 * This method changes the appearance of the overview panel. It enlarges the overview panel to completely hide all
	 * image frames etc. or shrinks it back to its default height, so that the image frames are visible.
	 */
	@Override
	public void expandCollapseOverview() {
		RxLogWriter.LOG.debug("##########################XRayModule:expandCollapseOverview");

		//Get the current actual dimensions of the panel as a rectangle which has x y width height
		Rectangle bounds = new Rectangle(m_OverviewPanel.getBounds());
		//Depending on the overview's minimum height decide whether we make the panel expand or collapse.
		int hom = m_OverviewPanel.getMinimumSize().height;
		// The shift of 9999 overshoots on purpose and the clamps below cut it back: with height
		// 300, minimum 200, panel height 900 and buffer 40, ydiff is -9999, height drops to -9699
		// and the 245 floor brings it to 245 (collapse); with height 245 and minimum 245 it grows,
		// y is clamped to 40 and height to 860 (expand).
		int ydiff = bounds.height > hom ? -9999 : 9999;

		//Basically just do not change width. Change the height by ycoord, which will cause the actual height to readjust
		bounds.y -= ydiff;
		bounds.height += ydiff;
		
		int top_buffer = 0;
		top_buffer = m_ToolBarBuffer.getHeight();
		
		// The overview may not start above the toolbar buffer.
		if (bounds.y < top_buffer) {
			bounds.y = top_buffer;
		}
		// Nor may it be taller than the panel minus the buffer.
		if (bounds.height > getHeight() - top_buffer) {
			bounds.height = getHeight() - top_buffer;
		}
		// Collapsing never goes below 245 pixels; y moves up by the same amount so the bottom edge
		// stays put.
		if (bounds.height < 245) {
			int diff = 245 - bounds.height;
			bounds.height += diff;
			bounds.y -= diff;
		}

		//set the preferred size for the new expanded state
		Dimension size = getSize();
		// The frames share whatever height is left below the buffer.
		size.height -= top_buffer;
		int adjustmentw = 264;
		if(m_ImageAdjustmentDlg != null) {
			adjustmentw = ImageAdjustment.m_PanelWidth;
		}
		
		m_OverviewPanel.setPreferredSize(new Dimension(size.width - adjustmentw, bounds.height));
		// Integer division: 860 minus 245 is 615, and two frames get 307 pixels each, so the odd
		// pixel is dropped.
		Dimension frameSize = new Dimension( size.width - adjustmentw, ((size.height - bounds.height) / m_ImageFrames.size()) );
		m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(frameSize) );
		m_UpperPanel.revalidate();
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();

		// The resulting height is stored on the overview panel itself.
		m_OverviewPanel.m_StoredHeight = bounds.height;
	}

	/**
	 * This method notifies all listeners that the loading of the image list is finished and the listeners might now
	 * start working with the module.
	 */
	@Override
	public void notifyImageLoadListeners() {
		// Without a loaded context no listener is notified.
		if (m_ImgContext != null)
			notifyImageLoadListeners(m_ImgContext);
	}

	/**
	 * This method notifies all listeners that the loading of the image list is finished and the listeners might now
	 * start working with the module.
	 * @param context the ImgContext of the finished loading process
	 */
	public void notifyImageLoadListeners(ImgContext context) {
		// Notifying from a copy lets a listener register or remove listeners during its callback
		// without disturbing the loop.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (IImageLoadListener listener : notifyList) {
			listener.imagesLoaded(context);
		}
	}

	/**
	 * Returns true as soon as any capture listener on any instance reports a cancel, and false
	 * when none are registered.
	 */
	public static boolean hasCancelBeenRequested() {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			if (listener.hasCancelBeenRequested()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method notifies all listeners that an image is aquired.
	 * @param progress - the current aquisiton progress
	 */
	public static void notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress progress) {
		// Listeners are called in the order they were registered, straight from the shared static
		// list.
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress);
		}
	}

	/**
	 * This method notifies all listeners that an image is aquired.
	 * @param progress - the current aquisiton progress
	 * @param msg - option message
	 */
	public static void notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress progress, String msg) {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress, msg);
		}
	}

	/**
	 * This method notifies all listeners that all requested images are aquired.
	 * @param imagesCaptured - the list of the aquired images
	 */
	public static void notifyImageCaptureListeners(LinkedList<CImage> imagesCaptured) {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureCompleted(imagesCaptured);
		}
	}

	/**
	 * This method returns, if image capturing is enabled, the DIDAPI wrapper is loaded and a functional
	 * ImageCapturing can be done.
	 * @return - true, if the DIDAPI is available, false, if not.
	 */
	@Override
	public boolean isDidapiAvailable() {
		// Capture counts as enabled only when local setting 34 equals 1, and it is turned off
		// again for XRayViewerModule instances and when no wrapper is loaded.
		boolean captureEnabled = (CLocalSettings.getIntVal(34) == 1);
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if (m_DidapiWrapper == null) {
			captureEnabled = false;
		}
		return captureEnabled;
	}

	@Override
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format) {
		// A return of 1 counts as success; any other code is logged and handed back to the caller
		// unchanged.
		int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if (ret != 1) {
			RxLogWriter.LOG.info("Image reprocessing for file " + rawfilename + " failed with errorcode: " + ret);
		}
		return ret;
	}

	@Override
	public LinkedList<ImageParam> getParamsFromDidapi() {
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}

	@Override
	public void registerImageLoadListener(IImageLoadListener listener) {
		// Duplicates are allowed, so a listener added twice is notified twice, and one remove
		// drops only its first entry.
		m_ImgLoadListeners.add(listener);
	}

	@Override
	public void removeImageLoadListener(IImageLoadListener listener) {
		m_ImgLoadListeners.remove(listener);
	}

	/**
	 * This method adds a new image capture listener. The listener will be notified, whenever the DIDAPI captures a 
	 * new image.
	 * @param listener - the image capture listener
	 */
	public void registerImageCaptureListener(IImageCaptureListener listener) {
		// The list is static, so the listener is shared by all instances of this module.
		m_ImgCaptureListeners.add(listener);
	}

	/**
	 * This method removes an existing image capture listener from the notify list.
	 * @param listener - the image capture listener
	 */
	public void removeImageCaptureListener(IImageCaptureListener listener) {
		m_ImgCaptureListeners.remove(listener);
	}

	@Override
	public void refreshImageListAndChangeModule() {
		// The image list is reloaded without flushing, then this module is selected with force
		// set.
		refreshImageList(false);
		boolean force = true;
		m_App.selectModule(this, force);
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
		boolean refresh = true;
		// The patient's cached list is cleared only on request and only when a patient is set;
		// startImageLoader runs either way.
		if (flushOldImageList && m_CPatient != null) {
			m_CPatient.setImageList(null);
		}
		startImageLoader(true);
	}

	@Override
	public void refreshImageListInCurrentThread(boolean resetImageFrame, boolean hideToolbar) {
		boolean refresh = true;  
		// The toolbar stays hidden during loading; refreshImages makes it visible again on every
		// path, including failure and patient change.
		if(hideToolbar)	
			m_ToolBarPanel.setVisible(false);
		boolean bRefresh = true;
		if(m_CPatient == null) {
			//No current patient
			return;
		}
		// Unlike refreshImageList, the cached list is always cleared here before the load.
		m_CPatient.setImageList(null);
		ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient, true, resetImageFrame);
		// Runs the load synchronously in the calling thread.
		loader.refreshImages();
	}

	/**
	 * Loads one patient's images through a fresh ImgLoader and puts them on screen only if that
	 * patient is still current when loading ends.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private boolean m_Refresh; 
		private boolean m_ResetImageFrame; 
		public ImageLoaderSimpleClass(CPatient cpatient, boolean refresh, boolean resetImageFrame) {
			m_ImgLoader = new ImgLoader(cpatient);
			// initLoading is called once in the constructor, before refreshImages calls
			// loadImages.
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame; 
		}
		@Override
		public void setNumImages(int nImg) {}
		@Override
		public void setNumImagesLoaded(int nLoaded) {}
		public void refreshImages() {
			// The patient ID is taken before loading so the result can be compared with whichever
			// patient is current afterwards.
			int nPatientID = m_ImgLoader.getPatientID();
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch(Throwable ex) {
				// When loading fails, the loader still becomes the context if the patient is
				// unchanged, but the overview is not refilled and no load listener is notified;
				// the error is logged and shown in a dialog.
				if ((m_CPatient!=null)&&(nPatientID==m_CPatient.getPersonID()))
					m_ImgContext = m_ImgLoader;
				Frame frame = m_MainFrame;
				RxLogWriter.LOG.error(ex);
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// On success the context, evaluations, overview and toolbar are updated first and the
			// load listeners are notified last.
			if ((m_CPatient!=null)&&(nPatientID==m_CPatient.getPersonID())) {
				m_ImgContext = m_ImgLoader;
				setImageEvaluations();
				setOverviewImages(m_ResetImageFrame); 
				m_ToolBarPanel.setVisible(true);
				notifyImageLoadListeners(m_ImgLoader);
			}
			else {
				//Patient has changed before images could be loaded.
				//Discard them.
				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	
	@Override
	public int[] getDisablingPermissionCodes() {
		// Always returns one fixed code, 164.
		return new int[]{164};
	}
	

	@Override
	public boolean getFullSizedImage(CDecodedImage cdimage) {
		// The overview is repainted right after the fetch, whatever result it returned.
		boolean ret = ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
		m_OverviewPanel.repaint();
		// If this CPatient is open in DR, repaint it's overview panel (if it has one)
		// to show the newly added image, if feature 125 is not licensed.
		if (m_DentalRecordServices != null) {
			// The dental record overview is repainted only when feature 125 is not licensed and a
			// dental record is open; an ImgOverviewPanel has m_Resize set before it repaints.
			if (!m_App.isFeatureLicensed(125)) {
				DentalRecord dr = (DentalRecord) m_DentalRecordServices.getDentalRecord();
				if (dr != null) {
					Object ov = dr.getDRImaginServices().getOverview();
					if (ov instanceof ImgOverviewPanel ) {
						ImgOverviewPanel droverview = (ImgOverviewPanel) ov;
						if (droverview != null) {
							droverview.m_Resize = true;
							droverview.repaint();
						}	
					}
					if (ov instanceof ImgOverviewPanel2 ) {
						ImgOverviewPanel2 droverview = (ImgOverviewPanel2) ov;
						if (droverview != null) {
							droverview.repaint();
						}	
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void addImageToView(int imageId, boolean closeOthers) {
		// An empty context is created for the current patient, so findImage can then search it.
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			CDecodedImage existingImage = m_ImgContext.findImage(imageId);
			// An unknown image ID is ignored and no frame is closed.
			if (existingImage != null) {
				if(closeOthers) {
					m_ImageFrames.forEach(f -> f.closeAll());
				}
				// An archived image is not opened; the user is asked to retrieve it instead, and
				// selectionChanged is not called on that path.
				if (existingImage.isArchived()) {
					askForImageRetrieval(existingImage, true);
				}
				else {
					addImageToFrame(existingImage);
					selectionChanged();
				}
			}
		}
	}

	@Override
	public void addImageToView(String smartpanUID, boolean closeOthers) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			// When no stack matches the UID, nothing is closed and only a debug line is logged.
			ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
			if (stack != null) {
				if(closeOthers) {
					m_ImageFrames.forEach(f -> f.closeAll());
				}
				addImageToFrame(stack);
				selectionChanged();
			}
			else{
				RxLogWriter.LOG.debug("Could not find stack for uid : " + smartpanUID);
			}
		}
	}


	/** 
	 * This method queries whether the given image is currently open in one of the ImageFrames
	 * @param cdimage - the CDImage to be searched
	 * @return - true, if it is open, false if not
	 */
	@Override
	public boolean isImageOpen(CDecodedImage cdimage) {
		boolean isOpen = false;
		// All frames are checked with no early exit; the result is true if any frame has the image
		// open.
		for (MainImageFrame imageFrame : m_ImageFrames) {
			if (imageFrame.isImageOpen(cdimage, null)) {
				isOpen = true;
			}
		}
		return isOpen;
	}

	@Override
	public void setSelectedWithImage(CDecodedImage cdimage) {
		//Selecting an image also changes to this module
		setSelectedWithImage(cdimage, true);
	}

	@Override
	public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule) {
		//Ensure image is from open context 
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}

		// cdimage must not be null, since its CImage is read at once.
		CImage cimage = cdimage.getCImage();
		if (cimage.isArchived()) {
			boolean selectIn2dModule = true;
			// If retrieval does not start, changemodule is cleared so the module is not switched,
			// yet selectionChanged still runs below.
			boolean startedRetrieving = askForImageRetrieval(cdimage, true);
			if(!startedRetrieving) {
				changemodule = false;
			}
		}
		else {
			// With neither a context nor a patient nothing is opened, although the module may
			// still be switched.
			if(m_ImgContext != null) {
				//Add image to overview, if it is not already there
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				// A new image is added to the context, sorted and shown with
				// setOverviewImages(true), while setSelectedWithCDImages passes false.
				if (existingImage == null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				// All frames are closed, so the image is opened alone.
				m_ImageFrames.forEach(f -> f.closeAll());
				addImageToFrame(cdimage);
			}
		}
		if(changemodule) {
			boolean force = true;
			m_App.selectModule(this, force);
		}
		selectionChanged();
	}

	@Override
	public void setBrowserMode(int mode) {
		m_OverviewPanel.setBrowserMode(mode);
	}

	/** setSelectedWithCDImages
	 * This method selects a list of images. All currently open images are closed and the given list of images,
	 * without the archived ones, is opened in the selected image frame. The XRayModule is brought into foreground
	 * after this method finished.
	 * @param cdimages - the selected list of images
	 */
	@Override
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages) {
		// A null list still brings this module to the front.
		if (cdimages == null) {
			//nothing to do
			boolean force = true;
			m_App.selectModule(this, force);
			return;
		}

		// Archived images are dropped silently and the rest are opened.
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		m_ImageFrames.forEach(f -> f.closeAll());
		prepareImageView();
		for (CDecodedImage cdimage: validImages) {
			//Ensure image is from open context 
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}

			if(m_ImgContext != null) {
				//Add image to overview, if it is not already there
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// Only images whose full-sized fetch returns true are added, all to the selected
				// frame; each fetch also repaints the overview.
				if(getFullSizedImage(cdimage)) {
					getSelectedMainFrame().addImageToFrame(cdimage);
				}
			}
		}
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
		
		// Runs after the current Swing event: the view is prepared again and the show-overview
		// button is selected and its handler is called as if it had been clicked.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	/** 
	 * This method selects a list of images that can be stacked with the given stacked images and opens it in a
	 * Smartpan-image.
	 * @param cdimages_in - the list of images to be stacked
	 */
	public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> cdimages_in) {
		boolean force = true;
		// A null or empty list only selects this module.
		if ((cdimages_in == null)||(cdimages_in.isEmpty())) {
			//nothing to do
			m_App.selectModule(this, force);
			return;
		}
		//close all open stacks
		m_ImageFrames.forEach(f -> f.closeAll());

		LinkedList<LinkedList<CDecodedImage>> stacks = new LinkedList<LinkedList<CDecodedImage>>();
		HashMap<String, LinkedList<CDecodedImage>> series = new HashMap<String, LinkedList<CDecodedImage>>(); 
		
		//Group the images by the first series attribute that is set
		for (CDecodedImage cdi : cdimages_in) {
			String seriesAttr = cdi.getCImage().getStringAttrib(171);
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(194);
			}
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(16);
			}
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(3);
			}
			if(seriesAttr != null) {
				if(!series.containsKey(seriesAttr)) {
					series.put(seriesAttr, new LinkedList<CDecodedImage>());
				}
				series.get(seriesAttr).add(cdi);
			}
		}
		// Only when no image has any of these attributes does the whole input form a single stack.
		if(series.isEmpty()) {
			stacks.add(cdimages_in);
		}
		else {
			// The groups come from a HashMap, so the order in which stacks are opened is not
			// fixed.
			for (LinkedList<CDecodedImage> serie : series.values()) {
				stacks.add(serie);
			}
		}
		for(LinkedList<CDecodedImage> cdimages : stacks) {
			LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
			if(validImages.size() > 0) {
				// The first image of the group, taken before archived ones are removed, decides
				// the sort: type 5 uses ReslicerSliceComparator and all other types use the
				// smartpan comparator.
				if(cdimages.getFirst().getImageType() == 5) {
					Collections.sort(validImages, new ReslicerSliceComparator());
				}
				else {
					Collections.sort(validImages, smartPanComparator);
				}
				ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(validImages);
				if (sortedImages.size()>1) {
					//The middle image represents the stack
					CDecodedImage cdi = sortedImages.get(sortedImages.size()/2);
					cdi.setStackedImages(sortedImages);
					//This will display the stack figure in overview
					cdi.setShowStackFigure(true);
					// m_ImgContext is not created lazily in this method, so a context must already
					// exist here.
					m_ImgContext.addImageStack(cdi, m_ImagingProxy);
					addImageToFrame(sortedImages);
				}
				else {
					// A single remaining image is added as a plain image with no stack figure.
					m_ImgContext.addImage(validImages.getFirst(), m_ImagingProxy);
					addImageToFrame(sortedImages);
				}
			}
		}
		// The overview is refilled once, after all stacks have been added.
		setOverviewImages(false);
		
		m_App.selectModule(this, force);
		selectionChanged();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}
	
	@Override
	public void insertCDImages(LinkedList<CDecodedImage> cdimages, boolean closePrevious) {
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages); // don't open images from archive
		if (closePrevious) {
				// With closePrevious, every frame drops its images, but the frames themselves stay
				// in the list.
				m_ImageFrames.forEach(f->f.closeAll());
		}
		// Selects the overview button and calls its handler with a synthetic event, so the
		// overview appears as if the button had been clicked.
		this.m_ButtonShowOverview.setSelected(true);
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		for (CDecodedImage cdimage:validImages) {
			// The context can only be created when a patient is set; if both are null, every image
			// in the loop is skipped.
			if (m_ImgContext==null && m_CPatient!=null)
				m_ImgContext = new ImgLoader(m_CPatient);
			if (m_ImgContext!=null) {
				// Images are matched by image ID, so one already in the context is not added or
				// re-sorted again, but it can still be opened in the frame below.
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage==null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// Only images for which getFullSizedImage reports true are added to the selected
				// frame.
				if (getFullSizedImage(cdimage)) {
					getSelectedMainFrame().addImageToFrame(cdimage);
				}
			}
		}
		// Queued on the event thread, so view preparation and the repeated overview selection run
		// after the current event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}
	
	@Override
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom, final String previousModule) {
		// Switches to the Print module first; the editor is built later on the event thread, after
		// the switch request.
		m_App.setSelectedModule("Print", true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainImageFrame selected = XRayModule.this.getSelectedMainFrame();
				// If no frame is selected, no editor is created and nothing else happens.
				if (selected!=null) {
					final ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, selected.getMainPanel(),
							m_ClientWorkstation,
							m_BaseProxy,
							m_ImagingProxy,
							m_DentalRecordServices,
							dicom,
							m_App,
							m_IntraNavigatorState,
							m_ImgContext,
							selected,
							XRayModule.this,
							m_CPatient,
							m_CUser,
							cdimages,
							selected.getSTLSplitter());
					// A null previousModule makes "2D" the module the print editor returns to.
					if (previousModule!=null)
						((PrintModule)(m_App.getModuleTable().get("Print"))).setPrintEditor(setupDlg, previousModule);
					else
						((PrintModule)(m_App.getModuleTable().get("Print"))).setPrintEditor(setupDlg, "2D");
				}
			}
		});
	}
	
	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images) {
		 // Runs at once when a context exists, or is registered below and run when the new context
		 // finishes loading.
		 IImageLoadListener l = new IImageLoadListener() {
			@Override
			public void imagesLoaded(final ImgContext ctx) {
				try {				
					if (m_ImageFrames!=null)
						m_ImageFrames.forEach(f->f.closeAll());
					boolean containsStacks = false;
					// find images in this context and store them
					ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
					for (final ImageInfo ii:images) {
						final CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if (existingImage==null) {
							// IDs that are missing from the context are logged and skipped;
							// archived images are skipped silently.
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:CDecodedImage not found:"+ii.getImageID());
							continue;
						}
						if (!existingImage.getCImage().isArchived()) {
							// Set when any image to open is a SmartPan or reslice stack image.
							if (!containsStacks && (existingImage.getCImage().isSmartPanImage() || existingImage.getCImage().isResliceStackImage()))
								containsStacks = true;
							imagesToOpen.add(existingImage);
						}
					}
					
					// Only the first image is checked as a placeholder: if it carries a stack, the
					// whole list is replaced by that stack, so [P, A] with P holding five images
					// becomes those five.
					if (containsStacks) {
						// this is a placehold, containing the actual stack instead
						CDecodedImage stack_member = imagesToOpen.get(0);
						if (stack_member.getStackedImages()!=null) {
							imagesToOpen = stack_member.getStackedImages();
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:replacing placehold with stack:"+imagesToOpen.size());
						}
					}
					
					selectionChanged();
					
					// Final copies so the anonymous thread below can capture them.
					final boolean fcontainsStacks = containsStacks;
					final ArrayList<CDecodedImage> fimagesToOpen = imagesToOpen;
					Thread waiter = new Thread(new Runnable() {
						@Override
						public void run() {
							// Polls every 50 ms until the module has a width of at least 10, which
							// happens after selectModule below shows it; an interrupt is logged
							// and polling goes on.
							while (getWidth()<10) {
								RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:WAITING UNTIL VISIBLE");
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									RxLogWriter.LOG.catching(e);
								}
							}
							if (fcontainsStacks) {
								ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>();
								// Splits the images into single images and collections; each
								// collection is opened together as one stack.
								ImageStackTools.stackSmartPanAndReslicerImages(fimagesToOpen, stackedImagesToOpen);
								for (Object obj : stackedImagesToOpen) {
									if (obj instanceof CDecodedImage) {
										CDecodedImage cdimage = (CDecodedImage)obj;
										// For a single image the progress is 1 of 1; the image is
										// added to its frame before its full-sized data is
										// fetched.
										m_PrepareMax = 1;
										m_PrepareCount = 1;
										m_PreparingImage = true;
										addImageToFrame(cdimage);
										ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
										m_PreparingImage = false;
									}
									else if (obj instanceof Collection) {
										ArrayList<CDecodedImage> imageStack = (ArrayList)obj;
										RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:opening stack:"+imageStack.size());
										// For a three-image stack the maximum is 3 and the counter
										// reads 1 during the first fetch, 2 during the second, and
										// so on.
										m_PrepareMax = imageStack.size();
										m_PrepareCount = 1;
										m_PreparingImage = true;
										addImageToFrame(imageStack);
										for (CDecodedImage cdimage : imageStack) {
											ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
											m_PrepareCount ++;
										}
										m_PreparingImage = false;
									}
								}
							} else {
								// Without stacks each image is added to a frame directly, with no
								// full-size fetch here.
								for (CDecodedImage cdim:fimagesToOpen)
									addImageToFrame(cdim);
							}
						}
					});
					waiter.start();
				} finally {
					// Removing the listener in finally makes it run once even if opening throws;
					// the waiter thread may still be running afterwards.
					removeImageLoadListener(this);
				}
			}
		};
		// On the first call the listener fires only once the new context has loaded its images.
		if (m_ImgContext==null) {
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(l);
		} else {
			l.imagesLoaded(m_ImgContext);
		}
		// Forced selection makes the module visible, which the waiter thread is polling for.
		boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void activateStudy(Object mainFrame) {
		// Does nothing when the frame is already selected; an unknown frame leaves every frame
		// deselected.
		if (getSelectedMainFrame()==mainFrame)
			return;
		MainImageFrame selFrame = null;
		for (MainImageFrame frame : m_ImageFrames) {
			frame.m_ImageControls.forEach(ic->ic.setSelected(false));
			frame.setSelected(false);
			if (frame==mainFrame)
				selFrame = frame;
		}
		if (selFrame!=null) {
			selFrame.setSelected(true);
			// Moves the shared adjustment dialog and control panel to the newly selected frame.
			selFrame.setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);
		}
	}
	
	@Override
	public void closeStudy(Object mainFrame) {
		MainImageFrame selFrame = (MainImageFrame)mainFrame;
		selFrame.closeAll();
		boolean closingLast = false;
		// The last frame is emptied but never removed, so the list always keeps at least one
		// frame.
		if (m_ImageFrames.size()==1) {
			closingLast = true;
		}
		if (m_ImageFrames.size()>1) {
			m_ImageFrames.remove(selFrame);
			m_InnerYPanel.remove(selFrame.getMainPanel());
			// If the removed frame was selected, the first remaining frame becomes selected.
			if (selFrame.isSelected())
				activateStudy(m_ImageFrames.getFirst());
		}
		m_OverviewPanel.clearSelection();
			setOverviewImages(false);
		// Closing the last study with the overview hidden brings the overview back; otherwise only
		// the browser size is rechecked.
		if (closingLast && !m_OverviewPanel.isVisible())
			showOverview(true);
		else
			checkBrowserSize();
	}
	
	public void onCloseAll() {
		// Needs at least one frame, because getFirst throws on an empty list; only this first
		// frame survives and is put back at index 1 of the inner panel.
		MainImageFrame first = m_ImageFrames.getFirst();
		m_ImageFrames.forEach(f->{
			f.closeAll();
			m_InnerYPanel.remove(f.getMainPanel());
		});
		m_InnerYPanel.add(first.getMainPanel(),1);
		m_ImageFrames.clear();
		m_ImageFrames.add(first);
		// Hidden and cleared because no frame holds images any more.
		if (m_ImageAdjustmentDlg!=null) {
			m_ImageAdjustmentDlg.setVisible(false);
			m_ImageAdjustmentDlg.clear();	
		}		
		m_OverviewPanel.clearSelection();
		setOverviewImages(false);
		if (!m_OverviewPanel.isVisible())
			showOverview(true);
		else
			checkBrowserSize();
		resetScrollBar();
	}
	
	@Override
	public void saveModifiedImages() {
		m_ImageFrames.forEach(f->f.saveModified());
	}
	
	@Override
	public CDicomAe getPrinterAE(Component source) {
		// The clone is what gets cached and returned to callers.
		if (m_PrinterAE==null) {
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, source, 171, ResImg.L_DICOM_PRINT);
			if (m_PrinterAE!=null)
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
		}
		return m_PrinterAE;
	}
	
	@Override
	public CDicomAe getStorageAE(Component source) {
		// The final argument is true only when a source component is given.
		m_StorageAE = DbTools.selectCurrentDicomAe(m_ImagingProxy, source, 7004, 170, ResImg.L_DICOM_STORAGE, source!=null);
		return m_StorageAE;
	}
	
	@Override
	public CImagingPlan requestTemplate(java.awt.Frame parent, Component source) {
		boolean siteSelectionEnabled = true;
		StudySelectionDlg studySelectionDlg	= new StudySelectionDlg(parent, ResBase.MSG_SELECT_TEMPLATE_IMAGING_PLAN, true, false);
		if (source!=null)
			studySelectionDlg.setLocationRelativeTo(source);
		boolean getStudies = false;
		boolean getTemplates = true;
		// If fill returns false, the dialog is never shown and null is returned.
		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
			studySelectionDlg.setVisible(true);
			// Any choice other than OK returns null.
			if (studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
				CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if (cstudy != null) {
					CTemplate ctemplate = cstudy.getCTemplate();
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					// For a selection template only selected images become plan images, so four
					// template images with two selected give two; otherwise every image is used.
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					// A study whose template has no image list also yields null.
					if (ctemplateImages != null) {
						for (CTemplateImage ctimage : ctemplateImages) {
							if (selection && !ctimage.isSelected())
								continue;
							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public CImagingPlan insertImagingPlan(java.awt.Frame parent, CImagingPlan cplan) {
		try {
			// Returns the plan the proxy hands back, not the one passed in.
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public CImagingPlan updateImagingPlan(java.awt.Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan) {
		try {
			ImagingPlan plan = new_cplan.getPlan();
			// if expiry date has no value, it is set to current date
			if (plan.getExpiryDate()==0)
				plan.setExpiryDate(RxTimeTools.getDateInt());
			new_cplan =m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan) {
		LinkedList<CImagingPlan> cplan = null;
		try {
			// False, so plans are requested regardless of whether they were accepted.
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS+"\n"+e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public ArrayList<CStudy> getStudies() {
		if (m_ImgContext==null)
			return null;
		return m_ImgContext.getCStudies();
	}
	
	@Override
	public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan) {
		// select a study for cimagingPlan
		final CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null) {
			final StudyPreviewDlg studyPreviewDlg = new StudyPreviewDlg(m_MainFrame, parent, ResBase.MSG_STUDY_PREVIEW, cstudy);
			studyPreviewDlg.setVisible(true);
		} else {
			RxLogWriter.LOG.debug("No study found for the imaging plan");
		}
	}
	
	/**
	 * Each overload fills in one more default (a null TWAIN source, then adding to a frame) and
	 * delegates to the next.
	 */
	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> imageParams) {
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, imageParams, null);
	}

	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> imageParams,
			TwainSource ts) {
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, true, imageParams, ts);
	}

	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, boolean addToFrame, LinkedList<ImageParam> imageParams,
			TwainSource ts) {
		// Passes false, 0, false and null for the trailing parameters of the full overload.
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, addToFrame, imageParams, ts, false, 0, false, null);
	}


    /**
     * Import an image either from a file or from a scanner
     * @param title	The title passed to the import dialog
     * @param file		The file if import is from a file, if the import is from a
     *                  scanner then no file is specified
     * @param isDicom	True if file is a DICOM file
     * @param auto		True if the dialog is only shown once an image is available
     * @param defType	The type of image (e.g. PX, DX etc.)
     * @param scannerid defines the kind of scanner
     * @param resolution The resolution of the scanned image
     * @param showdialog	True if GUI is to be used
     * @param twain true if acquisition source is from twain
     * @param bDicomLicensed if DICOM is licensed
     * @param imageParams : the parameters for an imported image to be set by e.g. a barcode scanner
     * @param ts : The TWAIN source instance (null if not twain)
     * @param bOutputAsDicom : if imported images should be exported in DICOM format (true) or JPEG
     * @param nCompressMode: DICOM compression mode, only valid if bOutputAsDicom==true
     * @param bStudyOpen was the study open when this import was executed?
     * @param capturedImages List of imported images and not yet added to global image context
     *
     * @return the save status reported by the import dialog
     */
    public boolean importImage(String title, File file, boolean isDicom,
            boolean auto, int defType, String scannerid, double resolution,
            boolean showdialog, boolean twain, boolean bDicomLicensed, boolean addToFrame, LinkedList<ImageParam> imageParams,
            TwainSource ts, boolean bOutputAsDicom, int nCompressMode, boolean bStudyOpen, LinkedList<CDecodedImage> capturedImages) {
        // Without a TWAIN source the dialog receives -2, which keeps that case apart from -1, the
        // fallback handed to getIntSetting when the source is asked for setting 9.
        int twainOrientation = ts != null ? ts.getIntSetting(9, -1) : -2;
        int wsid = m_ClientWorkstation == null ? 0 : m_ClientWorkstation.getDeviceID();

        // The dialog is built before any MPPS work, so the non-dialog path can later run onOK on
        // it directly without showing it.
        ImageParamDlg importDlg = new ImageParamDlg(m_MainFrame, title, file, isDicom, m_ImagingProxy, m_CPatient, m_CUser, wsid, auto, false, defType, scannerid, resolution, m_WorklistEntry, twain, imageParams, twainOrientation, bOutputAsDicom, nCompressMode, null);

        //----- begin DICOM Mpps support
        CDicomAe cAe = null;
        // MPPS state for this single import. The series and the performed procedure step created
        // for N-CREATE are reused for the later N-SET, so both messages describe the same step.
        boolean bMppsEnabled = false;
        CStudy cStudy = null;
        MppsSenderThread mppsSenderThread = null;

        CSeries cSeries = null;

        PerformedProcedureStep performedProcedureStep = null;

        // MPPS can be turned on only when DICOM is licensed and global setting 192 equals 1. Any
        // other value, or no licence, leaves it off.
        if (bDicomLicensed) {
            bMppsEnabled = RxSettings.getGN(192, 0) == 1;
        }
        // A worklist entry is required for MPPS. Without one the flag is cleared here, so every
        // later MPPS block is skipped and no AE lookup happens.
        if (m_WorklistEntry == null && bMppsEnabled) {
            RxLogWriter.LOG.debug("DICOM Mpps enabled, but no worklist set. Worklist/MPPS server not running? NOT sending MPPS messages\r\n");
            bMppsEnabled = false;
        }
        if (bMppsEnabled) {
            RxLogWriter.LOG.debug("Sending DICOM MPPS messages");
            cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        }

        // The new series starts as number 10 with modality "CR". Its UID is generated from the
        // patient's person ID, and it is stamped with the current date and time integers from
        // RxTimeTools.
        if (bMppsEnabled && m_WorklistEntry != null) {
            //generate the new series
            Series series = new Series();
            series.setSeriesNumber(10);
            if (cStudy != null) {
                series.setStudyID(cStudy.getStudy().getStudyID());
            }
            series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

            int date = RxTimeTools.getDateInt();
            int time = RxTimeTools.getTimeInt();
            series.setSeriesDate(date);
            series.setSeriesTime(time);
            // This modality is provisional: it is overwritten from the accepted image's type
            // before the N-SET is sent.
            series.setModality("CR"); //check this later

            cSeries = new CSeries(series);

            //send N-CREATE mpps          
            RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");

            performedProcedureStep = new PerformedProcedureStep();

            if (mppsSenderThread != null) {
                mppsSenderThread.interruptThread();
            }
            // N-CREATE is started on its own thread before the dialog is shown, so it can run
            // while the user acquires the image. A failure to construct or start the thread is
            // only logged.
            int clientWsID = m_ClientWorkstation.getDeviceID();
            try {
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            } catch (Exception exx) {
                RxLogWriter.LOG.debug("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }

        //----- end DICOM Mpps support   
        boolean bSaveStatus = true;
        // With showdialog the user confirms the import. Without it the dialog's OK action is run
        // directly in the else branch below.
        if (showdialog) {
            //if not yet acquiring - don't show dialog
            if (!auto || importDlg.getImage() != null) {
                importDlg.setVisible(true);
            }

            // Only a return value of 0 from the dialog leads to the image being used. Any other
            // value still falls through to the MPPS completion below with an empty series.
            if (importDlg.getReturnValue() == 0) {
                final CDecodedImage cdimage = importDlg.getImage();
                bSaveStatus = importDlg.getSaveStatus();
                if (cdimage != null) {

                    // TWAIN captures are only collected in the caller's capturedImages list.
                    // Adding them to the image context and to frames is left to the caller.
                    if (twain) {
                        capturedImages.add(cdimage);
                    } else if (SwingUtilities.isEventDispatchThread()) {
                        m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                        m_ImgContext.sortData();
                        notifyImageLoadListeners();
                        addImageToFrame(cdimage);
                        revalidate();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                                m_ImgContext.sortData();
                                notifyImageLoadListeners();
                                addImageToFrame(cdimage);
                                revalidate();
                            }
                        });
                    }

                    // Maps the image type to the series modality: 2 gives "DX", 1 gives "PX", and
                    // any other type gives "IO". The image is added to the series that N-SET will
                    // report.
                    if (bMppsEnabled) {
                        int nType = cdimage.getImageType();
                        String strModality = "IO";
                        if (nType == 2) {
                            strModality = "DX";
                        } else if (nType == 1) {
                            strModality = "PX";
                        }
                        if (cSeries != null) {
                            cSeries.getSeries().setModality(strModality);
                            cSeries.addImage(cdimage);
                        }

                    }
                }
            }

        } else {
            // Runs the dialog's OK action without displaying it, so the import uses the values
            // given to the constructor.
            importDlg.onOK();
            bSaveStatus = importDlg.getSaveStatus();

            final CDecodedImage cdimage = importDlg.getImage();
            if (cdimage != null) {
                if (twain) {
                    capturedImages.add(cdimage);
                } else if (SwingUtilities.isEventDispatchThread()) {
                    m_ImgContext.addImage(cdimage);
                    m_ImgContext.sortData();
                    notifyImageLoadListeners();
//---- if no 2d module may be displayed, adding a frame is not needed                                                            
                    if (addToFrame) {
                        addImageToFrame(cdimage);
                        revalidate();
                    }
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
                            m_ImgContext.sortData();
                            notifyImageLoadListeners();
//---- if no 2d module may be displayed, adding a frame is not needed                            
                            if (addToFrame) {
                                addImageToFrame(cdimage);
                                revalidate();
                            }
                        }
                    });
                }

                // Same modality mapping as in the dialog branch. For example, an image of type 1
                // sets the series modality to "PX".
                if (bMppsEnabled) {
                    int nType = cdimage.getImageType();
                    String strModality = "IO";
                    if (nType == 2) {
                        strModality = "DX";
                    } else if (nType == 1) {
                        strModality = "PX";
                    }
                    if (cSeries != null) {
                        cSeries.getSeries().setModality(strModality);
                        cSeries.addImage(cdimage);

                    }
                }

            }

        }
        // Starts as true, so N-SET is skipped only when a sender thread exists and reports that
        // N-CREATE did not succeed.
        boolean bMppsCreated = true;
        //----- begin DICOM Mpps support
        if (bMppsEnabled && m_WorklistEntry != null) {

            //must check here, if create time is ok
            if (mppsSenderThread != null) {
                mppsSenderThread.getCreateOK();
            }

            // The N-CREATE thread is interrupted before the N-SET thread is created, so at most
            // one sender thread from this import stays active.
            if (mppsSenderThread != null) {
                if (!mppsSenderThread.getCreateOK()) {
                    bMppsCreated = false;
                }
                mppsSenderThread.interruptThread();
            }

            if (bMppsCreated) {
//          send N-SET mpps     
//          write images with N-SET
                mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe);
                mppsSenderThread.startThread(m_DicomProxy);
            }

        }
        //----- end DICOM Mpps support
        return bSaveStatus;
    }

    /**
     * Ask user for confirmation if the given image has to be retrieved.
     * The image is then loaded again into the global image context and
     * optionally a frame showing the image is opened and shown.
     *
     * @param cdimage		The given archived image that has to be retrieved
     *
     * @param selectAfterRetrieval true if the image is to be opened in a frame
     * after the retrieval
     *
     * @return true if the image was successfully retrieved, false otherwise
     */
    private boolean askForImageRetrieval(CDecodedImage cdimage,
            boolean selectAfterRetrieval) {
        boolean success = false;

        // An image without CImage data cannot be retrieved, so the user is not asked.
        CImage cimage = cdimage.getCImage();
        if (cimage == null) {
            return false;
        }

        // The int value of attribute 131 is shown to the user as the archive ID. The message shows
        // "unknown" when that attribute is missing.
        String strArchiveID = "unknown";
        ImageAttrib attID = cimage.getAttrib(131);
        if (attID != null) {
            strArchiveID = Integer.toString(attID.getIntValue());
        }

        int option = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY,
                ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
            LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
            list.add(cdimage);
            // Counts as success only when at least one image came back from its archive.
            int successCount = retrieveImages(list);
            if (successCount > 0) {
                success = true;

                // The list stays empty when no selection is wanted. The listener is still
                // registered so it can remove itself after the refresh.
                LinkedList<ImageInfo> imagesToSelect = new LinkedList<ImageInfo>();
                if (selectAfterRetrieval) {
                    imagesToSelect.add(cdimage.getImageInfo());
                }

                // Registered before refreshImageList so that it receives the load notification
                // triggered by this refresh.
                LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);
                registerImageLoadListener(listener);
                refreshImageList(false);
            }
        }
        return success;
    }

    /**
     * One-shot listener: after the context reloads, it adds each requested image that is now found
     * and no longer archived. For example, with three entries where one is missing, one is still
     * archived and one is restored, it logs the first, skips the second and adds only the third.
     */
    /**
     * Opens the retrieved images once the image list has been reloaded,
     * then unregisters itself
     */
    private class LTARetrieveListener implements IImageLoadListener {

        /**
         * IDs of the images to open once the reload finishes. May be empty.
         */
        private LinkedList<ImageInfo> m_imageList;

        /**
         * Create this Listener to open and show the given list of Images
         * after the current refresh of the imageList
         *
         * @param imagesToRetrieve Images to open after a acutal retrieve
         */
        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) {
            m_imageList = imagesToRetrieve;
        }

        @Override
        public void imagesLoaded(ImgContext ctx) {

            // Looks each image up by ID in the context passed to the callback, rather than reusing
            // objects captured before the reload.
            for (ImageInfo ii : m_imageList) {

                CDecodedImage existingImage = ctx.findImage(ii.getImageID());
                if (existingImage == null) {
                    RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
                } else {
                    // An image whose reloaded data still marks it as archived is not opened.
                    if (!existingImage.getCImage().isArchived()) {
                        addImageToFrame(existingImage);
                    }
                }
            }
            // Unregisters after the first notification so a later reload does not add the same
            // images again.
            // Removes itself after the first notification, so later reloads do not reopen these
            // images.
            removeImageLoadListener(this);
        }
    }

    /**
     * retrieve images passed as the function's argument from their archives
     *
     * @param cdImageList : list of the image data for the images to retrieve
     *
     * @return the number of images successfully added from archive
     */
    private int retrieveImages(LinkedList<CDecodedImage> cdImageList) {
        int successCount = 0;

        // Null or empty input returns 0 without creating a retriever or showing any dialog.
        if (cdImageList == null || cdImageList.size() == 0) {
            return successCount;
        }
        try {
            // convert to cimages and sort them 
            LinkedList<CImage> imageList = new LinkedList<CImage>();

            // Entries without CImage data are skipped silently and are not counted.
            for (CDecodedImage cd : cdImageList) {
                CImage cimage = cd.getCImage();
                if (cimage == null) {
                    continue;
                }
                imageList.add(cimage);

            }
            // Sorted with ArchiveTools' archive comparator. The chooser below is shown again
            // whenever consecutive images differ in archive ID, so this order decides how many
            // times the user is asked.
            Collections.sort(imageList, ArchiveTools.getArchiveComparator());

            ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);
            // -1 acts as the "no previous archive" marker, so the first image always gets a
            // chooser.
            int lastArchiveId = -1;
            File archiveDir = null;

            for (CImage cimage : imageList) {

                ImageAttrib attID = cimage.getAttrib(131);
                if (attID == null) {
                    continue;
                }

                int archiveId = attID.getIntValue();
                boolean showFileChooser = true;

                // ask for the archive directory only when the archive changes
                // or no directory has been chosen yet
                if (archiveId == lastArchiveId && archiveDir != null) {
                    showFileChooser = false;
                }
                lastArchiveId = archiveId;

                if (showFileChooser) {

                    ImageAttrib attDefPath = cimage.getAttrib(132);
                    // The chooser starts in "." when the image has no attribute 132.
                    String strDefPath = ".";
                    if (attDefPath != null) {
                        strDefPath = attDefPath.getStringValue();
                    }

                    archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);

                    RxLogWriter.LOG.debug("Archive dir = " + archiveDir);
                }

                // No directory chosen means this image is skipped and not counted.
                if (archiveDir == null) {
                    continue;
                }

                // Passed as false to retrieveImage. A non-null result is the only thing counted
                // here.
                boolean returnData = false;
                try {
                    CImage retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
                    if (retrievedImage != null) {
                        successCount++;
                    }

                } catch (Exception ex) {
                    RxLogWriter.LOG.error("XRayModule: retrieveImages: retrieveImage: imageID: " + cimage.getImageID(), ex);
                    RxLogWriter.LOG.error(ex);
                    String msg = ex.getMessage();
                    JOptionPane.showMessageDialog(this, msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
                }

            }
            // Reloads the patient with images after the loop, even when nothing was retrieved.
            retriever.loadPatientWithImages(m_CPatient, true);

        } catch (Exception e) {
            RxLogWriter.LOG.error("XRayModule, retrieveImages:", e);
            RxLogWriter.writeAllStackTraces();
        }
        return successCount;

    }

    @Override
    public void selectionChanged() {
        // Forwards selection changes to the overview panel so its display follows the current
        // selection.
        m_OverviewPanel.selectionChanged();
    }

    @Override
    public boolean askForImageRetrieval(CDecodedImage cdimage) {
        // Used from the overview panel. Images retrieved this way are not opened in a frame
        // afterwards.
        boolean selectIn2dModule = false;
        return askForImageRetrieval(cdimage, selectIn2dModule);
    }

    @Override
    public void imageRightClicked(Object cdimage, int x, int y) {

    }

    @Override
    public void prepareImageDblClicked(Object image) {
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            // Rejects the same image types that imageDblClicked refuses to open, so no full-size
            // image is prepared for an image that will not be shown.
            if (cdimage.getImageType() == 5 && cdimage.getImageInfo().getImageSubType() == 1) {
                RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
                return;
            }
            if (cdimage.getImageType() == 8) {
                RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
                return;
            }     
        }    
        if (image instanceof CDecodedImage) {
            RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing single full size image...");
            // m_PreparingImage stays true while getFullSizedImage runs synchronously. The counters
            // are volatile so that another thread can read the progress.
            m_PreparingImage = true;

            //start preparing the full sized image right away and assume it will be needed
            m_PrepareCount = 1;
            m_PrepareMax = 1;
            XRayModule.this.getFullSizedImage((CDecodedImage) image);
            m_PreparingImage = false;
        } else if (image instanceof ArrayList) {
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            RxLogWriter.LOG.debug("XRayModule:prepareImageDblClicked:preparing image stack:" + imageStack.size());
            //prepare the full sized images
            m_PrepareMax = imageStack.size();
            m_PrepareCount = 1;
            m_PreparingImage = true;
            for (CDecodedImage cdimage : imageStack) {
                XRayModule.this.getFullSizedImage(cdimage);
                m_PrepareCount++;
            }
            m_PreparingImage = false;
        }

    }

    @Override
    public void imageDblClicked(Object image) {
        // Set when any double-clicked image is archived. Such clicks only start retrieval, and the
        // LTARetrieveListener opens the images later.
        boolean isArchived = false;
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            if (cdimage.getImageType() == 5 && cdimage.getImageInfo().getImageSubType() == 1) {
                RxLogWriter.LOG.debug("XRayModule:don't open 3d images in xray module");
                return;
            }
            if (cdimage.getImageType() == 8) {
                RxLogWriter.LOG.debug("XRayModule:don't open surface scan images in xray module");
                return;
            }     
        }         
        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            if (cdimage.getCImage().isArchived()) {
                boolean selectAfterRetrieve = true;
                askForImageRetrieval(cdimage, selectAfterRetrieve);
                //The image will be opened when the retrieve is finished
                isArchived = true;
            }
            //---- double clicked a stacked image, perform on all images in stack
            if (cdimage.getStackedImages() != null) {
                // Double-clicking a stacked image acts on the whole stack, so the later
                // frame-opening code takes the Collection branch.
                image = cdimage.getStackedImages();
            }
        } else if (image instanceof ArrayList) {
            // In a stack, each archived image gets its own confirmation dialog.
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            for (CDecodedImage cdimage : imageStack) {
                if (cdimage.getCImage().isArchived()) {
                    boolean selectAfterRetrieve = true;
                    askForImageRetrieval(cdimage, selectAfterRetrieve);
                    //The image will be opened when the retrieve is finished
                    isArchived = true;
                }
            }
        }
        if (isArchived) {
            return;
        }
        // Frame cursors are reset and the wait cursor is shown while frames are being opened.
        m_ImageFrames.forEach(f -> f.resetCursor());
        setCursor(UITools.WAIT_CURSOR);

        if (image instanceof CDecodedImage) {
            CDecodedImage cdimage = (CDecodedImage) image;
            // An image of type 9999 opens the study linked to its thumbnail instead of a frame.
            if (cdimage.getImageType() == 9999) {
                CStudy cs = cdimage.getThumbnailLinkedStudy();
                viewStudy(cs);
            } else {
                addImageToFrame(cdimage);
            }
            // Opened images are deselected, and selectionChanged below updates the overview to
            // match.
            cdimage.setSelected(false);

        } else if (image instanceof Collection) {
            ArrayList<CDecodedImage> imageStack = (ArrayList) image;
            addImageToFrame(imageStack);
            for (CDecodedImage cdimage : imageStack) {
                cdimage.setSelected(false);
            }

        }
        selectionChanged();
        setCursor(UITools.DEFAULT_CURSOR);
    }

    @Override
    public void exportImages(AbstractList<CDecodedImage> cdimages) {
        // Default export: only the given images, with annotations and measurements drawn.
        exportImages(cdimages, false, true, true);
    }

    @Override
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages) {
        // Same defaults as above, with the caller choosing whether all images are exported.
        exportImages(cdimages, bExportAllImages, true, true);
    }

    /**
     * exports the given images
     *
     * @param cdimages list data of the image to be exported
     * @param bExportAllImages true if all images should be exported
     * @param showAnnotations annotations will be drawn on exported images
     * @param showMesurements measurements will be drawn on export images
     * @see
     * <code>ImgExporter</code>
     */
    public void exportImages(AbstractList<CDecodedImage> cdimages, boolean bExportAllImages, boolean showAnnotations, boolean showMesurements) {
        //just for safety
        if (cdimages == null || cdimages.size() == 0) {
            JOptionPane.showMessageDialog(this, ResBase.MSG_SELECT_AT_LEAST_ONE_IMAGE, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }

        //no export of archived images
        //only retain images which are already available
        LinkedList<CDecodedImage> notArchived = ArchiveTools.removeArchivedImages(cdimages);
        if (notArchived == null || notArchived.size() == 0) {
            JOptionPane.showMessageDialog(this, ResBase.MSG_RETRIEVE_ARCHIVED_IMAGES, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The wait cursor is restored in the finally block, even when the export fails.
        try {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //the image may not be loaded yet (i.e. currently not rendered in the 2D module)
            // --> gets it from server and stores it in model
            LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
            // An image is exported only if getFullSizedImage returns true for it. Images that fail
            // to load are left out of the export without any message.
            for (CDecodedImage cdimage : notArchived) {
                if (getFullSizedImage(cdimage)) {
                    imagesToExport.add(cdimage);
                }
            }
            // When exporting all images, the annotation and measurement flags are not passed to
            // ImgExporter.
            if (bExportAllImages) {
                ImgExporter.exportAllImages(this, m_CUser, m_CPatient, m_App, imagesToExport);
            } else {
                ImgExporter.exportImages(this, m_CUser, m_CPatient, m_App, imagesToExport, showAnnotations, showMesurements);
            }
        } catch (Exception e) {
            RxLogWriter.LOG.error("XRayModule: exportImages: ", e);
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.catching(e);
        } finally {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * returns a new list holding only the selected images of the given list
     *
     * @param images input data of the images to examine
     * @return the selected images, or null if images is null
     *
     */
    private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> images) {
        // Returns null for null input and an empty list when no image is selected. The input list
        // itself is not changed.
        if (images == null) {
            return null;
        }
        LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
        for (CDecodedImage cdimage : images) {
            if (cdimage.isSelected()) {
                selected.add(cdimage);
            }
        }
        return selected;
    }

   /**
    * When non-null, showOverview puts the overview panel back into this container and then sets
    * the field to null, so the move happens only once.
    */
    Container m_OldParent = null;

    /**
     * Set on the calling thread when the dialog is built and cleared inside the deferred runnable;
     * volatile keeps the two threads' views of the flag consistent.
     */
    volatile boolean m_PreparingAdjustmentDlg = false;

    /**
     * Prepares the image view for all images
     */
    private void prepareImageView() {
        prepareImageView(-1);
    }

    @Override
    public MultiImageFrame getSelectedMultiFrame() {
        // Answers the multi-frame request with the currently selected main image frame.
        return getSelectedMainFrame();
    }    

    @Override
    public LinkedList<MultiImageFrame> getAllMultiFrames() {
        // Builds a new list so that changes a caller makes to the result never alter
        // m_ImageFrames, while presenting the frames as the MultiImageFrame supertype.
        LinkedList<MultiImageFrame> frames = new LinkedList<>();
        frames.addAll(m_ImageFrames);
        return frames;
    }

    /**
     * Returns the first frame flagged as selected. If none is flagged, it selects the first frame
     * as a side effect so later calls agree, and it returns null only when no frames exist.
     */
    public MainImageFrame getSelectedMainFrame() {
        MainImageFrame selected = null;
        for (MainImageFrame imageFrame : m_ImageFrames) {
            if (imageFrame.isSelected()) {
                selected = imageFrame;
                break;
            }
        }

        if (selected == null && !m_ImageFrames.isEmpty()) {
            m_ImageFrames.getFirst().setSelected(true);
            selected = m_ImageFrames.getFirst();
        }

        return selected;
    }

    private void prepareImageView(int imageid) {

        // The overview toggle mirrors the browser setting: it is deselected when the browser
        // closes on double click, selected otherwise.
        if (((ImageBrowserPanel) (m_OverviewPanel.getImagePanel())).closeOnDoubleClick()) {
            m_ButtonShowOverview.setSelected(false);
        } else {
            m_ButtonShowOverview.setSelected(true);
        }

        // The adjustment dialog and its control panel are built only once; later calls skip to the
        // control selection below.
        if (m_ImageAdjustmentDlg == null) {
            m_PreparingAdjustmentDlg = true;
            m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), this, m_App, getSelectedMainFrame());

            // Luo paneelin kuvien sätöjä varten
            m_ControlPanel = new JPanel();
            Border empty = BorderFactory.createEmptyBorder(0, 0, 0, 0);
            Border rounded = RoundedBorder.createRoundedBorder(8, 1f, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
            m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
            m_ControlPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
            m_ControlPanel.setLayout(new BoxLayout(m_ControlPanel, BoxLayout.X_AXIS));

            JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
            controlpaneli.setOpaque(false);
            controlpaneli.setBorder(null);

            m_ScrollPane = PanelFactory.wrapInAScrollPane(controlpaneli, true);
            m_ScrollPane.setWheelScrollingEnabled(true);
            // Each wheel or arrow step scrolls 16 pixels.
            m_ScrollPane.getVerticalScrollBar().setUnitIncrement(16);
            m_ScrollPane.getVerticalScrollBar().setBlockIncrement(100);  // 100 pixels per page
            m_ImageAdjustmentDlg.setParentScrollPanel(m_ScrollPane);
            m_ControlPanel.add(m_ScrollPane);
            m_ControlPanel.setAlignmentX(Component.TOP_ALIGNMENT);
            m_ControlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
            m_ScrollPane.setMinimumSize(m_ImageAdjustmentDlg.getMinimumSize());

            // replace the last component of m_MainXPanel with the control panel
            m_MainXPanel.remove(m_MainXPanel.getComponentCount() - 1);
            m_MainXPanel.add(m_ControlPanel);

            m_ImageAdjustmentDlgParentIndex = 0;
            // The panel was just appended, so the search normally yields the last index; 0 stays
            // if it is not found.
            for (int i = 0; i < m_MainXPanel.getComponentCount(); i++) {
                if (m_MainXPanel.getComponent(i) == m_ControlPanel) {
                    m_ImageAdjustmentDlgParentIndex = i;
                    break;
                }
            }

            getSelectedMainFrame().setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);

            Dimension d = controlpaneli.getMinimumSize();
            m_ControlPanel.setOpaque(false);
            // Width is pinned to the inner panel's minimum width, while the very large height lets
            // the panel stretch vertically in its parent.
            m_ControlPanel.setMaximumSize(new Dimension(d.width, 9999));
        } else {

            RxLogWriter.LOG.debug("ImageAdjustment exists already");

        }

        // Prefer the control showing the requested image, otherwise the first one with a view image
        ImageControl ic = null;
        // A positive imageid selects the control whose image has that ID; zero or negative goes
        // straight to the first control that shows an image. For example, with controls A (no
        // view), B (ID 17) and C (ID 42), imageid 42 picks C and imageid 0 picks B.
        if (imageid > 0) {
            for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                    if (i.getImageView().getCImage().getImageID() == imageid) {
                        ic = i;
                        break;
                    }
                }
            }
        }
        if (ic == null) {
            for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                    ic = i;
                    break;
                }
            }
        }

        if (ic != null) {

            final ImageControl fic = ic;

            // Deferred onto the Swing event thread so that selection and layout run after the
            // panel changes made above.
            SwingUtilities.invokeLater(
                    new Runnable() {

                @Override
                public void run() {

                    for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                        if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                            i.setSelected(false);
                        }
                    }
                    getSelectedMainFrame().setSelectedCtrl(fic);

                    // Cleared before onShowOverview runs, and that method is driven by a synthetic
                    // event whose source is the overview toggle button.
                    m_PreparingAdjustmentDlg = false;
                    onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));

                    revalidate();
                    repaint();

                    // Every frame's main panel is revalidated and repainted, not only the selected
                    // one.
                    m_ImageFrames.forEach((f) -> {
                        f.getMainPanel().revalidate();
                        f.getMainPanel().repaint();
                    });

                }
            }
            );

        }

    }

    /**
     * Scrolls the adjustment panel back to the top; before the panel has been built there is
     * nothing to scroll, so it only logs.
     */
    public void resetScrollBar() {
        if (m_ScrollPane != null) {
            JScrollBar verticalScrollBar = m_ScrollPane.getVerticalScrollBar();
            verticalScrollBar.setValue(verticalScrollBar.getMinimum());
        } else {
            RxLogWriter.LOG.info("Scroll bar could not be reseted");
        }
    }

    //<editor-fold desc="IRxImageModule Implementation">
    @Override
    public void viewSelected(boolean studyView) {

        if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
            return;
        }

        prepareImageView();

        try {
            LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();

            // Get all images from study 
            allImages.addAll(m_ImgContext.getImages(1));
            allImages.addAll(m_ImgContext.getImages(2));
            allImages.addAll(m_ImgContext.getImages(4));
            allImages.addAll(m_ImgContext.getImages(7));
            allImages.addAll(m_ImgContext.getImages(5));
            allImages.addAll(m_ImgContext.getImages(9999));
            allImages.addAll(m_ImgContext.getImages(3));
            allImages = keepOnlySelected(allImages);
            LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
            boolean retrieve = false;
            // The retrieval prompt appears only when the selection holds archived images.
            // Declining it, or having none, leads to the branch that drops archived images.
            if (archivedImages.size() > 0) {
                String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                if (JOptionPane.showConfirmDialog(
                        XRayModule.this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    retrieve = true;
                }
            }
            if (retrieve) {
                // When at least one image is retrieved, placing it is left to the listener. The
                // listener is registered before refreshImageList so that it cannot miss the load
                // notification. If nothing is retrieved, nothing is placed.
                int successCount = retrieveImages(archivedImages);
                if (successCount > 0) {
                    // Call refresh image list when the images have been retrieved from archive
                    LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
                    for (CDecodedImage cdi : archivedImages) {
                        imagesToSelect.add(cdi.getImageInfo());
                    }
                    LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);

                    registerImageLoadListener(listener);
                    refreshImageList(false);
                }
            } else {
                // Remove archived images
                allImages = ArchiveTools.removeArchivedImages(allImages);
                // Frame cursors are reset and the panel shows a wait cursor. The default cursor is
                // restored after the try block, even when an exception was caught.
                m_ImageFrames.forEach((f) -> {
                    f.resetCursor();
                });
                setCursor(UITools.WAIT_CURSOR);
                // Add all images into active MainImageFrame
                for (CDecodedImage cdimage : allImages) {
                    // Entries of type 9999 switch the layout to their linked study instead of
                    // being added. Stacked images are added as one group, and all others are added
                    // singly.
                    if (cdimage.getImageType() == 9999) {
                        viewStudy(cdimage.getThumbnailLinkedStudy());
                    } else if (cdimage.getStackedImages() != null) {
                        addImageToFrame(cdimage.getStackedImages());
                    } else {
                        addImageToFrame(cdimage);
                    }
                }
                m_OverviewPanel.clearSelection(); // Deselect the image in overview panel
            }

        } catch (Exception e) {
            // Exceptions are logged, not rethrown, so the repaint and cursor reset still run.
            RxLogWriter.LOG.catching(e);
        }
        repaint();
        setCursor(UITools.DEFAULT_CURSOR);

    }

    @Override
    public void viewStudy(CStudy cstudy) {
        // A null study is ignored.
        if (cstudy != null) {
            setStudyLayout(cstudy);
        }
    }

    @Override
    public void onStudyDeleted(CStudy cstudy) {

        // Remove study from image context
        m_ImgContext.removeStudy(cstudy.getStudyID());

        // Close frames showing the deleted study, or reset the layout of the last remaining frame
        LinkedList<MainImageFrame> remove = new LinkedList<MainImageFrame>();
        for (MainImageFrame imageFrame : m_ImageFrames) {

            // Matching is by reference identity, not by study ID.
            if (imageFrame.getStudy() == cstudy) {

                // The size is read before any removal. With two frames where one shows the study,
                // that frame is closed and the other remains. A lone frame showing it is kept, and
                // its layout is reset instead.
                if (m_ImageFrames.size() > 1) {
                    remove.add(imageFrame);
                    imageFrame.closeAll();
                } else {
                    imageFrame.resetLayout(2);
                }
            }
        }
        // Removal is done after the loop because removing from m_ImageFrames during the for-each
        // would throw ConcurrentModificationException.
        m_ImageFrames.removeAll(remove);

        // Reload image overview panel
        setOverviewImages(false);

        //Notify other components that images have been changed
        notifyImageLoadListeners();
    }

    @Override
    public boolean moveImage(Component source, CDecodedImage cdimage) {
        // One image you can handle as a stack also
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }
    //</editor-fold>

    /**
     * Parent component for the error boxes in the template lookup and in the reprocessing launch.
     */
	private Frame m_Owner;

    @Override
    public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack)
    {
        // The token of the user returned here authorizes every server update below, while m_CUser
        // is recorded as the updater; a null result means the check failed and nothing is changed.
        CUser authorizedUser = m_PermissionService.checkAnyPermissionWithAuthDlg(76);
        if (authorizedUser == null) {
            return false;
        }

    	// images of studies linked to thumbnails in the stack are moved as well
    	ArrayList<CDecodedImage> toadd = new ArrayList<>();
	    LinkedList<CStudy> studiesToMove = new LinkedList<>();

    	for (CDecodedImage cdi : cdimageStack) {
    		if (cdi.getImageType() == 9999) {
    			CStudy linked = cdi.getThumbnailLinkedStudy();

	    		studiesToMove.add(linked);

    			for (CTemplateImage cti : linked.getCTemplateImages()) {
    				for (CStudyImage csi : cti.getCStudyImages()) {
    					CDecodedImage instudy = csi.getCDecodedImage();
    					if (instudy!=null) {
    						    // skip images that are already in the stack
						    boolean found = false;
    						    // Matches by image id rather than object identity, so an image
    						    // already selected is not added a second time.
    						    for (CDecodedImage cdi2 : cdimageStack) {
    						    	if (cdi2.getImageID()==instudy.getImageID()) {
    						    		found = true;
    						    		break;
								    }
							    }
    					        if (!found) {
											toadd.add(instudy);
										}
    						}
    					}
    				}
    		     }
    		}

        // The caller's list is changed in place, so after this call it also holds the study
        // images.
        cdimageStack.addAll(toadd);

        // The lock check covers the widened stack and runs before any dialog, so a locked image
        // stops the move with nothing changed.
        if (!ImagePersistenceTools.checkImageLock(cdimageStack, this))
            return false;

        PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_MainFrame, m_App.getResourceProxy(), false);
        patientSelectionDlg.setVisible(true);
        // Any non-zero return value means no patient was chosen; nothing has been written yet.
        if (patientSelectionDlg.getReturnValue() != 0)
            return false;

        final CPatient cpatient = patientSelectionDlg.getSelectedPatient();
		int confirmMove = JOptionPane.showConfirmDialog(m_Owner,
				ResImg.Q_MOVE_IMAGE +" "+ cpatient.getName(RxSettings.getGN(51, 0)) + "?",
						ResBase.L_MOVE,
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
        // Zero is the yes answer; a no answer or a closed dialog falls through to the final return
        // false.
        if (0 == confirmMove) {
            // The same-patient check only runs after the user confirms; it shows a warning and
            // changes nothing.
            if (cpatient.getPersonID() == m_CPatient.getPersonID()) {
				JOptionPane.showMessageDialog(this, ResImg.E_MOVE_IMAGE, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return false;
			}
            // Loops by index over the widened stack; entries of type 9999 skip the server updates
            // but are still removed from the context below.
            for (int i = 0; i < cdimageStack.size(); i++) {
            	CDecodedImage cdimage = cdimageStack.get(i);

            	    // thumbnails carry no patient of their own
            	if (cdimage.getImageType()!=9999) {

            	// Failures while rewriting these attributes are logged and swallowed, so the image
            	// is still moved to the new patient.
            	try {
                    // Reset the study and series instance uids for the image before updating the
                    // patient of the image

		            if (cdimage.getImageType() != 5)
                    {
                        // First set the study instance uid
                        ImageAttrib aStudyInstanceUID = cdimage.getCImage().getAttrib(4);
                        if (aStudyInstanceUID != null) {
                            // The new attribute is a copy of the old one with status 3 and zeroed
                            // update date and time; the proxy receives both old and new values.
                            ImageAttrib aNewStudyInstanceUID = new ImageAttrib(aStudyInstanceUID);
		                    aNewStudyInstanceUID.setStatus(3);
		                    aNewStudyInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		                    aNewStudyInstanceUID.setUpdatedDate(0);
		                    aNewStudyInstanceUID.setUpdatedTime(0);
		                    m_ImagingProxy.updateImageAttrib(aStudyInstanceUID, aNewStudyInstanceUID, authorizedUser.getUserToken());
                        }

                        // we have to also synchronize the series instance uid!
                        ImageAttrib aSeriesInstanceUID = cdimage.getCImage().getAttrib(16);
                        if (aSeriesInstanceUID != null) {
                            ImageAttrib aNewSeriesInstanceUID = new ImageAttrib(aSeriesInstanceUID);
		                    aNewSeriesInstanceUID.setStatus(3);
		                    aNewSeriesInstanceUID.setUpdatedBy(m_CUser.getPersonID());
		                    aNewSeriesInstanceUID.setUpdatedDate(0);
		                    aNewSeriesInstanceUID.setUpdatedTime(0);
		                    m_ImagingProxy.updateImageAttrib(aSeriesInstanceUID, aNewSeriesInstanceUID, authorizedUser.getUserToken());
                        }
                    }

                    // Also correctly set the binding to patient (=1)
                    ImageAttrib attr = cdimage.getCImage().getAttrib(102);
                    if (attr != null && attr.getIntValue() != 1 ) {
                        ImageAttrib aNewattr = new ImageAttrib(attr);
	                    aNewattr.setIntValue(1);
	                    aNewattr.setUpdatedBy(m_CUser.getPersonID());
	                    aNewattr.setUpdatedDate(0);
	                    aNewattr.setUpdatedTime(0);
	                    m_ImagingProxy.updateImageAttrib(attr, aNewattr, authorizedUser.getUserToken());

                    }

                } catch (Throwable e) {
                    String msg = "XRayModule:moveImage() - Error occured while cleaning up study and series instance UIDs";
                    RxLogWriter.LOG.error(msg, true);
                }

            	 // Only the copied ImageInfo, pointing at the target patient, is sent; the CImage
            	 // is built with null as its second argument.
            	 ImageInfo imageInfo = new ImageInfo(cdimage.getImageInfo());
				 imageInfo.setPatientID(cpatient.getPersonID());
				 imageInfo.setUpdatedBy(m_CUser.getPersonID());
				 imageInfo.setUpdatedDate(0);
				 imageInfo.setUpdatedTime(0);
				 CImage cimage = new CImage(imageInfo, null);
				 //do changes to database, if error early exit
				 try {
					m_ImagingProxy.updateImage(cimage, authorizedUser.getUserToken());
					boolean alsoMovingStudy = false;

					// alsoMovingStudy becomes true when any study link of this image points at a
					// study in studiesToMove. Example: an image linked to study 7, with study 7
					// being moved, keeps its link.
					if (!studiesToMove.isEmpty() && cdimage.getCStudyImages()!=null) {
						for (CStudyImage csi : cdimage.getCStudyImages()) {
							int studyId = csi.getStudyImage().getStudyID();
							for (CStudy study : studiesToMove) {
								if (study.getStudyID()==studyId) {
									alsoMovingStudy = true;
									break;
								}
							}
						}
					}

					// images whose study is not moved along are detached from their studies
					if (!alsoMovingStudy) {
						// An image whose study stays with the old patient loses all its study
						// links.
						m_ImagingProxy.detachImageFromStudies(cimage.getImageInfo(), authorizedUser.getUserToken());
					}

            	  } catch (Throwable e) {
					String msg = ResImg.E_UPDATE_IMAGE +" "+ cdimage.getImageID() + "\n" + e;
					RxLogWriter.LOG.error(msg, true);
					JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
						return false;
				 }

            	}

                // remove the image from the current context
                if (m_ImgContext.removeImage(cdimage.getImageID())) {
                }
            }

            // Studies are updated only after every image has moved; a failure here returns false
            // with the images already moved.
            for (CStudy study : studiesToMove) {

            	   	final Study newStudy = new Study(study.getStudy());
    				newStudy.setPatientID(cpatient.getPersonID());
    				newStudy.setUpdatedBy(m_CUser.getPersonID());
    				newStudy.setUpdatedDate(0);
    				newStudy.setUpdatedTime(0);
    				  try {
				   m_ImagingProxy.updateStudy(study.getStudy(), newStudy, authorizedUser.getUserToken());

    				  } catch (Throwable e) {
						 String msg = ResImg.E_UPDATE_IMAGE +" "+ study.getStudyID() + "\n" + e;
						 RxLogWriter.LOG.info(msg, true);
						 JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
							return false;
    				  }

            	// Drops the moved study from the local context so it no longer shows for the
            	// current patient.
            	m_ImgContext.removeStudy(study.getStudyID());
            }

	         	// Example: stack [X, thumbnail] with a study holding A and B widens to 4 entries
	         	// with 1 study, giving movedImages 3, movedStudies 1 and imagesInStudy 2.
	         	int movedImages = Math.abs(cdimageStack.size()-studiesToMove.size());
             int movedStudies = studiesToMove.size();
          		 int imagesInStudy = toadd.size();
				final String patientName = cpatient.getName(RxSettings.getGN(51, 0));
	             String studyDetail = String.format(ResImg.L_MOVED_IMAGES_ARE_IN_STUDIES,imagesInStudy, movedStudies);

                 String msgWithoutStudies = String.format("%d %s %s", movedImages, ResImg.L_IMAGE_MOVED_TO.toLowerCase(), patientName);
             String msgWithStudies = msgWithoutStudies + "\n\n"  + studyDetail;
             // The study detail line is appended only when at least one study was moved.
             String msg = movedStudies>0 ? msgWithStudies : msgWithoutStudies;

              	JOptionPane.showMessageDialog(m_Owner, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);

            // Studies are reloaded before images are attached to them, so removed images and
            // studies vanish from the overview; false keeps the current frame layout.
            m_ImgContext.loadStudies(m_ImagingProxy);
             m_ImgContext.addImagesToStudies();

            setOverviewImages(false);
            notifyImageLoadListeners();

            return true;
        }

        return false;
    }

	@Override
	public ImgContext getImageContext() {

		// Lazy load. With no current patient the method returns null and leaves the field null, so
		// a later call tries again.
		if(m_ImgContext == null){
			// load patient images
			CPatient cp = m_App.getCurrentPatient();
			if (cp == null) return null;

			final ImgLoader imgLoader = new ImgLoader(cp);
			try {
				imgLoader.loadImages(m_ImagingProxy, null, false);
			} catch (Throwable ex) {
				// A load failure is only logged; the loader is still cached, so later calls return
				// it without reloading.
				RxLogWriter.LOG.error(ex);
			}
			m_ImgContext = imgLoader;
		}

		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp() {
		return m_App;
	}



	@Override
	public void onImagesDeleted(List<CDecodedImage> images) {
		onImagesInactivatedOrDeleted(images);
	}

	@Override
	public void onImagesInactivated(List<CDecodedImage> images) {
		onImagesInactivatedOrDeleted(images);
	}

	private void onImagesInactivatedOrDeleted(List<CDecodedImage> images) {
		if (m_ImgContext == null)
			return;

		// Removes by id; after this, studies are reloaded and the overview refreshed in the same
		// order moveImage uses.
		images.forEach(image -> m_ImgContext.removeImage(image.getImageID()));

		m_ImgContext.loadStudies(m_ImagingProxy);
		m_ImgContext.addImagesToStudies();
		setOverviewImages(false);
		notifyImageLoadListeners();
	}


    @Override
    public boolean getSelectedAsFullSized() { return false; }
    @Override
    public void setOverviewImages(boolean resetImageFrame) {

    	RxLogWriter.LOG.debug("setOverviewImages resetImageFrame: "+resetImageFrame);

		// if we are switching image frame - do not restore this state
    	if (resetImageFrame) m_IntraNavigatorState.initState();

		// frame reset forced
		if (resetImageFrame) {
			try {
				// Every frame gets resetLayout(1); an exception is logged at debug level so the
				// thumbnails are still refreshed.
				m_ImageFrames.forEach((f) -> f.resetLayout(1));
			} catch (Exception e) {
		    	RxLogWriter.LOG.debug(e);
			}
		}

        // Thumbnails are rebuilt only when a context exists, the main overview panel exists and
        // images have finished loading; otherwise the panel is cleared.
        if (m_ImgContext != null && m_OverviewPanel != null && m_ImgContext.imagesLoaded()) {
            m_ImgContext.resetThumbnails(false);

            boolean setDefaultState = resetImageFrame;
            // The state is saved before setImages replaces the images, and setDefaultState false
            // lets each panel restore it.
            if (!setDefaultState)
        	    m_OverviewPanel.saveNavigatorState();

            for (ImgOverviewPanel2 op : m_OverviewPanels) {
                op.setImages(m_ImgContext, setDefaultState);
                // Attachments are the context's images of type 9, set separately from the
                // thumbnails.
                op.setAttachments(m_ImgContext.getImages(9));
            }
            if(m_RadiologyController != null) {
                m_RadiologyController.updateThumbnails(m_ImgContext);
            }
        }
        else {
            m_OverviewPanel.clearImages();
        }
        repaint();
    }

    protected RadiologyModule createRadiologyModule() {
        RadiologyModule module = null;
        // Without feature 125 this returns null and m_RadiologyController stays null;
        // m_ImageFrames must hold at least one frame, because getFirst is used.
        if (m_App.isFeatureLicensed(125)) {
            RadiologyModule.createModule(m_App, this, m_ImageFrames.getFirst(), this);
            module = RadiologyModule.getInstance();
            m_RadiologyController = module.getRadiologyController();
        }
        return module;
    }

    protected void createToolBar() {
        // The button lists must be filled before the sub-toolbars are built from them.
        createButtons();

        m_ToolBarPanel = new JPanel();

        m_ToolBarPanel.setBackground(LAFConstants.grey7);
        m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.X_AXIS));
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // The main toolbar is registered before its sub-toolbars are created under the same main
        // toolbar key.
        RomexisToolBar.registerMainToolBar(m_ToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL, ResBase.L_TOOLBAR_2DIMAGING_HORIZONTAL);

	    // In viewer mode the import group, the capture group and their spacers are left out, so
	    // the toolbar starts with the input group.
	    if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
		    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(
				    ResImg.L_IMPORT,
				    m_ImportButtons,
				    0,
				    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1,
				    true,
				    false));

		    boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
		    if (m_DidapiWrapper != null || isViso) {
			    JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G0, m_CaptureButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
					    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2,
					    true, false);

			    m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
			    m_ToolBarPanel.add(tbg0);
		    }

		    m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));
	    }

	    JPanel tbg1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G1, m_InputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
			    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3,
			    true, false);
	    tbg1.setOpaque(false);
	    m_ToolBarPanel.add(tbg1);
	    // The two glue boxes share the free width, keeping the view group between the input and
	    // output groups as the panel widens.
	    m_ToolBarPanel.add(Box.createHorizontalGlue());

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G2, m_ViewButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4,
				    true, false));
	    m_ToolBarPanel.add(Box.createHorizontalGlue());

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
				    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5,
				    true, false));

		m_ToolBarPanel.add(LayoutTools.createHorizontalSpacer(48));

	    m_ToolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_HORIZONTAL,
			    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6,
			    true, false));
        // Alignment is set again after all groups are added; the empty border adds a single pixel
        // above the toolbar.
        m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ToolBarPanel.setBorder(BorderFactory.createEmptyBorder(1,0,0,0));
    }

	/**
	 * Create the module buttons
	 */
	protected void createButtons() {

		// Reused for each button in turn; each new assignment replaces the previous action, which
		// then stays referenced only by the button built from it.
		AbstractAction action = null;
		AbstractButton button = null;

		// Read once so the capture block and the later isFirst calculation both use the same
		// value.
		boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);

		// Panoramic and cephalometric capture are offered when the DIDAPI wrapper is present or
		// when Viso capture is on, so either condition alone is enough.
		if (m_DidapiWrapper != null || isViso) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};

			boolean isFirst = true;
			// The panoramic button passes true as its second flag and the ceph button passes
			// false; when this block runs, the panoramic button is the first entry in m_Buttons.
			button = createButton(action,
					ResImg.loadIcon("icon_xpan.png"),
					ResImg.loadIcon("icon_xpan_s.png"),
					ResImg.loadIcon("icon_xpan_h.png"),
					ResImg.L_PANORAMIC_EXP, false, true, ResImg.L_TB_H_PAN_EXP,
					"ResImg.L_TB_H_PAN_EXP");
			// m_Buttons collects every listed button in creation order, while the role lists hold
			// subsets, so one button can sit in two lists.
			m_Buttons.add(button);
			m_CaptureButtons.add(button);

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xceph.png"),
					ResImg.loadIcon("icon_xceph_s.png"),
					ResImg.loadIcon("icon_xceph_h.png"),
					ResImg.L_CEPHALOMETRIC_EXP, false, false, ResImg.L_TB_H_CEPH_EXP,
					"ResImg.L_TB_H_CEPH_EXP");
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
		}

		// The intraoral buttons need the DIDAPI wrapper itself; Viso capture alone does not create
		// them.
		if (m_DidapiWrapper != null) {

			// The intraoral study button exists only when feature 20 is licensed; the same feature
			// number also gates the new study and partition buttons further down.
			if (m_App.isFeatureLicensed(20)) {
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Differs from the plain intraoral action below only in its first
						// argument, which is true here and false there.
						onCaptureIntra(true, false, null);
					}

				};

				button = createButton(action,
						ResImg.loadIcon("icon_xintra_study.png"),
						ResImg.loadIcon("icon_xintra_study_s.png"),
						ResImg.loadIcon("icon_xintra_study_h.png"),
						ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY,
						"ResImg.L_TB_H_INTRA_STUDY");
				m_Buttons.add(button);
				m_CaptureButtons.add(button);
			}

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false, null);
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xintra.png"),
					ResImg.loadIcon("icon_xintra_s.png"),
					ResImg.loadIcon("icon_xintra_h.png"),
					ResImg.L_INTRA_EXP, false, false, ResImg.L_TB_H_INTRA_EXP,
					"ResImg.L_TB_H_INTRA_EXP");
			m_Buttons.add(button);
			m_CaptureButtons.add(button);

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The event source is passed on as a Component, so onExposePsp receives the
					// button that was clicked; the cast holds because the source is the button
					// created below.
					onExposePsp((Component) e.getSource());
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xintra_psp.png"),
					ResImg.loadIcon("icon_xintra_psp_s.png"),
					ResImg.loadIcon("icon_xintra_psp_h.png"),
					ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP,
					"ResImg.L_TB_H_INTRA_PSP");
			// Unlike the other DIDAPI buttons, the PSP button goes only into m_Buttons and not
			// m_CaptureButtons, so code that walks the capture list never sees it.
			m_Buttons.add(button);
		}

		// This is a new variable, separate from the block-scoped one above. It is true only when
		// neither capture block ran, which makes the camera button the first entry in m_Buttons.
		// For example, no wrapper and Viso off gives true, while a present wrapper gives false.
		boolean isFirst = m_DidapiWrapper == null && !isViso;

		// capturing from intraoral camera or web cam
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};

		// The camera button is created in every case, whatever the licences or devices.
		button = createButton(action,
				ResImg.loadIcon("icon_cam.png"),
				ResImg.loadIcon("icon_cam_s.png"),
				ResImg.loadIcon("icon_cam_h.png"),
				ResImg.L_CAPTURE_CAM, false, isFirst, ResImg.L_TB_H_INTRA_CAM,
				"ResImg.L_TB_H_INTRA_CAM");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// capturing Solanna images
		if(ServerSettingConstants.isServerSettingEnabled(m_BaseProxy, "SOLANNA_CONTROLSERVER_ENABLED")) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onSolannaVision();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_solanna.png"),
					ResImg.loadIcon("i_solanna_s.png"),
					ResImg.loadIcon("i_solanna.png"),
					ResImg.L_CAPTURE_SOLANNA, false, isFirst, ResImg.L_TB_H_SOLANNA_VISION,
					"ResImg.L_TB_H_SOLANNA_VISION");
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}

		// Each scanner button set is created by its own method, and only when its local setting
		// equals exactly 1; createTwainButtons is called unconditionally.
		if (CLocalSettings.getIntVal(308) == 1)
			createProScannerButtons();

		if (CLocalSettings.getIntVal(3108) == 1)
			createProScanner2Buttons();

		createTwainButtons();

		// import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};

		// Of the three import buttons only this one is added to m_ImportButtons; the DICOM and
		// DICOMDIR import buttons are held in m_Buttons alone.
		button = createButton(action,
				ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import_s.png"),
				ResImg.loadIcon("icon_import_h.png"),
				ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE,
				"ResImg.L_TB_H_IMPORT_IMAGE");
		m_Buttons.add(button);
		m_ImportButtons.add(button);

		// Dicom import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_import_dicom.png"),
				ResImg.loadIcon("icon_import_dicom_s.png"),
				ResImg.loadIcon("icon_import_dicom_h.png"),
				ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT,
				"ResImg.L_TB_H_DICOM_IMPORT");
		m_Buttons.add(button);
		
		// DICOMDIR import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_import_dicomdir.png"),
				ResImg.loadIcon("icon_import_dicomdir_s.png"),
				ResImg.loadIcon("icon_import_dicomdir_h.png"),
				ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT,
				"ResImg.L_TB_H_DICOMDIR_IMPORT");
		m_Buttons.add(button);

		// show image navigator
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};

		// Kept in a field so its state can be read or changed later; it starts selected and is
		// listed in both m_Buttons and m_ViewButtons.
		m_ButtonShowOverview = createButton(action,
				ResImg.loadIcon("icon_navigator.png"),
				ResImg.loadIcon("icon_navigator_s.png"),
				ResImg.loadIcon("icon_navigator_h.png"),
				ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER,
				"ResImg.L_TB_H_IMAGE_BROWSER");
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		if (m_App.isFeatureLicensed(20)) {
			// create new study
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onNewStudy(null);
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_new_study.png"),
					ResImg.loadIcon("icon_new_study_s.png"),
					ResImg.loadIcon("icon_new_study_h.png"),
					ResImg.TIP_NEW_STUDY, false, true, ResImg.L_TB_H_NEW_STUDY,
					"ResImg.L_TB_H_NEW_STUDY");
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		// Checked again with the same feature number, so the new study and partition buttons
		// always appear or vanish together.
		if (m_App.isFeatureLicensed(20)) {
			// launch partition image
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onPartitionImage();
				}
			};

			// The third icon argument is null here, as it is for the layout and both print editor
			// buttons.
			button = createButton(action,
					ResImg.loadIcon("icon_new_study_partition.png"),
					ResImg.loadIcon("icon_new_study_partition_s.png"),
					null,
					ResImg.TIP_PARTITION_IMAGE, false, true, ResImg.L_PARTITION_IMAGE,
					"ResImg.L_PARTITION_IMAGE");
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		// View layout
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("i_page_layout.png"),
				ResImg.loadIcon("i_page_layout_s.png"),
				null,
				ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT,
				"ResImg.L_TB_H_SET_LAYOUT");
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		// close all subwindows
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_close_all.png"),
				ResImg.loadIcon("icon_close_all_s.png"),
				ResImg.loadIcon("icon_close_all_h.png"),
				ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL,
				"ResImg.L_TB_H_CLOSE_ALL");
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		// launch Image Export
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};

		// The general image export button is stored in m_ButtonExport and m_ExportButtons. The
		// field is assigned again for the DICOM export button below, so afterwards it refers to
		// that button, and this one remains reachable only through m_Buttons and m_ExportButtons.
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("i_export_32.png"),
				ResImg.loadIcon("i_export_32_s.png"),
				ResImg.loadIcon("icon_export_h.png"),
				ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE,
				"ResImg.L_TB_H_EXPORT_IMAGE");
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);

		// DICOMDIR export
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};

		// DICOMDIR export goes only into m_Buttons, not into the export or output list.
		button = createButton(action,
				ResImg.loadIcon("icon_export_dicomdir.png"),
				ResImg.loadIcon("icon_export_dicomdir_s.png"),
				ResImg.loadIcon("icon_export_dicomdir_h.png"),
				ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT,
				"ResImg.L_TB_H_DICOMDIR_EXPORT");
		m_Buttons.add(button);

		// launch Print Editor
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};

		m_ButtonPrintEditor = createButton(action,
				ResImg.loadIcon("icon_print.png"),
				ResImg.loadIcon("icon_print_s.png"),
				null,
				ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_H_PRINT_EDITOR,
				"ResImg.L_TB_H_PRINT_EDITOR");
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		// launch DICOM Print Editor
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};

		// The DICOM print editor button is always created and held in its field, but it is listed
		// only when feature 107 or 108 is licensed; with neither, the field holds a button that no
		// list contains.
		m_ButtonDicomPrintEditor = createButton(action,
				ResImg.loadIcon("icon_dicom_print.png"),
				ResImg.loadIcon("icon_dicom_print_s.png"),
				null,
				ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_H_DICOM_PRINT,
				"ResImg.L_TB_H_DICOM_PRINT");
		boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
		boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
		if (dicomprintEnabled || dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		// launch DICOM Storage
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDicomStorage();
			}
		};

		m_ButtonDicomStorage = createButton(action,
				ResImg.loadIcon("icon_dicom_storage.png"),
				ResImg.loadIcon("icon_dicom_storage_s.png"),
				ResImg.loadIcon("icon_dicom_storage_h.png"),
				ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE,
				"ResImg.L_TB_H_DICOM_STORAGE");
		// Storage needs feature 108 alone, so a licence for 107 without 108 gives the DICOM print
		// button but no storage button.
		if (dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		// launch Image Export to DICOM
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};

		// Overwrites m_ButtonExport; this DICOM export button is filed under the output buttons
		// rather than the export buttons.
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export_dicom.png"),
				ResImg.loadIcon("icon_export_dicom_s.png"),
				ResImg.loadIcon("icon_export_dicom_h.png"),
				ResImg.TIP_EXPORT_DICOM, false, true, ResImg.L_TB_H_DICOM_EXPORT,
				"ResImg.L_TB_H_DICOM_EXPORT");
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		if (m_App.isFeatureLicensed(129)) {
			// launch Ceph Module
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchCephModule();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_ceph_module.png"),
					ResImg.loadIcon("i_ceph_module_s.png"),
					ResImg.loadIcon("i_ceph_module_h.png"),
					ResImg.TIP_CEPH_MODULE, false, false, ResImg.L_CEPH_MODULE,
					"ResImg.L_CEPH_MODULE");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Local setting values, not licences, gate this button and the DDX, Pearl and cloud
		// buttons below; each check compares to 1 except the Pearl check.
		if (CLocalSettings.getIntVal(430) == 1) {
			// launch Cephx Module
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onAutoTraceDialogLaunched();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_autocephx_32.png"),
					ResImg.loadIcon("i_autocephx_32_s.png"),
					ResImg.loadIcon("i_autocephx_32_h.png"),
					ResImg.TIP_CEPHX_MODULE, false, false, ResImg.L_CEPHX_MODULE,
					"ResImg.L_CEPHX_MODULE");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// launch Application
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLaunchApp(null, false);
			}
		};

		m_ButtonLaunchApp = createButton(action,
				ResImg.loadIcon("icon_launch_app.png"),
				ResImg.loadIcon("icon_launch_app_s.png"),
				ResImg.loadIcon("icon_launch_app_h.png"),
				ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_H_LAUNCH,
				"ResImg.L_TB_H_LAUNCH");
		// The tooltip starts as TIP_LAUNCH_APP and is replaced by the default launch target's name
		// when a target with a non-null name is found. For example, a target named X gives the
		// tooltip X, while a null target or a null name keeps the generic tip.
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The lookup goes through m_BaseProxy every time the buttons are built, so the tooltip
		// reflects the target at that moment and is not refreshed afterwards by this method.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(this.m_BaseProxy, 4, null, 33);
		if (target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);
		// Portal launches pass the chosen target with true, whereas the plain launch button passes
		// null and false.
		Consumer<LaunchTarget> buttonAction = t -> onLaunchApp(t, true);

		// The portal button is built before the local setting is checked, so
		// buildGenericPortalButton runs even when setting 7002 is not 1. The button is listed only
		// when it is non-null and the setting equals 1.
		AbstractButton genericPortalLaunchButton = GenericPortalExportTools.buildGenericPortalButton(buttonAction, m_BaseProxy, m_App);
		if (genericPortalLaunchButton != null && CLocalSettings.getIntVal(7002) == 1) {
			m_Buttons.add(genericPortalLaunchButton);
			m_OutputButtons.add(genericPortalLaunchButton);
		}

		// DDX export
		if (CLocalSettings.getIntVal(406) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onDDXExport();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_ddx_export.png"),
					ResImg.loadIcon("i_ddx_export_s.png"),
					ResImg.loadIcon("i_ddx_export_h.png"),
					ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT,
					"ResImg.L_TB_H_DDX_EXPORT");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Pearl Launch button
		if (CLocalSettings.getIntVal(431) > 0) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onPearlSecondOpinion();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_pearl_launch.png"),
					ResImg.loadIcon("i_pearl_launch_S.png"),
					ResImg.loadIcon("i_pearl_launch_OnDark.png"),
					ResImg.TIP_PEARL_LAUNCH, false, false, ResImg.L_TB_H_PEARL_LAUNCH,
					"ResImg.L_TB_H_PEARL_LAUNCH");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Cloud export
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_cloud_export.png"),
					ResImg.loadIcon("i_cloud_export_s.png"),
					ResImg.loadIcon("i_cloud_export_h.png"),
					ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT,
					"ResImg.L_TB_H_CLOUD_EXPORT");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}
	}

	private void createProScannerButtons()
	{
		// Nothing is created unless local setting 308 is exactly 1; any other value leaves both
		// lists unchanged.
		int proscannerEnabled = CLocalSettings.getIntVal( 308 );
        if ( proscannerEnabled == 1 ) {
        	// The study variant also needs feature 20 to be licensed, while the plain variant
        	// below is added whenever the setting check passes.
        	if (m_App.isFeatureLicensed(20)) {
        		// Proscanner study
        		Action action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean bCalledByPmBR = false;
			        	// The second argument, true, selects study acquisition; the plain button
			        	// below passes false instead.
			        	onProScannerAcquire(bCalledByPmBR, true, false);
					} 
            	};
            	AbstractButton button = createButton(
	                action, 
					ResImg.loadIcon( "icon_twain_psp_scanner_study.png"), 						
					ResImg.loadIcon( "icon_twain_psp_scanner_study_s.png"), 						
					ResImg.loadIcon( "icon_twain_psp_scanner_study_h.png"),
					ResImg.L_INTRA_PSP_EXP_STUDY,
					false,
					false,
					ResImg.L_TB_H_PROSCANNER_STUDY,
					"ResImg.L_TB_H_PROSCANNER_STUDY"
				);
				
				// Adding the button to both lists lets pressButton find it and marks it as an
				// input button.
				m_Buttons.add( button );
				m_InputButtons.add(button);					
        	}
			
			// Proscanner without study
			Action actionS = new AbstractAction() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean bCalledByPmBR = false;
					
		        	onProScannerAcquire(bCalledByPmBR, false, false);
				} 
        	};
			
        	AbstractButton button = createButton(
        		actionS, 
				ResImg.loadIcon( "icon_twain_psp_scanner.png"), 						
				ResImg.loadIcon( "icon_twain_psp_scanner_s.png"), 						
				ResImg.loadIcon( "icon_twain_psp_scanner_h.png"),
				ResImg.L_INTRA_PSP_EXP,
				false,
				false,
				ResImg.L_TB_H_PROSCANNER,
				"ResImg.L_TB_H_PROSCANNER"
			);

			m_Buttons.add( button );
			m_InputButtons.add( button );					
        }
	}

	private void createProScanner2Buttons() {
		// Follows the same pattern as createProScannerButtons, but is keyed on local setting 3108,
		// and the study button also depends on a runtime support check.
		int proscanner2Enabled = CLocalSettings.getIntVal(3108);
		if (proscanner2Enabled == 1) {
			if (m_App.isFeatureLicensed(20)) {
				Action action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						boolean bCalledByPmBR = false;
						onProScanner2Acquire(bCalledByPmBR, true, false);
					}
				};

				// The wait returns after 5000 ms or after an earlier notify on the same lock, and
				// the study button is created only if isProScanner2StudySupported is true at that
				// moment; otherwise only the plain button is added.
				synchronized( pmiiApiInitializationLock ) {
					try {
						pmiiApiInitializationLock.wait( 5000 );
						if( isProScanner2StudySupported() ) {
							AbstractButton buttonStudy = createButton(
									action,
									ResImg.loadIcon("icon_proscanner_2_study.png"),
									ResImg.loadIcon("icon_proscanner_2_study_s.png"),
									ResImg.loadIcon("icon_proscanner_2_study_h.png"),
									ResImg.L_INTRA_PSP_EXP_STUDY,
									false,
									false,
									ResImg.L_TB_H_PROSCANNER_2_STUDY,
									"ResImg.L_TB_H_PROSCANNER_2_STUDY"
							);
							m_Buttons.add(buttonStudy);
							m_InputButtons.add(buttonStudy);
						}
					} catch( InterruptedException e ) {
						// An interrupt skips the study button and is logged, but the plain button
						// below is still created.
						RxLogWriter.LOG.info( e.toString() );
						RxLogWriter.LOG.catching( e );
					}
				}
			}

			Action actionS = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					boolean bCalledByPmBR = false;

					onProScanner2Acquire(bCalledByPmBR, false, false);
				}
			};

			// Passing null as the rollover icon means createButton sets no rollover icon for this
			// button.
			AbstractButton button = createButton(
					actionS,
					ResImg.loadIcon("icon_proscanner_2.png"),
					ResImg.loadIcon("icon_proscanner_2_s.png"),
					null,
					ResImg.L_INTRA_PSP_EXP,
					false,
					false,
					ResImg.L_TB_H_PROSCANNER_2,
					"ResImg.L_TB_H_PROSCANNER2"
			);

			m_Buttons.add(button);
			m_InputButtons.add(button);

		}


	}

	private void createTwainButtons()
	{
		// TWAIN source
    	Action action = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				onTwainSelectSource();
			} 
    	};
		
    	AbstractButton button = createButton(
           	action,
			ResImg.loadIcon( "icon_twain_source.png"), 						
			ResImg.loadIcon( "icon_twain_source_s.png"), 						
			ResImg.loadIcon( "icon_twain_source_h.png"),
			ResImg.TIP_TWAIN_SOURCE,
			false,
			false,
			ResImg.L_TB_H_TWAIN_SETUP,
			"ResImg.L_TB_H_TWAIN_SETUP"
		);

		// The source-selection button goes only into m_Buttons, so pressButton can reach it, but
		// it does not count as an input button.
		m_Buttons.add( button );
		
		// Default TWAIN
		boolean useStudy = false;
		// These effectively final locals are captured by the action below, so default capture
		// never uses a study and always allows capture without one.
		boolean allowWithoutStudy = true;
		
		action = new AbstractAction() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				boolean bCalledByPmBR = false;
				
				onTwainAcquire(bCalledByPmBR, useStudy, allowWithoutStudy);
			} 
    	};
		
    	button = createButton(
    		action,
			ResImg.loadIcon( "icon_twain.png"), 						
			ResImg.loadIcon( "icon_twain_s.png"), 						
			ResImg.loadIcon( "icon_twain_h.png"),
			ResImg.TIP_TWAIN,
			false,
			false,
			ResImg.L_TB_H_TWAIN_CAPTURE,
			"ResImg.L_TB_H_TWAIN_CAPTURE"
		);

		m_Buttons.add( button );
		m_InputButtons.add( button );

		// Custom TWAIN-button(s)
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		
		// Each iteration's ts, icon names and bUseStudy are captured by that iteration's action,
		// so every button acquires from its own source.
		for( final TwainSource ts : sources )
		{
			// Check visibility
			if (ts.getIntSetting(13, 0) == 0)
				continue;
	
			// Sources whose int setting 13 is 0, or is absent and so defaults to 0, were skipped
			// above; if settings 16 to 18 are missing, the icon names fall back to the default
			// TWAIN icons.
			final String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			final String selectedIcon = ts.getStringSetting(17, "icon_twain_s.png");
			final String rolloverIcon = ts.getStringSetting(18, "icon_twain_h.png");
			// Study capture is enabled for this source only when the stored value is exactly 1.
			final boolean bUseStudy = ts.getIntSetting(19, 0) == 1;
			
			action = new AbstractAction() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					boolean bCalledByPmBR = false;
					
					onTwainAcquire(bCalledByPmBR, ts, bUseStudy, true);
				} 
	    	};
	    	
	    	// The tooltip comes from setting 15 and the button name from setting 14, so
	    	// pressButton matches a custom source by its stored setting 14.
	    	button = createButton(
	    		action, 
				ResImg.loadIcon( toolbarIcon),
				ResImg.loadIcon( selectedIcon),
				ResImg.loadIcon( rolloverIcon),
				ts.getStringSetting(15, ""),
				false,
				false,
				ts.getStringSetting(14, ""),
				""
			);

			m_Buttons.add( button );
			m_InputButtons.add(button);
			// A custom button is recorded here as well as in the general and input lists.
			m_CustomTWAINButtons.add( button );
		}		
	}

	@Override
	public void pressButton( String name )
	{
		// The search runs in creation order and skips buttons whose name is null; doClick
		// simulates a user click on the first match, and the method then returns.
		for( AbstractButton ab : m_Buttons )
			if( ab.getName() != null && ab.getName().equals( name ) )
			{
				RxLogWriter.LOG.debug( "XRayModule:pressButton:" + name + ":found:pressing..." );
				
				ab.doClick();
			
				return;
			}

		// When no button matches, the attachments label is handled separately: the overview's
		// AttachmentPanel is created on first use and reused after that.
		if(name.equals(ResBase.L_ATTACHMENTS))
		{
			if( m_OverviewPanel.m_AttachmentPanel == null )
			{
				m_OverviewPanel.m_AttachmentPanel = new AttachmentPanel( m_App, this );
			}
			
			m_OverviewPanel.m_AttachmentPanel.addAttachment(this);
			
			return;
		}
		
		// A name that matches neither a button nor the attachments label is only logged at debug
		// level.
		RxLogWriter.LOG.debug( "XRayModule:pressButton:" + name + ":not found!" );
	}
	
	private void onLaunchCephModule()
	{
		// Pending changes in the selected main frame are saved before the ceph module is launched
		// with the current patient, the workstation device ID, the overview panel and the resource
		// proxy.
		getSelectedMainFrame().saveModified();
		
		getSelectedMainFrame().launchCephModule(this, m_CPatient, m_ClientWorkstation.getDeviceID(), m_OverviewPanel, m_ResourceProxy);
	}

	private void onAutoTraceDialogLaunched()
	{
		// The gate checks run in order, and any failure shows an information dialog and returns:
		// there must be exactly one open image, of image type 2, and a patient with gender "M" or
		// "F" and a non-empty age.
		LinkedList<CDecodedImage> images = getSelectedMainFrame().getImageList();
		if (images == null || images.size() != 1)
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		CDecodedImage selectedImage = images.getFirst();
		if (selectedImage == null || selectedImage.getImageType() != 2)
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String gender = m_CPatient.getGender();
		String age = m_CPatient.getAge();
		
		if (gender == null || 
			(!gender.equals("M") && !gender.equals("F")) ||
			age == null || age.equals(""))
		{
			JOptionPane.showMessageDialog(this,
					ResImg.MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING,
					ResImg.L_CEPHX_MODULE_LONG,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String licenseOrderNumber = null;
		String licenseId = null;
		try {
			// Index 2 is read as the order number and index 0 as the license ID; any exception,
			// such as a null session or an array shorter than 3, is logged and leaves both values
			// null.
			String[] licenseIdentifiers = m_App.getRomexisSession().getLicenseIdentifiers();
			licenseOrderNumber = licenseIdentifiers[2];
			licenseId = licenseIdentifiers[0];
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		
		// Either identifier alone is enough: with an empty license ID but order number "123", the
		// analysis is still ordered, and the license error appears only when both are null or
		// empty.
		if ((licenseOrderNumber != null && !licenseOrderNumber.equals("")) || 
			(licenseId != null && !licenseId.equals("")))
		{
			SendToAutoTraceDlg.orderAnalysis(m_MainFrame, selectedImage, m_CPatient, m_App.getBaseProxy(),
					m_App.getClientWorkstation().getDeviceID(), licenseOrderNumber, licenseId);
		}
		else
		{
			JOptionPane.showMessageDialog(this,
					ResBase.MSG_LICENSE_INFORMATION_ERROR,
					RxText.E_ERROR,
					JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public static AbstractButton createButton(
		Action action,
		ImageIcon icon,
		ImageIcon selectedIcon,
		ImageIcon rolloverIcon,
		String toolTip,
		boolean toggleButton,
		boolean isFirst,
		String textTitle,
		String textForTracking
	)
	{
		// The tooltip is stored on the action before the button is built, so the button takes it
		// from the action.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip); // set tool tip
		
		AbstractButton button;
		
		if (toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}

		// The title becomes the component name that pressButton matches and, below, the
		// Romexis.ButtonTitle property; the tracking text is stored under "trackName".
		if( textTitle != null ) button.setName( textTitle );
		if( textForTracking != null ) button.putClientProperty( "trackName", textForTracking );
		
		if( icon != null ) button.setIcon( icon );
		if( selectedIcon != null )
		{
			button.setSelectedIcon( selectedIcon );
			// The selected icon also serves as the pressed icon.
			button.setPressedIcon( selectedIcon );
		}
		if( rolloverIcon != null ) button.setRolloverIcon( rolloverIcon );
		
		// Toolbar button style (without click borders)
		button.putClientProperty( "CYREREX_PLAIN_BUTTON", true );
		button.setAlignmentX( LEFT_ALIGNMENT );
		// Every button starts disabled, whether or not it is a toggle button.
		button.setEnabled( false );
		
		// Set button size based on icon
		Image image = icon.getImage();			
		// Setting the minimum, preferred and maximum size to the icon's pixel size stops layouts
		// from stretching the button; a 32x32 icon gives a 32x32 button.
		int w = image.getWidth( null );
		int h = image.getHeight( null );						

		button.setMinimumSize( new Dimension( w, h ) );
		button.setPreferredSize( new Dimension( w, h ) );
		button.setMaximumSize( new Dimension( w, h ) );
		
		if( textTitle != null )
			button.putClientProperty( "Romexis.ButtonTitle", textTitle );
		
		return button;
	}
	
	// ==================================================
	// MISC
	// ==================================================
	
	private void setCapturedImages( AbstractList<CDecodedImage> images, CStudy cstudy, boolean studyView, int layoutType )
	{
		// A null list does nothing at all, including no change to the overview.
		if( images != null )
		{
			// Images and the study are added and the data is sorted before the listeners are
			// notified, so listeners see the complete, sorted context.
			m_ImgContext.addImages( images,  m_ImagingProxy );
			
			if( cstudy != null ) m_ImgContext.addCStudy( cstudy );
						
			m_ImgContext.sortData();
						
			notifyImageLoadListeners();
			
			boolean resetImageFrame = true;
			
			// Studies
			if( cstudy != null && studyView )
			{
				// The study layout is used only when a study is given and studyView is true; a
				// study with studyView false still joins the context but is shown through the
				// single-image path.
				setOverviewImages( true );
				setStudyLayout( cstudy );
			}
			else
			{
			// Single image(s)
				if( m_OverviewPanel.getCloseWhenCapturing() ) 
				{
					// The panel's close-when-capturing flag decides whether the overview images
					// are replaced and the layout reset to layoutType, or kept as they are.
					RxLogWriter.LOG.debug( "XRayModule:setCapturedImages:close when capturing" );
					
					setOverviewImages( true );
					getSelectedMainFrame().resetLayout(layoutType);
				}
				else
				{
					setOverviewImages( false );
					
					RxLogWriter.LOG.debug( "XRayModule:setCapturedImages:don't close when capturing" );
				}

				// Each non-null image gets its own frame; null entries in the list are skipped.
				for( CDecodedImage cdimage : images )
				{
					if( cdimage != null )
					{
						addImageToFrame( cdimage );								
					}
				}				
			}
			
			revalidate();
						
			// setSelected does not fire the button's action, so onShowOverview is called directly
			// with an event whose source is the button.
			m_ButtonShowOverview.setSelected( true );
			onShowOverview( new ActionEvent( m_ButtonShowOverview, 0, null ) );
		}
		
	}

  /**
   * Captures a new panoramic or cephalometric image through Didapi and adds it
   * to the current study, if any.
   */
   private CDecodedImage captureImage(int imageType, CStudy cstudy) {

     Frame frame = m_MainFrame;
     CDecodedImage cdimage = null;
     // The license check for feature 108 is passed to the dialog as its dicomfull flag.
     boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );

     String title;
     short deviceType;
     short resolutionMode;
     // Image type 2 selects the cephalometric device (type 2) with resolution mode from global
     // setting 126; any other image type is treated as panoramic (device type 1, setting 111).
     // Both settings default to 0.
     if ( imageType == 2 ) {
       title = ResImg.L_CEPHALOMETRIC_EXP;
       deviceType = 2;
       resolutionMode = (short)RxSettings.getGN( 126, 0);
     } else {
       title = ResImg.L_PANORAMIC_EXP;
       deviceType = 1;
       resolutionMode = (short)RxSettings.getGN( 111, 0);
     }
     title = title + " - " + getPatientNameString( m_CPatient );

     // A null plan means an unplanned capture, which needs the permission check below.
     CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);

     // When the permission dialog fails, capture is refused and null is returned before any dialog
     // opens; a planned capture skips this check.
     if (cimagingPlan == null) {
       // without an imaging plan the user must be authorized to capture
       if (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
         return null;
       }
     }

     // A study passed in by the caller takes precedence over the one derived from the plan.
     if (cimagingPlan != null && cstudy == null) {
       // get the study from the plan
       cstudy = getStudyForImagingPlan(cimagingPlan);
     }

     // Reprocessing mode bypasses the capture dialog and returns at once, so neither the
     // workstation notification nor the plan update at the end runs on this path.
     if ( CLocalSettings.getIntVal( 40 ) == 1 ) {

       return onDidapiReprocessing( deviceType );

     } else {

       // the capture dialog is used
       DidapiCapturePanDlg panCaptureDlg =
       new DidapiCapturePanDlg( frame, title, m_ImagingProxy, m_CPatient, isPatientPregnant(), m_WorklistEntry,
           m_CUser, m_ClientWorkstation.getDeviceID(), cimagingPlan, m_DidapiWrapper, deviceType, resolutionMode, dicomfullEnabled, m_autoCloseDialog );

       // Listeners must be set before the dialog is shown so that events raised during capture
       // reach them.
       DidapiCaptureDlg.setImageCaptureListeners( m_ImgCaptureListeners );
       panCaptureDlg.startCancelListener();

       m_DIDAPICapturing = true;
       panCaptureDlg.setVisible(true);
       m_DIDAPICapturing = false;

       // Only OK stores images; CANCEL only notifies cancellation; any other return value does
       // nothing.
       if (panCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION) {

        // Stores the dialog's last capture path in local setting 43 for this workstation, the same
        // setting the reprocessing flow reads as its fallback path; a failure is only logged and
        // capture continues.
        try {
           LocalSetting setting = new LocalSetting();
           setting.setStringValue( DidapiCaptureDlg.m_LastCapture );
           DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
         }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }

         LinkedList<CDecodedImage> cdimages;
         boolean first = true;
         cdimages = panCaptureDlg.getImages();

         if( panCaptureDlg.isSmartPan() ) {

           // handle SmartPAN layers
           boolean autoStudy = false;
           // All SmartPan layers go into the image context at once, before any study handling.
           m_ImgContext.addImages( cdimages, m_ImagingProxy );

            if (cstudy != null) {
             m_ImgContext.addCStudy( cstudy );
           } else {
             // pick a study template matching the SmartPan program
             ImageParam prog = cdimages.getFirst().getCImage().getImageParam( 1000 );
             Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();
              if (prog != null) {
                 boolean match = false;
                 // The parameter's double value is truncated to int and compared with each key of
                 // DidapiParams.m_SmartPanModes; on the first equal key its mapped name replaces
                 // the default. The default name is never used, because a template is only looked
                 // up after a match.
                 int curprogno = (int)prog.getDoubleValue();
                 String progname = "SmartPan + TMJ";
                  while (prognos.hasMoreElements()) {
                   Integer progno = prognos.nextElement();
                   if (curprogno == progno) {
                     match = true;
                     progname =  DidapiParams.m_SmartPanModes.get( progno );
                     break;
                   }
                 }
                 RxLogWriter.LOG.debug("XRayModule:captureImage:auto template:" + match + ":" + progname);
                  if ( match && progname != null ) {
                   ArrayList<CTemplate> ctemplates = null;

                   // A database failure shows an error box and leaves ctemplates null, so the
                   // capture goes on without an automatic study.
                   try { ctemplates = m_ImagingProxy.selectCTemplates(); }
                   catch (Throwable ex) {
                     RxLogWriter.LOG.error(ex);
                     JOptionPane.showMessageDialog( m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
                   }

                  if (ctemplates != null && !ctemplates.isEmpty()) {

                     Iterator itemp = ctemplates.iterator();
                     CTemplate ctemp;
                     while (itemp.hasNext()) {
                       ctemp = (CTemplate)itemp.next();
                       // The first template whose description equals the program name exactly
                       // becomes a new study through onNewStudy; autoStudy then keeps the image
                       // frame and switches the display to that study's layout.
                       if (ctemp.getDescription().equals( progname )) {
                         Study study = new Study();
                         study.setTemplateID( ctemp.getTemplateID() );
                           CStudy ncstudy = new CStudy( study, ctemp );
                           onNewStudy( ncstudy );
                           cstudy = ncstudy;
                           autoStudy = true;
                         break;
                       }
                     }

                   }
                 }

               } // prog != null
             } // cstudy == null
           // Sorting and listener notification run once for all layers, after any automatic study
           // exists.
           m_ImgContext.sortData();
           notifyImageLoadListeners();

            if(cstudy != null) {
              // Each slice index i asks the template for the next free slot of this image type at
              // position i, so 3 slices try positions 0, 1 and 2; a slice without a free slot is
              // skipped.
              int slices = panCaptureDlg.getSmartPanSlices();
              for (int i = 0; i < slices; i++) {
                CTemplateImage ctimage = cstudy.getCTemplate().getNextFree( imageType, i, null);
                RxLogWriter.LOG.debug("XRayModule:captureImage:slot:"+i+":"+(ctimage!=null));
                if (ctimage != null) {
                  if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i)) {
                    cstudy = null;
                  }
                }
              }
            }

            boolean resetImageFrame = true;
            // The image frame is reset only when no study was created automatically and the
            // overview panel is set to close when capturing.
            if (autoStudy || !m_OverviewPanel.getCloseWhenCapturing()) {
              resetImageFrame = false;
            }

            setOverviewImages(resetImageFrame);

           // without an automatic study, show the sorted SmartPan layers
           if ( !autoStudy ) {
               // Layers are sorted with the SmartPan comparator before stacking, and the list is
               // cleared once the frame has it.
               ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();
               Collections.sort(cdimageStack, smartPanComparator);
               addImageToFrame( cdimageStack );
               cdimageStack.clear();
           } else {
               // show the automatically created study in its layout
                getSelectedMainFrame().setStudyLayout( cstudy );
                getSelectedMainFrame().onZoomUniform();
           }

         } else {

           // Each image is processed on its own; cdimage ends as the last element of the list,
           // which becomes the return value.
           for (CDecodedImage cdimagel : cdimages) {

             cdimage = cdimagel;

             if (cdimage != null) {

               // add the new image to the context and reflect the change to others
               m_ImgContext.addImage(cdimage, m_ImagingProxy);
               // The study is registered with the context only once, with the first image, because
               // first is cleared after the first iteration even when that image is null.
               if (cstudy != null && first) {
                 m_ImgContext.addCStudy( cstudy );
               }
               m_ImgContext.sortData();
               notifyImageLoadListeners();

               if (cstudy != null) {
                 // add the image to the current study
                 CTemplateImage ctimage = cstudy.getCTemplate().getNextFree( imageType, 0, null);
                 if (ctimage != null) {
                   if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0)) {
                     cstudy = null;
                   }
                 }
               }

               // refresh image thumbnails
               boolean resetImageFrame = true;
               if (!m_OverviewPanel.getCloseWhenCapturing()) {
                 resetImageFrame = false;
               }

               setOverviewImages(resetImageFrame);
               addImageToFrame(cdimage);
             }

             first = false;

           }

         }

         // notify other workstations about the new image
         try {
           // Runs after any OK result, even when the dialog returned no images; a failure is only
           // logged.
           m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),  m_ClientWorkstation.getDeviceID());
         } catch (Exception e) {
           RxLogWriter.LOG.catching(e);
         }

        // In auto-close mode only the dialog's getImage result is reported, wrapped in a
        // one-element list.
        if (m_autoCloseDialog) {
          CDecodedImage image = panCaptureDlg.getImage();
          if (image != null) {
            CImage cimage = image.getCImage();
            if (cimage != null) {
              LinkedList<CImage> images = new LinkedList<CImage>();
              images.add(cimage);
              notifyImageCaptureListeners(images);
            }
          }
        }

       } else if (panCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION) {
          notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
       }
     }

     // cdimage is assigned only in the non-SmartPan loop, so only that path updates the plan, and
     // only with the last captured image; the updated plan is kept in the local variable only.
     if (cdimage != null && cimagingPlan != null) {
     	LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
		capturedImages.add(cdimage);
		cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
     }

	 return cdimage;
   }

  /**
   * In Didapi re-processing mode a new window will pop-up and settings can be selected to re-process a new captured image
   */
  private CDecodedImage onDidapiReprocessing( short deviceType )
  {
    CDecodedImage cdimage = null;
    boolean mac = UITools.isMac();
    String[] options = null;

  	// showOptionDialog returns the index of the pressed option: 0 (YES_OPTION) reprocesses the
  	// latest file, 1 (NO_OPTION) lets the user choose one, 2 (CANCEL_OPTION) opens the
  	// configuration program and 3 turns the mode off; closing the box gives -1, which only reaches
  	// the import check.
  	options = new String[] {ResImg.L_REPROCESS_LATEST,ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};

    int selection = JOptionPane.showOptionDialog(this,
            ResImg.MSG_REPROCESSING_ON,
            ResImg.MSG_REPROCESSING_TITLE,
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
    String last = null;

    // the context determined parameters to be passed to Didapi configuration program
    short ret;

    // let the driver give the path according to the device type
    int str = 2;
	if( deviceType == 2 )
      	str = 4;
    else if( deviceType == 3 )
     	str = 5;
    else if( deviceType == 1 )
      	str = 3;

    int[] args = new int[ 2048 ];
    short[] pRetval =  new short[ 1 ];
    // getString puts its return code in pRetval[0], which is only logged; a null path falls back
    // to local setting 43, where captures store their last path.
    last = m_DidapiWrapper.getString( str, args , pRetval );
    RxLogWriter.LOG.debug("XRayModule:onDidapiReprocessing:Didapi.getString:" + pRetval[0] + ':' + last);
    if( last == null )
    {
      // fallback: use interface settings
      last = CLocalSettings.getStringVal( 43 );
    }


    // other context determined parameters
	int[] args2 = DidapiCaptureDlg.getImageFormat( deviceType ); // get default image format

    System.getProperty("file.separator");
    String ext;

  	if( args2[0] == 1 )
		ext = "jpg";
  	else
		ext = "tif"; // TIF file

  	// Output file in the system temp directory; deleting it first means a file found there later
  	// was written during this call.
  	String repro = System.getProperty("java.io.tmpdir") + "Repro." + ext; // working new file
	try{ (new File(repro)).delete(); } catch(Exception ex) { } // ensure that the file does not stay there

    if (selection == JOptionPane.YES_OPTION) {
 		// (re-)process the latest captured file
		if( last != null && last.length() >= 1 )
		{
			// The stored path is replaced by a scan of the temp Images directory when the file no
			// longer exists or its path contains "LastExp".
			if( (!(new File(last)).exists()) || last.indexOf("LastExp") >= 0 )
			{
				// find the latest file in the temporary images directory
				File dir = new File(System.getProperty("java.io.tmpdir") + "Images");
				if( dir.exists() && dir.isDirectory() )
				{
					long lastmod = 0;
					File latest = null;
					File[] files = dir.listFiles();
					// Keeps the file with the strictly largest modification time; on a tie the
					// file listed first stays.
					for(File file : files)
					{
						if( file.lastModified( )> lastmod )
						{
							lastmod = file.lastModified( );
							latest = file;
						}
					}
					if( latest != null )
					{
						// A ".txt" file maps to its image by dropping the last extension, so
						// "Images/a.tif.txt" becomes "Images/a.tif".
						if( latest.getAbsolutePath().endsWith( ".txt" ) )
						{
							// remove .txt extension accordingly to real image files
							int pos = latest.getAbsolutePath().lastIndexOf( "." );
							if( pos > 0 )
								last = latest.getAbsolutePath().substring( 0, pos );
							else
								last = null;
						}
						else
							last = latest.getAbsolutePath();
					}
					else
						last = null;
				}
			}

			// reprocess the latest file
			if( last == null )
				selection = JOptionPane.NO_OPTION;
			else
				ret = m_DidapiWrapper.ReprocessImage( last, repro, (short)args2[1] );
		}
		else
			selection = JOptionPane.NO_OPTION;
    }
	// Must follow the YES handling, because that handling can turn YES into NO.
	if ( selection == JOptionPane.NO_OPTION )
	{
	    // Choose a file for reprocessing. Directory is derived from
		// the last captured file if available, or from the temporary
		// images directory as fallback. Displays very generic selection
		// of image files which does not depend from the Intra Camera model.
		if( last == null || last.indexOf("LastExp") >= 0 )
			last = System.getProperty("java.io.tmpdir") + "Images";


		File lastf = new File( last );
		lastf.getPath();

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");
		File[] files = UITools.openFileChooser(m_MainFrame,
											   filter,
											   lastf,
											   null,
											   null,
											   false,
											   true,
											   true,
											   false,
											   true);

		boolean dirSaved = false;

		if (files != null) {


			// Only the first chosen file is reprocessed.
			File file = files[0];
			if (file != null)
			{

				String newsel = file.getAbsolutePath();

				RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);

				// reprocess the selected image
				ret = m_DidapiWrapper.ReprocessImage( newsel, repro, (short)args2[1] );
				// Return codes above 1 are reported through DidapiCaptureDlg.showErrorMsg; 0 and 1
				// continue silently.
				if( ret > 1 )
				{
					// display an error message
					DidapiCaptureDlg.showErrorMsg( this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper );
				}
				// remember the new last captured image selection
				try
				{
					// The chosen path goes into setting 43 even after a reported error, so a later
					// YES choice starts from this file.
					LocalSetting setting = new LocalSetting();
					setting.setStringValue( newsel );
					DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
				}	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }
			}
		} else {
			// cancelled
			RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser cancelled");
		}
    }

    // try to import the resulted reprocessed imaged file
    File file;
    // Every selection reaches this import step. A successful import notifies listeners, refreshes
    // the overview without resetting the frame and returns at once, skipping the configuration
    // launch and the mode switch below.
    file = new File( repro );
    if( file.exists() )
    {
    	LinkedList<ImageParam> imageParams = null;
		if( importImage( ResImg.L_IMPORT, file, false, false, -1, null, -1.0, true, false, false, imageParams ) )
		{
			// notify listeners and refresh the overview
			notifyImageLoadListeners();
			setOverviewImages(false);
			return cdimage;
	  	}
	}
	else
		RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed file does not exist:"+repro);

    // Reached only when nothing was imported. On Mac the configuration program is started as a jar
    // through java; elsewhere its executable is run by name.
    if ( selection == JOptionPane.CANCEL_OPTION )
    {
      // open the configuration program
      try
      {
				if ( mac) Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/Taltalor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
				else
				{
					if ( RxTools.is64bitWindowsProcess() )
						Runtime.getRuntime().exec("DidapiConfig.exe");
					else
						Runtime.getRuntime().exec("DidapiConfig.exe");
				}
      }
      catch ( IOException ex )
      {
        // A launch failure is shown to the user, and the method then returns normally.
        JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE);
      }
    }
    else if ( selection == 3 )
    {
      // Turn off the re-processing mode
      try {
          // Writing 0 to setting 40 for this workstation makes later panoramic and cephalometric
          // captures use the capture dialog again.
          LocalSetting setting = new LocalSetting();
          setting.setIntValue( 0 );
          DbTools.updateSetting( m_BaseProxy, 40, m_ClientWorkstation.getDeviceID(), setting );
      }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }
    }
		// cdimage is never assigned in this method, so every path returns null.
		return cdimage;
  }

  public static String getPatientNameString( CPatient cpatient ) {
    // Global setting 52 selects the ID variant and setting 51 the name order. When setting 57 is 1
    // the result is the ID, one space, then the name; otherwise it is the name alone. cpatient
    // must be non-null.
    int m_PidUsage = RxSettings.getGN( 52, 0 );
    int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
    String strIdName;
    if ( RxSettings.getGN(57, 0) == 1) {
       strIdName = cpatient.getDispID(m_PidUsage)+" "+cpatient.getName(m_nNameDisplayOrder);
    } else {
       strIdName = cpatient.getName(m_nNameDisplayOrder);
    }
    return strIdName;
  }


  /**
   * Captures new intra-oral images through Didapi.
   */
   private LinkedList<CDecodedImage> captureIntra( CStudy cstudy, CImagingPlan cplan ) {

     Frame frame = m_MainFrame;
     LinkedList<CDecodedImage> capturedImages = null;
     // Resolution mode comes from global setting 141; the dialog also gets the given study and
     // plan and the primary tooth mask.
     short resolutionMode = (short) RxSettings.getGN( 141, 0 );
     boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );


     DidapiCaptureIntraDlg intraCaptureDlg = new DidapiCaptureIntraDlg( frame,
                                                                        ResImg.L_INTRA_EXP + " - " + getPatientNameString( m_CPatient ), m_ImagingProxy, m_CPatient,
                                                                        isPatientPregnant(), getPrimaryToothMask(), m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(),
                                                                        cstudy, cplan, m_DidapiWrapper, resolutionMode, dicomfullEnabled, m_autoCloseDialog );

     DidapiCaptureDlg.setImageCaptureListeners( m_ImgCaptureListeners );
     intraCaptureDlg.startCancelListener();

     m_DIDAPICapturing = true;
     intraCaptureDlg.setVisible(true);
     m_DIDAPICapturing = false;

     if (intraCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION) {

       //set last captured imagepath to DB;
       try {
         LocalSetting setting = new LocalSetting();
         setting.setStringValue( DidapiCaptureDlg.m_LastCapture );
         DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
       }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }

       capturedImages = intraCaptureDlg.getCapturedImages();
        // add captured retakes of planned images to the studies of the original images
        // when no study is given
       if (capturedImages != null && cplan != null && cstudy == null) {
       	LinkedList<PlanImage> planImages = cplan.getPlanImages();
       	for (PlanImage planImage : planImages) {
       		//check that retake related planimage matches at least one capture
			int retakeFromID = planImage.getRetakeOfImageID();
			int imageID = planImage.getImageID();

			// Only plan images that are retakes (both IDs positive) and whose image ID matches a
			// captured image are added to the study of the original image. Each such call replaces
			// cstudy, so with several retakes the last one wins; a failure shows an error box and
			// the loop goes on.
			if (retakeFromID > 0 && imageID > 0) {
				for(CDecodedImage cdimage : capturedImages) {
					if(cdimage.getImageID() == imageID) {
			            try {
		                   cstudy = m_ImgContext.addRetakeToStudy( m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID() );
				        } catch (Throwable e) {
				          RxLogWriter.LOG.catching(e);
				          JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_ADD_IMAGE + "\n" + e.getMessage(),
				                                      RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				        }
		     		}
				}

			}

       	}
       }

       // A study with no stored study (null, or study ID 0) is dropped, so the images are shown
       // without a study and the third argument is false.
       if (cstudy != null && (cstudy.getStudy() == null || cstudy.getStudy().getStudyID() == 0)) {
         cstudy = null;
       }
        // show the captured images
       setCapturedImages( capturedImages, cstudy, (cstudy != null), 2 );


       // In auto-close mode only the first captured image is reported, and only when the list is
       // non-empty.
       if (m_autoCloseDialog && (capturedImages != null )&&( capturedImages.size() > 0)) {
         CDecodedImage image = capturedImages.get(0);
         if (image != null) {
           CImage cimage = image.getCImage();
           if (cimage != null) {
             LinkedList<CImage> images = new LinkedList<CImage>();
             images.add(cimage);
             notifyImageCaptureListeners(images);
           }
         }
       }


     } else if (intraCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION) {

       notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
     }


     // Unlike captureImage, other workstations are notified only when at least one image was
     // captured.
     if (capturedImages != null && !capturedImages.isEmpty()) {
       try {
         RxLogWriter.LOG.info("Notify other workstations about new intra images");
         m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),  m_ClientWorkstation.getDeviceID());
       } catch (Exception e) {
         RxLogWriter.LOG.catching(e);
       }
     }

     // Null unless the dialog returned OK.
     return capturedImages;
   }
   
   
   /**
    * When the overview is requested while an ImageAdjustment dialog exists, the dialog is hidden
    * first. If the overview had been placed elsewhere, it is returned to m_OldParent, resized, and
    * its tab buttons are hidden.
    */
   @Override
   public void showOverview (boolean isShown) {      
      if(m_ImageAdjustmentDlg!=null && isShown){
        if(m_ImageAdjustmentDlg.isShowing()){
          m_ImageAdjustmentDlg.setVisible(false);                  
        }
         if(m_OldParent!=null && m_OverviewPanel.getParent()!=null){
             m_OverviewPanel.getParent().remove(m_OldParent);
             m_OldParent.add(m_OverviewPanel);
             Dimension d = m_OldParent.getSize();               
             sizeImageBrowser(d);
             m_OverviewPanel.showTabButtons(false);
             m_OverviewPanel.resize();

             m_OldParent = null;
         }
      }
      // The button state must be set before onShowOverview runs, because that method reads the
      // target visibility from the button's selection, not from isShown.
      m_ButtonShowOverview.setSelected(isShown);
      // Skipped while an image is being prepared or before the overview panel exists; the button
      // still shows the requested state.
      if(!m_PreparingImage && m_OverviewPanel!=null)
         onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
      revalidate();
      repaint();
           
   }
     
   /**
    * Makes the overview's visibility match the source button and resizes the frames to fit. It
    * does nothing when the panel already has that visibility, so repeated calls are harmless.
    */
   protected void onShowOverview (ActionEvent e) {
      AbstractButton source = (AbstractButton) e.getSource();

      boolean setVisible = source.isSelected();
      boolean isVisible = m_OverviewPanel.isVisible();
      if(setVisible == isVisible){
         RxLogWriter.LOG.debug("Already the same status:"+isVisible+":"+m_OverviewPanel.getSize());
         return;
      }

      m_OverviewPanel.setVisible(setVisible);

        if (source.isSelected())
        {            
           // Showing: the overview takes its stored or minimum height, and the frames share what
           // remains.
           resizeImageBrowserToStoredHeight();
        }
        else
        {
            // Overview hidden: the image frames share the whole height
            Dimension size = getSize();
            // Before layout the size is zero, and no preferred sizes are set. Example with no
            // adjustment dialog: a 1200x900 module, a 40-pixel toolbar buffer and two frames give
            // each frame 936x430.
            if(size.height>0 && size.width>0){
               size.height -=m_ToolBarBuffer.getHeight();
               int adjustmentw = 264;
               if(m_ImageAdjustmentDlg!=null){
                  adjustmentw = ImageAdjustment.m_PanelWidth;
               }
               Dimension newsize = new Dimension(size.width-adjustmentw,size.height/m_ImageFrames.size());   
               RxLogWriter.LOG.debug("XRayModule:onShowOverview:Setting Preferred Size:"+newsize);
               m_ImageFrames.forEach((f) -> {
                  f.getMainPanel().setPreferredSize(newsize);
               });
            }
        }
      // Revalidating the full-screen container makes the layout manager apply the new preferred
      // sizes.
      fullscreenmain.revalidate();
      repaint();
      // The overview thumbnails are refreshed on the event thread once the current handler,
      // including the revalidation above, has finished.
      SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
         m_ImageFrames.forEach((f) -> {
            f.refreshOverViewImage();
         });
      }
      });
   }

  /**
   * Splits the height between the overview and the frames. The overview gets its stored height
   * when one is set, otherwise its minimum height, capped at the height left after the toolbar
   * buffer.
   */
  private void resizeImageBrowserToStoredHeight ()  {
        // Update to new shown height
        Dimension size = getSize();
        RxLogWriter.LOG.debug("module size:"+size);
        // A panel that has not been laid out reports zero size; the method then returns without
        // changing any sizes.
        if(size.width==0 || size.height==0){
           size.width = 1000;
           size.height = 1000;
           return;
        }
        int ho = m_OverviewPanel.getMinimumSize().height;
        if (m_OverviewPanel.m_StoredHeight > 0)
        {
            ho = m_OverviewPanel.m_StoredHeight;
            RxLogWriter.LOG.debug("using stored height:"+ho);
        }
        size.height -=m_ToolBarBuffer.getHeight();

        // The cap keeps the height left for the frames from going negative.
        if (ho > size.height)
        {
            ho = size.height;
            RxLogWriter.LOG.debug("adjusting stored height:"+ho);                
        }
        Dimension lower = new Dimension(size.width, ho);
        int adjustmentw = ImageAdjustment.m_PanelWidth;
        if(m_ImageAdjustmentDlg!=null){
            JPanel controlpanel = m_ImageAdjustmentDlg.getInnerPanel();
            lower.width -=  controlpanel.getWidth();
            RxLogWriter.LOG.debug("ControlPanel WIDTH:"+controlpanel.getWidth()+":xray width:"+size.width+":lower width:"+lower.width+":AW:"+adjustmentw);
         }

        // Example: a 1200x900 module, a 40-pixel toolbar buffer, a stored height of 300, panel
        // width W and two frames give the overview (1200-W)x300 and each frame (1200-W)x280.
        m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw,ho));
        Dimension frameSize = new Dimension(size.width-adjustmentw,(size.height-ho)/m_ImageFrames.size());
        m_ImageFrames.forEach((f) -> {                
            f.getMainPanel().setPreferredSize(frameSize);            
            // Clearing the maximum and minimum sizes leaves only the preferred size to constrain
            // each frame.
            f.getMainPanel().setMaximumSize(null);                
            f.getMainPanel().setMinimumSize(null);  
           
        });              
        sizeImageBrowser(lower);
     

    }
   
   /**
    * Opens the layout chooser for the selected frame, filled with the user templates and with the
    * user's saved default, row and column layouts from global settings 803, 804 and 805. On OK it
    * applies the chosen layout and saves the settings.
    */
   protected void onSelectLayout () {
      ImageLayout      layout = getSelectedMainFrame().getCurrentLayout();
      ArrayList<CTemplate>   userTemplates = null;
      // A failed template lookup is only logged; the dialog then gets null templates.
      try {
         userTemplates = m_ImagingProxy.selectCTemplates();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      boolean         bEnableSetAsDefault = false;
      // Only users with permission 52 get the option to store the choice as their default.
      if (m_CUser.hasPermission(52)) {
         bEnableSetAsDefault = true;
      }
      LayoutChooserDlgExt layoutDlg = new LayoutChooserDlgExt(m_MainFrame, layout,
        userTemplates, bEnableSetAsDefault);      
      GlobalSetting layoutSettingsUserRowLayout = RxSettings.getGlobalSetting(804, m_CUser.getPersonID());
      // A stored value that deserializes to null is skipped, so the dialog keeps its own value for
      // that slot.
      if (layoutSettingsUserRowLayout != null && layoutSettingsUserRowLayout.getStringValue()!=null) {
         String s = layoutSettingsUserRowLayout.getStringValue();
         ImageLayout userLayout = ImageLayout.deserializeFromString(s);
         if (userLayout != null) {
            layoutDlg.setUserRowLayout(userLayout);
            RxLogWriter.LOG.debug("Got user row Layout from settings: " + userLayout.getLayoutAsString());
         }
      }
      GlobalSetting layoutSettingsUserColLayout = RxSettings.getGlobalSetting(805, m_CUser.getPersonID());
      if (layoutSettingsUserColLayout != null && layoutSettingsUserColLayout.getStringValue()!=null) {
         String s = layoutSettingsUserColLayout.getStringValue();
         ImageLayout userLayout = ImageLayout.deserializeFromString(s);
         if (userLayout != null) {
            layoutDlg.setUserColumnLayout(userLayout);
            RxLogWriter.LOG.debug("Got user column Layout from settings: " + userLayout.getLayoutAsString());
         }
      }
      GlobalSetting layoutSettings = RxSettings.getGlobalSetting(803, m_CUser.getPersonID());
      if (layoutSettings != null && layoutSettings.getStringValue()!=null) {
         String s = layoutSettings.getStringValue();
         ImageLayout prefferdLayout = ImageLayout.deserializeFromString(s);
         if (prefferdLayout != null) {
            layoutDlg.setSelectedLayout(prefferdLayout);
            RxLogWriter.LOG.debug("Got default Layout from settings: " + prefferdLayout.getLayoutAsString());
         }
      }
      else RxLogWriter.LOG.debug("Not found default Layout from settings");
      layoutDlg.setVisible(true);
      // Any result other than OK leaves the frame and the settings unchanged.
      if (layoutDlg.getReturnValue() == JOptionPane.OK_OPTION) {
         try {
            layout = layoutDlg.getSelectedLayout();
            if (layout != null) {
               // The frame's study and template state is cleared before the new layout is set, and
               // then the layout is fitted to the number of images.
               getSelectedMainFrame().clearStudyAndTemplateState();
               getSelectedMainFrame().setUserDefinedLayout(layout);
               getSelectedMainFrame().setImageLayoutByImageCount();
               if (layoutDlg.isSetAsDefault()) {
                  GlobalSetting newSetting = new GlobalSetting();
                  newSetting.setSKey(803);
                  newSetting.setStringValue(ImageLayout.serializeToString(layout));
                  newSetting.setPersonID(m_CUser.getPersonID());
                  newSetting.setUpdatedBy(m_CUser.getPersonID());
                  // Replaces the setting when one was found earlier and inserts it otherwise. The
                  // object returned by the proxy, not the local one, goes into the RxSettings
                  // cache, so the server and the cache hold the same record.
                  if (layoutSettings != null) {
                     newSetting = m_App.getBaseProxy().replaceGlobalSettingValue(newSetting);
                     RxSettings.replaceGlobalSetting(layoutSettings, newSetting);
                  }
                  else {
                     newSetting = m_App.getBaseProxy().insertGlobalSettingValue(newSetting);
                     RxSettings.addGlobalSetting(newSetting);
                  }
                  RxLogWriter.LOG.debug("Setting as default: Layout: " + layout.getLayoutAsString() + " index: " + layoutDlg.getSelectedIndex());
               }
               // Unlike the default layout, the custom row and column layouts are saved on every
               // OK, whether or not set-as-default was chosen.
               GlobalSetting newLayoutSettingsUserRowLayout = new GlobalSetting();
               newLayoutSettingsUserRowLayout.setSKey(804);
               String rowLayputStr = ImageLayout.serializeToString(layoutDlg.getCustomRowLayout());               
               newLayoutSettingsUserRowLayout.setStringValue(rowLayputStr);
               newLayoutSettingsUserRowLayout.setPersonID(m_CUser.getPersonID());
               newLayoutSettingsUserRowLayout.setUpdatedBy(m_CUser.getPersonID());
               if (layoutSettingsUserRowLayout != null) {
                  newLayoutSettingsUserRowLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserRowLayout);
                  RxSettings.replaceGlobalSetting(layoutSettingsUserRowLayout, newLayoutSettingsUserRowLayout);
               }
               else {
                  newLayoutSettingsUserRowLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserRowLayout);
                  RxSettings.addGlobalSetting(newLayoutSettingsUserRowLayout);
               }
               RxLogWriter.LOG.debug("Setting as user row layout: " + layoutDlg.getCustomRowLayout().getLayoutAsString());

               GlobalSetting newLayoutSettingsUserColLayout = new GlobalSetting();
               newLayoutSettingsUserColLayout.setSKey(805);
               String colLayoutStr = ImageLayout.serializeToString(layoutDlg.getCustomColumnLayout());
               newLayoutSettingsUserColLayout.setStringValue(colLayoutStr);
               newLayoutSettingsUserColLayout.setPersonID(m_CUser.getPersonID());
               newLayoutSettingsUserColLayout.setUpdatedBy(m_CUser.getPersonID());
               if (layoutSettingsUserColLayout != null) {
                  newLayoutSettingsUserColLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserColLayout);
                  RxSettings.replaceGlobalSetting(layoutSettingsUserColLayout, newLayoutSettingsUserColLayout);
               }
               else {
                  newLayoutSettingsUserColLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserColLayout);
                  RxSettings.addGlobalSetting(newLayoutSettingsUserColLayout);
               }
               RxLogWriter.LOG.debug("Setting as user col layout: " + layoutDlg.getCustomColumnLayout().getLayoutAsString());

               repaint();
            }
         }
         catch (Throwable ex) {
            // Any Throwable from the steps above ends up here and is only logged. Steps already
            // done, such as the layout applied to the frame or a setting already saved, stay in
            // effect.
            RxLogWriter.LOG.error(ex);
         }
      }
   }
   
   /**
    * Repaints the overview now and revalidates it later on the event thread, after the current
    * event finishes.
    */
   private void sizeImageBrowser(Dimension d){
        m_OverviewPanel.repaint();
        SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {           
            m_OverviewPanel.revalidate();
         }
        });
    }
  
   /**
    * Runs a Viso capture and, unless the application runs as a viewer, sorts the saved images and
    * opens them in the 3D or 2D view. Returns a copy of the saved images, or null if anything
    * throws.
    */
   @Override
   public List<CImage> onCaptureViso () {
      try {
    	 RxLogWriter.LOG.debug("XRayModule:onCaptureViso:started");
    	 m_VisoCapturing = true;
         m_pmbridgeVisoActive = true;
         I3DImagingServices volumeImagingService = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
         IRx3dImagingModule module3d = (IRx3dImagingModule) m_App.getServiceProvider(IRx3dImagingModule.class);
         // The always-on-top frame is hidden while the capture runs and shown again once it
         // returns.
         JFrame f = WindowGlue.getAlwaysOnTopFrame();
         if(f!=null){
            f.setVisible(false);
         }
         captureWithPmii(m_App, PmiiDevice.VISO);
         if(f!=null){
            f.setVisible(true);  
         }
          
         if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
        	LinkedList<CImage> images2d = new LinkedList<CImage>();
	        LinkedList<CImage> images3d = new LinkedList<CImage>();
	        LinkedList<CImage> imagesProface = new LinkedList<CImage>();
	        for(CImage image : pmiiApi.getSavedImages()) {
	     	   // Type 5 with subtype 1 goes to the 3D list and type 8 to its own list; everything
	     	   // else, including type 5 with another subtype, counts as 2D.
	     	   if(image.getImageType() == 5 && image.getImageSubType() == 1) {
	     		   images3d.add(image);     		   
	     	   }
	     	   else if(image.getImageType() == 8) {
	     		   imagesProface.add(image);
	     	   }else {
	     		   images2d.add(image);
	     	   }
	        }
	        
	        // The type 8 images are updated through the proxy with the current user's token, but
	        // only when 3D images came from the same capture.
	        if(!images3d.isEmpty() && !imagesProface.isEmpty()) {
	        	for(CImage profaceImage : imagesProface) {
	        		m_ImagingProxy.updateImage(profaceImage,m_App.getCurrentUser().getUserToken());
	        	}    					        	   			        	
	        }
	        if(!imagesProface.isEmpty()) {
	        	createProFaceOverlays(imagesProface, images3d, volumeImagingService);
	        }	        
	        // Cleared here, before the views are switched, and again in finally.
	        m_VisoCapturing = false;
	        // The 3D module is selected and its current image cleared before any of these images
	        // are shown there.
	        if(!images3d.isEmpty() || !imagesProface.isEmpty()) {
	        	m_App.selectModule(module3d,true);				        
	        	volumeImagingService.setCImage(null, false);
	        }
	        // 3D images take precedence over the type 8 list, which takes precedence over plain
	        // 2D; only one of the three show calls runs.
	        if(!images3d.isEmpty()) {		        	
	        	show3dImages(images3d, images2d, volumeImagingService);
	        } else if(!imagesProface.isEmpty()) {
	        	showProFaceImage(imagesProface.getFirst(), images2d, volumeImagingService);		        	
	        } else if(!images2d.isEmpty()) {		        
	        	show2dImages(images2d);
	        }
        }
         
         // The copy is needed because pmiiApi is cleared on the next line, while the deferred loop
         // below and the caller still use these images.
         final ArrayList<CImage> retval = new ArrayList<>(pmiiApi.getSavedImages());
         pmiiApi.clear();         
         // Adding the images is deferred to the event thread; an exception there is only logged
         // and cannot change the value already returned.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run(){
               try{
                RxLogWriter.LOG.debug("got num images: "+retval.size());
                  for(CImage cimage:retval){
                     CDecodedImage cdimage = new CDecodedImage(cimage);                  
                     addImage(cdimage);                  
                  }
               }catch(Exception exc){
                  RxLogWriter.LOG.catching(exc);
               }
            }
            
         });
         
         return retval;
         
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("XRayModule:onCaptureViso:Exception while capturing: " + e);
         return null;
      } finally {
    	  // Both flags are reset on every exit, whether a normal return or an exception.
    	  m_VisoCapturing = false;
          m_pmbridgeVisoActive = false;
      }
   }   
   
   /**
    * Captures with the PROSCANNER2 device and shows the saved images as 2D. The returned list is
    * always new and empty, and errors are only logged.
    */
   public LinkedList<CDecodedImage> onCaptureProscanner2 () {
      try {
         captureWithPmii(m_App, PmiiDevice.PROSCANNER2);
         show2dImages(pmiiApi.getSavedImages());
         pmiiApi.clear();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("XRayModule:onCaptureProscanner2:Exception while capturing: " + e);
      }
      
      return new LinkedList<CDecodedImage>();
   }
   
   /**
    * Captures into a given study. The selected frame is switched to that study first; the captured
    * images are then decoded, split into new scans and updated ones, stored through
    * StudyPersistenceTools, and the frame is redrawn.
    */
   public void onCaptureProscanner2Study (CStudy cstudy,CImagingPlan cimagingplan) {
      LinkedList<CDecodedImage> decodedImages = new LinkedList<CDecodedImage>();
      try {
         // The frame is reset to the study's layout only when it shows no study or a different
         // one, so repeated captures into the open study keep what is on screen.
         if(getSelectedMainFrame().getStudy()==null || 
            getSelectedMainFrame().getStudy()!=null &&
             getSelectedMainFrame().getStudy().getStudyID()!=cstudy.getStudyID()){
            getSelectedMainFrame().closeAll();
            getSelectedMainFrame().setStudyLayout(cstudy);
         }
         
         captureWithPmii(m_App, PmiiDevice.PROSCANNER2, cstudy, cimagingplan);         
         LinkedList<CDecodedImage> updatedImages = new LinkedList<CDecodedImage>();
         for(CImage image:pmiiApi.getSavedImages()){
            //we need to decode it
            CDecodedImage cdi = new CDecodedImage(image);
            cdi.decode(true);            
            boolean isNewScan = false;
            // A decoded image size above zero marks a new scan; zero or less sends the image to
            // the updated list.
            if(cdi.getImageInfo().getImageSize()>0){
               isNewScan = true;
            }
            // Images that carry an image array have their image regenerated from it.
            if(image.getArrImage()!=null){
               cdi.regenerateImage();
            }
            if(isNewScan){
               decodedImages.add(cdi);
            }else{
               updatedImages.add(cdi);
            }
         }
         StudyPersistenceTools.assignSavedProscanner2ImagesToStudy(m_ImagingProxy,cstudy, decodedImages,updatedImages,m_WorklistEntry,m_CPatient,m_CUser);
         // The reset and repaint come only after the images have been assigned to the study.
         getSelectedMainFrame().resetDisplayImages();
         getSelectedMainFrame().repaintFrame();
         pmiiApi.clear();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("onCaptureProscanner2Study:Exception while capturing: " + e);
      }
   }
      
   
   /**
    * Creates the capture API once, passing the main window handle, which may be null. Later calls
    * return at once, so setPmiiApiFields runs only on first creation.
    */
   private void initPmiiApi (final IRxApplication app) throws PmiiApiLoadingException, PmiiCaptureException {      
      if (pmiiApi == null) {
         pmiiApi = new RxPmiiApi(getMainWindowHandle(app), app.getResourceProxy());
         setPmiiApiFields(app);
      }
   }
   
   /**
    * Looks up the native top-level window whose title equals the primary stage's title and returns
    * its raw pointer value. Returns null on macOS, when the stage or its title is missing, when no
    * window matches, or when the lookup throws; each failure is logged at info level.
    */
   private Long getMainWindowHandle (IRxApplication app) {
      Long handle = null;
      if (!UITools.isMac()) {
         try {
             if(app.getPrimaryStage() != null && app.getPrimaryStage().getTitle() != null) {
                 WinDef.HWND hWnd = null;
                 // Passing null as the class name makes FindWindow match on the window title
                 // alone.
                 hWnd = User32.INSTANCE.FindWindow(null, app.getPrimaryStage().getTitle());
                 if (hWnd == null) {
                     RxLogWriter.LOG.info("Failed to get main window handle");
                 } else {
                     // Pointer.nativeValue turns the HWND into the plain long address that is
                     // handed to RxPmiiApi.
                     handle = Pointer.nativeValue(hWnd.getPointer());
                 }
             } else {
                 RxLogWriter.LOG.info("Failed to get main window handle. Primary stage not ready");
             }
         } catch(Exception e) {
             RxLogWriter.LOG.info("Failed to get main window handle: " + e);
         }
         

      }
      return handle;
   }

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
	 * Read from the event dispatch thread by the activation retry loop, so the volatile flags make
	 * changes written on other threads visible there.
	 */
	volatile boolean m_IntraCamLaunching = false;	// If IntraCam window is preparing launch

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
	
	// PearlSO second opinion
	public void onPearlSecondOpinion() {
		// The base URL comes from a local setting, with EU_URL as the fallback.
		if(m_pearlSOWrapper == null) {
			m_pearlSOWrapper = new PearlAPIWrapper(CLocalSettings.getStringVal(4006, PearlAPIWrapper.EU_URL, true));
		}
		String appClientID = null;
		String appClientSecret = null;
		// Without a logged-in user nothing happens at all: no message and no request.
		CUser currentUser = m_App.getCurrentUser();
		if(currentUser !=null) {
			appClientID = CLocalSettings.getStringVal(4000,true);
			appClientSecret = CLocalSettings.getStringVal(4001,true);
			// Too-short or missing credentials are rejected before any network call, with a
			// message asking the user to check the keys.
			if(appClientID==null || appClientID.length()<25 || appClientSecret==null || appClientSecret.length()<40) {
				// pop up here message to check the second opinion keys
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_KEYS ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			RxLogWriter.LOG.info("Getting PearlSO authorization token for client"+appClientID);
			try {
				
				// getAuthToken fills this object; a status such as "401" aborts here, while a null
				// status falls through to the validity check below.
				JsonErrorCode jsonErrorCode = new JsonErrorCode();
				m_pearlSOWrapper.getAuthToken(appClientID, appClientSecret,jsonErrorCode);
				if( jsonErrorCode!= null && jsonErrorCode.getStatusCode()!=null && jsonErrorCode.getStatusCode().compareTo("200")!=0){
					RxLogWriter.LOG.error("Error getting auth Token: "+jsonErrorCode.getStatusCode()+": "+jsonErrorCode.getMessage());
					RxLogWriter.LOG.error("Check SO credentials");
					JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
					return;
				}
			} catch (IOException e) {
				RxLogWriter.LOG.error("Exception caughted when getting Authorization Token",e);
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A call that reports no error status can still leave no usable token, so validity is
			// checked separately.
			if(!m_pearlSOWrapper.isValidAuthToken()) {
				RxLogWriter.LOG.error("The Auth Token is not valid. Please check credentials");
				JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_AUTHENTICATION ,"Second Opinion",JOptionPane.ERROR_MESSAGE);
				return;
			}
			RxLogWriter.LOG.info("Got PearlSO authorization token for client ID:"+appClientID+" expiring at "+m_pearlSOWrapper.getValidityTimeStampForToken().atZone(ZoneId.systemDefault()));
			// Built here but shown only by sendFilesToPSO once there is something to send; done()
			// stops it on the event thread even when nothing was sent.
			SecondOpinionWaitingDialog waitingDialog = new SecondOpinionWaitingDialog(m_App.getMainFrame(),this.getMainPanel());
			// The work leaves the event thread because sendFilesToPSO blocks on both latches.
			SwingWorker worker2 = new SwingWorker <Void ,Void >(){
				@Override
				public Void doInBackground() {
										
					RxLogWriter.LOG.debug("SendFilesToPSO Start");
					sendFilesToPSO(currentUser,waitingDialog);
					RxLogWriter.LOG.debug("SendingFilesToPSO done");
					
					return null;
				}
				@Override
				public void done() {
					waitingDialog.stopWaitingDialog();
					
				}
			};
			worker2.execute();
			
		}
		
	}

	/**
	 * Blocks until every receiver has counted down or the thread is interrupted, so it must run
	 * off the event thread.
	 */
	public void sendFilesToPSO(CUser currentUser, SecondOpinionWaitingDialog waitingDialog) {
		// Only the images currently viewed in the selected frame are considered.
		LinkedList<CDecodedImage> imagesToProcess = getSelectedMainFrame().getViewedImages(new LinkedList<CDecodedImage>());
		List<Integer> imageIDs = imagesToProcess.stream()
				.map(CDecodedImage::getImageID)
				.collect(Collectors.toList());
		// Clears these image IDs from every open frame's annotation cache, so no frame keeps
		// annotations from before the round trip.
		m_ImageFrames.forEach(frame -> frame.removeCachedAnnotationsForImages(imageIDs));
		LinkedList<CDecodedImage> imagesToExport = new LinkedList<CDecodedImage>();
		// only image types 1 and 3 are sent
		for(CDecodedImage cdimage : imagesToProcess) {
			// Unsupported images get a message and are skipped; with three viewed images of which
			// one is unsupported, numOfImages is 2 and the latch starts at 2.
			if( cdimage.getImageType() != 1 && cdimage.getImageType() != 3) {
				showMessageOfNonSupportedImageType(cdimage);
				continue;
			}
			imagesToExport.add(cdimage);
		}
		int numOfImages = imagesToExport.size();
		// With nothing eligible, this returns before the waiting dialog is shown.
		if(numOfImages==0) {
			return;
		}
		// Initialize countdown latches
		m_secondOpinionSendersLatch = new CountDownLatch(numOfImages);
		waitingDialog.showWaitingDialog();
			
		// Launch Sender Threads
		for (CDecodedImage cdimage : imagesToExport) {
			// The attribute is cleared on the image before its sender thread starts, so the sender
			// never sees the old value.
			cdimage.getCImage().replaceAttribute(2055,""); // clear attribute 2055 before sending
			Runnable secondOpinionWorker = new SecondOpinionSenderWorker(cdimage,m_CPatient,m_ImagingProxy,currentUser,false, this);
			// Plain threads, one per image, with no pool or limit.
			Thread sendAnnotationsThread = new Thread(secondOpinionWorker);
			sendAnnotationsThread.start();

		}
		
		try {
			// The wait is bounded and its boolean result is ignored, so after the timeout the
			// receivers start even if some senders have not finished.
			m_secondOpinionSendersLatch.await(SecondOpinionAutomaticSender.timeoutToStartReceiveThreads,TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			RxLogWriter.LOG.error("Interrupted exception caughted while waiting for the second Opinion Latch", e1);
		}
		// The receiver latch and the error list are both reset before any receiver starts.
		initializeCountDownLatchReceivers(numOfImages);
		resetSecondOpinionErrorsList();
		
		// Launch Receiver Threads
		for (CDecodedImage cdimage : imagesToExport) {
			// Repeats the type filter; every image in imagesToExport passes it.
			if( cdimage.getImageType() == 1 || cdimage.getImageType() == 3) {
				Runnable secondOpinionWorker = new SecondOpinionReceiverWorker(cdimage,m_ImagingProxy,currentUser,false,this);
				Thread receiveAnnotationsThread = new Thread(secondOpinionWorker);
				receiveAnnotationsThread.start();
			}
		}

		try {
			// No timeout here: the method returns only when all receivers are done or on
			// interrupt.
			m_secondOpinionReceiversLatch.await();
		} catch (InterruptedException e) {
			RxLogWriter.LOG.error("InterruptedException when waiting for the receivers threads at the countdownlatch", e);
		}
		// Errors gathered during the run are published once, after all receivers finish.
		publishSecondOpinionErrorList();

	}
	

	/**
	 * Exports every image of the selected frame as a normal, non smile-design package.
	 */
	public void onCloudExport() {
		onCloudExport(getSelectedMainFrame().getImageList(), false);
	}
	
	/**
	 * Set just before the background thread starts and cleared either by that thread's failure
	 * paths or by the event-thread task that opens the dialog.
	 */
	boolean m_CloudDlgIniting = false;
	/**
	 * After the wait prompt closes, its value tells whether the user pressed Cancel.
	 */
	JOptionPane m_notd = null;
	JDialog m_optionalWaitCloudInit;
	
	/**
	 * The synchronized check and set of m_CloudDlgIniting stop double starts; the real work runs
	 * on a thread after this method has returned.
	 */
	public synchronized void onCloudExport(LinkedList<CDecodedImage> imageList, boolean isSmileDesignExport) {

		// A null approval from the permission service ends the export silently.
		if (m_PermissionService.authorizedForExport() == null)
			return;

		if (m_CloudDlgIniting == true || (m_cloudSenderDlg != null && m_cloudSenderDlg.isVisible())) {
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
			return;
		}
		
		if (m_CloudServices==null) {
			m_CloudServices = m_App.getCloudServices();
			if(m_CloudServices==null) {
				RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
				return;
			}
		}
		
		m_CloudDlgIniting = true;
			
		Thread authAndDialogThread = new Thread( new Runnable() { public void run() {
			boolean dialogOpenWaiting = false;
			try {
				// setVisible on the modal prompt blocks this helper thread until the prompt is
				// hidden, and only then are tooltips enabled again.
				Thread optionalImportDlgThread = new Thread() {
					public void run() {
						ToolTipManager.sharedInstance().setEnabled(false);
						// If initialization unexpectedly slow will show and let user cancel
						// the operation, from which point on the dialog will stay hidden
						m_notd = new JOptionPane(
								ResApp.L_INITIALIZING,
								JOptionPane.INFORMATION_MESSAGE,
								JOptionPane.OK_CANCEL_OPTION,
								null,
								new String[] { ResImg.L_CANCEL });
						m_optionalWaitCloudInit = m_notd.createDialog(
								XRayModule.this,
								ResImg.L_CLOUD_EXPORT);
						m_optionalWaitCloudInit
								.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
						m_optionalWaitCloudInit.setModal(true);
						m_optionalWaitCloudInit.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
					}
				};
				optionalImportDlgThread.start();

				CUser currentUser = m_App.getCurrentUser();
				// If connection setup or authentication of the current user's cloud name fails,
				// the code falls through with no message, and the finally block clears the flag.
				boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true);
				if (loginAndKeysOk == true
						&& m_CloudServices.isAuthenticated(currentUser.getCPerson().getCloudUserName())) {
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
					boolean cloudActionsEnabled = HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled");
					// Three outcomes: no account info shows the HTTP error, disabled cloud actions
					// show a notice, and anything else continues to extra authentication.
					if (accInfo == null) {
						RxLogWriter.LOG.info("onCloudExport(): Account info null.");
						// Authentication problem:
						if(response!=null && response.getHttpStatusCode()!=200) {
							CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
						}
					} else if (cloudActionsEnabled==false) {
						CloudCaseView.showCloudActionsNotEnabled();	
					} else {
						if(CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)==false) {
							RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
						} else {
							// A new dialog is built every time, so no state is carried over from
							// an earlier export.
							m_cloudSenderDlg = null;  // Always open a new dialog
							m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App, m_MainFrame, accInfo, false);
							m_cloudSenderDlg.initCloudCaseManager();
							CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();
							// Clone the images together with their image data and annotations
							LinkedList<CDecodedImage> transientCDImagelist = new LinkedList<CDecodedImage>();
							// The package is built from clones that carry image bytes, processed
							// image and annotations; if cloning one of them fails, that is logged
							// and the partial clone is still added.
							for(CDecodedImage cdimage : imageList) {
								CDecodedImage cloneImage = cdimage.cloneImage();
								try{
									byte arrImage[] = cdimage.getCImage().getArrImage();
									cloneImage.getCImage().setImageArr(arrImage);
									BufferedImage processedImage = cdimage.getProcessedImage();
									cloneImage.setProcessedImage(processedImage);
									LinkedList<CAnnotation> cannosClone = cdimage.getCImage().cloneCAnnotations(true);
									cloneImage.getCImage().setCAnnotations(cannosClone);
								} catch(Exception e) {
									RxLogWriter.LOG.info("Cloud exception while cloning 2D image: "+e.getMessage());
								}
								transientCDImagelist.add(cloneImage);
							}
							cloudCaseManager.init2DCloudPackage(transientCDImagelist,isSmileDesignExport);
							if (accInfo.getOrderStatus() == 0)
								RxLogWriter.LOG.info("Cloud order status inactive");

							// !!! The dialog opening waiting will
							// be finished when dialog completed init !
							dialogOpenWaiting = true;
							// Queued on the event thread so the wait prompt is hidden and the
							// dialog shown in order with other Swing work.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									try {
										if (m_optionalWaitCloudInit != null)
											m_optionalWaitCloudInit.setVisible(false);

										// This flag indicates if successful
										// opening of the GUI was cancelled
										// in waiting state
										boolean continueToDlg = true;
										// A value other than null or UNINITIALIZED_VALUE means the
										// user picked Cancel while waiting, so continueToDlg
										// becomes false and the dialog is dropped.
										if (m_notd != null) {
											Object returnVal = m_notd.getValue();
											if (returnVal != null
													&& returnVal != JOptionPane.UNINITIALIZED_VALUE)
												continueToDlg = false;
										}
										// A dialog that is no longer displayable is dropped as
										// well.
										if (m_cloudSenderDlg != null) {
											if (continueToDlg == false
													|| m_cloudSenderDlg
															.isDisplayable() == false) {
												RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
												m_cloudSenderDlg = null;
											} else
												m_cloudSenderDlg
														.setVisible(true);
										}
									} catch (Exception e) {
										RxLogWriter.LOG.catching(e);
										return;
									} finally {
										// Runs on every path of this task, so the flag cannot stay
										// set after the open attempt.
										m_CloudDlgIniting = false;
									}

								}
							});

							// Runs on the background thread after the open has been queued, so it
							// can overlap with the dialog appearing.
							m_cloudSenderDlg.updateContactList();
						}
					}
				}
			} catch (Exception e) {
				// Any failure while preparing clears the flag at once, so a new export can be
				// started.
				RxLogWriter.LOG.error("Failed to launch Cloud dialog: "
						+ e.getMessage());

				m_CloudDlgIniting = false;
				return;
			} finally {
				// Hiding the prompt in every outcome also releases the helper thread blocked in
				// setVisible.
				if (m_optionalWaitCloudInit != null)
					m_optionalWaitCloudInit.setVisible(false);

				if (dialogOpenWaiting == false)
					m_CloudDlgIniting = false;
			}

		}});
		authAndDialogThread.start();
	}
	
	
	/**
	 * No file is produced here; callers always get null.
	 */
	@Override
	public String exportStlOrProfaceToCloudPackage(String path, CImage image, String filenameBase, boolean isViewerPackage) {
		return null;
	}
	
	/**
	 * No files are exported here; callers always get null rather than an empty list.
	 */
	@Override
	public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase, boolean anonymize) {
		return null;
	}

	@Override
	public CUser getCUserApprovalForExport(boolean pwdRequired) {
		// Asks a user for approval in a login dialog; pwdRequired decides whether a password is
		// demanded.
		LoginDialog approveDlg = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true, pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, false);
		CUser cuser = approveDlg.getApproval(this);
		
		return cuser;
	}
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage, String format, CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, String caseDescription, CUser user) {
		// A null user leads to a null operator for the info file.
		CPerson operator = user==null? null : user.getCPerson();
		// The ".txt" suffix is always appended to the given base path.
		String infofilePath = infoFileWithoutSuffix+".txt";
		RxLogWriter.LOG.info("Cloud: Writing info file "+infofilePath);
		ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
	}
	
	@Override
	public void exportDicomImage(CPatient cpatient, IRxApplication app, CDecodedImage cdImage, File targetImgFolder, String fileName, boolean useProcImage, boolean anonymizeNameOnly) {
		// The frame, local settings and current user are taken from the passed application, not
		// from this module's fields.
		ImgExporter.exportDicomImage(app.getMainFrame(), cpatient, app.getLocalSettings(), app.getCurrentUser(), app,
				cdImage, targetImgFolder.getPath(), fileName, useProcImage, false, anonymizeNameOnly);
	}
	
	
	
	// On OS X, full screen mode is left when entering windowed mode
	// and restored afterwards.
	// Will not switch back to full screen mode if it was not in full screen before
	boolean m_WasInFullScreenMode = false;
	/**
	 * Set true just before the scanner worker starts; cleared by the worker's finally block and
	 * again after the process has been waited for.
	 */
	boolean m_ProScanning;
	Process m_PROScannerProcess;
	Thread m_proscannerThread;

	/**
	 * Does nothing off macOS; records whether full screen was on, so the restore helper only
	 * returns to full screen in that case.
	 */
	protected void enterWindowedModeIfOnMac() {
		if (UITools.isMac()==false) return;
		
		RxLogWriter.LOG.info("XRayModule: enter windowed mode for OS X");

		// Reset on each call so an earlier true cannot force full screen later.
		m_WasInFullScreenMode = false;
		if (m_App.isSetFullScreenMode()) {
			// runAndWait blocks until the JavaFX stage has left full screen, so windowed work
			// starts only after the change.
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(false));
			m_WasInFullScreenMode = true;
		}
	}

	protected void enterFullScreenModeIfOnMac() {
		if (UITools.isMac()==false) return;
		
		// Restores only a state that enterWindowedModeIfOnMac recorded; calling this without it
		// has no effect.
		if (m_WasInFullScreenMode) {
			RxLogWriter.LOG.info("XRayModule: enter full screen mode for OS X");
			FxTools.runAndWait(() -> m_App.getPrimaryStage().setFullScreen(true));
		}
	}

  // Launches the IntraCam process, waits for it and imports the captured images and videos.
  protected void onCaptureCamThread() {

    CDicomAe cAe = null;
    boolean m_MppsEnabled = false;
    CStudy cStudy = null;
    MppsSenderThread mppsSenderThread = null;
    CSeries cSeries = null;
    PerformedProcedureStep performedProcedureStep = null;

    m_IntraCamActive = true;

    try {
      m_IntraCamLaunching = true;

      int port = CLocalSettings.getIntVal(44, 6910);
      String filename = "IntraCamExe.jar";

      if (UITools.isMac()) {
        filename = "IntraCamOSX.jar";
      }
      else {
        File f = new File(filename);
        if (!f.exists() || !f.isFile()) {
          // Fall back to the install folder one level up.
          File relativeFile = new File("../Taltalor/romexis_install/client/" + filename);
          if (relativeFile.exists() && relativeFile.isFile()) {
            filename = relativeFile.toString();
          }
        }
      }

      // Check if was started using Web Start
      URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
      String urlstring = location.toString();
      boolean webstart = false;
      if (!UITools.isMac() && urlstring.toLowerCase().startsWith("http")) {
        RxLogWriter.LOG.debug("XRayModule:onCaptureCam:WebStart detected, check for " + filename);
        urlstring = urlstring.replaceFirst("Romexis.jar", filename); // cut our jar file
        File local = new File(System.getProperty("java.io.tmpdir") + filename);
        filename = local.getAbsolutePath();

        RxLogWriter.LOG.debug("XRayModule:onCaptureCam:downloading " + filename + " to temp from:" + urlstring);
        FileTransfer tf = new FileTransfer();
        tf.download(new URL(urlstring), local);

        // Download intracam native libraries as well.
        local = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
        urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
        tf.download(new URL(urlstring), local);
        local = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
        urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
        tf.download(new URL(urlstring), local);
        local = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
        urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
        tf.download(new URL(urlstring), local);

        webstart = true;
      }

      String tempdir = System.getProperty("java.io.tmpdir");
      String execs = "";
      LinkedList<String> args = new LinkedList<String>();

      boolean bExternalApp = false;
      LaunchTarget target = null;

      if (!UITools.isMac()) {
        String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
        if (jvmCmd == null) {
          RxLogWriter.LOG.info("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");
          jvmCmd = "java";
        }

        if (webstart) {
          execs = "cmd /C cd " + tempdir + " & ";
          execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR) + " " + (m_App.isSSLEnabled()?1:0);
        }
        else {
          // Use external application
          int enabledExternalApp = CLocalSettings.getIntVal(3110);
          if (enabledExternalApp == 1) {
            target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);
            if (target != null && target.getName() != null) {
              bExternalApp = true;
            }
          }

          // Use default internal application
          if (!bExternalApp) {
            args.add(jvmCmd);
            args.add("-Xmx300m");
            args.add("-jar");
            args.add(filename);
            args.add("" + port);
            args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
            args.add("" + (m_App.isSSLEnabled()?1:0));
          }
        }
      }
      else {
        // MAC OSX Specific
        boolean bUseNewJAR = true;
        String jvmCmd = RxClientTools.get32bitJavaCmd();

        if ((jvmCmd != null) && (jvmCmd.contains("1.6.0"))) {
          filename = "IntraCamQTExe.jar";
          bUseNewJAR = false;
        }

        if (bUseNewJAR) {
            String appPath = RxTools.locateApplicationPath();
            String intracamAppPath = null;
            if (appPath == null) {
              appPath = "/Applications/Taltalor/Romexis";
            }
            intracamAppPath = appPath + "/client/Intracam.app";
            if (fileExists(intracamAppPath)) {
                RxLogWriter.LOG.debug("Starting intracam via app file.");
                args.add("/usr/bin/open");
                args.add("-W");

                args.add(intracamAppPath);
                args.add("--args");
                args.add(appPath);
                args.add("" + port);
                args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                args.add("" + (m_App.isSSLEnabled()?1:0));
            }
            else {
                RxLogWriter.LOG.debug("Starting intracam via java directly.");
                jvmCmd = RxTools.getCanonicalPathToJavaCmd();
                args.add(jvmCmd);
                args.add("-Xmx300m");
                args.add("-jar");
                args.add(filename);
                args.add("" + port);
                args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                args.add("" + (m_App.isSSLEnabled()?1:0));
            }
        } else {
          RxLogWriter.LOG.debug("Starting legacy intracam with 32-bit java.");
          args.add(jvmCmd);
          args.add("-d32");
          args.add("-Xmx300m");
          args.add("-jar");
          args.add(filename);
          args.add("" + port);
        }
      }

      // Check if MPPS is enable if user has send worklist entry
      int value = RxSettings.getGN(192, 0);
      m_MppsEnabled = (value == 1);

      // send MPPS only if there is a worklist entry
      if (m_WorklistEntry == null) {
        m_MppsEnabled = false;
      }

      if (m_MppsEnabled) {
        // get the CAe...
        RxLogWriter.LOG.debug("Sending DICOM MPPS messages");

        cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        if (cAe == null) {
          RxLogWriter.LOG.info("MPPS enabled but AE not defined!");
          return;
        }

        Series series = new Series();
        series.setSeriesNumber(10);
        series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

        int date = RxTimeTools.getDateInt();
        int time = RxTimeTools.getTimeInt();
        series.setSeriesDate(date);
        series.setSeriesTime(time);
        series.setModality("XC");
        cSeries = new CSeries(series);

        RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");
        performedProcedureStep = new PerformedProcedureStep();
        if (mppsSenderThread != null) {
          mppsSenderThread.interruptThread();
        }
        int clientWsID = m_ClientWorkstation.getDeviceID();
        mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe);
        mppsSenderThread.startThread(m_DicomProxy);
      }

      enterWindowedModeIfOnMac();

      m_IntraCamLaunching = false;
      RxLogWriter.LOG.debug("XRayModule:onCaptureCam:starting intracam process:");

      if (webstart) {
        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting (WebStart): " + execs,  true);
        m_IntraCamProcess = Runtime.getRuntime().exec(execs);
      }
      else {
        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(args.toArray()), true);

        if (bExternalApp == false) {
          ProcessBuilder builder = new ProcessBuilder(args);

          // Inherit output to our stream...
          builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
          builder.redirectError(ProcessBuilder.Redirect.INHERIT);
          m_IntraCamProcess = builder.start();

          if (IntraCamProperties.isPreviousIntracamFocusImpl()) {
            RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: set focus with previous impl");
            m_MainFrame.setAlwaysOnTop(true);
            m_MainFrame.toFront();
            m_MainFrame.requestFocus();
            m_MainFrame.setAlwaysOnTop(false);
          }
        }
        else {
          args.add(target.getPath());
          String szCmdLine = target.getCommandLine();
          StringTokenizer tokenizer = null;
          boolean bFound;
          String arg = null;

          /* Import Cam folder */
          int enabledImportFolder = CLocalSettings.getIntVal(309);
          String importCamFolderName = CLocalSettings.getStringVal(3109, true);

          if (szCmdLine.contains("/f")) {
            tokenizer = new StringTokenizer(szCmdLine, "/");
            bFound = tokenizer.hasMoreTokens();
            if (bFound) {
              while (tokenizer.hasMoreTokens()) {
                arg = tokenizer.nextToken();
                if (arg.contains("%F")) {
                  int nPos = arg.indexOf("%F");
                  arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                }
                else if (arg.contains("%L")) {
                  int nPos = arg.indexOf("%L");
                  arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                }
                else if (arg.contains("%V")) {
                  int nPos = arg.indexOf("%V");
                  if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                    arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                  }
                }
                args.add("/" + arg);
              }
            }
          }
          else {
            tokenizer = new StringTokenizer(szCmdLine, "--");
            bFound = tokenizer.hasMoreTokens();
            if (bFound) {
              while (tokenizer.hasMoreTokens()) {
                arg = tokenizer.nextToken();
                if (arg.contains("%F")) {
                  int nPos = arg.indexOf("%F");
                  arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                }
                else if (arg.contains("%L")) {
                  int nPos = arg.indexOf("%L");
                  arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                }
                else if (arg.contains("%V")) {
                  int nPos = arg.indexOf("%V");
                  if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                    arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                  }
                }
                args.add("--" + arg);
              }
            }
            else {
              tokenizer = new StringTokenizer(szCmdLine, "-");
              bFound = tokenizer.hasMoreTokens();
              if (bFound) {
                while (tokenizer.hasMoreTokens()) {
                  arg = tokenizer.nextToken();
                  if (arg.contains("%F")) {
                    int nPos = arg.indexOf("%F");
                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                  }
                  else if (arg.contains("%L")) {
                    int nPos = arg.indexOf("%L");
                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                  }
                  else if (arg.contains("%V")) {
                    int nPos = arg.indexOf("%V");
                    if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                      arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                    }
                  }
                  args.add("-" + arg);
                }
              }
            }
          }

          RxLogWriter.LOG.debug(args);
          m_IntraCamProcess = new ProcessBuilder(args).start();
        }
      }
      int ret = m_IntraCamProcess.waitFor();
      RxLogWriter.LOG.info("Intracam process ended");
      RxLogWriter.LOG.debug("Intracam process return value " + ret);
    }
    catch (Exception ex) {
      RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR, intraCam process", ex);
      String message = ResBase.MSG_FAILED_TO_START_INTRACAM + ", " + ex.getMessage();
      JOptionPane.showMessageDialog(this, message, ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
    }
    finally {
      m_IntraCamActive = false;
      m_IntraCamLaunching = false;
    }

    if (UITools.isMac()) {
      enterFullScreenModeIfOnMac();
      UITools.requestForegroundOnMac(true);
    }

    try {
      int imageno = 0;
      AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
      String szUSBserialNumber = null;

      for (;;) {
        BufferedImage image = null;
        Calendar fileModified = Calendar.getInstance();
        String path = "";

        try {
          // IntraCamJ : read serial number

          path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
          File f = new File(path);
          image = ImageIO.read(f);
          fileModified.setTimeInMillis(f.lastModified());

          if (!(new File(path).delete())) {
            RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + path);
          }

          File folder = new File(FileTools.getTempDir());
          String strBegin = "PmIntraCam_";
          LinkedList<File> tempFiles = null;
          File file = null;

          tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
          String strName = null;

          if ((tempFiles != null) && (tempFiles.size() > 0)) {
            for (int i = 0; i < tempFiles.size(); i++) {
              file = tempFiles.get(i);
              strName = file.getName();
              szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, "_", "\\.");
              if (szUSBserialNumber == null) {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam: Could not find/parse USB serial number");
              }
              else {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam: Serial number: " + szUSBserialNumber);
              }
              if (!file.delete()) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + strName);
              }
            }
          }
        }
        catch (Exception e) {
          RxLogWriter.LOG.info("Intracam images imported: " + imageno);
          RxLogWriter.LOG.debug("XRayModule:onCaptureCam:no more images from intracam: " + e);

          // Check if Import Cam Folder is active
          int enabledImportFolder = CLocalSettings.getIntVal(309);
          String importCamFolderName = CLocalSettings.getStringVal(3109, true);

          if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {

            // Open folder
            File importCamFolder = new File(importCamFolderName);

            // Get image files from folder
            LinkedList<File> TIFFfiles = FileTools.findFilesFromFolder(importCamFolder, "tif", true);
            LinkedList<File> JPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "jpg", true);

            String path1 = "";
            // insert the images
            for (File fileI : TIFFfiles) {
              image = null;
              fileModified = Calendar.getInstance();
              try {
                image = ImageIO.read(fileI);
                fileModified.setTimeInMillis(fileI.lastModified());
                // make sure image finished reading and then delete
                boolean bRet = fileI.delete();
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());
                }
                if (image != null)
                  addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber, m_MppsEnabled, cSeries);
                else{
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                }
              }
              catch (Exception ex) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
              }
            }

            for (File fileI : JPEGfiles) {
              image = null;
              fileModified = Calendar.getInstance();
              try {
                image = ImageIO.read(fileI);
                fileModified.setTimeInMillis(fileI.lastModified());
                // make sure image finished reading and then delete
                boolean bRet = fileI.delete();
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());
                }
                if (image != null)
                  addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber,
                      m_MppsEnabled, cSeries);
                else {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                }
              }
              catch (Exception ex) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
              }
            }

            // Check if there other never removed files in folder (xml files) and delete those as well from Import Cam Folder
            LinkedList<File> tempXMLFiles = FileTools.findFilesFromFolder(importCamFolder, "xml");

            if ((tempXMLFiles != null) && (tempXMLFiles.size() > 0)) {
              RxLogWriter.LOG.debug("XRayModule: Found XML files...remove them.");
              File file = null;
              for (int i = 0; i < tempXMLFiles.size(); i++) {
                file = tempXMLFiles.get(i);

                boolean bRet = file.delete();

                // If delete failed, log warning
                if (!bRet) {
                  RxLogWriter.LOG.debug("onOK: FAILED to delete XML file: " + file.getAbsolutePath());
                }
              }
            }
          }

          if (!capturedImages.isEmpty()) {
            boolean studyView = false;
            setCapturedImages(capturedImages, null, studyView, 2);
          }

          // Add possible IntraCam video clips to attachments!!

          String comment = "IntraCamExe Video";
          String fileName = "";
          String attrs = AttributeType.getTag(AttributeType.CUSTOM);
          imageno = 1;
          boolean bExit = false;
          do {
            BufferedImage image1 = null;
            String path1 = "";
            try {
              // handle avi file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".avi";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // in case there were more than one intracam video files,
          // let's loop them here...
          imageno = 1;
          bExit = false;
          do {
            BufferedImage image1 = null;
            String path1 = "";
            try {
              // handle mp4 file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mp4";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // in case there were more than one intracam video files,
          // let's loop them here...
          imageno = 1;
          bExit = false;
          do {
            String path1 = "";
            try {
              // handle mov file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mov";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // Check Import Cam Folder
          if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
            try {
              // get folder
              File importCamFolder = new File(importCamFolderName);

              // get video files
              LinkedList<File> MPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "mpg", true);
              LinkedList<File> AVIfiles = FileTools.findFilesFromFolder(importCamFolder, "avi", true);
              LinkedList<File> MP4files = FileTools.findFilesFromFolder(importCamFolder, "mp4", true);

              String path1 = "";
              comment = "Imported MPEG Video";
              for (File fileV : MPEGfiles) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fileV.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + fileV.getAbsolutePath());
                  }
                }
              }

              comment = "Imported AVI Video";
              for (File fileV : AVIfiles) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
              }

              comment = "Imported MP4 Video";
              for (File fileV : MP4files) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
              }
            }
            catch (Exception ex2) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not open cam import folder: " + importCamFolderName);
            }
          }

          break;
        }
        if (image != null)
          addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber, m_MppsEnabled, cSeries);
        else
          RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + path);
        imageno++;
      }
    }
    catch (Exception cx) {
      RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam error:" + cx);
    }

    if (m_MppsEnabled) {
      // did we send N_CREATE ?
      if (mppsSenderThread != null) {
        mppsSenderThread.interruptThread();
      }

      mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe);
      mppsSenderThread.startThread(m_DicomProxy);
    }
  }
	
	/**
	 * Passes null for the pre-encoded bytes and the original file name, so the image is always
	 * encoded from the BufferedImage in imageFormat.
	 */
	private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages,
									  BufferedImage 			  image,
									  String 					  imageFormat,
									  Calendar 					  fileModified,
									  String 					  szUSBserialNumber,
									  boolean 					  bMppsEnabled,
									  CSeries					  cSeries)
	{
		return(this.addCamImageToList(capturedImages, image, null, imageFormat, null, fileModified, szUSBserialNumber, bMppsEnabled, cSeries));
	}
	
	/**
	 * Returns true after the image is inserted and appended to capturedImages, and to cSeries when
	 * bMppsEnabled is set. On any Throwable it logs, shows an error dialog and returns false. The
	 * list is then unchanged, because the append comes after the insert.
	 */
	private boolean addCamImageToList(AbstractList<CDecodedImage> capturedImages,
			  						  BufferedImage				  image,
			  						  byte[]					  imageArr,
			  						  String 					  imageFormat,				  
			  	 				  	  String 					  originalFileName,
			  	 				  	  Calendar 					  fileModified,
			  	 				  	  String 					  szUSBserialNumber,
			  	 				  	  boolean 					  bMppsEnabled,
			  	 				  	  CSeries					  cSeries)
	{
		boolean bRet = false;
		ImageInfo imageInfo = new ImageInfo();
		
		imageInfo.setBitDepth(ImageTools.getBitDepth(image));
		imageInfo.setImageFormat(imageFormat);
		if( m_CPatient != null )
			imageInfo.setPatientID(m_CPatient.getPersonID());
		if( m_CUser != null )
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
		// Every image added here gets the fixed type 4 and source 2, whatever its origin.
		imageInfo.setImageType(4);
		imageInfo.setImageSource(2);
		// Without a modification time, the image date and time keep their ImageInfo defaults.
		if( fileModified != null ) {
			imageInfo.setImageDate(RxTimeTools.getDateInt(fileModified));
			imageInfo.setImageTime(RxTimeTools.getTimeInt(fileModified));
		}
		try {
			// Bytes supplied by the caller are stored as they are; only when they are absent is
			// the image encoded in the format recorded above.
			byte[] arrImage = (imageArr != null ? imageArr : ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat()));
			CImage capturedImage = new CImage(imageInfo, arrImage);
			if(image != null) {
				// Width and height are stored under attribute keys 600 and 601, and only when an
				// in-memory image exists.
				capturedImage.replaceAttribute(600, image.getWidth());
				capturedImage.replaceAttribute(601, image.getHeight());
			}
			
			// Blank or whitespace-only names are not stored.
			if( originalFileName != null && !originalFileName.trim().isEmpty() )
				capturedImage.replaceAttribute(1000, originalFileName);
			
			//--- insert image into database
			if( m_CUser != null ) {
				// The current user is recorded twice, as attribute 23 and as the operator ID.
				capturedImage.replaceAttribute(23, m_CUser.getPersonID());
				imageInfo.setOperatorID(m_CUser.getPersonID());
			}
			if(szUSBserialNumber != null)
				capturedImage.replaceAttribute(19, szUSBserialNumber);
			boolean returnData = false;
			CStudy cstudy = null;
			// Worklist data is copied onto the image before the insert, so it is stored with the
			// image.
			if( m_WorklistEntry != null )
				PMDcmTools.addWorklistInfo(capturedImage, m_WorklistEntry);
			// The inserted image returned by the proxy replaces the local reference, so the
			// decoded wrapper below carries what was stored. The workstation device ID is required
			// here.
			capturedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, cstudy, capturedImage, arrImage, m_ClientWorkstation.getDeviceID(),  false);
			CDecodedImage cdimage = new CDecodedImage(capturedImage);
			cdimage.setImage(image);
			capturedImages.add(cdimage);
			// With MPPS enabled, cSeries must be non-null or the add fails and is reported as a
			// save failure.
			if( bMppsEnabled == true )
				cSeries.addImage(cdimage);
			bRet = true;
		} catch (Throwable e) {
			RxLogWriter.LOG.info("Failed to save image: " + e.toString());
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResBase.MSG_FAILED_TO_SAVE_IMAGE + "\n" + e.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);
			bRet = false;
		}
		return(bRet);
	}
	
	
	/**
	 * Returns true when the shared wrapper already exists or was just created. Returns false after
	 * an error dialog when the native library is not loaded or init() throws.
	 */
	private boolean initTwainLib() {
		if( m_TwainWrapper == null ) {
			if( TwainWrapper.isLoaded() == false ) {
				JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_LOAD_LIBRARY + " PmTwainJ\n", 
						  					  ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return(false);
			}
			m_TwainWrapper = new TwainWrapper();
			try {
				m_TwainWrapper.init();
			} catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainFrame, ResAdmin.E_FAILED_TO_INITIALIZE + " TWAIN\n" + e.getMessage(), 
						  					  ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		return(true);
	}
	
	private LinkedList<CDecodedImage> captureProScanner(CStudy cstudy, CImagingPlan cplan, String tempDir) {
		return(captureStudy(false, cstudy, cplan, tempDir, null));
	}
	
	/**
	 * Captures a study from a TWAIN device.
	 */
	private LinkedList<CDecodedImage> captureTWAINStudy(CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource twainSource) {
		// The true flag selects the TWAIN dialog and the TWAIN temp-file prefixes in captureStudy.
		return(captureStudy(true, cstudy, cplan, tempDir, twainSource));
	}
	
	/**
	 * Returns the captured images, or null when the dialog is not confirmed with OK or yields no
	 * list.
	 */
	private LinkedList<CDecodedImage> captureStudy(boolean isTwainCapture, CStudy cstudy, CImagingPlan cplan, String tempDir, TwainSource twainSource) {
		Frame frame = m_MainFrame;
		PspCaptureDlg proscanCaptureDlg;
		LinkedList<CDecodedImage> capturedImages = null;
		String strBegin;
		
		if(isTwainCapture)
			strBegin = "twainfiles";
		else
			strBegin = "_pm_proscanner_files_";
		
		// Find all "twainfiles" or "_pm_proscanner_files_" files and delete them
        File fileTemp = new File(tempDir);
        // Before capture, leftover list files are removed by prefix ("twainfiles" or
        // "_pm_proscanner_files_"). After capture, image files with the other prefix pair are
        // removed.
        LinkedList<File> tempPathFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
        for (File file: tempPathFiles)
            if (file.exists())
                file.delete();
		
		// Open TWAIN/ProScanner capture dialog
		if (isTwainCapture) {
			proscanCaptureDlg = new TWAINCaptureDlg(frame, ResImg.L_TB_H_TWAIN_CAPTURE + " - " + getPatientNameString(m_CPatient), 
													m_ImagingProxy, m_CPatient, isPatientPregnant(), getPrimaryToothMask(), 
													m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, false, twainSource);
		}
		else {
			proscanCaptureDlg = new ProScannerCaptureDlg(frame, ResImg.L_TB_H_PROSCANNER + " - " + getPatientNameString(m_CPatient), m_ImagingProxy, m_CPatient, 
														 isPatientPregnant(), getPrimaryToothMask(), 
														 m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(), cstudy, cplan, false);
		}
		
		// The result is read right after this call, so the dialog's return value decides
		// everything below.
		proscanCaptureDlg.setVisible(true, false);
		
		// Add the captured images to the study or template
		if (proscanCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			if (isTwainCapture) {
				capturedImages = ((TWAINCaptureDlg) proscanCaptureDlg).getCapturedImages();
			}
			else {
				capturedImages = ((ProScannerCaptureDlg) proscanCaptureDlg).getCapturedImages();
			}
			
			// The plan is updated only when a plan exists and at least one image was captured.
			if( capturedImages != null && cplan != null && capturedImages.size() > 0 ) {
				cplan = updatePlan(capturedImages, cplan, cstudy);
				
				// Check whether any of the added images are retakes to be added to existent studies.
				if( cstudy == null ) {
					LinkedList<PlanImage> planImages = cplan.getPlanImages();
					for( PlanImage planImage : planImages ) {
						int retakeFromID = planImage.getRetakeOfImageID();
						int imageID = planImage.getImageID();
						if( retakeFromID > 0 && imageID > 0 ) {
							for(CDecodedImage cdimage : capturedImages) {
								if( cdimage.getImageID() == imageID ) {
									try {
										// m_CUser must be non-null. A failure shows a dialog for
										// that image, and the loop continues with the rest.
										cstudy = m_ImgContext.addRetakeToStudy(m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID());
									} catch (Throwable e) {
										RxLogWriter.LOG.catching(e);
										JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_ADD_IMAGE + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						}
					}
				}
			}
			
			//--- release image files
			if( capturedImages != null && capturedImages.size() > 0 ) {
				// The image temp files are deleted only when something was captured; after a
				// cancel or an empty capture they stay in the folder.
				strBegin = (isTwainCapture == true ? "_PM_TWAIN_" : "_pm_proscanner_");
				fileTemp = new File(tempDir);
		        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(fileTemp, strBegin);
		        for (File file: tempFiles)
		            if (file.exists())
		                file.delete();
			}
		}
		return(capturedImages);
	}
	
	/**
	 * In study mode the plan from getPlanForImageType(3, 1) supplies the study, or else the user
	 * picks one. After capture, the image context is refreshed; the other mode delegates to
	 * onCaptureProscanner2.
	 */
	public void onProScanner2Acquire( boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy )
	{
		if(useStudy == true)
		{
			if( isProScanner2StudySupported() == false ) {
				RxLogWriter.LOG.info("ProScanner 2.0 study mode is not supported with this PMII version.");
				return;
			}
			
			CImagingPlan cimagingPlan = getPlanForImageType(3, 1);
			Frame frame = m_MainFrame;
			CStudy cstudy = null;
			if(cimagingPlan != null)
				cstudy = getStudyForImagingPlan(cimagingPlan);
			if(cstudy == null) {
				boolean siteSelectionEnabled = false;
				StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
				boolean getStudies = true;
				boolean getTemplates = true;
				// If the dialog cannot be filled, the capture is abandoned before anything is
				// shown.
				if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, true, getTemplates) == false) {
					RxLogWriter.LOG.info("Unable to open the study selection dialog.");
					return;
				}
				studySelectionDlg.setVisible(true);
				// Any result other than OK aborts here, and a confirmed dialog with no selection
				// stops at the null check below.
				if(studySelectionDlg.getReturnValue() != JOptionPane.OK_OPTION) {
					return;
				}
				cstudy = studySelectionDlg.getSelectedStudy();
			}
			if(cstudy == null)
				return;
			//--- add new images to the study
			onCaptureProscanner2Study(cstudy, cimagingPlan);
			
			if(cstudy != null) {
				m_ImgContext.addCStudy(cstudy);
				m_ImgContext.sortData();
				setOverviewImages(false);
				// Open image frames are closed before listeners are notified, so no frame keeps
				// showing data from before the new images.
				m_ImageFrames.forEach( f -> f.closeAll());
				notifyImageLoadListeners();
				setStudyLayout(cstudy);
			}
		}
		else
			onCaptureProscanner2();
	}
	
	/**
	 * One-shot Swing timer that imports the scanner's files one second after the scanner process
	 * has ended.
	 */
	Timer oneShotTimer = null;

	/**
	 * JavaFX dialog shown while the external scanner runs; assigned on the FX thread and hidden
	 * once the process has exited.
	 */
	Dialog<Boolean> m_ProScannerFxDialog;

	Process m_TWAINProcess;

	JDialog m_ScannerDialog;

	boolean m_bTwainProcess;

	boolean m_bCalledByPmBridge;

	Thread m_scannerThread;

	/**
	 * Workstation from the latest setSettings call; it, not m_ClientWorkstation, is handed to the
	 * TWAIN settings dialog.
	 */
	private Device m_ClientWS;

	/**
	 * Study mode runs the capture dialog later on the Swing thread. Otherwise the external scanner
	 * process is launched, this call blocks until it exits, and its files are imported after a
	 * short delay.
	 */
	public void onProScannerAcquire( boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy ) 
	{
		// The temp folder is per OS: under the application data folder on Windows, and a fixed
		// preferences path on macOS.
		String tempdirOS = null;
		if( !UITools.isMac() )
			tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
		else
			tempdirOS = "/Library/Preferences/Taltalor/ProScanner/";
		
		// Final copy for use in the lambda and the thread below
		final String tempdir = tempdirOS;
		
		// A false result from getProScannerTempFiles stops the acquisition before any plan or
		// dialog is involved.
		if(getProScannerTempFiles(tempdir, true) == false)
			return;
		m_bCalledByPmBridge = bCalledByPmBridge;
		// The plan type follows the mode: useStudy true asks for getPlanForImageType(3, 1), false
		// for (3, 2).
		int planType = (useStudy == true ? 1 : 2);
		CImagingPlan cimagingPlan = getPlanForImageType(3, planType);
		
		Frame frame = m_MainFrame;
		CStudy cstudy = null;
		if(cimagingPlan != null)
			cstudy = getStudyForImagingPlan(cimagingPlan);
		// The selection dialog appears only in study mode when the plan yielded no study.
		if( useStudy == true && cstudy == null ) {
			boolean siteSelectionEnabled = false;
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, siteSelectionEnabled, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;
			if( studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, true, getTemplates) == true) {
				studySelectionDlg.setVisible(true);
				if(studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else {
					// A return value of 3 switches to the non-study path with no study; any other
					// non-OK result aborts. If fill fails, study mode continues with a null study.
					if( studySelectionDlg.getReturnValue() != 3 )
						return;
					cstudy = null;
					useStudy = false;
				}
			}
		}
		if(useStudy == true) {
			enterWindowedModeIfOnMac();
			final CStudy fcstudy = cstudy;
			// Deferred with invokeLater, so this method returns before the capture dialog opens;
			// the Mac windowed mode is left again once capture is over.
			SwingUtilities.invokeLater(() -> {
				LinkedList<CDecodedImage> images = captureProScanner(fcstudy, cimagingPlan, tempdir);
				enterFullScreenModeIfOnMac();
				m_ImgContext.addImages(images, m_ImagingProxy);
				if( fcstudy != null )
					m_ImgContext.addCStudy(fcstudy);
				m_ImgContext.sortData();
				setOverviewImages(false);
				notifyImageLoadListeners();
				if(fcstudy != null)
					setStudyLayout(fcstudy);
			});
		}
		else {
			// Non-study path: the external scanner runs as a separate process and writes files
			// that readProScannerFiles later imports.
			m_OverviewPanel.clearSelection();
			m_bCalledByPmBridge = bCalledByPmBridge;
			
			boolean autoImport = true;

			m_proscannerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int nPersonID = m_CPatient.getPersonID();

						// The patient's previous list file is removed first, so stale results are
						// not imported. For person 57 that is tempdir +
						// "_pm_proscanner_files_57.txt".
						File f = new File(tempdir + "_pm_proscanner_files_" + nPersonID + ".txt");
						f.delete();
						
						LinkedList<String> args = new LinkedList<String>();
						
						// Quality and format come from settings 223 and 222, each defaulting to 0.
						// The quality is passed only when the format is 1.
						int nQuality = RxSettings.getGN(223, 0);
						int nFormat = RxSettings.getGN(222, 0);
						File workFolderFile = null;
						String workFolderName = "";
						
						if(!UITools.isMac())
						{
							// The Windows work folder comes from local setting 3112, then the
							// installation location, then the current working directory.
							workFolderName = CLocalSettings.getStringVal(3112, true);
							
							if(workFolderName == null || workFolderName.isEmpty())
							{
								workFolderName = ProScannerProcessLauncher.getProScannerInstallationLocationWin();
								if(workFolderName == null || workFolderName.isEmpty())
									workFolderName = System.getProperty("user.dir");
							}
							workFolderFile = new File(workFolderName);
							args.add(workFolderName + "\\ProScannerApp.exe");
							// For person 57 with format 1 and quality 80, Windows gets "-p:57
							// -q:80". macOS gets "57", the literal "-Jpeg " and "80" as separate
							// arguments.
							args.add("-p:" + Integer.toString(nPersonID));
							if (nFormat == 1)
								args.add("-q:" + Integer.toString(nQuality));
						}
						else
						{
							workFolderName = "/Applications/Taltalor/ProScanner";
							workFolderFile = new File(workFolderName);
							args.add(workFolderName + "/ProScannerOSX.app/Contents/MacOS/ProScannerOSX");
							args.add(Integer.toString(nPersonID));
							if (nFormat == 1) {
								args.add("-Jpeg ");
								args.add(Integer.toString(nQuality));
							}
						}
						// The process starts in the work folder, and only the worker thread blocks
						// on waitFor.
						m_PROScannerProcess = new ProcessBuilder(args).directory(workFolderFile).start();
						RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:starting scanner process");
						m_PROScannerProcess.waitFor();
						RxLogWriter.LOG.debug("XRayModule:onProScannerAcquire:scanner process ended");

					    // Copy any pending process output to stdout
						int blen = m_PROScannerProcess.getInputStream().available();
						if( blen > 0 ) {
							byte buf[] = new byte[blen];
							m_PROScannerProcess.getInputStream().read(buf);
							System.out.write(buf);
						}
						blen = m_PROScannerProcess.getErrorStream().available();
						if( blen > 0 ) {
							byte buf[] = new byte[blen];
							m_PROScannerProcess.getErrorStream().read(buf);
							System.out.write(buf);
						}
					} catch (Throwable e) {
						// The error dialog is shown from the worker thread, and the finally block
						// clears m_ProScanning on every exit path.
						RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
						RxLogWriter.LOG.catching(e);
						JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), 
													  ResImg.T_PROSCANNER_ERROR, JOptionPane.ERROR_MESSAGE);
						return;
					} finally
					{
						m_ProScanning = false;
					}
				}
	
			});
			
			// The wait cursor and flag are set before start(), because the worker's finally block
			// may reset the flag at any point after it.
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_ProScanning = true;
			enterWindowedModeIfOnMac();
			m_proscannerThread.start();

			// If the worker has already finished and no process was recorded, the cursor and
			// screen mode are restored without showing the scanning dialog.
			if( m_proscannerThread.isAlive()
					|| m_PROScannerProcess != null ) {
				
				// Created on the FX thread, so the dialog field is assigned asynchronously.
				Platform.runLater( () -> {
					m_ProScannerFxDialog = FxTools.showFxOptionDialog(m_App.getPrimaryStage(), ResImg.L_PRO_SCANNING_STARTED, ResImg.MSG_PRO_SCANNING_STARTED, true);
				});
			} else {
				m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				enterFullScreenModeIfOnMac();
				return;
			}

			try {
				// Blocks the calling thread until the worker ends; an interruption is ignored and
				// the method goes on.
				m_proscannerThread.join();
			} catch (InterruptedException e1) {
			}

			// Check if ProScanner has ended
			while(true) {
				// The scanner process could not be started
				if( m_PROScannerProcess == null )
					break;
				// exitValue throws while the process is still running, leaving ret null. The loop
				// then sleeps 200 ms and polls again, and ends once an exit code is available or
				// no process was ever started.
				Integer ret = null;
				try {
					ret = m_PROScannerProcess.exitValue();
				}
				catch(Exception ex)
				{
					//ignore
				}
				if( ret != null ) 
					break;

				try{
					Thread.sleep(200);	
				}catch(InterruptedException e1){ 	
				}

			}

			// The scanning dialog is closed with a false result on the FX thread.
			Platform.runLater( () -> {
				m_ProScannerFxDialog.setResult(false);
				m_ProScannerFxDialog.hide();
			});

			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_ProScanning = false;
			// The Swing timer fires once on the event thread after 1000 ms; stopping it inside the
			// handler keeps it from repeating before the files are read.
			oneShotTimer = new Timer(1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					oneShotTimer.stop();
					readProScannerFiles();
				}
			});
			oneShotTimer.start();
			enterFullScreenModeIfOnMac();
		}
	}
    
	/**
	 * Locates the per-patient list file, reads its first line, deletes it, then always calls the
	 * fetch step, with a null list when no file was found.
	 */
	private void readProScannerFiles() {
        String tempdir, tempdirOS = null;
        // Both folder strings end with a separator, so the list file name can be appended
        // directly; only the non-Mac branch depends on the application data folder.
        if (!UITools.isMac()) {
            tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
        } else {
            tempdirOS ="/Library/Preferences/Taltalor/ProScanner/";
        }
        tempdir = tempdirOS;
        int nPersonID = m_CPatient.getPersonID();
        String fileNames = null;
        // Example: person ID 1234 gives a list file name ending in "_1234.txt" in that folder.
        String scannedInfoFile ="_pm_proscanner_files_" + nPersonID + ".txt";
        String path = tempdir + scannedInfoFile;
        File f = new File(path);
        // A missing or zero-length file leaves fileNames null, which the fetch step treats as a
        // request to scan the auto import directory.
        if ((f.exists()) && (f.length() > 0)) {
            try {
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                // Only the first line is read, so the whole list must sit on one line: the folder
                // first, then the image names, all separated by semicolons.
                fileNames = br.readLine();
                try {
                    br.close();
                    fr.close();
                } catch (Exception e) {
                }
            } catch (FileNotFoundException e) {
                RxLogWriter.LOG.catching(e);
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
            // The list file is deleted even when reading it failed, so the same list is not picked
            // up again on the next call.
            f.delete();
        } else {
            RxLogWriter.LOG.debug("XRayModule::readProScannerFiles:no file list from scanner process");
        }
        
        boolean autoImport=true;
        int nFormat = RxSettings.getGN(222, 0);
        boolean isDicomOutput = false;
        int nCompressMode = 0;
        
        // DICOM output is selected only when setting 222 equals 4; the compression settings are
        // read only in that case.
        if (nFormat == 4) {
            isDicomOutput = true;
            int losslessCompress = RxSettings.getGN(195, 0);
            int lsCompress = RxSettings.getGN(196, 0);
            
            // nCompressMode becomes 195 only when the value read for key 195 is positive; in every
            // other case it stays 0.
            if (losslessCompress > 0 || lsCompress > 0) {
                if (losslessCompress > 0)
                    nCompressMode = 195;
            }
        }
        // Any exception from the fetch step is only logged at debug level, so an import failure
        // never reaches the caller.
        try {
            fetchProScannerFiles(fileNames, true, isDicomOutput, nCompressMode);
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
        }
    }
    
	/**
	 * fileNames is either null, a single file path without ';', or "folder;name1;name2;...";
	 * importImage receives the DICOM flag and compression mode unchanged for every file.
	 */
	private void fetchProScannerFiles(String fileNames, boolean autoImport, boolean isDicomOutput, int nCompressMode) throws Exception {
        // A nonzero value of local setting 86 (default 1) turns the import dialog on; the progress
        // monitor is used only when it is off.
        boolean showImportDialog = CLocalSettings.getIntVal(86, 1) == 0 ? false : true;
        final boolean NOT_TWAIN_IMPORT=false;

        // With autoImport true this branch is always taken; the else branch is reached only for a
        // null list with autoImport false.
        if (fileNames!=null || autoImport) {
            boolean isDicom;
            boolean result;
            boolean dicomfullEnabled=false;

            File file ;
            String strTxtFile="";
            int defaultType=-1;

            dicomfullEnabled=m_App.isFeatureLicensed(108);
            LinkedList<ImageParam> ImageParams;
            
            boolean fromAuto=false;
            String errordir = CLocalSettings.getStringVal(82, "");
            String indir = CLocalSettings.getStringVal(81, "");
            // The auto import list is built in the same format the scanner writes: a directory /in
            // holding a.jpg and b.jpg gives "<canonical /in>;a.jpg;b.jpg;". Subdirectories are
            // skipped.
            if (fileNames==null && autoImport) {
                // Get list of files from auto import dir
                fromAuto=true;
                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'"+indir+"'");
                if (indir!=null && indir.trim().length()>=1) {
                    try {
                        File dir = new File(indir);
                        String[] children = dir.list();
                        for (String child:children) {
                            String cn=dir.getCanonicalPath()+"/"+child;
                            File childfile = new File(cn);
                            if (childfile.isFile()) {
                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import:"+cn);
                                if (fileNames==null) fileNames = dir.getCanonicalPath()+";";
                                fileNames = fileNames+child+";";
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import failed");
                        RxLogWriter.LOG.catching(e);
                        // Any failure while listing discards the partial list, so nothing from the
                        // import directory is imported on this call.
                        fileNames=null;
                    }
                } else {
                    RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
                }
            }

            // The monitor starts with a maximum of 1, which is replaced by the image count once
            // the list has been parsed.
            ProgressMonitor m_Monitor = null;
            if (!showImportDialog) {
                m_Monitor = new ProgressMonitor(XRayModule.this, ResBase.MSG_PROCESSING_IMAGES_FROM_PROSCANNER, ResBase.MSG_INSERTING_IMAGES_TO_DB + " (0/0)         ", 1, 1);
            }
            // A string without ';' is taken as one file path and imported with type -1, no
            // parameter list and the dialog flag set to true; a null list imports nothing, but
            // listeners are still notified below.
            if (fileNames == null || fileNames.contains(";") == false) {
                if (fileNames != null) {
                    isDicom = false;
                    importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1, true, true, false, dicomfullEnabled, null, null, isDicomOutput, nCompressMode, false, null);
                }
            } else {
                // first token is the folder, the rest are image file names
                StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
                // A string such as ";" yields no tokens, and the method returns at once, before
                // listeners are notified.
                if (tokenizer.hasMoreTokens() == false) {
                    return;
                }
                String folder = tokenizer.nextToken();
                // Counting after the folder token gives the number of image names; StringTokenizer
                // skips empty tokens, so "/in;a.jpg;b.jpg;" gives folder "/in" and 2 images.
                int images = tokenizer.countTokens();
                int curimage = 1;
                if (!showImportDialog) {
                    m_Monitor.setMaximum(images);
                    // Zero delays make the monitor pop up immediately instead of waiting to
                    // estimate the duration.
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);
                }
                while (tokenizer.hasMoreTokens()) {
                    if (!showImportDialog) {
                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:image:"+curimage+":"+images);
                        m_Monitor.setNote(ResBase.MSG_INSERTING_IMAGES_TO_DB + " (" + curimage + "/" + images + ")");
                        // Progress is set before each import, so with 2 images the bar reads 0
                        // then 1, while the note reads (1/2) then (2/2).
                        m_Monitor.setProgress(curimage - 1);
                        curimage++;
                    }
                    String nameImage = tokenizer.nextToken();
                    file = new File(folder + "/" + nameImage);
                    // A listed file that is missing is only logged; it is neither imported,
                    // deleted nor moved.
                    if (!file.exists()) {
                        RxLogWriter.LOG.info("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    }
                    else {
                        defaultType = CLocalSettings.getIntVal(87, 2);
                        String scanner=null;
                        // Without a sidecar file, scanner stays null, resolution stays -1 and the
                        // parameter list stays empty.
                        double resolution = -1;
                        defaultType = 3;
                        double scale=0;
                        ImageParam param;
                        int nRes=1;
                        int nNumber;
                        ImageParams = new LinkedList<ImageParam>();
                        // The sidecar has the image name plus ".txt" in the same folder and is
                        // read as Java properties, using the keys PN, SIZE, RFID and RES.
                        File paramFile = new File(folder + "/" + nameImage + ".txt");
                        if (paramFile.exists()) {
                            Properties p = new Properties();
                            FileInputStream stream = new FileInputStream(paramFile);
                            p.load(stream);
                            scanner = p.getProperty("PN");
                            String size = p.getProperty("SIZE");
                            String RFID = p.getProperty("RFID");
                            String res = p.getProperty("RES");
                            scale=0;
                            nRes=1;

                            try {
                                // RES 0 gives resolution 64, any other integer gives 35, and scale
                                // is resolution times 1e-6, for example 64 gives 0.000064. A
                                // missing or non-numeric RES throws NumberFormatException, which
                                // is ignored, leaving resolution -1 and scale 0.
                                nRes=Integer.parseInt(res);
                                if (nRes==0) resolution=64;
                                else         resolution=35;

                                scale=resolution*0.000001;
                            } catch (NumberFormatException nfe) {
                            }

                            RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size+"/RFID:"+RFID+"/devicePN:"+scanner+":resolution:"+resolution);
                            stream.close();

                            // Four parameters are added in a fixed order: number 9999 with no
                            // value, 19 holding RFID, 151 holding PN and 20 holding the scale.
                            param = new ImageParam();
                            nNumber=9999;
                            param.setParamNumber(nNumber);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=19;
                            param.setParamNumber(nNumber);
                            param.setStringValue(RFID);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=151;
                            param.setParamNumber(nNumber);
                            param.setStringValue(scanner);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=20;
                            param.setParamNumber(nNumber);
                            param.setDoubleValue(scale);
                            ImageParams.add(param);
                        }

                        isDicom = false;
                        result=false;
                        // An exception from importImage counts as a failed import, so the loop
                        // goes on with the next file.
                        try {
                            result = importImage(ResImg.L_IMPORT, file, false, autoImport, defaultType, scanner, resolution, showImportDialog, false, dicomfullEnabled, true, ImageParams, null, isDicomOutput, nCompressMode, false, null);
                        }
                        catch(Exception e) {
                            RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
                            result=false;
                        }

                        // Only files taken from the auto import directory are moved on failure;
                        // failed files named in a scanner list stay in their folder.
                        if (fromAuto==true && result==false) {
                                // Import failed
                                if (errordir!=null && errordir.trim().length()>=1) {
                                        // Try to move failed image to error directory
                                        try {
                                                File error = new File(errordir);
                                                // The moved file keeps its own name inside the
                                                // canonical error directory, and any file already
                                                // there with that name is deleted first.
                                                String newname = error.getCanonicalPath()+File.separatorChar+file.getName();
                                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFile:moving failed import to error dir:"+newname);
                                                final File newfile = new File(newname);
                                                if(newfile.exists()) {
                                                        try {
                                                                newfile.delete();
                                                        } catch (Exception e) {
                                                        }
                                                }
                                                file.renameTo(new File(newname));
                                        } catch (Exception e) {
                                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:moving to error dir failed");
                                                RxLogWriter.LOG.catching(e);
                                        }
                                } else {
                                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
                                }
                        } else if (result) {
                            // On success both the imported image and its sidecar are deleted; if
                            // the sidecar cannot be deleted, that is only logged.
                            try {
                                //delete TEMP image
                                file.delete();
                                strTxtFile = folder + "/" + nameImage + ".txt";
                                RxLogWriter.LOG.debug("Text file: "+strTxtFile);
                                file = new File(strTxtFile);
                                if (!file.exists()) {
                                    RxLogWriter.LOG.info("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(), false);
                                } else {
                                    //delete TEMP txt.file
                                    if (!file.delete()) {
                                        RxLogWriter.LOG.debug("Could not delete proscanner text file :"+strTxtFile);
                                    }
                                }
                            } catch (Exception ex) {
                                System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:"+file.getCanonicalFile());
                                RxLogWriter.LOG.error(ex);
                            }
                        } else {
                            // the temp image is kept so that failed imports can be found
                            RxLogWriter.LOG.info("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                        }
                    }
                }
            }
            // Runs after the loop whatever the individual results were, so the views refresh even
            // when some or all imports failed.
            notifyImageLoadListeners();
            boolean resetImageFrame = false;
            setOverviewImages(false);

            // The monitor exists only when the dialog is off, so it is closed only under the same
            // condition.
            if (!showImportDialog) {
                m_Monitor.close();
            }
        } else {
            // No new files, no auto import
            RxLogWriter.LOG.debug("XRayModule::fetchProScannerFiles:No new files");
        }
    }
    
    /**
     * Overload that passes null as the second argument and forwards the remaining flags unchanged.
     */
    public void onTwainAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
        onTwainAcquire(bCalledByPmBridge, null, useStudy, allowWithoutStudy);
    }

	public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts, boolean useStudy, boolean allowWithoutStudy)
	{
		if(m_PermissionService.authorizedForTWAIN() == null) return;

		m_bCalledByPmBridge = bCalledByPmBridge;
		m_TWAINProcess = null;
		boolean showLaunchDialog;
		boolean autoImport;
		boolean waitForClose;
		boolean preferMemxfer;

		//some twain settings will call this method directly and have settings in twainSource
		if(ts != null)
		{
			int defaultVal = CLocalSettings.getIntVal(85, 1);
			showLaunchDialog = ts.getIntSetting(6, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(80, 0);
			autoImport = ts.getIntSetting(1, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(83, 0);
			waitForClose = ts.getIntSetting(4, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(84, 0);
			Integer i = ts.getIntSetting(5, defaultVal);
			TwainSettingBitField f = new TwainSettingBitField(i);
			preferMemxfer = f.getBit(1);
			useStudy = ts.getIntSetting(19, 0) !=0;

		}
		else
		{
			showLaunchDialog = CLocalSettings.getIntVal(85, 1) != 0;
			autoImport = CLocalSettings.getIntVal(80, 0) != 0;
			waitForClose = CLocalSettings.getIntVal(83, 0) != 0;
			Integer i = CLocalSettings.getIntVal(84, 0);
			TwainSettingBitField f = new TwainSettingBitField(i);
			preferMemxfer = f.getBit(1);
			useStudy = CLocalSettings.getIntVal(89, 0) !=0;

		}
		final String td = System.getProperty("java.io.tmpdir");
		final boolean bPreferMemxfer = preferMemxfer; //hint for the loader application to use MemXfer rather than FileSystem XFer
		final TwainSource twainSource = ts;
		final String fileNames = null;

		if(!getTwaintempFiles(td,autoImport,getSelectedMainFrame().isInStudyMode()))
			return;

		boolean bIsLicensed=m_App.isFeatureLicensed(20);

		//Check if we have an imaging plan
		int planType = useStudy ? 1 : 2;
		CImagingPlan cimagingPlan = getPlanForImageType(3,planType);
		CStudy cstudy = null;
		Frame frame = m_MainFrame;
		if(cimagingPlan != null && bIsLicensed == true)
			cstudy = this.getStudyForImagingPlan(cimagingPlan);

		//as no cimagingplan exists for the selected usage and imagetype AND current selection config directs otherwise ask the user to select a study/template
		if(useStudy && cstudy == null && bIsLicensed == true)
		{
			boolean siteSelectionEnabled = false;
			//call selection dialog also if no usable study exists but user selected used selected study strategy
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;

			if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext,getStudies,getTemplates))
			{
				studySelectionDlg.setVisible(true);
				if(studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() == 3){
					cstudy = null;
					useStudy = false;
				}
				else
				{
					return;
				}
			}
		}
		
		if(useStudy && bIsLicensed == true)
		{
			// we have a study or template plan - add the imported/loaded image to this study 
			LinkedList<CDecodedImage> images = captureTWAINStudy(cstudy, cimagingPlan, td, ts);
			m_ImgContext.addImages(images, m_ImagingProxy);
			if(cstudy != null)
				m_ImgContext.addCStudy(cstudy);

			m_ImgContext.sortData();
			setOverviewImages(false);
			notifyImageLoadListeners();
			setStudyLayout(cstudy);
			return;
		}

		m_scannerThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String fileNames = null;
					String lpo = System.getProperty("java.library.path");
					String cp = System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());

					for (int i = 0; i < lpo.length(); ++i)
					{
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}

					lpo = sb.toString();
					File f = new File(td + "twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
					String urlstring = location.toString();
					boolean webstart= false;
					if (urlstring.toLowerCase().startsWith("http")){
						RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", filename);
						File local = new File(System.getProperty("java.io.tmpdir") + filename);
						//check if there are dlls, too
						File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
						
						filename = local.getAbsolutePath();
						if (!local.exists() || !local2.exists() || !local3.exists()){
							RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:"+urlstring);
							FileTransfer tf= new FileTransfer();
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
							
							
						}
						webstart=true;
					}

					String tempdir  = System.getProperty("java.io.tmpdir");
					String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
					if(jvmCmd == null)
						jvmCmd = "java";

					List<String> cmdList = new ArrayList<String>();
					int nPersonID = m_CPatient.getPersonID();

					if(webstart){
						String[] temps = {"cmd","/C","cd",tempdir,"&"};
						Collections.addAll(cmdList, temps);
					}

					cmdList.add(jvmCmd);
					cmdList.add("-Xss10m");
					cmdList.add("-Xmx300m");
					cmdList.add("-jar");
					cmdList.add("TwainLoader.jar");
					cmdList.add("waitforclose="+waitForClose);
					cmdList.add("prefermemxfer="+bPreferMemxfer);
					cmdList.add("patid="+nPersonID);

					if (twainSource != null)
					{
						cmdList.add("setsource="+twainSource.getManufacturer().trim()+","+twainSource.getProductFamily().trim()+","+twainSource.getProductName().trim());
					}
					String[] cmdArray = cmdList.toArray(new String[0]);

					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:starting scanner process");
					RxLogWriter.LOG.debug(Arrays.toString(cmdArray));


					ImageParamDlg.m_exposureTwain.startCapture();
					m_TWAINProcess = Runtime.getRuntime().exec(cmdArray);
					m_TWAINProcess.waitFor();
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:scanner process ended");

					ImageParamDlg.m_exposureTwain.stopCapture();

					int blen = m_TWAINProcess.getInputStream().available();

					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}

					blen = m_TWAINProcess.getErrorStream().available();

					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}

					f = new File(td + "twainfiles.txt");

					if (f.exists() && f.length() > 0)
					{
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);

						fileNames = br.readLine();
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:fileNames:"+fileNames);

						try
						{
							br.close();
							fr.close();
						}
						catch (Exception ex)
						{
						}


						f.delete();
					}
					else
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no file list from scanner process");

					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}

					fetchTWAINFiles(fileNames, autoImport, twainSource, getSelectedMainFrame().isInStudyMode());
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.error("TWAIN/Failed to aquire images", e);

					RxLogWriter.LOG.catching(e);

					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);

				}
				finally
				{
					ImageParamDlg.m_exposureTwain.stopCapture();

					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		//modal JDialog; hideButtons removes its buttons so the user cannot close it
		final JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);

		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());

		m_TWAINScanning = true;
		m_bTwainProcess = true;

		if (showLaunchDialog)
		{
			m_scannerThread.start();
			m_ScannerDialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent ce) {
					SwingUtilities.invokeLater(() -> {
						JDialog dialog = (JDialog) ce.getSource();
						dialog.setAlwaysOnTop(false);
					});
					ImageParamDlg.m_exposureTwain.m_vcs.addVetoableChangeListener("waitMsg",  new VetoableChangeListener() {
						public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
							try{
								RxLogWriter.LOG.debug("Received a change message: "+ImageParamDlg.m_exposureTwain.m_pmiiConnectionStatusLongText);
								m_ScannerOption.setMessage(ImageParamDlg.m_exposureTwain.m_pmiiConnectionStatusLongText);
								if (m_ScannerDialog!=null){
									hideButtons(m_ScannerDialog.getContentPane());
								}
							}
							catch(Exception ex){
								RxLogWriter.LOG.catching(ex);
							}
						};
					});
				}
			});
			m_ScannerDialog.setVisible(true);

		} else
		{
			m_scannerThread.start();
		}

		//in case the process execution has failed
		if (!m_scannerThread.isAlive() && m_TWAINProcess == null)
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess = false;
			return;
		}

		if (!showLaunchDialog)
		{
			Integer ret;

			for (; ; )
			{
				ret = null;

				try
				{
					ret = m_TWAINProcess.exitValue();
				} catch (Exception ex)
				{
				}


				if (ret != null)
				{
					if (m_bCalledByPmBridge)
					{
						try
						{
							m_scannerThread.join();
						} catch (InterruptedException e)
						{
						}

					}

					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					break;
				}

				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
				}
			}
		} else
		{
			Integer ret = null;

			try
			{
				ret = m_TWAINProcess.exitValue();
			} catch (Exception ex)
			{
			}

			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			if (ret == null)
			{
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Scanner Process still running");
				int i = JOptionPane.showConfirmDialog(XRayModule.this.m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (i == JOptionPane.OK_OPTION)
				{
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Killing scanner process");

					final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);

					Thread destroyThread = new Thread(new Runnable()
					{
						public void run()
						{
							int i = 1;
							Integer ret = null;
							do
							{
								m_TWAINProcess.destroy();
								ret = null;

								try
								{
									ret = m_TWAINProcess.exitValue();
									RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
								} catch (Exception ex)
								{
								}

								//increase progress always 5%
								i += 5;
								m_Monitor.setProgress(i);

								if (ret == null)
								{
									try
									{
										Thread.sleep(500);
									} catch (InterruptedException e)
									{
									}
								}
							} while (i < 100 && ret == null);

							m_Monitor.close();
						}
					});

					destroyThread.run();
				}
			}

			if (m_bCalledByPmBridge)
			{
				try
				{
					m_scannerThread.join();
				} catch (InterruptedException e)
				{
				}

			}

			m_bTwainProcess = false;
		}

		m_TWAINScanning = false;
	}

	/**
	 * Prepares the temp files for a TWAIN scanner import.
	 */
	public boolean getTwaintempFiles(String td, boolean autoImport,
			boolean bStudyIsOpen) {
		boolean rv = this.getScannerTempFiles(true,td, autoImport,bStudyIsOpen);
		return rv;
	}


	/**
	 * Prepares the temp files for a non-TWAIN scanner import.
	 */
	public boolean getProScannerTempFiles(String td, boolean autoImport) {
		boolean bStudyIsOpen=false;
		boolean rv = this.getScannerTempFiles(false,td, autoImport,bStudyIsOpen);
		return rv;
	}

	/**
	 * Stores the owner frame and workstation, then builds and shows a TwainSettingsDlg from the
	 * main frame, the given owner and source component, the m_BaseProxy field and the stored
	 * workstation.
	 */
	public void setSettings(Frame owner,
			Component source,
			Device clientWorkstation, IBaseProxy baseProxy)
	{
		m_Owner = owner;
		m_ClientWS = clientWorkstation;

		// The fields are assigned first because the dialog is built from m_ClientWS.
		final TwainSettingsDlg ts = new TwainSettingsDlg(
				m_MainFrame,
				owner, source, m_BaseProxy, m_ClientWS);
		ts.setVisible(true);
		
	}


    /**
     * Opens the TWAIN settings dialog over the selected main frame's main panel, but only once the
     * permission service allows TWAIN use.
     */
    private void onTwainSelectSource()
    {
		// A null result from authorizedForTWAIN means no permission, so the dialog is never
		// opened.
		if (m_PermissionService.authorizedForTWAIN() == null)
			return;

    	try
    	{
    		setSettings(this.m_MainFrame,
    					getSelectedMainFrame().getMainPanel(),
    					this.m_ClientWorkstation, this.m_BaseProxy);
    	}
    	catch (Throwable e)
    	{
    		// Any Throwable, errors included, is shown to the user as an error dialog with its
    		// message instead of propagating.
    		JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
    	}
    }

	// Looks for scanner temp files left in the temp folder: imports those of the current patient,
	// or warns about those that belong to other patients.
	public boolean getScannerTempFiles(Boolean isTwain, String td, boolean bAutomatic, boolean bStudyIsOpen)
	{
		// Returns false when the current patient's files were imported or the user cancelled the
		// other-patient warning. Returns true otherwise, including when nothing is found or a
		// patient lookup fails. fileNames is the folder followed by each file name, each ending in
		// ';', e.g. 'C:/tmp;_pm_twain_12a.bmp;'.
		String fileNames = null;
        final File folder = new File(td);
        String strBegin;
        // The prefix selects which capture source's leftovers are searched; the two sources differ
        // in the suffix and skip rules below.
        if (isTwain) {
        	strBegin = "_pm_twain_";
        }
        else {
        	strBegin = "_pm_proscanner_";
        }
        LinkedList<Integer> otherIDs = new LinkedList<Integer>();
        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
        String strName = "";
        if ((tempFiles != null) && (tempFiles.size() > 0))
        {
        	boolean bCurPat = false;
        	boolean bCurPatFound = false;
        	final int nID = m_CPatient.getPersonID();
            // The prefix is extended with the current patient ID, so the contains() test separates
            // this patient's files; for patient 12, TWAIN tests for '_pm_twain_12'.
            strBegin = strBegin + Integer.toString(nID);
            if (isTwain == false) {
            	// ProScanner appends '_' after the ID, so '_pm_proscanner_12_' does not match a
            	// file of patient 123.
            	strBegin = strBegin +	"_";
            }
            // check files
            int nFilesOther = 0;
            int nFilesCur = 0;
            for(int i=0;i<tempFiles.size();i++)
            {
            	bCurPat = false;
                File file = tempFiles.get(i);
                strName = file.getName();
                // .txt sidecars, and for ProScanner also names containing _proscanner_files_ or
                // _NOPATGIVEN, are neither counted nor imported.
                if (strName.endsWith(".txt") || ((isTwain == false) && strName.contains("_proscanner_files_")) || 
                	((isTwain == false) && strName.contains("_NOPATGIVEN"))) {
                	continue;
                }
                if (strName.contains(strBegin))
                {
                	bCurPatFound = true;
                	nFilesCur++;
                	bCurPat = true;
                    if (isTwain == false)
                    {
                    	// The first match starts the list with the folder; later matches are
                    	// appended, each followed by ';'.
                    	if (nFilesCur == 1) {
                    		fileNames = td + ";" + strName;
                        }
                        else {
                        	fileNames = fileNames + strName;
                        }
                    	fileNames = fileNames + ";";
                    }
                }
                else
                {
                	nFilesOther++;
                	String strTemp = "";
                	// The other patient's ID is read from index 10 up to the next '_' at or after
                	// it; for '_pm_twain_57_x.bmp' that gives '57'. Text that Integer.decode
                	// cannot parse is ignored, so that file still counts in nFilesOther but adds
                	// no ID.
                	int nFound = strName.indexOf("_", 10);
                	if (nFound > 0)
                	{
                		strTemp = strName.substring(10, nFound);
                        try
                        {
                        	int nIDOther = Integer.decode(strTemp);
                            otherIDs.add(nIDOther);
                        }
                        catch(NumberFormatException nfe)	// could not convert
                        {
                        }
                	}
                }
                // For TWAIN the list is built here, after the match test, in the same
                // folder-first, ';'-terminated layout.
                if (isTwain)
                {
                	if (nFilesCur == 1)
                	{
                		fileNames = td + ";" + strName;
                    }
                    else if (bCurPat) {
                    	fileNames = fileNames + strName;
                    }
                	if (bCurPat) {
                		fileNames = fileNames + ";";
                	}
                }
            }
            String strMessage = new String();
            int iOption = 0;
            // Current-patient files take priority: when any exist, other patients' files are not
            // reported in this call.
            if ((bCurPatFound == true) && (nFilesCur > 0))
            {
                Object[] options = {RxText.L_OK};
                try
                {
                	if (isTwain)
                	{
                		// The localized text takes the file count; if its placeholders don't fit,
                		// a fixed two-part message is used instead.
                		strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
                	}
                	else
                	{
                		strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, nFilesCur);
                	}
                }
                catch (IllegalFormatException fmex)
                {
                	strMessage = ResBase.MSG_PREVIOUSLY_SCANNED_IMAGES + "\n" + ResBase.MSG_IMAGES_IMPORTED_NOW;
                }
                if (isTwain)
                {
                	// Only an OK button is offered, and the import below runs whatever the dialog
                	// returns.
                	iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION,
                			JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                }
                else
                {
                	iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION,
                			JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                	
                }
                boolean isDicomOutput = false;
                int nCompressMode = 0;
                // DICOM output is inferred from the last file name seen in the loop; compression
                // mode becomes 195 only when the setting read with key 195 is positive, otherwise
                // it stays 0.
                if (isTwain == false)
                {
                	if (strName.endsWith(".dcm"))
                	{
                		isDicomOutput = true;
                    	final int losslessCompress = RxSettings.getGN(195, 0);
                    	final int lsCompress = RxSettings.getGN(196, 0);
                    	if (losslessCompress > 0 || lsCompress > 0)
        				{
        					if (losslessCompress > 0)
        					{
        						nCompressMode = 195;
        					}
        				}
                	}
                }
                RxLogWriter.LOG.debug("XRayModule: Import unsaved images");
                // Import failures are logged and shown with a source-specific message; the method
                // returns false either way.
                try
                {
                	if (isTwain)
                	{
                		fetchTWAINFiles(fileNames, bAutomatic, bStudyIsOpen);
                    }
                    else
                    {
                    	fetchProScannerFiles(fileNames, bAutomatic, isDicomOutput, nCompressMode);
                    }
                	
                }catch (Throwable e) {
                	
               	if (isTwain){
               		RxLogWriter.LOG.info("TWAIN/Failed to aquire images", e);
                   	RxLogWriter.LOG.catching(e);
                   	JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);	
                } 	else {
                	RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
                   	RxLogWriter.LOG.catching(e);
                   	JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);		
                	}
                }
                return false;
            }
            else if (nFilesOther > 0)
            {
                Object[] options = {RxText.L_OK, RxText.L_CANCEL};
                // Each other-patient ID is looked up once per run of equal consecutive IDs. Each
                // match's display ID, formatted according to the setting with key 52, is appended
                // in quotes, so two patients give two quoted IDs separated by spaces.
                AbstractList<CPatient> m_PatientList = null;
                String strID;
                boolean caseSensitive = false;
                Person person = new Person();
                int lenOtherIDs = otherIDs.size();
                String strOtherExtIDs = "";
                int nPrevIDO = -1;
                for(int i=0;i<lenOtherIDs;i++)
                {
                	int nIDO = otherIDs.get(i);
                	if (nIDO != nPrevIDO)
                	{
                		nPrevIDO = nIDO;
                		person.setPersonID(nIDO);
                		try
                		{
                			// A failed lookup ends the method with true, without showing any
                			// warning.
                			m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null, m_App.getCurrentUser().getUserToken());
                		}
                		catch (Exception exx)
                		{
                			RxLogWriter.LOG.debug("Could not initialize patientlist\r\n");
                			return true;
                		}
                		final int nPat = m_PatientList.size();
                		CPatient cpatient = null;
                		strID = "";
                		int PidUsage = RxSettings.getGN(52, 0);
                		if ((nPat >= 0) && (m_PatientList != null))
                		{
                			for (int j = 0; j < nPat; j++)
                			{
                				cpatient = m_PatientList.get(j);
                				strID = cpatient.getDispID(PidUsage);
                				strOtherExtIDs += "\"" + strID + "\" ";
                			}
                		}
                	}
                }
                try
                {
                	if (isTwain)
                	{	
                		// The message takes the count of other files and the quoted ID list; if
                		// the format doesn't fit, a generic text is used.
                		strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                	}
                	else
                	{
                		strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                	}
                }
                catch (IllegalFormatException fmex)
                {
                	strMessage = ResBase.MSG_FORMAT_FAILED_PREVIOUSLY_SCANNED_IMAGES + 
                		"\n" + ResBase.MSG_YOU_MAY_CONTINUE_WITH_PATIENT;
                }
                // The warning appears only when at least one ID was parsed; OK (index 0) or
                // closing the dialog returns true, and Cancel (index 1) returns false.
                if (lenOtherIDs > 0)
                {
                	new JOptionPane();
                	if (isTwain)
                	{
                		iOption = JOptionPane.showOptionDialog(null, strMessage,
	               				ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION,
	                   				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                	}
                	else
                	{
                		iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_PROSCANNER,
	               				JOptionPane.DEFAULT_OPTION,	JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                	}
                	// second option (cancel) chosen
                	if (iOption == 1)
                	{
                		return false;
                	}
        			return true;
                }
            }
        }
		// Reached when there were no files, only skipped files, or other-patient files without
		// parseable IDs.
		return true;
	}

    /**
     * Hides every JButton under the container at any depth; since JButton is itself a Container,
     * its children are visited too.
     */
    private void hideButtons(Container container)
    {
    	int c  = container.getComponentCount();
    	for (  int i = 0; i < c; i++ )
    	{
    		Component com = container.getComponent( i );
    		if (com instanceof JButton) com.setVisible(false);
    		if (com instanceof Container) hideButtons((Container) com);
    	}
    }

	/**
	 * Imports without a TWAIN source, so folders and defaults come only from local settings.
	 */
	private void fetchTWAINFiles(java.lang.String fileNames, boolean bAutoImport, boolean bStudyOpen) throws Exception
	{
		fetchTWAINFiles(fileNames, bAutoImport, null, bStudyOpen);
	}
	
	/**
	 * Takes a 'folder;name;name;' list, a single path without ';', or, when fileNames is null
	 * during auto import, the files of the configured input folder. Each file goes through
	 * importImage and is then deleted with its .txt sidecar on success, or moved to the error
	 * folder when an auto-import fails. The collected images go to setCapturedImages at the end.
	 */
	private void fetchTWAINFiles(java.lang.String fileNames, boolean bAutoImport, TwainSource ts, boolean bStudyOpen)
	throws Exception
	{
		// check if auto import
		boolean showImportDialog = true;
		// Whether the per-image import dialog appears comes from local setting 86 (default 1),
		// which source setting 7 overrides when a source is given; any nonzero value shows it.
		if(ts == null)
			showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
		else {
			int defaultVal = CLocalSettings.getIntVal(86, 1) ;
			showImportDialog = ts.getIntSetting(7, defaultVal).intValue() != 0;
		}

		LinkedList<CDecodedImage> capturedImages = new LinkedList<>();

		// user canceled twain (or currently nothing is scanned during auto import!)
		if(fileNames == null && !bAutoImport)
		{
			// With nothing to import and no auto import, nothing else runs, not even the capture
			// notification.
			RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:No new files");
		} else {

			final boolean bDicomFullEnabled = m_App.isFeatureLicensed(108);

			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");

			// A TWAIN source's own input and error folders take precedence over the local
			// settings.
			if(ts != null) {
				indir = ts.getStringSetting(2, indir);
				errordir = ts.getStringSetting(3, errordir);
			}
			boolean bFromAuto = false;

			if(fileNames == null && bAutoImport)
			{
				// auto import, check dir and file(s) in it
				bFromAuto = true;
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + indir + "'");

				// A blank input folder disables auto import: fileNames stays null and nothing is
				// imported.
				if (indir != null && indir.trim().length() >= 1)
				{
					try
					{
						File dir = new File(indir);

						// list() returns null if indir is not a readable directory; the loop then
						// throws, and the catch clears fileNames.
						String[] children = dir.list();
						for(String child : children)
						{
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);

							// Only regular files are taken, and the first one adds the folder
							// entry, so three files give 'dir;a;b;c;'.
							if(childfile.isFile())
							{
								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import:" + cn);
								if(fileNames == null)
									fileNames = dir.getCanonicalPath() + ";";
								fileNames = fileNames + child + ";";
							}
						}
					} catch(Exception e)
					{
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import failed");
							RxLogWriter.LOG.catching(e);
							fileNames = null; // ensure that we do not do any harm
					}
				} else
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
			}

			// prepare for auto import in case of no user interaction
			ProgressMonitor monitor = null;
			// Without per-image dialogs, a progress monitor is shown instead; its range starts at
			// 1..1 and is widened once the count is known.
			if(showImportDialog == false)
				monitor = new ProgressMonitor(this, ResBase.MSG_PROCESSING_IMAGES_FROM_TWAIN,
						ResBase.MSG_INSERTING_IMAGES_TO_DB + " (0/0)         ", 1, 1);

			if(fileNames != null && fileNames.contains(";") == true) // filenames saved into temp is not empty
			{
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				// A value made only of ';' characters yields no tokens, so the method returns
				// without notifying listeners.
				if (tokenizer.hasMoreTokens() == false)
					return;
				String folder = tokenizer.nextToken();
				// countTokens runs after the folder token is taken, so it is the image count;
				// 'C:/t;a.bmp;b.bmp;' gives 2.
				int images = tokenizer.countTokens();
				int curimage = 1;

				if(showImportDialog == false)
				{
					monitor.setMaximum(images);
					monitor.setMillisToDecideToPopup(0);
					monitor.setMillisToPopup(0);
					monitor.setProgress(1);
				}

				while(tokenizer.hasMoreTokens())
				{
					if(showImportDialog == false)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
						monitor.setNote(ResBase.MSG_INSERTING_IMAGES_TO_DB + " ("+curimage+"/"+images+")");
						// Progress counts the images already done: 0 before the first import, 1
						// before the second.
						monitor.setProgress(curimage-1);
						curimage++;
					}

					String name = tokenizer.nextToken();
					File file = new File(folder + "/" + name);
					// Missing files are logged and skipped; they are neither moved nor deleted.
					if (file.exists() == false)
					{
						RxLogWriter.LOG.info("File from scanner does not exist\n"
								+ file.getCanonicalPath(), false);
						continue;
					}
					// The default type comes from local setting 87 (default 2) or source setting 8
					// and is then incremented, so the default 2 becomes 3 unless the sidecar
					// overrides it.
					int defaultType = CLocalSettings.getIntVal(87, 2);

					if(ts != null) {
						defaultType = ts.getIntSetting(8, defaultType);
					}
					defaultType++;
					
					String scanner = null;
					double resolution = -1d;
					File paramFile = new File(folder + "/" + name + ".txt");

					// The optional sidecar '<name>.txt' supplies device, resolution and image
					// type; without it, scanner stays null, resolution stays -1 and the default
					// type is kept.
					if (paramFile.exists())
					{
						Properties p = new Properties();
						FileInputStream stream = new FileInputStream(paramFile);

						p.load(stream);

						scanner = p.getProperty("Device");
						String res = p.getProperty("Resolution");
						try
						{
							resolution = Double.parseDouble(res);
						}
						catch (NumberFormatException e) {}

						String types = p.getProperty("Imagetype");
						int type = 0;
						try {
							type = Integer.parseInt(types);
						} catch (NumberFormatException e) {}
						// Imagetype 0x01 maps to type 3, 0x10 to 1 and 0x20 to 2; any other value,
						// including an unparsable one left at 0, keeps the default.
						switch(type)
						{
						case 0x01:
							defaultType = 3;
							break;
						case 0x10:
							defaultType = 1;
							break;
						case 0x20:
							defaultType = 2;
							break;
						default:
							break;
						}
						RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:param file:type:"+defaultType+"/"+type+":device:"+scanner+":resolution:"+resolution);
						stream.close();

					}
					// check configured output format for the image type
					boolean isDicom = false;
					boolean bOutputAsDicom = false;
					int nFormat = 0;
					// The configured output format is read per type; types outside 1 to 3 leave
					// nFormat at 0. Only format 4 selects DICOM output, with the same compression
					// rule as the ProScanner path.
					switch (defaultType)
					{
					case 1:
						nFormat = RxSettings.getGN(112, 0);
						break;
					case 2:
						nFormat = RxSettings.getGN(127, 0);
						break;
					case 3:
						nFormat = RxSettings.getGN(262, 0);
						break;
					}
					int nCompressMode = 0;
					if (nFormat == 4)
					{
						bOutputAsDicom = true;
				    	final int losslessCompress = RxSettings.getGN(195, 0);
				    	final int lsCompress = RxSettings.getGN(196, 0);
				    	if (losslessCompress> 0 || lsCompress > 0)
						{
							if (losslessCompress> 0)
							{
								nCompressMode = 195;
							}
						}
					}

					boolean result = false;

					try
					{
						// Exceptions from importImage count as a failed import, so the remaining
						// files are still processed.
						result = importImage(ResImg.L_IMPORT, file, false, bAutoImport,
							defaultType, scanner, resolution, showImportDialog, true, bDicomFullEnabled,
							false, null, ts,
							bOutputAsDicom, nCompressMode, bStudyOpen, capturedImages);
					} catch (Exception e) {
						RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
						result = false;
					}

					// check if returned failed and autoimport
					if(bFromAuto && result == false)
					{
						if (errordir != null && errordir.trim().length() >= 1)
						{
							try
							{
								File error = new File(errordir);
								String newname = error.getCanonicalPath() +
									File.separatorChar + file.getName();

								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving failed import to error dir:"+newname);

								// remove target file if exists
								File newfile = new File(newname);
								// An existing file of the same name in the error folder is deleted
								// first, so the rename can take its place.
								if(newfile.exists())
								{
									try {
										newfile.delete();
									} catch(Exception e) {}
								}

								file.renameTo(new File(newname));
							} catch(Exception e)
							{
								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving to error dir failed");
								RxLogWriter.LOG.catching(e);
							}
						}
						else
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
					} else if (result)
					{
						try
						{
							// On success the image is deleted and then its sidecar; a missing or
							// undeletable sidecar just moves on to the next file.
							file.delete();
							String strTxtFile = folder + "/" + name + ".txt"; 
							RxLogWriter.LOG.debug("Text file: " + strTxtFile);
							file = new File(strTxtFile);
							if (file.exists() == false) {
								RxLogWriter.LOG.info("Text file from scanner in temp folder does not exist\n"
										+ file.getCanonicalPath(), false);
								continue;	
							}
							if (file.delete() == false) {
								RxLogWriter.LOG.debug("Could not delete TWAIN text file :" + strTxtFile);									
								continue;
							}							
						} catch (Exception ex) {
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
							RxLogWriter.LOG.error(ex);
						}
					} else {
						RxLogWriter.LOG.info("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");		
					}

				}
			}
			else if (fileNames != null) {	// must be just single instance
				// A value without ';' is taken as one file path and imported with type -1 and the
				// dialog always shown; its result decides nothing here, and nothing is added to
				// capturedImages.
				boolean isDicom = false;
				importImage(ResImg.L_IMPORT, new File(fileNames), false, bAutoImport, -1, null,
					-1d, true, true,  bDicomFullEnabled, null, ts);
			}

			CStudy cstudy = null;	// no study information
			// Images collected by the list-based imports are passed on with no study attached, and
			// then image load listeners are notified.
			setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
			notifyImageLoadListeners();

			// close do not show dialog progress monitor
			if(showImportDialog == false)
				monitor.close();
		}

	}

	/**
	 * Closes all open images before the new study is created, so the view afterwards holds only
	 * the new, empty study.
	 */
	private void onNewStudy(CStudy cstudy) {
		onCloseAll();
		if (cstudy == null) {
			StudySelectionDlg ssdCSD = new StudySelectionDlg(m_MainFrame,
					ResImg.L_SELECT_TEMPLATE, false, false);
			if (ssdCSD.fill(m_ImagingProxy, m_ImgContext, false, true)) {
				ssdCSD.setVisible(true);
				// Any non-zero return counts as a cancelled dialog and ends the method before
				// anything is stored.
				if (ssdCSD.getReturnValue() != 0 /* dlg ok */) {
					return;
				}
				cstudy = ssdCSD.getSelectedStudy();
			}
		}

		// The study is stored before it is shown; on any Throwable the exception text is appended
		// to the message and the method returns, so no view is opened for a study that was not
		// saved.
		try {
			// add study to patient
			StudyPersistenceTools.insertNewStudy(m_ImagingProxy, cstudy,
					m_CPatient, m_CUser);
		} catch (Throwable e) {
			String msgStr = ResBase.MSG_FAILED_TO_SAVE_STUDY + "\n" + e;
			JOptionPane.showMessageDialog(this, msgStr, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// An empty image list opens the freshly stored study with no images; the -1 is passed
		// through unchanged.
		AbstractList<CDecodedImage> emptyList = new LinkedList<CDecodedImage>();
		setCapturedImages(emptyList, cstudy, true, -1);
		
	}

	/**
	 * Works only when exactly one image is viewed in the selected frame; with zero or two or more
	 * images a warning is shown and nothing else happens.
	 */
	private void onPartitionImage() {
		LinkedList<CDecodedImage> imagesToExport = getSelectedMainFrame().getViewedImages(new LinkedList<CDecodedImage>());
		int imageCnt = imagesToExport.size();

		if (imageCnt != 1) {
			JOptionPane.showMessageDialog(getSelectedMainFrame().getMainPanel(),
					ResImg.E_PARTITION_OPEN_ONLY_ONE_IMAGE,
					ResBase.MSG_PARTITION_IMAGE,
					JOptionPane.WARNING_MESSAGE);
		} else {
			StudySelectionDlg ssdCSD = new StudySelectionDlg(m_MainFrame,
					ResImg.L_SELECT_TEMPLATE, false, false);
			if (ssdCSD.fill(m_ImagingProxy, m_ImgContext, false, true)) {
				
				//check  if application defines the target template
				CStudy cstudy = null;
				m_App.getLocalSettings();
				// Reads local setting 900 with fallback 0; only a positive value is matched
				// against template IDs. For example, with value 12 and a listed study whose
				// template ID is 12, that study is taken and the selection dialog is skipped.
				int val = CLocalSettings.getIntVal(900, 0);
				if (val > 0 ){ //if there is a default template defined. try to get it from list
					ArrayList<CStudy> studies = ssdCSD.getStudies();
					for (CStudy study : studies) {
						if (study.getCTemplate().getTemplateID() == val ){
							cstudy = study;
							break;
						}
					}
				} 
				if (cstudy == null)
					ssdCSD.setVisible(true);
				
				// Goes ahead when a study was preset from the setting or when the dialog returned
				// 0; otherwise the partition dialog never opens.
				if ((cstudy != null ) || (ssdCSD.getReturnValue() == 0 /* dlg ok */)) {
					
					if (cstudy == null)
						cstudy = ssdCSD.getSelectedStudy();

					PartitionDialog pd = new PartitionDialog(m_MainFrame,
							cstudy,
							imagesToExport.getFirst(), ssdCSD,
							m_CPatient, m_CUser, m_ImagingProxy,
							m_ClientWorkstation.getDeviceID(),
							m_App);
					pd.setVisible(true);

					if (pd.getReturnValue() == 0 /* dlg ok */){
						// Only images that the partition dialog reports as saved are shown, in the
						// study that dialog holds, which may differ from the one passed in.
						setCapturedImages(pd.getSavedImages(),pd.getStudy(),true, -1);//insert partitioned image
						
					}
				}
			}
		}
	}
	
	/**
	 * Only the first chosen entry is used; if it is not an existing directory, its parent folder
	 * is used, so picking a file imports everything beside it.
	 */
	public void onAutoImportImagesFromFolder(){
		String folderPath = null;
		File[] selected = UITools.openFileChooser(m_MainFrame,
				null,
				null,
				ResImg.L_IMPORT_ALL,
				RxText.L_OK, 
				false,
				true,
				true, 
				true,
				true);
		if (selected != null) {
			File file = selected[0];
			if ((!file.exists()) || (!file.isDirectory())){
				file = file.getParentFile();
			}
			folderPath = file.getAbsolutePath();
		}
		
		if (folderPath != null){
			File folder = new File(folderPath);
			// Matching is case-insensitive through Locale.ROOT lowercasing, so "SCAN.TIFF" is
			// accepted; DICOM files are not listed here.
			File[] files = folder.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									boolean match = false;
									if (name.toLowerCase(Locale.ROOT).endsWith(".tif")
											|| name.toLowerCase(Locale.ROOT).endsWith(".tiff")
											|| name.toLowerCase(Locale.ROOT).endsWith(".jpg")
											|| name.toLowerCase(Locale.ROOT).endsWith(".jpeg")
											|| name.toLowerCase(Locale.ROOT).endsWith(".png")
											|| name.toLowerCase(Locale.ROOT).endsWith(".bmp")
										
									)
										match = true;
									return match;
								}
							});
			StringBuilder failed = new StringBuilder();
			// listFiles returns null when the folder cannot be read; in that case nothing is
			// imported, refreshed or reported.
			if (files != null) {
				for (File file : files){
					// Skips directories even when their names end in an image extension.
					if (file.isFile() ){
						try{
							boolean success = importImage(ResImg.L_IMPORT, 
									file, 
									false, 
									true, 
									4, 
									null, 
									-1.0, 
									false, 
									false, 
									false,
									false, 
									null, 
									null
									);
							// Only imports that return false are named in the final message; files
							// whose import throws are logged and left out of it.
							if(!success){
								failed.append(file.getName());
								failed.append("\n");
							}
						}catch(Exception e){
							RxLogWriter.LOG.error("XRayModule: autoImportImage(): ", e);
						}
					}
				}
				// Listeners and the overview are refreshed once after the whole folder, not after
				// each file.
				notifyImageLoadListeners();
				setOverviewImages(false);
				if (failed.length() > 0 ){
					JOptionPane.showMessageDialog(m_Owner, ResBase.ERR_FAILED_TO_DECODE_IMAGE + 
							":\n" + 
							failed.toString());
				}
				
			}
		}
		

	}

	/**
	 * open the file import dialog box and import an image from file
	 */
	protected void onImportImage() {
		// A null result means import was not authorized, and the chooser is never opened.
		if (m_PermissionService.authorizedForImport() == null)
			return;

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("tif");
		filter.addExtension("tiff");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.addExtension("dcm");

		filter.setDescription("JPG, TIF, PNG & BMP Images");

		boolean bMultiSelectionEnabled = true;
		boolean bIsLoadDialog = true;
		boolean bShowImagePreview = true;
		boolean bOnlyDirectories = false;
		boolean bAcceptAllFilesFilter = true;
		File[] files = UITools.openFileChooser(m_MainFrame, filter, m_ImportFolder, null,
				null, bMultiSelectionEnabled, bIsLoadDialog,
				bShowImagePreview, bOnlyDirectories,
				bAcceptAllFilesFilter, false, -1, null,
				false, 
				UITools.PREFER_FX.NO);

		boolean isDicom = false;

		boolean dirSaved = false;

		// The licence for feature 108 is checked once and the same flag goes to every file's
		// import.
		boolean dicomfullEnabled  = m_App.isFeatureLicensed(108);

		if (files != null) {
			// The parameter dialog's apply-to-all option is offered only for multi-file
			// selections; it is switched off again after the loop so later single imports do not
			// inherit it.
			if (files.length > 1) {
				ImageParamDlg.enableApplyAll(true);
			} else {
				ImageParamDlg.enableApplyAll(false);
			}

			for (int n = 0; n < files.length; n++) {

				// A file named DICOMDIR, in any case, opens the DICOMDIR dialog instead of a plain
				// import; patients are imported only when no patient is selected, and the loop
				// then moves to the next file.
				if (files[n].getName().toLowerCase().equals("dicomdir")) {
					String clientAeTitle = CLocalSettings//
							.getDefaultClientAeTitle(// 
									m_ClientWorkstation.getDeviceID());

					boolean importPatients = m_CPatient == null;
					DicomDirDlg ddid = new DicomDirDlg(
							m_MainFrame,
							m_CUser,
							m_CPatient,
							getSelectedMainFrame(),
							m_App,
							m_ImagingProxy,
							m_ResourceProxy,
							m_BaseProxy,
							null,
							this,
							clientAeTitle,
							m_ClientWorkstation.getDeviceID(),
							false,
							importPatients,
							files[n]
					);
					ddid.setVisible(true);
					continue;
				}

				isDicom = false;

				// A name ending in "dcm" or having no dot at all is treated as DICOM: "IM0001" and
				// "x.dcm" are, "scan.jpg" is not.
				if (files[n].getName().toLowerCase().endsWith("dcm")) {
					isDicom = true;
				}

				if (files[n].getName().lastIndexOf(".") < 0) {
					isDicom = true;
				}

				// Once apply-to-all can be used, the per-image parameter dialog is suppressed for
				// the remaining files.
				boolean showDialog = true;
				if ( ImageParamDlg.isApplyAllPossible() ) {
					showDialog = false;
				}

				// After a failure the user is asked whether to go on only while files remain; any
				// answer other than Yes stops the loop.
				if (!importImage(ResImg.L_IMPORT, files[n], isDicom, false,
						-1, null, -1.0, showDialog, false, dicomfullEnabled, null)) {

					// continue with remaining images??
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(
								m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION)
							break;
					}
				} else {
					// => store import directory
					if (!dirSaved) {
						m_ImportFolder = files[n].getParentFile();
						dirSaved = true;
					}
				}
			}

			ImageParamDlg.enableApplyAll(false);
		}

		// Runs even when the chooser was cancelled and files is null.
		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
		
	}
	
	/**
	 * Adds an image without replacing a copy already in the context.
	 */
	public void addImage(CDecodedImage dcmdecimg){
		addImage(dcmdecimg, false);
	}

	/**
	 * Ignores null images, a missing context and images of another patient; m_CPatient is
	 * dereferenced here, so it must be set whenever m_ImgContext is.
	 */
	public void addImage(CDecodedImage dcmdecimg, boolean replace) {
		boolean bResetImageFrame;
		if ((dcmdecimg == null)
				|| (m_ImgContext == null)
				|| (m_CPatient.getPersonID() != dcmdecimg.getImageInfo().getPatientID()))
			return;
		// A new ID is added; a known ID is removed and re-added only when replace is true,
		// otherwise the stored copy stays, but sorting and refresh still run.
		if (m_ImgContext.findImage(dcmdecimg.getImageID()) == null) {
			m_ImgContext.addImage(dcmdecimg);
		} else if (  replace ) {
			m_ImgContext.removeImage(dcmdecimg.getImageID());
			m_ImgContext.addImage(dcmdecimg, m_App.getImagingProxy());
		} else {
			RxLogWriter.LOG.debug("don't add duplicate image="+dcmdecimg.getImageID()+" to list, but sorting, updating etc. anyway");
		}

		// viewer update
		m_ImgContext.sortData();
		this.revalidate();

		notifyImageLoadListeners();

		bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Every chosen file is imported as DICOM whatever its extension, and the parameter dialog is
	 * always requested.
	 */
	protected void onImportDicomImage() {
		if (m_PermissionService.authorizedForImport() == null)
			return;
		File[] files = UITools.openFileChooser(m_MainFrame, null, // filter
				null, // current dir
				null, // dialog title
				null,
				true, 
				true, 
				true, 
				false,
				true);

		boolean isDicom = true;
		if (files != null) {
			boolean dicomfullEnabled;
			dicomfullEnabled = m_App.isFeatureLicensed(108);
			for (int n = 0; n < files.length; n++) {

				if (!importImage(ResImg.L_IMPORT_DICOM, files[n],
						isDicom, false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {

					// continue with remaining image??
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(
								m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT_DICOM,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION)
							break;
					}
				}
			}
		}

		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	protected void onImportDicomDirImages() {
		Frame parentFrame = m_MainFrame;

		// Permission 57 is checked before import authorization; without it a warning is shown and
		// no dialog opens.
		if (!m_CUser.hasPermission(57)) {
			JOptionPane
					.showMessageDialog(
							parentFrame,
							ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
							ResImg.L_IMPORT,
							JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_PermissionService.authorizedForImport() == null)
			return;

		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());
		
		// With no patient selected, the dialog is told to import patients as well.
		boolean importPatients = m_CPatient == null;
		DicomDirDlg ddid = new DicomDirDlg(
				parentFrame,
				m_CUser,
				m_CPatient,
				getSelectedMainFrame(), 
				m_App,
				m_ImagingProxy,
				m_ResourceProxy,
				m_BaseProxy,
				null,
				this,
				clientAeTitle,
				m_ClientWorkstation.getDeviceID(),
				false,
				importPatients
		);
		ddid.setVisible(true);
		
		// The refresh runs once setVisible returns, so images the dialog added reach the overview.
		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Each viewed image is first saved through updateImage, then the DICOMDIR dialog opens in
	 * export mode with dental record services fetched from the application.
	 */
	private void onExportDicomDir() {

		if (m_PermissionService.authorizedForExport() == null)
			return;
		LinkedList<CDecodedImage> cdilist = getOpenImages(true);
		for (CDecodedImage cdi : cdilist) 
			ImagePersistenceTools.updateImage(
					m_ImagingProxy,
					cdi,
					true, 
					m_CUser,
					m_MainFrame
			);

		Frame parentFrame = m_MainFrame;
		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());
		
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
		
		
		DicomDirDlg ddid = new DicomDirDlg(
				parentFrame,
				m_CUser,
				m_CPatient,
				getSelectedMainFrame(),
				m_App,
				m_ImagingProxy,
				m_ResourceProxy,
				m_BaseProxy,
				dentalRecordServices,
				this,
				clientAeTitle,
				m_ClientWorkstation.getDeviceID(),
				true,
				false
		);
		ddid.setVisible(true);

		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Print the images of the selected image frame
	 */
	protected void onPrint() {
		// Permission 63 is checked with an authorization dialog; the user it returns, who may
		// differ from m_CUser, is passed on to the print call.
		CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(63);
		if (au == null)
			return;
		
		getSelectedMainFrame().wsPrint(m_MainFrame, 
				m_CPatient,
				m_DentalRecordServices, 
				au);
	}

	/**
	 * Edit print settings
	 */
	protected void onPrintSetup() {
		if (m_PermissionService.authorizedForPrinting() == null)
			return;

		ImgPrintSetupDlg setupDlg = null;

		setupDlg = new ImgPrintSetupDlg(
				m_MainFrame, 
				getSelectedMainFrame().getMainPanel(),
				m_ClientWorkstation,
				m_BaseProxy, 
				true
		);
		setupDlg.setVisible(true);
	}

	private void onPrintEditor(boolean dicom) {
		if (m_PermissionService.authorizedForPrinting() == null)
			return;
		// The overview panel is made visible before the print editor is built.
		if (!m_OverviewPanel.isVisible()){
			m_OverviewPanel.setVisible(true);
			revalidate();
			repaint();
		}

		m_App.setSelectedModule("Print", true);
		
		// Editor creation is queued on the Swing event thread, so it runs after the current event,
		// including the switch to the Print module, has been handled.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				ImgPrintEditor setupDlg = new ImgPrintEditor(
						m_MainFrame, 
						getSelectedMainFrame().getMainPanel(),
						m_ClientWorkstation,
						m_BaseProxy,
						m_ImagingProxy,
						m_DentalRecordServices,
						dicom,
						m_App,
						m_IntraNavigatorState,
						m_ImgContext,
						getSelectedMainFrame(),
						XRayModule.this,
						m_CPatient,
						m_CUser, 
						null,
						getSelectedMainFrame().getSTLSplitter()
				);
				// Radiological findings are added to the layout only while the radiology tab is
				// selected; the editor is then given to the module registered as "Print", which
				// must be a PrintModule, under "2D".
				if (m_OverviewPanel.isRadiologyTabSelected()) {
					setupDlg.addRadiologicalFindingsToLayout();
				}
				((PrintModule)m_App.getModuleTable().get("Print")).setPrintEditor(setupDlg, "2D");
			}
		});
	}

	private void onDicomStorage() {
		// Only the result is checked for null; the storage call below uses the m_StorageAE field.
		if (getStorageAE(this) == null)
			return;
		
		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());

		getSelectedMainFrame().dicomStorage(m_App, m_StorageAE, clientAeTitle, m_CPatient);
		
	}

	private void onLaunchApp(LaunchTarget launchTarget, boolean launchWebApp) {
		if (m_PermissionService.authorizedForExport() == null)
			return;
		
						
		m_LaunchTarget=launchTarget;
		// With no target passed, the default launch target is looked up from the database with the
		// fixed arguments 4, null and 33.
		if (m_LaunchTarget == null)
			m_LaunchTarget=DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 
					4, null, 33);
		
		if (m_LaunchTarget == null) {
			JOptionPane.showMessageDialog(this, 
					ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED,
					ResImg.L_LAUNCH_APP,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		getSelectedMainFrame().launchApplication(m_LaunchTarget, this, 
				m_CPatient, launchWebApp);
	}

	/**
	 * Concatenates the images of all frames in frame order, either only those in view or each
	 * frame's full list; images held by more than one frame appear more than once.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean getOnlyImagesInView) {
		LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
		if(getOnlyImagesInView)
			m_ImageFrames.forEach(f->imageList.addAll(f.getViewedImages(new LinkedList<CDecodedImage>())));
		else
			m_ImageFrames.forEach(f->imageList.addAll(f.getImageList()));
		return imageList;
	}

	/**
	 * Returns false without any dialog when no user or patient is set.
	 */
	public boolean sendEmail(){
		boolean bRes = false;

		if ((m_CUser == null) || (m_CPatient == null)) {
			return bRes;
		}

		// Permission 73 is checked through the authorization dialog; the authorizing user is
		// handed to the exporter.
		CUser au=m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
		if (au == null) 
			return false;
		MainImageFrame imageframe = getSelectedMainFrame(); 
		// The image count is read from the selected frame before the standalone smile-design case
		// swaps in that module's frame for the export.
		int imageCnt = imageframe.getImageCount();
		if ( UITools.isSmileDesignStandalone() ) {
			SmileDesignModule smile = (SmileDesignModule) m_App.getServiceProvider(ISmileDesignServices.class);
			imageframe = smile.getMainImageFrame();
		}
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(imageframe.getMainPanel(), 
					ResImg.T_OPEN_IMAGE_FOR_EXPORT,
					ResImg.L_EXPORT, 
					JOptionPane.WARNING_MESSAGE);
			return bRes;
		}

		// Annotations and measurements are exported according to the frame's current display
		// settings.
		ImgExporter.exportImages(imageframe.getMainPanel(), 
				au, 
				m_CPatient, 
				m_App, 
				true, 
				imageframe, 
				imageframe.getSTLSplitter(), 
				imageframe.isShowAnnotations(), 
				imageframe.isShowMesurements());
		// The result is still false when the export was attempted.
		return bRes;
	}


	/**
	 * The XRayViewerModule subclass skips the patient, user and permission checks, so au stays
	 * null and the exporter receives no authorizing user. Otherwise the method returns silently
	 * when no user or patient is set or when the auth dialog yields no user.
	 */
	protected void onExportImage(){
		CUser au = null;


		if(!(this instanceof XRayViewerModule)){

			if(m_CUser == null || m_CPatient == null){
				return;
			}
			au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
			if(au == null){
				return;
			}
		}

		// Only the selected frame is exported, and an empty frame gets a warning instead.
		int imageCnt = getSelectedMainFrame().getImageCount();

		if(imageCnt == 0){
			JOptionPane.showMessageDialog(getSelectedMainFrame().getMainPanel(), ResImg.T_OPEN_IMAGE_FOR_EXPORT,
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The annotation and measurement flags come from the frame's current display state, so the
		// export matches what is shown.
		ImgExporter.exportImages(getSelectedMainFrame().getMainPanel(), au, m_CPatient, m_App, false,getSelectedMainFrame(),getSelectedMainFrame().getSTLSplitter(),getSelectedMainFrame().isShowAnnotations(),getSelectedMainFrame().isShowMesurements());
	}

	/**
	 * Unlike onExportImage, this always requires a user, a patient and the same permission, even
	 * in a viewer subclass.
	 */
	private void onExportDicomImage() {
		if(m_CUser == null || m_CPatient == null){
			return;
		}

		CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
		if(au == null){
			return;
		}


        ImgExporter.exportDicomImages(getSelectedMainFrame().getMainPanel(), m_CPatient, au, m_App,getSelectedMainFrame());
	}



	/**
	 * The cache is cleared first so that a missing patient or a failed query leaves null rather
	 * than the previous patient's plans. The query filters by patient ID, by updatedBy equal to
	 * the current user, and by accepted plans only. Any Throwable is logged and shown in a
	 * database error dialog.
	 */
	private void getAcceptedImagingPlans() {
		m_AcceptedPlans = null;
		if(m_CPatient == null || m_CUser == null)
			return;
		try{
			boolean acceptedOnly = true;
			ImagingPlan plan = new ImagingPlan();
			plan.setPatientID(m_CPatient.getPersonID());
			plan.setUpdatedBy(m_CUser.getPersonID());
			m_AcceptedPlans = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_GET_IMAGING_PLANS + "\n" + e;
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.LOG.info(msg,true);
		}
	}






	/**
	 * When studyUsage is 1, plans without a template (ID 0) are skipped, and when it is 2, plans
	 * with a template are skipped; other values keep all plans. A plan qualifies if findFreeImage
	 * finds a free slot for imageType. The user always picks from the qualifying plans, even when
	 * only one qualifies, and a cancel gives null. Example: template IDs 0, 5 and 8 with
	 * studyUsage 1 skip the first plan, and if only plan 8 has a free slot, the dialog lists just
	 * that plan.
	 */
	private CImagingPlan getPlanForImageType(int imageType,int studyUsage) {
		if(m_AcceptedPlans == null)
			return null;
		// The tooth mask and template image ID are fixed at 0 for the free-slot search.
		int toothMask = 0, templateImageID = 0;
		CImagingPlan cimagingPlan = null;
		ArrayList<CImagingPlan> cplans = new ArrayList<CImagingPlan>(m_AcceptedPlans.size());
		for(CImagingPlan cplan : m_AcceptedPlans){
			if(studyUsage == 1 && cplan.getPlan().getTemplateID() == 0)
				continue;
			if(studyUsage == 2
					&& cplan.getPlan().getTemplateID() > 0)
				continue;
			PlanImage planImage = cplan.findFreeImage(imageType, toothMask, templateImageID);
			if(planImage != null){
				cimagingPlan = cplan;
				cplans.add(cplan);
			}
		}
		if(cplans.size() > 0){
			cimagingPlan = getSelectedPlan(cplans);
		}
		return cimagingPlan;
	}

	/**
	 * The dialog's selected plan is returned only when getReturnValue is 0, and any other value
	 * gives null.
	 */
	private CImagingPlan getSelectedPlan(ArrayList<CImagingPlan> cplans) {
		PlanChooserDlg planChooserDlg = new PlanChooserDlg(m_MainFrame, null,cplans);
		planChooserDlg.setVisible(true);
		if(planChooserDlg.getReturnValue() == 0){
			return planChooserDlg.getSelectedPlan();
		}
		return null;
	}



	/**
	 * A plan ID of 0 goes through insertImagingPlan, and any other ID goes through
	 * updateImagingPlan with a clone passed alongside the original. planID is read before that
	 * call, so the cache lookup uses the old ID. A matching cached entry is replaced and moved to
	 * the front, and a plan not in the cache is not added.
	 */
	private CImagingPlan updatePlan(LinkedList<CDecodedImage> capturedImages,
			CImagingPlan cplan,CStudy cstudy) {
		int planID = cplan.getPlan().getPlanID();
		if (planID == 0) { // a new plan
			cplan = this.insertImagingPlan(m_MainFrame, cplan);
		} else {
			CImagingPlan newCPlan = CImagingPlan.cloneCPlan(cplan);
			cplan = this.updateImagingPlan(m_MainFrame, cplan, newCPlan);
		}
		CImagingPlan oldPlan = null;
		if (m_AcceptedPlans != null) {
			for (CImagingPlan cp : m_AcceptedPlans) {
				if (cp.getPlan().getPlanID() == planID) {
					oldPlan = cp;
					break;
				}
			}
		}
		if (oldPlan != null) {
			m_AcceptedPlans.remove(oldPlan);
			m_AcceptedPlans.addFirst(cplan);
		}
		return cplan;
	}

	/**
	 * An existing study from m_ImgContext is preferred. Failing that, a new Study without an ID is
	 * built for the patient from the template fetched by the proxy. Example: study 12 is not in
	 * the context and template 4 exists, so a new CStudy is built from template 4. Null is
	 * returned when neither applies or when the template lookup throws.
	 */
	private CStudy getStudyForImagingPlan(CImagingPlan cimagingPlan) {
		CStudy cstudy = null;
		ImagingPlan plan = cimagingPlan.getPlan();
		int studyID = plan.getStudyID(), templateID = plan.getTemplateID();
		if (studyID > 0) { // case: study exists in ImgContext
			cstudy = m_ImgContext.getCStudy(studyID);
		}
		if (cstudy == null && templateID > 0) {
			// case: new study to be created, have template, but no study
			try {
				CTemplate ctemplate = m_ImagingProxy.selectCTemplate(templateID);
				if (ctemplate != null) {
					Study study = new Study();
					// m_CPatient must be set here because it is dereferenced without a check.
					study.setPatientID(m_CPatient.getPersonID());
					study.setTemplateID(templateID);
					cstudy = new CStudy(study, ctemplate);
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(this, "selectCTemplate()\n" + e,
						RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		return cstudy;
	}

	/**
	 * Returns false when no patient or no dental record services are set.
	 */
	public boolean isPatientPregnant(){
		boolean isPregnant = false;
		if (m_CPatient != null && m_DentalRecordServices != null) {
		   isPregnant = m_DentalRecordServices.isPatientPregnant();
		}
		return isPregnant;
	}

	/**
	 * Defaults to 0 when no patient or no dental record services are set.
	 */
	private int getPrimaryToothMask(){
		int mask = 0;
		if (m_CPatient != null && m_DentalRecordServices != null) {
		   mask = m_DentalRecordServices.getPrimaryTeethMask();
		}
		return mask;
	}

	/**
	 * set complete layout for a study
	 */
	public void setStudyLayout(final CStudy cstudy) {

		// All work is deferred to the event thread, which creates the monitor. Image loading then
		// runs on its own thread, and the final layout is posted back with invokeLater.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {

				final ProgressMonitor m_Monitor = new ProgressMonitor(null, ResImg.L_VIEW_STUDY,
						ResImg.L_LOADING_IMAGES, 0, 100);
				// Zero delays make the monitor appear at once instead of after the default
				// estimate.
				m_Monitor.setMillisToDecideToPopup(0);
				m_Monitor.setMillisToPopup(0);
				m_Monitor.setProgress(1);
				Thread fullsizeloader = new Thread(new Runnable() {
					@Override
					public void run() {

						CTemplate ctemplate = cstudy.getCTemplate();
						LinkedList<CTemplateImage> ctimages = ctemplate.getCTemplateImages();
						getSelectedMainFrame().resetCursor();
						setCursor(UITools.WAIT_CURSOR);

						int images = 1;
						for(CTemplateImage ctimage : ctimages){
							// Progress is set before each template image. Example: with 4 template
							// images it goes 25, 50, 75 and 100, with notes "1/4" to "4/4".
							m_Monitor.setProgress((images*100)/(ctimages.size()));
							m_Monitor.setNote(ResImg.L_LOADING_IMAGES + " "+images+"/"+(ctimages.size()));
							images++;
							// Every study image under each template image is loaded, and entries
							// without a decoded image are skipped.
							LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
							for(CStudyImage csimage : cstudyImages){
								CDecodedImage cdimage = csimage.getCDecodedImage();
								if (cdimage != null) {
									getFullSizedImage(cdimage);
								}

							}
						}


						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// A new frame is opened only when every frame already holds a
								// study, so a frame without a study gets the layout instead.
								boolean allStudies=true;
								for(MainImageFrame imageFrame:m_ImageFrames){
									if(imageFrame.getStudy() == null)
									{
										allStudies=false;
										break;
									}
								}

								if(allStudies) {
									for(MainImageFrame imageFrame:m_ImageFrames){
										imageFrame.setSelected(false);
									}
									// All frames and their image controls are deselected so that
									// the new frame is the only selection.
									m_ImageFrames.forEach(f -> f.m_ImageControls.forEach(ic-> ic.setSelected(false)));

									MainImageFrame nextMain = new MainImageFrame(m_MainFrame,m_ImagingProxy,m_BaseProxy,XRayModule.this,m_App);
									nextMain.setUser(m_CUser);
									nextMain.setPatient(m_CPatient);
									m_ImageFrames.add(nextMain);
									nextMain.setSelected(true);

									nextMain.setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);
									m_InnerYPanel.add(nextMain.getMainPanel(),1);

								}

								// This runs only after every full-size image was requested on the
								// loader thread. View preparation and the browser size check
								// follow, then the monitor closes and the cursor is reset.
								getSelectedMainFrame().setStudyLayout(cstudy);
								prepareImageView();
								checkBrowserSize();
								m_Monitor.close();

								setCursor(UITools.DEFAULT_CURSOR);
								// A resize is requested only when the application also implements
								// IParentContainer.
								if(m_App instanceof IParentContainer){
									IParentContainer parent = (IParentContainer)m_App;
									parent.requestResize();
								}
							}
						});
					}
				});
				fullsizeloader.start();
			}

		});
	}

	/**
	 * The single image is wrapped in a one-element list. A check is then queued: if the selected
	 * frame has no study, annotation selection mode is left and pan mode is turned on. doClick is
	 * used so the buttons' own listeners run.
	 */
	private void addImageToFrame(CDecodedImage cdimage){
		ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
		cdimageStack.add(cdimage);
		addImageToFrame(cdimageStack);


		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				if (getSelectedMainFrame().getStudy() == null) {
					if(getSelectedMainFrame().m_SelectAnnotationButton != null &&
							getSelectedMainFrame().m_SelectAnnotationButton.isSelected()){
						RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
						getSelectedMainFrame().m_SelectAnnotationButton.doClick();
					}
					if(getSelectedMainFrame().m_ButtonPanMode != null && !getSelectedMainFrame().m_ButtonPanMode.isSelected()){
						RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:selecting pan mode");
						getSelectedMainFrame().m_ButtonPanMode.doClick();
					}
				}
			}
		});

	}

	/**
	 * This acts only while the overview panel is visible and attached. A separate thread polls
	 * every 100 ms until this panel has a nonzero height, and an interrupt ends the wait early.
	 * Then, on the event thread, the stored height is clamped so at least 400 px remain for the
	 * parent. Example: a parent of 900 with 600 stored gives 300, which is under 400, so 500 is
	 * stored.
	 */
	private void checkBrowserSize(){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				if(m_OverviewPanel.isVisible() && m_OverviewPanel.getParent() != null){
					Thread waiter = new Thread(new Runnable(){

						@Override
						public void run() {
							// wait until this panel has been laid out
							try{
								while(getSize().height<1)
								{
									Thread.sleep(100);
								}
							}catch(InterruptedException e){

							}
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									Dimension parent = m_OverviewPanel.getParent().getSize();
									if(parent.height - m_OverviewPanel.m_StoredHeight < 400){
										m_OverviewPanel.m_StoredHeight = parent.height - 400;
									}
									resizeImageBrowserToStoredHeight();

								}
							});
						}
					});
					waiter.start();
				}

		}});



	}

	/**
	 * A locked study shows a warning and adds nothing. For each image, a full-size version is
	 * requested (a failure is only logged and the image is still added) and its second-opinion
	 * annotations are attached to the selected frame. The whole stack is then added at once. While
	 * a preparation is running, this same work waits on a polling thread and then runs on the
	 * event thread.
	 */
	private void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {

		if (getSelectedMainFrame().getStudy() != null && getSelectedMainFrame().getStudy().isLocked()) {
			JOptionPane.showMessageDialog(this, ResBase.T_STUDY_IS_LOCKED, "", JOptionPane.WARNING_MESSAGE);
			return;
		}

		if(m_PreparingImage){
			RxLogWriter.LOG.debug("XRayModule:addImageToFrame:full size image loader thread still running, wait...");
			final ProgressMonitor m_Monitor = new ProgressMonitor(XRayModule.this, ResBase.MSG_PROCESSING_IMAGE_OPERATIONS, null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			// Integer division is used here. Example: m_PrepareMax 3 gives a step of 33, so
			// progress shows 33, 66 and 99.
			final int prepare_step = 100/m_PrepareMax;
			m_Monitor.setProgress(prepare_step);
			Thread waiter = new Thread(new Runnable(){
				@Override
				public void run() {
					// Polls every 50 ms and advances the monitor from m_PrepareCount until the
					// preparing flag clears.
					while(m_PreparingImage){
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {}
						m_Monitor.setProgress(prepare_step*m_PrepareCount);
						}
						m_Monitor.close();

						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								for(CDecodedImage cdimage : cdimageStack){
									if(!getFullSizedImage(cdimage)){
										RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" +
												cdimage.getImageID());
									}else{
										RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" +
												cdimage.getImageID());
									}
									JsonGetAnnotationsResponse jsonSecondOpinion = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy,cdimage.getCImage());
									if(jsonSecondOpinion != null) {
										List<JsonAnnotation> annotations = jsonSecondOpinion.getResult().getJsonAnnotations();
										List<JsonToothPart> toothParts = jsonSecondOpinion.getResult().getToothParts();
										MainImageFrame selectedMainFrame = getSelectedMainFrame();
										selectedMainFrame.setSecondOpinionAnnotations(annotations,toothParts,cdimage,true);
									}

								}
								getSelectedMainFrame().addImageToFrame(cdimageStack);
								prepareImageView();
								checkBrowserSize();
						}});
				}});
			waiter.start();
		}else{
			for(CDecodedImage cdimage : cdimageStack){
				if(!getFullSizedImage(cdimage)){
					RxLogWriter.LOG.debug("XRayModule:addImageToFrame:error generating full size image:" +
							cdimage.getImageID());
				}else{
					RxLogWriter.LOG.debug("XRayModule:addImageToFrame:got full size image:" +
							cdimage.getImageID());
				}
				JsonGetAnnotationsResponse jsonSecondOpinion = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy,cdimage.getCImage());
				if(jsonSecondOpinion != null) {
					List<JsonAnnotation> annotations = jsonSecondOpinion.getResult().getJsonAnnotations();
					List<JsonToothPart> toothParts = jsonSecondOpinion.getResult().getToothParts();
					MainImageFrame selectedMainFrame = getSelectedMainFrame();
					selectedMainFrame.setSecondOpinionAnnotations(annotations,toothParts,cdimage,true);
				}
			}
			getSelectedMainFrame().addImageToFrame(cdimageStack);
			// The image ID is passed only for a single-image stack and -1 otherwise, while the
			// waiting branch uses the overload without an argument.
			prepareImageView(cdimageStack.size()==1?cdimageStack.get(0).getImageID():-1);
			checkBrowserSize();
		}
	}

	/**
	 * Nothing is done for a null list, without dental record services, or while
	 * DRImagingModule.m_FindingsMode is set. Each image's evaluation text is looked up by its
	 * image ID against all studies in m_ImgContext.
	 */
	private void setImageEvaluations(ArrayList<CDecodedImage> images){
		if(images != null && m_DentalRecordServices != null){
			if (!DRImagingModule.m_FindingsMode) {
				for(CDecodedImage cdimage : images){
					String text = m_DentalRecordServices.getImageEvaluationAbbreviation(cdimage.getImageID(),m_ImgContext.getCStudies());
					cdimage.setEvaluationText(text);
				}
			}
		}
	}

	/**
	 * Applies the same evaluation update to each image group m_ImgContext returns for these keys.
	 */
	private void setImageEvaluations(){
		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));
	}
	

	/**
	 * Sorts each unit event into the Intracam or Solanna group and logs any other type. The TWAIN
	 * source chosen on activation is kept in a field, so later deactivate, freeze and save events
	 * take the same route that activation took.
	 */
	class IntracamControlListener implements ILocalUnitEventListener
	{
		
		private TwainSource m_twainSourceForIntracam = null;
		
		@Override
		public void eventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				// Intracam events
				case CAMERA_ACTIVATED:
					// CAMERA_ACTIVATED has no break, so after the TWAIN lookup the activation
					// event drops into the shared dispatch below and is routed by the source it
					// has just found.
					m_twainSourceForIntracam = findTwainSourceForIntracam();
					if ( m_twainSourceForIntracam != null )
						RxLogWriter.LOG.info( "Intracam using TWAIN driver: " + m_twainSourceForIntracam.toString() );
				case CAMERA_DEACTIVATED:
				case IMAGE_FREEZE_REQUESTED:
				case IMAGE_SAVE_REQUESTED:
					// A null source means no TWAIN driver was found for Intracam, so the event
					// goes to the Intracam starter path instead.
					if ( m_twainSourceForIntracam == null )
						intracamEventReceived( event );
					else
						intracamEventReceivedForTwain( m_twainSourceForIntracam, event );
					break;
					
				// Solanna events
				case CONNECTION_LOST:
				case SOLANNA_IMAGE_SAVE_REQUESTED:
				case SOLANNA_START_RECORDING_REQUESTED:
				case CONNECTION_ESTABLISHED:
				case SOLANNA_CAMERA_DEACTIVATED:
				case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
				case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
				case SOLANNA_STOP_RECORDING_REQUESTED:
				case SOLANNA_GENERIC_COMMAND_REQUESTED:
				case SOLANNA_MODE_REQUESTED:
				case SOLANNA_CAMERA_ACTIVATED:
				case SOLANNA_RESOLUTION_INFO:
					solannaEventReceived( event );
					break;

				default:
					RxLogWriter.LOG.info( "XRayModule:IntracamControlListener not interested in type " + type );
					break;
			}

		}
		
		/**
		 * Drives the TWAIN capture window: activation opens acquisition on the event dispatch
		 * thread, while the other commands become single key presses (F12 deactivate, W freeze, L
		 * save) sent to whichever window has focus.
		 */
		private void intracamEventReceivedForTwain( TwainSource twainSource, LocalUnitEvent event )
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CAMERA_ACTIVATED:
				{
					RxLogWriter.LOG.info("Twain activate");
					SwingUtilities.invokeLater( () -> {
						onTwainAcquire( false, twainSource, false, true );
					} );
					break;
				}

				case CAMERA_DEACTIVATED:
				{
					// Send keystroke to Intracam to quit using the robot
					// This goes to which ever window is active
					RxLogWriter.LOG.debug("Twain deactivate");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_F12 );
						m_robot.keyRelease( KeyEvent.VK_F12 );
					}
					break;
				}

				case IMAGE_FREEZE_REQUESTED:
				{
					RxLogWriter.LOG.debug("Twain freeze");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_W );
						m_robot.keyRelease( KeyEvent.VK_W );
					}
					break;
				}

				case IMAGE_SAVE_REQUESTED:
				{
					RxLogWriter.LOG.debug("Twain save");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_L );
						m_robot.keyRelease( KeyEvent.VK_L );
					}
					break;
				}

				default:
					break;
			}
		}

		/**
		 * Starts Intracam on activation and hands the other Intracam commands to m_intracamStarter
		 * together with the listened unit.
		 */
		private void intracamEventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CAMERA_ACTIVATED:
				{
					RxLogWriter.LOG.info("Starting Intracam");
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_CPatient != null)
							{

								boolean bCalled = false;
								int nTimes = 0;
								// Tries at most twice. If Intracam is still active or launching,
								// it logs, counts and waits one second. For example, busy on both
								// checks gives nTimes 1 then 2, and the loop ends without calling
								// onCaptureCam. Busy once and then free calls it on the second
								// pass.
								do
								{
									if (!m_IntraCamActive && !m_IntraCamLaunching)
									{
										onCaptureCam();
										bCalled = true;
									}
									else
									{
										RxLogWriter.LOG.info("XRayModule:IntracamControlListener: intracam already launching or currently active");
										nTimes++;
										try
										{
											Thread.sleep( 1000 );
										}
										catch ( InterruptedException e )
										{

										}
									}
								}
								while (nTimes < 2 && !bCalled);
							}
							else
								RxLogWriter.LOG.info("XRayModule:IntracamControlListener: No patient selected, not opening intracam.");
						}
					});
					break;
				}
				case CAMERA_DEACTIVATED:
				case IMAGE_FREEZE_REQUESTED:
				case IMAGE_SAVE_REQUESTED:
				{
					try
					{
						// The starter can be null, so commands are logged and dropped rather than
						// sent.
						if ( m_intracamStarter != null )
							m_intracamStarter.handleUnitEvent( m_listenedUnit, event );
						else
							RxLogWriter.LOG.info( "Intracam starter is not running, cannot send commands--maybe port conflict earlier" );
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.warn( "Error sending command " + type + " to intracam: " + e.toString() );
					}
					break;
				}
				default:
					break;
			}

		}

		/**
		 * Forwards Solanna events to m_solannaStarter and answers the unit with an error code when
		 * a request cannot be handled, so the unit learns why nothing happened.
		 */
		private void solannaEventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CONNECTION_LOST:
				{
					if ( m_solannaStarter != null )
					{
						try
						{
							m_solannaStarter.handleUnitEvent( m_listenedUnit, event );
						}
						catch (IOException | SolannaStarterException e)
						{
							RxLogWriter.LOG.info( "Error sending connection lost message: " + e.toString() );
						}
					}
					
					// Unregistering here means no further events arrive from the lost unit.
					// Clearing the field makes later error replies and starter calls receive a
					// null unit.
					if ( m_listenedUnit != null )
						m_listenedUnit.removeEventListener( this );
					m_listenedUnit = null;
					RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Connection to dental unit lost", true );
					break;
				}
				
				case SOLANNA_IMAGE_SAVE_REQUESTED:
				case SOLANNA_START_RECORDING_REQUESTED:
					// Snapshots and recordings need a patient to store results under, so without
					// one the unit gets the matching NO_PATIENT error and the event stops here.
					if ( m_CPatient == null )
					{
						RxLogWriter.LOG.info( "No patient selected, cannot take Solanna snapshot or record" );
						if ( type == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED )
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT );
						else
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT );
						
						return;
					}
					// Intentional fall-through
				case CONNECTION_ESTABLISHED:
				case SOLANNA_CAMERA_DEACTIVATED:
				case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
				case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
				case SOLANNA_STOP_RECORDING_REQUESTED:
				case SOLANNA_GENERIC_COMMAND_REQUESTED:
				case SOLANNA_MODE_REQUESTED:
				case SOLANNA_CAMERA_ACTIVATED:
				{
					try
					{
						if ( m_solannaStarter != null )
							m_solannaStarter.handleUnitEvent( m_listenedUnit, event );
						else
						{
							RxLogWriter.LOG.info( "Solanna starter is not initialized, cannot handle event " + type );
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR );
						}
					}
					catch (CameraNotFoundException e)
					{
						RxLogWriter.LOG.info( "Error handling solanna event " + type + ": " + e.toString() );
						sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.CAMERA_NOT_FOUND );
					}
					catch (IOException | SolannaStarterException e)
					{
						RxLogWriter.LOG.info( "Error sending event to stream process: " + e.toString() );
						sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR );
					}
					break;
				}
				
				case SOLANNA_RESOLUTION_INFO:
					if ( m_solannaStarter != null )
						m_solannaStarter.setFeedResolution( event.getLocalizedText() );
					break;

				default:
					break;
			}

		}


		/**
		 * A change in the unit's device list matters only to Solanna, so it is forwarded to the
		 * starter when one exists.
		 */
		@Override
		public void deviceListChanged()
		{
			if ( m_solannaStarter != null )
				m_solannaStarter.deviceListChanged();
			
		}

	}

	/**
	 * If patient is selected, loads his images. In viewer mode outside the
	 * event dispatch thread this method blocks till everything is loaded,
	 * otherwise the images are loaded in a background thread.
	 */

	private void startImageLoader( final boolean refresh)
	{

		// Snapshot of the current patient, so a patient change during the call does not switch
		// which patient gets loaded.
		boolean bRefresh = refresh;
		CPatient patientToLoad = m_CPatient;
		if (patientToLoad == null)
			return;

		Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );

		if ( isViewer == true )
		{

			// Viewer mode off the event dispatch thread runs the loader's run() directly on that
			// thread through invokeAndWait, without starting it as a thread, and this call waits
			// for it. On the event dispatch thread, or outside viewer mode, a real background
			// thread is started and the call returns at once.
			if ( ! SwingUtilities.isEventDispatchThread()) {
				try {
					SwingUtilities.invokeAndWait( new ImageLoaderThread( patientToLoad, bRefresh ));
					RxLogWriter.LOG.info( getClass().getSimpleName() + "::ImageLoaderThread finished" );
				}
				catch ( InvocationTargetException
						| InterruptedException e )
				{
					RxLogWriter.LOG.error( "Failed to create image loader thread", e );
					RxLogWriter.writeAllStackTraces();

				}

			} else {
				Thread loader = new ImageLoaderThread( patientToLoad, bRefresh );
				loader.start();
			}
		}
		else
		{	Thread loader = new ImageLoaderThread(patientToLoad, bRefresh);
			loader.start();
		}
	}

	/**
	 * Loads one patient's images with its own ImgLoader, using itself as the progress listener.
	 * The ImgLoader is created and initialised in the constructor, so that work runs on the
	 * calling thread before run().
	 */
	private class ImageLoaderThread extends Thread implements IImgLoaderListener
	{
		private ImgLoader m_ImgLoader;
		private ProgressMonitor m_ProgressMonitor;
		private boolean m_Refresh;
		private int n_Images;

		ImageLoaderThread(CPatient cpatient, boolean refresh)
		{
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());

			
			m_ImgLoader = new ImgLoader( cpatient );
						
						
			m_ImgLoader.initLoading();
		
			m_Refresh = refresh;
			this.setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * For a positive count, reuses the shared monitor from the patient selection panel and
		 * resets its range to 0..nImg, or creates a new monitor when there is none. A count of
		 * zero or less closes and clears the shared monitor.
		 */
		public void setNumImages(int nImg)
		{
			if (nImg > 0)
			{
				if (PatientSelectionPanel.m_ProgressMonitor == null)
				{
					m_ProgressMonitor = new ProgressMonitor(m_App
							.getMainFrame(), ResResource.L_SELECT_PATIENT, "0/"
							+ nImg, 0, nImg);
				}
				else
				{
					m_ProgressMonitor = PatientSelectionPanel.m_ProgressMonitor;
					m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " "
							+ 0 + "/" + nImg);
					m_ProgressMonitor.setMinimum(0);
					m_ProgressMonitor.setMaximum(nImg);
				}
				n_Images = nImg;
			}
			else if (PatientSelectionPanel.m_ProgressMonitor != null)
			{
				PatientSelectionPanel.m_ProgressMonitor.close();
				PatientSelectionPanel.m_ProgressMonitor = null;
			}
		}// end setNumImages

		/**
		 * Updates only the shared monitor. For example, with n_Images 5, a count of 3 gives
		 * progress 3 and note "3/5", and a count of 5 queues the close. The overview preview is
		 * refreshed on every call, even when no monitor exists.
		 */
		public void setNumImagesLoaded(int nLoaded)
		{
			if (PatientSelectionPanel.m_ProgressMonitor != null)
			{
				if (nLoaded >= n_Images)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Checked again inside the queued task because another call may
							// already have closed and cleared the shared monitor before it runs.
							if (PatientSelectionPanel.m_ProgressMonitor != null)
							{
								PatientSelectionPanel.m_ProgressMonitor
										.close();
								PatientSelectionPanel.m_ProgressMonitor = null;
								m_ProgressMonitor = null;
							}
						}
					});
				}
				else
				{
					PatientSelectionPanel.m_ProgressMonitor
							.setProgress(nLoaded);
					PatientSelectionPanel.m_ProgressMonitor
							.setNote(ResImg.L_LOADING_IMAGES + " " + nLoaded
									+ "/" + n_Images);
				}
			}
			
			
			//update overview panel images preview
			m_OverviewPanel.previewImages( m_ImgLoader );
		}// end setNumImagesLoaded

		public void run()
		{
			// Recorded before loading so the result can be matched against whatever patient is
			// selected when loading ends.
			int nPatientID = m_ImgLoader.getPatientID();

			try
			{
				// load images
				m_ImgLoader.loadImages(m_ImagingProxy, this,m_Refresh);

			}
			catch (Throwable ex)
			{
				RxLogWriter.LOG.error( ex );

				// if the patient has not changed, update the image context
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
					m_ImgContext = m_ImgLoader;

				RxLogWriter.LOG.catching( ex );

				try
				{
					// The toolbar is shown again and the error dialog opened on the event dispatch
					// thread. This thread waits until the dialog is dismissed.
					SwingUtilities.invokeAndWait( () ->
					{
						m_ToolBarPanel.setVisible( true );
		
						// show a message
						JOptionPane.showMessageDialog(m_MainFrame
								, ResImg.E_GET_IMAGE_FROM_SERVER + "\n"
										+ ex.getMessage(), RxText.T_ERR_DB,
								JOptionPane.ERROR_MESSAGE);
					} );
				}
				catch ( Exception e1 )
				{
					RxLogWriter.LOG.catching( e1 );
				}

				return;
			}

			// If the user switched patients during the load, the result is discarded and only the
			// toolbar is restored.
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
			{
				// update the image context
				m_ImgContext = m_ImgLoader;

				setImageEvaluations();

				boolean resetImageFrame = false;
				Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );
				// outside viewer mode the overview update is moved to the event dispatch thread

				
				if (!isViewer) {
					// Overview update and listener notification are queued on the event dispatch
					// thread, so listeners see the new context only after the overview holds its
					// images.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setOverviewImages(resetImageFrame);
							m_ToolBarPanel.setVisible( true );
							// now the image context is basically ready
										
							notifyImageLoadListeners(m_ImgLoader);	
							
						}
					});
				} else
				{	
		
					// In viewer mode this code already runs inside invokeAndWait when started from
					// a background caller, so it updates the UI directly.
					setOverviewImages(resetImageFrame);
					m_ToolBarPanel.setVisible( true );
					// now the image context is basically ready							
					notifyImageLoadListeners(m_ImgLoader);					
				}
			}
			else
			{
				m_ToolBarPanel.setVisible( true );
			}

			return;
		}
	}

	/* ---------------------------------------- */
	@Override
	public String isBusyOnBackground()
	{
		//
		// here we should return the module name which has to be busy. If it is not busy, return null
		//
		return null;
	}

	/**
	 * Returns false when import is not authorised or the import fails. The file's extension picks
	 * the DICOM route; the file contents are not checked.
	 */
	@Override
	public boolean importImageService(String fileName, boolean showDialog, int defType)
	{
		// 1.check auth
		if ( m_PermissionService.authorizedForImport() == null )
			return false;
		
		// check if the DICOM full feature is enabled from license
		boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );
	
		// 2. check file type DICOM vs other
		File selectedFile = new File(fileName);
		// Case-insensitive, so "SCAN.DCM" also takes the DICOM path. DICOM imports pass -1 instead
		// of defType, leaving the image type to the DICOM import.
		if (selectedFile.getName().toLowerCase().endsWith(".dcm"))
		{
			boolean isDicom = true;
			RxLogWriter.LOG.debug("(importImageService) Importing 2D DICOM file:" + fileName );
			if ( !importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, -1,
					/* factory default */null, -1.0, showDialog,
					false /* association dialog */
					, dicomfullEnabled, null) )
			{
				RxLogWriter.LOG.debug("(importImageService) FAILED");
				return false;
			}	
			RxLogWriter.LOG.debug("(importImageService) OK");
		}
		else
		{
			RxLogWriter.LOG.debug("(importImageService) Importing 2D file:" + fileName );
			boolean isDicom = false;
			if ( !importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, defType,
					/* factory default */null, -1.0, showDialog,
					false /* association dialog */
					, dicomfullEnabled, null) )
			{
				RxLogWriter.LOG.debug("(importImageService) FAILED");
				return false;
			}
			RxLogWriter.LOG.debug("(importImageService) OK");
		}
		
		
		return true;
	}
	
	/**
	 * Reloads the current patient's image list when the server reports that another workstation
	 * changed that patient's images.
	 */
	class ServerNotificationEventListener implements IServerNotificationListener {
	    
	    public void onEventNotification(ServerNotificationEvent event) {
	    	// reload images if another workstation has changed the images of the current patient
	    	// (notification type 1: patient images updated)
	    	if (event.getNotificationType() == 1
	    			&& m_CPatient != null && event.getPatientId() == m_CPatient.getPersonID())
	    	{
	        		int deviceID = -1;
	        		if ( m_ClientWorkstation!=null) {
	        			deviceID = m_ClientWorkstation.getDeviceID();
	        		}
	        		RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener ClientWorkstation: " + deviceID  + " onServerEvent got TYPE_PATIENT_IMAGES_UPDATE: " + event );
	        		// A sender ID of -1, or an unknown local workstation, can't be matched, so the
	        		// reload goes ahead. Only a sender equal to this workstation's device ID is
	        		// skipped, since the change came from here.
	        		if (event.getNotificationSenderId() != -1)
	    			{
	    				if ( m_ClientWorkstation!=null)		
	    				{		
		        			if ( event.getNotificationSenderId() == m_ClientWorkstation.getDeviceID())
		        			{
		        				RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener event is send from this ClientWS, skipping."
		        						+"getNotificationSenderId :"+event.getNotificationSenderId());
		        				
		        				return;
		        			}
	    				}
	    			}
			        	
		    		// reload the image list after a 1 second delay
		    		Timer timer = new Timer(1000, new ActionListener() {
		    	          public void actionPerformed(ActionEvent ae) {
		    	
		    	        	  try {
		    	        		  XRayModule.this.refreshImageListInCurrentThread( false,false);
		    	        	  }
		    	        	  catch (Exception e)
		    	        	  {
		    	        		  // Refresh failures are only logged at debug level, so a failed
		    	        		  // reload leaves the current list shown without telling the user.
		    	        		  RxLogWriter.LOG.debug(e);
		    	        	  }
		    	        	  
		    	          }
		    	        
		    	        });
		    	   timer.setInitialDelay( 1000 );
		    	   timer.setRepeats(false);
		    	   timer.start();
		    	   
		    	   
	    	}      	
	        else
	        {
	        	RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener onServerEvent skipped event: "+event);
	        }
	    }
	}

	/**
	 * Created on the first subscription and reused, so unsubscribe can remove the same listener
	 * instance.
	 */
	ServerNotificationEventListener m_NotificationEventListener = null;
	@Override
	public I3DImagingServices getVolumeImagingServices() {
		// Always null: this module offers no volume imaging services.
		return null;
	}
	public void subscribeOnServerNotification(CPatient patient) {
		// Returns early when notifications are disabled, no patient is given, or the client runs
		// as a viewer.
		if (m_EnableServerNotification == false) return;
		if (patient == null) return;
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) return;
		RxLogWriter.LOG.debug("XrayModule:: subscribeOnServerNotification for patientId: "+patient.getPersonID());
		try {
			if (m_NotificationEventListener == null)
				m_NotificationEventListener = new ServerNotificationEventListener();
			// The event is built on the calling thread and captured as final by the worker, so the
			// worker sees this patient's ID even if the selection changes.
			final ServerNotificationEvent event = new ServerNotificationEvent(this);
			event.setNotificationType(1);
			event.setPatientId(patient.getPersonID());
			// subscribe on a separate thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						m_App.getServerNotificationReceiver().subscribe(event, m_NotificationEventListener);
					} catch (Exception e)
					{ RxLogWriter.LOG.catching(e); }
				}
			});
			t.start();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("XrayModule Can't subscribeOnPatientNotification: "+e);
			RxLogWriter.LOG.catching(e);
		}
	}
	public void unSubscribeOnServerNotification(CPatient patient) {
		if (m_EnableServerNotification == false) return;
		// Does nothing if no subscription has ever created the listener.
		if (patient == null || m_NotificationEventListener == null) return;
		try {
			// unsubscribe on a separate thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Passes a null event together with the shared listener, so the patient
						// argument is used only for the guard above.
						m_App.getServerNotificationReceiver().unsubscribe(null, m_NotificationEventListener);
					} catch (Exception e)
					{ RxLogWriter.LOG.catching(e); }
				}
			});
			t.start();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("XrayModule Can't unSubscribeOnServerNotification: "+e);
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public void showCadcamExportDeniedMsg() {
	}
	protected void saveSolannaVideos(String filename, String patientID) {
		// The patient is resolved now, on the calling thread; an ID matching neither the current
		// nor the previous patient drops the clip with a log entry and leaves its file in place.
		CPatient patient = findPatientForVideo(patientID);
		if (patient == null) {
			// patient has probably changed
			RxLogWriter.LOG.info("XRayModule:saveSolannaVideosThread: patient changed, cannot attach video clip: "+filename);
			return;
		}
		// The worker holds m_solannaVideosLock for the whole upload, so queued clips are stored
		// strictly one after another.
		Thread t = new Thread(String.format("SaveSolannaVideos-%d", m_atomicThreadCount.addAndGet(1))) {
			@Override
			public void run() {
				synchronized (m_solannaVideosLock) {
					saveSolannaVideosThread(patient, filename);	
				}
			}
		};
		t.start();
	}

	private void saveSolannaVideosThread(CPatient patient, String filename) {
		RxLogWriter.LOG.info("XRayModule:saveSolannaVideosThread: storing video clip "+filename);
		// A null filename is logged and skipped.
		if (filename != null) {
			final Path path = Paths.get(filename);
			saveSolannaVideo(path, patient);
		}
	}
	private void saveSolannaVideo(Path path, CPatient patient) {
		String type = AttributeType.getTag(AttributeType.CUSTOM);
		CameraStatusPanel csp = CameraStatusPanel.getInstance();
		AttachmentPanel.AttachmentParameters ap = new AttachmentPanel.AttachmentParameters();
		ap.patient = patient;
		ap.file = path.toFile(); 
		// Size is shown in whole decimal megabytes, for example 2,500,000 bytes gives "(2 MB)" and
		// 400,000 bytes gives "(1 MB)".
		ap.comment =  String.format("Solanna Vision video clip (%d MB)", bytesToMegs(ap.file.length()));
		ap.type = type;
		ap.progressMonitor = csp;
		ap.resultMonitor = new AttachmentResultMonitor(m_App, this);
		// The source file is removed after the attachment is handled, and the camera status panel
		// receives progress.
		ap.afterwards = AttachmentPanel.Afterwards.DELETE_FILE;
		boolean bRet = AttachmentPanel.insertStreamedAttachment(m_App, ap);
		// A failed insert is only logged; nothing is retried here.
		if (!bRet) {
			RxLogWriter.LOG.info("XRayModule:saveSolannaVideo: Could not save file as attachment: "+path);			
		}
	}
	protected void saveSolannaPhotos(final List<String> filenames) {
		// Captures the patient at call time so the worker can detect a patient switch before it
		// uploads.
		CPatient patient = m_CPatient;
		Thread t = new Thread(String.format("SaveSolannaPhotos-%d", m_atomicThreadCount.addAndGet(1))) {
			@Override
			public void run() {
				synchronized (m_solannaPhotosLock) {
					saveSolannaPhotosThread(patient, filenames);
				}
			}
		};
		t.start();
	}
	private boolean samePatient(CPatient first, CPatient second) {
		// Either side null counts as different; otherwise only person IDs are compared.
		if (first == null || second == null) return false;
		return (first.getPersonID() == second.getPersonID());
	}
	private void saveSolannaPhotosThread(CPatient patient, List<String> filenames) {
		// If the selected patient changed before the worker got the lock, the whole batch is
		// skipped and the files remain on disk.
		if (!samePatient(patient, m_CPatient)) {
			// patient has probably changed
			RxLogWriter.LOG.info("XRayModule:saveSolannaPhotosThread: patient changed, cannot continue uploading:");
			RxLogWriter.LOG.info(Arrays.toString(filenames.toArray()));
			return;
		}
		AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>() ;
		// An empty or null list produces no images and so no call to setCapturedImages.
		if (filenames != null && !filenames.isEmpty()) {
			for (String filename : filenames) {
				final Path path = Paths.get(filename);
				addSolannaPhotoToList(capturedImages, path);
			}
		}
		if (!capturedImages.isEmpty()) {
			boolean studyView = false;
			setCapturedImages(capturedImages, null, studyView, 2);
		}
	}
	/**
	 * Reads each file twice, as a decoded image and as raw bytes, and uses its modification time
	 * as the capture time. The file is deleted only when addCamImageToList reports success.
	 */
	protected void addSolannaPhotoToList(AbstractList<CDecodedImage> cimages, Path path) {
		BufferedImage image = null;
		File filePath=path.toFile();
		String serial = "";
		String fileExtension = FilenameUtils.getExtension(filePath.toString());
		// Default serial is chosen by whether the file name contains "stream"; a camera attached
		// to the listened unit overrides it below.
		if (filePath.getName().toString().contains("stream"))
		{
			serial = "000000";
		} else
		{
			serial = "640354";
		}
		if(m_listenedUnit != null)
		{
			StreamSource ss = m_listenedUnit.findAttachedCamera();
			if (ss != null) {
				serial = ss.getSerialNumber();
			}
		}
		byte[] imageArr = null;
		// Starts as the current time and is replaced by the file's modification time once both
		// reads succeed.
		Calendar fileModified = Calendar.getInstance();
		try {
			RxLogWriter.LOG.info("Reading image file "+filePath);
			image = ImageIO.read(filePath);		 
			imageArr = FileTools.readAsBytes(filePath);
			fileModified.setTimeInMillis(filePath.lastModified());
		} catch (Exception e) {
			RxLogWriter.LOG.info("no image from solanna:"+e);
		}
		// Either read failing, or ImageIO finding no reader for the format, leaves the file
		// untouched and only logs it.
		if(image != null && imageArr != null) {
			boolean ok = addCamImageToList(cimages, image, imageArr,
					fileExtension, path.getFileName().toString(), fileModified,
					serial, false, null);
			if (ok) {
				if (!filePath.delete()) {
					RxLogWriter.LOG.info("Failed to delete solanna image file:"+path);
				}
			}
		}
		else
			RxLogWriter.LOG.info("Solanna image == NULL:"+path);

	}	
	
	/**
	 * Returns true when no patient is selected; the error dialog is queued on the event thread, so
	 * this can be called from any thread.
	 */
	protected boolean complainIfNoPatient() {
		if (m_CPatient == null)
		{
			RxLogWriter.LOG.info("No patient selected, complain");
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_SOLANNA_SAVE_NO_PATIENT,
					RxText.E_ERROR, JOptionPane.ERROR_MESSAGE));
			return true;
		}

		return false;
	}
	protected CPatient findPatientForVideo(String patientID) {
		// IDs are compared as decimal strings, so the ID "42" matches person 42; the current
		// patient is checked before the previous one.
		if (m_CPatient != null && Integer.toString(m_CPatient.getPersonID()).equalsIgnoreCase(patientID)) {
			return m_CPatient;
		}
		if (m_prevCPatient != null && Integer.toString(m_prevCPatient.getPersonID()).equalsIgnoreCase(patientID)) {
			return m_prevCPatient;
		}
		return null;
	}
	
    protected void sendRomexisError(LocalUnit unit, ILocalRomexisCameraEvent.ErrorCode errorCode) {
        // A null unit is ignored, so callers need not check connection state first.
        if (unit == null) return;
        unit.sendRomexisEvent(unit.createLocalRomexisCameraEventBuilder()
            .setError(errorCode)
            .build());
    }
    /**
     * Converts to decimal megabytes by truncation, except that any positive size below 1 MB
     * reports 1. Negative input is returned unchanged, and 0 stays 0; for example 2,999,999 gives
     * 2 and 999,999 gives 1.
     */
    private static long bytesToMegs(long bytes) {
    	 if(bytes < 0) {
    		 return bytes;
    	 }
    	 long bytesMB;
    	 bytesMB = bytes / 1000000;
    	 if (bytes > 0 && bytesMB == 0) {
    		 bytesMB = 1;
    	 }
    	 return bytesMB;
    }
	@Override
	public void addOverviewPanel(JPanel panel) {
		// Only ImgOverviewPanel2 instances are kept; other panels are logged and ignored. The list
		// is created on first use.
		if (panel instanceof ImgOverviewPanel2) {
			RxLogWriter.LOG.debug("XRayModule:addOverviewPanel:adding:"+panel);
			if (m_OverviewPanels == null) {
				m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
			}
			m_OverviewPanels.add((ImgOverviewPanel2)panel);
		} else {
			RxLogWriter.LOG.debug("XRayModule:addOverviewPanel:unable to add:"+panel);
		}
	}
	/**
	 * Covers two cases: a callback for units that connect later and an immediate check for a unit
	 * already connected at start. In both, the field is swapped under the lock and the listener is
	 * added only when the unit actually changed, so a unit never gets the same listener twice.
	 */
	private void registerPairedUnitListener(IRxApplication app, ILocalUnitEventListener listener)
	{
		app.addAppListener(new RxAppListenerAdapter()
		{
			@Override
			public void dentalUnitConnected(LocalUnit unit)
			{
				if (unit == null)
				{
					return;
				}
				synchronized (m_listenedUnitLock)
				{
					if (m_listenedUnit != null && m_listenedUnit == unit)
					{
						RxLogWriter.LOG.info("XRayModule : Already connected to this unit");
						return;
					}
					m_listenedUnit = unit;
					RxLogWriter.LOG.info("XRayModule : Connected dynamically to dental unit "+m_listenedUnit.getUnitName());
				}
				// Adding the listener and reporting status happen after the lock is released, so
				// they do not block other connection callbacks.
				m_listenedUnit.addEventListener(listener);
				sendCurrentSolannaVisionCameraStatus(m_listenedUnit); //Tell this listener intracam status
			}
		});

		// In case that some device is already connected on application start, check it manually
		LocalUnit currentlyConnectedUnit = app.getConnectedUnit();
		if (currentlyConnectedUnit != null)
		{
			boolean changed = false;
			synchronized (m_listenedUnitLock)
			{
				if (m_listenedUnit != currentlyConnectedUnit)
				{
					changed = true;
					m_listenedUnit = currentlyConnectedUnit;
					RxLogWriter.LOG.info("XRayModule : Connected immediately to dental unit "+m_listenedUnit.getUnitName());
				} else
				{
					RxLogWriter.LOG.info("XRayModule : Already connected to dental unit "+m_listenedUnit.getUnitName());
				}
			}
			if (changed)
			{
				m_listenedUnit.addEventListener(listener);
				sendCurrentSolannaVisionCameraStatus(m_listenedUnit); //Tell this listener intracam status
			}
		}
	}
	/**
	 * Reports status only when a starter exists, by feeding it a CONNECTION_ESTABLISHED event for
	 * the listened unit; I/O and starter errors are logged rather than thrown.
	 */
	private void sendCurrentSolannaVisionCameraStatus(LocalUnit listenedUnit) {		
		if (listenedUnit == null)
			return;
		try {
			if(m_solannaStarter != null)
			{
				m_solannaStarter.handleUnitEvent(m_listenedUnit, new LocalUnitEvent(LocalUnitEvent.Types.CONNECTION_ESTABLISHED));
			}
		} catch (IOException | SolannaStarterException e1) {
			RxLogWriter.LOG.info("Error sending camera status: " + e1.toString(), e1);
		}
	}

	@Override
	public void onImageUpdated(CDecodedImage image) {
		// Refreshes the overviews first, then loads stored second-opinion annotations for the
		// image and pushes them to every open frame. Every frame then clears its object browser
		// and redraws its overview image, so m_ImageFrames must not be null here.
		setOverviewImages(false);
		JsonGetAnnotationsResponse jsonGetAnnotationsResponse = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy, image.getCImage());
		if (jsonGetAnnotationsResponse != null) {
			List<JsonAnnotation> annotations = jsonGetAnnotationsResponse.getResult().getJsonAnnotations();
			List<JsonToothPart> toothParts = jsonGetAnnotationsResponse.getResult().getToothParts();
			m_ImageFrames.forEach(f -> f.setSecondOpinionAnnotations(annotations, toothParts, image, true));
		}
		m_ImageFrames.forEach(f -> f.updateAnnotationObjectBrowser(null));
		m_ImageFrames.forEach(f -> f.refreshOverViewImage());
	}

	@Override
	public void onImageInserted(CDecodedImage image) {
		addImage(image);
	}

	@Override
	public void onImageThumbnailUpdated(CDecodedImage image) {
		setOverviewImages(false);
	}
	private TwainSource findTwainSourceForIntracam() {
		// Returns the first stored source whose setting 5 (default 0), read as a
		// TwainSettingBitField, has bit 2 set. The sources come from a HashSet, so if several
		// match, which one is returned is unspecified; null means none match.
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for (TwainSource ts : sources) {
			int value = ts.getIntSetting(5, 0);
			TwainSettingBitField f = new TwainSettingBitField(value);
			if (f.getBit(2)) {
				return ts;
			}
		}
		return null;
	}
	private boolean fileExists(String filename) {
		File f = new File(filename);
		return f.exists(); 
	}
	@Override
	public void countDownTheLatch(int imageType) {
		// The image type is ignored; each call counts the senders latch down once, or does nothing
		// if no latch exists.
		if (m_secondOpinionSendersLatch != null) {
			m_secondOpinionSendersLatch.countDown();
		}
	}
	public void countDownReceiversLatch() {
		if(m_secondOpinionReceiversLatch != null) {
			m_secondOpinionReceiversLatch.countDown();
		}
	}
	public void resetSecondOpinionErrorsList() {
		// Must run before any registerSecondOpinionError call in a run, because that method adds
		// to this list directly.
		m_listOfSecondOpinionErrors = new ArrayList<SecondOpinionError>();
	}
	@Override
	public void registerSecondOpinionError(CImage image) {
		m_listOfSecondOpinionErrors.add(new SecondOpinionError(image));
	}
	public void publishSecondOpinionErrorList() {
		// Nothing is shown when no errors were recorded or the list was never created.
		if(m_listOfSecondOpinionErrors == null || m_listOfSecondOpinionErrors.isEmpty()) {
			return;
		}
		boolean thereArePermissionsOrConnectionIssues = false;
		StringBuffer messageToShow = new StringBuffer();
		for(SecondOpinionError secOpinError : m_listOfSecondOpinionErrors) {
			// The first permission or connection error stops the scan and replaces all detail with
			// the single permissions message; otherwise each error's message goes on its own line.
			if(secOpinError.isPermissionsOrConnectionError()) {
				thereArePermissionsOrConnectionIssues = true;
				break;
			}else {
				messageToShow.append(secOpinError.getMessage() + "\r\n");
			}
		}
		if(thereArePermissionsOrConnectionIssues) {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_PERMISSIONS, "Second Opinion", JOptionPane.ERROR_MESSAGE);
		}else {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_ERRORS_AT_PROCESSING + ":" + "\r\n" + messageToShow.toString(), "Second Opinion", JOptionPane.ERROR_MESSAGE);
		}
	}
	public void initializeCountDownLatchReceivers(int numOfImages) {
		// Each receiver must call countDownReceiversLatch once; a count of 0 makes the await
		// return at once.
		m_secondOpinionReceiversLatch = new CountDownLatch(numOfImages);
	}
	public void awaitReceiversLatch(long timeout, TimeUnit timeunit) {
		try {
			if (m_secondOpinionReceiversLatch != null) {
				// Returns after the timeout even if some receivers have not finished; an
				// interruption is logged and the method returns normally.
				m_secondOpinionReceiversLatch.await(timeout, timeunit);
			}
		} catch (InterruptedException e) {
			RxLogWriter.LOG.error("InterruptedException when waiting for the receivers threads at the countdownlatch", e);
		}
	}
	private void showMessageOfNonSupportedImageType (CDecodedImage cdimage) {
		// Shows the unsupported-image message with the image's type and exposure date, so the user
		// can tell which image was rejected.
		String textToShow = ResImg.L_TB_H_PSO_ERRORS_NON_SUPPORTED + "\r\n" +  ImagingLabels.L_ImageType +  ": " + ImageTools.getImageTypeString(cdimage.getCImage()) + "   " + ResBase.L_EXPOSURE_DATE + ": " + cdimage.getImageDateTime() + "\r\n";
		JOptionPane.showMessageDialog(this, textToShow, "Second Opinion", JOptionPane.ERROR_MESSAGE);
	}

	
}
