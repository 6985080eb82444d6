/*
 * Drives the mandible part of the surgery cutting workflow. The panel first shows a selection page
 * where the user ticks a ramus cut, picks one of four ramus techniques and optionally ticks
 * genioplasty. It then steps `mode_` through one edit page per chosen cut, where the shared
 * cephalometric panel, buttons and info image follow the mode. Five osteotomy objects, built in
 * the constructor and initialised lazily in `init`, mirror the widget choices through the action
 * listeners. `updatePlanesVisibility` shows only the template of the cut being edited.
 * `updateMode` must run after every change of `mode_` to bring the page in line.
 */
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

public class MandibleCuttingPanel extends CuttingPanel
{
	// Modes
	public static int MODE_OSTEOTOMY_SELECTION = 0; 
	/**
	 * The numeric order matters: `needToIncreaseMode` and `needToDecreaseMode` compare `mode_`
	 * with > and <, so the four ramus modes 1 to 4 must stay between selection 0 and genioplasty
	 * 5.
	 */
	public static int MODE_PERFORM_BSSO_HUNSUCK = 1; 
	public static int MODE_PERFORM_BSSO_OBWEGESER = 2; 
	public static int MODE_PERFORM_INVERTED_L = 3; 
	public static int MODE_PERFORM_VERTICAL_RAMUS = 4; 
	public static int MODE_PERFORM_GENIOPLASTY = 5; 

	/**
	 * `Ramus_cb` and `Genioplasty_cb` are independent switches, while the four radio buttons below
	 * choose one ramus technique and are tied together by a `ButtonGroup` in
	 * `createOsteotomyPanel`.
	 */
	private JCheckBox Ramus_cb = new JCheckBox(ResImg3D.L_SURGERY_SELECT_RAMUS_CUT_TYPE);
	private JRadioButton BSSOHunsuck_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_BSSO_HUNSUCK);
	private JRadioButton BSSOObwegeser_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_BSSO_OBWEGESER);
	private JRadioButton Inverted_L_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_INVERTED_L);
	private JRadioButton Vertical_ramus_rb = new JRadioButton(ResImg3D.L_SURGERY_SELECT_VERTICAL_RAMUS);
	private JCheckBox Genioplasty_cb = new JCheckBox(ResImg3D.L_SURGERY_SELECT_GENIOPLASTY_TYPE);

	/**
	 * Model objects for each cut. Their own `isSelected` flag is kept in step with the widgets
	 * only by the listeners and by `setDefaultOsteotomies`, and `updateMode` and
	 * `updatePlanesVisibility` read these flags, not the widgets.
	 */
	private OsteotomyBSSOHunsuck BSSOHunsuck_;
	private OsteotomyBSSOObwegeser BSSOObwegeser_;
	private OsteotomyInvertedL InvertedL_;
	private OsteotomyVerticalRamus VerticalRamus_;
	private OsteotomyGenioplasty Genioplasty_;

	public MandibleCuttingPanel(ActionController actionController, AutoCutPanel autoCutPanel)
	{
		// The superclass constructor runs first, so the inherited panels and buttons that
		// `createOsteotomyPanel` adds to the layout already exist when it is called below.
		super(actionController, autoCutPanel);
		BSSOHunsuck_ = new OsteotomyBSSOHunsuck(actionController);
		BSSOObwegeser_ = new OsteotomyBSSOObwegeser(actionController);
		Genioplasty_ = new OsteotomyGenioplasty(actionController);
		InvertedL_ = new OsteotomyInvertedL(actionController);
		VerticalRamus_ = new OsteotomyVerticalRamus(actionController);
		createOsteotomyPanel();
	}
	
	/**
	 * Each osteotomy is initialised once only; later calls skip it via `isInitialized`, so
	 * reopening the panel keeps their state. It needs the inherited renderer, plane switch and
	 * auto-cut panel to be set before it is called, then always lands on the selection page.
	 */
	public void init(SurgeryContainer surgeryContainer) 
	{
		if(BSSOHunsuck_.isInitialized() == false)
		{
			BSSOHunsuck_.init(rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		}
		
		if(BSSOObwegeser_.isInitialized() == false)
		{
			BSSOObwegeser_.init(rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		}
		if(InvertedL_.isInitialized() == false)
		{
			InvertedL_.init(rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		}
		if(VerticalRamus_.isInitialized() == false)
		{
			VerticalRamus_.init(rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		}
		if(Genioplasty_.isInitialized() == false)
		{
			Genioplasty_.init(rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_, autoCutPanel_.getSurgeryUI());
		}
		
		mode_ = MODE_OSTEOTOMY_SELECTION;
		
		// Clearing `nothingSelected_` here means a reopened panel never starts in the "no cut
		// chosen" state left by an earlier session.
		nothingSelected_ = false;
		updateMode();
	}

	/**
	 * Resets the template of all five cuts, whether or not each one is currently selected.
	 */
	public void resetOsteotomies()
	{
		BSSOHunsuck_.resetTemplate();
		BSSOObwegeser_.resetTemplate();
		InvertedL_.resetTemplate();
		VerticalRamus_.resetTemplate();
		Genioplasty_.resetTemplate();
	}
	
	public OsteotomyBSSOHunsuck getBSSOHunsuck()
	{
		return BSSOHunsuck_;
	}
	
	public OsteotomyBSSOObwegeser getBSSOObwegeser()
	{
		return BSSOObwegeser_;
	}
	
	public OsteotomyGenioplasty getGenioplasty()
	{
		return Genioplasty_;
	}
	
	public OsteotomyVerticalRamus getVerticalRamus()
	{
		return VerticalRamus_;
	}

	public OsteotomyInvertedL getInvertedL()
	{
		return InvertedL_;
	}

	/**
	 * Adjusts `mode_` in place after it has been stepped and does not step it itself. Worked case:
	 * `mode_` 1 with `Ramus_cb` and Inverted L on gives 3. With both boxes on, `mode_` 1 is not
	 * caught by the second test (it needs >1), so it first moves to the chosen ramus mode, and
	 * only a later call from a mode above 1 jumps to 5.
	 */
	public void needToIncreaseMode()
	{
		if(mode_ == MODE_PERFORM_BSSO_HUNSUCK && Genioplasty_cb.isSelected() && !Ramus_cb.isSelected())
		{
			// No ramus cut just chinplasty
			mode_ = MODE_PERFORM_GENIOPLASTY;
		}
		
		// Any mode above 1 with both boxes on goes to 5, so, for example, mode 2 or 4 after the
		// ramus step skips the remaining ramus modes.
		if(mode_ > MODE_PERFORM_BSSO_HUNSUCK && Genioplasty_cb.isSelected() && Ramus_cb.isSelected())
		{
			// Ramus and chin cut -> jump over the ramus cut steps and do genioplasty
			mode_ = MODE_PERFORM_GENIOPLASTY;
		}
		
		// These three redirects apply only from mode 1, which doubles as the entry into the ramus
		// step; the `ButtonGroup` lets at most one of them match.
		if(mode_ == MODE_PERFORM_BSSO_HUNSUCK && BSSOObwegeser_rb.isSelected())
		{
			mode_ = MODE_PERFORM_BSSO_OBWEGESER;
		}
		
		if(mode_ == MODE_PERFORM_BSSO_HUNSUCK && Inverted_L_rb.isSelected())
		{
			mode_ = MODE_PERFORM_INVERTED_L;
		}

		if(mode_ == MODE_PERFORM_BSSO_HUNSUCK && Vertical_ramus_rb.isSelected())
		{
			mode_ = MODE_PERFORM_VERTICAL_RAMUS;
		}
	}
	
	/**
	 * Adjusts `mode_` in place. Mode 4 with both boxes on is sent back to the mode of the chosen
	 * radio button, for example 2 for Obwegeser. Any mode below 4 returns to 0. Mode 4 with only
	 * genioplasty ticked also returns to 0. Mode 5 matches no branch and is left unchanged.
	 */
	public void needToDecreaseMode()
	{
		if(mode_ == MODE_PERFORM_VERTICAL_RAMUS && Genioplasty_cb.isSelected() && Ramus_cb.isSelected())
		{
			if(BSSOHunsuck_rb.isSelected())
			{
				mode_ = MODE_PERFORM_BSSO_HUNSUCK;
			}
			if(BSSOObwegeser_rb.isSelected())
			{
				mode_ = MODE_PERFORM_BSSO_OBWEGESER;
			}
			if(Inverted_L_rb.isSelected())
			{
				mode_ = MODE_PERFORM_INVERTED_L;
			}
			if(Vertical_ramus_rb.isSelected())
			{
				mode_ = MODE_PERFORM_VERTICAL_RAMUS;
			}	
		}
		else if(mode_ < MODE_PERFORM_VERTICAL_RAMUS)
		{
			mode_ = MODE_OSTEOTOMY_SELECTION;		
		}
		else if(mode_ == MODE_PERFORM_VERTICAL_RAMUS && Genioplasty_cb.isSelected() && Ramus_cb.isSelected() == false)
		{
			// No Ramus cut available
			mode_ = MODE_OSTEOTOMY_SELECTION; 
		}
	}

	/**
	 * Rebuilds the page for the current `mode_`. Root-point adding is switched off first so a
	 * landmark tool from the previous page cannot stay active on the new one.
	 */
	public void updateMode()
	{
		// Disable the ceph root point selection first
		actionController_.setRootLandmarkAddingEnabled(false);
		addRootPointButton_.setSelected(false);
		
		if(mode_ == MODE_OSTEOTOMY_SELECTION)
		{
			setOsteotomySelectionMode();
			autoCutPanel_.updateRootDistances();
		}
		else if(mode_ == MODE_PERFORM_BSSO_HUNSUCK || mode_ == MODE_PERFORM_BSSO_OBWEGESER || mode_ == MODE_PERFORM_INVERTED_L || mode_ == MODE_PERFORM_VERTICAL_RAMUS)
		{
			// Queried from the surgery container each time, so the cut/recut label follows cuts
			// made since the last call.
			boolean ramus_cut_already_done = surgeryContainer_.osteotomyRamus_exists();
			
			cephPanel_.setVisible(true);
			osteotomySelectionPanel_.setVisible(false);
			backButton_.setVisible(true);
			
			// Landmark configuration ids passed to setLandmarkAddingMode
			int currentLandmarkConfig = 10;
			
			// Ramus cut is selected -> add different root point sets to the ceph
			// Ramus cut specific fields are set
			if(Ramus_cb.isSelected())
			{
				if(BSSOHunsuck_.isSelected())
				{
					currentOsteotomy_ = BSSOHunsuck_;
					currentLandmarkConfig = 8;
				}
				else if(BSSOObwegeser_.isSelected())
				{
					currentOsteotomy_ = BSSOObwegeser_;
					currentLandmarkConfig = 34;
				}
				else if(InvertedL_.isSelected())
				{
					currentOsteotomy_ = InvertedL_;
					currentLandmarkConfig = 25;
				}
				else if(VerticalRamus_.isSelected())
				{
					currentOsteotomy_ = VerticalRamus_;
					currentLandmarkConfig = 26;
				}
				
				// With only a ramus cut there is no later step, so the next button stays hidden.
				nextButton_.setVisible(false);
	
				if(ramus_cut_already_done)
				{
					doCutsButton_.setText(ResImg3D.L_RECUT);
				}
				else
				{
					doCutsButton_.setText(ResImg3D.L_CUT);
				}
			}
			
			// If chinplasty is also requested after the ramus cut -> show next button
			// Otherwise no next button for the ramus cut
			if(Genioplasty_cb.isSelected())
			{
				if(ramus_cut_already_done == false)
				{
					nextButton_.setVisible(false);
					doCutsButton_.setText(ResImg3D.L_CUT);
				}
				else
				{
					nextButton_.setVisible(true);
					doCutsButton_.setText(ResImg3D.L_RECUT);
				}
			}

			if(addRootPointButton_.isSelected() == false)
			{
				setLandmarkAddingMode(currentLandmarkConfig);
			}
		}
		// Chin plasty is selected -> add chin specific setting to the ceph panel
		else if(mode_ == MODE_PERFORM_GENIOPLASTY)
		{
			cephPanel_.setVisible(true);
			osteotomySelectionPanel_.setVisible(false);
			boolean genioplasty_already_done = surgeryContainer_.osteotomyGenioplasty_exists();
			
			backButton_.setVisible(true);
			nextButton_.setVisible(false);

			if(genioplasty_already_done)
			{
				doCutsButton_.setText(ResImg3D.L_RECUT);
			}
			else
			{
				doCutsButton_.setText(ResImg3D.L_CUT);
			}

			// The genioplasty page always edits the genioplasty template and uses landmark
			// configuration 9.
			currentOsteotomy_ = Genioplasty_;
			if(addRootPointButton_.isSelected() == false)
			{
				setLandmarkAddingMode(9);
			}
		}

		// Hides or shows the planes for the new mode before the layout is revalidated and the
		// outer panel is resized.
		updatePlanesVisibility(false);
		revalidate();

		autoCutPanel_.updatePanelSize();
	}
	
	
	
	/**
	 * On the selection page the cut button is always hidden, whatever value the caller passes.
	 */
	public void updateCuttingButtonVisibility(boolean value)
	{
		if(mode_ == MODE_OSTEOTOMY_SELECTION)
		{
			doCutsButton_.setVisible(false);
		}
		else
		{
			doCutsButton_.setVisible(value);
		}
	}
	
	/**
	 * Called once from the constructor. The listeners are attached before the default selection is
	 * set, but programmatic `setSelected` on Swing buttons fires no `ActionEvent`, so these
	 * defaults do not touch the osteotomy objects.
	 */
	public void createOsteotomyPanel()
	{
		JPanel panel_ramus_cb = createChechBoxPanel(Ramus_cb);
		JPanel panel_chin = createChechBoxPanel(Genioplasty_cb);

		JPanel panel_BSSOHunsuck = createRadioButtonPanel(BSSOHunsuck_rb);
		JPanel panel_BSSOObwegeser = createRadioButtonPanel(BSSOObwegeser_rb);
		
		JPanel panel_inverted_L = createRadioButtonPanel(Inverted_L_rb);
		JPanel panel_vertical_ramus = createRadioButtonPanel(Vertical_ramus_rb);

		addActionListeners();
		
		ButtonGroup group = new ButtonGroup();
		group.add(BSSOHunsuck_rb);
		group.add(BSSOObwegeser_rb);
		group.add(Inverted_L_rb);
		group.add(Vertical_ramus_rb);
		
		// default selection
		BSSOHunsuck_rb.setSelected(true);
		Ramus_cb.setSelected(true);
		Genioplasty_cb.setSelected(false);
		
		// The selection panel is the only layout part created here. Info, ceph, root point and
		// button panels come from the superclass, and their order below fixes their top-to-bottom
		// order.
		osteotomySelectionPanel_ = PanelFactory.createEmptyPanel(1);
		osteotomySelectionPanel_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		osteotomySelectionPanel_.setOpaque(false);
		osteotomySelectionPanel_.setAlignmentX(0.5f);
		osteotomySelectionPanel_.add(panel_ramus_cb);
		osteotomySelectionPanel_.add(panel_BSSOHunsuck);
		osteotomySelectionPanel_.add(panel_BSSOObwegeser);		
		osteotomySelectionPanel_.add(panel_inverted_L);
		osteotomySelectionPanel_.add(panel_vertical_ramus);
		osteotomySelectionPanel_.add(panel_chin);
		
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setOpaque(false);
		buttonPanel = UITools.wrapInStrutPanel(buttonPanel);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setAlignmentX(0.5f);
		add(infoPanel_);
		add(osteotomySelectionPanel_);
		add(cephPanel_);
		add(rootPointObjGroupContainer_);
		add(buttonPanel);
		
		// Starts on the selection page: the ceph panel stays hidden until `updateMode` leaves
		// `MODE_OSTEOTOMY_SELECTION`.
		cephPanel_.setVisible(false);
		osteotomySelectionPanel_.setVisible(true);
	}

	/**
	 * Each listener copies the widget choice into the osteotomy objects, refreshes template
	 * visibility and then the info image. The two checkbox listeners also toggle next and uncut,
	 * depending on whether any cut is still selected.
	 */
	private void addActionListeners()
	{
		Ramus_cb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JCheckBox cb = (JCheckBox) ae.getSource();
				// A ramus osteotomy counts as selected only when its radio is chosen and the ramus
				// box is ticked. Unticking the box clears all four even though the radio choice is
				// kept.
				BSSOHunsuck_.setSelected(BSSOHunsuck_rb.isSelected() && cb.isSelected());
				BSSOObwegeser_.setSelected(BSSOObwegeser_rb.isSelected() && cb.isSelected());
				InvertedL_.setSelected(Inverted_L_rb.isSelected() && cb.isSelected());
				VerticalRamus_.setSelected(Vertical_ramus_rb.isSelected() && cb.isSelected());
				
				updateTemplateVisibility(true);
				
				// When all five flags are false there is nothing to plan, so next is hidden and
				// uncut is offered instead. Any remaining selection restores next and hides uncut.
				if(BSSOHunsuck_.isSelected() == false && BSSOObwegeser_.isSelected() == false && InvertedL_.isSelected() == false && VerticalRamus_.isSelected() == false && Genioplasty_.isSelected() == false)
				{
					nothingSelected_ = true;
					nextButton_.setVisible(false);
					doUncutButton_.setVisible(true);
				}
				else
				{
					nothingSelected_ = false;
					nextButton_.setVisible(true);
					doUncutButton_.setVisible(false);					
				}
				
				updateInfoImage();
			}
		});
		
		BSSOHunsuck_rb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Each radio listener sets its own osteotomy from the button state and the other
				// three to the opposite, so at most one ramus osteotomy stays selected.
				JRadioButton cb = (JRadioButton) ae.getSource();
				BSSOHunsuck_.setSelected(cb.isSelected());
				BSSOObwegeser_.setSelected(!cb.isSelected());
				InvertedL_.setSelected(!cb.isSelected());
				VerticalRamus_.setSelected(!cb.isSelected());
				
				updateTemplateVisibility(true);
				
				updateInfoImage();
			}
		});
		
		BSSOObwegeser_rb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JRadioButton cb = (JRadioButton) ae.getSource();
				BSSOHunsuck_.setSelected(!cb.isSelected());
				BSSOObwegeser_.setSelected(cb.isSelected());
				InvertedL_.setSelected(!cb.isSelected());
				VerticalRamus_.setSelected(!cb.isSelected());
				
				updateTemplateVisibility(true);
				
				updateInfoImage();
			}
		});
		
		Inverted_L_rb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JRadioButton cb = (JRadioButton) ae.getSource();
				BSSOHunsuck_.setSelected(!cb.isSelected());
				BSSOObwegeser_.setSelected(!cb.isSelected());
				InvertedL_.setSelected(cb.isSelected());
				VerticalRamus_.setSelected(!cb.isSelected());
				
				updateTemplateVisibility(true);
				
				updateInfoImage();
			}
		});

		Vertical_ramus_rb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JRadioButton cb = (JRadioButton) ae.getSource();
				BSSOHunsuck_.setSelected(!cb.isSelected());
				BSSOObwegeser_.setSelected(!cb.isSelected());
				InvertedL_.setSelected(!cb.isSelected());
				VerticalRamus_.setSelected(cb.isSelected());
				
				updateTemplateVisibility(true);
				
				updateInfoImage();
			}
		});

		Genioplasty_cb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				JCheckBox cb = (JCheckBox) ae.getSource();
				// Only the genioplasty flag follows this box. The ramus flags are left as they
				// are, and the same all-false test as the ramus listener then decides next versus
				// uncut.
				Genioplasty_.setSelected(cb.isSelected());
				
				updateTemplateVisibility(true);

				if(BSSOHunsuck_.isSelected() == false && BSSOObwegeser_.isSelected() == false && InvertedL_.isSelected() == false && VerticalRamus_.isSelected() == false && Genioplasty_.isSelected() == false)
				{
					nothingSelected_ = true;
					nextButton_.setVisible(false);
					doUncutButton_.setVisible(true);
				}
				else
				{
					nothingSelected_ = false;
					nextButton_.setVisible(true);
					doUncutButton_.setVisible(false);					
				}
				
				updateInfoImage();
			}
		});
	}

	/**
	 * Restores the defaults and, unlike `createOsteotomyPanel`, sets both each widget and its
	 * osteotomy object. Programmatic `setSelected` does not fire the listeners that normally keep
	 * them in step.
	 */
	public void setDefaultOsteotomies()
	{
		Ramus_cb.setSelected(true);
		Genioplasty_cb.setSelected(false);

		BSSOHunsuck_rb.setSelected(true);
		BSSOHunsuck_.setSelected(true);
		BSSOObwegeser_rb.setSelected(false);
		BSSOObwegeser_.setSelected(false);
		Inverted_L_rb.setSelected(false);
		InvertedL_.setSelected(false);
		Vertical_ramus_rb.setSelected(false);
		VerticalRamus_.setSelected(false);
		Genioplasty_.setSelected(false);
		
		updateInfoImage();
	}

	/**
	 * On the selection page, picks a preview icon from the widget state. Outside it, the icon
	 * stays null and only the drag hint text is shown.
	 */
	public void updateInfoImage()
	{
		Icon icon = null;
		String text = "";

		if(mode_ == MODE_OSTEOTOMY_SELECTION)
		{
			if(Ramus_cb.isSelected() || Genioplasty_cb.isSelected())
			{

				// The `ButtonGroup` makes these radio tests exclusive, so at most one of the four
				// ramus icons is chosen, with or without the genioplasty variant.
				if(BSSOHunsuck_rb.isSelected())
				{
					if(Genioplasty_cb.isSelected())
					{
						icon = ResImg3D.loadIcon("BSSO-Genioplasty.png");						
					}
					else
					{
						icon = ResImg3D.loadIcon("BSSO.png");						
					}
				}
				if(BSSOObwegeser_rb.isSelected())
				{
					if(Genioplasty_cb.isSelected())
					{
						icon = ResImg3D.loadIcon("BSSOObwegeser-Genioplasty.png");						
					}
					else
					{
						icon = ResImg3D.loadIcon("BSSOObwegeser.png");						
					}
				}
				if(Inverted_L_rb.isSelected())
				{
					if(Genioplasty_cb.isSelected())
					{
						icon = ResImg3D.loadIcon("Inverted-L-Genioplasty.png");						
					}
					else
					{
						icon = ResImg3D.loadIcon("Inverted-L.png");						
					}
				}
				if(Vertical_ramus_rb.isSelected())
				{
					if(Genioplasty_cb.isSelected())
					{
						icon = ResImg3D.loadIcon("VerticalRamus-Genioplasty.png");						
					}
					else
					{
						icon = ResImg3D.loadIcon("VerticalRamus.png");						
					}
				}

				// Genioplasty without a ramus cut overrides whatever radio icon was chosen above,
				// because the radio keeps its choice while the ramus box is off.
				if(!Ramus_cb.isSelected() && Genioplasty_cb.isSelected())
				{
					icon = ResImg3D.loadIcon("Genioplasty.png");						
				}
			}
			else
			{
				// Neither box ticked falls back to the combined overview image.
				icon = ResImg3D.loadIcon("osteotomy_mandible_combine.png");						
			}
		}

		if(mode_ != MODE_OSTEOTOMY_SELECTION)
		{
			text = "Modify osteotomy lines by dragging the control points.";
		}

		updateInfoPanel(icon, text);
	}
	
	/**
	 * Checks whether segment 7 from the ceph container, or any of its child segments, is visible,
	 * scanning the children only when the segment itself is hidden. It then recomputes plane
	 * visibility with `hideThisJaw` false.
	 */
	public void updateTemplateVisibility(boolean repaint)
	{
		boolean visible = true;

		CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
		ArrayList<CBoneSegment> childs = mandible.getChildSegments(true); 
		if(mandible.isVisible() == false)
		{
			visible = false;
		}
		
		if(visible == false)
		{
			boolean childVisible = false;
			for(CBoneSegment segment : childs)
			{
				if(segment.isVisible() == true)
				{
					childVisible = true;
					break;
				}
			}
			visible = childVisible;
		}
		
		updatePlanesVisibility(false);
	}

	
	/**
	 * Shows at most one template: the one whose mode equals `mode_` and whose osteotomy is
	 * selected. `currentOsteotomy_` is read only after the earlier tests pass, so on the selection
	 * page it is never dereferenced.
	 */
	public void updatePlanesVisibility(boolean hideThisJaw)
	{
		if(mode_ != MODE_OSTEOTOMY_SELECTION && (Ramus_cb.isSelected() || Genioplasty_cb.isSelected()) && hideThisJaw == false && currentOsteotomy_.needToResetControlPoints_ == false)
		{
			// If the current mode's osteotomy is not selected, none of these branches runs and the
			// templates keep their previous visibility.
			if(mode_ == MODE_PERFORM_BSSO_HUNSUCK && BSSOHunsuck_.isSelected())
			{
				updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), true);
				updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), false);
				updateTemplateVisibility(InvertedL_.getBranchGroup(), false);
				updateTemplateVisibility(VerticalRamus_.getBranchGroup(), false);
				updateTemplateVisibility(Genioplasty_.getBranchGroup(), false);
			}
			else if(mode_ == MODE_PERFORM_BSSO_OBWEGESER && BSSOObwegeser_.isSelected())
			{
				updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), false);
				updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), true);
				updateTemplateVisibility(InvertedL_.getBranchGroup(), false);
				updateTemplateVisibility(VerticalRamus_.getBranchGroup(), false);
				updateTemplateVisibility(Genioplasty_.getBranchGroup(), false);
			}
			else if(mode_ == MODE_PERFORM_INVERTED_L && InvertedL_.isSelected())
			{
				updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), false);
				updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), false);
				updateTemplateVisibility(InvertedL_.getBranchGroup(), true);
				updateTemplateVisibility(VerticalRamus_.getBranchGroup(), false);
				updateTemplateVisibility(Genioplasty_.getBranchGroup(), false);
			}
			else if(mode_ == MODE_PERFORM_VERTICAL_RAMUS && VerticalRamus_.isSelected())
			{
				updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), false);
				updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), false);
				updateTemplateVisibility(InvertedL_.getBranchGroup(), false);
				updateTemplateVisibility(VerticalRamus_.getBranchGroup(), true);
				updateTemplateVisibility(Genioplasty_.getBranchGroup(), false);
			}
			else if(mode_ == MODE_PERFORM_GENIOPLASTY && Genioplasty_.isSelected())
			{
				updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), false);
				updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), false);
				updateTemplateVisibility(InvertedL_.getBranchGroup(), false);
				updateTemplateVisibility(VerticalRamus_.getBranchGroup(), false);
				updateTemplateVisibility(Genioplasty_.getBranchGroup(), true);
			}
		}
		else 
		{
			updateTemplateVisibility(BSSOHunsuck_.getBranchGroup(), false);
			updateTemplateVisibility(BSSOObwegeser_.getBranchGroup(), false);
			updateTemplateVisibility(InvertedL_.getBranchGroup(), false);
			updateTemplateVisibility(VerticalRamus_.getBranchGroup(), false);
			updateTemplateVisibility(Genioplasty_.getBranchGroup(), false);
		}
		// Set after every call, whichever branch ran, so the ray-tracing panel gets the updated
		// template visibility.
		rendererPanelRT_.getRayTracingPanel().m_NeedToUpdateJava3D = true;		
	}

	
	public void attachPlanes()
	{
		BSSOHunsuck_.attachPlaneBranchGroup();
		BSSOObwegeser_.attachPlaneBranchGroup();
		InvertedL_.attachPlaneBranchGroup();
		VerticalRamus_.attachPlaneBranchGroup();
		Genioplasty_.attachPlaneBranchGroup();
	}

	/**
	 * Writes the smallest root point to plane distance into the landmark annotation. Only the
	 * Hunsuck and genioplasty modes are measured. In every other mode, `minDist` keeps its start
	 * value of 10000 and the result is "NaN".
	 */
	public void updateDistance(AnatomicLandmark root)
	{
		double minDist = 10000;
		
		if(mode_ == MODE_PERFORM_BSSO_HUNSUCK)
		{
			double d = BSSOHunsuck_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			// A return of -1 means no distance and is skipped. For example, d = 2.5 replaces 10000
			// and is written as the formatted value plus " mm".
			if(d != -1 && d < minDist)
			{
				minDist = d;	
			}
		}
		if(mode_ == MODE_PERFORM_GENIOPLASTY)
		{
			double d = Genioplasty_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
			if(d != -1 && d < minDist)
			{
				minDist = d;	
			}
		}
		
		if(minDist < 10000)
		{
			String result = DistanceFormat.format(minDist) + " mm";
			root.getCAnnotation().setMeasurementResult(result);
		}
		else
		{
			root.getCAnnotation().setMeasurementResult("NaN");
		}
	}
	
	
	public void resetPlaneColors()
	{
		BSSOHunsuck_.resetPlaneColors();
		BSSOObwegeser_.resetPlaneColors();
		InvertedL_.resetPlaneColors();
		VerticalRamus_.resetPlaneColors();
		Genioplasty_.resetPlaneColors();
	}

	/**
	 * Refreshes the info panel for the landmark being handled, or with a mandible overview for the
	 * current mode when `landmark` is null. It does nothing on the selection page.
	 */
	public void updateLandmarkObjectBrowserImage(AnatomicLandmark landmark)
	{
		if(mode_ == MODE_OSTEOTOMY_SELECTION)
		{
			return;
		}

		Icon icon = null;

		if(landmark == null)
		{
			// The overview image is chosen per mode only when a box is ticked; with both boxes
			// off, the plain mandible image is used.
			if(Genioplasty_cb.isSelected() || Ramus_cb.isSelected())
			{
				if(mode_ == MODE_PERFORM_BSSO_HUNSUCK)
				{
					icon = ResImg3D.loadIcon("BSSO_Hunsuck_mandible.png");
				}
				else if(mode_ == MODE_PERFORM_BSSO_OBWEGESER)
				{
					icon = ResImg3D.loadIcon("BSSO_Obwegeser_mandible.png");
				}
				else if(mode_ == MODE_PERFORM_INVERTED_L)
				{
					icon = ResImg3D.loadIcon("Inverted_L_mandible.png");
				}
				else if(mode_ == MODE_PERFORM_VERTICAL_RAMUS)
				{
					icon = ResImg3D.loadIcon("Vertical_ramus_mandible.png");
				}
				else if(mode_ == MODE_PERFORM_GENIOPLASTY)
				{
					icon = ResImg3D.loadIcon("Genioplasty_mandible.png");
				}
			}
			else
			{
				icon = ResImg3D.loadIcon("Mandible.png");						
			}
		}
		else if(mode_ == MODE_PERFORM_BSSO_HUNSUCK)
		{
			// Left and right landmarks of the same pair share one image, for example points 1 and
			// 2 on the left both use the left 1-2 image.
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_1_LEFT || landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_2_LEFT)
			{
				icon = ResImg3D.loadIcon("BSSO_L_12.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_1_RIGHT || landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_2_RIGHT)
			{
				icon = ResImg3D.loadIcon("BSSO_R_12.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_3_LEFT || landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_4_LEFT)
			{
				icon = ResImg3D.loadIcon("BSSO_L_34.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_3_RIGHT || landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_4_RIGHT)
			{
				icon = ResImg3D.loadIcon("BSSO_R_34.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_5_LEFT)
			{
				icon = ResImg3D.loadIcon("BSSO_L_5.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_HUNSUCK_5_RIGHT)
			{
				icon = ResImg3D.loadIcon("BSSO_R_5.png");
			}
		}
		else if(mode_ == MODE_PERFORM_GENIOPLASTY)
		{
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_1)
			{
				icon = ResImg3D.loadIcon("Genioplasty_1.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_1)
			{
				icon = ResImg3D.loadIcon("Genioplasty_1.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_2)
			{
				icon = ResImg3D.loadIcon("Genioplasty_2.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_3)
			{
				icon = ResImg3D.loadIcon("Genioplasty_3.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_4)
			{
				icon = ResImg3D.loadIcon("Genioplasty_4.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.GENIOPLASTY_5)
			{
				icon = ResImg3D.loadIcon("Genioplasty_5.png");
			}
		}
		else if(mode_ == MODE_PERFORM_INVERTED_L)
		{
			if(landmark.getType() == AnatomicLandmark.Type.INVERTED_L_1_LEFT || landmark.getType() == AnatomicLandmark.Type.INVERTED_L_2_LEFT || landmark.getType() == AnatomicLandmark.Type.INVERTED_L_3_LEFT)
			{
				icon = ResImg3D.loadIcon("Inverted-L_Left.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.INVERTED_L_1_RIGHT || landmark.getType() == AnatomicLandmark.Type.INVERTED_L_2_RIGHT || landmark.getType() == AnatomicLandmark.Type.INVERTED_L_3_RIGHT)
			{
				icon = ResImg3D.loadIcon("Inverted-L_Right.png");
			}
		}
		else if(mode_ == MODE_PERFORM_VERTICAL_RAMUS)
		{
			if(landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_1_LEFT || landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_2_LEFT || landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_3_LEFT)
			{
				icon = ResImg3D.loadIcon("VerticalRamus_Outside_L.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_1_RIGHT || landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_2_RIGHT || landmark.getType() == AnatomicLandmark.Type.VERTICAL_RAMUS_3_RIGHT)
			{
				icon = ResImg3D.loadIcon("VerticalRamus_Outside_R.png");
			}
		}
		else if(mode_ == MODE_PERFORM_BSSO_OBWEGESER)
		{
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_LEFT_2 || landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_LEFT_1)
			{
				icon = ResImg3D.loadIcon("BSSO_Obwegeser_L12.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_LEFT_3 || landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_LEFT_4)
			{
				icon = ResImg3D.loadIcon("BSSO_Obwegeser_L34.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_RIGHT_2 || landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_RIGHT_1)
			{
				icon = ResImg3D.loadIcon("BSSO_Obwegeser_R12.png");
			}
			if(landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_RIGHT_3 || landmark.getType() == AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_RIGHT_4)
			{
				icon = ResImg3D.loadIcon("BSSO_Obwegeser_R34.png");
			}
		}

		// A landmark type that does not belong to the current mode leaves `icon` null, and the
		// info panel keeps its previous image and text.
		if(icon != null)
		{
			updateInfoPanel(icon, "");
		}
	}
}
