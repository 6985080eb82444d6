/*
 * Acts as the 3D imaging module panel: it reads a volume image on a background thread, builds the
 * section and panoramic views on first use, and handles user actions such as saving named 3D
 * views, exporting 2D images, importing surface models and moving an image to another patient.
 * Reads are guarded by the m_ReadingImage and m_RetreavingImage flags and the cube's busy state,
 * so only one read runs at a time. Each lazily built view is registered as a module and image
 * change listener, added to m_MainPanel under its own key, and then sent an initial image change
 * event. The radiology dialog and its controller are also created only when first shown.
 */
package torrotor.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.uikit.RxPanel;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import vallanix.patient.PatientSelectionDlg;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ViewAttrib;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * 3D imaging client for Romexis.
 * 
 */
public class Img3DModule
		extends RxPanel
		implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	/**
	 * Reads volume data from the database for onViewImage and holds the current image, which
	 * onViewImage clears before each read starts.
	 */
	private VolumeImagingServiceImpl volumeImagingServices;

	public IImagingProxy m_ImagingProxy;
	/**
	 * Image list handed to setImageList; onMoveImageToOtherPatient removes the moved image from it
	 * in place.
	 */
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;

	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;

	private JPanel m_MainPanel;
	public ImageController m_ImageController;

	protected RendererPanelRT m_RendererPanel;

	public CPatient m_CPatient;
	protected CUser m_CUser;

	protected AbstractButton m_ButtonRadiology;

	/** The WAIT_CURSOR */
	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/** The DEFAULT_CURSOR */
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/** The m_ProgressMonitor */
	public ProgressMonitor m_ProgressMonitor;

	private Module3dFeatureQueryHelper m_featureQueryHelper;

	private RadiologyDlg m_RadiologyDlg;
	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;
	/** The m_SurfaceController */
	private SurfaceController m_SurfaceController;

	/** is in mpr client mode */
	private boolean m_isMPRClient;

	/**
	 * Set by onViewImage before a reader thread starts and cleared by that thread. While it is
	 * set, a further onViewImage call is refused with a busy message.
	 */
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;

	/**
	 * Shows the busy message and returns if a read is already running. Otherwise it sets the flags
	 * and wait cursor on the calling thread, then reads the image on a separate thread, which
	 * closes the progress monitor, clears the flag and restores the cursor.
	 */
	public void onViewImage(final ImageInfo info)
	{

		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		m_ReadingImage = true;

		setCursor(WAIT_CURSOR);

		volumeImagingServices.setCImage(null, false);

		// With both popup delays at zero, setting progress to 1 makes the monitor dialog appear at
		// once rather than after the default wait.
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try
		{
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString())
			{
				public void run()
				{
					volumeImagingServices.readImageFromDB(info, true);
					// If a retrieval is flagged when this read ends, the thread leaves the
					// monitor, cursor and m_ReadingImage untouched for the read that follows.
					if (m_RetreavingImage)
					{
						// do nothing, next image is being read...
						return;
					}

					// The monitor is a shared field, so this closes whichever monitor is current
					// when the read ends. Any exception from close is ignored.
					if (m_ProgressMonitor != null)
					{
						try
						{
							m_ProgressMonitor.close();
						}
						catch (Exception e)
						{
						}
					}

					m_ReadingImage = false;

					setCursor(DEFAULT_CURSOR);

				}
			};
			// Runs the reader one priority step below the caller but never below the minimum. For
			// example, a caller at 5 gives 4, while a caller at 1 stays at 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable e)
		{
			// Thread creation failed, so the flag is cleared here to allow a later read, and the
			// cursor is reset.
			m_ReadingImage = false;

			RxLogWriter.LOG.catching(e);
			RxLogWriter.LOG.error("Failed to create ImageReaderThread ", e);
			RxLogWriter.writeAllStackTraces();

			setCursor(DEFAULT_CURSOR);
		}
	}

	/**
	 * Both flags are false, so the current view is saved as a plain 2D image rather than printed
	 * or sent as DICOM.
	 */
	protected void onSave2D(ActionEvent e)
	{
		boolean printing = false;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	/**
	 * Does nothing if the section view already exists. The static m_Black flag stays true only
	 * while the view is built and added, then it is reset so later split panes are not affected.
	 */
	private void initSectionUI()
	{
		if (m_SectionUI != null)
		{
			RxLogWriter.LOG.debug("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}
		RomexisSplitPaneUI.m_Black = true;

		m_SectionUI = new SectionUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController,
				m_featureQueryHelper.isImplantEnabled());

		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		if (isRenderingEnabled())
		{
			m_SectionUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_SectionUI, "C");

		RomexisSplitPaneUI.m_Black = false;

		// The view registers after the controller already holds an image, so this event makes it
		// pick up the current state without waiting for the next change.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
	}

	/**
	 * Follows the same steps as initSectionUI, but for the panoramic view under key "P".
	 */
	private void initPanoramicUI()
	{
		if (m_PanoramicUI != null)
		{
			RxLogWriter.LOG.debug("m_PanoramicUI already exists, do nothing!");
			return;
		}
		RomexisSplitPaneUI.m_Black = true;

		m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);

		addModuleChangeListener(m_PanoramicUI);
		m_ImageController.addImageChangeListener(m_PanoramicUI);

		if (isRenderingEnabled())
		{
			m_PanoramicUI.addAnnotationListener(m_RendererPanel);
		}

		m_MainPanel.add(m_PanoramicUI, "P");

		RomexisSplitPaneUI.m_Black = false;

		m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));

	}

	/**
	 * Does nothing when no image is loaded. After setVisible returns, the toggle button that fired
	 * the action is unselected and the renderer switches are refreshed.
	 */
	public void onImportIOS(ActionEvent e)
	{
		if (!m_ImageController.imageAvailable())
			return;
		STLImportDialog cd = new STLImportDialog(this, m_ActionController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(), m_App
				.getMainFrame(), ResImg3D.L_FIT_MODEL, true);

		cd.setLocationRelativeTo(this);
		cd.setVisible(true);

		if (e != null && e.getSource() instanceof JToggleButton)
		{
			((JToggleButton) e.getSource()).setSelected(false);
		}
		if (m_RendererPanel != null)
			m_RendererPanel.updateSwitches();
		cd = null;
	}

	protected void onCreateCeph(ActionEvent e)
	{
		if (!m_ImageController.imageAvailable())
			return;
		// The dialog title depends on the medical property: the transillumination label when it is
		// set, the ceph label otherwise.
		CephDialog cd = new CephDialog(this, m_ImageController, m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_TRANSILU_DIALOG : ResImg3D.L_CEPH_DIALOG, true);

		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}

	/** Called when the user clicks radiology button. */
	private void onRadiologyButton()
	{
		try
		{
			// The button's own selection state decides visibility. Errors are only logged.
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.error("Img3DModule: onRadiologyButton: ", e);
		}
	}

	/**
	 * Defines whether the radiology dialog is visible or not.
	 * 
	 * @param visible true if dialog need to be made visible; false in no
	 */
	public void setRadiologyDlgVisible(boolean visible)
	{
		// The dialog is created only when it is first shown and never in MPR client mode. A newly
		// created controller is switched to "3D" and given an image change event so it starts in
		// step with the module. The button is set to the requested state even if no dialog exists.
		if ((m_RadiologyDlg == null) && visible && !m_isMPRClient)
		{
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null)
			{
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, 2));
			}
		}

		if (m_RadiologyDlg != null)
		{
			m_RadiologyDlg.setVisible(visible);
		}

		if (m_ButtonRadiology != null)
		{
			m_ButtonRadiology.setSelected(visible);
		}
	}

	public void onSave3DView()
	{
		// In UI "M" with no secondary image loaded, the save action imports a volume instead of
		// saving.
		if (getCurrentUI().getUIKey().equals("M") && !m_ImageController.imageAvailable(1))
		{
			((SuperimposeUI) getCurrentUI()).importVolume();
			return;
		}

		String vals[] = null;
		String inputs = new String();
		Object in = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME, ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.PLAIN_MESSAGE,
				null, vals, inputs);
		// if disposing dialog, value would be null
		if (in == null)
		{
			return;
		}
		in = ((String) in).replaceAll(":", " ");
		// Colons in the typed name become spaces, and ":" plus the UI key is appended. For
		// example, typing "Front:A" in UI "C" gives "Front A:C", and this full string is what the
		// duplicate check compares.
		inputs = in + ":" + getCurrentUI().getUIKey();
		if (inputs == null || inputs.trim().length() <= 0)
		{
			return; // do not accept empty names
		}
		CView3d view;
		boolean dup = false;

		LinkedList<CView3d> views = m_ImageController.getViews(true);
		for (CView3d view2 : views)
		{
			if (view2 != null && view2.getViewName() != null && view2.getViewName().equals(inputs))
			{
				dup = true;
				break;
			}
		}

		if (!dup)
		{
			// The first orientation gives the primary view (type 1). Its attributes are the
			// current UI's view attributes followed by the view's own cross attributes.
			CubeOrientation[] orientations = getCurrentUI().getOrientations();
			view = orientations[0].getView(getCurrentUI());
			view.setViewName(inputs);
			view.setViewType(1);

			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
			if (crossAttribs != null)
			{
				attributes.addAll(crossAttribs);
			}

			view.setViewAttributes(attributes);
			view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

			// secondary view
			if (orientations.length > 1 && m_ImageController.imageAvailable(1))
			{
				CView3d view2 = orientations[1].getView(getCurrentUI());
				view2.setViewName(inputs);
				view2.setViewType(12);

				LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();

				LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
				if (crossAttribs2 != null)
				{
					attributes2.addAll(crossAttribs2);
				}

				view2.setViewAttributes(attributes2);
				view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

				view.setSubImageView(1, view2);
			}

			m_ImageController.addVoxelCubeView(0, view, 1);
		} // if (!dup)
		if (dup)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Resets the view of the current UI.
	 */
	public void onResetView()
	{
		// Also clears the selected saved view in the view button group, when the UI has one.
		getCurrentUI().resetView();

		if (getCurrentUI().getViewObjBGrp() != null)
			getCurrentUI().getViewObjBGrp().deselectViewOnReset();

	}

	/**
	 * Moves the image to a patient selected by the user.
	 * 
	 * @param cimage The image to move.
	 */
	public void onMoveImageToOtherPatient(CImage cimage)
	{

		Frame mainFrame = m_App.getMainFrame();

		// A null result from the permission check with its authentication dialog ends the move
		// without changes.
		if ((m_PermissionService.checkAnyPermissionWithAuthDlg(76)) == null)
			return;

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);
		if (patientSelectionDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();

			// Choosing the patient the image already belongs to only shows a warning.
			if (cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}

			// A copy of the image info is made with the new patient, the current user as updater
			// and zeroed update date and time. Only this copy is sent to the proxy.
			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
			imageInfo.setPatientID(cpatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			CImage updatedImage = new CImage(imageInfo, null);

			try
			{

				m_ImagingProxy.updateImage(updatedImage, m_App.getCurrentUser().getUserToken());

				String msg = ResImg.MSG_IMG_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);

			}
			catch (Throwable e)
			{
				RxLogWriter.LOG.catching(e);
				String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID() + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// These steps run only after a successful update. Every list entry with the moved
			// image's ID is removed, then the list is reloaded with the current image reset.
			int imageId = cimage.getImageID();
			if (m_CTImages != null)
			{
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext())
				{
					ImageInfo info = itr.next();
					if (info.getImageID() == imageId)
					{
						itr.remove();
					}
				}
			}

			boolean resetCurrentImage = true;
			setImageList(m_CTImages, false, resetCurrentImage);
		}
	}

	/**
	 * Delegates to the full overload, passing false, false and true for its three extra
	 * parameters.
	 */
	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage,
			boolean closePrevious)
	{
		process2DImage(cdimages, colorImage, pm, setSelected, profaceImage, closePrevious, false, false, true);
	}

}
