/*
 * Builds the shared Swing base for the 3D imaging views: it holds the renderer panel, the image
 * controller and module, and the two histogram dialogs. It reacts to UI actions by forwarding them
 * to the renderer or its ray-tracing panel. The two histogram dialogs are kept mutually exclusive:
 * opening one disposes the other and clears its toggle button. A static helper adds a point light
 * and an ambient light to a Java 3D scene for surface models. The inner CleanOptions dialog drives
 * clean (removal) painting on the renderer, setting brush size, brush shape and removal depth in
 * voxels, and offers undo, redo and revert.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PointLight;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IncrementPanel;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.ImageFactory;
import ralradex.tools.RxLogWriter;
import sellemex.tools.Lut;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.Overlay;

/**
 * Subclasses must supply the extra rendering buttons. The fields m_RendererPanel,
 * m_ImageController and m_Img3DModule must be set before most methods run, since they are
 * dereferenced without null checks.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver
{
	protected RendererPanelRT m_RendererPanel;
	/**
	 * Public, static and mutable, so a change affects every later label panel built by
	 * getLabelPanel in all instances.
	 */
	public static int m_ControlPanelWidth = 284; 
	/**
	 * Threshold slider spanning 1 to 4095, starting at its maximum.
	 */
	protected JSlider m_RendThresholdSlider=new JSlider( JSlider.HORIZONTAL, 1, 4095, 4095);
	/**
	 * Holds at most one open clean-mode dialog; setRendPanelPaintingMode disposes it and sets it
	 * to null before any new one is made.
	 */
	protected RxDialog m_CleanModeDialog;
	
	protected JToggleButton m_CleanModeButton;
	
	/**
	 * Toggle buttons mirroring the two histogram dialogs; they are deselected here when one dialog
	 * closes the other.
	 */
	protected JToggleButton m_HistogramDlgButton;
	protected JToggleButton m_RendHistogramDlgButton;
	
	protected Frame m_DialogOwner;
	
	public ImageController m_ImageController;
	public Img3DModule m_Img3DModule;
	
	/**
	 * Non-rendering histogram dialog, created once and reused; the rendering one is recreated on
	 * each open.
	 */
	protected Levels3dDlg m_HistogramDlg;
	protected Levels3dDlg m_RendHistogramDlg;
	
	private DummyDrawListener drawListener_;
	
	

	//----------------------------
	// UI-Methods:
	//----------------------------
	
	
	
	protected void maximizeR() 
	{
		// Delegates to the renderer's own maximize button, so its listeners run exactly as for a
		// user click.
		m_RendererPanel.getMaximizeButton().doClick();
	    RxLogWriter.LOG.debug("AbstractUI:Maximize Rendering Panel, no implementation present");

	}


	protected void restorePanels() 
	{
		// Same delegation pattern as maximizeR, using the renderer's restore button.
		m_RendererPanel.getRestoreButton().doClick();
	    RxLogWriter.LOG.debug("AbstractUI:Restore Panel, no implementation present");
	}
	
	

	/**
	 * Sets up color for overlays at index 0 - only.
	 */
	@Override
	public void setColor(Color color) 
	{ 
		// Only overlay 0 is recolored; if it is absent the call does nothing. The renderer refresh
		// is skipped while no renderer exists, but the overlay keeps the new color.
		Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
		if (overlay != null) 
		{
			overlay.setColor(color.getRGB());
			if (m_RendererPanel != null) {
				m_RendererPanel.updateSoftTissueOverlay(overlay, true);
			}
		}
	}
	


	/**
	 * If the volume has been rotated and cropped and we want to show
	 * objects in rendering, we display a message asking to reset the
	 * volume.
	 * 
	 * @return true if a cropped raw image is present
	 */
	private boolean checkRendRotationState() 
	{
		// Shows a blocking information message before returning true; callers use the result to
		// stop showing objects.
		if ( m_RendererPanel.getCropRawImage() != null ) 
		{
			JOptionPane.showMessageDialog(null,
					"Cannot show objects in rendering for rotated and cropped volume.\nPlease reset volume first.!", "", JOptionPane.INFORMATION_MESSAGE);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the black base panel for the renderer.
	 * 
	 * @param addRenderer
	 *            true if the renderPanel has to be attached to the layout
	 */
	@SuppressWarnings("unused")
	protected JPanel createRendPanel(boolean addRenderer) 
	{
		// With addRenderer false the result is an empty black BorderLayout panel, so a caller can
		// place the renderer in CENTER later.
		m_RendererPanel.setBackground(Color.BLACK);
		
		// the base panel holds the renderer panel
		final JPanel basePanel=new JPanel(); 
		basePanel.setLayout(new BorderLayout());
		basePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		
		if(addRenderer)
			basePanel.add(m_RendererPanel, BorderLayout.CENTER);
		
		//DO NOT USE PanelFactory.setDockedLookAndFeel HERE, to keep dark threshold slider regardless of User theme
		basePanel.setBackground(Color.BLACK);
		
		return basePanel;
	}

	/**
	 * Hook for subclasses; empty here.
	 */
	protected void updateRenderingPlaneVisibility()
	{
		//nothing by default
	}

	/**
	 * If histogram dialograms are visible, close them without saving values.
	 */
	public void concludeDialogs() 
	{
		
		// Cancels rather than confirms, so edits made in an open dialog are discarded.
		if (m_RendHistogramDlg != null && m_RendHistogramDlg.isVisible()) {
			m_RendHistogramDlg.onCancel();
		}
		if (m_HistogramDlg != null && m_HistogramDlg.isVisible()) {
			m_HistogramDlg.onCancel();
		}
	}
	

	protected void onRendHistogramDialog() 
	{
		// Returns early only while the current dialog is on screen; otherwise a fresh dialog
		// replaces any hidden one.
		if (m_RendHistogramDlg!= null && m_RendHistogramDlg.isShowing())
			return;
	
		m_RendHistogramDlg = new Levels3dDlg(m_DialogOwner, m_ImageController, this, true, m_RendHistogramDlgButton);
		
		// Keeps the two histogram dialogs exclusive: the plain one is disposed and its button
		// cleared before the rendering one appears.
		if (m_HistogramDlg!= null && m_HistogramDlg.isShowing()){
			m_HistogramDlg.dispose();
			m_HistogramDlgButton.setSelected(false);
		}
		// The true flag matches the constructor flag that marks this as the rendering dialog.
		m_RendHistogramDlg.setInitValues(true);
		m_RendHistogramDlg.setVisible(true);
	}
	
	protected void onHistogramDialog() 
	{
		// Created lazily once and reused, unlike the rendering dialog.
		if (m_HistogramDlg== null)
			m_HistogramDlg = new Levels3dDlg(m_DialogOwner, m_ImageController, this, false, m_HistogramDlgButton);
		
		// The other dialog is closed before the showing check, so calling this while the plain
		// dialog is already up still closes the rendering one.
		if(m_RendHistogramDlg!= null && m_RendHistogramDlg.isShowing()){
			m_RendHistogramDlg.dispose();
			m_RendHistogramDlgButton.setSelected(false);
		}
			
		if (m_HistogramDlg.isShowing())
			return;
		
		m_HistogramDlg.setInitValues(false);
		m_HistogramDlg.setVisible(true);
	}
	
	protected void onShowPseudo(boolean show)
	{
	  	// The lookup table is rebuilt only when an image exists and has pseudo colors; otherwise
	  	// the renderer keeps its previous table.
	  	if(m_ImageController.imageAvailable())
	  	{
  			Point2D[] points = m_ImageController.getCImage().getPseudoPoints();
  			Color[] colors = m_ImageController.getCImage().getPseudoColors();
  				
  			if (colors != null) 
  			{
  				// 256 entries, one per index, filled by Lut from the pseudo point and color pairs.
  				int[] lut = new int[256];
  				Lut.calculatePseudoLUT(lut, points, colors);
  				m_RendererPanel.setColorLookupTable(lut);
  			}
	  	}

	  	// Runs whether or not a table was built, followed by a full update and a switch refresh so
	  	// the renderer shows the new state.
	  	m_RendererPanel.setShowPseudo(show); 
	  	
		m_RendererPanel.update();
		m_RendererPanel.updateSwitches();
	}
	

	
	static public JPanel getLabelPanel(String label)
	{
		// Builds a label panel sized to the shared control panel width.
		JPanel keys = PanelFiFo.getLabelPanel(null, null, null, label, true,
					m_ControlPanelWidth, true, null, true);
		return keys;
	}
	
	
	static public JPanel getExpandLabelPanel(String label, boolean open)
	{
		// Delegates to getLabelPanel.
		JPanel keys = getLabelPanel(label);
		return keys;
	}
	



	/**
	 * Calls setSizes on resize, but only while the enclosing panel is visible, so resizes of a
	 * hidden view are ignored.
	 */
	protected class ResizeAdapter extends ComponentAdapter 
	{
		/** default constructor */
		public ResizeAdapter() 
		{
		}

		public void componentResized(ComponentEvent e) 
		{
			if (AbstractUI.this.isVisible())
				setSizes();
		}
	}
	
	
	/**
	 * helper method for focus in 3D rendering mode
	 */
	protected void setFocusThresholdSlider()
	{
		// Gives keyboard focus to the threshold slider if it exists.
		if(m_RendThresholdSlider!=null)
			m_RendThresholdSlider.requestFocus();			
	}
	
	/**
	 * Passes the comment update on to the surface controller
	 * 
	 * @param sm the surface model to be updated
	 */
	public void updateComment(final SurfaceModel sm)
	{
		// Passes the model straight to the module's surface controller.
		m_Img3DModule.getSurfaceController().updateComment(sm);
	}
	
	/**
	 * this is used for SurfaceModel removal
	 * @param ids ids of the remove item (based on id values)
	 */
	protected void removeCImages(Vector<Integer> ids)
	{
 		// A true result from deleteSurfaceModels triggers the warning that the main image cannot
 		// be removed, shown over the application frame.
 		if(m_Img3DModule.getSurfaceController().deleteSurfaceModels(ids))
		{
			JOptionPane.showMessageDialog(this.m_Img3DModule.getAppFrame(),
                                         ResImg3D.MSG_THE_MAIN_IMAGE_CANT_BE_REMOVED,
                                         ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	

	
	
	/**
	 * Saves a snapshot of the rendering panel; does nothing by default.
	 */
	protected void onSaveRenderingSnapshot()
	{
	}
	
	/**
	 * Empty hook for subclasses.
	 */
	protected void saveOverlayOffset() 
	{
	}

	//--------------------
	// 3D METHODS 
	//--------------------  
  
	
	public static PointLight addStandardLightingForSurfaceModels(BranchGroup scene) {
		// Full-strength lighting, the same as dimFactor 1.0.
		return addStandardLightingForSurfaceModels(scene, 1.0f);
	}
	
	/**
	 * dimFactor scales both light colors, for example 0.5 gives a point light of 0.225 grey and an
	 * ambient light of 0.25 grey. Both lights affect only geometry inside a sphere of radius 1000
	 * around the origin.
	 */
	public static PointLight addStandardLightingForSurfaceModels(BranchGroup scene, float dimFactor) {
	    //turn lighting on
	    BoundingSphere myBoundingSphere = new BoundingSphere(
	    		new Point3d(0.0, 0.0, 0.0),
	    		1.0E3);
	    	  
	    PointLight myPntLite = new PointLight();
	    // Constant attenuation only (1, 0, 0), so the point light's intensity does not fall off
	    // with distance.
	    myPntLite.setAttenuation(1.0f, 0.0f, 0.0f);
	    Color3f col = new Color3f(0.45f * dimFactor, 0.45f * dimFactor, 0.45f * dimFactor);
	    myPntLite.setColor(col);
	    myPntLite.setPosition(0.0f, 0.0f, 0.0f);
	    myPntLite.setInfluencingBounds(myBoundingSphere);
	    myPntLite.setCapability(19);
	    scene.addChild(myPntLite);

	        
	    Color3f ambientColour = new Color3f(0.50f * dimFactor,0.50f * dimFactor,0.50f * dimFactor);
	    AmbientLight ambientLightNode = new AmbientLight(ambientColour);
	    ambientLightNode.setInfluencingBounds(myBoundingSphere);
	    scene.addChild(ambientLightNode);
	    
	    // The point light is returned so callers can change it later; the ambient light is not
	    // returned.
	    return myPntLite;
	}
	
	
	/**
	 * Subclasses supply buttons added to the rendering controls.
	 */
	protected abstract List<AbstractButton> getAdditionalRendButtons();  
	
	
	/**
	 * Turning the mode on or off always disposes any open clean dialog first, so at most one
	 * exists. The renderer's draw mode is then set from issel in both cases.
	 */
	public void setRendPanelPaintingMode(boolean issel, int modeOfSurfaceClip) 
	{
	    System.out.println("CleanModeButton:actionPerformed:"+issel);

	    if(m_CleanModeDialog != null)
	    {
	    	m_CleanModeDialog.dispose();
	    	m_CleanModeDialog = null;
	    }
	    
	    if(issel)
		{
	  		Window window = SwingUtilities.getWindowAncestor(this);
		    CleanOptions cleanOptions = new CleanOptions(window, ResImg3D.L_CLEAN_RENDERING+" ", false, false, true);
		    m_CleanModeDialog = cleanOptions;
		    m_CleanModeDialog.pack();

		    Point buttonloc = m_RendererPanel.getLocationOnScreen();    
		    Dimension psize = m_RendererPanel.getSize();
		    Dimension csize = cleanOptions.getSize();
		    // Places the dialog inside the renderer's top-right corner, 30 px from the right edge
		    // and 5 px below the top. For a renderer at screen (100, 50) with width 800 and a
		    // dialog 250 wide, it lands at (620, 55).
		    cleanOptions.setLocation(buttonloc.x + psize.width - csize.width - 30, buttonloc.y + 5);	    		
		    cleanOptions.setVisible(true);
		}
	    
	    m_RendererPanel.m_RayTracingPanel.setDrawMode(issel, false, issel, false, drawListener_, true, false);
	}
	
	/**
	 * Its drawingDone body is empty, so finished strokes passed to it produce no further action
	 * here.
	 */
	final class DummyDrawListener implements IDrawListener {

		@Override
		public void drawingDone(ArrayList<Point2D.Double> points, Point3d eyepos,
				Vector3d ray, boolean right_mouse) {
			
		}
		
	}
	/**
	 * Non-modal dark dialog for clean painting. Every control writes straight into the renderer's
	 * ray-tracing panel, so there is no separate apply step.
	 */
	final class CleanOptions extends RxDialog
	{	   
		JButton m_UndoGuide;
		JButton m_RedoGuide;
		JButton m_ResetGuide;
		/**
		 * Depth in millimetres; it is divided by m_VoxelSize before being handed to the renderer,
		 * which takes voxels.
		 */
		float m_RemovalDepth;
		JCheckBox m_RemoveLimitCB;
		
		float m_VoxelSize;
		
		/**
		 * Brush radius bounds for the size slider; the initial 20 is replaced in the constructor
		 * by the renderer's current radius.
		 */
		int m_DotSize =20;
		int m_DotSizeMin =2;
		int m_DotSizeMax =100;
				
		public CleanOptions(Window frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack) 
		{
			super(frameOwner, title, modal, largetitle, isBlack);
			// Voxel size in millimetres, used as the divisor when converting depths to voxels.
			m_VoxelSize = (float) m_ImageController.getPixelSizeMM();
			// The slider is built from this value with the range 2 to 100, and JSlider rejects a
			// start value outside that range.
			m_DotSize = m_RendererPanel.m_RayTracingPanel.m_RemoveRadius;
		    createGUI();
		}
	  
		
		public void createGUI()
		{
			 
			 m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
			 m_UndoGuide.setOpaque(false);
			 m_UndoGuide.addActionListener(new ActionListener()
			 {
				 public void actionPerformed(ActionEvent ae)
				 {
					 // The wait cursor is shown on this dialog while the undo runs synchronously
					 // on the event thread; redo and revert below follow the same pattern.
					 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					 m_RendererPanel.m_RayTracingPanel.undoRemoveMode(true);
					 setCursor(Cursor.getDefaultCursor());
				 }
			 });
			 UsageTrackingTools.register(m_UndoGuide,ResImg3D.L_CLEAN_RENDERING+", "+ResImg.L_EDIT_UNDO);
			 PanelFactory.createRoundShadedBorder(m_UndoGuide, false);
			 
			 m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
			 m_RedoGuide.setOpaque(false);
			 m_RedoGuide.addActionListener(new ActionListener()
			 {
				 public void actionPerformed(ActionEvent ae)
				 {
					 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					 m_RendererPanel.m_RayTracingPanel.redoRemoveMode(true);
					 setCursor(Cursor.getDefaultCursor());
					 
				 }
			 });
			 UsageTrackingTools.register(m_RedoGuide,ResImg3D.L_CLEAN_RENDERING+", "+ResImg.L_EDIT_REDO);
			 PanelFactory.createRoundShadedBorder(m_RedoGuide, false);
			 
			 m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
			 m_ResetGuide.setOpaque(false);
			 m_ResetGuide.addActionListener(new ActionListener()
			 {
				 public void actionPerformed(ActionEvent ae)
				 {
					 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					 m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
					 setCursor(Cursor.getDefaultCursor());
				 }
			 });
			 UsageTrackingTools.register(m_ResetGuide, ResImg3D.L_CLEAN_RENDERING+", "+ResImg.L_EDIT_REVERT);
			 PanelFactory.createRoundShadedBorder(m_ResetGuide, false);
			 
			 
			 JPanel layout = new JPanel();
			 layout.setOpaque(false);
			 layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
			 layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			 layout.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			 layout.setAlignmentY(JComponent.TOP_ALIGNMENT);
			 
			 
			 JPanel createPanelUndo = PanelFactory.createEmptyPanel(0);
			 createPanelUndo.setOpaque(false);
			 createPanelUndo.add(Box.createHorizontalGlue());
			 createPanelUndo.add(m_UndoGuide);
			 createPanelUndo.add(Box.createHorizontalStrut(8));
			 createPanelUndo.add(m_RedoGuide);
			 createPanelUndo.add(Box.createHorizontalStrut(8));
			 createPanelUndo.add(m_ResetGuide);
			 createPanelUndo.add(Box.createHorizontalGlue());
	 		 
			 
			 //----------------------------------------
			 // Draw cursor shape options
			 //----------------------------------------

			 JPanel optionPanel = PanelFactory.createEmptyPanel(0);
			 optionPanel.setOpaque(false);
			 
			 JPanel material_options = PanelFactory.createEmptyPanel(0);
			 material_options.setOpaque(false);
			 
			 ImageIcon square = ImageFactory.loadIcon("checkbox_unselected_enabled_OnDark.png");
			 ImageIcon round = ImageFactory.loadIcon("i_radio_rollover_unselected_OnDark.png");
			 
			 final JToggleButton m_RoundTypeTB = new JToggleButton(round);
			 final JToggleButton m_SquareTypeTB = new JToggleButton(square);
			 
			 // Round is selected first and pushed to the renderer at once, so the renderer's
			 // cursor type matches the buttons before any click.
			 m_RoundTypeTB.setSelected(true);
			 m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);
			 
			 // In one group exactly one shape stays selected, so reading the round button alone is
			 // enough: 0 means round, 1 means square.
			 ButtonGroup shapeGroup = new ButtonGroup();
			 shapeGroup.add(m_RoundTypeTB);
			 shapeGroup.add(m_SquareTypeTB);
			 
			 LayoutTools.makeSameSize(new JComponent[] {m_RoundTypeTB, m_SquareTypeTB}, (short) 4);
			   
			 Action cursorTypeAction = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					
					  m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);					
				}
			 };
			 
			 m_RoundTypeTB.addActionListener(cursorTypeAction);
			 m_SquareTypeTB.addActionListener(cursorTypeAction);
			 

			 material_options.add(m_RoundTypeTB);
			 material_options.add(m_SquareTypeTB);
 
			 optionPanel.add(Box.createVerticalStrut(4));
			 optionPanel.add(material_options);
			 
			 //----------------------------------------
			 // Removal depth options
			 //----------------------------------------

			 JPanel remove_options = PanelFactory.createEmptyPanel(0);
			 remove_options.setOpaque(false);
			 
			 // The text is set before the listener is attached, so parse does not run here. That
			 // order matters because parse reads m_RemoveLimitCB, which is assigned only further
			 // down.
			 final RxTextField m_RemoveDepthTF = new RxTextField(8, 5, 4);
			 m_RemoveDepthTF.setText("5.0");
			 m_RemoveDepthTF.setMaxValue(100.0);
			 m_RemoveDepthTF.setMinValue(1.0);
			 
			 m_RemoveDepthTF.getDocument().addDocumentListener(new DocumentListener() {
			    public void insertUpdate(DocumentEvent e) {
			    	parse();
			    }
			    public void removeUpdate(DocumentEvent e) {
			    	parse();
			    }
			    public void changedUpdate(DocumentEvent e) {
			    	parse();
			    }
			    // Runs on every edit. Unparsable text keeps the last depth, and the value is
			    // clamped to 0 to 300 mm. With the limit checked, 5.0 mm at a 0.2 mm voxel gives
			    // 25 voxels. Unchecked, the depth sent is always 300/0.2 = 1500 voxels, whatever
			    // the text says.
			    void parse()
			    {
			    	try{
			    		m_RemovalDepth = Float.parseFloat(m_RemoveDepthTF.getText());
			    	}
			    	catch(NumberFormatException nfe){
			    	}
			    	if(m_RemovalDepth <0)
			    		m_RemovalDepth =0;
			    	if(m_RemovalDepth >300)
			    		m_RemovalDepth =300;

			    	float vox_depth;
			    	if(m_RemoveLimitCB.isSelected())
			    		vox_depth = m_RemovalDepth/m_VoxelSize;
			    	else
			    		vox_depth = 300f/m_VoxelSize;

	    			m_RendererPanel.m_RayTracingPanel.setRemovalDepth(vox_depth);
			    }
			});
			 // Starting depth given directly in voxels, before any millimetre setting takes
			 // effect.
			 m_RendererPanel.m_RayTracingPanel.setRemovalDepth(2000f);
			 
			 JPanel removeLimitPanel = PanelFactory.createEmptyPanel(0);
			 removeLimitPanel.setOpaque(false);
			 m_RemoveLimitCB = new JCheckBox(ResImg3D.L_GUIDE_REMOVE_LIMIT);
			 removeLimitPanel.add(m_RemoveLimitCB);
			 removeLimitPanel.add(Box.createHorizontalGlue());
			 removeLimitPanel.add(new JLabel(ResImg3D.L_GUIDE_REMOVE_DEPTH + " "));
			 removeLimitPanel.add(m_RemoveDepthTF);
			 removeLimitPanel.add(new IncrementPanel(m_RemoveDepthTF, 0.5, false, true));
			 removeLimitPanel.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
			 // Checking the box applies the typed depth. Unchecking sets m_RemovalDepth itself to
			 // 300 mm, so a later unparsable edit keeps 300.
			 m_RemoveLimitCB.addActionListener(ae->
			 {
				 if(m_RemoveLimitCB.isSelected())
				 {
					 // keep the previous depth if the field holds no valid number
					 try{
						 m_RemovalDepth = Float.parseFloat(m_RemoveDepthTF.getText());
					 }
					 catch(NumberFormatException nfe){
					 }
				 }
				 else
				 	 m_RemovalDepth = 300f;
				 // Converts to voxels, e.g. 300 mm at 0.5 mm per voxel gives 600.
				 m_RendererPanel.m_RayTracingPanel.setRemovalDepth(m_RemovalDepth/m_VoxelSize);
				 
			 });
			 optionPanel.add(Box.createVerticalStrut(4));
			 optionPanel.add(removeLimitPanel);
  
			 JPanel slider_size_panel = PanelFactory.createEmptyPanel(0);
			 slider_size_panel.setOpaque(false);
			 
			    final JLabel m_SizeLabel  = new JLabel(""+m_DotSize);
			    final JSlider m_SizeSlider = new JSlider(JSlider.HORIZONTAL, m_DotSizeMin, m_DotSizeMax, m_DotSize);
			    UsageTrackingTools.registerSlider(m_SizeSlider, "ResBase.L_SIZE");
			    m_SizeSlider.setOpaque(false);
			    JLabel size_title = new JLabel(ResBase.L_SIZE+" ");
			    PanelFactory.setDockedLookAndFeel(m_SizeLabel);
			    PanelFactory.setDockedLookAndFeel(size_title);
			    slider_size_panel.add(size_title);
			    slider_size_panel.add(Box.createHorizontalStrut(8));
			    slider_size_panel.add(m_SizeSlider);
			    slider_size_panel.add(Box.createHorizontalStrut(8));
			    slider_size_panel.add(m_SizeLabel);
				m_SizeSlider.addChangeListener(new ChangeListener()
				{

					@Override
					public void stateChanged(ChangeEvent e) {
						 // Keeps the dialog field, the label and the renderer's removal radius in
						 // step on every slider change.
						 m_DotSize = m_SizeSlider.getValue();
						 m_SizeLabel.setText(""+m_DotSize);
						 m_RendererPanel.m_RayTracingPanel.m_RemoveRadius = m_DotSize;
						
					}
	
				
				});
				m_SizeSlider.addMouseWheelListener(new MouseAdapter(){
		            @Override
		            public void mouseWheelMoved(MouseWheelEvent e) {
		            		// Each wheel notch moves the size by one, clamped to 2..100, e.g. 100
		            		// plus one notch stays 100. setValue then fires the change listener
		            		// above.
		            		int value = m_SizeSlider.getValue();
		            		value += (e.getWheelRotation());
		            		if(value < m_DotSizeMin)
		            			value =  m_DotSizeMin;
		            		if(value > m_DotSizeMax)
		            			value = m_DotSizeMax;
		            		 m_SizeSlider.setValue(value);
		            }
				});
			 
			 layout.add(slider_size_panel);
			 layout.add(Box.createVerticalStrut(8));			 
			 layout.add(optionPanel);
			 layout.add(Box.createVerticalStrut(16));
			 layout.add(createPanelUndo);
			 
		    m_OutermostPanel.add(layout);
		    
		    
		    
		}

		@Override
		protected void onOK() 
		{
			// OK and Cancel take the same path, so closing never leaves the clean mode active.
			onCancel();
		}
	
		@Override
		protected void onCancel() 
		{
 
			// Clicking the clean mode button runs its listeners as a user toggle would. It is then
			// forced deselected before this dialog is disposed.
			m_CleanModeButton.doClick();
			m_CleanModeButton.setSelected(false);
			dispose();
		}
		
		
		@Override
		protected int getHelpCode()
		{	
			// Returns 0 as the help code.
			return 0;
		}
	}
	
	
}
