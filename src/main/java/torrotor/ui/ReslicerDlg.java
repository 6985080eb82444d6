/*
 * Reslices the loaded volume along user-drawn curves in a non-modal dialog and turns each
 * resulting section stack into 2D images, which are either sent to DICOM storage or saved through
 * the module. Two layouts share one toolbar: a single source and sectional pair driven by
 * m_Controller, and an MPR layout of three source and sectional pairs, each driven by its own
 * controller (X, Y, Z). Toolbar listeners push each setting to every controller, and presets
 * capture or reapply the toolbar state plus each view's curve, width, distance and thickness.
 * setVisible resets everything to defaults before use. Output then flows through
 * getBufferedImages, getDecodedImages (both share m_PanelInfo and m_PanelInfos) and then
 * storeImages or process2DImage, followed by storeDefaultModes.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.ui.ImgPrintEditor;

import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.AnnotationModelPan;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import ralradex.res.RxText;
import ralradex.tools.ReslicerPresetSettings;
import ralradex.tools.ReslicerPresetSettings.ReslicerPreset;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import valroro.pmdicom.PMDcmTools;

import sellemex.iclient.IImagingServices;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.TransferImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

import solmetra.iclient.IFiles;

/**
 * Implements the mode-change listener so that draw and edit mode changes raised by m_Controller
 * keep the two toggle buttons in step with the controllers.
 */
public class ReslicerDlg extends RxDialog implements ActionModeChangeListener {
	
	/**
	 * Orientation of the single-layout view. Each of the four orientations comes from its own
	 * getNewCubeOrientation call, so turning one view never turns the others.
	 */
	private CubeOrientation m_SliceOrientation;
	// MPR mode: X sagittal, Y coronal, Z axial
	private CubeOrientation m_SliceOrientation_X; 
	private CubeOrientation m_SliceOrientation_Y; 
	private CubeOrientation m_SliceOrientation_Z; 
	/**
	 * Supplies the imaging services, patient, current user, workstation and the process2DImage
	 * path that the save and store paths use.
	 */
	private Img3DModule m_Img3DModule;
	protected AbstractUI m_CubeContainer;
	/**
	 * Parent frame; createGUI sizes the dialog to this frame and centres it on it.
	 */
	private Frame m_DialogOwner;
	private ImageController m_ImageController;
	
	/**
	 * Each controller owns one slice model and one annotation model under m_UIKey. Most toolbar
	 * listeners call all four controllers with the same arguments so both layouts stay in step.
	 * Only m_Controller gets the mode-change listener and feeds the cube divider dialog and the
	 * thickness and distance copied into saved images.
	 */
	private ActionController m_Controller;
	private ActionController m_Controller_X; 
	private ActionController m_Controller_Y; 
	private ActionController m_Controller_Z; 
	
	/**
	 * Single-layout panels. The sectional one registers as "RCC" and its focus panel is what gets
	 * printed and what the cube divider dialog shows.
	 */
	private SectionalScrollPanelReslice m_PanelSS;
	private AxialScrollPanelReslice m_PanelAS;
	/**
	 * MPR source panels. Y registers as "RCO", which setVisible uses to move that view to the
	 * middle slice. X registers as "RCS" and Z as "RCA".
	 */
	private AxialScrollPanelReslice m_PanelAS_X; 
	private AxialScrollPanelReslice m_PanelAS_Y; 
	private AxialScrollPanelReslice m_PanelAS_Z; 
	
	/**
	 * MPR sectional panels. They are narrower (200x380) than the single-layout one so that three
	 * of them fit side by side under the include check boxes.
	 */
	private SectionalScrollPanelReslice m_PanelSS_MPR_X; 
	private SectionalScrollPanelReslice m_PanelSS_MPR_Y; 
	private SectionalScrollPanelReslice m_PanelSS_MPR_Z; 
	
	
	/**
	 * Slice models, one per orientation. Each is registered both on its orientation and on its
	 * controller, so orientation changes and controller calls reach the same model.
	 */
	private SliceModelReslice m_SliceModel;
	private SliceModelReslice m_SliceModel_X; 
	private SliceModelReslice m_SliceModel_Y; 
	private SliceModelReslice m_SliceModel_Z; 
	
	
	
	/**
	 * Visible only in the single layout. Index 0 is axial, 1 sagittal and 2 coronal, as handled by
	 * its listener in createGUI.
	 */
	private JComboBox<String> m_OrientationCombo; 
	/**
	 * Visible only in the MPR layout. Its items are index-aligned with m_ReslicerPresets.
	 */
	private JComboBox<String> m_PresetCombo;
	private JToggleButton m_DrawButton;
	private JToggleButton m_EditButton;
	private JToggleButton m_CubeRangeButton;
	private JToggleButton m_OverlayButton; 
	/**
	 * Selected means the MPR layout is shown. The state is also stored as setting 3117 so the next
	 * opening starts in the same layout.
	 */
	private JToggleButton m_ModeButton;
	/**
	 * Inverted toggle: when it is selected, the axial and panoramic cursors are hidden on all
	 * controllers.
	 */
	private JToggleButton m_RefLineLengthButton;
	/**
	 * External toggle that opened this dialog. OK, save and cancel all deselect it before
	 * disposing.
	 */
	private JToggleButton m_Source;
	/**
	 * When selected, every image group gets one extra slot at its end, holding a snapshot of that
	 * group's source view.
	 */
	private JCheckBox m_IncludeSource;
	/**
	 * Key passed to every controller call that targets this dialog's slice and annotation models.
	 * The constructor sets it to "RS".
	 */
	String m_UIKey;
	/**
	 * Created once in createGUI and bound to m_Controller only. onCubeDividerDialog copies its
	 * resulting data range to the MPR controllers.
	 */
	private CubeDividerDlg m_CubeDividerDlg;
	private JButton m_ButtonSave;
	/**
	 * When selected, all panels switch to color quick shots and OK is disabled, so color images
	 * can only leave through the local save path.
	 */
	private JCheckBox m_ColorImageCB;
	/**
	 * These decide which MPR groups getBufferedImages produces, always in X, Y, Z order.
	 */
	private JCheckBox m_MPR_Y_Include;
	private JCheckBox m_MPR_X_Include;
	private JCheckBox m_MPR_Z_Include;
	
	/**
	 * Index-aligned with the items of m_PresetCombo; deletePresetAtIndex and the delete
	 * confirmation both index it with the combo's selected index. It is null when the settings
	 * returned no presets.
	 */
	ReslicerPreset[] m_ReslicerPresets = null;
	/**
	 * Per-image metadata of the group currently being built or decoded. Each row has seven slots;
	 * getBufferedImages fills slot 0 with the snapshot type, slot 1 with the distance and slot 2
	 * with the thickness. getDecodedImages reads the row at the same index as the image.
	 */
	Object[][] m_PanelInfo;
	/**
	 * One m_PanelInfo per image group, index-aligned with the outer array that
	 * getBufferedImages(boolean) returns. Callers must copy the matching entry back into
	 * m_PanelInfo before decoding each group.
	 */
	Object[][][] m_PanelInfos;
	
	
	
	/**
	 * Builds four independent pipelines (orientation, slice model, action controller, annotation
	 * model), then the GUI. The first pipeline serves the single layout and the X, Y and Z
	 * pipelines serve the MPR layout. createGUI has to run last because the panels it creates bind
	 * to these controllers.
	 */
	public ReslicerDlg(
			final Frame frameParent,
			AbstractUI container,
			Img3DModule img3DModule,
			JToggleButton source,
			ImageController imageController,
			ActionController actionController
	) {
		super(frameParent, ResImg3D.L_RESLICER, false, false, true);
		m_DialogOwner   = frameParent;
		m_CubeContainer = container;
		m_Img3DModule   = img3DModule;
		m_ImageController      = imageController;
		
		m_Source        = source;
		m_UIKey = "RS";
		m_Transparency = 1.0f; 
		
		m_SliceOrientation = m_ImageController.getNewCubeOrientation(0, false);
		m_SliceOrientation_X = m_ImageController.getNewCubeOrientation(0, false);
		m_SliceOrientation_Y = m_ImageController.getNewCubeOrientation(0, false);
		m_SliceOrientation_Z = m_ImageController.getNewCubeOrientation(0, false);
		
	
		m_SliceModel = new SliceModelReslice(imageController, m_SliceOrientation, m_DialogOwner, true);
		m_SliceOrientation.addSliceController(m_SliceModel);
		
		m_SliceModel_X = new SliceModelReslice(imageController, m_SliceOrientation_X, m_DialogOwner, true);
		m_SliceOrientation_X.addSliceController(m_SliceModel_X);
		
		m_SliceModel_Y = new SliceModelReslice(imageController, m_SliceOrientation_Y, m_DialogOwner, true);
		m_SliceOrientation_Y.addSliceController(m_SliceModel_Y);
		
		m_SliceModel_Z = new SliceModelReslice(imageController, m_SliceOrientation_Z, m_DialogOwner, true);
		m_SliceOrientation_Z.addSliceController(m_SliceModel_Z);
		
		// Every controller gets its slice model under m_UIKey, which is the key the toolbar
		// listeners later pass back to it.
		m_Controller = new ActionController(
				imageController, frameParent, null, null, null, false);
		m_Controller.addSliceController(m_UIKey, m_SliceModel);
		
		// one controller per MPR view
		m_Controller_X = new ActionController(
				imageController, frameParent, null, null, null, false);
		m_Controller_X.addSliceController(m_UIKey, m_SliceModel_X);
		
		m_Controller_Y = new ActionController(
				imageController, frameParent, null, null, null, false);
		m_Controller_Y.addSliceController(m_UIKey, m_SliceModel_Y);
		
		m_Controller_Z = new ActionController(
				imageController, frameParent, null, null, null, false);
		m_Controller_Z.addSliceController(m_UIKey, m_SliceModel_Z);
		
		// Each view gets its own annotation model tied to its own slice model, all tagged "RS"
		// like m_UIKey.
		AnnotationModelPan annoCtrlPan = new AnnotationModelPan(m_ImageController, m_SliceModel, "RS");
		m_Controller.addAnnotationModel(m_UIKey, annoCtrlPan);
		
		AnnotationModelPan annoCtrlPan_X = new AnnotationModelPan(m_ImageController, m_SliceModel_X, "RS");
		m_Controller_X.addAnnotationModel(m_UIKey, annoCtrlPan_X);
		
		AnnotationModelPan annoCtrlPan_Y = new AnnotationModelPan(m_ImageController, m_SliceModel_Y, "RS");
		m_Controller_Y.addAnnotationModel(m_UIKey, annoCtrlPan_Y);
		
		AnnotationModelPan annoCtrlPan_Z = new AnnotationModelPan(m_ImageController, m_SliceModel_Z, "RS");
		m_Controller_Z.addAnnotationModel(m_UIKey, annoCtrlPan_Z);
		
		setResizable(true);
	
		createGUI();
		disableClose();
	}
	
	/**
	 * Lays out the toolbar row, both slice layouts and the check-box row, and wires every
	 * listener. The MPR layout is visible and the single layout hidden when this returns, matching
	 * the initially selected mode button.
	 */
	private void createGUI() {
		final JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		final JPanel container = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JPanel slicePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JPanel upperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		final JPanel slicePanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		final JPanel upperPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		
		final JPanel lowerPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		final JPanel lowerPanel22 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		final JPanel lowerPanel22_1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JPanel lowerPanel22_2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JPanel lowerPanel22_3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		
	
		
		// Only the main controller reports mode changes to this dialog; the X, Y and Z controllers
		// have no such listener.
		m_Controller.addModeChangeListener(m_UIKey, this);
		
		// Single layout: the source view is keyed "RCA" and the sectional view "RCC", the key that
		// all section width, distance and thickness calls use.
		m_PanelAS = new AxialScrollPanelReslice(m_SliceOrientation, m_CubeContainer, m_ImageController,
				m_Controller, "RCA", this);
		m_PanelAS.setPreferredSize(new Dimension(400, 400));
		m_PanelSS = new SectionalScrollPanelReslice(m_SliceOrientation, m_CubeContainer, m_ImageController,
				m_Controller, "RCC", this);
		
		m_PanelSS.setPreferredSize(new Dimension(400, 400));
		
		// source views of the MPR mode
		m_PanelAS_X = new AxialScrollPanelReslice(m_SliceOrientation_X, m_CubeContainer, m_ImageController,
				m_Controller_X, "RCS", this);
		
		m_PanelAS_X.setPreferredSize(new Dimension(400, 400));
		
		m_PanelAS_Y = new AxialScrollPanelReslice(m_SliceOrientation_Y, m_CubeContainer, m_ImageController,
				m_Controller_Y, "RCO", this);
		m_PanelAS_Y.setPreferredSize(new Dimension(400, 400));
		
		m_PanelAS_Z = new AxialScrollPanelReslice(m_SliceOrientation_Z, m_CubeContainer, m_ImageController,
				m_Controller_Z, "RCA", this);
		m_PanelAS_Z.setPreferredSize(new Dimension(400, 400));
		
		// sectional views of the MPR mode
		m_PanelSS_MPR_X = new SectionalScrollPanelReslice(m_SliceOrientation_X, m_CubeContainer, m_ImageController,
				m_Controller_X, "RCC", this);
		
		m_PanelSS_MPR_X.setPreferredSize(new Dimension(200, 380));
		
		m_PanelSS_MPR_Y = new SectionalScrollPanelReslice(m_SliceOrientation_Y, m_CubeContainer, m_ImageController,
				m_Controller_Y, "RCC", this);
		
		m_PanelSS_MPR_Y.setPreferredSize(new Dimension(200, 380));
		
		
		m_PanelSS_MPR_Z = new SectionalScrollPanelReslice(m_SliceOrientation_Z, m_CubeContainer, m_ImageController,
				m_Controller_Z, "RCC", this);
		m_PanelSS_MPR_Z.setPreferredSize(new Dimension(200, 380));
		
		// Top row of the single layout: source view, 5 px gap, sectional view.
		upperPanel.add(m_PanelAS);
		upperPanel.add(Box.createHorizontalStrut(5));
		upperPanel.add(m_PanelSS);
		slicePanel.add(upperPanel);
		
		// MPR grid: the top row holds the Y and X source views, and the bottom row holds the Z
		// source view followed by the three sectional columns in Y, X, Z order.
		upperPanel2.add(m_PanelAS_Y);
		upperPanel2.add(Box.createHorizontalStrut(5));
		upperPanel2.add(m_PanelAS_X);
		upperPanel2.setPreferredSize(new Dimension(800,400));
		
		lowerPanel2.add(m_PanelAS_Z);
		lowerPanel2.add(Box.createHorizontalStrut(5));
		lowerPanel2.add(lowerPanel22);
		lowerPanel22.add(lowerPanel22_1);
		
		lowerPanel22.add(lowerPanel22_2);
		
		lowerPanel22.add(lowerPanel22_3);
		
		// "include" check box above each sectional view
		
		m_MPR_Y_Include = new JCheckBox(ResImg3D.L_RESLICER_INCLUDE_STACK);
		m_MPR_X_Include = new JCheckBox(ResImg3D.L_RESLICER_INCLUDE_STACK);
		m_MPR_Z_Include = new JCheckBox(ResImg3D.L_RESLICER_INCLUDE_STACK);
		
		// Every include box starts selected, so all three MPR groups are produced unless the user
		// or a preset turns some off.
		m_MPR_Y_Include.setPreferredSize(new Dimension(200,20));
		m_MPR_X_Include.setPreferredSize(new Dimension(200,20));
		m_MPR_Z_Include.setPreferredSize(new Dimension(200,20));
		m_MPR_Y_Include.setSelected(true);
		m_MPR_X_Include.setSelected(true);
		m_MPR_Z_Include.setSelected(true);
		
		lowerPanel22_1.add(m_MPR_Y_Include);
		lowerPanel22_1.add(Box.createVerticalStrut(5));
		lowerPanel22_1.add(m_PanelSS_MPR_Y);
		
		lowerPanel22_2.add(m_MPR_X_Include);
		lowerPanel22_2.add(Box.createVerticalStrut(5));
		lowerPanel22_2.add(m_PanelSS_MPR_X);
		
		lowerPanel22_3.add(m_MPR_Z_Include);
		lowerPanel22_3.add(Box.createVerticalStrut(5));
		lowerPanel22_3.add(m_PanelSS_MPR_Z);
		
		// Each column is a Y_AXIS BoxLayout, which positions children by their alignmentX, so the
		// box and its panel share LEFT_ALIGNMENT to line up on the left edge.
		m_MPR_Y_Include.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_PanelSS_MPR_Y.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		m_MPR_X_Include.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_PanelSS_MPR_X.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		m_MPR_Z_Include.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_PanelSS_MPR_Z.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		
		lowerPanel2.setPreferredSize(new Dimension(800,400));
		slicePanel2.add(upperPanel2);
		slicePanel2.add(Box.createVerticalStrut(5));
		slicePanel2.add(lowerPanel2);
		
		
		ImageIcon icon = ResImg.loadIcon("i_draw_pan_curve_grey.png");
		ImageIcon selectedIcon = ResImg.loadIcon("i_draw_pan_curve_grey_s.png");
		
		m_DrawButton = new JToggleButton();
		m_DrawButton.setIcon(icon);
		m_DrawButton.setSelectedIcon(selectedIcon);
		m_DrawButton.setPressedIcon(selectedIcon);
		m_DrawButton.setRolloverSelectedIcon(selectedIcon);
		// The button is fixed to the icon's own size by setting minimum, preferred and maximum to
		// the same dimension, so BoxLayout cannot stretch it.
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		m_DrawButton.setMinimumSize(new Dimension(w, h));
		m_DrawButton.setPreferredSize(new Dimension(w, h));
		m_DrawButton.setMaximumSize(new Dimension(w, h));
		m_DrawButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_DrawButton.setToolTipText(ResImg3D.L_DRAW_ARC);
		m_DrawButton.setAlignmentY(0.5f);
		m_DrawButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				// When draw is switched off, each controller's width and distance are read before
				// drawing mode ends and written back after it. The sections then keep the values
				// they had while drawing, and the controller returns to cube edit mode.
				if (button.isSelected() == false) {
					double wid = m_Controller.getSectionWidth("RCC");
					double dist = m_Controller.getDistance("RCC");
					m_Controller.setPanoramicDrawingMode(m_UIKey, false);
					m_Controller.adjustSectionWidth("RCC", wid, false);
					m_Controller.adjustDistance(dist, false, "RCC");
					m_Controller.setCubeEditMode(m_UIKey, true, 0);
					
					wid = m_Controller_X.getSectionWidth("RCC");
					dist = m_Controller_X.getDistance("RCC");
					m_Controller_X.setPanoramicDrawingMode(m_UIKey, false);
					m_Controller_X.adjustSectionWidth("RCC", wid, false);
					m_Controller_X.adjustDistance(dist, false, "RCC");
					m_Controller_X.setCubeEditMode(m_UIKey, true, 0);
			        
			        wid = m_Controller_Y.getSectionWidth("RCC");
					dist = m_Controller_Y.getDistance("RCC");
					m_Controller_Y.setPanoramicDrawingMode(m_UIKey, false);
					m_Controller_Y.adjustSectionWidth("RCC", wid, false);
					m_Controller_Y.adjustDistance(dist, false, "RCC");
					m_Controller_Y.setCubeEditMode(m_UIKey, true, 0);
			        
			        
			        wid = m_Controller_Z.getSectionWidth("RCC");
					dist = m_Controller_Z.getDistance("RCC");
					m_Controller_Z.setPanoramicDrawingMode(m_UIKey, false);
					m_Controller_Z.adjustSectionWidth("RCC", wid, false);
					m_Controller_Z.adjustDistance(dist, false, "RCC");
					m_Controller_Z.setCubeEditMode(m_UIKey, true, 0);
				} else {
					// When draw is switched on, the main sectional scroll is frozen and every
					// controller enters drawing mode. setSelected on the edit button fires no
					// ActionEvent, so only its look changes and the edit listener does not run.
					m_PanelSS.freezeScroll();
					m_Controller.setPanoramicDrawingMode(m_UIKey, true);
					m_Controller_X.setPanoramicDrawingMode(m_UIKey, true);
					m_Controller_Y.setPanoramicDrawingMode(m_UIKey, true);
					m_Controller_Z.setPanoramicDrawingMode(m_UIKey, true);
					m_EditButton.setSelected(false);
				}
			}
		});
		UsageTrackingTools.register(m_DrawButton, "ResImg3D.L_DRAW_ARC", ReslicerDlg.class.getSimpleName());
		
		
		icon = ResImg3D.loadIcon("i_edit_pan_curve_grey.png");
		selectedIcon = ResImg3D.loadIcon("i_edit_pan_curve_grey_s.png");
		
		m_EditButton = new JToggleButton();
		m_EditButton.setIcon(icon);
		m_EditButton.setSelectedIcon(selectedIcon);
		m_EditButton.setPressedIcon(selectedIcon);
		m_EditButton.setRolloverSelectedIcon(selectedIcon);
		image = icon.getImage();
		w = image.getWidth(null);
		h = image.getHeight(null);
		m_EditButton.setMinimumSize(new Dimension(w, h));
		m_EditButton.setPreferredSize(new Dimension(w, h));
		m_EditButton.setMaximumSize(new Dimension(w, h));
		m_EditButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_EditButton.setToolTipText(ResImg3D.L_EDIT_ARC);
		m_EditButton.setAlignmentY(0.5f);
		m_EditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				// Edit mode follows the button on all four controllers. Turning it off returns
				// them to cube edit mode, while turning it on only clears the draw button's look,
				// because setSelected fires no ActionEvent.
				m_Controller.setPanoramicEditMode(m_UIKey, button.isSelected());
				
				m_Controller_X.setPanoramicEditMode(m_UIKey, button.isSelected());
				m_Controller_Y.setPanoramicEditMode(m_UIKey, button.isSelected());
				m_Controller_Z.setPanoramicEditMode(m_UIKey, button.isSelected());
				if (button.isSelected() == false) {
					m_Controller.setCubeEditMode(m_UIKey, true, 0);
					m_Controller_X.setCubeEditMode(m_UIKey, true, 0);
					m_Controller_Y.setCubeEditMode(m_UIKey, true, 0);
					m_Controller_Z.setCubeEditMode(m_UIKey, true, 0);
				} else {
					m_DrawButton.setSelected(false);
				}
			}
		});
		UsageTrackingTools.register(m_EditButton, "ResImg3D.L_EDIT_ARC", ReslicerDlg.class.getSimpleName());
		
		// The medical property only picks a different icon pair; the button behaves the same.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			icon = ResImg3D.loadIcon("i_define_cube_range2.png");
			selectedIcon = ResImg3D.loadIcon("i_define_cube_range2_s.png");
		} else {
			icon = ResImg3D.loadIcon("i_define_cube_range.png");
			selectedIcon = ResImg3D.loadIcon("i_define_cube_range_s.png");
		}
		
		m_CubeRangeButton = new JToggleButton();
		m_CubeRangeButton.setIcon(icon);
		m_CubeRangeButton.setSelectedIcon(selectedIcon);
		m_CubeRangeButton.setPressedIcon(selectedIcon);
		m_CubeRangeButton.setRolloverSelectedIcon(selectedIcon);
		image = icon.getImage();
		w = image.getWidth(null);
		h = image.getHeight(null);
		m_CubeRangeButton.setMinimumSize(new Dimension(w, h));
		m_CubeRangeButton.setPreferredSize(new Dimension(w, h));
		m_CubeRangeButton.setMaximumSize(new Dimension(w, h));
		m_CubeRangeButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_CubeRangeButton.setToolTipText(ResImg3D.L_DATA_RANGE);
		m_CubeRangeButton.setAlignmentY(0.5f);
		// Kept so the anonymous preset actions can parent their message and confirm dialogs on
		// this dialog.
		final ReslicerDlg dlg = this;
		m_CubeRangeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onCubeDividerDialog(e);
			}
		});
		// One divider dialog is reused for every click, and it works on m_Controller's data range.
		m_CubeDividerDlg = new CubeDividerDlg(null, m_Controller, m_UIKey);
		UsageTrackingTools.register(m_CubeRangeButton, "ResImg3D.L_DATA_RANGE", ReslicerDlg.class.getSimpleName());
		
		icon = ResImg3D.loadIcon("i_show_orient_lines.png");
		selectedIcon = ResImg3D.loadIcon("i_show_orient_lines_s.png");
		m_OverlayButton = new JToggleButton();
		// Starts selected, so overlays are shown, matching the first state a preset or the user
		// can toggle from.
		m_OverlayButton.setSelected(true);
		m_OverlayButton.setIcon(icon);
		m_OverlayButton.setSelectedIcon(selectedIcon);
		m_OverlayButton.setPressedIcon(selectedIcon);
		m_OverlayButton.setRolloverSelectedIcon(selectedIcon);
		image = icon.getImage();
		w = image.getWidth(null);
		h = image.getHeight(null);
		LayoutTools.setComponentSize(m_OverlayButton, w, h);
		m_OverlayButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_OverlayButton.setToolTipText(ResImg3D.TIP_SHOW_ANNOS);
		m_OverlayButton.setAlignmentY(0.5f);
		m_OverlayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				m_Controller.showOverlay(m_UIKey, button.isSelected());
				m_Controller_X.showOverlay(m_UIKey, button.isSelected());
				m_Controller_Y.showOverlay(m_UIKey, button.isSelected());
				m_Controller_Z.showOverlay(m_UIKey, button.isSelected());
			}
		});
		UsageTrackingTools.register(m_OverlayButton, "ResImg3D.TIP_SHOW_ANNOS", ReslicerDlg.class.getSimpleName());
		
		icon = ResImg3D.loadIcon("i_reference_line_len.png");
		selectedIcon = ResImg3D.loadIcon("i_reference_line_len_s.png");
		m_RefLineLengthButton = new JToggleButton();
		m_RefLineLengthButton.setIcon(icon);
		m_RefLineLengthButton.setSelectedIcon(selectedIcon);
		m_RefLineLengthButton.setPressedIcon(selectedIcon);
		m_RefLineLengthButton.setRolloverSelectedIcon(selectedIcon);
		image = icon.getImage();
		w = image.getWidth(null);
		h = image.getHeight(null);
		LayoutTools.setComponentSize(m_RefLineLengthButton, w, h);
		m_RefLineLengthButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_RefLineLengthButton.setToolTipText(ResImg3D.TIP_SHOW_LINES);
		m_RefLineLengthButton.setAlignmentY(0.5f);
		m_RefLineLengthButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				// Cursors are shown when the button is NOT selected, hence the negation on every
				// call.
				m_Controller.showAxialCursor(m_UIKey, !button.isSelected());
				m_Controller.showPanoramicCursor(m_UIKey, !button.isSelected());
				
				m_Controller_X.showAxialCursor(m_UIKey, !button.isSelected());
				m_Controller_X.showPanoramicCursor(m_UIKey, !button.isSelected());
				
				m_Controller_Y.showAxialCursor(m_UIKey, !button.isSelected());
				m_Controller_Y.showPanoramicCursor(m_UIKey, !button.isSelected());
				
				m_Controller_Z.showAxialCursor(m_UIKey, !button.isSelected());
				m_Controller_Z.showPanoramicCursor(m_UIKey, !button.isSelected());
			}
		});
		UsageTrackingTools.register(m_RefLineLengthButton, "ResImg3D.TIP_SHOW_LINES", ReslicerDlg.class.getSimpleName());
		
		icon = ResImg3D.loadIcon("i_superimpose_switch_4.png");
		selectedIcon = ResImg3D.loadIcon("i_superimpose_switch_4_s.png");
		m_ModeButton = new JToggleButton();
		// Starts selected, which is the MPR layout; the visibility set at the end of createGUI
		// matches this.
		m_ModeButton.setSelected(true);
		m_ModeButton.setIcon(icon);
		m_ModeButton.setSelectedIcon(selectedIcon);
		m_ModeButton.setPressedIcon(selectedIcon);
		m_ModeButton.setRolloverSelectedIcon(selectedIcon);
		image = icon.getImage();
		w = image.getWidth(null);
		h = image.getHeight(null);
		LayoutTools.setComponentSize(m_ModeButton, w, h);
		m_ModeButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		m_ModeButton.setToolTipText(ResImg3D.L_RESLICER_MPR_MODE);
		m_ModeButton.setAlignmentY(0.5f);
		UsageTrackingTools.register(m_ModeButton, "ResImg3D.L_RESLICER_MPR_MODE", ReslicerDlg.class.getSimpleName());
		
		final JLabel orientationLabel = new JLabel(ResImg3D.L_SOURCE + ": ");
		final JLabel presetLabel = new JLabel(ResImg.L_PRESETS + ": ");
		m_PresetCombo = new JComboBox<String>();
		// This item only gives the combo a width to measure for comboPanelP's fixed size. It is
		// removed again before the stored presets load.
		m_PresetCombo.addItem("Axial, Coronal and Sagittal Views, Full Range, 2mm steps");
		final JPanel comboPanelP = PanelFactory.createComboBoxPanel(null, m_PresetCombo);
		comboPanelP.setAlignmentY(0.5f);
		Dimension d = m_PresetCombo.getPreferredSize();
		comboPanelP.setMinimumSize(d);
		comboPanelP.setPreferredSize(d);
		comboPanelP.setMaximumSize(d);
		comboPanelP.setSize(d);
		
		final JPanel panelAddRemove = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_PresetCombo.removeAllItems();
		// Presets are loaded from the base proxy; when that returns null the combo stays empty and
		// the preset listener never gets a name.
		m_ReslicerPresets = ReslicerPresetSettings.getReslicerPresets(m_ImageController.getBaseProxy());
		if (m_ReslicerPresets != null) {
			for (ReslicerPreset preset : m_ReslicerPresets) {
				m_PresetCombo.addItem(preset.name);
			}
		}
		// Applies the chosen preset. The null check skips events fired while the list is empty,
		// for example right after removeAllItems.
		m_PresetCombo.addActionListener((e) -> {
			String name = (String)m_PresetCombo.getSelectedItem();
			if (name != null) {
				if (m_EditButton.isSelected()) {
					// doClick, unlike setSelected, runs the buttons' own listeners, so edit and
					// draw modes are properly ended and each controller is back in cube edit mode
					// before the preset's curves are created.
					m_EditButton.doClick();
				}
				if (m_DrawButton.isSelected()) {
					m_DrawButton.doClick();
				}
				selectPreset(name);
			}
		});
		
		Action action = new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				String name = JOptionPane.showInputDialog(
						null,
						ResImg3D.MSG_RESLICER_PRESET_ENTER_NAME,
						ResImg3D.L_RESLICER_PRESET_ENTER_NAME,
						JOptionPane.QUESTION_MESSAGE);
				// A cancelled dialog returns null and an empty name has length 0; both leave the
				// presets untouched.
				if (name != null && name.length() >= 1) {
					ReslicerPreset pri = new ReslicerPreset();
					pri.name = name;
					// The new preset is a snapshot of the current toolbar, include boxes and each
					// controller's curve and section values.
					fillPreset(pri);
					boolean ok = ReslicerPresetSettings.addNewUserdefPreset(
							pri,
							m_ImageController.getBaseProxy(),
							m_Img3DModule.m_App.getCurrentUser().getPersonID());
					// A false result is reported as having no room for another preset; the combo
					// and m_ReslicerPresets stay as they were.
					if (!ok) {
						JOptionPane.showMessageDialog(
								dlg,
								ResImg3D.MSG_RESLICER_PRESET_NO_ROOM_TO_ADD,
								ResImg3D.L_RESLICER_PRESET_NO_ROOM_TO_ADD,
								JOptionPane.WARNING_MESSAGE);
						return;
					}
					// The list is reloaded from storage so the combo mirrors the stored order.
					// Selecting the new name then fires the preset listener, which reapplies the
					// state just saved.
					m_ReslicerPresets = ReslicerPresetSettings.getReslicerPresets(m_ImageController.getBaseProxy());
					m_PresetCombo.removeAllItems();
					if (m_ReslicerPresets != null) {
						for (int i = 0; i < m_ReslicerPresets.length; i++) {
							m_PresetCombo.addItem(m_ReslicerPresets[i].name);
						}
					}
					m_PresetCombo.setSelectedItem(name);
				}
			}
		};
		JButton addPresetButton = (JButton)ButtonFactory.createButton(action, 
				ResImg3D.loadIcon("i_add_workflow.png"), ResImg3D.loadIcon("i_add_workflow_s.png"),
				null,
				ResImg3D.TIP_RESLICER_PRESET_ADD, false, null);
		UsageTrackingTools.register(addPresetButton, "ResImg3D.TIP_RESLICER_PRESET_ADD", ReslicerDlg.class.getSimpleName());
		panelAddRemove.add(Box.createHorizontalStrut(4));
		panelAddRemove.add(addPresetButton);
		action = new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int i = m_PresetCombo.getSelectedIndex();
				// The index guard avoids reading m_ReslicerPresets when nothing is selected (index
				// -1) or the combo is empty.
				if (i >= 0 && m_PresetCombo.getItemCount() > 0) {
					int v = JOptionPane.showConfirmDialog(
							dlg,
							ResImg3D.MSG_RESLICER_PRESET_DELETE_CONFIRM + "\n" + m_ReslicerPresets[i].name,
							ResImg3D.L_RESLICER_PRESET_DELETE_CONFIRM,
							JOptionPane.YES_NO_OPTION);
					// YES_NO_OPTION returns YES_OPTION, which has the same value as OK_OPTION, so
					// this test matches a Yes answer.
					if (v == JOptionPane.OK_OPTION) {
						deletePresetAtIndex(i);
					}
				}
			}
		};
		JButton delPresetButton = (JButton)ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_delete_workflow.png"), ResImg3D.loadIcon("i_delete_workflow_s.png"),
				null,
				ResImg3D.TIP_RESLICER_PRESET_DELETE, false, null);
		UsageTrackingTools.register(delPresetButton, "ResImg3D.TIP_RESLICER_PRESET_DELETE", ReslicerDlg.class.getSimpleName());
		panelAddRemove.add(Box.createHorizontalStrut(4));
		panelAddRemove.add(delPresetButton);
		panelAddRemove.setAlignmentY(0.5f);
		
		m_ModeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				// Selected shows the MPR layout with the preset controls and hides the orientation
				// combo; unselected shows the single layout with the orientation combo and hides
				// the presets.
				if (button.isSelected()) {
					orientationLabel.setVisible(false);
					presetLabel.setVisible(true);
					m_OrientationCombo.setVisible(false);
					comboPanelP.setVisible(true);
					slicePanel.setVisible(false);
					slicePanel2.setVisible(true);
					panelAddRemove.setVisible(true);
				} else {
					orientationLabel.setVisible(true);
					presetLabel.setVisible(false);
					m_OrientationCombo.setVisible(true);
					comboPanelP.setVisible(false);
					slicePanel2.setVisible(false);
					slicePanel.setVisible(true);
					panelAddRemove.setVisible(false);
				}
			}
		});
		UsageTrackingTools.register(m_ModeButton, "ResImg3D.TIP_SHOW_ANNOS", ReslicerDlg.class.getSimpleName());
		final JPanel controlLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		controlLeft.setAlignmentX(Component.LEFT_ALIGNMENT);
		controlLeft.setAlignmentY(Component.TOP_ALIGNMENT);
		
		final JPanel controlRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		controlRight.setPreferredSize(new Dimension(400, 50));
		controlRight.setAlignmentX(Component.LEFT_ALIGNMENT);
		controlRight.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// Source-orientation choices for the single layout only; the MPR views have fixed
		// orientations set in setVisible.
		m_OrientationCombo = new JComboBox<String>();
		m_OrientationCombo.addItem(ResImg3D.L_AXIAL);
		m_OrientationCombo.addItem(ResImg3D.L_SAGITTAL);
		m_OrientationCombo.addItem(ResImg3D.L_CORONAL);
		
		final JPanel comboPanel = PanelFactory.createComboBoxPanel(null, m_OrientationCombo);
		comboPanel.setAlignmentY(0.5f);
		
		controlLeft.add(presetLabel);
		controlLeft.add(comboPanelP);
		controlLeft.add(panelAddRemove);
		controlLeft.add(orientationLabel);
		controlLeft.add(comboPanel);
		
		controlRight.add(m_DrawButton);
		controlRight.add(Box.createHorizontalStrut(4));
		controlRight.add(m_EditButton);
		controlRight.add(Box.createHorizontalStrut(4));
		controlRight.add(m_CubeRangeButton);
		controlRight.add(Box.createHorizontalGlue());
		controlRight.add(m_RefLineLengthButton);
		controlRight.add(Box.createHorizontalStrut(4));
		controlRight.add(m_OverlayButton);
		controlRight.add(Box.createHorizontalGlue());
		controlRight.add(m_ModeButton);
		
		m_OrientationCombo.setSelectedIndex(0);
		m_OrientationCombo.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int index = m_OrientationCombo.getSelectedIndex();
				// Axial simply resets the view, while sagittal and coronal set explicit basis
				// vectors around the volume centre, e.g. a 400x400x300 volume gives a centre of
				// (200, 200, 150).
				if (index == 0) {
					m_SliceModel.setPerspective(SliceModelReslice.AXIAL);
					m_SliceOrientation.resetView(true);
				} else if (index == 1) {
					// Sagittal basis: the view's X runs along volume Y, its Y along volume Z, and
					// its normal along volume X. setVisible gives the MPR X view the same basis.
					Vector3d baseX = new Vector3d(0, 1, 0);
					Vector3d baseY = new Vector3d(0, 0, 1);
					Vector3d baseZ = new Vector3d(1, 0, 0);
					Vector3d center = new Vector3d(
							m_ImageController.getSizeX() / 2,
							m_ImageController.getSizeY() / 2,
							m_ImageController.getSizeZ() / 2);
					m_SliceModel.setPerspective(SliceModelReslice.SAGITTAL);
					m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center, true);
				} else if (index == 2) {
					// Coronal basis: the view's X runs along negative volume X, its Y along volume
					// Z, and its normal along volume Y. setVisible gives the MPR Y view the same
					// basis.
					Vector3d baseX = new Vector3d(-1, 0, 0);
					Vector3d baseY = new Vector3d(0, 0, 1);
					Vector3d baseZ = new Vector3d(0, 1, 0);
					Vector3d center = new Vector3d(
							m_ImageController.getSizeX() / 2,
							m_ImageController.getSizeY() / 2,
							m_ImageController.getSizeZ() / 2);
					m_SliceModel.setPerspective(SliceModelReslice.CORONAL);
					m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center, true);
				}
				// Runs for every index so the slice model redraws after the orientation change.
				m_SliceOrientation.cubeTurned(true);
			}
		});
		
		// Initial visibility matches the selected mode button: the MPR layout and the preset combo
		// are shown, while the orientation controls and the single layout are hidden.
		orientationLabel.setVisible(false);
		m_OrientationCombo.setVisible(false);
		comboPanelP.setVisible(true);
		slicePanel.setVisible(false);
		
		JPanel controlRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		controlRow.add(controlLeft);
		controlRow.add(Box.createHorizontalGlue());
		controlRow.add(controlRight);
		controlRow.setOpaque(false);
		container.add(controlRow);
		
		container.add(Box.createVerticalStrut(4));
		container.add(slicePanel);
		container.add(slicePanel2);
		container.add(Box.createVerticalStrut(4));
		JPanel p1 = createCheckBoxPanel();
		container.add(p1);
		basePanel.add(container);
		basePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 16, 8));
		m_OutermostPanel.add(basePanel);
		PanelFactory.setDockedLookAndFeel(basePanel);
		// Adds the local save button beside the inherited OK and Cancel buttons.
		JButton[] buttons = createSaveSlicesButton(basePanel);
		JPanel p = addCustomButtonsPanel(buttons);
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
		basePanel.setOpaque(false);
		// OK is relabelled as the send-to-storage action and sized to fit its label in bold, using
		// the same padding rule as the other buttons.
		Dimension dim = getPreferredButtonSize(ResImg3D.L_SEND_TO_STORAGE);
		m_ButtonOK.setText(ResImg3D.L_SEND_TO_STORAGE);
		m_ButtonOK.setMinimumSize(dim);
		m_ButtonOK.setPreferredSize(dim);
		dim = getPreferredButtonSize(RxText.L_CANCEL);
		m_ButtonCancel.setMinimumSize(dim);
		m_ButtonCancel.setPreferredSize(dim);
		pack();
		// After pack, the dialog is enlarged to the owner frame's full size and centred on it.
		setSize(m_DialogOwner.getWidth(), m_DialogOwner.getHeight());
		setLocationRelativeTo(m_DialogOwner);
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent event) {
				// no action
			}
		});
		UsageTrackingTools.register(m_ButtonOK, "ResImg3D.L_SEND_TO_STORAGE", ReslicerDlg.class.getSimpleName());
		UsageTrackingTools.register(m_ButtonCancel, "RxText.L_CANCEL", ReslicerDlg.class.getSimpleName());
		disableClose();
	}
	
	/**
	 * Finds the first preset whose name matches ignoring case and applies it. Each toggle is
	 * clicked only when its state differs from the preset flag, so its listener runs exactly once
	 * and brings the controllers along. Curves and their distance, width and thickness are
	 * restored only for views whose stored curve is non-null. Callers pass names taken from the
	 * combo, which is only filled when m_ReslicerPresets is non-null.
	 */
	private void selectPreset(String preset) {
		if (preset != null) {
			ReslicerPreset pri;
			for (int i = 0; i < m_ReslicerPresets.length; i++) {
				pri = m_ReslicerPresets[i];
				if (pri.name.equalsIgnoreCase(preset)) {
					// This condition is true exactly when the preset flag and the button state
					// differ. For example, sr true with the button unselected gives one click,
					// after which both are true.
					if ((pri.sr && !m_RefLineLengthButton.isSelected())
							||
							(!pri.sr && m_RefLineLengthButton.isSelected())) {
						m_RefLineLengthButton.doClick();
					}
					if ((pri.so && !m_OverlayButton.isSelected())
							||
							(!pri.so && m_OverlayButton.isSelected())) {
						m_OverlayButton.doClick();
					}
					if ((pri.mm && !m_ModeButton.isSelected())
							||
							(!pri.mm && m_ModeButton.isSelected())) {
						m_ModeButton.doClick();
					}
					if ((pri.is && !m_IncludeSource.isSelected())
							||
							(!pri.is && m_IncludeSource.isSelected())) {
						m_IncludeSource.doClick();
					}
					if ((pri.co && !m_ColorImageCB.isSelected())
							||
							(!pri.co && m_ColorImageCB.isSelected())) {
						m_ColorImageCB.doClick();
					}
					if ((pri.iX && !m_MPR_X_Include.isSelected())
							||
							(!pri.iX && m_MPR_X_Include.isSelected())) {
						m_MPR_X_Include.doClick();
					}
					if ((pri.iY && !m_MPR_Y_Include.isSelected())
							||
							(!pri.iY && m_MPR_Y_Include.isSelected())) {
						m_MPR_Y_Include.doClick();
					}
					if ((pri.iZ && !m_MPR_Z_Include.isSelected())
							||
							(!pri.iZ && m_MPR_Z_Include.isSelected())) {
						m_MPR_Z_Include.doClick();
					}
					// Note the argument order: adjustSections takes distance then width, while
					// adjustThickness is applied to the "RCC" view.
					if (pri.cP != null) {
						m_SliceModel.createNewPanoramicCurve(pri.cP);
						m_SliceModel.adjustSections(pri.di, pri.wi, false);
						m_SliceModel.adjustThickness(pri.th, false, "RCC");
					}
					if (pri.cX != null) {
						m_SliceModel_X.createNewPanoramicCurve(pri.cX);
						m_SliceModel_X.adjustSections(pri.dX, pri.wX, false);
						m_SliceModel_X.adjustThickness(pri.tX, false, "RCC");
					}
					if (pri.cY != null) {
						m_SliceModel_Y.createNewPanoramicCurve(pri.cY);
						m_SliceModel_Y.adjustSections(pri.dY, pri.wY, false);
						m_SliceModel_Y.adjustThickness(pri.tY, false, "RCC");
					}
					if (pri.cZ != null) {
						m_SliceModel_Z.createNewPanoramicCurve(pri.cZ);
						m_SliceModel_Z.adjustSections(pri.dZ, pri.wZ, false);
						m_SliceModel_Z.adjustThickness(pri.tZ, false, "RCC");
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Copies the reverse of what selectPreset applies. Toggle and include states come from the
	 * buttons, curves come from each controller under m_UIKey, and width, thickness and distance
	 * come from each controller's "RCC" view.
	 */
	private void fillPreset(ReslicerPreset pri) {
		pri.sr = m_RefLineLengthButton.isSelected();
		pri.so = m_OverlayButton.isSelected();
		pri.mm = m_ModeButton.isSelected();
		pri.is = m_IncludeSource.isSelected();
		pri.co = m_ColorImageCB.isSelected();
		pri.iX = m_MPR_X_Include.isSelected();
		pri.iY = m_MPR_Y_Include.isSelected();
		pri.iZ = m_MPR_Z_Include.isSelected();
		pri.cP = m_Controller.getPanoramicCtrlPoints(m_UIKey);
		pri.cX = m_Controller_X.getPanoramicCtrlPoints(m_UIKey);
		pri.cY = m_Controller_Y.getPanoramicCtrlPoints(m_UIKey);
		pri.cZ = m_Controller_Z.getPanoramicCtrlPoints(m_UIKey);
		pri.wi = m_Controller.getSectionWidth("RCC");
		pri.th = m_Controller.getThickness("RCC");
		pri.di = m_Controller.getDistance("RCC");
		pri.wX = m_Controller_X.getSectionWidth("RCC");
		pri.tX = m_Controller_X.getThickness("RCC");
		pri.dX = m_Controller_X.getDistance("RCC");
		pri.wY = m_Controller_Y.getSectionWidth("RCC");
		pri.tY = m_Controller_Y.getThickness("RCC");
		pri.dY = m_Controller_Y.getDistance("RCC");
		pri.wZ = m_Controller_Z.getSectionWidth("RCC");
		pri.tZ = m_Controller_Z.getThickness("RCC");
		pri.dZ = m_Controller_Z.getDistance("RCC");
	}
	
	/**
	 * Deletes the preset from storage by name, then rebuilds the array without it and removes the
	 * same combo index so the two stay aligned. For example, with presets [A, B, C], deleting
	 * index 1 leaves [A, C], and the first remaining preset is then selected and applied. When the
	 * last preset is deleted the combo ends up empty and nothing is applied.
	 */
	private void deletePresetAtIndex(int index) {
		ReslicerPresetSettings.deletePresetNamed(
				m_ReslicerPresets[index].name,
				m_ImageController.getBaseProxy(),
				m_Img3DModule.m_App.getCurrentUser().getPersonID());
		int newlen = m_ReslicerPresets.length - 1;
		ReslicerPreset[] newlist = new ReslicerPreset[newlen];
		int j = 0;
		for (int i = 0; i < m_ReslicerPresets.length; i++) {
			if (i != index) {
				newlist[j++] = m_ReslicerPresets[i];
			}
		}
		m_ReslicerPresets = newlist;
		m_PresetCombo.removeItemAt(index);
		if (m_PresetCombo.getItemCount() > 0) {
			m_PresetCombo.setSelectedIndex(0);
			selectPreset(m_ReslicerPresets[0].name);
		}
	}
	
	/**
	 * Builds the bottom row with the include-source and color check boxes. Include-source starts
	 * selected and color starts unselected, matching the grayscale path and the enabled OK button.
	 */
	private JPanel createCheckBoxPanel() {
		final JPanel checkBoxPanel = PanelFactory.createEmptyPanel(BoxLayout.LINE_AXIS);
		m_IncludeSource = new JCheckBox(ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE);
		m_ColorImageCB = new JCheckBox(ResImg3D.L_COLOR_IMAGE);
		
		AbstractAction action = new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Color mode switches all eight panels to color quick shots and disables OK;
				// turning it off reverses both.
				if (((JCheckBox) e.getSource()).isSelected()) {
					m_PanelAS.colorQuickShot(true);
					m_PanelSS.colorQuickShot(true);
					
					m_PanelAS_X.colorQuickShot(true);
					m_PanelSS_MPR_X.colorQuickShot(true);
					
					m_PanelAS_Y.colorQuickShot(true);
					m_PanelSS_MPR_Y.colorQuickShot(true);
					
					m_PanelAS_Z.colorQuickShot(true);
					m_PanelSS_MPR_Z.colorQuickShot(true);
					
					m_ButtonOK.setEnabled(false);
				} else {
					m_PanelAS.colorQuickShot(false);
					m_PanelSS.colorQuickShot(false);
					
					m_PanelAS_X.colorQuickShot(false);
					m_PanelSS_MPR_X.colorQuickShot(false);
					m_PanelAS_Y.colorQuickShot(false);
					m_PanelSS_MPR_Y.colorQuickShot(false);
					m_PanelAS_Z.colorQuickShot(false);
					m_PanelSS_MPR_Z.colorQuickShot(false);
					
					m_ButtonOK.setEnabled(true);
				}
			}
		};
		m_ColorImageCB.addActionListener(action);
		
		m_IncludeSource.setSelected(true);
		m_ColorImageCB.setSelected(false);
		UsageTrackingTools.register(m_IncludeSource, "ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE", ReslicerDlg.class.getSimpleName());
		UsageTrackingTools.register(m_ColorImageCB, "ResImg3D.L_COLOR_IMAGE", ReslicerDlg.class.getSimpleName());
		
		checkBoxPanel.add(m_IncludeSource);
		checkBoxPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		checkBoxPanel.add(m_ColorImageCB);
		
		return checkBoxPanel;
	}
	
	/**
	 * Measures the label text padded with three spaces on each side in bold, so the button is wide
	 * enough for a bold caption. For example, a short "Cancel" still gets six spaces of slack.
	 */
	private Dimension getPreferredButtonSize(String text) {
		JLabel sizer = new JLabel("   " + text + "   ");
		sizer.setFont(sizer.getFont().deriveFont(Font.BOLD));
		Dimension dim = sizer.getPreferredSize();
		return dim;
	}
	
	/**
	 * Returns a one-element array holding the local save button. Its action sets m_ReturnValue to
	 * 3 and starts onSave with the panel the progress monitor should be parented on.
	 */
	private JButton[] createSaveSlicesButton(final JPanel basePanel) {
		final JButton[] buttons = new JButton[1];
		Dimension dim = getPreferredButtonSize(ResImg3D.L_SAVE_SLICES_LOCALLY);
		Action actionSave = new AbstractAction(ResImg3D.L_SAVE_VIEW) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				m_ReturnValue = 3;
				onSave(basePanel);
			}
		};
		m_ButtonSave = new JButton(actionSave);
		m_ButtonSave.setText(ResImg3D.L_SAVE_SLICES_LOCALLY);
		m_ButtonSave.setMinimumSize(dim);
		m_ButtonSave.setPreferredSize(dim);
		UsageTrackingTools.register(m_ButtonSave, "ResImg3D.L_SAVE_SLICES_LOCALLY", ReslicerDlg.class.getSimpleName());
		buttons[0] = m_ButtonSave;
		return buttons;
	}
	
	
	/**
	 * Keeps the toggles in step when the controller changes mode itself. For id 6, switching off
	 * clears the draw button and switching on clears the edit button; for id 7 the roles are
	 * swapped. Every switch-off returns all four controllers to cube edit mode. setSelected is
	 * used so these changes do not re-enter the button listeners.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if (id == 6) {
			if (on == false) {
				if (m_DrawButton.isSelected()) {
					m_DrawButton.setSelected(on);
				}
				m_Controller.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_X.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_Y.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_Z.setCubeEditMode(m_UIKey, true, 0);
			} else {
				m_EditButton.setSelected(false);
			}
		} else if (id == 7) {
			if (on == false) {
				if (m_EditButton.isSelected()) {
					m_EditButton.setSelected(on);
				}
				m_Controller.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_X.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_Y.setCubeEditMode(m_UIKey, true, 0);
				m_Controller_Z.setCubeEditMode(m_UIKey, true, 0);
			} else {
				m_DrawButton.setSelected(false);
			}
		}
	}
	
	/**
	 * Resets the whole dialog to defaults on every call, whether en is true or false. It resets
	 * data and views, recreates the default lines, reorients the MPR views, fixes a 1x1 grid,
	 * re-enters drawing mode, then restores the stored layout (setting 3117) and preset index
	 * (setting 3118).
	 */
	public void setVisible(boolean en) {
		super.setVisible(en);
		
		m_Controller.resetData("RCC");
		m_Controller_X.resetData("RCC");
		m_Controller_Y.resetData("RCC");
		m_Controller_Z.resetData("RCC");
		
		// Puts the single-layout view back to its reset orientation before the default lines are
		// drawn on it.
		m_SliceOrientation.resetView(true);
		m_SliceOrientation.cubeTurned(true);
	
		createDefaultLine();
		
		// MPR views: X sagittal, Y coronal, Z axial
		m_SliceModel_X.setPerspective(SliceModelReslice.SAGITTAL);
		m_SliceModel_Y.setPerspective(SliceModelReslice.CORONAL);
		m_SliceModel_Z.setPerspective(SliceModelReslice.AXIAL);
		// Each MPR view is reset first; X and Y are then given explicit sagittal and coronal
		// bases, while Z keeps the reset view.
		m_SliceOrientation_X.resetView(true);
		m_SliceOrientation_X.cubeTurned(true);
		m_SliceOrientation_Y.resetView(true);
		m_SliceOrientation_Y.cubeTurned(true);
		m_SliceOrientation_Z.resetView(true);
		m_SliceOrientation_Z.cubeTurned(true);
		
		Vector3d baseX = new Vector3d(0, 1, 0);
		Vector3d baseY = new Vector3d(0, 0, 1);
		Vector3d baseZ = new Vector3d(1, 0, 0);
		Vector3d center = new Vector3d(
				m_ImageController.getSizeX() / 2,
				m_ImageController.getSizeY() / 2,
				m_ImageController.getSizeZ() / 2);
		
		// The same sagittal basis as orientation combo index 1, centred on the volume centre.
		m_SliceOrientation_X.setOrientation(baseX, baseY, baseZ, center, true);
		
		baseX = new Vector3d(-1, 0, 0);
		baseY = new Vector3d(0, 0, 1);
		baseZ = new Vector3d(0, 1, 0);
		// The same coronal basis as orientation combo index 2.
		m_SliceOrientation_Y.setOrientation(baseX, baseY, baseZ, center, true);
				
		m_Controller.allowToolPopup("RCC", false);
		m_Controller_X.allowToolPopup("RCC", false);
		m_Controller_Y.allowToolPopup("RCC", false);
		m_Controller_Z.allowToolPopup("RCC", false);
		
		// A 1x1 grid means each sectional view shows one section at a time, which the full-range
		// printing in getBufferedImages steps through.
		m_PanelSS.setGridSize(1, 1, true);
		m_PanelSS.freezeScroll();
		m_Controller.gridSizeChanged(1, 1, 0, false, "RCC");
		
		m_Controller_X.gridSizeChanged(1, 1, 0, false, "RCC");
		m_Controller_Y.gridSizeChanged(1, 1, 0, false, "RCC");
		m_Controller_Z.gridSizeChanged(1, 1, 0, false, "RCC");
		
		// Selecting index 0 fires the orientation listener only if the index actually changes; the
		// axial reset above already covers the case where it does not.
		m_OrientationCombo.setSelectedIndex(0);
		m_Controller.setCubeEditMode(m_UIKey, true, 0);
		m_Controller.setGenerationState(m_UIKey, true);
		
		m_Controller_X.setCubeEditMode(m_UIKey, true, 0);
		m_Controller_X.setGenerationState(m_UIKey, true);
		
		m_Controller_Y.setCubeEditMode(m_UIKey, true, 0);
		m_Controller_Y.setGenerationState(m_UIKey, true);
		
		m_Controller_Z.setCubeEditMode(m_UIKey, true, 0);
		m_Controller_Z.setGenerationState(m_UIKey, true);
		
		// The draw button is set directly (no listener) while drawing mode is switched on
		// explicitly on every controller.
		m_DrawButton.setSelected(true);
		m_Controller.setPanoramicDrawingMode(m_UIKey, true);
		
		m_Controller_X.setPanoramicDrawingMode(m_UIKey, true);
		m_Controller_Y.setPanoramicDrawingMode(m_UIKey, true);
		m_Controller_Z.setPanoramicDrawingMode(m_UIKey, true);
		
		// The default section width is the full volume height in millimetres. For example, 300
		// slices at 0.2 mm give 60 mm.
		m_SliceModel.setDefaultSectionWidth(m_ImageController.getSizeZ() * m_ImageController.getPixelSizeMM());
		m_SliceModel_X.setDefaultSectionWidth(m_ImageController.getSizeZ() * m_ImageController.getPixelSizeMM());
		m_SliceModel_Y.setDefaultSectionWidth(m_ImageController.getSizeZ() * m_ImageController.getPixelSizeMM());
		m_SliceModel_Z.setDefaultSectionWidth(m_ImageController.getSizeZ() * m_ImageController.getPixelSizeMM());
		
		// Width and distance are read from the main controller and applied to all four, so every
		// view starts with the same section settings.
		double wid = m_Controller.getSectionWidth("RCC");
		double dist = m_Controller.getDistance("RCC");
		m_Controller.adjustSectionWidth("RCC", wid, false);
		m_Controller.adjustDistance(dist, false, "RCC");
		
		m_Controller_X.adjustSectionWidth("RCC", wid, false);
		m_Controller_X.adjustDistance(dist, false, "RCC");
		
		m_Controller_Y.adjustSectionWidth("RCC", wid, false);
		m_Controller_Y.adjustDistance(dist, false, "RCC");
		
		m_Controller_Z.adjustSectionWidth("RCC", wid, false);
		m_Controller_Z.adjustDistance(dist, false, "RCC");
		
		// Moves the MPR Y source view ("RCO") to the middle slice, e.g. slice 150 of 300.
		m_Controller_Y.sliceChange("RCO", m_ImageController.getSizeZ() / 2, false);
		
		boolean isMedical = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL);
		// Reads setting 3117, defaulting to 1 when the medical property is set and 0 otherwise.
		// The button is first set to the opposite state and then doClick toggles it and runs the
		// layout listener. So a value of 1 ends in the MPR layout and any other value ends in the
		// single layout, matching what storeDefaultModes writes.
		int v = CLocalSettings.getIntVal(3117, isMedical ? 1 : 0);
		if (v == 1) {
			m_ModeButton.setSelected(false);
		} else {
			m_ModeButton.setSelected(true);
		}
		m_ModeButton.doClick();
		// Setting 3118 is the stored preset index, -1 when absent. Out-of-range values, including
		// the -1 written when the combo was empty, are ignored; a valid index fires the preset
		// listener.
		v = CLocalSettings.getIntVal(3118, -1);
		if (v >= 0 && v < m_PresetCombo.getItemCount()) {
			m_PresetCombo.setSelectedIndex(v);
		}
		// In the MPR layout the dialog starts in curve edit mode: draw is cleared without its
		// listener and edit is clicked with it.
		if (m_ModeButton.isSelected()) {
			m_DrawButton.setSelected(false);
			m_EditButton.doClick();
		}
	}
	
	
	// *********************************************************************************************
	// DEFAULT LINE
	// *********************************************************************************************
	private void createDefaultLine() {
		// Creates a straight two-point curve on every view so sections exist before the user
		// draws. The single, X and Z views get a horizontal line at half the Y size spanning the
		// full width, e.g. (0,200) to (399,200) for a 400-wide volume. The Y view gets a vertical
		// line at half the X size running down the Z range, e.g. (200,0) to (200,299) for 300
		// slices. Each view uses a 2.0 distance, a full-height width and a 2.0 thickness.
		LinkedList<Point> ctrlPnts = new LinkedList<Point>();
		// horizontal line through the middle of the volume
		ctrlPnts.add(new Point(0, m_ImageController.getSizeY() / 2));
		ctrlPnts.add(new Point(m_ImageController.getSizeX() - 1, m_ImageController.getSizeY() / 2));
		m_SliceModel.createNewPanoramicCurve(ctrlPnts);
		m_SliceModel.adjustSections(2.0, m_ImageController.getPixelSizeMM() * m_ImageController.getSizeZ(), false);
		m_SliceModel.adjustThickness(2.0, false, "RCC");
		
		m_SliceModel_X.createNewPanoramicCurve(ctrlPnts);
		m_SliceModel_X.adjustSections(2.0, m_ImageController.getPixelSizeMM() * m_ImageController.getSizeZ(), false);
		m_SliceModel_X.adjustThickness(2.0, false, "RCC");
		
		m_SliceModel_Z.createNewPanoramicCurve(ctrlPnts);
		m_SliceModel_Z.adjustSections(2.0, m_ImageController.getPixelSizeMM() * m_ImageController.getSizeZ(), false);
		m_SliceModel_Z.adjustThickness(2.0, false, "RCC");
		
		ctrlPnts = new LinkedList<Point>();
		// vertical line through the middle of the volume
		ctrlPnts.add(new Point(m_ImageController.getSizeX() / 2, 0));
		ctrlPnts.add(new Point(m_ImageController.getSizeX() / 2, m_ImageController.getSizeZ() - 1));
		m_SliceModel_Y.createNewPanoramicCurve(ctrlPnts);
		m_SliceModel_Y.adjustSections(2.0, m_ImageController.getPixelSizeMM() * m_ImageController.getSizeZ(), false);
		m_SliceModel_Y.adjustThickness(2.0, false, "RCC");
		
		// Every view labels every fifth section, numbers sections in order and starts with zoom
		// mode off.
		m_Controller.showEvery5th(m_UIKey, true);
		m_Controller.showOrdinalSectionLabels(m_UIKey, true);
		m_Controller.setZoomMode(m_UIKey, false);
		
		m_Controller_X.showEvery5th(m_UIKey, true);
		m_Controller_X.showOrdinalSectionLabels(m_UIKey, true);
		m_Controller_X.setZoomMode(m_UIKey, false);
		
		m_Controller_Y.showEvery5th(m_UIKey, true);
		m_Controller_Y.showOrdinalSectionLabels(m_UIKey, true);
		m_Controller_Y.setZoomMode(m_UIKey, false);
		
		m_Controller_Z.showEvery5th(m_UIKey, true);
		m_Controller_Z.showOrdinalSectionLabels(m_UIKey, true);
		m_Controller_Z.setZoomMode(m_UIKey, false);
	}
	
	
	/**
	 * Runs the local save on a new thread. It builds images with savingSlices true, decodes each
	 * group with its own panel info and hands everything to process2DImage under a progress
	 * monitor. When no image survives, for example when no MPR group is included or decoding
	 * failed, the thread returns and the dialog stays open. Otherwise it closes the dialog,
	 * refreshes the file list and stores the default modes.
	 */
	protected void onSave(final JPanel basePanel) {
		Thread process2DImages = new Thread(new Runnable() {
			public void run() {
				boolean colorImage = m_ColorImageCB.isSelected();
				BufferedImage[][] images = getBufferedImages(true);
				LinkedList<CDecodedImage> cdimages;
				
				LinkedList<CDecodedImage> cdimages2 = new LinkedList<>();
				
				int count = 0;
				for (BufferedImage[] ims : images) {
					// getDecodedImages reads m_PanelInfo, so the entry for this group must be
					// copied in before each call.
					m_PanelInfo = m_PanelInfos[count];
					cdimages = getDecodedImages(ims, true);
					if (cdimages != null) {
						cdimages2.addAll(cdimages);
					}
					count++;
				}
				
				if (cdimages2.size() == 0) {
					return;
				}
				
				// The monitor's maximum is the image count, and it pops up immediately because
				// both delays are 0.
				ProgressMonitor pm = new ProgressMonitor(basePanel, null, "", 0, cdimages2.size());
				pm.setMillisToDecideToPopup(0);
				pm.setMillisToPopup(0);
				pm.setProgress(1);
				// The monitor's Cancel button is removed, since the processing call offers no way
				// to stop midway.
				hideCancelButton(pm);
				ReslicerDlg.this.m_Img3DModule.process2DImage(cdimages2, colorImage, pm,
						true,
						false,
						true,
						true,
						false,
						true);
				m_Source.setSelected(false);
				m_PanelSS.m_Dialog.setVisible(false);
				// A failure to refresh the file list is only logged; defaults are still stored and
				// the dialog still closes.
				try {
					IFiles files = (IFiles)m_Img3DModule.m_App.getServiceProvider(IFiles.class);
					files.updateImageList();
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				storeDefaultModes();
				dispose();
			}
		});
		process2DImages.start();
	}
	
	/**
	 * Builds grayscale images (savingSlices false always takes the 12-bit path) and opens the
	 * storage dialog for them. The dialog closes and defaults are stored even when storeImages
	 * returns early.
	 */
	protected void onOK() {
		BufferedImage[][] images = getBufferedImages(false);
		storeImages(images);
		m_Source.setSelected(false);
		storeDefaultModes();
		dispose();
	}
	
	/**
	 * Writes the layout mode (1 for MPR) and the preset index per device. setVisible reads them
	 * back, and any database error is only logged.
	 */
	private void storeDefaultModes() {
		try {
			DbTools.updateSettingN(m_Img3DModule.m_BaseProxy, m_Img3DModule.m_ClientWorkstation.getDeviceID(),
					3117, m_ModeButton.isSelected() ? 1 : 0);
			DbTools.updateSettingN(m_Img3DModule.m_BaseProxy, m_Img3DModule.m_ClientWorkstation.getDeviceID(),
					3118, m_PresetCombo.getSelectedIndex());
		} catch (Exception e) {
			RxLogWriter.LOG.error("Error storing defaults", e);
		}
	}
	
	/**
	 * Produces one image group per included view. The MPR layout yields up to three groups in X,
	 * Y, Z order, and the single layout always yields one. m_PanelInfo is copied right after each
	 * call because the next call overwrites it. For example, with X and Z included, count is 2, so
	 * images[0] is X and images[1] is Z, with m_PanelInfos aligned to them. With nothing included,
	 * both arrays are empty.
	 */
	private BufferedImage[][] getBufferedImages(boolean savingSlices) {
		if (m_ModeButton.isSelected()) {
			int count = 0;
			BufferedImage[] images1 = null;
			Object[][] infos1 = null;
			BufferedImage[] images2 = null;
			Object[][] infos2 = null;
			BufferedImage[] images3 = null;
			Object[][] infos3 = null;
			if (m_MPR_X_Include.isSelected()) {
				images1 = getBufferedImages(
						savingSlices,
						m_Controller_X,
						m_PanelSS_MPR_X,
						m_PanelAS_X);
				infos1 = m_PanelInfo;
				count++;
			}
			if (m_MPR_Y_Include.isSelected()) {
				images2 = getBufferedImages(
						savingSlices,
						m_Controller_Y,
						m_PanelSS_MPR_Y,
						m_PanelAS_Y);
				infos2 = m_PanelInfo;
				count++;
			}
			if (m_MPR_Z_Include.isSelected()) {
				images3 = getBufferedImages(
						savingSlices,
						m_Controller_Z,
						m_PanelSS_MPR_Z,
						m_PanelAS_Z);
				infos3 = m_PanelInfo;
				count++;
			}
			BufferedImage[][] images = new BufferedImage[count][];
			m_PanelInfos = new Object[count][][];
			count = 0;
			if (images1 != null) {
				images[count] = images1;
				m_PanelInfos[count] = infos1;
				count++;
			}
			if (images2 != null) {
				images[count] = images2;
				m_PanelInfos[count] = infos2;
				count++;
			}
			if (images3 != null) {
				images[count] = images3;
				m_PanelInfos[count] = infos3;
				count++;
			}
			return images;
		} else {
			BufferedImage[] images = getBufferedImages(
					savingSlices,
					m_Controller,
					m_PanelSS,
					m_PanelAS);
			m_PanelInfos = new Object[1][][];
			m_PanelInfos[0] = m_PanelInfo;
			return new BufferedImage[][] {images};
		}
	}
	
	/**
	 * Prints one image per section across the controller's data range, stepping by the section
	 * distance. The grid is anchored on the current slice so that slice lands on a step. For
	 * example, pixel size 0.25, current slice 101 and distance 2 give focuspos 25.25 and zeropos
	 * 1.25; a data range of 400 gives maxpos 100, so images are printed at 1.25, 3.25 ... 99.25,
	 * which is 50 images in 51 slots. Unused slots stay null and later steps skip them. The slice
	 * position, section display and generation state are restored at the end.
	 */
	private BufferedImage[] getBufferedImages(
			boolean savingSlices,
			ActionController controller,
			SectionalScrollPanelReslice panelSS,
			AxialScrollPanelReslice panelAS
	) {
		// Color output only when saving locally with the color box checked; every other case uses
		// the short (grayscale) path.
		boolean colorImage = m_ColorImageCB.isSelected() && savingSlices;
		boolean shortImage = (!m_ColorImageCB.isSelected() && savingSlices) || !savingSlices;
		double wid = controller.getSectionWidth("RCC");
		double dist = controller.getDistance("RCC");
		// Drawing mode is ended before printing, with width and distance written back as in the
		// draw button listener.
		if (m_DrawButton.isSelected()) {
			controller.setPanoramicDrawingMode(m_UIKey, false);
			controller.adjustSectionWidth("RCC", wid, false);
			controller.adjustDistance(dist, false, "RCC");
		}
		controller.showPanoramicContour(m_UIKey, false);
		IPrintablePanel panel = panelSS.getFocusPanel();
		BufferedImage[] images;
		int startpos = 0;
		int index = 0;
		double pixelSize = controller.getPixelSize("RCC");
		double oldpos = controller.getCurrentSlice("RCC");
		final double focuspos = oldpos * pixelSize;
		double maxpos =	pixelSize * controller.getDataRange("RCC");
		// Distance is read again after drawing mode ends, since the loop steps by this value.
		dist = controller.getDistance("RCC");
		int maxsteps = (int) (maxpos / dist);
		int focusstep = (int)(focuspos / dist);
		// zeropos is the lowest non-negative position on the distance grid through the focus, e.g.
		// 25.25 - 12 x 2 = 1.25.
		double zeropos = focuspos - focusstep * dist;
		if (zeropos < 0) {
			zeropos = zeropos + dist;
		}
		double curpos = zeropos + dist * startpos;
		if (curpos < 0) {
			curpos = 0;
		}
		boolean scaleOption = false;
		boolean wysiwygOption = false;
		boolean scaleWithVoxelSize = false;
		double mmUnit = 1.0 / pixelSize;
		if (scaleOption) {
			mmUnit = 2.0 / pixelSize;
		}
		RxLogWriter.LOG.debug("ReslicerDlg:getShortImage:zeropos:" + (float )(zeropos) + ":curpos:" + (float )(curpos) + ":maxpos:" + (float )(maxpos) + ":focuspos:" + (float )(focuspos));
		// The focus panel is rendered once only to learn the image size used for every section
		// image.
		BufferedImage dummy = panel.getImage(wysiwygOption);
		int width = dummy.getWidth();
		int height = dummy.getHeight();
		// maxsteps + 1 slots cover every grid position below maxpos when zeropos is less than one
		// distance; include-source adds one more slot.
		int imagearraysize = maxsteps + 1;
		if (m_IncludeSource.isSelected()) {
			imagearraysize++;
		}
		images = new BufferedImage[imagearraysize];
		m_PanelInfo = new Object[imagearraysize][];
		// Generation is paused and full-range printing enabled while stepping through sections;
		// both are reversed after the loop.
		controller.setGenerationState(m_UIKey, false);
		controller.setFullRangePrint(m_UIKey, true);
		do {
			m_PanelInfo[index] = new Object[7];
			SliceModelReslice sc = (SliceModelReslice)controller.getSliceController(panelSS.getModuleKey());
			int snapshotType = 0;
			// Snapshot type for a section image: 2 for an axial perspective, 1 for sagittal, 3 for
			// coronal, and 0 otherwise.
			if (sc.getPerspective() == SliceModelReslice.AXIAL) {
				snapshotType = 2;
			}
			if (sc.getPerspective() == SliceModelReslice.SAGITTAL) {
				snapshotType = 1;
			}
			if (sc.getPerspective() == SliceModelReslice.CORONAL) {
				snapshotType = 3;
			}
			// panel info: snapshot type, distance, thickness
			m_PanelInfo[index][0] = new Integer(snapshotType);
			m_PanelInfo[index][1] = new Double(controller.getDistance("RCC"));
			m_PanelInfo[index][2] = new Double(panel.getThickness());
			
			images[index] = createBufferedImage(colorImage, width, height);
			Graphics2D graph = images[index].createGraphics();
			
			// The do-while always runs once, so when zeropos already reaches maxpos one blank
			// image is left in the first slot.
			if (curpos < maxpos) {
				controller.sliceChange("RCC", curpos / pixelSize, false);
				// The print position is 1-based, e.g. the first image is printed as position 1.
				panel.setFullRangePrintPosition(startpos + index + 1);
				ViewSaveDlg.paintPanelImage(panel, shortImage, colorImage, 0, 0, 1.0, mmUnit, graph, scaleOption, wysiwygOption, false,
						pixelSize, null, m_PanelInfo[index], scaleWithVoxelSize);
				panel.paintOrientationLabels(graph, width, height);
				RxLogWriter.LOG.debug("ReslicerDlg:onOK:generated image for:" + (curpos) + ":"+ (startpos + index + 1));
			}
			graph.dispose();
			curpos += dist;
			index++;
		} while (curpos < maxpos);
		
		// The source snapshot goes into the slot right after the last section image. A 16-bit grab
		// of the first visible source panel gives its size, and then the panel is repainted into a
		// fresh image with contour, overlay and cursors.
		if (m_IncludeSource.isSelected()) {
			controller.showPanoramicContour(m_UIKey, true);
			controller.showOverlay(m_UIKey, true);
			images[index] = panelAS.getVisiblePanels()[0].getImage16(wysiwygOption);
			width = images[index].getWidth();
			height = images[index].getHeight();
			m_PanelInfo[index] = new Object[7];
			SliceModelReslice sc = (SliceModelReslice) controller.getSliceController("RCA");
			int snapshotType = 0;
			// For the source image the perspective maps to snapshot type 3 for axial, 2 for
			// sagittal and 1 for coronal, using the "RCA" slice controller's perspective.
			if (sc.getPerspective() == SliceModelReslice.AXIAL) {
				snapshotType = 3;
			}
			if (sc.getPerspective() == SliceModelReslice.SAGITTAL) {
				snapshotType = 2;
			}
			if (sc.getPerspective() == SliceModelReslice.CORONAL) {
				snapshotType = 1;
			}
			m_PanelInfo[index][0] = new Integer(snapshotType);
			m_PanelInfo[index][1] = new Double(controller.getDistance("RCA"));
			// The thickness still comes from the sectional focus panel, because panel is switched
			// to the source panel only afterwards.
			m_PanelInfo[index][2] = new Double(panel.getThickness());
			BufferedImage t = createBufferedImage(colorImage, width, height);
			Graphics2D graph = t.createGraphics();
			panel = panelAS.getVisiblePanels()[0];
			ViewSaveDlg.paintPanelImage(panel, shortImage, colorImage, 0, 0, 1.0, mmUnit, graph, scaleOption, wysiwygOption, false,
					pixelSize, null, m_PanelInfo[index], scaleWithVoxelSize);
			panel.paintOrientationLabels(graph, width, height);
			controller.setFullRangePrint(m_UIKey, false);
			controller.showSections(m_UIKey, false);
			panel.paintCursors(graph, SlicePanel.m_PrintScale, 0, 0, true, colorImage, null);
			graph.dispose();
			images[index] = t;
		}
		controller.showSections(m_UIKey, true);
		controller.setFullRangePrint(m_UIKey, false);
		// The slice is restored through an int cast, so a fractional position such as 100.7 comes
		// back as 100.
		controller.sliceChange("RCC", (int)oldpos, false);
		controller.setGenerationState(m_UIKey, true);
		return images;
	}
	
	/**
	 * Color images are 24-bit RGB; all others use ImageTools' 12-bit grayscale image.
	 */
	private BufferedImage createBufferedImage(boolean colorImage, int width, int height) {
		BufferedImage t;
		if (colorImage) {
			t = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else {
			t = ImageTools.createGrayscaleImage(width, height, 12);
		}
		return t;
	}
	
	/**
	 * Asks the imaging services for a storage AE, decodes every group with its own panel info and
	 * opens the DICOM storage dialog with all images and no preset study. It returns without
	 * storing when no AE is chosen or no image survives decoding.
	 */
	protected void storeImages(BufferedImage[][] images) {
		IImagingServices imagingServices = m_Img3DModule.getImagingServices();
		CDicomAe storageAE = imagingServices.getStorageAE(this);
		if (storageAE == null) {
			return;
		}
		
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_Img3DModule.m_ClientWorkstation.getDeviceID());
		LinkedList<CDecodedImage> cdimages = new LinkedList<>();
		int count = 0;
		for (BufferedImage[] ims : images) {
			m_PanelInfo = m_PanelInfos[count];
			LinkedList<CDecodedImage> cds = getDecodedImages(ims, true);
			if (cds != null) {
				// When the AE's integer attribute 9 is positive, each decoded image also carries a
				// TransferImage of the raw BufferedImage, paired by position in the group.
				if (storageAE.getIntAttrib(9) > 0) {
					int i = 0;
					for (CDecodedImage cdimage : cds) {
						cdimage.getCImage().setTransferImage(new TransferImage(ims[i]));
						i++;
					}
				}
				cdimages.addAll(cds);
			}
			count++;
		}
		
		if (cdimages.size() == 0) {
			return;
		}
		CStudy cstudy = null;
		RxLogWriter.LOG.debug("ReslicerDlg:storeImages:DicomStorage3DDlg called with images:" + cdimages.size());
		DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(
				m_Img3DModule.m_App,
				m_Img3DModule.m_VoxelCubeUI,
				m_Img3DModule.m_BaseProxy, m_Img3DModule.m_ImagingProxy,
				m_Img3DModule.m_CPatient,
				m_Img3DModule.getVolumeImagingServices().getCUser(),
				storageAE,
				clientAeTitle,
				cdimages,
				cstudy);
		dicomStorageDlg.setVisible(true);
	}
	
	
	/**
	 * Encodes each non-null image as PNG, decodes it back into a CDecodedImage and stamps it with
	 * metadata from the volume image: orientation info, a new instance UID, the source instance,
	 * worklist and workstation info and, for grayscale, window and level. A study UID is created
	 * on the volume image when it has none. One series UID is generated per call, so each group
	 * becomes its own series. Any encode or decode failure shows an error and returns null for the
	 * whole group, which callers skip.
	 */
	private LinkedList<CDecodedImage> getDecodedImages(BufferedImage[] images, boolean saveToDb) {
		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		boolean colorImage = m_ColorImageCB.isSelected() && saveToDb;
		CDecodedImage cdimage;
		CImage cimage;
		// Attribute 4 of the volume image is treated as the study instance UID. When it is empty,
		// worklist info is tried first, then a new UID is generated and written back to the volume
		// image, so later groups reuse it.
		String studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);
		if (studyInstanceUID == null || studyInstanceUID.length() == 0) {
			if (m_Img3DModule.m_WorklistEntry != null) {
				PMDcmTools.addWorklistInfo(m_ImageController.getCImage(), m_Img3DModule.m_WorklistEntry);
				studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);
			}
			PMDcmTools.addWorkstationInfo(m_ImageController.getCImage());
			if (studyInstanceUID == null || studyInstanceUID.length() == 0) {
				studyInstanceUID = DicomTools.generateUID(0);
				m_ImageController.getCImage().replaceAttribute(4, studyInstanceUID);
			}
		}
		
		ImageInfo seriesInfo = new ImageInfo(m_ImageController.getCImage().getImageInfo());
		seriesInfo.setImageDate(RxTimeTools.getDateInt());
		seriesInfo.setImageTime(RxTimeTools.getTimeInt());
		String seriesInstanceUID = DicomTools.generateUID(seriesInfo.getImageID());
		
		// Null slots are the unused tail of the section array, and they are skipped here.
		for (int i = 0; i < images.length; i++) {
			if (images[i] == null) { continue; }
			byte[] arrImage = null;
			ImageInfo imageInfo = null;
			try {
				CImage cimageVolume = m_ImageController.getCImage();
				imageInfo = new ImageInfo(cimageVolume.getImageInfo());
				imageInfo.setImageType(5);
				imageInfo.setImageSubType(2);
				imageInfo.setImageFormat("png");
				imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPersonID());
				imageInfo.setUpdatedBy(m_Img3DModule.getVolumeImagingServices().getCUser().getPersonID());
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				// Only when not saving to the database does each image get a 1-based ID, e.g. 1,
				// 2, 3; both callers pass true.
				if (!saveToDb) {
					imageInfo.setImageID(i + 1);
				}
				arrImage = ImageTools.getImageAsByteArr(images[i], "png");
				int bitDepth = ImageTools.getBitDepth(images[i]);
				imageInfo.setBitDepth(bitDepth);
			} catch(Throwable e) {
				String msg = ResImg3D.MSG_IMAGE_ENCODING_FAILED + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER, JOptionPane.ERROR_MESSAGE);
				return null;
			}
			cdimage = new CDecodedImage(imageInfo, arrImage);
			try {
				cdimage.decode();
			} catch(Exception e) {
				String msg = ResImg3D.MSG_IMAGE_DECODING_FAILED + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER, JOptionPane.ERROR_MESSAGE);
				return null;
			}
			cimage = cdimage.getCImage();
			// Panel info is matched by the image's array index; a missing row is logged and the
			// image keeps no orientation info.
			if (m_PanelInfo != null && m_PanelInfo.length > i) {
				ViewSaveDlg.storeOrientationInfoToImage(cimage, m_PanelInfo[i]);
			} else {
				RxLogWriter.LOG.debug("ReslicerDlg:getDecodedImages:no panel info received:" + m_PanelInfo);
			}
			cdimage.getCImage().replaceAttribute(3, DicomTools.generateImageInstanceUID(cdimage.getCImage()));
			cimage.replaceAttribute(102, 3);
			cimage.replaceAttribute(103, 0);
			cimage.replaceAttribute(103, 0.0);

			if (saveToDb) {
				copyImageParamsAndAttribs(m_ImageController.getCImage(), cimage);
			}
			// Position and series attributes (193, 194) are set only for database saves of groups
			// with more than one real image.
			if (saveToDb && getNonNullImageListSize(images) > 1) {
				cimage.replaceAttribute(193, i);
				cimage.replaceAttribute(194, seriesInstanceUID);
			}
			// Attribute 190, defaulting to -1 when absent, is turned into a snapshot-type string
			// stored as attribute 186.
			Integer snapshotType = cdimage.getCImage().getIntAttrib(190, -1);
			if (snapshotType > -1) {
				cdimage.getCImage().replaceAttribute(186,
						ImgPrintEditor.snapshotTypeToString(snapshotType));
			}
			PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
			PMDcmTools.addWorkstationInfo(cimage);

			// Attribute 16 gets the series UID for every index below the non-null count minus one.
			// For example, with three images at indexes 0 to 2, only images 0 and 1 get it.
			if (i < getNonNullImageListSize(images) - 1) {
				cimage.replaceAttribute(16, seriesInstanceUID);
			}
			
			cimage.replaceAttribute(187, m_ImageController.getCImage().getStringAttrib(3));

			// The grayscale window centre is the cube level offset by -1000 and clamped to at
			// least -1000, with the width clamped to at least 1. For example, level 1400 gives
			// centre 400. The values are written as attributes only when not saving to the
			// database.
			if (!colorImage) {
				cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() +
						Integer.parseInt("-1000");
				cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
				
				if (cdimage.m_WindowCenter < -1000) { cdimage.m_WindowCenter = -1000; }
				if (cdimage.m_WindowWidth < 1) { cdimage.m_WindowWidth = 1; }
				if (!saveToDb) {
					cimage.replaceAttribute(181, cdimage.m_WindowCenter);
					cimage.replaceAttribute(180, cdimage.m_WindowWidth);
				}
				CImageOp cimageOp = new CImageOp(2);
				cimageOp.setGamma(m_ImageController.getGammaValue());
				int level = m_ImageController.getLevelValue();
				int window = m_ImageController.getWindowValue();
				// The display range is level plus or minus half the window, clamped to 1..4095.
				// For example, level 100 and window 400 give -100..300, which becomes 1..300.
				int minval = level - window / 2;
				int maxval = level + window / 2;
				if (minval < 1) { minval = 1; }
				if (maxval > 4095) { maxval = 4095; }
				cimageOp.setMinVal(minval);
				cimageOp.setMaxVal(maxval);
				cimage.addImageOp(cimageOp);
			}
			
			cdimages.add(cdimage);
		}
		return cdimages;
	}
	
	/**
	 * Counts the real images in a group, since the section array usually ends in null slots.
	 */
	private int getNonNullImageListSize(BufferedImage[] images) {
		int count = 0;
		for (BufferedImage image : images) {
			if (image != null) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Makes a saved slice inherit the volume image's metadata. Attribute 8 gets the volume's image
	 * ID, a clone of the parameter list is set, and every attribute is copied except types 1, 3,
	 * 4, 7 and 101, which keeps the slice's own UIDs. Thickness (191) and distance (192) always
	 * come from m_Controller's "RCC" view. Any exception is logged and the image keeps whatever
	 * was copied before it.
	 */
	private void copyImageParamsAndAttribs(CImage originalImage, CImage image) {
		try {
			LinkedList<ImageParam> originalParams = m_ImageController.getCImage().getImageParams();
			LinkedList<ImageAttrib> originalAttributes = originalImage.getAttributes();

			// copies the attributes of the original 3D image except the excluded ones
			int[] excluded = new int[] {1, 3, 4, 7, 101};

			image.replaceAttribute(8, originalImage.getImageInfo().getImageID());

			image.setImageParams((LinkedList<ImageParam>) originalParams.clone());
			for (ImageAttrib attrib : originalAttributes) {
				boolean updateAttr = true;
				for (int i = 0; i < excluded.length; i++) {
					if (excluded[i] == attrib.getAttribType()) {
						updateAttr = false;
						break;
					}
				}
				if (updateAttr) {
					// Each copied attribute is written three times, once per value type, so
					// whichever of double, int and string the original holds reaches the copy.
					image.replaceAttribute(attrib.getAttribType(), attrib.getDoubleValue());
					image.replaceAttribute(attrib.getAttribType(), attrib.getIntValue());
					image.replaceAttribute(attrib.getAttribType(), attrib.getStringValue());
				}
			}

			double thickness = m_Controller.getThickness("RCC");
			ImageAttrib attrib;
			attrib = new ImageAttrib();
			attrib.setAttribType(191);
			attrib.setDoubleValue(thickness);
			image.replaceAttribute(attrib);

			double distance = m_Controller.getDistance("RCC");
			attrib = new ImageAttrib();
			attrib.setAttribType(192);
			attrib.setDoubleValue(distance);
			image.replaceAttribute(attrib);

		} catch (Exception e) {
			RxLogWriter.LOG.info("Failed to copy image parameters");
		}
	}
	
	protected int getHelpCode() { return 0; }
	
	/**
	 * Stops generation on all controllers and closes without storing the default modes, so the
	 * next opening restores the last saved layout and preset rather than this session's.
	 */
	protected void onCancel() {
		m_Controller.setGenerationState(m_UIKey, false);
		m_Controller_X.setGenerationState(m_UIKey, false);
		m_Controller_Y.setGenerationState(m_UIKey, false);
		m_Controller_Z.setGenerationState(m_UIKey, false);
		m_Source.setSelected(false);
		dispose();
	}
	
	/**
	 * Shows the divider dialog with the sectional focus panel's full-size image and m_Controller's
	 * current range. On return value 0 the new range of m_Controller is copied to the three MPR
	 * controllers, e.g. a range of 40..260 is set on each. The button is deselected either way, so
	 * it behaves like a push button.
	 */
	private void onCubeDividerDialog(ActionEvent e) {
		JToggleButton button = (JToggleButton) e.getSource();
		m_CubeDividerDlg.setImage(m_PanelSS.getFocusPanel().getFullSizeImage(),
				null,
				m_ImageController.getSizeZ(),
				m_Controller.getDataRangeMin(m_UIKey),
				m_Controller.getDataRangeMax(m_UIKey));
		LoginDialog.centerOnComponent(this, m_CubeDividerDlg);
		m_CubeDividerDlg.setVisible(true);
		if (m_CubeDividerDlg.getReturnValue() == 0) {
			button.setSelected(false);
			// apply the new data range to the MPR views
			int min = m_Controller.getDataRangeMin(m_UIKey);
			int max = m_Controller.getDataRangeMax(m_UIKey);
			
			m_Controller_X.setDataRange(m_UIKey, min, max);
			m_Controller_Y.setDataRange(m_UIKey, min, max);
			m_Controller_Z.setDataRange(m_UIKey, min, max);
			
		} else {
			button.setSelected(false);
		}
	}
	
	
	/**
	 * Removes the progress monitor's buttons by emptying the options of the JOptionPane inside its
	 * dialog. The dialog is reached through the accessible parent, and when the structure differs
	 * nothing changes.
	 */
	private void hideCancelButton(ProgressMonitor pm) {
		Accessible parent;
		AccessibleContext ac = pm.getAccessibleContext();
		if (ac == null) {
			return;
		}
		parent = ac.getAccessibleParent();
		if (parent != null && (parent instanceof JDialog)) {
			JDialog dialog = (JDialog)parent;
			JOptionPane pane;
			if (dialog.getContentPane() != null &&
					dialog.getContentPane().getComponent(0) != null &&
					dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
				pane = (JOptionPane)dialog.getContentPane().getComponent(0);
				pane.setOptions(new Object[0]);
			}
			return;
		}
	}
	
}
