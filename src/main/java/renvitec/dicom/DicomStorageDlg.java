/*
 * Sends the images viewed in an image frame to a DICOM storage application entity (C-STORE). The
 * dialog lists the images with checkboxes and the target AE; Send stores the checked images one
 * after the other on a background thread, with lossless compression when chosen, showing the
 * progress, and reports how many were stored.
 */
package renvitec.dicom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.ui.MainImageFrame;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmStorageScu;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Modal dialog whose return value is left at IDCANCEL unless the final step of onOK stores at
 * least one image; the work runs on a thread named "DicomStorage" and the dialog disposes itself
 * when that thread finishes.
 */
public class DicomStorageDlg extends RxDialog {
	private static final long serialVersionUID = 1L;

	private final IImagingProxy m_ImagingProxy;
	private final CPatient m_Patient;
	private final CUser m_User;
	private final CDicomAe m_StorageAE;
	private final String m_ClientAeTitle;
	private final CStudy m_Study;
	/**
	 * Parallel to m_Checks: the checkbox at index i belongs to the image at index i, and onOK
	 * relies on both lists keeping the same order.
	 */
	private final LinkedList<CDecodedImage> m_Images;
	private final LinkedList<JCheckBox> m_Checks = new LinkedList<JCheckBox>();
	private final JCheckBox m_Compress = new JCheckBox(ResImg.L_DICOM_STORAGE + " (lossless)");
	private final JProgressBar m_Progress = new JProgressBar();
	/**
	 * Set to true on the event thread before the storage thread starts and cleared only in the
	 * final invokeLater step, so while it is true a second Send and Cancel both do nothing.
	 */
	private volatile boolean m_Sending = false;

	public DicomStorageDlg(IRxApplication app, IBaseProxy baseProxy, IImagingProxy imagingProxy, Component source, CPatient patient,
			CUser user, CDicomAe storageAE, String clientAeTitle, LinkedList<CDecodedImage> images, CStudy cstudy, MainImageFrame frame) {
		super(app.getMainFrame(), ResImg.L_DICOM_STORAGE, true);
		m_ImagingProxy = imagingProxy;
		m_Patient = patient;
		m_User = user;
		m_StorageAE = storageAE;
		m_ClientAeTitle = clientAeTitle;
		m_Study = cstudy;
		// The dialog keeps its own list so the pairing with the checkboxes, built just below,
		// cannot shift if the caller's list changes.
		m_Images = new LinkedList<CDecodedImage>(images);
		m_ReturnValue = IDCANCEL;

		JPanel list = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		for (CDecodedImage cdi : m_Images) {
			// Every checkbox starts checked, so pressing Send without changes stores all images.
			JCheckBox cb = new JCheckBox(ImageTools.getImageTypeString(cdi.getCImage()) + "  " + cdi.getImageDateTime(), true);
			m_Checks.add(cb);
			list.add(cb);
		}
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(420, 200));
		JPanel top = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// With no target AE the label shows "-", and onOK then returns without sending.
		top.add(new JLabel(ResImg.L_DICOM_STORAGE_SELECT_AE + ": " + (storageAE != null ? storageAE.toString() : "-")));
		top.add(m_Compress);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.add(m_Progress, BorderLayout.SOUTH);
		content.setBorder(PanelFactory.createFillerBorder());
		getContentPane().add(content);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(source != null ? source : app.getMainFrame());
	}

	@Override
	protected void onOK() {
		if (m_Sending || m_StorageAE == null) {
			return;
		}
		final LinkedList<CDecodedImage> toSend = new LinkedList<CDecodedImage>();
		// Picks the checked images by index, so their order matches the order in which the frame's
		// images were passed in.
		for (int i = 0; i < m_Images.size(); i++) {
			if (m_Checks.get(i).isSelected()) {
				toSend.add(m_Images.get(i));
			}
		}
		// With nothing checked no thread is started and the dialog stays open.
		if (toSend.isEmpty()) {
			return;
		}
		m_Sending = true;
		m_ButtonOK.setEnabled(false);
		// The bar runs from 0 to the number of checked images; for example, 3 checked gives a
		// maximum of 3.
		m_Progress.setMaximum(toSend.size());
		m_Progress.setStringPainted(true);
		final int compress = m_Compress.isSelected() ? 1 : 0;
		new Thread(() -> {
			int sent = 0;
			StringBuilder errors = new StringBuilder();
			for (CDecodedImage cdi : toSend) {
				try {
					// A missing user is passed as person ID 0; each image is a separate store
					// call, so a failure does not stop the remaining images.
					DcmStorageScu.storeImage(m_User != null ? m_User.getPersonID() : 0, m_Patient, m_StorageAE, m_ClientAeTitle, cdi, false,
							m_Study, new StorageParameters(), compress, m_ImagingProxy, 0);
					sent++;
				} catch (Throwable e) {
					RxLogWriter.LOG.error("DicomStorageDlg: storing image " + cdi.getImageID() + " failed", e);
					errors.append('\n').append(e.getMessage());
				}
				// The bar shows stored images only, so failures leave it short: with 3 checked and
				// the second failing, it ends at 2 of 3.
				final int done = sent;
				SwingUtilities.invokeLater(() -> m_Progress.setValue(done));
			}
			final int total = sent;
			final String err = errors.toString();
			// On the event thread the summary shows, for example, "2/3" followed by the collected
			// error messages, with a warning icon when any image failed.
			SwingUtilities.invokeLater(() -> {
				m_Sending = false;
				// OK is returned when at least one image was stored, even if others failed.
				m_ReturnValue = total > 0 ? IDOK : IDCANCEL;
				JOptionPane.showMessageDialog(this, ResImg.L_DICOM_STORAGE + ": " + total + "/" + toSend.size() + err, ResImg.L_DICOM_STORAGE,
						err.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
				dispose();
			});
		}, "DicomStorage").start();
	}

	@Override
	protected void onCancel() {
		// Closing is refused while sending, so the dialog cannot be disposed while the thread is
		// still updating it.
		if (!m_Sending) {
			super.onCancel();
		}
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
