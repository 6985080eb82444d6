/*
 * Builds the JavaFX patient module view: a set of maximizable cards for patient search, DICOM
 * worklist, find by image, DICOM QR and cloud management, picked by feature licences and settings.
 * createPanel places the cards in one manually laid out pane and gives each card the others as its
 * mutually exclusive max group. It then restores a saved maximized card. Patient search runs on a
 * background thread guarded by m_FindRunning. It loads patients through the application's resource
 * proxy, filters them, sorts them newest first and hands a copy to the table on the FX thread.
 * updatePatient keeps the cached m_PatientList in step when a single patient changes.
 */
package vallanix.patient;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IParentContainer;

import vallanix.module.PatientModule;
import vallanix.res.ResResource;
import vallanix.tools.ResTools;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.types.CDicomAe;
import solmetra.types.CPatient;

public class PatientPanelFx implements IPatientPanelFx {

    Button m_AddPatient;
    Node m_AddPatientSG;
    TextField filterField;
    /**
     * True unless setting GN(58, 1) is 0. Decides whether the search row shows a Refresh button
     * (true) or explicit search triggers wired to the search handlers (false).
     */
    boolean m_AutoFind = true;
    IRxApplication m_App;
    PatientModule m_Module;
    /**
     * Last loaded patient list, written by the search thread and by updatePatient. It stays null
     * until a search has assigned it, and while null updatePatient changes nothing.
     */
    ArrayList<CPatient> m_PatientList;
    TableView<Person> m_PatientTableView;
    TableView<Person> m_FindByImageTableView;
    CloudManagementTabPanel m_CloudManagement;

    /**
     * Volatile because search sets it on the calling thread and the loader thread clears it. While
     * it is true, further search calls return at once.
     */
    private volatile boolean m_FindRunning = false;
    CDicomAe              m_CDicomAe;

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

    Button m_cloudReplyButton = null;
    /**
     * Static, so the most recent createPanel call sets this value for every instance.
     */
    static int pidUsage;
    VBox module_content;
    ArrayList<FxTools.ShadowCard> cards;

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

    TableColumn m_PatientDateCol;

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

}
