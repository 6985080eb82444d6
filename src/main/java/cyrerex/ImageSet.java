/*
 * The images of one control in its states: normal, pressed and rollover. They are read from the
 * cyrerex.icons package as name + ext, name + "_pressed" + ext and name + "_rollover" + ext; a
 * missing state image falls back to the normal one.
 */
package cyrerex;

import java.awt.Image;

import javax.swing.ButtonModel;
import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

public class ImageSet {

	private final Image m_Normal;
	private final Image m_Pressed;
	private final Image m_Rollover;

	public ImageSet(String name, String ext) {
		m_Normal = load(name + ext);
		Image pressed = load(name + "_pressed" + ext);
		Image rollover = load(name + "_rollover" + ext);
		m_Pressed = pressed != null ? pressed : m_Normal;
		m_Rollover = rollover != null ? rollover : m_Normal;
	}

	/** The image for the current state of a button model; null when no image was found. */
	public Image getImage(ButtonModel bm) {
		if (bm != null && bm.isPressed())
			return m_Pressed;
		if (bm != null && bm.isRollover())
			return m_Rollover;
		return m_Normal;
	}

	private static Image load(String fileName) {
		if (Icons.class.getResource(fileName) == null)
			return null;
		ImageIcon icon = ImageFactory.loadIcon(Icons.class.getResource(fileName), true, false);
		return icon != null ? icon.getImage() : null;
	}
}
