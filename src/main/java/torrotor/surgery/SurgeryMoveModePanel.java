/*
 * Builds the Swing side panel for planning bone segment movements in the surgery view, and turns
 * spinner changes into segment transforms. A radio button group picks one movement tool.
 * enableDefaults and setDefaultsToMovementTools use the segments held by the ceph container to
 * decide which tools are offered and which segments and rotation center each tool gets.
 * updateSelection then shows the chosen tool and pushes its segments into the segment tree. When a
 * SegmentMovementPanelElement reports a change through needToUpdateTransform, calculateNewMatrix
 * passes its values, the current rotation center and the head orientation to one shared
 * SegmentRotationEntity. A rotation-center browser and an add-center toggle lock the tools while
 * new centers are placed; initMoveModePanel must run after construction.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGeneric.ObjectBrowserItem;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxProperties;

import sellemex.surgery.SegmentRotationEntity;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Holds a single SegmentRotationEntity shared by all movement tools; all nine movement elements
 * report their changes through needToUpdateTransform and reach that entity only through
 * calculateNewMatrix.
 */
public class SurgeryMoveModePanel extends JPanel{
	private SurgeryUI ui_; 
	private Dimension m_Dim;
	private RendererPanelRT m_RendererPanel;
	private SurgeryContainer surgeryContainer_;
	private CephContainer cephContainer_;
	private ActionController actionController_;
	
	/**
	 * Gate read by needToUpdateTransform: it is set to false while element spinners are reset in
	 * setSelectedSegment and updateValues, so values written during a reset are not turned into a
	 * new segment transform, and it is set back to true afterwards.
	 */
	boolean _updateSegmentTransform = true;
	/**
	 * Rebuilt by setSelectedSegment each time the segment selection changes; null when nothing is
	 * selected, in which case calculateNewMatrix and updateValues do nothing.
	 */
	SegmentRotationEntity selectedSegmentsRotationEntity = null;

	private JToggleButton moveRotationCenterButton_;
	private ObjectBrowserGroupGeneric rotationPointObjGrp_;
	private JPanel rotationPointObjGPanel_;
	
	/**
	 * Move type passed to calculateNewSegmentMatrix; -1 until updateSelection finds a selected
	 * radio button, then MOVE_TYPE_MANDIBLE_ROTATION for the condyle tool and
	 * MOVE_TYPE_SELECTED_SEGMENTS for every other tool.
	 */
	private int currentMoveType_ = -1;
	
	/******************* Select defaults panel ************************
	 * Components:
	 * Select bimaxillary complex, Left Ramus, Right Ramus / Chin, Around Condyles, Selected Segments
	 **/
	private JRadioButton buttonBimaxillaryComplex_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_MOVE_BIMAXILLARY_COMPLEX);
	private JRadioButton buttonChin_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_MOVE_CHIN);
	private JRadioButton buttonLeftRamus_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_ROTATE_LEFT_RAMUS);
	private JRadioButton buttonRightRamus_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_ROTATE_RIGHT_RAMUS);
	private JRadioButton buttonAroundCondyles_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_ROTATE_AROUND_CONDYLES);
	private JRadioButton buttonSelectedSegments_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_MOVE_SELECTED_SEGMENTS);
	private ButtonGroup buttonGroup_;//buttonGroup for above created buttons
	
	private JPanel panelRightRamus_;
	private JPanel panelLeftRamus_;
	private JPanel panelBimaxillaryComplex_;
	private JPanel panelChin_;
	private JPanel panelMandibleRotation_;
	private JPanel panelSelectedSegment_;
	
	/**
	 * The bimaxillary, chin and selected-segment tools each have a translation element and a
	 * rotation element that share one segment list and rotation center; the ramus and condyle
	 * tools have a single element each.
	 */
	private SegmentMovementPanelElement elementPanelBimaxillaryComplexTr_;
	private SegmentMovementPanelElement elementPanelBimaxillaryComplexRot_;
	
	private SegmentMovementPanelElement elementPanelChinTr_;
	private SegmentMovementPanelElement elementPanelChinRot_;
	private SegmentMovementPanelElement elementPanelSelectedSegmentsTr_;
	private SegmentMovementPanelElement elementPanelSelectedSegmentsRot_;
	private SegmentMovementPanelElement elementPanelLeftRamus_; 
	private SegmentMovementPanelElement elementPanelRightRamus_;
	private SegmentMovementPanelElement elementPanelRotationAroundCondyles_;
	
	/**
	 * Landmark whose transformed position becomes the pivot matrix; it is set only to a defined
	 * landmark by setSelectedRotationCenter and cleared when add mode starts or data is reset.
	 */
	private AnatomicLandmark currentRotationCenter_ = null;
	
	/**
	 * Built once in the constructor and reused by every warning dialog shown from
	 * initMoveModePanel.
	 */
	private JPanel warningPanel_;
		
	/**
	 * Read once at construction; it only widens the translation range of the selected-segments
	 * tool.
	 */
	boolean isAccuracyMode_ = false;
	/**
	 * Constructor
	 * @param ui
	 * @param dim
	 * @param imageController
	 */
	public SurgeryMoveModePanel(SurgeryUI ui, Dimension dim, ImageController imageController)
	{
		m_Dim = dim;
		ui_ = ui;
		m_RendererPanel = ui_.getRenderingPanel();
		surgeryContainer_ = ui_.getSurgeryContainer();
		actionController_ = surgeryContainer_.m_ActionController;
		cephContainer_ = actionController_.getCephContainer();
		isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);

		// The warning stacks the first message above a row holding the same icon as the
		// add-rotation-center button plus the second message, so the text sits next to the
		// button's picture.
		warningPanel_ = new JPanel();
		
		warningPanel_.setLayout(new BoxLayout(warningPanel_, BoxLayout.Y_AXIS));
		warningPanel_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		warningPanel_.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		ImageIcon icon = ResImg3D.loadIcon("i_gimball_32.png");
		JLabel label = new JLabel(icon);
		JPanel iconPanel = new JPanel();
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		iconPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		iconPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		iconPanel.add(label);
		iconPanel.add(new JLabel(ResImg3D.MSG_SURGERY_MISSING_ROTATION_CENTER_PART_2));
		warningPanel_.add(new JLabel(ResImg3D.MSG_SURGERY_MISSING_ROTATION_CENTER_PART_1));
		warningPanel_.add(Box.createVerticalStrut(5));
		warningPanel_.add(iconPanel);
		
		
		// The radio buttons are created as field initialisers, so grouping and styling them here
		// only has to happen before the first updateSelection; the tool panels below place these
		// same buttons in their headers.
		createSegmentSelectionButtonGroup();
		
		// create panels
		createBimaxillaryComplexPanel();
		createLeftRamusPanel();
		createRightRamusPanel();
		createChinPanel();
		createMandibleRotationPanel();
		createMoveSelectedSegmentsPanel();
		
		// Hidden until initMoveModePanel shows it, and hidden again by
		// updateRotationPointObjectBrowser whenever no rotation centers are listed.
		rotationPointObjGPanel_ = createRotationPointObjGroupPanel();
		rotationPointObjGPanel_.setVisible(false);
		
		// Creates moveRotationCenterButton_, which initMoveModePanel and the rotation-center
		// listeners read, so construction must finish before either of them is used.
		JPanel buttonPanel = createButtonPanel();
		buttonPanel = UITools.wrapInStrutPanel(buttonPanel);
				
		JPanel titlePanel = createTitlePanel(m_Dim, ResImg3D.T_SURGERY_PLAN_MOVEMENTS, Osteotomy.boldFont_);
		
		// All tool panels are added once in a fixed order; later only their visibility changes, so
		// the vertical order of the tools never changes.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setAlignmentY(JPanel.TOP_ALIGNMENT);
		this.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		this.add(titlePanel);
		this.add(panelBimaxillaryComplex_);
		this.add(panelLeftRamus_);
		this.add(panelRightRamus_);
		this.add(panelChin_);
		this.add(panelMandibleRotation_);
		this.add(panelSelectedSegment_);
		this.add(rotationPointObjGPanel_);
		this.add(buttonPanel);
	}
	
	/**
	 * Puts the six tool buttons in one ButtonGroup so that selecting one deselects the others,
	 * styles them alike, and routes every click to updateSelection, which looks at which button is
	 * now selected rather than which one was clicked.
	 */
	private void createSegmentSelectionButtonGroup(){
		buttonGroup_ = new ButtonGroup();
		buttonGroup_.add(buttonBimaxillaryComplex_);
		buttonGroup_.add(buttonLeftRamus_);
		buttonGroup_.add(buttonRightRamus_);
		buttonGroup_.add(buttonChin_);
		buttonGroup_.add(buttonAroundCondyles_);
		buttonGroup_.add(buttonSelectedSegments_);
		
		buttonAroundCondyles_.putClientProperty("CYREREX_DARK_BUTTON",true);
		buttonSelectedSegments_.putClientProperty("CYREREX_DARK_BUTTON",true);
		buttonLeftRamus_.putClientProperty("CYREREX_DARK_BUTTON",true);
		buttonRightRamus_.putClientProperty("CYREREX_DARK_BUTTON",true);
		buttonBimaxillaryComplex_.putClientProperty("CYREREX_DARK_BUTTON",true);
		buttonChin_.putClientProperty("CYREREX_DARK_BUTTON",true);
		
		buttonAroundCondyles_.setForeground(LAFConstants.GREY0);
		buttonSelectedSegments_.setForeground(LAFConstants.GREY0);
		buttonLeftRamus_.setForeground(LAFConstants.GREY0);
		buttonRightRamus_.setForeground(LAFConstants.GREY0);
		buttonBimaxillaryComplex_.setForeground(LAFConstants.GREY0);
		buttonChin_.setForeground(LAFConstants.GREY0);
		buttonAroundCondyles_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonSelectedSegments_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonLeftRamus_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonRightRamus_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonBimaxillaryComplex_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonChin_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		buttonSelectedSegments_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();				
			}
		});
		buttonAroundCondyles_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();	
			}
		});
		buttonLeftRamus_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();				
			}
		});
		buttonRightRamus_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();			
			}
		});
		buttonBimaxillaryComplex_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();			
			}
		});
		buttonChin_.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				updateSelection();
			}
		});
	}

	/**
	 * Builds the free selected-segments tool: translation limits of -30 to 30, widened to -70 to
	 * 70 in accuracy test mode, and rotation limits of -20 to 20. Its segments come from the tree
	 * dialog in updateSelection, not from setDefaultsToMovementTools.
	 */
	private void createMoveSelectedSegmentsPanel(){
		//titles for panel
		JPanel rotTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_ROTATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		JPanel trTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_TRANSLATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		
		actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		double minTranslation = -30;
		double maxTranslation = 30;
		if(isAccuracyMode_){
			minTranslation = -70;
			maxTranslation = 70;			
		}
		
		elementPanelSelectedSegmentsTr_= new SegmentMovementPanelElement(this, 3, m_Dim, trTitlePanel);
		elementPanelSelectedSegmentsTr_.initPanel(minTranslation, maxTranslation,ResImg3D.L_SURGERY_SELECT_RIGHT_LEFT+": ", ResImg3D.L_SURGERY_SELECT_FRONT_BACK+": ", ResImg3D.L_SURGERY_SELECT_DOWN_UP+": ");
		
		elementPanelSelectedSegmentsRot_= new SegmentMovementPanelElement(this, 3, m_Dim, rotTitlePanel);
		elementPanelSelectedSegmentsRot_.initPanel(-20, 20, ResImg3D.L_SURGERY_SELECT_PITCH+": ", ResImg3D.L_SURGERY_SELECT_ROLL+": ", ResImg3D.L_SURGERY_SELECT_YAW+": ");
		
		panelSelectedSegment_ = new JPanel();
		panelSelectedSegment_.setLayout(new BoxLayout(panelSelectedSegment_, BoxLayout.Y_AXIS));
		panelSelectedSegment_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelSelectedSegment_.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panelSelectedSegment_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			
		panelSelectedSegment_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		// Rows run from top to bottom: radio button header, rotation element, translation element,
		// then an 8 px gap; the other tool panels follow the same pattern.
		panelSelectedSegment_.add(createRadioButtonPanel(buttonSelectedSegments_, m_Dim));
		panelSelectedSegment_.add(elementPanelSelectedSegmentsRot_);
		panelSelectedSegment_.add(elementPanelSelectedSegmentsTr_);
		panelSelectedSegment_.add(Box.createVerticalStrut(8));
		panelSelectedSegment_.setVisible(true);		
	}
	
	/**
	 * Same layout as the selected-segments panel, but the translation limits stay at -30 to 30
	 * whatever the accuracy mode; segments and pivot are filled in later by
	 * setDefaultsToMovementTools.
	 */
	private void createBimaxillaryComplexPanel()
	{
		//titles for panel
		JPanel rotTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_ROTATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		JPanel trTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_TRANSLATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		
		actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		elementPanelBimaxillaryComplexTr_= new SegmentMovementPanelElement(this, 3, m_Dim, trTitlePanel);
		elementPanelBimaxillaryComplexTr_.initPanel(-30, 30, ResImg3D.L_SURGERY_SELECT_RIGHT_LEFT+": ", ResImg3D.L_SURGERY_SELECT_FRONT_BACK+": ", ResImg3D.L_SURGERY_SELECT_DOWN_UP+": ");
		
		elementPanelBimaxillaryComplexRot_= new SegmentMovementPanelElement(this, 3, m_Dim, rotTitlePanel);
		elementPanelBimaxillaryComplexRot_.initPanel(-20, 20, ResImg3D.L_SURGERY_SELECT_PITCH+": ", ResImg3D.L_SURGERY_SELECT_ROLL+": ", ResImg3D.L_SURGERY_SELECT_YAW+": ");
		
		panelBimaxillaryComplex_ = new JPanel();
		panelBimaxillaryComplex_.setLayout(new BoxLayout(panelBimaxillaryComplex_, BoxLayout.Y_AXIS));
		panelBimaxillaryComplex_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelBimaxillaryComplex_.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panelBimaxillaryComplex_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		panelBimaxillaryComplex_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		panelBimaxillaryComplex_.add(createRadioButtonPanel(buttonBimaxillaryComplex_, m_Dim));
		panelBimaxillaryComplex_.add(elementPanelBimaxillaryComplexRot_);
		panelBimaxillaryComplex_.add(elementPanelBimaxillaryComplexTr_);
		panelBimaxillaryComplex_.add(Box.createVerticalStrut(8));
		panelBimaxillaryComplex_.setVisible(true);	
	}
	
	/**
	 * Chin tool with the same fixed limits as the bimaxillary tool; its segment and its default
	 * pivot, the POGONION landmark, are assigned in setDefaultsToMovementTools.
	 */
	private void createChinPanel()
	{
		//titles for panel
		JPanel rotTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_ROTATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		JPanel trTitlePanel = createTitlePanel(m_Dim, ResImg3D.L_SURGERY_TRANSLATION, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
		
		actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
		elementPanelChinTr_= new SegmentMovementPanelElement(this, 3, m_Dim, trTitlePanel);
		elementPanelChinTr_.initPanel(-30, 30, ResImg3D.L_SURGERY_SELECT_RIGHT_LEFT+": ", ResImg3D.L_SURGERY_SELECT_FRONT_BACK+": ", ResImg3D.L_SURGERY_SELECT_DOWN_UP+": ");
		
		elementPanelChinRot_= new SegmentMovementPanelElement(this, 3, m_Dim, rotTitlePanel);
		elementPanelChinRot_.initPanel(-20, 20, ResImg3D.L_SURGERY_SELECT_PITCH+": ", ResImg3D.L_SURGERY_SELECT_ROLL+": ", ResImg3D.L_SURGERY_SELECT_YAW+": ");
		
		panelChin_ = new JPanel();
		panelChin_.setLayout(new BoxLayout(panelChin_, BoxLayout.Y_AXIS));
		panelChin_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelChin_.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		panelChin_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		panelChin_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		panelChin_.add(createRadioButtonPanel(buttonChin_, m_Dim));
		panelChin_.add(elementPanelChinRot_);
		panelChin_.add(elementPanelChinTr_);
		panelChin_.add(Box.createVerticalStrut(8));
		panelChin_.setVisible(true);		
	}
	
	/**
	 * A single rotation element with limits of -20 to 20 and no title strip. Its segment list and
	 * MANDIBLE_ROTATION_AXIS_LEFT pivot arrive later from setDefaultsToMovementTools.
	 */
	private void createLeftRamusPanel()
	{
		actionController_.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
		elementPanelLeftRamus_ = new SegmentMovementPanelElement(this, 3, m_Dim, null);
		elementPanelLeftRamus_.initPanel(-20, 20, ResImg3D.L_SURGERY_SELECT_PITCH+": ", ResImg3D.L_SURGERY_SELECT_ROLL+": ", ResImg3D.L_SURGERY_SELECT_YAW+": ");
		
		panelLeftRamus_ = new JPanel();
		panelLeftRamus_.setLayout(new BoxLayout(panelLeftRamus_, BoxLayout.Y_AXIS));
		panelLeftRamus_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelLeftRamus_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panelLeftRamus_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
	    panelLeftRamus_.add(createRadioButtonPanel(buttonLeftRamus_, m_Dim));
	    panelLeftRamus_.add(elementPanelLeftRamus_);
		panelLeftRamus_.add(Box.createVerticalStrut(8));
		panelLeftRamus_.setVisible(true);	
	}
	
	/**
	 * Mirror of the left ramus tool, later given segment 15 and the MANDIBLE_ROTATION_AXIS_RIGHT
	 * landmark as defaults.
	 */
	private void createRightRamusPanel(){
		
		actionController_.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);
		elementPanelRightRamus_ = new SegmentMovementPanelElement(this, 3, m_Dim, null);
		elementPanelRightRamus_.initPanel(-20, 20, ResImg3D.L_SURGERY_SELECT_PITCH+": ", ResImg3D.L_SURGERY_SELECT_ROLL+": ", ResImg3D.L_SURGERY_SELECT_YAW+": ");
		
		
		panelRightRamus_ = new JPanel();
		panelRightRamus_.setLayout(new BoxLayout(panelRightRamus_, BoxLayout.Y_AXIS));
		panelRightRamus_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelRightRamus_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panelRightRamus_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		
		panelRightRamus_.add(createRadioButtonPanel(buttonRightRamus_, m_Dim));
		panelRightRamus_.add(elementPanelRightRamus_);
		panelRightRamus_.add(Box.createVerticalStrut(8));
		panelRightRamus_.setVisible(true);	
	}

	/**
	 * Builds the condyle tool as one element with a single angle spinner from -20 to 20.
	 * calculateNewMatrix reads this value as degrees and turns it into a rotation about the
	 * mandible rotation axis; for example, 10 becomes about 0.1745 radians.
	 */
	private void createMandibleRotationPanel()
	{
		elementPanelRotationAroundCondyles_= new SegmentMovementPanelElement(this, 1, m_Dim, null);
		elementPanelRotationAroundCondyles_.mandibleRotationTool();
		elementPanelRotationAroundCondyles_.initPanel(-20, 20, ResImg3D.L_ANGLE+": ", null, null);
		
		panelMandibleRotation_ = new JPanel();
		panelMandibleRotation_.setLayout(new BoxLayout(panelMandibleRotation_, BoxLayout.Y_AXIS));
		panelMandibleRotation_.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panelMandibleRotation_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panelMandibleRotation_.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panelMandibleRotation_.add(createRadioButtonPanel(buttonAroundCondyles_, m_Dim));
		panelMandibleRotation_.add(elementPanelRotationAroundCondyles_);
		panelMandibleRotation_.add(Box.createVerticalStrut(8));
		panelMandibleRotation_.setVisible(true);	
		
	}
	
	/*
	 * Create panel with one radiobutton, as wide as the move mode panel
	 */
	private JPanel createRadioButtonPanel(JRadioButton button,Dimension dim)
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		buttonPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		buttonPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		
		buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		button.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		button.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		buttonPanel.add(button);
		Dimension radioButtonPanelSize = buttonPanel.getPreferredSize();
		radioButtonPanelSize.width = m_Dim.width;
		buttonPanel.setPreferredSize(radioButtonPanelSize);
		buttonPanel.setMaximumSize(radioButtonPanelSize);
		buttonPanel.setMinimumSize(radioButtonPanelSize);
		buttonPanel.setSize(radioButtonPanelSize);
		return buttonPanel;
	}
	
	/**
	 * Returns a header strip exactly dim.width by 20 pixels, with a 6 px gap before the label; all
	 * four sizes are fixed so that BoxLayout parents cannot resize it.
	 */
	private JPanel createTitlePanel(Dimension dim, String text, Font font)
	{
		JLabel textLabel = new JLabel(text);
		textLabel.setHorizontalTextPosition(JLabel.LEFT);
		
		textLabel.setFont(font);
		textLabel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK);
		textLabel.setForeground(LAFConstants.GREY0);
		Dimension d = new Dimension(dim.width, 20);
		textLabel.setSize(d);
		textLabel.setPreferredSize(d);
		textLabel.setMaximumSize(d);
		textLabel.setMinimumSize(d);
		
		JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		titlePanel.setAlignmentX(CENTER_ALIGNMENT);
		titlePanel.setBackground(LAFConstants.OBJECT_BROWSER_TITLE_BACKGROUND_DARK);
		titlePanel.setSize(d);
		titlePanel.setPreferredSize(d);
		titlePanel.setMaximumSize(d);
		titlePanel.setMinimumSize(d);
		
		titlePanel.add(Box.createHorizontalStrut(6));
		titlePanel.add(textLabel);
		
		return titlePanel;
	}	
		
	/**
	 * Lays out the add-rotation-center toggle and the save-position button side by side, 10 px
	 * apart. The order of buttonList matters: index 0 must be the toggle and index 1 the save
	 * button.
	 */
	private JPanel createButtonPanel(){
		
		AbstractAction action;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		//move rotation center button
		action = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The toggle state is read from the event source after the click, so true enters
				// add mode and false leaves it.
				AbstractButton b = (AbstractButton)e.getSource();
				setRotationCenterAddMode(b.isSelected());
			}
		};

		// The cast relies on ButtonFactory returning a JToggleButton for this call; other methods
		// read isSelected on it to tell whether add mode is on.
		moveRotationCenterButton_ = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), ResImg3D.TIP_SURGERY_ADD_NEW_ROTATION_CENTER, true, "ResImg3D.TIP_SURGERY_ADD_NEW_ROTATION_CENTER");
		buttonList.add(moveRotationCenterButton_);		
				
		//save positions button
		action = new AbstractAction(ResImg3D.L_SURGERY_SAVE_POSITION){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Derives operationType from which middle segments exist: segments 4 and 8
				// together give 1, only segment 8 gives 3, only segment 4 gives 2, and neither
				// gives 0. For example, a plan with only segment 8 goes to the name-only dialog
				// with type 3.
				boolean upperJawOperated = false;
				boolean lowerJawOperated = false;
				
				CBoneSegment maxillaMiddle = cephContainer_.getSpecificSegment(4);
				if(maxillaMiddle != null){
					upperJawOperated = true;
				}

				CBoneSegment maninbleMiddle = cephContainer_.getSpecificSegment(8);
				if(maninbleMiddle != null){
					lowerJawOperated = true;
				}
				int operationType = 0;
				
				if(lowerJawOperated && upperJawOperated){
					operationType = 1;
				}else if(lowerJawOperated && !upperJawOperated){
					operationType = 3;
				}else if(!lowerJawOperated && upperJawOperated){
					operationType = 2;
				}
				// The dialog runs on its own thread, so this action returns at once.
				launcOpStepNamingDialog(operationType);
					
			}
		};
		
		JButton saveAsFinalButton = new JButton(action);
		saveAsFinalButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonList.add(saveAsFinalButton);
	      
        saveAsFinalButton.putClientProperty("CYREREX_DARK_BUTTON",true);

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		
        panel.add(buttonList.get(0));
		panel.add(Box.createHorizontalStrut(10));
		panel.add(buttonList.get(1));
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonPanel.add(panel);

		return buttonPanel;
	}
	/**
	 * select segments and landmarks from move-tools to show
	 */
	public void initMoveModePanel(){
		// Run each time move mode is entered. It switches the landmark configuration to 4, warns
		// if any default rotation center is undefined, clears the add-mode toggle, re-enables the
		// tool buttons, shows the rotation centers and the browser, then picks a default tool.
		actionController_.setCurrentLandmarkConfiguration(4);
		ArrayList<AnatomicLandmark> defaultRotationCenters = actionController_.getAnatomicLandmarks(4);
		boolean allSet = true;
		// A single undefined landmark is enough to show the warning; the loop stops at the first
		// one it finds.
		for (AnatomicLandmark lm : defaultRotationCenters) {
			if (lm.isUndefined()) {
				allSet = false;
				break;
			}
		}
		if (!allSet) {
			// The message dialog is modal, so the rest of the setup runs only after the user
			// dismisses it.
			JOptionPane.showMessageDialog(ui_.getWindowGlueOwner(),warningPanel_, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
		
		// unselect existing rotation center
		moveRotationCenterButton_.setSelected(false);
		
		// enable radio buttons again
		Enumeration e = buttonGroup_.getElements();
		// setRotationCenterAddMode(true) disables every button in this group, so they are switched
		// back on here in case the panel is entered again while they are still off.
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o != null && o instanceof JRadioButton) {
				JRadioButton button = (JRadioButton) o;
				button.setEnabled(true);
			}
		}
		actionController_.setShowRotationCenters(true);
		
		rotationPointObjGPanel_.setVisible(true);
		
		// Runs last because it ends in updateSelection, which needs the browser and the buttons
		// ready.
		enableDefaults();
	}
	
	/**
	 * Initial setup for checking against segments/landmarks
	 */
	private void enableDefaults(){
		// Chooses which tool panels to show and which button to preselect from the segments
		// present. Both middle segments give the bimaxillary default; segment 8 plus the left
		// ramus without segment 4 gives the left ramus default; segment 4 alone gives the condyle
		// tool; no segment 4 but a chin gives the chin tool alone. If none of these match,
		// visibility and selection stay as they were.
		CBoneSegment mandibleMiddle = cephContainer_.getSpecificSegment(8);
		CBoneSegment maxillaMiddle = cephContainer_.getSpecificSegment(4);
		CBoneSegment leftRamus = cephContainer_.getSpecificSegment(12);
		CBoneSegment chin = cephContainer_.getSpecificSegment(18);
		// The chin is looked up as segment 18 first and falls back to segment 9.
		if(chin == null){
			chin = cephContainer_.getSpecificSegment(9);
		}
		//if ceph nus, mxm and mdm are set
		if(mandibleMiddle != null && maxillaMiddle != null){
			panelSelectedSegment_.setVisible(true);
			panelLeftRamus_.setVisible(true);
			panelRightRamus_.setVisible(true);
			panelMandibleRotation_.setVisible(false);
			panelBimaxillaryComplex_.setVisible(true);
			if(chin != null){
				panelChin_.setVisible(true);
			}else{
				panelChin_.setVisible(false);
			}
			buttonBimaxillaryComplex_.setSelected(true);
		}// ceph nus and mdm are set
		else if(mandibleMiddle != null && maxillaMiddle == null && leftRamus != null){
			panelSelectedSegment_.setVisible(true);
			panelLeftRamus_.setVisible(true);
			panelRightRamus_.setVisible(true);
			panelMandibleRotation_.setVisible(false);
			panelBimaxillaryComplex_.setVisible(false);
			if(chin != null){
				panelChin_.setVisible(true);
			}else{
				panelChin_.setVisible(false);
			}
			buttonLeftRamus_.setSelected(true);
		}//only mxm is set
		else if(mandibleMiddle == null && maxillaMiddle != null){
			panelSelectedSegment_.setVisible(true);
			panelLeftRamus_.setVisible(false);
			panelRightRamus_.setVisible(false);
			panelMandibleRotation_.setVisible(true);
			panelBimaxillaryComplex_.setVisible(false);
			if(chin != null){
				panelChin_.setVisible(true);
			}else{
				panelChin_.setVisible(false);
			}
			buttonAroundCondyles_.setSelected(true);
		}else if(maxillaMiddle == null && chin != null){
			panelSelectedSegment_.setVisible(true);
			panelLeftRamus_.setVisible(false);
			panelRightRamus_.setVisible(false);
			panelMandibleRotation_.setVisible(false);
			panelBimaxillaryComplex_.setVisible(false);
			panelChin_.setVisible(true);
			buttonChin_.setSelected(true);
		}
		// setDefaultsToMovementTools must run before updateSelection, which reads each element's
		// segment list and rotation center. Selecting a radio button with setSelected does not
		// fire its action listener, so updateSelection is called here directly.
		setDefaultsToMovementTools();
		updateSelection();
	}
	
	/**
	 * Rebuilds the view for whichever tool button is selected. It hides and disables all elements,
	 * shows the chosen ones, takes their rotation center and segment list, sets currentMoveType_,
	 * then selects the center and pushes the segments into the tree. With no button selected, the
	 * center is cleared and a null segment list is passed on.
	 */
	private void updateSelection()
	{
		// disable tools and reset panel sizes
		this.disableTools();
		this.setToolsUnvisible();
		AnatomicLandmark lm = null;
		ArrayList<CBoneSegment> segmentList = null;
		// By default show mandible and maxillar 
		boolean showMaxilla = true;
		boolean showMandible = true;
		currentMoveType_ = -1;
		//disable the listener before setting segment selection in tree
		//manually to avoid segment transformation

		ui_.disableSegmentTreeSelectionListener();

		// The translation and rotation elements of a tool share one segment list and one center,
		// so reading them from the translation element is enough.
		if ( buttonBimaxillaryComplex_.isSelected() )
		{
			elementPanelBimaxillaryComplexTr_.setVisible(true);
			elementPanelBimaxillaryComplexRot_.setVisible(true);
			//should be set earlier in initialization
			lm = elementPanelBimaxillaryComplexTr_.getRotationCenter();
			segmentList = elementPanelBimaxillaryComplexTr_.getSegmentList();
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		}
		else if ( buttonChin_.isSelected() )
		{

			elementPanelChinTr_.setVisible(true);
			elementPanelChinRot_.setVisible(true);
			//should be set earlier in initialization
			lm = elementPanelChinTr_.getRotationCenter();
			segmentList = elementPanelChinTr_.getSegmentList();
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		}
		else if ( buttonLeftRamus_.isSelected() )
		{	
			elementPanelLeftRamus_.setVisible(true);
			showMaxilla = false;
			//should be set earlier in initialization
			lm = elementPanelLeftRamus_.getRotationCenter();
			segmentList = elementPanelLeftRamus_.getSegmentList();
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		}
		else if ( buttonRightRamus_.isSelected() )
		{	
			elementPanelRightRamus_.setVisible(true);
			showMaxilla = false;
			//should be set earlier in initialization
			lm = elementPanelRightRamus_.getRotationCenter();
			
			segmentList = elementPanelRightRamus_.getSegmentList();
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		}
		else if ( buttonSelectedSegments_.isSelected() )
		{
			//open segment selection dialog for this button
			ui_.openSegmentTreeDialog();
			// The tree listener is switched back on only for this tool, so the user's later picks
			// in the tree are handled; for every other tool it stays disabled after this method.
			ui_.enableSegmentTreeSelectionListener();
			
			elementPanelSelectedSegmentsTr_.setVisible(true);
			elementPanelSelectedSegmentsRot_.setVisible(true);
			lm = elementPanelSelectedSegmentsTr_.getRotationCenter();
			
			// The segments come from the user's tree selection, not from
			// setDefaultsToMovementTools.
			segmentList = ui_.getManuallySelectedSegments();
			
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_SELECTED_SEGMENTS;
		}
		else if ( buttonAroundCondyles_.isSelected() )
		{
			elementPanelRotationAroundCondyles_.setVisible(true);
			
			// The controls stay disabled unless a mandible rotation axis exists and is enabled. lm
			// is left null here, so setSelectedRotationCenter below clears the landmark pivot.
			if(ui_.getMandibleRotationAxis() != null && ui_.getMandibleRotationAxis().isEnabled()){
				elementPanelRotationAroundCondyles_.enableControls(true);
			}else{
				elementPanelRotationAroundCondyles_.enableControls(false);
			}
			
			segmentList = elementPanelRotationAroundCondyles_.getSegmentList();
			currentMoveType_ = SegmentRotationEntity.MOVE_TYPE_MANDIBLE_ROTATION;
		}
		
		// Resolves and shows the pivot for the chosen tool, or clears it when lm is null or
		// undefined, before the tree selection is replaced.
		setSelectedRotationCenter(lm);
		updatePanelSize();
		//clear selection from tree before setting selected segments manually
		ui_.clearTreeSelection();
		
		ui_.setSegmentSelectionManually(segmentList);		
	}
	
	/** updates visiblility of maxilla and mandible, based on given parameters
	 * 	only updates values of objects that have different visibility than given in parameter
	 * @param showMaxilla
	 * @param showMandible
	 */
	private void updateJawVisibility(boolean showMaxilla, boolean showMandible)
	{
		boolean visibilityChanged = false;
		CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
		CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
		
		// MAXILLA
		if ( (maxilla.isVisible_ == false && showMaxilla) || (maxilla.isVisible_ && showMaxilla == false) )
		{
			surgeryContainer_.setSegmentVisibilityRecursively(maxilla, showMaxilla);
			visibilityChanged = true;
		}
		// MANDIBLE
		if ( (mandible.isVisible_ == false && showMandible) || (mandible.isVisible_ && showMandible == false) )
		{
			surgeryContainer_.setSegmentVisibilityRecursively(mandible, showMandible);
			visibilityChanged = true;
		}
		// update renderer
		if ( visibilityChanged )
		{
			actionController_.boneSegmentVisbilityChanged();
		}
	}// end of updateJawVisibility-method
	
	private void setDefaultsToMovementTools()
	{
		// Fills segment lists only for tool panels that are visible; hidden tools keep their old
		// lists. A rotation center is assigned only when the element has none yet, so a center the
		// user picked survives when the defaults are applied again.
		if(panelBimaxillaryComplex_.isVisible()){
			
			ArrayList<CBoneSegment> segmentList = new ArrayList<CBoneSegment>();
			
			CBoneSegment mandibleMiddle = cephContainer_.getSpecificSegment(8);
			CBoneSegment maxillaMiddle = cephContainer_.getSpecificSegment(4);
			
			// Segments 8 and 4 are both required; if either is missing, both bimaxillary elements
			// get an empty list.
			if(mandibleMiddle != null && maxillaMiddle != null){
				segmentList.add(mandibleMiddle);
				segmentList.add(maxillaMiddle);
			}
			
			elementPanelBimaxillaryComplexTr_.setSegmentList(segmentList);
			elementPanelBimaxillaryComplexRot_.setSegmentList(segmentList);
			
			if(elementPanelBimaxillaryComplexTr_.getRotationCenter() == null){
				AnatomicLandmark lm = actionController_.getLandmarkOfType(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE);
				elementPanelBimaxillaryComplexTr_.setRotationCenter(lm);
				elementPanelBimaxillaryComplexRot_.setRotationCenter(lm);
			}
		}
		if(panelRightRamus_.isVisible()){
			ArrayList<CBoneSegment> segmentList = new ArrayList<CBoneSegment>();
			
			CBoneSegment mandibleMiddle = cephContainer_.getSpecificSegment(8);
			
			
			// The right ramus, segment 15, is used only when segment 8 also exists; otherwise the
			// tool gets an empty list.
			if(mandibleMiddle != null){
				CBoneSegment ramusRight = cephContainer_.getSpecificSegment(15);
				if(ramusRight != null){
					segmentList.add(ramusRight);
				}
			}
			
			elementPanelRightRamus_.setSegmentList(segmentList);
			
			if(elementPanelRightRamus_.getRotationCenter() == null){
				AnatomicLandmark lm = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);
				elementPanelRightRamus_.setRotationCenter(lm);
			}
		}
		
		if(panelLeftRamus_.isVisible()){
			ArrayList<CBoneSegment> segmentList = new ArrayList<CBoneSegment>();
			
			CBoneSegment mandibleMiddle = cephContainer_.getSpecificSegment(8);
			
			if(mandibleMiddle != null){
				CBoneSegment ramusLeft = cephContainer_.getSpecificSegment(12);
				if(ramusLeft != null){
					segmentList.add(ramusLeft);
				}
			}
			
			elementPanelLeftRamus_.setSegmentList(segmentList);
			if(elementPanelLeftRamus_.getRotationCenter() == null){
				AnatomicLandmark lm = actionController_.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
				elementPanelLeftRamus_.setRotationCenter(lm);
			}
			
		}
				
		if(panelChin_.isVisible()){
		
			ArrayList<CBoneSegment> segmentList = new ArrayList<CBoneSegment>();
						
			// This lookup tries segment 9 first and falls back to 18, so when both are present
			// segment 9 is the one moved.
			CBoneSegment chin = cephContainer_.getSpecificSegment(9);
			if(chin == null){
				chin = cephContainer_.getSpecificSegment(18);
			}
			
			if(chin != null){
				segmentList.add(chin);
			}

			elementPanelChinTr_.setSegmentList(segmentList);
			elementPanelChinRot_.setSegmentList(segmentList);
			
			if(elementPanelChinTr_.getRotationCenter() == null){
				AnatomicLandmark lm = actionController_.getLandmarkOfType(AnatomicLandmark.Type.POGONION);
				elementPanelChinTr_.setRotationCenter(lm);
				elementPanelChinRot_.setRotationCenter(lm);
			}
		}
		
		if(panelMandibleRotation_.isVisible()){
			ArrayList<CBoneSegment> segmentList = new ArrayList<CBoneSegment>();
			
			CBoneSegment mandibleMiddle = cephContainer_.getSpecificSegment(8);
			CBoneSegment ramusRight;
			CBoneSegment ramusLeft;
			// With segment 8 present, the condyle tool moves whichever of segments 12 and 15
			// exist; without it, segment 7 and, when present, segment 4 are moved together.
			if(mandibleMiddle != null){
				ramusLeft = cephContainer_.getSpecificSegment(12);
				if(ramusLeft != null){
					segmentList.add(ramusLeft);
				}
				ramusRight = cephContainer_.getSpecificSegment(15);
				if(ramusRight!= null){
					segmentList.add(ramusRight);
				}
			}else{
				CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
				segmentList.add(mandible);
				CBoneSegment maxillaMiddle = cephContainer_.getSpecificSegment(4);
				if(maxillaMiddle != null){
					segmentList.add(maxillaMiddle);
				}
			}
			
			elementPanelRotationAroundCondyles_.setSegmentList(segmentList);
		}
		
	}
	
	
	
	/**
	 * Disables all nine elements; updateSelection calls this first so that no hidden tool is left
	 * editable.
	 */
	private void disableTools()
	{
		elementPanelRotationAroundCondyles_.enableControls(false);
		elementPanelLeftRamus_.enableControls(false);
		elementPanelRightRamus_.enableControls(false);
		elementPanelSelectedSegmentsTr_.enableControls(false);
		elementPanelSelectedSegmentsRot_.enableControls(false);
		elementPanelBimaxillaryComplexTr_.enableControls(false);
		elementPanelBimaxillaryComplexRot_.enableControls(false);
		elementPanelChinTr_.enableControls(false);
		elementPanelChinRot_.enableControls(false);	
	}
	
	/**
	 * Hides all nine elements so updateSelection can show only those of the chosen tool.
	 */
	private void setToolsUnvisible()
	{
		elementPanelRotationAroundCondyles_.setVisible(false);
		elementPanelLeftRamus_.setVisible(false);
		elementPanelRightRamus_.setVisible(false);
		elementPanelSelectedSegmentsTr_.setVisible(false);
		elementPanelSelectedSegmentsRot_.setVisible(false);
		elementPanelBimaxillaryComplexTr_.setVisible(false);
		elementPanelBimaxillaryComplexRot_.setVisible(false);
		elementPanelChinTr_.setVisible(false);
		elementPanelChinRot_.setVisible(false);	
		
	}
	
	/**
	 * Enters or leaves the mode for placing new rotation centers. Entering locks every tool,
	 * clears the current pivot, hides its marker, and puts the action controller into automatic
	 * selection and measure mode "SU" with landmark configuration 4. Leaving unlocks the tool
	 * buttons, restores move mode for this UI key and rebuilds the tool view through
	 * updateSelection.
	 */
	private void setRotationCenterAddMode(boolean value) {
		// Sets the toggle explicitly so its state always matches value, whoever the caller is.
		moveRotationCenterButton_.setSelected(value);
		actionController_.setRotationCenterAddingEnabled(value);
		if (value) {
			// disable tools and radio buttons
			//set add rotation center -mode
			this.disableTools();
			Enumeration e = buttonGroup_.getElements();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o != null && o instanceof JRadioButton) {
					JRadioButton button = (JRadioButton) o;
					button.setEnabled(false);
				}
			}
			// With the pivot cleared, updateSelection must resolve the center again when the mode
			// ends.
			currentRotationCenter_ = null;
			m_RendererPanel.setShowSurgicalRotationCenter(false, false);
			
			actionController_.setAutoSelectEnabled(true);
			actionController_.setCephPointMeasureMode("SU", true);
			actionController_.setCurrentLandmarkConfiguration(4);
		} else {
			
			// enable all radio buttons
			Enumeration e = buttonGroup_.getElements();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				if (o != null && o instanceof JRadioButton) {
					JRadioButton button = (JRadioButton) o;
					button.setEnabled(true);
				}
			}
			actionController_.setMoveMode(ui_.getUIKey(), true);
			
			updateSelection();
		}
	}
	
	
	/**
	 * Dialog controls are recreated on every save with operation type 1 and read after
	 * showConfirmDialog returns.
	 */
	JRadioButton maxilla_first_;
	JRadioButton mandible_first_;
	JCheckBox	save_position_with_intermediate_;
	JCheckBox save_position_;
	
	/**
	 * Asks for a name and a save mode, then calls generateOperationState with a mode number and a
	 * progress monitor. Type 1 offers saving one position or saving with an intermediate step,
	 * maxilla or mandible first; types 0, 2 and 3 only ask for a name. Cancelling or closing the
	 * dialog saves nothing.
	 */
	private void launcOpStepNamingDialog(final int operationType)
	{
		//do everything through a thread.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){	
								
				if(operationType == 1){
					
					maxilla_first_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_MAXILLA_FIRST);
					mandible_first_ = new JRadioButton(ResImg3D.L_SURGERY_SELECT_MANDIBLE_FIRST);
					
					save_position_with_intermediate_ = new JCheckBox(ResImg3D.L_SURGERY_SELECT_SAVE_POSITION_AS_FINAL);
					save_position_ = new JCheckBox(ResImg3D.L_SURGERY_SAVE_POSITION);
					
										
					maxilla_first_.putClientProperty("CYREREX_DARK_BUTTON",true);
					mandible_first_.putClientProperty("CYREREX_DARK_BUTTON",true);
					save_position_with_intermediate_.putClientProperty("CYREREX_DARK_BUTTON",true);
					save_position_.putClientProperty("CYREREX_DARK_BUTTON",true);
					
					
					maxilla_first_.setForeground(LAFConstants.GREY0);
					mandible_first_.setForeground(LAFConstants.GREY0);
					save_position_with_intermediate_.setForeground(LAFConstants.GREY0);
					save_position_.setForeground(LAFConstants.GREY0);
					
					// Each ButtonGroup makes its pair mutually exclusive, so the two check boxes
					// act like radio buttons; the defaults are an intermediate save with maxilla
					// first.
					ButtonGroup group = new ButtonGroup();
					group.add(save_position_with_intermediate_);
					group.add(save_position_);
					
					ButtonGroup group2 = new ButtonGroup();
					group2.add(maxilla_first_);
					group2.add(mandible_first_);
					
					save_position_with_intermediate_.setSelected(true);
					maxilla_first_.setSelected(true);
					
					JPanel maxillaFirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					maxillaFirstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
					maxillaFirstPanel.add(Box.createHorizontalStrut(40));
					maxillaFirstPanel.add(maxilla_first_);
					
					JPanel mandibleFirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					mandibleFirstPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
					mandibleFirstPanel.add(Box.createHorizontalStrut(40));
					mandibleFirstPanel.add(mandible_first_);
					
					JPanel bimaxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
					bimaxPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
					bimaxPanel.add(save_position_with_intermediate_);
					
					bimaxPanel.add(Box.createVerticalStrut(10));
					bimaxPanel.add(maxillaFirstPanel);
					
					bimaxPanel.add(Box.createVerticalStrut(10));
					bimaxPanel.add(mandibleFirstPanel);
					
					JPanel positionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
					positionPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
					positionPanel.add(save_position_);
					positionPanel.add(Box.createVerticalStrut(5));

					JPanel nameP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					nameP.setAlignmentX(Component.LEFT_ALIGNMENT);
					nameP.add(new JLabel(ResImg3D.TIP_NAME));
					
					
					JPanel text = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
					text.setAlignmentX(Component.LEFT_ALIGNMENT);
					final JTextField textField = new JTextField(ResImg3D.L_SURGERY_POSITION_NAME);
					text.add(textField);
					
					JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
					namePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
					namePanel.add(nameP);
					namePanel.add(Box.createVerticalStrut(5));
					namePanel.add(text);
					
					
					JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
					panel.setAlignmentX(Component.LEFT_ALIGNMENT);
					panel.add(bimaxPanel);
					panel.add(Box.createVerticalStrut(15));
					panel.add(positionPanel);
					panel.add(Box.createVerticalStrut(5));
					panel.add(namePanel);
					
					int result = JOptionPane.showConfirmDialog(ui_.getWindowGlueOwner(), panel, ResImg3D.L_SURGERY_SAVE_POSITION+":",JOptionPane.OK_CANCEL_OPTION);
				
					if(result != JOptionPane.OK_OPTION){
						return;
					}
					
					final ProgressMonitor positionProgressMonitor = new ProgressMonitor(ui_.getWindowGlueOwner(),
							null, ResImg3D.MSG_SURGERY_SAVING_POSITIONS_PLEASE_WAIT, 0, 100);
					// Zero delays make the monitor pop up at once instead of first judging how
					// long the task will take.
					positionProgressMonitor.setMillisToPopup(0);
					positionProgressMonitor.setMillisToDecideToPopup(0);
					
					positionProgressMonitor.setProgress(1);
					
					// Mode number by choice: a plain save passes 4, an intermediate save with
					// mandible first passes 3, and one with maxilla first passes 2. Example:
					// pressing OK with the defaults saves under the typed name with mode 2.
					if(save_position_.isSelected()){
						positionProgressMonitor.setProgress(20);
						ui_.generateOperationState(textField.getText(), 4, positionProgressMonitor);
					}else if(save_position_with_intermediate_.isSelected()){
						if(mandible_first_.isSelected()){
							positionProgressMonitor.setProgress(20);
							ui_.generateOperationState(textField.getText(), 3, positionProgressMonitor);
						}else if(maxilla_first_.isSelected()){
							positionProgressMonitor.setProgress(20);
							ui_.generateOperationState(textField.getText(), 2, positionProgressMonitor);
						}else{
							return;	//no selection for any of the save options
						}
					}
					
					positionProgressMonitor.setProgress(100);
					positionProgressMonitor.close();
					
				}else if(operationType == 3 || operationType == 2 || operationType == 0){
							
							JPanel nameP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
							nameP.setAlignmentX(Component.LEFT_ALIGNMENT);
							nameP.add(new JLabel(ResImg3D.TIP_NAME));
							
							
							JPanel text = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
							text.setAlignmentX(Component.LEFT_ALIGNMENT);
							final JTextField textField = new JTextField(ResImg3D.L_SURGERY_POSITION_NAME);
							text.add(textField);
							
							JPanel namePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
							namePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
							namePanel.add(nameP);
							namePanel.add(Box.createVerticalStrut(5));
							namePanel.add(text);
							
							JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
							panel.setAlignmentX(Component.LEFT_ALIGNMENT);
							panel.add(namePanel);
							
							
							int result = JOptionPane.showConfirmDialog(ui_, panel, ResImg3D.L_SURGERY_SAVE_POSITION +":",JOptionPane.OK_CANCEL_OPTION);
							if(result != JOptionPane.OK_OPTION){
								return;
							}

							final ProgressMonitor positionProgressMonitor = new ProgressMonitor(ui_,
									null, ResImg3D.MSG_SURGERY_SAVING_POSITIONS_PLEASE_WAIT, 0, 100);
							positionProgressMonitor.setMillisToPopup(0);
							positionProgressMonitor.setMillisToDecideToPopup(0);
							
							positionProgressMonitor.setProgress(1);
							ui_.generateOperationState(textField.getText(), 1, positionProgressMonitor);
						
							positionProgressMonitor.setProgress(100);
							positionProgressMonitor.close();
				}
				
			}
		});
		thread.start();
	}
	
	/******************************************* Setters & Getters ******************************************************/
	
	public SegmentRotationEntity setSelectedSegment(ArrayList<CBoneSegment> selectedSegments)
	{
		
		// Builds a fresh rotation entity for the new selection, anchors it at the current center
		// and resets the spinners of every element so that new deltas start from zero. A null or
		// empty list drops the entity, after which spinner changes do nothing.
		if(selectedSegments == null || selectedSegments.isEmpty()){
			selectedSegmentsRotationEntity = null;
		}else{
			
			selectedSegmentsRotationEntity = new SegmentRotationEntity(selectedSegments);
			Point3d p = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, true, false);
			
			// The pivot matrix is the identity plus a translation to the center; for example, a
			// center at (10, 5, -2) gives the translation column (10, 5, -2, 1). With no center
			// position it stays the identity, pivoting at the origin.
			Matrix4d rotationCenter = new Matrix4d();
			rotationCenter.setIdentity();
			if(p != null){
				rotationCenter.setTranslation(new Vector3d(p));
			}
			
			selectedSegmentsRotationEntity.updateValues(rotationCenter);

			// Closing the gate keeps the resets below from reaching calculateNewMatrix.
			_updateSegmentTransform = false;
			
			elementPanelSelectedSegmentsTr_.reset();
			elementPanelSelectedSegmentsRot_.reset();
			elementPanelBimaxillaryComplexTr_.reset();
			elementPanelBimaxillaryComplexRot_.reset();
			elementPanelChinTr_.reset();
			elementPanelChinRot_.reset();
			elementPanelLeftRamus_.reset();
			elementPanelRightRamus_.reset();
			elementPanelRotationAroundCondyles_.reset();
			
		}		
		// Reached on both paths, so the gate is always open on return.
		_updateSegmentTransform = true;
		return selectedSegmentsRotationEntity;
	}
	
	/**
	 * Re-anchors the existing entity at the current center's transformed position and zeroes the
	 * spinners, with the gate closed so no transform is computed in between.
	 */
	public void updateValues(){
	
		//if updateValues is called before a segment is selected, just return (RotationEntity still null here)
		if(selectedSegmentsRotationEntity == null){
			return;
		}
		
		_updateSegmentTransform = false;
		
		Point3d p = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, true, false);
		
		Matrix4d rotationCenter = new Matrix4d();
		rotationCenter.setIdentity();
		if(p != null){
			rotationCenter.setTranslation(new Vector3d(p));
		}
		
		
		selectedSegmentsRotationEntity.updateValues(rotationCenter);
		
		this.resetSpinnerValues();
		_updateSegmentTransform = true;
		
	}
	
	/**
	 * Called by a movement panel element when its values change.
	 */
	public void needToUpdateTransform(SegmentMovementPanelElement panel){
		
		//skip while the spinner values are being reset
		
		if(_updateSegmentTransform){
			calculateNewMatrix(panel);
		}
	}
	
	/**
	 * Reads only the element that fired, while the other three components stay zero; for example,
	 * a translation change sends rotation 0, 0, 0 plus its three translations. An element not
	 * listed here, such as the condyle one, sends all six as zero and leaves only the axis
	 * rotation.
	 */
	private void calculateNewMatrix(SegmentMovementPanelElement panel){
		double rotX = 0;
		double rotY = 0;
		double rotZ = 0;
		double trX = 0;
		double trY = 0;
		double trZ = 0;
		
		if(panel.equals(elementPanelSelectedSegmentsRot_)){
			rotX = elementPanelSelectedSegmentsRot_.get_dx();
			rotY = elementPanelSelectedSegmentsRot_.get_dy();
			rotZ = elementPanelSelectedSegmentsRot_.get_dz();
		}else if(panel.equals(elementPanelSelectedSegmentsTr_)){
			
			trX = elementPanelSelectedSegmentsTr_.get_dx();
			trY = elementPanelSelectedSegmentsTr_.get_dy();
			trZ = elementPanelSelectedSegmentsTr_.get_dz();
		}else if(panel.equals(elementPanelLeftRamus_)){
			rotX = elementPanelLeftRamus_.get_dx();
			rotY = elementPanelLeftRamus_.get_dy();
			rotZ = elementPanelLeftRamus_.get_dz();
		}else if(panel.equals(elementPanelRightRamus_)){
			rotX = elementPanelRightRamus_.get_dx();
			rotY = elementPanelRightRamus_.get_dy();
			rotZ = elementPanelRightRamus_.get_dz();
		}else if(panel.equals(elementPanelBimaxillaryComplexTr_)){
			trX = elementPanelBimaxillaryComplexTr_.get_dx();
			trY = elementPanelBimaxillaryComplexTr_.get_dy();
			trZ = elementPanelBimaxillaryComplexTr_.get_dz();
		}else if(panel.equals(elementPanelChinTr_)){
			trX = elementPanelChinTr_.get_dx();
			trY = elementPanelChinTr_.get_dy();
			trZ = elementPanelChinTr_.get_dz();		
		}else if(panel.equals(elementPanelChinRot_)){
			rotX = elementPanelChinRot_.get_dx();
			rotY = elementPanelChinRot_.get_dy();
			rotZ = elementPanelChinRot_.get_dz();
		}else if(panel.equals(elementPanelBimaxillaryComplexRot_)){
			rotX = elementPanelBimaxillaryComplexRot_.get_dx();
			rotY = elementPanelBimaxillaryComplexRot_.get_dy();
			rotZ = elementPanelBimaxillaryComplexRot_.get_dz();
		}
		// Nothing is applied until setSelectedSegment has built an entity.
		if(selectedSegmentsRotationEntity != null){
			//for mandible rotation:
			RotationAxis mandibleRotationAxis = ui_.getMandibleRotationAxis(); 
			Matrix4d rotation = new Matrix4d();
			rotation.setIdentity();
			// The condyle angle is applied whenever the axis exists and is enabled, whichever tool
			// fired; without the axis the extra rotation stays the identity. Spinner degrees
			// become radians, so 15 becomes about 0.2618.
			if(mandibleRotationAxis != null && mandibleRotationAxis.isEnabled())
			{
				double angle = elementPanelRotationAroundCondyles_.get_dx();
				rotation = mandibleRotationAxis.getRotationAroundRotationAxis(Math.toRadians(angle));
			}
			
			Point3d p = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, true, true);
			Matrix4d rotationCenter = new Matrix4d();
			rotationCenter.setIdentity();
			if(p != null){
				rotationCenter.setTranslation(new Vector3d(p));
			}
			Matrix4d headOrientation = cephContainer_.getHeadOrientationInWorld();
			
			selectedSegmentsRotationEntity.calculateNewSegmentMatrix(rotationCenter, rotX, rotY, rotZ, trX, trY, trZ, rotation, headOrientation, currentMoveType_);

            //get the step that the surgery is at and remove the toggle
            ui_.untoggleOperationStepElements();
            
			// The center is queried again after the new matrix is computed, so the marker shows
			// its position as it is now.
			p = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, true, true);
			m_RendererPanel.updateCurrentRotationCenter(p, false);
			
			ui_.updateMandibleRotationAxis();
		}
	}
	
	/**
	 * Zeroes all nine elements, then calls updateInitSegmentMatrices on the entity when one
	 * exists, so the spinners and the entity's starting matrices are reset together.
	 */
	private void resetSpinnerValues(){
		
		elementPanelSelectedSegmentsTr_.reset();
		elementPanelSelectedSegmentsRot_.reset();
		elementPanelLeftRamus_.reset();
		elementPanelRightRamus_.reset();
		elementPanelRotationAroundCondyles_.reset();
		elementPanelBimaxillaryComplexTr_.reset();
		elementPanelBimaxillaryComplexRot_.reset();
		elementPanelChinTr_.reset();
		elementPanelChinRot_.reset();
		
		if(selectedSegmentsRotationEntity != null){
			selectedSegmentsRotationEntity.updateInitSegmentMatrices();
		}
	}
	
	/**
	 * Builds the rotation-center browser, 277 px wide with all per-row tools off, and wires its
	 * events. Toggling a row selects it as the pivot and zeroes the spinners, editing renames the
	 * landmark, and deleting passes the landmarks to the action controller.
	 */
	private JPanel createRotationPointObjGroupPanel(){
		final JPanel rotationPointPanel;
		
		int panelWidth = 277;
		boolean showToolElementCheckBox = false;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = false;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = false;
		rotationPointObjGrp_ = new ObjectBrowserGroupGeneric(null, ResImg3D.T_SURGERY_ROTATION_CENTERS, panelWidth,
				LAFConstants.PANEL_BACKGROUND_DARK,
				true, showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton,
				showToolElementMeasurementButton, allowClosingElementRows);
	
		rotationPointObjGrp_.setListener(
				new ObjectBrowserGroupGenericAdapter(){
					
					@Override
					public void onObjectToggled(Object obj) {

						AnatomicLandmark rotationCenter = (AnatomicLandmark)obj;
						
						// ignored while adding rotation centers
						if(!moveRotationCenterButton_.isSelected()){
							setSelectedRotationCenter(rotationCenter);
							resetSpinnerValues();
						}
					}
					
					@Override
					public void onObjectUntoggled(Object obj) {
						if(!moveRotationCenterButton_.isSelected()){
							// Untoggling also passes the landmark, so it remains the selected
							// center rather than being cleared.
							setSelectedRotationCenter((AnatomicLandmark)obj);
							resetSpinnerValues();
						}
					}
					@Override
					public void onObjectPropertiesEdited(Object obj) {
						String oldName = ((AnatomicLandmark)obj).getName();
						// A cancelled dialog returns null and an unchanged name is skipped, so
						// only a real rename rebuilds the browser.
						String newName = JOptionPane.showInputDialog(ResImg3D.L_SURGERY_SPECIFY_NAME,oldName);
						if(newName != null && !oldName.equals(newName)){
							((AnatomicLandmark)obj).setName(newName);
							ArrayList<AnatomicLandmark> defaultRotationCenters = actionController_.getAnatomicLandmarks(4);
							ArrayList<AnatomicLandmark> userSetRotationCenters = actionController_.getRotationCenters();
							updateRotationPointObjectBrowser(defaultRotationCenters, userSetRotationCenters);
						}
					}
					@Override
					public void onObjectsDeleted(ArrayList<Object> objs) {
						// Deleted rows are passed on as one batch; a null or empty list does
						// nothing.
						if(objs != null && !objs.isEmpty()){
							
							ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
							for(Object obj : objs){
								landmarksToBeDeleted.add((AnatomicLandmark)obj);
							}
							
							actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
						}

					}
				}
		);
		
		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
		groupsPanel.add(rotationPointObjGrp_.getBasePanel());
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		
		rotationPointPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rotationPointPanel.add(groupsPanel);
		rotationPointPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		rotationPointPanel.setAlignmentX(CENTER_ALIGNMENT);

		rotationPointPanel.setVisible(true);
		return rotationPointPanel;
		
	}
	
	/**
	 * Keeps the wrapper 277 px wide, matching the group width, and as tall as the group, then lays
	 * out the whole tools panel again.
	 */
	public void updateRotationPointPanelSize(){
		int height = rotationPointObjGrp_.getHeight();
		LayoutTools.setComponentSize(rotationPointObjGPanel_, 277, height);
		rotationPointObjGPanel_.revalidate();
		updatePanelSize();
	}
	
	/**
	 * Revalidates this panel and the enclosing tools panel so that tools which were shown or
	 * hidden reflow.
	 */
	private void updatePanelSize() {
		revalidate();
		ui_.getSurgeryToolsPanel().revalidate();
	}
	
	/**
	 * Lists default centers first, then user-set ones. Delete buttons show only in add mode, and
	 * only user-set centers get a rename button. With no centers at all the panel is hidden
	 * instead of re-initialised, and its size is refreshed either way.
	 */
	private void updateRotationPointObjectBrowser(ArrayList<AnatomicLandmark> defaultRotationCenters, ArrayList<AnatomicLandmark> userSetRotationCenters){
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		
		if(defaultRotationCenters != null && defaultRotationCenters.size() > 0){
			for(AnatomicLandmark center : defaultRotationCenters){
				ObjectBrowserItem item = rotationPointObjGrp_.new ObjectBrowserItem(center, center.getName());
				item.parameters.isUndefined = center.isUndefined();
				item.parameters.isSelected = center.getCAnnotation().isSelected();
				item.parameters.showCheckBox = false;
				item.parameters.isCheckBoxChecked = center.isChecked();
				item.parameters.showEyeIcon = false;
				item.parameters.showDeleteButton = moveRotationCenterButton_.isSelected();
				item.parameters.showPropertiesButton = false;
				items.add(item);
			}
		}

		if(userSetRotationCenters != null && userSetRotationCenters.size() > 0){
			for(AnatomicLandmark center : userSetRotationCenters){
				ObjectBrowserItem item = rotationPointObjGrp_.new ObjectBrowserItem(center, center.getName());
				item.parameters.isUndefined = center.isUndefined();
				item.parameters.isSelected = center.getCAnnotation().isSelected();
				item.parameters.showCheckBox = false;
				item.parameters.isCheckBoxChecked = center.isChecked();
				item.parameters.showEyeIcon = false;
				item.parameters.showDeleteButton = moveRotationCenterButton_.isSelected();
				item.parameters.showPropertiesButton = true;
				items.add(item);
			}
		}

		if(items.size() == 0){
			rotationPointObjGPanel_.setVisible(false);
		}else{
			rotationPointObjGPanel_.setVisible(true);
			rotationPointObjGrp_.init(items, true);	
		}

		updateRotationPointPanelSize();
		
	}
	
	/**
	 * In add mode, highlights only nextLandmark, or nothing when it is null, and refreshes the
	 * list; otherwise it reruns updateSelection so the active tool picks up the changed landmarks.
	 */
	public void anatomicLandmarksUpdated(AnatomicLandmark nextLandmark){
		ArrayList<AnatomicLandmark> defaultRotationCenters = actionController_.getAnatomicLandmarks(4);
		ArrayList<AnatomicLandmark> userSetRotationCenters = actionController_.getRotationCenters();

		if(moveRotationCenterButton_.isSelected()){

			//untoggle all landmarks
			if(defaultRotationCenters != null && defaultRotationCenters.size() > 0){
				for(AnatomicLandmark center : defaultRotationCenters){
					center.getCAnnotation().setSelected(false);
				}
			}

			if(userSetRotationCenters != null && userSetRotationCenters.size() > 0){
				for(AnatomicLandmark center : userSetRotationCenters){
					center.getCAnnotation().setSelected(false);
				}
			}
			
			if(nextLandmark != null){
				nextLandmark.getCAnnotation().setSelected(true);
			}
			
			updateRotationPointObjectBrowser(defaultRotationCenters, userSetRotationCenters);
		}else{
			updateSelection();
		}
	}
	
	/**
	 * Clears the selection on every center. A defined center then becomes the pivot, is
	 * highlighted and gets its marker shown at its transformed position; otherwise the pivot is
	 * cleared and the marker hidden. An undefined center is still highlighted and handed to the
	 * active tool, so that tool keeps it as its center even though it cannot pivot.
	 */
	private void setSelectedRotationCenter(AnatomicLandmark selectedCenter){
		ArrayList<AnatomicLandmark> defaultRotationCenters = actionController_.getAnatomicLandmarks(4);
		ArrayList<AnatomicLandmark> userSetRotationCenters = actionController_.getRotationCenters();
		if(defaultRotationCenters != null && defaultRotationCenters.size() > 0){
			for(AnatomicLandmark center : defaultRotationCenters){
				center.getCAnnotation().setSelected(false);
			}
		}
		if(userSetRotationCenters != null && userSetRotationCenters.size() > 0){
			for(AnatomicLandmark center : userSetRotationCenters){
				center.getCAnnotation().setSelected(false);
			}
		}

		if(selectedCenter != null && !selectedCenter.isUndefined()){
			
			currentRotationCenter_ = selectedCenter;
			selectedCenter.getCAnnotation().setSelected(true);
			updateRotationPointObjectBrowser(defaultRotationCenters, userSetRotationCenters);
			setMovementToolRotationCenter(selectedCenter);

			Point3d p = cephContainer_.getTransformedCoordinatesOfAnatomicLandmark(currentRotationCenter_, true, true);
			m_RendererPanel.updateCurrentRotationCenter(p, false);
			m_RendererPanel.setShowSurgicalRotationCenter(true, false);

		}else{
			currentRotationCenter_ = null;
			m_RendererPanel.setShowSurgicalRotationCenter(false, false);
			if(selectedCenter != null){
				selectedCenter.getCAnnotation().setSelected(true);
			}
			updateRotationPointObjectBrowser(defaultRotationCenters, userSetRotationCenters);
			setMovementToolRotationCenter(selectedCenter);
		}
	}
	
	/**
	 * The condyle tool has no branch here, because it rotates about the mandible axis rather than
	 * about a landmark.
	 */
	private void setMovementToolRotationCenter(AnatomicLandmark lm){
		if(this.buttonBimaxillaryComplex_.isSelected()){
			elementPanelBimaxillaryComplexTr_.setRotationCenter(lm);
			elementPanelBimaxillaryComplexRot_.setRotationCenter(lm);
		}else if(this.buttonChin_.isSelected()){
			elementPanelChinTr_.setRotationCenter(lm);
			elementPanelChinRot_.setRotationCenter(lm);
		}else if(this.buttonLeftRamus_.isSelected()){
			elementPanelLeftRamus_.setRotationCenter(lm);
		}else if(this.buttonRightRamus_.isSelected()){
			elementPanelRightRamus_.setRotationCenter(lm);
		}else if(this.buttonSelectedSegments_.isSelected()){
			elementPanelSelectedSegmentsTr_.setRotationCenter(lm);
			elementPanelSelectedSegmentsRot_.setRotationCenter(lm);	
		}
	}
	
	/**
	 * Drops the entity, the pivot and the move type, and clears each element's data. Panel
	 * visibility and button selection are left alone, so initMoveModePanel is needed to rebuild
	 * the view.
	 */
	public void resetData(){
		selectedSegmentsRotationEntity = null;
		currentRotationCenter_ = null;
		currentMoveType_ = -1;
		
		elementPanelSelectedSegmentsTr_.resetData();
		elementPanelSelectedSegmentsRot_.resetData();
		elementPanelLeftRamus_.resetData();
		elementPanelRightRamus_.resetData();
		elementPanelRotationAroundCondyles_.resetData();
		elementPanelBimaxillaryComplexTr_.resetData();
		elementPanelBimaxillaryComplexRot_.resetData();
		elementPanelChinTr_.resetData();
		elementPanelChinRot_.resetData();
	}
	
}
