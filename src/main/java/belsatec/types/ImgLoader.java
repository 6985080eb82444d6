/*
 * Loads the images of one patient from the imaging server into an image context: the image
 * descriptions with their thumbnails (hidden sub types left out), then the patient's studies,
 * which it links to the loaded images. Progress goes to an IImgLoaderListener. It also fetches
 * the full sized data of an image on demand and adds retaken images to the study of the image
 * they replace.
 */
package belsatec.types;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.res.ResBase;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.iserver.IImagingProxy;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import sellemex.melmetra.StudyImage;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import solmetra.types.CPatient;

public class ImgLoader extends ImgContext {

	public ImgLoader(CPatient patient) {
		super(patient);
	}

	/** Prepares a (re)load: the context counts as not loaded until loadImages has finished. */
	public void initLoading() {
		m_bImagesLoaded = false;
	}

	/** True for the sub types that are never listed among the patient's images. */
	private static boolean isHiddenSubType(int subType) {
		return subType == 150 || subType == 152 || subType == 180 || subType == 181;
	}

	/** True for a flat image, false for a CT volume, a surface model or a binary file. */
	private static boolean is2dImage(ImageInfo info) {
		int type = info.getImageType();
		return !(type == 5 && info.getImageSubType() == 1) && type != 8 && type != 9;
	}

	/**
	 * Reads the patient's images with their thumbnails, adds them to this context, then loads the
	 * studies and links them to the images, and sorts everything.
	 *
	 * @param listener told the number of images and the loading progress; may be null
	 * @param refresh  load again even when the images are already loaded
	 */
	public void loadImages(IImagingProxy imagingProxy, IImgLoaderListener listener, boolean refresh)
			throws Exception {
		if (m_bImagesLoaded && !refresh)
			return;
		ImageInfo where = new ImageInfo();
		where.setPatientID(getPatientID());
		LinkedList<ImageInfo> infos = imagingProxy.getImageInfos(where);
		if (infos == null)
			infos = new LinkedList<>();
		for (Iterator<ImageInfo> it = infos.iterator(); it.hasNext();) {
			if (isHiddenSubType(it.next().getImageSubType()))
				it.remove();
		}
		if (listener != null)
			listener.setNumImages(infos.size());
		int loaded = 0;
		for (ImageInfo info : infos) {
			// one image at a time with its thumbnail; a 2D image stored without one (as in the
			// viewer's local store) comes with its pixels, so that its preview can be made from
			// them; volumes and models come as their description, their data is fetched on demand
			CImage cimage = imagingProxy.getCImage(info, false, true);
			if (cimage == null)
				cimage = imagingProxy.getCImage(info, is2dImage(info), false);
			if (cimage == null)
				continue;
			CDecodedImage cdimage = new CDecodedImage(cimage);
			if (cimage.getImageInfo() != null && cimage.getImageInfo().getStatus() != 1)
				addDeactivatedImage(cdimage);
			else
				addImage(cdimage, imagingProxy);
			if (listener != null)
				listener.setNumImagesLoaded(++loaded);
		}
		loadStudies(imagingProxy);
		addImagesToStudies();
		sortData();
		m_bImagesLoaded = true;
	}

	/**
	 * Reads the patient's studies again and puts them into this context (each with its entry in
	 * the study list); a failure is logged and leaves the old studies.
	 */
	public void loadStudies(IImagingProxy imagingProxy) {
		try {
			Study template = new Study();
			template.setPatientID(getPatientID());
			ArrayList<CStudy> cstudies = imagingProxy.selectCStudies(template);
			if (m_CStudies != null) {
				for (CStudy old : new ArrayList<>(m_CStudies))
					removeStudy(old.getStudyID());
			}
			setCStudies(new ArrayList<CStudy>());
			if (cstudies != null) {
				for (CStudy cstudy : cstudies)
					addCStudy(cstudy);
			}
			// Once more through setCStudies, so that the study lock rule applies to all of them.
			setCStudies(m_CStudies);
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgLoader:loadStudies", e);
		}
	}

	/**
	 * Puts a retaken image into the study slot of the image it replaces, on the server and in
	 * memory.
	 *
	 * @param retakeFromID the image that was retaken
	 * @param cdimage      the new image
	 * @param userID       the user making the change
	 * @return the study, or null when the replaced image is in no study
	 */
	public CStudy addRetakeToStudy(IImagingProxy imagingProxy, int retakeFromID, CDecodedImage cdimage, int userID)
			throws Exception {
		if (m_CStudies == null)
			return null;
		for (CStudy cstudy : m_CStudies) {
			if (cstudy.getCTemplate() == null || cstudy.getCTemplate().getCTemplateImages() == null)
				continue;
			for (CTemplateImage ctimage : cstudy.getCTemplate().getCTemplateImages()) {
				if (ctimage.getCStudyImage(retakeFromID) == null)
					continue;
				StudyImage studyImage = new StudyImage();
				studyImage.setStudyID(cstudy.getStudyID());
				studyImage.setTemplateImageID(ctimage.getTemplateImageID());
				studyImage.setImageID(cdimage.getImageID());
				studyImage.setUpdatedBy(userID);
				studyImage = imagingProxy.insertStudyImage(studyImage);
				CStudyImage cstudyImage = new CStudyImage(studyImage);
				cstudyImage.setCDecodedImage(cdimage);
				ctimage.addCStudyImage(cstudyImage);
				m_bIsDirty = true;
				return cstudy;
			}
		}
		return null;
	}

	/**
	 * Replaces the thumbnail data of the image with the full sized image from the server and
	 * decodes it. A failure is shown to the user over the frame.
	 *
	 * @return true when the full sized image is there
	 */
	public static boolean getFullSizedImage(CDecodedImage cdimage, IImagingProxy imagingProxy, Frame frame) {
		if (cdimage == null)
			return false;
		try {
			CImage full = imagingProxy.getCImage(cdimage.getImageInfo(), true, false);
			if (full == null)
				throw new IllegalStateException("no image data for image " + cdimage.getImageID());
			cdimage.updateCImage(full);
			return cdimage.decode(true);
		} catch (Throwable e) {
			RxLogWriter.LOG.error("ImgLoader:getFullSizedImage", e);
			JOptionPane.showMessageDialog(frame, ResBase.E_IMAGE_RETRIEVE_FAILED + "\n" + e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Adds, for each study, the entry that stands for it in image lists: its description to
	 * infos and the entry itself to cdimages.
	 */
	public static void convertStudiesToImageInfos(ArrayList<CStudy> cstudies, LinkedList<ImageInfo> infos,
			ArrayList<CDecodedImage> cdimages) {
		if (cstudies == null)
			return;
		for (CStudy cstudy : cstudies) {
			CDecodedImage entry = createMockCDecodedImageFromStudy(cstudy);
			if (infos != null)
				infos.add(entry.getImageInfo());
			if (cdimages != null)
				cdimages.add(entry);
		}
	}
}
