/*
 * A row of tooth shade swatches with a colour picker, for smile design. Clicking a swatch reports
 * it (actionType 1, value the ColorItem); the picker button switches pick mode on (2) and off (3),
 * in which a colour picked from the image becomes a new swatch and is reported like a click. The
 * reports reach the listener as change events whose source is a ColorSelectionAction.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorSelectionStripe
{
	/** A swatch: its name and colour. */
	public static class ColorItem
	{
		public final String title;
		public final Color color;

		public ColorItem(String title, Color color)
		{
			this.title = title;
			this.color = color;
		}
	}

	/** What happened: 1 a colour chosen (value: the ColorItem), 2 pick mode on, 3 pick mode off. */
	public static class ColorSelectionAction
	{
		public final int actionType;
		public final Object value;

		ColorSelectionAction(int actionType, Object value)
		{
			this.actionType = actionType;
			this.value = value;
		}
	}

	/** Common tooth shades, lightest first. */
	private static final ColorItem[] SHADES = { new ColorItem("B1", new Color(0xF4EFE1)), new ColorItem("A1", new Color(0xEFE6D2)),
			new ColorItem("B2", new Color(0xEADFC5)), new ColorItem("A2", new Color(0xE6D8BD)), new ColorItem("C1", new Color(0xE0D6C2)),
			new ColorItem("A3", new Color(0xDDCBA9)), new ColorItem("B3", new Color(0xDCC9A2)), new ColorItem("A3.5", new Color(0xD5BF98)),
			new ColorItem("C2", new Color(0xD2C5AB)), new ColorItem("A4", new Color(0xC9B088)) };

	private final JPanel m_MainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
	private final JToggleButton m_PickButton = new JToggleButton("+");
	private ChangeListener m_Listener;
	private int m_PickedCount = 0;

	public ColorSelectionStripe()
	{
		m_MainPanel.setOpaque(false);
		for (ColorItem item : SHADES)
			addSwatch(item);
		m_PickButton.setToolTipText("Pick colour");
		m_PickButton.addActionListener(e -> fire(new ColorSelectionAction(m_PickButton.isSelected() ? 2 : 3, null)));
		m_MainPanel.add(m_PickButton);
	}

	private void addSwatch(final ColorItem item)
	{
		JButton b = new JButton();
		b.setToolTipText(item.title);
		b.setBackground(item.color);
		b.setOpaque(true);
		b.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		b.setPreferredSize(new Dimension(18, 18));
		b.addActionListener(e -> fire(new ColorSelectionAction(1, item)));
		m_MainPanel.add(b, Math.max(0, m_MainPanel.getComponentCount() - (m_PickButton.getParent() == m_MainPanel ? 1 : 0)));
	}

	private void fire(ColorSelectionAction action)
	{
		if (m_Listener != null)
			m_Listener.stateChanged(new ChangeEvent(action));
	}

	public void setListener(ChangeListener listener)
	{
		m_Listener = listener;
	}

	public JPanel getMainPanel()
	{
		return m_MainPanel;
	}

	/**
	 * Takes the colour picked from the image (the event's source): it becomes a new swatch, pick
	 * mode ends and the colour is reported as chosen.
	 */
	public ActionListener getPickColorListener()
	{
		return e -> {
			if (!(e.getSource() instanceof Color))
				return;
			ColorItem item = new ColorItem("Picked " + (++m_PickedCount), (Color) e.getSource());
			addSwatch(item);
			m_MainPanel.revalidate();
			m_PickButton.setSelected(false);
			fire(new ColorSelectionAction(1, item));
		};
	}
}
