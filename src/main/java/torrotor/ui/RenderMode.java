/*
 * How a slice (slab) is shown: plain slice pixels, or rendered with one of the volume rendering
 * modes. The order is that of the render mode popup menu; the ordinal is stored in the view
 * options.
 */
package torrotor.ui;

import java.util.Vector;

import javax.swing.ImageIcon;

import torrotor.res.ResImg3D;

public enum RenderMode {
	REND_NOREND("i_rend_preset_none.png"),
	REND_MIP("i_rend_preset_0.png"),
	REND_XRAY("i_rend_preset_1.png"),
	REND_XRAY_SHADED("i_rend_preset_2.png"),
	REND_SHINY("i_rend_preset_4.png"),
	REND_SURFACE("i_rend_preset_5.png");

	private final String m_IconName;

	RenderMode(String iconName) {
		m_IconName = iconName;
	}

	/** @return the mode with that ordinal, REND_NOREND for an unknown one */
	public static RenderMode fromIndex(int index) {
		RenderMode[] modes = values();
		return (index >= 0 && index < modes.length) ? modes[index] : REND_NOREND;
	}

	/** @return the icons of the modes, by ordinal */
	public static Vector<ImageIcon> getIcons() {
		Vector<ImageIcon> icons = new Vector<ImageIcon>();
		for (RenderMode m : values()) {
			ImageIcon icon = ResImg3D.loadIcon(m.m_IconName);
			icons.add(icon != null ? icon : new ImageIcon(new java.awt.image.BufferedImage(30, 30, java.awt.image.BufferedImage.TYPE_INT_ARGB)));
		}
		return icons;
	}

	/** @return the names of the modes, by ordinal */
	public static String[] getStrings() {
		return new String[] { ResImg3D.L_REND_MODE_NONE, ResImg3D.L_REND_MODE_MIP, ResImg3D.L_REND_MODE_XRAY,
				ResImg3D.L_REND_MODE_XRAY_SHADED, ResImg3D.L_REND_MODE_SHINY, ResImg3D.L_REND_MODE_SURFACE };
	}
}
