/*
 * Keeps the state that the radiology interpretation panels show: the module the user is in, the
 * images of the current patient as loaded by the imaging module, and their thumbnails. Panels
 * register a listener to be told when any of it changes.
 */
package romexis_client_dr.radiology;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

public class RadiologyController {

	private final IRxApplication m_App;
	private String m_ModuleName;
	private final ArrayList<CDecodedImage> m_Images = new ArrayList<CDecodedImage>();
	private final HashMap<Integer, BufferedImage> m_Thumbnails = new HashMap<Integer, BufferedImage>();
	private final CopyOnWriteArrayList<Runnable> m_Listeners = new CopyOnWriteArrayList<Runnable>();

	public RadiologyController(IRxApplication app) {
		m_App = app;
	}

	public IRxApplication getApp() {
		return m_App;
	}

	/** Registers a listener run after each change. */
	public void addChangeListener(Runnable listener) {
		m_Listeners.add(listener);
	}

	private void fireChanged() {
		for (Runnable r : m_Listeners)
			r.run();
	}

	/**
	 * @param moduleName name of the module now shown, e.g. "2D"
	 */
	public synchronized void moduleChanged(String moduleName) {
		m_ModuleName = moduleName;
		fireChanged();
	}

	public synchronized String getModuleName() {
		return m_ModuleName;
	}

	/**
	 * Takes the images of the context as the current patient's images.
	 */
	public void imagesLoaded(ImgContext imgContext) {
		synchronized (this) {
			m_Images.clear();
			m_Thumbnails.clear();
			if (imgContext != null && imgContext.getImages() != null)
				m_Images.addAll(imgContext.getImages());
		}
		fireChanged();
	}

	/**
	 * Takes the thumbnails that the images of the context have now.
	 */
	public void updateThumbnails(ImgContext imgContext) {
		synchronized (this) {
			if (imgContext != null && imgContext.getImages() != null)
				for (CDecodedImage cdi : imgContext.getImages())
					if (cdi.getImageThumbnail() != null)
						m_Thumbnails.put(cdi.getImageID(), cdi.getImageThumbnail());
		}
		fireChanged();
	}

	public synchronized ArrayList<CDecodedImage> getImages() {
		return new ArrayList<CDecodedImage>(m_Images);
	}

	/**
	 * @return the thumbnail of the image, or null when none is known
	 */
	public synchronized BufferedImage getThumbnail(int imageId) {
		return m_Thumbnails.get(imageId);
	}
}
