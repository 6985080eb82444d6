/*
 * Builds the side controls for a 3D volume view: a tools panel, an annotation toolbar with
 * drawing, region-grow and nerve-editing buttons, an expandable object browser, and popup menus of
 * saved views. The toolbar actions call the measure or region-grow handlers and then
 * unselectOtherExclusiveButtons, which closes any other open thresholding dialog or panel before
 * passing on to the superclass. Expandable panels are registered in m_PanelFiFo under an index,
 * and the label panels open and close them through it. setViews parses colon-separated view names
 * into radio menu items grouped by axis or owner, then emits the groups in a fixed order.
 */
package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.NerveEditor;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationWizard;
import torrotor.segmentation.TrackingBallSegmentationDialog;

import cyrerex.LAFConstants;
import sellemex.types.CView3d;

public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener
		, ActionModeChangeListener{

	private JToggleButton			m_RegionGrowButton;
	private JToggleButton			m_FreeRegionGrowButton;
	private JButton					m_AirwaysButton;
	private AirwaysToolDialog		m_AirwaysToolDialog;
	private NerveEditor				m_nerveEditor;

	/**
	 * Only checked, disposed and deselected in unselectOtherExclusiveButtons; it is never created
	 * here.
	 */
	private RegionGrowDlg			m_RegionGrowDlg;
	private FreeRegionGrowDlg		m_FreeRegionGrowDlg;

	/**
	 * The wizard and its label are built by createJawSegmentationPanel; the tracking-ball dialog
	 * and its label are built by createJawTrackingBallSegmentationPanel.
	 */
	private JawSegmentationWizard   jawSegmentationWizard_;
	private JPanel	                jawSegmentationFifoLabel_;
	private TrackingBallSegmentationDialog jawTrackingBallDialog_;
	private JPanel	                jawTrackingBallFifoLabel_;

	private JPanel 					m_ToothSegmentationFiFoLabel;
	/**
	 * Tested for null before use because nothing here assigns it; its base panel's visibility
	 * decides whether the tooth segmentation panel gets closed.
	 */
	private ToothSegmentationControlPanel 	m_ToothSegmentationControl;
	private JPanel 					m_ToothSegmentationBasePanel;

	/**
	 * Wraps the panel from createToolsButtonPanel in a transparent vertical panel, centring both
	 * so BoxLayout lines them up in the control column.
	 */
	protected JPanel createToolsPanel() {
		JPanel adjustPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);
		adjustPanel.setBackground(LAFConstants.grey7);	  
	 	adjustPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    
	    JPanel buttonPanel=createToolsButtonPanel();
	    adjustPanel.add(buttonPanel);
	    
	    buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    
	    return adjustPanel;
	}
	
	/**
	 * The wizard is registered with the controller for jaw tracking model changes, so it must
	 * exist before those events fire; the label panel is only stored, not added to any container.
	 */
	private void createJawSegmentationPanel() {
		jawSegmentationWizard_ = new JawSegmentationWizard(this,m_Img3DModule.getSegmentationContainer());
		m_Controller.addJawTrackingModelChangeListener(jawSegmentationWizard_);
		jawSegmentationFifoLabel_ = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION);
	}
	/**
	 * Stacks the label above the dialog's own base panel; the label starts hidden and must be made
	 * visible elsewhere.
	 */
	private JPanel createJawTrackingBallSegmentationPanel() {
		this.jawTrackingBallDialog_ = new TrackingBallSegmentationDialog(this,m_Controller);
		m_Controller.addJawTrackingModelChangeListener(this.jawTrackingBallDialog_);
		jawTrackingBallFifoLabel_ = getLabelPanel(ResImg3D.L_JAW_SEGMENTATION_4D);
		final JPanel basePanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setOpaque(false);
		basePanel.setBackground(LAFConstants.grey7);	  
		basePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    basePanel.add(jawTrackingBallFifoLabel_);
	    jawTrackingBallFifoLabel_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    final JPanel panel=jawTrackingBallDialog_.getBasePanel();
	    panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    basePanel.add(panel);	    
        jawTrackingBallFifoLabel_.setVisible(false);
	    return basePanel;
	}
	/**
	 * The returned panel holds only the label; the control panel is not added here.
	 */
	private JPanel createToothSegmentationPanel() {
		m_ToothSegmentationFiFoLabel = getLabelPanel(ResImg3D.L_TOOTH_SEGMENTATION);
		m_ToothSegmentationFiFoLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ToothSegmentationBasePanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ToothSegmentationBasePanel.setOpaque(false);
		m_ToothSegmentationBasePanel.setBackground(LAFConstants.grey7);	  
		m_ToothSegmentationBasePanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ToothSegmentationBasePanel.add(m_ToothSegmentationFiFoLabel);
		m_ToothSegmentationFiFoLabel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		return m_ToothSegmentationBasePanel;
	}
	protected JPanel createAnnotationToolPanel(){
		// Starts from the superclass's annotation buttons so the extra 3D tools are appended after
		// them in the toolbar.
		LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();		
		JPanel toolPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		toolPanel.setOpaque(false);
		toolPanel.setBackground(LAFConstants.grey7);	  
	 	toolPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		 
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;

		// Passes the toggle's new selection state and mode code 8 to onMeasureMode, then closes
		// the other exclusive tools while keeping this button, since it is passed as the one to
		// spare.
		action=new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				AbstractButton b = ((AbstractButton)e.getSource());
				onMeasureMode(b.isSelected(), 8);
				unselectOtherExclusiveButtons(m_DrawCubeButton);
			}
		};  
		// The cast relies on createButton returning a toggle button when toggleButton is true.
		m_DrawCubeButton=(JToggleButton)ButtonFactory.createButton(action,
				ResImg.loadIcon("i_draw_cube.png"), 
				ResImg.loadIcon("i_draw_cube_s.png"),
				ResImg.loadIcon("i_draw_cube_h.png"), 
				ResImg.TIP_DRAW_CUBE,
				toggleButton,
				"ResImg.TIP_DRAW_CUBE");
		// Registered in three lists: the toolbar, the exclusive set that
		// unselectOtherExclusiveButtons clears, and the popup annotation list.
		buttonList.add(m_DrawCubeButton);
		m_ExclusiveButtons.add(m_DrawCubeButton);
		m_PopupAnnotationButtonList.add(m_DrawCubeButton);

		action=new AbstractAction(){
			public void actionPerformed(ActionEvent e){
				AbstractButton b = ((AbstractButton)e.getSource());
				// Same pattern as the cube tool, with mode code 9.
				onMeasureMode(b.isSelected(), 9);
				unselectOtherExclusiveButtons(m_DrawShpereButton);
			}
		};  
		m_DrawShpereButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg.loadIcon("i_draw_ellipsoid.png"), 
				ResImg.loadIcon("i_draw_ellipsoid_s.png"), 
				ResImg.loadIcon("i_draw_ellipsoid_h.png"),
				ResImg.TIP_DRAW_ELLIPSOID,
				toggleButton,
				"ResImg.TIP_DRAW_ELLIPSOID");
		buttonList.add(m_DrawShpereButton);
		m_ExclusiveButtons.add(m_DrawShpereButton);
		m_PopupAnnotationButtonList.add(m_DrawShpereButton);

		action=new AbstractAction(){
			public void actionPerformed(ActionEvent ev){
				// The region-grow handler runs before the other tools are closed, and
				// m_PanelFiFo.closeLast(1) runs last.
				onRegionGrow(((AbstractButton)ev.getSource()).isSelected());
				unselectOtherExclusiveButtons(m_RegionGrowButton);
				m_PanelFiFo.closeLast(1);
			}
		};
		m_RegionGrowButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg3D.loadIcon("i_fill.png"), 
				ResImg3D.loadIcon("i_fill_s.png"),
				ResImg3D.loadIcon("i_fill_h.png"),
				ResImg3D.L_REGION_GROWING,
				toggleButton,
				"ResImg3D.L_REGION_GROWING");
		// Appended to the toolbar only; its dialog is closed by the explicit check in
		// unselectOtherExclusiveButtons rather than through m_ExclusiveButtons.
		buttonList.add(m_RegionGrowButton);
		
		action=new AbstractAction(){
			public void actionPerformed(ActionEvent ev){
				onFreeRegionGrow(((AbstractButton)ev.getSource()).isSelected());
				unselectOtherExclusiveButtons(m_FreeRegionGrowButton);
				m_PanelFiFo.closeLast(1);
			}
		};
		m_FreeRegionGrowButton=(JToggleButton)ButtonFactory.createButton(action, 
				ResImg.loadIcon("i_draw_free_region.png"), 
				ResImg.loadIcon("i_draw_free_region_s.png"),
				ResImg.loadIcon("i_draw_free_region_h.png"),
				ResImg3D.TIP_FREE_REGION_GROW_TOOL,
				toggleButton,
				"ResImg3D.TIP_FREE_REGION_GROW_TOOL");
		buttonList.add(m_FreeRegionGrowButton);
		// Exclusive, but not in the popup annotation list.
		m_ExclusiveButtons.add(m_FreeRegionGrowButton);

		// Nerve editor (NON exclusive mode!)
		m_nerveEditor = new NerveEditor(m_DialogOwner, m_Controller, getUIKey(), true);
		buttonList.add(m_nerveEditor.getDrawButton());
		buttonList.add(m_nerveEditor.getDrawEndoButton());
		
		// Instantiate free region grow dialog
		m_FreeRegionGrowDlg=new FreeRegionGrowDlg(m_DialogOwner, m_Controller);
		// Created here and never null-checked later, so createAnnotationToolPanel must run before
		// unselectOtherExclusiveButtons, which calls isVisible on this dialog.
		m_Controller.addAnnotationChangeListener(getUIKey(), m_FreeRegionGrowDlg);
		
		int buttonsPerRow=6;
		JPanel buttonPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// The button count is passed negated (-6); how the sign is read is up to RomexisToolBar.
		JPanel tbg0=RomexisToolBar.createToolBarPanel("Annotation", buttonList, -buttonsPerRow, 
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, 
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S3, 
				true,false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setBackground(LAFConstants.grey7);	  
		toolPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		return toolPanel;
	}

	protected void addObjectBrowserGroup(final int fifoIndex){
		JPanel groupsPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setBackground(LAFConstants.grey7);
		// These five groups are always listed; the six groups below and the Proface group are
		// added only when a renderer panel exists.
		groupsPanel.add(m_ViewObjBGrp.getBasePanel());
		groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
		groupsPanel.add(m_NerveObjGrp.getBasePanel());
		groupsPanel.add(m_ImplantObjGrp.getBasePanel());
		groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());

		if(m_RendererPanel!=null){
			groupsPanel.add(m_segmentedObjectsGroup.getBasePanel());
			groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
			groupsPanel.add(m_GuideObjGrp.getBasePanel());
			groupsPanel.add(m_UpperAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_LowerAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
		}
		
		if(m_RendererPanel!=null){
			groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
		}

		m_ObjectBrowserPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupsPanel);
		m_ObjectBrowserPanel.setBackground(LAFConstants.grey7);
		m_ObjectBrowserPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		m_ObjectBrowserLabelPanel=getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// Pressing the label toggles the panel through the FIFO: a visible panel closes,
				// and a hidden one opens only when an image is loaded, so the browser cannot be
				// expanded without an image.
				if(m_ObjectBrowserPanel.isVisible()){
					m_PanelFiFo.close(fifoIndex);
				}else{
					if(m_ImageController.imageAvailable()){
						m_PanelFiFo.open(fifoIndex);
					}
				}
			}
		});
		// Registered with the FIFO at fifoIndex and then hidden, so the browser starts collapsed.
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);

		// The label goes in before the panel so it sits above the browser in the control column.
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
	}  
	public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu){
		String moduleKey = null;
		boolean show = false;
		String groupKey = null;
		// Maps a group key ("user", "X", "Y", "Z" or this UI's key) to its menu items in the order
		// the views arrive; the menu is filled from it afterwards in a fixed group order.
		Hashtable<String, Vector<JRadioButtonMenuItem>> cache = new Hashtable<String, Vector<JRadioButtonMenuItem>>();
		Vector<JRadioButtonMenuItem> items;
		for (final CView3d view : views) {
			show = false;
			groupKey = null;
			final CView3d menuview = view;
			// Type 4 names are "prefix:key:suffix". They need at least two parts to read the key,
			// and three when the key matches, or the indexing throws. For example "A:X:12" becomes
			// "A " + sagittal label + "(X): 12" under group X. Any other key leaves show false,
			// and the view is skipped.
			if(view.getViewType()==4){
				String[] sp=view.getViewName().split(":");
				moduleKey = sp[1];
				if(moduleKey.equals("X")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_SAGITTAL+"(X): "+sp[2];
					show = true;
				}else if(moduleKey.equals("Y")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_CORONAL+"(Y): "+sp[2];
					show = true;
				}else if(moduleKey.equals("Z")){
					groupKey = moduleKey;
					moduleKey=sp[0]+" "+ResImg3D.L_AXIAL+"(Z): "+sp[2];
					show = true;
				}else if(moduleKey.equals(getUIKey())
						  || moduleKey.equals("EOX")
						  || moduleKey.equals("EOY")
						  || moduleKey.equals("EOZ")) {
					// The EOX, EOY and EOZ keys are listed with this UI's own views, labelled just
					// "prefix suffix".
					groupKey = getUIKey();
					moduleKey=sp[0]+" "+sp[2];
					show = true;
				}
			}else if(view.getViewType()==1){
				groupKey = "user";
				String[] sp=view.getViewName().split(":");
				if(sp.length>1){
					if(sp[1].equals(getUIKey())){
						moduleKey = sp[0];
						show = true;
					}else{
						show = false;
					}
				}else{
					moduleKey = sp[0];
					show = true;
				}
			}
			if(show){
				AbstractAction menuaction;
				if(deleteMenu){
					// Every listed view is also recorded for the delete-all item, which is added
					// at the end only when this collection is non-empty.
					m_DeleteAllCollection.add(menuview.getViewName());
					menuaction = new AbstractAction(moduleKey){
						public void actionPerformed(ActionEvent e){
							deleteView(menuview);
						}
					};
				}else{
					menuaction = new AbstractAction(moduleKey){
						public void actionPerformed(ActionEvent e){
							setView(0, menuview, true, true);
						}
					};
				}
				// A new item is made for each view, so two views with the same name give two
				// separate entries.
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
				if(groupKey != null){
					if(!cache.containsKey(groupKey)){
						items = new Vector<JRadioButtonMenuItem>();
						cache.put(groupKey, items);
					}else{
						items = cache.get(groupKey);
					}
					items.add(item);
				}
			}
		}
		// first stays true until a group is written, so separators go only between non-empty
		// groups. With only Y and Z present, the menu gets the Y items, one separator, then the Z
		// items.
		boolean first = true;
		String key;
		key = "user";
		if(cache.containsKey(key)){
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "Y";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "X";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = "Z";
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		key = this.getUIKey();
		if(cache.containsKey(key)){
			if(!first)viewmenu.addSeparator();
			items = cache.get(key);
			for (JRadioButtonMenuItem item : items) {
				viewmenu.add(item);
			}
			first = false;
		}
		if(deleteMenu && m_DeleteAllCollection.size()>0)addDeleteAllMenuItem(viewmenu);
	}


	/**
	 * Implemented exclusive button behavior. (can't see/use
	 * multiple thresholding interfaces at the same time)
	 */
	public void unselectOtherExclusiveButtons(AbstractButton b){
		// A null argument closes every tool. Otherwise each tool except the one passed is closed
		// if it is showing, and the region-grow dialog is disposed and its toggle deselected.
		if( (b == null || !b.equals(m_RegionGrowButton)) && m_RegionGrowDlg!=null && m_RegionGrowDlg.isVisible()){
			m_RegionGrowDlg.dispose();
			m_RegionGrowButton.setSelected(false);
		}
		
		if( (b == null || !b.equals(m_AirwaysButton)) && m_AirwaysToolDialog!=null && m_AirwaysToolDialog.isVisible()){
			// Airways mode is switched off in the controller before its dialog is hidden.
			m_Controller.setAirwaysMode(false);
			m_AirwaysToolDialog.setVisible(false);
		}
		
		if( (b == null || !b.equals(m_FreeRegionGrowButton)) && m_FreeRegionGrowDlg.isVisible()){
			// Closed through the dialog's own cancel path rather than by hiding it.
			m_FreeRegionGrowDlg.onCancel();
		}	
		
		// The tooth segmentation panel counts as open when its control's base panel is visible.
		if( (b == null || !b.equals(m_ToothSegmentationButton)) && m_ToothSegmentationControl!=null && m_ToothSegmentationControl.getBasePanel().isVisible()){
			closeToothSegmentationPanel();
		}		

		// Runs after the tool-specific dialogs above are closed, then leaves the rest of the
		// handling to the superclass.
		super.unselectOtherExclusiveButtons(b);
	}
	

}
