/*
 * Abstract Swing side panel that lists selectable elements in named groups, each group stacked
 * vertically inside an element panel, with a separate tool panel that the subclass fills. The
 * constructor picks a dark or light color scheme and then builds the panels. Subclasses fill
 * m_ElementGroups and call updateElements to rebuild the rows and optional group headers and to
 * recompute the open and closed sizes. Most per-element and tool hooks are empty here, so a
 * subclass overrides only the ones it needs, while the tool panel and color change hooks are
 * abstract and must be supplied. Selection and eye state are pushed to the rows through the group
 * maps, and a double click on the tool row hides or shows the element rows.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;

public abstract class ObjectSelectionGroup 
{
    /**
     * Maps each group key to its element rows. Because this is a HashMap, updateElements and the
     * other loops visit groups in hash order, so groups are not shown in insertion order.
     */
    protected HashMap<String, Vector<ObjectSelectionElement>> m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
    /**
     * Set by subclasses. When it is present and the list has at least one element, its height plus
     * 2 is counted as the tool height in both computed sizes.
     */
    protected ObjectSelectionElement m_ToolElement;
    /**
     * Holds one header row per group key. It is rebuilt on every updateElements call and stays
     * empty when headers are not requested. allSelected also updates these rows.
     */
    protected HashMap<String, ObjectSelectionElement> m_HeaderElements = new HashMap<>();
    protected JPanel m_ElementPanel;
    protected JPanel m_BasePanel;
    protected JPanel m_ToolPanel;
    /**
     * The same width is used for every header row and for both computed dimensions.
     */
    protected int m_MaxWidth;
    /**
     * Recomputed only by updateElements. The open size covers rows, borders, headers and the tool,
     * while the closed size covers only the tool.
     */
    protected Dimension m_OpenDimension;
    protected Dimension m_ClosedDimension;
    protected Frame m_DialogOwner;
    protected JDialog m_JDialogOwner;
    public  Color m_BackGroudColor = UIManager.getColor("Panel.background");
    /**
     * True while the element rows are hidden. toolDoubleClicked flips it, and updateElements
     * resets it to false whenever it finds rows.
     */
    public boolean m_Closed = false;
    public Color m_SelectColor = LAFConstants.CTA_BLUE_TINT;
    public Color m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;
    public Color m_ColumnBgColor = UIManager.getColor("Panel.background");
    public Color m_HeaderTextColor = Color.BLACK;
    public Color m_ElementTextColor = Color.BLACK;
    public Color m_ElementTextSelectedColor = Color.WHITE;
    public Color m_ElementBgColor = LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK;
    protected String m_UIKey;
    
    
    protected String m_DeleteConfirmText = ResImg.L_DELETE_SELECTED + "?";
    protected boolean m_IsDark = true;
    /**
     * When false, toolDoubleClicked returns at once, so the rows keep whatever visibility they
     * already have.
     */
    protected boolean m_AllowClosingElementRows = true;

    
    /**
     * Passes no UI key and selects the dark scheme.
     */
    public ObjectSelectionGroup(Frame owner, int width, Color bgColor)
    {
        this(owner, null, width, bgColor, true);
    }
    
    /**
     * Same as the three-argument form, except that isDark chooses the scheme.
     */
    public ObjectSelectionGroup(Frame owner, int width, Color bgColor, boolean isDark)
    {
        this(owner, null, width, bgColor, isDark);
    }
    
    public ObjectSelectionGroup(Frame owner, String p_UIKEy, int width, Color bgColor, boolean isDark)
    {
        m_DialogOwner = owner;
        m_UIKey = p_UIKEy;
        m_MaxWidth = width;
        m_IsDark = isDark;
        
        if (bgColor != null)
        {
            m_BackGroudColor = bgColor;
            m_ColumnBgColor = bgColor;
        }
         
        // Both branches set the background and column colors, so these scheme values replace any
        // bgColor assigned just above.
        if (isDark)
        { 
            m_BackGroudColor = LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK;
            m_ColumnBgColor = Color.BLACK;
            m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK;
            m_SelectColor = LAFConstants.CTA_BLUE_TINT;
            m_HeaderTextColor = Color.WHITE;
            m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_DARK;
            m_ElementTextSelectedColor = Color.WHITE;
        }
        else
        {
            // The light scheme also sets the element background to white. The dark scheme leaves
            // that field at its declared default.
            m_BackGroudColor = Color.WHITE;
            m_ColumnBgColor = Color.WHITE;
            m_HeaderBgColor = LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_LIGHT;
            m_HeaderTextColor = LAFConstants.DARK87;
            m_SelectColor = LAFConstants.CTA_BLUE_TINT;
            m_ElementBgColor = Color.WHITE;
            m_ElementTextColor = LAFConstants.OBJECT_BROWSER_TEXT_LIGHT;
            m_ElementTextSelectedColor = Color.BLACK;
        }

        // Runs last because it reads m_BackGroudColor and calls the subclass createToolPanels,
        // which then sees the chosen scheme. It runs inside the superclass constructor, so field
        // initializers in the subclass have not run yet at that point.
        createPanel();
    }
    
    public Color getHeaderBackgroudColor()
    {
        return m_HeaderBgColor;
    }
    
    public Color getHeadertextColor()
    {
        return m_HeaderTextColor;
    }
    
    public Color getColumnBackgroudColor()
    {
        return m_ColumnBgColor;
    }
    
    
    public Color getSelectColor()
    {
        return m_SelectColor;
    }
    
    /**
     * These setters only store the value. No panel that already exists is updated here.
     */
    public void setHeaderBackgroudColor(Color c)
    {
        m_HeaderBgColor = c;
    }
    
    public void setColumnBackgroudColor(Color c)
    {
        m_ColumnBgColor = c;
    }
    
    public void setSelectColor(Color c)
    {
        m_SelectColor = c;
    }
    
    public void setAllowClosingElementRows(boolean p_AllowClosing)
    {
        m_AllowClosingElementRows = p_AllowClosing;
    }
    
    public Frame getDialogOwner()
    {
        return m_DialogOwner;
    }
    
    public JDialog getJDialogOwner()
    {
        return m_JDialogOwner;
    }
    
    /**
     * The element panel is the only child added to the base panel. The tool panel is created and
     * passed to createToolPanels but is not added here. The base panel is non-opaque, so its
     * container's background shows through.
     */
    protected void createPanel()
    {
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_BasePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        
        m_ToolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToolPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        // Called before m_ElementPanel is created, so createToolPanels must not touch the element
        // panel.
        createToolPanels();
        
        m_ElementPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ElementPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        m_ElementPanel.setBackground(m_BackGroudColor);
        
        
        m_BasePanel.add(m_ElementPanel);
        m_BasePanel.setOpaque(false);
    }
    
    /**
     * Rebuilds the element panel from m_ElementGroups, giving one vertical sub-panel per group
     * that holds an optional header row followed by the element panels. Heights are summed along
     * the way: all element heights, 2 per group when a border is drawn, the header count times the
     * last header height, and the tool height. Example: two groups with 20-high headers, elements
     * totalling 150, borders on and a 30-high tool element give an open height of 150 + 4 + 40 +
     * 32 = 226 and a closed height of 32.
     */
    protected void updateElements(boolean p_IncludeHeaders, boolean p_AddBorderLine)
    {
        m_ElementPanel.removeAll();
        // A new map on each call keeps headers from an earlier rebuild, or from a call made with
        // headers, from lingering.
        m_HeaderElements = new HashMap();
        int height = 0;
        int headerHeight = 0;
        int elementCnt = 0;
        int headerCnt = 0;
        int toolHeight = 0;
        ObjectSelectionElement element;
        int cnt;
        String groupKey;
        Vector<ObjectSelectionElement> elements;
        JPanel basePanel;
        
        
        for (Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet())
        {
            basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            
            if (p_IncludeHeaders)
            {
                groupKey = e.getKey();
                element = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
                    
                element.showColorButton(false);
                element.showEyeButton(true);
                    
                element.createHeaderElementPanel(groupKey, groupKey);	
                    
                m_HeaderElements.put(groupKey, element);
                headerCnt++;
                // Only the last header's height is kept. The total later multiplies it by the
                // header count, which relies on all headers sharing one height.
                headerHeight = element.getHeight();
                basePanel.add(element.getBasePanel());
            }
                
            elements = e.getValue();
            cnt = 0;
            for (ObjectSelectionElement el : elements)
            {
                cnt = el.getRowCnt();
                height += el.getHeight();
                elementCnt += cnt;
            }
            
            // A default line border is one pixel on each side, which is why 2 is added per group.
            if (p_AddBorderLine)
            {
                basePanel.setBorder(BorderFactory.createLineBorder(LAFConstants.OBJECT_BROWSER_BACKGROUND_DARK));
                height += 2;
            }
            
            // Element rows are added after the header, so each group shows its header first.
            for (ObjectSelectionElement el : elements)
            {
                basePanel.add(el.getBasePanel());
            }
            
            m_ElementPanel.add(basePanel);
        }        
        
        // Looks for any group that holds at least one element. A map whose groups are all empty
        // counts as empty.
        boolean empty = true;
        
        if (!m_ElementGroups.isEmpty())
        {
            for (Map.Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet())
            {
                elements = e.getValue();
                
                if (!elements.isEmpty())
                { 
                    empty = false;
                    break;
                }
            }
        }
                
        
        // When empty, only the tool panel is hidden. Element panel visibility and m_Closed are
        // left as they were, and toolHeight stays 0, so the closed size has zero height.
        if (empty)
        {
            m_ToolPanel.setVisible(false);
        }
        else
        {
            // Non-empty content forces the rows open again and undoes an earlier collapse.
            m_ElementPanel.setVisible(true);
            m_ToolPanel.setVisible(true);
            m_Closed = false;
            
            if(m_ToolElement != null)
                toolHeight = m_ToolElement.getHeight() + 2;
        }
        
        m_ElementPanel.revalidate();

        m_OpenDimension = new Dimension(m_MaxWidth, height + headerCnt * headerHeight + toolHeight);
        m_ClosedDimension = new Dimension(m_MaxWidth, toolHeight);
    }
    
    
    /**
     * Replaces the map rather than clearing it, then rebuilds without headers or borders. With no
     * groups, both dimensions end up with zero height and the header map ends up empty.
     */
    public void clearElements()
    {
        m_ElementGroups = new HashMap();
        updateElements(false, false);
    }
    
    /**
     * Called once, from createPanel during construction, to fill m_ToolPanel.
     */
    protected abstract void createToolPanels();
    
    protected void elementSelected(int elementID)
    {
    }
    
    protected void elementToggled(int elementID, boolean checked)
    {
    }
    
    protected abstract void elementColorChanged(int elementID, Color color, int currentIndex);
    
    protected void deleteElement(int elementID, int currentIndex)
    {
    }
    
    protected void onElementProperties(int p_Ident, int p_CurrIndex)
    {

    }

    protected void onUpButton(int elementID)
    {
    }

    protected void onDownButton(int elementID)
    {

    }

    protected void deleteSelected()
    {
    }
    
    protected void addNew()
    {
    }
    
    protected void alignSelected()
    {
    }
    
    protected void groupSelected(boolean checked)
    {
    }
    
    protected void createDistanceMeasurement()
    {
        
    }
    
    protected void setAutoUpdateOn(boolean autoUpdate)
    {        
    }
    
    protected void eyeSelected(boolean checked)
    {
    }
    
    protected void eyeSelected(int elementID, boolean checked)
    {       
    }
    
    public void headerEyeSelected(String p_GroupKey,boolean p_Checked)
    {
        
    }
    
    protected void verticalArrowSelected(int elementID, boolean up)
    {
    }
    
    protected void lockSelected(boolean checked)
    {
    }
    
    /**
     * Returns true at the first checked element. It looks into an element's grouped elements only
     * when the element itself is not checked. Null entries at either level are skipped, and a null
     * or empty map, or groups with no elements, give false.
     */
    protected boolean hasSelectedObjects()
    {
        if (m_ElementGroups != null)
        {    
            for (Map.Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet())
            {
                Vector<ObjectSelectionElement> elements = e.getValue();

                for (ObjectSelectionElement obe : elements)
                {
                    if (obe == null)
                        continue;

                    if (obe.isCheckboxSelected())
                        return true;

                    else
                        for (ObjectSelectionElement obeGrp : obe.getGroupedElements())
                        {
                            if (obeGrp == null)
                                continue;
                         
                            if (obeGrp.isCheckboxSelected())
                                return true;
                        }                        
                }
            }            
        }
        
        return false;
    }
    
    
    protected void elementCheckboxSelected(int elementID, boolean checked)
    {
    }
    
    protected void sliderValueChanged(int currentIndex, int value)
    {        
    }
    
    protected void disabledSliderPressed(int currentIndex)
    {        
    }
    
    protected void commentValueChanged(int currentIndex, String string)
    {
    }    
    
    protected abstract void colorOfSelectedChanged(Color c);
    
    /**
     * Group keys that are not in the map are ignored. Unlike allSelected, this leaves the group's
     * header row unchanged.
     */
    protected void groupCheckboxSelected(String p_GroupKey, boolean checked)
    {            
        if (m_ElementGroups.containsKey(p_GroupKey))
        {
            Vector<ObjectSelectionElement> elements = m_ElementGroups.get(p_GroupKey);
            
            for (ObjectSelectionElement obe : elements)
            {
                obe.setSelected(checked);
            }
        }

    }    
    
    /**
     * Sets every element row and then every header row from the last rebuild, so the headers stay
     * in step with the rows.
     */
    protected void allSelected(boolean selected)
    {
        for (Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet())
        {
           Vector<ObjectSelectionElement> elements = e.getValue();
           for (ObjectSelectionElement obe : elements)
                obe.setSelected(selected);
        }
        
        for (ObjectSelectionElement obe: m_HeaderElements.values())
        {
            obe.setSelected(selected);
        }  
    }
    
    /**
     * Only element rows are updated here, and header eye buttons keep their state.
     */
    protected void allEyesSelected(boolean selected)
    {
        for (Entry<String, Vector<ObjectSelectionElement>> e : m_ElementGroups.entrySet())
        {
            Vector<ObjectSelectionElement> elements = e.getValue();
        
            for(ObjectSelectionElement obe : elements)
            {
                obe.setEyeButtonSelected(selected);
            }
        }        
    }

    /**
     * Toggles only the element panel's visibility. m_OpenDimension and m_ClosedDimension are not
     * recomputed.
     */
    public void toolDoubleClicked()
    {
        if (!m_AllowClosingElementRows)
            return;
        
        
        if(m_Closed)
        {
            m_ElementPanel.setVisible(true);
            m_Closed = false;
        }
        else
        {
            m_ElementPanel.setVisible(false);
            m_Closed = true;
        }
    }

    /**
     * Returns the preferred height, not the on-screen height, so it can be read before the panel
     * is shown.
     */
    public int getHeight() 
    {
        return m_BasePanel.getPreferredSize().height;
    }

    public JPanel getBasePanel()
    {
        return m_BasePanel;
    }
    
    public JPanel getElementPanel()
    {
        return m_ElementPanel;
    }

    public Color getElementTextSelectedColor()
    {
        return m_ElementTextSelectedColor;
    }
}
