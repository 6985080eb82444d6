/*
 * Holds a Swing panel that shows decoded images as thumbnails grouped into up to nine categories.
 * Per-category state lives in parallel arrays of length nine, all indexed by category number, and
 * the thumbnail rectangles stored there are used to hit-test mouse clicks. A right-click goes
 * through showPopupMenu, which maps the point to a category and position, marks that image
 * selected, notifies the overview listener, and then hands the menu to the parent panel.
 * getSelectedImages later collects every image whose selected flag is set, across all categories.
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

public class ImageBrowserPanel extends JPanel
	implements Scrollable
{
	int mode=1;

	public static ImageIcon m_NoPreviewImageDarker = RxLibImg.loadIcon("icon_no_preview_darker.png");
	public static ImageIcon m_ArchivedImage = ResImg.loadIcon("icon_archived.png");
	public static ImageIcon m_ProFaceImage = RxLibImg.loadIcon("icon_proface.png");
	public static ImageIcon m_STLImage = RxLibImg.loadIcon("icon_stl.png");
	public static ImageIcon m_CadCamBuccal = RxLibImg.loadIcon("icon_cadcam_subtype_buccal.png");
	public static ImageIcon m_CadCamBite = RxLibImg.loadIcon("icon_cadcam_subtype_openbite.png");
	public static ImageIcon m_CadCamUpper = RxLibImg.loadIcon("icon_cadcam_subtype_upper.png");
	public static ImageIcon m_CadCamLower = RxLibImg.loadIcon("icon_cadcam_subtype_lower.png");
	public static ImageIcon m_CadCamScanbodyUpper = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_upper.png");
	public static ImageIcon m_CadCamScanbodyLower = RxLibImg.loadIcon("icon_cadcam_subtype_scanbody_lower.png");
	public static ImageIcon m_CadCamRestoration = RxLibImg.loadIcon("icon_cadcam_restoration.png");
	public static ImageIcon m_CadCamProject = 	RxLibImg.loadIcon("icon_no_preview_darker.png");
	public static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon("upper_segment.png");
	public static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon("lower_segment.png");
	public static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon("upper_io_scan.png");
	public static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon("lower_io_scan.png");
	// Enumerate all used rectangles
	Rectangle[] catrects=new Rectangle[9];
	/**
	 * One array of thumbnail rectangles per category. Rectangle j must match image j in that
	 * category's list, because showPopupMenu uses the rectangle's position as the image index; a
	 * null entry means the category is skipped during hit-testing.
	 */
	Rectangle[][] imagerects=new Rectangle[9][];
	Hashtable<Integer, Rectangle> carouselrects;
	/**
	 * showPopupMenu writes the position of the clicked image here, in the slot for its category.
	 */
	int[] catcurs=new int[9]; // current image #
	int[] catcurspre=new int[9]; 
	int catcurscroll=-1;
	boolean[] hasmouse=new boolean[9];
	int thumbwidth=217;
	int thumbheight=152;
	int thumbdist=31;
	int thumbdesc=36; // space for desc text
	int thumbedgedist=20;
	int catdist=2;
	// Timers
	Timer clicktimer;
	Timer fadetimer;
	Timer scrolltimer;
	Timer catscrolltimer;
	Thread scrollerthread;
	/**
	 * These start at -1, meaning nothing is chosen; showPopupMenu sets currentcat and currentsel
	 * together with catcurs[cat].
	 */
	int currentcat=-1;
	int currentsel=-1;
	int currentedit=-1;
	int currenteditcat=-1;
	public boolean closeOnDoubleClick(){return closeOnDoubleClick;}
	boolean onThumbnail = false;
	int m_AddCommentFadeCount = 0;
	// Popup menu point
	int m_PopX, m_PopY;
	public int m_ManPopX, m_ManPopY;
	// Category names
	public static String [] catnames1={RxText.L_PANORAMIC, RxText.L_CBCT+" 2D", RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL, "3D Volumes", "CAD/CAM Cases", "Attachments", "3D Surfaces"};
	public static String [] catnames3={RxText.L_PANORAMIC, RxText.L_CBCT+" 2D", RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL, ResImg.L_STUDIES, "CAD/CAM Cases", "Attachments", "3D Surfaces"};
	/**
	 * Three sub-headings for the intraoral category.
	 */
	String [] catnames2={RxText.L_INTRAORAL+" - "+RxText.L_OTHER,RxText.L_INTRAORAL+" - "+ResImg.L_PERIAPICALS,RxText.L_INTRAORAL+" - "+ResImg.L_BITEWINGS};
	/**
	 * Starts as an alias of catnames1, not a copy, so both names refer to the same array;
	 * expandedcats and expandedcats1 share an array in the same way.
	 */
	String [] catnames=catnames1;
	String [] minmaxdates=new String[9];
	boolean [] empties=new boolean[9];
	boolean [] expandedcats1=new boolean[9];
	boolean [] expandedcats2=new boolean[9];
	boolean [] expandedcats=expandedcats1;
	boolean [] oncatheader=new boolean[9];
	/**
	 * The per-category arrays hold nine slots, but with maxcats at 8 the click hit-test in
	 * showPopupMenu only visits categories 0 through 7.
	 */
	int maxcats=8;
	// Thumbnail caches
	Hashtable<Integer, BufferedImage> thumbcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> thumbzoomcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catthumbcache=new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catmodecache=new Hashtable<Integer, BufferedImage>();
	// Shows settings
	boolean showToothSites=true;
	boolean showImageDate=true;
	boolean showEvaluation=true;
	boolean showPatches=true;
	boolean showSmallHeadings=true;
	boolean showUpdateDate=true;
	boolean showComment=true;
	boolean showIntraNavigator=false;
	boolean showIntraCategories=true;
	boolean closeOnDoubleClick=true;
	boolean showZoomAnimation=true;
	boolean keepOpenWhenCapturing=true;
	boolean showProperties = true;
	boolean m_BasicMode = true;
	boolean m_Dark = true;
	boolean intramode = false;
	float m_Transparency = -1;
	// Position Storage
	Point storedPosition=null;
	// Overview panel
	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
	JSlider m_SliderScale;
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	Dimension m_MinimumSize;
	AbstractButton m_ButtonGrid;
	ImgContext m_ImgContext;
	RxDialog m_PropertiesDialog;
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

	int personId = 0;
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
	 * These are shared by all instances: 66 and 230 are the lower and upper bounds, and 144 is the
	 * starting size.
	 */
	public static int m_ThumbnailSizeMin = 66;
   	public static int m_ThumbnailSize = 144;
   	public static int m_ThumbnailSizeMax = 230;
	private JFrame frame;
	RxDialog m_OptionsDialog;


}
