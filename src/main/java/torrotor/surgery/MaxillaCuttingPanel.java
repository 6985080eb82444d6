package torrotor.surgery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class MaxillaCuttingPanel extends CuttingPanel{ 


	
	//Modes: 0: osteotomy selection, 1-3: Le Fort 1, 1 piece, 2 pieces and 3 pieces
	public static int MODE_OSTEOTOMY_SELECTION = 0;
	public static int MODE_PERFORM_LEFORT_1_1PIECE = 1;
	public static int MODE_PERFORM_LEFORT_1_2PIECE = 2;
	/**
	 * The values are consecutive, so moving between steps with ++ and -- (as needToIncreaseMode
	 * and needToDecreaseMode do) lands on the neighbouring step.
	 */
	public static int MODE_PERFORM_LEFORT_1_3PIECE = 3; 	
	
	
	//Le Fort 1 buttons
	private JCheckBox LeFort1_cb = new JCheckBox(ResImg3D.L_SURGERY_SELECT_LEFORT_I_TYPE);
	private JRadioButton LeFort1_1_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_LEFORT_I_ONEPIECE);
	private JRadioButton LeFort1_2_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_LEFORT_I_TWOPIECE);
	private JRadioButton LeFort1_3_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_LEFORT_I_THREEPIECE);
	
	//Osteotomy types
	private OsteotomyLeFort1_1 LeFort1_1_;
	/**
	 * Each template keeps its own selected flag and branch group; updateMode stores the one for
	 * the current step in currentOsteotomy_.
	 */
	private OsteotomyLeFort1_2 LeFort1_2_;
	private OsteotomyLeFort1_3 LeFort1_3_;
	
	public MaxillaCuttingPanel(ActionController actionController,
			AutoCutPanel autoCutPanel) {
		super(actionController, autoCutPanel);
		
		//Create osteomy types
		LeFort1_1_ = new OsteotomyLeFort1_1(actionController);
		LeFort1_2_ = new OsteotomyLeFort1_2(actionController);
		LeFort1_3_ = new OsteotomyLeFort1_3(actionController);
		
		// Builds the selection UI and lays out the panel; the listeners it installs act on the
		// templates created just above.
		createOsteotomyPanel();

	}
	
	/**
	 * Init Le Fort 1 templates
	 */
	public void init(SurgeryContainer surgeryContainer) {
		
		// Each template is initialised only once, so a repeated init call only returns the panel
		// to the selection step without rebuilding templates.
		if(!LeFort1_1_.isInitialized())
			LeFort1_1_.init(rendererPanelRT_.getRayTracingPanel(),
									   surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		
		if(!LeFort1_2_.isInitialized())
			LeFort1_2_.init(rendererPanelRT_.getRayTracingPanel(),
					   surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		
		if(!LeFort1_3_.isInitialized())
			LeFort1_3_.init(rendererPanelRT_.getRayTracingPanel(),
					   surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		
		// Return to the selection step and clear nothingSelected_ before updateMode redraws the
		// panel for that step.
		mode_ = MODE_OSTEOTOMY_SELECTION;
		nothingSelected_ =false;
		updateMode();

	}
	
	/**
	 * Resets all three templates, not just the current one, so every piece count starts over.
	 */
	public void resetOsteotomies() {
		LeFort1_1_.resetTemplate();
		LeFort1_2_.resetTemplate();
		LeFort1_3_.resetTemplate();
	}
	
	public OsteotomyLeFort1_1 getLeFort1_1() {
		return LeFort1_1_;
	}
	
	public OsteotomyLeFort1_2 getLeFort1_2() {
		return LeFort1_2_;
	}
	
	public OsteotomyLeFort1_3 getLeFort1_3() {
		return LeFort1_3_;
	}
	
	@Override
	public void needToIncreaseMode() {
		// If mode_ sits at the two-piece step while three-piece is chosen, it moves one step
		// further, so a three-piece plan never stays on the two-piece step.
		if(mode_==MODE_PERFORM_LEFORT_1_2PIECE && LeFort1_3_rb.isSelected()) {
			//The three piece case skips the two piece mode - go to next mode
			mode_++;
		}
		
	}
	@Override
	public void needToDecreaseMode() {
		// Mirror of needToIncreaseMode: from the two-piece step with three-piece chosen, mode_
		// moves one step lower to the one-piece step.
		if(mode_==MODE_PERFORM_LEFORT_1_2PIECE && LeFort1_3_rb.isSelected()) {
			//The three piece case skips the two piece mode - go to previous mode
			mode_--;
		}
		
	}
	
	
	/**
	 * Update the cutting panel UI based on the mode
	 */
	@Override
	public void updateMode() {
		// Root landmark adding is switched off and its button cleared on every mode change, so it
		// never carries over between steps.
		actionController_.setRootLandmarkAddingEnabled(false);
		addRootPointButton_.setSelected(false);
		if(mode_==MODE_OSTEOTOMY_SELECTION) {
			setOsteotomySelectionMode();
			autoCutPanel_.updateRootDistances();
		}else if(mode_==MODE_PERFORM_LEFORT_1_1PIECE) {
			cephPanel_.setVisible(true);
			osteotomySelectionPanel_.setVisible(false);
			
			// Whether a one-piece cut already exists sets the cut button label (cut or recut) and,
			// for multi-piece plans, whether Next is offered.
			boolean leFort1_1_already_done = surgeryContainer_.osteotomyLeFort_1_1piece_exists();
			backButton_.setVisible(true);
			if(LeFort1_1_rb.isSelected()) {
				currentOsteotomy_ = LeFort1_1_;
				nextButton_.setVisible(false);
				if(leFort1_1_already_done) 
					doCutsButton_.setText(ResImg3D.L_RECUT);
				else
					doCutsButton_.setText(ResImg3D.L_CUT);
				
			} else if(LeFort1_2_rb.isSelected() || LeFort1_3_rb.isSelected()) {
				// Two- and three-piece plans start with the one-piece cut; Next appears only once
				// that cut exists, so the later step is reached only after it.
				currentOsteotomy_ = LeFort1_1_;
				
				if(!leFort1_1_already_done) {
					nextButton_.setVisible(false);
					doCutsButton_.setText(ResImg3D.L_CUT);
				} else {
					nextButton_.setVisible(true);
					doCutsButton_.setText(ResImg3D.L_RECUT);
				}
			}
			
			//Set landmark creation mode
			setLandmarkAddingMode(5);	
			
		}else if(mode_==MODE_PERFORM_LEFORT_1_2PIECE) {
			cephPanel_.setVisible(true);
			osteotomySelectionPanel_.setVisible(false);
			
			boolean leFort1_2_already_done = surgeryContainer_.osteotomyLeFort_1_2piece_exists();
			boolean leFort1_3_already_done = surgeryContainer_.osteotomyLeFort_1_3piece_exists();
			backButton_.setVisible(true);
			nextButton_.setVisible(false);
			
			// The multi-piece steps share one label rule: if either a two-piece or a three-piece
			// result exists, the button offers a recut.
			if(!leFort1_2_already_done && !leFort1_3_already_done) {
				doCutsButton_.setText(ResImg3D.L_CUT);	
			}
			else {
				doCutsButton_.setText(ResImg3D.L_RECUT);
			}	
			// The two-piece step edits its own template and uses its own landmark adding value,
			// distinct from the other steps.
			currentOsteotomy_ = LeFort1_2_;
			//Set landmark creation mode
			setLandmarkAddingMode(6);	
			
		}else if(mode_==MODE_PERFORM_LEFORT_1_3PIECE) {
			cephPanel_.setVisible(true);
			osteotomySelectionPanel_.setVisible(false);
			
			boolean leFort1_2_already_done = surgeryContainer_.osteotomyLeFort_1_2piece_exists();
			boolean leFort1_3_already_done = surgeryContainer_.osteotomyLeFort_1_3piece_exists();
			backButton_.setVisible(true);
			nextButton_.setVisible(false);
			
			if(!leFort1_2_already_done && !leFort1_3_already_done)
				doCutsButton_.setText(ResImg3D.L_CUT);
			else
				doCutsButton_.setText(ResImg3D.L_RECUT);
			
			currentOsteotomy_ = LeFort1_3_;
			setLandmarkAddingMode(7);	
		}   
		
		// Runs after currentOsteotomy_ has been set above, because updatePlanesVisibility reads it
		// outside the selection step.
		updatePlanesVisibility(false);
		revalidate();
		autoCutPanel_.updatePanelSize();
	}
		
	public void createOsteotomyPanel() {
		
		JPanel panel_cb = createChechBoxPanel(LeFort1_cb);
		JPanel panel_1 =createRadioButtonPanel(LeFort1_1_rb);
		JPanel panel_2 = createRadioButtonPanel(LeFort1_2_rb);
		JPanel panel_3 = createRadioButtonPanel(LeFort1_3_rb);
		
		// Listeners are attached before the defaults below; Swing's setSelected fires no
		// ActionEvent, so those defaults leave the templates' selected flags untouched.
		addActionListeners();
		
		// Create a button group       
		ButtonGroup group = new ButtonGroup();
		group.add(LeFort1_1_rb);
		group.add(LeFort1_2_rb);
		group.add(LeFort1_3_rb);
		LeFort1_1_rb.setSelected(true);
		LeFort1_cb.setSelected(true);
		
		osteotomySelectionPanel_ = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		osteotomySelectionPanel_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		osteotomySelectionPanel_.setOpaque(false);
		osteotomySelectionPanel_.setAlignmentX(0.5f);
		
		osteotomySelectionPanel_.add(panel_cb);
		osteotomySelectionPanel_.add(panel_1);
		osteotomySelectionPanel_.add(panel_2);
		osteotomySelectionPanel_.add(panel_3);
		
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setOpaque(false);
		buttonPanel = UITools.wrapInStrutPanel(buttonPanel);
		
		// Children stack vertically in this order; cephPanel_ starts hidden, and updateMode swaps
		// it with the selection panel once a cutting step begins.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setAlignmentX(0.5f);
		
		add(infoPanel_);
		add(osteotomySelectionPanel_);
		add(cephPanel_);
		add(rootPointObjGroupContainer_);
		add(buttonPanel);
		
		cephPanel_.setVisible(false);
		osteotomySelectionPanel_.setVisible(true);
		
	}
	
	private void addActionListeners() {
		
		// Add action listeners
		 LeFort1_cb.addActionListener(new ActionListener() {   
	
	      public void actionPerformed(ActionEvent ae) { 
	    	  
	    	  // A template counts as selected only when its radio button is chosen and the
	    	  // checkbox is ticked; e.g. unticking while two-piece is chosen clears all three
	    	  // flags.
	    	  JCheckBox cb = (JCheckBox) ae.getSource();
	    	  
	    	  // Set selection
	    	  LeFort1_1_.setSelected(LeFort1_1_rb.isSelected() && cb.isSelected());
	    	  LeFort1_2_.setSelected(LeFort1_2_rb.isSelected() && cb.isSelected());
	    	  LeFort1_3_.setSelected(LeFort1_3_rb.isSelected() && cb.isSelected());
	    	  
	    	  // Update Panel
	    	  updateTemplateVisibility(true);
	    	  
	    	  
	    	  // If nothing is selected, then hide next button show undo and set nothingSelected value
	    	  if(!cb.isSelected()){
	    		  nothingSelected_ = true;
	    		  nextButton_.setVisible(false);
	    		  doUncutButton_.setVisible(true);
	    	  }else{
	    		  nothingSelected_ = false;
	    		  nextButton_.setVisible(true);
	    		  doUncutButton_.setVisible(false);
	    	  }
	    	  
	    	// update info panel
	    	  updateInfoImage();
	    	  
	      }
	   }); 
	 
	 
	 // Add action listeners
	 LeFort1_1_rb.addActionListener(new ActionListener() {   
	
	      public void actionPerformed(ActionEvent ae) 
	      { 
	    	  JRadioButton rb = (JRadioButton) ae.getSource(); 
	    	  // The chosen radio flags its own template and clears the other two; the two
	    	  // listeners below follow the same pattern for their templates.
	    	  LeFort1_1_.setSelected(rb.isSelected());
	    	  LeFort1_2_.setSelected(!rb.isSelected());
	    	  LeFort1_3_.setSelected(!rb.isSelected());
	    	  updateTemplateVisibility(true);
	    	// update info panel
	    	  updateInfoImage();
	       }
	   }); 
	 
	 LeFort1_2_rb.addActionListener(new ActionListener() {   
		
	      public void actionPerformed(ActionEvent ae) 
	      { 
	    	  JRadioButton rb = (JRadioButton) ae.getSource(); 
	    	  LeFort1_2_.setSelected(rb.isSelected());
	    	  LeFort1_1_.setSelected(!rb.isSelected());
	    	  LeFort1_3_.setSelected(!rb.isSelected());
	    	  updateTemplateVisibility(true);
	    	// update info panel
	    	  updateInfoImage();
	       }
	 }); 
	 
	 
	 LeFort1_3_rb.addActionListener(new ActionListener() {   
		
	      public void actionPerformed(ActionEvent ae) 
	      { 
	    	  JRadioButton rb = (JRadioButton) ae.getSource(); 
	    	  LeFort1_3_.setSelected(rb.isSelected());
	    	  LeFort1_1_.setSelected(!rb.isSelected());
	    	  LeFort1_2_.setSelected(!rb.isSelected());
	    	  updateTemplateVisibility(true);
	    	// update info panel
	    	  updateInfoImage();
	       }
	   }); 
	}
	

	public void setDefaultOsteotomies() {
		
		// Restores one-piece Le Fort I. Buttons and template flags are set in pairs because
		// setSelected on a button fires no ActionEvent that would update the flags.
		LeFort1_cb.setSelected(true);

		
		LeFort1_1_rb.setSelected(true);
		LeFort1_1_.setSelected(true);
		
		LeFort1_2_rb.setSelected(false);
		LeFort1_2_.setSelected(false);
		
		LeFort1_3_rb.setSelected(false);
		LeFort1_3_.setSelected(false);
		
		updateInfoImage();

		
	}
	
	@Override
	public void updateInfoImage() {
		
		// In the selection step only an icon is set; in every other step only the instruction text
		// is set and the icon stays null.
		Icon icon = null;
		String text = "";
		
		if(mode_==MODE_OSTEOTOMY_SELECTION) {
			
			//No osteotomy selected
			if(!LeFort1_cb.isSelected())
				icon = ResImg3D.loadIcon("osteotomy_maxilla_combine.png");
			else {
				// The radio buttons are grouped, so at most one of these three tests matches.
				if(LeFort1_1_rb.isSelected())
					icon = ResImg3D.loadIcon("LeFort1-1piece.png");
				if(LeFort1_2_rb.isSelected())
					icon = ResImg3D.loadIcon("LeFort_2-piece.png");
				if(LeFort1_3_rb.isSelected())
					icon = ResImg3D.loadIcon("LeFort_3-piece.png");
			}
			
		} else {
			text = "Modify osteotomy lines by dragging the control points.";
		} 
		
		updateInfoPanel(icon, text);
		
	}
	
	/**
	 * Looks up segment 2 of cephContainer_ and its child segments, then ends by refreshing
	 * template planes with hideThisJaw false.
	 */
	public void updateTemplateVisibility(boolean repaint) {
		
		boolean visible = true;
		
		//Maxilla counts as visible if the maxilla itself or any of its child segments is visible
		CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
		 
		//Get also child items for the jaw segments
		ArrayList<CBoneSegment> childs = maxilla.getChildSegments(true);

		  
		//Check first if maxilla is visible
		if(maxilla.isVisible() == false)
			visible = false;
		  
		//If maxilla is invisible check also if any of the child segments is visible
		if(visible == false) {
			boolean childVisible = false;
			for(CBoneSegment segment : childs) {
				if(segment.isVisible()) {
					childVisible = true;
					break;
				}
			}
			visible = childVisible;
		} 
		  
		updatePlanesVisibility(false);
	}
	
	@Override
	public void updatePlanesVisibility(boolean hideThisJaw) {
		
		// The mode test comes first, so currentOsteotomy_ is not read in the selection step.
		// Outside it, only the current step's template is shown, unless the checkbox is off,
		// hideThisJaw is set, or that template still needs its control points reset.
		if(mode_!=MODE_OSTEOTOMY_SELECTION && LeFort1_cb.isSelected() && !hideThisJaw && !currentOsteotomy_.needToResetControlPoints_) {
			
			if(mode_==MODE_PERFORM_LEFORT_1_1PIECE && LeFort1_cb.isSelected()) {
				updateTemplateVisibility(LeFort1_1_.getBranchGroup(),true);
				updateTemplateVisibility(LeFort1_2_.getBranchGroup(),false);
				updateTemplateVisibility(LeFort1_3_.getBranchGroup(),false);
			}else if(mode_==MODE_PERFORM_LEFORT_1_2PIECE && LeFort1_cb.isSelected()) {
				updateTemplateVisibility(LeFort1_1_.getBranchGroup(),false);
				updateTemplateVisibility(LeFort1_2_.getBranchGroup(),true);
				updateTemplateVisibility(LeFort1_3_.getBranchGroup(),false);
				
			}else if(mode_==MODE_PERFORM_LEFORT_1_3PIECE && LeFort1_cb.isSelected()) {
				updateTemplateVisibility(LeFort1_1_.getBranchGroup(),false);
				updateTemplateVisibility(LeFort1_2_.getBranchGroup(),false);
				updateTemplateVisibility(LeFort1_3_.getBranchGroup(),true);
				
			}
		} else {
			// If any of those conditions fails, all three templates are hidden.
			updateTemplateVisibility(LeFort1_1_.getBranchGroup(),false);
			updateTemplateVisibility(LeFort1_2_.getBranchGroup(),false);
			updateTemplateVisibility(LeFort1_3_.getBranchGroup(),false);
		}
		
		//Force java3d renderer update
		rendererPanelRT_.getRayTracingPanel().m_NeedToUpdateJava3D=true;
		
	}

	public void updateCuttingButtonVisibility(boolean value) {
		
		// In the selection step the cut button is hidden whatever value is passed.
		if(mode_==MODE_OSTEOTOMY_SELECTION)
			doCutsButton_.setVisible(false);
		else
			doCutsButton_.setVisible(value);
	}
	
	public void attachPlanes() {
		
		// Attaches the plane groups of all three templates, not just the current one.
		LeFort1_1_.attachPlaneBranchGroup();
		LeFort1_2_.attachPlaneBranchGroup();
		LeFort1_3_.attachPlaneBranchGroup();
		
	}
	
	/** 
	 * Update the distance results to the anatomic landmark
	 * @param root
	 */
	public void updateDistance(AnatomicLandmark root) {
		
		// The value 10000 means "no distance yet", and a template result of -1 is skipped. E.g. d
		// = 2.5 in the one-piece step writes DistanceFormat.format(2.5) + " mm", while the
		// selection step or d = -1 leaves 10000 and writes "NaN".
		double minDist = 10000; //A very high value

		// Only the block matching mode_ runs, so the minimum covers the current template's planes
		// alone.
		if(mode_==MODE_PERFORM_LEFORT_1_1PIECE) {
			double d = LeFort1_1_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			if(d!=-1 && d<minDist)
				minDist = d;
		}
		if(mode_==MODE_PERFORM_LEFORT_1_2PIECE) {
			double d = LeFort1_2_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			if(d!=-1 && d<minDist)
				minDist = d;
		}
		if(mode_==MODE_PERFORM_LEFORT_1_3PIECE) {
			double d = LeFort1_3_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			if(d!=-1 && d<minDist)
				minDist = d;
		}
					
		if(minDist<10000) {
			String result = DistanceFormat.format(minDist)+" mm";
			root.getCAnnotation().setMeasurementResult(result);
		} else {
			root.getCAnnotation().setMeasurementResult("NaN");
		}
	}

	public void resetPlaneColor() {
		
		// Resets plane colours on all three templates whatever the current step.
		LeFort1_3_.resetPlaneColors();
		LeFort1_2_.resetPlaneColors();
		LeFort1_1_.resetPlaneColors();
		
	}
	
	
	/**
	 * Called to update info panel image based on the landmark type
	 * Note that this is always called also when the landmark is deleted (landmark==null)
	 */
	@Override
	public void updateLandmarkObjectBrowserImage(AnatomicLandmark landmark) {
		
		// In the selection step the info panel keeps the image chosen by updateInfoImage.
		if(mode_==MODE_OSTEOTOMY_SELECTION)
			return;
		
		Icon icon = null;
		if(landmark==null) {
			if(!LeFort1_cb.isSelected())
				icon = ResImg3D.loadIcon("Maxilla.png");
			else if(mode_==MODE_PERFORM_LEFORT_1_1PIECE)
				icon = ResImg3D.loadIcon("LeFortI_1Piece_maxilla.png");
			else if(mode_==MODE_PERFORM_LEFORT_1_2PIECE)
				icon = ResImg3D.loadIcon("LeFortI_2Piece_maxilla.png");
			else if(mode_==MODE_PERFORM_LEFORT_1_3PIECE)
				icon = ResImg3D.loadIcon("LeFortI_3Piece_maxilla.png");
		} else {
			
		 	// Anterior nasal spine maps to the one-piece point image. Each upper/lower pair maps
		 	// to one image: the two-piece pair shares one, and the three-piece left and right
		 	// pairs get separate ones.
		 	if(landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
		 		icon = ResImg3D.loadIcon("LeFort1-1piece_point.png");
		 	}
		 	else if(landmark.getType()==AnatomicLandmark.Type.LEFORT1_2_UPPER || landmark.getType()==AnatomicLandmark.Type.LEFORT1_2_LOWER)
		 		icon = ResImg3D.loadIcon("LeFortI_2Piece_12.png");
		 	else if(landmark.getType()==AnatomicLandmark.Type.LEFORT1_3_UPPER_LEFT || landmark.getType()==AnatomicLandmark.Type.LEFORT1_3_LOWER_LEFT)
		 		icon = ResImg3D.loadIcon("LeFortI_3Piece_12.png");
		 	else if(landmark.getType()==AnatomicLandmark.Type.LEFORT1_3_UPPER_RIGHT || landmark.getType()==AnatomicLandmark.Type.LEFORT1_3_LOWER_RIGHT) {
		 		 icon = ResImg3D.loadIcon("LeFortI_3Piece_34.png");
		 	}
		}
		
		// Any other landmark type leaves icon null, and the info panel keeps its previous content.
		if(icon!=null)
			updateInfoPanel(icon, "");
	}
	
	
}
