/*
 * Shows one patient's photo in a fixed 250 by 300 area with a name label below it and import and
 * remove buttons. setPatientPhoto asks the imaging proxy for the patient's image of type 4 and
 * subtype 10 and decodes it. Import goes through ImageParamDlg and IImagingServices, and remove
 * rewrites the stored image's subtype to 0. Both set a flag that callers read through
 * isPatientPhotoChanged. The last import folder is static, so all instances share it.
 */
package vallanix.patient;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxSimpleImagePanel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class InputPanelPhoto extends javax.swing.JPanel {

	private static final long serialVersionUID = 8039332070793698821L;

	public RxSimpleImagePanel m_photoPanel;

	JLabel m_labelName;

	IRxApplication m_App;
	CUser m_CUser;
	CPatient m_CPatient;
	JButton upload;
	JButton remove;

	/**
	 * Set by a successful import or removal and never cleared in this class.
	 */
	private boolean m_PatientPhotoChanged = false;
	/**
	 * Static, so the folder remembered by one panel is the start folder for every later chooser.
	 */
	private static File m_ImportFolder;

	public InputPanelPhoto(IRxApplication app, CUser user, CPatient patient) {
		super();

		m_App = app;
		m_CUser = user;
		m_CPatient = patient;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(0.0f);
		setAlignmentY(0.0f);
		create_GUI();
	}

	private void create_GUI() {
		m_photoPanel = new RxSimpleImagePanel(false, false);
		// Preferred, current, maximum and minimum sizes are all set so the box layout cannot
		// stretch or shrink the photo.
		Dimension d = new Dimension(250, 300);
		m_photoPanel.setPreferredSize(d);
		m_photoPanel.setSize(d);
		m_photoPanel.setMaximumSize(d);
		m_photoPanel.setMinimumSize(d);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_photoPanel);
		panel.setAlignmentX(0.0f);

		JPanel panelTxt = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panelTxt.add(PanelFactory.createFillerY());

		m_labelName = new JLabel(" Pyg\uc692 ");

		float fs = m_labelName.getFont().getSize();
		m_labelName.setFont(m_labelName.getFont().deriveFont(fs * 1.5f));

		m_labelName.setAlignmentX(0.0f);
		m_labelName.setAlignmentY(0.0f);
		m_labelName.setHorizontalAlignment(JLabel.CENTER);

		// The height comes from the label's initial text at 1.5 times the font size, so a later
		// blank text keeps the same row height.
		Dimension d2 = new Dimension(250, m_labelName.getPreferredSize().height);
		m_labelName.setPreferredSize(d2);
		m_labelName.setSize(d2);
		m_labelName.setMaximumSize(d2);
		m_labelName.setMinimumSize(d2);

		m_labelName.setText(" ");
		panelTxt.add(m_labelName);

		panel.add(panelTxt);

		panel.setBorder(BorderFactory.createEmptyBorder(8, 2, 2, 2));

		JPanel buttonpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		upload = new JButton(ResResource.L_IMPORT_PHOTO);
		upload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onImportImage();
			}
		});

		remove = new JButton(ResResource.L_REMOVE_PHOTO);
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onRemoveImage();
			}
		});

		buttonpanel.add(Box.createHorizontalGlue());
		buttonpanel.add(upload);
		buttonpanel.add(Box.createHorizontalStrut(8));
		buttonpanel.add(remove);
		buttonpanel.add(Box.createHorizontalGlue());

		Dimension d3 = new Dimension(250, buttonpanel.getPreferredSize().height);
		buttonpanel.setPreferredSize(d3);
		buttonpanel.setSize(d3);
		buttonpanel.setMaximumSize(d3);
		buttonpanel.setMinimumSize(d3);

		panel.add(PanelFactory.createFillerY());
		panel.add(buttonpanel);
		panel.add(PanelFactory.createFillerY());

		add(panel);
	}

	public void onRemoveImage() {
		CDecodedImage im = m_photoPanel.getImage();
		if (im == null) {
			return;
		}
		int i = JOptionPane.showConfirmDialog(this,
				ResResource.MSG_REMOVE_PHOTO, ResResource.L_REMOVE_PHOTO,
				JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.YES_OPTION) {

			try {
				ImageInfo ii = new ImageInfo(im.getImageInfo());
				// A copy of the info is changed and both old and new are sent; if the update
				// throws, the changed flag stays false.
				ii.setImageSubType(0);
				ii.setUpdatedBy(m_CUser.getPersonID());
				m_App.getImagingProxy().updateImageInfo(
						im.getImageInfo(),
						ii,
						m_App.getCurrentUser().getUserToken());
				m_PatientPhotoChanged = true;
			} catch (RemoteException e) {
			} catch (Exception e) {
			}
		}

		// Runs whether the user answered Yes or No; the reload below then shows whatever photo the
		// server still has.
		m_photoPanel.setImage(null);
		m_labelName.setText(" ");
		setPatientPhoto(m_CUser, m_CPatient);
	}

	public void onImportImage() {
		if (m_App.getPermissionService().authorizedForImport() == null)
			return;

		boolean dirSaved = false;
		// Equivalent to m_ImportFolder; it is null on first use.
		File lastf = m_ImportFolder != null ? m_ImportFolder
				: null;
		RxFileFilter filter = null;
		File[] files = UITools.openFileChooser(m_App.getMainFrame(),
				filter, lastf, null, null, true, true, true,
				false, true);

		if (files != null && files.length > 0) {

			for (int n = 0; n < files.length; n++) {
				// Imports run one by one; the folder saved is the parent of the first selected
				// file, even when only a later file succeeded.
				if (importImage(ResImg.L_IMPORT, files[n],
						false, new ImageInfo(),
						false)) {
					// save only successfully imported dir
					if (dirSaved == false) {
						m_ImportFolder = files[0].getParentFile();
						dirSaved = true;
					}
				} else if (n < files.length - 1) {
					int ret = JOptionPane.showConfirmDialog(
							m_App.getMainFrame(),
							ResResource.MSG_CONTINUE_IMPORTING,
							ResResource.L_IMPORT,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (ret != JOptionPane.YES_OPTION)
						break;
				}
			}
		}
	}

	public boolean importImage(String title, File file, boolean isDicom,
			ImageInfo imageInfo, boolean auto) {
		// show import dialog and import image to given category if valid user selection
		ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), title,
				file, isDicom, m_App.getImagingProxy(),
				m_CPatient, m_CUser,
				m_App.getClientWorkstation().getDeviceID(), auto, true);
		// The dialog is skipped only for auto imports with no image; onImportImage passes false,
		// so the dialog is always shown there.
		if (auto == true && importDlg.getImage() == null) {
		} else {
			importDlg.setVisible(true);
		}
		if (importDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			CDecodedImage cdimage = importDlg.getImage();
			if (cdimage != null) {
				m_photoPanel.setImage(cdimage);
				if (m_labelName != null && m_CPatient != null) {
					String szName = m_CPatient.getName(
							RxSettings.getGN(51, 0));
					m_labelName.setText(szName);
				}
				revalidate();
				repaint();

				// The changed flag is set only when the imaging service exists, but true is
				// returned either way because the image is displayed.
				IImagingServices is = (IImagingServices) 
						m_App.getServiceProvider(IImagingServices.class);
				if (is != null) {
					is.addImage(cdimage);
					m_PatientPhotoChanged = true;
				}
				return true;
			}
		}

		return false;
	}

	public void setEditable(boolean editable) {
		if (editable) {
			upload.setEnabled(true);
			remove.setEnabled(true);
		} else {
			upload.setEnabled(false);
			remove.setEnabled(false);
		}
	}

	public void setPatientPhoto(CUser user, CPatient person) {

		m_CUser = user;
		m_CPatient = person;

		// A null patient clears both the label and the image.
		if (person == null) {
			m_labelName.setText("");
			m_photoPanel.setImage(null);
			m_photoPanel.invalidate();
			repaint();
		} else {
			try {
				CImage cimage = null;
				CDecodedImage cdimage = null;

				// A lookup by patient id with image type 4 and subtype 10.
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setPatientID(person.getPersonID() /* patient id */);
				imageInfo.setImageType(4);
				imageInfo
				.setImageSubType(10);
				boolean getPixels = true;
				boolean getThumbnail = false;
				cimage = m_App.getImagingProxy().getCImage(imageInfo,
						getPixels, getThumbnail);

				// A null result leaves the image and label as they were.
				if (cimage != null) {
					cdimage = new CDecodedImage(cimage);
					cdimage.decode(true);
					m_photoPanel.setImage(cdimage);
					m_photoPanel.invalidate();

					String szName = person
							.getName(RxSettings.getGN(51, 0));
					m_labelName.setText(szName);
				}
			} catch (Exception ex) {
				RxLogWriter.LOG.debug(
						"InputPanelPhoto:setPatientPhoto:no photo found for patient"
								+ ex);
				m_labelName.setText(ResResource.L_PHOTO_NOT_AVAILABLE);
				m_photoPanel.setImage(null);
				m_photoPanel.invalidate();
				repaint();
			}
			invalidate();
			repaint();
		}
	}

	public boolean isPatientPhotoChanged() {
		return m_PatientPhotoChanged;
	}
}
