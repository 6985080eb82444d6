/*
 * One row of an object browser group: an optional collapse button, check box and colour button,
 * the object's name, and optional buttons (up/down, arrow, lock, align, eye, properties, delete,
 * distance measurement, automatic update). Every user action is reported to the owning
 * ObjectSelectionGroup through its hooks. Rows can hold grouped child rows (e.g. a slider) that
 * are shown below them and collapse with them. The same class makes the tool row (header of the
 * group, whose actions apply to all or the selected rows) and the group header rows.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

/**
 * The Kind set by the create call decides which group hook each button or click reaches. The show
 * flags are read only by layoutRow, so they must be set before calling createBasicElementPanel,
 * createToolPanel or createHeaderElementPanel.
 */
public class ObjectSelectionElement {

	/** How a toggled (selected) row is shown. */
	public enum SelectedStateRenderingMode {
		/**
		 * BACKGROUND gives a toggled row the group's select background and selected text colour.
		 * TEXT_COLOR changes only the text colour, and NONE changes nothing.
		 */
		BACKGROUND, TEXT_COLOR, NONE
	}

	/** Border drawn around the row. */
	public enum ElementBorderStyle {
		NONE, LINE, BOTTOM_LINE
	}

	/**
	 * Set by the create methods. The listeners read it at click time to choose among the group
	 * hooks.
	 */
	private enum Kind {
		ELEMENT, TOOL, HEADER, SLIDER
	}

	/**
	 * Every row is fixed to the group's width and this height in pixels. The slider value label is
	 * 4 pixels lower.
	 */
	private static final int ROW_HEIGHT = 26;

	private final ObjectSelectionGroup m_Group;
	private final int m_MaxWidth;
	private final boolean m_IsDark;
	private Kind m_Kind = Kind.ELEMENT;
	/**
	 * Stays -1 until createBasicElementPanel or createImageSliderElementPanel sets an object id.
	 */
	private int m_Id = -1;
	/**
	 * Set only for header rows, which report it to the group's header hooks.
	 */
	private String m_GroupKey;

	private final JPanel m_BasePanel = new JPanel();
	private final JPanel m_RowPanel = new JPanel(new BorderLayout());
	private final JPanel m_LeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));
	private final JPanel m_RightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 1));
	/**
	 * Holds the grouped child rows. Its visibility is the collapse state, and getRowCnt reads it.
	 */
	private final JPanel m_ChildPanel = new JPanel();
	private final JLabel m_Label = new JLabel();
	private final JCheckBox m_CheckBox = new JCheckBox();
	private final JButton m_ColorButton = new JButton(" ");
	private final JToggleButton m_CollapseButton = new JToggleButton("-");
	/**
	 * The eye starts selected, so a new row shows as visible until a group sets it otherwise.
	 */
	private final JToggleButton m_EyeButton = new JToggleButton("o", true);
	private final JToggleButton m_LockButton = new JToggleButton("L");
	private final JToggleButton m_VerticalArrowButton = new JToggleButton("^");
	private final JToggleButton m_DistanceButton = new JToggleButton("|-|");
	private final JToggleButton m_AutoUpdateButton = new JToggleButton("A");
	private final JButton m_UpButton = new JButton("^");
	private final JButton m_DownButton = new JButton("v");
	private final JButton m_AlignButton = new JButton("=");
	private final JButton m_PropertiesButton = new JButton("...");
	private final JButton m_DeleteButton = new JButton("x");
	/**
	 * The slider fields stay null until a slider row is created; isSliderEnabled and
	 * setSliderValue check for this.
	 */
	private JSlider m_Slider;
	private JLabel m_SliderLabel;
	private DecimalFormat m_SliderFormat;
	private double m_SliderScale = 1.0;

	private boolean m_ShowCheckBox, m_ShowColorButton, m_ShowEyeButton, m_ShowLockButton, m_ShowAlignButton;
	private boolean m_ShowUpButton, m_ShowDownButton, m_ShowVerticalArrowButton, m_ShowPropertiesButton;
	private boolean m_ShowDeleteButton, m_ShowCollapseButton, m_ShowDistanceButton, m_ShowAutoUpdateButton;
	private boolean m_CheckBoxFirst = true;
	private boolean m_PanelSelectingAllowed = true;
	private boolean m_ToggleMode = false;
	private boolean m_Toggled = false;
	private boolean m_Locked = false;
	/**
	 * Each level shifts the row's contents right by 12 pixels.
	 */
	private int m_Indentation = 0;
	private int m_SortingOrdinal = 0;
	private Color m_ElementColor = Color.BLUE;
	private Color m_TextColor;
	private SelectedStateRenderingMode m_RenderingMode = SelectedStateRenderingMode.BACKGROUND;
	private ElementBorderStyle m_BorderStyle = ElementBorderStyle.NONE;
	private ObjectSelectionElement m_ParentElement;
	private Vector<ObjectSelectionElement> m_GroupedElements = new Vector<ObjectSelectionElement>();

	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth) {
		this(group, maxWidth, true);
	}

	public ObjectSelectionElement(ObjectSelectionGroup group, int maxWidth, boolean isDark) {
		m_Group = group;
		m_MaxWidth = maxWidth;
		m_IsDark = isDark;
		// The text colour defaults to the group's element text colour, or to black when no group
		// is given.
		m_TextColor = (group != null) ? group.m_ElementTextColor : Color.BLACK;
		m_BasePanel.setLayout(new BoxLayout(m_BasePanel, BoxLayout.Y_AXIS));
		m_BasePanel.setOpaque(false);
		m_ChildPanel.setLayout(new BoxLayout(m_ChildPanel, BoxLayout.Y_AXIS));
		m_ChildPanel.setOpaque(false);
		m_LeftPanel.setOpaque(false);
		m_RightPanel.setOpaque(false);
		// Small margins keep the buttons within the fixed row height, and making them
		// non-focusable stops a click from taking the keyboard focus.
		for (AbstractButton b : new AbstractButton[] { m_ColorButton, m_CollapseButton, m_EyeButton, m_LockButton,
				m_VerticalArrowButton, m_DistanceButton, m_AutoUpdateButton, m_UpButton, m_DownButton, m_AlignButton,
				m_PropertiesButton, m_DeleteButton }) {
			b.setMargin(new java.awt.Insets(0, 3, 0, 3));
			b.setFocusable(false);
		}
		m_CheckBox.setOpaque(false);
		// The listeners are wired once, here. Because they read m_Kind and m_Id when clicked, they
		// follow any later create call.
		wireActions();
	}

	// ------------------------------------------------------------ building

	private void wireActions() {
		m_CheckBox.addActionListener(e -> onCheckBox(m_CheckBox.isSelected()));
		m_ColorButton.addActionListener(e -> onColorButton());
		// A selected collapse button means collapsed, so the children are hidden.
		m_CollapseButton.addActionListener(e -> setChildrenVisible(!m_CollapseButton.isSelected()));
		m_EyeButton.addActionListener(e -> onEye(m_EyeButton.isSelected()));
		m_LockButton.addActionListener(e -> {
			// The row's own lock state is updated before the group hook runs. The hook gets only
			// the state, not this row's id.
			m_Locked = m_LockButton.isSelected();
			m_Group.lockSelected(m_Locked);
		});
		m_VerticalArrowButton.addActionListener(e -> m_Group.verticalArrowSelected(m_Id, m_VerticalArrowButton.isSelected()));
		m_DistanceButton.addActionListener(e -> m_Group.createDistanceMeasurement());
		m_AutoUpdateButton.addActionListener(e -> m_Group.setAutoUpdateOn(m_AutoUpdateButton.isSelected()));
		m_UpButton.addActionListener(e -> m_Group.onUpButton(m_Id));
		m_DownButton.addActionListener(e -> m_Group.onDownButton(m_Id));
		m_AlignButton.addActionListener(e -> m_Group.alignSelected());
		m_PropertiesButton.addActionListener(e -> m_Group.onElementProperties(m_Id, m_Id));
		m_DeleteButton.addActionListener(e -> {
			// On the tool row, delete means all checked rows; on any other row it means this row's
			// object.
			if (m_Kind == Kind.TOOL) {
				m_Group.deleteSelected();
			} else {
				m_Group.deleteElement(m_Id, m_Id);
			}
		});
		MouseAdapter rowMouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Tool and header rows react only to a double click. A single click on them is
				// ignored.
				if (m_Kind == Kind.TOOL || m_Kind == Kind.HEADER) {
					if (e.getClickCount() == 2) {
						m_Group.toolDoubleClicked();
					}
					return;
				}
				// Slider rows, and rows whose selecting is switched off (such as locked implants),
				// ignore clicks.
				if (!m_PanelSelectingAllowed || m_Kind != Kind.ELEMENT) {
					return;
				}
				// In toggle mode the row flips its own highlight and reports the new state.
				// Otherwise the group is told of the click and sets the highlight itself.
				if (m_ToggleMode) {
					setToggled(!m_Toggled);
					m_Group.elementToggled(m_Id, m_Toggled);
				} else {
					m_Group.elementSelected(m_Id);
				}
			}
		};
		m_RowPanel.addMouseListener(rowMouse);
		// The label gets the listener as well, because Swing delivers mouse events to the deepest
		// component that listens, so clicks on the text would not reach the row panel.
		m_Label.addMouseListener(rowMouse);
	}

	private void onCheckBox(boolean checked) {
		switch (m_Kind) {
		case TOOL:
			m_Group.groupSelected(checked);
			break;
		case HEADER:
			m_Group.groupCheckboxSelected(m_GroupKey, checked);
			break;
		default:
			m_Group.elementCheckboxSelected(m_Id, checked);
		}
	}

	private void onEye(boolean selected) {
		switch (m_Kind) {
		case TOOL:
			m_Group.eyeSelected(selected);
			break;
		case HEADER:
			m_Group.headerEyeSelected(m_GroupKey, selected);
			break;
		default:
			m_Group.eyeSelected(m_Id, selected);
		}
	}

	private void onColorButton() {
		Color c = JColorChooser.showDialog(m_BasePanel, m_Label.getText(), m_ElementColor);
		// A cancelled chooser returns null, which leaves the colour and the group untouched.
		if (c == null) {
			return;
		}
		setElementColor(c);
		// A colour picked on the tool row is reported as the colour for the selected rows.
		if (m_Kind == Kind.TOOL) {
			m_Group.colorOfSelectedChanged(c);
		} else {
			m_Group.elementColorChanged(m_Id, c, m_Id);
		}
	}

	/**
	 * Rebuilds the whole row from the current flags. The right-hand buttons always run in this
	 * order: up, down, arrow, align, lock, distance, auto update, eye, properties, delete.
	 */
	private void layoutRow() {
		m_LeftPanel.removeAll();
		m_RightPanel.removeAll();
		if (m_Indentation > 0) {
			m_LeftPanel.add(javax.swing.Box.createHorizontalStrut(m_Indentation * 12));
		}
		if (m_ShowCollapseButton) {
			m_LeftPanel.add(m_CollapseButton);
		}
		if (m_ShowCheckBox && m_CheckBoxFirst) {
			m_LeftPanel.add(m_CheckBox);
		}
		if (m_ShowColorButton) {
			m_LeftPanel.add(m_ColorButton);
		}
		m_LeftPanel.add(m_Label);
		if (m_ShowCheckBox && !m_CheckBoxFirst) {
			m_RightPanel.add(m_CheckBox);
		}
		addIf(m_ShowUpButton, m_UpButton);
		addIf(m_ShowDownButton, m_DownButton);
		addIf(m_ShowVerticalArrowButton, m_VerticalArrowButton);
		addIf(m_ShowAlignButton, m_AlignButton);
		addIf(m_ShowLockButton, m_LockButton);
		addIf(m_ShowDistanceButton, m_DistanceButton);
		addIf(m_ShowAutoUpdateButton, m_AutoUpdateButton);
		addIf(m_ShowEyeButton, m_EyeButton);
		addIf(m_ShowPropertiesButton, m_PropertiesButton);
		addIf(m_ShowDeleteButton, m_DeleteButton);
		m_RowPanel.removeAll();
		m_RowPanel.add(m_LeftPanel, BorderLayout.CENTER);
		m_RowPanel.add(m_RightPanel, BorderLayout.EAST);
		Dimension d = new Dimension(m_MaxWidth, ROW_HEIGHT);
		m_RowPanel.setPreferredSize(d);
		m_RowPanel.setMaximumSize(d);
		m_RowPanel.setMinimumSize(d);
		applyBorder();
		m_BasePanel.removeAll();
		m_BasePanel.add(m_RowPanel);
		// Child rows are re-added in list order, so the order of m_GroupedElements is the display
		// order.
		m_ChildPanel.removeAll();
		for (ObjectSelectionElement child : m_GroupedElements) {
			m_ChildPanel.add(child.getBasePanel());
		}
		m_BasePanel.add(m_ChildPanel);
		updateColors();
		m_BasePanel.revalidate();
	}

	private void addIf(boolean show, AbstractButton b) {
		if (show) {
			m_RightPanel.add(b);
		}
	}

	private void applyBorder() {
		switch (m_BorderStyle) {
		case LINE:
			m_RowPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			break;
		case BOTTOM_LINE:
			m_RowPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			break;
		default:
			m_RowPanel.setBorder(null);
		}
	}

	private void updateColors() {
		// Tool and header rows always use the header background. Other rows use the select
		// background only when toggled in BACKGROUND mode.
		boolean selectedLook = m_Toggled && m_RenderingMode == SelectedStateRenderingMode.BACKGROUND;
		Color bg = (m_Kind == Kind.TOOL || m_Kind == Kind.HEADER) ? m_Group.m_HeaderBgColor
				: (selectedLook ? m_Group.m_SelectColor : m_Group.m_ElementBgColor);
		m_RowPanel.setBackground(bg);
		m_RowPanel.setOpaque(true);
		Color fg = m_TextColor;
		if (m_Kind == Kind.TOOL || m_Kind == Kind.HEADER) {
			fg = m_Group.m_HeaderTextColor;
		} else if (m_Toggled && m_RenderingMode != SelectedStateRenderingMode.NONE) {
			fg = m_Group.getElementTextSelectedColor();
		}
		m_Label.setForeground(fg);
		m_ColorButton.setBackground(m_ElementColor);
	}

	/** Makes a row for the object elementId with its name and colour. */
	public void createBasicElementPanel(int elementId, String text, Color color) {
		createBasicElementPanel(elementId, text, color, false);
	}

	public void createBasicElementPanel(Integer elementId, String text, Color color) {
		createBasicElementPanel(elementId.intValue(), text, color, false);
	}

	/** @param undefined the object is not fully defined yet; its name is shown in italics */
	public void createBasicElementPanel(int elementId, String text, Color color, boolean undefined) {
		m_Kind = Kind.ELEMENT;
		m_Id = elementId;
		m_ElementColor = color;
		m_Label.setText(text);
		// An undefined object is shown in italics; a defined one resets the font to plain.
		m_Label.setFont(m_Label.getFont().deriveFont(undefined ? Font.ITALIC : Font.PLAIN));
		layoutRow();
	}

	/** Makes the tool row of a group, titled header. */
	public void createToolPanel(String header) {
		m_Kind = Kind.TOOL;
		m_Label.setText(header);
		m_Label.setFont(m_Label.getFont().deriveFont(Font.BOLD));
		layoutRow();
	}

	/** Makes the header row of the group groupKey, titled text. */
	public void createHeaderElementPanel(String text, String groupKey) {
		m_Kind = Kind.HEADER;
		m_GroupKey = groupKey;
		m_Label.setText(text);
		m_Label.setFont(m_Label.getFont().deriveFont(Font.BOLD));
		layoutRow();
	}

	/**
	 * Makes a slider row for the object elementId: values min..max, shown through format after
	 * multiplying by scale.
	 */
	public void createImageSliderElementPanel(int elementId, ImageIcon icon, int min, int max, int value, int labelWidth,
			String tooltip, DecimalFormat format, double scale) {
		m_Kind = Kind.SLIDER;
		m_Id = elementId;
		m_SliderFormat = format;
		m_SliderScale = scale;
		// The start value is clamped into range: min 0, max 100 and value 150 start the slider at
		// 100.
		m_Slider = new JSlider(min, max, Math.max(min, Math.min(max, value)));
		m_Slider.setOpaque(false);
		m_Slider.setToolTipText(tooltip);
		m_SliderLabel = new JLabel();
		m_SliderLabel.setPreferredSize(new Dimension(labelWidth, ROW_HEIGHT - 4));
		updateSliderLabel();
		m_Slider.addChangeListener(e -> {
			updateSliderLabel();
			// The label follows every move, but the group gets the value only once dragging stops.
			if (!m_Slider.getValueIsAdjusting()) {
				m_Group.sliderValueChanged(m_Id, m_Slider.getValue());
			}
		});
		m_Slider.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A press on a disabled slider is still reported, so the group can react to it.
				if (!m_Slider.isEnabled()) {
					m_Group.disabledSliderPressed(m_Id);
				}
			}
		});
		// Slider rows skip layoutRow, so they get no buttons, border, children or updateColors.
		m_RowPanel.removeAll();
		if (icon != null) {
			m_RowPanel.add(new JLabel(icon), BorderLayout.WEST);
		}
		m_RowPanel.add(m_Slider, BorderLayout.CENTER);
		m_RowPanel.add(m_SliderLabel, BorderLayout.EAST);
		Dimension d = new Dimension(m_MaxWidth, ROW_HEIGHT);
		m_RowPanel.setPreferredSize(d);
		m_RowPanel.setMaximumSize(d);
		m_RowPanel.setBackground(m_Group.m_ElementBgColor);
		m_BasePanel.removeAll();
		m_BasePanel.add(m_RowPanel);
	}

	private void updateSliderLabel() {
		// A value of 25 with scale 0.5 and format "0.0" shows "12.5". Without a format, the raw
		// double text is shown.
		double v = m_Slider.getValue() * m_SliderScale;
		m_SliderLabel.setText(m_SliderFormat != null ? m_SliderFormat.format(v) : String.valueOf(v));
		m_SliderLabel.setForeground(m_TextColor);
	}

	// ------------------------------------------------------------ options (set before creating)

	public void showCheckBox(boolean show) {
		m_ShowCheckBox = show;
	}

	public void showColorButton(boolean show) {
		m_ShowColorButton = show;
	}

	public void showEyeButton(boolean show) {
		m_ShowEyeButton = show;
	}

	public void showLockButton(boolean show) {
		m_ShowLockButton = show;
	}

	public void showAlignButton(boolean show) {
		m_ShowAlignButton = show;
	}

	public void showUpButton(boolean show) {
		m_ShowUpButton = show;
	}

	public void showDownButton(boolean show) {
		m_ShowDownButton = show;
	}

	public void showVerticalArrowButton(boolean show) {
		m_ShowVerticalArrowButton = show;
	}

	public void showPropertiesButton(boolean show) {
		m_ShowPropertiesButton = show;
	}

	public void showDeleteButton(boolean show) {
		m_ShowDeleteButton = show;
	}

	public void showCollapseButton(boolean show) {
		m_ShowCollapseButton = show;
	}

	public void showAutoUpdateOnButton(boolean show) {
		m_ShowAutoUpdateButton = show;
	}

	public void addDistanceMeasumentButton(boolean show) {
		m_ShowDistanceButton = show;
	}

	public void setVisibilityOfDistMeasurementTool(boolean visible) {
		// Shows or hides the button directly, without needing a relayout.
		m_DistanceButton.setVisible(visible);
	}

	public void setCheckBoxFirst(boolean first) {
		m_CheckBoxFirst = first;
	}

	public void allowPanelSelecting(boolean allow) {
		m_PanelSelectingAllowed = allow;
	}

	public boolean panelSelectingAllowed() {
		return m_PanelSelectingAllowed;
	}

	public void setToggleMode(boolean toggleMode) {
		m_ToggleMode = toggleMode;
	}

	public void setSelectedStateRenderingMode(SelectedStateRenderingMode mode) {
		m_RenderingMode = mode;
	}

	public void setBorderStyle(ElementBorderStyle style) {
		m_BorderStyle = style;
		// Unlike the show flags, the border takes effect at once.
		applyBorder();
	}

	public void setIndentation(int indentation) {
		m_Indentation = indentation;
	}

	// ------------------------------------------------------------ state

	public int getId() {
		return m_Id;
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	/** @return preferred height of the row and its visible children */
	public int getHeight() {
		// The preferred height includes the child panel, so visible child rows add to it.
		return m_BasePanel.getPreferredSize().height;
	}

	/** @return number of rows this element shows (itself and visible children) */
	public int getRowCnt() {
		// A row with two visible leaf children counts 3; once collapsed it counts 1. Each child
		// applies the same rule to its own children.
		int n = 1;
		if (m_ChildPanel.isVisible()) {
			for (ObjectSelectionElement child : m_GroupedElements) {
				n += child.getRowCnt();
			}
		}
		return n;
	}

	public void setText(String text) {
		m_Label.setText(text);
	}

	public void setTooltipText(String text) {
		m_Label.setToolTipText(text);
		m_RowPanel.setToolTipText(text);
	}

	public void setTextColor(Color c) {
		m_TextColor = c;
		updateColors();
	}

	public void setElementColor(Color c) {
		m_ElementColor = c;
		m_ColorButton.setBackground(c);
	}

	/** Sets the check box without reporting it. */
	public void setSelected(boolean selected) {
		// JCheckBox.setSelected fires no ActionEvent, so no group hook runs.
		m_CheckBox.setSelected(selected);
	}

	public boolean isCheckboxSelected() {
		return m_CheckBox.isSelected();
	}

	public void setToggled(boolean toggled) {
		m_Toggled = toggled;
		updateColors();
	}

	public boolean isToggled() {
		return m_Toggled;
	}

	public void setEyeButtonSelected(boolean selected) {
		// Changes only the button; like setSelected, it reaches no group hook.
		m_EyeButton.setSelected(selected);
	}

	public void setLockState(boolean locked) {
		m_Locked = locked;
		m_LockButton.setSelected(locked);
	}

	public void setVerticalArrowButtonSelected(boolean selected) {
		m_VerticalArrowButton.setSelected(selected);
		// The arrow text follows the state: "^" when selected, "v" when not.
		m_VerticalArrowButton.setText(selected ? "^" : "v");
	}

	public void setDistanceMeasurementButtonEnabled(boolean enabled) {
		m_DistanceButton.setEnabled(enabled);
	}

	public void setDistanceMeasurementButtonSelected(boolean selected) {
		m_DistanceButton.setSelected(selected);
	}

	public boolean isSliderEnabled() {
		return m_Slider != null && m_Slider.isEnabled();
	}

	/** Sets the slider without reporting it. */
	public void setSliderValue(int value) {
		if (m_Slider != null) {
			// All change listeners are removed for the moment, so the programmatic change never
			// calls sliderValueChanged. The label is then updated by hand, and the listeners are
			// put back.
			javax.swing.event.ChangeListener[] listeners = m_Slider.getChangeListeners();
			for (javax.swing.event.ChangeListener l : listeners) {
				m_Slider.removeChangeListener(l);
			}
			m_Slider.setValue(value);
			updateSliderLabel();
			for (javax.swing.event.ChangeListener l : listeners) {
				m_Slider.addChangeListener(l);
			}
		}
	}

	public void setSliderEnabled(boolean enabled) {
		if (m_Slider != null) {
			m_Slider.setEnabled(enabled);
		}
	}

	public int getObjectBrowserSortingOrdinal() {
		return m_SortingOrdinal;
	}

	public void setObjectBrowserSortingOrdinal(int ordinal) {
		m_SortingOrdinal = ordinal;
	}

	public void setParentElement(ObjectSelectionElement parent) {
		m_ParentElement = parent;
	}

	public ObjectSelectionElement getParentElement() {
		return m_ParentElement;
	}

	public Vector<ObjectSelectionElement> getGroupedElements() {
		return m_GroupedElements;
	}

	/** Child rows shown below this row. */
	public void setGroupedElements(Vector<ObjectSelectionElement> elements) {
		// Null becomes an empty list. The row is rebuilt only when it already has label text, so
		// before a create call the list is only stored.
		m_GroupedElements = (elements != null) ? elements : new Vector<ObjectSelectionElement>();
		if (m_Kind != Kind.SLIDER && m_Label.getText() != null && !m_Label.getText().isEmpty()) {
			layoutRow();
		}
	}

	/** Child rows that the collapse button hides and shows. */
	public void setCollapsableElements(Vector<ObjectSelectionElement> elements) {
		// The collapse button appears only when there is at least one child row to hide.
		m_ShowCollapseButton = elements != null && !elements.isEmpty();
		setGroupedElements(elements);
	}

	private void setChildrenVisible(boolean visible) {
		m_ChildPanel.setVisible(visible);
		// "-" marks an expanded row and "+" a collapsed one.
		m_CollapseButton.setText(visible ? "-" : "+");
		m_BasePanel.revalidate();
	}
}
