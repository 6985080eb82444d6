/*
 * A Swing panel that hosts the 3D imaging module and keeps track of which submodule UI is active
 * through JavaFX properties. When a submodule is shown or hidden, the work is moved onto the Swing
 * event thread. Module-change listeners are notified so that the listener matching the new module
 * runs after all others. Command keys are mapped to clicks on toolbar buttons. The panel also
 * works out the space left for the module after the toolbar, buffer and tool panels, and cuts
 * decoded image lists down to a single series. Buttons, panels and controllers are fields that get
 * set from outside this class, and every method that uses one first checks that it has been
 * assigned.
 */
package torrotor.module;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.imodule.RxSwingCommand;
import belsatec.ui.IParentContainer;
import belsatec.uikit.RxPanel;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.JawTrackingController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.AbstractUI;
import torrotor.ui.SubModuleChangeWorker;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageInfo;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {
    private VolumeImagingServiceImpl volumeImagingServices;
    /**
     * Public and possibly null; addFirstNoDuplicates_m_CTImages does nothing while this list is
     * unassigned.
     */
    public LinkedList<ImageInfo> m_CTImages;

    // set while an image is being read
    boolean m_ReadingImage = false;
    // set while an image is being retrieved
    boolean m_RetreavingImage = false;

  
    /**
     * Starts at 0 and is exposed through selectedSubModuleProperty so that observers can react to
     * submodule switches.
     */
    private final SimpleIntegerProperty m_selectedSubmoduleProperty = new SimpleIntegerProperty(0);

  /**
   * Holds the active submodule UI, read by getCurrentUI; setCurrentUI refuses null, so it is null
   * only before the first assignment.
   */
  private final SimpleObjectProperty<AbstractUI> m_currentUIProperty = new SimpleObjectProperty<>();

 
    /**
     * Stores entries as alternating class and listener pairs, which both the duplicate check and
     * the firing loop rely on.
     */
    protected EventListenerList m_EventListeners = new EventListenerList();

   
private JawTrackingController m_JawTrackingController;
 
  

    public Frame getAppFrame() {
        return m_App.getMainFrame();
    }

    public void addModuleChangeListener(ModuleChangeListener mcl) {

        // The raw list mixes class objects with listener instances; because equals is checked
        // against every entry, adding the same listener twice is ignored.
        Object[] listeners = m_EventListeners.getListenerList();

        for (Object listenerObj : listeners) {
            if (listenerObj.equals(mcl)) {
                RxLogWriter.LOG.debug("ActionController:addModeChangeListener:already a listener:" + mcl.getClass().getName());
                return;
            }
        }
        // add as new listener
        m_EventListeners.add(ModuleChangeListener.class, mcl);
    }

    public void removeModuleChangeListener(ActionModeChangeListener mcl) {
        m_EventListeners.remove(ActionModeChangeListener.class, mcl);
    }

    protected void fireModuleChangeEvent(int moduleIdx, String currentModuleKey, String previousModuleKey) {
        try {
            // One event object is shared by every listener notified below.
            ModuleChangeEvent mce = new ModuleChangeEvent(this, moduleIdx, currentModuleKey, previousModuleKey);
            Object[] listeners = m_EventListeners.getListenerList();
            ModuleChangeListener mcl = null;
            int fireLast = -1;

            // Each listener occupies two elements - the first is the
            // listener class and the second is the listener instance.
            // The listener of the current module is notified last.

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // Walking backwards in steps of two visits each class entry, and the listener
                // instance sits at i + 1.
                if (listeners[i] == ModuleChangeListener.class) {
                    mcl = ((ModuleChangeListener) listeners[i + 1]);

                    {
                        // A listener whose key matches the new module is deferred; if several
                        // match, each match overwrites fireLast, so only the lowest index, the
                        // earliest added, is notified.
                        if (mcl.getUIKey().equals(currentModuleKey)) {
                            fireLast = i + 1;
                        } else {
                            mcl.moduleChangePerformed(mce);
                        }
                    }
                }
            }
            // fireLast stays -1 when no listener's key matched, so nothing extra is fired.
            if (fireLast >= 0 && listeners.length > fireLast) {
                ModuleChangeListener mcl_last = ((ModuleChangeListener) listeners[fireLast]);
                mcl_last.moduleChangePerformed(mce);
            }

        } catch (Throwable t) {
            RxLogWriter.LOG.catching(t);
        }
    }

  

    public Dimension getMaxSize() {
        if (getParent() != null) {
            // Component.getSize returns a new Dimension, so subtracting from p does not change the
            // parent.
            Dimension p = getParent().getSize();
            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + p + ":" + getSize());

            // Example: a 1000x800 parent with a 40 px toolbar, a 20 px buffer panel and a 200 px
            // tool panel gives 800x740.
            p.height -= m_ToolBarPanel.getHeight();
            p.height -= buffer_panel_sur.getHeight();

            p.width -= m_ToolPanel.getWidth();

            RxLogWriter.LOG.debug("Img3DModule:getMaxSize:" + p + ":" + getSize());
            return p;
        } else {
            // With no parent yet, the frame's content pane is measured instead; in this branch the
            // width is not reduced for the tool panel.
            Dimension appsize = ((RootPaneContainer) m_App.getMainFrame()).getContentPane().getSize();
            Dimension modulesize = new Dimension(appsize);
            modulesize.height -= 38;
            modulesize.height -= buffer_panel_sur.getHeight();
            return modulesize;
        }
    }
    public RayTracingPanel getRayTracingPanel() {
        // instanceof is false for null as well, so callers get null whenever the renderer is
        // missing or of another type.
        if (m_RendererPanel instanceof RendererPanelRT) {
            RendererPanelRT render = (RendererPanelRT) m_RendererPanel;
            return render.getRayTracingPanel();
        }
        return null;
    }

    @Override
    public String isBusyOnBackground() {
        // A non-null message blocks the caller while segmentation runs; otherwise any jaw tracking
        // is stopped as a side effect and null reports that the module is idle.
        if (m_SegmentationController != null) {
            if (m_SegmentationController.isSegmenting()) {
                RxLogWriter.LOG.debug("isBusyOnBackground(): jaw segmentation is on");
                return "Jaw segmentation still in progress. Please wait few moments and try again.";
            }
            if (m_JawTrackingController.isTracking()) {
                m_JawTrackingController.stopTracking();
            }
        }
        return null;
    }

     


    private void closeProgressMonitor() {
        // Off the event thread the call is re-posted to the EDT and returns right away, so the
        // caller never waits for the close.
        if (!SwingUtilities.isEventDispatchThread()) {
            RxLogWriter.LOG.debug("Closing progress monitor was requested outside EDT, passing method call to EDT...");
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    closeProgressMonitor();
                }
            });
            return;
        }
        RxLogWriter.LOG.debug("Closing progress monitor on EDT...");
        if (m_ProgressMonitor != null) {
            // Errors from closing are only logged, and the monitor field keeps its reference
            // afterwards.
            try {
                m_ProgressMonitor.close();
            } catch (Exception ex) {
                RxLogWriter.LOG.debug(ex.toString());
            }
            RxLogWriter.LOG.debug("...closed");
        } else {
            RxLogWriter.LOG.debug("...progress monitor was null");
        }

    }

  protected RendererPanelRT m_RendererPanel;
private CImage m_saveSTL;
    private AbstractButton m_ButtonImport;
    private AbstractButton m_ButtonCaptureCBCT;
    private AbstractButton m_ButtonCaptureImpression;
    private AbstractButton m_ButtonEliminateArtifacts;
    protected AbstractButton m_ButtonStitch;
    public IRxApplication m_App;
       public JPanel m_ToolBarPanel;
    public ProgressMonitor m_ProgressMonitor;

    public JawTrackingController getJawTrackingModel() {
        return m_JawTrackingController;
    }

    public JawSegmentationController getSegmentationContainer() {
        return m_SegmentationController;
    }

 
      private JawSegmentationController m_SegmentationController;
//  buffer panel
    JPanel buffer_panel_sur;

     public SurgeryUI m_SurgeryUI;
        public JPanel m_ToolPanel;

    /**
     * Return the {@link SimpleIntegerProperty} associated with the currently selected submodule. Changes in
     * this property indicate a submodule switch in Img3DModule.
     *
     * @return selected submodule property
     */
    @Override
    public SimpleIntegerProperty selectedSubModuleProperty() {
        return m_selectedSubmoduleProperty;
    }

    private void showCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), true);
    }

    private void hideCurrentSubModuleOnSwingEDT() {
        showSubModuleOnSwingEDT(getCurrentUI(), false);
    }

    /**
     * Shows or hides the given SubModule.
     *
     * @param subModule submodule that will be shown or hidden
     * @param show if true, the submodule will be shown, if false hidden
     */
    private void showSubModuleOnSwingEDT(AbstractUI subModule, boolean show) {
        if (subModule == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            // The lambda captures subModule and show, so the same request runs again on the EDT.
            SwingUtilities.invokeLater(() -> showSubModuleOnSwingEDT(subModule, show));
            return;
        }

        if (show) {
            subModule.showSubmodule();
        } else {
            // Any popup is closed before the submodule hides, so none is left open over a hidden
            // view.
            closePopup(); // in case it was not closed before
            subModule.hideSubmodule();
        }

        // resizing is requested because dimensions of the
        // submodule may have changed
        if (m_App instanceof IParentContainer) {
            ((IParentContainer) m_App).requestResize();
        }
    }

    /**
     * Gets the {@link AbstractUI} that is equivalent to the currently selected submodule index.
     *
     * @return the currently active subModule
     */
    public AbstractUI getCurrentUI() {
        return m_currentUIProperty.get();
    }

    private void setCurrentUI(AbstractUI uiModule) {
        // Rejecting null here keeps every later getCurrentUI call after the first assignment
        // non-null.
        if (uiModule == null) {
            throw new NullPointerException("Attempt to set current UI to null");
        }
        m_currentUIProperty.set(uiModule);
    }



    @Override
    public Task<Void> getOnLeaveModuleTask() {
        // only SurfaceScanUI is asked for an on-leave task
        if (m_currentUIProperty.get() instanceof SurfaceScanUI) {
            return ((SurfaceScanUI) m_currentUIProperty.get()).getOnLeaveModuleTask();
        }
        return null;
    }

    public void runOnLeaveModuleTasks(AbstractUI uiModule) {
        if (uiModule instanceof IModuleLifeCycle) {
            // Only submodules that implement IModuleLifeCycle and return a task get a worker; a
            // null task means there is nothing to do on leave.
            Task<Void> task = ((IModuleLifeCycle) uiModule).getOnLeaveModuleTask();
            if (task != null) {
                // The application frame is passed for both frame arguments, and start launches the
                // task in the worker.
                SubModuleChangeWorker smcw = new SubModuleChangeWorker(getAppFrame(), getAppFrame(), task, null);
                smcw.start();
            }
        }
    }

    public void registerCommands() {
        // Each command clicks its button only when the button exists and is enabled, so a disabled
        // toolbar button also disables the command; doClick then runs the button's own action
        // listeners.
        RxCommandExecutor.register(RxCommandKey.Module3D.IMPORT, new RxSwingCommand(() -> {
            if (m_ButtonImport != null && m_ButtonImport.isEnabled()) {
                m_ButtonImport.doClick();
            }
        }));

        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_3D, new RxSwingCommand(() -> {
            if (m_ButtonCaptureCBCT != null && m_ButtonCaptureCBCT.isEnabled()) {
                m_ButtonCaptureCBCT.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.CAPTURE_IMPRESSION, new RxSwingCommand(() -> {
            if (m_ButtonCaptureImpression != null && m_ButtonCaptureImpression.isEnabled()) {
                m_ButtonCaptureImpression.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.ARTEFACT_REMOVAL, new RxSwingCommand(() -> {
            if (m_ButtonEliminateArtifacts != null && m_ButtonEliminateArtifacts.isEnabled()) {
                m_ButtonEliminateArtifacts.doClick();
            }
        }));
        RxCommandExecutor.register(RxCommandKey.Module3D.STICH_3D, new RxSwingCommand(() -> {
            if (m_ButtonStitch != null && m_ButtonStitch.isEnabled()) {
                m_ButtonStitch.doClick();
            }
        }));



    }

    @Override
    public I3DImagingServices getVolumeImagingServices() {
        return this.volumeImagingServices;
    }

    @Override
    public boolean setSelectedWithImage(int imageID) {
        // Only the ID is filled in; the imaging service resolves the image from that ID.
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageID(imageID);
        return volumeImagingServices.setSelectedWithImage(imageInfo);

    }

    public boolean addFirstNoDuplicates_m_CTImages(ImageInfo image) {
        if (image != null && m_CTImages != null) {
            // Duplicates are found by image ID with a linear scan, so each insert costs O(n).
            for (ImageInfo oneLoopImage : m_CTImages) {
                if (oneLoopImage.getImageID() == image.getImageID()) {
                    RxLogWriter.LOG.debug("image = " + image.getImageID() + " already in list, don't add it");
                    return false;
                }
            }
            // New images go to the front, so the list runs from newest to oldest insert.
            m_CTImages.addFirst(image);
            return true;
        } else {
            RxLogWriter.LOG.debug("nothing done image=" + (image == null ? "null" : image.getImageID()));
            return false;
        }
    }

    public void setSaveSTL(CImage m_saveSTL) {
        this.m_saveSTL = m_saveSTL;
    }

    /**
     * A CardLayout that remembers the last card name shown and mirrors every show call onto an
     * optional slave layout with the same name.
     */
    public class MyCardLayout extends CardLayout {

        String card;
        CardLayout m_Slave;
        Container m_SlaveParent;

        @Override
        public void show(Container parent, String name) {
            super.show(parent, name);
            // Copies the name, which means a null name throws here after the master has already
            // switched cards.
            card = new String(name);
            if (m_Slave != null) {
                // setSlaveCard must supply both the layout and its container, because the slave is
                // shown on m_SlaveParent.
                m_Slave.show(m_SlaveParent, name);
            }

        }

        public void setSlaveCard(CardLayout slave, Container parent) {
            m_Slave = slave;
            m_SlaveParent = parent;
        }

        /**
         * Returns null until show has been called.
         */
        public String getCurrentCard() {
            return card;
        }
    }

    protected class ModuleAdapter extends ComponentAdapter {

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Forwards every resize to the active submodule so that it can recompute its own sizes;
         * before any UI is set, resizes are ignored.
         */
        @Override
        public void componentResized(ComponentEvent e) {
            if (getCurrentUI() != null) {
                getCurrentUI().setSizes();
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }
    }

    /**
     * Used for sorting CDecodeImages by series instance UID so that our data set points don't go nuts
     *
     */
    protected class CDecodedImageSeriesComparator implements Comparator {

        protected boolean m_bSortAsc;

        public CDecodedImageSeriesComparator(boolean bSortAsc) {
            this.m_bSortAsc = bSortAsc;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Pairs that are not both CDecodedImage compare as equal, because this is a raw
            // Comparator.
            if ((o1 instanceof CDecodedImage) && (o2 instanceof CDecodedImage)) {
                CDecodedImage cdimage1 = (CDecodedImage) o1;
                CDecodedImage cdimage2 = (CDecodedImage) o2;

                String seriesUID_1 = cdimage1.getCImage().getStringAttrib(16);
                String seriesUID_2 = cdimage2.getCImage().getStringAttrib(16);

                int result = 0;
                // If either string attribute 16 is null, the pair counts as equal and keeps no
                // fixed position relative to the other.
                if (seriesUID_1 != null && seriesUID_2 != null) {
                    result = seriesUID_1.compareTo(seriesUID_2);
                }

                // Negating the result reverses the order; sortAndTrimBySeries passes false, so it
                // sorts descending.
                if (!m_bSortAsc) {
                    result = -result;
                }

                return result;
            }
            return 0;
        }

    }

    /**
     * Filters the ImageList to include only images in the same series. Returns the series UID string.
     *
     * @param cdimages images to sort and filter in place
     * @return the series instance UID that was kept
     */
    private String sortAndTrimBySeries(LinkedList<CDecodedImage> cdimages) {
        String seriesInstanceUID = null;
        boolean bSortAsc = false;

        // An empty list throws at getFirst below, so callers must pass at least one image.
        Collections.sort(cdimages, new CDecodedImageSeriesComparator(bSortAsc)); // sorts list in place

        // Now get the series instance UID of the first CDecodedImage
        seriesInstanceUID = cdimages.getFirst().getCImage().getStringAttrib(16);

        // if it is null, take the first non-null one from the list
        if (seriesInstanceUID == null) {
            // Runs only when the first image has no attribute; it picks the first non-null value
            // in sorted order.
            Iterator it = cdimages.iterator();
            while (it.hasNext()) {
                CDecodedImage cdimage = (CDecodedImage) it.next();
                seriesInstanceUID = cdimage.getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {
                    break;
                }
            }
        }

        // Each pass removes at most one mismatched image and then restarts the scan, because
        // removing through the list during iteration would break the iterator; the whole loop is
        // O(n²).
        boolean done = false;
        while (!done) {
            CDecodedImage cdimageToBeRemoved = null;
            Iterator it = cdimages.iterator();
            while (it.hasNext()) {
                CDecodedImage cdimage = (CDecodedImage) it.next();
                String sUID = cdimage.getCImage().getStringAttrib(16);
                // If no image had the attribute, seriesInstanceUID stays null and every image is
                // removed, leaving an empty list and a null return.
                if (seriesInstanceUID == null || (!seriesInstanceUID.equals(sUID))) {
                    cdimageToBeRemoved = cdimage;
                    break;
                }
            }
            if (cdimageToBeRemoved != null) {
                cdimages.remove(cdimageToBeRemoved);
            } else {
                done = true;
            }
        }

        // Example: attributes [B, A, B] sort descending to [B, B, A], B is kept, A is removed and
        // B is returned.
        return seriesInstanceUID;
    }

    public void setReadingImage(boolean m_ReadingImage) {
        this.m_ReadingImage = m_ReadingImage;
    }

    public void setRetreavingImage(boolean m_RetreavingImage) {
        this.m_RetreavingImage = m_RetreavingImage;
    }

}
