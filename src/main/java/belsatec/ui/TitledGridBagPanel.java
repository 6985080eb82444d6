/*
 * Fixed size section of the order forms: a title line above a content panel with a grid bag
 * layout, inside a thin rounded outline. Callers put their fields into
 * getSelectionPanelGridbag().
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.RoundedBorder;
import cyrerex.LAFConstants;

public class TitledGridBagPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Colour of the titles and field labels of the order forms. */
	public static final Color TITLEDPANEL_LABEL_COLOR = new Color(0x5f6368);

	private final JPanel m_Content;
	private final JLabel m_Title;

	/**
	 * @param size     fixed size of the whole section
	 * @param title    title line
	 * @param leftGap  space left of the content
	 * @param topGap   space between the title and the content
	 * @param dark     dark colours instead of the light ones
	 */
	public TitledGridBagPanel(Dimension size, String title, int leftGap, int topGap, boolean dark) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createCompoundBorder(
				new RoundedBorder(4, 1f, dark ? LAFConstants.GREY4 : LAFConstants.GREY2),
				BorderFactory.createEmptyBorder(4, 8, 8, 8)));
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);

		m_Title = new JLabel(title);
		m_Title.setFont(m_Title.getFont().deriveFont(Font.BOLD, 14f));
		m_Title.setForeground(dark ? LAFConstants.WHITE_TEXT : TITLEDPANEL_LABEL_COLOR);
		m_Title.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(m_Title);

		m_Content = new JPanel(new GridBagLayout());
		m_Content.setBorder(BorderFactory.createEmptyBorder(topGap, leftGap, 0, 0));
		m_Content.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(m_Content);
		setColor(dark ? LAFConstants.PANEL_BACKGROUND_DARK : Color.WHITE);
	}

	/** The panel that holds the section's fields. */
	public JPanel getSelectionPanelGridbag() {
		return m_Content;
	}

	/** Background of the section and its content panel. */
	public void setColor(Color color) {
		setBackground(color);
		m_Content.setBackground(color);
	}
}
