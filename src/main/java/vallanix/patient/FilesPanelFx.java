/*
 * Holds the state of a JavaFX patient file browser that implements the intra-oral navigator and
 * image-load listener interfaces. Rows are IImage items in a tree table under one shared root, and
 * toggle buttons cover image category, modality, sort order and date or tooth filters. Hashtables
 * keyed by tree item link each row to its box, image view and label, and the single-thread
 * executor runs submitted tasks one at a time in submission order.
 */
/*
 * Builds the patient files view: two cards on the left for personal information and registration
 * comments, which collapse and expand together, and a browser card on the right with sort and view
 * toggles, category and image-type filters, tooth and date filter buttons, a carousel area above a
 * tree table of images. createPanel first loads the per-user preference array and uses it to
 * preselect the view toggle, thumbnail size, grouping flag, filter toggles and the exposure date
 * sort direction, before any handler is attached. One mouse handler switches both left cards
 * between a 360 px and an 80 px width, using a property on the personal information box as the
 * only record of the state, and stores the choice through the hiding setting. Every filter toggle
 * runs filterImageList, every view toggle runs onViewModeChange, and the method ends by
 * registering this object as an image load listener, after every field has been built.
 */
/*
 * Builds and drives a JavaFX panel that lists a patient's images in a tree table, with toggle
 * filters by image group and subtype, a date calendar and a tooth-range filter inside a split
 * pane. View and filter changes go through setViewChanges, which adds or removes the calendar and
 * tooth-filter nodes, then re-lays out the carousel on a later FX pulse. Group toggles go through
 * filterImageList, which shows the matching subtype buttons, fades the second button row and
 * reloads the list. A row context menu reshapes its entries each time it opens, based on the
 * selected image's type. Comment edits are written back through the imaging proxy, and a per-user
 * hiding flag is kept as global setting 1002.
 */
/*
 * Builds the JavaFX toolbar for a patient's files view and decides which loaded images a set of
 * category toggles shows or hides. The static builders turn licence, permission, local-setting and
 * server-setting checks into ordered lists of ButtonIngredients. createFxToolBar turns those lists
 * into Buttons grouped as import, 2D, 3D, CADCAM and export, and wraps the toolbar in a shadow
 * card. isImageFiltered reads the selection state of the toggle buttons and bumps per-category
 * counters as each image passes through. twoDeeAction opens the imaging module and forwards a
 * capture button name to it.
 */
/*
 * A JavaFX patient panel that shows the selected patient's details, image list and per-user view
 * settings, and offers import and quick-export actions. setPatient stores the patient and then, on
 * the FX thread, enables the toolbar buttons, fills the detail fields and calls setUser. setUser
 * works out whether editing is allowed and reloads the user's view preferences through
 * refreshUserPreferences. onExport sorts the selected image by type and subtype, asks for a target
 * file, remembers the folder and passes the work to ExportTools. Hand-offs to other modules sleep
 * on a background thread and then finish on the Swing thread.
 */
/*
 * Rebuilds the patient's image tree for a JavaFX tree table, along with the date filter boxes, the
 * category toggles and the image carousel. updateImageList queues all of its work on the FX
 * thread. It clears the carousel and filter boxes, then makes two passes over the patient's
 * decoded images: the first collects group ownership and parent redirects, and the second filters
 * each image and places it. It then hangs the collected groups under their parent rows and finally
 * installs the root, the sort order and the event handlers. treeItemFromImage turns one decoded
 * image into a row with its type label, dates and info text. denied_dates and m_tooth_range_images
 * are read on every rebuild to decide which images reach the tree.
 */
/*
 * Runs a JavaFX patient files view: it opens images through the application, inactivates or
 * deletes them through whichever service handles their type, draws the patient photo on a canvas,
 * and rebuilds a thumbnail carousel from the rows of a tree table. A carousel rebuild walks the
 * table's tree, collects the visible images and their distinct dates, and stacks one fixed-size
 * box per image in a StackPane. Each box is kept in three hashtables keyed by tree item, and these
 * are replaced on every rebuild. Every removal path ends in removeImageFromPatient, which updates
 * the patient's image collections and then refreshes the list. carousel_pos survives rebuilds and
 * is clamped to the new entry count.
 */
/*
 * Lays out the thumbnails of the rows visible in a tree table, either as a carousel or as a grid
 * grouped by category or by date. In the carousel the selected image sits in the middle and its
 * neighbours shrink and fade toward both sides. The per-item VBox, ImageView and Label maps supply
 * the nodes, and JavaFX timelines animate each node's scale, translation and opacity to its
 * computed spot. Navigator selection and image-load callbacks refresh the image list, and
 * view-mode changes swap the containers before repositioning. Thumbnail clicks move the carousel
 * centre, open a context menu or open the image, while animation_running stays true from each
 * timeline's start until it ends.
 */
/*
 * Shows a patient's images as a tree table with a carousel view, date and tooth filters, import
 * buttons and a per-row context menu. Date filtering works through the denied_dates list, and
 * every change to it is followed by a rebuild of the image list. The table and the carousel share
 * carousel_pos, so sorting the table moves the carousel to the selected row. JavaFX nodes are only
 * touched on the FX thread through Platform.runLater. Opening, moving and 3D or SmileDesign
 * actions are handed to the Swing event thread with SwingUtilities.invokeLater.
 */
/*
 * Backs a patient files panel that shows image records in a tree table and offers a settings popup
 * for sort order, thumbnail size and view grouping. The popup writes its choices into shared
 * fields (sort_ascending, sort_unjustified, m_ThumbnailGrouping and the static thumbnail sizes)
 * and applies them through setCarouselPositions. The same choices can then be saved as user
 * settings. A separate popup shows person details, and refreshPatientInfo copies patient
 * attributes into the comment and free-access controls. Nested types supply button data, a tree
 * item whose children follow a predicate, and the row model IImage.
 */
package vallanix.patient;

import java.time.LocalDateTime;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import belsatec.imodule.IRxApplication;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanelFx;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import solmetra.iclient.IPatientModule;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import ralradex.tools.RxLogWriter;
import ralradex.melmetra.GlobalSetting;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.Study;
import java.util.HashSet;
import javafx.scene.control.Tooltip;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxCommandKey;
import belsatec.res.app.ResApp;
import belsatec.ui.RomexisFxToolBar;
import belsatec.ui.RomexisToolBar;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CSurfaceOverlay;
import romexistwain.TwainSource;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import javafx.geometry.Side;
import javafx.scene.canvas.GraphicsContext;
import javafx.stage.FileChooser;
import javax.swing.JOptionPane;
import belsatec.imodule.RxCommandExecutor;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.ui.FxProgressMonitorLong;
import ralradex.interfaces.IProgressMonitor;
import ralradex.tools.FileTools;
import ralradex.melmetra.LocalSetting;
import valroro.service.DcmImage;
import sellemex.iclient.ISmileDesignServices;
import sellemex.tools.ExportCase;
import solmetra.melmetra.Device;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import belsatec.ui.TableModelImages;
import ralradex.tools.RxTimeTools;
import sellemex.types.CImageGroup;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.ContentDisplay;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.persistence.StudyPersistenceTools;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.INewCadCamServices;
import java.util.Comparator;
import javafx.scene.input.MouseButton;
import sellemex.types.ImgContext;
import java.util.Optional;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ScrollEvent;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import java.util.function.Predicate;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TreeTableColumn.SortType;
import belsatec.res.AdmText;

/**
 * Listens both as an intraoral navigator listener and as an image load listener; the fields below
 * are read or replaced by updateImageList on each rebuild.
 */
/**
 * Its toggle fields must be created before isImageFiltered or disable3DFilters runs, since both
 * read them without null checks.
 */
/**
 * Implements both listener interfaces, so one panel instance can take navigator and image-load
 * callbacks. The widget fields below are used without null checks, so they must be built before
 * any method here runs.
 */
/*
 * Patient files panel: the personal information and comments cards, the
 * sort, filter and view toggles, the image table and the carousel area.
 */
@SuppressWarnings("rawtypes")
public class FilesPanelFx implements IIntraNavigatorListener,IImageLoadListener
{
	/**
	 * Needed for licensing, permission, settings and window lookups; onExport and onImport use it
	 * without a null check.
	 */
    /**
     * Set at the start of createPanel and used throughout it for the current user, feature
     * licensing, service lookup and the proxies passed to the save dialog.
     */
	IRxApplication m_App;


  				
    /**
     * Assigned near the end of createPanel to the browser card's inner card, so it is null until
     * createPanel has run.
     */
	VBox  m_PatientData;
	/**
	 * Rows of this tree table feed the carousel: the root's children, plus the children of
	 * expanded items down to two levels below the root.
	 */
    /**
     * Tree table with a hidden root, so only the root's children appear as rows; its sort order
     * holds only expDateCol.
     */
	TreeTableView<IImage> table;
	/**
	 * Serves only as a container for the top-level rows; updateImageList builds a fresh one and
	 * hands it to the table with setRoot at the end.
	 */
	/**
	 * Created once with the panel, so the root exists before any table is attached; its value is
	 * an IImage from the no-argument constructor.
	 */
	TreeItem<IImage> root = new TreeItem<IImage>(new IImage());

	/**
	 * The popup reads this column's sort type to preselect its sort order and writes the type back
	 * when the selection changes, so the column must be set before the popup opens.
	 */
	/**
	 * Its sort type comes from preference index 5: 0 gives descending, anything else ascending.
	 */
    /**
     * Kept as a field because its sort type comes from preference index 5: DESCENDING when that
     * value is 0, ASCENDING otherwise.
     */
	TreeTableColumn<IImage, LocalDateTime> expDateCol;
	
    /**
     * createPanel fills this with the scrolling date box and all_dates_filter_box but does not add
     * it to any parent itself.
     */
	VBox   calendarPanel;
    /**
     * Value labels of the personal information card; they start as "-" and are fields so other
     * methods can change their text.
     */
	Label  firstr,lastr,idr,dobr,genderr;
	/**
	 * Holds the patient photo, scaled so its longer side is 100 units.
	 */
    /**
     * 100 by 100 canvas whose managed flag is bound to its visibility, so hiding it also frees its
     * space in the layout.
     */
	Canvas image;
    /**
     * Read by the save handler, which copies its text into a RegistrationCardPanel before saving.
     */
	TextArea  comments;
    /**
     * Its selection is copied into the RegistrationCardPanel's free access box on save.
     */
	CheckBox freeAccess;
    /**
     * Starts disabled; when pressed with a patient set, it saves the comments and the free access
     * flag.
     */
    /**
     * Starts disabled in createPanel.
     */
	Button edit,save;
		
    /**
     * Stack pane that fills m_CarouselStackHBox horizontally; that HBox sits in a scroll pane with
     * both scroll bars turned off.
     */
	StackPane m_CarouselStackLayout;

	HBox m_CarouselStackHBox;

	/**
	 * Top-level category toggles; when none is selected, isImageFiltered returns false for every
	 * image that reaches that check.
	 */
    /**
     * Category toggles; each one's action runs filterImageList.
     */
	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_attachments;
	/**
	 * Sub-filters for the 2D category, read only when toggle_2d is selected and the image counts
	 * as 2D.
	 */
    /**
     * Image type toggles styled as "filter-toggle"; each runs filterImageList and they are placed
     * in filter_buttons_2 unless SmileDesign runs standalone.
     */
	ToggleButton tb_study;
	ToggleButton tb_pan;
	ToggleButton tb_cbct;
	ToggleButton tb_ceph;
	ToggleButton tb_photo;
	ToggleButton tb_intra;
	/**
	 * Sub-filters for the 3D category; disable3DFilters hides all three.
	 */
	ToggleButton tb_volume;
	ToggleButton tb_surface;
	ToggleButton tb_proface;


    /**
     * Bordered row, 32 px high, created fully transparent (opacity 0).
     */
	HBox filter_buttons_2;
	HBox carousel_date_hbox;
	HBox tooth_filter_hbox;
	VBox tooth_filter_carousel_vbox;
	
			
	/**
	 * Kept so that showPersonInfo can tell whether a person popup is already on screen.
	 */
	Popup m_PersonInfoPopup;
	
    /**
     * Holds only the first button row when createPanel finishes.
     */
	VBox date_filter_box,all_dates_filter_box,filter_buttons,tablePaddingBox;
    /**
     * Tooth selector that reports selections back to this object, which is registered on it as a
     * listener.
     */
	ToothRangePanelFx m_ToothRangePanel;
	/**
	 * The popup reads and saves the selected state of these toggles, so they must be created
	 * before showSettingsPopup or onSaveSettings runs.
	 */
	ToggleButton date_filter,tooth_filter;
	SplitPane sp;
	ScrollPane scroll;
    /**
     * The three view toggles share one toggle group; preference index 1 picks the initial one: 0
     * carousel, 1 category, any other value tiles.
     */
	ToggleButton sort_carousel,sort_category,sort_tiles;
	/**
	 * Replaced by new buttons each time the settings popup opens; onSaveSettings reads whichever
	 * pair was created last.
	 */
	ToggleButton m_SortByDate;

	ToggleButton m_JustifiedView;


	Popup settings_popup;
	FxTools.ShadowCard m_BrowserLayout;
	
	/**
	 * Read by the comparator in setCarouselPositions; false sorts newest date and time first.
	 */
    /**
     * Matches the initial sort type of expDateCol: true only when preference index 5 is nonzero.
     */
	boolean sort_ascending=false;
	/**
	 * True means date ordering and false means justified layout; it is kept in step with
	 * m_ThumbnailGrouping (0 or 1) by the two toggle handlers.
	 */
	/**
	 * When true, every new date in tile mode starts a new row; when false, dates run on in the
	 * same row.
	 */
    /**
     * True when the grouping preference (index 2) is 0, false for any other value.
     */
	boolean sort_unjustified=true;
	


	/**
	 * Static, so the slider range and the current size are shared by every panel instance; the
	 * slider keeps m_ThumbnailSize between 100 and 300.
	 */
	/**
	 * These are static and not final, so a change made through one panel is seen by every
	 * instance; the default of 150 lies between the bounds of 100 and 300.
	 */
	public static int m_ThumbnailSizeMin = 100;
	/**
	 * Static and shared by all instances; grid mode scales thumbnails by m_ThumbnailSize / 150.0,
	 * so the default 150 gives a scale of 1.
	 */
	/**
	 * Static, so it is shared by every instance; refreshUserPreferences overwrites it from
	 * preference index 0.
	 */
    /**
     * Static, so every instance shares it; createPanel sets 150 in carousel view and otherwise the
     * user's stored size when a user is logged in.
     */
	public static int m_ThumbnailSize = 150;
	public static int m_ThumbnailSizeMax = 300;

    /**
     * Stays 0 when no user is logged in; otherwise it is the person whose stored settings are
     * loaded.
     */
    int personId = 0;
    
    
    int m_ThumbnailGrouping = 0;

	/**
	 * Parallel to m_UserPreferenceSettingKeys: entry i holds the value for key i. The current
	 * array is passed to the settings lookup, and the returned array replaces it.
	 */
    /**
     * Defaults indexed like m_UserPreferenceSettingKeys: size 150 and 0 for everything else, so
     * with no user the panel opens in carousel view with no filters and descending dates.
     */
	/**
	 * The two arrays are matched by index, so the value 150 at index 0 pairs with key 2800, and a
	 * new setting needs an entry in both.
	 */
	int[] userPreferenceSettings = new int[] {150,0,0,0,0,0}; // first contains thumbnail size 
	// Thumb_Size, View Mode Setting, Placeholder Tiles Visiblity, Tooth Filter, Date Filter, date_sort_ascending
    // thumbnail size, sort, grouping, tooth filter, date filter, exposure date order
	// preference keys, one for each entry of userPreferenceSettings
	int[] m_UserPreferenceSettingKeys = new int[] {2800,2801, 
															2802,
															2803,2804,
															2805};
	
	/**
	 * Fixed at 140 whatever m_ThumbnailSize holds, which starts at 150.
	 */
	public static final double thumb_width = 140;
	public static final double thumb_height = 140;


	/**
	 * When set, and the application is not in standalone mode, smile photo images are also passed
	 * with a mode string to the array overload of openImage.
	 */
    /**
     * True when either of two features checked at startup is licensed.
     */
	boolean smileEnabled;
    /**
     * Row holding the left column of cards and the browser card.
     */
	HBox module_content;
    /**
     * Root returned by createPanel: the toolbar on top, module_content below.
     */
	VBox module_content_m;

	/**
	 * A single worker runs 2D exports one at a time, in the order they were submitted, off the FX
	 * thread.
	 */
	/**
	 * Each panel owns its own worker, whose non-daemon thread from the default factory lives until
	 * the executor is shut down.
	 */
	protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();


	/**
	 * Set by createFxToolBar and later cast to HBox, so createToolBarPanel must return an HBox.
	 */
	Node m_ToolBar;

	




	
	
	/**
	 * setPatient enables or disables these five button lists together, depending on whether a
	 * patient is set.
	 */
	/**
	 * Buttons are appended in creation order, which is the order they get in their toolbar group.
	 */
    /**
     * Rebuilt as new empty lists by setSelected each time the toolbar is recreated.
     */
	/**
	 * Buttons are kept in per-section lists so each group can be handled as a whole.
	 */
	LinkedList<Button> m_FxImportButtons= new LinkedList<>();
	
	LinkedList<Button> m_Fx2DButtons = new LinkedList<>();
	LinkedList<Button> m_Fx3DButtons = new LinkedList<>();
	LinkedList<Button> m_FxCADCAMButtons = new LinkedList<>();
	LinkedList<Button> m_FxExportButtons = new LinkedList<>();


	/**
	 * Kept between presses so that a second press while the menu is showing hides it instead of
	 * opening another.
	 */
	ContextMenu importMenu;
	

	private CUser m_CUser;

    /**
     * The save handler does nothing while this is null; after a successful save it becomes the
     * patient returned by the registration panel.
     */
	CPatient m_CPatient;

	/**
	 * Dates whose images are hidden by the date filter; an empty list hides nothing, and the
	 * toggle handlers check contains first so a date is never stored twice.
	 */
    /**
     * Emptied by resetFilters together with the filter toggles.
     */
	/**
	 * Int image dates the user has unchecked. An image with such a date still adds its date to the
	 * year boxes, but it is left out of the tree.
	 */
	LinkedList<Integer> denied_dates = new LinkedList<Integer>();


	/**
	 * When non-null, an image enters the tree only if this list holds that same object; the search
	 * compares by reference, not equals. Null turns the tooth filter off.
	 */
    /**
     * resetFilters sets this to null along with clearing the tooth range selection, so null is the
     * reset state.
     */
	LinkedList<CDecodedImage> m_tooth_range_images; 

	// counters
	private int m_2DImageCount;
	/**
	 * These counters only grow in the shown code; images returned early by isImageFiltered are
	 * never counted.
	 */
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_AttachmentsImageCount;
	

	/**
	 * Index of the carousel's current image, clamped to 0 through carousel_pos_max - 1 by
	 * scrolling; -1 means no position has been set yet.
	 */
	/**
	 * Index into the visible rows of the image shown in the carousel centre; -1 until the first
	 * layout clamps it.
	 */
	/**
	 * Index of the centred carousel entry; -1 means none has been chosen yet, and
	 * setCarouselImages then picks a start. carousel_pos_max holds the entry count and is the
	 * exclusive upper bound.
	 */
	/**
	 * Row index of the current carousel item and its upper bound; -1 means none, and both are
	 * reset at the start of every rebuild.
	 */
	/**
	 * Both start at -1, a value no list index can take.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;



	/**
	 * Volatile because the scroll waiter thread polls it outside the FX thread and must see the FX
	 * thread's writes.
	 */
	/**
	 * Only for indicating that an animation is currently running.
	 */
	/**
	 * Volatile so that a write on one thread, such as the executor's, is seen by reads on another.
	 */
	volatile boolean animation_running = false;


	/**
	 * Nodes for each thumbnail are keyed by the table's TreeItem, so positioning only works for
	 * items that have an entry here; setSizeAndAnimationKeys skips items without a box or view.
	 */
	/**
	 * Each map is replaced as a whole on every carousel rebuild; volatile makes the new map
	 * reference visible to other threads.
	 */
	/**
	 * Volatile covers only these references; each Hashtable call locks on its own, but a series of
	 * calls is not atomic.
	 */
	volatile Hashtable<TreeItem<IImage>,VBox> m_ImageBoxes;
    volatile Hashtable<TreeItem<IImage>,ImageView> m_ImageViews;


    volatile Hashtable<TreeItem<IImage>,Label> m_ImageLabels;
	/**
	 * Indexed directly by getImageSortType, so every sort type value must be a valid index into
	 * this array.
	 */
	/**
	 * One label per sort type, with the separator at the same index; all are created hidden during
	 * a carousel rebuild.
	 */
    /**
     * Volatile applies to the array reference, not to writes into its elements.
     */
    volatile Label sort_type_labels[];
    volatile Separator sort_type_separators[];
	/**
	 * Keyed by the image date int from getImageDate, one label per distinct date shown in
	 * date-tile mode.
	 */
	/**
	 * One hidden label per distinct image date, keyed by the int date value.
	 */
    volatile Hashtable<Integer,Label> m_DateLabels;

    /**
     * Creates the entire panel
     */
    public Node createPanel(IRxApplication app) {
        m_App = app;
        
        // Without a current user the default preference array is kept and personId stays 0.
        if (m_App.getCurrentUser() != null)
        {    
            personId = m_App.getCurrentUser().getPersonID();
            // Each key in m_UserPreferenceSettingKeys is looked up for this person, with the
            // current array passed as fallback values, so the result is read by the same indices
            // afterwards.
            userPreferenceSettings = RxSettings.getUserSpecificSettingFromGlobalSettings(
            		m_UserPreferenceSettingKeys, userPreferenceSettings, personId);
        }
        // Either of two licensed features is enough to set the flag.
        smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
        module_content_m = new VBox(16);

        module_content = new HBox(16);
        Label personalInfoLabel = new Label(ResResource.L_PERSONAL_INFORMATION);
        personalInfoLabel.setId("hero-label");

        // field names
        Label firstn = new Label(ResourceLabels.L_FirstName);
        // Field names are drawn in a translucent dark grey, set apart from the blue value labels.
        firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label lastn = new Label(ResourceLabels.L_LastName);
        lastn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label idn = new Label(ResResource.L_PERSON_ID);
        idn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label dobn = new Label(ResourceLabels.L_DateOfBirth);
        dobn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label gendern = new Label(ResourceLabels.L_Gender);
        gendern.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        // Names and values are two VBoxes with the same 24 px spacing, so each name stays on the
        // same row as its value.
        VBox infobox1 = new VBox(24, firstn, lastn, idn, dobn, gendern);
        infobox1.setAlignment(Pos.CENTER_RIGHT);

        // field values
        firstr = new Label("-");
        firstr.setTextFill(Color.web("#0074e8"));
        lastr = new Label("-");
        lastr.setTextFill(Color.web("#0074e8"));
        idr = new Label("-");
        idr.setTextFill(Color.web("#0074e8"));
        dobr = new Label("-");
        dobr.setTextFill(Color.web("#0074e8"));
        genderr = new Label("-");
        genderr.setTextFill(Color.web("#0074e8"));

        VBox infobox2 = new VBox(24, firstr, lastr, idr, dobr, genderr);
        infobox2.setAlignment(Pos.CENTER_LEFT);

        //image
        image = new Canvas(100, 100);
        // Binding managed to visible means a hidden canvas takes no layout space in imagebox.
        image.managedProperty().bind(image.visibleProperty());
        HBox imagebox = new HBox(image);
        imagebox.setAlignment(Pos.TOP_RIGHT);

        //Hbox of all portlets
        HBox infobox = new HBox(26, infobox1, infobox2, imagebox);

        ////////////////////////////////////////////////////////////////////////

        edit = new Button(RxText.L_EDIT);
        UsageTrackingTools.register(edit, "RxText.L_EDIT", "_Personal_information_card");
        // The edit action is handed to a helper method of this class; the button stays disabled
        // until something else enables it.
        edit.setOnAction((ActionEvent ae) -> _lambda$createPanel$1(ae));
        edit.setDisable(true);
            
		//VBox holding the edit button
        VBox editbox = new VBox(edit);
        // Lets the edit box take spare vertical space, and with BOTTOM_LEFT alignment this pushes
        // the button to the bottom of the card.
        editbox.setVgrow(editbox, Priority.SOMETIMES);
        editbox.setAlignment(Pos.BOTTOM_LEFT);
        // Cards open expanded unless the stored hiding setting is on; the same flag also decides
        // the comments card's content below.
        boolean max = !getHidingSetting();
        
        //title label and maximize button share one anchor pane, so the title can be rotated
        //and moved in minimized mode while the button keeps its position
        Button maxPersonInfoButton = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");

        // Wrapping the title in a Group lets the AnchorPane lay out the title's transformed
        // bounds, so rotating it does not disturb the anchored maximize button.
        Group labelHolder = new Group(personalInfoLabel);
        AnchorPane findby = new AnchorPane(labelHolder, maxPersonInfoButton);
        findby.setLeftAnchor(labelHolder, 0.0);
        findby.setRightAnchor(maxPersonInfoButton,0.0);
        
        // Moves the button 16 px right and 8 px up from its anchored corner; the comments card's
        // button gets the same offset.
        maxPersonInfoButton.setTranslateX(16.0);
        maxPersonInfoButton.setTranslateY(-8.0);
       
        
        VBox nuff = null;
        /**
         *	    Listener to label width changes to relocate the label to center of edit area when in minimized mode 
         */

        ChangeListener<Number> width_to_layout= new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
               // Runs on every width change of the title while collapsed, since the width is only
               // known after layout; half the width becomes layoutY, e.g. a 180 px wide title gets
               // layoutY 90, and the holder is shifted 10 px left.
               personalInfoLabel.setLayoutY(newVal.doubleValue()/2.0); // re-apply the translation
                labelHolder.setTranslateX(-10);
            }
        };

        // Expanded start: the button gets minimize icons and the card shows its header, fields and
        // edit button.
        if (max){
            ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
            ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");

            maxPersonInfoButton.setGraphic(imageView);
            // The stored normal and selected images are replaced together with the current
            // graphic, so all three show the minimize icon.
            maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
            maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
            
            nuff = new VBox(16, findby, infobox, editbox);
            // This property is the only record of the expanded state; the shared mouse handler
            // reads and flips it for both cards.
            nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);
            
        } else {
            // Collapsed start: only the header is shown, the title is rotated to run vertically,
            // and the width listener keeps it positioned.
            nuff = new VBox(16, findby);
            personalInfoLabel.widthProperty().addListener(width_to_layout);
            personalInfoLabel.setRotate(-90);

            nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);
        } 
        
        // Final copy so the mouse handler and click lambdas can capture it.
        final VBox fnuff = nuff;
        VBox.setVgrow(nuff, Priority.ALWAYS);
        
        FxTools.ShadowCard card = FxTools.createShadowCard(16, fnuff);
        VBox.setVgrow(card.m_ShadowGroup, Priority.ALWAYS);

        ////////////////////////// PERSON COMMENTS ////////////////////////////////////

        Label personCommentsLabel = new Label(ResResource.L_REG_COMMENTS);
        personCommentsLabel.setId("hero-label");

        freeAccess = new CheckBox(ResResource.L_FREE_ACCESS);
        UsageTrackingTools.register(freeAccess, "ResResource.L_FREE_ACCESS", "_Comments_card");
        
        comments = new TextArea();
        UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
        VBox.setVgrow(comments, Priority.ALWAYS);
        comments.setPrefWidth(312);
        
        save = new Button(RxText.L_SAVE);
        UsageTrackingTools.register(save, "RxText.L_SAVE", "_Comments_card");
        EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() 
        {
            public void handle(ActionEvent e) 
            {
                if (m_CPatient != null)
                {
                    // A RegistrationCardPanel is built for the current app, patient and user, and
                    // used here to save: the comment text and the free access flag are copied into
                    // its fields before onSavePatient(true) runs.
                    RegistrationCardPanel rcp = new RegistrationCardPanel(m_App,
                                                                          m_App.getResourceProxy(),
                                                                          m_App.getImagingProxy(),
                                                                          false,
                                                                          null);
                    rcp.setPatient(m_CPatient);
                    rcp.setUser(m_App.getCurrentUser(), null);

                    String com = comments.getText();
                    rcp.m_CommentsField.setText(com);

                    rcp.m_FreeAccessCheckBox.setSelected(freeAccess.isSelected());
                    
                    // On failure nothing changes and the typed text stays in the field; on success
                    // the saved patient replaces m_CPatient.
                    boolean res = rcp.onSavePatient(true);
                    if (res)
                    {
                        m_CPatient = rcp.getPatient();
                        // The patient module update is queued on the FX thread to run after this
                        // event, and it passes the application's current patient rather than
                        // m_CPatient.
                        Platform.runLater(() -> 
                        {
                            IPatientModule pats = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
                            pats.updatePatient(m_App.getCurrentPatient());
                        });
                    }
                }
            }
        };
        save.setOnAction(eh);
        save.setDisable(true);
        
        Button cancel = new Button(RxText.L_CANCEL);
        UsageTrackingTools.register(cancel, "RxText.L_CANCEL", "_FilesPanelFX");
        
        // Cancel is handled by a helper method of this class; the button is only added to the
        // comments card while it is expanded.
        cancel.setOnAction((ActionEvent ae) -> _lambda$createPanel$2(ae));
        
		//comments title and its maximize button share one anchor pane, so the title can be rotated
        //and moved in minimized mode while the button keeps its position
        Group labelHolder2 = new Group(personCommentsLabel);
        Button max_findby2 = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
        AnchorPane findby2 = new AnchorPane(labelHolder2, max_findby2);
        findby2.setLeftAnchor(labelHolder2, 0.0);
        findby2.setRightAnchor(max_findby2,0.0);
        max_findby2.setTranslateX(16.0);
        max_findby2.setTranslateY(-8.0);
        

        /**
         *	    Listener to label width changes to relocate the label to center of edit area when in minimized mode 
         */

        ChangeListener<Number> width_to_layout2= new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
               personCommentsLabel.setLayoutY(newVal.doubleValue()/2.0); // re-apply the translation
                labelHolder2.setTranslateX(-10);
            }
        };
        
        // Mirrors the personal information card: full content when expanded, header only when
        // collapsed.
        VBox nuff2;
        if(max) {
            nuff2 = new VBox(16, findby2, freeAccess, comments, save, cancel);
        }
        else {
            personCommentsLabel.widthProperty().addListener(width_to_layout2);
            personCommentsLabel.setRotate(-90);
            nuff2 = new VBox(16, findby2);
        }
        final VBox fnuff2 = nuff2;
        VBox.setVgrow(nuff2, Priority.ALWAYS);
        
        FxTools.ShadowCard card2 = FxTools.createShadowCard(16, nuff2);
        VBox.setVgrow(card2.m_ShadowGroup, Priority.ALWAYS);

        // Both cards have a fixed 400 px height in either state; only the width changes, 360
        // expanded and 80 collapsed.
        card.m_ShadowGroup.setMinHeight(400);
        card.m_ShadowGroup.setMaxHeight(400);
        card.m_ShadowGroup.setPrefHeight(400);

        if (max) {
            card.m_ShadowGroup.setMinWidth(360);
            card.m_ShadowGroup.setMaxWidth(360);
            card.m_ShadowGroup.setPrefWidth(360);

            card2.m_ShadowGroup.setMinWidth(360);
            card2.m_ShadowGroup.setMaxWidth(360);
            card2.m_ShadowGroup.setPrefWidth(360);
        } else {
            card.m_ShadowGroup.setMinWidth(80);
            card.m_ShadowGroup.setMaxWidth(80);
            card.m_ShadowGroup.setPrefWidth(80);

            card2.m_ShadowGroup.setMinWidth(80);
            card2.m_ShadowGroup.setMaxWidth(80);
            card2.m_ShadowGroup.setPrefWidth(80);
        }

        
        // Toggles both cards together. Expanded cards are reduced to their headers, the titles are
        // rotated and shifted, and the width is set to 80. Collapsed cards get their full content
        // back, the titles are reset, and the width is set to 360. The button icon and the stored
        // hiding setting change to match.
        EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() 
        {
            @Override
            public void handle(MouseEvent event) 
            {
                // Unboxed without a null check; createPanel always stores this property before any
                // handler can run.
                Boolean maxed = (Boolean) fnuff.getProperties().get("Romexis.VBox.Maximized");

                if (maxed)
                {
                    UsageTrackingTools.register("Personal information card minimizing");
                }
                else {
                    UsageTrackingTools.register("Personal information card maximizing");
                }

                int newsize;
                if (!maxed) {
                    newsize = 360;
                    // Clearing and re-adding the same node instances restores them unchanged, so
                    // comment text typed before collapsing is still there.
                    fnuff.getChildren().clear();
                    fnuff.getChildren().addAll(findby, infobox, editbox);
                    
                    fnuff2.getChildren().clear();
                    fnuff2.getChildren().addAll(findby2, freeAccess, comments, save, cancel);
                        
                    // Undoes the collapsed offsets; the width listener is also removed, so later
                    // width changes no longer move the expanded title.
                    labelHolder.setTranslateX(0.0); //undo the minimized mode offset
                    personalInfoLabel.setLayoutY(0.0);
                    personalInfoLabel.setRotate(0.0);
                    personalInfoLabel.widthProperty().removeListener(width_to_layout);
                    
                    labelHolder2.setTranslateX(0.0); //undo the minimized mode offset
                    personCommentsLabel.setLayoutY(0.0);
                    personCommentsLabel.setRotate(0.0);
                    personCommentsLabel.widthProperty().removeListener(width_to_layout2);
                    fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);

                    ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
                    ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");

                    maxPersonInfoButton.setGraphic(imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
                    updateHidingSetting(false);
                } else 
                { 
                    // Collapsing computes the title offsets once from the current widths instead
                    // of re-adding the listeners, e.g. a 160 px wide title gets layoutY 80.
                    newsize = 80;
                    fnuff.getChildren().clear();
                    fnuff.getChildren().addAll(findby);
                    fnuff2.getChildren().clear();
                    fnuff2.getChildren().addAll(findby2);
                    
                    labelHolder.setTranslateX(-10.0); //places the rotated label in the narrow card
                    personalInfoLabel.setLayoutY(personalInfoLabel.getWidth()/2.0); 
                    personalInfoLabel.setRotate(-90.0);

                    labelHolder2.setTranslateX(-10.0); //places the rotated label in the narrow card
                    personCommentsLabel.setLayoutY(personCommentsLabel.getWidth()/2.0); 
                    personCommentsLabel.setRotate(-90.0);
                    fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);

                    ImageView imageView = FxTools.createImageView("i_maximize_primary.png");
                    ImageView imageView_s = FxTools.createImageView("i_maximize_selected.png");

                    maxPersonInfoButton.setGraphic(imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
                    updateHidingSetting(true);
                }

                // Min, max and pref are all set, so the parent layout can neither stretch nor
                // shrink the cards away from 80 or 360.
                card.m_ShadowGroup.setMinWidth(newsize);
                card.m_ShadowGroup.setMaxWidth(newsize);
                card.m_ShadowGroup.setPrefWidth(newsize);

                card2.m_ShadowGroup.setMinWidth(newsize);
                card2.m_ShadowGroup.setMaxWidth(newsize);
                card2.m_ShadowGroup.setPrefWidth(newsize);
            }
        };

        // A click on either card is handed to a helper method together with the state box and the
        // handler; the maximize button runs the handler directly.
        card.m_ShadowGroup.setOnMouseClicked((MouseEvent me) -> _lambda$createPanel$3(fnuff, handler, me));
        card2.m_ShadowGroup.setOnMouseClicked((MouseEvent me) -> _lambda$createPanel$4(fnuff, handler, me));
        maxPersonInfoButton.setOnMouseClicked(handler);

        // Left column: the personal information card above the comments card.
        VBox module_content_v = new VBox(16, card.m_ShadowGroup, card2.m_ShadowGroup);
        max_findby2.setVisible(false);  //the comments card follows the personal information card's button
        
        /////////////////////////////////////////////////////////////////////////////////
        Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
        temp_label3.setId("hero-label");

        sort_carousel = FxTools.createImageRadioButton("i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
        sort_category = FxTools.createImageRadioButton("i_sort_category_primary.png", "i_sort_category_selected.png");
        sort_tiles = FxTools.createImageRadioButton("i_sort_tiles_primary.png", "i_sort_tiles_selected.png");

        UsageTrackingTools.register(sort_carousel, "sort_carousel");
        UsageTrackingTools.register(sort_category, "sort_category");
        UsageTrackingTools.register(sort_tiles, "sort_tiles");
        
        ToggleGroup g1 = new ToggleGroup();
        sort_tiles.setToggleGroup(g1);
        sort_category.setToggleGroup(g1);
        sort_carousel.setToggleGroup(g1);

        //Edit the css values of the button group, so remove the old ones.
        sort_carousel.getStyleClass().clear();
        sort_category.getStyleClass().clear();
        sort_tiles.getStyleClass().clear();

        //add new options in css
        sort_carousel.getStyleClass().add("toggle-button-left-pill");
        sort_category.getStyleClass().add("toggle-button-center-pill");
        sort_tiles.getStyleClass().add("toggle-button-right-pill");

        
        // Preference index 1 selects the view: 0 carousel, 1 category, any other value tiles.
        if (userPreferenceSettings[1] == 0)
            sort_carousel.setSelected(true);
        else if (userPreferenceSettings[1] == 1)
            sort_category.setSelected(true);
        else 
            sort_tiles.setSelected(true);

        HBox sort_buttons = new HBox(0, sort_carousel, sort_category, sort_tiles);
        /////////////////////////////////////////////////////////////////////////////////
        ToggleButton settings = FxTools.createImageToggleButton("i_browser_settings_primary.png", "i_browser_settings_selected.png");
        UsageTrackingTools.register(settings, "settings");

        // Carousel view always uses 150; the other views take the stored size when a user is
        // logged in, and otherwise keep the current static value.
        if (sort_carousel.isSelected())
        {
            m_ThumbnailSize = 150;
            
        } else {
            if (m_App.getCurrentUser() != null) {
                m_ThumbnailSize = userPreferenceSettings[0];
            }
        }
        
        // Grouping preference at index 2; any nonzero value turns sort_unjustified off.
        m_ThumbnailGrouping = userPreferenceSettings[2];
        if (m_ThumbnailGrouping == 0) {
            sort_unjustified = true;
        } else {
            sort_unjustified = false;
        }
        /////////////////////////////////////////////////////////////
        settings.setOnAction((ActionEvent ae) -> _lambda$createPanel$12(settings, ae));
        

        //////////////////////////// Category /////////////////////////////
        toggle_2d = new ToggleButton("2D");
        toggle_3d = new ToggleButton("3D");
        toggle_cadcam = new ToggleButton("CAD/CAM");
        toggle_smiledesign = new ToggleButton("SmileDesign");
        toggle_attachments = new ToggleButton(ResBase.L_ATTACHMENTS);

        UsageTrackingTools.register(toggle_2d, "2D");
        UsageTrackingTools.register(toggle_3d, "3D");
        UsageTrackingTools.register(toggle_cadcam, "CAD/CAM");
        UsageTrackingTools.register(toggle_smiledesign, "SmileDesign");
        UsageTrackingTools.register(toggle_attachments, "Attachments");

        
        toggle_2d.setMinWidth(48);
        toggle_3d.setMinWidth(48);
        
        Button reset_filters = FxTools.createImageButton("i_trim_reset.png","i_trim_reset_s.png");

        reset_filters.setOnAction((ActionEvent e) -> _lambda$createPanel$13(e));
        UsageTrackingTools.register(reset_filters, "reset_filters");	
        HBox cat_buttons = new HBox(8, toggle_2d, toggle_3d, toggle_cadcam, toggle_smiledesign, toggle_attachments, reset_filters);
        // In SmileDesign standalone mode the row of category buttons is replaced by an empty box,
        // but the toggles still exist and keep their filtering handlers.
        if(UITools.isSmileDesignStandalone())
        {
        	cat_buttons = new HBox(8);
        }

        /////////////////////////////////////////////////////////////

        date_filter = FxTools.createImageToggleButton("i_calendar_primary.png", "i_calendar_selected.png");
        tooth_filter = FxTools.createImageToggleButton("i_teeth_chart_primary.png", "i_teeth_chart_selected.png");

        // Caps the tooth button's height to the date button's preferred height so the two line up.
        tooth_filter.setMaxHeight(date_filter.getPrefHeight());
        
        // Indices 3 and 4 restore the tooth and date filter toggles: any nonzero value selects
        // them.
        if (userPreferenceSettings[3] == 0)
            tooth_filter.setSelected(false);
        else
            tooth_filter.setSelected(true);
        
        if (userPreferenceSettings[4] == 0)
            date_filter.setSelected(false);
        else
            date_filter.setSelected(true);

        UsageTrackingTools.register(date_filter, "ResImg.L_FILTER_BY_DATE");
        UsageTrackingTools.register(tooth_filter, "ResImg.L_FILTER_BY_TOOTH_NUMBER");

        // The standalone SmileDesign row shows only the date filter button.
        HBox sel_buttons = new HBox(8, tooth_filter, date_filter);
        if(UITools.isSmileDesignStandalone())
        {
        	sel_buttons = new HBox(8, date_filter);
        }
        
        HBox empty1 = new HBox();
        HBox empty2 = new HBox();

        // Two growing spacers push the category buttons toward the centre and the filter buttons
        // to the right edge.
        HBox.setHgrow(empty1, Priority.ALWAYS);
        HBox.setHgrow(empty2, Priority.ALWAYS);
        
        HBox filter_buttons_1 = new HBox(16, sort_buttons, settings, empty1, cat_buttons, empty2, sel_buttons);
        
        filter_buttons_2 = new HBox(16);
        filter_buttons_2.setStyle("-fx-border-color:#eceff1;-fx-border-radius:4;");
        filter_buttons_2.setPrefHeight(32);
        
        filter_buttons_2.setOpacity(0.0);
        
        tb_study = new ToggleButton(ResImg.L_STUDIES);
        tb_pan = new ToggleButton(RxText.L_PANO);
        tb_cbct = new ToggleButton(RxText.L_CBCT + " 2D");
        tb_ceph = new ToggleButton(RxText.L_CEPH);
        tb_photo = new ToggleButton(RxText.L_PHOTO);
        tb_intra = new ToggleButton(RxText.L_INTRA);
        tb_volume = new ToggleButton(RxText.L_VOLUMES);
        tb_surface = new ToggleButton(RxText.L_SURF);
        tb_proface = new ToggleButton("ProFace");

        tb_study.getStyleClass().add("filter-toggle");
        tb_pan.getStyleClass().add("filter-toggle");
        tb_cbct.getStyleClass().add("filter-toggle");
        tb_ceph.getStyleClass().add("filter-toggle");
        tb_photo.getStyleClass().add("filter-toggle");
        tb_intra.getStyleClass().add("filter-toggle");
        tb_volume.getStyleClass().add("filter-toggle");
        tb_surface.getStyleClass().add("filter-toggle");
        tb_proface.getStyleClass().add("filter-toggle");

        UsageTrackingTools.register(tb_study, "ResImg.L_STUDIES");
        UsageTrackingTools.register(tb_pan, "RxText.L_PANO");
        UsageTrackingTools.register(tb_cbct, "CBCT 2D");
        UsageTrackingTools.register(tb_ceph, "RxText.L_CEPH");
        UsageTrackingTools.register(tb_photo, "RxText.L_PHOTO");
        UsageTrackingTools.register(tb_intra, "RxText.L_INTRA");
        UsageTrackingTools.register(tb_volume, "Volumes");
        UsageTrackingTools.register(tb_surface, "RxText.L_SURFACE");
        UsageTrackingTools.register(tb_proface, "ProFace");

        // One shared handler, so every category and type toggle refilters through the same
        // filterImageList call.
        EventHandler<ActionEvent> filtering = new EventHandler<ActionEvent>() {
            
            public void handle(ActionEvent event) {
                filterImageList();
            }
        };

        toggle_2d.setOnAction(filtering);
        toggle_3d.setOnAction(filtering);
        toggle_cadcam.setOnAction(filtering);
        toggle_smiledesign.setOnAction(filtering);
        toggle_attachments.setOnAction(filtering);

        tb_study.setOnAction(filtering);
        tb_pan.setOnAction(filtering);
        tb_cbct.setOnAction(filtering);
        tb_ceph.setOnAction(filtering);
        tb_photo.setOnAction(filtering);
        tb_intra.setOnAction(filtering);
        tb_volume.setOnAction(filtering);
        tb_surface.setOnAction(filtering);
        tb_proface.setOnAction(filtering);
        
        
        if(!UITools.isSmileDesignStandalone())
        {
        	filter_buttons_2.getChildren().addAll(tb_study, tb_pan,
                    tb_cbct, tb_ceph, tb_photo,
                    tb_intra, tb_volume, tb_surface, 
                    tb_proface);
        }
        
        // The first row only; filter_buttons_2 is built above but not added here.
        filter_buttons = new VBox(8, filter_buttons_1);
        
        ///////////////////////////// Table ///////////////////////////////
        table = new TreeTableView<>();
        // The root is hidden, so the top-level rows are the root's children.
        table.setShowRoot(false);
        TreeTableColumn<IImage, String> imageCol = new TreeTableColumn(ResBase.L_IMAGE);
        expDateCol = new TreeTableColumn(ResImg.L_BROWSER_COL_EXPOSURE_DATE);
        TreeTableColumn<IImage, LocalDateTime> updDateCol = new TreeTableColumn(ResImg.L_BROWSER_COL_UPDATED_DATE);
        TreeTableColumn<IImage, String> commentCol = new TreeTableColumn(ResImg.L_BROWSER_COL_COMMENT);
        TreeTableColumn<IImage, String> toothSitesCol = new TreeTableColumn(ResImg.L_BROWSER_COL_TOOTH_SITES);
        TreeTableColumn<IImage, String> evalCol = new TreeTableColumn(ResImg.L_BROWSER_COL_EVALUATION);
        TreeTableColumn<IImage, String> diagCol = new TreeTableColumn(ResImg.L_BROWSER_COL_DIAGNOSIS);
        TreeTableColumn<IImage, String> infoCol = new TreeTableColumn(ResImg.L_IMPORT_IMAGE_INFORMATION);

        table.getColumns().addAll(imageCol, expDateCol, updDateCol, infoCol,
                                  commentCol, toothSitesCol, evalCol, diagCol);
        // Under the constrained policy the columns always fill the table width and no horizontal
        // scroll bar appears.
        table.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        table.setTableMenuButtonVisible(true);
        // Evaluation starts hidden; the table menu button enabled just above lets the user show it
        // again.
        evalCol.setVisible(false);
        
        // Preference index 5 sets the exposure date direction: 0 gives DESCENDING, so the newest
        // images come first.
        if (userPreferenceSettings[5] == 0)
        {
            expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
            sort_ascending = false;
        }
        else
        {
            expDateCol.setSortType(TreeTableColumn.SortType.ASCENDING);
            sort_ascending = true;
        }
        // Putting expDateCol in the sort order makes the table sort by exposure date from the
        // start, in the direction chosen above.
        table.getSortOrder().add(expDateCol);

        // relative column widths under the constrained resize policy
        imageCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
        expDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10.5);
        updDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10.5);
        commentCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
        toothSitesCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
        diagCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
        infoCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);

        table.setRowFactory(treeTableView -> _lambda$createPanel$15(treeTableView));

        ////////////////////////////////        Cell values and date formatting         ///////////////////////////////
        imageCol.setCellValueFactory(cellData -> _lambda$createPanel$16(cellData));
        expDateCol
                .setCellValueFactory(cellData -> _lambda$createPanel$17(cellData));

        expDateCol
                .setCellFactory(
                        (FxTools.AbstractConvertTCellFactory<Object, LocalDateTime>) value -> {
                            // LocalDateTime.toString gives the ISO form with a 'T' between date
                            // and time; replacing it with a space shows date and time as two
                            // words.
                            return value.toString().replace('T', ' ');
                        }
                );

        updDateCol
                .setCellValueFactory(cellData -> _lambda$createPanel$19(cellData));

        updDateCol
                .setCellFactory(
                        (FxTools.AbstractConvertTCellFactory<Object, LocalDateTime>) value -> {
                            return value.toString().replace('T', ' ');
                        }
                );

        commentCol
                .setCellValueFactory(cellData -> _lambda$createPanel$21(cellData));

        toothSitesCol
                .setCellValueFactory(cellData -> _lambda$createPanel$22(cellData));

        evalCol
                .setCellValueFactory(cellData -> _lambda$createPanel$23(cellData));

        diagCol
                .setCellValueFactory(cellData -> _lambda$createPanel$24(cellData));

        infoCol
                .setCellValueFactory(cellData -> _lambda$createPanel$25(cellData));

        VBox.setVgrow(table, Priority.ALWAYS);

        //////////////////////////////////////////////////////////////////
        m_CarouselStackLayout = new StackPane();
        m_CarouselStackHBox = new HBox(m_CarouselStackLayout);
        // Preferred height 200 is the carousel view's height; the minimum of 0 lets the split pane
        // shrink the area fully.
        m_CarouselStackHBox.setPrefHeight(200);
        m_CarouselStackHBox.setMinHeight(0);
        HBox.setHgrow(m_CarouselStackLayout, Priority.ALWAYS);
        /////////////////////////////// CAROUSEL DATE FILTER BOX//////////////////////////////
        
        tablePaddingBox = new VBox(table);
               
        
        // 24 px top padding only, separating the table from the carousel area above it.
        tablePaddingBox.setPadding(new Insets(24, 00, 00, 00));
        
        date_filter_box = new VBox(6);
        date_filter_box.setStyle("-fx-background-color:grey1;-fx-background-radius:2;");
        
        // The date list scrolls only vertically and has a fixed 104 px width; fit-to-width keeps
        // its entries as wide as the viewport.
        ScrollPane scrollPaneDateFilter = new ScrollPane(date_filter_box);
        scrollPaneDateFilter.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneDateFilter.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        
        scrollPaneDateFilter.setFitToWidth(true);
        scrollPaneDateFilter.setStyle ("-fx-background-color: transparent;" +
                                       "-fx-control-inner-background: transparent;");
        scrollPaneDateFilter.setPrefWidth(104);
        scrollPaneDateFilter.setMinWidth(104);
        
        all_dates_filter_box = new VBox(6);
        all_dates_filter_box.setStyle("-fx-background-color:grey1;-fx-background-radius:2;");
        
        calendarPanel = new VBox(6);
        calendarPanel.setStyle("-fx-background-color:grey1;-fx-background-radius:2;-fx-padding:16 16 16 16;");

        calendarPanel.getChildren().add(scrollPaneDateFilter);
        calendarPanel.getChildren().add(all_dates_filter_box);
        
        ////////// Tooth selection ///////////////////////////////////////////
        m_ToothRangePanel = new ToothRangePanelFx();
        
        // This panel receives the tooth range selections as an IIntraNavigatorListener.
        m_ToothRangePanel.addSelectionListener(this);

        // Springs on both sides centre the tooth range panel in its row.
        tooth_filter_hbox = new HBox(0, FxTools.addHSpring(),m_ToothRangePanel, FxTools.addHSpring());
        
        // Both scroll bars are off and the content fits the viewport in both directions, so the
        // carousel always fills the visible area.
        scroll = new ScrollPane(m_CarouselStackHBox);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setStyle(" -fx-background-color: transparent;");
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        
        tooth_filter_carousel_vbox = new VBox(0, scroll);
        HBox.setHgrow(tooth_filter_carousel_vbox, Priority.ALWAYS);
        HBox.setHgrow(m_CarouselStackHBox, Priority.ALWAYS);
        carousel_date_hbox = new HBox(0, tooth_filter_carousel_vbox);
        
        
        //display carousel items on resize
        carousel_date_hbox.widthProperty().addListener((e) -> {
        	Platform.runLater(() -> {
        		if(sort_carousel.isSelected()) {
        			m_CarouselStackHBox.setPrefHeight(200);
        		} else {
        			double h = carousel_date_hbox.getHeight();
        			if(tooth_filter.isSelected())
        			{
        				h -= tooth_filter_hbox.getHeight();
        			}
        			m_CarouselStackHBox.setPrefHeight(h);
        		}
        	});
        });
        // Every height change of the carousel area repositions the carousel items, again after the
        // current layout pass.
        carousel_date_hbox.heightProperty().addListener((e) -> {
        	Platform.runLater(() -> 
        	{
        		setCarouselPositions(true);
        	});
        });

        // The date filter toggle is handled by a helper method of this class.
        date_filter.setOnAction((ActionEvent evt) -> _lambda$createPanel$31(evt));

        // Vertical split: the carousel and filter area on top, the padded table below.
        sp = new SplitPane(carousel_date_hbox, tablePaddingBox);
        sp.setOrientation(Orientation.VERTICAL);
        sp.setStyle("-fx-box-border:transparent;");
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //Hide the dividers and set the divider position
        for (final Node node : sp.lookupAll(".split-pane-divider")) {
            node.setVisible(false);
            
        }

        // The first divider starts at a quarter of the height, giving the carousel area the top 25
        // percent.
        sp.setDividerPosition(0,0.25);
        
        VBox.setVgrow(sp, Priority.ALWAYS);
        
       //toggles the tooth filter
        tooth_filter.setOnAction((ActionEvent evt) -> _lambda$createPanel$32(evt));

        m_BrowserLayout = FxTools.createShadowCard(16, temp_label3, filter_buttons, sp);

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        GridPane pane = new GridPane();
        pane.setHgap(4);
        pane.setVgap(2);

        // All three view toggles share this handler, which passes the table box, the carousel box
        // and the browser card to onViewModeChange.
        EventHandler<ActionEvent> mode = new EventHandler<ActionEvent>() {
            
            public void handle(ActionEvent e) {

                onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
            }
        };
        
        sort_carousel.setOnAction(mode);
        sort_category.setOnAction(mode);
        sort_tiles.setOnAction(mode);

//----------------------------------------------------------------------------------------------------------------
        m_PatientData = m_BrowserLayout.m_Card;

        // The browser card grows in both directions, taking the space beside the fixed-width left
        // column.
        VBox.setVgrow(m_BrowserLayout.m_ShadowGroup, Priority.ALWAYS);
        HBox.setHgrow(m_BrowserLayout.m_ShadowGroup, Priority.ALWAYS);
        VBox.setVgrow(module_content_v, Priority.ALWAYS);

        module_content.getChildren().add(module_content_v);
        module_content.getChildren().add(m_BrowserLayout.m_ShadowGroup);
        VBox.setVgrow(module_content, Priority.ALWAYS);
        HBox.setHgrow(module_content, Priority.ALWAYS);
//-------------------

        setViewChanges();
        Node toolbar = createFxToolBar();

        module_content_m.getChildren().add(toolbar);
        module_content_m.getChildren().add(module_content);

        // Registering last means any image load callback finds every field of the panel already
        // built.
        IImagingServices imgsvc = (IImagingServices)app.getServiceProvider(IImagingServices.class);
        imgsvc.registerImageLoadListener(this);
        return module_content_m;
    }

    /**
     * Swaps in fresh button lists, builds a new toolbar and puts it in place of child 0 of
     * module_content_m. module_content_m must already hold at least one child, or remove(0) throws
     * IndexOutOfBoundsException.
     */
    public void setSelected() {
        m_FxImportButtons = new  LinkedList<>();
        m_Fx2DButtons = new  LinkedList<>();
        m_Fx3DButtons = new  LinkedList<>();
        m_FxCADCAMButtons = new  LinkedList<>();
        m_FxExportButtons = new  LinkedList<>();

        // The lists are replaced first so the new toolbar starts from empty collections instead of
        // adding to those of the old toolbar.
        Node toolbar = createFxToolBar();
        module_content_m.getChildren().remove(0);
        module_content_m.getChildren().add(0, toolbar);
    }

    /**
     * Applies the current toggle state without knowing the previous state. The layout switch runs
     * only when the carousel view is not selected, and the calendar is added or removed purely
     * from date_filter.
     */
    private void setViewChanges() {
        if (!sort_carousel.isSelected()) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        }
        if (date_filter.isSelected()) {
            carousel_date_hbox.getChildren().add(calendarPanel);
        } else {
            carousel_date_hbox.getChildren().remove(calendarPanel);
        }
        // Deferred with runLater so the carousel positions are computed after the node changes
        // above have been laid out.
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
        if (tooth_filter.isSelected()) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        }
    }

    /**
     * Applies only the differences from the previous state. The code pairs previousView 0 with
     * carousel, 1 with category and 2 with tiles, and a visibility of 1 means shown. For example,
     * previousView 1 with sort_carousel selected switches the layout, while previousView 0 with
     * sort_carousel selected leaves it alone.
     */
    private void setViewChanges(int previousView, int previousToothFilterVisibility, int previousDateFilterVisibility) {
        if ((sort_carousel.isSelected()) && previousView != 0) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        } else if ((sort_category.isSelected() && previousView != 1) || (sort_tiles.isSelected() && previousView != 2)) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        }

        // The contains checks keep the calendar from being added twice or removed when absent,
        // whatever the previous-visibility argument says.
        if (date_filter.isSelected() && previousDateFilterVisibility != 1 && !carousel_date_hbox.getChildren().contains(calendarPanel)) {
            carousel_date_hbox.getChildren().add(calendarPanel);
        } else if (!date_filter.isSelected() && previousDateFilterVisibility == 1 && carousel_date_hbox.getChildren().contains(calendarPanel)) {
            carousel_date_hbox.getChildren().remove(calendarPanel);
        }
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
        // Both branches call the same method, which itself decides from tooth_filter whether to
        // show or hide. The checks here only skip the call when the panel is already in the wanted
        // state.
        if (tooth_filter.isSelected() && !tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        } else if (!tooth_filter.isSelected() && tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        }
        // Refreshes the carousel content after the view and filters have been changed.
        setCarouselImages();
    }

    /**
     * Shows or hides the tooth-range panel at the top of the carousel column. Its fade and the
     * move of the first split-pane divider are animated together over 150 ms, using two key frames
     * at the same time in one timeline.
     */
    private void onToothFilterStateChange(HBox tooth_filter_hbox, VBox tooth_filter_carousel_vbox) {
        if (tooth_filter.isSelected() && !tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            //ENABLE TOOTH FILTER
            tooth_filter_hbox.setOpacity(0);
            tooth_filter_carousel_vbox.getChildren().add(0, tooth_filter_hbox);

            // The divider positions come back as an array, so changing posses alone does not move
            // the divider. The timeline animates the divider's position property to the new value.
            // pos0 keeps the old position for the finish handler.
            double[] posses = sp.getDividerPositions();
            double pos0 = posses[0];

            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getHeight();

            // The divider moves by the panel's share of the split-pane height. For example, an 80
            // px panel in an 800 px pane moves the divider from 0.3 to 0.4.
            posses[0] += tf_height / sp_height;

            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(tooth_filter_hbox.opacityProperty(), 1.0,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(Duration.millis(150), new KeyValue[]{
                new KeyValue(sp.getDividers().
                        get(0).
                        positionProperty(),
                            posses[0], Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            // The handler is set after play(). It still runs, because the 150 ms timeline cannot
            // finish within this call.
            timeline.setOnFinished((ActionEvent de) -> _lambda$onToothFilterStateChange$35(pos0, de));

        } else if (tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            //DISABLE TOOTH FILTER

            final double[] posses = sp.getDividerPositions();

            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getHeight();

            // Moves the divider back up by the same ratio of panel height to pane height that was
            // used when showing the panel.
            posses[0] -= tf_height / sp_height;

            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(tooth_filter_hbox.opacityProperty(), 0,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(Duration.millis(150), new KeyValue[]{
                new KeyValue(sp.getDividers().
                        get(0).
                        positionProperty(),
                            posses[0], Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            // The panel is not removed from the column here. The finish handler receives both
            // nodes, so the panel stays in place while it fades out.
            timeline.setOnFinished((ActionEvent de) -> _lambda$onToothFilterStateChange$36(tooth_filter_carousel_vbox,
                    tooth_filter_hbox, de));
        }
    }

    /**
     * Creates the row menu once. The smile-design and 3D entries are not in the initial item list;
     * the showing handler inserts or removes them for each selected row. Each entry except move is
     * registered for usage tracking under its text key.
     */
    private ContextMenu createContextMenu() {
        final ContextMenu rowMenu = new ContextMenu();
        MenuItem openItem = new MenuItem(RxText.L_OPEN);
        UsageTrackingTools.register(openItem, "RxText.L_OPEN");
        openItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$38(event));

        MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$39(event));

        MenuItem openItemSmileDesign = new MenuItem(ResResource.L_OPENIN_SMILEDESIGN);
        UsageTrackingTools.register(openItemSmileDesign, "ResResource.L_OPENIN_SMILEDESIGN");
        openItemSmileDesign.setOnAction((ActionEvent event) -> _lambda$createContextMenu$41(event));

        MenuItem openItem3D = new MenuItem(ResResource.L_OPENIN_3DMODULE);
        UsageTrackingTools.register(openItem3D, "ResResource.L_OPENIN_3DMODULE");
        openItem3D.setOnAction((ActionEvent event) -> _lambda$createContextMenu$43(event));
        MenuItem editCommentItem = new MenuItem(ResImg.L_SET_COMMENT);
        UsageTrackingTools.register(editCommentItem, "ResImg.L_SET_COMMENT");
        editCommentItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$45(event));

        MenuItem setAsPhotoItem = new MenuItem(ResImg.L_ASSIGN_PHOTO);
        UsageTrackingTools.register(setAsPhotoItem, "ResImg.L_ASSIGN_PHOTO");
        setAsPhotoItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$46(event));

        final SeparatorMenuItem separator = new SeparatorMenuItem();

        // adapt the menu entries to the type of the selected image
        rowMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // With no row selected, the menu keeps whatever shape it had the last time it was
                // shown.
                if (table.getSelectionModel().getSelectedIndex() < 0) {
                    return;
                }
                TreeItem<IImage> titem = (TreeItem<IImage>) table.getSelectionModel().getSelectedItem();
                IImage iimage = titem.getValue();
                CDecodedImage cdi = iimage.m_CDImage;
                // The smile-design entry is offered only when smile design is enabled and not
                // running standalone. It is placed at index 1, directly below the open entry, for
                // image type 4.
                if (smileEnabled && !UITools.isSmileDesignStandalone()) {
                    if (cdi != null && cdi.getImageType() == 4) {
                        if (!rowMenu.getItems().contains(openItemSmileDesign)) {
                            rowMenu.getItems().add(1, openItemSmileDesign);
                        }
                    } else {
                        rowMenu.getItems().remove(openItemSmileDesign);
                    }
                    if (smileEnabled && !UITools.isSmileDesignStandalone()
                            && cdi != null && cdi.getImageType() == 4) {
                        openItem.setText(ResResource.L_OPENIN_2DMODULE);
                    }
                }
                // A type 8 image whose parent row holds a type 12 image gets the CADCAM open label
                // and the 3D entry at index 1. Any other image resets the label and drops the 3D
                // entry.
                if (cdi != null && cdi.getImageType() == 8) {
                    if (titem.getParent() != null
                            && titem.getParent().getValue().getCDImage() != null
                            && titem.getParent().getValue().getCDImage().getImageType() == 12) {
                        openItem.setText(ResResource.L_OPENIN_CADCAM);
                        if (!rowMenu.getItems().contains(openItem3D)) {
                            rowMenu.getItems().add(1, openItem3D);
                        }
                    } else {
                        openItem.setText(RxText.L_OPEN);
                        rowMenu.getItems().remove(openItem3D);
                    }
                } else {
                    openItem.setText(RxText.L_OPEN);
                    rowMenu.getItems().remove(openItem3D);
                }

                // The photo entry is reinserted just before the separator, so its position can
                // move. Starting from open, comment, photo, move, separator, remove: a row of
                // another type removes photo, and a later type 4 row gives open, comment, move,
                // photo, separator, remove.
                if (cdi != null && cdi.getImageType() == 4) {
                    int idx = rowMenu.getItems().indexOf(separator);
                    if (!rowMenu.getItems().contains(setAsPhotoItem)) {
                        rowMenu.getItems().add(idx, setAsPhotoItem);
                    }
                } else {
                    rowMenu.getItems().remove(setAsPhotoItem);
                }
            }
        });

        MenuItem moveItem = new MenuItem(ResImg.L_MOVE_IMAGE);
        moveItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$48(event));

        // The separator must stay in this list, because the showing handler uses its index.
        // indexOf returns -1 if it is missing, and add(-1, …) throws.
        rowMenu.getItems().addAll(openItem, editCommentItem, setAsPhotoItem, moveItem, separator, removeItem);
        return rowMenu;
    }

    /**
     * Returns true when no user is logged in. Otherwise it reads setting 1002 for the user's
     * person id: the value 1 gives true, any other number or a missing value gives false. A
     * non-numeric stored value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private boolean getHidingSetting() {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            RxLogWriter.LOG.debug("FilesPanelFx:getHidingSetting: no user set yet!");
            return true;
        }
        GlobalSetting gs = RxSettings.getGlobalSetting(1002, cuser.getPersonID());
        if (gs != null && gs.getStringValue() != null) {
            int val = Integer.parseInt(gs.getStringValue());
            if (val == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes "1" or "0", the same values getHidingSetting parses. It does nothing when no user is
     * logged in.
     */
    private void updateHidingSetting(boolean hiding) {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            return;
        }
        RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(1002, hiding ? "1" : "0", cuser.getPersonID(), m_App.getBaseProxy());
    }

    /**
     * Returns the comment text to show for the image, or null when nothing was stored: an
     * unchanged text, a blank comment with no existing attribute, or a proxy failure. Type 9999
     * images keep the comment on their linked study. All other images store it as attribute type
     * 2.
     */
    private String updateImageComment(CDecodedImage cdi, String comment) {
        CImage cimage = cdi.getCImage();

        if (cimage.getImageType() == 9999) {
            // special case: the comment is kept in the linked study
            CStudy cstudy = cdi.getThumbnailLinkedStudy();
            if (cstudy != null) {
                Study newStudy = new Study(cstudy.getStudy());
                newStudy.setStudyComment(comment);
                // Before the proxy update, the study copy gets the new comment, zeroed updated
                // date and time, and the current user as the updater.
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                try {
                    newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy, m_App.getCurrentUser().getUserToken());
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
                cstudy.setStudy(newStudy);
            }
            String scom = null;
            String tem = cstudy != null ? cstudy.getCTemplate().getTemplate().getDescription() : null;
            if (tem != null) {
                scom = tem;
            }
            // The display text is the template description plus the comment. If the comment
            // already contains the description, that many characters plus one are cut from its
            // front. For example, description "Ceph" and comment "Ceph left" give "left", and then
            // "Ceph left".
            if (comment != null) {
                if (scom != null) {
                    if (comment.contains(tem)) {
                        comment = comment.substring(tem.length() + 1);
                    }
                    scom = scom + " " + comment;
                } else {
                    scom = comment;
                }
            }
            if (scom != null) {
                // In this branch only the local attribute type 2 is replaced with the composed
                // text; no image-attribute update is sent to the proxy.
                cimage.replaceAttribute(2, scom);
            }

            return scom;
        }

        // On this path comment must not be null, since trim is called on it. A blank or
        // whitespace-only comment is turned into null.
        String t = comment;

        if (t.trim().length() < 1) {
            t = null;
        }

        ImageAttrib olda = cimage.getAttrib(2);
        // The old string value is taken before olda is rebuilt, and is used for the unchanged-text
        // check.
        String oldsval = (olda != null && olda.getStringValue() != null) ? new String(olda.getStringValue()) : null;

        // olda is replaced by a new ImageAttrib built from it, holding a new String of its value.
        // This object is what the proxy receives as the old attribute.
        if (olda != null) {
            olda = new ImageAttrib(olda);
            if (olda.getStringValue() != null) {
                olda.setStringValue(new String(olda.getStringValue()));
            }
        }

        ImageAttrib ia;
        // An attribute id of 1 or more takes the update path, and the same text as before returns
        // null with no proxy call. Otherwise a new type 2 attribute is prepared with olda passed
        // as null, and a blank comment returns null because there is nothing to insert.
        if (olda != null && olda.getAttribID() >= 1) {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:update comment attrib:" + t);
            ia = new ImageAttrib(olda);

            if (oldsval != null && oldsval.equals(t)) {
                RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to update duplicate attrib:" + t);
                return null;
            }

        } else {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:insert new comment attrib:" + t);
            olda = null;
            ia = new ImageAttrib();
            ia.setAttribType(2);
            ia.setImageID(cimage.getImageID());
            if (t == null) {
                RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to insert new null attrib:" + t);
                return null;
            }
        }

        ia.setStringValue(t);
        ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());

        try {
            // The attribute returned by the proxy replaces the one held by the image. On an
            // exception, the image keeps its old attribute and the method returns null.
            ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda, ia, m_App.getCurrentUser().getUserToken());

            cimage.replaceAttribute(inserted);
            return t;

        } catch (Exception ex) {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:error updating comment attrib");
            RxLogWriter.LOG.error(ex);
        }

        return null;
    }

    /**
     * Unselects every group and subtype toggle, clears the date and tooth-range state, and turns
     * off the date and tooth filters. Called off the FX thread, the reset is queued and has not
     * happened yet when this method returns.
     */
    private void resetFilters() {
        Runnable reset = () -> {
            this.toggle_2d.setSelected(false);
            this.toggle_3d.setSelected(false);
            this.toggle_cadcam.setSelected(false);
            this.toggle_smiledesign.setSelected(false);
            this.toggle_attachments.setSelected(false);
            this.tb_study.setSelected(false);
            this.tb_pan.setSelected(false);
            this.tb_cbct.setSelected(false);
            this.tb_ceph.setSelected(false);
            this.tb_photo.setSelected(false);
            this.tb_intra.setSelected(false);
            this.tb_volume.setSelected(false);
            this.tb_surface.setSelected(false);
            this.tb_proface.setSelected(false);

            this.denied_dates.clear();

            this.m_tooth_range_images = null;
            this.m_ToothRangePanel.clearSelection();
            // setSelected does not fire onAction, so each filter's handler is invoked by hand to
            // apply the change. Both handlers must be set, or getValue() returns null and handle
            // throws.
            if (date_filter.isSelected()) {
                date_filter.setSelected(false);
                date_filter.onActionProperty().getValue().handle(new ActionEvent());
            }
            if (tooth_filter.isSelected()) {
                tooth_filter.setSelected(false);
                tooth_filter.onActionProperty().getValue().handle(new ActionEvent());
            }
        };

        if (Platform.isFxApplicationThread()) {
            reset.run();
        } else {
            Platform.runLater(reset);
        }
    }

    /**
     * Shows or hides the 2D and 3D subtype buttons, then fades the second button row. The row is
     * added once when any group toggle is on and is never removed here. updateImageList runs at
     * once without waiting for the fade.
     */
    private void filterImageList() {
        double cur_opa = filter_buttons_2.getOpacity();
        double target_opa = 0;
        if (toggle_2d.isSelected()) {
            enable2DFilters();
        } else {
            disable2DFilters();
        }
        if (toggle_3d.isSelected()) {
            enable3DFilters();
        } else {
            disable3DFilters();
        }
        // CADCAM, smile-design and attachment toggles have no subtype buttons here, but they still
        // make the second row visible.
        if (toggle_2d.isSelected() || toggle_3d.isSelected() || toggle_cadcam.isSelected()
                || toggle_smiledesign.isSelected() || toggle_attachments.isSelected()) {
            target_opa = 1;
            if (!filter_buttons.getChildren().contains(filter_buttons_2)) {
                filter_buttons.getChildren().add(filter_buttons_2);
            }
        } else {
            target_opa = 0;
        }
        final double ftarget_opa = target_opa;
        // The fade runs only when the current opacity differs from the target. The finish handler
        // receives the target opacity.
        if (cur_opa != target_opa) {
            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(filter_buttons_2.opacityProperty(), target_opa,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            timeline.setOnFinished((ActionEvent ee) -> _lambda$filterImageList$50(ftarget_opa, ee));
        }
        updateImageList();

    }

    /**
     * Hides both subtype button groups, leaving the toggles' selection unchanged.
     */
    private void disableFilters() {
        disable2DFilters();
        disable3DFilters();
    }

    /**
     * setManaged is paired with setVisible so that hidden buttons also give up their space in the
     * button row's layout.
     */
    private void enable2DFilters() {
        this.tb_study.setVisible(true);
        this.tb_pan.setVisible(true);
        this.tb_cbct.setVisible(true);
        this.tb_ceph.setVisible(true);
        this.tb_photo.setVisible(true);
        this.tb_intra.setVisible(true);
        this.tb_study.setManaged(true);
        this.tb_pan.setManaged(true);
        this.tb_cbct.setManaged(true);
        this.tb_ceph.setManaged(true);
        this.tb_photo.setManaged(true);
        this.tb_intra.setManaged(true);
    }

    /**
     * Hides the 2D subtype buttons and removes them from layout. Their selected state is kept.
     */
    private void disable2DFilters() {
        this.tb_study.setVisible(false);
        this.tb_pan.setVisible(false);
        this.tb_cbct.setVisible(false);
        this.tb_ceph.setVisible(false);
        this.tb_photo.setVisible(false);
        this.tb_intra.setVisible(false);
        this.tb_study.setManaged(false);
        this.tb_pan.setManaged(false);
        this.tb_cbct.setManaged(false);
        this.tb_ceph.setManaged(false);
        this.tb_photo.setManaged(false);
        this.tb_intra.setManaged(false);
    }

    /**
     * Shows the volume, surface and proface subtype buttons and returns them to layout.
     */
    private void enable3DFilters() {
        this.tb_volume.setVisible(true);
        this.tb_surface.setVisible(true);
        this.tb_proface.setVisible(true);
        this.tb_volume.setManaged(true);
        this.tb_surface.setManaged(true);
        this.tb_proface.setManaged(true);
    }

	/**
	 * Immutable holder for the icon names, texts and command keys used to build a command button;
	 * the varargs array is kept as passed.
	 */
	// ButtonIngredients
	/**
	 * Immutable holder for one toolbar button's icons, tooltip, title, tracking text and the
	 * command keys run on click; the varargs commands array is stored as passed.
	 */
	/**
	 * Holds the data for one toolbar button, so the static builders can decide which buttons exist
	 * without creating any JavaFX nodes.
	 */
	public static class ButtonIngredients
	{
		private String iconStr;
		private String selectedIconStr;
		private String toolTip;
		private String textTitle;
		/**
		 * Holds the constant's name as a literal, such as "ResImg.L_TB_H_PAN_EXP", rather than its
		 * value; for TWAIN sources it is "ResImg." followed by the label text.
		 */
		private String textForTracking;
		/**
		 * Empty when no command keys are passed to the varargs constructor, as with every 2D and
		 * CADCAM button.
		 */
		private IRxCommandKey[] commands;

		/**
		 * Constructs an instance to be used with buttons with commands.
		 * @param iconStr the name of the primary icon file
		 * @param selectedIconStr the name of the selected icon file
		 * @param toolTip the text to be used in the tooltip
		 * @param textTitle the title text
		 * @param textForTrackign the text used for tracking
		 * @param commands the command keys
		 */
		public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle,
			String textForTrackign, IRxCommandKey...commands)
		{
		this.iconStr = iconStr;
		this.selectedIconStr = selectedIconStr;
		this.toolTip = toolTip;
		this.textTitle = textTitle;
		this.textForTracking = textForTrackign;
		this.commands = commands;
		}

		public String getIconStr()
		{
			return iconStr;
		}

		public String getSelectedIconStr()
		{
			return selectedIconStr;
		}

		public String getToolTip()
		{
			return toolTip;
		}

		public String getTextTitle()
		{
			return textTitle;
		}

		public String getTextForTracking()
		{
			return textForTracking;
		}

		public IRxCommandKey[] getCommands()
		{
			// Returns the stored array itself, so a change by the caller is seen by every later
			// reader.
			return commands;
		}
	}
		
	/**
	 * Setting managed to false as well as hiding makes the layout leave no empty slots where the
	 * buttons were.
	 */
	private void disable3DFilters()
	{
	tb_volume.setVisible(false);
	tb_surface.setVisible(false);
	tb_proface.setVisible(false);

	tb_volume.setManaged(false);
	tb_surface.setManaged(false);
	tb_proface.setManaged(false);
	}
	
	// returns true when the image is filtered out of the view
	private boolean isImageFiltered(CDecodedImage cdi)
	{
	// These flags come from the type and subtype numbers alone and are not exclusive. For example,
	// type 5 with subtype 1 sets is3d, type 9 with subtype 130 sets isCADCAM, and type 9 with any
	// other subtype sets isAttachments.
	boolean is2d = ImageTypeUtil.is2DImage(cdi.getCImage());
	boolean is3d = (cdi.getImageType() == 5 &&
		cdi.getImageInfo().getImageSubType() == 1) ||
		cdi.getImageType() == 8;
	boolean isCADCAM = (cdi.getImageType() == 9 &&
		cdi.getImageInfo().getImageSubType() == 130) ||
		cdi.getImageType() == 12;
	boolean isSmileDesign = cdi.getCImage().isSmileDesignIntraPhotoImage() || cdi.getCImage().isSmileDesignSmilePhotoImage();
	boolean isAttachments = cdi.getImageType() == 9 &&
		cdi.getImageInfo().getImageSubType() != 130;

		// Images with subtype 140, 160, 180 or 181 return true here, before any counter is
		// touched.
		if (cdi.getImageInfo().getImageSubType() == 140)
			return true;

		if (cdi.getImageInfo().getImageSubType() == 180 ||
			cdi.getImageInfo().getImageSubType() == 181)
			return true;

		if (cdi.getImageInfo().getImageSubType() == 160)
			return true;

		// 2D count
		if (is2d)
			m_2DImageCount++;

		// 3D count
		if (is3d)
			m_3DImageCount++;

		// CADCAM count
		if (isCADCAM)
			m_CADCAMImageCount++;
		
		// Smile Design count
		if (isSmileDesign)
			m_SmileDesignImageCount++;
		
		// attachments count
		if (isAttachments)
			m_AttachmentsImageCount++;

		// With no category selected, every image that got this far returns false.
		if (!toggle_2d.isSelected() && !toggle_3d.isSelected() && !toggle_cadcam.isSelected() && !toggle_smiledesign.isSelected() && !toggle_attachments.isSelected())
		return false;

		// set default passed and set boolean to false if fail
		boolean result = true;

		// if 2D toggle is selected
		if (toggle_2d.isSelected() && is2d)
		{
		// A selected 2D toggle with no 2D sub-filter selected sets result to false for 2D images.
		if (!tb_study.isSelected() && !tb_pan.isSelected() &&
			!tb_cbct.isSelected() && !tb_ceph.isSelected() && !tb_intra.isSelected() && !tb_photo.isSelected())
		result = false;
		else
		{
		boolean result2 = true;

		// Trace: with tb_pan selected and an image of type 1, result2 becomes false, so the method
		// returns false unless a later section changes it.
		if (tb_study.isSelected() && cdi.getImageType() == 9999)
		result2 = false;

		if (tb_pan.isSelected() && cdi.getImageType() == 1)
		result2 = false;

		if (tb_cbct.isSelected() && cdi.getImageType() == 5 &&
			cdi.getImageInfo().getImageSubType() == 2)
		result2 = false;

		if (tb_ceph.isSelected() && cdi.getImageType() == 2)
		result2 = false;

		if (tb_intra.isSelected() && cdi.getImageType() == 3)
		result2 = false;

		if (tb_photo.isSelected() && cdi.getImageType() == 4)
		result2 = false;

		// Overwrites rather than combines with any earlier value of result.
		result = result2;
		}
		}

		// if 3D toggle is selected
		if (toggle_3d.isSelected() && is3d)
		{
		if (!tb_volume.isSelected() && !tb_surface.isSelected() && !tb_proface.isSelected())
		result = false;
		else
		{
		boolean result2 = true;

		boolean isproface = false;
		// Only the first surface overlay is checked; an image whose first overlay has type 8 is
		// flagged as proface whatever its image type.
		if (!cdi.getCImage().getCSurfaceOverlays().isEmpty())
		{
		if (((CSurfaceOverlay) cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8)
		isproface = true;
		}

		if (tb_volume.isSelected() && cdi.getImageType() == 5 &&
			cdi.getImageInfo().getImageSubType() == 1)
		result2 = false;

		// Surface and proface are kept apart by the proface flag, so a type 8 image with a type 8
		// first overlay is matched only by tb_proface.
		if (tb_surface.isSelected() && cdi.getImageType() == 8 && !isproface)
		result2 = false;

		if (tb_proface.isSelected() && isproface)
		result2 = false;

		result = result2;
		}
		}

		// if CadCam toggle is selected
		if (toggle_cadcam.isSelected() && isCADCAM)
		result = false;

		// if SmileDesign toggle is selected
		if (toggle_smiledesign.isSelected() && isSmileDesign)
		result = false;
		
		// if Attachments toggle is selected
		if (toggle_attachments.isSelected() && isAttachments)
		result = false;
		
		return result;
	}
	

	
	//
	// 2D capture buttons for the toolbar
	//
	public static LinkedList<ButtonIngredients> getTwoDeeCaptureButtons(IRxApplication app)
	{
		LinkedList<FilesPanelFx.ButtonIngredients> buttons = new LinkedList<FilesPanelFx.ButtonIngredients>();
		// Each early exit returns the empty list, so no 2D group buttons are built for that user
		// or install.
		if (app.isFeatureLicensed(50))
		return buttons;

		if (app.getCurrentUser().hasPermission(164, true))
		return buttons;

		if (app.isFeatureLicensed(153))
		return buttons;

		IBaseProxy baseProxy = app.getBaseProxy();

		// Capture also needs the imaging service to report DIDAPI as available, and the call
		// assumes that service exists.
		boolean captureEnabled = (CLocalSettings.getIntVal(34) == 1);

		IImagingServices twodee = (IImagingServices) app.getServiceProvider(IImagingServices.class);
		captureEnabled = captureEnabled && twodee.isDidapiAvailable();
		// pan and ceph buttons are also shown if B_VISO_CAPTURE is set
		if (captureEnabled || RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE))
		{
			// List order is toolbar order: pan and ceph first, then the intraoral buttons, then
			// camera, then the optional scanner, server-setting and TWAIN buttons.
			buttons.add(new ButtonIngredients("icon_xpan.png", "icon_xpan_s.png", ResImg.L_PANORAMIC_EXP,
				ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP"));
			buttons.add(new ButtonIngredients("icon_xceph.png", "icon_xceph_s.png", ResImg.L_CEPHALOMETRIC_EXP,
				ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP"));
		}
		if (captureEnabled)
		{
			buttons.add(new ButtonIngredients("icon_xintra_study.png", "icon_xintra_study_s.png",
				ResImg.L_INTRA_STUDY_EXP, ResImg.L_TB_H_INTRA_STUDY, "ResImg.L_TB_H_INTRA_STUDY"));
			buttons.add(new ButtonIngredients("icon_xintra.png", "icon_xintra_s.png", ResImg.L_INTRA_EXP,
				ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP"));
		}

		// Added whenever none of the early exits was taken, whatever the capture settings.
		buttons.add(new ButtonIngredients("icon_cam.png", "icon_cam_s.png",
			ResImg.L_CAPTURE_CAM, ResImg.L_TB_H_INTRA_CAM, "ResImg.L_TB_H_INTRA_CAM"));

		if (ServerSettingConstants.isServerSettingEnabled(baseProxy, "SOLANNA_CONTROLSERVER_ENABLED"))
		{			
			buttons.add(new ButtonIngredients("i_solanna.png", "i_solanna_s.png",
				ResImg.L_CAPTURE_SOLANNA, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION"));
		}			
		
		
		// A local value of 1 adds two buttons, study first; the 3108 branch below adds a study
		// button only when 3115 is also 1.
		if (CLocalSettings.getIntVal(308) == 1)
		{
			buttons.add(new ButtonIngredients("icon_twain_psp_scanner_study.png", "icon_twain_psp_scanner_study_s.png",
				ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_STUDY, "ResImg.L_TB_H_PROSCANNER_STUDY"));

			buttons.add(new ButtonIngredients("icon_twain_psp_scanner.png", "icon_twain_psp_scanner_s.png",
				ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER, "ResImg.L_TB_H_PROSCANNER"));
		}

		if (CLocalSettings.getIntVal(3108) == 1)
		{
			if (CLocalSettings.getIntVal(3115) == 1)
				buttons.add(new ButtonIngredients("icon_proscanner_2_study.png", "icon_proscanner_2_s.png",
					ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY"));

			buttons.add(new ButtonIngredients("icon_proscanner_2.png", "icon_proscanner_2_s.png",
				ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER_2, "ResImg.L_TB_H_PROSCANNER_2"));
		}

		// The generic TWAIN button always comes before the per-source buttons.
		buttons.add(new ButtonIngredients("icon_twain.png", "icon_twain_s.png",
			ResImg.TIP_TWAIN, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE"));
		
		// HashSet iteration order is unspecified, so the order of the per-source buttons may
		// differ from run to run.
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for (TwainSource ts : sources)
		{
			// A missing setting 13 defaults to 0, so a source counts as enabled only when the
			// value is non-zero.
			if (ts.getIntSetting(13, 0).intValue() == 0)
				continue; // we show only enabled sources

			// Icons fall back to the generic TWAIN images, while tooltip and label fall back to
			// empty strings.
			String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			String selectedIcon =
				ts.getStringSetting(17, "icon_twain_s.png");
			String tt = ts.getStringSetting(15, "");
			String lt = ts.getStringSetting(14, "");
			buttons.add(new ButtonIngredients(toolbarIcon, selectedIcon, tt, lt, "ResImg." + lt));
		}
		return buttons;
	}

	public static LinkedList<ButtonIngredients> getThreeDeeCaptureButtons(IRxApplication app)
	{
		// All three checks must pass: local setting 12 equal to 1, hasPermission(165, true) false,
		// and feature 101 licensed; otherwise an empty list is returned.
		boolean m_3DModuleEnabled = CLocalSettings.getIntVal(12) == 1;

		if (app.getCurrentUser().hasPermission(165, true))
		{
			m_3DModuleEnabled = false;
		}

		if (!app.isFeatureLicensed(101))
		{
			m_3DModuleEnabled = false;
		}

		LinkedList<ButtonIngredients> buttons = new LinkedList<ButtonIngredients>();
		if (!m_3DModuleEnabled)
		{
			return buttons;
		}

		// Each 3D button carries two command keys, first the module to open and then the action to
		// run in it.
		buttons.add(new ButtonIngredients("i_xpan.png", "i_xpan_s.png",
			ResImg.TIP_CAPTURE, ResImg.L_TB_3DH_CAPTURE,  "ResImg.L_TB_3DH_CAPTURE",
			RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_3D));

		buttons.add(new ButtonIngredients("i_ximpression.png", "i_ximpression_s.png",
			ResImg.TIP_IMPRESSION_CAPTURE, ResImg.L_IMPRESSION_CAPTURE, "ResImg.L_IMPRESSION_CAPTURE",
			RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_IMPRESSION));

		buttons.add(new ButtonIngredients("icon_xartefact.png", "icon_xartefact_s.png",
			ResImg.TIP_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_ARTEFACT_REMOVAL,  "ResImg.L_TB_3DH_ARTEFACT_REMOVAL",
			RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.ARTEFACT_REMOVAL));

		// Only the icon differs between the two branches; tooltip, label and commands are the
		// same.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))
		{
			buttons.add(new ButtonIngredients("i_stitch2.png", "i_stitch2_s.png",
				ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING",
				RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
		}
		else
		{
			buttons.add(new ButtonIngredients("i_stitch.png", "i_stitch_s.png",
				ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", 
				RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
		}

		return buttons;
	}

	public static LinkedList<ButtonIngredients> getCadCamCaptureButtons(IRxApplication app)
	{
		LinkedList<FilesPanelFx.ButtonIngredients> buttons = new LinkedList<FilesPanelFx.ButtonIngredients>();
		// Returns an empty list on Mac, for users for whom hasPermission(169, true) is true, or
		// when feature 31 is unlicensed; otherwise returns the single scan button.
		if (UITools.isMac())
			return buttons;

		if (app.getCurrentUser().hasPermission(169, true))
			return buttons;

		if (!app.isFeatureLicensed(31))
			return buttons;
		
		buttons.add(new ButtonIngredients("i_plancad_newscan_only.png", "i_plancad_newscan_only_s.png",
			ResImg.TIP_SCAN_ONLY, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"));
		
		return buttons;
	}

	private Node createFxToolBar()
	{
		// import buttons
		Button import_button = FxTools.createImageButton("icon_import.png", "icon_import_s.png", false);
		// Click handling goes to separate handler methods. The 2D handler receives the Button
		// itself, while the 3D and CADCAM handlers receive the ButtonIngredients, and so its
		// command keys.
		import_button.setOnMouseClicked((e) -> _lambda$createFxToolBar$51(e));
		import_button.setTooltip(new Tooltip(ResImg.TIP_IMPORT));
		import_button.setUserData(ResImg.L_IMPORT);
		m_FxImportButtons.add(import_button);

		// export buttons
		Button export_button = FxTools.createImageButton("i_export_32.png", "i_export_32_s.png", false);
		export_button.setOnMouseClicked((e) -> _lambda$createFxToolBar$52(e));
		export_button.setTooltip(new Tooltip(ResImg.TIP_EXPORT));
		export_button.setUserData(ResImg.L_EXPORT);
		m_FxExportButtons.add(export_button);

		// 2D buttons
		for (ButtonIngredients bi : getTwoDeeCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);
			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$53(button, e));
			m_Fx2DButtons.add(button);
		}

		// 3D buttons
		for (ButtonIngredients bi : getThreeDeeCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);

			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$54(bi, e));
			m_Fx3DButtons.add(button);
		}
		
		// cadcam buttons
		for (ButtonIngredients bi : getCadCamCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);

			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$55(bi, e));
			m_FxCADCAMButtons.add(button);
		}

		// create toolbar
		@SuppressWarnings("unchecked")
		LinkedList<Button>[] groups = new LinkedList[]
		{ m_FxImportButtons, m_Fx2DButtons, m_Fx3DButtons, m_FxCADCAMButtons, m_FxExportButtons };
		String[] labels =
		{ ResImg.L_IMPORT, "2D", "3D", ResApp.T_CADCAM, ResImg.L_EXPORT };
		int[] toolbar_ids =
		{ RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S1, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S2, 
			RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S3, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S4, 
			RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S6 };
		m_ToolBar = RomexisFxToolBar.createToolBarPanel(groups, labels, toolbar_ids,
			RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, ResApp.T_FILES);

		// add shadow
		FxTools.ShadowCard card4 = FxTools.createShadowCard(0, m_ToolBar);
		// CSS padding order is top, right, bottom, left: 4 above, 2 below and 16 on each side.
		card4.m_Card.setStyle("-fx-padding:4 16 2 16;");

		// listen to height changes of the toolbar
		ChangeListener<Number> sizeListener = (observable, oldValue, newValue) ->
			_lambda$createFxToolBar$57(card4, observable, oldValue, newValue);
		// Adding the height listener is deferred with Platform.runLater to a later pass of the
		// JavaFX application thread, after this method has returned the card.
		Platform.runLater(() -> ((HBox) m_ToolBar).heightProperty().addListener(sizeListener));

		// return shadow card
		return card4.m_ShadowGroup;
	}
	
		
	//
	// two deee action from toolbar
	// imported button: JLabel
	// shotcut toolbar: String
	//
	public static void twoDeeAction(IRxApplication app, Object source, boolean gototwoodee)
	{
		// Does nothing when the imaging service is missing. The service object is also cast to
		// IRxModule, so it must be both.
		IImagingServices twodee = (IImagingServices) app.getServiceProvider(IImagingServices.class);
		if (twodee != null)
		{
			// open module
			if (gototwoodee)
			SwingUtilities.invokeLater(() -> app.selectModule((IRxModule) twodee, true));

			// A JLabel source supplies the button name through getName; a JLabel without a name is
			// only logged at debug level.
			if (source instanceof JLabel)
			{
				// run command if module button is found
				JLabel sb = (JLabel) source;
				if (sb.getName() != null)
					runModuleButtonPressDelayed((IRxModule) twodee, sb.getName(), 1000);
				else
					RxLogWriter.LOG
							.debug("FilesPanelFx:twoDeeCapture:no name:" + source.getClass().getName());
			}
			else if (source instanceof String) // shortcut toolbar passing button
																					// name as string
			{
				// A String source is used directly as the module button name, with the same 1000
				// delay argument as the JLabel path.
				runModuleButtonPressDelayed((IRxModule) twodee, (String) source, 1000);
			}
			else
				RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:unknown:" + source.getClass().getName());
		}
	}

	/**
	 * Only the L_CAD_CAM_IMPORT source runs a command; a null source is ignored without logging,
	 * and any other source is logged as a warning.
	 */
	public void cadCamImportAction(IRxApplication app, String source) {
		
		if (source != null) {
			if (source.equals(ResBase.L_CAD_CAM_IMPORT)) {
				RxCommandExecutor.execute(RxCommandKey.CadCamUI.OPEN_SEND_MODULE, RxCommandKey.CadCamUI.IMPORT);
			} else {
				RxLogWriter.LOG.warn("No command found: " + source);
			}
		}

	}

	/**
	 * The sleep runs on a new thread so the caller is not blocked. An interrupt only ends the wait
	 * early, and the button is still pressed on the Swing event thread.
	 */
	private static void runModuleButtonPressDelayed(IRxModule module, String buttonName, int delayInMillis) {

		new Thread(() -> {
			try {
				Thread.sleep(delayInMillis);
			} catch (InterruptedException e1) {

			}
			SwingUtilities.invokeLater(() -> {
				module.pressButton(buttonName);
			});
		}).start();

	}

	/**
	 * Selects the module first, then looks up the Smile Design service on the Swing thread about
	 * one second later. An interrupted sleep still goes ahead with the import.
	 */
	public static void smileDesignImport(IRxApplication app) {


		app.setSelectedModule("SmileDesign", true);


		// wait for the module switch before importing
		int delayInMillis = 1 * 1000;
		new Thread(() -> {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e1) {

			}
			SwingUtilities.invokeLater(() -> {

				ISmileDesignServices modsmile = (ISmileDesignServices) app.getServiceProvider(ISmileDesignServices.class);
				modsmile.importCaseFile();
			});
		}).start();
	}

	public void executeRxCommands(IRxCommandKey... actions) {
		RxCommandExecutor.execute(actions);
	}

	/**
	 * Same dispatch pattern as cadCamImportAction: only L_SCAN_ONLY starts scanning, a null source
	 * does nothing, and anything else is logged.
	 */
	public static void cadcamCapture(IRxApplication app, String source) {
		if (source != null) {
			if (source.equals(ResImg.L_SCAN_ONLY)) {
				RxCommandExecutor.execute(RxCommandKey.CadCamUI.START_SCANNING);
			} else {
				RxLogWriter.LOG.warn("No command found: " + source);
			}
		}
	}

	/**
	 * Builds the menu on the FX thread. When feature 153 is licensed, no menu is shown and the
	 * Smile Design import starts at once.
	 */
	private void onImport() {
		Platform.runLater(() -> {	
			if (m_App.isFeatureLicensed(153)) {			
				smileDesignImport(m_App);
				return;
			}
			
			if ((importMenu != null) && importMenu.isShowing()) {
				importMenu.hide();
				return;
			}

			importMenu = new ContextMenu();

			MenuItem import2DItem = new MenuItem(ResBase.L_2D_IMPORT);
			UsageTrackingTools.register(import2DItem, "2D Import");
			import2DItem.setOnAction((event) -> {
				_lambda$onImport$64(event);
			});

			MenuItem importSDItem = new MenuItem(ResBase.L_SMILE_DESIGN_IMPORT);
			UsageTrackingTools.register(importSDItem, "Smile Design Import");
			importSDItem.setOnAction((event) -> {
				_lambda$onImport$65(event);
			});

			MenuItem import3DItem = new MenuItem(ResBase.L_3D_IMPORT);
			UsageTrackingTools.register(import3DItem, "3D Import");
			import3DItem.setOnAction((event) -> {
				_lambda$onImport$66(event);
			});

			MenuItem importModelsItem = null;
			// The models import entry exists only when feature 31 is licensed.
			boolean scanLicensed = m_App.isFeatureLicensed(31);
			if (scanLicensed) {
				importModelsItem = new MenuItem(ResBase.L_CAD_CAM_IMPORT);
				UsageTrackingTools.register(importModelsItem, "Models Import");
				importModelsItem.setOnAction((event) -> {
					_lambda$onImport$67(event);
				});
			}

			MenuItem importDICOMDIRItem = new MenuItem("DICOMDIR");
			UsageTrackingTools.register(importDICOMDIRItem, "DICOMDIR");
			importDICOMDIRItem.setOnAction((event) -> {
				_lambda$onImport$68(event);
			});


			// Base order: 2D, 3D, separator, DICOMDIR, separator, then the optional models entry
			// with its separator, and finally attachments.
			ArrayList<MenuItem> menuItems = new ArrayList<>(Arrays.asList(new MenuItem[]{import2DItem, import3DItem, new SeparatorMenuItem(), importDICOMDIRItem, new SeparatorMenuItem()}));
			if (importModelsItem != null) {
				menuItems.add(importModelsItem);
				menuItems.add(new SeparatorMenuItem());
			}
			MenuItem importAttachment = new MenuItem(ResBase.L_ATTACHMENTS);
			UsageTrackingTools.register(importAttachment, "ResBase.L_ATTACHMENTS");
			importAttachment.setOnAction((event) -> {
				_lambda$onImport$69(event);
			});
			menuItems.add(importAttachment);

			// Because feature 153 has already returned above, this branch is in practice reached
			// only through feature 152.
			boolean smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
			if (smileEnabled) {
				// The two inserts put the new item just after 3D. [2D, 3D, sep, DICOMDIR…] becomes
				// [2D, 3D, sep, SD, sep, DICOMDIR…].
				menuItems.add(2, new SeparatorMenuItem());
				menuItems.add(3, importSDItem);
			}
			importMenu.getItems().addAll(menuItems);
			// The menu is anchored to the left side of the toolbar, offset 180 by 80.
			importMenu.show(m_ToolBar, Side.LEFT, 180, 80);
		});
	}

	/**
	 * Permission is checked on the calling thread before anything is scheduled; a null result from
	 * authorizedForExport aborts without feedback.
	 */
	private void onExport() {

		// TODO : this is not handled visually. disable toolbar entries...
		if (m_App.getPermissionService().authorizedForExport() == null) {
			RxLogWriter.LOG.info("User has no permission to export images, aborting generic export...");
			return;
		}

		Platform.runLater(() -> {
			final int EXPORT_2D = 1;
			final int EXPORT_3D = 2;
			final int EXPORT_3D_MODEL = 3;
			final int EXPORT_CADCAM = 4;
			final int EXPORT_ORTHO = 5;

			int exportType = -1;

			TreeItem<IImage> item = table.getSelectionModel().getSelectedItem();

			if (item == null) {
				RxLogWriter.LOG.debug("Nothing selected to export...");
				return;
			}

			CDecodedImage cdiSelected = ((IImage) item.getValue()).getCDImage();
			CImage cimageSelected = cdiSelected.getCImage();


			// Type 9 goes to 2D unless its subtype is 130, which is CAD/CAM. Type 5 goes to 2D
			// only with subtype 2 and to 3D with subtype 1, so any other type 5 subtype lands in
			// the final else.
			if (
					(cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() != 130) ||
							cimageSelected.getImageType() == 2 ||
							cimageSelected.getImageType() == 3 ||
							cimageSelected.getImageType() == 1 ||
							cimageSelected.getImageType() == 4 ||
							(cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 2)
			) {
				exportType = EXPORT_2D;

			} else if (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 1) {
				exportType = EXPORT_3D;

			} else if (cimageSelected.getImageType() == 8) {
				exportType = EXPORT_3D_MODEL;

			} else if (cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() == 130) {
				exportType = EXPORT_CADCAM; /// CADCAM EXPORT

			} else if (cimageSelected.getImageType() == 12) {
				exportType = EXPORT_ORTHO;
				// Type 12 and every unmatched type end here with an information dialog on the
				// Swing thread, before any file dialog opens.
				RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_MA_QUICK_EXPORT_NOT_SUPPORTED, ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
				return;
			} else {

				RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_QUICK_EXPORT_NOT_SUPPORTED, ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
				return;
			}

			// Setting 1410 holds the last export folder. It is used as the starting directory only
			// if it still exists as a directory.
			final String oldFolder = CLocalSettings.getStringVal(1410);
			FileChooser fileChooser = new FileChooser();
			if (oldFolder != null) {
				File oldDir = new File(oldFolder);
				if (oldDir.isDirectory()) {
					fileChooser.setInitialDirectory(oldDir);
				}
			}
			fileChooser.setTitle(ResBase.MSG_CHOOSE_TARGET_FOLDER_AND_FILE);
			if (cimageSelected != null) {
				// Attribute 623 is treated as a path, and only its last name part is offered as
				// the suggested file name.
				String origName = cimageSelected.getStringAttrib(623);
				if (origName != null && !origName.isEmpty()) {
					File f = new File(origName);
					fileChooser.setInitialFileName(f.getName());
				}
			}

			File file = fileChooser.showSaveDialog(null);  // TODO : Primary Stage ??

			if (file == null) {
				RxLogWriter.LOG.debug("File Export: no target file selected");
				return;
			}

			// save settings for future use
			String exportFolder = file.getParent();
			// The folder is stored per device only when it changed. Storage errors are logged and
			// do not stop the export.
			if (!exportFolder.equals(oldFolder)) {
				LocalSetting localSetting = new LocalSetting();
				localSetting.setStringValue(exportFolder);
				try {
					if (m_App.getClientWorkstation() != null) {
						int deviceId = m_App.getClientWorkstation().getDeviceID();
						DbTools.updateSetting(m_App.getBaseProxy(), 1410, deviceId, localSetting);
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}

			// create folders based on patient

			boolean usePatientName = RxSettings.getGN(56, 0) == 1;

			// When global setting 56 equals 1, the file goes into a LAST_FIRST subfolder
			// (upper-cased and trimmed) under the chosen folder, not into the chosen folder
			// itself. With no last name the subfolder name starts with "_".
			if (usePatientName) {
				String patientName = "";
				if (m_CPatient.getLastName() != null) patientName += m_CPatient.getLastName().toUpperCase().trim();
				if (m_CPatient.getFirstName() != null) patientName += "_" + m_CPatient.getFirstName().toUpperCase().trim();

				if (patientName != null && patientName.length() > 0) {
					exportFolder += FileTools.getFileSeparator() + patientName;
					File exportDir = new File(exportFolder);
					if (!exportDir.exists() || (!exportDir.isDirectory())) {
						exportDir.mkdirs(); // make all necessary
					}
				}
			}

			// add appropriate file suffix if missing
			String fileName = file.getName();


			// the default format/suffix is DCM
			String suff = "dcm";
			// use the image's own format as suffix when it is known
			if(cdiSelected.getImageInfo().getImageFormat() != null && !cdiSelected.getImageInfo().getImageFormat().isEmpty()) {
				suff = cdiSelected.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
			}

			String fileNameWithoutSuffix = fileName;

			if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suff)) {
				fileNameWithoutSuffix = fileName.substring(0, fileName.lastIndexOf("."));
			} else {
				fileNameWithoutSuffix = fileName;
				fileName += "." + suff;
			}

			String imagePath = exportFolder + FileTools.getFileSeparator() + fileName;

			File imageFile = new File(imagePath);
			// Creates the parent directory even when no patient subfolder was made, so the
			// exporter always has somewhere to write.
			imageFile.getParentFile().mkdirs();

			// Effectively-final copies, so the executor lambda can capture them.
			String exportFolderFinal = exportFolder;
			String fileNameFinal = fileName;
			String fileNameWithoutSuffixFinal = fileNameWithoutSuffix;
			String suffFinal = suff;
			// Created for every export type, but only the 2D path receives it.
			IProgressMonitor progressMonitor = new FxProgressMonitorLong(m_App.getPrimaryStage(), ResImg.L_PLEASE_WAIT, fileName, 0, 100);
			// Only 2D runs on the executor. 3D, model and CAD/CAM run straight away on the FX
			// thread, and CAD/CAM reuses the 2D exporter without a progress monitor.
			switch (exportType) {
			case EXPORT_2D:
				m_executorService.submit(() -> {
					ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolderFinal, fileNameFinal, fileNameWithoutSuffixFinal,
							imagePath, suffFinal, imageFile, progressMonitor);
				});
				break;
			case EXPORT_3D:
				ExportTools.export3DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolder, fileName, fileNameWithoutSuffix, imagePath);
				break;
			case EXPORT_3D_MODEL:
				ExportTools.export3DModel(m_App, m_CPatient, cdiSelected, exportFolder, fileNameWithoutSuffix);
				break;
			case EXPORT_CADCAM:
				ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolder, fileName, fileNameWithoutSuffix, imagePath, suff, imageFile, null);
				break;
			}
		});
	}

	/**
	 * The user is stored even before the GUI exists, so later calls from setPatient can reuse it.
	 * Edit is allowed with permission 55, or with 53 only when the current patient is assigned to
	 * this user; otherwise it is disabled.
	 */
	public void setUser(CUser user) {

		m_CUser = user;

		if (edit == null) {
			RxLogWriter.LOG.debug("FilesPanelFx:setUser:Fx GUI not yet initialized");
			return;
		}


		// some simple checks for authorization ---------
		boolean disable;

		if (m_CUser == null) {
			disable = true;
		} else if (m_CUser.hasPermission(55)) {
			disable = false;
		} else if (m_CUser.hasPermission(53)) {
			if (m_CPatient == null) {
				disable = true;
			} else {
				disable = !m_CPatient.isAssignedTo(m_CUser.getPersonID());
			}
		} else {
			disable = true;
		}
		/// ----------------------------------------------

		Platform.runLater(() -> { 
			refreshUserPreferences();
			edit.setDisable(disable);
			save.setDisable(disable);
		});
	}

	/**
	 * Takes a snapshot of the current view and filter toggles before applying the stored
	 * preferences, so that setViewChanges receives the previous state. It reads the toggle
	 * buttons, so it must run on the FX thread after they exist.
	 */
	private void refreshUserPreferences()
	{
    	if(m_App != null && m_App.getCurrentUser() != null) {
    		personId = m_App.getCurrentUser().getPersonID();
    		userPreferenceSettings = RxSettings.getUserSpecificSettingFromGlobalSettings(m_UserPreferenceSettingKeys, userPreferenceSettings, personId);

    		int previousView = -1; // 0 - carousel, 1 - category, 2 - tiles
    		if (sort_carousel.isSelected())
    			previousView = 0;
    		else if (sort_category.isSelected())
    			previousView = 1;
    		else previousView = 2;

    		int previousToothFilterVisibility = 0;
    		if ((tooth_filter.isSelected()))
    			previousToothFilterVisibility = 1;

    		int previousDateFilterVisibility = 0;
    		if ((date_filter.isSelected()))
    			previousDateFilterVisibility = 1;

    		// View mode from index 1: 0 is carousel, 1 is category, and any other value selects
    		// tiles.
    		if (userPreferenceSettings[1] == 0) {

    			sort_carousel.setSelected(true);
    		}
    		else if (userPreferenceSettings[1] == 1) {

    			sort_category.setSelected(true);
    		}
    		else { // 2

    			sort_tiles.setSelected(true);
    		}


    		m_ThumbnailSize = userPreferenceSettings[0];
    		m_ThumbnailGrouping = userPreferenceSettings[2];
    		// Grouping 0 (index 2) means placeholder tiles are treated as unjustified sorting.
    		sort_unjustified = (m_ThumbnailGrouping == 0);

    		if (userPreferenceSettings[3] == 0)
    			tooth_filter.setSelected(false);
    		else
    			tooth_filter.setSelected(true);

    		if (userPreferenceSettings[4] == 0)
    			date_filter.setSelected(false);
    		else
    			date_filter.setSelected(true);

    		if (userPreferenceSettings[5] == 0) {
    			expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
    			sort_ascending = false;
    		} else {
    			expDateCol.setSortType(TreeTableColumn.SortType.ASCENDING);
    			sort_ascending = true;
    		}

    		// The layout changes are applied only once the carousel row has been built.
    		if (carousel_date_hbox != null) {
    			setViewChanges(previousView, previousToothFilterVisibility, previousDateFilterVisibility);
    		}
    	}
	}

	// returns list of created files
	public LinkedList<String> exportDcmImageToFile(boolean anonymize, boolean anonymizeNameOnly, ExportCase exportCase, int nCompressMode,
			boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage) throws Exception {

		// relic:
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;

		Device m_ClientWorkstation = m_App.getClientWorkstation();
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

		LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage, useProcessedImage,
				enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null,
				nCompressMode, null);

		return exportedNames;
	}


	public void setPatient(CPatient cpatient) {

		// reset all filters when no patient is selected
		if (cpatient == null) {
			// Filters are reset on the calling thread, before the patient field changes and before
			// the UI update is queued.
			resetFilters();
		}

		m_CPatient = cpatient;

		// Order matters here: buttons, then details, then filters, then setUser, then the image
		// list.
		Platform.runLater(() -> {
			boolean disabled = (cpatient == null);

			for (Button b : m_FxImportButtons) b.setDisable(disabled);
			for (Button b : m_Fx2DButtons) b.setDisable(disabled);
			for (Button b : m_Fx3DButtons) b.setDisable(disabled);
			for (Button b : m_FxCADCAMButtons) b.setDisable(disabled);
			for (Button b : m_FxExportButtons) b.setDisable(disabled);

			if (cpatient == null) {

				firstr.setText("");
				lastr.setText("");
				idr.setText("");
				dobr.setText("");
				genderr.setText("");
				comments.setText("");
				freeAccess.setSelected(false);

				// set image to white
				GraphicsContext gc = image.getGraphicsContext2D();
				gc.setFill(Color.WHITE);
				gc.fillRect(0, 0, image.getWidth(), image.getHeight());

			} else {

				/// details
				firstr.setText(cpatient.getFirstName());
				lastr.setText(cpatient.getLastName());
				idr.setText(cpatient.getDispID(0));
				dobr.setText(cpatient.getBirthDate());
				genderr.setText(cpatient.getGender());

				String commentText = cpatient.getAttribString(31);
				if (commentText != null) {
					comments.setText(commentText);
				} else {
					comments.setText("");
				}
				Integer freeAccessValue = cpatient.getAttribInteger(32);
				// A missing attribute 32 counts as no free access, and any nonzero value counts as
				// free access.
				freeAccess.setSelected((freeAccessValue == null) ? false : (freeAccessValue != 0));

				///image
				updatePatientImage(cpatient);
			}

			disableFilters();

			// refresh user handling
			setUser(m_CUser);

			// update table
			updateImageList();

		});
	}

	/**
	 * The label starts from the types array indexed by image type, or from the study label when
	 * the type is 9999, and later checks may replace or extend it. When addInfo is given it is put
	 * before the info text, so a stacked layer shows for example "2/5 " followed by its own info.
	 */
	private FilterableTreeItem<IImage> treeItemFromImage(CDecodedImage cdi, String addInfo) {

		LocalDateTime dt1 = RxTimeTools.localDateTimeFromInt(cdi.getImageInfo().getImageDate(), cdi.getImageInfo().getImageTime());
		LocalDateTime dt2 = RxTimeTools.localDateTimeFromInt(cdi.getImageInfo().getUpdatedDate(), cdi.getImageInfo().getUpdatedTime());

		String comments = cdi.getCImage().getStringAttrib(2);
		ToothMask tm = new ToothMask(
				cdi.getCImage().getImageInfo().getToothMask());
		// Tooth sites become a quadrant string, built with the value of global setting 100
		// (default 0).
		String toothSites = tm.makeQuadString(RxSettings.getGN(100, 0));
		String eval = cdi.getEvaluationText();
		String diag = cdi.getCImage().getDiagnose();
		String info = "";

		// Indexed directly by image type in the non-study branch, so the positions must stay in
		// step with the type numbers: type 1 gives L_PANORAMIC and type 5 gives L_CBCT.
		String[] types = { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC,
				RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, "CR",
				RxText.L_OTHER, RxText.L_SURFACE, RxText.L_ATTACHMENT,
				RxText.L_CALIBRATION, RxText.L_TISSUE_SEGMENT,
				RxText.L_MODEL_CASE };

		String imageRefText;

		// 9999 marks a study
		if (cdi.getImageType() == 9999) {
			imageRefText = ResImg.L_STUDY;
			// A study's info counts its images against its non-void template slots. For example,
			// three templates holding 2, 0 and 1 images, one of them void, give "3/2" followed by
			// the images label.
			int images_in_study = 0;
			int template_slots = 0;
			for (CTemplateImage cti : cdi.getThumbnailLinkedStudy()
					.getCTemplateImages()) {
				if (cti.getCStudyImages() != null) {
					images_in_study += cti.getCStudyImages().size();
				}
				if (!cti.isVoid()) {
					template_slots++;
				}
			}
			info = images_in_study + "/" + template_slots + " "
					+ ResBase.L_IMAGES;

		} else {
			info = TableModelImages.getImageInfoText(cdi);
			imageRefText = types[cdi.getImageType()];

		}

		// These overrides run in order. Type 9 with sub-type 130 replaces the label, sub-type 120
		// appends the tracing text, and type 5 appends 3D or 2D by sub-type. Type 12 replaces the
		// label last, which drops any earlier suffix.
		if (cdi.getImageType() == 9
				&& cdi.getImageInfo().getImageSubType() == 130) {
			imageRefText = RxText.L_CADCAM_CASE;
		}

		boolean subTypeCephTracing = cdi.getImageInfo().getImageSubType() == 120;
		imageRefText = (subTypeCephTracing) ? imageRefText + " "
				+ RxText.L_CEPH_TRACING : imageRefText;

		if (cdi.getImageType() == 5) {
			if (cdi.getImageInfo().getImageSubType() == 1) {
				imageRefText += " 3D";
			} else {
				imageRefText += " 2D";
			}
		}

		if (cdi.getImageType() == 12)
			imageRefText = RxText.L_CADCAM_CASE;

		IImage image = new IImage(imageRefText, dt1, dt2, comments, toothSites,
				eval, diag, (addInfo != null ? addInfo + info : info));
		// The decoded image is attached to the row so that later code can read its type and id
		// back when matching groups and studies.
		image.setCDImage(cdi);
		FilterableTreeItem<IImage> titem = new FilterableTreeItem<IImage>(
				image);
		return titem;
	}

	public void updateImageList() {

		// The whole rebuild runs inside Platform.runLater, so a caller on another thread returns
		// at once and the widgets are touched only on the FX thread.
		Platform.runLater(() -> {

			carousel_pos = -1;
			carousel_pos_max = -1;

			// A new root is built instead of clearing the old one, so the table keeps showing the
			// old tree until setRoot swaps the new one in.
			root = new TreeItem<>(new IImage());
			root.setExpanded(true);

			if (m_CarouselStackLayout != null) {
				m_CarouselStackLayout.getChildren().clear();
			}

			if (date_filter_box != null) {
				date_filter_box.getChildren().clear();
			}

			if (all_dates_filter_box != null) {
				all_dates_filter_box.getChildren().clear();
			}
			m_AttachmentsImageCount = 0;
			m_SmileDesignImageCount = 0;
			m_CADCAMImageCount = 0;
			m_3DImageCount = 0;
			m_2DImageCount = 0;

			if (m_CPatient != null) {
				if (m_CPatient.getPatientImage() != null) {
					updatePatientImage(m_CPatient);
				}

				// Maps each year to the distinct image dates seen in it; this later drives the
				// date filter checkboxes.
				HashMap<Integer, LinkedList<Integer>> years = new HashMap<Integer, LinkedList<Integer>>();
				Hashtable<Integer, ?> cdimages = m_CPatient
						.getCDImageHashtableCopy();
				// Maps every image of sub-type 140 to the id in its int attribute 625, so that
				// children naming it as parent can be passed on to the next parent.
				HashMap<Integer, Integer> parentRedirectTable = new HashMap<>();
				// Maps a key (owner image id, stack folder id, study id or parent id) to the child
				// rows collected under it.
				Hashtable<Integer, LinkedList<TreeItem<IImage>>> image_groups = new Hashtable<Integer, LinkedList<TreeItem<IImage>>>();
				ArrayList<CDecodedImage> tooth_range_images = new ArrayList<CDecodedImage>();
				// Maps each sub-image id to its owner's list in image_groups. The list object is
				// shared, so adding a row here also adds it to the owner's group.
				Hashtable<Integer, LinkedList<TreeItem<IImage>>> sub_groups = new Hashtable<Integer, LinkedList<TreeItem<IImage>>>();

				// gather together all groups and their owner image ids in
				// sub_groups table
				for (Object obj : cdimages.values()) {
					CDecodedImage cdi = (CDecodedImage) obj;
					if (cdi.getImageInfo().getImageSubType() == 140) {
						parentRedirectTable.put(cdi.getImageID(), cdi.getCImage().getIntAttrib(625));
					}
					LinkedList<CImageGroup> igroups = cdi.getCImage()
							.getImageGroupsOwned();
					// Groups owned by an image of sub-type 1 are skipped, so their sub-images are
					// not nested through this path.
					if (igroups != null && !igroups.isEmpty()
							&& cdi.getCImage().getImageSubType() != 1) {
						for (CImageGroup cimg : igroups) {
							int[] subs = cimg.getSubImageIds();
							if (subs != null) {
								LinkedList<TreeItem<IImage>> images_in_group = image_groups
										.get(cdi.getImageID());
								if (images_in_group == null) {
									images_in_group = new LinkedList<TreeItem<IImage>>();
									image_groups.put(cdi.getImageID(),
											images_in_group);
								}
								for (int s : subs) {
									// If a sub-image appears in the groups of several owners, the
									// last owner seen wins, because put overwrites.
									sub_groups.put(s, images_in_group);
								}
							}
						}
					}

				}

				cdiLoop:

				for (Object obj : cdimages.values()) {
					CDecodedImage cdi = (CDecodedImage) obj;

					// Every image goes to the tooth range panel before any filter runs, so the
					// panel always sees the full set.
					tooth_range_images.add(cdi);
					if (isImageFiltered(cdi)) {
						continue cdiLoop;
					}

					if (UITools.isSmileDesignStandalone()
							&& cdi.getImageType() != 4) {
						continue cdiLoop;
					}

					// dates[0] is the year key. The date is recorded before the denied-dates check
					// so that an unchecked date still gets a checkbox and can be turned back on.
					int[] dates = RxTimeTools.dateArrFromInt(cdi
							.getImageInfo().getImageDate());
					LinkedList<Integer> date_list = years.get(dates[0]);
					if (date_list == null) {
						date_list = new LinkedList<Integer>();
						years.put(dates[0], date_list);
					}
					if (!date_list.contains(cdi.getImageInfo()
							.getImageDate())) {
						date_list.add(cdi.getImageInfo().getImageDate());
					}

					if (denied_dates.contains(new Integer(cdi
							.getImageInfo().getImageDate()))) {
						continue cdiLoop;
					}

					if (m_tooth_range_images != null) {
						boolean found = false;
						for (CDecodedImage fcdi : m_tooth_range_images) {
							if (fcdi == cdi) {
								found = true;
								break;
							}
						}
						if (!found) {
							continue cdiLoop;
						}
						RxLogWriter.LOG
								.debug("Found image in tooth filtered list");
					}

					// An image that sits in another image's stack is dropped here, because it
					// appears as a child of that stack. This scans the stack of every image, so
					// the cost grows with the square of the image count.
					boolean isStackFolder = (cdi.getStackedImages() != null && !cdi
							.getStackedImages().isEmpty());
					if (!isStackFolder) {
						for (Object obj2 : cdimages.values()) {
							CDecodedImage cdi2 = (CDecodedImage) obj2;
							if (cdi2.getStackedImages() != null
									&& !cdi2.getStackedImages().isEmpty()) {
								for (CDecodedImage cdi3 : cdi2
										.getStackedImages()) {
									if (cdi == cdi3) {
										continue cdiLoop;
									}
								}
							}
						}
					}

					FilterableTreeItem<IImage> titem = treeItemFromImage(
							cdi, null);
					IImage image = titem.getValue();

					// Only stacks of two or more get child rows. A stack of one adds no child, and
					// its single member was already dropped above.
					if (isStackFolder) {
						int stackSize = cdi.getStackedImages().size();
						if (stackSize > 1) {
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(cdi.getImageID());
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(cdi.getImageID(),
										images_in_group);
							}

							int counter = 1;
							for (CDecodedImage cdi2 : cdi
									.getStackedImages()) {
								// The layer number comes from int attribute 170, or from the
								// layer's position when that value is negative. With five layers
								// and -1 on the second, that row's info starts "2/5 ".
								int layer = cdi2.getCImage().getIntAttrib(
										170);
								if (layer < 0) {
									layer = counter;
								}
								String addInfo = layer + "/" + stackSize
										+ " ";
								FilterableTreeItem<IImage> titem2 = treeItemFromImage(
										cdi2, addInfo);
								images_in_group.add(titem2);
								counter++;
							}
							image.setInfo(stackSize + " "
									+ ResBase.L_IMAGES + " "
									+ image.getInfo());
						}
					}

					// An image in several studies gets one row per study. The first study uses
					// titem itself and each further one gets a copied IImage in a new item,
					// because a TreeItem has a single parent. Study images never reach the root
					// directly.
					if (cdi.getIsInStudy()) {
						boolean already_added = false;
						RxLogWriter.LOG
								.debug("FilesPanelFx:updateImageList:image"
										+ cdi.getImageID()
										+ ":is in studies:"
										+ cdi.getCStudyImages().size());
						for (CStudyImage csi : cdi.getCStudyImages()) {
							int studyid = csi.getStudyImage().getStudyID();
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(studyid);
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(studyid, images_in_group);
							}

							if (already_added) {
								image = new IImage(image);
								image.setCDImage(cdi);
								titem = new FilterableTreeItem<IImage>(image);
							}
							images_in_group.add(titem);
							already_added = true;
						}
						continue cdiLoop;
					}

					// CAD/CAM cases (type 9 with sub-type 130 or 160) are never nested as owned
					// sub-images; they go through the parent check below instead.
					boolean isCADCAM = cdi.getImageType() == 9
							&& (cdi.getImageInfo().getImageSubType() == 130 || cdi
									.getImageInfo().getImageSubType() == 160);
					if (!isCADCAM
							&& sub_groups.get(cdi.getImageID()) != null) {
						LinkedList<TreeItem<IImage>> images_in_group = sub_groups
								.get(cdi.getImageID());
						images_in_group.add(titem);
						continue cdiLoop;
					} else {

						// For example, if image 7 has parent 4 and image 4 is a sub-type 140 image
						// pointing to 2, the loop below moves image 7 to group 2.
						int parentId = cdi.getCImage().getIntAttrib(625);

						// follow redirects until the real parent image is reached
						while(parentRedirectTable.containsKey(parentId)) {
							parentId = parentRedirectTable.get(parentId);
						}

						// Only types 8 and 9 and images accepted by
						// FilesPanelFxUtils.isEmeraldSnapshot are nested by parent id. A parent id
						// of zero or less, or any other type, puts the row at the top level.
						if ((cdi.getImageType() == 8
								|| cdi.getImageType() == 9 || FilesPanelFxUtils.isEmeraldSnapshot(cdi))
								&& parentId > 0) {
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(parentId);
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(parentId, images_in_group);
							}
							images_in_group.add(titem);
							continue cdiLoop;
						} else {
							root.getChildren().add(titem);
						}
					}
				}

				// A toggle shows its count in parentheses only when the count is positive, for
				// example "2D (4)"; a count of zero shows just "2D".
				toggle_2d
						.setText("2D"
								+ (m_2DImageCount > 0 ? " ("
										+ m_2DImageCount + ")" : ""));
				toggle_3d
						.setText("3D"
								+ (m_3DImageCount > 0 ? " ("
										+ m_3DImageCount + ")" : ""));
				toggle_cadcam.setText("CAD/CAM"
						+ (m_CADCAMImageCount > 0 ? " (" + m_CADCAMImageCount
								+ ")" : ""));
				toggle_smiledesign.setText("SmileDesign"
						+ (m_SmileDesignImageCount > 0 ? " ("
								+ m_SmileDesignImageCount + ")" : ""));
				toggle_attachments.setText(ResBase.L_ATTACHMENTS
						+ (m_AttachmentsImageCount > 0 ? " ("
								+ m_AttachmentsImageCount + ")" : ""));

				m_ToothRangePanel.setImages(tooth_range_images, false);

				List<Integer> sorted_years = new ArrayList<Integer>(
						years.keySet());
				// Years are listed newest first, and so are the dates within each year.
				Collections.sort(sorted_years, Collections.reverseOrder());
				for (Integer year : sorted_years) {
					Label lb = new Label(year.toString());
					lb.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
					CheckBox y = new CheckBox();
					y.setSelected(true);
					HBox boxi = new HBox(0, lb, FxTools.addHSpring(), y);
					date_filter_box.getChildren().add(boxi);

					LinkedList<Integer> sorted_dates = years.get(year);
					Collections.sort(sorted_dates, Collections.reverseOrder());

					// The year checkbox starts checked unless every date in that year is denied.
					boolean found = true;
					for (Integer d : sorted_dates) {
						if (!denied_dates.contains(d)) {
							found = false;
							break;
						}
					}
					y.setSelected(!found);

					for (Integer date : sorted_dates) {

						RxTimeTools.dateArrFromInt(date);
						String moday = "?";
						try {
							moday = RxTimeTools
									.formatDateWithoutYear(date);
						} catch (Exception e1) {
							RxLogWriter.LOG.error(e1);
						}

						Label lb2 = new Label(moday);
						lb2.setStyle("-fx-text-fill:dark-54;");
						CheckBox cbd = new CheckBox();
						cbd.setOnAction(ev -> {
							_lambda$updateImageList$77(date, ev);
						});

						// Each date checkbox reflects denied_dates as it stands, so unchecked
						// dates stay unchecked across rebuilds.
						if (denied_dates.contains(date)) {
							cbd.setSelected(false);
						} else {
							cbd.setSelected(true);
						}

						HBox boxi2 = new HBox(0, cbd, FxTools.addHSpring(),
								lb2);
						boxi2.setStyle("-fx-padding:0 6 0 0;");
						date_filter_box.getChildren().add(boxi2);
					}
					y.setOnAction(ev -> {
						_lambda$updateImageList$78(y, sorted_dates, ev);
					});
				}

				// Add all dates filter button
				Label allDates = new Label(ResImg.L_ALL_DATES);
				allDates.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
				CheckBox checkAllDates = new CheckBox();
				checkAllDates.setSelected(true);
				checkAllDates.setOnAction(ev -> {
					_lambda$updateImageList$79(ev);
				});
				// "All dates" starts checked only when no date is denied. It and its separator are
				// shown only when at least one year row exists.
				boolean allDatesSelected = denied_dates.isEmpty();
				if (!allDatesSelected) {
					checkAllDates.setSelected(false);
				}
				HBox boxAllDates = new HBox(0, checkAllDates,
						FxTools.addHSpring(), allDates);
				boxAllDates.setStyle("-fx-padding:0 6 0 0;");

				Separator separator = new Separator();

				if (!date_filter_box.getChildren().isEmpty()) {
					separator.setStyle("-fx-background-color: dark-54;");
					all_dates_filter_box.getChildren().add(separator);
					all_dates_filter_box.getChildren().add(boxAllDates);
				}

				boolean foundAll = true;
				LinkedList<Integer> notFoundGroups = new LinkedList<Integer>();
				// Each group goes under the top-level row whose image id equals its key. A study
				// row matches the negated key instead, so key 12 matches a study row with id -12.
				for (Integer group : image_groups.keySet()) {
					LinkedList<TreeItem<IImage>> images_in_group = image_groups
							.get(group);
					boolean found = false;
					for (TreeItem<IImage> child : root.getChildren()) {
						boolean isGroupParent = false;
						boolean isStudy = (child.getValue().m_CDImage
								.getImageType() == 9999);
						if (isStudy
								&& child.getValue().m_CDImage.getImageID() == -group) {
							isGroupParent = true;
						}
						if (!isStudy
								&& child.getValue().m_CDImage.getImageID() == group) {
							isGroupParent = true;
						}

						if (isGroupParent) {
							child.getChildren().addAll(images_in_group);
							// Expanding or collapsing a parent changes which rows are visible, so
							// the carousel images and positions are rebuilt.
							child.expandedProperty()
									.addListener(e -> {
										setCarouselImages();
										setCarouselPositions(false);
									});
							found = true;
							break;

						}
					}
					if (!found) {
						foundAll = false;
						notFoundGroups.add(group);
					}
				}
				// Groups whose parent is not a top-level row are searched one level deeper, under
				// the children of top-level rows.
				if (!foundAll) {
					// try adding a level deeper (studies in groups)
					LinkedList<Integer> remove = new LinkedList<Integer>();
					for (Integer group : notFoundGroups) {
						LinkedList<TreeItem<IImage>> images_in_group = image_groups
								.get(group);
						for (TreeItem<IImage> child : root
								.getChildren()) {
							if (child.getChildren() != null) {
								for (TreeItem<IImage> child2 : child
										.getChildren()) {
									if (child2.getValue().m_CDImage
											.getImageID() == group) {
										child2.getChildren().addAll(
												images_in_group);
										child2.expandedProperty()
												.addListener(e -> {
													setCarouselImages();
													setCarouselPositions(false);
												});
										remove.add(group);
										break;
									}
								}
							}
						}
					}
					notFoundGroups.removeAll(remove);
					// Rows of groups whose parent was found at neither level go straight to the
					// top level, and each one is logged, so no image is lost.
					for (Integer group : notFoundGroups) {
						LinkedList<TreeItem<IImage>> images_in_group = image_groups
								.get(group);
						for (TreeItem<IImage> child : images_in_group) {
							root.getChildren().add(child);
							RxLogWriter.LOG
									.info("FilesPanelFx:updateImageList:group parent:"
											+ group
											+ " missing from:"
											+ child.getValue().getCDImage()
													.getImageID());

						}

					}
				}

				table.setRoot(root);
				// The sort order is reset to expDateCol on each rebuild, so a sort the user chose
				// earlier does not carry over.
				table.getSortOrder().clear();
				table.getSortOrder().add(expDateCol);

				// The carousel is filled only after setRoot. A full rebuild passes true to
				// setCarouselPositions; expansion and selection changes pass false.
				setCarouselImages();
				setCarouselPositions(true);

				m_CarouselStackLayout.setOnScroll(ev -> {
					_lambda$updateImageList$84(ev);
				});

				table.setOnSort(ev -> {
					_lambda$updateImageList$87(ev);
				});

				table.getSelectionModel().selectedIndexProperty()
						.addListener(e -> {
							TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
							int row = table.getRow(sel);
							// A selection at the current carousel position, or at row -1, leaves
							// the carousel alone; any other row becomes the new carousel position.
							if (row != carousel_pos && row >= 0) {
								carousel_pos = row;
								setCarouselPositions(false);
							}
						});

				table.setOnMouseClicked(ev -> {
					_lambda$updateImageList$89(ev);
				});

			} else {
				// With no patient, the table gets an empty root and the toggles show plain labels
				// without counts.
				table.setRoot(root);
				toggle_2d.setText("2D");
				toggle_3d.setText("3D");
				toggle_cadcam.setText("CAD/CAM");
				toggle_smiledesign.setText("SmileDesign");
				toggle_attachments.setText(ResBase.L_ATTACHMENTS);
			}

			// The refresh is queued as a separate task, so it runs after this rebuild has
			// finished.
			Platform.runLater(() -> {
				table.refresh();
			});

		});

	}

	/**
	 * Opens the image and records usage under trackingSource; returns the application's result
	 * and, on false, shows an error dialog.
	 */
	private boolean openImage(CDecodedImage cdi,String trackingSource) {
		// Precedence groups this as (smile checks) || intra photo, so an intra photo always
		// qualifies, while a smile photo qualifies only when smileEnabled is set outside
		// standalone mode. A qualifying image is first passed to the array overload with the mode
		// string, then continues to the type 8 lookup and the plain open below.
		if ((smileEnabled && !UITools.isSmileDesignStandalone() 
				&& cdi.getCImage().isSmileDesignSmilePhotoImage())
				|| cdi.getCImage().isSmileDesignIntraPhotoImage()) {
			Object[] params = { cdi, "SmileDesign" };
			openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(),trackingSource);
		}else {
			UsageTrackingTools.imageOpened(cdi.getImageType(),trackingSource);
		}
		if (cdi.getImageType() == 8) {
			// Open the case whose image group of type 4 contains this image instead
			int source_id = cdi.getImageID();
			// Iterates a copy of the patient's image table; the first type 12 match in that copy's
			// iteration order wins, and with no match the original image is opened.
			for (Object ocd : m_CPatient.getCDImageHashtableCopy().values()) {
				CDecodedImage cd = (CDecodedImage) ocd;
				if (cd.getImageType() == 12) {
					CImageGroup group = cd.getCImage().getFirstImageGroupByType(4);
					if (group != null) {
						boolean match = group.getSubElements().stream().anyMatch(e -> source_id == e.getImageID());
						if (match) {
							cdi = cd;
							break;
						}
					}
				}
			}
		}
		boolean result = false;
		// A linked study takes precedence: the study is opened instead of the image itself.
		if (cdi.getThumbnailLinkedStudy() != null) {
			result = m_App.openImage(cdi.getThumbnailLinkedStudy());
		} else {
			result = m_App.openImage(cdi);
		}
		if (!result) {
			// invokeLater puts the dialog on the Swing event thread whichever thread called this.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
				ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE));
		}
		return result;
	}

	/**
	 * params[0] must be a CDecodedImage and the array needs at least two entries; a null or
	 * shorter array leaves the result false and shows the error dialog. Otherwise the whole array
	 * goes to the application.
	 */
	private boolean openImage(Object[] params) {
		boolean result = false;
		CDecodedImage cdi = null;
		if (params != null && params.length > 1) {
			cdi = (CDecodedImage) params[0];
		}
		if (cdi != null) {
			if (cdi.getThumbnailLinkedStudy() != null) {
				result = m_App.openImage(cdi.getThumbnailLinkedStudy());
			} else {
				result = m_App.openImage(params);
			}
		}
		if (!result) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
				ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE));
		}
		return result;
	}

	/**
	 * Chooses a removal path from the image: linked study, type 9 with subtype 130, type 12, type
	 * 5 with subtype 1 or type 8, or anything else. Except for type 12, the removal call is queued
	 * on the Swing thread, and removeImageFromPatient runs only when that call returns true, so a
	 * refused removal leaves the patient's collections untouched. When the needed service is
	 * absent nothing is removed.
	 */
	private void inactivate(CDecodedImage cdi) {
		if (cdi.getThumbnailLinkedStudy() != null) {
			// Linked study: deleted through the study persistence tools
			SwingUtilities.invokeLater(() -> {
				if (StudyPersistenceTools.deleteStudy(m_App.getImagingProxy(), m_App.getPermissionService(), cdi.getThumbnailLinkedStudy(), m_App.getMainFrame())) {
					removeImageFromPatient(cdi);
				}
			});
		} else if (cdi.getImageType() == 9 && cdi.getImageInfo().getImageSubType() == 130) {
			// Case handled by the CAD/CAM service
			ICadCamServices cad = (ICadCamServices) m_App.getServiceProvider(ICadCamServices.class);
			if (cad != null) {
				SwingUtilities.invokeLater(() -> { 
					if (cad.inactivateCase(cdi.getCImage())) {
						removeImageFromPatient(cdi);
					} 
				});
			}
		} else if (cdi.getImageType() == 12) {
			// Case handled by the new CAD/CAM service
			INewCadCamServices cadcam = (INewCadCamServices) m_App.getServiceProvider(INewCadCamServices.class);
			if (cadcam != null) {
				// Runs at once on the calling thread and refreshes the list directly instead of
				// going through removeImageFromPatient.
				cadcam.inactivateCase(m_CPatient, cdi);
				updateImageList();
			} else {
				RxLogWriter.LOG.debug("Inactivation of ortho case requested but new CAD/CAM module was not available");
			}
		} else if ((cdi.getImageType() == 5 && cdi.getImageInfo().getImageSubType() == 1)
				|| cdi.getImageType() == 8) {
			// Image handled by the 3D imaging service
			I3DImagingServices threedee = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
			if (threedee != null) {
				// The "3D" module is initialised before the deletion is queued.
				m_App.ensureModuleInited("3D", false);
				SwingUtilities.invokeLater(() -> { 
					if (threedee.deleteImage(cdi.getCImage())) {
						removeImageFromPatient(cdi);
					} 
				});
			}
		} else {
			// Any other image, together with its stacked images
			ArrayList<CDecodedImage> list = new ArrayList<>();
			// The image comes first and any stacked images follow, so the whole stack is
			// inactivated in one call.
			list.add(cdi);
			ArrayList<CDecodedImage> stackedCDImages = cdi.getStackedImages();
			if (stackedCDImages != null && !stackedCDImages.isEmpty()) {
				list.addAll(stackedCDImages);
			}
			SwingUtilities.invokeLater(() -> {
				if (ImagePersistenceTools.inactivateImages(m_App.getImagingProxy(),m_App.getPermissionService(), list, m_CUser, m_App.getMainFrame(),true)) {
					removeImageFromPatient(cdi);
				}
			});
		}
	}

	/**
	 * Drops the image from the patient's decoded-image table by ID and its info from the patient's
	 * image list, then refreshes the list. With no patient, only the refresh happens.
	 */
	private void removeImageFromPatient(CDecodedImage cdi) {
		if (m_CPatient != null) {
			CImage ci = cdi.getCImage();
			boolean isPatientFacePhoto = ci.getImageType() == 4
					&& ci.getImageSubType() == 10;

			m_CPatient.removeCDecodedImage(cdi.getImageID());
			LinkedList<?> images = m_CPatient.getImageList();
			images.remove(cdi.getImageInfo());

			// Removing an image of type 4 with subtype 10 also clears the patient photo, redraws
			// the canvas (which then hides it) and passes the patient to the patient module.
			if (isPatientFacePhoto) {
				m_CPatient.setPatientImage(null);
				updatePatientImage(m_CPatient);
				IPatientModule patMod = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
				patMod.updatePatient(m_CPatient);
			}
		}
		updateImageList();
	}

	/**
	 * Clears the canvas to white, then draws the photo at the origin with its longer side scaled
	 * to 100. For example, 400x200 gives wscale 0.25 and is drawn 100x50. A square photo takes the
	 * else branch and is drawn 100x100. With no photo the canvas is hidden.
	 */
	private void updatePatientImage(CPatient cpatient) {
		BufferedImage patientPhoto = cpatient.getPatientImage();

		GraphicsContext gc = image.getGraphicsContext2D();
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, image.getWidth(), image.getHeight());

		if (patientPhoto != null) {
			double wscale = 1;
			double hscale = 1;
			if (patientPhoto.getWidth() > patientPhoto.getHeight()) {
				wscale = 100.0 / patientPhoto.getWidth();
				hscale = wscale;
			} else {
				hscale = 100.0 / patientPhoto.getHeight();
				wscale = hscale;
			}
			gc.drawImage(SwingFXUtils.toFXImage(patientPhoto, null), 0, 0, patientPhoto.getWidth() * wscale,
					patientPhoto.getHeight() * hscale);
			image.setVisible(true);
		} else {
			image.setVisible(false);
		}
	}
	
	private void setCarouselImages() {
		if (m_CarouselStackLayout != null) {
			m_CarouselStackLayout.getChildren().clear();
			// The previous boxes are kept so that each tree item's new box can take over the old
			// translation, scale and opacity.
			Hashtable<TreeItem<IImage>, VBox> oldboxes = m_ImageBoxes;
			m_ImageBoxes = new Hashtable<>();
			m_ImageViews = new Hashtable<>();
			m_ImageLabels = new Hashtable<>();
			
			RxLogWriter.LOG.debug("FilesPanelFx:setCarouselImages:"+m_CarouselStackLayout.getWidth()+":"+m_CarouselStackLayout.getHeight());
			int image_count = 0;
			
			int counter = 0;
			ArrayList<CDecodedImage> cdiList = new ArrayList<>();
			TreeItem<IImage> item;

			LinkedList<Integer> dates = new LinkedList<>();

			// cdiList and counter follow the same depth-first order: each root child, then its
			// children if it is expanded, then their children if those are expanded. For a root
			// holding A (expanded, with A1 and A2) and B, the order is A, A1, A2, B and counter is
			// 4. dates keeps distinct values in first-seen order.
			if (table.getRoot() != null) {
				
				image_count =  table.getRoot().getChildren().size();
				
				for (Iterator<TreeItem<IImage>> it = table.getRoot().getChildren().iterator(); it.hasNext();) {
					item = it.next();
					cdiList.add(item.getValue().getCDImage());
					
					int date = item.getValue().getCDImage().getImageInfo().getImageDate();
					if (!dates.contains(date)) {
						dates.add(date);
					}
					
					if (item.isExpanded()) {
						for (Iterator<TreeItem<IImage>> itc = item.getChildren().iterator(); itc.hasNext();) {
							TreeItem<IImage> itemc = itc.next();
							cdiList.add(itemc.getValue().getCDImage());
							
							date = itemc.getValue().getCDImage().getImageInfo().getImageDate();
							if (!dates.contains(date)) {
								dates.add(date);
							}
							
							if (itemc.isExpanded()) {
								for (Iterator<TreeItem<IImage>> itcc = itemc.getChildren().iterator(); itcc.hasNext();) {
									TreeItem<IImage> itemcc = itcc.next();
									cdiList.add(itemcc.getValue().getCDImage());
									
									date = itemcc.getValue().getCDImage().getImageInfo().getImageDate();
									if (!dates.contains(date)) {
										dates.add(date);
									}
									counter++;
								}
							}
							counter++;
						}
					}
					counter++;
				}
			}
			
			// The root child count set earlier is overwritten here; the carousel size is the
			// visible entry count.
			image_count=counter;
			carousel_pos_max = image_count;

			m_DateLabels = new Hashtable<>();
			
			// With no entries nothing is added, m_DateLabels stays empty, and the sort label
			// arrays keep their previous contents.
			if (image_count > 0) {

				CDecodedImage[] cdiArray = new CDecodedImage[image_count];
				cdiArray=cdiList.toArray(cdiArray);
				
				// First-time start: 2 when there are more than five entries, otherwise count/2 (3
				// entries give 1, 1 entry gives 0). The clamp below pulls a position left over
				// from a longer list back to count-1, for example 7 becomes 3 when only 4 entries
				// remain.
				if (carousel_pos < 0) {
					if (image_count > 5)
						carousel_pos = 2;
					else
						carousel_pos = image_count / 2;
				}
				
				if (carousel_pos >= carousel_pos_max )
					carousel_pos=carousel_pos_max-1;

				int offset = image_count;
				int half_pos = carousel_pos;

				// Thumbnails are added from the outermost inwards so the current one ends up on top
				for (offset = image_count; offset > 0; offset--) {
					CDecodedImage prevCdi = null;
					TreeItem<IImage> prevItem = null;
					if ((half_pos - offset) >= 0) {
						prevCdi = cdiArray[(half_pos - offset)];
						// Tree items are fetched by table row index, while images come from
						// cdiList at the same index.
						prevItem = table.getTreeItem(half_pos-offset);
					}
					CDecodedImage nextCdi = null;
					TreeItem<IImage> nextItem = null;
					if (half_pos + offset < image_count) {
						nextCdi = cdiArray[(half_pos + offset)];
						nextItem = table.getTreeItem(half_pos+offset);
					}
					Node cur;
					if (prevCdi != null) {
						cur = getThumbnailNode(prevItem);
						// Tree items absent from the previous rebuild start with default
						// transforms.
						if (oldboxes !=null && oldboxes.get(prevItem)!=null) {
							cur.setTranslateX(oldboxes.get(prevItem).getTranslateX());
							cur.setTranslateY(oldboxes.get(prevItem).getTranslateY());
							cur.setScaleX(oldboxes.get(prevItem).getScaleX());
							cur.setScaleY(oldboxes.get(prevItem).getScaleY());
							cur.setOpacity(oldboxes.get(prevItem).getOpacity());
						}
						m_CarouselStackLayout.getChildren().add(cur);
						setMouseListener(cur, half_pos - offset, prevCdi);
					}
					if (nextCdi != null) {
						cur = getThumbnailNode(nextItem);
						if (oldboxes !=null && oldboxes.get(nextItem)!=null) {
							cur.setTranslateX(oldboxes.get(nextItem).getTranslateX());
							cur.setTranslateY(oldboxes.get(nextItem).getTranslateY());
							cur.setScaleX(oldboxes.get(nextItem).getScaleX());
							cur.setScaleY(oldboxes.get(nextItem).getScaleY());
							cur.setOpacity(oldboxes.get(nextItem).getOpacity());
						}
						m_CarouselStackLayout.getChildren().add(cur);
						setMouseListener(cur, half_pos + offset, nextCdi);
					}
				}
				
				Node cur = getThumbnailNode(table.getTreeItem(half_pos));
				if (oldboxes !=null && oldboxes.get(table.getTreeItem(half_pos))!=null) {
					cur.setTranslateX(oldboxes.get(table.getTreeItem(half_pos)).getTranslateX());
					cur.setTranslateY(oldboxes.get(table.getTreeItem(half_pos)).getTranslateY());
					cur.setScaleX(oldboxes.get(table.getTreeItem(half_pos)).getScaleX());
					cur.setScaleY(oldboxes.get(table.getTreeItem(half_pos)).getScaleY());
					cur.setOpacity(oldboxes.get(table.getTreeItem(half_pos)).getOpacity());
				}
				m_CarouselStackLayout.getChildren().add(cur);
				setMouseListener(cur, half_pos, cdiArray[half_pos]);
				
			    // Sort labels and separators are added after the thumbnails, all hidden. Each
			    // separator's minimum width is the layout's width at rebuild time.
			    sort_type_labels = new Label[] {new Label(ResImg.L_STUDIES),new Label(RxText.L_PANORAMIC), new Label(RxText.L_CEPHALOMETRIC),new Label(RxText.L_INTRAORAL), 
			    		new Label(RxText.L_PHOTO),new Label(RxText.L_CBCT+" 2D"), new Label(RxText.L_VOLUMES), new Label(ResBase.L_SURFACE_MODELS), 
			    		new Label("ProFace"),new Label(RxText.L_CADCAM_CASE), new Label(ResBase.L_ATTACHMENTS)};
			    
			    double width = m_CarouselStackLayout.getWidth();
			    int i=0;
			    sort_type_separators = new Separator[sort_type_labels.length];
			    
			    for (Label l :sort_type_labels) {
			    	l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
			    	l.setAlignment(Pos.TOP_LEFT);
			    	l.setContentDisplay(ContentDisplay.LEFT);
			    	m_CarouselStackLayout.getChildren().add(l);
			    	l.setVisible(false);

			    	Separator s = new Separator();
			    	s.setMinWidth(width);
			    	sort_type_separators[i++] = s;
			    	m_CarouselStackLayout.getChildren().add(s);
			    	s.setVisible(false);
			    	
			    }
			    
			    
			    // One hidden label per distinct date, in first-seen order.
			    for (int d : dates) {
			    	Label l = new Label(RxTimeTools.formatDate(d));
			    	l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
			    	m_CarouselStackLayout.getChildren().add(l);
			    	l.setVisible(false);
			    	m_DateLabels.put(new Integer(d),l);
			    }
			    
			    
			}
		}
	}

	/**
	 * Builds a fixed 150x140 box holding the shadowed thumbnail above a date and time label, and
	 * registers the box, view and label under the item. It writes into the current maps, so it
	 * belongs after setCarouselImages has replaced them.
	 */
	private Node getThumbnailNode(TreeItem<IImage> item) {
		CDecodedImage cdi = (CDecodedImage) item.getValue().getCDImage();

		ImageView iv = getThumbnail(cdi);
		
		Label datetime = new Label(RxTimeTools.formatDate( cdi.getCImage().getImageInfo().getImageDate())+  " "+ RxTimeTools.formatTime(cdi.getCImage().getImageInfo().getImageTime()));
		datetime.setStyle("-fx-font-size:10;");
		datetime.setAlignment(Pos.BASELINE_CENTER);
		
	    VBox shadow=new VBox(iv);
	    
		shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");
	    
		VBox image = new VBox(0.0,shadow,datetime);
		image.setAlignment(Pos.BASELINE_CENTER);
		image.setPadding(new Insets(6.0));
		image.setPrefHeight(140.0);
		image.setPrefWidth(150.0);
		image.setMaxHeight(140.0);
		image.setMaxWidth(150.0);
		image.setMinHeight(140.0);
		image.setMinWidth(150.0);

		m_ImageBoxes.put(item, image);
		m_ImageViews.put(item, iv);
		m_ImageLabels.put(item,datetime);
		
		
		// Hover handlers receive the box itself.
		image.setOnMouseEntered(event -> _lambda$getThumbnailNode$99(image, event));

		image.setOnMouseExited(event -> _lambda$getThumbnailNode$100(image, event));
		
		return image;
	}

	/**
	 * If the image already has a JavaFX thumbnail, returns a new ImageView sharing its Image,
	 * because a JavaFX node can have only one parent. Otherwise an empty view is created and
	 * stored on the image as its thumbnail view. Either way the view fits a 140 square with its
	 * ratio kept.
	 */
	private ImageView getThumbnail(CDecodedImage cdi) {
		ImageView cur;
		if (cdi.getImageThumbnailFx() != null) {
			cur = cdi.getImageThumbnailFx();
			ImageView copy = new ImageView();
			copy.setImage(cur.getImage());
			cur = copy;
		} else {
			cur = new ImageView();
			cdi.setImageThumbnailFx(cur);
		}
		cur.setFitWidth(140);
		cur.setFitHeight(140);
		cur.setPreserveRatio(true);
		return cur;
	}
	
	
	/**
	 * The click handler captures the node, the image and its carousel index foffset.
	 */
	private void setMouseListener(Node cur, final int foffset, CDecodedImage cdi ) {
		EventHandler<? super MouseEvent> old = cur.getOnMouseClicked();
		if (old !=null) 
			cur.removeEventHandler(MouseEvent.MOUSE_CLICKED, old);

		cur.setOnMouseClicked( event -> _lambda$setMouseListener$101(cur, cdi, foffset, event));
	}

	/**
	 * Delegates with the second flag set to false.
	 */
	private void setCarouselPositions(boolean set_table_pos) {
		setCarouselPositions(set_table_pos,false);
	}

	/**
	 * Collects the visible rows in table order, computes a target scale, position and opacity for
	 * each thumbnail, and animates them all in one timeline. The grid branch sorts and flows the
	 * items into rows; the carousel branch places them outward from carousel_pos.
	 */
	private void setCarouselPositions(boolean set_table_pos, boolean disableAnimation) {
		if (m_CarouselStackLayout == null) {
			return;
		}

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselPositions:" + carousel_pos + ":w:"
				+ m_CarouselStackLayout.getWidth() + ":h:" + m_CarouselStackLayout.getHeight() + ":h2:"
				+ scroll.getHeight());

		// Counts top-level items, their children when expanded, and grandchildren when the child
		// is expanded, which matches the rows table.getTreeItem can return.
		int counter = 0;
		if (table.getRoot() != null) {
			for (TreeItem<IImage> item : table.getRoot().getChildren()) {
				if (item.isExpanded()) {
					for (TreeItem<IImage> itemc : item.getChildren()) {
						if (itemc.isExpanded()) {
							for (TreeItem<IImage> itemcc : itemc.getChildren()) {
								counter++;
							}
						}
						counter++;
					}
				}
				counter++;
			}
		}
		final int image_count = counter;
		carousel_pos_max = image_count;
		// Clamps the centre into range, e.g. with 10 rows a stored position of 12 becomes 9, and
		// an empty or unset position becomes 0.
		if (carousel_pos >= carousel_pos_max)
			carousel_pos = carousel_pos_max - 1;
		if (carousel_pos < 0)
			carousel_pos = 0;

		// add all visible images to an array
		if (image_count > 0) {
			@SuppressWarnings("unchecked")
			final TreeItem<IImage>[] tarri = (TreeItem<IImage>[]) new TreeItem[image_count];
			for (int i = 0; i < image_count; i++) {
				TreeItem<IImage> ti = table.getTreeItem(i);
				tarri[i] = ti;
			}

			// in carousel mode the image at "pos" comes in the stack's middle,
			// all other images are placed close to it with a smaller scale

			final int half_pos = carousel_pos;

			LinkedList<KeyValue> vals = new LinkedList<KeyValue>();

			// All group labels, separators and date labels are hidden first; the grid branch shows
			// only the ones it uses, after its animation ends.
			for (Label l : sort_type_labels) {
				l.setVisible(false);
			}
			for (Separator s : sort_type_separators) {
				s.setVisible(false);
			}
			for (Label l : m_DateLabels.values()) {
				l.setVisible(false);
			}

			if (sort_category.isSelected() || sort_tiles.isSelected()) {
				double txscale = m_ThumbnailSize / 150.0;
				double width = m_CarouselStackLayout.getWidth();
				double height = scroll.getHeight();
				double xmargin = 10;
				double ymargin = 10;
				// Thumbnails per row, e.g. width 800 with size 150 and margin 10 gives 800 / 160 =
				// 5, never fewer than 1.
				int rowc = (int) (width / (m_ThumbnailSize + xmargin));
				if (rowc < 1)
					rowc = 1;

				int c = 0;
				int i = 0;
				double xpos = -width / 2 + m_ThumbnailSize / 2.0;
				double ypos = -height / 2 + m_ThumbnailSize / 2.0;

				// The vertical start is reset to 0; the value above is overwritten and only the 32
				// pixels of header room added below apply.
				ypos = 0;

				double[] xposses = new double[tarri.length];
				double[] yposses = new double[tarri.length];
				double[] xlposses = new double[sort_type_labels.length];
				double[] ylposses = new double[sort_type_labels.length];
				double[] xdposses = new double[m_DateLabels.size()];
				double[] ydposses = new double[m_DateLabels.size()];

				boolean cat = sort_category.isSelected();
				boolean dat = sort_tiles.isSelected();

				// Orders by sort type first when category mode is on, then by date and then by
				// time, descending unless sort_ascending is set. Grouping below relies on equal
				// types and dates being adjacent.
				Arrays.sort(tarri, new Comparator<TreeItem<IImage>>() {
					public int compare(TreeItem<IImage> ti1, TreeItem<IImage> ti2) {
						CDecodedImage cdi1 = ti1.getValue().getCDImage();
						CDecodedImage cdi2 = ti2.getValue().getCDImage();

						if (cat && cdi1.getImageSortType() != cdi2.getImageSortType()) {
							return cdi1.getImageSortType() - cdi2.getImageSortType();
						} else {
							if (cdi1.getImageInfo().getImageDate() != cdi2.getImageInfo().getImageDate()) {
								if (sort_ascending) {
									return cdi1.getImageInfo().getImageDate() - cdi2.getImageInfo().getImageDate();
								} else {
									return cdi2.getImageInfo().getImageDate() - cdi1.getImageInfo().getImageDate();
								}
							} else {
								if (sort_ascending) {
									return cdi1.getImageInfo().getImageTime() - cdi2.getImageInfo().getImageTime();
								} else {
									return cdi2.getImageInfo().getImageTime() - cdi1.getImageInfo().getImageTime();
								}
							}
						}
					}
				});

				int curtype = -1;
				ypos += 32;

				int curdate = -1;
				int dates = 0;
				int labels = 0;
				LinkedList<Integer> used_dates = new LinkedList<Integer>();
				LinkedList<Integer> used_labels = new LinkedList<Integer>();

				for (TreeItem<IImage> ti : tarri) {
					CDecodedImage cdi = ti.getValue().getCDImage();

					// A new category always begins a new row, except for the first, and records
					// its label's spot 16 pixels above the row's left edge.
					if (cat && cdi.getImageSortType() != curtype) {
						if (curtype != -1) {
							c = 0;
							xpos = -width / 2 + m_ThumbnailSize / 2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curtype = cdi.getImageSortType();

						used_labels.add(curtype);
						xlposses[labels] = xpos - m_ThumbnailSize / 2.0;
						ylposses[labels++] = ypos - 16;
					}

					if (c >= rowc) {
						c = 0;
						xpos = -width / 2 + m_ThumbnailSize / 2.0;
						ypos += m_ThumbnailSize + ymargin + 42;
					}

					// Date headers are recorded the same way; the row break happens only when
					// sort_unjustified is set.
					if (dat && cdi.getImageInfo().getImageDate() != curdate) {
						if (sort_unjustified && curdate != -1) {
							c = 0;
							xpos = -width / 2 + m_ThumbnailSize / 2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}

						curdate = cdi.getImageInfo().getImageDate();

						xdposses[dates] = xpos - m_ThumbnailSize / 2.0;
						ydposses[dates++] = ypos - 16;
						used_dates.add(new Integer(curdate));
					}

					xposses[i] = xpos;
					yposses[i] = ypos;

					c++;
					i++;
					xpos += m_ThumbnailSize + xmargin;
				}

				// Total content height, e.g. two rows of size 150 give ypos 32 + 202 = 234 and a
				// height of 234 + 160 = 394.
				double winheight = ypos + m_ThumbnailSize + ymargin;
				if (m_CarouselStackHBox.getMinHeight() != winheight) {
					m_CarouselStackHBox.setMinHeight(winheight);
					m_CarouselStackHBox.setPrefHeight(winheight);
					m_CarouselStackHBox.setMaxHeight(winheight);
				}

				// Translations are relative to the box's centre, so each y is shifted by half the
				// content height less one thumbnail; with the numbers above, yoff is (394 - 150) /
				// 2 = 122.
				final double yoff = (winheight - m_ThumbnailSize) / 2;

				animation_running = true;
				// Key values are built and played on a later pulse, after the height change above
				// has been applied.
				Platform.runLater(() -> {
					int l1 = 0;
					for (TreeItem<IImage> ti3 : tarri) {
						setSizeAndAnimationKeys(ti3, vals, txscale, xposses[l1], yposses[l1] - yoff, 1);
						l1++;
					}

					EventHandler<ActionEvent> eh1 = new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							Platform.runLater(() -> {
								animation_running = false;
							});
						}
					};

					Timeline timeline1 = new Timeline();
					// A 1 ms duration makes the change effectively immediate when animation is
					// disabled.
					double animationLength = (disableAnimation ? 1 : 250);
					KeyFrame key1 = new KeyFrame(Duration.millis(animationLength), "Carousel", eh1, vals);
					timeline1.getKeyFrames().add(key1);

					// Labels are placed only after the move finishes, and their widths are read to
					// offset them. Each is positioned by the index it was recorded under, so the
					// used_dates and used_labels order must match the position arrays.
					timeline1.setOnFinished(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent e) {
							Integer positionId = 0;

							for (Integer d : used_dates) {
								Label dateLabel = m_DateLabels.get(d);
								if (dateLabel != null) {
									dateLabel.setVisible(true);
									double oyoffDateLabels = ydposses[positionId];
									dateLabel.setTranslateX(
											xdposses[positionId] + dateLabel.getWidth() / 2 + 7);
									dateLabel.setTranslateY(oyoffDateLabels - yoff - m_ThumbnailSize / 2.0);
								}
								positionId++;
							}

							positionId = 0;
							for (Integer labelId : used_labels) {
								Label typeLabel = sort_type_labels[labelId];
								if (typeLabel != null) {
									typeLabel.setVisible(true);
									double oyoffTypeLabels = ylposses[positionId];
									typeLabel.setTranslateX(
											xlposses[positionId] + typeLabel.getWidth() / 2 + 7);
									typeLabel.setTranslateY(oyoffTypeLabels - yoff - m_ThumbnailSize / 2.0);
									// Separators pair with type labels by position index, and only
									// while separators remain.
									if (positionId < sort_type_separators.length) {
										sort_type_separators[positionId].setVisible(true);
										sort_type_separators[positionId].setTranslateY(oyoffTypeLabels - yoff
												- m_ThumbnailSize / 2.0 - 16);
									}
								}
								positionId++;
							}
						}
					});
					timeline1.play();
				});

				scroll.getParent().layout();
			} else {
				m_CarouselStackHBox.setMinHeight(-1);
				m_CarouselStackHBox.setPrefHeight(-1);
				m_CarouselStackHBox.setMaxHeight(-1);

				// Fixed horizontal offsets for the first six steps away from the centre; farther
				// images reuse the last slot.
				double[] offsets_minus = new double[] { -115d, -179d, -243d, -307d, -371d, -435d };
				double[] offsets_plus = new double[] { 115d, 179d, 243d, 307d, 371d, 435d };

				// Sizes follow the stack height, with 160 pixels giving scale 1; e.g. height 320
				// gives 2.
				double height_scale = m_CarouselStackLayout.getHeight() / 160;

				// Walks from the farthest offset inward, and each call brings its box to the
				// front, so nearer images end up drawn above farther ones and the centre image on
				// top.
				for (int offset = image_count; offset > 0; offset--) {
					TreeItem<IImage> ti1 = null;
					if (half_pos - offset >= 0) {
						ti1 = tarri[half_pos - offset];
					}

					TreeItem<IImage> ti2 = null;
					if (half_pos + offset < image_count) {
						ti2 = tarri[half_pos + offset];
					}

					// fade out images farther away from the middle
					double alpha = 1.0 - (offset * 0.2);
					if (alpha < 0)
						alpha = 0;

					// shrink images with their distance from the center
					double scale = (1.0 - offset * 0.1) * height_scale;
					// Very distant offsets would give zero or negative scale, so they are kept at
					// a tiny positive size.
					if (scale <= 0)
						scale = 0.01;

					int o = offset - 1;
					if (o > 5)
						o = 5;

					if (ti1 != null) {
						double pos1 = offsets_minus[o] * height_scale;
						setSizeAndAnimationKeys(ti1, vals, scale, pos1, 0.0, alpha);
					}

					if (ti2 != null) {
						double pos2 = offsets_plus[o] * height_scale;
						setSizeAndAnimationKeys(ti2, vals, scale, pos2, 0.0, alpha);
					}
				}
				setSizeAndAnimationKeys(tarri[half_pos], vals, height_scale, 0.0, 0.0, 1.0);

				if (set_table_pos) {
					table.getSelectionModel().select(half_pos);

					// Treats table rows as about 40 pixels tall; if the selection lies beyond the
					// first screenful, it scrolls so the selection lands near the bottom.
					int approximateVisibleItemCount = (int) (table.getHeight() / 40.0);
					if (table.getSelectionModel().getSelectedIndex() > approximateVisibleItemCount)
						table.scrollTo(half_pos - approximateVisibleItemCount);
					else
						table.scrollTo(0);
				}

				EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						Platform.runLater(() -> {
							animation_running = false;
						});
					}
				};

				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame(Duration.millis(250), "Carousel", eh, vals);
				timeline.getKeyFrames().add(key);

				animation_running = true;
				timeline.play();
			}
		}
	}

	/**
	 * In carousel mode it keeps the box at a fixed 150 by 140 and animates the scale, forcing ypos
	 * to -10 times the scale. In grid mode it resizes the box directly, adding 24 for the caption
	 * and 10 for the margin, and animates the scale back to 1. The key values are appended to vals
	 * for the caller's timeline.
	 */
	private void setSizeAndAnimationKeys(final TreeItem<IImage> ti, LinkedList<KeyValue> vals, double scale, double xpos,
			double ypos, double alpha) {
		final VBox image = m_ImageBoxes.get(ti);
		final ImageView shadow = m_ImageViews.get(ti);
		if (shadow == null || image == null) {
			return;
		}

		Label datetime = m_ImageLabels.get(ti);

		if (sort_carousel.isSelected()) {
			shadow.setFitWidth(140d);
			shadow.setFitHeight(140d);
			image.setPrefHeight(140);
			image.setPrefWidth(150);
			image.setMaxHeight(140);
			image.setMaxWidth(150);
			image.setMinHeight(140);
			image.setMinWidth(150);
			ypos = -10 * scale;
			datetime.setVisible(false);
		} else {
			shadow.setFitWidth(140 * scale);
			shadow.setFitHeight(140 * scale);
			image.setPrefHeight(140 * scale + 24);
			image.setPrefWidth(140 * scale + 10);
			image.setMaxHeight(140 * scale + 24);
			image.setMaxWidth(140 * scale + 10);
			image.setMinHeight(140 * scale + 24);
			image.setMinWidth(140 * scale + 10);

			scale = 1;
			datetime.setVisible(true);
		}

		KeyValue kv1 = new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN);
		vals.add(kv1);
		KeyValue kv2 = new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN);
		vals.add(kv2);
		KeyValue kv3 = new KeyValue(image.translateXProperty(), xpos, Interpolator.EASE_IN);
		vals.add(kv3);
		KeyValue kv4 = new KeyValue(image.translateYProperty(), ypos, Interpolator.EASE_IN);
		vals.add(kv4);
		KeyValue kv5 = new KeyValue(image.opacityProperty(), alpha, Interpolator.EASE_IN);
		vals.add(kv5);

		// Z-order follows call order, which the carousel loop uses to stack nearer images on top.
		image.toFront();
	}

	@Override
	public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
		RxLogWriter.LOG.debug("FilesPanelFx:navigatorSelectionChanged:" + imageSelection);

		m_tooth_range_images = imageSelection;

		updateImageList();
	}

	@Override
	public void imagesLoaded(ImgContext imgContext) {
		RxLogWriter.LOG.debug("FilesPanelFx:imagesLoaded:" + imgContext.getImageCount());

		updateImageList();
	}

	/**
	 * Carousel mode moves carousel_date_hbox into a vertical split pane above padding_box, hides
	 * the dividers and defers image setup until the new layout exists. Other modes put the box
	 * back directly in the card, with vertical scrolling enabled.
	 */
	private void onViewModeChange(VBox padding_box, HBox carousel_date_hbox, FxTools.ShadowCard m_BrowserLayout) {
		if (sort_carousel.isSelected()) {
			m_BrowserLayout.m_Card.getChildren().remove(carousel_date_hbox);
			scroll.setFitToHeight(true);
			scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			sp = new SplitPane(carousel_date_hbox, padding_box);
			sp.setOrientation(Orientation.VERTICAL);
			sp.setStyle("-fx-box-border:transparent;");
			for (Node node : sp.lookupAll(".split-pane-divider")) {
				node.setVisible(false);
			}
			if (tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
				// The top area gets slightly more room when the tooth filter row is shown.
				sp.setDividerPosition(0, 0.35);
			} else {
				sp.setDividerPosition(0, 0.3);
			}
			VBox.setVgrow(sp, Priority.ALWAYS);
			m_BrowserLayout.m_Card.getChildren().add(sp);

			m_CarouselStackHBox.setPrefHeight(200);
			m_CarouselStackHBox.setMinSize(0, 0);

			Platform.runLater(() -> {
				setCarouselImages();
				setCarouselPositions(true);
			});
		} else {
			// The box is already in place when switching between the grid modes, so only the
			// positions need recomputing.
			if (m_BrowserLayout.m_Card.getChildren().contains(carousel_date_hbox)) {
				setCarouselPositions(false);
				return;
			}

			m_BrowserLayout.m_Card.getChildren().remove(sp);
			m_BrowserLayout.m_Card.getChildren().add(carousel_date_hbox);

			VBox.setVgrow(carousel_date_hbox, Priority.ALWAYS);
			HBox.setHgrow(carousel_date_hbox, Priority.ALWAYS);
			scroll.setFitToHeight(false);
			scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

			Platform.runLater(() -> setCarouselPositions(false));
		}
	}

	/**
	 * foffset is the thumbnail's row index, used as the new carousel centre.
	 */
	private void handleThumbnailClick(Node cur, CDecodedImage cdi, int foffset, MouseEvent me) {
		// Ignores clicks on fully faded carousel images, which would otherwise grab clicks meant
		// for visible ones.
		if (cur.getOpacity() < 0.01) {
			return;
		}

		if (me.isPopupTrigger()
				|| (me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {
			boolean found = false;
			int count = table.getExpandedItemCount();
			// Selects the matching table row by object identity so the context menu acts on the
			// clicked image; no menu shows if the image is not among the expanded rows.
			for (int i = 0; i < count; i++) {
				if (table.getTreeItem(i).getValue().getCDImage() == cdi) {
					table.getSelectionModel().select(i);
					found = true;
					break;
				}
			}
			if (found) {
				ContextMenu rowMenu = createContextMenu();
				rowMenu.show(cur, me.getScreenX(), me.getScreenY());
			}

		} else {
			// A single click on a side image recentres the carousel; a double click opens the
			// image in any mode.
			if (me.getClickCount() == 1 && sort_carousel.isSelected() && carousel_pos != foffset) {
				carousel_pos = foffset;
				setCarouselPositions(true);
			}

			if (me.getClickCount() >= 2) {
				openImage(cdi, "FilesPanel_previewImage");
			}
		}
	}

	/**
	 * Returns a grid thumbnail to scale 1 over 50 ms; carousel scales belong to
	 * setCarouselPositions and are left alone.
	 */
	private void resetThumbnailScale(VBox image, MouseEvent me) {
		if (sort_carousel.isSelected())
			return;

		double scale = 1;
		Timeline timeline = new Timeline();
		KeyFrame key = new KeyFrame(Duration.millis(50),
				new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
				new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
		timeline.getKeyFrames().add(key);
		timeline.play();
	}

	private void animateThumbnailScale(VBox image, MouseEvent me) {

		// Hover zoom is skipped while the carousel layout is active, so it does not fight the
		// carousel's own positioning.
		if (sort_carousel.isSelected()) {
			return;
		}

		// A 50 ms ease-in timeline grows the thumbnail to 105% on both axes at once.
		double scale = 1.05;

		Timeline timeline = new Timeline();
		KeyFrame key = new KeyFrame(Duration.millis(50), new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
				new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));

		timeline.getKeyFrames().add(key);

		timeline.play();
	}

	private void onTableDoubleClick(MouseEvent me) {
		// Right-click popup triggers and single clicks are ignored; only a second or later click
		// opens the selected image, tagged with the table as its source.
		if (me.isPopupTrigger()) {
			return;
		}
		if (me.getClickCount() < 2) {
			return;
		}
		TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
		if (sel != null) {
			CDecodedImage cdi = sel.getValue().m_CDImage;
			openImage(cdi, "FilesPanel_table");
		}
	}

	private void onTableSort(SortEvent e) {
		TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
		// Deferred so the sort has finished and getRow returns the selected item's new index; if
		// nothing is selected getRow yields -1 and nothing changes.
		Platform.runLater(() -> {
			int row = table.getRow(sel);
			if (row >= 0) {
				carousel_pos = row;
				setCarouselImages();
				setCarouselPositions(false);
				table.getSelectionModel().select(sel);
				// Scrolling is deferred one more pulse so it runs after the reselection and
				// carousel relayout, and any exception from it is swallowed.
				Platform.runLater(() -> {
					try {
						table.scrollTo(row);
					} catch (Exception ex) {
					}
				});
			}
		});
	}

	private void onCarouselScroll(ScrollEvent se) {
		// Only vertical scroll events in carousel mode move the carousel.
		if (sort_carousel.isSelected() && (se.getEventType() == ScrollEvent.SCROLL)) {
			int lastpos = carousel_pos;
			double dy = se.getDeltaY();
			// Deltas under 10 pixels are ignored so that small trackpad jitter does not step the
			// carousel.
			if (Math.abs(dy) < 10) {
				return;
			}
			// Scrolling up steps back and scrolling down steps forward, clamped at both ends; with
			// carousel_pos_max 5 and position 4, scrolling down gives 5, which is reset to 4, so
			// lastpos equals the position and no relayout happens.
			if (dy > 0) {
				carousel_pos--;
				if (carousel_pos < 0) {
					carousel_pos = 0;
				}
			} else {
				carousel_pos++;
				if (carousel_pos >= carousel_pos_max) {
					carousel_pos = carousel_pos_max - 1;
				}
			}
			if (lastpos != carousel_pos) {
				// If an animation is still playing, a background thread checks animation_running
				// every 150 ms and then posts the relayout back to the FX thread, so the FX thread
				// itself is never blocked.
				if (animation_running) {
					Runnable waiter = () -> {
						while (animation_running) {
							// Wait until the running animation has finished
							try {
								Thread.sleep(150);
							} catch (InterruptedException e1) {
							}
						}
						Platform.runLater(() -> {
							setCarouselPositions(true);
						});
					};
					Thread waiterThread = new Thread(waiter);
					waiterThread.start();
				} else {
					setCarouselPositions(true);
				}
			}
		}

	}

	private void onSelectAllDatesToggled(ActionEvent e) {
		// The master checkbox's new state is pushed to every checkbox found inside each HBox row
		// of date_filter_box.
		boolean allSelected = ((CheckBox) e.getTarget()).isSelected();

		for (Node nod : date_filter_box.getChildren()) {

			HBox nodBox = (HBox) nod;

			for (Node hboxChild : nodBox.getChildren()) {

				if (hboxChild instanceof CheckBox) {

					CheckBox hboxCheckBox = (CheckBox) hboxChild;
					hboxCheckBox.setSelected(allSelected);
					// fire() runs each box's own action handler, so denied_dates is updated the
					// same way as by a manual click.
					hboxCheckBox.fire();
				}
			}
		}

	}

	private void onDateGroupToggled(CheckBox dateCheckBox, LinkedList sorted_dates, ActionEvent e) {
		// Checking a group removes all of its dates from the denied list, and unchecking adds any
		// that are missing; d is an Integer, so remove(Object) is chosen rather than remove(int
		// index).
		if (dateCheckBox.isSelected()) {
			for (Integer d : (LinkedList<Integer>) sorted_dates) {
				if (denied_dates.contains(d)) {
					denied_dates.remove(d);
				}
			}
		} else {
			for (Integer d : (LinkedList<Integer>) sorted_dates) {
				if (!denied_dates.contains(d)) {
					denied_dates.add(d);
				}
			}
		}
		updateImageList();

	}

	private void onDateToggled(Integer date, ActionEvent e) {
		// Flips one date's membership in the denied list; because date is an Integer, remove drops
		// that value and not the element at that index.
		if (!denied_dates.contains(date)) {
			denied_dates.add(date);
		} else {
			denied_dates.remove(date);
		}
		updateImageList();
	}

	private void onAttachmentsImport(ActionEvent e) {
		twoDeeAction(m_App, ResBase.L_ATTACHMENTS, false);
	}

	private void onDicomDirImport(ActionEvent e) {
		FilesPanelFx.twoDeeAction(m_App, ResImg.L_TB_H_DICOMDIR_IMPORT, true);
	}

	private void onCadCamImport(ActionEvent e) {
		cadCamImportAction(m_App, ResBase.L_CAD_CAM_IMPORT);
	}

	private void on3DImport(ActionEvent e) {
		executeRxCommands(RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.IMPORT);
	}

	private void onSmileDesignImport(ActionEvent e) {
		smileDesignImport(m_App);
	}

	private void onImageImport(ActionEvent e) {
		twoDeeAction(m_App, ResImg.L_TB_H_IMPORT_IMAGE, true);
	}

	private void onToolBarHeightChanged(FxTools.ShadowCard card, ObservableValue observable, Number oldValue, Number newValue) {
		// Deferred so the toolbar's height has been laid out; the card and its shadow get both
		// preferred and maximum height equal to the toolbar's current height, not the reported new
		// value.
		Platform.runLater(() -> {
			card.m_Card.setPrefHeight(((HBox) m_ToolBar).getHeight());
			card.m_Card.setMaxHeight(((HBox) m_ToolBar).getHeight());
			card.m_CardShadow.setPrefHeight(((HBox) m_ToolBar).getHeight());
			card.m_CardShadow.setMaxHeight(((HBox) m_ToolBar).getHeight());
		});
	}

	private void onCadCamCapture(ButtonIngredients bi, MouseEvent e) {
		cadcamCapture(m_App, bi.getTextTitle());
	}

	private void onButtonCommands(ButtonIngredients bi, MouseEvent e) {
		executeRxCommands(bi.getCommands());
	}

	private void onToolButtonAction(Button button, MouseEvent e) {
		twoDeeAction(m_App, button.getUserData(), true);
	}

	private void onExportClick(MouseEvent e) {
		onExport();
	}

	private void onImportClick(MouseEvent e) {
		onImport();
	}

	private void onFilterFadeFinished(double targetOpacity, ActionEvent e) {
		// The secondary filter buttons are only removed once a fade-out reaches opacity 0; a
		// fade-in to any other value leaves them in place.
		if (targetOpacity == 0) {
			filter_buttons.getChildren().remove(filter_buttons_2);
		}
	}

	private void onMoveImage(ActionEvent e) {
		// Does nothing without a selection, so getSelectedItem below is never null.
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		IImagingServices xray = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		CDecodedImage cdi = iimage.m_CDImage;
		ArrayList<CDecodedImage> ilist;
		// A stacked image is moved as its whole stack; otherwise a one-element list is built, so
		// moveImage always gets a list.
		if (cdi.getStackedImages() != null) {
			ilist = cdi.getStackedImages();
		} else {
			ilist = new ArrayList<CDecodedImage>();
			ilist.add(cdi);
		}
		// The move runs on the Swing thread; the list was built on the FX thread beforehand.
		SwingUtilities.invokeLater(() -> {
			xray.moveImage(null, ilist);
		});
	}

	private void onAssignPhoto(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		CUser user = m_App.getCurrentUser();
		CPatient patient = m_App.getCurrentPatient();
		IImagingProxy imagingProxy = m_App.getImagingProxy();
		IImagingServices xray = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		ImgContext context = xray.getImageContext();
		CDecodedImage cd = iimage.m_CDImage;
		// After the photo is assigned, the current patient is updated through the patient module.
		ImageTools.assignPhoto(cd, imagingProxy, context, user);
		IPatientModule patMod = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
		patMod.updatePatient(patient);
	}

	private void onEditComment(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		// The comment starts from string attribute 2 of the image, but when the image type equals
		// 9999 it is taken from the linked study's comment instead.
		String existing = iimage.getCDImage().getCImage().getStringAttrib(2);
		if (iimage.getCDImage().getCImage().getImageType() == 9999) {
			existing = iimage.getCDImage().getThumbnailLinkedStudy().getStudy().getStudyComment();
		}
		TextInputDialog edit = new TextInputDialog(existing);
		edit.setTitle("Romexis");
		edit.setHeaderText(ResImg.L_SET_COMMENT);
		edit.setContentText(ResImg.L_COMMENTS);
		// The dialog is owned by the panel's window, and showAndWait blocks until it is closed;
		// cancelling leaves result empty and changes nothing.
		edit.initOwner(module_content.getScene().getWindow());

		edit.setGraphic(null); // remove the dialog 'question' image

		Optional<String> result = edit.showAndWait();

		result.ifPresent((String comment) -> {
			String t = updateImageComment(iimage.getCDImage(), comment);
			// A null result from updateImageComment leaves the row unchanged; otherwise the row's
			// comment is set and a valueChangedEvent is fired on the selected TreeItem so the
			// table re-reads the cell values.
			if (t != null) {
				iimage.setComment(t);
				TreeItem.TreeModificationEvent<IImage> event = new TreeItem.TreeModificationEvent(TreeItem.valueChangedEvent(), table.getSelectionModel().getSelectedItem());
				Event.fireEvent(table.getSelectionModel().getSelectedItem(), event);
			}
		});
	}

	private void on3DOpen(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		// Opening runs on the Swing thread with a params array of the image and the module name,
		// and the open is then reported to usage tracking with the image type and the context-menu
		// source.
		SwingUtilities.invokeLater(() -> {
			CDecodedImage cdi = iimage.m_CDImage;
			Object params[] = { cdi, "3D" };
			m_App.openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(), "Files_right_click_menu");
		});
	}

	private void onSmileDesignOpen(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		SwingUtilities.invokeLater(() -> {
			CDecodedImage cdi = iimage.m_CDImage;
			Object params[] = { cdi, "SmileDesign" };
			m_App.openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(), "Files_right_click_menu");
		});
	}

	private void onInactivate(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		inactivate(iimage.m_CDImage);
	}

	private void onOpenImage(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		TreeItem<IImage> titem = table.getSelectionModel().getSelectedItem();
		IImage iimage = titem.getValue();
		CDecodedImage cdi = iimage.m_CDImage;
		SwingUtilities.invokeLater(() -> {
			openImage(cdi, "Files_right_click_menu");
		});
	}

	private static void removeToothFilterHbox(VBox tooth_filter_carousel_vbox, HBox tooth_filter_hbox, ActionEvent event) {
		tooth_filter_carousel_vbox.getChildren().remove(tooth_filter_hbox);
	}

	/**
	 * Moves the first divider down by the tooth range panel's height as a fraction of the split
	 * pane; for example, start 0.3 with a 60 px panel in a 600 px pane gives 0.4.
	 */
	private void adjustDividerPosition(double startPos, ActionEvent event) {

		((SplitPane.Divider) sp.getDividers().get(0)).positionProperty().set(startPos + m_ToothRangePanel.getHeight() / sp.getHeight());

	}

	private void onToothFilterAction(ActionEvent e) {
		onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
	}

	private void onDateFilterAction(ActionEvent e) {
		// Showing or hiding the calendar changes the carousel's width, so carousel positions are
		// recalculated on the next pulse.
		if (date_filter.isSelected()) {
			carousel_date_hbox.getChildren().add(calendarPanel);
		} else {
			carousel_date_hbox.getChildren().remove(calendarPanel);
		}
		Platform.runLater(() -> {
			setCarouselPositions(true);
		});
	}

	/**
	 * Cell value factories wrap one IImage getter each in a new property, so a cell only shows a
	 * changed value when the table re-reads it.
	 */
	private static ObservableValue infoCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getInfo());
	}

	private static ObservableValue diagCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getDiag());
	}

	private static ObservableValue evalCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getEval());
	}

	private static ObservableValue toothSitesCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getToothSites());
	}

	private static ObservableValue commentCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getComment());
	}

	private static ObservableValue updDateCellValue(TreeTableColumn.CellDataFeatures param) {
		return new SimpleObjectProperty(((IImage) param.getValue().getValue()).getUpdDate());
	}

	private static ObservableValue expDateCellValue(TreeTableColumn.CellDataFeatures param) {
		return new SimpleObjectProperty(((IImage) param.getValue().getValue()).getExpDate());
	}

	private static ObservableValue imageCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getImage());
	}

	private TreeTableRow createTableRow(TreeTableView tableView) {

		TreeTableRow<IImage> row = new TreeTableRow<IImage>();
		ContextMenu rowMenu = createContextMenu();

		// only display context menu for non-null items:
		row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));

		// disable double click to expand rows,
		// it's just used for opening an image in this implementation
		row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			consumeDoubleClick((MouseEvent) event);
		});

		return row;
	}

	private static void consumeDoubleClick(MouseEvent e) {
		// Even click counts of the primary button (2, 4, …) are consumed, while a triple click
		// passes through.
		if (e.getClickCount() % 2 == 0 && e.getButton().equals(MouseButton.PRIMARY)) {
			e.consume();
		}
	}

	private void onResetFilters(ActionEvent e) {
		// Filters are reset first, and the list is then filtered again so the view matches the
		// cleared state.
		resetFilters();
		filterImageList();

	}
	

	/**
	 * Show the settings menu
	 */
	private void showSettingsPopup(ToggleButton settings, ActionEvent ae) 
	{
		// Converts the button's local top-left corner to screen coordinates so the popup can open
		// over the button.
		Bounds local = settings.getBoundsInLocal();
		Point2D loca = settings.localToScreen(local.getMinX(), local.getMinY());

		settings_popup = new Popup();
		settings_popup.setAutoHide(true);
		

		settings_popup.setX(loca.getX());
		settings_popup.setY(loca.getY());

		ImageView imageView_wrench = FxTools.createImageView("i_browser_settings_primary.png");
		
		ComboBox <String> sortOps = new ComboBox();
		List <String> list = new ArrayList<>();
		list.add(ResBase.L_SORT_BY_TIME_DESCENDING);
		list.add(ResBase.L_SORT_BY_TIME_ASCENDING);
		ObservableList <String> items = FXCollections.observableList(list); 
		sortOps.setItems(items);
		// Index 0 of the combo box means descending and index 1 means ascending, so an ascending
		// column preselects 1.
		int index = expDateCol.getSortType() == SortType.ASCENDING ? 1 : 0;
		sortOps.getSelectionModel().select(index);
		
		sortOps.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");
		Button buttonSearch = FxTools.createImageButton("i_calendar_primary.png", "i_calendar_selected.png");
		buttonSearch.setStyle("-fx-padding:6 6 0 0;");
		HBox patient_search_box = new HBox(0,sortOps, buttonSearch);
		patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
		sortOps.setPrefWidth(220);
		// Choosing index 1 sets sort_ascending and turns the column to ASCENDING; any other index
		// gives DESCENDING. The layout is refreshed first unless carousel mode is active.
		sortOps.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) e -> {
			if(sortOps.getSelectionModel().getSelectedIndex() == 0)
				sort_ascending = false;
			else
				sort_ascending = true;
			if(!sort_carousel.isSelected())
				setCarouselPositions(false);
			expDateCol.setSortType(sort_ascending?SortType.ASCENDING:SortType.DESCENDING);
		});
			
			
		ImageView imageView_smaller = FxTools.createImageView("i_thumpnail-small.png");
		ImageView imageView_bigger = FxTools.createImageView("i_thumpnail-big.png");
		Slider thumb_size = new Slider();
		thumb_size.setMin(m_ThumbnailSizeMin);
		thumb_size.setMax(m_ThumbnailSizeMax);
		thumb_size.setValue(m_ThumbnailSize);
		thumb_size.valueProperty().addListener((InvalidationListener) e -> {
			// The cast truncates the slider value, for example 187.6 becomes a thumbnail size of
			// 187.
			m_ThumbnailSize = (int) thumb_size.getValue();
			setCarouselPositions(false, true);
		});

		HBox.setHgrow(thumb_size, Priority.ALWAYS);

		HBox thumb_size_box = new HBox(8, imageView_smaller, thumb_size, imageView_bigger);
		

		m_SortByDate = FxTools.createImageRadioButton("i_sort_by-date_primary.png", "i_sort_by-date_selected.png");
		m_JustifiedView = FxTools.createImageRadioButton("i_sort_justify_primary.png", "i_sort_justify_selected.png");
		m_SortByDate.getStyleClass().clear();
		m_JustifiedView.getStyleClass().clear();
		m_SortByDate.getStyleClass().add("toggle-button-left-pill");
		m_JustifiedView.getStyleClass().add("toggle-button-right-pill");
		m_SortByDate.setOnAction(event -> onSortByDateAction((ActionEvent) event));
		m_JustifiedView.setOnAction(event -> onJustifiedViewAction((ActionEvent) event));
		
		ToggleGroup g2 = new ToggleGroup();
		m_SortByDate.setToggleGroup(g2);
		m_JustifiedView.setToggleGroup(g2);
		
		// The thumbnail size cannot be changed in carousel mode.
		if(sort_carousel.isSelected())
		{
				thumb_size.setDisable(true);
		}
		// In carousel or category mode the grouping toggles are disabled but still show the
		// current sort_unjustified state.
		if(sort_carousel.isSelected() || sort_category.isSelected())
		{
			m_SortByDate.setDisable(true);
			m_JustifiedView.setDisable(true);
			if(sort_unjustified)
				m_SortByDate.setSelected(true);
			else
				m_JustifiedView.setSelected(true);
		}
		// In tiles mode the toggles follow m_ThumbnailGrouping, and sort_unjustified is brought
		// back in line with it: 0 selects sort by date, anything else selects justified view.
		if(sort_tiles.isSelected())
		{
			if(m_ThumbnailGrouping == 0)
			{
					m_SortByDate.setSelected(true);
					sort_unjustified = true;
			}
			else
			{
				m_JustifiedView.setSelected(true);
				sort_unjustified = false;
			}
		}
		
		// Applies the state synced above before the popup is shown.
		setCarouselPositions(false);
		
		Button saveSettingsButton = new Button();
		saveSettingsButton.setText(AdmText.B_FILE_MODULE_SAVE_SETTINGS);		
		saveSettingsButton.setPrefSize(128, 32);
		saveSettingsButton.setOnAction(event -> onSaveSettings(sortOps,(ActionEvent) event));
			
		HBox sort_box = new HBox(0, m_SortByDate, m_JustifiedView);
		
		HBox buttonsWithMargin = new HBox(15, sort_box, saveSettingsButton);
		
		VBox side_content = new VBox(16, patient_search_box, thumb_size_box, buttonsWithMargin);
		
		HBox content = new HBox(8, imageView_wrench, side_content);
		content.setPrefSize(304, 152);
		settings_popup.getContent().add(content);
		content.setStyle("-fx-padding:7 7 8 12;-fx-background-color:white;"
				+ "-fx-background-radius:4;-fx-border-color:dark-54;-fx-border-radius:4;"
				+ "-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);"); 
		
		// These coordinates override the earlier setX and setY calls, placing the popup 6 pixels
		// left of and 7 pixels above the button's corner.
		settings_popup.show(settings, loca.getX()-6, loca.getY()-7);
		
		imageView_wrench.setOnMouseClicked(event -> onWrenchClicked((MouseEvent) event));
		// Deselects the settings toggle when the popup hides for any reason, including auto-hide,
		// so the toggle always matches the popup's visibility.
		settings_popup.setOnHidden((WindowEvent event) -> onSettingsHidden(settings, (WindowEvent) event));
		sortOps.requestFocus();
	}
	
	/**
	 * Static because it only touches the toggle that it is passed.
	 */
	private static void onSettingsHidden(ToggleButton settings, WindowEvent e) 
	{
		settings.setSelected(false);
	}

	private void onWrenchClicked(MouseEvent me) 
	{
		settings_popup.hide();
	}

	/**
	 * Saves nothing when no user is logged in. The values follow the key order. View mode is 0 for
	 * carousel, 1 for category and 2 for tiles. Grouping is 0 when sort by date is selected,
	 * otherwise 1. The two filters are 1 when selected. Sort order is 0 only for combo index 0,
	 * which is descending.
	 */
	private void onSaveSettings(ComboBox sortOps,ActionEvent e) 
	{
		if ( m_App.getCurrentUser() != null ) 
		{
			// user setting keys: thumbnail size, view mode, grouping, tooth filter, date filter, sort order
			int[] settingKeys = {	2800, 
					2801,
					2802,
					2803,
					2804,
					2805 }; 

			Object[] settingValues = {	(Integer)(m_ThumbnailSize),
					(Integer)(sort_carousel.isSelected() ? 0 : sort_category.isSelected() ? 1 : 2),
					(Integer)(m_SortByDate.isSelected() ? 0 : 1),
					(Integer)(tooth_filter.isSelected() ? 1 : 0),
					(Integer)(date_filter.isSelected() ? 1 : 0),
					(Integer)(sortOps.getSelectionModel().getSelectedIndex()==0 ? 0 : 1)
			}; 


			// Settings are stored against personId together with the application's base proxy.
			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings( settingKeys, settingValues, personId, m_App.getBaseProxy());
		}
	}

	/**
	 * Because the toggle group allows deselection, clearing this button only sets sort_unjustified
	 * back to true and leaves m_ThumbnailGrouping unchanged.
	 */
	private void onJustifiedViewAction(ActionEvent e)
	{
		if(m_JustifiedView.isSelected())
		{
			sort_unjustified = false;
			m_ThumbnailGrouping = 1;
		}
		else
			sort_unjustified = true;
		setCarouselPositions(false);
	}
	
	/**
	 * Mirror of onJustifiedViewAction. Selecting this button sets grouping 0, and deselecting it
	 * only clears sort_unjustified.
	 */
	private void onSortByDateAction(ActionEvent e)
	{
		if(m_SortByDate.isSelected())
		{
			sort_unjustified = true;
			m_ThumbnailGrouping = 0;
		}
		else
			sort_unjustified = false;
		setCarouselPositions(false);
	}

	/**
	 * Passes the mouse event to the handler only when the box's "Romexis.VBox.Maximized" property
	 * is false.
	 */
	private static void forwardMouseIfNotMaximized2( VBox box, EventHandler handler,
			MouseEvent e )
	{
		Boolean maxed = (Boolean)box.getProperties().get("Romexis.VBox.Maximized");
		if ( !maxed ) {
			handler.handle(e);
		}
	}

	private static void forwardMouseIfNotMaximized( VBox box, EventHandler handler,
			MouseEvent e )
	{
		Boolean maxed = (Boolean)box.getProperties().get("Romexis.VBox.Maximized");
		if ( !maxed ) {
			handler.handle(e);
		}
	}

	/**
	 * Does nothing when no patient is set. A null comment attribute clears the text area, and a
	 * null or zero free-access value unchecks the box.
	 */
	private void refreshPatientInfo(ActionEvent e) 
	{
	
	
	if ( m_CPatient != null ) 
		{
			// attribute 31: patient comments
			String com = m_CPatient.getAttribString(31);
			if ( com != null )
				comments.setText(com);
			else
				comments.setText("");	
			
		// attribute 32: free access flag
		Integer fa = m_CPatient.getAttribInteger(32);
		freeAccess.setSelected(fa!=null && fa != 0);
		}
	}

	private void showPersonInfo(ActionEvent ae) 
	{
		// Prevents a second person popup from opening while one is already showing.
		if ( m_PersonInfoPopup != null && m_PersonInfoPopup.isShowing() ) 
			return;

		m_PersonInfoPopup = new Popup();

		PersonInfoFx info = new PersonInfoFx( m_PersonInfoPopup, m_App, m_CPatient );

		m_PersonInfoPopup.getContent().add( info );
		m_PersonInfoPopup.setWidth( 960 );
		m_PersonInfoPopup.setHeight( 800 );

		// The popup opens 300 pixels right of and 100 pixels below the top-left corner of
		// module_content on screen.
		Bounds bounds = module_content.getBoundsInLocal();
		Bounds screenBounds = module_content.localToScreen(bounds);

		m_PersonInfoPopup.show( module_content, screenBounds.getMinX() + 300, screenBounds.getMinY() + 100 );
		m_PersonInfoPopup.onHiddenProperty().addListener( (InvalidationListener) e -> updatePatientImage( m_CPatient ) );
	}


	/*
	 * Entry points of the event handlers and cell value factories set in createPanel,
	 * createContextMenu, createFxToolBar, onImport, updateImageList and the carousel code; each
	 * hands over to the named handler above.
	 */
	private void _lambda$createPanel$1(ActionEvent ae) {
		showPersonInfo(ae);
	}

	private void _lambda$createPanel$2(ActionEvent ae) {
		refreshPatientInfo(ae);
	}

	private void _lambda$createPanel$3(VBox box, EventHandler<MouseEvent> handler, MouseEvent me) {
		forwardMouseIfNotMaximized(box, handler, me);
	}

	private void _lambda$createPanel$4(VBox box, EventHandler<MouseEvent> handler, MouseEvent me) {
		forwardMouseIfNotMaximized2(box, handler, me);
	}

	private void _lambda$createPanel$12(ToggleButton settings, ActionEvent ae) {
		showSettingsPopup(settings, ae);
	}

	private void _lambda$createPanel$13(ActionEvent ae) {
		onResetFilters(ae);
	}

	private void _lambda$createPanel$31(ActionEvent ae) {
		onDateFilterAction(ae);
	}

	private void _lambda$createPanel$32(ActionEvent ae) {
		onToothFilterAction(ae);
	}

	private void _lambda$onToothFilterStateChange$35(double startPos, ActionEvent ae) {
		adjustDividerPosition(startPos, ae);
	}

	private void _lambda$onToothFilterStateChange$36(VBox vbox, HBox hbox, ActionEvent ae) {
		removeToothFilterHbox(vbox, hbox, ae);
	}

	private void _lambda$createContextMenu$38(ActionEvent ae) {
		onOpenImage(ae);
	}

	private void _lambda$createContextMenu$39(ActionEvent ae) {
		onInactivate(ae);
	}

	private void _lambda$createContextMenu$41(ActionEvent ae) {
		onSmileDesignOpen(ae);
	}

	private void _lambda$createContextMenu$43(ActionEvent ae) {
		on3DOpen(ae);
	}

	private void _lambda$createContextMenu$45(ActionEvent ae) {
		onEditComment(ae);
	}

	private void _lambda$createContextMenu$46(ActionEvent ae) {
		onAssignPhoto(ae);
	}

	private void _lambda$createContextMenu$48(ActionEvent ae) {
		onMoveImage(ae);
	}

	private void _lambda$filterImageList$50(double targetOpacity, ActionEvent ae) {
		onFilterFadeFinished(targetOpacity, ae);
	}

	private void _lambda$createFxToolBar$51(MouseEvent me) {
		onImportClick(me);
	}

	private void _lambda$createFxToolBar$52(MouseEvent me) {
		onExportClick(me);
	}

	private void _lambda$createFxToolBar$53(Button button, MouseEvent me) {
		onToolButtonAction(button, me);
	}

	private void _lambda$createFxToolBar$54(ButtonIngredients bi, MouseEvent me) {
		onButtonCommands(bi, me);
	}

	private void _lambda$createFxToolBar$55(ButtonIngredients bi, MouseEvent me) {
		onCadCamCapture(bi, me);
	}

	private void _lambda$createFxToolBar$57(FxTools.ShadowCard card, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		onToolBarHeightChanged(card, observable, oldValue, newValue);
	}

	private void _lambda$onImport$64(ActionEvent ae) {
		onImageImport(ae);
	}

	private void _lambda$onImport$65(ActionEvent ae) {
		onSmileDesignImport(ae);
	}

	private void _lambda$onImport$66(ActionEvent ae) {
		on3DImport(ae);
	}

	private void _lambda$onImport$67(ActionEvent ae) {
		onCadCamImport(ae);
	}

	private void _lambda$onImport$68(ActionEvent ae) {
		onDicomDirImport(ae);
	}

	private void _lambda$onImport$69(ActionEvent ae) {
		onAttachmentsImport(ae);
	}

	private void _lambda$updateImageList$77(Integer date, ActionEvent ae) {
		onDateToggled(date, ae);
	}

	private void _lambda$updateImageList$78(CheckBox box, LinkedList<Integer> sortedDates, ActionEvent ae) {
		onDateGroupToggled(box, sortedDates, ae);
	}

	private void _lambda$updateImageList$79(ActionEvent ae) {
		onSelectAllDatesToggled(ae);
	}

	private void _lambda$updateImageList$84(ScrollEvent se) {
		onCarouselScroll(se);
	}

	private void _lambda$updateImageList$87(SortEvent<TreeTableView<IImage>> se) {
		onTableSort(se);
	}

	private void _lambda$updateImageList$89(MouseEvent me) {
		onTableDoubleClick(me);
	}

	private void _lambda$getThumbnailNode$99(VBox box, MouseEvent me) {
		animateThumbnailScale(box, me);
	}

	private void _lambda$getThumbnailNode$100(VBox box, MouseEvent me) {
		resetThumbnailScale(box, me);
	}

	private void _lambda$setMouseListener$101(Node node, CDecodedImage cdi, int offset, MouseEvent me) {
		handleThumbnailClick(node, cdi, offset, me);
	}

	@SuppressWarnings("unchecked")
	private TreeTableRow<IImage> _lambda$createPanel$15(TreeTableView<IImage> tableView) {
		return createTableRow(tableView);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$16(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return imageCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<LocalDateTime> _lambda$createPanel$17(TreeTableColumn.CellDataFeatures<IImage, LocalDateTime> cellData) {
		return expDateCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<LocalDateTime> _lambda$createPanel$19(TreeTableColumn.CellDataFeatures<IImage, LocalDateTime> cellData) {
		return updDateCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$21(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return commentCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$22(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return toothSitesCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$23(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return evalCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$24(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return diagCellValue(cellData);
	}

	@SuppressWarnings("unchecked")
	private ObservableValue<String> _lambda$createPanel$25(TreeTableColumn.CellDataFeatures<IImage, String> cellData) {
		return infoCellValue(cellData);
	}

	/**
	 * Tree item whose visible children are a filtered view of getSourceChildren. Callers add
	 * children to the source list, and the predicate decides which of them appear.
	 */
	public class FilterableTreeItem<T> extends TreeItem<T> {
		 private final ObservableList<TreeItem<T>> sourceChildren = FXCollections.observableArrayList();
		 private final FilteredList<TreeItem<T>> filteredChildren = new FilteredList<>(
				 sourceChildren);
		 private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>();

		 @SuppressWarnings("unchecked")
		 public FilterableTreeItem(T value) {
			  super(value);

			  // The binding depends on predicate, so setting a new predicate rebuilds the filter
			  // and the list is filtered again.
			  filteredChildren.predicateProperty().bind(Bindings.createObjectBinding(() -> {
					 // Testing each child also passes the current predicate down to nested
					 // FilterableTreeItems, so a filter set on the root reaches every level.
					 // Children that have children of their own are always kept, and only leaves
					 // are tested. A null predicate keeps everything.
					 Predicate<TreeItem<T>> p = child -> {
						  // Set the predicate of child items to force filtering
						  if (child instanceof FilterableTreeItem) {
								((FilterableTreeItem<T>) child).predicateProperty().set(predicate.get());
						  }
						  // If there is no predicate, keep this tree item
						  if (predicate.get() == null) {
								return true;
						  }
						  // Leaf items are tested against the predicate
						  if (child.getChildren().isEmpty()) {
								return predicate.get().test(child.getValue());
						  }
						  // Items with children are kept
						  return true;
					 };
					 return p;
			  } , predicate));
			  // Mirror changes of the filtered list into the visible children
			  filteredChildren.addListener((javafx.collections.ListChangeListener.Change<? extends TreeItem<T>> c) -> {
					while (c.next()) {
						 getChildren().removeAll(c.getRemoved());
						 getChildren().addAll(c.getAddedSubList());
					}
			  });
		 }

		 public ObservableList<TreeItem<T>> getSourceChildren() {
			  return sourceChildren;
		 }

		 public ObjectProperty<Predicate<T>> predicateProperty() {
			  return predicate;
		 }
	}

	/**
	 * Row model for the tree table, with each column value held in a JavaFX property.
	 */
	public static class IImage {

		private final SimpleStringProperty image;
		private final ObjectProperty<LocalDateTime> expDate;
		private final ObjectProperty<LocalDateTime> updDate;
		private final SimpleStringProperty comment;
		private final SimpleStringProperty toothSites;
		private final SimpleStringProperty eval;
		private final SimpleStringProperty diag;
		private final SimpleStringProperty info;
		private CDecodedImage m_CDImage;

		public CDecodedImage getCDImage() { return m_CDImage; }
		public void setCDImage( CDecodedImage cdimage ) { m_CDImage = cdimage; }

		/**
		 * Placeholder value for the tree's root row, whose image text is "root" and whose other
		 * values are empty.
		 */
		private IImage() {
			this.image = new SimpleStringProperty( "root" );
			this.expDate = new SimpleObjectProperty<>( this, "date", null );
			this.updDate = new SimpleObjectProperty<>( this, "date", null );
			this.comment = new SimpleStringProperty();
			this.toothSites = new SimpleStringProperty();
			this.eval = new SimpleStringProperty();
			this.diag = new SimpleStringProperty();
			this.info = new SimpleStringProperty();
		}

		private IImage(String lImage, LocalDateTime lExpDate, LocalDateTime lUpdDate, String lComment, String lToothSites, String lEval, String lDiag, String lInfo) {
			this.image = new SimpleStringProperty( lImage );
			this.expDate = new SimpleObjectProperty<>( this, "date", lExpDate );
			this.updDate = new SimpleObjectProperty<>( this, "date", lUpdDate );
			// Each line break becomes one space, and "\r\n" counts as a single break because it is
			// tried first in the pattern, so "a\r\nb" becomes "a b".
			String filteredComment = lComment != null ? lComment.replaceAll("\\r\\n|\\r|\\n", " ") : null;
			this.comment = new SimpleStringProperty( filteredComment );
			this.toothSites = new SimpleStringProperty( lToothSites );
			this.eval = new SimpleStringProperty( lEval );
			this.diag = new SimpleStringProperty( lDiag );
			this.info = new SimpleStringProperty( lInfo );
		
		}

		/**
		 * Copies the text and date values into new properties; the decoded image field is not set
		 * by this constructor.
		 */
		private IImage(IImage in) {
			this.image = new SimpleStringProperty( in.getImage() );
			this.expDate = new SimpleObjectProperty<>( this, "date", in.getExpDate() );
			this.updDate = new SimpleObjectProperty<>( this, "date", in.getUpdDate() );
			this.comment = new SimpleStringProperty( in.getComment() );
			this.toothSites = new SimpleStringProperty( in.getToothSites() );
			this.eval = new SimpleStringProperty( in.getEval() );
			this.diag = new SimpleStringProperty( in.getDiag() );
			this.info = new SimpleStringProperty( in.getInfo() );
		}

		public String getImage() {
			return image.get();
		}

		public void setImage(String fImage) {
			this.image.set(fImage);
		}

		public LocalDateTime getExpDate() {
			return expDate.get();
		}

		public void setExpDate(LocalDateTime fDate) {
			expDate.set(fDate);
		}

		public LocalDateTime getUpdDate() {
			return updDate.get();
		}

		public void setUpdDate(LocalDateTime fDate) {
			updDate.set(fDate);
		}

		public String getComment() {
			return comment.get();
		}

		public void setComment(String lName) {
			comment.set(lName);
		}

		public String getToothSites() {
			return toothSites.get();
		}

		public void setToothSites(String fName) {
			toothSites.set(fName);
		}

		public String getInfo() {
			return info.get();
		}

		public void setInfo(String fInfo) {
			info.set(fInfo);
		}

		public String getEval() {
			return eval.get();
		}

		public void setEval(String fName) {
			eval.set(fName);
		}

		public String getDiag() {
			return diag.get();
		}

		public void setDiag(String fName) {
			diag.set(fName);
		}

	} // IImage



} // FilesPanelFx
