/*
 * Loads study thumbnails into studies and handles the DICOM worklist and query/retrieve actions
 * for the patient panel, and builds the context menu for each patient table row. Handlers run on
 * the JavaFX thread but open Swing dialogs and call the Swing Q/R panel through
 * SwingUtilities.invokeLater; dialog results come back to JavaFX through Platform.runLater. State
 * shared across handlers: the chosen worklist and Q/R AEs, the two table views, the lazily created
 * m_DicomQRPanel and the m_CDImages image cache. Each AE choice is stored in the database's local
 * settings for the current workstation device ID, so it can be used later.
 */
package vallanix.patient;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResPermission;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import ralradex.melmetra.LocalSetting;
import valroro.types.CQREntry;
import valroro.types.DcmConstants;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.StudyImage;
import solmetra.types.CPatient;

/**
 * Panel logic behind the IPatientPanelFx interface; every handler reaches the server and the UI
 * through m_App.
 */
public class PatientPanelFx implements IPatientPanelFx {
		
	/**
	 * Gives access to the imaging and base proxies, permission checks, the current user, the main
	 * Swing frame and the client workstation.
	 */
	IRxApplication m_App;


	TableView<Worklist> m_WorklistTableView ;
	/**
	 * Its items are replaced from the Swing thread under a lock on this table object.
	 */
	TableView<QREntry> m_QRTableView ;
	
	// DICOM Worklist related
	CDicomAe m_CDicomAe;
	
	// DICOM Q/R related
	CDicomAe m_QRCDicomAe;
	/**
	 * Swing panel that runs the Q/R query, retrieve and study dialog; the handlers below call it
	 * only inside SwingUtilities.invokeLater.
	 */
	DicomQRPanel m_DicomQRPanel;

	
	/**
	 * These two fields are copied into the Q/R panel's person ID and last name fields just before
	 * each query.
	 */
	TextField m_QRIDTF;
	TextField m_QRLastNameTF;

	/**
	 * Decoded images keyed by image ID; attachStudyImages reads it before asking the server.
	 */
	Hashtable<Integer, CDecodedImage>  m_CDImages;

	/**
	 * Mutable flag holder, so a request to stop can be set here and seen by the loader thread that
	 * holds the same object.
	 */
	private class BooleanWrapper {
		boolean value=false;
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

}
