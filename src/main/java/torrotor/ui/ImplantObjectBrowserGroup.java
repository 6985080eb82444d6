/*
 * Lists the implants of the implant plan, or with the pin flag the fixation pins, as rows with
 * eye, lock, color and properties buttons, each labelled with its tooth number and model. It
 * follows the plan's model change events and rebuilds the rows from the plan's implant models;
 * row actions become controller calls with the implant ids. Without the implant feature the group
 * stays hidden.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;

import sellemex.types.CImplant;
import sellemex.types_3d.Constant3D;

/**
 * Rows are rebuilt from m_Implants, which is swapped for the plan's map on the rebuild events.
 * m_CurrentID is refreshed on every plan event and decides which row is highlighted and whether a
 * click deactivates.
 */
public class ImplantObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener
{
	private ActionController m_Controller;
	/** True when this group lists the fixation pins instead of the implants. */
	private boolean m_FixationPins;
	/**
	 * Starts empty, so the group lists nothing until the first rebuild event hands it the plan's
	 * map.
	 */
	private HashMap<Integer, ImplantModel> m_Implants = new HashMap<Integer, ImplantModel>();
	/**
	 * The id of the plan's current implant, or null when none is current.
	 */
	private Integer m_CurrentID = null;
	/**
	 * When on, and the view key belongs to an explorer, selecting an implant also reorients the
	 * view to it. It is set by setCentricMode or by action mode event 93.
	 */
	private boolean m_CentricMode = false;

	public ImplantObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean implantEnabled,
			Img3DModule module, boolean fixationPins, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_FixationPins = fixationPins;
		// m_ToolElement must already exist here. Its title is replaced with the pin or implant
		// label chosen by the flag.
		m_ToolElement.setText(fixationPins ? ResImg.L_FIXATION_PIN : ResImg.L_IMPLANTS);
		// Without the implant feature the panel is hidden, but the listeners below are still
		// registered.
		m_BasePanel.setVisible(implantEnabled);
		m_Controller.addModelChangeListener(this);
		// The mode listener is registered under this view's key.
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	public void setCentricMode(boolean mode)
	{
		m_CentricMode = mode;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showLockButton(true);
		m_ToolElement.createToolPanel(ResImg.L_IMPLANTS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	private boolean isListed(ImplantModel m)
	{
		CImplant ci = m.getImplant();
		// A model is listed only if it has a CImplant, reports isImplant, and has a pin flag equal
		// to this group's flag.
		return ci != null && m.isImplant() && ci.isFixationPin() == m_FixationPins;
	}

	/** Rebuilds the rows from the implant models of the plan. */
	public void updateImplants()
	{
		// A fresh map each time drops all old rows, so nothing from the previous build survives.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		int visibleCnt = 0;
		for (Map.Entry<Integer, ImplantModel> e : m_Implants.entrySet())
		{
			ImplantModel m = e.getValue();
			if (!isListed(m))
				continue;
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
			element.showEyeButton(true);
			element.showPropertiesButton(true);
			// A locked implant can't be selected by clicking its row and shows its lock pressed.
			// Its text is grey.
			if (m.isLocked())
			{
				element.allowPanelSelecting(false);
				element.setLockState(true);
			}
			int tooth = m.getImplant().getImplant().getToothNumber();
			// Tooth 36 with model "M" gives "36: M". A tooth of 0 or below gives just the model,
			// or the model's name when the model is null.
			String text = (tooth > 0 ? tooth + ": " : "") + (m.getModel() != null ? m.getModel() : m.getName());
			element.setTextColor(m.isLocked() ? Color.GRAY : m_ElementTextColor);
			element.createBasicElementPanel(e.getKey(), text, m.getColor());
			element.setEyeButtonSelected(m.isVisible());
			element.setObjectBrowserSortingOrdinal(tooth);
			if (m.isVisible())
				visibleCnt++;
			elements.add(element);
		}
		// Rows are sorted by tooth number, ascending. Rows without a positive tooth number sort by
		// their 0 or negative value, so they land before numbered teeth.
		elements.sort((a, b) -> Integer.compare(a.getObjectBrowserSortingOrdinal(), b.getObjectBrowserSortingOrdinal()));
		// The group eye shows as on when at least one listed implant is visible.
		m_ToolElement.setEyeButtonSelected(visibleCnt > 0);
		// An empty plan puts no group entry in the map at all.
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg.L_IMPLANTS, elements);
		updateElements(false, false);
		// Runs after the rows are rebuilt so that the current implant's new row is highlighted
		// again.
		updateSelectState();
	}

	protected void updateSelectState()
	{
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				obe.setToggled(m_CurrentID != null && obe.panelSelectingAllowed() && obe.getId() == m_CurrentID);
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

	private int[] getListedIds()
	{
		// Uses the same filter as the rows. The group eye therefore touches only this group's
		// implants or pins, never the other kind.
		Vector<Integer> keys = new Vector<Integer>();
		for (Map.Entry<Integer, ImplantModel> e : m_Implants.entrySet())
			if (isListed(e.getValue()))
				keys.add(e.getKey());
		int[] ids = new int[keys.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = keys.get(i);
		return ids;
	}

	@Override
	protected void elementSelected(int elementId)
	{
		// Clicking the row of the current implant again deactivates it instead of reselecting.
		if (m_CurrentID != null && m_CurrentID == elementId)
		{
			m_Controller.deActivateObject();
			return;
		}
		// Cube edit mode for this view is switched off before the implant becomes active.
		m_Controller.setCubeEditMode(m_UIKey, false, 1000);
		m_Controller.activateImplant(elementId);
		if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
			m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
	}

	@Override
	protected void onElementProperties(int elementId, int currIndex)
	{
		// The implant is activated first, so the dialog opens for this row's implant.
		m_Controller.activateImplant(elementId);
		m_Controller.openImplantDialog(m_UIKey);
	}

	@Override
	protected void deleteSelected()
	{
		Vector<Integer> ids = getCheckedIds();
		// Bulk actions apply only to checked rows. Afterwards the tool row's check box is cleared
		// without reporting.
		if (!ids.isEmpty())
		{
			m_Controller.deleteImplantsWithId(ids);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.deleteImplantsWithId(ids);
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.setImplantsColor(ids, newColor);
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.setImplantsColor(ids, newColor);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void eyeSelected(boolean selected)
	{
		m_Controller.setImplantVisibility(getListedIds(), selected);
	}

	@Override
	protected void eyeSelected(int elementId, boolean selected)
	{
		m_Controller.setImplantVisibility(new int[] { elementId }, selected);
	}

	@Override
	protected void lockSelected(boolean selected)
	{
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			// The lock applies only to the checked rows, whatever state the lock button is in.
			m_Controller.lockImplantsWithIds(ids);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		// Events from other model sources are ignored entirely.
		if (!(event.getSource() instanceof ImplantPlanModel))
			return;
		int id = event.getID();
		ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
		CImplant current = plan.getCurrentImplant();
		// The current id is refreshed on every plan event, before it is decided whether to rebuild
		// or only rehighlight.
		m_CurrentID = current == null ? null : current.getImplantId();
		// Ids 1, 53 and 54 always rebuild. Id 29 rebuilds only when the event carries this view's
		// module key. Ids 2 and 5 only move the highlight.
		if (id == 1 || id == 53 || id == 54 || (id == 29 && m_UIKey.equals(event.getModuleKey())))
		{
			m_Implants = plan.getImplantModels();
			updateImplants();
		}
		else if (id == 2 || id == 5)
		{
			updateSelectState();
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		if (event.getID() == 93)
			m_CentricMode = event.on();
	}
}
