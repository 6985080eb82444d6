/*
 * Object browser of the surgery module listing the saved operation steps (positions of the
 * bone segments). Toggling a step loads its segment positions into the current plan; only one
 * step is toggled at a time.
 */
package torrotor.surgery;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import sellemex.types.CImage;

public class OperationStepObjectBrowserGroup extends ObjectSelectionGroup {

	private static final String GROUP = "steps";

	private final ActionController m_Controller;
	private HashMap<Integer, CImage> m_Steps = new HashMap<Integer, CImage>();
	private final ArrayList<CImage> m_ById = new ArrayList<CImage>();
	private boolean m_RotationAxisEnabled = true;

	public OperationStepObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showColorButton(false);
		m_ToolElement.createToolPanel(ResImg3D.L_OPERATION_STEP);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Lists the steps (images of the operation steps by image id), named by their attribute
	 * 1804.
	 *
	 * @param rotationAxisEnabled whether steps may be loaded (the rotation axis is usable)
	 */
	public void updateOperationSteps(HashMap<Integer, CImage> steps, boolean rotationAxisEnabled) {
		m_Steps = steps != null ? steps : new HashMap<Integer, CImage>();
		m_RotationAxisEnabled = rotationAxisEnabled;
		m_ById.clear();
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		for (CImage cim : m_Steps.values()) {
			String name = cim.getAttrib(1804) != null ? cim.getStringAttrib(1804) : "Operation step";
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
			element.showColorButton(false);
			element.createBasicElementPanel(m_ById.size(), name, Color.BLACK);
			element.allowPanelSelecting(rotationAxisEnabled);
			element.setToggleMode(true);
			elements.add(element);
			m_ById.add(cim);
		}
		if (!elements.isEmpty()) {
			m_ElementGroups.put(GROUP, elements);
		}
		updateElements(false, false);
	}

	/** The listed steps by image id. */
	public HashMap<Integer, CImage> getSavedPositionsList() {
		return m_Steps;
	}

	/** Untoggles every step without loading anything. */
	public void untoggleElements() {
		for (Map.Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet()) {
			for (ObjectSelectionElement element : e.getValue()) {
				element.setToggled(false);
			}
		}
	}

	@Override
	protected void elementToggled(int elementId, boolean toggled) {
		if (!toggled || !m_RotationAxisEnabled) {
			return;
		}
		for (Map.Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet()) {
			for (ObjectSelectionElement element : e.getValue()) {
				if (element.isToggled() && element.getId() != elementId) {
					element.setToggled(false);
				}
			}
		}
		elementSelected(elementId);
	}

	@Override
	protected void elementSelected(int elementId) {
		if (elementId >= 0 && elementId < m_ById.size()) {
			m_Controller.getSurgeryContainer().loadOperationStepStateToCurrentData(m_ById.get(elementId));
		}
	}

	@Override
	protected void elementColorChanged(int elementId, Color color, int currentIndex) {
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor) {
	}
}
