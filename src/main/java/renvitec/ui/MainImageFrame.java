/*
 * Hosts a multi-image view that adds selection borders, implant and STL controllers, printing of
 * the viewed images and DICOM storage on top of MultiImageFrame. The constructor picks smile
 * design mode when a SmileDesignUI is given. That flag then suppresses the selection border and
 * the MoveListener, and is passed into every ImageControl the frame creates. initControllers
 * builds one DatabaseController shared by the STLSplitter and, when licensed, the
 * ImplantActionController, and createImageControl hands both to each control that shows a title
 * panel. Printing, DICOM storage and the pixel-size and date helpers all start from
 * getViewedImages, which fills a caller-supplied list with the open images.
 */
/*
 * Builds the main image-viewing frame: its toolbar buttons, keyboard shortcuts, export and
 * external launch of a single viewed image, and composition of all visible image controls into one
 * bitmap. The inherited getViewedImages collects the decoded images shown in the frame, and the
 * date, count and launch helpers all read from it. getFrameAsSingleImage walks m_ImageControls
 * three times in the same order, sharing its rects and images arrays by index. The SMILEDESIGN
 * flag decides which buttons addToGUI and createViewButtons create, so it must be set before
 * addToGUI runs.
 */
/**
 * Main frame for image viewing
 */
/*
 * Builds the toolbar buttons for measuring, drawing, second-opinion annotations and implant
 * dialogs, and sorts them into public button lists that other code can lay out. Most tool actions
 * look up the currently selected frame through m_ImgOverviewListener and switch that frame into a
 * mode, so one set of buttons drives whichever frame is selected. The second-opinion actions act
 * on this frame's own image controls instead. Two buttons carry a corner popup that swaps between
 * a plain and a polyline variant and records the choice in a boolean field. The SMILEDESIGN flag
 * is read while createAnnotationButtons runs, so it must be set first; it drops several
 * measurement tools and merges the remaining measurement buttons into the drawing group.
 */
/**
 * The button fields are filled only by createAnnotationButtons, so they stay null until it has
 * run. Fields created under a condition can stay null for the life of the frame.
 */
/*
 * Builds an image frame's annotation toolbar. createAnnotationButtonsSmileDesign makes toggle
 * buttons through the inherited addToggleButton and sorts them into the measurement, drawing and
 * implant button lists. The SMILEDESIGN flag is read only during that build and decides which
 * buttons exist and how the lists end up. Clicks reach inherited mode handlers such as onDrawMode,
 * often through ButtonAction, which carries an annotation type number. Two buttons also get a
 * long-press or corner-press popup that turns the button into another tool by changing its icons,
 * tooltip and ButtonAction type, so later plain clicks reuse the chosen tool.
 */
/*
 * Builds the toolbar buttons of an image viewing frame and turns their clicks into mode changes
 * that are applied to every ImageControl in m_ImageControls. Each mode handler reads the clicked
 * button's selection state, usually calls onModeChangeStarted first, pushes the state into all
 * controls, and then passes the source button to delselectButtons. For the SMILEDESIGN module,
 * undo manager listeners are registered while certain modes are active. These listeners drop the
 * controls out of the mode when an undo or redo starts. Deleting second opinion annotations asks
 * for confirmation, rebuilds the annotation list from the image's findings and updates both object
 * browser groups.
 */
/**
 * Frame whose handlers share the inherited m_ImageControls, m_ShowAnnotations and
 * m_ShowMeasurements state, so a mode switched here always reaches every shown control at once.
 */
/*
 * Ties a frame's toolbar buttons to its list of image controls. Button actions switch modes on
 * every control: draw, pick colour, pan and default. They also delete the selected or given
 * annotations after a confirmation, and keep the image adjustment dialog attached to whichever
 * control is selected. Most mode changes pass through delselectButtons, which clicks off crop and
 * free rotate in the dialog, clears conflicting buttons and restores annotation and print crop
 * display. It can also fall back to the select annotation button, and a flag stops it from
 * re-entering through the clicks it triggers. Pan settings reach the controls later on the Swing
 * event thread, and default-mode resets retry while the control list changes under them.
 */
/**
 * Frame that adds toolbar button state and smile design button lookup to the multi-image frame,
 * and registers as an ActionStateChangeListener.
 */
/*
 * Builds the smile-design controls of an image frame. createSmileDesignButtons makes toggle
 * buttons whose actions pass a fixed numeric code to onSmileAction, records each button under that
 * code, and lays out two slider panels and a tooth-shade panel. The teeth button gets a mouse
 * handler that either toggles teeth mode or opens and places the teeth library dialog of
 * m_SmileDesignUI. That handler shares the selection flag and current shape code with the rest of
 * the frame. Colour-stripe events become ActionEvents that are delivered later, on the event
 * thread, to the listener passed in. The slider, panel and listener fields are assigned only
 * inside createSmileDesignButtons, so it must run before anything reads them.
 */
/**
 * Extends the inherited multi-image frame with smile-design buttons and panels. Their actions
 * reach onSmileAction, onCalibrationMode and onPickColorMode, which are inherited.
 */
/*
 * Forwards smile-design toolbar actions and re-applies the selected view mode to one image
 * control. It also clears the annotation-selection and pan modes after a study layout change, and
 * starts a ceph integration session. A launch takes licensed feature 129 and shows a non-modal
 * starting dialog. It then runs CephModuleSession on a background thread, which checks earlier
 * session folders and calls initializeIntegrationSession. That method exports patient images and
 * writes integration.xml, result.xml and status.xml into a folder named by the current time, and
 * the controller then starts the process.
 */
/*
 * Holds a multi-image frame that does two jobs. It exports images and their attachments as
 * AxDocument/AxFile records, with the files written into a temporary folder. It also builds the
 * side tool panels: object browsers for drawings, measurements, implants and second-opinion
 * findings, each wrapped in a collapsible HidingToolPanel. The browsers are refreshed whenever the
 * selected image control changes. setToolsHolderPanel and setToolsHolderFifo must run before any
 * create method, because those methods add into m_ToolsHolderPanel and pass its width and FIFO to
 * every new panel. Created panels are kept in maps keyed by string id, so they can be looked up
 * and extended later.
 */
/*
 * Keeps the side object browsers in step with the image controls this multi-image frame holds, and
 * routes annotation, implant and second-opinion state between them. Annotation and implant lists
 * flow from one chosen control's image into the draw, measure and implant browser groups, while
 * selection calls reset every control and then pick out the one that owns the item. Second-opinion
 * annotations are parsed once per image ID and cached until removeCachedAnnotationsForImages drops
 * them. Full-screen state lives in m_MaximizedCtrl plus a controller, and leaving full screen
 * restores all controls to the parent frame later on the Swing event thread. The smile design
 * commands wrap buttons looked up by code and click them.
 */
/**
 * Main image frame. Handles annotation and implant object browser updates, selection and
 * visibility of annotations, full screen maximizing of image controls, command wiring for
 * smile design, and second opinion annotation handling.
 */
package renvitec.ui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.IUndoManagerListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.dicom.DicomStorageDlg;
import renvitec.smiledesign.SmileDesignUI;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CTemplate;
import sellemex.types.SecondOpinionAnnotation;
import sellemex.melmetra.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import belsatec.imodule.IRxModule;
import belsatec.tools.ImagePaintTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.CommandLine;
import belsatec.uikit.UITools;
import renvitec.module.GenericPortalExportTools;
import renvitec.module.XRayModule;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.melmetra.LaunchTarget;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;
import solmetra.types.CPerson;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import belsatec.ui.RomexisToolBar;
import sellemex.second_opinion.SecondOpinionTools;
import java.awt.Image;
import javax.swing.ImageIcon;
import belsatec.ui.UndoManager;
import java.util.ConcurrentModificationException;
import sellemex.types.CAnnotation;
import java.awt.Dialog;
import java.awt.Toolkit;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import java.util.Date;
import javax.swing.JDialog;
import belsatec.ui.ImgOverviewPanel2;
import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.tools.AxCephXMLHandler;
import ralradex.tools.RxRes;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import solmetra.iserver.IResourceProxy;
import java.io.IOException;
import java.rmi.RemoteException;
import javax.swing.BorderFactory;
import javax.swing.border.MatteBorder;
import belsatec.ui.PanelFiFo;
import javax.swing.JFrame;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import sellemex.types.ImageLayout;

@SuppressWarnings("serial")
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
    /**
     * Buttons created with isModeButton set; addToggleButton and addButton append to it in
     * creation order.
     */
    /**
     * View buttons that delselectButtons deselects, except the excluded one, the overview button
     * and the pan mode button.
     */
	/**
	 * View-mode buttons that refreshButtonMode replays; the overview button gets its own double
	 * click there.
	 */

	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	/**
	 * Pan toggle, created in createViewButtons and selected there by default.
	 */

	public AbstractButton m_ButtonPanMode;
    /**
     * Visibility toggle for ordinary annotations; it starts selected because m_ShowAnnotations is
     * set to true just before the button state is applied.
     */
	/**
	 * Toggle for annotation visibility. It is built as a non-mode button and starts selected.
	 * Under SMILEDESIGN it is still created but taken out of m_DrawingButtons.
	 */

	private AbstractButton m_ButtonShowAnnotations;
    /**
     * Created only when SMILEDESIGN is false, so in smile design mode it remains null and any
     * later access must allow for that.
     */
	/**
	 * Created only when SMILEDESIGN is false, so it stays null in the SmileDesign set; when
	 * created it starts selected, like the annotations toggle.
	 */
	private AbstractButton m_ButtonShowMeasurements;

	private AbstractButton m_OverviewButton;
	private AbstractButton m_PrintCropButton;
	private AbstractButton m_AdjustROIsButton;
    /**
     * Public so other code can reach the annotation select toggle; it is a mode button in the
     * drawing group.
     */
	/**
	 * Public so other code can reach the select tool; it is null until
	 * createAnnotationButtonsSmileDesign has run.
	 */
	public AbstractButton m_SelectAnnotationButton;
	private AbstractButton m_DeleteAnnotationButton;
    // Implant

	private JToggleButton m_ImplantDlgButton;
    /**
     * Both implant dialog buttons are created only when one of two licensed features is present;
     * without either they remain null.
     */
	private JToggleButton m_ImplantPropDlgButton;
    /**
     * Groups that receive the new buttons: each addToggleButton or addButton call is given one of
     * these lists. Under SMILEDESIGN the measurement list is emptied at the end of
     * createAnnotationButtons and its buttons move to the end of m_DrawingButtons.
     */
    /**
     * Toolbar buttons for the second-opinion panel; the list is passed to
     * RomexisToolBar.createToolBarPanel when that panel is built.
     */

	public LinkedList<AbstractButton> m_SecondOpinionButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_RotateButtons = new LinkedList<AbstractButton>();
	/**
	 * Filled in creation order while the buttons are built; under SMILEDESIGN its contents are
	 * moved into m_DrawingButtons and it is left empty.
	 */
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
    /**
     * Drawing-tool buttons; createSmileDesignButtons only removes the delete-annotation button
     * from this list.
     */
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	/**
	 * Receives the implant library and implant properties toggles, and stays empty unless feature
	 * 126 or 104 is licensed.
	 */
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	/**
	 * Collects every button created in createViewButtons, because each addButton or
	 * addToggleButton call there passes this list.
	 */
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
    /**
     * Smile-design buttons in creation order, filled by addToggleButton or added directly for the
     * clone brush.
     */
    /**
     * Smile-design buttons that resetSmileDesignButtonState walks; null entries are tolerated.
     */
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_CloneBrushButtons = new LinkedList<AbstractButton>();
    /**
     * Second-opinion findings and tooth parts replayed into the second-opinion browser when it is
     * created; they start empty.
     */
	/**
	 * Raw findings from the last setSecondOpinionAnnotations call, replaced as a whole; null input
	 * is stored as an empty list.
	 */
	
	private List<JsonAnnotation> m_SecondOpinionAnnotations = new ArrayList<JsonAnnotation>();
	private List<JsonToothPart> m_SecondOpinionToothParts = new ArrayList<JsonToothPart>();
	/**
	 * Parsed second-opinion annotations keyed by image ID. An entry holding an empty list counts
	 * as missing and is parsed again.
	 */
	private HashMap<Integer, List<SecondOpinionAnnotation>> m_soCachedAnnotations = new HashMap<Integer, List<SecondOpinionAnnotation>>();
    /**
     * Set by onAdjustPrintCrop to the crop button's selection state; it stays false until that
     * handler has run over at least one control.
     */
    /**
     * Cleared by delselectButtons whenever the button it excludes is not the print crop button.
     */

	/**
	 * Passed to getFrameAsSingleImage when the whole frame is printed, so the printed image
	 * follows this flag.
	 */
	protected boolean m_UsePrintCrop = false;
    /**
     * While true, delselectButtons does not fall back to clicking the select annotation button.
     */
	/**
	 * True only while refreshButtonMode is replaying button clicks, and reset to false when it
	 * ends.
	 */
	private boolean m_RefreshMode = false;
	/**
	 * Created only outside smile design mode; in smile design mode it stays null.
	 */
	private MoveListener m_MoveListener;
    /**
     * Remembers whether the line tool's corner menu last chose polyline. The line button's own
     * action reads it, so a plain click repeats the last menu choice.
     */
    /**
     * Set to false by each of the line, arrow, rectangle and ellipse popup choices; nothing in
     * this class sets it to true.
     */

	private boolean m_PolyLine = false;
    /**
     * Set to true or false by the length tool's corner menu to record whether polyline measuring
     * was chosen; it is not read within createAnnotationButtons.
     */
    /**
     * True only after the polyline entry of the length popup is chosen; the plain length and angle
     * entries set it back to false.
     */
	private boolean m_PolyMeasure = false;
    /**
     * Receives the source button and visibility requests from both implant dialog actions, so it
     * must be non-null by the time either button is pressed.
     */
    /**
     * Both implant dialog actions dereference this at click time, so it must be assigned before
     * either button is clicked; it is not assigned in this class.
     */
	
	/**
	 * Created only when feature 126 or 104 is licensed and null otherwise; createImageControl
	 * repeats the same licence check before handing it to a control.
	 */
	private ImplantActionController m_ImplantActionControl;
	/**
	 * Used by launchApplication to get voxel bytes for implant STL sources, so it must be set
	 * before an image with implants is launched.
	 */
	
	/**
	 * Built in initControllers and shared with every ImageControl that shows a title panel.
	 */
	private STLSplitter m_STLSplitter;

	public JPanel m_SmileDesignButtonsPanel;
	JSlider m_SmileDesignSlider;
	JSlider m_SmileDesignSlider2;
	JSlider m_SmileDesignSliderSim;
	JSlider m_SmileDesignSliderTemp;
	// Smile Design variables
    /**
     * Read only inside createAnnotationButtons, so changing it after the buttons are built does
     * not add or remove any of them.
     */
	/**
	 * Read only while the buttons are built, so it must be set before
	 * createAnnotationButtonsSmileDesign runs; changing it later does not rebuild or regroup the
	 * toolbar.
	 */
    /**
     * Gates the contrast undo listener and the SmileDesignUI callbacks; when false, those steps
     * are skipped entirely.
     */
    /**
     * When true, delselectButtons skips the select annotation fallback and gives each control a
     * pan listener for BUTTON1, and an empty delete in onDeleteSelected is forwarded to
     * onSmileAction.
     */
    /**
     * When true, the second-opinion browser is not built, and annotation groups receive false as
     * their last constructor argument.
     */
	/**
	 * When true, second-opinion visibility and annotation setting return at once; the flag is also
	 * handed to each new full-screen controller.
	 */
	
	/**
	 * Set in the constructor before addToGUI runs, so GUI construction already sees the final
	 * mode.
	 */
	public boolean SMILEDESIGN = false;
	/**
	 * Receives the Before/After action of the Smile Design toolbar.
	 */

    /** SMILEDESIGN UI */
    public SmileDesignUI m_SmileDesignUI = null;
    /**
     * Implant drawing tool. Outside smile design it belongs to no button list after creation,
     * because it is removed from the measurement list right after being added.
     */
	/**
	 * Created in both modes but kept in a group only under SMILEDESIGN, where it leads
	 * m_DrawingButtons.
	 */
	
	private JToggleButton m_GenericImplantButton;
    // Second opinion buttons
    /**
     * Their selection states are read when second opinion annotations are rebuilt in
     * onDeleteSoAnnotations, so both must be set before a delete is triggered.
     */
	private JToggleButton m_BoneLevelsButton;
    /**
     * Second-opinion visibility toggles: bone levels starts selected and tooth parts starts
     * unselected.
     */
	private JToggleButton m_ToothPartsButton;
    /**
     * Second-opinion show and select toggles, plus a one-shot delete button that has no selected
     * state.
     */
	
	private JToggleButton m_SecondOpinionShowAnnotationsButton;
	private JToggleButton m_SecondOpinionSelectAnnotationsButton;
	private JButton m_SecondOpinionTrashButton;	
    /**
     * Holds the listener currently registered with the SmileDesign undo manager, so it can be
     * removed later; null when none is registered.
     */

	private IUndoManagerListener m_UndoManagerListenerAdjustContrastMode;
	private IUndoManagerListener m_UndoManagerListenerCloneBrushMode;
    /**
     * Together with m_LastSelectedCtrl, lets setSelectedCtrl skip a repeated selection of the same
     * control unless it is forced.
     */
	
	/**
	 * Updated at once by setSelected, while the border colour follows later on the event thread.
	 */
	private boolean m_IsSelected = false;
    /**
     * Optional dialog; every use checks it for null, and its crop and free rotate buttons are
     * clicked off before selection changes.
     */

	private ImageAdjustment m_ImageAdjustmentDlg;

	/**Set the image to selected (border color) or not (border color is set to default)*/
	public void setSelected(boolean flag)
	{
		m_IsSelected = flag;
		
		// In smile design mode only the flag changes and no border is painted.
		if(!SMILEDESIGN)
		{
			// The border change is queued on the Swing event thread so callers on other threads
			// never touch the components directly; the flag itself is already set.
			SwingUtilities.invokeLater(() ->
			{
				if(flag)
				{
					// A selected view gets the LAF blue border colour while keeping the current
					// fill.
					setStudyBorder(LAFConstants.CTA_BLUE, m_StudyBorderFill);
				}
				else
				{
					setStudyBorder(m_StudyBorderColor, m_StudyBorderFill);
				}
			});
		}
	}
	
	/**Is this image view selected?*/
	public boolean isSelected()
	{
		return m_IsSelected;
	}
	
	public STLSplitter getSTLSplitter()
	{
		return m_STLSplitter;
	}

	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy,
			IImgOverviewListener imgOverviewListener, IRxApplication app)
	{
		// Delegates with a null SmileDesignUI, which gives a normal, non smile design frame.
		this(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, null);
	}

	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy,
			IImgOverviewListener imgOverviewListener, IRxApplication app, SmileDesignUI smileDesignUI)
	{
		super(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, true, true, false);

		if(smileDesignUI != null)
		{
			m_SmileDesignUI = smileDesignUI;
			
			SMILEDESIGN = true;
		}
		
		/**Add GUI elements*/
		addToGUI();

		if(!SMILEDESIGN)
		{
			// MoveListener is installed on the image panel only outside smile design mode; the
			// same listener is also added to each ImageControl in createImageControl.
			m_MoveListener = new MoveListener();
			m_ImagePanel.addMouseListener(m_MoveListener);
			m_ImagePanel.addMouseMotionListener(m_MoveListener);
		}
	}

	@Override
	protected void initControllers()
	{
		// One DatabaseController is shared by the splitter and the implant controller.
		DatabaseController dbController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);
		
		m_STLSplitter = new STLSplitter(dbController);
		
		/**Create the implant action controller*/
		if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
		{
			// Rendering is enabled only when local setting 9 equals 1 and the application also
			// reports rendering as enabled.
			boolean renderingEnabled = (CLocalSettings.getIntVal(9) == 1) && m_App.isRenderingEnabled();

			m_ImplantActionControl = new ImplantActionController(getDialogParent(), dbController, m_App,
					renderingEnabled);

			// add MainImageFrame listener for changes of an Implant Action mode
			m_ImplantActionControl.addModeChangeListener(this);
		}
	}

	@Override
	public void actionModeChangePerformed(ActionStateChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();

		// Only events with id 1 are handled and all others are ignored; switching on forces
		// annotations and measurements visible, switching off returns the frame to its default
		// mode.
		if(id == 1)
		{
			if(on)
			{
				m_ShowAnnotations = true;
				setShowAnnotationsMode(true);
				setShowMeasurementsMode(true);
			}
			else
			{
				setDefaultMode();
			}
		}
	}
	
	@Override
	public JPanel getMainPanel()
	{
		return m_MainPanel;
	}

	@Override
	public MoveListener getMoveListener()
	{
		return m_MoveListener;
	}

	@Override
	public ImageControl createImageControl(int row, int col)
	{
		// SMILEDESIGN is passed through so each control is built for the frame's mode.
		ImageControl ctrl = new ImageControl(m_ParentFrame, this, m_SetBorders, m_ShowTitlePanel, row, col, SMILEDESIGN);

		// Implant and STL controllers go only to controls with a title panel, and the implant
		// controller only under the same licence check used when it was created, so a null implant
		// controller is never set.
		if(m_ShowTitlePanel)
		{
			if(m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
			{
				ctrl.setActionController(m_ImplantActionControl);
			}
			ctrl.setSTLSplitter(m_STLSplitter);
		}

		ctrl.setPaintSelection(m_PaintSelection);
		// The close button is shown only when no study is loaded.
		ctrl.showCloseButton(m_CStudy == null);
		ctrl.setPaintImageDate(m_PaintImageDate);
		ctrl.addMouseListener(m_MoveListener);
		ctrl.setImageControlSlotDraggingAllowed(true);

		// m_MaxRow and m_MaxCol track the largest row and column created so far; after controls at
		// (0,0), (0,1) and (1,0) both are 1.
		m_MaxRow = Math.max(m_MaxRow, row);
		m_MaxCol = Math.max(m_MaxCol, col);

		return ctrl;
	}
	
	public void wsPrint(Frame parent, CPatient cpatient, IDentalRecordServices dentalRecordServices, CUser auser)
	{		
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		// getViewedImages fills openImages and returns the list checked here; an empty or null
		// result shows a warning and nothing is printed.
		if(images != null && !images.isEmpty())
		{
			CDecodedImage cdimage = null;
			// A null cdimage makes the other overload render the entire frame into one image.
			wsPrint(parent, cdimage, cpatient, dentalRecordServices, auser);
		}
		else
		{
			JOptionPane.showMessageDialog(getMainPanel(), "Please open the image(s) to be printed", RxText.L_PRINT, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void wsPrint(Frame parent, CDecodedImage cdimage, CPatient cpatient, IDentalRecordServices dentalRecordServices,
			CUser auser)
	{
		// Runs pending finalizers before the large image buffers below are allocated.
		System.runFinalization();
		
		PFDocument document = new PFDocument();
		PFPage page = document.getPrinterPage();
		document.addPage(page);
		PFPageFormat pageFormat = page.getPageFormat();
		PFSize ps = pageFormat.getPageSize();
		PFUnit psh = ps.getHeight();
		PFUnit psw = ps.getWidth();

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		LinkedList<CDecodedImage> images = getViewedImages(openImages);
		int numImageTypes = CDecodedImage.getNumImageTypes(images);

		boolean landscape = false;
		boolean refreshPageFormat = false;

		// Orientation is decided only when the printer page starts in portrait; a page that is
		// already wider than tall keeps its format. A single image of type 1, or any study,
		// defaults to landscape, then local setting 74 (default 2) overrides: 2 forces landscape,
		// 1 forces portrait, any other value keeps the default.
		if(psh.getUnits() > psw.getUnits()) // portrait page
		{
			boolean panOnly = false;
			if(numImageTypes == 1 && images.size() == 1)
			{
				if(images.getFirst().getImageInfo().getImageType() == 1)
					panOnly = true;
			}

			landscape = panOnly;

			if(!landscape)
			{
				if(m_CStudy != null)
					landscape = true;
			}

			int orientation = CLocalSettings.getIntVal(74, 2);

			if(orientation == 2)
				landscape = true;
			else if(orientation == 1)
				landscape = false;

			if(landscape)
			{
				pageFormat.setPageOrientation(1);
				page.setPageFormat(pageFormat);
				// The format is read back from the page after the orientation change, so the
				// margin edits below apply to the rotated format.
				pageFormat = page.getPageFormat();
			}
		}

		/**Margins*/
		double margin = CLocalSettings.getDoubleValue(72, 10.0);
		// Each margin setting (72 top, 73 bottom, 70 left, 71 right, default 10) is divided by 10
		// to give centimetres, so it is held in millimetres; e.g. 15 becomes 1.5 cm, then
		// converted through points to inches. Zero or negative values leave the printer's margin
		// unchanged.
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setTopMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(73, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setBottomMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(70, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setLeftMargin(im);
			refreshPageFormat = true;
		}
		margin = CLocalSettings.getDoubleValue(71, 10.0);
		if(margin > 0.0)
		{
			PFInchUnit im = new PFInchUnit();
			im.setPoints(new PFCmUnit(margin / 10.0).getPoints());
			pageFormat.setRightMargin(im);
			refreshPageFormat = true;
		}
		// The page is updated once after all four margins, and only when at least one changed.
		if(refreshPageFormat)
			page.setPageFormat(pageFormat);

		/**
		 * Name, bd
		 */
		int nameDisplayOrder = RxSettings.getGN(51, 0);
		int pidUsage = RxSettings.getGN(52, 0);

		// The header line is the patient name in the configured order, with birth date and
		// displayed ID appended only when they are non-empty.
		String headerText = cpatient.getName(nameDisplayOrder);
		String birthDate = cpatient.getBirthDate();
		if(birthDate != null && birthDate.length() > 0)
			headerText += ", DoB: " + birthDate;
		String personID = cpatient.getDispID(pidUsage);
		if(personID != null && personID.length() > 0)
			headerText += ", ID: " + personID;

		boolean addRomexisLogo = true;
		// The standard header gets a blank title and the logo; the patient text goes into its own
		// paragraph added after it.
		RomexisHeader.setRomexisHeader(page, " ", addRomexisLogo);
		RomexisHeader.setRomexisFooter(page);

		PFParagraph paragraphName = new PFParagraph();
		paragraphName.setText(headerText);
		page.add(paragraphName);
		PFUnit textHeight = paragraphName.getTextHeight(); // height of one text line
		// The name paragraph spans the full printable width and is one text line high.
		paragraphName.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));

		/**Determine image height and width*/
		PFSize pageSize = page.getPrintableAreaSize();
		PFUnit pfwidth = pageSize.getWidth();
		PFUnit pfheight = pageSize.getHeight();
		pfheight = pfheight.substract(textHeight); // reserve space for text header
		double pageWidthInches;
		// Printable width and height are normalised to inches, converting through points when the
		// unit is not already inches, so the scale calculations below compare like with like.
		if(pfwidth instanceof PFInchUnit)
		{
			pageWidthInches = pfwidth.getUnits();
		}
		else
		{
			double points = pfwidth.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageWidthInches = iu.getUnits();
		}
		double pageHeightInches;
		if(pfheight instanceof PFInchUnit)
		{
			pageHeightInches = pfheight.getUnits();
		}
		else
		{
			double points = pfheight.getPoints();
			PFInchUnit iu = new PFInchUnit();
			iu.setPoints(points);
			pageHeightInches = iu.getUnits();
		}

		boolean printAll = false;
		boolean fromSameDate = true;
		double magnification = 1.0;
		// Magnification applies only when all images are of type 3: local setting 35 (default 100)
		// is a percentage used only above 40, so 150 gives 1.5 while 30 falls back to 1.0.
		if(numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3)
		{
			magnification = CLocalSettings.getIntVal(35, 100);
			if(magnification > 40.0)
				magnification /= 100.0;
			else
				magnification = 1.0;
		}
		// Any positive fitToPage value (setting 76, default 1) allows shrinking to the page and
		// caps enlargement at the page size.
		int fitToPage = CLocalSettings.getIntVal(76, 1);
		double pixelSize_mm;
		// With no image given, the whole frame is rendered into one RGB image on white and wrapped
		// in a copy of the first viewed image's info, so the rest of the method treats it like a
		// single image.
		if(cdimage == null)
		{
			Dimension dim = m_ImagePanel.getSize();
			// The render aspect ratio maps the panel's shape onto the page, (page width / page
			// height) × (panel height / panel width); a study uses the template default instead.
			double aspectRatio = (pageWidthInches / pageHeightInches) * ((double) dim.height / (double) dim.width);
			if(m_CStudy != null)
				aspectRatio = CTemplate.getDefaultAspectRatio();

			fromSameDate = areImagesFromSameDate();
			// The largest pixel size among viewed images sets the physical print size; with mixed
			// image types -1 is passed as the maximum to getFrameAsSingleImage instead.
			pixelSize_mm = getMaxPixelSize_mm();
			double maxPixelSize = pixelSize_mm;
			if(numImageTypes > 1)
			{
				maxPixelSize = -1.0;
			}
			int numHeaderPixels = 0;
			int numFooterPixels = 0;
			int annotationTextHeight = -1;
			// Annotation text height in pixels: pixel size 0.1 mm gives 23, then divided by
			// magnification (1.5 gives 15) so text ends near the same size after scaling; an
			// unknown pixel size uses 16, and anything under 10 is raised to 10.
			if(pixelSize_mm > 0.001)
			{
				annotationTextHeight = (int) (2.3760000000000003 / pixelSize_mm); // mm height of the text
				annotationTextHeight = (int) (annotationTextHeight / magnification); // paint smaller in order to get
																						// comparable sized text after
																						// scaling
			}
			else
			{
				annotationTextHeight = 16;
			}
			if(annotationTextHeight < 10)
			{
				annotationTextHeight = 10;
			}
			
			boolean addCommentAnnotations = true;
			boolean forceRGB = true;
			BufferedImage viewImage = getFrameAsSingleImage(annotationTextHeight, addCommentAnnotations, Color.WHITE, aspectRatio, maxPixelSize,
					numHeaderPixels, numFooterPixels, forceRGB, m_UsePrintCrop, null);

			ImageInfo imageInfo = new ImageInfo(images.getFirst().getImageInfo());
			CImage cimage = new CImage(imageInfo, null);
			cdimage = new CDecodedImage(cimage);
			cdimage.setImage(viewImage);
			printAll = true;
		}
		else
		{
			// A given image keeps its own default pixel size.
			pixelSize_mm = cdimage.getCImage().getDefaultPixelSize_mm();
		}
		// Pixel size in mm is converted via centimetres and points to inches, e.g. 0.1 mm is 0.01
		// cm, about 0.003937 inch.
		PFCmUnit cmunit = new PFCmUnit(pixelSize_mm / 10.0);
		double points = cmunit.getPoints();
		PFInchUnit iu = new PFInchUnit();
		iu.setPoints(points);
		double pixelSizeInches = iu.getUnits(); // pixel size in inches

		BufferedImage image = cdimage.getImage();
		
		double imageWidthI = image.getWidth() * pixelSizeInches; // physical width image
		double imageHeightI = image.getHeight() * pixelSizeInches; // physical height image 
		
		// Enlargement happens only for a single type 3 image that already fits the page with
		// magnification above 1; with fitToPage it is capped at the largest fitting scale, e.g. a
		// 4×3 inch image on an 8×10 inch area allows at most 2.0, so a 2.5 request becomes 2.0.
		if(numImageTypes == 1 && images.getFirst().getImageInfo().getImageType() == 3 && magnification > 1.0 && imageWidthI < pageWidthInches && imageHeightI < pageHeightInches)
		{
			double minScaleX = pageWidthInches / imageWidthI;
			double minScaleY = pageHeightInches / imageHeightI;
			double minScale = Math.min(minScaleX, minScaleY);
			if(fitToPage > 0)
				magnification = Math.min(minScale, magnification);
			
			imageWidthI *= magnification;
			imageHeightI *= magnification;
		}
		
		// An image still larger than the page is shrunk and its pixels rescaled, and the reported
		// scale becomes this factor: a 10×5 inch image on 8×10 inches gives 0.8, printing 8×4 at
		// 80%. Without fitToPage an oversized image keeps its full physical size.
		double scaleX = pageWidthInches / imageWidthI;
		double scaleY = pageHeightInches / imageHeightI;
		double scale = Math.min(scaleX, scaleY);
		
		if(scale < 1.0 && fitToPage > 0)
		{
			imageWidthI *= scale;
			imageHeightI *= scale;
			magnification = scale;
						
			image = ImageTools.scaleImage(image, scale, 3);
			
			System.runFinalization();
		}

		PFImage pfimage = new PFImage();
		pfimage.setBufferedImage(image);
		pfimage.setSize(new PFSize(new PFInchUnit(imageWidthI), new PFInchUnit(imageHeightI)));
		PFPoint imagePos = new PFPoint( //set image coordinates top left corner, centered on the page
				page.getPrintableAreaSize().getWidth().substract(imageWidthI).divide(2.0),
				page.getPrintableAreaSize().getHeight().substract(imageHeightI).divide(2.0));
		pfimage.setPosition(imagePos);

		page.add(pfimage);

		// Magnification is printed as a whole percent with US formatting, truncated toward zero,
		// so 1.5 gives "Scale: 150%" and 0.756 gives 75%.
		String footerText = "Scale: " + String.format(Locale.US, "%d", (int) (magnification * 100)) + "%";
		PFParagraph paragraphFooter = new PFParagraph();
		paragraphFooter.setText(footerText);
		page.add(paragraphFooter);
		textHeight = paragraphFooter.getTextHeight(); // height of one text line
		paragraphFooter.setSize(new PFSize(page.getPrintableAreaSize().getWidth(), textHeight));
		// The scale line sits one text line below the image's bottom edge, aligned with its left
		// side.
		PFUnit textY = imagePos.getY().add(imageHeightI + textHeight.getUnits());
		PFPoint textPos = new PFPoint(imagePos.getX(), textY);
		paragraphFooter.setPosition(textPos);

		// The system print dialog is shown only when setting 75 (default 1) equals 1; the page
		// dialog is never shown.
		boolean showSysDlg = (CLocalSettings.getIntVal(75, 1) == 1);
		document.setDocumentName("Image " + cdimage.getImageID());
		document.showPageDialog(false);
		document.showPrintDialog(showSysDlg);
		int retval = document.printPreview((Frame) SwingUtilities.getRoot(parent));
		// Any preview result other than 2 records a printed-image note when dental record services
		// are given; in the whole-frame case the note refers to the wrapper image built above.
		if(retval != 2)
		{
			if(dentalRecordServices != null)
			{
				dentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), auser);
			}
		}
	}

	public int getImageCount()
	{
		int count = 0;
		
		// Returns 0 while no image list exists.
		if(m_Images != null)
			count = m_Images.size();
		
		return count;
	}

	/**
	 * Returns the footer string:
	 * <ul>
	 * <li>one image: CImage parameters</li>
	 * <li>all images are from the same date: date and time of the first image</li>
	 * <li>different dates: date range from to</li>
	 * </ul>
	 * */
	private String getFooterString()
	{
		int numDiffImages = getNumDifferentImages();
		boolean fromSameDate = areImagesFromSameDate();
		String footerText = null;

		if(numDiffImages == 1)
		{
			footerText = m_Images.getFirst().getCImage().getImageParamString();
		}
		else
		{
			if(fromSameDate)
				footerText = m_Images.getFirst().getCImage().getImageDateTime();
			else
				footerText = getMinImageDate() + " - " + getMaxImageDate();
		}

		return footerText;
	}
	
	/**Opens the DICOM storage dialog for the viewed images*/
	public void dicomStorage(IRxApplication app, CDicomAe storageAE, String clientAeTitle, CPatient cpatient)
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		// The return value is ignored here; the filled openImages list is what the dialog
		// receives.
		getViewedImages(openImages);

		if(openImages != null && !openImages.isEmpty())
		{
			DicomStorageDlg dicomStorageDlg = new DicomStorageDlg(app, m_BaseProxy, m_ImagingProxy, m_ImagePanel, cpatient, m_CUser, 
					storageAE, clientAeTitle, openImages, m_CStudy, this);
			dicomStorageDlg.setVisible(true);

			openImages.clear();
			openImages = null;
		}
		else
			JOptionPane.showMessageDialog(getMainPanel(), ResImg.E_DICOM_STORAGE_OPEN_IMAGES, ResImg.L_DICOM_STORAGE,
					JOptionPane.WARNING_MESSAGE);
	}

	protected double getMaxPixelSize_mm()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		// Starting at 0 means no viewed images, or none with a pixel size, yield 0, which wsPrint
		// treats as unknown because it is not above 0.001.
		double max = 0.0;
		for(CDecodedImage cdimage : openImages)
		{
			// Null entries in the viewed list are skipped.
			if(cdimage == null)
				continue;

			double size = cdimage.getCImage().getDefaultPixelSize_mm();
			if(size > max)
				max = size;
		}

		openImages.clear();
		openImages = null;

		return max;
	}

	private boolean areImagesFromSameDate()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		// Every image's date is compared with the first one, stopping at the first mismatch; an
		// empty view counts as not from the same date.
		if(openImages != null && !openImages.isEmpty())
		{
			CDecodedImage firstImage = openImages.getFirst();
			int firstDate = firstImage.getCImage().getImageInfo().getImageDate();
			boolean fromSameDate = true;
			for(CDecodedImage cdimage : openImages)
			{
				int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
				if(imageDate != firstDate)
				{
					fromSameDate = false;
					break;
				}
			}

			openImages.clear();
			openImages = null;

			return fromSameDate;
		}
		else
			return false;
	}
    /**
     * Maps button ids to smile design buttons; isSmileDesignViewButton and getSmileDesignButton
     * read it.
     */
    /**
     * Maps each command code (100, 101, 102, 103, 109, 202, 204 to 207) to its button, so other
     * code can find a button by the code its action sends.
     */
	/**
	 * Maps numeric ids to Smile Design buttons; createViewButtons registers 119 for Before/After
	 * and 203 for contrast adjustment.
	 */
	public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

	
	/**
	 * Returns the earliest image date among the viewed images, formatted by RxTimeTools, or an
	 * empty string when no image is viewed.
	 */
	private String getMinImageDate()
	{
		// compute minimum image date for all controls

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return "";
		}

		CDecodedImage firstImage = openImages.getFirst();
		// Seeds the minimum with the first image, so a single image returns its own date.
		int minDate = firstImage.getCImage().getImageInfo().getImageDate();
		for (CDecodedImage cdimage : openImages)
		{
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate < minDate)
			{
				minDate = imageDate;
			}
		}

		openImages.clear();
		openImages = null;

		return RxTimeTools.formatDate(minDate);
	}

	/**
	 * Mirror of getMinImageDate: returns the latest image date among the viewed images, or an
	 * empty string when none.
	 */
	private String getMaxImageDate()
	{
		// compute maximum image date for all controls

		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return "";
		}

		CDecodedImage firstImage = openImages.getFirst();
		int maxDate = firstImage.getCImage().getImageInfo().getImageDate();
		for (CDecodedImage cdimage : openImages)
		{
			int imageDate = cdimage.getCImage().getImageInfo().getImageDate();
			if (imageDate > maxDate)
			{
				maxDate = imageDate;
			}
		}

		openImages.clear();
		openImages = null;

		return RxTimeTools.formatDate(maxDate);
	}

	/**
	 * Counts distinct image ids among the viewed images, for example ids 5, 5, 7 give 2.
	 */
	private int getNumDifferentImages()
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			return 0;
		}

		if (openImages.size() == 1)
		{
			return 1;
		}

		// Slots start at zero and unique ids are packed from the front, so for ids 5, 5, 7 the
		// array ends as 5, 7, 0.
		int[] imageIds = new int[openImages.size()];
		int nextIndex = 0;
		for (CDecodedImage cdimage : openImages)
		{
			int id = cdimage.getImageID();
			boolean included = false;
			for (int n = 0; n < imageIds.length; n++)
			{
				if (id == imageIds[n])
				{
					included = true;
					break;
				}
			}
			if (!included)
			{
				imageIds[nextIndex++] = id;
			}
		}

		// Only positive entries are counted, so unused zero slots, and any id not above zero, add
		// nothing.
		int num = 0;
		for (int n = 0; n < imageIds.length; n++)
		{
			if (imageIds[n] > 0)
			{
				num++;
			}
		}
		return num;
	}

	/**
	 * Exports the single viewed image, with annotations, measurements and implants drawn, then
	 * opens it either in a web portal or in an external program started as a new process.
	 */
	public void launchApplication(LaunchTarget launchTarget, Component source, CPatient cpatient, boolean launchWebApp)
	{
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);

		if (openImages == null || openImages.isEmpty())
		{
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_OPEN_IMAGES, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Refuses when more than one image is viewed, because only one file is exported and passed
		// on.
		if (openImages.size() > 1)
		{
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_ONLY_SINGLE, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		CDecodedImage cdimage = openImages.getFirst();

		int nimg = 1;
		boolean askForOverwrite = false;
		boolean writeInfoFile = false;
		boolean burnFooter = false;
		boolean bSendEmail = false;
		CPerson operator = null;

		CImage cimage = cdimage.getCImage();
		LinkedList<CImplant> implants = cimage.getImplants();

		ImageView paintView = new ImageView(cdimage);
		paintView.setShowAnnotationsMode(true);
		paintView.setShowMeasurementsMode(true);

		// Builds 2D shapes for each non-deleted implant at the image's calibration scale, so the
		// exported image shows the implants.
		if(implants.size() > 0)
		{
			Vector<ImplantShape2D> implantShapes = new Vector<ImplantShape2D>();
			double pixelSize = cimage.getCalibScale();
	
			if (implants != null)
			{
				for (CImplant imp : implants)
				{
					if (!imp.isDeleted())
					{
						ImplantShape2D implant = new ImplantShape2D(imp, pixelSize);

						String stlSource = imp.getImplant().getSourceFile();

						// Implants without an STL source get a shape but no voxel bytes.
						if (stlSource != null)
						{
							implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", stlSource));
						}

						implantShapes.add(implant);
					}
				}
			}
			paintView.updateImplants(implantShapes);
		}
		
		int nImages = 1;

		// Desktop launches export into the temp directory; web launches ask the user for a folder
		// and stop if the chooser returns nothing.
		String folder = FileTools.getTempDir();

		if (launchWebApp)
		{
			File[] files = UITools.openFileChooser(source, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false, false, false, true, false);
			if (files == null || files.length <= 0)
			{
				return;
			}

			folder = files[0].getAbsolutePath();
		}

		String fileName = ImgExporter.exportImage(source, folder, Integer.toString(cimage.getImageID()), cdimage, nImages, 1, 0,
				askForOverwrite, cdimage.getImageInfo().getImageFormat(), m_ImagingProxy, writeInfoFile, bSendEmail, burnFooter, cpatient,
				operator, paintView, false);

		openImages.clear();
		openImages = null;

		// A null file name means the export did not produce a file, so nothing is launched.
		if (fileName == null)
		{
			return;
		}

		if (launchWebApp)
		{
			GenericPortalExportTools.launchPortal(launchTarget, fileName);
		}
		else
		{
			String launchCommand = launchTarget.getPath();

			List<String> launchCommands = CommandLine.formatLaunchCommand(launchCommand);

			// Wraps a path that contains a space and is not already quoted, for example C:\My
			// Images\12.png becomes "C:\My Images\12.png"; a space at index 0 does not trigger
			// this.
			if (fileName.indexOf(' ') > 0 && fileName.charAt(0) != '"')
			{
				fileName = '"' + fileName + '"';
			}

			LinkedList<String> args = CommandLine.formatCommandLineAsList(launchTarget.getCommandLine(), m_CPatient, fileName, null);

			try
			{
				// The tokens of the target's launch command go first, followed by the arguments
				// formatted from its command-line template with the patient and file name.
				args.addAll(0, launchCommands);

				ProcessBuilder pb = new ProcessBuilder(args);
				pb.start();
			}
			catch (Throwable e)
			{
				String msg = "Failed to launch " + launchTarget.getName() + "\n" + launchTarget.getPath() + "\nCommand Line: " + args
						+ "\n" + e;
				RxLogWriter.LOG.info(msg, false);
				JOptionPane.showMessageDialog(source, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Composes the frame with defaults: no header or footer, full width, no pixel-size cap, and
	 * each view's own annotation and measurement visibility.
	 */
	public BufferedImage getFrameAsSingleImage()
	{
		return getFrameAsSingleImage(-1, false, null, 1.0, -1.0, 0, 0, false, false, null);
	}

	/**
	 * Renders all controls showing an image into one bitmap, keeping their on-screen layout; the
	 * first pass finds the magnification and color type, the second renders each image and its
	 * aligned position, the third draws them.
	 */
	public BufferedImage getFrameAsSingleImage(int annotationTextHeight, boolean addCommentAnnotations, Color backgroundColor,
			double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean forceRGB, boolean usePrintCrop,
			Boolean showAnnotations)
	{
		Dimension ipSize = m_ImagePanel.getSize();
		Point ipLoc = m_ImagePanel.getLocationOnScreen();
		Rectangle[] rects = new Rectangle[m_ImageControls.size()];
		BufferedImage[] images = new BufferedImage[m_ImageControls.size()];
		double magn;
		double minScale = 1.0;
		boolean rgb = false;

		if (forceRGB)
		{
			rgb = true;
		}

		// find out size of final image and if it is RGB

		int nRect = 0;

		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;

			// The condition here must match the one in the next two loops, because nRect indexes
			// rects and images in the same order across all three.
			if (view != null && (cdimage = view.getViewImage()) != null)
			{
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				// Only horizontal positions and widths are scaled by widthScale; heights keep
				// screen size.
				pt.x = (int) (pt.x * widthScale);

				Dimension dim = new Dimension(ctrl.getSize());
				dim.width = (int) (dim.width * widthScale);

				// Insets each control rectangle by 2 pixels on every side.
				pt.x = pt.x + 2;
				pt.y = pt.y + 2;
				dim.width = dim.width - 4;
				dim.height = dim.height - 4;

				rects[nRect++] = new Rectangle(pt.x, pt.y, dim.width, dim.height);

				boolean readOnly = false;

				BufferedImage image;
				if (usePrintCrop)
				{
					image = cdimage.getCropImage(false);
				}
				else
				{
					image = cdimage.getDisplayImage(false);
					if (cdimage.imageCropEnabled())
					{
						image = cdimage.getImageCroppedImage(image, false);
					}
				}
				double imageWidth = image.getWidth();
				double imageHeight = image.getHeight();

				// is image downscaled first?
				double scale = -1.0;
				// With a pixel-size cap, finer images are treated as downscaled; for example 0.05
				// mm pixels with a 0.1 mm cap give scale 0.5, halving width and height.
				if (maxPixelSize > 0)
				{
					double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();

					if (pixelSize_mm > 0 && pixelSize_mm < maxPixelSize)
					{
						// downscale image
						scale = pixelSize_mm / maxPixelSize;
						if (scale > 0.001)
						{
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}

				double scaleX = dim.width / imageWidth;
				double scaleY = dim.height / imageHeight;
				// Fit scale of the image in its control; for example a 400-wide control showing a
				// 1600-wide image gives 0.25.
				scale = Math.min(scaleX, scaleY);

				// minScale keeps the smallest fit scale below 1, so magn makes the most reduced
				// image render at full resolution; 0.25 gives magn 4.
				if (scale > 0.0 && scale < minScale)
				{
					minScale = scale;
				}

				if (view.isRGBImage())
				{
					rgb = true;
				}
			}
		}

		magn = 1.0 / minScale;

		// compute rectangles and involved images, adjust size and offsets based
		// on image origin

		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;

		nRect = 0;
		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage = null;

			if (view != null && (cdimage = view.getViewImage()) != null)
			{
				Rectangle rect = rects[nRect];
				// scale rectangle, too

				rect.x = (int) (magn * rect.x);
				rect.y = (int) (magn * rect.y);
				rect.width = (int) (magn * rect.width);
				rect.height = (int) (magn * rect.height);

				// get centered image, correct size and offset using
				// alignment flags

				int alignX = view.getAlignmentX();
				int alignY = view.getAlignmentY();

				ImageView paintView = new ImageView(cdimage);
				if (showAnnotations == null)
				{
					paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
					paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
				}
				else
				{
					paintView.setShowAnnotationsMode(showAnnotations);
					paintView.setShowMeasurementsMode(showAnnotations);
				}
				paintView.updateImplants(view.getImplants());

				// The annotationTextHeight argument is replaced for each image by a font size
				// derived from that image.
				annotationTextHeight = ImagePaintTools.getScaledFontSize(cdimage);

				BufferedImage viewImage = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize, annotationTextHeight,
						addCommentAnnotations, usePrintCrop, false, false);

				images[nRect] = viewImage;
				nRect++;

				int deltaX = 0;
				int deltaY = 0;

				int w = viewImage.getWidth();
				int h = viewImage.getHeight();

				// Places the rendered image inside a larger rectangle by alignment: 1 keeps the
				// left edge, 2 the right edge, anything else centers; a 1000-wide rectangle with
				// an 800-wide image centered moves right by 100.
				if (rect.width > w)
				{
					if (alignX == 1)
					{
						deltaX = 0;
					}
					else if (alignX == 2)
					{
						deltaX = rect.width - w;
					}
					else
					{
						deltaX = (rect.width - w) / 2;
					}
				}

				if (rect.height > h)
				{
					if (alignY == 1)
					{
						deltaY = 0;
					}
					else if (alignY == 2)
					{
						deltaY = rect.height - h;
					}
					else
					{
						deltaY = (rect.height - h) / 2;
					}
				}
				rect.x += deltaX;
				rect.y += deltaY;

				if (rect.x < xmin)
				{
					xmin = rect.x;
				}
				if (rect.y < ymin)
				{
					ymin = rect.y;
				}

				// The bounding box uses the rendered image size, not the rectangle size.
				int xright = rect.x + viewImage.getWidth();

				if (xright > xmax)
				{
					xmax = xright;
				}
				int ybottom = rect.y + viewImage.getHeight();
				if (ybottom > ymax)
				{
					ymax = ybottom;
				}
			}
		}

		// compute size of final image

		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);

		// Subtracting the difference leaves width equal to xmax minus xmin and height to ymax
		// minus ymin, so the output is cropped to the drawn content.
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);

		width = width - deltaWidth;
		height = height - deltaHeight;

		// avoid rounding errors

		width = width + 4;
		// Adds room for header and footer rows; for example a 1200-high content box with 30 header
		// and 20 footer pixels gives 1254.
		height = height + numHeaderPixels + numFooterPixels + 4;

		// An odd total height is raised by one so the height is always even.
		if (height % 2 != 0)
		{
			height++;
		}

		// The output is grayscale unless forceRGB is set or any view reports an RGB image.
		int type = BufferedImage.TYPE_BYTE_GRAY;
		if (rgb)
		{
			type = BufferedImage.TYPE_INT_RGB;
		}

		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = (Graphics2D) image.createGraphics();
		// Without a background color the area around the images is left as the new image's initial
		// pixels.
		if (backgroundColor != null)
		{
			g.setBackground(backgroundColor);
			g.fillRect(0, 0, width, height);
		}

		// paint all rectanges onto final image, scaling keeping aspect ratio,
		// offset for header

		nRect = 0;
		for (ImageControl ctrl : m_ImageControls)
		{
			ImageView view = ctrl.getImageView();

			if (view != null && view.getViewImage() != null)
			{
				Rectangle rect = rects[nRect];

				// Shifts positions so the bounding box starts at the origin, then moves them below
				// the header rows.
				rect.x -= xmin;
				rect.y -= ymin;
				rect.y += numHeaderPixels;

				BufferedImage viewImage = images[nRect];
				nRect++;

				RxLogWriter.LOG.debug(
						"MainImageFrame:getFrameAsSingleImage:painting:" + ctrl.getImageView().getCImage().getImageID() + ":" + rect.x + ":" + rect.y);
				g.drawImage(viewImage, rect.x, rect.y, null);
			}
		}
		g.dispose();

		return image;

	}

	/**
	 * Creates the view and annotation buttons for the current mode, then registers a key
	 * dispatcher on the global focus manager.
	 */
	private void addToGUI()
	{
		createViewButtons();

		if (!SMILEDESIGN)
		{
			createAnnotationButtons();
		}
		else
		{
			createAnnotationButtonsSmileDesign();
		}

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher()
		{
			@Override
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				// Delete is handled only while the main panel is showing and no modal dialog is
				// open, and is consumed so other components do not receive it.
				if (ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getID() == KeyEvent.KEY_PRESSED && !UITools.isModalDialogShowing()
						&& m_MainPanel.isShowing())
				{
					// The second-opinion selection toggle must exist before Delete is pressed,
					// since it is queried here; when selected, its annotations are deleted before
					// the normal selection delete.
					if (m_SecondOpinionSelectAnnotationsButton.isSelected())
					{
						onDeleteSoAnnotations();
					}

					onDeleteSelected(null);
					return(true);
				}

				// Alt+P starts camera capture only when the current module is an XRayModule and no
				// capture is already active; the key is consumed whenever the module matches, even
				// if starting fails.
				if (ke.isAltDown() && ke.getKeyCode() == KeyEvent.VK_P && m_App != null)
				{
					IRxModule mod = m_App.getCurrentModule();

					if (mod != null)
					{
						if (mod instanceof XRayModule)
						{
							try
							{
								XRayModule xRayModule = (XRayModule) mod;
								if (!xRayModule.isIntracamActive())
								{
									RxLogWriter.LOG.debug("(DEBUG) IntraCam process start request");
									xRayModule.onCaptureCam();
									
									try
									{
										// After starting capture, a release of P is sent through
										// Robot.
										Robot robot = new Robot();
										robot.keyRelease(KeyEvent.VK_P);
									}
									catch(AWTException e)
									{
										RxLogWriter.LOG.catching(e);
									}
								}
								else
								{
									RxLogWriter.LOG.debug("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
								}
							}
							catch (Exception ex)
							{
								RxLogWriter.LOG.debug("(DEBUG) could not open IntraCam dialog!");
							}

							return(true);
						}
					}
				}

				return(false);
			}
		});

	}

	/**
	 * Adds zoom, pan and region buttons to m_ZoomingButtons; in Smile Design mode it adds
	 * Before/After and contrast buttons and leaves out actual size, uniform zoom, magnifier and
	 * region adjustment.
	 */
	private void createViewButtons()
	{
		Action action = null;
		boolean isModeButton = true;
		
		// Add extra Before/After button for Smile Design
		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setDefaultMode();
					m_SmileDesignUI.onBeforeAfter();
				}
			};
			// The Before/After button is not registered as a mode button, unlike the ones that
			// follow.
			AbstractButton button = addButton(action, ResImg.loadIcon("i_beforeafter.png", false),
					ResImg.loadIcon("i_beforeafter_s.png", false), null, ResImg.TIP_BEFORE_AFTER, m_ZoomingButtons, false, "ResImg.TIP_BEFORE_AFTER");
			m_SmileDesignButtonIds.put(new Integer(119), button);
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Zoom and mode actions apply to every frame returned by the overview listener,
				// and each frame is cast, so all of them must be MainImageFrame instances.
				m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).setZoomToFit());
			}
		};
		AbstractButton button = addButton(action, ResImg.loadIcon("i_zoom_to_fit.png", !SMILEDESIGN),
				ResImg.loadIcon("i_zoom_to_fit_s.png", !SMILEDESIGN), null, ResImg.L_ZOOM_TO_FIT, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_TO_FIT");


		if (!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onZoomActual());
				}
			};
			button = addButton(action, ResImg.loadIcon("i_zoom_actual.png"), ResImg.loadIcon("i_zoom_actual_s.png"),
					ResImg.loadIcon("i_zoom_actual_h.png"), ResImg.L_ZOOM_ACTUAL, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_ACTUAL");

			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onZoomUniform());
				}
			};
			button = addButton(action, ResImg.loadIcon("i_zoom_uniform.png"), ResImg.loadIcon("i_zoom_uniform.png"),
					ResImg.loadIcon("i_zoom_uniform_h.png"), ResImg.L_ZOOM_UNIFORM, m_ZoomingButtons, isModeButton, "ResImg.L_ZOOM_UNIFORM");
			
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onMagnifierMode(e));
				}
			};
			button = addToggleButton(action, ResImg.loadIcon("i_magnifier.png"), ResImg.loadIcon("i_magnifier_s.png"),
					ResImg.loadIcon("i_magnifier_h.png"), ResImg.L_MAGNIFIER, m_ZoomingButtons, isModeButton, "ResImg.L_MAGNIFIER");
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onPanMode(e));
			}
		};
		m_ButtonPanMode = addToggleButton(action, ResImg.loadIcon("i_pan.png", !SMILEDESIGN),
				ResImg.loadIcon("i_pan_s.png", !SMILEDESIGN), null, ResImg.L_PAN, m_ZoomingButtons, isModeButton, "ResImg.L_PAN");
		// Pan mode starts selected.
		m_ButtonPanMode.setSelected(true);
		
		// Map button ID's onto JButton object
		if (SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// In Smile Design the contrast mode applies only to this frame, not to all
					// frames.
					onAdjustContrastMode(e);
				}
			};
			AbstractButton btn = addToggleButton(action, ResImg.loadIcon("i_optimize_contrast_8.png", false),
					ResImg.loadIcon("i_optimize_contrast_8_s.png", false), null, ResImg.TIP_ADJUST_CONTRAST, m_ZoomingButtons, isModeButton, "ResImg.TIP_ADJUST_CONTRAST");
			m_SmileDesignButtonIds.put(203, btn);
		}

		if (!SMILEDESIGN)
		{
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					m_ImgOverviewListener.getAllMultiFrames().forEach(f -> ((MainImageFrame) f).onAdjustROIs(e));
				}
			};
			m_AdjustROIsButton = addToggleButton(action, ResImg.loadIcon("icon_roi.png"), ResImg.loadIcon("icon_roi_s.png"),
					ResImg.loadIcon("icon_roi_h.png"), ResImg.TIP_ADJUST_ROI, m_ZoomingButtons, isModeButton, "ResImg.TIP_ADJUST_ROI");
			
			UsageTrackingTools.register(m_AdjustROIsButton, "ResImg.TIP_ADJUST_ROI");
		}
	}
	/* Action Buttons */

	// Inner class for button actions
	final class ButtonAction extends AbstractAction
	{
		/**
		 * The 31 default never survives, because the only constructor overwrites it; setType can
		 * change the value later so one button can switch tools.
		 */

		/**
		 * Annotation type passed to onDrawMode when the button fires; 31 until set by the
		 * constructor or setType.
		 */
		public int AnnotationType = 31;

		public ButtonAction(int annotationType)
		{
			this.AnnotationType = annotationType;
		}
		/**
		 * Called from the popup choices so that the button's next plain click sends the new type
		 * to onDrawMode.
		 */

		/**
		 * Lets one button switch which annotation type it draws without creating a new action.
		 */
		public void setType(int annotationType)
		{
			this.AnnotationType = annotationType;
		}
		/**
		 * Every click forwards the current type. For the length button, a plain click therefore
		 * goes to onDrawMode with 20 or 21, not to onMeasureLengthMode or onMeasureAngleMode;
		 * those are reached only through the popup entries.
		 */

		@Override
		public void actionPerformed(ActionEvent e)
		{
			onDrawMode(e, AnnotationType);
		}
	}

    /**
     * Creates every toolbar button in a fixed order, and that order is also the order within each
     * group list. Each button gets an action, three icons (normal, selected, rollover, with null
     * where there is none), a tooltip text, a group list, a mode flag and a key string. Most
     * actions cast the selected multi-frame to MainImageFrame, so a selected frame of any other
     * MultiImageFrame type would throw ClassCastException when the button fires.
     */
    private void createAnnotationButtons() {
        Action action = null;
        // True for tools that change what mouse input does on the image. It is switched to false
        // for the two show toggles and back to true before the free-hand tool.
        boolean isModeButton = true;

        // Calibration exists only outside smile design.
        if (!SMILEDESIGN) {
            // Calibration
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onCalibrationMode(e);
                }
            };
            // Stored in the inherited m_CalibrationButton field and grouped with the measurement
            // tools.
            m_CalibrationButton = addToggleButton(action,
                    ResImg.loadIcon("i_measure_calib.png"),
                    ResImg.loadIcon("i_measure_calib_s.png"),
                    ResImg.loadIcon("i_measure_calib_h.png"),
                    ResImg.TIP_MEASURE_CALIB,
                    m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
        }
        // Implant

            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 65);
                }
            };
            // This action passes draw type 65 to onDrawMode on the selected frame.
            m_GenericImplantButton = addToggleButton(action, ResImg.loadIcon("i_implant_32.png"),
                ResImg.loadIcon("i_implant_32_s.png"),
                ResImg.loadIcon("i_implant_32_h.png"),
                "Implant", m_MeasurementButtons, isModeButton, "Implant");
            // Removing it from m_MeasurementButtons keeps the generic implant tool out of the
            // measurement group. Only the SMILEDESIGN branch at the end of the method puts it
            // back, at the head of m_DrawingButtons.
            m_MeasurementButtons.remove(m_GenericImplantButton);


        // Angle
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureAngleMode(e);
            }
        };
        // The local button and abtn variables only hold the latest created button; each later
        // creation overwrites them.
        JToggleButton button = addToggleButton(action,
                ResImg.loadIcon("i_angle_32.png"),
                ResImg.loadIcon("i_angle_32_s.png"),
                ResImg.loadIcon("i_angle_32_h.png"),
                ResImg.TIP_MEASURE_ANGLE,
                m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_ANGLE");
            // Length and polyline measures
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureLengthMode(e);
            }
        };
        // Declared final so the corner-menu listener and its deferred runnables can reach the
        // button to change its selection and icons.
        final AbstractButton dbutton = addToggleButton(action,
                ResImg.loadIcon("i_length_32.png"),
                ResImg.loadIcon("i_length_32_s.png"),
                ResImg.loadIcon("i_length_32_h.png"),
                ResImg.TIP_MEASURE_LENGTH,
                m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");
            
        // Corner menu: long press or click in the lower right corner chooses length or polyline measure
        MouseListener ml1 = new MouseAdapter() {
            // Press timestamp in milliseconds from the event's getWhen, kept between the press and
            // release callbacks of the same button.
            long down;

            @Override
            public void mousePressed(MouseEvent me) {
                    // Overwritten on every press, so only the most recent press counts toward the
                    // long-press test.
                    down = me.getWhen();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                // Opens the popup on a press held longer than 500 ms, or on a release more than 25
                // px right and below the button's top-left corner. For example, press at 1000 and
                // release at 1600 gives 600 > 500 and opens it. A quick click at (30, 30) also
                // opens it, while a quick click at (10, 30) does not.
                if(me.getWhen() - down > 500 || (me.getX() > 25 && me.getY() > 25)) {
                        // A new popup and its two items are built on every qualifying release, so
                        // no menu state carries over between openings.
                        final JPopupMenu pop = new JPopupMenu();
                        final JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, 
                                RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png")));
                        it1.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // The mode switch is deferred with invokeLater so the button's
                                // selection, icons and mode change run after the menu item's own
                                // event handling has finished.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                            // The button is selected by code, so its action does
                                            // not fire. The mode is therefore set by calling
                                            // onMeasureLengthMode directly with a new ActionEvent
                                            // that names the button as source and copies its
                                            // action command.
                                            dbutton.setSelected(true);
                                            dbutton.setIcon(ResImg.loadIcon("i_length_32.png"));
                                            dbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
                                            // Cleared before the mode call so the flag already
                                            // shows plain length measuring when
                                            // onMeasureLengthMode runs.
                                            m_PolyMeasure = false;
                                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).
                                                    onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
                                    }
                                });
                            }
                        });
                        // Polyline variant: it swaps both button icons to the polyline images and
                        // sets m_PolyMeasure to true, then enters the same length mode as the
                        // plain item.
                        final JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, 
                                RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
                        it2.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                            dbutton.setSelected(true);
                                            dbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
                                            dbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
                                            m_PolyMeasure = true;
                                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).
                                                    onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
                                    }
                                });
                            }
                        });
                        pop.add(it1);
                        pop.add(it2);
                        // Shows the popup anchored 25 px right and down inside the pressed
                        // component, which is the source of the mouse event.
                        pop.show((Component) me.getSource(), 25, 25);
              }       

            }
        };
            // The listener is stored under the client property key and not registered with
            // addMouseListener in this method, so it takes effect only where that property is
            // read.
            dbutton.putClientProperty("Romexis.cornerMenu", ml1);
        
        // Profile and histogram tools are created only outside smile design.
        if (!SMILEDESIGN) {
            // Profile
                action = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureProfileMode(e);
                    }
                };
                addToggleButton(action,
                        ResImg.loadIcon("i_measure_profile.png"),
                        ResImg.loadIcon("i_measure_profile_s.png"),
                        ResImg.loadIcon("i_measure_profile_h.png"),
                        ResImg.TIP_MEASURE_PROFILE,
                        m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");
                // Histogram
                    action = new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowHistogramMode(e);
                        }
                    };
                    button = addToggleButton(action,
                            ResImg.loadIcon("i_measure_histogram.png"),
                            ResImg.loadIcon("i_measure_histogram_s.png"),
                            ResImg.loadIcon("i_measure_histogram_h.png"),
                            ResImg.TIP_MEASURE_HISTOGRAM,
                            m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_HISTOGRAM");
            
        }
        // Drawing ------------------------------------------------------------------------------
        // Line and polyline
        action = new AbstractAction() {
            // A plain click uses draw type 3 if the corner menu last chose polyline and 1
            // otherwise. For example, after picking polyline, later clicks keep passing 3 until
            // the line item is picked again.
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, m_PolyLine ? 3 : 1);

            }
        };
        // Final for the same reason as dbutton: the corner-menu runnables change its state and
        // icons.
        final AbstractButton dl = addToggleButton(action,
                ResImg.loadIcon("i_draw_line.png"),
                ResImg.loadIcon("i_draw_line_s.png"),
                ResImg.loadIcon("i_draw_line_h.png"),
                ResImg.TIP_DRAW_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_LINE");
            // Same corner-menu rule as the length button: a press held longer than 500 ms, or a
            // release past 25 px in both directions, opens the line/polyline choice.
            MouseListener ml = new MouseAdapter() {
                long down;

                @Override
                public void mousePressed(MouseEvent me) {
                    down = me.getWhen();
                }

                @Override
                public void mouseReleased(MouseEvent me) {

                    if (me.getWhen() - down > 500 || (me.getX() > 25 && me.getY() > 25)) {
                        final JPopupMenu pop = new JPopupMenu();
                        final JMenuItem it1 = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon((ResImg.loadIcon("i_draw_line.png"))));
                        it1.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {

                                        // As with the length menu, selecting the button by code
                                        // does not run its action. onDrawMode is therefore called
                                        // with an explicit draw type 1.
                                        dl.setSelected(true);
                                        dl.setIcon(ResImg.loadIcon("i_draw_line.png"));
                                        dl.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
                                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 1);
                                        // Set after the mode call, which already received the
                                        // explicit type; the flag only affects later plain clicks
                                        // on the button.
                                        m_PolyLine = false;
                                    }
                                });
                            }
                        });
                        final JMenuItem it2 = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_polyline.png")));
                        it2.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // The polyline item defers its changes the same way: polyline
                                // icons, draw type 3, then m_PolyLine set to true.
                                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {

                                        dl.setSelected(true);
                                        dl.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
                                        dl.setSelectedIcon(ResImg.loadIcon("i_draw_polyline_s.png"));
                                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 3);
                                        m_PolyLine = true;
                                    }
                                });
                            }
                        });
                        pop.add(it1);
                        pop.add(it2);
                        // Popup anchor matches the length tool's menu, offset 25 px into the
                        // button.
                        pop.show((Component) me.getSource(), 25, 25);
                    }
                }
            };

        // Stored under the same client property key as the length button, so both buttons share
        // one mechanism for their corner menus.
        dl.putClientProperty("Romexis.cornerMenu", ml);

        // Horizontal line
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 31);
            }
        };
        // Horizontal, vertical and arrow tools pass fixed draw types 31, 41 and 2 to onDrawMode.
        AbstractButton abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_horiz_line.png"),
                ResImg.loadIcon("i_draw_horiz_line_s.png"),
                ResImg.loadIcon("i_draw_horiz_line_h.png"),
                ResImg.TIP_DRAW_HORIZ_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");
        // Vertical line
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 41);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_vert_line.png"),
                ResImg.loadIcon("i_draw_vert_line_s.png"),
                ResImg.loadIcon("i_draw_vert_line_h.png"),
                ResImg.TIP_DRAW_VERT_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");
        // Arrow
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 2);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_arrow.png"),
                ResImg.loadIcon("i_draw_arrow_s.png"),
                ResImg.loadIcon("i_draw_arrow_h.png"),
                ResImg.TIP_DRAW_ARROW,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");

        // Polyline
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 3);
            }
        };
        
        
        // Spline curve
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 5);
            }
        };
        // Spline, rectangle, ellipse and text tools pass fixed draw types 5, 8, 6 and 11.
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_spline.png"),
                ResImg.loadIcon("i_draw_spline_s.png"),
                ResImg.loadIcon("i_draw_spline_h.png"),
                ResImg.TIP_DRAW_SPLINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");
        // Rect
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 8);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_rectangle.png"),
                ResImg.loadIcon("i_draw_rectangle_s.png"),
                ResImg.loadIcon("i_draw_rectangle_h.png"),
                ResImg.TIP_DRAW_RECT,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_RECT");
        // Ellipse
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 6);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_ellipse.png"),
                ResImg.loadIcon("i_draw_ellipse_s.png"),
                ResImg.loadIcon("i_draw_ellipse_h.png"),
                ResImg.TIP_DRAW_ELLIPSE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ELLIPSE");
        // Text
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 11);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_text.png"),
                ResImg.loadIcon("i_draw_text_s.png"),
                ResImg.loadIcon("i_draw_text_h.png"),
                ResImg.TIP_DRAW_TEXT,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");
        // Select annotation
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onSelectAnnotationMode(e);
            }
        };
        // Kept in a field, unlike most tools, so other code can change the select-annotation
        // toggle directly.
        m_SelectAnnotationButton = addToggleButton(action,
                ResImg.loadIcon("i_select_object.png"),
                ResImg.loadIcon("i_select_object_s.png"),
                ResImg.loadIcon("i_select_object_h.png"),
                ResImg.TIP_SELECT_ANNOTATION,
                m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");
        // Delete selected
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDeleteSelected(e);
            }
        };
        // Delete-selected is created as a mode toggle in the drawing group; its action calls
        // onDeleteSelected on the selected frame.
        button = addToggleButton(action,
                ResImg.loadIcon("i_delete_selected.png"),
                ResImg.loadIcon("i_delete_selected_s.png"),
                ResImg.loadIcon("i_delete_selected_h.png"),
                ResImg.L_DELETE_SELECTED_ANNOTATIONS,
                m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");
        // Show annotations
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowAnnotationsMode(e);
            }
        };
        // From here until it is reset, buttons are added as non-mode toggles, so they show
        // visibility on or off rather than joining the exclusive tool set.
        isModeButton = false;    // Visibility toggles are not mode buttons
        m_ButtonShowAnnotations = addToggleButton(action,
                ResImg.loadIcon("i_show_annotations.png"),
                ResImg.loadIcon("i_show_annotations_s.png"),
                ResImg.loadIcon("i_show_annotations_h.png"),
                ResImg.TIP_SHOW_ANNOTATIONS,
                m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
        // Sets the inherited flag before syncing the button, so the toggle and the frame state
        // both start with annotations shown.
        m_ShowAnnotations = true;
        m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
        // Show measurements
        if (!SMILEDESIGN) {
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowMeasurementsMode(e);
                }
            };
            m_ButtonShowMeasurements = addToggleButton(action,
                    ResImg.loadIcon("i_show_measurements.png"),
                    ResImg.loadIcon("i_show_measurements_s.png"),
                    ResImg.loadIcon("i_show_measurements_h.png"),
                    ResImg.TIP_SHOW_MEASUREMENTS,
                    m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");
            // Uses m_ShowAnnotations, which is true at this point, so measurements also start
            // shown.
            m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
        }
        // Free hand line
        isModeButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onSketchMode(e);
            }
        };
        button = addToggleButton(action,
                ResImg.loadIcon("i_draw_free_line.png"),
                ResImg.loadIcon("i_draw_free_line_s.png"),
                ResImg.loadIcon("i_draw_free_line_h.png"),
                ResImg.TIP_DRAW_FREE_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_FREE_LINE");
      
        /* Second opinion buttons */

        // Tooth Parts
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Tooth Parts button pressed");
                AbstractButton button = (AbstractButton) e.getSource();
                boolean bSelected = button.isSelected();
                // Tooth parts passes no category list and type 2. The toggle's current selected
                // state is the visibility to apply, and the frame is repainted afterwards to show
                // the change.
                setSecondOpinionAnnotationVisibility(null, null, bSelected, 2);
                repaintFrame();
            }
        };
        m_ToothPartsButton = addToggleButton(action,
                ResImg.loadIcon("i_tooth_parts.png"),
                ResImg.loadIcon("i_tooth_parts_S.png"),
                null, // No rollover icon
                ResImg.TIP_TOOTH_PARTS,
                m_SecondOpinionButtons, false, "ResImg.TIP_TOOTH_PARTS");

        // Bone levels
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Bone Levels button pressed");
                AbstractButton button = (AbstractButton) e.getSource();
                boolean bSelected = button.isSelected();
                // Bone levels limits the change to one category, the ID returned by
                // SecondOpinionTools.getBoneLevelsCategoryID, and uses type 1.
                LinkedList<Integer> affectedCategoryIDs = new LinkedList<>();
                affectedCategoryIDs.add(SecondOpinionTools.getBoneLevelsCategoryID());
                setSecondOpinionAnnotationVisibility(null, affectedCategoryIDs, bSelected, 1);
                repaintFrame();
            }
        };
        m_BoneLevelsButton = addToggleButton(action,
                ResImg.loadIcon("i_bone_levels.png"), 
                ResImg.loadIcon("i_bone_levels_S.png"),
                null, // No rollover icon
                ResImg.TIP_BONE_LEVELS,
                m_SecondOpinionButtons, false, "ResImg.TIP_BONE_LEVELS");
        // Starts selected, while tooth parts starts unselected, so the two second-opinion overlays
        // begin in different states.
        m_BoneLevelsButton.setSelected(true);

        // Show annotations
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                boolean bSelected = source.isSelected();
                RxLogWriter.LOG.info ("Second Opinion annotations visibility " + (bSelected?"on":"off"));
                // Every image control of this frame gets the new visibility. The state is also
                // stored in m_ShowSecondOpinionAnnotations before the repaint.
                for(ImageControl ctrl : m_ImageControls) {
                    ctrl.setShowSecondOpinionAnnotationsMode(bSelected);
                }
                m_ShowSecondOpinionAnnotations = bSelected;
                repaintFrame();
            }
        };
        m_SecondOpinionShowAnnotationsButton = addToggleButton(action,
                ResImg.loadIcon("i_show_annotations.png"),
                ResImg.loadIcon("i_show_annotations_s.png"),
                null, // No rollover icon
                ResImg.TIP_SHOW_ANNOTATIONS,
                m_SecondOpinionButtons, false, "ResImg.TIP_SHOW_ANNOTATIONS");
        // Starts selected, matching second-opinion annotations being shown by default.
        m_SecondOpinionShowAnnotationsButton.setSelected(true);

        // SO annotation select mode
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                boolean bSelected = source.isSelected();
                // Turns second-opinion selection on or off for all image controls of this frame;
                // there is no repaint here.
                for(ImageControl ctrl : m_ImageControls) {
                    ctrl.setSOAnnotationSelectionMode(bSelected);
                }
            }
        };
        // The only second-opinion button created as a mode button, because it changes how clicks
        // on the image behave.
        m_SecondOpinionSelectAnnotationsButton = addToggleButton(action,
                ResImg.loadIcon("i_select_object.png"),
                ResImg.loadIcon("i_select_object_s.png"),
                null, // No rollover icon
                ResImg.TIP_SELECT_ANNOTATION,
                m_SecondOpinionButtons, true, "ResImg.TIP_SELECT_ANNOTATION");

        // Trash button
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Trash button pressed");
                onDeleteSoAnnotations();
            }
        };
        // A plain button built with addButton, because deleting is a single action with no
        // selected state.
        m_SecondOpinionTrashButton = addButton(action, 
                ResImg.loadIcon("i_trash_large.png"), 
                ResImg.loadIcon("i_trash_large_S.png"),
                null, // No rollover icon
                ResImg.L_DELETE_SELECTED,
                m_SecondOpinionButtons, false, "ResImg.TIP_SO_DELETE_SELECTED");

        // Implant library and properties dialog buttons, only with either licensed feature
        if(m_App.isFeatureLicensed(126) || 
                m_App.isFeatureLicensed(104)) {
            // Opens or closes the implant library dialog according to the toggle's state, showing
            // a wait cursor while that call runs.
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    XRayModule xRayModule = null;
                    Cursor cc = null, cc2 = null;                  
                    // When the current module exists but is not an XRayModule, the action returns
                    // without touching the dialog. When m_App or its module is null, it continues
                    // without changing any cursor.
                    if(m_App != null) {
                        IRxModule mod2 = m_App.getCurrentModule();
                        if(mod2 != null) 
                        {
                            if(!(mod2 instanceof XRayModule))
                                return;
                            xRayModule = (XRayModule)mod2;
                        }
                    }
                    if(xRayModule != null) {
                        // Saves both the main panel's cursor and the selected image control's
                        // cursor before setting them to the wait cursor, so they can be restored
                        // afterwards.
                        cc = xRayModule.getMainPanel().getCursor();
                        cc2 = getSelectedImageControl().getCursor();
                        xRayModule.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        getSelectedImageControl().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    }
                    // The toggle is passed as the source before the visibility call, so the
                    // controller knows which button to keep in step with the dialog.
                    m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
                    m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
                    if(xRayModule != null) {
                        // Each saved cursor is restored only if it was non-null.
                        if (cc != null) xRayModule.getMainPanel().setCursor(cc);
                        if (cc2 != null) getSelectedImageControl().setCursor(cc2);
                    }
                }
            };
            m_ImplantDlgButton = addToggleButton(action,
                    ResImg.loadIcon("i_implant_library.png"),
                    ResImg.loadIcon("i_implant_library_s.png"),
                    ResImg.loadIcon("i_implant_library_h.png"),
                    ResImg.L_IMPLANT_LIBRARY,
                    m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");

            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // If the controller refuses to show the properties dialog and returns false,
                    // the toggle is deselected so its state matches the dialog.
                    m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
                    if(!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected())) {
                        m_ImplantPropDlgButton.setSelected(false); // revert the button state
                    }
                }
            };
            // Second implant button, also created only under the licence check and added to
            // m_ImplantButtons.
            m_ImplantPropDlgButton = addToggleButton(action,
                ResImg.loadIcon("i_implant_properties_dlg.png"),  
                ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
                ResImg.loadIcon("i_implant_properties_dlg_h.png"),
                ResImg.L_IMPLANT_PROPERTIES,
                m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
        }
        
        // In smile design the generic implant tool goes first in the drawing group, and the
        // remaining measurement buttons are appended. Calibration, profile, histogram and
        // show-measurements were never created, so what moves is whatever angle and length put
        // into the list. Clearing the list afterwards leaves a single combined group.
        if(SMILEDESIGN) {
            m_DrawingButtons.add(0, m_GenericImplantButton);
            for(AbstractButton btn:m_MeasurementButtons) {
                m_DrawingButtons.add(btn);
            }
            m_MeasurementButtons.clear();
        }
    }
	
	/**
	 * Creates Modality Specific Buttons- The SmileDesign Button Set has fewer buttons than other sets 
	 */
	private void createAnnotationButtonsSmileDesign() {
		{
			/* Measurements */
			Action action = null;
			// Stays true for every tool button; it is switched to false further down only for the
			// visibility toggles and the implant dialog buttons.
			boolean isModeButton = true;
			
			
			// Calibration is left out of the SmileDesign set, so m_CalibrationButton is not
			// assigned here in that mode.
			if (!SMILEDESIGN)
			{
				/* Calibration */
				action = new AbstractAction() 
		    	{
		    		public void actionPerformed(ActionEvent e) { onCalibrationMode(e); }
		    	};
		
		    	m_CalibrationButton = addToggleButton(action,ResImg.loadIcon("i_measure_calib.png",false), ResImg.loadIcon("i_measure_calib_s.png",false), null,
		    	    		ResImg.TIP_MEASURE_CALIB, m_MeasurementButtons,isModeButton,"ResImg.TIP_MEASURE_CALIB");
		    	
			}
			
			//Generic Implant
			action = new AbstractAction()
	    	{
				public void actionPerformed(ActionEvent e)  { onDrawMode(e, 65); }
			};
			
			// Its action sends type 65 straight to onDrawMode instead of going through
			// ButtonAction, so its type cannot be switched by setType.
			m_GenericImplantButton = addToggleButton(action,ResImg.loadIcon("i_implant_32.png",false),ResImg.loadIcon("i_implant_32_s.png",false), null,
					ResImg.L_IMPLANT, m_MeasurementButtons, isModeButton,"ResImg.L_IMPLANT");
			
			m_MeasurementButtons.remove(m_GenericImplantButton);//Removed from list to add later at 0 index
			
			/*ANGLE AND LINE LENGTH ACTION*/
				
			action = new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)  { onMeasureLengthMode(e); }
			};		
			// Built with a ButtonAction of type 20 so that the popup entries can later retarget
			// the same button to polyline or angle.
			final AbstractButton measLengthbutton = addToggleButton(new ButtonAction(20),ResImg.loadIcon("i_length_32.png",false), ResImg.loadIcon("i_length_32_s.png",false), null,ResImg.TIP_MEASURE_LENGTH, m_MeasurementButtons, isModeButton,"ResImg.TIP_MEASURE_LENGTH");
			 
			// Tells a normal click from a request for the tool menu. The press time is kept in
			// down and compared against the release time.
			MouseListener ml1 = new MouseAdapter() 
			{
		          long down; // time in milliseconds
		          
		            public void mousePressed(MouseEvent me) 
				     {
		            	// save the time when the mouse went down
		            	down = me.getWhen(); 
			            // On platforms that report the popup trigger on press rather than release,
			            // the menu opens right away instead of waiting for the button to be let
			            // go.
			            if (me.isPopupTrigger()) 
			            {
			            	mouseReleased(me);
			            }
				     }
				     public void mouseReleased(MouseEvent me) 
				     {
				    	 
				        // The menu opens on a popup trigger, on a hold longer than 500 ms, or when
				        // the release point is beyond 25 pixels on both axes. For example, a press
				        // at 1000 ms released at 1600 ms gives 600 > 500 and qualifies. A quick
				        // release at x 30, y 28 also qualifies, while x 30, y 10 does not.
				        if (me.isPopupTrigger() || ((me.getWhen() - down) > 500) 
				        		|| ((me.getX() > 25) && (me.getY() > 25))) //Long press or corner press
				        {
				        	// A fresh menu is built on every qualifying release, and each entry's
				        	// listener captures the same final measLengthbutton.
				        	JPopupMenu pop = new JPopupMenu();
				        	
			                JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png",false)));
			                it1.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	// The button change is queued on the event thread, so it runs
			                    	// after the menu item's own action event has been fully
			                    	// handled.
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		// Selecting, reskinning and retyping the one button
				                    		// makes it stand for the chosen tool until another
				                    		// entry is picked.
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_length_32.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH);
				                            m_PolyMeasure = false;
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(20);
				                            // The synthetic event names the button as its source,
				                            // not the menu item, and carries the menu event's id
				                            // and the button's action command.
				                            onMeasureLengthMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png",false)));
			                it2.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH_POLYLINE);
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(20);
				                            // The type stays 20, as for plain length, so this flag
				                            // is the only thing that tells polyline mode apart
				                            // from plain length.
				                            m_PolyMeasure = true;
				                            onMeasureLengthMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it3 = new JMenuItem(ResImg.TIP_MEASURE_ANGLE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_angle_32.png",false)));
			                it3.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		measLengthbutton.setSelected(true);
				                    		measLengthbutton.setIcon(ResImg.loadIcon("i_angle_32.png",false));
				                    		measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_angle_32_s.png",false));
				                            measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_ANGLE);
				                            ((ButtonAction)(measLengthbutton.getAction())).setType(21);
				                            m_PolyMeasure = false;	
				                            // Angle mode is entered directly here, while the
				                            // button's type becomes 21 so that later plain clicks
				                            // pass 21 to onDrawMode.
				                            onMeasureAngleMode(new ActionEvent(measLengthbutton, ae2.getID(), measLengthbutton.getActionCommand()));
			                    		}
			                    	});
			                    }
			                });
			                
			                pop.add(it1);
			                pop.add(it2);
			                pop.add(it3);
			                
			                // Shown at 25,25 inside the pressed button, the same point used above
			                // as the corner threshold.
			                pop.show((Component) me.getSource(), 25, 25);
				        }
				     }
			};
			
			// Stored as a client property instead of being added with addMouseListener, so it acts
			// only where code reads the Romexis.cornerMenu property from the button.
			measLengthbutton.putClientProperty("Romexis.cornerMenu", ml1);
			
			
			// The profile and histogram tools exist only outside SmileDesign; both join
			// m_MeasurementButtons as mode buttons.
			if (!SMILEDESIGN)
			{
	    		action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)  { onMeasureProfileMode(e); }
				};
				
			    AbstractButton button = addToggleButton(action,ResImg.loadIcon("i_measure_profile.png",false), ResImg.loadIcon("i_measure_profile_s.png",false),
			    		ResImg.loadIcon("i_measure_profile_h.png",false), ResImg.TIP_MEASURE_PROFILE, m_MeasurementButtons,isModeButton,"ResImg.TIP_MEASURE_PROFILE");
			    action = new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)  { onShowHistogramMode(e); }
				};
	
			    button = addToggleButton(action,ResImg.loadIcon("i_measure_histogram.png",false), ResImg.loadIcon("i_measure_histogram_s.png",false),
			    			ResImg.loadIcon("i_measure_histogram_h.png",false), ResImg.TIP_MEASURE_HISTOGRAM, m_MeasurementButtons,isModeButton,ResImg.TIP_MEASURE_HISTOGRAM);
		    			
			}
			
			/* Drawing Tools */
	    
	    
		    addToggleButton(new ButtonAction(31), ResImg.loadIcon("i_draw_horiz_line.png",false), ResImg.loadIcon("i_draw_horiz_line_s.png",false), null,
		    		ResImg.TIP_DRAW_HORIZ_LINE, m_DrawingButtons, isModeButton,"ResImg.TIP_DRAW_HORIZ_LINE");
		    
		    // Each of these drawing tools sends its fixed ButtonAction type, here 31, 41 and 5, to
		    // onDrawMode on every click.
		    addToggleButton(new ButtonAction(41), ResImg.loadIcon("i_draw_vert_line.png",false), ResImg.loadIcon("i_draw_vert_line_s.png",false), null,
		    		ResImg.TIP_DRAW_VERT_LINE, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_VERT_LINE");  
		    
		    addToggleButton(new ButtonAction(5), ResImg.loadIcon("i_draw_spline.png",false), ResImg.loadIcon("i_draw_spline_s.png",false), null,
		    		ResImg.TIP_DRAW_SPLINE, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_SPLINE");
		    		    
		    // Starts as the arrow tool with type 2; its corner menu can switch it to type 1, 8 or
		    // 6, each with matching icons and tooltip.
		    final AbstractButton drawFiguresBtn = addToggleButton(new ButtonAction(2),ResImg.loadIcon("i_draw_arrow.png",false), ResImg.loadIcon("i_draw_arrow_s.png",false), null,
		    		ResImg.TIP_DRAW_ARROW, m_DrawingButtons, isModeButton,"ResImg.TIP_DRAW_ARROW");
		    
		    // Uses the same press-timing and corner rules as the length button's listener, and
		    // also writes a debug log line whenever the menu opens.
		    MouseListener ml2 = new MouseAdapter() 
			{
		          long down; // time in milliseconds
		          
		          public void mousePressed(MouseEvent me) 
				     {
		            	    // save the time when the mouse went down
				        	down = me.getWhen(); 
				            if (me.isPopupTrigger()) {
				                mouseReleased(me);
				            }
				     }
				     public void mouseReleased(MouseEvent me) 
				     {
				    	 
				        if (me.isPopupTrigger() || ((me.getWhen() - down) > 500) 
				        		|| ((me.getX() > 25) && (me.getY() > 25))) //Long press or corner press
				        {
				            RxLogWriter.LOG.debug("Line Draw Button Long/Corner Press");
				        	JPopupMenu pop = new JPopupMenu();
				        	
			                JMenuItem it0 = new JMenuItem(ResImg.TIP_DRAW_LINE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
			                it0.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_line.png"));
				                    		// Unlike the length menu, these entries also replace
				                    		// the rollover and pressed icons, so hovering and
				                    		// pressing show the chosen shape rather than the
				                    		// previous one.
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_LINE);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(1);
				                            // The same number is stored on the action and passed
				                            // directly, so this immediate call and later plain
				                            // clicks use matching types.
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),1);
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it1 = new JMenuItem(ResImg.TIP_DRAW_ARROW,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_arrow.png")));
			                it1.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_arrow.png"));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_arrow_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ARROW);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(2);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),2);
			                    		}
			                    	});
			                    }
			                });

			                JMenuItem it2 = new JMenuItem(ResImg.TIP_DRAW_RECT,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_rectangle.png",false)));
			                it2.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_rectangle.png",false));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_rectangle_h.png",false));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_rectangle_h.png",false));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_rectangle_s.png",false));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_RECT);
				                            // Every shape choice clears m_PolyLine, so after any
				                            // of them the flag is false.
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(8);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),8);
			                    		}
			                    	});
			                    }
			                });
			                
			                JMenuItem it3 = new JMenuItem(ResImg.TIP_DRAW_ELLIPSE,RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_ellipse.png",false)));
			                it3.addActionListener(new ActionListener() 
			                {
			                    public void actionPerformed(final ActionEvent ae2) 
			                    {
			                    	SwingUtilities.invokeLater(new Runnable() 
			                    	{
			                    		public void run() 
			                    		{
				                    		drawFiguresBtn.setSelected(true);
				                    		drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_ellipse.png"));
				                    		drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
				                    		drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
				                    		drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_ellipse_s.png"));
				                            drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ELLIPSE);
				                            m_PolyLine = false;
				                            ((ButtonAction)(drawFiguresBtn.getAction())).setType(6);
				                            onDrawMode(new ActionEvent(drawFiguresBtn, ae2.getID(), drawFiguresBtn.getActionCommand()),6);
			                    		}
			                    	});
			                    }
			                });
			                pop.add(it0);
			                pop.add(it1);
			                pop.add(it2);
			                pop.add(it3);
			                
			                
			                
			                pop.show((Component)me.getSource(), 25, 25);
				        }
				     }
			};
		    
			drawFiguresBtn.putClientProperty("Romexis.cornerMenu", ml2);
		    
			action = new AbstractAction()
			{
				// The text tool calls onDrawMode with 11 directly, so its type is fixed and has no
				// popup.
				public void actionPerformed(ActionEvent e) { onDrawMode(e, 11); }
			};
			addToggleButton(action,ResImg.loadIcon("i_draw_text.png",false), ResImg.loadIcon("i_draw_text_s.png",false), null,
					ResImg.TIP_DRAW_TEXT, m_DrawingButtons,isModeButton,"ResImg.TIP_DRAW_TEXT");
	    
			/* Select Existing */
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) { onSelectAnnotationMode(e); }
			};
	  
			// Kept in a field because other code needs this button outside the build; it joins the
			// drawing group as a mode button.
			m_SelectAnnotationButton = addToggleButton(action,ResImg.loadIcon("i_select_object.png",false), ResImg.loadIcon("i_select_object_s.png",false), null,
	    			ResImg.TIP_SELECT_ANNOTATION,  m_DrawingButtons, isModeButton,"ResImg.TIP_SELECT_ANNOTATION");
	    
			/* Delete Selected */  
			action = new AbstractAction() { public void actionPerformed(ActionEvent e) { onDeleteSelected(e); } };
			  
			 m_DeleteAnnotationButton = addToggleButton(action,ResImg.loadIcon("i_delete_selected.png",false),
					 ResImg.loadIcon("i_delete_selected_s.png",false), null,
					 ResImg.L_DELETE_SELECTED_ANNOTATIONS, m_DrawingButtons, isModeButton,"ResImg.L_DELETE_SELECTED_ANNOTATIONS");
	   
			    action = new AbstractAction() 
			    {
			    	public void actionPerformed(ActionEvent e)  { onShowAnnotationsMode(e); }
			    };
			  
			    
			    // From here on, buttons are built as non-mode toggles: the two visibility switches
			    // and the implant dialog buttons.
			    isModeButton = false;
			    m_ButtonShowAnnotations = addToggleButton(action,ResImg.loadIcon("i_show_annotations.png",false),
			    		ResImg.loadIcon("i_show_annotations_s.png",false), null,  ResImg.TIP_SHOW_ANNOTATIONS, m_DrawingButtons, 
			    		isModeButton,"ResImg.TIP_SHOW_ANNOTATIONS");
			    // Annotations start visible, and the button's selected state is set to match so
			    // the toggle does not show the opposite of the real state.
			    m_ShowAnnotations = true;
			    m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
			    
			    // The button is still built and selected here; it is only taken out of the drawing
			    // group, so no SmileDesign group shows it.
			    if(SMILEDESIGN)
			    	m_DrawingButtons.remove(m_ButtonShowAnnotations);//Hide ButtonShowAnnotations
			    
			    if (!SMILEDESIGN)
			    {
			    	action = new AbstractAction()
			    	{
			    		public void actionPerformed(ActionEvent e)  { onShowMeasurementsMode(e); }
				  };
			
				    m_ButtonShowMeasurements = addToggleButton(action,ResImg.loadIcon("i_show_measurements.png"),
				    		ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),
				    		ResImg.TIP_SHOW_MEASUREMENTS ,m_MeasurementButtons, isModeButton,"ResImg.TIP_SHOW_MEASUREMENTS");
				    // Starts selected from m_ShowAnnotations, which was just set to true, so both
				    // visibility toggles begin switched on.
				    m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
			    
			    }    
			    // The implant dialog buttons are added only if feature 126 or 104 is licensed;
			    // otherwise both fields stay null and m_ImplantButtons stays empty.
			    if(m_App.isFeatureLicensed(126)
			    		|| m_App.isFeatureLicensed(104)) 
			    {
				    action = new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									
									// The button is registered as the source before visibility is
									// changed, and the dialog then follows the toggle's new
									// selected state, shown when selected and hidden when not.
									m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
									m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
	
							}
						};          
						m_ImplantDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), 
						ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY,  m_ImplantButtons, isModeButton,"ResImg.L_IMPLANT_LIBRARY");
				    
						action = new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								
								// ImplantPropertiesDialog
								m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
								// When the controller returns false, the toggle is forced back to
								// unselected so that its state matches the dialog not being shown.
								if (!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected()))
									m_ImplantPropDlgButton.setSelected(false);
							}
						};
						m_ImplantPropDlgButton = addToggleButton(action, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
						ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES,  m_ImplantButtons, isModeButton,"ResImg.L_IMPLANT_PROPERTIES");
			    
			    }
	    
	    // In SmileDesign the measurement group is folded into the drawing group. Traced: the
	    // measurement list holds only the length button here, so drawing becomes generic implant,
	    // length, then the 31, 41 and 5 tools, the shape button, text, select and delete.
	    if(SMILEDESIGN)
	    {
	    	m_DrawingButtons.add(0,m_GenericImplantButton); //Add at index 0- Start
	    	
	    	//Add all the Measurement Buttons to the DrawingButtons
	    	for(int i=0; i<m_MeasurementButtons.size(); i++)
	    	{
	    		AbstractButton btn = m_MeasurementButtons.get(i);
	    		// Using i+1 places each measurement button after the generic implant and the
	    		// buttons already moved, which keeps their original order.
	    		m_DrawingButtons.add(i+1, btn);
	    	}
	    	//Lastly Clear the MeasurementButtons- So they don't come up for SmileDesign
	    	m_MeasurementButtons.clear();
	    }
	}
	
	}
    /**
     * Receives the colour-stripe ActionEvents; it is null until createSmileDesignButtons stores
     * its argument here.
     */
	/**
	 * Receives the rebuilt events from onSmileAction; while it is null, smile actions are ignored.
	 */

    /** ActionListener for the SmileAction */
    ActionListener m_SmileDesignActionListener = null;

    /** SO object browsers */
    SecondOpinionObjectBrowserGroup m_SecondOpinionPathologyObjectBrowserGroup = null;
    SecondOpinionObjectBrowserGroup m_SecondOpinionNonPathologyObjectBrowserGroup = null;

    /**
     * Create a plain button without an action, sized to its icon.
     */
    public static JButton createPlainButton(ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon) {
        // The button has no action, so callers must attach listeners themselves; icon must be
        // non-null because its image fixes the size.
        JButton button = new JButton();
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);
        // Without a rollover icon, the selected icon doubles as the hover look.
        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);
        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        // Determine size from actual image
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        // Minimum, preferred and maximum sizes are all pinned to the image size, so layouts cannot
        // stretch or shrink the button.
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setOpaque(false);
        return button;
    }

    /**
     * Add a toggle button to the given button list. Will become a mode controlled
     * button if isModeButton is true.
     * 
     * @param action
     *            The corresponding action with the default text
     * @param icon
     *            Icon for the UI component
     * @param toolTip
     *            Tool tip for the UI component
     */
    protected JToggleButton addToggleButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton> buttonList, boolean isModeButton, String textForTracking) {
        // Writing the tool tip into the action first means the toggle button created from it picks
        // up the same description.
        action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
        JToggleButton button = new JToggleButton(action);
        button.setToolTipText(toolTip);
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);
        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);
        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        // The trackName client property carries textForTracking on the button for code that reads
        // client properties.
        button.putClientProperty("trackName", textForTracking);

        // A null buttonList is allowed here; the button is then only kept in m_ViewButtons when
        // isModeButton is true.
        if (buttonList != null)
            buttonList.add(button);

        if (isModeButton)
            m_ViewButtons.add(button);

        if (icon != null) {
            // Determine size from actual image
            Image image = icon.getImage();
            int w = image.getWidth(null);
            int h = image.getHeight(null);
            // Icons wider than 32 pixels are shown at half size. For example, 64x48 becomes 32x24
            // and 32x32 stays as it is, while 33x40 becomes 16x20 because of integer division.
            if (w > 32) {
                w /= 2;
                h /= 2;
            }
            button.setMinimumSize(new Dimension(w, h));
            button.setPreferredSize(new Dimension(w, h));
            button.setMaximumSize(new Dimension(w, h));
        }
        button.setOpaque(false);
        return button;
    }

    /**
     * Add a normal button to the given button list.
     * 
     * @param action
     *            The corresponding action with the default text
     * @param icon
     *            Icon for the UI component
     * @param toolTip
     *            Tool tip for the UI component
     */
    protected JButton addButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, LinkedList<AbstractButton>  buttonList,
            boolean isModeButton, String textForTracking) {
        // Unlike addToggleButton, this method has no null checks: buttonList and icon must both be
        // non-null, and the icon is used at its full size.
        action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
        JButton button = new JButton(action);
        button.setIcon(icon);
        button.setSelectedIcon(selectedIcon);
        button.setPressedIcon(selectedIcon);

        if (rolloverIcon != null)
            button.setRolloverIcon(rolloverIcon);
        else
            button.setRolloverIcon(selectedIcon);

        button.setRolloverSelectedIcon(selectedIcon);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.putClientProperty("trackName", textForTracking);

        buttonList.add(button);

        if (isModeButton)
            m_ViewButtons.add(button);

        // Determine size from actual image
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
     * Switch into/out of ZoomIn mode. If switched out of ZoomIn mode the button
     * causing execution of this methods will be deselected.
     */
    private void onZoomInMode(ActionEvent e) {
        // The source must be an AbstractButton, or the cast throws; its selection state after the
        // click decides whether the mode is entered or left.
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // This handler does not call onModeChangeStarted, so a registered contrast undo listener
        // stays registered across a zoom mode change.
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setZoomInMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of ZoomOut mode. If switched out of ZoomOut mode the
     * button causing execution of this methods will be deselected.
     */
    private void onZoomOutMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setZoomOutMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * de/select zoom uniform
     * 
     */
    public void onZoomUniform() {
        // Applies setUniformScaling with the arguments 3, 1, 2, 4 and 5 in this fixed order, then
        // repaints once at the end instead of after each call.
        setUniformScaling(3);
        setUniformScaling(1);
        setUniformScaling(2);
        setUniformScaling(4);
        setUniformScaling(5);

        m_MainPanel.repaint();
    }

    /**
     * Switch back to original zoom.
     */
    private void onZoomActual() {
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.zoomActual();
        }
        // Resets zoom in every control and then hands the overview button, not a clicked source,
        // to delselectButtons.
        delselectButtons(m_OverviewButton);
        m_MainPanel.repaint();
    }

    /**
     * Switch into/out of Magnifier mode. If switched out of Magnifier mode the
     * button causing execution of this methods will be deselected.
     */
    private void onMagnifierMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // onModeChangeStarted runs before the controls switch, so the contrast undo listener is
        // dropped before the new mode takes effect.
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMagnifierMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * ShowOverview mode handler; does nothing.
     */
    private void onShowOverviewMode(ActionEvent e) {
    }

    /**
     * Switch into/out of Flashlight mode. If switched out of Flashlight mode the
     * button causing execution of this methods will be deselected.
     */
    private void onFlashlightMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setFlashlightMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch image controls into/out of Flashlight setup mode. If
     * switched out of Flashlight mode the button causing execution of this
     * methods will be deselected.
     */
    private void onFlashlightSetup(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setFlashlightSetupMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of Pan mode. If switched out of Pan mode the button
     * causing execution of this methods will be deselected.
     */
    private void onPanMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setPanMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Switch into/out of Adjust Contrast & Brightness mode. If switched out of mode
     * the button causing execution of this methods will be deselected/selected.
     */
    private void onAdjustContrastMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // Always false here, so the controls enter contrast and brightness mode without their
        // OK/Cancel panel.
        boolean showOkCancelPanel = false;

        onModeChangeStarted();

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustContrastBrightnessMode(bSelected, showOkCancelPanel);
            // Image processing operations are blocked for as long as the contrast mode is on, and
            // allowed again when it is turned off.
            ctrl.setAllowIPoperations(!bSelected);
        }

        delselectButtons(source);

        // The listener is added only after onModeChangeStarted has run. In the reverse order, the
        // fresh listener would be removed at once by that call.
        if (SMILEDESIGN) {
            if (bSelected) {
                addUndoListenerAdjustContrastMode();
            } else {
                removeUndoListenerAdjustContrastMode();
            }
        }
    }

    @Override
    protected void onModeChangeStarted() {
        RxLogWriter.LOG.debug("MainImageFrame::onModeChangeStarted()");
        removeUndoListenerAdjustContrastMode();
    }

    private void removeUndoListenerAdjustContrastMode() {
        RxLogWriter.LOG.debug("MainImageFrame::removeUndoListenerAdjustContrastMode");
        // The field is cleared only when the manager exists; if getInstance returns null, the old
        // reference is kept.
        if (m_UndoManagerListenerAdjustContrastMode != null) {
            UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
            if (mgr != null) {
                mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
                m_UndoManagerListenerAdjustContrastMode = null;
            }
        }
    }

    private void addUndoListenerAdjustContrastMode() {
        UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        if (mgr != null) {
            // Any earlier listener is unregistered before it is replaced, so at most one contrast
            // listener from this frame is ever registered.
            if (m_UndoManagerListenerAdjustContrastMode != null) {
                mgr.removeUndoListener(m_UndoManagerListenerAdjustContrastMode);
            }
            // On undo or redo start, every control leaves contrast mode and regains IP operations
            // before the undo manager changes the image.
            m_UndoManagerListenerAdjustContrastMode = new IUndoManagerListener() {
                @Override
                public void onRedoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted");
                    for (ImageControl ctrl : m_ImageControls) {
                        ctrl.setRefreshMainFrame(false);
                        ctrl.setAdjustContrastBrightnessMode(false, false);
                        ctrl.setAllowIPoperations(true);
                    }

                    // setSelected does not fire the button's ActionListeners, so
                    // onAdjustContrastMode is not rerun and this listener stays registered until
                    // the next mode change.
                    AbstractButton btn = getSmileDesignButton(203);
                    if (btn != null)
                        btn.setSelected(false);
                }

                @Override
                public void onRedoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
                }

                @Override
                public void onUndoStarted() {

                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener >");
                    for (ImageControl ctrl : m_ImageControls) {
                        ctrl.setRefreshMainFrame(false);
                        ctrl.setAdjustContrastBrightnessMode(false, false);
                        ctrl.setAllowIPoperations(true);
                    }

                    AbstractButton btn = getSmileDesignButton(203);
                    if (btn != null)
                        btn.setSelected(false);
                    
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted C&B listener <");

                }

                @Override
                public void onUndoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
                }

            };
            // If the manager is null, nothing is registered and the field keeps its previous
            // value.
            mgr.addUndoListener(m_UndoManagerListenerAdjustContrastMode);
        }
    }

    private void removeUndoListenerCloneBrushMode() {
        if (m_UndoManagerListenerCloneBrushMode != null) {
            UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
            if (mgr != null) {
                mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
                m_UndoManagerListenerCloneBrushMode = null;
            }
        }
    }

    private void addUndoListenerCloneBrushMode() {
        UndoManager mgr = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        if (mgr != null) {
            if (m_UndoManagerListenerCloneBrushMode != null) {
                mgr.removeUndoListener(m_UndoManagerListenerCloneBrushMode);
            }
            m_UndoManagerListenerCloneBrushMode = new IUndoManagerListener() {
                @Override
                public void onRedoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoStarted CloneBrush listener");
                    // The cast requires the SmileDesign button found for 202 to be a
                    // JToggleButton; any other button type would throw ClassCastException.
                    JToggleButton btn = (JToggleButton) getSmileDesignButton(202);
                    if (btn != null && btn.isSelected()) {
                        // doClick fires the button's action, so the clone brush handler runs its
                        // own leave-mode path; setSelected then forces the unselected state in
                        // case that handler changed it.
                        btn.doClick(); // deselect
                        btn.setSelected(false);
                        RxLogWriter.LOG.debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
                    }
                }

                @Override
                public void onRedoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onRedoFinished");
                }

                @Override
                public void onUndoStarted() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoStarted CloneBrush listener");

                    JToggleButton btn = (JToggleButton) getSmileDesignButton(202);
                    if (btn != null && btn.isSelected()) {
                        btn.doClick(); // deselect
                        btn.setSelected(false);
                        RxLogWriter.LOG.debug("CloneBrush btn:" + btn + " selected: " + btn.isSelected());
                    }
                }

                @Override
                public void onUndoFinished() {
                    RxLogWriter.LOG.debug("MainImageFrame.onUndoFinished");
                }

            };
            mgr.addUndoListener(m_UndoManagerListenerCloneBrushMode);
        }
    }

    /**
     * Switch into/out of Adjust Print Crop mode. If switched out of mode the button
     * causing execution of this methods will be deselected/selected.
     */
    private void onAdjustPrintCrop(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        boolean showOkCancelPanel = false;

        onModeChangeStarted();

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setRefreshMainFrame(false);
            ctrl.setAdjustPrintCrop(bSelected, showOkCancelPanel);
            // The flag is assigned inside the loop, so with no image controls it keeps its
            // previous value.
            m_UsePrintCrop = bSelected;
        }

        delselectButtons(source);
    }

    /**
     * Switch into/out of ROI mode.
     */
    private void onAdjustROIs(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAdjustROIs(bSelected);
        }
        delselectButtons(source);
        // Annotations are forced visible whether the ROI mode was entered or left, and the show
        // annotations button is synced to match.
        setShowAnnotationsMode(true);
    }

    /**
     * Switch into/out of Calibration mode.
     */
    private void onCalibrationMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();

        // inform smile design about mode change
        if (SMILEDESIGN && m_SmileDesignUI != null) {
            // SmileDesignUI is told about the calibration change before onModeChangeStarted and
            // before the controls switch mode.
            m_SmileDesignUI.onCalibrationModeStarted(bSelected);
        }

        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setCalibrationMode(bSelected);
        }
        delselectButtons(source);
        // Annotations and measurements are made visible on both entering and leaving calibration,
        // so calibration marks are never hidden by an earlier toggle.
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Called when calibration has finished; restores the smile design views.
     */
    @Override
    public void onCalibrationModeFinished() {
        // smile design
        if (SMILEDESIGN && m_SmileDesignUI != null) {
            // Restores the SmileDesign view after calibration: intra-oral view 1 is shown and the
            // teeth and smile layers are switched back on.
            m_SmileDesignUI.onShowIntraOral(1);
            m_SmileDesignUI.showTeeth(true);
            m_SmileDesignUI.showSmile(true);
        }
    }

    /**
     * Switch into/out of Measure Angle mode.
     */
    private void onMeasureAngleMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureAngleMode(bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Switch into/out of Measure Length mode.
     */
    private void onMeasureLengthMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureLengthMode(bSelected);
            // Passes the current m_PolyMeasure flag, which starts false and is not changed in this
            // class, to every control along with the length mode.
            ctrl.setPolyMeasure(m_PolyMeasure);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Switch into/out of Measure Profile mode.
     */
    private void onMeasureProfileMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setMeasureProfileMode(bSelected);
            // Like contrast mode, profile measuring blocks IP operations for as long as it is
            // active.
            ctrl.setAllowIPoperations(!bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Toggle into/out of Show Histogram mode.
     */
    private void onShowHistogramMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowHistogramMode(bSelected);
            // Turn off IP operations when in Histogram mode.
            ctrl.setAllowIPoperations(!bSelected);
        }
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);

        setShowMeasurementsMode(true); // smile design
    }

    /**
     * Toggle annotation selection mode.
     */
    private void onSelectAnnotationMode(ActionEvent e) {
        // Here onModeChangeStarted runs before the source is read; the order does not matter,
        // because that call only touches the undo listener.
        onModeChangeStarted();
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAnnotationSelectionMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Show annotations in image controls.
     */
    private void onShowAnnotationsMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        // Selecting the button shows annotations and deselecting it hides them in every control.
        setShowAnnotationsMode(source.isSelected());
    }

    /**
     * Toggle annotation selection mode for second opinion annotations.
     */
    private void onSOSelectAnnotationMode(ActionEvent e) {
        onModeChangeStarted();
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        // Uses the same control switch as ordinary annotation selection; only the button that
        // triggers it differs.
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setAnnotationSelectionMode(bSelected);
        }
        delselectButtons(source);
    }

    /**
     * Convenience method to switch annotations on and off.
     * 
     * @param show
     *            true if case of show
     * 
     * smile design use: "select" or "display" button for annotation mode;
     * setting m_ButtonShowAnnotations
     */
    void setShowAnnotationsMode(boolean show) {
        // m_ButtonShowAnnotations must be non-null, since unlike the measurements button it is
        // used without a check. setSelected keeps it in step without firing its action again.
        m_ShowAnnotations = show;
        m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowAnnotationsMode(m_ShowAnnotations);
        }

        // One repaint after all controls are updated keeps the frame from redrawing once per
        // control.
        repaintFrame();
    }

    /**
     * Convenience method to switch measurements on and off.
     */
    private void onShowMeasurementsMode(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        setShowMeasurementsMode(source.isSelected());
    }

    /**
     * enable or disable sketch mode
     */

    private void onSketchMode(ActionEvent e) {
        // Events whose source is not an AbstractButton are ignored, so sketch mode cannot be
        // toggled from such sources.
        if (e.getSource() instanceof AbstractButton) { // smile design
            AbstractButton button = (AbstractButton) e.getSource();
            boolean bSelected = button.isSelected();
            onModeChangeStarted();
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.setRefreshMainFrame(true);
                // Unlike the other modes, the controls are set to refresh the main frame, since
                // drawing has to be shown live.
                ctrl.setDrawMode(53, bSelected);
                // Leaving sketch mode removes every annotation of type 53 from each control, so
                // sketches are discarded rather than kept.
                if (!bSelected)
                    ctrl.removeAnnosOfType(53);
            }
            repaintFrame();
            delselectButtons(button);
            m_ShowAnnotations = true;
            setShowAnnotationsMode(true);
        }
    }

    /**
     * Convenience method to switch measurements on or off.
     */
    void setShowMeasurementsMode(boolean show) {
        // Passing a null button means no event is forwarded to the SmileDesign action listener.
        setShowMeasurementsMode(show, null);
    }

    /**
     * Convenience method to switch measurements on or off; a given button's
     * state is also passed on to the smile design action listener.
     */
    void setShowMeasurementsMode(boolean show, AbstractButton btn) {
        m_ShowMeasurements = show;
        // smile design
        if (m_ButtonShowMeasurements != null)
            m_ButtonShowMeasurements.setSelected(show);

        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setShowMeasurementsMode(show);
        }
        if (btn != null && m_SmileDesignActionListener != null) {
            // The button's state is packed into the event's modifiers field as 1 for selected and
            // 0 otherwise. For example, a selected button yields new ActionEvent(btn, 208,
            // tooltip, 1).
            int selected = (btn.isSelected() ? 1 : 0);
            RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText() + ", selected: " + selected);
            ActionEvent e = new ActionEvent(btn, 208, btn.getToolTipText(), selected);
            m_SmileDesignActionListener.actionPerformed(e);
        }
        // The repaint comes last, so it reflects both the controls' new state and whatever the
        // SmileDesign listener changed.
        repaintFrame();
    }

    private boolean deleteConfirmDialog() {
        int opt = JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
        // Any answer other than YES, including closing the dialog, counts as a refusal.
        if (opt != JOptionPane.YES_OPTION)
            return false;

        return true;
    }

    /**
     * Deleting selected annotations
     */
    private void onDeleteSoAnnotations() {

        // Works only on the selected control's current view image, so annotations on other
        // controls are left alone.
        CDecodedImage cdImage = getSelectedImageControl().getImageView().getViewImage();

        // Nothing happens, and no dialog appears, unless at least one second opinion annotation is
        // selected.
        if (cdImage.getSecondOpinionAnnotations().stream().anyMatch(SecondOpinionAnnotation::getSelected)) {

            if (!deleteConfirmDialog()) {
                return;
            }

            // mark the selected annotations of cdImage as deleted
            cdImage.markSelectedSecondOpinionAnnotationsDeleted();

            // update the annotations
            List<SecondOpinionAnnotation> newAnnotations = SecondOpinionTools.parseSecondOpinionAnnotations(
                    cdImage.getSecondOpinionFindings(), cdImage.getSecondOpinionToothParts(),
                    cdImage.getWidth(), cdImage.getHeight(), cdImage.getImageInfo().getRotationAngle(),
                    cdImage.getCImage().getStringAttrib(2055, ""),
                    m_BoneLevelsButton.isSelected(),
                    m_ToothPartsButton.isSelected(),
                    cdImage.getCImage().getIntAttrib(2058, 0),
                    cdImage.getCImage().getIntAttrib(2059, 0)
            );
            // The whole list is replaced by one parsed again from the findings, using the current
            // size, rotation, image attributes and the bone level and tooth part button states;
            // annotations marked deleted are expected to drop out during this parse.
            cdImage.setSecondOpinionAnnotations(newAnnotations);

            // repaint the mainframe
            repaintFrame();

            // update the object browsers
            int imageType = cdImage.getImageType();
            // Both browser groups receive the same new list and image type, so they must be
            // non-null whenever deletion can run.
            m_SecondOpinionPathologyObjectBrowserGroup.updateAnnotations(newAnnotations, imageType);
            m_SecondOpinionNonPathologyObjectBrowserGroup.updateAnnotations(newAnnotations, imageType);
        }
    }

    /**
     * Deletes the selected annotations on all controls; e may be null, and then no button is
     * reset.
     */
    private void onDeleteSelected(ActionEvent e) {
        RxLogWriter.LOG.debug("MainImageFrame::onDeleteSelected : " + e);
        AbstractButton source = null;

        if (e != null) {
            source = (AbstractButton) e.getSource();
        }

        // Sanity Check
        if (m_CUser == null) {
            // deleteSelected needs m_CUser, so without it the triggering toggle is unselected and
            // nothing is deleted.
            JOptionPane.showMessageDialog(m_ParentFrame,
                                          "Internal Error: CUser object missing");
            if (source != null) {
                source.setSelected(false);
            }
            return;
        }
        // Sanity check - If we're not deleting anything then we don't need to ask the user
        // the annotations to delete
        int selectedCount = 0;
        boolean implantsActivated = false;
        // Selections are counted only on controls that allow deletion, but active implants on any
        // control force the confirmation path. Example: controls with 2 and 0 selected and no
        // implants give 2, so the dialog is shown.
        for (ImageControl ctrl : m_ImageControls) {
            if (ctrl.isOKtoDeleteAnnotations()) {
                selectedCount += ctrl.getSelectedAnnoCount();
            }
            if (ctrl.activeImplants()) {
                implantsActivated = true;
            }
        }

        // With nothing to delete, no dialog is shown and execution continues into the delete loop.
        // If the user declines, the method returns at once and the source button stays selected.
        if (selectedCount == 0 && !implantsActivated) {
            if (source != null) {
                source.setSelected(false);
            }
            if(SMILEDESIGN)
                onSmileAction(e, BTN_SMILEDESIGN_VIEW_DELETE);
        } else if (!deleteConfirmDialog()) return;
                                                         
        // Now delete the annotations
        for (ImageControl ctrl : m_ImageControls) {
            // Runs on every control, including those skipped by the count above.
            ctrl.deleteSelected(m_CUser);
        }
        
        m_MainPanel.repaint();
        if (source != null) {
            source.setSelected(false);
        }
        // Passes null because the deletion may span several controls.
        updateAnnotationObjectBrowser(null);

    }

    /**
     * Deletes a given list from one control, or from every control when imageControl is null; a
     * null or empty list returns before any dialog.
     */
    public void onDeleteAnnotations(ImageControl imageControl,
                                    LinkedList<CAnnotation> list, boolean askConfirmation) {
        RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : ");

        if ((list == null) || list.isEmpty()) {
            RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : list is empty");
            return;
        }

        if (askConfirmation) {
            // Ask the user
            int opt = JOptionPane.showConfirmDialog(m_ParentFrame,
                                                    ResImg.L_DELETE_SELECTED_ANNOTATIONS +
                                                    "?", RxText.T_CONFIRM_DELETE,
                                                    JOptionPane.YES_NO_OPTION);
            // Any answer but Yes cancels, including closing the dialog, which yields
            // CLOSED_OPTION.
            if (opt != JOptionPane.YES_OPTION) {
                RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : user canceled");
                return;
            }
        }

        // Now delete the annotations
        if (imageControl != null) {
            imageControl.deleteAnnotations(list, m_CUser);
        } else {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.deleteAnnotations(list, m_CUser);
            }
        }

        m_MainPanel.repaint();
        updateAnnotationObjectBrowser(imageControl);

    }

    /**
     * Sets drawing of annotationType on every control to the source button's state, then clears
     * conflicting buttons and turns annotation and measurement display on.
     */
    private void onDrawMode(ActionEvent e, int annotationType) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.setDrawMode(annotationType, bSelected);
        }
        // Runs after setDrawMode, so the controls already hold the new mode; delselectButtons puts
        // the source back to its selected state when it finishes.
        delselectButtons(source);
        m_ShowAnnotations = true;
        setShowAnnotationsMode(true);
        setShowMeasurementsMode(true, source);
    }

    private void onShowDrawingToolbar(ActionEvent e) {
        AbstractButton source = (AbstractButton) e.getSource();
        boolean bSelected = source.isSelected();
    }
    
    /**
     * Turns colour picking on or off on every control and passes the listener through unchanged.
     */
    private void onPickColorMode(boolean isOn, ActionListener listener) {
        onModeChangeStarted();
        for (ImageControl ctrl : m_ImageControls) {
            ctrl.onPickColorMode(isOn, listener);
        }
    }

    /**
     * Ids of the view buttons that delselectButtons never deselects in its smile design pass.
     */
    private final static int[] SMILEDESIGN_VIEW_BUTTONS = {MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA, MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW,
                                                           MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER};
    
    /**
     * Resolves each id through m_SmileDesignButtonIds and compares the result by identity, not
     * equals.
     */
    public boolean isSmileDesignViewButton(AbstractButton btn) {
        for(int i = 0; i < SMILEDESIGN_VIEW_BUTTONS.length; i++) {
            AbstractButton viewbtn = this.m_SmileDesignButtonIds.get(new Integer(SMILEDESIGN_VIEW_BUTTONS[i]));
            if(viewbtn == btn)
                return true;
        }
        return false;
    }
    /**
     * Re-entry guard: the doClick calls and handlers inside delselectButtons can lead back into
     * it, and a nested call returns at once.
     */
    private boolean bDeselectInProgress = false;

    /**
     * Clears every button that conflicts with excluded and restores the displays tied to them;
     * excluded keeps the selection state it had on entry.
     */
    public void delselectButtons(AbstractButton excluded) {
        if(bDeselectInProgress) {
            RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() recurse call from deselect, return <");
            return;
        }
        // close the Adjustment Panel
        if (m_ImageAdjustmentDlg != null) {
            // doClick, rather than setSelected(false), runs the buttons' own handlers, so free
            // rotate and crop are really ended.
            if (m_ImageAdjustmentDlg.m_FreeRotateButton != null &&
                m_ImageAdjustmentDlg.m_FreeRotateButton.isSelected()) {
                m_ImageAdjustmentDlg.m_FreeRotateButton.doClick();
            }
            if (m_ImageAdjustmentDlg.m_CropButton != null &&
                m_ImageAdjustmentDlg.m_CropButton.isSelected()) {
                m_ImageAdjustmentDlg.m_CropButton.doClick();
            }
        }
        
        // Captured before the clicks and deselections below, which may change excluded, and
        // written back at the end.
        boolean isSelected = excluded != null ? excluded.isSelected() :false;
        bDeselectInProgress = true;
        // With no excluded button, only the adjustment tools are closed; the guard is reset before
        // returning so later calls are not blocked.
        if (m_ViewButtons == null || excluded == null) {
            bDeselectInProgress = false;
            return;
        }

        // Remove annotations of type 53
        for (ImageControl ctrl : m_ImageControls)
            ctrl.removeAnnosOfType(53);

        // Deselect the other view buttons
        for (AbstractButton button : m_ViewButtons) {
            // Do not disable the selected button, the overview button or the pan mode button
            if ((button == excluded) || (button == m_OverviewButton) ||
                (button == m_ButtonPanMode)) {
                continue;
            }
            button.setSelected(false);
        }
        
        
        // Skipped when the overview button is excluded, as setDefaultMode passes it, so smile
        // design, clone/brush and zooming selections survive a default reset.
        if(m_SmileDesignButtons != null && excluded != m_OverviewButton) {
            // disable Smile Design buttons
            LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
            buttonList.addAll(m_SmileDesignButtons); //also with SmileDesign view buttons
            buttonList.addAll(m_CloneBrushButtons); // also disable clone/brush Buttons
            buttonList.addAll(m_ZoomingButtons); // also disable zooming Buttons

            if (excluded != null) {
                for (AbstractButton button : buttonList) {
                    // Only visible, selected buttons are cleared, and never excluded or the smile
                    // design view buttons.
                    if(button.isVisible() && button != excluded && button.isSelected() && !isSmileDesignViewButton(button)) {
                        button.setSelected(false);
                        // onSmileAction runs once for each listener the button has, each time with
                        // a BTN_SMILEDESIGN_DESELECTED event and the BTN_SMILEDESIGN_TEETHHOLDER
                        // id; the listeners themselves are not called.
                        for(ActionListener al : button.getActionListeners()) {
                            RxLogWriter.LOG.debug("send deselect ActionEvent " + button.getToolTipText());
                            ActionEvent e = new ActionEvent(button, BTN_SMILEDESIGN_DESELECTED, "deselected", BTN_SMILEDESIGN_DESELECTED);
                            onSmileAction(e, BTN_SMILEDESIGN_TEETHHOLDER);
                        }
                    }
                }
            }            
        }
        
        // Annotation display follows the show annotations button, unless the excluded button is
        // the print crop button and it is selected.
        if (m_PrintCropButton != null && (m_PrintCropButton != excluded ||
                                          !m_PrintCropButton.isSelected())) {
            // Re-show the annotations
            for (ImageControl ctrl : m_ImageControls) {
                if (ctrl.getImageView() != null)
                    ctrl.getImageView().setShowAnnotationsMode(m_ButtonShowAnnotations.isSelected());
            }
        }
        // Print crop is switched off for any excluded button other than the print crop button,
        // whether or not that button is selected.
        if (m_PrintCropButton != null && (m_PrintCropButton != excluded)) {
            m_UsePrintCrop = false;
            for (ImageControl ctrl : m_ImageControls) {
                if (ctrl.getImageView() != null)
                    ctrl.getImageView().setShowPrintCrop(false);
            }
        }
        
        // When excluded was just turned off, outside refresh mode, with no m_CStudy and not in
        // smile design, select annotation mode is turned on through doClick.
        if(excluded != null) {
            if (!excluded.isSelected() && excluded != m_SelectAnnotationButton && !m_RefreshMode &&
                 m_CStudy == null && !SMILEDESIGN) {
                m_SelectAnnotationButton.requestFocus();
                if (!m_SelectAnnotationButton.isSelected())
                    m_SelectAnnotationButton.doClick(); // select annotation at first
            }
        }
        
        // Only in smile design, and only when excluded ends unselected, each non-null control gets
        // a pan listener for BUTTON1.
        if (m_ImageControls != null && excluded != null && !excluded.isSelected()) {
            for (ImageControl ctrl : m_ImageControls) {
                if(ctrl != null && SMILEDESIGN) {
                    RxLogWriter.LOG.debug("deselectButtons SD, enable pan on right button");
                    ctrl.ensurePanListener(MouseEvent.BUTTON1);
                }
            }
        }
        // The guard is cleared before excluded is restored, matching the early return above.
        bDeselectInProgress = false;
        if(excluded != null)
            excluded.setSelected(isSelected);
        RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() <");
    }

    /**
     * Turns off the overview button, if it is one of the view buttons, and overview mode on every
     * control.
     */
    public void deselectOverview() {
        // set overview off
        for (AbstractButton button : m_ViewButtons) {
            if (button == m_OverviewButton) {
                button.setSelected(false);
            }
        }
        for (ImageControl ctrl : m_ImageControls)
            ctrl.setShowOverviewMode(false, m_OverviewButton);
    }
    
    @Override
    public void setImageLayout() {
        CDecodedImage viewImage = null;
        ImageControl ic = null;
        // The dialog's current image is captured before super.setImageLayout, because the new
        // layout may put that image in a different control.
        if(m_ImageAdjustmentDlg != null) {
            ic = m_ImageAdjustmentDlg.getImageControl();
            if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
                viewImage = ic.getImageView().getViewImage();
            }
        }
        super.setImageLayout(); // layout changes here
        if(viewImage != null) {
            RxLogWriter.LOG.debug("HAD VIEW IMAGE BUT LAYOUT CHANGED: NEED TO RE-SELECT A NEW IMAGE CONTROL");
            // The image is found again by id; the dialog moves only when a different control now
            // shows it, and otherwise stays where it is.
            ImageControl current = findControlByImageId(viewImage.getImageID());
            if(current != null && current != ic)
                m_ImageAdjustmentDlg.setImageControl(current);

        }
    }

    /**
     * This and the adjustment methods below forward to the dialog and do nothing when it is
     * absent.
     */
    @Override
    public void adjustContrast(int deltaX, int deltaY, boolean isAdjusting) {
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.adjustContrast(deltaX, deltaY, isAdjusting);
    }
    @Override
    public void activateROI(CAnnotation ROI) {
        if (m_ImageAdjustmentDlg != null) {
            m_ImageAdjustmentDlg.activateROI(ROI);
        }
    }
    @Override
    public void disableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MainImageFrame:disableAdjustmentPanel!");
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.disableAdjustmentPanel();
    }
    @Override
    public void enableAdjustmentPanel() {
        RxLogWriter.LOG.debug("MainImageFrame:enableAdjustmentPanel!");
        if (m_ImageAdjustmentDlg != null)
            m_ImageAdjustmentDlg.enableAdjustmentPanel();
    }
    @Override
    public void setSelectedCtrl(ImageControl ctrl, boolean force) {
        // Updates the object browser by default.
        setSelectedCtrl(ctrl, force, true);
    }
    
    /**
     * Makes ctrl the selected control: ends crop and free rotate, activates this frame's study,
     * clears the previous control's annotation selection and points the dialog at ctrl. For
     * controls with a title panel, it marks only that view as selected.
     */
    public void setSelectedCtrl(ImageControl ctrl, boolean force, boolean updateObjectBrowser) {
        if (m_IsSelected && m_LastSelectedCtrl != null &&
            m_LastSelectedCtrl == ctrl && !force)
            return;
        // close the Adjustment Panel
        if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.m_CropButton != null &&
            m_ImageAdjustmentDlg.m_CropButton.isSelected()) {
                m_ImageAdjustmentDlg.m_CropButton.doClick();
        }
        if (m_ImageAdjustmentDlg != null && m_ImageAdjustmentDlg.m_FreeRotateButton !=
            null &&
            m_ImageAdjustmentDlg.m_FreeRotateButton.isSelected()) {
            m_ImageAdjustmentDlg.m_FreeRotateButton.doClick();
        }

        
        // Runs on every call that passes the early return, before the previous control is touched.
        m_ImgOverviewListener.activateStudy(this);
        // Annotation selection is cleared only on a switch to another control, so a forced
        // reselect of the same control keeps it.
        if (m_LastSelectedCtrl != null && m_LastSelectedCtrl != ctrl) {
            m_LastSelectedCtrl.unselectAllAnnotations();
        }
        m_LastSelectedCtrl = ctrl;
        // Link to the CDecodedImage of the selected view
        if (m_ImageAdjustmentDlg != null && ctrl != null && ctrl.getImageView() != null &&
            ctrl.getImageView().getViewImage() != null) {
            m_ImageAdjustmentDlg.setImageControl(ctrl, updateObjectBrowser);
        }
        
        if (ctrl != null && ctrl.m_ShowTitlePanel) {
            // select the current one and deselect the others
            ImageView imageView = ctrl.getImageView();
            // Nothing is redrawn when the view is already selected.
            if (imageView != null && !imageView.isSelected()) {
                for (ImageControl ic : m_ImageControls) {
                    if (ic != ctrl && ic.getImageView() != null) {
                        // A stacked control holds several views, and each of them is deselected.
                        if(ic.isStackedControl()) {
                            for(ImageView stackImageView : ic.getImageViewStack()) {
                                stackImageView.setSelected(false);
                            }
                        }
                        else {
                            ic.getImageView().setSelected(false);
                        }
                        ic.setBorder();
                        ic.repaint();
                    }
                }
                imageView.setSelected(true);
                if(imageView.getViewImage() != null) {
                    // Second opinion annotations are loaded from the newly selected view's image.
                    setSecondOpinionAnnotations(imageView.getViewImage().getSecondOpinionFindings(),
                                                imageView.getViewImage().getSecondOpinionToothParts(),
                                                imageView.getViewImage(), true);
                }
                
                ctrl.setBorder();
                ctrl.repaint();
            }
        }
    }

    @Override
    public AbstractButton getPanModeButton() {
        return m_ButtonPanMode;
    }

    @Override
    public AbstractButton getAnnoModeButton() {
        return m_SelectAnnotationButton;
    }

    /**
     * Resets every control to default mode, then clears view, measurement and drawing buttons.
     */
    @Override
    public void setDefaultMode() {
        int c = 0; // retry counter
        while(true) {
            if (m_ImageControls == null)
                return;
            try {
                onModeChangeStarted();
                // Iterates a copy, so the reset loop does not run over the live list; the addAll
                // copy itself can still throw if the list changes meanwhile.
                LinkedList<ImageControl> imageControls = new LinkedList<ImageControl>();
                if(m_ImageControls != null)
                    imageControls.addAll(m_ImageControls);
                for (ImageControl ctrl : imageControls) {
                    if(ctrl != null)
                        ctrl.setDefaultMode();
                }
            } catch (ConcurrentModificationException cme) {
                System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
                c++;
                try { Thread.sleep(100); } catch(Exception e) { }
                // Retries every 100 ms. Example: after the tenth failure c is 10, the test fails
                // and break ends the loop without a full pass, and the button reset still runs.
                if(c < 10)
                    continue;
            }
            break;
        }
        // Deselect buttons
        delselectButtons(m_OverviewButton);
        resetButtonGroupsToDefaultState();
    }

    /**
     * Clears the measurement and drawing buttons except the show measurements and show annotations
     * toggles; a group is skipped when its toggle is null.
     */
    private void resetButtonGroupsToDefaultState() {
        if (m_MeasurementButtons != null && m_ButtonShowMeasurements != null) {
            m_MeasurementButtons.stream().forEach((button) -> {
                if (!button.equals(m_ButtonShowMeasurements)) {
                    button.setSelected(false);
                }
            });
        }
        if (m_DrawingButtons != null && m_ButtonShowAnnotations != null) {
            m_DrawingButtons.stream().forEach((button) -> {
                if (!button.equals(m_ButtonShowAnnotations)) {
                    button.setSelected(false);
                }
            });
        }
    }

    /**
     * Same retry loop as setDefaultMode, but it iterates the live list and leaves every button
     * alone.
     */
    public void setDefaultModeOnly() {
        int c = 0; // retry counter
        while (true) {
            if (m_ImageControls == null)
                return;
            try {
                for (ImageControl ctrl : m_ImageControls)
                    ctrl.setDefaultMode();
            } catch(ConcurrentModificationException cme) {
                System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
                c++;
                try { Thread.sleep(100); } catch(Exception e) { }
                if(c < 10)
                    continue;
            }
            break;
        }
    }

    @Override
    public void addImageToFrame(CDecodedImage cdimage) {
        // After the image is added, the pan state is applied again to every control, not just the
        // new one.
        super.addImageToFrame(cdimage);
        if (m_ImageControls != null) {
            for (ImageControl ctrl : m_ImageControls) {
                setModes(ctrl);
            }
        }
        
    }

    /**
     * Selects the pan button and puts ctrl in pan mode. Controls without a title panel, or a
     * missing pan button, leave everything unchanged, and exceptions are only logged.
     */
    private void setDefaultPanMode(ImageControl ctrl) {
        try {
            if (ctrl == null || !ctrl.m_ShowTitlePanel || m_ButtonPanMode == null)
                return;
            
            m_ButtonPanMode.setSelected(true);
            ctrl.setPanMode(true);
            ctrl.enableImageControlMovement();
        } catch(Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    @Override
    public void setModes(ImageControl ctrl) {
        if (ctrl == null) {
            RxLogWriter.LOG.debug("setModes - ctrl is null");
        }
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The real check: the earlier null test only logs and does not return.
                        if (ctrl == null || !ctrl.m_ShowTitlePanel) {
                            // do nothing
                            RxLogWriter.LOG.debug("setModes - ctrl is null");
                            return;
                        }
                        try {
                            if (m_ButtonPanMode != null && m_ButtonPanMode.isSelected()) {
                                ctrl.setPanMode(true);
                            } else {
                                ctrl.setPanMode(false);
                            }
                            ctrl.enableImageControlMovement();
                        } catch (Exception e) {
                            RxLogWriter.LOG.catching(e);
                        }
                    } catch(Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }

                }
            });
    }

    @Override
    public void setModes() {
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (ImageControl ctrl : m_ImageControls) {
                            if (ctrl == null || (ctrl == null || !ctrl.m_ShowTitlePanel))
                                continue;
                            try {
                                if (m_ButtonPanMode.isSelected()) {
                                    ctrl.setPanMode(true);
                                } else {
                                    ctrl.setPanMode(false);
                                }
                                ctrl.enableImageControlMovement();
                            } catch (Exception e) {
                                RxLogWriter.LOG.catching(e);
                            }
                        }
                    } catch(Exception e) {
                            RxLogWriter.LOG.catching(e);
                    }
                }
            });
    }
    /**
     * Ids used as keys in m_SmileDesignButtonIds and as the id argument of onSmileAction.
     */
    public final static int BTN_SMILEDESIGN_ALIGNMENT = 100;
    public final static int BTN_SMILEDESIGN_TEETHHOLDER = 101;
    public final static int BTN_SMILEDESIGN_SMILEAREA = 102;
    public final static int BTN_SMILEDESIGN_INTRAIMAGE = 103;
    public final static int BTN_SMILEDESIGN_VIEW_SHOW = 104;
    public final static int BTN_SMILEDESIGN_VIEW_TEETHHOLDER = 105;
    public final static int BTN_SMILEDESIGN_VIEW_INTRA = 106;
    public final static int BTN_SMILEDESIGN_VIEW_SMILEAREA = 107;
    public final static int BTN_SMILEDESIGN_VIEW_DELETE = 108;
    public final static int BTN_SMILEDESIGN_CALIB = 109;
    public final static int BTN_SMILEDESIGN_DESELECTED = 110;
    public final static int BTN_SMILEDESIGN_PRINT = 111;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED = 112;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD = 113;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR = 114;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_OVAL = 115;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR = 116;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE = 117;
    public final static int BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY = 118;
    public final static int BTN_PICKCOLOR = 118;
    public final static int BTN_BEFOREAFTER = 119;
    
    /**
     * Second range of ids, separate from the 100-series above.
     */
    public final static int BTN_SMILEDESIGN_STATUS_CHANGE = 200;
    public final static int BTN_TOOTH_SHADES_CHANGE = 201;
    public final static int BTN_CLONE_BRUSH = 202;
    public final static int BTN_BRIGHTESS = 203;
    public final static int BTN_UNDO = 204;
    public final static int BTN_REDO = 205;
    public final static int BTN_UNDO_LIST = 206;
    public final static int BTN_AUTO_ALIGN = 207;
    public final static int BTN_MEASUREMENTS_BUTTON = 208;
    public final static int BTN_DRAW_BUTTON = 209;
    /**
     * Selection flag of the teeth button as last set by its mouse handler, which copies it into
     * the button with setSelected.
     */

    private boolean bTeethHolderButtonState = false;
    /**
     * Shape code sent with teeth-mode events; the mouse handler keeps 113 to 117 and resets any
     * other value to 112 before use.
     */
    /**
     * Current teeth shape id, starting at the standard shape; setSmileDesignTeethShape stores any
     * value without checking it.
     */
    private int m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
    /**
     * Outer row that centres the teeth and superimposed-image alpha sliders between horizontal
     * glue.
     */
    JPanel m_SmileDesignSliderPanel; 
    /**
     * Row holding the simulation alpha and temp sliders, with the last button created placed to
     * their left.
     */
    public JPanel m_SmileDesignSimSliderPanel; 
    JPanel m_SmileDesignTeethShadesPanel; 
    /**
     * Kept so the stripe listener can fetch the pick-colour listener whenever it switches pick
     * mode on or off.
     */
    private ColorSelectionStripe m_SmileDesignColorSelectionStripe;
    
    public ColorSelectionStripe getColorSelectionStripe() { return m_SmileDesignColorSelectionStripe; }
    public int getSmileDesignTeethShape() { return m_SmileDesignCurrentTeethShape; }
    public void setSmileDesignTeethShape(int shape) {
        m_SmileDesignCurrentTeethShape = shape;
    }
    /**
     * Returns null when no button is registered under buttonId.
     */
    public AbstractButton getSmileDesignButton(int buttonId) {
        AbstractButton btn = null;
        if(m_SmileDesignButtonIds != null)
            btn = m_SmileDesignButtonIds.get(new Integer(buttonId));
        return btn;
    }
    /**
     * Stores the state even when no teeth holder button is registered; a registered button is set
     * with setSelected, which fires no action listeners.
     */
    public void setTeethHolderButtonState(boolean on) {
        bTeethHolderButtonState = on;
        AbstractButton btn = getSmileDesignButton(MainImageFrame.BTN_SMILEDESIGN_TEETHHOLDER);
        if(btn != null)
            btn.setSelected(on);
    }

    
    /**
     * Assigns the listener and slider fields first, because the stripe callbacks and the layout
     * below use them. It then creates the buttons, which each forward their code, and builds the
     * three panels. Every argument is dereferenced, so none may be null, and actionListener must
     * be set before any colour event fires.
     */
    public void createSmileDesignButtons(ActionListener actionListener, JSlider slider, JSlider slider2, JSlider simslider, JSlider tempslider)
    {
        this.m_SmileDesignActionListener = actionListener;
        this.m_SmileDesignSlider = slider;
        this.m_SmileDesignSlider2 = slider2;
        this.m_SmileDesignSliderSim = simslider;
        this.m_SmileDesignSliderTemp = tempslider;
        
        Action action=null;
        boolean isModeButton = false;
        AbstractButton btn = null;        
        
        // The overview button is created only when absent, so repeated calls keep the same
        // instance.
        if(m_OverviewButton==null)
        {
            m_OverviewButton = new JToggleButton();
        }
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 100);            }
        };  
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_aim_32.png",false),
                ResImg.loadIcon("i_sd_aim_32_s.png",false),
                null,
                ResImg.L_ALIGNMENT, m_SmileDesignButtons, isModeButton, "ResImg.L_ALIGNMENT");
        // Each button is registered under the same code its action passes to onSmileAction, so the
        // map key and the event code always agree.
        m_SmileDesignButtonIds.put(new Integer(100), btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onCalibrationMode(e); }
        };  
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_measure_calib.png",false),
                ResImg.loadIcon("i_measure_calib_s.png",false),
                null,
                ResImg.TIP_MEASURE_CALIB, m_SmileDesignButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
        m_SmileDesignButtonIds.put(new Integer(109), btn);
        // Also stored in the inherited calibration-button field, so calibration mode can reach
        // this button directly.
        m_CalibrationButton = btn;
        
        // Left empty: teeth behaviour comes only from the mouse handler attached below, not from
        // the button's action.
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) 
            { 
            }
        };  
        final boolean SMILEDESIGN_SHAPES = true;
        
        final JToggleButton btnTeeth = addToggleButton(action, 
                ResImg.loadIcon("i_sd_teeth_corner_32.png",false),
                ResImg.loadIcon("i_sd_teeth_corner_32_s.png",false),
                null,
                ResImg.L_TEETH,
                m_SmileDesignButtons, isModeButton, " ResImg.L_TEETH");
        m_SmileDesignButtonIds.put(new Integer(101), btnTeeth);
                
        // A short left click in the button corner toggles the teeth mode; otherwise the teeth library dialog is toggled
        MouseListener ml = new  MouseAdapter() 
        {
            // Time of the last press, used on release to tell a long press (over 500 ms) from a
            // short click.
            long down;
            @Override
            public void mousePressed(MouseEvent me) 
            {
                down = me.getWhen();
                // A left press hides the teeth library dialog at once, before the release decides
                // what happens next.
                if(SwingUtilities.isLeftMouseButton(me) && m_SmileDesignUI != null)
                {
                    m_SmileDesignUI.showTeethLibraryDialog(false);
                }
            }
            @Override
            public void mouseReleased(MouseEvent me) 
            {
                // Because && binds tighter than ||, the library branch runs on a press longer than
                // 500 ms, a release with both x and y past 25 (the lower-right corner of the
                // button), a right button, or a popup trigger. Example: a left click of 200 ms
                // released at (10, 30) fails every test and takes the toggle branch.
                if(me.getWhen()-down>500 || me.getX()>25 && me.getY()>25 || SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) 
                {
                    if(m_SmileDesignUI != null)
                    {
                        if(m_SmileDesignUI.isTeethLibraryVisible())
                        {
                            m_SmileDesignUI.showTeethLibraryDialog(false);
                            RxLogWriter.LOG.debug("toggling visible state to false");
                        }
                        else
                        {
                            Frame dlgParent = getDialogParent();
                            // An existing dialog is closed and created again, so the shown dialog
                            // is always freshly built with the current parent frame.
                            if(m_SmileDesignUI.getTeethLibraryDialog() != null)
                            {
                                m_SmileDesignUI.closeTeethLibrary();
                                m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
                            }
                            else
                            {
                                m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
                            }
                            Point loc = new Point();
                            loc = ((Component)me.getSource()).getLocationOnScreen();
                            Rectangle bounds = m_SmileDesignUI.getTeethLibraryDialog().getBounds();
                            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                           
                            // Places the dialog 40 px below the button's top edge and centred on
                            // the button's left x. For a button at x 1000 and a dialog 400 wide,
                            // loc.x becomes 800.
                            loc.y+=40;
                            loc.x = (int)(loc.x-bounds.getWidth()/2.0);
                            
                            //if dialog would go offscreen, shift it before displaying
                            int dx = (int)(loc.x + bounds.getWidth() - screenSize.getWidth());
                            // Only overflow past the right screen edge is corrected. Example:
                            // loc.x 1600, width 400, screen 1920 gives dx 80, so loc.x becomes
                            // 1520 and the right edge meets the screen edge; a negative dx leaves
                            // loc.x as it is.
                            if(dx>0)
                                loc.x -= dx;
                            
                            // Opening the library always selects the teeth button and switches
                            // teeth mode on, rather than toggling it.
                            bTeethHolderButtonState = true;
                            btnTeeth.setSelected(bTeethHolderButtonState);
                            switch(m_SmileDesignCurrentTeethShape)
                            {
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                case 117:
                                    break;
                                default:
                                    m_SmileDesignCurrentTeethShape = 112;
                                    break;
                            }
                            int state = bTeethHolderButtonState?1:0;
                            RxLogWriter.LOG.debug("       set to:  btn.Selected: "+btnTeeth.isSelected()+" bTeethHolderButtonState: "+bTeethHolderButtonState  +  " state: "+state);
                            // ActionEvent carries the on/off state (1 or 0) in its id and the
                            // shape code in its modifiers; the shape code is also passed as the
                            // command code.
                            onSmileAction(new ActionEvent(btnTeeth, state, btnTeeth.getActionCommand(), m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
                            Dialog dlg = m_SmileDesignUI.getTeethLibraryDialog();
                            // The location is applied after onSmileAction and just before the
                            // dialog is shown.
                            if(dlg!=null)
                                dlg.setLocation(loc);
                            m_SmileDesignUI.showTeethLibraryDialog(true);
                        }
                    }
                }
                else
                {
                    if(SwingUtilities.isLeftMouseButton(me))
                    {
                        // A plain short left click inverts the button's current selection and
                        // sends the new state with the current shape code.
                        bTeethHolderButtonState = btnTeeth.isSelected();
                        bTeethHolderButtonState = !bTeethHolderButtonState;
                        btnTeeth.setSelected(bTeethHolderButtonState);
                        switch(m_SmileDesignCurrentTeethShape)
                        {
                            case 113:
                            case 114:
                            case 115:
                            case 116:
                            case 117:
                                break;
                            default:
                                m_SmileDesignCurrentTeethShape = 112;
                                break;
                        }
                        int state = bTeethHolderButtonState?1:0;
                        RxLogWriter.LOG.debug("\t\tset to:  btn.Selected: "+btnTeeth.isSelected()+" bTeethHolderButtonState: "+bTeethHolderButtonState  +  " state: "+state);
                        onSmileAction(new ActionEvent(btnTeeth, state, btnTeeth.getActionCommand(), m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
                    }                    
                }
            }
        };
        // The handler is handed over through a client property instead of addMouseListener, so it
        // runs only where that property is read. The companion flag is set to false.
        btnTeeth.putClientProperty("Romexis.cornerMenu", ml);
        btnTeeth.putClientProperty("Romexis.cornerMenu.unset", new Boolean(false));
        
                
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 102);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_smile_area_32.png",false),
                ResImg.loadIcon("i_sd_smile_area_32_s.png",false),
                null,
                ResImg.L_SMILEAREA, m_SmileDesignButtons, isModeButton, "ResImg.L_SMILEAREA");
        m_SmileDesignButtonIds.put(new Integer(102), btn);

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 103);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_superimposed_image_32.png",false),
                ResImg.loadIcon("i_sd_superimposed_image_32_s.png",false),
                null,
                ResImg.L_IO_IMAGE_IMPORT, m_SmileDesignButtons, isModeButton, "ResImg.L_IO_IMAGE_IMPORT");
        m_SmileDesignButtonIds.put(new Integer(103), btn);


        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 104);            }
        };        

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 202);            }
        };    
        
        // Passed a null list and then added by hand, so the clone brush still lands in
        // m_SmileDesignButtons in creation order.
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_clone_brush.png",false),
                ResImg.loadIcon("i_clone_brush_s.png",false),
                null,
                ResImg.L_CLONE_BRUSH, null, false, "ResImg.L_CLONE_BRUSH");
        
        m_SmileDesignButtonIds.put(new Integer(202), btn);
        m_SmileDesignButtons.add(btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 204);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_pf_undo.png",false),
                ResImg.loadIcon("i_pf_undo_s.png",false),
                null,
                ResImg.L_EDIT_UNDO, m_SmileDesignButtons, false, "ResImg.L_EDIT_UNDO");
        m_SmileDesignButtonIds.put(new Integer(204), btn);

        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 205);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_pf_trim_redo.png",false), 
                ResImg.loadIcon("i_pf_redo_s.png",false), 
                null,
                ResImg.L_EDIT_REDO, m_SmileDesignButtons, false, " ResImg.L_EDIT_REDO");
        m_SmileDesignButtonIds.put(new Integer(205), btn);

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 206);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_edit_undo_list.png",false), 
                ResImg.loadIcon("i_edit_undo_list_s.png",false), 
                null,
                ResBase.L_UNDO_HISTORY, m_SmileDesignButtons, false, "ResBase.L_UNDO_HISTORY");
        m_SmileDesignButtonIds.put(new Integer(206), btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 207);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_autoalign.png",false), 
                ResImg.loadIcon("i_autoalign_s.png",false), 
                null,
                "Auto Align", m_SmileDesignButtons, false, "Auto Align");
        // Auto Align is the last button created, so btn still refers to it when the simulation
        // panel is built below.
        m_SmileDesignButtonIds.put(new Integer(207), btn);
        

 
        m_DrawingButtons.remove(m_DeleteAnnotationButton);
      
        // Add sliders panel
        final int buttonsPerRow = 5;
        
        m_MainPanel.setOpaque(false);
        // Only the width of the main panel's preferred size survives; the height is replaced by
        // the first slider's preferred height and is reused for all four sliders.
        Dimension d = m_MainPanel.getPreferredSize();
        d.height = (int)slider.getPreferredSize().getHeight();
            
        ImageIcon slider1Icon = ResImg.loadIcon("i_slider_teeth.png",false);
        ImageIcon slider2Icon = ResImg.loadIcon("i_slider_superimposed_20.png",false);
        ImageIcon sliderSimIcon = ResImg.loadIcon("i_slider_teeth_sim.png",false);
        ImageIcon sliderTempIcon = ResImg.loadIcon("i_slider_teeth_tem.png",false);
                
                // Setting minimum, preferred and maximum to the same 150-pixel size stops
                // BoxLayout from stretching or shrinking the slider.
                Dimension max = new Dimension(150, d.height);
                slider.setMinimumSize(max);
                slider.setPreferredSize(max);
                slider.setMaximumSize(max);
                slider.setSize(max);
                
                max = new Dimension(150, d.height);
                slider2.setMinimumSize(max);
                slider2.setPreferredSize(max);
                slider2.setMaximumSize(max);
                slider2.setSize(max);

        
        m_SmileDesignSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SmileDesignSliderPanel.setAlignmentX(0.5f);
        
                m_SmileDesignSliderPanel.setBackground(LAFConstants.BACKGROUND);
                m_SmileDesignSliderPanel.setOpaque(false);
               
        // Teeth transparency
        JPanel teethAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            teethAlphaSliderPanel.setOpaque(false);
            teethAlphaSliderPanel.setAlignmentX(0.5f);
            teethAlphaSliderPanel.setAlignmentY(0.5f);

            JLabel slider1Label = new JLabel(slider1Icon);
                    slider1Label.setBackground(LAFConstants.BACKGROUND);
                    slider1Label.setOpaque(false);
            teethAlphaSliderPanel.add(slider1Label);
            teethAlphaSliderPanel.add(slider);
               
        JPanel intraAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                intraAlphaSliderPanel.setOpaque(false);
                intraAlphaSliderPanel.setAlignmentX(0.5f);
                intraAlphaSliderPanel.setAlignmentY(0.5f);

            JLabel slider2Label = new JLabel(slider2Icon);
                    slider2Label.setBackground(LAFConstants.BACKGROUND);
                    slider2Label.setOpaque(false);
            intraAlphaSliderPanel.add(slider2Label);
            intraAlphaSliderPanel.add(slider2);
       
        // Stacks the teeth row above the superimposed-image row; the glue on both sides centres
        // this column in the outer row.
        JPanel m_SmileDesignSliderPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSliderPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSliderPanel2.setOpaque(false);
            m_SmileDesignSliderPanel2.add(teethAlphaSliderPanel);
            m_SmileDesignSliderPanel2.add(intraAlphaSliderPanel);
        m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
        m_SmileDesignSliderPanel.add(m_SmileDesignSliderPanel2);
        m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
        
        
        m_SmileDesignSimSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_SmileDesignSimSliderPanel.setAlignmentX(0.5f);
            m_SmileDesignSimSliderPanel.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSimSliderPanel.setOpaque(false);
               
        // Simulation teeth transparency
        JPanel simAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            simAlphaSliderPanel.setOpaque(false);
            simAlphaSliderPanel.setAlignmentX(0.5f);
            simAlphaSliderPanel.setAlignmentY(0.5f);
            
                // Same fixed 150-pixel size as the first two sliders, so all four rows line up.
                max = new Dimension(150, d.height);
                simslider.setMinimumSize(max);
                simslider.setPreferredSize(max);
                simslider.setMaximumSize(max);
                simslider.setSize(max);

            JLabel sliderSimLabel = new JLabel(sliderSimIcon);
                    sliderSimLabel.setBackground(LAFConstants.BACKGROUND);
                    sliderSimLabel.setOpaque(false);
            simAlphaSliderPanel.add(sliderSimLabel);
            simAlphaSliderPanel.add(simslider);
               
        JPanel simTempSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            simTempSliderPanel.setOpaque(false);
            simTempSliderPanel.setAlignmentX(0.5f);
            simTempSliderPanel.setAlignmentY(0.5f);
            
                max = new Dimension(150, d.height);
                tempslider.setMinimumSize(max);
                tempslider.setPreferredSize(max);
                tempslider.setMaximumSize(max);
                tempslider.setSize(max);

            
            JLabel sliderTempLabel = new JLabel(sliderTempIcon);
                    sliderTempLabel.setBackground(LAFConstants.BACKGROUND);
                    sliderTempLabel.setOpaque(false);
            simTempSliderPanel.add(sliderTempLabel);
            simTempSliderPanel.add(tempslider);
       
        JPanel m_SmileDesignSimSliderPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSimSliderPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSimSliderPanel2.setOpaque(false);
       
        // Column that holds btn (the Auto Align button) below a 4-pixel spacer, which moves it
        // down beside the two slider rows.
        JPanel m_SmileDesignSimSliderPanel3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSimSliderPanel3.setOpaque(false);
            m_SmileDesignSimSliderPanel3.add(Box.createRigidArea(new Dimension(4,4) ));
            m_SmileDesignSimSliderPanel3.add(btn);
            
            m_SmileDesignSimSliderPanel2.add(simAlphaSliderPanel);
            m_SmileDesignSimSliderPanel2.add(simTempSliderPanel);
            
        m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
        m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel3);
        // The 8-pixel rigid areas keep the button column and the slider column apart and keep the
        // sliders off the trailing glue.
        m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8) ));
        m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel2);
        m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8) ));
        m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
        
        
        ColorSelectionStripe stripe = new ColorSelectionStripe();
        m_SmileDesignColorSelectionStripe = stripe;
        stripe.setListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent e) 
            {
                // The event source is cast to ColorSelectionAction, so the stripe must fire with
                // that type as source. Its actionType chooses one of three cases.
                ColorSelectionStripe.ColorSelectionAction selection = (ColorSelectionStripe.ColorSelectionAction) e.getSource();
                
                switch(selection.actionType)
                {
                    case 1:
                    {
                        // Case 1 is a chosen colour; items with a null colour are only logged and
                        // send no event.
                        Object newColor = selection.value;
                        ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem)newColor;
                        
                        if(item != null && item.color != null)
                        {
                            // Sends id 201 with the item as source, its title as command and
                            // modifiers 3. invokeLater delivers it after the current event
                            // finishes, while pick mode is switched off at once.
                            final ActionEvent e2 = new ActionEvent(item, 201, item.title, 3); 
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    m_SmileDesignActionListener.actionPerformed(e2);
                                }
                            });
                            
                            onPickColorMode(false, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        }
                        else
                        {
                            RxLogWriter.LOG.debug("MainImageFrame - new color: null");
                        }
                        break;
                    }
                    case 2:
                    {
                        RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_ON");
                        onPickColorMode(true, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        // Here this is the anonymous ChangeListener, not the frame, so the event's
                        // source is the listener object. Pick mode is switched on at once, and the
                        // id 118 event follows later on the event thread.
                        final ActionEvent e2 = new ActionEvent(this, 118, "ON_PICKCOLOR_BUTTON_ON", 1);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                m_SmileDesignActionListener.actionPerformed(e2);
                            }
                        });

                        break;
                    }
                    case 3:
                    {
                        RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_OFF");
                        onPickColorMode(false, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        // Mirrors case 2 with command ON_PICKCOLOR_BUTTON_OFF and modifiers 2,
                        // after pick mode has been switched off.
                        final ActionEvent e2 = new ActionEvent(this, 118, "ON_PICKCOLOR_BUTTON_OFF", 2);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                m_SmileDesignActionListener.actionPerformed(e2);
                            }
                        });

                        break;
                    }
                    // Any other actionType is ignored.
                    default:
                        break;
                }
            }
        });
        JPanel teethShadesInnerPanel = stripe.getMainPanel();
        JPanel m_SmileDesignTeethShadesPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignTeethShadesPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignTeethShadesPanel2.setOpaque(false);
             
            // Vertical glue above and below centres the stripe's own panel inside this column.
            m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
            m_SmileDesignTeethShadesPanel2.add(teethShadesInnerPanel);
            m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
            
        // Outer row for the tooth-shade stripe, centred on the x axis like the two slider rows.
        m_SmileDesignTeethShadesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_SmileDesignTeethShadesPanel.setAlignmentX(0.5f);
            m_SmileDesignTeethShadesPanel.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignTeethShadesPanel.setOpaque(false);
            m_SmileDesignTeethShadesPanel.add(m_SmileDesignTeethShadesPanel2);
    }
	
	/**
	 * Forwards a button event to m_SmileDesignActionListener, first resetting modes unless the id
	 * is 108 or 111 or the modifiers equal 110. For example, id 106 with modifiers 0 calls
	 * setDefaultModeOnly, deselects the other buttons, calls ensurePanListener(2) on every image
	 * control and then forwards the event. Id 108 is forwarded at once with no reset.
	 */
	protected void onSmileAction(ActionEvent e, int id) {

		if ( m_SmileDesignActionListener != null &&  e!= null) {
			Object src = e.getSource();
			if ( src != null && src instanceof AbstractButton) {
				AbstractButton btn = (AbstractButton) e.getSource();
				if ( btn == null)
					return;
				// modifier value 110 marks events that must not reset the current mode
				if(id != 108 && id != 111 && e.getModifiers() != 110) {
					setDefaultModeOnly();
					RxLogWriter.LOG.debug("onSmileAction() > calling delselectButtons first btn:" + btn.getToolTipText());
					this.delselectButtons(btn);
					
					// Only ids 104 to 107 need the pan listener restored after the mode reset.
					if(id == 106 || id == 104 || id == 107 || id == 105) {
						for(ImageControl ctrl : m_ImageControls)
							ctrl.ensurePanListener(2);
					}
				}
				RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:" + btn.getToolTipText());
				// The forwarded event keeps the button as its source and the original modifiers,
				// but carries the caller's id and uses the tooltip text as its action command.
				ActionEvent e2 = new ActionEvent(btn, id, btn.getToolTipText(), e.getModifiers());
				m_SmileDesignActionListener.actionPerformed( e2 );
			}
		}
	}
	
	@Override
	public void refreshButtonMode(ImageControl ctrlToUpdate)
	{
		m_RefreshMode = true;
		LinkedList<ImageControl> cel = m_ImageControls;
		
		LinkedList<ImageControl> ll = new LinkedList<ImageControl>();
		ll.add(ctrlToUpdate);
		
		m_ImageControls = ll;
		
		AbstractButton selectedButton = null;
		
		// Each selected view button is clicked, which toggles it off. If several are selected,
		// only the last one is remembered for reselection.
		for(AbstractButton b : m_ViewButtons)
		{
			if(b.isSelected() && b != m_OverviewButton)
			{
				selectedButton = b;
				b.doClick();
			}
		}
		// The overview button is clicked twice, off and on again, so it ends up selected again.
		if(m_OverviewButton != null && m_OverviewButton.isSelected())
		{
			m_OverviewButton.doClick();
			m_OverviewButton.doClick();
		}
		if(selectedButton != null)
		{
			// A second click turns the remembered mode back on for the narrowed control list.
			selectedButton.doClick();
			selectedButton.requestFocus();
		}
		
		m_ImageControls = cel;
		m_RefreshMode = false;
	}
	
	@Override
	public void setStudyLayout(CStudy cstudy) {
		super.setStudyLayout(cstudy);
		// Queued on the event dispatch thread, so the buttons are unselected after the events the
		// layout change has already queued.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// unselect the annotation selection and pan mode buttons
				if(m_SelectAnnotationButton != null && m_SelectAnnotationButton.isSelected()){
					RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
					m_SelectAnnotationButton.doClick();
				}
				if(m_ButtonPanMode != null && m_ButtonPanMode.isSelected()){
					RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting pan mode");
					m_ButtonPanMode.doClick();
				}
			}});
	}

	/**
	 * Starts a ceph session only if licensed feature 129 can be acquired; otherwise it shows a
	 * warning and does nothing else. The session thread releases the feature when initialization
	 * fails or the user aborts.
	 */
	public void launchCephModule (final XRayModule source, final CPatient cpatient, final int clientWsID, final ImgOverviewPanel2 overviewPanel, final IResourceProxy resourceProxy) {
		final String INTEGRATION_PATH = "rx_ceph_integration\\";
		// Milliseconds since the epoch, which gives each launch its own subfolder under
		// rx_ceph_integration.
		String currDateString = "" + new Date().getTime();
		String integrationTempPath = FileTools.getTempDir() + INTEGRATION_PATH + currDateString + "\\";
		RxLogWriter.LOG.info("Integration temp path: " + integrationTempPath, true);
		
		final IntegrationController processController = new IntegrationController(source, m_ParentFrame, 
					m_ImagingProxy, this, clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);
		
		File tempFolder = new File(integrationTempPath);
		boolean licenseGranted = m_App.acquireLicensedFeature(129);
		if (licenseGranted) {
			JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE);
			JDialog cephDialog = cephOption.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
			// Non-modal, so setVisible returns at once and the session thread can check later
			// whether the user has already closed the dialog.
			cephDialog.setModal(false);
			IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");
			CephModuleSession runSession = new CephModuleSession(source, cpatient, clientWsID, overviewPanel, resourceProxy, integrationTempPath, processController, cephDialog);
			// Started before the dialog is shown, so exporting overlaps with the dialog being on
			// screen.
			runSession.start();
			cephDialog.setVisible(true);
            // Cleared on a later turn of the event queue, after the dialog has appeared.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cephDialog.setAlwaysOnTop(false);
                }
            });
		}
		else {
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
		}		
	}
	
	/**
	 * Background thread that carries one launch's arguments, prepares the integration folder and,
	 * if that succeeds, asks the controller to start the ceph process.
	 */
	private class CephModuleSession extends Thread {
		XRayModule n_source;
		CPatient n_cpatient;
		int n_clientWsID;
		ImgOverviewPanel2 n_overviewPanel;
		IResourceProxy n_resourceProxy;
		String n_integrationTempPath;
		IntegrationController n_processController;
		JDialog n_cephDialog;
		
		public CephModuleSession(XRayModule i_source, CPatient i_cpatient,
				int i_clientWsID, ImgOverviewPanel2 i_overviewPanel,
				IResourceProxy i_resourceProxy, String i_integrationTempPath, IntegrationController i_processController, JDialog i_cephDialog) {
			n_source = i_source;
			n_cpatient = i_cpatient;
			n_clientWsID = i_clientWsID;
			n_overviewPanel = i_overviewPanel;
			n_resourceProxy = i_resourceProxy;
			n_integrationTempPath = i_integrationTempPath;
			n_processController = i_processController;
			n_cephDialog = i_cephDialog;
		}

		public void run() {
			File tempFolder = new File(n_integrationTempPath);
			
			// RESCUE SESSION
			if (tempFolder.getParentFile().exists()) {
				File intPath = tempFolder.getParentFile();
				File[] oldPaths = intPath.listFiles();
				RxLogWriter.LOG.debug("Looking for directories from: " + intPath);
				for (File dir : oldPaths) {
					if (dir.isDirectory()) {
						RxLogWriter.LOG.debug("Directory found: " + dir.getName());
						n_processController.lookForEarlierSessionFiles(dir.getAbsolutePath() + "\\");
					}
				}
			}
			
			if (!tempFolder.exists())
				tempFolder.mkdirs();
				
			boolean initSuccessful = true;
			initSuccessful = initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel, n_resourceProxy, n_integrationTempPath, n_processController);
			if (initSuccessful) {		
				// "yes" aborts the launch, "no" continues it
				int userInterruption = JOptionPane.NO_OPTION; 				
				// A null or hidden dialog means the user closed it while initialization ran, so
				// the user is asked to confirm. If the dialog is still open, startup goes on
				// without asking. Closing the confirmation without answering returns neither YES
				// nor NO, so the process is not started and the feature is not released.
				if (n_cephDialog == null || !n_cephDialog.isVisible()) {
					userInterruption = JOptionPane.showConfirmDialog(n_source, ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH,
							ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					
					if(userInterruption == JOptionPane.YES_OPTION) {
						RxLogWriter.LOG.debug(":: Stop Ceph Module startup.");
						m_App.releaseLicensedFeature(129);
					}
					else if(userInterruption == JOptionPane.NO_OPTION) {
						RxLogWriter.LOG.debug(":: Continue Ceph Module startup.");
					}
				}
				if (userInterruption == JOptionPane.NO_OPTION) {
					n_processController.startCephModuleProcess(n_cephDialog);
				}
			}
			else {
				// On failure the dialog is disposed and feature 129 is released, so a failed
				// launch does not keep the license.
				if (n_cephDialog != null) {
					n_cephDialog.dispose();
					n_cephDialog = null;
				}
				RxLogWriter.LOG.info(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION, true);
				m_App.releaseLicensedFeature(129);
			}
		}		
	}
	
	/**
	 * Filled by ExportThread with the original images that analysis documents refer to; they are
	 * exported only after all threads have joined.
	 */
	ArrayList<CDecodedImage> refImages = null;
	HidingToolPanel m_ObjectBrowserHidingPanel;

	/**
	 * Builds the integration folder contents: it collects images of types 2 and 4, picks the
	 * action from the first viewed image, and exports images in parallel threads. It then adds the
	 * referenced originals and writes the three XML files. It returns false only when there are no
	 * images or the pass phrase cannot be generated.
	 */
	private boolean initializeIntegrationSession(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy, String integrationTempPath, IntegrationController processController) {
		refImages = new ArrayList<CDecodedImage>();
		String IMAGE_SUFFIX = "png";

		// Acquiring the images to export.
		LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
		allImages.addAll(source.getImageContext().getImages(2));
		allImages.addAll(source.getImageContext().getImages(4));
		if (allImages == null || allImages.isEmpty()) { 
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// Final alias so ExportThread can search every collected image when it resolves an
		// analysis's reference ID.
		final LinkedList<CDecodedImage> allImagesFinal = allImages; 
		
		AxCephRomexisXML xmlRoot = new AxCephRomexisXML();
		AxCeph xmlAxCeph = new AxCeph();
		Romexis xmlRomexis = new Romexis();
		LinkedList<AxDocument> axDocList = new LinkedList<AxDocument>();
		LinkedList<AxFile> axFileList = new LinkedList<AxFile>();

		// Checking if there are images selected to be shown in CEPH module
		LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();		
		getViewedImages(openImages);
		
		String actionString = "run";
		String actionFileName = "";
		boolean exportAllImages = false;
		// Action choice for the first viewed image, for example: an analysis with file attribute
		// 802 opens that file. A superimposition on image 42 opens "42_superimposition.acxs". A
		// plain type 2 or 4 image opens its own exported png. Any other case keeps "run" with an
		// empty file name.
		if (openImages != null && !openImages.isEmpty()) {
			// The first 'opened' image is shown in ceph module.
			CDecodedImage cdim = openImages.getFirst(); 
			CImage cim = cdim.getCImage();
			
			ImageAttrib analysisAttrib = cim.getAttrib(800);
			ImageAttrib superimpositionAttrib = cim.getAttrib(801);
			ImageAttrib vtoAttrib = cim.getAttrib(806);
			
			if (analysisAttrib != null) {
				ImageAttrib analysisFileNameAttrib = cim.getAttrib(802);
				// Without attribute 802 an analysis image still leaves the action as "run".
				if (analysisFileNameAttrib != null) {
					actionFileName = analysisFileNameAttrib.getStringValue();
					actionString = "open";
				}
			}
			else if (superimpositionAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "superimposition" + "." + "acxs";
				actionString = "open";
			}
			else if (vtoAttrib != null) {
				actionFileName = cim.getImageID() + "_" + "vto" + "." + "acxvto";
				actionString = "open";
			}
			else if (cim.getImageType() == 2 || cim.getImageType() == 4) {
				actionFileName = getFilenameFromPath(cim.getAttrib(1).getStringValue()) + "." + IMAGE_SUFFIX;
				actionString = "open";
			}		
			else {
				actionString = "run";
			}
		}
		else{
			actionString = "run"; 
			// With nothing viewed, every plain image is exported rather than only those that are
			// open or were staged before.
			exportAllImages = true;
		}
		
		AxAction action = new AxAction(actionString, actionFileName);
		xmlAxCeph.setAction(action);
		
		RxLogWriter.LOG.info("Gathering images of current patient...");
		
		// Exports one image's attachments and, where allowed, its rendered image, adding the
		// resulting documents to the shared xmlAxCeph.
		class ExportThread extends Thread
		{
			private Component t_source;
			private CPatient t_cpatient;
			CDecodedImage t_cdimage;
			ImageView paintView;
			CPerson t_operator = null;
			AxDocument dataDocument = null;
			boolean t_exportAllImages = false;
			
			public ExportThread(Component i_source, CPatient i_cpatient, CDecodedImage i_cdimage, boolean exportAllImages)
			{
				t_source = i_source;
				t_cpatient = i_cpatient;
				t_cdimage = i_cdimage;
				t_exportAllImages = exportAllImages;
				
				// Annotations and measurements are switched on, so the exported rendering includes
				// them.
				this.paintView = new ImageView(t_cdimage);
				this.paintView.setShowAnnotationsMode(true);
				this.paintView.setShowMeasurementsMode(true);
			}
			
			public void run()
			{
				CImage cimage = t_cdimage != null ? t_cdimage.getCImage() : null; 
				if (cimage == null) {
					RxLogWriter.LOG.info("Ceph image data for given 'cdim' could not be found.", true);
				}
				else {
					dataDocument = new AxDocument();
					dataDocument.setId(Integer.toString(cimage.getImageID()));
					
					// allows exporting reference images
					int origImageReference = -1;
					
					/* Attachment file exporting */
					String docType = "image";	
					AxFile attachmentFile;
					// The three attachment kinds are checked in order and docType keeps the last
					// one found. An image carrying both an analysis and a vto is therefore typed
					// "vto", while all found files go into the same document.
					attachmentFile = exportAttachmentFile(cimage, 800, integrationTempPath, "analysis", "", "acx");
					if (attachmentFile != null) {
						docType = "analysis";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: analysis");
						origImageReference = cimage.getIntAttrib(803);
					}
					attachmentFile = exportAttachmentFile(cimage, 801, integrationTempPath, "superimposition", "", "acxs");
					if (attachmentFile != null) {
						docType = "superimposition";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: superimposition");
					}
					attachmentFile = exportAttachmentFile(cimage, 806, integrationTempPath, "vto", "", "acxvto");
					if (attachmentFile != null) {
						docType = "vto";
						dataDocument.addFile(attachmentFile);
						RxLogWriter.LOG.debug("Attachment file exported: vto");
					}
					
					dataDocument.setDocType(docType);
					
					// A plain image is exported only if it has stage attribute 1110 or 1111, is
					// open in a view, or all images are being exported. It is also skipped when an
					// image document with its ID already exists.
					if (docType.equalsIgnoreCase("image")) {
						ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
						ImageAttrib stageIdAttrib = cimage.getAttrib(1110);
						
						if (stageIdAttrib == null && stageDateAttrib == null 
								&& !isImageOpenInView(cimage) && !t_exportAllImages) {
							RxLogWriter.LOG.debug("Not opening image " + cimage.getImageID() + " in Ceph module (image not open AND not opened in Ceph module before)");
						}
						else if(!isImageInDocAlready(cimage, xmlAxCeph)){
							AxDocument imageDoc = exportImageAndAddToImageDoc(t_cdimage, source, integrationTempPath, IMAGE_SUFFIX, cpatient, cpatient, paintView);
							xmlAxCeph.addDocument(imageDoc);
						}
					}
					else if(docType.equalsIgnoreCase("analysis")){
						// The original behind an analysis is only queued here, so it is exported
						// once, after the threads finish.
						CDecodedImage  referenceImage = getCDImageFromAllImagesList(origImageReference);
						if(referenceImage != null) {
							refImages.add(referenceImage);
						}
					}
				}
				// Only documents that received attachment files are added; a plain image's data
				// document has none and is dropped in favour of imageDoc.
				if (dataDocument != null && dataDocument.hasFiles()) {
					xmlAxCeph.addDocument(dataDocument);
				}
			}
			
			private CDecodedImage getCDImageFromAllImagesList(int origImageReference) {
				// IDs of zero or less, including the default -1, return null without searching.
				if(origImageReference > 0){
					for(CDecodedImage cdimage : allImagesFinal){
						if(cdimage.getImageID() == origImageReference){
							return cdimage;
						}		
					}
				}
				return null;
			}
			
			private boolean isImageOpenInView(CImage cimage) {
				if (openImages != null) {
					for (CDecodedImage openImage : openImages) {
						if (cimage.getImageID() == openImage.getImageID()) {
							return true;
						}
					}
				}
				return false;
			}
		}
		
		// Running threads are capped at the processor count minus two, or minus one for a single
		// processor. For example, 8 processors allow 6 running threads, while 2 or 1 give 0, so
		// each start waits until no thread is alive and the work runs one at a time.
		int CPUcount = Runtime.getRuntime().availableProcessors(); 
		RxLogWriter.LOG.debug("Available processors: " + CPUcount);
		// Slot 0 fetches analysis types from the server; slots 1 to n hold one ExportThread per
		// collected image.
		Thread[] threads = new Thread[allImages.size() + 1];
		
		int CPUlimit = CPUcount > 1 ? CPUcount - 2 : CPUcount - 1;
		threads[0] = new Thread(new Runnable() {
			public void run() {
				processController.getAnalysisTypesFromServer();	
			}
		});
		
		for (int n = 0; n < allImages.size(); n++) {
			CDecodedImage cdimage  = allImages.get(n);
			threads[n + 1] = new ExportThread(source, cpatient, cdimage, exportAllImages);
		}
		
		// start the threads while keeping the number of running ones within the limit
		for (int t = 0; t < threads.length; t++) {
			int threadCount = 0;
			
			// Polls every 20 ms and counts the live threads before starting the next one.
			do {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					RxLogWriter.LOG.catching(e);
				}
				threadCount = 0;
				for (int it = 0; it < threads.length; it++) {
					if (threads[it] != null && threads[it].isAlive()) {
						threadCount++;
					}
				}
			}
			while (threadCount > CPUlimit);
			
			if (threads[t] != null)
				threads[t].start();
		}
		
		// Every thread is joined before refImages and xmlAxCeph are read below.
		for (int t = 0; t < threads.length; t++) {
			try {
				threads[t].join();
			} catch (Exception ex) {
				RxLogWriter.LOG.error(ex);
			}
		}
		// Now we check for refImages 
		RxLogWriter.LOG.debug("Exporting refImages (" + refImages.size() + ")");
		for(CDecodedImage referenceImage : refImages){
			if(referenceImage != null){
				RxLogWriter.LOG.debug("Exporting original img of analysis -> " + referenceImage.getImageID());
				ImageView paintView = new ImageView(referenceImage);
				paintView.setShowAnnotationsMode(true);
				paintView.setShowMeasurementsMode(true);
				// A reference already exported as an image document, or listed twice in refImages,
				// is written only once.
				if(referenceImage != null && !isImageInDocAlready(referenceImage.getCImage(), xmlAxCeph)){
					AxDocument imageDoc = exportImageAndAddToImageDoc(referenceImage, source, integrationTempPath, IMAGE_SUFFIX, cpatient, cpatient, paintView);
					xmlAxCeph.addDocument(imageDoc);
				}
			}
			else{
				RxLogWriter.LOG.debug("refImages contained empty entry...");
			}
		}
		openImages.clear();
		allImages = null;
				
		// Global setting 52, default 0, is passed to getDispID to choose which patient ID is
		// shown.
		int pidUsage = RxSettings.getGN(52, 0);
		String patientId = cpatient.getDispID(pidUsage);
		// The name is passed as last name, a space, then first name.
		AxPatient xmlPatient = new AxPatient(patientId, cpatient.getLastName() + " " + cpatient.getFirstName(), cpatient.getBirthDateAsInt(), cpatient.getGender(), "");
		
		/* Generating random pass phrase */
		String comID;
		// If the pass phrase cannot be generated, initialization fails before any XML file is
		// written.
		try {
			comID = AxCephRomexisXML.generatePassPhrase();
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
			return false;
		}

		/* Building xml object tree within AxCephRomexisXML object */
		xmlRoot.setComID(comID);
		xmlRoot.setLanguage(RxRes.getLanguage().toLowerCase());
		xmlRoot.setPatient(xmlPatient);
		xmlRoot.setAxCeph(xmlAxCeph);
		xmlRoot.setRomexis(xmlRomexis);
		
		/* writing integration.xml */
		String xmlPath = integrationTempPath + "integration.xml";
		boolean writeSuccessful = false;
		writeSuccessful = AxCephXMLHandler.writeXml(xmlPath, xmlRoot);
		RxLogWriter.LOG.info("INTEGRATION.XML output successful: " + writeSuccessful, true);
		
		/* writing result.xml */
	    String resultXmlPath = integrationTempPath + "result.xml";
		AxCephResultXML xmlResult = new AxCephResultXML();
		writeSuccessful = AxCephXMLHandler.writeXml(resultXmlPath, xmlResult);
		RxLogWriter.LOG.info("RESULT.XML output successful: " + writeSuccessful, true);

		 /* writing status.xml */
	    String statusXmlPath = integrationTempPath + "status.xml";
		RxStatusXML xmlStatus = new RxStatusXML();
		writeSuccessful = AxCephXMLHandler.writeXml(statusXmlPath, xmlStatus);
		RxLogWriter.LOG.info("STATUS.XML output successful: " + writeSuccessful, true);
			
		return true;
	}
	
	/**
	 * Searches only documents typed "image" and compares each file's image ID with the given
	 * image. This is what stops an image from being exported twice into xmlAxCeph.
	 */
	private boolean isImageInDocAlready(CImage cimage, AxCeph xmlAxCeph) {
		for (AxDocument doc : xmlAxCeph.getDocuments()) {
			if (doc.getDocType().equalsIgnoreCase("image")) {
				for (AxFile file : doc.getFiles()) {
					if (file.getImageId() == cimage.getImageID()) {
						RxLogWriter.LOG.debug("Image already in list " + file.getImageId());
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * Builds a one-file image document for export. First the full-resolution pixels are fetched
     * and decoded into cdimage, then the image is exported to integrationTempPath. Fetch and
     * decode failures are only logged, and the export goes on with whatever cdimage already holds.
     */
    private AxDocument exportImageAndAddToImageDoc(CDecodedImage cdimage, Component t_source, String integrationTempPath, 
    											  	 String IMAGE_SUFFIX, CPatient t_cpatient, CPerson t_operator, ImageView paintView) {
    	CImage cimage = cdimage.getCImage();
    	CImage fullSizedImage = null; 
    	
    	try {
    		// Pixels are requested without a thumbnail, so the export below works on the full-size
    		// image rather than a preview.
    		final boolean getPixels = true;
			final boolean getThumbnail = false;
			fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail); 
		} 
    	catch (RemoteException e1) {
    		RxLogWriter.LOG.error(e1);
		}
    	catch (Exception e2) {
    		RxLogWriter.LOG.error(e2);
		}
    	
    	//execute decoding to receive a decodedImage
    	CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
		try {
			boolean resetImageArr = true;
			// The decoded original replaces the image held by cdimage, and the thumbnail flag is
			// cleared. regenerateImage then rebuilds the displayed image from the new source
			// before ImgExporter reads it.
			cdimageFS.decode(resetImageArr);	
			cimage.updateContents(fullSizedImage);
			BufferedImage image = cdimageFS.getOrigImage();
			cdimage.setImage(image);
			cimage.setIsThumbnail(false);
			cdimage.regenerateImage();
		} catch (Throwable e) {
			String msg = "Throwing: image id: "+cimage.getImageID()+"\n\n"+e;
			RxLogWriter.LOG.info(msg , true);
		}  
    	
		AxDocument imageDocument = new AxDocument();
    	// The document id is the image id as text; the AxFile below refers back to it through
    	// imageDocument.getId().
    	imageDocument.setId(Integer.toString(cimage.getImageID()));
		imageDocument.setDocType("image");
		
		//read stage attributes
		ImageAttrib stageIdAttrib = cimage.getAttrib(1110);
		ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
		
		// Attribute 1 holds a path whose base name, without extension, becomes the export file
		// name.
		String fileNameWithoutSuffix = getFilenameFromPath(cimage.getAttrib(1).getStringValue());
		
		String imageFileName = ImgExporter.exportImage(t_source, integrationTempPath, fileNameWithoutSuffix,
                cdimage, 1, 1, 0,
                false, IMAGE_SUFFIX, m_ImagingProxy, false,
                false, false, t_cpatient, t_operator, paintView, false);
        RxLogWriter.LOG.info("Image was saved to: " + imageFileName, true);
		// The stored name is rebuilt from the returned path's base name plus IMAGE_SUFFIX. For
		// example, a returned path ending in "scan.png" with suffix "png" gives "scan.png".
		String imageName = getFilenameFromPath(imageFileName)+"."+IMAGE_SUFFIX;
		
    	AxFile imageFile = new AxFile(imageName, "image", Integer.toString(cimage.getImageInfo().getImageDate()), 
									  imageDocument.getId(), cimage.getImageID());
		if (stageIdAttrib != null) {imageFile.setStageID(stageIdAttrib.getStringValue());}
		if (stageDateAttrib != null) {imageFile.setStagedate(stageDateAttrib.getStringValue());}
		
		//add calibration
		double calibrationScale = cimage.getAbsoluteCalibScale();
		// A scale of zero or below leaves the file without a calibration value.
		if(calibrationScale > 0) {imageFile.setCalibration(""+calibrationScale);}
		
		imageDocument.addFile(imageFile);
    	
	    return imageDocument;
    }
    
    /**
     * Exports one attachment of cimage into integrationTempPath and returns its AxFile, or null
     * when no bytes were obtained. The bytes are first fetched directly by attachmentType, and the
     * file name is then chosen by range. The 901–949 range also replaces the bytes with the data
     * of a separate image record. Fetch errors are logged and leave the array unchanged.
     */
    private AxFile exportAttachmentFile(CImage cimage, int attachmentType, String integrationTempPath, String attribType_str, String additionalIndex, String fileSuffix) {
    	AxFile attachmentFile = null;
    	byte[] attribFileByteArr = null;
    	try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attachmentType); 
		} 
    	catch (RemoteException e) {RxLogWriter.LOG.catching(e);} 
    	catch (Exception e) {RxLogWriter.LOG.catching(e);}
    	
    	// Fallback name built from the image id, type string, index and suffix. For example, image
    	// 42, "report", "1" and "pdf" give "42_report1.pdf".
    	String defaultFileName = cimage.getImageID()+"_"+attribType_str+additionalIndex+"."+fileSuffix;
    	String fileName = defaultFileName;
		// Type 800 takes its stored file name from attribute 802 when that attribute exists.
		if(attachmentType == 800)  {
			//Get file name of the stored file
			ImageAttrib filenameAttrib = cimage.getAttrib(802);
			fileName = (filenameAttrib != null) ? filenameAttrib.getStringValue() : fileName;
		}
		
		// the file name is kept in an attribute 805 whose int value refers to the attachment type
		if(attachmentType >= 951 && attachmentType <= 999)  {
			//Get file name of the stored file
			LinkedList<ImageAttrib> attributesList = cimage.getAttributes();
			// Every matching attribute overwrites fileName, so when several match, the last one in
			// list order wins.
			for(ImageAttrib currentAttrib: attributesList) {
				if(currentAttrib.getAttribType() == 805 && currentAttrib.getIntValue() == attachmentType) {
					fileName = (currentAttrib.getStringValue() != null) ? currentAttrib.getStringValue() : fileName;
				}
			}
		}

		// the attribute refers to a separate image record that holds the file data
		if(901 <= attachmentType && attachmentType <= 949) {
			// The int value of the attribute of this type is used as the id of the record that
			// holds the file bytes.
			ImageAttrib reportFileAttrib = cimage.getAttrib(attachmentType);
			if(reportFileAttrib != null) {
				ImageInfo reportImageInfo = new ImageInfo();
				reportImageInfo.setImageID(reportFileAttrib.getIntValue());
				
				// Only the record's metadata is requested here; its original data is read in a
				// second call below.
				final boolean getPixels = false;
				final boolean getThumbnail = false;
				CImage fullSizedImage = null;
				try {
					fullSizedImage = m_ImagingProxy.getCImage(reportImageInfo, getPixels, getThumbnail);
				} 
				catch (RemoteException e1) {RxLogWriter.LOG.error(e1);}
				catch (Exception e2) {RxLogWriter.LOG.error(e2);}
				
				if(fullSizedImage != null) {
					try {
						attribFileByteArr = m_App.getImagingProxy().getOrigImageData(fullSizedImage);
						
						//Get file name of the stored file
						ImageAttrib fileNameAttrib = fullSizedImage.getAttrib(805);
						// A failure in this block, including a missing 805 attribute, is caught
						// below. fileName and any bytes already obtained are kept.
						fileName = (fileNameAttrib.getStringValue()!=null) ? fileNameAttrib.getStringValue():fileName;
					} 
					catch  (Exception e)  {RxLogWriter.LOG.catching(e);}
				}
			}
		}

		//Query attribFileByteArrs and store attachmentFile
    	if(attribFileByteArr != null) {
    		//if file exist create new AxFile with all informations and store bytearr in the temp path
    		ImageAttrib attrib  = cimage.getAttrib(attachmentType);
    		// The date comes from the attachment's own attribute; when that attribute is absent,
    		// the date is an empty string.
    		String attributeDate =  (attrib != null) ? Integer.toString(attrib.getUpdatedDate()) : "";
    		// Any directory part is stripped, so the file is written directly under
    		// integrationTempPath.
    		fileName = getFileNameWithoutPath(fileName, defaultFileName);
    		// The document id is left empty here, unlike image files, which carry their document's
    		// id.
    		attachmentFile = new AxFile(fileName, attribType_str, attributeDate, "", cimage.getImageID());
    		if(cimage.getAttrib(1110) != null) {
				attachmentFile.setStageID(cimage.getStringAttrib(1110)); }
			if(cimage.getAttrib(1111) != null) {
				attachmentFile.setStagedate(cimage.getStringAttrib(1111));}
    		
    		//write the attachment to the temp path
			String attachmentNameAndPath = integrationTempPath + "\\" + fileName;
    		try {FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {RxLogWriter.LOG.catching(e);}
    	}
		return attachmentFile;
    }

	/**
	 * Returns the part after the last '/', '\\' or ':' in fileName. It returns defaultName when
	 * fileName is null, or when that part is blank, "." or "..". For example, "C:\\docs\\a.pdf"
	 * gives "a.pdf", while "C:" gives the default.
	 */
	private String getFileNameWithoutPath(String fileName, String defaultName) {
		if (fileName == null) {
			return defaultName;
		}
		int lastSeparator = Math.max(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')), fileName.lastIndexOf(':'));
		String name = fileName.substring(lastSeparator + 1);
		return (name.trim().isEmpty() || name.equals(".") || name.equals("..")) ? defaultName : name;
	}

	/**
	 * Returns the base name of the path up to its first dot. For example, "/data/scan.v2.png"
	 * gives "scan". A name starting with a dot, such as ".png", yields an empty string.
	 */
	private String getFilenameFromPath(String origFilePath) {
		File newFile = new File(origFilePath);
		String origFileName = newFile.getName();
		String []  nameAndSuffix= origFileName.split("\\.");
		String fileNameWithoutSuffix = (nameAndSuffix.length > 0) ? nameAndSuffix[0] : "";
		return fileNameWithoutSuffix;
	}

	/**
	 * Deselects every smile-design button except the view buttons, which keep their current
	 * selection.
	 */
	public void resetSmileDesignButtonState()
    {
    	for (AbstractButton btn : m_SmileDesignButtons)
    	{
    		if (btn == null)
    			continue;
    		
    		if (!isSmileDesignViewButton(btn))
    		{
    			btn.setSelected(false);	
    		}
    	}
    }
    
    
    /**
     * @return the m_ShowAnnotations
     */
    public boolean isShowAnnotations() {
        return m_ShowAnnotations;
    }

    /**
     * @return the m_ShowMeasurements
     */
    public boolean isShowMesurements() {
        return m_ShowMeasurements;
    }
    

    /**
     * Hiding panels keyed by id. Putting an existing id replaces the map entry, but the earlier
     * panel stays added to the holder panel.
     */
    HashMap<String, HidingToolPanel> m_HidingPanelList = new HashMap<String, HidingToolPanel>();
    public static final String HIDING_PANEL_OBJECTBROWSER = "OBJECT.BROWSER";
    public static final String HIDING_PANEL_SECONDOPINIONOBJECTBROWSER = "SECONDOPINION.OBJECT.BROWSER";
    
    HashMap<String, ObjectBrowserPanel> m_ObjectBrowserPanelList = new HashMap<String, ObjectBrowserPanel>();
    
    /**
     * Id under which createAnnotationsAndMeasurementsObjectBrowser registers its browser panel.
     */
    public static final String OB_ANNOS = "ANNOS_MEAS";
	/**
	 * These groups stay null until assigned elsewhere; updateAnnotationObjectBrowser does nothing
	 * unless both the draw and measure groups exist.
	 */
    
    AnnotationObjectBrowserGroup m_DrawAnnotationsObjectBrowserGroup = null;
    AnnotationObjectBrowserGroup m_MeasureAnnotationsObjectBrowserGroup = null;
    ImplantObjectBrowserGroup m_ImplantAnnotationsObjectBrowserGroup = null;
    HidingToolPanel m_SecondOpinionObjectBrowserHidingPanel;
    
    /**
     * Width applied to every created browser and hiding panel; it stays at 200 until
     * setToolsHolderPanel changes it.
     */
    int m_ToolsHolderPanelWidth = 200;
    JPanel m_ToolsHolderPanel = null;
    PanelFiFo m_ToolsHolderFifo = null;
    ObjectBrowserPanel m_SecondOpinionObjectBrowser;
    
    /**
	 * Stores the toolsHolderpanel for internal use and later on
	 * @param holderPanel
	 * @param panelWidth
	 */
    public void setToolsHolderPanel(JPanel holderPanel, int panelWidth){
    	m_ToolsHolderPanel = holderPanel;
    	m_ToolsHolderPanelWidth = panelWidth;
    }
    
    /**
     * Stores the fifo
     * @param panel
     */
    public void setToolsHolderFifo(PanelFiFo panel) {
    	m_ToolsHolderFifo = panel;
    }
    
    public JPanel getToolsHolderPanel(){
    	return m_ToolsHolderPanel;
    }
    
    public PanelFiFo getToolsHolderFifo() {
    	return m_ToolsHolderFifo;
    }
    
    public int getToolsHolderPanelWidth(){
    	return m_ToolsHolderPanelWidth;
    }
    
    /**
     * Creates an object browser of the given width, builds its UI and registers it by id. A
     * repeated id replaces the earlier map entry.
     */
    public ObjectBrowserPanel createObjectBrowser(String id, int width) {
    	ObjectBrowserPanel objectBrowserPanel = new ObjectBrowserPanel();
    	objectBrowserPanel.setPanelWidth(width);
    	objectBrowserPanel.createUI();
    	objectBrowserPanel.setId(id);
    	m_ObjectBrowserPanelList.put(id, objectBrowserPanel);
    	
    	return objectBrowserPanel;
    }
    
    /**
     * Wraps content in a collapsible panel using the stored width and FIFO, registers it under id
     * and appends it to the holder panel. The holder panel must already be set, or the add fails.
     */
    public HidingToolPanel createHidingToolPanel(JPanel content, String label, String id) {
    	HidingToolPanel toolPanel = new HidingToolPanel();
    	toolPanel.createPanel(content, label, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
    	
    	RxLogWriter.LOG.debug("createHidingToolPanel: "+ label + " id: "+ id);
    	m_HidingPanelList.put(id, toolPanel);
    	m_ToolsHolderPanel.add(toolPanel);
    	m_ToolsHolderPanel.revalidate();
    	updateToolsHolderPanelSize();
    
    	return toolPanel;
    }
    
    /**
     * Sums the current heights of all registered hiding panels and logs the total; nothing is
     * resized here.
     */
    private void updateToolsHolderPanelSize()
    {
    	int totalHeight = 0;
    	
    	for (HidingToolPanel hp : m_HidingPanelList.values())
    	{
    		int h = hp.getSize().height;
    		
    		totalHeight += h;
    	}
    	
    	RxLogWriter.LOG.debug("updateToolsHolderPanelSize: totalHeight: "+ totalHeight);
    	
    }
    
    public HidingToolPanel getHidingToolPanel(String id) {
    	
    	return m_HidingPanelList.get(id);
    }
    
 
    /**
     * Builds the annotations browser with a drawings group and a measurements group, plus an
     * implants group under conditions below. The groups are registered with a selection toggler,
     * and the browser is wrapped in a hiding panel stored under HIDING_PANEL_OBJECTBROWSER. Each
     * group gets this frame and the browser panel as its listener before it is added.
     */
    public void createAnnotationsAndMeasurementsObjectBrowser() {
        ObjectBrowserPanel objectBrowserPanel = createObjectBrowser(OB_ANNOS, m_ToolsHolderPanelWidth);
        objectBrowserPanel.setParent(m_ToolsHolderPanel);
        
        m_DrawAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
        m_DrawAnnotationsObjectBrowserGroup.setId("ANNOS.DRAWINGS");
        m_DrawAnnotationsObjectBrowserGroup.setMainImageFrame(this);
        m_DrawAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
        m_DrawAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
        objectBrowserPanel.addGroup(m_DrawAnnotationsObjectBrowserGroup);
        
        m_MeasureAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
        m_MeasureAnnotationsObjectBrowserGroup.setTitle(ResImg.L_TB_V_G2);
        m_MeasureAnnotationsObjectBrowserGroup.setId("ANNOS.MEASUREMENTS");
        m_MeasureAnnotationsObjectBrowserGroup.setMainImageFrame(this);
        m_MeasureAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
        m_MeasureAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
        objectBrowserPanel.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
        
        // The implants group is built only when feature 126 or 104 is licensed and an implant
        // controller is set. The controller then notifies the group of model changes.
        if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
        {
        	if (m_ImplantActionControl!= null)
        	{
	        	m_ImplantAnnotationsObjectBrowserGroup = new ImplantObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, !SMILEDESIGN);
	        	m_ImplantAnnotationsObjectBrowserGroup.setTitle("Implants");
	        	m_ImplantAnnotationsObjectBrowserGroup.setId("IMPLANTS");
	        	m_ImplantAnnotationsObjectBrowserGroup.setMainImageFrame(this);
	        	m_ImplantAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
	        	m_ImplantAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
	        	objectBrowserPanel.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
	        	m_ImplantActionControl.addModelChangeListener(m_ImplantAnnotationsObjectBrowserGroup);
        	}
        }
        
        
        // Only the groups that were actually created are registered, so the toggler holds two or
        // three groups.
        ObjectSelectionGroupToggler groupToggler = new ObjectSelectionGroupToggler();
        groupToggler.addGroup(m_DrawAnnotationsObjectBrowserGroup);
        groupToggler.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
        
        if (m_ImplantAnnotationsObjectBrowserGroup != null)
        {
            groupToggler.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
        }
        
        m_ObjectBrowserHidingPanel = new HidingToolPanel();
        m_HidingPanelList.put(HIDING_PANEL_OBJECTBROWSER, m_ObjectBrowserHidingPanel);
        m_ObjectBrowserHidingPanel.createPanel(objectBrowserPanel, ResImg.L_OBJECT_BROWSER, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
        m_ObjectBrowserHidingPanel.setPanelActionListener(objectBrowserPanel);
        
        m_ToolsHolderPanel.add(m_ObjectBrowserHidingPanel);
        m_ToolsHolderPanel.revalidate();
    }
    
    /**
     * Builds the second-opinion browser: a toolbar of m_SecondOpinionButtons at the top, then a
     * pathology group (type 1) and a non-pathology group (type 2). These go into a hiding panel
     * stored under HIDING_PANEL_SECONDOPINIONOBJECTBROWSER. Nothing is built in smile-design mode.
     */
    public void createSecondOpinionObjectBrowser() {
        
    	if(SMILEDESIGN) return;
    	
        m_SecondOpinionObjectBrowser = createObjectBrowser("SecondOpinion", m_ToolsHolderPanelWidth);
        m_SecondOpinionObjectBrowser.setParent(m_ToolsHolderPanel);
        
        JPanel soButtonPanel = RomexisToolBar.createToolBarPanel("Second Opinion", m_SecondOpinionButtons, 5, 
        		RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S7, true, false);
        soButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
        
        m_SecondOpinionObjectBrowser.addComponent(soButtonPanel);
        
      
        m_SecondOpinionPathologyObjectBrowserGroup = new SecondOpinionObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
        m_SecondOpinionPathologyObjectBrowserGroup.setId("SECONDOPINION.PATHOLOGY");
        m_SecondOpinionPathologyObjectBrowserGroup.setMainImageFrame(this);
        m_SecondOpinionPathologyObjectBrowserGroup.createObjectBrowserGroup();
        m_SecondOpinionPathologyObjectBrowserGroup.setListener(m_SecondOpinionObjectBrowser);
        // Each group captures the image control selected at creation time, which may be null.
        m_SecondOpinionPathologyObjectBrowserGroup.setImageControl(this.getSelectedImageControl());
        

        m_SecondOpinionObjectBrowser.addGroup(m_SecondOpinionPathologyObjectBrowserGroup);
        // Only the pathology group gets a one-pixel top border, separating it from the toolbar
        // above.
        m_SecondOpinionPathologyObjectBrowserGroup.getBasePanel().setBorder(new MatteBorder(1, 0, 0, 0, new Color(67, 68, 70)));
        m_SecondOpinionNonPathologyObjectBrowserGroup = new SecondOpinionObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
        m_SecondOpinionNonPathologyObjectBrowserGroup.setId("SECONDOPINION.NONPATHOLOGY");
        m_SecondOpinionNonPathologyObjectBrowserGroup.setMainImageFrame(this);
        
        m_SecondOpinionNonPathologyObjectBrowserGroup.createObjectBrowserGroup();
        m_SecondOpinionNonPathologyObjectBrowserGroup.setListener(m_SecondOpinionObjectBrowser);
        m_SecondOpinionNonPathologyObjectBrowserGroup.setImageControl(this.getSelectedImageControl());
        
        m_SecondOpinionObjectBrowser.addGroup(m_SecondOpinionNonPathologyObjectBrowserGroup);
                
        m_SecondOpinionObjectBrowserHidingPanel = new HidingToolPanel();
        m_HidingPanelList.put(HIDING_PANEL_SECONDOPINIONOBJECTBROWSER, m_SecondOpinionObjectBrowserHidingPanel);
        m_SecondOpinionObjectBrowserHidingPanel.createPanel(m_SecondOpinionObjectBrowser, "Second Opinion", m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
        m_SecondOpinionObjectBrowserHidingPanel.setPanelActionListener(m_SecondOpinionObjectBrowser);
        
        m_ToolsHolderPanel.add(m_SecondOpinionObjectBrowserHidingPanel);
     
        // Existing findings are replayed only when a view is open. Otherwise the browser starts
        // empty until updateAnnotationObjectBrowser pushes data.
        if (this.getSelectedImageControl() != null && this.getSelectedImageControl().getImageView() != null)
        {
            setSecondOpinionAnnotations(m_SecondOpinionAnnotations, m_SecondOpinionToothParts, this.getSelectedImageControl().getImageView().getViewImage(), true);
        }
        
        m_ToolsHolderPanel.revalidate();
        
    }
    
    public ObjectBrowserPanel getObjectBrowserPanel(String id) {
    	
    	return m_ObjectBrowserPanelList.get(id);
    }
    
    /**
     * Inserts a group at index into a browser created earlier by createObjectBrowser. The id must
     * already be registered, because the looked-up panel is used without a null check.
     */
    public void addObjectBrowserPanel(String id, int index, ObjectSelectionGroup group) {
    	
    	ObjectBrowserPanel objectBrowserPanel = m_ObjectBrowserPanelList.get(id);
    	group.setListener(objectBrowserPanel);
    	objectBrowserPanel.addGroup(index, group);

        m_ToolsHolderPanel.revalidate();
    	
    }
    
    /**
     * Calls the inherited overload with false. Then, when the control shows an image, that image's
     * second-opinion findings and tooth parts are pushed to the second-opinion browser.
     */
    @Override
    public void updateAnnotationObjectBrowser(ImageControl ic)
    {
    	updateAnnotationObjectBrowser(ic, false);
        
        if(ic != null && ic.getImageView() != null) {
			CDecodedImage cd = ic.getImageView().getViewImage();
			if(cd != null) {
				setSecondOpinionAnnotations(cd.getSecondOpinionFindings(),cd.getSecondOpinionToothParts(), cd, true);			                       
			}			                  
		}
        
    }
    
    
    @Override
    public void updateAnnotationObjectBrowser(ImageControl ic, CAnnotation selectedAnnotation)
    {
    	// Calls from a control other than the last selected one are ignored. When no control has
    	// been selected yet, every call proceeds.
    	if(m_LastSelectedCtrl !=null && m_LastSelectedCtrl != ic) return;
    	
    	// The image id falls back to -1 when the control, its view or its image is missing; it is
    	// used only in the debug log.
    	int imgId = (ic!= null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1);
    	RxLogWriter.LOG.debug("updateAnnotationObjectBrowser1 imgId:" + imgId + " selectedAnnotation: " + selectedAnnotation + " ic:"+ic);
     	
    	// Each group is refreshed only if its browser was built, since all three group fields
    	// start null.
    	if(m_DrawAnnotationsObjectBrowserGroup != null)
    	{
    		m_DrawAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
    	}
    	if (m_MeasureAnnotationsObjectBrowserGroup != null)
    	{
    		m_MeasureAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
    	}
    	
    	if (m_ImplantAnnotationsObjectBrowserGroup != null)
    	{
            if (ic != null && ic.getImageView() != null  && ic.getImageView().getViewImage() != null)
            {
	            CDecodedImage cd = ic.getImageView().getViewImage();
	            if (cd != null && cd.getCImage() != null)
	            {
	                // Implants are read from the view image's CImage, so the implants group is not
	                // refreshed when no image is shown.
	                m_ImplantAnnotationsObjectBrowserGroup.setImplants(ic, cd.getCImage().getImplants());
	            }
            }
    	}
    }

	/**
	 * 
	 * @param ic - Not Necessary
	 * @param bSelectionStateOnly
	 */
	public void updateAnnotationObjectBrowser( final ImageControl ic, final boolean bSelectionStateOnly )
	{
		// Both groups are required because they are always updated together with the same
		// annotation list.
		if ( m_DrawAnnotationsObjectBrowserGroup == null
				|| m_MeasureAnnotationsObjectBrowserGroup == null )
			return;

		if ( m_ImageControls == null || m_ImageControls.isEmpty() )
			return;
		
		// A selection-only update refreshes just the select state of the rows and leaves the
		// listed annotations as they are.
		if ( bSelectionStateOnly )
		{
			if ( m_DrawAnnotationsObjectBrowserGroup!= null )
				m_DrawAnnotationsObjectBrowserGroup.updateSelectState( false );
			if ( m_MeasureAnnotationsObjectBrowserGroup != null )
				m_MeasureAnnotationsObjectBrowserGroup.updateSelectState( false );
			
			return;
		}
		
		// With no control given, the browsers are first emptied so rows from an earlier image do
		// not stay if no fallback control is found below.
		if ( ic == null )
		{
			if ( m_DrawAnnotationsObjectBrowserGroup != null )
			{
				LinkedList<CAnnotation> empty = new LinkedList<CAnnotation>();
				LinkedList<CImplant> emptyImpl = new LinkedList<CImplant>();

				m_DrawAnnotationsObjectBrowserGroup.updateAnnotations( null, empty );
				m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations( null, empty );
				
				if ( m_ImplantAnnotationsObjectBrowserGroup != null )
					m_ImplantAnnotationsObjectBrowserGroup.setImplants( null, emptyImpl );
			}
		}

		// The image ID is used only for the log line; -1 stands for any missing link in the
		// control, view, image chain.
		int imgId = ic != null ? (ic.getImageView()!= null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		
		RxLogWriter.LOG.debug( "updateAnnotationObjectBrowser2 imgId:"+imgId+" bSelectionStateOnly: " + bSelectionStateOnly + " ic:" + ic );
		try
		{
			ImageControl ctrl = null;
			
			if ( ic != null )
			{
				ctrl = ic;
			}
			else
			{
				// Fallback order is the last selected control, else the first selected control in
				// the list, else the first non-null one. Example: with [null, A, B selected], fc
				// becomes A and the loop stops at B, so B is used; if nothing is selected, A is
				// used.
				if ( m_LastSelectedCtrl == null )
				{
					ImageControl fc = null;
					for ( ImageControl c : m_ImageControls )
					{
						if ( c != null && c.isSelected() )
						{
							ctrl = c;
							break;
						}
						
						if ( fc == null && c != null )
							fc = c;
					}
					
					if ( ctrl == null )
						ctrl = fc;
				}
				else
				{
					ctrl = m_LastSelectedCtrl;
				}
			}
			

			// Each step down to the image is null-checked, so a control without a loaded image
			// leaves the browsers unchanged.
			if ( ctrl != null && m_DrawAnnotationsObjectBrowserGroup != null )
			{
				final ImageView view = ctrl.getImageView();
	
				if ( view != null )
				{
					final CDecodedImage cd = view.getViewImage();
	
					if ( cd != null )
					{
						final CImage cimg = cd.getCImage();
						if ( cimg != null )
						{			
							RxLogWriter.LOG.debug( "m_DrawAnnotationsObjectBrowserGroup imageID :" +cimg.getImageID() );
							// The draw and measure groups get the same active list from the image,
							// and the implant group gets that image's implants.
							LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
							m_DrawAnnotationsObjectBrowserGroup.updateAnnotations( ctrl, annos );
							m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations( ctrl, annos );
							
							if ( m_ImplantAnnotationsObjectBrowserGroup != null )
								m_ImplantAnnotationsObjectBrowserGroup.setImplants( ctrl, cimg.getImplants() );
						}
					}
				}
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}

	/**
	 * Update the display of the frame (e.g. the image panels)
	 */
	@Override
	public void repaintFrame()
	{
		super.repaintFrame();
	}
	/**
	 * @param imageControl
	 * @param selected
	 *            -Sichtbar oder unsichtbar
	 *            
	 */
	
	public void setAnnotationVisibility( final ImageControl imageControl, final ArrayList<CAnnotation> annos, final boolean selected )
	{
		if ( m_ImageControls == null )
			return;

		try
		{
			// A null control applies the visibility change to every control in the frame.
			if ( imageControl != null )
			{
				imageControl.setAnnotationVisibility( annos, selected );
			}
			else
			{
				for ( final ImageControl ctrl : m_ImageControls )
				{
					ctrl.setAnnotationVisibility( annos, selected );
				}
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	/**
	 * Toggles display of 2nd opinion annotations for given categories and type.
	 * @param imageControl Affected image control, or null for all
	 * @param affectedCategoryIDs 2nd opinion annotation category IDs, null or empty for all
	 * @param selected Show/hide annotation
	 * @param annotationType annotation type
	 */
	public void setSecondOpinionAnnotationVisibility( final ImageControl imageControl, final List<Integer> affectedCategoryIDs, final boolean selected, final Integer annotationType )
	{
		if (SMILEDESIGN == true)
			return;
		
		try
		{
			if ( imageControl != null && imageControl.getImageView() != null && imageControl.getImageView().getViewImage() != null )
			{
				final CDecodedImage cdImage = imageControl.getImageView().getViewImage();
				final List<SecondOpinionAnnotation> soAnnotations = cdImage.getSecondOpinionAnnotations();
				for ( SecondOpinionAnnotation annotation : soAnnotations )
				{
					// An annotation changes only if its category is in the list (a null or empty
					// list means every category) and its type equals annotationType, which must
					// not be null because equals is called on it. Example: categories [3] and type
					// 1 toggle a category 3 annotation of type 1 but leave one of type 2.
					if ( ( affectedCategoryIDs == null || affectedCategoryIDs.isEmpty() || affectedCategoryIDs.contains( annotation.getCategoryID() ) )
							&& annotationType.equals( annotation.getType() ) )
					{
						annotation.setVisible( selected );
					}
				}
			}
			else if ( m_ImageControls != null )
			{
				// Without a control that has an image, every control's image is walked with the
				// same filter.
				for ( final ImageControl ctrl : m_ImageControls )
				{
					final CDecodedImage cdImage = ctrl.getImageView().getViewImage();
					final List<SecondOpinionAnnotation> soAnnotations = cdImage.getSecondOpinionAnnotations();
					for ( SecondOpinionAnnotation annotation : soAnnotations )
					{
						if ( ( affectedCategoryIDs == null || affectedCategoryIDs.isEmpty() || affectedCategoryIDs.contains( annotation.getCategoryID() ) )
								&& annotationType.equals( annotation.getType() ) )
						{
							annotation.setVisible( selected );
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			RxLogWriter.LOG.error( "Error setting Second Opinion annotation visibility", e );
		}
	}	

	public void updateImagePanelTitleBar()
	{
		if ( m_ImageControls == null )
			return;

		try
		{
			for ( final ImageControl ctrl : m_ImageControls )
			{
				ctrl.updateImagePanelTitleBar();
			}
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	public void setSelectedAnnotation( final ImageControl ctrl, final CAnnotation annCurrent, final int clickCount )
	{
		if ( m_ImageControls == null )
			return;

		// A null annotation means clearing the selection, so the frame just returns to default
		// mode.
		if ( annCurrent == null )
		{
			try
			{
				setDefaultMode();
			}
			catch ( final Exception e )
			{
				RxLogWriter.LOG.debug( e );
			}
			
			return;
		}
		
		try
		{
			// The mode change is announced before any control is reset below.
			onModeChangeStarted();
			
			ImageControl ctrlWithAnno = ctrl;
			
			if ( ctrlWithAnno == null )
			{
				// try to find the control with the annotation
				ctrlWithAnno = findImageControlHasAnnotation( annCurrent );
			}
			
			// Selection moves to the owning control only when it differs from the last selected
			// one, with false passed through to setSelectedCtrl.
			if ( ctrlWithAnno != null )
			if ( m_LastSelectedCtrl != ctrlWithAnno )
			{
				setSelectedCtrl( ctrlWithAnno,false );
			}
			
			// Every control is returned to default mode and cleared; only the owning control
			// enters annotation selection mode and receives the annotation with its click count.
			// If no owner was found, no control ends up with a selection.
			for ( final ImageControl imageControl : m_ImageControls )
			{
				if ( imageControl == null )
					continue;
				
				if ( imageControl == ctrlWithAnno )
				{
					imageControl.setDefaultMode();
					imageControl.setAnnotationSelectionMode( true );
					imageControl.unselectAllAnnotations();
					imageControl.setSelectedAnnotation( annCurrent, clickCount );
				}
				else
				{
					imageControl.setDefaultMode();
					imageControl.unselectAllAnnotations();
				}
			}
			
			// The select-annotation button is shown pressed to match; if it is null, the exception
			// is caught and logged below.
			m_SelectAnnotationButton.setSelected( true );
			m_SelectAnnotationButton.repaint();
		}
		catch ( final Exception e )
		{
			RxLogWriter.LOG.debug( e );
		}
	}
	
	private ImageControl findImageControlHasAnnotation( final CAnnotation ann )
	{
		for ( final ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null )
				continue;
			
			final CImage cimg = ctrl.getImageView().getViewImage().getCImage();
			CAnnotation found = null;
			// An annotation with a positive ID is looked up by that ID with selector 1; otherwise
			// its annotation number is used with selector 2. The first control whose image finds a
			// match is returned.
			if ( ann.getAnnotationID() > 0 )
			{
				found = cimg.getCAnnotationByIdOrNumber( ann.getAnnotationID(), ann.getType(), 1, true );
			}
			else
			{
				found = cimg.getCAnnotationByIdOrNumber( ann.getAnnotationNumber(), ann.getType(), 2, true );
			}
			
			if ( found != null )
				return ctrl;
		}
		
		return null;
	}
	
	/**
	 * Returns the first control whose image holds an implant with the same ID, or null when none
	 * does.
	 */
	ImageControl findImageControlHasImplant( final CImplant implant )
	{
		final int annId = implant.getImplantId();
		
		for ( final ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null || ctrl.getImageView() == null || ctrl.getImageView().getViewImage() == null )
				continue;
			
			final CImage cimg = ctrl.getImageView().getViewImage().getCImage();
			CImplant impl = cimg.getImplant( annId );

			if ( impl != null )
				return ctrl;
		}
		
		return null;
	}
	

	public AbstractButton getAnnoSelectionButton()
	{
		return m_SelectAnnotationButton;
	}
	
	/**
	 * Controller of the current full-screen session; it is null outside full screen and its own
	 * listener clears it.
	 */
	ImageControlFullScreenMode m_MaximizedCtrlFullScreenController = null;
	@Override
	public boolean maximizeFullScreenImageCtrl( ImageControl ctrl )
	{
		if (m_SmileDesignUI != null)
		m_SmileDesignUI.closeTeethLibrary();
		// Calling this while a control is already maximized toggles back to normal and returns
		// false.
		if ( m_MaximizedCtrl != null )
		{
			restoreFromFullScrenModeToNormal();
			return false;
		}
		
		// Only a control that shows an image can be maximized; true is returned on entering full
		// screen.
		if ( ctrl != null && ctrl.getImageView() != null && ctrl.hasImage() )
		{		
			m_MaximizedCtrl = ctrl;
			setSelectedCtrl( m_MaximizedCtrl );
			
			if ( m_ImgOverviewListener != null )
				m_ImgOverviewListener.selectionChanged();
			
			if (m_SmileDesignUI != null)
				m_SmileDesignUI.closeTeethLibrary();
			m_MaximizedCtrlFullScreenController = new ImageControlFullScreenMode(SMILEDESIGN);
			// The adjustment dialog is passed with its panel, original parent and child index, all
			// set earlier through setAdjustmentControl.
			m_MaximizedCtrlFullScreenController.setImageAdjustmentDlg( m_ImageAdjustmentDlg,
			                                                           m_ImageAdjustmentDlgPanel,
			                                                           m_ImageAdjustmentDlgParent,
			                                                           m_ImageAdjustmentDlgParentIndex );
			m_MaximizedCtrlFullScreenController.maximizeFullScreenImageCtrl( this, ctrl, m_ImageControls );

			// The listener runs when full screen ends; restoration is queued with invokeLater so
			// it runs on the event thread after the current event finishes.
			m_MaximizedCtrlFullScreenController.setListener( new ActionListener()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					m_MaximizedCtrlFullScreenController = null;

					SwingUtilities.invokeLater( new Runnable()
					{
						@Override
						public void run()
						{
							setDialogParent( m_ParentFrame );
							m_ParentFrame.revalidate();
							m_ParentFrame.repaint();
							m_ParentFrame.toFront();
							m_ParentFrame.requestFocus();
							m_ParentFrame.repaint();
							
							// Each control is reattached to the main frame, shown and deselected,
							// then only the formerly maximized one is reselected. m_MaximizedCtrl
							// is cleared last so it is still available for that reselection.
							for ( ImageControl c : m_ImageControls )
							{
								c.setParentFrame( m_ParentFrame );
								c.setAdjustVisible( true );
								c.setVisible( true );
								c.setSelected( false );
								c.repaint();
							}
							
							if ( m_MaximizedCtrl != null )
								m_MaximizedCtrl.setSelected( true );
							
							setWeights();
							m_MaximizedCtrl = null;
						}
					} );
				}
			} );
			
			return true;
		}
		
		return false;
	}

	/**
	 * Performs the same queued restoration as the full-screen listener, and also calls
	 * toggleMaximize(false) on the maximized control, which must still be set when the task runs.
	 */
	public void restoreFromFullScrenModeToNormal()
	{
		m_MaximizedCtrlFullScreenController = null;
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				setDialogParent( m_ParentFrame );
				m_ParentFrame.revalidate();
				m_ParentFrame.repaint();
				m_ParentFrame.toFront();
				m_ParentFrame.requestFocus();
				m_ParentFrame.repaint();
				for ( ImageControl c : m_ImageControls )
				{
					c.setParentFrame( m_ParentFrame );
					c.setAdjustVisible( true );
					c.setVisible( true );
					c.setSelected( false );
					c.repaint();
				}
				
				m_MaximizedCtrl.setSelected( true );
				m_MaximizedCtrl.toggleMaximize( false );
				setWeights();
				m_MaximizedCtrl = null;
			}
		} );
	}
	
	public JPanel getImagePanel() 
	{
		return m_ImagePanel;
	}
	
	private JPanel m_ImageAdjustmentDlgParent;
	private int m_ImageAdjustmentDlgParentIndex;
	private JPanel m_ImageAdjustmentDlgPanel;

	/**
	 * Records the adjustment dialog and where it sits (parent panel and child index) so that
	 * full-screen mode can use them.
	 */
	public void setAdjustmentControl( final ImageAdjustment ctrl, final JPanel panel, final JPanel parent, final int index )
	{
		m_ImageAdjustmentDlg = ctrl;
		m_ImageAdjustmentDlgPanel = panel;
		m_ImageAdjustmentDlgParent = parent;
		m_ImageAdjustmentDlgParentIndex = index;
	}

	/**
	 * Resets the frame mode, then every control that has an image enters annotation selection mode
	 * and gets the implant with this ID activated or deactivated.
	 */
	public void setSelectedImplant( int implantId, boolean bSelected )
	{
		setDefaultMode();
		
		for ( ImageControl ctrl : m_ImageControls )
		{
			if ( ctrl == null )
				continue;
			
			final ImageView view = ctrl.getImageView();

			if ( ( view == null ) || ( view.getCImage() == null ) )
				continue;
			
			ctrl.setAnnotationSelectionMode(true);
			ctrl.activateImplant(implantId, bSelected);
		}
	}

	/**
	 * Makes the given frame the dialog parent and points every non-null control at it.
	 */
	public void setFullScreenModemFrame( final JFrame fullScreenFrame )
	{
		setDialogParent( fullScreenFrame );
		
		for ( ImageControl c : m_ImageControls )
		{
			if ( c == null )
				continue;
			
			c.setParentFrame( getDialogParent() );
		}
	}
	
	/**
	 * Clicks the implant properties dialog button, if there is one.
	 */
	public void onShowImplantPropertiesDialog()
	{
		if ( m_ImplantPropDlgButton != null )
			m_ImplantPropDlgButton.doClick();
	}
	
	/**
	 * @return the implantActionControl
	 */
	public ImplantActionController getImplantActionControl()
	{
		return m_ImplantActionControl;
	}

	public ImageControl getLastSelectedImageControl()
	{
		return m_LastSelectedCtrl;
	}
	
	/**
	 * Builds a single-cell layout, then adds one user-defined cell per further image set. Example:
	 * 3 image sets give 1 + 2 = 3 cells; with none, the loop is skipped and one cell remains.
	 */
	public void setImageLayoutByImageCount()
	{
		int layout[] = { 1 };
		m_ViewLayout = new ImageLayout( layout, m_UserDefinedLayout.getLayoutType() );

		for ( int i = 0; i < m_BrowserImageSets.size() - 1; i++ )
		{
			m_ViewLayout.addCell( m_UserDefinedLayout );
		}

		setImageLayout();
	}
	
	/**
	 * Drops the current study and template references.
	 */
	public void clearStudyAndTemplateState()
	{
		m_CTemplate = null;
		m_CStudy = null;
	}
	/**
	 * Each smile design command looks its button up by code and does nothing unless the button
	 * exists and is enabled. Here the button is clicked first and the others are deselected
	 * afterwards through delselectButtons.
	 */
	public IRxCommand  getCommandAlignSmile()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(100);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	/**
	 * Deselection runs before the click here, and the teeth library dialog is then shown or hidden
	 * to match the button's selected state after the click.
	 */
	public IRxCommand  getCommandTeethSilhouette()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(101);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					delselectButtons(btn);
					btn.doClick();
					if(btn.isSelected())
					m_SmileDesignUI.showTeethLibraryDialog(true);
					else
					m_SmileDesignUI.showTeethLibraryDialog(false);
				}
			}
			});
	}
	
	public IRxCommand  getCommandCalibrate()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(109);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	public IRxCommand  getCommandDefineSmileArea()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(102);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(btn);
				}
			}
			});
	}
	
	/**
	 * Unlike the other commands, this one passes m_OverviewButton to delselectButtons instead of
	 * the clicked button.
	 */
	public IRxCommand  getCommandShowCompare()
	{
		return new RxSwingCommand(()-> {			
			AbstractButton btn = getSmileDesignButton(119);
			if ( btn != null )
			{
				if ( btn.isEnabled() )
				{
					btn.doClick();
					delselectButtons(m_OverviewButton);
				}
			}
			});
	}
	
	/**
	 * Asks the adjustment dialog, if present, to refresh its current image, passing false.
	 */
	public void refreshOverViewImage() {
		if(m_ImageAdjustmentDlg != null)
			m_ImageAdjustmentDlg.updateCurrentImage(false);
	}	

	/**
	 * Removes cached 2nd opinion annotations for a given list of images from m_soCachedAnnotations
	 * @param imageIDs List of cached images to be removed
	 */
	@Override
	public void removeCachedAnnotationsForImages( List<Integer> imageIDs )
	{
		// IDs without a cache entry are ignored; the list itself must not be null.
		for ( Integer imageID : imageIDs )
		{
			m_soCachedAnnotations.remove( imageID );
		}
	}
	public void setSecondOpinionAnnotations( List<JsonAnnotation> annotations, List<JsonToothPart> toothParts, CDecodedImage cdImage, boolean updateObjectBrowser )
	{
		// Skipped entirely in smile design mode or when no image is given.
		if ( SMILEDESIGN ==true)
			return;
		if ( cdImage == null )
		{
			return;
		}

		RxLogWriter.LOG.debug("setSecondOpinionAnnotations");
		RxLogWriter.LOG.debug("showsecondopinionannotations: " + m_SecondOpinionShowAnnotationsButton.isSelected());

		int width = cdImage.getWidth();
		int height = cdImage.getHeight();
		int imageType = cdImage.getImageType();
		int imageID = cdImage.getImageID();

		// Null inputs become empty lists, so the stored fields and the emptiness check below
		// always see a list.
		annotations = annotations == null ? new ArrayList<JsonAnnotation>() : annotations;
		toothParts = toothParts == null ? new ArrayList<JsonToothPart>() : toothParts;

		List<SecondOpinionAnnotation> soAnnotations = new LinkedList<SecondOpinionAnnotation>();
		// A non-empty cached list skips parsing, so the bone levels and tooth parts toggles only
		// affect freshly parsed results; cached lists keep the toggle states from when they were
		// parsed.
		if ( m_soCachedAnnotations.containsKey( imageID ) && !m_soCachedAnnotations.get( imageID ).isEmpty()  )
		{
			soAnnotations = m_soCachedAnnotations.get( imageID );
		}
		else
		{
			// Parsing uses the image size, its rotation angle, one string attribute and two int
			// attributes of the image, and the current states of the two toggle buttons.
			soAnnotations = SecondOpinionTools.parseSecondOpinionAnnotations( annotations, toothParts, width, height, cdImage.getImageInfo().getRotationAngle(),
					cdImage.getCImage().getStringAttrib( 2055, "" ), m_BoneLevelsButton.isSelected(),
					m_ToothPartsButton.isSelected(), cdImage.getCImage().getIntAttrib( 2058, 0 ),
					cdImage.getCImage().getIntAttrib( 2059, 0 ) );

			// The result is cached even when empty, but per the check above an empty entry is
			// parsed again on the next call.
			m_soCachedAnnotations.put( cdImage.getImageID(), soAnnotations );
		}
		m_SecondOpinionAnnotations = annotations;
		m_SecondOpinionToothParts = toothParts;

		// The bone levels toggle is disabled for image type 1 and enabled for every other type
		// before both browser groups are refreshed.
		if ( updateObjectBrowser )
		{
			if ( imageType == 1 )
			{
				m_BoneLevelsButton.setEnabled( false );
			}
			else
			{
				m_BoneLevelsButton.setEnabled( true );
			}

			if ( m_SecondOpinionPathologyObjectBrowserGroup != null )
			{
				m_SecondOpinionPathologyObjectBrowserGroup.updateAnnotations( soAnnotations, imageType );
			}
			if ( m_SecondOpinionNonPathologyObjectBrowserGroup != null )
			{
				m_SecondOpinionNonPathologyObjectBrowserGroup.updateAnnotations( soAnnotations, imageType );
			}
		}

		// When findings or tooth parts exist, the browser panels are shown, raw and parsed data
		// are stored on the image and the frame repaints; otherwise the browser is hidden.
		if ( ( m_SecondOpinionAnnotations != null && !m_SecondOpinionAnnotations.isEmpty() ) 
			|| ( m_SecondOpinionToothParts != null && !m_SecondOpinionToothParts.isEmpty() ) )
		{
			if ( m_SecondOpinionObjectBrowserHidingPanel != null )
			{
				m_SecondOpinionObjectBrowserHidingPanel.setVisible( true );
			}
			if ( m_SecondOpinionObjectBrowser != null )
			{
				m_SecondOpinionObjectBrowser.setVisible( true );
			}
			if ( m_SecondOpinionAnnotations != null )
			{
				cdImage.setSecondOpinionFindings( m_SecondOpinionAnnotations );
			}
			if ( m_SecondOpinionToothParts != null )
			{
				cdImage.setSecondOpinionToothParts( m_SecondOpinionToothParts );
			}
			cdImage.setSecondOpinionAnnotations( soAnnotations );
			repaintFrame();
		}
		else
		{
			hideSecondOpinionObjectBrowser();
		}
	}

	/** Hides the second-opinion browser and its hiding panel, the counterpart of showing them above. */
	private void hideSecondOpinionObjectBrowser()
	{
		if ( m_SecondOpinionObjectBrowserHidingPanel != null )
			m_SecondOpinionObjectBrowserHidingPanel.setVisible( false );
		if ( m_SecondOpinionObjectBrowser != null )
			m_SecondOpinionObjectBrowser.setVisible( false );
	}
}
