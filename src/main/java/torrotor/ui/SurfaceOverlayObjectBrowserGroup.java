/*
 * Lists the fitted surface scans (intraoral scans and dental models) of the implant plan as rows
 * with eye, lock and color buttons. It follows the plan's model change events and rebuilds the
 * rows from the plan's surface overlay models; row actions become controller calls with the
 * overlay ids. Segmented objects, teeth, guides and surgery objects have groups of their own.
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
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;

import sellemex.types.CSurfaceOverlay;
import sellemex.types_3d.Constant3D;

public class SurfaceOverlayObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener
{
	private ActionController m_Controller;
	/**
	 * Starts empty, so the group lists no rows until a plan event of a rebuilding kind hands over
	 * the plan's overlay map; keys are the overlay ids used as row ids.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlays = new HashMap<Integer, SurfaceOverlayModel>();
	/** Id of the plan's current overlay, or null; only that row is shown toggled. */
	private Integer m_CurrentID = null;
	/**
	 * Set either directly through setCentricMode or by action mode event 93; when on, picking a
	 * scan in an explorer view also turns the view to that scan.
	 */
	private boolean m_CentricMode = false;

	public SurfaceOverlayObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_Controller.addModelChangeListener(this);
		// Mode events are registered under this group's uiKey, so only mode changes for this view
		// reach actionModeChangePerformed.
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
		m_ToolElement.createToolPanel(ResImg.L_FITTED_MODELS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/** True for the overlays this group lists: fitted scans that no other group shows. */
	static boolean isListedScan(SurfaceOverlayModel m)
	{
		// A scan is listed only if none of the six exclusion tests holds, and the group eye in
		// eyeSelected uses the same test, so it never switches overlays that other groups own.
		return !m.isSegmentedObject() && !m.isSegmentedTooth() && !m.isReluSegmentedTooth() && !m.isSurgiGuide()
				&& !m.isSurgeryObject() && !m.isToothNavigationInfo();
	}

	/** Rebuilds the rows from the overlays of the plan. */
	public void updateSurfaceOverlays()
	{
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		int visibleCnt = 0;
		// HashMap iteration order is unspecified, so the row order does not follow the overlay
		// ids.
		for (Map.Entry<Integer, SurfaceOverlayModel> e : m_SurfaceOverlays.entrySet())
		{
			SurfaceOverlayModel m = e.getValue();
			if (!isListedScan(m))
				continue;
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
			element.showEyeButton(true);
			if (m.isLocked())
			{
				// A locked row cannot be panel-selected, which also keeps updateSelectState from
				// ever showing it toggled.
				element.allowPanelSelecting(false);
				element.setLockState(true);
			}
			element.setTextColor(m.isLocked() ? Color.GRAY : m_ElementTextColor);
			element.createBasicElementPanel(e.getKey(), m.getCommentText(), m.getColor());
			element.setEyeButtonSelected(m.isVisible());
			if (m.isVisible())
				visibleCnt++;
			elements.add(element);
		}
		// The group eye is on when at least one listed scan is visible, e.g. three scans with one
		// visible give an eye that is on.
		m_ToolElement.setEyeButtonSelected(visibleCnt > 0);
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg.L_FITTED_MODELS, elements);
		updateElements(false, false);
		// The rows were just created anew, so the toggled state has to be applied again after
		// updateElements.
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

	@Override
	protected void elementSelected(int elementId)
	{
		// Clicking the row that is already current deactivates it instead of activating it again,
		// so a second click works as a toggle off.
		if (m_CurrentID != null && m_CurrentID == elementId)
		{
			m_Controller.deActivateObject();
			return;
		}
		// Cube edit mode for this view is switched off before the overlay is activated.
		m_Controller.setCubeEditMode(m_UIKey, false, 1000);
		m_Controller.activateSurfaceOverlay(elementId);
		if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
			m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
	}

	@Override
	protected void deleteSelected()
	{
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.deleteSurfaceOverlay(ids);
			// After a bulk delete the tool row's selection is cleared; with no rows checked
			// nothing is sent and the selection stays.
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.deleteSurfaceOverlay(ids);
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(elementId);
		m_Controller.setSurfaceOverlayColor(ids, newColor);
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.setSurfaceOverlayColor(ids, newColor);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void eyeSelected(boolean selected)
	{
		// The group eye switches every listed scan.
		Vector<Integer> keys = new Vector<Integer>();
		for (Map.Entry<Integer, SurfaceOverlayModel> e : m_SurfaceOverlays.entrySet())
			if (isListedScan(e.getValue()))
				keys.add(e.getKey());
		// The controller's visibility call takes an int array, so the collected ids are unboxed
		// into one.
		int[] ids = new int[keys.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = keys.get(i);
		m_Controller.setSurfaceOverlayVisibility(ids, selected, false);
	}

	@Override
	protected void eyeSelected(int elementId, boolean selected)
	{
		m_Controller.setSurfaceOverlayVisibility(new int[] { elementId }, selected, false);
	}

	@Override
	protected void lockSelected(boolean selected)
	{
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
		{
			m_Controller.lockSurfaceOverlays(ids);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		int id = event.getID();
		// Only events whose source is an implant plan are handled; any other source is ignored.
		if (!(event.getSource() instanceof ImplantPlanModel))
			return;
		ImplantPlanModel plan = (ImplantPlanModel) event.getSource();
		// Events 2 and 5 only refresh which row is toggled, keeping the existing rows.
		if (id == 2 || id == 5)
		{
			CSurfaceOverlay surf = plan.getCurrentSurfaceOverlay();
			m_CurrentID = surf == null ? null : surf.getId();
			updateSelectState();
		}
		else if (id == 3 || id == 30 || id == 53 || id == 54 || (id == 29 && m_UIKey.equals(event.getModuleKey())))
		{
			// The other listed ids reload the plan's overlay map and current overlay and rebuild
			// every row; event 29 counts only when it carries this group's module key.
			m_SurfaceOverlays = plan.getSurfaceOverlayModels();
			CSurfaceOverlay surf = plan.getCurrentSurfaceOverlay();
			m_CurrentID = surf == null ? null : surf.getId();
			updateSurfaceOverlays();
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		// Only event 93 is handled here, and it sets centric mode to the event's on state.
		if (event.getID() == 93)
			m_CentricMode = event.on();
	}
}
