/*
 * Hosts the 3D imaging module as a Swing panel: the application calls initModule, then
 * loadServices, then shows the module and asks canClose and exitModule as it switches away.
 * initModule wires the application's proxies into a volume imaging service and registers that
 * service and this module under their interfaces, and loadServices then pulls the imaging, DICOM,
 * cloud and DDX services from the application. The sub-module views, dialogs and controllers are
 * held as fields, and the dialogs are built lazily on first request. Busy and close state is
 * shared through flags and threads that canClose checks before letting the module go.
 */
/*
 * Hosts the 3D imaging panel: it holds the current patient, user and worklist entry and switches
 * between the sub-module UIs, each placed at a fixed card position. The sub-module label list is
 * built from feature checks, and the selected position is worked out from the same checks in the
 * same order, so the two methods must stay aligned. setPatient resets the view, enables or
 * disables the toolbar buttons and passes the patient's images to setImageList. updateImageList
 * filters decoded images before passing them on. Patient and user changes are also forwarded to
 * the volume imaging service.
 */
/*
 * Switches the 3D imaging panel between its sub-modules (explorer, panoramic, section/implant,
 * TMJ, superimpose, surface scan, jaw tracking, ceph and surgery). Each sub-module is a card in
 * m_MainPanel, shown through m_MainCardLayout. selectSubModule maps a requested index to its UI
 * and builds that UI on first use. It also moves licensed-feature holds from the previous
 * sub-module's code to the new one, toggles the toolbar button groups, shows the card and fires a
 * module-change event. getIndex turns the current UI key back into an index so selectSubModule
 * knows what to release, and the init methods build a UI, add it as a card and register it as a
 * listener before sending it a first image change event.
 */
/*
 * Builds the 3D volume viewing module. createUI creates a shared image controller, the
 * segmentation, jaw tracking and surface controllers, an optional renderer, the volume cube UI and
 * the enabled sub-module UIs. It then lays them out as a toolbar strip, a card-switched main area
 * and a card-switched control panel on the right. Sub-module indexes are numbered from 2 in the
 * order their features are found enabled, and the main card layout drives the tool panel's layout
 * so both always show the same card name. A global key dispatcher, a hierarchy listener and
 * application listeners route keys, visibility and module switches to the current UI. m_App,
 * m_featureQueryHelper and volumeImagingServices are dereferenced in createUI, so they must be set
 * before it runs.
 */
/**
 * MAIN UI OF Module 3D. Module 3D is responsible for viewing volume data.
 */
/*
 * Builds the 3D imaging module panel: a horizontal toolbar assembled from six button lists, lazily
 * created surface scan and jaw tracking tool panels added as cards to the main panel, an optional
 * radiology dialog, and a switch between the normal layout and a full-screen layout. The image
 * controller is shared state, because the radiology controller, the surface scan UI and the jaw
 * tracking UI each register on it as image change listeners, so it must exist before those
 * creation methods run. The full-screen switch removes the left side and the tool panel and adds
 * the renderer beside a scrollable tool panel. Switching back reverses this and relies on the
 * scroll pane created by an earlier call with true.
 */
/*
 * Builds the toolbar buttons of a 3D volume imaging panel. createButtons wraps each command in a
 * Swing action: capture, stitch, import, export, print, view, image and launch. It creates the
 * button through XRayModule.createButton and files it in m_Buttons plus a group list such as
 * m_CaptureButtons or m_OutputButtons. Whether a button joins the lists depends on feature
 * licences from m_App, on local settings read through CLocalSettings and m_SettingsDelegator, on
 * system properties and on the platform. createButtons reads m_App, m_BaseProxy,
 * m_SettingsDelegator and m_smartFeature directly, so they must be set before it runs. Handlers
 * such as onCaptureCBCT run only when a button is pressed.
 */
/*
 * Img3DModule is the Swing panel for the 3D imaging module: it builds the toolbar buttons, groups
 * them per view, opens a tool popup and switches which image the module shows. Most of the work is
 * in setCImage. It takes the outgoing image from the ImageController, or from the
 * SurfaceController if the first has none, and saves that image's view, edited volume and surgery
 * data. It then clears the controllers and checks the new image. It passes the new image to the
 * surface or volume controller, picks a sub-module tab and queues renderer refreshes on the event
 * thread. Shared state includes m_RendererPanel.m_InSetCImage, which is true while a change is in
 * progress, plus m_UseJawTrackingTab and first. fillButtonArrays must run after the buttons exist,
 * because each array keeps the references it finds at that moment.
 */
/*
 * Img3DModule is the Swing panel for the 3D imaging view. It keeps the current CT image list,
 * passes it to VolumeImagingServiceImpl and the radiology controller, and switches whole groups of
 * toolbar buttons on or off as the state changes. Delete, properties, stitch, AI segmentation and
 * launch actions take their target image from ImageController, or from SurfaceController while the
 * main card layout shows card "S", and then open a dialog. The stitch flow starts a worker thread
 * held by StitchDialog, waits for it off the event thread, and returns to the event thread before
 * it touches UI or image state.
 */
/*
 * Provides the 3D imaging module panel's actions for handing the current volume or surface scan to
 * other consumers: an external application, a DICOM storage node, printing and a DDX transfer.
 * Launching resolves a LaunchTarget, decodes its module ID into export options, exports the image
 * into a folder and then starts the target process with a command line built from patient, file
 * name and extra file paths. DICOM storage gathers the current image and each visible surface
 * overlay into a list that the storage dialog sends. The DDX export first checks keys and any
 * running transfer, then exports, and later receives the exported file's details through
 * createDDXInfo.
 */
/*
 * Runs two long operations of the 3D imaging panel off the Swing event thread: building and
 * opening a cloud export dialog, and starting a CBCT capture. For export, a worker thread
 * authenticates, checks the account, and assembles a package from the current image, selected
 * surface scans, fitted implant overlays and proface models. A second thread meanwhile holds a
 * modal wait dialog, and the event thread finally hides it and shows the sender dialog. The flags
 * m_CloudDlgIniting and m_isCaptureRunning are shared between these threads and stop overlapping
 * runs. The class also releases the licensed features held in m_MapIndexToFeatureCode.
 */
/*
 * Runs the cone-beam volume capture flow and handles the images it returns. onCaptureCBCTInner
 * checks that the viewer is idle and resolves the reconstruction host and port. In
 * artefact-removal mode it also finds a frame-set ID, either from the current image or by asking
 * the user through getDataSetID. It then opens CBCTCaptureDlg and hands the result to
 * finishCaptureCBCT, directly or from a waiter thread. A single captured volume is shown at once;
 * several volumes go through initStitching, which fills an ID list and the stitching fields before
 * onStitch runs later on the event thread.
 */
/**
 * Panel of the 3D imaging module; the capture methods share m_CTImages, m_3DCapturing and the
 * stitching fields, so they are expected to run on the Swing event thread.
 */
/*
 * Acts as the 3D imaging module panel: it reads a volume image on a background thread, builds the
 * section and panoramic views on first use, and handles user actions such as saving named 3D
 * views, exporting 2D images, importing surface models and moving an image to another patient.
 * Reads are guarded by the m_ReadingImage and m_RetreavingImage flags and the cube's busy state,
 * so only one read runs at a time. Each lazily built view is registered as a module and image
 * change listener, added to m_MainPanel under its own key, and then sent an initial image change
 * event. The radiology dialog and its controller are also created only when first shown.
 */
/**
 * 3D imaging client for Romexis.
 * 
 */
/*
 * Saves 2D images taken from the 3D view into the imaging database, and starts 3D, 4D and STL
 * exports. process2DImage encodes each decoded image as PNG and rewrites its attributes from the
 * loaded volume, the worklist and the current level settings. It then inserts the image through
 * the imaging proxy and, on the Swing event thread, hands the whole batch to the imaging module.
 * The export methods first ask the permission service and reset the shared
 * alternativeImagePathList field. They then run the export on a new named thread, so they return
 * before the export finishes.
 */
/*
 * Runs one 3D volume export for the module panel: export3DCase collects options either from an
 * Export3DDlg shown to the user or from its own arguments, then prepares a working copy of the
 * volume. It downsamples or rescales the volume, burns overlay models into it, crops it, and
 * writes it with its metadata through VolumeExporter. It then delivers the result by burning a
 * disc, building an ISO file, packaging a viewer, or importing the files back as a new image. The
 * call rewrites the shared fields m_ExportFolder, m_ProgressMonitor, m_AutoStart, fExportFolderCMF
 * and alternativeImagePathList, so two exports must not overlap.
 */
/**
 * Swing panel for the 3D imaging module; the shown member covers exporting the current volume and
 * re-importing the exported result.
 */
/*
 * Exports the selected surface scan either to a local folder or into the DDX cloud export flow.
 * exportSurfaceImage checks the selection and fills in the export dialog, or shows it to the user.
 * It then works out the target folder and file name and starts a background thread. That thread
 * writes the data, optionally packages a viewer, and then either passes DDX file data to
 * createDDXInfo or writes an image info text file. The progress monitor is created on the calling
 * thread and closed by the worker thread, which also sets export_progressthread and
 * alternativeImagePathList.
 */
/*
 * Prepares a 3D image for export and supports the module's file import and progress display. The
 * main path clamps every voxel to a ceiling that leaves room above it for marker values. It then
 * writes nerves, implants, abutments and segmented teeth into the voxel frames as those values.
 * Placement follows a cube orientation picked from the export mode or the current window. Overlays
 * are projected slice by slice into one shared ARGB buffer, which is then read back as voxels.
 * Smaller helpers delete the viewer temp folder, pick files while remembering the last folder,
 * open the order form and lazily create the progress monitor.
 */
/*
 * Imports a set of single-frame image files as one multi-frame volume and opens it in the 3D
 * module. onImportDicomImageSF runs two SwingWorkers one after the other. The first decodes TIFF,
 * JPEG, PNG and DICOM files off the event thread and filters out unusable ones; its done() shows a
 * modal preview with a frame slider. If the preview is confirmed, the second worker merges the
 * frames, saves the result through volumeImagingServices and applies XML or embedded content data;
 * its done() refreshes the files module list and opens the image. Both workers share one
 * ProgressMonitor, the decoded image list and the caller's file array, and the second worker
 * empties that list and nulls every entry of that array.
 */
/**
 * Module panel that owns the single-frame import flow; its fields must be set before an import
 * starts, because both workers read them from background threads.
 */
/*
 * Acts as a Swing panel for a 3D imaging module that imports volume and surface files, reads
 * superimposed sub-images from the imaging server and reacts to images reported by another module.
 * An import starts in onImport3DFiles, which checks permission and busy state, opens a chooser and
 * can unpack a CMF case archive. It then sends each file by extension to volumeImagingServices,
 * choosing the route by how many DICOM files were picked. m_CTImages is the shared list of known
 * image infos: onModelImportFinished adds to it, readSubImageFromDB searches it and imagesLoaded
 * compares against it. m_ProgressMonitor is shared between readSubImageFromDB and the polling
 * thread that startImageProgress launches.
 */
/*
 * A Swing panel that hosts the 3D imaging module and keeps track of which submodule UI is active
 * through JavaFX properties. When a submodule is shown or hidden, the work is moved onto the Swing
 * event thread. Module-change listeners are notified so that the listener matching the new module
 * runs after all others. Command keys are mapped to clicks on toolbar buttons. The panel also
 * works out the space left for the module after the toolbar, buffer and tool panels, and cuts
 * decoded image lists down to a single series. Buttons, panels and controllers are fields that get
 * set from outside this class, and every method that uses one first checks that it has been
 * assigned.
 */
package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.event.EventListenerList;

import norrevia.NorreVia;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.ceph.CephUI;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.HUDlg;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.AbstractUI;
import torrotor.ui.AiSegmentationDialog;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.SlicePanelPainter;
import torrotor.ui.StitchDialog;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.cloud.CloudSenderDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import obrera.types.FeatureCode;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import belsatec.uikit.PanelFactory;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import javax.swing.SwingUtilities;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxProgressMonitor;
import torrotor.event.ImageChangeEvent;
import cyrerex.RomexisSplitPaneUI;
import cyrerex.WindowGlue;
import ralradex.tools.RxTimeTools;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import javax.swing.BoxLayout;
import javax.swing.text.JTextComponent;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import torrotor.renderer.CubeRenderer;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.border.Border;
import belsatec.res.ResBase;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RoundedBorder;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import javax.swing.AbstractAction;
import javax.swing.Action;
import belsatec.tools.DbTools;
import renvitec.module.GenericPortalExportTools;
import renvitec.module.XRayModule;
import ralradex.tools.RxTools;
import java.awt.Image;
import java.awt.Point;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import torrotor.event.ModuleChangeEvent;
import torrotor.persistence.SegmentTreeDataPersistence;
import torrotor.ui.IPopupMenuButtons;
import vallanix.tools.GlobalStatusText;
import ralradex.res.RxText;
import valroro.pmdicom.PMDcmTools;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.melmetra.ImageAttrib;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import belsatec.uikit.RxDialog;
import vallanix.tools.LoginDialog;
import javafx.application.Platform;
import belsatec.types.CommandLine;
import belsatec.ui.DDXViewFactory;
import torrotor.dicom.DicomStorage3DDlg;
import ralradex.tools.FileTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.tools.TransferTools;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import java.net.HttpURLConnection;
import javax.swing.ToolTipManager;
import belsatec.cloud.CloudCaseManager;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import vallanix.cloud.CloudCaseView;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.tools.HttpClientTools;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CloudAccountInfo;
import sellemex.melmetra.Overlay;
import javax.swing.JComboBox;
import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import sellemex.melmetra.ImageParam;
import java.util.ListIterator;
import torrotor.ui.CephDialog;
import torrotor.ui.STLImportDialog;
import vallanix.patient.PatientSelectionDlg;
import ralradex.types.RxSettings;
import sellemex.types.CView3d;
import sellemex.melmetra.ViewAttrib;
import java.awt.image.BufferedImage;
import renvitec.ui.ImgPrintEditor;
import torrotor.ui.PlanElementSTLExporter;
import ralradex.types.SyncObject;
import sellemex.tools.DicomTools;
import sellemex.types.CImageOp;
import romexis_lib_sync.tools.SynchronizationMarshallingTools;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import javax.vecmath.Point3d;
import org.apache.commons.io.FileUtils;
import belsatec.tools.ExportTools;
import torrotor.tools.VolumeExporter;
import torrotor.ui.Export3DDlg;
import ralradex.tools.CloudEncryptAndZip;
import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.types.RawImage;
import com.lansazo.dicom.AttributeList;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.ui.ExportSurfaceScanDlg;
import java.awt.Graphics2D;
import java.awt.image.DataBufferInt;
import javax.swing.JFileChooser;
import torrotor.implant.Implant2D;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.panoramic.SplineModel;
import torrotor.ui.ProModelOrderForm;
import java.awt.image.DataBufferUShort;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.JSlider;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import valroro.pmdicom.DicomAttributeConstructUtil;
import sellemex.melmetra.SurfOverlayAttr;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Vector;
import belsatec.tools.ImportTools;
import belsatec.uikit.RxFileFilter;
import sellemex.types.ImgContext;
import javafx.concurrent.Task;
import javax.swing.RootPaneContainer;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.ui.IParentContainer;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.renderer.RayTracingPanel;
import torrotor.ui.SubModuleChangeWorker;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {
	/**
	 * Card layout that remembers the last card shown and can mirror every switch onto a second
	 * card layout, so two containers (for example a main view and its tool panel) stay on the same
	 * card.
	 */
    /**
     * Card layout that remembers the current card and shows the same card
     * on a slave layout.
     */

    /**
     * A CardLayout that remembers the last card name shown and mirrors every show call onto an
     * optional slave layout with the same name.
     */
    public class MyCardLayout extends CardLayout {
		/**
		 * Name of the last card passed to show; null until show is first called.
		 */


        String card;
        CardLayout m_Slave;
        Container m_SlaveParent;
			// The slave is told to show the same name in its own parent, so both containers must
			// hold cards with matching names for the mirroring to take effect.
        /**
         * CardLayout.show does nothing for a name its container lacks, so the slave only changes
         * if its container holds a card with the same name.
         */
            // The name is recorded only here, so cards reached through next, previous, first or
            // last are not reflected in getCurrentCard.

        @Override
        public void show(Container parent, String name) {
            super.show(parent, name);
            // Copies the name, which means a null name throws here after the master has already
            // switched cards.
            card = new String(name);
            if (m_Slave != null) {
                // setSlaveCard must supply both the layout and its container, because the slave is
                // shown on m_SlaveParent.
                m_Slave.show(m_SlaveParent, name);
            }

        }
		/**
		 * Links a slave layout and the container it lays out; passing null as slave turns the
		 * mirroring off again.
		 */

        public void setSlaveCard(CardLayout slave, Container parent) {
            m_Slave = slave;
            m_SlaveParent = parent;
        }
        /**
         * Returns null until show has been called.
         */

        public String getCurrentCard(){
            // Null until show has been called at least once.
            return card;
        }
    }
	
	
	private static final long serialVersionUID = -4799661612282970322L;
  /**
   * Receives every patient and user change from setPatient and setUser, even before the main panel
   * exists.
   */
    /**
     * Receives the controllers and UI pieces at the very end of createUI through
     * attachGuiElementsAndServices.
     */
    /**
     * Used only by the two order-service buttons, which call exportImplantsToMaterialise with 1 or
     * 2; it must be set before either button is pressed.
     */
  /**
   * Receives every image list change, current-image change and deletion made by this panel.
   */
	/**
	 * Receives the image to display via setCImage and pushes new captures into the File module
	 * case list.
	 */
	/**
	 * Reads volume data from the database for onViewImage and holds the current image, which
	 * onViewImage clears before each read starts.
	 */
	/**
	 * Used during re-import to load exported .pro files and to read and show the newly stored
	 * image.
	 */
	// IMaging Services
	/**
	 * Service that every import, decode, image-list and case-list call in this class goes through.
	 */
	
	private VolumeImagingServiceImpl volumeImagingServices;
    /** Imaging proxy.*/
	/**
	 * Proxies, services and controllers are public or package fields read directly by the launcher
	 * thread and the export paths, so they must be set before any action runs.
	 */
	// The imaging proxy

	public IImagingProxy m_ImagingProxy;
	public IDicomServices m_DicomServices;
    /** Base proxy.*/
    /**
     * Passed to DbTools.getDefaultLaunchTarget and to the generic portal button builder in
     * createButtons, so it must be non-null before that method runs.
     */
	public IBaseProxy m_BaseProxy;
	public IDicomProxy m_DicomProxy;
	private CloudServicesProxyFacade m_CloudServices;
	/**
	 * Used only on the cloud path: it supplies the export folder name and is given the full path
	 * of the exported file.
	 */
	
	private IDDXServices m_DDXServices = null;
	
	protected CloudSenderDlg m_cloudSenderDlg = null;
	/**
	 * Recently opened images. setCImage creates this list when it first needs it and adds copies
	 * of ImageInfo through addFirstNoDuplicates_m_CTImages.
	 */
  /**
   * The same list reference is handed to the service, the radiology controller and a newly built
   * StitchDialog.
   */
	/**
	 * Images listed in the module; created lazily by finishCaptureCBCT and filled without
	 * duplicates at the front.
	 */
	/**
	 * Image list handed to setImageList; onMoveImageToOtherPatient removes the moved image from it
	 * in place.
	 */
	/**
	 * Image infos known to the module, searched by id. It is created lazily in
	 * onModelImportFinished, and imagesLoaded treats null or empty as nothing having been read
	 * yet.
	 */
    /**
     * Public and possibly null; addFirstNoDuplicates_m_CTImages does nothing while this list is
     * unassigned.
     */

	/**
	 * The re-import path inserts the new image at the front through
	 * addFirstNoDuplicates_m_CTImages, creating the list if it is still null.
	 */
	public LinkedList<ImageInfo> m_CTImages; // available images, 1st is current
    /** Instance of application shell.*/
    /**
     * Source of every isFeatureLicensed check in createButtons; those checks are made once, so a
     * licence change after the buttons exist does not add or remove any of them.
     */
													// image
	/* FIELDS */
	// application object.
	// The application reference
	public IRxApplication m_App;
	/**
	 * Its device ID selects the default client AE title for DICOM storage.
	 */
	public Device m_ClientWorkstation;
    /**
     * Created in createUI from m_App, read once there to set m_UsePreview, then handed to the
     * image controller and the volume imaging services.
     */
    /**
     * Read for setting keys 416, 423, 7002 and the five preset keys; a button joins the lists only
     * when its key reads exactly 1.
     */
	private SettingsDelegator m_SettingsDelegator;

	public CWorklistEntry m_WorklistEntry;
	// import folder.
	/**
	 * When non-null, a new File built from its path is the chooser's starting folder; when null,
	 * no starting folder is passed.
	 */
	private File m_ImportFolder;
    /**
     * Used by the capture button only when the KEY_B_VISO_CAPTURE property is true; the other
     * capture paths go through onCaptureCBCT.
     */
	private IImagingServices m_ImagingServices;
    /**
     * Never assigned in this class; createUI only passes it on to attachGuiElementsAndServices, so
     * those services get whatever it holds when createUI runs.
     */
	private IPermissionService m_PermissionService;
	/**
	 * Overwritten by every launch and read only inside that launch's background thread.
	 */
	private LaunchTarget m_LaunchTarget;
	// ---------------------------- GUI Components ---------------------------
    /** Volume cube UI which holds Rendering panel and all components for rendering.*/

	/** User interfaces */
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
    /** Comparing volume data feature UI.*/
	public SuperimposeUI m_CompareUI;
    /** Surface scan UI.*/
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public SurgeryUI m_SurgeryUI;
	public CephUI m_CephUI;
    /** It's the main panel of Module 3D which holds all Module3D components.*/
	/**
	 * Parent of the "S" and "J" cards added by the init methods.
	 */

	private JPanel m_MainPanel;
    /** It's the container which contains toolbar and buffer panel.*/
	
	JPanel m_ToolbarAndBufferContainer;
    /** Left side of Module3D contains tool bar and components.*/
	JPanel m_LeftSide;
    /** Holds all control panels of Modules.*/
	public JPanel m_ToolPanel;


	/** Dialogs */
	private UserSettingsDlg m_UserSettingsDlg;
	private ImplantLibraryDlg m_ImplantLibraryDlg;
	private ImplantPropertiesDlg m_ImplantPropertiesDlg;
	private AbutmentDialog m_AbutmentDlg;
	private HUDlg m_HUDlg;
    /**
     * Starts at 0 and is exposed through selectedSubModuleProperty so that observers can react to
     * submodule switches.
     */

	/**
	 * Index of the selected sub-module, starting at 0, which matches m_VolumesIndex.
	 */
	private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);
  /**
   * Holds the active submodule UI, read by getCurrentUI; setCurrentUI refuses null, so it is null
   * only before the first assignment.
   */

	/**
	 * Holds the active sub-module UI; the constructor attaches a listener that reacts to every
	 * change of this value.
	 */
	private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();
	/**
	 * Card names used with this layout: "E", "P", "C", "IMPL", "T", "M", "CEPHU", "SU", "S" and
	 * "J". Each name must match the one given when the UI was added to m_MainPanel, or show() will
	 * not switch to it.
	 */
    /** Main card layout for displaying subjected modules.*/
	
	/**
	 * Card layouts for the main view area and the tool area; the main one may be set to drive the
	 * tool one through setSlaveCard.
	 */
	public MyCardLayout m_MainCardLayout;
    /** Card layout of the tool panel.*/
	private MyCardLayout m_ToolCardLayout;
    /** Common controller with business logics of panels.*/
	// image controller.
	public ImageController m_ImageController;
    /** Cube orientations of the explorer and panoramic views.*/
	// cube orientations for Explorer window. 

	/** UI components */
	protected CrossCubeOrientation[] m_ExplorerOrientations;
    /**
     * Both orientation arrays are taken from the image controller in createUI and stay null until
     * then.
     */
	// cube orientations for Panoramic/Curved window. 
	protected CubeOrientation[] m_PanoramicOrientations;
    /** This panel is rendering panel for volume data.*/
	protected RendererPanelRT m_RendererPanel;
    /** Tabbed pane of the module.*/
	protected JTabbedPane m_TabbedPane;
	private NorreVia m_NORREVIA;
	// The current patient
	public CPatient m_CPatient;
    /** Holds user informations*/
	/** member variable to keep the current user */
	// The current user

	protected CUser m_CUser;
    /**
     * Individual button references, all null until createButtons runs. Some are created even when
     * licences or settings keep them out of m_Buttons, so a non-null field does not mean the
     * button is shown.
     */

	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonImport;
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonAiSegmentation;
	protected AbstractButton m_ButtonDicomPrint;
	protected AbstractButton m_ButtonDicomStorage;
	protected AbstractButton m_ButtonLaunchApp;
	private AbstractButton m_GenericPortalLaunchButton;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;
	protected AbstractButton m_SelectImage;
	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;
	/**
	 * Each list feeds one toolbar group in createToolBar, in the order import, capture, view,
	 * image, output, export.
	 */
    /**
     * Capture-group buttons in creation order: CBCT capture, impression capture, artifact
     * elimination, stitch and, when shown, the smart tools button.
     */
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
  /**
   * Enabled only while a patient is set; pressButton finds entries by component name, so each
   * button needs a unique name to be reachable.
   */
    /**
     * Every shown button in toolbar order. createButtons appends a final null entry, so code that
     * walks this list meets a null as its last element.
     */
	public LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
    /**
     * Input group; the import button is inserted at index 0 so it stays first regardless of what
     * else is added.
     */
  /**
   * Enabled and disabled together by enableImportButtons, and initialised here, so it is never
   * null in the shown code.
   */
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	/**
	 * Every ToolPopup that showPopup creates receives this list.
	 */
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<AbstractButton>();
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
    /** Toolbar contains all tool buttons.*/

	public JPanel m_ToolBarPanel;
	/**
	 * Fallback for DICOM storage when the image controller has no image; used only if it is a
	 * DICOM-supported surface object.
	 */

	private CImage m_saveSTL;
	/**
	 * Reset to false at the start of every capture and set to true by initStitching for certain
	 * film types; passed to onStitch.
	 */

	protected boolean m_VerticalStitchingMode = false;
    /**
     * Both start at 1000; the stitch button sets both to 0 just before calling onStitch, so the
     * first stitch from the toolbar sees 0 rather than 1000.
     */
	/**
	 * Smallest values of image params 601 and 602 seen by initStitching; 1000 is the starting
	 * value and stays if no image carries the param.
	 */
	private double m_MinStitchX = 1000;
	private double m_MinStitchY = 1000;
	/** The WAIT_CURSOR */

	public static final java.awt.Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/** The DEFAULT_CURSOR */

	public static final Cursor DEFAULT_CURSOR = Cursor
			.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
  /**
   * A new monitor is created for each stitch run and closed on the event thread when the stitch
   * thread ends.
   */
	/** The m_ProgressMonitor */
	/**
	 * Created fresh by every export, passed on to ExportTools for the later progress range, and
	 * closed at the end of the export.
	 */
	/**
	 * Recreated for every export; the worker thread closes it in its finally block whether or not
	 * the export succeeds.
	 */
	// progress monitor displayed while loading of image is done.
	/**
	 * Created lazily by readSubImageFromDB and closed when that method ends; the thread from
	 * startImageProgress writes progress and notes to it while the read runs.
	 */
	
	public ProgressMonitor m_ProgressMonitor;
    /** Volume preview component.*/
	public VolumePreview m_VolumePreview;

	public static final String TEMP_VOLUME_NAME = "Rx3D.DCM";
	private static final String JRE_FOLDER = "jre/";
	private static final String DDX_EXPORT_DUMMY = "DDXExport_Dummy";
  /**
   * Decides which sub-modules are offered; getSubModules and getSelectedSubModule must query it in
   * the same order.
   */
    /**
     * Decides which sub-modules createUI numbers and builds; createUI also calls disableRendering
     * on it when the renderer cannot be created.
     */
	
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Tab positions of the sub-modules, from volumes at 0 up to ceph at 9; being protected fields
	 * rather than constants, they can be changed at run time.
	 */
	protected int m_VolumesIndex = 0;
	/**
	 * Sub-module indices that selectSubModule compares against and getIndex returns. Index 0 is
	 * also accepted as the explorer, and getIndex falls back to 1 for keys it does not recognise.
	 */
	protected int m_ExplorerIndex = 1;
  // the position of the submodules in their cardLayout
    /** Indexes of Module3D classes which holds each module and their tools.*/
	protected int m_PanoramicIndex = 2;
  /**
   * These card positions stay fixed when features are disabled, unlike the list positions returned
   * by getSelectedSubModule; Explorer uses the literal position 1 in setSubModule.
   */
    /**
     * These defaults stay in place for any sub-module whose feature is disabled; only enabled
     * sub-modules are renumbered in createUI.
     */
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	/**
	 * Tab indexes that setCImage passes to selectSubModule for surface-scan and jaw-tracking
	 * images.
	 */
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	protected int m_CephIndex = 9;
	/**
	 * Maps a sub-module index to the licensed feature code it needs. Indices absent from the map
	 * skip both acquiring and releasing a license.
	 */
    /** Maps sub-module indexes to feature codes.*/
	/**
	 * Only the values are read, by releaseLicenses, which releases each feature code through
	 * m_App.
	 */

	/**
	 * Maps a sub-module index from the fields above to a license feature code.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();
	// used to automatically start external viewer app

	protected boolean m_AutoStart = false;
    /**
     * Static, so the value set by the most recent createUI call is shared by every instance; it is
     * true only when setting 62 reads exactly 1.
     */
	/**
	 * Static, so the preview setting is shared by every instance of the module.
	 */
	public static boolean m_UsePreview = false;

	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;
    /**
     * Owns the segmentation, jaw tracking, ceph and surgery containers that createUI wires to the
     * renderer panel and to the other controllers.
     */
	// action controller.
	
	/** Controllers */
	ActionController m_ActionController;
	SurgeryContainer m_SurgeryContainer;
	private JawTrackingController m_JawTrackingController;
	private JawSegmentationController m_SegmentationController;
	/** The m_SurfaceController */
	private SurfaceController m_SurfaceController;
  /**
   * When true, enableProFaceButtons forces fixed states on the save and reset buttons, whatever
   * its argument.
   */

	private Boolean m_IsViewer = false;
    /**
     * When true, createUI registers neither the hierarchy listener that concludes dialogs nor the
     * listener that hides the radiology dialog.
     */
	/** is in mpr client mode */
	private boolean m_isMPRClient;
	private JPanel m_BlackModeBuffer;
	/**
	 * True from the moment the capture dialog is created until finishCaptureCBCT starts.
	 */
	
	// Prevents 3D module from closing while capturing.
	private boolean m_3DCapturing = false;
	/**
	 * Kept across exports so a running transfer blocks a new one and the previous stage can be
	 * closed before a new view opens.
	 */
	/**
	 * The worker thread reads this before building DDX info; if it is still null after a
	 * one-second wait, the DDX file data is not updated.
	 */
	
	private DDXExportViewController m_DDXViewController;
    /**
     * A non-zero value makes createButtons build the smart tools button on non-macOS platforms; it
     * is read once, so it must be set before createButtons.
     */

	/**
	 * License code of the smart feature picked in initModule; stays 0 when none of the listed
	 * codes is licensed.
	 */
	public int m_smartFeature = 0;
	/**
	 * Set only when the export starts from the "SU" card; the folder is zipped and then deleted at
	 * the end of the export.
	 */

	File fExportFolderCMF;
  /**
   * Keyed by the same UI name that setControlPanel uses as the card constraint in m_ToolPanel.
   */
    /**Holds panels for each {@link AbstractUI} instance.*/
    HashMap<String, JScrollPane> m_ControlPanels = new HashMap<String, JScrollPane>();
	/**
	 * Background thread that builds the surgery UI. A new one starts only when none exists or the
	 * last one has finished, so repeated surgery requests during setup do not build it twice.
	 */

	Thread m_SurgeryInitThread;
	/**
	 * Returned by createUIDone; starts out false.
	 */
    /* ==============STATE VARIABLES==================== */

	/**
	 * Together with m_CreateUIStarted, marks a UI build that is under way; canClose refuses while
	 * started is true and done is still false.
	 */
	boolean m_CreateUIDone = false;
    /**
     * Set on entry to createUI, while m_CreateUIDone is set only after the final wiring step, so
     * an exception escaping createUI leaves Started true and Done false.
     */
	boolean m_CreateUIStarted = false;
    /*===============VARIABLES FOR "Loading" TEXTS=====================**/
//  buffer panel
	JPanel buffer_panel_sur;
	JScrollPane m_FullScreenToolPanel;
	/**
	 * selectSubModule calls initSurfaceScanPanel and initJawTrackingPanel only while the matching
	 * flag is false.
	 */
	/**
	 * Each flag becomes true only after its init method completes without an exception.
	 */

	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

	ToolPopup m_ToolPopUp;
	/**
	 * Stays true until setCImage receives an image whose ImageInfo type is 5. While it is true,
	 * the clearing step runs even when no image is current.
	 */

	protected boolean first = true;
	/**
	 * Read by setCImage: when true, a 3D image skips the surface controller and opens on the
	 * jaw-tracking tab.
	 */
	
	private boolean m_UseJawTrackingTab = false;
	/**
	 * Counts the setCImage calls that get past the check for a missing UI.
	 */

	int call_count = 0;
	/**
	 * Set at the start of each setCImage call so the last line can log how long the call took.
	 */
	long setcimage_start_time = 0;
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
	 * Set before the worker starts; cleared by the event-thread runnable once a dialog was queued,
	 * or by the worker's catch or finally when none was.
	 */
	boolean m_CloudDlgIniting = false; // Used to control that we don't open
										// multiple dialog instances.

	JOptionPane m_notd = null;
	/**
	 * Created and shown on its own thread, because a modal setVisible(true) blocks the calling
	 * thread until the dialog is hidden.
	 */

	JDialog m_optionalWaitCloudInit;
	/**
	 * Static, so one capture at a time holds across all instances of this module.
	 */

	private static boolean m_isCaptureRunning = false;
	/**
	 * Set by onViewImage before a reader thread starts and cleared by that thread. While it is
	 * set, a further onViewImage call is refused with a busy message.
	 */
    // set while an image is being read

	boolean m_ReadingImage = false;
    // set while an image is being retrieved

	boolean m_RetreavingImage = false;
	/**
	 * When set, the launcher polls it every 100 ms after exporting and only builds the command
	 * line once it has ended.
	 */
	/**
	 * Holds only the most recently started export thread; each new export overwrites it.
	 */
	/**
	 * Set each time an export with a surface scan UI starts; the method does not wait on it.
	 */

	/**
	 * Export worker thread; canClose refuses while it is alive.
	 */
	Thread export_progressthread;
	/**
	 * Read by the launcher when the export returns no paths, and by createDDXInfo, where a first
	 * entry of "DDXExport_Dummy" marks a DDX export.
	 */
	/**
	 * Replaced on every export call and returned at once; the shown code only ever adds the DDX
	 * marker string to it.
	 */
	/**
	 * Recreated on each export and handed to ExportCase, which fills it; the same list is what the
	 * export returns.
	 */
	/**
	 * Replaced only by default-mode exports without a viewer, where it holds the written paths
	 * after the leading "DDXExport_Dummy" entry.
	 */

	LinkedList<String> alternativeImagePathList;
	/**
	 * Root folder of the current export: either the emptied temporary "viewer" folder or the
	 * folder from the dialog, always ending with a separator.
	 */

	String m_ExportFolder;
	/**
	 * Overlays waiting for the next image that loads into the ImageController. They are added to
	 * the SurfaceController once, then the list is dropped.
	 */
	/**
	 * Overlays imported without being shown (ProFace and OBJ models). A fresh list replaces it on
	 * each single-DICOM multi-file import and on each CMF-case overlay import.
	 */

	ArrayList<CImage> m_ImportedProfaceOverlays;
	/**
	 * Patient id of the first image that imagesLoaded received while the module had no images; it
	 * is compared with m_CPatient.
	 */

	public int m_LastSeenPatient;
  /**
   * When set, the next setPatient with a non-null patient clears it and asks the service to reload
   * the image list once.
   */
	/**
	 * Flag controlling image loading behavior
	 * if set to true - read the last seen selected images 
	 * otherwise wait for new images from ImageModule
	 */

	/**
	 * Volatile so a change made on one thread is seen by reads on another without extra locking.
	 */
	public volatile boolean m_NeedToLoadImages = false;
    /**
     * Stores entries as alternating class and listener pairs, which both the duplicate check and
     * the firing loop rely on.
     */

	protected EventListenerList m_EventListeners = new EventListenerList();


	String m_GlobalStatusText = null;
    /**
     * Created in createUI with the text LOADING and placed in buffer_panel_sur under the toolbar;
     * null until then.
     */
  public JLabel m_GlobalStatusLabel = null; // overall status message label


	/**
	 * Standard module construction, equivalent to passing false for the MPR client flag.
	 */
	public Img3DModule() {
		this(false);
	}

	/**
	 * The MPR client flag is stored and later handed to the feature query helper in initModule.
	 */
	public Img3DModule(boolean isMPRClient) {
		super(1, null);
		m_isMPRClient = isMPRClient;

		// Every change of the current UI, including a change to or from null, is forwarded with
		// both the old and new value.
		m_currentUIProperty.addListener((observable, oldUI, newUI) -> {
			m_selectedSubmoduleProperty.set(getSelectedSubModule());
		});
	}

	/**
	 * Besides setting the cursor, drives the application busy animation: null or the default
	 * cursor turns it off, any other cursor such as WAIT_CURSOR turns it on. m_ImageController
	 * must already be set, since its cursor is reset first.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		m_ImageController.resetCursor();
		super.setCursor(cursor);
		m_App.showBusyAnim(cursor != null && cursor != Cursor.getDefaultCursor());
	}

	/**
	 * Must run before loadServices, which relies on m_App and volumeImagingServices set here.
	 */
	@Override
	public void initModule(IRxApplication app) throws Exception {
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		m_App = app;
		
		// The helper answers the feature queries used later, such as whether rendering,
		// segmentation or implants are enabled.
		m_featureQueryHelper = new Module3dFeatureQueryHelper(m_App, m_isMPRClient);

		// The proxies and workstation are read before the volume service is created because its
		// constructor takes them.
		m_BaseProxy = m_App.getBaseProxy();
		m_ImagingProxy = m_App.getImagingProxy();
		m_DicomProxy = m_App.getDicomProxy();
		m_ClientWorkstation = m_App.getClientWorkstation();
		
		volumeImagingServices = new VolumeImagingServiceImpl(this, m_App, m_ImagingProxy,
				m_featureQueryHelper, m_ClientWorkstation);
		
		// The same service object is registered under two interfaces, so both lookups return one
		// shared instance.
		m_App.registerService(I3DImagingServices.class, volumeImagingServices);
		m_App.registerService(ICloudSteward.class, volumeImagingServices);
		m_App.registerService(IRx3dImagingModule.class, this);

		// Static field, so every slice painter sees the application of the most recently
		// initialized module.
		SlicePanelPainter.m_App = app;

		// Use the first licensed smart feature
		for(int code : FeatureCode.smartList)
		{
			if(m_App.isFeatureLicensed(code))
			{
				m_smartFeature = code;
				break;
			}
		}
	}
	
	public Module3dFeatureQueryHelper getFeatureQueryHelper() {
		return m_featureQueryHelper;
	}
	
	public boolean isSegmentationEnabled(){
		return m_featureQueryHelper.isSegmentationEnabled();
	}
	public boolean isRenderingEnabled(){
		return m_featureQueryHelper.isRenderingEnabled();
	}

	/**
	 * Called after initModule; registers this module to receive image load events from the imaging
	 * service.
	 */
	@Override
	public void loadServices() {
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);

		// Cloud services are fetched only when the local setting read here equals 1; otherwise
		// m_CloudServices stays null.
		if(CLocalSettings.getIntVal(407, 1, true) == 1)
			m_CloudServices = m_App.getCloudServices();
		
		// Likewise the DDX service is looked up only when its local setting equals 1, leaving
		// m_DDXServices null otherwise.
		if(CLocalSettings.getIntVal(406) == 1)
			m_DDXServices = (IDDXServices) m_App.getServiceProvider(IDDXServices.class);

		m_DicomServices = (IDicomServices) m_App.getServiceProvider(IDicomServices.class);
		m_PermissionService = m_App.getPermissionService();
		// The DICOM services are looked up before this line so the volume service receives them.
		volumeImagingServices.setServices(m_DicomServices);
	}

	/**
	 * Resets the current UI's edit state, hides the active sub-module on the Swing event thread
	 * and then clears the loaded image from the volume service.
	 */
	@Override
	public void exitModule() {
		if(getCurrentUI() != null)
			getCurrentUI().setDefaultEditState();

		hideCurrentSubModuleOnSwingEDT();
		
		volumeImagingServices.setCImage(null, false);
	}

	@Override
	public String getName() {
		return "3D";
	}

	/**
	 * Returns the correct help code for the active sub module
	 * 
	 * @return help code
	 */
	@Override
	public int getHelpCode() {
		if(getCurrentUI() == null) {
			return -1;
		}
		return getCurrentUI().getHelpCode();
	}

	/**
	 * Clears any pending launch target each time the module becomes the selected one before
	 * focusing.
	 */
	@Override
	public void setSelected() {
		m_LaunchTarget = null;
		setInitialFocus();
	}

	@Override
	public JComponent getMainPanel() {
		return this;
	}

	/**
	 * Created lazily on first call; loadLocalSettings and loadSecondaryModuleLocalSettings then
	 * find the dialog already built and only load its values, so settings are read once per
	 * creation.
	 */
	public UserSettingsDlg getUserSettingsDialog() {
		if (m_UserSettingsDlg == null) {
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
			loadLocalSettings();
			loadSecondaryModuleLocalSettings();
		}
		return m_UserSettingsDlg;
	}

	/**
	 * Built lazily; the library and abutment dialogs are created first because the constructor
	 * below takes both of them.
	 */
	public ImplantPropertiesDlg getImplantPropertiesDialog() {
		if (m_ImplantPropertiesDlg == null) {
			getImplantLibraryDialog();
			getAbutmentDialog();

			m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController,
					m_ImplantLibraryDlg, m_AbutmentDlg, m_featureQueryHelper.isImplantEnabled(),
					m_featureQueryHelper.isImplantEnabled());

			// Model changes are fired once the dialog exists, so listeners receive the current
			// model state.
			m_ActionController.fireModelChanges();
		}
		return m_ImplantPropertiesDlg;
	}

	/**
	 * Built lazily and registered for both library and model changes, together with its implant
	 * and fixation pin listeners; the two fire calls then push the current model and library state
	 * to all of them.
	 */
	public ImplantLibraryDlg getImplantLibraryDialog() {
		if (m_ImplantLibraryDlg == null) {

			Frame owner = m_App.getMainFrame();
			// On macOS the dialog gets a fresh JFrame as owner instead of the application main
			// frame.
			if(UITools.isMac())
				owner = new JFrame();

			m_ImplantLibraryDlg = new ImplantLibraryDlg(m_App, owner,
					m_ActionController, true,
					isRenderingEnabled(), !m_IsViewer, false);
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getImplantsChangeListener());
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg.getFixationPinsChangeListener());
			m_ActionController.fireModelChanges();

			m_ActionController.fireLibraryChanges();
		}
		return m_ImplantLibraryDlg;
	}

	/**
	 * Built lazily; model changes are fired once the dialog exists.
	 */
	public AbutmentDialog getAbutmentDialog() {
		if (m_AbutmentDlg == null) {
			m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController,
					isRenderingEnabled());
			m_ActionController.fireModelChanges();
		}
		return m_AbutmentDlg;
	}

	/**
	 * Built lazily from the image and action controllers; model changes are fired once the dialog
	 * exists.
	 */
	public HUDlg getHUDlg() {
		if (m_HUDlg == null) {
			m_HUDlg = new HUDlg(m_App.getMainFrame(), m_ImageController, m_ActionController);
			m_ActionController.fireModelChanges();
		}
		return m_HUDlg;
	}

	/**
	 * Creates the user settings dialog when missing, then loads its local settings values.
	 */
	public void loadLocalSettings(){
		if(m_UserSettingsDlg==null){
			m_UserSettingsDlg=new UserSettingsDlg(m_App.getMainFrame(),m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
		}
		if(m_UserSettingsDlg != null){
			m_UserSettingsDlg.loadLocalSettingsValues();
		}
	}

	/**
	 * Same creation as loadLocalSettings, then loads the secondary module settings values instead.
	 */
	public void loadSecondaryModuleLocalSettings(){
		if(m_UserSettingsDlg==null){
			m_UserSettingsDlg=new UserSettingsDlg(m_App.getMainFrame(),m_ActionController,
					m_ImageController, m_featureQueryHelper.isImplantEnabled());
		}
		if(m_UserSettingsDlg != null){
			m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
		}
	}

	@Override
	public IAdminModule getAdminModule() {
		return null;
	}

	@Override
	public boolean hasAdminModule() {
		return false;
	}

	/**
	 * Checks run in order and the first that applies decides: a live export thread, a capture, or
	 * an unfinished UI build each block closing; with no voxel cube UI built yet closing is
	 * allowed.
	 */
	@Override
	public boolean canClose() {
		// Not closable while exporting, capturing, building the UI or segmenting
		if(export_progressthread != null && export_progressthread.isAlive()){
			return false;
		}
		
		if(m_3DCapturing)
			return false;

		if(m_CreateUIStarted && !m_CreateUIDone)
			return false;

		if(m_SurfaceScanInitDone){
			if(getCurrentUI() == m_SurfaceScanUI){
			}
		}

		if(m_VoxelCubeUI == null)
			return true;

		// A jaw segmentation in the voxel cube blocks closing before the controller checks.
		if(m_VoxelCubeUI.isJawSegmentationInProgress())
			return false;

		// When a segmentation controller exists and is idle, the decision passes to the current
		// UI's canChangeModule, so the busy check below is reached only when no controller has
		// been created.
		if(m_SegmentationController != null){
			if(m_SegmentationController.isSegmenting())
				return false;
			else
				return getCurrentUI().canChangeModule();
		}
		return !m_VoxelCubeUI.isBusy();
	}

	/**
	 * Always true, so the application has to provide a patient before this module is used.
	 */
	@Override
	public boolean needsPatient() {
		return true;
	}

	public CPatient getPatient() {
		return m_CPatient;
	}

  public boolean isModuleOrFeatureLicensed(int feature)
  {
    return m_App.isFeatureLicensed(feature);
  }

  public double getPixelSize()
  {
    return m_ImageController.getPixelSizeMM();
  }

  public void selectJawTrackingModule()
  {
    selectSubModule(getIndex("J"));
  }

  public void selectSurgeryModule()
  {
    selectSubModule(getIndex("SU"));
  }

  @Override
  public void pressButton(String name)
  {
    // Linear scan: the first button whose name equals the argument is clicked, which runs its
    // listeners on the calling thread. Null entries and non-matching names are only logged.
    for (AbstractButton ab : m_Buttons)
    {
      if (ab != null)
      {
        String abActionName = ab.getName();
        if ((abActionName != null) && (abActionName.equals(name)))
        {
          RxLogWriter.LOG.debug("Img3DModule:pressButton:" + name + ":found:pressing...");

          ab.doClick();

          return;
        }
        RxLogWriter.LOG.debug("Img3DModule:pressButton:" + abActionName);
      }
      else
      {
        RxLogWriter.LOG.debug("Img3DModule:pressButton:ab==null");
      }
    }
    RxLogWriter.LOG.debug("Img3DModule:pressButton:" + name + ":not found...");
  }

  @Override
  public String[] getSubModules()
  {
    LinkedList<String> subs = new LinkedList<>();

    // Explorer is always first. With only panoramic and TMJ enabled the result is [Explorer,
    // Panoramic, TMJ].
    subs.add(new String(ResImg3D.L_EXPLORER));

    if (m_featureQueryHelper.isPanoramicEnabled())
    {
      subs.add(new String(ResImg3D.L_PANORAMIC));
    }

    if ((m_featureQueryHelper.isSectionalEnabled()) || (m_featureQueryHelper.isImplantEnabled()))
    {
      // One slot covers both features: the implant label wins when implants are enabled, otherwise
      // the cross-section label is used.
      subs.add(new String(m_featureQueryHelper.isImplantEnabled() ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION));
    }

    if (m_featureQueryHelper.isTMJEnabled())
    {
      subs.add(new String(ResImg3D.L_TMJ));
    }

    if (m_featureQueryHelper.isCompareEnabled())
    {
      subs.add(new String(ResImg3D.L_SUPERIMPOSE));
    }

    if (m_featureQueryHelper.isSurfaceScanEnabled())
    {
      subs.add(new String(ResImg3D.L_SURFACE));
    }

    if (m_featureQueryHelper.isJawTrackingEnabled())
    {
      // This literal must match the one tested in setSubModule.
      subs.add(new String("Jaw Motion"));
    }

    if (m_featureQueryHelper.is3dCephEnabled())
    {
      subs.add(new String(ResImg3D.L_3DCEPH));
    }

    if (m_featureQueryHelper.isSurgeryEnabled())
    {
      subs.add(new String(ResImg3D.L_SURGERY));
    }

    String[] array = new String[subs.size()];
    subs.toArray(array);

    return array;
  }

  @Override
  public boolean setSubModule(String subFeature)
  {
    // Each label is tested independently and mapped to its fixed card position. An unknown label
    // returns false, and a null argument throws a NullPointerException.
    boolean ret = false;

    if (subFeature.equals(ResImg3D.L_EXPLORER))
    {
      ret = selectSubModule(1);
    }
    if (subFeature.equals(ResImg3D.L_PANORAMIC))
    {
      ret = selectSubModule(m_PanoramicIndex);
    }
    if ((subFeature.equals(ResImg3D.L_IMPLANTS)) || (subFeature.equals(ResImg3D.L_CROSS_SECTION)))
    {
      ret = selectSubModule(m_SectionIndex);
    }
    if (subFeature.equals(ResImg3D.L_TMJ))
    {
      ret = selectSubModule(m_TMJIndex);
    }
    if (subFeature.equals(ResImg3D.L_SUPERIMPOSE))
    {
      ret = selectSubModule(m_CompareIndex);
    }
    if (subFeature.equals(ResImg3D.L_SURFACE))
    {
      ret = selectSubModule(m_SurfaceScanIndex);
    }
    if (subFeature.equals("Jaw Motion"))
    {
      ret = selectSubModule(m_JawTrackingIndex);
    }
    if (subFeature.equals(ResImg3D.L_3DCEPH))
    {
      ret = selectSubModule(m_CephIndex);
    }
    if (subFeature.equals(ResImg3D.L_SURGERY))
    {
      ret = selectSubModule(m_SurgeryIndex);
    }

    return ret;
  }

  @Override
  public int getSelectedSubModule()
  {
    if (getCurrentUI() != null)
    {

      // Counts the enabled sub-modules in getSubModules order until the current UI matches.
      // Example: panoramic disabled, sectional enabled and SectionUI current gives 1. The method
      // returns -1 when there is no current UI or it matches none of the enabled ones.
      int index = 0;

      if (getCurrentUI() == m_VoxelCubeUI) return index;
      if (m_featureQueryHelper.isPanoramicEnabled())
      {
        index++;
        if (getCurrentUI() == m_PanoramicUI) return index;
      }

      if ((m_featureQueryHelper.isSectionalEnabled()) || (m_featureQueryHelper.isImplantEnabled()))
      {
        index++;
        if (getCurrentUI() == m_SectionUI) return index;
      }

      if (m_featureQueryHelper.isTMJEnabled())
      {
        index++;
        if (getCurrentUI() == m_TMJUI) return index;
      }

      if (m_featureQueryHelper.isCompareEnabled())
      {
        index++;
        if (getCurrentUI() == m_CompareUI) return index;
      }

      if (m_featureQueryHelper.isSurfaceScanEnabled())
      {
        index++;
        if (getCurrentUI() == m_SurfaceScanUI) return index;
      }

      if (m_featureQueryHelper.isJawTrackingEnabled())
      {
        index++;
        if (getCurrentUI() == m_JawTrackingUI) return index;
      }

      if (m_featureQueryHelper.is3dCephEnabled())
      {
        index++;
        if (getCurrentUI() == m_CephUI) return index;
      }

      if (m_featureQueryHelper.isSurgeryEnabled())
      {
        index++;
        if (getCurrentUI() == m_SurgeryUI) return index;
      }
    }

    return -1;
  }

  public void setControlPanel(String ui, JPanel controlPanel)
  {
    // The scroll step is smaller on macOS, 5 against 40 pixels per unit.
    JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(controlPanel, true);

    if (UITools.isMac())
    {
      scrollPane.getVerticalScrollBar().setUnitIncrement(5);
    }
    else
    {
      scrollPane.getVerticalScrollBar().setUnitIncrement(40);
    }

    m_ControlPanels.put(ui, scrollPane);
    // The ui string is the card name, so the control panel can later be shown with the card layout
    // by that name.
    m_ToolPanel.add(scrollPane, ui);

    if (m_ToolPanel.getComponentCount() == 0)
    {
      m_ToolPanel.add(scrollPane);
    }
  }

  @Override
  public void setPatient(CPatient cpatient)
  {
    // Before the main panel exists there is no UI to reset, so only the patient is stored and
    // forwarded.
    if (m_MainPanel == null)
    {
      // the panel is not initialized yet: only remember the patient
      m_CPatient = cpatient;
      volumeImagingServices.setPatient(m_CPatient);

      return;
    }

    /** Check any running task before Patient change */
    runOnLeaveModuleTasks(getCurrentUI());

    // clear old status message
    if (m_GlobalStatusLabel != null) m_GlobalStatusLabel.setText(" ");

    // switch to the "E" card
    m_MainCardLayout.show(m_MainPanel, "E");

    // to overwrite the previous selection
    m_WorklistEntry = null;

    m_CPatient = cpatient;
    volumeImagingServices.setPatient(m_CPatient);

    // A null patient disables all buttons and clears the image list.
    boolean enabled = m_CPatient != null;

    for (AbstractButton button : m_Buttons)
    {
      if (button != null)
      {
        button.setEnabled(enabled);
      }
    }

    boolean resetCurrentImage = true;

    // set empty menu and return
    if (!enabled)
    {
      RxLogWriter.LOG.debug("Img3DModule:setPatient");
      setImageList(null, false, resetCurrentImage);

      return;
    }

    // The cast requires getImageList to return a LinkedList; any other List type throws
    // ClassCastException.
    LinkedList<ImageInfo> infos = (LinkedList<ImageInfo>) cpatient.getImageList();
    Hashtable<Integer, ?> cdimagehs = cpatient.getCDImageHashtableCopy();
    ArrayList<CDecodedImage> cdimages = new ArrayList<>();

    // Copies the decoded images out of the hashtable copy. Their order follows the hashtable's
    // iteration, which has no defined order.
    for (Iterator<?> iter = cdimagehs.values().iterator(); iter.hasNext();)
    {
      CDecodedImage cdi = (CDecodedImage) iter.next();
      cdimages.add(cdi);
    }

    setImageList(infos, cdimages, false, resetCurrentImage);

    if (m_NeedToLoadImages)
    {
      m_NeedToLoadImages = false;
      volumeImagingServices.updateImageList(resetCurrentImage);
    }
  }

  @Override
  public void setWorklistEntry(CWorklistEntry worklistEntry)
  {
    CPatient cpatient = worklistEntry.getCPatient();

    // The order matters: setPatient nulls m_WorklistEntry, so the entry is assigned after it
    // returns.
    setPatient(cpatient);

    // set selected worklist entry
    m_WorklistEntry = worklistEntry;
  }

  public void updateImageList(ArrayList<CDecodedImage> images)
  {
    LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();

    for (CDecodedImage cd : images)
    {
      ImageInfo ii = cd.getImageInfo();
      // Only images of type 5 with subtype 1 are kept in the first pass.
      if ((ii.getImageType() == 5) && (ii.getImageSubType() == 1))
      {
        listImageInfo.add(ii);
      }
    }

    // Type 8 images are added only when surface scan is enabled. Only then is the whole list, type
    // 5 entries included, sorted by image ID from highest to lowest. Otherwise the input order is
    // kept.
    if (m_featureQueryHelper.isSurfaceScanEnabled())
    {
      // add images of type 8 only when the surface module is enabled, newest first

      for (CDecodedImage cd : images)
      {
        ImageInfo ii = cd.getImageInfo();
        if (ii.getImageType() == 8)
        {
          listImageInfo.add(ii);
        }
      }

      Comparator<ImageInfo> comparator = new Comparator<ImageInfo>()
      {

        @Override
        public int compare(ImageInfo o1, ImageInfo o2)
        {
          ImageInfo i1 = o1;
          ImageInfo i2 = o2;
          int res = 0;
          // Returns 1 when the first ID is smaller, so larger IDs come first: IDs 3, 7, 5 become
          // 7, 5, 3. Equal IDs return 0, and Collections.sort is stable, so their relative order
          // is kept.
          if (i1.getImageID() < i2.getImageID()) res = 1;
          else if (i1.getImageID() > i2.getImageID()) res = -1;
          return res;
        }
      };
      Collections.sort(listImageInfo, comparator);
      comparator = null;
    }

    setImageList(listImageInfo, images, true, false);

  }

  private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list)
  {
    // Keeps every entry whose subtype is not 110 and then empties the caller's list, so the
    // argument must not be used afterwards.
    LinkedList<ImageInfo> profaceList = new LinkedList<>();

    for (ImageInfo ii : list)
    {
      if (ii.getImageSubType() != 110)
      {
        profaceList.add(ii);
      }
    }

    list.clear();
    return profaceList;
  }

  @Override
  public void setUser(CUser cuser)
  {
    // Stored locally and forwarded to the imaging service in the same call.
    m_CUser = cuser;
    volumeImagingServices.setUser(m_CUser);
  }

  public ImageController getImageController()
  {
    return m_ImageController;
  }

  public VoxelCubeUI getVoxelCubeUI()
  {
    if (m_VoxelCubeUI != null)
    {
      return m_VoxelCubeUI;
    }

    return null;
  }

	/**
	 * Returns true only when a sub-module was shown, or when surgery setup was started or is still
	 * running. It returns false when the index is already current, the current UI refuses the
	 * change, no license is granted, the surgery checks fail, or the feature is off or its data is
	 * missing.
	 */
	public boolean selectSubModule(int subModuleIndex) {
		// Precondition: a current UI must exist, because every path below dereferences
		// getCurrentUI().
		assert getCurrentUI() != null;

		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":called:" + getCurrentUI().getUIKey());
		boolean already = false;

		// Both 0 and 1 mean the explorer.
		if (subModuleIndex == 0 || subModuleIndex == 1) {
			if (getCurrentUI() == m_VoxelCubeUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_PanoramicIndex) {
			if (getCurrentUI() == m_PanoramicUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SectionIndex) {
			if (getCurrentUI() == m_SectionUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_TMJIndex) {
			if (getCurrentUI() == m_TMJUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_CompareIndex) {
			if (getCurrentUI() == m_CompareUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SurfaceScanIndex) {
			if (getCurrentUI() == m_SurfaceScanUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_JawTrackingIndex) {
			if (getCurrentUI() == m_JawTrackingUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_CephIndex) {
			if (getCurrentUI() == m_CephUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SurgeryIndex) {
			if (getCurrentUI() == m_SurgeryUI) {
				already = true;
			}
		}
		// Returning here, before the leave tasks and license handling, means a repeated click
		// changes nothing.
		if (already) {
			RxLogWriter.LOG.debug("Img3DModule:selectSubModule:sub module already selected, do nothing.");
			return false;
		}

		runOnLeaveModuleTasks(getCurrentUI());

		// A veto stops the switch, but the leave tasks above have already run by this point.
		if (!getCurrentUI().canChangeModule()) {
			return false;
		}

		m_ImageController.storeCurrentView();

		// hasProImage is only evaluated when there is no 3D image. With a 3D image it stays false,
		// and the surface-scan branch accepts either flag anyway.
		boolean has3dimage = m_ImageController.getCImage() != null;
		boolean hasProImage = (has3dimage) ? false : m_SurfaceController.hasSurfaceModels();
		// Computed up front because it also decides further down who fires the module-change
		// event: this method, or the surgery thread.
		boolean isReadyForSurgery = (subModuleIndex == m_SurgeryIndex) && m_featureQueryHelper.isSurgeryEnabled()
				&& has3dimage;

		// Captured before any switch, since the license release and the surgery thread's change
		// event both need the old UI's key and index.
		String previousUIKey = getCurrentUI().getUIKey();
		int previousIdx = getIndex(previousUIKey);

		String subModule = null;

		// Entering ceph sets the object visibility and leaving ceph resets it; both tests use the
		// UI that is current before the switch.
		if (m_CephUI != null) {
			if (subModuleIndex == m_CephIndex) {
				m_CephUI.setObjectVisibility();
			}
		}

		if (m_CephUI != null) {
			if (getCurrentUI() == m_CephUI) {
				m_CephUI.resetObjectVisibility();
			}
		}

		// try to acquire the license for the requested feature code.
		if (m_MapIndexToFeatureCode.containsKey(subModuleIndex)) {
			int featureCode = m_MapIndexToFeatureCode.get(subModuleIndex);

			// Feature code 104 is counted as acquired without asking m_App. Example: moving from
			// an index mapped to code A to one mapped to code B acquires B, releases 104, and the
			// block below then releases A.
			boolean licenseAcquired = (featureCode == 104)
					? true
					: m_App.acquireLicensedFeature(featureCode);

			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(this, ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}

			// feature 104 needs no license of its own; any other feature releases it.
			if (featureCode != 104) {
				m_App.releaseLicensedFeature(104);
			}
		}

		// release the license of the previous sub-module, if any.
		if (subModuleIndex != previousIdx) {
			// previousIdx comes from getIndex on the old UI key, so a key it does not recognise
			// counts as index 1.
			if (m_MapIndexToFeatureCode.containsKey(previousIdx)) {
				m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
			}
		}

		// set the mouse cursor.
		this.setCursor(WAIT_CURSOR);
		// These buttons start enabled; the branches below switch off the ones their sub-module
		// does not use.
		enableAIButton(true);
		enableImportButtons(true);
		enableDDXButton(true);

		// select the requested module.
		if (subModuleIndex == 0 || (subModuleIndex == 1 && has3dimage)) {

			this.enableExplorerButtons(true);
			this.enableImagingButtons(has3dimage, false);

			// let the CardLayout switch to the other panel.
			setCurrentUI(m_VoxelCubeUI);
			m_MainCardLayout.show(m_MainPanel, "E");

			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_EXPLORER";
		}

		else if (subModuleIndex == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage) {
			// panoramic may not exist at the beginning so that if it is not created it must be.
			if (null == m_PanoramicUI) {
				initPanoramicUI();
			}

			setCurrentUI(m_PanoramicUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "P");

			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_PANORAMIC";
		}

		else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage) {
			// section ui may not exist at the beginning so that if it is not created it must be.
			if (null == m_SectionUI) {
				initSectionUI();
			}

			setCurrentUI(m_SectionUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "C");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			// The label depends on whether implants are enabled, even though the card shown is
			// "C".
			subModule = m_featureQueryHelper.isImplantEnabled() ? "ResImg3D.L_IMPLANTS" : "ResImg3D.L_CROSS_SECTION";
		}

		else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage) {
			// section ui may not exist at the beginning so that if it is not created it must be.
			if (null == m_SectionUI) {
				initSectionUI();
			}

			setCurrentUI(m_SectionUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_IMPLANTS";
		}

		else if (subModuleIndex == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage) {
			if (null == m_TMJUI) {
				// The split-pane UI's static m_Black flag is raised only while the TMJ UI and its
				// card are built, and lowered again before the first image event.
				RomexisSplitPaneUI.m_Black = true;

				m_TMJUI = new TMJUI(
					m_App.getMainFrame(),
					this.isRenderingEnabled(),
					m_RendererPanel,
					this,
					m_ImageController,
					m_ActionController
				);

				addModuleChangeListener(m_TMJUI);
				m_ImageController.addImageChangeListener(m_TMJUI);
				m_MainPanel.add(m_TMJUI, "T");

				RomexisSplitPaneUI.m_Black = false;
				// Feeds the new UI an image change event from m_ImageController so it picks up the
				// already loaded image.
				m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}

			setCurrentUI(m_TMJUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			this.enableDDXButton(false);
			m_MainCardLayout.show(m_MainPanel, "T");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_TMJ";
		}

		else if (subModuleIndex == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
			if (null == m_CompareUI) {
				RomexisSplitPaneUI.m_Black = true;

				m_CompareUI = new SuperimposeUI(
					m_App.getMainFrame(),
					this.isRenderingEnabled(),
					m_RendererPanel,
					this,
					m_ImageController,
					m_ActionController
				);

				addModuleChangeListener(m_CompareUI);
				m_ImageController.addImageChangeListener(m_CompareUI);
				m_MainPanel.add(m_CompareUI, "M");

				RomexisSplitPaneUI.m_Black = false;

				// add annotation listener to renderer panel.
				if (isRenderingEnabled()) {
					m_CompareUI.addAnnotationListener(m_RendererPanel);
				}

				m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}

			// now the compare panel exists
			setCurrentUI(m_CompareUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);
			this.enableCompareButtons(true);

			this.enableDDXButton(false);
			m_MainCardLayout.show(m_MainPanel, "M");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			// if no second image is available, ask the superimpose panel to load one.
			if (!m_ImageController.imageAvailable(1)) {
				try {
					Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
						@Override
						public void run() {
							m_CompareUI.importVolume();
						}
					};

					// The priority is one below the caller's, but never under MIN_PRIORITY; for
					// example, 5 gives 4, and 1 stays 1.
					thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
					thread.start();
				} catch (Throwable e) {
				}
			}
			subModule = "ResImg3D.L_SUPERIMPOSE";
		}

		else if (subModuleIndex == m_CephIndex && m_featureQueryHelper.is3dCephEnabled() && has3dimage) {
			if (null == m_CephUI) {
				initCephUI();
			}

			setCurrentUI(m_CephUI);
			// Ceph switches off both imaging button flags, even when a 3D image is loaded.
			this.enableImagingButtons(false, false);
			this.enableExplorerButtons(false);

			enableCephButtons(true);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "CEPHU");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_CEPH";
		}

		else if (isReadyForSurgery) {
			if (!m_VoxelCubeUI.checkCountOfDentalModels()) {
				this.setCursor(Cursor.getDefaultCursor());
				return false;
			}

			if (!m_VoxelCubeUI.checkSurgeryCase()) {
				this.setCursor(Cursor.getDefaultCursor());
				return false;
			}

			// A live setup thread means the request is already in progress, so no second thread is
			// started.
			if (null == m_SurgeryInitThread || !m_SurgeryInitThread.isAlive()) {
				m_SurgeryInitThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// surgery ui may not exist at the beginning so that if it is not created it must be.
						if (null == m_SurgeryUI) {
							initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
						}

						// Swing components are touched only on the event dispatch thread, after
						// initSurgeryUI has returned.
						SwingUtilities.invokeLater(() -> {
							Img3DModule.this.enableExplorerButtons(false);
							Img3DModule.this.enableImagingButtons(false, false);
							Img3DModule.this.enableSurgeryButtons(true);
							Img3DModule.this.enableImportButtons(false);
							Img3DModule.this.enableAIButton(false);

							Img3DModule.this.m_MainCardLayout.show(m_MainPanel, "SU");

							Img3DModule.this.setCurrentUI(m_SurgeryUI);

							if (FadeBoxPanel.m_BlackMode) {
								m_BlackModeBuffer.setVisible(true);
							}

							// notify the listeners that the module has changed.
							fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
						});
					}
				});
				m_SurgeryInitThread.start();
			}

			subModule = "ResImg3D.L_SURGERY";
		}

		else if (subModuleIndex == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled()
				&& (has3dimage || hasProImage)) {
			// Surface-scan setup runs once; the open-surface event follows it so listeners see the
			// initial state.
			if (false == m_SurfaceScanInitDone) {
				initSurfaceScanPanel();

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			setCurrentUI(m_SurfaceScanUI);
			this.enableExplorerButtons(false);
			this.enableImagingButtons(false, true);
			this.enableAIButton(false);

			this.enableDDXButton(false);

			// When no scan is current, open the first surface model.
			if (m_SurfaceController.hasSurfaceModels() && null == m_SurfaceController.getCurrentScan()) {
				SurfaceModel firstSurfaceModel = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
				CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			m_MainCardLayout.show(m_MainPanel, "S");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_SURFACE";
		}
		// jaw tracking may not exist at the beginning so that if it is not created it must be.
		else if (subModuleIndex == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage) {
			if (!m_JawTrackingInitDone) {
				initJawTrackingPanel();
			}

			setCurrentUI(m_JawTrackingUI);
			this.enableExplorerButtons(false);
			this.enableImagingButtons(false, false);

			// Jaw-tracking buttons are enabled only while a scan is loaded.
			this.enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);

			m_MainCardLayout.show(m_MainPanel, "J");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "Jaw Motion";
		} else {
			RxLogWriter.LOG
					.debug("Img3DModule:selectSubModule:no change to index:" + subModuleIndex + ":finished:"
							+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());

			// Leaving surface scan for a sub-module that could not open shows a warning. This
			// happens, for example, when surface models are loaded but there is no 3D image.
			if (previousIdx == m_SurfaceScanIndex && subModuleIndex != m_SurfaceScanIndex
					&& !(has3dimage && isReadyForSurgery)) {
				JOptionPane.showMessageDialog(
					WindowGlue.getAlwaysOnTopFrame(),
					ResImg.MSG_OPEN_CBCT,
					ResImg.L_INVALID_DATA_TYPE,
					JOptionPane.WARNING_MESSAGE
				);
			}

			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":finished:"
				+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());

		// A page view is sent only when a branch above set the label.
		if (null != subModule) {
			UsageTrackingTools.sendPageView(subModule, true);
		}

		// pause the renderer during the switch and resume it shortly afterwards.
		if (!isReadyForSurgery) {
			if (null != m_RendererPanel) {
				// m_InSelectSubModule is raised before the event and cleared about 100 ms later on
				// the waiter thread, which then calls update. The flag is set and cleared on
				// different threads.
				m_RendererPanel.m_InSelectSubModule = true;
			}

			fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
			if (subModule != null && subModule.equals("ResImg3D.L_SURFACE")) {
				this.enableDDXButton(false);
			}

			showCurrentSubModuleOnSwingEDT();

			Thread waiter = new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}

				if (null != m_RendererPanel) {
					m_RendererPanel.m_InSelectSubModule = false;
					m_RendererPanel.update();
				}
			});
			waiter.start();
		}

		this.setCursor(Cursor.getDefaultCursor());
		return true;
	}

	/**
	 * When called from selectSubModule, this runs on m_SurgeryInitThread rather than the event
	 * dispatch thread. It returns the monitor with progress at 80 of the range 0 to 100.
	 */
	public RxProgressMonitor initSurgeryUI(String progressMonObjectMessage) {
		// The monitor is created before the surgery UI because it is passed into the SurgeryUI
		// constructor.
		RxProgressMonitor progressMonitor = new RxProgressMonitor(
			m_App.getMainFrame(),
			this,
			progressMonObjectMessage,
			ResImg.L_PLEASE_WAIT,
			0,
			100,
			false,
			false
		);

		// select the orthognathic surgery analysis unless the ceph UI exists.
		if (null == m_CephUI) {
			m_ActionController.getCephContainer().setSelectedAnalysis("Orthognathic Surgery");
		}

		m_SurgeryUI = new SurgeryUI(
			m_App.getMainFrame(),
			this.isRenderingEnabled(),
			m_RendererPanel,
			this,
			m_ImageController,
			m_ActionController,
			m_ImagingProxy,
			m_App,
			progressMonitor
		);

		// Zero delays make the monitor pop up at once instead of waiting to judge how long the
		// work takes.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);

		progressMonitor.setProgress(0);
		progressMonitor.show();

		// The "SU" card is only added here; selectSubModule shows it later through invokeLater.
		m_MainPanel.add(m_SurgeryUI, "SU");
		progressMonitor.setProgress(25);

		this.addModuleChangeListener(m_SurgeryUI);
		progressMonitor.setProgress(45);

		m_ImageController.addImageChangeListener(m_SurgeryUI);
		if (isRenderingEnabled()) {
			m_SurgeryUI.addAnnotationListener(m_RendererPanel);
		}

		m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
		progressMonitor.setProgress(80);

		return progressMonitor;
	}

	/**
	 * Mirrors initSurgeryUI. Each of the two picks its own analysis only when the other UI has not
	 * been built yet, so whichever is built first decides the shared selection.
	 */
	public void initCephUI() {
		// set up analysis to tfa unless the surgery UI exists.
		if (null == m_SurgeryUI) {
			m_ActionController.getCephContainer().setSelectedAnalysis("TFA Perrotti Analysis");
		}

		m_CephUI = new CephUI(
			m_App.getMainFrame(),
			this.isRenderingEnabled(),
			m_RendererPanel,
			this,
			m_ImageController,
			m_ActionController,
			m_ImagingProxy,
			m_App
		);

		// The "CEPHU" name must match the one selectSubModule passes to the card layout.
		m_MainPanel.add(m_CephUI, "CEPHU");

		this.addModuleChangeListener(m_CephUI);
		m_ImageController.addImageChangeListener(m_CephUI);

		// add annotation listener to renderer panel.
		if (isRenderingEnabled()) {
			m_CephUI.addAnnotationListener(m_RendererPanel);
		}

		// Primes the new ceph UI with the current image, as the other init paths do.
		m_CephUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
	}

	/**
	 * Tests the key against each sub-module in a fixed order, and the first match wins. A key
	 * matching none of them returns 1, the explorer index.
	 */
	public int getIndex(String uiKey) {
		if (Constant3D.keyOfExplorer(uiKey)) {
			return m_ExplorerIndex;
		}

		if (Constant3D.keyOfPanoramic(uiKey)) {
			return m_PanoramicIndex;
		}

		if (Constant3D.keyOfCrossSec(uiKey)) {
			return m_SectionIndex;
		}

		if (Constant3D.keyOfTMJ(uiKey)) {
			return m_TMJIndex;
		}

		if (Constant3D.keyOfSuperimpose(uiKey)) {
			return m_CompareIndex;
		}

		if (Constant3D.keyOfSurfaceScan(uiKey)) {
			return m_SurfaceScanIndex;
		}

		if (Constant3D.keyOfJawTracking(uiKey)) {
			return m_JawTrackingIndex;
		}

		if (Constant3D.keyOfCeph(uiKey)) {
			return m_CephIndex;
		}

		if (Constant3D.keyOfSurgery(uiKey)) {
			return m_SurgeryIndex;
		}

		return 1;
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}
    /**
     * Resizes the current UI when the module is resized.
     */

    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }
            // The current UI can still be null when a resize arrives before createUI has called
            // setCurrentUI.

        /**
         * Forwards every resize to the active submodule so that it can recompute its own sizes;
         * before any UI is set, resizes are ignored.
         */
        @Override
        public void componentResized(ComponentEvent e) {
            if (getCurrentUI() != null) {
                getCurrentUI().setSizes();
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }
    }

    /** 
     * Creates the controllers, sub-module UIs, toolbar and layout of the module.
     * */
    @Override
    public void createUI(){
        m_CreateUIStarted = true;

        m_SettingsDelegator = new SettingsDelegator(m_App);
        // Stored in the static m_UsePreview, so it is read before any sub-module UI is created.
        m_UsePreview = (m_SettingsDelegator.getIntVal(62) == 1);

        /*Initialize image controller.*/
        m_ImageController = new ImageController(m_App.getMainFrame(),
        		m_ImagingProxy, m_BaseProxy,
                m_CUser, isRenderingEnabled(),m_SettingsDelegator, this);

        // Counting starts at 2 and each enabled feature takes the next value; with only panoramic
        // and TMJ enabled, panoramic gets 2 and TMJ gets 3, and the others keep their defaults.
        int indexCnt = 2;
        if(m_featureQueryHelper.isPanoramicEnabled()){
            m_PanoramicIndex = indexCnt++;
        }

        // Sectional and implant share one index, but a feature code is mapped only when implant is
        // enabled, so a sectional-only setup leaves that index out of m_MapIndexToFeatureCode.
        if(m_featureQueryHelper.isSectionalEnabled() ||
            m_featureQueryHelper.isImplantEnabled()){
            m_SectionIndex = indexCnt++;

            // Mapping to check for other modules(Implant module)
            if(m_featureQueryHelper.isImplantEnabled()){
                m_MapIndexToFeatureCode.put(m_SectionIndex, 104);
            }
        }
        if(m_featureQueryHelper.isTMJEnabled()){
            m_TMJIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_TMJIndex, 122);
        }
        if(m_featureQueryHelper.isCompareEnabled()){
            m_CompareIndex = indexCnt++;
            // Map to check for other module(Compare module)
            m_MapIndexToFeatureCode.put(m_CompareIndex, 154);
        }

        // Surface scan, like panoramic, gets an index but never a feature code mapping.
        if(m_featureQueryHelper.isSurfaceScanEnabled()){
            m_SurfaceScanIndex = indexCnt++;
        }
        if(m_featureQueryHelper.isJawTrackingEnabled())
        {
            m_JawTrackingIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_JawTrackingIndex, 155);
        }
        if(m_featureQueryHelper.is3dCephEnabled())
        {
            m_CephIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_CephIndex, 191);
        }
        // Surgery is numbered after ceph even though its default is lower; with only panoramic,
        // ceph and surgery enabled they get 2, 3 and 4.
        if(m_featureQueryHelper.isSurgeryEnabled())
        {
            m_SurgeryIndex = indexCnt++;

            m_MapIndexToFeatureCode.put(m_SurgeryIndex, 190);
        }

        if(!m_isMPRClient){
            /*Conclude the dialogs of the current UI when the module is not showing*/
            addHierarchyListener(new HierarchyListener() {
                // Runs on every hierarchy change, and whenever the module is no longer showing it
                // concludes the current UI's open dialogs.
                public void hierarchyChanged(HierarchyEvent he) {if(!isShowing() && (getCurrentUI()!=null)) {getCurrentUI().concludeDialogs();} } });
            /* Hide the radiology dialog when the module changes. */
            m_App.addAppListener(new RxAppListenerAdapter() {
                public void moduleChanged(String moduleName) {
                    // Fires on every module change, including a switch into this module.
                    setRadiologyDlgVisible(false);
                }
            });
        }

        m_ToolPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setOpaque(false);
        m_ToolCardLayout = new MyCardLayout();
        // Replaces the box layout from the factory, so cards can be shown in the tool panel by
        // name.
        m_ToolPanel.setLayout(m_ToolCardLayout);
        setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        createToolBar();
        
        
        buffer_panel_sur = new JPanel();
        buffer_panel_sur.setLayout(new BoxLayout(buffer_panel_sur, BoxLayout.Y_AXIS));
        buffer_panel_sur.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        buffer_panel_sur.setAlignmentY(JPanel.TOP_ALIGNMENT);
        buffer_panel_sur.setOpaque(true);
        buffer_panel_sur.setBackground(Color.BLACK);
        
        fillButtonArrays();
        registerCommands();
        m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        m_TabbedPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        m_ExplorerOrientations = m_ImageController.getExplorerOrientations();

        m_PanoramicOrientations = m_ImageController.getPanoramicOrientations();
        // The three controllers need the image controller first, and ActionController needs all
        // three, so this order must be kept; afterwards the containers from ActionController are
        // handed back to two of them.
        m_SegmentationController = new JawSegmentationController(m_ImageController, m_App.isFeatureLicensed(190));
        m_JawTrackingController = new JawTrackingController(m_ImageController);
        m_SurfaceController = new SurfaceController(m_ImageController);
        /*Functional controller for Jaw segmentation, Surface scan and Jaw tracking.*/
        m_ActionController = new ActionController(m_ImageController, m_App.getMainFrame(), m_JawTrackingController, m_SegmentationController, m_SurfaceController, isRenderingEnabled());
        m_SegmentationController.setJawSegmentationContainer(m_ActionController.getSegmentationContainer());
        m_JawTrackingController.setJawTrackingContainer(m_ActionController.getJawTrackingContainer());

        CubeRenderer cubeRenderer = null;
        // Any Throwable from building the renderer is logged and rendering is switched off in the
        // feature helper; m_RendererPanel is then not assigned here, and that value is what the
        // calls below pass on.
        if(isRenderingEnabled()){
            try{
                cubeRenderer = new CubeRenderer(m_ImageController, m_ActionController, 1, null, null);
                m_RendererPanel = new RendererPanelRT(this,m_ImageController, m_ActionController, cubeRenderer, true, true);
                addModuleChangeListener(m_RendererPanel);
            }catch(Throwable ex){
                RxLogWriter.LOG.error(ex);
                m_featureQueryHelper.disableRendering();
            }
        }
        // Pass to controller from here to be used in different places without giving it from one component to another.
        m_ActionController.setRendererPanel(m_RendererPanel);
        m_ActionController.getSegmentationController().setRendererPanel(m_RendererPanel);
        m_ActionController.getCephContainer().setRendererPanel(m_RendererPanel);

        m_ActionController.getSurgeryContainer().setRendererPanel(m_RendererPanel);

        m_ActionController.getSurgeryContainer().setIRxApplication(m_App);
        m_ActionController.getSurgeryContainer().setIImagingProxy(m_ImagingProxy);
        m_ActionController.addSurfaceModelChangeListener(m_RendererPanel);

        // Create the cube UI and register it as a listener.
        m_VoxelCubeUI = new VoxelCubeUI(m_App.getMainFrame(), isRenderingEnabled(),
        		m_RendererPanel, this, m_ImageController, m_ActionController);
        // Registered for both module changes and image changes, so the cube UI follows module
        // switches and newly loaded images.
        addModuleChangeListener(m_VoxelCubeUI);
        m_ImageController.addImageChangeListener(m_VoxelCubeUI);
        JPanel cubePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        cubePanel.add(m_VoxelCubeUI);
        cubePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_VoxelCubeUI.setOpaque(false);

        m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        /*The main panel is not painted while the surface scan UI is shown without image data.*/
        m_MainPanel = new JPanel(){
             // Skipping super.paint leaves the main area unpainted while the surface scan UI is
             // current and no image is loaded.
             public void paint(Graphics g){
                 if ((getCurrentUI() == m_SurfaceScanUI) && m_ImageController.imageAvailable() == false){
                    return;
                }
                super.paint(g);
            }
        };
        m_MainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        m_MainCardLayout = new MyCardLayout();
        m_MainPanel.setLayout(m_MainCardLayout);
        // From here on every show on the main layout also shows the card of the same name in
        // m_ToolPanel.
        m_MainCardLayout.setSlaveCard(m_ToolCardLayout, m_ToolPanel);
        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        setCurrentUI(m_VoxelCubeUI);

        // Lets the current UI recompute its sizes whenever the module is resized.
        addComponentListener(new ModuleAdapter());

        /*
         * Dispatches key events to the current UI.
         */
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
                new KeyEventDispatcher(){ public boolean dispatchKeyEvent(KeyEvent ke){
                    //Delete removes the current item
                    if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED && UITools.isModalDialogShowing()==false && m_MainPanel.isShowing()) {
                        // The dispatcher is registered with the global focus manager and sees keys
                        // for the whole application, so each branch first checks that the main
                        // panel is showing. Delete is further blocked while a modal dialog is
                        // open, and returning true consumes the key.
                        getCurrentUI().deleteCurrent();
                        return true;
                    } else if ((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN) && ke.getID() == KeyEvent.KEY_PRESSED && m_MainPanel.isShowing()) {
                        // Scrolls the current UI's control panel by 5 per key press; a value of 40
                        // becomes 35 on Up. If no pane is registered under the UI key, control
                        // falls through, and since Up and Down appear in neither list below,
                        // nothing more happens.
                        JScrollPane scrollPane = m_ControlPanels.get(getCurrentUI().getUIKey());
                        if (scrollPane != null) {
                            int oldVal = scrollPane.getVerticalScrollBar().getModel().getValue();
                            int increment=5;
                            if (ke.getKeyCode() == KeyEvent.VK_UP) {
                                increment = -5;
                            }
                            scrollPane.getVerticalScrollBar().getModel().setValue(oldVal + increment);
                            return true;
                        }
                    }
                    else if( ke.getKeyCode() == KeyEvent.VK_F8 &&
                    		m_MainPanel.isShowing() && getCurrentUI().equals(m_CompareUI)
                    	) {
                    		// F8 is handled only while the compare UI is current.
                    		getCurrentUI().pressedFB();
                    		return true;
                    	} // F8 in the compare UI

                    /*Keys forwarded to the current UI*/
                    int[] keyCodesPress = {KeyEvent.VK_Z, KeyEvent.VK_S, KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W,
                        KeyEvent.VK_G, KeyEvent.VK_E, KeyEvent.VK_B, KeyEvent.VK_L, KeyEvent.VK_O, KeyEvent.VK_R, KeyEvent.VK_V,
                        KeyEvent.VK_C, KeyEvent.VK_SPACE, KeyEvent.VK_M, KeyEvent.VK_T, KeyEvent.VK_ALT, KeyEvent.VK_ENTER,
                        KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL};
                    // Only A, D and the modifier keys produce release notifications; other listed
                    // keys get press notifications only.
                    int[] keyCodesRelease = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_ALT, KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL};

                    if(m_MainPanel.isShowing()){
                    	// The focus owner is null when no component of this application has focus,
                    	// and such keys are not forwarded.
                    	Component focused=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                    	//If focus not on text components and key combination presents within the array.
                        if(null!= focused && (!(focused instanceof JTextComponent))){
                            // Text components are excluded so that typing letters in a field is
                            // not treated as a viewer shortcut.
                            int keycode=ke.getKeyCode();
                            int id = ke.getID();

                            if (id == KeyEvent.KEY_PRESSED) {
                                for (int i = 0; i < keyCodesPress.length; i++) {
                                    if (keyCodesPress[i] == keycode) {
                                        // The shift and alt state travel with the key code;
                                        // control arrives only as its own key code.
                                        getCurrentUI().keyPressed(keycode, ke.isShiftDown(), ke.isAltDown());
                                    }
                                }
                                
                            }
                            else if (id == KeyEvent.KEY_RELEASED) {
                                for (int i = 0; i < keyCodesRelease.length; i++) {
                                    if (keyCodesRelease[i] == keycode) {
                                        getCurrentUI().keyReleased(keycode);
                                    }
                                }
                            }
                        }
                    }
                   
                    // Returning false lets forwarded keys continue through normal dispatch to the
                    // focused component.
                    return false; } } );

        // The cube panel is the card named E; the panoramic and section UIs are added by their
        // init methods below.
        m_MainPanel.add(cubePanel, "E");

        // Add panoramic module
        if(m_featureQueryHelper.isPanoramicEnabled()){
        	initPanoramicUI();
        }
        // Add section module
        if(m_featureQueryHelper.isSectionalEnabled() ||
            m_featureQueryHelper.isImplantEnabled()){
                initSectionUI();
        }
        //buffer_panel_sur
        m_GlobalStatusLabel = new JLabel("LOADING");
        m_GlobalStatusLabel.setOpaque(false);
        m_GlobalStatusLabel.setForeground(LAFConstants.WHITE69);
        m_GlobalStatusLabel.setFont(RomexisLookAndFeel.getMediumFont());
        buffer_panel_sur.add(m_GlobalStatusLabel);
        buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        // Horizontal box: the left side fills the width and the fixed-width tool panel sits to its
        // right.
        setLayout(new BoxLayout(this, javax.swing.BoxLayout.X_AXIS));//horizontal align
        //left align for toolbars
        m_ToolBarPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        m_ToolBarPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
        //left align for loading text under toolbar
        buffer_panel_sur.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        buffer_panel_sur.setAlignmentY(JScrollPane.TOP_ALIGNMENT);

        //left align for mainpanel
        m_MainPanel.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
        m_MainPanel.setAlignmentY(JScrollPane.TOP_ALIGNMENT);

        // The toolbar strip scrolls only sideways.
        JScrollPane scrollPane=new JScrollPane(m_ToolBarPanel);


        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A zero-size horizontal bar takes no height in the strip while the pane can still scroll,
        // 16 pixels per unit step.
        scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);

      //dark background for scroll pane (spacings)
        scrollPane.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        scrollPane.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

      //scroll pane for loading text
        JScrollPane scrollPaneFor_buffer_panel_sur=new JScrollPane(buffer_panel_sur);
        scrollPaneFor_buffer_panel_sur.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneFor_buffer_panel_sur.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        scrollPaneFor_buffer_panel_sur.getHorizontalScrollBar().setUnitIncrement(16);

      //dark background for scroll pane (loading text)
        scrollPaneFor_buffer_panel_sur.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        scrollPaneFor_buffer_panel_sur.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        //m_LeftSide holds the toolbar,buffer panel and render panel.
        m_LeftSide=new JPanel();
        m_LeftSide.setLayout(new BorderLayout());
        m_LeftSide.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        m_LeftSide.setAlignmentY(JPanel.TOP_ALIGNMENT);
        m_LeftSide.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

        //m_ToolbarAndBufferContainer contains the toolbar stripes and loading label
        m_ToolbarAndBufferContainer=new JPanel();
        m_ToolbarAndBufferContainer.setLayout(new BoxLayout(m_ToolbarAndBufferContainer, BoxLayout.Y_AXIS));//vertical align,box
        m_ToolbarAndBufferContainer.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ToolbarAndBufferContainer.add(scrollPane);
        m_ToolbarAndBufferContainer.add(scrollPaneFor_buffer_panel_sur);
        // Toolbar and loading strip stack at the top of the left side and the card-switched main
        // panel fills the rest.
        m_LeftSide.add(m_ToolbarAndBufferContainer, BorderLayout.NORTH);
        m_LeftSide.add(m_MainPanel, BorderLayout.CENTER);

        add(m_LeftSide);
        add(m_ToolPanel);

        //completely related to position/color issues
        m_ToolPanel.setOpaque(true);
        // Pins the tool panel to the control panel width while leaving its height free.
        m_ToolPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 9999));
        m_ToolPanel.setMinimumSize(new Dimension(AbstractUI.m_ControlPanelWidth, 0));
        m_MainPanel.setOpaque(true);
        m_ToolBarPanel.setOpaque(true);
        m_ToolPanel.setBackground(LAFConstants.grey7);
        m_MainPanel.setBackground(Color.black);


        // Start/Stop showing the sub-modules after module changed
        m_App.addAppListener(new IRxAppListener(){
            public void patientChanged(CPatient patient) {}
            public void userChanged(CUser currentUser) {}
            public void dentalUnitConnected(LocalUnit theUnit) {}
            public void moduleChanged(String moduleName) {
                RxLogWriter.LOG.debug("OrthoModule:IRxAppListener:moduleChanged:"+moduleName);
                // Shows the current sub-module only when this instance has become the current
                // module and hides it on every other module change.
                if(m_App.getCurrentModule() == Img3DModule.this){
                    showCurrentSubModuleOnSwingEDT();
                }
                else{
                    hideCurrentSubModuleOnSwingEDT();
                }
            }
        } );

        // Runs only after the renderer, cube UI and controllers exist, since it receives all of
        // them.
        volumeImagingServices.attachGuiElementsAndServices(
        		m_ImageController,
                m_SettingsDelegator,
                m_VoxelCubeUI,
                m_VolumePreview,
                m_ExplorerOrientations,
                m_PermissionService,
                m_RendererPanel,
                m_ActionController,
                m_SurfaceController);

        // Reached only if nothing above has thrown past the renderer's own catch.
        m_CreateUIDone = true;

        // These calls run last, so the module, left side, main panel and cube panel end up
        // non-opaque, overriding the opaque setting made for m_MainPanel above.
        this.setOpaque(false);
        m_LeftSide.setOpaque(false);
        m_MainPanel.setOpaque(false);
        cubePanel.setOpaque(false);

    }

	/**
	 * Creates nothing when the feature is unlicensed, which leaves m_RadiologyDlg and
	 * m_RadiologyCtrl null. m_ImageController must already be set, because the controller is built
	 * from it and then registered on it.
	 */
	protected void create3dRadiologyModule() {

		// 125 is the licence feature index of 3D radiology
		boolean RomexisRadiology = m_App.isFeatureLicensed(125);

		if (!RomexisRadiology) {
			return;
		}

		m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
		m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
		m_ImageController.addImageChangeListener(m_RadiologyCtrl);

	}

	/**
	 * Initialize the Surface Scan tool panel and add it as a card.
	 */
	private void initSurfaceScanPanel() {
		try {
			// Because of the null check, a repeated call neither builds a second UI nor registers
			// a second listener, yet the done flag is still set.
			if (m_SurfaceScanUI == null) {
				m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_SurfaceController, m_ActionController);
				addModuleChangeListener(m_SurfaceScanUI);
				m_ImageController.addImageChangeListener(m_SurfaceScanUI);

				// The card named "S" is added only once the card layout exists.
				if (m_MainCardLayout != null) {
					this.m_MainPanel.add(m_SurfaceScanUI, "S");
				}
			}
			// Reached only when nothing threw, so a failed construction leaves the flag false.
			m_SurfaceScanInitDone = true;
		} catch (Exception e) {
			RxLogWriter.LOG.info("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Initialize the Jaw Tracking tool panel and add it as a card.
	 */
	private void initJawTrackingPanel() {
		try {
			if (m_JawTrackingUI == null) {
				// The static flag is raised only for the duration of the constructor, so split
				// panes created during construction see it and later ones do not.
				RomexisSplitPaneUI.m_Black = true;
				m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController, m_JawTrackingController);
				RomexisSplitPaneUI.m_Black = false;
				addModuleChangeListener(m_JawTrackingUI);
				// Module-level image change forwarding (same pattern as SurfaceScanUI).
				m_ImageController.addImageChangeListener(m_JawTrackingUI);

				if (m_MainCardLayout != null) {
					this.m_MainPanel.add(m_JawTrackingUI, "J");
				}
			}
			// Set whether the UI was built now or already existed.
			m_JawTrackingInitDone = true;

			// Defer initialize() and openDefaultPanels() to the EDT.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_JawTrackingUI.initialize();
					m_JawTrackingUI.openDefaultPanels();
				}
			});
		} catch (Exception e) {
			RxLogWriter.LOG.info("Img3DModule: failed to init JawTrackingPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * createButtons runs first so that the six lists are filled before the groups are built from
	 * them. Within each pair, groups are separated by 48-pixel spacers, and glue between the pairs
	 * spreads them across the bar.
	 */
	protected void createToolBar() {
		createButtons();

		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");

		m_ToolBarPanel = new JPanel();

		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);

		Border empty = BorderFactory.createEmptyBorder(0, 1, 4, 1);

		Border rounded = RoundedBorder.createRoundedBorder(8, 1f, LAFConstants.GREY4, LAFConstants.grey7,
				LAFConstants.grey7);

		// The empty border sits outside the rounded one and adds a margin of 1 pixel at the sides
		// and 4 at the bottom.
		buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));

		m_ToolBarPanel.add(buttons);

		m_ToolBarPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.Y_AXIS));

		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// create module toolbar
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_InputButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5, m_CaptureButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2,
				true, false));

		buttons.add(Box.createHorizontalGlue());

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4,
				true, false));

		buttons.add(Box.createHorizontalGlue());

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6, m_ExportButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6,
				true, false));

	}

	public void switchToFullScreenWorkMode(boolean mode, JPanel contentPanel) {

		if (mode) {

			// The height is read before the container is hidden so that the renderer can take over
			// the freed space. For example, a main panel of 800x600 with a 60-pixel toolbar gives
			// the renderer 800x660.
			int h = m_ToolbarAndBufferContainer.getHeight();

			m_ToolbarAndBufferContainer.setVisible(false);
			remove(m_ToolPanel);
			remove(m_LeftSide);

			m_FullScreenToolPanel = new JScrollPane(contentPanel);

			m_FullScreenToolPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			m_FullScreenToolPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// Zero preferred sizes give the scroll bars no visible thickness, while scrolling by
			// wheel or viewport still works.
			m_FullScreenToolPanel.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
			m_FullScreenToolPanel.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));

			m_FullScreenToolPanel.getHorizontalScrollBar().setUnitIncrement(16);

			m_FullScreenToolPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_FullScreenToolPanel.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			// Width is capped at the control panel width plus 6, and the 9999 height leaves the
			// height effectively unbounded.
			m_FullScreenToolPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth + 6, 9999));

			Dimension d = m_MainPanel.getSize();
			d.height += h;

			// Setting minimum, maximum and preferred to the same size pins the renderer, so the
			// layout cannot shrink or stretch it.
			m_RendererPanel.setMinimumSize(d);
			m_RendererPanel.setMaximumSize(d);
			m_RendererPanel.setPreferredSize(d);

			m_RendererPanel.setVisible(true);
			add(m_RendererPanel);
			add(m_FullScreenToolPanel);

			PanelFactory.setDockedLookAndFeel(this);
			revalidate();
		} else {

			m_ToolbarAndBufferContainer.setVisible(true);

			// This detaches the content panel from the kept scroll pane before the pane is
			// removed.
			m_FullScreenToolPanel.setViewportView(null);

			// Null restores the sizes the component computes itself, which undoes the pinning from
			// full-screen mode.
			m_RendererPanel.setMinimumSize(null);
			m_RendererPanel.setMaximumSize(null);
			m_RendererPanel.setPreferredSize(null);

			remove(m_RendererPanel);
			remove(m_FullScreenToolPanel);

			add(m_LeftSide);
			add(m_ToolPanel);

			revalidate();
			// The repaint is queued on the event thread so that it runs after the revalidation has
			// been processed.
			SwingUtilities.invokeLater(() -> repaint());
		}
	}

    /**
     * Builds every button in a fixed order, and that order is the order they appear in m_Buttons
     * and the group lists. Calling it twice appends a second set to the same lists, since nothing
     * clears them first.
     */
    protected void createButtons() {
        // Read once and reused to gate both order-service buttons further down.
        boolean implantEnabled = m_App.isFeatureLicensed(104);

        Action action = null;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean artefactElim = false;
                // The property is read on each press, not at creation, so changing it takes effect
                // on the next click without rebuilding the toolbar.
                boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
                if(isViso) {
                    m_ImagingServices.onCaptureViso();
                } else {
                    // The CBCT path passes false for all flags; the impression and artifact
                    // buttons differ only in which boolean they set to true.
                    onCaptureCBCT(false, false, null, false);
                }
            }
        };
        // Arguments are the action, the normal icon, its _s variant, a null, the tooltip, two
        // false flags, the label and the label's resource name as text.
        m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_xpan_s.png"), null, ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE");
        m_Buttons.add(m_ButtonCaptureCBCT);
        // Listed both in the full toolbar and in the capture group.
        m_CaptureButtons.add(m_ButtonCaptureCBCT);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same call as plain CBCT capture except the fourth argument is true.
                onCaptureCBCT(false, false, null, true);
            }
        };
        m_ButtonCaptureImpression = XRayModule.createButton(action, ResImg3D.loadIcon("i_ximpression.png"), ResImg3D.loadIcon("i_ximpression_s.png"), null, ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE, "ResImg3D.L_IMPRESSION_CAPTURE");
        m_Buttons.add(m_ButtonCaptureImpression);
        m_CaptureButtons.add(m_ButtonCaptureImpression);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean artefactElim = true;
                // Same call as plain CBCT capture except the second argument is true.
                onCaptureCBCT(false, true, null, false);
            }
        };
        m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL");
        m_Buttons.add(m_ButtonEliminateArtifacts);
        m_CaptureButtons.add(m_ButtonEliminateArtifacts);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The minima are reset before onStitch, so a toolbar stitch always starts from 0
                // instead of the 1000 they hold initially.
                m_MinStitchX = 0;
                m_MinStitchY = 0;
                onStitch(null, false);
            }
        };
        // The property only picks the icon pair; the action, tooltip and label are the same in
        // both branches.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");
        } else {
            m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");
        }
        m_Buttons.add(m_ButtonStitch);
        m_CaptureButtons.add(m_ButtonStitch);

        boolean showSmartIcon = m_smartFeature != 0;
        // The smart tools button needs two conditions: the platform must not be macOS and
        // m_smartFeature must be non-zero. If either fails, m_ButtonAiSegmentation stays null and
        // the capture group has four entries.
        if (!RxTools.isMacOS()) {
          if (showSmartIcon) {
                action = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onAiSegmentation();
                    }
                };
                m_ButtonAiSegmentation = XRayModule.createButton(action, ResImg3D.loadIcon("i_smart_tools_robot.png"), ResImg3D.loadIcon("i_smart_tools_robot_s.png"), null, ResImg3D.L_START + " " + ResImg3D.L_SMART_TOOLS, false, false, ResImg3D.L_SMART_TOOLS, "ResImg3D.L_SMART_TOOLS");
                m_Buttons.add(m_ButtonAiSegmentation);
                m_CaptureButtons.add(m_ButtonAiSegmentation);
            }
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles");
                // onImport3DFiles runs on a new thread so the event dispatch thread stays free
                // during the import. Each press starts its own thread, so two quick presses run
                // two imports at once.
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        AbstractButton button;

        button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), null, ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles");
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), null, ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles");
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        // Its action starts the import thread described above.
        m_ButtonImport = XRayModule.createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"), null, ResImg3D.TIP_3D_IMPORT, false, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");

        m_App.isFeatureLicensed(127);
        m_Buttons.add(m_ButtonImport);
        // Index 0 puts the import button at the front of the input group.
        m_InputButtons.add(0, m_ButtonImport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onImportIOS(e);
            }
        };

        m_ButtonIOScanImport = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), null, ResImg3D.TIP_FIT_MODEL, false, false, ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL");

        // The model-fit import joins m_Buttons but no group list.
        m_Buttons.add(m_ButtonIOScanImport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both flags false; the same method may be reached elsewhere with other flags.
                onExportImage(false, false);
            }
        };

        m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"), null, ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT");

        m_Buttons.add(m_ButtonExport);
        // The export group holds only this button.
        m_ExportButtons.add(m_ButtonExport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPrint(e);
            }
        };

        m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR, "ResImg.L_TB_3DH_PRINT_EDITOR");

        m_Buttons.add(m_ButtonPrint);
        m_OutputButtons.add(m_ButtonPrint);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDicomPrint();
            }
        };

        m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT, "ResImg.L_TB_3DH_DICOM_PRINT");

        // DICOM print is shown when either feature 107 or 108 is licensed. DICOM storage further
        // down needs 108. For example, with only 107 licensed, print is shown and storage is not.
        boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
        boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
        if (dicomprintEnabled || dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomPrint);
            m_OutputButtons.add(m_ButtonDicomPrint);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDicomStorage();
            }
        };

        m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), null, ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE, "ResImg.L_TB_3DH_DICOM_STORAGE");
        if (dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The pressed button is passed on as the component, so onLaunchApp gets the
                // control it was started from; the cast relies on the event source being a
                // Component.
                onLaunchApp((Component) e.getSource());
            }
        };

        String launchToolTip = ResImg.TIP_LAUNCH_APP;
        // Looked up once when the buttons are built. If no target comes back, or it has no name,
        // the generic launch tooltip stays.
        LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
        if (target != null && target.getName() != null) {
            launchToolTip = target.getName();
        }
        m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH");
        // Replaces the tooltip given to createButton with the target's name when one was found.
        m_ButtonLaunchApp.setToolTipText(launchToolTip);

        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onExportImageSTL();
            }
        };

        m_ButtonExportSTL = XRayModule.createButton(action, ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), null, "Export Objects as STLs", false, false, ResImg.L_TB_3DH_EXPORT_PLAN_STL, "Exp. Objects");

        m_Buttons.add(m_ButtonExportSTL);
        // The object STL export is always added to the output group, with no licence or setting
        // check.
        m_OutputButtons.add(m_ButtonExportSTL);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCloudExport(null, false);
            }
        };

        m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), null, ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDDXExport();
            }
        };

        // The cloud button is created before this one, but the DDX button is added first when both
        // are enabled, so DDX precedes cloud in the lists.
        m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");

        // Shown only when local setting 406 reads exactly 1.
        if (CLocalSettings.getIntVal(406) == 1) {
            m_Buttons.add(m_ButtonDDXCloud);
            m_OutputButtons.add(m_ButtonDDXCloud);
        }

        // Shown only when local setting 407 reads 1; this read uses the three-argument form of
        // getIntVal, unlike the read of 406.
        if (CLocalSettings.getIntVal(407, 1, true) == 1) {
            m_Buttons.add(m_ButtonCloud);
            m_OutputButtons.add(m_ButtonCloud);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Argument 1 selects the first order service; the next button passes 2.
                volumeImagingServices.exportImplantsToMaterialise(1);
            }
        };

        m_ButtonExportTo3DDiagnostix = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false, ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES");

        // Needs both feature 104 and setting 416 equal to 1; otherwise the button exists but is
        // not shown.
        if (implantEnabled && m_SettingsDelegator.getIntVal(416) == 1) {
            m_Buttons.add(m_ButtonExportTo3DDiagnostix);
            m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                volumeImagingServices.exportImplantsToMaterialise(2);
            }
        };

        m_ButtonExportTo360Imaging = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_360_imaging.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false, ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES");

        // Same rule as above with setting 423 in place of 416.
        if (implantEnabled && m_SettingsDelegator.getIntVal(423) == 1) {
            m_Buttons.add(m_ButtonExportTo360Imaging);
            m_LaunchButtons.add(m_ButtonExportTo360Imaging);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSave3DView();
            }
        };

        button = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), null, ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW, "ResImg.L_TB_3DH_SAVE_VIEW");

        m_Buttons.add(button);
        m_ButtonSave3DView = button;
        // Save-view and reset-view make up the view group.
        m_ViewButtons.add(button);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetView();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), null, ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW, "ResImg.L_TB_3DH_RESET_VIEW");

        // Starts unselected.
        button.setSelected(false);
        m_Buttons.add(button);
        m_ButtonReset3DView = button;
        m_ViewButtons.add(button);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSave2D(e);
            }
        };

        m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), null, ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW");

            m_Buttons.add(m_ButtonSave2D);
            // Save-2D is always added, with no licence or setting check.
            m_ImageButtons.add(m_ButtonSave2D);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCreateCeph(e);
            }
        };
        // The medical property swaps the icons, tooltip and label, but both variants run the same
        // onCreateCeph action.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), null, ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU");
        } else {
            m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), null, ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH, "ResImg3D.L_CEPH");
        }

        m_Buttons.add(m_ButtonCeph);
        m_ImageButtons.add(m_ButtonCeph);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRadiologyButton();
            }
        };

        // Unlike the other buttons, the sixth createButton argument is true here.
        m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), null, ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS, "ResImg.L_FINDINGS");

        m_ButtonRadiology.setSelected(false);
        // Shown only when feature 125 is licensed; otherwise the field still holds an unshown
        // button.
        boolean radiologyLicensed = m_App.isFeatureLicensed(125);
        if(radiologyLicensed) {
            m_Buttons.add(m_ButtonRadiology);
            m_ImageButtons.add(m_ButtonRadiology);
        }

        m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image");
        m_SelectImage.setSelected(false);
        m_SelectImage.setEnabled(true);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowProperties();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"), null, ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES, "ResImg.L_TB_3DH_PROPERTIES");

        m_ImageButtons.add(button);
        // Properties and delete join only the image group, never m_Buttons.
        m_ButtonProperties = button;

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"), null, ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE, "ResImg.L_TB_3DH_INACTIVATE");

        m_ImageButtons.add(button);
        // The image group ends with the delete button, after save-2D, ceph, the radiology button
        // when licensed, and properties.
        m_ButtonDeleteImage = button;

        // Add buttons for launching third party software

        // Generic button
        Consumer<LaunchTarget> buttonLAction = x -> {
            // The generic portal passes the chosen target's name with true; the preset buttons
            // below pass a fixed name with false.
            onLaunchApp(x.getName(), true);
        };
        AbstractButton genericPortalLaunchButton = GenericPortalExportTools.buildGenericPortalButton(buttonLAction, m_BaseProxy, m_App);
        // The builder may return null. The button is shown only when it is non-null and setting
        // 7002 reads 1; otherwise m_GenericPortalLaunchButton stays null.
        if(genericPortalLaunchButton != null && m_SettingsDelegator.getIntVal(7002) == 1) {
            m_Buttons.add(genericPortalLaunchButton);
            m_LaunchButtons.add(genericPortalLaunchButton);
            m_GenericPortalLaunchButton = genericPortalLaunchButton;
        }

        // Connections presets; each setting key decides whether its preset button is shown
        int[] launch_keys = {410, 411, 413, 414, 417};
        // Three icon names per preset in the same order as launch_keys. Only the first two of each
        // triple are loaded, at indexes c*3 and c*3+1; for example, preset c=2 uses entries 6 and
        // 7.
        String[] launch_icons = {"i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png", "i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png", "i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png", "i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png", "i_quick_launch_maestro.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png"};
        // Labels and target names are parallel to launch_keys by index, so the five arrays must
        // stay in step when a preset is added or removed.
        String[] launch_button_texts = {ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX, ResImg3D.L_LAUNCH_PRESET_DOLPHIN, ResImg3D.L_LAUNCH_PRESET_NOBEL, ResImg3D.L_LAUNCH_PRESET_SIMPLANT, ResImg3D.L_LAUNCH_PRESET_MAESTRO};
        String[] launch_target_names = {"PRESET_CODIAGNOSTIX", "PRESET_DOLPHIN", "PRESET_NOBEL", "PRESET_SIMPLANT", "PRESET_ORTHOSTUDIO"};
        int c = 0;
        for (int launch_key : launch_keys) {
            // A fixed copy of c for the anonymous action; c itself changes each pass and cannot be
            // captured.
            int count = c;
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The target name is looked up by the captured index when the button is
                    // pressed.
                    onLaunchApp(launch_target_names[count], false);
                }
            };
            // The label resource argument is empty here, unlike the other buttons.
            AbstractButton buttonLaunchPreset = XRayModule.createButton(action, ResApp.loadIcon(launch_icons[c * 3 + 0]), ResApp.loadIcon(launch_icons[c * 3 + 1]), null, ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c], "");

            // A preset is shown only when its own setting key reads 1.
            if (m_SettingsDelegator.getIntVal(launch_key) == 1) {
                m_Buttons.add(buttonLaunchPreset);
                m_LaunchButtons.add(buttonLaunchPreset);
            }
            // Every preset button is stored in its field whether or not it was shown; the fifth
            // goes into m_ButtonExportToMaestro.
            switch (count) {
                case 0:
                    m_ButtonLaunchCodiagnostix = buttonLaunchPreset;
                    break;
                case 1:
                    m_ButtonLaunchDolphin = buttonLaunchPreset;
                    break;
                case 2:
                    m_ButtonLaunchNobel = buttonLaunchPreset;
                    break;
                case 3:
                    m_ButtonLaunchSimplant = buttonLaunchPreset;
                    break;
                case 4:
                    m_ButtonExportToMaestro = buttonLaunchPreset;
                    break;
                default:
                    break;
            }
            // Advances the index shared by the icon, label and target-name arrays.
            c++;
        }

        // The trailing null is appended after every real button, so it is always the last element
        // of m_Buttons.
        m_Buttons.add(null);
    }

	/**
	 * Only one popup exists at a time, because any open popup is closed first. A buttons provider
	 * is passed only when the source implements IPopupMenuButtons.
	 */
	public void showPopup(Point p, Object src)
	{
		closePopup();
		IPopupMenuButtons buttonsProvider = null;
		if (src instanceof IPopupMenuButtons) // FIXME instanceof is not such a
												// good choice
			buttonsProvider = (IPopupMenuButtons) src;
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, getCurrentUI(), buttonsProvider);
		// The caller's Point is changed in place. For example, with p.y 700, a popup height of 200
		// and a screen height of 800, the shift is 100 and the popup opens at y 600.
		int screenHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
		// keep the popup inside the usable screen area
		if ((p.y + m_ToolPopUp.getPreferredSize().height) > screenHeight)
		{
			int nYShift = (p.y + m_ToolPopUp.getPreferredSize().height) - screenHeight;
			p.y = p.y - nYShift;
		}
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}

	/**
	 * Cancels and disposes the popup, then drops the reference, so calling this again does
	 * nothing.
	 */
	public void closePopup()
	{
		if (m_ToolPopUp != null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
	}

	/**
	 * Every button starts disabled and takes the tooltip as its tracking name when textForTracking
	 * is null. The icon is required: its image width and height fix the minimum, preferred and
	 * maximum size, so the layout never stretches the button.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, String textForTracking, boolean isToggleButton)
	{
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		AbstractButton button = null;

		if (isToggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		if (icon != null)
			button.setIcon(icon);
		if (selectedIcon != null)
		{
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setEnabled(false);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		if (textForTracking != null)
			button.putClientProperty("trackName", textForTracking);
		else
			button.putClientProperty("trackName", toolTip);

		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		button.setOpaque(false);

		return button;
	}

	/**
	 * One button can sit in several groups. A field that is still null when this runs goes into
	 * the arrays as null and stays null there, even if a button is created later.
	 */
	protected void fillButtonArrays()
	{
		m_ImagingButtons = new AbstractButton[] { m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp, m_ButtonExportTo3DDiagnostix, m_ButtonExportTo360Imaging, m_ButtonExportToMaestro, m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin,
				m_ButtonLaunchNobel, m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView, m_ButtonIOScanImport, m_ButtonRadiology,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportSTL, };
		m_ExplorerButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch };
		m_ProFaceButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonSave2D, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView, m_ButtonCloud,
				m_ButtonDDXCloud, m_ButtonExportToMaestro, m_ButtonExportSTL };
		m_SurgeryButtons = new AbstractButton[] { m_ButtonExport, m_ButtonExportSTL, m_ButtonCloud, m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };
		m_CephButtons = new AbstractButton[] { m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };
		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView, m_ButtonReset3DView, };
	}

	/** Opens the selected image in the jaw tracking tab */
	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}

	/**
	 * Saves the outgoing image first and only then loads newImage. This order matters because the
	 * save reads the controllers' current state, which the clearing step later removes.
	 */
	public void setCImage(CImage newImage, boolean addToRecent)
	{
		if (m_VoxelCubeUI == null)
			return; // UI not created yet
		call_count++;

		// Surface-scan images are held by the SurfaceController, so it is asked when the volume
		// controller has no image.
		CImage currentImage = m_ImageController.getCImage();
		if (currentImage == null)
			currentImage = m_SurfaceController.getCurrentScan();

		if (currentImage == null && newImage == null)
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}

		// Tells the renderer a change is in progress. The flag is cleared only in the event-thread
		// task queued at the end of this method.
		if (m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// Full saving runs only for a current image with status 1 that is not of type 8. A type-8
		// PM image only gets its autostorage attribute refreshed, in the else-if below.
		if (currentImage != null && currentImage.getImageInfo().getStatus() == 1 && currentImage.getImageType() != 8)
		{
			if (currentImage.isPmImage())
			{
				// Attribute 181 stores the level shifted by -1000, so a level of 1400 is saved as
				// 400. Attribute 180 stores the window unchanged.
				currentImage.replaceAttribute(181, m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000"));
				currentImage.replaceAttribute(180, m_ImageController.getVoxelCubeWindow());
				PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
			}
			RxLogWriter.LOG.debug("Img3DModule:setCImage()");

			m_ImageController.storeCurrentView();

			// get renderer volume data for saving it as attribute
			byte[] data = null;
			if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null)
				data = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();

			// Cleaned volume bytes are saved as binary attribute 1900. If there are none, a stored
			// attribute 1900 is deleted and its status set to 3, but only when the ray-tracing
			// panel reports that earlier edits were reverted. Exceptions are only logged so the
			// image change goes on.
			if (data != null)
			{
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data...");
					m_ImageController.saveBinaryFileToImageAttrib(1900, data);
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data done.");
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			} else
			{
				try
				{
					ImageAttrib iattr = currentImage.getAttrib(1900);
					if (iattr != null)
					{
						if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null && m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits())
						{
							RxLogWriter.LOG.debug("Img3DModule:setCImage:deleting cleaned volume data...");
							m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(currentImage, 1900);
							iattr.setStatus(3);
						}
					}
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}

			boolean isRelevantSurgeryProcedure = currentImage instanceof CBoneSegment && ((CBoneSegment) currentImage).hasSegmentChilds();

			// The segment-tree save path runs only when the dev-env property is false and the
			// image is a CBoneSegment with segment children. Otherwise the plain dirty check and
			// updateCurrentImage apply.
			boolean isProdEnv = !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			if (!isProdEnv || !isRelevantSurgeryProcedure)
			{
				if (currentImage.isDirty())
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:updating image");
					m_ImageController.updateCurrentImage();
				} else RxLogWriter.LOG.debug("Img3DModule:setCImage:no image update needed");
			} else
			{
				// With no surgery container, the current image is taken as the root and the data
				// is assumed dirty, so a save is always attempted.
				boolean isDirty = true;
				CBoneSegment surgery_root = null;
				if (m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null)
				{
					surgery_root = m_SurgeryUI.getSurgeryContainer().getRootSegment();
					isDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();
				} else
				{
					surgery_root = (CBoneSegment) currentImage;
					isDirty = true;
				}

				if (isDirty)
				{
					RxLogWriter.LOG.info("Fetching the patient again...");
					CPatient patient = null;
					try
					{
						// If fetching the patient fails, patient stays null and the user gets an
						// error dialog instead of the tree save.
						patient = new CPatient(m_App.getResourceProxy().selectCPerson(surgery_root.getImageInfo().getPatientID()));
					} catch (Exception e)
					{
						RxLogWriter.LOG.error("Failed fetching patient for saving segment tree data");
					}

					RxLogWriter.LOG.info("Updating current Surgery data before image change/close");
					// The current operation step is updated before the save so the saved tree
					// includes it.
					if (m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null)
						m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOrFinalOpStep();
					if (null != patient)
					{
						double pixelSize_mm = currentImage.getPixelSize_mm();
						SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, patient, (CBoneSegment) currentImage, true, pixelSize_mm, 0, null, null, null, new AtomicBoolean(false));

					} else
					{
						JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.E_FAILED_TO_UPDATE_DB, ResBase.L_FAILED, JOptionPane.ERROR_MESSAGE);
					}
				} else RxLogWriter.LOG.info("Current Surgery data already uptodate - no need to re-save before image change/close");
			}
		} else if (currentImage != null && currentImage.getImageType() == 8 && currentImage.isPmImage())
		{ // update Autostorage attributes
			PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
		}

		// The MPR client never clears the controllers here.
		if ((currentImage != null || first) && !m_isMPRClient)
		{

			if (newImage != null && newImage.getImageInfo() != null && newImage.getImageInfo().getImageType() == 5)
				first = false;

			if (currentImage != null)
			{
				// Slots 0 and 1 of the ImageController, plus its surface images, are cleared
				// before the new image is set.
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
				m_ImageController.clearSurfaceImages();
			}
			if (m_SurfaceScanUI == null)
				m_SurfaceController.clearSurfaceModels();
		}
		// Drops the local reference to the outgoing image and asks the JVM to run pending
		// finalizers.
		if (currentImage != null)
		{
			currentImage = (CImage) null;
			System.runFinalization();
		}
		if (newImage != null)
		{
			// check orientation validity
			if (!ImageTools.check3DImageOrientation(newImage))
			{
				final String options[] = { ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL };
				int ret = JOptionPane.showOptionDialog(this, // parent
						ResImg3D.MSG_NON_SUPPORTED_ORIENTATION, // message
						ResImg3D.ERR_NON_SUPPORTED_ORIENTATION, // title
						JOptionPane.OK_CANCEL_OPTION, // option type
						JOptionPane.ERROR_MESSAGE, // messageType
						null, // icon
						options, // options
						options[1] // initialValue
				);
				// Index 0 of the options array is the accept choice.
				if (ret != 0) // 0 = accept
					return;
			}

			if (addToRecent)
			{
				// A copy of the ImageInfo goes into the recent list rather than the image's own
				// object.
				final ImageInfo ii = new ImageInfo(newImage.getImageInfo());
				if (m_CTImages == null)
					m_CTImages = new LinkedList<>();
				addFirstNoDuplicates_m_CTImages(ii);
				setImageList(m_CTImages, true, true);
			}
		}
		// A new image that is not type 5 goes to the SurfaceController, provided surface scan or
		// jaw tracking is enabled, the jaw-tracking tab flag is off and the subtype is not 112.
		// Type-5 images, and a null image, go to the ImageController instead.
		if (newImage != null && (newImage.getImageInfo() == null || newImage.getImageInfo().getImageType() != 5))
		{
			if ((m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled()) && !m_UseJawTrackingTab && newImage.getImageInfo().getImageSubType() != 112)
			{
				m_SurfaceController.setCImage(newImage);
				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(newImage);
			}
		} else
		{
			// Slot 1 is always cleared here, so only slot 0 holds the new image.
			m_ImageController.setCImage(newImage, 0); // will
														// clear
														// image
														// if
														// null
			m_ImageController.setCImage(null, 1); // just
													// clear
													// image
			if (m_ImageController.imageAvailable())
			{
				if (m_ImportedProfaceOverlays != null && m_ImportedProfaceOverlays.size() > 0)
				{
					for (CImage img : m_ImportedProfaceOverlays)
						m_SurfaceController.addOverlay(img);
					m_ImportedProfaceOverlays = null;
				}
				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(null);
				// When surface models exist but no scan is current, the owner image of the first
				// model becomes the current scan.
				if (m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null)
				{
					SurfaceModel model = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
					CImage cimage = model.getOwnerCImage();
					m_SurfaceController.setCImage(cimage);
				}

				// check for edited volume
				byte[] edited_vol_b = null;

				try
				{
					// Restores the edited volume that an earlier switch stored as attribute 1900.
					// A failed load is only logged, and the renderer then keeps its unedited
					// volume.
					if (newImage.getAttrib(1900) != null)
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:trying to load edited volume data");
						edited_vol_b = m_ImageController.getImageAttribBinaryFile(1900);
					} else RxLogWriter.LOG.debug("Img3DModule:setCImage:image has no edited volume data");

				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				if (edited_vol_b != null && m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null)
					m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(edited_vol_b);
			}
		}

		// set the Orientation at last to be properly updated
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// Type-5 images enable the imaging buttons and a null image disables them. Other image
		// types enable their own button groups further down.
		if (newImage == null || newImage.getImageType() == 5)
		{
			enableImagingButtons(newImage != null, false);
		}

		// Example: with jaw tracking enabled and a new image of subtype 112, the tab is
		// m_JawTrackingIndex, which is 7. With only surface scan enabled it is m_SurfaceScanIndex,
		// which is 6. A type-5 image always gets tab 1.
		int tabindex = 0;
		if (newImage != null)
		{
			if (m_ImageController.imageAvailable())
			{
				m_ImageController.openImage();
			} else if (m_SurfaceController.imageAvailable())
			{
				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();
				m_ImageController.fireOpenSurfaceImageEvent();
			}

			// The volume summary is kept in m_GlobalStatusText and shown with trailing spaces as
			// padding.
			m_GlobalStatusText = ImageTools.getVolumeInfoString(newImage);
			m_GlobalStatusLabel.setText(m_GlobalStatusText + "      ");

			setCurrentUI(m_VoxelCubeUI);
			if (newImage.getImageType() == 5)
				tabindex = 1;
			else
			{
				// for 3d image
				if (m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
				{
					if (m_featureQueryHelper.isJawTrackingEnabled() && (m_UseJawTrackingTab || newImage.getImageInfo().getImageSubType() == 112))
					{
						enableJawTrackingButtons(true);
						tabindex = m_JawTrackingIndex;
					} else if (m_featureQueryHelper.isSurfaceScanEnabled())
					{
						enableProFaceButtons(true);
						tabindex = m_SurfaceScanIndex;
					} else
						tabindex = 0; // 3d tabindex
				} else
					tabindex = 0; // 3d tabindex
			}
		} else
		{
			// With no new image, the status label and the global status are cleared.
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText(" ");
			m_GlobalStatusText = null;
			GlobalStatusText.clearStatus();
			tabindex = 0; // 3d tabindex
		}

		// Exceptions here are only logged, so the recent-list switches and renderer updates below
		// still run.
		try
		{
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.close();
			// when the tab is not switched, refresh the current UI directly
			if (!selectSubModule(tabindex))
			{
				getCurrentUI().setSizes();

				if (m_RendererPanel != null)
				{
					// Sends a type-3 "E" module-change event so the renderer refreshes for the
					// sub-module that is already showing.
					final ModuleChangeEvent moduleChangeEvent = new ModuleChangeEvent(this, 3, "E", null);
					m_RendererPanel.moduleChangePerformed(moduleChangeEvent);
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.error(e);
		}

		if (newImage != null)
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage: imageID: " + newImage.getImageID());
		}
		newImage = null;

		// Renderer switches are refreshed only when the image was added to the recent list.
		if (addToRecent)
			if (m_RendererPanel != null)
				m_RendererPanel.updateSwitches();

		// init renderer content ...
		if (m_RendererPanel != null)
		{
			// The nested invokeLater runs Java3D in a later event than ray tracing, so ray tracing
			// always updates first. Generation state "E" is enabled only after both have run.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
			});
		} else
		{
			// With no renderer panel, only generation state "E" is re-enabled.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_ActionController.setGenerationState("E", true);
				}
			});
		}

		// Converts nanoseconds to seconds: 2,500,000,000 ns is logged as 2.5 s.
		RxLogWriter.LOG.debug("Img3DModule:setCImage:took:" + (float) ((System.nanoTime() - setcimage_start_time) / 1e9) + " s");
	}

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
	
	private void onLaunchApp(final String target_name, final boolean launchWebApp)
	{
		// A null result from the permission check aborts before any thread is created.
		if(m_PermissionService.authorizedForExport() == null) {
			return;
		}
		
		// Target lookup, export and process start run on a separate thread; the cursor is switched
		// around the slow steps.
		Thread launcherThread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				boolean isOrthoLaunch = false; 
				boolean orthoStudionLauchXML = false;

				m_LaunchTarget = null;
				if (target_name != null)
				{
					final String targetName = target_name;

					// Any name containing the preset (case-insensitive) counts as an ortho launch,
					// which later pads a single extra file with an empty entry.
					if (targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO"))
					{
						isOrthoLaunch = true;
					}

					boolean isSurfaceScanTab = (getCurrentUI() == m_SurfaceScanUI);
					String targetName2send = targetName;
					
					// On the surface scan tab the exact preset is sent under its surface variant,
					// so the XML launch check below never matches there.
					if (targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab)
					{
						targetName2send= "PRESET_ORTHOSTUDIO_SURFACE";
						//override lauch xml since in stl not dicom
						orthoStudionLauchXML = false;
					}
					
					// The first target whose name equals targetName2send exactly wins; with no
					// match m_LaunchTarget stays null and the not-configured message is shown.
					LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					
					for (LaunchTarget t : targets)
					{
						if (targetName2send.equals(t.getName()))
						{
							m_LaunchTarget = t;
							break;
						}
					}
					//check if we use write xml file for ortho studio
					if (m_LaunchTarget!=null)
					{
						if (targetName2send.equalsIgnoreCase("PRESET_ORTHOSTUDIO"))
						{
							// XML mode is used only when the target's command line contains the %O
							// placeholder.
							if ((m_LaunchTarget.getCommandLine()!=null) && (m_LaunchTarget.getCommandLine().contains("%O")))
							{
								orthoStudionLauchXML = true;
							}
						}			
					}
				}
				else
				{
					// With no name, the default target is taken only when the low byte of its
					// module ID is 5 to 8; otherwise nothing is launched.
					LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);

					// only accept a default target of the image module types 5 to 8
					if (defaultTarget != null && 
							(((defaultTarget.getModuleID() & 0xFF) == 5
							|| ((defaultTarget.getModuleID() & 0xFF) == 6)
							|| ((defaultTarget.getModuleID() & 0xFF) == 7)
							|| ((defaultTarget.getModuleID() & 0xFF) == 8))))
					{
						m_LaunchTarget = defaultTarget;
					}
				}

				if (m_LaunchTarget == null)
				{
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
					        ResImg.L_LAUNCH_APP, 2);
					return;
				}

				boolean stlexport = false;
				int imageID = 0;
				boolean exportSTL = false;
				
				// The low byte of the module ID picks the export kind: 7 means STL, 6 single-frame
				// DICOM, 8 calibrated data without the volume; other values give multiframe DICOM
				// of the current image.
				if (((m_LaunchTarget.getModuleID() & 0xFF) == 7))
				{
					exportSTL = true;
				}

				if (exportSTL == false)
				{
					CImage cimage = m_ImageController.getCImage();
					if (cimage == null)
					{
						return;
					}
					imageID = cimage.getImageID();
				}
				else
				{
					if (getCurrentUI() == m_SurfaceScanUI && m_SurfaceScanUI != null)
					{
						// An ID of 0 means nothing is selected, so the first ID from
						// getSurfaceScansImageIDs(true) is used instead; an empty list aborts.
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
						
						if (imageID == 0)
						{
							ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);							
							if (list == null || list.isEmpty())
							{
								RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
								return;
							}
							else
							{
								imageID = list.get(0);
							}
						}						
						stlexport = true;
					}
					else
					{
						RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
						return;
					}
				}

				// Clamped to 1..3: a stored 0 becomes 1 and a stored 5 becomes 3.
				int binning = CLocalSettings.getIntVal(10, 1, true);
				if (binning < 1)
				{
					binning = 1;
				}
				else if (binning > 3)
				{
					binning = 3;
				}

				setCursor(WAIT_CURSOR);

				boolean multiframe = true;

				if ((m_LaunchTarget.getModuleID() & 0xFF) == 6)
				{
					multiframe = false;
				}

				boolean includeproface = false;
				// Bits 0x100 and 0x200 of the module ID each enable the proface part, and 0x200
				// also turns off profaceformat; for ID 0x206 the export is single-frame with
				// includeproface true and profaceformat false.
				if((((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0) || (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0))
				{
					includeproface = true;
				}

				boolean profaceformat = true;
				if (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0)
				{
					profaceformat = false;
				}

				boolean include_fitted = false;
				
				if (((m_LaunchTarget.getModuleID() & 0x400) >> 8) != 0)
				{
					include_fitted = true;
				}

				boolean skip_volume = false;
				// Type 8 forces include_fitted so the calibrated image exists even though the
				// volume itself is skipped.
				if ((m_LaunchTarget.getModuleID() & 0xFF) == 8)
				{
					include_fitted = true; //is needed to get the calibrated image created
					skip_volume = true;
				}
				
				String path;
				String fileName;

				// Single-frame exports go into a per-image temp subfolder with file prefix
				// "<imageID>_", e.g. ID 42 gives folder 42 and prefix "42_"; multiframe exports
				// land directly in the temp folder as "42.dcm", or "42" for STL.
				if (!multiframe)
				{
					File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));

					if (!newdir.exists())
					{
						newdir.mkdir();
					}

					path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					fileName = Integer.toString(imageID) + "_";
				}
				else
				{
					path = FileTools.getTempDir();
					if (stlexport)
					{
						fileName = Integer.toString(imageID);
					}
					else
					{
						fileName = Integer.toString(imageID) + ".dcm";
					}
				}

				// For a web app the user picks the export folder; cancelling aborts, and that
				// folder is later handed to the portal instead of a command line.
				if (launchWebApp)
				{
					setCursor(DEFAULT_CURSOR);
					File[] files = UITools.openFileChooser(null, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false,
					        false, false, true, false);

					if (files == null || files.length <= 0)
					{
						return;
					}

					path = files[0].getAbsolutePath();
				}

				setCursor(WAIT_CURSOR);			
				LinkedList<String> altFiles = null;
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:exporting data");
					// In XML mode the returned file name replaces the computed one and altFiles
					// stays null.
					if (orthoStudionLauchXML)
					{
						m_ActionController.onExport(true);
						fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);
					}
					else
					{
						altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat,
						        include_fitted, skip_volume, binning);
					}

					if (export_progressthread != null)
					{
						if (export_progressthread.isAlive())
						{
							RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:waiting for export to finish");
							// progress thread is running, wait to finish
							do
							{
								// Blocks the launcher thread until the progress thread has ended,
								// so the launched program never sees a partly written file.
								Thread.sleep(100);
							}
							while (export_progressthread.isAlive());
						}
					}
					RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:export finished");
					System.runFinalization();
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.catching(e);
					setCursor(DEFAULT_CURSOR);

					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.LOG.error(msg, e);

					msg += "\n";
					msg += e.getMessage();

					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (launchWebApp)
				{
					GenericPortalExportTools.launchPortal(m_LaunchTarget, path);
					setCursor(DEFAULT_CURSOR);
					return;
				}

				// If the export returned no paths, the field list is used in their place.
				if (altFiles == null || altFiles.size() < 1)
				{
					RxLogWriter.LOG.debug("Using altimgpathlist");
					altFiles = alternativeImagePathList;
				}

				if (altFiles != null)
				{
					if ((altFiles.size() == 1) && (isOrthoLaunch))
					{
						// for an ortho studio launch with only a first container, add an empty second one
						altFiles.add("");
					}
				}

				// Multiframe and XML launches pass the full file path; single-frame launches pass
				// the per-image temp folder with a trailing separator.
				if (multiframe == true || orthoStudionLauchXML == true)
				{
					fileName = path + fileName;
				}
				else
				{
					fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
				}

				setCursor(DEFAULT_CURSOR);
							
				LinkedList<String> cmdList = new LinkedList<String>();
				
				// The target's path is split into the command itself, then the formatted command
				// line arguments for patient, file and extra paths are appended.
				String launchCommand = m_LaunchTarget.getPath();
				
				cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));
				
				try
				{
					cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient,
					        fileName, altFiles));
					ProcessBuilder pb = new ProcessBuilder(cmdList);
					
					RxLogWriter.LOG.info("Launching: " + cmdList.toString());
					// The process is started without waiting for it; a failure to start shows the
					// full command list in a warning.
					pb.start();
				}
				catch (Throwable e)
				{
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n"
					        + launchCommand
					        + "\nCommand Line: " + cmdList.toString() + "\n";

					RxLogWriter.LOG.error(msg, e);

					msg += e.getMessage();

					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP,
					        JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			
		});

		launcherThread.start();
	}

	private void onDicomStorage()
	{
		// A null storage AE returns early unless the client runs as a viewer, in which case the
		// dialog opens with a null AE.
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if ((stoargeAE == null) && (isViewer == false))
		{
			return;
		}

    	String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		CImage cimage = m_ImageController.getCImage();

		// Without a current image, the saved STL is tried first, then the surface controller's
		// current scan.
		if (cimage == null)
		{
			if (m_saveSTL != null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL))
			{
				cimage = m_saveSTL;
			}
			else
			{
				if (m_SurfaceController != null)
				{
					if (m_SurfaceController.getCurrentScan() != null)
					{
						cimage = m_SurfaceController.getCurrentScan();
					}
				}
			}
		}

		
		CDecodedImage cdimage = new CDecodedImage(cimage);

		// The window center is the voxel cube level shifted down by 1000, e.g. a level of 1400
		// gives a center of 400; both values are also written into the image's attributes.
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
		cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

		cimage.replaceAttribute(181, cdimage.m_WindowCenter);
		cimage.replaceAttribute(180, cdimage.m_WindowWidth);

		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

		cdimages.add(cdimage);

		CStudy cstudy = null;

		CSurfaceOverlay surfaceOverlay = null;
		byte[] stlData = null;

		LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
		LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();

		// Only visible overlays are exported.
		if ((overlays != null) && !overlays.isEmpty())
		{
			for (CSurfaceOverlay so : overlays)
			{
				if (so.isVisible())
				{
					visibleOverlays.add(so);
				}
			}
		}

		/*
		 *  each visible STL overlay is added as an extra image carrying only that overlay
		 */
		if (!visibleOverlays.isEmpty())
		{
			for (CSurfaceOverlay so : visibleOverlays)
			{
				try
				{
					// Each clone keeps the decoded image but has its overlay list replaced by the
					// single overlay and its type changed, so every visible overlay is sent as its
					// own object after the main image.
					CDecodedImage cdImplant = cdimage.cloneImage();
					
					cdImplant.getCImage().getCSurfaceOverlays().clear();
					cdImplant.getCImage().addSurfaceOverlay(so);

					cdImplant.getCImage().getImageInfo().setImageType(8);
					cdImplant.getCImage().getImageInfo().setImageSubType(151);

					cdimages.add(cdImplant);
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(this, e, "Failed to set STL overlay",
					        JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		final DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, null, m_BaseProxy, m_ImagingProxy,
				m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);

		dicomStorageDlg.setVisible(true);
	}

	/**
	 * Returns the imaging services used by this module's 2D save, print and storage calls.
	 */
	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;
	}
	
	/**
	 * Printing goes through the current UI's 2D save with the print flag and without DICOM, after
	 * the printing permission check.
	 */
	protected void onPrint(ActionEvent event)
	{
		if(m_PermissionService.authorizedForPrinting() == null) {
			return;
		}
		
		boolean printing = true;
		boolean dicom = false;
		
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}
	
	/**
	 * Same as onPrint but with the DICOM flag set.
	 */
	protected void onDicomPrint()
	{
		if(m_PermissionService.authorizedForPrinting() == null) {
			return;
		}

		boolean printing = true;
		boolean dicom = true;
		
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	private void onDDXExport() 
	{
		// Without DDX services the export cannot run, so the keys message is shown and nothing is
		// exported.
		if (m_DDXServices == null)
		{
			RxLogWriter.LOG.info("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
			JOptionPane.showMessageDialog(Img3DModule.this, ResImg.L_TB_H_DDX_KEYS, 
					ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (null == m_PermissionService.authorizedForExport())
		{
			return;
		}

		// check if DDX keys exist 
		String appKey = null; 
		String appPrvKey = null;
		CUser currentUser = m_App.getCurrentUser();
		boolean bSetKeys = false;

		if (currentUser != null)
		{
			appKey = currentUser.getCPerson().getDDXPublicKey();
			appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

			bSetKeys = false;
			// Keys are applied only when both are present and longer than 20 characters; otherwise
			// earlier keys stay in effect, and the export stops if the services report none set.
			// With no current user this whole check is skipped.
			if ((appPrvKey != null && appKey != null) && (appPrvKey.length() > 20 && appKey.length() > 20))
			{
				bSetKeys = true;
			}

			if (bSetKeys)
			{
				m_DDXServices.setUserKeys(appKey, appPrvKey);
			}

			if (m_DDXServices.bAreKeysSet() == false) 
			{
				JOptionPane.showMessageDialog(Img3DModule.this, ResImg.L_TB_H_DDX_KEYS, 
						ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}


		// show the ddx dialog only if the previous transfer is finished
		boolean bSendingFiles = false;
		if (m_DDXViewController != null)
		{
			bSendingFiles = m_DDXViewController.isSending();
		}

		LinkedList<String> alternativePath = null;
		// no new export while a transfer is still running
		if (bSendingFiles == false) 
		{
			alternativePath = onExportImage(true, true);
		}

		if (alternativePath == null || alternativePath.size() < 1)
		{
			return;
		}

		DDXViewFactory viewFactory = new DDXViewFactory(m_DDXServices, m_App);
		// The previous stage is closed on the JavaFX thread, while the new view is created
		// immediately on the calling thread.
		if (m_DDXViewController != null)
		{
			Platform.runLater(() -> {
				viewFactory.closeStage(m_DDXViewController.getStage());
			});
		}
		m_DDXViewController = viewFactory.showDDXExportView();
	}

    // updates the DDX export view with the exported file
    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs) 
    {
    	// Starts with the given info and a null file name; both are replaced only when the
    	// services report an export file name.
    	String[] fileNames = new String[1];
    	ImageInfo [] imageInfos = new  ImageInfo[1];
    	imageInfos[0] = imgInfo;
    	if (alternativeImagePathList != null)
    	{
    		// A DDX export is marked by "DDXExport_Dummy" as the first entry, with the real file
    		// path as the second.
    		if (alternativeImagePathList.size() > 1)
    		{
	    		if (alternativeImagePathList.get(0).equals("DDXExport_Dummy"))
	    		{
	    			//is a ddx export
	    			m_DDXServices.setExportFileName(alternativeImagePathList.get(1));
	    		}
    		}
    	}
    	
    	try {
    		String path = m_DDXServices.getExportFileName();
	    	ImageInfo iInfo = new ImageInfo(imgInfo);
	    	if (path != null)
	    	{
	    		File file = new File(path);
	    		int size = 0;
	    		// The exported file's length on disk becomes the image size; a missing file gives
	    		// 0.
	    		size = (int)file.length();
	    		iInfo.setImageSize(size);
	    		fileNames[0] = path;
	    		imageInfos[0] = iInfo;
	    	}

	    	// Any exception here, including a null view controller, is only logged at debug level.
	    	m_DDXViewController.setFileNames(imageInfos, fileNames);
    	}
    	catch(Exception ex)
    	{
    		RxLogWriter.LOG.debug(ex);
    	}
    	
	}
	
	public void onCloudExport(CadCamCaseObj cadCamCase, final boolean isTruAbutmentExport) {
		// A null result from authorizedForExport means export is not allowed, so nothing is
		// opened.
		if (m_PermissionService.authorizedForExport() == null) {
			return;
		}

		// Prevent multiple dialogs
		if (m_CloudDlgIniting || (m_cloudSenderDlg != null && m_cloudSenderDlg.isVisible())) {
			RxLogWriter.LOG.debug("Cloud dialog already initing or open...");
			return;
		}

		if (m_CloudServices == null) {
			RxLogWriter.LOG.info("Exception: Cloud services not available -> Abort opening Cloud export dlg.");
			return;
		}

		// Set on the calling thread before the worker starts, so a second call made during
		// initialisation stops at the check above.
		m_CloudDlgIniting = true;

		Thread authAndDialogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean dialogOpenWaiting = false;
				try {
					// create optional wait dialog in separate thread
					Thread optionalImportDlgThread = new Thread() {
						public void run() {
							ToolTipManager.sharedInstance().setEnabled(false);

							String dlgTitle = isTruAbutmentExport ? ResBase.L_TRU_ABUTMENT_SEND : ResImg.L_CLOUD_EXPORT;

							m_notd = new JOptionPane(ResApp.L_INITIALIZING,
									JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new String[] {});

							m_optionalWaitCloudInit = m_notd.createDialog(Img3DModule.this, dlgTitle);
							m_optionalWaitCloudInit.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
							m_optionalWaitCloudInit.setModal(true);
							// Blocks this helper thread, not the worker, until the worker's
							// finally or the event-thread runnable hides the dialog.
							m_optionalWaitCloudInit.setVisible(true);

							// Reached only after the wait dialog is hidden, so tooltips stay off
							// for as long as it is shown.
							ToolTipManager.sharedInstance().setEnabled(true);
						}
					};

					// launch wait dialog
					optionalImportDlgThread.start();

					m_App.getCurrentUser();

					// Authenticate against Cloud service
					boolean loginAndKeysOk = m_CloudServices.initCloudConnections(true); 
					if (!loginAndKeysOk) {
						// Returning here leaves dialogOpenWaiting false, so the finally block
						// hides the wait dialog and clears m_CloudDlgIniting.
						return;
					}

					// Download cloud account information
					CloudAccountInfo accInfo = m_CloudServices.getCloudAccountInformation(null);
					CloudResponseCarrier response = m_CloudServices.getAuthenticationResponse();
					// True only when an authentication response exists and its "Actions_Enabled"
					// header reads as true; a missing response counts as disabled.
					boolean cloudActionsEnabled = response != null
							&& HttpClientTools.getBooleanHeader(response.getHttpHeaders(), "Actions_Enabled"); 
					if (accInfo == null)  {
						RxLogWriter.LOG.info("onCloudExport(): Account info null.");
						// An error is shown only for a real non-OK status, e.g. 401 gives
						// showCloudErrorSt(401); with no response at all it is only logged, and
						// any branch returns.
						if ((response == null) || (response.getHttpStatusCode() != HttpURLConnection.HTTP_OK)) {
							if (response != null) {
								CloudCaseView.showCloudErrorSt(response.getHttpStatusCode());
							} else {
								RxLogWriter.LOG.info("Img3DModule.onCloudExport: Cloud response not available");
							}
						}
						return;
					} else if (!cloudActionsEnabled) {
						CloudCaseView.showCloudActionsNotEnabled();
						return;
					}
					
					// Check the extra authentication of the user
					if (!CloudCaseManager.checkExtraAuthentication(m_App, m_CUser)) {
						RxLogWriter.LOG.info("onCloudExport(): Extra login FAILED or CANCELLED.");
						return;
					}
			        
					m_cloudSenderDlg = null;
										
					// Decided before the package is built; it picks the surface-scan branch below
					// and is passed on to init3DCloudPackage.
					boolean isSurfaceScanTab = (getCurrentUI() != null) && (getCurrentUI() == m_SurfaceScanUI);
					m_cloudSenderDlg = new CloudSenderDlg(m_CUser, m_App,
							WindowGlue.getAlwaysOnTopFrame(), accInfo, isTruAbutmentExport);

					m_cloudSenderDlg.initCloudCaseManager();
					CloudCaseManager cloudCaseManager = m_cloudSenderDlg.getCloudCaseManager();
					
					if (accInfo.getOrderStatus() == 0) {
						RxLogWriter.LOG.info("Cloud order status inactive");
					}
					
					// create 3D packet
					CImage img = null;
					LinkedList<CImage> surfaceModels = new LinkedList<CImage>();
					ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
					ArrayList<CImage> fittedProfaces = new ArrayList<CImage>();
					
					
					if (m_ImageController != null) {
						// Make sure that current image controller values are copied to CImage.
						m_ImageController.storeCurrentView();
					}
					
					/*
					 * We have two cases:
					 * (1) Case selected: no surface models are collected.
					 * 
					 * (2) CBCT study currently open (3D side):
					 * 	If we are in the Surface Scan tab we take only the selected surface models included.
					 * 	Else:
					 * 		a) We gather implants info
					 * 		b) We clone CImage in order to include:
					 *   			3D views
					 *   			SurfaceOverlays
					 */
										
					if ((cadCamCase != null)) {
						// With a CAD/CAM case the package receives null rather than an empty list
						// of surface models.
						surfaceModels = null;
					} else if (isSurfaceScanTab) {
						// Surface scan stuff
						ArrayList<CImage> surfaceModelsImages = m_SurfaceScanUI.getSurfaceScansImages(true);
						for (CImage cimage : surfaceModelsImages) {
							// The full image is fetched from the proxy only to read its surface
							// overlays, which are then set on a new CImage built from the selected
							// scan.
							CImage modelCim = m_ImagingProxy.getCImage(cimage.getImageInfo(), false, false);
							LinkedList<CSurfaceOverlay> models = modelCim.getCSurfaceOverlays();
							modelCim = new CImage(cimage);
							modelCim.setCSurfaceOverlays(models);
							surfaceModels.add(modelCim);
						}
					} else {
						if ((img != null) && (!(img instanceof CBoneSegment))) {
							fittedSTLs = getFittedSTLImplants();
							fittedProfaces = getActiveProfaceCImages();
						}
					}
															
					// The current image is copied only when no case is given or the case has no
					// image object of its own.
					if ((cadCamCase == null) || (cadCamCase.getCaseImgObj() == null)) {
							if (m_ImageController.imageAvailable()) {
								CImage origCim = m_ImageController.getCImage();
								img = (origCim != null) ? new CImage(origCim) : null;
								if ((img != null) && (origCim != null)) {
									img.set3DViews(origCim.get3DViews());
									LinkedList<CSurfaceOverlay> csos = origCim.getCSurfaceOverlays();
									// A new list holds the same overlay objects, so changing the
									// list of the exported copy leaves origCim's list as it was.
									LinkedList<CSurfaceOverlay> csosReferences = new LinkedList<CSurfaceOverlay>(csos);
									img.setCSurfaceOverlays(csosReferences);
								}
								if ((img != null) && (origCim != null) && (origCim instanceof CBoneSegment)) {
									// A bone segment is rewrapped as CBoneSegment so it carries
									// references to the original's child segments and its
									// matrices.
									img = new CBoneSegment(img);
									((CBoneSegment)img).setTemporaryChildSegmentsReference(((CBoneSegment)origCim).getChildSegments(true));
									img.setCRxMatrices(origCim.getCRxMatrices());
								}
							}
						}
						
						if (img != null) {
							img.setImageArr(null);
							img.setPseudoPoints(null);
							img.setSurfaceScanImage(null);
						}
					
					cloudCaseManager.init3DCloudPackage(img, surfaceModels, fittedSTLs, fittedProfaces, 
							isSurfaceScanTab, cadCamCase);
						
					// From here on, clearing m_CloudDlgIniting is left to the event-thread
					// runnable; the finally block no longer does it.
					dialogOpenWaiting = true;

					// Runs on the event thread after the package is built; the worker's finally
					// may already have hidden the wait dialog, so hiding it again is harmless.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							try {
								if (m_optionalWaitCloudInit != null) {
									m_optionalWaitCloudInit.setVisible(false);
								}

								boolean continueToDlg = true;
								if (m_notd != null) {
									Object returnVal = m_notd.getValue();
									// Any value other than null or UNINITIALIZED_VALUE means the
									// user acted on the wait pane, which is taken as cancelling.
									if (returnVal != null && returnVal != JOptionPane.UNINITIALIZED_VALUE) {
										continueToDlg = false;
									}
								}

								if (m_cloudSenderDlg != null) {
									// A dialog that is no longer displayable is dropped just as a
									// cancelled one is.
									if (continueToDlg && m_cloudSenderDlg.isDisplayable()) {
										m_cloudSenderDlg.setVisible(true);
									} else {
										RxLogWriter.LOG.info("Cloud dlg opening was cancelled by user");
										m_cloudSenderDlg = null;
									}
								}
							} catch (Exception e) {
								RxLogWriter.LOG.catching(e);
							} finally {
								// Always cleared here, shown or cancelled or failed, so a later
								// export can start.
								m_CloudDlgIniting = false;
							}
						}
					});

					m_cloudSenderDlg.updateContactList();
					
				} catch (Exception e) {
					// Any failure on the worker path, including a null m_cloudSenderDlg, ends
					// here; the flag is cleared because no dialog is queued.
					RxLogWriter.LOG.info("Failed to launch Cloud dialog: " + e.getMessage());
					m_CloudDlgIniting = false;
				} finally {
					if (m_optionalWaitCloudInit != null) {
						m_optionalWaitCloudInit.setVisible(false);
					}

					if (!dialogOpenWaiting) {
						m_CloudDlgIniting = false;
					}
				}
			}
		});

		authAndDialogThread.start();
	}

	public ActionController getActionController() {
		return m_ActionController;
	}

	public ImplantPlanModel getImplantPlanModel() {
		return m_ActionController.getImplantPlanModel();
	}

	/**
	 * Get a list of the surface overlays of the fitted implants
	 * 
	 * @return List of CSurfaceOverlays
	 */
	private ArrayList<CSurfaceOverlay> getFittedSTLImplants() {
		ArrayList<CSurfaceOverlay> fittedSTLs = new ArrayList<CSurfaceOverlay>();
		HashMap<Integer, SurfaceOverlayModel> implantList = m_ActionController.getSurfaceOverlayModels();

		for (SurfaceOverlayModel implant : implantList.values()) {
			fittedSTLs.add(implant.getSurfaceOverlay());
		}

		return fittedSTLs;
	}
	
	/**
	 * Get a list of CImages of open proface models
	 * 
	 * @return List of CImages
	 */
	public ArrayList<CImage> getProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		Overlay proOverlay;
		if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null && m_SurfaceController.getSurfaceModels().size() > 0) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getOverlay() != null) {
					proOverlay = new Overlay(sm.getOverlay());
					proOverlay = m_ImageController.updateOverlay(sm.getOverlay(), proOverlay);
					if (proOverlay.getType() == 1) {
						CImage proCimage = sm.getOwnerCImage();
						if (proCimage != null) {
							profaceCImages.add(proCimage);
						}
					}
				}
			}
		}
		return profaceCImages;
	}
	
	/**
	 * Get a list of CImages of open and enabled proface models
	 * 
	 * @return List of CImages
	 */
	public ArrayList<CImage> getActiveProfaceCImages() {
		ArrayList<CImage> profaceCImages = new ArrayList<CImage>();
		Overlay proOverlay;
		if (m_SurfaceController != null && m_SurfaceController.getSurfaceModels() != null && m_SurfaceController.getSurfaceModels().size() > 0) {
			for (SurfaceModel sm : m_SurfaceController.getSurfaceModels()) {
				if (sm.getOverlay() != null) {
					proOverlay = new Overlay(sm.getOverlay());
					proOverlay = m_ImageController.updateOverlay(sm.getOverlay(), proOverlay);
					if (proOverlay.getType() == 1 && proOverlay.getEnabled() != 0) {
						CImage proCimage = sm.getOwnerCImage();
						if (proCimage != null) {
							profaceCImages.add(proCimage);
						}
					}
				}
			}
		}
		return profaceCImages;
	}
	
	@Override
	public void releaseLicenses() {
		// A feature code held under two indexes is released twice.
		for (int featureCode : m_MapIndexToFeatureCode.values()) {
			m_App.releaseLicensedFeature(featureCode);
		}
	}

	public void onCaptureCBCT(final boolean reReconstruct, final boolean artefactElim
			, final String datasetID, final boolean impression) {
		// The capture permission check and its authentication dialog are skipped when artefactElim
		// is true.
		if ((!artefactElim)
				&& (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient))) {
			return;
		}

		// In the surface scan tab with surface models but no volume loaded, the volume image is
		// cleared instead of switching; every other case forces sub-module 1.
		if ((getCurrentUI() == m_SurfaceScanUI) && (m_SurfaceController.hasSurfaceModels()) && (m_ImageController.getCImage() == null)) {
			volumeImagingServices.setCImage(null, false);
		} else {
			// Force switch of the sub-module
			selectSubModule(1);
		}

		Thread initwaiter = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Wait for module switch
					Thread.sleep(200);
				} catch (Exception e) {}
		
				SwingUtilities.invokeLater(new Runnable() {
		
					@Override
					public void run() {
		
						// Checked and set on the event thread, so a capture requested while
						// another runs is skipped rather than queued; finally resets the flag even
						// when the capture throws.
						if (!m_isCaptureRunning) {
							m_isCaptureRunning = true;
							
							try {
								onCaptureCBCTInner(reReconstruct, artefactElim, datasetID, impression);
							} catch (Exception e) {
								RxLogWriter.LOG.error("CBCT capture failed", e);
							} finally {
								m_isCaptureRunning = false;
							}
						}
					}
				});
			}
			
		});
		
		initwaiter.start();
	}
	
	/**
	 * Starts a capture; with artefactElim the existing volume is kept and a dataset ID is needed,
	 * otherwise the view is cleared and hidden while the dialog runs.
	 */
	public void onCaptureCBCTInner(boolean reReconstruct, boolean artefactElim, String datasetID, boolean impression){
		// Refuses to start while the voxel view reports it is busy.
		if (m_VoxelCubeUI.isBusy()){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		String host = m_SettingsDelegator.getStringVal(1, true);
		int port = m_SettingsDelegator.getIntVal(1);
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		
		// A missing host or a negative port blocks capture unless the client runs as a viewer,
		// where fixed values replace the settings.
		if (!isViewer && (host == null || host.length() == 0 || port < 0)){
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (isViewer) {
			host = System.getProperty("reco.host", "10.0.0.5");
			port = 5000; 
		}

		// Cleared here because initStitching only ever sets it to true.
		m_VerticalStitchingMode = false;
		try{

			IArtefactCtrl artefactCtrl = null;
			Component parent = null;
			
			// The API object is created once and reused, so host and port changes made later do
			// not reach it.
			if (m_NORREVIA == null){
				m_NORREVIA = new NorreVia(null, host, port);
			}
			if (artefactElim == false){ // pristup ze zachyceni
				volumeImagingServices.setCImage(null, false);
				m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
				m_MainPanel.setVisible(false);
				m_ToolPanel.setVisible(false);
				m_ToolBarPanel.setVisible(false);
			}else{ // artefact removal
				// Artefact removal on an open image uses that image's frame set; with no open
				// image it becomes a re-reconstruction chosen by the user.
				CImage cimage = m_ImageController.getCImage();
				if (cimage != null){
					
					m_VoxelCubeUI.m_ReReconstruct = false;
					// A positive value in attribute 8 makes artefact removal impossible for this
					// image, so the method stops with an error.
					int oldimageID = cimage.getIntAttrib(8);
					if (oldimageID > 0){
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
					datasetID = cimage.getStringParam(605);
					
					// A blank or missing param 605 falls back to letting the user pick a frame set
					// from the reconstruction server.
					if (datasetID == null || datasetID.trim().length() < 1){
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);	
					}
					if (datasetID == null){
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}else{
					m_VoxelCubeUI.m_ReReconstruct = true;
					// Cancelling the choice dialog restores the panels and aborts; the chosen
					// option sets the HU correction flag on the voxel view.
					if (reReconstruct){
						String[] opts = new String[]{ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION, ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
						
						Object o = JOptionPane.showInputDialog(m_VoxelCubeUI, ResImg3D.MSG_RERECONSTRUCTION, ResApp.L_RERECONSTRUCTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
						if (o == null){
							m_MainPanel.setVisible(true);
							m_ToolPanel.setVisible(true);
							m_ToolBarPanel.setVisible(true);
							return;
						}
						
						if (o == opts[0])
							m_VoxelCubeUI.m_HUCorrection = true;
						else
							m_VoxelCubeUI.m_HUCorrection = false;
						
						if (datasetID == null){
							datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
						}
					}else{
						datasetID = getDataSetID(cimage, m_NORREVIA, host, port, false, false);
					}
					// A null ID means the user cancelled or no frame set exists, so nothing is
					// captured.
					if (datasetID == null){
						return;
					}
				}
				// In artefact mode the voxel view controls artefacts and the Z slice painter is
				// the dialog's parent.
				artefactCtrl = m_VoxelCubeUI;
				parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
				
			}
			
			// Licence feature 108 is passed to the dialog as the dicomfull flag.
			boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
			final CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(), parent, this,
															m_NORREVIA, m_ImagingProxy, host, port, 
															m_CPatient, m_CUser, m_WorklistEntry,  
															m_ClientWorkstation.getDeviceID(), artefactElim, artefactCtrl, datasetID, dicomfullEnabled, impression);
			
			m_3DCapturing = true;
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
			
			captureDlg.setVisible(true);
			
			RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
			
			// setVisible can return before the dialog is closed; a background thread then polls
			// m_DialogClosed every 100 ms.
			if(captureDlg.m_DialogClosed == false){

					RxLogWriter.LOG.debug("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");
					// the dialog may return before it is closed, so wait for it on a separate thread
					Thread waiter = new Thread(() -> { 
						try {
							do {
								Thread.sleep(100);
							} while(captureDlg.m_DialogClosed == false);
						} catch(Exception e){}
						
						// finishCaptureCBCT changes Swing components, so it is queued on the event
						// thread rather than called from the waiter thread.
						SwingUtilities.invokeLater(() -> { 
							finishCaptureCBCT(artefactElim, impression, captureDlg);
						});						
					});
					waiter.start();
				}else{
					finishCaptureCBCT(artefactElim, impression, captureDlg);
				}	
				
			}catch (Throwable e){
				RxLogWriter.LOG.catching(e);
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
			}finally{
				// Panels are shown again even when finishing is still pending on the waiter
				// thread.
				m_MainPanel.setVisible(true);
				m_ToolPanel.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
		
	}

	/**
	 * Processes the dialog result: a 2D result returns early, a non-OK result switches to
	 * sub-module 0, and an OK result with images either shows one volume or queues stitching.
	 */
	private void finishCaptureCBCT(boolean artefactElim, boolean impression, final CBCTCaptureDlg captureDlg ) {
		LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
		boolean multicapture = false;
		
		RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:" + captureDlg.getReturnValue());
		
		try{
			m_3DCapturing = false;
			
			if (artefactElim == false){
				m_MainPanel.setVisible(true);
				m_ToolPanel.setVisible(true);
				m_ToolBarPanel.setVisible(true);
			}
			// A 2D result only restores the view and clears the selection; no volume is set.
			if (m_NORREVIA.wasIt2DImage()){
				m_VoxelCubeUI.setVisible(true);
				m_ImagingServices.setSelectedWithCDImages(null);
				return;
			}

			if (captureDlg.getReturnValue() == JOptionPane.OK_OPTION){
				// OK with no saved images is reported as a failure and the dialog's saved list is
				// cleared.
				if (captureDlg.getSavedImages().size()<1){
					RxLogWriter.LOG.debug("SAVED:"+captureDlg.getSavedImage() );
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + ResImg3D.MSG_NO_IMAGE_RECEIVED, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
					captureDlg.resetSavedImage();
					return; // nebyla prevzata zadna pristupova snimka.
				}
				// Impression captures skip all image handling below.
				if (!impression){

					volumeImagingServices.setCImage(null, false);

					// Also fills imagesToOpen with the IDs to stitch when it returns true.
					multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);

					if(multicapture == false){

						RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");	
						
						CImage proface_scan = null;
						boolean profaceCaptured = false;
						boolean cbctCaptured = false;
						boolean proface_in_list = false;
						
						int c = 0;
						// Scans saved images: type 8 is kept as proface_scan (the last one wins)
						// with a check whether it is already listed, and type 5 marks a volume
						// capture.
						for(CImage caps : captureDlg.getSavedImages()){
							if(caps.getImageType() == 8){
								profaceCaptured = true;
								RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:" + c);
								proface_scan = caps;
								if(m_CTImages != null){
									for(ImageInfo ii: m_CTImages){
										if(ii.getImageID() == proface_scan.getImageID()){
											proface_in_list = true; 
											break;
										}
									}						
								}else{
									m_CTImages = new LinkedList<ImageInfo>();
								}
							}else{
								if(caps.getImageType() == 5){
								  cbctCaptured = true;
								}
							}
							c++;
						}
						
						boolean combinedCapture = false;
						
						if(profaceCaptured == true && cbctCaptured == true){
							combinedCapture = true;
						}
						
						// When both kinds were captured, the type 8 image is added to the list
						// instead of being shown on its own.
						if(combinedCapture){
							
							ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());
							if(m_CTImages == null){  // init list of images
								m_CTImages = new LinkedList<ImageInfo>();
							}
							addFirstNoDuplicates_m_CTImages(imageInfo);
							boolean resetCurrentImage = false;
							setImageList(m_CTImages, false, resetCurrentImage);
							
						}else{
							if(profaceCaptured && proface_scan != null){
								// The second argument is true only when the type 8 image was not
								// already in m_CTImages.
								volumeImagingServices.setCImage(proface_scan, !proface_in_list);
							}
						}
						
						// Picks which image to show. Example: saved [type 8, type 5] with the
						// feature enabled shows the second one; [type 5] shows the first; a lone
						// type 8 was already set above, so nothing changes here.
						if (captureDlg.getSavedImages().getFirst() == null ||
								captureDlg.getSavedImages().getFirst().getImageType() != 8 || m_featureQueryHelper.isProFaceEnabled()){
							if (captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1){
								volumeImagingServices.setCImage(captureDlg.getSavedImages().get(1), true);
							}else if(!profaceCaptured || proface_scan == null || combinedCapture){
								volumeImagingServices.setCImage(captureDlg.getSavedImages().getFirst(), true);								
							}
						}
						
						// Every saved image is added to the File module list, including ones not
						// shown.
						for (CImage cimage : captureDlg.getSavedImages()) {
							CDecodedImage cdimage = new CDecodedImage(cimage);
							volumeImagingServices.updateFileModuleCaseList(cdimage); // pridat obrazek o novem zachyceni
						}

						// Clears the dialog's list only after all images were used; the stitching
						// path does the same inside its callback instead.
						captureDlg.resetSavedImage();

					}
					else{

						RxLogWriter.LOG.debug("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());
						for(CImage cimage : captureDlg.getSavedImages()){
							ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
							if(m_CTImages == null){  // init list of images
								m_CTImages = new LinkedList<ImageInfo>();
							}
							
							// Type 8 images are left out of the list when ProFace is disabled.
							if(imageInfo.getImageType() == 8 && m_featureQueryHelper.isProFaceEnabled() == false){
								continue;
							}
							
							addFirstNoDuplicates_m_CTImages(imageInfo);
						}					
						boolean resetCurrentImage = false;
						setImageList(m_CTImages, false, resetCurrentImage);
					}

				}
			}else{
				// Any return value other than OK, such as cancel, switches to sub-module 0.
				selectSubModule(0);
			}
		}catch (Throwable e){
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
		}finally{
			m_VoxelCubeUI.setVisible(true);
			// Stitching is queued rather than run here, so the finally block completes first; File
			// module updates wait until stitching ends.
			if (multicapture){
				final Runnable onStitchingFinished = () -> {
					// if we just finished capturing then update the captured images to the list in File module to show them there
					RxLogWriter.LOG.debug("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
					for (CImage cimage : captureDlg.getSavedImages()) {
						CDecodedImage cdimage = new CDecodedImage(cimage);
						volumeImagingServices.updateFileModuleCaseList(cdimage); // pridat obrazek o novem zachyceni
					}
					captureDlg.resetSavedImage();
				};
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						Img3DModule.this.onStitch(imagesToOpen, m_VerticalStitchingMode, onStitchingFinished);
					}
				});
			}
			// Runs on every path, including early returns and errors.
			m_VoxelCubeUI.lookupTableChanged();
		}

	}
	
	
	/**
	 * Returns false when at most one type 5 image has raw data. Otherwise it sets the vertical
	 * mode, records the minimum 601/602 positions and adds the ID of every captured image, not
	 * only the type 5 ones. Example: positions 12.5 and 7.0 give m_MinStitchX 7.0. An exception is
	 * logged and true is still returned with a partial list.
	 */
	protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
		try{
			int cbctCount = 0;
			for (CImage cimage : capturedImages)
			{
				if (cimage.getImageType() == 5 && cimage.getRawImage() != null)
					cbctCount++;
			}
			
			if (cbctCount <= 1)
				return false;
			
			// Reset per call so values from an earlier stitch do not leak in.
			m_MinStitchX = 1000;
			m_MinStitchY = 1000;
	
			for (CImage cimage : capturedImages)
			{
				ImageParam ip = cimage.getImageParam(1000);
				if (ip != null)
				{
					// these film types are stitched vertically
					if ((int)ip.getDoubleValue() == 203 || 
					    (int)ip.getDoubleValue() == 216 || 
					    (int)ip.getDoubleValue() == 225 ||
					    (int)ip.getDoubleValue() == 320)
						m_VerticalStitchingMode = true;
				}
				ImageParam ipxpos = cimage.getImageParam(601);
				ImageParam ipypos = cimage.getImageParam(602);
				if (ipxpos != null && ipxpos.getDoubleValue() < m_MinStitchX)
					m_MinStitchX = ipxpos.getDoubleValue();
				if (ipypos != null && ipypos.getDoubleValue() < m_MinStitchY)
					m_MinStitchY = ipypos.getDoubleValue();
				
				returnList.add(cimage.getImageID());
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("Init stitching failed!", e);
		}
		return true;
		
	}
	
	/**
	 * Builds a date-plus-time key from the image, returns a server frame set equal to it at once,
	 * otherwise lets the user choose in a modal dialog. Returns null on server error, cancel or an
	 * empty list.
	 */
	private String getDataSetID(CImage cimage, NorreVia m_NORREVIA, String host, int port, boolean smartPan, boolean fetchDataSet) {
		final JComboBox<String> cb = new JComboBox<String>();
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		// Pads one leading zero and keeps six characters; e.g. time 93015000 becomes 093015000 and
		// then 093015.
		if (timestring.length() < 9)
			timestring = "0" + timestring;
		timestring = timestring.substring(0, 6);
		final String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate()) + timestring;
		String[] framesets = null;
		try{
			framesets = m_NORREVIA.getFrameSetList(host, port, smartPan);
		}catch(Exception e){
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		String recotime = m_NORREVIA.getRecPCTime(host, port);
		if (recotime == null)
			recotime = "-"; 
		final String recopctime = recotime;
		RxLogWriter.LOG.debug("Img3DModule:getDataSetID:Reco PC Time:" + recopctime);
		
		if (framesets == null || framesets.length < 1){
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);
		}else{
			
			
			LinkedList<String> itemList = new LinkedList<String>();
			
			int maxmatch = 0;
			String matched = null;
			// The first frame set with the longest common prefix is preselected; ties keep the
			// earlier one because the comparison is strict.
			for(String frameset : framesets)
			{
				if (frameset.equals(imagedatetime))
					return frameset;
				
				// length of the common prefix with the image date and time
				int matchingchars = 0;
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while(matchingchars < l1 && matchingchars < l2 && frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars))
					matchingchars++;
				
				if (matchingchars > maxmatch)
				{
					matched = frameset;
					maxmatch = matchingchars;
				}
				
				itemList.add(frameset);
			}
			// Negated natural order, so the list shows frame sets in descending order.
			Collections.sort(itemList, new Comparator<String>() {

				@Override
				public int compare(String str1, String str2) {
					return - str1.compareTo(str2);
				}
			});
			for (String item : itemList)
				cb.addItem(item);
			if (matched != null)
				cb.setSelectedItem(matched);
		}
		
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		if (fetchDataSet)
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		
		// Local class so it can use cb, cimage and the two time strings; onOK only hides it, which
		// ends the modal setVisible call below.
		class FrameIDDialog extends RxDialog{
			
			public FrameIDDialog(Frame frameOwner, String title, boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);
				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING); 
				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);
				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK(){
				setVisible(false);
			}
			
			@Override
			protected int getHelpCode(){
				return 0;
			}
			
		}
		
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);

		if (choose.getReturnValue() == JOptionPane.OK_OPTION){
			// The placeholder item stands for no frame set, so choosing it with OK still yields
			// null.
			if (cb.getSelectedItem().equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO))
				return null;
			return (String) cb.getSelectedItem();
		}
		return null;
	}
	
	/**
	 * This module reports a single disabling permission code, 165.
	 */
	@Override
	public int[] getDisablingPermissionCodes(){
		return new int[]{
			165
		};
	}
	
	/**
	 * No-argument form forwards null to the overload.
	 */
	public void onViewImage(){
		onViewImage(null);
	}

	/**
	 * Shows the busy message and returns if a read is already running. Otherwise it sets the flags
	 * and wait cursor on the calling thread, then reads the image on a separate thread, which
	 * closes the progress monitor, clears the flag and restores the cursor.
	 */
	public void onViewImage(final ImageInfo info)
	{

		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		m_ReadingImage = true;

		setCursor(WAIT_CURSOR);

		volumeImagingServices.setCImage(null, false);

		// With both popup delays at zero, setting progress to 1 makes the monitor dialog appear at
		// once rather than after the default wait.
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try
		{
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString())
			{
				public void run()
				{
					volumeImagingServices.readImageFromDB(info, true);
					// If a retrieval is flagged when this read ends, the thread leaves the
					// monitor, cursor and m_ReadingImage untouched for the read that follows.
					if (m_RetreavingImage)
					{
						// do nothing, next image is being read...
						return;
					}

					// The monitor is a shared field, so this closes whichever monitor is current
					// when the read ends. Any exception from close is ignored.
					if (m_ProgressMonitor != null)
					{
						try
						{
							m_ProgressMonitor.close();
						}
						catch (Exception e)
						{
						}
					}

					m_ReadingImage = false;

					setCursor(DEFAULT_CURSOR);

				}
			};
			// Runs the reader one priority step below the caller but never below the minimum. For
			// example, a caller at 5 gives 4, while a caller at 1 stays at 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable e)
		{
			// Thread creation failed, so the flag is cleared here to allow a later read, and the
			// cursor is reset.
			m_ReadingImage = false;

			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.error("Failed to create ImageReaderThread ", e);
			RxLogWriter.writeAllStackTraces();

			setCursor(DEFAULT_CURSOR);
		}
	}

	/**
	 * Both flags are false, so the current view is saved as a plain 2D image rather than printed
	 * or sent as DICOM.
	 */
	protected void onSave2D(ActionEvent e)
	{
		boolean printing = false;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	/**
	 * Does nothing if the section view already exists. The static m_Black flag stays true only
	 * while the view is built and added, then it is reset so later split panes are not affected.
	 */
	private void initSectionUI()
	{
		if (m_SectionUI != null)
		{
			RxLogWriter.LOG.debug("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}
		RomexisSplitPaneUI.m_Black = true;

		m_SectionUI = new SectionUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController,
				m_featureQueryHelper.isImplantEnabled());

		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		if (isRenderingEnabled())
		{
			m_SectionUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_SectionUI, "C");

		RomexisSplitPaneUI.m_Black = false;

		// The view registers after the controller already holds an image, so this event makes it
		// pick up the current state without waiting for the next change.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
	}

	/**
	 * Follows the same steps as initSectionUI, but for the panoramic view under key "P".
	 */
	private void initPanoramicUI()
	{
		if (m_PanoramicUI != null)
		{
			RxLogWriter.LOG.debug("m_PanoramicUI already exists, do nothing!");
			return;
		}
		RomexisSplitPaneUI.m_Black = true;

		m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);

		addModuleChangeListener(m_PanoramicUI);
		m_ImageController.addImageChangeListener(m_PanoramicUI);

		if (isRenderingEnabled())
		{
			m_PanoramicUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_PanoramicUI, "P");

		RomexisSplitPaneUI.m_Black = false;

		m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));

	}

	/**
	 * Does nothing when no image is loaded. After setVisible returns, the toggle button that fired
	 * the action is unselected and the renderer switches are refreshed.
	 */
	public void onImportIOS(ActionEvent e)
	{
		if (!m_ImageController.imageAvailable())
			return;
		STLImportDialog cd = new STLImportDialog(this, m_ActionController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(), m_App
				.getMainFrame(), ResImg3D.L_FIT_MODEL, true);

		cd.setLocationRelativeTo(this);
		cd.setVisible(true);

		if (e != null && e.getSource() instanceof JToggleButton)
		{
			((JToggleButton) e.getSource()).setSelected(false);
		}
		if (m_RendererPanel != null)
			m_RendererPanel.updateSwitches();
		cd = null;
	}

	protected void onCreateCeph(ActionEvent e)
	{
		if (!m_ImageController.imageAvailable())
			return;
		// The dialog title depends on the medical property: the transillumination label when it is
		// set, the ceph label otherwise.
		CephDialog cd = new CephDialog(this, m_ImageController, m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_TRANSILU_DIALOG : ResImg3D.L_CEPH_DIALOG, true);

		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}

	/** Called when the user clicks radiology button. */
	private void onRadiologyButton()
	{
		try
		{
			// The button's own selection state decides visibility. Errors are only logged.
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("Img3DModule: onRadiologyButton: ", e);
		}
	}

	/**
	 * Defines whether the radiology dialog is visible or not.
	 * 
	 * @param visible true if dialog need to be made visible; false in no
	 */
	public void setRadiologyDlgVisible(boolean visible)
	{
		// The dialog is created only when it is first shown and never in MPR client mode. A newly
		// created controller is switched to "3D" and given an image change event so it starts in
		// step with the module. The button is set to the requested state even if no dialog exists.
		if ((m_RadiologyDlg == null) && visible && !m_isMPRClient)
		{
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null)
			{
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, 2));
			}
		}

		if (m_RadiologyDlg != null)
		{
			m_RadiologyDlg.setVisible(visible);
		}

		if (m_ButtonRadiology != null)
		{
			m_ButtonRadiology.setSelected(visible);
		}
	}

	public void onSave3DView()
	{
		// In UI "M" with no secondary image loaded, the save action imports a volume instead of
		// saving.
		if (getCurrentUI().getUIKey().equals("M") && !m_ImageController.imageAvailable(1))
		{
			((SuperimposeUI) getCurrentUI()).importVolume();
			return;
		}

		String vals[] = null;
		String inputs = new String();
		Object in = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME, ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.PLAIN_MESSAGE,
				null, vals, inputs);
		// if disposing dialog, value would be null
		if (in == null)
		{
			return;
		}
		in = ((String) in).replaceAll(":", " ");
		// Colons in the typed name become spaces, and ":" plus the UI key is appended. For
		// example, typing "Front:A" in UI "C" gives "Front A:C", and this full string is what the
		// duplicate check compares.
		inputs = in + ":" + getCurrentUI().getUIKey();
		if (inputs == null || inputs.trim().length() <= 0)
		{
			return; // do not accept empty names
		}
		CView3d view;
		boolean dup = false;

		LinkedList<CView3d> views = m_ImageController.getViews(true);
		for (CView3d view2 : views)
		{
			if (view2 != null && view2.getViewName() != null && view2.getViewName().equals(inputs))
			{
				dup = true;
				break;
			}
		}

		if (!dup)
		{
			// The first orientation gives the primary view (type 1). Its attributes are the
			// current UI's view attributes followed by the view's own cross attributes.
			CubeOrientation[] orientations = getCurrentUI().getOrientations();
			view = orientations[0].getView(getCurrentUI());
			view.setViewName(inputs);
			view.setViewType(1);

			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
			if (crossAttribs != null)
			{
				attributes.addAll(crossAttribs);
			}

			view.setViewAttributes(attributes);
			view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

			// secondary view
			if (orientations.length > 1 && m_ImageController.imageAvailable(1))
			{
				CView3d view2 = orientations[1].getView(getCurrentUI());
				view2.setViewName(inputs);
				view2.setViewType(12);

				LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();

				LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
				if (crossAttribs2 != null)
				{
					attributes2.addAll(crossAttribs2);
				}

				view2.setViewAttributes(attributes2);
				view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

				view.setSubImageView(1, view2);
			}

			m_ImageController.addVoxelCubeView(0, view, 1);
		} // if (!dup)
		if (dup)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Resets the view of the current UI.
	 */
	public void onResetView()
	{
		// Also clears the selected saved view in the view button group, when the UI has one.
		getCurrentUI().resetView();

		if (getCurrentUI().getViewObjBGrp() != null)
			getCurrentUI().getViewObjBGrp().deselectViewOnReset();

	}

	/**
	 * Moves the image to a patient selected by the user.
	 * 
	 * @param cimage The image to move.
	 */
	public void onMoveImageToOtherPatient(CImage cimage)
	{

		Frame mainFrame = m_App.getMainFrame();

		// A null result from the permission check with its authentication dialog ends the move
		// without changes.
		if ((m_PermissionService.checkAnyPermissionWithAuthDlg(76)) == null)
			return;

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);
		if (patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();

			// Choosing the patient the image already belongs to only shows a warning.
			if (cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}

			// A copy of the image info is made with the new patient, the current user as updater
			// and zeroed update date and time. Only this copy is sent to the proxy.
			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			CImage updatedImage = new CImage(imageInfo, null);

			try
			{

				m_ImagingProxy.updateImage(updatedImage, m_App.getCurrentUser().getUserToken());

				String msg = ResImg.MSG_IMG_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);

			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.catching(e);
				String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID() + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// These steps run only after a successful update. Every list entry with the moved
			// image's ID is removed, then the list is reloaded with the current image reset.
			int imageId = cimage.getImageID();
			if (m_CTImages != null)
			{
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext())
				{
					ImageInfo info = itr.next();
					if (info.getImageID() == imageId)
					{
						itr.remove();
					}
				}
			}

			boolean resetCurrentImage = true;
			setImageList(m_CTImages, false, resetCurrentImage);
		}
	}

	/**
	 * Delegates to the full overload, passing false, false and true for its three extra
	 * parameters.
	 */
	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage,
			boolean closePrevious)
	{
		process2DImage(cdimages, colorImage, pm, setSelected, profaceImage, closePrevious, false, false, true);
	}

	public void process2DImage(
		final LinkedList<CDecodedImage> cdimages,
		final boolean colorImage,
		final ProgressMonitor pm,
		final boolean setSelected,
		boolean profaceImage,
		boolean closePrevious,
		boolean reslicerSaving,
		boolean generateSeriesInstanceUidBySnapshotType,
		final boolean insertToDb)
	{
		// Maps a snapshot type to its shared series UID, or to null while only one image of that
		// type has been seen; imagesInSeries counts the images already numbered in each series.
		final HashMap<Integer, String> seriesInstanceUids = new HashMap<>();
		final HashMap<String, Integer> imagesInSeries = new HashMap<>();

		// Only a type's second image creates its UID. For example, three images of type 5 give
		// null, then a new UID, then no change. A type seen once keeps null and so gets no series
		// UID later.
		if (generateSeriesInstanceUidBySnapshotType) {
			cdimages.forEach((CDecodedImage cdimage) -> {
				Integer snapshotType = cdimage.getCImage().getIntAttrib(190, -1);
				// -1 is the default when attribute 190 is missing, so such images are never
				// grouped.
				if (snapshotType > -1) {
					cdimage.getCImage().replaceAttribute(186, ImgPrintEditor.snapshotTypeToString(snapshotType));
					if (!seriesInstanceUids.containsKey(snapshotType)) {
						seriesInstanceUids.put(snapshotType, null);
					} else if (seriesInstanceUids.get(snapshotType) == null) {
						seriesInstanceUids.put(snapshotType, DicomTools.generateUID(1));
						imagesInSeries.put(seriesInstanceUids.get(snapshotType), 0);
					}
				}
			});
		}

		// count starts at 1, so the progress note runs from 1/N to N/N.
		int count = 1;
		if (pm != null)
			pm.setMaximum(cdimages.size());
		for (CDecodedImage cdimage : cdimages) {
			if (pm != null) {
				pm.setProgress(count);
				pm.setNote((insertToDb ? ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " : "") + count + "/" + cdimages.size());
			}
			//encode to a byte array
			byte[] arrImage = null;
			// Identity fields are zeroed and replaced by the current patient and user; the PNG
			// bytes encoded here are the payload, and their length becomes the image size.
			try {
				ImageInfo imageInfo = cdimage.getImageInfo();
				imageInfo.setImageFormat("png");
				imageInfo.setPatientID(m_CPatient.getPersonID());
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfo.setImageID(0);
				BufferedImage origImage = cdimage.getOrigImage();
				arrImage = ImageTools.getImageAsByteArr(origImage, "png");
				int bitDepth = ImageTools.getBitDepth(origImage);
				imageInfo.setBitDepth(bitDepth);
				imageInfo.setImageSize(arrImage.length);
			} catch(Throwable e) {
				// A failure aborts the whole batch. The remaining images are skipped, the progress
				// monitor stays open and no UI update is scheduled. Images inserted in earlier
				// iterations stay inserted.
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				return;
			}
			//prepare attributes and insert the image
			try {
				CImage cimage = cdimage.getCImage();
				if(cimage.getImageInfo().getImageSubType() == 2)
				{
					ImageAttrib removeAttribute = cimage.getAttrib(106);
					if(removeAttribute != null)
						cimage.removeAttribute(removeAttribute);
				}
				//update image UID
				cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));

				//clear series UID
				if (!reslicerSaving) {
					// Outside reslicer saving, both series attributes are cleared so the snapshot
					// does not keep the volume's series; grouped snapshot types get new values
					// further down.
					cimage.replaceAttribute(194, null);
					cimage.replaceAttribute(16, null);
				}

				//update study instance UID
				String studyInstanceUID = cimage.getStringAttrib(4);
				// The image keeps its own study UID if it is a proface image, if it already has
				// one, or if no volume is loaded. Otherwise it takes the volume's UID, which is
				// first created and stored on the volume if missing, so later snapshots of that
				// volume get the same UID.
				if(profaceImage || studyInstanceUID != null && studyInstanceUID.length() != 0
					|| !m_ImageController.imageAvailable())
				{//keep the existing study instance uid
					RxLogWriter.LOG.debug("Img3DModule:process2DImage:using volume original StudyInstanceUID:" + studyInstanceUID);
				}
				else
				{//get study instance uid from the volume or generate one
					studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);

					if(studyInstanceUID == null || studyInstanceUID.length() == 0)
					{
						studyInstanceUID = DicomTools.generateUID(0);
						m_ImageController.getCImage().replaceAttribute(4, studyInstanceUID);
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:adding StudyInstanceUID to volume:" + studyInstanceUID);
					}

					cimage.replaceAttribute(4, studyInstanceUID);
				}

				//update width & height
				cimage.replaceAttribute(600, cdimage.getOrigImage().getWidth());
				cimage.replaceAttribute(601, cdimage.getOrigImage().getHeight());
				//update slicetype
				cimage.replaceAttribute(102, 3);
				//update 3D slice number
				cimage.replaceAttribute(103, 0);
				cimage.replaceAttribute(103, 0d);
				//remove calibration from the snapshot
				ImageAttrib scale = cimage.getAttrib(20);
				if(scale != null)
				{
					cimage.removeAttribute(scale);
					RxLogWriter.LOG.debug("removing calib attr from 2d snapshot");
				}
				// Worklist data comes from the module's worklist entry first. Otherwise it comes
				// from the loaded volume for non-proface images, or from the current surface scan
				// for proface images; if none applies, none is added.
				if(m_WorklistEntry != null)
					PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
				else if(!profaceImage)
				{
					if (m_ImageController.getCImage() != null) {
						PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
					}
				}
				else if(m_SurfaceController.getCurrentScan() != null)
					PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);

				PMDcmTools.addWorkstationInfo(cimage);
				//gradient level and window attrs
				if(!colorImage)
				{
					//check if there is levels attributes already in image
					if(cimage.getAttrib(181) != null)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels attrs");
					//check if there is a levels operation in image
					boolean haslevelsop = false;
					// Existing levels attributes are overwritten anyway; an existing operation
					// with code 2 only prevents a second one from being added.
					if(cimage.getImageOps() != null)
					{
						for(CImageOp op : cimage.getImageOps())
						{
							if(op.getOperationCode() == 2)
								haslevelsop = true;
						}
					}
					if(haslevelsop)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels op");
					//figure out levels
					cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
					cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
					if(cdimage.m_WindowCenter < Integer.parseInt("-1000"))
						cdimage.m_WindowCenter = Integer.parseInt("-1000");
					if(cdimage.m_WindowWidth < 1)
						cdimage.m_WindowWidth = 1;

					cimage.replaceAttribute(181, cdimage.m_WindowCenter);
					cimage.replaceAttribute(180, cdimage.m_WindowWidth);
					//generate operation if there was none
					if(!haslevelsop)
					{
						CImageOp cimageOp = new CImageOp(2);
						cimageOp.setGamma(m_ImageController.getGammaValue());
						int level = m_ImageController.getLevelValue();
						int window = m_ImageController.getWindowValue();
						// The range spans half the UI window on each side of the UI level, clamped
						// to 1..4095. For example, level 100 with window 400 gives -100..300,
						// stored as 1..300.
						int minval = level - window / 2;
						int maxval = level + window / 2;
						if(minval < 1)
							minval = 1;
						if(maxval > 4095)
							maxval = 4095;
						cimageOp.setMinVal(minval);
						cimageOp.setMaxVal(maxval);
						cimage.addImageOp(cimageOp);
					}
				}
				else
				{
					//remove window & level attrs
					LinkedList<ImageAttrib> remove = new LinkedList<>();

					// Matches are collected first and removed afterwards, because removing during
					// the for-each would break the LinkedList iterator.
					for(ImageAttrib a : cimage.getAttributes())
					{
						if(a.getAttribType() == 181
								|| a.getAttribType() == 180)
						{
							remove.add(a);
						}
					}

					cimage.getAttributes().removeAll(remove);
				}

				boolean returnData = false;
				//insert to database
				if (pm != null && !reslicerSaving)
					pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + count + "/" + cdimages.size());

				ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
				for (SyncObject so : dbClasses) {
					so.setPrimaryKey(0);
					so.setHistoryID(0);
					so.setLocalChangeID(0);
					so.setMasterChangeID(0);
					so.setOriginalLocalID(0);
				}
				// Grouped images get the series UID in both series attributes and a 0-based
				// position in attribute 193, so the third image of a type is numbered 2.
				int snapshotType = cimage.getIntAttrib(190, -1);
				String seriesInstanceUid = seriesInstanceUids.get(snapshotType);
				if (seriesInstanceUid != null) {
					cimage.replaceAttribute(16, seriesInstanceUid);
					Integer images_in_series = imagesInSeries.get(seriesInstanceUid);

					cdimage.getCImage().replaceAttribute(193, images_in_series.intValue());
					images_in_series++;

					imagesInSeries.put(seriesInstanceUid, images_in_series);

					cimage.replaceAttribute(194, seriesInstanceUid);
				}

				// With insertToDb false the attributes are still rewritten in memory, but nothing
				// is stored and no UI update is scheduled below.
				if(insertToDb)
				{
					//update cdimage with inserted data

					CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage, m_ClientWorkstation.getDeviceID(), returnData, false);
					// Copies the stored result back into the caller's CImage, so the decoded
					// images passed to the imaging module carry the saved contents.
					cdimage.getCImage().updateContents(savedImage);
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				return;
			}
			//update view
			if (m_ImagingServices != null)
				cdimage.regenerateImage();
			count++;
		}
		if (pm != null)
			pm.close();

		if (insertToDb) {
			// Runs on the Swing event thread. m_ImagingServices must be an XRayModule or the cast
			// throws. Reslicer saves always make the batch the selected stack; other saves select
			// it only when setSelected is true, and otherwise insert it, honouring closePrevious.
			Runnable invokeLaterCode = () -> {
				if (reslicerSaving && m_ImagingServices != null) {
					// add the image as new image to stack
					((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
				} else {
					// add image to module as new image and if setSelected then set
					// active
					if (m_ImagingServices != null && !reslicerSaving) {
						if (setSelected)
							((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
						else
							((XRayModule) m_ImagingServices).insertCDImages(cdimages, closePrevious);
					}
				}
				if (m_ImagingServices != null)
					m_ImagingServices.notifyImageLoadListeners();
			};
			SwingUtilities.invokeLater(invokeLaterCode);
		}
	}

	protected LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean useDefaults)
	{
		// Exports with no path or name, every flag false and binning 1.
		return onExportImage(bDDXCloud, useDefaults, null, null, false,false,false,false, false, 1);
	}

	protected void onExportImageSTL()
	{
		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			// A null result from the permission service means the user may not export, so no
			// dialog is opened.
			return;
		}

		// The dialog gets the image controller, the renderer, the base proxy and this
		// workstation's device ID.
		PlanElementSTLExporter.Dialog exporterDlg = new PlanElementSTLExporter.Dialog(this, m_ImageController, m_RendererPanel,
		                                                                              m_BaseProxy, m_ClientWorkstation.getDeviceID());
		exporterDlg.setVisible(true);
	}

	/**
	 * @return the alternative image path list
	 */
	public LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean use_defaults,
			final String path_in, final String name_in,
			final boolean multiframe_in, final boolean include_pro, final boolean pro_format,
			final boolean include_fitted, final boolean skip_volume,
			final int binning_in)
	{
		alternativeImagePathList = new LinkedList<>();
		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			// Without export permission the empty list is returned and no export starts.
			return alternativeImagePathList;
		}
		getCurrentUI().setDefaultEditState();

		boolean surface_tab = false;
		// Card "S" selects the surface export, which is called directly through
		// exportSurfaceImage; every other card starts the threaded 3D export.
		if(m_MainCardLayout.getCurrentCard().equals("S"))
			surface_tab = true;

		if (surface_tab)
		{
			boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);

			if (bDDXCloud) {
				// A failed surface export returns without adding the marker.
				if (bRet == false)
					return alternativeImagePathList;
				String dummy = "DDXExport_Dummy";
				alternativeImagePathList.add(dummy);
			}
		}
		else
		{
			final boolean useCloud = bDDXCloud;
			String cloudFileName = "";
			String cloudFolder = "";

			if (useCloud)
			{
				CImage cimage = null;

				try {
					cimage = m_ImageController.getCImage();
				}
				catch(Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
				}

				// For DDX, the output goes to the DDX service's export folder. It is named after
				// the volume's attribute 3, the image UID slot written in process2DImage, and
				// falls back to "3Dvolume".
				cloudFolder = m_DDXServices.getExportFolderName();

				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				cloudFileName = "3Dvolume";

				int nAttribLen = attribs.size();
				ImageAttrib imgAtt;
				for (int j = 0; j < nAttribLen; j++) {
					imgAtt = attribs.get(j);
					if (imgAtt.getAttribType() == 3) {
						cloudFileName = imgAtt.getStringValue();
						break;
					}
				}
			}

			final String cloud_path_in = cloudFolder;
			// For example, a UID value of "1.2.3" gives "3D_1.2.3", and the thread registers the
			// folder, a file separator and "3D_1.2.3.dcm" with the DDX service.
			if (bDDXCloud)
				cloudFileName = "3D_" + cloudFileName;
			final String cloud_name_in = cloudFileName;

			// Named with the current date and time; starting it lets the method return before
			// export3DCase finishes.
			export_progressthread =
					new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
						public void run()
						{
							// Non-DDX exports pass the caller's path, name and flags straight to
							// export3DCase. DDX exports ignore them and force multiframe output
							// with pro and fitted data and the volume included.
							if (useCloud)
							{
								// Set from bDDXCloud, so it is always true on this branch.
								boolean use_defaults = bDDXCloud;
								boolean include_pro = true;
								boolean pro_format = false;
								boolean include_fitted = true;
								boolean skip_volume = false;
								boolean multiframe = true;
								// Setting 10 is clamped to 1..3, so a stored 0 becomes 1 and a
								// stored 5 becomes 3.
								int binning = Img3DModule.this.m_SettingsDelegator.getIntVal(10);
								if (binning < 1)
									binning = 1;
								else if (binning > 3)
									binning = 3;

								String filePathName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
								m_DDXServices.setExportFileName(filePathName);

								LinkedList<String> imgList = Img3DModule.this.export3DCase(
										use_defaults,
										cloud_path_in, cloud_name_in,
										multiframe, include_pro, pro_format, include_fitted, skip_volume,
										binning, true, false, false, 0, "en", false, false);

								ImageInfo[] imageInfos = null;
								LinkedList<ImageAttrib>[] imageAttribs = null;
								ImageInfo imgInfo = null;

								// DDX info is built from the live volume's ImageInfo and
								// attributes only when export3DCase returned at least one path;
								// otherwise both arrays stay null and createDDXInfo is skipped.
								if (imgList != null && imgList.size() >= 1)
								{
									CImage cimage = null;
									cimage = m_ImageController.getCImage();
									imgInfo = cimage.getImageInfo();
									int numImages = 1;
									imageInfos = new ImageInfo[numImages];
									imageInfos[0] = imgInfo;
									imageAttribs = (LinkedList<ImageAttrib>[]) new LinkedList[numImages];

									LinkedList<ImageAttrib> attribs = cimage.getAttributes();
									imageAttribs[0] = attribs;
								}

								if (m_DDXViewController != null && (imageInfos != null || imageAttribs != null))
									createDDXInfo(imgInfo, imageAttribs);
							}
							else
								Img3DModule.this.export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in,
										false, false, false, 0, "en", false, false);
						}
					};
			export_progressthread.start();
		}

		if (bDDXCloud) {
			// marker entry for the DDX export
			String dummy = "DDXExport_Dummy";
			alternativeImagePathList.add(dummy);
		}

		return alternativeImagePathList;
	}

	/**
	 * Export a 4D dicom file
	 */
	public LinkedList<String> onExport4D(final String path_in, final String name_in,
	                                     final boolean includeViewer, final int platformTypeForViewer,
	                                     final String viewerLanguage, final boolean skipViewerLauncher,
	                                     final boolean includePOICoordinates)
	{
		// Uses the same permission rule as onExportImage; the returned list is always empty,
		// because only the thread does the work.
		alternativeImagePathList = new LinkedList<>();

		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			return alternativeImagePathList;
		}
		getCurrentUI().setDefaultEditState();

		export_progressthread =
				new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
					public void run() {
						// Fixed flags: defaults on, multiframe and fitted data on, pro data off,
						// binning 1. The viewer and POI options come from the caller.
						export3DCase(true, path_in, name_in, true, false, false, true, false, 1, false, true, includeViewer, platformTypeForViewer, viewerLanguage, skipViewerLauncher, includePOICoordinates);
					}
				};
		export_progressthread.start();
		return alternativeImagePathList;
	}
	
	/**
	 * Returns null when the dialog is not confirmed or the volume cannot be prepared; otherwise it
	 * returns the path list, even when writing or delivery failed. When the dialog is shown, most
	 * arguments are ignored.
	 */
	private LinkedList<String> export3DCase(boolean use_defaults,
									   String path_in, 
									   String name_in, 
									   boolean multiframe_in, 
									   boolean include_pro, 
									   boolean pro_format, // false obj, true pro
									   boolean include_fitted, 									   
									   boolean skip_volume, 
									   int binning_in, 
									   boolean bDDXCloud, 
									   boolean includeJaws, 
									   boolean includeViewer, 
									   int platformTypeForViewer, 
									   String viewerLanguage, 
									   boolean skipViewerLauncher,
									   boolean include4DPOICoords) { 
		// A new list per call keeps paths from an earlier export out of this result.
		alternativeImagePathList = new LinkedList<String>();
		
		// The dialog is built even when it is never shown, because folder, file name, export type,
		// platform, language and autostart are read back from it in both paths.
		Export3DDlg exportDlg = new Export3DDlg(m_App, m_ActionController,
				m_ButtonExport, m_ImageController.getPixelSizeMM(),
				bDDXCloud, isRenderingEnabled());

		boolean isSurgeryModule = false;
		if (m_MainCardLayout.getCurrentCard().equals("SU")) {
			isSurgeryModule = true;
		}		
		
		// The dialog is skipped only when defaults are requested and both path and name are given;
		// for example, use_defaults true with a null name still opens it.
		boolean showdialog = !use_defaults || 
							path_in == null || 
							name_in == null;
		if (showdialog) {			
			if (bDDXCloud) {
				exportDlg.setFolder(path_in);
				exportDlg.setFileName(name_in);
				exportDlg.setExportType(multiframe_in ? 0 : 1);
			}	
			if (isSurgeryModule) {
				// export initiated from Surgery Module
				RxLogWriter.LOG.info("3DExport initiated from Surgery module");
				exportDlg.setSurgeryMode();
			}
			
			UITools.centerOnComponent(Img3DModule.this, exportDlg);			
			exportDlg.setVisible(true);
			// Any return value other than 0 means the dialog was not confirmed: nothing is written
			// and null is returned.
			if (exportDlg.getReturnValue() != 0)
				return null;
		}
		else {
			// Without a dialog, the arguments are stored in it so that the later getters return
			// them.
			exportDlg.setFolder(path_in);
			exportDlg.setFileName(name_in);
			exportDlg.setExportType(multiframe_in ? 0 : 1);
			exportDlg.setViewerPlatform(platformTypeForViewer);
			exportDlg.setExportLanguage(viewerLanguage);
			exportDlg.setLauncherAutostart(skipViewerLauncher);
		}		
		
		// Without a dialog, fixed defaults apply: binning_in as the factor, 12-bit depth, and no
		// annotations, burning, cropping or anonymizing.
		int factor = showdialog ? exportDlg.getRescaleFactor() : binning_in;
		int bitdepth = showdialog ? exportDlg.getBitDepth() : 12;
		boolean includeAnnotations = showdialog ? exportDlg.getIncludeAnnotations() : false;
		boolean burnNervesAndImplants = showdialog ? exportDlg.getBurnNervesAndImlants() : false;			
		boolean includeNervesAndImplants = showdialog ? exportDlg.getIncludeImplantsAndNerves() : false;			
		boolean exportcropped = showdialog ? exportDlg.getExportCropped() : false;
		boolean anonymize = showdialog ? exportDlg.getAnonymize() : false;
		// pro_format chooses between the two proface formats; for example, include_pro true with
		// pro_format false exports OBJ only.
		boolean includeproface = showdialog ? exportDlg.getExportProface() : include_pro && pro_format;
		boolean includeprofaceObj = showdialog ? exportDlg.getExportProfaceObj() : include_pro && !pro_format;
		boolean includeFitted = showdialog ? exportDlg.getExportIoScan() : include_fitted;				
		
		boolean includeSegmentedTeeth = showdialog ? exportDlg.getExportSegmentedTooth() : include_fitted;
		boolean includeSegmentedJaws = showdialog ? exportDlg.getExportSegmentedJaws() : includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? exportDlg.getBurnOffSegmentedTooth() : false;
		boolean includeToothNav = showdialog ? exportDlg.getExportToothNav() : false;
		
		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setPathList(alternativeImagePathList);
		exportCase.setIncludeAnnotations(includeAnnotations);
		// Each optional content type is also gated by a license check or by the segmentation
		// setting, whatever the dialog selected.
		exportCase.setIncludeImplantsAndNerves(includeNervesAndImplants &&
				(m_App.isFeatureLicensed(103) || 
				 m_App.isFeatureLicensed(104))); // nerves/implants license
		exportCase.setIncludeIOScans(includeFitted);
		exportCase.setIncludeSegmetedTooth(includeSegmentedTeeth && m_App.isFeatureLicensed(156), 
										   false);
		exportCase.setIncludeSegmentedJaws(includeSegmentedJaws && isSegmentationEnabled());		
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		exportCase.setIsCropped(exportcropped);
		exportCase.setIncludeToothNav(includeToothNav);
		
		// Read from the dialog in both paths; without a dialog it holds the value set from
		// skipViewerLauncher.
		m_AutoStart = exportDlg.getLauncherAutostart();
		int exportType = exportDlg.getExportType(); 
		boolean exportOriginal = showdialog ? exportDlg.getExportOriginal() : true;
		boolean compressImage = showdialog ? exportDlg.getExportCompressed() : false;
		boolean createNewImage = showdialog ? exportDlg.getExportAsNewImage() : false;
		// Export type 0 (from multiframe_in true in the headless path) or a new-image export
		// selects the single-file .dcm naming below; any other type uses a name prefix.
		boolean enhancedCT = (exportType == 0) || createNewImage;
		boolean createISOImage = showdialog ? exportDlg.getExportToISOImage() : false;
		// If creating a new imgage, do not use Viewer
		boolean exportWithViewer = showdialog && !createNewImage ? exportDlg.getExportWithViewer() : includeViewer;
		int viewerType = exportDlg.getViewerPlatform();
		boolean writeToCD = showdialog ? exportDlg.getExportToCD() : false;
		int burningSpeed = showdialog ? exportDlg.getBurningSpeed() : -1;
		
		String exportLanguage = exportDlg.getExportLanguage();
		
		// **************************
		// EXPORT FOLDER
		// **************************
		if (writeToCD || createISOImage || createNewImage) {
			// always at a standard location
			m_ExportFolder = System.getProperty("java.io.tmpdir") + "viewer"
					+ File.separator;
			File fExportFolder = new File(m_ExportFolder);
			if (fExportFolder.exists()) {
				// remove whatever is in the folder
				FileTools.deleteAllFiles(fExportFolder);
			}
			fExportFolder.mkdirs();
		} 
		else { // export to the folder chosen in the dialog
			m_ExportFolder = exportDlg.getFolder();

			// The trailing separator lets every later path be built by plain concatenation.
			if (!m_ExportFolder.endsWith(File.separator)) {
				m_ExportFolder += File.separator;
			}
			
			// Surgery exports go to a CMFCase subfolder, which is also written back to the dialog;
			// it is zipped at the end.
			if (isSurgeryModule) {
				// export initiated from Surgery Module
				String exportFolderCMF = m_ExportFolder + "CMFCase" + File.separator;							
				m_ExportFolder = exportFolderCMF; // create sub folder as CMFCase
				exportDlg.setFolder(m_ExportFolder);
				fExportFolderCMF = new File(m_ExportFolder);
				fExportFolderCMF.mkdirs();
			}
			else {
				File fExportFolder = new File(m_ExportFolder);
				fExportFolder.mkdirs();
			}
		}
		
		// Progress Monitor
		m_ProgressMonitor = new ProgressMonitor(Img3DModule.this,
				ResImg3D.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
		// Zero delays make the monitor appear at once rather than after the default wait.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		RawImage original = null;
		boolean success = false;
		boolean newalloc = false;
		CImage cimage = null;
		try {
			// Factor 1 uses the controller's own image in place; other factors return a
			// downsampled new image; a non-original export is rescaled along the first orientation
			// of the Explorer ("E") or Panoramic UI.
			if (exportOriginal) {
				if (factor == 1) {
					cimage = m_ImageController.getCImage();
				} else {
					RxLogWriter.LOG.debug("Img3DModule:onExportImage:getting downsampled:" + factor);
					cimage = m_ImageController.getDownSampledCImage(factor);					
					// Marks that cimage already holds its own raw data, so no further copy is
					// needed.
					newalloc = true;
				}
			} else {
				cimage = m_ImageController.getScaledCImage(factor, 2, 
						getCurrentUI().getUIKey().equals("E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);
				newalloc = true;
			}

			m_ProgressMonitor.setProgress(10);
		} catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, e);
			msg += "\n";
			msg += ("" + e);
			JOptionPane.showMessageDialog(Img3DModule.this, msg,
					ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			
			return null;		
		}
		System.runFinalization();

		if (cimage != null) {
			original = cimage.getRawImage();
			// The controller's raw image is shared, so it is copied before its max value or voxels
			// change; the original is put back in the finally block below.
			if (original != null && newalloc == false) {
				// get a copy of the raw image as we must change the maxvlue -> auto scaling
				RawImage tmpRawImage = new RawImage(original); 
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}

			// Models
			if (bitdepth != 12 && 
				burnNervesAndImplants == false && 
				burnOutSegmentedTooth == false) {
				cimage.getRawImage().setMaxValue(32767);
				// nothing else to, max value will auto-scale image
			} else {
				// 12-bit exports, and any export that burns nerves, implants or segmented teeth
				// into the voxels, go through burnOverlayModels.
				burnOverlayModels(cimage, bitdepth, burnNervesAndImplants,
						burnOutSegmentedTooth, exportOriginal, factor, newalloc);
			}
			
			// Cropping changes the raw data in place, using the crop box from the action
			// controller together with the factor.
			if (exportcropped) {
				Point3d cropOrigin = m_ActionController.getCropOrigin();
				Point3d crop = m_ActionController.getCrop();

				// modifies image data
				ImageTools.cropRawImage(cimage.getRawImage(), cropOrigin,
						crop, factor);
			}			
			
			CStudy cstudy = null; // no study use case
			setCursor(WAIT_CURSOR);
			
			// add directory for DICOM export
			String imageFolder = m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER 
					+ FileTools.getFileSeparator() 
					+ exportDlg.getFileName()
					+ FileTools.getFileSeparator();
			
	        String imagePath = null; // full path
	        String imageStem = null; // either name for proface file or directory name for export data

			try {
				// Only a full-resolution, uncropped original counts as the stored image; for it
				// the current view is stored and a dirty image is saved through updateImage before
				// export.
				boolean exportCImageData = !exportcropped && 
										   exportOriginal &&
										   factor == 1; // no downsampled 
				if (exportCImageData) {
					// store list of blinded meshes				
					m_ImageController.storeCurrentView();
					// apply blinded meshes to 3D view
					m_ActionController.onExport(false);
					
					// store current model in DB
					if (cimage.isDirty()) {
						m_ImageController.updateImage(this, cimage);
					}
				}				
								
				CDecodedImage cdi = new CDecodedImage(cimage);
				// The window center is the cube level shifted down by 1000; for example, level
				// 1400 gives center 400.
				cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
				cdi.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
												
				exportCase.setCDecodedImage(cdi);
				
				if (isSurgeryModule) {
					// export initiated from Surgery Module
					ImageAttrib surgeryAttr = cimage.getAttrib(1802);
					if (surgeryAttr != null) {
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}								
												
		        imageStem = exportDlg.getFileName();
		        				
				if (exportWithViewer) {
					// always export volumes to this specific folder for Viewer
					// importer
					File fImageFolder = new File(imageFolder);
					fImageFolder.mkdirs();
				} 
				else {
					// An empty name is replaced only in the non-viewer path; viewer exports keep
					// the name as it is.
					if (imageStem.length() == 0) {
						imageStem = "foo";
					}
					// set the export directory name
					imageFolder = m_ExportFolder;
				}

                // Name "scan" gives path folder + "scan.dcm" with stem "scan"; "Scan.DCM" keeps
                // the path folder + "Scan.DCM" and the stem becomes "Scan"; the other export type
                // uses folder + "scan_" as a prefix.
                if (enhancedCT) {
                    if (imageStem.toLowerCase().endsWith(".dcm") == false) {
                        imagePath = imageFolder + imageStem  + ".dcm";
                    } else {
                        imagePath = imageFolder + imageStem;
                        imageStem = imageStem.substring(0, imageStem.length() - ".dcm".length());
                    }
                }
                else { // Multi-frame Export
                    imagePath = imageFolder + imageStem + "_";
                }

                if (exportWithViewer) {
                	m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
                }                               
				
				exportCase.setPathName(imagePath);
				
				double pixelSize = m_ImageController.getPixelSizeMM();
				// The largest cube dimension is used; for example, 400x400x300 voxels gives 400.
				int cubeVoxelSize = Math.max(m_ImageController.getSizeX(), 
										 Math.max(m_ImageController.getSizeY(), 
												  m_ImageController.getSizeZ()));
				exportCase.setProfacePixelSizeMM(pixelSize);
				exportCase.setProfaceCubeVoxelSize(cubeVoxelSize);
				exportCase.setCpatient(m_CPatient);

				int nCompressMode = 0;
                // Compression mode 195 is passed when compression is selected, and 0 otherwise.
                if (compressImage) {
                    nCompressMode = 195;
                }           				
                
				VolumeExporter.exportVolumeAndMetadata(skip_volume, 
													   anonymize,												   
													   false, 
													   includeproface, 
													   includeprofaceObj, 													   
													   exportCase,													   		
													   nCompressMode,													   
													   enhancedCT, 
													   cstudy, 
													   imageFolder, 
													   imageStem, 
													   exportCImageData,
													   bDDXCloud,
													   true,
													   volumeImagingServices,
													   m_ImagingProxy, 
													   m_ClientWorkstation.getDeviceID(), 
													   m_SurfaceController,
													   m_ActionController, 
													   m_CUser, 
													   m_ClientWorkstation);				
				// Reached only when the exporter returns; it later decides whether the dialog
				// settings are saved. The delivery step below runs even after a failed export.
				success = true;
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + imagePath + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(Img3DModule.this, msg,
						ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			} finally {
				setCursor(DEFAULT_CURSOR);
			}

			// At most one delivery runs, chosen in this order: disc, ISO, viewer, new image. A
			// plain folder export does nothing further.
			try {
				if (writeToCD) {
					ExportTools.exportWithViewerAndBurn(
							Img3DModule.this,
							m_ExportFolder,
							m_App,
							m_ProgressMonitor, 25, 100,
							exportWithViewer,
							viewerType,
							m_AutoStart,
							exportLanguage,
							burningSpeed);

					// The staged files are no longer needed once they have been burnt.
					deleteExportTempFiles();
					
				} else if (createISOImage) {
					// full filename as provided by user
					String isoImageFilename = exportDlg.getFolder() + File.separator +
											  imageStem;
					
					// export folder as provided by user
					String isoFolder = exportDlg.getFolder() + File.separator;
					
					// export folder as provided by user
					File fExportFolder = new File(isoFolder);
					fExportFolder.mkdirs();
					
					// make sure, we always use iso as extension
					if (isoImageFilename.toLowerCase().endsWith(".iso") == false) {
						isoImageFilename += ".iso"; 
					}
										
					ExportTools.exportWithViewerToISO(
							Img3DModule.this, 
							isoImageFilename,
							m_ExportFolder, // source
							m_App, 
							m_ProgressMonitor, 
							25, 
							100, 
							exportWithViewer, 
							viewerType, 
							m_AutoStart,
							exportLanguage);
					
					// finally, file for Viewer export no longer needed
					deleteExportTempFiles();
										
				} else if (exportWithViewer) {
					// Packages the viewer around the files already in the export folder, reporting
					// progress from 99 to 100.
					ExportTools.exportWithViewer(Img3DModule.this,
												 m_ExportFolder,
												 m_App,
												 m_ProgressMonitor,
												 99, 
												 100,
												 viewerType,
												 m_AutoStart,
												 exportLanguage);
				} else if (createNewImage) {
					// import the exported files back as a new image
					try {
						// Re-imports the staged files: .pro files go through the imaging services,
						// and each .dcm file is loaded, stamped with the current patient and user,
						// inserted, filled with values, given its comment and UID, and saved.
						// importedCImage ends up holding the last DICOM file processed.
						File exportDir = new File(m_ExportFolder);
						
						if (exportDir.exists()) {
							File[] files = exportDir.listFiles(); // all files							
							CImage importedCImage = null;
							for (File f : files) {
								if (f.getName().toLowerCase().endsWith(".pro")) {
									volumeImagingServices.onImportProFaceImage(f, 
																			   false);
								}
								else if (f.getName().toLowerCase().endsWith(".dcm")) {
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									importedCImage = dicom.getCDImage().getCImage();
									// it's always the same user and patient
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());							
									// let's add additional info to attributes
									String comment = importedCImage.getStringAttrib(2);
									
									// A null comment stays null and is written as such into the
									// replacement attribute below.
									if (comment != null) {
										comment = exportDlg.getFileName() + " " + comment;
									}
									
									if (m_WorklistEntry != null) {
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);	
									}
									else {
										PMDcmTools.addWorkstationInfo(importedCImage);
									}
																		
									importedCImage = ImageTools.insertImage(m_ImagingProxy, 
																			m_CPatient, 
																			null,
																			importedCImage, 
																			importedCImage.getArrImage(),
																			0, false, false);									
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, 
																	 m_ImagingProxy, 
																	 importedCImage, 
																	 f.getAbsolutePath(), 
																	 false, 
																	 m_CPatient, 
																	 m_CUser, 
																	 false);																		
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									// fill in uid for csattrib
									DicomTools.generateImageInstanceUID(importedCImage);		
									
									m_ImageController.updateImage(this, importedCImage);	
																		
								}
							}
							
							// Runs only if at least one DICOM file was imported; the monitor is
							// closed before the modal question is shown.
							if (importedCImage != null) {
								if (m_ProgressMonitor != null) {
									closeProgressMonitor();
								}

								// try to open new image
								int opt = JOptionPane.showConfirmDialog(this,
														ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST
														+ ". "
														+ ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING
														+ "?", 
														ResImg3D.L_EXPORT,
														JOptionPane.YES_NO_OPTION);
								// Yes clears the current image, reads the new one from the
								// database and shows it; No adds it to the front of m_CTImages and
								// refreshes the list without resetting the current image.
								if (opt == JOptionPane.YES_OPTION) {
									volumeImagingServices.setCImage(null, false);
									CImage img = volumeImagingServices.readImageFromDB(importedCImage.getImageInfo(), 
																					   false);
									volumeImagingServices.setCImage(img, 
																	true
																	);
								} else {
									ImageInfo imageInfo = new ImageInfo(importedCImage.getImageInfo());
									if (m_CTImages == null) {
										m_CTImages = new LinkedList<ImageInfo>();
									}
									addFirstNoDuplicates_m_CTImages(imageInfo);
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}																						
								
								// Deleted only after a successful import; otherwise the files stay
								// until the next staged export empties the folder.
								deleteExportTempFiles();
							}							
						}
						
						
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}				
					
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
			} finally {
				// Restores the original raw data, so the shared controller image is not left
				// holding the downsampled, burned or cropped working copy.
				cimage.setRawImage(original);
			}
		}
		
		if (isSurgeryModule) {
			// export initiated from Surgery module
			// -> zip all content
			
			String timeStamp = ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("uuuu.MM.dd.HH.mm.ss"));			
			// The zip sits beside the CMFCase folder and is named with a
			// year.month.day.hour.minute.second timestamp in the system time zone.
			String zipFolderName = fExportFolderCMF.getParentFile().getAbsolutePath() + File.separator + "CMFCase_" + timeStamp + ".zip";									
			CloudEncryptAndZip cloudEncryptAndZip = new CloudEncryptAndZip();		
			boolean createZip = cloudEncryptAndZip.zipFolderAtOnce(fExportFolderCMF.getAbsolutePath(), zipFolderName, null);
			// The CMFCase folder is deleted and the dialog folder reset to its parent only when
			// the zip was created.
			if (createZip) {
				try {
					// if zip was created
					// -> delete the files & folder
					FileUtils.deleteDirectory(fExportFolderCMF);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				
				// finally set folder back to parent directory of zip
				exportDlg.setFolder(fExportFolderCMF.getParentFile().getAbsolutePath() + File.separator);
			}
									
		}

		// May run after the re-import path has already closed the monitor; the null check guards
		// the case where no monitor exists.
		if (m_ProgressMonitor != null) {
			closeProgressMonitor();
		}

		// The chosen options are saved for this workstation only after a successful write;
		// failures are shown to the user.
		if (success) {
			try {
				exportDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = e.getMessage();
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(Img3DModule.this, msg,
						ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if (bDDXCloud) {
			String dummy = "DDXExport_Dummy";
			// For bDDXCloud exports the fixed entry "DDXExport_Dummy" is appended after all paths
			// collected by ExportCase.
			alternativeImagePathList.add(dummy);
		}
		
		// The list holds whatever ExportCase added through setPathList, plus the entry above.
		return alternativeImagePathList;
	}

	/**
	 * Returns true once the export thread has started or no export was needed, so true does not
	 * mean the files are written; false means a warning was shown or the dialog was cancelled.
	 */
	@Override
	public boolean exportSurfaceImage(final boolean bDDXCloud,
			boolean use_defaults, String path_in, String name_in, final boolean multiframe_in, boolean include_pro, boolean pro_format, final boolean include_fitted, final boolean skip_volume, int binning_in) {

		if (bDDXCloud) {
			//DDX export
			int selectedImgID = m_SurfaceScanUI.getCImageIDForSelected();
			// When no image ID is resolved for the selection, setSelected is asked to pick one
			// before the shape lookup.
			if(selectedImgID < 0){
				//No ID found, try selecting one
				m_SurfaceScanUI.setSelected();
			}
			ControllableShape3D selectedShape = m_SurfaceScanUI.getSelectedOrOnlyShape();
			// Cloud export cannot go on without a shape, whether selected or the only one present.
			if(selectedShape == null){
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, bDDXCloud);

		// With use_defaults the selection and exportability checks are skipped; the exportability
		// check is also waived for cloud export.
		if(m_SurfaceScanUI != null && !use_defaults) {
			if (!m_SurfaceScanUI.isShapeSelected()){
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			if (!m_SurfaceScanUI.isShapeExportable() && !bDDXCloud) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		try {
			SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
			// The pro-type option is enabled only for PROFACE surfaces with a grid-based model; if
			// the query throws, the option is left untouched and the error is only logged.
			if (sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface())
				exportSurfaceScanDlg.enableProType(true);
			else 
				exportSurfaceScanDlg.enableProType(false);
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		// Default mode needs both path and name; if either is null the dialog is shown even when
		// use_defaults is true.
		if (use_defaults && path_in != null && name_in != null) {
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			// export with default settings, without viewer
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		} else {
			exportSurfaceScanDlg.setVisible(true);
			// Any return value other than 0 cancels the export.
			if ( exportSurfaceScanDlg.getReturnValue() != 0 ) {
				return false;
			}
		}
		// Dialog results are copied into finals because the worker thread reads them after this
		// method returns.
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
		final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
		final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
		final boolean useCloud = bDDXCloud;
		final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();

		String folder_tmp = null;
		String filename_tmp = null;

		ImageInfo iInfo = null;
		CImage cimage = null;

		// For cloud export the file name comes from the first attribute of type 3; if none exists
		// or it is empty, the name is "image" followed by RxTimeTools.getDateTime().
		if(bDDXCloud) {
			int selectedImgID = m_SurfaceScanUI.getCImageIDForSelected();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(selectedImgID);
			try{
				boolean includePixels = false;
				boolean includeThumbnail = false;
				cimage = m_ImagingProxy.getCImage(ii, includePixels, includeThumbnail);
				iInfo = cimage.getImageInfo();
			} catch (Exception ex){
				RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", ex);
			}
			// The dialog's folder choice is ignored for cloud export.
			folder_tmp = m_DDXServices.getExportFolderName();
			String fileName = "";

			if (cimage != null) {

				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				int nAttribLen = attribs.size();

				for (int j = 0; j < nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					if (imgAtt.getAttribType() == 3) {
						fileName = imgAtt.getStringValue();
						break;
					}
				}
				if (fileName.isEmpty())
					fileName = "image" + RxTimeTools.getDateTime();
			} else 
				fileName = "image" + RxTimeTools.getDateTime();
			filename_tmp = fileName;
		}
		else {
			folder_tmp	  = exportSurfaceScanDlg.getFolder();
			filename_tmp = exportSurfaceScanDlg.getFilename();
		}

		final String folder = folder_tmp;
		final String filename = filename_tmp;

		if(m_SurfaceScanUI != null) {
			// The range is 0 to 100 and both delays are zero, so the monitor pops up at once,
			// starting at 1.
			m_ProgressMonitor = new ProgressMonitor(Img3DModule.this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			//for DDX cloud
			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;

			// The thread name carries a timestamp; everything below runs after exportSurfaceImage
			// has already returned.
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString()) {
				@Override
				public void run() {

					AttributeList[] attrlist = null;

					// encapsulated STL (100) or PLY (101) export
					if (exportType == 100 || exportType == 101) {
						// Types 100 and 101 build DICOM attribute lists around STL or PLY bytes;
						// for other types, or when there is no current scan, attrlist stays null.
						CImage cimage = m_SurfaceController.getCurrentScan();
						byte stl_data[] = null;
						String mime = null;

						if (cimage != null && exportType == 100) {
							mime = "model/stl";
							stl_data = PMEncapsulatedSTLIOD.createSTLBytes(cimage);
						} else if (cimage != null && exportType == 101) {
							mime = "model/ply";
							stl_data = PMEncapsulatedSTLIOD.createPLYBytes(cimage);
						}
						if ( stl_data != null ) {
							// UIDs are updated before the attribute lists are built from the same
							// CImage.
							PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, cimage);
							attrlist = PMEncapsulatedSTLIOD.getAttributeLists(m_CPatient, null,
									null, 
									null,
									cimage, false, 
									null, 
									mime, stl_data);
						}
					}

					try {
						if(exportWithViewer) {
							// Viewer exports place the data under
							// folder/VIEWER_EXPORT_IMAGE_FOLDER/filename/ so the viewer package
							// sits beside it in folder.
							String path = folder+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename+FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(
									path, 
									filename, 
									exportType, 
									useActiveOverlayOffset,
									useCloud, 
									includeModifications,
									attrlist);

							ExportTools.exportWithViewer(
									Img3DModule.this, 
									folder, 
									m_App,	
									m_ProgressMonitor, 
									2, 
									100,
									viewerPlatform, 
									viewerAutoStart, 
									viewerLanguage
									);
						} else {
							// just exporting, no viewer
							if (use_defaults) {
								// Default exports write every visible scan and make
								// "DDXExport_Dummy" the first entry unless it is already first; a
								// null or empty list is left as it is.
								alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(folder, filename, exportType, useActiveOverlayOffset, useCloud);
								if (alternativeImagePathList != null && !alternativeImagePathList.isEmpty()) {
									String name = alternativeImagePathList.get(0);
									if (!name.equals("DDXExport_Dummy"))
										alternativeImagePathList.addFirst("DDXExport_Dummy");
								}
							}
							else {
								m_SurfaceScanUI.exportSurfaceScan(
										folder, 
										filename, 
										exportType, 
										useActiveOverlayOffset,
										useCloud, 
										includeModifications,
										attrlist);
							}
						}


						// For cloud export the file extension follows the type: type 2 gives
						// folder/filename.STL and imageType 8, types 1 and 0 give OBJ and PRO with
						// imageType -1, and any other type leaves a trailing dot.
						if (useCloud) {

							String fileName = folder+FileTools.getFileSeparator()+filename+".";
							int imageType = -1;
							//set extension for exported file 
							if (exportType == 2){
								fileName = fileName + "STL";
								imageType = 8;
							} else if(exportType == 1){
								fileName = fileName + "OBJ";
							} else if(exportType == 0){
								fileName = fileName + "PRO";
							}

							m_DDXServices.setExportFileName(fileName);

							// Only one file is described, so both arrays hold a single entry.
							int exportCount = 1;

							//update DDX file data
							ImageInfo[] 				imageInfoArray 	= new ImageInfo[exportCount];
							LinkedList<ImageAttrib>[] 	attribsListArray = new LinkedList[exportCount];

							if (cimageForDDX != null) {
								imageInfoArray[0] 	= iInfoForDDX;
								LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
								attribsListArray[0] = attribs;
							}
							else {
								// Without a fetched CImage a placeholder is sent: an ImageInfo
								// carrying only imageType and one attribute reading "surface not
								// selected".
								ImageInfo ii = new ImageInfo();
								ii.setImageType(imageType);
								imageInfoArray[0] = ii;

								ImageAttrib att = new ImageAttrib();
								att.setStringValue("surface not selected");
								LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
								attribs.add(att);
								attribsListArray[0] = attribs;
							}

							if (m_DDXViewController == null) {
								try {
									// A single one-second wait, with any interruption ignored; the
									// controller is checked once more afterwards.
									sleep(1000); // just wait a bit
								} catch (Exception e) {}
							}

							//check again after waiting
							if(m_DDXViewController != null){
								createDDXInfo(iInfoForDDX, attribsListArray);
							} else {
								RxLogWriter.LOG.info("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
							}
						} else {
							String path = folder;
							// For local export the info file goes next to the exported data,
							// inside the per-file viewer subfolder when a viewer was packaged.
							if (exportWithViewer) {
								path = path + FileTools.getFileSeparator()+
										ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()
										+filename+FileTools.getFileSeparator();
							}
							int imageID = m_SurfaceScanUI.getCImageIDForSelected();
							ImageInfo ii = new ImageInfo();
							ii.setImageID(imageID);
							CImage cimage = null;
							try{
								boolean includePixels = false;
								boolean includeThumbnail = false;
								cimage = m_ImagingProxy.getCImage(ii, includePixels, includeThumbnail);
							} catch (Exception ex){
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan", ex);
							}

							/* extract the information from the CImage to write it in the image info file */
							String infoPath = path + FileTools.getFileSeparator() + filename + ".txt";
							// The last extension is stripped, so "scan.stl" gives "scan.txt"; idx
							// > 0 means a name starting with its only dot, such as ".x", keeps its
							// full name plus ".txt".
							int idx = filename.lastIndexOf(".");

							if(idx > 0) {
								infoPath = path + FileTools.getFileSeparator() + filename.substring(0, idx) + ".txt";
							}

							ImageInfo infoToWrite = cimage.getImageInfo();

							// The format written to the info file follows the export type; types
							// 100 and 101 keep the format already stored in the image info.
							switch (exportType) {
							case 2:
								infoToWrite.setImageFormat("stl");
								break;

							case 1:
								infoToWrite.setImageFormat("obj");
								break;

							case 0:
								infoToWrite.setImageFormat("pro");
								break;

							case 3:
								infoToWrite.setImageFormat("ply");
								break;

							default:
								break;
							}
							try {
								ExportTools.writeImageInfoFile(cimage,
										m_CPatient,
										m_CUser.getCPerson(),
										infoPath,
										infoToWrite,
										false);
							} catch (Exception ex) {
								RxLogWriter.LOG.catching(ex);
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath,  ex);
							}
						}
					}
					catch(Throwable ex) {

						RxLogWriter.LOG.catching(ex);
						String decoratedErrorMsg = ex.getMessage();
						// A missing message, or one reading "null", is shown as "N/A" in both the
						// log and the error dialog.
						if (decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) decoratedErrorMsg = "N/A";
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.LOG.info(msg, true);
						JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);

					} finally {
						// Closing the monitor and saving the dialog settings for this
						// workstation's device ID happen whatever the outcome; a failure while
						// saving is only logged.
						m_ProgressMonitor.close();
						// update settings in any case!
						try {
							exportSurfaceScanDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable ex1) {
							RxLogWriter.LOG.catching(ex1);
							String msg = ex1.getMessage();
							RxLogWriter.LOG.info(msg, true);
						}
					}
				}
			};
			export_progressthread.start();
		}

		return true;
	}
	
	/**
	 * Limits the voxel values of the image and burns nerves, implants and segmented teeth into it.
	 * @param cimage
	 * @param bitsPerVoxel
	 * @param burnNervesAndImplants
	 * @param burnTooth
	 * @param exportOriginal
	 * @param factor
	 * @param newalloc
	 */
	public void burnOverlayModels(CImage cimage, int bitsPerVoxel, boolean burnNervesAndImplants, boolean burnTooth, 
									boolean exportOriginal, int factor, boolean newalloc) 
	{ 
		try { 					
			// The fast path runs only for a non-12-bit export with nothing to burn: the data is
			// left in place and only the maximum is set.
			if (bitsPerVoxel != 12 && !burnNervesAndImplants && !burnTooth)
				cimage.getRawImage().setMaxValue(32767);
			else {
				// copy data into new RawImage
				RawImage original = cimage.getRawImage();				
				short[][] newdata = null; 
				// With newalloc set, the original frames are reused, so clamping and burning write
				// into the source arrays; otherwise fresh zeroed frames are allocated.
				if (newalloc) newdata = original.getData16();
				else newdata = new short[original.getNumFrames()][original.getWidth()*original.getHeight()];
				RawImage temp = new RawImage(original.getWidth(), original.getHeight(), original.getNumFrames(), newdata, null);			
				short[][] odata = original.getData16();
				int max = 32767;
				if (bitsPerVoxel == 12) 
				{
					max = 4095; 
				}			
			
				// find top plane orientation to be exported
				CubeOrientation orientation;
				// The orientation decides where the splines and projections land; exportOriginal
				// uses a freshly reset cube, so overlays sit in unrotated dataset space.
				if (exportOriginal) {
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
				}
				else if (this.getCurrentUI().getUIKey().equals("E")) {					
					orientation = m_ImageController.getNewCubeOrientation(0, false);
					orientation.resetView(true);
					CubeOrientation.Orientation orient = m_ExplorerOrientations[0].getOrientation(CubeOrientation.DIR_Z);
					orientation.setOrientation(orient.m_BaseX, orient.m_BaseY, orient.m_BaseZ, orient.getCenter(), true);
				}
				else {
					orientation = m_PanoramicOrientations[0];
				}
				
				// equalize max value
				// total count of nerves & implants
				HashMap<Integer, SplineModel> nerves = m_ImageController.getNerves();
				// One value is reserved per nerve, implant and surface overlay below the ceiling,
				// so burned markers sit above all clamped tissue. Example: 12 bits, two nerves,
				// one implant gives max 4092; the nerves become 4093 and 4094, and the implant
				// becomes 4095.
				if (burnNervesAndImplants && nerves != null && nerves.isEmpty() == false)
					max -= nerves.size();
				HashMap<Integer, ImplantModel> implants = m_ImageController.getImplants();
				if (burnNervesAndImplants && implants != null && implants.isEmpty() == false)
					max -= implants.size();
				// total count of surface overlays
				HashMap<Integer, SurfaceOverlayModel> stls = m_ImageController.getSurfaceOverlays();
				if (burnTooth && stls != null && stls.isEmpty() == false)
					max -= stls.size();
				
				// set max. value
				for (int i = 0; i < newdata.length; i++) {
					for (int j = 0; j < newdata[i].length; j++)  {
						int v = odata[i][j];
						if (v>max) v = max;
						newdata[i][j] = (short)v;
					}
				}			
				// The stored maximum stays at the full range rather than the lowered max, so the
				// marker values above max remain within it.
				if (bitsPerVoxel == 12) temp.setMaxValue(4095); else temp.setMaxValue(32767);			
				cimage.setRawImage(temp);
				
				// burn nerves & implants (& surface overlays)
				double factord = (double)factor;
				if (burnNervesAndImplants || burnTooth)
				{
					// Marker values start one above the clamped ceiling and rise by one per burned
					// object, in map iteration order.
					int cval = max + 1;
					int xOrig = original.getWidth();
					int yOrig = original.getHeight();
					int zOrig = original.getNumFrames();
					if (nerves != null && burnNervesAndImplants)
					{
						Integer key;
						for (Iterator<Integer> it = nerves.keySet().iterator(); it.hasNext(); )
						{
							key = it.next();
							// burn nerve
							SplineModel nerve = nerves.get(key);
							// The nerve radius is converted from millimetres to voxels. Example: a
							// 2 mm diameter at 0.2 mm pixels gives hdiam 5 and ir 5.
							double hdiam = nerve.getDiameter_mm()/2.0/cimage.getPixelSize_mm();
							int ir = (int)(hdiam + 0.5);
							// With a null orientation, the spline points are taken in original
							// dataset coordinates.
							Point3d[] coords = nerve.getSplineAsPoints(exportOriginal ? null : orientation);
							for (Point3d p : coords)
							{
								// Spline points are divided by factor and rounded to the nearest
								// voxel; points that fall outside the volume are skipped.
								int x = (int)(p.x/factord + 0.5);
								int y = (int)(p.y/factord + 0.5);
								int z = (int)(p.z/factord + 0.5);
								if (x < 0 || x >= xOrig || y < 0 || y >= yOrig || z < 0 || z >= zOrig) continue;
								newdata[z][y*xOrig + x] = (short)cval;
								// Only radii above one voxel get a filled sphere around the centre
								// voxel; voxels farther than hdiam, or out of bounds, are skipped.
								if (ir > 1) {
									for (int nz=z-ir; nz < z+ir; nz++)
										for (int ny=y-ir; ny < y+ir; ny++)
											for (int nx=x-ir; nx < x+ir; nx++) {
												double d = Math.sqrt((nz-z)*(nz-z) + (ny-y)*(ny-y) + (nx-x)*(nx-x));
												if (d > hdiam || nx < 0 || nx >= xOrig || ny < 0 || ny >= yOrig || nz < 0 || nz >= zOrig) continue;
												newdata[nz][ny*xOrig + nx] = (short)cval;
											}
								}
							}
							cval++;
						}
					} // end: nerves				
				
					// prepare image to draw into
					BufferedImage implant_draw = new BufferedImage(xOrig, yOrig, BufferedImage.TYPE_INT_ARGB);
					if (implants != null && burnNervesAndImplants)
					{
						Integer key;
						for (Iterator<Integer> it = implants.keySet().iterator(); it.hasNext(); )
						{
							key = it.next();
							// burn implants
							ImplantModel implant = implants.get(key);
							this.burnOverlayModel(implant, orientation, xOrig, yOrig, zOrig, factor, cval, newdata, implant_draw);
							cval++;					
							// burn abutment (if any)
							if (implant.hasAbutment())
							{
								this.burnOverlayModel(implant.getAbutmentModel(), orientation, xOrig, yOrig, zOrig, factor, cval, newdata, implant_draw);
								cval++;
							}
						}
					} // end: implants
				
			
					// burn Surface Overlays
					if (stls != null && burnTooth)
					{
						for (Integer sKey : stls.keySet())
						{						
							SurfaceOverlayModel stl = stls.get(sKey);
							if (stl.isSegmentedTooth()) {
								this.burnOverlayModel(stl, orientation, xOrig, yOrig, zOrig, factor, 8, newdata, implant_draw);
								cval++;
							}
						}
					} // end: surface overlays
				
				} // end if burnNervesAndImplants
			} // end else if
		} 
		catch (Throwable t)  {
			// Any Throwable is logged and shown in an error dialog instead of propagating. If it
			// happens after the raw image was replaced, the image keeps whatever was burned so
			// far.
			String msg = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.LOG.error(msg, t);
			msg += "\n" + t;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}	
	}
	
	/**
	 * Burns given overlay (projection) into dataset, with value cval
	 * @param implant
	 * @param orient
	 */
	private void burnOverlayModel(OverlayModel implant, CubeOrientation orient, int xOrig, int yOrig, int zOrig, int factor, int cval, short[][] newdata, BufferedImage implant_draw)
	{
		// Projects an overlay onto each export slice and writes its pixels into that frame.
		// Segmented teeth are filled whole, while other overlays get only the pixels that touch
		// the background.
		Graphics2D g2;
		Implant2D imp2;
		// The plan model and controller dimensions must be set before projecting, since the
		// projections below are computed from this model.
		implant.setImplantPlanModel(m_ActionController.getImplantPlanModel());
		implant.setDataDimensions(this.m_ImageController.getSizeX(), this.m_ImageController.getSizeY(), this.m_ImageController.getSizeZ());
		g2 = null; imp2 = null;
		
		// segmented teeth are filled completely, other overlays only get their outline burned
		int type = (implant.isSegmentedTooth() ? 15 : 1);
		
		// Slice z is projected at controller depth z*factor, and the drawing is scaled by 1/factor
		// so that it matches the export grid.
		for (int z=0; z < zOrig; z++)
		{
			if (implant.isRealistic()) {
				// A realistic projection that yields no realistic shape falls back to the cylinder
				// projection.
				imp2 = implant.get2DPlaneRealisticProjection(orient, "CA", z*factor, null, type);
				if (imp2.hasRealisticShape() == false)
					imp2 = implant.get2DPlaneCylinderProjection("CA", orient, z*factor, type);
			}
			else
				imp2 = implant.get2DPlaneCylinderProjection("CA", orient, z*factor, type);				
			if (imp2 != null)
			{
				// draw projected implant into buffered image
				g2 = implant_draw.createGraphics();
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, xOrig, yOrig);
				g2.dispose();
				imp2.drawOnImage(implant_draw, true, false, 1.0/(double)factor, 0, 0, false);
				// decode buffered image into voxel data
				int[] datab = ((DataBufferInt)implant_draw.getRaster().getDataBuffer()).getData();
				int black = Color.BLACK.getRGB();
				for (int by=0; by < yOrig; by++)
					for (int bx=0; bx < xOrig; bx++)
						if (datab[by*xOrig + bx] != black) 
						{
							if (type == 15)
								newdata[z][by*xOrig + bx] = (short)cval;
							else {
								// For outlines, a drawn pixel is burned only if its 3x3
								// neighbourhood, clipped at the image edges, holds at least one
								// black pixel.
								int count = 0;
								for (int bby=by-1; bby <= by+1; bby++)
									for (int bbx=bx-1; bbx <= bx+1; bbx++)
										if (bby >= 0 && bby < yOrig && bbx >= 0 && bbx < xOrig)
											if (datab[bby*xOrig + bbx] == black)
												count++;
								if (count >= 1) newdata[z][by*xOrig + bx] = (short)cval;
							}
						}
			}
		} // end: for
	}
	
	/**
	 * deleteExportTempFiles
	 */
	private void deleteExportTempFiles(){
	
		try{
			// The path is built by appending "viewer" directly to the java.io.tmpdir value. The
			// folder's files and its "jre" subfolder are cleared, and errors are only logged.
			String viewerFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator;
			File fViewerFolder = new File(viewerFolder);
			if(fViewerFolder.exists()){
				FileTools.deleteAllFiles(fViewerFolder);
			}
			File fJre = new File(viewerFolder + "jre/");
			if(fJre.exists()){
				FileTools.deleteAllFiles(fJre);
			}
		}catch(Exception e){
			RxLogWriter.LOG.error("Img3DModule: deleteExportTempFiles: ", e);
		}
	}
	
	/**
	 * chooseDicomFiles
	 * 
	 * @param multiSelectionEnabled
	 * @return
	 */
	private File[] chooseDicomFiles(boolean multiSelectionEnabled)
	{
		Frame parentFrame = m_App.getMainFrame();
		// The chooser is shown in the system look and feel, and the application look and feel is
		// restored before the result is examined.
		UITools.setSystemLookAndFeel();
		JFileChooser chooser = null;
		if (m_ImportFolder != null)
			chooser = new JFileChooser(m_ImportFolder);
		else chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(multiSelectionEnabled);
		boolean isDicom = true;
		
		int returnVal = chooser.showOpenDialog(parentFrame);
		UITools.setRomexisLookAndFeel();
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// On approval the current directory is stored, so the next chooser opens there; cancel
			// or close returns null.
			m_ImportFolder = chooser.getCurrentDirectory();
			if (multiSelectionEnabled)
				return chooser.getSelectedFiles();
			else
			{
				File file = chooser.getSelectedFile();
				return new File[] { file };
			}
		}
		else return  null;
	}
	
	public void onCreateProModelOrder(CImage parentCimage)
	{
		// The form is given this module, the image controller and the parent image, then shown.
		ProModelOrderForm pm = new ProModelOrderForm(this, m_ImageController, parentCimage);
		pm.setVisible(true);
	}
	
	/**
	 * Initialises the progress monitor before the image loading.
	 */
	public void initialiseProgressMonitor(){
		// The monitor is created once and reused by later calls. Both popup delays are zero, so it
		// appears at once, and it starts at 1 of 100.
		if(m_ProgressMonitor == null){
			m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
	      	m_ProgressMonitor.setMillisToDecideToPopup(0);
	      	m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
		}		
	}
	
	public ProgressMonitor getProgressMonitor(){
		return m_ProgressMonitor;
	}
	
	
	
	/*
	 * Single frame image import
	 */
	protected void onImportDicomImageSF(final File[] files) {
		// A null array ends the call silently; an empty array still runs the worker, which shows
		// no frames and stops at the two-frame check.
		if (files == null) {
			return;
		}
		// Reset the current image
		RxLogWriter.LOG.info("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");
		// The module's current image is cleared before any file is read, so it stays cleared even
		// if the import later fails or is cancelled.
		volumeImagingServices.setCImage(null, false);
		RxLogWriter.LOG.info("onImportDicomImageSF - CURRENT IMAGE RESETED");

		// Create progress bar
		final ProgressMonitor progressMonitor = new ProgressMonitor(this,
				ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
		// Both delays are zero so the monitor shows at once instead of waiting for Swing's default
		// estimate.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);
		progressMonitor.setProgress(1);

		// Import single frame images in background
		class SingleFrameImageImporter extends
				SwingWorker<Boolean, String> {
			/**
			 * Filled on the worker thread and read later in done() and by the finisher; the
			 * SwingWorker hand-off between doInBackground and done orders these accesses.
			 */
			final LinkedList<CDecodedImage> cdimages;

			// Construct worker
			SingleFrameImageImporter() {
				// Init lists
				cdimages = new LinkedList<CDecodedImage>();
				// Add property change listener
				addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// SwingWorker fires "progress" events on the event thread, so the monitor
						// can be updated here directly.
						if (evt.getPropertyName() == "progress") {
							progressMonitor.setProgress((Integer) evt
									.getNewValue());
						}
					}
				});
			}

			// Load
			@Override
			protected Boolean doInBackground() throws Exception {
				RxLogWriter.LOG.info("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");
				int numRejected = 0;
				// Reading spans progress 0 to 90 and the finisher reports 90 and 91; with 45 files
				// the step is 2.0 and the reported values run 0, 2, ..., 88.
				double step = (double) 90 / (double) files.length;
				double proc = 0;
				// Collect decoded images
				for (int n = 0; n < files.length; n++) {
					setProgress((int) (proc));
					// Publish processed file discription
					publish(new String[] { ResImg3D.L_FRAME + " " + (n + 1)
							+ "/" + files.length });
					proc += step;
					// Try to load single frame image
					String fileName = files[n].getName();
					// XML files pass this test only so they fall into no other branch; the inner
					// check skips them here, and the finisher looks for them in the file array.
					if (fileName.toLowerCase().endsWith(".tiff")
							|| fileName.toLowerCase().endsWith(".tif")
							|| fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")
							|| fileName.toLowerCase().endsWith(".xml")) {
						if (!fileName.toLowerCase().endsWith(".xml")) {
							byte[] arrImage = null;
							// Try to load binary
							try {
								arrImage = FileTools.readAsBytes(files[n]);
							} catch (final Throwable ex) {
								RxLogWriter.LOG
										.error("onImportDicomImageSF - FAILED",
												ex);
								RxLogWriter.LOG.catching(ex);
								// A read error on an image file aborts the whole import, unlike a
								// DICOM read error, which lets the user choose whether to go on.
								return false;
							}
							// Create image info
							final ImageInfo imageInfo = new ImageInfo();
							// The decoder receives the format "dcm" from this info; if decoding
							// throws, only a log entry is made and the undecoded image is still
							// added.
							imageInfo.setImageFormat("dcm");
							imageInfo.setImageSource(3);
							imageInfo.setPixelSize(160);
							final CDecodedImage cdimage = new CDecodedImage(
									imageInfo, arrImage);
							// Decode image
							try {
								BufferedImage m_OrigImage = ImageTools
										.loadFromByteArr(arrImage,
												imageInfo.getImageFormat());
								cdimage.setImage(m_OrigImage, false);
								cdimage.getCImage().resetImageArr();
							} catch (final Throwable ex) {
								RxLogWriter.LOG.error(ex);
							}
							// Attributes may be null on a new image, so a fresh list is made
							// before the extra attribute is appended.
							LinkedList<ImageAttrib> attrs = cdimage.getCImage()
									.getAttributes();
							if (attrs == null) {
								attrs = new LinkedList<ImageAttrib>();
							}
							ImageAttrib at1 = new ImageAttrib();
							at1.setAttribType(15);
							at1.setDoubleValue(0.16);
							attrs.add(at1);
							cdimage.getCImage().setAttributes(attrs);
							// Add to list
							cdimages.add(cdimage);
						}
					}
					// Load DCM
					else if (fileName.toLowerCase().endsWith(".dcm")
							|| fileName.toLowerCase().indexOf(".") < 0) {
						final DcmImage dcmImage = new DcmImage();
						final File file = files[n];
						boolean failed = false;

						// Try to read file
						try {
							dcmImage.loadFile(file);
						} catch (final Throwable e) {
							failed = true;
							RxLogWriter.LOG
									.info("onImportDicomImageSF - FAILED LOADING FILE");
							RxLogWriter.LOG.catching(e);
							// Class to keep boolean value
							class BooleanWrapper {
								boolean value = false;
							}
							;
							final BooleanWrapper exit = new BooleanWrapper();
							// invokeAndWait blocks this worker until the user answers, so no
							// further file is read while the question is open.
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									int ret = JOptionPane
											.showConfirmDialog(
													m_App.getMainFrame(),
													ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE
															+ "\n"
															+ file.getAbsolutePath()
															+ "\n"
															+ e
															+ "\n"
															+ ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE
															+ "\n",
													ResImg.L_IMPORT,
													JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE);
									if (ret != JOptionPane.YES_OPTION) {
										exit.value = true;
									} else {
										exit.value = false;
									}
								}
							});
							// Answering yes lets the loop go on, and the failed file is counted as
							// rejected further down.
							if (exit.value) {
								return false;
							}
						}

						// Add file
						if (!failed) {
							CDecodedImage cdimage = dcmImage.getCDImage();
							// Attribute 6 holds the modality
							String modality = cdimage.getCImage()
									.getStringAttrib(6);
							int depth = cdimage.getBitsPerPixel();
							// Only 16-bit MR, CT or SC images are kept; anything else is counted
							// as rejected.
							if ((modality.equals("MR")
									|| modality.equals("CT") || modality
										.equals("SC")) && depth == 16) {
								cdimages.add(dcmImage.getCDImage());
							} else {
								numRejected++;
							}
						} else {
							numRejected++;
						}
					}
				}

				// Check data
				if (numRejected > 0) {
					// When every file was rejected the import stops; when only some were, the user
					// is warned and the rest go on.
					if (numRejected == files.length) {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FAILED LOADING ANY IMAGE");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
						return false;
					} else {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FAILED LOADING "
										+ numRejected + " IMAGES");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}
				// Handle series (attribute 16 holds the series instance UID)
				final String seriesInstanceUID = cdimages.isEmpty() ? null
						: cdimages.getFirst().getCImage().getStringAttrib(16);
				// Sort images if applicable
				if (seriesInstanceUID != null) {
					// Any images dropped by sortAndTrimBySeries show up as a smaller list, which
					// triggers the warning that names the returned series UID.
					int sizeBefore = cdimages.size();
					final String seriesUID = sortAndTrimBySeries(cdimages);
					int sizeAfter = cdimages.size();
					if (sizeBefore != sizeAfter) {
						RxLogWriter.LOG
								.info("onImportDicomImageSF - WARNINGS SHOWN");
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												Img3DModule.this,
												ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1
														+ seriesUID
														+ ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
												ResImg.L_IMPORT_DICOM_SF,
												JOptionPane.WARNING_MESSAGE);
							}
						});
					}
				}

				// Check for number of files after series filter
				int numFrames = cdimages.size();
				// A volume needs at least two frames; this also catches an empty list, so getFirst
				// in done() never meets an empty list.
				if (numFrames < 2) {
					RxLogWriter.LOG
							.info("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							JOptionPane
									.showMessageDialog(
											Img3DModule.this,
											ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
											ResImg.L_IMPORT_DICOM_SF,
											JOptionPane.WARNING_MESSAGE);
						}
					});
					return false;
				}
				return true;
			}

			// Process data
			@Override
			protected void process(final List<String> chunks) {
				// SwingWorker may batch several published notes into one call, so only the newest
				// is shown.
				progressMonitor.setNote(chunks.get(chunks.size() - 1));
			}

			// Load finished
			@Override
			protected void done() {
				// get() wraps any exception thrown in doInBackground in an ExecutionException,
				// which is reported here in a dialog.
				boolean result = false;
				// Get result
				try {
					result = this.get();
				} catch (InterruptedException | ExecutionException e) {
					RxLogWriter.LOG.error(
							"onImportDicomImageSF - UNEXPECTED FAILURE", e);
					RxLogWriter.LOG.catching(e);
					JOptionPane.showMessageDialog(Img3DModule.this,
							"Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF,
							JOptionPane.ERROR_MESSAGE);
					progressMonitor.close();
					return;
				}
				// Close progress dialog
				progressMonitor.close();
				// Finish when failed, exception already shown
				if (!result) {
					RxLogWriter.LOG
							.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
					return;
				}
				RxLogWriter.LOG
						.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

				// Show images
				final CDecodedImage firstImage = cdimages.getFirst();
				// Every frame is shown with the first image's size; the preview assumes all frames
				// share it.
				final int width = firstImage.getWidth();
				final int height = firstImage.getHeight();
				final int numFrames = cdimages.size();
				RxLogWriter.LOG
						.info("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");
				// Create frame UI
				class SFImport extends RxDialog {
					public SFImport(String title) {
						super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
						Dimension d = new Dimension(width, height);
						Container co = getContentPane();
						co.setLayout(new BoxLayout(co, BoxLayout.Y_AXIS));
						// Orientation 0 is horizontal; the range covers every frame index and the
						// start is numFrames / 2 - 1, so 10 frames start at 4 and 2 frames at 0.
						final JSlider solle = new JSlider(0, 0, numFrames - 1,
								numFrames / 2 - 1);
						final JPanel polle = new JPanel() {
							@Override
							public void paint(Graphics g) {
								super.paint(g);
								int cframe = solle.getValue();
								if (cframe >= 0
										&& cframe < cdimages.size()) {
									CDecodedImage cd = cdimages
											.get(cframe);
									BufferedImage bolle = new BufferedImage(
											width, height,
											BufferedImage.TYPE_USHORT_GRAY);
									// A TYPE_USHORT_GRAY image is backed by a DataBufferUShort, so
									// its pixels can be written directly through this array.
									short[] data = ((DataBufferUShort) bolle
											.getRaster().getDataBuffer())
											.getData();
									BufferedImage image = cd.getImage();
									short[] buf = ImageTools.getArray16(image);
									int size = width * height;
									// Each pixel is read as unsigned, multiplied by 16 and
									// clipped: 4095 becomes 65520, while 5000 gives 80000 and is
									// clipped to 65535.
									for (int i = 0; i < size; i++) {
										int v = (buf[i] & 0xFFFF);
										v *= 16;
										if (v > 0xFFFF) {
											v = 0xFFFF;
										}
										data[i] = (short) v;
									}
									g.drawImage(bolle, 0, 0, null);
									g.setColor(Color.WHITE);
									g.drawString(
											cframe + "/" + (numFrames - 1), 20,
											20);
								}
							}
						};
						// Moving the slider repaints the panel, which redraws the frame at the new
						// slider value.
						solle.getModel().addChangeListener(
								new ChangeListener() {
									@Override
									public void stateChanged(ChangeEvent e) {
										polle.repaint();
									}
								});
						co.add(polle);
						co.add(solle);
						// Setting all four sizes to the image size keeps the Y-axis BoxLayout from
						// stretching or shrinking the preview.
						polle.setSize(d);
						polle.setPreferredSize(d);
						polle.setMaximumSize(d);
						polle.setMinimumSize(d);
						// The dialog's OK and Cancel buttons come from RxDialog; onOK only closes
						// the dialog, and the choice is read after setVisible returns.
						addOkCancelPanel();
						pack();
					}

					@Override
					public void onOK() {
						dispose();
					}

					@Override
					protected int getHelpCode() {
						return 0;
					}

				}
				// Show
				SFImport bulle = new SFImport(ResImg.L_IMPORT_DICOM_SF);
				bulle.setLocationRelativeTo(Img3DModule.this);
				// The dialog is modal, so this call blocks until it closes and its return value
				// can be read straight after.
				bulle.setVisible(true);
				// Check result (2 means cancelled)
				if (bulle.getReturnValue() == 2) {
					// Clearing the list frees the decoded frames; no finisher is started, so
					// nothing is saved.
					cdimages.clear();
					return;
				}

				// Background service
				class SingleFrameImageImportFinisher extends
						SwingWorker<Boolean, String> {
					private CImage m_cimage = null;

					@Override
					protected Boolean doInBackground() throws Exception {
						// Create multi frame image
						RxLogWriter.LOG
								.info("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");
						// Monitor updates from this background thread go through invokeLater, so
						// the progress dialog is only changed on the event thread.
						final ProgressMonitor monitor = progressMonitor;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								monitor.setNote(ResImg3D.MSG_MERGING_FRAMES);
								monitor.setProgress(90);
							}
						});
						// Prepare image for import
						try {
							m_cimage = ImageTools
									.createMFCImageFromSingleFrames(
											cdimages, m_CPatient);
						} catch (Throwable e) {
							// On a merge failure both the file references and the decoded frames
							// are dropped before the error is shown and false is returned.
							for (int i = 0; i < files.length; i++) {
								files[i] = null;
							}
							cdimages.clear();
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									JOptionPane
											.showMessageDialog(
													Img3DModule.this,
													ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER
															+ "\n" + e,
													ResImg.L_IMPORT_DICOM_SF,
													JOptionPane.ERROR_MESSAGE);
								}
							});
							return false;
						}
						// Find XML file
						String xmlFile = null;
						// Only the last name ending in "xml" is kept, and this check is
						// case-sensitive; every entry of the caller's array is nulled while
						// scanning.
						for (int i = 0; i < files.length; i++) {
							if (files[i].getName().endsWith("xml")) {
								xmlFile = files[i].getAbsolutePath();
							}
							files[i] = null;
						}
						// Release source images
						cdimages.clear();
						// Save image
						try {
							// Set progress
							final ProgressMonitor monitor1 = progressMonitor;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									monitor1.setProgress(91);
									monitor1.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
								}
							});
							RxLogWriter.LOG
									.info("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");
							// Insert the image into the database
							final RawImage rawImage = m_cimage.getRawImage();
							CImage savedImage =
									insertImage(m_cimage);
							// Update image with the saved contents
							m_cimage.updateContents(savedImage);
							// Restore raw image
							m_cimage.setRawImage(rawImage);
							// Update imported XML
							if (xmlFile != null) {
								// Create importer
								IDicomImportMediator dicomImporter = new DicomImportMediator();
								// Import
								TransferTools.importCImageValues(
										dicomImporter,
										m_ImagingProxy,
										m_cimage,
										xmlFile,
										false,
										null,
										m_CUser,
										false);
							}
							// Import values
							else if (m_cimage.getContentData() != null
									&& m_cimage.getContentData().length > 0) {
								DicomAttributeConstructUtil
										.updateImageFromXMLData(
												m_ImagingProxy,
												m_cimage.getContentData(),
												m_cimage, m_CPatient);
								// Update surface overlays
								m_cimage.getCSurfaceOverlays().forEach(
										so -> {
											SurfOverlayAttr attr = so
													.getSurfaceOverlayAttrib(10);
											if (attr != null) {
												attr.setIntValue(0);
											}
											try {
												so = m_ImagingProxy
														.upsertCSurfaceOverlay(
																so,
																true);
											} catch (Exception e) {
												RxLogWriter.LOG.catching(e);
											}
										}
								);
							}
						} catch (final Throwable e) {
							RxLogWriter.LOG.catching(e);
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									JOptionPane
											.showMessageDialog(
													Img3DModule.this,
													ResImg3D.MSG_IMAGE_SAVE_FAILED
															+ "\n" + e,
													RxText.T_ERR_DB,
													JOptionPane.ERROR_MESSAGE);
								}
							});
							return false;
						}
						return true;
					}

					// Process data
					@Override
					protected void process(final List<String> chunks) {
						progressMonitor.setNote(chunks.get(chunks.size() - 1));
					}

					@Override
					protected void done() {
						// Close progress bar
						progressMonitor.close();

						// Get result
						Boolean result = null;
						try {
							result = this.get();
						} catch (InterruptedException
								| ExecutionException e) {
							RxLogWriter.LOG.error(
									"onImportDicomImageSF - UNEXPECTED FAILURE",
									e);
							RxLogWriter.LOG.catching(e);
							JOptionPane.showMessageDialog(Img3DModule.this,
									"Unexpected error\n" + e,
									ResImg.L_IMPORT_DICOM_SF,
									JOptionPane.ERROR_MESSAGE);
							return;
						};

						// Finish when failed, exception already shown
						if (!result) {
							RxLogWriter.LOG
									.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
							return;
						}
						RxLogWriter.LOG
								.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");

						// A failed thumbnail fetch is only logged; the files module list is then
						// left as it is, but the image is still opened below.
						CImage imageThumbnail = null;
						
						try {
							imageThumbnail = m_ImagingProxy
									.getCImage(
											m_cimage.getImageInfo(),
											false,
											true);
						}
						catch( Exception exp ) {
							RxLogWriter.LOG
							.info("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
						}
						
						if( imageThumbnail != null ) {
							volumeImagingServices.updateFileModuleCaseList(imageThumbnail);
						}
						
						
						RxLogWriter.LOG
								.info("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");
						
						// Open the image in 3D module
						volumeImagingServices.setCImage(m_cimage, true);
						
						RxLogWriter.LOG
								.info("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
					}

				}
				;
				// Start background service
				new SingleFrameImageImportFinisher().execute();
			}
		}
		;
		// Start background service
		new SingleFrameImageImporter().execute();
	}
	
	/*
	 * Update thumbnail
	 */
	public boolean updateProFaceThumbnail( CImage cimage, BufferedImage image ) {
		// On failure the user sees a database error dialog and the caller gets false; the dialog
		// is modal, so this should be called on the event thread.
		if( ! ImageTools.updateThumbnail( m_ImagingProxy, cimage, image ) ) {
			JOptionPane.showMessageDialog( this, 
					 ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE, 
					 RxText.T_ERR_DB, 
					 JOptionPane.ERROR_MESSAGE );
			return false;
		}
		return true;
	}

	/**
	 * Delegates to volumeImagingServices and returns the saved image, which the finisher uses to
	 * update the merged image's contents.
	 */
	public CImage insertImage(CImage cimage) throws Exception {
		return volumeImagingServices.insertImage(cimage);
	}

	/**
	 * Runs the whole user import: permission, busy check, file choice, optional archive unpacking,
	 * then one of four dispatch routes chosen by the file count and the DICOM count.
	 */
	private void onImport3DFiles()
	{
		// Check the user is authorized
		if (this.m_PermissionService.authorizedForImport() != null) {
		} else
		{
			return;
		}

		// No chooser is opened while the voxel cube view reports busy, so a running load is never
		// overlapped by a new import.
		if (m_VoxelCubeUI.isBusy())
		{
			JOptionPane
					.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		// The chooser gets a new File built from the last import folder's path.
		File lastf = (m_ImportFolder != null) ? new File(m_ImportFolder.getPath())
				: null;
		
		// Only these extensions are offered; DICOM files may end in .dcm or .dicom.
		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("DCM");
		filter.addExtension("PRO");
		filter.addExtension("STL");
		filter.addExtension("PLY");
		filter.addExtension("OBJ");
		filter.addExtension("PLY");
		filter.addExtension("DICOM");
		filter.setDescription("DICOM, ProFace, Surface Models");
		File[] selectedFiles = UITools.openFileChooser(this, filter, lastf, null,
				null, true, true, false, false, true);
		
		// A null or empty result, as from a cancelled chooser, skips everything below.
		if (selectedFiles != null && selectedFiles.length > 0) {
			// Runs once per non-empty selection, before any file is sent on.
			this.setSaveSTL(null);
			
			File unzippedFolder = null;
			
			// A single .zip whose name contains CMFCase is extracted into a sibling folder named
			// CMFCase; for example /cases/X_CMFCase.zip unpacks to /cases/CMFCase. The top-level
			// regular files of that folder then replace the selection.
			if(selectedFiles.length == 1 && selectedFiles[0].getName().endsWith(".zip") && selectedFiles[0].getName().contains("CMFCase"))
			{
				// Only non-directories pass, so subfolders inside the archive never enter the
				// selection.
				FileFilter filterZip = new FileFilter()
				{
					@Override
					public boolean accept(File file) {
							if (!file.isDirectory())
								return true;
							return false;
						}
					};
					unzippedFolder = new File(selectedFiles[0].getParentFile().getAbsolutePath() + File.separator + "CMFCase");
					CloudEncryptAndZip cloudEncryptAndZip = new CloudEncryptAndZip();
					cloudEncryptAndZip.extractZip(selectedFiles[0].getAbsolutePath(), unzippedFolder.getAbsolutePath(), null);
					
					File[] filesInside = unzippedFolder.listFiles(filterZip);
					
					selectedFiles = filesInside;
			}
			
				// Single file: it goes by lowercase extension to the matching importer and
				// switches to the surface sub-module. Any other extension is treated as DICOM, and
				// the method returns right after.
				if(selectedFiles.length <= 1) {
					RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
					if (selectedFiles[0].getName().toLowerCase().endsWith(".pro")) {
						volumeImagingServices.onImportProFaceImage(selectedFiles[0], true);
						this.setSubModule(ResImg3D.L_SURFACE);
					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".stl")) {
						volumeImagingServices.onImportSTLFile(selectedFiles[0], null, null, true);
						this.setSubModule(ResImg3D.L_SURFACE);
						m_ActionController.fireReluObjectImportFinishedEvent();
					}  else if (selectedFiles[0].getName().toLowerCase().endsWith(".ply")) {
						volumeImagingServices.importPLYFile(selectedFiles[0], null, true);
						this.setSubModule(ResImg3D.L_SURFACE);
					} else if (selectedFiles[0].getName().toLowerCase().endsWith(".obj")) {
						volumeImagingServices.onImportOBJFile(selectedFiles[0], null, null, true, m_App.getCurrentPatient());
						this.setSubModule(ResImg3D.L_SURFACE);
					} else { // DICOM
						// Import an OBJ or ProFace overlay if the file sits in a CMF case folder
						// that has subgroup1_0 and subgroup1_1 folders
						importProfaceOverlayInCmfCase(selectedFiles[0]);
						
						// The CMF-case overlay check above runs first, so
						// m_ImportedProfaceOverlays is filled before the DICOM volume is imported.
						volumeImagingServices.onImportDicomImageMF(selectedFiles[0], true);
						m_ActionController.fireReluObjectImportFinishedEvent();
					}
					return;
				} else { // DICOM MF or SF Set && .Pro && .STL files (means there are import overlays)
					
					// check if the selection contains DICOM files
					boolean selectionContainDICOM = false;
					// number of DICOM files
					int numOfDcms = 0;
					// number of files to import in order
					int importOrderCnt = 0;
					// A file counts as DICOM if it ends in .dcm or has no dot at all. Example:
					// {a.pro, b.dcm, scan} gives numOfDcms 2 and importOrderCnt 3.
					for(int i = 0; i < selectedFiles.length; i++) {
						if(!selectedFiles[i].getName().toLowerCase().endsWith(".dcm") && selectedFiles[i].getName().toLowerCase().indexOf(".") >= 0){
							if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".stl")){
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".ply")){
								importOrderCnt++;
							}
							else if(selectedFiles[i].getName().toLowerCase().endsWith(".obj")){
								importOrderCnt++;
							}
						}
						else {
							selectionContainDICOM = true;
							importOrderCnt++;
							numOfDcms++;
						}
					}
					// For MF import, we override the default import loop sequence with PRO,STL,PLY,OBJ,(DCM), and fire the reluobject event
					if(selectionContainDICOM && numOfDcms == 1){
						
						// Sized from the counting loop, so each counted file gets one slot.
						int importOrder[] = new int[importOrderCnt];
						int index = 0;
						for(int i = 0; i < selectedFiles.length; i++){
							if (selectedFiles[i].getName().toLowerCase().endsWith(".pro")) {
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".stl")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".ply")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".obj")){
								importOrder[index] = i;
								index++;
							}
						}
						for(int i = 0; i < selectedFiles.length; i++){
							if(selectedFiles[i].getName().toLowerCase().endsWith(".dcm")){
								importOrder[index] = i;
								index++;
							}
						}
						
						Vector<CImage> additionalOverlays = new Vector<CImage>();
						
						int stlNumber = 0;
						String filename = null;
						// A fresh overlay list for this import, so overlays from earlier imports
						// are not carried over.
						m_ImportedProfaceOverlays = new ArrayList<CImage>();
						
						// PRO and OBJ files are imported with the show flag false and collected as
						// overlays, and OBJ models are also marked as mapped to CBCT. DCM indices
						// come last in importOrder, so both overlay kinds are collected before the
						// volume import and the relu-object event.
						for(int i = 0; i < importOrder.length; i++){
							filename = selectedFiles[importOrder[i]].getName();
							if (filename.toLowerCase().endsWith(".pro")) {
								CImage profaceOverlay = volumeImagingServices.onImportProFaceImage(selectedFiles[importOrder[i]], false);
								
								if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
									m_ImportedProfaceOverlays.add(profaceOverlay);
								}
							}
							else if (filename.toLowerCase().endsWith(".dcm")) {
								volumeImagingServices.onImportDicomImageMF(selectedFiles[importOrder[i]], true);
								m_ActionController.fireReluObjectImportFinishedEvent();
							}
							else if (filename.toLowerCase().endsWith(".obj")) {
								CImage objImage = volumeImagingServices.onImportOBJFile(selectedFiles[importOrder[i]], null, null, false, m_App.getCurrentPatient());
								if(objImage != null && m_ImportedProfaceOverlays != null) {
									ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
									m_ImportedProfaceOverlays.add(objImage);
								}
							}
							
						}
					} else if (!selectionContainDICOM || numOfDcms <= 1) {
						for(File f : selectedFiles) {
							RxLogWriter.LOG.debug("FILE:" + selectedFiles[0].getName());
							if (f.getName().toLowerCase().endsWith(".pro")) {
								volumeImagingServices.onImportProFaceImage(f, true);
							}
							else if (f.getName().toLowerCase().endsWith(".stl")) {
								// Don't handle any other file types
								volumeImagingServices.onImportSTLFile(f, null, null, true);
								// Once an STL is imported, the loop stops and later files in the
								// selection are not handled.
								break;
							}
							// there is no break here, so one MF dcm could be selected too.
							else if (f.getName().toLowerCase().endsWith(".dcm")) {
								volumeImagingServices.onImportDicomImageMF(selectedFiles[0], true);
							}
						}
						m_ActionController.fireReluObjectImportFinishedEvent();
						return;
					}

					else  { // SF DICOM set has been selected
						// Two or more DICOM files are treated as one single-frame set, extended by
						// parseDicomSFSet.
						File dcmSFSet[] = parseDicomSFSet(selectedFiles);
						onImportDicomImageSF(dcmSFSet);				
						m_ActionController.fireReluObjectImportFinishedEvent();
										
					} 
				
			}			
			
	
			// Removes the extracted CMFCase folder on the routes that reach this point; a failed
			// delete is only logged.
			try {
				if(unzippedFolder != null)
				{
					FileUtils.deleteDirectory(unzippedFolder);
				}
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Runs only when the DICOM file's folder holds both subgroup1_0 and subgroup1_1. It imports
	 * one overlay from that folder: an OBJ if there is one, otherwise a ProFace file.
	 */
	private void importProfaceOverlayInCmfCase(File selectedFile) {
		String path = selectedFile.getParent();
		java.nio.file.Path subgroup1_1_Path = Paths.get(path, "subgroup1_1");
		java.nio.file.Path subgroup1_0_Path = Paths.get(path, "subgroup1_0");
		
		if(Files.exists(subgroup1_0_Path) && Files.exists(subgroup1_1_Path))
		{
			File objFile = null, profaceFile = null;
			
			File folder;
			folder = new File(path);
			File[] listOfFiles = folder.listFiles();
			File f;
			
			// If several files match, the last one listed wins, and File.listFiles gives no fixed
			// order.
			for (int i = 0; i < listOfFiles.length; i++) {
				f = listOfFiles[i];
				if (f.isFile() && f.getName().toLowerCase().endsWith(".pro")) {
					profaceFile = f;
				} else if (f.isFile() && f.getName().toLowerCase().endsWith(".obj")) {
					objFile = f;
				}
			}
			
			// Reset even when no overlay file is found, so it ends empty in that case.
			m_ImportedProfaceOverlays = new ArrayList<CImage>();
			
			if(objFile != null) {
				CImage objImage = volumeImagingServices.onImportOBJFile(objFile, null, null, false, m_App.getCurrentPatient());
				if(objImage != null && m_ImportedProfaceOverlays != null) {
					ImportTools.markProfaceModelMappedToCBCT(objImage, m_ImagingProxy);
					m_ImportedProfaceOverlays.add(objImage);
				}
			} else if (profaceFile != null)
			{
				CImage profaceOverlay = volumeImagingServices.onImportProFaceImage(profaceFile, false);
				
				if(profaceOverlay != null && m_ImportedProfaceOverlays != null) {
					m_ImportedProfaceOverlays.add(profaceOverlay);
				}
			}
		}
	}

	
	/**
	 * Copies the selection and then looks for a companion XML next to the last file. For a last
	 * file scan_0042.dcm the prefix is scan, so scan_view.xml in the same folder is appended if it
	 * exists. An empty selection returns an empty array.
	 */
	private File[] parseDicomSFSet(File[] selectedFiles) {
			
		String name=null, prefix=null; 
		File file=null;
		
		Vector<File> setVec = new Vector<File>();
		
		for (int i=0; i<selectedFiles.length; i++)
		{
			file = selectedFiles[i];
			setVec.add(file);
		}
		
		if (file != null)
		{
			name = file.getName();
			if (name.contains("_"))
			{
				// lastIndexOf keeps earlier underscores: a_b_01.dcm gives prefix a_b.
				prefix = name.substring(0, name.lastIndexOf("_"));				
				File xmlFile = new File(file.getParent()+FileTools.getFileSeparator()+prefix+"_view.xml");
				if (xmlFile.exists() && !setVec.isEmpty()) setVec.add(xmlFile);
			}
		}
		
		// now build up the Array
		File[] dcmSFSet = new File[setVec.size()];
		int i=0;
		for (File f : setVec)
		{
			dcmSFSet[i] = f;
			i++;
		}
				
		return dcmSFSet;
	}
	
	/**
	 * Null-safe: a null image gives null instead of throwing.
	 */
	private LinkedList<ImageParam> getParamsFrom(CImage image) {
		return (image == null) ? null : image.getImageParams();
	}

	/**
	 * With addToViewAfterInit set, the current image is hidden and the imported model shown.
	 * Otherwise an ImageInfo built from the model's info is handed to
	 * addFirstNoDuplicates_m_CTImages, and the list is refreshed without resetting the current
	 * image. Both routes then update the case list, and any exception there is logged, not thrown.
	 */
	public void onModelImportFinished(CImage importedModel, boolean addToViewAfterInit) {
		if (addToViewAfterInit) {
			volumeImagingServices.setCImage(null, false); //hide previous
			volumeImagingServices.setCImage(importedModel, true);
		} 
		else  {
			if (importedModel != null) {
				ImageInfo imageInfo = new ImageInfo(importedModel.getImageInfo());
				if(m_CTImages == null){
					m_CTImages = new LinkedList<ImageInfo>();
				}
				addFirstNoDuplicates_m_CTImages(imageInfo);
				
				boolean resetCurrentImage = false;
				setImageList(m_CTImages, true, resetCurrentImage);
			}
		}
		
		try {
			CDecodedImage cdimage = new CDecodedImage(importedModel);
			volumeImagingServices.updateFileModuleCaseList(cdimage);
		}
		catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Reads the image through the service with the second argument set to false.
	 */
	public CImage readImageDataForStitching(ImageInfo info) {
		return volumeImagingServices.readImageFromDB(info, false);
	}
	
	/**
	 * attempt to read a superimposed subimage from database
	 * @param imageId
	 * @return true on success, false otherwise
	 */
	public boolean readSubImageFromDB(final int imageId) {
		
		// Stays false unless an image of type 5 with raw data is opened in slot 1. A null proxy or
		// a null list also returns false.
		boolean success = false;
		
		CImage im = null;
		
		if (m_ImagingProxy != null && m_CTImages != null) {
			
			ImageInfo info = null;
			
			for (ImageInfo i : m_CTImages) {
				if (i.getImageID() == imageId) {
					info = i;
					break;
				}
			}
			
			// An id not found in m_CTImages is removed from the current superimpose group instead
			// of being read.
			if (info != null)
			{
				if (m_ProgressMonitor == null) {
					m_ProgressMonitor = new ProgressMonitor (null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
				}
				// Zero delays make the dialog show at once rather than after Swing's default wait.
				m_ProgressMonitor.setMillisToDecideToPopup(0);
				m_ProgressMonitor.setMillisToPopup(0);
				m_ProgressMonitor.setProgress(1);

				final ImageInfo imageInfo = info;
				try
				{
					// The poller starts before the blocking getCImage call so that the dialog
					// moves on while the server works.
					startImageProgress(imageInfo);
	            	im = m_ImagingProxy.getCImage(imageInfo, true, false);
	            	
	            	// only image type 5 is handled here
	            	if(im != null && im.getImageType() == 5)
	                {
	                	// After decompression the raw frames are used, and the array image is
	                	// cleared before the logging and display below.
	                	volumeImagingServices.decompressImageIfNeeded(im);
						RawImage ri = im.getRawImage();
						if (ri != null) {
							im.setArrImage(null);
							RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length
									+ ":framel:" + ri.getData16()[0].length 
									+ ":header frames:" + ri.getNumFrames() 
									+ ":header framel:" + ri.getWidth()*ri.getHeight());

							m_ProgressMonitor.setProgress(90);
							m_ImageController.setCImage(im, 1);
							// Ratio of the sub-image's pixel size to the base image's in slot 0.
							// For 0.2 mm against 0.4 mm the scale is 0.5, and slot 1 is rescaled
							// by 0.5 to match; equal sizes skip the rescale.
							double scale = im.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();
							if (scale != 1.0)
							{
								m_ImageController.scaleData(scale, 1);
							}
							m_ImageController.openImage(1);
							m_ProgressMonitor.close();
							success = true;
						}
					}
				} catch (Throwable e) {
					RxLogWriter.LOG.debug("Img3DModule:readImageFromDB:" + e);
					for (StackTraceElement ste : e.getStackTrace()) {
						RxLogWriter.LOG.debug(ste);
						if (m_ProgressMonitor != null) {
							m_ProgressMonitor.close();
						}
					}
					JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED+"\n"+e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				}
			} else {
				m_ImageController.removeImageFromCurrentSuperimposeGroup(imageId);
			}
		}
		
		// This final close covers every route, including an unknown id and the non-type-5 case.
		if (m_ProgressMonitor != null) {
			m_ProgressMonitor.close();
		}
		
		return success;
	}

	/**
	 * Polls the server every 100 ms and maps its progress steps to dialog values: 0→5, 10→10,
	 * 20→15, 30→40, 40→50, 50→60. At 60 it sets 70 and ends; any other value ends the thread too.
	 * While the monitor is null the thread only sleeps.
	 */
	public void startImageProgress(final ImageInfo imageInfo)
	{
		Thread progressthread = new Thread("ImageProgressUpdaterThread "+RxTimeTools.getDateTimeString())
		{
			@Override
			public void run()
			{
				int server_progress;
				while (true)
				{
					if (m_ProgressMonitor != null)
					{
						// A failed remote query leaves -1, which falls to the default branch and
						// stops polling.
						server_progress = -1;
						try
						{
							server_progress = m_ImagingProxy.getCImageProgress(imageInfo.getImageID());
						} catch (RemoteException e)
						{
						} catch (Exception e) {}
						switch (server_progress)
						{
							case 0:
								m_ProgressMonitor.setProgress(5);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
								break;
							case 10:
								m_ProgressMonitor.setProgress(10);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
								break;
							case 20:
								m_ProgressMonitor.setProgress(15);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
								break;
							case 30:
								m_ProgressMonitor.setProgress(40);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
								break;
							case 40:
								m_ProgressMonitor.setProgress(50);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
								break;
							case 50:
								m_ProgressMonitor.setProgress(60);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
								break;
							case 60:
								m_ProgressMonitor.setProgress(70);
								m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
								return;
							default:
								return;
						}
					}
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
					}
				}
			}
		};
		progressthread.start();
	}
	
	@Override
	public void imagesLoaded(ImgContext imgContext) {
	
		// Ignored while the service is already adding images.
		if(volumeImagingServices.isAddingImages()){
			return;
		}
		
		ArrayList<CDecodedImage> ctimages = imgContext.getImages(99);
		
		if (ctimages != null && !ctimages.isEmpty()) {
			//check if we have images already
			if (m_CTImages == null || m_CTImages.isEmpty()) {
				RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got volumes images from 2d module:" + ctimages.size());
				m_LastSeenPatient = ctimages.get(0).getImageInfo().getPatientID();
				if (m_CPatient != null && m_CPatient.getPersonID() == m_LastSeenPatient) {
					m_NeedToLoadImages = false;
					updateImageList(ctimages); 	
				}else{
					m_NeedToLoadImages = true;
				}
			} else { //images already read from database, check if have new images
				// Looks for any incoming id not in m_CTImages. One miss is enough for a full list
				// refresh without resetting the current image. Example: known {3,7}, incoming
				// {7,9} means 9 is missing, so the list is refreshed.
				boolean newCT = false;
				CDecodedImage cdimage = null;
				for (int i=0; i<ctimages.size(); i++) {
					boolean found = false;
					cdimage = ctimages.get(i);
					for (ImageInfo ii : m_CTImages) {
						if (ii.getImageID() == cdimage.getImageID()) {
							found = true;
							break;
						}
					}
					if (!found) {
						newCT = true;
						break;
					}
				}
				if (newCT) {
					RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:got image that is not in the list, updating image list...");
					boolean resetCurrentImage = false;
					volumeImagingServices.updateImageList(resetCurrentImage);
				}
				else {
					RxLogWriter.LOG.debug("Img3DModule:imagesLoaded:image list matches with existing, do nothing...");
				}
			}
		}
		
	}
 
  

    public Frame getAppFrame() {
        return m_App.getMainFrame();
    }

    public void addModuleChangeListener(ModuleChangeListener mcl) {

        // The raw list mixes class objects with listener instances; because equals is checked
        // against every entry, adding the same listener twice is ignored.
        Object[] listeners = m_EventListeners.getListenerList();

        for (Object listenerObj : listeners) {
            if (listenerObj.equals(mcl)) {
                RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        // add as new listener
        m_EventListeners.add(ModuleChangeListener.class, mcl);
    }

    public void removeModuleChangeListener(ActionModeChangeListener mcl) {
        m_EventListeners.remove(ActionModeChangeListener.class, mcl);
    }

    protected void fireModuleChangeEvent(int moduleIdx, String currentModuleKey, String previousModuleKey) {
        try {
            // One event object is shared by every listener notified below.
            ModuleChangeEvent mce = new ModuleChangeEvent(this, moduleIdx, currentModuleKey, previousModuleKey);
            Object[] listeners = m_EventListeners.getListenerList();
            ModuleChangeListener mcl = null;
            int fireLast = -1;

            // Each listener occupies two elements - the first is the
            // listener class and the second is the listener instance.
            // The listener of the current module is notified last.

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // Walking backwards in steps of two visits each class entry, and the listener
                // instance sits at i + 1.
                if (listeners[i] == ModuleChangeListener.class) {
                    mcl = ((ModuleChangeListener) listeners[i + 1]);

                    {
                        // A listener whose key matches the new module is deferred; if several
                        // match, each match overwrites fireLast, so only the lowest index, the
                        // earliest added, is notified.
                        if (mcl.getUIKey().equals(currentModuleKey)) {
                            fireLast = i + 1;
                        } else {
                            mcl.moduleChangePerformed(mce);
                        }
                    }
                }
            }
            // fireLast stays -1 when no listener's key matched, so nothing extra is fired.
            if (fireLast >= 0 && listeners.length > fireLast) {
                ModuleChangeListener mcl_last = ((ModuleChangeListener) listeners[fireLast]);
                mcl_last.moduleChangePerformed(mce);
            }

        } catch (Throwable t) {
            RxLogWriter.LOG.catching(t);
        }
    }

  

    public Dimension getMaxSize() {
        if (getParent() != null) {
            // Component.getSize returns a new Dimension, so subtracting from p does not change the
            // parent.
            Dimension p = getParent().getSize();
            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + p + ":" + getSize());

            // Example: a 1000x800 parent with a 40 px toolbar, a 20 px buffer panel and a 200 px
            // tool panel gives 800x740.
            p.height -= m_ToolBarPanel.getHeight();
            p.height -= buffer_panel_sur.getHeight();

            p.width -= m_ToolPanel.getWidth();

            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + p + ":" + getSize());
            return p;
        } else {
            // With no parent yet, the frame's content pane is measured instead; in this branch the
            // width is not reduced for the tool panel.
            Dimension appsize = ((RootPaneContainer) m_App.getMainFrame()).getContentPane().getSize();
            Dimension modulesize = new Dimension(appsize);
            modulesize.height -= 38;
            modulesize.height -= buffer_panel_sur.getHeight();
            return modulesize;
        }
    }
    public RayTracingPanel getRayTracingPanel() {
        // instanceof is false for null as well, so callers get null whenever the renderer is
        // missing or of another type.
        if (m_RendererPanel instanceof RendererPanelRT) {
            RendererPanelRT render = (RendererPanelRT) m_RendererPanel;
            return render.getRayTracingPanel();
        }
        return null;
    }

    @Override
    public String isBusyOnBackground() {
        // A non-null message blocks the caller while segmentation runs; otherwise any jaw tracking
        // is stopped as a side effect and null reports that the module is idle.
        if (m_SegmentationController != null) {
            if (m_SegmentationController.isSegmenting()) {
                RxLogWriter.LOG.debug("isBusyOnBackground(): jaw segmentation is on");
                return "Jaw segmentation still in progress. Please wait few moments and try again.";
            }
            if (m_JawTrackingController.isTracking()) {
                m_JawTrackingController.stopTracking();
            }
        }
        return null;
    }

     


    private void closeProgressMonitor() {
        // Off the event thread the call is re-posted to the EDT and returns right away, so the
        // caller never waits for the close.
        if (!SwingUtilities.isEventDispatchThread()) {
            RxLogWriter.LOG.debug("Closing progress monitor was requested outside EDT, passing method call to EDT...");
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    closeProgressMonitor();
                }
            });
            return;
        }
        RxLogWriter.LOG.debug("Closing progress monitor on EDT...");
        if (m_ProgressMonitor != null) {
            // Errors from closing are only logged, and the monitor field keeps its reference
            // afterwards.
            try {
                m_ProgressMonitor.close();
            } catch (Exception ex) {
                RxLogWriter.LOG.debug(ex.toString());
            }
            RxLogWriter.LOG.debug("...closed");
        } else {
            RxLogWriter.LOG.debug("...progress monitor was null");
        }

    }

    public JawTrackingController getJawTrackingModel() {
        return m_JawTrackingController;
    }

    public JawSegmentationController getSegmentationContainer() {
        return m_SegmentationController;
    }

    public SurgeryUI getSurgeryUI() {
        return m_SurgeryUI;
    }

    /**
     * Return the {@link SimpleIntegerProperty} associated with the currently selected submodule. Changes in
     * this property indicate a submodule switch in Img3DModule.
     *
     * @return selected submodule property
     */
    @Override
    public SimpleIntegerProperty selectedSubModuleProperty() {
        return m_selectedSubmoduleProperty;
    }

    private void showCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), true);
    }

    private void hideCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), false);
    }

    /**
     * Shows or hides the given SubModule.
     *
     * @param subModule submodule that will be shown or hidden
     * @param show if true, the submodule will be shown, if false hidden
     */
    private void showSubModuleOnSwingEDT(AbstractUI subModule, boolean show) {
        if (subModule == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // The lambda captures subModule and show, so the same request runs again on the EDT.
            SwingUtilities.invokeLater(() -> showSubModuleOnSwingEDT(subModule, show));
            return;
        }

        if (show) {
            subModule.showSubmodule();
        } else {
            // Any popup is closed before the submodule hides, so none is left open over a hidden
            // view.
            closePopup(); // in case it was not closed before
            subModule.hideSubmodule();
        }

        // resizing is requested because dimensions of the
        // submodule may have changed
        if (m_App instanceof IParentContainer) {
            ((IParentContainer) m_App).requestResize();
        }
    }

    /**
     * Gets the {@link AbstractUI} that is equivalent to the currently selected submodule index.
     *
     * @return the currently active subModule
     */
    public AbstractUI getCurrentUI() {
        return m_currentUIProperty.get();
    }

    private void setCurrentUI(AbstractUI uiModule) {
        // Rejecting null here keeps every later getCurrentUI call after the first assignment
        // non-null.
        if (uiModule == null) {
            throw new NullPointerException("Attempt to set current UI to null");
        }
        m_currentUIProperty.set(uiModule);
    }



    @Override
    public Task<Void> getOnLeaveModuleTask() {
        // only SurfaceScanUI is asked for an on-leave task
        if (m_currentUIProperty.get() instanceof SurfaceScanUI) {
            return ((SurfaceScanUI) m_currentUIProperty.get()).getOnLeaveModuleTask();
        }
        return null;
    }

    public void runOnLeaveModuleTasks(AbstractUI uiModule) {
        if (uiModule instanceof IModuleLifeCycle) {
            // Only submodules that implement IModuleLifeCycle and return a task get a worker; a
            // null task means there is nothing to do on leave.
            Task<Void> task = ((IModuleLifeCycle) uiModule).getOnLeaveModuleTask();
            if (task != null) {
                // The application frame is passed for both frame arguments, and start launches the
                // task in the worker.
                SubModuleChangeWorker smcw = new SubModuleChangeWorker(getAppFrame(), getAppFrame(), task, null);
                smcw.start();
            }
        }
    }

    public void registerCommands() {
        // Each command clicks its button only when the button exists and is enabled, so a disabled
        // toolbar button also disables the command; doClick then runs the button's own action
        // listeners.
        RxCommandExecutor.register(RxCommandKey.Module3D.IMPORT, new RxSwingCommand(() -> {
            if (m_ButtonImport != null && m_ButtonImport.isEnabled()) {
                m_ButtonImport.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_3D, new RxSwingCommand(() -> {
            if (m_ButtonCaptureCBCT != null && m_ButtonCaptureCBCT.isEnabled()) {
                m_ButtonCaptureCBCT.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_IMPRESSION, new RxSwingCommand(() -> {
            if (m_ButtonCaptureImpression != null && m_ButtonCaptureImpression.isEnabled()) {
                m_ButtonCaptureImpression.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.ARTEFACT_REMOVAL, new RxSwingCommand(() -> {
            if (m_ButtonEliminateArtifacts != null && m_ButtonEliminateArtifacts.isEnabled()) {
                m_ButtonEliminateArtifacts.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.STICH_3D, new RxSwingCommand(() -> {
            if (m_ButtonStitch != null && m_ButtonStitch.isEnabled()) {
                m_ButtonStitch.doClick();
            }
        }));



    }

    @Override
    public I3DImagingServices getVolumeImagingServices() {
        return this.volumeImagingServices;
    }

    @Override
    public boolean setSelectedWithImage(int imageID) {
        // Only the ID is filled in; the imaging service resolves the image from that ID.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageID(imageID);
        return volumeImagingServices.setSelectedWithImage(imageInfo);

    }

    public boolean addFirstNoDuplicates_m_CTImages(ImageInfo image) {
        if (image != null && m_CTImages != null) {
            // Duplicates are found by image ID with a linear scan, so each insert costs O(n).
            for (ImageInfo oneLoopImage : m_CTImages) {
                if (oneLoopImage.getImageID() == image.getImageID()) {
                    RxLogWriter.LOG.debug("image = " + image.getImageID() + " already in list, don't add it");
                    return false;
                }
            }
            // New images go to the front, so the list runs from newest to oldest insert.
            m_CTImages.addFirst(image);
            return true;
        } else {
            RxLogWriter.LOG.debug("nothing done image=" + (image == null ? "null" : image.getImageID()));
            return false;
        }
    }

    public void setSaveSTL(CImage m_saveSTL) {
        this.m_saveSTL = m_saveSTL;
    }

    /**
     * Used for sorting CDecodeImages by series instance UID so that our data set points don't go nuts
     *
     */
    protected class CDecodedImageSeriesComparator implements Comparator {

        protected boolean m_bSortAsc;

        public CDecodedImageSeriesComparator(boolean bSortAsc) {
            this.m_bSortAsc = bSortAsc;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Pairs that are not both CDecodedImage compare as equal, because this is a raw
            // Comparator.
            if ((o1 instanceof CDecodedImage) && (o2 instanceof CDecodedImage)) {
                CDecodedImage cdimage1 = (CDecodedImage) o1;
                CDecodedImage cdimage2 = (CDecodedImage) o2;

                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

                int result = 0;
                // If either string attribute 16 is null, the pair counts as equal and keeps no
                // fixed position relative to the other.
                if (seriesUID_1 != null && seriesUID_2 != null) {
                    result = seriesUID_1.compareTo(seriesUID_2);
                }

                // Negating the result reverses the order; sortAndTrimBySeries passes false, so it
                // sorts descending.
                if (!m_bSortAsc) {
                    result = -result;
                }

                return result;
            }
            return 0;
        }

    }

    /**
     * Filters the ImageList to include only images in the same series. Returns the series UID string.
     *
     * @param cdimages images to sort and filter in place
     * @return the series instance UID that was kept
     */
    private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {
        String seriesInstanceUID = null;
        boolean bSortAsc = false;

        // An empty list throws at getFirst below, so callers must pass at least one image.
        Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc)); // sorts list in place

        // Now get the series instance UID of the first CDecodedImage
        seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(16);

        // if it is null, take the first non-null one from the list
        if (seriesInstanceUID == null) {
            // Runs only when the first image has no attribute; it picks the first non-null value
            // in sorted order.
            Iterator it = cdimages.iterator();
            while (it.hasNext()) {
                CDecodedImage cdimage = (CDecodedImage) it.next();
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {
                    break;
                }
            }
        }

        // Each pass removes at most one mismatched image and then restarts the scan, because
        // removing through the list during iteration would break the iterator; the whole loop is
        // O(n²).
        boolean done = false;
        while (!done) {
            CDecodedImage cdimageToBeRemoved = null;
            Iterator it = cdimages.iterator();
            while (it.hasNext()) {
                CDecodedImage cdimage = (CDecodedImage) it.next();
                String sUID = cdimage.getCImage().getStringAttrib(16);
                // If no image had the attribute, seriesInstanceUID stays null and every image is
                // removed, leaving an empty list and a null return.
                if (seriesInstanceUID == null || (!seriesInstanceUID.equals(sUID))) {
                    cdimageToBeRemoved = cdimage;
                    break;
                }
            }
            if (cdimageToBeRemoved != null) {
                cdimages.remove(cdimageToBeRemoved);
            } else {
                done = true;
            }
        }

        // Example: attributes [B, A, B] sort descending to [B, B, A], B is kept, A is removed and
        // B is returned.
        return seriesInstanceUID;
    }

    public void setReadingImage(boolean m_ReadingImage) {
        this.m_ReadingImage = m_ReadingImage;
    }

    public void setRetreavingImage(boolean m_RetreavingImage) {
        this.m_RetreavingImage = m_RetreavingImage;
    }

} // End of class.
