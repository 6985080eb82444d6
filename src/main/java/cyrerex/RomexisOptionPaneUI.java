/*
 * Option pane delegate that uses the message icons of the look and feel. The icons are read from
 * the cyrerex.icons package (option_information.png and so on); where a file is missing the
 * standard icon of the option pane is used.
 */
package cyrerex;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import cyrerex.icons.Icons;

public class RomexisOptionPaneUI extends BasicOptionPaneUI {

	public static ImageIcon m_Information = load("option_information.png", "OptionPane.informationIcon");
	public static ImageIcon m_Warning = load("option_warning.png", "OptionPane.warningIcon");
	public static ImageIcon m_Question = load("option_question.png", "OptionPane.questionIcon");
	public static ImageIcon m_Error = load("option_error.png", "OptionPane.errorIcon");

	public static ComponentUI createUI(JComponent c) {
		return new RomexisOptionPaneUI();
	}

	@Override
	protected Icon getIconForType(int messageType) {
		switch (messageType) {
			case JOptionPane.ERROR_MESSAGE:
				return m_Error;
			case JOptionPane.INFORMATION_MESSAGE:
				return m_Information;
			case JOptionPane.WARNING_MESSAGE:
				return m_Warning;
			case JOptionPane.QUESTION_MESSAGE:
				return m_Question;
			default:
				return null;
		}
	}

	private static ImageIcon load(String fileName, String defaultKey) {
		if (Icons.class.getResource(fileName) != null) {
			ImageIcon icon = ImageFactory.loadIcon(Icons.class.getResource(fileName), true, false);
			if (icon != null)
				return icon;
		}
		Icon icon = UIManager.getIcon(defaultKey);
		if (icon instanceof ImageIcon)
			return (ImageIcon) icon;
		if (icon == null)
			return null;
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(img);
	}
}
