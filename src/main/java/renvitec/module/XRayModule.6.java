/*
 * Runs an X-ray imaging workspace panel that keeps a list of main image frames and fills the
 * selected frame with images chosen in the overview. The first call to prepareImageView builds one
 * shared image adjustment panel and inserts it into m_MainXPanel. Later calls only reselect an
 * image control. viewSelected gathers the loaded images and asks whether archived ones should be
 * retrieved. If the user agrees, placing them waits for a one-shot load listener; otherwise the
 * non-archived images are added at once. Every path finds its target through m_ImageFrames, the
 * shared state.
 */
package renvitec.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {

    protected IRxApplication m_App;

    /**
     * The loaded image context; viewSelected does nothing while it is null or its images are not
     * yet loaded.
     */
    protected ImgLoader m_ImgContext;

    protected AbstractButton m_ButtonShowOverview;

    protected JScrollPane m_ScrollPane;

    protected ImgOverviewPanel2 m_OverviewPanel;

    /**
     * Open main frames; getSelectedMainFrame falls back to the first entry, and onStudyDeleted
     * never closes a frame while it is the only one.
     */
    protected LinkedList<MainImageFrame> m_ImageFrames;

    @Override
    public LinkedList<MultiImageFrame> getAllMultiFrames() {
        // Builds a new list so that changes a caller makes to the result never alter
        // m_ImageFrames, while presenting the frames as the MultiImageFrame supertype.
        LinkedList<MultiImageFrame> frames = new LinkedList<>();
        frames.addAll(m_ImageFrames);
        return frames;
    }

    /**
     * Returns the first frame flagged as selected. If none is flagged, it selects the first frame
     * as a side effect so later calls agree, and it returns null only when no frames exist.
     */
    public MainImageFrame getSelectedMainFrame() {
        MainImageFrame selected = null;
        for (MainImageFrame imageFrame : m_ImageFrames) {
            if (imageFrame.isSelected()) {
                selected = imageFrame;
                break;
            }
        }

        if (selected == null && !m_ImageFrames.isEmpty()) {
            m_ImageFrames.getFirst().setSelected(true);
            selected = m_ImageFrames.getFirst();
        }

        return selected;
    }

    /**
     * One-shot listener: after the context reloads, it adds each requested image that is now found
     * and no longer archived. For example, with three entries where one is missing, one is still
     * archived and one is restored, it logs the first, skips the second and adds only the third.
     */
    private class LTARetrieveListener implements IImageLoadListener {

        private LinkedList<ImageInfo> m_imageList;

        public LTARetrieveListener(LinkedList<ImageInfo> imagesToRetrieve) {
            m_imageList = imagesToRetrieve;
        }

        @Override
        public void imagesLoaded(ImgContext ctx) {
            for (ImageInfo ii : m_imageList) {
                CDecodedImage existingImage = ctx.findImage(ii.getImageID());
                if (existingImage == null) {
                    RxLogWriter.LOG.debug("XRayModule: LTARetrieveListener: CDecodedImage not found:" + ii.getImageID());
                } else if (!existingImage.getCImage().isArchived()) {
                    addImageToFrame(existingImage);
                }
            }
            // Unregisters after the first notification so a later reload does not add the same
            // images again.
            removeImageLoadListener(this);
        }
    }

    JPanel m_MainXPanel;
    JPanel m_ControlPanel;
    /**
     * Position of m_ControlPanel among m_MainXPanel's children, handed to the selected frame
     * together with the panel.
     */
    int m_ImageAdjustmentDlgParentIndex;
    ImageAdjustment m_ImageAdjustmentDlg;
    /**
     * Set on the calling thread when the dialog is built and cleared inside the deferred runnable;
     * volatile keeps the two threads' views of the flag consistent.
     */
    volatile boolean m_PreparingAdjustmentDlg = false;

    private void prepareImageView(int imageid) {

        // The overview toggle mirrors the browser setting: it is deselected when the browser
        // closes on double click, selected otherwise.
        if (((ImageBrowserPanel) (m_OverviewPanel.getImagePanel())).closeOnDoubleClick()) {
            m_ButtonShowOverview.setSelected(false);
        } else {
            m_ButtonShowOverview.setSelected(true);
        }

        // The adjustment dialog and its control panel are built only once; later calls skip to the
        // control selection below.
        if (m_ImageAdjustmentDlg == null) {
            m_PreparingAdjustmentDlg = true;
            m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), this, m_App, getSelectedMainFrame());

            // Luo paneelin kuvien sätöjä varten
            m_ControlPanel = new JPanel();
            Border empty = BorderFactory.createEmptyBorder(0, 0, 0, 0);
            Border rounded = RoundedBorder.createRoundedBorder(8, 1f, LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
            m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
            m_ControlPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
            m_ControlPanel.setLayout(new BoxLayout(m_ControlPanel, BoxLayout.X_AXIS));

            JPanel controlpaneli = m_ImageAdjustmentDlg.getInnerPanel();
            controlpaneli.setOpaque(false);
            controlpaneli.setBorder(null);

            m_ScrollPane = PanelFactory.wrapInAScrollPane(controlpaneli, true);
            m_ScrollPane.setWheelScrollingEnabled(true);
            // Each wheel or arrow step scrolls 16 pixels.
            m_ScrollPane.getVerticalScrollBar().setUnitIncrement(16);
            m_ScrollPane.getVerticalScrollBar().setBlockIncrement(100);  // 100 pixels per page
            m_ImageAdjustmentDlg.setParentScrollPanel(m_ScrollPane);
            m_ControlPanel.add(m_ScrollPane);
            m_ControlPanel.setAlignmentX(Component.TOP_ALIGNMENT);
            m_ControlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
            m_ScrollPane.setMinimumSize(m_ImageAdjustmentDlg.getMinimumSize());

            // replace the last component of m_MainXPanel with the control panel
            m_MainXPanel.remove(m_MainXPanel.getComponentCount() - 1);
            m_MainXPanel.add(m_ControlPanel);

            m_ImageAdjustmentDlgParentIndex = 0;
            // The panel was just appended, so the search normally yields the last index; 0 stays
            // if it is not found.
            for (int i = 0; i < m_MainXPanel.getComponentCount(); i++) {
                if (m_MainXPanel.getComponent(i) == m_ControlPanel) {
                    m_ImageAdjustmentDlgParentIndex = i;
                    break;
                }
            }

            getSelectedMainFrame().setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);

            Dimension d = controlpaneli.getMinimumSize();
            m_ControlPanel.setOpaque(false);
            // Width is pinned to the inner panel's minimum width, while the very large height lets
            // the panel stretch vertically in its parent.
            m_ControlPanel.setMaximumSize(new Dimension(d.width, 9999));
        } else {

            RxLogWriter.LOG.debug("ImageAdjustment exists already");

        }

        // Prefer the control showing the requested image, otherwise the first one with a view image
        ImageControl ic = null;
        // A positive imageid selects the control whose image has that ID; zero or negative goes
        // straight to the first control that shows an image. For example, with controls A (no
        // view), B (ID 17) and C (ID 42), imageid 42 picks C and imageid 0 picks B.
        if (imageid > 0) {
            for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                    if (i.getImageView().getCImage().getImageID() == imageid) {
                        ic = i;
                        break;
                    }
                }
            }
        }
        if (ic == null) {
            for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                    ic = i;
                    break;
                }
            }
        }

        if (ic != null) {

            final ImageControl fic = ic;

            // Deferred onto the Swing event thread so that selection and layout run after the
            // panel changes made above.
            SwingUtilities.invokeLater(
                    new Runnable() {

                @Override
                public void run() {

                    for (ImageControl i : getSelectedMainFrame().m_ImageControls) {
                        if (i.getImageView() != null && i.getImageView().getViewImage() != null) {
                            i.setSelected(false);
                        }
                    }
                    getSelectedMainFrame().setSelectedCtrl(fic);

                    // Cleared before onShowOverview runs, and that method is driven by a synthetic
                    // event whose source is the overview toggle button.
                    m_PreparingAdjustmentDlg = false;
                    onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));

                    revalidate();
                    repaint();

                    // Every frame's main panel is revalidated and repainted, not only the selected
                    // one.
                    m_ImageFrames.forEach((f) -> {
                        f.getMainPanel().revalidate();
                        f.getMainPanel().repaint();
                    });

                }
            }
            );

        }

    }

    /**
     * Scrolls the adjustment panel back to the top; before the panel has been built there is
     * nothing to scroll, so it only logs.
     */
    public void resetScrollBar() {
        if (m_ScrollPane != null) {
            JScrollBar verticalScrollBar = m_ScrollPane.getVerticalScrollBar();
            verticalScrollBar.setValue(verticalScrollBar.getMinimum());
        } else {
            RxLogWriter.LOG.info("Scroll bar could not be reseted");
        }
    }

    //<editor-fold desc="IRxImageModule Implementation">
    @Override
    public void viewSelected(boolean studyView) {

        if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
            return;
        }

        prepareImageView();

        try {
            LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();

            // Get all images from study 
            allImages.addAll(m_ImgContext.getImages(1));
            allImages.addAll(m_ImgContext.getImages(2));
            allImages.addAll(m_ImgContext.getImages(4));
            allImages.addAll(m_ImgContext.getImages(7));
            allImages.addAll(m_ImgContext.getImages(5));
            allImages.addAll(m_ImgContext.getImages(9999));
            allImages.addAll(m_ImgContext.getImages(3));
            allImages = keepOnlySelected(allImages);
            LinkedList<CDecodedImage> archivedImages = ArchiveTools.getArchivedImages(allImages);
            boolean retrieve = false;
            // The retrieval prompt appears only when the selection holds archived images.
            // Declining it, or having none, leads to the branch that drops archived images.
            if (archivedImages.size() > 0) {
                String msg = ResImg.L_RETRIEVE_IMAGES_QUERY;
                if (JOptionPane.showConfirmDialog(
                        XRayModule.this, msg, ResBase.L_LTA, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    retrieve = true;
                }
            }
            if (retrieve) {
                // When at least one image is retrieved, placing it is left to the listener. The
                // listener is registered before refreshImageList so that it cannot miss the load
                // notification. If nothing is retrieved, nothing is placed.
                int successCount = retrieveImages(archivedImages);
                if (successCount > 0) {
                    // Call refresh image list when the images have been retrieved from archive
                    LinkedList<ImageInfo> imagesToSelect = new LinkedList<>();
                    for (CDecodedImage cdi : archivedImages) {
                        imagesToSelect.add(cdi.getImageInfo());
                    }
                    LTARetrieveListener listener = new LTARetrieveListener(imagesToSelect);

                    registerImageLoadListener(listener);
                    refreshImageList(false);
                }
            } else {
                // Remove archived images
                allImages = ArchiveTools.removeArchivedImages(allImages);
                // Frame cursors are reset and the panel shows a wait cursor. The default cursor is
                // restored after the try block, even when an exception was caught.
                m_ImageFrames.forEach((f) -> {
                    f.resetCursor();
                });
                setCursor(UITools.WAIT_CURSOR);
                // Add all images into active MainImageFrame
                for (CDecodedImage cdimage : allImages) {
                    // Entries of type 9999 switch the layout to their linked study instead of
                    // being added. Stacked images are added as one group, and all others are added
                    // singly.
                    if (cdimage.getImageType() == 9999) {
                        viewStudy(cdimage.getThumbnailLinkedStudy());
                    } else if (cdimage.getStackedImages() != null) {
                        addImageToFrame(cdimage.getStackedImages());
                    } else {
                        addImageToFrame(cdimage);
                    }
                }
                m_OverviewPanel.clearSelection(); // Deselect the image in overview panel
            }

        } catch (Exception e) {
            // Exceptions are logged, not rethrown, so the repaint and cursor reset still run.
            RxLogWriter.LOG.catching(e);
        }
        repaint();
        setCursor(UITools.DEFAULT_CURSOR);

    }

    @Override
    public void viewStudy(CStudy cstudy) {
        // A null study is ignored.
        if (cstudy != null) {
            setStudyLayout(cstudy);
        }
    }

    @Override
    public void onStudyDeleted(CStudy cstudy) {

        // Remove study from image context
        m_ImgContext.removeStudy(cstudy.getStudyID());

        // Close frames showing the deleted study, or reset the layout of the last remaining frame
        LinkedList<MainImageFrame> remove = new LinkedList<MainImageFrame>();
        for (MainImageFrame imageFrame : m_ImageFrames) {

            // Matching is by reference identity, not by study ID.
            if (imageFrame.getStudy() == cstudy) {

                // The size is read before any removal. With two frames where one shows the study,
                // that frame is closed and the other remains. A lone frame showing it is kept, and
                // its layout is reset instead.
                if (m_ImageFrames.size() > 1) {
                    remove.add(imageFrame);
                    imageFrame.closeAll();
                } else {
                    imageFrame.resetLayout(2);
                }
            }
        }
        // Removal is done after the loop because removing from m_ImageFrames during the for-each
        // would throw ConcurrentModificationException.
        m_ImageFrames.removeAll(remove);

        // Reload image overview panel
        setOverviewImages(false);

        //Notify other components that images have been changed
        notifyImageLoadListeners();
    }

    @Override
    public boolean moveImage(Component source, CDecodedImage cdimage) {
        // One image you can handle as a stack also
        ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>(1);
        cdimageStack.add(cdimage);
        boolean retValue = moveImage(source, cdimageStack);
        cdimageStack.clear();
        cdimageStack = null;
        return retValue;
    }
    //</editor-fold>

}
