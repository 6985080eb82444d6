/*
 * Switches the 3D imaging panel between its sub-modules (explorer, panoramic, section/implant,
 * TMJ, superimpose, surface scan, jaw tracking, ceph and surgery). Each sub-module is a card in
 * m_MainPanel, shown through m_MainCardLayout. selectSubModule maps a requested index to its UI
 * and builds that UI on first use. It also moves licensed-feature holds from the previous
 * sub-module's code to the new one, toggles the toolbar button groups, shows the card and fires a
 * module-change event. getIndex turns the current UI key back into an index so selectSubModule
 * knows what to release, and the init methods build a UI, add it as a card and register it as a
 * listener before sending it a first image change event.
 */
package torrotor.module;
import java.awt.Cursor;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxProgressMonitor;
import torrotor.ceph.CephUI;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.VoxelCubeUI;
import cyrerex.RomexisSplitPaneUI;
import cyrerex.WindowGlue;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {
	public IImagingProxy m_ImagingProxy;
	public IRxApplication m_App;

	// ---------------------------- GUI Components ---------------------------
	public VoxelCubeUI m_VoxelCubeUI;
	public PanoramicUI m_PanoramicUI;
	public SectionUI m_SectionUI;
	public TMJUI m_TMJUI;
	public SuperimposeUI m_CompareUI;
	public SurfaceScanUI m_SurfaceScanUI;
	public JawTrackingUI m_JawTrackingUI;
	public SurgeryUI m_SurgeryUI;
	public CephUI m_CephUI;

	private JPanel m_MainPanel;
	/**
	 * Card names used with this layout: "E", "P", "C", "IMPL", "T", "M", "CEPHU", "SU", "S" and
	 * "J". Each name must match the one given when the UI was added to m_MainPanel, or show() will
	 * not switch to it.
	 */
	public MyCardLayout m_MainCardLayout;
	public ImageController m_ImageController;
	protected RendererPanelRT m_RendererPanel;

	public static final java.awt.Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Sub-module indices that selectSubModule compares against and getIndex returns. Index 0 is
	 * also accepted as the explorer, and getIndex falls back to 1 for keys it does not recognise.
	 */
	protected int m_ExplorerIndex = 1;
	protected int m_PanoramicIndex = 2;
	protected int m_SectionIndex = 3;
	protected int m_TMJIndex = 4;
	protected int m_CompareIndex = 5;
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;
	protected int m_SurgeryIndex = 8;
	protected int m_CephIndex = 9;
	/**
	 * Maps a sub-module index to the licensed feature code it needs. Indices absent from the map
	 * skip both acquiring and releasing a license.
	 */
	private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<>();

	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	private JPanel m_BlackModeBuffer;
	/**
	 * Background thread that builds the surgery UI. A new one starts only when none exists or the
	 * last one has finished, so repeated surgery requests during setup do not build it twice.
	 */
	Thread m_SurgeryInitThread;
	/**
	 * Returned by createUIDone; starts out false.
	 */
	boolean m_CreateUIDone = false;

	/**
	 * selectSubModule calls initSurfaceScanPanel and initJawTrackingPanel only while the matching
	 * flag is false.
	 */
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

	/**
	 * Returns true only when a sub-module was shown, or when surgery setup was started or is still
	 * running. It returns false when the index is already current, the current UI refuses the
	 * change, no license is granted, the surgery checks fail, or the feature is off or its data is
	 * missing.
	 */
	public boolean selectSubModule(int subModuleIndex) {
		// Precondition: a current UI must exist, because every path below dereferences
		// getCurrentUI().
		assert getCurrentUI() != null;

		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":called:" + getCurrentUI().getUIKey());
		boolean already = false;

		// Both 0 and 1 mean the explorer.
		if (subModuleIndex == 0 || subModuleIndex == 1) {
			if (getCurrentUI() == m_VoxelCubeUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_PanoramicIndex) {
			if (getCurrentUI() == m_PanoramicUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SectionIndex) {
			if (getCurrentUI() == m_SectionUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_TMJIndex) {
			if (getCurrentUI() == m_TMJUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_CompareIndex) {
			if (getCurrentUI() == m_CompareUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SurfaceScanIndex) {
			if (getCurrentUI() == m_SurfaceScanUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_JawTrackingIndex) {
			if (getCurrentUI() == m_JawTrackingUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_CephIndex) {
			if (getCurrentUI() == m_CephUI) {
				already = true;
			}
		}
		if (subModuleIndex == m_SurgeryIndex) {
			if (getCurrentUI() == m_SurgeryUI) {
				already = true;
			}
		}
		// Returning here, before the leave tasks and license handling, means a repeated click
		// changes nothing.
		if (already) {
			RxLogWriter.LOG.debug("Img3DModule:selectSubModule:sub module already selected, do nothing.");
			return false;
		}

		runOnLeaveModuleTasks(getCurrentUI());

		// A veto stops the switch, but the leave tasks above have already run by this point.
		if (!getCurrentUI().canChangeModule()) {
			return false;
		}

		m_ImageController.storeCurrentView();

		// hasProImage is only evaluated when there is no 3D image. With a 3D image it stays false,
		// and the surface-scan branch accepts either flag anyway.
		boolean has3dimage = m_ImageController.getCImage() != null;
		boolean hasProImage = (has3dimage) ? false : m_SurfaceController.hasSurfaceModels();
		// Computed up front because it also decides further down who fires the module-change
		// event: this method, or the surgery thread.
		boolean isReadyForSurgery = (subModuleIndex == m_SurgeryIndex) && m_featureQueryHelper.isSurgeryEnabled()
				&& has3dimage;

		// Captured before any switch, since the license release and the surgery thread's change
		// event both need the old UI's key and index.
		String previousUIKey = getCurrentUI().getUIKey();
		int previousIdx = getIndex(previousUIKey);

		String subModule = null;

		// Entering ceph sets the object visibility and leaving ceph resets it; both tests use the
		// UI that is current before the switch.
		if (m_CephUI != null) {
			if (subModuleIndex == m_CephIndex) {
				m_CephUI.setObjectVisibility();
			}
		}

		if (m_CephUI != null) {
			if (getCurrentUI() == m_CephUI) {
				m_CephUI.resetObjectVisibility();
			}
		}

		// try to acquire the license for the requested feature code.
		if (m_MapIndexToFeatureCode.containsKey(subModuleIndex)) {
			int featureCode = m_MapIndexToFeatureCode.get(subModuleIndex);

			// Feature code 104 is counted as acquired without asking m_App. Example: moving from
			// an index mapped to code A to one mapped to code B acquires B, releases 104, and the
			// block below then releases A.
			boolean licenseAcquired = (featureCode == 104)
					? true
					: m_App.acquireLicensedFeature(featureCode);

			if (!licenseAcquired) {
				JOptionPane.showMessageDialog(this, ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}

			// feature 104 needs no license of its own; any other feature releases it.
			if (featureCode != 104) {
				m_App.releaseLicensedFeature(104);
			}
		}

		// release the license of the previous sub-module, if any.
		if (subModuleIndex != previousIdx) {
			// previousIdx comes from getIndex on the old UI key, so a key it does not recognise
			// counts as index 1.
			if (m_MapIndexToFeatureCode.containsKey(previousIdx)) {
				m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
			}
		}

		// set the mouse cursor.
		this.setCursor(WAIT_CURSOR);
		// These buttons start enabled; the branches below switch off the ones their sub-module
		// does not use.
		enableAIButton(true);
		enableImportButtons(true);
		enableDDXButton(true);

		// select the requested module.
		if (subModuleIndex == 0 || (subModuleIndex == 1 && has3dimage)) {

			this.enableExplorerButtons(true);
			this.enableImagingButtons(has3dimage, false);

			// let the CardLayout switch to the other panel.
			setCurrentUI(m_VoxelCubeUI);
			m_MainCardLayout.show(m_MainPanel, "E");

			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_EXPLORER";
		}

		else if (subModuleIndex == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage) {
			// panoramic may not exist at the beginning so that if it is not created it must be.
			if (null == m_PanoramicUI) {
				initPanoramicUI();
			}

			setCurrentUI(m_PanoramicUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "P");

			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_PANORAMIC";
		}

		else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage) {
			// section ui may not exist at the beginning so that if it is not created it must be.
			if (null == m_SectionUI) {
				initSectionUI();
			}

			setCurrentUI(m_SectionUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "C");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			// The label depends on whether implants are enabled, even though the card shown is
			// "C".
			subModule = m_featureQueryHelper.isImplantEnabled() ? "ResImg3D.L_IMPLANTS" : "ResImg3D.L_CROSS_SECTION";
		}

		else if (subModuleIndex == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage) {
			// section ui may not exist at the beginning so that if it is not created it must be.
			if (null == m_SectionUI) {
				initSectionUI();
			}

			setCurrentUI(m_SectionUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "IMPL");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_IMPLANTS";
		}

		else if (subModuleIndex == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage) {
			if (null == m_TMJUI) {
				// The split-pane UI's static m_Black flag is raised only while the TMJ UI and its
				// card are built, and lowered again before the first image event.
				RomexisSplitPaneUI.m_Black = true;

				m_TMJUI = new TMJUI(
					m_App.getMainFrame(),
					this.isRenderingEnabled(),
					m_RendererPanel,
					this,
					m_ImageController,
					m_ActionController
				);

				addModuleChangeListener(m_TMJUI);
				m_ImageController.addImageChangeListener(m_TMJUI);
				m_MainPanel.add(m_TMJUI, "T");

				RomexisSplitPaneUI.m_Black = false;
				// Feeds the new UI an image change event from m_ImageController so it picks up the
				// already loaded image.
				m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}

			setCurrentUI(m_TMJUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);

			this.enableDDXButton(false);
			m_MainCardLayout.show(m_MainPanel, "T");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_TMJ";
		}

		else if (subModuleIndex == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
			if (null == m_CompareUI) {
				RomexisSplitPaneUI.m_Black = true;

				m_CompareUI = new SuperimposeUI(
					m_App.getMainFrame(),
					this.isRenderingEnabled(),
					m_RendererPanel,
					this,
					m_ImageController,
					m_ActionController
				);

				addModuleChangeListener(m_CompareUI);
				m_ImageController.addImageChangeListener(m_CompareUI);
				m_MainPanel.add(m_CompareUI, "M");

				RomexisSplitPaneUI.m_Black = false;

				// add annotation listener to renderer panel.
				if (isRenderingEnabled()) {
					m_CompareUI.addAnnotationListener(m_RendererPanel);
				}

				m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
			}

			// now the compare panel exists
			setCurrentUI(m_CompareUI);
			this.enableImagingButtons(has3dimage, false);
			this.enableExplorerButtons(false);
			this.enableCompareButtons(true);

			this.enableDDXButton(false);
			m_MainCardLayout.show(m_MainPanel, "M");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			// if no second image is available, ask the superimpose panel to load one.
			if (!m_ImageController.imageAvailable(1)) {
				try {
					Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
						@Override
						public void run() {
							m_CompareUI.importVolume();
						}
					};

					// The priority is one below the caller's, but never under MIN_PRIORITY; for
					// example, 5 gives 4, and 1 stays 1.
					thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
					thread.start();
				} catch (Throwable e) {
				}
			}
			subModule = "ResImg3D.L_SUPERIMPOSE";
		}

		else if (subModuleIndex == m_CephIndex && m_featureQueryHelper.is3dCephEnabled() && has3dimage) {
			if (null == m_CephUI) {
				initCephUI();
			}

			setCurrentUI(m_CephUI);
			// Ceph switches off both imaging button flags, even when a 3D image is loaded.
			this.enableImagingButtons(false, false);
			this.enableExplorerButtons(false);

			enableCephButtons(true);

			// let the CardLayout switch to the other panel.
			m_MainCardLayout.show(m_MainPanel, "CEPHU");
			if (FadeBoxPanel.m_BlackMode)
				m_BlackModeBuffer.setVisible(true);

			subModule = "ResImg3D.L_CEPH";
		}

		else if (isReadyForSurgery) {
			if (!m_VoxelCubeUI.checkCountOfDentalModels()) {
				this.setCursor(Cursor.getDefaultCursor());
				return false;
			}

			if (!m_VoxelCubeUI.checkSurgeryCase()) {
				this.setCursor(Cursor.getDefaultCursor());
				return false;
			}

			// A live setup thread means the request is already in progress, so no second thread is
			// started.
			if (null == m_SurgeryInitThread || !m_SurgeryInitThread.isAlive()) {
				m_SurgeryInitThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// surgery ui may not exist at the beginning so that if it is not created it must be.
						if (null == m_SurgeryUI) {
							initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
						}

						// Swing components are touched only on the event dispatch thread, after
						// initSurgeryUI has returned.
						SwingUtilities.invokeLater(() -> {
							Img3DModule.this.enableExplorerButtons(false);
							Img3DModule.this.enableImagingButtons(false, false);
							Img3DModule.this.enableSurgeryButtons(true);
							Img3DModule.this.enableImportButtons(false);
							Img3DModule.this.enableAIButton(false);

							Img3DModule.this.m_MainCardLayout.show(m_MainPanel, "SU");

							Img3DModule.this.setCurrentUI(m_SurgeryUI);

							if (FadeBoxPanel.m_BlackMode) {
								m_BlackModeBuffer.setVisible(true);
							}

							// notify the listeners that the module has changed.
							fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
						});
					}
				});
				m_SurgeryInitThread.start();
			}

			subModule = "ResImg3D.L_SURGERY";
		}

		else if (subModuleIndex == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled()
				&& (has3dimage || hasProImage)) {
			// Surface-scan setup runs once; the open-surface event follows it so listeners see the
			// initial state.
			if (false == m_SurfaceScanInitDone) {
				initSurfaceScanPanel();

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			setCurrentUI(m_SurfaceScanUI);
			this.enableExplorerButtons(false);
			this.enableImagingButtons(false, true);
			this.enableAIButton(false);

			this.enableDDXButton(false);

			// When no scan is current, open the first surface model.
			if (m_SurfaceController.hasSurfaceModels() && null == m_SurfaceController.getCurrentScan()) {
				SurfaceModel firstSurfaceModel = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
				CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);

				m_ImageController.fireOpenSurfaceImageEvent();
			}

			m_MainCardLayout.show(m_MainPanel, "S");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "ResImg3D.L_SURFACE";
		}
		// jaw tracking may not exist at the beginning so that if it is not created it must be.
		else if (subModuleIndex == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage) {
			if (!m_JawTrackingInitDone) {
				initJawTrackingPanel();
			}

			setCurrentUI(m_JawTrackingUI);
			this.enableExplorerButtons(false);
			this.enableImagingButtons(false, false);

			// Jaw-tracking buttons are enabled only while a scan is loaded.
			this.enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);

			m_MainCardLayout.show(m_MainPanel, "J");
			if (FadeBoxPanel.m_BlackMode) {
				m_BlackModeBuffer.setVisible(true);
			}

			subModule = "Jaw Motion";
		} else {
			RxLogWriter.LOG
					.debug("Img3DModule:selectSubModule:no change to index:" + subModuleIndex + ":finished:"
							+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());

			// Leaving surface scan for a sub-module that could not open shows a warning. This
			// happens, for example, when surface models are loaded but there is no 3D image.
			if (previousIdx == m_SurfaceScanIndex && subModuleIndex != m_SurfaceScanIndex
					&& !(has3dimage && isReadyForSurgery)) {
				JOptionPane.showMessageDialog(
					WindowGlue.getAlwaysOnTopFrame(),
					ResImg.MSG_OPEN_CBCT,
					ResImg.L_INVALID_DATA_TYPE,
					JOptionPane.WARNING_MESSAGE
				);
			}

			setCursor(Cursor.getDefaultCursor());
			return false;
		}
		RxLogWriter.LOG.debug("Img3DModule:selectSubModule:" + subModuleIndex + ":finished:"
				+ getCurrentUI().getUIKey() + ":" + m_MainCardLayout.getCurrentCard());

		// A page view is sent only when a branch above set the label.
		if (null != subModule) {
			UsageTrackingTools.sendPageView(subModule, true);
		}

		// pause the renderer during the switch and resume it shortly afterwards.
		if (!isReadyForSurgery) {
			if (null != m_RendererPanel) {
				// m_InSelectSubModule is raised before the event and cleared about 100 ms later on
				// the waiter thread, which then calls update. The flag is set and cleared on
				// different threads.
				m_RendererPanel.m_InSelectSubModule = true;
			}

			fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
			if (subModule != null && subModule.equals("ResImg3D.L_SURFACE")) {
				this.enableDDXButton(false);
			}

			showCurrentSubModuleOnSwingEDT();

			Thread waiter = new Thread(() -> {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}

				if (null != m_RendererPanel) {
					m_RendererPanel.m_InSelectSubModule = false;
					m_RendererPanel.update();
				}
			});
			waiter.start();
		}

		this.setCursor(Cursor.getDefaultCursor());
		return true;
	}

	/**
	 * When called from selectSubModule, this runs on m_SurgeryInitThread rather than the event
	 * dispatch thread. It returns the monitor with progress at 80 of the range 0 to 100.
	 */
	public RxProgressMonitor initSurgeryUI(String progressMonObjectMessage) {
		// The monitor is created before the surgery UI because it is passed into the SurgeryUI
		// constructor.
		RxProgressMonitor progressMonitor = new RxProgressMonitor(
			m_App.getMainFrame(),
			this,
			progressMonObjectMessage,
			ResImg.L_PLEASE_WAIT,
			0,
			100,
			false,
			false
		);

		// select the orthognathic surgery analysis unless the ceph UI exists.
		if (null == m_CephUI) {
			m_ActionController.getCephContainer().setSelectedAnalysis("Orthognathic Surgery");
		}

		m_SurgeryUI = new SurgeryUI(
			m_App.getMainFrame(),
			this.isRenderingEnabled(),
			m_RendererPanel,
			this,
			m_ImageController,
			m_ActionController,
			m_ImagingProxy,
			m_App,
			progressMonitor
		);

		// Zero delays make the monitor pop up at once instead of waiting to judge how long the
		// work takes.
		progressMonitor.setMillisToDecideToPopup(0);
		progressMonitor.setMillisToPopup(0);

		progressMonitor.setProgress(0);
		progressMonitor.show();

		// The "SU" card is only added here; selectSubModule shows it later through invokeLater.
		m_MainPanel.add(m_SurgeryUI, "SU");
		progressMonitor.setProgress(25);

		this.addModuleChangeListener(m_SurgeryUI);
		progressMonitor.setProgress(45);

		m_ImageController.addImageChangeListener(m_SurgeryUI);
		if (isRenderingEnabled()) {
			m_SurgeryUI.addAnnotationListener(m_RendererPanel);
		}

		m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
		progressMonitor.setProgress(80);

		return progressMonitor;
	}

	/**
	 * Mirrors initSurgeryUI. Each of the two picks its own analysis only when the other UI has not
	 * been built yet, so whichever is built first decides the shared selection.
	 */
	public void initCephUI() {
		// set up analysis to tfa unless the surgery UI exists.
		if (null == m_SurgeryUI) {
			m_ActionController.getCephContainer().setSelectedAnalysis("TFA Perrotti Analysis");
		}

		m_CephUI = new CephUI(
			m_App.getMainFrame(),
			this.isRenderingEnabled(),
			m_RendererPanel,
			this,
			m_ImageController,
			m_ActionController,
			m_ImagingProxy,
			m_App
		);

		// The "CEPHU" name must match the one selectSubModule passes to the card layout.
		m_MainPanel.add(m_CephUI, "CEPHU");

		this.addModuleChangeListener(m_CephUI);
		m_ImageController.addImageChangeListener(m_CephUI);

		// add annotation listener to renderer panel.
		if (isRenderingEnabled()) {
			m_CephUI.addAnnotationListener(m_RendererPanel);
		}

		// Primes the new ceph UI with the current image, as the other init paths do.
		m_CephUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
	}

	/**
	 * Tests the key against each sub-module in a fixed order, and the first match wins. A key
	 * matching none of them returns 1, the explorer index.
	 */
	public int getIndex(String uiKey) {
		if (Constant3D.keyOfExplorer(uiKey)) {
			return m_ExplorerIndex;
		}

		if (Constant3D.keyOfPanoramic(uiKey)) {
			return m_PanoramicIndex;
		}

		if (Constant3D.keyOfCrossSec(uiKey)) {
			return m_SectionIndex;
		}

		if (Constant3D.keyOfTMJ(uiKey)) {
			return m_TMJIndex;
		}

		if (Constant3D.keyOfSuperimpose(uiKey)) {
			return m_CompareIndex;
		}

		if (Constant3D.keyOfSurfaceScan(uiKey)) {
			return m_SurfaceScanIndex;
		}

		if (Constant3D.keyOfJawTracking(uiKey)) {
			return m_JawTrackingIndex;
		}

		if (Constant3D.keyOfCeph(uiKey)) {
			return m_CephIndex;
		}

		if (Constant3D.keyOfSurgery(uiKey)) {
			return m_SurgeryIndex;
		}

		return 1;
	}

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

}
