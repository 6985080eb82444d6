/*
 * Loads the icons of the common user interface (toolbar and panel buttons, tooth symbols, module
 * switches) from this class's package, as Swing icons or as JavaFX images. A dark variant
 * (name_OnDark.png) is preferred when the caller asks for one and it exists.
 */
package belsatec.res.ui;

import java.io.InputStream;

import javafx.scene.image.Image;
import javax.swing.ImageIcon;

import cyrerex.ImageFactory;
import ralradex.tools.RxRes;

public class ResUI extends RxRes {

	private ResUI() {
	}

	/**
	 * Loads a Swing icon from this class's package; gives null when the file is missing.
	 */
	public static ImageIcon loadIcon(String strIconName) {
		return ImageFactory.loadIcon(ResUI.class.getResource(strIconName));
	}

	/**
	 * Loads a Swing icon, preferring its _OnDark variant when dark is set.
	 */
	public static ImageIcon loadImageIcon(String strIconName, boolean dark) {
		return ImageFactory.loadIcon(ResUI.class.getResource(strIconName), true, dark);
	}

	/**
	 * Loads a JavaFX image, trying the double resolution file (name@2x.png) first and, when dark
	 * is set, the _OnDark variants before those. Gives null when no file matches.
	 */
	public static Image loadIcon(String strIconName, boolean dark) {
		int dot = strIconName.lastIndexOf('.');
		String base = dot < 0 ? strIconName : strIconName.substring(0, dot);
		String ext = dot < 0 ? "" : strIconName.substring(dot);
		String[] names = dark
				? new String[] { base + "_OnDark@2x" + ext, base + "_OnDark" + ext, base + "@2x" + ext, strIconName }
				: new String[] { base + "@2x" + ext, strIconName };
		for (String name : names) {
			InputStream is = ResUI.class.getResourceAsStream(name);
			if (is != null)
				return new Image(is);
		}
		return null;
	}
}
