/*
 * Makes the icon buttons of the tool panels and tool bars, plain or toggling, sized to their icon
 * and free of the usual button borders, and the text buttons with a gradient fill used in the
 * order forms.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import cyrerex.LAFConstants;

public class ButtonFactory {

	private ButtonFactory() {
	}

	/**
	 * An icon button for the given action: the selected icon shows while pressed or selected,
	 * the rollover icon under the mouse. The button keeps the size of its icon.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
			ImageIcon rolloverIcon, String toolTip, boolean toggleButton, String textForTracking) {
		AbstractButton button;
		if (toggleButton)
			button = action != null ? new JToggleButton(action) : new JToggleButton();
		else
			button = action != null ? new JButton(action) : new JButton();
		if (toolTip != null)
			button.setToolTipText(toolTip);
		if (icon != null)
			button.setIcon(icon);
		if (selectedIcon != null) {
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.putClientProperty("trackName", textForTracking != null ? textForTracking : toolTip);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		if (icon != null) {
			Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight());
			button.setMinimumSize(d);
			button.setPreferredSize(d);
			button.setMaximumSize(d);
		}
		return button;
	}

	/** As above, enabled or not from the start. */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
			ImageIcon rolloverIcon, String toolTip, boolean toggleButton, String textForTracking, boolean enabled) {
		AbstractButton button = createButton(action, icon, selectedIcon, rolloverIcon, toolTip, toggleButton,
				textForTracking);
		button.setEnabled(enabled);
		return button;
	}

	/** As the action version, for a button whose listeners are added afterwards. */
	public static AbstractButton createButton(ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String toolTip, String textForTracking, boolean toggleButton) {
		return createButton(null, icon, selectedIcon, rolloverIcon, toolTip, toggleButton, textForTracking);
	}

	/**
	 * A tool bar button; the arguments come in tool bar order, the rollover icon before the
	 * selected one and the tracking text before the toggle flag.
	 */
	public static AbstractButton createTbButton(Action action, ImageIcon icon, ImageIcon rolloverIcon,
			ImageIcon selectedIcon, String toolTip, String textForTracking, boolean toggleButton) {
		return createButton(action, icon, selectedIcon, rolloverIcon, toolTip, toggleButton, textForTracking);
	}

	/** A text button filled with a light vertical gradient inside a rounded outline. */
	public static AbstractButton createGradientButton(String text) {
		JButton button = new JButton(text) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color top = getModel().isPressed() ? LAFConstants.DIALOG_BOT : LAFConstants.DIALOG_TOP;
				Color bottom = getModel().isPressed() ? LAFConstants.DIALOG_TOP : LAFConstants.DIALOG_BOT;
				if (getModel().isRollover())
					top = Color.WHITE;
				g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
				g2.setColor(isEnabled() ? LAFConstants.GREY7 : LAFConstants.GREY2);
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
				g2.dispose();
				super.paintComponent(g);
			}
		};
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setForeground(LAFConstants.DARK87);
		return button;
	}
}
