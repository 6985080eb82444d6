/*
 * Shows a list of objects as selectable rows, builds those rows from a tree of ObjectBrowserItem,
 * and passes the user's actions on to one ObjectBrowserGroupEventListener. init or clear replaces
 * the item list, and update then rebuilds every element. update numbers each element in order and
 * records each number in m_ElementIdMap. The event hooks inherited from ObjectSelectionGroup
 * receive only those numbers, look up the item in the map, and hand the item's target object to
 * the listener. A listener that is null turns every hook into a no-op. m_SystemWork stays set for
 * the whole rebuild, so checkbox changes made by the code are not reported to the listener.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ralradex.tools.RxLogWriter;

public class ObjectBrowserGroupGeneric extends ObjectSelectionGroup
{
    /**
     * Top-level items from the last init call. Child items hang off each item's children list. The
     * field is null before init and after clear.
     */
    private ArrayList<ObjectBrowserItem> m_Items;
    /**
     * Maps an element id to the item it shows. update replaces the map on every rebuild, so an id
     * is only valid until the next init or clear.
     */
    private HashMap<Integer, ObjectBrowserItem> m_ElementIdMap;
    private ObjectBrowserGroupEventListener m_Listener;
    /**
     * The only key used in m_ElementGroups: every row, parent or child, sits in one flat list
     * under this key.
     */
    private final String m_GroupKey = "KEY";
    // Set while the elements are rebuilt, so checkbox changes made by the code are not reported to the listener
    private boolean m_SystemWork = true;

    /**
     * These tool-row flags are only read by createToolPanels, so the constructors assign them
     * before they call createPanel.
     */
    private boolean m_showToolElementCheckBox;
    private boolean m_showToolElementColorPicker;
    private boolean m_showToolElementDeleteButton;
    private boolean m_showToolElementEyeButton;
    private boolean m_addToolElementMeasurementButton;
    private boolean m_showToolElementAutoUpdateButton;
    private String m_toolElementHeader;

    /**
     * Same as the other constructor, except that the caller also chooses whether the tool row
     * shows the automatic-update button.
     */
    public ObjectBrowserGroupGeneric(Frame dialogOwner, String header, int maxWidth, Color backGroundColor, boolean dark, boolean showToolElementCheckBox, boolean showToolElementColorPicker, boolean showToolElementDeleteButton, boolean showToolElementEyeButton, boolean showToolElementMeasurementButton,
                                     boolean showToolElementAutomaticUpdateButton, boolean allowClosingElementRows)
    {
        super(dialogOwner, maxWidth, null, dark);
        m_showToolElementCheckBox = showToolElementCheckBox;
        m_showToolElementColorPicker = showToolElementColorPicker;
        m_showToolElementDeleteButton = showToolElementDeleteButton;
        m_showToolElementEyeButton = showToolElementEyeButton;
        m_addToolElementMeasurementButton = showToolElementMeasurementButton;
        m_showToolElementAutoUpdateButton = showToolElementAutomaticUpdateButton;
        m_AllowClosingElementRows = allowClosingElementRows;
        m_toolElementHeader = header;
        createPanel();
    }

    /**
     * The automatic-update button is always off in this variant.
     */
    public ObjectBrowserGroupGeneric(Frame dialogOwner, String header, int maxWidth, Color backGroundColor, boolean dark, boolean showToolElementCheckBox, boolean showToolElementColorPicker, boolean showToolElementDeleteButton, boolean showToolElementEyeButton, boolean addToolElementMeasurementButton, boolean allowClosingElementRows)
    {
        super(dialogOwner, maxWidth, null, dark);
        m_showToolElementCheckBox = showToolElementCheckBox;
        m_showToolElementColorPicker = showToolElementColorPicker;
        m_showToolElementDeleteButton = showToolElementDeleteButton;
        m_showToolElementEyeButton = showToolElementEyeButton;
        m_addToolElementMeasurementButton = addToolElementMeasurementButton;
        m_showToolElementAutoUpdateButton = false;
        m_AllowClosingElementRows = allowClosingElementRows;
        m_toolElementHeader = header;

        createPanel();
    }

    public void hideToolPanel()
    {
        m_ToolPanel.setVisible(false);
    }

    /**
     * Only top-level items are counted here; checked children are ignored. The measurement button
     * is enabled only when exactly two are checked, so three checked items disable it. The button
     * is always left unselected, and then the rows are rebuilt.
     */
    public void init(ArrayList<ObjectBrowserItem> items, boolean eyeSelected)
    {
        m_Items = items;
        int numberOfSelectedItems = 0;
        for (ObjectBrowserItem item : items)
        {
            if (item.parameters.isCheckBoxChecked)
            {
                numberOfSelectedItems++;
            }
        }
        if (numberOfSelectedItems == 2)
        {
            m_ToolElement.setDistanceMeasurementButtonEnabled(true);
        }
        else
        {
            m_ToolElement.setDistanceMeasurementButtonEnabled(false);
        }
        m_ToolElement.setDistanceMeasurementButtonSelected(false);
        m_ToolElement.setEyeButtonSelected(eyeSelected);
        update();
    }

    /**
     * Dropping the items makes update build no elements, so no list is stored under m_GroupKey.
     */
    public void clear()
    {
        m_Items = null;
        update();
    }

    public void setToolElementMeasurementButtonVisibility(boolean value)
    {
        m_ToolElement.setVisibilityOfDistMeasurementTool(value);
    }

    /**
     * Applies the same exactly-two rule as init to the given list, without rebuilding any rows. A
     * null list leaves the button as it was.
     */
    public void updateDistanceMeasurementButtonState(List<ObjectBrowserItem> existingItems)
    {
        if (existingItems != null)
        {
            int numberOfSelectedItems = 0;
            for (ObjectBrowserItem item : existingItems)
            {
                if (item.parameters.isCheckBoxChecked)
                {
                    numberOfSelectedItems++;
                }
            }
            if (numberOfSelectedItems == 2)
            {
                m_ToolElement.setDistanceMeasurementButtonEnabled(true);
            }
            else
            {
                m_ToolElement.setDistanceMeasurementButtonEnabled(false);
            }
            m_ToolElement.setDistanceMeasurementButtonSelected(false);
        }
    }

    public List<ObjectBrowserItem> getItems()
    {
        return m_Items;
    }

    /**
     * Matches by reference (==), not equals. Top-level items are searched first, then their direct
     * children; deeper descendants are never searched. Returns null when no items are loaded or
     * nothing matches.
     */
    public ObjectBrowserItem getItem(Object itemPayload)
    {
        if (m_Items == null)
        {
            return null;
        }
        ObjectBrowserItem item = m_Items.stream().filter(it -> it.target == itemPayload).findFirst().orElse(null);
        if (item != null)
        {
            return item;
        }

        for (ObjectBrowserItem parent : m_Items)
        {
            item = parent.children.stream().filter(it -> it.target == itemPayload).findFirst().orElse(null);
            if (item != null)
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Refreshes an existing row in place, without a rebuild. ObjectBrowserItem does not override
     * equals, so a row matches only the very same item instance that was passed to init.
     */
    public void updateElement(ObjectBrowserItem item)
    {
        if (item == null)
        {
            return;
        }
        if (!m_ElementGroups.containsKey(m_GroupKey))
        {
            return;
        }
        m_ElementGroups.get(m_GroupKey).forEach(elem ->
        {
            // The return below only leaves the lambda for this element; forEach still visits the
            // remaining rows.
            if (m_ElementIdMap.get(elem.getId()).equals(item))
            {
                elem.setText(item.text);
                elem.setTooltipText(item.text);
                elem.setEyeButtonSelected(item.parameters.setEyeButtonSelected);
                elem.setToggled(item.parameters.isSelected);
                if (item.parameters.slider.show)
                {
                    // createElement stores the slider as the only grouped element, so it sits at
                    // index 0.
                    ObjectSelectionElement sliderElement = elem.getGroupedElements().size() > 0 ? elem.getGroupedElements().get(0) : null;
                    if (sliderElement != null && sliderElement.isSliderEnabled())
                    {
                        sliderElement.setSliderValue(item.parameters.slider.value);
                    }
                    else
                    {
                        RxLogWriter.LOG.warn("Slider cannot be updated");
                    }
                }
                return;
            }
        });
    }

    public void setListener(ObjectBrowserGroupEventListener listener)
    {
        m_Listener = listener;
    }

    public ObjectBrowserGroupEventListener getListener()
    {
        return m_Listener;
    }

    /**
     * Ids are handed out depth-first: items A (children a1, a2) and B get A=0, a1=1, a2=2, B=3.
     * Each child goes into the flat list and also into its parent's collapsable list, so the
     * parent can fold it away. Only one level of children is turned into rows.
     */
    private void update()
    {
        m_SystemWork = true;

        m_ElementGroups = new HashMap<>();
        m_ElementIdMap = new HashMap<>();

        Vector<ObjectSelectionElement> elements = new Vector<>();
        if (m_Items != null)
        {
            int counter = 0;
            for (ObjectBrowserItem item : m_Items)
            {
                ObjectSelectionElement elem = createElement(counter, item);
                m_ElementIdMap.put(counter, item);
                counter++;
                elements.add(elem);

                if (item.children.size() > 0)
                {
                    Vector<ObjectSelectionElement> collapsableElements = new Vector<>();
                    for (ObjectBrowserItem childItem : item.children)
                    {
                        ObjectSelectionElement childElem = createElement(counter, childItem);
                        m_ElementIdMap.put(counter, childItem);
                        counter++;
                        elements.add(childElem);
                        collapsableElements.add(childElem);
                    }
                    elem.setCollapsableElements(collapsableElements);
                }
            }
        }

        // The key is stored only when there is at least one row; updateElement's containsKey check
        // relies on this.
        if (!elements.isEmpty())
        {
            m_ElementGroups.put(m_GroupKey, elements);
        }

        updateElements(false, false);

        // Cleared only after updateElements, so checkbox events fired while the rows are redrawn
        // are still ignored.
        m_SystemWork = false;
    }

    /**
     * Builds one row from the item's parameters. A row with its collapse button shown is one that
     * has children. When a slider is requested, it is built first as a separate child element and
     * attached as the row's only grouped element.
     */
    private ObjectSelectionElement createElement(int elementId, ObjectBrowserItem item)
    {
        ObjectSelectionElement elem = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
        elem.showPropertiesButton(item.parameters.showPropertiesButton);
        elem.allowPanelSelecting(true);
        elem.showCheckBox(item.parameters.showCheckBox);
        elem.showEyeButton(item.parameters.showEyeIcon);
        elem.showDeleteButton(item.parameters.showDeleteButton);
        elem.showColorButton(item.parameters.showColorPicker);
        elem.setToggleMode(true);
        elem.setSelectedStateRenderingMode(item.parameters.selectedStateRenderingMode);
        elem.setBorderStyle(item.parameters.elementBorderStyle);
        elem.showCollapseButton(item.children.size() > 0);
        elem.setIndentation(item.parameters.indentation);
        String name = item.text;

        if (item.parameters.slider.show)
        {
            ObjectSelectionElement sliderElem = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
            DecimalFormat decimalFormat = item.parameters.slider.decimalFormat;
            // Changes the item's own DecimalFormat. A pattern with % normally multiplies by 100;
            // with a multiplier of 1, the default "##0 %" shows a value of 50 as "50 %" instead of
            // "5000 %".
            decimalFormat.setMultiplier(1);
            sliderElem.createImageSliderElementPanel(elementId, null, item.parameters.slider.min, item.parameters.slider.max, item.parameters.slider.value,
                    item.parameters.slider.labelWidth, item.parameters.slider.tooltip, decimalFormat, item.parameters.slider.scale);
            sliderElem.setParentElement(elem);
            sliderElem.allowPanelSelecting(false);
            Vector<ObjectSelectionElement> groupedElements = new Vector<>();
            groupedElements.add(sliderElem);
            elem.setGroupedElements(groupedElements);

        }

        // The panel is always created with blue. The item's elementColor replaces it only when the
        // color picker is shown and the color is not null.
        elem.createBasicElementPanel(elementId, name, Color.BLUE, item.parameters.isUndefined);

        if (item.parameters.showColorPicker && item.parameters.elementColor != null)
        {
            elem.setElementColor(item.parameters.elementColor);
        }

        elem.setToggled(item.parameters.isSelected);
        if (item.parameters.showEyeIcon)
        {
            elem.setEyeButtonSelected(item.parameters.setEyeButtonSelected);
        }
        // Setting the checkbox here sends no event to the listener, because m_SystemWork is still
        // true during update.
        elem.setSelected(item.parameters.isCheckBoxChecked);
        elem.isCheckboxSelected();
        return elem;
    }

    /**
     * Each item is one row, and target is the object handed back to the listener. This is an inner
     * class, so instances are created through a group, as group.new ObjectBrowserItem(obj, text).
     */
    public class ObjectBrowserItem
    {
        public final Object target;
        public String text;
        public final ObjectBrowerItemParameters parameters = new ObjectBrowerItemParameters();
        public final ArrayList<ObjectBrowserItem> children = new ArrayList<>();

        public ObjectBrowserItem(Object targetObject, String text)
        {
            this.target = targetObject;
            this.text = text;
        }
    }

    /**
     * Per-row display options that createElement reads once per rebuild. Changes made later appear
     * only after init, or, for text, eye, toggle and slider value, after updateElement.
     */
    public class ObjectBrowerItemParameters
    {
        public boolean showEyeIcon = true;
        public boolean setEyeButtonSelected = true;
        public boolean showCheckBox = true;
        public boolean showDeleteButton = false;
        public boolean showColorPicker = false;
        public boolean isUndefined = false;
        public boolean isSelected = false;
        public boolean showPropertiesButton = true;
        public boolean isCheckBoxChecked = false;
        public Color elementColor = Color.RED;

        public final SliderParameters slider = new SliderParameters();
        public ObjectSelectionElement.SelectedStateRenderingMode selectedStateRenderingMode = ObjectSelectionElement.SelectedStateRenderingMode.BACKGROUND;
        public ObjectSelectionElement.ElementBorderStyle elementBorderStyle = ObjectSelectionElement.ElementBorderStyle.NONE;
        public int indentation;

        /**
         * min, max and value are integer slider positions. scale and decimalFormat are passed
         * unchanged to createImageSliderElementPanel.
         */
        public class SliderParameters
        {
            public boolean show = false;
            public int max = 100;
            public int min = 0;
            public double scale = 1.0;
            public int value = 50;
            public String tooltip = "";
            public int labelWidth = 40;
            public DecimalFormat decimalFormat = new DecimalFormat("##0 %");
        }
    }

    /**
     * A null header still creates the tool element with an empty title, but the tool panel is then
     * never added to the base panel.
     */
    @Override
    protected void createToolPanels()
    {
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth, m_IsDark);
        m_ToolElement.showCheckBox(m_showToolElementCheckBox);
        m_ToolElement.showColorButton(m_showToolElementColorPicker);
        m_ToolElement.addDistanceMeasumentButton(m_addToolElementMeasurementButton);
        m_ToolElement.showAutoUpdateOnButton(m_showToolElementAutoUpdateButton);
        m_ToolElement.showDeleteButton(m_showToolElementDeleteButton);
        m_ToolElement.showEyeButton(m_showToolElementEyeButton);
        m_ToolElement.createToolPanel(m_toolElementHeader == null ? "" : m_toolElementHeader);
        m_ToolPanel.add(m_ToolElement.getBasePanel());

        if (m_toolElementHeader != null)
        {
            m_BasePanel.add(m_ToolPanel);
        }
    }

    /**
     * Toggling works as a single selection: turning one row on switches off every other toggled
     * row in the flat list, children included. The listener then receives the row's target.
     */
    @Override
    protected void elementToggled(int elementId, boolean toggled)
    {
        if (toggled)
        {
            for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey))
            {
                if (elem.getId() != elementId && elem.isToggled())
                {
                    elem.setToggled(false);
                }
            }
        }
        if (m_Listener != null)
        {
            if (toggled)
            {
                m_Listener.onObjectToggled(m_ElementIdMap.get(elementId).target);
            }
            else
            {
                m_Listener.onObjectUntoggled(m_ElementIdMap.get(elementId).target);
            }
        }
    }

    /**
     * type is ignored; every properties request is reported with the row's target only.
     */
    @Override
    protected void onElementProperties(int elementId, int type)
    {
        if (m_Listener != null)
        {
            m_Listener.onObjectPropertiesEdited(m_ElementIdMap.get(elementId).target);
        }
    }

    /**
     * A single-row delete is sent as a one-element list, so the listener handles single and bulk
     * deletes through the same callback.
     */
    @Override
    protected void deleteElement(int elementId, int elementType)
    {
        if (m_Listener != null)
        {
            ArrayList<Object> objs = new ArrayList<Object>();
            objs.add(m_ElementIdMap.get(elementId).target);
            m_Listener.onObjectsDeleted(objs);
        }
    }

    /**
     * Eye button on the tool row, which applies to all objects. The tool button's state is set
     * only when a listener exists.
     */
    @Override
    protected void eyeSelected(boolean selected)
    {
        if (m_Listener != null)
        {
            if (selected)
            {
                m_Listener.onAllObjectsSetVisible();
            }
            else
            {
                m_Listener.onAllObjectsSetInvisible();
            }
            m_ToolElement.setEyeButtonSelected(selected);
        }
    }

    /**
     * Collects the targets of every checked row, children included, in display order. The list may
     * be empty. The tool row's checkbox is cleared afterwards.
     */
    @Override
    protected void deleteSelected()
    {
        if (m_Listener != null)
        {
            ArrayList<Object> objs = new ArrayList<>();
            for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey))
            {
                if (elem.isCheckboxSelected())
                {
                    objs.add(m_ElementIdMap.get(elem.getId()).target);
                }
            }
            m_Listener.onObjectsDeleted(objs);
            m_ToolElement.setSelected(false);
        }
    }

    @Override
    public void toolDoubleClicked()
    {
        super.toolDoubleClicked();
        if (m_Listener != null)
        {
            m_Listener.onToolBarDoubleClicked();
        }
    }

    /**
     * Sends the targets of all checked rows, children included. The button is enabled only when
     * exactly two top-level items are checked.
     */
    @Override
    public void createDistanceMeasurement()
    {
        if (m_Listener != null)
        {
            ArrayList<Object> objs = new ArrayList<>();
            for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey))
            {
                if (elem.isCheckboxSelected())
                {
                    objs.add(m_ElementIdMap.get(elem.getId()).target);
                }
            }
            m_Listener.onCreateDistanceMeasurement(objs);
            m_ToolElement.setSelected(false);
        }
    }

    @Override
    public void setAutoUpdateOn(boolean value)
    {
        if (m_Listener != null)
        {
            m_Listener.onAutoUpdate(value);
        }
    }

    /**
     * Skipped while update rebuilds the rows, so only checkbox changes made by the user reach the
     * listener.
     */
    @Override
    protected void elementCheckboxSelected(int elementId, boolean selected)
    {
        if (m_SystemWork)
        {
            return;
        }
        if (m_Listener != null)
        {
            if (selected)
            {
                m_Listener.onObjectChecked(m_ElementIdMap.get(elementId).target);
            }
            else
            {
                m_Listener.onObjectUnChecked(m_ElementIdMap.get(elementId).target);
            }
        }
    }

    /**
     * Eye button on a single row, as opposed to the tool-row eye handled by the other eyeSelected.
     */
    @Override
    protected void eyeSelected(int elementId, boolean selected)
    {
        if (m_Listener != null)
        {
            if (selected)
            {
                m_Listener.onObjectSetVisible(m_ElementIdMap.get(elementId).target);
            }
            else
            {
                m_Listener.onObjectSetInvisible(m_ElementIdMap.get(elementId).target);
            }
        }
    }

    /**
     * objectType is not used; colorOfSelectedChanged passes -1.
     */
    @Override
    protected void elementColorChanged(int elementId, Color newColor, int objectType)
    {
        if (m_Listener != null)
        {
            m_Listener.onObjectColorChanged(m_ElementIdMap.get(elementId).target, newColor);
        }
    }

    /**
     * Routes the color through elementColorChanged for each checked row, so the listener gets one
     * onObjectColorChanged call per object. The tool checkbox is cleared even when there is no
     * listener.
     */
    @Override
    protected void colorOfSelectedChanged(Color newColor)
    {
        new ArrayList<>();
        for (ObjectSelectionElement elem : m_ElementGroups.get(m_GroupKey))
        {
            if (elem.isCheckboxSelected())
            {
                elementColorChanged(elem.getId(), newColor, -1);
            }
        }
        m_ToolElement.setSelected(false);
    }

    /**
     * val is the slider's integer position, passed on unchanged.
     */
    @Override
    protected void sliderValueChanged(int elementId, int val)
    {
        if (m_Listener != null)
        {
            m_Listener.onSliderValueChanged(m_ElementIdMap.get(elementId).target, val);
        }
    }

    /**
     * Every callback receives ObjectBrowserItem targets rather than the items themselves. The
     * delete and measurement callbacks receive lists that the group builds fresh for each call.
     */
    public interface ObjectBrowserGroupEventListener
    {
        void onObjectToggled(Object obj);

        void onObjectUntoggled(Object obj);

        void onObjectPropertiesEdited(Object obj);

        void onObjectsDeleted(ArrayList<Object> objs);

        void onObjectChecked(Object obj);

        void onObjectUnChecked(Object obj);

        void onToolBarDoubleClicked();

        void onCreateDistanceMeasurement(ArrayList<Object> objs);

        void onObjectSetInvisible(Object obj);

        void onObjectSetVisible(Object obj);

        void onAllObjectsSetInvisible();

        void onAllObjectsSetVisible();

        void onObjectColorChanged(Object obj, Color color);

        void onSliderValueChanged(Object obj, int sliderVal);

        void onAutoUpdate(boolean value);
    }
}
