/*
 * Builds and drives the section view of the 3D module: an axial and a panoramic panel side by side
 * above the cross-section panel, optionally next to a 3D renderer, plus a right-hand control panel
 * whose collapsible sections are opened and closed by index through a PanelFiFo. The class listens
 * to action-mode, module, slice and image events from the shared controllers and turns them into
 * divider moves, renderer attach and detach, and refreshes of views and sliders. A view is saved
 * as a list of ViewAttrib entries, each keyed by attribute id and sub-panel key ("CA", "CP",
 * "CC"), in getViewAttributes, and setView reads the same pairs back. Several multi-step updates
 * first switch the controller's generation state off and afterwards restore it to m_Selected.
 * Implant editing and the implant commands exist only when the constructor's implantEnabled flag
 * is set, and guide (arch) mode also needs a renderer panel.
 */
package torrotor.implant;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javafx.scene.input.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicPanel;
import torrotor.panoramic.PanoramicScrollPanel;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.GuideCreation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SegmentedToothNavigationPanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

/**
 * createGUI registers this class with the controller for its own mode and slice changes. The three
 * divider listeners built there keep the maximize buttons, the scroll bars and the renderer in
 * step with the split panes.
 */
public class SectionUI extends AbstractUI
		implements ActionModeChangeListener, ModuleChangeListener, SliceChangeListener {

	private static final long serialVersionUID = 1L;

	// cross sections
	private ScrollPanel m_PanelSS;
	// axial
	private ScrollPanel m_PanelAS;
	// panoramic
	private PanoramicScrollPanel m_PanelPS;

	// renderer pane
	private JPanel m_PanelR;
	/** nerve editor sub-module */
	private NerveEditor m_NerveEditor;

	/**
	 * Panel change listener for upper panel, which is attached to the m_UpperPanel
	 */
	private PropertyChangeListener m_UpperPanelListener;
	/** Panel change listener for lower panel */
	private PropertyChangeListener m_LowerPanelListener;
	// Panel change listener for center panel
	private PropertyChangeListener m_CenterPanelListener;

	/**
	 * Created only when the module is not in viewer mode (see createGUI), so it stays null in a
	 * viewer.
	 */
	private SegmentedToothNavigationPanel m_ToothNavigator;
	// UI tweaks for right panel.
	private JPanel m_ToothNavigationPanel;
	private JPanel m_ToothNavigationLabelPanel;
	/**
	 * A vertical strut placed after the tooth navigation panel; it is passed to the navigator as a
	 * related panel, together with the label panel.
	 */
	private Component m_ToothNavigationPanelPadding;

	/**
	 * The panoramic curve section of the control panel, stored as its strut-wrapped version; its
	 * label click shows and hides it through the FiFo at the panoramic index.
	 */
	private JPanel m_PanPanel;

	private JPanel m_PanLabelPanel;

	// =====panels in right panel
	private JPanel m_ImplantToolsPanel;
	private JPanel m_ImplantToolsLabelPanel;
	/**
	 * Fixed at construction. It decides whether the implant section exists, whether the implant
	 * deletion prompts run, whether the renderer section sits at FiFo index 5 or 4, and which
	 * local setting ids hold the divider positions.
	 */
	private boolean m_ImplantEnabled = true;
	/**
	 * Empty when implants are disabled. Every use goes through ifPresent or isPresent, except
	 * getImplantEditor.
	 */
	private Optional<ImplantEditor> m_ImplantEditor = Optional.empty();
	/**
	 * The index of the object browser section in m_PanelFiFo. It is always the last section added,
	 * so its value depends on which optional sections were created before it.
	 */
	private int m_ObjectBrowserFiFoIndex;
	/**
	 * True while shift or control is held (see keyPressed and keyReleased). It is copied into each
	 * Implant2D that becomes current, which then shows its resize controls.
	 */
	private boolean m_ResizeMode = false;
	/**
	 * Kept so that arch mode can take the glue out of the control panel together with the object
	 * browser, and put it back after it.
	 */
	private Component m_GlueAfterBrowserPanel;

	/**
	 * Set by archMode(true) when the guide starts. It is cleared again by archMode(false) or when
	 * the start fails; canChangeModule refuses a module change while it is set.
	 */
	GuideCreation m_Guide;

	/**
	 * The panoramic orientations come from the image controller before any UI is built.
	 * implantEnabled only takes effect for createGUI because it is stored before that call.
	 */
	public SectionUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule img3DModule,
			ImageController imageController, ActionController actionController, boolean implantEnabled) {

		super(owner, imageController.getPanoramicOrientations(), // panoramic orientation
				enableRenderer, // view renderer?
				rendererPanel, // renderer panel
				img3DModule, // Img3dModule
				imageController, // ImageController
				actionController // VoxelCubeController
		);

		// Must exist before createGUI, which adds every control section to it by index.
		m_PanelFiFo = new PanelFiFo(true);

		m_ImplantEnabled = implantEnabled;

		// Builds the panels and, when implants are enabled, the ImplantEditor. registerCommands
		// below relies on both, so it has to come after this call.
		createGUI();
		// this will resets the library to use the implant plan of controller
		m_Controller.resetImplantLibrary();
		img3DModule.loadSecondaryModuleLocalSettings();
		registerCommands();

	}

	/**
	 * Returns the UI key of this module.
	 *
	 * @return the UI key of this module
	 */
	@Override
	public String getUIKey() {
		// Every sub-panel key used in this class ("CA", "CP", "CC") starts with this key.
		// moduleChangePerformed compares it with the event's module key to decide whether this
		// module became active.
		return "C";
	}

	/**
	 * getViewAttributes: return a list of view attributes including 3D rendering
	 * parameters
	 *
	 * @param viewId          of this view (not the annotation id)
	 * @param includeRenderer true to include render variables in the list
	 * @return linked list of ViewAttributes
	 */
	@Override
	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
		// Attribute ids pair with values the same way setView reads them back: 2 and 3 hold the
		// data range, 4 the thickness, 5 the distance, 6 the panel count, 7 the row count, 9 the
		// section width, 24 the cross-section slice and 1 the current panoramic curve id.
		LinkedList<ViewAttrib> attributes = new LinkedList<>();
		ViewAttrib viewAttr;
		viewAttr = createViewAttrib(viewId, 2, getUIKey(), m_Controller.getDataRangeMin(getUIKey()));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 3, getUIKey(), m_Controller.getDataRangeMax(getUIKey()));
		// The thickness, distance and width values are formatted with m_DecimalFormat and parsed
		// back, so they are stored rounded to that format's precision rather than at full double
		// precision.
		attributes.add(viewAttr);
		// axial panel attributes
		viewAttr = createViewAttrib(viewId, 4, "CA",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CA"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CA",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CA"))).doubleValue());
		attributes.add(viewAttr);
		// Panel count and row count are stored separately. setView divides them to get the column
		// count; for example, 6 panels in 2 rows gives 3 columns.
		viewAttr = createViewAttrib(viewId, 6, "CA", m_PanelAS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CA", m_PanelAS.getRowCnt());
		attributes.add(viewAttr);
		// panoramic panel attributes
		viewAttr = createViewAttrib(viewId, 1, "CP", m_Controller.getCurrentPanoramicId(getUIKey()));
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 4, "CP",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CP"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CP",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CP"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 6, "CP", m_PanelPS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CP", m_PanelPS.getRowCnt());
		attributes.add(viewAttr);
		// cross section panel attributes
		viewAttr = createViewAttrib(viewId, 4, "CC",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CC"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 5, "CC",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CC"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 9, "CC",
				Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CC"))).doubleValue());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 6, "CC", m_PanelSS.getPanelCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 7, "CC", m_PanelSS.getRowCnt());
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 24, "CC", m_PanelSS.getDSlice());
		attributes.add(viewAttr);

		// Boolean modes are stored as 1 or 0. When setView reads them back, some attributes count
		// any non-zero value as on and others only exactly 1.
		viewAttr = createViewAttrib(viewId, 25, "CC", m_PanelSS.getFullArcMode() ? 1 : 0);
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 29, "CC", m_PanelSS.getArchMirrorMode() ? 1 : 0);
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 54, "CC", m_PanelSS.getMirrorMode() ? 1 : 0);
		attributes.add(viewAttr);

		viewAttr = createViewAttrib(viewId, 30, "CP", m_Controller.getPanoramicAutoAdjust(getUIKey()) ? 1 : 0);
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 31, "CP", m_Controller.getPanoramicAutofocus(getUIKey()) ? 1 : 0);
		attributes.add(viewAttr);
		viewAttr = createViewAttrib(viewId, 60, "CC", m_PanelSS.getTangentMode() ? 1 : 0);
		attributes.add(viewAttr);
		// centric
		boolean centricMode = m_PanelSS.getImplantCentricMode();
		// The centric attributes 56 to 59 are written only while centric mode is on. setView
		// treats their absence as mode off and angle 0, and keeps the current width and height
		// when either stored value is not positive.
		if (centricMode) {
			viewAttr = createViewAttrib(viewId, 56, "CC", centricMode ? 1 : 0);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 57, "CC", m_Controller.getCentricViewAngle());
			attributes.add(viewAttr);
			double[] centricParameters = m_Controller.getCentricViewParameters();
			// Width and height come from the controller's array at indices 0 and 1; both are
			// skipped when the array is null.
			if (null != centricParameters) {
				viewAttr = createViewAttrib(viewId, 58, "CC", centricParameters[0]);
				attributes.add(viewAttr);
				viewAttr = createViewAttrib(viewId, 59, "CC", centricParameters[1]);
				attributes.add(viewAttr);
			}
		}
		String[] moduleKeys = { "CP", "CC", "CA" };
		// Adds the per-sub-panel options of all three sub-panels; setViewSubAttributes reads them
		// back on restore.
		attributes.addAll(getViewSubAttributes(viewId, moduleKeys));
		// Sharpen is written only when non-zero. setView uses 0 when attribute 22 is absent, so
		// both cases restore the same state.
		if (m_ImageController.getSharpen() != 0) {
			viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
			attributes.add(viewAttr);
		}
		// Renderer attributes are appended only on request and only when a renderer panel exists.
		// imageChangePerformed asks without them when it stores the layout view.
		if (includeRenderer && (m_RendererPanel != null)) {
			getRendViewAttributes(viewId, attributes);
		}
		return attributes;

	}

	/**
	 * setViewSubAttributes; set per-view render options from view attributes
	 *
	 * @param cview the view
	 */
	private void setViewSubAttributes(CView3d cview) {

		// For each per-view option id, every stored entry carries a view position offset by 1000.
		// Subtracting the offset gives the sub-panel position; for example, 1003 becomes position
		// 3. The value is then stored in the controller under that position and the entry's module
		// key.
		int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
		for (int attrId : ViewAttrList) {
			ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
			for (ViewAttrib att : viewAttrList) {
				String moduleKey = att.getModuleKey();
				double subVal = att.getDoubleValue();
				int subPos = att.getViewPosition() - 1000;
				m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
			}
		}
	}

	/**
	 * getVisiblePanelPositions; returns a list of color-coded panel ids that are
	 * currently visible
	 *
	 * @param moduleKey a module key
	 * @returns Arraylist of identifiers
	 */
	@Override
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		// first get list of visible panels
		ArrayList<Integer> panelIds = new ArrayList<>();
		// Any key other than the three sub-panel keys returns the empty list created above.
		if (moduleKey.equals("CP")) {
			panelIds = m_PanelPS.getVisiblePanelPositions();
		} else if (moduleKey.equals("CA")) {
			panelIds = m_PanelAS.getVisiblePanelPositions();
		} else if (moduleKey.equals("CC")) {
			panelIds = m_PanelSS.getVisiblePanelPositions();
		}

		return panelIds;

	}

	/**
	 * Returns the current 2D Model
	 *
	 * @return the current 2D model
	 */
	@Override
	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	@Override
	public void deleteCurrent() {
		// The base class deletion runs first. The prompts below act on whatever m_CurrentModel2D
		// still holds, and only when implants are enabled.
		super.deleteCurrent();
		if (m_ImplantEnabled && m_CurrentModel2D != null) {
			// and further delete implant
			int opt = 1;
			int type = m_CurrentModel2D.getType();
			// Type 1 models are cast to Implant2D. An implant that has an abutment gets a
			// three-way choice; any other implant gets a plain yes/no confirmation.
			if (type == 1) {
				if (((Implant2D) m_CurrentModel2D).hasAbutment()) {
					// The button order fixes the result codes checked below: 0 deletes only the
					// abutment, 1 deletes both implant and abutment, and 2 cancels. Closing the
					// dialog returns -1, which matches no branch, so nothing happens. Cancel is
					// the default button.
					Object[] options = { ResImg.L_DELETE_ABUTMENT, ResImg.L_DELETE_BOTH, ResImg.L_CANCEL };
					int res = JOptionPane.showOptionDialog(null, ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
							RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, options, options[2]);
					if (res == 0) {
						RxLogWriter.LOG.debug("res " + res + " abutment");
						// The implant stays current when only its abutment is removed, so the
						// current model is not cleared in this branch.
						m_Controller.deleteAbutmentOfCurrentImplant();
					} else if (res == 1) {
						RxLogWriter.LOG.debug("res " + res + " both implant and abutment");
						m_Controller.deleteCurrentImplant();
						setCurrentModel2D(null);
					} else if (res == 2) {
						RxLogWriter.LOG.debug("res " + res + " cancel");
					}
				} else {
					opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + ResImg.L_IMPLANT + "?",
							RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
					if (opt == JOptionPane.YES_OPTION) {
						m_Controller.deleteCurrentImplant();
						setCurrentModel2D(null);
					}
				}

			} else if (type == 13) {
				// Dental models (type 13) and segmented teeth (type 15) are both removed as the
				// current surface overlay; only the prompt text differs.
				opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + ResImg.L_DENTAL_MODEL + "?",
						RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				if (opt == JOptionPane.YES_OPTION) {
					m_Controller.deleteCurrentSurfaceOverlay();
					setCurrentModel2D(null);
				}
			} else if (type == 15) {
				opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + ResImg3D.L_SEGMENTED_TOOTH + "?",
						RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				if (opt == JOptionPane.YES_OPTION) {
					m_Controller.deleteCurrentSurfaceOverlay();
					setCurrentModel2D(null);
				}
			}
		}

	}

	@Override
	public void deleteCurrentModel2D() {
		// Nothing happens when no model is current. View-type models are removed through
		// deleteView, using the controller's view for the model's annotation number; a type 2
		// model is removed as the current nerve; other types are ignored.
		if (m_CurrentModel2D != null) {
			int type = m_CurrentModel2D.getType();
			if (m_CurrentModel2D.viewType()) {
				CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
				deleteView(view);
			} else if (type == 2) {
				m_Controller.deleteCurrentNerve();
			}

		}
	}

	/**
	 * setStoredValues: applies the stored default view, or resets the view if
	 * there is none
	 *
	 * @param none
	 * @return nothing
	 *
	 */
	public void setStoredValues() {
		if (m_Img3DModule != null) {
			boolean useDefaults = true;
			LinkedList<CView3d> views = m_ImageController.getViews(true);

			// Only the first view of type 5 is applied. imageChangePerformed saves the current
			// layout as exactly such a view.
			for (final CView3d view : views) {
				if (view.getViewType() == 5) {

					// Both branches run later on the event dispatch thread, after this call has
					// returned. setView gets false for both flags, so it does not touch the
					// sliders and does not restore the generation state itself.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setView(0, view, false, false);
						}
					});
					useDefaults = false;
					break;
				}
			}

			if (useDefaults) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resetView();
					}
				});
			}
		}
	}

	/**
	 * resetView: resets module to default view
	 *
	 * @param none
	 * @return nothing
	 *
	 */
	@Override
	public void resetView() {
		// Generation is switched off before the many setters below and switched back to m_Selected
		// near the end, so the resets are not regenerated one by one.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Controller.setCentricViewMode(getUIKey(), false, false);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		if (null != m_RendererPanel) {
			m_RendererPanel.resetCropRawImage();
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
			m_RendererPanel.updateViewOperations();
		}
		m_ImageController.setDefaultLevels();

		// The thickness is reset to 3 voxels in both the image controller and this module's action
		// state.
		m_ImageController.setThicknessInVoxels(3);
		m_Controller.setThicknessInVoxels(getUIKey(), 3);
		// now get default view values
		m_Controller.setDefaultView(getUIKey());
		// thickness settings
		setDefaultThicknessValues("CA");
		setDefaultThicknessValues("CP");
		setDefaultThicknessValues("CC");
		// distance settings
		setDefaultDistanceValues("CA");
		setDefaultDistanceValues("CP");
		setDefaultDistanceValues("CC");
		// cross section width
		setDefaultCrossSecWidthValues("CC");
		// set default values for grid sizes
		setDefaultGridSize("CA");
		setDefaultGridSize("CP");
		setDefaultGridSize("CC");
		// default to action controller zoom mode
		m_Controller.setZoomMode(getUIKey(), true);
		// default to show overlays
		m_Controller.showOverlay(getUIKey(), true);

		// The button states are set directly to match the zoom and overlay modes chosen just
		// above.
		m_ButtonShowOLns.setSelected(true);
		m_ButtonZoom.setSelected(true);

		// now restore generation state
		m_Controller.setGenerationState(getUIKey(), m_Selected);
		m_EditCubeButton.setSelected(false);
		// default to cube edit mode off

		m_Controller.setCubeEditMode(getUIKey(), false, 0);
	}

	/**
	 * setView: resets module to given view
	 *
	 * @param CView
	 * @return nothing
	 *
	 */
	@Override
	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {

		// vacuous view?
		if (cview.getViewAttributes().size() == 0) {
			// A view with no attributes changes nothing, not even the generation state.
			return;
		}
		// Generation stays off for the whole restore and is switched back on only when
		// adjustGenerationState is true.
		m_Controller.setGenerationState(getUIKey(), false);

		ViewAttrib viewAttrib;
		viewAttrib = cview.getViewAttribute(56, "CC");
		// Centric mode is on only when attribute 56 exists with the value 1.
		boolean centricMode = viewAttrib != null && viewAttrib.getIntValue() == 1;

		m_Controller.setCentricViewMode(getUIKey(), centricMode, false);

		viewAttrib = cview.getViewAttribute(57, "CC");
		double centricAngle = viewAttrib == null
				? 0
				: viewAttrib.getDoubleValue();
		m_Controller.setCentricViewAngle(centricAngle);
		viewAttrib = cview.getViewAttribute(58, "CC");
		double centricWidth = viewAttrib == null
				? 0
				: viewAttrib.getDoubleValue();
		viewAttrib = cview.getViewAttribute(59, "CC");
		double centricHeight = viewAttrib == null
				? 0
				: viewAttrib.getDoubleValue();
		// The stored centric width and height are applied only when both are positive, so an
		// absent attribute keeps the controller's current values.
		if (centricWidth > 0 && centricHeight > 0)
			m_Controller.setCentricViewParameters(centricWidth, centricHeight);

		// must set orientations first
		m_Orientations[0].setView(cview, true);
		// set up slider levels
		View3d view = cview.getView3d();

		// Type 4 views skip gamma, window and level; all other types apply them.
		int type = Integer.valueOf(view.getViewType());
		if (type != 4) {
			// set gamma directly, do not change slider
			double gamma = view.getViewGamma();
			// A gamma of 0 or less keeps the current gamma.
			if (gamma > 0.0) {
				m_ImageController.setGammaValue(view.getViewGamma());
			}

			int level = view.getViewLevel();
			int window = view.getViewWindow();

			ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
			int sharpen = 0;
			if (viewAttr != null) {
				sharpen = viewAttr.getIntValue();
			}
			// Window and level become a lookup range centred on the level; for example, level 1000
			// and window 400 give 800 to 1200. A negative level or window is only logged, and the
			// sliders are left unchanged.
			if (setsliders && (level >= 0) && (window >= 0)) {
				m_ImageController.updateLookupTable(level - (window / 2), level + (window / 2), gamma);
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			} else if (setsliders) {
				RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
			}
		}
		// Make sure that cube is properly turned
		m_Orientations[0].cubeTurned(true);

		// Types 5, 1 and 7 restore all three sub-panels from the full attribute set. Type 4
		// restores only the sub-panel named in its view name. Any other type restores no sub-panel
		// settings, but still restores the slices below.
		try {
			if ((type != 5) && (type != 1) && (type != 7)) {
				if (type == 4) {
					// the view name holds the module key after the first ':'
					String[] sp = view.getViewName().split(":");
					String key = sp[1];
					if (Constant3D.panoramicModule(key)) {
						viewAttrib = cview.getViewAttribute(1);
						m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
						viewAttrib = cview.getViewAttribute(4, "CP");
						m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "CP");
						viewAttrib = cview.getViewAttribute(2);
						int min = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(3);
						int max = viewAttrib.getIntValue();
						m_Controller.setDataRange(getUIKey(), min, max);
						viewAttrib = cview.getViewAttribute(5, "CP");
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CP");
						viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
						int rowCnt = viewAttrib.getIntValue();
						// The column count is the integer division of panel count by row count;
						// for example, 8 panels in 2 rows gives 4 columns. A row count of 0
						// throws, and the exception lands in the catch below.
						m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt, true);
					} else if (Constant3D.crossSecModule(key)) {
						viewAttrib = cview.getViewAttribute(1);
						m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
						viewAttrib = cview.getViewAttribute(5, "CC");
						double distance = viewAttrib.getDoubleValue();
						m_Controller.adjustDistance(distance, false, "CC");
						viewAttrib = cview.getViewAttribute(9, "CC");
						double width = viewAttrib.getDoubleValue();
						m_Controller.adjustSectionWidth("CC", width, false);
						viewAttrib = cview.getViewAttribute(2);
						int min = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(3);
						int max = viewAttrib.getIntValue();
						m_Controller.setDataRange(getUIKey(), min, max);
						viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
						int rowCnt = viewAttrib.getIntValue();
						// Unlike the panoramic grid, the cross-section grid is set through the
						// controller rather than directly on the panel.
						m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelSS.getModuleKey());
						viewAttrib = cview.getViewAttribute(4, "CC");
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CC");
						viewAttrib = cview.getViewAttribute(25);
						// Attribute 25 is read without a module key, unlike most attributes in
						// this branch.
						m_Controller.setFullCrossSectionMode(getUIKey(),
								(viewAttrib != null) && (viewAttrib.getIntValue() != 0));
						viewAttrib = cview.getViewAttribute(60, "CC");
						m_Controller.showTangentCrossSection(getUIKey(),
								(viewAttrib != null) && (viewAttrib.getIntValue() != 0));
					} else if (Constant3D.axialModule(key)) {
						viewAttrib = cview.getViewAttribute(5, "CA");
						m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CA");
						viewAttrib = cview.getViewAttribute(4, "CA");
						m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CA");
						viewAttrib = cview.getViewAttribute(6, "CA");
						int panelCnt = viewAttrib.getIntValue();
						viewAttrib = cview.getViewAttribute(7, "CA");
						int rowCnt = viewAttrib.getIntValue();
						m_PanelAS.setGridSize(panelCnt / rowCnt, rowCnt, true);
					}
				}
			} else {
				viewAttrib = cview.getViewAttribute(1);
				m_Controller.setCurrentPanoramicCurve(getUIKey(), viewAttrib.getStringValue());
				viewAttrib = cview.getViewAttribute(4, "CP");
				m_Controller.adjustPanoramaThickness(viewAttrib.getDoubleValue(), false, "CP");
				viewAttrib = cview.getViewAttribute(5, "CC");
				double distance = viewAttrib.getDoubleValue();
				m_Controller.adjustDistance(distance, false, "CC");
				viewAttrib = cview.getViewAttribute(9, "CC");
				double width = viewAttrib.getDoubleValue();
				m_Controller.adjustSectionWidth("CC", width, false);
				viewAttrib = cview.getViewAttribute(2);
				int min = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(3);
				int max = viewAttrib.getIntValue();
				m_Controller.setDataRange(getUIKey(), min, max);
				viewAttrib = cview.getViewAttribute(6, m_PanelSS.getModuleKey());
				int panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelSS.getModuleKey());
				int rowCnt = viewAttrib.getIntValue();
				m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelSS.getModuleKey());
				viewAttrib = cview.getViewAttribute(5, "CA");
				m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CA");
				viewAttrib = cview.getViewAttribute(5, "CP");
				m_Controller.adjustDistance(viewAttrib.getDoubleValue(), false, "CP");
				viewAttrib = cview.getViewAttribute(4, "CA");
				m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CA");
				viewAttrib = cview.getViewAttribute(4, "CC");
				m_Controller.adjustThickness(viewAttrib.getDoubleValue(), false, "CC");
				viewAttrib = cview.getViewAttribute(6, m_PanelPS.getModuleKey());
				panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelPS.getModuleKey());
				rowCnt = viewAttrib.getIntValue();
				m_PanelPS.setGridSize(panelCnt / rowCnt, rowCnt, true);
				viewAttrib = cview.getViewAttribute(6, m_PanelAS.getModuleKey());
				panelCnt = viewAttrib.getIntValue();
				viewAttrib = cview.getViewAttribute(7, m_PanelAS.getModuleKey());
				rowCnt = viewAttrib.getIntValue();
				m_Controller.setGridSize(panelCnt / rowCnt, rowCnt, m_PanelAS.getModuleKey());

				// The boolean attributes from here on are optional. An absent entry means off,
				// except for mirror (54) and autofocus (31), which keep their current state when
				// absent.
				viewAttrib = cview.getViewAttribute(30, "CP");
				m_Controller.setPanoramicAutoAdjust(getUIKey(), viewAttrib != null && viewAttrib.getIntValue() != 0);

				viewAttrib = cview.getViewAttribute(60, "CC");
				m_Controller.showTangentCrossSection(getUIKey(), viewAttrib != null && viewAttrib.getIntValue() != 0);

				viewAttrib = cview.getViewAttribute(25);
				if (viewAttrib != null)
					m_Controller.setFullCrossSectionMode(getUIKey(), viewAttrib.getIntValue() == 1);
				else
					m_Controller.setFullCrossSectionMode(getUIKey(), false);

				viewAttrib = cview.getViewAttribute(29);
				if (viewAttrib != null)
					m_Controller.archMirrorCrossSections(getUIKey(), viewAttrib.getIntValue() == 1);
				else
					m_Controller.archMirrorCrossSections(getUIKey(), false);

				viewAttrib = cview.getViewAttribute(54, "CC");
				if (viewAttrib != null)
					m_Controller.mirrorView("CC", viewAttrib.getIntValue() == 1);

				// Only type 1 views restore renderer settings.
				if (type == 1) {
					setRendViewAttributes(cview);
				}

				setViewSubAttributes(cview);
				viewAttrib = cview.getViewAttribute(31, "CP");
				if (viewAttrib != null)
					m_Controller.setPanoramicAutofocusMode(getUIKey(), viewAttrib.getIntValue() == 1);
			}

			// For slices, an explicit attribute wins: 24 for cross sections, 23 for axial.
			// Otherwise the view's X and Z slices are used when they are not negative. The
			// panoramic slice comes only from the view's Y slice.
			viewAttrib = cview.getViewAttribute(24, "CC");
			if (viewAttrib != null) {
				double slice = viewAttrib.getDoubleValue();
				m_Controller.sliceChange("CC", slice, false);
			} else if (view.getSliceX() >= 0) {
				double slice = view.getSliceX();
				m_Controller.sliceChange("CC", slice, false);
			}

			if (view.getSliceY() >= 0) {
				m_Controller.sliceChange("CP", view.getSliceY(), false);
			}

			viewAttrib = cview.getViewAttribute(23, "CA");
			if (viewAttrib != null) {
				double slice = viewAttrib.getDoubleValue();
				m_Controller.sliceChange("CA", slice, false);
			} else if (view.getSliceZ() >= 0) {
				m_Controller.sliceChange("CA", view.getSliceZ(), false);
			}
		} catch (Exception e) {
			// Any exception during the restore is logged, and settings applied before the failure
			// stay in place. Only annotation views (type 4) also show the deprecated-view message.
			RxLogWriter.LOG.catching(e);
			if (type == 4) {
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR,
						JOptionPane.ERROR_MESSAGE);
			}

		}
		// now restore generation state

		if (adjustGenerationState) {
			m_Controller.setGenerationState(getUIKey(), m_Selected);

		}

	}

	/**
	 * createGUI: builds the split panes with the slice panels and the control
	 * panel
	 *
	 * @return nothing
	 *
	 */
	private void createGUI() {
		// set up position layout on the outer panel
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// The axial and panoramic panels are registered for slice changes right after they are
		// built. The cross-section panel is not registered here.
		m_Controller.addModeChangeListener(getUIKey(), this);
		m_Controller.addSliceChangeListener(getUIKey(), this);

		// panels for each voxel cub
		m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "CA");
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);
		m_PanelPS = new PanoramicScrollPanel(m_ImageController, this, m_Controller, "CP");
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelPS);

		m_PanelSS = new ScrollPanel(this, m_ImageController, m_Controller, "CC");

		// set up up divider panel
		m_UpperPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelAS, m_PanelPS);
		m_UpperPanel.setOneTouchExpandable(true);
		m_UpperPanel.setDividerLocation(500);
		m_UpperPanel.setDividerSize(m_DividerSize);
		m_UpperPanel.setBorder(null);
		// Renderer listeners are registered only if the Java3D Canvas3D class can be loaded. Any
		// Throwable, such as the class not being found, is logged, and the UI is built without
		// those registrations.
		if (m_RendereringEnabled) {
			// Ensure that java3d is installed and active
			try {
				Class.forName("javax.media.j3d.Canvas3D"); // $NON-NLS-1$

				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModelChangeListener(m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);

			} catch (Throwable t) {
				RxLogWriter.LOG.debug("Java3D Init Error"); // $NON-NLS-1$
				RxLogWriter.LOG.error(t);
			}
		}
		// The layout depends on the renderer panel. With it, the cross sections and the renderer
		// share a lower split pane under the upper one. Without it, m_LowerPanel and the three
		// divider listeners are never created, and the cross-section panel sits directly under the
		// upper pane.
		if (null != m_RendererPanel) {
			// Restore brings back the saved divider positions first, then switches generation on
			// for key "C" in a later event-dispatch task.
			m_ActionRestore = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					restoreRenderer();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_Controller.setGenerationState("C", true);
						}
					});
				}
			};
			// Maximize saves the centre and lower divider positions and collapses both to 0,
			// leaving the renderer the whole centre area. The canvas becomes a square of the
			// centre height minus 8; for example, 808 pixels high gives 800 by 800. A second call
			// while maximized does nothing.
			m_ActionMaxR = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!m_IsMaximized) {
						m_IsMaximized = true;
						m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
						m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
						m_CenterPanel.setDividerLocation(0);
						m_LowerPanel.setDividerLocation(0);
						m_RendererPanel.setIsMaximized(true);
						int max = m_CenterPanel.getHeight() - 8;
						m_RendererPanel.setCanvasSize(new Dimension(max, max));
						m_RendererPanel.setIsMaximized(true);
						m_ShowRendButton.setSelected(true);
					}
				}
			};
			m_PanelR = createRendPanel(false);
			m_LowerPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_PanelSS, m_PanelR);
			// A zero minimum and maximum size on the renderer side let the lower divider move
			// fully to either edge.
			m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
			m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
			m_LowerPanel.setOneTouchExpandable(true);
			m_LowerPanel.setDividerLocation(0.5);
			m_LowerPanel.setDividerSize(m_DividerSize);
			m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);

			// Snaps the upper divider to its maximum when it lands within 50 pixels of it; for
			// example, with a maximum of 900, a drop at 860 moves it to 900. The maximize buttons
			// and scroll bars are then recomputed from the new position.
			m_UpperPanelListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelPS.setMaximizeButtonState(false);
					m_PanelAS.setMaximizeButtonState(false);

					if (m_UpperPanel.getDividerLocation() > getMaxUpperLocation() - 50) {
						if (m_UpperPanel.getDividerLocation() != getMaxUpperLocation()) {
							m_UpperPanel.setDividerLocation(getMaxUpperLocation());
						}
						if (axialIsMaximized()) {
							m_PanelAS.setMaximizeButtonState(true);
						}
					} else if (panoramicIsMaximized()) {
						m_PanelPS.setMaximizeButtonState(true);
					}
					setScrollBarVisibleState();
				}
			};
			// Clears the maximized state first and rebuilds it from the divider positions. Near
			// the right end, the renderer button is cleared and the cross-section maximize button
			// may be set. Otherwise the renderer is shown, unless the centre divider hides the
			// whole lower half.
			m_LowerPanelListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelSS.setMaximizeButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized = false;

					if (m_LowerPanel.getDividerLocation() > getMaxLowerLocation() - 50) {
						if (m_LowerPanel.getDividerLocation() != getMaxLowerLocation()) {
							m_LowerPanel.setDividerLocation(getMaxLowerLocation());
						}
						m_ShowRendButton.setSelected(false);
						if (crossSecIsMaximized()) {
							m_PanelSS.setMaximizeButtonState(true);
						}

					} else {
						if (m_CenterPanel.getDividerLocation() != getMaxCenterLocation()) {
							m_ShowRendButton.setSelected(true);
							m_RendererPanel.setVisible(true);
						}
						if (rendIsMaximized()) {
							m_RendererPanel.setIsMaximized(true);
							m_IsMaximized = true;
						}
					}

					setScrollBarVisibleState();
				}
			};
			// A centre divider at its maximum hides the lower half, so the renderer button is
			// cleared and the section at m_ObjectBrowserFiFoIndex is closed. Otherwise the
			// renderer button follows the lower divider.
			m_CenterPanelListener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {
					m_PanelSS.setMaximizeButtonState(false);
					m_PanelPS.setMaximizeButtonState(false);
					m_PanelAS.setMaximizeButtonState(false);
					m_RendererPanel.setIsMaximized(false);
					m_IsMaximized = false;

					if (m_CenterPanel.getDividerLocation() == getMaxCenterLocation()) {
						m_ShowRendButton.setSelected(false);
						m_PanelFiFo.close(m_ObjectBrowserFiFoIndex);
						if (axialIsMaximized()) {
							m_PanelAS.setMaximizeButtonState(true);
						} else if (panoramicIsMaximized()) {
							m_PanelPS.setMaximizeButtonState(true);
						}
					} else {
						if (m_LowerPanel.getDividerLocation() != getMaxLowerLocation()) {
							m_ShowRendButton.setSelected(true);
						}
						if (crossSecIsMaximized()) {
							m_PanelSS.setMaximizeButtonState(true);
						} else if (rendIsMaximized()) {
							m_RendererPanel.setIsMaximized(true);
							m_IsMaximized = true;
						}
					}
					setScrollBarVisibleState();

				}
			};
		} else {
			m_CenterPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_PanelSS);
			m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		}

		m_CenterPanel.setOneTouchExpandable(true);
		m_CenterPanel.setDividerLocation(460);
		m_CenterPanel.setDividerSize(m_DividerSize);
		add(m_CenterPanel);
		// create the right panel
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);

		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		// The control panel is handed to the module and registered as the implant main toolbar
		// before any of its sections are added.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT, "3D Implant");

		// Each section takes the next FiFo index in the order it is added. With the tooth
		// navigator and implants both present, the indices are 0 tooth navigation, 1 adjust, 2
		// annotations, 3 panoramic, 4 implant, 5 renderer and 6 object browser. openDefaultPanels,
		// setSizes and onShowRenderer use these fixed numbers.
		int fifoIndex = 0;
		if (!m_IsViewer) {
			int toothNavigFifoIndex = fifoIndex;
			m_ToothNavigator = new SegmentedToothNavigationPanel(m_Controller, m_PanelSS, "C");
			m_ToothNavigationLabelPanel = getExpandLabelPanel(ResImg3D.L_TOOTH_NAVIGATION, true);
			m_ToothNavigationPanel = m_ToothNavigator.getPanel();
			m_ToothNavigationPanelPadding = Box.createVerticalStrut(2);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationLabelPanel);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationPanelPadding);
			// Clicking a section label closes the section when it is open, and opens it only when
			// an image is loaded. Every section below follows the same pattern.
			m_ToothNavigationLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (m_ToothNavigationPanel.isVisible()) {
						m_PanelFiFo.close(toothNavigFifoIndex);
					} else if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(toothNavigFifoIndex);
					}
				}
			});
			// Each section is registered with its label panel and starts hidden; from then on the
			// FiFo controls its visibility.
			m_PanelFiFo.addElement(toothNavigFifoIndex, m_ToothNavigationPanel, m_ToothNavigationLabelPanel, 18,
					false);
			m_ToothNavigationPanel.setVisible(false);
			m_ControlPanel.add(m_ToothNavigationLabelPanel);
			m_ControlPanel.add(m_ToothNavigationPanel);
			m_ControlPanel.add(m_ToothNavigationPanelPadding);
			fifoIndex++;
		}
		// contrast/adjust panel
		final int adjustFifoIndex = fifoIndex;

		m_AdjustPanel = createAdjustPanel();

		// The panel is replaced by its strut-wrapped version before registration, so the FiFo and
		// the label listener both work on the wrapper.
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);

		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(adjustFifoIndex);
				} else if (m_ImageController.imageAvailable()) {
					m_PanelFiFo.open(adjustFifoIndex);
				}
			}
		});
		m_PanelFiFo.addElement(adjustFifoIndex, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;
		final int annotationFifoIndex = fifoIndex;
		m_AnnotationsPanel = createAnnotationToolPanel();
		m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);
		m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
		m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_AnnotationsPanel.isVisible()) {
					m_PanelFiFo.close(annotationFifoIndex);
				} else if (m_ImageController.imageAvailable()) {
					m_PanelFiFo.open(annotationFifoIndex);
				}
			}
		});

		m_PanelFiFo.addElement(annotationFifoIndex, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
		m_AnnotationsPanel.setVisible(false);
		m_ControlPanel.add(m_ToolsLabelPanel);
		m_ControlPanel.add(m_AnnotationsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;
		final int panoramicFifoIndex = fifoIndex;
		// The label text depends on the medical property; the panel behind it is the same either
		// way.
		m_PanLabelPanel = getExpandLabelPanel(
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC,
				false);

		m_PanPanel = createPanoramicPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S2);
		m_PanPanel = UITools.wrapInStrutPanel(m_PanPanel);

		m_PanLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_PanPanel.isVisible()) {
					m_PanelFiFo.close(panoramicFifoIndex);
				} else if (m_ImageController.imageAvailable()) {
					m_PanelFiFo.open(panoramicFifoIndex);
				}
			}
		});
		m_PanelFiFo.addElement(panoramicFifoIndex, m_PanPanel, m_PanLabelPanel, 18, false);
		m_PanPanel.setVisible(false);
		m_ControlPanel.add(m_PanLabelPanel);
		m_ControlPanel.add(m_PanPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		final int implantFifoIndex = fifoIndex;
		// Without implants, neither the editor nor its section exists and fifoIndex is not
		// advanced, so the renderer section takes the index the implant section would have had.
		if (m_ImplantEnabled) {
			m_ImplantEditor = Optional.of(new ImplantEditor(this, m_DialogOwner, m_Img3DModule, m_ImageController,
					m_Controller, getUIKey(), true, m_PanelSS));

			m_ImplantToolsLabelPanel = getExpandLabelPanel(ResImg.L_IMPLANT, false);
			m_ImplantToolsPanel = m_ImplantEditor.get().getPanel();
			m_ImplantToolsPanel = UITools.wrapInStrutPanel(m_ImplantToolsPanel);

			m_ImplantToolsLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (m_ImplantToolsPanel.isVisible()) {
						m_PanelFiFo.close(implantFifoIndex);
					} else if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(implantFifoIndex);
					}
				}
			});
			m_PanelFiFo.addElement(implantFifoIndex, m_ImplantToolsPanel, m_ImplantToolsLabelPanel, 18, false);
			m_ControlPanel.add(m_ImplantToolsLabelPanel);
			m_ControlPanel.add(m_ImplantToolsPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
			m_ImplantToolsPanel.setVisible(false);
			fifoIndex++;
		}

		// renderer panel
		final int rendererFifoIndex = fifoIndex;
		if (null != m_RendererPanel) {
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);

			m_RendPanel = createRendCntlPanel(false);

			// create rendering settings combo and add it to the rendering panel
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			// The settings combo is inserted at the top of the renderer controls, followed by a 2
			// pixel strut.
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(rendererFifoIndex);
					} else if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(rendererFifoIndex);
					}
				}
			});
			m_PanelFiFo.addElement(rendererFifoIndex, m_RendPanel, m_RendLabelPanel, 18, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
			fifoIndex++;
		}
		// The object browser is added after every optional section, so its index is the count of
		// sections created before it.
		m_ObjectBrowserFiFoIndex = fifoIndex;
		addObjectBrowserGroup(m_ObjectBrowserFiFoIndex);

		// After the "browser" (annotations/views/overlays), we add a Glue (invisible
		// expandable space) to the control panel.
		m_GlueAfterBrowserPanel = Box.createVerticalGlue();
		m_ControlPanel.add(m_GlueAfterBrowserPanel);

		// add listeners
		m_WindowSliderChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The other value is read back from the image controller, so each slider changes
				// only its own half of the lookup table.
				int window = updateWindowLabel(); // adjust label and return new
													// value
				int level = m_ImageController.getLevelValue();
				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}

		};

		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		m_LevelSliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				int level = updateLevelLabel(); // adjust label and return new
												// value
				int window = m_ImageController.getWindowValue();
				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}

		};

		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		m_SharpenSliderChangeListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				int sharpen = updateSharpenLabel(); // adjust label and return new
													// value
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();

			}

		};

		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		// The image controller's default window and level are divided by 16 for the sliders; for
		// example, 4000 becomes 250. imageChangePerformed uses the same scale.
		setWindow(this.m_ImageController.getDefaultWindow() / 16);
		setLevel(this.m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());

		// as default: zoom
		m_Controller.setZoomMode(getUIKey(), true);
	}

	public boolean isResizeModeActive() {
		return m_ResizeMode;
	}

	@Override
	public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
		// shift or control
		if ((keyCode == 16 || keyCode == 17) && !m_ResizeMode) {
			// The flag changes only on the first press, so key repeat does not repaint the
			// implants again.
			m_ResizeMode = true;
			// need to inform ImplantPlanModel so it updates the Cursor
			// to repaint the Implants
			m_Controller.getImplantPlanModel().repaintImplants();
		}
		super.keyPressed(keyCode, shiftDown, isAltDown);
	}

	@Override
	public void keyReleased(int keyCode) {
		// shift or control
		if ((keyCode == 16 || keyCode == 17) && m_ResizeMode) {
			// The flag is cleared only when it is set, so a release causes one repaint.
			m_ResizeMode = false;
			// need to inform ImplantPlanModel so it updates the Cursor
			// to repaint the Implants
			m_Controller.getImplantPlanModel().repaintImplants();
		}
		super.keyReleased(keyCode);
	}

	@Override
	public void openDefaultPanels() {
		// Opens the object browser first, then sections 5 down to 0. Index 5 is opened only with
		// implants, where it holds the renderer section in the layout listed in createGUI.
		m_PanelFiFo.open(m_ObjectBrowserFiFoIndex);
		if (m_ImplantEnabled)
			m_PanelFiFo.open(5);
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(0);
	}

	public void addAnnotationListener(AnnotationChangeListener listener) {
		m_Controller.addAnnotationChangeListener(getUIKey(), listener);
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);

		// Id 37 maximizes the sub-panel named by the event's module key, and id 46 restores the
		// saved layout. Ids 32 and 93 only clear the cube edit button.
		final int id = event.getID();
		// update button selections
		event.on();

		if ((id == 32) || (id == 93)) {
			m_PrevCubeEditMode = false;
			m_EditCubeButton.setSelected(m_PrevCubeEditMode);
		} else if (id == 37) {
			String moduleKey = event.getModuleKey();
			// panoramic view
			if (moduleKey.equals("CP")) {
				// The current divider positions are saved before maximizing so that id 46 can
				// restore them. The panoramic panel fills the view when the centre divider is at
				// its maximum and the upper divider is at 0.
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(getMaxCenterLocation());
				m_UpperPanel.setDividerLocation(0);
			}
			// axial view
			if (moduleKey.equals("CA")) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_RendererPanel.setVisible(false);
				}
				m_CenterPanel.setDividerLocation(getMaxCenterLocation());
				// Axial maximizes by moving the upper divider to its maximum instead, so the left
				// side of the upper pane fills it.
				m_UpperPanel.setDividerLocation(getMaxUpperLocation());
			}

			// cross section view
			if (moduleKey.equals("CC")) {
				m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
				m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
				if (m_RendererPanel != null) {
					m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
					m_RendererPanel.setVisible(false);
				}

				// Cross sections maximize by collapsing the upper half to 0 and, when a renderer
				// exists, pushing the lower divider to its maximum.
				m_CenterPanel.setDividerLocation(0);
				if (m_RendererPanel != null)
					m_LowerPanel.setDividerLocation(getMaxLowerLocation());
			}
		} else if (id == 46) {
			String moduleKey = event.getModuleKey();
			// Only restore events whose module key maps to this UI key are handled.
			if (Constant3D.getUIKey(moduleKey).equals(this.getUIKey())) {
				m_IsMaximized = false;
				m_PanelSS.setMaximizeButtonState(false);
				m_PanelPS.setMaximizeButtonState(false);
				m_PanelAS.setMaximizeButtonState(false);
				// A saved position that is itself collapsed (0 or maximum) would restore nothing
				// useful. It falls back to half the centre height or width, and the lower divider
				// falls back to width / 1.4; for example, 1400 pixels wide gives 1000.
				if ((m_PrevCenterLocation == getMaxCenterLocation()) || (m_PrevCenterLocation == 0)) {
					m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
				}
				if ((m_PrevUpperLocation == getMaxUpperLocation()) || (m_PrevUpperLocation == 0)) {
					m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
				}
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
				m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
				if (m_RendererPanel != null) {
					m_RendererPanel.setVisible(true);
					if (m_ImplantEnabled)
						m_PanelFiFo.open(5);
					if ((m_PrevLowerLocation == getMaxLowerLocation()) || (m_PrevLowerLocation == 0)) {
						m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
					}
					m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
				}

			}
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		final int id = event.getID();
		// only panoramic events update the render selection
		if ("CP".equals(event.getKey())) {
			// Ids 40 and 38 also refresh the renderer slider values. Id 20 refreshes the popup and
			// combo only for cube 0, and id 29 refreshes them for any cube.
			if ((id == 40) || (id == 38)) {
				updateRenderModePopup();
				updateRendSelectionCombo();
				updateRendSliderValues();
			} else if (id == 20) {
				if (event.getCubeId() == 0) {
					updateRenderModePopup();
					updateRendSelectionCombo();
				}
			} else if (id == 29) {
				updateRenderModePopup();
				updateRendSelectionCombo();
			}
		}
	}

	@Override
	public void moduleChangePerformed(ModuleChangeEvent event) {
		int id = event.getID();
		// update button selections
		event.on();
		// On id 3, every editor is concluded and the edit state is reset, whichever module became
		// active. The rest depends on whether the event's key is this module's key.
		if (id == 3) {
			m_NerveEditor.conclude();
			m_ImplantEditor.ifPresent(ie -> ie.conclude());
			m_PanoramaEditor.conclude();
			m_Controller.setDefaultEditState(getUIKey());
			m_CurrentModel2D = null;
			String moduleKey = event.getModuleKey();
			if (m_RendereringEnabled) {
				if (this.getUIKey().equals(moduleKey)) {
					// The shared renderer panel is attached here when this module becomes active,
					// and detached in the other branch when another module does.
					m_PanelR.add(m_RendererPanel);
					m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
					m_Selected = true;
					// Generation starts only when an image is available.
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
					m_Controller.moduleVisible(getUIKey());
					// On the first visit, setSizes runs between the two resetRendererSize calls,
					// so the second call uses the positions setSizes filled in.
					resetRendererSize();
					if (m_FirstVisit) {
						setSizes();
						m_FirstVisit = false;
					}
					resetRendererSize();
					updateRendButtonStates();
					updateRendSliderValues();
					// force update of rendering plane visibility
					updateRenderingPlaneVisibility();
					setFocusThresholdSlider();
				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false);
					m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
					m_PanelR.remove(m_RendererPanel);
				}

			} else {
				if (this.getUIKey().equals(moduleKey)) {
					m_Selected = true;
					m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
					if (m_FirstVisit) {

						// Without a renderer, first-visit defaults are filled in here when no
						// positions have been saved yet, which is marked by negative values.
						if (m_PrevCenterLocation < 0) {
							m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
							m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
							m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
						}
						setSizes();
						m_FirstVisit = false;

					}

				} else {
					m_Selected = false;
					m_Controller.setGenerationState(getUIKey(), false);
				}
			}

		}
	}

	@Override
	public void setCurrentModel2D(Model2D current) {
		// An implant that becomes current picks up the resize flag, so holding shift or control
		// before selecting it shows its resize controls at once.
		if (current instanceof Implant2D) {
			((Implant2D) current).m_ShowResizeControls = isResizeModeActive();
		}
		super.setCurrentModel2D(current);
	}

	/**
	 * imageChangePerformed: respond to an image change event
	 *
	 * @param ImageChangeEvent
	 * @return nothing
	 *
	 */
	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		// Id 1 clears the current model and rebuilds the view lists. Id 4 stores the current
		// layout, id 3 clears cube 0, ids 2 and 6 resync the sliders with the image controller,
		// and id 5 resets the cursors.
		if (id == 1) {
			setCurrentModel2D(null);
			// clear views;
			updateViews();
		} else if (id == 4) {

			// The stored layout is a type 5 view named ":" plus the UI key. It holds this module's
			// attributes without renderer values, followed by the orientation's own attributes;
			// setStoredValues later applies the first such view.
			CView3d view = m_Orientations[0].getView(this);

			view.setViewName(":" + getUIKey());
			view.setViewType(5);

			LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null) {
				attributes.addAll(crossAttribs);
			}
			view.setViewAttributes(attributes);

			m_ImageController.addVoxelCubeView(0, view, 5);

			// the layout is not stored before the first visit has set it
			if (m_FirstVisit) {
				return;
			}

			// Divider positions are stored as local settings 26, 27 and 28 with implants, and 23,
			// 24 and 25 without, for the centre, upper and lower dividers. setSizes reads them
			// back with the same ids. Negative positions are not stored.
			int location = m_CenterPanel.getDividerLocation();
			if (location > -1) {
				if (m_ImplantEnabled) {
					m_ImageController.setLocalSettingValue(26, location);
				} else {
					m_ImageController.setLocalSettingValue(23, location);
				}
			}
			location = m_UpperPanel.getDividerLocation();
			if (location > -1) {
				if (m_ImplantEnabled) {
					m_ImageController.setLocalSettingValue(27, location);
				} else {
					m_ImageController.setLocalSettingValue(24, location);
				}
			}
			// m_LowerPanel exists only when a renderer panel does.
			if (m_LowerPanel != null) {
				location = m_LowerPanel.getDividerLocation();
				if (location > -1) {
					if (m_ImplantEnabled) {
						m_ImageController.setLocalSettingValue(28, location);
					} else {
						m_ImageController.setLocalSettingValue(25, location);
					}
				}
			}

		} else if (id == 3) {
			int cubeId = event.getCubeId();
			if (cubeId == 0) {
				m_Controller.clearData(getUIKey(), cubeId);
				closeAllPanels();
			}

		} else if (id == 2) {
			// Image controller values are divided by 16 for the sliders, matching the scale set in
			// createGUI.
			int window = m_ImageController.getWindowValue() / 16;
			int level = m_ImageController.getLevelValue() / 16;

			this.setWindow(window);
			this.setLevel(level);
			this.setSharpen(m_ImageController.getSharpen());
			this.setImageVisible();
			if (null != m_RendererPanel) {
				this.updateRendButtonStates();
			}
		} else if (id == 5) {
			this.resetCursor();

		} else if (id == 6) {
			int window = m_ImageController.getWindowValue() / 16;
			int level = m_ImageController.getLevelValue() / 16;
			this.setWindow(window);
			this.setLevel(level);
			this.setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(getUIKey());
		}

	}

	/**
	 * When maximized, the canvas is a square of the centre height minus 8. Otherwise it fills the
	 * space right of and below the saved dividers, minus 30 pixels; for example, a 1400 by 900
	 * centre with saved lower 1000 and centre 450 gives 370 by 420.
	 */
	private void resetRendererSize() {
		if (m_IsMaximized) {
			int max = m_CenterPanel.getHeight() - 8;
			m_RendererPanel.setCanvasSize(new Dimension(max, max));
			m_RendererPanel.setIsMaximized(true);
		} else {
			int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
			int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
			m_RendererPanel.setCanvasSize(new Dimension(w, h));
			m_RendererPanel.setVisible(true);
			m_RendererPanel.setIsMaximized(false);
		}
	}

	private void restoreRenderer() {
		// Negative saved positions mean nothing has been saved yet, so half the height, half the
		// width and width / 1.4 are used instead.
		if (m_PrevCenterLocation < 0) {
			m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
			m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
			m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
		}
		m_IsMaximized = false;
		int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
		int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
		// The canvas is sized before the dividers move, using the same formula as
		// resetRendererSize.
		m_RendererPanel.setCanvasSize(new Dimension(w, h));
		m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
		m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
		m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
		m_RendererPanel.setIsMaximized(false);
	}

	/**
	 * setSizes: sets max size for the UI
	 *
	 * @param -none
	 * @return -nothing
	 */
	@Override
	public void setSizes() {
		// Determines size of GUI after image resize
		Dimension dim = m_Img3DModule.getMaxSize();
		int height = dim.height;
		int width = dim.width;
		Dimension d = new Dimension(width, height);
		// set preferred size of center panel to viewers content size (width, height)
		m_CenterPanel.setPreferredSize(d);
		// set max size of center panel to viewers content size (width, height)
		m_CenterPanel.setMaximumSize(d);
		// The FiFo gets the same height as its size limit for the control sections.
		m_PanelFiFo.setMaxSize(height);

		// Nothing else happens until the module has a positive height.
		if (height > 0) {
			if (m_PrevCenterLocation < 0) {
				m_PrevCenterLocation = height / 2;
				m_PrevUpperLocation = width / 2;
				m_PrevLowerLocation = (int) (width / 1.4);
			}
			setDividerLocations();

			int upper;
			int center;
			// Saved positions are read back with the ids imageChangePerformed writes, falling back
			// to half the width and height. A centre divider saved at its maximum means the lower
			// half was hidden, so the renderer button is cleared and the renderer section closed.
			if (m_ImplantEnabled) {
				upper = CLocalSettings.getIntVal(27, width / 2);
				center = CLocalSettings.getIntVal(26, height / 2);
				if (center == getMaxCenterLocation()) {
					m_ShowRendButton.setSelected(false);
					m_PanelFiFo.close(5);
				}
			} else {
				upper = CLocalSettings.getIntVal(24, width / 2);
				center = CLocalSettings.getIntVal(23, height / 2);
				if (center == getMaxCenterLocation()) {
					m_ShowRendButton.setSelected(false);
					m_PanelFiFo.close(4);
				}
			}
			m_UpperPanel.setDividerLocation(upper);
			// The last divider locations are set to the saved previous ones, so the one-touch
			// buttons return to them.
			m_UpperPanel.setLastDividerLocation(m_PrevUpperLocation);
			m_CenterPanel.setDividerLocation(center);
			m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);

			if (panoramicIsMaximized()) {
				m_PanelPS.setMaximizeButtonState(true);
			} else if (axialIsMaximized()) {
				m_PanelAS.setMaximizeButtonState(true);
			}
			if (m_RendererPanel != null) {

				// A saved lower position of 0 clears the renderer button and, when rendering is
				// enabled, closes the renderer section.
				int lower = CLocalSettings.getIntVal(m_ImplantEnabled ? 28 : 25, (int) (width / 1.4));
				m_LowerPanel.setDividerLocation(lower);
				if (lower == 0) {
					m_ShowRendButton.setSelected(false);
					if (m_RendereringEnabled) {
						m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
					}
				}
				m_LowerPanel.setLastDividerLocation(m_PrevLowerLocation);
				// The divider listeners are added only after the saved positions have been
				// applied, so the setDividerLocation calls above do not reach them.
				m_LowerPanel.addPropertyChangeListener(m_LowerPanelListener);
				if (crossSecIsMaximized()) {
					m_PanelSS.setMaximizeButtonState(true);
				} else if (rendIsMaximized()) {
					m_IsMaximized = true;
					m_RendererPanel.setIsMaximized(true);
					m_ShowRendButton.setSelected(true);
				}
				m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
				m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
			} else {
				// Without a renderer, a centre divider at 0 means the cross sections fill the
				// view.
				if (center == 0) {
					m_PanelSS.setMaximizeButtonState(true);
				}
			}

			validate();
		}
	}

	private void resetCursor() {
		// A null cursor makes each component use its parent's cursor again.
		setCursor(null);
		m_PanelSS.setCursor(null);
		m_PanelPS.setCursor(null);
		m_PanelAS.setCursor(null);

	}

	/**
	 * getCurrentImage: returns the CImage associated with this panel
	 *
	 * @param - none
	 * @return the CImage
	 */
	@Override
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();

	}

	@Override
	protected void setImageVisible() {
		if (m_ImageController.imageAvailable()) {
			// Turn off generation to avoid multiple unnecessary recalcs
			m_Controller.setGenerationState(getUIKey(), false);// stops regeneration
			double pixelSize = m_ImageController.getPixelSizeMM();
			// The pixel size is updated only when it is positive and has changed.
			if ((pixelSize > 0) && (pixelSize != this.m_PixelSize)) {
				m_PixelSize = pixelSize;
			}
			// The order is sizes, then data reset, then the stored or default view (applied later
			// through invokeLater), then the view lists and default sections; generation returns
			// to m_Selected at the end.
			setSizes();
			m_Controller.resetData(getUIKey());
			setStoredValues();
			// get views
			updateViews();
			openDefaultPanels();
			m_Controller.setGenerationState(getUIKey(), m_Selected);
		}
	}

	@Override
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}

	@Override
	public void updateViews() {
		CImage image = m_ImageController.getCImage();
		// Without an image nothing is updated, not even the controller's view list.
		if (image == null) {
			return;
		}

		LinkedList<CAnnotation> annos = image.getActiveCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<>();
		Vector<CView3d> userViews = new Vector<>();
		LinkedList<CView3d> views = image.getActive3DViews();
		m_Controller.setViews(getUIKey(), views);
		int viewId = 0;
		// Annotation views (type 4) are paired with annotations. User views (type 1) whose name
		// carries a cross-section key are collected for the view browser.
		for (CView3d view : views) {
			if (view.getViewType() == 4) {
				if (annos != null) {
					viewId = view.getViewID();

					// The name is split on ':' and needs at least three parts: part 0 is the
					// annotation number and part 1 the module key.
					String[] sp = view.getViewName().split(":");
					if (sp.length > 2) {
						String moduleKey = sp[1];
						if (Constant3D.keyOfCrossSec(moduleKey)) {
							int annoNum = Integer.parseInt(sp[0]);

							// viewId of annotation
							int viewIdAnno = 0;
							CAnnotation numbered = null;
							// First pass: the view id is matched against each annotation's stored
							// view id, skipping annotations whose view id is 0.
							if (viewId != 0) {
								for (CAnnotation anno : annos) {
									// annotation has viewId
									viewIdAnno = anno.getAnnotation().getViewID();
									if ((viewIdAnno != 0)) {
										// check viewIds match
										if (viewId == viewIdAnno) {
											numbered = anno;
											break;
										}
									}
								}
							}
							// Second pass, by annotation number, among annotations whose status is
							// not 3. The first match is used only if its updated date equals the
							// view's; otherwise the view is marked with status 3. Either way, the
							// search stops at the first number match.
							if (numbered == null) {
								for (CAnnotation anno : annos) {
									// match by number
									if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
										if (anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate()) {
											numbered = anno;
										} else {
											// delete broken view
											view.setStatus(3);
										}
										break;
									}
								}
							}
							if (numbered != null) {
								int num = numbered.getAnnotationNumber();
								boolean add = true;
								CView3d brokenView = null;
								// If two views match the same annotation number, the earlier one
								// is removed from the map, both views get status 3 and the
								// annotation is marked deleted. For example, views 10 and 11 both
								// tied to annotation 4 both end up deleted.
								for (CView3d cv : annotations.keySet()) {
									CAnnotation cann = annotations.get(cv);
									if (cann.getAnnotationNumber() == num) {
										add = false;
										brokenView = cv;
										break;
									}
								}
								if (add) {
									annotations.put(view, numbered);
								}
								if (brokenView != null) {
									// remove previous view, which is broken:
									annotations.remove(brokenView);
									brokenView.setStatus(3);
									numbered.setDeleted();
									view.setStatus(3);
								}

							}

						}
					} else {
						System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
					}
				}

			} else if (view.getViewType() == 1) {
				String[] sp = view.getViewName().split(":");
				if (sp.length > 1) {
					String moduleKey = sp[1];
					if (Constant3D.keyOfCrossSec(moduleKey)) {
						userViews.add(view);
					}
				}
			}
		}
		// The same pairing map is passed to both the controller and the annotation browser.
		m_Controller.setAnnotations(getUIKey(), annotations);
		m_AnnotationObjBGrp.updateAnnotations(annotations);
		m_ViewObjBGrp.updateViews(userViews);
	}

	@Override
	public void setVisible(boolean aFlag) {

		super.setVisible(aFlag);

	}

	@Override
	public SlicePanel getPanel(Object dir) {
		return null;
	}

	@Override
	public int getSlice(Object dir) {
		if (dir == CubeOrientation.DIR_X) {
			// The cross-section slice is fractional and rounded half up; for example, 12.5 gives
			// 13 and 12.4 gives 12. Any direction other than the three shown throws
			// IllegalArgumentException.
			return (int) (m_PanelSS.getSlice() + 0.5);
		} else if (dir == CubeOrientation.DIR_Y) {
			return m_PanelPS.getSlice();
		} else if (dir == CubeOrientation.DIR_Z) {
			return m_PanelAS.getSlice();
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int getHelpCode() {
		return m_ImplantEnabled ? 570 : 560;
	}

	/**
	 * createAdjustPanel; create Adjust Panel for m_ControlPanel
	 *
	 * @param
	 * @return adjustPanel
	 *
	 */
	@Override
	protected JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); // $NON-NLS-1$
		adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		adjustPanel.setOpaque(false);
		adjustPanel.setAlignmentX(0.5f); // centre top

		// Sliders go on top, then a 14 pixel gap, then the buttons registered under the implant
		// toolbar ids.
		JPanel panel = createAdjustPanelSliders();
		adjustPanel.add(panel);

		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S1);
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));

		adjustPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(.5f);
		return adjustPanel;
	}

	// annotation panel
	protected JPanel createAnnotationToolPanel() {
		// basePanel
		JPanel toolPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); // $NON-NLS-1$
		toolPanel.setBackground(LAFConstants.grey7);
		toolPanel.setAlignmentX(0.5f); // centre top
		// This calls the override below, which also builds m_NerveEditor. It must therefore run
		// before any use of the nerve editor, such as in moduleChangePerformed or onMeasureMode.
		LinkedList<AbstractButton> buttonList = createAnnotationButtons();

		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); // $NON-NLS-1$
		basePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		basePanel.setOpaque(false);

		// buttonPanel for toggle buttons
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); // $NON-NLS-1$

		// All annotation buttons, including the two nerve buttons, go into one toolbar group
		// titled with the implants label.
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_IMPLANTS, buttonList, -6,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S3, true,
				false);

		buttonPanel.add(tbg0);
		buttonPanel.setAlignmentX(0.0f); // left
		// add buttonPanel
		basePanel.add(buttonPanel);

		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buttonPanel.setOpaque(false);

		// add base panel
		toolPanel.add(basePanel);
		return toolPanel;
	}

	@Override
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		LinkedList<AbstractButton> buttonList = super.createAnnotationButtons();

		// The nerve editor is created here rather than in the constructor. Both of its buttons are
		// added to the toolbar list and to the popup list.
		m_NerveEditor = new NerveEditor(m_DialogOwner, m_Controller, getUIKey(), true);
		JToggleButton drawNerveButton = m_NerveEditor.getDrawButton();
		buttonList.add(drawNerveButton);
		m_PopupAnnotationButtonList.add(drawNerveButton);

		JToggleButton drawEndoNerveButton = m_NerveEditor.getDrawEndoButton();
		buttonList.add(drawEndoNerveButton);
		m_PopupAnnotationButtonList.add(drawEndoNerveButton);
		return buttonList;
	}

	@Override
	protected void onShowRenderer(boolean show) {
		// Every maximized state is cleared first, whether the renderer is being shown or hidden.
		m_RendererPanel.setIsMaximized(false);
		m_IsMaximized = false;
		m_PanelSS.setMaximizeButtonState(false);
		m_PanelPS.setMaximizeButtonState(false);
		m_PanelAS.setMaximizeButtonState(false);

		if (show) {
			// Showing reopens any collapsed half. A centre divider at its maximum goes back to the
			// saved position, or to half the height if that position was also at the maximum. The
			// lower divider does the same, falling back to width / 1.4.
			if (m_CenterPanel.getDividerLocation() == getMaxCenterLocation()) {
				if (m_PrevCenterLocation == getMaxCenterLocation()) {
					m_PrevCenterLocation = m_CenterPanel.getHeight() / 2;
				}
				m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			}
			if (m_LowerPanel.getDividerLocation() == getMaxLowerLocation()) {
				if (m_PrevLowerLocation == getMaxLowerLocation()) {
					m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
				}
				m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
			}
			m_RendPanel.setVisible(true);
			m_RendererPanel.setVisible(true);
			m_PanelFiFo.open(m_ImplantEnabled ? 5 : 4);
		} else {
			// Hiding saves the lower divider before pushing it to its maximum, so the next show
			// can return to it.
			m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
			m_LowerPanel.setDividerLocation(getMaxLowerLocation());
			m_RendPanel.setVisible(false);
			m_PanelFiFo.close(m_ImplantEnabled ? 5 : 4);
		}
	}

	@Override
	public boolean canChangeModule() {
		boolean res = super.canChangeModule();
		if (!res)
			return res;

		// Checked only after the base class allows the change.
		if (m_Guide != null) {
			return false;
		}

		return true;
	}

	/**
	 * Switch to arch mode, by either turning on arch mode (on = true) or turning
	 * off (on = false).
	 *
	 * <p>
	 * Turning off always returns <code>false</code>, since arch mode is then no
	 * longer active.
	 *
	 * @return true if arch mode is active afterwards
	 */
	@Override
	public boolean archMode(boolean on, boolean isCancel) {
		// Without a renderer panel, arch mode can neither start nor stop; the call returns false
		// and changes nothing.
		if (null == m_RendererPanel) {
			return false;
		}
		boolean ret;
		if (on) {

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The guide is created only once and stays registered as a model listener while it
			// exists. The wait cursor covers its start.
			if (m_Guide == null) {
				m_Guide = new GuideCreation(this, m_ImageController, m_Controller, m_RendererPanel,
						m_Img3DModule.getVolumeImagingServices().getCUser(), m_Img3DModule.m_BaseProxy);
				m_Controller.addModelChangeListener(m_Guide);
			}
			ret = m_Guide.archMode(true, isCancel);

			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// A failed start unregisters and drops the guide, and the layout stays unchanged.
			if (!ret) {
				m_Controller.removeModelChangeListener(m_Guide);
				m_Guide = null;
			} else {
				// On success, the renderer panel leaves this module's renderer slot, and the
				// object browser with its glue moves into the guide's main panel, left-aligned and
				// with its browser groups hidden. archMode(false) reverses each of these steps.
				m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_PanelR.remove(m_RendererPanel);

				// switch the module into arch mode
				m_Img3DModule.switchToFullScreenWorkMode(on, m_Guide.getMainPanel());

				// move the object browser (annotations, views, overlays) to the guide panel
				m_ControlPanel.remove(m_ObjectBrowserLabelPanel);
				m_ControlPanel.remove(m_ObjectBrowserPanel);
				if (null != m_GlueAfterBrowserPanel)
					m_ControlPanel.remove(m_GlueAfterBrowserPanel);

				m_AnnotationObjBGrp.getBasePanel().setVisible(false);
				m_NerveObjGrp.getBasePanel().setVisible(false);
				m_ViewObjBGrp.getBasePanel().setVisible(false);
				m_ProfaceObjGrp.getBasePanel().setVisible(false);

				m_ObjectBrowserLabelPanel.setAlignmentX(0);
				m_ObjectBrowserPanel.setAlignmentX(0);
				m_Guide.getMainPanel().add(m_ObjectBrowserLabelPanel);
				m_Guide.getMainPanel().add(m_ObjectBrowserPanel);
				// The browser section is closed in the FiFo while its panels live in the guide
				// panel.
				m_PanelFiFo.close(m_ObjectBrowserFiFoIndex);

				// Register key event filter with application
				m_Img3DModule.m_App.addKeyEventFilter(KeyEvent.KEY_TYPED, m_Guide.getKeyEventHandler());
			}

		} else {
			if (null != m_Guide) {

				// When leaving, the browser panels are taken out of the guide first. Then the
				// guide stops, is unregistered as model listener and key filter, and is dropped,
				// and the implant editor's guide button is cleared.
				m_Guide.getMainPanel().remove(m_ObjectBrowserLabelPanel);
				m_Guide.getMainPanel().remove(m_ObjectBrowserPanel);
				m_Guide.archMode(false, isCancel);
				m_Controller.removeModelChangeListener(m_Guide);
				m_Img3DModule.m_App.removeKeyEventFilter(KeyEvent.KEY_TYPED, m_Guide.getKeyEventHandler());

				m_Guide = null;
				// uncheck
				m_ImplantEditor.ifPresent(ie -> ie.m_GuideModeButton.setSelected(false));

			}

			// The layout restore below runs even when no guide existed.
			ret = false;
			// restore all the original layout
			m_Img3DModule.switchToFullScreenWorkMode(false, null);
			// move object browser back to FIFO panel

			m_ObjectBrowserLabelPanel.setAlignmentX(0.5f);
			m_ObjectBrowserPanel.setAlignmentX(0.5f);
			m_AnnotationObjBGrp.getBasePanel().setVisible(true);
			m_NerveObjGrp.getBasePanel().setVisible(true);
			m_ViewObjBGrp.getBasePanel().setVisible(true);
			m_ProfaceObjGrp.getBasePanel().setVisible(true);

			// Re-adding puts the browser and the glue at the end of the control panel, where
			// createGUI placed them.
			m_ControlPanel.add(m_ObjectBrowserLabelPanel);
			m_ControlPanel.add(m_ObjectBrowserPanel);
			if (null != m_GlueAfterBrowserPanel)
				m_ControlPanel.add(m_GlueAfterBrowserPanel);

			m_PanelFiFo.open(m_ObjectBrowserFiFoIndex);
			m_PanelR.add(m_RendererPanel);
			m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);

		}
		return ret;
	}

	/**
	 * Launch report from the guide wizard
	 */
	public void pressGuideReportButton() {
		// Marks the click as coming from the guide wizard before clicking the report button.
		// Without implants it does nothing.
		m_ImplantEditor.ifPresent(ie -> {
			ie.setClickFromGuideWizard(true);
			ie.m_ImplantReportButton.doClick();
		});
	}

	/**
	 * Select (or unselect) the implant report button
	 */
	public void selectGuideReportButton(boolean sel) {
		m_ImplantEditor.ifPresent(ie -> ie.m_ImplantReportButton.setSelected(sel));
	}

	// whether a particular view is maximized or not
	// upper panel maximized
	private boolean axialIsMaximized() {
		// Maximized states are read only from divider positions. Axial needs the centre divider at
		// its maximum, so the upper half fills, and the upper divider at its maximum, so the left
		// axial panel fills.
		return (m_CenterPanel.getDividerLocation() == getMaxCenterLocation()
				&& m_UpperPanel.getDividerLocation() == getMaxUpperLocation());
	}

	private boolean panoramicIsMaximized() {
		return (m_CenterPanel.getDividerLocation() == getMaxCenterLocation() && m_UpperPanel.getDividerLocation() == 0);
	}

	private boolean crossSecIsMaximized() {
		// This and rendIsMaximized read m_LowerPanel, which createGUI creates only when a renderer
		// panel exists.
		return (m_CenterPanel.getDividerLocation() == 0 && m_LowerPanel.getDividerLocation() == getMaxLowerLocation());
	}

	private boolean rendIsMaximized() {
		return (m_CenterPanel.getDividerLocation() == 0 && m_LowerPanel.getDividerLocation() == 0);
	}

	// hide scroll bars and renderer of panels collapsed by the dividers
	private void setScrollBarVisibleState() {
		// Everything is made visible first, so a panel comes back as soon as its divider moves off
		// the edge. The checks below then hide only what is collapsed.
		m_PanelAS.setScrollBarVisible(true);
		m_PanelPS.setScrollBarVisible(true);
		m_PanelSS.setScrollBarVisible(true);
		if (m_RendererPanel != null) {
			m_RendererPanel.setVisible(true);
		}

		if (m_CenterPanel.getDividerLocation() == 0) {
			m_PanelPS.setScrollBarVisible(false);
			m_PanelAS.setScrollBarVisible(false);
		}
		if (m_CenterPanel.getDividerLocation() == getMaxCenterLocation()) {
			m_PanelSS.setScrollBarVisible(false);
			m_RendererPanel.setVisible(false);
		}
		if (m_UpperPanel.getDividerLocation() == 0) {
			m_PanelAS.setScrollBarVisible(false);
		}
		if (m_UpperPanel.getDividerLocation() == getMaxUpperLocation()) {
			m_PanelPS.setScrollBarVisible(false);
		}
		if (m_LowerPanel.getDividerLocation() == 0) {
			m_PanelSS.setScrollBarVisible(false);
		}
		if (m_LowerPanel.getDividerLocation() == getMaxLowerLocation()) {
			m_RendererPanel.setVisible(false);
		}
	}

	@Override
	protected void updateRenderingPlaneVisibility() {
		m_RendererPanel.onShowCrossSectionPlanes(m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(),
				m_ButtonZPlane.isSelected());
		// The combined XYZ button is selected only when all three plane buttons are.
		m_ButtonXYZPlane.setSelected(
				m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
	}

	public void gatherPrintablePanelsToSaveDialog(ViewSaveDlg saveDlg) {
		// save state
		ViewSaveDlg stash = m_ViewSaveDlg;
		// setPrintablePanels works on the m_ViewSaveDlg field, so the given dialog is swapped in
		// for that call and the previous one is put back afterwards.
		m_ViewSaveDlg = saveDlg;
		setPrintablePanels();
		// restore state
		m_ViewSaveDlg = stash;
	}

	/**
	 * Compares to values and if their difference is <= 1 assumes that the values
	 * are the same (or good enough.)
	 *
	 * @param v1 value 1
	 * @param v2 value 2
	 * @return true if the values differ by <= 1
	 */
	private boolean valuesAlmostTheSame(int v1, int v2) {
		// For example, 899 and 900 count as the same, but 898 and 900 do not.
		return Math.abs(v1 - v2) <= 1;
	}

	@Override
	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		// A sub-panel is added only when no divider collapses it, with one pixel of tolerance.
		// Axial needs the centre and upper dividers away from 0; panoramic needs the centre away
		// from 0 and the upper away from its maximum.
		if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), 0)
				&& !valuesAlmostTheSame(m_UpperPanel.getDividerLocation(), 0))
			m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
		if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), 0)
				&& !valuesAlmostTheSame(m_UpperPanel.getDividerLocation(), getMaxUpperLocation()))
			m_ViewSaveDlg.addPanelGroup(m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), true, true, false, false);
		if (m_RendererPanel == null) {
			if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), getMaxCenterLocation())) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false,
						false);
			}
		} else {
			int minLower = 0;
			// With a renderer, the lower maximum is taken as the pane width minus the divider
			// size, not from getMaxLowerLocation.
			int maxLower = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
			if (!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), getMaxCenterLocation())
					&& !valuesAlmostTheSame(m_LowerPanel.getDividerLocation(), minLower)) {
				m_ViewSaveDlg.addPanelGroup(m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), false, false, false,
						false);
			}
			if ((!valuesAlmostTheSame(m_CenterPanel.getDividerLocation(), getMaxCenterLocation()))
					&& !valuesAlmostTheSame(m_LowerPanel.getDividerLocation(), maxLower)) {
				// The renderer is added as its own one-panel group.
				IPrintablePanel[] panels = { m_RendererPanel };
				m_ViewSaveDlg.addPanelGroup(panels, 1, false, false, true, false);
			}
		}

		// The dialog is set up only after all groups have been added.
		m_ViewSaveDlg.setupDialog();

	}

	boolean cycle = false;

	@Override
	public void onMeasureMode(boolean selected, int mode) {
		// All three editors are concluded before the base class switches the measure mode.
		m_ImplantEditor.ifPresent(ie -> ie.conclude());
		m_NerveEditor.conclude();
		m_PanoramaEditor.conclude();

		super.onMeasureMode(selected, mode);
	}

	@Override
	protected void onCubeDividerDialog(ActionEvent e) {

		// Runs on a separate thread that polls every 50 ms until the panoramic panel stops
		// regenerating. It then fills the dialog with that panel's full-size image, the cube's Z
		// size and the data range, and shows it centred on this UI. The button is cleared whatever
		// the dialog returns. An exception is logged and the whole wait-and-show step is retried.
		Thread regenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// wait until regeneration is done, then show the dialog
				while (true) {
					try {
						while (m_PanelPS.regenInProgress()) {
							Thread.sleep(50);
						}
						m_CubeDividerDlg.setImage(m_PanelPS.getFullSizeFastImage(), null, m_ImageController.getSizeZ(),
								m_Controller.getDataRangeMin(getUIKey()), m_Controller.getDataRangeMax(getUIKey()));
						LoginDialog.centerOnComponent(SectionUI.this, m_CubeDividerDlg);
						m_CubeDividerDlg.setVisible(true);
						if (m_CubeDividerDlg.getReturnValue() == JOptionPane.OK_OPTION) {
							// unselect button after dialog closes
							m_CubeRangeDlgButton.setSelected(false);
							return;
						}
						// unselect button after dialog closes
						m_CubeRangeDlgButton.setSelected(false);
						return;
					} catch (Exception e) {
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		});

		// The thread runs one priority step below the caller but never below 1; for example, a
		// caller at 5 gives 4 and a caller at 1 gives 1.
		int p = Thread.currentThread().getPriority() - 1;
		regenThread.setPriority((p > 1) ? p : 1);
		regenThread.start();
	}

	/**
	 * Positions of the panoramic panels that the renderer brightness and contrast settings apply
	 * to. It is rebuilt from scratch on every combo action.
	 */
	private ArrayList<Integer> m_SelectedPanels = new ArrayList<>();

	@Override
	public void onRendSettingsComboAction() {
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		// clear selected panel indices
		m_SelectedPanels.clear();
		// When the combo is hidden or has no selection, nothing happens beyond the clearing above.
		if (m_RendSettingsSelectionCombo.isVisible() && null != item) {
			// check hard tissue, soft tissue or panoramic value
			if (item == REND_HARD_TISSUE) {
				// Hard tissue enables the brightness and contrast controls and soft tissue
				// disables them; both leave the panel selection empty.
				m_RendBrightnessSlider.setEnabled(true);
				m_RendBrightnessLabel.setEnabled(true);
				m_RendContrastSlider.setEnabled(true);
				m_RendContrastLabel.setEnabled(true);
				RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
			} else if (item == REND_SOFT_TISSUE) {
				m_RendBrightnessSlider.setEnabled(false);
				m_RendBrightnessLabel.setEnabled(false);
				m_RendContrastSlider.setEnabled(false);
				m_RendContrastLabel.setEnabled(false);
				RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
			} else if (item != "All Panoramics") {
				RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + item);
				// update indices based upon new combo selection
				for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
					// A single panoramic title selects the first visible panel with exactly that
					// title.
					PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
					if (p.getPanelTitle().compareTo(item) == 0) {
						RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  add id: " + p.getPosition()
								+ " title: " + p.getPanelTitle());
						m_SelectedPanels.add(p.getPosition());
						break;
					}
				}
				// enable slider values
				m_RendBrightnessSlider.setEnabled(true);
				m_RendBrightnessLabel.setEnabled(true);
				m_RendContrastSlider.setEnabled(true);
				m_RendContrastLabel.setEnabled(true);

			} else {
				RxLogWriter.LOG
						.debug("SectionUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: "
								+ m_PanelPS.getVisiblePanelPositions().size());
				// populate set with panels that rendering is turned on for
				for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
					// "All Panoramics" selects every visible panel whose render mode is not
					// REND_NOREND.
					PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
					RenderMode m = p.getRendMode();
					RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo() ALL: check id: " + p.getPosition()
							+ " title: " + p.getPanelTitle() + " rendMode:" + m);
					if (m != RenderMode.REND_NOREND) {
						RxLogWriter.LOG.debug("SectionUI - RendSettingsSelectionCombo()  ALL: add id: " + p.getPosition()
								+ " title: " + p.getPanelTitle());
						m_SelectedPanels.add(p.getPosition());
					}
				}
				// activate brightness + contrast controls
				m_RendBrightnessSlider.setEnabled(true);
				m_RendBrightnessLabel.setEnabled(true);
				m_RendContrastSlider.setEnabled(true);
				m_RendContrastLabel.setEnabled(true);
			}
			// update slider values
			updateRendSliderValues();
		}
	}

	public void updateRendSelectionCombo() {
		// The combo is disabled while it is rebuilt, and the previous selection is read before the
		// items are cleared.
		if (null != m_RendSettingsSelectionCombo) {
			// disable events, clear and repopulate list
			m_RendSettingsSelectionCombo.setEnabled(false);
			// save current selection and re-select if possible
			String prevSelect = (String) m_RendSettingsSelectionCombo.getSelectedItem();
			// remove all items and add new items
			m_RendSettingsSelectionCombo.removeAllItems();
			// add rendering mode options
			m_RendSettingsSelectionCombo.addItem(REND_HARD_TISSUE);
			m_RendSettingsSelectionCombo.addItem(REND_SOFT_TISSUE);
			// select by default the 3d rendering option
			m_RendSettingsSelectionCombo.setSelectedIndex(0);
			// Determine current rendering mode of visible panoramic views
			for (Integer i : m_PanelPS.getVisiblePanelPositions()) {
				// Only panels whose stored options exist and whose render mode is not REND_NOREND
				// get an item, titled with the panel title. Hard tissue stays selected unless a
				// previous selection is matched below.
				SliceViewOptions opts = m_Controller.getSubSliceViewOptions(i, "CP");
				if (opts != null) {
					RenderMode mode = opts.getRenderMode();
					// skip adding item to combo box if no rendering
					if (mode != RenderMode.REND_NOREND) {
						m_RendSettingsSelectionCombo.addItem(m_PanelPS.getVisiblePanelById(i).getPanelTitle());
					}
				}
			}
			// The "All Panoramics" entry needs the two fixed items plus at least two panoramic
			// titles; for example, with two rendered panoramics the list ends with five items.
			if (m_RendSettingsSelectionCombo.getItemCount() > 3) {
				m_RendSettingsSelectionCombo.addItem("All Panoramics");
			}
			// can we re-select prevSelect?
			if ((m_RendSettingsSelectionCombo.getItemCount() > 2) && (null != prevSelect)) {
				// The previous selection is searched only when at least one panoramic title was
				// added. If that title no longer exists, the default selection stays.
				for (int i = 0; i < m_RendSettingsSelectionCombo.getItemCount(); i++) {
					String item = m_RendSettingsSelectionCombo.getItemAt(i);
					if (item.equals(prevSelect)) {
						m_RendSettingsSelectionCombo.setSelectedIndex(i);
					}
				}
			}
			// do we re-enable the combo box ?
			if (m_RendSettingsSelectionCombo.getItemCount() > 1) {
				m_RendSettingsSelectionCombo.setEnabled(true);
			}

			// in any case, revalidate
			m_RendSettingsSelectionCombo.revalidate();
		}
	}

	@Override
	protected void adjustRendOfSelectedPanorama(String selItem, int attribId, double value) {
		// Unknown titles are ignored; otherwise only that panel's position is passed to the
		// controller.
		PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
		if (null != p) {
			ArrayList<Integer> positions = new ArrayList<>();
			positions.add(p.getPosition());
			m_Controller.adjustPanoramaRend("CP", attribId, value, positions);
		}
	}

	@Override
	protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem) {
		SliceViewOptions opts = null;
		// Returns null for a title with no panel; otherwise it returns the controller's options
		// for that panel's position.
		PanoramicPanel p = m_PanelPS.getPanelWithTitle(selItem);
		if (null != p) {
			int position = p.getPosition();
			opts = m_Controller.getSubSliceViewOptions(position, "CP");
			return opts;
		} else {
			return null;
		}
	}

	@Override
	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_RENDERER;
	}

	/**
	 * Returns the module key of the maximized view, an empty string if there is
	 * none.
	 *
	 * @return the module key of the maximized view
	 */
	public String getMaximizedView() {

		// The checks run in this order, and a renderer-maximized layout is reported as the empty
		// string.
		if (axialIsMaximized()) {
			return "CA";
		} else if (panoramicIsMaximized()) {
			return "CP";
		} else if (crossSecIsMaximized()) {
			return "CC";
		} else {
			return new String();
		}

	}

	public ImplantEditor getImplantEditor() {
		// Throws NoSuchElementException when implants are disabled, because the Optional is then
		// empty.
		return m_ImplantEditor.get();
	}

	// Register commands for later access by other parts of the application
	private void registerCommands() {
		// The implant library and guide design commands are registered only when the implant
		// editor exists; the centric view command is always registered.
		if (m_ImplantEditor.isPresent()) {
			RxCommandExecutor.register(RxCommandKey.SectionUI.LAUNCH_IMPLANT_LIBRARY,
					m_ImplantEditor.get().getCommandLaunchImplantLibrary());
		}

		// selects the implant centric view of the cross sections
		RxCommandExecutor.register(RxCommandKey.SectionUI.SET_IMPLANT_CENTRIC_VIEW, new RxSwingCommand(() -> {
			// Clicks the centric button only when it is enabled and not yet selected, so running
			// the command never turns centric view off.
			if (m_PanelSS.m_ImplantCentricButton.isEnabled() && !m_PanelSS.m_ImplantCentricButton.isSelected()) {
				m_PanelSS.m_ImplantCentricButton.doClick();
			}
		}));

		if (m_ImplantEditor.isPresent()) {
			RxCommandExecutor.register(RxCommandKey.SectionUI.LAUNCH_GUIDE_DESIGN,
					m_ImplantEditor.get().getCommandLaunchGuideDesign());
		}
	}

	@Override
	public void hideSubmodule() {
		// currently not used

	}

	@Override
	public void showSubmodule() {
		// currently not used

	}

	@Override
	protected List<AbstractButton> getAdditionalRendButtons() {
		// no additional buttons
		return Collections.emptyList();
	}

}
