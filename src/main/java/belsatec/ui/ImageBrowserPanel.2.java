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
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

public class ImageBrowserPanel extends JPanel implements Scrollable {

    // Modes:
    // 1: All images
    // 2: Category grid
    // 3: Category filmstrip
    // 4: Category carousel
    int mode = 1;

    /**
     * Nine slots indexed by category number; reset swaps in fresh arrays, so any reference kept to
     * an old array goes stale.
     */
    Rectangle[] catrects = new Rectangle[9];

    /**
     * Only the outer dimension is allocated here; each category's inner array stays null until it
     * is filled.
     */
    Rectangle[][] imagerects = new Rectangle[9][];
    int[] catcurs = new int[9];
    boolean[] hasmouse = new boolean[9];

    // Default thumbnail height 152
    // Default thumbnail width 217
    int thumbwidth = 217;
    /**
     * Together with thumbwidth these start at 152 by 217. The slider listener later sets width to
     * three halves of height and thumbdist to width / 10 + 10.
     */
    int thumbheight = 152;
    int thumbdist = 31;
    /**
     * thumbdesc and thumbedgedist are also subtracted from the pane height in
     * calculateDefaultHeights.
     */
    int thumbdesc = 36;
    int thumbedgedist = 20;

    Timer clicktimer, fadetimer;

    /**
     * -1 means no category or selection; reset restores -1, while setCategory only ever stores 0
     * to maxcats - 1.
     */
    int currentcat = -1, currentsel = -1;
    int currentedit = -1, currenteditcat = -1;
    int m_AddCommentFadeCount = 0;

    int m_PopX, m_PopY;

    public int m_ManPopX, m_ManPopY;

    // Expand or collapse the category
    boolean[] expandedcats1 = new boolean[9];
    boolean[] expandedcats2 = new boolean[9];
    /**
     * expandedcats starts as an alias of expandedcats1, so writes through it change that array.
     * reset gives it a new array of its own while setting both named arrays to true.
     */
    boolean[] expandedcats = expandedcats1;

    /**
     * Upper bound for setCategory's clamp; with 8 the highest stored category is 7.
     */
    int maxcats = 8;

    /**
     * Keyed by image id; removeThumbCache drops one id from thumbcache, thumbzoomcache and
     * catmodecache.
     */
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();


    boolean showToothSites = true;
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showPatches = true;
    boolean showSmallHeadings = true;
    boolean showUpdateDate = true;
    boolean showComment = true;
    boolean showIntraNavigator = false;
    boolean showIntraCategories = true;
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    boolean keepOpenWhenCapturing = true;
    boolean showProperties = true;
    boolean intramode = false;

    Point storedPosition = null;

    JScrollPane m_ImagePanelScroll;
    IRxApplication m_App;

    ImgOverviewPanel2 m_Parent;


    JComboBox<String> sorts;

    /**
     * Passed with every settings read and write, so the stored thumbnail size and sort order are
     * kept per id.
     */
    int personId = 0;
    int sortingSetting = 0;

    // Thumbnail height slider parameters
    public static int m_ThumbnailSizeMin = 66;
    /**
     * Bounds of the height slider. The JSlider constructor throws IllegalArgumentException when
     * the starting thumbheight lies outside 66 to 230.
     */
    public static int m_ThumbnailSizeMax = 230;

    RxDialog m_OptionsDialog;

    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();

    int curCarouselImage = 0;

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

    int m_AllImagesHeight = 100;

    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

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





}
