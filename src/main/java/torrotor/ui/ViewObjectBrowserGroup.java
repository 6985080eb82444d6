/*
 * Lists the saved user views that belong to one UI key, and applies, resets or deletes them
 * through the parent AbstractUI. updateViews copies every view into m_Views but creates elements
 * only for matching ones. Each element's id is its view's position in the list, so later clicks
 * and deletes index m_Views directly. Toggling works as a single choice: turning one element on
 * turns the others off and applies its view, and turning it off resets the view.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class ViewObjectBrowserGroup extends ObjectSelectionGroup {

    private AbstractUI m_ParentUI;
    private String m_UIKey;
    /**
     * Holds every view passed to updateViews, shown or not, so that element ids stay valid
     * indexes.
     */
    private CView3d[] m_Views;
    private CAnnotation[] m_Annotations;
    private ImageController m_ImageController;

    public ViewObjectBrowserGroup(ImageController imageController,
	    AbstractUI ui, String uiKey, int maxWidth, boolean dark) {
	super(ui.getDialogOwner(), maxWidth, Color.WHITE, dark);

	m_ImageController = imageController;
	m_ParentUI = ui;
	m_UIKey = uiKey;
    }

    @Override
    protected void createToolPanels() {
	m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
	m_ToolElement.showDeleteButton(true);
	m_ToolElement.showColorButton(false);
	m_ToolElement.createToolPanel(ResImg3D.L_VIEWS);
	m_ToolPanel.add(m_ToolElement.getBasePanel());
	m_BasePanel.add(m_ToolPanel);
    }

    public void updateViews(Vector<CView3d> views) {
	if (views == null) {
	    return;
	}
	// The counter i also advances for skipped views. For example, with views [a, b, c] and only c
	// matching, c gets id 2.
	m_Views = new CView3d[views.size()];
	m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
	boolean show = false;
	String name = null;
	String groupKey = null;
	int i = 0;
	for (CView3d view : views) {
	    m_Views[i] = view;
	    CView3d menuview = view;
	    show = false;
	    // Only type 1 views are listed. A name without ":" or with another key is skipped, while
	    // "Front:A" with key "A" gives an element named "Front".
	    if (view.getViewType() == 1) {
		groupKey = "user";
		// View names have the form "name:uiKey"
		String sp[] = view.getViewName().split(":");
		if (sp.length > 1) {
		    if (sp[1].equals(m_UIKey)) {
			name = sp[0];
			show = true;
		    } else {
			show = false;
		    }
		}
	    }
	    if (show) {
		ObjectSelectionElement element = new ObjectSelectionElement(
			this, m_MaxWidth);
		element.showColorButton(false);
		element.createBasicElementPanel(i, name, Color.BLACK);
		element.allowPanelSelecting(true);
		element.setToggleMode(true);
		Vector<ObjectSelectionElement> elements;
		// The group list is created when the first matching view is found.
		if (m_ElementGroups.containsKey(groupKey)) {
		    elements = m_ElementGroups.get(groupKey);
		} else {
		    elements = new Vector<ObjectSelectionElement>();
		    m_ElementGroups.put(groupKey, elements);
		}
		elements.add(element);
		RxLogWriter.LOG.debug("view " + name);
	    }
	    i++;
	}
	updateElements(false, false);
    }

    /**
     * Untoggles every element without calling setView or resetView.
     */
    public void deselectViewOnReset() {
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
		obe.setToggled(false);
	    }
	}
    }

    @Override
    protected void elementToggled(int elementId, boolean toggled) {
	// Turning an element off resets the parent view instead of applying one.
	if (!toggled) {
	    m_ParentUI.resetView();
	    return;
	}
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
		// Keeps at most one element toggled before the chosen view is applied.
		if (obe.isToggled() && obe.getId() != elementId) {
		    obe.setToggled(false);
		}
	    }
	}
	elementSelected(elementId);
    }

    @Override
    protected void elementSelected(int elementId) {
	CView3d view = m_Views[elementId];
	// A view with sub-image view 1 fills two positions, the main view at index 0 and the sub view
	// at index 1. Otherwise only index 0 is set.
	if (view.hasSubImageViews(1)) {
	    m_ParentUI.setView(0, view, false, true);
	    m_ParentUI.setView(1, view.getSubImageView(1), true, false);
	} else {
	    m_ParentUI.setView(0, view, true, true);
	}
    }

    @Override
    protected void onUpButton(int elementId) {
    }

    @Override
    protected void onDownButton(int elementId) {
    }

    @Override
    protected void deleteSelected() {
	Vector<String> viewsToDelete = new Vector<String>();
	for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups
		.entrySet()) {
	    Vector<ObjectSelectionElement> elements = entry.getValue();
	    for (ObjectSelectionElement obe : elements) {
		if (obe.isCheckboxSelected()) {
		    CView3d view = m_Views[obe.getId()];
		    // The full stored name, including its ":" suffix, is collected. deleteViews is called
		    // even when the list is empty.
		    viewsToDelete.add(view.getViewName());
		}
	    }
	}
	m_ParentUI.deleteViews(viewsToDelete);
	m_ToolElement.setSelected(false);
    }

    @Override
    protected void elementColorChanged(int elementId, Color newColor,
	    int objectType) {
    }

    @Override
    protected void deleteElement(int elementId, int elementType) {
	CView3d view = m_Views[elementId];
	m_ParentUI.deleteView(view);
    }

    @Override
    protected void colorOfSelectedChanged(Color newColor) {
    }

    @Override
    protected void onElementProperties(int elementId, int type) {

    }

    @Override
    public void toolDoubleClicked() {
	super.toolDoubleClicked();
    }
}
