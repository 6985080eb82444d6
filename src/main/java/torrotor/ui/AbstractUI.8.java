/*
 * Builds the shared toolbar and side-panel parts of a 3D image view: a set of exclusive
 * measurement and drawing toggle buttons, a slice-thickness combo box, annotation and TMJ toolbar
 * panels, and a collapsible object browser. Subclasses must set the controllers, the module, the
 * panel FIFO, the control panel and the browser groups before they call these builders, because
 * the builders and their listeners read those fields directly. Each button click calls
 * onMeasureMode with its own mode code and then unselectOtherExclusiveButtons. A thickness choice
 * is sent to both the image controller and the action controller under getUIKey(). Only the length
 * button keeps extra state, m_PolyMeasurement, which its corner popup switches.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IColorReceiver;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;

/**
 * Listens for action-mode and image changes and takes colors. The listener callbacks,
 * onMeasureMode and getUIKey are called here but are not defined in this class.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
	protected RendererPanelRT m_RendererPanel; 

	protected PanelFiFo 						m_PanelFiFo;
 
	protected JComboBox 						m_ComboResample;
	protected Action 							m_ResamplingAction;

	/**
	 * Collects every toggle that createAnnotationButtons makes. Each call to that method appends
	 * six more buttons and never removes any.
	 */
	protected LinkedList<AbstractButton> 		m_ExclusiveButtons = new LinkedList<AbstractButton>();

	protected JPanel 							m_ControlPanel; 

	protected JToggleButton 					m_ButtonMeasureLength;
	protected JToggleButton 					m_ButtonMeasureAngle;
	protected JToggleButton 					m_DrawTextButton;
	protected JToggleButton 					m_DrawArrowButton;
	protected JToggleButton 					m_DrawRectButton;
	protected JToggleButton 					m_DrawEllipseButton;

	public ImageController 						m_ImageController;
	public ActionController 					m_Controller;
	public Img3DModule 							m_Img3DModule;

	protected JPanel 							m_ObjectBrowserPanel;
	protected JPanel 							m_ObjectBrowserLabelPanel;
	/**
	 * Sets the step for the thickness combo labels. Change it before calling setResamplingValues
	 * with updateItems true, because existing labels are not rebuilt otherwise.
	 */
	protected double 							m_PixelSize = 0.16;

	protected SegmentedObjectsBrowserGroup 		m_segmentedObjectsGroup;
	protected AnnotationObjectBrowserGroup 		m_AnnotationObjBGrp;
	protected ViewObjectBrowserGroup 			m_ViewObjBGrp;
	protected SurfaceModelObjectBrowserGroup 	m_ProfaceObjGrp;
	protected NerveObjectBrowserGroup 			m_NerveObjGrp;
	protected ImplantObjectBrowserGroup 		m_ImplantObjGrp;
	protected ImplantObjectBrowserGroup 		m_FixationPinsObjGrp;
	protected SurfaceOverlayObjectBrowserGroup 	m_SurfaceOverlayObjGrp;
	protected GuideObjectBrowserGroup 			m_GuideObjGrp;
	/**
	 * The renderer-only groups from here to m_SegmentedToothObjGrp, plus m_ProfaceObjGrp, are read
	 * only when m_RendererPanel is non-null. The other groups are always read and must not be
	 * null.
	 */
	protected UpperAutoSegmentedToothObjectBrowserGroup				m_UpperAutoSegmentedToothObjectBrowserGroup;
	protected LowerAutoSegmentedToothObjectBrowserGroup				m_LowerAutoSegmentedToothObjectBrowserGroup;
	protected SegmentedToothObjectBrowserGroup	m_SegmentedToothObjGrp;

	protected boolean 							m_ObjectBrowserKeysEnabled = true; 
	/**
	 * Chooses which mode and icons a plain click on the length button uses. Only the corner popup
	 * items change it, so it stays false until the polyline item is picked.
	 */
	private boolean 		m_PolyMeasurement = false; 
	

	/**
	 * Receives the same annotation buttons as the returned list, typed as Object.
	 */
	protected LinkedList<Object> m_PopupAnnotationButtonList = new LinkedList<Object>();
	
	/**
	 * Each call makes new buttons, overwrites the button fields, and appends to m_ExclusiveButtons
	 * and m_PopupAnnotationButtonList. Calling it twice leaves the old buttons in both lists.
	 */
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		Action action = null;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();

				// Mirrors the source's selection onto the field. The field and the source are the
				// same button here, so this only keeps them in step.
				m_ButtonMeasureLength.setSelected(b.isSelected());
				// Resets the icons on every click, so the button keeps the look of the mode last
				// picked from the popup: mode 2 with plain icons, or mode 3 with polyline icons.
				if (!m_PolyMeasurement) {
					m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
					m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
					onMeasureMode(b.isSelected(), 2);

				} else {
					m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
					m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
					onMeasureMode(b.isSelected(), 3);
				}
				
				unselectOtherExclusiveButtons(m_ButtonMeasureLength);
			}
		};
		m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(action,ResImg.loadIcon("i_length_32.png"),
				ResImg.loadIcon("i_length_32_s.png"),ResImg.loadIcon("i_length_32_h.png"),ResImg3D.TIP_MEASURE_LENGTH,
				toggleButton,"ResImg3D.TIP_MEASURE_LENGTH");
		buttonList.add(m_ButtonMeasureLength);
		m_ExclusiveButtons.add(m_ButtonMeasureLength);

		//Popup for length measurement
		MouseListener ml1 = new MouseAdapter() {
			// Holds the press timestamp from the event's getWhen, so the release can measure how
			// long the button was held.
			long down;
			
			public void mousePressed(MouseEvent me) {				
				down = me.getWhen();				
			}
			public void mouseReleased(MouseEvent me) {						
				// Opens the menu after a hold longer than 500 ms, or on a release past 25 px on
				// both axes. For example, a quick click at (30, 30) opens it, and a quick click at
				// (10, 30) does not.
				if (me.getWhen() - down > 500 || ((me.getX() > 25) && (me.getY() > 25))) {
					JPopupMenu pop = new JPopupMenu();
					
					JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_lc.png")));
					it1.addActionListener(new ActionListener() {						
						public void actionPerformed(ActionEvent ae) {
							// Defers the switch to a later event-queue turn, after the menu item's
							// own action handling finishes.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_ButtonMeasureLength.setSelected(true);	
									m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
									m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
									m_PolyMeasurement = false;
									onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
									unselectOtherExclusiveButtons(m_ButtonMeasureLength);
									m_Img3DModule.closePopup();
								}
							});
							
						}	
					});
					
					JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
					it2.addActionListener(new ActionListener() {						
						public void actionPerformed(ActionEvent ae) {								
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_ButtonMeasureLength.setSelected(true);
									m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
									m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
									m_PolyMeasurement = true;									
									onMeasureMode(m_ButtonMeasureLength.isSelected(), 3);
									unselectOtherExclusiveButtons(m_ButtonMeasureLength);
									m_Img3DModule.closePopup();
								}
							});							
						}	
					});
					
					pop.add(it1);
					pop.add(it2);
					
					// Shows the popup at (25, 25) on the pressed component, which lines it up with
					// that corner threshold.
					pop.show((Component)me.getSource(), 25, 25);							
				}				
			}
		};
		
		// The listener is not added to the button here. It is only stored under this client
		// property.
		m_ButtonMeasureLength.putClientProperty("Romexis.cornerMenu", ml1);
		m_ButtonMeasureLength.putClientProperty("Romexis.Dont.Close.Popup", java.lang.Boolean.TRUE);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				// Angle, text, arrow, rectangle and ellipse each pass a fixed mode code (1, 4, 5,
				// 6, 7) and have no popup.
				onMeasureMode(b.isSelected(), 1);
				unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
			}
		};
		m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(action, ResImg.loadIcon("i_angle_32.png"),
				ResImg.loadIcon("i_angle_32_s.png"), ResImg.loadIcon("i_angle_32_h.png"),
				ResImg3D.TIP_MEASURE_ANGLE, toggleButton,
				"ResImg3D.TIP_MEASURE_ANGLE");
		buttonList.add(m_ButtonMeasureAngle);
		m_ExclusiveButtons.add(m_ButtonMeasureAngle);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 4);
				unselectOtherExclusiveButtons(m_DrawTextButton);
			}
		};
		// Uses createTbButton, whose argument order differs: the hover icon comes before the
		// selected icon, and the tooltip key comes before the toggle flag.
		m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(action,
				ResImg.loadIcon("i_draw_text.png"),
				ResImg.loadIcon("i_draw_text_h.png"),
				ResImg.loadIcon("i_draw_text_s.png"),
				ResImg.TIP_DRAW_TEXT, "ResImg.TIP_DRAW_TEXT",toggleButton);
		buttonList.add(m_DrawTextButton);
		m_ExclusiveButtons.add(m_DrawTextButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 5);
				unselectOtherExclusiveButtons(m_DrawArrowButton);
			}
		};
		m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_arrow_text.png"),
				ResImg3D.loadIcon("i_arrow_text_s.png"),
				ResImg3D.loadIcon("i_arrow_text_h.png"),
				ResImg.TIP_DRAW_ARROW, toggleButton,
				"ResImg.TIP_DRAW_ARROW");
		buttonList.add(m_DrawArrowButton);
		m_ExclusiveButtons.add(m_DrawArrowButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 6);
				unselectOtherExclusiveButtons(m_DrawRectButton);
			}
		};
		m_DrawRectButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg.loadIcon("i_draw_rectangle.png"),
				ResImg.loadIcon("i_draw_rectangle_s.png"),
				ResImg.loadIcon("i_draw_rectangle_h.png"),
				ResImg.TIP_DRAW_RECT, toggleButton,
				"ResImg.TIP_DRAW_RECT");
		buttonList.add(m_DrawRectButton);
		m_ExclusiveButtons.add(m_DrawRectButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();				
				onMeasureMode(b.isSelected(), 7);
				unselectOtherExclusiveButtons(m_DrawEllipseButton);
			}
		};
		m_DrawEllipseButton = (JToggleButton) ButtonFactory.createButton(
				action, ResImg.loadIcon("i_draw_ellipse.png"),
				ResImg.loadIcon("i_draw_ellipse_s.png"),
				ResImg.loadIcon("i_draw_ellipse_h.png"),
				ResImg.TIP_DRAW_ELLIPSE, toggleButton,
				"ResImg.TIP_DRAW_ELLIPSE");
		buttonList.add(m_DrawEllipseButton);
		m_ExclusiveButtons.add(m_DrawEllipseButton);

		m_PopupAnnotationButtonList.addAll(buttonList);
		

		return buttonList;
	}
	
	protected JPanel createThicknessComboPanel() {
		m_ComboResample = new JComboBox<String>();		
		// Runs before m_ResamplingAction exists, so the listener removal and re-adding inside are
		// done with a null action.
		setResamplingValues(2, true);
		m_ComboResample.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Clears the initial selection of item 2. The listener is not attached yet, so no
		// thickness is sent.
		m_ComboResample.setSelectedIndex(-1);
		m_ComboResample.setEditable(false);
		JPanel rsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		rsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		rsPanel.setOpaque(false);

		m_ResamplingAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				UsageTrackingTools.registerEventWithDetails("Thickness value change", m_ComboResample.getSelectedItem().toString());
				
				int index = m_ComboResample.getSelectedIndex();

				// the last, empty item selects no thickness
				if (index != m_ComboResample.getItemCount() - 1) {
					// Converts the zero-based row into a voxel count. For example, row 2 ("0.480
					// mm" at the default pixel size) sends 3 to both controllers.
					m_ImageController.setThicknessInVoxels(index + 1);
					// The action controller stores the thickness per UI key, while the image
					// controller takes it directly.
					m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
				}
			}
		};
		m_ComboResample.addActionListener(m_ResamplingAction);


		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		m_ComboResample.setOpaque(false);
		PanelFactory.setDockedLookAndFeel(m_ComboResample);

		JLabel label = new JLabel(ResImg3D.L_THICKNESS);
		// Caps the label at its preferred width so the box layout gives the spare width to the
		// combo.
		label.setMaximumSize(label.getPreferredSize());
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setForeground(LAFConstants.GREY0);
		label.setFont(RomexisLookAndFeel.getMediumFont());
		label.setOpaque(false);

		wrapper.add(m_ComboResample);
		rsPanel.add(label);
		rsPanel.add(Box.createHorizontalStrut(4));
		rsPanel.add(wrapper);
		
		// Fixes the panel at its current preferred size. Later changes to label or item widths
		// will not resize it.
		LayoutTools.setComponentSize(rsPanel, rsPanel.getPreferredSize().width,	rsPanel.getPreferredSize().height);
		return rsPanel;
	}
	
	/**
	 * Rebuilds the list when asked to, or when index is past the end, then selects index, or item
	 * 2 if index is negative. An index that is still past the end leaves the selection as it is.
	 */
	protected void setResamplingValues(int index, boolean updateItems) {
		try {
			// JComboBox fires action events on removeAllItems, addItem and setSelectedIndex.
			// Detaching the action first keeps these programmatic changes from sending thickness
			// values or usage events.
			m_ComboResample.removeActionListener(m_ResamplingAction);
	
			if (updateItems || index >= m_ComboResample.getItemCount()) {
	
				m_ComboResample.removeAllItems();
				double depth = 0;
				int n = 1;
				// With the default 0.16 mm the loop adds 0.160 through 5.120 mm, which is 32
				// items. It stops after the first depth at or above 5, and the n > 40 cap limits
				// the list to 40 items for very small pixel sizes.
				while (depth < 5) {
				   depth = m_PixelSize*n;
	
					m_ComboResample.addItem(String.format("%.3f mm ", depth));
					n++;
	
					if (n > 40)
						break;
				}
				// The trailing empty item is the one the action ignores. With the default pixel
				// size it sits at index 32 of 33.
				m_ComboResample.addItem("");
			}
	
			if (index < 0)
				m_ComboResample.setSelectedIndex(2);
			else {
				if (index < m_ComboResample.getItemCount())
					m_ComboResample.setSelectedIndex(index);
			}
	
			// Makes the popup tall enough to show every item without scrolling.
			m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
			m_ComboResample.addActionListener(m_ResamplingAction);
		} catch(Exception e) {
			try {
				throw new Exception();
			} catch (Exception ex) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}
	

	/**
	 * Builds a fresh set of annotation buttons on every call through createAnnotationButtons, so
	 * it shares that method's effect on the exclusive and popup lists.
	 */
	protected JPanel createAnnotationToolPanel(int maintoolbar, int subtoolbar) {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);
		
		annoPanel.setBackground(LAFConstants.grey7);
		
		annoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		LinkedList<AbstractButton> buttonList = createAnnotationButtons();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -6, maintoolbar, subtoolbar, true,false);
		buttonPanel.add(tbg0);
		
		buttonPanel.setBackground(LAFConstants.grey7);
		buttonPanel.setOpaque(false);
		
		annoPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		return annoPanel;
	}	

	/**
	 * Wraps buttons made by the caller in a toolbar titled with the TMJ label. Unlike the
	 * annotation panel, it makes no buttons and records nothing in the shared lists.
	 */
	protected JPanel createTMJPanel(LinkedList<AbstractButton> buttonList,  int maintoolbar, int subtoolbar) {
		JPanel TMJPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		TMJPanel.setOpaque(false);
		TMJPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		TMJPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TMJ, buttonList, -6, maintoolbar, subtoolbar, true,false);
		buttonPanel.add(tbg0);
		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buttonPanel.setOpaque(false);
		
		TMJPanel.add(buttonPanel);	
		
		return TMJPanel;
	}	
	
	/**
	 * Needs m_PanelFiFo, m_ControlPanel, m_ImageController and the always-used groups set
	 * beforehand. fifoIndex is the slot the label's clicks open and close in the FIFO.
	 */
	protected void addObjectBrowserGroup(final int fifoIndex) {

		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.add(m_ViewObjBGrp.getBasePanel());
		groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
		groupsPanel.add(m_NerveObjGrp.getBasePanel());
		groupsPanel.add(m_ImplantObjGrp.getBasePanel());
		groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);	
				
		if (m_RendererPanel != null) {
			groupsPanel.add(m_segmentedObjectsGroup.getBasePanel());
			groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
			groupsPanel.add(m_GuideObjGrp.getBasePanel());
			groupsPanel.add(m_UpperAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_LowerAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
		}
		// A second check on the same condition. It places the surface-model group after the tooth
		// groups.
		if (m_RendererPanel != null) {
			groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
		}

		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupsPanel);
		m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ObjectBrowserPanel.setAlignmentX(CENTER_ALIGNMENT);

		m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// Toggles on press, based on the panel's current visibility. Opening is refused
				// while no image is available, but closing is always allowed.
				if (m_ObjectBrowserPanel.isVisible())
					m_PanelFiFo.close(fifoIndex);
				else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(fifoIndex);
            
					}
				}
			}
		});

		// Registers the panel and its label with the FIFO before hiding the panel, so the browser
		// starts collapsed.
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);

		// Adds the label above the panel in the control panel, so the header stays visible when
		// the browser is collapsed.
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
	}

	/**
	 * Only stores the flag. Nothing in this class reads it.
	 */
	public void setObjectBrowserKeysEnabled(boolean enabled) {
		m_ObjectBrowserKeysEnabled = enabled;
	}

	/**
	 * Does nothing here and can be overridden by subclasses.
	 */
	public  void pressedFB() {}
}
