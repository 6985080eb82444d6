/*
 * A collapsible tool panel: a title bar with an open/close arrow above its content panel. With a
 * PanelFiFo the content is registered there, so the FiFo does the toggling, shares the height
 * among its panels and tells the panel action listener; without one the bar toggles the content
 * itself.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.PanelFiFo;

public class HidingToolPanel extends JPanel implements IPanelFiFoAction
{
	private static final long serialVersionUID = 1L;

	private JPanel m_Content;
	private JLabel m_ArrowLabel;
	private IPanelFiFoAction m_PanelActionListener;

	public HidingToolPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
	}

	/**
	 * Builds the bar above the content.
	 * @param width width of the bar
	 * @param fifo  the FiFo sharing the height with other panels, may be null
	 */
	public void createPanel( JPanel content, String title, int width, PanelFiFo fifo )
	{
		m_Content = content;
		removeAll();
		boolean dark = fifo != null && fifo.m_IsDark;
		JPanel labelPanel = PanelFiFo.getLabelPanel(null, null, null, title, content == null || content.isVisible(), width, true, null, dark);
		// The arrow is the last child of the bar that getLabelPanel builds (strut, text, glue, icon).
		m_ArrowLabel = (JLabel) labelPanel.getComponent(3);
		labelPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(labelPanel);
		if (content != null) {
			content.setAlignmentX(Component.CENTER_ALIGNMENT);
			add(content);
		}
		if (fifo != null && content != null) {
			fifo.addElement(content, labelPanel, m_ArrowLabel, null, this);
		} else {
			labelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					toggle();
				}
			});
		}
		revalidate();
	}

	/** Told when the FiFo resizes or opens the content. */
	public void setPanelActionListener( IPanelFiFoAction listener )
	{
		m_PanelActionListener = listener;
	}

	@Override
	public void onContentResized(int height, int fifo_element_height)
	{
		if (m_PanelActionListener != null)
			m_PanelActionListener.onContentResized(height, fifo_element_height);
		revalidate();
	}

	@Override
	public void onPanelActivated(int height, int fifo_element_height)
	{
		if (m_PanelActionListener != null)
			m_PanelActionListener.onPanelActivated(height, fifo_element_height);
		revalidate();
	}

	private void toggle()
	{
		if (m_Content == null) {
			return;
		}
		boolean open = !m_Content.isVisible();
		m_Content.setVisible(open);
		m_ArrowLabel.setIcon(open ? PanelFiFo.m_UpIcon : PanelFiFo.m_DownIcon);
		revalidate();
		repaint();
	}
}
