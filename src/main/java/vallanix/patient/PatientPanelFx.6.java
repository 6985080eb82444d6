/*
 * Keeps the query/retrieve search fields and buttons in step with the current patient and the
 * selected DICOM AE, and copies the log of a DicomQRPanel into a JavaFX text area. setQRPatient
 * fills the ID and last-name fields and enables or disables the three buttons depending on whether
 * a patient is present. When AE attribute 403 is set in bridge mode, it builds or refreshes the QR
 * panel and asks it to retrieve for that patient. The QR panel is created once and reused, and
 * later calls only re-apply the AE and current user.
 */
package vallanix.patient;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;

import vallanix.module.PatientModule;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDicomAe;
import solmetra.types.CPatient;

public class PatientPanelFx implements IPatientPanelFx {

	IRxApplication m_App;
	PatientModule m_Module;
	
	CDicomAe m_QRCDicomAe;
	DicomQRPanel m_DicomQRPanel;
	
	TextArea m_DicomQRLogArea;
	TextField m_QRIDTF;
	TextField m_QRLastNameTF;
	
	Button m_QRQueryButton;
	Button m_QRRetrieveButton;
	Button m_QRStudyButton;
	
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
}
