/*
 * In-memory store of the standalone viewer: the patients, images, thumbnails, image-specific
 * binary files, implants, overlays, library items and local settings that the three proxy
 * adapters serve in place of a server. Images and patients are kept per import slot: nextPatient
 * opens a new slot that the following imports fill, the image queries see only the current slot,
 * and rollBackNextPatient drops a slot whose import was cancelled.
 */
package telravex.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

import ralradex.tools.RxLogWriter;
import ralradex.melmetra.LocalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeveLib;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.TransferImage;
import sellemex.melmetra.AbutmentLib;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Implant;
import sellemex.melmetra.ImplantLib;
import sellemex.melmetra.Overlay;
import sellemex.melmetra.SurfaceOverlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Person;

/**
 * Data model behind the viewer's proxy adapters. All methods are synchronized, since imports run
 * on loader threads while the modules read on the event threads.
 */
public class ViewerData
{
	/** Image attribute type that holds the file path of an image. */
	private static final int ATTRIB_FILE_PATH = 1;

	/** Stored images by image id, in insertion order. */
	private final LinkedHashMap<Integer,CImage> m_Images = new LinkedHashMap<Integer,CImage>();
	/** Import slot of each stored image, by image id. */
	private final HashMap<Integer,Integer> m_ImageSlots = new HashMap<Integer,Integer>();
	/** Inserted patients in insertion order, and the slot each was inserted in. */
	private final LinkedList<CPatient> m_Patients = new LinkedList<CPatient>();
	private final HashMap<Integer,Integer> m_PatientSlots = new HashMap<Integer,Integer>();
	/** Thumbnails as JPEG bytes, by image id. */
	private final HashMap<Integer,byte[]> m_Thumbnails = new HashMap<Integer,byte[]>();
	/** Image-specific binary files, keyed by image id and attribute type. */
	private final HashMap<String,byte[]> m_BinaryFiles = new HashMap<String,byte[]>();

	private final LinkedList<Implant> m_Implants = new LinkedList<Implant>();
	private final LinkedList<Overlay> m_Overlays = new LinkedList<Overlay>();
	private final LinkedList<SurfaceOverlay> m_SurfaceOverlays = new LinkedList<SurfaceOverlay>();
	private final LinkedList<CImplantLib> m_LibraryImplants = new LinkedList<CImplantLib>();
	private final LinkedList<AbutmentLib> m_LibraryAbutments = new LinkedList<AbutmentLib>();
	private final LinkedList<CSleeveLib> m_LibrarySleeves = new LinkedList<CSleeveLib>();
	private final LinkedList<LocalSetting> m_LocalSettings = new LinkedList<LocalSetting>();

	private CUser m_CurrentUser = null;
	private CPatient m_SelectedPatient = null;

	/** Slot that imports currently fill, the highest slot handed out, and the slots left behind. */
	private int m_CurrentSlot = 0;
	private int m_LastSlot = 0;
	private final LinkedList<Integer> m_SlotHistory = new LinkedList<Integer>();

	/** Id counter shared by all stored objects, so every id is unique and above zero. */
	private int m_LastID = 0;

	private int nextID() {
		return ++m_LastID;
	}

	// ---------------------------------------------------------------- slots and patients

	/**
	 * Opens a new import slot; the images and patients inserted after this belong to it.
	 */
	public synchronized void nextPatient() {
		m_SlotHistory.push(m_CurrentSlot);
		m_CurrentSlot = ++m_LastSlot;
	}

	/**
	 * Drops the images and patients of the current slot and returns to the slot that was current
	 * before the last nextPatient. Does nothing when no slot was opened.
	 */
	public synchronized void rollBackNextPatient() {
		if (m_SlotHistory.isEmpty())
			return;
		Integer slot = m_CurrentSlot;
		for (Integer imageId : new ArrayList<Integer>(m_ImageSlots.keySet())) {
			if (slot.equals(m_ImageSlots.get(imageId)))
				removeImage(imageId);
		}
		m_Patients.removeIf(p -> slot.equals(m_PatientSlots.get(p.getPersonID())));
		m_PatientSlots.values().removeIf(slot::equals);
		m_CurrentSlot = m_SlotHistory.pop();
	}

	/**
	 * @return the patient inserted last in the current slot, or null when none was
	 */
	public synchronized CPatient getLastImportedPatient() {
		for (int i = m_Patients.size() - 1; i >= 0; i--) {
			CPatient p = m_Patients.get(i);
			if (m_PatientSlots.get(p.getPersonID()) == m_CurrentSlot)
				return p;
		}
		return null;
	}

	/**
	 * Stores the patient in the current slot under a new person id.
	 * @return the stored patient
	 */
	public synchronized CPatient insertCPatient(CPatient cpatient) {
		if (cpatient == null)
			return null;
		cpatient.getPerson().setPersonID(nextID());
		m_Patients.add(cpatient);
		m_PatientSlots.put(cpatient.getPersonID(), m_CurrentSlot);
		return cpatient;
	}

	/**
	 * Finds the persons of the stored patients that match the query; the person id, external id,
	 * first and last name of the query are compared where set.
	 */
	public synchronized LinkedList<Person> selectPerson(Person qperson) {
		LinkedList<Person> result = new LinkedList<Person>();
		for (CPatient p : m_Patients) {
			Person person = p.getPerson();
			if (qperson != null) {
				if (qperson.getPersonID() > 0 && qperson.getPersonID() != person.getPersonID())
					continue;
				if (!matches(qperson.getExternalID(), person.getExternalID())
						|| !matches(qperson.getFirstName(), person.getFirstName())
						|| !matches(qperson.getLastName(), person.getLastName()))
					continue;
			}
			result.add(new Person(person));
		}
		return result;
	}

	private static boolean matches(String query, String value) {
		return query == null || query.isEmpty() || query.equalsIgnoreCase(value);
	}

	public synchronized void setCurrentUser(CUser cuser) {
		m_CurrentUser = cuser;
	}

	public synchronized CUser getCurrentUser() {
		return m_CurrentUser;
	}

	public synchronized void setSelectedPatient(CPatient cpatient) {
		m_SelectedPatient = cpatient;
	}

	public synchronized CPatient getSelectedPatient() {
		return m_SelectedPatient;
	}

	// ---------------------------------------------------------------- images

	/**
	 * @return the infos of all images of the current slot
	 */
	public synchronized LinkedList<ImageInfo> getImageInfos() {
		return getImageInfos(null);
	}

	/**
	 * Lists the infos of the current slot's images that match the query: image id, type and
	 * subtype are compared where above zero. The patient id is not compared, since the viewer
	 * shows the images of one import at a time whatever patient record they came with.
	 */
	public synchronized LinkedList<ImageInfo> getImageInfos(ImageInfo query) {
		LinkedList<ImageInfo> result = new LinkedList<ImageInfo>();
		for (Map.Entry<Integer,CImage> e : m_Images.entrySet()) {
			if (m_ImageSlots.get(e.getKey()) != m_CurrentSlot)
				continue;
			ImageInfo ii = e.getValue().getImageInfo();
			if (query != null) {
				if (query.getImageID() > 0 && query.getImageID() != ii.getImageID())
					continue;
				if (query.getImageType() > 0 && query.getImageType() != ii.getImageType())
					continue;
				if (query.getImageSubType() > 0 && query.getImageSubType() != ii.getImageSubType())
					continue;
			}
			result.add(new ImageInfo(ii));
		}
		return result;
	}

	/**
	 * Returns a copy of the stored image. With getThumbnail the copy carries the stored thumbnail
	 * as its data (null when the image has none); without getPixels it carries no pixel data. An
	 * image that was stored without data but with a file path is read through the proxy.
	 */
	public synchronized CImage getCImage(IImagingProxy proxy, ImageInfo imageInfo, boolean getPixels,
			boolean getThumbnail) throws Exception {
		if (imageInfo == null)
			return null;
		CImage stored = m_Images.get(imageInfo.getImageID());
		if (stored == null)
			return null;
		if (getThumbnail && !getPixels) {
			byte[] thumb = m_Thumbnails.get(stored.getImageID());
			if (thumb == null)
				return null;
			CImage cthumb = new CImage(new ImageInfo(stored.getImageInfo()), thumb);
			cthumb.setAttributes(stored.getAttributes());
			cthumb.setIsThumbnail(true);
			return cthumb;
		}
		CImage copy = new CImage(stored);
		if (!getPixels) {
			copy.resetImageData();
		} else if (copy.getArrImage() == null && copy.getRawImage() == null && proxy != null) {
			String path = copy.getStringAttrib(ATTRIB_FILE_PATH);
			if (path != null && !path.isEmpty())
				copy.setArrImage(proxy.getBinaryFile(path));
		}
		return copy;
	}

	/**
	 * Stores the image in the current slot under a new image id. The patient id is taken from the
	 * patient when the image has none, and the data from arrImage when given. The attributes and
	 * surface overlays of the image are tied to the new id.
	 * @return a copy of the stored image, without pixel data unless returnData is set
	 */
	public synchronized CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, byte[] arrImage,
			int clientWsID, boolean returnData) {
		CImage stored = new CImage(cimage);
		ImageInfo ii = stored.getImageInfo();
		int imageId = nextID();
		ii.setImageID(imageId);
		if (ii.getPatientID() == 0 && cpatient != null)
			ii.setPatientID(cpatient.getPersonID());
		if (arrImage != null)
			stored.setArrImage(arrImage);
		if (stored.getAttributes() != null) {
			for (ImageAttrib attr : stored.getAttributes()) {
				attr.setImageID(imageId);
				if (attr.getAttribID() == 0)
					attr.setAttribID(nextID());
			}
		}
		if (stored.getCSurfaceOverlays() != null) {
			for (CSurfaceOverlay cso : stored.getCSurfaceOverlays()) {
				SurfaceOverlay so = cso.getSurfaceOverlay();
				so.setImageID(imageId);
				if (so.getSurfaceOverlayID() == 0)
					insertStlOverlay(so);
			}
		}
		m_Images.put(imageId, stored);
		m_ImageSlots.put(imageId, m_CurrentSlot);
		RxLogWriter.LOG.debug("ViewerData: inserted image " + imageId + " type " + ii.getImageType());
		CImage ret = new CImage(stored);
		if (!returnData)
			ret.resetImageData();
		return ret;
	}

	/**
	 * Replaces the stored image of the same id with a copy of the given one; pixel data missing
	 * from the given image is kept from the stored one.
	 * @return the given image, or null when no image of its id is stored
	 */
	public synchronized CImage updateImage(CImage cimage) {
		CImage stored = m_Images.get(cimage.getImageID());
		if (stored == null)
			return null;
		CImage updated = new CImage(cimage);
		if (updated.getArrImage() == null && updated.getRawImage() == null) {
			updated.setArrImage(stored.getArrImage());
			updated.setRawImage(stored.getRawImage());
		}
		m_Images.put(cimage.getImageID(), updated);
		return cimage;
	}

	/**
	 * Stores the thumbnail that the image carries, as a byte array or as a transfer image, in
	 * JPEG form.
	 */
	public synchronized void replaceThumbnail(CImage cimage) {
		byte[] thumb = cimage.getArrImage();
		TransferImage ti = cimage.getTransferImage();
		if (thumb == null && ti != null) {
			try {
				BufferedImage image = ti.getAsBufferedImage();
				BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, null);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(rgb, "jpg", out);
				thumb = out.toByteArray();
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		if (thumb != null)
			m_Thumbnails.put(cimage.getImageID(), thumb);
	}

	/**
	 * Sets the file path attribute of the stored images, given as paths by image id.
	 */
	public synchronized void update3dFilePaths(Map<Integer,String> filePaths) {
		if (filePaths == null)
			return;
		for (Map.Entry<Integer,String> e : filePaths.entrySet()) {
			CImage stored = m_Images.get(e.getKey());
			if (stored != null && e.getValue() != null)
				stored.replaceAttribute(ATTRIB_FILE_PATH, e.getValue());
		}
	}

	private void removeImage(Integer imageId) {
		m_Images.remove(imageId);
		m_ImageSlots.remove(imageId);
		m_Thumbnails.remove(imageId);
		m_BinaryFiles.keySet().removeIf(k -> k.startsWith(imageId + "_"));
		m_Implants.removeIf(i -> i.getImageID() == imageId);
		m_Overlays.removeIf(o -> o.getImageID() == imageId);
		m_SurfaceOverlays.removeIf(o -> o.getImageID() == imageId);
	}

	// ---------------------------------------------------------------- binary files

	private static String binaryKey(int imageId, int attribType) {
		return imageId + "_" + attribType;
	}

	/**
	 * Keeps the bytes for the image and attribute type, and records an attribute of that type on
	 * the stored image that names them.
	 * @return the attribute
	 */
	public synchronized ImageAttrib saveImageSpecificBinaryFile(int imageId, int attribType, byte[] fileBytes) {
		String key = binaryKey(imageId, attribType);
		m_BinaryFiles.put(key, fileBytes);
		ImageAttrib attrib = new ImageAttrib();
		attrib.setAttribID(nextID());
		attrib.setImageID(imageId);
		attrib.setAttribType(attribType);
		attrib.setStringValue(key);
		CImage stored = m_Images.get(imageId);
		if (stored != null)
			stored.replaceAttribute(attrib);
		return attrib;
	}

	public synchronized byte[] getImageSpecificBinaryFile(int imageId, int attribType) {
		return m_BinaryFiles.get(binaryKey(imageId, attribType));
	}

	public synchronized void deleteImageSpecificBinaryFile(int imageId, int attribType) {
		m_BinaryFiles.remove(binaryKey(imageId, attribType));
		CImage stored = m_Images.get(imageId);
		if (stored != null && stored.getAttributes() != null)
			stored.getAttributes().removeIf(a -> a.getAttribType() == attribType);
	}

	// ---------------------------------------------------------------- implants and overlays

	/**
	 * Stores a new implant (id 0) under a new id, or replaces the stored one of the same id.
	 */
	public synchronized Implant updateImplant(Implant oldImplant, Implant newImplant) {
		if (newImplant.getImplantID() == 0)
			newImplant.setImplantID(nextID());
		else
			m_Implants.removeIf(i -> i.getImplantID() == newImplant.getImplantID());
		m_Implants.add(new Implant(newImplant));
		return newImplant;
	}

	public synchronized void deleteImplant(Implant oldImplant, Implant implant) {
		m_Implants.removeIf(i -> i.getImplantID() == implant.getImplantID());
	}

	public synchronized LinkedList<Implant> getImplants(int imageId) {
		LinkedList<Implant> result = new LinkedList<Implant>();
		for (Implant i : m_Implants)
			if (i.getImageID() == imageId)
				result.add(new Implant(i));
		return result;
	}

	public synchronized Overlay insertOverlay(Overlay overlay) {
		overlay.setOverlayID(nextID());
		m_Overlays.add(new Overlay(overlay));
		return overlay;
	}

	/**
	 * Replaces the stored overlay of the same id; an overlay not stored yet is inserted.
	 */
	public synchronized Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
		if (!m_Overlays.removeIf(o -> o.getOverlayID() == newOverlay.getOverlayID()))
			return insertOverlay(newOverlay);
		m_Overlays.add(new Overlay(newOverlay));
		return newOverlay;
	}

	public synchronized void deleteOverlay(Overlay oldOverlay, Overlay overlay) {
		m_Overlays.removeIf(o -> o.getOverlayID() == overlay.getOverlayID());
	}

	public synchronized LinkedList<Overlay> getOverlays(int imageId) {
		LinkedList<Overlay> result = new LinkedList<Overlay>();
		for (Overlay o : m_Overlays)
			if (o.getImageID() == imageId)
				result.add(new Overlay(o));
		return result;
	}

	/**
	 * Gives the surface overlay a new id, set on the given object, and keeps it.
	 */
	public synchronized SurfaceOverlay insertStlOverlay(SurfaceOverlay overlay) {
		overlay.setSurfaceOverlayID(nextID());
		m_SurfaceOverlays.add(overlay);
		return overlay;
	}

	// ---------------------------------------------------------------- library

	public synchronized ImplantLib insertLibraryImplant(ImplantLib implant) {
		implant.setImplantLibID(nextID());
		m_LibraryImplants.add(new CImplantLib(new ImplantLib(implant)));
		return implant;
	}

	/**
	 * Replaces the library implants of the same ids and adds the new ones; implants marked
	 * deleted are dropped from the library.
	 */
	public synchronized void updateLibraryImplants(LinkedList<CImplantLib> libraryImplants) {
		for (CImplantLib lib : libraryImplants) {
			ImplantLib il = lib.getImplantLib();
			if (il.getImplantLibID() == 0)
				il.setImplantLibID(nextID());
			m_LibraryImplants.removeIf(l -> l.getImplantLib().getImplantLibID() == il.getImplantLibID());
			if (il.getDeleted() == 0)
				m_LibraryImplants.add(lib);
		}
	}

	public synchronized LinkedList<CImplantLib> getLibraryImplants() {
		return new LinkedList<CImplantLib>(m_LibraryImplants);
	}

	/**
	 * Replaces the library abutment of the same id; a new one (id 0) gets an id and is added. An
	 * abutment marked deleted is dropped from the library.
	 */
	public synchronized AbutmentLib updateLibraryAbutment(AbutmentLib oldAbutment, AbutmentLib newAbutment) {
		if (newAbutment.getAbutmentLibID() == 0)
			newAbutment.setAbutmentLibID(nextID());
		else
			m_LibraryAbutments.removeIf(a -> a.getAbutmentLibID() == newAbutment.getAbutmentLibID());
		if (newAbutment.getDeleted() == 0)
			m_LibraryAbutments.add(new AbutmentLib(newAbutment));
		return newAbutment;
	}

	public synchronized LinkedList<AbutmentLib> getLibraryAbutments() {
		LinkedList<AbutmentLib> result = new LinkedList<AbutmentLib>();
		for (AbutmentLib a : m_LibraryAbutments)
			result.add(new AbutmentLib(a));
		return result;
	}

	public synchronized LinkedList<CSleeveLib> getLibrarySleeves() {
		return new LinkedList<CSleeveLib>(m_LibrarySleeves);
	}

	// ---------------------------------------------------------------- local settings

	/**
	 * Lists the local settings that match the filter's key and workstation where those are above
	 * zero.
	 */
	public synchronized LinkedList<LocalSetting> selectLocalSettings(LocalSetting setting) {
		LinkedList<LocalSetting> result = new LinkedList<LocalSetting>();
		for (LocalSetting ls : m_LocalSettings) {
			if (setting != null) {
				if (setting.getSKey() > 0 && setting.getSKey() != ls.getSKey())
					continue;
				if (setting.getClientWsID() > 0 && setting.getClientWsID() != ls.getClientWsID())
					continue;
			}
			result.add(ls);
		}
		return result;
	}

	public synchronized LocalSetting insertLocalSetting(LocalSetting setting) {
		setting.setSettingID(nextID());
		m_LocalSettings.add(setting);
		return setting;
	}

	/**
	 * Replaces the setting of the same id, or of the same key and workstation; a setting not
	 * stored yet is inserted.
	 */
	public synchronized LocalSetting updateLocalSetting(LocalSetting oldSetting, LocalSetting newSetting) {
		boolean removed = m_LocalSettings.removeIf(ls -> (newSetting.getSettingID() > 0
				&& ls.getSettingID() == newSetting.getSettingID())
				|| (ls.getSKey() == newSetting.getSKey() && ls.getClientWsID() == newSetting.getClientWsID()));
		if (!removed || newSetting.getSettingID() == 0)
			return insertLocalSetting(newSetting);
		m_LocalSettings.add(newSetting);
		return newSetting;
	}
}
