/*
 * Runs a Swing dialog for creating or editing one dental CAD/CAM lab order: patient, referring
 * clinic, receiving lab, dates, notes and a list of restorations, all held in a single
 * CadCamOrder. The constructor either decodes an existing order from the XML bytes stored behind
 * xmlBinImage, or starts a blank order and prefills the clinic fields from per-user settings and
 * the patient fields from the given patient. Field values reach the order only through
 * updateMainPageInfosToOrder, which both Save and Cancel call first so that the order's dirty
 * state reflects the form. Save renders a PDF, writes the order as XML to a temp file, stores both
 * as binary images with the PDF linked under the XML image, notifies imaging listeners, deletes
 * the temp files and closes the dialog.
 */
package torrotor.ui;

import static ralradex.tools.RxLogWriter.LOG;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;
import vallanix.tools.CadCamCaseFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.Indication;
import sellemex.cadcam.OrderPdfGenerator;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Tooth;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class CadCamOrderForm extends RxDialog implements IOrderMainview {
	/**
	 * Main application frame. It owns the dialog, parents the message boxes and is the anchor for
	 * centring; the constructor refills fields from a loaded order only while it is non-null.
	 */
	Frame m_owner;
	
	JPanel m_basePanel;
	JPanel m_OrderInfoPanel;
	JPanel m_AddRestorationButtonPanel;
	JPanel m_RestorationListPanel;
	/**
	 * Holds m_RestorationListPanel as its only child so that updateRestorationList can swap in a
	 * freshly built list without touching the rest of the layout.
	 */
	JPanel m_RestorationListPanelHolder;
	RxTextField m_receivingLabField;
	RxTextField m_clinicField;
	RxTextField m_emailField;
	RxTextField m_dentistField;
	DateComboBox m_OrderDateCombo;
	DateComboBox m_shippingDateCombo;
	JTextArea m_notesTextArea;
	RxTextField m_patNameField;
	JTextField m_patIdField;
	RxTextField m_patAgeField;
	JComboBox m_comboGender;
	/**
	 * Built at the end of the constructor, after createGUI, and shares m_order with this form; the
	 * add button and generatePdfFromOrder both call into it.
	 */
	CadCamOrderFormAddRes m_addRestorationDlg;
	
	AbstractButton m_addButton;
	
	/**
	 * Fixed pixel sizes; the setSize helper pins preferred, minimum and maximum to these values so
	 * the BoxLayout rows keep exact widths instead of stretching.
	 */
	Dimension m_dialogDims = new Dimension(832, 808);
	Dimension m_textAreaSize = new Dimension(784, 96);
	Dimension m_restorationListDims = new Dimension(784, 120);
	Dimension m_patientAreaDim = new Dimension(356, 170);
	Dimension m_referringInfoDim = new Dimension(432, 170);
	Dimension m_receivingLabDim = new Dimension(356, 132);
	Dimension m_orderInfoDim = new Dimension(432, 132);
	Dimension m_commentAreaDim = new Dimension(784, 146);
	
	Dimension m_longTextAreaDim = new Dimension(272, 32);
	Dimension m_labelTextDim = new Dimension(72, 32);	
	Dimension m_longLabelTextDim = new Dimension(152, 32);
	Dimension m_buttonDim = new Dimension(104, 32);
	
	/**
	 * The one order model; the form fields, the restoration table, the add-restoration dialog and
	 * the save path all read and write this same instance.
	 */
	CadCamOrder m_order;
	IRxApplication m_app;
	IOrderMainview m_thisView;
	/**
	 * Parent image of the saved XML image; the two fields below hold the stored XML and PDF
	 * images, which are null for a new order and are replaced by the results of each save.
	 */
	CImage m_caseImage;
	CImage m_xmlBinImage;
	CImage m_pdfBinImage;
	CPatient m_patient;
	/**
	 * Called with null right before the dialog disposes, on both Cancel and a successful save; it
	 * is invoked without a null check.
	 */
	Consumer<Void> m_updateCaseListFunc;
	
	/**
	 * When non-null, appended after a space to the comment stored on the XML image.
	 */
	Integer m_orderNumber;
	
	public static final Color LIST_BORDER_COLOR = new Color(0xAB, 0xAB, 0x9F);
	
	IBaseProxy m_baseProxy;
	CUser m_currentUser;
	
	Color m_ButtonBgColor = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue());

	
	/**
	 * Resets the order's dirty state; the constructor calls it after loading and prefilling, and
	 * Save calls it after every attempt, so Cancel's isDirty check starts from that point.
	 */
	public void setClean() {
		if (m_order != null) {
			m_order.setClean();
		}
	}
	
	/**
	 * Order of steps matters: the order is loaded or created first, createGUI builds the fields,
	 * the fill methods write into those fields, and only then is the add-restoration dialog
	 * created on the same m_order, before the dirty state is cleared and the window is packed.
	 */
	public CadCamOrderForm(IRxApplication app, CImage caseImage, CImage xmlBinImage, boolean devMode, boolean modal, CPatient patient, Consumer<Void> updateCaseListFunc, Integer orderNumber) {
		super(app.getMainFrame(), ResImg3D.L_LAB_ORDER_FORM, modal, true, false);
		
		m_app = app;
		m_thisView = this;
		m_owner = app.getMainFrame();
		m_caseImage = caseImage;
		m_xmlBinImage = xmlBinImage;
		m_pdfBinImage = null;
		
		m_baseProxy = app.getBaseProxy();
		m_currentUser = app.getCurrentUser();
		
		m_patient = patient;
		m_updateCaseListFunc = updateCaseListFunc;
		
		m_orderNumber = orderNumber;
		
		// Any failure while fetching or decoding is logged and swallowed; m_order keeps whatever
		// was decoded before the failure, or stays null, in which case the form opens as a new
		// order.
		if (xmlBinImage != null) {
			try {
				byte[] orderXmlData = fetchRelatedCImageBinaryData(xmlBinImage);
				m_order = populateOrderObjFromXml(orderXmlData);
				
				// Child images with subtype 141 are the ones saveCadCamOrder stores the PDF under;
				// the first one found is kept so the next save updates it instead of inserting a
				// second PDF.
				ArrayList<CImage> orderPdfItems = CadCamCaseFactory.fetchChildBinaryCImagesBySubtype(m_app.getImagingProxy(), xmlBinImage, 141);
				if (orderPdfItems != null && orderPdfItems.size() > 0) {
					m_pdfBinImage = orderPdfItems.get(0);
				}
			} catch (Exception ex) {
				LOG.catching(ex);
			}
		}
		
		// newCase is also true when an XML image was given but decoding yielded null, for example
		// empty bytes or an object of another class.
		boolean newCase = false;
		if (m_order == null) {
			newCase = true;
			m_order = new CadCamOrder();
		}
		
		createGUI();
		
		// Existing order with an owner: fields come from the order. Otherwise, with a patient:
		// stored user settings, then patient data. With no patient and no loaded order, the fields
		// stay empty apart from the order date, which orderInfoPanel sets to today.
		if (!newCase && m_owner != null)
			refillInfoInputFields();
		else if (patient != null) {
			autofillFieldValues();
			fillPatientInfo(patient);
		}
		
		// Receives this form twice, as parent and as IOrderMainview, so it can trigger
		// updateRestorationList after it changes m_order.
		m_addRestorationDlg = new CadCamOrderFormAddRes(this, this, app.getImagingProxy(), m_order);
		
		setClean();
		
		// pack sizes the window from the pinned content-pane size before it is centred on the
		// owner.
		pack();
		validate();
		setLocationRelativeTo(m_owner);
	}
	
	/**
	 * Prefills the four clinic and lab fields from user-specific settings 1701, 1711, 1721 and
	 * 1731, each defaulting to an empty string; these are the keys storeInfoInputFields writes
	 * back. m_currentUser must be non-null here.
	 */
	private void autofillFieldValues() {						
		// Get the user ID
		int userPersonID = m_currentUser.getPersonID();
		
		// Get the user specific setting for Receiving lab
		RxSettings.getUserSpecificSettingFromGlobalSettings(1701, "", userPersonID);
		String receivingLabRefill = (String)RxSettings.getUserSpecificSettingFromGlobalSettings(1701, 
				"", userPersonID);
		m_receivingLabField.setText(receivingLabRefill);
		
		// Get the user specific setting for Referring clinic
		String refClinicNameRefill = (String)RxSettings.getUserSpecificSettingFromGlobalSettings(1711, 
				"", userPersonID);
		m_clinicField.setText(refClinicNameRefill);
		
		// Get the user specific setting for Referring clinic email
		String refClinicEmailRefill = (String)RxSettings.getUserSpecificSettingFromGlobalSettings(1721, 
				"", userPersonID);
		m_emailField.setText(refClinicEmailRefill);
		
		// Get the user specific setting for Referring clinic contact name
		String refClinicContactRefill = (String)RxSettings.getUserSpecificSettingFromGlobalSettings(1731, 
				"", userPersonID);
		m_dentistField.setText(refClinicContactRefill);
	}
	
	/**
	 * Name is first and last name joined by one space; the displayed ID form is chosen by global
	 * setting 52 (default 0), and the gender combo is set by matching the patient's gender code
	 * against ResResource.GENDER_CODES.
	 */
	private void fillPatientInfo(CPatient patient) {
		String patientName = patient.getFirstName() + " " + patient.getLastName();
		m_patNameField.setText(patientName);
		
		int pidUsage = RxSettings.getGN(52, 0);
		String patientId = patient.getDispID(pidUsage);
		
		m_patIdField.setText(patientId);
		
		String patAge = patient.getAge();
		m_patAgeField.setText(patAge);
		
		String gender = patient.getGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
	}
	
	/**
	 * Copies the loaded order back into the fields. Null dates leave the combos at the values
	 * orderInfoPanel gave them, and if reading the age throws, the error is logged and the age
	 * field keeps its current text.
	 */
	private void refillInfoInputFields() {
		if (m_order == null)
			return;
		
		m_receivingLabField.setText(m_order.getReceivingLab());
		m_clinicField.setText(m_order.getReferringClinic());
		m_emailField.setText(m_order.getContactEmail());
		m_dentistField.setText(m_order.getContactName());
		
		Calendar orderDate = m_order.getOrderDate();
		if (orderDate != null)
			m_OrderDateCombo.setDate(orderDate);
		Calendar shipDate = m_order.getShippingDate();
		if (shipDate != null)
			m_shippingDateCombo.setDate(shipDate);
		
		m_notesTextArea.setText(m_order.getOrderDescription());
		
		m_patNameField.setText(m_order.getPatientName());
		
		m_patIdField.setText(m_order.getPatientId());
		
		try {
			int patAge = m_order.getPatientAge();
			m_patAgeField.setText(Integer.toString(patAge));
		} catch (Exception e) {
			LOG.catching(e);
		}
		
		String gender = m_order.getPatientGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
	}
	
	/**
	 * Builds the vertical stack of info panels, add button, white-framed restoration list and
	 * Save/Cancel row, then wires the two buttons; it must run before any method that writes into
	 * the fields.
	 */
	private void createGUI() {
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_OrderInfoPanel = createOrderInfoPanel();		
		m_basePanel.add(m_OrderInfoPanel);
		
		m_AddRestorationButtonPanel = createAddRestorationPanel();
		m_basePanel.add(PanelFactory.createFillerY(24));
		m_basePanel.add(m_AddRestorationButtonPanel);
		m_basePanel.add(PanelFactory.createFillerY(16));
		
		// createRestorationListPanel assigns m_RestorationListPanel itself and also returns it;
		// the holder built next is what updateRestorationList later swaps into.
		m_RestorationListPanel = createRestorationListPanel();		
		
		JPanel restorationListPanelHor = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		restorationListPanelHor.setBackground(Color.WHITE);
		JPanel restorationListPanelVert = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		restorationListPanelVert.setBackground(Color.WHITE);
		
		m_RestorationListPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_RestorationListPanelHolder.add(m_RestorationListPanel);
		m_RestorationListPanelHolder.setBackground(Color.WHITE);
		
		restorationListPanelHor.add(m_RestorationListPanelHolder);
		
		restorationListPanelVert.add(PanelFactory.createFillerY(10));
		restorationListPanelVert.add(restorationListPanelHor);
		restorationListPanelVert.add(PanelFactory.createFillerY(10));
				
		m_basePanel.add(restorationListPanelVert);
		
		// The overridden createOkCancelButtons creates m_ButtonOK and m_ButtonCancel; their
		// positions come from the add calls below, where 568 filler + 104 + 8 + 104 fills the
		// 784-pixel row exactly.
		createOkCancelButtons();
		setSize(m_ButtonOK, m_buttonDim);
		setSize(m_ButtonCancel, m_buttonDim);
		
		JPanel saveCancelButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		setSize(saveCancelButtonPanel, new Dimension(784, 32));
		saveCancelButtonPanel.add(PanelFactory.createFillerX(568));
		saveCancelButtonPanel.add(m_ButtonOK);
		saveCancelButtonPanel.add(PanelFactory.createFillerX(8));
		saveCancelButtonPanel.add(m_ButtonCancel);
		
		m_basePanel.add(saveCancelButtonPanel);
		
		getContentPane().add(m_basePanel);
		
		// Cancel first copies the fields into the order so isDirty includes unsaved edits. Option
		// 0 (discard) runs the callback and disposes; any other answer, including closing the box,
		// returns and leaves the dialog open.
		Action actionCancel = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				updateMainPageInfosToOrder();
				boolean hasOrderChanged = m_order.isDirty();
				if (hasOrderChanged) {
					String[] options = new String[] { ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
					int selection = JOptionPane.showOptionDialog(	CadCamOrderForm.this, ResImg.M_CLOSE_AND_DISCARD, ResApp.T_CADCAM, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0] );
					if (selection != 0)
						return;
					m_updateCaseListFunc.accept(null);
					CadCamOrderForm.this.dispose();
				} else {
					m_updateCaseListFunc.accept(null);
					CadCamOrderForm.this.dispose();
				}
			}
		};
		
		// The text is set after setAction because setAction resets the button text from the
		// action, which has no name.
		m_ButtonCancel.setAction(actionCancel);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		
		m_ButtonOK.setText(ResImg3D.L_SAVE);
		m_ButtonOK.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	// Save path: nothing happens unless the patient ID is filled in. The order is then
            	// updated from the fields, a PDF is rendered (possibly null), and the order is
            	// exported as XML before anything is stored.
            	try {
            		if (mandatoryFieldsSet()){
            			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            			updateMainPageInfosToOrder();
            			File pdfFile = generatePdfFromOrder(null);
            			
            			File xmlFile = exportOrderAsXmlFile();
            			
            			boolean orderSaved = false;
            			// Storing happens only when the XML file exists; a missing PDF still lets
            			// the XML image be saved, because saveCadCamOrder skips files that do not
            			// exist.
            			if (xmlFile != null && xmlFile.isFile()) {
            				CImage[] orderObjArray = saveCadCamOrder(m_caseImage, m_xmlBinImage, m_pdfBinImage, pdfFile, xmlFile);
                			// Index 0 is the XML image and index 1 the PDF image; keeping them
                			// lets a later save update these images instead of inserting new ones.
                			if (orderObjArray != null && orderObjArray.length > 0)
                				m_xmlBinImage = orderObjArray[0];
                			if (orderObjArray != null && orderObjArray.length > 1)
                				m_pdfBinImage = orderObjArray[1];
                			
                			// Listeners are notified later on the event thread, after this handler
                			// and any dispose have finished, using whatever images the fields hold
                			// at that moment.
                			SwingUtilities.invokeLater(new Runnable() {
                				@Override
                				public void run() {                				
                					notifyImageLoadListeners(m_xmlBinImage);
                					notifyImageLoadListeners(m_pdfBinImage);
                				}
                			});
                			orderSaved = true;
            			}            			
            			// Runs whether or not storing happened; both temp files are deleted either
            			// way, and the dialog closes only when the XML image was stored.
            			setClean();
            			if (pdfFile != null && pdfFile.isFile())
            				pdfFile.delete();            			
            			if (xmlFile != null && xmlFile.isFile())
            				xmlFile.delete();            			
            			if (orderSaved) {
	            			m_updateCaseListFunc.accept(null);
    	    				CadCamOrderForm.this.dispose();
            			}
            		}
            	} catch (Exception ee) {
            		LOG.catching(ee);
            	} finally {
            		// Runs after every Save click, even when the patient ID check fails, so typed
            		// clinic and lab values are remembered for the next order.
            		storeInfoInputFields();
            		setCursor(Cursor.getDefaultCursor());
            	}
            }
		});
		
		// Pins the content pane to 832x808 so pack produces a fixed-size dialog.
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);
	}
	
	/**
	 * For each of the four remembered fields, writes the user-specific setting only when the text
	 * is non-empty and differs from what RxSettings.getGS returns for that key; an emptied field
	 * never clears a stored value. Example: lab field "A" with getGS(1701) returning "A" means no
	 * write.
	 */
	protected void storeInfoInputFields() {
		String receivingLabRefill = RxSettings.getGS(1701, "");
		String receivingLab = m_receivingLabField.getText();
		if (receivingLab != null && !receivingLab.isEmpty() && !receivingLab.equals(receivingLabRefill))
			updateAutofillSetting(1701, receivingLab);
			
		String refClinicNameRefill = RxSettings.getGS(1711, "");
		String refClinicName = m_clinicField.getText();
		if (refClinicName != null && !refClinicName.isEmpty() && !refClinicName.equals(refClinicNameRefill))
			updateAutofillSetting(1711, refClinicName);
		
		String refClinicEmailRefill = RxSettings.getGS(1721, "");
		String refClinicEmail = m_emailField.getText();
		if (refClinicEmail != null && !refClinicEmail.isEmpty() && !refClinicEmail.equals(refClinicEmailRefill))
			updateAutofillSetting(1721, refClinicEmail);
		
		String refClinicContactRefill = RxSettings.getGS(1731, "");
		String refClinicContact = m_dentistField.getText();
		if (refClinicContact != null && !refClinicContact.isEmpty() && !refClinicContact.equals(refClinicContactRefill))
			updateAutofillSetting(1731, refClinicContact);
	}
	
	/**
	 * Does nothing without a current user; otherwise stores the value under the user's person ID
	 * through the base proxy.
	 */
	private void updateAutofillSetting(int settingKey, String newFieldValue) {
		if (m_currentUser == null)
			return;
				
		// Update the user specific setting
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(settingKey, newFieldValue, m_currentUser.getPersonID(), m_baseProxy);
		
	}
	
	/**
	 * One-way copy from the form into m_order; the order name is always the fixed lab-order label,
	 * whatever was loaded.
	 */
	private void updateMainPageInfosToOrder() {
		m_order.setOrderName(ResImg3D.L_LAB_ORDER);
		m_order.setReceivingLab(m_receivingLabField.getText());
		m_order.setReferringClinic(m_clinicField.getText());
		m_order.setContactEmail(m_emailField.getText());
		
		m_order.setContactName(m_dentistField.getText());
		m_order.setOrderDate(m_OrderDateCombo.getDate());
		m_order.setShippingDate(m_shippingDateCombo.getDate());
		
		m_order.setOrderDescription(m_notesTextArea.getText());
		
		m_order.setPatientName(m_patNameField.getText());
		m_order.setPatientId(m_patIdField.getText());
		
		try {
			String patAgeS = m_patAgeField.getText();
			// A blank age becomes 0; non-numeric text such as "4a" throws NumberFormatException,
			// which is logged, and the order's age is not set.
			int patAge = patAgeS != null && patAgeS.length() > 0 ? Integer.parseInt(patAgeS) : 0;
			m_order.setPatientAge(patAge);
		} catch (Exception e) {
			LOG.catching(e);
		}
		
		// The selected combo entry is translated back to a code through ResResource.GENDER_CODES,
		// the same table the fill methods use.
		String gender = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
		m_order.setPatientGender(gender);
	}
	
	/**
	 * Rebuilds the images the PDF needs and then renders it through the two named report
	 * templates. It returns the generated file, the dev-environment fallback file, or null when a
	 * template is missing or rendering fails.
	 */
	private File generatePdfFromOrder(String fileFullPath) {
		LOG.debug("CadCamOrderForm:generatePdfFromOrder:called");
		File pdfFile = null;
		// The old tooth-area image is dropped first so the PDF always shows one rendered from the
		// current restorations.
		m_order.removeToothAreaImage();
		ArrayList<OrderRestoration> restorations = m_order.getRestorations();
		
		// Resets the add-restoration dialog's current restoration and tooth selection before it is
		// asked to render the tooth-area image.
		m_addRestorationDlg.clearCurrentRestoration();
		m_addRestorationDlg.deselectAllTeeth();
		
		if (restorations != null && restorations.size() > 0) {
			for (int i = 0; i < restorations.size(); i++) {
				OrderRestoration restoration = restorations.get(i);
								
				// The tooth-area image is attempted only while the order has none, and only from a
				// restoration whose indication is set and is not a bridge.
				if (m_order.getToothAreaImage() == null) {
					if (restoration.getSelectedIndication() != null && !restoration.getSelectedIndication().isBridge()) {
						m_addRestorationDlg.openDialogWithRestoration(false);
						Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
						m_order.insertToothAreaImage(toothAreaImage);
					}
				}
				
				// For each selected tooth, a shade image is attempted only while the restoration
				// still lacks one; a null result lets the next tooth try.
				for (Tooth restorationTooth: restoration.getSelectedTeeth()) {
					if (restoration.getShadeAreaImage() == null && restorationTooth != null) {
						CadCamOrderFormCharacter characterForm = new CadCamOrderFormCharacter(this, restoration, restorationTooth.getToothNumberInCurrentSystem());
						BufferedImage shadeAreaImage = characterForm.generateShadeAreaImage();
						if (shadeAreaImage != null)
							restoration.insertShadeAreaImage(shadeAreaImage);
					}
				}
			}
		}
		
		// Fallback when no restoration produced a tooth-area image, for example an empty list or
		// one holding only bridges.
		if (m_order.getToothAreaImage() == null) {
			m_addRestorationDlg.openDialogWithRestoration(false);
			Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
			m_order.insertToothAreaImage(toothAreaImage);
		}
		
		// The main template is checked before the sub template, so when both are missing only the
		// main one is reported to the user.
		try {
			String ORDER_MAIN_TEMPLATE = "MainLabOrder";
			String ORDER_SUB_TEMPLATE = "LabOrderSubRestoration";
			OrderPdfGenerator pdfGenerator = new OrderPdfGenerator(m_baseProxy);
			boolean mainReportLoaded = pdfGenerator.loadMainReport(ORDER_MAIN_TEMPLATE);
			boolean subReportLoaded = pdfGenerator.loadSubReport(ORDER_SUB_TEMPLATE);
			if (!mainReportLoaded) {
				LOG.info("ERROR Template not found, cannot generate Order PDF: " + ORDER_MAIN_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + ORDER_MAIN_TEMPLATE, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE );
			}else if (!subReportLoaded) {
				LOG.info("ERROR Template not found, cannot generate Order PDF: " + ORDER_SUB_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, ResImg3D.MSG_REPORT_TEMPLATE_MISSING + ORDER_SUB_TEMPLATE, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE );
			} else {
				pdfGenerator.setTargetFile(fileFullPath);
				pdfFile = pdfGenerator.generateOrderPdf(m_order);
			}
			
			// Without a generated PDF, non-dev environments return null; the dev environment
			// returns a fixed orderPDF.pdf under the temp CadCamTemp folder if that file exists.
			if (pdfFile != null)
				return pdfFile;
			
			boolean dev_env = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			if (!dev_env)
				return pdfFile;
			
			//Return hard-copied pdf file with dev env
			pdfFile = new File(FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp" + FileTools.getFileSeparator() + "orderPDF.pdf");
			if (pdfFile.isFile())
				return pdfFile;
			return null;
		} catch (Exception e) {
			LOG.catching(e);
		}
		return pdfFile;
	}
	
	/**
	 * Serializes m_order with XMLEncoder into a fresh file named CADCAM_ORDER_<current millis>.xml
	 * under a temp orders folder, creating the folder if needed. Encoding errors are logged at
	 * debug level and the file object is still returned, so the caller decides by whether the file
	 * exists.
	 */
	private File exportOrderAsXmlFile() {
		//First, write the order object to a file to be saved
		String path = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator() + "orders" 
			+ FileTools.getFileSeparator();
		
		File serializedOrderFile = new File(path);
		
		if (!serializedOrderFile.exists() || !serializedOrderFile.isDirectory()) {
			serializedOrderFile.mkdirs();
		}
				
		// Write the order object to a file
		String filePath = path + "CADCAM_ORDER_" + (new Date()).getTime() + ".xml";
		
		serializedOrderFile = new File(filePath);
		FileOutputStream xmlStream = null;
		XMLEncoder encoder = null;
		try {
			xmlStream = new FileOutputStream(serializedOrderFile); 
			encoder = new XMLEncoder(new BufferedOutputStream(xmlStream));		
			// Writes the order's bean properties; populateOrderObjFromXml reads them back with
			// XMLDecoder.
			encoder.writeObject(m_order);
        } catch (Exception ex) {
        	LOG.debug("Some notifications in encoding: " + ex.getMessage());	
        } finally {
        	try {
        		// Flushing and closing the encoder also closes the buffered and file streams
        		// beneath it; the explicit close of xmlStream afterwards covers the case where the
        		// encoder was never created.
        		if (encoder != null) {
        			encoder.flush();
        			encoder.close();
        		}
        		if (xmlStream != null) {
        			xmlStream.close();
        		}
        	} catch (IOException ioe) {
        		LOG.catching(ioe);
        	} catch (Exception ee) {
        		LOG.catching(ee);
        	}
        }
				
		return serializedOrderFile;
	}

	public static void main_(String[] argh) {
		String thisIsTest = "this is test this is test this is test this is test this is test this is test is this test";
		
		JLabel test = new JLabel("asdf");
		
		LOG.debug("shortened:\n" +UITools.shortenStringToPixels(thisIsTest, "...", test.getFont(), 150));
		
		LOG.debug("ALL DONE");
	}

	/**
	 * Builds a new restoration table each call and reassigns m_RestorationListPanel. The rows come
	 * from the order's own restoration list, and a 784x120 panel with a vertical-only scroll pane
	 * holds the table.
	 */
	private JPanel createRestorationListPanel() {		
		m_RestorationListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RestorationListPanel.setBackground(Color.WHITE);
						
		m_RestorationListPanel.setMinimumSize(m_restorationListDims);
		m_RestorationListPanel.setMaximumSize(m_restorationListDims);
		m_RestorationListPanel.setSize(m_restorationListDims);
		m_RestorationListPanel.setPreferredSize(m_restorationListDims);
		
		m_RestorationListPanel.setLayout(new GridBagLayout());
		
		CadCamOrderFormRestorationsPanel restorationPanel = new CadCamOrderFormRestorationsPanel();
		ArrayList<OrderRestoration> restorations = new ArrayList<OrderRestoration>();
		
		if (m_order != null ) {
			restorations = m_order.getRestorations();
		}
		
		restorationPanel.setRestorations(restorations);
		
		// The callback works with row indexes into this captured list; the list panel is rebuilt
		// after every removal, so each new callback captures the current list.
		ArrayList<OrderRestoration> restorationsForCallback = restorations;
		// A removed restoration may share a tooth with a bridge restoration; in that case both are
		// removed after one combined confirmation. Example: restoration A on tooth 14 and bridge B
		// including 14 means removing A also removes B. If several bridges match, the last one
		// found is chosen, and the chosen restoration itself is skipped by reference comparison.
		Consumer<Integer> orderRemoveFunc = (idx) -> {
			// Handle the exception case where a bridge is specified after restorations.
			// In that case, both the bridge and the restoration
			// selected first need to be removed
			OrderRestoration refBridgeRestoration = null;
			
			// Go through the selected teeth
			for (Tooth currTooth : restorationsForCallback.get(idx).getSelectedTeeth()) {
				ArrayList<OrderRestoration> orderRestorations = m_order.getRestorations();
				
				// Compare all selected teeth with teeth in all restorations
				for (OrderRestoration orderRestoration : orderRestorations) {
					for (Tooth refTooth : orderRestoration.getSelectedTeeth()) {
						Indication refIndication = orderRestoration.getSelectedIndication();
						if (currTooth != null && refTooth != null && 
								refIndication != null &&
								refIndication.isBridge() &&
								refTooth.getToothNumber() == currTooth.getToothNumber() &&
								orderRestoration != restorationsForCallback.get(idx)) {
							refBridgeRestoration = orderRestoration;
							break;
						}
					}
				}
			}
			
			String confirmRemoveBridge = ResImg3D.MSG_REMOVING_BRIDGE_CONFIRM;
			String confirmRemoveRestoration = ResImg3D.MSG_REMOVING_RESTORATION_CONFIRM;
			if (refBridgeRestoration != null) {
				String[] options = new String[] { ResImg3D.L_REMOVE, ResImg.L_CANCEL };
				String httpConfirmText = "<html>" + confirmRemoveBridge + "<br />" + confirmRemoveRestoration + "</html>";
				// Option 0 is Remove; Cancel or closing the box returns without changing the
				// order.
				int selection = JOptionPane.showOptionDialog( CadCamOrderForm.this, httpConfirmText, ResImg3D.L_REMOVE_RESTORATION, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0] );
				if (selection != 0)
					return;
				
				// The bridge is removed before the chosen restoration, and updateRestorationList
				// then rebuilds the table from the order.
				m_order.removeRestoration(refBridgeRestoration);
				m_order.removeRestoration(restorationsForCallback.get(idx));				
				updateRestorationList();
				
				UsageTrackingTools.register("ResImg3D.L_REMOVE", "Remove Restoration");
			} else {
				String[] options = new String[] { ResImg3D.L_REMOVE, ResImg.L_CANCEL };
				int selection = JOptionPane.showOptionDialog( CadCamOrderForm.this, confirmRemoveRestoration, ResImg3D.L_REMOVE_RESTORATION, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0] );
				if (selection != 0)
					return;
				m_order.removeRestoration(restorationsForCallback.get(idx));
				updateRestorationList();	
				UsageTrackingTools.register("ResImg3D.L_REMOVE", "Remove Restoration");
			}
		};
		restorationPanel.setRemoveButtonActionListener(orderRemoveFunc);
		
		// The table sits in a transparent, borderless scroll pane that never scrolls horizontally,
		// pinned to the same 784x120 as its panel.
		JScrollPane sp = new JScrollPane();
		sp.setBackground(Color.WHITE);
		
		JTable table = restorationPanel.getTable();		
		RomexisLookAndFeel.setNormalRoboto12FontWeightBold(table);
		table.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY1, 1));
		sp.getViewport().add(table);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		sp.setMinimumSize(m_restorationListDims);
		sp.setMaximumSize(m_restorationListDims);
		sp.setSize(m_restorationListDims);
		sp.setPreferredSize(m_restorationListDims);
		
		m_RestorationListPanel.add(sp);
		return m_RestorationListPanel;
	}

	/**
	 * Two rows of titled panels: patient (356x170) beside clinic (432x170), then receiving lab
	 * (356x132) beside order info (432x132). Both rows use the same widths so the columns line up,
	 * and the comments panel follows below.
	 */
	private JPanel createOrderInfoPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JPanel patientInfoPanel = patientInfoPanel();
		JPanel referringListPanel = referringInfoPanel();
		JPanel infoInputPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		infoInputPanelHolder.add(patientInfoPanel);
		infoInputPanelHolder.add(referringListPanel);
		
		basePanel.add(infoInputPanelHolder);

		JPanel receiverInfoPanel = receiverInfoPanel();
		JPanel orderInfoPanel = orderInfoPanel();
		JPanel orderInputPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		orderInputPanelHolder.add(receiverInfoPanel);
		orderInputPanelHolder.add(orderInfoPanel);
		
		basePanel.add(PanelFactory.createFillerY(25));
		basePanel.add(orderInputPanelHolder);
		basePanel.add(PanelFactory.createFillerY(18));
		
		JPanel commentInfoPanel = commentPanel();
		basePanel.add(commentInfoPanel);
		
		return basePanel;
	}

	/**
	 * Order date combo accepts years 2000 to 2100 and starts at today; the shipping combo accepts
	 * 2015 to 2100 and is not given a date here.
	 */
	private JPanel orderInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_orderInfoDim, ResImg3D.L_ORDER_INFO, 168, 16, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
				
		Dimension labelDim = new Dimension(100, 32);
		Dimension dateDim = new Dimension(144, 32);
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(Color.WHITE);
		
		JPanel orderDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		JLabel dateLabel = new JLabel(ResImg3D.L_ORDER_DATE, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(dateLabel);
		dateLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(dateLabel, m_longLabelTextDim);
		m_OrderDateCombo = new DateComboBox(true, 2000, 2100, true);
		m_OrderDateCombo.setOpaque(false);
		m_OrderDateCombo.setDate(Calendar.getInstance());
		setSize(m_OrderDateCombo, dateDim);
		orderDatePanel.add(dateLabel);
		orderDatePanel.add(PanelFactory.createFillerX(8));
		orderDatePanel.add(m_OrderDateCombo);
		
		panel.add(orderDatePanel);
		panel.add(PanelFactory.createFillerY(8));
		
		JPanel shippingDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel shippingDateLabel = new JLabel(ResImg3D.L_SHIPPING_DATE, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(shippingDateLabel);
		shippingDateLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(shippingDateLabel, m_longLabelTextDim);
		m_shippingDateCombo = new DateComboBox(true, 2015, 2100, true);
		m_OrderDateCombo.setOpaque(false);
		setSize(m_shippingDateCombo, dateDim);
		shippingDatePanel.add(shippingDateLabel);
		shippingDatePanel.add(PanelFactory.createFillerX(8));
		shippingDatePanel.add(m_shippingDateCombo);
		
		panel.add(shippingDatePanel);
		
		// gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the single inner
		// panel spans the whole grid, fills horizontally and anchors top-right.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		basePanel.add(panel, c);
		
		return infoPanel;
	}

	/**
	 * The notes area wraps at word boundaries inside a vertical-only scroll pane fixed at 784x96;
	 * the horizontal glue pushes it to the right edge.
	 */
	private JPanel commentPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_commentAreaDim, ResImg.L_COMMENTS, 0, 8, false);
		infoPanel.setColor(Color.WHITE);
		
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();		
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel vertPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel.setBackground(Color.WHITE);
		
		JPanel horPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);
		
		JScrollPane scrPanel = new JScrollPane();
		m_notesTextArea = new JTextArea(1, 1);
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		scrPanel.getViewport().add(m_notesTextArea);
		scrPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrPanel.setPreferredSize(m_textAreaSize);
		scrPanel.setMinimumSize(m_textAreaSize);
		scrPanel.setMaximumSize(m_textAreaSize);
		scrPanel.setSize(m_textAreaSize);
		
		horPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(scrPanel);
		vertPanel.add(horPanel);

		JPanel outerHorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		outerHorPanel.setBackground(Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));
		
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 0;
		c.gridwidth = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridy = 0;
		c.gridx = 0;
		
		basePanel.add(outerHorPanel, c);
		return infoPanel;
	}

	/**
	 * Single name field for the receiving lab; unlike the clinic fields, no maximum length is set
	 * on it.
	 */
	private JPanel receiverInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_receivingLabDim, ResImg3D.L_RECEIVING_LAB_INFO, 80, 16, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(Color.WHITE);
		
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(nameLabel);
		nameLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(nameLabel, m_labelTextDim);
		m_receivingLabField = new HintTextField(23, 0, ResImg3D.TIP_NAME);
		setSize(m_receivingLabField, m_longTextAreaDim);
		
		panel.add(nameLabel);
		panel.add(PanelFactory.createFillerX(8));
		panel.add(m_receivingLabField);		
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		basePanel.add(panel, c);
		return infoPanel;
	}

	/**
	 * Three rows for clinic name, contact email and contact name, each limited to 50 characters
	 * through setMaxLength.
	 */
	private JPanel referringInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_referringInfoDim, ResImg.L_CLINIC, 168, 16, false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(Color.WHITE);
		
		JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(nameLabel);
		nameLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(nameLabel, m_longLabelTextDim);
		m_clinicField = new HintTextField(22, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		setSize(m_clinicField, m_longTextAreaDim);
		namePanel.add(nameLabel);
		namePanel.add(PanelFactory.createFillerX(8));
		namePanel.add(m_clinicField);
		
		panel.add(namePanel);
		panel.add(PanelFactory.createFillerY(8));
		
		JPanel emailPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel emailLabel = new JLabel(ResImg3D.L_CONTACT_EMAIL, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(emailLabel);
		emailLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(emailLabel, m_longLabelTextDim);
		m_emailField = new HintTextField(22, 0, "example@email.com");
		m_emailField.setMaxLength(50);
		setSize(m_emailField, m_longTextAreaDim);
		emailPanel.add(emailLabel);
		emailPanel.add(PanelFactory.createFillerX(8));
		emailPanel.add(m_emailField);
		
		panel.add(emailPanel);
		panel.add(PanelFactory.createFillerY(8));
		
		JPanel dentistPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel dentistLabel = new JLabel(ResImg3D.L_CONTACT_NAME, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(dentistLabel);
		dentistLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(dentistLabel, m_longLabelTextDim);
		m_dentistField = new HintTextField(22, 0, ResImg3D.TIP_NAME);
		m_dentistField.setMaxLength(50);
		setSize(m_dentistField, m_longTextAreaDim);
		dentistPanel.add(dentistLabel);
		dentistPanel.add(PanelFactory.createFillerX(8));
		dentistPanel.add(m_dentistField);
		
		panel.add(dentistPanel);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		basePanel.add(panel, c);
		return infoPanel;
	}

	/**
	 * Rows for name, then ID plus age, then gender. The ID is a plain JTextField and is the only
	 * field mandatoryFieldsSet checks.
	 */
	private JPanel patientInfoPanel() {
		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(m_patientAreaDim, ResImg.L_PATIENT, 80, 16, false);
		patientInfoPanel.setColor(Color.WHITE);
		JPanel basePanel = patientInfoPanel.getSelectionPanelGridbag();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(Color.WHITE);
				
		JPanel patNamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel patNameLabel = new JLabel(ResImg3D.TIP_NAME, SwingConstants.RIGHT);
		patNameLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(patNameLabel);
		m_patNameField = new HintTextField(23, 0, ResImg3D.TIP_NAME);
		setSize(patNameLabel, m_labelTextDim);
		setSize(m_patNameField, m_longTextAreaDim);
		patNamePanel.add(patNameLabel);
		patNamePanel.add(PanelFactory.createFillerX(8));
		patNamePanel.add(m_patNameField);
		
		panel.add(patNamePanel);
		panel.add(PanelFactory.createFillerY(8));
		
		
		JPanel patIdPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel patIdLabel = new JLabel(ResImg3D.L_PATIENT_ID, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(patIdLabel);
		patIdLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(patIdLabel, m_labelTextDim);
		m_patIdField = new JTextField();
		setSize(m_patIdField, new Dimension(104, 32));
		
		JLabel patAgeLabel = new JLabel(ResImg3D.L_PATIENT_AGE, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(patAgeLabel);
		patAgeLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(patAgeLabel, new Dimension(105, 32));
		
		m_patAgeField = new HintTextField(3, JTextField.RIGHT, ResImg3D.L_PATIENT_AGE);
		setSize(m_patAgeField, new Dimension(56, 32));
		
		patIdPanel.add(patIdLabel);
		patIdPanel.add(PanelFactory.createFillerX(8));
		patIdPanel.add(m_patIdField);
		patIdPanel.add(patAgeLabel);
		patIdPanel.add(PanelFactory.createFillerX(11));
		patIdPanel.add(m_patAgeField);
		
		panel.add(patIdPanel);
		panel.add(PanelFactory.createFillerY(8));
		
		JPanel patGenderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel patGenderLabel = new JLabel(ResImg3D.L_PATIENT_GENDER, SwingConstants.RIGHT);
		RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(patGenderLabel);
		patGenderLabel.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		setSize(patGenderLabel, m_labelTextDim);
		// The combo shows ResResource.GENDER_STRINGS, while the fill and copy methods translate
		// its selection through ResResource.GENDER_CODES via UITools.
		m_comboGender = PanelFactory.createJavaFxStyleComboBox(ResResource.GENDER_STRINGS);
		setSize(m_comboGender, new Dimension(104, 32));
		patGenderPanel.add(patGenderLabel);
		patGenderPanel.add(PanelFactory.createFillerX(8));
		patGenderPanel.add(m_comboGender);
		
		panel.add(patGenderPanel);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;
		c.ipady = 0;
		c.gridheight = 0;
		c.gridwidth = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		basePanel.add(panel, c);
		
		return patientInfoPanel;
	}

	/**
	 * The button opens the shared add-restoration dialog with true, whereas generatePdfFromOrder
	 * opens it with false; its font keeps the default name and style but is set to size 15.
	 */
	private JPanel createAddRestorationPanel() {
		JPanel addRestorationButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		m_addButton = ButtonFactory.createGradientButton(ResImg3D.L_ADD_RESTORATION);
		m_addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				m_addRestorationDlg.openDialogWithRestoration(true);
			}
		});
		
		Dimension buttonDim = new Dimension(144, 32);
		m_addButton.setPreferredSize(buttonDim);
		m_addButton.setSize(buttonDim);
		m_addButton.setMinimumSize(buttonDim);
		m_addButton.setMaximumSize(buttonDim);
		
		Font defFont = m_addButton.getFont();
		Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
		m_addButton.setFont(newFont);
		
		JPanel addButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addButtonPanel.add(m_addButton);
		addRestorationButtonPanel.add(addButtonPanel);
		return addRestorationButtonPanel;
	}
	
	/**
	 * Left empty; saving runs from the listener that createGUI adds to m_ButtonOK.
	 */
	@Override
	protected void onOK() {
		
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Swaps the old list panel for a newly built one and repacks, so the table always mirrors
	 * m_order's current restorations.
	 */
	@Override
	public void updateRestorationList() {
		m_RestorationListPanelHolder.remove(m_RestorationListPanel);
		createRestorationListPanel();
		m_RestorationListPanelHolder.add(m_RestorationListPanel);
		
		pack();
		validate();
	}
	
	/**
	 * Pins all four size hints, since BoxLayout respects maximum sizes and would otherwise stretch
	 * the component.
	 */
	private void setSize(Component component, Dimension size) {
		component.setPreferredSize(size);
		component.setSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
	}
	
	@Override
	protected JComponent[] createOkCancelButtons() {
		JComponent[] buttons = super.createOkCancelButtons();
		// place cancel button on right
		JComponent tmp = buttons[0];
		buttons[0] = buttons[1];
		buttons[1] = tmp;
		return buttons;
	}

	/**
	 * Only the patient ID is required, and any non-empty text, even a single space, passes; a
	 * failed check shows no message.
	 */
	private boolean mandatoryFieldsSet()
	{
		return !m_patIdField.getText().equals("");
	}

	/**
	 * The XML image is stored first, under caseImage with subtype 140, and its result becomes the
	 * parent of the PDF image stored with subtype 141. Example: order number 7 gives the XML
	 * comment "<lab-order text> 7". A skipped file leaves its array slot as the image passed in.
	 */
	private CImage[] saveCadCamOrder(CImage caseImage, CImage xmlBinImage, CImage pdfBinImage, File pdfFile, File xmlFile) {
		if (xmlFile != null && xmlFile.exists()) {
			String comment = ResImg3D.MSG_LAB_ORDER;
			if (m_orderNumber != null)
				comment += " " + m_orderNumber;
			xmlBinImage = saveOrderFileAsBinaryImage(caseImage, xmlBinImage, m_patient, xmlFile, comment, 140);
		}
		
		if (pdfFile != null && pdfFile.exists()) {
			pdfBinImage = saveOrderFileAsBinaryImage(xmlBinImage, pdfBinImage, m_patient, pdfFile, ResImg3D.MSG_LAB_ORDER + " PDF", 141);
		}
		
		CImage[] orderObjArray = new CImage[] { xmlBinImage, pdfBinImage };
		return orderObjArray;
	}

	/**
	 * Reads the file and stores it as a type-9 binary image. A missing or empty file returns
	 * originalCImage unchanged, which may be null. A new image is built with the given subtype and
	 * attribute 626 set to 1, then inserted; an existing one has its data and then its metadata
	 * updated.
	 */
	private CImage saveOrderFileAsBinaryImage(CImage parentCimage, CImage originalCImage, CPatient cpatient, File file, String comments, int subType) {
		byte[] fileBytes = null;
		try {
			if (file.isFile()) {
				fileBytes = FileTools.readAsBytes(file);
			}
		} catch (Exception e) {
			LOG.catching(e);
		}
		if (fileBytes != null && fileBytes.length > 0) {
			try {
				boolean isExistingCimage = true;
				
				ImageInfo attImageInfo = null;
				if (originalCImage == null) {
					attImageInfo = new ImageInfo();
					attImageInfo.setImageType(9);
					attImageInfo.setImageSubType(subType);
					originalCImage = new CImage(attImageInfo, fileBytes);
					originalCImage.replaceAttribute(626, 1);
					
					isExistingCimage = false;
				}
				
				attImageInfo = originalCImage.getImageInfo();
				attImageInfo.setPatientID(cpatient.getPersonID());
				// Image date and time come from the file's last-modified time; the updated date
				// and time are reset to 0.
				long filedate = file.lastModified();
				Calendar ca = Calendar.getInstance();
				ca.setTimeInMillis(filedate);
				int dateint = RxTimeTools.getDateInt(ca);
				int timeint = RxTimeTools.getTimeInt(ca);
				attImageInfo.setImageDate(dateint);
				attImageInfo.setImageTime(timeint);
				attImageInfo.setUpdatedDate(0);
				attImageInfo.setUpdatedTime(0);
				attImageInfo.setImageSize(fileBytes!=null ? fileBytes.length : 0);
				String filename = file.getName();
				int dot = filename.lastIndexOf('.');
				// Extension is the text after the last dot, for example "CADCAM_ORDER_5.xml" gives
				// "xml"; a name without a dot gives "-".
				String extension = dot >= 0 ? 
						filename.substring(dot+1) 
						: 
						"-";
				attImageInfo.setImageFormat(extension);
				attImageInfo.setOperatorID(m_app.getCurrentUser().getPersonID());
				
				originalCImage.replaceAttribute(2, comments);
				originalCImage.replaceAttribute(624, extension);
				originalCImage.replaceAttribute(623, file.getName());
				
				if (parentCimage != null) {
					// Link to the parent image by its ID
					ImageAttrib parentAttrib = new ImageAttrib();
					parentAttrib.setAttribType(625);
					parentAttrib.setIntValue(parentCimage.getImageID());
					originalCImage.replaceAttribute(parentAttrib);
				}
				originalCImage.replaceAttribute(23, m_app.getCurrentUser().getPersonID());
				
				// If the insert or update throws, the error is logged and the image built or
				// passed in before the call is returned instead of a stored one.
				if (!isExistingCimage) {
					// Insert the image to database
					originalCImage = ImageTools.insertImage(m_app.getImagingProxy(), cpatient, null, originalCImage, fileBytes, m_app.getClientWorkstation().getDeviceID(), false);
				} else {
					originalCImage = m_app.getImagingProxy().updateExistingImage(originalCImage, fileBytes, null);
					originalCImage = m_app.getImagingProxy().updateImage(originalCImage, m_app.getCurrentUser().getUserToken());
				}
			} catch (Exception e) {
				LOG.catching(e);
			}
		}
		return originalCImage;
	}

	/**
	 * Hands the image to the application's imaging services, if that service is registered;
	 * otherwise nothing is notified.
	 */
	private void notifyImageLoadListeners(CImage image) {
		IImagingServices imagingServices = (IImagingServices) m_app.getServiceProvider(IImagingServices.class);		
		
		if (imagingServices != null)
			imagingServices.addImage(new CDecodedImage(image));
	}
	
	/**
	 * Looks up the image with status 1, type 9 and the given ID, then fetches its original bytes.
	 * Errors from the bytes fetch are logged and give null; lookup errors propagate to the
	 * constructor's catch.
	 */
	private byte[] fetchRelatedCImageBinaryData(CImage caseIm) throws RemoteException, Exception {	
		byte[] data = null;
	
		ImageInfo imInfoSearch = new ImageInfo();
		imInfoSearch.setStatus(1);
		imInfoSearch.setImageType(9);
		imInfoSearch.setImageID(caseIm.getImageID());
		CImage binaryFileCImage = m_app.getImagingProxy().getCImage(imInfoSearch, false, false);
		
		try {
			data = m_app.getImagingProxy().getOrigImageData(binaryFileCImage);
		} catch(Exception ex) {
			LOG.error(ex);
		}
		
		return data;
	}

	/**
	 * Decodes only the first object in the XML; null or empty input returns null at once, and any
	 * decoding error is logged and also yields null.
	 */
	public CadCamOrder populateOrderObjFromXml(byte[] orderObjXml) {
		if (orderObjXml == null || orderObjXml.length == 0) 
			return null;
		
		InputStream orderXMLStream = new ByteArrayInputStream(orderObjXml);
		
		CadCamOrder cadCamOrder = null;
		
		XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(orderXMLStream));
        
		try {
        	// If there is more than one objects saved into the decoder,
        	// they can be retrieved sequentially. however, in this
        	// case only one object is retrieved.
        	Object obj = decoder.readObject();
        	if (obj != null) {
        		// Exact class equality, so a decoded subclass of CadCamOrder is rejected and the
        		// form opens as a new order.
        		if (obj.getClass().equals(CadCamOrder.class))
        			cadCamOrder = (CadCamOrder)obj;
        	}
        } catch (ArrayIndexOutOfBoundsException aioobe) {
			LOG.debug("No more objects in case XML: " + aioobe.getMessage());
		} catch (NoSuchElementException nse) {
			LOG.info("NoSuchElementException, propably due to xml read or decryption error");
        } catch (Exception e) {
        	LOG.info("ERROR populating order obj content");
        	LOG.catching(e);
        } finally {
        	try {
        		if (decoder != null)
        			decoder.close();
        		if (orderXMLStream != null)
        			orderXMLStream.close();
        	} catch (IOException ioe) {
        		LOG.catching(ioe);
        	}
        }
		
		return cadCamOrder;
	}
}
