/*
 * Lists the nerve canals drawn in the implant plan as rows with color and properties buttons; the
 * eye of the group shows or hides all nerves. It follows the plan's model change events (nerve
 * and selection changes) and rebuilds the rows from the plan's nerves; row actions become
 * controller calls with the nerve ids.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.implant.ImplantPlanModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Lists nerves with no lock or per-row eye; visibility is switched for all nerves at once from the
 * tool row. It registers only as a model change listener.
 */
public class NerveObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private ActionController m_Controller;
	/**
	 * The id of the plan's current nerve, or null when none is current. It drives highlighting and
	 * deactivation on a second click.
	 */
	private Integer m_CurrentID = null;

	public NerveObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_Controller.addModelChangeListener(this);
	}

	@Override
	protected void createToolPanels()
	{
		// The tool row offers delete and the common eye, but no lock button.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg3D.L_NERVE);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/** Rebuilds the rows from the nerves of the controller's implant plan. */
	public void updateNerves()
	{
		ImplantPlanModel plan = m_Controller.getImplantPlanModel();
		// Without a plan, the rebuild still runs and leaves the group with no rows.
		HashMap<Integer, SplineModel> nerves = plan != null ? plan.getNerves() : null;
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		if (nerves != null)
		{
			for (Map.Entry<Integer, SplineModel> e : nerves.entrySet())
			{
				SplineModel nerve = e.getValue();
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				element.showPropertiesButton(true);
				String name = nerve.getName();
				// A nerve with a null or empty name under key 7 is shown as the nerve label
				// followed by " 7".
				element.createBasicElementPanel(e.getKey(), name != null && !name.isEmpty() ? name : ResImg3D.L_NERVE + " " + e.getKey(),
						nerve.getColor());
				elements.add(element);
			}
		}
		// The group eye mirrors the controller's global nerve display, not any per-nerve state.
		m_ToolElement.setEyeButtonSelected(m_Controller.isShowingNerves());
		// With no nerves the group key is left out, so no group entry appears.
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg3D.L_NERVE, elements);
		updateElements(false, false);
		updateSelectState();
	}

	protected void updateSelectState()
	{
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				obe.setToggled(m_CurrentID != null && obe.getId() == m_CurrentID);
	}

	private Vector<Integer> getCheckedIds()
	{
		Vector<Integer> ids = new Vector<Integer>();
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				if (obe.isCheckboxSelected())
					ids.add(obe.getId());
		return ids;
	}

	@Override
	protected void elementSelected(int elementId)
	{
		// A second click on the current nerve deactivates it; any other row activates its nerve.
		if (m_CurrentID != null && m_CurrentID == elementId)
			m_Controller.deActivateObject();
		else
			m_Controller.activateNerve(elementId);
	}

	@Override
	protected void onElementProperties(int elementId, int currIndex)
	{
		// The nerve is activated before the dialog opens, so the dialog edits this row's nerve.
		m_Controller.activateNerve(elementId);
		m_Controller.openNerveDialog(m_UIKey);
	}

	@Override
	protected void deleteSelected()
	{
		// Deletes only the checked rows, then clears the tool row's check box without reporting.
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.deleteNerves(ids);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.deleteNerves(ids);
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.setNervesColor(ids, newColor);
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		// Recolours only the checked rows, then clears the tool row's check box.
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.setNervesColor(ids, newColor);
			m_ToolElement.setSelected(false);
		}
	}

	/** The nerves are shown or hidden all together. */
	@Override
	protected void eyeSelected(boolean selected)
	{
		// The eye is set explicitly after the call so the button matches the requested display
		// state.
		m_Controller.showNerves(selected);
		m_ToolElement.setEyeButtonSelected(selected);
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		if (!(event.getSource() instanceof ImplantPlanModel))
			return;
		int id = event.getID();
		// The current nerve is read on every plan event before the event id is looked at.
		SplineModel current = ((ImplantPlanModel) event.getSource()).getCurrentNerve();
		m_CurrentID = current == null ? null : current.getId();
		// Id 10 rebuilds the rows from the plan. Ids 2 and 5 only move the highlight; other ids
		// change nothing else.
		if (id == 10)
			updateNerves();
		else if (id == 2 || id == 5)
			updateSelectState();
	}
}
