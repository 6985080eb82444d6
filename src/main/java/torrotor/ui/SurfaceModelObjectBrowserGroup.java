/*
 * Lists the surface models (face scans and other surface images fitted to the volume) of the
 * surface controller as rows with an eye button; the group eye shows or hides them all. It
 * follows the surface controller's model change events and rebuilds the rows from its models.
 * Row ids are the image IDs of the models, which the delete action hands back to the controller.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.panoramic.ActionController;
import torrotor.surfacescan.SurfaceController;

import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

public class SurfaceModelObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private ActionController m_Controller;

	public SurfaceModelObjectBrowserGroup(ActionController controller, AbstractUI ui, String uiKey, int maxWidth, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_Controller.addSurfaceModelChangeListener(this);
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.createToolPanel(ResImg.L_SURFACE_MODELS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	private ArrayList<SurfaceModel> getModels()
	{
		SurfaceController sc = m_Controller.getSurfaceController();
		return sc != null ? sc.getSurfaceModels() : null;
	}

	private SurfaceModel getModel(int imageId)
	{
		ArrayList<SurfaceModel> models = getModels();
		if (models != null)
			for (SurfaceModel sm : models)
				if (sm.getOwnerCImage() != null && sm.getOwnerCImage().getImageID() == imageId)
					return sm;
		return null;
	}

	/** Rebuilds the rows from the models of the surface controller. */
	public void updateSurfaceModels()
	{
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		ArrayList<SurfaceModel> models = getModels();
		if (models != null)
		{
			for (SurfaceModel sm : models)
			{
				CImage owner = sm.getOwnerCImage();
				if (owner == null)
					continue;
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
				element.showEyeButton(true);
				element.showColorButton(false);
				element.createBasicElementPanel(owner.getImageID(), sm.toString(), null);
				element.setEyeButtonSelected(sm.isVisible());
				elements.add(element);
			}
		}
		m_ToolElement.setEyeButtonSelected(m_Controller.isShowingProfaces());
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg.L_SURFACE_MODELS, elements);
		updateElements(false, false);
	}

	@Override
	protected void deleteSelected()
	{
		Vector<Integer> ids = new Vector<Integer>();
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				if (obe.isCheckboxSelected())
					ids.add(obe.getId());
		SurfaceController sc = m_Controller.getSurfaceController();
		if (!ids.isEmpty() && sc != null)
		{
			sc.deleteSurfaceModels(ids);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		SurfaceController sc = m_Controller.getSurfaceController();
		if (sc != null)
		{
			Vector<Integer> ids = new Vector<Integer>();
			ids.add(elementId);
			sc.deleteSurfaceModels(ids);
		}
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
	}

	@Override
	protected void eyeSelected(boolean selected)
	{
		m_Controller.showProfaces(selected);
		m_ToolElement.setEyeButtonSelected(selected);
	}

	/** Switches the volume overlay of one model and lets the views redraw the models. */
	@Override
	protected void eyeSelected(int elementId, boolean selected)
	{
		SurfaceModel sm = getModel(elementId);
		if (sm != null && sm.getOverlay() != null)
		{
			sm.getOverlay().setEnabled(selected ? 1 : 0);
			m_Controller.updateProFaceOverlays();
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		if (event.getID() == SurfaceController.EVENT_SURFACE_MODELS)
			updateSurfaceModels();
	}
}
