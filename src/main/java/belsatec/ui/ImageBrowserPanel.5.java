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
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;

/**
 * Scrollable panel showing image thumbnails grouped by category.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable
{
  /**
   * Current display mode, 1 to 4; setMode turns a requested 0 into 1. Mode 1 lists every category,
   * mode 2 shows the current category as a grid, and modes 3 and 4 show it as a single row.
   */
  int                     mode               = 1;

  /**
   * One array of thumbnail rectangles per category, in panel coordinates. setMode reallocates it
   * with maxcats slots. Categories it does not lay out stay null: empty ones, and in modes 2 to 4
   * outside intramode every category but currentcat.
   */
  Rectangle[][]           imagerects         = new Rectangle[9][];
  /**
   * Per-category thumbnail index. In modes 2 to 4 outside intramode, setMode scrolls the viewport
   * to this thumbnail's row unless a stored position is pending.
   */
  int[]                   catcurs            = new int[9];
  /**
   * Defaults only; every setMode call overwrites thumbheight, thumbwidth and thumbdist from the
   * per-mode heights below.
   */
  int                     thumbwidth         = 217;
  int                     thumbheight        = 152;
  int                     thumbdist          = 31;
  /**
   * Extra row height for text under a thumbnail: all of it when a comment and a date are shown,
   * half when only one of them is.
   */
  int                     thumbdesc          = 36;
  /**
   * Left margin between thumbnails and the panel edge, and the gap above each category block in
   * modes 2 to 4.
   */
  int                     thumbedgedist      = 20;
  /**
   * Vertical gap added after each category in mode 1 or intramode when large headings are used.
   */
  int                     catdist            = 2;

  /**
   * Carousel worker; the scroll bar listener interrupts and drops it before starting the next one.
   */
  Thread                  scrollerthread;

  /**
   * Index into catnames of the category shown in modes 2 to 4, or -1 for none; in intramode it
   * indexes the three intraoral sub-categories.
   */
  int                     currentcat         = -1;

  /**
   * Last location of the properties dialog, captured when setMode closes it.
   */
  public int              m_ManPopX;
  public int              m_ManPopY;

  // fixed names of the categories.
  public static String[]  catnames1          = { RxText.L_PANORAMIC, RxText.L_CBCT
                                                 + " 2D", RxText.L_CEPHALOMETRIC,
                                                 RxText.L_PHOTO, RxText.L_INTRAORAL, "3D Volumes",
                                                 "CAD/CAM Cases", "Attachments",
                                                 "3D Surfaces" };

  /**
   * Differs from catnames1 only at index 5. setMode uses it in basic mode, where maxcats is 6, so
   * only the first six entries are reached.
   */
  public static String[]  catnames3          = { RxText.L_PANORAMIC, RxText.L_CBCT
                                                 + " 2D", RxText.L_CEPHALOMETRIC,
                                                 RxText.L_PHOTO, RxText.L_INTRAORAL, ResImg.L_STUDIES,
                                                 "CAD/CAM Cases", "Attachments",
                                                 "3D Surfaces" };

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
  String[]                catnames           = catnames1;

  /** category min/max dates */
  String[]                minmaxdates        = new String[9];

  /** category empty or not */
  boolean[]               empties            = new boolean[9];

  /**
   * Expanded flags for the top-level categories; expandedcats2 holds the same flags for the
   * intraoral sub-categories. They are read only in mode 1 and in intramode, where a collapsed
   * category keeps its heading but adds no row height.
   */
  boolean[]               expandedcats1      = new boolean[9];
  boolean[]               expandedcats2      = new boolean[9];
  /**
   * Active expanded flags, swapped together with catnames.
   */
  boolean[]               expandedcats       = expandedcats1;

  /**
   * Number of categories laid out: 8 normally, 6 in basic mode, 3 in intramode, never more than
   * the 9 slots of the per-category arrays.
   */
  int                     maxcats            = 8;

  /** switch to control what is shown in the panel */
  boolean                 showImageDate      = true;
  /**
   * These flags set recheight: 36 extra pixels when a comment and a date both show, 18 when only
   * one of them does, and none when neither does.
   */
  boolean                 showSmallHeadings  = true;
  boolean                 showUpdateDate     = true;
  boolean                 showComment        = true;
  boolean                 showIntraNavigator = false;
  boolean                 showIntraCategories= true;
  /**
   * Basic mode limits the list to six categories and is the only mode in which setMode builds the
   * floating carousel scroll bar.
   */
  boolean                 m_BasicMode        = true;

  /**
   * True while the intraoral category is split into its sub-categories in mode 2.
   */
  boolean                 intramode          = false;

  /**
   * view position to restore at the end of setMode, if set.
   */
  Point                   storedPosition     = null;

  /**
   * Scroll pane hosting this panel; the size of its grandparent is the starting point for the
   * visible extent in setMode.
   */
  JScrollPane             m_ImagePanelScroll;

  /**
   * Side panel shown only in intramode with showIntraNavigator set; its preferred width is taken
   * off the layout width.
   */
  JPanel                  m_IntraNavigatorPanel;

  /**
   * Container whose screen position places the carousel scroll bar and whose visibility the bar
   * follows.
   */
  JPanel                  m_ScrollerContainer;

  JSlider                 m_SliderScale;

  IRxApplication          m_App;

  /**
   * Heading for modes 2 to 4. It shows the category name, date range and image count, with a
   * square icon cut from the first image.
   */
  JLabel                  m_LabelCategory;

  JPanel                  m_IntraBorder;

  RxDialog            m_PropertiesDialog;

  /**
   * Owner panel; setMode reads its m_isDR, m_CatButtons, m_DatePanel and m_ToothPanel.
   */
  ImgOverviewPanel2   m_Parent;

  /**
   * Images of the intraoral category, used instead of the per-category lists while intramode is
   * on.
   */
  ArrayList<CDecodedImage>             intraImages;

  /**
   * Thumbnail heights per mode, copied into thumbheight by setMode. m_AllImagesHeight also serves
   * mode 2 whenever the intraoral view is active.
   */
  int         m_AllImagesHeight     = 100;

  int         m_CategoryGridHeight  = 100;

  int         m_CategoryFilmstripHeight = 100;

  int         m_CategoryCarouselHeight  = 100;

  /**
   * Preferred size from the last layout. In the single-row branch it is the same object as
   * extentSize, so growing one grows the other.
   */
  Dimension largesize = null;

  /**
   * Only one setMode call at a time
   */
  private volatile boolean inSetMode = false;

  /**
   * Horizontal bar for mode 4, which setMode builds only while this is null. It lives in the main
   * frame's layered pane rather than in the scroll pane, and its value is the current carousel
   * image index.
   */
  JScrollBar          m_CarouselScrollBar;

  /**
   * Back buffer filled in mode 4 by calling paintComponent with prerend set; reallocated only when
   * largesize changes.
   */
  BufferedImage       scrb;

  boolean             prerend             = false;

  /**
   * Cleared when setMode starts a new layout.
   */
  volatile boolean    paintDone           = true;

  /**
   * Carousel image index. It is clamped to 0 to image count minus 1 when the bar is built, and
   * reset to 0 on a mode change.
   */
  int                 curCarouselImage    = 0;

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

}
