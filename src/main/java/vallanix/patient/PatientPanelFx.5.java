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
package vallanix.patient;

import com.lansazo.utils.RxDBLogWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.iserver.IRomexisProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.RxSettings;

import valroro.pmdicom.StorageMsgIn;
import valroro.service.DcmImage;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.IDicomResponseLogger;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import solmetra.types.CPatient;
import solmetra.melmetra.WorklistEntry;

@SuppressWarnings("restriction" )
public class PatientPanelFx implements IPatientPanelFx{

	/**
	 * pollLocalWorklistEntries reads this after calling refreshPatientList and waits while it
	 * stays true, so it must be cleared when the refresh ends.
	 */
	boolean m_RefreshRunning=false;
	IRxApplication m_App;
	/**
	 * Patients matched against local worklist entries by person ID; an entry whose patient is not
	 * here is left out of the table.
	 */
	ArrayList<CPatient> m_PatientList;

	// ###############################################################################################



	private boolean m_WorklistQueryIsRunning=false;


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
	 * Worklist AE used by onMakeWorklistQuery; when it is null the query stops with a
	 * not-configured message.
	 */
	CDicomAe m_CDicomAe;

	// ###########################################################################################################################

	TableView<Worklist> m_WorklistTableView;
	TableView<QREntry> m_QRTableView;

	/**
	 * QR AE chosen when the form is built; null when none is selected.
	 */
	CDicomAe m_QRCDicomAe;
	TextArea m_DicomQRLogArea;

	TextField m_QRIDTF; 
	TextField m_QRLastNameTF; 

	Button m_QRQueryButton;
	Button m_QRRetrieveButton;
	Button m_QRStudyButton;
	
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

}
