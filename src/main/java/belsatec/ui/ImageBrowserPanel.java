/*
 * Holds a Swing panel that shows decoded images as thumbnails grouped into up to nine categories.
 * Per-category state lives in parallel arrays of length nine, all indexed by category number, and
 * the thumbnail rectangles stored there are used to hit-test mouse clicks. A right-click goes
 * through showPopupMenu, which maps the point to a category and position, marks that image
 * selected, notifies the overview listener, and then hands the menu to the parent panel.
 * getSelectedImages later collects every image whose selected flag is set, across all categories.
 */
/*
 * Holds the browsing state of an image browser panel: the display mode, the selected category,
 * thumbnail sizes and the per-image thumbnail caches. showBrowserOptions builds a small popup
 * dialog whose sort box, thumbnail-size slider and check boxes write straight back into these
 * fields and into m_Parent, and whose save button stores them as user settings scoped by personId.
 * setThumbnailSize and getSortingSetting read those stored settings back. setCategory, previous
 * and next move currentcat and then re-apply the mode twice, once at once and once after queued
 * events. reset clears caches and layout arrays and derives mode from m_Parent.m_DefaultMode,
 * while resetToDefaults restores the display flags and thumbnail heights.
 */
/*
 * Lays out and drives an interactive image thumbnail browser panel: per-category rectangle tables
 * are filled elsewhere and read here to hit-test the mouse, snap wheel scrolling to category and
 * thumbnail edges, and map clicks to images. Mouse motion updates hover state (hasmouse,
 * currentedit, oncatheader), and clicks run that motion handler first so they act on fresh hover
 * state. Single clicks toggle image selection, open a category or collapse a category, and double
 * clicks hand the image to the listener. A click under a thumbnail opens a borderless frame with a
 * text field that saves the image or study comment through the imaging proxy. Several Swing timers
 * animate scrolling, hover fades and category preview transitions.
 */
/*
 * A Swing panel that shows images grouped into categories and animates a carousel step between
 * neighbouring images of the selected category. Each navigation request moves curCarouselImage by
 * one inside the bounds of imagerects[currentcat]. A background thread then eases the shared jello
 * offset to zero while repaints run, and outside basic mode it hands the new image to the overview
 * listener. Thumbnails become rounded 61x65 icons cached per image ID, together with the hash of
 * the image they were built from. Because currentcat indexes both imagerects and the array from
 * getPics, the two must list categories in the same order.
 */
/*
 * Lays out image thumbnails grouped into categories and redoes that layout whenever the display
 * mode changes. setMode is the single entry point. It picks thumbnail sizes for the mode and
 * chooses the active category set: the top-level categories, or three intraoral sub-categories
 * when the intraoral category is opened in mode 2. It then writes each category's date range into
 * the heading label, sizes the viewport, and fills imagerects with one Rectangle per thumbnail.
 * Its results stay in shared fields such as imagerects, catnames, expandedcats, thumbwidth and
 * largesize. Mode 4 also adds a floating scroll bar to the main frame's layered pane and
 * pre-renders the panel into a back buffer.
 */
/*
 * Sorts a patient's decoded images into per-category lists and exposes them as a vertically
 * scrolling Swing panel. setImages stores the context and rebuilds every list through
 * createImageLists, then reapplies any saved date filter. filterImages rebuilds from the stored
 * context and strips images whose date is not allowed. updateIntraNavigatorSelection rebuilds the
 * lists from a temporary context holding only the selected images, leaving the stored context
 * untouched. The fields below are shared by all of these methods, and the last rebuild wins.
 */
/*
 * Paints a scrollable panel of image thumbnails grouped into up to nine categories, in one of
 * several layouts chosen by mode: a row of category tiles (0), category lists with headers (1 and
 * up), or a carousel (4). In the carousel, the images around curCarouselImage are bent and
 * mirrored into per-thread buffers and drawn in parallel. paintComponent reads rectangles already
 * laid out in catrects and imagerects and samples pixels from the snapshot in scrb, so these,
 * largesize, m_ImgContext and the scroll pane must be set before painting. Scaled thumbnails are
 * kept in caches keyed by image ID and checked against the source image's hash code. Carousel
 * painting records each item's screen rectangle in carouselrects and sets paintDone when all
 * workers have finished.
 */
/*
 * Paints status badges over thumbnails and derives thumbnail geometry for a scrollable panel.
 * drawPatches stacks small translucent 20-pixel discs down the left edge of a thumbnail rectangle,
 * one for each flag read from the decoded image and its CImage. It advances 24 pixels per drawn
 * badge, so only flags that are present take space. The showPatches field gates every badge.
 * thumbSizeCalculation takes thumbheight as its input, rewrites thumbwidth and thumbdist from it,
 * saves the height into the per-view field chosen by mode and intramode, then calls setMode with
 * the same mode.
 */
package belsatec.ui;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Scrollable;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import sellemex.res.img.RxLibImg;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.LinkedList;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.BoxLayout;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import cyrerex.RomexisLookAndFeel;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.Study;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import solmetra.types.CUser;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import belsatec.uikit.UITools;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.IImagingServices;
import belsatec.tools.ImageStackTools;
import solmetra.types.CPatient;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBufferInt;
import cyrerex.LAFConstants;
import sellemex.tools.ImageTools;
import sellemex.types.ToothMask;

/**
 * Scrollable panel showing image thumbnails grouped by category.
 */
/**
 * Panel containing images to show in overview panel
 *
 */
/**
 * The browser panel shows image thumbnails.
 *
 */
@SuppressWarnings("MagicConstant")
public class ImageBrowserPanel extends JPanel
	implements Scrollable
{
    // Modes:
    // 1: All images
    // 2: Category grid
    // 3: Category filmstrip
    // 4: Category carousel
	// view mode: 0 start view, 1 overview, 2 single category, 3 horizontal scroll, 4 carousel
  /**
   * Current display mode, 1 to 4; setMode turns a requested 0 into 1. Mode 1 lists every category,
   * mode 2 shows the current category as a grid, and modes 3 and 4 show it as a single row.
   */
	/**
	 * Values 1 to 3 take the list branch. Mode 1 draws every category with a header and honours
	 * expandedcats. Modes 2 and up draw only currentcat unless intramode is set.
	 */
	// 0 = category matrix, 4 = carousel
    /**
     * Selects which stored height thumbSizeCalculation updates; the value 0 makes that calculation
     * do nothing.
     */
    // current browsing mode
	int mode=1;

  /**
   * Shared placeholder icons, loaded once at class initialisation and returned by
   * getNoPreviewImage when an image has neither a thumbnail nor a display image.
   */
	public static ImageIcon m_NoPreviewImageDarker = RxLibImg.loadIcon("icon_no_preview_darker.png");
	public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
	public static ImageIcon m_ProFaceImage = RxLibImg.loadIcon("icon_proface.png");
	public static ImageIcon m_STLImage = RxLibImg.loadIcon("icon_stl.png");
  /**
   * The surface-model icon is picked from the overlay subtype, the stored type attribute or the
   * original file name, as getNoPreviewImage decides.
   */
	public static ImageIcon m_CadCamBuccal = RxLibImg.loadIcon("icon_cadcam_subtype_buccal.png");
	public static ImageIcon m_CadCamBite = RxLibImg.loadIcon("icon_cadcam_subtype_openbite.png");
	public static ImageIcon m_CadCamUpper = RxLibImg.loadIcon("icon_cadcam_subtype_upper.png");
	public static ImageIcon m_CadCamLower = RxLibImg.loadIcon("icon_cadcam_subtype_lower.png");
	public static ImageIcon m_CadCamScanbodyUpper = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_upper.png");
	public static ImageIcon m_CadCamScanbodyLower = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_lower.png");
	public static ImageIcon m_CadCamRestoration = RxLibImg.loadIcon("icon_cadcam_restoration.png");
  /**
   * This loads the same file as m_NoPreviewImageDarker, so project entries look like the generic
   * placeholder.
   */
	public static ImageIcon m_CadCamProject = 	RxLibImg.loadIcon("icon_no_preview_darker.png");
	public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
	public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
	public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
	public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");
    /**
     * Nine slots indexed by category number; reset swaps in fresh arrays, so any reference kept to
     * an old array goes stale.
     */
	/**
	 * Start-view hit areas per category, indexed by category; a null slot means that category has
	 * no area and is skipped.
	 */
	/**
	 * Filled by the matrix branch at the category's own index, so a hidden category keeps whatever
	 * rectangle it had before.
	 */
	// Enumerate all used rectangles
	Rectangle[] catrects=new Rectangle[9];
    /**
     * Only the outer dimension is allocated here; each category's inner array stays null until it
     * is filled.
     */
	/**
	 * Thumbnail bounds in panel coordinates per category, in layout order; element 0's y also
	 * fixes where the category heading sits (40 or 100 pixels above it).
	 */
  /**
   * Holds one rectangle array per category index. The carousel clamps its steps to the length of
   * the array for currentcat and does nothing while that entry is null.
   */
  /**
   * One array of thumbnail rectangles per category, in panel coordinates. setMode reallocates it
   * with maxcats slots. Categories it does not lay out stay null: empty ones, and in modes 2 to 4
   * outside intramode every category but currentcat.
   */
	/**
	 * Holds nine rows of rectangles, rebuilt from scratch after each filter.
	 */
	/**
	 * One row of thumbnail rectangles per category; a row may be null. The list stops at the first
	 * null entry, and the carousel uses entry 0 of the currentcat row as the size template for
	 * every item.
	 */
	/**
	 * One array of thumbnail rectangles per category. Rectangle j must match image j in that
	 * category's list, because showPopupMenu uses the rectangle's position as the image index; a
	 * null entry means the category is skipped during hit-testing.
	 */
	Rectangle[][] imagerects=new Rectangle[9][];
	/**
	 * Carousel thumbnail bounds keyed by image index within the current category, so a hit yields
	 * the image index directly.
	 */
	/**
	 * Replaced by a new table on each carousel paint and filled concurrently by the workers, keyed
	 * by image index, with the zoomed rectangle each item was drawn into.
	 */
	Hashtable<Integer, Rectangle> carouselrects;
	/**
	 * Start-view index of the image shown per category, picked from the pointer's horizontal
	 * position over catrects.
	 */
  /**
   * Per-category thumbnail index. In modes 2 to 4 outside intramode, setMode scrolls the viewport
   * to this thumbnail's row unless a stored position is pending.
   */
	/**
	 * Per category, the index of the image shown on its matrix tile; clamped to size-1 during
	 * painting when a list has shrunk.
	 */
	/**
	 * showPopupMenu writes the position of the clicked image here, in the slot for its category.
	 */
	int[] catcurs=new int[9]; // current image #
	/**
	 * Previous start-view index per category, kept so a transition between the two can be drawn
	 * while catcurscroll counts.
	 */
	/**
	 * The image being scrolled away from; while catcurscroll is 0 or more, the hovered tile draws
	 * it underneath and fades catcurs over it.
	 */
	int[] catcurspre=new int[9]; 
	/**
	 * Start-view transition step: -1 when idle, otherwise 0..9, advanced every 20 ms by
	 * catscrolltimer.
	 */
	/**
	 * Cross-fade step for the hovered tile; negative means no scroll is in progress. The overlay
	 * alpha is 0.1 per step, so steps above 10 would exceed the range AlphaComposite accepts.
	 */
	int catcurscroll=-1;
	/**
	 * Whether the pointer is inside each category's start-view area; also chooses the category for
	 * start-view clicks.
	 */
	/**
	 * Marks the tile under the pointer; only that tile cross-fades and gets the blue outline.
	 */
	boolean[] hasmouse=new boolean[9];
    // Default thumbnail height 152
    // Default thumbnail width 217
  /**
   * Defaults only; every setMode call overwrites thumbheight, thumbwidth and thumbdist from the
   * per-mode heights below.
   */
    // -- thumb nails size
    // thumbnail width
	int thumbwidth=217;
    /**
     * Together with thumbwidth these start at 152 by 217. The slider listener later sets width to
     * three halves of height and thumbdist to width / 10 + 10.
     */
    /**
     * Input to thumbSizeCalculation; outside mode 0, the width above and the distance below are
     * overwritten from it.
     */
    // thumbnail height
	int thumbheight=152;
	/**
	 * Gap between thumbnails; hover hit areas grow by half of it on each side (31/2 = 15 pixels
	 * left and up, 31 wider and taller).
	 */
	/**
	 * Horizontal gap between neighbouring carousel items in the linear placement.
	 */
    // distance between thumbnails
	int thumbdist=31;
    /**
     * thumbdesc and thumbedgedist are also subtracted from the pane height in
     * calculateDefaultHeights.
     */
	/**
	 * Height of the text block under a thumbnail; hover areas are extended by it, and clicks use
	 * all or half of it for the comment/date area.
	 */
  /**
   * Extra row height for text under a thumbnail: all of it when a comment and a date are shown,
   * half when only one of them is.
   */
	/**
	 * Height of the text area under a thumbnail. The full value is added when a comment and a date
	 * are both shown, half when only one is shown, and nothing otherwise; with 36 that gives 36,
	 * 18 or 0.
	 */
	int thumbdesc=36; // space for desc text
	/**
	 * Margin kept above or left of a thumbnail when the wheel snaps the viewport to it.
	 */
  /**
   * Left margin between thumbnails and the panel edge, and the gap above each category block in
   * modes 2 to 4.
   */
	int thumbedgedist=20;
  /**
   * Vertical gap added after each category in mode 1 or intramode when large headings are used.
   */
	int catdist=2;
	/**
	 * One-shot timer that delays opening a category after a single start-view click, so a
	 * following double click can cancel it.
	 */
	// Timers
	Timer clicktimer;
	/**
	 * Drives m_AddCommentFadeCount from 0 to 11 at 25 ms steps after the hovered thumbnail
	 * changes.
	 */
	Timer fadetimer;
	/**
	 * Non-null only while a wheel scroll animation runs; the wheel handler ignores events until it
	 * is cleared.
	 */
	Timer scrolltimer;
	Timer catscrolltimer;
  /**
   * Carousel worker; the scroll bar listener interrupts and drops it before starting the next one.
   */
	Thread scrollerthread;
    /**
     * -1 means no category or selection; reset restores -1, while setCategory only ever stores 0
     * to maxcats - 1.
     */
	/**
	 * Category the user is working in; -1 means none, and clicks outside the start view then
	 * return early.
	 */
  /**
   * A value of -1 means no category is selected, and startScrollerThread ignores requests until
   * this becomes non-negative.
   */
  /**
   * Index into catnames of the category shown in modes 2 to 4, or -1 for none; in intramode it
   * indexes the three intraoral sub-categories.
   */
	/**
	 * A value of -1 means no category has been selected yet.
	 */
	/**
	 * Category shown by the carousel and by the list in modes 2 and up; it must index a row of
	 * imagerects in those modes.
	 */
	/**
	 * These start at -1, meaning nothing is chosen; showPopupMenu sets currentcat and currentsel
	 * together with catcurs[cat].
	 */
	int currentcat=-1;
	int currentsel=-1;
	/**
	 * Index and category of the thumbnail under the pointer, set by the motion handler and
	 * compared there to restart the fade.
	 */
	/**
	 * Thumbnail index and category under the pointer; together they select the hover zoom and the
	 * add-comment prompt.
	 */
	int currentedit=-1;
	int currenteditcat=-1;
	public boolean closeOnDoubleClick(){return closeOnDoubleClick;}
	boolean onThumbnail = false;
	/**
	 * Fade step counter for the hover overlay; reset to 0 whenever the hover target changes or
	 * leaves a thumbnail.
	 */
	/**
	 * Blend weight from 0 to 10 for the add-comment prompt, which is fully white at 10. Below 1
	 * the hover zoom is quartered, and below 2 it is halved.
	 */
	int m_AddCommentFadeCount = 0;
  /**
   * Returned as the tooltip position by getToolTipLocation.
   */
	// Popup menu point
	int m_PopX, m_PopY;
  /**
   * Last location of the properties dialog, captured when setMode closes it.
   */
	public int m_ManPopX, m_ManPopY;
  // fixed names of the categories.
	// Category names
	public static String [] catnames1={RxText.L_PANORAMIC, RxText.L_CBCT+" 2D", RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL, "3D Volumes", "CAD/CAM Cases", "Attachments", "3D Surfaces"};
  /**
   * Differs from catnames1 only at index 5. setMode uses it in basic mode, where maxcats is 6, so
   * only the first six entries are reached.
   */
	public static String [] catnames3={RxText.L_PANORAMIC, RxText.L_CBCT+" 2D", RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL, ResImg.L_STUDIES, "CAD/CAM Cases", "Attachments", "3D Surfaces"};

	/**
	 * Three sub-headings for the intraoral category.
	 */
  /**
   * Names of the three intraoral sub-categories, used as catnames while intramode is on.
   */
  String[]                catnames2          = {
      RxText.L_INTRAORAL
          + " - "
          + RxText.L_OTHER,
      RxText.L_INTRAORAL
          + " - "
          + ResImg.L_PERIAPICALS,
      RxText.L_INTRAORAL
          + " - "
          + ResImg.L_BITEWINGS, };
  /**
   * Active category names; setMode points this at catnames1, catnames2 or catnames3.
   */
	/**
	 * Starts as an alias of catnames1, not a copy, so both names refer to the same array;
	 * expandedcats and expandedcats1 share an array in the same way.
	 */
	String [] catnames=catnames1;
  /** category min/max dates */
	/**
	 * Date range text per category. The matrix falls back to the part before the first "-" when
	 * the full text does not fit.
	 */
	String [] minmaxdates=new String[9];
  /** category empty or not */
	/**
	 * When true, the matrix tile shows the no-images label instead of a count and dates.
	 */
	boolean [] empties=new boolean[9];
    // Expand or collapse the category
  /**
   * Expanded flags for the top-level categories; expandedcats2 holds the same flags for the
   * intraoral sub-categories. They are read only in mode 1 and in intramode, where a collapsed
   * category keeps its heading but adds no row height.
   */
	boolean [] expandedcats1=new boolean[9];
	boolean [] expandedcats2=new boolean[9];
    /**
     * expandedcats starts as an alias of expandedcats1, so writes through it change that array.
     * reset gives it a new array of its own while setting both named arrays to true.
     */
	/**
	 * Refers to the same array as expandedcats1, so toggling a category here writes into that
	 * array.
	 */
  /**
   * Active expanded flags, swapped together with catnames.
   */
	boolean [] expandedcats=expandedcats1;
	/**
	 * Whether the pointer is over each category's heading box, recomputed on every move outside
	 * the start view.
	 */
	boolean [] oncatheader=new boolean[9];
    /**
     * Upper bound for setCategory's clamp; with 8 the highest stored category is 7.
     */
	/**
	 * Upper bound of every per-category loop; the arrays above have one more slot than this value.
	 */
  /**
   * Number of categories laid out: 8 normally, 6 in basic mode, 3 in intramode, never more than
   * the 9 slots of the per-category arrays.
   */
	/**
	 * Number of categories the list loop visits; the per-category arrays hold 9.
	 */
	/**
	 * The per-category arrays hold nine slots, but with maxcats at 8 the click hit-test in
	 * showPopupMenu only visits categories 0 through 7.
	 */
	int maxcats=8;
    /**
     * Keyed by image id; removeThumbCache drops one id from thumbcache, thumbzoomcache and
     * catmodecache.
     */
	/**
	 * Scaled list thumbnails by image ID. m_ThumbHashCache stores the hash code of the source
	 * image each one was built from, and a mismatch forces a rebuild.
	 */
	// Thumbnail caches
	Hashtable<Integer, BufferedImage> thumbcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> thumbzoomcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
	/**
	 * 55x55 header icons keyed by the ID of a category's first image, validated the same way
	 * through m_CatThumbHashCache.
	 */
	Hashtable<Integer, BufferedImage> catthumbcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catmodecache=new Hashtable<Integer, BufferedImage>();
	// Shows settings
	boolean showToothSites=true;
  /** switch to control what is shown in the panel */
	boolean showImageDate=true;
	boolean showEvaluation=true;
  // tells if the patches should be drawn on top of the images
	boolean showPatches=true;
  /**
   * These flags set recheight: 36 extra pixels when a comment and a date both show, 18 when only
   * one of them does, and none when neither does.
   */
  // tells if headings should be drawn
	boolean showSmallHeadings=true;
	boolean showUpdateDate=true;
	boolean showComment=true;
	boolean showIntraNavigator=false;
	boolean showIntraCategories=true;
	boolean closeOnDoubleClick=true;
	boolean showZoomAnimation=true;
	boolean keepOpenWhenCapturing=true;
	boolean showProperties = true;
  /**
   * Selects the six-list category set in getPics and suppresses prepareImageDblClicked after
   * animations; intramode overrides it with three intraoral lists.
   */
  /**
   * Basic mode limits the list to six categories and is the only mode in which setMode builds the
   * floating carousel scroll bar.
   */
        /**
         * Chooses the selection outline: basic mode hugs the thumbnail and grows with the hover
         * zoom, otherwise the outline also wraps the text area below.
         */
	boolean m_BasicMode = true;
	boolean m_Dark = true;
  /**
   * True while the intraoral category is split into its sub-categories in mode 2.
   */
	/**
	 * When set, all categories are drawn with headers even in modes 2 and up.
	 */
  // Inside category index
  // true while browsing inside a category
	boolean intramode = false;
        /**
         * When positive, the carousel background is blended black or a gradient at this opacity;
         * the default of -1 means opaque black.
         */
	float m_Transparency = -1;
  /**
   * view position to restore at the end of setMode, if set.
   */
	// Position Storage
	Point storedPosition=null;
  /**
   * Scroll pane hosting this panel; the size of its grandparent is the starting point for the
   * visible extent in setMode.
   */
	// Overview panel
	JScrollPane m_ImagePanelScroll;
  /**
   * Side panel shown only in intramode with showIntraNavigator set; its preferred width is taken
   * off the layout width.
   */
	JPanel m_IntraNavigatorPanel;
  /**
   * Container whose screen position places the carousel scroll bar and whose visibility the bar
   * follows.
   */
	JPanel m_ScrollerContainer;
	JSlider m_SliderScale;
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
  /**
   * Heading for modes 2 to 4. It shows the category name, date range and image count, with a
   * square icon cut from the first image.
   */
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	Dimension m_MinimumSize;
	AbstractButton m_ButtonGrid;
	ImgContext m_ImgContext;
	RxDialog m_PropertiesDialog;
  /**
   * Owner panel; setMode reads its m_isDR, m_CatButtons, m_DatePanel and m_ToothPanel.
   */
	ImgOverviewPanel2 m_Parent;
	JComboBox<String> sorts;

	/**
	 * Handles a popup click. The first thumbnail hit, in category order, becomes the current
	 * selection, and the parent panel's menu is then shown.
	 */
	protected void showPopupMenu(MouseEvent me)
	{
		int sel=-1;
		int cat=-1;
		// Find the image under the click
		outer: for(int i=0; i<maxcats; i++)
		{
			if(imagerects[i]!=null)
			{
				int c = 0;
				for(Rectangle rec : imagerects[i])
				{
					// Make a tolerance region around click
					rec = new Rectangle(rec.x-10, rec.y-10, rec.width+10, rec.height+10);
					if(rec.contains(me.getPoint()))
					{
						sel=c;
						cat=i;
						break outer;
					}
					c++;
				}
			}
		}
		ArrayList<CDecodedImage>[] pics = getPics();
		// The rectangle array can be longer than the image list, so sel is checked against the
		// list size before get is called.
		if(cat >= 0 && sel >= 0
		&& sel < pics[cat].size())
		{
			// Towards listener
			CDecodedImage cdimage = pics[cat].get(sel);
			// Only this image's flag is set and other flags are left as they are, so several
			// images can end up selected. Without a listener, the selection is not changed at all.
			if(m_ImgOverviewListener!=null && cdimage!=null)
			{
				cdimage.setSelected(true);
				catcurs[cat]=sel;
				currentcat=cat;
				currentsel=sel;
				m_ImgOverviewListener.selectionChanged();
				repaint();
			}
		}
		// This runs even when no thumbnail was hit, so the menu still appears with the selection
		// unchanged.
		m_Parent.showPopupMenu(me, true);
	}

    /**
     * Passed with every settings read and write, so the stored thumbnail size and sort order are
     * kept per id.
     */
	/**
	 * Person ID of the user logged in at construction; stays 0 when there is no current user.
	 */
	int personId = 0;

	/**
	 * Stores the shared widgets and parent, installs wheel, motion and click handlers, then calls
	 * reset as the last step.
	 */
	public ImageBrowserPanel(IRxApplication app,
			IImgOverviewListener overviewListener, JPanel intraNavigator,
			JScrollPane scrollPane, JSlider slider, JLabel catTitle,
			JPanel intraBorder, Dimension minimumSize,
			AbstractButton buttonGrid, JPanel scrollerContainer, ImgOverviewPanel2 parent)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(JPanel.LEFT_ALIGNMENT);
		setAlignmentY(JPanel.TOP_ALIGNMENT);

		m_App=app;
		m_ImgOverviewListener=overviewListener;
		m_IntraNavigatorPanel=intraNavigator;
		m_ImagePanelScroll=scrollPane;
		m_SliderScale=slider;
		m_LabelCategory=catTitle;
		m_IntraBorder=intraBorder;
		m_MinimumSize=minimumSize;
		m_ButtonGrid=buttonGrid;
		m_ScrollerContainer=scrollerContainer;
		m_Parent=parent;
		
		// Checked first because the application may have no user yet.
		if (m_App.getCurrentUser()!=null)
			personId=m_App.getCurrentUser().getPersonID();
		
		addMouseWheelListener(new MouseWheelListener() {
			// Accumulates fractional wheel rotation so touchpads with small precise deltas still
			// trigger a step once the sum reaches 1.
			double wheel_rotation = 0;
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if (mode == 0)
					return;
				if (scrolltimer != null)
					return;
				final int r;
				double dr = mwe.getPreciseWheelRotation();
				// A change of direction discards the opposite leftover; e.g. +0.6 then -0.3 gives
				// -0.3, not 0.3.
				if (dr < 0 && wheel_rotation > 0) wheel_rotation = 0;
				if (dr > 0 && wheel_rotation < 0) wheel_rotation = 0;
				wheel_rotation += dr;
				// Example: deltas 0.4, 0.4, 0.4 sum to 1.2, so r becomes 1 on the third event and
				// the sum resets; only the sign of r is used below.
				if (Math.abs(wheel_rotation) < 1.0) return;
				r = (int) wheel_rotation;
				wheel_rotation = 0;
				// With Ctrl held the wheel zooms: r is subtracted from the scale slider, so wheel
				// up (r negative) enlarges.
				if (mwe.isControlDown()) {
					int val = m_SliderScale.getValue();
					val += -r;
					m_SliderScale.setValue(val);
					return;
				}
				// The carousel steps by image instead of scrolling the viewport, then mirrors the
				// new image index into its scroll bar.
				if (mode==4)
				{
					startScrollerThread(r);						
					if (m_CarouselScrollBar != null)
						m_CarouselScrollBar.setValue(curCarouselImage);
					return;
				}
				Point p = m_ImagePanelScroll.getViewport().getViewPosition();
				// o keeps the starting position; p is moved to the target edge.
				final Point o = new Point(p);
				Dimension d = m_ImagePanelScroll.getViewport().getExtentSize();
				if (mode >= 1)
				{
					// Forward (r > 0) takes the first edge past the current position and stops;
					// backward keeps overwriting p with each edge above o, ending with the last
					// such edge met in layout order.
					overall : for (int i = 0; i < maxcats; i++)
					{
						if (imagerects[i] == null)
							continue;
						// Outside intraoral mode, single-category and carousel-like modes look
						// only at the current category.
						if (!intramode && mode >= 2 && i != currentcat)
							continue;
						if (mode == 1 || intramode)
						{
							// Category heading edge: 40 pixels above the first thumbnail with
							// small headings, 100 with large ones, matching the heading boxes
							// hit-tested below.
							int catedge = imagerects[i][0].y
									- (showSmallHeadings ? 40 : 100);
							if (r > 0)
							{
								if (catedge > p.y)
								{
									p.y = catedge;
									break overall;
								}
							} else
							{
								if (catedge < o.y)
									p.y = catedge;
							}
						}
						boolean expanded = true;
						// Collapsed categories contribute only their heading edge; other modes
						// always treat categories as expanded.
						if ((mode == 1) || (mode == 2 && intramode))
							expanded = expandedcats[i];
						if (!expanded)
							continue;
						for (Rectangle rec : imagerects[i])
						{
							// Mode 3 lays thumbnails out horizontally, so only x edges are snapped
							// there.
							if (mode == 3)
							{
								if (r > 0)
								{
									if (rec.x- thumbedgedist > p.x)
									{
										p.x =  rec.x- thumbedgedist;
										break overall;
									}
								} else
								{
									if (rec.x- thumbedgedist < o.x)
										p.x =  rec.x- thumbedgedist;
								}
							} else
							{
								if (r > 0)
								{
									if (rec.y- thumbedgedist > p.y)
									{
										p.y =  rec.y- thumbedgedist;
										break overall;
									}
								} else
								{
									if (rec.y- thumbedgedist < o.y)
										p.y =  rec.y- thumbedgedist;
								}
							}
						}
					}
				}
				// Clamps the target to the content (largesize) minus the visible extent so the
				// viewport never points past the content.
				if (p.y < 0)
					p.y = 0;
				if (p.y > (largesize.height - d.height))
					p.y = largesize.height - d.height;
				if (p.x < 0)
					p.x = 0;
				if (p.x > (largesize.width - d.width))
					p.x = largesize.width - d.width;
				final Point from=new Point(o);
				final Point to=new Point(p);
				// animate the viewport from the old to the new position in ten steps
				scrolltimer=new Timer(10,new ActionListener() {
					double jello=1.0;
					public void actionPerformed(ActionEvent ae)
					{
						// Linear blend from 'from' to 'to' in tenths: jello 1..10 yields 10%, 20%
						// ... 100%; e.g. from.y 0 to 300 goes 30, 60 ... 300.
						final int newx=(int)(((10.0-jello)*from.x + jello*to.x)/10.0);
						final int newy=(int)(((10.0-jello)*from.y + jello*to.y)/10.0);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx, newy));
						jello+=1.0;
						// Steps 8 and 9 also sleep 10 and 20 ms on the event thread, lengthening
						// the last steps of the animation.
						if (jello==8.0)
						{
							try
							{
								Thread.sleep(10);
							} catch (InterruptedException e) {}
						}
						if (jello==9.0)
						{
							try
							{
								Thread.sleep(20);
							} catch (InterruptedException e) {}
						}
						// After the tenth step the timer stops itself and clears scrolltimer,
						// which re-enables wheel input.
						if (jello > 10.0) {
							scrolltimer.stop();
							scrolltimer = null;
						}
					}
				});
				scrolltimer.start();
			}
		});

		MouseMotionListener motion_listener = new MouseMotionListener()
		{
			public void mouseMoved(MouseEvent me)
			{
				// Pictures per category, indexed like catrects and imagerects.
				ArrayList<CDecodedImage>[] pics = getPics();
				if (mode == 0)
				{
					// In the start view the pointer position along a category's strip selects
					// which image of that category is previewed.
					if (catrects == null)
						return;
					for (int i = 0; i < maxcats; i++)
					{
						if (catrects[i] == null)
							continue;
						if (catrects[i].contains(me.getPoint()))
						{
							int off = me.getPoint().x - catrects[i].x;
							double ratio = (double) off
									/ (double) catrects[i].width;
							// Rounds the pointer fraction onto image indices; e.g. 5 images, width
							// 200, offset 100: 0.5 * 4 + 0.5 = 2.5, giving index 2.
							int newcur = (int) (ratio * (pics[i].size() - 1) + 0.5);
							if (newcur >= pics[i].size())
								newcur = pics[i].size() - 1;
							if (newcur < 0)
								newcur = 0;
							// Also runs when the pointer just entered, so the entry image is set
							// without an animation.
							if (newcur != catcurs[i] || !hasmouse[i])
							{
								catcurspre[i] = catcurs[i];
								catcurs[i] = newcur;
								catcurscroll = 0;
								// Already inside: animate from the old index over 10 ticks of 20
								// ms, replacing any transition in progress.
								if (hasmouse[i])
								{
									if (catscrolltimer != null)
										catscrolltimer.stop();
									catscrolltimer = new Timer(20,
											new ActionListener() {
												public void actionPerformed(
														ActionEvent ae)
												{
													catcurscroll++;
													if (catcurscroll >= 10)
													{
														catcurscroll = -1;
														catscrolltimer.stop();
														catscrolltimer = null;
													}
													repaint();
												}
											});
									catscrolltimer.start();
								} else
								{
									// Just entered: cancel any transition and make old and new
									// index equal so no animation is drawn.
									if (catscrolltimer != null)
									{
										catcurscroll = -1;
										catscrolltimer.stop();
										catscrolltimer = null;
									}
									catcurspre[i] = newcur;
								}
								repaint();
							}
							hasmouse[i] = true;
						} else
						{
							if (hasmouse[i])
								repaint();
							hasmouse[i] = false;
						}
					}
				} else
				{
					int sel = -1;
					int cat = -1;
					// The carousel always treats its centre image as hovered.
					if (mode==4)
					{
						sel=curCarouselImage;
						cat=currentcat;
					} else {
						overall: for (int i = 0; i < maxcats; i++)
						{
							if (!intramode && mode >= 2
									&& i != currentcat)
								continue;
							if (imagerects[i] == null)
								continue;
							Rectangle catrec = null;
							if (showSmallHeadings)
							{
								// Heading box for small headings: x 12, 38 pixels above the first
								// thumbnail, 56 by 26; large headings use 88 pixels above and 56
								// by 56.
								catrec = new Rectangle(12, imagerects[i][0].y - 50 + 12, 56, 26);
							} else
							{
								catrec = new Rectangle(18, imagerects[i][0].y - 100 + 12, 56, 56);
							}
							if (catrec.contains(me.getPoint()))
							{
								oncatheader[i] = true;
							} else
							{
								oncatheader[i] = false;
							}
							// Thumbnails are hit-tested unless the overview or intraoral
							// single-category view has this category collapsed.
							if ((mode != 1 && (mode != 2 || !intramode))
									|| (expandedcats[i]))
							{
								int c = 0;
								for (Rectangle rec : imagerects[i])
								{
									// Widens the thumbnail by the gap on every side and adds the
									// description height below it, so hovering the caption also
									// counts.
									Rectangle test = new Rectangle(rec);
									test.x -= thumbdist / 2;
									test.width += thumbdist;
									test.y -= thumbdist / 2;
									test.height += thumbdist;
									test.height += thumbdesc;
									if (test.contains(me.getPoint()))
									{
										sel = c;
										cat = i;
										break overall;
									}
									c++;
								}
							}
						}
					}
					// Any index outside the picture lists counts as not over a thumbnail and stops
					// the fade.
					if (pics == null || cat < 0 || cat >= pics.length
							|| pics[cat] == null || sel < 0
							|| sel >= pics[cat].size())
					{
						onThumbnail = false;
						if (fadetimer != null)
						{
							m_AddCommentFadeCount = 0;
							fadetimer.stop();
						}
					} else
					{
						onThumbnail = true;
						// The fade restarts only when the hovered thumbnail changes, not on every
						// move within it.
						if (currentedit != sel || currenteditcat != cat)
						{
							currentedit = sel;
							currenteditcat = cat;
							// The hover fade runs only in basic mode; about 11 ticks of 25 ms.
							if (m_BasicMode)
							{
								m_AddCommentFadeCount = 0;
								if (fadetimer != null)
									fadetimer.stop();
								fadetimer = new Timer(25, new ActionListener() {
									public void actionPerformed(ActionEvent ae)
									{
										m_AddCommentFadeCount += 1;
										repaint();
										if (m_AddCommentFadeCount > 10)
										{
											if (fadetimer != null)
												fadetimer.stop();
											fadetimer = null;
										}
									}
								});
								fadetimer.setRepeats(true);
								fadetimer.start();
							}
						}
					}
					repaint();
				}
			}

			public void mouseDragged(MouseEvent me)
			{
			}
		};
		addMouseMotionListener(motion_listener);

		addMouseListener(new MouseListener()
		{
			public void mouseExited(MouseEvent me)
			{
			}

			public void mouseEntered(MouseEvent me)
			{
			}

			// The popup check is repeated on press, release and click because the platform decides
			// which of these events is the popup trigger.
			public void mouseReleased(MouseEvent me)
			{
				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
			}

			public void mousePressed(MouseEvent me)
			{
				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
			}

			public void mouseClicked(MouseEvent me)
			{

				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
				// Right clicks that are not popup triggers do nothing.
				if (SwingUtilities.isRightMouseButton(me))
					return;
				// Refreshes hasmouse, currentedit and oncatheader for the click position, since
				// the handlers below read them.
				motion_listener.mouseMoved(me);
				if (mode == 0)
				{
					paintDone = false;
					// A double click arrives after a single click has already armed clicktimer;
					// stopping it here keeps the category from opening.
					if (me.getClickCount() == 2)
					{
						if (clicktimer != null)
							clicktimer.stop();
						int sel = -1;
						// The first category under the pointer supplies the image shown by
						// catcurs.
						for (int i = 0; i < maxcats; i++)
						{
							if (hasmouse[i])
							{
								sel = i;
								break;
							}
						}
						if (sel >= 0 && catcurs != null
								&& sel < catcurs.length)
						{
							ArrayList<CDecodedImage>[] pics = getPics();
							if ( sel < pics.length &&
							sel < catcurs.length
									&& catcurs[sel] < pics[sel].size())
							{
								CDecodedImage cdimage = pics[sel].get(catcurs[sel]);
								if (m_ImgOverviewListener != null && cdimage!=null)
								{
									doubleClickImageOrImageStack(cdimage);
									onDoubleClick();
								}
							}
						}
					}
					if (me.getClickCount() == 1)
					{
						int sel = -1;
						for (int i = 0; i < maxcats; i++)
						{
							if (hasmouse[i])
							{
								sel = i;
								break;
							}
						}
						if (sel >= 0)
						{
							currentcat = sel;
							// wait out the double-click interval before opening the category
							Integer timerinterval = (Integer)(Toolkit.getDefaultToolkit()
									.getDesktopProperty("awt.multiClickInterval"));

							if (timerinterval == null)
								timerinterval = 200;
							clicktimer = new Timer(timerinterval, new ActionListener() {
								public void actionPerformed(ActionEvent ae)
								{
									// When the timer fires, the grid button and the matching
									// category button are selected before switching to
									// single-category mode.
									m_ButtonGrid.setSelected(true);
									m_Parent.setCategoryButtonSelected(currentcat);
									
									setMode(2);
								}
							});
							clicktimer.setRepeats(false);
							clicktimer.start();
						}
						return;
					}
				} else
				{	
					if (imagerects == null || currentcat < 0)
						return;
					ArrayList<CDecodedImage>[] pics = getPics();
					if (me.getClickCount() == 1 || me.getClickCount() == 2)
					{
						int sel = -1;
						int lowsel = -1;
						int c = 0;
						Rectangle lowrec = null;
						int cat = -1;
						int lowrecheight = 0;
						// Height of the clickable comment/date strip under a thumbnail: 36 with
						// comment and a date, 18 with only one of them, 0 with neither.
						if (showComment && (showImageDate || showUpdateDate))
							lowrecheight += thumbdesc;
						if (showComment && !showImageDate && !showUpdateDate)
							lowrecheight += thumbdesc / 2;
						if (!showComment && (showImageDate || showUpdateDate))
							lowrecheight += thumbdesc / 2;
						// Index of a category whose heading box was clicked; its expansion state
						// is toggled after the scan.
						int expandedcat=-1;
						if (mode!=4)
						{
							overall: for (int i = 0; i < maxcats; i++)
							{
								if (!intramode && mode >= 2
										&& i != currentcat)
									continue;
								if (imagerects[i] == null)
									continue;
	
									c = 0;
									Rectangle catrec = null;
									if (showSmallHeadings)
									{
										catrec = new Rectangle(12, imagerects[i][0].y - 50 + 12,
														56, 26);
									} else
									{
										catrec = new Rectangle(18, imagerects[i][0].y - 100 + 12,
														56, 56);
									}
									if (catrec.contains(me.getPoint()))
									{
										expandedcat=i;
									}
									boolean expanded = true;
									if ((mode == 1) || (mode == 2 && intramode))
										expanded = expandedcats[i];
									if (!expanded)
										continue;
									for (Rectangle rec : imagerects[i])
									{
										// Grows the hit area 10 pixels left and up; the added
										// width and height only offset that shift, so the right
										// and bottom edges stay put.
										rec = new Rectangle(rec.x - 10, rec.y - 10, rec.width + 10, rec.height + 10);
										lowrec = new Rectangle(rec.x, rec.y + rec.height,
												rec.width, lowrecheight);
										// The hovered thumbnail is enlarged by 10%, so its comment
										// strip moves down by half the growth; e.g. height 162:
										// (163 * 1.1 - 163) / 2 = 8.15, so 8 pixels.
										if (onThumbnail && currentedit == c && currenteditcat == i)
										{
											int toffy = (int) (((rec.height + 1) * (1.1) - (rec.height + 1)) / 2.0);
											lowrec.y += toffy;
										}
										if (rec.contains(me.getPoint()))
										{
											sel = c;
											cat = i;
											break overall;
										}
										if (lowrec.contains(me.getPoint()))
										{
											lowsel = c;
											cat = i;
											break overall;
										}
										c++;
									}
							}
							// Flips the clicked category and calls setMode with the unchanged
							// mode.
							if (expandedcat>=0)
							{
								expandedcats[expandedcat]=!expandedcats[expandedcat];
								setMode(mode);
							}
						}
						else 
						{
							// Carousel clicks are matched against carouselrects by image index.
							if (carouselrects!=null)
							for (Integer reci : carouselrects.keySet())
							{
								if (reci==null) continue;
								Rectangle rec = carouselrects.get(reci);
								if (rec!=null && rec.contains(me.getPoint()))
								{
									int ci=reci;
									// A click on a side image places the current index one step
									// past the target and scrolls one step toward it; e.g. current
									// 5, click 3: current becomes 4, previous 5, r = -1, and the
									// scroll bar shows 3.
									if (curCarouselImage!=ci)
									{
										int r=0;
										if (curCarouselImage>ci)
										{
											r=-1;
											curCarouselImage=ci+1;
											prevCarouselImage=ci+2;
										} else {
											r=1;
											curCarouselImage=ci-1;
											prevCarouselImage=ci-2;
										}
										if (m_CarouselScrollBar!=null)
											m_CarouselScrollBar.setValue(ci);
										startScrollerThread(r);
										return;
									}
								}
								// The comment strip sits 9 pixels below the thumbnail height,
								// lowered further by a tenth of the rectangle height for the
								// carousel's larger centre image.
								lowrec = new Rectangle(rec.x, rec.y+thumbheight+9, rec.width, lowrecheight);
								if (mode == 4)
								{
									RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
									lowrec.y += (int) (rec.height/10.0);
									RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
								}
								if (lowrec.contains(me.getPoint()))
								{
									lowsel = reci;
									cat = currentcat;
									break;
								}
							}
							// A carousel click that is not on a comment strip selects the centre
							// image.
							if (lowsel < 0 )
							{
								sel = curCarouselImage;
							}
							cat = currentcat;
						}
						// Toggles the clicked image's selection, makes it the cursor of its
						// category and informs the listener; the carousel also calls setMode with
						// the current mode.
						if (sel >= 0 && pics!=null && pics[cat]!=null && sel < pics[cat].size())
						{
							m_AddCommentFadeCount = 0;
							currentsel = sel;
							CDecodedImage cdimage = pics[cat].get(currentsel);
							cdimage.toggleSelection();
							catcurs[cat] = sel;
							currentcat = cat;
							m_ImgOverviewListener.selectionChanged();
							repaint();
							if (mode == 4) setMode(mode);
						}
						// A click on the comment strip opens the in-place editor, but only when
						// comments are shown.
						if (lowsel >= 0)
						{
							if (showComment)
							{
								// Copies are kept because the editor is built later on the event
								// queue, after these locals are gone.
								final Rectangle r=new Rectangle(lowrec);
								final int l=lowsel;
								final int fcat=cat;
								// open an undecorated frame with a text field to edit the comment in place
								SwingUtilities.invokeLater(new Runnable()
								{
									volatile boolean pop_canceled = false;

									public void run()
									{
										final CDecodedImage cdimage = pics[fcat].get(l);
										// Only one editor frame is kept; an existing one is
										// disposed before a new one is made.
										if (frame!=null)
										{
											RxLogWriter.LOG.debug("Closing previous comments frame");
											frame.dispose();
											repaint();
										}
										RxLogWriter.LOG.debug("Creating new comments frame");
										frame=new JFrame();
										frame.setUndecorated(true);
										// The field starts with the image's attribute 2 text.
										final JTextField jt = new JTextField(cdimage.getCImage().getStringAttrib(2));
										jt.setBorder(null);
										jt.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
										jt.setHorizontalAlignment(SwingConstants.CENTER);
										frame.add(jt);
										// Saves the edited text; it is invoked explicitly from
										// Enter and focus loss and also runs for any property
										// change of the field while the frame is showing.
										PropertyChangeListener mpcl = new PropertyChangeListener()
											{
												@Override
												public void propertyChange(final PropertyChangeEvent ce) {
													if (frame.isShowing()) {
														RxLogWriter.LOG.debug("P:" + ce.getPropertyName() + ":" + ce.getNewValue());
														// For image type 9999 the text is saved as the
														// linked study's comment instead of an image
														// attribute.
														if (cdimage.getCImage().getImageType() == 9999)
														{
															CStudy cstudy = cdimage.getThumbnailLinkedStudy();
															if (cstudy != null)
															{
																Study newStudy = new Study(cstudy.getStudy());
																String comment = jt.getText();
																String savedComment = cdimage.getCImage().getStringAttrib(2,"");
																// Unchanged text saves nothing; otherwise the new
																// study carries the text, the editing user, and zero
																// updated date and time.
																if (!comment.equals(savedComment))
																{
																	newStudy.setStudyComment(comment);
																	newStudy.setUpdatedDate(0);
																	newStudy.setUpdatedTime(0);
																	newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
																	try
																	{
																		newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy,m_App.getCurrentUser().getUserToken());
																	}
																	catch (Exception ex) {
																		RxLogWriter.LOG.error(ex);																
																	}
																	cstudy.setStudy(newStudy);
																	String studyCom = null;
																	// The shown text is the template description
																	// followed by the comment, with a leading copy of
																	// the description stripped; e.g. description "Ceph"
																	// and text "Ceph front": substring(5) gives "front",
																	// so the result is "Ceph front".
																	String tem = cstudy.getCTemplate().getTemplate().getDescription();
																	if (tem != null)
																		studyCom = tem;
																	if (comment != null)
																	{
																		if (studyCom!=null)
																		{
																			if (comment.contains(tem))
																				comment = comment.substring(tem.length() + 1);
																			studyCom += " " + comment;
																		}
																		else
																			studyCom = comment;
																	}
																	if (studyCom!=null)
																	{
																		cdimage.getCImage().replaceAttribute(2, studyCom);
																	}
																}
															}
														} else
														{
															// Whitespace-only text is stored as null, which
															// means the comment is removed.
															String t=jt.getText();
															if (t.trim().length()<1)
																t=null;
															ImageAttrib olda=cdimage.getCImage().getAttrib(2);
															// Keeps the previous text and a separate copy of the
															// old attribute to pass as the old value to the
															// update call.
															String oldsval=olda!=null && olda.getStringValue()!=null?new String(olda.getStringValue()):null;
															if (olda!=null)
															{
																olda=new ImageAttrib(olda);
																if (olda.getStringValue()!=null)
																	olda.setStringValue(new String(olda.getStringValue()));
															}
															ImageAttrib ia=null;
															// An attribute with an ID of 1 or more exists and is
															// updated, unless its text is unchanged.
															if (olda!=null && olda.getAttribID()>=1)
															{
																RxLogWriter.LOG.debug("ImageBrowserPanel:update comment attrib:"+t);
																ia=new ImageAttrib(olda);
																if (oldsval!=null && oldsval.equals(t))
																{
																	RxLogWriter.LOG.debug("ImageBrowserPanel:no need to update duplicate attrib:"+t);
																	repaint();
																	return;
																}
															} else
															{
																// Otherwise a new attribute 2 for this image is
																// inserted, but an empty comment inserts nothing.
																RxLogWriter.LOG.debug("ImageBrowserPanel:insert new comment attrib:"+t);
																olda=null;
																ia=new ImageAttrib();
																ia.setAttribType(2);
																ia.setImageID(cdimage.getCImage().getImageID());
																if (t==null)
																{
																	RxLogWriter.LOG.debug("ImageBrowserPanel:no need to insert new null attrib:"+t);																	
																	repaint();
																	return;
																}
															}
															ia.setStringValue(t);															
															ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
															
															try
															{
																// The returned attribute replaces the cached one; a
																// failure is only logged.
																ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda, ia,m_App.getCurrentUser().getUserToken());
																cdimage.getCImage().replaceAttribute(inserted);
															} catch (Exception ex)
															{
																RxLogWriter.LOG.debug("ImageBrowserPanel:error updating comment attrib");
																RxLogWriter.LOG.error(ex);
															}
															// The cached attribute 2 text is then set to the
															// edited text.
															cdimage.getCImage().replaceAttribute(2, t);
														}
														// Redraws and asks the listener to refresh the image
														// list so the new text is shown.
														paintDone = false;
														repaint();
														m_ImgOverviewListener.refreshImageList(false);
													}
												}};
										jt.addPropertyChangeListener(mpcl);
										// Enter saves and closes the editor.
										jt.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent ae)
											{
												RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:JTextField:actionPerformed:"+ae);
												mpcl.propertyChange(new PropertyChangeEvent(ae.getSource(),"Update",null,null));
												frame.dispose();
												repaint();
											}});
										// Escape restores the stored text and marks the edit
										// canceled, so the focus loss that follows does not save
										// it.
										jt.addKeyListener(new KeyAdapter() {
											public void keyPressed(KeyEvent ke) {
												if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_ESCAPE)
												{
													RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:keyPressed:"+ke);
													jt.setText(cdimage.getCImage().getStringAttrib(2));
													pop_canceled=true;
													frame.dispose();
													repaint();
												}
											}
										});
										// Places the field at the bottom of the comment strip, 3
										// pixels in from the left and 2 pixels lower, with the
										// strip's width and the field's preferred height.
										m_PopX = r.x + 3;
										m_PopY = (r.y + r.height) - jt.getPreferredSize().height + 2;
										r.height = jt.getPreferredSize().height;
										Dimension jtd = new Dimension(r.width, r.height);
										jt.setMinimumSize(jtd);
										jt.setPreferredSize(jtd);
										jt.setMaximumSize(jtd);
										jt.setSize(jtd);
										Point po=new Point(m_PopX,m_PopY);
										RxLogWriter.LOG.debug("popupMenujtSize:"+jtd+":X:"+m_PopX+":Y:"+m_PopY);
										// The frame is a top-level window, so panel coordinates
										// are converted to screen coordinates before positioning.
										SwingUtilities.convertPointToScreen(po,ImageBrowserPanel.this);
										frame.setSize(jtd);
										frame.setLocation(po);
										frame.setVisible(true);
										frame.toFront();
										frame.requestFocus();
										frame.repaint();
										// When the frame gets focus the field asks for it, on a
										// later event-queue turn.
										frame.addFocusListener(new FocusAdapter()
										{

											@Override
											public void focusGained(final FocusEvent e)
											{
												SwingUtilities.invokeLater(jt::requestFocus);
											}

											@Override
											public void focusLost(final FocusEvent e)
											{

											}
										});
										jt.addFocusListener(new FocusAdapter()
										{
											// Selecting all text on focus lets typing replace the
											// old comment.
											public void focusGained(final FocusEvent e) {
												SwingUtilities.invokeLater(jt::selectAll);
											}
											// Leaving the field saves unless Escape canceled, and
											// always closes the editor.
											public void focusLost(final FocusEvent e) {
												if (!pop_canceled)
													mpcl.propertyChange(new PropertyChangeEvent(e.getSource(),"Update",null,null));
												frame.dispose();
											}
										});
									}});
							}
						}
					}
					// Double click opens the image: the carousel's centre image, or the image
					// selected by this click.
					if (me.getClickCount()==2)
					{
						if (mode==4)
							currentsel = curCarouselImage;
						if (currentsel >= 0 && currentsel < pics[currentcat].size())
						{
							CDecodedImage cdimage = pics[currentcat].get(currentsel);
							Integer imageID=cdimage.getImageID();
							
							if (m_ImgOverviewListener != null && cdimage!=null)
							{
								doubleClickImageOrImageStack(cdimage);
								onDoubleClick();
							}
						}
					}
				}
			}
		});
		reset();
	}
	public void setPersonId(int newPersonId) {
		personId = newPersonId;
	}


	/**
	 * Get the selected image(s) in the panel
	 * @return ArrayList of selected <code>CDecodedImage</code>
	 */
	protected ArrayList<CDecodedImage> getSelectedImages() {
		int i, j;
		ArrayList<CDecodedImage> selected_images = new ArrayList<CDecodedImage>();

		ArrayList<CDecodedImage>[] pics = getPics();

		if (pics != null && pics.length > 0) {
			for ( i = 0; i < pics.length; ++i) {
				if (pics[i] != null) {
					for ( j = 0; j < pics[i].size(); ++j) {
						if ( pics[i].get(j).isSelected() ) {
							selected_images.add( pics[i].get(j) );
						}
					}
				}
			}
		}
		return selected_images;
	}

	int sortingSetting = 0;
	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
  /**
   * Images of the intraoral category, used instead of the per-category lists while intramode is
   * on.
   */
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	ArrayList<CDecodedImage> volumeImages;
	ArrayList<CDecodedImage> caseImages;
	ArrayList<CDecodedImage> attImages;
	ArrayList<CDecodedImage> studyImages;
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;

	/**
	 * When set, the centre item tilts the same way as the items to its right.
	 */
  boolean cardir = false;
    // Thumbnail height slider parameters
	/**
	 * These are shared by all instances: 66 and 230 are the lower and upper bounds, and 144 is the
	 * starting size.
	 */
	public static int m_ThumbnailSizeMin = 66;
   	public static int m_ThumbnailSize = 144;
    /**
     * Bounds of the height slider. The JSlider constructor throws IllegalArgumentException when
     * the starting thumbheight lies outside 66 to 230.
     */
   	public static int m_ThumbnailSizeMax = 230;
	/**
	 * The one comment editor window at a time, replaced on each new edit.
	 */
	private JFrame frame;

  /**
   * Preferred size from the last layout. In the single-row branch it is the same object as
   * extentSize, so growing one grows the other.
   */
	/**
	 * Full painted size; while null, painting falls back to the default JPanel behaviour.
	 */
	/**
	 * Full content size; the wheel handler clamps viewport targets to it minus the visible extent.
	 */
	Dimension largesize = null;

  /**
   * Only one setMode call at a time
   */
  private volatile boolean inSetMode = false;

  /**
   * The animation thread requests a repaint only while this is true and then clears it, so at most
   * one repaint request is outstanding until the flag is set again.
   */
  /**
   * Cleared when setMode starts a new layout.
   */
	/**
	 * Set to true each time a carousel paint returns; volatile makes the write visible to other
	 * threads.
	 */
	/**
	 * Read and written from several handlers; declared volatile so the value is seen across
	 * threads.
	 */
	volatile boolean paintDone = true;
	
  /**
   * onDoubleClick hides this bar when the overview closes, and it may be null.
   */
  /**
   * Horizontal bar for mode 4, which setMode builds only while this is null. It lives in the main
   * frame's layered pane rather than in the scroll pane, and its value is the current carousel
   * image index.
   */
	/**
	 * Carousel scroll bar, kept at the image index whenever the carousel is stepped by wheel or
	 * click.
	 */
	JScrollBar m_CarouselScrollBar;
  JScrollBar oldcsb;

	/**
	 * One scratch ARGB buffer per worker slot, created lazily with one entry per CPU and reused
	 * while its size still matches.
	 */
  BufferedImage[] bfr;
  /**
   * Back buffer filled in mode 4 by calling paintComponent with prerend set; reallocated only when
   * largesize changes.
   */
	/**
	 * Pixel snapshot the carousel workers sample from. It is read through DataBufferInt and
	 * indexed with the imagerects coordinates, so it must be int-packed and laid out like the
	 * list.
	 */
  BufferedImage scrb;

	/**
	 * In mode 4, paints the list layout of currentcat over a grey gradient instead of the bent
	 * carousel, and treats every thumbnail as hovered for the zoom.
	 */
  boolean             prerend             = false;
	RxDialog m_OptionsDialog;

  /**
   * Both tables are keyed by image ID: one holds the finished icon, the other the hashCode of the
   * source image it was drawn from.
   */
    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
  private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

  private Image getNoPreviewImage(CDecodedImage cdi) {
    CImage cimage = cdi.getCImage();

    // For this subtype, attribute 1100 gives an int type and attribute 1000 the original file
    // name. -1 and the empty string stand for an absent attribute.
    if (cimage.getImageInfo().getImageSubType() == 111) {
      ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
      ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);

      int cadcamType = -1;
      String cadcamOrigName = "";

      if (cadcamStlTypeAttrib != null) {
        cadcamType = cadcamStlTypeAttrib.getIntValue();
      }
      if (stlOrigNameAttrib != null) {
        cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
        cadcamOrigName = cadcamOrigName.toLowerCase();
      }
      boolean isUpper = false;

      CSurfaceOverlay surfaceOverlay = null;
      // Only the first surface overlay is consulted, and a data position of 1 marks the upper jaw.
      if (cimage.getCSurfaceOverlays() != null && !cimage.getCSurfaceOverlays().isEmpty()) {
        surfaceOverlay = (CSurfaceOverlay) cimage.getCSurfaceOverlays().getFirst();
        isUpper = surfaceOverlay.getDataPosition() == 1;
      }


      // When neither attribute is present, the overlay alone decides: a restoration model wins,
      // then the subtype, and unrecognised subtypes fall back to the upper or lower icon.
      if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
        if (surfaceOverlay == null) {
          return m_STLImage.getImage();
        } else {
          if(surfaceOverlay.isRestorationModel()) {
            return ImageBrowserPanel.m_CadCamRestoration.getImage();
          }
          switch (surfaceOverlay.getSubType().toLowerCase()) {
            case "prep", "preop", "waxup", "unknown" -> {
              return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
            }
            case "scanbody" -> {
              return isUpper ? ImageBrowserPanel.m_CadCamScanbodyUpper.getImage() : ImageBrowserPanel.m_CadCamScanbodyLower.getImage();
            }
            case "bite" -> {
              return ImageBrowserPanel.m_CadCamBuccal.getImage();
            }
            case "open" -> {
              return ImageBrowserPanel.m_CadCamBite.getImage();
            }

            default -> {
              return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
            }
          }
        }
      } else {
        // Tests run in this order, and a file-name suffix or a stored type can match. For example,
        // "crown_upper.stl" hits the "upper.stl" test before the "crown" test and gets the upper
        // icon.
        if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
          return isUpper ? ImageBrowserPanel.m_CadCamUpper.getImage() : ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
          return ImageBrowserPanel.m_CadCamBuccal.getImage();
        } else if (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
          return ImageBrowserPanel.m_CadCamBite.getImage();
        } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
          return ImageBrowserPanel.m_CadCamBite.getImage();
        } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
          return ImageBrowserPanel.m_CadCamUpper.getImage();
        } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
          return ImageBrowserPanel.m_CadCamLower.getImage();
        } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || cadcamOrigName.contains("restoration") || cadcamType == 0) {
          return ImageBrowserPanel.m_CadCamRestoration.getImage();
        } else {
          return m_STLImage.getImage();
        }
      }
    } else if (cimage.getImageInfo().getImageSubType() == 112) {
      // Only the exact text "Segmented upper jaw" selects the upper icon; any other value gives
      // the lower one.
      if(cimage.getStringAttrib(2).equals("Segmented upper jaw")) {
        return ImageBrowserPanel.m_JawTrackingUpperSegment.getImage();
      }
      else {
        return ImageBrowserPanel.m_JawTrackingLowerSegment.getImage();
      }
    } else if (cimage.getImageInfo().getImageSubType() == 113) {
      if(cimage.getStringAttrib(2).equals("IO-Scan upper")) {
        return ImageBrowserPanel.m_JawTrackingUpperIoScan.getImage();
      }
      else {
        return ImageBrowserPanel.m_JawTrackingLowerIoScan.getImage();
      }
    }
    else if(cimage.getImageInfo().getImageType() == 12 || (cimage.getImageInfo().getImageType() == 9 && cimage.getImageInfo().getImageSubType() == 130)) {
      return ImageBrowserPanel.m_CadCamProject.getImage();
    } else {
      return m_NoPreviewImageDarker.getImage(); // default no preview image here.
    }
  }

  /**
   * A cached icon is reused only when the current source image, chosen in the same order as below
   * (thumbnail, display image, placeholder), has the stored hash. Since Image does not override
   * hashCode, a new image object normally forces a rebuild.
   */
  private ImageIcon getIconImage(CDecodedImage cdi) {
    ImageIcon ii = m_ImageIconCache.get(cdi.getImageID());
    if (ii != null) {
      Integer hash = m_ImageIconHashCache.get(cdi.getImageID());
      Image bib = cdi.getImageThumbnail();
      if (bib == null) bib = cdi.getDisplayImage(true);
      if (bib == null) {
        bib = getNoPreviewImage(cdi);
      }
      if (hash.equals(bib.hashCode())) {
        return ii;
      }
    }
    // The canvas is four pixels taller than wide, and the translate below shifts the drawing down
    // by those four pixels.
    BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2 = image.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      g2.translate(0, 4);

      Image bi = cdi.getImageThumbnail();
      if (bi == null) bi = cdi.getDisplayImage(true);
      if (bi == null) {
        bi = getNoPreviewImage(cdi);
      }

      final int pw = bi.getWidth(null);
      final int ph = bi.getHeight(null);

      // crop the centered square of the source image
      int sxoff = 0;
      int syoff = 0;
      int sw = pw;
      int sh = ph;
      // For a 200x100 source, sw becomes 100 and sxoff 50. After trimming four pixels per side,
      // the region 54..146 by 4..96 is scaled into the 50x50 area at 5..55.
      if (pw <= ph) {
        sxoff = 0;
        sh = pw;
        syoff = (ph - pw) / 2;
      } else {
        syoff = 0;
        sw = ph;
        sxoff = (pw - ph) / 2;
      }

      g2.drawImage(bi, 5, 5, 55, 55, 0 + sxoff + 4, 0 + syoff + 4, (0 + sw - 4) + sxoff, (0 + sh - 4) + syoff, null);

      // A 3-pixel black rounded frame is drawn first, then a translucent white-to-grey gradient
      // rim just inside it. The saved paint is restored afterwards.
      g2.setColor(Color.BLACK);
      g2.setStroke(new BasicStroke(3));
      g2.drawRoundRect(3, 3, 54, 54, 20, 20);

      g2.setStroke(new BasicStroke(3));
      GradientPaint gp = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
      Paint oldp = g2.getPaint();

      g2.setPaint(gp);
      g2.drawRoundRect(4, 4, 52, 52, 16, 16);
      g2.setPaint(oldp);

      g2.dispose();
      ii = new ImageIcon(image);
      // Icon and source hash are stored together under the same ID, which is what the reuse test
      // at the top of this method relies on.
      m_ImageIconCache.put(new Integer(cdi.getImageID()), ii);
      m_ImageIconHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
      return ii;
  }

  /**
   * Get image arrays in category order.
   *
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public ArrayList<CDecodedImage>[] getPics() {
    // A new array is built on every call, but its entries are the panel's own lists, not copies.
    // Non-basic mode adds the volume, case and attachment lists, and drops the study list.
    ArrayList<CDecodedImage>[] pics = null;
    if (intramode) {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{intraOtherImages, intraPeriapicalImages, intraBitewingImages};
    } else
    if (m_BasicMode) {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, studyImages};
    } else {
      pics = (ArrayList<CDecodedImage>[]) new ArrayList[]{panImages, cbctImages, cephImages, photoImages, intraImages, volumeImages, caseImages, attImages};
    }
    return pics;
  }

  /**
   * A person ID of 0 yields an empty string, and an ID with no matching user is returned as its
   * digits (42 gives "42"). The user list is searched linearly on every call.
   */
  public String getPersonName(int personid) {
    if (personid == 0) return "";
    for (CUser user : m_App.getUserList(false)) {
      if (user.getPersonID() == personid) return user.getName();
    }
    return "" + personid;
  }

  @Override
  public Point getToolTipLocation(MouseEvent we) {
    return new Point(m_PopX, m_PopY);
  }

	/**
	 * Index of the carousel's centre image; prevCarouselImage holds the index it moves from when a
	 * step is started.
	 */
  /**
   * Carousel image index. It is clamped to 0 to image count minus 1 when the bar is built, and
   * reset to 0 on a mode change.
   */
    int curCarouselImage = 0;

  /**
   * Recomputes the whole layout for the requested mode from the current category, flags and image
   * lists. Because it changes Swing components directly, it belongs on the event thread. A call
   * arriving while another is still running is dropped, not queued, so that requested mode is
   * lost.
   */
  public void setMode(int modein)
  {
    if (modein == 0)
      modein = 1;
    RxLogWriter.LOG.debug("ImgOverviewPanel2:ImageBrowserPanel:setMode:" + modein);

    // Re-entry guard: a nested or overlapping call returns at once without changing anything. The
    // flag is reset at both return points below.
    if (inSetMode)
    {
      RxLogWriter.LOG.debug("ImageBrowserPanel:setMode already called:" + modein + ":" + mode);
      return;
    }
    inSetMode = true;

    // An open properties dialog is closed, and its location is kept in m_ManPopX and m_ManPopY.
    if (m_PropertiesDialog != null)
    { // close already open dialogs
      m_ManPopX = m_PropertiesDialog.getLocation().x;
      m_ManPopY = m_PropertiesDialog.getLocation().y;
      m_PropertiesDialog.dispose();
      m_PropertiesDialog = null;
    }

    int prevmode = mode;
    mode = modein;
    // Switching modes forgets the saved view position and rewinds the carousel; re-entering the
    // same mode keeps both.
    if (mode != prevmode)
    {
      storedPosition = null;
      curCarouselImage = 0;
    }
    boolean slider = false;

    // Thumbnails are 3:2, with spacing of a tenth of the width plus 10: a height of 100 gives
    // width 150 and spacing 25. Modes 3 and 4 use a fixed spacing of 20 and leave the size slider
    // disabled.
    if (mode == 1)
    {
      slider = true;
      thumbheight = m_AllImagesHeight;
      thumbwidth = thumbheight * 3 / 2;
      thumbdist = thumbwidth / 10 + 10;
    }
    if (mode == 2)
    {
      slider = true;
      // The intraoral view uses the all-images height instead of the grid height. That covers
      // being in intramode already, or about to enter it because currentcat is 4.
      if (showIntraCategories && (intramode || (currentcat == 4)))
        thumbheight = m_AllImagesHeight;
      else
        thumbheight = this.m_CategoryGridHeight;
      thumbwidth = thumbheight * 3 / 2;
      thumbdist = thumbwidth / 10 + 10;
    }
    if (mode == 3)
    {
      thumbheight = this.m_CategoryFilmstripHeight;
      thumbwidth = thumbheight * 3 / 2;
      thumbdist = 20;
    }
    if (mode == 4)
    {
      thumbheight = this.m_CategoryCarouselHeight;
      thumbwidth = thumbheight * 3 / 2;
      thumbdist = 20;
    }

    m_SliderScale.setEnabled(slider);

    // Opening category 4 in mode 2 switches to the three intraoral sub-categories, starting at the
    // first, with their own expanded flags. Leaving mode 2, or turning the sub-categories off,
    // ends intramode; staying in mode 2 keeps it.
    if (showIntraCategories && !intramode && mode == 2 && currentcat == 4)
    {
      intramode = true;
      currentcat = 0;
      this.catnames = catnames2;
      maxcats = 3;
      this.expandedcats = expandedcats2;
    }
    else if ((mode != 2) || !showIntraCategories)
      this.intramode = false;

    // Outside intramode the top-level list comes back: six categories with catnames3 in basic
    // mode, eight with catnames1 otherwise.
    if (mode != 2 || !intramode)
    {
      this.expandedcats = expandedcats1;
      if (this.m_BasicMode)
      {
        maxcats = 6;
        this.catnames = catnames3;
      }
      else
      {
        maxcats = 8;
        catnames = catnames1;
      }
    }

    // Fresh rectangle slots on every call, so categories skipped below stay null.
    imagerects = new Rectangle[maxcats][];

    // pics is indexed by the same category numbers as catnames.
    ArrayList<CDecodedImage>[] pics = getPics();

    // Date summaries and empty flags are rebuilt from scratch; a category without images gets "-"
    // and an empties flag.
    minmaxdates = new String[9];
    empties = new boolean[9];

    String intraminmax = "";

    // Finds the earliest and latest date in intraImages. Equal dates are formatted once; different
    // ones as "first - last". With no intraoral images the result is "-".
    if (intramode)
    {
      if (intraImages != null && !intraImages.isEmpty())
      {
        int c = intraImages.size();

        int ldate = intraImages.get(0).getImageInfo().getImageDate();
        int mdate = intraImages.get(0).getImageInfo().getImageDate();

        for (int j = 1; j < c; j++)
        {
          int cdate = intraImages.get(j).getImageInfo().getImageDate();

          if (cdate < ldate)
            ldate = cdate;
          if (cdate > mdate)
            mdate = cdate;
        }
        if (ldate == mdate)
          intraminmax = RxTimeTools.formatDate(ldate);
        else
          intraminmax = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
      }
      else
        intraminmax = new String("-");
    }

    // Same min/max scan per category. For example, image dates 5, 2 and 9 give ldate 2 and mdate
    // 9, shown as two formatted dates joined by " - ".
    for (int i = 0; i < maxcats; i++)
    {
      if (pics[i] != null && !pics[i].isEmpty())
      {
        int c = pics[i].size();
        int ldate = pics[i].get(0).getImageInfo().getImageDate();
        int mdate = pics[i].get(0).getImageInfo().getImageDate();
        for (int j = 1; j < c; j++)
        {
          int cdate = pics[i].get(j).getImageInfo().getImageDate();
          if (cdate < ldate)
          {
            ldate = cdate;
          }
          if (cdate > mdate)
            mdate = cdate;
        }
        if (ldate == mdate)
          minmaxdates[i] = RxTimeTools.formatDate(ldate);
        else
          minmaxdates[i] = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
      }
      else
      {
        minmaxdates[i] = new String("-");
        empties[i] = true;
      }
    }

    // Modes 2 to 4 head a single category. Mode 1 blanks the label with two lines of non-breaking
    // spaces, which keeps it two lines tall.
    if (mode >= 2)
    {
      ArrayList<CDecodedImage> curpics;
      // A currentcat of -1 yields an empty list and so the no-images heading. In intramode the
      // heading counts all intraoral images, not just the selected sub-category.
      if (currentcat >= 0)
        curpics = (intramode ? intraImages : pics[currentcat]);
      else
        curpics = new ArrayList<CDecodedImage>();

      int noofimages = 0;
      // A 26x26 transparent icon is drawn from the first image's thumbnail, falling back to its
      // display image when there is no thumbnail.
      Image iconb = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D) iconb.getGraphics();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      if (curpics != null && curpics.size() > 0)
      {
        noofimages = curpics.size();
        BufferedImage bi = curpics.get(0).getImageThumbnail();
        if (bi == null)
          bi = curpics.get(0).getDisplayImage(true);
        if (bi != null)
        {
          int pw = bi.getWidth();
          int ph = bi.getHeight();
          int sxoff = 0;
          int syoff = 0;
          int sw = pw;
          int sh = ph;
          // Crops the centred square of the source. For a 200x150 image, sw becomes 150 and sxoff
          // 25, so columns 25 to 175 are scaled into the box from 1 to 25.
          if (pw <= ph)
          {
            sxoff = 0;
            sh = pw;
            syoff = (ph - pw) / 2;
          }
          else
          {
            syoff = 0;
            sw = ph;
            sxoff = (pw - ph) / 2;
          }
          g2.drawImage(bi, 1, 1, 25, 25, sxoff, syoff, sxoff + sw, syoff + sh, null);
        }

        // Drawing a fully transparent colour with the Src composite erases a rounded band at the
        // edges, which rounds the icon's corners. The old composite is restored before the border
        // is drawn.
        Composite oldc = g2.getComposite();
        g2.setComposite(AlphaComposite.Src);
        g2.setColor(new Color(0, 0, 0, 0));
        g2.setStroke(new BasicStroke(2.0f));
        g2.drawRoundRect(-1, -1, 27, 27, 10, 10);
        g2.setComposite(oldc);

        // Rounded border shaded from dark at y 21 to light at y 25.
        GradientPaint gp = new GradientPaint(0, 21, new Color(0, 0, 0, 200), 0, 25, new Color(255, 255, 255, 200));
        Paint oldp = g2.getPaint();
        g2.setPaint(gp);
        g2.setStroke(new BasicStroke(1.0f));
        g2.drawRoundRect(0, 0, 25, 25, 10, 10);
        g2.setPaint(oldp);
        ImageIcon ic = new ImageIcon(iconb);

        // In DR mode the heading leaves out both the icon and the date range.
        if (m_Parent.m_isDR)
          m_LabelCategory.setIcon(null);
        else
          m_LabelCategory.setIcon(ic);
        String datestring = intramode ? intraminmax : minmaxdates[currentcat];
        // In small mode only the text before the first hyphen is kept, which is the start of a
        // date range.
        if (UITools.isInSmallXMode())
        {
          datestring = datestring.split("-")[0];
        }
        // First line is the category name; the small second line holds the date, the count, and
        // the singular or plural wording (3 images take the plural).
        m_LabelCategory.setText("<html>"
            + (intramode ? catnames1[4] : this.catnames[currentcat])
            + "<br><small>"
            + (m_Parent.m_isDR ? "" : datestring + ", ")
            + noofimages + " "
            + (noofimages > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE));
      }
      else
      {
        m_LabelCategory.setIcon(null);
        String catname = "";
        // The bounds check keeps a currentcat of -1 from indexing catnames.
        if ((currentcat >= 0) && currentcat < catnames.length)
          catname = (intramode ? catnames1[4] : this.catnames[currentcat]);

        m_LabelCategory.setText("<html>"
            + catname
            + "<br><small>"
            + ResImg.L_BROWSER_NO_IMAGES);
      }
      m_LabelCategory.setIconTextGap(8);

      // Hidden when the owner panel shows category buttons instead.
      if (m_Parent.m_CatButtons)
        m_LabelCategory.setVisible(false);
      else
        m_LabelCategory.setVisible(true);
    }
    else
    {
      m_LabelCategory.setIcon(null);
      m_LabelCategory.setText("<html>&nbsp<br><small>&nbsp");
    }

    m_IntraBorder.isVisible();
    boolean showIntraNav = false;
    // The navigator and its border appear only in intramode with showIntraNavigator set; otherwise
    // both are hidden.
    if (intramode && showIntraNavigator)
    {
      m_IntraNavigatorPanel.setVisible(true);
      m_IntraBorder.setVisible(true);
      showIntraNav = true;
    }
    else
    {
      m_IntraBorder.setVisible(false);
      m_IntraNavigatorPanel.setVisible(false);
    }

    // Visible extent starts from the scroll pane's grandparent size. It loses the date panel (its
    // width plus 6) and the tooth panel's minimum width when they are showing. If nothing positive
    // is left, the viewport's preferred size is used.
    Dimension extentSize = m_ImagePanelScroll.getParent().getParent().getSize();

    if (m_Parent.m_DatePanel.isShowing())
      extentSize.width -= (ImgOverviewPanel2.m_DatePanelWidth + 6);

    if (m_Parent.m_ToothPanel.isShowing())
      extentSize.width -= m_Parent.m_ToothPanel.getMinimumSize().width;

    if (extentSize.width <= 0 || extentSize.height <= 0)
    {
      extentSize = m_ImagePanelScroll.getViewport().getPreferredSize();
    }

    // The intra navigator's preferred width is taken off the layout width.
    if (showIntraNav)
    {
      extentSize.width -= m_IntraNavigatorPanel.getPreferredSize().width;
    }

    // Sets scroll bar policies per mode and takes the matching bar's width or height off the
    // extent, so thumbnails are not laid out under it.
    switch (mode)
    {
      case 0 :
      {
        m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        extentSize.height -= 8;
        break;
      }
      case 1 :
      {
        m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
        break;
      }
      case 2 :
      {
        m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
        break;
      }
      case 3 :
      {
        m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        if (m_ImagePanelScroll.getHorizontalScrollBar() != null)
          extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
        break;
      }
      case 4 :
      {
        m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        if (m_ImagePanelScroll.getHorizontalScrollBar() != null)
          extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
        break;
      }
      default :
        break;
    }

    // The scroll pane's own horizontal bar is removed in every mode; mode 4 uses a separate
    // floating bar instead.
    m_ImagePanelScroll.setHorizontalScrollBar(null);

    if (mode == 4)
    {
      // The bar range holds one value per image of the current category.
      int piccount = 0;
      if (currentcat >= 0 && pics != null && pics[currentcat] != null)
        piccount = pics[currentcat].size();
      // The bar is built only in basic mode, only while it does not exist yet, and only with the
      // container on screen. getLocationOnScreen needs a showing component.
      if (m_BasicMode && m_CarouselScrollBar == null && m_ScrollerContainer.isShowing())
      {

        // With no images the bar gets an all-zero range. Otherwise curCarouselImage is clamped
        // first (7 with 5 images becomes 4), and the bar spans 0 to piccount with a visible amount
        // of 1.
        if (piccount < 1)
        {
          m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
        }
        else
        {
          if (curCarouselImage < 0)
            curCarouselImage = 0;
          if (curCarouselImage + 1 > piccount)
            curCarouselImage = piccount - 1;
          m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,
                curCarouselImage,
                1, /* visible */
                0, /* min */
                piccount /* max */
          );
        }
        m_CarouselScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        m_CarouselScrollBar.setBackground(Color.BLACK);

        ((RootPaneContainer) m_App.getMainFrame()).getLayeredPane().add(m_CarouselScrollBar,
            JLayeredPane.PALETTE_LAYER);

        // Converts the container's screen position into layered-pane coordinates by subtracting
        // the frame's screen position and insets. The bar then sits at the container's bottom
        // edge, raised by its own 15-pixel height.
        Point pos = m_ScrollerContainer.getLocationOnScreen();
        Point mfpos = m_App.getMainFrame().getLocationOnScreen();

        Insets mfinsets = m_App.getMainFrame().getInsets();

        m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
            pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);

        m_CarouselScrollBar.setAlignmentX(0f);
        m_CarouselScrollBar.setAlignmentY(0f);

        m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));

        // These listeners keep the bar's visibility in step with the container: it shows only
        // while the container is showing and the mode is 4. The hierarchy check runs later on the
        // event thread via invokeLater.
        m_ScrollerContainer.addHierarchyListener(new HierarchyListener()
        {

          public void hierarchyChanged(HierarchyEvent he)
          {
            SwingUtilities.invokeLater(new Runnable()
            {

              public void run()
              {
                if (!m_ScrollerContainer.isShowing())
                {
                  if (m_CarouselScrollBar != null)
                    m_CarouselScrollBar.setVisible(false);
                }
                else if (mode == 4 && m_CarouselScrollBar != null)
                  m_CarouselScrollBar.setVisible(true);
              }
            });
          }
        });

        // The imaging services provider is cast to a Component so that its own show and hide
        // events re-run the same check.
        IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
        ((Component) is).addComponentListener(new ComponentAdapter()
        {

          @Override
          public void componentShown(ComponentEvent ce)
          {
            if (m_ScrollerContainer != null)
            {
              if (!m_ScrollerContainer.isShowing())
              {
                if (m_CarouselScrollBar != null)
                  m_CarouselScrollBar.setVisible(false);
              }
              else if (mode == 4 && m_CarouselScrollBar != null)
                m_CarouselScrollBar.setVisible(true);
            }
          }

          @Override
          public void componentHidden(ComponentEvent ce)
          {
            if (m_ScrollerContainer != null)
            {
              if (!m_ScrollerContainer.isShowing())
              {
                if (m_CarouselScrollBar != null)
                  m_CarouselScrollBar.setVisible(false);
              }
              else if (mode == 4 && m_CarouselScrollBar != null)
                m_CarouselScrollBar.setVisible(true);
            }
          }
        });

        // When the container itself is shown or hidden, the bar follows mode 4 directly.
        m_ScrollerContainer.addComponentListener(new ComponentAdapter()
        {

          @Override
          public void componentShown(ComponentEvent ce)
          {
            if (mode == 4)
            {
              if (m_CarouselScrollBar != null)
                m_CarouselScrollBar.setVisible(true);
            }
            else
            {
              if (m_CarouselScrollBar != null)
                m_CarouselScrollBar.setVisible(false);
            }
          }

          @Override
          public void componentHidden(ComponentEvent ce)
          {
            if (m_CarouselScrollBar != null)
              m_CarouselScrollBar.setVisible(false);
          }
        });

        // Moving the bar sets curCarouselImage one step short of the new value in the direction of
        // travel, then passes the offset to startScrollerThread. From 2 to 5 gives r 3 and
        // curCarouselImage 4; from 5 to 2 gives r -3 and curCarouselImage 3. Any running scroller
        // thread is interrupted and dropped first.
        m_CarouselScrollBar.addAdjustmentListener(new AdjustmentListener()
        {

          public void adjustmentValueChanged(AdjustmentEvent ae)
          {
            int v = m_CarouselScrollBar.getValue();
            // No-op when the value already matches, for example after the range is reset to the
            // current image.
            if (v == curCarouselImage)
              return;
            int r = v - curCarouselImage;
            curCarouselImage = r > 0 ? v - 1 : v + 1;
            if (scrollerthread != null)
            {
              try
              {
                scrollerthread.interrupt();
              }
              catch (Throwable e)
              {
              }
              scrollerthread = null;
            }
            startScrollerThread(r);
          }
        });
      }
      else if (m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null && m_BasicMode)
      {
        Point pos = m_ScrollerContainer.getLocationOnScreen();
        Point mfpos = m_App.getMainFrame().getLocationOnScreen();

        Insets mfinsets = m_App.getMainFrame().getInsets();

        m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
            pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);
        m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));
        m_CarouselScrollBar.getModel().setRangeProperties(curCarouselImage, 1, 0, piccount, false);
      }

      // Shown only while this panel itself is showing.
      if (isShowing() && m_CarouselScrollBar != null)
        m_CarouselScrollBar.setVisible(true);

    }
    else
    {
      // Other modes hide the carousel bar but keep the object for the next switch to mode 4.
      if (m_CarouselScrollBar != null)
      {
        m_CarouselScrollBar.setVisible(false);
      }
      if (m_ImagePanelScroll.getHorizontalScrollBar() != null)
      {
        m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
        m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
      }
    }

    // Applies the new scroll bar policies and visibilities right away.
    m_ImagePanelScroll.revalidate();
    m_ImagePanelScroll.invalidate();
    m_ImagePanelScroll.validate();

    paintDone = false;
    int w = extentSize.width;
    // Thumbnails per row: the width minus both margins, plus one spacing because the last
    // thumbnail needs none, divided by thumbnail width plus spacing. For 800 pixels, width 150 and
    // spacing 25: (800 - 40 + 25) / 175 = 4.
    int maxperline = (w - thumbedgedist * 2 + thumbdist) / (thumbwidth + thumbdist);
    if (maxperline < 1) // maxperline should be at least 1 to prevent division
                        // by zero
      maxperline = 1;
    if (mode == 0)
    {
      largesize = extentSize;
      setPreferredSize(largesize);
      revalidate();
      inSetMode = false;
      return;
    }
    int neededh = 0;
    int neededw = 0;
    int x, y;

    // Row height is thumbnail plus spacing plus the text band: 100 + 25 + 36 = 161 with a comment
    // and a date.
    int recheight = thumbheight + thumbdist;
    if (showComment && (showImageDate || showUpdateDate))
      recheight += thumbdesc;
    if (showComment && !showImageDate && !showUpdateDate)
      recheight += (thumbdesc / 2);
    if (!showComment && (showImageDate || showUpdateDate))
      recheight += (thumbdesc / 2);

    // Lays out categories from top to bottom, accumulating neededh, and neededw for the single-row
    // modes.
    for (int cat = 0; cat < maxcats; cat++)
    {
      // Outside intramode, modes 2 to 4 lay out only the current category.
      if (!intramode && mode >= 2 && cat != this.currentcat)
      {
        continue;
      }
      if (pics != null && pics[cat] != null)
      {
        int piccount = pics[cat].size();
        if (piccount < 1)
          continue; // empty categories will not produce a heading
        // Mode 1 and intramode reserve heading space: 40 pixels with small headings, 100
        // otherwise.
        if (mode == 1 || intramode)
          neededh += (showSmallHeadings ? 40 : 100);
        if (mode >= 2 && !intramode)
        {
          neededh += thumbedgedist;
          neededw += thumbedgedist;
        }
        // In mode 3 the single row is centred vertically. An extent height of 400 and a row height
        // of 161 shift it down by (400 - 181) / 2 = 109.
        int preneeded = neededh;
        if (mode == 3 && extentSize.height > (thumbedgedist + recheight))
          preneeded += (extentSize.height - (thumbedgedist + recheight)) / 2;
        // Collapsing applies only where headings are drawn. A collapsed category still gets
        // rectangles, but all of its rows stay at the first row's y.
        boolean expanded = true;
        if (mode == 1 || (mode == 2 && intramode))
          expanded = expandedcats[cat];

        // if mode is filmstrip or carousel all images are in one row.
        imagerects[cat] = new Rectangle[piccount];
        x = thumbedgedist;
        y = preneeded;
        // j counts thumbnails in the current row. It is set to -1 at the row's last slot so the
        // loop increment brings it to 0 for the next row; modes 3 and 4 never wrap.
        for (int i = 0, j = 0; i < piccount; i++, j++)
        {
          Rectangle imagerec = new Rectangle(x, y, thumbwidth, thumbheight);
          if ((mode == 3 || mode == 4) || (j < (maxperline - 1)))
          {
            x += thumbwidth + thumbdist;
          }
          else
          { // if more than one line the images of this
            // rectangle will start on next line
            j = -1;
            if (expanded)
              y += recheight;
            x = thumbedgedist;
          }
          imagerects[cat][i] = imagerec;
          // Scrolls to the catcurs thumbnail, placing its row thumbedgedist below the view top.
          // The move runs later on the event thread, after the new size set below is in place.
          if ((mode >= 2) && !intramode && (storedPosition == null)
                && i == catcurs[currentcat])
          {
            final int yp = imagerec.y - thumbedgedist;
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
              m_ImagePanelScroll.getViewport().setViewPosition(new Point(0, yp));
              revalidate();
              }
            });
          }
        }
        // With several rows, the row count is piccount divided by maxperline, rounded up: 10
        // images at 4 per row give 3 rows. The size never drops below the extent.
        if (mode != 3 && mode != 4 && piccount > maxperline && expanded)
        { // more than one full row of images exist
          int lines = piccount / maxperline;
          if (lines * maxperline < piccount)
            lines++;
          neededh += (lines * recheight);
          largesize = new Dimension(w, neededh);
          if (largesize.width < extentSize.width)
            largesize.width = extentSize.width;
          if (largesize.height < extentSize.height)
            largesize.height = extentSize.height;
        }
        else
        {
          // For one row or a collapsed category: a collapsed one adds no height, and the
          // single-row modes add one slot width per image to neededw.
          if (expanded)
          {
            neededh += recheight;
            if (mode == 3)
              neededw += (thumbwidth + thumbdist) * piccount;
            if (mode == 4)
              neededw += (thumbwidth + thumbdist) * piccount;
          }
          // largesize and extentSize are the same object from here on.
          largesize = extentSize;
          if (neededh > largesize.height)
            largesize.height = neededh;
          if (neededw > largesize.width)
            largesize.width = neededw;
        }
        // Mode 1 and intramode close each category by moving 2 pixels back with small headings, or
        // adding catdist otherwise.
        if (mode == 1 || intramode)
          neededh += (showSmallHeadings ? -2 : catdist);
      }
    }
    if (largesize == null)
      largesize = extentSize;
    if (mode == 2)
      largesize.height -= 2;
    // The preferred size and the viewport's view size both get the computed size, so the scroll
    // range matches the layout.
    setPreferredSize(largesize);

    if (m_ImagePanelScroll != null)
    {
      if (m_ImagePanelScroll.getViewport() != null)
      {
        m_ImagePanelScroll.getViewport().setViewSize(largesize);
      }
      m_ImagePanelScroll.revalidate();
    }

    // pre render to back buffer
    if (mode == 4)
    {
      // createImage returns null while the component is not displayable, so an ARGB image is made
      // instead.
      if (scrb == null || scrb.getWidth() != (int) largesize.getWidth() || scrb.getHeight() != (int) largesize.getHeight())
      {
        scrb = (BufferedImage) createImage((int) largesize.getWidth(), (int) largesize.getHeight());
        if (scrb == null)
        {
          scrb = new BufferedImage((int) largesize.getWidth(), (int) largesize.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }
      }
      if (scrb != null)
      {
        Graphics g = scrb.getGraphics();
        g.setClip(0, 0, (int) largesize.getWidth(), (int) largesize.getHeight());
        // prerend is true only for this paintComponent call, which draws the whole panel into
        // scrb.
        prerend = true;
        paintComponent(g);
        prerend = false;
        g.dispose();
      }

      // Mode 4 paints the navigator and its parent black; other modes give them this panel's
      // background.
      m_IntraNavigatorPanel.setBackground(Color.BLACK);
      m_IntraNavigatorPanel.getParent().setBackground(Color.BLACK);
    }
    else
    {
      m_IntraNavigatorPanel.setBackground(getBackground());
      m_IntraNavigatorPanel.getParent().setBackground(getBackground());
    }

    repaint();
    // A saved view position overrides the scroll to catcurs and is applied only once.
    if (storedPosition != null)
    {
      m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
      storedPosition = null;
    }
    inSetMode = false;
  }
	int prevCarouselImage = 0;
  /**
   * Fraction of one image step still to animate: it starts at -0.95 for a forward step or 0.95 for
   * a backward one and is eased to 0.0.
   */
	/**
	 * Fractional offset subtracted from every item's distance to the centre, so items can sit
	 * between whole positions.
	 */
	/**
	 * The wheel animation timer keeps its own jello counter, so this field is not the one it
	 * steps.
	 */
	double jello = 0.0;


	@Override
	public void paintComponent(Graphics g)
	{
		if (largesize == null) {
			super.paintComponent(g);
			return;
		}
		final int w = largesize.width;
		final int h = largesize.height;
		Graphics2D g2 = (Graphics2D) g;
		// With no images there is nothing to lay out: carousel mode fills black (blended at
		// m_Transparency when positive), other modes fill with the background colour.
		if (m_ImgContext == null || m_ImgContext.getImageCount() == 0) {

			if (mode == 4) {
				if (m_Transparency > 0.0f) {
					final Composite old = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Transparency));
					g2.setColor(Color.BLACK);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.setComposite(old);
				} else {
					g2.setColor(Color.BLACK);
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
			} else {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			return;
		}
		if (mode == 4) {
			// The gradient is anchored on where the first thumbnail would sit when centred and
			// zoomed by 1.25. Its top and bottom map to grey levels; for example, h=1000,
			// starty=200 and stopy=700 give highratio 0.2, so highi=196, and lowratio 0.3, so
			// lowi=73.
			if (prerend && m_Transparency > 0.0f) {
				int starty = 0;
				int stopy = h;
				int highi = 245;
				int lowi = 0;
				if ( imagerects != null && imagerects[currentcat] != null) {
					int thumbdescoff = 0;
					if (showComment && (showImageDate || showUpdateDate)) thumbdescoff += thumbdesc;
					if (showComment && !(showImageDate || showUpdateDate))
							thumbdescoff += thumbdesc/2;
					if (!showComment && (showImageDate || showUpdateDate))
							thumbdescoff += thumbdesc/2;

					Rectangle source = new Rectangle(imagerects[currentcat][0]);
					source.x -= 8;
					source.y -= 8;
					source.width += 16;
					source.height += thumbdescoff + 16;
					int souh = source.height;
					int drawwidth;
					double tilt = 0;
					drawwidth = source.width - (int) ((double) (tilt * 40));
					if (drawwidth < 40) drawwidth = 40;
					int drawxoff = (source.width - drawwidth)/2;
					int drawheight = source.height - (int) ((double) (tilt * 40));
					if (drawheight < 60) drawheight = 60;
					int drawyoff = (source.height - drawheight)/6;
					int vh = m_ImagePanelScroll.getViewport().getExtentSize().height;
					Rectangle car = new Rectangle();

					car.x = 0  + drawxoff;
					car.y = vh/2 - source.height/2 + drawyoff;
					car.width = drawwidth;
					car.height = drawheight;

					double add_zoom = 1.25;

					double newwidth = (double) car.width * add_zoom;
					double newheight = (double) car.height * add_zoom;

					double widthd = newwidth - car.width;
					double heightd = newheight - car.height;
					car.height = (int) newheight;
					car.width = (int) newwidth;
					car.x -= (int) (widthd / 2.0);
					car.y -= (int) (heightd / 2.0);
					starty = car.y;
					stopy = car.y + car.height;
					if (stopy> h) stopy = h;

					double highratio = starty/(double) h;
					double lowratio = (h - (double) stopy)/(double) h;
					highi = 245 - (int) (highratio * 245.0);
					lowi = 0 + (int) (lowratio*245.0);
					RxLogWriter.LOG.debug("STARTY:"+starty+":STOPY:"+stopy+":H:"+h+":highratio:"+
							highratio+":highi:"+highi+":lowratio:"+lowratio+":lowi:"+lowi);
					// Keeps both grey levels in 0..245, because the top of the zoomed rectangle
					// can be negative or lie below h.
					if (highi < 0) highi = 0;
					if (highi > 245) highi = 245;
					if (lowi < 0) lowi = 0;
					if (lowi > 245) lowi = 245;

					source = new Rectangle(imagerects[currentcat][0]);
					// The gradient runs from the top of the first thumbnail to 60 pixels below its
					// bottom and is clamped beyond those points.
					GradientPaint gp = new GradientPaint(0, source.y, new Color(highi, highi, highi, 0xFF),
						0, source.y + source.height + 60, new Color(lowi,lowi,lowi,0xFF));
					g2.setPaint(gp);
				}

				g2.fillRect(0, 0, w, h+30);
			} else if (!(m_Transparency > 0.0f)) {
				// Only reached when m_Transparency is not positive; with positive transparency and
				// no prerender, the carousel leaves the background unpainted.
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, w, h+30);
			}
		} else {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h+30);
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		// Text antialiasing follows the look-and-feel setting rather than being forced on.
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
			RomexisLookAndFeel.getTextAntialias() );
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);


		Dimension d = this.getSize();
		// pics is indexed by category, like imagerects, in every branch below.
		final ArrayList<CDecodedImage>[] pics = getPics();
		int thumbdescoff = 0;
		if (showComment && (showImageDate || showUpdateDate)) thumbdescoff += thumbdesc;
		if (showComment && !(showImageDate || showUpdateDate))
				thumbdescoff += thumbdesc/2;
		if (!showComment && (showImageDate || showUpdateDate))
				thumbdescoff += thumbdesc/2;

		// The paint thread splits the visible images between worker threads, waits for all of them
		// and only then returns, so this call blocks until the whole carousel is drawn.
		if (!prerend && mode == 4) {	// multithreaded performance sensitive rendering


			if (imagerects[currentcat] == null) {
				paintDone = true;
				return;
			}

			m_ImagePanelScroll.getViewport().getViewPosition();

			// The viewport extent, not the panel size, is used to centre items horizontally and
			// vertically.
			final int vw = m_ImagePanelScroll.getViewport().getExtentSize().width;
			final int vh = m_ImagePanelScroll.getViewport().getExtentSize().height;

			int cpus = Runtime.getRuntime().availableProcessors();

			final boolean threads_done[] = new boolean[cpus];
			final Thread[] threads = new Thread[cpus];
			// multithreaded
			class Worker implements Runnable {

				/**
				 * Each Worker bends its images into bfr[thread] and draws them on its own Graphics
				 * copy. Before drawing, it joins the threads in mythreads below its paintorder, so
				 * outer ranges are drawn first and items nearer the centre end up on top.
				 */
				int [] picstopaint;
				int rendered = 0;
				int thumbdescoff;
				Graphics g;
				int thread;
				int paintorder = 0;
				Thread[] mythreads;

				public Worker(int thread, int [] picstopaint, Graphics g, int thumbdescoff,
						int paintorder, Thread[] mythreads) {
					this.thumbdescoff = thumbdescoff;
					this.g = g;
					this.thread = thread;
					this.picstopaint = picstopaint;
					this.paintorder = paintorder;
					this.mythreads = mythreads;
				}

				@Override
				public void run() {
					final long starttime = System.nanoTime();
					Rectangle car;
					try {

					for (int image : picstopaint)
					{
						// Out-of-range indexes are skipped one at a time, so a stale list never
						// stops the rest of the worker's images.
						if (imagerects == null || imagerects[currentcat] == null) continue;
						if (image < 0 || image >= imagerects[currentcat].length)
						{
							continue;
						}

						// Grown by 8 on each side plus the text area, matching the padded region
						// taken from scrb.
						Rectangle source = new Rectangle(imagerects[currentcat][image]);
						source.x -= 8;
						source.y -= 8;
						source.width += 16;
						source.height += thumbdescoff + 16;

						int dist = image - curCarouselImage;
						int xpos;
						xpos = vw/2 + (source.width + ImageBrowserPanel.this.thumbdist) * dist
							- source.width/2;
						final double divisor;
						divisor = source.getHeight() * 0.05;
						double disttocur;
						double threestep = 0;

						// Within three positions of the centre, spacing is compressed
						// quadratically. For example, with source height 200, divisor is 10 and
						// distance 2 becomes 2-0.4-0.033=1.567 widths from the centre, so a
						// 150-wide item is offset by 235 pixels.
						disttocur = image - curCarouselImage - ImageBrowserPanel.this.jello;
						final double origdisttocur = disttocur;
						boolean negdist = (disttocur < 0);
						if (disttocur < 3.0 && disttocur > -3.0)
						{
							double dddisttocur = (disttocur / 6.0) / divisor;
							if (dddisttocur < 0)
								dddisttocur = -dddisttocur;
							double ddisttocur = (disttocur * disttocur) / divisor;
							disttocur = (negdist) ?
								disttocur + ddisttocur + dddisttocur :
								disttocur - ddisttocur - dddisttocur;
							threestep = source.width * disttocur;
							xpos = (int) (vw/2.0 + threestep - source.width/2.0 + 0.5);
						} else {	// flat slope
							// Beyond three positions the item sits at the compressed 3.0 place
							// plus height/2.5 per extra step, which is continuous with the curve
							// at ±3. With height 200 and distance 5, diff=2 gives 2.05 widths plus
							// 160 pixels, and disttocur grows to 2.25 to raise the tilt.
							double diff = (negdist) ? disttocur + 3.0 : disttocur - 3.0;
							double dddisttocur = (0.5) / divisor;
							if (dddisttocur < 0)
								dddisttocur = -dddisttocur;
							double ddisttocur = (9.0) / divisor;
							disttocur = (negdist) ?
									-3.0 + ddisttocur + dddisttocur :
									3.0 - ddisttocur - dddisttocur;
							threestep = source.width * disttocur;
							disttocur += diff * (source.height/2000.0);
							xpos = (int) (vw/2.0 + threestep + diff*(source.height/2.5) - source.width/2.0 + 0.5);
						}
						// Items lying fully outside the viewport are neither rendered nor recorded
						// in carouselrects.
						if (xpos + source.width < 0 || xpos > vw) continue;

						// The buffer is twice the source height: the upper half holds the bent
						// image and the lower half its mirrored reflection.
						if ((bfr[thread] == null) ||
								(bfr[thread].getWidth() != source.width) ||
								(bfr[thread].getHeight() != source.height * 2)
								)
							bfr[thread] = new BufferedImage(source.width, source.height*2,
									BufferedImage.TYPE_INT_ARGB);

						// create image in buffer
						int[] sdata = ((DataBufferInt)
							scrb.getRaster().getDataBuffer()).getData();
						// Both rasters are accessed as raw int arrays; a snapshot that is not
						// int-packed fails the cast, and the worker's catch logs it.
						int[] ddata = ((DataBufferInt)
							bfr[thread].getRaster().getDataBuffer()).getData();
						int sw = source.width;
						int sh = source.height;
						// Row stride of the snapshot, used to step from a pixel to the one above
						// it.
						final int bw = scrb.getWidth();

						// column height shrinks linearly across the width depending on the tilt
						double xwidth = sw;
						final double startyheight = sh;
						double tilt = (disttocur < 0) ? -disttocur : disttocur;
						if (tilt > 3.0) tilt = 3.0;
						// Tilt is capped at 3, so the far edge is at most 30 pixels shorter. For
						// example, sh=200, tilt 2 and width 150 give 180 at the far edge and a
						// change of about 0.133 pixels per column.
						final double stopyheight = sh - (tilt * 10.0);
						double ydecreasestep = (startyheight - stopyheight) / xwidth;
						double curyheight = startyheight;

						boolean reverse = false;
						// Items right of the centre start at the short height and grow across the
						// width, which makes them a mirror image of the items on the left.
						if (dist > 0) reverse = true;
						if (dist == 0 && cardir) reverse = true;

						if (reverse) {
							curyheight = stopyheight;
							ydecreasestep = -ydecreasestep;
						}

						double opa = 1.0;
						if (tilt > 0.1)
						{
							opa = 1.2 - (tilt * 0.2);
							if (opa < 0) continue;
							if (opa > 1.0) opa = 1.0;
						}
						double topa = opa - 0.3;
						if (topa < 0.5) topa = 0.5;
						topa = 0.7;
						double dopa;

						// Each column is sampled from the bottom of the source upward in steps of
						// sh/curyheight, so a column about curyheight pixels tall ends at row sh
						// of the buffer. With sh=200 and curyheight 180, about 181 rows are
						// written and the rows above are cleared.
						for (int x = 0; x < sw; x++)
						{
							double y, ystep;
							ystep = sh / curyheight;
							y = sh;
							// The reflection starts at brightness topa and loses 0.004 per row; at
							// 0.7 it fades out after 175 rows.
							dopa = topa;
							int desy = sh;
							int mdesy = (int) (y+1.5);
							int sourcexx = source.x + x;

							while (y >= 0)
							{
								int soffs, doffs;
								int val, val2;
								double r, g, b;
								double rd, ord;
								// Blends the pixel at row int(y) with the one above it, weighted
								// by the fractional part of y.
								rd = y - (int) y;
								ord = 1.0 - (rd);

								int alpha = 255;
								if (opa < 1.0)
								{
									alpha = (int)(opa * 255.0);
								}

								soffs = (source.y + (int) y) * bw + sourcexx;
								val = sdata[soffs];
								val2 = sdata[soffs - bw];
								r = rd * ((val & 0x00FF0000) >> 16) + (ord) * ((val2 & 0x00FF0000) >> 16);
								g = rd * ((val & 0x0000FF00) >> 8)  + (ord) * ((val2 & 0x0000FF00) >> 8);
								b = rd * ((val & 0x000000FF) >> 0)  + (ord) * ((val2 & 0x000000FF) >> 0);

								// Destination writes are bounds-checked and always opaque.
								doffs = desy * sw + x;
								if (doffs >= 0 && doffs < ddata.length)
									ddata[doffs] = 0xFF000000 | (int) r << 16 | (int)g << 8 | (int)b;

								//plot reflection
								if (!(dopa <= 0)) {
									r = dopa * r;
									g = dopa * g;
									b = dopa * b;
									alpha = (int) (255.0*dopa);
									dopa -= 0.004;

									// The reflection row starts just below sh and moves downward
									// while the image row moves upward, mirroring the column
									// around row sh.
									int moffs = mdesy * sw + x;
									if (moffs >= 0 && moffs < ddata.length)
										ddata[moffs] = 0xFF000000 | (int) r << 16 | (int)g << 8 | (int)b;
								}

								y -= ystep;
								desy--;
								mdesy++;
							}
							// Clears the rows left above a shortened column to transparent, so
							// stale pixels from an earlier item in the reused buffer do not show.
							for (; desy >= 0; desy--)
								if (desy * sw + x >= 0 && desy * sw + x < ddata.length) ddata[desy * sw + x] = 0;
							curyheight -= ydecreasestep;
						}

						int drawwidth;
						// Tilt also shrinks the drawn size by 40 pixels per unit, with floors of
						// 40 wide and 60 high; a 150-wide item at tilt 2 is drawn 70 wide.
						drawwidth = source.width - (int) ((double) (tilt * 40));
						if (drawwidth < 40) drawwidth = 40;
						int drawxoff = (source.width - drawwidth)/2;
						int drawheight = (source.height*2) - (int) ((double) (tilt * 40));
						if (drawheight < 60) drawheight = 60;
						int drawyoff = ((source.height*2) - drawheight)/6;

						car = new Rectangle();

						car.x = xpos  + drawxoff;
						// Centres the item itself, not the doubled buffer, vertically in the
						// viewport, so the reflection hangs below the centre line.
						car.y = vh/2 - source.height/2 + drawyoff;
						car.width = drawwidth;
						car.height = drawheight;

						double add_zoom = 3.0 - tilt;
						add_zoom = add_zoom * add_zoom * add_zoom; // 0-27, 1-8, 2-1, 3-0
						// The zoom is (3-tilt)³/108+1, giving 1.25 at the centre, about 1.074 at
						// tilt 1, 1.009 at tilt 2 and exactly 1 at tilt 3.
						add_zoom = add_zoom/27.0/4.0 + 1.0;

						double newwidth = (double) car.width * add_zoom;
						double newheight = (double) car.height * add_zoom;

						double widthd = newwidth - car.width;
						double heightd = newheight - car.height;
						car.height = (int) newheight;
						car.width = (int) newwidth;
						// Growth is split evenly on both sides so the zoom stays centred on the
						// item.
						car.x -= (int) (widthd / 2.0);
						car.y -= (int) (heightd / 2.0);

						// Hashtable's synchronized put lets all the workers record their
						// rectangles in the one shared table.
						ImageBrowserPanel.this.carouselrects.put(image, car);

						final Composite old = ((Graphics2D) g).getComposite();
						// Items more than four positions away fade by 1/8 per position: at
						// distance 8 the alpha is 0.5, and past about 11.6 the item is skipped.
						if (origdisttocur < -4 || origdisttocur > 4) {
							float fdist = (float) origdisttocur;
							if (fdist < 0) fdist = -fdist;
							final float alpha = (1.0f - (fdist-4.0f) / 8.0f);
							if (alpha < 0.05) continue;

							((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
						}
						// Only the first image waits in practice, because later joins on finished
						// threads return at once. An interruption ends this worker through the
						// catch below.
						if (paintorder > 0) {
							for (int t = 0; t < paintorder; t++) {
								if (mythreads[t] != null) {
									mythreads[t].join();
								}
							}
						}
						threads_done[thread] = true;
						// Untilted items are drawn with bicubic interpolation for sharpness, then
						// the hint is reset to bilinear.
						if (tilt < 0.1)		// no scaling
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						g.drawImage(bfr[thread],
							car.x, car.y, car.width, car.height, null);
						rendered++;
						if (tilt < 0.1)
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						((Graphics2D) g).setComposite(old);
					}

					} catch (final Exception e) {
						// An exception ends this worker's remaining images; the other workers
						// carry on.
						RxLogWriter.LOG.catching(e);
						threads_done[thread] = true;
					}
				}
			}

			// spawn threads
			final Worker[] workers = new Worker[cpus];
			// Sized to the CPU count on first use and kept across paints, so each slot's buffer is
			// reused.
			if (bfr == null)
				bfr = new BufferedImage[cpus];

			final int npics = imagerects[currentcat].length;
			// divide the images between the threads: the first half paints the images
			// before the current one, the second half the current one and those after it
			carouselrects = new Hashtable();

			Rectangle source = new Rectangle(imagerects[currentcat][0]);
			// Number of images handled on each side of the centre; for example, a 1200-wide view
			// with 150-wide items gives 8/2+6=10.
			final int fitsinview = (vw / source.width) / 2 + 6;
			final int start;
			final int stop;
			final int perthread;

			start = 0;
			perthread = fitsinview;
			stop = npics;

			if (stop >= start) {
				final int halfview = fitsinview/2;

				// The lower half of the worker slots paints the images left of the centre; the
				// remaining slots paint the centre and the images to its right.
				int hcpus = cpus/2;

				// The left group exists only when images precede the centre. It takes indexes from
				// max(0, current-fitsinview) up to the centre in equal chunks, and the last slot
				// takes the remainder. With current 5, fitsinview 10 and 4 slots, this gives
				// [0,1), [1,2), [2,3) and [3,5).
				if (curCarouselImage > 0) {
					int startpic, stoppic, range, percpu, i;
					startpic = curCarouselImage - fitsinview;
					stoppic = curCarouselImage;
					if (startpic < 0) startpic = 0;
					final Thread[] mythreads = new Thread[hcpus];

					range = stoppic - startpic;
					percpu = range/hcpus;
					if (percpu < 1) percpu = 1;
					for (i = 0; i < hcpus; i++) {
						int threadstart = startpic + percpu * i;
						int threadstop;
						threadstop = (i == hcpus-1) ? curCarouselImage : threadstart + percpu;
						boolean last = false;
						if (threadstop >= curCarouselImage) {
							threadstop = curCarouselImage;
							last = true;
						}

						int threadrange = (threadstop - threadstart);
						int[] imagestopaint = new int[threadrange];
						int ii = 0;
						for (int j = threadstart; j < threadstop; j++)
							imagestopaint[ii++] = j;

						// paintorder i means each left worker draws after the ones holding images
						// further left.
						workers[i] = new Worker(i, imagestopaint, g.create(), thumbdescoff, i, mythreads);
						threads[i] = new Thread(workers[i]);
						mythreads[i] = threads[i];
						threads[i].start();

						if (last)
							break;
					}
				}

				// The right group covers the centre up to fitsinview images after it, capped at
				// the list length.
				int startpic = curCarouselImage;
				int stoppic = curCarouselImage + fitsinview;
				if (stoppic > npics) stoppic = npics;

				// startpic .. stoppic
				int range = stoppic - startpic;
				int percpu = range/hcpus;
				if (percpu < 1) percpu = 1;

				Thread[] mythreads = new Thread[cpus - hcpus];
				int startcpu = cpus-1;
				// When there are fewer images than slots, the loop starts lower so each slot gets
				// one image. With 8 CPUs and 2 images, slot 5 takes current+1 and slot 4 takes the
				// centre.
				if (percpu == 1 && range < hcpus) {
					startcpu = hcpus + range - 1;
				}
				boolean last = false;
				int i;
				// Walks from the outermost right range inward. Slot hcpus always starts at the
				// centre, is the last one created and waits for the whole left group first, so the
				// centre item is drawn over everything.
				for (i = startcpu; i >= hcpus; i--) {
					int threadstart = (i == hcpus) ? curCarouselImage : startpic + percpu * (i-hcpus);
					int threadstop = (i == cpus-1) ? stoppic : threadstart + percpu;
					last = false;
					if (threadstart <= curCarouselImage) {
						threadstart = curCarouselImage;
						last = true;
						for (int it = 0; it < hcpus; it++)
							if (threads[it] != null)
							{
								try {
									threads[it].join();
								} catch (InterruptedException e) {
								}
							}
					}
					if (threadstop > stoppic) threadstop = stoppic;

					int threadrange = (threadstop - threadstart);
					if (threadrange < 1) threadrange = 1;
					int[] imagestopaint = new int[threadrange];
					// Filled in descending order, so within one worker the farthest item is drawn
					// first and the one nearest the centre last.
					int ii = threadrange-1;
					for (int j = threadstart; j < threadstop; j++)
						imagestopaint[ii--] = j;

					// The outermost right slot gets paintorder 0, and the mythreads index matches
					// paintorder, so inner slots join the outer ones.
					workers[i] = new Worker(i, imagestopaint, g.create(), thumbdescoff, cpus -1 -i, mythreads);
					threads[i] = new Thread(workers[i]);
					mythreads[cpus -1 -i] = threads[i];
					threads[i].start();
					if (last)
						break;
				}

				try {
					// The paint thread waits for every worker, so paintDone is only set after all
					// items are on screen.
					for (int lala = 0; lala < cpus; lala++)
						if (threads[lala] != null)
							threads[lala].join();
				} catch (final Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			paintDone = true;
			return;

		} else if (mode == 0)		// matrix
		{
			// draw images in cats
			int visibleCats = 0;
			// Counts which of the five category bits are set; only those categories get a tile.
			if ((m_Parent.m_ShowCats & 0x01) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x02) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x04) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x08) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x10) > 0) visibleCats++;

			int cd = (m_Parent.m_isDR) ? 20 : 40;
			// Tile size leaves room for six gaps across five tiles and is capped by the height.
			// For example, w=1200 and cd=40 give cw=192, and three visible tiles start at
			// xoff=272, centring the row.
			int cw = (w - 6*cd)/5;
			if (cw > h - cd*2) cw = h - cd*2;
			int xoff = (w - 2*cd - (cw*visibleCats + (visibleCats - 1)*cd)) / 2 + cd;
			int yoff = (h - cw)/2 - 20;

			Rectangle selRec = null;
			int visibleCount = -1;

			for (int i = 0; i < 5; i++)
			{
				// visibleCount is the screen slot, while catrects and the other per-category
				// arrays stay indexed by category.
				if ((m_Parent.m_ShowCats & (1 << i)) == 0) continue;
				visibleCount++;

				catrects[i] = new Rectangle(xoff + visibleCount*cw + visibleCount*cd, yoff, cw, cw);
				Rectangle inner = new Rectangle(xoff + visibleCount*cw + visibleCount*cd - 6, yoff - 6, cw + 12, cw + 12);

				if (pics[i] == null || pics[i].isEmpty())
				{
					g2.setColor(Color.BLACK);
					g2.setStroke(new BasicStroke(5f));
					g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 4, yoff - 4, cw + 8, cw + 8, 30,30);
				} else {

					// Cursors left over from a longer list are clamped to its last image.
					if (catcurs[i] >= pics[i].size())
						catcurs[i] = pics[i].size()-1;
					if (catcurspre[i] >= pics[i].size())
						catcurspre[i] = pics[i].size()-1;

					// During a scroll on the hovered tile, the previous image is drawn first and
					// the new one fades in over it.
					final int centerIndex = ((catcurscroll >= 0) && hasmouse[i]) ?
							catcurspre[i] : catcurs[i];
					BufferedImage bi = pics[i].get(centerIndex
							).getImageThumbnail();

					if (bi == null)
						bi = pics[i].get(catcurs[i]).getDisplayImage(true);

					if (bi != null)
					{
						int jumpoffset = 0;

						if ((catcurscroll >= 0) && hasmouse[i])
						{
							final int steph = (inner.height + 10) / 10;

							if ((catcurs[i] > catcurspre[i]))
								jumpoffset = -(steph*catcurscroll);
							else
								jumpoffset = steph*(catcurscroll);
						}

						if (hasmouse[i])
						{
						}
						bi = pics[i].get(centerIndex).getImageThumbnail();
						if(bi == null) bi = pics[i].get(centerIndex).getDisplayImage(true);
						if (bi != null)
						{	// draw A

							int pw = bi.getWidth();
							int ph = bi.getHeight();

							int sxoff = 0;
							int syoff = 0;
							int sw = pw;
							int sh = ph;
							// Crops the centre square out of the thumbnail; for example, 300x400
							// takes rows 50 to 350.
							if (pw <= ph)
							{
								sxoff = 0;
								sh = pw;
								syoff = (ph - pw)/2;
							} else {
								syoff = 0;
								sw = ph;
								sxoff = (pw - ph)/2;
							}

							g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1,
								sxoff, syoff, sxoff + sw, syoff + sh, null);
							drawPatches(
									new Rectangle(xoff + visibleCount*cw + visibleCount*cd
										- 10 + 10, yoff - 10 + 10, cw + 20, cw + 20),
										g2, pics[i].get(centerIndex));

							// The overlay alpha is 0.1 per scroll step, so step 5 shows the new
							// image at half strength.
							if ((catcurscroll > 0) && hasmouse[i])
							{	// draw B
								Composite oldc = g2.getComposite();
								g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f * catcurscroll));
								bi = pics[i].get(catcurs[i]).getImageThumbnail();
								if (bi == null) bi = pics[i].get(catcurs[i]).getDisplayImage(true);

								if (bi != null)
								{
									pw = bi.getWidth();
									ph = bi.getHeight();

									sxoff = 0;
									syoff = 0;
									sw = pw;
									sh = ph;
									if (pw <= ph)
									{
										sxoff = 0;
										sh = pw;
										syoff = (ph - pw)/2;
									} else {
										syoff = 0;
										sw = ph;
										sxoff = (pw - ph)/2;
									}

									g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1,
										inner.y + inner.height + 1,
										sxoff, syoff, sxoff + sw, syoff + sh, null);
									drawPatches( new Rectangle(xoff + visibleCount*cw + visibleCount*cd
										- 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(catcurs[i]));
								}
								g2.setComposite(oldc);
							}
						}

						if (hasmouse[i])
						{
							g2.setColor(getBackground());
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 10, yoff - 10, cw + 20, cw + 20, 34,34);
							selRec = new Rectangle(xoff + visibleCount*cw + visibleCount*cd - 10,
									yoff - 10, cw + 20, cw + 20);

						} else {
							g2.setColor(getBackground());
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 10, yoff - 10, cw + 20, cw + 20, 34,34);
						}

						g2.setStroke(new BasicStroke(3));
						// Light-to-dark bevel across the top half of the tile.
						GradientPaint gp = new GradientPaint(xoff + visibleCount*cw + visibleCount*cd, yoff,
							new Color(255, 255, 255, 64), xoff + visibleCount*cw + visibleCount*cd, yoff + cw/2,
							new Color(0, 0, 0, 64));

						Paint oldp = g2.getPaint();
						g2.setPaint(gp);
						g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 6, yoff - 6, cw+12, cw+12, 30,30);
						g2.setPaint(oldp);
					}
				}

				// Translucent plate under the tile. The name is drawn twice, 1 pixel apart, for a
				// shadow.
				g2.setColor(new Color(0, 0, 0, 64));
				g2.fillRoundRect(inner.x, inner.y + inner.height + 11, inner.width+1, 38, 28, 28);

				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14f));
				int fw = g2.getFontMetrics().stringWidth(catnames[i]);
				g2.setColor(Color.BLACK);
				g2.drawString(catnames[i], xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2 + 1, yoff + cw + 31 + 1);
				g2.setColor(Color.WHITE);
				g2.drawString(catnames[i], xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2, yoff + cw + 31);

				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
				g2.setColor(Color.LIGHT_GRAY);
				if (empties[i])
				{
					String noi = ResImg.L_BROWSER_NO_IMAGES;
					fw = g2.getFontMetrics().stringWidth(noi);
					g2.drawString(noi, xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2,
						yoff + cw + 50);
				} else {
					String nums = ""+pics[i].size();
					fw = g2.getFontMetrics().stringWidth(nums);
					g2.drawString(nums, xoff + visibleCount *cw + visibleCount*cd + cw - fw -10,
						yoff + cw + 50);
					int fw2 = g2.getFontMetrics().stringWidth(minmaxdates[i]);
					// The full date range is shown only if it fits beside the count with 24 pixels
					// to spare.
					if (fw2 + fw + 24 < cw)
						g2.drawString(minmaxdates[i], xoff + visibleCount*cw + visibleCount*cd + 10,
								yoff + cw + 50);
					else
					{
						String[] stripped = minmaxdates[i].split("-");
						g2.drawString(stripped[0], xoff + visibleCount*cw + visibleCount*cd + 10,
								yoff + cw + 50);
					}
				}
			}
			if (selRec != null)
			{
				// Drawn last so no later tile covers the hover outline.
				g2.setColor(new Color(196, 207, 230));
				g2.setStroke(new BasicStroke(5));
				g2.drawRoundRect(selRec.x, selRec.y, selRec.width, selRec.height, 34,34);
			}
		}


		if (mode >= 1)		// list
		{
			for (int cat = 0; cat < maxcats; cat++)
			{
				// Categories other than currentcat are skipped only in modes 2 and up without
				// intramode.
				if (!(intramode || mode < 2 || cat == currentcat ))
				{
					continue;
				}

				if (pics[cat] != null && !pics[cat].isEmpty() && imagerects[cat] != null)
				{
					boolean expanded = true;
					if (mode == 1 || (mode == 2 && intramode))
						expanded = expandedcats[cat];

					if (mode == 1 || intramode) {

						// The header is placed relative to the first thumbnail: 108 pixels above
						// it, or 47 with small headings.
						int catyoff = imagerects[cat][0].y - 100 - 8;
						if (showSmallHeadings) catyoff += 61;
						Color headerc = getBackground();
						// Header colour is the background lightened by 10 per channel.
						int hr = headerc.getRed() + 10;
						if (hr > 255) hr = 245;
						int hg = headerc.getGreen() + 10;
						if (hg > 255) hg = 245;
						int hb = headerc.getBlue() + 10;
						if (hb > 255) hb = 245;
						headerc = new Color(hr, hg, hb);
						g2.setColor(headerc);
						if (showSmallHeadings)
							g2.drawLine(0, catyoff + 7, getWidth(), catyoff + 2);
						else
							g2.fillRect(0, catyoff + 8, getWidth(), 80);

						Color linec = getBackground();
						linec = new Color(linec.getRed() - 10, linec.getGreen() - 10, linec.getBlue() - 10);
						g2.setColor(linec);
						g2.setStroke(new BasicStroke(1.0f));

						BufferedImage bi = pics[cat].get(0).getImageThumbnail();
						if (bi == null) bi = pics[cat].get(0).getDisplayImage(true);

						if (!showSmallHeadings)
						{
							if (bi != null)
							{

								int pw = bi.getWidth();
								int ph = bi.getHeight();

								int sxoff = 0;
								int syoff = 0;
								int sw = pw;
								int sh = ph;
								if (pw <= ph){
									sxoff = 0;
									sh = pw;
									syoff = (ph - pw)/2;
								} else {
									syoff = 0;
									sw = ph;
									sxoff = (pw - ph)/2;
								}
								// The header icon is rebuilt when the first image changes or its
								// source hash no longer matches.
								BufferedImage cached = catthumbcache.get(pics[cat].get(0).getImageID());
								if (cached != null && !m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode()))
									cached = null;

								if (cached == null) {
									cached = (BufferedImage) createImage(55, 55);
									Graphics2D cg = cached.createGraphics();
									cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									cg.drawImage(bi, 0, 0, 55, 55,
											sxoff, syoff, sxoff + sw, syoff + sh, null);
									cg.dispose();
									catthumbcache.put(new Integer(pics[cat].get(0).getImageID()), cached);
									m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()), bi.hashCode());
								}
								g2.drawImage(cached,18, 19+ catyoff, null);
							}

							// Background-coloured ring rounding off the icon's corners.
							g2.setColor(headerc);
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(16, 17 + catyoff, 60, 60, 20,20);


							if (oncatheader[cat])
							{
								g2.setColor(new Color(255, 255, 255, 20));
								g2.setStroke(new BasicStroke(6));
								g2.drawRoundRect(16, 17 + catyoff, 60, 60, 20,20);
								g2.setColor(new Color(255, 255, 255, 40));
								g2.setStroke(new BasicStroke(4));
								g2.drawRoundRect(17, 17 + catyoff + 1, 58, 58, 20,20);
							}

							g2.setStroke(new BasicStroke(3));
							Paint oldp = g2.getPaint();
							// Expanded categories get a sunken frame (dark top-left to light
							// bottom-right), collapsed ones a raised frame.
							if (expanded)
							{
								g2.setColor( new Color( 0, 0, 0, 20 ) );
								g2.fillRoundRect(22, 23 + catyoff, 48, 48, 16,16);

								GradientPaint gp = new GradientPaint(20, 21 + catyoff,
									new Color(0, 0, 0, 86), 20 + 52,
									21 + catyoff + 52, new Color(255, 255, 255, 86));
								g2.setPaint(gp);
								g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16,16);
							} else {
								g2.setColor( new Color( 255, 255, 255, 20 ) );
								g2.fillRoundRect(22, 23 + catyoff, 48, 48, 16,16);

								GradientPaint gp = new GradientPaint(20, 21 + catyoff,
									new Color(255, 255, 255, 86), 20 + 52,
									21 + catyoff + 52, new Color(0, 0, 0, 86));
								g2.setPaint(gp);
								g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16,16);
							}
							g2.setPaint(oldp);
						}

						g2.setFont(RomexisLookAndFeel.getMediumFont());
						if (m_Dark)
							g2.setColor(Color.WHITE);
						else
							g2.setColor(Color.BLACK);
						g2.drawString(catnames[cat], ((showSmallHeadings) ? 20 : 90), ((showSmallHeadings) ? 35 : 45) + catyoff - 3);

						int chw = g2.getFontMetrics().stringWidth(catnames[cat]);
						if (m_Dark)
							g2.setColor(Color.LIGHT_GRAY);
						else
							g2.setColor(Color.DARK_GRAY);

						String nums = ""+pics[cat].size();

						// Date range, count, and the singular or plural label.
						g2.drawString(minmaxdates[cat] + ", "+nums+" "+((pics[cat].size() > 1) ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE),
							(showSmallHeadings) ? chw + 40 : 90,
								((showSmallHeadings) ? 35 : 65) + catyoff - 3);
					} // header


					// draw images in cat
					if (expanded && imagerects != null && imagerects[cat] != null)
					{
						g2.setStroke(new BasicStroke(5));
						int c = 0;
						// c indexes pics alongside the rectangles; the loop stops at the first
						// null rectangle or when the images run out.
						for (Rectangle rec : imagerects[cat])
						{
							if (rec == null) break;
							// do smaller font in mac
							if (UITools.isMac()) {
								float fsize = RomexisLookAndFeel.getFont().getSize2D();
								g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 4));
							} else {
								g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
							}

							if (pics[cat].size() <= c) break;
							CDecodedImage cdi = pics[cat].get(c);

							Color bgl = getBackground();
							int nred = (cdi.isSelected()) ? bgl.getRed() + 5 : bgl.getRed() + 10;
							int ngreen = (cdi.isSelected()) ? bgl.getGreen() + 7 : bgl.getGreen() + 10;
							int nblue = (cdi.isSelected()) ? bgl.getBlue() + 9 : bgl.getBlue() + 10;
							if (nred > 255) nred = 255;
							if (ngreen > 255) ngreen = 255;
							if (nblue > 255) nblue = 255;
							bgl = new Color(nred, ngreen, nblue);
							g2.setColor(bgl);
							// Preview fallback: thumbnail, then display image; in viewer mode a
							// preview is built from the raw image and stored back as the
							// thumbnail; then a no-preview image. If all of these are null, the
							// image is skipped.
							Image bi = cdi.getImageThumbnail();
							if (bi == null) bi = cdi.getDisplayImage(true);
							if (bi == null) {
								if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && cdi.getRawImage() != null) {
									bi = ImageTools.createPreviewImage(cdi.getCImage());
									cdi.setImageThumbnail((BufferedImage) bi);
								}
								if (bi == null)
									bi = getNoPreviewImage(cdi);
							}

							if (bi == null)	//no preview
							{
								c++;
								continue;
							}

							int pw = bi.getWidth(null);
							int ph = bi.getHeight(null);

							int sxoff = 0;
							int syoff = 0;
							int sw = pw;
							int sh = ph;
							// Fits the preview inside the rectangle, keeping aspect. For example,
							// a 150x120 rectangle and a 400x300 image give 151x113 with a 3-pixel
							// top offset; wide images that would still be too tall are refitted by
							// height.
							if (pw <= ph){
								sh = rec.height + 1;
								double reduc = (double) sh / (double) ph;
								sw = (int) (pw * reduc + 0.5);
								syoff = 0;
								sxoff = (rec.width - sw)/2;
							} else {
								sw = rec.width + 1;
								double reduc = (double) sw / (double) pw;
								sh = (int) (ph * reduc + 0.5);
								if (sh > rec.height  + 1)
								{
									sh = rec.height + 1;
									reduc = (double) sh / (double) ph;
									sw = (int) (pw * reduc + 0.5);
									syoff = 0;
									sxoff = (rec.width - sw)/2;
								} else {
									sxoff = 0;
									syoff = (rec.height - sh)/2;
								}
							}

							BufferedImage cached = thumbcache.get(cdi.getImageID());
							if (cached != null && !m_ThumbHashCache.get(cdi.getImageID()).equals(bi.hashCode()))
								cached = null;
							// The cached copy is reused only when its hash matches and its size
							// equals the fitted size; otherwise it is redrawn with the image type
							// icons.
							if (cached == null || cached.getWidth() != sw || cached.getHeight() != sh) {
								if (sw > 0 && sh > 0)
								{
									cached = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
									Graphics2D cg = cached.createGraphics();
									cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									cg.drawImage(bi, 0, 0, sw, sh, null);
									cg.dispose();
									// Display possible tag
									ImageTools.createImageTypeIconsToThumbnails(cdi, sw, sh, cached, cdi.getCImage(), true);
									thumbcache.put(new Integer(cdi.getImageID()), cached);
									m_ThumbHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
								}
							}

							int toffx = 0;
							int toffy = 0;
							// Hover zoom enlarges by 10%, so a 150-wide thumbnail gets a 7-pixel
							// offset per side. Fade counts 0 and 1 reduce this to 1 and 3 pixels.
							if (onThumbnail && (prerend || (c == currentedit && cat == currenteditcat)))
							{
								toffx = (int) ((((double) sw * 1.1) - sw) / 2.0);
								toffy = (int) ((((double) sh * 1.1) - sh) / 2.0);
								if (m_AddCommentFadeCount < 1) {
									toffx /= 4;
									toffy /= 4;
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
								} else if (m_AddCommentFadeCount < 2) {
									toffx /= 2;
									toffy /= 2;
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
								} else
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
							} else
								g2.drawImage( cached, rec.x + sxoff, rec.y + syoff, null);

							g2.setStroke(new BasicStroke(1f));
							// Selection is shown by an outline; unselected thumbnails get none.
							if (cdi.isSelected())
							{
								g2.setColor(LAFConstants.CTA_BLUE);
								if (m_BasicMode)
									g2.drawRoundRect(rec.x - 3 - toffx, rec.y - 3 - toffy, rec.width + 6 + toffx * 2, rec.height + 6 + toffy * 2, 4, 4);
                                                                else
                                                                        g2.drawRoundRect(rec.x - 5, rec.y - 5, rec.width + 9, rec.height + thumbdescoff + 9, 4,4);

							} else {
								if (m_BasicMode) {
									g2.setColor(Color.GRAY);
									if (!prerend && c == currentedit && cat == currenteditcat) {
									}
								} else {
									g2.setStroke(new BasicStroke(1));
									g2.setColor(new Color(74,74,74));
									if (!prerend && c == currentedit && cat == currenteditcat) {
									}
								}
							}

							String date = cdi.getImageDateTime();
							int descoff = 0;

							// Pushes the comment below the date line, including the hover zoom
							// offset.
							if (showUpdateDate || showImageDate)
								descoff += 16 + toffy;

							if (m_Dark)
								g2.setColor(Color.LIGHT_GRAY);
							else
								g2.setColor(Color.DARK_GRAY);
							String updated = cdi.getCImage().getUpdatedDateTime();
							// A blank update time counts as absent.
							if (updated != null && updated.trim().length() < 1) updated = null;

							float fsize = RomexisLookAndFeel.getFont().getSize2D();
							g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 3));

							int fw2 = g2.getFontMetrics().stringWidth(date);
							// When both dates are shown, they go side by side only if they fit
							// together; otherwise only the image date is shown, centred.
							if (updated != null && showUpdateDate)
							{
								if (showImageDate)
								{
									int fw = g2.getFontMetrics().stringWidth(updated);
									if (fw + fw2 < rec.width)
									{
										g2.drawString(date, rec.x, rec.y + rec.height + 16);
										g2.drawString(updated, rec.x + rec.width - fw,
												rec.y + rec.height + 16);
									} else {
										int xoff = (rec.width - fw2)/2;
										g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
									}
								} else {
									int fw = g2.getFontMetrics().stringWidth(updated);
									int xoff = (rec.width - fw)/2;
									g2.drawString(updated, rec.x + xoff, rec.y + rec.height + 16);
								}
							} else if (showImageDate) {
								int xoff = (rec.width - fw2)/2;
								g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16 + toffy);

							}

							// draw evaluation
							if (showEvaluation) {
								// The evaluation text goes on a translucent plate at the top-left
								// corner.
								String eval = cdi.getEvaluationText();
								if(eval != null && eval.trim().length() > 0) {
									int fw = g2.getFontMetrics().stringWidth(eval);
									Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(eval, g2);
									Composite old = g2.getComposite();
									g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
									g2.setColor(Color.DARK_GRAY);
									g2.fillRoundRect(rec.x - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10,10);
									g2.setComposite(old);
									g2.setColor(Color.LIGHT_GRAY);
									g2.drawString(eval, rec.x, rec.y + 9);
								}
							}

							// draw quadstring
							if (showToothSites) {
								ToothMask tm;
								// The veterinary setting adds the child tooth mask and uses a
								// different quadrant-string setting.
								if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
									tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask(),
										cdi.getCImage().getImageInfo().getToothMaskChild());
								else
									tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
								String qstr = (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) ?
									tm.makeQuadString(RxSettings.getGN(100, 2))
									: tm.makeQuadString(RxSettings.getGN(100, 0));
								if(qstr != null && qstr.trim().length() > 0) {
									int fw = g2.getFontMetrics().stringWidth(qstr);
									Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(qstr, g2);
									Composite old = g2.getComposite();
									g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
									if (m_Dark)
										g2.setColor(Color.DARK_GRAY);
									else
										g2.setColor(Color.BLACK);
									// The tooth-site text is right-aligned at the top and shifted
									// outward with the hover zoom.
									g2.fillRoundRect(rec.x + rec.width - fw - 3 + toffx, rec.y - 2 - 1 - toffy, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10,10);
									g2.setComposite(old);
									g2.setColor(Color.LIGHT_GRAY);
									g2.drawString(qstr, rec.x + rec.width - fw  + toffx, rec.y + 9 - toffy);
								}
							}
							// string attribute 2 holds the image comment
							final String comment = cdi.getCImage().getStringAttrib(2);
							if (m_Dark)
								g2.setColor(Color.WHITE);
							else
								g2.setColor(Color.BLACK);
							if (showComment)
							{
								if (comment != null)
								{
									g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									int fw = g2.getFontMetrics().stringWidth(comment);
									int offx = (rec.width - fw)/2;
									// A comment wider than the thumbnail is left-aligned and
									// clipped to the thumbnail's column, and it is drawn only when
									// the current clip meets that area.
									if (offx < 0) {
										offx = 0;
										Shape oldc = g2.getClip();
										Rectangle newclip = new Rectangle(rec.x, rec.y, rec.width, rec.height + 22 + descoff);
										if (oldc != null && oldc.intersects(newclip))
										{
											g2.setClip(newclip);
											g2.drawString(comment, rec.x + offx, rec.y + rec.height + 18 + descoff);
											g2.setClip(oldc);
										}
									} else {
										g2.drawString(comment, rec.x + offx, rec.y + rec.height + 18 + descoff);
									}
								} else if (!prerend && c == currentedit && cat == currenteditcat) {
									// A thumbnail under the pointer with no comment shows the
									// add-comment prompt. Its colour blends the lightened
									// background toward white by m_AddCommentFadeCount/10; at 5,
									// each channel is halfway.
									g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									String s = ResImg.L_BROWSER_ADD_COMMENT;
									Color c1 = getBackground();
									int hr = c1.getRed() + 10;
									if (hr > 255) hr = 245;
									int hg = c1.getGreen() + 10;
									if (hg > 255) hg = 245;
									int hb = c1.getBlue() + 10;
									if (hb > 255) hb = 245;
									c1 = new Color(hr, hg, hb);
									Color c2 = Color.WHITE;
									int f1 = 10 - m_AddCommentFadeCount;
									int f2 = m_AddCommentFadeCount;
									int red = (f1 * c1.getRed() + f2 * c2.getRed()) / 10;
									int green = (f1 * c1.getGreen() + f2 * c2.getGreen()) / 10;
									int blue = (f1 * c1.getBlue() + f2 * c2.getBlue()) / 10;
									if (red > 255) red = 255;
									if (green > 255) green = 255;
									if (blue > 255) blue = 255;
									Color fade = new Color(red, green, blue);
									g2.setColor(fade);
									int fw = g2.getFontMetrics().stringWidth(s);
									int offx = (rec.width - fw)/2;
									g2.drawString(s, rec.x + offx, rec.y + rec.height + 18 + descoff);
								}
							}
							// Advanced for every drawn rectangle so c stays aligned with
							// imagerects.
							c++;
						} // for (Rectangle rec : imagerects)
					} // if expanded
				} // if pics

			}
		}

		if (mode == 2) {


		} else if (mode == 3) {
		}
	}
	/**
	 * Works out to 152 + 31 + 36 = 219, taken from the thumbnail sizes at construction.
	 */
	int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;

  /**
   * A stacked image is passed on as its whole stack, so the listener opens every image of the
   * stack rather than the top one alone.
   */
  private void doubleClickImageOrImageStack(CDecodedImage cdimage) {
    if (cdimage.getStackedImages() == null) {
      m_ImgOverviewListener.imageDblClicked(cdimage);
    } else {
      m_ImgOverviewListener.imageDblClicked(cdimage.getStackedImages());
    }
  }

  public void onDoubleClick() {
    if (closeOnDoubleClick) {
      // The viewport position is captured before the overview is hidden, so the scroll offset at
      // close time is kept in storedPosition.
      storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
      if (m_CarouselScrollBar != null) {
        m_CarouselScrollBar.setVisible(false);
      }
      m_ImgOverviewListener.showOverview(false);
    }
  }

  /**
   * Counts navigation requests that arrive while an animation is still running; the counter is
   * reset whenever a new animation starts.
   */
  int interruptcounter = 0;
  /**
   * Set while the previous thread is interrupted and joined, so a request arriving in that window
   * returns immediately instead of starting a second thread.
   */
  volatile boolean interrupting = false;

  // Moves the carousel one image in the direction of r and animates the transition.
  private void startScrollerThread(int r) {
    // Nothing happens until a category is selected and its rectangles exist.
    if (imagerects != null && currentcat >= 0 && imagerects[currentcat] != null) {
      if (interrupting) {
        return;
      }
      int prevCand = curCarouselImage;
      int curCand = curCarouselImage;
      if (r > 0) {
        curCand++;
        cardir = true;
      } else {
        curCand--;
        cardir = false;
      }
      // Clamping makes a request at either end a no-op. For example, at index 0 with r < 0 the
      // candidate -1 becomes 0, equals prevCand, and the method returns without animating.
      if (curCand < 0) {
        curCand = 0;
      }
      if (curCand > imagerects[currentcat].length - 1) {
        curCand = imagerects[currentcat].length - 1;
      }
      if (prevCand == curCand) {
        return;
      }
      if (scrollerthread != null && scrollerthread.isAlive()) {
        // let a few requests pass before cutting the running animation short
        interruptcounter++;
        // Requests one to five during a running animation are dropped without moving the target.
        // The sixth interrupts the thread and waits for it to end before stepping.
        if (interruptcounter <= 5) {
          return;
        }
        interrupting = true;
        try {
          scrollerthread.interrupt();
          scrollerthread.join();
        } catch (Throwable e1) {
        }
      }
      interruptcounter = 0;
      prevCarouselImage = prevCand;
      curCarouselImage = curCand;
      currentedit = curCarouselImage;
      currenteditcat = currentcat;
      // The sign of the starting offset follows the step direction, and the thread's branch test
      // compares the same two indices.
      if (prevCarouselImage < curCarouselImage) {
        jello = -0.95;
      } else {
        jello = 0.95;
      }
      scrollerthread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            while (true) {
              if (prevCarouselImage < curCarouselImage) {
                // Large steps are used while far from zero and small ones near it. Forward from
                // -0.95, twelve steps of 0.075 reach -0.05, then steps of 0.025 reach 0, which is
                // about 14 ticks or roughly 280 ms at 20 ms each.
                if (jello < -0.1) {
                  jello += 0.075;
                } else {
                  jello += 0.025;
                }
                // On arrival the offset is clamped to exactly 0, a final repaint is issued and the
                // thread reference is cleared. Outside basic mode, the image now at
                // curCarouselImage is prepared through getPics()[currentcat].
                if (jello >= 0.0) {
                  jello = 0.0;
                  repaint();
                  scrollerthread = null;
                  if (!m_BasicMode) {
                    m_ImgOverviewListener.prepareImageDblClicked(getPics()[currentcat].get(curCarouselImage));
                  }
                  return;
                }
              } else {
                if (jello > 0.1) {
                  jello -= 0.075;
                } else {
                  jello -= 0.025;
                }
                if (jello <= 0.0) {
                  jello = 0.0;
                  repaint();
                  scrollerthread = null;
                  if (!m_BasicMode) {
                    m_ImgOverviewListener.prepareImageDblClicked(getPics()[currentcat].get(curCarouselImage));
                  }
                  return;
                }
              }
              // Skipping the repaint when the previous one has not finished keeps requests from
              // piling up while the offset keeps advancing.
              if (paintDone) {
                repaint();
                paintDone = false;
              }
              // An interrupt during the sleep ends the thread with jello left part-way. The next
              // step overwrites jello with ±0.95 before its own thread starts.
              try {
                Thread.sleep(20L);
              } catch (Exception ex) {
                return;
              }
            }
          } catch (Throwable e) {
            return;
          }
        }
      });
      // The first repaint shows the starting offset before the thread runs. interrupting is
      // cleared only after the new thread has started.
      repaint();
      scrollerthread.start();
      interrupting = false;
      return;
    }
  }

    /**
     * Set to null by reset.
     */
    LinkedList<Integer> m_DateFilter;

    /**
     * Shows up the browser option settings, like sorting by old/new etc
     */
    protected void showBrowserOptions(Component invoker, int x, int y, boolean onimage) {
        // Only one options dialog at a time; a second call while it is showing leaves the existing
        // one in place.
        if (m_OptionsDialog != null && m_OptionsDialog.isShowing()) {
            RxLogWriter.LOG.debug("ImageBrowserPanel:showBrowserOptions:dialog already showing");
            return;
        }

        // A new dialog is built on each call and kept in m_OptionsDialog so the wrench button and
        // the focus listener can dispose it.
        m_OptionsDialog = new RxDialog(m_App.getMainFrame(), null, false, false, true) {
            @Override
            protected void onOK() {
                dispose();
            }
            @Override
            protected int getHelpCode() {
                return 0;
            }
        };

        // The wrench icon is a separate button that closes the option window.
        JButton wrench = new JButton(ResUI.loadIcon("i_browser_settings_primary.png"));
        wrench.setSelectedIcon(ResUI.loadIcon("i_browser_settings_selected.png"));
        wrench.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

        wrench.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_OptionsDialog.dispose();
            }
        });

        // The dialog window will have its content in a single panel
        JPanel base = PanelFactory.createEmptyPanel(0);

        // Add wrench
        JPanel wrenchp = PanelFactory.createEmptyPanel(1);
        wrenchp.add(Box.createVerticalStrut(8));
        wrenchp.add(wrench);
        wrenchp.add(Box.createVerticalGlue());
        base.add(wrenchp);

        // Normal panel with remaining components
        JPanel right = PanelFactory.createEmptyPanel(1);

        JPanel combop = PanelFactory.createEmptyPanel(0);

        // combo box for the sort direction
        sorts = new JComboBox<>();
        sorts.insertItemAt(" "+ResBase.L_SORT_BY_TIME_DESCENDING, 0);
        sorts.insertItemAt(" "+ResBase.L_SORT_BY_TIME_ASCENDING, 1);


        // Loads the stored sort index before it is applied to the combo box, so the box opens on
        // the saved order.
        getSortingSetting();
        sorts.setSelectedIndex(sortingSetting);
        // The listener is attached after the initial selection, so opening the dialog does not
        // itself call m_Parent.setSortMode.
        sorts.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {

            // Index 0 (newest first) maps to sort mode 1 and index 1 to sort mode 0.
            if(sorts.getSelectedIndex() == 0){
                    m_Parent.setSortMode(1);
                    }
                else {
                m_Parent.setSortMode(0);
              }
            }
        });

        combop.add(sorts);
        combop.add(Box.createHorizontalStrut(8));
        combop.add(new JLabel(ResUI.loadIcon("i_calendar_primary.png")));
        combop.setMinimumSize(new Dimension(224, 32));
        combop.setPreferredSize(new Dimension(240, 32));
        combop.setMaximumSize(new Dimension(240, 32));


        right.add(Box.createVerticalStrut(16));
        right.add(combop);

        // Thumbnail height slider setup

        JPanel sliderp = PanelFactory.createEmptyPanel(0);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-small.png")));
        // Reads the stored height first so the slider starts at the saved size rather than the
        // field's default.
        setThumbnailSize();
        final JSlider slider = new JSlider(JSlider.HORIZONTAL, m_ThumbnailSizeMin, m_ThumbnailSizeMax, thumbheight);
        sliderp.add(slider);
        sliderp.add(new JLabel(ResUI.loadIcon("i_thumpnail-big.png")));

        right.add(Box.createVerticalStrut(16));
        right.add(sliderp);

        thumbSizeCalculation();

        ChangeListener m_SliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                //get the valueupdate for image height
                if (mode != 0) {

                    // Example: a value of 120 gives thumbwidth 3 * 120 / 2 = 180 and thumbdist 180
                    // / 10 + 10 = 28, using integer division.
                    thumbheight = slider.getValue();
                    // why the ratio of 3/2 for height and width respectively - Also it should not be hardcoded.
                    thumbwidth = 3 * thumbheight /2;
                    thumbdist = thumbwidth / 10 + 10;

                    // Each mode keeps its own height; in mode 2 with intramode set, the all-images
                    // height is updated rather than the grid one.
                    if (mode == 1
                        || (mode == 2 && intramode))

                        m_AllImagesHeight = thumbheight;
                    else
                        if (mode == 2)
                        m_CategoryGridHeight = thumbheight;
                    else
                        if (mode == 3)
                        m_CategoryFilmstripHeight = thumbheight;
                    else
                        if (mode == 4)
                        m_CategoryCarouselHeight = thumbheight;

                    // Re-applies the current mode so the new sizes take effect while the slider
                    // moves.
                    setMode(mode);
                }

            }
        };
        slider.addChangeListener(m_SliderChangeListener);

        JPanel justip = PanelFactory.createEmptyPanel(1);
        final JCheckBox close_on_click = new JCheckBox(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        close_on_click.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                closeOnDoubleClick = close_on_click.isSelected();
                setMode(mode);
            }
        });

        final JCheckBox dont_close_on_capture = new JCheckBox(ResImg.L_BROWSER_DONT_CLOSE_OPEN_IMAGES);
        dont_close_on_capture.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                keepOpenWhenCapturing = dont_close_on_capture.isSelected();
            }
        });

        // setSelected on a check box fires no action event, so these initial states do not run the
        // listeners above.
        close_on_click.setSelected(closeOnDoubleClick);
        dont_close_on_capture.setSelected(keepOpenWhenCapturing);

        justip.add(close_on_click);

        // When the viewer property is set, the keep-open option and the save button are left out
        // of the dialog.
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))// Viewer is not need this option
            justip.add(dont_close_on_capture);


        right.add(Box.createVerticalStrut(16));
        right.add(justip);
        right.add(Box.createVerticalStrut(16));


        // Save settings button

        JPanel saveButton = PanelFactory.createEmptyPanel(1);
        JButton savePreferences = new JButton(AdmText.B_2D_MODULE_SAVE_SETTINGS);
        savePreferences.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Saves the parent's preferences, then the thumbnail height under 2900, the tooth
                // and date button flags as 1 or 0 under 2901 and 2902, and the sort index under
                // 2903. The index saved under 2903 is the one getSortingSetting reads back on the
                // next open.
                m_Parent.saveUserPreferences();
                // save thumnail size
                RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2900, Integer.valueOf(thumbheight),personId, m_App.getBaseProxy());
                // tooth number option settings
                if(m_Parent.m_toothButtonActive)
                 RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2901, Integer.valueOf(1),personId, m_App.getBaseProxy());
                else
                RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2901, Integer.valueOf(0),personId, m_App.getBaseProxy());

                // date option settings
                if(m_Parent.m_dateButtonActive)
                    RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2902, Integer.valueOf(1),personId, m_App.getBaseProxy());
                else
                RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2902, Integer.valueOf(0),personId, m_App.getBaseProxy());
                //sorting option settings
                if(sorts.getSelectedIndex() == 0)
                RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2903, Integer.valueOf(0),personId, m_App.getBaseProxy());
                else
                RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(
                    2903, Integer.valueOf(1),personId, m_App.getBaseProxy());

            }
        });
        // Add the button if ImageViewer is not active
        saveButton.add(savePreferences);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            right.add(saveButton);
            right.add(Box.createVerticalStrut(16));
        }

        // Add the content to the window
        base.add(right);
        base.add(Box.createHorizontalStrut(24));
        m_OptionsDialog.add(base);


        int y_padding = 0;
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) { // only if the save button is shown
            y_padding = 16;
        }
        // Height is 192, or 208 when the save button row is present.
        base.setPreferredSize(new Dimension(352, 192 + y_padding));

        m_OptionsDialog.pack();

        // Place the dialog at the invoker or at the given point on it
        if (invoker != null && invoker.isShowing()) {
            Point p;
            // On an image the given point is relative to invoker and is turned into screen
            // coordinates. Otherwise the dialog opens at the invoker's screen position, moved 2
            // pixels up and left.
            if (onimage) {
                p = new Point(x, y);
                SwingUtilities.convertPointToScreen(p, invoker);
            } else {
                p = invoker.getLocationOnScreen();
                p.x -= 2;
                p.y -= 2;
            }
            m_OptionsDialog.setLocation(p);

        }
        // The thumbnail height can't be changed in the image table view
        if(m_Parent.m_ImageTableScroll.isVisible())
            slider.setEnabled(false);

        // Captured before setVisible, so the 500 ms window below starts from when the dialog was
        // shown.
        final long timeSetVisible = System.currentTimeMillis();

        m_OptionsDialog.setVisible(true);
        sorts.requestFocusInWindow();


        // Keep the dialog focused right after it was shown, close it when it
        // loses focus later
        m_OptionsDialog.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
                // A focus loss within 500 ms of showing is treated as a side effect of opening, so
                // focus is taken back; any later loss closes the dialog.
                if (System.currentTimeMillis() - timeSetVisible < 500) {
                    // our problem window is just being activated, just make
                    // sure we stay focused
                    m_OptionsDialog.requestFocus();
                    sorts.requestFocusInWindow();
                } else {
                    m_OptionsDialog.dispose();
                }
            }
        });
    }

    public void setThumbnailSize() {

        Integer initialThumbnailSize = thumbheight;
        // The current thumbheight is passed as the initial value, and the result is cast to
        // Integer and unboxed, so it must come back as a non-null Integer.
        thumbheight = (Integer) RxSettings.getUserSpecificSettingFromGlobalSettings(
                                   2900, initialThumbnailSize,personId);
    }
    public void getSortingSetting() {

    	Integer sortingInitialSetting = 0;
        // The stored value is used directly as a combo box index, so it has to be 0 or 1.
        sortingSetting = (Integer) RxSettings.getUserSpecificSettingFromGlobalSettings(
                                   2903,  sortingInitialSetting,personId);
    }
    /**
     * Removes all cached information from the supplied imageid. Usually called
     * when an image is updated.
     *
     * @param imageid
     */
    public void removeThumbCache(int imageid) {
        try {
            // catthumbcache and m_ImageIconCache entries for the id are left in place.
            thumbcache.remove(Integer.valueOf(imageid));
            thumbzoomcache.remove(Integer.valueOf(imageid));
            catmodecache.remove(Integer.valueOf(imageid));
        } catch (Exception e) {
            // Ignore
        }
    }

    public void resetToDefaults() {
        // Traced through reset: m_DefaultMode 2 maps to mode 1, and 10 falls to the default case,
        // giving mode 2, the same values assigned to mode just below.
        m_Parent.m_DefaultMode = m_Parent.m_isDR ? 10 : 2;
        mode = m_Parent.m_isDR ? 2 : 1;
        if (m_Parent.m_isDR) {
            currentcat = 4;
            m_Parent.setCategoryButtonSelected(currentcat);
        }

        m_ManPopX = 0;
        m_ManPopY = 0;

        m_Parent.m_SortMode = 1;
        m_Parent.m_ShowCats = 0xFF;
        showToothSites = true;
        showImageDate = true;
        showEvaluation = true;
        showUpdateDate = true;
        // With m_isDR set, comments and patches are hidden; small headings are shown either way.
        showComment = !m_Parent.m_isDR;
        showSmallHeadings = m_Parent.m_isDR ? true : true;
        showPatches = !m_Parent.m_isDR;
        showIntraNavigator = false;
        showIntraCategories = true;
        closeOnDoubleClick = true;
        showZoomAnimation = true;
        keepOpenWhenCapturing = true;
        showProperties = false;


        // Refreshes the per-mode height fields before setMode and the parent's sort, category and
        // toggle settings are applied.
        calculateDefaultHeights();
        setMode(mode);
        m_Parent.setSortMode(m_Parent.m_SortMode);
        m_Parent.setShowCats(m_Parent.m_ShowCats);
        m_Parent.setModeToggleButtons();

        storedPosition = null;

    }

    public int getMode() {
        return mode;
    }

  /**
   * Thumbnail heights per mode, copied into thumbheight by setMode. m_AllImagesHeight also serves
   * mode 2 whenever the intraoral view is active.
   */
  // -- The thumbnail height remembered for each view
    int m_AllImagesHeight = 100;

  /**
   * Like m_AllImagesHeight, these start at 100 and are overwritten by thumbSizeCalculation only
   * when mode is 2 without intramode, 3 or 4 respectively.
   */
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

  private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi)
  {
    if (showPatches==false) return; // do not print anything

    // Badges start 2 pixels inside the thumbnail's top-left corner; x stays fixed while y grows
    // with each drawn badge.
    int patchoffsety = rec.y + 2;
    int patchoffsetx = rec.x + 2;

    // The 2-pixel stroke applies to every outline and line drawn below.
    g2.setStroke(new BasicStroke(2.0f));

    // -- if this is a stack - show it
    if (cdi.getShowStackFigure())
    {
      // Each badge uses this same translucent grey disc with a darker outline; alpha 148 of 255
      // lets the thumbnail show through.
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      // Three horizontal bars 4 pixels apart inside the disc.
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6, patchoffsetx + 5 + 10, patchoffsety + 6);
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 4, patchoffsetx + 5 + 10, patchoffsety + 6 + 4);
      g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 8, patchoffsetx + 5 + 10, patchoffsety + 6 + 8);
      // 24 is the 20-pixel disc plus a 4-pixel gap; for example, with the stack and archived flags
      // both set, the study badge starts at rec.y + 2 + 24 + 24 = rec.y + 50.
      patchoffsety+=24;
    }

    // -- if archived - show it
    if (cdi.isArchived())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);

      // Two vertical sides joined by two ellipses sketch a cylinder.
      g2.drawLine((int)patchoffsetx + 5, patchoffsety + 4 + 4, (int)patchoffsetx + 5, patchoffsety + 5 + 7);
      g2.drawLine((int)patchoffsetx + 5 + 10, patchoffsety + 4 + 4, (int)patchoffsetx + 5 + 10, patchoffsety + 5 + 7);
      g2.drawOval((int)patchoffsetx + 5, patchoffsety + 4, 10, 4);
      g2.drawOval((int)patchoffsetx + 5, patchoffsety + 4 + 2 + 6, 10, 4);
      patchoffsety+=24;
    }

    // -- if in a study - show it
    if (cdi.getIsInStudy())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);

      // A 2 by 2 grid of 4-pixel squares.
      g2.drawRect((int)patchoffsetx + 5, patchoffsety + 5, 4, 4);
      g2.drawRect((int)patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
      g2.drawRect((int)patchoffsetx + 5, patchoffsety + 5 + 6, 4, 4);
      g2.drawRect((int)patchoffsetx + 5 + 6, patchoffsety + 5 + 6, 4, 4);
      patchoffsety+=24;      
    }

    // The first three badges come from cdi itself; the remaining ones need the CImage, so a null
    // CImage ends drawing after them.
    CImage cimage = cdi.getCImage();
    if (cimage==null) return; // do nothing

    // -- diagnose
    if (cimage.getDiagnose()!=null && cimage.getDiagnose().trim().length()>0)
    {
      // Only a diagnose containing non-whitespace text gets a badge; null or blank text is
      // skipped.
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      // The font is saved and restored so that the caller's font is unchanged after each text
      // badge.
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // Drawing the text twice, one pixel apart horizontally, thickens the glyphs.
      g2.drawString("AB", patchoffsetx + 3, patchoffsety + 14);
      g2.drawString("AB", patchoffsetx + 3 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;

    }

    // -- tomogram
    if (cimage.getImageSubType() == 120)
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // A single letter is offset 7 instead of 3 so that it sits nearer the disc's centre.
      g2.drawString("T", patchoffsetx + 7, patchoffsety + 14);
      g2.drawString("T", patchoffsetx + 7 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- segmented jaws
    if (cimage.hasSegmentedJaws())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      g2.drawString("4D", patchoffsetx + 3, patchoffsety + 14);
      g2.drawString("4D", patchoffsetx + 3 + 1, patchoffsety + 14);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- IOs
    if (cimage.hasIOScans())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 120));
      // 15 - 1 gives the same baseline of 14 used by the other text badges.
      g2.drawString("IO", patchoffsetx + 5, patchoffsety + 15 - 1);
      g2.drawString("IO", patchoffsetx + 5 + 1, patchoffsety + 15 - 1);
      g2.setFont(oldf);
      patchoffsety+=24;
    }

    // -- Teeth
    if (cimage.hasSegmentedTooth())
    {
      g2.setColor(new Color(128, 128, 128, 148));
      g2.fillOval((int)patchoffsetx, patchoffsety, 20, 20);
      g2.setColor(new Color(0, 0, 0, 148));
      g2.drawOval((int)patchoffsetx, patchoffsety, 20, 20);
      Font oldf = g2.getFont();
      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11));
      g2.setColor(new Color(0, 0, 0, 80));
      // This badge draws an icon instead of text; the icon is loaded on every call and drawn at
      // 60% opacity.
      ImageIcon icon = ResImg.loadIcon("small_tooth.png");
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER , (float)0.6));
      g2.drawImage(icon.getImage(), patchoffsetx + 4, patchoffsety + 4, null);
      g2.setFont(oldf);
      patchoffsety+=24;
    }
  }

    /**
     * Sets whether the small headings are drawn.
     */
    public void showSmallHeadings(boolean val)
    {
        showSmallHeadings = val;
    }

    /**
     * Derives thumbnail width and spacing from the thumbnail height, remembers the height
     * for the current view and reapplies the mode.
     */
    public void thumbSizeCalculation()
    {
        // In mode 0, width, distance and the stored heights are left untouched.
        if (mode==0) return; // does not apply to this mode
        // Integer arithmetic: a height of 152 gives a width of 3*152/2 = 228 and a distance of
        // 228/10+10 = 32; odd heights round down, so 101 gives a width of 151.
        thumbwidth = 3*thumbheight/2;
        thumbdist = thumbwidth/10+10;

        // Browsing inside a category in mode 2 shares the all-images height rather than the grid
        // height; a mode above 4 stores no height.
        if (mode==1 || (mode==2 && intramode==true)) m_AllImagesHeight = thumbheight;
        else if (mode==2) m_CategoryGridHeight = thumbheight;
        else if (mode==3) m_CategoryFilmstripHeight = thumbheight;
        else if (mode==4) m_CategoryCarouselHeight = thumbheight;

        // Called last so that the newly derived sizes are already in place when the mode is
        // reapplied.
        setMode(mode);
    }

    public int getCategory() {
        return currentcat;
    }

    public void setCategory(int cat, int mode_in) {
        intramode = false;
        // Clamped to 0..maxcats - 1; for example, cat 12 becomes 7 and cat -3 becomes 0.
        if (cat < 0)
            cat = 0;
        if (cat > maxcats - 1)
            cat = maxcats - 1;
        currentcat = cat;

        setMode(mode_in);

        curCarouselImage = 0;
        // Applies the mode again once pending events have run, using whatever value mode holds at
        // that moment.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMode(mode);
            }
        });

        invalidate();

    }

    /**
     * Go to the previous category, wrapping around to the last one.
     */
    public void previous() {
        // Steps only through 0..4: from intramode it goes to 3, and stepping below 0 wraps to 4.
        // intramode stays on only when the result is 4.
        if (intramode)
            currentcat = 3;
        else
            currentcat--;
        if (currentcat < 0)
            currentcat = 4;
        if (currentcat != 4)
            intramode = false;
        setMode(mode);

        curCarouselImage = 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMode(mode);
            }
        });

        invalidate();
    }

    /**
     * Go to the next category, wrapping around to the first one.
     */
    public void next() {
        // From intramode it goes to 0, and stepping past 4 wraps to 0, so intramode is cleared in
        // both cases.
        if (intramode)
            currentcat = 0;
        else
            currentcat++;
        if (currentcat > 4)
            currentcat = 0;
        if (currentcat != 4)
            intramode = false;
        setMode(mode);

        curCarouselImage = 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMode(mode);
            }
        });

        invalidate();
    }

    /**
     * Resets the panel to its intial state, clears all caches, reselects the
     * default mode etc.
     */
    public void reset() {
        // 0,1 map to mode 0, 2 to 1, 3 to 2, 4 to 3, 5 to 4
        switch (m_Parent.m_DefaultMode) {
        // Shifts the default mode down by one, so 0 and 1 both give 0, 5 gives 4, and any other
        // value, such as 10, gives 2.
        case 0:
        case 1:
            mode = 0;
            break;
        case 2:
            mode = 1;
            break;
        case 3:
            mode = 2;
            break;
        case 4:
            mode = 3;
            break;
        case 5:
            mode = 4;
            break;
        default:
            mode = 2;
            break;
        }

        catrects = new Rectangle[9];
        imagerects = new Rectangle[9][];
        catcurs = new int[9];
        hasmouse = new boolean[9];

        clicktimer = null;
        fadetimer = null;
        currentcat = -1;
        currentsel = -1;
        currentedit = -1;
        currenteditcat = -1;
        m_AddCommentFadeCount = 0;

        m_PopX = 0;
        m_PopY = 0;

        thumbcache = new Hashtable<Integer, BufferedImage>();
        thumbzoomcache = new Hashtable<Integer, BufferedImage>();
        catthumbcache = new Hashtable<Integer, BufferedImage>();
        catmodecache = new Hashtable<Integer, BufferedImage>();

        m_ImageIconCache = new Hashtable<Integer, ImageIcon>();

        expandedcats = new boolean[9];
        // Both named arrays are marked expanded for all nine categories.
        for (int i = 0; i < 9; i++) {
            expandedcats1[i] = true;
            expandedcats2[i] = true;
        }

        curCarouselImage = 0;

        m_DateFilter = null;

        storedPosition = null;
    }

	/**
	 * Calculate the default heights for the thumbnails.
	 */
	public void calculateDefaultHeights() {
        // Every height below is derived from the scroll pane's current height.
        int refHeight = m_ImagePanelScroll.getHeight();

        m_AllImagesHeight = refHeight - thumbedgedist - thumbdesc - 100;
        // Set default size to 152
        m_AllImagesHeight = 152;
        // The all-images height ends up as 152, or 79 when m_isDR is set.
        if (m_Parent.m_isDR)
            m_AllImagesHeight = 79;

        m_CategoryGridHeight = (refHeight - thumbedgedist * 2
                - 20 - 2 * thumbdesc - 6) / 2;

        m_CategoryGridHeight = 144;
        // The grid height ends up as 144, or 71 when m_isDR is set.
        if (m_Parent.m_isDR)
            m_CategoryGridHeight = 71;

        JScrollBar jsb = m_ImagePanelScroll.getHorizontalScrollBar();
        int scrollh = 16;
        // A hidden scroll bar is assumed to take 16 pixels; a visible one uses its real height.
        if (jsb != null && jsb.isShowing())
            scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
        // Example: a pane height of 500 with a hidden scroll bar gives 500 - 16 - 36 - 40 = 408,
        // and the carousel height becomes 408 * 2 / 3 = 272.
        m_CategoryFilmstripHeight = refHeight - scrollh - thumbdesc
                - thumbedgedist * 2;
        m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;
    }

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 20;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Until largesize is assigned, the panel asks for a fixed 999 by 999 size.
		if (largesize == null)
			return new Dimension(999, 999);
		return largesize;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return this.getPreferredSize();
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// Width follows the viewport while height does not, so the panel only scrolls vertically.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// m_MinimumSize must already be set when a block scroll is requested, because it is read
		// here without a null check.
		return m_MinimumSize.height / 2;
	}

	public void setImages(ImgContext imgContext)
	{
		m_ImgContext = imgContext;
		createImageLists(m_ImgContext);
		// The saved filter is applied after the rebuild because filterImages rebuilds the lists
		// itself before removing images by date.
		if (m_DateFilter != null)
		{
			this.filterImages(m_DateFilter);
		}
		// paintDone is volatile, so this reset is visible to any other thread that reads it.
		paintDone = false;
	}

	/**************************************************************************************
	 * Splits the images of the given context into the per-category lists and picks the
	 * first non-empty category if none is selected yet.
	 **************************************************************************************/
	private void createImageLists(ImgContext imgContext)
	{
		panImages = new ArrayList<CDecodedImage>();
		panImages.addAll(imgContext.getImages(1));

		ArrayList<Object> panImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		ImageStackTools.stackSmartPanImages(panImages, panImagesStacked);
		ImageStackTools.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
		// Pan images are grouped into stacks, and only the middle image of each stack is kept.
		panImages = panImagesOnlyStackMiddle;

		cbctImages = new ArrayList<CDecodedImage>();
		cbctImages.addAll(imgContext.getImages(5));
		
		ArrayList<Object> cbctImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		ImageStackTools.stackReslicerSlices(cbctImages, cbctImagesStacked);
		ImageStackTools.getListWithOnlyStackMiddle(cbctImagesStacked, cbctImagesOnlyStackMiddle);
		// CBCT slices are collapsed the same way, keeping one middle image per stack.
		cbctImages = cbctImagesOnlyStackMiddle;

		intraImages = new ArrayList<CDecodedImage>();
		intraImages.addAll(imgContext.getImages(3));

		otherImages = new ArrayList<CDecodedImage>();
		otherImages.addAll(imgContext.getImages(7));

		cephImages = new ArrayList<CDecodedImage>();
		cephImages.addAll(imgContext.getImages(2));

		photoImages = new ArrayList<CDecodedImage>();
		photoImages.addAll(imgContext.getImages(4));
		
		studyImages = new ArrayList<CDecodedImage>();
		studyImages.addAll(imgContext.getImages(9999));

		// In basic mode the volume, case and attachment lists are not rebuilt, so they keep any
		// earlier contents or stay null.
		if (!m_BasicMode)
		{
			volumeImages = new ArrayList<CDecodedImage>();
			volumeImages.addAll(imgContext.getImages(99));

			caseImages = new ArrayList<CDecodedImage>();
			attImages = new ArrayList<CDecodedImage>();

			ArrayList<CDecodedImage> bins = imgContext.getImages(9);

			for (CDecodedImage cdi : bins)
			{
				// Images with subtype 130 go to the case list, and all other images of this kind
				// go to the attachment list.
				if (cdi.getImageInfo().getImageSubType() == 130)
				{
					caseImages.add(cdi);
				}
				else
				{
					RxLogWriter.LOG.debug("SUBTYPE:" + cdi.getImageInfo().getImageSubType());
					attImages.add(cdi);
				}
			}

			ArrayList<CDecodedImage> orthos = imgContext.getImages(12);

			for (CDecodedImage cdi : orthos)
			{
				caseImages.add(cdi);
			}

		}

		intraOtherImages = new ArrayList<CDecodedImage>();
		intraPeriapicalImages = new ArrayList<CDecodedImage>();
		intraBitewingImages = new ArrayList<CDecodedImage>();

		if (intraImages != null && otherImages != null)
			intraImages.addAll(otherImages);

		// A category is chosen only on the first build, using the fixed priority order below. If
		// every list is empty, currentcat stays -1.
		if (currentcat == -1)
		{
			if (!panImages.isEmpty())
			{
				currentcat = 0;
			}
			else if (!cbctImages.isEmpty())
			{
				currentcat = 1;
			}
			else if (!cephImages.isEmpty())
			{
				currentcat = 2;
			}
			else if (!photoImages.isEmpty())
			{
				currentcat = 3;
			}
			else if (!intraImages.isEmpty())
			{
				currentcat = 4;
			}
			else if (!m_BasicMode)
			{
				if (!volumeImages.isEmpty())
				{
					currentcat = 5;
				}
				else if (!caseImages.isEmpty())
				{
					currentcat = 6;
				}
				else if (!attImages.isEmpty())
				{
					currentcat = 7;
				}
			}
		}
	}

	public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel)
	{
		class ImgFilter extends ImgContext
		{

			public ImgFilter(CPatient patient)
			{
				super(patient);
			}

		}

		ImgFilter temp = new ImgFilter(m_App.getCurrentPatient());

		// The temporary context holds only the navigator selection, so every category list is
		// rebuilt from those images alone.
		temp.addImages(intraSel);

		createImageLists(temp);

		setMode(mode);

	}

	/**************************************************************************************
	 * @param okdates
	 * @return
	 **************************************************************************************/
	public ArrayList<CDecodedImage>[] filterImages(LinkedList<Integer> okdates)
	{
		// A full rebuild is needed because filtering removes images from the lists in place.
		createImageLists(m_ImgContext); // this is just a way to get list of
												// all images

		ArrayList<CDecodedImage>[] pics;

		if (m_BasicMode)
		{
			// The returned array has six lists in basic mode and eleven otherwise, in the order
			// shown.
			pics = new ArrayList[]
			{ panImages, cbctImages, cephImages, photoImages, intraImages, studyImages };
		}
		else
		{
			pics = new ArrayList[]
			{ panImages, cbctImages, cephImages, photoImages, intraImages, intraOtherImages, intraPeriapicalImages, intraBitewingImages, volumeImages, caseImages, attImages };
		}

		for (int i = 0; i < pics.length; i++)
		{
			ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
			if (pics[i] != null && !pics[i].isEmpty())
			{
				for (CDecodedImage cdi : pics[i])
				{
					Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());

					// An image is kept only if its date, boxed as an Integer, is contained in
					// okdates. okdates must not be null, and an empty okdates removes every image.
					if (!okdates.contains(cdidate))
					{
						remove.add(cdi);
					}
				}
				// Removal is done in a second pass because removing items while iterating the same
				// ArrayList would throw ConcurrentModificationException.
				for (CDecodedImage cdi : remove)
					pics[i].remove(cdi);
			}
		}

		// The cached rectangles are cleared because the filtered lists no longer match them.
		imagerects = new Rectangle[9][];

		setMode(mode);

		// The filter is saved so that setImages can apply it again when new images arrive.
		m_DateFilter = okdates;

		return pics;
	}


}
