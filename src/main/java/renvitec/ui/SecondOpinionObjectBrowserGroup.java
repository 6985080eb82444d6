/*
 * Lists second-opinion annotation categories in an object browser panel. Each row is one category
 * of the configured type (pathology or non-pathology), labelled with its annotation count.
 * updateAnnotations groups incoming annotations by category name and adds greyed rows for
 * categories that have none. It then rebuilds the row map, reusing rows that did not change.
 * Clicking a row toggles its group's selection, and updateSelectState bolds it; the eye button
 * forwards per-category visibility to the main image frame. Panel setup runs
 * createObjectBrowserGroup, then setFifoPanel, then createObjectBrowserLabel.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.SecondOpinionAnnotation;

public class SecondOpinionObjectBrowserGroup extends ObjectSelectionGroup {
	
	public static final int PATHOLOGY = 1;
	public static final int NON_PATHOLOGY = 2;

	/**
	 * Colour given to placeholder groups for categories that have no annotations on the current
	 * image.
	 */
	private static final String NOT_FOUND_COLOR = "#757E83";
	/**
	 * Chooses which category map updateAnnotations uses; only PATHOLOGY and NON_PATHOLOGY select a
	 * map.
	 */
	public int m_AnnotationTypes = PATHOLOGY;
	   
	/**
	 * Groups built by the last non-empty updateAnnotations call, matched to rows by category ID.
	 */
	private ArrayList<SecondOpinionAnnotationGroup> m_AnnotationGroups;
	private ArrayList<SecondOpinionAnnotationGroup> groups;
	/**
	 * Category ID of the last clicked row, used by updateSelectState when at most one row may be
	 * bold.
	 */
	private Integer m_CurrentId = null;

	private DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");
	private Frame m_Parent;
	int m_imageID;
	        
    /**
     * dark picks the look-and-feel dark background instead of white. The title follows annType;
     * any other value keeps the title the tool panel was created with.
     */
    public SecondOpinionObjectBrowserGroup(Frame parent, int maxWidth, int annType, boolean dark) {     	
        super(parent, maxWidth, dark ? LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK : Color.WHITE, dark);
    	this.m_Parent = parent;
    	this.m_AnnotationTypes = annType;
    	switch(annType){
    		case PATHOLOGY: setTitle(ResImg.L_PATHOLOGY);
    			break;
    		case NON_PATHOLOGY:setTitle(ResImg.L_NON_PATHOLOGY);
   			break;
    		
    	}
    }

	

	
    /**
     * Dereferences m_ToolElement, so createToolPanels must have created it first.
     */
    public void setTitle(String s)
    {
        m_ToolElement.setText(s);
    }
    
	public void setImageID(int ID) {
		m_imageID = ID;
	}
	
	public int getImageID()
	{
		return m_imageID;
	}


    @Override
	protected void createToolPanels()
	{
		// This is done for the tool bar panel
        RxLogWriter.LOG.debug("AnnotationObjectBrowserGroup::createToolPanels()");
        
		// The header row is a plain label: the colour, checkbox, delete and eye controls are
		// hidden, unlike on the category rows built in updateAnnotations.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark); 
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.showDeleteButton(false);
		m_ToolElement.showEyeButton(false);
		m_ToolElement.setHeaderGradient(false);
		m_ToolElement.createToolPanel(ResImg.L_PATHOLOGY);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		// Add tool panel to main panel
		m_BasePanel.add(m_ToolPanel);
		m_BasePanel.setOpaque(false);
	} 
	
    /**
     * Rebuilds the rows from annotations. Null or empty input only refreshes the existing rows and
     * leaves m_AnnotationGroups and m_ElementGroups as they were.
     */
    public void updateAnnotations(List<SecondOpinionAnnotation> annotations, int imageType) {
        Hashtable annotationGroups = new Hashtable();
        Map<Integer, String> categories = null;
        if (annotations == null || annotations.isEmpty()) {
            RxLogWriter.LOG.debug("AnnotationObjectBrowserGroup::updateAnnotations - null");
            updateElements(false, false);
            updateSelectState(true);        
        }else{
            switch (m_AnnotationTypes) {
            case PATHOLOGY:
                categories = SecondOpinionTools.getPathologyCategories();
                break;
            case NON_PATHOLOGY:
                categories = SecondOpinionTools.getNonPathologyCategories();
                break;
            }
	        // initialization of all annotation groups - for all types of annotations
            for (SecondOpinionAnnotation ann : annotations) {
                // Annotations whose category ID is not in this browser's map are dropped, so a
                // pathology browser ignores non-pathology annotations.
                if(!categories.containsKey(ann.getCategoryID())) {
                    continue;
                }
                String categoryName = categories.get(ann.getCategoryID());
                // Groups are keyed by category name, so IDs that share a name share a group. The
                // first annotation seen supplies the group's ID and colour through the
                // constructor.
                if (!annotationGroups.containsKey(categoryName)) {
                    SecondOpinionAnnotationGroup newGroup = new SecondOpinionAnnotationGroup(ann);
                    newGroup.addAnnotation(ann);
                    annotationGroups.put(categoryName, newGroup);
                } else {
                    SecondOpinionAnnotationGroup group = (SecondOpinionAnnotationGroup) annotationGroups.get(categoryName);
                    group.addAnnotation(ann);
                }
            }
            // all annotation groups without annotations
	        for (String category : categories.values()) {
	            if (!annotationGroups.containsKey(category)) {
	                // Every placeholder group gets ID -1, so rows for empty categories share one
	                // ID and are told apart only by their text.
	                SecondOpinionAnnotationGroup newGroup = new SecondOpinionAnnotationGroup(category, -1, NOT_FOUND_COLOR);
	                annotationGroups.put(category, newGroup);
	            }
	        }
	
	        // create elements and update
	        HashMap<String, Vector<ObjectSelectionElement>> oldElementGroups = m_ElementGroups;
	        m_AnnotationGroups = new ArrayList<SecondOpinionAnnotationGroup>();
	        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
	        try {
	            String groupKey;
	            Vector<ObjectSelectionElement> elements;
	            double pixelSize = 0.2;
	            boolean show = false;
	
	            int i = 0;
	            String name = null;
	            // All rows go into the single "default" group.
	            groupKey = "default";
	
	            for (Enumeration<String> e = annotationGroups.keys(); e.hasMoreElements();) {
	                String k = e.nextElement();
	                SecondOpinionAnnotationGroup group = (SecondOpinionAnnotationGroup) annotationGroups.get(k);
	                m_AnnotationGroups.add(group);
	                int id = group.getCategoryID();
	                // Row text is the name plus the count; three annotations give "Name (3)". A
	                // changed count makes the old row fail the text test below, so a new row is
	                // built.
	                name = group.getCategoryName() + " (" + group.annotations.size() + ")";
	
	                Vector<ObjectSelectionElement> oldElements = null;
	                if (m_ElementGroups.containsKey(groupKey)) {
	                    elements = m_ElementGroups.get(groupKey);
	                } else {
	                    elements = new Vector<ObjectSelectionElement>();
	                    m_ElementGroups.put(groupKey, elements);
	                }
	
	                if (oldElementGroups.containsKey(groupKey)) {
	                    oldElements = oldElementGroups.get(groupKey);
	                }
	                ObjectSelectionElement element = null;
	                if (oldElements != null) {
	                    // reuse an old element if id, name and color are unchanged
	                    for (ObjectSelectionElement ose : oldElements) {
	                        if (id != ose.getId()) {
	                            continue;
	                        }
	                        // An old row with null text, or a group with a null colour, skips that
	                        // test.
	                        if (ose.getText() != null && !ose.getText().equals(name)) {
	                            continue;
	                        }
	                        if (group.getColor() != null && !group.getColor().equals(ose.getElementColor())) {
	                            continue;
	                        }
	                        
	                        element = ose;
	                        break;
	                    }
	                }
	                
	                if (element == null) { 
	                    // old element does not exist
	                    element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
	                    // Empty categories get a row that cannot be selected, with white text at
	                    // about 30% opacity (alpha 77 of 255).
	                    if (group.annotations.isEmpty()) {
	                    	element.setIsSelectable(false);
	                        element.setColumnTextColor(new Color(255, 255, 255, 77));
	                    }
	                    element.setPadding(0, 0, 0, 0);
	                    element.showEyeButton(true);
	                    element.showColorButton(true);
	                    element.canChangeColor(false);
	                    element.showCheckBox(false);
	                    element.createBasicElementPanel(id, name, group.getColor());
	                } 
	                // set visibility
	                element.setEyeButtonSelected(group.isVisible());
	                elements.add(element);      
	                
	                // sort all elements in group
	                Collections.sort(elements);
	                i++;
	            }
	            updateElements(false, false);
	            updateSelectState(true);
	        } catch (Exception e) {
	            // A failure is only logged. The old map is still cleared in finally, and the new
	            // map keeps whatever rows were added before the failure.
	            RxLogWriter.LOG.debug(e);
	        } finally {
	            if (oldElementGroups != null) {
	                oldElementGroups.clear();
	            }
	        }
        }
    }

    public String getDesc(SecondOpinionAnnotationGroup group) {
        // No space before the count here, giving "Name(3)", unlike the text built in
        // updateAnnotations.
        return group.getCategoryName() +"("+group.annotations.size()+")";
    }
    
    public void setCurrentId(Integer id) {
        m_CurrentId = id;
        updateSelectState(false);
    }
        
    // show the selected annotation group names in bold
    protected void updateSelectState(boolean multiplySelected) {
        // With multiplySelected true, every row whose group is selected is bolded. With false, at
        // most the rows matching m_CurrentId are bolded, and only if that group is selected.
        // Example: groups 4 and 7 are selected and m_CurrentId is 7; true bolds both rows, false
        // bolds only row 7.
        if(m_AnnotationGroups == null || m_AnnotationGroups.isEmpty()) {
            return;
        }
        try {
            int elementId = -1;
            SecondOpinionAnnotationGroup currentGroup = null;
            if(!multiplySelected) {
                if(m_CurrentId != null) {
                    for(SecondOpinionAnnotationGroup group : m_AnnotationGroups) {
                        int categoryID = group.getCategoryID();
                        // Unboxes m_CurrentId, which the check above keeps non-null.
                        if(categoryID == m_CurrentId) {
                            currentGroup = group;
                            break;
                        }
    
                    }
                }
                for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
                    Vector<ObjectSelectionElement> elements = entry.getValue();
                    for (ObjectSelectionElement obe : elements) {
                        if(currentGroup != null) {
                            RxLogWriter.LOG.debug("checking selectedAnn: id:"+currentGroup.getCategoryID()+" elem.Id: "+obe.getId());
                        }else{
                            RxLogWriter.LOG.debug("checking selectedAnn = null, elem.Id: "+obe.getId());
                        }
                        if(currentGroup != null && obe.getId() == currentGroup.getCategoryID() && currentGroup.isSelected()) {
                            obe.setBoldText(true);
                        }else{
                            obe.setBoldText(false);
                        }
                    }
                }
            }else{
                for(SecondOpinionAnnotationGroup group : m_AnnotationGroups) {
                    int categoryID = group.getCategoryID();
                    boolean bSelected = group.isSelected();
                    for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
                        Vector<ObjectSelectionElement> elements = entry.getValue();
                        for (ObjectSelectionElement obe : elements) {
                            if(obe.getId() == categoryID) {
                                obe.setBoldText(bSelected);
                            }
                        }
                    }
                    
                }
                
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }
        

    /**
     * Returns the first group whose category ID equals elementId. The first pass covers non-zero
     * IDs and the second only ID 0, so either way the result is the first match. For -1 it is the
     * first placeholder group.
     */
    protected SecondOpinionAnnotationGroup getElementWithId(int elementId) {
        for(SecondOpinionAnnotationGroup group : m_AnnotationGroups) {
            if(elementId == group.getCategoryID() && group.getCategoryID() != 0) { 
                return group;
            }
        }
        for(SecondOpinionAnnotationGroup anno : m_AnnotationGroups) {
            if(elementId == anno.getCategoryID() && anno.getCategoryID() == 0) {
                return anno;
            }
        }
        return null;
    }
        
    /**
     * Toggles the clicked group's selected flag and clears every other group, so at most one group
     * stays selected. Example: clicking an already selected row deselects it, yet m_CurrentId
     * still becomes its ID, so updateSelectState(false) then bolds nothing.
     */
    @Override
    public void elementSelected(int elementId, int clickCount) {
        RxLogWriter.LOG.debug("elementSelected() elementId: " + elementId + " clickCount: " + clickCount + " m_CurrentId: " + m_CurrentId);
        SecondOpinionAnnotationGroup groupSelected = null;
        for(SecondOpinionAnnotationGroup group : m_AnnotationGroups) {            
            if(elementId == group.getCategoryID()) {
                if(group.isSelected()){
                    group.setSelected(false);
                }else{
                    group.setSelected(true);
                }
                m_CurrentId = elementId;
                groupSelected = group;
            } else {
                group.setSelected(false);
            }
        }
        updateSelectState(false);
        super.elementSelected(elementId, clickCount);
    }
        
    /**
     * Collects the groups of rows whose checkbox is ticked, in row-map order; rows with no
     * matching group are skipped.
     */
    protected LinkedList<SecondOpinionAnnotationGroup> getSelectedList() {
        LinkedList<SecondOpinionAnnotationGroup> list = new LinkedList<SecondOpinionAnnotationGroup>();
        for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
            Vector<ObjectSelectionElement> elements = entry.getValue();
            for (ObjectSelectionElement obe : elements) {
                if (obe.isCheckboxSelected()) {
                    SecondOpinionAnnotationGroup group = getElementWithId(obe.getId());
                    if(group != null) {
                        list.add(group);
                    }
                }
            }
        }
        return list;
    }

   /**
    * Shows or hides one category on the main frame's selected image control. It then lets the
    * superclass handle the eye state and refreshes the frame's title bar and painting. Without a
    * main frame, only the superclass call runs.
    */
   @Override
	public void eyeSelected(int categoryID, boolean selected) {
		RxLogWriter.LOG.debug("AnnotationObjectBrowser::eyeSelected");
		if (m_MainImageFrame != null) {
			SecondOpinionAnnotationGroup group = getElementWithId(categoryID);
			if(group != null) {
	            LinkedList<Integer> affectedCategoryIDs = new LinkedList<Integer>();
	            affectedCategoryIDs.add(group.getCategoryID());        
				m_MainImageFrame.setSecondOpinionAnnotationVisibility(
						m_MainImageFrame.getSelectedImageControl(),
						affectedCategoryIDs, selected, 1);
			}
		}
		super.eyeSelected(selected);
		updateImageFrame();
	}

   /**
    * Does nothing until setMainImageFrame has supplied a frame.
    */
   private void updateImageFrame() {
	if (m_MainImageFrame != null) {
		m_MainImageFrame.updateImagePanelTitleBar();
				m_MainImageFrame.repaintFrame();
			}
	}
   
   @Override
public void onElementProperties(int elementId, int type)
   {
       RxLogWriter.LOG.debug("onElementProperties : " + elementId + " type:" + type);
 		super.onElementProperties(elementId, type);
   }
   
   // only logs
   @Override
public void onUpButton(int elementId)
   {
       RxLogWriter.LOG.debug("onUpButton : " + elementId);
 }
   
   // only logs
   @Override
public void onDownButton(int elementId)
   {
       RxLogWriter.LOG.debug("onDownButton : " + elementId);
   }        

    /**
     * Built by createObjectBrowserGroup and null until then.
     */
    JPanel m_ObjectBrowserPanel = null;
    HidingToolPanel m_ObjectBrowserLabelPanel = null;
  private PanelFiFo m_PanelFiFo;
  private MainImageFrame m_MainImageFrame;
  /**
   * Slot passed to PanelFiFo.addElement; stays -1 unless setFifoIndex runs first.
   */
  protected int m_fifoIndex = -1;
  private JLabel m_ObjectBrowserLabel;
  private ImageControl m_ImageControl;
	
   	public JPanel getObjectBrowserPanel() {
		return m_ObjectBrowserPanel;
	}


	public JPanel getObjectBrowserLabelPanel() {
		return m_ObjectBrowserLabelPanel;
	}
	
	// Put the fifoPanels to the FifoPanel Object
	public void setFifoPanel(PanelFiFo fifo) {
		// Registers the browser panel at m_fifoIndex, so setFifoIndex and createObjectBrowserGroup
		// must run first for the built panel to be registered. A null fifo is only stored.
		m_PanelFiFo = fifo;
		if (m_PanelFiFo != null) {
			int index = 
			m_PanelFiFo.addElement(m_fifoIndex, m_ObjectBrowserPanel,
					m_ObjectBrowserLabel, null, true);
			RxLogWriter.LOG.debug("\nAnnoBrowserGroup::setFifoPanel()  index: "+index);
		}
	}
	
	public void setFifoIndex(int fifo) {
		m_fifoIndex = fifo;
	}

	public void setMainImageFrame(MainImageFrame mainFrame) {
		m_MainImageFrame = mainFrame;
	}

	public void createObjectBrowserGroup() {	
		// Wraps the base panel in a vertical panel, refreshes the rows, then adds a 10-pixel strut
		// at the bottom.
		final JPanel basePanel = getBasePanel();
		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(basePanel);
		m_ObjectBrowserPanel.setOpaque(false);
		m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ObjectBrowserPanel.setVisible(true);
		updateElements(false, false);
        // add some space at the bottom of the group
        m_ObjectBrowserPanel.add(Box.createVerticalStrut(10)); 
		m_ObjectBrowserPanel.revalidate();
	}

	// label panel of the group
	public void createObjectBrowserLabel() {		
		getBasePanel();
		m_ObjectBrowserLabelPanel = new HidingToolPanel();
		// Reads m_ObjectBrowserPanel and m_PanelFiFo, so call it after createObjectBrowserGroup
		// and setFifoPanel.
		m_ObjectBrowserLabelPanel.createPanel(m_ObjectBrowserPanel, "Second Opinion", 500,m_PanelFiFo);
	}
    /**
     * A null image control sends an empty list, taking the empty-input path that refreshes rows
     * but keeps the previous groups.
     */
    public void updateAnnotations(ImageControl ctrl, List<SecondOpinionAnnotation> annos, int imageType) {
        m_ImageControl = ctrl;
        if(ctrl == null) {
            updateAnnotations(new LinkedList<SecondOpinionAnnotation>(), imageType);
            return;
        }
        try {
            updateAnnotations(annos, imageType);
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }	

    public void setImageControl(ImageControl ctrl) {
        m_ImageControl = ctrl;
    }
    
    public void setAnnotationTypes(int type) {
        m_AnnotationTypes = type;
    }
    
    /**
     * Refreshes the text and colour of rows whose ID equals the group's; a null group colour keeps
     * the row's current colour.
     */
    public void updateAnnotation(SecondOpinionAnnotationGroup selectedGroup) {
        if(selectedGroup == null) {
            return;
        }
        try {
            for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
                Vector<ObjectSelectionElement> elements = entry.getValue();
                for (ObjectSelectionElement obe : elements) {
                    if(selectedGroup != null && obe.getId() == selectedGroup.getCategoryID()) {
                    	String text = getDesc(selectedGroup);
                    	obe.setText(text);
                    	if(selectedGroup.getColor() != null) {
                    		obe.setElementColor(selectedGroup.getColor());
                    	}
                    }
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

	@Override
	public Frame getDialogOwner() {
		// Prefers the main frame's dialog parent, falling back to the superclass owner when no
		// frame is set.
		if(m_MainImageFrame != null) {
			return m_MainImageFrame.getDialogParent();
		}
		return super.getDialogOwner();
	}
	
}
