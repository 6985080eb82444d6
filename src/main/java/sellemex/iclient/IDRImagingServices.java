/*
 * Services of the DR imaging module that the application registers for other modules: the image
 * infos and overview of the patient, selection of images and studies, evaluation texts of
 * thumbnails, template look-ups and whether an image is open in the compare panel.
 */
package sellemex.iclient;

import solmetra.types.CPatient;

import sellemex.types.CDecodedImage;

public interface IDRImagingServices {

	/** @return the patient's image infos (a list), or null if they cannot be read */
	public Object getImageInfos(CPatient cpatient);

	/** @return the overview panel of the module */
	public Object getOverview();

	public void addImageSelectionListener(IImageSelectionListener listener);

	public void clearImageSelection();

	/** @return true if the image belongs to the loaded set and was selected */
	public boolean setImageSelected(int imageID);

	/** @return true if the study was selected */
	public boolean setStudySelected(int studyID);

	public void setImageEvaluationAbbrevation(int imageID, String text);

	public void setStudyEvaluationAbbrevation(int studyID, String text);

	/** @return the description of the template */
	public String getTemplateName(int templateID);

	/** @return the number of images of the template, -1 if unknown */
	public int getTemplateImageCount(int templateID);

	/** @return true if the image is open in the compare panel */
	public boolean isImageOpen(CDecodedImage cdimage);

	public void setDRTab();
}
