/*
 * Backs a JavaFX patient list panel. It loads the current user's patients on a background thread,
 * ranks them by when that user last opened each one, and fills a filterable, sortable table whose
 * rows carry generated avatars with the patient's initials. setUser clears the tables on the FX
 * thread and calls refreshPatientList. That method gathers user events and patients through the
 * application's resource proxy, then passes the merged list to setPatientTableData on the FX
 * thread through FxTools.runAndWait. setPatientTableData then starts another thread that fetches
 * patient photos through the imaging proxy and paints them over the avatars. The remaining fields
 * hold state for worklist, query/retrieve and image views that this code only declares or clears.
 */
/*
 * Builds the JavaFX patient module view: a set of maximizable cards for patient search, DICOM
 * worklist, find by image, DICOM QR and cloud management, picked by feature licences and settings.
 * createPanel places the cards in one manually laid out pane and gives each card the others as its
 * mutually exclusive max group. It then restores a saved maximized card. Patient search runs on a
 * background thread guarded by m_FindRunning. It loads patients through the application's resource
 * proxy, filters them, sorts them newest first and hands a copy to the table on the FX thread.
 * updatePatient keeps the cached m_PatientList in step when a single patient changes.
 */
/*
 * Builds the JavaFX patient list table and runs the steps that open a patient from it.
 * createPatientTable sets up sortable, width-bound columns over Person rows. selectPatient works
 * on a background thread: it may ask for an access reason on the Swing thread, waits while images
 * load, and then on the Swing thread activates the patient, records access date and time through
 * setPatientAccessData, refreshes the table on the FX thread and may open an image or study. The
 * flags m_PatientSelection and m_ImagesLoading are shared across these threads, and canClose saves
 * which card is maximized.
 */
/*
 * Builds a DICOM worklist search panel: patient, DICOM and procedure filter fields, Find, Select
 * and Clear buttons, and a results table below them. createDICOMWorklist lays out the controls and
 * loads the current DICOM AE into m_CDicomAe, whose attributes fill in default titles and modality
 * and decide whether a query runs by itself. Find, and the automatic query, go through
 * performFindButtonAction, which turns the field values into integers and nullable strings for
 * onMakeWorklistQuery. A double-click on a row calls selectWorklistPatient, which hands the chosen
 * entry to WorklistPanel on the Swing event thread.
 */
/*
 * Builds and fills the patient panel's DICOM worklist and query/retrieve views. Worklist rows come
 * from two sources: a remote C-FIND query run by onMakeWorklistQuery, and entries stored on the
 * resource server that pollLocalWorklistEntries reads. Both hand their rows to setWorklistEntries,
 * which merges them into m_WorklistTableView so that each source replaces only its own rows.
 * createDICOMQR builds the query/retrieve form and result table, picks the QR AE and wires its
 * buttons to handler methods. The methods share the application handle m_App, the loaded patient
 * list, the worklist AE m_CDicomAe, and flags that keep a query or a patient refresh from
 * overlapping.
 */
/*
 * Keeps the query/retrieve search fields and buttons in step with the current patient and the
 * selected DICOM AE, and copies the log of a DicomQRPanel into a JavaFX text area. setQRPatient
 * fills the ID and last-name fields and enables or disables the three buttons depending on whether
 * a patient is present. When AE attribute 403 is set in bridge mode, it builds or refreshes the QR
 * panel and asks it to retrieve for that patient. The QR panel is created once and reused, and
 * later calls only re-apply the AE and current user.
 */
/*
 * Builds a patient's image preview in JavaFX on a background thread. The thread fetches the
 * patient's image records, groups and studies from the imaging proxy, stacks them, and queues a
 * grid of placeholder tiles, four per row, into the given pane. It then starts a nested loader
 * that splits the items across one worker per processor, generates thumbnails and swaps each one
 * into its tile on the FX thread. m_ImageBoxes maps each ImageInfo to its tile so workers can find
 * where to draw. A new call first requests cancellation of any running load and joins it;
 * cancellation is polled between steps and forwarded to the workers through a shared
 * BooleanWrapper.
 */
/*
 * Loads study thumbnails into studies and handles the DICOM worklist and query/retrieve actions
 * for the patient panel, and builds the context menu for each patient table row. Handlers run on
 * the JavaFX thread but open Swing dialogs and call the Swing Q/R panel through
 * SwingUtilities.invokeLater; dialog results come back to JavaFX through Platform.runLater. State
 * shared across handlers: the chosen worklist and Q/R AEs, the two table views, the lazily created
 * m_DicomQRPanel and the m_CDImages image cache. Each AE choice is stored in the database's local
 * settings for the current workstation device ID, so it can be used later.
 */
/*
 * Drives the JavaFX patient list panel: a single primary click on a table row opens an animated
 * preview popup whose thumbnails are loaded by startImageLoading, and a double click or a row
 * button selects the patient through selectPatient, sometimes with a follow-up callback. Actions
 * that need a permission hand their work to the Swing event thread with
 * SwingUtilities.invokeLater, and results come back to the FX thread with Platform.runLater. The
 * preview popup, the selection and loading flags and the image loader thread are fields shared by
 * the click handler, the close button and the inactivate action. Separate helpers build the search
 * filter predicate and animate the card layout when the container is resized.
 */
/*
 * Holds three row types for JavaFX tables: patients, query/retrieve results and worklist entries.
 * Each row keeps its display fields in JavaFX properties, which plain get/set pairs read and
 * write, and has a public field for the domain object the row stands for. The row constructors are
 * private, so rows can only be built inside the enclosing class. The constructors leave the
 * backing-object field null, so the code that builds a row must assign it afterwards.
 */
package vallanix.patient;

import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.BoxBlur;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Popup;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.tools.FxTools;

import vallanix.module.PatientModule;
import vallanix.tools.ResTools;

import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.UserEvent;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IParentContainer;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.text.TextAlignment;
import belsatec.res.app.ResApp;
import belsatec.tools.DbTools;
import belsatec.uikit.UITools;
import vallanix.res.ResourceLabels;
import ralradex.pmiot.PmIotIntegrationUtilities;
import ralradex.tools.StrTools;
import solmetra.melmetra.PersonAttrib;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import com.lansazo.utils.RxDBLogWriter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.scene.control.Alert;
import ralradex.iserver.IRomexisProxy;
import ralradex.types.MWLQueryIdentifierDataset;
import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.IDicomResponseLogger;
import sellemex.types.CDicomActivity;
import solmetra.melmetra.WorklistEntry;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import belsatec.tools.ImageStackTools;
import belsatec.types.ImgLoader;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.Study;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.beans.binding.Bindings;
import javafx.scene.Parent;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.util.Duration;
import belsatec.res.ResPermission;
import belsatec.ui.DicomAeSelectionDlg;
import ralradex.melmetra.LocalSetting;
import valroro.types.CQREntry;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.melmetra.StudyImage;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonType;
import belsatec.imodule.RxCommandExecutor;
import solmetra.iclient.IFiles;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Its handlers take the clicked TableRow and read the row item as a Person, whose m_CPatient is
 * the patient passed to selection, loading and the Swing dialogs.
 */
/**
 * Panel logic behind the IPatientPanelFx interface; every handler reaches the server and the UI
 * through m_App.
 */
/**
 * One instance serves successive patients: each startImageLoading run replaces the shared tables
 * and counters below, so only one run may be active at a time.
 */
@SuppressWarnings("restriction" )
public class PatientPanelFx implements IPatientPanelFx  {
  
 
  /**
   * Wraps the VBox that holds a preview's images.
   */
    // This class represents one cell item in the image view
  /**
   * Holds the VBox whose first child is the placeholder canvas that a worker later removes and
   * replaces with the thumbnail view.
   */
  private class ImageBox
  {
        /**
         * Fixed at construction and returned as is by getContent; instances are the values of
         * m_ImageBoxes, keyed by ImageInfo.
         */
      private final VBox m_content;
      
      public ImageBox(VBox content) 
      {
         this.m_content = content;
      }
      
      public VBox getContent() 
      {
         return m_content;
      }
  }

    Button m_cloudReplyButton = null;
    /**
     * Arms the automatic query; the scene listener clears it when a query starts and sets it again
     * on the next scene change, so queries start on alternate changes.
     */
    private boolean isAutomaticWorklistQueryMakeable = true;
  /**
   * Shared by the row click handler, its close button and inactivatePatient.
   */
    /**
     * Only shown code touches this popup's cursor and visibility, and it always does so inside
     * Platform.runLater, because the callers may run on the worker or Swing thread.
     */
    Popup preview_popup;
  /* Patient Table Pane Start */
  /**
   * May be null; every use is guarded by a null check and runs inside Platform.runLater, so the
   * bar is only touched on the FX thread.
   */
    ProgressBar preview_progress;
    /**
     * Delegates entirely to setQRPatient.
     */
    public void setPatient(CPatient cpatient) {
        setQRPatient(cpatient);
    }

    /**
     * Runs handleSetUser on the JavaFX application thread: directly when the caller is already on
     * it, otherwise queued with Platform.runLater. In the queued case the caller returns before
     * the user is applied.
     */
    public void setUser(CUser cuser) {
		if(Platform.isFxApplicationThread()){
			handleSetUser(cuser);
		}else{
			Platform.runLater(()->handleSetUser(cuser));
		}
    }
    
    /**
     * Clears all four tables before storing the new user, so rows loaded for the previous user are
     * not shown while the new list loads. A null user only clears the tables and the stored user;
     * no refresh starts.
     */
    private void handleSetUser(CUser cuser){
        // Only logs when called on the wrong thread and then carries on.
        if(!Platform.isFxApplicationThread()){
            RxLogWriter.LOG.error("This method should be called only from JavaFX application thread!");
        }
        if(m_PatientTableView != null)
            m_PatientTableView.setItems(null);
        if(m_FindByImageTableView != null)
          m_FindByImageTableView.setItems(null);
        if(m_WorklistTableView != null)
          m_WorklistTableView.setItems(null);
        if(m_QRTableView != null)
          m_QRTableView.setItems(null);
        
        m_CUser = cuser;
        if (cuser != null) {
            // The add-patient node is visible only while the user holds permission 57.
            // m_AddPatientSG is used without a null check, so it must already exist here.
            m_AddPatientSG.setVisible(cuser.hasPermission(57));
            refreshPatientList();
        }
    }
  /**
   * Fraction from 0 to 1 of items taken by workers, recomputed each time a tile receives its
   * thumbnail; for example 3 of 12 items gives 0.25.
   */
  /**
   * Reset to 0 each time a new preview popup is built, together with preview_progress.
   */
  double thumb_progress = 0.0;
        
    Button m_AddPatient;
    Node m_AddPatientSG;
    TextField filterField;
    /**
     * True unless setting GN(58, 1) is 0. Decides whether the search row shows a Refresh button
     * (true) or explicit search triggers wired to the search handlers (false).
     */
    /**
     * When false, refreshPatientList returns at once without loading anything.
     */
    boolean m_AutoFind = true;
	/**
	 * pollLocalWorklistEntries reads this after calling refreshPatientList and waits while it
	 * stays true, so it must be cleared when the refresh ends.
	 */
    /**
     * Set just before the loader thread starts and cleared by that thread when it ends. A call
     * made during a load therefore only logs and returns.
     */
    boolean m_RefreshRunning = false;
	/**
	 * Gives access to the imaging and base proxies, permission checks, the current user, the main
	 * Swing frame and the client workstation.
	 */
    /**
     * Host application; supplies the client workstation, the imaging and DICOM proxies and the
     * main frame used when a worklist entry is selected.
     */
    IRxApplication m_App;
    PatientModule m_Module;
	/**
	 * Patients matched against local worklist entries by person ID; an entry whose patient is not
	 * here is left out of the table.
	 */
    /**
     * Passed with m_PatientTableView to setPatientTableData to refresh the rows after a patient
     * becomes active.
     */
    /**
     * Last loaded patient list, written by the search thread and by updatePatient. It stays null
     * until a search has assigned it, and while null updatePatient changes nothing.
     */
    ArrayList<CPatient> m_PatientList;
  /**
   * Checked by the permission-gated actions; when it is null every one of them shows the
   * group-restriction error instead.
   */
    private CUser m_CUser;

	// ###############################################################################################
    private boolean m_WorklistQueryIsRunning = false;

    TableColumn m_PatientDateCol;

    /**
     * Starts one background load per call, unless auto-find is off or a load is already in
     * progress. Proxy calls and sorting stay off the FX thread; only the final table update runs
     * on it.
     */
    public void refreshPatientList() {
        if(!m_AutoFind)
            return;
        
        if (!m_RefreshRunning) {
            RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:called..." + this.m_App.getCurrentUser());
            Thread loader = new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        long t1 = System.nanoTime();
                        // Query template: events of type 4 for the current user's id, which the
                        // resource proxy answers with a list.
                        UserEvent ue = new UserEvent();
                        ue.setUserID(m_App.getCurrentUser().getUser().getUserID());
                        ue.setEventType(4);
                        LinkedList<UserEvent> eventList = m_App.getResourceProxy().getUserEvents(ue);
                        RxLogWriter.LOG.debug("Get user events:" + (float) (((System.nanoTime() - t1)) / 1E06));

                        t1 = System.nanoTime();
                        // newest events first
                        Collections.sort(eventList, new Comparator<UserEvent>() {
                            @Override
                            public int compare(UserEvent e1, UserEvent e2) {
                                // Dates are compared first, and times only break ties. For
                                // example, an event with date 12 and time 900 sorts before one
                                // with date 11 and time 1500.
                                if (e1.getEventDate() != e2.getEventDate()) {
                                    return e2.getEventDate() - e1.getEventDate();
                                } else {
                                    return e2.getEventTime() - e1.getEventTime();
                                }
                            }
                        });

                        RxLogWriter.LOG.debug("Sort user events:" + (float) (((System.nanoTime() - t1)) / 1E06));

                        t1 = System.nanoTime();
                        LinkedList<Integer> pats = new LinkedList<>();
                        HashMap<Integer, Integer[]> pats_hash = new HashMap<>();

                        ArrayList<CPatient> patsis = new ArrayList<>();
                        ArrayList<CPatient> patsis_alorder = new ArrayList<>();

                        // keep the latest access date and time per patient
                        for (UserEvent uev : eventList) {
                            Integer curpatsi = uev.getPatientID();
                            Integer[] stored = pats_hash.get(curpatsi);
                            // A patient's first event seeds its entry. A later event replaces the
                            // entry only if its date is later, or its date is equal and its time
                            // is later. Example: with (12, 900) stored, event (12, 1100) replaces
                            // it, while (11, 2300) does not.
                            if (stored == null) {
                                Integer[] date_time = new Integer[2];
                                date_time[0] = uev.getEventDate();
                                date_time[1] = uev.getEventTime();
                                pats_hash.put(curpatsi, date_time);
                            } else {
                                int date = stored[0];
                                if (uev.getEventDate() == date) {
                                    int time = stored[1];
                                    if (uev.getEventTime() > time) {
                                        Integer[] date_time = new Integer[2];
                                        date_time[0] = uev.getEventDate();
                                        date_time[1] = uev.getEventTime();
                                        pats_hash.put(curpatsi, date_time);
                                    }
                                } else if (uev.getEventDate() > date) {
                                    Integer[] date_time = new Integer[2];
                                    date_time[0] = uev.getEventDate();
                                    date_time[1] = uev.getEventTime();
                                    pats_hash.put(curpatsi, date_time);
                                }

                            }
                        }
                        RxLogWriter.LOG.debug("Index user events:" + (float) (((System.nanoTime() - t1)) / 1E06));

                        t1 = System.nanoTime();

                        int pats_length = pats.size();

                        // Zero means no list has been loaded yet. Only that first load gets the
                        // access-order sort below.
                        int oldsize = 0;

                        if (m_PatientList != null) {
                            oldsize = m_PatientList.size();
                        }
                        ArrayList<CPatient> cpatientList = null;
                        try {
                            // Fetches every patient with the user's token. A failure is swallowed
                            // and leaves cpatientList null. A later step then throws into the
                            // outer catch, which only logs, so the table keeps its earlier rows.
                            cpatientList = m_App.getResourceProxy().getCPatients(0, m_App.getCurrentUser().getUserToken());
                        } catch (Exception e) {
                        }

                        RxLogWriter.LOG.debug("Get patients:" + (float) (((System.nanoTime() - t1)) / 1E06));

                        t1 = System.nanoTime();
                        // Points briefly at the raw list and is replaced by patsis once access
                        // data has been attached.
                        m_PatientList = cpatientList;

                        ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

                        // Without permission 54, the list passes through ResTools.removeNotOwned
                        // for the current user before access data is attached.
                        if (!m_App.getCurrentUser().hasPermission(54)) {
                            ResTools.removeNotOwned(m_App.getCurrentUser(), cpatientList);
                        }
                        // Every remaining patient lands in patsis, either with its last-access
                        // date and time or with -666 for both.
                        for (CPatient patient : cpatientList) {
                            Integer[] stored = pats_hash.get(patient.getPersonID());
                            if (stored != null) {
                                patsis.add(patient);
                                patient.setAccessDate(stored[0]);
                                patient.setAccessTime(stored[1]);
                            } else {
                                // -666 marks a patient that the user has never accessed
                                patsis.add(patient);
                                patient.setAccessDate(-666);
                                patient.setAccessTime(-666);
                            }
                        }

                        // On the first load, patients are sorted newest access first, so those
                        // marked -666 fall to the end. The table's own sort on m_PatientDateCol is
                        // set afterwards in any case.
                        if (oldsize == 0) {
                            Collections.sort(patsis, new Comparator<CPatient>() {
                                @Override
                                public int compare(CPatient e1, CPatient e2) {
                                    int diff = e2.getAccessDate() - e1.getAccessDate();
                                    if (diff == 0) {
                                        diff = e2.getAccessTime() - e1.getAccessTime();
                                    }
                                    return diff;
                                }
                            });
                        }
                        m_PatientList = patsis;

                        RxLogWriter.LOG.debug("Sort patients:" + (float) (((System.nanoTime() - t1)) / 1E06));

                        // Blocks this thread until the FX thread has replaced the table items and
                        // made m_PatientDateCol the only sort column, in descending order.
                        FxTools.runAndWait(() -> {
                            setPatientTableData(m_PatientTableView, patsis);

                            m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
                            m_PatientTableView.getSortOrder().clear();
                            m_PatientTableView.getSortOrder().add(m_PatientDateCol);
                        });
                        // The flag is reset on success, on error and in finally, so a new refresh
                        // can start once this thread ends.
                        m_RefreshRunning = false;
                    } catch (Exception ex) {
                        RxLogWriter.LOG.error(ex);
                        m_RefreshRunning = false;
                    } finally {
                        m_RefreshRunning = false;
                    }
                }

            });
            m_RefreshRunning = true;
            loader.start();
        } else {
            RxLogWriter.LOG.debug("PatientPanel:refreshPatientList:previous refresh already running, do nothing...");
        }
    }

    /**
     * Builds one Person row per patient, with names abbreviated if the setting asks for it and a
     * 48x48 avatar canvas, then installs a filtered, sorted view of the rows in the given table.
     * Runs on the FX thread because it creates nodes and replaces table items. A null list leaves
     * the table untouched.
     */
    private void setPatientTableData(TableView<Person> patientTableView, ArrayList<CPatient> patsis) {
        if (patsis == null) {
            RxLogWriter.LOG.debug("PatientPanelFx:setPatientTableData called with null patsis.");
            return;
        }
        ObservableList<Person> persons = FXCollections.observableArrayList();
        int defw = 48;
        int defh = 48;
        Hashtable<Integer, Canvas> canvases = new Hashtable<>();
        for (CPatient pat : patsis) {
            LocalDateTime dt = RxTimeTools.localDateTimeFromInt(pat.getAccessDate(), pat.getAccessTime());
            int age = 0;
            // Age text is parsed with Integer.decode. Text it rejects, or a null age, leaves the
            // age at 0.
            try {
                age = Integer.decode(pat.getAge());
            } catch (Exception e) {
            }
            String dispID;
            // pidUsage picks the identifier shown: 0 gives the external ID, 1 gives the person's
            // other ID, and any other value gives the numeric person id.
            if (pidUsage == 0) {
                dispID = pat.getExternalID();
            } else if (pidUsage == 1) {
                dispID = pat.getPerson().getOtherID();
            } else {
                dispID = Integer.toString(pat.getPersonID());
            }
            String comments = pat.getAttribString(31);
            if (comments == null) {
                comments = "";
            }
            String firstName = pat.getFirstName();
            String lastName = pat.getLastName();
            // name display setting: 2 abbreviates both names, 1 only the last name
            if (RxSettings.getGN(59, 0) == 2) {
                if (firstName.length() > 0) {
                    firstName = firstName.charAt(0) + ".";
                }
                if (lastName.length() > 0) {
                    lastName = lastName.charAt(0) + ".";
                }
            } else if (RxSettings.getGN(59, 0) == 1 && lastName.length() > 0) {
                lastName = lastName.charAt(0) + ".";
            }
            // The initials below come from the full names, not the abbreviated ones. For example,
            // first name "Xa" and last name "Yb" give "XY", and a missing last name gives "X".
            Person p = new Person(firstName, lastName, dispID, age, pat.getGender(), comments, dt);
            String initials = "-";
            if (pat.getFirstName().length() > 0 && pat.getLastName().length() > 0) {
                initials = "" + pat.getFirstName().charAt(0) + pat.getLastName().charAt(0);
            } else if (pat.getFirstName().length() > 0) {
                initials = "" + pat.getFirstName().charAt(0);
            } else if (pat.getLastName().length() > 0) {
                initials = "" + pat.getLastName().charAt(0);
            }
            // measure the initials to center them on the avatar
            Text dummy = new Text(initials);
            dummy.getFont();
            dummy.setFont(Font.font(18.0));
            // tw is the width of the initials in an 18-point font. (48 - tw) / 2 centers them
            // horizontally; for example, tw 20 gives x 14. The baseline stays fixed at 30.
            double tw = dummy.getLayoutBounds().getWidth();
            Canvas canvas = new Canvas(defw, defh);
            canvases.put(pat.getPersonID(), canvas);
            // blurred colored background made of three randomly placed circles
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.setEffect(new BoxBlur(16.0, 16.0, 3));
            // dx shifts a circle by -5 to under 5 horizontally, and dy lifts it by up to 10. Each
            // avatar's background therefore comes out slightly different.
            double dx = (rand.nextFloat() - 0.5F) * 10.0F;
            double dy = (rand.nextFloat() - 1.0F) * 10.0F;
            gc.setFill(getNextColor());
            gc.fillOval(-34.0 + dx, -4.0 + dy, 96.0, 96.0);
            dx = (rand.nextFloat() - 0.5F) * 10.0F;
            dy = (rand.nextFloat() - 1.0F) * 10.0F;
            gc.setFill(getNextColor());
            gc.fillOval(14.0 + dx, -44.0 + dy, 96.0, 96.0);
            dx = (rand.nextFloat() - 0.5F) * 10.0F;
            dy = (rand.nextFloat() - 1.0F) * 10.0F;
            gc.setFill(getNextColor());
            gc.fillOval(-66.0 + dx, -31.0 + dy, 96.0, 96.0);
            // The blur is removed before the text is drawn, so the initials stay sharp.
            gc.setEffect(null);
            gc.setFill(Color.WHITE);
            gc.setLineWidth(1.0);
            gc.getFont();
            gc.setFont(Font.font(18.0));
            gc.fillText(initials, (defw - tw) / 2.0, 30.0);
            // Clips the square canvas to a circle of radius 24 centered in it.
            Circle clip = new Circle(24.0, 24.0, 24.0);
            canvas.setClip(clip);
            p.setImage(canvas);
            // The row keeps its CPatient and display name; the text filter matches against
            // m_DisplayName.
            p.m_CPatient = pat;
            p.m_DisplayName = pat.getDisplayName(true);
            persons.add(p);
        }
        FilteredList<Person> filteredData = new FilteredList<>(persons, p1 -> true);
        // Replaces the predicate on every change of the filter text. Empty or null text shows all
        // rows; otherwise the match is a case-insensitive substring test, so "yb" matches a
        // display name containing "Yb".
        filterField.textProperty().addListener((observable, oldValue, newValue) -> {
            // show only the persons whose display name contains the typed text
            filteredData.setPredicate(person -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                return person.m_DisplayName != null && person.m_DisplayName.toLowerCase().contains(lowerCaseFilter);
            });
        });
        SortedList<Person> sortedData = new SortedList<>(filteredData);
        // Binding to the table's comparator keeps header-click sorting working on top of the
        // filtered rows.
        sortedData.comparatorProperty().bind(patientTableView.comparatorProperty());
        patientTableView.setItems(sortedData);
        // The photo loader iterates over its own copy, so later changes to patsis do not affect
        // it.
        ArrayList<CPatient> patientListCopy = new ArrayList<>(patsis);
        // load the patient photos in the background and draw them over the initials
        Runnable load = () -> {
            for (CPatient pat1 : patientListCopy) {
                // Asks for images of type 4, subtype 10 belonging to this patient; only the first
                // info returned is used.
                ImageInfo ii = new ImageInfo();
                ii.setPatientID(pat1.getPersonID());
                ii.setImageType(4);
                ii.setImageSubType(10);
                LinkedList<ImageInfo> infos = null;
                try {
                    infos = m_App.getImagingProxy().getImageInfos(ii);
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
                // A patient with no matching image, or whose lookup failed, keeps the initials
                // avatar.
                if (infos != null && infos.size() > 0) {
                    try {
                        CImage cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), false, true);
                        CDecodedImage cdimage = new CDecodedImage(cimage);
                        cdimage.decode();
                        // The decoded display image is used directly only when both of its sides
                        // fit within the image's maximum thumbnail size. Otherwise an existing or
                        // newly generated thumbnail is used. As a last resort, the full image is
                        // fetched and decoded again.
                        if (cdimage.getDisplayImage(true) != null
                                && cdimage.getDisplayImage(true).getWidth() <= cimage.getMaxThumbnailSize()
                                && cdimage.getDisplayImage(true).getHeight() <= cimage.getMaxThumbnailSize()) {
                            pat1.setPatientImage(cdimage.getDisplayImage(true));
                        } else {
                            if (cdimage.getImageThumbnail() == null) {
                                RxLogWriter.LOG.debug("Generating thumbnail for patient image. ImageID: "
                                        + cdimage.getImageID());
                                ImageTools.generateImageThumbnail(m_App.getImagingProxy(), cdimage, null, null);
                            }
                            if (cdimage.getImageThumbnail() != null) {
                                pat1.setPatientImage(cdimage.getImageThumbnail());
                            } else {
                                RxLogWriter.LOG.error("Thumbnail generation for image failed. ImageID: "
                                        + cdimage.getImageID());
                                RxLogWriter.LOG.info("Using full image for patient image. ImageID: "
                                        + cdimage.getImageID());
                                cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), true, false);
                                cdimage = new CDecodedImage(cimage);
                                cdimage.decode();
                                pat1.setPatientImage(cdimage.getDisplayImage(true));
                            }
                        }
                        if (pat1.getPatientImage() != null) {
                            RxLogWriter.LOG.debug("Pat photo width: " + pat1.getPatientImage().getWidth());
                            RxLogWriter.LOG.debug("Pat photo height: " + pat1.getPatientImage().getHeight());
                            // Scaled into a 52x52 circle and drawn at -2,-2. It overhangs the
                            // 48x48 canvas by 2 on every side and covers the initials entirely
                            // within the circular clip.
                            BufferedImage scaled = ImageTools.getCircularScaledImage(pat1.getPatientImage(), 52, 52);
                            Canvas c = canvases.get(pat1.getPersonID());
                            GraphicsContext gc1 = c.getGraphicsContext2D();
                            gc1.drawImage(SwingFXUtils.toFXImage(scaled, null), -2.0, -2.0);
                            // Skips the error log below, which is reached only when no photo could
                            // be set.
                            continue;
                        }
                        RxLogWriter.LOG.error("Patient image could not be resolved. ImageID: " + cdimage.getImageID());
                    } catch (Exception ex1) {
                        RxLogWriter.LOG.error(ex1);
                    }
                }
            }
        };
        // Started after the items are set, so the table shows initials first and photos replace
        // them as they arrive.
        new Thread(load).start();
    }

    TableView<Person> m_PatientTableView;
    TableView<Person> m_FindByImageTableView;
	// ###########################################################################################################################
    /**
     * Results table shared by the Find flow, the context-menu delete and selectWorklistPatient.
     */
    TableView<Worklist> m_WorklistTableView;
	/**
	 * Its items are replaced from the Swing thread under a lock on this table object.
	 */
    TableView<QREntry> m_QRTableView;
    /**
     * Static, so the most recent createPanel call sets this value for every instance.
     */
    /**
     * Static, so the choice of ID column is shared by every panel instance.
     */
    static int pidUsage;

    Random rand = new Random();
    /**
     * Palette for the avatar backgrounds; getNextColor picks from these four.
     */
    Color[] colors = new Color[]{Color.web("#0074e8"), Color.web("#ff55a9"), Color.web("#d9017a"), Color.web("#23408f")};
    /**
     * Indexes of the last two colors handed out, most recent first. Both are -1 until filled.
     */
    int[] m_CPoss = null;
    // picks a random color that differs from the last two picked ones
    private Color getNextColor() {
        if(m_CPoss==null){
            m_CPoss = new int[2];
            Arrays.fill(m_CPoss,-1);
        }
        int cand = 0;
        int size = colors.length;
        boolean found = false;
        do {
            float f = rand.nextFloat();
            // f lies in [0, 1), so f times 4 gives an index from 0 to 3.
            cand = (int) (f * size);
            found = false;
            // Draws again while the candidate matches either remembered index. With four colors
            // and at most two excluded, two candidates always remain, so the loop ends.
            for(int j=0; j<m_CPoss.length; j++){
                if(cand==m_CPoss[j]){
                    found = true;
                    break;
                }
            }
        } while (found);

        // Shifts the history one place and drops the oldest entry. For example, [2, 0] with a new
        // pick of 3 becomes [3, 2].
        for(int j=m_CPoss.length-1; j>0; j--)
            m_CPoss[j] = m_CPoss[j-1];
        
        m_CPoss[0] = cand;
        
        return colors[cand];
    }

    /**
     * Waits one second on a separate thread, then asks the FX thread to focus the filter field. An
     * interrupt only cuts the wait short, and the focus request still follows.
     */
    public void setInitialFocus() {
       Thread wait  = new Thread(() -> {
           try {
               Thread.sleep(1000);
           } catch (InterruptedException e) {
           }
           Platform.runLater(()->{
               filterField.requestFocus();
           });
       });
       wait.start();
    }

    VBox module_content;
    /**
     * getMaxView casts each card's first child's "Romexis.VBox.Maximized" property to boolean, so
     * every card's first child must carry that property or unboxing fails.
     */
    ArrayList<FxTools.ShadowCard> cards;
    
    CloudManagementTabPanel m_CloudManagement;

    Popup m_AddPatientPopup;

    /**
     * Volatile because search sets it on the calling thread and the loader thread clears it. While
     * it is true, further search calls return at once.
     */
    /**
     * Volatile, so a change made on one thread is seen by reads on other threads.
     */
    private volatile boolean m_FindRunning = false;

  /**
   * While true, single clicks open no preview, and closing the preview does not cancel image
   * loading.
   */
    /**
     * Volatile because it is set on the calling thread, cleared on the worker or Swing thread, and
     * read by later selectPatient calls.
     */
    private volatile boolean m_PatientSelection = false;

	// DICOM Worklist related
	/**
	 * Worklist AE used by onMakeWorklistQuery; when it is null the query stops with a
	 * not-configured message.
	 */
    /**
     * AE loaded in createDICOMWorklist, or null when none is found; read later by the scene
     * listener and selectWorklistPatient.
     */
    //DICOM EXT
    CDicomAe m_CDicomAe;
	// DICOM Q/R related
	/**
	 * QR AE chosen when the form is built; null when none is selected.
	 */
    CDicomAe m_QRCDicomAe;
	/**
	 * Swing panel that runs the Q/R query, retrieve and study dialog; the handlers below call it
	 * only inside SwingUtilities.invokeLater.
	 */
    DicomQRPanel m_DicomQRPanel;
    TextArea m_DicomQRLogArea;
	/**
	 * These two fields are copied into the Q/R panel's person ID and last name fields just before
	 * each query.
	 */
    TextField m_QRIDTF;
    TextField m_QRLastNameTF;
    Button m_QRQueryButton;
    Button m_QRRetrieveButton;
    Button m_QRStudyButton;
  /**
   * Replaced with a fresh table before each grid is built, then polled by worker threads. An entry
   * whose content is null marks an image that deliberately has no tile.
   */
    /**
     * Volatile like the loading flag and loader thread below, so background loaders and the FX
     * thread see the current values.
     */
    volatile Hashtable<ImageInfo, ImageBox> m_ImageBoxes;
	/**
	 * Decoded images keyed by image ID; attachStudyImages reads it before asking the server.
	 */
  /**
   * Rebuilt at the start of each load phase and keyed by getImageID(); handed to the patient
   * through setCDImageList once all workers have joined.
   */
    /**
     * Keyed by image ID; selectPatient opens a cached decoded image directly and falls back to
     * opening by ImageInfo when the key is absent.
     */
    Hashtable<Integer, CDecodedImage> m_CDImages;
  /**
   * Reset to null at the start of each task and filled by selectCStudies; the load phase finds a
   * study by matching its ID to the negated image ID of a type 9999 entry.
   */
    /**
     * Searched by selectPatient for the study whose ID is the negated image ID of a study entry.
     */
    ArrayList<CStudy> cstudies = null;
  /**
   * True from the moment a load is requested until the task or its load phase ends, including
   * every cancellation exit.
   */
    /**
     * While true, canClose refuses to close and the selectPatient worker waits before activating
     * the patient.
     */
    volatile boolean m_ImagesLoading = false;
  /**
   * The task thread of the latest call; a later call joins it before starting, so two tasks never
   * fill the same parent at once.
   */
    volatile Thread image_loader;
  /**
   * Static, so it is shared by all instances; it is set back to null before each preview load
   * starts.
   */
  /**
   * Static, so shared by all instances; when non-null it receives a note and a percentage before
   * each item is processed.
   */
    /**
     * Static and replaced on every selectPatient call; the lambdas read the field when they run,
     * so they close whichever monitor is current at that moment.
     */
    /**
     * Static, so one progress monitor is shared by all instances.
     */
    public static FxProgressMonitor m_ProgressMonitor;
    
    /**
     * Width and height of one image thumbnail cell, shared as public constants.
     */
    public static final double thumb_width = 140;
    public static final double thumb_height = 140;
  /**
   * Raised only by the preview close button, and only while image_loader is still alive.
   */
  /**
   * Set by a later startImageLoading call while this task is alive. The task polls it only at
   * checkpoints, so cancellation takes effect at the next check rather than at once.
   */
    private boolean m_cancelImageLoadingRequested = false;

  /**
   * Shared by all worker threads of one load; counts items taken, including those later skipped,
   * and feeds both progress displays.
   */
	volatile Integer current_count;
  /**
   * Incremented on the FX thread each time a thumbnail replaces a placeholder.
   */
	volatile Integer added_count;

    public Node createPanel(IRxApplication app, PatientModule module) {
        if (RxSettings.getGN(58, 1) == 0) {
            m_AutoFind = false;
        }
        m_App = app;
        m_Module = module;
        pidUsage = RxSettings.getGN(52, 0);

        module_content = new VBox(16.0);

        // labapp decides the whole card set: when true only the cloud card is added, and it is the
        // card created with a true flag.
        boolean labapp = m_App.isFeatureLicensed(160);
        VBox dicomworklist = createDICOMWorklist();

        // isDefaultView goes to the search card and its negation to the worklist card, so exactly
        // one of the two receives true. Example: no lab licence and AE attribute 303 equal to 1
        // gives isDefaultView false, so the worklist card gets true and isAutomaticWorklistReload
        // stays false.
        boolean isDefaultView = !labapp;
        boolean isAutomaticWorklistReload = false;
        // The DICOM worklist is shown first unless the AE attribute selects the default view
        if (!labapp && m_CDicomAe != null) {
            isDefaultView = m_CDicomAe.getIntAttrib(303) != 1;
            isAutomaticWorklistReload = isDefaultView;
        }

        VBox patientsearch = createPatientSearch(module_content);

        FxTools.ShadowCard  searchPatientsCard = FxTools.createMaximizableShadowCard(
            ResResource.L_SEARCH_PATIENTS,
            "ResResource.L_SEARCH_PATIENTS",
            patientsearch,
            isDefaultView
        );

        FxTools.ShadowCard  dicomWorklistCard = FxTools.createMaximizableShadowCard(
            ResResource.L_DICOM_WORKLIST,
            "ResResource.L_DICOM_WORKLIST",
            dicomworklist,
            !isDefaultView
        );

        FxTools.ShadowCard  findByImageCard = FxTools.createMaximizableShadowCard(
            ResResource.L_FIND_BY_IMAGE,
            "ResResource.L_FIND_BY_IMAGE",
            createImageSearch(),
            false
        );

        FxTools.ShadowCard  dicomQRCard = FxTools.createMaximizableShadowCard(
            ResResource.L_DICOM_QR,
            "ResResource.L_DICOM_QR",
            createDICOMQR(),
            false
        );

        VBox cloudpanel = createCloudPanel();

        FxTools.ShadowCard  cloudCard = FxTools.createMaximizableShadowCard(
            ResResource.L_CLOUD_MANAGEMENT,
            "ResResource.L_CLOUD_MANAGEMENT",
             cloudpanel, labapp
        );

        // The button is created after createCloudPanel has run, so the cloud panel code only
        // touches this field from callbacks that run later.
        m_cloudReplyButton = new Button(ResBase.L_REPLY_TO_CASE);
        UsageTrackingTools.register(m_cloudReplyButton, "ResBase.L_REPLY_TO_CASE");
        m_cloudReplyButton.setVisible(false);
        if (!labapp) {
            cloudCard.m_findby.getChildren().add(m_cloudReplyButton);
            AnchorPane.setRightAnchor(m_cloudReplyButton, 70.0);
            m_cloudReplyButton.setOnAction((e) -> _lambda$createPanel$8((ActionEvent) e));
        }

        cards = new ArrayList<>();

        // In this branch the second child of the cloud card's header row is hidden and the reply
        // button is never added to it.
        if (labapp) {
            // Only CloudManagement available.
            cards.add(cloudCard);
            ((Node)cloudCard.m_findby.getChildren().get(1)).setVisible(false);
        } else {
            // Patient search is available by default.
            cards.add(searchPatientsCard);

            // DICOM worklist is available if this client is licensed for it.
            if (m_App.isFeatureLicensed(108)) {
                cards.add(dicomWorklistCard);
            }

            // Search by image is available by default.
            cards.add(findByImageCard);

            // DICOM QR is available if this client is licensed for it.
            if (m_App.isFeatureLicensed(108)) {
                cards.add(dicomQRCard);
            }

            // Cloud management is shown if enabled in the local settings and feature 153 is not licensed.
            if (CLocalSettings.getIntVal(407) == 1 && !m_App.isFeatureLicensed(153)) {
                cards.add(cloudCard);
            }
        }

        // Construct mutually exclusive max groups for all added panels.
        for (int i = 0; i < cards.size(); ++i) {
            FxTools.ShadowCard card = cards.get(i);

            ArrayList<FxTools.ShadowCard> otherCards = new ArrayList<>();
            for (int j = 0; j < cards.size(); ++j) {
                if (i != j) {
                    otherCards.add(cards.get(j));
                }
            }

            card.m_Children[0].getProperties().put("Romexis.VBox.MaxGroup", otherCards.toArray(new FxTools.ShadowCard[0]));
        }

        // Starts at index 1, so the first card keeps its own size while each later card gets a 448
        // by 64 preferred size and grows horizontally.
        for (int i = 1; i < cards.size(); ++i) {
            FxTools.ShadowCard card = cards.get(i);
            card.m_ShadowGroup.setPrefWidth(448.0);
            card.m_ShadowGroup.setPrefHeight(64.0);
            HBox.setHgrow(card.m_ShadowGroup, Priority.ALWAYS);
        }

        StackPane[] shadowGroups = cards.stream().map(c -> c.m_ShadowGroup).toArray(StackPane[]::new);

        // A plain Pane does no layout of its own, so the card positions depend on the size
        // listener registered below.
        Pane absolute = new Pane(shadowGroups);

        module_content.getChildren().add(absolute);

        // One property is shared by all cards under the MaxPane key, so a change made through any
        // card reaches the same listener.
        SimpleIntegerProperty ip = new SimpleIntegerProperty();
        for (FxTools.ShadowCard card : cards) {
            card.m_Children[0].getProperties().put("Romexis.VBox.MaxPane", ip);
        }

        // Fires on a change of the shared property or of the pane's width or height, and passes
        // the pane and labapp on to _lambda$createPanel$11 each time.
        ChangeListener<Number> absoluteSizeListener = (observable, oldValue, newValue) ->
            _lambda$createPanel$11(absolute, labapp, observable, (Number) oldValue, (Number) newValue);

        ip.addListener(absoluteSizeListener);
        absolute.widthProperty().addListener(absoluteSizeListener);
        absolute.heightProperty().addListener(absoluteSizeListener);

        VBox.setVgrow(absolute, Priority.ALWAYS);
        HBox.setHgrow(absolute, Priority.ALWAYS);

        // The value is used directly as an index into cards, which is valid because
        // getMaxViewLocalSetting bounds it. A value of 0 toggles nothing, and the saved card is
        // not restored in lab mode or when isAutomaticWorklistReload is true.
        int maxViewLocalSetting = getMaxViewLocalSetting();
        if (!labapp && !isAutomaticWorklistReload && maxViewLocalSetting != 0) {
            cards.get(maxViewLocalSetting).toggleExpand();
        }

        return module_content;
    }

    /**
     * Reads local setting 6000 and maps negative or out-of-range values to 0. For example, with 3
     * cards a stored 5 yields 0. It must run after cards is filled.
     */
    private int getMaxViewLocalSetting() {
        int intValue = CLocalSettings.getIntVal(6000, 0);
        if (intValue < 0 || intValue >= cards.size()) {
            return 0;
        }
        return intValue;
    }

    VBox createCloudPanel() {
        // The SwingNode hosts the Swing CloudManagementTabPanel, and its content may only be set
        // on the FX thread.
        final SwingNode cloud = new SwingNode();
        if (m_App.isFeatureLicensed(160)) {
            // Start a thread that waits for UI initialization.
            Thread waiter = new Thread(() -> {
                try {
                    // await returns false when 15 seconds pass without the latch opening. That is
                    // only logged, and the panel is still built afterwards.
                    if (!m_App.isUIInitialized().await(15, TimeUnit.SECONDS)) {
                        RxLogWriter.LOG.info("createCloudPanel: Initialization latch waiting time elapsed!");
                    }
                } catch (InterruptedException ex) {
                    RxLogWriter.LOG.error(ex);
                }
                // Thread hops: the Swing panel is built and cloud connections are started on the
                // Swing event thread, then content and button visibility are set on the FX thread.
                SwingUtilities.invokeLater(() -> {
                    m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                    /* Force initialization here for cloud license version also */
                    m_App.getCloudServices().initCloudConnections(true);
                    Platform.runLater( () -> {
                        cloud.setContent(m_CloudManagement);
                        m_cloudReplyButton.setVisible(true);
                    });
                });
            });
            waiter.start();
        } else {
            // Outside lab mode the panel is created lazily, the first time the SwingNode's scene
            // changes.
            cloud.sceneProperty().addListener(new ChangeListener<Object>() {
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    // The panel is built once. Later scene changes only request a resize of the
                    // parent container when the application is one.
                    if (m_CloudManagement == null) {
                        SwingUtilities.invokeLater(() -> {
                            m_CloudManagement = new CloudManagementTabPanel(m_App, m_App.getImagingProxy(), null);
                            Platform.runLater( () -> {
                                cloud.setContent(m_CloudManagement);
                                if (m_App instanceof IParentContainer)
                                    ((IParentContainer)m_App).requestResize();
                                // Cloud connections are started in a further Swing task, queued
                                // only after the content has been placed.
                                SwingUtilities.invokeLater(() -> m_App.getCloudServices().initCloudConnections(true));
                            });
                        });
                    } else {
                        // We are already initialized, adjust the frame size to fit the content
                        if (m_App instanceof IParentContainer) {
                            ((IParentContainer)m_App).requestResize();
                        }
                    }
                    // The reply button is visible exactly while the cloud node is attached to a
                    // scene.
                    if (newValue != null) {
                        m_cloudReplyButton.setVisible(true);
                    } else {
                        m_cloudReplyButton.setVisible(false);
                    }
                }
            });
        }
        VBox.setVgrow(cloud, Priority.ALWAYS);
        HBox.setHgrow(cloud, Priority.ALWAYS);
        VBox wl = new VBox(0.0, cloud);

        return wl;
    }

    VBox createImageSearch() {

        Label column_title_left = FxTools.getColumnTitle(RxText.L_IMAGE_TYPE);

        int itypes[] = {0,
                         1,
                         2,
                         3,
                         4,
                         5
        };
        // labels and trackLabels are parallel arrays indexed by c. Each radio button's user data
        // is its index, from 0 for the first label through 5 for the last.
        String labels[] = {RxText.L_ANY,
                            RxText.L_PANORAMIC,
                            RxText.L_CEPHALOMETRIC,
                            RxText.L_INTRAORAL,
                            RxText.L_PHOTO,
                            RxText.L_CBCT,
                          };
        String trackLabels[] = {"RxText.L_ANY",
                                "RxText.L_PANORAMIC",
                                "RxText.L_CEPHALOMETRIC",
                                "RxText.L_INTRAORAL",
                                "RxText.L_PHOTO",
                                "RxText.L_CBCT",
        };
        ToggleGroup tg = new ToggleGroup();
        RadioButton[] buttons = new RadioButton[labels.length];
        VBox types = new VBox(2.0, column_title_left);
        column_title_left.setPadding(new Insets(0.0, 0.0, 16.0, 0.0));
        int c = 0;
        for (String label : labels) {
            RadioButton b = new RadioButton(label);
            UsageTrackingTools.register(b, trackLabels[c]);
            b.setToggleGroup(tg);
            b.setUserData(c);
            types.getChildren().add(b);
            buttons[c++] = b;
        }
        // The first option is preselected, so the toggle group has a selection before the user
        // picks one.
        buttons[0].setSelected(true);

        Label column_title_comments = FxTools.getColumnTitle(ResImg.L_COMMENTS);
        TextField comments = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(comments, "ResImg.L_COMMENTS");

        Label column_title_exposure = FxTools.getColumnTitle(ResResource.L_EXPOSURE_DATE);
        Label from = new Label(ResResource.L_FROM);
        Label to = new Label(ResResource.L_TO);
        VBox left = new VBox(28.0, from, to);
        DatePicker fromd = new DatePicker();
        UsageTrackingTools.setOnlyIdForRobot(fromd, "ResResource.L_FROM");
        // Both exposure dates default to today, so an untouched search covers the current day
        // only.
        fromd.setValue(LocalDate.now());
        DatePicker tod = new DatePicker();
        UsageTrackingTools.setOnlyIdForRobot(tod, "ResResource.L_TO");
        tod.setValue(LocalDate.now());
        VBox right = new VBox(16.0, fromd, tod);
        HBox lr = new HBox(16.0, left, right);
        VBox comdate = new VBox(24.0, column_title_comments,
                comments,
                column_title_exposure,
                lr
        );

        // createActionButton returns a pair: element 0 is the node placed in the layout and
        // element 1 is the button that gets the width and the handler.
        Node[] open = FxTools.createActionButton(RxText.L_FIND);
        UsageTrackingTools.register((Button)open[1], "RxText.L_FIND");
        Button clear = new Button(RxText.L_CLEAR);
        UsageTrackingTools.register(clear, "RxText.L_CLEAR");
        ((Button)open[1]).setPrefWidth(104.0);
        clear.setPrefWidth(104.0);
        VBox fbuttons = new VBox(14.0, open[0], clear);
        TableView<Person> imagePatientTableView = createPatientTable();
        // Stored in a field so that code outside this method can reach the find-by-image result
        // table.
        m_FindByImageTableView = imagePatientTableView;

        ((Button)open[1]).setOnAction( (e) -> _lambda$createImageSearch$17(fromd, tod, tg, comments, imagePatientTableView, (ActionEvent)e));
        clear.setOnAction( (e) -> _lambda$createImageSearch$18(imagePatientTableView, (ActionEvent)e) );

        HBox patient_row = new HBox(96.0, types, comdate, fbuttons);
        VBox card = new VBox(16.0, patient_row, imagePatientTableView);

        return card;
    }

    /**
     * Updates Patient in Active Patient Table
     *
     * @param patient
     * @return always false
     */
    public boolean updatePatient(CPatient patient) {
        // A null list means nothing has been loaded, and the call then returns without touching
        // the table.
        if (m_PatientList != null) {
            CPatient foundp = null;
            // Matches by person ID and removes the first match, so the updated patient replaces
            // the old entry instead of appearing twice.
            for (CPatient pat : m_PatientList) {
                if (pat.getPersonID() == patient.getPersonID()) {
                    foundp = pat;
                    break;
                }
            }
            if (foundp != null) {
                m_PatientList.remove(foundp);
            } else {// newly added patient ?
                // A patient not yet in the list whose access date is 0 or less gets access data
                // set before being appended.
                if (patient.getAccessDate() <= 0) {
                    setPatientAccessData(patient);
                }
            }
            m_PatientList.add(patient);

            // The FX thread receives a snapshot, so later changes to m_PatientList from other
            // threads do not alter the list handed to the table.
            ArrayList<CPatient> patsis =
                    new ArrayList<>(m_PatientList);
            Platform.runLater(() -> {
                setPatientTableData(m_PatientTableView, patsis);
            });

            // Both branches return false.
            return false;
        }
        return false;
    }

    VBox createPatientSearch(VBox module_content) {
        Node[] pop1 = FxTools.createActionButton(ResResource.L_ADD_PATIENT);
        m_AddPatientSG = pop1[0];
        m_AddPatient = (Button)pop1[1];
        UsageTrackingTools.register(m_AddPatient,"ResResource.L_ADD_PATIENT" );
        m_AddPatient.setOnAction((e) -> _lambda$createPatientSearch$20(module_content, (ActionEvent)e));

        Node[] open = FxTools.createActionButton(AdmText.L_SEARCH);
        open[0].setFocusTraversable(false);
        open[1].setFocusTraversable(false);
        TextField searchTF = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(searchTF, "Search_TextField");
        filterField = searchTF;
        searchTF.setPromptText(ResBase.L_TYPE_IN_ID_OR_NAME);
        searchTF.setStyle("-fx-border-color:transparent;"
                + "-fx-background-color:transparent;"
        );

        m_PatientTableView = createPatientTable();
        // Index 7 depends on the column order that createPatientTable builds. This column is the
        // one searches sort descending.
        m_PatientDateCol = (TableColumn) m_PatientTableView.getColumns().get(7); // date column used for default sorting

        Button buttonSearch = FxTools.createImageButton("i_search_primary.png",
                "i_search_selected.png"
        );
        searchTF.setAlignment(Pos.CENTER_LEFT);
        HBox patient_search_box = new HBox(0.0, searchTF, buttonSearch);
        patient_search_box.setPadding(new Insets(0.0, 8.0, 0.0, 0.0));
        patient_search_box.setAlignment(Pos.CENTER);
        searchTF.setPrefWidth(288);

        Button buttonRefresh= new Button(RxText.L_REFRESH);
        buttonRefresh.setOnAction( (e) -> {
            _lambda$createPatientSearch$21((ActionEvent) e);
        });
        UsageTrackingTools.register(buttonRefresh,"RxText.L_REFRESH", " patient_management");

        // With auto find, the action button node is hidden and never placed in the row. Otherwise
        // the Refresh button is hidden, and the image button, action button and Enter in the text
        // field all get search handlers.
        if (m_AutoFind) {
            open[0].setVisible(false);
        }
        else {
            buttonRefresh.setVisible(false);
            buttonSearch.setOnAction( (e) -> {
                _lambda$createPatientSearch$22((ActionEvent) e);
            });
            ((Button)open[1]).setOnAction( (e) -> {
                _lambda$createPatientSearch$23((ActionEvent)e);
            } );
            filterField.setOnAction( (e) -> {
                _lambda$createPatientSearch$24((ActionEvent)e);
            });
        }

        // The third element of the row is the Refresh button in auto find mode and the search
        // action button otherwise.
        HBox patient_row = new HBox(32.0, pop1[0], patient_search_box, ((m_AutoFind) ? buttonRefresh : open[0]) );
        patient_search_box.setStyle("-fx-border-color:dark-54;"
                + "-fx-border-radius:2;"
        );
        patient_search_box.setMinHeight(34);
        patient_search_box.setPrefHeight(34);
        patient_search_box.setMaxHeight(34);
        VBox card = new VBox(16.0, patient_row, m_PatientTableView);
        return card;
    }

    private void search(String findstring)
    {
        // Only one load runs at a time. A call made while one runs is logged and dropped, not
        // queued.
        if (m_FindRunning) {
            RxLogWriter.LOG.debug("PatientPanelFx:search:previous find already running, do nothing...");
            return;
        }
        module_content.setCursor(Cursor.WAIT);
        Thread loader = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // When setting 54 is 1, a string that matches everything (null, empty, "%" or
                    // "%%") first needs the user's confirmation.
                    boolean warnForSelectAll = (RxSettings.getGN(54, 0) == 1);
                    if(warnForSelectAll && (findstring==null || findstring.length()==0 || findstring.equals("%") || findstring.equals("%%")))
                    {
                        int opt = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                            ResResource.MSG_FETCH_ALL,
                            ResResource.L_FIND_PATIENTS, 
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE
                        );
                        // Declining leaves an empty table sorted by the date column descending and
                        // restores the normal cursor.
                        if(opt!=JOptionPane.YES_OPTION)
                        {
                            ArrayList<CPatient> patsis = new ArrayList<>();
                            m_PatientList=patsis;
                            setPatientTableData(m_PatientTableView, patsis);
                            m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
                            m_PatientTableView.getSortOrder().clear();
                            m_PatientTableView.getSortOrder().add(m_PatientDateCol);
                            module_content.setCursor(Cursor.DEFAULT);
                            m_FindRunning = false;
                            return;
                        }
                    }

                    // Result cap from setting 62, 200 by default, passed to selectCPatient.
                    int max = RxSettings.getGN(62, 200);
                    long t1 = System.currentTimeMillis();
                    try {
                        m_PatientList = m_App.getResourceProxy()
                                             .selectCPatient(findstring, 
                                                            max, 
                                                            m_App.getCurrentUser().getUserToken()
                        );
                    } catch (Exception ex) {
                    }

                    // A null result is shown as an empty table.
                    if (m_PatientList == null) {
                        ArrayList<CPatient> patsis = new ArrayList<>();
                        m_PatientList=patsis;
                        setPatientTableData(m_PatientTableView, patsis);
                        m_FindRunning = false;
                        return;
                    }
                    // Example: with max 200, a result of 200 rows shows the warning. A max of 0 or
                    // less skips the check.
                    if (max > 0 && m_PatientList.size() >= max) {
                        String msg = String.format(ResResource.E_TOO_MANY_PATIENTS, max);
                        JOptionPane.showMessageDialog(m_App.getMainFrame(), 
                                msg, 
                                ResResource.L_FIND_PATIENTS, 
                                JOptionPane.WARNING_MESSAGE
                        );
                    }

                    RxLogWriter.LOG.debug("PatientPanelFx:search:FOUND:"
                            + m_PatientList.size()
                            + ":took:" + (float) ((System.currentTimeMillis() - t1) / 1000.0) + "s"
                    );

                    // Providers are attached first. Then, unless the user has permission 54,
                    // patients the user does not own are removed.
                    ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));

                    if (!m_App.getCurrentUser().hasPermission(54))
                        ResTools.removeNotOwned(m_App.getCurrentUser(),  m_PatientList);

                    ArrayList<CPatient> patsis = new ArrayList<>();
                    for (CPatient patient : m_PatientList) {
                        patsis.add(patient);
                        // Access date and time are copied from the person's updated date and time,
                        // so the sort and the date column reflect the last update.
                        patient.setAccessDate(patient.getPerson().getUpdatedDate());
                        patient.setAccessTime(patient.getPerson().getUpdatedTime());
                    }

                    // Orders newest first by date, then by time. Example: access dates 10 and 20
                    // give 20 - 10 = 10 > 0 when the dated-10 patient is e1, so the dated-20
                    // patient comes first.
                    Collections.sort(patsis, new Comparator<CPatient>() {
                        @Override
                        public int compare(CPatient e1, CPatient e2) {
                            int diff = e2.getAccessDate() - e1.getAccessDate();
                            if(diff==0)
                                return e2.getAccessTime() - e1.getAccessTime();
                            else
                                return diff;
                        }
                    });
                    m_PatientList=patsis;
                    RxLogWriter.LOG.debug("Sort patients:"+(float) ((System.nanoTime()-t1)/1E06));


                    // runAndWait blocks the loader until the table is filled, sorted and the
                    // cursor reset. m_FindRunning is therefore cleared only after the new rows are
                    // shown.
                    FxTools.runAndWait( () -> {
                        setPatientTableData(m_PatientTableView, patsis);
                        m_PatientDateCol.setSortType(TableColumn.SortType.DESCENDING);
                        m_PatientTableView.getSortOrder().clear();
                        m_PatientTableView.getSortOrder().add(m_PatientDateCol);
                        module_content.setCursor(Cursor.DEFAULT);
                    });
                } catch (Exception ex) { RxLogWriter.LOG.error(ex); }
                // Also reached after an exception has been caught and logged, so a failed load
                // does not block later searches.
                m_FindRunning = false;
            }
        });
        // Set before the thread starts, so a second call arriving straight after this one already
        // sees the flag.
        m_FindRunning = true;
        loader.start();
    }
  
      
  /**
   * Mutable holder for a flag that a lambda has to change, since captured locals must be
   * effectively final.
   */
	/**
	 * Mutable flag holder, so a request to stop can be set here and seen by the loader thread that
	 * holds the same object.
	 */
    /**
     * Mutable holder that lets the dialog lambda run through invokeAndWait report a cancel back to
     * the worker thread, since captured locals must be effectively final.
     */
  /**
   * Mutable flag that the nested lambdas can capture, since captured locals must be effectively
   * final. Once value is true, the load phase and every worker return at their next check.
   */
  private class BooleanWrapper
  {
         boolean value = false;
      
      BooleanWrapper()
      {
          value = false;
      };
  }
    
    
    /**
     * Creates eight columns, each bound to a Person property, with widths tied to the table width
     * and rows built by createPatientRow; the caller adds the returned table to a layout.
     */
    TableView<Person> createPatientTable() {
        TableView<Person> patientTableView = new TableView<>();
        UsageTrackingTools.setOnlyIdForRobot(patientTableView, "patientTableView");
        patientTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");
        
        TableColumn<Person, ImageView> photoCol = new TableColumn<>(ResResource.L_PHOTO);
        UsageTrackingTools.setOnlyIdForRobot(photoCol, "ResResource.L_PHOTO");
        TableColumn firstNameCol = new TableColumn<Person, String>(ResourceLabels.L_FirstName);
        UsageTrackingTools.setOnlyIdForRobot(firstNameCol, "ResourceLabels.L_FirstName");
        TableColumn lastNameCol = new TableColumn<Person, String>(ResourceLabels.L_LastName);
        UsageTrackingTools.setOnlyIdForRobot(lastNameCol, "ResourceLabels.L_LastName");
        TableColumn<Person, String[]> personIdCol = new TableColumn<Person, String[]>(ResResource.L_PERSON_ID);
        UsageTrackingTools.setOnlyIdForRobot(personIdCol, "ResResource.L_PERSON_ID");
        TableColumn ageCol = new TableColumn<Person, String>(ResResource.L_AGE);
        UsageTrackingTools.setOnlyIdForRobot(ageCol, "ResResource.L_AGE");
        TableColumn genderCol = new TableColumn<Person, String>(ResourceLabels.L_Gender);
        UsageTrackingTools.setOnlyIdForRobot(genderCol, "ResourceLabels.L_Gender");
        TableColumn commentsCol = new TableColumn<Person, String>(ResResource.L_REG_COMMENTS);
        UsageTrackingTools.setOnlyIdForRobot(commentsCol, "ResResource.L_REG_COMMENTS");
        TableColumn m_PatientDateCol = new TableColumn<Person, LocalDateTime>(ResResource.L_DATE);
        UsageTrackingTools.setOnlyIdForRobot(m_PatientDateCol, "ResResource.L_DATE");
        
        photoCol.setSortable(false);
        
        // Read once when the table is built, so changing setting 55 later does not affect this
        // table's comparator.
        final int pidSorting = RxSettings.getGN(55, 0);
        
        // do the comparison here:
        personIdCol.setComparator((sv1,sv2) -> {
            int result = 0;
            final String v1 = sv1[0];
            final String v2 = sv2[0];
            final String p1 = sv1[1];
            final String p2 = sv2[1];
            if (pidSorting == 0) {
                result = StrTools.safeCompareAsIntegers(p1,p2);
            }
            else if (pidSorting == 1) {
                result = StrTools.safeCompare(v1,v2);
            }
            else  if (pidSorting == 2) {
                result = StrTools.safeCompareAsIntegers(v1,v2);
            }
            else if (pidSorting == 3) {
                result = TableModelPatient.comparePidWithPrefix(v1,v2);
            }
            return result;
        });
        
        //Javafx: Multiline table header hack
        final Label columnTitle = new Label(" ");
        columnTitle.setPrefHeight(32);
        columnTitle.setWrapText(true);
        columnTitle.setTextAlignment(TextAlignment.CENTER);
        columnTitle.setAlignment(Pos.CENTER);
        photoCol.setGraphic(columnTitle);
                
        photoCol.setStyle("-fx-alignment: CENTER; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
        
        firstNameCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
        lastNameCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
        
        personIdCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-size: 10pt;");
        
        ageCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");    
        genderCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
        commentsCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
        m_PatientDateCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-border-width: 0 0 1 0;-fx-font-family: \"Roboto Regular\";-fx-font-size: 10pt;");
                
        patientTableView.getColumns().addAll(photoCol, lastNameCol, firstNameCol, personIdCol, ageCol, genderCol, commentsCol, m_PatientDateCol);
        // Unconstrained policy keeps the bound preferred widths below instead of stretching
        // columns to fill the table.
        patientTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        patientTableView.setTableMenuButtonVisible(true);

        // The fractions add up to 0.99 of the table width; at 1000 pixels the photo column prefers
        // 70, each name and ID column 100, age and gender 50 and comments 420.
        photoCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.07));
        lastNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.10));
        firstNameCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.10));
        personIdCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.10));
        ageCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05));
        genderCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.05));
        commentsCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.42));
        m_PatientDateCol.prefWidthProperty().bind(patientTableView.widthProperty().multiply(0.1));
        
        // PropertyValueFactory finds Person's matching property or getter by reflection from these
        // names, so renaming a Person member leaves its column empty without any error.
        photoCol.setCellValueFactory(new PropertyValueFactory<>("image"));
        firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
        lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
        personIdCol.setCellValueFactory(new PropertyValueFactory<>("personId"));
        ageCol.setCellValueFactory(new PropertyValueFactory<>("age"));
        genderCol.setCellValueFactory(new PropertyValueFactory<>("gender"));
        commentsCol.setCellValueFactory(new PropertyValueFactory<>("comments"));
        m_PatientDateCol.setCellValueFactory(new PropertyValueFactory<>("date"));
        
        // do the data presentation here:
        personIdCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, String[]>) value -> value[0]);
        
        // Dates show in the locale's short date style, so the time part of the LocalDateTime is
        // not shown.
        m_PatientDateCol.setCellFactory((FxTools.AbstractConvertCellFactory<Object, LocalDateTime>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
        
        VBox.setVgrow(patientTableView, Priority.ALWAYS);
        new SimpleObjectProperty<>();
        
        patientTableView.setRowFactory((TableView<Person> table) -> {
            return createPatientRow(patientTableView, (TableView) table);
        });
        
        return patientTableView;
    }
    
    /**
     * Returns the index of the first card flagged maximized, or 0 when none is, so "none
     * maximized" and "first card maximized" save the same value.
     */
    private int getMaxView() {
        int maxView = 0;
        for (int i = 0; i < cards.size(); i++) {
            boolean isMaximized = (boolean)cards.get(i).m_Children[0].getProperties().get("Romexis.VBox.Maximized");
            if (isMaximized) {
                maxView = i;
                break;
            }
        }
        
        return maxView;
    }
    
    /**
     * Stores the maximized card index as setting 6000 for this workstation's device ID; any
     * failure is only logged, so closing still goes ahead.
     */
    private void updatePatientModuleViewMaximizedLocalSetting() {
        try {
            DbTools.updateSettingN(m_App.getBaseProxy(), m_App.getClientWorkstation().getDeviceID(), 6000, getMaxView());
        } catch (final Throwable e) {
            RxLogWriter.LOG.catching(e);
        }
    }
    
    @Override
    public boolean canClose() {
        if (m_ImagesLoading) {
            return false;
        }
        if (preview_popup != null && preview_popup.isShowing()) {
            Platform.runLater(() -> {
                preview_popup.getScene().setCursor(Cursor.DEFAULT);
                preview_popup.hide();
            });
        }
        updatePatientModuleViewMaximizedLocalSetting();
        
        return true;
    }
    
    @Override
    public void selectPatient(final CPatient patient, final ImageInfo imageInfo, final boolean changeModule, final Runnable andThen) {
        if ( m_PatientSelection){
            RxLogWriter.LOG.debug("PatientPanelFx:selectPatient:patient selection already ongoing, do nothing...");
            return;
        }
        
        // When setting 2501 is 1, the event is sent before any dialog, so it goes out even if the
        // user later cancels. Days stay -1 when attribute 1200 is missing or below 1, or when the
        // date calculation throws, and any lower result is raised to -1.
        if(RxSettings.getGN(2501, 0) == 1) {
            int latestAccessDate = -1;
            PersonAttrib accessDateAttrib = patient.getAttrib(1200);
            if (accessDateAttrib != null) {
                latestAccessDate = patient.getAttrib(1200).getIntValue();
            }
            int daysSinceLastOpened = -1;
            try {
                int date = RxTimeTools.getDateInt();

                RxLogWriter.LOG.debug("Date: " + String.valueOf(date));
                RxLogWriter.LOG.debug("Latest access date: " + String.valueOf(latestAccessDate));
                if (latestAccessDate < 1) {
                    daysSinceLastOpened = -1;
                } else {
                    daysSinceLastOpened = RxTimeTools.getDateDiff(date, latestAccessDate);
                    RxLogWriter.LOG.debug("Days since last opened: " + String.valueOf(daysSinceLastOpened));
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
            if (daysSinceLastOpened < -1) {
                daysSinceLastOpened = -1;
            }
            
            // Send Patient Opened event to PMIOT
            PmIotIntegrationUtilities.submitPatientOpenedEvent(daysSinceLastOpened, m_App.getBaseProxy());
        }
        
        m_PatientSelection = true;
        final Scene scene = module_content.getScene();
        // The progress window has no owner when module_content is not yet in a scene; zero delays
        // make it appear at once, and the range set to 0–1 is widened to 0–100 right after.
        m_ProgressMonitor = new FxProgressMonitor(scene == null ? null : scene.getWindow(), ResResource.L_SELECT_PATIENT, ResImg.L_LOADING_IMAGES + "...", 0, 1);
        m_ProgressMonitor.setMillisToDecideToPopup(0); 
        m_ProgressMonitor.setMillisToPopup(0);         
        
        m_ProgressMonitor.setProgress(0);
        m_ProgressMonitor.setMaximum(100);
        // Everything in run() happens off both UI threads, so all FX and Swing work inside is
        // posted to those threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // While the preview popup is up, it shows a wait cursor and the monitor is kept
                // above it.
                if (preview_popup != null && preview_popup.isShowing()) {
                    Platform.runLater(() -> {
                        preview_popup.getScene().setCursor(Cursor.WAIT);
                        //to be on top of everything
                        m_ProgressMonitor.setAlwaysOnTop(true);
                    });
                }
                
                BooleanWrapper userCancelled = new BooleanWrapper();

                // An access reason is handled only when the patient is a different object from the
                // current one; reselecting the same instance skips this step.
                if (m_App.getCurrentPatient() != patient) {

                    // With setting 53 equal to 1, the modal dialog runs on the Swing thread, and
                    // invokeAndWait blocks this worker until it closes.
                    if (RxSettings.getGN(53, 0) == 1) {
                        try {
                            SwingUtilities.invokeAndWait(() -> {

                                // The preselected reason is the patient's own if positive;
                                // otherwise it is 5 when the person's updated date is nonzero and
                                // not today's Rx date, else 1. For example, an updated date of 0
                                // gives 1.
                                int initialAccessReason = (patient.getAccessReason() > 0) ? patient.getAccessReason() :
                                        ((patient.getPerson().getUpdatedDate() != 0) &&
                                                patient.getPerson().getUpdatedDate() != (RxTimeTools.getRxDateTime().m_Date)) ?
                                                5 : 1;

                                AccessReasonDlg reasonDlg = new AccessReasonDlg(m_App.getMainFrame(), null, initialAccessReason);
                                reasonDlg.setVisible(true);

                                // Only OK stores the chosen reason; closing the dialog any other
                                // way marks the selection as cancelled.
                                if (reasonDlg.getReturnValue() == JOptionPane.OK_OPTION) {
                                    patient.setAccessReason(reasonDlg.getReason());
                                } else {
                                    userCancelled.value = true;
                                }
                            });

                        } catch (InvocationTargetException | InterruptedException e) {
                        }
                    } else if (patient.getAccessReason() <= 0){
                        if (patient.getPerson().getUpdatedDate() != 0 && patient.getPerson().getUpdatedDate() != (RxTimeTools.getRxDateTime().m_Date)) {
                            patient.setAccessReason(5);
                        } else {
                            patient.setAccessReason(1);
                        }
                    }
                }

                // On cancel, the monitor and popup are closed and the flag is cleared so a new
                // selection can start; the patient is not activated and andThen never runs.
                if (userCancelled.value) {
                    Platform.runLater(() -> m_ProgressMonitor.close());
                    if (preview_popup != null && preview_popup.isShowing()) {
                        Platform.runLater(() -> {
                            preview_popup.getScene().setCursor(Cursor.DEFAULT);
                            preview_popup.hide();
                        });
                    }
                    m_PatientSelection = false;
                    return;
                }

                    // Polls every 50 ms until image loading ends; interrupts are swallowed, so the
                    // wait only ends when the flag clears.
                    while (m_ImagesLoading) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ignored) {}

                    }

                    Platform.runLater(() -> m_ProgressMonitor.close());
                if (preview_popup!= null && preview_popup.isShowing()) {
                    Platform.runLater(() -> {
                        preview_popup.getScene().setCursor(Cursor.DEFAULT);
                        preview_popup.hide();
                    });
                }
                // The flag is cleared right after setActivePatient, before the access attributes
                // are written, so another selection may start while this one finishes.
                SwingUtilities.invokeLater(() -> {
                    m_App.setActivePatient(patient);
                    m_PatientSelection = false;
                    setPatientAccessData(patient);

                    // The table refresh goes back to the FX thread because this block runs on the
                    // Swing thread.
                    Platform.runLater(() -> setPatientTableData(m_PatientTableView, m_PatientList));

                    if (imageInfo != null) {
                        boolean result = false;
                        // A negative image ID stands for a study: an ID of -7 selects the entry of
                        // cstudies whose study ID is 7.
                        if (imageInfo.getImageID() < 0) {
                            //is study, open study
                            CStudy cstudy = null;
                            for (CStudy st : cstudies) {
                                if (st.getStudyID() == -imageInfo.getImageID()) {
                                    cstudy = st;
                                    break;
                                }
                            }

                            result = m_App.openImage(cstudy);
                            UsageTrackingTools.imageOpened(14, "PatientPanel_ImagePreview");
                        } else {
                            if (m_CDImages.get(imageInfo.getImageID()) == null) {
                                result = m_App.openImage(imageInfo);
                            } else {
                                CDecodedImage cdi = m_CDImages.get(imageInfo.getImageID());
                                // Either licensed feature 152 or 153 enables the smile-photo route
                                // below.
                                boolean smileEnabled = m_App.isFeatureLicensed(152)
                                        || m_App.isFeatureLicensed(153);
                                
                                // Because && binds tighter than ||, intra photo images always take
                                // the SmileDesign route; smile photos take it only when licensed
                                // and not standalone.
                                if ((smileEnabled && !UITools.isSmileDesignStandalone() && cdi.getCImage().isSmileDesignSmilePhotoImage() ||
                                        cdi.getCImage().isSmileDesignIntraPhotoImage())){
                                    Object [] params = new Object[] {cdi, "SmileDesign"};
                                    result = m_App.openImage(params);
                                    UsageTrackingTools.imageOpened(cdi.getImageType(), "PatientPanel_ImagePreview");
                                } else {
                                    result = m_App.openImage(cdi);
                                    UsageTrackingTools.imageOpened(cdi.getImageType(), "PatientPanel_ImagePreview");
                                }
                            }
                        }
                        // A failed open shows an error dialog, and andThen runs on the FX thread
                        // only after a successful open.
                        if (!result) {
                            JOptionPane.showMessageDialog(m_App.getMainFrame(), ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE);
                        } else {
                            // Run runnable afterwards
                            if (andThen != null) {
                                Platform.runLater(andThen);
                            }
                        }
                    } else if (changeModule && (andThen == null)) {
                        m_App.setSelectedModule("Files", true);
                    } else {
                        // Run runnable afterwards
                        if (andThen != null) {
                            Platform.runLater(andThen);
                        }
                    }

                });
            }
        }).start();
    }
    
    
    // save date when patient seen by user
    private void setPatientAccessData(final CPatient patient) {
        
        // Both lookups happen before any change, so whether to update or insert is decided from
        // the patient's state on entry.
        PersonAttrib accessDateAttrib = patient.getAttrib(1200);
        PersonAttrib accessTimeAttrib = patient.getAttrib(1201);
        
        final boolean dateAttribExists = accessDateAttrib != null;
        final boolean timeAttribExists = accessTimeAttrib != null;
        try {
            final int updatedBy = m_App.getCurrentUser().getPersonID();
            final int date = RxTimeTools.getDateInt();
            patient.setAccessDate(date);
            final int time = RxTimeTools.getTimeInt();
            patient.setAccessTime(time);
            if (dateAttribExists) {
                RxLogWriter.LOG.debug("Old access date attribute value: " + accessDateAttrib.getIntValue());
                // The history record is built before setIntValue, and only its updatedBy is
                // changed to the current user.
                PersonAttrib historyAccessDateAttrib = new PersonAttrib(accessDateAttrib);
                historyAccessDateAttrib.setUpdatedBy(updatedBy);
                accessDateAttrib.setIntValue(date);
                PersonAttrib updatedAttrib = m_App.getResourceProxy().updatePersonAttrib(accessDateAttrib, historyAccessDateAttrib,m_App.getCurrentUser().getUserToken());
                patient.removeAttrib(1200);
                patient.addAttrib(updatedAttrib);
            } else {
                final PersonAttrib newAccessDateAttrib = new PersonAttrib();
                newAccessDateAttrib.setAttribType(1200);
                newAccessDateAttrib.setPersonID(patient.getPersonID());
                newAccessDateAttrib.setIntValue(date);
                newAccessDateAttrib.setUpdatedBy(updatedBy);
                PersonAttrib updatedAttrib = m_App.getResourceProxy().insertPersonAttrib(newAccessDateAttrib, m_App.getCurrentUser().getUserToken());
                patient.addAttrib(updatedAttrib);
            }
            if (timeAttribExists) {
                RxLogWriter.LOG.debug("Old access time attribute value: " + accessTimeAttrib.getIntValue());
                PersonAttrib historyAccessTimeAttrib = new PersonAttrib(accessTimeAttrib);
                historyAccessTimeAttrib.setUpdatedBy(updatedBy);
                accessTimeAttrib.setIntValue(time);
                PersonAttrib updatedAttrib = m_App.getResourceProxy().updatePersonAttrib(accessTimeAttrib, historyAccessTimeAttrib,m_App.getCurrentUser().getUserToken());
                patient.removeAttrib(1201);
                patient.addAttrib(updatedAttrib);
            } else {
                final PersonAttrib newAccessTimeAttrib = new PersonAttrib();
                newAccessTimeAttrib.setAttribType(1201);
                newAccessTimeAttrib.setPersonID(patient.getPersonID());
                newAccessTimeAttrib.setIntValue(time);
                newAccessTimeAttrib.setUpdatedBy(updatedBy);
                PersonAttrib updatedAttrib = m_App.getResourceProxy().insertPersonAttrib(newAccessTimeAttrib, m_App.getCurrentUser().getUserToken());
                patient.addAttrib(updatedAttrib);
            }
        } catch (final Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    VBox createDICOMWorklist() {

        Label idn = FxTools.getInputLabel(ResResource.L_PERSON_ID);
        Label firstn = FxTools.getInputLabel(ResourceLabels.L_FirstName);
        Label lastn = FxTools.getInputLabel(ResourceLabels.L_LastName);
        Label dobn = FxTools.getInputLabel(ResourceLabels.L_DateOfBirth);

        // Label column for the patient fields; the 28 spacing here against 14 in the field column
        // below is what keeps each label level with its input.
        VBox infobox1_left = new VBox(28, idn, firstn, lastn, dobn);

        infobox1_left.setAlignment(Pos.TOP_RIGHT);
        // The top inset of 44 leaves room for the column title that heads the field column, which
        // the label column does not have.
        infobox1_left.setPadding(new Insets(44, 0, 0, 0));

        Label column_title_left = FxTools.getColumnTitle(ResResource.L_PATIENT);

        VBox infobox3_left = new VBox(64, infobox1_left);
        infobox3_left.setAlignment(Pos.TOP_RIGHT);

        TextField idr = new TextField();
        TextField firstr = new TextField();
        TextField lastr = new TextField();
        DatePicker dobr = new DatePicker();
        // Without this hook a date erased from the editor text could stay as the picker value and
        // still be sent as a filter.
        updateDatePickerStateIfFieldIsEmpty(dobr);
        UsageTrackingTools.setOnlyIdForRobot(idr, "ResResource.L_PERSON_ID");
        UsageTrackingTools.setOnlyIdForRobot(firstr, "ResourceLabels." + "L_FirstName");
        UsageTrackingTools.setOnlyIdForRobot(lastr, "ResourceLabels." + "L_LastName");
        UsageTrackingTools.setOnlyIdForRobot(dobr, "ResourceLabels." + "L_DateOfBirth");
        VBox infobox4_left = new VBox(14, column_title_left, idr, firstr, lastr, dobr);
        infobox4_left.setAlignment(Pos.TOP_LEFT);

        VBox infobox6_left = new VBox(64, infobox4_left);
        infobox6_left.setAlignment(Pos.TOP_LEFT);

        HBox infobox_left = new HBox(26, infobox3_left, infobox6_left);

        Label waetitlen = FxTools.getInputLabel(ResResource.L_WORKLIST_AE_TITLE);
        Label caetitlen = FxTools.getInputLabel(ResResource.L_CALLING_AE_TITLE);
        Label saetitlen = FxTools.getInputLabel(ResResource.L_SCHEDULED_AE_TITLE);
        Label accessionn = FxTools.getInputLabel(RxText.L_ACCESSION_NUMBER);
        Label modalityn = FxTools.getInputLabel(RxText.L_MODALITY);

        VBox infobox1_mid = new VBox(28, waetitlen, caetitlen, saetitlen, accessionn, modalityn);

        infobox1_mid.setAlignment(Pos.TOP_RIGHT);
        infobox1_mid.setPadding(new Insets(44, 0, 0, 0));

        Label column_title_mid = FxTools.getColumnTitle(ResResource.L_DICOM);

        TextField waetitler = new TextField();
        TextField caetitler = new TextField();
        TextField saetitler = new TextField();
        TextField accessionr = new TextField();
        Button selecteae = new Button("...");
        UsageTrackingTools.register(selecteae, "_Select AE Worklist");
        selecteae.setPrefHeight(32.0);
        HBox selectbox = new HBox(16, waetitler, selecteae);

        UsageTrackingTools.setOnlyIdForRobot(waetitler, "ResResource.L_WORKLIST_AE_TITLE");
        UsageTrackingTools.setOnlyIdForRobot(caetitler, "ResResource.L_CALLING_AE_TITLE");
        UsageTrackingTools.setOnlyIdForRobot(saetitler, "ResResource.L_SCHEDULED_AE_TITLE");
        UsageTrackingTools.setOnlyIdForRobot(accessionr, "RxText.L_ACCESSION_NUMBER");

        // Default calling AE title for this workstation's device; the AE block further down may
        // overwrite it with a global setting.
        final String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(this.m_App.getClientWorkstation().getDeviceID());

        caetitler.setText(clientAeTitle);
        // Setting 405 is read with the client title as its fallback, so an unset value shows the
        // calling title here too.
        String scheduledAeTitle = CLocalSettings.getStringVal(405, clientAeTitle);
        saetitler.setText(scheduledAeTitle);
        saetitler.focusedProperty().addListener((observable, oldValue, newValue) ->
                _lambda$createDICOMWorklist$49(saetitler, observable, oldValue, newValue));
        ComboBox<String> modalityd = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(modalityd, "RxText.L_MODALITY");
        modalityd.setPromptText("Any");
        // The combo starts with no selection and shows the prompt; performFindButtonAction treats
        // no selection and index 0 the same way.
        ObservableList<String> items4 = FXCollections.observableList(Arrays.asList(DcmConstants.QUERY_MODALITIES));
        modalityd.setItems(items4);
        modalityd.setPrefWidth(144.0);

        // The handler gets both title fields, the client title and the modality combo, so it can
        // change the defaults set above.
        selecteae.setOnAction(e -> _lambda$createDICOMWorklist$52(waetitler, caetitler, clientAeTitle, modalityd, e));

        VBox infobox2_mid = new VBox(14, column_title_mid, selectbox, caetitler, saetitler, accessionr, modalityd);
        infobox2_mid.setAlignment(Pos.TOP_LEFT);

        HBox infobox_mid = new HBox(26, infobox1_mid, infobox2_mid);

        Label startfromn = FxTools.getInputLabel(ResResource.L_START_DATE_FROM);
        Label startton = FxTools.getInputLabel(ResResource.L_START_DATE_TO);

        VBox infobox1_right = new VBox(28, startfromn, startton);

        infobox1_right.setAlignment(Pos.TOP_RIGHT);
        infobox1_right.setPadding(new Insets(44, 0, 0, 0));

        Label column_title_right = FxTools.getColumnTitle(ResResource.L_PROCEDURE);

        DatePicker startfromr = new DatePicker();
        startfromr.setValue(LocalDate.now());
        updateDatePickerStateIfFieldIsEmpty(startfromr);

        DatePicker starttor = new DatePicker();
        starttor.setValue(LocalDate.now());
        updateDatePickerStateIfFieldIsEmpty(starttor);
        UsageTrackingTools.setOnlyIdForRobot(startfromr, "ResResource.L_START_DATE_FROM");
        UsageTrackingTools.setOnlyIdForRobot(starttor, "ResResource.L_START_DATE_TO");

        VBox infobox2_right = new VBox(14, column_title_right, startfromr, starttor);
        infobox2_right.setAlignment(Pos.TOP_LEFT);

        HBox infobox_right = new HBox(26, infobox1_right, infobox2_right);

        // open[0] is the container to lay out, open[1] the button itself
        Node[] open = FxTools.createActionButton(RxText.L_FIND);
        {
            Button button = (Button) open[1];
            UsageTrackingTools.register(button, "RxText.L_FIND");
        }

        Button select = new Button(RxText.L_SELECT);
        UsageTrackingTools.register(select, "RxText.L_SELECT");
        Button clear = new Button(RxText.L_CLEAR);
        UsageTrackingTools.register(clear, "RxText.L_CLEAR");

        // One width for all three action buttons so the vertical button column lines up.
        int BUTTON_WIDTH = 104;
        ((Button) open[1]).setPrefWidth(BUTTON_WIDTH);
        select.setPrefWidth(BUTTON_WIDTH);
        clear.setPrefWidth(BUTTON_WIDTH);

        clear.setOnAction(e -> _lambda$createDICOMWorklist$53(e));

        select.setOnAction(e -> _lambda$createDICOMWorklist$54(e));

        ((Button) open[1]).setOnAction(e -> _lambda$createDICOMWorklist$55(idr, firstr, lastr, dobr, caetitler, saetitler,
                accessionr, modalityd, startfromr, starttor, e));

        // Returns null when no current AE exists; then all the defaults below are skipped and the
        // scene listener never starts a query.
        this.m_CDicomAe = DbTools.selectCurrentDicomAe(this.m_App.getImagingProxy(), null, 7003, 172, ResResource.L_DICOM_WORKLIST, false);
        if (this.m_CDicomAe != null) {
            // Deferred to the FX thread; because it runs after the direct setText calls above, the
            // value from the AE wins.
            Platform.runLater(() -> {
                waetitler.setText(this.m_CDicomAe.getAe().getAeTitle());
            });
            int supportFlag = this.m_CDicomAe.getIntAttrib(300);
            // Example: attribute 300 equal to 1 replaces the calling title set from the client
            // default with the global setting 174 (or its fixed fallback); 0 or less keeps the
            // client default.
            if (supportFlag > 0) {
                String serverAeTitle = RxSettings.getGS(174, "ROMEXIS_SCU");
                Platform.runLater(() -> {
                    caetitler.setText(serverAeTitle);
                });
            }

            String defaultModality = this.m_CDicomAe.getStringAttrib(302);
            // The modality default applies only when attribute 302 is set; setComboBoxSelection
            // matches it against the same list the combo was filled from.
            if (defaultModality != null && modalityd != null) {
                Platform.runLater(() -> {
                    UITools.setComboBoxSelection(modalityd, DcmConstants.QUERY_MODALITIES, defaultModality);
                });
            }
        }

        // open[0] is placed rather than the button itself, so the wrapper created by
        // createActionButton stays in the layout.
        VBox b = new VBox(14, open[0], select, clear);
        HBox combined = new HBox(60, infobox_left, infobox_mid, infobox_right, b);
        combined.setPadding(new Insets(0, 120, 0, 0));

        // Only the three filter groups grow; the button column keeps its width when space is
        // shared out.
        HBox.setHgrow(infobox_left, Priority.ALWAYS);
        HBox.setHgrow(infobox_mid, Priority.ALWAYS);
        HBox.setHgrow(infobox_right, Priority.ALWAYS);

        this.m_WorklistTableView = new TableView<>();
        m_WorklistTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");
        final ContextMenu worklistCM = new ContextMenu();
        MenuItem mi1 = new MenuItem(RxText.L_DELETE_WORKLIST_ITEM);
        mi1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Worklist selected = PatientPanelFx.this.m_WorklistTableView.getSelectionModel().getSelectedItem();
                // Only local entries that still hold an underlying entry are deleted through the
                // DICOM proxy; a false result or an exception returns early and leaves the row in
                // the table.
                if (selected.m_WorklistEntry.getWorklistEntry() != null && selected.m_WorklistEntry.isLocal()) {
                    try {
                        boolean deleted = PatientPanelFx.this.m_App.getDicomProxy().deleteWorklistEntry(selected.m_WorklistEntry.getWorklistEntry());
                        if (!deleted) {
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                }

                // Reached after a successful delete, or when no proxy delete applies; in both
                // cases only the table row is removed.
                PatientPanelFx.this.m_WorklistTableView.getItems().remove(selected);
            }
        });
        worklistCM.getItems().add(mi1);

        m_WorklistTableView.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent t) {
                // A right-click opens the delete menu only for a selected local entry; for remote
                // entries nothing appears.
                if (t.getButton() == MouseButton.SECONDARY) {
                    Worklist selected = PatientPanelFx.this.m_WorklistTableView.getSelectionModel().getSelectedItem();
                    if (selected != null && selected.m_WorklistEntry.isLocal()) {
                        worklistCM.show(m_WorklistTableView, t.getScreenX(), t.getScreenY());
                    }
                } else if (t.getClickCount() > 1) {
                    PatientPanelFx.this.selectWorklistPatient();
                }
            }
        });
        TableColumn<Worklist, String> personIdCol = new TableColumn<>(ResourceLabels.L_PersonID);
        TableColumn<Worklist, String> lastNameCol = new TableColumn<>(ResourceLabels.L_LastName);
        TableColumn<Worklist, String> firstNameCol = new TableColumn<>(ResourceLabels.L_FirstName);
        TableColumn<Worklist, LocalDate> dobCol = new TableColumn<>(ResourceLabels.L_DateOfBirth);
        TableColumn<Worklist, Integer> ageCol = new TableColumn<>(ResResource.L_AGE);
        TableColumn<Worklist, String> genderCol = new TableColumn<>(ResourceLabels.L_Gender);
        TableColumn<Worklist, String> modalityCol = new TableColumn<>(RxText.L_MODALITY);
        TableColumn<Worklist, String> providerCol = new TableColumn<>(ResResource.L_PROVIDER);
        TableColumn<Worklist, String> descriptionCol = new TableColumn<>(RxText.L_DESCRIPTION);
        TableColumn<Worklist, String> aenumberCol = new TableColumn<>(RxText.L_ACCESSION_NUMBER);
        TableColumn<Worklist, String> localCol = new TableColumn<>(RxText.L_IS_LOCAL);
        m_WorklistTableView.getColumns().addAll(personIdCol, lastNameCol, firstNameCol, dobCol, ageCol, genderCol, modalityCol, providerCol, descriptionCol, aenumberCol, localCol);
        m_WorklistTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        m_WorklistTableView.setTableMenuButtonVisible(true);

        // Width fractions add up to 1.0 (three at 0.1, five at 0.05, three at 0.15), so at a width
        // of 1000 the name and ID columns get 100 each, age 50 and provider 150.
        lastNameCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
        firstNameCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
        personIdCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.1));
        ageCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
        dobCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
        genderCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
        modalityCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));
        providerCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
        descriptionCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
        aenumberCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.15));
        localCol.prefWidthProperty().bind(m_WorklistTableView.widthProperty().multiply(0.05));

        // PropertyValueFactory looks up the matching property method or getter on Worklist by
        // reflection; if a name does not match, the column shows empty cells and no error.
        firstNameCol.setCellValueFactory(new PropertyValueFactory("FirstName"));
        lastNameCol.setCellValueFactory(new PropertyValueFactory("LastName"));
        personIdCol.setCellValueFactory(new PropertyValueFactory("PersonId"));
        ageCol.setCellValueFactory(new PropertyValueFactory("Age"));

        dobCol.setCellValueFactory(new PropertyValueFactory("Dob"));
        genderCol.setCellValueFactory(new PropertyValueFactory("Gender"));
        modalityCol.setCellValueFactory(new PropertyValueFactory("Modality"));
        providerCol.setCellValueFactory(new PropertyValueFactory("Provider"));
        descriptionCol.setCellValueFactory(new PropertyValueFactory("Description"));
        aenumberCol.setCellValueFactory(new PropertyValueFactory("AENumber"));
        localCol.setCellValueFactory(new PropertyValueFactory("local"));

        // Dates are shown in the short localized format of the default locale instead of the ISO
        // form of LocalDate.toString.
        dobCol.setCellFactory((FxTools.AbstractConvertCellFactory<Worklist, LocalDate>) dob ->
                dob.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

        VBox.setVgrow(m_WorklistTableView, Priority.ALWAYS);
        VBox wl = new VBox(28, combined, m_WorklistTableView);

        // Runs the worklist query automatically when the panel is shown, if the AE is configured for it
        wl.sceneProperty().addListener(new ChangeListener<Object>() {
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                // Attribute 303 equal to 1 enables the automatic query; any scene change (shown,
                // removed or moved) triggers this check.
                if (PatientPanelFx.this.m_CDicomAe != null && PatientPanelFx.this.m_CDicomAe.getIntAttrib(303) == 1 && PatientPanelFx.this.isAutomaticWorklistQueryMakeable) {
                    // Cleared before the thread starts, so the scene change that follows, often
                    // removal, only re-arms the flag and does not query again.
                    PatientPanelFx.this.isAutomaticWorklistQueryMakeable = false;
                    Runnable target = () -> {
                        PatientPanelFx.this.performFindButtonAction(idr, firstr, lastr, dobr, caetitler, saetitler, accessionr, modalityd, startfromr, starttor);
                    };
                    // The query runs on a plain thread so the scene-change callback returns at
                    // once; the control values are read on that thread.
                    final Thread thread = new Thread(target);
                    thread.start();
                } else {
                    // Also reached when no AE is configured or attribute 303 is not 1; in that
                    // case the flag just stays true.
                    PatientPanelFx.this.isAutomaticWorklistQueryMakeable = true;
                }
            }
        });
        return wl;
    }

    private void updateDatePickerStateIfFieldIsEmpty(DatePicker datePicker) {
        // Listens to the editor text, not the value, because clearing the text does not by itself
        // reset the picker's value.
        datePicker.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Only an exactly empty string resets the value; whitespace or partly typed text
                // leaves the last value in place.
                if (newValue.equals("")) {
                    datePicker.setValue(null);
                }
            }
        });
    }

    /**
     * Gathers the filters for onMakeWorklistQuery; empty dates become 0 and no modality becomes
     * null, and the text fields are passed as they are, empty strings included.
     */
    private void performFindButtonAction(TextField idr, TextField firstr, TextField lastr, DatePicker dobr, TextField caetitler, TextField saetitler, TextField accessionr, ComboBox<String> modalityd, DatePicker startfromr, DatePicker starttor) {
        LocalDate ld = dobr.getValue();
        int dob = 0;
        if (ld != null) {
            // Each date is packed into one integer by RxTimeTools.getDateInt from year, month and
            // day; an unset picker leaves it at 0.
            dob = RxTimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
        }

        ld = (LocalDate) startfromr.getValue();
        int start = 0;
        if (ld != null) {
            start = RxTimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
        }

        ld = (LocalDate) starttor.getValue();
        int stop = 0;
        if (ld != null) {
            stop = RxTimeTools.getDateInt(ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth());
        }

        String mod = null;
        int index = modalityd.getSelectionModel().getSelectedIndex();
        // Index -1 (prompt shown, nothing chosen) and index 0 both send null, so the first list
        // entry means no modality filter.
        if (index > 0) {
            mod = modalityd.getValue();
        }

        // The argument order differs from the field order: scheduled title before accession, and
        // calling title last after the date range.
        this.onMakeWorklistQuery(firstr.getText(), lastr.getText(), idr.getText(), dob, saetitler.getText(), accessionr.getText(), mod, start, stop, caetitler.getText());
    }

    private void selectWorklistPatient() {
        // Nothing happens without a selected row, so a double-click on empty table space has no
        // effect.
        Worklist wl = this.m_WorklistTableView.getSelectionModel().getSelectedItem();
        if (wl != null) {
            CWorklistEntry cwl = wl.m_WorklistEntry;
            // Selection goes through WorklistPanel with the main frame, and that work is posted to
            // the Swing event thread, not run on the FX thread.
            SwingUtilities.invokeLater(() -> {
                boolean hideConflict = false;
                // Attribute 301 greater than 0 sets hideConflict, which is passed on to
                // onSelectWorklistEntry; 0 or less passes false.
                if (PatientPanelFx.this.m_CDicomAe.getIntAttrib(301) > 0) {
                    hideConflict = true;
                }

                WorklistPanel.onSelectWorklistEntry(PatientPanelFx.this.m_App, PatientPanelFx.this.m_App.getMainFrame(), cwl, hideConflict);
            });
        }

    }


	/**
	 * Runs one remote worklist query from the search fields and shows the result in the worklist
	 * table. Dates are ints, and values of 1000 or less count as not given. The order is: reentry
	 * guard, permission check, AE check, then the search key is built and the activity logged
	 * before the query is sent. Every failure is reported in a dialog rather than thrown, and the
	 * running flag is cleared on both the success and the failure path.
	 */
	protected void onMakeWorklistQuery(String firstName,String lastName,String pid, final int dob, String scheduled, String accession,String modality, int startDateFrom, int startDateTo, String callingAeTitle) {


		// A second call while a query is in progress is dropped without notice; the flag is only
		// set once the early returns below have passed.
		if (this.m_WorklistQueryIsRunning) {
			return;
		}
		// 150: worklist permission
		if (!m_App.getPermissionService().checkPermission(new int[]{150})){
			Alert alert = new Alert(Alert.AlertType.ERROR,ResImg.M_NO_APPROVAL);
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					alert.showAndWait();
				}
			});
			return;
		}
		DcmWorklistScu worklistScu = new DcmWorklistScu();
		IRomexisProxy proxy = null;
		CDicomActivity activity = null;

		// Log messages go to the DICOM proxy when there is one, otherwise to the imaging proxy.
		IRomexisProxy dbProxy = m_App.getDicomProxy() != null ? m_App.getDicomProxy() : m_App.getImagingProxy();
		// With no worklist AE selected, nothing can be queried; the error is logged and shown, and
		// the running flag is never set.
		if (m_CDicomAe==null) {
			RxDBLogWriter.writeLogMsg(dbProxy,ResImg.MSG_WORKLIST_NOT_CONFIGURED,4,null,null);
			SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.MSG_WORKLIST_NOT_CONFIGURED, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE));
			return;
		}
		solmetra.melmetra.Person person = new solmetra.melmetra.Person();

		// Name keys are filled when either name is null or non-empty, and a missing name becomes
		// the wildcard "*". Example: firstName "Ann", lastName "" gives Ann / *. When both are
		// empty strings, no name key is set at all.
		if (firstName == null || lastName==null || 0!=firstName.length() || 0!=lastName.length()) {
			if (firstName != null && firstName.length() > 0) {
				person.setFirstName(firstName);
			} else {
				person.setFirstName("*");
			}

			if (lastName != null && lastName.length() > 0) {
				person.setLastName(lastName);
			} else {
				person.setLastName("*");
			}
		}

		if (dob > 1000) {
			person.setDateOfBirth(dob);
		}
		// PID usage setting: 0 = PID is the external ID, 1 = PID is the other ID
		int pidUsage = RxSettings.getGN(52,0);
		// An empty or null PID adds no ID key; a usage setting other than 0 or 1 also drops the
		// PID.
		if (pid != null && pid.length() > 0) {
			if (pidUsage == 0) {
				person.setExternalID(pid);
			} else if (pidUsage == 1) {
				person.setOtherID(pid);
			}
		}
		// The search key travels as a CPatient inside a CWorklistEntry, the same type the query
		// returns.
		CPatient cpatient = new CPatient(person, null);
		CWorklistEntry worklistEntry = new CWorklistEntry();
		worklistEntry.setCPatient(cpatient);

		worklistEntry.setScheduledStationAeTitle(scheduled);
		worklistEntry.setAccessionNumber(accession);
		if (modality!=null){
			worklistEntry.setModality(modality);
		}
		// Only the end date is stored on the entry; startDateFrom is passed to the query call on
		// its own.
		if (startDateTo>1000){
			worklistEntry.setStartDate(startDateTo);
		}

		try {
			this.m_WorklistQueryIsRunning = true;
			LinkedList<CWorklistEntry> worklist = null;
			IDicomResponseLogger responseLogger=null;
			// The C-FIND is recorded as a DICOM activity before sending, so that its outcome can
			// be attached to it afterwards.
			activity = DcmImage.createDicomActivity("C-FIND",callingAeTitle, m_CDicomAe, "127.0.0.1",0, 1, null, null,1);
				activity = DcmImage.insertDicomActivity(activity, dbProxy);
				RxDBLogWriter.writeLogMsg(dbProxy,"Sending worklist call (C-FIND) to " + m_CDicomAe.getAe().getAeTitle() + ".",2, activity, null);
				
				// The query goes through the DICOM proxy only when that proxy exists and AE
				// attribute 300 is positive; otherwise the local DcmWorklistScu sends it from this
				// client using callingAeTitle.
				if (m_App.getDicomProxy() != null && m_CDicomAe != null && m_CDicomAe.getIntAttrib(300)>0) {
				worklist = m_App.getDicomProxy().doWorklistQuery(m_CDicomAe, startDateFrom, worklistEntry,responseLogger);
			
			} else if (m_CDicomAe != null) {
				worklist = worklistScu.makeWorklistQuery(m_CDicomAe,callingAeTitle, startDateFrom,worklistEntry);
			}
			// Remote results replace only the remote rows; local rows already in the table are
			// kept by setWorklistEntries.
			if (worklist != null && !worklist.isEmpty()) {
				setWorklistEntries(worklist,false);
			} else {
				SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(m_App.getMainFrame(),ResImg.MSG_WORKLIST_QUERY_NO_RESULTS, ResImg.ERR_WORKLIST_QUERY_NO_RESULTS, JOptionPane.INFORMATION_MESSAGE));
				// An empty result clears the whole table, local rows included.
				m_WorklistTableView.setItems(null);
			}

			// The activity is closed with status 8 here and with 9 in the catch block, and only
			// when a DICOM proxy is present.
			if (activity!=null){
				proxy=null;
				if (m_App.getDicomProxy()!=null){
					proxy=m_App.getDicomProxy();
				}else if (m_App.getDicomProxy()!=null){
					proxy=m_App.getDicomProxy();
				}
				if (proxy!=null) 
				DcmImage.updateActivityFinished(8, activity, proxy);
			}
			this.m_WorklistQueryIsRunning = false;
		} catch (Throwable e) {
			// Any Throwable, including errors from the proxy or the SCU, ends up here and is
			// logged, recorded on the activity and shown to the user.
			RxLogWriter.LOG.catching(e);
			if (activity!=null){
				proxy=null;
				if (m_App.getDicomProxy()!=null){
					proxy=m_App.getDicomProxy();
				}else if (m_App.getDicomProxy()!=null){
					proxy=m_App.getDicomProxy();
				}
				if (proxy!=null) {
					RxDBLogWriter.writeLogMsg(proxy,ResResource.E_WORKLIST_QUERY +": " +e.toString(),4, activity, null);
					DcmImage.updateActivityFinished(9, activity, proxy);
				}
			}
			this.m_WorklistQueryIsRunning = false;
			SwingUtilities.invokeLater(()->JOptionPane.showMessageDialog(m_App.getMainFrame(),e.getMessage(), ResResource.E_WORKLIST_QUERY, JOptionPane.ERROR_MESSAGE));
		}
	}

	/**
	 * Loads worklist entries stored for this workstation's scheduled station AE title and adds
	 * them to the table as local rows. Entries are kept only when their patient can be found in
	 * m_PatientList, and any failure leaves the table unchanged.
	 */
	private void pollLocalWorklistEntries() {
		MWLQueryIdentifierDataset identifier = new MWLQueryIdentifierDataset();
		// The default client AE title depends on this workstation's device ID. Local setting 405
		// overrides it, and an empty override falls back to the client title.
		String clientAeTitle=CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
		String scheduledStationAeTitle = CLocalSettings.getStringVal(405, clientAeTitle);
		if (scheduledStationAeTitle.isEmpty() && !clientAeTitle.isEmpty()){
			scheduledStationAeTitle=clientAeTitle;
		}
		identifier.setScheduledStationAeTitle(scheduledStationAeTitle);
		try {
			// Entries come from the resource server and not from a DICOM peer, so they are marked
			// local below.
			List<WorklistEntry> localEntries = m_App.getResourceProxy().searchWorklistEntries(identifier);
			LinkedList<CWorklistEntry> worklistEntries = new LinkedList<CWorklistEntry>();
			// refresh the patient list when a local entry refers to a patient that is not loaded yet
			boolean refreshPatients = localEntries.parallelStream()
					.anyMatch(p -> m_PatientList.stream()
					.allMatch(pl -> p.getPatientID() != pl.getPersonID()));
			// anyMatch is true when some entry matches no loaded patient. An empty m_PatientList
			// therefore triggers a refresh whenever there are entries.
			if (refreshPatients){
				refreshPatientList();
				// Waits in 100 ms steps while the refresh runs, for at most 300 × 100 ms = 30 s;
				// after that it goes on with whatever list is loaded.
				for (int t=0;m_RefreshRunning && t<300;t++){ // 300*100 ms = 30 s
					Thread.sleep(100);
				}
			}
			for (WorklistEntry entry : localEntries) {
				CWorklistEntry centry = new CWorklistEntry(entry);
				if (centry != null) {
					// The first patient with a matching person ID is attached to the entry.
					// Entries without a match are silently dropped.
					Optional<CPatient> tmppatient=m_PatientList.stream().filter(p -> entry.getPatientID() == p.getPersonID()).findFirst();
					if (tmppatient.isPresent()){
						centry.setCPatient(tmppatient.get());
						centry.setLocal(true);
						worklistEntries.add(centry);
					}
				}
				
			}
			// Local results replace only the local rows and keep any remote rows already shown.
			setWorklistEntries(worklistEntries,true);
		} catch (Exception e3) {
		}
	}
	
	/**
	 * Rebuilds the worklist table from the new entries plus the existing rows of the other origin.
	 * Each CWorklistEntry becomes a display row, and the source entry stays attached for later
	 * use.
	 */
	private void setWorklistEntries(List<CWorklistEntry> worklist, boolean local){
		int m_NameOrder = RxSettings.getGN(51, 0);
		// Existing rows are split by origin; both lists are null when the table has no items.
		List<Worklist> nonLocalWl =m_WorklistTableView.getItems()!=null ? m_WorklistTableView.getItems().stream().filter(p -> !p.m_WorklistEntry.isLocal()).collect(Collectors.toList()) : null;
		List<Worklist> localWl = m_WorklistTableView.getItems()!=null ? m_WorklistTableView.getItems().stream().filter(p ->  p.m_WorklistEntry.isLocal()).collect(Collectors.toList()) :null;
        ObservableList<Worklist> list =FXCollections.observableArrayList();
        // A local update keeps the remote rows, a remote update keeps the local rows, and the new
        // entries are added after them.
        if(local && nonLocalWl !=null) list.addAll(nonLocalWl);
        else if (localWl !=null) list.addAll(localWl);
        for (CWorklistEntry we:worklist){
			// Age stays 0 when the patient's age string is empty.
			int age = 0;
			if (!(we.getCPatient().getAge().isEmpty()))
				age = Integer.decode(we.getCPatient().getAge());
			String gender  = UITools.getTextForCode(we.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
			// The referring physician's DICOM person name is parsed into a Person and reformatted
			// in the name order from setting 51.
			String provider = we.getReferringPhysiciansName();
			if (provider!=null){
				solmetra.melmetra.Person fperson = new solmetra.melmetra.Person();
				StorageMsgIn.parsePersonName(provider,fperson);
				provider = CPatient.getName(fperson, m_NameOrder);
			}
			String desc = we.getRequestedProcedureDescription();
			// The requested procedure description is used first, and the scheduled step
			// description when it is null.
			if (desc==null) desc = we.getScheduledProcedureStepDescription();
			LocalDate date = null;
			try{
				// A birth date of 0 or less, or one that fails to convert, leaves the date column
				// empty.
				int cdob = we.getCPatient().getBirthDateAsInt();
				if (cdob>0){
				int[] dates = RxTimeTools.dateArrFromInt(cdob);
				// The +1 shows that the month element of the array is zero-based, while
				// LocalDate.of needs 1–12.
				date = LocalDate.of(dates[0], dates[1]+1, dates[2]);
				}
			}catch(Exception e3){}
			Worklist wl = new Worklist(
					we.getPerson().getLastName(), we.getPerson().getFirstName(),we.getPerson().getExternalID(),age,
					gender,we.getModality(),provider,desc,we.getAccessionNumber(),date,we.isLocal() ? RxText.L_LOCAL : RxText.L_REMOTE
            );
			// Keeps the source entry on the row; the origin filters above read isLocal from it.
			wl.m_WorklistEntry=we;
			list.add(wl);
		}
		// A new list is always set, so the table never shares its item list with the old one.
		m_WorklistTableView.setItems(list);
	}
	
	/**
	 * Builds the DICOM query/retrieve tab. Patient search fields sit on the left, the read-only QR
	 * and calling AE titles in the middle, and the query, retrieve and study buttons on the right.
	 * The result table and a log area sit below them. The QR AE is loaded as the form is built,
	 * and each button delegates to its own handler method.
	 */
	VBox createDICOMQR() {

		Label idn = FxTools.getInputLabel(ResResource.L_PERSON_ID);
		Label lastn = FxTools.getInputLabel(ResourceLabels.L_LastName);
		VBox infobox1_left = new VBox(28, idn, lastn);
		infobox1_left.setAlignment(Pos.TOP_RIGHT);
		infobox1_left.setPadding(new Insets(44, 0, 0, 0));

		Label column_title_left = FxTools.getColumnTitle(ResResource.L_PATIENT);

		VBox infobox3_left = new VBox(64, infobox1_left);
		infobox3_left.setAlignment(Pos.TOP_RIGHT);

		// -------------------------------------------- Left --------------------
		m_QRIDTF = new TextField();
		m_QRLastNameTF = new TextField();
		UsageTrackingTools.setOnlyIdForRobot(m_QRIDTF, "ResResource.L_PERSON_ID");
		UsageTrackingTools.setOnlyIdForRobot(m_QRLastNameTF, "ResourceLabels.L_LastName");

		VBox infobox4_left = new VBox(14, column_title_left, m_QRIDTF, m_QRLastNameTF);
		infobox4_left.setAlignment(Pos.TOP_LEFT);

		VBox infobox6_left = new VBox(64, infobox4_left);
		infobox6_left.setAlignment(Pos.TOP_LEFT);
		HBox infobox_left = new HBox(26, infobox3_left, infobox6_left); // gap left boxes MWL

		// -------------------------------------------- Middle --------------------

		Label qraetitlen = FxTools.getInputLabel(ResResource.L_QR_AE_TITLE);
		Label caetitlen = FxTools.getInputLabel(ResResource.L_CALLING_AE_TITLE);
		VBox infobox1_mid = new VBox(32, qraetitlen, caetitlen);
		infobox1_mid.setAlignment(Pos.TOP_RIGHT);
		infobox1_mid.setPadding(new Insets(44, 0, 0, 0)); //...define margin to column title

		Label column_title_mid = FxTools.getColumnTitle(ResResource.L_DICOM);
		TextField qraetitler = new TextField();
		TextField caetitler = new TextField();
		Button selecteae = new Button("...");
		
		UsageTrackingTools.setOnlyIdForRobot(qraetitler, "ResResource.L_QR_AE_TITLE");
		UsageTrackingTools.setOnlyIdForRobot(caetitler, "ResResource.L_CALLING_AE_TITLE");
		UsageTrackingTools.setOnlyIdForRobot(selecteae, "_Select AE Worklist");
		
		selecteae.setPrefHeight(32);

		HBox selectbox = new HBox(16, qraetitler, selecteae);

		VBox infobox2_mid = new VBox(14, column_title_mid, selectbox, caetitler);
		infobox2_mid.setAlignment(Pos.TOP_LEFT);
		HBox infobox_mid = new HBox(26, infobox1_mid, infobox2_mid);

		// createActionButton returns two nodes: index 0 is placed in the layout and index 1 is the
		// Button that gets the handler.
		Node o[] = FxTools.createActionButton(ResResource.L_QUERY);
		UsageTrackingTools.register((Button)o[1],"ResResource.L_QUERY");
		Button retrieve = new Button(ResResource.L_RETRIEVE);
		UsageTrackingTools.register(retrieve,"ResResource.L_RETRIEVE");
		Button study = new Button(ResResource.L_STUDY);
		UsageTrackingTools.register(study,"ResResource.L_STUDY");
		((Button)o[1]).setPrefWidth(104);
		retrieve.setPrefWidth(104);
		study.setPrefWidth(104);
		
		VBox buttons = new VBox(14, o[0], retrieve, study);

		HBox columns = new HBox(60, infobox_left, infobox_mid, buttons);
		columns.setPadding(new Insets(0, 120, 0, 0)); //...define margin after 3 boxes and buttons MWL
		HBox.setHgrow(infobox_left, Priority.ALWAYS);
		HBox.setHgrow(infobox_mid, Priority.ALWAYS);

		m_QRTableView = new TableView<QREntry>();
		m_QRTableView.setStyle(".table-row-cell { -fx-background-insets: 10;}");

		// define columns in table (QR)
		TableColumn personIdCol = new TableColumn(ResourceLabels.L_PersonID);
		TableColumn lastNameCol = new TableColumn(ResourceLabels.L_LastName);
		TableColumn firstNameCol = new TableColumn(ResourceLabels.L_FirstName);
		// The date-of-birth column keeps LocalDate values so that sorting follows dates, and its
		// cells are formatted as text below.
		TableColumn<QREntry, LocalDate> dobCol = new TableColumn(ResourceLabels.L_DateOfBirth);
		TableColumn nrOfStudiesCol = new TableColumn(ResResource.L_NUMBER_OF_STUDIES);
		TableColumn statusCol = new TableColumn(ResResource.L_IMAGE_STATUS);
		
		m_QRTableView.getColumns().addAll(personIdCol, lastNameCol, firstNameCol, dobCol, nrOfStudiesCol, statusCol);

		// Unconstrained resizing keeps the width bindings below from being overridden by the
		// table.
		m_QRTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		m_QRTableView.setTableMenuButtonVisible(true);

		// column widths relative to the table width
		lastNameCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
		// The six fractions add up to 1.0 (3 × 0.225 + 0.12 + 0.08 + 0.125), so the columns
		// together fill the table width.
		firstNameCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
		personIdCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.225));
		dobCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.12));
		nrOfStudiesCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.08));
		statusCol.prefWidthProperty().bind(m_QRTableView.widthProperty().multiply(0.125));
		// PropertyValueFactory finds each value through a property or getter on QREntry with the
		// given name, so renaming one of these members there empties its column.
		firstNameCol.setCellValueFactory(new PropertyValueFactory<QREntry, String>("firstName"));
		lastNameCol.setCellValueFactory(new PropertyValueFactory<QREntry, String>("lastName"));
		personIdCol.setCellValueFactory(new PropertyValueFactory<QREntry, String>("personId"));
		nrOfStudiesCol.setCellValueFactory(new PropertyValueFactory<QREntry, Number>("numberOfStudies"));
		statusCol.setCellValueFactory(new PropertyValueFactory<QREntry, String>("status"));
		dobCol.setCellValueFactory(new PropertyValueFactory<QREntry, LocalDate>("dateOfBirth"));
		// Dates are shown in the short localized format of the default locale.
		dobCol.setCellFactory((FxTools.AbstractConvertCellFactory<QREntry, LocalDate>) value -> value.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));

		VBox.setVgrow(m_QRTableView, Priority.ALWAYS);

		// The calling AE title defaults to this client's title and may be replaced once the QR AE
		// is known.
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_App.getClientWorkstation().getDeviceID());
		caetitler.setText(clientAeTitle);

		// Binding to control buttons
		m_QRQueryButton = (Button)o[1];
		m_QRRetrieveButton = retrieve;
		m_QRStudyButton = study;

		// GET DICOM AE QR for Query
		m_QRCDicomAe = DbTools.selectCurrentDicomAe(m_App.getImagingProxy(), null, 7005, 173, ResResource.L_DICOM_QR, false);

		// With no QR AE selected, both title fields keep their defaults and onQRAeChanged is not
		// run.
		if (m_QRCDicomAe!=null) {
				onQRAeChanged();
				qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
				// When attribute 401 of the QR AE is positive, the calling title comes from
				// setting 174, with "ROMEXIS_SCU" as its fallback.
				if (m_QRCDicomAe.getIntAttrib(401)>0){ 
					String serverAeTitle=RxSettings.getGS(174,"ROMEXIS_SCU"); 
					caetitler.setText(serverAeTitle);	
				}else{
					caetitler.setText(clientAeTitle);	
				}
		}
		// Both AE titles can only be changed through the "..." selector, whose handler receives
		// both fields and the client title.
		qraetitler.setEditable(false);
		caetitler.setEditable(false);

		selecteae.setOnAction(e -> _lambda$createDICOMQR$72(qraetitler, caetitler, clientAeTitle, e));

		((Button)o[1]).setOnAction(e -> _lambda$createDICOMQR$74(e));

		retrieve.setOnAction(e -> _lambda$createDICOMQR$77(e));

		study.setOnAction(e -> _lambda$createDICOMQR$80(e));

		// The log area sits under the result table and is kept in a field for use outside this
		// method.
		m_DicomQRLogArea = new TextArea();
		VBox wl = new VBox(28, columns, m_QRTableView, m_DicomQRLogArea);
		// A listener on the parent property runs a handler each time the tab is attached to or
		// removed from a parent.
		wl.parentProperty().addListener((observable, oldValue, newValue) -> _lambda$createDICOMQR$81(observable, oldValue, newValue));
		return wl;

	}
	
	/**
	 * A patient without a person record clears both fields, as null does. A field whose source
	 * value is null keeps its old text. Button states change only when AE attribute 402 is above
	 * zero.
	 */
	public void setQRPatient(CPatient cpatient) {
		if(cpatient != null && cpatient.getPerson() != null){
			if(cpatient.getPerson().getExternalID() != null)
	            	m_QRIDTF.setText(cpatient.getPerson().getExternalID());
	            
	        if(cpatient.getPerson().getLastName() != null)
	            	m_QRLastNameTF.setText(String.valueOf(cpatient.getLastName()));
		}
        else{
        	m_QRIDTF.setText("");
            m_QRLastNameTF.setText("");
        }
        
        if (m_QRCDicomAe != null){
            if (m_QRCDicomAe.getIntAttrib(402) > 0) {
				if (cpatient == null) {
					m_QRQueryButton.setDisable(true);
					m_QRRetrieveButton.setDisable(true);
					m_QRStudyButton.setDisable(true);
				} else {
					m_QRQueryButton.setDisable(false);
					m_QRRetrieveButton.setDisable(false);
					m_QRStudyButton.setDisable(false);
				}
            }
            // Retrieval runs only for a non-null patient and only when feature 108 is licensed.
            // Otherwise an info line is logged and nothing is fetched.
            if (m_QRCDicomAe.getIntAttrib(403) > 0 && m_App.isInPmBridgeMode()) {
                this.createDICOMQRPanel();
                
                if(cpatient != null){
                	if (m_App.isFeatureLicensed(108))
                		m_DicomQRPanel.retrieveAutomatically(cpatient);
                	else
                		RxLogWriter.LOG.info("PatientPanelFx:setQRPatient:patientChanged - No license for DICOM QR", true);
                }
            }
        }
	}
	
	/**
	 * When attribute 402 is above zero, both search fields are locked, and the buttons are
	 * disabled only while the ID field is empty. Any other value re-enables the fields but leaves
	 * the buttons unchanged.
	 */
	private void onQRAeChanged(){
		if (m_QRCDicomAe != null) {
            if (m_QRCDicomAe.getIntAttrib(402) > 0) {
                if (m_QRIDTF.getText().isEmpty()) {
                	m_QRQueryButton.setDisable(true);
					m_QRRetrieveButton.setDisable(true);
					m_QRStudyButton.setDisable(true);
                }
                m_QRIDTF.setDisable(true);
                m_QRLastNameTF.setDisable(true);
            } else {
            	m_QRIDTF.setDisable(false);
                m_QRLastNameTF.setDisable(false);
            }
        }	
	}
	
	private void createDICOMQRPanel(){
        // The listener is registered only on first creation, so repeated calls do not stack copies
        // of it.
        if (m_DicomQRPanel == null) {
            m_DicomQRPanel = new DicomQRPanel(m_App, m_App.getBaseProxy(), m_App.getResourceProxy(),
                    m_App.getImagingProxy(), m_App.getDicomProxy(), m_Module, null);
            // Every insert, remove or attribute change copies the whole Swing log text into the
            // JavaFX area, replacing its contents rather than appending.
            m_DicomQRPanel.m_LogArea.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());

                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                	m_DicomQRLogArea.setText(m_DicomQRPanel.m_LogArea.getText());
                }
            });
        }
        if (m_QRCDicomAe != null) {
            m_DicomQRPanel.onSelectAe(m_QRCDicomAe);
        }
        // The current user is re-applied on every call, even when the panel already existed.
        m_DicomQRPanel.setUser(m_App.getCurrentUser());
    }

 
  
  /**
   * Returns the started task thread at once; the fetch, layout and thumbnail work all run on it.
   * Being synchronized, concurrent callers queue here. Each caller may block while an earlier task
   * finishes, so cancel-and-join is never interleaved.
   */
  @Override
  public synchronized Thread startImageLoading(final Pane parent, final CPatient patient) 
  {
      RxLogWriter.LOG.info("PatientPanelFx.startImageLoading called");

      // Joining here blocks the caller until the old task returns; that happens only after its own
      // checkpoints see the flag and its load phase has been cancelled.
      if (image_loader != null && image_loader.isAlive())
      {
         m_cancelImageLoadingRequested = true;
         
         try 
         {
            RxLogWriter.LOG.info("Wait image loader thread to die..");

            image_loader.join();
            
            RxLogWriter.LOG.info("..image loader thread died");

         } catch (InterruptedException ex) 
         {
            RxLogWriter.LOG.error(ex.getMessage());
         }
      }
      
       
      // Cleared only after the old thread has died, so the new task is not cancelled by the
      // request meant for its predecessor.
      m_cancelImageLoadingRequested = false;
      
      // Cleared on the calling thread so stale tiles vanish immediately; everything the task adds
      // later is queued with Platform.runLater.
      if (parent != null) parent.getChildren().clear();
       
      m_ImagesLoading = true;
      // Task order: fetch and filter records, stack them, queue the grid with one registered box
      // per tile, then run the load phase and wait for it while polling for cancellation.
      Runnable task = () ->
      {  
          // Created per task, so cancelling one run never affects the flag captured by the next
          // run's workers.
          final BooleanWrapper cancelThumbnailLoadingRequested = new BooleanWrapper();
          
          // Filled by stackSmartPanAndReslicerImages further down, with single CDecodedImage items
          // or ArrayList stacks. The load phase reads it only after the thread is started, which
          // comes after filling.
          final ArrayList<Object> stackedImages = new ArrayList<>();
          
          // Load phase. First it indexes every decoded image and moves study entries to the end.
          // Then it splits the non-study items over one sublist per processor. Finally it runs
          // those workers in parallel and the study sublist alone after them.
          Runnable load = () -> 
          {
            m_CDImages = new Hashtable<>();
            // Local table passed to every generateImageThumbnail call, keyed by the ImageInfo's
            // image ID, while m_CDImages uses getImageID(); both receive every slice of every
            // stack.
            Hashtable<Integer, CDecodedImage> allCDImages = new Hashtable<>();
            
              ArrayList<Object> remove = new ArrayList<>();
              ArrayList<Object> thumblist = new ArrayList<>();
              
              for (Object oo : stackedImages) 
              {
                CDecodedImage chosen = null;
                
                // Checked once per item; returning here skips the final setCDImageList and
                // progress-bar hiding.
                if (cancelThumbnailLoadingRequested.value)
                {
                    return;
                }
                
                if (oo instanceof CDecodedImage) 
                {
                  chosen = (CDecodedImage) oo;

                  allCDImages.put(chosen.getImageInfo().getImageID(), chosen);
                  m_CDImages.put(chosen.getImageID(), chosen);
                      
                } else if (oo instanceof ArrayList<?>) 
                {
                  @SuppressWarnings("unchecked")
                  ArrayList<CDecodedImage> list = (ArrayList<CDecodedImage>) oo;
                  for (CDecodedImage cd : list) 
                  {
                    allCDImages.put(cd.getImageInfo().getImageID(), cd);
                    m_CDImages.put(cd.getImageID(), cd);
                  }
                  // A stack is represented by its middle slice: size 5 gives index 2, size 4 gives
                  // index 2, size 1 gives index 0.
                  chosen = list.get(list.size() / 2);
                  
                } else 
                {
                  continue;
                }

                ImageInfo imageInfo = chosen.getImageInfo();
                int type = imageInfo.getImageType();

                // When cstudies is null, study entries stay among the ordinary items. Otherwise
                // they are collected in remove and appended after all ordinary items. The mask
                // returned by attachStudyImages becomes the entry's tooth mask, and a study
                // missing from cstudies is passed to it as null.
                if (type == 9999 && cstudies != null)
                {
                  // is study
                  remove.add(oo);
                  
                  CStudy cstudy = null; 
                  
                  for(CStudy st : cstudies)
                  {
                      // For example, study 42 is represented by an entry whose image ID is -42.
                      if(st.getStudyID() == -imageInfo.getImageID())
                      {
                          cstudy = st;
                          break;
                      }
                  }
                  
                  int studymask = attachStudyImages(cstudy);
                  imageInfo.setToothMask(studymask);
                } else 
                {
                  thumblist.add(oo);
                }
              }
              
              // After this, the first thumblist_size minus remove.size() entries are non-study
              // items and the rest are studies, which the split below relies on.
              boolean has_studies = !remove.isEmpty();
              if (has_studies)
              {
                RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:repositioning studies:" + remove.size());
                thumblist.addAll(remove);
              }
              
              int thumblist_size = thumblist.size();
              if (thumblist_size > 0) 
              {
                // One sublist per processor, plus one more when studies exist; unused slots stay
                // null and are skipped later.
                int subbes = Runtime.getRuntime().availableProcessors();
                ArrayList<Object>[] thumblist_subs = new ArrayList[has_studies ? subbes+1 : subbes];
                
                // max counts only the non-study items at the head of thumblist.
                int max = thumblist_size - remove.size();

                // Worked split: 10 items on 4 processors gives 2 per sublist for the first three
                // and 10 - 6 = 4 for the last. With 2 items on 4 processors, each of the first two
                // sublists takes 1 and the rest stay null.
                int i_per_sub = max / subbes;
                if (i_per_sub < 1) i_per_sub = 1;
                
                int j = 0;
                int i = 0;
                
                if(max > 0)
                {
                    for (; i < subbes; i++) {
                        thumblist_subs[i] = new ArrayList<>();
                        int to_go = i_per_sub;
                        // The last sublist takes the remainder, so every item up to max is
                        // assigned even when max is not a multiple of subbes.
                        if (i == subbes - 1) to_go = max - j;

                        for (int k = 0; k < to_go; k++) {
                          thumblist_subs[i].add(thumblist.get(j));
                          j++;
                        }

                        if (j >= max) 
                        {
                          // The loop always ends through this break because the last sublist
                          // exhausts the items; the increment leaves i at the first unused slot,
                          // where the study sublist goes.
                          i++;
                          break;
                        }
                    }
                }

                if (has_studies)
                {                
                    thumblist_subs[i] = new ArrayList<>();
                    thumblist_subs[i].addAll(remove);
                }
                
                // Slot of the study sublist; when there are no ordinary items, max is 0, the split
                // is skipped and the studies take slot 0.
                int study_thread = i;
                // Sized to the largest possible number of sublists; null entries, for empty slots,
                // are skipped when joining.
                Thread[] threads = new Thread[subbes+1];  
                
                int threadIndex = 0;
                
                // Reset per load so progress starts at zero; the counts are shared by all workers
                // of this load.
                current_count = new Integer(0);
                added_count = new Integer(0);
                
                Platform.runLater(() -> {if(preview_progress != null) preview_progress.setVisible(true);});
                
                // A single fair permit, so at most one worker at a time regenerates a missing
                // volume thumbnail while other images proceed in parallel.
                Semaphore volumeThumbnailSemaphore = new Semaphore(1, true);
                
                for (ArrayList<Object> thumblist_inner : thumblist_subs) 
                {
                    // Copy of the slot index for the log line, because threadIndex keeps changing
                    // after the lambda is created.
                    int fi = threadIndex;
                  
                    if (thumblist_inner != null) 
                    {
                        threads[threadIndex] = new Thread(() -> 
                        {
                            RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:Thread:" + fi + ":started:" + thumblist_inner.size());
                            
                            for (Object par : thumblist_inner) 
                            {
                              if (cancelThumbnailLoadingRequested.value)
                              {
                                  return;
                              }
                              // Queued before the increment, so the note shows items already
                              // taken: the first item shows 0/N. The percentage uses integer
                              // division, so 3 of 8 gives 37.
                              if(m_ProgressMonitor != null) 
                              {
                                Platform.runLater(() -> {
                                    m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " " + current_count + "/" + thumblist.size() + "...");
                                    m_ProgressMonitor.setProgress(current_count * 100 / thumblist.size());});
                              }
                              
                              synchronized (current_count)
                              {
                                 current_count++;
                              }
                              
                              CDecodedImage chosenImage = null;
                              
                              if (par instanceof CDecodedImage) 
                              {
                                chosenImage = (CDecodedImage) par;
                              } else if (par instanceof ArrayList<?>) 
                              {
                                  int midpoint;
                                  
                                @SuppressWarnings("unchecked")   
                                ArrayList<CDecodedImage> list = (ArrayList<CDecodedImage>) par;
                                midpoint = list.size() / 2;
                                chosenImage = list.get(midpoint);
                                
                                // Read from the middle slice, whose sort type the grid loop set
                                // before this phase started.
                                int imageSortType = chosenImage.getImageSortType();

                                // The other slices of a stack get their thumbnails on a separate
                                // thread that is started but never joined. Each slice takes the
                                // middle slice's sort type and has its stack figure turned off.
                                // The middle slice is skipped here because the worker generates it
                                // below.
                                Thread stack_thumber = new Thread(() -> 
                                {
                                  int count = 0;
                                  for (CDecodedImage cd : list) 
                                  {
                                    if (count != midpoint) 
                                    {
                                      cd.setShowStackFigure(false);
                                      cd.setImageSortType(imageSortType);
                                      ImageTools.generateImageThumbnail(m_App.getImagingProxy(), cd, null, allCDImages);
                                    }
                                    count++;
                                  }
                                });
                                stack_thumber.start();
                              } else 
                              {
                                continue;
                              }

                              ImageInfo chosenInfo = chosenImage.getImageInfo();
                              int chosenType = chosenInfo.getImageType();
                              CImage chosenCImage = chosenImage.getCImage();  
                              CStudy chosenStudy = null;
                              //check current edition
                              if(UITools.isSmileDesignStandalone())
                              {
                                  if(chosenImage.getImageType() != 4)
                                  {
                                    continue;
                                  }
                                  
                              }
                              
                              try 
                              {
                                // subtypes 150 and 152 are not shown in the patient panel
                                if (chosenInfo.getImageSubType() == 150 ||
                                    chosenInfo.getImageSubType() == 152)
                                {
                                    continue;
                                }

                                // Caption is the template description, then the study comment. A
                                // comment containing the description loses its first
                                // description-length-plus-one characters: description "Implant"
                                // with comment "Implant left" yields "Implant left". The result
                                // replaces attribute 2 of the study's CImage.
                                if (chosenType == 9999 && cstudies != null) 
                                {
                                  for(CStudy candidate : cstudies)
                                  {
                                      if(candidate.getStudyID() == -chosenInfo.getImageID())
                                      {
                                          chosenStudy = candidate;
                                          break;
                                      }
                                  }
                                  if (chosenStudy == null) 
                                  {
                                    RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:study not found in list of studies:" + chosenInfo.getImageID());
                                    continue;
                                  }
                                  
                                  String scom = null;
                                  String tem = chosenStudy.getCTemplate().getTemplate().getDescription();
                                  
                                  if(tem != null)
                                  {
                                      scom = tem;
                                  }
                                  
                                  String com = chosenStudy.getStudy().getStudyComment();
                                  if (com != null) 
                                  {
                                      if (scom != null) 
                                      {
                                        if (com.contains(tem)) 
                                        {
                                          com = com.substring(tem.length()+1);
                                        }

                                        scom += " " + com;
                                      } else 
                                      {
                                          scom = com;
                                      }
                                  }
                                  if (scom != null) chosenCImage.replaceAttribute(2, scom);
                                }

                                VBox pos = null;
                               
                                
                                // The grid is fully registered before this phase starts, so the
                                // loop normally ends on its first pass. An image without any entry
                                // is retried every 50 ms up to 100 times, about 5 seconds, then
                                // proceeds with pos null.
                                boolean waitForThumbnail = true;
                                if (chosenInfo.getImageType() != 9 || chosenInfo.getImageSubType() == 130) // attachments get no image box, so there is nothing to wait for
                                {
                                    int wcount = 0;
                                    do 
                                    {
                                        if (cancelThumbnailLoadingRequested.value)
                                        {
                                            return;
                                        }
                                        
                                      // Looked up with the ImageInfo of the same CDecodedImage the
                                      // grid loop registered, so lookup depends on that key
                                      // matching.
                                      ImageBox b = m_ImageBoxes.get(chosenInfo);
                                      
                                      if (b == null) 
                                      {
                                        RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load thread:waiting for thumbnail for:" + chosenInfo.getImageID());
                                        try 
                                        {
                                          Thread.sleep(50);
                                          wcount++;
                                          waitForThumbnail = wcount < 100;
                                        } catch (Throwable e) {
                                            return;
                                        }
                                      } else 
                                      {
                                        pos = b.getContent();
                                        waitForThumbnail = false;
                                      }
                                    } while (waitForThumbnail);
                                }
                                
                                boolean needsNewVolumeThumbnail;
                                
                                // Regeneration counts as needed when attribute 101 holds no path
                                // or names a file the server reports missing; only that case takes
                                // the semaphore permit.
                                if(chosenInfo.getImageType() == 5 && chosenInfo.getImageSubType() == 1)
                                {
                                    String thumbPath = chosenImage.getCImage().getStringAttrib(101);
                                    
                                    if(thumbPath != null)
                                    {
                                        if (m_App.getBaseProxy().serverFileExists(thumbPath)) 
                                        {
                                            needsNewVolumeThumbnail = false;
                                        }
                                        else
                                        {
                                            needsNewVolumeThumbnail = true; 
                                        }
                                    }
                                    else
                                    {
                                        needsNewVolumeThumbnail = true;
                                    }
                                    
                                    if(needsNewVolumeThumbnail)
                                    {
                                        volumeThumbnailSemaphore.acquire();
                                    }
                                }
                                else
                                {
                                    needsNewVolumeThumbnail = false;
                                }
                             
                                // Runs for every item, including those with no tile, so the
                                // CDecodedImage gains a thumbnail even when nothing is displayed.
                                ImageTools.generateImageThumbnail(m_App.getImagingProxy(), chosenImage, chosenStudy, allCDImages);
                                
                                if(needsNewVolumeThumbnail)
                                {
                                    volumeThumbnailSemaphore.release();
                                }
                                
                                
                                // Swapped only when a thumbnail exists and a tile is registered.
                                // The view is fitted within 140 by 140, keeping its ratio, and the
                                // tile width is set to the view image's width.
                                if (chosenImage.getImageThumbnailFx() != null && pos != null) 
                                {
                                  ImageView jims = chosenImage.getImageThumbnailFx();
                                  
                                  jims.setFitWidth(140);
                                  jims.setFitHeight(140);
                                  jims.setPreserveRatio(true);
                                  
                                  Image ims = jims.getImage();
                                  
                                  VBox ppos = pos;
                                  
                                  Platform.runLater(() -> {
                                
                                  // Index 0 is the placeholder canvas put into the shadow VBox by
                                  // the grid loop.
                                  ppos.getChildren().remove(0);
                                  ppos.getChildren().add(jims);
                                  ppos.setPrefWidth(ims.getWidth());
                                  ppos.setMaxWidth(ims.getWidth());
                                  
                                  if(preview_progress != null)
                                  {
                                    // Computed when the FX thread runs this, so it reflects all
                                    // items taken by then, not just this one.
                                    thumb_progress = (double) current_count / thumblist.size();
                                    preview_progress.setProgress(thumb_progress);
                                  }
                                  synchronized (added_count) 
                                  {
                                      added_count++;
                                  }});
                                } else 
                                {
                                    if(pos == null)
                                    {
                                        RxLogWriter.LOG.debug("PatientPanelFx:image not shown in quick preview:" + chosenInfo.getImageID());
                                    }
                                    else
                                    {
                                        if(chosenCImage == null)
                                        { 
                                            RxLogWriter.LOG.debug("CIMAGE NULL I:" + chosenInfo.getImageID());
                                        }
                                        else
                                        {
                                            RxLogWriter.LOG.debug("I:" + chosenInfo.getImageID() + ":" + chosenInfo.getImageType() + ":" + chosenInfo.getImageSubType());
                                        }
                                    }
                                }
                              } catch(Throwable ex)
                              {
                                  String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + chosenInfo.getImageID() + ":t:" + chosenInfo.getImageType() + ":s:" + chosenInfo.getImageSubType() + "\n\n" + ex;
                                  RxLogWriter.LOG.error(msg, true);
                              }
                            }
                        });
                        
                        // The study worker is created but not started here; it runs only after
                        // every other worker has been joined, so studies are processed last, on
                        // one thread.
                        if ((has_studies && threadIndex != study_thread) || !has_studies) 
                        {
                            threads[threadIndex].start();
                        }
                    }
                    threadIndex++;
                }
                
                // The study thread has not been started yet; joining an unstarted thread returns
                // at once because it is not alive.
                for (Thread t : threads) 
                {
                  if (t != null) 
                  {
                    try {
                      t.join();
                    } catch (InterruptedException ex) {
                         // do nothing
                    }
                  }
                }
                
                if (has_studies) 
                {
                  threads[study_thread].start();
                  try 
                  {
                    threads[study_thread].join();

                  } catch (InterruptedException ex) 
                  {
                     // do nothing
                  }   
                }
              }
            
            // Reached after all workers end, including when they returned early on cancellation;
            // only a cancel during indexing skips this.
            Platform.runLater(() -> {if(preview_progress != null) preview_progress.setVisible(false);});

            patient.setCDImageList(m_CDImages);
            m_ImagesLoading = false;
          };
          

          // Created before any fetching so every cancellation exit can hand it to
          // cancelThumbnailLoaderThread, even before it has started.
          Thread thumbnailLoader = new Thread(load);

          // Query templates carrying only the patient ID, one for image records and one for
          // studies.
          ImageInfo info = new ImageInfo();
          info.setPatientID(patient.getPersonID());
          Study study = new Study();
          study.setPatientID(patient.getPersonID());

          cstudies = null;
          LinkedList<ImageInfo> infos = null;
          LinkedList<CImage> cimages = null;
          // Shown in the message label when nothing can be displayed; replaced by the exception
          // message if fetching fails.
          String msg = ResResource.L_NO_IMAGES;
         
          // ids of images that are not shown in the preview
          List<Integer> imageIdsWithNoThumbnail = new ArrayList<Integer>();
          
          try 
          {
            infos = m_App.getImagingProxy().getImageInfos(info);
            
            // Decoded wrappers for every fetched CImage; studies and stacking are applied to this
            // list below.
            ArrayList<CDecodedImage> cdimages = new ArrayList<>();
            
            int orig_img_count = infos.size();

            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;
            }
            
            Iterator iter = infos.iterator();
            
            while (iter.hasNext()) 
            {
                ImageInfo imInfo = (ImageInfo) iter.next();
                
                // Removed before the CImages are fetched, so these subtypes are never decoded or
                // stacked.
                if(imInfo.getImageSubType() == 150 || imInfo.getImageSubType() == 152)
                {
                    iter.remove();
                }

                if(imInfo.getImageSubType() == 180 || imInfo.getImageSubType() == 181)
                {
                    // subtypes 180 and 181 are not shown in the panel
                    iter.remove();
                }
            }
            
            // Newest first: a larger getImageDate sorts earlier, and on equal dates a larger
            // getImageTime sorts earlier.
            infos.sort((first, second) ->
            {
                int dd = second.getImageDate() - first.getImageDate();
                if (dd == 0) 
                {
                    return second.getImageTime() - first.getImageTime();
                }
                
                return dd;
            });
            
            cimages = m_App.getImagingProxy().getCImagesForImageInfos(infos);
            
            int img_count = cimages.size();
            
            int params = 0;
            int attrs = 0;
            
            for(CImage ci : cimages)
            {
                params += ci.getImageParams().size();
                attrs += ci.getAttributes().size();
            }

            for (CImage cimage : cimages) 
            {
              CDecodedImage cdi = new CDecodedImage(cimage);
              cdimages.add(cdi);
        
              // For groups of type 12 other than subtype 1, every member ID except the group's own
              // is recorded, so members get no tile of their own while the group keeps its tile.
              if (cimage.getImageType() == 12 && cdi.getCImage().getImageSubType() != 1)
              {
                  LinkedList<CImageGroup> igroups = m_App.getImagingProxy().getImageGroups(cimage.getImageID());
                        
                  if(igroups != null && !igroups.isEmpty())
                  {
                      for(CImageGroup cimg : igroups)
                      {
                          int[] subs = cimg.getSubImageIds();
                  
                          if(subs != null)
                          {
                              for(int imgId : subs)
                              {
                                  if(imgId != cimage.getImageID())
                                  {
                                      imageIdsWithNoThumbnail.add(imgId);
                                  }
                              }
                          }
                      }
                  }
              }
            }
            
            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;
            }
            
            // Fetched after all decoded images exist. The studies, infos and cdimages are handed
            // to ImgLoader before stacking, so anything it adds to cdimages is stacked with the
            // rest.
            cstudies = m_App.getImagingProxy().selectCStudies(study);
            
            ImgLoader.convertStudiesToImageInfos(cstudies, infos, cdimages);
            
            // IDs from the studies join the hidden list, so those images get a null box instead of
            // a tile.
            addStudiesImageIdsToList(cstudies, imageIdsWithNoThumbnail);
 
            // Fills stackedImages, which drives both the grid below and the load phase.
            ImageStackTools.stackSmartPanAndReslicerImages(cdimages, stackedImages);
          } catch (Exception ex) 
          {
            // On failure the hidden list is cleared and the message replaced. infos may then be
            // null or partial and stackedImages empty, which routes to the message label.
            imageIdsWithNoThumbnail.clear();
            msg = ex.getMessage();
          }

          if(m_cancelImageLoadingRequested)
          {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
          }
          // The patient receives the record list even when the fetch failed, in which case it may
          // be null.
          patient.setImageList(infos);

          LinkedList<ImageInfo> infol = infos;
          String msgl = msg;

          // A fresh table per run, so workers never find tiles left from a previous patient.
          m_ImageBoxes = new Hashtable<>();
          
          if (infol == null || infol.isEmpty() || stackedImages == null || stackedImages.isEmpty()) 
          {
            if (parent != null) 
            {
              Label msg_label = new Label(msgl);
              msg_label.setAlignment(Pos.CENTER);
              
              // Queued to the FX thread because this task runs on a background thread.
              Platform.runLater(() ->  parent.getChildren().add(msg_label));
            }
          } else 
          {
             
            // Flattened list from the stacked items; its order is the grid's left-to-right,
            // top-to-bottom order.
            LinkedList<CDecodedImage> final_list = ImageStackTools.createImageList(stackedImages);

            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
            }
            
            GridPane pane = new GridPane();
            
            pane.setHgap(4);
            pane.setVgap(2);

            int row = 0;
            int col = 0;
            
            int count = 0;
            
            for (CDecodedImage cdi : final_list) 
            {
              count++;
              int fcount = count;
              if(m_cancelImageLoadingRequested)
              {
                  cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                  m_ImagesLoading = false;
                  return;          
              }
               
              if(UITools.isSmileDesignStandalone())
              {
                 if(cdi.getImageType() != 4)
                 {
                    continue;
                 }
              }

              ImageInfo i = cdi.getImageInfo();
              String text = RxText.L_IMAGE;
              
              // Sets the tile caption and the sort type that the load phase copies to stack
              // slices. Unlisted types keep the generic caption and their existing sort type.
              switch (i.getImageType()) 
              {
                case 1:
                  text = RxText.L_PANORAMIC;
                  cdi.setImageSortType(1);
                  break;
                case 2:
                  
                  text = RxText.L_CEPHALOMETRIC;
                  cdi.setImageSortType(2);
                  break;
                case 3:
                  
                  text = RxText.L_INTRAORAL;
                  cdi.setImageSortType(3);
                  break;
                case 4:
                  
                  text = RxText.L_PHOTO;
                  cdi.setImageSortType(4);
                  break;
                case 5:
                  if (i.getImageSubType() == 2)
                  {
                    text = RxText.L_CBCT + " 2D";
                    cdi.setImageSortType(5);
                  } 
                  else 
                  {
                    text = RxText.L_CBCT + " 3D";
                    cdi.setImageSortType(6);
                  }
                  break;
                case 8:
                  text = RxText.L_SURF;
                  cdi.setImageSortType(7);
                  
                  // A surface whose first overlay has type 8 gets the ProFace caption and sort
                  // type 8 instead of 7.
                  if(!cdi.getCImage().getCSurfaceOverlays().isEmpty())
                  {
                      if(((CSurfaceOverlay) cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8)
                      {
                        text = "ProFace";
                        cdi.setImageSortType(8);
                      }
                  }
                  
                  break;
                case 9:
                  if(i.getImageSubType() == 130)
                  {
                    text = RxText.L_CADCAM_CASE;
                    cdi.setImageSortType(9);
                  }
                  else
                  {
                    text = ResImg.L_ATTACH + ":" + cdi.getCImage().getStringAttrib(624);
                    cdi.setImageSortType(10);
                  }
                  
                  break;
                case 12:
                  text = "CAD/CAM Case";
                  cdi.setImageSortType(9);
                  break;
                  
                case 9999:  // study
                  text = ResImg.L_STUDY;
                  cdi.setImageSortType(0);
                  break;
              }
              
              // Checked after the switch, so skipped attachments still get their sort type, but no
              // box; the load phase does not wait for them.
              if ((i.getImageType() == 9 && i.getImageSubType() != 130) || i.getImageSubType() == 150 || i.getImageSubType() == 152) // attachments and subtypes 150 and 152 are skipped from the main panel
              {
                  continue;
              }
              
              // A box with null content is found at once by the worker, which then logs the image
              // as not shown instead of waiting.
              if(imageIdsWithNoThumbnail.contains((Integer)cdi.getImageID()))
              {
                  m_ImageBoxes.put(i, new ImageBox(null));
                  continue;
              }
              
              // Placeholder: a 140 by 132 canvas with a 128-pixel black rounded square at (6, 2)
              // and the caption at height 30. The caption x is (132 - width) / 2, so a 60-pixel
              // caption starts at 36.
              Canvas canvas = new Canvas(140, 132);
              GraphicsContext gc = canvas.getGraphicsContext2D();
              gc.setFill(Color.BLACK);
              gc.setStroke(Color.BLACK);
              gc.setLineWidth(1.0);
              gc.fillRoundRect(6, 2, 128, 128, 8, 8);
              Text theText = new Text(text);
              double width = theText.getBoundsInLocal().getWidth();

              gc.setFill(Color.WHITE);
              gc.fillText(text, (132 - width) / 2, 30);

              Label datetime = new Label(RxTimeTools.formatDate(i.getImageDate()) + " " + RxTimeTools.formatTime(i.getImageTime()));
              datetime.setStyle("-fx-font-size:10;");
              datetime.setAlignment(Pos.BASELINE_CENTER);

              VBox shadow = new VBox(canvas);
              shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");
              // The registered content is the shadow VBox, whose first child, the canvas, the
              // worker later replaces.
              m_ImageBoxes.put(i, new ImageBox(shadow));

              // Tile fixed at 150 by 164 by equal min, preferred and max sizes, so every grid cell
              // is the same size.
              VBox image = new VBox(0, shadow, datetime);
              image.setPrefHeight(164);
              image.setPrefWidth(150);
              image.setMaxHeight(164);
              image.setMaxWidth(150);
              image.setMinHeight(164);
              image.setMinWidth(150);
              image.setAlignment(Pos.BASELINE_CENTER);
              image.setPadding(new Insets(6));
              image.setOnMouseEntered(event -> _lambda$startImageLoading$90(image, (MouseEvent) event));
              image.setOnMouseExited(eve ->  _lambda$startImageLoading$91(image, (MouseEvent) eve));
              image.setOnMouseClicked(eve -> _lambda$startImageLoading$92(patient, i, (MouseEvent) eve));

              image.setStyle(" -fx-background-color: transparent;");

              pane.add(image, col, row);
              col++;

              // Four columns: col runs 0 to 3 and then wraps, so nine tiles fill rows 0 and 1 and
              // put one tile in row 2.
              if (col > 3) 
              {
                col = 0;
                row++;
              }
            }

            if (parent != null) 
            {
                ScrollPane scroll = new ScrollPane(pane);
                scroll.setStyle(" -fx-background-color: transparent;");
                pane.setStyle(" -fx-background-color: transparent;");
                pane.setPadding(new Insets(0, 0, 4, 0));
                
                // Added on the FX thread; workers may already reach tiles through m_ImageBoxes
                // before the scroll pane is attached.
                Platform.runLater(() -> parent.getChildren().add(scroll));
            }
          }
          
          if(m_cancelImageLoadingRequested)
          {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
          }
          
          // Started only after the grid is built and every tile registered, which is why worker
          // lookups normally succeed on the first try.
          thumbnailLoader.start();
          
          // Joins in 200 ms slices so a cancel request is seen while waiting. Once the flag is
          // set, cancelThumbnailLoaderThread is called on every pass until the loader dies, with
          // no pause between passes.
          while (thumbnailLoader.isAlive()) 
          {
              if(m_cancelImageLoadingRequested)
              {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
              }
              else
              {
                try 
                {
                    thumbnailLoader.join(200);
                } catch (InterruptedException ex) 
                {
                    // do nothing
                }
              }
          }
          
          // Also set by the load phase itself; clearing it here covers a load that returned early
          // on cancellation.
          m_ImagesLoading = false;
      };
        
      // The returned thread lets callers check or join the whole run; a later call joins it the
      // same way.
      image_loader = new Thread(task);
      image_loader.start();

      return image_loader;
  }
	
	/**
	 * Appends every image ID of every study, in the order template, then template image, then
	 * study image. Duplicates are kept, so studies holding images 5,7 and 7 give [5,7,7]. A study
	 * whose template has no image list is skipped.
	 */
	private void addStudiesImageIdsToList(List<CStudy> listOfCstudies, List<Integer> imagesStudy) {
		for (CStudy cstudy : listOfCstudies) {
			CTemplate ctemplate = cstudy.getCTemplate();

			LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
			if (ctemplateImages == null)
				continue;
			for (CTemplateImage ctimage : ctemplateImages) {
				LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
				for (CStudyImage csimage : cstudyImages) {
					StudyImage simage = csimage.getStudyImage();
					int id = simage.getImageID();
					imagesStudy.add(id);
				}	
			}
		}
	}
	
	/**
	 * Sets the flag first and then blocks in join, so this returns only after the loader ends,
	 * which depends on the loader checking the flag. If the wait is interrupted, the error is
	 * logged and the method returns without waiting for the loader to end.
	 */
	private static void cancelThumbnailLoaderThread(Thread thumbnailLoader, BooleanWrapper cancellationRequest) {
		//  Cancel the thread that is getting the thumbnails from the server
		cancellationRequest.value = true;	
		try  {
			RxLogWriter.LOG.info("Wait thumbnail loader thread to die..");
			thumbnailLoader.join();
			RxLogWriter.LOG.info("..thumbnail loader thread died");
		} catch (InterruptedException e) {
			RxLogWriter.LOG.error(e.getMessage()); 
		}		
	}

/**
 * Gives each study image of the study a decoded image and returns the OR of their tooth masks.
 * With masks 0b0011 and 0b0110 the result is 0b0111. The result is 0 when the template has no
 * image list.
 */
protected int attachStudyImages(CStudy cstudy) {
	CTemplate ctemplate = cstudy.getCTemplate();
	LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
	if (ctemplateImages == null)
		return 0;
	int mask = 0;
	for (CTemplateImage ctimage : ctemplateImages) {
		LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
		for (CStudyImage csimage : cstudyImages) {
			StudyImage simage = csimage.getStudyImage();
			int id = simage.getImageID();
			ctimage.getImageType();
			CDecodedImage cdimage = m_CDImages.get(id);
			// Cache miss: the image is fetched as a thumbnail. A failed fetch is logged and leaves
			// cdimage null, so that image is skipped and adds nothing to the mask.
			if (cdimage == null) {
				try {
					// not cached: fetch the image as thumbnail from the server
					ImageInfo im = new ImageInfo();
					im.setImageID(id);
					boolean getImageAsThumbnail = true;
					// The fetched image is used for this study image only; m_CDImages is not
					// updated here.
					CImage cim = m_App.getImagingProxy().getCImage(im, false, getImageAsThumbnail);
					cdimage = new CDecodedImage(cim);
				} catch (Exception e) {
					RxLogWriter.LOG.error("Error fetching study image from server "+id);
				}
			}
			if (cdimage != null) {
				RxLogWriter.LOG.debug("PatientPanelFx:attachStudyImages:attaching:"+id+":to:"+cstudy.getStudyID()+
									":"+cstudy.getCTemplate().getTemplate().getDescription());
				csimage.setCDecodedImage(cdimage);
				mask |= cdimage.getImageInfo().getToothMask();
			}
		}
	}
	return mask;
}

	/**
	 * Mouse handler on a thumbnail that opens the patient with image i selected.
	 */
	private void _lambda$startImageLoading$92 ( CPatient patient, ImageInfo i,MouseEvent me  ) {

			this.selectPatient(patient, i, true, null);
		}
		/**
		 * Scales the thumbnail back to 1.0 over 50 ms, undoing the enlargement from the handler
		 * below.
		 */
		static private void _lambda$startImageLoading$91 ( VBox image,MouseEvent me  ) {

			javafx.animation.Timeline  timeline = new javafx.animation.Timeline();
			KeyFrame key = new KeyFrame(Duration.millis(50),
				      new KeyValue (image.scaleXProperty(), 1.0, Interpolator.EASE_IN),
				      new KeyValue (image.scaleYProperty(), 1.0, Interpolator.EASE_IN)
				      );
			timeline.getKeyFrames().add(key);
			timeline.play();
		}
		
		/**
		 * Enlarges the thumbnail to 1.05 on both axes over 50 ms with ease-in.
		 */
		static private void _lambda$startImageLoading$90 ( VBox image,MouseEvent me  ) {

			javafx.animation.Timeline  timeline = new javafx.animation.Timeline();
			KeyFrame key = new KeyFrame(Duration.millis(50),
				      new KeyValue (image.scaleXProperty(), 1+0.05, Interpolator.EASE_IN),
				      new KeyValue (image.scaleYProperty(), 1+0.05, Interpolator.EASE_IN)
				      );
			timeline.getKeyFrames().add(key);
			timeline.play();
		}
	
	

/**
 * Builds the Q/R panel when the watched node gets a new parent, so it isn't created before it is
 * shown.
 */
private void _lambda$createDICOMQR$81 ( ObservableValue observable, Parent oldValue, Parent newValue  ) {

		RxLogWriter.LOG.debug("PatientPanelFx:createDICOMQR:Shown first time, creating panels");
		PatientPanelFx.this.createDICOMQRPanel();
	}
	/**
	 * The selection is read on the JavaFX thread and only the captured entry is handed to Swing.
	 * The user is set before the study dialog opens. With no selected row, a plain message asks
	 * the user to select one.
	 */
	private void _lambda$createDICOMQR$80 ( ActionEvent ae  ) {

		QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
		if (sel != null) {
			SwingUtilities.invokeLater(() -> {
				m_DicomQRPanel.setUser(m_App.getCurrentUser());
				m_DicomQRPanel.doStudyDlg(sel.m_QREntry);
			});
		}
		else {
			javax.swing.SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
			});
		}
	}
	/**
	 * createDICOMQRPanel runs on the Swing thread just before doRetrieve, so the panel exists when
	 * the retrieve starts.
	 */
	private void _lambda$createDICOMQR$77 ( ActionEvent ae  ) {

		QREntry sel = m_QRTableView.getSelectionModel().getSelectedItem();
		if (sel != null) {
			SwingUtilities.invokeLater(() -> {
				createDICOMQRPanel();
				m_DicomQRPanel.doRetrieve(sel.m_QREntry);
			});	
		}
		else {
			javax.swing.SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
			});
		}
	}
	private void _lambda$createDICOMQR$74 ( ActionEvent ae  ) {

		// The query stops with an error alert unless the user holds permission 152.
		final boolean enough_privileges = m_App.getPermissionService().checkPermission(new int[] { 152 });
		if (!enough_privileges) {
			Alert alert = new Alert(Alert.AlertType.ERROR, ResImg.M_NO_APPROVAL);
			alert.showAndWait();
			return;
		}
		createDICOMQRPanel();
		SwingUtilities.invokeLater(() -> {
			m_DicomQRPanel.m_LastNameField.setText(m_QRLastNameTF.getText());
			m_DicomQRPanel.m_PersonIdField.setText(m_QRIDTF.getText());
			// doQuery reads the last name and ID just copied from the JavaFX fields; the results
			// are turned into table rows on the Swing thread.
			ArrayList<CQREntry> qrEntries = m_DicomQRPanel.doQuery();
			if (qrEntries != null && qrEntries.size()>0) {
				ObservableList<QREntry> list = FXCollections.<QREntry>observableArrayList(); 
				for ( CQREntry qr : qrEntries) {
					LocalDate date = null;
					try {
						int cdob = qr.getCPatient().getBirthDateAsInt();
						// A birth date of zero or less, or any exception while reading it, leaves
						// the date null.
						if (cdob > 0) {
							int[] dates = RxTimeTools.dateArrFromInt(cdob);							
							// The array's month is zero-based, so it is shifted by one for
							// LocalDate: month 0 becomes 1.
							date = LocalDate.of(dates[0], dates[1] + 1, dates[2]);
						}
					} catch (Exception e) {
						// date of birth stays empty if it cannot be read
					}
					String numberOfStudies = qr.getNumberOfStudiesFromTag();
					// Uses the count from the tag when there is one; a null or empty tag falls
					// back to the calculated count.
					if (numberOfStudies==null || numberOfStudies.length()<=0)
						numberOfStudies = (Integer.valueOf(qr.getCalculatedNumberOfStudies())).toString();
					QREntry e = new QREntry(qr.getCPatient().getDispID(0), 
								qr.getCPatient().getLastName(), 
								qr.getCPatient().getFirstName(), 
								date,
								numberOfStudies,
								qr.getImageStatus() ? ResResource.L_AVAILABLE : ResResource.L_NOT_AVAILABLE);
					// Keeps the source entry so the retrieve and study actions can pass it back to
					// the panel.
					e.m_QREntry=qr;
					list.add(e);
				}
				synchronized(m_QRTableView) {
					m_QRTableView.setItems(list);
				}
			}
			else {
				// A null or empty result clears the table rather than leaving the old rows.
				synchronized(m_QRTableView) {
					m_QRTableView.setItems(null);
				}
			}

		});
	}
	/**
	 * Picks the Q/R AE: the modal Swing dialog runs on the Swing thread, and the result is applied
	 * on the JavaFX thread, since it updates JavaFX text fields.
	 */
	private void _lambda$createDICOMQR$72 ( TextField qraetitler,TextField caetitler,String clientAeTitle,ActionEvent ae  ) {

		SwingUtilities.invokeLater(() -> {
			ArrayList<CDicomAe> aeList=null;
			DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), null,
					ResResource.MSG_SELECT_WORKLIST, m_App.getBaseProxy(), m_App.getImagingProxy(), 
					aeList, m_QRCDicomAe);
			aeDlg.setVisible(true);
			// A return value of 0 means accepted; any other value leaves the current AE unchanged.
			if (aeDlg.getReturnValue() == 0) {
				javafx.application.Platform.runLater(() -> {
					CDicomAe cae = aeDlg.getSelectedAe();
					if (cae != null) {
						m_QRCDicomAe = cae;
						onQRAeChanged();
						qraetitler.setText(m_QRCDicomAe.getAe().getAeTitle());
						// When the AE's integer attribute 300 is positive, the calling AE title
						// comes from global setting 174, with a fixed default; otherwise the
						// client's own title is shown.
						if (m_QRCDicomAe.getIntAttrib(300) > 0) {
							String serverAeTitle = RxSettings.getGS(174, 
									"ROMEXIS_SCU");
							caetitler.setText(serverAeTitle);
						} else
							caetitler.setText(clientAeTitle);
						// store the selected AE into database for later use
						try {
							LocalSetting	setting = new LocalSetting();
							setting.setIntValue(m_QRCDicomAe.getAeID());
							DbTools.updateSetting(m_App.getBaseProxy(), 
									7005, 
									m_App.getClientWorkstation().getDeviceID(), setting);
						} catch (Exception ex) {
							// A failed save is only logged; the new AE stays selected for this
							// session.
							RxLogWriter.LOG.error("Failed to save user's local Q/R AE selection to database local settings",ex);
						}
						// Called after onQRAeChanged so the panel is set up after the AE change.
						createDICOMQRPanel();
					}
				});
			}
		});
	}
	
	private void _lambda$createDICOMWorklist$55 ( TextField idr, TextField firstr, TextField lastr,
			DatePicker dobr, TextField caetitler, TextField saetitler,TextField accessionr,
			ComboBox modalityd, DatePicker startfromr, DatePicker starttor,
			ActionEvent ae  ) {

		// Hands all the worklist search fields to performFindButtonAction.
		PatientPanelFx.this.performFindButtonAction(idr, firstr,
															lastr, dobr, 
															caetitler,saetitler,
															accessionr, 
															modalityd, 
															startfromr, 
															starttor		
																						);
	}
	
	private void _lambda$createDICOMWorklist$54 ( ActionEvent e  ) {

		PatientPanelFx.this.selectWorklistPatient();
	}
	
	private void _lambda$createDICOMWorklist$53 ( ActionEvent ae  ) {

		// Clears the worklist results.
		m_WorklistTableView.setItems(null);
	}
	
	/**
	 * Same dialog and thread hand-off as the Q/R AE picker, for the worklist AE. In addition it
	 * moves the modality box to the AE's default, and it does not rebuild any panel.
	 */
	private void _lambda$createDICOMWorklist$52 ( TextField waetitler,TextField caetitler,String clientAeTitle,ComboBox modalityd,ActionEvent ae  ) {

		SwingUtilities.invokeLater(() -> {
			ArrayList<CDicomAe> aeList=null;
			DicomAeSelectionDlg aeDlg = new DicomAeSelectionDlg(m_App.getMainFrame(), null,
					ResResource.MSG_SELECT_WORKLIST, m_App.getBaseProxy(), m_App.getImagingProxy(), 
					aeList, m_CDicomAe);
			aeDlg.setVisible(true);
			if (aeDlg.getReturnValue() == 0) {
				javafx.application.Platform.runLater(() -> {
					CDicomAe cae = aeDlg.getSelectedAe();
					if (cae != null) {
						m_CDicomAe = cae;
						waetitler.setText(m_CDicomAe.getAe().getAeTitle());
						if (m_CDicomAe.getIntAttrib(300) > 0) {
							String serverAeTitle = RxSettings.getGS(174, 
									"ROMEXIS_SCU");
							caetitler.setText(serverAeTitle);
						} else
							caetitler.setText(clientAeTitle);
						
						// update also modality box according to default modality of new selected worklist device 
						String defaultModality = m_CDicomAe.getStringAttrib(302);
						if (defaultModality != null && modalityd!=null) {
							UITools.setComboBoxSelection(modalityd, DcmConstants.QUERY_MODALITIES, defaultModality);
						}
						// store the selected AE into database for later use
						try {
							LocalSetting	setting = new LocalSetting();
							setting.setIntValue(m_CDicomAe.getAeID());
							// Saved under local setting 7003, apart from the Q/R choice, which
							// uses 7005.
							DbTools.updateSetting(m_App.getBaseProxy(), 
									7003, 
									m_App.getClientWorkstation().getDeviceID(), setting);
						} catch (Exception ex) {
							RxLogWriter.LOG.error("Failed to save user's local worklist AE selection to database local settings",ex);
						}
					}
				});
		    }
		});
	}
	
	private void _lambda$createDICOMWorklist$49 ( TextField saetitler, ObservableValue observable, Boolean oldValue,  Boolean newValue  ) {

		// Runs only on focus loss and saves the field text each time, even when it did not change.
		// A failure is logged and not shown to the user.
		if (!newValue) {
			RxLogWriter.LOG.debug("PatientPanelFx:createDICOMWorklist:ScheduledAeField:focusLost:update local setting");	
			LocalSetting newSetting = new LocalSetting();
			newSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
			newSetting.setStringValue(saetitler.getText());
			try {
				DbTools.updateSetting(m_App.getBaseProxy(), 405, m_App.getClientWorkstation().getDeviceID(), newSetting);
			}
			catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	
	/**
	 * Row factory for the patient table. Each row gets one context menu whose actions receive the
	 * row, so they act on whatever item the row holds when clicked.
	 */
	private TableRow _lambda$createPatientTable$47 ( TableView patientTableView, TableView tableView  ) {

		final TableRow<Person> row = new TableRow<>();
		final ContextMenu rowMenu = new ContextMenu();
		MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
		UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
		removeItem.setOnAction(event -> _lambda$createPatientTable$29(row, (javafx.event.ActionEvent)event));
		MenuItem gotoItem = new MenuItem(ResImg.L_GO_TO_PATIENT);
		UsageTrackingTools.register(gotoItem, "Go to patient");
		gotoItem.setOnAction(event -> _lambda$createPatientTable$30(row, (javafx.event.ActionEvent)event));
		MenuItem assignItem = new MenuItem(ResPermission.ASSIGN_PATIENTS);
		UsageTrackingTools.register(assignItem, "ResPermission.ASSIGN_PATIENTS");
		assignItem.setOnAction(event -> _lambda$createPatientTable$32(row, (javafx.event.ActionEvent)event));
		Menu captureItem = new Menu(ResImg.L_TB_H_G0);
		UsageTrackingTools.register(captureItem, "ResImg.L_TB_H_G0");
		
		// Placeholder so the capture submenu has an item before its first showing; the showing
		// handler clears it.
		Label dummy_l = new Label("2D");
		dummy_l.setStyle("-fx-text-fill:magenta-r;");
		CustomMenuItem dummy_label = new CustomMenuItem(dummy_l);
		dummy_label.setHideOnClick(false);
		captureItem.getItems().add(dummy_label);
		// capture devices are listed each time the menu opens
		captureItem.setOnShowing(ee -> {
			// The capture list is rebuilt on every opening, so it reflects the devices available
			// at that moment. In standalone mode it stays empty.
			captureItem.getItems().clear();
			
			if (UITools.isSmileDesignStandalone())
				return;
			
			
			// 2d cap devices
			LinkedList<FilesPanelFx.ButtonIngredients> twodeebuttons = FilesPanelFx.getTwoDeeCaptureButtons(m_App);
			
			if (!twodeebuttons.isEmpty()) {
				Label twodeecap_l = new Label("2D");
				twodeecap_l.setStyle("-fx-text-fill:magenta-r;"); 
				CustomMenuItem twodeecap_label = new CustomMenuItem(twodeecap_l);
				// Section labels keep the menu open when clicked.
				twodeecap_label.setHideOnClick(false);
				captureItem.getItems().add(twodeecap_label);
				
				for (FilesPanelFx.ButtonIngredients bi : twodeebuttons) {
					MenuItem twodee_cap = new MenuItem(bi.getTextTitle());
					UsageTrackingTools.register(twodee_cap, bi.getTextForTracking());
					captureItem.getItems().add(twodee_cap);
					// Each menu item captures its own bi, so every entry starts the device it was
					// built for.
					twodee_cap.setOnAction(event -> _lambda$createPatientTable$34(row, bi, (javafx.event.ActionEvent)event));
				}
			}
			// 3d cap devices
			LinkedList<FilesPanelFx.ButtonIngredients> threedeebuttons = FilesPanelFx.getThreeDeeCaptureButtons(m_App);
			if (!threedeebuttons.isEmpty()) {
				Label threedeecap_l = new Label("3D");
				threedeecap_l.setStyle("-fx-text-fill:magenta-r;"); 
				CustomMenuItem threedeecap_label = new CustomMenuItem(threedeecap_l);
				threedeecap_label.setHideOnClick(false);
				captureItem.getItems().add(threedeecap_label);
				
				for (FilesPanelFx.ButtonIngredients bi : threedeebuttons) {
					MenuItem threedee_cap = new MenuItem(bi.getTextTitle());
					UsageTrackingTools.register(threedee_cap, bi.getTextForTracking());
					captureItem.getItems().add(threedee_cap);
					threedee_cap.setOnAction(event -> _lambda$createPatientTable$36(row, bi, (javafx.event.ActionEvent)event));
				}
			}
			
			// cad/cam cap devices
			LinkedList<FilesPanelFx.ButtonIngredients> cadcambuttons = FilesPanelFx.getCadCamCaptureButtons(m_App);
			if (!cadcambuttons.isEmpty()) {
				
				Label cadcamcap_l = new Label(ResApp.T_CADCAM);
				cadcamcap_l.setStyle("-fx-text-fill:magenta-r;"); 
				CustomMenuItem cadcamcap_label = new CustomMenuItem(cadcamcap_l);
				cadcamcap_label.setHideOnClick(false);
				captureItem.getItems().add(cadcamcap_label);
				
				for (FilesPanelFx.ButtonIngredients bi : cadcambuttons) {
					MenuItem cadcam_cap = new MenuItem(bi.getTextTitle());
					UsageTrackingTools.register(cadcam_cap, bi.getTextForTracking());
					captureItem.getItems().add(cadcam_cap);
					cadcam_cap.setOnAction(event -> _lambda$createPatientTable$38(row, bi, (javafx.event.ActionEvent)event));
				}
			}
		});
		SeparatorMenuItem sep = new SeparatorMenuItem();
		
		// Standalone mode leaves out the separator and the capture submenu.
		if (UITools.isSmileDesignStandalone()) {
			rowMenu.getItems().addAll(gotoItem,assignItem,removeItem);
		}
		else {
			
			rowMenu.getItems().addAll(gotoItem,assignItem,removeItem,sep,captureItem);
		}
		// The binding gives empty rows no context menu, and the menu appears again as soon as the
		// row gets an item.
		row.contextMenuProperty().bind(
				Bindings.when(Bindings.isNotNull(row.itemProperty()))
				.then(rowMenu)
				.otherwise((ContextMenu) null));
	
		row.setOnMouseClicked(event -> _lambda$createPatientTable$46(row, patientTableView, (javafx.scene.input.MouseEvent)event));
		return row;
	}

  /**
   * A double primary click selects the row's patient at once; a single primary click toggles a
   * preview popup anchored to the row; other buttons are ignored.
   */
  private void onPatientTableRowClicked(TableRow row, TableView patientTableView, MouseEvent me) {

    if (me.getClickCount() >= 2 && me.getButton() == MouseButton.PRIMARY) {
      if (row.getItem() != null) {
        selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
      }

    } else if (me.getClickCount() == 1 && me.getButton() == MouseButton.PRIMARY) {

      if (m_PatientSelection) {
        RxLogWriter.LOG.debug("PatientPanelFx:createPatientTabel:image preview popup open mouse click, patient selection already ongoing, do nothing...");
        return;
      }

      // The popup keeps the Person it shows under the "RxPerson" key, so a second click on the
      // same row closes it instead of reopening it.
      if (preview_popup != null && preview_popup.isShowing()) {
        Person popped = (Person) preview_popup.getProperties().get("RxPerson");

        if (popped != null && popped.equals(row.getItem())) {
          RxLogWriter.LOG.debug("popup for this already shown");
          preview_popup.hide();
          return;
        }
      }

      Bounds local = row.getBoundsInLocal();
      Bounds bounds = row.localToScene(local);
      // Screen coordinates are needed because Popup.show places the window on the screen, not
      // inside the scene.
      Point2D loca = row.localToScreen(local.getMinX(), local.getMinY());

      if (preview_popup != null) {
        preview_popup.hide();
      }

      // Rows without an item (empty filler rows) only close an open preview.
      if (row.getItem() == null) {
        return;
      }

      Label pre_label = new Label(((Person) row.getItem()).m_DisplayName + " - " + ResImg.L_PREVIEW);
      pre_label.setStyle("-fx-font-size: 20px; -fx-font-weight:bold; -fx-font-family:\"Roboto Medium\"; -fx-text-fill: dark-54;");

      // Index 0 is the container placed at the bottom of the popup and index 1 is the button
      // inside it that selects the patient.
      Node[] closers = FxTools.createActionButton(ResResource.L_SELECT_PATIENT);
      UsageTrackingTools.register((Button) closers[1], "ResResource.L_SELECT_PATIENT");
      ((Button) closers[1]).setOnAction((ae) -> {
        selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
      });

      Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
      load_label.setAlignment(Pos.CENTER);

      VBox images = new VBox(load_label);
      images.setStyle("-fx-background-color:transparent;");
      VBox.setVgrow(images, Priority.ALWAYS);

      ((StackPane) closers[0]).setAlignment(Pos.BOTTOM_RIGHT);

      // Final popup size; the content starts at a quarter of it (172 x 161) and the timeline grows
      // it to the full size.
      double pop_height = 644f;
      double pop_width = 688f;

      Button close = FxTools.createImageButton("i_image_close_primary.png", "i_image_close_selected.png");

      close.setOnAction((ae) -> {
        if (preview_popup != null) {
          preview_popup.hide();
        }
        if (m_PatientSelection) {
          return;
        }
        // Cancellation only raises m_cancelImageLoadingRequested; the thread itself is not
        // interrupted here.
        if (image_loader != null && image_loader.isAlive()) {
          try {
            RxLogWriter.LOG.debug("PatientPanelFx:createPatientTable:preview close:stopping image loader thread...");
            m_cancelImageLoadingRequested = true;
          } catch (Throwable t) {

          }
        }

        // Cleared even when no loader was running, so the next preview starts from a known state.
        m_ImagesLoading = false;

      });

      pre_label.setAlignment(Pos.CENTER_LEFT);
      close.setAlignment(Pos.TOP_RIGHT);

      preview_progress = new ProgressBar();
      preview_progress.setProgress(0.0);
      preview_progress.setPadding(new Insets(12, 0, 0, 0));
      preview_progress.setMinWidth(300);
      thumb_progress = 0.0;

      HBox title = new HBox(0, pre_label, FxTools.addHSpring(), preview_progress, FxTools.addHSpring(), close);
      VBox content = new VBox(16, title, images, closers[0]);

      content.setPrefSize(pop_width / 4.0, pop_height / 4.0);

      preview_popup = new Popup();
      preview_popup.setX(bounds.getMinX() + (bounds.getWidth() / 3.0 * 2.0));
      double ypos = bounds.getMinY() - 125.0;
      if (ypos < 0f) {
        ypos = 0f;
      }
      preview_popup.setY(ypos);

      // These values replace the X and Y just set: X is the row's screen left edge plus half the
      // row width, and Y is 125 above the row top. For a row at screen x 100 with width 800, the
      // popup lands at x 500.
      preview_popup.setX(loca.getX() + (bounds.getWidth() / 4f * 2f));
      preview_popup.setY(loca.getY() - 125.0);

      // Start point of the grow animation, offset by three eighths of the full size: X + 344 - 86
      // = X + 258 and Y + 322 - 80.5 = Y + 241.5. The popup therefore appears to expand from near
      // its middle.
      double popupCenterXini = preview_popup.getX() + ((pop_width) / (2f)) - ((pop_width) / (8f));
      double popupCenterYini = preview_popup.getY() + ((pop_height) / (2f)) - ((pop_height) / (8f));

      // Despite the names, these hold the final top-left position that the animation ends at.
      double popupCenterX = preview_popup.getX();
      double popupCenterY = preview_popup.getY();

      preview_popup.getContent().add(content);

      content.setStyle("-fx-padding:24;"
              + "-fx-background-color:white;"
              + "-fx-background-radius:4;"
              + "-fx-border-color:cta-blue;"
              + "-fx-border-radius:4;"
              + "-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");

      // Shown at the final position but fully transparent; the timeline below moves it to its
      // start point and fades it in.
      preview_popup.show(patientTableView, loca.getX() + (bounds.getWidth() / 4.0 * 2.0), loca.getY() - 125.0);
      // Stored after show so the toggle check above can compare it with the row on the next click.
      preview_popup.getProperties().put("RxPerson", row.getItem());
      preview_popup.setOpacity(0);

      m_ProgressMonitor = null;
      // Loading starts before the animation, so thumbnails can fill the images box while the popup
      // grows.
      startImageLoading(images, ((Person) row.getItem()).m_CPatient);

      // Popup X and Y are set with setters rather than writable properties, so a proxy
      // DoubleProperty is animated and its listener pushes each value into the popup.
      DoubleProperty hProperty = new SimpleDoubleProperty(popupCenterYini);
      hProperty.addListener((ChangeListener<Number>) (ObservableValue<? extends Number> ob, Number n, Number n1) -> {
        preview_popup.setY(n1.doubleValue());
      });

      DoubleProperty wProperty = new SimpleDoubleProperty(popupCenterXini);
      wProperty.addListener((ChangeListener<Number>) (ObservableValue<? extends Number> ob, Number n, Number n1) -> {
        preview_popup.setX(n1.doubleValue());
      });

      Timeline timeline = new Timeline();

      // Opacity, position and content size all change together over 100 ms.
      KeyFrame key = new KeyFrame(Duration.millis(100),
              new KeyValue(preview_popup.opacityProperty(), 1.0, Interpolator.EASE_BOTH),
              new KeyValue(hProperty, popupCenterY, Interpolator.EASE_BOTH),
              new KeyValue(wProperty, popupCenterX, Interpolator.EASE_BOTH),
              new KeyValue(content.prefHeightProperty(), pop_height, Interpolator.EASE_BOTH),
              new KeyValue(content.prefWidthProperty(), pop_width, Interpolator.EASE_BOTH)
      );
      timeline.getKeyFrames().add(key);
      // After the grow, sizeToScene makes the popup window match the enlarged content; runLater
      // defers it past the current pulse.
      timeline.setOnFinished((ae) -> Platform.runLater(() -> {
        preview_popup.sizeToScene();
      }));
      timeline.play();

    }

  }

  /*
   * Entry points of the event handlers set in createPanel, createImageSearch,
   * createPatientSearch and createPatientTable; each hands over to the named handler.
   */
  private void _lambda$createPanel$8(ActionEvent ae) {
    onReplyToSelectedCase(ae);
  }

  private void _lambda$createPanel$11(Pane absolute, boolean labapp, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    relayoutCards(absolute, labapp, observable, oldValue, newValue);
  }

  private void _lambda$createImageSearch$17(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView<Person> table, ActionEvent ae) {
    findPatientsByImage(fromd, tod, tg, comments, table, ae);
  }

  private void _lambda$createImageSearch$18(TableView<Person> table, ActionEvent ae) {
    clearImagePatientTable(table, ae);
  }

  private void _lambda$createPatientSearch$20(VBox module_content, ActionEvent ae) {
    openAddPatientPopup(module_content, ae);
  }

  private void _lambda$createPatientSearch$21(ActionEvent ae) {
    onRefreshRequested(ae);
  }

  private void _lambda$createPatientSearch$22(ActionEvent ae) {
    onSearchRequested(ae);
  }

  private void _lambda$createPatientSearch$23(ActionEvent ae) {
    onSearchConfirmed(ae);
  }

  private void _lambda$createPatientSearch$24(ActionEvent ae) {
    onSearchTyped(ae);
  }

  private void _lambda$createPatientTable$29(TableRow<Person> row, ActionEvent ae) {
    inactivatePatient(row, ae);
  }

  private void _lambda$createPatientTable$30(TableRow<Person> row, ActionEvent ae) {
    selectPatientFromRow(row, ae);
  }

  private void _lambda$createPatientTable$32(TableRow<Person> row, ActionEvent ae) {
    assignPatientToUser(row, ae);
  }

  private void _lambda$createPatientTable$34(TableRow<Person> row, FilesPanelFx.ButtonIngredients bi, ActionEvent ae) {
    startTwoDeeAction(row, bi, ae);
  }

  private void _lambda$createPatientTable$36(TableRow<Person> row, FilesPanelFx.ButtonIngredients bi, ActionEvent ae) {
    startCommandAction(row, bi, ae);
  }

  private void _lambda$createPatientTable$38(TableRow<Person> row, FilesPanelFx.ButtonIngredients bi, ActionEvent ae) {
    startCadcamAction(row, bi, ae);
  }

  private void _lambda$createPatientTable$46(TableRow<Person> row, TableView patientTableView, MouseEvent me) {
    onPatientTableRowClicked(row, patientTableView, me);
  }

  /** Row factory of the patient tables. */
  @SuppressWarnings("unchecked")
  private TableRow<Person> createPatientRow(TableView<Person> patientTableView, TableView tableView) {
    return _lambda$createPatientTable$47(patientTableView, tableView);
  }

  /* Button Cell Start */


  private void startCadcamAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {

    // The images box is never attached to a scene; it only receives what startImageLoading
    // produces while the patient is selected.
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    // The callback opens CAD/CAM capture with the button's title text.
    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      FilesPanelFx.cadcamCapture(m_App, bi.getTextTitle());
    });

  }

  private void startCommandAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      // Runs the command list carried by the button.
      RxCommandExecutor.execute(bi.getCommands());
    });
  }

  private void startTwoDeeAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);

    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      // Starts the 2D action named by the button's title, passing true.
      FilesPanelFx.twoDeeAction(m_App, bi.getTextTitle(), true);
    });

  }

  private void assignPatientToUser(TableRow row, ActionEvent e) {
    // Permission 50 is required; the assign dialog is Swing code, so it is opened on the Swing
    // event thread.
    if (m_CUser != null && m_CUser.hasPermission(50)) {
      CPatient cpatient = ((Person) row.getItem()).m_CPatient;

      SwingUtilities.invokeLater(() -> {
        PatientSelectionPanel.onAssignPatient(m_App.getMainFrame(), m_App.getResourceProxy(), cpatient, m_App.getCurrentUser(), m_App.getUserList(true));
      });
    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }
  }

  private void selectPatientFromRow(TableRow row, ActionEvent e) {

    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);

  }

  /**
   * Needs permission 58. The preview is hidden first so it cannot keep showing a patient who is
   * being inactivated.
   */
  private void inactivatePatient(TableRow row, ActionEvent e) {
    if (m_CUser != null && m_CUser.hasPermission(58)) {

      if (preview_popup != null && preview_popup.isShowing()) {
        preview_popup.hide();
      }

      SwingUtilities.invokeLater(() -> {

        // The open patient is closed only when it is the same object as the row's patient (a
        // reference comparison), before the inactivation and the list refresh.
        if (m_App.getCurrentPatient() != null && m_App.getCurrentPatient() == ((Person) row.getItem()).m_CPatient) {
          m_App.closePatient();
        }

        PatientSelectionPanel.onInactivate(m_App, ((Person) row.getItem()).m_CPatient, false);
        refreshPatientList();

      });

    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }

  }


  /* TOP ACTION Start */

  private void onSearchRequested(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onSearchTyped(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onSearchConfirmed(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onRefreshRequested(ActionEvent ae) {
    refreshPatientList();
  }


  private void openAddPatientPopup(VBox module_content, ActionEvent ae) {
    // Only one add-patient popup may be open; a second request while it shows does nothing.
    if (m_AddPatientPopup != null && m_AddPatientPopup.isShowing()) {
      return;
    }
    m_AddPatientPopup = new Popup();
    // The form gets the popup that hosts it, and null as its third argument.
    m_AddPatientPopup.getContent().add(new PersonInfoFx(m_AddPatientPopup, m_App, null));

    m_AddPatientPopup.setWidth(960);
    m_AddPatientPopup.setHeight(800);

    Bounds bounds = module_content.getBoundsInLocal();
    Bounds screenBounds = module_content.localToScreen(bounds);

    // Placed 300 to the right of and 100 below the module content's screen top-left corner.
    m_AddPatientPopup.show(module_content, screenBounds.getMinX() + 300.0, screenBounds.getMinY() + 100.0);


  }

  private void clearImagePatientTable(TableView imagePatientTableView, ActionEvent ae) {
    // The table is emptied by handing it an empty patient list.
    ArrayList<CPatient> persus = new ArrayList<>();
    setPatientTableData(imagePatientTableView, persus);

  }


  /**
   * Needs permission 151. The search runs through a Swing FindByImagePanel on the Swing thread,
   * fed with the FX form's dates, image type and comments.
   */
  private void findPatientsByImage(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView imagePatientTableView, ActionEvent ae) {
    if (m_CUser != null && m_CUser.hasPermission(151)) {

      SwingUtilities.invokeLater(() -> {

        IFiles fileService = (IFiles) m_App.getServiceProvider(IFiles.class);
        FindByImagePanel m_FindByImagePanel = new FindByImagePanel(m_App,
                m_App.getResourceProxy(), m_App.getImagingProxy(), fileService);

        m_FindByImagePanel.setUser(m_App.getCurrentUser());

        if (fromd.getValue() != null) {
          m_FindByImagePanel.m_DateFromCombo.setDate(RxTimeTools.convertLocalDate(fromd.getValue()));
        }

        if (tod.getValue() != null) {
          m_FindByImagePanel.m_DateToCombo.setDate(RxTimeTools.convertLocalDate(tod.getValue()));
        }
        RadioButton rb = ((RadioButton) tg.getSelectedToggle());
        if (rb != null) {
          // Each image-type radio button carries its type code as an Integer in its user data.
          m_FindByImagePanel.m_ImageType = (Integer) rb.getUserData();
        }
        m_FindByImagePanel.m_CommentsField.setText(comments.getText());
        // m_PatientList is read right after this call, so the search must have finished when it
        // returns.
        m_FindByImagePanel.onFindPatients();

        ArrayList<CPatient> persus = new ArrayList<>();
        if (m_FindByImagePanel.m_PatientList != null) {
          for (CPatient pat : m_FindByImagePanel.m_PatientList) {
            persus.add(pat);
            // Each result gets access reason 0, and its access date comes from attribute 200, with
            // 0 when the attribute is missing.
            pat.setAccessReason(0);
            pat.setAccessDate(pat.getAttribInt(200, 0));
          }
        }

        // The table may only be changed on the FX thread, so the collected list is passed back
        // with runLater.
        Platform.runLater(() -> setPatientTableData(imagePatientTableView, persus));
      });

    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }
  }

  /**
   * A ChangeListener-shaped handler: the maximized card fills the top area and the other cards
   * share a 64-high strip at the bottom, all moved with 150 ms animations. The cards list must not
   * be empty, since it sizes the strip as cards.size() - 1 slots.
   */
  private void relayoutCards(Pane absolute, boolean labapp, ObservableValue observable, Number oldValue, Number newValue) {

    double w = absolute.getWidth();
    double h = absolute.getHeight();

    // Skips layout while the pane has no size yet or a size of 9999 or more.
    if (w > 0 && h > 0 && w < 9999 && h < 9999) {

      double[] activeCardPos = new double[]{
              0, 0,  // Position
              w, labapp ? h - 8.0 : h - 64.0 - 16.0 - 8.0 // Size
      };

      double[][] lowerpos = new double[cards.size() - 1][4];

      // Slots share the width after the 16 gaps between them: for w 1000 and four cards, (1000 -
      // 32) / 3 = 322.67, at x 0, 338.67 and 677.33.
      double wl = (w - ((lowerpos.length - 1) * 16)) / (double) lowerpos.length;

      for (int i = 0; i < lowerpos.length; i++) {
        lowerpos[i][0] = i * (wl + 16);
        lowerpos[i][1] = h - 64.0 - 8.0;
        lowerpos[i][2] = wl;
        lowerpos[i][3] = 64.0;
      }

      int lowerc = 0;
      for (FxTools.ShadowCard card : cards) {

        // Every card's first child must carry this Boolean property, or unboxing it throws.
        Boolean ois_maximized = (Boolean) card.m_Children[0].getProperties().get("Romexis.VBox.Maximized");

        if (ois_maximized) {

          Timeline timeline = new Timeline();

          KeyFrame key = new KeyFrame(Duration.millis(150),
                  new KeyValue(card.m_ShadowGroup.layoutXProperty(), activeCardPos[0], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.layoutYProperty(), activeCardPos[1], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefWidthProperty(), activeCardPos[2], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefHeightProperty(), activeCardPos[3], Interpolator.EASE_IN)
          );
          timeline.getKeyFrames().add(key);
          timeline.play();


        } else if (lowerc < lowerpos.length) {


          Timeline timeline = new Timeline();

          KeyFrame key = new KeyFrame(Duration.millis(150),
                  new KeyValue(card.m_ShadowGroup.layoutXProperty(), lowerpos[lowerc][0], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.layoutYProperty(), lowerpos[lowerc][1], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefWidthProperty(), lowerpos[lowerc][2], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefHeightProperty(), lowerpos[lowerc][3], Interpolator.EASE_IN)
          );

          timeline.getKeyFrames().add(key);
          timeline.play();

          lowerc++;

        }
      }

    }
  }

  private void onReplyToSelectedCase(ActionEvent ae) {
    RxLogWriter.LOG.debug("replyToSelectedCase clicked");
    SwingUtilities.invokeLater(() -> {
      // CloudManagementTabPanel work is done on the Swing event thread.
      m_CloudManagement.replyToSelectedCase();
    });
  }

  /**
   * Sets a predicate on the table's filtered list; an empty or null filter shows everyone. A comma
   * switches to exact matching of "last, first, id" and a space to substring matching of the same
   * three parts. A filter with neither matches by substring in the first name, last name or first
   * person id.
   */
  private static void applyPatientFilter(FilteredList filteredData, ObservableValue observable,
                                         String oldValue, String newValue) {
    filteredData.setPredicate(person -> {

      if ((newValue == null) || newValue.isEmpty()) {
        return true;
      }
      String lowerCaseFilter = newValue.toLowerCase();
      // Names and the id are lowercased, as the filter is, so matching ignores case.
      String firstName = ((Person) person).m_CPatient.getFirstName().toLowerCase();
      String lastName = ((Person) person).m_CPatient.getLastName().toLowerCase();
      String id = ((Person) person).getPersonId()[0].toLowerCase();

      boolean hasComma = false;
      if (lowerCaseFilter.contains(",")) {
        hasComma = true;
      }
      boolean hasSpace = false;
      if (lowerCaseFilter.contains(" ")) {
        hasSpace = true;
      }

      if (hasComma || hasSpace) {
        // When both a comma and a space are present, the comma wins; "smith, john" splits into
        // "smith" and " john", which are then trimmed.
        String[] parts = lowerCaseFilter.split("" + ((hasComma) ? "," : " "));
        String lastNameFilter = null;
        if (parts.length > 0 && parts[0].trim().length() > 0) {
          lastNameFilter = parts[0].trim();
        }
        String firstNameFilter = null;
        // Empty parts count as absent, so "smith  jo" splitting on spaces yields last "smith", no
        // first name, and "jo" as the id filter.
        if (parts.length > 1 && parts[1].trim().length() > 0) {
          firstNameFilter = parts[1].trim();
        }
        String idFilter = null;
        if (parts.length > 2 && parts[2].trim().length() > 0) {
          idFilter = parts[2].trim();
        }

        // Listed in the same order as values, so each filter is compared only with its own field.
        String[] filters = new String[]{firstNameFilter, lastNameFilter, idFilter};
        String[] values = new String[]{firstName, lastName, id};
        for (int i = 0; i < 3; i++) {
          String filter = filters[i];
          if (filter != null) {
            boolean part = false;
            if (hasComma) {
              if (filter.equals(values[i])) {
                part = true;
              }
            } else {
              if (values[i].contains(filter)) {
                part = true;
              }
            }
            if (!part) {
              return false;
            }
          }
        }
        // Every given name or id filter matched.
        return true;
      } else {
        if (firstName.contains(lowerCaseFilter)) {
          return true; // Filter matches first name.
        } else if (lastName.contains(lowerCaseFilter)) {
          return true;
        } else if (id.contains(lowerCaseFilter)) {
          return true;
        }
      }
      return false; // Does not match.
    });

  }

	/** Patient row with JavaFX properties, backed by a CPatient. */
	public static class Person {

		public String m_DisplayName;
		/**
		 * Public and left null by the constructor, and getPersonId dereferences it, so it must be
		 * assigned before that call.
		 */
		public CPatient m_CPatient;

		/**
		 * A plain field rather than a JavaFX property, so nothing can listen for changes to the
		 * image the way it can for the other columns.
		 */
		private Canvas image;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty comments;
		/**
		 * Only the date property is created with its bean and name, so a listener on it can find
		 * the owning row and the name "date".
		 */
		private final ObjectProperty<LocalDateTime> date;

		private Person(String fName, String lName, String id, Integer age, String gender,
				String comments, LocalDateTime date) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			// age must not be null, because intValue is called on it here and a null argument
			// throws NullPointerException.
			this.age = new SimpleIntegerProperty(age.intValue());
			this.gender = new SimpleStringProperty(gender);
			this.comments = new SimpleStringProperty(comments);
			this.date = new SimpleObjectProperty<LocalDateTime>(this, "date", date);
		}

		public void setImage(Canvas value) {
			this.image = value;
		}

		public Canvas getImage() {
			return this.image;
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		/** Returns the displayed person id and the internal person id of the backing patient. */
		public String[] getPersonId() {
			// Builds a new two-element array on each call. Index 0 is the displayed id, and index
			// 1 is the backing patient's id turned into text by string concatenation, so 42
			// becomes "42". A null m_CPatient throws NullPointerException here.
			return new String[] { personId.get(), "" + m_CPatient.getPersonID() };
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public Integer getAge() {
			// Autoboxes the stored int, so for a Person this never returns null.
			return this.age.get();
		}

		/**
		 * The Integer argument is unboxed for the int property, so passing null throws
		 * NullPointerException.
		 */
		public void setAged(Integer fName) {
			this.age.set(fName);
		}

		public String getGender() {
			return this.gender.get();
		}

		public void setGender(String fName) {
			this.gender.set(fName);
		}

		public String getComments() {
			return this.comments.get();
		}

		public void setComments(String fName) {
			this.comments.set(fName);
		}

		public LocalDateTime getDate() {
			return this.date.get();
		}

		public void setDate(LocalDateTime fName) {
			this.date.set(fName);
		}
	}

	/** Query/retrieve result row with JavaFX properties. */
	public static class QREntry {

		/**
		 * Public and left null by the constructor, so the code that builds the row attaches the
		 * query/retrieve entry afterwards.
		 */
		public CQREntry m_QREntry;

		private final SimpleStringProperty personId;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final ObjectProperty<LocalDate> dateOfBirth;
		/**
		 * Held as text rather than a number, so it is shown exactly as the string it was given.
		 */
		private final SimpleStringProperty numberOfStudies;
		private final SimpleStringProperty status;

		private QREntry(String pId, String lName, String fName, LocalDate dob, String numberOfStudies, String status) {
			this.personId = new SimpleStringProperty(pId);
			this.lastName = new SimpleStringProperty(lName);
			this.firstName = new SimpleStringProperty(fName);
			// dob may be null. The object property simply holds null, and getDateOfBirth then
			// returns null.
			this.dateOfBirth = new SimpleObjectProperty<LocalDate>(this, "dateOfBirth", dob);
			this.numberOfStudies = new SimpleStringProperty(numberOfStudies);
			this.status = new SimpleStringProperty(status);
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		public String getPersonId() {
			return this.personId.get();
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public String getNumberOfStudies() {
			return this.numberOfStudies.get();
		}

		public void setNumberOfStudies(String nrOfStudies) {
			this.numberOfStudies.set(nrOfStudies);
		}

		public String getStatus() {
			return this.status.get();
		}

		public void setStatus(String fName) {
			this.status.set(fName);
		}

		public LocalDate getDateOfBirth() {
			return this.dateOfBirth.get();
		}

		public void setDateOfBirth(LocalDate dob) {
			this.dateOfBirth.set(dob);
		}
	}

	/** Worklist entry row with JavaFX properties. */
	public static class Worklist {

		/**
		 * Public and left null by the constructor, so the code that builds the row attaches the
		 * worklist entry afterwards.
		 */
		public CWorklistEntry m_WorklistEntry;

		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty modality;
		private final SimpleStringProperty provider;
		private final SimpleStringProperty description;
		private final SimpleStringProperty aenumber;
		private final SimpleStringProperty local;
		private final ObjectProperty<LocalDate> dob;

		/**
		 * Takes the last name before the first name, unlike Person, and takes dob before local.
		 * Arguments passed in Person's order would swap the two names.
		 */
		private Worklist(String lName, String fName, String pId, Integer age, String gender, String modality,
				String provider, String description, String aenumber, LocalDate dob, String local) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(pId);
			// the age property stays null when no age is known
			this.age = (age == null) ? null : new SimpleIntegerProperty(age.intValue());
			this.gender = new SimpleStringProperty(gender);
			this.modality = new SimpleStringProperty(modality);
			this.provider = new SimpleStringProperty(provider);
			this.description = new SimpleStringProperty(description);
			this.aenumber = new SimpleStringProperty(aenumber);
			// Like Person's date, dob is created with its bean and the name "dob", so listeners
			// can find the row it belongs to.
			this.dob = new SimpleObjectProperty<LocalDate>(this, "dob", dob);
			this.local = new SimpleStringProperty(local);
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		public String getPersonId() {
			return this.personId.get();
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public Integer getAge() {
			// Returns null when the row was built without an age, and otherwise the boxed value.
			// Checking the field first avoids dereferencing the missing property.
			return (age == null) ? null : this.age.get();
		}

		public void setAge(Integer agePar) {
			// Needs a row built with a non-null age, because otherwise the age property is null. A
			// null argument also fails when it is unboxed.
			this.age.set(agePar);
		}

		public String getGender() {
			return this.gender.get();
		}

		public void setGender(String fName) {
			this.gender.set(fName);
		}

		public String getModality() {
			return this.modality.get();
		}

		public void setModality(String fName) {
			this.modality.set(fName);
		}

		public String getProvider() {
			return this.provider.get();
		}

		public void setProvider(String fName) {
			this.provider.set(fName);
		}

		public String getDescription() {
			return this.description.get();
		}

		public void setDescription(String fName) {
			this.description.set(fName);
		}

		public String getAENumber() {
			return this.aenumber.get();
		}

		public void setAENumber(String fName) {
			this.aenumber.set(fName);
		}

		public LocalDate getDob() {
			// Returns null when the row was built with no date of birth.
			return this.dob.get();
		}

		public void setDob(LocalDate fName) {
			this.dob.set(fName);
		}

		public String getLocal() {
			return this.local.get();
		}

		public void setLocal(String fName) {
			this.local.set(fName);
		}
	}
     
}
