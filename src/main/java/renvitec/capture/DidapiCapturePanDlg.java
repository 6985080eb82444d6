/*
 * Captures a panoramic or cephalometric image through DIDAPI for a patient, with the device type
 * and resolution mode of the exposure. SmartPan programs deliver several layers, which
 * isSmartPan tells. See DidapiCaptureDlg for the device handling.
 */
package renvitec.capture;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.persistence.StudyPersistenceTools;
import belsatec.res.ResBase;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageParam;
import sellemex.types.CDecodedImage;
import sellemex.melmetra.StudyImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import romexisdidapiw.DidapiWrapper;

public class DidapiCapturePanDlg extends DidapiCaptureDlg {
	private static final long serialVersionUID = 1L;

	/** Program number parameter of a captured image. */
	private static final int PARAM_PROGRAM = 1000;

	private final IImagingProxy m_ImagingProxy;
	private final CUser m_User;

	public DidapiCapturePanDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient patient, boolean pregnant,
			CWorklistEntry worklistEntry, CUser user, int deviceID, CImagingPlan cplan, DidapiWrapper didapi, short deviceType,
			short resolutionMode, boolean dicomfullEnabled, boolean autoClose) {
		super(owner, title, patient, didapi, autoClose);
		m_ImagingProxy = imagingProxy;
		m_User = user;
	}

	/** The captured image; the first layer of a SmartPan capture. */
	public CDecodedImage getImage() {
		return m_CapturedImages.isEmpty() ? null : m_CapturedImages.getFirst();
	}

	/** Number of SmartPan layers captured. */
	public int getSmartPanSlices() {
		return isSmartPan() ? m_CapturedImages.size() : 0;
	}

	/** The SmartPan layers, in a list of their own. */
	public ArrayList<CDecodedImage> getSmartPanImages() {
		return new ArrayList<CDecodedImage>(m_CapturedImages);
	}

	/**
	 * Puts the captured image (layer) at index into the slot of the study; a study not stored yet
	 * is stored first. A failure is shown.
	 * @return false when the image could not be added
	 */
	public boolean addSavedImageToStudy(Frame frame, CStudy cstudy, CTemplateImage ctimage, int index) {
		if (index < 0 || index >= m_CapturedImages.size()) {
			return false;
		}
		CDecodedImage cdi = m_CapturedImages.get(index);
		try {
			if (cstudy.getStudy().getStudyID() == 0) {
				StudyPersistenceTools.insertNewStudy(m_ImagingProxy, cstudy, m_Patient, m_User);
			}
			StudyImage studyImage = new StudyImage();
			studyImage.setStudyID(cstudy.getStudy().getStudyID());
			studyImage.setTemplateImageID(ctimage.getTemplateImageID());
			studyImage.setImageID(cdi.getImageID());
			studyImage.setUpdatedBy(m_User.getPersonID());
			studyImage = m_ImagingProxy.insertStudyImage(studyImage);
			CStudyImage csi = new CStudyImage(studyImage);
			csi.setCDecodedImage(cdi);
			ctimage.addCStudyImage(csi);
			return true;
		} catch (Throwable e) {
			RxLogWriter.LOG.error("DidapiCapturePanDlg: adding image " + cdi.getImageID() + " to the study failed", e);
			JOptionPane.showMessageDialog(frame, ResBase.MSG_FAILED_TO_ADD_IMAGE + "\n" + e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	public LinkedList<CDecodedImage> getImages() {
		return getCapturedImages();
	}

	/** Whether the capture delivered the layers of a SmartPan program. */
	public boolean isSmartPan() {
		if (m_CapturedImages.size() < 2) {
			return false;
		}
		ImageParam prog = m_CapturedImages.getFirst().getCImage().getImageParam(PARAM_PROGRAM);
		return prog != null && DidapiParams.m_SmartPanModes.containsKey((int) prog.getDoubleValue());
	}
}
