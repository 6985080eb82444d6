/*
 * Manages a grid of ImageControl slots that show single images, image stacks or template and study
 * cells. It keeps three views of what is open in step: the controls, the flat m_Images list and
 * m_BrowserImageSets. Every layout change copies the layout into m_ViewLayout. setImageLayout()
 * then rebuilds all controls inside GridBagLayout row or column panels, refills them from the
 * template or from m_BrowserImageSets, and setWeights() sizes them. Adding, dragging, detaching
 * and removing images edit those lists, write study changes through the imaging proxy and notify
 * IImageFrameListener subscribers. MoveListener drives drag-to-arrange and double-click popout
 * windows, and many methods are empty hooks left to subclasses.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.ResizableJFrame;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.types.ImageLayout;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import sellemex.melmetra.StudyImage;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Abstract, yet it declares no abstract methods. Hooks such as initControllers, setModes,
 * setDefaultMode, setSelectedCtrl and updateAnnotationObjectBrowser do nothing here. The
 * double-click popout path in MoveListener creates an anonymous subclass that only overrides
 * maximizeFullScreenImageCtrl.
 */
public abstract class MultiImageFrame
{
    /**
     * Shared by every drag of this class: MoveListener puts it on the drag source while a
     * left-button slot drag is active.
     */
    protected static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

    /**
     * Holds every slot of the current layout in creation order: cell by cell within each row for
     * row layouts, and within each column for column layouts. setImageLayout() cleans up, clears
     * and rebuilds this list, so a control reference held across a layout change points at a
     * discarded control.
     */
    public LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();

    /**
     * Flat list of all images open in the frame, with every layer of a stack listed separately.
     * isImageOpen, isInFrame and the weight calculation read it, and listeners receive this same
     * list object on every image-list change.
     */
    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();

    /**
     * The order of entries decides slot assignment when setImagesToControls refills a rebuilt
     * layout. Lists built from template cells hold CStudyImage objects rather than CDecodedImage,
     * and the refill unwraps them.
     */
    public final LinkedList<Object> m_BrowserImageSets = new LinkedList<Object>(); // CDecodedImage entries or ArrayList image stacks

    /**
     * Highest 1-based row and column index seen by createImageControl. Each layout rebuild resets
     * both to 1 before creating controls.
     */
    protected int m_MaxRow;
    protected int m_MaxCol;
    /**
     * These flags are copied onto each control as createImageControl creates it, so changing them
     * only affects controls built by the next layout rebuild.
     */
    protected boolean m_SetBorders;
    protected boolean m_ShowTitlePanel;
    protected boolean m_PaintSelection;
    protected boolean m_ShowAnnotations;
    protected boolean m_ShowMeasurements = true;
    protected boolean m_ShowSecondOpinionAnnotations = true;
    protected boolean m_PaintImageDate;

    /**
     * Server access used for saving images, study rows and thumbnails. When it is null,
     * saveModified does no writing, and delete, move, inactivate and assign-photo return at once.
     */
    protected IImagingProxy m_ImagingProxy;
    protected IBaseProxy m_BaseProxy;
    protected Frame m_ParentFrame;
    /**
     * May be null, as in popout frames. Every action that persists changes or refreshes the
     * overview checks it first, but create_GUI's close button and updateMagnifierParameters use it
     * unchecked.
     */
    public IImgOverviewListener m_ImgOverviewListener;
    /**
     * Subscribers are called in registration order; there is no way to remove one.
     */
    private LinkedList<IImageFrameListener> m_listeners = new LinkedList<IImageFrameListener>();

    /**
     * This frame's own copy of the active layout. addCell and removeCell change it in place, which
     * is why setImageLayout(ImageLayout, boolean) copies the incoming cell array instead of
     * keeping the caller's object.
     */
    protected ImageLayout m_ViewLayout;

    /**
     * m_LastSelectedCtrl follows toggleSelection and is reset whenever controls are emptied or
     * rebuilt. m_MaximizedCtrl is non-null while one control fills the frame: addImageToFrame
     * refuses new images then, and every rebuild clears it.
     */
    protected ImageControl m_LastSelectedCtrl;
    protected ImageControl m_MaximizedCtrl;
    /**
     * A non-null m_CStudy means study mode. New controls hide their close button, added images go
     * into study slots through database inserts, delete, move and inactivate are refused, and
     * drags ask to move, swap or detach.
     */
    protected CTemplate m_CTemplate;
    protected CStudy m_CStudy;
    protected CUser m_CUser;
    protected CPatient m_CPatient;

    /**
     * A single constraints object is reused for every row or column panel added to m_ImagePanel;
     * only gridx and gridy change between panels.
     */
    protected final GridBagConstraints m_GBConstraints = new GridBagConstraints();
    /**
     * Nesting built by create_GUI: m_MainPanel (BorderLayout) holds m_StudySurroundPanel, which
     * holds m_StudyTitlePanel at the top and m_ImagePanel in the center. The title panel is
     * visible only in study mode.
     */
    protected final JPanel m_StudySurroundPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    protected final JPanel m_StudyTitlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    protected final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    /**
     * Starts with a BoxLayout from ImagePanel's constructor, but every setImageLayout() call
     * replaces it with a fresh GridBagLayout. Code that casts its layout to GridBagLayout relies
     * on at least one rebuild having happened, which the constructor ensures.
     */
    public final JPanel m_ImagePanel = new ImagePanel();
    protected final JLabel m_StudyTitleLabel = new JLabel();

    /**
     * Drag state shared by MoveListener and setImageCtrlOnReleased: the control where the left
     * button went down, and the control the pointer was last dragged over.
     */
    private ImageControl m_ImageCtrlOnPressed = null;
    private ImageControl m_ImageCtrlOnTarget = null;

    protected AbstractButton m_CalibrationButton;

    /**
     * Starts as the parent frame; setDialogParent can point it at another frame, such as one used
     * for full-screen display.
     */
    private Frame m_DialogParentFrame;
    
    /**
     * Counts down from -1, so getROI_ID hands out -1, -2, -3 and so on, and these ids never reach
     * zero or positive values.
     */
    private int m_ROIcounter = -1;
    /**
     * Constructs an instance with image overview supervision.
     * 
     * @param parentFrame application parent frame (the frame contains this ImageFrame instance)
     * @param imagingProxy the application imaging proxy instance to access server data
     */
    public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy)
    {
      // Without a base proxy, overview listener or application, detachImage never frees image data
      // (it logs and returns false when m_App is null). The slots get no borders or title panels
      // but do paint selection.
      this(parentFrame, imagingProxy, null, null, null, false, false, true);
    }

    /**
     * Constructs an instance with image overview supervision.
     * 
     * @param parentFrame application parent frame (the frame contains this ImageFrame instance)
     * @param imagingProxy the application imaging proxy instance to access server data
     * @param imgOverviewListener listener necessary for image overview supervision; may be null
     * @param app Application-level service class
     */
    public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener imgOverviewListener, IRxApplication app)
    {
      // Same defaults as the short form: no slot borders, no slot title panels, selection painted.
      this(parentFrame, imagingProxy, baseProxy, imgOverviewListener, app, false, false, true);
    }

    /**
     * Constructs an instance.
     * 
     * @param parentFrame application parent frame (the frame contains this ImageFrame instance)
     * @param imagingProxy the application imaging proxy instance to access server data
     * @param imgOverviewListener listener necessary for image overview supervision; may be null
     * @param app application-level service class
     * @param setBorders true, if image slots must have borders
     * @param showTitlePanel true, if image slots must have title panels
     * @param paintSelection true, if selected slots must be painted as selected
     */
    public MultiImageFrame( Frame parentFrame, 
                            IImagingProxy imagingProxy, 
                            IBaseProxy baseProxy, 
                            IImgOverviewListener imgOverviewListener,
                            IRxApplication app,
                            boolean setBorders,
                            boolean showTitlePanel,
                            boolean paintSelection)
    {
        // m_DialogParentFrame starts equal to the parent frame; only setDialogParent changes it
        // later.
        m_ParentFrame = parentFrame;
        m_DialogParentFrame = m_ParentFrame;
        m_ImagingProxy = imagingProxy;
        m_BaseProxy = baseProxy;
        m_ImgOverviewListener = imgOverviewListener;
        m_SetBorders = setBorders;
        m_ShowTitlePanel = showTitlePanel;
        m_PaintSelection = paintSelection;
        m_PaintImageDate = false;
        m_App = app;

        // The order matters. All fields, including m_App, are set before initControllers runs, and
        // create_GUI builds the default row layout, whose controls read m_SetBorders,
        // m_ShowTitlePanel and m_PaintSelection. Java runs a subclass's overrides of these calls
        // before that subclass's own field initializers.
        initControllers();
        create_GUI();
    }
    
    protected void initControllers(){}
    
    /**
     * Returns true if any control other than control shows an image with the same ID, or if
     * m_Images lists one. Matching is by image ID, so a read-only clone counts as the same image.
     * cdimage must not be null.
     */
    public boolean isImageOpen( CDecodedImage cdimage,
            ImageControl control )
    {
        boolean open = false;
        if( m_ImageControls != null )
        {
            for( ImageControl ic : m_ImageControls )
            {
                // The caller's own control is skipped so that its own display doesn't count as
                // another open copy.
                if( ic == control )
                    continue;
                if( ic == null || ic.getImageView( ) == null
                        || ic.getImageView( ).getViewImage( ) == null
                        || ic.getImageView( ).getViewImage( ).getImageID( ) != cdimage.getImageID( ) )
                    continue;
                open = true;
                break;
            }
        }
        // Falls back to m_Images, which also lists stack layers that aren't on top in any control.
        if( !open )
        {
            for( CDecodedImage image : m_Images )
            {
                if( image.getImageID( ) == cdimage.getImageID( ) )
                {
                    open = true;
                    break;
                }
            }
        }
        return open;
        
    }
    
    /**
     * When false, as popout frames set it, detachImage returns false without checking anything.
     */
    public boolean m_DetachImages = true;
    
    /**
     * Frees cdimage's full-size data through resetImageAsThumbnail only if every check passes:
     * detaching is enabled, viewer mode is off, no other control or m_Images entry holds the image
     * ID, m_App exists, and the module service picked by the listener's class name doesn't report
     * it open. Returns true only when that reset reports success.
     */
    public boolean detachImage( CDecodedImage cdimage,
            ImageControl control )
    {
        if( !m_DetachImages )
            return false;
        boolean detached = false;
        
        // viewer mode never frees the full size image data
        if( RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER ) )
        {
            return false;
        }
        
        // The in-frame check comes first, so no service lookup happens while this frame still
        // holds a copy.
        if( !isImageOpen( cdimage,
                control ) )
        {
            if( m_App != null )
            {
                boolean open = false;
                if( m_ImgOverviewListener != null )
                {
                    // The service to ask is chosen from the overview listener's class-name suffix.
                    // A missing listener, or one whose name matches neither suffix, leaves open
                    // false, so the image data is freed.
                    if( m_ImgOverviewListener.getClass( ).getName( ).endsWith( "XRayModule" ) )
                    {
                        IDRImagingServices idrs =
                                (IDRImagingServices)m_App.getServiceProvider( IDRImagingServices.class );
                        if( idrs != null && idrs.isImageOpen( cdimage ) )
                            open = true;
                    }
                    if( m_ImgOverviewListener.getClass( ).getName( ).endsWith( "DRImagingModule" ) )
                    {
                        IImagingServices iis =
                                (IImagingServices)m_App.getServiceProvider( IImagingServices.class );
                        if( iis != null && iis.isImageOpen( cdimage ) )
                            open = true;
                    }
                }
                if( !open )
                {
                    RxLogWriter.LOG.debug( "MultiImageFrame:detachImage:no other copies open, can free full size image data:"
                                           + cdimage.getImageID( ) );
                    detached = cdimage.resetImageAsThumbnail( );
                }
                else
                {
                    RxLogWriter.LOG.debug( "MultiImageFrame:detachImage:other copies open in another module, can not free full size image data" );
                }
            }
            else
            {
                RxLogWriter.LOG.debug( "MultiImageFrame:detachImage:error checking other copies in other modules:app == null" );
            }
        }
        else
        {
            RxLogWriter.LOG.debug( "MultiImageFrame:detachImage:other copies open, can not free full size image data" );
        }
        return detached;
    }

    /**
     * Duplicates are not filtered: adding the same listener twice makes it receive every event
     * twice.
     */
    public void addImageFrameListener(IImageFrameListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Hands over the live m_Images list itself, so a listener that keeps it sees all later changes
     * too.
     */
    protected void notifyListenersForImgChange() {
        for(IImageFrameListener l : m_listeners) {
            l.imageListChanged(m_Images);
        }
    }

    /**
     * Called for entering and leaving study mode alike; listeners read m_CStudy, which is null
     * when the frame has left study mode.
     */
    protected void notifyListenersForStudyChange() {
        for(IImageFrameListener l : m_listeners) {
            l.studyChanged(m_CStudy);
        }
    }
    
    public JComponent getMainPanel()
    {
        return m_MainPanel;
    }

    /**
     * Returns the live list, not a copy; callers that change it bypass listener notification.
     */
    public LinkedList<CDecodedImage> getImageList()
    {
        return m_Images;
    }

    public IImagingProxy getImagingProxy()
    {
        return m_ImagingProxy;
    }

    public void setUser(CUser cuser)
    {
        m_CUser = cuser;
    }

    /**
     * A null patient empties every control without saving anything. In every case the user's
     * preferred layout is reloaded, and that reload depends on m_CUser, so setUser should be
     * called before setPatient.
     */
    public void setPatient(CPatient cpatient)
    {
        m_CPatient = cpatient;
        if (cpatient == null) {
            for (ImageControl ic : m_ImageControls)
                ic.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
        }
        // refresh the layout preferred by the current user
        m_UserDefinedLayout = getUserDefinedLayout();
    }

    /**
     * After every rebuild, setImageLayout() sets this to m_ViewLayout, the private copy. So the
     * identical-layout shortcut fires only when a caller passes back getCurrentLayout(), never
     * when it passes the same static default twice.
     */
    ImageLayout m_LastSetted = null;

    /**
     * Switches to a new layout. It saves edits, empties the controls, optionally leaves template
     * or study mode, copies the layout into m_ViewLayout and rebuilds. Images listed in
     * m_BrowserImageSets are placed again by the rebuild unless template mode is still active.
     */
    public void setImageLayout(ImageLayout layout, boolean resetTemplate)
    {
        // Compares by reference only: an equal but distinct ImageLayout always triggers a full
        // rebuild.
        if (layout == m_LastSetted) {
            RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout : identical layout already set");
            if (resetTemplate && (m_CTemplate != null || m_CStudy != null))
            {
                m_CTemplate = null;
                m_CStudy = null;
                notifyListenersForStudyChange();
            }
            return;
        }
        m_LastSetted = layout;
        RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout : " + layout.getLayoutAsString() + " resetTemplate: " + resetTemplate);

        // Edits are written back before the controls are emptied, because emptying drops the views
        // that hold them.
        saveModified();
        m_LastSelectedCtrl = null;
        // A failure while emptying one control is logged, and the rebuild still proceeds.
        try {
            for (ImageControl ic : m_ImageControls)
                ic.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
        } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
        // When resetTemplate is false, an active template stays set, and the rebuild below fills
        // the new controls from it instead of from the image lists.
        if (resetTemplate)
        {
            m_CTemplate = null;
            m_CStudy = null;
            notifyListenersForStudyChange();
        }

        int[] inLayout = layout.getLayout();
        int type = layout.getLayoutType();

        int[] newLayout = new int[inLayout.length]; // clone the array since removeCell will modify original ImageLayout!
        for (int n = 0; n < inLayout.length; n++)
            newLayout[n] = inLayout[n];

        // The copy has its own array: with layout {2,1}, m_ViewLayout gets an independent {2,1},
        // and later removeCell calls leave the caller's layout, such as the shared static
        // defaults, untouched.
        m_ViewLayout = new ImageLayout(newLayout, type);
        setImageLayout();
        setDefaultMode();
    }

    /**
     * Study mode is keyed only on m_CStudy; a template without a study doesn't count.
     */
    public boolean isInStudyMode()
    {
        return m_CStudy != null;
    }

    /**
     * Appends each control's topmost view image to the caller's list and returns that same list.
     * Lower stack layers and empty controls are not included.
     */
    public LinkedList<CDecodedImage> getViewedImages(LinkedList<CDecodedImage> images) {
        if (m_ImageControls != null)
        {
            for (ImageControl ic : m_ImageControls)
            {
                if (ic != null)
                {
                    if (ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
                        images.add(ic.getImageView().getViewImage());
                    }
                }
            }
        }
        return images;
    }

    /**
     * getSelectedImageControl falls back to the first control, so the first slot's image counts as
     * selected when nothing is selected.
     */
    public boolean isSelectedImage(int imageID)
    {
        if (getSelectedImageControl() != null
                && getSelectedImageControl().getImageView() != null
                && getSelectedImageControl().getImageView().getViewImage() != null
                && getSelectedImageControl().getImageView().getViewImage().getImageID() == imageID)
            return true;
        return false;
    }

    /**
     * Checks only the topmost view of each control, so a layer below the top of a stack reports
     * false.
     */
    public boolean isViewedImage(int imageID)
    {
        if (m_ImageControls != null)
        {
            for (ImageControl ic : m_ImageControls)
            {
                if (ic != null)
                {
                    if (ic.getImageView() != null && ic.getImageView().getViewImage() != null && ic.getImageView().getViewImage().getImageID() == imageID) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void refreshButtonMode(ImageControl controlToUpdate) {}

    /**
     * Hook for derivating classes; does nothing here.
     */
    protected void onModeChangeStarted() {}

    /**
     * Nested stack lists are emptied before the outer list is cleared, so any other reference to
     * those same ArrayList objects also sees them empty. Listeners then receive the now empty
     * m_Images.
     */
    protected void clearLists()
    {
        m_Images.clear();
        for (Object o : m_BrowserImageSets)
            if (o instanceof ArrayList)
                ((ArrayList)o).clear();
        m_BrowserImageSets.clear();
        m_LastSelectedCtrl = null;
        notifyListenersForImgChange();
    }

    /**
     * Sets an image layout defined by a template.
     * 
     * @param ctemplate template defining image layout
     */
    public void setTemplateLayout(CTemplate ctemplate)
    {
        // Empties every control, derives m_ViewLayout from the template and rebuilds. With a
        // template, the rebuild fills the controls from the template's cells; with null, the image
        // lists are cleared first so nothing carried over is placed again.
        for (ImageControl ic : m_ImageControls)
            ic.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);

        m_ViewLayout = ImageLayout.fromTemplate(ctemplate);
        m_CTemplate = ctemplate;
        if (m_CTemplate == null)
            clearLists();
        
        setImageLayout();

        // If the template description equals one of the values of DidapiParams.m_SmartPanModes,
        // zoom-to-fit is queued with invokeLater. It then runs after the current event finishes,
        // when the rebuilt controls already exist.
        if (ctemplate != null)
            for (String progname : DidapiParams.m_SmartPanModes.values())
            {
                if (ctemplate.getDescription().equals(progname))
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            RxLogWriter.LOG.debug("setTemplateLayout:Setting Uniform Zoom");
                            setZoomToFit();
                        }
                    });
                    break;
                }
            }
    }

    /**
     * Fits every control's image to its slot, then repaints the whole main panel once instead of
     * each control on its own.
     */
    public void setZoomToFit()
    {
        for (ImageControl ctrl : m_ImageControls)
            ctrl.zoomToFit();
        m_MainPanel.repaint();
    }

    /**
     * Sets a study to be edited or added.
     * 
     * @param cstudy study to be edited or added
     */
    public void setStudyLayout(CStudy cstudy)
    {
        // m_CStudy is set before the rebuild so the controls created during it already see study
        // mode and hide their close buttons.
        m_CStudy = cstudy;

        setTemplateLayout(cstudy.getCTemplate());

        Study study = cstudy.getStudy();
        String date = RxTimeTools.formatDate(study.getStudyDate());
        // Example title: the study label text, ": ", the template description, two spaces and the
        // formatted study date, then the comment if there is one, then the read-only label in
        // parentheses if the study is locked, plus a trailing space.
        String title = ResBase.T_STUDY + ": " + cstudy.getCTemplate().getDescription() + "  " + date;
        if (cstudy.getStudy().getStudyComment() != null)
            title += " " + cstudy.getStudy().getStudyComment();
        if (cstudy.isLocked())
            title += "  (" + RxText.L_READ_ONLY + ")";
        title += " ";

        // The rebuild done by setTemplateLayout cleared the border, the title text and the title
        // panel's visibility, so all three are set again here afterwards.
        setStudyBorder(m_StudyBorderColor, m_StudyBorderFill);
        m_StudyTitleLabel.setText(title);
        m_StudyTitlePanel.setVisible(true);

        notifyListenersForStudyChange();
    }

    /**
     * Default study border and fill colors passed to setStudyBorder. They are static, so changing
     * them affects every frame.
     */
    protected static Color m_StudyBorderColor = new Color(67, 68, 70);
    protected static Color m_StudyBorderFill = new Color(48, 49, 52);

    /**
     * The surround panel gets one pixel of side padding around a rounded border of radius 8 in the
     * given colors. The title panel gets a one-pixel bottom rule in the border color over 2 by 6
     * pixel padding.
     */
    protected void setStudyBorder(Color border, Color fill) {
        Border empty = BorderFactory.createEmptyBorder(0, 1, 0, 1);
        Border rounded = RoundedBorder.createRoundedBorder( 8, 1.0f, border, fill, fill );
        m_StudySurroundPanel.setBorder(BorderFactory.createCompoundBorder( empty, rounded));
        
        Border b1 = BorderFactory.createMatteBorder(0, 0, 1, 0, border);
        Border b2 = BorderFactory.createEmptyBorder(2, 6, 2, 6);
        m_StudyTitlePanel.setBorder(BorderFactory.createCompoundBorder(b1, b2));
    }

    /**
     * Returns current study.
     * 
     * @return current study
     */
    public CStudy getStudy()
    {
        return m_CStudy;
    }

    /**
     * Shared single-cell layouts: type 1 builds rows and type 2 builds columns (see
     * setImageLayout()). Because they are public, static and mutable, they are never stored
     * directly; setImageLayout(ImageLayout, boolean) copies their cell arrays.
     */
    public static ImageLayout m_DefaultRowLayout    = new ImageLayout(new int[] { 1 }, 1);
    public static ImageLayout m_DefaultColumnLayout = new ImageLayout(new int[] { 1 }, 2);

    /**
     * Layout, which user prefers to have always opened for default.
     */
    protected ImageLayout m_UserDefinedLayout;

    /**
     * Reads global setting 803 for the current user and deserializes its string into a layout.
     * Returns null when there is no user, no stored string, or when deserialization yields null.
     */
    public ImageLayout getUserDefinedLayout()
    {
        // retrieve the layout preferred by user from settings
        GlobalSetting layoutSettings = null;
        if(m_CUser != null)
            layoutSettings = RxSettings.getGlobalSetting(
                    803,
                    m_CUser.getPersonID());

        if (layoutSettings != null && layoutSettings.getStringValue() != null) {
            String s = layoutSettings.getStringValue();
            ImageLayout prefferdLayout = ImageLayout.deserializeFromString(s);

            if(prefferdLayout != null) {
                RxLogWriter.LOG.debug("restoreUserDefaultLayout: Got default Layout from settings: " +
                        prefferdLayout.getLayoutAsString());
                return prefferdLayout;
            }
        }
        return null;
    }

    /**
     * Sets the default layout according to the given layout type.
     * 
     * @param layoutType layout type
     */
    public void setDefaultLayout(int layoutType)
    {
        // A stored user preference overrides the requested type, and every type other than 2 gives
        // the row default. Example: asking for 2 while the user prefers a type-1 layout produces
        // the single-cell row layout.
        if( m_UserDefinedLayout != null )
            layoutType = m_UserDefinedLayout.getLayoutType( );
        if( layoutType == 2 )
            setImageLayout( m_DefaultColumnLayout,
                    true );
        else
            setImageLayout( m_DefaultRowLayout,
                    true );
    }

    /**
     * Saves edits, leaves template and study mode, clears the image lists and rebuilds the default
     * layout. A ConcurrentModificationException from the rebuild is only logged, leaving whatever
     * controls had been built by then.
     */
    public void resetLayout(int newLayoutType)
    {
        saveModified();
        m_CTemplate = null;
        m_CStudy = null;
        notifyListenersForStudyChange();
        clearLists();
        try
        {
            setDefaultLayout(newLayoutType);
        }
        catch(ConcurrentModificationException cme)
        {
            RxLogWriter.LOG.debug("MultiImageFrame:resetLayout:ConcurrentModificationException");
        }
    }

    /**
     * Closes everything and returns to the default layout of the current layout type. Saving is
     * skipped when no control shows an image and no study is active. Every exception is logged,
     * and the rest of the sequence after it is skipped.
     */
    public void closeAll()
    {
        try {
            if( m_ImageControls == null )
                return;
            boolean hasImages = false;
            for ( ImageControl ic : m_ImageControls )
            {
                if(ic.getImageView() != null && ic.getImageView().getViewImage() != null)
                {
                    hasImages = true;
                    break;
                }
            }
            // The lists are cleared only after saving, because saveModified reads the images
            // through the controls that still show them.
            if (hasImages || m_CStudy != null)
                saveModified();
            clearLists();
            for ( ImageControl ic : m_ImageControls )
                ic.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
            m_CTemplate = null;
            m_CStudy = null;
            notifyListenersForStudyChange();
            repaintFrame();
            updateAnnotationObjectBrowser( null );
            // setDefaultLayout never hits the identical-layout shortcut here, since m_LastSetted
            // is the private copy, so the grid is always rebuilt.
            if( m_ViewLayout != null )
                setDefaultLayout(m_ViewLayout.getLayoutType());
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }

    /**
     * Returns the live layout object. Passing it back to setImageLayout(ImageLayout, boolean)
     * takes the identical-layout shortcut, and changing it changes the next rebuild.
     */
    public ImageLayout getCurrentLayout()
    {
        return m_ViewLayout;
    }

    /**
     * Places image in specified position in the display frame.
     * 
     * @param cdimage image to add
     * @param position image position in the frame
     */
    public void setImageToFrame(CDecodedImage cdimage, int position)
    {
        // A position inside the control list replaces that slot's whole content directly and turns
        // its zoom-to-fit off, without recording the image in m_Images or m_BrowserImageSets. Any
        // other position, such as -1, goes through addImageToFrame, which does record it; a null
        // image is then ignored.
        if (position > -1 && position < m_ImageControls.size())
        {
            ImageControl ctrl = m_ImageControls.get(position);
            ctrl.setImage(cdimage, true, false, m_ShowSecondOpinionAnnotations);
            ctrl.getImageView().setZoomToFit(false);
            setWeights();
            setDefaultMode();
            notifyListenersForImgChange();
            repaintFrame();
        }
        else
        {
            if (cdimage != null)
                addImageToFrame(cdimage);
        }
    }

    public LinkedList<ImageControl> getImageControls()
    {
        return m_ImageControls;
    }

    /**
     * LinkedList.get throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
     */
    public ImageControl getImageContol(int index) {
    	return m_ImageControls.get(index);
    }
    
	/**
	 * Returns the first selected control, otherwise the first control. With an empty control list,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public ImageControl getSelectedImageControl() {
		for (ImageControl ic : m_ImageControls) {
			if (ic.isSelected()) {
				return ic;
			}
		}
		return m_ImageControls.get(0);
	}

    /**
     * Adds image to the image frame.
     * 
     * @param cdimage image to add
     */
    public void addImageToFrame(CDecodedImage cdimage)
    {
        // Wraps the image in a one-element stack so both overloads share one path; a stack of size
        // 1 is later shown with setImage, not as a stack.
        ArrayList<CDecodedImage> im = new ArrayList<CDecodedImage>();
        im.add(cdimage);
        addImageToFrame(im);
    }

    private void setDefaultPanMode(ImageControl ctrl) {
    }
    
    /**
     * Adds image stack to the image frame.
     * 
     * @param cdimageStack image stack to add.
     */
    public void addImageToFrame(ArrayList<CDecodedImage> cdimageStack)
    {
        // Adds a stack to the first suitable free slot, or, outside study mode, grows the layout
        // by one cell when none is free. The stack is copied first, so the list stored in
        // m_BrowserImageSets belongs to this frame: clearLists and removeImageCtrl can empty it,
        // and read-only replacements below don't leak into the caller's list.
        cdimageStack = (ArrayList<CDecodedImage>)cdimageStack.clone();
        // The middle layer decides slot placement: size 5 gives index 2, size 4 gives index 2,
        // size 1 gives index 0. The stack must not be empty.
        CDecodedImage cdimageMiddle = cdimageStack.get(cdimageStack.size() / 2); // WARN: middle element might be NULL!

        // Nothing is added while a control is maximized; the user is told and no list changes.
        if (m_MaximizedCtrl != null) {
            JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // In study mode, the whole stack is refused if any of its layers already sits in the
        // study's template.
        if (m_CStudy != null) {
            boolean inStudy = false;
            for (CDecodedImage cdimage : cdimageStack)
            {
                if (cdimage != null && m_CStudy.getCTemplate().isImageInStudy(cdimage.getImageID()))
                    inStudy = true;
            }

            if (inStudy) {
                JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // If any layer is already open in this frame or locked, every layer is replaced by a clone
        // flagged read-only. Only the copies shown here carry the flag; the originals are not
        // changed.
        boolean readOnlyMode = false;
        for (CDecodedImage cdimage : cdimageStack) {
            if (isInFrame(cdimage.getImageID()))
                readOnlyMode = true;
            if (cdimage.isLocked())
                readOnlyMode = true;
        }

        if (readOnlyMode)
        {
            for (int i = 0; i < cdimageStack.size(); i++)
            {
                CDecodedImage cdimage = cdimageStack.get(i).cloneImage();
                cdimage.getCImage().setReadOnly(true);
                cdimageStack.set(i, cdimage);
            }
        }

        ImageControl ctrl = null;
        // imageType stays 0 outside study mode, which makes both slot searches accept any control.
        // In study mode, only slots of the middle layer's type qualify.
        int imageType = 0;
        if (m_CStudy != null) {
            imageType = cdimageMiddle.getImageType();
        }

        // When the image type matches the layout type (1 with 1, or 2 with 2), a free slot in the
        // row or column with the fewest cells is preferred. Otherwise the first free slot in
        // control order is taken.
        if (cdimageMiddle.getImageType() == 1 && m_ViewLayout.getLayoutType() == 1 ||
            cdimageMiddle.getImageType() == 2 && m_ViewLayout.getLayoutType() == 2)
        {
            ctrl = findWidestFreeImageControl(imageType);
        }
        else
        {
            ctrl = findFirstFreeImageControl(imageType);
        }

        boolean added = false;
        // With a free slot, the layers go into m_Images and the stack into m_BrowserImageSets.
        // Outside study mode, a multi-layer stack becomes a stacked control. In study mode, a
        // study row is inserted per layer and the control then reloads its template cell so it
        // shows them.
        if (ctrl != null) {
            m_Images.addAll(cdimageStack);
            m_BrowserImageSets.add(cdimageStack);
            if (m_CStudy == null) {
                if (cdimageStack.size() > 1)
                    ctrl.setImageStack(cdimageStack, m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                else
                    ctrl.setImage(cdimageStack.get(0), m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
            }
            else {
                addImagesToStudy(cdimageStack, ctrl);
                ctrl.setCTemplateImage(ctrl.getImageView().getCTemplateImage(), m_ShowAnnotations);
            }

            setWeights();
            added = true;
        }
        else
        {
            // Without a free slot in study mode, the template's fixed cells can't grow, so the
            // user is warned and nothing is recorded.
            if (m_CStudy == null)
            {
                m_Images.addAll(cdimageStack);
                m_BrowserImageSets.add(cdimageStack);
                // Outside study mode the layout grows by one cell, shaped by the user's preferred
                // layout. The rebuild then places every listed set again, this stack included,
                // through setImagesToControls.
                m_ViewLayout.addCell(m_UserDefinedLayout);
                setImageLayout();
                added = true;

                // ctrl is looked up afterwards by the first non-null layer's ID.
                if (cdimageStack != null && !cdimageStack.isEmpty())
                {
                    for( CDecodedImage cdimage : cdimageStack )
                    {
                        if( cdimage == null )
                            continue;
                        ctrl = findControlByImageId( cdimage.getImageID( ) );
                        if( ctrl != null )
                            break;
                    }
                }
            }
            else
            {
                JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
            }
        }

        // The setModes hook runs even when nothing was added; listeners are told only when
        // something was.
        setModes();
        if (added)
            notifyListenersForImgChange();
    }

    /**
     * Both setModes overloads are empty hooks here; setTemplateImagesToControls calls the
     * one-argument form for every template cell it fills.
     */
    public void setModes(ImageControl ctrl) {}
    public void setModes() {}

    /**
     * Closes any open adjustment dialogs, then writes every layer of every control back through
     * updateImage and updateThumbnail. In study mode it then reconciles each patient image's study
     * links with the current template and regenerates the study's group thumbnail. Any exception
     * is logged at debug level and swallowed, so callers get no sign of failure.
     */
    public void saveModified()
    {
        try
        {
            if( m_ImageControls != null )
            {
                try
                {
                    for( ImageControl ic : m_ImageControls )
                    {
                        if( ic == null )
                            continue;
                        ic.closeAdjustmentDlg( );
                    }
                }
                catch( Exception e )
                {
                    RxLogWriter.LOG.debug( e );
                }
            }

            boolean isClosing = true; // FIXME ??? clarify if images have to be saved without closing in the case user moved images or
                                      // studies etc

            if (m_ImagingProxy != null)
            {
                // Cursors are reset before the wait cursor goes on, and the wait cursor is removed
                // only after both the image loop and the study reconciliation are done.
                resetCursor();
                m_MainPanel.setCursor(UITools.WAIT_CURSOR);
                if( m_ImageControls != null )
                {
                    for( ImageControl ctrl : m_ImageControls )
                    {
                        if( ctrl == null )
                            continue;
                        ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack( );
                        if( imageViewStack != null )
                        {
                            for( ImageView view : imageViewStack )
                            {
                                if( view != null )
                                {
                                    CDecodedImage cdimage = view.getViewImage( );
                                    if( cdimage != null )
                                    {
                                        // || short-circuits, so a thumbnail is updated only after
                                        // its image update succeeds. Either call failing stops the
                                        // remaining layers of this control, and the loop continues
                                        // with the next control.
                                        if( !ImagePersistenceTools.updateImage( m_ImagingProxy, cdimage, false, m_CUser, m_MainPanel )
                                                || !ImagePersistenceTools.updateThumbnail( cdimage, m_ImagingProxy, true, m_MainPanel ) )
                                            break;
                                    }
                                }
                            }
                        }
                    }

                    // group image entry might have changed its composition of study images
                    if( m_CStudy != null )
                    {
                        // Study reconciliation iterates the patient's image table, so m_CPatient
                        // must be set whenever a study is active. Entries that aren't
                        // CDecodedImage are skipped.
                        Hashtable<Integer, ?> images = m_CPatient.getCDImageHashtableCopy( );
                        CDecodedImage cdi = null;
                        for( Object o : images.values( ) )
                        {
                            if( o instanceof CDecodedImage == false )
                                continue;
                            CDecodedImage c = (CDecodedImage)o;
                            // Type 9999 entries are not reconciled. The one whose thumbnail-linked
                            // study is m_CStudy is kept for thumbnail regeneration after the loop.
                            if( c.getImageType( ) == 9999 )
                            {
                                if( c.getThumbnailLinkedStudy( ).getStudyID( ) == m_CStudy.getStudyID( ) )
                                    cdi = c;
                                continue;
                            }
                            // An image with study links drops each link to this study whose image
                            // no template cell of m_CStudy still holds, for example after it was
                            // dragged out. Links to other studies are kept. Removals are collected
                            // and applied after the loop, because removing during a for-each over
                            // the same list would throw ConcurrentModificationException.
                            if( c.getCStudyImages( ) != null && !c.getCStudyImages( ).isEmpty( ) )
                            {
                                // c.StudyImages are CStudyImages (from m_CStudy)
                                LinkedList<CStudyImage> remove = new LinkedList<CStudyImage>( );
                                for( CStudyImage csi : c.getCStudyImages( ) )
                                {
                                    if( csi.getStudyImage( ).getStudyID( ) == m_CStudy.getStudyID( ) )
                                    {
                                        boolean isStillInStudy = false;
                                        for( CTemplateImage cti : m_CStudy.getCTemplateImages( ) )
                                        {
                                            if( cti.getCStudyImages( ) != null )
                                            {
                                                for( CStudyImage csi2 : cti.getCStudyImages( ) )
                                                {
                                                    if( csi2.getCDecodedImage( ) != null
                                                            && csi2.getCDecodedImage( ).getImageID( ) == c.getImageID( ) )
                                                        isStillInStudy = true;
                                                }
                                            }
                                        }
                                        if( !isStillInStudy )
                                        {
                                            remove.add( csi );
                                        }
                                    }
                                }
                                c.getCStudyImages( ).removeAll( remove );
                            }
                            else
                            {
                                // c.isInStudy ar parent CStudyImage (from m_CStudy)
                                for( CTemplateImage cti : m_CStudy.getCTemplateImages( ) )
                                {
                                    // An image without links is linked again to any study image of
                                    // m_CStudy's cells that shows it; if several match, the last
                                    // one found wins.
                                    if( cti.getCStudyImages( ) != null )
                                    {
                                        for( CStudyImage csi : cti.getCStudyImages( ) )
                                        {
                                            if( csi.getCDecodedImage( ) != null
                                                    && csi.getCDecodedImage( ).getImageID( ) == c.getImageID( ) )
                                                c.setIsInStudy( csi );
                                        }
                                    }
                                }
                            }
                        }
                        // The group thumbnail is rebuilt from the study's selection mask and the
                        // current image table. Because m_ImgOverviewListener supplies the image
                        // context here, it must be non-null in study mode.
                        if( cdi != null )
                        {
                            cdi.getImageInfo( ).setToothMask( ImageTools.getStudySelectionMask( m_CStudy,
                                    m_ImgOverviewListener.getImageContext( ) ) );
                            ImageTools.generateImageThumbnail( m_ImagingProxy,
                                    cdi,
                                    m_CStudy,
                                    (Hashtable<Integer, CDecodedImage>)images );
                        }
                    }
                }
                m_MainPanel.setCursor(null);
            }
        }
        catch(Exception e)
        {
            RxLogWriter.LOG.debug(e);
        }
    }

    /**
     * Method handling inactivate button press.
     * 
     * @param ctrl ImageControl in context of which inactivation was requested
     */
    public void inactivateImage(ImageControl ctrl)
    {
        // Refused without an overview listener or proxy, and always in study mode. For a control
        // showing more than one layer, the user picks either the whole stack or only the current
        // layer. After success, the controls showing the inactivated image are removed and the
        // patient and overview image lists refresh.
        if (m_ImgOverviewListener == null || m_ImagingProxy == null)
            return;

        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, RxText.L_INACTIVATE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack();
        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean inactivateStack = false;
        boolean inactivated = false;
        // The question appears only for stacks of two or more views. Answering No or closing the
        // dialog inactivates only the top layer.
        if( imageViewStack != null && imageViewStack.size( ) > 1 )
        {
            int r = JOptionPane.showConfirmDialog( m_MainPanel,
                    ResImg.Q_INACTIVATE_WHOLE_STACK,
                    RxText.L_INACTIVATE,
                    JOptionPane.YES_NO_OPTION );
            if( r == JOptionPane.YES_OPTION )
                inactivateStack = true;
        }

        if (inactivateStack)
        {
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
            for ( ImageView imageView : imageViewStack )
            {
                CDecodedImage cdi = imageView.getViewImage();
                if( cdi != null )
                    cdimageStack.add( cdi );
            }
            inactivated =
                    ImagePersistenceTools.inactivateImages( m_ImagingProxy,
                            m_App.getPermissionService( ),
                            cdimageStack,
                            m_CUser,
                            ctrl,
                            true );
        }
        else
            // inactivate only the current layer
            inactivated =
                    ImagePersistenceTools.inactivateImage( m_ImagingProxy,
                            m_App.getPermissionService( ),
                            cdimage,
                            m_CUser,
                            ctrl,
                            true );

        // Only the top image is passed on, but removeImageCtrl drops its whole associated stack
        // from the frame, so a partly inactivated stack leaves the frame entirely.
        if (inactivated)
        {
            removeImageCtrls(cdimage);

            try
            {
                // Refresh failures, including a missing patient module service, end up in the
                // catch and are only logged; the controls have already been removed at that point.
                IPatientModule pmodule =
                        (IPatientModule)m_App.getServiceProvider( IPatientModule.class );
                pmodule.refreshImageList( );
                m_ImgOverviewListener.refreshImageList( false );
            }
            catch(Exception e)
            {
                RxLogWriter.LOG.catching(e);
            }
        }
    }

    public void deleteImage(ImageControl ctrl)
    {
        // Same gatekeeping as inactivateImage: no listener or proxy means nothing happens, and
        // study mode is refused with a warning.
        if (m_ImgOverviewListener == null || m_ImagingProxy == null)
            return;

        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, RxText.L_DELETE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean deleted = false;
        // Permission checks and confirmation happen inside ImagePersistenceTools. Only when it
        // reports true are the controls showing this image ID removed.
        deleted = ImagePersistenceTools.deleteImage(m_ImagingProxy, m_App.getPermissionService(), cdimage, m_CUser, ctrl, true);

        if (deleted) {
            removeImageCtrls(cdimage);
        }
    }

    /**
     * Assigns the image shown in the given control as the patient's face photo.
     * 
     * @param ctrl
     */
    public void assignPhoto(ImageControl ctrl)
    {
    	// ctrl must currently show an image; its topmost view image is the one assigned, with ctrl
    	// used as the dialog parent.
    	assignPhoto(ctrl.getImageView().getViewImage(), ctrl);
    }

    public void assignPhoto(CDecodedImage cdimage, Component component)
    {
    	// Only type-4 images qualify. Every type-4 image in the listener's context that has
    	// subtype 10 is reset to subtype 0 first, and then cdimage gets subtype 10. When all
    	// updates succeed, exactly one image in the context ends with subtype 10. Each server
    	// update has its own try, so a failure is logged and the rest continues.
    	if (m_ImgOverviewListener == null || m_ImagingProxy == null)
            return;

        if (cdimage.getImageType() != 4)
        {
            JOptionPane.showMessageDialog(component, ResBase.T_ONLY_PHOTOS_CAN_BE_ASSIGNED, ResImg.L_ASSIGN_PHOTO, JOptionPane.WARNING_MESSAGE);
            return;
        }

        ImgContext ct = m_ImgOverviewListener.getImageContext();
        ArrayList<CDecodedImage> images = ct.getImages();

        // Clearing runs even on cdimage itself if it already had subtype 10; the final update sets
        // it back.
        for (CDecodedImage image : images) {
            if (image.getImageType() == 4 && image.getImageInfo().getImageSubType() == 10)
            {
                ImageInfo ni = new ImageInfo(image.getImageInfo());
                ni.setUpdatedBy(m_CUser.getPersonID());
                ni.setImageSubType(0);
                try {
                    m_ImagingProxy.updateImageInfo(image.getImageInfo(), ni, m_App.getCurrentUser().getUserToken());
                    RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:removing previous face photo assignment:" + image.getImageInfo().getImageID());
                }
                catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        }

        // The new info is built from a copy of the current one with updater and subtype changed,
        // and both are passed so the server gets old and new values. m_CUser and the application's
        // current user must be set.
        ImageInfo ni = new ImageInfo(cdimage.getImageInfo());
        ni.setUpdatedBy(m_CUser.getPersonID());
        ni.setImageSubType(10);
        try {
            m_ImagingProxy.updateImageInfo(cdimage.getImageInfo(), ni, m_App.getCurrentUser().getUserToken());
        }catch(Exception ex) {
            RxLogWriter.LOG.error(ex);
        }
        RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:new face photo assignment:" + cdimage.getImageInfo().getImageID());

        // Afterwards the files and patient module services, when present, reload the patient so
        // they show the new assignment.
        IFiles m_FilesService = (IFiles)m_ImgOverviewListener.getApp().getServiceProvider(IFiles.class);
        if (m_FilesService != null) {
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:refresh to files module");
            m_FilesService.setPatient(m_CPatient);
        }
        IPatientModule patientModule = (IPatientModule)m_ImgOverviewListener.
                getApp().getServiceProvider(IPatientModule.class);
        if (patientModule != null)
        {
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:refresh to patient module");
            patientModule.updatePatient(m_CPatient);
        }
        else
            RxLogWriter.LOG.debug("MultiImageFrame:assignPhoto:patient module service is null");
    }

    public void moveImage(ImageControl ctrl)
    {
        // The overview listener performs the actual move; this frame only asks which layers to
        // move and removes the controls afterwards.
        if (m_ImgOverviewListener == null || m_ImagingProxy == null)
            return;

        if (m_CStudy != null) {
            JOptionPane.showMessageDialog(ctrl, ResBase.T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
            return;
        }

        CDecodedImage cdimage = ctrl.getImageView().getViewImage();
        boolean moved = false;

        boolean moveStack = false;
        // For stacked controls an option dialog offers the whole stack or the current layer, with
        // the current layer as default. Only choosing the first option moves the whole stack;
        // closing the dialog moves the current layer.
        if (ctrl.isStackedControl())
        {
            Object[] options = { ResBase.T_WHOLE_STACK, ResBase.T_CURRENT_LAYER };
            int n = JOptionPane.showOptionDialog(m_MainPanel, ResBase.T_WHICH_IMAGES_TO_MOVE, ResImg.L_MOVE_IMAGE, JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
            if (n == JOptionPane.YES_OPTION)
                moveStack = true;
        }

        if (moveStack)
        {
            ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
            ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
            try
            {
                for ( ImageView imageView : imageViews )
                    if (imageView != null && imageView.getViewImage() != null)
                        cdimageStack.add(imageView.getViewImage());

                // Any exception while collecting or moving the stack is swallowed, leaving moved
                // false, so the controls stay.
                moved = m_ImgOverviewListener.moveImage(ctrl, cdimageStack);
            }
            catch(Exception e) {}
            cdimageStack.clear();
            cdimageStack = null;
        }
        else
            moved = m_ImgOverviewListener.moveImage(ctrl, cdimage);

        // Removal goes by the top image's ID; removeImageCtrl then drops the whole associated
        // stack even when only one layer was moved.
        if (moved) {
            removeImageCtrls(cdimage);
        }
    }

    public CUser getUser()
    {
        return m_CUser;
    }

    public void repaintFrame()
    {
        m_MainPanel.repaint();
    }

    public void resetCursor()
    {
        // Clears the cursor on the listener's image area, the main panel, the image panel and then
        // every control. A failing control is logged, and the controls after it in the list keep
        // their cursor.
        if (m_ImgOverviewListener != null)
            m_ImgOverviewListener.setImageAreaCursor(null);
		m_MainPanel.setCursor(null);
        m_ImagePanel.setCursor(null);

		if( m_ImageControls == null )
            return;

		try
		{
    		for( ImageControl ctrl : m_ImageControls ) 
    				ctrl.resetCursor( );
		}
		catch(Exception ex)
		{
		    RxLogWriter.LOG.error( ex );
		}
    }

    public void setCursor(Cursor cursor)
    {
        // Only forwards to the overview listener; without one this call does nothing, and the
        // panels' own cursors are left as they are.
        if (m_ImgOverviewListener != null)
            m_ImgOverviewListener.setImageAreaCursor(cursor);
    }

    private boolean isInFrame(int imageID)
    {
        // Matches by ID against every image in the frame, stack layers included; null entries are
        // skipped.
        for (CDecodedImage cdimage : m_Images) {
            if (cdimage != null && cdimage.getImageID() == imageID)
                return true;
        }
        return false;
    }

    private void addImageToStudy(CDecodedImage cdimage, ImageControl ctrl)
    {
        if (cdimage != null && ctrl != null)
        {
            ArrayList<CDecodedImage> tmpList = new ArrayList<CDecodedImage>(1);
            tmpList.add(cdimage);

            addImagesToStudy(tmpList, ctrl);

            tmpList.clear();
            tmpList = null;
        }
    }

    /**
     * For each layer, inserts a StudyImage row linking the study, the control's template cell and
     * the image, then attaches the returned row, wrapped in a CStudyImage, to that cell. Nothing
     * is recorded unless the control's view has a template image. A failure part-way is logged and
     * shown as a database error, and rows already inserted stay. m_CUser must be set.
     */
    private void addImagesToStudy(ArrayList<CDecodedImage> cdimages, ImageControl ctrl)
    {
        try {
            Study study = m_CStudy.getStudy();
            ImageView view = ctrl.getImageView();
            if (view != null) {
                CTemplateImage ctemplateImage = view.getCTemplateImage();
                if (ctemplateImage != null) {
                    for (CDecodedImage cdimage : cdimages)
                    {
                        StudyImage studyImage = new StudyImage();
                        studyImage.setStudyID(study.getStudyID());
                        studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
                        studyImage.setImageID(cdimage.getImageID());
                        studyImage.setUpdatedBy(m_CUser.getPersonID());
                        // The object returned by the server replaces the local one, so the
                        // in-memory CStudyImage carries whatever the server filled in.
                        studyImage = m_ImagingProxy.insertStudyImage(studyImage);

                        CStudyImage cstudyImage = new CStudyImage(studyImage);
                        cstudyImage.setCDecodedImage(cdimage);
                        ctemplateImage.addCStudyImage(cstudyImage);
                    }
                                        
                    // The overview is refreshed and image-load listeners are notified once for the
                    // whole stack, not once per layer.
                    if (m_ImgOverviewListener != null) {
                        boolean resetFrame = false;
                        m_ImgOverviewListener.setOverviewImages(false);
                        m_ImgOverviewListener.notifyImageLoadListeners();
                    }
                }
            }
        }
        catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Marks the image's StudyImage row with status 3 and cleared update date and time through
     * updateStudyImage(old, new). It then drops the CStudyImage from the template cell and clears
     * the view's image. Nothing happens when the view has no template image or the image isn't in
     * that cell.
     */
    private void detachFromStudy(CDecodedImage cdimage, ImageView view)
    {
        try {
            CTemplateImage ctemplateImage = view.getCTemplateImage();
            if (ctemplateImage != null) {
                // Lookup by image ID within the view's own template cell only; other cells of the
                // study are not searched.
                CStudyImage cstudyImage = ctemplateImage.getCStudyImage(cdimage.getImageID());
                if (cstudyImage != null)
                {
                    StudyImage oldStudyImage = cstudyImage.getStudyImage();
                    StudyImage newStudyImage = new StudyImage(oldStudyImage);
                    newStudyImage.setStatus(3);
                    newStudyImage.setUpdatedBy(m_CUser.getPersonID());
                    newStudyImage.setUpdatedDate(0);
                    newStudyImage.setUpdatedTime(0);
                    m_ImagingProxy.updateStudyImage(oldStudyImage, newStudyImage);

                    //remove from memory
                    ctemplateImage.removeCStudyImage(cstudyImage);
                    // The view's image is cleared only after the server update succeeded; if that
                    // update throws, the catch below leaves the in-memory state unchanged.
                    view.setViewImage(null);
    
                    if (m_ImgOverviewListener != null) {
                        boolean resetFrame = false;
                        m_ImgOverviewListener.setOverviewImages(false);
                        m_ImgOverviewListener.notifyImageLoadListeners();
                    }
                }
            }
        }
        catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Moves the topmost study image of view1's cell into view2's cell. Its row is first marked
     * status 3, then a status-1 row with the target template image ID is inserted, and the
     * CStudyImage moves between the cells. With swap and an occupied target, the target's topmost
     * image goes the other way the same way. Each half has its own try, so if the second half
     * fails the first move stands.
     */
    private void arrangeImages(ImageView view1, ImageView view2, boolean swap)
    {
        CTemplateImage ctemplateImage1 = view1.getCTemplateImage();
        CTemplateImage ctemplateImage2 = view2.getCTemplateImage();
        // Both views must have template images, and view1's cell must have a topmost study image;
        // view2's may be null.
        CStudyImage cstudyImage1 = ctemplateImage1.getTopmostStudyImage();
        CStudyImage cstudyImage2 = ctemplateImage2.getTopmostStudyImage();

        int templateImageID_1 = ctemplateImage1.getTemplateImageID();
        int templateImageID_2 = ctemplateImage2.getTemplateImageID();
        StudyImage studyImage1 = cstudyImage1.getStudyImage();

        // The copy is taken before the fields are edited, so updateStudyImage gets both the
        // previous and the changed values.
        StudyImage oldStudyImage = new StudyImage(studyImage1);
        studyImage1.setStatus(3);
        studyImage1.setUpdatedBy(m_CUser.getPersonID());
        studyImage1.setUpdatedDate(0);
        studyImage1.setUpdatedTime(0);
        try {
            studyImage1 = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage1);

            // The status-3 row returned by the server becomes the basis of the new status-1 row,
            // so every field except status, template image ID and update stamp carries over.
            studyImage1.setStatus(1);
            studyImage1.setTemplateImageID(templateImageID_2);
            studyImage1.setUpdatedDate(0);
            studyImage1.setUpdatedTime(0);
            studyImage1 = m_ImagingProxy.insertStudyImage(studyImage1);

            cstudyImage1.setStudyImage(studyImage1);

            // In-memory cells change only after both server calls succeeded; if they throw, the
            // cells stay as they were.
            ctemplateImage1.removeCStudyImage(cstudyImage1);
            ctemplateImage2.addCStudyImage(cstudyImage1);
        }
        catch (Throwable ex) {
            RxLogWriter.LOG.error(ex);
            JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
        }

        // The target's topmost image was read before the first move, so the image just moved in is
        // not the one sent back.
        if (cstudyImage2 != null && swap) {
            StudyImage studyImage2 = cstudyImage2.getStudyImage();
            oldStudyImage = new StudyImage(studyImage2);
            studyImage2.setStatus(3);
            studyImage2.setUpdatedBy(m_CUser.getPersonID());
            studyImage2.setUpdatedDate(0);
            studyImage2.setUpdatedTime(0);
            try {
                studyImage2 = m_ImagingProxy.updateStudyImage(oldStudyImage, studyImage2);

                studyImage2.setStatus(1);
                studyImage2.setTemplateImageID(templateImageID_1);
                studyImage2.setUpdatedDate(0);
                studyImage2.setUpdatedTime(0);
                studyImage2 = m_ImagingProxy.insertStudyImage(studyImage2);

                cstudyImage2.setStudyImage(studyImage2);
                ctemplateImage2.removeCStudyImage(cstudyImage2);

                ctemplateImage1.addCStudyImage(cstudyImage2);

            }
            catch (Throwable ex)
            {
                RxLogWriter.LOG.error(ex);
                JOptionPane.showMessageDialog(m_MainPanel, RxText.T_ERR_DB + "\n" + ex.getMessage(), "Romexis", JOptionPane.ERROR_MESSAGE);
            }
        }

        // The overview is refreshed even if a database call failed; image-load listeners are not
        // notified here.
        if (m_ImgOverviewListener != null) {
            boolean resetFrame = false;
            m_ImgOverviewListener.setOverviewImages(false);
        }
    }

    /**
     * Sets ctrl's weights inside its row or column panel, and with setToParent also that panel's
     * weights inside m_ImagePanel. GridBagLayout.getConstraints returns a copy, so setConstraints
     * must be called for the change to take effect. Any failure, such as a cast exception for an
     * unexpected parent, is silently ignored.
     */
    private void setCtrlWeight(ImageControl ctrl, double wx, double wy, boolean setToParent)
    {
        try
        {
            JPanel panel = (JPanel)ctrl.getParent();
            if (setToParent)
            {
                GridBagLayout gbl = (GridBagLayout)m_ImagePanel.getLayout();
                GridBagConstraints gbc = gbl.getConstraints(panel);
                gbc.weightx = wx;
                gbc.weighty = wy;
                gbl.setConstraints(panel, gbc);
            }
            GridBagLayout gblSub = (GridBagLayout)panel.getLayout();
            GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
            gbcCtrl.weightx = wx;
            gbcCtrl.weighty = wy;
            gblSub.setConstraints(ctrl, gbcCtrl);
        }
        catch (Throwable e) {}
    }

    /**
     * Empty hook; called after layout changes, single-slot placement and image removal.
     */
    public void setDefaultMode() {}
    
    /**
     * Static, so it lists popouts opened from every frame. Its size decides where the next popout
     * is placed, and each popout removes itself when hidden.
     */
    public static LinkedList<Window> m_ImagePopupFrames = new LinkedList<Window>();
    
    /**
     * Returns null here, so subclasses must supply the listener before attaching one to controls.
     */
    public MoveListener getMoveListener()
    {
        return null;
    }
    
    /**
     * Mouse handling for the slot grid. A press selects the control and records the drag source, a
     * drag tracks the target and sets move cursors, a release hands the pair to
     * setImageCtrlOnReleased or shows a popup, and a double-click opens a popout window.
     */
    public class MoveListener extends MouseAdapter 
    {
        static final boolean DEBUG = false;
        /**
         * Turns event coordinates into control coordinates by subtracting the control's bounds,
         * shifted by its row or column panel's position and by m_ImagePanel's parent's position.
         * While image adjustment is ongoing no popup is shown, but true is still returned, so the
         * trigger counts as handled.
         */
        private boolean showPopupIfRequested( ImageControl ctrl, MouseEvent e )
        {
            if (e.isPopupTrigger()) {
                Rectangle bounds = m_ImagePanel.getParent().getBounds();
                Rectangle rect = ctrl.getBounds();
                Container parent = ctrl.getParent();
                rect.x += parent.getX();
                rect.y += parent.getY();
                rect.x += bounds.x;
                rect.y += bounds.y;
                if (!ctrl.isImageAdjustmentOngoing())
                    ctrl.showPopup(e.getX() - rect.x, e.getY() - rect.y);
                return true;
            }

            return false;
        }
        
        /**
         * Only a visible control whose view has an image becomes the selection and the drag
         * source. A press with any other button clears both drag references, which cancels any
         * drag.
         */
        public void mousePressed(MouseEvent e) {

            ImageControl ctrl = findControl(e);

            // The move cursor is set for any control with a view, even an empty one, as long as
            // slot dragging is allowed for it.
            if(ctrl != null && ctrl.getImageView() != null && ctrl.isImageControlSlotDraggingAllowed())
                ctrl.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
            
            if( ctrl != null && ctrl.isVisible() && ctrl.getImageView() != null
                    && ctrl.getImageView( ).getViewImage( ) != null )
            {
                setSelectedCtrl( ctrl );
    
                if( SwingUtilities.isLeftMouseButton( e ) )
                {
                    m_ImageCtrlOnPressed = ctrl;
                    m_ImageCtrlOnTarget = null;
                    if(ctrl.isImageControlSlotDraggingAllowed())
                        m_ImageCtrlOnPressed.setCursor( MOVE_CURSOR );
                }
                else
                {
                    m_ImageCtrlOnTarget = null;
                    m_ImageCtrlOnPressed = null;
                }
            }
        }

        /**
         * Acts only when a drag source exists and that control allows slot dragging. A left
         * release clears cursors and lets setImageCtrlOnReleased apply the drop; a release of
         * another button shows the popup for the control under the pointer.
         */
        public void mouseReleased(MouseEvent e) {
            // FIXME save changes (modified image) in studies
            if( m_ImageCtrlOnPressed != null && ( m_ImageCtrlOnPressed == null || ( m_ImageCtrlOnPressed.isImageControlSlotDraggingAllowed() ) ) )
            {
                if(m_ImageCtrlOnPressed != null && SwingUtilities.isLeftMouseButton(e)) {
                    // A locked study ignores the drop and returns early; the drag references stay
                    // as they are until the next press.
                    if (m_CStudy != null && m_CStudy.isLocked())
                        return;

                    m_ImagePanel.setCursor(null);
                    if( m_ImageCtrlOnTarget != null && m_ImageCtrlOnTarget.getImageView() != null)
                        m_ImageCtrlOnTarget.setCursor(null);
                    if( m_ImageCtrlOnPressed.getImageView() != null)
                        m_ImageCtrlOnPressed.setCursor(null);
                    ImageControl ctrl = findControl(e);
                    if(m_ImageCtrlOnPressed != null) {
                        if(m_ImageCtrlOnPressed.getImageView() != null)
                            m_ImageCtrlOnPressed.setCursor(null);
                        // A true result means images moved, so the drop target's view is
                        // unselected.
                        boolean changed = setImageCtrlOnReleased(ctrl);
                        if(changed && ctrl != null && ctrl.getImageView() != null )
                            ctrl.getImageView().setSelected(false);
                    }
                } else {
                    ImageControl ctrl = findControl(e);
                    if (ctrl != null) {
                        showPopupIfRequested(ctrl, e);
                    }
                }
                return;
            }
            
        }

        /**
         * A double-click outside viewer mode opens the clicked control's image, as a read-only
         * clone, in its own resizable popout window. The popout holds a second frame instance that
         * has no overview listener and never frees image data. Hiding the popout releases it and
         * reselects the original control.
         */
        public void mouseClicked( MouseEvent e )
        {
            if( e.getClickCount( ) > 1 )
            {
                ImageControl ctrl = findControl( e );
                // double clicks are ignored in viewer mode
                if( RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER ) )
                    return;

                // Viewer mode is checked again, so the early return above and this check give the
                // same result.
                if( ctrl != null )
                {
                    boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );
                    if( isViewer )
                        return;

                    RxLogWriter.LOG.debug( "MoveListener::mouseDragged dragging - findControlAt :"
                                           + ctrl.getCol( )
                                           + ","
                                           + ctrl.getRow( ) );

                    // An empty control opens nothing; the window is created only after this check.
                    ImageView imageView = ctrl.getImageView( );
                    if( imageView == null || imageView.getViewImage( ) == null )
                        return;

                    final ResizableJFrame popup_frame = new ResizableJFrame( );
                    // No overview listener, no slot borders, slot title panels on and selection
                    // painting off. A maximize request from the popout's control toggles the
                    // popout window's full-screen state instead of maximizing a slot, and always
                    // reports false.
                    final MultiImageFrame mparent =
                            new MultiImageFrame( popup_frame, m_App.getImagingProxy( ), m_App.getBaseProxy( ), null, m_App, false, true, false )
                            {
                                @Override
                                public boolean maximizeFullScreenImageCtrl( ImageControl imageControl )
                                {
                                    popup_frame.toggleMaximizeFullScreen( m_App.isSetFullScreenMode( ) );
                                    return false;
                                }
                            };
                    mparent.setUser( m_CUser );
                    // Set before the image is added, so closing the image in the popout never
                    // frees image data.
                    mparent.m_DetachImages = false;
                    // Hiding the window is what triggers cleanup. It removes the window from the
                    // static list, cleans up and empties the popout's controls, disposes the
                    // window, and then forces reselection of the original control in this frame.
                    popup_frame.addComponentListener( new ComponentAdapter( )
                    {
                        @Override
                        public void componentHidden( ComponentEvent e )
                        {
                            RxLogWriter.LOG.debug( "MultiImageFrame:MoveListener:closing popup window and releasing resources" );
                            m_ImagePopupFrames.remove( popup_frame );
                            mparent.cleanupImageControls( );
                            mparent.closeAll( );
                            popup_frame.dispose( );
                            setSelectedCtrl( ctrl,
                                    true );
                        }
                    } );

                    final CDecodedImage mcdimage = imageView.getViewImage( );
                    // The clone is flagged read-only, so the popout shows the image without
                    // letting it be edited there.
                    CDecodedImage mcopyImage = mcdimage.cloneImage( );
                    mcopyImage.getCImage( ).setReadOnly( true );
                    
                    // The popout's frame was built with the single-cell row default, so the clone
                    // lands in its first and only slot.
                    mparent.addImageToFrame( mcopyImage );
                    mparent.getImageControls( ).getFirst( ).setPanMode( true );
                    mparent.getImageControls( ).getFirst( ).zoomToFit( );
                    
                    // The popout's slot gets no popup menu and a title panel in popout style, and
                    // it starts in pan mode fitted to the window.
                    mparent.getImageControls( ).getFirst( ).setPopupMenu( null );
                    mparent.getImageControls( ).getFirst( ).m_TitlePanel.popoutMode( );
                    
                    // This frame's setSelectedCtrl is handed the popout's control; here that hook
                    // does nothing, so the effect depends on the subclass.
                    setSelectedCtrl( mparent.m_ImageControls.getFirst( ) );
                    
                    // Gives the window the components whose cursor it controls while resizing: the
                    // popout's main panel, its control and that control's title panel.
                    popup_frame.setCursorComponents( new Component[] {
                            mparent.getMainPanel( ),
                            mparent.m_ImageControls.getFirst( ),
                            mparent.m_ImageControls.getFirst( ).m_TitlePanel
                            }
                    );
                    // A 2-pixel strut in a separate color sits above the popout's main panel as a
                    // top edge.
                    JPanel mbuffer = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
                    mbuffer.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
                    JPanel mmbuffer = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
                    mmbuffer.add( Box.createVerticalStrut( 2 ) );
                    mmbuffer.setBackground( LAFConstants.GREY5 );
                    mbuffer.add( mmbuffer );
                    mbuffer.add( mparent.getMainPanel( ) );

                    popup_frame.add( mbuffer );
                    
                    // The window is 70% of the main panel's height and half of 70% of its width. A
                    // 1000 by 800 main panel gives a 350 by 560 window.
                    int minith = ( int )( m_MainPanel.getHeight()*0.7 );
                    int minitw = ( int )( m_MainPanel.getWidth()*0.7 )/2;
                    popup_frame.setSize( minitw, minith );
                    
                    Point mp = m_MainPanel.getLocationOnScreen();
                    
                    // Offsets center the 70% area, then move 20 pixels left. With 1000 by 800 that
                    // is 120 down and (1000 - 700) / 2 - 20 = 130 across.
                    int minith_off = ( m_MainPanel.getHeight() - ( int )( m_MainPanel.getHeight()*0.7 ) ) / 2;
                    int minitw_off = ( m_MainPanel.getWidth() - ( int )( m_MainPanel.getWidth()*0.7 ) ) / 2 - 20;
                    
                    m_ImagePopupFrames.add( popup_frame );
                    // The second open popout is shifted by half the 70% width plus 20, so it sits
                    // beside the first: 130 + 350 + 20 = 500. Any other count cascades by 20
                    // pixels per earlier popout, so the third sits at 130 + 40 = 170.
                    if( m_ImagePopupFrames.size() == 2 )
                    {
                        minitw_off += ( int )( m_MainPanel.getWidth()*0.7 ) / 2 + 20;
                    }
                    else
                        minitw_off += 20*( m_ImagePopupFrames.size() - 1 );
                    
                    popup_frame.setLocation( mp.x + minitw_off, mp.y + minith_off );
                    popup_frame.setVisible( true );
                    // Stays above the main window until hidden.
                    popup_frame.setAlwaysOnTop( true );

                    // Any image-list change in the popout, such as closing its only image, hides
                    // the window on the event thread, which starts the cleanup above. This
                    // listener is added after addImageToFrame, so the initial add doesn't close
                    // the window at once.
                    mparent.addImageFrameListener(new IImageFrameListener() {
                        @Override
                        public void imageListChanged(final LinkedList<CDecodedImage> imageList) {
                                    SwingUtilities.invokeLater(() -> {
                                        popup_frame.setVisible(false);
                                    });
                        }

                        @Override
                        public void studyChanged(CStudy study) {
                            
                        }
                    });
                    
                    // Clicking the popout's image reselects its control in this frame without
                    // forcing it and marks that control as selected.
                    mparent.getImageControls( ).getFirst( ).getImagePanel( ).addMouseListener( new MouseAdapter( )
                    {
                        @Override
                        public void mouseClicked( MouseEvent e )
                        {
                            setSelectedCtrl( mparent.m_ImageControls.getFirst( ),
                                    false);
                            
                            mparent.getImageControls( ).getFirst( ).setSelected( true );
                            
                        }
                    } );
                }
            }
        }

        /**
         * Only a left-button drag from a source that allows slot dragging counts. The target
         * becomes the control under the pointer, or null outside all controls. Moving back over
         * the source keeps the previous target reference but clears its cursor.
         */
        public void mouseDragged(MouseEvent e) {
            if (m_ImageCtrlOnPressed != null && SwingUtilities.isLeftMouseButton(e)) {
                if( !m_ImageCtrlOnPressed.isImageControlSlotDraggingAllowed() )
                    return;
                
                ImageControl ctrl = findControl(e);
                if(ctrl != null && ctrl.getImageView() != null)
                    ctrl.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                // The previous target loses its move cursor as soon as the pointer is over a
                // different control.
                if(m_ImageCtrlOnTarget != null && m_ImageCtrlOnTarget != ctrl && m_ImageCtrlOnTarget.getImageView() != null) {
                    m_ImageCtrlOnTarget.setCursor(null);
                }
                    
                if(m_ImageCtrlOnPressed != null && m_ImageCtrlOnPressed != ctrl)
                {
                    m_ImageCtrlOnTarget = ctrl;
                    if(m_ImageCtrlOnTarget != null && m_ImageCtrlOnTarget.getImageView() != null) {
                        m_ImageCtrlOnTarget.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                    m_ImageCtrlOnPressed.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }
            }
        }
    }

    /**
     * Applies a drop of the drag source onto ctrl. Onto another control it swaps or moves the
     * topmost images; onto no control it takes the top image out of the frame, and out of the
     * study after confirmation. Returns true when the image list changed, and then also notifies
     * listeners; normal completion clears both drag references.
     */
    public boolean setImageCtrlOnReleased(ImageControl ctrl)
    {
        boolean imgListChanged = false;
        // Dropping onto the source itself, or with no source, only clears the drag state.
        if (m_ImageCtrlOnPressed != null && m_ImageCtrlOnPressed != ctrl) {
            // Void cells never accept a drop.
            if (ctrl != null && ctrl.isVoid())
                return imgListChanged;
            // Only topmost layers may be arranged. If either side shows an inner layer, the user
            // is warned and nothing moves.
            if (m_ImageCtrlOnPressed.isShowingTopmostImage() == false || (ctrl != null && ctrl.isShowingTopmostImage() == false)) {
                // do not allow swap/move on inner layers
                JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED, ResBase.T_ARRANGE_IMAGES, JOptionPane.WARNING_MESSAGE);
                return imgListChanged;
            }

            ImageView view1 = m_ImageCtrlOnPressed.getImageView();
            if (view1 != null) {

                if (ctrl != null) {
                    CDecodedImage cdimage1 = view1.getViewImage();
                    if (cdimage1 == null)
                        return imgListChanged;
                    // An empty target has no view image, so cdimage2 stays null and the drop
                    // becomes a move.
                    int imageType1 = cdimage1.getImageType();
                    // imageType2 defaults to the source's type, so a target without a view passes
                    // the study type check.
                    int imageType2 = imageType1;

                    ImageView view2 = ctrl.getImageView();
                    CDecodedImage cdimage2 = null;
                    if (view2 != null) {
                        cdimage2 = view2.getViewImage();
                        imageType2 = view2.getImageType();
                    }

                    boolean swap = true;

                    // In study mode, both sides must have the same image type. An occupied target
                    // asks whether to move, swap or cancel: option 1 swaps, option 0 moves, option
                    // 2 cancels, and closing the dialog (-1) falls through as a move. The database
                    // rows change through arrangeImages before the controls are updated.
                    if (m_CStudy != null) {
                        if (imageType1 != imageType2) {
                            JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_INCOMPATIBLE_IMAGE_TYPES, ResBase.T_ARRANGE_IMAGES, JOptionPane.WARNING_MESSAGE);
                            m_ImageCtrlOnPressed = null;
                            return imgListChanged;
                        }
                        int ret = 0;
                        if (cdimage2 != null) {
                            String[] options = { ResBase.T_MOVE_IMAGE, ResBase.T_SWAP_IMAGES, ResBase.L_CANCEL };
                            int optionType = JOptionPane.YES_NO_OPTION;
                            Icon icon = null;
                            Object initialValue = null;
                            int option =
                                    JOptionPane.showOptionDialog(m_MainPanel, ResBase.T_ARRANGE_IMAGES_IN_STUDY, ResBase.T_ARRANGE_IMAGES, optionType,
                                            JOptionPane.QUESTION_MESSAGE, icon, options, initialValue);
                            swap = option == 1;
                            if (option > 1)
                                return imgListChanged;
                        }
                        else
                            swap = false;

                        if (ret != JOptionPane.YES_OPTION)
                            return imgListChanged;

                        arrangeImages(view1, view2, swap);
                    }

                    // A swap removes both topmost images and adds each to the other control, and
                    // selection follows the image onto the target. A move takes the source's
                    // topmost image and stacks it on top of the target's content.
                    if (swap && cdimage2 != null) {
                        ctrl.removeTopMostImage(m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                        m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations, m_ShowSecondOpinionAnnotations);

                        ctrl.addImage(cdimage1, m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                        m_ImageCtrlOnPressed.addImage(cdimage2, m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                        setSelectedCtrl(ctrl);
                    }
                    else {
                        m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                        ctrl.addImage(cdimage1, m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
                    }

                    // Both branches change which control shows which image, so listeners are
                    // always told after a drop onto another control.
                    imgListChanged = true;
                }
                else {
                    // ctrl is null -> image is dropped outside controls
                    CDecodedImage cdimage = view1.getViewImage();
                    // A drop outside every control in study mode first asks for confirmation;
                    // declining keeps everything. Confirming marks the study row detached before
                    // the frame's lists change.
                    if (m_CStudy != null) {
                        int ret =
                                JOptionPane.showConfirmDialog(m_MainPanel, ResBase.T_DETACH_IMAGE_FROM_STUDY, ResBase.T_DETACH_IMAGE, JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
                        if (ret != JOptionPane.YES_OPTION)
                            return imgListChanged;

                        detachFromStudy(cdimage, view1);
                    }

                    // If the image belongs to a stack list, only that one layer leaves the list
                    // and m_Images; otherwise it leaves m_Images alone.
                    ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(cdimage);

                    if (imageStackToBeRemoved != null) {
                        imageStackToBeRemoved.remove(cdimage);
                        m_Images.remove(cdimage);
                    }
                    else
                        m_Images.remove(cdimage);

                    m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations, m_ShowSecondOpinionAnnotations);

                    // When the source control ends up empty, outside study mode the control and
                    // its layout cell go through removeImageCtrl. In study mode the template slot
                    // stays and only the browser list entry is dropped.
                    if (m_ImageCtrlOnPressed.getImageView() == null || m_ImageCtrlOnPressed.getImageView().getViewImage() == null)
                    {
                        if (m_CStudy == null)
                            removeImageCtrl(m_ImageCtrlOnPressed, cdimage);
                        else
                        {
                            if (m_BrowserImageSets.contains(cdimage))
                                m_BrowserImageSets.remove(cdimage);
                            notifyListenersForImgChange();
                        }
                    }
                    imgListChanged = true;
                }

                // Weights are recomputed and the panel revalidated because slot contents, and so
                // their weight demands, changed.
                setWeights();
                m_ImagePanel.revalidate();
                repaintFrame();
            }
        }

        // Reached on every path that doesn't return early; the early returns leave the references
        // for the next press to overwrite.
        m_ImageCtrlOnPressed = null;
        m_ImageCtrlOnTarget = null;

        if (imgListChanged)
            notifyListenersForImgChange();
        
        return imgListChanged;
        
    }

    /**
     * Writes one image back when its status is 1, using updateImage and then updateThumbnail. The
     * modified state is captured before the update and set again afterwards if it was set, so
     * later code still sees the image as modified.
     */
    private void updateCloseForCDImage(CDecodedImage image)
    {
        if (image != null)
        {
            CImage cimage = image.getCImage();
            boolean isClosing = true; // FIXME ??? clarify if images have to be
                                      // saved without closing in the case user
                                      // moved images or studies etc
            if (cimage.getImageInfo().getStatus() == 1)
            {
                boolean modified = cimage.isDirty() || image.isModified();
                ImagePersistenceTools.updateImage(m_ImagingProxy, image, false, m_CUser, m_MainPanel);

                if (modified)
                    image.setModifiedFlag();

                ImagePersistenceTools.updateThumbnail(image, m_ImagingProxy, true, m_MainPanel);
            }
        }
    }    
    
    /**
     * Builds the default row layout first, so controls exist before the panels are assembled. Then
     * it builds the study title bar from a filler, the title label, glue and a close button, and
     * nests everything into the main panel. The title bar stays hidden until setStudyLayout shows
     * it.
     */
    private void create_GUI()
    {
        setImageLayout(m_DefaultRowLayout, true);

        m_MainPanel.setLayout(new BorderLayout());

        m_StudyTitlePanel.add(PanelFactory.createFillerX());
        m_StudyTitlePanel.add(m_StudyTitleLabel);
        m_StudyTitlePanel.add((Box.createHorizontalGlue()));
        // The icons come from the UI resources; the rollover and selected states share one image.
        JButton close = new JButton(ResUI.loadIcon("i_image_close_primary.png"));
        close.setRolloverIcon(ResUI.loadIcon("i_image_close_selected.png"));
        close.setSelectedIcon(ResUI.loadIcon("i_image_close_selected.png"));
        close.setOpaque(false);
        close.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        // Inside the lambda, this is the frame itself, since lambdas don't rebind this. The
        // listener is read when the button is clicked, so it must be non-null then.
        close.addActionListener(ae -> m_ImgOverviewListener.closeStudy(this));
        LayoutTools.setComponentSize(close,14,14);
        m_StudyTitlePanel.add(close);

        m_StudyTitlePanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        Border b1 = BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(67, 68, 70));
        Border b2 = BorderFactory.createEmptyBorder(2, 6, 2,6);
        m_StudyTitlePanel.setBorder(BorderFactory.createCompoundBorder(b1 , b2));
        m_StudyTitleLabel.setForeground(Color.WHITE);
        m_StudyTitleLabel.setFont(new Font("Roboto Medium", Font.PLAIN, 14));

        // Surround, title and image panels are non-opaque, so only the borders set by
        // setStudyBorder paint a study background.
        m_StudySurroundPanel.setOpaque(false);
        m_StudySurroundPanel.setLayout(new BorderLayout());
        m_StudySurroundPanel.add(m_StudyTitlePanel, BorderLayout.NORTH);
        m_StudySurroundPanel.add(m_ImagePanel, BorderLayout.CENTER);

        m_StudyTitlePanel.setOpaque(false);
        m_ImagePanel.setOpaque(false);

        m_MainPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        m_MainPanel.add(m_StudySurroundPanel, BorderLayout.CENTER);
        m_MainPanel.setOpaque(false);
    }

    /**
     * Returns a free ImageControl that belongs to the widest column/row of the defined layout.
     * 
     * @return if a free control was found, or null
     */
    public ImageControl findWidestFreeImageControl(int imageType)
    {
        // Walks the layout's cell counts alongside the control list, which setImageLayout()
        // created in the same order. Among free, non-void controls of a matching type (any type
        // when imageType is 0 or less), it picks one from the row or column with the fewest cells,
        // and ties go to the first found.
        ImageControl widest = null;

        // Starting at 100 means only rows or columns with fewer than 100 cells can win. With
        // layout {3,1}, a free slot in the single-cell second row beats the first row's slots,
        // since 1 is less than 3.
        int minCols = 100;

        Iterator<ImageControl> it = m_ImageControls.iterator();
        int[] layoutRows = m_ViewLayout.getLayout();

        for (int n = 0; n < layoutRows.length; n++)
        {
            for (int m = 0; m < layoutRows[n]; m++)
            {
                if (it.hasNext())
                {
                    ImageControl ctrl = it.next();
                    if (!ctrl.hasImage())
                        if (!ctrl.isVoid())
                            if (imageType <= 0 || ctrl.getImageType() == imageType)
                                if (layoutRows[n] < minCols)
                                {
                                    widest = ctrl;
                                    minCols = layoutRows[n];
                                }
                }
            }
        }

        return widest;
    }

    /**
     * Returns a free ImageControl.
     * 
     * @return if a free control was found, or null
     */
    public ImageControl findFirstFreeImageControl(int imageType)
    {
        // First control in creation order that has no image, isn't void and matches the type (any
        // type when imageType is 0 or less); null when every slot is taken.
        for (ImageControl ctrl : m_ImageControls)
        {
            if (!ctrl.hasImage())
                if (!ctrl.isVoid())
                    if (imageType <= 0 || ctrl.getImageType() == imageType)
                        return ctrl;
        }

        return null;
    }

    /**
     * Borders are drawn only when the layout has more than one row or column, and close buttons
     * only outside study mode. Rows and columns passed in are 1-based and also raise m_MaxRow and
     * m_MaxCol.
     */
    protected ImageControl createImageControl(int row, int col)
    {
        int[] layout = m_ViewLayout.getLayout();
        ImageControl ctrl = new ImageControl(m_ParentFrame, this, (layout.length == 1 ? false : m_SetBorders), m_ShowTitlePanel, row, col);
        ctrl.setPaintSelection(m_PaintSelection);
        ctrl.showCloseButton(m_CStudy == null);
        ctrl.setPaintImageDate(m_PaintImageDate);
        m_MaxRow = Math.max(m_MaxRow, row);
        m_MaxCol = Math.max(m_MaxCol, col);
        return ctrl;
    }

    /**
     * Lays the row's controls left to right, each with weight 1 and filling both directions. Row
     * index 0 with 3 cells creates controls numbered (1,1), (1,2), (1,3).
     */
    private void addControlsToRow(JPanel panel, int row, int cols)
    {
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 0;

        for (int n = 0; n < cols; n++)
        {
            ImageControl ctrl = createImageControl(row + 1, n + 1);
            m_ImageControls.add(ctrl);
            panel.add(ctrl, gbc);
            gbc.gridx++;
        }
    }

    /**
     * Same as addControlsToRow, but stacked top to bottom: column index 1 with 2 cells creates
     * controls numbered (1,2), (2,2).
     */
    private void addControlsToColumn(JPanel panel, int rows, int col)
    {
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 0;

        for (int n = 0; n < rows; n++)
        {
            ImageControl ctrl = createImageControl(n + 1, col + 1);
            m_ImageControls.add(ctrl);
            panel.add(ctrl, gbc);
            gbc.gridy++;
        }
    }

    /**
     * Refills freshly built controls from m_BrowserImageSets in list order. An entry is a single
     * image, a CDecodedImage stack or a list of CStudyImage, which is unwrapped into its decoded
     * images. Entries that find no free slot are collected and removed after the loop, because
     * removing from the list during the for-each would throw ConcurrentModificationException.
     */
    private void setImagesToControls()
    {
        // Zero lets the slot searches accept any control type.
        int imageType = 0;
        m_LastSelectedCtrl = null;
        LinkedList<CDecodedImage> imagesToBeRemoved = null;
        ImageControl ctrl;
        ArrayList imageStackO;
        ArrayList<CDecodedImage> imageStack;
        CDecodedImage cdimage = null;
        for (Object o : m_BrowserImageSets)
        {
            ctrl = null;
            imageStack = null;
            if (o != null && o instanceof CDecodedImage)
            {
                cdimage = (CDecodedImage)o;
            }
            else if (o != null && o instanceof ArrayList)
            {
                imageStackO = (ArrayList)o;
                if (imageStackO.size() > 0)
                {
                    // The middle element decides placement, as in addImageToFrame: a 3-element
                    // list uses index 1.
                    Object stacko = imageStackO.get(imageStackO.size() / 2); // middle element of the stack
                    if (stacko instanceof CDecodedImage)
                    {
                        cdimage = (CDecodedImage)stacko;
                        imageStack = imageStackO;
                    }
                    // A study-image list is turned into its decoded images. A single-item one is
                    // then treated as a plain image, so it is shown with setImage.
                    if (stacko instanceof CStudyImage)
                    {
                        cdimage = ((CStudyImage)stacko).getCDecodedImage();
                        imageStack = new ArrayList<CDecodedImage>();
                        for (Object oo : imageStackO)
                            imageStack.add(((CStudyImage)oo).getCDecodedImage());
                        if (imageStack.size() == 1)
                            o = imageStack.get(0);
                    }
                }
            }

            if (cdimage == null)
                continue;

            // Same slot preference as addImageToFrame: a matching image and layout type tries the
            // fewest-cell row or column first, then any free slot.
            if (cdimage.getImageType() == 1 && m_ViewLayout.getLayoutType() == 1
                    || cdimage.getImageType() == 2
                    && m_ViewLayout.getLayoutType() == 2)
                ctrl = findWidestFreeImageControl(imageType);
            if (ctrl == null)
                ctrl = findFirstFreeImageControl(imageType);

            if (ctrl != null)
            {
                if (o != null && o instanceof CDecodedImage)
                {
                    ctrl.setImage(cdimage, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
                }
                else if (o != null && o instanceof ArrayList)
                    ctrl.setImageStack(imageStack, m_ShowAnnotations, m_ShowSecondOpinionAnnotations);
            }
            else
            {
                RxLogWriter.LOG.debug("Out of image slots ...");
                if (imagesToBeRemoved == null)
                    imagesToBeRemoved = new LinkedList<CDecodedImage>();
                imagesToBeRemoved.add(cdimage);
            }
        }

        boolean removed = false;
        // For each unplaced image, it leaves m_Images, and its stack list is removed from
        // m_BrowserImageSets and emptied.
        if (imagesToBeRemoved != null) { // no free slot, remove image from the frame
            for (CDecodedImage image : imagesToBeRemoved) {
                m_Images.remove(image);
                removed = true;
                ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(image);
                if (imageStackToBeRemoved != null) {
                    m_BrowserImageSets.remove(imageStackToBeRemoved);
                    imageStackToBeRemoved.clear();
                }
            }
            imagesToBeRemoved.clear();
        }

        setWeights();
        if (removed)
            notifyListenersForImgChange();
    }

    /**
     * Fills controls from m_CTemplate after a rebuild. Each non-void control gets the template
     * cell at its own row and column when that cell's template image has status 1, and that cell's
     * study images join m_Images. The lists are cleared first, so only the template's content
     * remains.
     */
    protected void setTemplateImagesToControls()
    {
        if (m_CTemplate == null)
            return;

        clearLists();
        boolean added = false;
        for (ImageControl ctrl : m_ImageControls)
        {
            if (ctrl.isVoid())
                continue;

            int col = ctrl.getCol();
            int row = ctrl.getRow();


            if (m_CTemplate == null)
            {
                RxLogWriter.LOG.debug("m_CTemplate is null at col " + col + ", row " + row);
                continue;
            }

            // Works because controls are numbered 1-based by row and column in the same scheme the
            // template uses for its cells.
            CTemplateImage ctimage = (CTemplateImage)m_CTemplate.getImageByRowAndCol(row, col);
            if (ctimage != null && ctimage.getTemplateImage().getStatus() == 1)
            {
                ctrl.setCTemplateImage(ctimage, m_ShowAnnotations);
                
                setModes( ctrl );
                
                // Cells without study images are still shown as empty template slots.
                LinkedList<CStudyImage> studyImages = ctimage.getCStudyImages();
                if (studyImages != null)
                {
                    for (CStudyImage csimage : studyImages)
                    {
                        CDecodedImage cdimage = csimage.getCDecodedImage();
                        if (cdimage != null)
                            m_Images.add(cdimage);
                        
                        ArrayList imageStack = new ArrayList(studyImages);
                        m_BrowserImageSets.add(imageStack);
                        added = true;
                    }
                }
            }
        }
        setWeights();
        if (added)
            notifyListenersForImgChange();
    }

    /**
     * Rebuilds the whole grid from m_ViewLayout. It empties and discards the old controls, builds
     * one panel per layout entry, then refills from the template if one is set, else from the
     * image lists. For a type-1 layout {2,3} this makes two stacked row panels holding 2 and 3
     * controls, 5 in all, created in that order.
     */
    public void setImageLayout()
    {
        RxLogWriter.LOG.debug("MultiImageFrame::setImageLayout1");
        for (ImageControl ic : m_ImageControls)
            ic.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);

        m_LastSelectedCtrl = null;
        // Hiding the title here is why setStudyLayout shows it again after calling
        // setTemplateLayout.
        m_StudyTitlePanel.setVisible(false);
        m_StudyTitleLabel.setText(null);
        m_StudySurroundPanel.setBorder(null);
        
        // The old maximized control is about to be discarded, so the reference is dropped.
        m_MaximizedCtrl = null; // might be changed after view layout changed
        m_ImagePanel.removeAll();
        m_MaxRow = 1;
        m_MaxCol = 1;
        // Old controls are cleaned up before the list is cleared, while they can still be reached.
        cleanupImageControls();
        m_ImageControls.clear();

        int[] layout = m_ViewLayout.getLayout();
        int type = m_ViewLayout.getLayoutType();
        m_LastSetted = m_ViewLayout;
        // A new GridBagLayout every time drops the constraints of the removed panels.
        m_ImagePanel.setLayout(new GridBagLayout());
        m_GBConstraints.weighty = 1.0;
        m_GBConstraints.weightx = 1.0;
        m_GBConstraints.fill = GridBagConstraints.BOTH;

        for (int n = 0; n < layout.length; n++)
        {
            JPanel panel = new JPanel();
            panel.setOpaque(false);

            // Type 1 stacks row panels vertically (gridy n); any other type places column panels
            // side by side (gridx n).
            if (type == 1)
            {
                addControlsToRow(panel, n, layout[n]);
                m_GBConstraints.gridx = 0;
                m_GBConstraints.gridy = n;
            }
            else
            {
                addControlsToColumn(panel, layout[n], n);
                m_GBConstraints.gridx = n;
                m_GBConstraints.gridy = 0;
            }

            m_ImagePanel.add(panel, m_GBConstraints);
        }
        m_ImagePanel.revalidate();

        // A template takes precedence over m_Images, and images listed there are not placed again
        // while a template is active.
        if (m_CTemplate != null)
            setTemplateImagesToControls();
        else if (!m_Images.isEmpty())
        { // New images added!
            // A ConcurrentModificationException during the refill is retried after a 10 ms sleep,
            // for at most 10 attempts. After the tenth failure the loop gives up, and the controls
            // stay partly filled.
            int c = 0;
            while (true) {
                try {
                    setImagesToControls();
                    break;
                } 
                catch (ConcurrentModificationException cme) {
                    try { 
                        Thread.sleep(10); 
                    } 
                    catch (Exception e) {}
                    if(++c < 10){} else 
                        break; 
                } 
            }
        }
        // Runs whether or not any image was placed, so empty controls also resize their contents.
        resizeImageControls();
    }

    /**
     * Each control's weights come from its getImageWeightX and getImageWeightY against m_Images.
     * Each row panel's vertical weight, or each column panel's horizontal weight, becomes the
     * largest of its controls' values, but never less than 0.5. For a row layout, controls with Y
     * weights 0.3 and 0.8 give the row 0.8, while 0.2 and 0.3 give 0.5.
     */
    public void setWeights()
    {
        Component[] components = m_ImagePanel.getComponents();
        boolean rowLayout = m_ViewLayout.getLayoutType() == 1;

        for (int n = 0; n < components.length; n++)
        {
            // The 0.5 floor keeps a row or column from collapsing when its controls report small
            // or zero weights.
            double maxWeight = 0.5;
            ImageControl ctrl = null;
            if (components[n] instanceof JPanel)
            {
                JPanel panel = (JPanel)components[n];
                GridBagLayout gblSub = (GridBagLayout)panel.getLayout();
                Component[] cs = panel.getComponents();

                for (int i = 0; i < cs.length; i++)
                {
                    if (cs[i] instanceof ImageControl)
                    {
                        ctrl = (ImageControl)cs[i];
                        GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
                        // Constraints are copied out, changed and set back, since
                        // GridBagLayout.getConstraints returns a copy.
                        gbcCtrl.weightx = ctrl.getImageWeightX(m_Images);
                        gbcCtrl.weighty = ctrl.getImageWeightY(m_Images);
                        gblSub.setConstraints(ctrl, gbcCtrl);

                        double val;
                        if (rowLayout)
                            val = ctrl.getImageWeightY(m_Images);
                        else
                            val = ctrl.getImageWeightX(m_Images);

                        if (val > maxWeight)
                            maxWeight = val;
                    }
                }

                GridBagLayout gbl = (GridBagLayout)m_ImagePanel.getLayout();
                GridBagConstraints gbc = gbl.getConstraints(panel);

                if (rowLayout)
                    gbc.weighty = maxWeight;
                else
                    gbc.weightx = maxWeight;
                gbl.setConstraints(panel, gbc);
            }
        }

        // Controls resize their contents after the new weights are in place.
        resizeImageControls();
    }

    /**
     * Sets uniform scaling to all controls displaying images of given type.
     * 
     * @param imageType inage type
     * @return true, if images has been scaled successfully
     */
    protected boolean setUniformScaling(int imageType)
    {
        // Finds the smallest scale among views of imageType, kept separately for plain images and
        // template views. Scales of 0.01 or less are ignored, and both minimums start at 1.0, so
        // the result is never above 1.0. Plain views with scales 0.4 and 0.6 both get 0.4, while a
        // single plain image is not rescaled. Returns true when two or more plain views or any
        // template views were found.
        double minScale = 1.0;
        double minScaleT = 1.0;

        int numScaled = 0;
        int numScaledT = 0;
        
        for (ImageControl ctrl : m_ImageControls)
        {
            ImageView view = ctrl.getImageView();
            // Only views that exist and match imageType count toward the minimums.
            if (view != null && view.getImageType() == imageType)
            {
                double scale = view.getImageScale();
                if (view.getCImage() != null)
                {
                    numScaled++;
                    if (scale < minScale && scale > 0.01)
                        minScale = scale;
                }
                else if (view.getCTemplateImage() != null) // with study
                {
                    numScaledT++;
                    if (scale < minScaleT && scale > 0.01)
                        minScaleT = scale;
                }
            }
        }

        // Each matching view gets the shared scale, then a resize and a post-zoom reset so its
        // display follows the new scale.
        if (numScaled > 1 || numScaledT > 0)
        {
            for (ImageControl ctrl : m_ImageControls)
            {
                if (ctrl == null)
                    continue;
                ImageView view = ctrl.getImageView();
                if (view != null)
                {
                    if (view.getImageType() == imageType)
                    {
                        if (view.getCImage() != null)
                        {
                            if (numScaled > 1)
                            {
                                ctrl.setImageScale(minScale);
                                view.resized(true);
                                ctrl.resetAfterZoom();
                            }
                        }
                        else if (numScaledT > 1)
                        {
                            ctrl.setImageScale(minScaleT);
                            view.resized(true);
                            ctrl.resetAfterZoom();
                        }
                    }
                }
            }
        }

        return numScaled > 1 || numScaledT > 0;
    }

    /**
     * Calls resetDisplayImage on every control that has a view; controls without one are skipped.
     */
    public void resetDisplayImages()
    {
        for (ImageControl ctrl : m_ImageControls)
        {
            ImageView view = ctrl.getImageView();
            if (view != null)
                view.resetDisplayImage();
        }
    }

    /**
     * Forwards the move to every control. An exception is logged, and the controls after the
     * failing one are not told.
     */
    public void frameMoved()
    {
        try
        {
            for (ImageControl ctrl : m_ImageControls)
                ctrl.frameMoved();
        }
        catch (Exception e)
        {
            RxLogWriter.LOG.catching(e);
        }
    }

    public void unselectImageControls()
    {
        for (ImageControl c : m_ImageControls)
        {
            c.setSelected(false);
            c.repaint();
        }
    }

    /**
     * The first exception ends the loop, so controls after the failing one are not cleaned up; the
     * exception is only logged.
     */
    private void cleanupImageControls()
    {
        try
        {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.cleanUp();
            }
        }
        catch (Exception cme)
        {
            RxLogWriter.LOG.catching(cme);
        }
    }

    /**
     * Same pattern as cleanup: the first failing control stops the loop and is logged.
     */
    private void resizeImageControls()
    {
        try
        {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.resizeContents();
            }
        }
        catch (Exception cme)
        {
            RxLogWriter.LOG.catching(cme);
        }
    }

    /**
     * Searches an ImageControl that displays given image.
     * 
     * @param id id of the searched image
     * @return ImageControl that displays given image, or null
     */
    public ImageControl findControlByImageId(int id)
    {
        // Compares against each control's current view CImage. Template views without a CImage and
        // layers below the current view are not matched.
        for (ImageControl ctrl : m_ImageControls)
        {
            ImageView view = ctrl.getImageView();
            if (view != null)
            {
                CImage cimage = view.getCImage();
                if (cimage != null && cimage.getImageID() == id)
                    return ctrl;
            }
        }

        return null;
    }

    /**
     * Searches an ImageControl that displays given CTemplateImage
     * 
     * @param ctimage CTemplateImage
     * @return ImageControl that displays given image, or null
     */
    public ImageControl findControlByTemplateImage(CTemplateImage ctimage)
    {
        // Compares by reference, so only the very CTemplateImage object shown by a view matches.
        for (ImageControl ctrl : m_ImageControls)
        {
            ImageView view = ctrl.getImageView();
            if (view != null && view.getCTemplateImage() == ctimage)
                return ctrl;
        }

        return null;
    }
    
    /**
     * Row and column are 1-based, as numbered by createImageControl.
     */
    public ImageControl findControlByRowAndCol(int row, int col)
    {
        for( ImageControl ctrl : m_ImageControls )
        {
            int crow = ctrl.getRow( );
            int ccol = ctrl.getCol( );
            if( row == crow && col == ccol )
                return ctrl;
        }
        return null;
    }

    /**
     * The event's coordinates are converted from its source component into m_ImagePanel's
     * coordinate space before hit-testing.
     */
    protected ImageControl findControl(MouseEvent me)
    {
        me = SwingUtilities.convertMouseEvent(me.getComponent(), me, m_ImagePanel);
        return findControlAt(me.getX(), me.getY());
    }

    /**
     * Each control's bounds are shifted by its row or column panel's position and by the bounds of
     * m_ImagePanel's grandparent, then tested against the point. Returns the first control
     * containing it, or null. The same offsets are subtracted again in showPopupIfRequested.
     */
    protected ImageControl findControlAt(int x, int y)
    {
        Rectangle rect = new Rectangle();
        Rectangle bounds = m_ImagePanel.getParent().getParent().getBounds();
        if (bounds.x == 0) {
            bounds.x = 0;
            bounds.y = 0;
        }

        Iterator<ImageControl> it = m_ImageControls.iterator();
        ImageControl ctrl = null;
        while(it.hasNext() && ctrl == null)
        {
            ctrl = it.next();
            ctrl.getBounds(rect);
            Container parent = ctrl.getParent();
            rect.x += parent.getX();
            rect.y += parent.getY();

            rect.x += bounds.x;
            rect.y += bounds.y;

            if(rect.contains(x, y) == false)
                ctrl = null;
        }
        return ctrl;
    }

    /**
     * Void cells are ignored. m_LastSelectedCtrl follows the toggled state, so deselecting a
     * control clears it.
     */
    protected void toggleSelection(int x, int y)
    {
        ImageControl ctrl = findControlAt(x, y);
        if (ctrl != null)
            if (!ctrl.isVoid())
            {
                ctrl.toggleSelection();
                if (ctrl.isSelected())
                    m_LastSelectedCtrl = ctrl;
                else
                    m_LastSelectedCtrl = null;
                repaintFrame();
            }
    }

    /**
     * Shows every control at actual size, then repaints once.
     */
    public void zoomOneToOne()
    {
        for (ImageControl ctrl : m_ImageControls)
            ctrl.zoomActual();
        repaintFrame();
    }

    /**
     * Same as setZoomToFit, but repaints through repaintFrame.
     */
    public void zoomOneToFit()
    {
        for (ImageControl ctrl : m_ImageControls)
            ctrl.zoomToFit();
        repaintFrame();
    }

    /**
     * Activates the given ROI (region of interest); does nothing here.
     * 
     * @param ROI region of interest annotation
     */
    public void activateROI(CAnnotation ROI){} 

    /**
     * The three adjustment methods are hooks: contrast does nothing, and the panel enable and
     * disable calls only log.
     */
    public void adjustContrast( int deltaX, int deltaY, boolean isAdjusting ) {}

    public void disableAdjustmentPanel() { RxLogWriter.LOG.debug("MultiImageFrame:disableAdjustmentPanel!"); }

    public void enableAdjustmentPanel() { RxLogWriter.LOG.debug("MultiImageFrame:enableAdjustmentPanel!"); }

    /**
     * Both button getters return null here; callers must handle the missing buttons unless a
     * subclass supplies them.
     */
    public AbstractButton getPanModeButton()
    {
        return null;
    }
    
    public AbstractButton getAnnoModeButton()
    {
        return null;
    }

    /**
     * Has no initializer, so the constructor's assignment, made before initControllers, is not
     * overwritten.
     */
    protected IRxApplication m_App;
    
    public IRxApplication getIRxApplication()
    {
        return m_App;
    }
    
    /**
     * Moves the maximized view to the previous or next control with an image. Outside full screen,
     * any current maximize is undone first, because maximizeImageCtrl toggles and would otherwise
     * un-maximize instead. In full screen, ctrl switches its display to the new control instead. A
     * frame with one control returns ctrl unchanged.
     */
    public ImageControl maximizePrevNextCtrl(ImageControl ctrl, boolean prev)
    {
        if (m_ImageControls.size() == 1)
            return ctrl;
        
        boolean fullscreenmode = false;
        if( m_MaximizedCtrl != null && m_MaximizedCtrl.m_IsFullScreenMode )
            fullscreenmode = true;
        
        // Restores all controls and the computed weights before the old maximized control's own
        // state is toggled back.
        if( m_MaximizedCtrl != null && !fullscreenmode )
        {
            for (ImageControl c : m_ImageControls)
            {                
                c.setAdjustVisible(true);
                c.setVisible(true);
            }

            setWeights();            
            m_MaximizedCtrl.toggleMaximize(false);
            m_MaximizedCtrl = null;
        }
        
        // The control to maximize comes from getPrevNextImageControl, which wraps around at either
        // end.
        ImageControl tomax = getPrevNextImageControl(ctrl, prev);
        if(tomax != null)
        {
            // In full-screen mode the layout is left alone, and ctrl switches its display to
            // tomax.
            if(fullscreenmode)
            {
                ctrl.fullScreenSwitch(tomax);
            }
            else
            {
                maximizeImageCtrl(tomax);
                tomax.toggleMaximize(false);
                tomax.m_StudyToolBarPanel.setVisible(true);
            }
            return tomax;
        }
        else
            RxLogWriter.LOG.debug("tomax is null");
        return ctrl;
    }

    /**
     * Collects non-void controls with images and sorts them: by template exposure order when both
     * compared controls have template images, otherwise by layout cell order. It then finds ctrl's
     * position (0 if absent) and steps one place with wrap-around. With 3 sorted controls and ctrl
     * at index 0, prev gives index 2, and next from index 2 gives index 0.
     */
    public ImageControl getPrevNextImageControl(ImageControl ctrl, boolean prev)
    {
        if (m_ImageControls.size() == 1)
            return ctrl;

        // At least one control must have an image, and ctrl itself must show one, since its image
        // ID is read in the search loop.
        LinkedList<ImageControl> controls = new LinkedList<ImageControl>();

        for (ImageControl c : m_ImageControls)
        {
            if(c != null && !c.isVoid() && c.hasImage())
            {
                controls.add(c);
                RxLogWriter.LOG.debug("Adding control : ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
            }

        }

        Collections.sort(controls, new Comparator<ImageControl>() {

            public int compare(ImageControl ic1, ImageControl ic2)
            {
                if(ic1.hasTemplateImage(true) &&
                    ic2.hasTemplateImage(true) )
                {
                    int ord1 = ic1.getImageView().getCTemplateImage().getExposureOrder();
                    int ord2 = ic2.getImageView().getCTemplateImage().getExposureOrder();

                    return ord1-ord2;
                }
                else
                {
                    int ord1 = getLayoutOrderNumber(ic1);
                    int ord2 = getLayoutOrderNumber(ic2);
                    return ord1-ord2;
                }

            }
        });

        for (ImageControl c : controls)
        {
            int imgId = c.getImageView().getViewImage().getImageID();
            RxLogWriter.LOG.debug("after sort control "+imgId+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
        }

        // The position search is by identity through equals. If ctrl isn't among the collected
        // controls, stepping starts from index 0.
        ImageControl tomax = null;
        int currIndex = 0;
        for (int i=0;i<controls.size();i++ )
        {
            ImageControl c = controls.get(i);
            int imgId = -1;
            int ctrlId = ctrl.getImageView().getViewImage().getImageID();
            if(c.hasImage())
                imgId = c.getImageView().getViewImage().getImageID();
            RxLogWriter.LOG.debug("checking c:c: img: "+imgId+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c)+" with the maxctrl: c: img: "+ctrlId+" ["+ctrl.getRow()+","+ctrl.getCol()+"] layoutNumber: "+getLayoutOrderNumber(ctrl));
            if(c.hasImage() && c.equals(ctrl))
            {
                currIndex = i;
                break;
            }
        }

        ImageControl currentControl = controls.get(currIndex);
        RxLogWriter.LOG.debug("current maxCtrl: img: "+currentControl.getImageView().getViewImage().getImageID()+" ["+currentControl.getRow()+","+currentControl.getCol()+"] layoutNumber: "+getLayoutOrderNumber(currentControl));
        int controlToMax = currIndex;
        // Every collected control has an image, so each loop stops after a single step. With one
        // collected control, that step lands back on ctrl itself.
        if(prev)
        {
            boolean bFound = false;

            do
            {
                --controlToMax;
                if(controlToMax<0)
                {
                     controlToMax = controls.size()-1;
                }

                ImageControl c = controls.get(controlToMax);
                if(c.hasImage())
                {
                    RxLogWriter.LOG.debug("checking c img: "+c.getImageView().getViewImage().getImageID()+" index: "+controlToMax+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
                    bFound = true;
                    tomax = c;
                    RxLogWriter.LOG.debug("found tomax  img: "+tomax.getImageView().getViewImage().getImageID()+" index: "+controlToMax+" ["+tomax.getRow()+","+tomax.getCol()+"] layoutNumber: "+getLayoutOrderNumber(tomax));

                    break;
                }
                else
                {
                    RxLogWriter.LOG.debug("skipping empty c index: "+controlToMax+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
                }
            }while(!bFound);

        }
        else
        {
            boolean bFound = false;

            do
            {
                ++controlToMax;
                if(controlToMax>controls.size()-1)
                {
                     controlToMax = 0;
                }

                ImageControl c = controls.get(controlToMax);

                if(c.hasImage())
                {
                    RxLogWriter.LOG.debug("checking c img: "+c.getImageView().getViewImage().getImageID()+" index: "+controlToMax+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
                    bFound = true;
                    tomax = c;
                    RxLogWriter.LOG.debug("found tomax  img: "+tomax.getImageView().getViewImage().getImageID()+" index: "+controlToMax+" ["+tomax.getRow()+","+tomax.getCol()+"] layoutNumber: "+getLayoutOrderNumber(tomax));
                    break;
                }
                else
                {
                    RxLogWriter.LOG.debug("skipping empty c index: "+controlToMax+" ["+c.getRow()+","+c.getCol()+"] layoutNumber: "+getLayoutOrderNumber(c));
                }

            }while(!bFound);
        }
        if(tomax != null)
            return tomax;
        else
            RxLogWriter.LOG.debug("tomax is null");
        return ctrl;
    }

    /**
     * Returns the cell order number from the layout for the control's row and column, or 0 when no
     * layout is set.
     */
    protected int getLayoutOrderNumber(ImageControl ic)
    {
        if(m_ViewLayout == null)
            return 0;
        int order = m_ViewLayout.getCellOrderNumber(ic.getRow(), ic.getCol());
        return order;
    }

    /**
     * Toggles maximize. The first call hides and deselects every other control, gives ctrl and its
     * panel weight 1000 and selects it. The next call, whatever control is passed, shows all
     * controls again, hides their study toolbars and restores the computed weights. Returns false
     * only when the frame has a single control.
     */
    public boolean maximizeImageCtrl(ImageControl ctrl)
    {
        if (m_MaximizedCtrl == null)
        {
            if (m_ImageControls.size() == 1)
                return false;
            
            m_MaximizedCtrl = ctrl;

            // During hiding only the control's own sub-panel weights change; the parent panel's
            // weight is raised only in the final call below.
            boolean setToParent = false;
            for (ImageControl c : m_ImageControls)
            {
                if (c != ctrl)
                {
                    setCtrlWeight(ctrl, 0.1, 0.1, setToParent);
                    c.setAdjustVisible(false);
                    c.setVisible(false);
                    c.setSelected(false);
                }
            }
            
            // Weight 1000 on both the control and its row or column panel, against the usual 0.5
            // to 1 range, gives it nearly all the space of the grid.
            setToParent = true;
            setCtrlWeight(ctrl, 1000, 1000, setToParent);
            ctrl.setSelected(true);
            setSelectedCtrl(ctrl);
        }
        else
        {
            for (ImageControl c : m_ImageControls)
            {
                c.m_StudyToolBarPanel.setVisible(false);
                c.setAdjustVisible(true);
                c.setVisible(true);
            }
            
            setWeights();
            m_MaximizedCtrl = null;
        }
        
        // Title bars are refreshed on both paths so they show the maximize state.
        for (ImageControl c : m_ImageControls)
            c.updateImagePanelTitleBar();            
        
        return true;
    }

    /**
     * Removes every control whose stack includes a view with cdimage's ID. It works on a copy of
     * the control list, because removeImageCtrl can rebuild m_ImageControls. If several views in
     * one stack match, the last one found decides which image object is removed.
     */
    public void removeImageCtrls(CDecodedImage cdimage) {
        int imageID = cdimage.getImageID();

        ImageControl ctrlToBeRemoved = null;
        CDecodedImage imageToBeRemoved = null;
        CDecodedImage image = null;

        LinkedList<ImageControl> ctrlListCopy = new LinkedList<>(m_ImageControls);

        for (ImageControl ctrl : ctrlListCopy) {

           ctrlToBeRemoved = null;
           imageToBeRemoved = null;

           ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
           for (ImageView imageView : imageViews) {
               if( imageView == null )
                   continue;
               image = imageView.getViewImage();
               if (image != null && image.getImageID() == imageID) {
                   ctrlToBeRemoved = ctrl;
                   imageToBeRemoved = image;
               }
           }

            if (ctrlToBeRemoved != null && imageToBeRemoved != null) {
                removeImageCtrl(ctrlToBeRemoved, imageToBeRemoved);
            }
        }

        ctrlListCopy.clear();
    }

    // looks for associated image stacks for the image
    // ar may return null
    private ArrayList<CDecodedImage> getAssociatedImages(CDecodedImage cdimage)
    {
        // Returns the first stack list in m_BrowserImageSets that contains cdimage by equals(), or
        // null. Single-image entries and controls are not searched.
        for (Object o : m_BrowserImageSets) // list with lists!
        {
            if (o instanceof ArrayList) {
                ArrayList<CDecodedImage> stack = (ArrayList<CDecodedImage>)o;
                if (stack != null && stack.contains(cdimage))
                    return stack;
            }
        }

        return null;
    }

    /**
     * Both overloads are hooks; the one-argument form passes force as false.
     */
    public void setSelectedCtrl(ImageControl ctrl, boolean force)
    {
        //do nothing
    }
    
    public void setSelectedCtrl(ImageControl ctrl)
    {
        setSelectedCtrl(ctrl, false);
    }
    
    /**
     * Removes an image, with its whole associated stack, from the frame. Each layer is saved and
     * leaves m_Images, the browser entry is removed, and the control is emptied. When emptying
     * reports detaching, the stack's images in the patient table are reset to thumbnails. With
     * more than one control, the cell is removed and the grid rebuilt, then maximize, overview and
     * selection are updated.
     */
    public void removeImageCtrl(ImageControl ctrl, CDecodedImage cdimage)
    {
        ArrayList<CDecodedImage> imageStack = getAssociatedImages(cdimage);
        ArrayList<Integer> imageStackIDs = new ArrayList<>();
        // The selection state is read before anything is emptied, because the rebuild below
        // replaces every control.
        boolean was_selected = ctrl.isSelected();

        if( was_selected )
            m_LastSelectedCtrl = null;

        // Stack path: every non-null layer is written back and leaves m_Images, and the stack's
        // IDs are kept for the thumbnail reset below before the list is emptied.
        if (imageStack != null && !imageStack.isEmpty())
        {
            for (CDecodedImage image : imageStack)
            {
                if (image != null)
                {
                    updateCloseForCDImage(image);
                    m_Images.remove(image);
                }
            }

            m_BrowserImageSets.remove(imageStack);

            for (CDecodedImage cdim : imageStack)
                imageStackIDs.add(cdim.getImageID());

            imageStack.clear();
            imageStack = null; // for GC
        }
        else
        {
            // Single-image path: the browser entry is either the image itself or a list whose
            // first element is this image or a CStudyImage of it, matched by image ID.
            updateCloseForCDImage(cdimage);
            m_Images.remove(cdimage);

            if(!m_BrowserImageSets.contains(cdimage))
            {
                // try to remove specific cstudyimage stack
                ArrayList removeStackO = null;
                for (Object o : m_BrowserImageSets) // linkedlist of lists
                {
                	if( o == null || !( o instanceof ArrayList ) )
                		continue;
                	ArrayList imageStackO = (ArrayList)o;
                	if( imageStackO.size() <= 0 )
                		continue;
                	
                    Object stacko = imageStackO.get(0); 
                    if (stacko instanceof CDecodedImage) {
                    	CDecodedImage cdimage2 = (CDecodedImage)stacko;
                    	if( cdimage2.getImageID() == cdimage.getImageID( ) )
                    	{
                    		removeStackO = imageStackO;
                    		break;
                    	}
                    }
                    if (stacko instanceof CStudyImage) {
                    	CDecodedImage cdimage2 = ((CStudyImage)stacko).getCDecodedImage();
                    	if( cdimage2.getImageID() == cdimage.getImageID( ) )
                    	{
                    		removeStackO = imageStackO;
                    		break;
                    	}
                    }
                }
                if( removeStackO != null )
                {
                	RxLogWriter.LOG.debug( "MultiImageFrame:removeImageCtrl:removing from stacked image sets:"
                            + cdimage.getImageID() );
                	m_BrowserImageSets.remove( removeStackO );
                }
            }
            else
                m_BrowserImageSets.remove( cdimage );
        }

        // The result of emptying the control decides whether the patient-table images are reset.
        // Since imageStackIDs is filled only on the stack path, single images never take the reset
        // below.
        boolean detached = ctrl.setImage(null, m_ShowAnnotations, true, m_ShowSecondOpinionAnnotations);
        
        if(detached && !imageStackIDs.isEmpty() && m_CPatient != null)
        {
            // if single cdimage or multiple stack reset non-large CDecodedImages
            Hashtable<Integer, CDecodedImage> imageHash = (Hashtable<Integer, CDecodedImage>)m_CPatient.getCDImageHashtableCopy();
            for( Integer imageId : imageStackIDs )
            {
                try
                {
                    CDecodedImage cdimageInStack = imageHash.get( imageId );
                    if( cdimageInStack != null )
                        cdimageInStack.resetImageAsThumbnail();
                }
                catch( Exception e )
                {
                    RxLogWriter.LOG.error( e );
                }
            }
        }
        
        // The index of the row or column panel holding ctrl is passed to removeCell. With ctrl in
        // the second panel, removeCell(1) is applied to m_ViewLayout. The rebuild that follows
        // collapses the emptied slot.
        if (m_ImageControls.size() > 1)
        {
            Component[] components = m_ImagePanel.getComponents();
            boolean found = false;

            for (int n = 0; !found && n < components.length; n++) {
                if (components[n] instanceof JPanel) {
                    JPanel panel = (JPanel)components[n];
                    Component[] cs = panel.getComponents();

                    for (int i = 0; !found && i < cs.length; i++)
                        if (cs[i] == ctrl)
                            found = true;

                    if (found) { //remove layout rows
                        m_ViewLayout.removeCell(n); 
                    }
                }
            }
            setImageLayout(); // row w/o images will be removed
        }
        
        // A maximized control left over, as in the single-control case where no rebuild happened,
        // is toggled back through maximizeImageCtrl's restore branch, and the reference is then
        // cleared.
        if( m_MaximizedCtrl != null )
            maximizeImageCtrl( m_MaximizedCtrl );
        m_MaximizedCtrl = null;
        boolean allclosed = true;
        for( ImageControl ic : m_ImageControls )
            if( ic.getImageView( ) != null && ic.getImageView( ).getViewImage( ) != null )
            {
                allclosed = false;
            }
        // With no image left in any control, the overview listener is asked to show the overview.
        if( allclosed && m_ImgOverviewListener != null )
            m_ImgOverviewListener.showOverview( true );
        // If the removed control was selected, selection moves to the first control still showing
        // an image.
        if( was_selected )
            for( ImageControl ic : m_ImageControls )
                if( ic.getImageView( ) != null && ic.getImageView( ).getViewImage( ) != null )
                {
                    setSelectedCtrl( ic );
                    ic.setSelected( true );
                    break;
                }
        setDefaultMode();
        notifyListenersForImgChange();

    }

    /**
     * Counts non-void controls whose view shows an image; stack layers below the top don't add to
     * the count.
     */
    public int getImageControlNonEmptyCount()
    {
        int count = 0;
        for( ImageControl ctrl : m_ImageControls )
        {
            if( ctrl == null || ctrl.isVoid( ) )
            {
                continue;
            }
            if( ctrl.getImageView( ) != null && ctrl.getImageView( ).getViewImage( ) != null )
            {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Asks for confirmation when more than one control shows an image; only an explicit Cancel
     * aborts, and closing the dialog proceeds. Images are collected first because each removal
     * rebuilds m_ImageControls. Only topmost images are collected, but each removal drops the
     * whole stack.
     */
    public void removeAllImageCtrl()
    {
        if( m_ImageControls != null && getImageControlNonEmptyCount() > 1 )
        {
            int res = JOptionPane.showConfirmDialog(
                    m_ImagePanel,
                    null,
                    "Close all images?",
                    JOptionPane.OK_CANCEL_OPTION);
        
            // The dialog offers OK and Cancel; any result other than CANCEL_OPTION goes on to
            // close.
            if(res == JOptionPane.CANCEL_OPTION)
            {
                RxLogWriter.LOG.debug("Close all canceled");
                return;
            }
        }
        ArrayList<CDecodedImage> cdImages = new ArrayList<>();
        for( ImageControl ctrl : m_ImageControls )
        {
            if( ctrl != null && ctrl.getImageView( ) != null )
            {
                CDecodedImage cdimage = ctrl.getImageView( ).getViewImage( );
                if( cdimage != null )
                    cdImages.add( cdimage );
            }
        }
        for( CDecodedImage cdimage : cdImages )
            removeImageCtrls( cdimage );
    }
    
    protected class ImagePanel extends JPanel 
    {        
        protected ImagePanel()
        {
            // This BoxLayout only exists until the first setImageLayout() call replaces it with a
            // GridBagLayout.
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setAlignmentY(Component.TOP_ALIGNMENT);
        }
    }
    
    /**
     * Forwards grid clicks to the overview listener instead of arranging images. It uses the
     * event's own coordinates for hit-testing, without the conversion that MoveListener applies.
     */
    public class MultiSelectionListener extends MouseAdapter 
    {
        /**
         * The loop over the source panel's mouse listeners only logs them. On a popup trigger over
         * a control with an image, the listener gets that image and the screen position of the
         * click.
         */
        public void mouseReleased(MouseEvent e) {
            if( e.getSource() instanceof JPanel )
            {
                JPanel p = ( JPanel )e.getSource();
                for( MouseListener ml : p.getMouseListeners() )
                {
                    RxLogWriter.LOG.debug( "LISTENER:" + ml + ":" + ml.getClass().getName() );
                }
            }
            if (e.isPopupTrigger()) 
            {
                {
                    ImageControl ctrl = findControlAt(e.getX(), e.getY());
                    if( ctrl != null )
                        if( ctrl.hasImage( ) )
                        {
                            CDecodedImage cdimage = ( ctrl.getImageView( ) ).getViewImage( );
                            if( cdimage != null )
                            {
                                // The screen position is the source component's on-screen origin
                                // plus the event offset.
                                Point p = ( ( Component )e.getSource( ) ).getLocationOnScreen( );
                                if( m_ImgOverviewListener != null )
                                    m_ImgOverviewListener.imageRightClicked( cdimage,
                                            e.getX( ) + p.x,
                                            e.getY( ) + p.y );
                            }
                        }
                }
            }
        }
        
        /**
         * A double-click on a control with an image reports that image. Any other click count
         * toggles selection at the point and tells the listener the selection changed.
         */
        public void mouseClicked(MouseEvent e) {
            if( e.getClickCount( ) == 2 )
            {
                ImageControl ctrl = findControlAt( e.getX( ),
                        e.getY( ) );
                if( ctrl != null && ctrl.hasImage( ) )
                {
                    CDecodedImage cdimage = ( ctrl.getImageView( ) ).getViewImage( );
                    if( m_ImgOverviewListener != null )
                    {
                        if( cdimage != null )
                        {
                            m_ImgOverviewListener.imageDblClicked( cdimage );
                        }
                    }
                }
            }
            else
            {
                toggleSelection( e.getX( ),
                        e.getY( ) );
                if( m_ImgOverviewListener != null )
                    m_ImgOverviewListener.selectionChanged( );
            }
        }

    }

    /**
     * Returns the current counter and then decrements it: the first call gives -1, the second -2.
     */
    public int getROI_ID() {
        int retVal = m_ROIcounter;
        m_ROIcounter--;
        return retVal;
    }

    /**
     * Null when the frame was built without an application.
     */
    public Frame getMainFrame()
    {
       if( m_App != null )
           return m_App.getMainFrame( );
       return null;
    }

    /**
     * Applies the magnifier settings to every control that has a view, in every frame the overview
     * listener reports, this one included. The overview listener must be non-null here.
     */
    public void updateMagnifierParameters(int magnifierMode, int subImageSize)
    {
        if( ( m_ImgOverviewListener.getAllMultiFrames( ) ) != null )
        {
            for( MultiImageFrame frame : ( m_ImgOverviewListener.getAllMultiFrames( ) ) )
            {
                for( ImageControl ctrl : frame.m_ImageControls )
                {
                    if( ctrl != null )
                    {
                        if( ctrl.getImageView( ) != null )
                            ctrl.updateMagnifierParameters( magnifierMode,
                                    subImageSize );
                    }
                }
            }
        }
    }
    
    /**
     * Both annotation browser updates are hooks; closeAll calls the one-argument form with null.
     */
    public void updateAnnotationObjectBrowser( ImageControl ic )
    {
        //do nothing
    }
    
    public void updateAnnotationObjectBrowser( ImageControl imageControl, CAnnotation selectedAnnotation )
    {
        //do nothing
    }

    /**
     * Returns false here; only the popout's anonymous subclass overrides it, to toggle its
     * window's full-screen state.
     */
    public boolean maximizeFullScreenImageCtrl(ImageControl imageControl)
    {
        return false;
    }
    
    public Frame getDialogParent()
    {
        return this.m_DialogParentFrame;
    }

    /**
     * Only changes which frame getDialogParent reports; the dialogs shown in this class use panels
     * or controls as their parent.
     */
    public void setDialogParent( Frame fullScreenModeFrame )
    {
        m_DialogParentFrame = fullScreenModeFrame;
    }

    /**
     * A stored preference takes effect the next time setDefaultLayout picks a type or
     * addImageToFrame grows the layout; setPatient overwrites it from settings.
     */
    public void setUserDefinedLayout(ImageLayout layout)
    {
        m_UserDefinedLayout = layout;
    }

    public void onCalibrationModeFinished()
    {
        //do nothing
    }
    
    /**
     * Hook: there is no annotation cache at this level, so the IDs are ignored.
     */
    public void removeCachedAnnotationsForImages(List<Integer> imageIDs)
    {
        //do nothing
    }

}
