/*
 * Drives a JavaFX dialog that sends collected image files to a DDX service, either into a case
 * newly created for the current patient or into an open case the user picks from a table. Files
 * arrive through setFileNames (already exported images) and addToFileNames (picks from the image
 * selector), and imageFileNamesToDDX merges both maps when a send starts. Service calls run on
 * plain worker threads, while every UI change, including the single message box held in
 * controller, goes back to the FX thread through Platform.runLater. The isSending flag is raised
 * before a send and lowered on every exit path, and both Close and cancelPressed stop the
 * service's web listening before closing the stage.
 */
package belsatec.ui;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import belsatec.cloud.IPmIotDDXCloudSendEventHandler;
import belsatec.ddx.AccountXML;
import belsatec.ddx.AccountsInfoXML;
import belsatec.ddx.CaseInfoXML;
import belsatec.ddx.CaseXML;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.TaskProgDDX;
import belsatec.ddx.types.DDXServiceResponse;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.FxTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;

/**
 * Serves as the FXML controller, whose initialize runs after field injection, and as the listener
 * of the message boxes it opens, receiving their cancel and hyperlink presses.
 */
public class DDXExportViewController extends DDXBaseController implements Initializable, DDXMessageBoxListener {

    //same view for both send to open case and to new case
    protected int viewMinHeight;
    /**
     * These are stage heights in pixels used by openTableView: 220 with the case table hidden and
     * 450 with it shown.
     */
    protected int viewMaxHeight;
    protected IDDXServices m_DDXServices;
    /**
     * This is the backing list of the case table. AddToOpenCase clears it on every press, and
     * readCasesFromWeb fills it.
     */
    private ObservableList<CaseInfoModel> cases;
    /**
     * This flips with each AddToOpenCase press and is true only while the case table is shown.
     */
    private boolean tableViewIsOpen = false;
    /**
     * This is the target of a send. It is set by a valid table click or by a successful
     * sendCaseNew and is null otherwise. It also decides whether the send buttons are enabled and
     * whether the portal link can open a case.
     */
    private CaseInfoModel selectedCase;
    String mimeType = "image/jpeg";
    /**
     * This holds the number of map entries in both file maps, recomputed by updateFilesCount and
     * shown in the status text.
     */
    protected int m_filesCount;
    private CPatient m_curPatient;
    private CaseInfoXML m_caseXMLFile = null;
    private List<CaseXML> m_listCaseXML = null;
    /**
     * setFileNames replaces this map wholesale, and isPendingExport looks only at its keys.
     */
    private Map<Integer, List<String>> m_fileNames = new ConcurrentHashMap<>(); // <image_id, filenames>
    /**
     * addToFileNames fills this map with at most one file per image id.
     */
    private Map<Integer, String> m_fileNamesFromImageSelector = new ConcurrentHashMap<>(); // <image_id, filename>
    private String practiceId = "";
    /**
     * Worker threads and the FX thread both write this flag, so it is read and written only
     * through the synchronized accessors below.
     */
    private boolean isSending = false;
    /**
     * This is the one message box currently shown. initMessageBox replaces it, and Close closes
     * it.
     */
    DDXMessageBoxViewController controller;
    /**
     * This handler is optional. When it is set, it receives the lab name and item count after a
     * new case's files upload successfully.
     */
    private IPmIotDDXCloudSendEventHandler pmIotEventSubmissionHandler = null;

    public void setPmIotEventSubmissionHandler(IPmIotDDXCloudSendEventHandler pmIotEventSubmissionHandler) {
        this.pmIotEventSubmissionHandler = pmIotEventSubmissionHandler;
    }

    /**
     * initialize attaches this as a mouse-click filter on the generated send button.
     */
    private EventHandler<MouseEvent> sendToOpenCaseEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent e) {
            SendToOpenCase();
        }
    };

    /**
     * initialize attaches this as a mouse-click filter on the generated create-case button.
     */
    private EventHandler<MouseEvent> createNewCaseEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent e) {
            CreateNewCase();
        }
    };

    @FXML
    private Label errorLabel;
    @FXML
    private Label Title;
    @FXML
    private Text SendingImagesDscriptionLabel;
    @FXML
    private Button AddMoreImagesButton;
    @FXML
    private Button AddToOpenCaseButton;
    @FXML
    private Button CreateNewCaseButton;
    @FXML
    private Button CloseButton;
    @FXML
    private Button SendToOpenCaseBtn;
    @FXML
    private TableView<CaseInfoModel> CaseTableView;
    @FXML
    private TableColumn<CaseInfoModel, String> name;
    @FXML
    private TableColumn<CaseInfoModel, String> caseId;
    private TableColumn<CaseInfoModel, String> labId;
    @FXML
    private TableColumn<CaseInfoModel, String> appName;
    @FXML
    private Text AddOpenCaseTitle;
    @FXML
    private GridPane ActionButtonGroup;
    @FXML
    private GridPane FunctionButtonGroup;

    /**
     * The current patient is read once here, and every later case creation, case query and name
     * check uses this captured reference.
     */
    public DDXExportViewController(IDDXServices DDXServices, IRxApplication app, DDXViewFactory viewFactory, String fxmlName) {
        super(viewFactory, fxmlName, app);
        this.m_DDXServices = DDXServices;
        m_curPatient = app.getCurrentPatient();
        viewMinHeight = 220;
        viewMaxHeight = 450;
    }

    @FXML
    void AddMoreImages() {
        viewFactory.openImageSelector(this);
    }

    @FXML
    void CreateNewCase() {
        createNewCaseAndSendImagesToDXX();
    }

    /**
     * Creates a case for the captured patient and then uploads every collected file into it, all
     * on a worker thread. When both file maps are empty, it only shows a warning. Example: one
     * exported image plus two selector picks give three paths, and an itemCount of 3 is reported
     * to the event handler.
     */
    protected void createNewCaseAndSendImagesToDXX() {
        if ((m_fileNames != null && m_fileNames.size() > 0) ||
                (getfileNamesFromImageSelector() != null && getfileNamesFromImageSelector().size() > 0)) {
            // The flag is raised before the thread starts, so isSending reports true at once. The
            // end of run lowers it again on every path.
            isSending(true);
            Thread createNewCaseThread = new Thread() {
                @Override
                public void run() {
                    // The waiting box gets this controller as its listener, so a cancel press
                    // there reaches cancelPressed.
                    showMessages(ResBase.L_DDX_WAITING_CASE, true);
                    DDXServiceResponse response = m_DDXServices.sendCaseNew(m_curPatient);
                    if (response.getRequestSuccess()) {
                        // The new case is stored so that hyperLinkPressed can open it from the
                        // success message.
                        selectedCase = new CaseInfoModel(response.getResponseCase().getPatient_name(),
                                response.getResponseCase().getLab_id(),
                                response.getResponseCase().getCase_id(),
                                response.getResponseCase().getAppName());
                        // The lab id is kept for the lab-name lookup because the upload call below
                        // reassigns response.
                        String labId = response.getResponseCase().getLab_id();
                        showMessages(ResBase.L_SENDING_TO_DDX, true);
                        ArrayList<String> fileNamesToDDX = imageFileNamesToDDX();
                        // This counts paths, not map entries, so it can differ from m_filesCount
                        // when one image id holds several paths or a directory path is skipped.
                        int itemCount = fileNamesToDDX.size();
                        // Replaces the case's files with the collected list, using the lab, case
                        // and practice ids from the creation response.
                        response = m_DDXServices.sendCaseFilesReplace(response.getResponseCase().getLab_id(),
                                response.getResponseCase().getCase_id(),
                                response.getResponseCase().getPractice_id(),
                                fileNamesToDDX,
                                new TaskProgDDX());
                        if (response.getRequestSuccess()) {
                            if (pmIotEventSubmissionHandler != null) {
                                // The lab name needs another service call. A null or empty name is
                                // only logged and no event is sent, but the upload still counts as
                                // done.
                                String labName = getLabName(labId);
                                if (labName == null || labName.isEmpty()) {
                                    RxLogWriter.LOG.error("Could not get lab name for Taltalor Iot event");
                                } else {
                                    pmIotEventSubmissionHandler.provideLabNameForEvent(labName, itemCount);
                                }
                            }
                            // Close queues its own runLater before showMessages does. As a result,
                            // the stage and the waiting box close first, and then the success box
                            // opens.
                            Close();
                            // The success box offers the portal link and keeps this controller as
                            // its listener.
                            showMessages(ResBase.L_ITEMS_SEND_TO_DDX, RxText.L_CLOSE, RxText.L_DONE, true, true);
                        } else {
                            //case is created but sending the images to the DDX portal failed
                            showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_ITEM_SEND_ERROR);
                        }
                    } else if (!response.getRequestCanceled()) {
                        // A canceled creation shows nothing. Any other failure shows the error
                        // code and details.
                        showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_CASE_CREATION_ERROR);
                    }
                    isSending(false);
                }
            };
            createNewCaseThread.start();
        } else {
            showNoImagesSelectedError();
        }
    }

    @FXML
    void AddToOpenCase() {
        // This runs before selectedCase is cleared, so it still uses the previous selection. The
        // buttons are refreshed again on the next table click.
        updateSendToOpenCaseBtn();
        clearTableViewSelection();
        // Every press empties the table and forgets the selection, whether it opens or closes the
        // table.
        cases.clear();
        selectedCase = null;
        // Opening the table fetches open cases on a worker thread, while closing it only hides the
        // table.
        if (!tableViewIsOpen) {
            openTableView(true);
            Thread readCasesThread = new Thread() {
                @Override
                public void run() {
                    readCasesFromWeb();
                }
            };
            readCasesThread.start();
        } else {
            openTableView(false);
        }
    }

    @FXML
    void SendToOpenCase() {
        sendImagesToOpenCase();
    }

    /**
     * Uploads the collected files into selectedCase after fetching the practice id. If there are
     * files but no case is selected, it lowers isSending again and returns without a message.
     */
    protected void sendImagesToOpenCase() {
        if ((m_fileNames != null && m_fileNames.size() > 0) ||
                (getfileNamesFromImageSelector() != null && getfileNamesFromImageSelector().size() > 0)) {
            isSending(true);
            if (selectedCase != null) {
                Thread sendToCaseThread = new Thread() {
                    @Override
                    public void run() {
                        showMessages(ResBase.L_SENDING_TO_DDX, true);
                        // The practice id is fetched fresh for every send. If that fails, no
                        // upload is attempted.
                        DDXServiceResponse response = m_DDXServices.getPracticeId();
                        if (response.getRequestSuccess()) {
                            practiceId = response.getPracticeId();
                            response = m_DDXServices.sendCaseFilesReplace(selectedCase.getLabId(),
                                    selectedCase.getCaseId(),
                                    practiceId,
                                    imageFileNamesToDDX(),
                                    new TaskProgDDX());
                            if (response.getRequestSuccess()) {
                                // As in case creation, closing first leaves only the success box
                                // on screen.
                                Close();
                                showMessages(ResBase.L_ITEMS_SEND_TO_DDX, RxText.L_CLOSE, RxText.L_DONE, true, true);
                            } else {
                                showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_ITEM_SEND_ERROR);
                            }
                            isSending(false);
                        } else {
                            showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_DDX_PRACTICE_ERROR);
                            isSending(false);
                        }
                    }
                };
                sendToCaseThread.start();
            } else {
                isSending(false);
            }
        } else {
            { showNoImagesSelectedError(); }
        }
    }
	
	//stops listening to the web service and closes the view and any open message box
    @FXML
    void Close() {
        // Send threads call this method. Only the service call and the flag change run on the
        // caller's thread, while the stage and the message box are closed on the FX thread.
        m_DDXServices.stopDDXWebListening();
        isSending(false);
        Platform.runLater(() -> {
            { viewFactory.closeStage(getStage()); }
            // This closes whichever box is current when the runnable runs, for example the waiting
            // box of a send.
            if (controller != null) {
                controller.close();
            }
        });
    }

    /**
     * The FXML must be loaded and the close button must be in a shown scene, otherwise getScene
     * returns null.
     */
    public Stage getStage() {
        Stage stage = (Stage) CloseButton.getScene().getWindow();
        return stage;
    }

    /**
     * Callers reach this only through Platform.runLater, so it runs on the FX thread. With
     * addListener false, the new box gets no listener, so its button presses are not routed back
     * here.
     */
    private synchronized void initMessageBox(boolean addListener) {
        if (controller != null) {
            controller.close(); //so no more than one message box will be shown
        }
        controller = viewFactory.showDDXMessageView();
        if (addListener) {
            controller.setListener(this);
        }
    }

    /**
     * The synchronized keyword only guards the queuing, and the box itself is built later on the
     * FX thread.
     */
    private synchronized void showMessages(String message, boolean addListener) {
        Platform.runLater(() -> {
            initMessageBox(addListener);
            controller.setMessage(message);
        });
    }

    protected void showNoImagesSelectedError() {
        // The warning is shown without a listener and without the portal link.
        showMessages(ResBase.L_SELECT_LEAST_ONE_IMAGE, RxText.L_CLOSE, AdmText.L_WARNING, false, false);
    }

    /**
     * This error variant shows no portal link and keeps the listener attached.
     */
    private synchronized void showMessages(String message, String buttonTitle, String title) {
        showMessages(message, buttonTitle, title, false, true);
    }

    /**
     * Used for results and warnings. When showHyperlink is true, the portal link is added, and its
     * press is routed to this controller only when addListener is also true.
     */
    private void showMessages(String message, String buttonTitle, String title, boolean showHyperlink, boolean addListener) {
        Platform.runLater(() -> {
            initMessageBox(addListener);
            controller.setMessage(message);
            controller.setLabels(buttonTitle, title);
            if (showHyperlink) {
                controller.showHyperLink(ResBase.L_DDX_PORTAL_HYPERLINK);
            }
        });
    }

    /**
     * This does nothing before the button exists or before it is in a scene, as happens when
     * initialize calls it before the view is placed in a window.
     */
    private void resizeViewHeight(int height) {
        if (CloseButton != null) {
            Scene scene = CloseButton.getScene();
            if (scene != null) {
                Stage stage = (Stage) scene.getWindow();
                stage.setHeight(height);
            }
        }
    }

    private void setUpTableView() {
        // PropertyValueFactory looks up the getName, getCaseId and getAppName getters on
        // CaseInfoModel by reflection.
        name.setCellValueFactory(new PropertyValueFactory<>("name"));
        caseId.setCellValueFactory(new PropertyValueFactory<>("caseId"));
        appName.setCellValueFactory(new PropertyValueFactory<>("appName"));
        //makes column non resizable!
        CaseTableView.getColumns().forEach(e -> e.setResizable(false));
    }

    private synchronized void clearTableViewSelection() {
        CaseTableView.getSelectionModel().clearSelection();
    }

    private void setUpCaseSelection() {
        // The selection is checked on every click. A click on empty space gives a null item, which
        // only clears the selection and leaves selectedCase and the buttons untouched.
        CaseTableView.setOnMouseClicked(event -> {
            CaseInfoModel caseModel = CaseTableView.getSelectionModel().getSelectedItem();

            if (caseModel == null) {
                CaseTableView.getSelectionModel().clearSelection();
                return;
            }

            // A case whose name does not contain both of the patient's names is refused and
            // deselected, so the send button is disabled again.
            if (validateCaseSelection(caseModel)) {
                selectedCase = caseModel;
            } else {
                showMessages(ResBase.L_MISMATCH_CASES_SELECTED, RxText.L_CLOSE, AdmText.L_WARNING, false, false);
                CaseTableView.getSelectionModel().clearSelection();
                selectedCase = null;
            }

            updateSendToOpenCaseBtn();
        });
    }

    /**
     * Runs a case-insensitive substring test of each trimmed patient name against the case's name,
     * and order does not matter. Example: first name " Ab" and last name "cd" match the case name
     * "CD, AB X", while the case name "CD" fails because it lacks "AB".
     */
    private boolean validateCaseSelection(CaseInfoModel caseModel) {
        boolean bPatNameFirst = caseModel.getName().toUpperCase().contains(m_curPatient.getFirstName().toUpperCase().trim());
        boolean bPatNameFamily = caseModel.getName().toUpperCase().contains(m_curPatient.getLastName().toUpperCase().trim());

        if (bPatNameFirst && bPatNameFamily) {
            return true;
        } else {
            return false;
        }
    }

    private void updateTableView() {
        // Binds the table to the shared cases list. It is called at setup and, on the FX thread,
        // after a fetch.
        CaseTableView.setItems(cases);
    }

    /**
     * Shows or hides the table, its title and the send controls together, then resizes the stage
     * to the matching height.
     */
    private void openTableView(Boolean isOpen) {
        tableViewIsOpen = isOpen;
        CaseTableView.setVisible(isOpen);
        hideSendToOpenCaseButton(!isOpen);
        AddOpenCaseTitle.setVisible(isOpen);

        if (isOpen) {
            resizeViewHeight(viewMaxHeight);
        } else {
            resizeViewHeight(viewMinHeight);
        }
    }

    private void updateSendToOpenCaseBtn() {
        // The loop starts at index 1, so the first child of ActionButtonGroup is never touched.
        // Every later child is enabled only while a case is selected.
        for (int idx = 1; idx < ActionButtonGroup.getChildren().size(); idx++) {
            if (selectedCase == null) {
                ActionButtonGroup.getChildren().get(idx).setDisable(true);
            } else {
                ActionButtonGroup.getChildren().get(idx).setDisable(false);
            }
        }
    }

    private void hideSendToOpenCaseButton(boolean isHide) {
        // This uses the same index range as updateSendToOpenCaseBtn, and the resulting visibility
        // depends only on isHide.
        for (int idx = 1; idx < ActionButtonGroup.getChildren().size(); idx++) {
            if (selectedCase == null) {
                ActionButtonGroup.getChildren().get(idx).setVisible(!isHide);
            } else {
                ActionButtonGroup.getChildren().get(idx).setVisible(!isHide);
            }
        }
    }

    protected void updateSendItemsMessage() {
        String text = buildStatusMessage();
        SendingImagesDscriptionLabel.setText(text);
    }

    protected String buildStatusMessage() {
        // Example: with three entries, the text is L_SEND, then "3", then L_DDX_SENDING_IMAGES,
        // joined by single spaces.
        String text = ResBase.L_SEND + " " + m_filesCount + " " + ResBase.L_DDX_SENDING_IMAGES;
        return text;
    }

    /**
     * The error code always comes first. The labelled message line is added only when it is
     * non-null, and the details are appended unlabelled at the end when present.
     */
    protected String buildErrorMessage(DDXServiceResponse response) {
        String errorMessage = ResBase.L_ERROR_CODE + ": " + response.getErrorCode() + "\n";
        if (response.getErrorMessage() != null) {
            errorMessage += ResBase.L_DDX_ERROR_MESSAGE + ": " + response.getErrorMessage() + "\n";
        }
        if (response.getErrorDetails() != null) {
            errorMessage += response.getErrorDetails();
        }
        return errorMessage;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The list is created here, so it exists before updateTableView binds it below.
        cases = FXCollections.observableArrayList();

        //send to open case specific buttons
        for (Node node : FxTools.createActionButton(ResBase.L_SEND)) {
            ActionButtonGroup.add(node, 0, 0);
            setUpButtonAction(node, sendToOpenCaseEventHandler);
        }

        //Send to new case specific buttons
        for (Node node : FxTools.createActionButton(ResBase.BUT_CREATE_NEW_CASE)) {
            FunctionButtonGroup.add(node, 2, 0);
            setUpButtonAction(node, createNewCaseEventHandler);
        }

        setUpTableView();
        setUpCaseSelection();
        updateTableView();
        updateSendItemsMessage();
        // No case is selected yet, so this starts the send controls disabled.
        updateSendToOpenCaseBtn();
        openTableView(false);
        setUpTranslations();
    }

    private void setUpButtonAction(Node node, EventHandler<MouseEvent> eventHandler) {
        // Only Button nodes get the handler, and other nodes from createActionButton stay inert.
        // As an event filter, the handler runs before the button's own handlers.
        if (node instanceof Button) {
            node.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);
        }
    }

    /**
     * Puts localized resource strings on the injected controls. The generated buttons take their
     * labels from createActionButton instead.
     */
    protected void setUpTranslations() {
        Title.setText(ResBase.T_SEND_TO_DDX);
        AddToOpenCaseButton.setText(ResBase.BUT_ADD_TO_OPEN_CASE);
        AddMoreImagesButton.setText(ResBase.BUT_ADD_MORE_IMAGES);
        AddOpenCaseTitle.setText(ResBase.L_SELECT_OPEN_CASE);
        CloseButton.setText(RxText.L_CLOSE);
        name.setText(ResBase.L_DDX_COLUMN_NAME);
        caseId.setText(ResBase.L_DDX_COLUMN_CASE);
        appName.setText(ResBase.L_DDX_COLUMN_LAB);
        SendToOpenCaseBtn.setText(ResBase.L_SEND);
        // The placeholder shows whenever cases is empty, including while a fetch is still running.
        CaseTableView.setPlaceholder(new Label(ResBase.L_NO_OPEN_CASES));
    }

    /**
     * Runs on the worker thread that AddToOpenCase starts. The list holds what the service returns
     * for status "OPEN" and the captured patient. An empty result leaves the placeholder showing,
     * and a failed request opens an error box.
     */
    private void readCasesFromWeb() {

        DDXServiceResponse response = m_DDXServices.getCasesGetPractice("OPEN", m_curPatient);

        if (response.getRequestSuccess()) {
            m_caseXMLFile = response.getResponseCases();
            if (m_caseXMLFile != null && !m_caseXMLFile.getCaseList().isEmpty()) {
                m_listCaseXML = m_caseXMLFile.getCaseList();
                for (int i = 0; i < m_listCaseXML.size(); i++) {
                    CaseInfoModel caseInfoMode = new CaseInfoModel(m_listCaseXML.get(i).getPatient_name(),
                            m_listCaseXML.get(i).getLab_id(),
                            m_listCaseXML.get(i).getCase_id(),
                            m_listCaseXML.get(i).getAppName());
                    cases.add(caseInfoMode);
                }
                // The table refresh is queued on the FX thread because this method runs off it.
                Platform.runLater(() -> {
                    updateTableView();
                });
            }
        } else {
            showMessages(buildErrorMessage(response), RxText.L_CLOSE, ResBase.L_DDX_CASE_WEB_LOAD_ERROR);
        }
    }

    /**
     * Pairs the arrays by index into a new map with one single-item list per image id, replacing
     * the earlier map. fileNames must be at least as long as imageInfos, and Collectors.toMap
     * throws IllegalStateException if an image id repeats.
     */
    public void setFileNames(ImageInfo[] imageInfos, String[] fileNames) {
        if (imageInfos != null && fileNames != null) {
            m_fileNames = IntStream.range(0, imageInfos.length).boxed()
                    .collect(Collectors.toMap(i -> imageInfos[i].getImageID(),
                    i -> Collections.singletonList(fileNames[i])));
            updateFilesCount();
            updateSendItemsMessage();
        }
    }

    /**
     * Takes the caller's map as it is. A null map is tolerated by the null checks in the count and
     * send paths.
     */
    public void setFileNames(Map<Integer, List<String>> fileNamesMap) {
        m_fileNames = fileNamesMap;
        updateFilesCount();
        updateSendItemsMessage();
    }

    /**
     * Null or empty names are ignored. The first file added for an image id wins, and later ones
     * for that id are dropped. The count and status text are still refreshed.
     */
    public void addToFileNames(int imageId, String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            if (m_fileNamesFromImageSelector == null) {
                m_fileNamesFromImageSelector = new ConcurrentHashMap<>();
            }
            if (!m_fileNamesFromImageSelector.containsKey(imageId)) {
                m_fileNamesFromImageSelector.put(imageId, fileName);
            }
            updateFilesCount();
            updateSendItemsMessage();
        }
    }

    /**
     * Exported paths come first, and any that name an existing directory are skipped. A missing
     * path is kept because isDirectory returns false for it. Selector paths are added without that
     * check.
     */
    private ArrayList<String> imageFileNamesToDDX() {
        ArrayList<String> imageFileNames = new ArrayList<>();
        if (m_fileNames != null && m_fileNames.size() > 0) {
            for (List<String> fList : m_fileNames.values()) {
                for (String path : fList) {
                    File file = new File(path);
                    if (!file.isDirectory()) {
                        imageFileNames.add(path);
                    }
                }
            }
        }
        if (m_fileNamesFromImageSelector != null && m_fileNamesFromImageSelector.size() > 0) {
            imageFileNames.addAll(m_fileNamesFromImageSelector.values());
        }
        return imageFileNames;
    }

    /**
     * Counts map entries rather than paths, so an image id with a two-path list adds 1. Example:
     * two exported ids and one selector pick give 3.
     */
    private void updateFilesCount() {
        int count = 0;
        if (m_fileNames != null && m_fileNames.size() > 0) {
            count = count + m_fileNames.size();
        }
        if (m_fileNamesFromImageSelector != null && m_fileNamesFromImageSelector.size() > 0) {
            count = count + m_fileNamesFromImageSelector.size();
        }
        m_filesCount = count;
    }

    protected CPatient getM_curPatient() {
        return m_curPatient;
    }

    public synchronized boolean isSending() {
        return isSending;
    }

    protected synchronized void isSending(boolean isSending) {
        this.isSending = isSending;
    }

    /**
     * The message box's cancel button lands here. Besides stopping the service and closing the
     * dialog, this asks the service to remove exported temp files for every collected path.
     */
    @Override
    public void cancelPressed() {
        m_DDXServices.stopDDXWebListening();
        m_DDXServices.removeExportedTempFiles(imageFileNamesToDDX());
        isSending(false);
        Platform.runLater(() -> {
            viewFactory.closeStage(getStage());
        });
    }

    /**
     * Opens the selected case's URL through JavaFX HostServices, so m_App must be the running
     * Application instance for the cast to succeed. It does nothing when there is no selection or
     * no URL.
     */
    @Override
    public void hyperLinkPressed() {
        if (selectedCase != null) {
            URL url = m_DDXServices.getCaseUrl(selectedCase.getLabId(),
                    selectedCase.getCaseId());
            if (url != null) {
                ((Application) m_App).getHostServices().showDocument(url.toString());
            }
        }
    }

    /**
     * Only the exported map is checked, so selector picks are never reported as pending.
     */
    public boolean isPendingExport(int imageID) {
        return m_fileNames.containsKey(imageID);
    }

    protected Map<Integer, String> getfileNamesFromImageSelector() {
        return m_fileNamesFromImageSelector;
    }

    /**
     * Downloads the accounts list into a file at the path built by DDXTools.createAccountsPath,
     * parses it with Simple XML, deletes the file and returns the name of the account whose id
     * equals labId. A non-200 status, a parse error, a missing or empty list, or no match all
     * yield null.
     */
    private String getLabName(String labId) {
        String fileName = "accounts.xml";
        String path = DDXTools.createAccountsPath(fileName);
        int statusCode = m_DDXServices.getAccounts(path);
        if (statusCode == 200) {
            try {
                Serializer serializer = new Persister();
                File source = new File(path);
                AccountsInfoXML accountInfo = serializer.read(AccountsInfoXML.class, source);
                // The file is removed right after parsing, and a failed delete is only logged at
                // debug level.
                if (!source.delete()) {
                    RxLogWriter.LOG.debug("Failed to delete file: " + fileName);
                }
                AccountXML acc = null;
                if (accountInfo != null) {
                    List<AccountXML> accountsList = accountInfo.getAccountList();
                    if (accountsList != null) {
                        int nSize = accountsList.size();
                        if (nSize > 0) {
                            for (int i = 0; i < nSize; i++) {
                                acc = accountsList.get(i);
                                // This is a linear scan, and the first account with a matching id
                                // wins.
                                if (acc.getId().equals(labId)) {
                                    return acc.getName();
                                }
                            }
                        } else {
                            RxLogWriter.LOG.error("No LAB defined for this PRACTICE");
                            return null;
                        }
                    } else {
                        RxLogWriter.LOG.error("Could not get account info list! No LAB yet added for this PRACTICE");
                        return null;
                    }
                } else {
                    RxLogWriter.LOG.error("Could not get account info!");
                    return null;
                }
            } catch (Exception eXML) {
                RxLogWriter.LOG.catching(eXML);
                return null;
            }
        }
        return null;
    }

}
