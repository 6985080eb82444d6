/*
 * Runs the automatic bone-cutting panel. A two-button jaw selector switches between a maxilla and
 * a mandible cutting sub-panel: it shows the chosen one, hides the other jaw's bone segment and
 * moves a shared root-tip list into the active sub-panel. init must run before any mode switch or
 * cut, because it wires the surgery and ceph containers, creates the AutoCut worker and session,
 * clears the surgical plane switch and sets default osteotomies. Cuts are confirmed with the user
 * and measurements between landmarks are dropped; AutoCut then runs on a background thread with a
 * progress monitor. Root tips are selected, renamed and deleted through an object browser whose
 * rows trigger distance updates. Closing the mode saves edited cuts as an operation step and
 * restores the view.
 */
package torrotor.surgery;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.media.j3d.Switch;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.ceph.CephAnalysis;
import torrotor.ceph.CephAnalysisMeasurementModel;
import torrotor.ceph.CephContainer;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.melmetra.ImageInfo;

/**
 * Owns both cutting sub-panels and the root-tip browser panel. Most public methods dispatch to
 * whichever sub-panel the selected jaw button marks as active, so buttonMaxilla_'s selected state
 * doubles as the mode flag.
 */
public class AutoCutPanel extends JPanel {
  
  private SurgeryUI ui_;
  private ActionController actionController_;
  private RendererPanelRT rendererPanelRT_;
  private TreeTransferHandler treeTransferHandler_;
  private SurgeryContainer surgeryContainer_;
  private CephContainer cephContainer_;
  /**
   * Stays null until init reads it from the renderer's surgery objects, so attachPlanes requires
   * init to have run first.
   */
  private Switch surgicalPlaneSwitch_ = null;
  /**
   * Created only on the first init call and reused by later ones; closeAutoCutMode and
   * isCuttingInProgress test it to know whether init has run.
   */
  private AutoCut autoCut_;
  private Dimension dim_;
  
  /**
   * Plane last highlighted by updatePlaneColors; it is deselected before a new one is selected, so
   * at most one plane is marked selected through this panel.
   */
  private PlaneModel currentPlane_ = null;
  
  private MaxillaCuttingPanel maxillaCuttingPanel_;
  private MandibleCuttingPanel mandibleCuttingPanel_;
  private JPanel jawSelectionPanel_;
  private JButton buttonMaxilla_;
  private JButton buttonMandible_;
  
  private JPanel rootPointObjGPanel_;
  private ObjectBrowserGroupGeneric rootPointObjGrp_;
  /**
   * Cached root tips from the action controller, refreshed in anatomicLandmarksUpdated; the
   * browser listener iterates it to clear selections.
   */
  private ArrayList<AnatomicLandmark> rootLandmarks_;
  /**
   * Shared between the doCuts worker thread and saveInitialPosition; each closes it and sets it to
   * null in a finally block.
   */
  RxProgressMonitor progressMonitor = null;
  /**
   * Created afresh by each init; its edited-cut flags drive closeAutoCutMode and
   * isCuttingInProgress.
   */
  private AutoCutToolSession m_autocutSession;
  
  public AutoCutPanel(RendererPanelRT rendererPanel, ActionController actionController, SurgeryUI ui, Dimension dim)
  {
    super();
    this.ui_ = ui;
    this.rendererPanelRT_ = rendererPanel;
    this.actionController_ = actionController;
    this.dim_ = dim;
    
    // Built before the sub-panels because it is handed to the maxilla panel below; only one
    // sub-panel holds it at a time, and each mode switch moves it.
    rootPointObjGPanel_ = createRootPointObjGroupPanel();
    rootPointObjGPanel_.setVisible(true);
    
    AbstractAction action = new AbstractAction("Maxilla", null) {
      public void actionPerformed(ActionEvent e) {
        setMaxillaCuttingMode();
      }
    };
    
    buttonMaxilla_ = new JButton(action);
    buttonMaxilla_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    buttonMaxilla_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
    // This selected state is the mode flag read by updatePanelSize, updateRootDistances and the
    // other dispatchers, so the constructor starts in maxilla mode.
    buttonMaxilla_.setSelected(true);
    
    action = new AbstractAction("Mandible", null) {
      public void actionPerformed(ActionEvent e) {
        setMandibleCuttingMode();
      }
    };
    
    buttonMandible_ = new JButton(action);
    buttonMandible_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    buttonMandible_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
    buttonMandible_.setSelected(false);

    maxillaCuttingPanel_ = new MaxillaCuttingPanel(actionController, this);
    mandibleCuttingPanel_ = new MandibleCuttingPanel(actionController, this);
    
    maxillaCuttingPanel_.addComponents(rootPointObjGPanel_);
    
    // Matches the maxilla-selected button state; init later calls setMaxillaCuttingMode to apply
    // the full mode, including segment visibility.
    mandibleCuttingPanel_.setVisible(false);
    maxillaCuttingPanel_.setVisible(true);
    
    jawSelectionPanel_ = PanelFactory.createEmptyPanel(0);
    jawSelectionPanel_.setOpaque(false);
    jawSelectionPanel_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    jawSelectionPanel_.setAlignmentX(CENTER_ALIGNMENT);
    jawSelectionPanel_.add(buttonMaxilla_);
    jawSelectionPanel_.add(Box.createHorizontalStrut(20));
    jawSelectionPanel_.add(buttonMandible_);
    
    setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    
    add(jawSelectionPanel_);
    add(maxillaCuttingPanel_);
    add(mandibleCuttingPanel_);
    
    // Filled last, after the sub-panels exist; the browser listener reads this list whenever a
    // root is toggled.
    rootLandmarks_ = actionController_.getRootTips();
  }
  
  public SurgeryUI getSurgeryUI() {
    return ui_;
  }

  /**
   * Switches to mandible mode: moves the root-point panel into the mandible sub-panel, flips the
   * button states, swaps sub-panel visibility, hides the segment fetched with id 2 and shows the
   * one with id 7. Needs init first, because cephContainer_ and surgeryContainer_ are null until
   * then.
   */
  private void setMandibleCuttingMode() {
    maxillaCuttingPanel_.removeComponents();
    mandibleCuttingPanel_.addComponents(rootPointObjGPanel_);
    
    buttonMaxilla_.setSelected(false);
    buttonMandible_.setSelected(true);
    
    maxillaCuttingPanel_.setVisible(false);
    mandibleCuttingPanel_.setVisible(true);
    
    CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
    surgeryContainer_.setSegmentVisibilityRecursively(maxilla, false);
    
    CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
    surgeryContainer_.setSegmentVisibilityRecursively(mandible, true);
    
    // Each sub-panel gets the opposite flag from the one it gets in setMaxillaCuttingMode.
    maxillaCuttingPanel_.updatePlanesVisibility(true);
    mandibleCuttingPanel_.updatePlanesVisibility(false);
    
    mandibleCuttingPanel_.updateMode();
  }
  
  /**
   * Mirror of setMandibleCuttingMode with the roles swapped; init ends by calling this to apply
   * the default mode.
   */
  private void setMaxillaCuttingMode() {
    mandibleCuttingPanel_.removeComponents();
    maxillaCuttingPanel_.addComponents(rootPointObjGPanel_);
    
    buttonMaxilla_.setSelected(true);
    buttonMandible_.setSelected(false);
    
    mandibleCuttingPanel_.setVisible(false);
    maxillaCuttingPanel_.setVisible(true);
    
    CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
    surgeryContainer_.setSegmentVisibilityRecursively(maxilla, true);
    
    CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
    surgeryContainer_.setSegmentVisibilityRecursively(mandible, false);
    
    maxillaCuttingPanel_.updatePlanesVisibility(false);
    mandibleCuttingPanel_.updatePlanesVisibility(true);
    
    maxillaCuttingPanel_.updateMode();
  }
  
  /**
   * Fixes this panel's height to the jaw selector plus the active sub-panel plus 7 pixels, keeping
   * the width from dim_. Example: a selector of 30 and a maxilla sub-panel of 400 give 30 + 407 =
   * 437. Preferred, minimum and maximum sizes are all set, so a box layout can neither stretch nor
   * shrink the panel.
   */
  public void updatePanelSize() {
    // Copied so that dim_ itself keeps its original height for later calls.
    Dimension dim = new Dimension(dim_);
    
    int h = 0;
    
    if (buttonMaxilla_.isSelected()) {
      h = maxillaCuttingPanel_.getPreferredSize().height;
    } else {
      h = mandibleCuttingPanel_.getPreferredSize().height;
    }
    
    dim.height = jawSelectionPanel_.getPreferredSize().height + (h + 7);
    
    setPreferredSize(dim);
    setMinimumSize(dim);
    setMaximumSize(dim);
    setSize(dim);
    revalidate();
    
    // The enclosing tools panel is revalidated as well so it picks up the new fixed size.
    if (ui_ != null && ui_.getSurgeryToolsPanel() != null) {
      ui_.getSurgeryToolsPanel().revalidate();
    }
  }
  
  public Dimension getDimension() {
    return dim_;
  }
  
  public RendererPanelRT getRendererPanel() {
    return rendererPanelRT_;
  }

  /**
   * Delegates to both sub-panels regardless of which jaw is selected.
   */
  public void resetOsteotomies() {
    maxillaCuttingPanel_.resetOsteotomies();
    mandibleCuttingPanel_.resetOsteotomies();
  }

  /**
   * Order matters: the containers must be set before AutoCut is created and before
   * setMaxillaCuttingMode reads cephContainer_, and the plane switch is cleared before the
   * sub-panels set default osteotomies.
   */
  public void init(SurgeryContainer surgeryContainer, TreeTransferHandler treeTransferHandler) {
    this.treeTransferHandler_ = treeTransferHandler;
    surgeryContainer_ = surgeryContainer;
    cephContainer_ = surgeryContainer_.getCephContainer();
    
    // A new session on every init, so edited-cut flags from an earlier session are dropped here.
    m_autocutSession = new AutoCutToolSession();
    
    if (autoCut_ == null) {
      autoCut_ = new AutoCut(ui_, surgeryContainer_, treeTransferHandler_, maxillaCuttingPanel_, mandibleCuttingPanel_);
    }
    
    surgicalPlaneSwitch_ = rendererPanelRT_.getCubeRenderer().getSurgeryObjects().
        getSurgicalPlaneSwitch();
    
    // Cleared before the sub-panels init so that planes from an earlier setup do not stay in the
    // scene.
    surgicalPlaneSwitch_.removeAllChildren();
    maxillaCuttingPanel_.init(surgeryContainer);
    maxillaCuttingPanel_.setDefaultOsteotomies();
    mandibleCuttingPanel_.init(surgeryContainer_);
    mandibleCuttingPanel_.setDefaultOsteotomies();
    
    // Refreshes root distances and rebuilds the root browser, which in turn resizes this panel
    // through updateRootPointPanelSize.
    updateRootDistances();
    
    updatePanelSize();
    
    buttonMaxilla_.setSelected(true);
    buttonMandible_.setSelected(false);
    
    setMaxillaCuttingMode();
  }

  /**
   * Deselects the previously highlighted plane, if any, selects the given one and asks the
   * renderer to refresh Java 3D. selectedPlane must not be null, since setSelected is called on it
   * in both branches.
   */
  public void updatePlaneColors(PlaneModel selectedPlane) {
    if (currentPlane_ != null) {
      currentPlane_.setSelected(false);
      currentPlane_ = selectedPlane;
      currentPlane_.setSelected(true);
      rendererPanelRT_.updateJava3D();
    } else {
      currentPlane_ = selectedPlane;
      currentPlane_.setSelected(true);
      rendererPanelRT_.updateJava3D();
    }
  }
  
  /**
   * Rebuilds the plane switch contents: clears any existing children, lets each sub-panel attach
   * its planes (mandible first), then reapplies template visibility.
   */
  public void attachPlanes() {
    if (surgicalPlaneSwitch_.numChildren() > 0)
      surgicalPlaneSwitch_.removeAllChildren();
    
    mandibleCuttingPanel_.attachPlanes();
    maxillaCuttingPanel_.attachPlanes();
    
    updateTemplateVisibility();
  }

  /**
   * The confirmation dialogs and the measurement removal run on the calling thread before the
   * worker starts; if the user declines, nothing changes.
   */
  public void doCuts(final CuttingPanel cuttingPanel) {
    if (!askConfirmationForCutting())
      return;
    
    // Measurements between landmarks are removed before cutting, while point-movement measurements
    // are kept; see geUserDefinedMeasurementsBetweenLandmarks.
    actionController_.removeUserDefinedMeasurements(
        geUserDefinedMeasurementsBetweenLandmarks());
    
    // Cutting runs off the calling thread so the progress monitor can update; the finally block
    // closes the monitor even if AutoCut throws.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          progressMonitor = new RxProgressMonitor(ui_.getWindowGlueOwner(), ui_, ResImg.L_PLEASE_WAIT+"...", 
              "Bone cutting in progress", 0, 100, false, false);
          
          progressMonitor.setMillisToPopup(0);
          progressMonitor.setMillisToDecideToPopup(0);
          progressMonitor.setProgress(1);
          
          // Shown from a separate thread while this worker carries on into doCuts.
          Thread showThread = new Thread() {
            public void run() {
              progressMonitor.show();
            }
          };
          
          showThread.start();
          
          if (progressMonitor != null && progressMonitor.isCanceled()) {
            progressMonitor.close();
          }
          autoCut_.doCuts(progressMonitor, cuttingPanel, m_autocutSession);
          
        } finally {
          if (progressMonitor != null) {
            progressMonitor.close();
            progressMonitor = null;
          }
        }
      }
    });
    
    t.start();
    
    // Called right after start on the calling thread, so the sub-panel's cutting button state
    // changes without waiting for the worker.
    cuttingPanel.updateCuttingButtonState(false);
  }
  
  /**
   * Returns false when the user declines either dialog. It first scans the root segment's image
   * groups of type 3 with status 1, loads each group's first sub-image through the imaging proxy,
   * and sets alreadyCut when attribute 1802 is 1 and attribute 1803 is not 6. Any exception during
   * the scan is logged, and alreadyCut keeps whatever the scan had found so far. When both
   * conditions hold, the user sees two dialogs in turn.
   */
  private boolean askConfirmationForCutting() {
    int value;
    boolean alreadyCut = false;
    boolean measurementAdded = false;
    
    try {
      CBoneSegment rootSegment = surgeryContainer_.getRootSegment();
      Img3DModule module = ui_.getModule();
      ImageController controller = module.getImageController();
      IImagingProxy proxy = controller.getImagingProxy();
      
      LinkedList<CImageGroup> rootOpStepGroups = rootSegment.
          getImageGroupsByType(3);
      
      for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
        if (rootOpStepGroup.getGroup().getStatus() != 1)
          continue;
        
        // Only the first sub-image id of each group is looked up.
        int subImageIds[] = rootOpStepGroup.getSubImageIds();
        int opStepImageId = subImageIds[0];
        
        // Query prototype: the patient id and image id select the matching image records.
        ImageInfo imInfoProto = new ImageInfo();
        imInfoProto.setPatientID(module.getVolumeImagingServices().getPatient().getPersonID());
        imInfoProto.setImageID(opStepImageId);
        
        LinkedList<ImageInfo> imageInfos = proxy.selectImageInfo(imInfoProto);
        
        for (ImageInfo imInfo: imageInfos) {
          CImage cim = proxy.getCImage(imInfo, false, false);
          // an operation step other than the initial position already has applied cuts
          if (cim.getIntAttrib(1802) == 1 &&
              cim.getIntAttrib(1803) != 6) {
            alreadyCut = true;
          }
        }
      }
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    
    // Evaluated outside the try, so it still runs when the image scan fails.
    measurementAdded = geUserDefinedMeasurementsBetweenLandmarks().size() > 0;
    
    // The re-cut warning comes first; declining it returns before the measurement dialog is shown.
    if (alreadyCut) {
      value = JOptionPane.showConfirmDialog(
          ui_.getWindowGlueOwner(), ResImg3D.MSG_SURGERY_CANCEL_CUTS,
          ResImg3D.T_SURGERY_RECUT_WARNING, 
          JOptionPane.YES_NO_OPTION,
          JOptionPane.PLAIN_MESSAGE);

      if (value != JOptionPane.YES_OPTION)
        return false;
    }
    
    if (measurementAdded) {
      value = JOptionPane.showConfirmDialog(
          ui_.getWindowGlueOwner(), ResImg3D.MSG_SURGERY_REMOVE_MEASUREMENTS,
          ResImg3D.T_SURGERY_REMOVE_MEASUREMENTS, 
          JOptionPane.YES_NO_OPTION,
          JOptionPane.PLAIN_MESSAGE);

      if (value != JOptionPane.YES_OPTION)
        return false;
    }
    
    return true;
  }
  
  /**
   * Returns every user-defined measurement except those of type TYPE_POINT_MOVEMENT. The
   * confirmation dialog and doCuts use this same filter, so the warning and the removal cover the
   * same set.
   */
  private List<CephAnalysisMeasurementModel> geUserDefinedMeasurementsBetweenLandmarks() {
    return actionController_.getUserDefinedMeasurements().stream()
        .filter(meas -> meas.getType() != 
          CephAnalysis.TYPE_POINT_MOVEMENT)
        .collect(Collectors.toList());
  }

  /**
   * Always passes false to the mandible sub-panel and true to the maxilla sub-panel, whichever jaw
   * is selected.
   */
  public void updateTemplateVisibility() {
    mandibleCuttingPanel_.updateTemplateVisibility(false);
    maxillaCuttingPanel_.updateTemplateVisibility(true);
  }

  /**
   * When called from one sub-panel, only the other sub-panel's root-point button is set; a null or
   * any other panel sets both, as closeAutoCutMode does with null.
   */
  public void setRootPointButtonSelected(CuttingPanel panel, boolean value) {
    if (panel != null && panel instanceof MaxillaCuttingPanel) {
      mandibleCuttingPanel_.setRootPointButtonSelected(value);
    } else if (panel != null && panel instanceof MandibleCuttingPanel) {
      maxillaCuttingPanel_.setRootPointButtonSelected(value);
    } else {
      mandibleCuttingPanel_.setRootPointButtonSelected(value);
      maxillaCuttingPanel_.setRootPointButtonSelected(value);
    }
  }

  /**
   * Builds the root-tip browser at width 277 with all per-row tool flags off at the group level,
   * then wraps it in two dark panels. The listener keeps annotation selection, names and the
   * landmark list in step with the browser.
   */
  private JPanel createRootPointObjGroupPanel()
  {
    boolean showToolElementCheckBox = false;
    boolean showToolElementColorPicker = false;
    boolean showToolElementDeleteButton = false;
    boolean showToolElementEyeButton = false;
    boolean showToolElementMeasurementButton = false;
    boolean allowClosingElementRows = false;
    
    rootPointObjGrp_ = new ObjectBrowserGroupGeneric(null, ResImg3D.L_SURGERY_ROOT_TIPS, 
        277, LAFConstants.PANEL_BACKGROUND_DARK, 
        true, showToolElementCheckBox, showToolElementColorPicker, 
        showToolElementDeleteButton, showToolElementEyeButton, 
        showToolElementMeasurementButton, allowClosingElementRows);
    
    rootPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter()
    {
      @Override
      public void onObjectToggled(Object obj) 
      {
        // Clears every root's selection first so that only the toggled root ends up selected, then
        // recomputes distances, which also rebuilds the browser.
        for (AnatomicLandmark lm : rootLandmarks_)
          lm.getCAnnotation().setSelected(false);
        
        AnatomicLandmark root = (AnatomicLandmark)obj;
        root.getCAnnotation().setSelected(true);
        updateRootDistances();
      }
      
      @Override
      public void onObjectUntoggled(Object obj) 
      {
        // After an untoggle, no root is left selected.
        for (AnatomicLandmark lm : rootLandmarks_)
          lm.getCAnnotation().setSelected(false);
        
        updateRootDistances();
      }
      @Override
      public void onObjectPropertiesEdited(Object obj)
      {
        String oldName = ((AnatomicLandmark)obj).getName();
        // showInputDialog returns null on cancel; an unchanged name is also ignored, so the
        // browser is rebuilt only on a real rename.
        String newName = JOptionPane.showInputDialog(ResImg3D.L_SURGERY_SPECIFY_NAME, oldName);
        
        if (newName != null && !oldName.equals(newName))
        {
          ((AnatomicLandmark)obj).setName(newName);
          updateRootPointObjectBrowser();
        }
      }
      @Override
      public void onObjectsDeleted(ArrayList<Object> objs) 
      {
        // A null or empty selection does nothing; otherwise every object is cast to
        // AnatomicLandmark and deleted through the action controller.
        if (objs == null || objs.isEmpty())
          return;

        ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
        
        for (Object obj : objs)
          landmarksToBeDeleted.add((AnatomicLandmark)obj);

        actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
        // Rebuilt from the action controller's current list of root tips.
        updateRootPointObjectBrowser();
      }
    });
    
    JPanel groupsPanel = PanelFactory.createEmptyPanel(1);
    groupsPanel.setAlignmentY(CENTER_ALIGNMENT);
    groupsPanel.add(rootPointObjGrp_.getBasePanel());
    groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    
    JPanel rootPointPanel = PanelFactory.createEmptyPanel(1);
    rootPointPanel.add(groupsPanel);
    rootPointPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    rootPointPanel.setAlignmentX(CENTER_ALIGNMENT);
    rootPointPanel.setVisible(true);
    
    return rootPointPanel;
  }
  
  /**
   * Resets plane colours on both sub-panels, lets only the active sub-panel update distances for
   * each cached root, and then rebuilds the browser. A null rootLandmarks_ skips the distance step
   * but still rebuilds the browser.
   */
  public void updateRootDistances() {
    maxillaCuttingPanel_.resetPlaneColor();
    mandibleCuttingPanel_.resetPlaneColors();
    
    if (rootLandmarks_ != null) {
      for (AnatomicLandmark root : rootLandmarks_) {
        if (buttonMaxilla_.isSelected()) {
          maxillaCuttingPanel_.updateDistance(root);
        } else {
          mandibleCuttingPanel_.updateDistance(root);
        }
      }
    }
    
    updateRootPointObjectBrowser();
  }
  
  /**
   * Reacts to a landmark change in the active jaw. The cutting button visibility is updated with
   * true only when nextLandmark is null, the current osteotomy's control points are refreshed with
   * the constant passed for that mode, and plane visibility and ceph points are updated. Finally
   * the root list is reloaded and distances are recomputed; with neither button selected, only
   * these last two steps run.
   */
  public void anatomicLandmarksUpdated(AnatomicLandmark nextLandmark) {
    if (buttonMaxilla_.isSelected()) {
      maxillaCuttingPanel_.updateCuttingButtonVisibility(nextLandmark == null);
      if (maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_1PIECE) {
        maxillaCuttingPanel_.getLeFort1_1().tryToUpdateControlPoints(5);
      } else if (maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_2PIECE) {
        maxillaCuttingPanel_.getLeFort1_2().tryToUpdateControlPoints(6);
      } else if (maxillaCuttingPanel_.getMode() == MaxillaCuttingPanel.MODE_PERFORM_LEFORT_1_3PIECE) {
        maxillaCuttingPanel_.getLeFort1_3().tryToUpdateControlPoints(7);
      }
      maxillaCuttingPanel_.updatePlanesVisibility(false);
      maxillaCuttingPanel_.updateCephPointPanel();
    } else if (buttonMandible_.isSelected()) {
      mandibleCuttingPanel_.updateCuttingButtonVisibility(nextLandmark == null);
      if (mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_HUNSUCK) {
        mandibleCuttingPanel_.getBSSOHunsuck().tryToUpdateControlPoints(8);
      } else if (mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_BSSO_OBWEGESER) {
        mandibleCuttingPanel_.getBSSOObwegeser().tryToUpdateControlPoints(34);
      } else if (mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_INVERTED_L) {
        mandibleCuttingPanel_.getInvertedL().tryToUpdateControlPoints(25);
      } else if (mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_VERTICAL_RAMUS) {
        mandibleCuttingPanel_.getVerticalRamus().tryToUpdateControlPoints(26);
      } else if (mandibleCuttingPanel_.getMode() == MandibleCuttingPanel.MODE_PERFORM_GENIOPLASTY) {
        mandibleCuttingPanel_.getGenioplasty().tryToUpdateControlPoints(9);
      }
      mandibleCuttingPanel_.updatePlanesVisibility(false);
      mandibleCuttingPanel_.updateCephPointPanel();
    }
    
    // Reloaded here so the browser listener and updateRootDistances work on the current list.
    rootLandmarks_ = actionController_.getRootTips();
    updateRootDistances();
  }
  
  /**
   * Hides the browser panel when there are no root tips and shows it otherwise. Each row label is
   * the root's name, then ": ", then its annotation's measurement result; a root named A with
   * result X shows "A: X".
   */
  public void updateRootPointObjectBrowser()
  {
    ArrayList<AnatomicLandmark> roots = actionController_.getRootTips();
    
    if (roots.size() == 0) {
      rootPointObjGPanel_.setVisible(false); 
    } else {
      rootPointObjGPanel_.setVisible(true);
    }
    
    ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();

    for (AnatomicLandmark root : roots) {
      ObjectBrowserGroupGeneric.ObjectBrowserItem item = rootPointObjGrp_.new ObjectBrowserItem(
          root, root.getName() + ": " + root.getCAnnotation().getMeasurementResult());
      // Row selection mirrors the annotation's selected flag, which the listener sets, so a toggle
      // survives the rebuild.
      item.parameters.isUndefined = false;
      item.parameters.isSelected = root.getCAnnotation().isSelected();
      item.parameters.showCheckBox = false;
      item.parameters.isCheckBoxChecked = root.isChecked();
      item.parameters.showEyeIcon = false;
      item.parameters.showDeleteButton = true;
      item.parameters.showPropertiesButton = true;
      items.add(item);
    }
    
    // Replaces all rows, then resizes the panel chain to the browser's new height.
    rootPointObjGrp_.init(items, true);
    updateRootPointPanelSize();
  }
  
  /**
   * Sizes the root panel to width 277 and the browser's current height, has the active sub-panel
   * revalidate its root area, then recomputes this panel's fixed size from the new sub-panel
   * height.
   */
  private void updateRootPointPanelSize()
  {
    int height = rootPointObjGrp_.getHeight();
    LayoutTools.setComponentSize(rootPointObjGPanel_, 
        277, height);
    
    if (buttonMaxilla_.isSelected()) {
      maxillaCuttingPanel_.revalidateRootPanelSize();
    } else {
      mandibleCuttingPanel_.revalidateRootPanelSize();
    }
    
    updatePanelSize();
  }

  /**
   * Leaves auto-cut mode and returns at once if init never ran. Edited cuts are first saved as an
   * operation step. Then both segments are made visible, the plane switch is emptied, root-point
   * adding and display are turned off and ceph points shown. Finally root buttons are cleared, the
   * landmark configuration is set to -1, the session is torn down and the panel hidden.
   */
  public void closeAutoCutMode() {
    
    if (autoCut_ == null) {
      return;
    }
    
    if (m_autocutSession.isMaxillaCutsEdited() ||
        m_autocutSession.isMandibleCutsEdited()) {
      // cuts were edited, so save them as the initial position operation step
      saveInitialPosition();
    }
        
    // Both segments are made visible again, undoing the hiding done by the mode switches, and only
    // then is the controller notified.
    CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
    surgeryContainer_.setSegmentVisibilityRecursively(maxilla, true);
    CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
    surgeryContainer_.setSegmentVisibilityRecursively(mandible, true);
    
    actionController_.boneSegmentVisbilityChanged();
    
    rendererPanelRT_.getCubeRenderer().getSurgeryObjects().
      getSurgicalPlaneSwitch().removeAllChildren();
    
    actionController_.setRootLandmarkAddingEnabled(false);
    actionController_.setShowRootPoints(false);
    actionController_.setShowCephPoints(true, true);
    
    setRootPointButtonSelected(null, false);
    
    actionController_.setCurrentLandmarkConfiguration(-1);
    
    m_autocutSession.tearDown();
    setVisible(false);
  }
  
  /**
   * Runs on the calling thread, unlike doCuts; any monitor still open is closed first because the
   * field is shared. Progress moves through 1, 50, 80 and 90 around generating an operation state
   * named "Initial position" with type 6, refreshing the operation step browser and waiting for
   * the renderer. The finally block always closes the monitor.
   */
  private void saveInitialPosition() {
    try {
      if (progressMonitor != null) {
        progressMonitor.close();
        progressMonitor = null;
      }
      progressMonitor = new RxProgressMonitor(ui_.getWindowGlueOwner(), ui_, ResImg.L_PLEASE_WAIT+"...",
          "Generating Initial position", 0, 100, false, false);
      progressMonitor.setMillisToPopup(0);
      progressMonitor.setMillisToDecideToPopup(0);
      progressMonitor.setProgress(1);
      
      Thread showThread = new Thread()
      {
        @Override
        public void run()
        {
          progressMonitor.show();
        }
      };
      showThread.start();
      
      if (progressMonitor != null && progressMonitor.isCanceled())
        progressMonitor.close();
    
      int progress = 50;
      progressMonitor.setProgress(progress);
      
      String opStepName = "Initial position";

      ui_.generateOperationState(opStepName,
          6, null);
      
      progress = 80;
      progressMonitor.setProgress(progress);
      
      ui_.updateOperationStepObjectBrowser();
      
      progress = 90;
      progressMonitor.setProgress(progress);
      
      rendererPanelRT_.waitUntilFinished(false);
      
    } finally {
      if (progressMonitor != null) {
        progressMonitor.close();
        progressMonitor = null;
      }
    }
  }
  
  /**
   * True only after init has run and the session reports edited maxilla or mandible cuts; a null
   * autoCut_ or session gives false.
   */
  public boolean isCuttingInProgress() {
    if (autoCut_ == null) {
      return false;
    }
    
    if (m_autocutSession == null) {
      return false;
    }
    
    if (m_autocutSession.isMaxillaCutsEdited()) {
      return true;
    }
    
    if (m_autocutSession.isMandibleCutsEdited()) {
      return true;
    }
    
    return false;
  }
}
