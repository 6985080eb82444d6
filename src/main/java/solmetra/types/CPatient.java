/*
 * Patient record that adds to CPerson an access reason, date and time, a primary provider, an
 * optional list of secondary providers, and image data. The image data lives in a transient
 * ImageDataHolder that is created lazily, so it is not serialized, and an empty holder appears
 * after deserialization. detachBinaryData and attachBinaryData let a caller move that holder
 * between instances. The decoded-image table is read and changed only while holding this object's
 * lock.
 */
package solmetra.types;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

/**
 * Represents data specific to patients in the system.<br>
 * This class extends the base class CPerson.<br>
 */
public class CPatient extends CPerson implements Serializable {

	private static final long serialVersionUID = -8542770924981515603L;

	public static final int RECALL_EMAIL = 0;
	public static final int RECALL_SMS = 1;
	public static final int RECALL_MAIL = 2;
	public static final int RECALL_PHONE = 3;
	public static final int RECALL_NONE = 4;

	/** Reason for access to patient data. */
	public static final int ACCESS_NEW_PATIENT_EXAM = 1;
	public static final int ACCESS_URGENT_CONDITION = 2;
	public static final int ACCESS_RECALL_EXAM = 3;
	public static final int ACCESS_TREATMENT_RE_EVALUATION = 4;
	public static final int ACCESS_TREATMENT_IN_PROGRESS = 5;
	public static final int ACCESS_NO_VISIT = 20;
	public static final int ACCESS_OFFICE_WORK = 30;
	/** Reason for access patient data */
	private int m_AccessReason;

	private CPerson m_Provider;
	private LinkedList<CPerson> m_SecondaryProviders;

	private int m_AccessDate;
	private int m_AccessTime;

	/**
	 * Groups the binary, non-serialized patient data so that all of it can be detached or attached
	 * as one unit.
	 */
	public static class ImageDataHolder {
		private BufferedImage m_PatientImage = null;
		private LinkedList<?> m_ImageList = null;
		private Hashtable<Integer,?> m_CDImages = null;
	}
	private transient ImageDataHolder m_ImageDataHolder=null;

	private CPatient() {

	}
	/**
	 * Constructor.
	 */
	public CPatient(Person person, Address homeAddress) {
		m_Person = person;
	}

	/**
	 * Constructor.
	 */
	public CPatient(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
		super(person, personAttributes, addresses);
	}

	/** Copy constructor */
	public CPatient(CPerson cperson) {
		super(cperson);
	}

	/** Set time of patient access. */
	public void setAccessTime(int time) {
		m_AccessTime=time;
	}
	/** Set date of patient access. */
	public void setAccessDate(int date) {
		m_AccessDate=date;
	}
	/** Get time of patient access. */
	public int getAccessTime() {
		return m_AccessTime;
	}
	/** Get date of patient access. */
	public int getAccessDate() {
		return m_AccessDate;
	}
	/**
	 * Set the image of patient. Canceling the image may be done by setting the parameter to null.
	 */
	public void setPatientImage(BufferedImage image) {
		imageDataHolder().m_PatientImage = image;
	}

	/**
	 * Get the image from patient.
	 */
	public BufferedImage getPatientImage() {
		return imageDataHolder().m_PatientImage;
	}

	/** Set the list of items that may be stored in the patient file. */
	public void setImageList(LinkedList<?> list) {
		imageDataHolder().m_ImageList = list;
	}

	/** Get the list of items that may be stored in the patient file. */
	public LinkedList<?> getImageList() {
		// Creates and stores an empty list on first access, so this never returns null.
		LinkedList<?> list = imageDataHolder().m_ImageList;
		if(list == null) {
			imageDataHolder().m_ImageList = new LinkedList<>();
		}
		return imageDataHolder().m_ImageList;
	}

	public void setCDImageList(Hashtable<Integer, ?> ht) {
		synchronized(this) {
			imageDataHolder().m_CDImages = ht;
		}
	}

	/**<b>SYNCHRONIZED</b><br>
	 * Returns a COPY of m_CDImages Hashtable.
	 */
	public Hashtable<Integer, ?> getCDImageHashtableCopy(){
		// Returns a new empty table, without storing it, when none exists. Otherwise it returns a
		// clone, so callers can iterate it without holding the lock.
		synchronized(this) {
			Hashtable<Integer, ?> ht = imageDataHolder().m_CDImages;
			if(ht == null) {
				return new Hashtable<>();
			}
			@SuppressWarnings("unchecked")
			Hashtable<Integer, ?> ht_copy = (Hashtable<Integer, ?>)ht.clone();
			return ht_copy;
		}
	}

	/**<b>SYNCHRONIZED</b><br>
	 * Removes the mapping for m_CDImages Hashtable.
	 */
	public void removeCDecodedImage(Integer imageID) {
		synchronized(this) {
			Hashtable<Integer, ?> ht = imageDataHolder().m_CDImages;
			if(ht != null) {
				ht.remove(imageID);
			}
		}
	}

	/**<b>SYNCHRONIZED</b><br>
	 * Associates the specified decoded instance value with the specified key in this table for m_CDImages Hashtable.
	 */
	@SuppressWarnings("unchecked")
	public void addCDecodedImage(Integer imageID, Object decodedImage) {
		synchronized(this) {
			// Creates and stores the table on first add, so the first call on a fresh patient
			// starts a new mapping.
			Hashtable<Integer, Object> ht = (Hashtable<Integer,Object>)imageDataHolder().m_CDImages;
			if(ht == null) {
				ht = new Hashtable<>();
				imageDataHolder().m_CDImages = ht;
			}
			ht.put(imageID, decodedImage);
		}
	}

	/** Set the reason for access patient data. */
	public void setAccessReason(int reason) {
		m_AccessReason = reason;
	}

	/** Get the reason for access patient data. */
	public int getAccessReason() {
		return m_AccessReason;
	}

	public void setProvider(CPerson cperson) {
		m_Provider = cperson;
	}

	public CPerson getProvider() {
		return m_Provider;
	}

	public String getProviderName(int displayOrder) {
		if (m_Provider != null)
			return m_Provider.getName(displayOrder);
		else
			return "";
	}

	/**
	 * Counts the primary provider as 0 or 1, plus the secondary providers. A primary provider and
	 * two secondaries give 3.
	 */
	public int getNumAssignments() {
		int num = 0;
		if (m_Provider != null)
			 ++num;
		if (m_SecondaryProviders != null)
			num = num + m_SecondaryProviders.size();
		return num;
	}

	/**
	 * Compares person IDs, checking the primary provider first and then the secondaries until one
	 * matches.
	 */
	public boolean isAssignedTo(int providerID) {
		boolean isAssigned = false;

		if (m_Provider != null && m_Provider.getPersonID() == providerID)
			isAssigned = true;

		if (isAssigned == false && m_SecondaryProviders != null) {
			Iterator iterator = m_SecondaryProviders.iterator();
			while (iterator.hasNext()) {
				CPerson provider = (CPerson) iterator.next();
				if (provider.getPersonID() == providerID) {
					isAssigned = true;
					break;
				}
			}
		}

		return isAssigned;
	}

	public void addSecondaryProvider(CPerson cperson) {
		if (m_SecondaryProviders == null)
			m_SecondaryProviders = new LinkedList<>();
		m_SecondaryProviders.add(cperson);
	}

	/**
	 * Matches by person ID, not by identity. The loop keeps the last matching entry, so one call
	 * removes only one entry when the ID appears more than once.
	 */
	public void removeSecondaryProvider(CPerson cperson) {
		if (m_SecondaryProviders == null)
			m_SecondaryProviders = new LinkedList<>();
		CPerson tobeRemoved = null;
		for(CPerson p : m_SecondaryProviders) {
			if(p.getPersonID()==cperson.getPersonID()) {
				tobeRemoved=p;
			}
		}
		if(tobeRemoved!=null) {
			m_SecondaryProviders.remove(tobeRemoved);
		}
	}

	public LinkedList<CPerson> getSecondaryProviders() {
		return m_SecondaryProviders;
	}

	public String getExternalID() {
		// Returns an empty string instead of null when no external ID is set.
		if (m_Person.getExternalID() != null)
			return m_Person.getExternalID();
		else
			return "";
	}

	public long getLastDicomRetrieveDateTime(){
		// attributes 1000 and 1001 hold the date and time of the last DICOM retrieve
		int date = this.getAttribInt(1000, -1);
		int time = this.getAttribInt(1001, -1);
		// If either attribute is missing, its default of -1 makes the result -1.
		if(date == -1 || time == -1){
			return -1;
		}else{
			return RxTimeTools.dateTimeToLong(date, time);
		}
	}
	@Override
	public String toString() {
		return getLastName() + " " + getFirstName();
	}

	/**
	 * Returns the holder, creating it if absent, without clearing it from this patient.
	 */
	public ImageDataHolder detachBinaryData() {
		return imageDataHolder();
	}

	public void attachBinaryData(ImageDataHolder idh) {
		m_ImageDataHolder = idh;
	}

	/**
	 * Lazily creates the holder, which is needed because the transient field is null after
	 * deserialization.
	 */
	private ImageDataHolder imageDataHolder(){
		if(m_ImageDataHolder == null) {
			m_ImageDataHolder = new ImageDataHolder();
		}
		return m_ImageDataHolder;
	}
}
