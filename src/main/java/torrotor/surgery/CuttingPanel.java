/*
 * Abstract Swing side panel for one stage of the surgery cutting workflow, with the stage tracked
 * as an integer mode. The constructor takes the surgery and ceph containers from the
 * ActionController and the surgical-plane Switch from the AutoCutPanel's renderer, then builds the
 * info panel and the landmark panel. Back and Next change mode_ and then call the subclass hooks.
 * The landmark browser is always rebuilt from the controller's landmarks for the current
 * configuration, and selections, deletions and root-point toggling are sent back through the
 * controller. createButtonPanel must run before anything that touches the buttons, and a subclass
 * must assign osteotomySelectionPanel_ before setOsteotomySelectionMode runs.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.types.AnatomicLandmark;

/**
 * Concrete stages supply the six abstract hooks; this base class owns the shared buttons, the info
 * labels and the landmark browser.
 */
public abstract class CuttingPanel extends JPanel
{
	protected ActionController actionController_;
	protected SurgeryContainer surgeryContainer_;
	protected CephContainer cephContainer_;

	private Font infoFont_ = new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
	/**
	 * Formats distances to at most one decimal place, e.g. 12.34 becomes "12.3" and 7.0 becomes
	 * "7".
	 */
	public static DecimalFormat DistanceFormat = new DecimalFormat("##.#");
	
	protected JButton backButton_;
	protected JButton nextButton_;
	protected JButton doCutsButton_;
	protected JButton doUncutButton_;
	/**
	 * Taken from the AutoCutPanel; its width fixes the width of the button row and of every
	 * checkbox and radio row.
	 */
	protected Dimension dim_;
	protected AutoCutPanel autoCutPanel_;
	protected JPanel osteotomySelectionPanel_;
	protected JPanel cephPanel_;
	protected JPanel cephPointPanel_;
	
	protected JLabel infoImageLabel_;
	protected JLabel infoTextLabel_;
	protected JPanel infoPanel_;
	
	protected ObjectBrowserGroupGeneric cephPointObjGrp_;
	protected JToggleButton addRootPointButton_;
	
	protected JPanel rootPointObjGroupContainer_;
		
	protected RendererPanelRT rendererPanelRT_;
	/**
	 * Java3D Switch whose child mask shows or hides template branch groups in
	 * updateTemplateVisibility.
	 */
	protected Switch surgicalPlaneSwitch_ = null;
	
	/**
	 * In osteotomy selection mode, true shows the Uncut button in place of Next.
	 */
	protected boolean nothingSelected_ = false;
	/**
	 * Cleared when osteotomy selection mode is entered; when landmarks are deleted, it is flagged
	 * to reset its control points.
	 */
	protected Osteotomy currentOsteotomy_ = null;
	
	/**
	 * Starts at -1 and becomes 0 in the constructor; Back and Next move it by one before the
	 * subclass hooks run.
	 */
	protected int mode_ = -1;
	
	/**
	 * The buttons are not built here, so addRootPointButton_ and the other buttons stay null until
	 * createButtonPanel is called.
	 */
	public CuttingPanel(ActionController actionController, AutoCutPanel autoCutPanel)
	{
		dim_ = autoCutPanel.getDimension();
		actionController_ = actionController;
		surgeryContainer_ = actionController_.getSurgeryContainer();
		cephContainer_ = surgeryContainer_.getCephContainer();
		rendererPanelRT_ = autoCutPanel.getRendererPanel();
		surgicalPlaneSwitch_ = rendererPanelRT_.getCubeRenderer().getSurgeryObjects().getSurgicalPlaneSwitch();
		autoCutPanel_ = autoCutPanel;
		
		mode_ = 0;
		
		rootPointObjGroupContainer_ = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	
		rootPointObjGroupContainer_.setAlignmentX(CENTER_ALIGNMENT);
		rootPointObjGroupContainer_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		infoPanel_ = createImageInfoPanel();
		cephPanel_ = createCephPointPanel();
	}

	/**
	 * Stage hooks for subclasses; Back and Next call needToDecreaseMode or needToIncreaseMode,
	 * followed by updateMode.
	 */
	public abstract void updateMode();
	public abstract void needToDecreaseMode();
	public abstract void needToIncreaseMode();
	public abstract void updateInfoImage();
	public abstract void updatePlanesVisibility(boolean state);
	public abstract void updateLandmarkObjectBrowserImage(AnatomicLandmark landmark);
	
	public int getMode()
	{
		return mode_;
	}
	/**
	 * Because setSelected on a toggle button fires no ActionEvent, the root-point action below
	 * does not run for this programmatic change.
	 */
	public void setRootPointButtonSelected(boolean value) 
	{
		addRootPointButton_.setSelected(value);
	}
	
	// ***** buttons *****
	
	public JPanel createButtonPanel()
	{

		// Hands this panel to the AutoCutPanel to perform the cut, then clears the root-point
		// toggle so root-point adding is not left looking active.
		AbstractAction action = new AbstractAction(ResImg3D.L_CUT,null)
		{
			public void actionPerformed(ActionEvent e)
			{
				autoCutPanel_.doCuts(CuttingPanel.this);
				addRootPointButton_.setSelected(false);
			}
		};
		doCutsButton_ = new JButton(action);
		doCutsButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		doCutsButton_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		doCutsButton_.setVisible(false);

		// Makes the same doCuts call as the Cut action; whatever sets cutting apart from uncutting
		// is left to the AutoCutPanel.
		action = new AbstractAction(ResImg3D.L_UNCUT,null)
		{
			public void actionPerformed(ActionEvent e)
			{
				autoCutPanel_.doCuts(CuttingPanel.this);
				addRootPointButton_.setSelected(false);
			}
		};
		doUncutButton_ = new JButton(action);
		doUncutButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		doUncutButton_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		doUncutButton_.setVisible(false);

		action = new AbstractAction(ResImg3D.L_BACK,null)
		{
			public void actionPerformed(ActionEvent e)
			{
				// mode_ is decremented before the hooks run, so needToDecreaseMode and updateMode
				// both see the new stage.
				mode_ = mode_-1;
				needToDecreaseMode();
				updateMode();
			}
		};
		backButton_ = new JButton(action);
		backButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		backButton_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		backButton_.setVisible(false);

		action = new AbstractAction(ResImg3D.L_NEXT,null)
		{
			public void actionPerformed(ActionEvent e)
			{
				mode_ = mode_+1;
				needToIncreaseMode();
				updateMode();
				
			}
		};
		nextButton_ = new JButton(action);
		nextButton_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		nextButton_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		// Tells ButtonFactory to build a toggle button, which the cast below relies on.
		final boolean toggleButton = true;

		action = new AbstractAction() 
		{
			// The source's selected state drives everything: the AutoCutPanel is told first, then
			// the ceph measure mode is set, then root-landmark adding and visibility are switched.
			public void actionPerformed(ActionEvent e) 
			{
				AbstractButton b = (AbstractButton)e.getSource();
				autoCutPanel_.setRootPointButtonSelected(CuttingPanel.this, b.isSelected());
				actionController_.setCephPointMeasureMode("SU", b.isSelected());
					
				if(b.isSelected()) {
					actionController_.setRootLandmarkAddingEnabled(true);
					actionController_.setShowRootPoints(true);
				} else {
					actionController_.setRootLandmarkAddingEnabled(false);
					// When root-point adding ends, cutting-plane editing is switched back on and
					// the templates are re-shown according to the AutoCutPanel.
					actionController_.setModifyCuttingPlanesMode("SU", true);
					autoCutPanel_.updateTemplateVisibility();
				}
			}
		};
			
		addRootPointButton_ = new JToggleButton(action);
		// The factory supplies the normal, pressed and selected icons plus the tooltip, and the
		// button it returns replaces the one assigned just above.
		addRootPointButton_ = (JToggleButton)ButtonFactory.createButton(action, 
								ResImg3D.loadIcon("i_root_tip_OnDark.png"), 
								ResImg3D.loadIcon("i_root_tip_S.png"), 
								ResImg3D.loadIcon("i_root_tip_S.png"), 
								ResImg3D.TIP_ADD_ROOT_POINT, 	toggleButton, 
								"ResImg3D.TIP_ADD_ROOT_POINT");
		
		addRootPointButton_.setSelected(false);
		
				
		JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttons.setOpaque(false);
		buttons.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttons.setAlignmentX(CENTER_ALIGNMENT);
	
		buttons.add(addRootPointButton_);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(backButton_);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(nextButton_);
		buttons.add(Box.createHorizontalStrut(10));
		buttons.add(doCutsButton_);
		buttons.add(doUncutButton_);

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setAlignmentX(CENTER_ALIGNMENT);
		buttonPanel.add(buttons);
		// The preferred height comes from the button content, while the width is forced to the
		// panel dimension so the row spans the full side panel.
		Dimension panelSize = buttonPanel.getPreferredSize();
		panelSize.width = dim_.width;
		buttonPanel.setPreferredSize(panelSize);
		
		return buttonPanel;

	}

	// ***** cephalometric point panel *****
	
	public void addComponents(JPanel rootPointObjGPanel)
	{
		
		// Panels added here stack vertically in a Y_AXIS container; removeComponents clears them
		// all at once.
		rootPointObjGroupContainer_.add(rootPointObjGPanel);
	
	}
	public void revalidateRootPanelSize()
	{
		
		// Both the container and this panel are revalidated so that a change in the number of
		// root-point rows reaches the outer layout.
		rootPointObjGroupContainer_.revalidate();
		revalidate();
	
	}
	
	public void removeComponents()
	{
		
		rootPointObjGroupContainer_.removeAll();
	}
	public void updateCuttingButtonState(boolean state)
	{
		
		// Cut and Uncut always get the same selected state.
		doCutsButton_.setSelected(state);
		doUncutButton_.setSelected(state);
	
	}
	
	public boolean nothingSelected()
	{
		return nothingSelected_;
	}
	/**
	 * Puts a 20-pixel gap above the landmark browser, which sits in cephPointPanel_ so
	 * updateCephPanelSize can resize it.
	 */
	protected JPanel createCephPointPanel()
	{
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(CENTER_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
		
		cephPointPanel_ = createCephPointObjGroupPanel();

		panel.add(Box.createVerticalStrut(20));
		panel.add(cephPointPanel_);
		
		return panel;
	}

	private JPanel createImageInfoPanel()
	{

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(CENTER_ALIGNMENT);
		panel.setAlignmentY(TOP_ALIGNMENT);
				
		JPanel cephPntInfo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cephPntInfo.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		cephPntInfo.setAlignmentX(CENTER_ALIGNMENT);
		cephPntInfo.setAlignmentY(TOP_ALIGNMENT);
		
		cephPntInfo.add(Box.createHorizontalStrut(10));
		LayoutTools.setComponentSize(cephPntInfo, 277, 70);
		// Default text and icon for the info area; subclasses replace them through
		// updateInfoPanel.
		infoTextLabel_ = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_CEPH_POINT_STAGE);
		infoTextLabel_.setFont(infoFont_);
		infoTextLabel_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		infoTextLabel_.setForeground(Color.WHITE);
		infoTextLabel_.setAlignmentX(CENTER_ALIGNMENT);
		
		cephPntInfo.add(infoTextLabel_);
		
		
		infoImageLabel_ = new JLabel();
		infoImageLabel_.setIcon(ResImg3D.loadIcon("surgery_orient_help_120px_inci.png"));
		infoImageLabel_.setAlignmentX(CENTER_ALIGNMENT);
		infoImageLabel_.setAlignmentY(TOP_ALIGNMENT);

		panel.add(infoTextLabel_);
		panel.add(Box.createVerticalStrut(20));
		panel.add(infoImageLabel_);
		
		return panel;
	}
	
	/**
	 * The browser shows a checkbox and a delete button per row; colour pickers, eye buttons,
	 * measurement buttons and closing rows are disabled. Its width of 277 matches the width used
	 * in updateCephPanelSize.
	 */
	protected JPanel createCephPointObjGroupPanel()
	{
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = false;
		
		cephPointObjGrp_ = new ObjectBrowserGroupGeneric(null, ResImg3D.L_OSTEOTOMY_POINTS, 
				277,  LAFConstants.PANEL_BACKGROUND_DARK, true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);
	
		cephPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() 
		{
			// Root-point adding is switched off and its toggle cleared before the landmark is
			// selected and the 3D view is oriented to it.
			public void onObjectToggled(Object obj)
			{
				actionController_.setRootLandmarkAddingEnabled(false);
				addRootPointButton_.setSelected(false);
				
				AnatomicLandmark l = ((AnatomicLandmark) obj);
				
				setSelectedLandmark(l);
				autoCutPanel_.getSurgeryUI().setViewAccordingToLandmark(l);
			}
			
			public void onObjectUntoggled(Object obj) 
			{
				// A null selection is passed straight to the controller, which clears the selected
				// landmark for the current configuration.
				setSelectedLandmark(null);  
				System.out.println("None is selected");
			}

			public void onObjectPropertiesEdited(Object obj)
			{
				// not used
			}
			
			public void onObjectsDeleted(ArrayList<Object> objs)
			{	
				// A null or empty deletion is ignored. Every object is cast to AnatomicLandmark,
				// so the browser must hold only landmarks.
				if (objs != null && !objs.isEmpty())
				{	

					ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
					
					for (Object obj : objs)
					{	
						landmarksToBeDeleted.add(((AnatomicLandmark) obj));
					}
						
					actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
					
					// Once landmarks are gone the current osteotomy's control points are stale, so
					// it is flagged to recompute them, the planes are hidden and the browser is
					// rebuilt.
					if(currentOsteotomy_ != null)
						currentOsteotomy_.needToResetControlPoints_ = true;
					
					updatePlanesVisibility(false);
					
					updateCephPointObjectBrowser();
				}
			}

			// not used		
			public void onObjectChecked(Object obj) {}
			public void onObjectUnChecked(Object obj) {}
			public void onToolBarDoubleClicked() {}
			public void onCreateDistanceMeasurement(ArrayList<Object> objs) {}
			public void onAllObjectsSetInvisible() {}
			public void onAllObjectsSetVisible() {}
		});
	
		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);	
		groupsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		groupsPanel.add(cephPointObjGrp_.getBasePanel());
	
		return groupsPanel;
	}
	
	/**
	 * Puts the controller into the "SU" measure mode with ceph points shown, measurements hidden
	 * and user-defined landmarks disabled, and only then switches the landmark configuration.
	 */
	protected void setLandmarkAddingMode(int currentConfiguration)
	{
		actionController_.setCephPointMeasureMode("SU", true);
		actionController_.setUserDefinedLandmarkAddingEnabled(false);
		actionController_.setShowCephPoints(true, false);
		actionController_.setShowCephMeasurements(false);
		
		actionController_.setCurrentLandmarkConfiguration(currentConfiguration);
	}
	
	/**
	 * After the browser rebuild, the outer AutoCutPanel is revalidated and resized because the
	 * landmark list height may have changed.
	 */
	public void updateCephPointPanel()
	{
		updateCephPointObjectBrowser();
		
		cephPanel_.revalidate();
		autoCutPanel_.revalidate();
		autoCutPanel_.updatePanelSize();
	}
	
	private void updateCephPanelSize()
	{
		// The panel height follows the browser height, capped at 300: a browser 420 high gives
		// 300, and one 180 high gives 180. The value is the laid-out height, which is 0 before the
		// first layout.
		int height = cephPointObjGrp_.getHeight();
		int max = 300;
		
		if(height > max) {
			LayoutTools.setComponentSize(cephPointPanel_, 277, max);
		} else {
			LayoutTools.setComponentSize(cephPointPanel_, 277, height); 
			
		}
		
		cephPointPanel_.revalidate();	

	}
	public void updateCephPointObjectBrowser()
	{

		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		
		// The list is rebuilt from scratch each time. A row is marked selected only if its
		// landmark is the same object the controller reports as selected, since the comparison is
		// by reference.
		for(AnatomicLandmark landmark : actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration())) {

			ObjectBrowserGroupGeneric.ObjectBrowserItem item = cephPointObjGrp_.new ObjectBrowserItem(landmark, landmark.getName());
			item.parameters.isUndefined = landmark.isUndefined();
			item.parameters.isSelected = actionController_.getSelectedLandmark(actionController_.getCurrentLandmarkConfiguration()) == landmark;
			item.parameters.showCheckBox = true;
			item.parameters.isCheckBoxChecked = landmark.isChecked();
			
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			item.parameters.showPropertiesButton = false;
			items.add(item);
		}
		
		cephPointObjGrp_.init(items, actionController_.getShowCephPoints());   
		updateCephImage(actionController_.getSelectedLandmark(actionController_.getCurrentLandmarkConfiguration()));

		updateCephPanelSize();
	}
	
	/**
	 * Order matters: the controller's selection is updated first so that the browser rebuild marks
	 * the right row.
	 */
	protected void setSelectedLandmark(AnatomicLandmark landmark)
	{
		actionController_.setLandmarkSelected(landmark, actionController_.getCurrentLandmarkConfiguration());
		updateCephImage(landmark);	
		updateCephPointObjectBrowser();
	}
	
	private void updateCephImage(AnatomicLandmark landmark)
	{
		// Only MaxillaCuttingPanel and MandibleCuttingPanel instances receive the image update
		// here; any other subclass gets no call.
		if(this instanceof MaxillaCuttingPanel)
		{
			MaxillaCuttingPanel panel = ((MaxillaCuttingPanel)this);
			panel.updateLandmarkObjectBrowserImage(landmark);	
		}
		if(this instanceof MandibleCuttingPanel)
		{
			MandibleCuttingPanel panel = ((MandibleCuttingPanel)this);
			panel.updateLandmarkObjectBrowserImage(landmark);
		}
	}
	
	protected void updateInfoPanel(Icon icon, String text)
	{
		
		infoImageLabel_.setIcon(icon);
		infoTextLabel_.setText(text);
	}

	protected void setOsteotomySelectionMode()
	{	
		// Returns to the first step: the osteotomy choices are shown, the landmark panel, Back and
		// Cut are hidden, and Next or Uncut appears depending on nothingSelected_.
		currentOsteotomy_ = null;
		osteotomySelectionPanel_.setVisible(true);
		cephPanel_.setVisible(false);
		backButton_.setVisible(false);
		doCutsButton_.setVisible(false);

		if(nothingSelected_ == true) {
			nextButton_.setVisible(false);
			doUncutButton_.setVisible(true);
		} else {
			nextButton_.setVisible(true);
			doUncutButton_.setVisible(false);
		}
		
		// Landmark configuration 10 is selected before updateInfoImage, so the subclass refreshes
		// the info image against that configuration.
		setLandmarkAddingMode(10);
		updateInfoImage();
	}
	protected JPanel createChechBoxPanel(JCheckBox cb)
	{

		// The checkbox is reset to unselected and enabled each time it is wrapped.
		cb.setForeground(LAFConstants.GREY0);
		cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN,11.5f));
		cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		cb.setSelected(false);		
		cb.setEnabled(true);

		// The row is fixed at the panel width by 23 pixels, with minimum, preferred and maximum
		// all equal so BoxLayout cannot stretch it. Checkboxes get a 5-pixel indent and radio
		// buttons 40, which places the radio options under the checkboxes.
		Dimension d = new Dimension(dim_.width,23);
		JPanel panel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		panel.add(Box.createHorizontalStrut(5));
		panel.add(cb);

		panel.setSize(d);
		panel.setPreferredSize(d);
		panel.setMaximumSize(d);
		panel.setMinimumSize(d);
		
		return panel;
	}
	
	protected JPanel createRadioButtonPanel(JRadioButton rb)
	{
		rb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		rb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		rb.setForeground(LAFConstants.GREY0);     
		rb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN,11.5f));
		
		Dimension d = new Dimension(dim_.width,23);
		JPanel panel =  PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		panel.add(Box.createHorizontalStrut(40));
		panel.add(rb);

		panel.setSize(d);
		panel.setPreferredSize(d);
		panel.setMaximumSize(d);
		panel.setMinimumSize(d);
		
		return panel;
	}
	
	protected void updateTemplateVisibility(BranchGroup bg, boolean value)
	{
		// Nothing happens if bg is not a child of the switch. Otherwise only that child's bit
		// changes: for a child at index 2 with value false, bit 2 is cleared and the other
		// children keep their bits. In Java3D the mask is used only when the switch is set to
		// select children by mask.
		if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0)
		{
			BitSet mask = surgicalPlaneSwitch_.getChildMask();
			mask.set(surgicalPlaneSwitch_.indexOfChild(bg), value);
			surgicalPlaneSwitch_.setChildMask(mask);
		}
	}
	
	
}
