/*
 * Builds the recurring pieces of the Swing dialogs and tool panels: box layout panels and
 * fillers, button, input, radio button, slider and combo box panels, scroll wrappers, titled and
 * rounded borders, and the dark "docked" colouring of the tool columns. LazyJPanel defers building
 * its content until it is first shown.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.res.img.ResImg;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class PanelFactory {

	/** Font of the small value and unit labels of the tool panels. */
	public static Font m_SmallFont = RomexisLookAndFeel.getFont().deriveFont(10f);

	/** Gap in pixels between the buttons of a button panel and around dialog contents. */
	private static final int GAP = 8;

	private PanelFactory() {
	}

	/**
	 * A panel with a box layout along the axis whose content is built by lazyInit the first time
	 * the panel is shown.
	 */
	public abstract static class LazyJPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private boolean m_Initialized = false;

		public LazyJPanel(int axis) {
			setLayout(new BoxLayout(this, axis));
			setOpaque(false);
			addHierarchyListener(e -> {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && !m_Initialized) {
					m_Initialized = true;
					lazyInit();
				}
			});
		}

		/** Builds the content; called once. */
		public abstract void lazyInit();
	}

	// ---- panels and fillers ----

	/** A panel with a box layout along the axis (BoxLayout.X_AXIS or Y_AXIS). */
	public static JPanel createEmptyPanel(int axis) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, axis));
		return panel;
	}

	public static Component createFillerX() {
		return createFillerX(GAP);
	}

	/** A fixed horizontal gap of the given width. */
	public static Component createFillerX(int width) {
		return Box.createRigidArea(new Dimension(width, 0));
	}

	public static Component createFillerY() {
		return createFillerY(GAP);
	}

	/** A fixed vertical gap of the given height. */
	public static Component createFillerY(int height) {
		return Box.createRigidArea(new Dimension(0, height));
	}

	/** The empty margin around dialog contents. */
	public static Border createFillerBorder() {
		return BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP);
	}

	/** A horizontal line between entries stacked along Y, with a small gap above and below. */
	public static Component createSeparatorY() {
		JPanel p = createEmptyPanel(BoxLayout.Y_AXIS);
		p.setOpaque(false);
		p.add(createFillerY(4));
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
		p.add(sep);
		p.add(createFillerY(4));
		return p;
	}

	/** A panel that shows an animated picture (GIF) from the address. */
	public static JPanel createAnimatedImagePanel(URL url) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		JLabel label = new JLabel(url != null ? new ImageIcon(url) : null);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(Box.createHorizontalGlue());
		panel.add(label);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	/** Puts the component (which may be null and set later) into a scroll pane. */
	public static JScrollPane wrapInAScrollPane(JComponent c, boolean verticalOnly) {
		JScrollPane sp = new JScrollPane(c);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		if (verticalOnly) {
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return sp;
	}

	// ---- button, input and radio panels ----

	/** A row of buttons, centred. */
	public static JPanel createButtonPanel(JComponent[] buttons) {
		return createButtonPanel(buttons, true);
	}

	/** A row of buttons with a gap between them; centred adds glue on both sides. */
	public static JPanel createButtonPanel(JComponent[] buttons, boolean centered) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		if (centered)
			panel.add(Box.createHorizontalGlue());
		for (int i = 0; i < buttons.length; i++) {
			if (i > 0)
				panel.add(createFillerX());
			panel.add(buttons[i]);
		}
		if (centered)
			panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(GAP, 0, 0, 0));
		return panel;
	}

	/**
	 * A two column form: each label beside its field. Tool tips, when given, go to the fields
	 * with the same index.
	 */
	public static JPanel createInputPanel(String[] labels, JComponent[] fields, String[] toolTips) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(2, 0, 2, GAP);
		gc.anchor = GridBagConstraints.WEST;
		for (int i = 0; i < fields.length; i++) {
			gc.gridy = i;
			gc.gridx = 0;
			gc.weightx = 0;
			gc.fill = GridBagConstraints.NONE;
			JLabel label = new JLabel(i < labels.length ? labels[i] : "");
			label.setLabelFor(fields[i]);
			panel.add(label, gc);
			gc.gridx = 1;
			gc.weightx = 1;
			gc.fill = GridBagConstraints.HORIZONTAL;
			if (toolTips != null && i < toolTips.length)
				fields[i].setToolTipText(toolTips[i]);
			panel.add(fields[i], gc);
		}
		return panel;
	}

	/** The radio buttons under a titled border, grouped so that one is selected at a time. */
	public static JPanel createRadioButtonPanel(String caption, JRadioButton[] buttons) {
		JPanel panel = createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		if (caption != null)
			setTitleBorder(panel, caption);
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : buttons) {
			group.add(b);
			b.setOpaque(false);
			b.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(b);
		}
		return panel;
	}

	/** Gives the panel a titled border. */
	public static void setTitleBorder(JPanel panel, String title) {
		TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(LAFConstants.GREY5), title);
		tb.setTitleColor(panel.getForeground());
		panel.setBorder(BorderFactory.createCompoundBorder(tb, BorderFactory.createEmptyBorder(2, 4, 4, 4)));
	}

	// ---- combo boxes ----

	public static JComboBox<String> createComboBox(String[] items) {
		JComboBox<String> combo = new JComboBox<>(items);
		combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, combo.getPreferredSize().height));
		return combo;
	}

	/** A combo box drawn flat in the light colours of the JavaFX dialogs. */
	public static JComboBox<String> createJavaFxStyleComboBox(String[] items) {
		JComboBox<String> combo = createComboBox(items);
		combo.setBackground(Color.WHITE);
		combo.setForeground(LAFConstants.DARK87);
		combo.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY2));
		return combo;
	}

	/** The combo box with an optional label before it. */
	public static JPanel createComboBoxPanel(String label, JComboBox<?> combo) {
		JPanel panel = createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		if (label != null) {
			panel.add(new JLabel(label));
			panel.add(createFillerX());
		}
		combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, combo.getPreferredSize().height));
		panel.add(combo);
		return panel;
	}

	// ---- sliders ----

	/** An icon (a ResImg file name), a horizontal slider and its value label in one row. */
	public static JPanel createSliderPanel(String iconName, JSlider slider, JLabel infoLabel) {
		return createSliderPanel(ResImg.loadIcon(iconName), slider, infoLabel, false, 120, 160, false);
	}

	/** As createSliderPanel, with the light label colour of dark panels. */
	public static JPanel createSliderPanelDark(String iconName, JSlider slider, JLabel infoLabel) {
		return createSliderPanel(ResImg.loadIcon(iconName), slider, infoLabel, false, 120, 160, true);
	}

	/**
	 * An icon, the slider and its value label, in a row or (vertical) a column. The slider is at
	 * least minLength and at most maxLength pixels long; dark gives the labels light text.
	 */
	public static JPanel createSliderPanel(ImageIcon icon, JSlider slider, JLabel infoLabel, boolean vertical,
			int minLength, int maxLength, boolean dark) {
		JPanel panel = createEmptyPanel(vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS);
		panel.setOpaque(false);
		slider.setOpaque(false);
		if (icon != null) {
			JLabel ilabel = new JLabel(icon);
			Dimension d = ilabel.getPreferredSize();
			ilabel.setMinimumSize(d);
			ilabel.setMaximumSize(d);
			panel.add(ilabel);
			panel.add(createFillerX(4));
		}
		int thick = slider.getPreferredSize().height;
		slider.setMinimumSize(vertical ? new Dimension(thick, minLength) : new Dimension(minLength, thick));
		slider.setPreferredSize(vertical ? new Dimension(thick, maxLength) : new Dimension(maxLength, thick));
		slider.setMaximumSize(vertical ? new Dimension(thick, maxLength) : new Dimension(maxLength, thick));
		panel.add(slider);
		if (infoLabel != null) {
			panel.add(createFillerX(4));
			infoLabel.setFont(m_SmallFont);
			infoLabel.setForeground(dark ? LAFConstants.WHITE_TEXT : LAFConstants.GREY7);
			infoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			Dimension d = new Dimension(32, infoLabel.getPreferredSize().height);
			infoLabel.setMinimumSize(d);
			infoLabel.setPreferredSize(d);
			infoLabel.setMaximumSize(d);
			panel.add(infoLabel);
		}
		return panel;
	}

	// ---- borders and docked colours ----

	public static void createRoundShadedBorder(AbstractButton button) {
		createRoundShadedBorder(button, false);
	}

	/**
	 * Draws the button as a rounded box: a rounded outline with inner padding, filled by the
	 * border, in the dark or light tool panel colours.
	 */
	public static void createRoundShadedBorder(AbstractButton button, boolean dark) {
		Color line = dark ? LAFConstants.TOOLBAR_BORDER_DARK : LAFConstants.GREY2;
		Color fill = dark ? LAFConstants.grey6 : LAFConstants.DIALOG_TOP;
		button.setBorder(BorderFactory.createCompoundBorder(
				RoundedBorder.createRoundedBorder(8, 1f, line, fill, fill),
				BorderFactory.createEmptyBorder(2, 6, 2, 6)));
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setForeground(dark ? LAFConstants.WHITE_TEXT : LAFConstants.DARK87);
	}

	/** Gives one component the colours of the dark docked tool columns. */
	public static void setDockedLookAndFeel(JComponent c) {
		if (c instanceof JPanel) {
			c.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			c.setForeground(LAFConstants.WHITE_TEXT);
			if (c.getBorder() instanceof TitledBorder)
				((TitledBorder) c.getBorder()).setTitleColor(LAFConstants.WHITE_TEXT);
		} else if (c instanceof JLabel || c instanceof JCheckBox || c instanceof JRadioButton) {
			c.setOpaque(false);
			c.setForeground(LAFConstants.WHITE_TEXT);
		} else if (c instanceof JTextField || c instanceof JComboBox) {
			c.setBackground(LAFConstants.grey6);
			c.setForeground(LAFConstants.WHITE_TEXT);
			if (c instanceof JTextField)
				((JTextField) c).setCaretColor(LAFConstants.WHITE_TEXT);
		} else {
			c.setForeground(LAFConstants.WHITE_TEXT);
		}
	}

	/** Gives the component and everything inside it the docked colours. */
	public static void setDockedLookAndFeelToChildren(JComponent c) {
		setDockedLookAndFeel(c);
		for (Component child : ((Container) c).getComponents()) {
			if (child instanceof JComponent)
				setDockedLookAndFeelToChildren((JComponent) child);
		}
	}
}
