/*
 * Shared base panel for the 3D imaging views: it holds the renderer panel, split panes, sliders,
 * labels and toggle buttons that concrete views build and lay out, along with the image, action
 * and module controllers they work through. The constructor stores those collaborators, sets up
 * locale-independent number formats and icons, and reads the viewer flag. It then builds every
 * object browser group, each keyed by the subclass's getUIKey. At run time, action-mode events
 * arrive through actionModeChangePerformed, which keeps the exclusive tool buttons and the
 * edit-cube toggle in step with the mode being switched. Local settings, the implant dialog and
 * the renderer are reached by delegating to the controller and the module.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Frame;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LineProfileDlg;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.RxDialog;

import torrotor.ceph.AnalysisDialog;
import torrotor.ceph.CephContainer;
import torrotor.ceph.CephObjectBrowsers;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import ralradex.types.RxProperties;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.ViewAttrib;

/**
 * Abstract, so each concrete view supplies its UI key, slice panels and view attributes. The
 * constructor already calls getUIKey, so a subclass's implementation of it must work before that
 * subclass's own fields are initialised.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
	private static final long serialVersionUID = 1L;
	/**
	 * renderer panel
	 */
	protected RendererPanelRT m_RendererPanel;
	/**
	 * flag indicates if the renderer should be displayed
	 */
	protected boolean m_RendereringEnabled;
	/**
	 * id values for specifying different measuring tools
	 */
	public static final int ANGLE = 1;
	public static final int LENGTH = 2;
	public static final int POLY_LENGTH = 3;
	public static final int TEXT = 4;
	public static final int ARROW = 5;
	public static final int RECTANGLE = 6;
	public static final int ELLIPSE = 7;
	public static final int CUBE = 8;
	public static final int SHPERE = 9;
	/**
	 * center panel which is used to store the axial,sagital, coronal and rendering panels
	 */
	protected JSplitPane m_CenterPanel;
	/**
	 * upper panel which is used to store the sagital and coronal panels
	 */
	protected JSplitPane m_UpperPanel;
	/**
	 * lower panel which is used to store the coronal and rendering panels
	 */
	protected JSplitPane m_LowerPanel;
	/**
	 * panel fifo which is used to display already taken screen shots
	 */
	protected PanelFiFo m_PanelFiFo;
	/**
	 * size of the divider for the splitpanels
	 */
	protected int m_DividerSize = 10;
	/**
	 * the preferred width of the control panel
	 */
	public static int m_ControlPanelWidth = 284;
	/**
	 * the preferred width of the control elements located on the control panel
	 */
	protected int m_ControlElementWidth = 277;
	/**
	 * slider used to decrease/increase level
	 */
	protected final JSlider m_LevelSlider = new JSlider(0, 0, 511, 0);
	/**
	 * slider used to reach the dynamic range of greyvalues
	 */
	protected final JSlider m_WindowSlider = new JSlider(0, 0, 511, 0);

	/**
	 * Sharpen slider spans -10 to 10 and starts at 0, the midpoint, matching the initial "0" text
	 * of its label below.
	 */
	protected final JSlider m_SharpenSlider = new JSlider(0, -10, 10, 0);

	/**
	 * displays the current level value, adjusted with the sliders
	 */
	protected final JLabel m_LevelLabel = new JLabel("4095");
	/**
	 * displays the current dynamic range, adjusted with the sliders
	 */
	protected final JLabel m_WindowLabel = new JLabel("4095");

	protected final JLabel m_SharpenLabel = new JLabel("0");
	/**
	 * slider used to adjust the brightness at the renderings
	 */
	protected final JSlider m_RendBrightnessSlider = new JSlider(0, 0, 255, 0);
	/**
	 * slider used to adjust the contrast at the renderings
	 */
	protected final JSlider m_RendContrastSlider = new JSlider(0, 0, 255, 0);
	/**
	 * displays the current value of brightness
	 */
	protected final JLabel m_RendBrightnessLabel = new JLabel("4095");
	/**
	 * displays the current value of contrast
	 */
	protected final JLabel m_RendContrastLabel = new JLabel("4095");
	/**
	 * displays the current value of the isosurface threshold
	 */
	protected final JLabel m_RendThresholdLabel = new JLabel("400");
	/**
	 * One label per multi opacity slider; their initial text "100" equals the starting value 100
	 * of those sliders, whose range is 0 to 100.
	 */
	protected final JLabel m_RendMultiOpacityLabel1 = new JLabel("100");
	protected final JLabel m_RendMultiOpacityLabel2 = new JLabel("100");
	protected final JLabel m_RendMultiOpacityLabel3 = new JLabel("100");
	protected final JLabel m_TransparencyLabel = new JLabel("10");
	/**
	 * slider used to increase/decrease the isosurface threshold
	 */
	protected JSlider m_RendThresholdSlider = new JSlider(0, 1, 4095, 4095);
	/**
	 * slider used to adjust transparency of the isosurfaces
	 */
	protected JSlider m_RendTransparencySlider = new JSlider(0, 0, 10, 6);
	/**
	 * sliders used to adjust the transparency of the volume
	 */
	protected JSlider m_RendMultiOpacitySlider1 = new JSlider(0, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider2 = new JSlider(0, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider3 = new JSlider(0, 0, 100, 100);
	/**
	 * panel used to toggle adjust the alpha level of different intervals (multi opacity)
	 */
	protected JPanel m_RendMultiOpacityPanel;
	/**
	 * panel used to set up basic renderer controls
	 */
	protected JPanel m_RendBasicControlsPanel;
	/**
	 * renderer slider used to adjust the transparency in the volume rendering mode
	 */
	protected JSlider m_VolumeTransparencySlider = new JSlider(0, 0, 100, 40);
	/**
	 * label used to display the current value of the ray cast slider
	 */
	protected final JLabel m_VolumeTransparencyLabel = new JLabel("50");
	/**
	 * combo box used fast mode / complete mode
	 */
	protected JComboBox m_ComboResample;
	/**
	 * action which is used to switch the mode of the renderer
	 */
	protected Action m_ResamplingAction;
	/**
	 * change listener which is used as an listener for the rendThresholdSlider
	 */
	protected ChangeListener m_RendThresholdSliderChangeListener;
	/**
	 * change listener which is used as an listener for the rendTransparencySlider
	 */
	protected ChangeListener m_RendTransparencySliderChangeListener;
	/**
	 * change listener which is used as an listener for the renderer brightness slider
	 */
	protected ChangeListener m_RendBrightnessSliderChangeListener;
	/**
	 * change listener which is used as an listener for the renderer contrast slider
	 */
	protected ChangeListener m_RendContrastSliderChangeListener;
	/**
	 * change listener which is used as an listener for the ray cast slider used to adjust transparency value in the volume rendering mode
	 */
	protected ChangeListener m_VolumeTransparencySliderChangeListener;
	/**
	 * change listener which is used as an listener for the multi opacity sliders
	 */
	protected ChangeListener m_RendMultiOpacitySliderChangeListener;
	/**
	 * list contains all exclusive buttons
	 */
	protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();
	protected JPanel m_ControlPanel;
	/**
	 * Renderer plane toggles; actionModeChangePerformed clears all four when id 25 is switched off
	 * while the renderer holds a cropped raw image.
	 */
	protected JToggleButton m_ButtonXPlane;
	protected JToggleButton m_ButtonYPlane;
	protected JToggleButton m_ButtonZPlane;
	protected JToggleButton m_ButtonXYZPlane;
	protected RxDialog m_CleanModeDialog;
	protected JToggleButton m_AnatomicModeButton;
	protected JToggleButton m_CleanModeButton;
	/**
	 * button used to toggle the distance blur filter on/off
	 */
	protected JToggleButton m_DistanceBlurButton;
	/**
	 * button used to apply smoothing
	 */
	protected JToggleButton m_SmoothingButton;
	/**
	 * button used to toggle pseudo image on/off
	 */
	protected JToggleButton m_PseudoButton;
	/**
	 * button used to toggle between x-ray overlay / isosurface overlay
	 */
	protected JToggleButton m_RendAnnoOverlayButton;
	/**
	 * button used to switch perspective mode on/off
	 */
	protected JToggleButton m_PerspectiveButton;
	/**
	 * button used to show/hide the mouse navigation help box
	 */
	protected JToggleButton m_ShowVBoxButton;
	/**
	 * button used to hide the rendering panel and extend the view of the 2d image panels
	 */
	protected JToggleButton m_ShowRendButton;
	/**
	 * button used to show/hide the user settings dialog, which is used to customize some of the mouse navigations behavior
	 *
	 */
	protected JToggleButton m_UserSettingsDlgButton;
	/**
	 * displays the cube range settings dialog
	 */
	protected JToggleButton m_CubeRangeDlgButton;
	/**
	 * button used to show the Levels3D Dlg
	 */
	protected JToggleButton m_HistogramDlgButton;
	/**
	 * button used to show the rendering histogram dialog
	 */
	protected JToggleButton m_RendHistogramDlgButton;
	/**
	 * button used to show the measure dialog
	 */
	protected JToggleButton m_ButtonMeasureLength;
	/**
	 * button used to show the angle measure dialog
	 */
	protected JToggleButton m_ButtonMeasureAngle;
	/**
	 * button used to invoke the draw text dialog
	 */
	protected JToggleButton m_DrawTextButton;
	/**
	 * button used to invoke the draw arrow dialog
	 */
	protected JToggleButton m_DrawArrowButton;
	/**
	 * button used to invoke the draw rectangle dialog
	 */
	protected JToggleButton m_DrawRectButton;
	/**
	 * button used to invoke the draw ellipse dialog
	 */
	protected JToggleButton m_DrawEllipseButton;
	/**
	 * button used to activate tooth segmentation mode
	 */
	protected JToggleButton m_ToothSegmentationButton;
	/**
	 * button used to invoke the draw cube dialog
	 */
	protected JToggleButton m_DrawCubeButton;
	/**
	 * button used to invoke the draw shpere dialog
	 */
	protected JToggleButton m_DrawShpereButton;
	/**
	 * only for pan or X -Plane
	 */
	protected JToggleButton m_RendXRayOverlayButton;
	/**
	 * button used to toggle edit cube mode on/off
	 */
	protected JToggleButton m_EditCubeButton;
	/**
	 * button used to change the material parameters of the renderer. This should increase the depth of hard tissues
	 */
	protected JToggleButton m_RendSoftTissueButton;
	/**
	 * button used to show the outlines of the isosurfaces
	 */
	protected JToggleButton m_RendOutlineButton;
	/**
	 * button used to toggle colors of the isosurfaces on/off
	 */
	protected JToggleButton m_RendColorButton;
	protected JToggleButton m_ButtonShowOLns;
	protected JToggleButton m_ButtonZoom;
	/**
	 * button used to delete all annotations of an image
	 * in 2d views and the renderer
	 */
	protected JButton m_ButtonDeleteAnno;
	/**
	 * main frame instance, which is used to display dialogs with this frame as its parent component
	 */
	protected Frame m_DialogOwner;
	/**
	 * controller of the currently displayed image
	 */
	public ImageController m_ImageController;
	/**
	 * reference to the application controller
	 */
	public ActionController m_Controller;
	/**
	 * reference to the 3d panoramic module
	 */
	public Img3DModule m_Img3DModule;
	/**
	 * stores the information about the current rotation of the axial panel
	 */
	protected CubeOrientation[] m_Orientations;
	/**
	 * change listener which manages common listener tasks for the level/window sliders
	 */
	protected ChangeListener m_WindowSliderChangeListener;
	protected ChangeListener m_LevelSliderChangeListener;
	protected ChangeListener m_SharpenSliderChangeListener;
	protected ViewSaveDlg m_ViewSaveDlg;
	protected CubeDividerDlg m_CubeDividerDlg;
	protected Levels3dDlg m_HistogramDlg;
	protected Levels3dDlg m_RendHistogramDlg;
	protected int m_MinCenterLocation;
	protected int m_MaxCenterLocation;
	protected int m_MinUpperLocation;
	protected int m_MaxUpperLocation;
	protected int m_MinLowerLocation;
	protected int m_MaxLowerLocation;
	/**
	 * Previous divider locations; the centre and upper ones start at -1, while the lower one
	 * starts at 0 by the Java default for int fields.
	 */
	protected int m_PrevCenterLocation = -1;
	protected int m_PrevUpperLocation = -1;
	protected int m_PrevLowerLocation;
	protected Action m_ActionMaxR;
	protected Action m_ActionRestore;
	/**
	 * Both formats are created in the constructor with '.' as the decimal separator.
	 */
	protected DecimalFormat m_DecimalFormat;
	protected NumberFormat m_TwoDigitFormat;
	protected Icon m_DownIcon;
	protected Icon m_UpIcon;
	protected boolean m_FirstVisit = true;
	protected boolean m_IsMaximized = false;
	protected Model2D m_CurrentModel2D = null;
	protected boolean m_Selected = false;
	protected LineProfileDlg m_LineProfDlg;
	/**
	 * user settings dialog, which is used to customize some of the mouse navigations behavior
	 */
	protected UserSettingsDlg m_UserSettingsDlg;
	/**
	 * control panel which contains the gray adjust controls
	 */
	protected JPanel m_AdjustPanel;
	protected JPanel m_AdjustLabelPanel;
	/**
	 * control panel which contains the image procesing tools
	 */
	protected JPanel m_EToolsPanel;
	protected JPanel m_EToolsLabelPanel;
	/**
	 * control panel which contains the renderer controls
	 */
	protected JPanel m_RendPanel;
	protected JPanel m_RendLabelPanel;
	protected JPanel m_AnnotationsPanel;
	/**
	 * control panel which contains the measure and draw tools (measure length, angle, draw text, arrow and shapes)
	 */
	protected JPanel m_ToolsLabelPanel;
	protected JPanel m_AnnotationPanel;
	protected JPanel m_AnnotationLabelPanel;
	/**
	 * control panel which contains the list of annotations
	 */
	protected JPanel m_ObjectBrowserPanel;
	protected JPanel m_ObjectBrowserLabelPanel;
	protected JPopupMenu m_RenderModePopup;
	protected JPanel m_RendSettingsSelectionPanel;
	protected JComboBox<String> m_RendSettingsSelectionCombo;
	/**
	 * vector contains all objects which should be removed
	 * - when the delete key was pressed
	 * - when the delete all annotation button was pressed
	 */
	protected Vector<String> m_DeleteAllCollection = new Vector<String>();
	protected double m_PixelSize = 0.16;
	/**
	 * is viewer module
	 */
	protected boolean m_IsViewer = false;
	/**
	 * Edit-cube selection recorded on each id 27 event; actionModeChangePerformed writes it back
	 * into m_EditCubeButton when ids 6, 7 or 25 are switched off.
	 */
	protected boolean m_PrevCubeEditMode = false;
	protected boolean m_KeyPressAction = false;
	/* PROF_3D_OBJECTS BROWSERS */
	protected SegmentedObjectsBrowserGroup m_segmentedObjectsGroup;
	/**
	 * All browser groups in this block are created by createObjectBrowserGroups during
	 * construction, so they are non-null once the constructor returns.
	 */
	protected AnnotationObjectBrowserGroup m_AnnotationObjBGrp;	
	protected ViewObjectBrowserGroup m_ViewObjBGrp;
	protected SurfaceModelObjectBrowserGroup m_ProfaceObjGrp;
	protected NerveObjectBrowserGroup m_NerveObjGrp;
	protected ImplantObjectBrowserGroup m_ImplantObjGrp;
	/**
	 * Second ImplantObjectBrowserGroup, built with the same arguments as m_ImplantObjGrp except
	 * the flag after the module, which is true here and false there; unlike m_ImplantObjGrp, it is
	 * never put into centric mode for explorer keys.
	 */
	protected ImplantObjectBrowserGroup m_FixationPinsObjGrp;
	protected SurfaceOverlayObjectBrowserGroup m_SurfaceOverlayObjGrp;
	protected GuideObjectBrowserGroup m_GuideObjGrp;
	protected UpperAutoSegmentedToothObjectBrowserGroup m_UpperAutoSegmentedToothObjectBrowserGroup;
	protected LowerAutoSegmentedToothObjectBrowserGroup m_LowerAutoSegmentedToothObjectBrowserGroup;
	protected SegmentedToothObjectBrowserGroup m_SegmentedToothObjGrp;
	protected PanoramaEditor m_PanoramaEditor;
	protected boolean m_ObjectBrowserKeysEnabled = true;
	/**
	 * Both tissue names alias the ResImg3D label constants, so they always match the text shown
	 * for those modes.
	 */
	protected static final String REND_HARD_TISSUE = ResImg3D.L_HARD_TISSUE;
	protected static final String REND_SOFT_TISSUE = ResImg3D.L_SOFT_TISSUE;
	/**
	 * Literal text rather than a resource constant, unlike the two tissue labels above.
	 */
	protected static final String PANEL_ALL = "All Panoramics";
	private boolean m_PolyMeasurement = false;
	public static final int BUTTONS_PER_ROW = 6;
	protected AnalysisDialog analysisDialog_ = null;
	protected JToggleButton m_ShowAnalysisButton;
	private DummyDrawListener drawListener_;
	protected CephContainer cephContainer_;
	protected JPanel m_CephalometricToolsPanel;
	protected JPanel m_CephalometricToolsLabelPanel;
	/* Cephalometric PANELS */
	protected JPanel m_CephMeasPanel;

	public JToggleButton m_AddCephPointButton;

	protected JToggleButton m_SetOrientationButton;
	protected JToggleButton m_ShowOrientationPlanesButton;
	protected JToggleButton m_ExportToFileButton;
	protected JToggleButton m_ShowCephAnalysisPlanesButton;
	protected JToggleButton m_ShowCephPointsButton;
	protected JToggleButton m_ShowMeasurementsButton;
	protected JPanel m_CephAnalysisSelectionPanel;
	protected JComboBox<String> m_CephAnalysisSelectionCombo;
	protected CephObjectBrowsers cephObjectBrowsers_;

	/**
	 * drawingDone ignores the points, eye position, ray and mouse flag it receives, giving an
	 * IDrawListener whose drawing callbacks have no effect.
	 */
	final class DummyDrawListener implements IDrawListener {
		@Override
		public void drawingDone(ArrayList<Point2D.Double> points, Point3d eyepos, Vector3d ray, boolean right_mouse) {
		}
	}

	/**
	 * Fields are assigned before createObjectBrowserGroups runs because that method hands
	 * m_Controller, m_ImageController and m_Img3DModule to the groups and queries the module's
	 * feature helper. m_ControlElementWidth already holds 277 from its initializer when the groups
	 * read it.
	 */
	public AbstractUI(Frame owner, CubeOrientation[] orients, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController) {
		this.m_DialogOwner = owner;
		this.m_ImageController = imageController;
		this.m_Controller = actionController;
		this.m_Orientations = orients;
		this.m_Img3DModule = module;
		this.m_RendereringEnabled = enableRenderer;
		this.m_RendererPanel = rendererPanel;
		// The symbols start from the default locale but force '.' as the decimal separator. For
		// example, 1.5 formats as "1.500000" with m_DecimalFormat and "1.50" with m_TwoDigitFormat
		// even where the locale uses a comma.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		m_DecimalFormat = new DecimalFormat("0.000000", dfs);
		m_TwoDigitFormat = new DecimalFormat("0.00", dfs);
		// icons
		m_DownIcon = ResImg.loadIcon("i_expand_down_white.png");
		m_UpIcon = ResImg.loadIcon("i_expand_up_white.png");
		// Read once at construction, so later changes to the property do not reach m_IsViewer.
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		// Runs last so every collaborator and the control element width are already set when the
		// groups are built.
		createObjectBrowserGroups();
	}

	public Img3DModule getModule() {
		return m_Img3DModule;
	}

	public ViewObjectBrowserGroup getViewObjBGrp() {
		return m_ViewObjBGrp;
	}

	/**
	 * Builds one browser group per object kind, each given this UI, its key and the control
	 * element width; the trailing true is passed to every group alike. The method is protected and
	 * runs from the constructor, so an override also executes before subclass fields exist.
	 */
	protected void createObjectBrowserGroups() {
		m_segmentedObjectsGroup = new SegmentedObjectsBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_AnnotationObjBGrp = new AnnotationObjectBrowserGroup(m_ImageController, m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_ViewObjBGrp = new ViewObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth, true);
		m_ProfaceObjGrp = new SurfaceModelObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_UpperAutoSegmentedToothObjectBrowserGroup = new UpperAutoSegmentedToothObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_LowerAutoSegmentedToothObjectBrowserGroup = new LowerAutoSegmentedToothObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_NerveObjGrp = new NerveObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		// Both implant groups take the module's implant feature flag, so m_Img3DModule and its
		// feature query helper must be non-null here.
		m_ImplantObjGrp = new ImplantObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, m_Img3DModule.getFeatureQueryHelper().isImplantEnabled(), m_Img3DModule, false, true);
		m_FixationPinsObjGrp = new ImplantObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, m_Img3DModule.getFeatureQueryHelper().isImplantEnabled(), m_Img3DModule, true, true);
		// For explorer keys, centric mode is switched on for the implant, surface overlay,
		// segmented objects and all three tooth groups. It is left off for the annotation, view,
		// surface model, nerve, guide and fixation pin groups.
		if (Constant3D.keyOfExplorer(getUIKey()))
			m_ImplantObjGrp.setCentricMode(true);
		m_SurfaceOverlayObjGrp = new SurfaceOverlayObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		m_GuideObjGrp = new GuideObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		if (Constant3D.keyOfExplorer(getUIKey())) {
			m_SurfaceOverlayObjGrp.setCentricMode(true);
			m_segmentedObjectsGroup.setCentricMode(true);
		}
		// Created before the last explorer-key block, which needs this group to exist in order to
		// set its centric mode.
		m_SegmentedToothObjGrp = new SegmentedToothObjectBrowserGroup(m_Controller, this, getUIKey(), m_ControlElementWidth, true);
		if (Constant3D.keyOfExplorer(getUIKey())) {
			m_UpperAutoSegmentedToothObjectBrowserGroup.setCentricMode(true);
			m_LowerAutoSegmentedToothObjectBrowserGroup.setCentricMode(true);
			m_SegmentedToothObjGrp.setCentricMode(true);
		}
	}

	/***************************************************************************
	 * getImplantPropertiesDialog
	 **************************************************************************/
	public ImplantPropertiesDlg getImplantPropertiesDialog() {
		return m_Img3DModule.getImplantPropertiesDialog();
	}

	/**************************************************************************
	 * getRenderingPanel
	 *************************************************************************/
	public RendererPanelRT getRenderingPanel() {
		return m_RendererPanel;
	}

	/**************************************************************************
	 * setLocalSettingValue
	 *************************************************************************/
	public void setLocalSettingValue(int key, int value) {
		// Values are stored through the image controller, not in this panel; getLocalSettingValue
		// reads them back with the same key.
		m_ImageController.setLocalSettingValue(key, value);
	}

	/**************************************************************************
	 * getLocalSettingValue
	 *************************************************************************/
	public int getLocalSettingValue(int key, int defaultValue) {
		// Returns defaultValue as the image controller's getLocalSettingsValue decides, under the
		// same key used by setLocalSettingValue.
		return m_ImageController.getLocalSettingsValue(key, defaultValue);
	}

	/**
	 * action to perform when the module is invoked which allows derived classes to update the local settings state for this
	 */
	public void updateLocalSettingsState() {
	}

	/**
	 * updates the exclusive buttons when an action mode is switched on or off
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent actionModeChangeEvent) {
		// The event id selects the branch and on() gives the direction; ids not tested below leave
		// every button unchanged.
		int actionId = actionModeChangeEvent.getID();
		boolean enableAction = actionModeChangeEvent.on();
		// Only the other exclusive buttons are affected; the edit-cube toggle keeps whatever state
		// it has.
		if (actionId == 32) {
			unselectOtherExclusiveButtons(m_EditCubeButton);
		}
		else if (actionId == 27) {
			// Remembered so the edit-cube toggle can be restored when ids 6, 7 or 25 are later
			// switched off.
			m_PrevCubeEditMode = enableAction;
			unselectOtherExclusiveButtons(m_EditCubeButton);
			// The null check lets views that have no edit-cube toggle still receive this event.
			if (m_EditCubeButton != null)
				m_EditCubeButton.setSelected(enableAction);
		}
		else if ((actionId == 7) || (actionId == 6)) {
			// Switching on clears every exclusive button by passing null. Switching off restores
			// the edit-cube toggle from the last id 27 event; for example, if cube editing was on
			// before, the toggle is selected again.
			if (enableAction)
				unselectOtherExclusiveButtons(null);
			else {
				m_EditCubeButton.setSelected(m_PrevCubeEditMode);
			}
		}
		else if ((actionId == 50) || (actionId == 49)) {
			// Only the on transition acts here; switching these ids off changes nothing.
			if (enableAction) {
				unselectOtherExclusiveButtons(null);
			}
		}
		else if (actionId == 25) {
			if (!enableAction) {
				// a cropped image is shown: switch the overlays and planes off
				if (m_RendererPanel.getCropRawImage() != null) {
					// setSelected changes these toggles without firing their action listeners, so
					// the renderer's annotation overlay is hidden by the explicit call below.
					m_RendAnnoOverlayButton.setSelected(false);
					m_ButtonXPlane.setSelected(false);
					m_ButtonYPlane.setSelected(false);
					m_ButtonZPlane.setSelected(false);
					m_ButtonXYZPlane.setSelected(false);
					m_RendererPanel.showAnnotationOverlay(false);
				}
				// Runs whether or not a cropped image was present, after which the saved cube edit
				// state is put back.
				unselectOtherExclusiveButtons(m_EditCubeButton);
				m_EditCubeButton.setSelected(m_PrevCubeEditMode);
			}
		}
		else if ((actionId == 61) || (actionId == 62) || (actionId == 64) || (actionId == 65) || (actionId == 66)
				|| (actionId == 67) || (actionId == 23) || (actionId == 24)) {
			// Here the off transition clears every exclusive button, the reverse of ids 49 and 50,
			// which clear them when switched on.
			if (!enableAction) {
				unselectOtherExclusiveButtons(null);
			}
		}
	}

	/**
	 * displays Line Profile Dlg
	 */
	public void showLineProfile(BufferedImage imageIn, int m_LineStartX, int m_LineStartY, int m_LineEndX, int m_LineEndY) {
		// Returns early, showing no dialog, when the image tools yield no profile for the given
		// line.
		BufferedImage profile = ImageTools.getProfileFromImage(imageIn, m_LineStartX, m_LineStartY, m_LineEndX, m_LineEndY);
		if (profile == null)
			return;
		// No source component or dialog name is supplied, and pseudo colours stay off for this
		// dialog.
		Component source = null;
		ImageView image = null;
		String dialogName = null;
		boolean showPseudos = false;

		// The dialog also receives the controller's current image, wrapped as a decoded image,
		// separately from the imageIn the profile came from.
		image = new ImageView(new CDecodedImage(m_ImageController.getCImage()));

		// A new dialog is created on every call, and m_LineProfDlg always refers to the latest
		// one.
		m_LineProfDlg = new LineProfileDlg(m_DialogOwner, source, dialogName, profile, image, null, showPseudos);
		m_LineProfDlg.setVisible(true);
	}

	/***************************************************************************
	 * getController
	 **************************************************************************/
	public ActionController getController() {
		return m_Controller;
	}
	/**
	 * abstract methods for external access
	 */
	public abstract String getUIKey();
	/**
	 * The remaining abstract members let callers reach the concrete view's attributes, slice
	 * panels, slice numbers, help code and current 2D model, and hide or show the view.
	 */
	public abstract LinkedList<ViewAttrib> getViewAttributes(int type, boolean b);
	public abstract SlicePanel getPanel(Object obj);
	public abstract int getSlice(Object obj);
	public abstract int getHelpCode();
	public abstract void hideSubmodule();
	public abstract void showSubmodule();
	public abstract Model2D getCurrentModel2D();
}
