/*
 * Holds the state of a JavaFX patient file browser that implements the intra-oral navigator and
 * image-load listener interfaces. Rows are IImage items in a tree table under one shared root, and
 * toggle buttons cover image category, modality, sort order and date or tooth filters. Hashtables
 * keyed by tree item link each row to its box, image view and label, and the single-thread
 * executor runs submitted tasks one at a time in submission order.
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

public class FilesPanelFx implements IIntraNavigatorListener,IImageLoadListener
{
	IRxApplication m_App;


  				
	VBox  m_PatientData;
	TreeTableView<IImage> table;
	/**
	 * Created once with the panel, so the root exists before any table is attached; its value is
	 * an IImage from the no-argument constructor.
	 */
	TreeItem<IImage> root = new TreeItem<IImage>(new IImage());

	TreeTableColumn<IImage, LocalDateTime> expDateCol;
	
	VBox   calendarPanel;
	Label  firstr,lastr,idr,dobr,genderr;
	Canvas image;
	TextArea  comments;
	CheckBox freeAccess;
	Button edit,save;
		
	StackPane m_CarouselStackLayout;

	HBox m_CarouselStackHBox;

	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_attachments;
	ToggleButton tb_study;
	ToggleButton tb_pan;
	ToggleButton tb_cbct;
	ToggleButton tb_ceph;
	ToggleButton tb_photo;
	ToggleButton tb_intra;
	ToggleButton tb_volume;
	ToggleButton tb_surface;
	ToggleButton tb_proface;


	HBox filter_buttons_2;
	HBox carousel_date_hbox;
	HBox tooth_filter_hbox;
	VBox tooth_filter_carousel_vbox;
	
			
	Popup m_PersonInfoPopup;
	
	VBox date_filter_box,all_dates_filter_box,filter_buttons,tablePaddingBox;
	ToothRangePanelFx m_ToothRangePanel;
	ToggleButton date_filter,tooth_filter;
	SplitPane sp;
	ScrollPane scroll;
	ToggleButton sort_carousel,sort_category,sort_tiles;
	ToggleButton m_SortByDate;

	ToggleButton m_JustifiedView;


	Popup settings_popup;
	FxTools.ShadowCard m_BrowserLayout;
	
	boolean sort_ascending=false;
	boolean sort_unjustified=true;
	


	/**
	 * These are static and not final, so a change made through one panel is seen by every
	 * instance; the default of 150 lies between the bounds of 100 and 300.
	 */
	public static int m_ThumbnailSizeMin = 100;
	public static int m_ThumbnailSize = 150;
	public static int m_ThumbnailSizeMax = 300;

    int personId = 0;
    
    
    int m_ThumbnailGrouping = 0;

	/**
	 * The two arrays are matched by index, so the value 150 at index 0 pairs with key 2800, and a
	 * new setting needs an entry in both.
	 */
	int[] userPreferenceSettings = new int[] {150,0,0,0,0,0}; // first contains thumbnail size 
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


	boolean smileEnabled;
	HBox module_content;
	VBox module_content_m;

	/**
	 * Each panel owns its own worker, whose non-daemon thread from the default factory lives until
	 * the executor is shut down.
	 */
	protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();


	Node m_ToolBar;

	




	
	
	/**
	 * Buttons are kept in per-section lists so each group can be handled as a whole.
	 */
	LinkedList<Button> m_FxImportButtons= new LinkedList<>();
	
	LinkedList<Button> m_Fx2DButtons = new LinkedList<>();
	LinkedList<Button> m_Fx3DButtons = new LinkedList<>();
	LinkedList<Button> m_FxCADCAMButtons = new LinkedList<>();
	LinkedList<Button> m_FxExportButtons = new LinkedList<>();


	ContextMenu importMenu;
	

	private CUser m_CUser;

	CPatient m_CPatient;
	

	LinkedList<Integer> denied_dates= new LinkedList<>();


	LinkedList<CDecodedImage> m_tooth_range_images; 

	private int m_2DImageCount;
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_AttachmentsImageCount;
	

	/**
	 * Both start at -1, a value no list index can take.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;



	/**
	 * Volatile so that a write on one thread, such as the executor's, is seen by reads on another.
	 */
	volatile boolean animation_running = false;


	/**
	 * Volatile covers only these references; each Hashtable call locks on its own, but a series of
	 * calls is not atomic.
	 */
	volatile Hashtable<TreeItem<IImage>,VBox> m_ImageBoxes;
    volatile Hashtable<TreeItem<IImage>,ImageView> m_ImageViews;


    volatile Hashtable<TreeItem<IImage>,Label> m_ImageLabels;
    /**
     * Volatile applies to the array reference, not to writes into its elements.
     */
    volatile Label sort_type_labels[];
    volatile Separator sort_type_separators[];
    volatile Hashtable<Integer,Label> m_DateLabels;



}
