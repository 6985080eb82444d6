/*
 * Builds a DICOM worklist search panel: patient, DICOM and procedure filter fields, Find, Select
 * and Clear buttons, and a results table below them. createDICOMWorklist lays out the controls and
 * loads the current DICOM AE into m_CDicomAe, whose attributes fill in default titles and modality
 * and decide whether a query runs by itself. Find, and the automatic query, go through
 * performFindButtonAction, which turns the field values into integers and nullable strings for
 * onMakeWorklistQuery. A double-click on a row calls selectWorklistPatient, which hands the chosen
 * entry to WorklistPanel on the Swing event thread.
 */
package vallanix.patient;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import sellemex.types.CDicomAe;

public class PatientPanelFx implements IPatientPanelFx {
    /**
     * Host application; supplies the client workstation, the imaging and DICOM proxies and the
     * main frame used when a worklist entry is selected.
     */
    IRxApplication m_App;
    /**
     * AE loaded in createDICOMWorklist, or null when none is found; read later by the scene
     * listener and selectWorklistPatient.
     */
    CDicomAe m_CDicomAe;
    /**
     * Arms the automatic query; the scene listener clears it when a query starts and sets it again
     * on the next scene change, so queries start on alternate changes.
     */
    private boolean isAutomaticWorklistQueryMakeable = true;
    /**
     * Results table shared by the Find flow, the context-menu delete and selectWorklistPatient.
     */
    TableView<Worklist> m_WorklistTableView;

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
}
