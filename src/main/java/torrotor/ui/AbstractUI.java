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
/*
 * Abstract Swing panel that 3D imaging views build on. It holds the rendering sliders, the tool
 * toggle buttons and the references to the image controller, action controller and module. Key
 * events come in through keyPressed and keyReleased, which flip tool buttons, call onMeasureMode
 * and keep the exclusive tool buttons down to one selection. The selected Model2D is kept in
 * m_CurrentModel2D and copied to the annotation browser group. Deleting it or its views goes
 * through the image controller after a confirmation dialog. Subclasses supply the current image,
 * model deletion and the visible panel positions that getViewSubAttributes reads when it builds
 * view attribute lists.
 */
/*
 * Base Swing panel for 3D imaging views that turns the views on screen into 2D snapshot images and
 * sends them to saving, printing or DICOM storage. It also switches measurement and annotation
 * modes through the shared ActionController. onSave2D shows a modal ViewSaveDlg seeded from local
 * settings, then hands the work to a background thread kept in m_GeneratePrintImages; onQuickshot
 * does the same without a dialog, using a ViewSaver. For every rendered BufferedImage, both
 * threads build a new CImage from the source image's info and attributes and derive its pixel size
 * from the matching row of m_PrintableImageInfos. The results are collected in m_PrintedCDimages.
 */
/*
 * Abstract Swing panel base for the 3D image views. It holds the split panes, an optional renderer
 * panel and the window, level and sharpen sliders, and it sends user actions to the
 * ActionController, tagged with the subclass's getUIKey(). Subclasses supply view setup through
 * the abstract methods. The public slider setters move a slider without firing its listener. The
 * default-value helpers read a per-module default from ImageController, scale it by 0.1 and pass
 * it to the controller for that module key.
 */
/*
 * Builds the shared rendering control panel for the 3D views and routes its slider changes to the
 * rendering. The panel has sliders for brightness, contrast, threshold, transparency, volume
 * transparency and three opacity levels, each wired to a listener. Each listener shows the slider
 * value in its label and passes the value on through setRendBrightness, setRendContrast,
 * setRendThreshold and similar methods, or straight to the RendererPanelRT. The threshold and
 * volume transparency sliders also switch the X-ray and annotation overlay toggle buttons to match
 * their value. Listeners and the panels they sit in only exist after createRendCntlPanel has run.
 */
/*
 * Keeps a 3D rendering view, its image controller and its settings controls in step.
 * setRendViewAttributes reads numbered view attributes from a CView3d into the image controller
 * and renderer panel, then refreshes the controls. getRendViewAttributes writes the same state
 * back out under the same ids. The brightness, contrast, gamma and transparency setters send a
 * slider value to the hard tissue renderer, the soft tissue overlay or the panoramas, depending on
 * the entry chosen in the settings combo. The updateRend*Slider methods set controls from code
 * with their listeners detached, so the setters do not run again.
 */
/*
 * Builds the shared parts of a 3D imaging panel: a hard/soft tissue selection combo,
 * contrast/brightness/sharpen sliders, and an adjust toolbar whose toggle buttons forward clicks
 * to the controllers. Renderer settings flow one way, from m_ImageController or the panoramic
 * slice view options into either the sliders (updateRendSliderValues) or the renderer panel
 * (updateRendValues). The render-mode popup sets modes through m_Controller, and its check marks
 * are then resynced from the first sub slice view's options. m_DialogOwner, m_Controller and
 * m_RendereringEnabled must be set before createAdjustButtonPanel runs. Every adjust button it
 * creates is also appended to m_PopupButtonList for reuse in popups.
 */
/*
 * Builds the shared toolbar and side-panel parts of a 3D image view: a set of exclusive
 * measurement and drawing toggle buttons, a slice-thickness combo box, annotation and TMJ toolbar
 * panels, and a collapsible object browser. Subclasses must set the controllers, the module, the
 * panel FIFO, the control panel and the browser groups before they call these builders, because
 * the builders and their listeners read those fields directly. Each button click calls
 * onMeasureMode with its own mode code and then unselectOtherExclusiveButtons. A thickness choice
 * is sent to both the image controller and the action controller under getUIKey(). Only the length
 * button keeps extra state, m_PolyMeasurement, which its corner popup switches.
 */
/*
 * Builds the 3D rendering toolbar for a panel that hosts a ray-traced renderer, then wires each
 * toggle button to the renderer panel or to the soft-tissue overlay. createRendButtonPanel creates
 * every button with an anonymous action, keeps it in a protected field so other handlers can read
 * or click it, and adds it to the toolbar list unless getUIKey() or m_IsViewer excludes it.
 * Several handlers chain through doClick, so one toggle can drive another, for example keeping the
 * X-ray and annotation overlays from both being off. The renderer panel, image controller,
 * controller and dialog owner are read inside the handlers, so they must be set before the user
 * clicks. The smoothing, blur and clean buttons read m_RendererPanel without a null check, so it
 * must be assigned before createRendButtonPanel is called.
 */
/*
 * Builds the shared Swing base for the 3D imaging views: it holds the renderer panel, the image
 * controller and module, and the two histogram dialogs. It reacts to UI actions by forwarding them
 * to the renderer or its ray-tracing panel. The two histogram dialogs are kept mutually exclusive:
 * opening one disposes the other and clears its toggle button. A static helper adds a point light
 * and an ambient light to a Java 3D scene for surface models. The inner CleanOptions dialog drives
 * clean (removal) painting on the renderer, setting brush size, brush shape and removal depth in
 * voxels, and offers undo, redo and revert.
 */
/*
 * Builds the cephalometric tools section of a 3D imaging control panel: an analysis selection
 * combo box on top, a toolbar of toggle buttons below it, and a landmark object browser panel
 * under that. Every button action and the combo forward to calls on the shared cephContainer_,
 * m_Controller, m_RendererPanel and cephObjectBrowsers_. Those fields must be set before
 * createCephalometricToolsPanel runs, because several buttons and the combo read their starting
 * state from them while being built. Choosing an analysis goes through onCephAnalysisComboAction,
 * which updates the container, resets controller and renderer state, refreshes the browsers and,
 * if it is open, the analysis dialog. The head orientation dialog is prepared on a separate worker
 * thread.
 */
/*
 * Manages a renderer-side panel's Ceph analysis dialog, Ceph measurement panel and the visibility
 * of Ceph points, analysis planes, measurements and head orientation planes. Each visibility
 * setter pushes the new state into the shared CephContainer, asks the ActionController and
 * RendererPanelRT to refresh, and then syncs the matching toggle button. The fields are assigned
 * elsewhere and must be set before these methods run, since none of them checks for null except
 * updateCephPanelSize.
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
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.surfacescan.SurfaceScanUI;
import vallanix.tools.LoginDialog;
import ralradex.types.CLocalSettings;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDicomAe;
import sellemex.types.TransferImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import java.awt.Color;
import java.awt.Dimension;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.event.ChangeEvent;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import cyrerex.LAFConstants;
import javax.swing.SwingConstants;
import javax.swing.JMenuItem;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import cyrerex.RomexisLookAndFeel;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import java.util.List;
import org.apache.commons.collections4.CollectionUtils;
import belsatec.ui.ColorChooserDlg;
import sellemex.melmetra.Overlay;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.PointLight;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Color3f;
import belsatec.res.ResBase;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.RxTextField;
import cyrerex.ImageFactory;
import sellemex.tools.Lut;
import sellemex.types.SurfaceModel;
import java.io.File;
import java.io.IOException;
import javax.vecmath.Matrix4d;
import belsatec.uikit.UITools;
import torrotor.surgery.HeadOrientationDialog;
import torrotor.surgery.SurgeryUI;
import sellemex.types.AnatomicLandmark;

/**
 * Abstract, so each concrete view supplies its UI key, slice panels and view attributes. The
 * constructor already calls getUIKey, so a subclass's implementation of it must work before that
 * subclass's own fields are initialised.
 */
/**
 * Listens for action mode and image changes and receives colours. Subclasses must set the
 * controllers, module, buttons and orientations before the key handlers or view builders are
 * called, because those methods use the fields without null checks (except the text and arrow
 * buttons).
 */
/**
 * Subclasses must implement setPrintablePanels, which onSave2D calls before showing the dialog;
 * the other mode hooks below are empty by default.
 */
/**
 * This is the base UI from which all the other module specific UIs are inherited.
 *
 * It contains functions to update the common elements in the module specific UI,
 * such as the rendering control sliders.
 */
/**
 * Holds the renderer settings controls: their sliders, labels and toggle buttons, and the
 * code that reads and writes render view attributes and applies them to the renderer and
 * the image controller.
 */
/**
 * Represents the main part of the 3D panel and optionally a 3D renderer window.
 * <p>
 * the 3D renderer is toggled with the show/hide renderer button.
 *
 */
/**
 * Listens for action-mode and image changes and takes colors. The listener callbacks,
 * onMeasureMode and getUIKey are called here but are not defined in this class.
 */
/**
 * Abstract base panel for the 3D views. It receives action-mode, image and color callbacks, and
 * createPanoramicPanel builds its panorama toolbar together with a render-mode popup menu.
 */
/**
 * Subclasses must supply the extra rendering buttons. The fields m_RendererPanel,
 * m_ImageController and m_Img3DModule must be set before most methods run, since they are
 * dereferenced without null checks.
 */
/**
 * @see SurgeryUI
 */
/**
 * Handles the Ceph analysis dialog, the Ceph measurement panel and the visibility of
 * Ceph points, planes and head orientation planes.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
	private static final long serialVersionUID = 1L;
  /**
   * Renderer that receives the threshold, soft tissue overlay and volume transparency updates;
   * setRendThreshold does nothing while it is null.
   */
	/*****************************************************************************************************************************
	 * FIELDS
	 ****************************************************************************************************************************/
	/**
	 * shows a 3d image in a ray tracing panel provided by the renderer with funcionality to e.g. set a pseudo coloring, position softtissue overlays etc
	 */
	/** Renderer panel for the software 3D renderer.  */
	/**
	 * 3D view in which cephalometric points are used for measurements etc.
	 */
	/**
	 * renderer panel
	 */
	protected RendererPanelRT m_RendererPanel;
	/**
	 * When false, the show/hide renderer button is still created and stored but left off the
	 * adjust toolbar; it is read inside createAdjustButtonPanel, so it must be set before that
	 * call.
	 */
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
     * Used by onMeasureMode, which calls closeLast(1) on it after every mode change.
     */
	/**
	 * panel fifo which is used to display already taken screen shots
	 */
	protected PanelFiFo m_PanelFiFo;
	/**
	 * size of the divider for the splitpanels
	 */
	protected int m_DividerSize = 10;
	/**
	 * Static and non-final, so a change applies to every instance laid out afterwards; the tissue
	 * combo is sized 30 pixels narrower than this.
	 */
	/**
	 * Public, static and mutable, so a change affects every later label panel built by
	 * getLabelPanel in all instances.
	 */
	/**
	 * Shared by every instance because it is static and public. The combo box width is derived
	 * from it: 284 - 30 = 254 pixels.
	 */
	/**
	 * the preferred width of the control panel
	 */
	public static int m_ControlPanelWidth = 284;
	/**
	 * Passed to createCephPointObjectBrowser as the width of the point browser.
	 */
  /**
   * Fixed width of the Ceph measurement panel, passed to LayoutTools in updateCephPanelSize.
   */
	/**
	 * the preferred width of the control elements located on the control panel
	 */
	protected int m_ControlElementWidth = 277;
    /**
     * Level and window sliders run from 0 to 511 and start at 0. The sharpen slider below runs
     * from -10 to 10.
     */
	/**
	 * Shares the 0 to 511 range with m_WindowSlider; both are inverted in
	 * createAdjustPanelSliders.
	 */
	/**
	 * slider used to decrease/increase level
	 */
	protected final JSlider m_LevelSlider = new JSlider(0, 0, 511, 0);
	/**
	 * slider used to reach the dynamic range of greyvalues
	 */
	protected final JSlider m_WindowSlider = new JSlider(0, 0, 511, 0);

	/** Slider for sharpening the image. Integer values: [-10 .. 10]. */
	/**
	 * Sharpen slider spans -10 to 10 and starts at 0, the midpoint, matching the initial "0" text
	 * of its label below.
	 */
	protected final JSlider m_SharpenSlider = new JSlider(0, -10, 10, 0);

	/** Label that shows the actual brightness value. */
	/**
	 * displays the current level value, adjusted with the sliders
	 */
	protected final JLabel m_LevelLabel = new JLabel("4095");
	/** Label that shows the actual contrast value. */
	/**
	 * displays the current dynamic range, adjusted with the sliders
	 */
	protected final JLabel m_WindowLabel = new JLabel("4095");

	/** Label that shows the sharpening strength. */
	protected final JLabel m_SharpenLabel = new JLabel("0");
  /**
   * Brightness and contrast sliders run from 0 to 255, and their listeners scale the value by 16
   * before use, so the rendering sees 0 to 4080.
   */
	/**
	 * Brightness and contrast sliders run 0..255 and hold the level or window divided by 16; see
	 * updateRendBrightnessSlider.
	 */
	/**
	 * slider used to adjust the brightness at the renderings
	 */
	protected final JSlider m_RendBrightnessSlider = new JSlider(0, 0, 255, 0);
	/**
	 * slider used to adjust the contrast at the renderings
	 */
	protected final JSlider m_RendContrastSlider = new JSlider(0, 0, 255, 0);
  /**
   * Initial label texts only set the starting width and text; the listeners overwrite them with
   * live values.
   */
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
     * The threshold slider runs from 1 to 4095, and onRendSettingsComboAction writes the
     * controller's threshold into it for either tissue mode.
     */
  /**
   * Threshold slider from 1 to 4095; at 4095 its listener turns the X-ray overlay off, and below
   * that it turns the overlay on.
   */
	/**
	 * Threshold range is 1..4095 and starts at the top. Transparency runs 0..10 and starts at 6,
	 * though updateRendTransparencySlider can change its bounds. Multi-opacity sliders run 0..100.
	 */
	/**
	 * Threshold slider spanning 1 to 4095, starting at its maximum.
	 */
	/**
	 * slider used to increase/decrease the isosurface threshold
	 */
	protected JSlider m_RendThresholdSlider = new JSlider(0, 1, 4095, 4095);
    /**
     * Starts on a 0..10 scale for hard tissue; onRendSettingsComboAction switches it to 0..100
     * when soft tissue is selected.
     */
  /**
   * Replaced by a new slider in createRendCntlPanel, so listeners or settings applied to this
   * initial instance are lost.
   */
	/**
	 * slider used to adjust transparency of the isosurfaces
	 */
	protected JSlider m_RendTransparencySlider = new JSlider(0, 0, 10, 6);
  /**
   * Three opacity sliders from 0 to 100 that share one listener, so moving any of them resends all
   * three values.
   */
	/**
	 * sliders used to adjust the transparency of the volume
	 */
	protected JSlider m_RendMultiOpacitySlider1 = new JSlider(0, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider2 = new JSlider(0, 0, 100, 100);
	protected JSlider m_RendMultiOpacitySlider3 = new JSlider(0, 0, 100, 100);
  /**
   * Panel holding the three opacity sliders; the basic controls panel holds contrast, brightness
   * and threshold.
   */
	/**
	 * Shown instead of m_RendBasicControlsPanel while render mode 6 is active; both panels must
	 * exist before updateRendSliderValues runs with a selected combo item, since it switches their
	 * visibility without null checks.
	 */
	/**
	 * panel used to toggle adjust the alpha level of different intervals (multi opacity)
	 */
	protected JPanel m_RendMultiOpacityPanel;
	/**
	 * panel used to set up basic renderer controls
	 */
	protected JPanel m_RendBasicControlsPanel;
  /**
   * Volume transparency in percent, from 0 to 100 with a default of 40; its listener divides by
   * 100 before passing it to the renderer.
   */
	/**
	 * Horizontal slider (orientation 0) over 0..100 starting at 40; anatomic mode pushes it to 100
	 * and later restores the saved value.
	 */
	/**
	 * renderer slider used to adjust the transparency in the volume rendering mode
	 */
	protected JSlider m_VolumeTransparencySlider = new JSlider(0, 0, 100, 40);
  /**
   * Shows "50" until createRendCntlPanel sets it to "40%" or the listener writes a value; the
   * "40%" is only set when this slider is added to the panel.
   */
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
   * Assigned in createRendCntlPanel and null before it runs.
   */
	/**
	 * Kept as fields so the updateRend*Slider methods can remove and re-add the exact listener
	 * instance around a setValue call.
	 */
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
     * Tool buttons of which at most one stays selected; unselectOtherExclusiveButtons clears every
     * other one.
     */
	/**
	 * In this class only the move/rotate volume button is added; the list is never cleared here,
	 * so each createAdjustButtonPanel call appends another button.
	 */
	/**
	 * Collects every toggle that createAnnotationButtons makes. Each call to that method appends
	 * six more buttons and never removes any.
	 */
	/**
	 * list contains all exclusive buttons
	 */
	protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();
	protected JPanel m_ControlPanel;
	/**
	 * The X, Y and Z plane buttons each trigger a plane-visibility refresh; m_ButtonXYZPlane
	 * copies its own state onto all three at once.
	 */
	/**
	 * Renderer plane toggles; actionModeChangePerformed clears all four when id 25 is switched off
	 * while the renderer holds a cropped raw image.
	 */
	protected JToggleButton m_ButtonXPlane;
	protected JToggleButton m_ButtonYPlane;
	protected JToggleButton m_ButtonZPlane;
	protected JToggleButton m_ButtonXYZPlane;
	/**
	 * Holds at most one open clean-mode dialog; setRendPanelPaintingMode disposes it and sets it
	 * to null before any new one is made.
	 */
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
   * Switched by the threshold and volume transparency listeners through doClick, so any action
   * listeners on these buttons run as on a user click. They must be assigned before those sliders
   * change, as the listeners use them without a null check.
   */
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
	 * Created selected and stored even when rendering is disabled and the button is not placed on
	 * the toolbar.
	 */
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
	 * Toggle buttons mirroring the two histogram dialogs; they are deselected here when one dialog
	 * closes the other.
	 */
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
    /**
     * Forced to selected whenever a measure or annotation mode changes.
     */
	protected JToggleButton m_ButtonShowOLns;
	protected JToggleButton m_ButtonZoom;
	/**
	 * button used to delete all annotations of an image
	 * in 2d views and the renderer
	 */
	protected JButton m_ButtonDeleteAnno;
    /**
     * Parent frame for the ViewSaveDlg created by onSave2D.
     */
	/**
	 * Owner frame handed to the cube divider dialog; must be assigned before
	 * createAdjustButtonPanel.
	 */
	/**
	 * Owner frame passed to ColorChooserDlg when the soft-tissue colour button is pressed.
	 */
	/**
	 * Owns the analysis dialog. Its width also positions that dialog, so it must be non-null
	 * before initAnalysisDialog is called.
	 */
  /**
   * Parent window used to centre dialogs and to derive the Orthognathic Surgery dialog height.
   */
	/**
	 * main frame instance, which is used to display dialogs with this frame as its parent component
	 */
	protected Frame m_DialogOwner;
  /**
   * Holds the actual parameter settings for the rendering.
   */
	/**
	 * the image controller, holds the cImage
	 */
	/**
	 * controller of the currently displayed image
	 */
	public ImageController m_ImageController;
  /**
   * The controller for the panoramic segments.
   */
	/**
	 * Receives the "All Panoramics" adjustments in the setters below.
	 */
    /**
     * Must be assigned before createPanoramicPanel runs, because that method passes it to the
     * editor and registers the editor on it.
     */
	/**
	 * reference to the application controller
	 */
	public ActionController m_Controller;
  /**
   * The viewing module this UI belongs to.
   *
   * If set, a lower default rendering transparency is used.
   */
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
	/**
	 * Non-rendering histogram dialog, created once and reused; the rendering one is recreated on
	 * each open.
	 */
	protected Levels3dDlg m_HistogramDlg;
  /**
   * While this dialog is showing, opacity slider changes go to it instead of straight to
   * setRendMultiThreshold.
   */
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
	/** Popup menu which is used for context menu popup on the viewport image. Sets rendering mode. */
	protected JPopupMenu m_RenderModePopup;
	protected JPanel m_RendSettingsSelectionPanel;
  /**
   * Its selected item decides in setRendThreshold whether a threshold goes to hard tissue, soft
   * tissue or the panoramics.
   */
	// rendering settings
	/**
	 * Only the two tissue labels are added here; updateRendSliderValues treats any other selected
	 * item as a panorama name.
	 */
	protected JComboBox<String> m_RendSettingsSelectionCombo;
	/**
	 * vector contains all objects which should be removed
	 * - when the delete key was pressed
	 * - when the delete all annotation button was pressed
	 */
	protected Vector<String> m_DeleteAllCollection = new Vector<String>();
    /**
     * Used only in setDefaultCrossSecWidthValues, where TMJ widths are divided by it.
     */
	/**
	 * Sets the step for the thickness combo labels. Change it before calling setResamplingValues
	 * with updateItems true, because existing labels are not rebuilt otherwise.
	 */
	protected double m_PixelSize = 0.16;
	/**
	 * When true, the anatomic colour button is still created but is not added to the toolbar.
	 */
	/**
	 * is viewer module
	 */
	protected boolean m_IsViewer = false;
	/**
	 * Edit-cube selection recorded on each id 27 event; actionModeChangePerformed writes it back
	 * into m_EditCubeButton when ids 6, 7 or 25 are switched off.
	 */
	protected boolean m_PrevCubeEditMode = false;
    /**
     * Set by the first A or D press and cleared on release, so key auto-repeat while the key is
     * held does not toggle the mode again.
     */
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
	/**
	 * The renderer-only groups from here to m_SegmentedToothObjGrp, plus m_ProfaceObjGrp, are read
	 * only when m_RendererPanel is non-null. The other groups are always read and must not be
	 * null.
	 */
	protected UpperAutoSegmentedToothObjectBrowserGroup m_UpperAutoSegmentedToothObjectBrowserGroup;
	protected LowerAutoSegmentedToothObjectBrowserGroup m_LowerAutoSegmentedToothObjectBrowserGroup;
	protected SegmentedToothObjectBrowserGroup m_SegmentedToothObjGrp;
	protected PanoramaEditor m_PanoramaEditor;
	protected boolean m_ObjectBrowserKeysEnabled = true;
  /**
   * Compared with the combo's selected item using equals in setRendThreshold.
   */
	/**
	 * Compared by equals with the combo's selected item, so the combo entries for these two modes
	 * must be these exact strings.
	 */
	/**
	 * Compared with equals against the selected combo item, so the label text itself serves as the
	 * selection key.
	 */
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
	/**
	 * Chooses which mode and icons a plain click on the length button uses. Only the corner popup
	 * items change it, so it stays false until the polyline item is picked.
	 */
	private boolean m_PolyMeasurement = false;
	public static final int BUTTONS_PER_ROW = 6;
        /**
         * Stays null until initAnalysisDialog creates it. The show-analysis button calls
         * setVisible on it when the button is deselected.
         */
	protected AnalysisDialog analysisDialog_ = null;
	protected JToggleButton m_ShowAnalysisButton;
	private DummyDrawListener drawListener_;
	/**
	 * Read while the toolbar is built, to set the starting selection of the plane, measurement and
	 * orientation-plane buttons.
	 */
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
	/**
	 * Must be set before createCephPanel, which calls it straight away to build the point browser
	 * and the image info panel.
	 */
	protected CephObjectBrowsers cephObjectBrowsers_;

	/**
	 * drawingDone ignores the points, eye position, ray and mouse flag it receives, giving an
	 * IDrawListener whose drawing callbacks have no effect.
	 */
	/**
	 * Its drawingDone body is empty, so finished strokes passed to it produce no further action
	 * here.
	 */
	/**
	 * Draw listener whose drawingDone callback ignores the outline, world position and ray it
	 * receives; createRendButtonPanel stores one in drawListener_.
	 */
	final class DummyDrawListener implements IDrawListener {
		
		@Override
		public void drawingDone(ArrayList<Point2D.Double> outline,
				Point3d mouse_world_pos, Vector3d mwp_ray, boolean clean) {
			// do nothing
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

    /**
     * Loads the sliders from the controller for the selected tissue mode and does nothing while
     * the combo is hidden or nothing is selected.
     */
    public void onRendSettingsComboAction()
    {
        String item= (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (m_RendSettingsSelectionCombo.isVisible())
        {
            // The item is matched by identity against REND_SOFT_TISSUE, so the combo must hold
            // those same String constants.
            if ((item!=null)&&(item==REND_SOFT_TISSUE))
            {
                int threshold = (int)((m_ImageController.getSoftTissueOverlay(0).getThreshold()));
                // The listener is taken off around setValue so this programmatic update does not
                // fire the handler and write the value back to the controller; it is added again
                // right after.
                m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
                m_RendThresholdSlider.setValue(threshold);
                m_RendThresholdLabel.setText(Integer.toString(threshold));
                m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

                m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
                // Soft tissue transparency is a fraction scaled to percent, so 0.35 gives slider
                // and label value 35 on a 0..100 range.
                m_RendTransparencySlider.setMaximum(100);
                m_RendTransparencySlider.setMinimum(0);
                m_RendTransparencySlider.setValue((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0));
                m_TransparencyLabel.setText(Integer.toString((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0)));
                m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
                // Brightness and contrast are disabled in soft tissue mode and enabled again only
                // by the hard tissue branch.
                m_RendBrightnessSlider.setEnabled(false);
                m_RendBrightnessLabel.setEnabled(false);
                m_RendContrastSlider.setEnabled(false);
                m_RendContrastLabel.setEnabled(false);
            }
            else
            {
                if ((item!=null)&&(item==REND_HARD_TISSUE))
                {
                    
                    m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
                    m_RendThresholdSlider.setValue(m_ImageController.getRendThreshold(0));
                    m_RendThresholdLabel.setText(Integer.toString(m_ImageController.getRendThreshold(0)));
                    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

                    m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
                    // Hard tissue transparency is already an integer step, so the range goes back
                    // to 0..10 and the value is set unscaled.
                    m_RendTransparencySlider.setMaximum(10);
                    m_RendTransparencySlider.setMinimum(0);
                    m_RendTransparencySlider.setValue(m_ImageController.getRendTransparency(0));
                    m_TransparencyLabel.setText(Integer.toString(m_ImageController.getRendTransparency(0)));
                    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
                    m_RendBrightnessSlider.setEnabled(true);
                    m_RendBrightnessLabel.setEnabled(true);
                    m_RendContrastSlider.setEnabled(true);
                    m_RendContrastLabel.setEnabled(true);
                }
                
            }
            
        }
     
    }   
    /**
     * Deletes the current annotation selection or nerve after the user confirms it.
     */
    public void deleteCurrent()
    {
        // With no current model nothing happens and no dialog is shown.
        if (m_CurrentModel2D!=null)
        {
            int opt=JOptionPane.NO_OPTION;
            // When viewType() is true the model is treated as an annotation selection; otherwise
            // only type 2 gets the nerve prompt and any other type is left alone.
            if (m_CurrentModel2D.viewType())
        {
            opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
            if(opt==JOptionPane.YES_OPTION)
            {
                // The model is deleted before the selection is cleared, because
                // deleteCurrentModel2D works on m_CurrentModel2D.
                deleteCurrentModel2D();
                setCurrentModel2D(null);
            }
        }
            else
                if (m_CurrentModel2D.getType()==2)
                {
                    opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE+" "+ResImg3D.L_NERVE+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
                    if(opt==JOptionPane.YES_OPTION)
                    {
                        deleteCurrentModel2D();
                        setCurrentModel2D(null);
                    }
                }
        }
    }
    /**
     * Maps shortcut keys to tool actions. Jaw tracking and surface scan UIs ignore every key. Most
     * drawing keys work as toggles: they invert the button's state, pass the new state with a mode
     * id to onMeasureMode, and then clear the other exclusive buttons.
     */
    public void keyPressed(int id,boolean isShiftDown,boolean isAltDown)
    {
        if((Constant3D.keyOfJawTracking(getUIKey())||(Constant3D.keyOfSurfaceScan(getUIKey()))))
        {
         return;
        }
        switch(id)
        {
            case KeyEvent.VK_A:
            {
                // A press flips zoom only once per key hold; keyReleased flips it back, so holding
                // A zooms only while the key is down.
                if(!m_KeyPressAction)
                {
                 if(!m_ButtonZoom.isSelected())
                 {
                     m_ButtonZoom.setSelected(true);
                     m_Controller.setZoomMode(getUIKey(), true);  
                     m_KeyPressAction=true;
                     break;
                 }
                 m_ButtonZoom.setSelected(false);
                 m_Controller.setZoomMode(getUIKey(), false);
                 m_KeyPressAction=true;
                }//key press
                break;
            }
            case KeyEvent.VK_B:
            {
                if(isShiftDown)
                {
                    // Shift+B draws a cube (mode 8) and only works in the explorer UI.
                    if(!Constant3D.keyOfExplorer(getUIKey())) 
                        break;
                    boolean select = !m_DrawCubeButton.isSelected();
                    onMeasureMode(select, 8);
                    m_DrawCubeButton.setSelected(select);
                    unselectOtherExclusiveButtons(m_DrawCubeButton);
                }//isShiftDown
                else
                {
                    
                  // Plain B draws a rectangle (mode 6) and is ignored in the superimpose UI.
                  if(Constant3D.keyOfSuperimpose(getUIKey())) 
                        break;
                  boolean select = !m_DrawRectButton.isSelected();
                  onMeasureMode(select, 6);
                  m_DrawRectButton.setSelected(select);
                  unselectOtherExclusiveButtons(m_DrawRectButton);
                }
            
                break;
            }
            case KeyEvent.VK_V:
            {
                m_Img3DModule.onSave3DView();
                break;
            }
            case KeyEvent.VK_R:
            {
                if(isShiftDown)
                {
                 resetView();
                }//isshiftdown
                else 
                    if (Constant3D.keyOfExplorer(getUIKey()))
                        onResetOrientation();
                break;
            }
            case KeyEvent.VK_C:
            {
                // The overlay is told the inverted state first, and the button is flipped
                // afterwards to match.
                onToggleOverlay(!m_ButtonShowOLns.isSelected());
                m_ButtonShowOLns.setSelected(!m_ButtonShowOLns.isSelected());
                break;
            }
            case KeyEvent.VK_E:
            {
                if(isShiftDown)
            {     
             // The text and arrow buttons are null-checked because not every subclass creates
             // them; a missing one is only logged.
             if(m_DrawArrowButton!=null)
             {
                 
                    boolean select = !m_DrawArrowButton.isSelected();
                    onMeasureMode(select, 5);
                    m_DrawArrowButton.setSelected(select);
                    unselectOtherExclusiveButtons(m_DrawArrowButton);
                 
             } 
             else
                 RxLogWriter.LOG.debug("No DrawArrowButton");
            }//isshiftdown
            else
            {
                if(m_DrawTextButton!=null)
                {
                 boolean select = !m_DrawTextButton.isSelected();
                 onMeasureMode(select, 4);
                 m_DrawTextButton.setSelected(select);
                 unselectOtherExclusiveButtons(m_DrawTextButton);
                }
                else
                    RxLogWriter.LOG.debug("No DrawTextButton");
             }
                break;
            }
            case KeyEvent.VK_L:
            {
                if(isShiftDown)
            {
             if(!Constant3D.keyOfExplorer(getUIKey())) 
                 break;
             // Shift+L draws a sphere (mode 9) in explorer only; plain L draws an ellipse (mode
             // 7), except in superimpose.
             boolean select = !m_DrawShpereButton.isSelected();
             onMeasureMode(select, 9);
             m_DrawShpereButton.setSelected(select);
             unselectOtherExclusiveButtons(m_DrawShpereButton);
            }//isshiftdown
            else
            {
              if(Constant3D.keyOfSuperimpose(getUIKey())) 
                  break;
              boolean select = !m_DrawEllipseButton.isSelected();
              onMeasureMode(select, 7);
              m_DrawEllipseButton.setSelected(select);
              unselectOtherExclusiveButtons(m_DrawEllipseButton);
             }//else is shift down
                 break;
            }
            case KeyEvent.VK_D:
            {
                
                // D works like A, toggling cube edit mode once per hold, and keyReleased toggles
                // it back.
                if(!m_KeyPressAction)
                {
                   if(!m_EditCubeButton.isSelected())
                   {
                    onCubeEditMode(true);
                    m_KeyPressAction=true;
                    break;
                   }
                  onCubeEditMode(false);
                  m_KeyPressAction=true;
               }//key pressed
                break;
            }
            case KeyEvent.VK_O:
            {
                
                if(Constant3D.keyOfExplorer(getUIKey())) 
                  onCropMode(true);
               break;
            }
            case KeyEvent.VK_SPACE:
            {
                setDefaultEditState();
                break;
            }
            case KeyEvent.VK_W:
            {
                // Shift+W turns on polyline measuring except in superimpose, where the earlier
                // flag value is kept; plain W turns it off. In every case the length button is
                // then clicked, which fires its action listeners.
                if(isShiftDown)
                {
                    if(!(Constant3D.keyOfSuperimpose(getUIKey())))
                        m_PolyMeasurement =true;
                }
              else 
                    m_PolyMeasurement =false;
                m_ButtonMeasureLength.doClick();
                unselectOtherExclusiveButtons(m_ButtonMeasureLength);
                break;
            }
            case KeyEvent.VK_G:
            {
                // G toggles angle measuring (mode 1).
                boolean select = !m_ButtonMeasureAngle.isSelected();
                onMeasureMode(select, 1);
                m_ButtonMeasureAngle.setSelected(select);
                unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
                break;
            }    
            default:
                break;       
           
        }//switch closing
    }//keypressed closing
    /**
     * Undoes the press-time toggle of A or D and clears m_KeyPressAction, so the next press
     * toggles again.
     */
    public void keyReleased(int id)
    {
        if((Constant3D.keyOfJawTracking(getUIKey())||(Constant3D.keyOfSurfaceScan(getUIKey()))))
        {
         return;
        }
        switch(id)
        {
            case KeyEvent.VK_A:
            {
                
                 if(!m_ButtonZoom.isSelected())
                 {
                     m_ButtonZoom.setSelected(true);
                     m_Controller.setZoomMode(getUIKey(), true);  
                     m_KeyPressAction=false;
                     break;
                 }
                 m_ButtonZoom.setSelected(false);
                 m_Controller.setZoomMode(getUIKey(), false);
                 m_KeyPressAction=false;
               
                break;
            }
            case KeyEvent.VK_D:
            {
                
                  // The toggle direction comes from the edit button's state at release, so it
                  // relies on onCubeEditMode keeping m_EditCubeButton in step.
                  if(!m_EditCubeButton.isSelected())
                   {
                    onCubeEditMode(true);
                    m_KeyPressAction=false;
                    break;
                   }
                  onCubeEditMode(false);
                  m_KeyPressAction=false;
               
                break;
            }
        }     
     }
    /** Delete the Text or Object
     * 
     */
    public abstract void deleteCurrentModel2D();
    public abstract CImage getCurrentImage(); 
    /**
     * Removes the view from cube 0 and clears the current model; a null view is ignored.
     */
    protected void deleteView(CView3d view)
    {
        if(view!=null)
        {
         m_ImageController.removeVoxelCubeView(0, view.getViewName());    
         m_CurrentModel2D=null;
        }
    }
     /**
      * Same as the other deleteView overload but for a given cube; curView must not be null
      * because its name is read without a check.
      */
     protected void deleteView(int cubeId, CView3d curView)
    {
         m_ImageController.removeVoxelCubeView(cubeId, curView.getViewName());
       m_CurrentModel2D=null;
    }
    /**
     * Adds a JRadioButtonMenuItem to the JPopupmenu to delete  
     * all the sub views created in this tab/MPR 
     * @param viewmenu
     */
    protected void addDeleteAllMenuItem(JPopupMenu viewmenu)
    {
        RxLogWriter.LOG.debug("Component cnt " + viewmenu.getComponentCount());
        
        // The item is added only when the menu already holds more than one component.
        if(viewmenu.getComponentCount()>1)
        {
         final AbstractAction menuaction = new AbstractAction(ResImg.L_DELETE_ALL)
         {       
             public void actionPerformed(ActionEvent e)
             {
                 int opt = JOptionPane.showConfirmDialog(AbstractUI.this, ResImg.L_DELETE_ALL+"?",RxText.T_CONFIRM_DELETE,JOptionPane.YES_NO_OPTION);
                 if(opt==JOptionPane.YES_OPTION)
                 {
                 // Deletes every view name collected in m_DeleteAllCollection and then empties it,
                 // so a second Delete All does nothing until new names are added.
                 deleteViews(m_DeleteAllCollection);
                 m_DeleteAllCollection.removeAllElements();
                 }//if yes option
                 
             }       
           
         };//action
         final JRadioButtonMenuItem item = new JRadioButtonMenuItem(menuaction);
         // The separator is appended at the end, while the item itself is inserted at index 1,
         // just below the first entry.
         viewmenu.addSeparator();
         viewmenu.add(item,1);
        }
    }
    public void deleteViews(Vector<String> viewsToDelete)
    {
       m_ImageController.removeVoxelCubeViews(viewsToDelete);
    }
     public void showPopup(Point point)
     {
         m_Img3DModule.showPopup(point,null);
     }
     public void showPopup(Point point,Object src)
     {
         m_Img3DModule.showPopup(point,src);
     }
     public void unselectOtherExclusiveButtons(AbstractButton button)
     {
         // Passing null clears every exclusive button; otherwise every button except the given one
         // is cleared, and that one keeps its state.
         if(button==null)
         {
          for(AbstractButton b: m_ExclusiveButtons)
              b.setSelected(false);
         }
         else
            for(AbstractButton b: m_ExclusiveButtons)
                if(!b.equals(button))
                 b.setSelected(false);
     }
     /**
      * Keeps the annotation browser's highlighted id in step with the current model, using its
      * annotation number, or null when the selection is cleared.
      */
     public void setCurrentModel2D(Model2D current) 
     {
         m_CurrentModel2D=current;
         if(m_AnnotationObjBGrp!=null)
         {
         if(m_CurrentModel2D==null)
             m_AnnotationObjBGrp.setCurrentId(null);
         else
             m_AnnotationObjBGrp.setCurrentId(new Integer(m_CurrentModel2D.getAnnotationNumber()));
        }
    }
    /**
     * Builds a view from the first orientation as view type 7. Its attributes are the panel's
     * attributes for its id, then the view's own attributes, then a type 28 attribute holding the
     * UI key. Any exception is logged, and the view is returned as far as it was built, or null if
     * getView itself failed.
     */
    public CView3d createRadiologyView(String name) 
    {
        CView3d view = null;
        
        try{
        view = (m_Orientations[0].getView(this));
        view.setViewName(name);
        view.setViewType(7);
        LinkedList<ViewAttrib> viewAttributes = getViewAttributes(view.getViewID(),true);
        
        LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
        
        if(crossAttribs!=null)
            viewAttributes.addAll(crossAttribs);
        
        ViewAttrib viewAttr = new ViewAttrib();
        viewAttr.setViewID(view.getViewID());
        viewAttr.setAttribType(28);
        viewAttr.setStringValue(getUIKey());
        viewAttributes.add(viewAttr);
        view.setViewAttributes(viewAttributes);
        }
        catch (Exception e) {
			RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ", e);
			RxLogWriter.LOG.catching(e);
		}
        return(view);
    }
    /**
     * Each overload sets view id, module key and attribute type, plus one typed value.
     */
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, int value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setIntValue(value);
        return attr;
    }
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, double value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setDoubleValue(value);
        return attr;
    }
    /**
     * Like the double overload, but also stores a view position; getViewSubAttributes uses it to
     * tag the panel.
     */
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, double value,int svid)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setDoubleValue(value);
        attr.setViewPosition(svid);
        return attr;
    }
    public ViewAttrib createViewAttrib(int viewID,int attribType,String ModKey, String value)
    {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(ModKey);
        attr.setAttribType(attribType);
        attr.setStringValue(value);
        return attr;
    }
    /**
     * Collects the sub view attributes of the visible panels of the given modules;
     * the view position of each attribute is the panel position plus 1000.
     */
   protected LinkedList<ViewAttrib> getViewSubAttributes(int viewID,String ModuleKeys[])
   {
       // For each module key, each visible panel position and each attribute id that the action
       // controller returns for that panel, one double attribute is added. Panels with no map from
       // the controller add nothing.
       LinkedList<ViewAttrib> subViewAttributes = new LinkedList<ViewAttrib>();
       for(String moduleKey : ModuleKeys)
       {
        ArrayList<Integer> panelPositions = getVisiblePanelPositions(moduleKey);
        for(int subPos:panelPositions)
        {
         HashMap<Integer,Double> diffList = m_Controller.getSubViewAttributes(moduleKey,subPos);
         if(diffList != null)
         {
          for(Iterator<Map.Entry<Integer,Double>> it =diffList.entrySet().iterator();it.hasNext();)
          {
           Map.Entry<Integer,Double> entry = it.next();
           int attrId  = entry.getKey().intValue();
           // The value is rounded by formatting it with m_DecimalFormat and parsing it back to a
           // double.
           double subval = Double.valueOf(m_DecimalFormat.format(entry.getValue()));
           // The view position is the panel position plus 1000, so panel 3 is stored as 1003.
           ViewAttrib va = createViewAttrib(viewID,attrId, moduleKey, subval,subPos+1000);
           subViewAttributes.add(va);
          }
         }//diff list !=null
        }//for subposition
       }//for modulekeys
       return subViewAttributes;
   }
   /**
    * Returns the panel positions currently shown for the given module; getViewSubAttributes walks
    * them in the order returned.
    */
   protected abstract ArrayList<Integer> getVisiblePanelPositions(String ModuleKey);
    /**
     * Filled before the worker loop runs, then set to null once every image has been wrapped in a
     * CDecodedImage.
     */
   Vector<BufferedImage> m_PrintableImages =null;
    /**
     * Volatile because onQuickshot reads it from the calling thread to tell whether a previous
     * generation thread is still alive.
     */
   /**
    * Volatile, so other threads always see the latest thread reference written here.
    */
   public volatile Thread m_GeneratePrintImages=null;
   private Object m_Lock = new Object();
    /**
     * Filled by the worker threads and set to null after saving, printing or storage has been
     * handed off.
     */
   public LinkedList<CDecodedImage> m_PrintedCDimages=null;
    /**
     * One row per printable image, matched by position to m_PrintableImages. Row entries as read
     * here: [0] snap type, [7] scale divisor, [8] incoherent-scale flag, [9] implant-centric flag.
     */
   public Object[][] m_PrintableImageInfos=null;

      /**
       * Returns null on every path. The snapshots are produced asynchronously and leave the method
       * through process2DImage, printCDImages or a DicomStorage3DDlg, depending on the dialog's
       * storage flag and the printing argument.
       */
      public LinkedList<CDecodedImage>  onSave2D(IImagingServices imagingServices, boolean printing, boolean dicom) {
        CImage cimg=getCurrentImage();
      
        new CDecodedImage(cimg);
       
      
         if(cimg==null) {
             JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
             return null;
         }
         final CImage image=cimg;
         boolean isSurfaceScanSnapshot2=false;
         if(this instanceof SurfaceScanUI)
             isSurfaceScanSnapshot2=true;
         final boolean isSurfaceScanSnapshot=isSurfaceScanSnapshot2;
        
       
         boolean printAsShownEnabled=true;
         // The license check for feature 108 is passed to the dialog as its dicomfullEnabled
         // argument.
         boolean dicomfullEnabled=m_Img3DModule.m_App.isFeatureLicensed(108);
        
         m_ViewSaveDlg=new ViewSaveDlg(m_DialogOwner, printing, !dicom, isSurfaceScanSnapshot, dicom, dicomfullEnabled);
        
         m_ViewSaveDlg.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
        
           
            // Key 530 defaults to 0 for DICOM and 1 otherwise, but the next line forces monochrome
            // for DICOM whatever is stored.
            boolean colorImg=CLocalSettings.getIntVal(530, dicom?0:1)==1;
            if(dicom)//FORCE black/white print in dicom
                colorImg=false;
           
            boolean largeImgslim=CLocalSettings.getIntVal(531, 0)==1;
            
          
            
            boolean singleImg=CLocalSettings.getIntVal(532, 1)==1;
            boolean largeFonts=CLocalSettings.getIntVal(533, 0)==1;
            boolean defaultPrintAsShown=CLocalSettings.getIntVal(534, 0)==1;
            int userDefinedFontSize=CLocalSettings.getIntVal(535, 0);
            boolean scaleFontWithVoxelSize=CLocalSettings.getIntVal(536, 0)==1;
            m_ViewSaveDlg.setDefaultOptions(colorImg, largeImgslim, singleImg, largeFonts, defaultPrintAsShown, printAsShownEnabled, userDefinedFontSize, scaleFontWithVoxelSize);
         
            // Writes the dialog's current choices back under the same keys 530 to 536, so the next
            // call to onSave2D reads them as its defaults.
            m_ViewSaveDlg.setAsDefaultPressed((e) -> {
                m_ImageController.setLocalSettingValue(531, m_ViewSaveDlg.largeImage()?1:0);
                m_ImageController.setLocalSettingValue(530, m_ViewSaveDlg.colorImage()?1:0);
                m_ImageController.setLocalSettingValue(532, m_ViewSaveDlg.singleImage()?1:0);
                m_ImageController.setLocalSettingValue(533, m_ViewSaveDlg.largeFonts()?1:0);
                m_ImageController.setLocalSettingValue(534, m_ViewSaveDlg.printAsShown()?1:0);
                m_ImageController.setLocalSettingValue(535, m_ViewSaveDlg.getFontSize());
                m_ImageController.setLocalSettingValue(536, m_ViewSaveDlg.scaleWithVoxelSize()?1:0);
                
            });
             
            // Must run before the dialog is shown, so the dialog knows which panels it will
            // render.
            setPrintablePanels();
              
            LoginDialog.centerOnComponent(this, m_ViewSaveDlg);
           
            // Blocks until the user closes the dialog; its return value is read right after.
            m_ViewSaveDlg.setVisible(true);     //modal
           
         
          // Cancelling or closing the dialog ends here, before any thread or progress monitor is
          // created.
          if(m_ViewSaveDlg.getReturnValue()!=JOptionPane.OK_OPTION)
              return null;
        
           
         // With both delays set to zero, the monitor pops up at once instead of waiting to
         // estimate the duration.
         final ProgressMonitor pm=new ProgressMonitor(this, ResImg3D.L_SAVE2D_GENERATING, " ", 0, 100);
         pm.setMillisToDecideToPopup(0);
         pm.setMillisToPopup(0);
         pm.setProgress(1);
        
        
         // The dialog's choices are copied into final locals so the anonymous Runnable can capture
         // them.
         final boolean scaleop=m_ViewSaveDlg.largeImage();
         final boolean colorImage=m_ViewSaveDlg.colorImage(); 
         m_ViewSaveDlg.singleImage();
        largeFonts=m_ViewSaveDlg.largeFonts();
         final boolean printAsShown=m_ViewSaveDlg.printAsShown();
         m_GeneratePrintImages=new Thread(new Runnable() {
            @Override
            public void run() {
                
                
                // Waits half a second before generating; an interrupt is swallowed and generation
                // continues.
                try {Thread.sleep(500);} catch (InterruptedException ex) {}
               
                m_PrintedCDimages=new LinkedList<CDecodedImage>();
                m_PrintableImages=null;
                try {
                    // getPrintableImages runs on the event dispatch thread, and the worker blocks
                    // until m_PrintableImages has been assigned.
                    SwingUtilities.invokeAndWait((() -> {
                          m_PrintableImages= m_ViewSaveDlg.getPrintableImages(pm);
                    }));
                }catch(Exception ex) {
                    ex.printStackTrace();
                    
                }
               
                pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE);
                m_PrintableImageInfos=m_ViewSaveDlg.getPrintablePanelInfos();
                int c=0;
               
                // c advances with each image so the image stays paired with its info row.
                for(final BufferedImage bi:m_PrintableImages) {
                    ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
                    imageInfo.setImageID(0);//NEW IMAGE
                    imageInfo.setImageSubType(2);
                    // Source type 8 and every surface-scan snapshot are stored as type 4; other
                    // types are kept.
                    if(imageInfo.getImageType()==8||isSurfaceScanSnapshot) {
                        imageInfo.setImageType(4); 
                    }
                    
                    CImage cimage=new CImage(imageInfo, null); 
                   
                    // Attributes of types 20 and 101 are dropped from the list given to the
                    // snapshot.
                    LinkedList<ImageAttrib> attribs=image.cloneAttributes();
                    LinkedList<ImageAttrib> remove=new LinkedList<ImageAttrib>();
                    
                    if(attribs!=null) {
                        for(ImageAttrib attr:attribs) {
                            if(attr.getAttribType()==20) 
                                remove.add(attr);
                            if(attr.getAttribType()==101) 
                                remove.add(attr);
                              
                        }
                    
                    }
                    
                    if(!remove.isEmpty()) {
                          RxLogWriter.LOG.debug("AbstractUI:onSave2D:removing calib attr from 2d snapshot:"+remove.size());
                          attribs.removeAll(remove);
                    }
                     cimage.setAttributes(attribs);
                   
                    // Records the source image's ID in attribute 8 of the snapshot.
                    cimage.replaceAttribute(8, image.getImageInfo().getImageID()); 
                  
                   
                    // Starts from the source pixel size; images without a usable info row keep it,
                    // apart from the large-image halving below.
                    double pixelsize=imageInfo.getPixelSize();
                   
                    // Rows past the end of the array, or null rows, skip all per-panel
                    // adjustments.
                    if(c<m_PrintableImageInfos.length&&m_PrintableImageInfos[c]!=null) {
                        Object[] info=m_PrintableImageInfos[c];
                        int snaptype=(Integer) info[0];

                        ViewSaveDlg.storeOrientationInfoToImage(cimage, info);
                       
                        // Applies only when printing as shown and the row has at least nine
                        // entries. An incoherent scale zeroes the pixel size and attribute 20;
                        // otherwise the size is divided by info[7], e.g. 200 with scale 2 gives
                        // 100.
                        if(info.length>7&&printAsShown&&info.length>8) {
                            boolean incoherentScale=(boolean)info[8];
                            if(incoherentScale) {
                                pixelsize=0;
                                 cimage.replaceAttribute(20, 0d);
                               
                            }else {
                                double scale=(double) info[7];
                                 pixelsize/=scale;
                            }
                            
                        }
                        
                        // Implant-centric views divide by info[7] again. Together with
                        // print-as-shown at scale 2, a size of 200 ends at 50.
                        if(info.length>9) {
                            boolean implant_centric=(boolean)info[9];
                            RxLogWriter.LOG.debug("AbstractUI:onSave2D:implant centric:"+implant_centric);
                            if(implant_centric) {
                                 double scale=(double) info[7];
                                 pixelsize/=scale;
                              
                            }
                            
                        }
                        
                        // For snap type 13 the ray tracer's step length replaces every value
                        // above. A step of 0.05 gives 50, doubled to 100 for large images so the
                        // halving below gives 50 back.
                        if(snaptype==13) {
                              RayTracingPanel rayTracingPanel=m_Img3DModule.getRayTracingPanel();
                              if(rayTracingPanel!=null) {
                                    pixelsize=rayTracingPanel.m_TraceStepLen*1000.d;
                                    System.out.println("AbstractUI:onSave2D:setting rend pixel size:"+((float)pixelsize)+"");
                                    if(scaleop) pixelsize*=2; 
                              }else {
                                    RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                              }
                           
                        }
                    }  
                    
                    // Large images halve the pixel size, and the cast truncates, e.g. 75 becomes
                    // 37.
                    if(scaleop)imageInfo.setPixelSize((int)(pixelsize*0.5d));
                    else imageInfo.setPixelSize((int)pixelsize);
                     
                    
                    
                    LinkedList<ImageParam> params=image.getImageParams();
                    
                     
                              
                    cimage.setImageParams(params);
                    
                    CDecodedImage cdimage=new CDecodedImage(cimage);
                    cdimage.setImage(bi);
                    m_PrintedCDimages.add(cdimage);
                    c++;
                }
                 m_PrintableImages=null;
               
                // With nothing generated, the monitor is closed and the warning's title depends on
                // whether this was a print.
                if(m_PrintedCDimages.isEmpty()) {
                    pm.close();
                    if(printing) {
                        JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg.L_DICOM_PRINT,JOptionPane.WARNING_MESSAGE);
                    }else
                     JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
               // The storage branch is checked before printing, so it wins when both apply.
               if(m_ViewSaveDlg.m_Storage) {//store to storage SCP
                      CDicomAe storageAE=imagingServices.getStorageAE(m_Img3DModule);
                       // With no storage AE available, the worker closes the monitor and stops
                       // without a message.
                       if(storageAE==null) {
                           pm.close();
                           return;
                       }
                     
                       try {
                            // process2DImage runs before the storage dialog; an exception is only
                            // logged, and storage still goes ahead.
                            m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pm, true, false, false, false, true, false);
                        }catch(Exception ex) {
                            RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", ex);
                        }
                        pm.close();
                       
                        for(CDecodedImage cdimage:m_PrintedCDimages) {
                                // Each snapshot gets attribute 187 set from string attribute 3 of
                                // the image currently held by the controller.
                                cdimage.getCImage().replaceAttribute(187, m_ImageController.getCImage().getStringAttrib(3));
                        } 
                        
                   
                         // When the AE's int attribute 9 is positive, each image also gets a
                         // TransferImage built from its BufferedImage.
                         if(storageAE.getIntAttrib(9)>0) {
                           
                             int i=0;
                            for(CDecodedImage cdimage:m_PrintedCDimages) {
                                  cdimage.getCImage().setTransferImage(new TransferImage(cdimage.getImage()));
                            
                                 i++;
                            }
                          }
                       
                      
                    
                    
                     String clientAeTitle=CLocalSettings.getDefaultClientAeTitle(m_Img3DModule.m_ClientWorkstation.getDeviceID());
                    DicomStorage3DDlg dicomStorageDlg=new DicomStorage3DDlg(m_Img3DModule.m_App, 
                            AbstractUI.this, 
                            m_Img3DModule.m_BaseProxy, 
                            m_Img3DModule.m_ImagingProxy, 
                            m_Img3DModule.m_CPatient,
                            m_Img3DModule.getVolumeImagingServices().getCUser(), 
                            storageAE, 
                            clientAeTitle, 
                            m_PrintedCDimages, 
                            null);
                    
                    // The shared state is cleared only after this call returns.
                    dicomStorageDlg.setVisible(true);
                    m_PrintedCDimages=null;
                    m_ViewSaveDlg=null;
                    return;
                     
                } else if(printing) { //print !!

                         pm.close();
                             int id=-1;
                            // Gives each printed image a distinct negative ID (-1, -2, -3 for
                            // three images) and marks it read-only and clean before the list goes
                            // to printing.
                            for(CDecodedImage cdi:m_PrintedCDimages) {
                               cdi.getCImage().setReadOnly(true);
                                cdi.getCImage().getImageInfo().setImageID(id);//temporary negative ID
                                cdi.getCImage().getImageInfo().setClean();
                                id--;
                            }
                         imagingServices.printCDImages(m_PrintedCDimages, dicom, "3D");
                         m_PrintedCDimages=null;
                         m_ViewSaveDlg=null;
                         return;
                                           
                }
 
                 
                try {
                     // Default path when neither storage nor printing is requested.
                     m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pm, true, false, false, false, true, true);
                }catch(Exception ex) {
                     RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", ex);
                }
                
                pm.close();
               
               
                    m_PrintedCDimages=null;
                    m_ViewSaveDlg=null;
                    
            }

        });
                
             m_GeneratePrintImages.start();

         
         return null;
      }  
    /**
     * Passes a null ActionController, so the ViewSaver falls back to m_Controller.
     */
    public LinkedList<CDecodedImage>  onQuickshot(final IPrintablePanel[] panels, final int rows, final boolean widthVary, final boolean renderer, final boolean scaledRenderer, final boolean dicom, PrintOptions printOptions) {
        return onQuickshot(panels, rows, widthVary, renderer, scaledRenderer, dicom, printOptions, null);
    }
    /**
     * Returns null on every path; the snapshots are passed to process2DImage from a background
     * thread.
     */
    public LinkedList<CDecodedImage>  onQuickshot(final IPrintablePanel[] panels, final int rows, final boolean widthVary, final boolean renderer, final boolean scaledRenderer, final boolean dicom, PrintOptions printOptions, final ActionController actionController) {
        // Does nothing while a previous generation thread is still running, so two workers never
        // fill m_PrintedCDimages at the same time.
        if(m_GeneratePrintImages!=null&&m_GeneratePrintImages.isAlive())
            return null;
        
        m_Img3DModule.getImagingServices();
        
        CImage cimg=m_ImageController.getCImage();
       
        if(cimg==null) {
             JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
             return null;
         }
        
         final CImage image=cimg;
        
         ViewSaver viewSaver=new ViewSaver();
         // A caller-supplied controller takes precedence over m_Controller.
         viewSaver.setActionController(actionController==null?m_Controller:actionController);
         viewSaver.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
         viewSaver.setPrintOptions(printOptions);
         viewSaver.addPanelGroup(panels, rows, true, widthVary, renderer, scaledRenderer);
        
         final boolean colorImage=true;
         m_PrintedCDimages=new LinkedList<CDecodedImage>();
         m_PrintableImages=null;
         // Unlike onSave2D, the images and their info rows are produced synchronously on the
         // calling thread, before the worker starts.
         m_PrintableImages=viewSaver.getPrintableImages();
         m_PrintableImageInfos=viewSaver.getPrintablePanelInfos();
         
         // Scale values are read from the ViewSaver once, so every image in the batch uses the
         // same ones.
         final boolean scaleop=viewSaver.m_ScaleOption;
         final double scale=viewSaver.m_Scale;
         final boolean hasIncoherentScale=viewSaver.hasIncoherentScale();
         
         m_ViewSaveDlg=null;
         
        m_GeneratePrintImages=new Thread(new Runnable() {
            @Override
            public void run() {
                int c=0;
               
                for(final BufferedImage bi:m_PrintableImages) {
                    ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
                    imageInfo.setImageID(0);//NEW IMAGE
                    imageInfo.setImageSubType(2);
                    CImage cimage=new CImage(imageInfo, null);
                    LinkedList<ImageAttrib> attribs=image.cloneAttributes();
                    LinkedList<ImageAttrib> remove=new LinkedList<ImageAttrib>();
                    
                    if(attribs!=null) {
                        for(ImageAttrib attr:attribs) {
                            if(attr.getAttribType()==20) 
                                remove.add(attr);
                            if(attr.getAttribType()==101) 
                                remove.add(attr);
                              
                        }
                    
                    }
                    
                    if(!remove.isEmpty()) {
                          RxLogWriter.LOG.debug("AbstractUI:onQuickshot:removing calib attr from 2d snapshot:"+remove.size());
                          attribs.removeAll(remove);
                    }
                     cimage.setAttributes(attribs);
                   
                    
                    cimage.replaceAttribute(8, image.getImageInfo().getImageID()); 
                    
                    double pixelsize=imageInfo.getPixelSize();
                    // The WYSIWYG adjustment uses a single batch-wide scale and incoherence flag
                    // for every image, not per-row values as in onSave2D. For example, a pixel
                    // size of 150 with scale 1.5 becomes 100.
                    if(printOptions.m_Wysiwyg) {
                         
                        if(hasIncoherentScale) {
                             pixelsize=0;
                             cimage.replaceAttribute(20, 0d);
                             
                        }else
                         pixelsize/=scale;
                    }  
                    
                    // Only the orientation info, the snap-type-13 override and the implant-centric
                    // division depend on the row.
                    if(c<m_PrintableImageInfos.length&&m_PrintableImageInfos[c]!=null) {
                        Object[] info=m_PrintableImageInfos[c];
                        int snaptype=(Integer) info[0];

                         ViewSaveDlg.storeOrientationInfoToImage(cimage, info);
                         
                         // As in onSave2D, the ray tracer step replaces the pixel size and is
                         // doubled for large images, so the halving below restores it.
                         if(snaptype==13) {
                               RayTracingPanel rayTracingPanel=m_Img3DModule.getRayTracingPanel();
                               if(rayTracingPanel!=null) {
                                     pixelsize=rayTracingPanel.m_TraceStepLen*1000.d;
                                    RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting rend pixel size:"+((float)pixelsize)+"");
                                     if(scaleop) pixelsize*=2; 
                               }else {
                                     RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                               }
                            
                         }
                         
                         // The implant-centric division by info[7] stacks on any WYSIWYG division
                         // already applied.
                         if(info.length>9) {
                            boolean implant_centric=(boolean)info[9];
                            RxLogWriter.LOG.debug("AbstractUI:onQuickshot:implant centric:"+implant_centric);
                            if(implant_centric) {
                                 double scale1=(double) info[7];
                                 pixelsize/=scale1;
                                 imageInfo.setPixelSize((int)(pixelsize));
                            }
                            
                         }
                    } 
                    
                    if(scaleop)imageInfo.setPixelSize((int)(pixelsize*0.5d));
                    else imageInfo.setPixelSize((int)pixelsize);
                    
                    LinkedList<ImageParam> params=image.getImageParams();
                    cimage.setImageParams(params); 
                    
                    CDecodedImage cdimage=new CDecodedImage(cimage);
                    cdimage.setImage(bi);
                    m_PrintedCDimages.add(cdimage);
                    c++;
                }
                 m_PrintableImages=null;
                                
                // An empty batch only shows a warning; no progress monitor is involved on this
                // path.
                if(m_PrintedCDimages.isEmpty()) {
                    JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
                    return;
                }
               
                try {
                    // No progress monitor is passed, and exceptions are logged rather than
                    // reported to the user.
                    m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, false, false);
                }catch(Exception ex) {
                    RxLogWriter.LOG.error(ex);
                    RxLogWriter.LOG.error("AbstractUI: ionQuickshot: Exception: ", ex);
                }
                
                m_PrintedCDimages=null;
       
                
            }

         });
                 
         m_GeneratePrintImages.start();

         return null;

      }
    /**
     * Called by onSave2D before the dialog opens; each subclass must register the panels that can
     * be rendered.
     */
    protected abstract void setPrintablePanels();

    /**
     * Empty default; subclasses that support the dialog override it.
     */
    protected void onCubeDividerDialog(ActionEvent e) {
        
    }

    //non abstract 
      protected void onShowRenderer(boolean show) {}
    /**
     * Re-entry guard. onMeasureMode returns immediately while it is already running, because the
     * controller calls it triggers can lead back into this listener.
     */
    boolean cycle=false;
    /**
     * Maps mode codes to controller calls: 1 angle, 2 length, 3 polyline length, 4 text, 5 arrow,
     * 6 rectangle, 7 ellipse, 8 cube, 9 sphere. Other codes change no mode but still run the steps
     * below.
     */
    public void onMeasureMode(boolean b, int mode){ 
        if(cycle) return;
            cycle=true;
            
            if(mode==2) {
                m_Controller.setLengthMeasureMode(getUIKey(), b);
            }
            else if(mode==1) {
                m_Controller.setAngleMeasureMode(getUIKey(), b);
            }
            else if(mode==3) {
                m_Controller.setPolyLengthMeasureMode(getUIKey(), b);
            }
            
            else if(mode==4) {
                m_Controller.setAddTextMode(getUIKey(), b);
            }
            else if(mode==5) {
                m_Controller.setAddArrowMode(getUIKey(), b);
            }
            else if(mode==6) {
                m_Controller.setAddRectangleMode(getUIKey(), b);
            }
            else if(mode==7) {
                m_Controller.setAddEllipseMode(getUIKey(), b);
            }
            else if(mode==8) {
                m_Controller.setAddCubeMode(getUIKey(), b);
            }
            else if(mode==9) {
                m_Controller.setAddSphereMode(getUIKey(), b);
            }
            
        // Every mode change, on or off, leaves the button selected and closes the last entry of
        // the panel FIFO.
        m_ButtonShowOLns.setSelected(true);
        m_PanelFiFo.closeLast(1);//left most     
       // Reset only on normal completion, so an exception in a controller call leaves the guard
       // set.
       cycle=false;
    }
    /**
     * Empty default for views without cropping.
     */
    protected void onCropMode(boolean on) {}  
    /**
     * Empty default; subclasses that keep an orientation override it.
     */
    public void onResetOrientation() {    }

    public void onToggleOverlay(boolean isShown) {
        m_Controller.showOverlay(getUIKey(), isShown);
    }
    /**
     * The button state is synced first, then the controller is told, with a fixed 0 as the last
     * argument. Only after that are the other exclusive buttons cleared, so the edit-cube button
     * stays selected.
     */
    protected void onCubeEditMode(boolean isCubeEdit){
        m_EditCubeButton.setSelected(isCubeEdit);
        m_Controller.setCubeEditMode(getUIKey(), isCubeEdit, 0);
        unselectOtherExclusiveButtons(m_EditCubeButton);
    }
    /**
     * The event source must be a JToggleButton. When it is selected, the dialog is fetched from
     * the module again, given this UI's button, centred on this panel, set to this UI's tab and
     * shown. When it is deselected, the dialog kept from the last selection is hidden.
     */
    protected void onUserSettingsDialog(ActionEvent event){
        final JToggleButton source = (JToggleButton) event.getSource();
        if (source.isSelected()){
            m_UserSettingsDlg = m_Img3DModule.getUserSettingsDialog();
            m_UserSettingsDlg.addSourceButton(m_UserSettingsDlgButton);
            LoginDialog.centerOnComponent(this, m_UserSettingsDlg);
            m_UserSettingsDlg.setTabSelected(getUIKey());
            m_UserSettingsDlg.setVisible(true);
        } else {
            m_UserSettingsDlg.setVisible(false);
        }
    }
    public abstract void setView(final int index, final CView3d view, final boolean firstFlag, final boolean secondFlag);
    public abstract void updateViews();
    public abstract void resetView();
    protected abstract void setImageVisible();
    public abstract void setDefaultEditState();
    public void closeAllPanels() {
        m_PanelFiFo.closeAll();
    }
    public void openDefaultPanels() {
    }
    /**
     * If a clean-mode dialog exists, its button is clicked, which runs that button's action
     * listeners. The method always returns true.
     */
    public boolean canChangeModule() {
        if (m_CleanModeDialog != null) {
            m_CleanModeButton.doClick();
        }
        return true;
    }
    public void setSizes() {
    }
    public Frame getDialogOwner() {
        return m_DialogOwner;
    }
    /**
     * The largest divider position is the pane height minus the divider size. For example, a
     * height of 600 with a divider of 8 gives 592.
     */
    public int getMaxCenterLocation() {
        return  m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();

    }
    public int getMaxUpperLocation() {
        return m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();

    }
    public int getMaxLowerLocation(){
        return m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
    }
    /**
     * Bounds are recomputed only once the centre pane has height and the upper pane has width,
     * that is, after layout. Lower bounds also need rendering enabled and a lower pane with width.
     * In every other case the earlier values stay as they were.
     */
    protected void setDividerLocations() {
        if ((m_CenterPanel.getHeight() > 0) && (m_UpperPanel.getWidth() > 0)) {
            m_MinCenterLocation = 0;
            m_MaxCenterLocation = m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();
            m_MinUpperLocation = 0;
            m_MaxUpperLocation = m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();

            if (m_RendereringEnabled && m_LowerPanel.getWidth() > 0) {
                m_MinLowerLocation = 0;
                m_MaxLowerLocation = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
            }
        }
    }
    /**
     * Nothing happens if the value is unchanged. The listener is detached while the value and
     * label change, so a value set from code does not come back as a user edit. setLevel and
     * setSharpen below follow the same pattern.
     */
    public void setWindow(final int window) {
        if (m_WindowSlider.getValue() != window) {
            m_WindowSlider.removeChangeListener(m_WindowSliderChangeListener);
            m_WindowSlider.setValue(window);
            updateWindowLabel();
            m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
        }
    }
    public void setLevel(final int level) {
        if (m_LevelSlider.getValue() != level) {
            m_LevelSlider.removeChangeListener(m_LevelSliderChangeListener);
            m_LevelSlider.setValue(level);
            updateLevelLabel();
            m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
        }
    }
    public void setSharpen(final int sharpenValue) {
        if (m_SharpenSlider.getValue() != sharpenValue) {
            m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
            m_SharpenSlider.setValue(sharpenValue);
            updateSharpenLabel();
            m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
        }
    }
    /**
     * The return value is 16 times the slider position, and the label shows 16 × max − that value
     * − 4096. For example, with max 511 and position 100, val is 1600 and the label reads 8176 −
     * 1600 − 4096 = 2480.
     */
    protected int updateWindowLabel() {
        final int val = 16 * m_WindowSlider.getValue();
        m_WindowLabel.setText(Integer.toString(16 * m_WindowSlider.getMaximum() - val - 4096));

        return val;
    }
    protected int updateLevelLabel() {
        // Same mapping as the window label. At position 0 with max 511, the label shows 4080 and
        // the method returns 0.
        final int val = 16 * m_LevelSlider.getValue();
        m_LevelLabel.setText(Integer.toString(16 * m_LevelSlider.getMaximum() - val - 4096));

        return val;
    }
    /**
     * Sharpen is shown and returned unscaled.
     */
    protected int updateSharpenLabel() {
        final int val = m_SharpenSlider.getValue();
        m_SharpenLabel.setText(Integer.toString(val));
        return val;
    }

    protected void setDefaultThicknessValues(String module){
        // The stored default is scaled by 0.1, so a default of 30 is sent as 3.0. The false flag
        // is passed unchanged to adjustThickness.
        final double defaultValue = 0.1 * m_ImageController.getDefaultThicknessValue(module);
        m_Controller.adjustThickness(defaultValue, false, module);
    }
    protected void setDefaultDistanceValues(String module){
        final double defaultValue = 0.1 * m_ImageController.getDefaultDistanceValue(module);
        m_Controller.adjustDistance(defaultValue, false, module);
    }
    /**
     * For TMJ module keys, the width is divided further by m_PixelSize. For example, a default of
     * 40 gives 4.0 / 0.16 = 25.0. Other modules get 4.0.
     */
    protected void setDefaultCrossSecWidthValues(String module){
        double defaultValue = 0.1 * m_ImageController.getDefaultWidthValue(module);
        if (Constant3D.keyOfTMJ(module)){
            defaultValue = defaultValue / m_PixelSize;
        }
        m_Controller.adjustSectionWidth(module, defaultValue, false);
    }
    protected void setDefaultGridSize(String module){
        // Assumes the returned array has at least two entries: element 0 and element 1 become the
        // two grid dimensions.
        final int [] defaultValues = m_ImageController.getDefaultGridSize(module);
        m_Controller.setGridSize(defaultValues[0], defaultValues[1], module);
    }
    public int[] getLookupTable() {
        return m_ImageController.getRGBLookupTable();
    }
    public Frame getMainFrame() {
        return m_Img3DModule.getAppFrame();
    }
    /**
     * Returns the first orientation. This fails if m_Orientations is null or empty.
     */
    public CubeOrientation getOrientation() {
        return m_Orientations[0];
    }
    public CubeOrientation[] getOrientations() {
        return m_Orientations;
    }
    /**
     * Without a renderer panel, the UI is reported as not busy.
     */
    public boolean isBusy() {
        if (m_RendererPanel != null) {
            return m_RendererPanel.isBusy();
        }
        return false;
    }
    /**
     * Does nothing when there is no renderer panel.
     */
    public void setRendSmoothing(final boolean smothing) {
        if (m_RendererPanel == null) {
            return;
        }

        m_RendererPanel.setSmoothing(smothing);
    }
    /**
     * Unlike the setter, this requires m_RendererPanel to be set.
     */
    public boolean getRendSmoothing() {
        return m_RendererPanel.getSmoothing();
    }
    /**
     * The lookup table is rebuilt from the controller's current window and level values. The
     * sliders and labels are not touched.
     */
    public void refreshLookupTable() {
        final int window = m_ImageController.getWindowValue();
        final int level = m_ImageController.getLevelValue();
        m_ImageController.updateLookupTable(window, level);
    }

  /**
   * Construction of the rendering control panel.
   *
   * The transparency slider is only added if the UI key is not "SU"; the volume transparency
   * slider is additionally left out for the UI key "M".
   *
   * @param updateRendValues
   *          whether the controls are initialised from the current rendering values
   * @return the constructed rendering control panel
   */
  protected JPanel createRendCntlPanel(boolean updateRendValues)
  {
    // Default transparency is 5, or 2 when a viewing module is set; the cast to int keeps these as
    // whole slider steps.
    double transparency = 5.0;
    if (m_Img3DModule != null)
    {
      transparency = 2.0;
    }

    // A new slider is made on every call so that its start value follows the current module
    // setting.
    m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, (int) transparency);

    // Each slider panel pairs an icon, the slider and its value label; the setBackground and
    // setOpaque calls below then make it show the dark panel behind it.
    JPanel transparency_panel = PanelFactory.createSliderPanel("d_transparency.png", m_RendTransparencySlider,
                                                               m_TransparencyLabel);

    JPanel contrast_panel = PanelFactory.createSliderPanel("d_contrast.png", m_RendContrastSlider, m_RendContrastLabel);
    JPanel brightness_panel = PanelFactory.createSliderPanel("d_brightness.png", m_RendBrightnessSlider,
                                                             m_RendBrightnessLabel);
    JPanel vol_transparency_panel = PanelFactory.createSliderPanel("d_adjust_overlay.png", m_VolumeTransparencySlider,
                                                                   m_VolumeTransparencyLabel);

    transparency_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    contrast_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    brightness_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    vol_transparency_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

    transparency_panel.setOpaque(false);
    contrast_panel.setOpaque(false);
    brightness_panel.setOpaque(false);
    vol_transparency_panel.setOpaque(false);

    // Inverted, so the slider's low end sits on the right; the listeners then show 4080 minus the
    // scaled value in the label.
    m_RendContrastSlider.setInverted(true);
    m_RendBrightnessSlider.setInverted(true);

    m_RendTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY);
    m_RendBrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
    m_RendContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_CONTRAST);
    m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
    m_VolumeTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_VOLUME_TRANSPARENCY);

    m_RendMultiOpacitySlider1.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_LOW);
    m_RendMultiOpacitySlider2.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_MID);
    m_RendMultiOpacitySlider3.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_HIGH);

    // Fixing preferred and maximum size at the minimum size of the current text keeps the label
    // from resizing the row when the number changes.
    m_TransparencyLabel.setPreferredSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
    m_TransparencyLabel.setMaximumSize(new Dimension(m_TransparencyLabel.getMinimumSize()));

    m_RendContrastLabel.setPreferredSize(new Dimension(m_RendContrastLabel.getMinimumSize()));
    m_RendContrastLabel.setMaximumSize(new Dimension(m_RendContrastLabel.getMinimumSize()));

    m_RendBrightnessLabel.setPreferredSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
    m_RendBrightnessLabel.setMaximumSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));

    // update it manually
    m_TransparencyLabel.setText(java.lang.Integer.toString((int) transparency));

    m_VolumeTransparencyLabel.setPreferredSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_VolumeTransparencyLabel.setMaximumSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));

    m_TransparencyLabel.setForeground(Color.WHITE);
    m_RendContrastLabel.setForeground(Color.WHITE);
    m_RendBrightnessLabel.setForeground(Color.WHITE);
    m_VolumeTransparencyLabel.setForeground(Color.WHITE);

    m_RendTransparencySlider.setOpaque(false);
    m_RendBrightnessSlider.setOpaque(false);
    m_RendContrastSlider.setOpaque(false);
    m_RendThresholdSlider.setOpaque(false);
    m_RendMultiOpacitySlider1.setOpaque(false);
    m_RendMultiOpacitySlider2.setOpaque(false);
    m_RendMultiOpacitySlider3.setOpaque(false);
    m_VolumeTransparencySlider.setOpaque(false);

    // register sliders for usage tracking
    UsageTrackingTools.registerSlider(m_RendTransparencySlider, "ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY");
    UsageTrackingTools.registerSlider(m_RendBrightnessSlider, "ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS");
    UsageTrackingTools.registerSlider(m_RendContrastSlider, "ResImg3D.TIP_ADJUST_3D_REND_CONTRAST");
    UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");
    UsageTrackingTools.registerSlider(m_VolumeTransparencySlider, "ResImg3D.TIP_ADJUST_3D_REND_VOLUME_TRANSPARENCY");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider1, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_LOW");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider2, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_MID");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider3, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_HIGH");

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    panel.setOpaque(false);
    panel.setAlignmentX(Box.CENTER_ALIGNMENT);
    m_RendBasicControlsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendBasicControlsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_RendBasicControlsPanel.setOpaque(false);
    panel.add(m_RendBasicControlsPanel);
    // Contrast is added first so that it sits above brightness and threshold in the vertical box.
    if (getUIKey() != "SU")
    {
      m_RendBasicControlsPanel.add(contrast_panel);
    }
    m_RendBasicControlsPanel.add(brightness_panel);

    // The label starts at "4095" because the threshold slider starts at 4095, and the four digits
    // also set the label width.
    m_RendThresholdLabel.setText("4095");
    m_RendThresholdLabel.setForeground(Color.WHITE);

    m_RendThresholdSliderChangeListener = new ChangeListener()
    {

      @Override
      public void stateChanged(ChangeEvent e)
      {

        int thress = m_RendThresholdSlider.getValue();
        m_RendThresholdLabel.setText(java.lang.Integer.toString(thress));
        // Example: moving the threshold to 3000 with the X-ray overlay off clicks it on; moving
        // back to 4095 clicks it off. The check on isSelected keeps doClick from flipping a button
        // that is already in the wanted state.
        if (thress < 4095 && !m_RendXRayOverlayButton.isSelected())
        {
          m_RendXRayOverlayButton.doClick();
        }
        else if (thress >= 4095 && m_RendXRayOverlayButton.isSelected())
        {
          m_RendXRayOverlayButton.doClick();
        }
        // The overlay button is updated before the threshold is applied.
        setRendThreshold(thress);
      }
    };

    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

    // The contrast_panel variable is reused here for the threshold slider panel, which goes below
    // contrast and brightness.
    contrast_panel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider, m_RendThresholdLabel);

    m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
    m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

    // Set to "4095" so the label width fits four digits, although these sliders only reach 100.
    m_RendMultiOpacityLabel1.setText("4095");
    m_RendMultiOpacityLabel1.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel2.setText("4095");
    m_RendMultiOpacityLabel2.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel3.setText("4095");
    m_RendMultiOpacityLabel3.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel1.setPreferredSize(new Dimension(m_RendMultiOpacityLabel1.getMinimumSize()));
    m_RendMultiOpacityLabel1.setMaximumSize(new Dimension(m_RendMultiOpacityLabel1.getMinimumSize()));

    m_RendMultiOpacityLabel2.setPreferredSize(new Dimension(m_RendMultiOpacityLabel2.getMinimumSize()));
    m_RendMultiOpacityLabel2.setMaximumSize(new Dimension(m_RendMultiOpacityLabel2.getMinimumSize()));

    m_RendMultiOpacityLabel3.setPreferredSize(new Dimension(m_RendMultiOpacityLabel3.getMinimumSize()));
    m_RendMultiOpacityLabel3.setMaximumSize(new Dimension(m_RendMultiOpacityLabel3.getMinimumSize()));

    // set small font
    m_RendContrastLabel.setFont(PanelFactory.m_SmallFont);
    m_RendBrightnessLabel.setFont(PanelFactory.m_SmallFont);
    m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
    m_VolumeTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel1.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel2.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel3.setFont(PanelFactory.m_SmallFont);

    m_RendBasicControlsPanel.add(contrast_panel);

    m_RendMultiOpacitySliderChangeListener = new ChangeListener()
    {

      @Override
      public void stateChanged(ChangeEvent e)
      {

        // All three values are read on every change, whichever slider fired, so the labels and the
        // target always get the full set.
        int opacity1 = m_RendMultiOpacitySlider1.getValue();
        m_RendMultiOpacityLabel1.setText(java.lang.Integer.toString(opacity1));

        int opacity2 = m_RendMultiOpacitySlider2.getValue();
        m_RendMultiOpacityLabel2.setText(java.lang.Integer.toString(opacity2));

        int opacity3 = m_RendMultiOpacitySlider3.getValue();
        m_RendMultiOpacityLabel3.setText(java.lang.Integer.toString(opacity3));

        // Check if the histogram dialog is visible
        if (m_RendHistogramDlg != null && m_RendHistogramDlg.isShowing())
        {
          // Update the histogram curve for the changed opacity value
          m_RendHistogramDlg.setMultiOpacity(opacity1, opacity2, opacity3);
        }
        else
        {
          // Reads the current multi-threshold array: indices 0 to 2 go in as thresholds, index 6
          // becomes a boolean by comparing with 1, and index 7 is passed on unchanged.
          double[] vals = m_ImageController.getRendMultiThreshold(null);

          double[] opa = LevelsDlg.calcOpacities(vals[0], vals[1], vals[2], opacity1, opacity2, opacity3, vals[6] == 1, null);
          // Passes whether the user is still dragging the slider that fired, taken from that event
          // source.
          JSlider slider = (JSlider) e.getSource();
          setRendMultiThreshold((int) vals[0], (int) vals[1], (int) vals[2], opacity1, opacity2, opacity3, opa, vals[6] == 1, vals[7],
                                slider.getValueIsAdjusting());
        }
      }
    };

    m_RendMultiOpacitySlider1.addChangeListener(m_RendMultiOpacitySliderChangeListener);
    m_RendMultiOpacitySlider2.addChangeListener(m_RendMultiOpacitySliderChangeListener);
    m_RendMultiOpacitySlider3.addChangeListener(m_RendMultiOpacitySliderChangeListener);

    // Each opacity slider panel is placed after a 6-pixel rigid area, in the order low, mid, high.
    m_RendMultiOpacityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendMultiOpacityPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_RendMultiOpacityPanel.setOpaque(false);
    m_RendMultiOpacityPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
    contrast_panel = PanelFactory.createSliderPanelDark("d_nose.png", m_RendMultiOpacitySlider1, m_RendMultiOpacityLabel1);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);
    contrast_panel = PanelFactory.createSliderPanelDark("d_bone.png", m_RendMultiOpacitySlider2, m_RendMultiOpacityLabel2);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);
    contrast_panel = PanelFactory.createSliderPanelDark("d_tooth.png", m_RendMultiOpacitySlider3, m_RendMultiOpacityLabel3);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);

    // Transparency and volume transparency are left out for the "SU" key, and volume transparency
    // also for "M"; slider listeners are still attached to them.
    if (getUIKey() != "SU")
    {
      panel.add(transparency_panel);
      if (getUIKey() != "M")
      {
        panel.add(vol_transparency_panel);
        m_VolumeTransparencyLabel.setText("40%");
      }
    }

    m_RendTransparencySliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Transparency is used as the raw step from 0 to 10, with no scaling.
        int trans = m_RendTransparencySlider.getValue();
        m_TransparencyLabel.setText(java.lang.Integer.toString(trans));
        setRendTransparency(trans);
      }
    };

    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

    m_RendBrightnessSliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Example: slider value 100 gives level 1600, sent to setRendBrightness, and the label
        // shows 16 × 255 − 1600 = 2480.
        int rendLevel = 16 * m_RendBrightnessSlider.getValue();
        m_RendBrightnessLabel.setText(java.lang.Integer.toString(16 * m_RendBrightnessSlider.getMaximum() - rendLevel));
        setRendBrightness(rendLevel);
      }
    };

    m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);

    m_RendContrastSliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Same scaling as brightness: value 200 gives window 3200 and a label of 4080 − 3200 =
        // 880.
        int rendWindow = 16 * m_RendContrastSlider.getValue();
        m_RendContrastLabel.setText(java.lang.Integer.toString(16 * m_RendContrastSlider.getMaximum() - rendWindow));
        setRendContrast(rendWindow);
      }
    };

    m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);


    m_VolumeTransparencySliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {

        // Example: 40 becomes 0.4 for the renderer, and the label shows "40%".
        int transparency = m_VolumeTransparencySlider.getValue();
        m_VolumeTransparencyLabel.setText(java.lang.Integer.toString(transparency) + "%");

        // "Global Volume Transparency" was changed in the UI so we simply forward this to the renderer
        m_RendererPanel.updateVolumeTransparency((float) (transparency / 100.0));

        // When the transparency is set to 0%, annotation overlay is turned off, otherwise on
        if (transparency <= 0)
        {
          if (m_RendAnnoOverlayButton.isSelected())
          {
            m_RendAnnoOverlayButton.doClick();
          }
        }
        else
        {
          if (!m_RendAnnoOverlayButton.isSelected())
          {
            m_RendAnnoOverlayButton.doClick();
          }
        }

      }
    };

    m_VolumeTransparencySlider.addChangeListener(m_VolumeTransparencySliderChangeListener);

    // Optionally initialise the controls from the current rendering values
    if (updateRendValues)
    {
      // Called only after every listener is attached, so slider changes these calls make also
      // reach the listeners.
      updateRendValues();
      updateRendSliderValues();
    }
    // Extra buttons from getAdditionalRendButtons are added to the shared button row.
    JPanel rendButtonPanel = createRendButtonPanel(getAdditionalRendButtons());
    rendButtonPanel.setOpaque(false);
    rendButtonPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
    JPanel rendcontrols = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    rendcontrols.setAlignmentX(Box.CENTER_ALIGNMENT);
    rendcontrols.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    rendcontrols.setOpaque(false);
    // Final vertical order: gap, opacity sliders, basic controls and transparency sliders, gap,
    // buttons.
    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(m_RendMultiOpacityPanel);
    rendcontrols.add(panel);
    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(rendButtonPanel);
    return rendcontrols;
  }
  /**
   * Sets the rendering threshold for the item selected in the rendering settings combo
   * (hard tissue, soft tissue or panoramics).
   *
   * @param val
   *          The new value
   */
  public void setRendThreshold(int val)
  {
    // Returns without effect until the renderer panel and the settings combo exist.
    if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null)
    {
      return;
    }
    String key = "";
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    // Hard tissue stores the value in the image controller at index 0 before telling the renderer,
    // so both hold the same threshold.
    if (item.equals(REND_HARD_TISSUE))
    {
      m_ImageController.setRendThreshold(0, val);
      m_RendererPanel.setThreshold(val, true);
    }
    else if (item.equals(REND_SOFT_TISSUE))
    {
      // Set the soft tissue threshold
      m_ImageController.getSoftTissueOverlay(0).setThreshold(val);

      // And update the renderer with the new threshold
      if (m_RendererPanel != null)
      {
        // The soft tissue overlay object at index 0 is changed first and then passed to the
        // renderer as a whole.
        m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
      }
    }
    else
    {
      SliceViewOptions opts = null;
      // Any other item is treated as a panoramic, keyed by this UI's key through Constant3D.
      key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals("All Panoramics"))
      {
        // "All Panoramics" applies the value to every panoramic for this key at the visible panel
        // positions; any other item adjusts only the named panoramic.
        m_Controller.adjustPanoramaRend(key, 51, val, getVisiblePanelPositions(key));
      }
      else
      {
        adjustRendOfSelectedPanorama(item, 51, val);
      }
    }
  }

	/*****************************************************************************************************************************
	 * public methods
	 ****************************************************************************************************************************/

	public void setRendMultiThreshold(int thres1, int thres2, int thres3, double opacity1, double opacity2, double opacity3, double[] rawOpacities, final boolean linkOpacities, final double shadingStrength, boolean isAdjusting)
	{
		// With no renderer panel this returns before anything changes, so the image controller's
		// mode and thresholds stay as they were.
		if(m_RendererPanel==null)
			return;
		
		// 6 = multi threshold rendering mode
		m_ImageController.setRendMode(6);
		// The controller is updated first and the renderer second. The opacities are then cast for
		// the sliders: 75.6 becomes 75.
		m_ImageController.setRendMultiThreshold(thres1, thres2, thres3, opacity1, opacity2,opacity3,linkOpacities,shadingStrength);
	
		m_RendererPanel.setMultiThreshold(thres1, thres2, thres3, opacity1, opacity2, opacity3, rawOpacities, shadingStrength, isAdjusting);
		updateRendMultiOpacitySliders((int) opacity1,(int) opacity2,(int) opacity3);
	}
	/**
	 * Only runs when a renderer panel exists and the brightness attribute (13) is present. The ids
	 * read here mirror those written by getRendViewAttributes. Apart from 27, 63, 74 and 78, an
	 * attribute that is missing once 13 is present is not checked for null.
	 */
	public void setRendViewAttributes(CView3d cview)
	{		
		// get rendering data	
		ViewAttrib	viewAttr = cview.getViewAttribute(13); // brightness
		// val is reused for each int attribute. After the mode is read it is not assigned again,
		// so the later val==6 test checks the rendering mode.
		int			val = 0;
		double		dval = 0.0;
		
		if (m_RendererPanel != null && viewAttr != null)
		{
			val = viewAttr.getIntValue();
			m_ImageController.setRendBrightness(val);
			
			viewAttr = cview.getViewAttribute(14); // contrast
			val = viewAttr.getIntValue();
			m_ImageController.setRendContrast(val);
			
			viewAttr = cview.getViewAttribute(12); // threshold
			val = viewAttr.getIntValue();
			// Threshold and transparency are stored in slot 0 of the controller, the same slot
			// getRendViewAttributes reads.
			m_ImageController.setRendThreshold(0, val);
			
			viewAttr = cview.getViewAttribute(11); // transparency
			val = viewAttr.getIntValue();
			m_ImageController.setRendTransparency(0, val);
			
			viewAttr = cview.getViewAttribute(27); // rendering mode
			if(viewAttr!=null)				
				val = viewAttr.getIntValue();
			else
				val = 2;// default mode when the attribute is missing
			// From here on val holds the mode. Rotation, tilt, scale, cut and translation go
			// through dval and the vector instead.
			m_ImageController.setRendMode(val);
		
			viewAttr = cview.getViewAttribute(15); // rotation
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendRotation(dval);
			
			viewAttr = cview.getViewAttribute(16); // tilt
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendTilt(dval);
			
			viewAttr = cview.getViewAttribute(17); // scale
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendScale(dval);
			
			viewAttr = cview.getViewAttribute(18); // cut
			dval = viewAttr.getDoubleValue();
			m_ImageController.setRendCut(dval);

			// translation x, y, z
			Vector3d translation = new Vector3d();
			viewAttr = cview.getViewAttribute(19);
			translation.x = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(20);
			translation.y = viewAttr.getDoubleValue();
			
			viewAttr = cview.getViewAttribute(21);
			translation.z = viewAttr.getDoubleValue();
			
			m_ImageController.setRendTranslation(translation);
			
			
			// pseudo coloring data: colors 74..77, points 70..73
			if(cview.getViewAttribute(74)!=null)
			{
				// The presence of colour 74 decides whether colours 74..77 and points 70..73 are
				// all read.
				Color[]		colors=new Color[4];
				colors[0]= new Color(cview.getViewAttribute(74).getIntValue());
				colors[1]= new Color(cview.getViewAttribute(75).getIntValue());
				colors[2]= new Color(cview.getViewAttribute(76).getIntValue());
				colors[3]= new Color(cview.getViewAttribute(77).getIntValue());
				
				Point2D[] points = new Point2D[4];
				// Only the x coordinate of each pseudo point is stored, so y is rebuilt as 0.
				points[0]=new Point2D.Double(cview.getViewAttribute(70).getDoubleValue(),0);
				points[1]=new Point2D.Double(cview.getViewAttribute(71).getDoubleValue(),0);
				points[2]=new Point2D.Double(cview.getViewAttribute(72).getDoubleValue(),0);
				points[3]=new Point2D.Double(cview.getViewAttribute(73).getDoubleValue(),0);
				// The same colours and points go to the renderer's pseudo colouring and are stored
				// on the controller's CImage.
				m_RendererPanel.updatePseudoColors(0, points, colors);
				
				m_ImageController.getCImage().setPseudoColors(colors);
				m_ImageController.getCImage().setPseudoPoints(points);				
			}
			
			// update rendering component
			if (m_RendererPanel != null)
			{
				// The controls are refreshed from the controller before the multi-threshold block
				// below runs, so that block's values do not reach the sliders here.
				updateRendSliderValues();
				updateRendValues();
				m_RendererPanel.updateViewOperations();
			}
			
			// multi threshold data (63..69, 78), only used in multi threshold mode
			viewAttr = cview.getViewAttribute(63);
			// Example: with mode 6 and attribute 63 present, thresholds 63..65 and opacities
			// 66..68 are applied. Any nonzero 69 links the opacities, and a missing 78 gives
			// shading strength 1.
			if(viewAttr!=null && val==6 )
			{
				double thres1=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(64);
				double thres2=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(65);
				double thres3=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(66);
				double op1=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(67);
				double op2=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(68);
				double op3=viewAttr.getDoubleValue();
				viewAttr = cview.getViewAttribute(69);
				boolean linkOpac=viewAttr.getDoubleValue()==0?false:true;
				viewAttr = cview.getViewAttribute(78);
				double shade = viewAttr != null ? viewAttr.getDoubleValue() : 1;
				m_ImageController.setRendMultiThreshold((int)thres1, (int)thres2, (int)thres3, op1, op2, op3,linkOpac, shade);
				// The renderer receives opacities computed by LevelsDlg.calcOpacities from the
				// same thresholds and opacities. The last argument false is the isAdjusting flag
				// that setRendMultiThreshold passes through.
				m_RendererPanel.setMultiThreshold((int)thres1, (int)thres2, (int)thres3, op1, op2, op3, LevelsDlg.calcOpacities(thres1, thres2, thres3, op1, op2, op3, linkOpac, null), shade,false);
			}
			
		}
	}

	/**
	 * Appends one ViewAttrib per setting to attributes, tagged with viewId and getUIKey(). Ids
	 * 11–21 and 27 are always written. Multi-threshold ids 63..69 and 78 are written only in mode
	 * 6. Pseudo colour ids 70..77 are written only when the ray tracing panel has current pseudo
	 * points.
	 */
	public void getRendViewAttributes(int viewId, LinkedList<ViewAttrib> attributes)
	{
		ViewAttrib	viewAttr = createViewAttrib(viewId, 13, getUIKey(), m_ImageController.getRendBrightness());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 14, getUIKey(), m_ImageController.getRendContrast());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 12, getUIKey(), m_ImageController.getRendThreshold(0));
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 11, getUIKey(), m_ImageController.getRendTransparency(0));
		attributes.add(viewAttr);

		// The mode is kept in a local because it also decides whether the multi-threshold block
		// below runs.
		int mode = m_ImageController.getRendMode();
		viewAttr = createViewAttrib(viewId, 27, getUIKey(), mode);
		attributes.add(viewAttr);
	
		viewAttr = createViewAttrib(viewId, 15, getUIKey(), m_ImageController.getRendRotation());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 16, getUIKey(), m_ImageController.getRendTilt());
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 17, getUIKey(), m_ImageController.getRendScale());
		attributes.add(viewAttr);
		
		double rendCut = m_ImageController.getRendCut();
		viewAttr = createViewAttrib(viewId, 18, getUIKey(), rendCut);	
		attributes.add(viewAttr);	
		
		Vector3d translation = m_ImageController.getRendTranslation();
		
		viewAttr = createViewAttrib(viewId, 19, getUIKey(), translation.x);
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 20, getUIKey(), translation.y);
		attributes.add(viewAttr);
		
		viewAttr = createViewAttrib(viewId, 21, getUIKey(), translation.z);
		attributes.add(viewAttr);
		
		// multi threshold mode
		if(mode==6)
		{
			// The returned array is read by position: 0..2 thresholds, 3..5 opacities, 6 link
			// flag, 7 shading. These go to ids 63..69 and 78, the order setRendViewAttributes
			// reads them back in.
			double[] values=m_ImageController.getRendMultiThreshold(null);
			viewAttr = createViewAttrib(viewId, 63, getUIKey(), values[0]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 64, getUIKey(), values[1]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 65, getUIKey(), values[2]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 66, getUIKey(), values[3]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 67, getUIKey(), values[4]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 68, getUIKey(), values[5]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 69, getUIKey(), values[6]);
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 78, getUIKey(), values[7]);
			attributes.add(viewAttr);
		}

		// pseudo color
		Point2D[] points=m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints;
		if(points!=null){
			// Only each point's x is saved, matching the read side, which sets y to 0.
			viewAttr = createViewAttrib(viewId, 70, getUIKey(), points[0].getX() );
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 71, getUIKey(), points[1].getX());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 72, getUIKey(), points[2].getX());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 73, getUIKey(), points[3].getX());
			attributes.add(viewAttr);

			Color[]colors=m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors;
			// Colours are saved as packed RGB ints from getRGB, which new Color(int) reads back on
			// load.
			viewAttr = createViewAttrib(viewId, 74, getUIKey(), colors[0].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 75, getUIKey(), colors[1].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 76, getUIKey(), colors[2].getRGB());
			attributes.add(viewAttr);
			viewAttr = createViewAttrib(viewId, 77, getUIKey(), colors[3].getRGB());
			attributes.add(viewAttr);

		}
	}	

	/**
	 * Sends val to the target picked in the settings combo. Returns without action when the
	 * renderer panel or the combo is null.
	 */
	protected void setRendTransparency(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		double dval = 0.0;
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		// Hard tissue maps 0..9 to 0.0..0.9, so 6 gives 0.6. Any value of 10 or more is capped at
		// 0.95.
		if (item.equals(REND_HARD_TISSUE))
		{
			m_ImageController.setRendTransparency(0, val);
			if (val >= 10)
			{
				m_RendererPanel.setTransparency(0.95, false); 
			}
			else
			{
				dval = val/10.0;
				m_RendererPanel.setTransparency(dval, false); 
			}
			m_RendererPanel.update();
		}
		else if (item.equals(REND_SOFT_TISSUE))
		{
			// Soft tissue divides by 100, so 6 gives 0.06. When the soft tissue button is not
			// selected, nothing is changed.
			if (m_RendSoftTissueButton.isSelected())
			{
				m_ImageController.getSoftTissueOverlay(0).setTransparency(val/100.0);
				if (m_RendererPanel != null)
					m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
			}
		}else
		{
			SliceViewOptions opts = null;
			// Any other combo entry is a panorama. The key is the panoramic of this module's UI
			// key, and 52 is the transparency operation code.
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 52 = adjust transparency
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 52, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 52, val );
		}
	}
	/**
	 * Same routing as setRendTransparency, except the soft tissue entry is ignored and 48 is the
	 * operation code.
	 */
	protected void setRendBrightness(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// The controller value is set before the lookup table is fetched, so
			// getRendLookupTable reflects the new brightness.
			m_ImageController.setRendBrightness(val);
			m_RendererPanel.setRendBrightness(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.update();
		}else if (!item.equals(REND_SOFT_TISSUE))
		{
			SliceViewOptions opts = null;
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 48 = adjust brightness
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 48, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 48, val );
		}
		
	}
	/**
	 * Gamma only applies when hard tissue is selected; every other combo entry is ignored.
	 */
	protected void setRendGamma(double val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// Here the lookup table is pushed before the renderer's gamma, the reverse of the
			// brightness and contrast order.
			m_ImageController.setRendGamma(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.setRendGamma(val);
			m_RendererPanel.update();
		}
	}
	/**
	 * Same routing as setRendBrightness, with 49 as the operation code for panoramas.
	 */
	protected void setRendContrast(int val)
	{
		if(m_RendererPanel==null ||m_RendSettingsSelectionCombo==null)
			return;
		
		String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
		
		if (item.equals(REND_HARD_TISSUE))
		{
			// The controller is updated first so the lookup table fetched next reflects the new
			// contrast.
			m_ImageController.setRendContrast(val);
			m_RendererPanel.setRendContrast(val);
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
			m_RendererPanel.update();
		}else if (!item.equals(REND_SOFT_TISSUE))
		{
			SliceViewOptions opts = null;
			String key=Constant3D.getPanoramicOfThisModule(getUIKey());
			// 49 = adjust contrast
			if (item.equals("All Panoramics"))
				m_Controller.adjustPanoramaRend(key, 49, val, getVisiblePanelPositions(key));				
			else
				adjustRendOfSelectedPanorama(item, 49, val );
		}
	}

	/**
	 * The listener is removed around setValue because a Swing slider notifies its change listeners
	 * when its value is set. Without this, a value set from code would feed back into the settings
	 * setters.
	 */
	public void updateRendThresholdSlider(int thress)
	{			
		m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
		m_RendThresholdSlider.setValue(thress);
		m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
		m_RendThresholdLabel.setText(Integer.toString(thress));
	}
	/**
	 * Despite the parameter names, setRendMultiThreshold passes the three opacities here, in the
	 * slider range 0..100. Each label is set while the listeners are detached.
	 */
	public void updateRendMultiOpacitySliders(int thres1,int thres2, int thres3)
	{
		m_RendMultiOpacitySlider1.removeChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider2.removeChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider3.removeChangeListener(m_RendMultiOpacitySliderChangeListener);

		m_RendMultiOpacitySlider1.setValue(thres1);
		m_RendMultiOpacityLabel1.setText(Integer.toString(thres1));
		
		m_RendMultiOpacitySlider2.setValue(thres2);
		m_RendMultiOpacityLabel2.setText(Integer.toString(thres2));
		
		m_RendMultiOpacitySlider3.setValue(thres3);
		m_RendMultiOpacityLabel3.setText(Integer.toString(thres3));
		
		m_RendMultiOpacitySlider1.addChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider2.addChangeListener(m_RendMultiOpacitySliderChangeListener);
		m_RendMultiOpacitySlider3.addChangeListener(m_RendMultiOpacitySliderChangeListener);
	}
	/**
	 * Bounds are set before the value, so the slider checks trans against the new range rather
	 * than the old one.
	 */
	public void updateRendTransparencySlider(int trans, int min, int max)
	{		
		m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
		m_RendTransparencySlider.setMaximum(max);
		m_RendTransparencySlider.setMinimum(min);
		m_RendTransparencySlider.setValue(trans);
		m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
		m_TransparencyLabel.setText(Integer.toString(trans));
	}
	public void updateRendBrightnessSlider(int level)
	{
		m_RendBrightnessSlider.removeChangeListener(m_RendBrightnessSliderChangeListener);
		// The slider holds level/16 and the label shows the value inverted against 16 times the
		// maximum. Example: level 1600 puts the slider at 100, and with maximum 255 the label
		// reads 4080 − 1600 = 2480.
		m_RendBrightnessSlider.setValue(level / 16);
		m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);
		m_RendBrightnessLabel.setText(Integer.toString(16*m_RendBrightnessSlider.getMaximum() - level));
	}

	/**
	 * Same mapping as brightness: window 800 puts the slider at 50, and the label reads 4080 − 800
	 * = 3280.
	 */
	public void updateRendContrastSlider(int window)
	{		
		m_RendContrastSlider.removeChangeListener(m_RendContrastSliderChangeListener);
		m_RendContrastSlider.setValue(window / 16);
		m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);
		m_RendContrastLabel.setText(Integer.toString(16*m_RendContrastSlider.getMaximum() - window));
	}

	/**
	 * Sets the toggle buttons from the renderer's current display flags. The soft tissue buttons
	 * follow overlay 0 of the image controller, and without that overlay both are cleared.
	 */
	protected void updateRendButtonStates()
	{
		if (m_RendererPanel != null)
		{
			m_PseudoButton.setSelected(m_RendererPanel.getShowPseudo());
			m_RendAnnoOverlayButton.setSelected(m_RendererPanel.getShowAnnotationOverlays());
			m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
			m_ShowVBoxButton.setSelected(m_RendererPanel.getShowVBox());
			m_PerspectiveButton.setSelected(m_RendererPanel.getShowPerspective());
			
			if (m_ImageController.getSoftTissueOverlay(0) != null)
			{
				// The soft tissue button is on whenever the overlay is enabled (nonzero). Outline
				// is on only when the overlay is enabled and of type 3.
				m_RendSoftTissueButton.setSelected(m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0);
				boolean outlineButtonState = false;
				// overlay type 3 = outline
				if (m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0 && m_ImageController.getSoftTissueOverlay(0).getType() == 3)
					outlineButtonState = true;
	
				m_RendOutlineButton.setSelected(outlineButtonState);
			}
			else
			{
				m_RendSoftTissueButton.setSelected(false);
				m_RendOutlineButton.setSelected(false);
			}
		}
	}

	/**
	 * call from outside to update rendering combobox.
	 * this in turn calls onRendSettingsComboAction()
	 * @param index index of the combobox entry to select
	 */
	public void setRendSettingsComboIndex(int index)
	{
		// Does nothing when the combo is null or disabled, or when the index is not below the item
		// count.
		if(m_RendSettingsSelectionCombo!=null)
			if(m_RendSettingsSelectionCombo.isEnabled())			
				if(index<m_RendSettingsSelectionCombo.getItemCount())
				{
					// The combo action handler is called directly after the selection changes.
					m_RendSettingsSelectionCombo.setSelectedIndex(index);
					onRendSettingsComboAction();
				}
		
	}

	/**
	 * simple private class for a rendering settings combobox entry, storing its text and type
	 *
	 */
	private final class RendSettingsComboBoxModel
	{
		/**
		 * Type codes 1..3 mark the kind of entry: hard tissue, soft tissue or rendered panorama.
		 */
		public static final int REND_TYPE_HARD_TISSUE = 1;
		public static final int REND_TYPE_SOFT_TISSUE = 2;
		public static final int REND_TYPE_REND_PANORAMA = 3;
		
		private String m_title;
		private int m_type;
		
		
		public RendSettingsComboBoxModel(String title, int type)
		{
			m_title = title;
			m_type = type;
		}

		@Override
		public String toString()
		{
			// The combo shows an entry by its toString, so it shows the title.
			return m_title;
		}
	}

	/**
	 * Creates the hard/soft tissue selection combo wrapped in a panel.
	 *
	 * @return
	 */
	public JPanel createRendSettingsSelectionCombo() {
		// Raw type here; it is stored into a field typed JComboBox<String>, and selected items are
		// later cast to String.
		JComboBox combo1;
		combo1 = new JComboBox();
		combo1.setAlignmentX(Component.CENTER_ALIGNMENT);
		combo1.setEditable(false);
		combo1.addItem(REND_HARD_TISSUE);
		combo1.addItem(REND_SOFT_TISSUE);
		// Hard tissue is selected first, so the sliders initially follow the hard tissue settings.
		combo1.setSelectedIndex(0);
		PanelFactory.setDockedLookAndFeel(combo1);

		combo1.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRendSettingsComboAction();
			}
		});
		combo1.setEnabled(true);
		// Fixed 32 pixel height, with width tied to the shared control panel width.
		LayoutTools.setComponentSize(combo1, m_ControlPanelWidth-30, 32);
		combo1.setVisible(true);
		m_RendSettingsSelectionCombo = combo1;

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);

		panel.add(combo1);
		return panel;
	}

	/**
	 * Updates all rendSliderValues
	 */
	public void updateRendSliderValues() {
		// Guards calls that arrive before createRendSettingsSelectionCombo has built the combo, or
		// when nothing is selected.
		if ( m_RendSettingsSelectionCombo == null) {
			return;
		}

		String item = (String)m_RendSettingsSelectionCombo.getSelectedItem();
		if ( item == null) {
			return;
		}


		// render mode 6: multi opacity
		if ( m_ImageController.getRendMode() == 6) {
			m_RendMultiOpacityPanel.setVisible(true);
			m_RendBasicControlsPanel.setVisible(false);
		} else {
			m_RendMultiOpacityPanel.setVisible(false);
			m_RendBasicControlsPanel.setVisible(true);
		}

		// Hard tissue reads channel 0 with transparency on a 0 to 10 scale; the multi-opacity
		// sliders take elements 3, 4 and 5 of the multi-threshold array truncated to int, so 42.9
		// becomes 42.
		if ( item.equals(REND_HARD_TISSUE)) {
			updateRendThresholdSlider(m_ImageController.getRendThreshold(0));
			updateRendTransparencySlider(m_ImageController.getRendTransparency(0), 0, 10);
			updateRendBrightnessSlider(m_ImageController.getRendBrightness());
			updateRendContrastSlider(m_ImageController.getRendContrast());

			double[] vals = m_ImageController.getRendMultiThreshold(null);
			updateRendMultiOpacitySliders((int)vals[3],(int)vals[4],(int)vals[5]);
		} else if ( item.equals(REND_SOFT_TISSUE)) {
			// Soft tissue uses overlay 0; its transparency is a fraction scaled to 0 to 100, so
			// 0.35 shows as 35.
			updateRendThresholdSlider(m_ImageController.getSoftTissueOverlay(0).getThreshold());
			updateRendTransparencySlider((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0), 0, 100);
		} else {
			SliceViewOptions opts = null;
			// "All Panoramics" reads sub slice 0 of this module's panoramic key, while a single
			// panorama name is resolved through getSliceViewOptionsOfSelectedPanorama.
			String key = Constant3D.getPanoramicOfThisModule(this.getUIKey());
			if ( item.equals("All Panoramics")) {
				opts = m_Controller.getSubSliceViewOptions(0,key);
			} else {
				opts = getSliceViewOptionsOfSelectedPanorama(item);
			}
			// When no options are found, the sliders keep whatever values they already show.
			if (opts != null) {
				// The built-in preset for the current render mode ordinal supplies a fallback for
				// each attribute that has no stored value, so each slider gets a value whenever
				// options exist.
				int rendMode = opts.getRenderMode().ordinal();
				RendPreset preset = RendOptions.getBuildInPreset(rendMode);

				// view attributes: 51 threshold, 52 transparency, 48 brightness, 49 contrast
				Double val = opts.getViewAttrib(51);
				if (val != null) {
					updateRendThresholdSlider(val.intValue());
				} else {
					updateRendThresholdSlider(preset.getThreshold());
				}
				val = opts.getViewAttrib(52);
				if (val != null) {
					updateRendTransparencySlider(val.intValue(), 0, 10);
				} else {
					updateRendTransparencySlider(preset.getTransparency(), 0, 10);
				}
				val = opts.getViewAttrib(48);
				if (val != null) {
					RxLogWriter.LOG.debug("updateRendSliderValues val "+val);
					updateRendBrightnessSlider(val.intValue());
				} else {
					updateRendBrightnessSlider(preset.getBrightness());
				}
				val = opts.getViewAttrib(49);
				if (val != null) {
					updateRendContrastSlider(val.intValue());
				} else {
					updateRendContrastSlider(preset.getContrast());
				}
			}
		}
	}
	/**
	 * Base implementation ignores the request.
	 */
	protected void adjustRendOfSelectedPanorama(String selItem, int attribId,
			double value) {
	}
	/**
	 * Base implementation returns null, so selecting a named panorama leaves the sliders unchanged
	 * unless a subclass supplies options.
	 */
	protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem) {
		return null;
	}

	/**
	 * Updates all rendering values of the renderer panel.
	 */
	public void updateRendValues() {
		// Does nothing until a renderer panel exists; otherwise every value is pushed again from
		// the image controller on each call.
		if (m_RendererPanel != null) {
			m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
			m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
			m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
			m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
			// The controller keeps transparency on the same 0 to 10 scale as the sliders, while
			// the renderer takes a fraction, so 7 becomes 0.7.
			m_RendererPanel.setTransparency(((double)m_ImageController.getRendTransparency(0))/10.0, false); //divide transparency by 10
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());

			// set new rendering mode
			int mode = m_ImageController.getRendMode();
			// The mode is set after the single-value settings; in multi-opacity mode the call
			// below then supplies that mode's own parameters.
			m_RendererPanel.setMode(mode);

			// render mode 6: multi opacity
			if (mode == 6) {


				double[] vals = m_ImageController.getRendMultiThreshold(null);

				// Elements 0 to 2 go in as int thresholds and 3 to 5 as doubles, element 6 equal
				// to 1.0 acts as a boolean flag for the opacity calculation, and element 7 is
				// passed through, so the array needs at least 8 values.
				double[] opa = LevelsDlg.calcOpacities(vals[0],vals[1],vals[2],vals[3],vals[4],vals[5],vals[6] == 1.0,null);
				m_RendererPanel.setMultiThreshold((int)vals[0],(int)vals[1],(int)vals[2],vals[3],vals[4],vals[5],opa,vals[7],false);
			}

			// Both overlays are forced on at every call, and the toggle buttons are selected first
			// so they match; the null checks cover calls made before the toolbar exists.
			if ( this.m_RendXRayOverlayButton != null) {
				this.m_RendXRayOverlayButton.setSelected(true);
			}

			if ( this.m_RendAnnoOverlayButton != null) {
				this.m_RendAnnoOverlayButton.setSelected(true);
			}
			m_RendererPanel.showXRayOverlay(true);
			m_RendererPanel.showAnnotationOverlay(true);

		}
	}

	/**
	 * Returns the selected renderer setting preset ( bone/soft tissue)
	 */
	public RendPreset getRendSettingsPreset() {
		return null;
	}

	/** Invoked when a menu item has been hit. Calls the 3D render controller to set a new render mode for the viewport image. */
	public void onRendPopupAction(int rendVal) {
		// Without a popup there are no check marks to refresh, so the whole call is ignored.
		if (m_RenderModePopup == null) {
			return;
		}
		String key=Constant3D.getPanoramicOfThisModule(this.getUIKey());
		// The new mode is applied to every visible panel position of this module's panoramic key;
		// the check marks are then resynced from the controller rather than from rendVal.
		m_Controller.setPanoramicRenderingMode(key, rendVal, this.getVisiblePanelPositions(key));
		updateRenderModePopup();
	}

	/**
	 * Updates render mode popup menú.
	 */
	public void updateRenderModePopup() {
		int i, index;
		index = 0;
		// Defaults to index 0 when no slice view options exist, which marks the first item.
		SliceViewOptions opts = m_Controller.getSubSliceViewOptions(0, Constant3D.getPanoramicOfThisModule(this.getUIKey()));
		if ( opts != null) {
			index = opts.getRenderMode().ordinal();
		}
		// Indices count every popup component, not just menu items, so items must sit at positions
		// equal to the render-mode ordinals for the right one to be checked.
		for (i = 0; i < m_RenderModePopup.getComponentCount(); i++) {
			Component c = m_RenderModePopup.getComponent(i);
			if (c instanceof JMenuItem) {
				((JMenuItem)c).setSelected((i == index));
			}
		}
	}

	abstract protected JPanel createAdjustPanel();

	/**
	 * Stacks contrast, brightness and sharpen rows with 2 pixel gaps; sliders and wrappers are
	 * made non-opaque so the dark parent background shows through.
	 */
	protected JPanel createAdjustPanelSliders() {
		JPanel wpanel = PanelFactory.createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		JPanel lpanel = PanelFactory.createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
		JPanel spanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);

		wpanel.setOpaque(false);
		lpanel.setOpaque(false);
		spanel.setOpaque(false);

		m_WindowSlider.setOpaque(false);
		m_LevelSlider.setOpaque(false);
		m_SharpenSlider.setOpaque(false);

		// Inverted, so values on these two sliders grow from right to left; the sharpen slider
		// keeps the normal direction.
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);

		m_WindowLabel.setFont(PanelFactory.m_SmallFont);
		m_LevelLabel.setFont(PanelFactory.m_SmallFont);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);

		m_WindowLabel.setForeground(LAFConstants.GREY0);
		m_LevelLabel.setForeground(LAFConstants.GREY0);
		m_SharpenLabel.setForeground(LAFConstants.GREY0);

		m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
		m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);

		// The string keys register the sliders for usage tracking under resource names, not
		// display text.
		UsageTrackingTools.registerSlider(m_WindowSlider,"ResImg.L_CONTRAST");
		UsageTrackingTools.registerSlider(m_LevelSlider,"ResImg.L_BRIGHTNESS");
		UsageTrackingTools.registerSlider(m_SharpenSlider,"ResImg.L_SHARPEN");

		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setOpaque(false);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(lpanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(spanel);
		return panel;
	}

	/**
	 * Button order in buttonList sets the toolbar order; maintoolbar and subtoolbar are passed
	 * straight to RomexisToolBar.createToolBarPanel.
	 */
	protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
		Action action = null;
		AbstractButton button;
		boolean toggleButton = true;

		JToggleButton buttonEditCube = null;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();



		//ZOOM
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Zoom mode follows the button's selected state after the click, keyed by this
				// panel's UI key.
				m_Controller.setZoomMode(getUIKey(),((AbstractButton)e.getSource()).isSelected());
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_zoom.png"),
				ResImg3D.loadIcon("i_zoom_s.png"),
				ResImg3D.loadIcon("i_zoom_h.png"),
				ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D."+"TIP_ZOOM_MODE");

		m_ButtonZoom= (JToggleButton) button;
		// Starts selected, as do the move/rotate volume and orientation line buttons, while the
		// histogram button starts unselected.
		m_ButtonZoom.setSelected(true);
		buttonList.add(button);



		//MOVE VOLUME
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onCubeEditMode(((AbstractButton)e.getSource()).isSelected());
			}
		};
		button= ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_edit_cube_pos.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton, "ResImg3D."+"TIP_MOVE_ROTATE_VOLUME");
		((JToggleButton) button).setSelected(true);
		buttonList.add(button);
		buttonEditCube = (JToggleButton) button;
		m_EditCubeButton = buttonEditCube;
		// The only button built here that is registered as exclusive.
		m_ExclusiveButtons.add(buttonEditCube);

		//BUTTON SHOW ORIENTATION LINES
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = ((AbstractButton)e.getSource()).isSelected();
				AbstractUI.this.onToggleOverlay(b);
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_show_orient_lines.png"),
				ResImg3D.loadIcon("i_show_orient_lines_s.png"),
				ResImg3D.loadIcon("i_show_orient_lines_h.png"),
				ResImg3D.TIP_SHOW_ANNOS, toggleButton, "ResImg3D."+"TIP_SHOW_ANNOS");
		m_ButtonShowOLns = (JToggleButton) button;
		m_ButtonShowOLns.setSelected(true);
		buttonList.add(button);

		//HIST		

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onHistogramDialog();
			}
		};			
		button = ButtonFactory.createButton( action,
				ResImg.loadIcon("i_measure_histogram.png"),
				ResImg.loadIcon("i_measure_histogram_s.png"),
				ResImg.loadIcon("i_measure_histogram_h.png"),
				ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton, "ResImg."+"L_TB_3DH_ADJUST_LEVELS");
		button.setSelected(false);
		m_HistogramDlgButton = (JToggleButton)button;
		buttonList.add(button);


		// DATA RANGE
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onCubeDividerDialog(e);
			}
		};
		// The medical property only swaps icons; label, tip and action stay the same.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_define_cube_range2.png"),
					ResImg3D.loadIcon("i_define_cube_range2_s.png"),
					null,
					ResImg3D.L_DATA_RANGE, toggleButton,"ResImg3D."+"L_DATA_RANGE");
		}
		else {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_define_cube_range.png"),
					ResImg3D.loadIcon("i_define_cube_range_s.png"),
					null,
					ResImg3D.L_DATA_RANGE, toggleButton,"ResImg3D."+"L_DATA_RANGE");
		}
		buttonList.add(button);
		m_CubeRangeDlgButton= (JToggleButton)button;
		// The dialog is built eagerly with the current owner, controller and UI key, replacing any
		// dialog from an earlier call.
		m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller,getUIKey());


		//RENDERER
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean show = ((AbstractButton)e.getSource()).isSelected();
				onShowRenderer(show);
			}
		};

		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_3D_view2.png"),
					ResImg3D.loadIcon("i_3D_view2_s.png"),
					ResImg3D.loadIcon("i_3D_view2_h.png"),
					ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton, "ResImg3D."+"L_SHOW_HIDE_RENDERER");
		}
		else {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_3D_view.png"),
					ResImg3D.loadIcon("i_3D_view_s.png"),
					ResImg3D.loadIcon("i_3D_view_h.png"),
					ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton, "ResImg3D."+"L_SHOW_HIDE_RENDERER");
		}

		button.setSelected(true);

		// The button is created either way, so m_ShowRendButton is set after this method even when
		// it is not shown.
		if ( m_RendereringEnabled ) {
			buttonList.add(button);
		}

		m_ShowRendButton= (JToggleButton)button;

		//USER SETTINGS DIALOG BUTTON

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onUserSettingsDialog(e);
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg.loadIcon("i_user_settings.png"),
				ResImg.loadIcon("i_user_settings_s.png"),
				ResImg.loadIcon("i_user_settings_h.png"),
				ResImg.L_DEFAULT_SETTINGS, true, "ResImg."+"L_DEFAULT_SETTINGS");
		buttonList.add(button);

		m_UserSettingsDlgButton= (JToggleButton)button;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(
				ResImg3D.L_ADJUST,
				buttonList, -6,
				maintoolbar, subtoolbar,
				true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		// A String header precedes the buttons, so users of the popup list must handle both String
		// and button entries; repeated calls append duplicates.
		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST)); /* header */
		m_PopupButtonList.addAll(buttonList);
		return buttonPanel;

	}

    /**
     * Holds Objects so that a caption String can sit ahead of the panorama editor's buttons in one
     * list.
     */
	/**
	 * Mixes String headers with buttons, hence Object elements.
	 */
	protected LinkedList<Object> m_PopupButtonList = new LinkedList<Object>();
	/**
	 * Receives the same annotation buttons as the returned list, typed as Object.
	 */
	protected LinkedList<Object> m_PopupAnnotationButtonList = new LinkedList<Object>();
	GuideCreation m_Guide;

	/**
	 * Returns the live list, not a copy, so callers see later additions and can change it.
	 */
	public LinkedList getPopupButtonList() {
		return m_PopupButtonList;
	}

	public LinkedList getPopupAnnotationButtonList() {
		return m_PopupAnnotationButtonList;
	}

	/**
	 * Each call makes new buttons, overwrites the button fields, and appends to m_ExclusiveButtons
	 * and m_PopupAnnotationButtonList. Calling it twice leaves the old buttons in both lists.
	 */
	protected LinkedList<AbstractButton> createAnnotationButtons() {
		Action action = null;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();

				// Mirrors the source's selection onto the field. The field and the source are the
				// same button here, so this only keeps them in step.
				m_ButtonMeasureLength.setSelected(b.isSelected());
				// Resets the icons on every click, so the button keeps the look of the mode last
				// picked from the popup: mode 2 with plain icons, or mode 3 with polyline icons.
				if (!m_PolyMeasurement) {
					m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
					m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
					onMeasureMode(b.isSelected(), 2);

				} else {
					m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
					m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
					onMeasureMode(b.isSelected(), 3);
				}
				
				unselectOtherExclusiveButtons(m_ButtonMeasureLength);
			}
		};
		m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(action,ResImg.loadIcon("i_length_32.png"),
				ResImg.loadIcon("i_length_32_s.png"),ResImg.loadIcon("i_length_32_h.png"),ResImg3D.TIP_MEASURE_LENGTH,
				toggleButton,"ResImg3D.TIP_MEASURE_LENGTH");
		buttonList.add(m_ButtonMeasureLength);
		m_ExclusiveButtons.add(m_ButtonMeasureLength);

		//Popup for length measurement
		MouseListener ml1 = new MouseAdapter() {
			// Holds the press timestamp from the event's getWhen, so the release can measure how
			// long the button was held.
			long down;
			
			public void mousePressed(MouseEvent me) {				
				down = me.getWhen();				
			}
			public void mouseReleased(MouseEvent me) {						
				// Opens the menu after a hold longer than 500 ms, or on a release past 25 px on
				// both axes. For example, a quick click at (30, 30) opens it, and a quick click at
				// (10, 30) does not.
				if (me.getWhen() - down > 500 || ((me.getX() > 25) && (me.getY() > 25))) {
					JPopupMenu pop = new JPopupMenu();
					
					JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_lc.png")));
					it1.addActionListener(new ActionListener() {						
						public void actionPerformed(ActionEvent ae) {
							// Defers the switch to a later event-queue turn, after the menu item's
							// own action handling finishes.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_ButtonMeasureLength.setSelected(true);	
									m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_length_32.png"));
									m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
									m_PolyMeasurement = false;
									onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
									unselectOtherExclusiveButtons(m_ButtonMeasureLength);
									m_Img3DModule.closePopup();
								}
							});
							
						}	
					});
					
					JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
					it2.addActionListener(new ActionListener() {						
						public void actionPerformed(ActionEvent ae) {								
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_ButtonMeasureLength.setSelected(true);
									m_ButtonMeasureLength.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
									m_ButtonMeasureLength.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
									m_PolyMeasurement = true;									
									onMeasureMode(m_ButtonMeasureLength.isSelected(), 3);
									unselectOtherExclusiveButtons(m_ButtonMeasureLength);
									m_Img3DModule.closePopup();
								}
							});							
						}	
					});
					
					pop.add(it1);
					pop.add(it2);
					
					// Shows the popup at (25, 25) on the pressed component, which lines it up with
					// that corner threshold.
					pop.show((Component)me.getSource(), 25, 25);							
				}				
			}
		};
		
		// The listener is not added to the button here. It is only stored under this client
		// property.
		m_ButtonMeasureLength.putClientProperty("Romexis.cornerMenu", ml1);
		m_ButtonMeasureLength.putClientProperty("Romexis.Dont.Close.Popup", java.lang.Boolean.TRUE);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				// Angle, text, arrow, rectangle and ellipse each pass a fixed mode code (1, 4, 5,
				// 6, 7) and have no popup.
				onMeasureMode(b.isSelected(), 1);
				unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
			}
		};
		m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(action, ResImg.loadIcon("i_angle_32.png"),
				ResImg.loadIcon("i_angle_32_s.png"), ResImg.loadIcon("i_angle_32_h.png"),
				ResImg3D.TIP_MEASURE_ANGLE, toggleButton,
				"ResImg3D.TIP_MEASURE_ANGLE");
		buttonList.add(m_ButtonMeasureAngle);
		m_ExclusiveButtons.add(m_ButtonMeasureAngle);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 4);
				unselectOtherExclusiveButtons(m_DrawTextButton);
			}
		};
		// Uses createTbButton, whose argument order differs: the hover icon comes before the
		// selected icon, and the tooltip key comes before the toggle flag.
		m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(action,
				ResImg.loadIcon("i_draw_text.png"),
				ResImg.loadIcon("i_draw_text_h.png"),
				ResImg.loadIcon("i_draw_text_s.png"),
				ResImg.TIP_DRAW_TEXT, "ResImg.TIP_DRAW_TEXT",toggleButton);
		buttonList.add(m_DrawTextButton);
		m_ExclusiveButtons.add(m_DrawTextButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 5);
				unselectOtherExclusiveButtons(m_DrawArrowButton);
			}
		};
		m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_arrow_text.png"),
				ResImg3D.loadIcon("i_arrow_text_s.png"),
				ResImg3D.loadIcon("i_arrow_text_h.png"),
				ResImg.TIP_DRAW_ARROW, toggleButton,
				"ResImg.TIP_DRAW_ARROW");
		buttonList.add(m_DrawArrowButton);
		m_ExclusiveButtons.add(m_DrawArrowButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				
				onMeasureMode(b.isSelected(), 6);
				unselectOtherExclusiveButtons(m_DrawRectButton);
			}
		};
		m_DrawRectButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg.loadIcon("i_draw_rectangle.png"),
				ResImg.loadIcon("i_draw_rectangle_s.png"),
				ResImg.loadIcon("i_draw_rectangle_h.png"),
				ResImg.TIP_DRAW_RECT, toggleButton,
				"ResImg.TIP_DRAW_RECT");
		buttonList.add(m_DrawRectButton);
		m_ExclusiveButtons.add(m_DrawRectButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();				
				onMeasureMode(b.isSelected(), 7);
				unselectOtherExclusiveButtons(m_DrawEllipseButton);
			}
		};
		m_DrawEllipseButton = (JToggleButton) ButtonFactory.createButton(
				action, ResImg.loadIcon("i_draw_ellipse.png"),
				ResImg.loadIcon("i_draw_ellipse_s.png"),
				ResImg.loadIcon("i_draw_ellipse_h.png"),
				ResImg.TIP_DRAW_ELLIPSE, toggleButton,
				"ResImg.TIP_DRAW_ELLIPSE");
		buttonList.add(m_DrawEllipseButton);
		m_ExclusiveButtons.add(m_DrawEllipseButton);

		m_PopupAnnotationButtonList.addAll(buttonList);
		

		return buttonList;
	}
	protected JPanel createThicknessComboPanel() {
		m_ComboResample = new JComboBox<String>();		
		// Runs before m_ResamplingAction exists, so the listener removal and re-adding inside are
		// done with a null action.
		setResamplingValues(2, true);
		m_ComboResample.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Clears the initial selection of item 2. The listener is not attached yet, so no
		// thickness is sent.
		m_ComboResample.setSelectedIndex(-1);
		m_ComboResample.setEditable(false);
		JPanel rsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		rsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		rsPanel.setOpaque(false);

		m_ResamplingAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				UsageTrackingTools.registerEventWithDetails("Thickness value change", m_ComboResample.getSelectedItem().toString());
				
				int index = m_ComboResample.getSelectedIndex();

				// the last, empty item selects no thickness
				if (index != m_ComboResample.getItemCount() - 1) {
					// Converts the zero-based row into a voxel count. For example, row 2 ("0.480
					// mm" at the default pixel size) sends 3 to both controllers.
					m_ImageController.setThicknessInVoxels(index + 1);
					// The action controller stores the thickness per UI key, while the image
					// controller takes it directly.
					m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
				}
			}
		};
		m_ComboResample.addActionListener(m_ResamplingAction);


		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		m_ComboResample.setOpaque(false);
		PanelFactory.setDockedLookAndFeel(m_ComboResample);

		JLabel label = new JLabel(ResImg3D.L_THICKNESS);
		// Caps the label at its preferred width so the box layout gives the spare width to the
		// combo.
		label.setMaximumSize(label.getPreferredSize());
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setForeground(LAFConstants.GREY0);
		label.setFont(RomexisLookAndFeel.getMediumFont());
		label.setOpaque(false);

		wrapper.add(m_ComboResample);
		rsPanel.add(label);
		rsPanel.add(Box.createHorizontalStrut(4));
		rsPanel.add(wrapper);
		
		// Fixes the panel at its current preferred size. Later changes to label or item widths
		// will not resize it.
		LayoutTools.setComponentSize(rsPanel, rsPanel.getPreferredSize().width,	rsPanel.getPreferredSize().height);
		return rsPanel;
	}
	/**
	 * Rebuilds the list when asked to, or when index is past the end, then selects index, or item
	 * 2 if index is negative. An index that is still past the end leaves the selection as it is.
	 */
	protected void setResamplingValues(int index, boolean updateItems) {
		try {
			// JComboBox fires action events on removeAllItems, addItem and setSelectedIndex.
			// Detaching the action first keeps these programmatic changes from sending thickness
			// values or usage events.
			m_ComboResample.removeActionListener(m_ResamplingAction);
	
			if (updateItems || index >= m_ComboResample.getItemCount()) {
	
				m_ComboResample.removeAllItems();
				double depth = 0;
				int n = 1;
				// With the default 0.16 mm the loop adds 0.160 through 5.120 mm, which is 32
				// items. It stops after the first depth at or above 5, and the n > 40 cap limits
				// the list to 40 items for very small pixel sizes.
				while (depth < 5) {
				   depth = m_PixelSize*n;
	
					m_ComboResample.addItem(String.format("%.3f mm ", depth));
					n++;
	
					if (n > 40)
						break;
				}
				// The trailing empty item is the one the action ignores. With the default pixel
				// size it sits at index 32 of 33.
				m_ComboResample.addItem("");
			}
	
			if (index < 0)
				m_ComboResample.setSelectedIndex(2);
			else {
				if (index < m_ComboResample.getItemCount())
					m_ComboResample.setSelectedIndex(index);
			}
	
			// Makes the popup tall enough to show every item without scrolling.
			m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
			m_ComboResample.addActionListener(m_ResamplingAction);
		} catch(Exception e) {
			try {
				throw new Exception();
			} catch (Exception ex) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}

	/**
	 * Builds a fresh set of annotation buttons on every call through createAnnotationButtons, so
	 * it shares that method's effect on the exclusive and popup lists.
	 */
	protected JPanel createAnnotationToolPanel(int maintoolbar, int subtoolbar) {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);
		
		annoPanel.setBackground(LAFConstants.grey7);
		
		annoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		LinkedList<AbstractButton> buttonList = createAnnotationButtons();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -6, maintoolbar, subtoolbar, true,false);
		buttonPanel.add(tbg0);
		
		buttonPanel.setBackground(LAFConstants.grey7);
		buttonPanel.setOpaque(false);
		
		annoPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		return annoPanel;
	}	
	/**
	 * Wraps buttons made by the caller in a toolbar titled with the TMJ label. Unlike the
	 * annotation panel, it makes no buttons and records nothing in the shared lists.
	 */
	protected JPanel createTMJPanel(LinkedList<AbstractButton> buttonList,  int maintoolbar, int subtoolbar) {
		JPanel TMJPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		TMJPanel.setOpaque(false);
		TMJPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		TMJPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_TMJ, buttonList, -6, maintoolbar, subtoolbar, true,false);
		buttonPanel.add(tbg0);
		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buttonPanel.setOpaque(false);
		
		TMJPanel.add(buttonPanel);	
		
		return TMJPanel;
	}	
	/**
	 * Needs m_PanelFiFo, m_ControlPanel, m_ImageController and the always-used groups set
	 * beforehand. fifoIndex is the slot the label's clicks open and close in the FIFO.
	 */
	protected void addObjectBrowserGroup(final int fifoIndex) {

		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.add(m_ViewObjBGrp.getBasePanel());
		groupsPanel.add(m_AnnotationObjBGrp.getBasePanel());
		groupsPanel.add(m_NerveObjGrp.getBasePanel());
		groupsPanel.add(m_ImplantObjGrp.getBasePanel());
		groupsPanel.add(m_FixationPinsObjGrp.getBasePanel());
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);	
				
		if (m_RendererPanel != null) {
			groupsPanel.add(m_segmentedObjectsGroup.getBasePanel());
			groupsPanel.add(m_SurfaceOverlayObjGrp.getBasePanel());
			groupsPanel.add(m_GuideObjGrp.getBasePanel());
			groupsPanel.add(m_UpperAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_LowerAutoSegmentedToothObjectBrowserGroup.getBasePanel());
			groupsPanel.add(m_SegmentedToothObjGrp.getBasePanel());
		}
		// A second check on the same condition. It places the surface-model group after the tooth
		// groups.
		if (m_RendererPanel != null) {
			groupsPanel.add(m_ProfaceObjGrp.getBasePanel());
		}

		m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ObjectBrowserPanel.add(groupsPanel);
		m_ObjectBrowserPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ObjectBrowserPanel.setAlignmentX(CENTER_ALIGNMENT);

		m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
		m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// Toggles on press, based on the panel's current visibility. Opening is refused
				// while no image is available, but closing is always allowed.
				if (m_ObjectBrowserPanel.isVisible())
					m_PanelFiFo.close(fifoIndex);
				else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(fifoIndex);
            
					}
				}
			}
		});

		// Registers the panel and its label with the FIFO before hiding the panel, so the browser
		// starts collapsed.
		m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
		m_ObjectBrowserPanel.setVisible(false);

		// Adds the label above the panel in the control panel, so the header stays visible when
		// the browser is collapsed.
		m_ControlPanel.add(m_ObjectBrowserLabelPanel);
		m_ControlPanel.add(m_ObjectBrowserPanel);
	}
	/**
	 * Only stores the flag. Nothing in this class reads it.
	 */
	public void setObjectBrowserKeysEnabled(boolean enabled) {
		m_ObjectBrowserKeysEnabled = enabled;
	}
	/**
	 * Does nothing here and can be overridden by subclasses.
	 */
	public  void pressedFB() {}

    protected JPanel createPanoramicPanel(int maintoolbar,int subtoolbar) {
        // The editor gets "PP" when the UI key counts as panoramic, otherwise "CP". It is
        // registered under the same key so that mode changes for this view reach it.
        m_PanoramaEditor = new PanoramaEditor(this, m_Controller, Constant3D.keyOfPanoramic(getUIKey()) ? "PP" : "CP", false);
        m_Controller.addModeChangeListener(getUIKey(), m_PanoramaEditor);
        LinkedList<AbstractButton> panButtons = m_PanoramaEditor.getButtonList();

        // The caption depends on the medical flag and is added before the editor buttons. The
        // render button is appended later, so it never appears in this list.
        m_PopupButtonList.add(new String(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF
                                                                                                      : ResImg3D.L_PANORAMIC));
        m_PopupButtonList.addAll(panButtons);    
        JPanel panPanel = PanelFactory.createEmptyPanel(1);

        m_RenderModePopup = new JPopupMenu();
		DefaultSingleSelectionModel ssm = new DefaultSingleSelectionModel();
        m_RenderModePopup.setSelectionModel(ssm);
    
    	// Each menu item's action command holds its own index as text, so the listener parses it
    	// back to tell onRendPopupAction which mode was chosen.
    	ActionListener m_MenuListener = new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				JMenuItem menuItem = (JMenuItem)e.getSource();
				int index = Integer.valueOf(menuItem.getActionCommand());
				onRendPopupAction(index);
			}
		};

		Vector<ImageIcon> renderModeIcons = RenderMode.getIcons(); 
        String[] names = RenderMode.getStrings();
        
        // Loops over the icons, so names must have at least as many entries as there are icons.
        for (int i = 0; i < renderModeIcons.size(); i++) {
        	ImageIcon icon = renderModeIcons.get(i) ;
        	
            // draw each icon scaled down into a padded image
	        BufferedImage bi = new BufferedImage(42, 42, BufferedImage.TYPE_INT_ARGB_PRE);      
	        Graphics2D g2d = bi.createGraphics();
	        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)); 
	        // Drawing 30x30 at offset 6 in a 42x42 image leaves a transparent 6-pixel margin on
	        // every side (6 + 30 + 6 = 42).
	        g2d.drawImage(icon.getImage(), 6, 6, 30, 30, null); 
	        g2d.dispose();
	        ImageIcon scaledIcon = new ImageIcon(bi); 

			JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i],scaledIcon);
			item.setActionCommand(String.valueOf(i));
			item.addActionListener(m_MenuListener);
			m_RenderModePopup.add(item);

            // The first render mode starts out checked.
            if(i == 0)
                item.setSelected(true);
        }

		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Component button = (Component) e.getSource();
				// Opens the popup directly below whichever button fired the action.
				m_RenderModePopup.show(button, 0, button.getHeight());
			}
		};

		JButton rendButton = (JButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_view2.png"),
		                                                                  ResImg3D.loadIcon("i_3D_view2_s.png"),
		                                                                  ResImg3D.loadIcon("i_3D_view2_h.png"), 
		                                                                  ResImg3D.L_REND_MODE, false, "ResImg3D.L_REND_MODE");
		
		// This appends to the list returned by the editor, after m_PopupButtonList has already
		// copied its contents.
		panButtons.add(rendButton);

		// render mode button first, followed by the panorama buttons
        int[] button_ids = new int[panButtons.size()];
        // Slot 0 points at the render button (last index) and the other slots shift the editor
        // buttons by one. For example, with three editor buttons the list size is 4 and the result
        // is [3, 0, 1, 2].
        for (int i = 1; i < button_ids.length; i++)
			button_ids[i] = i - 1;
		button_ids[0] = panButtons.size() - 1;
        
        // The button order comes from button_ids. The main and sub toolbar IDs are passed through
        // from the caller unchanged.
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_PANORAMIC, panButtons, button_ids, -6,maintoolbar,subtoolbar, true, false);

        panPanel.add(tbg0);
        panPanel.setOpaque(false);
        panPanel.setAlignmentX(0.5f);
        panPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        panPanel.setAlignmentX(0.5f);
      
        return panPanel;
    }
	protected abstract int getRenderingToolbarSubID();

	/**
	 * Creates the buttons in a fixed order, and that order becomes the toolbar order; any
	 * caller-supplied buttons are appended last. A null or empty additionalButtonList is skipped
	 * by CollectionUtils.isEmpty. The built toolbar is returned wrapped in an empty, non-opaque
	 * panel. Calling it again replaces every button field and drawListener_.
	 */
	protected JPanel createRendButtonPanel(List<AbstractButton> additionalButtonList) {
		
		Action action = null;
		// Passed as the last argument to createTbButton; the casts to JToggleButton below depend
		// on the factory returning toggle buttons when it is true.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		
		// The histogram, pseudo and X-ray overlay buttons exist only when a renderer panel is
		// present. The pseudo button is stored in m_PseudoButton but is not added to buttonList
		// here.
		if (m_RendererPanel!=null){
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onRendHistogramDialog();
				}
			};
			AbstractButton button = ButtonFactory.createTbButton(action,
                    ResImg.loadIcon("i_measure_histogram.png"), null,
                    ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.L_ADJUST_LEVELS, "ResImg.L_ADJUST_LEVELS",
                    true);
		    button.setSelected(false);
		    m_RendHistogramDlgButton = (JToggleButton)button;
		    buttonList.add(button);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onShowPseudo(((AbstractButton)e.getSource()).isSelected());
				}
			};

			button = ButtonFactory.createTbButton(action,
                    ResImg3D.loadIcon("i_show_pseudo.png"), null,
                    ResImg3D.loadIcon("i_show_pseudo_s.png"), ResImg3D.L_SHOW_PSEUDO, "ResImg3D.L_SHOW_PSEUDO",
                    toggleButton);
			// Starts in the renderer's current pseudo state so the button and the view agree.
			button.setSelected(m_RendererPanel.getShowPseudo());
			m_PseudoButton = (JToggleButton)button;

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					boolean selected = ((AbstractButton)e.getSource()).isSelected();
					// Keeps at least one overlay visible: turning X-ray off while annotations are
					// off clicks the annotation button, which runs its own action and shows
					// annotations.
					if (!selected && !m_RendAnnoOverlayButton.isSelected())
						m_RendAnnoOverlayButton.doClick();
					m_RendererPanel.showXRayOverlay(selected);
				}
			};
			
			m_RendXRayOverlayButton = (JToggleButton)ButtonFactory.createTbButton(action, 
                    ResImg3D.loadIcon("i_3D_view.png"), null,
                    ResImg3D.loadIcon("i_3D_view_s.png"),
                    ResImg3D.L_SHOW_HIDE_RENDERER, "ResImg3D.L_SHOW_HIDE_RENDERER",
                    toggleButton);
			// Starts selected whatever the renderer's state is, so the first click hides the X-ray
			// overlay.
			m_RendXRayOverlayButton.setSelected(true);
			// Under the "CEPHU" key the button is still created and stored, because the annotation
			// and anatomic handlers click it, but it is left off the toolbar.
			if(!getUIKey().equals("CEPHU"))
				buttonList.add(m_RendXRayOverlayButton);
		}
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				// When checkRendRotationState() returns true the toggle is undone and the renderer
				// is left unchanged. The same pattern guards the plane buttons.
				if (!checkRendRotationState()) {
					m_RendererPanel.showAnnotationOverlay(button.isSelected());
					// This mirrors the X-ray rule: hiding annotations while X-ray is off clicks
					// X-ray back on.
					if (!button.isSelected()) {
						if (!m_RendXRayOverlayButton.isSelected())
							m_RendXRayOverlayButton.doClick();
					}
				} else {
					button.setSelected(false);
				}
			}
		};

		AbstractButton button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_show_orient_lines.png"), null,
                ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.TIP_SHOW_ANNOS,
                "ResImg3D.TIP_SHOW_ANNOS", true);
		// Null-safe initial state: with no renderer panel, the button starts deselected.
		button.setSelected(m_RendererPanel!= null && m_RendererPanel.getShowAnnotationOverlays());
		m_RendAnnoOverlayButton = (JToggleButton)button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendAnnoOverlayButton);

		// Shared by the X, Y and Z plane buttons: recompute plane visibility from the button
		// states, then refresh the renderer.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_plane_x.png"), null,
                ResImg3D.loadIcon("i_plane_x_s.png"),
                ResImg3D.L_SHOW_SAGITTAL, "ResImg3D.L_SHOW_SAGITTAL",
                toggleButton);
		m_ButtonXPlane = (JToggleButton)button;
		m_ButtonXPlane.setSelected(false);
		// The "S" and "CEPHU" keys hide the single-plane buttons; the all-planes button is hidden
		// only under "S".
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonXPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_plane_y.png"), null,
                ResImg3D.loadIcon("i_plane_y_s.png"), ResImg3D.L_SHOW_CORONAL,
                "ResImg3D.L_SHOW_CORONAL", toggleButton);
		m_ButtonYPlane = (JToggleButton)button;
		m_ButtonYPlane.setSelected(false);
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonYPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_plane_z.png"), null,
                ResImg3D.loadIcon("i_plane_z_s.png"), ResImg3D.L_SHOW_AXIAL,
                "ResImg3D.L_SHOW_AXIAL", toggleButton);
		m_ButtonZPlane = (JToggleButton)button;
		m_ButtonZPlane.setSelected(false);
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonZPlane);


		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					// setSelected does not fire the plane buttons' own actions, so visibility is
					// recomputed and the renderer updated only once, below.
					m_ButtonXPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonYPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonZPlane.setSelected(m_ButtonXYZPlane.isSelected());
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					m_ButtonXYZPlane.setSelected(false);
				}
			}
		};
		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_plane_xyz.png"), null,
                ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_SHOW_ALL_PLANES,
                "ResImg3D.L_SHOW_ALL_PLANES", toggleButton);
		m_ButtonXYZPlane = (JToggleButton)button;
		m_ButtonXYZPlane.setSelected(false);
		if(!getUIKey().equals("S"))
			buttonList.add(m_ButtonXYZPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowVBox(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_show_vbox.png"), null,
                ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.L_SHOW_VBOX,
                "ResImg3D.L_SHOW_VBOX", toggleButton);
		button.setSelected(m_RendererPanel!= null  && m_RendererPanel.getShowVBox());
		m_ShowVBoxButton = (JToggleButton)button;
		
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_ShowVBoxButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowPerspective(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_show_perspective.png"), null,
                ResImg3D.loadIcon("i_show_perspective_s.png"), ResImg3D.L_SHOW_PERSPECTIVE,
                "ResImg3D.L_SHOW_PERSPECTIVE", toggleButton);
		button.setSelected(m_RendererPanel!= null  && m_RendererPanel.getShowPerspective());
		m_PerspectiveButton = (JToggleButton)button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_PerspectiveButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Works on soft-tissue overlay 0. If there is none, the click changes nothing in
				// the renderer, but the button keeps its new selected state.
				Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
				if (overlay != null) {
					int softTissueVisible = 0;
					if(((AbstractButton)e.getSource()).isSelected())
						softTissueVisible = 1;
					// The enabled flag is an int: 1 when the button is selected, 0 when it is not.
					overlay.setEnabled(softTissueVisible);
					updateRendButtonStates();
					if (m_RendererPanel != null)
						m_RendererPanel.updateSoftTissueOverlay(overlay, true);
				}
			}
		};
		
		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_soft_tissue.png"), null,
                ResImg3D.loadIcon("i_soft_tissue_s.png"), ResImg3D.TIP_SHOW_SOFT_TISSUE,
                "ResImg3D.TIP_SHOW_SOFT_TISSUE", toggleButton);
		button.setSelected(false);
		m_RendSoftTissueButton = (JToggleButton) button;

		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendSoftTissueButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
				if (overlay != null) {
					if (((AbstractButton)e.getSource()).isSelected()) {
						// Selecting sets type 3 and forces the overlay enabled. Deselecting only
						// sets type 0 and leaves the enabled flag as the soft-tissue button last
						// set it.
						overlay.setType(3);
						overlay.setEnabled(1);
					} else {
						overlay.setType(0);
					}
					updateRendButtonStates();
					if (m_RendererPanel != null)
						m_RendererPanel.updateSoftTissueOverlay(overlay, true);
				}
			}
		};
		
		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_soft_tissue_outline.png"), null,
                ResImg3D.loadIcon("i_soft_tissue_outline_s.png"),
                ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE,
                "ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE",
                toggleButton);
		button.setSelected(false);
		m_RendOutlineButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendOutlineButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The dialog reports the chosen colour back through this panel's IColorReceiver
				// methods. The button is then deselected, so it acts as a momentary button rather
				// than a toggle.
				ColorChooserDlg colorDlg = new ColorChooserDlg(m_DialogOwner, AbstractUI.this, m_RendColorButton);
				colorDlg.setVisible(true);
				((AbstractButton)e.getSource()).setSelected(false);
			}
		};
		
		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_choose_color.png"), null,
                ResImg3D.loadIcon("i_choose_color_s.png"),
                ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR, "ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR",
                toggleButton);
		button.setSelected(false);
		button.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_RendColorButton = (JToggleButton) button;
		
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendColorButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.setSmoothing(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_render_smooth.png"), null,
                ResImg3D.loadIcon("i_render_smooth_s.png"), ResImg3D.TIP_SMOOTHING,
                "ResImg3D.TIP_SMOOTHING", toggleButton);

		button.setSelected(m_RendererPanel.getSmoothing());
		m_SmoothingButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_SmoothingButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// setSelected fires no action, so every listener of the soft-tissue button is
				// invoked by hand with that button as the source. Its handler then reads
				// isSelected() as false and disables overlay 0 before distance blur is applied.
				m_RendSoftTissueButton.setSelected(false);
				for (ActionListener act : m_RendSoftTissueButton.getActionListeners()) {
					act.actionPerformed(new ActionEvent(m_RendSoftTissueButton, 0, null));
				}
				m_RendererPanel.setDistanceBlur(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_distance_blur.png"), null,
                ResImg3D.loadIcon("i_distance_blur_s.png"), ResImg3D.TIP_ENHANCED_DEPTH,
                "ResImg3D.TIP_ENHANCED_DEPTH", toggleButton);
		button.setSelected(m_RendererPanel.getDistanceBlur());
		m_DistanceBlurButton = (JToggleButton) button;
		buttonList.add(m_DistanceBlurButton);
		
		
		// A fresh draw listener replaces any earlier one each time the panel is built.
		drawListener_ = new DummyDrawListener();


		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean issel = ((AbstractButton)e.getSource()).isSelected();
				// The button state is passed through with a second argument of -1.
				setRendPanelPaintingMode(issel, -1);
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_roi_erase_32.png"), null,
                ResImg3D.loadIcon("i_roi_erase_32_s.png"), ResImg3D.L_CLEAN_RENDERING,
                "ResImg3D.L_CLEAN_RENDERING", toggleButton);

		button.setSelected(m_RendererPanel.getDistanceBlur());
		m_CleanModeButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_CleanModeButton);
		
		// Anatomic color mode: saves and restores transparency and rendering quality around the toggle
		action = new AbstractAction() {
			
			// Rendering state saved when anatomic mode is switched on and written back when it is
			// switched off.
			int old_transparency;
			int old_rendqual;
			// X-ray overlay state seen on the previous call, used to restore that overlay when
			// anatomic mode is switched off.
			boolean rendXRayOverlayWasSelected = false;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				final AbstractButton source = (AbstractButton)e.getSource();
				if (source.isSelected()) {
					old_transparency = m_VolumeTransparencySlider.getValue();
					
					// Saved before being overwritten so the deselect branch can put it back.
					old_rendqual = m_RendererPanel.m_RayTracingPanel.m_RendQual;
					m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
					
					m_RendererPanel.getCubeRenderer().m_CalcDepthComponent = true;

					m_VolumeTransparencySlider.setValue(100);
				} else {
					m_VolumeTransparencySlider.setValue(old_transparency);

					m_RendererPanel.m_RayTracingPanel.m_RendQual = old_rendqual;

					m_RendererPanel.getCubeRenderer().m_CalcDepthComponent = false;

				}
				// Colours the models for the current button state, and its boolean result decides
				// whether the toggle stands (see below).
				final boolean ret = AnatomicModelLook.colorModels(m_RendererPanel, 
						m_Controller.getImplantPlanModel(), 
						m_ImageController, 
						m_RendererPanel.getCubeRenderer(),
						source.isSelected());
				// Read before any doClick, so it reflects the state the user left. For example,
				// switching on with X-ray shown clicks X-ray off and records true. Switching off
				// later finds X-ray off with the recorded value true, clicks it back on, and
				// records false.
				final boolean rendXRayOverlaySelected = m_RendXRayOverlayButton.isSelected();
				if(source.isSelected() && rendXRayOverlaySelected){
					m_RendXRayOverlayButton.doClick();
				}
				else if(!source.isSelected() && rendXRayOverlayWasSelected && !rendXRayOverlaySelected){
					m_RendXRayOverlayButton.doClick();
				}
				rendXRayOverlayWasSelected = rendXRayOverlaySelected;
				// If colouring fails while switching on, a click is queued for after this handler
				// returns. It runs this action again on the deselect path, restoring transparency,
				// quality and the X-ray overlay.
				if (!ret && source.isSelected())
					SwingUtilities.invokeLater(()->source.doClick());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_toggle_3Dcolor.png"), null,
                ResImg3D.loadIcon("i_toggle_3Dcolor_S.png"), ResImg3D.L_TOGGLE_3DCOLOR,
                "ResImg3D.I_TOGGLE_3DCOLOR", true);
		m_AnatomicModeButton = (JToggleButton)button;
		// In viewer mode the button exists, so other code can reach it through
		// m_AnatomicModeButton, but it is not shown.
		if(!m_IsViewer)
			buttonList.add(button);
		
		if (!CollectionUtils.isEmpty(additionalButtonList)) {
			buttonList.addAll(additionalButtonList);
		}
	
		// The button list, the section title and the sub-ID from getRenderingToolbarSubID() go to
		// the shared toolbar factory, which builds the toolbar panel.
		JPanel p = RomexisToolBar.createToolBarPanel(ResImg3D.L_3D_RENDERING, buttonList,
                -6, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
                getRenderingToolbarSubID(), true, false);

		buttonPanel.add(p);

		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// A non-opaque JPanel does not paint its background, so the dark colour set above is not
		// filled and the parent shows through.
		buttonPanel.setOpaque(false);
		return buttonPanel;
	}
	/**
	 * @param on
	 * @param isCancel 
	 * @return always false here
	 */
	public boolean archMode(boolean on, boolean isCancel) {
		// Arch mode is not supported at this level: the method always returns false and ignores
		// both arguments.
		return false;
	}
	/**
	 * Forwards straight to the renderer panel, which must already be set.
	 */
	protected void enableRestoreR(boolean enable){
		m_RendererPanel.enableRestoreButton(enable);
	}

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

	/**
	 * Creates collapsible panel that encloses buttons for switching on/off
	 * cephalometric view settings (cephalometric planes, cephalometric points,
	 * etc.). Includes the
	 * {@link CephObjectBrowsers#createCephPointObjectBrowser(int)} object browser.
	 * 
	 * @return {@link JPanel} containing the cephalometric tools
	 */
	protected JPanel createCephalometricToolsPanel() {
		// Built first so that m_CephMeasPanel exists before it is hidden and appended below the
		// buttons.
		m_CephMeasPanel = createCephPanel();
		JPanel toolsPanel = PanelFactory.createEmptyPanel(1);

		toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel buttonPanel = createCephalometricToolsButtonPanel();
		buttonPanel.setOpaque(false);
		m_CephMeasPanel.setVisible(false);
		m_CephAnalysisSelectionPanel = createCephAnalysisSelectionCombo();
		// Inserting the combo at index 0 and the strut at index 1 keeps the order fixed: combo,
		// gap, button bar, then the measurement panel appended after them.
		toolsPanel.add(m_CephAnalysisSelectionPanel, 0);
		toolsPanel.add(Box.createVerticalStrut(4), 1);
		toolsPanel.add(buttonPanel);
		toolsPanel.add(m_CephMeasPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The caller receives this strut wrapper, not toolsPanel itself.
		toolsPanel = UITools.wrapInStrutPanel(toolsPanel);
		return toolsPanel;
	}
	/**
	 * Creates the panel that contains the object browser showing if all
	 * cephalometric points have been added to the current image or if some
	 * points are missing.
	 * 
	 * @return the panel with the image info and the object browser
	 */
	private JPanel createCephPanel() {
		// The browser is always created, but it only reaches the layout when a renderer panel
		// exists.
		ObjectBrowserGroupGeneric objGroup = cephObjectBrowsers_.createCephPointObjectBrowser(m_ControlElementWidth);
		JPanel imagePanel = cephObjectBrowsers_.createImageInfoPanel();
		JPanel groupsPanel = PanelFactory.createEmptyPanel(1);

		groupsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		groupsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);


		// Without a renderer panel the groups panel stays empty, and only the image info panel is
		// shown.
		if (m_RendererPanel != null)
			groupsPanel.add(objGroup.getBasePanel());

		JPanel panel = PanelFactory.createEmptyPanel(1);

		panel.add(Box.createVerticalStrut(2));
		panel.add(imagePanel);

		panel.add(groupsPanel);

		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		return panel;
	}
	/**
	 * Creates panel for the Cephalometric tool panel.
	 * <p>
	 * This panel contains a button bar with some buttons for configuring the
	 * cephalometric view.
	 * 
	 * @return a {@link JPanel} containing the button bar
	 */
	protected JPanel createCephalometricToolsButtonPanel() {

		// create control button panel
		Action action = null;
		// Set back to true before each button, so the export button, which has no assignment of
		// its own, is also created as a toggle button.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);

		// SET ADD CEPH POINT MODE
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();

				// ask for selections if accuracy test mode selected
				if (cephContainer_.isAccuracyMode_ && b.isSelected()) {
					cephContainer_.downloadCephPointsForAccuracyTestMode();
					moveAnatomicLandmarksToCorrectSegment();
				}

				// The field is passed rather than the event source, so the mode always follows
				// this button's selected state.
				setAddCephPointMode(m_AddCephPointButton);
			}
		};
		m_AddCephPointButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_measurements_point.png"),
				ResImg3D.loadIcon("i_measurements_point_s.png"), null,
				ResImg3D.TIP_ADD_CEPH_POINT, toggleButton,
				"ResImg3D.TIP_ADD_CEPH_POINT");
		// The add-point, orientation and analysis buttons start unselected. The plane, point,
		// measurement and orientation-plane buttons copy their current state from the container or
		// the controller.
		m_AddCephPointButton.setSelected(false);
		buttonList.add(m_AddCephPointButton);

		// SET ORIENTATION
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				// Only selecting the button starts the dialog. The worker thread deselects the
				// button again once the dialog's setVisible call returns.
				if (b.isSelected())
					launchHeadOrientationDialog();
			}
		};
		m_SetOrientationButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_orientation_dialog_32.png"),
				ResImg3D.loadIcon("i_orientation_dialog_32_s.png"), null,
				ResImg3D.TIP_SET_ORIENTATION, toggleButton,
				"ResImg3D.TIP_SET_ORIENTATION");
		m_SetOrientationButton.setSelected(false);
		buttonList.add(m_SetOrientationButton);

		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				// Selecting the button refreshes the dialog through updateAnalysisDialog.
				// Deselecting it hides the dialog and keeps the button unselected.
				if (b.isSelected()) {
					updateAnalysisDialog();
				} else {
					analysisDialog_.setVisible(false);
					m_ShowAnalysisButton.setSelected(false);
				}
			}
		};
		m_ShowAnalysisButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_table.png"),
				ResImg3D.loadIcon("i_table_s.png"), null,
				ResImg3D.TIP_CEPH_SHOW_ANALYSIS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_ANALYSIS");
		m_ShowAnalysisButton.setSelected(false);
		buttonList.add(m_ShowAnalysisButton);

		// SHOW CEPH ANALYSIS PLANES
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephAnalysisPlanes(b.isSelected());
			}
		};
		m_ShowCephAnalysisPlanesButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_show_analysis_planes.png"),
				ResImg3D.loadIcon("i_show_analysis_planes_S.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_PLANES, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_PLANES");
		m_ShowCephAnalysisPlanesButton.setSelected(cephContainer_.areCephAnalysisPlanesVisible());
		buttonList.add(m_ShowCephAnalysisPlanesButton);

		// SHOW CEPH POINTS
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephPoints(b.isSelected());
			}
		};
		m_ShowCephPointsButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_points.png"),
				ResImg3D.loadIcon("i_show_points_S.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_LANDMARKS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_LANDMARKS");
		m_ShowCephPointsButton.setSelected(m_Controller.getShowCephPoints());
		buttonList.add(m_ShowCephPointsButton);

		// SHOW CEPH MEASUREMENTS
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephAnalysisMeasurements(b.isSelected());
			}
		};
		m_ShowMeasurementsButton = (JToggleButton) ButtonFactory.createButton(action, ResImg.loadIcon("i_show_measurements.png"),
				ResImg.loadIcon("i_show_measurements_s.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_MEASUREMENTS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_MEASUREMENTS");
		m_ShowMeasurementsButton.setSelected(cephContainer_.areCephAnalysisMeasurementsVisible());
		buttonList.add(m_ShowMeasurementsButton);

		// toolbar skin
		int subParID = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_CEPH_S3;
		int panelID = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_CEPH;
		// Subclasses of SurgeryUI get the surgery toolbar skin IDs; every other subclass keeps the
		// ceph IDs set just above.
		if (this instanceof SurgeryUI) {
			panelID = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY; //we use surgery skin in surgery view.
			subParID = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S5;
		}

		// SHOW HEAD ORIENTATION PLANES
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfHeadOrientationPlanes(b.isSelected());
			}
		};
		m_ShowOrientationPlanesButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_planes.png"),
				ResImg3D.loadIcon("i_planes_s.png"), null,
				ResImg3D.TIP_SHOW_ORIENTATION_PLANES, toggleButton,
				"ResImg3D.TIP_SHOW_ORIENTATION_PLANES");
		m_ShowOrientationPlanesButton.setSelected(cephContainer_.areHeadOrientationPlanesVisible());
		buttonList.add(m_ShowOrientationPlanesButton);

		// EXPORT TO FILE
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) { // choose the directory to export the analysis to
				// No starting folder is passed to the chooser.
				File importDir = null;

				File[] files = UITools.openFileChooser(AbstractUI.this, null, importDir,
						"Select folder", RxText.L_OPEN, false, true, false, true, true);

				// If the chooser returns null or an empty array, nothing is written. Only the
				// first selected entry is used as the export folder.
				if (files != null && files.length > 0) {
					String dir = files[0].getAbsolutePath();
					importDir = new File(dir);
					try {
						// Failures are only printed to standard error; the user gets no message.
						cephContainer_.writeAnalysisToFile(importDir, m_Img3DModule.getPatient());
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Runs whether or not anything was exported, so the export toggle always returns
				// to unselected and behaves like a push button.
				m_ExportToFileButton.setSelected(false);
			}
		};
		m_ExportToFileButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_generate_txt.png"),
				ResImg3D.loadIcon("i_generate_txt_s.png"), null,
				ResImg3D.L_EXPORT_ANALYSIS, toggleButton,
				"ResImg3D.L_EXPORT_ANALYSIS");
		buttonList.add(m_ExportToFileButton);

		// The negated count is passed to createToolBarPanel exactly as written.
		int buttonsPerRow = 6;
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_CEPHALOMETRIC_TOOLS,
				buttonList, -buttonsPerRow, panelID, subParID, true, false);
		buttonPanel.add(tbg0);

		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buttonPanel.setOpaque(false);

		return buttonPanel;
	}
	protected void initAnalysisDialog() {
            // Any earlier dialog is disposed before a new one is created, so this class keeps only
            // one. The new dialog always wraps the Perrotti analysis panel.
            if(analysisDialog_ != null)
                analysisDialog_.dispose();

            analysisDialog_ = new AnalysisDialog(m_DialogOwner,this,"TFA Perrotti Analysis",cephContainer_.getPerrottiAnalysisPanel());

            Dimension ss = m_DialogOwner.getSize();
            // Both coordinates come from the owner's width. For a width of 1600, x = 200 and y =
            // 1600 / 12 = 133.33, which is truncated to 133.
            analysisDialog_.setLocation((int) (ss.width / 8.), (int) (ss.width / 12.));
	}
	/** 
	 * Launch head orientation dialog
	 */
	private void launchHeadOrientationDialog() {
		// Landmark lookup, orientation computation and dialog construction run here, so the button
		// handler returns at once.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// get the landmarks used for the head orientation
				AnatomicLandmark orL = null;
				AnatomicLandmark poL = null;
				AnatomicLandmark poR = null;
				AnatomicLandmark ans = null;
				AnatomicLandmark sella = null;
				// When a type appears more than once, the last match wins. A type that is never
				// found stays null and is passed on as null.
				for (AnatomicLandmark l : m_Controller.getAnatomicLandmarks(-1)) {
					if (l.getType() == AnatomicLandmark.Type.LEFT_ORBITALE)
						orL = l;
					else if (l.getType() == AnatomicLandmark.Type.LEFT_PORION)
						poL = l;
					else if (l.getType() == AnatomicLandmark.Type.RIGHT_PORION)
						poR = l;
					else if (l.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE)
						ans = l;
					else if (l.getType() == AnatomicLandmark.Type.SELLA)
						sella = l;
				}
				
			    // Setting both delays to 0 makes the monitor allowed to pop up at once. Progress
			    // starts at 1 on a 0 to 100 scale, and the monitor is handed to the dialog to
			    // continue.
			    ProgressMonitor progressMonitor = new ProgressMonitor(getMainFrame(), ResImg3D.MSG_SURGERY_PREPARING_ORIENTATION_DIALOG, ResImg.L_PLEASE_WAIT + "...", 0, 100);
			    progressMonitor.setMillisToPopup(0);
			    progressMonitor.setMillisToDecideToPopup(0);
			    progressMonitor.setProgress(1);
				
				// The orientation the dialog can reset to is computed from the five landmarks
				// found above.
				Matrix4d resetOrientation = cephContainer_.getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);
				// launch head orientation dialog
				HeadOrientationDialog headOrientationDialog = 
						new HeadOrientationDialog(m_Img3DModule, m_Controller, resetOrientation, getMainFrame(), ResImg3D.L_DEFINE_NATURAL_HEAD_ORIENTATION, true, progressMonitor);
				Dimension dialogSize = headOrientationDialog.getSize();
				headOrientationDialog.setLocation(getXCornerForDialog(dialogSize), getYCornerForDialog(dialogSize));
				headOrientationDialog.setAlwaysOnTop(true);
				headOrientationDialog.setVisible(true);
				m_SetOrientationButton.setSelected(false);
				// The return value is read after setVisible returns. Any value other than OK or
				// CANCEL is not logged.
				if (headOrientationDialog.getReturnValue() == JOptionPane.OK_OPTION)
					RxLogWriter.LOG.info("Head orientation change confirmed");
				else if (headOrientationDialog.getReturnValue() == JOptionPane.CANCEL_OPTION)
					RxLogWriter.LOG.info("Head orientation change cancelled");
			}
		});
		thread.start();
	}
	/**
	 * Creates widget which contains combo box for cephalometric analysis
	 * selection.
	 * 
	 * @return the panel wrapping the combo box
	 */
	public JPanel createCephAnalysisSelectionCombo() {
		JComboBox<String> cephAnalysis = new JComboBox<String>();
		cephAnalysis.setAlignmentX(Component.CENTER_ALIGNMENT);
		cephAnalysis.setEditable(false);
		// Only three analyses are offered here. onCephAnalysisComboAction also handles Ricketts
		// PA, Ricketts Lateral and Delaire, which can only reach it as an explicit argument.
		cephAnalysis.addItem("TFA Perrotti Analysis");
		cephAnalysis.addItem("Transversal Analysis");
		cephAnalysis.addItem("Orthognathic Surgery");
		// This runs before the listener is added, so it triggers no update. A non-editable
		// JComboBox ignores a value that is not in its list and keeps its current selection.
		cephAnalysis.setSelectedItem(cephContainer_.getSelectedAnalysis());
		PanelFactory.setDockedLookAndFeel(cephAnalysis);
		cephAnalysis.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing null makes the handler use the combo box's own selection.
				onCephAnalysisComboAction(null);
			}
		});
		cephAnalysis.setEnabled(true);
		LayoutTools.setComponentSize(cephAnalysis, m_ControlPanelWidth - 30, 32);
		cephAnalysis.setVisible(true);
		m_CephAnalysisSelectionCombo = cephAnalysis;

		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		wrapper.add(cephAnalysis);

		return wrapper;
	}
	/**
	 * Called when user selects a specific analysis from combo box
	 */
	public void onCephAnalysisComboAction(final String selectedAnalysis) {

		// By default the analysis to apply is whatever the combo box currently shows.
		String item = (String) m_CephAnalysisSelectionCombo.getSelectedItem();

		// use the given analysis and show the model's selection in the combo box
		if (selectedAnalysis != null) {
			item = selectedAnalysis;
			// The combo box is set to the container's selection from before this change. On
			// JComboBox, setSelectedItem fires action events, so the listener's nested call with
			// null can run here before the given analysis is applied below.
			m_CephAnalysisSelectionCombo.setSelectedItem(cephContainer_.getSelectedAnalysis());
		}

		// A hidden combo box or a null item stops the method before any container, controller or
		// browser update.
		if (!m_CephAnalysisSelectionCombo.isVisible() || item == null)
			return;

		// TFAPA
		if (item.equals("TFA Perrotti Analysis")) {
			cephContainer_.setSelectedAnalysis("TFA Perrotti Analysis");
		}
		// RICKETTSPA
		else if (item.equals("Ricketts PA")) {
			cephContainer_.setSelectedAnalysis("Ricketts PA");
		}
		// TransversalAnalisys
		else if (item.equals("Transversal Analysis")) {
			cephContainer_.setSelectedAnalysis("Transversal Analysis");
		}
		// RICKETTSPL
		else if (item.equals("Ricketts Lateral")) {
			cephContainer_.setSelectedAnalysis("Ricketts Lateral");
		}
		// DELAIRE
		else if (item.equals("Delaire")) {
			cephContainer_.setSelectedAnalysis("Delaire");
		}
		// ORTHOGNATHIC SURGERY
		else if (item.equals("Orthognathic Surgery")) {
			cephContainer_.setSelectedAnalysis("Orthognathic Surgery");
		}

		cephObjectBrowsers_.updateDistMeasurementButtonVisibility();

		// update cephalometric point mode
		if (m_AddCephPointButton.isSelected())
			m_Controller.setUserDefinedLandmarkAddingEnabled("Orthognathic Surgery".equals(cephContainer_.getSelectedAnalysis()));

		// The order matters. Models and planes are reset first. All landmarks are then deselected
		// before the next undefined one is selected. The browser and the related objects are
		// refreshed last, so they see the final selection.
		m_Controller.resetCephAnalysisModels();

		m_RendererPanel.resetCephPlanes();
		m_Controller.deselectAllLandmarks(m_Controller.getCurrentLandmarkConfiguration());
		cephObjectBrowsers_.trySelectNextUndefinedLandmark(m_Controller.getCurrentLandmarkConfiguration(), true);

		cephObjectBrowsers_.updateCephPointObjectBrowser();

		cephContainer_.updateCephPointRelatedObjects(null);

		// The dialog is refreshed only while its button shows it as open.
		if (m_ShowAnalysisButton.isSelected()) {
			updateAnalysisDialog();
		}
	}
	/**
	 * Sets the 3D view according to the given landmark.
	 * 
	 * @param landmark The landmark that is the target of the view.
	 */
	public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
		// The container first computes the view for the landmark, then focuses on it in the
		// X-direction panel. The pan and tilt it now holds are copied to the ray tracing view,
		// with -1.0 passed as the third argument.
		cephContainer_.setViewAccordingToLandmark(landmark);
		cephContainer_.focusOnPoint(landmark, getPanel(CubeOrientation.DIR_X));
		m_RendererPanel.m_RayTracingPanel.setView(cephContainer_.getPan(), cephContainer_.getTilt(), -1.0);
		updateRenderingPlaneVisibility();
	}

    /**
     * Recomputes the container's measurements before choosing a panel, so the panel shown reflects
     * current data. The selected analysis name is matched exactly, and a name matching no branch
     * leaves the dialog as it is.
     */
    public void updateAnalysisDialog() {
        cephContainer_.updateCephAnalysisMeasurements();
        String currentAnalysis = cephContainer_.getSelectedAnalysis();
        // For this analysis and Transversal Analysis, the width stays at its current preferred
        // value and the height is the panel's maximum height plus 75; a panel maximum of 400 gives
        // 475.
        if(currentAnalysis.equals("TFA Perrotti Analysis"))
          {
            // Set the desired size of the analysis dialog before showing it.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we take the size needed for the analysis panel and add some space on top:
                (int) cephContainer_.getPerrottiAnalysisPanel().getMaximumSize().getHeight() + 75)
                );
            analysisDialog_.setDialogVisible(true, "TFA Perrotti Analysis",
                                             cephContainer_.getPerrottiAnalysisPanel());
          }
        else if(currentAnalysis.equals("Ricketts PA"))
          {
            analysisDialog_.setDialogVisible(true, "Ricketts PA",
                                             cephContainer_.getRickettsPAAnalysisPanel());
          }
        else if(currentAnalysis.equals("Transversal Analysis"))
          {
            // Set the desired size of the analysis dialog before showing it.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we take the size needed for the analysis panel and add some space on top:
                (int) cephContainer_.getTransversalAnalysisPanel().getMaximumSize().getHeight() + 75)
                );
            analysisDialog_.setDialogVisible(true, "Transversal Analysis",
                                             cephContainer_.getTransversalAnalysisPanel());
          }
        else if(currentAnalysis.equals("Ricketts Lateral"))
          {
            analysisDialog_.setDialogVisible(true, "Ricketts Lateral",
                                             cephContainer_.getRickettsLateralAnalysisPanel());
          }
        else if(currentAnalysis.equals("Delaire"))
          {
            analysisDialog_.setDialogVisible(true, "Delaire",
                                             cephContainer_.getDelaireAnalysisPanel());
          }
        else if(currentAnalysis.equals("Orthognathic Surgery"))
          {
            // The height follows the owner window rather than the panel: an owner 900 pixels tall
            // gives a dialog preferred height of 750.
            Dimension ss = m_DialogOwner.getSize();
            // Set the desired size of the analysis dialog.
            analysisDialog_.setPreferredSize(new Dimension(
                analysisDialog_.getPreferredSize().width, //width
                // height - we subtract something from the parent window height:
                ss.height - 150)
                );
            analysisDialog_.setDialogVisible(true, "Orthognathic Surgery",
                                             cephContainer_.getOrthognathicSurgeryAnalysisPanel());
          }

    }
  /**
   * Hides the analysis dialog and clears its toggle button so the two stay in step.
   */
  public void setShowAnalysisPanel(boolean value)
  {
    analysisDialog_.setVisible(false);
    m_ShowAnalysisButton.setSelected(false);
  }
  /**
   * Returns the x coordinate of the top-left corner of the dialog at specified size, such that
   * it is centered relative to main parent window showing the entire UI.
   * @param dialogSize Dimension
   * @return int
   */
  protected int getXCornerForDialog(Dimension dialogSize)
  {
    // The result is an offset within the owner's size and may be negative when the dialog is wider
    // than the owner. Example: owner width 1280 and dialog width 400 give 640 - 200 = 440; the
    // cast truncates any fraction.
    Dimension mainPanelSize = m_DialogOwner.getSize();
    return (int) (mainPanelSize.getWidth()/ 2.0 - dialogSize.getWidth() / 2.0);
  }
  /**
   * Returns the y coordinate of the top-left corner of the dialog at specified size, such that
   * it is centered relative to main parent window showing the entire UI.
   * @param dialogSize Dimension
   * @return int
   */
  protected int getYCornerForDialog(Dimension dialogSize)
  {
    // Same centring for height: owner 800 and dialog 300 give 400 - 150 = 250.
    Dimension mainPanelSize = m_DialogOwner.getSize();
    return (int) (mainPanelSize.getHeight() / 2.0 - dialogSize.getHeight() / 2.0);
  }
  /**
   * Height is the preview image height, plus the Ceph point browser's height only when a renderer
   * panel exists; the width is always m_ControlElementWidth. revalidate makes the layout pick up
   * the new size.
   */
  public void updateCephPanelSize()
  {
    if (m_CephMeasPanel == null) return;
    int height = cephObjectBrowsers_.getPreviewImageHeight();
    if (m_RendererPanel != null)
      height += cephObjectBrowsers_.getCephPointObjectBrowser().getHeight();

    LayoutTools.setComponentSize(m_CephMeasPanel, m_ControlElementWidth, height);
    m_CephMeasPanel.revalidate();
  }
  public CephObjectBrowsers getCephObjectBrowsers() { return cephObjectBrowsers_; }
  /**
   * Resets to the default state: dialog and measurement panel hidden, add-point mode off,
   * auto-select on, points shown and planes and measurements hidden.
   */
  protected void initVisibilityOfCephObjects() {
    analysisDialog_.setVisible(false);
    m_ShowAnalysisButton.setSelected(false);
    m_CephMeasPanel.setVisible(false);
    m_AddCephPointButton.setSelected(false);
    m_Controller.setAutoSelectEnabled(true);
    this.setVisibilityOfCephPoints(true);
    this.setVisibilityOfCephAnalysisPlanes(false);
    this.setVisibilityOfCephAnalysisMeasurements(false);
    this.setVisibilityOfHeadOrientationPlanes(false);
  }
  /**
   * Unlike initVisibilityOfCephObjects, this also hides the points and leaves the dialog, buttons
   * and auto-select untouched.
   */
  protected void hideCephRelatedObjects() {
    this.setVisibilityOfCephPoints(false);
    this.setVisibilityOfCephAnalysisPlanes(false);
    this.setVisibilityOfCephAnalysisMeasurements(false);
    this.setVisibilityOfHeadOrientationPlanes(false);
  }
  /**
   * The container's flag is set before the controller, renderer and plane browsers refresh, and
   * the button is set last so it reflects value.
   */
  protected void setVisibilityOfCephAnalysisPlanes(boolean value)
  {
    cephContainer_.setVisibilityOfCephAnalysisPlanes(value);
    m_Controller.updateVisibilityOfCephPlanes(true, getUIKey());
    m_RendererPanel.updateVisibilityOfCephPlanes(true);
    cephObjectBrowsers_.updateCephPlaneObjectBrowsers();
    m_ShowCephAnalysisPlanesButton.setSelected(value);
  }
  /**
   * Does nothing here; a subclass can override it to show or hide the points.
   */
  public void setVisibilityOfCephPoints(boolean value)
  {}
  protected void setVisibilityOfCephAnalysisMeasurements(boolean value)
  {
    // Controller, container and button take the new value before the renderer rebuilds its
    // annotation models.
    m_Controller.setShowCephMeasurements(value);
    cephContainer_.setCephAnalysisMeasurementsVisible(value);
    m_ShowMeasurementsButton.setSelected(value);
    m_RendererPanel.updateCephAnalysisAnnotationModels(true);
  }
  protected void setVisibilityOfHeadOrientationPlanes(boolean value)
  {
    // If either renderer plane is missing, both are reset from the container's planes, so the show
    // flags below always apply to existing planes.
    if(!m_RendererPanel.horizontalHeadOrientationPlaneExists() ||
       !m_RendererPanel.verticalHeadOrientationPlaneExists())
      m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(),
                                                 cephContainer_.getVerticalHeadOrientationPlane());

    m_RendererPanel.setShowHorizontalHeadOrientationPlane(value);
    m_RendererPanel.setShowVerticalHeadOrientationPlane(value);
    m_ShowOrientationPlanesButton.setSelected(value);
    // Called after both show flags change so one redraw covers both planes.
    m_RendererPanel.updateJava3D();
    cephContainer_.setHeadOrientationPlanesVisible(value);
  }
  /**
   * Does nothing here; subclasses may override it.
   */
  public void setAddCephPointMode(AbstractButton b)
  {}
  /**
   * Does nothing here; subclasses may override it.
   */
  public void moveAnatomicLandmarksToCorrectSegment()
  {}
}//class
