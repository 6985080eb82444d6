/*
 * Builds a Swing panel for browsing one patient's images, either as a thumbnail browser or as a
 * sortable table, with date and tooth-range filters, study/radiology/attachment cards and a popup
 * menu of image actions. The constructor builds every component once through create_GUI. After
 * that, setImages is the entry point for each new ImgContext: it rebuilds the category lists, date
 * checkboxes, table rows, button counts and filters. Selection is stored as flags on the
 * CDecodedImage objects, so the table, the browser and the navigator all read and write the same
 * state. View preferences are packed into one per-user setting string, which resetToGlobalSettings
 * parses and saveToGlobalSettings writes.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.ImageStackTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.types.ImgLoader;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;

import solmetra.iclient.IPatientModule;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Person;

/**
 * Image overview panel with image browser, image table and date/tooth filters.
 * Can be created with or without a separate radiology module.
 */
public class ImgOverviewPanel2 extends RxPanel implements IIntraNavigatorListener {

    /**
     * Tab positions used when setImages retitles the tabbed pane and passed by the tab buttons to
     * cardShow. cardShow maps an index to a card from licensing, so index 1 reaches the study card
     * only when feature 20 is licensed.
     */
    private static final int IDX_OVERVIEW = 0;
    private static final int IDX_STUDY = 1;
    private static final int IDX_RADIOLOGY = 2;

    /**
     * The application's main frame, read once in the constructor and handed to the compare panel.
     */
    private final Frame m_Parent;

    private final ArrayList<CDecodedImage> m_EmptyList = new ArrayList<CDecodedImage>();
    // Sub-Panels
    private IntraNavigatorPanel m_IntraNavigatorPanel;
    /**
     * Assigned in create_GUI and read later by the lazily built intra navigator. showPopupMenu
     * returns at once while it is null, so no context menu appears without navigator state.
     */
    private IntraNavigatorState m_IntraNavigatorState;
    // Main State
    private ImgContext m_ImgContext;

    /**
     * Button row of the study card. cardShow and showTabButtons move the shared tab-button row and
     * the expand button into it when the study card is shown.
     */
    private JPanel m_StudyButtonPanel;
    private StudySelectionPanel m_StudyPanel;
    private ImgComparePanel m_ImgComparePanel;

    private JPanel m_IntraBorder;
    /**
     * Row for tab buttons. It starts hidden and is shown by showTabButtons(true). It is
     * re-parented between m_ButtonPanel and m_StudyButtonPanel according to m_CardShown.
     */
    private JPanel m_TabButtonPanel;
    private JPanel m_OverviewPanel;

    // ---------- BUTTON PANEL
    JToggleButton m_ButtonBrowse;
    JToggleButton m_ButtonStudies;
    JToggleButton m_ButtonRadiology;
    JToggleButton m_ButtonAttachments;

    /**
     * Makes the category buttons mutually exclusive. A button group keeps its selected member
     * selected when setSelected(false) is called, so deselectCategoryButtons takes the buttons out
     * of the group before clearing them.
     */
    private ButtonGroup m_CatGroup;
    private JToggleButton m_ButtonCatVolumes;
    private JToggleButton m_ButtonCatStudies;
    private JToggleButton m_ButtonPan;
    private JToggleButton m_ButtonCBCT;
    private JToggleButton m_ButtonCeph;
    private JToggleButton m_ButtonPhoto;
    private JToggleButton m_ButtonOther;
    private JToggleButton m_ButtonIntra;
    private JToggleButton m_ButtonInactivated;

    private JToggleButton m_ButtonCategories;
    private JToggleButton m_ButtonAllImages;
    private JToggleButton m_ButtonGrid;
    private JToggleButton m_ButtonFilmstrip;
    private JToggleButton m_ButtonCarousel;
    private JToggleButton m_ButtonTable;
    private JToggleButton m_ButtonTeeth;
    private JToggleButton m_ButtonDates;
    private JToggleButton m_ButtonSettings;
    private JToggleButton m_ButtonPrev;
    private JToggleButton m_ButtonNext;
    private JButton m_ButtonViewSelected;
    private JButton m_ButtonViewStudy;
    private JButton m_ButtonDeleteStudy;
    private JButton m_ButtonClear;
    private JButton m_ButtonRefresh;
    private JButton m_ButtonExpand;
    // -------------------------
    private ImageBrowserPanel m_ImagePanel;
    /**
     * The model is always the TableModelImages built in create_GUI, which is why every access
     * casts getModel(). Row indexes from the table are used directly as indexes into getData().
     */
    private RxTable m_ImageTable;
    /**
     * Optional. When null, setAttachments and selectAttachment do nothing and no attachment card
     * is added.
     */
    public IAttachmentPanel m_AttachmentPanel;

    JScrollPane m_ImageTableScroll;
    private JPanel m_MainPanel;
    private JScrollPane m_ImagePanelScroll;
    private JSlider m_SliderScale;
    private ChangeListener m_SliderChangeListener;
    private JLabel m_LabelCategory;
    private JTabbedPane m_TabbedPane;

    /**
     * Cards are registered under the names MAIN, STUDY, RAD and ATT. cardShow and selectStudy
     * switch between them and record the shown name in m_CardShown.
     */
    private CardLayout m_CardLayout;
    private JPanel m_CardPanel;

    /**
     * Both labels show the same selection count, one in the main row and one in the study row.
     * Both are created hidden.
     */
    private JLabel m_SelectedLabel;
    private JLabel m_SelectedLabelStudy;

    /**
     * Outer date column, which holds the scrolling date list and the All Dates row. m_DatesPanel
     * is the inner list that updateDates empties and rebuilds.
     */
    protected JPanel m_DatePanel;
    protected JPanel m_ToothPanel;
    protected ToothRangePanel m_ToothRangePanel;
    private JPanel m_DatesPanel;
    private JPanel m_ButtonPanel;
    /**
     * Every year and day checkbox that updateDates built. It stays null until the first
     * updateDates, so the All Dates checkbox made earlier in create_GUI is never in this list.
     */
    private LinkedList<JCheckBox> m_DateChecks;
    /**
     * Shared with ImageBrowserPanel, and its height sizes the compare panel and the date column.
     * getMinimumSize only ever raises its values.
     */
    protected final Dimension m_MinimumSize = new Dimension();

    private IImgOverviewListener m_ImgOverviewListener;
    private IRxApplication m_App;
    private IImagingProxy m_ImagingProxy;

    private int m_LastWidth = -1;
    /**
     * Static, so the width is shared by all instances. It is read only while create_GUI sizes the
     * date column, so a later change affects only panels built afterwards.
     */
    public static int m_DatePanelWidth = 90;
    /**
     * Mode 0 and 1 sort on table column 1 and modes 2 and 3 on column 2; even modes sort ascending
     * and odd modes descending. When persisted, the mode is shifted into bits 16 to 19 of the
     * settings word.
     */
    public int m_SortMode = 1;  // most recent first
    /**
     * Bitmask read by setShowCats: 1, 2, 4, 8 and 16 show the pan, CBCT, ceph, photo and intra
     * buttons. When persisted, it is shifted into bits 20 and up.
     */
    public int m_ShowCats = 31; // all = pan, cbct, ceph, photo, intra
    /**
     * Read by setModeToggleButtons: 0 categories, 1 table, 2 all images, 4 filmstrip, 5 carousel,
     * anything else grid. In setImages, values of 6 and above also pick category value minus 6.
     * When persisted, it is shifted into bits 27 and up.
     */
    int m_DefaultMode = 1;  // table

    // Flags set from outside
    protected boolean m_isPrintEditor = false;  // Special Editor for Printing
    protected boolean m_isDR = false;  // Not running in the X-ray module
    /**
     * Set by clearImages. The next setImages clears it again and, when m_DefaultMode is 3 or more,
     * picks the category to open.
     */
    public boolean m_Resetted = false; // If resetted, set default state
    /**
     * Read while createButtonPanel builds the row during construction, so changing it afterwards
     * does not rebuild the buttons. setCategoryButtonSelected still checks it on every call.
     */
    public boolean m_CatButtons = true; // show cat. buttons or just next/prev
    public boolean m_toothButtonActive = false;
    public boolean m_dateButtonActive = false;

    private boolean m_EnableUserPreferences = true; // Whether persisted user preferences are applied

    /**
     * The same panel as m_DatePanel. setDateFilterVisibilitySetting shows or hides it.
     */
    JPanel datePanel;
    /**
     * Person whose per-user filter and sort settings are read. It comes from the current user at
     * construction and in setUser, and stays 0 when there is no user.
     */
    int personId = 0;

    /**
     * Delegates with no attachment panel, smile design off and user preferences enabled.
     */
    public ImgOverviewPanel2(
            IRxApplication app,
            IntraNavigatorState intraNavigatorState,
            IImgOverviewListener imgOverviewListener,
            JPanel radiologyModule,
            boolean isXrayModule,
            boolean isPrintEditor) {
        this(app, intraNavigatorState, imgOverviewListener, radiologyModule,
                null, isXrayModule, isPrintEditor, false, true);
    }

    /**
     * Delegates with user preferences enabled.
     */
    public ImgOverviewPanel2(
            IRxApplication app,
            IntraNavigatorState intraNavigatorState,
            IImgOverviewListener imgOverviewListener,
            JPanel radiologyModule,
            IAttachmentPanel attachmentPanel,
            boolean isXrayModule,
            boolean isPrintEditor,
            boolean isSmileDesign) {
        this(app, intraNavigatorState, imgOverviewListener, radiologyModule,
                attachmentPanel, isXrayModule, isPrintEditor, isSmileDesign,
                true);

    }

    /**
     * The fields are stored before create_GUI because it reads m_isDR, m_AttachmentPanel and
     * m_EnableUserPreferences while it builds components. The flag handling after create_GUI then
     * overrides whatever the loaded preferences chose.
     */
    @SuppressWarnings({"LeakingThisInConstructor", "OverridableMethodCallInConstructor"})
    public ImgOverviewPanel2(IRxApplication app,
            IntraNavigatorState intraNavigatorState,
            IImgOverviewListener imgOverviewListener,
            JPanel radiologyModule,
            IAttachmentPanel attachmentPanel,
            boolean isXrayModule,
            boolean isPrintEditor,
            boolean isSmileDesign,
            boolean enableUserPreferences) {
        super(0, null);
        m_App = app;
        // Without a current user, personId stays 0 and the filter settings are looked up for id 0.
        m_ImagingProxy = m_App.getImagingProxy();
        if (m_App.getCurrentUser() != null) {
            personId = m_App.getCurrentUser().getPersonID();
        }
        m_Parent = m_App.getMainFrame();
        m_ImgOverviewListener = imgOverviewListener;
        m_isPrintEditor = isPrintEditor;
        m_isDR = !isXrayModule;
        m_EnableUserPreferences = enableUserPreferences;
        m_AttachmentPanel = attachmentPanel;

        // create_GUI also applies stored preferences when m_EnableUserPreferences is true. The
        // print-editor, DR and viewer overrides below therefore win over the stored values.
        create_GUI(intraNavigatorState, isXrayModule, isPrintEditor, radiologyModule);
        // The print editor always opens in all-images mode 2, and it switches off
        // close-on-double-click and the intra views, whatever was stored.
        if (isPrintEditor) {
            m_DefaultMode = 2; // allimages
            m_ImagePanel.mode = 2;
            m_ButtonFilmstrip.setSelected(false);
            m_ImagePanel.closeOnDoubleClick = false;
            m_ImagePanel.showIntraNavigator = false;
            m_ImagePanel.showIntraCategories = false;
        }
        // Smile design shows only the photo button (bit 8). Selecting it and calling onShow is
        // deferred to the event queue, so it runs after the constructor has finished.
        if (isSmileDesign) {
            setShowCats(8);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    m_ButtonPhoto.setSelected(true);
                    onShow(null);
                }
            });
        }

        // DR mode forces table mode 1. This also overrides the value 2 set for the print editor
        // when both flags hold.
        if (m_isDR) {
            m_DefaultMode = 1;
        }
        // The viewer property turns off the navigator, intra categories, properties and zoom
        // animation, whatever the preferences say.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            m_ImagePanel.showIntraNavigator = false;
            m_ImagePanel.showIntraCategories = false;
            m_ImagePanel.showProperties = false;
            m_ImagePanel.showZoomAnimation = false;
        }

    }

    /**
     * Order of the date list. Clicking the dates label toggles it, and updateDates reads it when
     * it sorts the dates.
     */
    private boolean m_DatesPanelOrderDescending = true;

    public void previewImages(ImgContext imgContext) {
        // Dummy. Implemented in a sub-class
    }

    @Override
    public void setVisible(boolean flag) {
        super.setVisible(flag);
    }

    /**
     * Hands the list to the attachment panel, then retitles the first tab that holds an
     * IAttachmentPanel with the item count; three items give "Attachments (3)". The list must not
     * be null because its size is read.
     */
    public void setAttachments(ArrayList<CDecodedImage> list) {
        if (m_AttachmentPanel != null) {
            m_AttachmentPanel.setAttachments(list);

            String title = "Attachments (" + list.size() + ")";
            Component[] comps = m_TabbedPane.getComponents();

            for (Component c : comps) {
                if (c instanceof IAttachmentPanel) {
                    int ind = m_TabbedPane.indexOfComponent(c);
                    m_TabbedPane.setTitleAt(ind, title);
                    return;
                }
            }
        }
    }

    /**
     * Switches to tab index 3 only when the pane has more than three tabs, so the attachment tab
     * is expected to be fourth.
     */
    public void selectAttachment(CDecodedImage list) {
        if (m_AttachmentPanel != null) {
            if (m_TabbedPane.getTabCount() > 3) {
                m_TabbedPane.setSelectedIndex(3);
            }
            m_AttachmentPanel.selectAttachment(list);
        }
    }

    /**
     * Rebuilds the whole view for a new context. The order matters: m_ImgContext must be set
     * before updateDates and updateTableData read it. When setDefaultState is false, the intra
     * navigator state and the current date-checkbox choices are re-applied to the new images
     * instead of being reset.
     */
    public void setImages(ImgContext imgContext, boolean setDefaultState) {
        m_ImgContext = imgContext;

        // Both are cleared because the subset and the cached mini thumbnails belong to the
        // previous context's images and IDs.
        m_ImageSelection = null;
        m_MiniImageCache.clear();

        ArrayList<CDecodedImage> panImages = m_ImgContext
                .getImages(1);

        // Build stacks of related panoramic images.
        ArrayList<Object> panImagesStacked = new ArrayList<Object>();
        ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
        // ImageStackTools fills the given output lists in place.
        ImageStackTools.stackSmartPanImages(panImages, panImagesStacked);
        ImageStackTools.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);

        // Kept in a field so the lazy intra navigator and the date filter can reuse it.
        // updateDates must run after m_ImgContext is set because it reads get2DImages.
        intraImages = m_ImgContext.getImages(3);
        updateDates();

        m_ImagePanel.setImages(imgContext);
        ArrayList<CStudy> cstudies = imgContext.getCStudies();
        int studyCount = cstudies != null ? cstudies.size() : 0;
        int imageCount = imgContext.getImageCount();

        // The tabs may not exist, so the count is checked first. The study tab is retitled only
        // when feature 20 is licensed.
        if (m_TabbedPane.getTabCount() > IDX_OVERVIEW) {
            m_TabbedPane.setTitleAt(IDX_OVERVIEW, ResImg.L_OVERVIEW + " (" + imageCount + ")");
        }
        if (m_TabbedPane.getTabCount() > IDX_STUDY
                && m_App.isFeatureLicensed(20)) {
            m_TabbedPane.setTitleAt(IDX_STUDY, ResImg.L_STUDY + " (" + studyCount + ")");
        }

        ArrayList<CDecodedImage> cbctImages = m_ImgContext.getImages(5);

        // Build stacks of related cbct images.
        ArrayList<Object> cbctImagesStacked = new ArrayList<Object>();
        ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
        ImageStackTools.stackReslicerSlices(cbctImages, cbctImagesStacked);
        ImageStackTools.getListWithOnlyStackMiddle(cbctImagesStacked, cbctImagesOnlyStackMiddle);

        ArrayList<CDecodedImage> otherImages = m_ImgContext.getImages(7);
        ArrayList<CDecodedImage> cephImages = m_ImgContext.getImages(2);
        ArrayList<CDecodedImage> photoImages = m_ImgContext.getImages(4);

        if (m_ImgComparePanel != null) {
            m_ImgComparePanel.setImages(
                    panImages,
                    cbctImages,
                    cephImages,
                    intraImages,
                    otherImages,
                    photoImages);
        }

        // Runs only on the first setImages after clearImages. Modes 6 and up pick category mode
        // minus 6, so mode 7 gives category 1. Modes 3 to 5 open the first non-empty list in the
        // order pan, CBCT, ceph, photo, and otherwise fall back to intra (4), or in the viewer to
        // CBCT (1) when there are no intra images.
        if (m_Resetted) {
            m_Resetted = false;
            if (m_DefaultMode >= 3) {
                if (m_DefaultMode >= 6) {
                    m_ImagePanel.currentcat = m_DefaultMode - 6;
                } else if (!panImages.isEmpty()) {
                    m_ImagePanel.currentcat = 0;
                } else if (!cbctImages.isEmpty()) {
                    m_ImagePanel.currentcat = 1;
                } else if (!cephImages.isEmpty()) {
                    m_ImagePanel.currentcat = 2;
                } else if (!photoImages.isEmpty()) {
                    m_ImagePanel.currentcat = 3;
                } else if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
                    if (!intraImages.isEmpty()) {
                        m_ImagePanel.currentcat = 4;
                    } else {
                        m_ImagePanel.currentcat = 1; //cbct folder
                    }
                } else {
                    m_ImagePanel.currentcat = 4;
                }
                setCategoryButtonSelected(m_ImagePanel.currentcat);
                onShow(null);
            }
        }
        // Re-applies the persisted sort and category visibility to the new data. setSortMode also
        // re-sorts m_ImgContext and feeds it back to the image panel. updateTableData uses the
        // current tableState, so file-browser mode keeps listing all images.
        setSortMode(m_SortMode);
        setShowCats(m_ShowCats);
        updateTableData(tableState);

        // The navigator reloads the intra list. When the default state is not requested, its saved
        // state is restored so that a refresh keeps the navigator position.
        if (m_IntraNavigatorPanel != null) {
            m_IntraNavigatorPanel.setImages(intraImages, setDefaultState);
            if (!setDefaultState) {
                m_IntraNavigatorPanel.restoreState();
            }
        }
        if (m_ToothRangePanel != null) {
            m_ToothRangePanel.setImages(m_ImgContext.get2DImages(), setDefaultState);
            RxLogWriter.LOG.debug("ImgOverviewPanel2:setImages:"
                    + "setting images to tooth range panel:"
                    + m_ImgContext.get2DImages().size());

        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });

        repaint();

        // Counts from the context drive the button titles. setButtonTitle disables any category
        // with zero images. The intra button counts the intra and other lists together.
        int studies = (m_ImgContext.getCStudies() != null) ? m_ImgContext.getCStudies().size() : 0;
        int volumes = (m_ImgContext.getImages(99) != null)
                ? m_ImgContext.getImages(99).size() : 0;
        setButtonTitle(m_ButtonCatVolumes, RxText.L_VOLUMES, volumes);
        setButtonTitle(m_ButtonCatStudies, ResImg.L_STUDIES, studies);
        setButtonTitle(m_ButtonPan, RxText.L_PANO, panImages != null ? panImages.size() : 0);
        setButtonTitle(m_ButtonCBCT, RxText.L_CBCT + " 2D", cbctImages != null ? cbctImages.size() : 0);
        setButtonTitle(m_ButtonCeph, RxText.L_CEPH, cephImages != null ? cephImages.size() : 0);
        setButtonTitle(m_ButtonPhoto, RxText.L_PHOTO, photoImages != null ? photoImages.size() : 0);
        int intracount = 0;
        if (intraImages != null) {
            intracount += intraImages.size();
        }
        if (otherImages != null) {
            intracount += otherImages.size();
        }
        setButtonTitle(m_ButtonIntra, RxText.L_INTRA, intracount);

        // Set Attachments
        setAttachments(m_ImgContext.getImages(9));

        // Re-applies the current date checkboxes to the new images. Checked keys are collected,
        // All Dates is synced, the browser is filtered, and the union of the filtered per-category
        // lists becomes the tooth-range input. With one of two day boxes unchecked, All Dates ends
        // unchecked.
        if (!setDefaultState) {
            LinkedList<Integer> okdates = new LinkedList<Integer>();
            boolean allselected = true;
            for (JCheckBox cb : m_DateChecks) {
                if (cb.isSelected()) {
                    Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
                    okdates.add(cdn);
                } else {
                    allselected = false;
                }
            }
            if (m_AllDatesCheckBox != null) {
                m_AllDatesCheckBox.setSelected(allselected);
            }
            ArrayList<CDecodedImage> pics[] = m_ImagePanel.filterImages(okdates);
            if (m_ToothRangePanel != null) {
                ArrayList<CDecodedImage> filtered_images = new ArrayList<>();
                for (ArrayList<CDecodedImage> pic : pics) {
                    filtered_images.addAll(pic);
                }
                m_ToothRangePanel.setImages(filtered_images, false);
            }
            if (m_ToothRangePanel != null) {
                m_ToothRangePanel.filterImages();
            }
        }
    }

    /**
     * Picks the table's data source: REGULAR lists the 2D images, FILE lists every image of the
     * context, and INACTIVATED lists the deactivated images.
     */
    enum TableState {
        REGULAR, FILE, INACTIVATED
    }

    /**
     * Replaces the model data with the full list for the state and fires a full data change.
     * m_ImageSelection is not consulted, so any navigator or date subset shown in the table is
     * dropped.
     */
    private void updateTableData(TableState state) {
        switch (state) {
            case FILE:
                ((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.getImages());
                break;
            case INACTIVATED:
                ((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.getDeactivatedImags());
                break;
            case REGULAR:
                ((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.get2DImages());
                break;
            default:
                break;
        }
        ((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
    }

    /**
     * Appends the count and disables the button when there is nothing to show. For example, title
     * "X" with 3 images becomes "X (3)" and enabled; with 0 images it stays "X" and disabled.
     */
    private void setButtonTitle(JToggleButton button, String title, int imgCnt) {
        if (imgCnt > 0) {
            title = title + " (" + imgCnt + ")";
        }
        button.setText(title);
        button.setEnabled(imgCnt > 0);
    }

    /**
     * Shows the category buttons whose bits are set and rounds only the outer ends of the visible
     * run. For mode 5 (1|4), pan takes the left end, CBCT is hidden, and ceph becomes the right
     * end. For mode 16, only intra is visible and it is drawn fully round. Mode 0 is ignored and
     * keeps the previous mask.
     */
    public void setShowCats(int mode) {
        if (mode == 0) {
            return;
        }
        m_ShowCats = mode;
        // first records that a visible button has already taken the left rounded end. last ends up
        // as the rightmost visible button, which takes the right end below.
        boolean first = false;
        JToggleButton last = null;
        if ((m_ShowCats & 1) > 0) {
            m_ButtonPan.setVisible(true);
            if (!first) {
                m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
                m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
                first = true;
            }
            last = m_ButtonPan;
        } else {
            m_ButtonPan.setVisible(false);
        }
        if ((m_ShowCats & 2) > 0) {
            m_ButtonCBCT.setVisible(true);
            if (!first) {
                m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
                m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
                first = true;
            } else {
                m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
                m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
            }
            last = m_ButtonCBCT;
        } else {
            m_ButtonCBCT.setVisible(false);
        }
        if ((m_ShowCats & 4) > 0) {
            m_ButtonCeph.setVisible(true);
            if (!first) {
                m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
                m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
                first = true;
            } else {
                m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
                m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
            }
            last = m_ButtonCeph;
        } else {
            m_ButtonCeph.setVisible(false);
        }
        if ((m_ShowCats & 8) > 0) {
            m_ButtonPhoto.setVisible(true);
            // When photo is the only category (mode exactly 8), it gets no left or center shape
            // here, so the final block draws it fully round.
            if (m_ShowCats != 8) {
                if (!first) {
                    m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
                    m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
                    first = true;
                } else {
                    m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
                    m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
                }
            }
            last = m_ButtonPhoto;
        } else {
            m_ButtonPhoto.setVisible(false);
        }
        if ((m_ShowCats & 0x10) > 0) {
            m_ButtonIntra.setVisible(true);
            last = m_ButtonIntra;
        } else {
            m_ButtonIntra.setVisible(false);
        }
        // If no button took the left end, the single visible button has all three shape flags
        // cleared. Otherwise the last visible button becomes the right end.
        if (last != null) {
            if (!first) {
                // Only Intraoral, make all round
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.FALSE);
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
            } else {
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
                last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
            }
        }
    }

    /**
     * Maps the mode to a sort column and direction, refreshes the header icons, and re-sorts both
     * the table model and the context. For example, mode 3 sorts column 2 (updated date in both
     * header sets) in descending order.
     */
    public void setSortMode(int mode) {
        m_SortMode = mode;
        if (m_SortMode == 0 || m_SortMode == 1) {
            ((TableModelImages) m_ImageTable.getModel()).setSortCol(1);
        }
        if (m_SortMode == 2 || m_SortMode == 3) {
            ((TableModelImages) m_ImageTable.getModel()).setSortCol(2);
        }
        if (m_SortMode == 0 || m_SortMode == 2) {
            ((TableModelImages) m_ImageTable.getModel()).setSortAsc(true);
        }
        if (m_SortMode == 1 || m_SortMode == 3) {
            ((TableModelImages) m_ImageTable.getModel()).setSortAsc(false);
        }
        // Iterate through all of the columns, and update the column header.
        for (int i = 0; i < ((TableModelImages) m_ImageTable.getModel()).getColumnCount(); i++) {
            TableColumn column = m_ImageTable.getColumnModel().getColumn(i);
            int index = column.getModelIndex();
            // Each column is expected to carry a JLabel header renderer, because the cast assumes
            // one.
            JLabel renderer = (JLabel) column.getHeaderRenderer();
            renderer.setIcon(((TableModelImages) m_ImageTable.getModel()).getColumnIcon(index));
        }
        // Repaint entire table header.
        m_ImageTable.getTableHeader().repaint();
        // Re-sort data
        ((TableModelImages) m_ImageTable.getModel()).sortData();
        m_ImageTable.tableChanged(new TableModelEvent((TableModelImages) m_ImageTable.getModel()));
        m_ImageTable.repaint();

        // Before the first setImages there is no context, so only the table model is sorted. When
        // the context has images, the image panel re-applies its current mode so its layout
        // follows the new order.
        if (m_ImgContext != null) {
            m_ImgContext.setSortMode(m_SortMode);
            m_ImgContext.sortData();    // Duplicate sorting, but that's ok
            m_ImagePanel.setImages(m_ImgContext);
            if (m_ImgContext.getImageCount() > 0) {
                m_ImagePanel.setMode(m_ImagePanel.mode);
            }
        }
    }

    /**
     * Rebuilds the day and year checkboxes from the distinct image dates while keeping earlier
     * unchecked choices. The image panel's date filter is cleared first. The caller must re-apply
     * the checkbox state to the images, as setImages does.
     */
    private void updateDates() {
        m_ImagePanel.m_DateFilter = null;
        m_DatesPanel.removeAll();

        // Unchecked boxes are remembered by label text before the rows are rebuilt. The All Dates
        // state is recorded as an extra sentinel entry in the same list.
        ArrayList<String> unselectedDates = new ArrayList<String>();
        if (m_DateChecks != null) {
            for (JCheckBox b : m_DateChecks) {
                if (!b.isSelected()) {
                    unselectedDates.add(b.getText());
                }
            }
        }
        if (m_AllDatesCheckBox != null && !m_AllDatesCheckBox.isSelected()) {
            unselectedDates.add("AllDatesCheckBox");
        }

        // A new list must exist before rows are built, because getDateCheckPanel appends each new
        // checkbox to m_DateChecks.
        m_DateChecks = new LinkedList<JCheckBox>();

        m_AllDatesCheckBox.setSelected(true);

        // Collects each distinct image date once, in first-seen order, and sorts the list
        // afterwards.
        ArrayList<CDecodedImage> images = m_ImgContext.get2DImages();
        LinkedList<Integer> dates = new LinkedList<Integer>();
        for (CDecodedImage image : images) {
            Integer date = new Integer(image.getImageInfo().getImageDate());
            if (!dates.contains(date)) {
                dates.add(date);
            }
        }
        if (!dates.isEmpty()) {
            if (m_DatesPanelOrderDescending) {
                RxLogWriter.LOG.debug("Dates Descending order");
                Collections.sort(dates, Collections.reverseOrder());
            } else {
                RxLogWriter.LOG.debug("Dates Ascending order");
                Collections.sort(dates);
            }
            // Integer division by 10000 gives the year key. Because the dates are already sorted,
            // the first date of each year adds a spacer and a bold year row keyed by the year,
            // ahead of that year's day rows.
            LinkedList<Integer> years = new LinkedList<Integer>();
            for (Integer date : dates) {
                Integer year = new Integer(date.intValue() / 10000);
                if (!years.contains(year)) {
                    years.add(year);
                    m_DatesPanel.add(new JLabel(" "));
                    m_DatesPanel.add(getDateCheckPanel(year.toString(), false, false, year.intValue()));
                }
                String datestring = RxTimeTools.formatDateWithoutYear(date);
                m_DatesPanel.add(getDateCheckPanel(datestring, true, false, date.intValue()));
                m_DatesPanel.add(Box.createVerticalStrut(2));
            }
        }
        // Matching is by label text, so every rebuilt row whose text equals a remembered unchecked
        // label starts unchecked. A year row and a day row are matched the same way.
        for (JCheckBox b : m_DateChecks) {
            if (b.isSelected()) {
                String date = b.getText();
                if (unselectedDates.contains(date)) {
                    b.setSelected(false);
                }
            }
        }
        if (m_AllDatesCheckBox != null && m_AllDatesCheckBox.isSelected()
                && unselectedDates.contains("AllDatesCheckBox")) {
            m_AllDatesCheckBox.setSelected(false);
        }

        unselectedDates.clear();
        m_DatesPanel.revalidate();
        m_DatesPanel.repaint();
    }

    /**
     * Delegates to the navigator when it has been built; otherwise there is nothing to save.
     */
    public void saveNavigatorState() {
        if (m_IntraNavigatorPanel != null) {
            m_IntraNavigatorPanel.saveState();
        }
    }

    public void restoreNavigatorState() {
        if (m_IntraNavigatorPanel != null) {
            m_IntraNavigatorPanel.restoreState();
        }
    }

    public int getSelectedTabIndex() {
        return m_TabbedPane.getSelectedIndex();
    }

    public ImgComparePanel getImageComparePanel() {
        return m_ImgComparePanel;
    }

    @SuppressWarnings("LocalVariableHidesMemberVariable")
    public JPanel getImagePanel() {
        return m_ImagePanel;
    }

    /**
     * Saves preferences before anything is reset, then loads an empty context built for a blank
     * patient. m_Resetted is set only after setImages, so the empty load does not use it up and
     * the next real setImages picks the default category.
     */
    public void clearImages() {
        saveToGlobalSettings();

        Person dummyPerson = new Person();
        CPatient cpatient = new CPatient(dummyPerson, null);
        ImgContext imgContext = new ImgLoader(cpatient);
        m_ImagePanel.reset();

        setImages(imgContext, false);
        setModeToggleButtons();
        deselectCategoryButtons();

        recalcFixedHeights(false);
        m_Resetted = true;

        if (m_ToothRangePanel != null) {
            m_ToothRangePanel.clearSelection();
        }
    }

    /**
     * Clears all mode buttons, then selects the one for m_DefaultMode and shows either the browser
     * scroller or the table scroller. Mode 3 and any unlisted value fall through to the grid
     * button.
     */
    public void setModeToggleButtons() {
        m_ButtonCategories.setSelected(false);
        m_ButtonTable.setSelected(false);
        m_ButtonAllImages.setSelected(false);
        m_ButtonGrid.setSelected(false);
        m_ButtonFilmstrip.setSelected(false);
        m_ButtonCarousel.setSelected(false);
        switch (m_DefaultMode) {
            case 0: {
                m_ButtonCategories.setSelected(true);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                break;
            }
            case 1: {
                m_ButtonTable.setSelected(true);
                m_ImagePanelScroll.setVisible(false);
                m_ImageTableScroll.setVisible(true);
                break;
            }
            case 2: {
                m_ButtonAllImages.setSelected(true);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                break;
            }
            case 4: {
                m_ButtonFilmstrip.setSelected(true);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                break;
            }
            case 5: {
                m_ButtonCarousel.setSelected(true);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                break;
            }
            default: {
                m_ButtonGrid.setSelected(true);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                break;
            }
        }
    }

    /**
     * Asks the listener to reload with its old list flushed.
     */
    private void refreshImageList() {
        if (m_ImgOverviewListener != null) {
            boolean flushOldImageList = true;
            m_ImgOverviewListener.refreshImageList(flushOldImageList);
        }
    }

    public void clearSelection() {
        clearSelection(false);
    }

    public void clearDRSelection() {
        clearSelection(true);
    }

    /**
     * Clears the selection flag on every image and on the type 9999 entries. Mode 4 needs a full
     * re-layout rather than a repaint. The table selection is cleared later on the event queue;
     * its listener then rewrites the flags from the empty row selection and notifies the overview
     * listener.
     */
    public void clearSelection(boolean fromDR) {
        if (m_ImgContext != null) {
            for (CDecodedImage cdi : m_ImgContext.getImages()) {
                cdi.setSelected(false);
            }
            for (CDecodedImage cdi : m_ImgContext.getImages(9999)) {
                cdi.setSelected(false);
            }
        }
        if (m_ImagePanel.mode == 4) {
            m_ImagePanel.setMode(m_ImagePanel.mode);
        } else {
            m_ImagePanel.repaint();
        }
        if (m_ImgComparePanel != null) {
            m_ImgComparePanel.clearSelection();
        }
        if (m_IntraNavigatorPanel != null) {
            m_IntraNavigatorPanel.clearSelection(false);
        }
        if (m_StudyPanel != null) {
            m_StudyPanel.clearSelection();
        }
        updateSelectedLabel();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_ImageTable.clearSelection();
            }
        });
    }

    public void setDRTab(int origtab) {
        // Dummy for sub-Panel
        return;
    }

    /**
     * The stored size only grows: each call takes the maximum of the stored and current minimums,
     * then applies a floor of 245 (print editor) or 345. If the superclass reports 200 in
     * print-editor mode, the result height is 245.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        m_MinimumSize.width = Math.max(m_MinimumSize.width, d.width);
        m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);
        if (m_isPrintEditor) {
            if (m_MinimumSize.height < 245) {
                m_MinimumSize.height = 245;
            }
        } else {
            if (m_MinimumSize.height < 345) {
                m_MinimumSize.height = 345;
            }
        }
        return m_MinimumSize;
    }

    /**
     * Does nothing when turning off or when there is no compare panel. When turning on, the
     * listener is asked for full-sized versions of the selection before the compare tab is
     * selected.
     */
    public void setCompareMode(boolean on) {
        if (on && m_ImgComparePanel != null) {
            if (m_ImgOverviewListener != null) {
                m_ImgOverviewListener.getSelectedAsFullSized();
            }
            m_TabbedPane.setSelectedComponent(m_ImgComparePanel);
            m_ImgComparePanel.setVisible(true);

        }
    }

    /**
     * Records STUDY in m_CardShown so that cardShow and showTabButtons know which row holds the
     * shared buttons.
     */
    public void selectStudy(int studyID) {
        m_StudyPanel.setSelectedStudy(studyID);
        m_CardShown = "STUDY";
        m_CardLayout.show(m_CardPanel, "STUDY");
    }

    /**
     * Builds the component tree once. createButtonPanel must run before ImageBrowserPanel is
     * created, because it makes the slider, category label and grid button that the browser
     * receives. When preferences are enabled, the stored mode, browser mode and sort are applied
     * at the end.
     */
    @SuppressWarnings({"DoubleBraceInitialization", "OverridableMethodCallInConstructor"})
    private void create_GUI(IntraNavigatorState intraNavigatorState,
            boolean isXrayModule, boolean isPrintEditor, JPanel radiologyModule) {

        // Placeholder for the intra navigator that builds it only when lazyInit is first called.
        // It always reports a fixed size of 358 by 299.
        final PanelFactory.LazyJPanel intraPlaceHolder = new PanelFactory.LazyJPanel(0) {
            Dimension m_MinimumSize = new Dimension(358, 299);

            @Override
            public void lazyInit() {
                // m_IntraNavigatorState is read when lazyInit runs, which is after the assignment
                // further down in create_GUI. The navigator receives a copy of the browser's intra
                // list, so later changes to that list do not reach it.
                m_IntraNavigatorPanel = new IntraNavigatorPanel(ImgOverviewPanel2.this,
                        m_IntraNavigatorState,
                        null, m_ImgOverviewListener);
                m_IntraNavigatorPanel.setBorder(
                        BorderFactory.createEmptyBorder(0, 4, 0, 0));
                m_IntraNavigatorPanel.setToolTipText(ResImg.TIP_INTRA_NAVIGATOR);
                ArrayList<CDecodedImage> intras = new ArrayList<CDecodedImage>();
                intras.addAll(m_ImagePanel.intraImages);
                m_IntraNavigatorPanel.setImages(intras, false);
                // Mode 4 uses a black background; other modes match the browser's background.
                if (m_ImagePanel.getMode() == 4) {
                    m_IntraNavigatorPanel.setBackground(Color.BLACK);
                    setBackground(Color.BLACK);
                } else {
                    m_IntraNavigatorPanel.setBackground(m_ImagePanel.getBackground());
                    setBackground(m_ImagePanel.getBackground());
                }
                revalidate();
            }

            @Override
            public Dimension getMinimumSize() {
                return m_MinimumSize;
            }

            @Override
            public Dimension getPreferredSize() {
                return m_MinimumSize;
            }
        };

        // Starting minimum heights. getMinimumSize later raises them to its floors of 245 or 345.
        m_IntraNavigatorState = intraNavigatorState;
        if (m_isPrintEditor) {
            m_MinimumSize.height = 206;
        } else {
            m_MinimumSize.height = 306;
        }

        // A compare panel exists only outside the x-ray module. Every later use checks it for
        // null.
        if (!isXrayModule) {
            m_ImgComparePanel = new ImgComparePanel(m_Parent, m_ImagingProxy,
                    m_MinimumSize.height, m_ImgOverviewListener, m_App);
        }

        JPanel buttonPanel = createButtonPanel(isXrayModule, isPrintEditor);

        if (m_ImgComparePanel != null) {
            m_ImgComparePanel.setVisible(false);
        }

        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // Image panel
        m_OverviewPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
            }
        };
        m_OverviewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_OverviewPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_OverviewPanel.setLayout(new BoxLayout(m_OverviewPanel, BoxLayout.X_AXIS));

        // Scroller for ImagePanel
        final JScrollPane scroller2 = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller2.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroller2.setAlignmentY(Component.TOP_ALIGNMENT);
        scroller2.setBorder(null);
        scroller2.setOpaque(false);

        m_IntraBorder = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_ImagePanelScroll = scroller2;
        m_ImagePanelScroll.getViewport().setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);

        scroller2.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

        // Additional Panel to keep vertical and horizontal Scrollbar intact
        // when switching modes.
        JPanel scroller2container = new JPanel();
        scroller2container.setLayout(new BoxLayout(scroller2container, BoxLayout.Y_AXIS));
        scroller2container.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroller2container.setAlignmentY(Component.TOP_ALIGNMENT);
        scroller2container.setOpaque(false);
        scroller2container.add(scroller2);

        // The browser receives the components it controls: scroller, slider, category label, intra
        // border, grid button and container. It also shares m_MinimumSize with this panel.
        m_ImagePanel = new ImageBrowserPanel(m_App, m_ImgOverviewListener,
                intraPlaceHolder, m_ImagePanelScroll, m_SliderScale, m_LabelCategory, m_IntraBorder, m_MinimumSize,
                m_ButtonGrid, scroller2container, this);
        JPanel imagePanel = m_ImagePanel;
        imagePanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        m_ImagePanel.calculateDefaultHeights();
        scroller2.setViewportView(m_ImagePanel);

        // Table
        String[] columnHeaders = {
            ResImg.L_BROWSER_COL_THUMBNAIL,
            ResImg.L_BROWSER_COL_EXPOSURE_DATE,
            ResImg.L_BROWSER_COL_UPDATED_DATE,
            ResImg.L_IMPORT_IMAGE_INFORMATION,
            ResImg.L_BROWSER_COL_COMMENT,
            ResImg.L_BROWSER_COL_TOOTH_SITES,
            ResImg.L_BROWSER_COL_DIAGNOSIS};
        // The DR column set drops the import-information column and ends with evaluation instead
        // of diagnosis. Columns 0 and 1 keep the same meaning in both sets, so the renderers below
        // fit either set.
        if (m_isDR) {
            columnHeaders = new String[]{
                ResImg.L_BROWSER_COL_THUMBNAIL,
                ResImg.L_BROWSER_COL_EXPOSURE_DATE,
                ResImg.L_BROWSER_COL_UPDATED_DATE,
                ResImg.L_BROWSER_COL_COMMENT,
                ResImg.L_BROWSER_COL_TOOTH_SITES,
                ResImg.L_BROWSER_COL_EVALUATION};
        }
        TableModelImages tableModel = new TableModelImages(columnHeaders, null);
        m_ImageTable = new RxTable(tableModel);
        m_ImageTable.m_Black = true;
        m_ImageTableScroll = new JScrollPane(m_ImageTable,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImageTableScroll.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        m_ImageTable.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ImageTableScroll.setVisible(false);
        m_ImageTableScroll.setBorder(null);
        m_ImageTable.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ImageTableScroll.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_ImageTableScroll.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY4, 1, true));
        m_ImageTableScroll.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        // multiple interval selection
        m_ImageTable.setSelectionMode(2);

        // Copies the table's selected rows onto the images' own selection flags: each data index
        // found among the selected rows is set and all others are cleared. The overview listener
        // is then notified so the other views follow.
        m_ImageTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {
                int count = 0;
                AbstractList<CDecodedImage> images = ((TableModelImages) m_ImageTable.getModel()).getData();
                for (CDecodedImage cdi : images) {
                    boolean set = false;
                    for (int row : m_ImageTable.getSelectedRows()) {
                        if (row == count) {
                            cdi.setSelected(true);
                            set = true;
                        }
                    }
                    if (!set) {
                        cdi.setSelected(false);
                    }
                    count++;
                }
                m_ImgOverviewListener.selectionChanged();
            }
        });

        // The popup trigger is checked on press, release and click because platforms report it on
        // different events. In DR mode no popup is shown.
        m_ImageTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                }
            }

            private void popup(MouseEvent me) {
                if (m_isDR) {
                    return;
                }
                showPopupMenu(me, false);

            }

            @Override
            public void mouseClicked(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                    return;
                }
                // A single click within the first 32 pixels (the thumbnail area) of a type 9999
                // row toggles that folder open or closed.
                if (me.getClickCount() == 1 && me.getX() < 32) {
                    int row = m_ImageTable.rowAtPoint(me.getPoint());
                    if (row >= 0) {
                        CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel())
                                .getData().get(row);
                        if (cdi.getImageType() == 9999) {
                            cdi.setFolderOpened(!cdi.getFolderOpened());
                            // The cached mini image is dropped so the arrow is redrawn in its new
                            // direction.
                            m_MiniImageCache.remove(new Integer(cdi.getImageID()));

                            // The data is reloaded while the current navigator or date subset is
                            // kept; without a subset, FILE state shows all images and other states
                            // the 2D list.
                            if (tableState == TableState.FILE) {
                                ((TableModelImages) m_ImageTable.getModel())
                                        .setData(m_ImageSelection == null ? m_ImgContext.getImages() : m_ImageSelection);
                            } else {
                                ((TableModelImages) m_ImageTable.getModel())
                                        .setData(m_ImageSelection == null ? m_ImgContext.get2DImages() : m_ImageSelection);
                            }
                            ((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
                            repaint();
                            // Replacing the data clears the row selection, so the clicked row is
                            // selected again after the change has been processed.
                            SwingUtilities.invokeLater(
                                    () -> {
                                        m_ImageTable.getSelectionModel().setSelectionInterval(row, row);
                                    });

                        }
                    }
                }
                // A double click makes the clicked image the only selected one, reports it to the
                // listener, and lets the browser run its own double-click handling.
                if (me.getClickCount() > 1) {
                    int row = m_ImageTable.rowAtPoint(me.getPoint());
                    if (row >= 0) {
                        clearSelection();
                        CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel())
                                .getData().get(row);
                        cdi.setSelected(true);
                        m_ImgOverviewListener.imageDblClicked(cdi);
                        m_ImagePanel.onDoubleClick();
                        repaint();
                    }
                }
            }
        });
        // Setup the image column to show the images
        m_ImageTable.getColumnModel().getColumn(0).setCellRenderer(
                new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {
                Component c;
                c = super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                if (c instanceof JLabel
                        && value instanceof CDecodedImage) {
                    BufferedImage bi = m_MiniImageCache.get(new Integer(
                            ((CDecodedImage) value).getImageID()));
                    if (bi == null) {
                        // The cell image is rh high and 2*rh wide, or 3*rh wide for images in a
                        // study. With a row height of 40, a normal image is 80 wide and a study
                        // image 120 wide.
                        int rh = m_ImageTable.getRowHeight();
                        int rw = rh;
                        boolean isInStudy = ((CDecodedImage) value).getIsInStudy();
                        if (isInStudy) {
                            rw = rh * 3;
                        } else {
                            rw = rh * 2;
                        }
                        bi = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = bi.createGraphics();
                        BufferedImage source = ((CDecodedImage) value).getImageThumbnail();
                        if (source == null) {
                            source = ((CDecodedImage) value).getDisplayImage(true);
                        }
                        if (source != null) {
                            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    RenderingHints.VALUE_ANTIALIAS_ON);
                            // Paint in middle
                            int sw = source.getWidth();
                            int sh = source.getHeight();
                            int dw = rh;
                            int dh = rh;
                            int xoff = 0;
                            int yoff = 0;
                            if (sw > sh) {
                                dh = (int) ((double) sh / sw * rh);
                                yoff = (rh - dh) / 2;
                            }
                            if (sh > sw) {
                                dw = (int) ((double) sw / sh * rh);
                                xoff = (rh - dw) / 2;
                            }
                            // The first rh-wide cell is left for the folder arrow. Study images
                            // are shifted one more cell to the right.
                            if (isInStudy) {
                                xoff = xoff + rh;
                            }
                            g2.drawImage(source, xoff + rh, yoff, dw, dh, null);
                            g2.setComposite(AlphaComposite.DstAtop);
                            g2.setColor(new Color(255, 255, 255, 1));
                            g2.fillRect(rh - 2, rh - 2, 3, 3);
                            g2.setStroke(new BasicStroke(2));
                            g2.drawRoundRect(-1, -1, rh, rh, 6, 6);
                            // Type 9999 entries get a down arrow when open and a right arrow when
                            // closed, drawn in the leftmost cell.
                            if (((CDecodedImage) value).getImageType() == 9999) {
                                if (((CDecodedImage) value).getFolderOpened()) {
                                    ImageIcon img = ResUI.loadIcon("i_arrow_down_primary.png");
                                    int ih = img.getIconHeight();
                                    g2.drawImage(img.getImage(), 0, (rh - 12) / 2 - 4, 12, ih, null);
                                } else {
                                    ImageIcon img = ResUI.loadIcon("i_arrow_right_primary.png");
                                    int iw = img.getIconWidth();
                                    g2.drawImage(img.getImage(), 0, (rh - 12) / 2, iw, 12, null);
                                }
                            }
                            g2.dispose();
                            // The image is cached only when a source image existed, so an image
                            // with neither a thumbnail nor a display image is redrawn on every
                            // paint.
                            m_MiniImageCache.put(new Integer(((CDecodedImage) value).getImageID()),
                                    bi);

                        }
                    }
                    ImageIcon ii = new ImageIcon(bi);
                    ((JLabel) c).setIcon(ii);
                    // Labels are indexed by image type. Types beyond the array show "?:" plus the
                    // number, and type 9999 shows the study label.
                    String[] types = new String[]{" ",
                        RxText.L_PANORAMIC,
                        RxText.L_CEPHALOMETRIC,
                        RxText.L_INTRAORAL,
                        RxText.L_PHOTO,
                        RxText.L_CBCT,
                        "CR",
                        "OTHER",
                        "Surface",
                        "Binary",
                        "Calibration"
                    };
                    String imageRefText;
                    if (((CDecodedImage) value).getImageType() < types.length) {
                        imageRefText = types[((CDecodedImage) value).getImageType()];
                    } else if (((CDecodedImage) value).getImageType() == 9999) {
                        imageRefText = ResImg.L_STUDY;
                    } else {
                        imageRefText = "?:" + ((CDecodedImage) value).getImageType();
                    }
                    // ADD 2D / 3D subtypes
                    if (((CDecodedImage) value).getImageType() == 5) {
                        if (((CDecodedImage) value).getImageInfo().getImageSubType() == 1) {
                            imageRefText = imageRefText + " 3D";
                        } else if (((CDecodedImage) value).getImageInfo().getImageSubType() == 2) {
                            imageRefText = imageRefText + " 2D";
                        } else {
                            imageRefText = imageRefText + " ?";
                        }
                    }

                    // Subtype 120 appends the ceph-tracing text to whatever label was built above.
                    boolean subTypeCephTracing = ((CDecodedImage) value).getImageInfo().getImageSubType() == 120;
                    imageRefText = subTypeCephTracing ? imageRefText + " " + RxText.L_CEPH_TRACING : imageRefText;
                    ((JLabel) c).setText(" " + imageRefText);
                    RxTable.setLabelStyle(table, ((JLabel) c), isSelected, hasFocus, row, column, true);
                }
                return c;
            }
        });

        // Renders column 1 as the image date and time, with a lock icon when setting 2600 is 1.
        m_ImageTable.getColumnModel().getColumn(1).setCellRenderer(
                new DefaultTableCellRenderer() {
            ImageIcon empty = null;

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {
                Component c;
                c = super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                if (c instanceof JLabel
                        && value instanceof CDecodedImage) {
                    CDecodedImage cdi = (CDecodedImage) value;
                    // Unlocked rows get a transparent icon of the lock's size, built once and
                    // reused, so the date text lines up with locked rows.
                    if (RxSettings.getGN(2600, 0) == 1) {
                        ImageIcon ii = ResUI.loadIcon("i_locked_primary.png");
                        if (cdi.isLocked()) {
                            ((JLabel) c).setIcon(ii);
                        } else {
                            if (empty == null) {
                                BufferedImage emp = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                                empty = new ImageIcon(emp);
                            }
                            ((JLabel) c).setIcon(empty);
                        }
                    }
                    ((JLabel) c).setText(cdi.getImageDateTime());
                    RxTable.setLabelStyle(table, ((JLabel) c), isSelected, hasFocus, row, column, true);
                }
                return c;
            }
        });

        // After this, scroller2 itself no longer reacts to the mouse wheel.
        MouseWheelListener[] mwls = scroller2.getMouseWheelListeners();
        for (MouseWheelListener mwl : mwls) {
            scroller2.removeMouseWheelListener(mwl);
        }
        datePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel dates = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        dates.setOpaque(false);
        m_DatesPanel = dates;
        m_DatePanel = datePanel;

        // This panel registers itself as the tooth range panel's selection listener, so tooth
        // picks arrive in navigatorSelectionChanged. The maximum size is set to the minimum size
        // so the panel does not stretch, and the glue above and below centers it vertically.
        m_ToothRangePanel = new ToothRangePanel(0, 0, false, true, false, true, true);
        m_ToothRangePanel.setOpaque(false);
        m_ToothRangePanel.addSelectionListener(this);
        Dimension d = m_ToothRangePanel.getMinimumSize();
        m_ToothRangePanel.setMaximumSize(d);
        m_ToothPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ToothPanel.setOpaque(false);
        m_ToothPanel.add(Box.createVerticalGlue());
        m_ToothPanel.add(m_ToothRangePanel);
        m_ToothPanel.add(Box.createVerticalGlue());
        m_ToothPanel.setBackground(Color.black);

        final JScrollPane scroller = new JScrollPane(dates,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.getViewport().setBorder(null);
        scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
        scroller.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
        datePanel.setBackground(Color.BLACK);
        datePanel.setBorder(BorderFactory.createLineBorder(LAFConstants.TOOLBAR_BORDER_DARK, 1, true));
        mainPanel.setOpaque(false);
        JPanel datesLabelPanel = RomexisToolBar.getLabelPanel(ResImg.L_BROWSER_DATES, false, null);

        // Expects the label panel's second child to be the label that shows the sort icon.
        JLabel labelDatesSort = (JLabel) datesLabelPanel.getComponent(1);

        // Toggle the sort order of the date list
        datesLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
            	m_DatesPanelOrderDescending = !m_DatesPanelOrderDescending;
            	if (m_DatesPanelOrderDescending){
                    labelDatesSort.setIcon(RomexisToolBar.COLUMN_DOWN);
            	} else {
                    labelDatesSort.setIcon(RomexisToolBar.COLUMN_UP);
            	}
            	labelDatesSort.repaint();
            	updateDates();
            }
        });
        labelDatesSort.setIcon(RomexisToolBar.COLUMN_UP);
        datePanel.add(scroller);
        scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroller.setAlignmentY(Component.TOP_ALIGNMENT);
        // The All Dates row sits below the scroller. Its key of -1 makes it m_AllDatesCheckBox.
        // m_DateChecks is still null at this point, so the row is not added to that list.
        datePanel.add(getDateCheckPanel(ResImg.L_ALL_DATES, true, true, -1));
        datePanel.setMinimumSize(new Dimension(m_DatePanelWidth, 40));
        datePanel.setPreferredSize(new Dimension(m_DatePanelWidth, m_MinimumSize.height));
        datePanel.setMaximumSize(new Dimension(m_DatePanelWidth, 9999));

        imagePanel.setMaximumSize(new Dimension(9999, m_MinimumSize.height));
        // m_ButtonDates must already exist from createButtonPanel, because its selection is set
        // from the stored setting.
        setDateFilterVisibilitySetting();

        m_OverviewPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        m_OverviewPanel.add(scroller2container);
        scroller2container.add(m_ImageTableScroll);

        // Gives the empty area of the table scroller the same popup as the table rows, still using
        // the table's selected rows.
        m_ImageTableScroll.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                }
            }

            private void popup(MouseEvent me) {
                if (m_isDR) {
                    return;
                }
                showPopupMenu(me, false);

            }

            @Override
            public void mouseClicked(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    popup(me);
                    return;
                }
            }
        });

        m_IntraBorder.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        m_IntraBorder.add(intraPlaceHolder);
        m_IntraBorder.add(Box.createVerticalGlue());
        m_OverviewPanel.add(m_IntraBorder);
        m_IntraBorder.setVisible(false);

        m_ToothPanel.setVisible(false);
        m_OverviewPanel.add(m_ToothPanel);

        m_OverviewPanel.add(datePanel);
        setToothFilterVisibilitySetting();

        // ---------------------------------------------
        buttonPanel.setOpaque(true);
        buttonPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        mainPanel.add(Box.createVerticalStrut(2));
        mainPanel.add(buttonPanel);
        mainPanel.add(Box.createVerticalStrut(2));
        mainPanel.add(m_OverviewPanel);

        m_MainPanel = mainPanel;
        m_ButtonPanel = buttonPanel;

        // The width 9999 lets the BoxLayout stretch the button row sideways while its height stays
        // at the preferred height.
        Dimension bp = buttonPanel.getPreferredSize();
        bp.width = 9999;
        buttonPanel.setMaximumSize(bp);

        m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        m_CardPanel = new JPanel();
        m_CardPanel.setOpaque(false);
        m_CardLayout = new CardLayout();
        m_CardPanel.setLayout(m_CardLayout);

        // Only cards whose panels exist are added. cardShow then shows a card by name.
        m_CardPanel.add("MAIN", mainPanel);
        if (m_StudyPanel != null) {
            m_CardPanel.add("STUDY", m_StudyPanel);
        }
        if (radiologyModule != null) {
            m_CardPanel.add("RAD", radiologyModule);
        }
        if (m_AttachmentPanel != null) {
            m_CardPanel.add("ATT", (Component) m_AttachmentPanel);
        }
        add(m_CardPanel);
        setOpaque(false);
        m_TabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (m_TabbedPane.getSelectedComponent()
                        == m_ImgComparePanel && m_ImgOverviewListener != null) {
                    m_ImgOverviewListener.getSelectedAsFullSized();
                }
            }
        });
        // On show, the browser re-applies its mode after the layout has settled. On resize, the
        // filmstrip and carousel heights are recomputed from the new scroller height.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent ce) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        m_ImagePanel.setMode(m_ImagePanel.mode);
                    }
                });

            }

            @Override
            public void componentResized(ComponentEvent ce) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        recalcFixedHeights(true);
                    }
                });
            }
        });

        // First retrieval
        if (m_EnableUserPreferences) {
            resetToGlobalSettings(m_App.getCurrentUser());
            setModeToggleButtons();
            if (m_DefaultMode == 3) {
                setBrowserMode(2);
            } else {
                setBrowserMode(1);
            }
            m_ImagePanel.thumbSizeCalculation();
            setSortModeSetting();
        }
    }

    /**
     * Per-user setting 2901, defaulting to 0, decides whether the tooth panel is visible. Any
     * non-zero value shows it, selects its button and re-lays out the browser.
     */
    private void setToothFilterVisibilitySetting() {
        Integer toothFilterInitialVisibilitySetting = 0;
        int toothFilterVisibilitySetting = (Integer) RxSettings.getUserSpecificSettingFromGlobalSettings(
                2901,
                toothFilterInitialVisibilitySetting,
                personId);
        if (toothFilterVisibilitySetting == 0) {
            m_ToothPanel.setVisible(false);
            m_ButtonTeeth.setSelected(false);
        } else {
            m_ToothPanel.setVisible(true);
            m_ButtonTeeth.setSelected(true);
            resize();
        }
    }

    /**
     * Per-user setting 2902, defaulting to 0, decides whether the date column and its button start
     * visible and selected.
     */
    private void setDateFilterVisibilitySetting() {
        Integer dateFilterInitialVisibilitySetting = 0;
        int dateilterVisibilitySetting = (Integer) RxSettings.getUserSpecificSettingFromGlobalSettings(
                2902,
                dateFilterInitialVisibilitySetting,
                personId);
        if (dateilterVisibilitySetting == 0) {
            datePanel.setVisible(false);
            m_ButtonDates.setSelected(false);
        } else {
            datePanel.setVisible(true);
            m_ButtonDates.setSelected(true);
        }
    }

    /**
     * Per-user setting 2903 is inverted here: a stored 0 applies sort mode 1 (column 1
     * descending), and any other value applies mode 0 (column 1 ascending).
     */
    private void setSortModeSetting() {
        Integer sortingInitialSetting = 0;
        m_SortMode = (Integer) RxSettings.getUserSpecificSettingFromGlobalSettings(
                2903,
                sortingInitialSetting,
                personId);
        if (m_SortMode == 0) {
            setSortMode(1);
        } else {
            setSortMode(0);
        }
    }

    /**
     * Builds and shows a context menu for the current selection. Nothing is shown without
     * navigator state or in the print editor.
     */
    @SuppressWarnings({"OverridableMethodCallInConstructor"})
    public void showPopupMenu(MouseEvent me, boolean modifySelection) {
        if (m_IntraNavigatorState == null || m_isPrintEditor) {
            return;
        }
        // With modifySelection true, the grid's selected images are used. Otherwise the selection
        // is built from the table's selected rows. Every menu action works on this snapshot, taken
        // when the menu opens.
        ArrayList<CDecodedImage> image_selection = modifySelection
                ? m_ImagePanel.getSelectedImages()// images in grid
                : new ArrayList<CDecodedImage>();
        if (!modifySelection) {
            int[] selectedRows = m_ImageTable.getSelectedRows();
            // images selected in table
            for (int selectedRow : selectedRows) {
                Integer row = new Integer(selectedRow);
                CDecodedImage cdi = ((TableModelImages) m_ImageTable.getModel())
                        .getData().get(row);
                image_selection.add(cdi);
            }
        }

        // Actions that need a selection are disabled when it is empty. Each handler also returns
        // early on an empty list.
        boolean enableSelectionItems = image_selection.size() > 0;
        JPopupMenu pm = new JPopupMenu();

        JMenuItem expItem = new JMenuItem(ResImg.L_EXPORT_SELECTED_IMAGES);
        // Export runs only after the permission dialog returns a non-null result.
        expItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (image_selection.size() < 1) {
                    return;
                }
                if (m_App.getPermissionService()
                        .checkAnyPermissionWithAuthDlg2(73) == null) {
                    return;
                }
                m_ImgOverviewListener.exportImages(image_selection);
            }
        });
        expItem.setEnabled(enableSelectionItems);

        JMenuItem expAllItem = new JMenuItem(ResImg.L_EXPORT_ALL_IMAGES);
        expAllItem.addActionListener(getExportAllImagesActionListener());
        JMenuItem mi = new JMenuItem(ResImg.L_MOVE_IMAGE);
        mi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (image_selection.size() < 1) {
                    return;
                }
                m_ImgOverviewListener.moveImage(ImgOverviewPanel2.this, image_selection);
            }
        });

        mi.setEnabled(enableSelectionItems);

        // Unlocks each selected image. For type 9999 entries, the linked study and the matching
        // study in the context are unlocked as well. The thumbnail is regenerated and its cached
        // copy removed so the lock mark disappears.
        JMenuItem ui = new JMenuItem(ResBase.L_UNLOCK_IMAGE);
        ui.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (image_selection.size() < 1) {
                    return;
                }
                if (m_App.getPermissionService()
                        .checkAnyPermissionWithAuthDlg(81) == null) {
                    return;
                }
                for (CDecodedImage cdi : image_selection) {
                    cdi.setIsLocked(false);
                    if (cdi.getImageType() == 9999) {
                        cdi.getThumbnailLinkedStudy().setIsLocked(false);
                        for (CStudy study : m_ImgContext.getCStudies()) {
                            if (study.getStudyID() == cdi.getThumbnailLinkedStudy()
                                    .getStudyID()) {
                                study.setIsLocked(false);
                            }
                        }
                    }
                    ImageTools.generateImageThumbnail(null, cdi,
                            cdi.getThumbnailLinkedStudy(),
                            (Hashtable) m_App.getCurrentPatient().getCDImageHashtableCopy());
                    m_ImagePanel.removeThumbCache(cdi.getImageID());
                }
                repaint();
            }
        });

        ui.setEnabled(enableSelectionItems);

        Icon deleteicon = ResImg.loadIcon("icon_delete.png");
        JMenuItem ii = new JMenuItem(RxText.L_INACTIVATE, deleteicon);
        // Plain images are inactivated in a single call, while study entries are deleted one at a
        // time. The image lists are refreshed only if at least one of these operations reported
        // success.
        ii.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                boolean needUpdates = false;
                if (image_selection.size() < 1) {
                    return;
                }
                ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
                ArrayList<CStudy> studies = new ArrayList<CStudy>();

                for (CDecodedImage cdi : image_selection) {
                    if (cdi.getImageType() != 9999) {
                        cdimageStack.add(cdi);
                    } else {
                        studies.add(cdi.getThumbnailLinkedStudy());
                    }
                }
                if (!cdimageStack.isEmpty()) {
                    needUpdates = ImagePersistenceTools.inactivateImages(
                            m_ImagingProxy,
                            m_App.getPermissionService(),
                            cdimageStack, m_App.getCurrentUser(),
                            m_App.getMainFrame(),
                            true);
                }
                for (CStudy study : studies) {
                    boolean result = StudyPersistenceTools.deleteStudy(m_ImagingProxy,
                            m_App.getPermissionService(), study, m_App.getMainFrame());
                    if (result) {
                        needUpdates = true;
                    }
                }
                if (needUpdates) {
                    try {
                        IPatientModule pmodule = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
                        pmodule.refreshImageList();
                        m_ImgOverviewListener.refreshImageList(false);

                    } catch (final Exception e) {
					  RxLogWriter.LOG.catching(e);
                    }
                }
            }
        });

        ii.setEnabled(enableSelectionItems);

        JMenuItem reactivateItem = new JMenuItem(ResAdmin.L_REACTIVATE);
        // Each selected non-study image gets a copy of its info with status 1 and new update
        // stamps when there is a current user. The server's returned info replaces the old info,
        // and the image moves from the deactivated list back to the active list. A failure is
        // logged and leaves that image unchanged.
        reactivateItem.addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (image_selection.size() < 1) {
                    return;
                }
                for (CDecodedImage cdi : image_selection) {
                    if (cdi.getImageType() != 9999) {
                        ImageInfo info = new ImageInfo(cdi.getCImage().getImageInfo());
                        info.setStatus(1);
                        if (m_App.getCurrentUser() != null) {
                            info.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                            info.setUpdatedDate(RxTimeTools.getDateInt());
                            info.setUpdatedTime(RxTimeTools.getTimeInt());
                        }
                        try {
                            ImageInfo returnInfo = m_ImagingProxy.updateImageInfo(
                                    cdi.getCImage().getImageInfo(),
                                    info, PermissionTokenTool.getUserToken());
                            // Set the returned image info and move the image back to the active list
                            cdi.getCImage().setImageInfo(returnInfo);
                            m_ImgContext.removeDeactivateImage(returnInfo.getImageID());
                            m_ImgContext.addImage(cdi);
                        } catch (Exception e) {
                            RxLogWriter.LOG.catching(e);
                        }
                    }
                }
                // The view is rebuilt from the changed context, and the table keeps listing the
                // inactivated images that remain.
                setImages(m_ImgContext, false);
                updateTableData(TableState.INACTIVATED);
            }
        }
        );

        reactivateItem.setEnabled(enableSelectionItems);

        // In inactivated view, only reactivation is offered. Otherwise unlock appears only when
        // setting 2600 is 1, and refresh and inactivate are left out in the viewer.
        if (m_ButtonInactivated.isSelected()) {
            pm.add(reactivateItem);
        } else {
            pm.add(expItem);
            pm.add(expAllItem);
            pm.add(mi);
            if (RxSettings.getGN(2600, 0) == 1) {
                pm.add(ui);
            }
            if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
                JMenuItem rf = new JMenuItem(RxText.L_REFRESH);
                rf.addActionListener(ae -> {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    IPatientModule pmodule = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
                    pmodule.refreshImageList();
                    m_ImgOverviewListener.refreshImageList(false);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                });
                pm.add(rf);
                pm.addSeparator();
                pm.add(ii);
            }
        }
        pm.show((Component) me.getSource(), me.getX(), me.getY());

    }
    /**
     * Name of the card shown now. cardShow and showTabButtons use it to decide which button row
     * holds the shared controls.
     */
    String m_CardShown = "MAIN";

    /**
     * Card indexes follow licensing: main is 0, study is next if feature 20 is licensed, radiology
     * next if feature 125 is, then attachments. With only feature 125 licensed, 1 shows RAD and 2
     * shows ATT.
     */
    public void cardShow(int c) {
        int index = 0;
        int mainindex = index;
        int studyindex = -1;
        if (m_App.isFeatureLicensed(20)) {
            index++;
            studyindex = index;
        }
        int radioindex = -1;
        if (m_App.isFeatureLicensed(125)) {
            index++;
            radioindex = index;
        }
        index++;
        int attindex = index;
        if (c == mainindex) {
            m_CardShown = "MAIN";
            m_CardLayout.show(m_CardPanel, "MAIN");
            if (m_ButtonBrowse != null) {
                m_ButtonBrowse.setSelected(true);
            }
        } else if (c == studyindex) {
            m_CardShown = "STUDY";
            m_CardLayout.show(m_CardPanel, "STUDY");
            if (m_ButtonStudies != null) {
                m_ButtonStudies.setSelected(true);
            }
        } else if (c == radioindex) {
            m_CardShown = "RAD";
            m_CardLayout.show(m_CardPanel, "RAD");
            if (m_ButtonRadiology != null) {
                m_ButtonRadiology.setSelected(true);
            }
        } else if (c == attindex) {
            m_CardShown = "ATT";
            m_CardLayout.show(m_CardPanel, "ATT");
            if (m_ButtonAttachments != null) {
                m_ButtonAttachments.setSelected(true);
            }
        }
        // A Swing component has one parent. When the main card is shown, the expand button and the
        // tab row are added back into m_ButtonPanel, the tab row just before its last child. For
        // the study card they go into m_StudyButtonPanel.
        if (m_CardShown.equals("MAIN")) {
            if (m_ButtonExpand != null && m_ButtonExpand.getParent() != m_ButtonPanel) {
                m_ButtonExpand.getParent().remove(m_ButtonExpand);
                m_ButtonPanel.add(m_ButtonExpand);
            }
            if (m_TabButtonPanel.getParent() != m_ButtonPanel) {
                m_TabButtonPanel.getParent().remove(m_ButtonPanel);
                m_ButtonPanel.add(m_TabButtonPanel,
                        m_ButtonPanel.getComponentCount() - 1);
            }
        }
        if (m_CardShown.equals("STUDY")) {
            if (m_TabButtonPanel.getParent() == m_ButtonPanel) {
                m_TabButtonPanel.getParent().remove(m_ButtonPanel);
                m_StudyButtonPanel.add(m_TabButtonPanel);
            }
            if (m_ButtonExpand != null && m_ButtonExpand.getParent() == m_ButtonPanel) {
                m_ButtonExpand.getParent().remove(m_ButtonExpand);
                m_StudyButtonPanel.add(m_ButtonExpand);
            }
        }
    }

    /**
     * Disposes the browser's properties dialog only while it is showing.
     */
    public void closeProperties() {
        if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {

            m_ImagePanel.m_PropertiesDialog.dispose();
        }
    }
    /**
     * At most one pending fade-out of the properties dialog. It is cleared when the fade finishes
     * or is cancelled.
     */
    Thread m_FaderThread;

    /**
     * Only acts while the properties dialog is showing. With the pointer above this panel and
     * outside the dialog, a fade-out starts after one second. Moving back over the dialog cancels
     * it. A pointer at or below the panel's top edge cancels the fade and restores opacity 0.85.
     */
    public void trackMouse(Point mp) {
        if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
            Point ip = getLocationOnScreen();
            if (mp.y < ip.y) {
                Point p = m_ImagePanel.m_PropertiesDialog.getLocationOnScreen();
                Rectangle r = new Rectangle(p.x, p.y,
                        m_ImagePanel.m_PropertiesDialog.getWidth(),
                        m_ImagePanel.m_PropertiesDialog.getHeight());
                if (r.contains(mp)) {
                    if (m_FaderThread != null) {
                        try {
                            m_FaderThread.interrupt();
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }
                    m_FaderThread = null;
                } else {
                    if (m_FaderThread == null) {
                        m_FaderThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // wait
                                try {
                                    Thread.sleep(1000);
                                } catch (final InterruptedException ex) {
                                    return;
                                }
                                try {
                                    if (m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
                                        // fade out
                                        for (float alpha = 0.85f; alpha >= 0.0f; alpha -= 0.1f) {
                                            m_ImagePanel.m_PropertiesDialog.setTransparency(alpha);
                                            try {
                                                Thread.sleep(10);
                                            } catch (final InterruptedException ex) {
                                            }
                                        }
                                        // store position
                                        if (m_ImagePanel.m_PropertiesDialog.isShowing()) {
                                            m_ImagePanel.m_ManPopX = m_ImagePanel.m_PropertiesDialog.getLocation().x;
                                            m_ImagePanel.m_ManPopY = m_ImagePanel.m_PropertiesDialog.getLocation().y;
                                        }
                                        m_ImagePanel.m_PropertiesDialog.dispose();
                                    }
                                } catch (final Exception ex) {
                                    // Ignore
                                }
                                m_FaderThread = null;
                            }
                        });
                        m_FaderThread.start();

                    }
                }
            } else {
                if (m_FaderThread != null) {
                    try {
                        m_FaderThread.interrupt();
                    } catch (final Exception ex) {
                        // Ignore
                    }
                    m_FaderThread = null;
                    if (m_ImagePanel.m_PropertiesDialog != null) {
                        m_ImagePanel.m_PropertiesDialog.setTransparency(0.85f);
                    }
                }

            }
        }
    }

    /**
     * scrollh is 16 on every path. The filmstrip height is the scroller height minus 16, thumbdesc
     * and two edge distances, and the carousel uses two thirds of that value before any clamping.
     * With height 300, thumbdesc 20 and edge distance 10, the filmstrip gets 244, clamped to 230,
     * and the carousel 162.
     */
    private void recalcFixedHeights(boolean refresh) {
        int scrollh = 16;
        if (m_ImagePanelScroll.getHorizontalScrollBar() != null) {
            m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
            if (!m_ImagePanelScroll.getHorizontalScrollBar().isShowing()) {
                scrollh = 16;
            }
        }
        m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanelScroll.getHeight() - scrollh
                - m_ImagePanel.thumbdesc - m_ImagePanel.thumbedgedist * 2;
        m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.m_CategoryFilmstripHeight
                * 2 / 3;

        if (m_ImagePanel.m_CategoryFilmstripHeight > 230) {
            m_ImagePanel.m_CategoryFilmstripHeight = 230;
        }
        if (m_ImagePanel.m_CategoryCarouselHeight > 230) {
            m_ImagePanel.m_CategoryCarouselHeight = 230;
        }
        // The carousel stays between 100 and 230, while the filmstrip is only capped at 230.
        if (m_ImagePanel.m_CategoryCarouselHeight < 100) {
            m_ImagePanel.m_CategoryCarouselHeight = 100;
        }
        if (refresh) {
            m_ImagePanel.setMode(m_ImagePanel.mode);
        }
    }
    /**
     * Fourth field of the settings string. It is saved as an empty field when 0 or less; parsing
     * that field fails and is ignored, so the value stays -1.
     */
    public int m_StoredHeight = -1;
    /**
     * Mini thumbnails for table column 0, keyed by image ID. setImages clears it, and a folder
     * toggle removes that entry.
     */
    Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<Integer, BufferedImage>();

    public JPanel getButtonPanel() {
        return this.m_ButtonPanel;
    }

    /**
     * The inverse of the browser's keep-open option, which is persisted in bit 3 of the settings
     * word.
     */
    public boolean getCloseWhenCapturing() {
        return !m_ImagePanel.keepOpenWhenCapturing;
    }

    /**
     * Re-applying the current mode makes the browser lay out again, for example after the tooth or
     * date column changes visibility.
     */
    public void resize() {
        m_ImagePanel.setMode(m_ImagePanel.mode);
    }

    public void showControls(boolean show) {
        m_ButtonPanel.setVisible(show);
    }

    /**
     * Shows or hides the date filter panels and switches the image panel to a
     * transparent, non-basic appearance.
     * @param show
     */
    public void showDateFilters(boolean show) {
        // Only the two date panels depend on show. The transparent, non-basic appearance is
        // applied for either value.
        m_DatePanel.setVisible(show);
        m_DatesPanel.setVisible(show);
        m_OverviewPanel.setBorder(null);
        m_ImagePanel.m_BasicMode = false;
        m_ImagePanel.showProperties = false;
        m_ImagePanel.m_Transparency = 0.3f;
        m_ImagePanel.setOpaque(false);
        m_ImagePanelScroll.getViewport().setOpaque(false);
        m_ImagePanelScroll.setOpaque(false);
        m_OverviewPanel.setOpaque(false);
    }

    /**
     * Switches to a light theme with no controls or date column, browser mode 1 and small
     * headings. The slider is set to its minimum of 66 on the event queue, and its listener then
     * applies that thumbnail height.
     */
    public void setCloudBrowserMode() {
        boolean show = false;
        showControls(false);
        m_ImagePanelScroll.getVerticalScrollBar().
                putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
        m_ImagePanel.reset();
        m_ImagePanel.setBackground(Color.white);
        m_ImagePanelScroll.getViewport().setBackground(Color.white);
        m_OverviewPanel.setBackground(Color.white);
        m_DatePanel.setVisible(show);
        m_DatesPanel.setVisible(show);
        m_OverviewPanel.setBorder(null);
        m_ImagePanel.m_BasicMode = false;
        m_ImagePanel.m_Dark = false;
        m_ImagePanel.showProperties = false;
        m_ImagePanel.setOpaque(false);
        setBrowserMode(1);
        setBorder(null);
        m_ImagePanel.showSmallHeadings(true);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (m_SliderScale != null) {
                    m_SliderScale.setValue(66);
                }
            }
        });
    }
    /**
     * Source of the table data: REGULAR unless setFileBrowserMode switched it to FILE. The
     * inactivated button uses the INACTIVATED state directly without changing this field.
     */
    private TableState tableState = TableState.REGULAR;

    /**
     * Shows the volumes button and hides studies. From now on, updateTableData and the folder
     * toggle list every image of the context instead of only the 2D images.
     */
    public void setFileBrowserMode() {

        m_ImagePanel.m_BasicMode = false;
        m_ImagePanel.showProperties = false;
        m_ImagePanel.setOpaque(false);
        m_ImagePanelScroll.getViewport().setOpaque(false);
        m_ImagePanelScroll.setOpaque(false);
        m_OverviewPanel.setOpaque(false);
        m_ButtonCatVolumes.setVisible(true);
        m_ButtonCatStudies.setVisible(false);
        setBorder(null);
        tableState = TableState.FILE;
    }
    /**
     * The All Dates checkbox, found by its key of -1. It is kept outside m_DateChecks and synced
     * with it: it is checked only when every box in the list is checked.
     */
    JCheckBox m_AllDatesCheckBox;
    /**
     * The last settings string loaded or saved. saveToGlobalSettings writes only when the new
     * string differs from it.
     */
    String m_GlobalSettingsString;

    /**
     * Builds one checkbox row. date is the label; front false gives a bold row with the text
     * before the box; center true leaves the checkbox at its natural size; daten is the key stored
     * on the box: a year, a date value, or -1 for All Dates. The checkbox starts checked.
     */
    public JPanel getDateCheckPanel(String date, boolean front, boolean center, int daten) {
        JPanel alldates = new JPanel();
        alldates.setAlignmentX(Component.LEFT_ALIGNMENT);
        alldates.setAlignmentY(Component.TOP_ALIGNMENT);
        alldates.setLayout(new BoxLayout(alldates, BoxLayout.X_AXIS));
        alldates.setOpaque(false);
        final JCheckBox allcheck = new JCheckBox(date);
        if (m_DateChecks != null) {
            m_DateChecks.add(allcheck);
        }
        allcheck.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        allcheck.putClientProperty("ROMEXIS.DATE.CHECK", new Integer(daten));
        allcheck.setSelected(true);
        allcheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                Integer dn = (Integer) allcheck.getClientProperty("ROMEXIS.DATE.CHECK");
                // Keys below 100000 are group boxes. A year box sets every date box (key above
                // 100000) of that year, found by key/10000. All Dates (key -1) sets every box in
                // m_DateChecks. Clicking a single date changes only that box.
                if (dn.intValue() < 100000) {
                    for (JCheckBox cb : m_DateChecks) {
                        Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
                        if (dn.intValue() > 0) {
                            if (cdn.intValue() > 100000) {
                                int year = cdn.intValue() / 10000;
                                if (year == dn.intValue()) {
                                    cb.setSelected(allcheck.isSelected());
                                }
                            }
                        } else {
                            cb.setSelected(allcheck.isSelected());
                        }
                    }
                }

                // The set of checked keys (years included) decides what is shown. All Dates
                // follows whether every box in the list is checked.
                LinkedList<Integer> okdates = new LinkedList<Integer>();
                boolean allselected = true;
                for (JCheckBox cb : m_DateChecks) {
                    if (cb.isSelected()) {
                        Integer cdn = (Integer) cb.getClientProperty("ROMEXIS.DATE.CHECK");
                        okdates.add(cdn);
                    } else {
                        allselected = false;
                    }
                }
                if (m_AllDatesCheckBox != null) {
                    m_AllDatesCheckBox.setSelected(allselected);
                }
                ArrayList<CDecodedImage> pics[] = m_ImagePanel.filterImages(okdates);
                if (m_IntraNavigatorPanel != null) {
                    ArrayList<CDecodedImage> intras = new ArrayList<CDecodedImage>();
                    intras.addAll(m_ImagePanel.intraImages);
                    m_IntraNavigatorPanel.setImages(intras, false);
                }
                if (m_ToothRangePanel != null) {
                    ArrayList<CDecodedImage> filtered_images = new ArrayList<>();
                    for (ArrayList<CDecodedImage> pic : pics) {
                        filtered_images.addAll(pic);
                    }
                    m_ToothRangePanel.setImages(filtered_images,
                            false);
                }
                // The table keeps only the 2D images whose date key is checked. That list becomes
                // m_ImageSelection, so a folder toggle reuses it instead of the full list.
                ArrayList<CDecodedImage> tableImages = new ArrayList<CDecodedImage>();
                tableImages.addAll(m_ImgContext.get2DImages());
                ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
                if (!tableImages.isEmpty()) {
                    for (CDecodedImage cdi : tableImages) {
                        Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
                        if (!okdates.contains(cdidate)) {
                            remove.add(cdi);
                        }
                    }
                    for (CDecodedImage cdi : remove) {
                        tableImages.remove(cdi);
                    }

                }
                m_ImageSelection = tableImages;
                ((TableModelImages) m_ImageTable.getModel()).setData(tableImages);
                ((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();

                if (m_ToothRangePanel != null) {
                    m_ToothRangePanel.filterImages();
                }
            }
        });

        JLabel alllabel = new JLabel(date);
        allcheck.setForeground(Color.WHITE);
        if (!front) {
            // bold
            allcheck.setFont(alllabel.getFont().deriveFont(1, 15f));
        }
        alldates.add(Box.createHorizontalGlue());
        if (!front) {
            allcheck.setHorizontalTextPosition(JCheckBox.LEADING);
        }

        alldates.add(allcheck);
        // Rows are 90 wide and two pixels taller than a plain label in the same font.
        Dimension p = new Dimension(90,
                (alllabel.getPreferredSize().height + 2));
        alldates.setMaximumSize(p);
        if (!center) {
            allcheck.setMaximumSize(p);
            allcheck.setPreferredSize(p);
        }
        if (daten < 0) {
            m_AllDatesCheckBox = allcheck;  // Specific to AllDates Button
        }
        return alldates;
    }

    /**
     * The refresh button is hidden, and the first tab holding a StudySelectionPanel is disabled.
     */
    public void initComponentForRxViewer() {
        m_ButtonRefresh.setVisible(false);
        int tabCount = m_TabbedPane.getTabCount();
        int studyTabIndex = -1;
        for (int i = 0; i < tabCount; i++) {
            Component comp = m_TabbedPane.getComponentAt(i);
            if (comp instanceof StudySelectionPanel) {
                studyTabIndex = i;
                break;
            }
        }
        if (studyTabIndex != -1) {
            m_TabbedPane.setEnabledAt(studyTabIndex, false);
        }

    }

    /**
     * Decides by the class name prefix of the selected tab component, and returns false when no
     * tab is selected.
     */
    public boolean isRadiologyTabSelected() {
        Component comp = m_TabbedPane.getSelectedComponent();
        if (comp != null) {
            return (comp.getClass().getName().startsWith("RadiologyPanel"));
        }

        return false;
    }
    /**
     * The last non-null user passed to setUser. saveToGlobalSettings writes only while it is set.
     */
    CUser m_LastUser;

    /**
     * A null argument keeps the previous user, so settings are reloaded only once some user has
     * been seen. personId comes from the application's current user, not from cuser, and is set
     * before the filter and sort settings are read for that person.
     */
    public void setUser(CUser cuser) {
        if (cuser != null) {
            m_LastUser = cuser;
        }
        if (m_LastUser != null) {
            personId = m_App.getCurrentUser().getPersonID();
            m_ImagePanel.setPersonId(personId);
            setToothFilterVisibilitySetting();
            setDateFilterVisibilitySetting();
            m_ImagePanel.setThumbnailSize();
            m_ImagePanel.getSortingSetting();
            m_ImagePanel.thumbSizeCalculation();
            setModeToggleButtons();
            setSortModeSetting();
            // Clearing the remembered string means a user with no stored setting gets one written
            // on the next save, since any built string differs from the empty one.
            m_GlobalSettingsString = new String("");
            resetToGlobalSettings(m_LastUser);
            if (m_DefaultMode == 3) {
                setBrowserMode(2);
            } else {
                setBrowserMode(1);
            }
        }
    }

    /**
     * Key 801 is used for the print editor, 802 for DR and 800 otherwise. Fields are separated by
     * semicolons: hex bits, popup X, popup Y, stored height, all-images height, grid height. Each
     * number that fails to parse is skipped. Returning before the end leaves found false, which
     * resets the browser to its defaults.
     */
    private void resetToGlobalSettings(CUser cuser) {
        if (cuser == null) {
            return;
        }
        int skey = 801;
        if (m_isPrintEditor) {
            skey = 801;
        } else if (m_isDR) {
            skey = 802;
        } else {
            skey = 800;
        }
        boolean found = false;
        GlobalSetting gs = RxSettings.getGlobalSetting(skey, cuser.getPersonID());
        try {
            if (gs == null) {
                return;
            }
            String s = gs.getStringValue();
            if (s == null) {
                return;
            }
            m_GlobalSettingsString = s;
            String[] ss = s.split(";");
            if (ss == null || ss.length == 0) {
                return;
            }
            String sss = ss[0]; // int
            int bits = -1;
            try {
                bits = Integer.parseInt(sss, 16);
            } catch (final NumberFormatException ex) {
                // Ignore
            }
            // Bits 27 and up hold the mode and bits 20 to 26 the categories. For example, 9f10000
            // parses to mode 0x9f10000>>>27 = 1 and categories (0x9f10000 & 0x7f00000)>>20 = 31,
            // with sort bits 16 to 19 left out.
            if (bits != -1) {
                m_DefaultMode = bits >>> 27;
                m_ShowCats = (bits & 0x7f00000) >> 20; // excludes the sort mode bits
                // A category value of 0 or above 31 switches to reading the mode from bit 24 up
                // and resets the categories to all five. Any mode above 10 is capped at 10.
                if (m_ShowCats == 0 || m_ShowCats >= 32) {
                    RxLogWriter.LOG.debug("ShowCats:" + m_ShowCats + ":bits:"
                            + Integer.toHexString(bits) + ":shifted:"
                            + Integer.toHexString((bits & 0x7f00000) >> 20));
                    m_DefaultMode = bits >> 24;  // Correct wrong Default Mode setting if necessary
                    m_ShowCats = 31;
                }
                if (m_DefaultMode > 10) {
                    RxLogWriter.LOG.debug("Default Mode:" + m_DefaultMode + ":bits:"
                            + Integer.toHexString(bits) + ":shifted:"
                            + Integer.toHexString(bits >>> 27));
                    m_DefaultMode = 10;
                }
                int opts = bits & 0xffff;
                m_ImagePanel.showToothSites = (opts & (1 << 15)) != 0;
                m_ImagePanel.showImageDate = (opts & (1 << 14)) != 0;
                m_ImagePanel.showEvaluation = (opts & (1 << 13)) != 0;
                m_ImagePanel.showUpdateDate = (opts & (1 << 12)) != 0;
                m_ImagePanel.showComment = (opts & (1 << 11)) != 0;
                m_ImagePanel.showIntraNavigator = (opts & (1 << 10)) != 0;
                m_ImagePanel.showIntraCategories = (opts & (1 << 9)) != 0;
                m_ImagePanel.closeOnDoubleClick = (opts & (1 << 8)) != 0;
                m_ImagePanel.showProperties = (opts & (1 << 7)) != 0;
                m_ImagePanel.showPatches = (opts & (1 << 6)) != 0;
                m_ImagePanel.showSmallHeadings = (opts & (1 << 5)) != 0;
                m_ImagePanel.showZoomAnimation = (opts & (1 << 4)) != 0;
                m_ImagePanel.keepOpenWhenCapturing = (opts & (1 << 3)) != 0; // as local Option

                // The flags read above are then replaced with fixed values. Only
                // closeOnDoubleClick and keepOpenWhenCapturing keep their stored bits.
                m_ImagePanel.showToothSites = true;
                m_ImagePanel.showImageDate = true;
                m_ImagePanel.showEvaluation = false;
                m_ImagePanel.showUpdateDate = false;
                m_ImagePanel.showComment = true;
                m_ImagePanel.showIntraNavigator = false;
                m_ImagePanel.showIntraCategories = false;
                m_ImagePanel.showProperties = false;
                m_ImagePanel.showPatches = true;
                m_ImagePanel.showSmallHeadings = true;
                m_ImagePanel.showZoomAnimation = false;
                m_ShowCats = 31; // override anyhow
            }
            // Missing trailing fields keep the current values. Heights below 20 fall back to 124
            // for all images and 79 for the grid.
            if (ss.length > 1) {
                try {
                    m_ImagePanel.m_ManPopX = Integer.parseInt(ss[1]);
                } catch (final NumberFormatException ex) {
                    // Ignore
                }
            }
            if (ss.length > 2) {
                try {
                    m_ImagePanel.m_ManPopY = Integer.parseInt(ss[2]);
                } catch (final NumberFormatException ex) {
                    // Ignore
                }
            }
            if (ss.length > 3) {
                try {
                    m_StoredHeight = Integer.parseInt(ss[3]);
                } catch (final NumberFormatException ex) {
                    // Ignore
                }
            }
            if (ss.length > 4) {
                try {
                    m_ImagePanel.m_AllImagesHeight = Integer.parseInt(ss[4]);
                    if (m_ImagePanel.m_AllImagesHeight < 20) {
                        m_ImagePanel.m_AllImagesHeight = 124;
                    }
                } catch (final NumberFormatException ex) {
                    // Ignore
                }
            }
            if (ss.length > 5) {
                try {
                    m_ImagePanel.m_CategoryGridHeight = Integer.parseInt(ss[5]);
                    if (m_ImagePanel.m_CategoryGridHeight < 20) {
                        m_ImagePanel.m_CategoryGridHeight = 79;
                    }
                } catch (final NumberFormatException ex) {
                    // Ignore
                }
            }
            found = true;
        } finally {
            if (!found) {
                m_ImagePanel.resetToDefaults();
            }
        }
    }

    public void saveUserPreferences() {
        saveToGlobalSettings();
    }

    /**
     * Packs mode, categories, sort and thirteen browser flags into one int, joins it with the
     * popup position and three heights, and stores the result under the same key chosen in
     * resetToGlobalSettings.
     */
    private void saveToGlobalSettings() {
        int bits = 0;
        bits |= m_DefaultMode << 27;
        bits |= (m_ShowCats << 20);
        bits |= (m_SortMode << 16);

        if (m_ImagePanel.showToothSites) {
            bits |= (1 << 15);
        }
        if (m_ImagePanel.showImageDate) {
            bits |= (1 << 14);
        }
        if (m_ImagePanel.showEvaluation) {
            bits |= (1 << 13);
        }
        if (m_ImagePanel.showUpdateDate) {
            bits |= (1 << 12);
        }
        if (m_ImagePanel.showComment) {
            bits |= (1 << 11);
        }
        if (m_ImagePanel.showIntraNavigator) {
            bits |= (1 << 10);
        }
        if (m_ImagePanel.showIntraCategories) {
            bits |= (1 << 9);
        }
        if (m_ImagePanel.closeOnDoubleClick) {
            bits |= (1 << 8);
        }
        if (m_ImagePanel.showProperties) {
            bits |= (1 << 7);
        }
        if (m_ImagePanel.showPatches) {
            bits |= (1 << 6);
        }
        if (m_ImagePanel.showSmallHeadings) {
            bits |= (1 << 5);
        }
        if (m_ImagePanel.showZoomAnimation) {
            bits |= (1 << 4);
        }
        if (m_ImagePanel.keepOpenWhenCapturing) {
            bits |= (1 << 3);
        }

        // For mode 1, categories 31 and sort 1 with no flags, the first field is 9f10000. It is
        // followed by popup X, popup Y, the stored height (empty when 0 or less), the all-images
        // height and the grid height, each ending with a semicolon.
        String saveString = Integer.toHexString(bits) + ";"
                + m_ImagePanel.m_ManPopX + ";" + m_ImagePanel.m_ManPopY + ";"
                + (m_StoredHeight > 0 ? Integer.toString(m_StoredHeight) : "") + ";"
                + m_ImagePanel.m_AllImagesHeight + ";" + m_ImagePanel.m_CategoryGridHeight + ";";
        // Nothing is sent when the string is unchanged or no user has been seen.
        if (!saveString.equals(m_GlobalSettingsString)) {
            if (m_LastUser != null) {
                int skey = 801;
                if (m_isPrintEditor) {
                    skey = 801;
                } else if (m_isDR) {
                    skey = 802;
                } else {
                    skey = 800;
                }
                GlobalSetting oldsetting = RxSettings.getGlobalSetting(skey, m_LastUser.getPersonID());
                // The remembered string is updated before the server call, so if the call throws,
                // the same string is not sent again until it changes.
                m_GlobalSettingsString = saveString;
                RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges saving:"
                        + saveString + ":"
                        + m_LastUser.getName() + ":Mode:" + m_DefaultMode
                        + ":Cats:" + m_ShowCats + ":Sort:"
                        + m_SortMode + ":Bits:" + Integer.toHexString(bits));
                GlobalSetting gs = new GlobalSetting();
                gs.setSKey(skey);
                gs.setPersonID(m_LastUser.getPersonID());
                gs.setStringValue(saveString);
                gs.setUpdatedBy(m_LastUser.getPersonID());
                try {
                    // An existing setting is replaced and a new one inserted. In both cases the
                    // local settings cache gets the result returned by the server, and exceptions
                    // are only logged.
                    if (oldsetting != null) {
                        RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges replacing old setting for:"
                                + m_LastUser.getPersonID());
                        gs = m_App.getBaseProxy().replaceGlobalSettingValue(gs);
                        RxSettings.replaceGlobalSetting(oldsetting, gs);
                    } else {
                        RxLogWriter.LOG.debug("ImgOverviewPanel:saveChanges inserting new setting for:"
                                + m_LastUser.getPersonID());
                        gs = m_App.getBaseProxy().insertGlobalSettingValue(gs);
                        RxSettings.addGlobalSetting(gs);
                    }
                } catch (final Exception ex) {
                    RxLogWriter.LOG.debug("ImgOverviewPanel:error saving changes:" + ex);
                }

            }
        }

    }

    /**
     * Wraps an image list in a vertical-only scroll pane with a fixed maximum size and 20-pixel
     * line and 100-pixel block scroll steps.
     */
    @SuppressWarnings("LocalVariableName")
	protected JScrollPane createImageListPane(ImageList imageList, Dimension size) {
        final JScrollPane sp = new JScrollPane();
        sp.getViewport().add(imageList);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        sp.setMaximumSize(new Dimension(size));
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setBlockIncrement(100);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        return sp;
    }

    /**
     * Toggles the selection of the picked image, or of every image when the pick is a collection.
     * The listener is notified even when nothing was picked.
     */
    private void imageSelChanged(ImageList imageList) {

        Object image = imageList.getSelectedImage();

        if (image != null) {

            if (image instanceof CDecodedImage) {
                ((CDecodedImage) image).toggleSelection();
            } else if (image != null && image instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                Collection<CDecodedImage> c = (Collection<CDecodedImage>) image;
                Iterator it = c.iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    if (item != null && item instanceof CDecodedImage) {
                        ((CDecodedImage) item).toggleSelection();
                    }
                }
            }
            repaint();
        }

        if (m_ImgOverviewListener != null) {
            m_ImgOverviewListener.selectionChanged();
        }
    }

    public void selectionChanged() {
        updateSelectedLabel();
    }

    /**
     * Shows the size of the context's selection in both labels, or 0 before any context has been
     * set.
     */
    private void updateSelectedLabel() {
        int size = 0;
        if (m_ImgContext != null) {
            size = m_ImgContext.getImageSelection().size();
        }
        m_SelectedLabel.setText(ResImg.L_SELECTED + ":" + size);
        m_SelectedLabelStudy.setText(ResImg.L_SELECTED + ":" + size);
    }
    /**
     * True while the inactivated list is shown. onShow and deselectCategoryButtons clear it, and a
     * second click on the trash button uses it to return to the regular table.
     */
    boolean isDeactivatedImagesButtonPressed = false;
    /**
     * Guards against starting a second fetch of inactivated images while one is running. The fetch
     * result clears it on the event queue.
     */
    private boolean isInactivatedImageFetcherRunning = false;
    ArrayList<CDecodedImage> panImages;
    ArrayList<CDecodedImage> cbctImages;
    ArrayList<CDecodedImage> intraImages;
    ArrayList<CDecodedImage> otherImages;
    ArrayList<CDecodedImage> cephImages;
    ArrayList<CDecodedImage> photoImages;
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;

    /**
     * Builds the main button row in layout order: view-mode buttons, settings, previous/next,
     * category buttons, the trash button, category label, slider, action buttons and filter
     * toggles. It also fills the study card's button row.
     */
    @SuppressWarnings("null")
	private JPanel createButtonPanel(boolean xrayModule, boolean isPrintEditor) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panel.setOpaque(false);

        Action action = null;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deselectCategoryButtons();
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                m_ImagePanel.setMode(0);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        revalidate();
                    }
                });
            }
        };
        // The categories mode button is created and grouped but hidden.
        m_ButtonCategories = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCategories, "ResImg.L_BROWSER_CATEGORIES");
        m_ButtonCategories.setIcon(ResImg.loadIcon("i_browser_categories.png"));
        m_ButtonCategories.setToolTipText(ResImg.L_BROWSER_CATEGORIES);
        m_ButtonCategories.setSelected(false);
        m_ButtonCategories.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(1));
        panel.add(m_ButtonCategories);

        m_ButtonCategories.setVisible(false);

        // The table button always returns to the regular 2D list and stores mode 1 as the default.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateTableData(TableState.REGULAR);
                deselectCategoryButtons();
                m_ImagePanelScroll.setVisible(false);
                m_ImageTableScroll.setVisible(true);
                setBrowserMode(1);
                m_DefaultMode = 1;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        revalidate();
                    }
                });

            }
        };
        m_ButtonTable = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonTable, "ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT");
        m_ButtonTable.setIcon(ResUI.loadIcon("i_browser_carousel_primary.png"));
        m_ButtonTable.setSelectedIcon(ResUI.loadIcon("i_browser_carousel_selected.png"));
        m_ButtonTable.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
        m_ButtonTable.setSelected(false);
        m_ButtonTable.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(m_ButtonTable);

        // The all-images button uses browser mode 1 like the table, but records default mode 2,
        // which setModeToggleButtons maps back to this button.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deselectCategoryButtons();
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                setBrowserMode(1);
                m_DefaultMode = 2;

            }
        };
        m_ButtonAllImages = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonAllImages, "ResImg.L_BROWSER_ALL_IMAGES");
        m_ButtonAllImages.setIcon(ResUI.loadIcon("i_browser_category_primary.png"));
        m_ButtonAllImages.setSelectedIcon(ResUI.loadIcon("i_browser_category_selected.png"));
        m_ButtonAllImages.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES);

        m_ButtonAllImages.setSelected(false);
        m_ButtonAllImages.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(m_ButtonAllImages);

        // The grid button keeps the current category selected, switches the browser to mode 2 and
        // records default mode 3. Startup and setUser map that mode back to browser mode 2.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCategoryButtonSelected(m_ImagePanel.currentcat);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                setBrowserMode(2);

                m_DefaultMode = 3;
            }
        };
        m_ButtonGrid = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonGrid, "ResImg.L_BROWSER_GRID");
        m_ButtonGrid.setIcon(ResUI.loadIcon("i_browser_grid_primary.png"));
        m_ButtonGrid.setSelectedIcon(ResUI.loadIcon("i_browser_grid_selected.png"));
        m_ButtonGrid.setToolTipText(ResImg.L_BROWSER_GRID);
        m_ButtonGrid.setSelected(false);
        if (!m_isDR) {
            m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        } else {
            m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        }
        panel.add(m_ButtonGrid);

        // Filmstrip and carousel set browser modes 3 and 4 but do not change m_DefaultMode. Both
        // buttons are added only outside DR and start hidden.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCategoryButtonSelected(m_ImagePanel.currentcat);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                setBrowserMode(3);
            }
        };
        m_ButtonFilmstrip = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonFilmstrip, "ResImg.L_BROWSER_FILMSTRIP");
        m_ButtonFilmstrip.setIcon(ResImg.loadIcon("i_browser_filmstrip.png"));
        m_ButtonFilmstrip.setToolTipText(ResImg.L_BROWSER_FILMSTRIP);
        m_ButtonFilmstrip.setSelected(false);
        m_ButtonFilmstrip.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);

        if (!m_isDR) {
            panel.add(m_ButtonFilmstrip);
        }
        m_ButtonFilmstrip.setVisible(false);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCategoryButtonSelected(m_ImagePanel.currentcat);
                m_ImagePanelScroll.setVisible(true);
                m_ImageTableScroll.setVisible(false);
                setBrowserMode(4);
            }
        };
        m_ButtonCarousel = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCarousel, "ResImg.L_BROWSER_CAROUSEL");
        m_ButtonCarousel.setIcon(ResImg.loadIcon("i_browser_carousel.png"));
        m_ButtonCarousel.setToolTipText(ResImg.L_BROWSER_CAROUSEL);
        m_ButtonCarousel.setSelected(false);
        m_ButtonCarousel.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);

        if (!m_isDR) {
            panel.add(m_ButtonCarousel);
        }
        m_ButtonCarousel.setVisible(false);

        // The view-mode buttons form one exclusive group, separate from the category group.
        ButtonGroup g = new ButtonGroup();
        g.add(this.m_ButtonCategories);
        g.add(this.m_ButtonTable);
        g.add(this.m_ButtonAllImages);
        g.add(this.m_ButtonGrid);
        g.add(this.m_ButtonFilmstrip);
        g.add(this.m_ButtonCarousel);

        if (!m_CatButtons) {
            panel.add(Box.createHorizontalStrut(16));
        } else {
            panel.add(Box.createHorizontalStrut(8));
        }

        // Settings, previous and next are toggle buttons that deselect themselves after acting, so
        // they behave as push buttons.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_ImagePanel.showBrowserOptions(m_ButtonSettings, 0, m_ButtonSettings.getHeight() + 2, false);
                m_ButtonSettings.setSelected(false);
            }
        };
        m_ButtonSettings = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonSettings, "ResImg.L_BROWSER_SETTINGS");
        m_ButtonSettings.setIcon(ResUI.loadIcon("i_browser_settings_primary.png"));
        m_ButtonSettings.setSelectedIcon(ResUI.loadIcon("i_browser_settings_selected.png"));
        m_ButtonSettings.setToolTipText(ResImg.L_BROWSER_SETTINGS);
        m_ButtonSettings.setSelected(false);

        panel.add(m_ButtonSettings);

        if (!m_CatButtons) {
            panel.add(Box.createHorizontalStrut(16));
        } else {
            panel.add(Box.createHorizontalStrut(8));
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_ImagePanel.previous();
                m_ButtonPrev.setSelected(false);
            }
        };
        m_ButtonPrev = new JToggleButton(action);
        m_ButtonPrev.setIcon(ResImg.loadIcon("i_browser_previous.png"));
        m_ButtonPrev.setToolTipText(ResImg.L_BROWSER_PREVIOUS);
        m_ButtonPrev.setSelected(false);
        m_ButtonPrev.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        panel.add(m_ButtonPrev);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_ImagePanel.next();
                m_ButtonNext.setSelected(false);
            }
        };

        m_ButtonNext = new JToggleButton(action);
        m_ButtonNext.setIcon(ResImg.loadIcon("i_browser_next.png"));
        m_ButtonNext.setToolTipText(ResImg.L_BROWSER_NEXT);
        m_ButtonNext.setSelected(false);
        m_ButtonNext.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        panel.add(m_ButtonNext);

        // Studies
        action = new AbstractAction(ResImg.L_STUDIES) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonCatStudies = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCatStudies, "ResImg.L_STUDIES");
        m_ButtonCatStudies.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(32));
        panel.add(m_ButtonCatStudies);

        action = new AbstractAction(RxText.L_PANO) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonPan = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonPan, "RxText.L_PANO");
        m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(m_ButtonPan);

        action = new AbstractAction(RxText.L_CBCT + " 2D") {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonCBCT = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCBCT, "RxText.L_CBCT");
        m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(m_ButtonCBCT);

        action = new AbstractAction(RxText.L_CEPH) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonCeph = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCeph, "RxText.L_CEPH");
        m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(m_ButtonCeph);

        action = new AbstractAction(RxText.L_PHOTO) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonPhoto = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonPhoto, "RxText.L_PHOTO");
        m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));

        panel.add(m_ButtonPhoto);

        action = new AbstractAction(RxText.L_INTRA) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonIntra = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonIntra, "RxText.L_INTRA");
        m_ButtonIntra.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));

        panel.add(m_ButtonIntra);

        action = new AbstractAction(RxText.L_VOLUMES) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShow(e);
            }
        };
        m_ButtonCatVolumes = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonCatVolumes, "RxText.L_VOLUMES");
        m_ButtonCatVolumes.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        panel.add(Box.createHorizontalStrut(8));
        panel.add(m_ButtonCatVolumes);

		// Inactivated Images
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isDeactivatedImagesButtonPressed) {
                    deselectCategoryButtons();
                    m_ButtonInactivated.setSelected(false);
                    updateTableData(TableState.REGULAR);
                    isDeactivatedImagesButtonPressed = false;
                    updateInactivatedImagesVisibility();
                } else {
                    if (isInactivatedImageFetcherRunning) {
						RxLogWriter.LOG.debug("Inactivated Image Fetcher is still Running");
                        return;
                    }
					RxLogWriter.LOG.debug("Fetch Inactivated Images");

                    // The pressed flag and the running flag are set before the thread starts, so a
                    // quick second click sees the running fetch and returns.
                    isDeactivatedImagesButtonPressed = true;
                    m_ImgContext.clearDeactivatedImages();
                    isInactivatedImageFetcherRunning = true;
                    final InactivatedImageFetcher runner = InactivatedImageFetcher.build(m_App);
                    // The handler adds each image to the context, then moves the table update, the
                    // view switch and the clearing of the running flag onto the event queue.
                    runner.setHandler(images -> {
                        images.stream().forEach((i) -> {
                            m_ImgContext.addDeactivatedImage(i);
                        });
                        SwingUtilities.invokeLater(() -> {
                            updateTableData(TableState.INACTIVATED);
                            updateInactivatedImagesVisibility();
                            isInactivatedImageFetcherRunning = false;
                        });
                    });
                    new Thread(runner).start();
                }
            }

            protected void updateInactivatedImagesVisibility() {
                setBrowserMode(1);
                m_ImagePanelScroll.setVisible(false);
                m_ImageTableScroll.setVisible(true);
                m_ButtonTable.setSelected(true);
            }
        };

        m_ButtonInactivated = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonInactivated, "ResImg.I_TRASH_16");
        m_ButtonInactivated.setIcon(ResImg.loadIcon("i_trash.png", true));
        m_ButtonInactivated.setSelectedIcon(ResImg.loadIcon("i_trash_S.png", true));
        m_ButtonInactivated.setToolTipText(ResImg.L_SHOW_INACTIVATED_IMAGES);
        m_ButtonInactivated.setSelected(false);
        m_ButtonInactivated.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
        // The trash button is placed in the row only when setting 3100 is 1, but it is still
        // grouped and updated in every case.
        if (RxSettings.getGN(3100, 0) == 1) {
            panel.add(Box.createHorizontalStrut(32));
            panel.add(m_ButtonInactivated);
        }

        m_CatGroup = new ButtonGroup();
        m_CatGroup.add(m_ButtonCatStudies);
        m_CatGroup.add(m_ButtonPan);
        m_CatGroup.add(m_ButtonCBCT);
        m_CatGroup.add(m_ButtonCeph);
        m_CatGroup.add(m_ButtonPhoto);
        m_CatGroup.add(m_ButtonOther);
        m_CatGroup.add(m_ButtonIntra);
        m_CatGroup.add(m_ButtonCatVolumes);
        m_CatGroup.add(m_ButtonInactivated);

        // With category buttons, previous/next and volumes are hidden. Without them, all category
        // buttons are hidden and navigation uses previous/next.
        if (m_CatButtons) {
            m_ButtonPrev.setVisible(false);
            m_ButtonNext.setVisible(false);
            m_ButtonCatVolumes.setVisible(false);
        } else {
            m_ButtonPan.setVisible(false);
            m_ButtonCBCT.setVisible(false);
            m_ButtonCeph.setVisible(false);
            m_ButtonPhoto.setVisible(false);
            m_ButtonIntra.setVisible(false);
            m_ButtonCatStudies.setVisible(false);
            m_ButtonCatVolumes.setVisible(false);
        }

        panel.add(Box.createHorizontalGlue());

        if (!m_CatButtons) {
            panel.add(Box.createHorizontalStrut(16));
        } else {
            panel.add(Box.createHorizontalStrut(6));
        }

        this.m_LabelCategory = new JLabel("<html>&nbsp<br><small>&nbsp");
        m_LabelCategory.setVisible(true);
        // bold
        m_LabelCategory.setFont(m_LabelCategory.getFont().deriveFont(1));
        panel.add(m_LabelCategory);

        if (!m_CatButtons) {
            panel.add(Box.createHorizontalStrut(16));
        }

        panel.add(Box.createHorizontalGlue());
        // Thumbnail height slider ranging from 66 to 230 and starting at 144. It starts hidden.
        m_SliderScale = new JSlider(JSlider.HORIZONTAL, 66, 230, 144);
        m_SliderScale.setVisible(false);
        // The thumbnail width is 3/2 of the height and the spacing is 10 plus a tenth of the
        // width; 144 gives width 216 and spacing 31. The height is stored for the current mode;
        // mode 2 in intra mode counts as all images. Mode 0 ignores the slider.
        m_SliderChangeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent ce) {
                if (m_ImagePanel != null) {
                    if (m_ImagePanel.mode != 0) {
                        m_ImagePanel.thumbheight = m_SliderScale.getValue();
                        m_ImagePanel.thumbwidth = 3 * m_ImagePanel.thumbheight / 2;
                        m_ImagePanel.thumbdist = 10 + m_ImagePanel.thumbwidth / 10;  // Always >= 10

                        if (m_ImagePanel.mode == 1
                                || (m_ImagePanel.mode == 2 && m_ImagePanel.intramode)) {
                            m_ImagePanel.m_AllImagesHeight = m_ImagePanel.thumbheight;
                        } else if (m_ImagePanel.mode == 2) {
                            m_ImagePanel.m_CategoryGridHeight = m_ImagePanel.thumbheight;
                        } else if (m_ImagePanel.mode == 3) {
                            m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanel.thumbheight;
                        } else if (m_ImagePanel.mode == 4) {
                            m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.thumbheight;
                        }
                        m_ImagePanel.setMode(m_ImagePanel.mode);
                    }
                }

            }
        };
        m_SliderScale.addChangeListener(m_SliderChangeListener);
        if (!m_CatButtons) {
            panel.add(Box.createHorizontalStrut(10));
        } else {
            panel.add(Box.createHorizontalStrut(6));
        }
        Dimension sd = new Dimension(m_CatButtons ? 50 : 100, m_SliderScale.getPreferredSize().height);
        m_SliderScale.setMaximumSize(sd);
        m_SliderScale.setPreferredSize(sd);
        m_SliderScale.setOpaque(false);

        action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onViewSelected();
            }
        };
        m_ButtonViewSelected = new JButton(action);
        UsageTrackingTools.register(m_ButtonViewSelected, "ResImg.L_VIEW_SELECTED");
        // The action buttons use their preferred width but share the height of the mode buttons.
        int w = m_ButtonViewSelected.getPreferredSize().width;
        int h = m_ButtonCategories.getPreferredSize().height;
        LayoutTools.setComponentSize(m_ButtonViewSelected, w, h);

        action = new AbstractAction(ResImg.L_VIEW_STUDY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onViewStudy();
            }
        };
        m_ButtonViewStudy = new JButton(action);
        UsageTrackingTools.register(m_ButtonViewStudy, "ResImg.L_VIEW_STUDY");

        action = new AbstractAction(ResImg.L_DELETE_STUDY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDeleteStudy();
            }
        };
        m_ButtonDeleteStudy = new JButton(action);
        UsageTrackingTools.register(m_ButtonDeleteStudy, "ResImg.L_DELETE_STUDY");

        action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onViewSelected();
            }
        };
        JButton buttonViewSelectedFromStudy = new JButton(action);
        UsageTrackingTools.register(buttonViewSelectedFromStudy, "ResImg.L_VIEW_SELECTED");

        action = new AbstractAction(ResImg.L_SET_COMMENT) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSetStudyComment();
            }
        };
        JButton buttonSetStudyComment = new JButton(action);
        UsageTrackingTools.register(buttonSetStudyComment, "ResImg.L_SET_COMMENT");

        JPanel studyBtnPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        studyBtnPanel.setOpaque(false);

        // Only the x-ray module shows View Selected in the main row and builds the study buttons.
        // Comment and delete are left out in the print editor.
        if (xrayModule) {
            panel.add(m_ButtonViewSelected);
            panel.add(Box.createRigidArea(new Dimension(8, 0)));

            JComponent[] components = new JComponent[]{
                m_ButtonViewStudy,
                m_ButtonDeleteStudy,
                buttonViewSelectedFromStudy
            };
            LayoutTools.makeSameSize(components, (short) 1);

            studyBtnPanel.add(m_ButtonViewStudy);
            studyBtnPanel.add(buttonViewSelectedFromStudy);
            studyBtnPanel.add(PanelFactory.createFillerX());
            studyBtnPanel.add(PanelFactory.createFillerX());
            if (!isPrintEditor) {
                studyBtnPanel.add(buttonSetStudyComment);
                studyBtnPanel.add(PanelFactory.createFillerX());
                studyBtnPanel.add(m_ButtonDeleteStudy);
            }
        }
        // In small layouts the shorter clear label is used. Outside them, the main clear button
        // uses the long label except in DR.
        boolean smallclear = false;
        if (UITools.isInSmallYMode() || UITools.isInSmallXMode()) {
            smallclear = true;
        }
        action = new AbstractAction(smallclear ? ResImg.L_CLEAR : RxText.L_CLEAR_SELECTION) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        };
        JButton buttonClearInStudy = new JButton(action);
        UsageTrackingTools.register(buttonClearInStudy, smallclear ? "ResImg.L_CLEAR" : "RxText.L_CLEAR_SELECTION");
        studyBtnPanel.add(buttonClearInStudy);
        studyBtnPanel.add(Box.createRigidArea(new Dimension(12, 0)));
        action = new AbstractAction(!m_isDR && !smallclear ? RxText.L_CLEAR_SELECTION : ResImg.L_CLEAR) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearSelection();
            }
        };

        m_ButtonClear = new JButton(action);
        UsageTrackingTools.register(m_ButtonClear, !m_isDR && !smallclear ? "RxText.L_CLEAR_SELECTION" : "ResImg.L_CLEAR");
        panel.add(m_ButtonClear);
        w = m_ButtonClear.getPreferredSize().width;
        LayoutTools.setComponentSize(m_ButtonClear, w, h);
        m_StudyButtonPanel = studyBtnPanel;

        if (m_StudyPanel != null) {
            m_StudyPanel.add(studyBtnPanel, 0);
            m_StudyPanel.add(Box.createVerticalStrut(2), 0);
            m_StudyPanel.add(Box.createVerticalStrut(2), 2);
            m_StudyPanel.setOpaque(false);
        }

        if (!m_CatButtons) {
            panel.add(Box.createRigidArea(new Dimension(12, 0)));
        } else {
            panel.add(Box.createRigidArea(new Dimension(6, 0)));
        }
        // Both selection labels are created and updated but start hidden.
        m_SelectedLabel = new JLabel(ResImg.L_SELECTED + ":0");
        m_SelectedLabelStudy = new JLabel(ResImg.L_SELECTED + ":0");
        panel.add(m_SelectedLabel);
        studyBtnPanel.add(m_SelectedLabelStudy);
        if (!m_CatButtons) {
            panel.add(Box.createRigidArea(new Dimension(12, 0)));
        } else {
            panel.add(Box.createRigidArea(new Dimension(6, 0)));
        }
        m_SelectedLabel.setVisible(false);
        m_SelectedLabelStudy.setVisible(false);

        // The refresh button is placed in the row unless in the print editor, but it starts
        // hidden.
        action = new AbstractAction(RxText.L_REFRESH) {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshImageList();
            }
        };
        m_ButtonRefresh = new JButton(action);
        UsageTrackingTools.register(m_ButtonRefresh, "RxText.L_REFRESH");
        if (!isPrintEditor) {
            panel.add(m_ButtonRefresh);
        }
        w = m_ButtonRefresh.getPreferredSize().width;
        LayoutTools.setComponentSize(m_ButtonRefresh, w, h);

        m_ButtonRefresh.setVisible(false);

        m_TabButtonPanel = new JPanel();
        m_TabButtonPanel.setLayout(new BoxLayout(m_TabButtonPanel, BoxLayout.X_AXIS));
        m_TabButtonPanel.setOpaque(false);

        m_ButtonCategories.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonTable.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonAllImages.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonGrid.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonFilmstrip.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonCarousel.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonSettings.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonCatStudies.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonCatVolumes.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonPan.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonCBCT.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonCeph.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonPhoto.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonIntra.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonViewSelected.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonClear.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        m_ButtonRefresh.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

        m_ButtonInactivated.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

        m_ButtonCatVolumes.setForeground(Color.WHITE);
        m_ButtonCatStudies.setForeground(Color.WHITE);
        m_ButtonPan.setForeground(Color.WHITE);
        m_ButtonCBCT.setForeground(Color.WHITE);
        m_ButtonCeph.setForeground(Color.WHITE);
        m_ButtonPhoto.setForeground(Color.WHITE);
        m_ButtonIntra.setForeground(Color.WHITE);

        // Overview and Studies toggle buttons for the x-ray module, grouped so one is selected.
        // Their actions go through cardShow.
        if (xrayModule) {
            m_TabButtonPanel.add(Box.createHorizontalStrut(8));
            action = new AbstractAction(ResImg.L_OVERVIEW) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cardShow(IDX_OVERVIEW);
                }
            };
            m_ButtonBrowse = new JToggleButton(action);
            m_ButtonBrowse.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
            if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            }

            action = new AbstractAction(ResImg.L_STUDIES) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cardShow(IDX_STUDY);
                }
            };
            m_ButtonStudies = new JToggleButton(action);
            m_ButtonStudies.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
            if (m_App.isFeatureLicensed(20) && !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            }

            m_ButtonStudies.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
            m_ButtonBrowse.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

            ButtonGroup tabGroup = new ButtonGroup();
            tabGroup.add(m_ButtonBrowse);
            tabGroup.add(m_ButtonStudies);
            studyBtnPanel.add(Box.createHorizontalGlue());
        }
        // The tooth and date toggles show or hide their panels and re-lay out the browser. Both
        // are added only outside DR.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_ToothPanel.setVisible(m_ButtonTeeth.isSelected());
                resize();
                m_toothButtonActive = m_ButtonTeeth.isSelected();
            }
        };
        m_ButtonTeeth = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonTeeth, "ResImg.L_FILTER_BY_TOOTH_NUMBER");
        m_ButtonTeeth.setIcon(ResUI.loadIcon("i_teeth_chart_primary.png"));
        m_ButtonTeeth.setSelectedIcon(ResUI.loadIcon("i_teeth_chart_selected.png"));
        m_ButtonTeeth.setToolTipText(ResImg.L_FILTER_BY_TOOTH_NUMBER);
        m_ButtonTeeth.setSelected(false);
        m_ButtonTeeth.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

        action = new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent e) {
                m_DatePanel.setVisible(m_ButtonDates.isSelected());
                resize();
                m_dateButtonActive = m_ButtonDates.isSelected();
            }
        };
        m_ButtonDates = new JToggleButton(action);
        UsageTrackingTools.register(m_ButtonDates, "ResImg.L_FILTER_BY_DATE");
        m_ButtonDates.setIcon(ResUI.loadIcon("i_calendar_primary.png"));
        m_ButtonDates.setSelectedIcon(ResUI.loadIcon("i_calendar_selected.png"));
        m_ButtonDates.setToolTipText(ResImg.L_FILTER_BY_DATE);
        m_ButtonDates.setSelected(true);
        m_ButtonDates.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
        if (!m_isDR) {
            panel.add(Box.createHorizontalStrut(24));
            panel.add(m_ButtonTeeth);
            panel.add(Box.createHorizontalStrut(8));
            panel.add(m_ButtonDates);
        }
        m_TabButtonPanel.setVisible(false);

        // Expand or collapse is requested only when the listener is the imaging service itself.
        // The icon then follows whether the preferred height is above 345.
        action = new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent e) {
                final IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                if (m_ImgOverviewListener == is) {
                    is.expandCollapseOverview();
                }

                if (getPreferredSize().height > 345) {
                    m_ButtonExpand.setIcon(PanelFiFo.m_DownIconDark);
                    m_ButtonExpand.setRolloverIcon(PanelFiFo.m_DownIconDarkS);
                } else {
                    m_ButtonExpand.setIcon(PanelFiFo.m_UpIconDark);
                    m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconDarkS);
                }

            }
        };
        m_ButtonExpand = new JButton(action);
        m_ButtonExpand.setIcon(PanelFiFo.m_UpIconDark);
        m_ButtonExpand.setRolloverEnabled(true);
        m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconDarkS);
        m_ButtonExpand.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

        m_ButtonExpand.setOpaque(false);
        m_ButtonExpand.setVisible(false);
        if (!isPrintEditor && !m_isDR) {
            panel.add(m_ButtonExpand);
        }

        return panel;

    }

    /**
     * Before showing the shared tab row, it is moved into the button row of the card named in
     * m_CardShown. The expand button follows the same visibility.
     */
    public void showTabButtons(boolean show) {
        if (show) {
            if (m_CardShown.equals("MAIN") && m_TabButtonPanel.getParent() != null
                    && m_TabButtonPanel.getParent() != m_ButtonPanel) {
                m_TabButtonPanel.getParent().remove(m_ButtonPanel);
                m_ButtonPanel.add(m_TabButtonPanel,
                        m_ButtonPanel.getComponentCount() - 1);
            }
            if (m_CardShown.equals("STUDY") && m_TabButtonPanel.getParent() != null
                    && m_TabButtonPanel.getParent() == m_ButtonPanel) {
                m_TabButtonPanel.getParent().remove(m_ButtonPanel);
                m_StudyButtonPanel.add(m_TabButtonPanel);
            }
            if (m_TabButtonPanel != null) {
                m_TabButtonPanel.setVisible(true);
            }
            m_ButtonExpand.setVisible(true);
        } else {
            m_ButtonExpand.setVisible(false);
            if (m_TabButtonPanel != null) {
                m_TabButtonPanel.setVisible(false);
            }
        }
    }

    /**
     * Works out the category from the selected button: studies and volumes both map to 5, and -1
     * means none. Modes 3 and 4 are kept; otherwise the browser switches to the grid with the
     * browser scroller visible.
     */
    private void onShow(ActionEvent e) {
        isDeactivatedImagesButtonPressed = false;
        int prev_cat = m_ImagePanel.getCategory();
        int cat = -1;
        if (m_ButtonPan.isSelected()) {
            cat = 0;
        }

        if (m_ButtonCBCT.isSelected()) {
            cat = 1;
        }

        if (m_ButtonCeph.isSelected()) {
            cat = 2;
        }

        if (m_ButtonPhoto.isSelected()) {
            cat = 3;
        }

        if (m_ButtonIntra.isSelected()) {
            cat = 4;
        }

        if (m_ButtonCatStudies.isSelected()) {
            cat = 5;
        }

        if (m_ButtonCatVolumes.isSelected()) {
            cat = 5;
        }

        // Clicking the category already shown in the grid toggles back to all images. For example,
        // pan open in the grid and pan clicked again gives cat 0 equal to prev_cat.
        if (cat == prev_cat && m_ButtonGrid.isSelected()) {
            m_CatGroup.clearSelection();
            m_ButtonAllImages.doClick();
            return;
        }
        int mode_in = 2;
        if (m_ImagePanel.mode > 2) {
            mode_in = m_ImagePanel.mode;
        } else {
            m_ImagePanelScroll.setVisible(true);
            m_ImageTableScroll.setVisible(false);
        }
        if (!m_ButtonGrid.isSelected()) {
            m_ButtonGrid.setSelected(true);
        }
        m_ImagePanel.setCategory(cat, mode_in);
    }

    /**
     * A button group ignores setSelected(false) on its selected member, so each category button is
     * removed from the group, cleared, and added back.
     */
    private void deselectCategoryButtons() {
        m_CatGroup.remove(m_ButtonPan);
        m_CatGroup.remove(m_ButtonCBCT);
        m_CatGroup.remove(m_ButtonCeph);
        m_CatGroup.remove(m_ButtonPhoto);
        m_CatGroup.remove(m_ButtonOther);
        m_CatGroup.remove(m_ButtonIntra);
        m_CatGroup.remove(m_ButtonCatStudies);
        m_CatGroup.remove(m_ButtonCatVolumes);
        m_CatGroup.remove(m_ButtonInactivated);
        m_ButtonPan.setSelected(false);
        m_ButtonCBCT.setSelected(false);
        m_ButtonCeph.setSelected(false);
        m_ButtonPhoto.setSelected(false);
        m_ButtonIntra.setSelected(false);
        m_ButtonCatStudies.setSelected(false);
        m_ButtonInactivated.setSelected(false);

        m_CatGroup.add(m_ButtonCatVolumes);
        m_CatGroup.add(m_ButtonCatStudies);
        m_CatGroup.add(m_ButtonPan);
        m_CatGroup.add(m_ButtonCBCT);
        m_CatGroup.add(m_ButtonCeph);
        m_CatGroup.add(m_ButtonPhoto);
        m_CatGroup.add(m_ButtonOther);
        m_CatGroup.add(m_ButtonIntra);
        m_CatGroup.add(m_ButtonInactivated);

        isDeactivatedImagesButtonPressed = false;
    }

    /**
     * Maps a category index to its button: 0 pan through 4 intra, 5 studies, 6 volumes. Other
     * values select nothing, and nothing happens when category buttons are off.
     */
    public void setCategoryButtonSelected(int cat) {

        if (!m_CatButtons) {
            return;
        }

        switch (cat) {
            case 0:
                m_ButtonPan.setSelected(true);
                break;
            case 1:
                m_ButtonCBCT.setSelected(true);
                break;
            case 2:
                m_ButtonCeph.setSelected(true);
                break;
            case 3:
                m_ButtonPhoto.setSelected(true);
                break;
            case 4:
                m_ButtonIntra.setSelected(true);
                break;
            case 5:
                m_ButtonCatStudies.setSelected(true);
                break;
            case 6:
                m_ButtonCatVolumes.setSelected(true);
                break;
        }
    }

    /**
     * The layout is refreshed later on the event queue, after the mode change has been processed.
     */
    public void setBrowserMode(int mode) {
        m_ImagePanel.setMode(mode);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                revalidate();
            }
        });
    }

    /**
     * Asks for a new study comment. The study is saved only when the text is non-blank and differs
     * from the old comment. If the server call throws, the error is logged and the panel is
     * updated with the local copy instead.
     */
    private void onSetStudyComment() {
        if (m_ImgOverviewListener != null) {
            CStudy cstudy = m_StudyPanel.getSelectedStudy();
            if (cstudy != null) {
                String comment = cstudy.getStudy().getStudyComment();
                if (comment == null) {
                    comment = "";
                }
                String inputs = new String(comment);
                String[] vals = null;
                Object uinput = JOptionPane.showInputDialog(this, null,
                        ResImg.L_SET_COMMENT, JOptionPane.PLAIN_MESSAGE, null,
                        vals, inputs);
                if (uinput != null && uinput instanceof String) {
                    String output = (String) uinput;
                    if (output != null && output.trim().length() > 0
                            && !output.equals(comment)) {
                        Study newStudy = new Study(cstudy.getStudy());
                        newStudy.setStudyComment(output);
                        newStudy.setUpdatedDate(0);
                        newStudy.setUpdatedTime(0);
                        newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                        try {
                            newStudy = m_ImagingProxy.updateStudy(
                                    cstudy.getStudy(), newStudy,
                                    m_App.getCurrentUser().getUserToken());
                        } catch (Exception ex) {
                            RxLogWriter.LOG.error(ex);
                        }
                        m_StudyPanel.updateSelectedStudy(newStudy);
                    }
                }
            }
        }
    }

    private void onViewSelected() {
        if (m_ImgOverviewListener != null) {
            m_ImgOverviewListener.viewSelected(true);
        }
    }

    /**
     * Nothing happens when no study is selected or there is no listener.
     */
    private void onViewStudy() {
        if (m_ImgOverviewListener != null) {
            CStudy cstudy = m_StudyPanel.getSelectedStudy();
            if (cstudy != null) {
                m_ImgOverviewListener.viewStudy(cstudy);
            }
        }
    }

    /**
     * Deletes the selected study only while the study panel is visible.
     */
    private void onDeleteStudy() {
        if (m_StudyPanel.isVisible()) {
            CStudy cstudy = m_StudyPanel.getSelectedStudy();
            if (cstudy != null) {
                StudyPersistenceTools.deleteStudy(m_ImagingProxy,
                        m_App.getPermissionService(), cstudy, m_App.getMainFrame());
            }
        }

    }
    /**
     * Subset currently shown in the table, from the navigator or the date filter. Null means the
     * full list. A folder toggle reloads from it.
     */
    AbstractList<CDecodedImage> m_ImageSelection;

    /**
     * A null selection restores the full image set in the browser and table. Otherwise the browser
     * marks the navigator selection and the table shows only those images.
     */
    @Override
    public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
        repaint();
        m_ImageSelection = imageSelection;
        if (imageSelection == null) {
            m_ImagePanel.setImages(m_ImgContext);
            m_ImagePanel.setMode(m_ImagePanel.mode);
            ((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.get2DImages());
            ((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
        } else {
            m_ImagePanel.updateIntraNavigatorSelection(imageSelection);
            ((TableModelImages) m_ImageTable.getModel()).setData(imageSelection);
            ((TableModelImages) m_ImageTable.getModel()).fireTableDataChanged();
        }
        if (m_ImgOverviewListener != null) {
            m_ImgOverviewListener.selectionChanged();
            updateSelectedLabel();
        }

    }

    /**
     * @return Listener exporting all images of the table, with study entries
     * replaced by the images contained in the study
     */
    private ActionListener getExportAllImagesActionListener() {
        // Exports every row in the table, after the permission dialog succeeds. A study row is
        // replaced by the images of its study, skipping images already listed.
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                if (m_App.getPermissionService()
                        .checkAnyPermissionWithAuthDlg2(73) == null) {
                    return;
                }

                AbstractList<CDecodedImage> cdimageStack = ((TableModelImages) m_ImageTable.getModel()).getData();
                // The rows are copied first so the removals and additions do not change the table
                // model's own list.
                cdimageStack = new LinkedList<CDecodedImage>(cdimageStack);
                LinkedList<CDecodedImage> remove = new LinkedList<CDecodedImage>();
                LinkedList<CDecodedImage> add = new LinkedList<CDecodedImage>();
                for (CDecodedImage cdimage : cdimageStack) {
                    if (cdimage.getImageType() == 9999) {
                        remove.add(cdimage);
                        CStudy study = cdimage.getThumbnailLinkedStudy();
                        if (study != null) {
                            for (CTemplateImage cti : study.getCTemplateImages()) {
                                if (cti.getCStudyImages() != null) {
                                    for (CStudyImage csi : cti.getCStudyImages()) {
                                        if (!cdimageStack.contains(csi.getCDecodedImage())) {
                                            add.add(csi.getCDecodedImage());
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
                cdimageStack.removeAll(remove);
                cdimageStack.addAll(add);
                final IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                is.exportImages(cdimageStack, true);

            }
        };
    }

}
