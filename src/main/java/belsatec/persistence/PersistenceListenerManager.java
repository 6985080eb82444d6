/*
 * Keeps one static set of persistence listeners and passes image and study events on to each of
 * them. Registration and removal are synchronized and ignore null. Each notify method calls every
 * listener in turn on the caller's thread.
 */
package belsatec.persistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

public class PersistenceListenerManager {

	/**
	 * A HashSet, so each listener is held once and calls follow hash order, not registration
	 * order.
	 */
	private static final Set<IPersistenceListener> m_listeners = new HashSet<>();

	/**
	 * Adds new listeners to PersistenceListenerManager
	 *
	 * @param listener -	PersistenceListener to be added
	 */
	public synchronized static void addPersistenceListener(IPersistenceListener listener) {
		// Adding a listener that is already registered changes nothing.
		if (listener != null) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Removes a listener from the Persistence Listener Manager
	 *
	 * @param listener - PersistenceListener to be removed
	 */
	public synchronized static void removePersistenceListener(IPersistenceListener listener) {
		if (listener != null) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Notifies listeners that an image was inserted
	 */
	public static void notifyListenersOnImageInserted(CDecodedImage image) {
		m_listeners.forEach(listener -> listener.onImageInserted(image));
	}

	/**
	 * Notifies listeners that an image was updated
	 */
	public static void notifyListenersOnImageUpdated(CDecodedImage image) {
		m_listeners.forEach(listener -> listener.onImageUpdated(image));
	}

	/**
	 * Notifies listeners that an image's thumbnail was updated
	 */
	public static void notifyListenersOnImageThumbnailUpdated(CDecodedImage image) {
		m_listeners.forEach(listener -> listener.onImageThumbnailUpdated(image));
	}

	/**
	 * Notifies listeners that a study was inactivated/deleted
	 */
	public static void notifyListenersOnStudyDeleted(CStudy study) {
		m_listeners.forEach(listener -> listener.onStudyDeleted(study));
	}

	/**
	 * Notifies listeners that list of images were inactivated
	 */
	public static void notifyListenersOnImagesInactivated(List<CDecodedImage> images) {
		// Each listener gets its own new ArrayList, so one listener changing its list does not
		// affect what the next one sees.
		m_listeners.forEach(listener -> listener.onImagesInactivated(new ArrayList<>(images)));
	}

	/**
	 * Notifies listeners that list of images were deleted
	 */
	public static void notifyListenersOnImagesDeleted(List<CDecodedImage> images) {
		m_listeners.forEach(listener -> listener.onImagesDeleted(new ArrayList<>(images)));
	}
}
