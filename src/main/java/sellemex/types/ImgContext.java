/*
 * Keeps one patient's decoded images in separate lists chosen by the image type code in each
 * ImageInfo, plus a list of CStudy entries. Each study is mirrored by a mock image of type 9999 in
 * the study list. addImage routes an image to its list, builds any missing thumbnails and
 * registers it in the patient's image table and ImageInfo list; removeImage and removeStudy undo
 * both sides. Selection, thumbnail reset and sorting walk one fixed array of lists, while counting
 * and removal walk a second array that adds binary and ortho images but leaves out study entries.
 * Adds set a dirty flag that callers read with isDirty and clear with setClean.
 */
package sellemex.types;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import sellemex.melmetra.StudyImage;

import solmetra.types.CPatient;

/**
 * Serves as a structure for all (decoded) images
 * of any type related to a patient.
 * IMPORTANT: all images of this context MUST relate to one person!
 */
public abstract class ImgContext {

	/**
	 * Every image added here is also registered in this patient, so the patient and this context
	 * stay in step only when changes go through this class.
	 */
	protected CPatient m_CPatient;

	/**
	 * Starting capacities only; the intra-oral and photo lists start larger, and every list grows
	 * past these as needed.
	 */
	private final int m_InitialCapacity = 20;
	private final int m_InitialCapacityIntra = 100;

	/**
	 * addImage fills these lists by type code: 1 goes to pan, 2 to ceph, 3 to intra, 4 to photo,
	 * and 5 with subtype 2 to CBCT. addImage has no branch for the other list; it is reached
	 * through getImages(7), which hands out the list itself.
	 */
	private final ArrayList<CDecodedImage> m_ListPanImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCephImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListIntraImages = new ArrayList<>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListPhotoImages = new ArrayList<>(m_InitialCapacityIntra);
	private final ArrayList<CDecodedImage> m_ListOtherImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListCBCTImages = new ArrayList<>(m_InitialCapacity);
	
	/**
	 * Binary takes type 9, ortho type 12, volume types 8 and 5 without subtype 2, and study takes
	 * the type 9999 mock entries. Deactivated images sit outside both iteration arrays and are
	 * reached only through their own methods.
	 */
	private final ArrayList<CDecodedImage> m_ListBinaryImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListOrthoImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListVolumeImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListStudyImages = new ArrayList<>(m_InitialCapacity);
	private final ArrayList<CDecodedImage> m_ListDeactivatedImages = new ArrayList<>(m_InitialCapacity);


	// list of all available studies with a mock entry added to the viewer list for
	// each of these studies:
	protected ArrayList<CStudy> m_CStudies;

	/**
	 * Set by addImage, addCStudy and setCStudies; the remove methods leave it unchanged, and only
	 * setClean clears it.
	 */
	protected boolean m_bIsDirty = false;
	/**
	 * Never set in this class, so imagesLoaded reports false unless a subclass writes the
	 * protected field.
	 */
	protected boolean m_bImagesLoaded = false;

	/**
	 * Handed to CDecodedImageComparator on each sortData: modes 0 and 1 compare image date and
	 * time, any other mode compares updated date and time; 0 and 2 sort ascending, the rest
	 * descending.
	 */
	protected int m_SortMode = 0;

	/**
	 * used for all image lists iteration, do not add here elements that should not
	 * be part of the image contents of this context
	 */
	private final ArrayList[] m_ImageLists = { m_ListPanImages, m_ListCephImages, m_ListIntraImages, m_ListPhotoImages,
			m_ListOtherImages, m_ListCBCTImages, m_ListVolumeImages, m_ListStudyImages };

	/**
	 * used for all image lists iteration, add here all image lists that will store
	 * image elements
	 */
	private final ArrayList[] m_ImageListsAll = { m_ListPanImages, m_ListCephImages, m_ListIntraImages,
			m_ListPhotoImages, m_ListOtherImages, m_ListCBCTImages, m_ListBinaryImages, m_ListOrthoImages,
			m_ListVolumeImages };

	/**
	 * A context is created from a patient instance: it only reference some image
	 * data related to this patient.
	 * 
	 * @param patient
	 */
	protected ImgContext(CPatient patient) {
		// Only stores the reference; the image lists start empty and m_CStudies stays null until a
		// study is added or set.
		m_CPatient = patient;
	}

	public CPatient getPatient() {
		return m_CPatient;
	}

	public int getPatientID() {
		return m_CPatient.getPersonID();
	}

	protected String getName() {
		return m_CPatient.getName(0);
	}
	
	public void setSortMode(int mode){
		this.m_SortMode=mode;
	}

	public boolean isDirty() {
		return m_bIsDirty;
	}

	public void setClean() {
		m_bIsDirty = false;
	}

	public boolean imagesLoaded() {
		return m_bImagesLoaded;
	}

	/**
	 * Returns the list of selected images.
	 */
	public LinkedList<CImage> getImageSelection() {

		// Result holds the wrapped CImage objects in the order pan, ceph, intra, photo, other,
		// CBCT, volume, study; binary, ortho and deactivated images never appear.
		LinkedList<CImage> selection = new LinkedList<>();

		updateSelection(m_ListPanImages, selection);
		updateSelection(m_ListCephImages, selection);
		updateSelection(m_ListIntraImages, selection);
		updateSelection(m_ListPhotoImages, selection);
		updateSelection(m_ListOtherImages, selection);
		updateSelection(m_ListCBCTImages, selection);
		updateSelection(m_ListVolumeImages, selection);
		updateSelection(m_ListStudyImages, selection);

		return selection;
	}

	/**
	 * Updates the given selection collection with selected images, if available.
	 * 
	 * @param images
	 */
	private void updateSelection(ArrayList<CDecodedImage> images, LinkedList<CImage> selection) {
		if (images == null) {
			return;
		}

		int size = images.size();

		// Only the CImage of each selected entry is added, in list order; unlike getSelectedImages
		// there is no null check on entries.
		for (int n = 0; n < size; ++n) {
			CDecodedImage cdimage = images.get(n);
			if (cdimage.isSelected()) {
				selection.add(cdimage.getCImage());
			}
		}
	}

	/**
	 * Sets the image to be selected by its imageID.
	 * 
	 * @param imageID
	 * @return True if image was found and selected.
	 */
	public boolean setImageSelected(int imageID) {
		boolean selected = false;

		// Deselecting first makes this a single selection: afterwards at most one image is
		// selected, and none if the ID is not found.
		deselectAll();

		// The loops stop at the first match, so an ID held in two lists selects only the entry in
		// the earlier list. Binary and ortho images can't be selected here because they are not in
		// m_ImageLists.
		for (int n = 0; n < m_ImageLists.length && !selected; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			for (int i = 0, size = images.size(); i < size && !selected; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage.getImageID() == imageID) {
					cdimage.setSelected(true);
					selected = true;
				}
			}
		}

		return selected;
	}

	public int getImageCount() {
		// Counts binary and ortho images but not study entries or deactivated images; for example,
		// 3 pans, 2 intras and 1 study entry give 5.
		int count = 0;

		for (int n = 0; n < m_ImageListsAll.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageListsAll[n];
			int size = images.size();
			count += size;
		}

		return count;
	}

	/**
	 * @param imageID
	 * @return True when image was found and removed
	 */
	public boolean removeImage(int imageID) {
		boolean removed = false;

		// Every list is searched, and within a list the inner loop keeps the last entry whose ID
		// matches, so only that one entry is removed per list. Study entries are not searched
		// here; removeStudy handles them.
		for (int n = 0; n < m_ImageListsAll.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageListsAll[n];
			CDecodedImage cdimageToBeRemoved = null;
			for (int i = 0, size = images.size(); i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage.getImageID() == imageID) {
					cdimageToBeRemoved = cdimage;
				}
			}
			if (cdimageToBeRemoved != null) {
				images.remove(cdimageToBeRemoved);
				removed = true;

				// also remove from the patient:
				m_CPatient.removeCDecodedImage(imageID);
				LinkedList<?> rimages = m_CPatient.getImageList();
				rimages.remove(cdimageToBeRemoved.getImageInfo());
			}
		}
		return removed;
	}
	
	
	public boolean removeStudy(int studyID){
		// If several CStudy entries share the ID, the last one wins for both the object and its
		// index.
		int index=-1;
		CStudy studyToBeRemoved=null;
		if(m_CStudies!=null){
    		int size=m_CStudies.size();
	    	int n=0;
	    	while(n<size){
	    		CStudy cstudy=(CStudy)(m_CStudies.get(n));
	    		if(cstudy.getStudy().getStudyID()==studyID){
	    			studyToBeRemoved=cstudy;
	    			index=n;
	    		}
	    		n++;
	    	}
    	}
		
		//Remove the reference study from  the image
		if(studyToBeRemoved!=null){
			RxLogWriter.LOG.debug("ImgContext:removeStudy:remove reference to study:" + studyToBeRemoved.getStudyID());
			Hashtable<Integer, CDecodedImage> images = (Hashtable<Integer, CDecodedImage>) m_CPatient.getCDImageHashtableCopy();
			for (CDecodedImage cdimage : images.values()) {
				if (cdimage.getCStudyImages() != null) {
					for (CStudyImage csi : cdimage.getCStudyImages()) {
						if (csi.getStudyImage().getStudyID() == studyID) {
							RxLogWriter.LOG.debug("ImgContext:removeStudy:removed reference to study:" + cdimage.getImageID());
							cdimage.removeFromStudy(studyID);
						}
					}
				}
			}
		}
		
		// The study's mock image carries the negated study ID, so study 42 is matched by image ID
		// -42. This step runs even when no CStudy entry matched. Removal waits until after the
		// loop, so the list isn't changed while the for-each is running.
		CDecodedImage imageToBeRemoved = null;
		for (CDecodedImage cdi : m_ListStudyImages) {
			if (cdi.getImageID() != -studyID) {
				continue;
			}
			m_CPatient.removeCDecodedImage(cdi.getImageID());
			LinkedList<?> images = m_CPatient.getImageList();
			images.remove(cdi.getImageInfo());
			imageToBeRemoved = cdi;
			break;
		}
		if (imageToBeRemoved != null) {
			RxLogWriter.LOG.debug("ImgContext:removeStudy:remove study thumbnail:" + imageToBeRemoved.getImageID());
			m_ListStudyImages.remove(imageToBeRemoved);
		}
		// Returns true only if the CStudy entry itself was removed; removing only the mock
		// thumbnail still returns false.
		if (index >= 0) {
			return m_CStudies.remove(index)!=null;
		}
		return false;
		
	}

	/**
	 * Returns the list of selected images.
	 */
	public LinkedList<CDecodedImage> getSelectedImages() {
		// Unlike updateSelection, null entries are skipped, and the CDecodedImage objects
		// themselves are returned in m_ImageLists order.
		LinkedList<CDecodedImage> selectedImages = new LinkedList<>();
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			for (int i = 0, size = images.size(); i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				if (cdimage != null) {
					if (cdimage.isSelected()) {
						selectedImages.add(cdimage);
					}
				}
			}
		}
		return selectedImages;
	}

	/**
	 * Tell the thumbnailer for all images to reset an icon view.
	 * 
	 * @param deselect
	 *            Set to true if thumbnail should be deselected.
	 */
	public void resetThumbnails(boolean deselect) {
		// With deselect false, no image state changes; addImage makes this call with false when a
		// list gets its first entry.
		for (int n = 0, len = m_ImageLists.length; n < len; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			resetThumbnails(images, deselect);
		}
	}

	/**
	 * Deselect all images related to a set of thumbnails
	 * 
	 * @param images
	 */
	private void resetThumbnails(ArrayList<CDecodedImage> images, boolean deselect) {
		if (images == null) {
			return;
		}

		int size = images.size();
		for (int n = 0; n < size; ++n) {
			CDecodedImage cdimage = images.get(n);
			if(deselect){
				cdimage.setSelected(false);
			}
		}
	}

	public void deselectAll() {
		// Binary, ortho and deactivated images keep their selection state because they are not in
		// m_ImageLists.
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			int size = images.size();
			for (int i = 0; i < size; ++i) {
				CDecodedImage cdimage = images.get(i);
				cdimage.setSelected(false);
			}
		}
	}

	/**
	 * Adds a study to the collection of CStudy entries.
	 * 
	 * @param cstudy
	 */
	public void addCStudy(CStudy cstudy) {
		// A study whose ID is already present is ignored, leaving the dirty flag and all lists as
		// they were. The study list is created lazily on the first add.
		int id = cstudy.getStudy().getStudyID();
		CStudy cs = getCStudy(id);
		if (cs != null) {
			return;
		}
		if (m_CStudies == null) {
			m_CStudies = new ArrayList<>(m_InitialCapacity);
		}
		m_CStudies.add(cstudy);
		m_bIsDirty = true;

		// Sorting runs before the mock image is added, so the new study entry is appended at the
		// end of the study list until the next sortData.
		sortData();
		// also add a mock CDecodedImage in order to create a study viewer entry:
		CDecodedImage cdi = createMockCDecodedImageFromStudy(cstudy);
		cdi.setImageSortType(0);
		// The thumbnail comment joins the template description and the study comment with a space,
		// e.g. "Implant" and "left" give "Implant left". Either one alone is used as it is, and
		// when both are null, attribute 2 is left untouched.
		String scom = null;
		//TEMPLATE TEXT
		String tem = cstudy.getCTemplate().getTemplate().getDescription();
		if (tem != null) {
			scom=tem;
		}
		//STUDY COMMENT TEXT
		String com = cstudy.getStudy().getStudyComment();
		if (com != null) {
			if(scom!=null){
				scom=scom + " " + com;
			}else{
				scom=com;
			}
		}
		if(scom!=null){
			// set the thumbnail comment (attribute 2)
			cdi.getCImage().replaceAttribute(2, scom);
		}
		
		cdi.getImageInfo().setToothMask(ImageTools.getStudySelectionMask(cstudy, this));
		
		// The mock image's type is 9999, so addImage stores it in the study list, builds its
		// thumbnail and registers it with the patient under the negative ID.
		addImage(cdi);
	}

	/**
	 * Creates a mock CDecodedImage containing only few data except the
	 * study-ID...
	 * 
	 * @param study
	 */
	protected static CDecodedImage createMockCDecodedImageFromStudy(CStudy study) {
		ImageInfo ii = new ImageInfo();
		// The negation is what removeStudy uses to find this entry again; it keeps mock IDs apart
		// from real image IDs as long as those are positive.
		ii.setImageID(-study.getStudyID());
		ii.setImageDate(study.getStudy().getStudyDate());
		ii.setImageTime(study.getStudy().getStudyTime());
		ii.setImageType(9999); // special type for study entries
		// Only the ImageInfo and the linked study are filled in; the other CImage arguments are
		// null.
		CImage cimage = new CImage(ii, null, null);
		CDecodedImage cdi = new CDecodedImage(cimage);
		cdi.setThumbnailLinkedStudy(study);
		return cdi;
	}

	protected void setCStudies(ArrayList<CStudy> cstudies) {
		// When setting 2600 is 1, each study is locked if its age in whole hours reaches setting
		// 2601. For example, with a timeout of 48, a study 47.9 hours old counts as 47 through
		// integer division and stays unlocked, while one 48 hours old is locked. With the default
		// of 0, any non-negative difference locks the study.
		int lockPlanningday = RxSettings.getGN(2600, 0);
		if (lockPlanningday == 1) {
			for (CStudy study : cstudies) {
				// get the timeout value
				int imageLockTimeout = RxSettings.getGN(2601, 0);
				long imageTime = RxTimeTools.dateTimeToLong(study.getStudy().getStudyDate(),
						study.getStudy().getStudyTime());
				long curTime = RxTimeTools.getDateTime();
				long diffInSecs = RxTimeTools.getDiffInSeconds(curTime, imageTime, false);
				long diffInHours = diffInSecs / 3600;
				if (diffInHours >= imageLockTimeout) {
					study.setIsLocked(true);
				} else {
					study.setIsLocked(false);
				}
			}
		}

		// The given list is kept by reference, not copied. Unlike addCStudy, nothing is sorted and
		// no mock entries are created; existing study entries in m_ListStudyImages are left as
		// they are.
		m_CStudies = cstudies;

		m_bIsDirty = true;
	}

	/**
	 * Adds the given image to the given list.
	 * 
	 * @param cdimage
	 * @param list
	 */
	private void addImage(CDecodedImage cdimage, ArrayList<CDecodedImage> list) {
		// The size is read before the add, so the reset runs only for a list's first entry. This
		// overload does no type routing, thumbnail creation or patient registration.
		int size = list.size();
		list.add(cdimage);
		if (size == 0) {
			resetThumbnails(false);
		}
		m_bIsDirty = true;
	}

	/**
	 * Adds a CDecodedImage without an imaging proxy.
	 * 
	 * @param cdimage
	 */
	public void addImage(CDecodedImage cdimage) {
		// The null proxy is passed on to ImageTools for thumbnail generation.
		IImagingProxy imagingProxy = null;
		this.addImage(cdimage, imagingProxy);
	}

	public void addImage(CDecodedImage cdimage, IImagingProxy imagingProxy) {

		int nImageType = cdimage.getImageInfo().getImageType();

		// Order matters: the type 5 subtype 2 test comes before the plain type 5 test, so CBCT
		// images reach the CBCT list and other type 5 images the volume list. A type matching no
		// branch, e.g. 7, is stored in no list but still gets thumbnails and is registered with
		// the patient.
		if (nImageType == 1) {
			addImage(cdimage, m_ListPanImages);
		} else if (nImageType == 5 && cdimage.getImageInfo().getImageSubType() == 2) {
			addImage(cdimage, m_ListCBCTImages);
		} else if (nImageType == 2) {
			addImage(cdimage, m_ListCephImages);
		} else if (nImageType == 3) {
			addImage(cdimage, m_ListIntraImages);
		} else if (nImageType == 4) {
			addImage(cdimage, m_ListPhotoImages);
		} else if (nImageType == 9) {
			addImage(cdimage, m_ListBinaryImages);
		} else if (nImageType == 12) {
			addImage(cdimage, m_ListOrthoImages);
		} else if (nImageType == 5) {
			addImage(cdimage, m_ListVolumeImages);
		} else if (nImageType == 8) {
			addImage(cdimage, m_ListVolumeImages);
		} else if (nImageType == 9999) {
			addImage(cdimage, m_ListStudyImages);
		}

		// Thumbnails are built only when missing, using the proxy, the linked study (set for mock
		// study entries) and a copy of the patient's image table.
		if (cdimage.getImageThumbnail() == null) {
			ImageTools.generateImageThumbnail(imagingProxy, cdimage, cdimage.getThumbnailLinkedStudy(),
					(Hashtable) m_CPatient.getCDImageHashtableCopy());
		}
		if (cdimage.getImageThumbnailFx() == null) {
			ImageTools.createFxThumbImage(cdimage);
		}

		// register with the patient:
		m_CPatient.addCDecodedImage(cdimage.getImageID(), cdimage);

		LinkedList<ImageInfo> imageInfoList = (LinkedList<ImageInfo>) m_CPatient.getImageList();
		// Locking the patient's own list coordinates with other code that synchronizes on it. The
		// ID check keeps that list free of duplicate IDs, whereas this context's lists accept the
		// same image again.
		synchronized (imageInfoList) {
			boolean inList = imageInfoList.parallelStream().anyMatch(x -> x.getImageID() == cdimage.getImageInfo().getImageID());
			if(inList){
				RxLogWriter.LOG.debug("cdimage="+cdimage.getImageID()+" already in list, skipped");
			}else{
				imageInfoList.add(cdimage.getImageInfo());
			}
		}
	}

	public void addDeactivatedImage(CDecodedImage cdimage) {
		// Uses the plain list add, so deactivated images get no thumbnails or patient registration
		// and take no part in counting, selection or sorting.
		addImage(cdimage, m_ListDeactivatedImages);
	}

	public void addImageStack(CDecodedImage cdimage) {
		addImageStack(cdimage, null);
	}

	/**
	 * Adds the stacked images of the given CDecodedImage to the pan or CBCT list
	 * and creates the thumbnail of the stack.
	 * 
	 * @param cdimage
	 */
	public void addImageStack(CDecodedImage cdimage, IImagingProxy imagingProxy) {

		// Only CBCT parents (type 5, subtype 2) and pan parents (type 1) are accepted. The parent
		// itself is never put in a list; only its stacked children are.
		int nImageType = cdimage.getImageInfo().getImageType();

		ArrayList<CDecodedImage> stackedImages = cdimage.getStackedImages();
		ArrayList<CDecodedImage> imageList=null;
		if (stackedImages != null && !stackedImages.isEmpty()) {

			// next we add to the regular image list of the given type:
			if (nImageType == 5
					&& cdimage.getImageInfo().getImageSubType() == 2) {
				imageList = m_ListCBCTImages;
			} else if (nImageType == 1) {
				imageList = m_ListPanImages;
			} else {
				RxLogWriter.LOG
						.info("Tried to add image(s) as stack (type:" 
								+ nImageType
								+ ") while stacked list size was " + stackedImages.size());
				return;
			}

			// Children go straight into the list, without their own thumbnails or patient
			// registration.
			for (CDecodedImage cdim : stackedImages) {
				addImage(cdim,imageList);
			}

			// create the visual representation of the stack (as icon):
			if (cdimage.getImageThumbnailFx() == null) {
				ImageTools.generateImageThumbnail(imagingProxy,cdimage, cdimage.getThumbnailLinkedStudy(),
						(Hashtable) m_CPatient.getCDImageHashtableCopy());

				// register with the patient:
				m_CPatient.addCDecodedImage(cdimage.getImageID(), cdimage);
			}
		} else {
			RxLogWriter.LOG
					.info("Tried to add image(s) as stack (type:" 
							+ nImageType
							+ ") while stacked list size was " + ((stackedImages == null) ? "null" : stackedImages.size()));
		}
	}

	public void addImages(AbstractList<CDecodedImage> cdimages) {
		addImages(cdimages, null);
	}

	public void addImages(AbstractList<CDecodedImage> cdimages, IImagingProxy imagingProxy) {
		// A null list is ignored and null elements are skipped; each element is routed separately
		// by addImage.
		if (cdimages == null) {
			return;
		}
		for (CDecodedImage cdimage : cdimages) {
			if(cdimage!=null){
				addImage(cdimage, imagingProxy);
			}
		}
	}

	/**
	 * @param nImageType
	 * @return List of images of given type. Note that this list is presented by
	 *         reference, so that it can be manipulated.
	 */
	public ArrayList<CDecodedImage> getImages(int nImageType) {

		// The live list is returned, so a caller's changes alter this context. Type 5 gives the
		// CBCT list, while volume images are reached through 8 or 99. Deactivated images can't be
		// reached by type, and an unknown code gives null.
		ArrayList<CDecodedImage> list = null;
		if (nImageType == 1) {
			list = m_ListPanImages;
		} else if (nImageType == 2) {
			list = m_ListCephImages;
		} else if (nImageType == 3) {
			list = m_ListIntraImages;
		} else if (nImageType == 4) {
			list = m_ListPhotoImages;
		} else if (nImageType == 7) {
			list = m_ListOtherImages;
		}else if (nImageType == 5) {
			list = m_ListCBCTImages;
		}
		 else if (nImageType == 9) {
			 list = m_ListBinaryImages;
		 } 
		 else if (nImageType == 12) {
			 list = m_ListOrthoImages;
		  } else if (nImageType == 9999) {
	             list = m_ListStudyImages;
	      } else if (nImageType == 99) {
				list = m_ListVolumeImages;
		 } else if (nImageType == 8) {
			list = m_ListVolumeImages;
		 }
		return list;
	}

	/**
	 * @return Returns a list of ALL images within this context.
	 */
	public ArrayList<CDecodedImage> getImages() {
		// A new list holding the same references; it includes binary and ortho images but not
		// study entries or deactivated images.
		ArrayList<CDecodedImage> list = new ArrayList<>();
		list.addAll(m_ListPanImages);
		list.addAll(m_ListCephImages);
		list.addAll(m_ListIntraImages);
		list.addAll(m_ListPhotoImages);
		list.addAll(m_ListOtherImages);
		list.addAll(m_ListCBCTImages);
		list.addAll(m_ListVolumeImages);
		list.addAll(m_ListBinaryImages);
		list.addAll(m_ListOrthoImages);
		return list;
	}

	public ArrayList<CDecodedImage> get2DImages() {
		// Includes CBCT and study entries but leaves out volume, binary and ortho images.
		ArrayList<CDecodedImage> list = new ArrayList<>();
		list.addAll(m_ListPanImages);
		list.addAll(m_ListCephImages);
		list.addAll(m_ListIntraImages);
		list.addAll(m_ListPhotoImages);
		list.addAll(m_ListOtherImages);
		list.addAll(m_ListCBCTImages);
		list.addAll(m_ListStudyImages);
		return list;
	}
	
	public ArrayList<CDecodedImage> getDeactivatedImags() {
		// Returns a copy, so clearing or editing it leaves the deactivated list unchanged.
		ArrayList<CDecodedImage> list = new ArrayList<>();
		list.addAll(m_ListDeactivatedImages);
		return list;
	}

	/**
	 * @return List of all studies of this image context's patient.
	 */
	public ArrayList<CStudy> getCStudies() {
		// Creates the list lazily and returns it live, so addCStudy and removeStudy then work on
		// the caller's list.
		if (m_CStudies == null) {
			m_CStudies = new ArrayList<>();
		}
		return m_CStudies;
	}

	/**
	 * Returns the study by it's unique study ID reference.
	 * 
	 * @param studyID
	 * @return The study where ID matched, if found. Otherwise null.
	 */
	public CStudy getCStudy(int studyID) {
		if (m_CStudies == null) {
			return null;
		}

		CStudy cstudy = null;
		// The first study with a matching ID is returned.
		for (int n = 0, size = m_CStudies.size(); n < size; ++n) {
			cstudy = (CStudy) m_CStudies.get(n);
			if (cstudy.getStudy().getStudyID() == studyID) {
				return cstudy;
			}
		}
		return null;
	}

	/**
	 * Seek for CDecodedImage type by its imageID, and returns it, if found.
	 * 
	 * @param imageType
	 * @param imageID
	 * @return The image instance being searched for. Returns null if not found.
	 */
	public CDecodedImage findImage(int imageType, int imageID) {
		// imageType only picks the list through getImages; entries in that list are not checked
		// for type, and an unknown type returns null.
		ArrayList<CDecodedImage> list = getImages(imageType);
		if (list == null) {
			return null;
		}
		for (CDecodedImage cdimage : list) {
			if (cdimage.getImageID() == imageID) {
				return cdimage;
			}
		}
		return null;
	}

	public CDecodedImage findImage(int imageID) {
		// Lists are searched in the order intra, other, pan, ceph, photo, CBCT, binary, ortho,
		// volume, and the first match wins. Study entries are not searched.
		CDecodedImage cdimage = findImage(3, imageID);
		if (cdimage == null) {
			cdimage = findImage(7, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(1, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(2, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(4, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(5, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(9, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(12, imageID);
		}
		if (cdimage == null) {
			cdimage = findImage(8, imageID);
		}
		return cdimage;
	}

	public ArrayList<CDecodedImage> findSmartpanStack(String smartpanUID) {
		ArrayList<CDecodedImage> panImages = getImages(1);
		
		if(panImages==null) return null;
		
		if(smartpanUID==null) return null;
		
		// Pan images are grouped by stack UID via ImageTools, with "notStacked" as the last
		// argument. An unknown UID gives null; otherwise each member is looked up with findImage,
		// and members not found are dropped, so the result can be shorter than the stack.
		LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage(panImages);
		HashMap<String, ArrayList<CImage>> stacksPerUID = ImageTools.groupStackImages(cimages, "notStacked");
		ArrayList<CImage> stack = stacksPerUID.get(smartpanUID);
		
		ArrayList<CDecodedImage> cdStack=null;
		if(stack!=null){
			cdStack=new ArrayList<CDecodedImage>();
			CDecodedImage cdimage=null;
			for(CImage cimage: stack){
				cdimage = findImage(cimage.getImageID());
				if(cdimage!=null){
					cdStack.add(cdimage);
				}
			}
		}
		
		return cdStack;
	}
	
	/**
	 * Checks all image types available in this context, if they are linked to a
	 * study.
	 */
	public void addImagesToStudies() {
		// Links each study's study images to images held here. Images added later stay unlinked
		// until this runs again.
		if (m_CStudies == null) {
			return;
		}

		CStudy cstudy = null;

		for (int n = 0, size = m_CStudies.size(); n < size; ++n) {
			cstudy = (CStudy) m_CStudies.get(n);
			attachStudyImages(cstudy);
		}
	}

	/**
	 * Helper method to find CTemplate image IDs by cross-referencing in existing
	 * images contents.
	 * 
	 * @param cstudy
	 */
	protected void attachStudyImages(CStudy cstudy) {
		CTemplate ctemplate = cstudy.getCTemplate();

		LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();

		if (ctemplateImages == null) {
			return;
		}

		for (CTemplateImage ctimage : ctemplateImages) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			for (CStudyImage csimage : cstudyImages) {

				StudyImage simage = csimage.getStudyImage();

				// pick the appropriate entry among images contained by this object:
				int id = simage.getImageID();

				// The template's image type picks the list to search. An intra image (type 3) that
				// isn't found is looked up again in the other list (type 7). When nothing matches,
				// the study image keeps whatever link it had.
				int type = ctimage.getImageType(); // use template-referenced type as default
				CDecodedImage cdimage = null;

				// reference image in this context:
				cdimage = findImage(type, id);

				if (cdimage == null) { // happens when trying to find intra-oral image which is stored with other
					if (type == 3) {
						cdimage = findImage(7, id);
					}
				}

				if (cdimage != null) {
					csimage.setCDecodedImage(cdimage);
				}
			}
		}
	}

	/**
	 * Sorts all images and study entries according to their chosen sort type.
	 */
	public void sortData() {

		boolean bSortAsc;

		// Each list in m_ImageLists is sorted with a fresh comparator; binary, ortho and
		// deactivated lists keep insertion order.
		for (int n = 0; n < m_ImageLists.length; ++n) {
			ArrayList<CDecodedImage> images = m_ImageLists[n];
			if (images != null) {
				if (images.size() > 0) {
					Collections.sort(images, new CDecodedImageComparator(m_SortMode));
				}
			}
		}

		if (m_CStudies != null)
			if (m_CStudies.size() > 0) {
				// Studies always sort newest first, whatever the sort mode.
				bSortAsc = false;//descending order (recent first)
				Collections.sort(m_CStudies, new CStudyComparator(bSortAsc));
			}
	}

	/**
	 * A comparator class for comparing image entries for sorting.
	 */
	@SuppressWarnings("rawtypes")
	private class CDecodedImageComparator implements Comparator {

		protected boolean m_bSortAsc; // ascending order if true
		protected int m_Mode;


		public CDecodedImageComparator(int mode) {
			// modes 0 and 2 sort ascending
			m_bSortAsc = mode==0 || mode==2;
			m_Mode=mode;
		}
		
		/**
		 * Note the ascending sorting order here is done by date and time. For
		 * flexibility, several sorting criteria are possible.
		 * 
		 * @param o1
		 * @param o2
		 */
		public int compare(Object o1, Object o2) {
			// Anything that isn't a CDecodedImage compares as equal.
			if (!(o1 instanceof CDecodedImage) || !(o2 instanceof CDecodedImage)) {
				return 0;
			}

			CDecodedImage cdimage1 = (CDecodedImage) o1;
			CDecodedImage cdimage2 = (CDecodedImage) o2;

			ImageInfo i1 = cdimage1.getImageInfo();
			ImageInfo i2 = cdimage2.getImageInfo();

			// image type determines mainly the order:
			if (i1.getImageType() == i2.getImageType()) {
				int date1,date2;
				int time1,time2;
				if(m_Mode==0 || m_Mode==1){//sorted by image date
					date1 = cdimage1.getImageInfo().getImageDate();
					date2 = cdimage2.getImageInfo().getImageDate();
                }else{//sorted by updated date
					date1 = cdimage1.getCImage().getUpdatedDate();
					date2 = cdimage2.getCImage().getUpdatedDate();
				}
				int result = (date1 - date2);
				if (result == 0) { // days are identical, now we sort by time
					if(m_Mode==0 || m_Mode==1){//sorted by image time
						time1 = cdimage1.getImageInfo().getImageTime();
						time2 = cdimage2.getImageInfo().getImageTime();
                       }else{//sorted by updated time
						time1 = cdimage1.getCImage().getUpdatedTime();
						time2 = cdimage2.getCImage().getUpdatedTime();
					}
					result = (time1 - time2);
				}

				// in case the order is opposite to ascending, we change sign here of the result:
				if (!m_bSortAsc) {
					result = -result;
				}
				return result;
			} else { // order must be done by image types:
				return i1.getImageType() - i2.getImageType();
			}
		}
	}

	/**
	 * A comparator class for comparing study entries only.
	 */
	@SuppressWarnings("unchecked")
	private class CStudyComparator implements Comparator {

		protected boolean m_bSortAsc;

		public CStudyComparator(boolean bSortAsc) {
			m_bSortAsc = bSortAsc;
		}

		@Override
		public int compare(Object o1, Object o2) {

			if (!(o1 instanceof CStudy) || !(o2 instanceof CStudy)) {
				return 0;
			}

			Study study1 = ((CStudy) o1).getStudy();
			Study study2 = ((CStudy) o2).getStudy();

			// The date difference decides, then the time difference; with bSortAsc false the sign
			// is flipped, so the later study comes first.
			int result = (study1.getStudyDate() - study2.getStudyDate());
			if (result == 0) // days are identical, now we sort by time
			{
				result = (study1.getStudyTime() - study2.getStudyTime());
			}

			// in case the order is opposite to ascending, we change sign here of the result:
			if (!m_bSortAsc) {
				result = -result;
			}
			return result;
		}
	}

	public void clearDeactivatedImages() {
		// Clears only this list; the patient's registrations are untouched.
		m_ListDeactivatedImages.clear();
	}

	public void removeDeactivateImage(int imageID) {
		// Matches on the wrapped CImage's ID and removes every entry with that ID, duplicates
		// included.
		List<CDecodedImage> items = m_ListDeactivatedImages.stream().filter(x -> x.getCImage().getImageID() == imageID).collect(Collectors.toList());
		if (m_ListDeactivatedImages != null && items != null) {
			m_ListDeactivatedImages.removeAll(items);
		}
	}
}
