/*
 * Img3DModule is the Swing panel for the 3D imaging module: it builds the toolbar buttons, groups
 * them per view, opens a tool popup and switches which image the module shows. Most of the work is
 * in setCImage. It takes the outgoing image from the ImageController, or from the
 * SurfaceController if the first has none, and saves that image's view, edited volume and surgery
 * data. It then clears the controllers and checks the new image. It passes the new image to the
 * surface or volume controller, picks a sub-module tab and queues renderer refreshes on the event
 * thread. Shared state includes m_RendererPanel.m_InSetCImage, which is true while a change is in
 * progress, plus m_UseJawTrackingTab and first. fillButtonArrays must run after the buttons exist,
 * because each array keeps the references it finds at that moment.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.ActionController;
import torrotor.persistence.SegmentTreeDataPersistence;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.GlobalStatusText;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMDcmTools;
import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	/**
	 * Recently opened images. setCImage creates this list when it first needs it and adds copies
	 * of ImageInfo through addFirstNoDuplicates_m_CTImages.
	 */
	public LinkedList<ImageInfo> m_CTImages;	
	public IRxApplication m_App;
	public VoxelCubeUI m_VoxelCubeUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public SurgeryUI m_SurgeryUI;
	public ImageController m_ImageController;

	protected RendererPanelRT m_RendererPanel;
	protected CUser m_CUser;
	protected AbstractButton m_ButtonExport, m_ButtonExportSTL, m_ButtonPrint, m_ButtonReset3DView, m_ButtonIOScanImport;
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;
	private AbstractButton m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts;
	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp, m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin, m_ButtonLaunchNobel, m_ButtonLaunchSimplant, m_ButtonSave2D, m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix, m_ButtonExportTo360Imaging, m_ButtonExportToMaestro, m_ButtonCeph, m_ButtonCloud, m_ButtonDDXCloud, m_ButtonDeleteImage;
	/**
	 * Every ToolPopup that showPopup creates receives this list.
	 */
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected AbstractButton[] m_ImagingButtons, m_ExplorerButtons, m_ProFaceButtons, m_CompareButtons, m_CephButtons, m_SurgeryButtons;
	public ProgressMonitor m_ProgressMonitor;
	public VolumePreview m_VolumePreview;
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	/**
	 * Tab indexes that setCImage passes to selectSubModule for surface-scan and jaw-tracking
	 * images.
	 */
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	private boolean m_isMPRClient;
	ToolPopup m_ToolPopUp;
	/**
	 * Stays true until setCImage receives an image whose ImageInfo type is 5. While it is true,
	 * the clearing step runs even when no image is current.
	 */
	protected boolean first = true;

	/**
	 * Only one popup exists at a time, because any open popup is closed first. A buttons provider
	 * is passed only when the source implements IPopupMenuButtons.
	 */
	public void showPopup(Point p, Object src)
	{
		closePopup();
		IPopupMenuButtons buttonsProvider = null;
		if (src instanceof IPopupMenuButtons) // FIXME instanceof is not such a
												// good choice
			buttonsProvider = (IPopupMenuButtons) src;
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, getCurrentUI(), buttonsProvider);
		// The caller's Point is changed in place. For example, with p.y 700, a popup height of 200
		// and a screen height of 800, the shift is 100 and the popup opens at y 600.
		int screenHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;
		// keep the popup inside the usable screen area
		if ((p.y + m_ToolPopUp.getPreferredSize().height) > screenHeight)
		{
			int nYShift = (p.y + m_ToolPopUp.getPreferredSize().height) - screenHeight;
			p.y = p.y - nYShift;
		}
		m_ToolPopUp.setLocation(p);
		m_ToolPopUp.setVisible(true);
	}

	/**
	 * Cancels and disposes the popup, then drops the reference, so calling this again does
	 * nothing.
	 */
	public void closePopup()
	{
		if (m_ToolPopUp != null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
	}

	/**
	 * Every button starts disabled and takes the tooltip as its tracking name when textForTracking
	 * is null. The icon is required: its image width and height fix the minimum, preferred and
	 * maximum size, so the layout never stretches the button.
	 */
	public static AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, String textForTracking, boolean isToggleButton)
	{
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);

		AbstractButton button = null;

		if (isToggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);

		if (icon != null)
			button.setIcon(icon);
		if (selectedIcon != null)
		{
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null)
			button.setRolloverIcon(rolloverIcon);

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setEnabled(false);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		if (textForTracking != null)
			button.putClientProperty("trackName", textForTracking);
		else
			button.putClientProperty("trackName", toolTip);

		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		button.setOpaque(false);

		return button;
	}

	/**
	 * One button can sit in several groups. A field that is still null when this runs goes into
	 * the arrays as null and stays null there, even if a button is created later.
	 */
	protected void fillButtonArrays()
	{
		m_ImagingButtons = new AbstractButton[] { m_ButtonDicomPrint, m_ButtonDicomStorage, m_ButtonLaunchApp, m_ButtonExportTo3DDiagnostix, m_ButtonExportTo360Imaging, m_ButtonExportToMaestro, m_ButtonLaunchCodiagnostix, m_ButtonLaunchDolphin,
				m_ButtonLaunchNobel, m_ButtonLaunchSimplant, m_ButtonExport, m_ButtonSave2D, m_ButtonCeph, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage, m_ButtonSave3DView, m_ButtonReset3DView, m_ButtonIOScanImport, m_ButtonRadiology,
				m_ButtonCloud, m_ButtonDDXCloud, m_ButtonExportSTL, };
		m_ExplorerButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonEliminateArtifacts, m_ButtonStitch };
		m_ProFaceButtons = new AbstractButton[] { m_ButtonCaptureCBCT, m_ButtonCaptureImpression, m_ButtonSave2D, m_ButtonPrint, m_ButtonProperties, m_ButtonDeleteImage, m_ButtonExport, m_ButtonLaunchApp, m_ButtonReset3DView, m_ButtonCloud,
				m_ButtonDDXCloud, m_ButtonExportToMaestro, m_ButtonExportSTL };
		m_SurgeryButtons = new AbstractButton[] { m_ButtonExport, m_ButtonExportSTL, m_ButtonCloud, m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };
		m_CephButtons = new AbstractButton[] { m_ButtonReset3DView, m_ButtonProperties, m_ButtonDeleteImage };
		m_CompareButtons = new AbstractButton[] { m_ButtonSave2D, m_ButtonPrint, m_ButtonDicomPrint, m_ButtonSave3DView, m_ButtonReset3DView, };
	}

	/**
	 * Read by setCImage: when true, a 3D image skips the surface controller and opens on the
	 * jaw-tracking tab.
	 */
	private boolean m_UseJawTrackingTab = false;

	/** Opens the selected image in the jaw tracking tab */
	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}

	/**
	 * Counts the setCImage calls that get past the check for a missing UI.
	 */
	int call_count = 0;
	/**
	 * Set at the start of each setCImage call so the last line can log how long the call took.
	 */
	long setcimage_start_time = 0;
	/**
	 * Overlays waiting for the next image that loads into the ImageController. They are added to
	 * the SurfaceController once, then the list is dropped.
	 */
	ArrayList<CImage> m_ImportedProfaceOverlays;
	String m_GlobalStatusText = null;
	public JLabel m_GlobalStatusLabel = null;

	/**
	 * Saves the outgoing image first and only then loads newImage. This order matters because the
	 * save reads the controllers' current state, which the clearing step later removes.
	 */
	public void setCImage(CImage newImage, boolean addToRecent)
	{
		if (m_VoxelCubeUI == null)
			return; // UI not created yet
		call_count++;

		// Surface-scan images are held by the SurfaceController, so it is asked when the volume
		// controller has no image.
		CImage currentImage = m_ImageController.getCImage();
		if (currentImage == null)
			currentImage = m_SurfaceController.getCurrentScan();

		if (currentImage == null && newImage == null)
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}

		// Tells the renderer a change is in progress. The flag is cleared only in the event-thread
		// task queued at the end of this method.
		if (m_RendererPanel != null)
			m_RendererPanel.m_InSetCImage = true;

		setcimage_start_time = System.nanoTime();

		// Full saving runs only for a current image with status 1 that is not of type 8. A type-8
		// PM image only gets its autostorage attribute refreshed, in the else-if below.
		if (currentImage != null && currentImage.getImageInfo().getStatus() == 1 && currentImage.getImageType() != 8)
		{
			if (currentImage.isPmImage())
			{
				// Attribute 181 stores the level shifted by -1000, so a level of 1400 is saved as
				// 400. Attribute 180 stores the window unchanged.
				currentImage.replaceAttribute(181, m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000"));
				currentImage.replaceAttribute(180, m_ImageController.getVoxelCubeWindow());
				PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
			}
			RxLogWriter.LOG.debug("Img3DModule:setCImage()");

			m_ImageController.storeCurrentView();

			// get renderer volume data for saving it as attribute
			byte[] data = null;
			if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null)
				data = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();

			// Cleaned volume bytes are saved as binary attribute 1900. If there are none, a stored
			// attribute 1900 is deleted and its status set to 3, but only when the ray-tracing
			// panel reports that earlier edits were reverted. Exceptions are only logged so the
			// image change goes on.
			if (data != null)
			{
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data...");
					m_ImageController.saveBinaryFileToImageAttrib(1900, data);
					RxLogWriter.LOG.debug("Img3DModule:setCImage:writing cleaned volume data done.");
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			} else
			{
				try
				{
					ImageAttrib iattr = currentImage.getAttrib(1900);
					if (iattr != null)
					{
						if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null && m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits())
						{
							RxLogWriter.LOG.debug("Img3DModule:setCImage:deleting cleaned volume data...");
							m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(currentImage, 1900);
							iattr.setStatus(3);
						}
					}
				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}

			boolean isRelevantSurgeryProcedure = currentImage instanceof CBoneSegment && ((CBoneSegment) currentImage).hasSegmentChilds();

			// The segment-tree save path runs only when the dev-env property is false and the
			// image is a CBoneSegment with segment children. Otherwise the plain dirty check and
			// updateCurrentImage apply.
			boolean isProdEnv = !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			if (!isProdEnv || !isRelevantSurgeryProcedure)
			{
				if (currentImage.isDirty())
				{
					RxLogWriter.LOG.debug("Img3DModule:setCImage:updating image");
					m_ImageController.updateCurrentImage();
				} else RxLogWriter.LOG.debug("Img3DModule:setCImage:no image update needed");
			} else
			{
				// With no surgery container, the current image is taken as the root and the data
				// is assumed dirty, so a save is always attempted.
				boolean isDirty = true;
				CBoneSegment surgery_root = null;
				if (m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null)
				{
					surgery_root = m_SurgeryUI.getSurgeryContainer().getRootSegment();
					isDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();
				} else
				{
					surgery_root = (CBoneSegment) currentImage;
					isDirty = true;
				}

				if (isDirty)
				{
					RxLogWriter.LOG.info("Fetching the patient again...");
					CPatient patient = null;
					try
					{
						// If fetching the patient fails, patient stays null and the user gets an
						// error dialog instead of the tree save.
						patient = new CPatient(m_App.getResourceProxy().selectCPerson(surgery_root.getImageInfo().getPatientID()));
					} catch (Exception e)
					{
						RxLogWriter.LOG.error("Failed fetching patient for saving segment tree data");
					}

					RxLogWriter.LOG.info("Updating current Surgery data before image change/close");
					// The current operation step is updated before the save so the saved tree
					// includes it.
					if (m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null)
						m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOrFinalOpStep();
					if (null != patient)
					{
						double pixelSize_mm = currentImage.getPixelSize_mm();
						SegmentTreeDataPersistence.saveTreeChildsRecursivelyInReversedOrder(m_App, m_ActionController, patient, (CBoneSegment) currentImage, true, pixelSize_mm, 0, null, null, null, new AtomicBoolean(false));

					} else
					{
						JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.E_FAILED_TO_UPDATE_DB, ResBase.L_FAILED, JOptionPane.ERROR_MESSAGE);
					}
				} else RxLogWriter.LOG.info("Current Surgery data already uptodate - no need to re-save before image change/close");
			}
		} else if (currentImage != null && currentImage.getImageType() == 8 && currentImage.isPmImage())
		{ // update Autostorage attributes
			PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null) ? m_CUser.getPersonID() : 0);
		}

		// The MPR client never clears the controllers here.
		if ((currentImage != null || first) && !m_isMPRClient)
		{

			if (newImage != null && newImage.getImageInfo() != null && newImage.getImageInfo().getImageType() == 5)
				first = false;

			if (currentImage != null)
			{
				// Slots 0 and 1 of the ImageController, plus its surface images, are cleared
				// before the new image is set.
				m_ImageController.clearImage(0);
				m_ImageController.clearImage(1);
				m_ImageController.clearSurfaceImages();
			}
			if (m_SurfaceScanUI == null)
				m_SurfaceController.clearSurfaceModels();
		}
		// Drops the local reference to the outgoing image and asks the JVM to run pending
		// finalizers.
		if (currentImage != null)
		{
			currentImage = (CImage) null;
			System.runFinalization();
		}
		if (newImage != null)
		{
			// check orientation validity
			if (!ImageTools.check3DImageOrientation(newImage))
			{
				final String options[] = { ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL };
				int ret = JOptionPane.showOptionDialog(this, // parent
						ResImg3D.MSG_NON_SUPPORTED_ORIENTATION, // message
						ResImg3D.ERR_NON_SUPPORTED_ORIENTATION, // title
						JOptionPane.OK_CANCEL_OPTION, // option type
						JOptionPane.ERROR_MESSAGE, // messageType
						null, // icon
						options, // options
						options[1] // initialValue
				);
				// Index 0 of the options array is the accept choice.
				if (ret != 0) // 0 = accept
					return;
			}

			if (addToRecent)
			{
				// A copy of the ImageInfo goes into the recent list rather than the image's own
				// object.
				final ImageInfo ii = new ImageInfo(newImage.getImageInfo());
				if (m_CTImages == null)
					m_CTImages = new LinkedList<>();
				addFirstNoDuplicates_m_CTImages(ii);
				setImageList(m_CTImages, true, true);
			}
		}
		// A new image that is not type 5 goes to the SurfaceController, provided surface scan or
		// jaw tracking is enabled, the jaw-tracking tab flag is off and the subtype is not 112.
		// Type-5 images, and a null image, go to the ImageController instead.
		if (newImage != null && (newImage.getImageInfo() == null || newImage.getImageInfo().getImageType() != 5))
		{
			if ((m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled()) && !m_UseJawTrackingTab && newImage.getImageInfo().getImageSubType() != 112)
			{
				m_SurfaceController.setCImage(newImage);
				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(newImage);
			}
		} else
		{
			// Slot 1 is always cleared here, so only slot 0 holds the new image.
			m_ImageController.setCImage(newImage, 0); // will
														// clear
														// image
														// if
														// null
			m_ImageController.setCImage(null, 1); // just
													// clear
													// image
			if (m_ImageController.imageAvailable())
			{
				if (m_ImportedProfaceOverlays != null && m_ImportedProfaceOverlays.size() > 0)
				{
					for (CImage img : m_ImportedProfaceOverlays)
						m_SurfaceController.addOverlay(img);
					m_ImportedProfaceOverlays = null;
				}
				if (m_SurfaceController.getSurfaceModels() == null)
					m_SurfaceController.loadSurfaceModels(null);
				// When surface models exist but no scan is current, the owner image of the first
				// model becomes the current scan.
				if (m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null)
				{
					SurfaceModel model = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
					CImage cimage = model.getOwnerCImage();
					m_SurfaceController.setCImage(cimage);
				}

				// check for edited volume
				byte[] edited_vol_b = null;

				try
				{
					// Restores the edited volume that an earlier switch stored as attribute 1900.
					// A failed load is only logged, and the renderer then keeps its unedited
					// volume.
					if (newImage.getAttrib(1900) != null)
					{
						RxLogWriter.LOG.debug("Img3DModule:setCImage:trying to load edited volume data");
						edited_vol_b = m_ImageController.getImageAttribBinaryFile(1900);
					} else RxLogWriter.LOG.debug("Img3DModule:setCImage:image has no edited volume data");

				} catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}

				if (edited_vol_b != null && m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel != null)
					m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(edited_vol_b);
			}
		}

		// set the Orientation at last to be properly updated
		m_ImageController.resetExplorerOrientations();
		m_ImageController.resetPanoramicOrientations();

		// Type-5 images enable the imaging buttons and a null image disables them. Other image
		// types enable their own button groups further down.
		if (newImage == null || newImage.getImageType() == 5)
		{
			enableImagingButtons(newImage != null, false);
		}

		// Example: with jaw tracking enabled and a new image of subtype 112, the tab is
		// m_JawTrackingIndex, which is 7. With only surface scan enabled it is m_SurfaceScanIndex,
		// which is 6. A type-5 image always gets tab 1.
		int tabindex = 0;
		if (newImage != null)
		{
			if (m_ImageController.imageAvailable())
			{
				m_ImageController.openImage();
			} else if (m_SurfaceController.imageAvailable())
			{
				if (m_ProgressMonitor != null)
					m_ProgressMonitor.close();
				m_ImageController.fireOpenSurfaceImageEvent();
			}

			// The volume summary is kept in m_GlobalStatusText and shown with trailing spaces as
			// padding.
			m_GlobalStatusText = ImageTools.getVolumeInfoString(newImage);
			m_GlobalStatusLabel.setText(m_GlobalStatusText + "      ");

			setCurrentUI(m_VoxelCubeUI);
			if (newImage.getImageType() == 5)
				tabindex = 1;
			else
			{
				// for 3d image
				if (m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
				{
					if (m_featureQueryHelper.isJawTrackingEnabled() && (m_UseJawTrackingTab || newImage.getImageInfo().getImageSubType() == 112))
					{
						enableJawTrackingButtons(true);
						tabindex = m_JawTrackingIndex;
					} else if (m_featureQueryHelper.isSurfaceScanEnabled())
					{
						enableProFaceButtons(true);
						tabindex = m_SurfaceScanIndex;
					} else
						tabindex = 0; // 3d tabindex
				} else
					tabindex = 0; // 3d tabindex
			}
		} else
		{
			// With no new image, the status label and the global status are cleared.
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText(" ");
			m_GlobalStatusText = null;
			GlobalStatusText.clearStatus();
			tabindex = 0; // 3d tabindex
		}

		// Exceptions here are only logged, so the recent-list switches and renderer updates below
		// still run.
		try
		{
			if (m_ProgressMonitor != null)
				m_ProgressMonitor.close();
			// when the tab is not switched, refresh the current UI directly
			if (!selectSubModule(tabindex))
			{
				getCurrentUI().setSizes();

				if (m_RendererPanel != null)
				{
					// Sends a type-3 "E" module-change event so the renderer refreshes for the
					// sub-module that is already showing.
					final ModuleChangeEvent moduleChangeEvent = new ModuleChangeEvent(this, 3, "E", null);
					m_RendererPanel.moduleChangePerformed(moduleChangeEvent);
				}
			}
		} catch (Exception e)
		{
			RxLogWriter.LOG.error(e);
		}

		if (newImage != null)
		{
			RxLogWriter.LOG.debug("Img3DModule:setCImage: imageID: " + newImage.getImageID());
		}
		newImage = null;

		// Renderer switches are refreshed only when the image was added to the recent list.
		if (addToRecent)
			if (m_RendererPanel != null)
				m_RendererPanel.updateSwitches();

		// init renderer content ...
		if (m_RendererPanel != null)
		{
			// The nested invokeLater runs Java3D in a later event than ray tracing, so ray tracing
			// always updates first. Generation state "E" is enabled only after both have run.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_RendererPanel.m_InSetCImage = false;
					m_RendererPanel.updateRaytracing();

					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							m_RendererPanel.updateJava3D();
							m_ActionController.setGenerationState("E", true);
						}
					});
				}
			});
		} else
		{
			// With no renderer panel, only generation state "E" is re-enabled.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					m_ActionController.setGenerationState("E", true);
				}
			});
		}

		// Converts nanoseconds to seconds: 2,500,000,000 ns is logged as 2.5 s.
		RxLogWriter.LOG.debug("Img3DModule:setCImage:took:" + (float) ((System.nanoTime() - setcimage_start_time) / 1e9) + " s");
	}

}
