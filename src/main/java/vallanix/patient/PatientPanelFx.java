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

public class PatientPanelFx implements IPatientPanelFx  {

    // This class represents one cell item in the image view
    private class ImageBox {
        /**
         * Fixed at construction and returned as is by getContent; instances are the values of
         * m_ImageBoxes, keyed by ImageInfo.
         */
        private final VBox m_content;

        public ImageBox(VBox content) {
            m_content = content;
        }

        public VBox getContent() {
            return m_content;
        }
    }

    Button m_cloudReplyButton = null;
    private boolean isAutomaticWorklistQueryMakeable = true;
    Popup preview_popup;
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
    double thumb_progress = 0;
        
    Button m_AddPatient;
    Node m_AddPatientSG;
    TextField filterField;
    /**
     * When false, refreshPatientList returns at once without loading anything.
     */
    boolean m_AutoFind = true;
    /**
     * Set just before the loader thread starts and cleared by that thread when it ends. A call
     * made during a load therefore only logs and returns.
     */
    boolean m_RefreshRunning = false;
    IRxApplication m_App;
    PatientModule m_Module;
    ArrayList<CPatient> m_PatientList;
    private CUser m_CUser;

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
    TableView<Worklist> m_WorklistTableView;
    TableView<QREntry> m_QRTableView;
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
    ArrayList<FxTools.ShadowCard> cards;
    
    CloudManagementTabPanel m_CloudManagement;

    Popup m_AddPatientPopup;

    /**
     * Volatile, so a change made on one thread is seen by reads on other threads.
     */
    private volatile boolean m_FindRunning = false;

    private volatile boolean m_PatientSelection = false;

    //DICOM EXT
    CDicomAe m_CDicomAe;
    CDicomAe m_QRCDicomAe;
    DicomQRPanel m_DicomQRPanel;
    TextArea m_DicomQRLogArea;
    TextField m_QRIDTF;
    TextField m_QRLastNameTF;
    Button m_QRQueryButton;
    Button m_QRRetrieveButton;
    Button m_QRStudyButton;
    /**
     * Volatile like the loading flag and loader thread below, so background loaders and the FX
     * thread see the current values.
     */
    volatile Hashtable<ImageInfo, ImageBox> m_ImageBoxes;
    Hashtable<Integer, CDecodedImage> m_CDImages;
    ArrayList<CStudy> cstudies = null;
    volatile boolean m_ImagesLoading = false;
    volatile Thread image_loader;
    /**
     * Static, so one progress monitor is shared by all instances.
     */
    public static FxProgressMonitor m_ProgressMonitor;
    
    /**
     * Width and height of one image thumbnail cell, shared as public constants.
     */
    public static final double thumb_width = 140;
    public static final double thumb_height = 140;
    private boolean m_cancelImageLoadingRequested = false;

	volatile Integer current_count;
	volatile Integer added_count;
     
}
