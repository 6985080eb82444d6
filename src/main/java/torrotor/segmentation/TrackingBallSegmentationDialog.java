/*
 * Shows a dark panel with marker instructions and an image above Finish and Cancel buttons, and
 * drives one tracking ball segmentation session. setInitialState switches the ActionController
 * into tracking ball segmentation mode and marks the session as running. Marker count events from
 * a JawTrackingController enable Finish once enough markers exist. Finish, or a confirmed Cancel,
 * restores the default edit state, deselects the optional source button, closes the jaw tracking
 * ball panel through VoxelCubeUI and leaves segmentation mode. The flags m_SessionIsOn,
 * m_CanCancel and m_FinishPressed record where the session stands.
 */
package torrotor.segmentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Dialog for the tracking ball segmentation
 */
public class TrackingBallSegmentationDialog extends RxDialog implements ModelChangeListener {
	
	protected ActionController m_Controller;
	JPanel m_ImagePanel;
	JPanel m_MarkerPanel;
	JPanel m_BasePanel;
	JButton m_FinishButton;
	JButton m_CancelButton;
	int m_ArrayPositionOfSlice = -1;
	int[] m_Slices = null;
	private JToggleButton m_SourceButton;
	
	Frame m_Frame;
	private VoxelCubeUI m_VoxelCubeUI;
	boolean m_SegmentationReady = false;
	/**
	 * Set by setInitialState and cleared by Finish and by cancelAndCloseSegmentationDlg; callers
	 * read it through sessionIsOn.
	 */
	boolean m_SessionIsOn = false;
	/**
	 * Cleared only when Finish is pressed, and reset together with m_FinishPressed by
	 * setInitialState.
	 */
	boolean m_CanCancel = true;
	boolean m_FinishPressed = false;
	
	private Font infoFont_ = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
	
	/**
	 * This constructor keeps the VoxelCubeUI through which Finish and cancel close the tracking
	 * ball panel.
	 */
	public TrackingBallSegmentationDialog(VoxelCubeUI voxelCubeUI, ActionController controller) {
		super(voxelCubeUI.getMainFrame(), "4D tracking ball segmentation", false, true, false);
		m_Frame = voxelCubeUI.getMainFrame();
		m_VoxelCubeUI = voxelCubeUI;
		m_Controller = controller;
		createGUI();
	}

	public TrackingBallSegmentationDialog(JFrame frame, ActionController controller) {
		super(frame, ResImg3D.L_JAW_SEGMENTATION, true, true, false);
		m_Frame = frame;
		m_Controller = controller;
		createGUI();
	}
	
	public void setSourceButton(JToggleButton sourceButton) {
		m_SourceButton = sourceButton;
	}
	
	/**
	 * Builds a vertical stack: the marker panel with info text and image, a strut, then Finish and
	 * Cancel centered between glue, and a bottom strut. Finish starts disabled and is enabled only
	 * by modelChangePerformed.
	 */
	private void createGUI() {
	    JPanel markerInfo = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    markerInfo.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
	    markerInfo.add(Box.createHorizontalStrut(10));
	    LayoutTools.setComponentSize(markerInfo, 277, 50);
	    
	    JLabel markerTextLabel = new JLabel(ResImg3D.MSG_JAW_SEGMENTATION_MARKER_STAGE);
	    markerTextLabel.setFont(infoFont_);
	    markerTextLabel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
	    markerTextLabel.setForeground(Color.WHITE);
	    markerTextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    
	    markerInfo.add(markerTextLabel);
	    
	    JLabel markerImageLabel = new JLabel();
	    markerImageLabel.setIcon(ResImg3D.loadIcon("jaw_tracking_marker_selection.png"));
	    
	    m_MarkerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    m_MarkerPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
	    m_MarkerPanel.setVisible(true);
	    m_MarkerPanel.add(markerInfo);
	    m_MarkerPanel.add(markerImageLabel);
	    
	    m_ImagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    m_ImagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    m_ImagePanel.setOpaque(false);
	    m_ImagePanel.add(m_MarkerPanel);
	    
		m_FinishButton = new JButton(ResImg.L_FINISH);
		m_FinishButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_FinishButton.putClientProperty("CYREREX_DARK_BUTTON", true);
		m_FinishButton.setEnabled(false);
		m_FinishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flags are set before the controller and panel calls; m_SessionIsOn is
				// cleared before segmentation mode is switched off.
				m_CanCancel = false;
				m_FinishPressed = true;
				m_Controller.setDefaultEditState("E");
				if (m_SourceButton != null) m_SourceButton.setSelected(false);
				m_VoxelCubeUI.closeJawTrackingBallPanel();
				m_SessionIsOn = false;
				m_Controller.setTrackingBallSegmentationMode("E",
								false);
			}
		});
	    
		m_CancelButton = new JButton(ResImg.L_CANCEL);
		m_CancelButton.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_CancelButton.putClientProperty("CYREREX_DARK_BUTTON", true);
		
		m_CancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirmCancel();
			}
		});
		
		// Registers Cancel for usage tracking under the given keys; Finish is not registered here.
		UsageTrackingTools.register(m_CancelButton, "ResImg.L_CANCEL", "JawTrackingDlg");
	    
	    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
	    buttonPanel.add(Box.createHorizontalGlue());
	    buttonPanel.add(m_FinishButton);
	    buttonPanel.add(Box.createHorizontalStrut(4));
	    buttonPanel.add(m_CancelButton);
	    buttonPanel.add(Box.createHorizontalGlue());
	    
	    m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    m_BasePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
	    m_BasePanel.add(m_ImagePanel);
	    m_BasePanel.add(Box.createVerticalStrut(8));
	    m_BasePanel.add(buttonPanel);
	    m_BasePanel.add(Box.createVerticalStrut(10));
	    m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    
	    add(m_BasePanel);
	}
		
	/**
	 * The dialog's own OK and cancel hooks do nothing, so a session ends only through the Finish
	 * and Cancel handlers.
	 */
	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onOK() {		
	}

	@Override
	public void onCancel() {
	}

	public String getModuleKey() {
		return null;
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

    /**
     * Must run at the start of each session. It turns segmentation mode on and resets the cancel
     * and finish flags, so a dialog can be reused.
     */
    public void setInitialState() {
		m_Controller.setTrackingBallSegmentationMode("E", true);
		m_CancelButton.setEnabled(true);
		m_SessionIsOn = true;
		m_CanCancel = true;
		m_FinishPressed = false;
	}
    
    public boolean sessionIsOn() {
    	return m_SessionIsOn;
    }

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		// Only event id 15 is handled, and its source is cast to JawTrackingController. Ten or
		// more markers enable Finish; nothing here disables it again.
		int id = event.getID();
		
		// marker point count changed
		if (id == 15) {
			JawTrackingController controller = ((JawTrackingController)event.getSource());
			int markerCnt = controller.getMarkerPointCount();
			if (markerCnt > 9) {
				m_FinishButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Returns true only when the user answers Yes and the session is torn down. No, or closing the
	 * prompt, returns false and changes nothing.
	 */
	public boolean confirmCancel() {
		int opt = JOptionPane.NO_OPTION;

		opt = JOptionPane.showConfirmDialog(
						this,
						"Cancel tracking ball segmentation?",
						ResImg.L_CONFIRM,
						JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			return cancelAndCloseSegmentationDlg();
		}
		else {
			return false;
		}
	}

	public boolean cancelAndCloseSegmentationDlg() {
			// Repeats Finish's teardown except for the m_CanCancel and m_FinishPressed flags, and
			// always reports success.
			m_Controller.setDefaultEditState("E");
			if (m_SourceButton != null) m_SourceButton.setSelected(false);
			m_VoxelCubeUI.closeJawTrackingBallPanel();
			m_SessionIsOn = false;
			m_Controller.setTrackingBallSegmentationMode("E",
							false);
		
		return true;
	}

}
