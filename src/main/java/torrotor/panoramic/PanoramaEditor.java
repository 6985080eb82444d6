/*
 * Builds the row of buttons for working with panoramic curves: drawing, deleting, choosing from a
 * popup list, editing, autofit, autofocus and MAP mode. Each button's action forwards to the
 * shared ActionController and updates the local m_DrawingMode and m_EditMode flags. Draw and edit
 * never stay on together, since turning one on first switches the other off in the controller and
 * in the UI. Mode-change and slice-change events arriving from outside update the same flags, the
 * toggle buttons and the popup of curves. getPanel marks the editor as activated, and conclude
 * later switches off any active mode and clears the mode buttons.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.types.RxProperties;

import sellemex.types_3d.Constant3D;

public class PanoramaEditor implements SliceChangeListener, ActionModeChangeListener
{
	/**
	 * The titled border's caption is chosen once, at construction, from the KEY_B_IS_MEDICAL
	 * boolean property.
	 */
	Border border = BorderFactory.createLineBorder(Color.WHITE,1);
	Border m_Border = new TitledBorder(border, (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?(ResImg3D.L_CURVED_REFORMAT):(ResImg3D.L_PANORAMIC));  
	
	private JToggleButton m_DrawButton;
	private JToggleButton m_EditButton;
	
	private JButton m_PanoramicAutofitButton;
	private JButton m_PanoramicMAPButton;
	private JToggleButton m_PanoramicAutofocusButton;
	private ActionController m_Controller;
	/**
	 * Holds every button created with isModeButton true; deselectButtons walks only this list, so
	 * the autofocus toggle is never cleared by it.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
	/**
	 * Assigned at the end of createPanel; getButtonList hands out copies of it.
	 */
	private LinkedList<AbstractButton> m_ButtonList = new LinkedList<AbstractButton>();
	/**
	 * Stays empty unless the constructor's addButtonsToPanel flag was true.
	 */
	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);
	
	/**
	 * Replaced wholesale by slice events; updateMenuItems builds the popup entries from whatever
	 * list is held here.
	 */
	private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();

	private JPopupMenu m_PanCurveList;
	/**
	 * One listener shared by every popup item; it reads the clicked item's text as the curve id.
	 */
	private ActionListener m_MenuListener;

	private boolean m_DrawingMode = false;
	private boolean m_EditMode = false;
	/**
	 * Set by getPanel or by switching draw or edit on; conclude does nothing while it is false.
	 */
	private boolean m_Activated = false;
	
	private AbstractUI m_parent = null;
	
	private String m_ModuleKey = null;
	private boolean m_AddButtonsToPanel = false;

	/**
	 * m_AddButtonsToPanel must be assigned before createPanel runs, because createPanel reads it
	 * to decide whether to fill m_ButtonPanel.
	 */
	public PanoramaEditor(AbstractUI parent, ActionController controller, String moduleKey, boolean addButtonsToPanel)
	{
		m_parent = parent;
		m_Controller = controller;	
		m_ModuleKey =moduleKey;
		m_PanoramicCurves = m_Controller.getPanoramicCurves(m_ModuleKey);
		m_Controller.addSliceChangeListener(m_parent.getUIKey(), this);
		m_AddButtonsToPanel = addButtonsToPanel;
		createPanel();
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();

		if(id == 6)
		{
			m_DrawButton.setSelected(on);
			m_DrawingMode = on;
		}
		else if(id == 7)
		{
			m_EditButton.setSelected(on);
			m_EditMode = on;
		}
		else if((id == 32) || (id == 27))
		{
			m_DrawButton.setSelected(false);
			m_DrawingMode = false;
			m_EditButton.setSelected(false);
			m_EditMode = false;
		}
	}

		
	@Override
	public void sliceChangePerformed(SliceChangeEvent event)
	{
		int id = event.getID();
		
		if((id == 5) || (id == 18))
		{
			SliceModelPanoramic sc = (SliceModelPanoramic)event.getSource();
			int index = sc.getCurrentPanoramicCurveIndex();
			
			if(index < 0)
			{
				return;
			}
			
			m_PanoramicCurves = sc.getPanoramicCurves();

			updateMenuItems(index);
			m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
		}
		else if(id == 20)
		{
			if(event.getCubeId() == 0)
			{
					m_PanoramicCurves = new LinkedList<PanoramicCurve>();
					m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
			}
		}
		else if(id == 40)
		{
			m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
		}
	}

	/**
	 * Rebuilds the popup from scratch, with one radio item per curve labelled with its id. A fresh
	 * ButtonGroup keeps at most one item checked. For three curves and selected 1, only the second
	 * item is checked; a value outside 0..size-1 leaves none checked.
	 */
	public void updateMenuItems(int selected)
	{
	    m_PanCurveList.removeAll();
	    ButtonGroup group = new ButtonGroup();
	    
	    for(int i = 0; i < m_PanoramicCurves.size(); i++)
	    {
	    	JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_PanoramicCurves.get(i).getId());
	    	group.add(item);
	    	
	    	if(i == selected)
	    	{
	    		item.setSelected(true);
	    	}
	      	m_PanCurveList.add(item);
	      	item.addActionListener(m_MenuListener);
	    }
	}

	/**
	 * Relies on the popup holding exactly the radio items, in curve order. Container.getComponent
	 * throws for an index outside that range. The shared ButtonGroup unchecks the previously
	 * selected item.
	 */
	public void setItemSelected(int selected)
	{
	    JRadioButtonMenuItem item = (JRadioButtonMenuItem)m_PanCurveList.getComponent(selected);
		item.setSelected(true);
	}
	
	private void createPanel()
	{
		// These locals are reused for every button below; only autofocus passes isModeButton
		// false, and only the list, autofit and MAP buttons pass toggleButton false.
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<>();
		
		// Edit is turned off in the controller, and the other mode buttons are deselected, before
		// drawing is turned on, so the controller is never asked to hold both modes.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();
				
				if(button.isSelected())
				{
					if(m_EditMode)
					{
						m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
						deselectButtons(button);
						m_EditMode = false;
					}

					m_Activated = true;

					m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), true);		
					m_DrawingMode = true;
				}
				else
				{ 
					m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_DrawingMode = false;
				}
			}
		};
		
		// The label and the tracking string follow the same medical switch; the tracking string is
		// the literal name of the chosen label constant.
		m_DrawButton = (JToggleButton)createButton(action,
				ResImg.loadIcon("i_draw_pan_curve_grey.png"),
				ResImg.loadIcon("i_draw_pan_curve_grey_s.png"),
				ResImg.loadIcon("i_draw_pan_curve_grey_h.png"),
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?ResImg3D.L_DRAW_CURVE:ResImg3D.L_DRAW_PANORAMIC,
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_DRAW_CURVE":"ResImg3D.L_DRAW_PANORAMIC",
				isModeButton,
				toggleButton);
		
		
		buttonList.add(m_DrawButton);
		UsageTrackingTools.register(m_DrawButton,(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_DRAW_CURVE":"ResImg3D.L_DRAW_PANORAMIC","PanoramaEditor");

		// Behaves as a momentary button: pressing it deletes the current curve and immediately
		// unselects it again, so it never stays pressed.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();
				
				if(button.isSelected())
				{
					m_Controller.deleteCurrentPanoramic(m_ModuleKey);				
					button.setSelected(false);
				}
			}
		};
		

		AbstractButton button = createButton(action,
				 		ResImg3D.loadIcon("i_delete_pan_curve.png"),
				 		ResImg3D.loadIcon("i_delete_pan_curve_s.png"),
				 		ResImg3D.loadIcon("i_delete_pan_curve_h.png"),
				 		(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?ResImg3D.L_DELETE_CURRENT_CURVE:ResImg3D.L_DELETE_CURRENT_PANORAMIC,
				 		(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_DELETE_CURRENT_CURVE":"ResImg3D.L_DELETE_CURRENT_PANORAMIC",
				 		isModeButton,
				 		toggleButton);

		buttonList.add(button);
		button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
		UsageTrackingTools.register(button,(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_DELETE_CURRENT_CURVE":"ResImg3D.L_DELETE_CURRENT_PANORAMIC","PanoramaEditor");

		// Mirror of the draw action: drawing is switched off before edit mode is switched on.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();
				
				if(button.isSelected())
				{
					if(m_DrawingMode)
					{
						m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
						deselectButtons(button);
						m_DrawingMode = false;
					}

					m_Activated = true;

					m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), true);		
					m_EditMode = true;
				}
				else
				{ 
					m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_EditMode = false;
				}
			}
		};
		
		m_EditButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_edit_pan_curve_grey.png"),
						ResImg3D.loadIcon("i_edit_pan_curve_grey_s.png"),
						ResImg3D.loadIcon("i_edit_pan_curve_grey_h.png"),
						(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?ResImg3D.L_EDIT_CURVE:ResImg3D.L_EDIT_PANORAMIC,
						(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_EDIT_CURVE":"ResImg3D.L_EDIT_PANORAMIC",
						isModeButton,
						toggleButton);

		buttonList.add(m_EditButton);
		UsageTrackingTools.register(m_EditButton,(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_EDIT_CURVE":"ResImg3D.L_EDIT_PANORAMIC", "PanoramaEditor");

		m_PanCurveList = new JPopupMenu();
		// Any active edit or draw mode is ended before the curve changes. Because the two modes
		// are exclusive, at most one branch runs. The curve is then chosen by the item's text,
		// which updateMenuItems set to the curve id.
		m_MenuListener = new ActionListener() 
							{
								public void actionPerformed(ActionEvent e)
								{
									JMenuItem menuItem = (JMenuItem)e.getSource();
									
									if(m_EditMode)
									{
										m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
										m_EditMode = false;
									}
									else if(m_DrawingMode)
									{
										m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
										m_DrawingMode = false;
									}
										
									m_Controller.setCurrentPanoramicCurve(m_ModuleKey, menuItem.getText());
								}
		};

		// Opens the curve popup directly below the invoking button: x is 0 and y is the button's
		// height.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JComponent button = (JComponent)e.getSource();
			    m_PanCurveList.show(button, 0, button.getHeight());
			}
		};
		
		button = createButton(action,
				ResImg3D.loadIcon("i_pan_curve_list.png"),
				ResImg3D.loadIcon("i_pan_curve_list_s.png"),
				ResImg3D.loadIcon("i_pan_curve_list_h.png"),
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?ResImg3D.L_SELECT_CURVE:ResImg3D.L_SELECT_PANORAMIC,
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_SELECT_CURVE":"ResImg3D.L_SELECT_PANORAMIC",
				isModeButton,
				false);

		buttonList.add(button);
	    button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
		UsageTrackingTools.register(button,(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))?"ResImg3D.L_SELECT_CURVE":"ResImg3D.L_SELECT_PANORAMIC","PanoramaEditor");

		// The module's orientation view is reset before autofit mode is requested.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.resetOrientationView(m_ModuleKey);
				m_Controller.setPanoramicAutofitMode();
			}
		};
		
		m_PanoramicAutofitButton = (JButton)createButton(action,
		 		ResImg3D.loadIcon("i_autofit_pan_curve.png"),
		 		ResImg3D.loadIcon("i_autofit_pan_curve_s.png"),
		 		ResImg3D.loadIcon("i_autofit_pan_curve_h.png"),
		 		ResImg3D.L_PANORAMIC_AUTOFIT_TIP,
		 		"ResImg3D.L_PANORAMIC_AUTOFIT_TIP",
		 		isModeButton,
		 		false);

		buttonList.add(m_PanoramicAutofitButton);
		UsageTrackingTools.register(m_PanoramicAutofitButton,"ResImg3D.L_PANORAMIC_AUTOFIT_TIP","PanoramaEditor");

		// Uses the parent's UI key rather than Constant3D.getUIKey(m_ModuleKey), and passes the
		// toggle's new selected state straight through.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton button = (JToggleButton)e.getSource();
				m_Controller.setPanoramicAutofocusMode(m_parent.getUIKey(),button.isSelected());
			}
		};
		
		// Created with isModeButton false, so deselectButtons and conclude leave it alone; its
		// state is resynced from the controller on slice events instead.
		m_PanoramicAutofocusButton = (JToggleButton)createButton(action,
										ResImg3D.loadIcon("i_autofocus_pan_curve.png"),
									 		ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"),
									 		ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"),
									 		ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP,
									 		"ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP",
									 		false,
									 		toggleButton);

		buttonList.add(m_PanoramicAutofocusButton);
		UsageTrackingTools.register(m_PanoramicAutofocusButton,"ResImg3D.L_PANORAMIC_AUTOFOCUS_TIP","PanoramaEditor");

		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
                  	// autofocus is switched off before switching to MAP mode
                  	if(m_PanoramicAutofocusButton.isSelected())
                   	{
                     		m_PanoramicAutofocusButton.setSelected(false);
		                  	m_Controller.setPanoramicAutofocusMode(m_parent.getUIKey(),false);
                   	}
                   
				// setPanoramicMAPMode is bracketed by mode events with id 31, first false and then
				// true. A slice event with id 5 follows, which is one of the ids
				// sliceChangePerformed reacts to.
				m_Controller.fireModeChangeEvent("C", 31, false, m_parent.getUIKey());
				m_Controller.setPanoramicMAPMode();
				m_Controller.fireModeChangeEvent("C", 31, true, m_parent.getUIKey());
				m_Controller.getSliceController(m_ModuleKey).fireSliceChangeEvent(5, false);
			}
		};
		
		m_PanoramicMAPButton = (JButton)createButton(action,
				ResImg3D.loadIcon("i_superpan_pan_curve.png"),
 				ResImg3D.loadIcon("i_superpan_pan_curve_s.png"),
 				ResImg3D.loadIcon("i_superpan_pan_curve_h.png"),
 				ResImg3D.L_PANORAMIC_SUPERPAN_TIP,
 				"ResImg3D.L_PANORAMIC_SUPERPAN_TIP",
				isModeButton,
 				false);
		
		// Although created last, the MAP button is inserted at index 0, so it comes first in the
		// panel and in getButtonList.
		buttonList.add(0,m_PanoramicMAPButton);
		UsageTrackingTools.register(m_PanoramicMAPButton,"ResImg3D.L_PANORAMIC_SUPERPAN_TIP","PanoramaEditor");

		// When false, m_ButtonPanel stays empty and callers are expected to lay out getButtonList
		// themselves; when true, a 2-pixel strut sits above the button grid.
		if (m_AddButtonsToPanel)
		{
			JPanel buttons = PanelFactory.createEmptyPanel(1);
			UITools.addButtonsToPanel(buttons, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
			buttons.setOpaque(false);
			buttons.setAlignmentX(JPanel.CENTER_ALIGNMENT);

			m_ButtonPanel.add(Box.createVerticalStrut(2));
			m_ButtonPanel.add(buttons);
			m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ButtonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);		
		}
		m_ButtonList = buttonList;
	}
	
	/**
	 * Returns a new list so callers cannot reorder or remove the editor's buttons; the button
	 * objects themselves are shared.
	 */
	public LinkedList<AbstractButton> getButtonList()
	{
		LinkedList<AbstractButton> list = new LinkedList<AbstractButton>();
		list.addAll(m_ButtonList);
		return list;
	}
	
	/**
	 * Has the side effect of marking the editor activated, so a later conclude clears the modes
	 * even if no button was ever pressed.
	 */
	public JPanel getPanel()
	{		
		m_Activated = true;
		return m_ButtonPanel;
	}
	
	/**
	 * Switches off edit and draw in the controller, then deselects all mode buttons, since null
	 * excludes none. A second call does nothing because m_Activated has already been cleared.
	 */
	public void conclude()
	{
		if(m_Activated)
		{
			m_Activated = false;
			
			if(m_EditMode)
			{
				m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
				m_EditMode = false;
			}
			if(m_DrawingMode)
			{
				m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
				m_DrawingMode = false;
			}
			deselectButtons(null);
		}
	}
	
	/**
	 * Matches the excluded button by identity; setSelected fires no ActionEvent, so no controller
	 * calls result.
	 */
	private void deselectButtons(AbstractButton excluded)
	{ 
		for(AbstractButton button :m_ModeButtons)
		{ 
			if(button == excluded)
			{
				continue;
			}
			button.setSelected(false);
		}
	}
	
	/**
	 * The tooltip goes in the action's SHORT_DESCRIPTION. The selected icon doubles as the pressed
	 * icon, and the rollover icon serves both rollover states. The button's minimum, preferred and
	 * maximum sizes are pinned to the icon image's pixel size, so a 24x24 icon gives a fixed 24x24
	 * button.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon,
	                                    ImageIcon selectedIcon,ImageIcon rolloverIcon,
	                                    String toolTip,
	                                    String textForTracking,
	                                    boolean isModeButton,
	                                    boolean toggleButton)
	{	     
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
 

		AbstractButton button = null;

		if(toggleButton)
		{
			button = new JToggleButton(action);
		}
		else
		{
			button = new JButton(action);
		}

		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);

		// Sets a plain-button look flag and stores the tracking name on the button as client
		// properties.
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.putClientProperty("trackName",textForTracking);

		if(isModeButton)
		{ 
			m_ModeButtons.add(button);
		}
		
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		
		button.setMinimumSize(new Dimension(w,h));
		button.setPreferredSize(new Dimension(w,h));
		button.setMaximumSize(new Dimension(w,h));
		button.setOpaque(false);
		return(button);
	}

	/**
	 * doClick runs the button's action just as a user click would, so all the mode logic above
	 * applies. It does nothing when the button is absent or disabled.
	 */
	public IRxCommand getCommandAutofit()
  	{
    		return new RxSwingCommand(
				() -> 
			    	{
			    		if((m_PanoramicAutofitButton!=null) && m_PanoramicAutofitButton.isEnabled())
			      		{      
			        			m_PanoramicAutofitButton.doClick();
			      		}
			    	}
    				);
  	}
  
  	/**
  	 * Only ever turns autofocus on: an already selected button is left as it is, because a click
  	 * would toggle it off.
  	 */
  	public IRxCommand getCommandAutofocus()
  	{
    		return new RxSwingCommand(
       			() -> 
       			{
         				if((m_PanoramicAutofocusButton!=null) && m_PanoramicAutofocusButton.isEnabled() && 
           				(m_PanoramicAutofocusButton.isSelected()==false))
         				{      
          					m_PanoramicAutofocusButton.doClick();
         				}
       			}
      		);
  	}
  
  	/**
  	 * Like the autofocus command, this only switches drawing on, and clicking also clears edit
  	 * mode through the draw action.
  	 */
  	public IRxCommand getCommandSetDrawToolOn()
  	{
    		return new RxSwingCommand(
        			() -> 
        			{
          				if((m_DrawButton!=null) && m_DrawButton.isEnabled() &&
            					(m_DrawButton.isSelected()==false))
          				{      
          					m_DrawButton.doClick();
          				}
        			}         
      		);
  	}
  
  	/**
  	 * Clicks the MAP button, which also switches autofocus off first when it is on.
  	 */
  	public IRxCommand getCommandMap()
  	{
	    return new RxSwingCommand(
      			() -> 
      			{
        			if((m_PanoramicMAPButton!=null) && m_PanoramicMAPButton.isEnabled())
        			{      
        				m_PanoramicMAPButton.doClick();
        			}
      			}
      	);
  	}
}
