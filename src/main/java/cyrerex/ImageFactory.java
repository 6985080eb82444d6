/*
 * Loads Swing icons and images from class-path resources. Icons may be kept in a cache keyed by
 * their URL. In dark mode the "_OnDark" variant of an image (name_OnDark.png next to name.png) is
 * used when it exists. A missing resource is logged and gives null.
 */
package cyrerex;

import java.awt.Image;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;

public class ImageFactory {

	private static final ConcurrentHashMap<String, ImageIcon> m_Cache = new ConcurrentHashMap<>();

	private ImageFactory() {
	}

	/** Loads an icon of the look and feel by its file name in the cyrerex.icons package. */
	public static ImageIcon loadIcon(String iconName) {
		return loadIcon(Icons.class.getResource(iconName), true, false);
	}

	public static ImageIcon loadIcon(URL iconPath) {
		return loadIcon(iconPath, true, false);
	}

	public static ImageIcon loadIcon(URL iconPath, boolean cache) {
		return loadIcon(iconPath, cache, false);
	}

	/**
	 * @param iconPath location of the image, may be null
	 * @param cache    keep and reuse the loaded icon
	 * @param dark     prefer the "_OnDark" variant
	 * @return the icon, or null when iconPath is null or the image cannot be read
	 */
	public static ImageIcon loadIcon(URL iconPath, boolean cache, boolean dark) {
		if (iconPath == null) {
			RxLogWriter.LOG.warn("ImageFactory: icon resource not found");
			return null;
		}
		URL url = dark ? darkVariant(iconPath) : iconPath;
		String key = url.toExternalForm();
		if (cache) {
			ImageIcon icon = m_Cache.get(key);
			if (icon != null)
				return icon;
		}
		ImageIcon icon = new ImageIcon(url);
		if (icon.getIconWidth() <= 0) {
			RxLogWriter.LOG.warn("ImageFactory: could not read image " + key);
			return null;
		}
		if (cache)
			m_Cache.put(key, icon);
		return icon;
	}

	/** Loads an image resource relative to the given class, or null when it is missing. */
	public static Image loadImage(Class<?> base, String imageName) {
		ImageIcon icon = loadIcon(base.getResource(imageName), true, false);
		return icon != null ? icon.getImage() : null;
	}

	private static URL darkVariant(URL url) {
		String s = url.toExternalForm();
		int dot = s.lastIndexOf('.');
		if (dot <= s.lastIndexOf('/') || s.substring(0, dot).endsWith("_OnDark"))
			return url;
		try {
			URL dark = new URL(s.substring(0, dot) + "_OnDark" + s.substring(dot));
			dark.openStream().close();
			return dark;
		} catch (Exception e) {
			return url;
		}
	}
}
