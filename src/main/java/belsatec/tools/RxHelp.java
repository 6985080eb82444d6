/*
 * Manages context help by starting an external reader application on a manual document at a
 * location chosen by an integer GUI id. initialize reads the manual configuration for the current
 * language through the base proxy, then enables or disables help buttons through RxDialog.
 * launchHelp must come after initialize. It sets m_launching and starts a background thread that
 * downloads any missing document and resource files into the temp folder and checks that the
 * reader and document exist. That thread then calls showHelp, which builds the command with the
 * manual's doc id for that GUI id. All state is static and shared, and user messages are posted to
 * the Swing event thread.
 */
package belsatec.tools;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.Manual;

/**
 * Provides access for on-line help functionality.<br>
 * Works with modules and few dialogs.<br>
 * Dialog-constants defined here should start with "DLG"-word.
 * 
 */
public class RxHelp {
    
    // Not configured
    public static final int UNDEFINED = 0;
    
    // Common dialogs...
    public static final int DLG_DICOM_AE_SELECTION = 10;
    /**
     * These values are the guiId keys passed to Manual.getDocId. Help is shown for an id only when
     * the manual has a doc id configured for it.
     */
    public static final int DLG_DICOM_AE_EDIT = 11;
    public static final int DLG_COLOR_CHOOSER = 20;
    public static final int DLG_QUICK_COLOR_CHOOSER = 21;
    public static final int DLG_IMPORT_DICOMDIR = 30;
    public static final int DLG_EXPORT_DICOMDIR = 31;
    public static final int DLG_EXPORT = 32;
    public static final int DLG_PRINT_SETUP = 40;
    
    // Patients module and dialogs
    public static final int PATIENTS_MODULE = 100;
    /**
     * Each module uses one block of a hundred: the module id sits at the round hundred and its
     * dialogs, tables and tabs above it, e.g. 100 for patients and 101 to 140 for its parts.
     */
    public static final int PATIENTS_DLG_PATIENT_ID_CONFLICT = 101;
    public static final int PATIENTS_DLG_PATIENT_NAME_CONFLICT = 102;
    public static final int PATIENTS_DLG_PATIENT_SELECTION = 103;
    public static final int PATIENTS_ALL_PATS_TABLE = 110;
    public static final int PATIENTS_DLG_ACCESS_REASON = 111;
    public static final int PATIENTS_DLG_VIEW_ASSIGNMENTS = 112;
    public static final int PATIENTS_DLG_ASSIGN = 113;
    public static final int PATIENTS_DICOM_WL = 120;
    public static final int PATIENTS_DICOM_Q_R = 130;
    public static final int PATIENTS_DLG_DICOM_Q_R_STUDY = 131;
    public static final int PATIENTS_FIND_BY_IMAGE = 140;
    
    // Files module and dialogs
    public static final int FILES_MODULE = 200;
    public static final int FILES_DEMOGRAPHICS_GENERAL = 210;
    public static final int FILES_DEMOGRAPHICS_ADDITIONAL = 211;
    
    // DR module and dialogs
    public static final int DR_MODULE = 300;
    public static final int DR_IMAGING_MODULE = 301;
    public static final int DR_MDH = 310;
    public static final int DR_CLINICAL_RECORD = 320;
    
    // 2D Images module and dialogs
    public static final int IMG_2D_MODULE = 400;
    public static final int IMG_2D_DLG_EDIT_TEMPLATE = 410;
    public static final int IMG_2D_DLG_IMG_PROPERTIES = 411;
    public static final int IMG_2D_DLG_TWAIN_PROPERTIES = 412;
    public static final int IMG_2D_DLG_CAPTURE = 420;
    public static final int IMG_2D_DLG_CAPTURE_INTRA = 421;
    public static final int IMG_2D_DLG_CAPTURE_PSP = 422;
    public static final int IMG_2D_PRINT_EDITOR = 430;
    public static final int IMG_2D_DLG_PRINT_EDITOR_PAGE_SETUP = 431;
    public static final int IMG_2D_PRINT_DICOM = 432;
    
    // 3D Images module and dialogs
    public static final int IMG_3D_MODULE = 500;
    public static final int IMG_3D_DLG_CBCT_CAPTURE = 510;
    public static final int IMG_3D_DLG_STITCH = 511;
    public static final int IMG_3D_DLG_IMG_PROPERTIES = 520;
    public static final int IMG_3D_DLG_EXPORT = 521;
    public static final int IMG_3D_DLG_PROMODEL = 522;
    public static final int IMG_3D_TAB_VOLUMES = 530;
    public static final int IMG_3D_TAB_EXPLORER = 540;
    public static final int IMG_3D_TAB_PAN = 550;
    public static final int IMG_3D_TAB_CROSS_SECTION = 560;
    public static final int IMG_3D_TAB_IMPLANT = 570;
    public static final int IMG_3D_DLG_IMPLANT_LIB = 571;
    public static final int IMG_3D_DLG_IMPLANT_LIST = 572;
    public static final int IMG_3D_DLG_IMPLANT_PROPERTIES = 573;
    public static final int IMG_3D_TAB_TMJ = 580;
    public static final int IMG_3D_TAB_SURFACE_SCAN = 590;
    
    // Clinic module and dialogs
    public static final int CLINIC_MODULE = 600;
    public static final int CLINIC_OVERVIEW = 610;
    public static final int CLINIC_DLG_FIND = 611;
    public static final int CLINIC_DLG_GROUPS = 612;
    public static final int CLINIC_MONITORING = 620;
    public static final int CLINIC_LOG = 630;
    public static final int CLINIC_SUMMARY = 640;
    public static final int CLINIC_DLG_EVENT_LOG = 641;
    public static final int CLINIC_INFO = 650;    
   
    // Report module and dialogs
    public static final int REPORT_MODULE = 700;
    public static final int REPORT_GENERATION = 710;
    public static final int REPORT_DLG_EDIT_REPORTS = 711;
    public static final int REPORT_DLG_EXPORT_TABLE = 712;
    public static final int REPORT_IMAGE_VIEW = 720;
    public static final int REPORT_ERGO_VIEW = 730;
    
    // Login module and dialogs
    public static final int LOGIN_MODULE = 800;
    
    // Admin module and dialogs
    public static final int ADMIN_MODULE = 900;
    public static final int ADMIN_RESOURCE_GROUPS = 910;
    public static final int ADMIN_DLG_EDIT_GROUP = 911;
    public static final int ADMIN_RESOURCE_USERS = 912;
    public static final int ADMIN_DLG_EDIT_USER = 913;
    public static final int ADMIN_DEVICE_ALERTS = 920;
    public static final int ADMIN_DLG_CONFIG_DEVICE_ALERTS = 921;
    public static final int ADMIN_USER_ALERTS = 922;
    public static final int ADMIN_DR_MATERIALS = 930;
    public static final int ADMIN_DR_DLG_EDIT_MATERIALS = 931;
    public static final int ADMIN_IMG_TEMPLATES = 940;
    public static final int ADMIN_IMG_DICOM = 941;
    public static final int ADMIN_LOCAL_SETTINGS = 950;
    public static final int ADMIN_DLG_LAUNCH_TARGET = 951;
    public static final int ADMIN_TALTALOR_IOT = 960;
    
    public static final int DLG_CHANGE_PASSWORD = 990;
    
    // Uncategorized modules
    public static final int SCHED_MODULE = 1000;
    public static final int SMILE_MODULE = 1100;
    public static final int MODEL_ANALYSER_MODULE = 1200;
    public static final int CAD_CAM_MODULE = 1300;
    
      // Help document file downloaded in client if not found
    private static final String DOC_DOWNLOAD_PATH = FileTools.getTempDir();
    
    /**
     * Set by initialize and used by the download and launch steps.
     */
    private static IBaseProxy    m_baseProxy = null;
    private static Frame         m_parent = null;
    /**
     * May be replaced by downloadMissingFiles with the same value under the temp folder when the
     * configured path does not exist.
     */
    private static String        m_appPath;
    /**
     * Space-separated argument template; showHelp appends the doc id to its last word.
     */
    private static String        m_appArgs;
    /**
     * Set by downloadMissingFiles to the client copy or downloaded copy of the manual document.
     */
    private static String        m_docPath;
    private static Manual        m_manual = null;
    /**
     * True from a launchHelp call until its background thread ends, so repeated clicks are ignored
     * meanwhile.
     */
    private static boolean       m_launching = false;
    private static boolean       m_helpEnabled = false;
    /**
     * The last reader process started; showHelp destroys it before starting another.
     */
    private static Process       m_process = null;
    
    
    private RxHelp() {
    }


    /**
     * Initializes the on-line help function with base proxy for db access and parent for error dialogs.<br>
     * After successfull initialization the on-line help contents may be launched with
     * static method: RxHelp.launchHelp(moduleId) and configured dialogs can provide
     * help button with their constructors. see RxDialog.<br>
     * @param baseProxy base proxy for db access
     * @param parent parent frame for error dialogs
     */
    public static boolean initialize(IBaseProxy baseProxy, Frame parent) {
        // The proxy and parent are stored even when reading the manual fails below.
        m_baseProxy = baseProxy;
        m_parent = parent;

        // Read data from database.
        // If there are any exceptions, then manual support will be disabled.
        try {
            // Any exception is only logged. On a first call m_manual stays null; on a later
            // failing call the previous manual is kept.
            m_manual = m_baseProxy.getManual(RxRes.getLanguage());
            if (m_manual != null) {
                m_appPath = m_manual.getAppPath();
                m_appArgs = m_manual.getAppArgs();
            }
        } catch (Exception ex) {
            // This is OK if nothing is configured    
            RxLogWriter.LOG.info("RxHelp: initialize: " + ex);
        }
        // Help is enabled exactly when a manual object exists.
        m_helpEnabled = false;
        if (m_manual != null) {
            m_helpEnabled = true;
        }
        
        // Dialogs read this flag to decide whether to offer a help button.
        RxDialog.setHelpEnabled(m_helpEnabled);
        return m_helpEnabled;
    }


    /**
     * Returns true after succesfull initialization i.e. initialize is called and manual
     * documentation and desktop application properly configured in settings db.<br>
     * False otherwise.
     * @return true/false
     */
    public static boolean isEnabled() {
        return m_helpEnabled;
    }
    

    /**
     * Returns true if given helpCode has actual docid-string configured in the manual
     * table in the db.<br>
     * @param guiId 
     * @return true/false
     */
    public static boolean isHelpCodeConfigured(int guiId) {
        // Returns false before initialize has produced a manual, and when the manual has no doc id
        // for guiId.
        boolean configured = false;
        if (m_manual != null) {
            String code = m_manual.getDocId(guiId);
            if (code != null) {
                configured = true;
            }
        }
        return configured;
    }


    /**
     * Tells if given file is found from given path.
     * @param path given full path of the file
     * @return true if found.
     */
    private static boolean isFileFound(String path) {        
        // A null path gives false. Only existence is checked, so a directory also counts as found.
        boolean found = false;
        if (path != null) {
            File file = new File(path);
            found = file.exists();
        }
        return found;
    }
    

    /**
     * Check if either main document or external data files are found from 
     * module folder or download-folder. If not then download those from server.<br>
     * The file paths in client are stored to * m_docPath and for external files
     * DOC_DOWNLOAD_PATH constant is used in launching desktop application.
     * @return true if main document file found or downloaded successfully.
     */
    private static boolean downloadMissingFiles() {
        // Runs in order: find the document under the server base path on the client, then in the
        // temp folder, otherwise download it to the temp folder. Next, download every listed
        // external file not yet in the temp folder in one call. Finally, fall back to a
        // temp-folder copy of the reader application. Any exception from these steps makes the
        // result false; a failure to list external files is only logged.
        boolean success = false;
        try {
            boolean docMissing = true;
            
            // Check if the manual file is found in client under the server base path
            String serverPath = m_manual.getServerBasePath();
            String docFileName = m_manual.getDocFilename();
            // The server base path and file name are joined directly, so the base path must end
            // with a separator.
            String docPath = serverPath + docFileName;
            File doc = RxTools.findClientFile(docPath);
            if (doc == null) {
                // Else check if manual is found from temp-folder 
                docPath = DOC_DOWNLOAD_PATH + docFileName;
                doc = RxTools.findClientFile(docPath);
            } 
            if (doc != null) {
                // main file is found in client
                m_docPath = doc.getAbsolutePath();
                docMissing = false;
            }
            
            if (docMissing) {
                // Not found from client -> fetch from server
                String targetDoc = DOC_DOWNLOAD_PATH + docFileName;
                // The path returned by the download becomes the document path that showHelp passes
                // to the reader.
                m_docPath = ExportTools.downloadFile(m_baseProxy, serverPath, docFileName, targetDoc);
                RxLogWriter.LOG.info("Manual document downloaded succesfully from server: " + m_docPath);
            }
            
            // Check if external resource files are downloaded to pdf-helper app...
            // External resource files are for example like image backgrounds.
            LinkedList<String> externalFiles = null;
            try {
                externalFiles = m_baseProxy.getManualFileNames();                
            } catch (Exception ex) {
                RxLogWriter.LOG.info("RxHelp: No external files found in server");
            }
            if (externalFiles != null) {
                LinkedList<String> filesToDownload = new LinkedList<>();
                for (String extFile : externalFiles) {
                    if (!isFileFound(DOC_DOWNLOAD_PATH + extFile)) {
                        RxLogWriter.LOG.debug("Downloading external file: " + extFile);
                        filesToDownload.add(extFile);
                    }
                }
                if (filesToDownload.size() > 0) {
                    // External files always come from this fixed server folder and are saved
                    // beside the document in the temp folder.
                    ExportTools.downloadFilesFromServerFolder(m_baseProxy, "tools/manuals/", filesToDownload, DOC_DOWNLOAD_PATH);
                    RxLogWriter.LOG.info("External manual-files downloaded succesfully from server");
                }
            }
            
            // Check also if application is not found from module location  -> use temp-folder instead
            if (!isFileFound(m_appPath)) {                
                // If neither path exists, m_appPath is left unchanged and the launch thread then
                // reports that the reader is not configured.
                String downloadPath = DOC_DOWNLOAD_PATH + m_appPath;
                if (isFileFound(downloadPath)) {
                    m_appPath = downloadPath;
                }
            }
            success = true;

        } catch (Exception ex) {
            RxLogWriter.LOG.error("RxHelp : downloadMissingFiles: ", ex);
        }
        return success;
    }


    /**
     * Launches the PDF-help desktop application with given context help-code.
     * @param helpCode 
     */
    public static synchronized void launchHelp(final int helpCode) {
        // The class lock plus m_launching lets only one launch thread exist at a time. A call made
        // while one is running returns immediately.
        if (m_manual == null) {
            showMessage("Error in manual configuration");
            return;
        }
        // Do nothing if help is already in launch mode
        if (m_launching) {
            RxLogWriter.LOG.debug("Help already launching...");
            return;
        }
        // Set help app in launch mode
        m_launching = true;
           // Run the actual launcher in background thread, so user can continue using
        // the application while desktop application is starting in the background...
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each early return still reaches the finally block, which clears m_launching for
                // the next request.
                try {
                    
                    // First try to download missing files from server
                    boolean success = downloadMissingFiles();
                    if (!success) {
                        showMessage("Failed to download necessery files from server");
                        return;
                    }                
                    
                    // If help application in still not found -> can't fix issue 
                    if (!isFileFound(m_appPath)) {
                        showMessage("Manual Reader not configured");
                        return;
                    }
                    // If main doc-file is not found -> can't fix issue.
                    if (!isFileFound(m_docPath)) {
                        showMessage("Failed to find document: " + m_docPath);
                        return;
                    }

                    // showHelp is synchronized on the same class lock as launchHelp, so it never
                    // overlaps the flag check in launchHelp.
                    showHelp(helpCode);

                } catch (Exception ex) {
                    RxLogWriter.LOG.error("RxHelp: launchHelp(): helpcode:" + helpCode, ex);
                    
                } finally {
                    // Set help app is ready for receiving launch request.
                    m_launching = false;
                }
            }
        });
        // The caller returns at once; downloads and the process start happen on this new thread.
        t.start();
    }
    
    
    /**
     * Shows error message as modal dialog. Used as separate method, because this could 
     * be called from non-GUI thread.
     * @param msg 
     */
    private static void showMessage(final String msg) {
        // Posting to the event thread lets worker threads call this without blocking and keeps
        // dialog creation on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(m_parent, msg, "Romexis Manual", JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    
    /**
     * Changes cursor without blocking the GUI thread.
     * @param cursor 
     */
    private static void changeCursor(final int cursor) {
        // Requires m_parent to be non-null when the posted task runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_parent.setCursor(Cursor.getPredefinedCursor(cursor));
            }
        });
    }

    
    /**
     * Synchronized access to showing the help with desktop application. A previously
     * started help process is destroyed before a new one is started.
     * @param helpCode 
     */
    private static synchronized void showHelp(int helpCode) {
        try {                 
            // With no doc id, only a message is shown and any earlier reader process keeps
            // running.
            String docId = m_manual.getDocId(helpCode);
            if (docId == null) {
                showMessage("Help code not configured");
                
            } else {
                // Start new process every time with given help code.
                if (m_process != null) {                
                    // Only the last started process is tracked, so at most one reader started by
                    // this class is left alive.
                    m_process.destroy();
                }
                int argCount = 0;
                String[] appArgs = new String[0];
                // When m_appArgs is null, no arguments are added and the doc id is not passed. The
                // command is then just the application path and the document path.
                if (m_appArgs != null) {
                    // Splitting on single spaces means no argument can itself contain a space. For
                    // example, args "-x -id=" with doc id "7" give [appPath, "-x", "-id=7",
                    // docPath].
                    appArgs = m_appArgs.split(" ");
                    argCount = appArgs.length;
                }
                // Two extra space for starting and last params like application path...
                String[] startCmd = new String[argCount + 2];
                int index = 0;
                // First param is always application path...
                startCmd[index++] = m_appPath;
                
                // Then all app-arguments...
                for (int i = 0; i < argCount; i++) {
                    String arg = appArgs[i];
                    // Help code -> if it's last param...
                    if (i == argCount - 1) {
                        arg = arg + docId;
                    }
                    startCmd[index++] = arg;
                }
                // The last param is always the help document file...
                startCmd[index++] = m_docPath;

                ProcessBuilder launcher = new ProcessBuilder();
                launcher.command(startCmd);
                // The process is started without waiting for it, and its handle is kept for the
                // next destroy.
                m_process = launcher.start();
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.error("RxHelp: showHelp(): ", ex);
        }
    }
    
}
