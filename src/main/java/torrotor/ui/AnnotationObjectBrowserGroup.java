/*
 * Lists the measurements and notes (annotations) stored with the views of the volume as rows with
 * eye, color and delete buttons; a click on a row makes that annotation the active one of the UI
 * and a second click releases it. The UI hands the annotations in through updateAnnotations and
 * tells the current annotation number through setCurrentId.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import belsatec.res.img.ResImg;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

/**
 * Holds the last annotation table handed in, and edits of color and visibility change those
 * annotation objects in place before the whole table is handed back to the controller under
 * m_UIKey.
 */
public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup
{
	private ActionController m_Controller;
	private AbstractUI m_ParentUI;
	/** The annotations last handed in, keyed by view. */
	private Hashtable<CView3d, CAnnotation> m_Annotations = new Hashtable<CView3d, CAnnotation>();
	/** Number of the active annotation, or null when none is active. */
	private Integer m_CurrentID = null;

	public AnnotationObjectBrowserGroup(ImageController imageController, ActionController controller, AbstractUI ui, String uiKey,
			int maxWidth, boolean dark)
	{
		super(ui.getDialogOwner(), uiKey, maxWidth, Color.WHITE, dark);
		m_Controller = controller;
		m_ParentUI = ui;
	}

	@Override
	protected void createToolPanels()
	{
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	public Integer getCurrentId()
	{
		return m_CurrentID;
	}

	public void setCurrentId(Integer id)
	{
		m_CurrentID = id;
		updateSelectState();
	}

	/** Rebuilds the rows, one per annotation, sorted by annotation number. */
	public void updateAnnotations(Hashtable<CView3d, CAnnotation> annotations)
	{
		// A null table becomes an empty one, so the later loops over m_Annotations need no null
		// checks.
		m_Annotations = annotations != null ? annotations : new Hashtable<CView3d, CAnnotation>();
		// The row groups are replaced, not amended, so rows of annotations that are gone
		// disappear; with no annotations the group is never put back (427).
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
		int visibleCnt = 0;
		for (CAnnotation anno : m_Annotations.values())
		{
			int number = anno.getAnnotationNumber();
			ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
			element.showEyeButton(true);
			String text = anno.getText();
			// Without text the row shows the annotation label followed by the number, so number 3
			// without text is labelled with that label and 3.
			element.createBasicElementPanel(number, text != null && !text.isEmpty() ? text : ResImg.L_ANNOTATION + " " + number,
					anno.getColor());
			element.setEyeButtonSelected(anno.isVisible());
			// The annotation number becomes the sorting ordinal, so the sort at 425 lists rows by
			// number whatever order the Hashtable yields them in.
			element.setObjectBrowserSortingOrdinal(number);
			if (anno.isVisible())
				visibleCnt++;
			elements.add(element);
		}
		elements.sort((a, b) -> Integer.compare(a.getObjectBrowserSortingOrdinal(), b.getObjectBrowserSortingOrdinal()));
		// The header eye shows selected when at least one annotation is visible.
		m_ToolElement.setEyeButtonSelected(visibleCnt > 0);
		if (!elements.isEmpty())
			m_ElementGroups.put(ResImg.L_ANNOTATIONS, elements);
		updateElements(false, false);
		// The rows are new objects, so the toggle of the active annotation must be applied again
		// after each rebuild.
		updateSelectState();
	}

	protected void updateSelectState()
	{
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				obe.setToggled(m_CurrentID != null && obe.getId() == m_CurrentID);
	}

	private CAnnotation getAnnotation(int number)
	{
		// Linear search by annotation number; the first match wins and null means no annotation
		// has that number.
		for (CAnnotation anno : m_Annotations.values())
			if (anno.getAnnotationNumber() == number)
				return anno;
		return null;
	}

	/** Hands the changed annotations back to the controller and redraws the views. */
	private void annotationsChanged()
	{
		m_Controller.setAnnotations(m_UIKey, m_Annotations);
		m_ParentUI.repaint();
	}

	@Override
	protected void elementSelected(int elementId)
	{
		// A click on the active row releases it; any other click activates that row in its place.
		// The controller is told first, then setCurrentId updates the toggles.
		if (m_CurrentID != null && m_CurrentID == elementId)
		{
			m_Controller.deActivateAnnotation(m_UIKey);
			setCurrentId(null);
		}
		else
		{
			m_Controller.activateAnnotation(m_UIKey, elementId);
			setCurrentId(elementId);
		}
	}

	@Override
	protected void deleteSelected()
	{
		// Each checked row is deleted through the controller; the header selection is cleared only
		// when at least one row was checked.
		boolean deleted = false;
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				if (obe.isCheckboxSelected())
				{
					m_Controller.deleteAnnotation(m_UIKey, obe.getId());
					deleted = true;
				}
		if (deleted)
		{
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void deleteElement(int elementId, int elementType)
	{
		m_Controller.deleteAnnotation(m_UIKey, elementId);
	}

	@Override
	protected void elementColorChanged(int elementId, Color newColor, int objectType)
	{
		CAnnotation anno = getAnnotation(elementId);
		if (anno != null)
		{
			anno.setColor(newColor);
			annotationsChanged();
		}
	}

	@Override
	protected void colorOfSelectedChanged(Color newColor)
	{
		// All checked rows get the new color, then the header selection is cleared and the table
		// is handed back once, even when no row was checked.
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values())
			for (ObjectSelectionElement obe : elements)
				if (obe.isCheckboxSelected())
				{
					CAnnotation anno = getAnnotation(obe.getId());
					if (anno != null)
						anno.setColor(newColor);
				}
		m_ToolElement.setSelected(false);
		annotationsChanged();
	}

	@Override
	protected void eyeSelected(boolean selected)
	{
		// The header eye sets the visibility of every annotation, mirrors it on all row eyes,
		// tells the controller, and only then hands the table back.
		for (Map.Entry<CView3d, CAnnotation> e : m_Annotations.entrySet())
			e.getValue().setVisible(selected);
		allEyesSelected(selected);
		m_Controller.showAnnotations(m_UIKey, selected);
		annotationsChanged();
	}

	@Override
	protected void eyeSelected(int elementId, boolean selected)
	{
		CAnnotation anno = getAnnotation(elementId);
		// An unknown number changes nothing and hands nothing back.
		if (anno != null)
		{
			anno.setVisible(selected);
			annotationsChanged();
		}
	}
}
