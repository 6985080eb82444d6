/*
 * Lets the user set a natural head orientation on the volume's root segment using two rendering
 * panels: one shows left or right views, the other front, top or bottom views, and both receive
 * the same orientation matrix. The constructor turns the stored orientation into an inverted
 * rotation about the volume centre and loads it into both panels; OK turns the left panel's matrix
 * back the same way and saves it, or deletes it if it is identity. A middle column holds the view
 * buttons, the two reset buttons and the threshold and brightness sliders. OK and Cancel both
 * clear and destroy the panels and null their fields.
 */
package torrotor.surgery;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCube;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

import sellemex.tools.RxMeshTools;
import sellemex.types.CBoneSegment;

public class HeadOrientationDialog extends RxDialog {

	private JToggleButton 				m_ButtonVFront;
	private JToggleButton 				m_ButtonVDown;
	private JToggleButton 				m_ButtonVUp;
	private JToggleButton 				m_ButtonVLeft;
	private JToggleButton 				m_ButtonVRight;
	private ActionListener 				m_FrontVListener;
	private ActionListener 				m_DownVListener;
	private ActionListener 				m_UpVListener;
	private ActionListener 				m_RightVListener;
	private ActionListener 				m_LeftVListener;
	private ImageController 			m_ImageController;
	private ActionController 			m_ActionController;
	private CBoneSegment 				rootSegment_;
	/**
	 * Shows the left and right views (view codes 3 and 4); OK reads the saved orientation only
	 * from this panel.
	 */
	private HeadOrientationRenderingPanel m_RendPanelLeft;
	/**
	 * Shows the front, top and bottom views (view codes 0, 1 and 2) and takes live slider updates
	 * while a slider is being dragged.
	 */
	private HeadOrientationRenderingPanel m_RendPanelRight;
	/**
	 * Starting orientation in panel space; identity when the segment stores no head orientation.
	 */
	private Matrix4d initHeadOrientation_;
	/**
	 * Stays null when the caller passes no reset orientation; the landmark reset button is then
	 * hidden.
	 */
	private Matrix4d resetHeadOrientation_;
	
	public HeadOrientationDialog(Img3DModule img3DModule, ActionController controller, Matrix4d resetOrientation, 
			Frame owner, String title, boolean modal,ProgressMonitor progressMonitor)
	{
		super(owner,title,modal,true);
		setHelpText(ResImg3D.L_DEFINE_NATURAL_HEAD_ORIENTATION_HELP);
		m_ActionController = controller;
		m_ImageController = img3DModule.getImageController();
		// Must be assigned before the conversions below, because orientationInRayTracingWorld
		// reads the segment's size and resolution.
		rootSegment_ = controller.getCephContainer().getRootSegment();
		if (resetOrientation != null) {
			resetHeadOrientation_ = orientationInRayTracingWorld(resetOrientation);
		}
		initHeadOrientation_ = new Matrix4d();
		initHeadOrientation_.setIdentity();
		if (rootSegment_.getHeadOrientationMatrix() != null) {
			initHeadOrientation_ = orientationInRayTracingWorld(rootSegment_.getHeadOrientationMatrix());
		}
		final Frame mainFrame = img3DModule.m_App.getMainFrame();
		// Each panel gets a fixed share of the main frame; for example, a 1920x1080 frame gives
		// (int)(1920/2.6)=738 by (int)(1080/1.4)=771.
		final Dimension rendDimension = new Dimension((int)(mainFrame.getWidth()/2.6), (int)(mainFrame.getHeight()/1.4));
		// Both panels share the same module, controller, size and progress monitor, and differ
		// only in the final argument.
		m_RendPanelLeft =  new HeadOrientationRenderingPanel(img3DModule, m_ActionController,this,rendDimension,progressMonitor,1);
		m_RendPanelRight =  new HeadOrientationRenderingPanel(img3DModule, m_ActionController,this,rendDimension,progressMonitor,45);
		m_RendPanelLeft.setMinimumSize(rendDimension);
		m_RendPanelLeft.setPreferredSize(rendDimension);
		m_RendPanelRight.setMinimumSize(rendDimension);
		m_RendPanelRight.setPreferredSize(rendDimension);
		createGUI();
		// The monitor is moved to 90 only after both panels and the GUI exist, and is closed after
		// the initial orientation is applied.
		if(progressMonitor!=null)
			progressMonitor.setProgress(90);
		// front view, then left view
		changeView(0);
		// Both calls are needed: code 0 sets up the right panel and code 3 the left one, matching
		// the buttons preselected in createGUI.
		changeView(3);
		// Applied after the view set-up so both panels start from the stored or identity
		// orientation.
		updateHeadOrientation(initHeadOrientation_);
		if(progressMonitor!=null)
		{
			progressMonitor.setProgress(100);
			progressMonitor.close();
		}
		
	}
	
	/**
	 * Converts a stored rotation R into C * inverse(R) * inverse(C), where C translates to the
	 * volume centre. The result rotates about the centre instead of the origin. onOK applies the
	 * exact inverse of this conversion, so an orientation that is not edited is saved unchanged.
	 */
	private Matrix4d orientationInRayTracingWorld(final Matrix4d rotation) {
		Matrix4d orientation = new Matrix4d(rotation);
		Matrix4d center = new Matrix4d();
		center.setIdentity();
		// Centre in physical units, half of voxel count times voxel size per axis; for example,
		// 400 voxels at 0.2 gives 40.
		center.setTranslation(new Vector3d(
				(rootSegment_.getRootSizeX()*rootSegment_.getXRes())/2,
				(rootSegment_.getRootSizeY()*rootSegment_.getYRes())/2,
				(rootSegment_.getRootSizeZ()*rootSegment_.getZRes())/2));
		Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		// Order matters: invert first, then right-multiply by inverse(C), then left-multiply by C,
		// giving C * inverse(R) * inverse(C).
		orientation.invert();
		orientation.mul(centerInv);
		orientation.mul(center,orientation);
		return orientation;
	}

	private void createGUI(){
		// Front, top and bottom buttons steer the right panel; left and right steer the left
		// panel. Each listener only forwards its view code to changeView.
		m_ButtonVFront = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_front_32.png"), ResImg3D.loadIcon("i_skull_front_32_s.png"), ResImg3D.loadIcon("i_skull_front_32_s.png"),null, "ResOrtho.TIP_VIEW_FRONT", true);
		m_FrontVListener= new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// front view
				changeView(0);			  
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVDown  = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_top_32.png"), ResImg3D.loadIcon("i_skull_top_32_s.png"), ResImg3D.loadIcon("i_skull_top_32_s.png"),null, "ResOrtho.TIP_VIEW_TOP", true);
		m_ButtonVDown.setAlignmentY(0f);
		m_DownVListener= new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// top view
				changeView(1);			  
			}
		};
		m_ButtonVDown.addActionListener(m_DownVListener);

		m_ButtonVUp    = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_bottom_32.png"), ResImg3D.loadIcon("i_skull_bottom_32_s.png"), ResImg3D.loadIcon("i_skull_bottom_32_s.png"),null, "ResOrtho.TIP_VIEW_BOTTOM", true);
		m_ButtonVUp.setAlignmentY(0f);
		m_UpVListener= new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// bottom view
				changeView(2);			  
			}
		};
		m_ButtonVUp.addActionListener(m_UpVListener);

		m_ButtonVLeft  = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_left_32.png"), ResImg3D.loadIcon("i_skull_left_32_s.png"), ResImg3D.loadIcon("i_skull_left_32_s.png"),null, "ResOrtho.TIP_VIEW_LEFT", true);
		m_ButtonVLeft.setAlignmentY(0f);
		m_LeftVListener= new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// left view
				changeView(3);			  
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight  = (JToggleButton)ButtonFactory.createButton(ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"),null, "ResOrtho.TIP_VIEW_RIGHT", true);
		m_ButtonVRight.setAlignmentY(0f);
		m_RightVListener= new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// right view
				changeView(4);			  
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);

		// Restores the orientation the caller passed as the reset orientation.
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateHeadOrientation(resetHeadOrientation_);
			}};

		final JButton resetViewButton = (JButton) ButtonFactory.createButton(
				action, 
				ResImg3D.loadIcon("i_reset_points_orientation.png"),  			  
				ResImg3D.loadIcon("i_reset_points_orientation_S.png"),
				ResImg3D.loadIcon("i_reset_points_orientation_S.png"),
				ResImg3D.TIP_RESET_TO_LANDMARK_ORIENTATION, false,
				"ResImg3D.TIP_RESET_TO_LANDMARK_ORIENTATION");
		// Hidden when there is no reset orientation, since the action would otherwise pass null to
		// both panels.
		if (resetHeadOrientation_ == null) {
			resetViewButton.setVisible(false);
		}
		// Resets to identity, meaning the head as imaged with no extra rotation.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Matrix4d mat = new Matrix4d();
				mat.setIdentity();
				updateHeadOrientation(mat);
			}};

		final JButton imagingOrientationButton = (JButton) ButtonFactory.createButton(
				action, 
				ResImg3D.loadIcon("i_reset_orientation.png"),  
				ResImg3D.loadIcon("i_reset_orientation_S.png"),
				ResImg3D.loadIcon("i_reset_orientation_S.png"),
				ResImg3D.TIP_RESET_TO_IMAGING_ORIENTATION, false,
				"TIP_RESET_TO_IMAGING_ORIENTATION");


		m_ButtonVFront.setAlignmentX(0.5f);
		m_ButtonVLeft.setAlignmentX(0.5f);
		m_ButtonVRight.setAlignmentX(0.5f);    
		m_ButtonVDown.setAlignmentX(0.5f);
		m_ButtonVUp.setAlignmentX(0.5f);
		resetViewButton.setAlignmentX(0.5f);
		imagingOrientationButton.setAlignmentX(0.5f);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons,BoxLayout.Y_AXIS));
		buttons.setAlignmentY(0.0f);
		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setForeground(LAFConstants.GREY0);
		dirlab.setAlignmentX(0.5f);
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(10));
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVDown);
		buttons.add(m_ButtonVUp);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);
		buttons.add(Box.createVerticalStrut(15));

		buttons.add(resetViewButton);
		buttons.add(imagingOrientationButton);
		buttons.add(Box.createVerticalStrut(15));

		// The two groups are independent because each drives a different panel, so one button can
		// stay selected in each group at the same time.
		ButtonGroup bg_1 = new ButtonGroup();//create a button group to hold diff. states together
		bg_1.add(m_ButtonVFront);
		bg_1.add(m_ButtonVDown);
		bg_1.add(m_ButtonVUp);
		m_ButtonVFront.setSelected(true);

		ButtonGroup bg_2 = new ButtonGroup();//create a button group to hold diff. states together
		bg_2.add(m_ButtonVLeft);
		bg_2.add(m_ButtonVRight);
		m_ButtonVLeft.setSelected(true);

		final JPanel gui	= new JPanel();
		gui.setLayout(new BoxLayout(gui,BoxLayout.X_AXIS));
		gui.setAlignmentY(0.0f);
		gui.setAlignmentX(0.0f);
		gui.add(m_RendPanelLeft);
		gui.add(Box.createHorizontalStrut(4));

		gui.add(buttons);
		gui.add(Box.createHorizontalStrut(4));
		gui.add(m_RendPanelRight);
		/* threshold slider */
		JSlider thresholdSlider = new JSlider(JSlider.VERTICAL,  1, 4095, HeadOrientationRenderingPanel.DEFAULT_THRESHOLD);
		final JLabel thresholdLabel = new JLabel(Integer.toString(HeadOrientationRenderingPanel.DEFAULT_THRESHOLD)) ;
		thresholdLabel.setPreferredSize(new Dimension(thresholdLabel.getMinimumSize()));
		thresholdLabel.setMaximumSize(new Dimension(thresholdLabel.getMinimumSize()));
		thresholdLabel.setFont(PanelFactory.m_SmallFont);
		thresholdLabel.setForeground(LAFConstants.GREY0);


		// The right panel follows every slider tick. The left panel is updated only once dragging
		// stops, so just one panel re-renders during the drag.
		ChangeListener thresholdSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				final int thress = thresholdSlider.getValue();
				thresholdLabel.setText(Integer.toString(thress));
				m_RendPanelRight.setThreshold(thress, false);
				JSlider source = (JSlider)e.getSource();
				if (!source.getValueIsAdjusting()) 
					m_RendPanelLeft.setThreshold( thress, false);
			}
		};
		thresholdSlider.addChangeListener(thresholdSliderChangeListener);
		final ImageIcon icon = ResImg.loadIcon("d_threshold_up.png");
		final JPanel wpanel = PanelFactory.createSliderPanel(icon,thresholdSlider,thresholdLabel, false, 120, 120, true);
		wpanel.setOpaque(false);
		wpanel.setAlignmentX(.5f);

		JLabel thLabel = new JLabel("Threshold");
		thLabel.setAlignmentX(.5f);
		JPanel threspanel = new JPanel();
		threspanel.setLayout(new BoxLayout(threspanel,BoxLayout.Y_AXIS));
		threspanel.setAlignmentX(0.5f);
		threspanel.add(thLabel);
		threspanel.add(wpanel);

		// The slider works in steps of 16 render levels, 0..255 covering 0..4080, and is inverted
		// so the top end gives a low render level.
		JSlider brightnessSlider = new JSlider(JSlider.VERTICAL,  0, 255, HeadOrientationRenderingPanel.DEFAULT_BRIGHTNESS/16);
		brightnessSlider.setInverted(true);
		// The wide placeholder fixes the label's size to fit four digits before the real value is
		// set.
		final JLabel brightnessValLabel = new JLabel("9999");
		brightnessValLabel.setPreferredSize(new Dimension(brightnessValLabel.getMinimumSize()));
		brightnessValLabel.setMaximumSize(new Dimension(brightnessValLabel.getMinimumSize()));
		brightnessValLabel.setFont(PanelFactory.m_SmallFont);
		brightnessValLabel.setForeground(LAFConstants.GREY0);
		brightnessValLabel.setText(Integer.toString(HeadOrientationRenderingPanel.DEFAULT_BRIGHTNESS));

		ChangeListener brightnessSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				final int sliderVal = brightnessSlider.getValue();
				// Slider value 100 gives render level 1600, and the label then shows 16*255-1600 =
				// 2480.
				final int rendLevel = (16 * sliderVal);
				brightnessValLabel.setText(Integer.toString((16 * brightnessSlider.getMaximum()) - rendLevel));
				// Live update of the right panel on every tick; the left panel is updated only
				// when the value settles.
				setRendBrightness(rendLevel, true);
				JSlider source = (JSlider)e.getSource();
				if (!source.getValueIsAdjusting()) {
					setRendBrightness(rendLevel, false);
				}
			}
		};
		brightnessSlider.addChangeListener(brightnessSliderChangeListener);

		final ImageIcon icon_brightness = ResImg.loadIcon("d_brightness.png");
		final JPanel wpanel_brightness = PanelFactory.createSliderPanel(icon_brightness,brightnessSlider,brightnessValLabel, false, 120, 120, true);
		wpanel_brightness.setOpaque(false);
		wpanel_brightness.setAlignmentX(.5f);

		JLabel brightnessLabel = new JLabel("Brightness");
		brightnessLabel.setAlignmentX(.5f);
		JPanel brightnessPanel = new JPanel();
		brightnessPanel.setLayout(new BoxLayout(brightnessPanel,BoxLayout.Y_AXIS));

		brightnessPanel.setAlignmentX(0.5f);
		brightnessPanel.add(brightnessLabel);
		brightnessPanel.add(wpanel_brightness);
		gui.add(Box.createVerticalStrut(4));

		// The slider panels go into the middle column below the reset buttons; glue pushes the
		// column's contents to the top.
		buttons.add(threspanel);				
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(brightnessPanel);
		buttons.add(Box.createVerticalGlue());

		JPanel ogui = new JPanel();
		ogui.setLayout(new BoxLayout(ogui,BoxLayout.Y_AXIS));
		ogui.add(Box.createVerticalStrut(8));

		ogui.add(Box.createVerticalStrut(4));
		ogui.add(gui);


		add(ogui);

		addOkCancelPanel();
		// The OK button is relabelled and enabled from the start, so the user can accept the
		// initial orientation without editing it.
		m_ButtonOK.setText(RxText.L_DONE);
		m_ButtonOK.setEnabled(true);

		pack();
	}

	/**
	 * Builds a new lookup table on every call. The null checks skip panels that OK or Cancel have
	 * already released. The flag picks exactly one panel: true for the right panel, false for the
	 * left.
	 */
	protected void setRendBrightness(int val, boolean isRightPanel) {
		final short[] rendLUT = getUpdatedRendLookupTable(val);
		if (m_RendPanelRight != null && isRightPanel) {
			m_RendPanelRight.setRendBrigthess(val, rendLUT);
		}
		if (m_RendPanelLeft != null && !isRightPanel) {
			m_RendPanelLeft.setRendBrigthess(val, rendLUT);
		}
	}

	/**
	 * Builds a 4096-entry table for 12-bit values 0..4095. Its window is centred on the
	 * brightness, with a width equal to the image controller's current contrast, and the
	 * controller's gamma is passed on.
	 */
	protected short[] getUpdatedRendLookupTable(final int rendBrightness) {
		final int max = 4095 + 1;
		final double scale = 255.0d / 4095.0d;
		short[] rendLookUpTable = new short[max];
		final int rendContrast = m_ImageController.getRendContrast();
		// With brightness 1600 and contrast 1000, the window runs from 1100 to 2100; odd contrasts
		// lose one unit to integer division on each side.
		final int minval = rendBrightness - ((rendContrast) / 2);
		final int maxval = rendBrightness + ((rendContrast) / 2);
		final double rendGamma = m_ImageController.getRendGamma();
		VoxelCube.calcLut16(rendLookUpTable, max - 1, true, minval, maxval, rendGamma);
		return rendLookUpTable;
	}

	// 0 = front, 1 = top, 2 = bottom, 3 = left, 4 = right
	private void changeView(int pos) {
		// Codes 1 and 2 show only the vertical plane, codes 3 and 4 only the horizontal plane, and
		// front shows both. Each code is sent only to the panel that owns that view.
		switch(pos)
		{
		case 1:
			m_RendPanelRight.getRenderererPanelRT().setShowHorizontalHeadOrientationPlane(false);
			m_RendPanelRight.getRenderererPanelRT().setShowVerticalHeadOrientationPlane(true);
			m_RendPanelRight.changeView(pos);
			break;
		case 2:
			m_RendPanelRight.getRenderererPanelRT().setShowHorizontalHeadOrientationPlane(false);
			m_RendPanelRight.getRenderererPanelRT().setShowVerticalHeadOrientationPlane(true);
			m_RendPanelRight.changeView(pos);
			break;
		case 3:
			m_RendPanelLeft.getRenderererPanelRT().setShowHorizontalHeadOrientationPlane(true);
			m_RendPanelLeft.getRenderererPanelRT().setShowVerticalHeadOrientationPlane(false);
			m_RendPanelLeft.changeView(pos);
			break;
		case 4:
			m_RendPanelLeft.getRenderererPanelRT().setShowHorizontalHeadOrientationPlane(true);
			m_RendPanelLeft.getRenderererPanelRT().setShowVerticalHeadOrientationPlane(false);
			m_RendPanelLeft.changeView(pos);
			break;
		// Code 0 and any value outside 1..4 end up here and are treated as the front view on the
		// right panel.
		default:
			m_RendPanelRight.getRenderererPanelRT().setShowHorizontalHeadOrientationPlane(true);
			m_RendPanelRight.getRenderererPanelRT().setShowVerticalHeadOrientationPlane(true);
			m_RendPanelRight.changeView(pos);
			break;
		}
	}

	/**
	 * Both panels always receive the same matrix, so they stay in step after a reset.
	 */
	public void updateHeadOrientation(final Matrix4d orientation) {
		m_RendPanelLeft.setHeadOrientationMatrices(orientation);
		m_RendPanelRight.setHeadOrientationMatrices(orientation);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {
		// Undoes orientationInRayTracingWorld: with M = C * inverse(R) * inverse(C), the steps
		// form inverse(inverse(C) * M * C) = R, a rotation about the origin again. The matrix
		// obtained here is changed in place.
		Matrix4d rotation = m_RendPanelLeft.getOrientationMatrix();
		final Matrix4d center = new Matrix4d();
		center.setIdentity();
		center.setTranslation(new Vector3d(
				(rootSegment_.getRootSizeX()*rootSegment_.getXRes())/2,
				(rootSegment_.getRootSizeY()*rootSegment_.getYRes())/2,
				(rootSegment_.getRootSizeZ()*rootSegment_.getZRes())/2));
		final Matrix4d centerInv = new Matrix4d(center);
		centerInv.invert();
		rotation.mul(center);
		rotation.mul(centerInv,rotation);
		rotation.invert();
		// An identity result means no rotation, so the stored orientation is removed rather than
		// saved as identity.
		if (RxMeshTools.isIdentityMatrix(rotation)) {
			rootSegment_.deleteHeadOrientation();			
		} else {
			rootSegment_.setHeadOrientation(rotation);
		}
		// Runs after the segment update so the image controller picks up the new or deleted
		// orientation.
		m_ActionController.getCephContainer().setHeadOrientationToImageController();
		// The panels are released before dispose and their fields set to null; setRendBrightness
		// checks for null, so a late slider event does nothing.
		m_RendPanelLeft.clearBuffers();
		m_RendPanelLeft.destroy();
		m_RendPanelLeft = null;
		m_RendPanelRight.clearBuffers();
		m_RendPanelRight.destroy();
		m_RendPanelRight = null;
		dispose();
	}
	
	@Override
	public void onCancel() {
		// Frees both panels the same way OK does, but leaves the segment's orientation unchanged.
		m_RendPanelLeft.clearBuffers();
		m_RendPanelLeft.destroy();
		m_RendPanelLeft = null;
		m_RendPanelRight.clearBuffers();
		m_RendPanelRight.destroy();
		m_RendPanelRight = null;		
		super.onCancel();
	}

}
