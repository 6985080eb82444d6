/*
 * Declares client-side 3D imaging operations around a current patient, user and image. These cover
 * reconstructing volumes; importing OBJ, STL, raw and face images; stitching several CImages into
 * one; storing, inserting, exporting and deleting images; and managing radiology views and
 * implants. The patient and user are held state: they are set through setPatient and setUser and
 * read back through getPatient and getCUser.
 */
package sellemex.iclient;

import java.awt.Frame;
import java.io.File;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * 3D imaging services.
 */
public interface I3DImagingServices {

	public List<Implant> getCurrentImplants();
	
	public void fetchDataSet();

	public void partialReconstruction();

	public void reconstructVolume();

	public void reReconstructVolume();
	
	/**
	 * The only method here that receives an IImagingServices, which links the 3D and general
	 * imaging interfaces.
	 */
	public void reconstructSmartPan(final IImagingServices imagingServices);

	/**
	 * Unlike onImportSTLFile, which returns void, the OBJ import also takes the CPatient and
	 * returns a CImage, so its caller gets the imported image back.
	 */
	public CImage onImportOBJFile(
		    File file, byte[] typedata, CImage image, boolean moduleSwitch, CPatient patient);

	public void onImportSTLFile(
		    File file, byte[] typedata, CImage image, boolean moduleSwitch);

	public void importRawImage();

	public void importSTLToViewer(File file, CImage image, final int imageRotation);

	public CImage importProFaceImage(File file, CPatient patient);

	/**
	 * Get the patient object.
	 * 
	 * @return CPatient can be null
	 */
	public CPatient getPatient();

	/**
	 * Set the patient after opening the imaging module
	 * 
	 * @param patx
	 */
	public void setPatient(CPatient patx);

	/**
	 * @param dicomVolumeId
	 *            The volume id used for selecting implants.
	 */
	public void exportImplantsToMaterialise(final int dicomVolumeId);

	/**
	 * Export stl from the volume and open the scan-module for skull repair.
	 *  
	 */
	public void exportSTL();

	

	public boolean setSelectedWithImage(ImageInfo image);

	/**
	 * Returns a String, while most other exports here return void or a list; filepath and filename
	 * name the output location.
	 */
	public String exportSTLfromDBService(CImage dbimage, final String filepath, final String filename);

	/**
	 * Starts stitching when needed
	 * @param selectedImages
	 * @return CImage
	 */
	public CImage stitchForViewer(List<CImage> selectedImages);

	/**
	 * Like stitchForViewer, this takes several CImages and returns a single CImage.
	 */
	public CImage stitchForViso(List<CImage> selected);

	public CView3d createRadiologyView(final String viewName);

	/**
	 * Selects a radiology view by its int id and returns a boolean, whereas createRadiologyView
	 * builds a new CView3d from a name.
	 */
	public boolean setRadiologyView(int viewid);

	public void setCImage(CImage newset, boolean viewSync);

	/**
	 * Unlike storeCurrentCImage, this inserts the given image and returns a CImage. It may throw a
	 * checked Exception that callers must handle.
	 */
	public CImage insertImage(CImage image) throws Exception;

	/**
	 * will perform an image save to dicom or in system depending on the storeTarget
	 * for the image and then sets the image for SSCollab and SS sync with other views
	 * also.
	 */
	public void storeCurrentCImage();
	
	public void onDigitalCast();

	public void updateImageList(boolean sortAscending);

	public CUser getCUser();

	public Device getClientWorkstation();

	public void importCadCamDlg(final CUser cuser, final CPatient cpatient, Frame parent, final String acceptedTypes);

	public void import3DService(final String filetype);

	public int getClientWsId();

	/**
	 * Exports DICOM data for the given patient and examination into outputFolderPath and returns a
	 * LinkedList of strings. Any failure surfaces as a checked Exception.
	 */
	public LinkedList<String> exportDcmImageToFile(boolean dualSelection, boolean includeDcmElements,
	        boolean includeOverlays, CPatient patient, int exportSize, boolean useAnonymization, CStudy examination,
	        String outputFolderPath, CDecodedImage alternateOverlayImage) throws Exception;

	/**
	 * If the image that's deleted is displayed to a view it will call 
	 * closeImage() from the image-view and make it empty.
	 * 
	 * It will only delete the DB version of the image and never 
	 * images that are contained in an imaging-plan.
	 * @see #inactivateImageInfo(CImage, CUser)
	 * 
	 * @param image
	 * @return boolean success.
	 */
	public boolean deleteImage(CImage image);

	public CImage storeProfaceImage(byte[] imageData, byte[] parameterData);

	/**
	 * Declares a checked Exception, so a failure to attach the overlay is reported by throwing
	 * rather than through a return value.
	 */
	public void addProfaceOverlay(CImage image, int headNumber) throws Exception;

	/**
	 * Inactivates the image in the database. The images that are inactivated will not be
	 * visible to the normal user. 
	 * 
	 * The method works both on DB and for templates/imaging plans.
	 * @see #deleteImage(CImage) for removing the images from DB.
	 * 
	 * @param image
	 * @param cuser
	 * @throws Exception
	 */
	public void inactivateImageInfo(final CImage image, final CUser cuser) throws RemoteException, Exception;

	/**
	 * Update the current user after login / windows-user change.
	 * @param cuser 
	 */
	public void setUser(CUser cuser);

	public void setImageList(LinkedList<ImageInfo> selectedForViewer);

	public CImage loadFullImageFromDB(final ImageInfo image);

}
