/*
 * The Swing look and feel of the application: Metal with the application font, the light
 * background of LAFConstants and the cyrerex UI delegates for text fields, tooltips, scroll bars,
 * split panes and option panes. The static members give the fonts and text antialiasing that
 * custom painting code uses, and helpers that apply them to single components.
 */
package cyrerex;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

import cyrerex.borders.RomexisTextFieldBorder;

@SuppressWarnings("serial")
public class RomexisLookAndFeel extends MetalLookAndFeel {

	public static boolean m_IsMac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	private static final String PREFERRED_FONT = "Roboto";
	private static String m_FontName = null;
	private static int m_FontSize = 12;
	private static Object m_TextAntialias = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;

	@Override
	public String getName() {
		return "Cyrerex";
	}

	@Override
	public String getID() {
		return "Cyrerex";
	}

	@Override
	public String getDescription() {
		return "Metal based look and feel of the imaging application";
	}

	@Override
	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		table.putDefaults(new Object[] {
			"TextFieldUI", RomexisTextFieldUI.class.getName(),
			"ToolTipUI", RomexisToolTipUI.class.getName(),
			"ScrollBarUI", RomexisScrollBarUI.class.getName(),
			"SplitPaneUI", RomexisSplitPaneUI.class.getName(),
			"OptionPaneUI", RomexisOptionPaneUI.class.getName(),
		});
	}

	@Override
	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		FontUIResource font = new FontUIResource(getFont());
		for (Object key : table.keySet().toArray()) {
			if (key instanceof String && ((String) key).endsWith(".font"))
				table.put(key, font);
		}
		ColorUIResource bg = new ColorUIResource(LAFConstants.BACKGROUND);
		table.put("Panel.background", bg);
		table.put("OptionPane.background", bg);
		table.put("TextField.border", new RomexisTextFieldBorder());
	}

	/** Name of the application font; the preferred family when installed, otherwise SansSerif. */
	public static synchronized String getFontName() {
		if (m_FontName == null) {
			String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			m_FontName = Arrays.asList(families).contains(PREFERRED_FONT) ? PREFERRED_FONT : Font.SANS_SERIF;
		}
		return m_FontName;
	}

	/** Changes the font family, e.g. for languages the preferred font cannot show. */
	public static synchronized void setFontName(String fontName) {
		m_FontName = fontName;
	}

	public static int getFontSize() {
		return m_FontSize;
	}

	/** The normal text font. */
	public static Font getFont() {
		return new Font(getFontName(), Font.PLAIN, m_FontSize);
	}

	/** A larger font for titles and status texts. */
	public static Font getMediumFont() {
		return new Font(getFontName(), Font.PLAIN, m_FontSize + 2);
	}

	/** Value for RenderingHints.KEY_TEXT_ANTIALIASING in custom painting. */
	public static Object getTextAntialias() {
		return m_TextAntialias;
	}

	public static void setTextAntialias(Object value) {
		m_TextAntialias = value;
	}

	/** Title for message and option dialogs, the localized default title of the option pane. */
	public static String getOptionPaneTitle() {
		String title = UIManager.getString("OptionPane.messageDialogTitle");
		return title != null ? title : "";
	}

	public static void setFont(JComponent c) {
		c.setFont(getFont());
	}

	public static void setFontAndColor(JComponent c) {
		c.setFont(getFont());
		c.setForeground(LAFConstants.DARK87);
	}

	/** Font and colour of the caption label above an input field. */
	public static void setInputLabelFontAndColor(JLabel label) {
		label.setFont(getFont());
		label.setForeground(LAFConstants.DARK54);
	}

	public static void setNormalRoboto12FontWeightBold(JTable table) {
		table.setFont(new Font(getFontName(), Font.BOLD, 12));
	}

	public static void setNormalRoboto14FontWeightNormal(JLabel label) {
		label.setFont(new Font(getFontName(), Font.PLAIN, 14));
	}
}
