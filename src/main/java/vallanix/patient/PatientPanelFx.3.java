/*
 * Builds the JavaFX patient list table and runs the steps that open a patient from it.
 * createPatientTable sets up sortable, width-bound columns over Person rows. selectPatient works
 * on a background thread: it may ask for an access reason on the Swing thread, waits while images
 * load, and then on the Swing thread activates the patient, records access date and time through
 * setPatientAccessData, refreshes the table on the FX thread and may open an image or study. The
 * flags m_PatientSelection and m_ImagesLoading are shared across these threads, and canClose saves
 * which card is maximized.
 */
package vallanix.patient;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Hashtable;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import cyrerex.FxProgressMonitor;
import ralradex.pmiot.PmIotIntegrationUtilities;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageInfo;
import solmetra.types.CPatient;
import solmetra.melmetra.PersonAttrib;

public class PatientPanelFx implements IPatientPanelFx{
 
    /**
     * Only shown code touches this popup's cursor and visibility, and it always does so inside
     * Platform.runLater, because the callers may run on the worker or Swing thread.
     */
    Popup preview_popup;
    IRxApplication m_App;
    /**
     * Passed with m_PatientTableView to setPatientTableData to refresh the rows after a patient
     * becomes active.
     */
    ArrayList<CPatient> m_PatientList;
    TableView<Person> m_PatientTableView;
    VBox module_content;
    /**
     * getMaxView casts each card's first child's "Romexis.VBox.Maximized" property to boolean, so
     * every card's first child must carry that property or unboxing fails.
     */
    ArrayList<FxTools.ShadowCard> cards;
    /**
     * Volatile because it is set on the calling thread, cleared on the worker or Swing thread, and
     * read by later selectPatient calls.
     */
    private volatile boolean m_PatientSelection = false;
    /**
     * Keyed by image ID; selectPatient opens a cached decoded image directly and falls back to
     * opening by ImageInfo when the key is absent.
     */
    Hashtable<Integer, CDecodedImage> m_CDImages;
    /**
     * Searched by selectPatient for the study whose ID is the negated image ID of a study entry.
     */
    ArrayList<CStudy> cstudies = null;
    /**
     * While true, canClose refuses to close and the selectPatient worker waits before activating
     * the patient.
     */
    volatile boolean m_ImagesLoading = false;
    /**
     * Static and replaced on every selectPatient call; the lambdas read the field when they run,
     * so they close whichever monitor is current at that moment.
     */
    public static FxProgressMonitor m_ProgressMonitor;
    
    /**
     * Mutable holder that lets the dialog lambda run through invokeAndWait report a cancel back to
     * the worker thread, since captured locals must be effectively final.
     */
    private class BooleanWrapper {
         boolean value = false;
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

}
