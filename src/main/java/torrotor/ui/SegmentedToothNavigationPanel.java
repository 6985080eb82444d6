/*
 * Builds a two-row bar of tooth buttons and a previous/number/next strip, so the user can pick one
 * segmented tooth and the ActionController is told which overlay to select. One integer property
 * holds the selected tooth number, with -1 meaning none. The tooth buttons, arrow buttons and text
 * field all write to it, and a single change listener repaints icons, updates texts and forwards
 * the selection. A model-change listener enables only the teeth that have a matching overlay in
 * the current implant plan, and shows or hides the whole bar and its related panels. Row position
 * i, m_ToothNumbers.get(i) and m_ToothStrings.get(i) always refer to the same tooth, and the
 * per-tooth maps are keyed by that tooth number.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ui.ResUI;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;

import cyrerex.LAFConstants;

import ralradex.types.RxSettings;

import sellemex.types.ToothMask;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Class to hold tooth navigation bar.
 * 
 *
 */
public class SegmentedToothNavigationPanel
{
	/* GUI components */
	private JPanel m_navigationPanel;
	/**
	 * Null until addRelatedPanel is first called; the overlay listener then sets each entry's
	 * visibility together with the bar.
	 */
	private List<Component> m_relatedPanels; // These will be shown or hidden together when automatically shown or hidden
	
	private AbstractButton m_leftButton; // button to go to tooth smaller number
	private AbstractButton m_rightButton; // button to go to tooth bigger number
	private JFormattedTextField m_toothNumberTextField; //Used for showing and selecting tooth number too

	/**
	 * Every selection path goes through set(), and the listener registered in the constructor runs
	 * only when the value actually changes, so setting the current value again does nothing.
	 */
	private IntegerProperty m_selectedToothProperty = new SimpleIntegerProperty(-1); // keeps track on currently selected tooth and makes the selection to affect UI
	/**
	 * createGUI fills this with every number 1..32; getNextTooth, getPrevTooth and
	 * navigationTextFieldChanged rely on each lookup finding a button. A button's enabled state
	 * marks a tooth that has an overlay.
	 */
	private Map<Integer, AbstractButton> m_toothButtons = new HashMap<Integer, AbstractButton>(); //Map between tooth numbers and buttons
	private Map<Integer, JLabel> m_toothLabels = new HashMap<Integer, JLabel>(); //Map between tooth numbers and JLabels
	private Map<Integer, ImageIcon> m_toothImages = new HashMap<Integer, ImageIcon>(); // hold the icon for unselected tooth button
	private Map<Integer, ImageIcon> m_toothSelectedImages = new HashMap<Integer, ImageIcon>(); // hold the icon for the selected tooth button


	/* Related models*/
	private ActionController m_actionController;
	private String m_uiKey;
	
	/* data */
	private static List<Integer> m_ToothNumbers = new ArrayList<Integer>(); // labels of teeth as teeth numbers [1, 32]
	/**
	 * Static, but each constructor reassigns it from the current tooth-system setting, so all
	 * instances share the labels built last. It uses the same index order as m_ToothNumbers.
	 */
	private static List<String> m_ToothStrings;	//FDI | Universal tooth naming used to write on tooth buttons
	private ScrollPanel m_scrollPanel;
	
	/* Tooth overlay models */
	HashMap<Integer,SurfaceOverlayModel> m_OverlayModels;
	
	/* Value of the selected tooth property when no tooth is selected */
	private final int NO_TOOTH_SELECTED = -1;
	
	static
	{
		/* populate the tooth number labels [1,16] upper arch and [17,32] lower arch */
		m_ToothNumbers.addAll( Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16) );
		m_ToothNumbers.addAll( Arrays.asList(32,31,30,29,28,27,26,25,24,23,22,21,20,19,18,17) );
	}

	/**
	 * Constructor
	 */
	public SegmentedToothNavigationPanel(ActionController actionController, ScrollPanel scrollPanel, String uiKey)
	{
		m_actionController = actionController;
		m_scrollPanel = scrollPanel;
		m_uiKey = uiKey;
		
		//Construct tooth name
		m_ToothStrings = new ArrayList<String>();
		// The setting read here is passed on to ToothMask.getToothLabel, so the button labels
		// follow the configured naming system.
		int toothSystem = RxSettings.getGN( 100, 0 );
		for( int i = 0; i < 16; ++i)
		{
		     m_ToothStrings.add(ToothMask.getToothLabel((i + 1), toothSystem ));
		    
		}
		// Counts down so that the labels for teeth 32..17 land at indices 16..31, mirroring the
		// static number list.
		for( int i = 31; i >= 16; --i)
		{
		    m_ToothStrings.add( ToothMask.getToothLabel((i + 1), toothSystem ));
		}
		
		/* Create GUI components */
		createGUI();

		
		/* listen model change, especially teeth (unique) overlay changes	 */
		m_actionController.addModelChangeListener(new ModelChangeListener()
		{

			public void modelChangePerformed(ModelChangeEvent event)
			{
				// Events from other sources are ignored; only an implant plan supplies the tooth
				// overlays.
				if (event.getSource() instanceof ImplantPlanModel)
				{

					m_OverlayModels = ((ImplantPlanModel) event.getSource()).getSurfaceOverlayModels();
					// Resets first: every tooth is disabled and its label dimmed, then only teeth
					// that have an overlay are re-enabled, so teeth no longer in the plan do not
					// stay active.
					for (AbstractButton ab : m_toothButtons.values()){
						ab.setEnabled(false);
					}
					for (JLabel ab : m_toothLabels.values()){
						ab.setForeground(LAFConstants.WHITE30);
					}
					boolean found_overlays = false;
					if (m_OverlayModels != null)
					{
						for (int key : m_OverlayModels.keySet())
						{
							SurfaceOverlay so = m_OverlayModels.get(key).getSurfaceOverlay().getSurfaceOverlay();
							String overlayName = so.getModel();
							// Only overlays of this type count as teeth. The label is converted to
							// a plain tooth-number string and parsed, so a label converting to
							// "14" enables button 14. A number with no button is skipped.
							if (so.getOverlayType() == 18)
							{
								overlayName=ToothMask.convertPermanentToothLabel(overlayName, 0);
								int overlayInt = Integer.parseInt(overlayName);
								AbstractButton ab = m_toothButtons.get(overlayInt);
								if (ab != null)
								{
									ab.setEnabled(true);
									JLabel l = m_toothLabels.get(overlayInt);
									l.setForeground(Color.white);
									found_overlays = true;
								}
							}
						}
					}
					// With no tooth overlay at all, the arrows and field are disabled and the bar
					// and every related panel are hidden; the first matching overlay brings them
					// all back.
					m_toothNumberTextField.setEnabled(found_overlays);
					m_leftButton.setEnabled(found_overlays);
					m_rightButton.setEnabled(found_overlays);
						if (m_navigationPanel != null)
						{
							m_navigationPanel.setVisible(found_overlays);
						}
						if (m_relatedPanels != null)
						{
							for (Component panel : m_relatedPanels)
							{
								panel.setVisible(found_overlays);
							}
						}
				}
			}
		});


		/* tooth selection  listener */
		m_selectedToothProperty.addListener( new ChangeListener<Number>()
		{
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				// Deselection restores the previous button's normal icon, tells the controller,
				// and blanks the arrow texts and the field.
				if( newValue.intValue() == -1 ) // deselection of tooth
				{
					// repaint the deselected bottom on the navigation bar
					int oldInt = oldValue.intValue();
					m_toothButtons.get(oldInt).setIcon( m_toothImages.get(oldInt));
					
					// Inform the UI to deselect previous selected tooth
					m_actionController.onToothNavigationDeselected(m_uiKey);
					clearToothNavigationTextFields();
					// Only cross-section UI keys also get the reslicing objects hidden.
					if(Constant3D.keyOfCrossSec(m_uiKey))
						m_actionController.fireToggleReluObjectsVisibilityEvent(false);

				}
				else
				{
					int oldInt = oldValue.intValue();
					int newInt = newValue.intValue();
					String newStr = Integer.toString(newInt);
					
					// repaint the deselected button with unselected icon (image)
					if(m_toothButtons.containsKey(oldInt))
					   m_toothButtons.get(oldInt).setIcon(m_toothImages.get(oldInt));
					
					// repaint the selected button with selected tooth image
					if(m_toothButtons.containsKey(newInt))
					   m_toothButtons.get(newInt).setIcon(m_toothSelectedImages.get(newInt));

					// Find the overlay of the selected tooth.
					int toothOverlayId = -1;
					// Every overlay is scanned. The last key whose type matches and whose
					// converted label equals the new number wins. toothOverlayId stays -1 when
					// nothing matches, and then the controller is not called.
					if (m_OverlayModels != null)
					{
						for (int key : m_OverlayModels.keySet())
						{
							SurfaceOverlay so = m_OverlayModels.get(key).getSurfaceOverlay().getSurfaceOverlay();
							//Convert the overlay tooth label to a tooth number
							String overlayName = so.getModel();
							overlayName=ToothMask.convertPermanentToothLabel(overlayName, 0);
							if ((so.getOverlayType() == 18) && overlayName.equals(newStr))
								toothOverlayId = key;
						}
					}
					
				    //Select overlay only if selected tooth exists
					if(toothOverlayId > 0)
					{
					   // uiKey is the constructor argument captured by the anonymous listener and
					   // holds the same value as m_uiKey.
					   m_actionController.onToothNavigationSelected(uiKey, toothOverlayId);
					   // When we are selecting tooth and cross sections into play, automatically
					   // switch to implant centric cross section mode.
					   if (Constant3D.keyOfCrossSec(m_uiKey) && (m_scrollPanel != null))
					   {
						  // Forces implant-centric cross-section mode and keeps the toggle
						  // button's selected state in step with the flag.
						  m_scrollPanel.m_ImplantCentricMode = true; 
						  m_scrollPanel.m_ImplantCentricButton.setSelected(m_scrollPanel.m_ImplantCentricMode);
						  // When we select cross section from "No Selection" state, 
						  // switch reslicing object visibility -> true.
						  if(oldValue.equals(NO_TOOTH_SELECTED))
							  m_actionController.fireToggleReluObjectsVisibilityEvent(true);
					   }
					}
					
					// update text in tooth navigation buttons and text field
					int toothIdx = m_ToothNumbers.indexOf(newInt);
					// Each arrow shows the label of the nearest enabled neighbour in numeric
					// order, with wrap-around. For example, selecting 16 with 17 enabled puts 17's
					// label on the right arrow.
					if (toothIdx >= 0)
					{
						//Navigation buttons
						m_leftButton.setEnabled(true);
						int prev = getPrevTooth(newInt);
						int prevIndex = m_ToothNumbers.indexOf(prev);
						m_leftButton.setText( "(" + m_ToothStrings.get(prevIndex)+ ")");
						m_rightButton.setEnabled(true);
						int next = getNextTooth(newInt);
						int nextIndex = m_ToothNumbers.indexOf(next);
						m_rightButton.setText( "(" + m_ToothStrings.get(nextIndex) + ")");
						//Text field
						String o = m_toothNumberTextField.getText();
						String n = m_ToothStrings.get(toothIdx);
						// Writes only when the text differs. setText fires the document listener,
						// which looks up the tooth and sets the property again. Skipping equal
						// text avoids that round trip, and if it does happen, the repeated value
						// raises no event.
						if(!n.equals(o))
							m_toothNumberTextField.setText( n );
					}
					else
					{
						// A number outside the tooth list clears and disables both arrows and
						// empties the field.
						m_leftButton.setEnabled(false);
						m_leftButton.setText("");
						m_rightButton.setEnabled(false);
						m_rightButton.setText("");
						m_toothNumberTextField.setText("");
					}
				}
			}
		});		
	}
	
	
	/**
	 * Create navigation panel GUI.
	 */
	private void createGUI()
	{

		// Nests box layouts: an outer vertical panel holds the upper row, the lower row and the
		// navigation strip, and m_navigationPanel wraps it. Each tooth cell is its own vertical
		// panel holding a label and a button.
		final JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
		panel.setOpaque(false);
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );

		JPanel upperLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		upperLabelPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
		upperLabelPanel.setOpaque(false);
		
		final JPanel upperButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);			
		upperButtonPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
		upperButtonPanel.setOpaque(false);
		upperButtonPanel.add( Box.createHorizontalStrut( 0 ) );
					// first 16 rectangles for top row
					for( int i = 0; i < 16; ++i)
					{
						final int toothNumber = m_ToothNumbers.get(i);
						// The FDI label for row index i names the icon files whatever naming
						// system is displayed. The normal, selected and disabled icons share this
						// stem.
						String fdi_label = ToothMask.toothLabelFDI(i, false);
						/** 
						 *  in normal unselected status we use normal colors, Here we load selected  2D icons for hilight reasons
						 *  The icon file name pattern is derived from the FDI tooth label.
						 */
						String selected_icon_name = "t_bright_"+fdi_label+"_selected_small.png";
						ImageIcon selectedIcon = ResUI.loadIcon(selected_icon_name);	
				
						
						final JLabel label = new JLabel(m_ToothStrings.get(i));
						label.setHorizontalTextPosition( SwingConstants.CENTER );
						label.setFont(PanelFactory.m_SmallFont );
						/*Change selected button icons to small*/
						Image img = selectedIcon.getImage();
						// The selected and normal icons are stored per tooth number; the selection
						// listener swaps a button between them.
						m_toothSelectedImages.put(toothNumber, new ImageIcon(img));
						/*Change unselected tooth button icon to small*/
						ImageIcon icon = ResUI.loadIcon("t_bright_"+fdi_label+"_small.png");
						Image im = icon.getImage();
						icon = new ImageIcon(im);
						
						//Create and add tooth button
						final AbstractButton btn = ButtonFactory.createButton( icon, null, null, null, null, false);
						btn.setOpaque(false);
						btn.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e)
						{
									// Clicking the tooth that is already selected sets -1 and
									// deselects it; clicking any other tooth selects that tooth.
									if( m_selectedToothProperty.get() == toothNumber )
										m_selectedToothProperty.set( NO_TOOTH_SELECTED ); // Deselect the tooth
									else
										m_selectedToothProperty.set( toothNumber ); //Select on action

						}} );
						// The disabled icon shows while the overlay listener keeps this tooth
						// disabled.
						btn.setDisabledIcon(ResUI.loadIcon("t_bright_"+fdi_label+"_disabled_small.png"));
						m_toothImages.put(toothNumber, icon);
						m_toothButtons.put(toothNumber, btn);
						m_toothLabels.put(toothNumber,label);
						JPanel wholep = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);						
						wholep.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
						wholep.setOpaque(false);
						label.setAlignmentX(0.5f);
						// Clicks on the cell outside the button, such as on the label, are
						// forwarded as a button click, so the whole cell toggles the tooth.
						wholep.addMouseListener(new MouseAdapter()
						{
							@Override
							public void mouseClicked(MouseEvent e)
							{
								btn.doClick();
							}
						});
						btn.setAlignmentX(0.5f);
						wholep.add(label);
						wholep.add(Box.createVerticalStrut(4));
						wholep.add(btn);
						upperButtonPanel.add(wholep);
					}
					panel.add(PanelFactory.createFillerY(16));
					panel.add(upperButtonPanel);
					panel.add(PanelFactory.createFillerY(4));

					JPanel lowerLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					lowerLabelPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
					lowerLabelPanel.setOpaque(false);
					
					JPanel lowerButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);	
					lowerButtonPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
					lowerButtonPanel.setOpaque(false);
					lowerButtonPanel.add( Box.createHorizontalStrut( 0 ) );
					// second 16 rectangles for lower row
					for( int i = 16; i < 32; ++i)
					{
						// Index 16 maps to tooth 32, so the lower row runs from 32 to 17, left to
						// right.
						final int toothNumber = m_ToothNumbers.get(i);
						String fdi_label = ToothMask.toothLabelFDI(i, false);
						ImageIcon selectedIcon = ResUI.loadIcon("t_bright_"+fdi_label+"_selected_small.png");	
	
						final JLabel label = new JLabel(m_ToothStrings.get(i));
						label.setHorizontalTextPosition( SwingConstants.CENTER );
						label.setFont(PanelFactory.m_SmallFont );
						/*Change selected button icons to small*/
						Image img = selectedIcon.getImage();
						m_toothSelectedImages.put(toothNumber, new ImageIcon(img));
						ImageIcon icon = ResUI.loadIcon("t_bright_"+fdi_label+"_small.png");
						img = icon.getImage();
						icon = new ImageIcon(img);
						
						final AbstractButton btn = ButtonFactory.createButton( icon, null, null, null, null, false);
						btn.setOpaque(false);
						btn.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e)
						{
							if( m_selectedToothProperty.get() == toothNumber ) {
								m_selectedToothProperty.set( NO_TOOTH_SELECTED ); // Deselect only on next click
							}
							else {
								m_selectedToothProperty.set( toothNumber );
							}
						}} );
						btn.setDisabledIcon(ResUI.loadIcon("t_bright_"+fdi_label+"_disabled_small.png"));
						m_toothButtons.put(toothNumber, btn);
						m_toothImages.put(toothNumber, icon);
						m_toothLabels.put(toothNumber,label);
						JPanel wholep = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);						
						wholep.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
						wholep.setOpaque(false);
						label.setAlignmentX(0.5f);
						wholep.addMouseListener(new MouseAdapter()
						{
							@Override
							public void mouseClicked(MouseEvent e)
							{
	
								btn.doClick();
							}
						});
						btn.setAlignmentX(0.5f);
						// The button is added before the label, the reverse of the upper row, so
						// both rows have their labels on the outer edge.
						wholep.add(btn);
						wholep.add(Box.createVerticalStrut(4));
						wholep.add(label);
						lowerButtonPanel.add(wholep);
						
					}
					panel.add(lowerButtonPanel);
					panel.add(PanelFactory.createFillerY(12));
					// panel for holding navigation buttons for selecting teeth in correct order
					JPanel navigationBtnPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
					navigationBtnPanel.add( Box.createHorizontalGlue() );
					navigationBtnPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
					navigationBtnPanel.setOpaque(false);
					
					// button to go to tooth smaller number
					final ImageIcon leftIcon = ResUI.loadIcon("i_arrow_left_primary.png");
					m_leftButton = new JButton( leftIcon );
					m_leftButton.setText( "" );
					m_leftButton.setOpaque(false);
					m_leftButton.setVerticalTextPosition( SwingConstants.BOTTOM );
					m_leftButton.addActionListener( new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// -1 steps to the previous enabled tooth and +1 to the next; any
							// positive change counts as next.
							clickToothChangeButton( -1 );
						}
					});
					navigationBtnPanel.add( m_leftButton );
	
					navigationBtnPanel.add( PanelFactory.createFillerX(12));
					// field to write tooth number to
					NumberFormatter formatter = new NumberFormatterEmptyAllowed( NumberFormat.getInstance() );
					formatter.setValueClass(Integer.class);
					formatter.setMinimum(0); // Initial formatter minimum value as 0
					formatter.setMaximum(99);
					// Edits that fail to parse or fall outside 0..99 are refused as they are
					// typed. With commits on valid edit, each accepted keystroke becomes the
					// field's value at once.
					formatter.setAllowsInvalid(false);
					formatter.setCommitsOnValidEdit(true);
					m_toothNumberTextField = new JFormattedTextField( formatter );					
					m_toothNumberTextField.setOpaque(false);
					m_toothNumberTextField.setHorizontalAlignment(JTextField.CENTER);
					// Every document change, including programmatic setText and clearing, rereads
					// the text. Only an exact two-character label match selects a tooth.
					m_toothNumberTextField.getDocument().addDocumentListener(new DocumentListener() {
						
						public void removeUpdate(DocumentEvent e)
						{
							navigationTextFieldChanged();
						}
						
						
						public void insertUpdate(DocumentEvent e)
						{
							navigationTextFieldChanged();
							
						}
						
						public void changedUpdate(DocumentEvent e)
						{
							navigationTextFieldChanged();
							
						}
					});
					
					navigationBtnPanel.add( m_toothNumberTextField );
					navigationBtnPanel.add(PanelFactory.createFillerX(12));
					// button to go to tooth bigger tooth number
					final ImageIcon rightIcon = ResUI.loadIcon("i_arrow_right_primary.png");
					m_rightButton = new JButton( rightIcon );
					m_rightButton.setText( "" );
					m_rightButton.setOpaque(false);
					m_rightButton.setHorizontalTextPosition( SwingConstants.LEFT );
					m_rightButton.setVerticalTextPosition( SwingConstants.BOTTOM );
					m_rightButton.addActionListener( new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							clickToothChangeButton( 1 );
						}
					});
					navigationBtnPanel.add( m_rightButton );
					navigationBtnPanel.add( Box.createHorizontalGlue() );
					// Make elements same size so GUI is symmetric
					LayoutTools.setComponentSize( m_leftButton, 64, 32 );
					LayoutTools.setComponentSize( m_toothNumberTextField, 64, 32 );
					LayoutTools.setComponentSize( m_rightButton, 64, 32 );	
					panel.add( navigationBtnPanel );

			panel.add(PanelFactory.createFillerY(12));
			m_navigationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);			
			m_navigationPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
			m_navigationPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_navigationPanel.setOpaque(false);
			m_navigationPanel.add(panel);
			PanelFactory.setDockedLookAndFeel(m_navigationPanel);
			
			// The maximum size is pinned to the preferred size, so an enclosing box layout does
			// not stretch the bar.
			Dimension d = m_navigationPanel.getPreferredSize();
			m_navigationPanel.setMaximumSize( d );
	}
	
	/**
	 * Get the main panel of this class.
	 */
	public JPanel getPanel()
	{
		return m_navigationPanel;
	}

	/**
	 * Set related panels
	 */
	public void addRelatedPanel(Component panel)
	{
		// The list is created lazily. Duplicates are not filtered, and every entry is toggled on
		// each overlay update.
		if( m_relatedPanels == null )
		  m_relatedPanels = new ArrayList<Component>();
		
		m_relatedPanels.add( panel );
	}

	/**
	 * Click button that changes tooth on navigation bar.
	 */
	private void clickToothChangeButton(int change)
	{
		int current = m_selectedToothProperty.get();
		// Both -1 and 0 count as no selection, so the arrows do nothing until a tooth is chosen.
		if( current < 1 ) // do nothing if no tooth is selected
			return;
		
		if( change > 0 )
			m_selectedToothProperty.set( getNextTooth(current) );
		else
			m_selectedToothProperty.set( getPrevTooth(current) );		
	}
	
	/**
	 * Returns the next integer 1-32 that corresponds a enabled on button.
	 */
	private int getNextTooth( int current )
	{
		// Wraps 32 to 1 and recurses past disabled buttons, ending at the first enabled one. For
		// example, current 5 with 6 disabled and 7 enabled returns 7. The order is numeric, so 16
		// is followed by 17, at the right end of the lower row.
		int v;
		if( current == 32 ) v = 1;
		else v = current + 1;
		if( !m_toothButtons.get(v).isEnabled() ) v = getNextTooth( v );
		return v;
	}
	
	/**
	 * Returns the previous integer 1-32 that corresponds to a enabled on button.
	 */
	private int getPrevTooth( int current )
	{
		// Mirrors getNextTooth: 1 wraps to 32, and disabled buttons are skipped by recursing
		// downward.
		int v;
		if( current == 1 ) v = 32;
		else v = current - 1;
		if( !m_toothButtons.get(v).isEnabled() ) v = getPrevTooth( v );
		return v;
	}
	
	/**
	 * Set tooth selection as navigation text field if the numbers corresponds to exact tooth number.
	 * Leading zero is required for the tooth number to work.
	 */
	private void navigationTextFieldChanged()
	{
		String s = m_toothNumberTextField.getText();
		// Text of any other length, including the empty text left by clearing, does nothing. A
		// matching label's index maps back through m_ToothNumbers, so the label at index 16
		// selects tooth 32. Teeth whose buttons are disabled are ignored.
		if(s.length() == 2)
		{
			int number = 0;
					for( String t : m_ToothStrings)
					{
						if(s.equals(t))
						{
							int set = m_ToothNumbers.get(number);
							// Set tooth to active status only if it was enabled
							if (m_toothButtons.get(set).isEnabled())
							  m_selectedToothProperty.set( set );
						}

						// Counts positions in m_ToothStrings in step with the loop, so the index
						// stays correct even when a label matches.
						number++;
					}
				}
			
	}
	
	/**
	 * Clear both tooth buttons and text field
	 */
	public void clearToothNavigationTextFields()
	{
		    // Blanks only the visible texts; the selected property keeps its value.
		    m_leftButton.setText("");
		    m_rightButton.setText("");
		    m_toothNumberTextField.setText("");		
	}
	
	
	
	/**
	 * Class to allow empty string for JFormattedTextField
	 *
	 */
	private class NumberFormatterEmptyAllowed extends NumberFormatter
	{
		public NumberFormatterEmptyAllowed(NumberFormat format)
		{
			super(format);
		}

		@Override
		public Object stringToValue(String text) throws ParseException
		{
			// An empty string gives a null value instead of a parse failure, which lets the field
			// stay blank.
			if (text.equals("")) return null;
			return super.stringToValue(text);
		}
	}
}
