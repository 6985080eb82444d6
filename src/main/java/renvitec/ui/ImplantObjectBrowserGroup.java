/*
 * Object browser group listing the implants planned on the image shown in the selected image
 * control, each with its tooth number and model; the eye shows or hides an implant, the bin
 * deletes it. It follows changes of the implant model, which it is told as a model change
 * listener, by listing the control's implants again.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Frame;
import java.util.LinkedList;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.ImageControl;

import cyrerex.LAFConstants;

import sellemex.melmetra.Implant;
import sellemex.types.CImplant;

public class ImplantObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private static final String GROUP_KEY = "default";

	private MainImageFrame m_MainImageFrame;
	private ImageControl m_ImageControl;
	private final LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();

	public ImplantObjectBrowserGroup(Frame parent, int maxWidth, boolean dark)
	{
		super(parent, maxWidth, dark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE, dark);
	}

	public void setTitle(String title)
	{
		m_ToolElement.setText(title);
	}

	public void setMainImageFrame(MainImageFrame frame)
	{
		m_MainImageFrame = frame;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.showDeleteButton(false);
		m_ToolElement.createToolPanel("");
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
	}

	public void createObjectBrowserGroup()
	{
		updateElements(false, false);
	}

	/** Lists the implants (not deleted) of the control's image. */
	public void setImplants(ImageControl ctrl, LinkedList<CImplant> implants)
	{
		m_ImageControl = ctrl;
		m_Implants.clear();
		if (implants != null) {
			for (CImplant imp : implants) {
				if (!imp.isDeleted())
					m_Implants.add(imp);
			}
		}
		Vector<ObjectSelectionElement> rows = new Vector<ObjectSelectionElement>();
		for (int i = 0; i < m_Implants.size(); i++) {
			CImplant imp = m_Implants.get(i);
			Implant data = imp.getImplant();
			String text = data.getToothNumber() + ": " + (data.getModel() != null ? data.getModel() : data.getName() != null ? data.getName() : "-");
			ObjectSelectionElement row = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
			row.showCheckBox(false);
			row.showColorButton(false);
			row.createBasicElementPanel(i, text, null);
			row.setEyeButtonSelected(imp.isVisible());
			rows.add(row);
		}
		m_ElementGroups.clear();
		if (!rows.isEmpty())
			m_ElementGroups.put(GROUP_KEY, rows);
		updateElements(false, false);
	}

	private CImplant getImplant(int id)
	{
		return id >= 0 && id < m_Implants.size() ? m_Implants.get(id) : null;
	}

	private void repaintImage()
	{
		if (m_ImageControl != null)
			m_ImageControl.repaint();
		if (m_MainImageFrame != null)
			m_MainImageFrame.repaintFrame();
	}

	@Override
	public void eyeSelected(int elementId, boolean on)
	{
		CImplant imp = getImplant(elementId);
		if (imp != null) {
			imp.setVisible(on);
			repaintImage();
		}
		super.eyeSelected(elementId, on);
	}

	@Override
	public void deleteElement(int elementId, int type)
	{
		CImplant imp = getImplant(elementId);
		if (imp != null) {
			imp.delete();
			setImplants(m_ImageControl, new LinkedList<CImplant>(m_Implants));
			repaintImage();
		}
		super.deleteElement(elementId, type);
	}

	/** The implant model changed: the control's implants are listed again. */
	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		if (m_ImageControl != null && m_ImageControl.getImageView() != null && m_ImageControl.getImageView().getViewImage() != null)
			setImplants(m_ImageControl, m_ImageControl.getImageView().getViewImage().getCImage().getImplants());
	}
}
