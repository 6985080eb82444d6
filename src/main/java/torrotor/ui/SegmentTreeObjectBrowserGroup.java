/*
 * Object browser group of the surgery module that shows the tree of bone segments: instead of
 * element rows its element panel holds the segment tree panel given by setCustomElementPanel.
 * The group eye shows or hides all segments below the root segment.
 */
package torrotor.ui;

import java.awt.Color;

import javax.swing.JPanel;

import torrotor.surgery.SurgeryContainer;
import torrotor.surgery.SurgeryUI;

import sellemex.types.CBoneSegment;

public class SegmentTreeObjectBrowserGroup extends ObjectSelectionGroup
{
	private SurgeryContainer m_SurgeryContainer;
	private SurgeryUI m_SurgeryUI;
	private JPanel m_CustomElementPanel;

	public SegmentTreeObjectBrowserGroup(SurgeryContainer surgeryContainer, SurgeryUI ui, int maxWidth)
	{
		super(ui.getDialogOwner(), maxWidth, Color.WHITE);
		m_SurgeryContainer = surgeryContainer;
		m_SurgeryUI = ui;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.showDeleteButton(false);
		m_ToolElement.createToolPanel("Segments");
		m_ToolElement.setEyeButtonSelected(true);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/** Puts the given panel (the segment tree) in place of the element rows. */
	public void setCustomElementPanel(JPanel panel)
	{
		if (m_CustomElementPanel != null)
			m_ElementPanel.remove(m_CustomElementPanel);
		m_CustomElementPanel = panel;
		if (panel != null)
			m_ElementPanel.add(panel);
		m_ElementPanel.revalidate();
	}

	/** Keeps the tree panel: only element rows are cleared. */
	@Override
	public void clearElements()
	{
		super.clearElements();
		m_ToolPanel.setVisible(true);
		if (m_CustomElementPanel != null)
		{
			m_ElementPanel.add(m_CustomElementPanel);
			m_ElementPanel.revalidate();
		}
	}

	@Override
	protected void eyeSelected(boolean selected)
	{
		CBoneSegment root = m_SurgeryContainer.getRootSegment();
		if (root == null)
			return;
		for (CBoneSegment segment : root.getChildSegmentsRecursively(true))
		{
			segment.setVisible(selected);
			m_SurgeryUI.updateJ3DObjectVisibility(segment, selected);
		}
		if (m_CustomElementPanel != null)
			m_CustomElementPanel.repaint();
	}

	@Override
	protected void elementColorChanged(int elementId, Color color, int currentIndex)
	{
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
	}
}
