/*
 * Declares the general imaging services a client uses: maintaining the image list, and adding,
 * selecting, printing, moving, saving and exporting decoded images. It also covers choosing DICOM
 * print and storage AEs and managing studies and imaging plans. The three listener methods form a
 * register, remove and notify set around IImageLoadListener.
 */
package sellemex.iclient;

import java.awt.Component;
import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.ImagingPlan;

public interface IImagingServices {

	public void registerImageLoadListener(IImageLoadListener imageloadlistener);

	public void removeImageLoadListener(IImageLoadListener imageloadlistener);

	public void notifyImageLoadListeners();

	/**
	 * Updates the image list retrieving data from the database
	 * 
	 * @param doReloadFromDB
	 *            Reload even if the study is the same
	 */
	public void refreshImageList(boolean doReloadFromDB);
	
	/**
	 * A second variant of refreshImageList that takes an extra forceReload flag alongside
	 * doReloadFromDB.
	 */
	public void refreshImageListInCurrentThread(boolean doReloadFromDB, boolean forceReload);
	
	public void refreshImageListAndChangeModule();

	/**
	 * Add image to the list of images without saving.
	 * 
	 * @param decImage
	 *            CDecodedImage
	 * @param moduleSwitch
	 *            sets module to imaging
	 */
	public void addImage(CDecodedImage decImage, boolean moduleSwitch);

	/**
	 * Add image to the list of images without saving.
	 * 
	 * @param decImage
	 *            CDecodedImage
	 */
	public void addImage(CDecodedImage decImage);

	/**
	 * Add full sized image to the list of images without saving. Becases the
	 * processing takes time for full sized images, the processing is done on
	 * separate thread.
	 * 
	 * @param decImage
	 *            CDecodedImage
	 * @return boolean
	 */
	public boolean getFullSizedImage(CDecodedImage decImage);

	public boolean askForImageRetrieval(CDecodedImage cDecodedImage);

	/** Set the browser mode so that the browser can act as file chooser still. */
	public void setBrowserMode(int modeBrowse);

	public void insertCDImages(LinkedList<CDecodedImage> insertImages, boolean switchToModule);

	/**
	 * Overloaded with a one-argument form, and the boolean is the only difference between them.
	 * setSelectedWithImages and setSelectedWithCDImages select whole lists of ImageInfo or
	 * CDecodedImage instead.
	 */
	public void setSelectedWithImage(CDecodedImage decImage, boolean b);

	public void setSelectedWithImage(CDecodedImage image);
	
	public void setSelectedWithImages(LinkedList<ImageInfo> images);
	
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> decImages);

	/** Add images to first imageview without saving */
	public void addImageToView(int imageIdx, boolean displayOnly);
	
	/**
	 * Same as the index form above, but it locates the image by name; both forms take displayOnly.
	 */
	public void addImageToView(String imageName, boolean displayOnly);

	public void printCDImages(LinkedList<CDecodedImage> selectedImgs, 
			boolean saveDecodedImage, String printer);

	public void saveModifiedImages();

	public LinkedList<CDecodedImage> getOpenImages(boolean b);

	public boolean moveImage(Component imagebrowser, ArrayList<CDecodedImage> list);

	public CDicomAe getPrinterAE(Component root);

	public CDicomAe getStorageAE(Component root);

	public boolean sendEmail();

	public boolean isDidapiAvailable();

	public void expandCollapseOverview();

	/**
	 * Reprocesses from two file-name strings with a short ratio, and reports an int result rather
	 * than a boolean.
	 */
	public int applyImageReprocessing(String bfile, String pfile, short ratio);

	public LinkedList<ImageParam> getParamsFromDidapi();

	/**
	 * The imaging-plan methods pair a Frame or Component owner with CImagingPlan values. Request
	 * and insert return a plan, update takes both the old and the new plan, and selectImagingPlans
	 * returns every plan that matches an ImagingPlan description.
	 */
	public CImagingPlan requestTemplate(Frame imagingView, Component owner);

	public CImagingPlan insertImagingPlan(Frame parent, CImagingPlan cimgplan);

	public CImagingPlan updateImagingPlan(Frame parent, CImagingPlan old, CImagingPlan cimgplan);

	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan pDescription);

	public ArrayList<CStudy> getStudies();

	public void viewStudyForImagingPlan(Component parent, CImagingPlan ctemplate);

	public void viewStudy(CStudy cstudy);

	/**
	 * Accepts any AbstractList, so both an ArrayList and a LinkedList of CDecodedImage can be
	 * passed without first copying into another list type.
	 */
	public void exportImages(AbstractList<CDecodedImage> imagesToExport, boolean nonSelected);

	public List<CImage> onCaptureViso();

	public ImgContext getImageContext();

	public boolean isImageOpen(CDecodedImage newImage);

	/**
	 * Takes an import path, a flag for using the current context and an int service id, and
	 * reports the outcome as a boolean.
	 */
	public boolean importImageService(String importPath, boolean useThisContext, int serviceID);

	public void addOverviewPanel(JPanel panelToAdd);
}
