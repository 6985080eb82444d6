/*
 * The colour palette of the look and feel. Grey levels run from GREY0 (darkest panel grey) to
 * GREY7; the DARKnn colours are black and the WHITEnn colours white at nn percent opacity, used
 * for text and outlines on light and dark backgrounds. The remaining names give the accent colours
 * and the backgrounds of panels, toolbars, dialogs and the object browser.
 */
package cyrerex;

import java.awt.Color;

public class LAFConstants {

	private LAFConstants() {
	}

	public static final Color GREY0 = new Color(0x2b2b2b);
	public static final Color GREY1 = new Color(0x3a3a3a);
	public static final Color GREY2 = new Color(0xc8c8c8);
	public static final Color GREY4 = new Color(0x5e5e5e);
	public static final Color GREY5 = new Color(0x6e6e6e);
	public static final Color GREY6 = new Color(0x424242);
	public static final Color GREY7 = new Color(0x9e9e9e);
	/** Fill of dark widgets. */
	public static final Color grey6 = new Color(0x383838);
	/** Background of dark tool panels. */
	public static final Color grey7 = new Color(0x303030);

	public static final Color DARK38 = new Color(0, 0, 0, 97);
	public static final Color DARK54 = new Color(0, 0, 0, 138);
	public static final Color DARK87 = new Color(0, 0, 0, 222);
	public static final Color WHITE30 = new Color(255, 255, 255, 77);
	public static final Color WHITE69 = new Color(255, 255, 255, 176);
	public static final Color WHITE_TEXT = new Color(0xf2f2f2);

	/** Call-to-action blue and its lighter tint for dark backgrounds. */
	public static final Color CTA_BLUE = new Color(0x1a73e8);
	public static final Color CTA_BLUE_TINT = new Color(0x8ab4f8);
	public static final Color DARK_BLUE = new Color(0x0d3c78);
	public static final Color LIGHT_BLUE = new Color(0xd2e3fc);
	public static final Color HERO_BLUE = new Color(0x0b57d0);
	public static final Color TAB_BLUE = new Color(0x4285f4);
	public static final Color HERO = new Color(0x1e1e1e);
	public static final Color MAGENTA = new Color(0xc2185b);
	public static final Color ALERT_RED = new Color(0xd93025);

	public static final Color BACKGROUND = new Color(0xeeeeee);
	public static final Color DIALOG_TOP = new Color(0xfafafa);
	public static final Color DIALOG_BOT = new Color(0xe8e8e8);

	public static final Color PANEL_BACKGROUND_DARK = new Color(0x262626);
	public static final Color TOOLBAR_BACKGROUND_DARK = new Color(0x202020);
	public static final Color TOOLBAR_BORDER_DARK = new Color(0x4a4a4a);
	public static final Color TOOLBAR_TITLE_BACKGROUND = new Color(0xdddddd);
	public static final Color TOOLBAR_TITLE_BACKGROUND_DARK = new Color(0x333333);
	public static final Color NAVIGATO_BUTTON_FONT_COLOR = new Color(0xe0e0e0);

	public static final Color OBJECT_BROWSER_BACKGROUND_DARK = new Color(0x2a2a2a);
	public static final Color OBJECT_BROWSER_TITLE_BACKGROUND_DARK = new Color(0x353535);
	public static final Color OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT = new Color(0xe4e4e4);
	public static final Color OBJECT_BROWSER_TEXT_DARK = new Color(0xdedede);
	public static final Color OBJECT_BROWSER_TEXT_LIGHT = new Color(0x212121);
}
