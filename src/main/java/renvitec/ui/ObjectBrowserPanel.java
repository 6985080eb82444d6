/*
 * Column of an image frame's tool area that stacks object browser groups (and other components,
 * such as a tool bar) below each other. It lays itself out again when a group's content or
 * height changes, and takes the height the tool column gives it when its hiding panel is opened.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.ui.IPanelFiFoAction;

public class ObjectBrowserPanel extends JPanel implements ObjectSelectionGroupNotification, IPanelFiFoAction
{
	private static final long serialVersionUID = 1L;

	private int m_PanelWidth = 200;
	private String m_Id;
	private JComponent m_Parent;
	private JPanel m_GroupsPanel;

	public void setPanelWidth(int width)
	{
		m_PanelWidth = width;
	}

	public void createUI()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentX(Component.CENTER_ALIGNMENT);
		m_GroupsPanel = new JPanel();
		m_GroupsPanel.setLayout(new BoxLayout(m_GroupsPanel, BoxLayout.Y_AXIS));
		m_GroupsPanel.setOpaque(false);
		add(m_GroupsPanel);
	}

	public void setId(String id)
	{
		m_Id = id;
	}

	public String getId()
	{
		return m_Id;
	}

	/** The tool column holding this panel, laid out again with it. */
	public void setParent(JComponent parent)
	{
		m_Parent = parent;
	}

	/** Adds a component (for example a tool bar) above the groups. */
	public void addComponent(JComponent component)
	{
		component.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(component, getComponentCount() - 1);
		onContentChanged();
	}

	public void addGroup(ObjectSelectionGroup group)
	{
		m_GroupsPanel.add(group.getBasePanel());
		onContentChanged();
	}

	public void addGroup(int index, ObjectSelectionGroup group)
	{
		m_GroupsPanel.add(group.getBasePanel(), Math.max(0, Math.min(index, m_GroupsPanel.getComponentCount())));
		onContentChanged();
	}

	@Override
	public void onContentChanged()
	{
		int h = 0;
		for (Component c : getComponents())
			h += c.getPreferredSize().height;
		setPreferredSize(new Dimension(m_PanelWidth, h));
		revalidate();
		repaint();
		if (m_Parent != null)
			m_Parent.revalidate();
	}

	@Override
	public void onContentResized(int height, int fifo_element_height)
	{
		setMaximumSize(new Dimension(m_PanelWidth, Math.max(0, fifo_element_height)));
		revalidate();
	}

	@Override
	public void onPanelActivated(int height, int fifo_element_height)
	{
		onContentChanged();
	}
}
