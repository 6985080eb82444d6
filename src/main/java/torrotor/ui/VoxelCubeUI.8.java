/*
 * Drives the voxel-cube view, which has three slice columns (X, Y, Z) and switches between
 * mutually exclusive editing modes: airways extraction, region grow, free-hand region grow, jaw
 * and tooth segmentation, cropping, digital cast and noise filtering. Most mode entry points first
 * ask canChangeEditState, so a running jaw tracking-ball session can refuse the change if the user
 * does not confirm cancelling it. The mode flags live in the shared controller (m_Controller),
 * while this class opens the dialogs, maximizes or restores the panels and keeps the toggle
 * buttons in step. Airways extraction runs on its own thread and always finishes by calling
 * endAirwaysMode, which focuses the X column on the narrowest cross-section found. It also chooses
 * which panels go to the view-save dialog, depending on which panel is maximized.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxDialog;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.AnnotationModel;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import torrotor.segmentation.TrackingBallSegmentationDialog;

import vallanix.tools.LoginDialog;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;
import sellemex.types_3d.Model2D;

public class VoxelCubeUI extends AbstractUI
	implements IArtefactCtrl, ModuleChangeListener,
		SliceChangeListener, ActionModeChangeListener
	{
	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;
	private JPanel m_CenterPanel;
	private JToggleButton m_CropButton;
	private JToggleButton m_RegionGrowButton;
	private JToggleButton m_FreeRegionGrowButton;
	private AirwaysToolDialog m_AirwaysToolDialog;
	private RegionGrowDlg m_RegionGrowDlg;
	private FreeRegionGrowDlg m_FreeRegionGrowDlg;
	private TrackingBallSegmentationDialog jawTrackingBallDialog_;
	private JPanel jawTrackingBallFifoLabel_;
	/**
	 * Index of the jaw tracking-ball panel in m_PanelFiFo; this class never reassigns it, so
	 * closeJawTrackingBallPanel always closes entry 0.
	 */
	private int jawTrackingBallFifoIndex_ = 0;

	private ToothSegmentationControlPanel m_ToothSegmentationControl;
	private JPanel m_ToothSegmentationBasePanel;
	private int m_ToothSegFifoIndex = 0;


		protected AirwaysTool m_AirwaysTool;

		// ***** AIRWAYS TOOL FUNCTIONALITY *****
		//
		public void endAirwaysMode(boolean refreshRegion)
			{
			// Teardown always runs first, even when refreshRegion is false: it restores the panel
			// layout, clears the X maximize state, turns off airways mode in the controller and
			// hides the dialog.
			restorePanels();
			m_PanelX.setMaximizeButtonState(false);
			m_Controller.setAirwaysMode(false);
			m_AirwaysToolDialog.setVisible(false);
			//
			// select ROI and display in X column
			//
			if(refreshRegion)
				{
				// find ROI and set focus
				//
				HashMap<Integer,RegionModel> rMap =
					m_Controller.getExplorerAnnotationModel().getAllRegions();
				// Takes the first region whose ROI type is 17. HashMap iteration order is
				// unspecified, so if several such regions exist, which one is picked is arbitrary.
				RegionModel regionModel = null;
				for( Integer key : rMap.keySet())
					{
					RegionModel candidate = rMap.get(key);
					if(candidate.getROI3D().getType() == 17)
						{
						regionModel = candidate;
						break;
						}
					}

				if(regionModel != null)
					{
					ROI3D roi = regionModel.getROI3D();
					// find position of min area
					//
					int minPos = 0;
					// Scans for the index with the smallest airway area; ties keep the earlier
					// index. The loop bound comes from the hi-res spline length, so the areas
					// array must be at least that long. If no area is below 99999.9, minPos stays
					// 0.
					double minArea = 99999.9;
					if(roi != null)
						{
						for(int i=0; i<roi.getAirwaysHiResSpline().length; i++)
							{
							double area = roi.getAirwaysAreas()[i];
							if(area < minArea)
								{
								minPos = i;
								minArea = area;
								}
							}
						}
					// select proper ROI to display
					//
					m_ButtonXPlane.setSelected(false);
					m_ButtonYPlane.setSelected(false);
					m_ButtonZPlane.setSelected(true);
					updateRenderingPlaneVisibility();
					// go to appropriate slice
					//
					roi.setFocusPositionOnAirwaysSpline(minPos);
					m_AirwaysTool.getSliceControlPoints();

					// set focus
					//
					Point3d minPnt = new Point3d(roi.getAirwaysHiResCSSpline()[minPos].y,roi.getAirwaysHiResCSSpline()[minPos].z, 0.0);
					// The direction comes from the segment ending at minPos. Index 0 has no
					// previous point, so it is moved to 1; for example minPos 0 gives v0 =
					// spline[0] and v1 = spline[1]. The spline therefore needs at least two
					// points.
					if(minPos == 0)
						minPos++;
					Point3d v0 = roi.getAirwaysHiResCSSpline()[minPos-1];
					Point3d v1 = roi.getAirwaysHiResCSSpline()[minPos];
					Vector3d vY = new Vector3d(v1.x-v0.x, v1.y-v0.y, v1.z-v0.z);
					vY.normalize();
					((SlicePanel)m_PanelX.getPanel()).focusOnPointAndOrientation(minPnt, vY, roi);
					}
				}
			}

		public void airwaysPointCountChanged()
			{
			// Done is only enabled here, never disabled, once the tool reports enough points to
			// calculate.
			if(m_AirwaysTool.canCalculateAirways())
				m_AirwaysToolDialog.enableDone();
			}

		public AirwaysTool getAirwaysTool(){ return m_AirwaysTool; }

		public void runAirwaysExtraction(final ROI3D redoROI)
			{
			if(m_AirwaysTool != null)
				{
				// Progress is shown before the worker starts. The worker shows a warning if
				// calculation fails, then calls endAirwaysMode(true) whether it succeeded or not.
				m_AirwaysToolDialog.indicateCalculationInProgress();

				Thread t = new Thread(new Runnable()
					{
					public void run()
						{
						AnnotationModel am = m_Controller.getExplorerAnnotationModel();
						if(!m_AirwaysTool.calculateAirways(am, m_ImageController, m_Controller, redoROI))
							JOptionPane.showMessageDialog(
								m_DialogOwner,
								ResImg3D.MSG_AIRWAYS_CANNOT_BE_CALCULATED,
								ResImg3D.MSG_WARNING,
								JOptionPane.INFORMATION_MESSAGE);
						endAirwaysMode(true);
						}
					});
				t.start();
				}
			}

		private void beginAirwaysMode()
			{
			// are we changing state?
			if(!canChangeEditState())
				return;
			// maximize panel and show dialog
			maximizeX();
			m_PanelX.setMaximizeButtonState(true);
			m_Controller.setAirwaysMode(true);
			// redoROI is the airways ROI of the currently selected annotation, or null if there is
			// none. It is handed to the dialog.
			ROI3D redoROI = getSelectedAirwaysROI();
			m_AirwaysToolDialog = new AirwaysToolDialog(m_Img3DModule.m_App, this, m_AirwaysTool, redoROI);
			m_AirwaysToolDialog.setVisible(true);
			m_AirwaysToolDialog.validate();
			// locate in lower right
			int h = m_CenterPanel.getHeight();
			int w = m_CenterPanel.getWidth();
			int x = m_CenterPanel.getX();
			int y = m_CenterPanel.getY();
			int aw = m_AirwaysToolDialog.getWidth();
			int ah = m_AirwaysToolDialog.getHeight();
			// Places the dialog near the lower-right of the centre panel, 40 px in from its right
			// edge and 20 px past its bottom. For example x=0, w=1000, aw=300 gives left 660; y=0,
			// h=800, ah=200 gives top 620.
			m_AirwaysToolDialog.setBounds(x + w - aw-40, y + h - ah+20,aw,ah);
			}

		private ROI3D getSelectedAirwaysROI()
			{
			// Returns the first ROI whose annotation number matches the current selection and
			// whose type is 16 or 17. Returns null when nothing is selected or nothing matches.
			Integer annoNumber = m_AnnotationObjBGrp.getCurrentId();
			if(annoNumber != null)
				{
				Vector<ROI3D> rois = m_Controller.getExplorerAnnotationModel().get3DROIs();
				for(ROI3D roi : rois)
					{
					if(roi.getAnnotationNumber() == annoNumber.intValue())
						if((roi.getType() == 16) ||
							(roi.getType() == 17))
							{
							return(roi);
							}
					}
				}
			return(null);
			}
		// ***** END AIRWAYS TOOL FUNCTIONALITY *****

		/**
		 * To turn region grow on or off.
		 */
		private void onRegionGrow(boolean mode)
			{
			// A veto leaves the controller untouched. Otherwise turning on opens (and if needed
			// creates) the dialog, and turning off disposes it if it exists.
			if(!canChangeEditState())
				return;
			if(mode)
				openRegionGrowDialog();
			else if(m_RegionGrowDlg != null)
				m_RegionGrowDlg.dispose();
			m_Controller.setRegionGrowMode(mode);
			}

		/**
		 * To turn free hand region grow on or off.
		 */
		private void onFreeRegionGrow(boolean mode)
			{
			// Unlike the other modes, this does not consult canChangeEditState. Turning off also
			// unselects the toggle button.
			if(mode)
				m_FreeRegionGrowDlg.setVisible(true);
			else
				{
				m_FreeRegionGrowDlg.dispose();
				m_FreeRegionGrowButton.setSelected(false);
				}
			m_Controller.setFreeRegionGrowMode(mode);
			}


	@Override
	public boolean canChangeModule() {
		// The base check runs first, so no confirmation prompt appears when the base class already
		// refuses.
		boolean res = super.canChangeModule();
		if (!res) return res;
		return canChangeEditState();
	}

	@Override
	public void onMeasureMode(boolean selected, int mode) {
		if(!canChangeEditState())
			return;
		super.onMeasureMode(selected, mode);
	}

	/**
	 * Returns true unless a jaw session is running and the user declines to cancel it.
	 */
	public boolean canChangeEditState()
			{
			if(jawSegmentationIsOn())
				{
				if(jawTrackingBallDialog_.confirmCancel())
					return true;
				else
					return false;
				}
			else
				{
				return true;
				}

			}

		/**
		 * Besides answering the question, when no session is running and a renderer panel exists,
		 * this hides the ceph points in the controller on every call.
		 */
		private boolean jawSegmentationIsOn()
			{
			if(jawTrackingBallDialog_ != null)
				{
				if(jawTrackingBallDialog_.sessionIsOn())
					return true;
				}
			if( m_RendererPanel != null)
				m_Controller.setShowCephPoints(false,true);
			return false;
			}

		public boolean isJawSegmentationInProgress()
			{
			if(jawTrackingBallDialog_ == null)
				return false;
			return jawTrackingBallDialog_.sessionIsOn();
			}

		public void closeJawTrackingBallPanel()
			{
			jawTrackingBallFifoLabel_.setVisible(false);
			m_PanelFiFo.close(jawTrackingBallFifoIndex_);
			}

		private boolean toothSegmentationIsOn()
			{
			if(m_ToothSegmentationControl==null)
				return false;
			if( m_ToothSegmentationControl.sessionIsOn())
				return true;
			else
				return false;
			}

	/**
	 * The control panel is created once, added to the base panel and announced with
	 * fireModelChanges. Selecting the button then resets it and opens its FIFO slot; deselecting
	 * calls onClose.
	 */
	protected void onToothSegmentation(JToggleButton button) {
		if(!canChangeEditState()) {
			return;
		}
		if (m_ToothSegmentationControl == null) {
			m_ToothSegmentationControl = new ToothSegmentationControlPanel(this, m_Controller, m_ToothSegmentationButton);
			JPanel toothPanel = m_ToothSegmentationControl.getBasePanel();
			toothPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			m_ToothSegmentationBasePanel.add(toothPanel);
			m_Controller.fireModelChanges();

		}
		if (button.isSelected()) {
			m_ToothSegmentationControl.setInitialState();
			m_PanelFiFo.open(m_ToothSegFifoIndex);
			unselectOtherExclusiveButtons(m_ToothSegmentationButton);
		}
		else {
			m_ToothSegmentationControl.onClose();
		}
	}

	public void closeToothSegmentationPanel(){
		m_ToothSegmentationButton.setSelected(false);
		m_PanelFiFo.close(m_ToothSegFifoIndex);
	}

	public void onDigitalCast()
			{
			// If cross cube is rotated, reset it to front position
			if(m_Orientations[0].crossRotated())
				{
				m_Orientations[0].resetView(true);
				m_Orientations[0].cubeTurned(true);
				m_Controller.setCubeEditMode(getUIKey(),true,0);
				m_EditCubeButton.setSelected(true);
				unselectOtherExclusiveButtons(m_EditCubeButton);
				}

			// Start digital cast dialog
			//
			DigitalCast dc = new DigitalCast(
				m_Img3DModule.getAppFrame(),
				m_ImageController,m_Controller,
				m_Orientations[0],
				this);
			dc.setVisible(true);
			}

		@Override
	public void onResetOrientation()
			{
			// reset view
			//
			m_Orientations[0].resetView(true);
			m_Orientations[0].cubeTurned(true);

			// set slice number to middle of volume
			//
			int sliceX = m_Orientations[0].getSize(m_Orientations[0].DIR_X)/2;
			int sliceY = m_Orientations[0].getSize(m_Orientations[0].DIR_Y)/2;
			int sliceZ = m_Orientations[0].getSize(m_Orientations[0].DIR_Z)/2;

			// reset slice number
			//
			m_Controller.sliceChange("X",sliceX, false);
			m_Controller.sliceChange("Y",sliceY, false);
			m_Controller.sliceChange("Z",sliceZ, false);
			}

		@Override
	public void onToggleOverlay(boolean show)
			{
			// Hiding the overlay can be vetoed; it clears the exclusive buttons and restores the
			// previous cube-edit button state. Showing is never vetoed.
			if(!show)
				{
				if(!canChangeEditState()) return;
				unselectOtherExclusiveButtons(null);
				m_EditCubeButton.setSelected(m_PrevCubeEditMode);
				}
			m_Controller.showOverlay(getUIKey(),show);
			}

		private void onFilter()
		{
			if(!canChangeEditState())
				return;

			SegDialog m_Segment = new SegDialog(
					m_Img3DModule.getAppFrame(),
					"3D Noise Filter",
					true, true,
					m_DialogOwner,
					m_ImageController,m_Controller,
					m_Img3DModule,
					this);
			m_Segment.setVisible(true);
		}


		/**
		 * Volatile so that a value written on another thread is seen by isBusy.
		 */
		protected volatile boolean m_FilteringVolume;

		FilterVolume m_FilterVolume;


		/**
		 * Checks if any lengthy process is running that should prohibit activation of other modules.
		 *
		 * @return
		 *         <ul>
		 *         <li>true if some process is running</li>
		 *         <li>false otherwise</li>
		 *         </ul>
		 */
		@Override
	public boolean isBusy()
		{
		// Reports busy while volume filtering runs or while the guide's options dialog is showing,
		// otherwise falls back to the base result.
		boolean busy = super.isBusy();
		if (m_FilteringVolume)
			{
			return true;
			}
		if(m_Guide != null)
			if(m_Guide.m_OptionsDialog != null)
				if(m_Guide.m_OptionsDialog.isShowing())
					return true;
		return busy;
		}

		private void onSegment() {

			// m_Selection stays -1 if the dialog is closed with the Close button. Each option
			// button stores its code (0 to 4) and hides the dialog, and the caller reads the code
			// after setVisible returns.
			class SegDialog extends RxDialog {
				public int m_Selection = -1;
				public SegDialog(Frame frame, String title, boolean a, boolean b) {
					super(frame,title,a,b);

					JButton air = new JButton("Remove Noise From Air");
					air.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 0;
							setVisible(false);
						}
					});

					JButton air50 = new JButton("Remove Half of Noise From Air");
					air50.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 1;
							setVisible(false);
						}
					});

					JButton soft = new JButton("Remove Noise From Soft Tissue");
					soft.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 2;
							setVisible(false);
						}
					});

					JButton soft50 = new JButton("Remove Noise From Air And Soft Tissue");
					soft50.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 3;
							setVisible(false);
						}
					});

					JButton bone = new JButton("Remove Air And Soft Tissue");
					bone.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							m_Selection = 4;
							setVisible(false);
						}
					});

					LayoutTools.makeSameSize(new JComponent[] {air, air50, soft, soft50, bone }, (short) 1);
					add(soft50);
					add(bone);

					addOkCancelPanel();
					m_ButtonCancel.setVisible(false);
					m_ButtonOK.setText("Close");
					pack();
				}

				@Override
				protected int getHelpCode()
					{
						return 0;
					}

				public void onOK() {
					setVisible(false);
				}
			}

			SegDialog m_Segment = new SegDialog(m_Img3DModule.getAppFrame(), "Remove Noise", true, true);
			m_Segment.setVisible(true);

			// The FilterVolume is created lazily and reused by later calls.
			if(m_FilterVolume == null)
				{
				m_FilterVolume=new FilterVolume(this,m_ImageController,m_DialogOwner);
				}

			// Filtering runs on a separate thread named with the current time, and only when an
			// option was chosen.
			if (m_Segment.m_Selection >= 0)
				{
				Runnable filterRunnable = new Thread()
				{
					public void run()
					{
						m_FilterVolume.segmentThread( m_Segment.m_Selection);
					}
				};

				Thread thread = new Thread(filterRunnable, "FilterThread "+RxTimeTools.getDateTimeString());
				thread.start();
				}
		}


		/**
		 * Set while the crop button is being unselected, so that a nested onCropMode call caused
		 * by that change returns early instead of recursing.
		 */
		boolean loopstop = false;


		CDecodedImage m_PrintImage;

		ROI3D m_CurrentROI3D;


	@Override
	public void onCropMode(boolean on)
		{
		// are we changing state?
		if(!canChangeEditState())
			return;
		// Generation is switched off during the mode change. At the end it is switched back on
		// only if this UI is selected and an image is available.
		m_Controller.setGenerationState(getUIKey(),false);
		if (loopstop)
			return;
		if (!on)
			{
			loopstop = true;
			if(m_CropButton != null)
				m_CropButton.setSelected(false);
			loopstop = false;
			}
		else
			{
			m_CropButton.setSelected(true);
			m_ButtonZoom.setSelected(false);
			m_Controller.setZoomMode(getUIKey(), false);

			boolean cubeTurned = false;
			// Rotate cube first to read-mode

			if(m_Orientations[0].resetViewCenter(true))
				{
				cubeTurned = true;
				}

			if(((CrossCubeOrientation)m_Orientations[0]).crossRotated())
				{
				m_Orientations[0].resetView(true);
				cubeTurned = true;
				}

			if(cubeTurned)
				{
				m_Orientations[0].cubeTurned(true);
				}

			m_PanelX.repaint();
			m_PanelY.repaint();
			m_PanelZ.repaint();
			}
		// Inform UI engine
		unselectOtherExclusiveButtons(m_CropButton);

		// update controller
		m_Controller.setCropMode(on);
		m_Controller.setGenerationState(getUIKey(),m_Selected && m_ImageController.imageAvailable());
		}

	@Override
	public void setCurrentModel2D(Model2D current) {
		// Keeps m_CurrentROI3D in step: it is the model when that is an ROI3D, otherwise null. An
		// open region-grow dialog is told of the change.
		super.setCurrentModel2D(current);
		if (m_CurrentModel2D == null) {
			m_CurrentROI3D=null;
		} else {
			if (m_CurrentModel2D.isROI3D()) {
				m_CurrentROI3D = (ROI3D)m_CurrentModel2D;
			} else {
				m_CurrentROI3D=null;
			}
		}
		if (m_RegionGrowDlg!=null) {
			m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
		}
	}

	private void openRegionGrowDialog() {
		// The dialog is created once with the current ROI, then reused. It is centred and shown
		// only when it is not already visible.
		if (m_RegionGrowDlg==null) {
			m_RegionGrowDlg = new RegionGrowDlg(m_DialogOwner, m_RegionGrowButton, m_Controller, this);
			m_RegionGrowDlg.setCurrentROI(m_CurrentROI3D);
		}
		if (!m_RegionGrowDlg.isVisible()) {
			LoginDialog.centerOnComponent(this, m_RegionGrowDlg);
			m_RegionGrowDlg.setVisible(true);
			m_RegionGrowButton.setSelected(true);
		}
	}


	@Override
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		// When nothing is maximized, every group is added in the order Y, X, Z, then renderer.
		// Otherwise only the maximized group is added. Y and X pass true as the first flag; Z and
		// the renderer do not.
		boolean maximized=m_PanelX.isMaximized()||m_PanelY.isMaximized()||m_PanelZ.isMaximized();
		if (m_RendererPanel!=null) maximized=maximized||m_RendererPanel.getIsMaximized();

		if(!maximized || (maximized && m_PanelY.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelY.getVisiblePanels(), m_PanelY.getRowCnt(), true, false, false, false);
		if(!maximized || (maximized && m_PanelX.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelX.getVisiblePanels(), m_PanelX.getRowCnt(), true, false, false, false);
		if(!maximized || (maximized && m_PanelZ.isMaximized()))
			m_ViewSaveDlg.addPanelGroup(m_PanelZ.getVisiblePanels(), m_PanelZ.getRowCnt(), false, false, false, false);

		if (m_RendererPanel!=null && (!maximized || (maximized && m_RendererPanel.getIsMaximized())))	{
			IPrintablePanel[] panelR={m_RendererPanel};
			m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
		}
		m_ViewSaveDlg.setupDialog();
	}

	public int getCenterPanelWidth() {
		// Returns 0 when there is no centre panel.
		if (m_CenterPanel!=null) return m_CenterPanel.getWidth();
		return 0;
	}
}
