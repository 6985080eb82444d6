/*
 * Hosts the 3D imaging panel: it holds the current patient, user and worklist entry and switches
 * between the sub-module UIs, each placed at a fixed card position. The sub-module label list is
 * built from feature checks, and the selected position is worked out from the same checks in the
 * same order, so the two methods must stay aligned. setPatient resets the view, enables or
 * disables the toolbar buttons and passes the patient's images to setImageList. updateImageList
 * filters decoded images before passing them on. Patient and user changes are also forwarded to
 * the volume imaging service.
 */
package torrotor.module;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.ceph.CephUI;
import torrotor.compare.SuperimposeUI;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.PanoramicUI;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.tools.VolumeImagingServiceImpl;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
  /**
   * Receives every patient and user change from setPatient and setUser, even before the main panel
   * exists.
   */
  private VolumeImagingServiceImpl volumeImagingServices;
  public IRxApplication m_App;
  public CWorklistEntry m_WorklistEntry;
  public VoxelCubeUI m_VoxelCubeUI;
  public PanoramicUI m_PanoramicUI;
  public SectionUI m_SectionUI;
  public TMJUI m_TMJUI;
  public SuperimposeUI m_CompareUI;
  public SurfaceScanUI m_SurfaceScanUI;
  public JawTrackingUI m_JawTrackingUI;
  public SurgeryUI m_SurgeryUI;
  public CephUI m_CephUI;
  private JPanel m_MainPanel;
  public JPanel m_ToolPanel;
  public MyCardLayout m_MainCardLayout;
  public ImageController m_ImageController;
  public CPatient m_CPatient;
  protected CUser m_CUser;
  /**
   * Enabled only while a patient is set; pressButton finds entries by component name, so each
   * button needs a unique name to be reachable.
   */
  public LinkedList<AbstractButton> m_Buttons = new LinkedList<>();

  /**
   * Decides which sub-modules are offered; getSubModules and getSelectedSubModule must query it in
   * the same order.
   */
  private Module3dFeatureQueryHelper m_featureQueryHelper;

  // the position of the submodules in their cardLayout
  protected int m_PanoramicIndex = 2;
  /**
   * These card positions stay fixed when features are disabled, unlike the list positions returned
   * by getSelectedSubModule; Explorer uses the literal position 1 in setSubModule.
   */
  protected int m_SectionIndex = 3;
  protected int m_TMJIndex = 4;
  protected int m_CompareIndex = 5;
  protected int m_SurfaceScanIndex = 6;
  protected int m_JawTrackingIndex = 7;
  protected int m_SurgeryIndex = 8;
  protected int m_CephIndex = 9;

  /**
   * Keyed by the same UI name that setControlPanel uses as the card constraint in m_ToolPanel.
   */
  HashMap<String, JScrollPane> m_ControlPanels = new HashMap<>();
  /**
   * When set, the next setPatient with a non-null patient clears it and asks the service to reload
   * the image list once.
   */
  public volatile boolean m_NeedToLoadImages = false;
  public JLabel m_GlobalStatusLabel = null; // overall status message label

  public boolean isModuleOrFeatureLicensed(int feature)
  {
    return m_App.isFeatureLicensed(feature);
  }

  public double getPixelSize()
  {
    return m_ImageController.getPixelSizeMM();
  }

  public void selectJawTrackingModule()
  {
    selectSubModule(getIndex("J"));
  }

  public void selectSurgeryModule()
  {
    selectSubModule(getIndex("SU"));
  }

  @Override
  public void pressButton(String name)
  {
    // Linear scan: the first button whose name equals the argument is clicked, which runs its
    // listeners on the calling thread. Null entries and non-matching names are only logged.
    for (AbstractButton ab : m_Buttons)
    {
      if (ab != null)
      {
        String abActionName = ab.getName();
        if ((abActionName != null) && (abActionName.equals(name)))
        {
          RxLogWriter.LOG.debug("Img3DModule:pressButton:" + name + ":found:pressing...");

          ab.doClick();

          return;
        }
        RxLogWriter.LOG.debug("Img3DModule:pressButton:" + abActionName);
      }
      else
      {
        RxLogWriter.LOG.debug("Img3DModule:pressButton:ab==null");
      }
    }
    RxLogWriter.LOG.debug("Img3DModule:pressButton:" + name + ":not found...");
  }

  @Override
  public String[] getSubModules()
  {
    LinkedList<String> subs = new LinkedList<>();

    // Explorer is always first. With only panoramic and TMJ enabled the result is [Explorer,
    // Panoramic, TMJ].
    subs.add(new String(ResImg3D.L_EXPLORER));

    if (m_featureQueryHelper.isPanoramicEnabled())
    {
      subs.add(new String(ResImg3D.L_PANORAMIC));
    }

    if ((m_featureQueryHelper.isSectionalEnabled()) || (m_featureQueryHelper.isImplantEnabled()))
    {
      // One slot covers both features: the implant label wins when implants are enabled, otherwise
      // the cross-section label is used.
      subs.add(new String(m_featureQueryHelper.isImplantEnabled() ? ResImg3D.L_IMPLANTS : ResImg3D.L_CROSS_SECTION));
    }

    if (m_featureQueryHelper.isTMJEnabled())
    {
      subs.add(new String(ResImg3D.L_TMJ));
    }

    if (m_featureQueryHelper.isCompareEnabled())
    {
      subs.add(new String(ResImg3D.L_SUPERIMPOSE));
    }

    if (m_featureQueryHelper.isSurfaceScanEnabled())
    {
      subs.add(new String(ResImg3D.L_SURFACE));
    }

    if (m_featureQueryHelper.isJawTrackingEnabled())
    {
      // This literal must match the one tested in setSubModule.
      subs.add(new String("Jaw Motion"));
    }

    if (m_featureQueryHelper.is3dCephEnabled())
    {
      subs.add(new String(ResImg3D.L_3DCEPH));
    }

    if (m_featureQueryHelper.isSurgeryEnabled())
    {
      subs.add(new String(ResImg3D.L_SURGERY));
    }

    String[] array = new String[subs.size()];
    subs.toArray(array);

    return array;
  }

  @Override
  public boolean setSubModule(String subFeature)
  {
    // Each label is tested independently and mapped to its fixed card position. An unknown label
    // returns false, and a null argument throws a NullPointerException.
    boolean ret = false;

    if (subFeature.equals(ResImg3D.L_EXPLORER))
    {
      ret = selectSubModule(1);
    }
    if (subFeature.equals(ResImg3D.L_PANORAMIC))
    {
      ret = selectSubModule(m_PanoramicIndex);
    }
    if ((subFeature.equals(ResImg3D.L_IMPLANTS)) || (subFeature.equals(ResImg3D.L_CROSS_SECTION)))
    {
      ret = selectSubModule(m_SectionIndex);
    }
    if (subFeature.equals(ResImg3D.L_TMJ))
    {
      ret = selectSubModule(m_TMJIndex);
    }
    if (subFeature.equals(ResImg3D.L_SUPERIMPOSE))
    {
      ret = selectSubModule(m_CompareIndex);
    }
    if (subFeature.equals(ResImg3D.L_SURFACE))
    {
      ret = selectSubModule(m_SurfaceScanIndex);
    }
    if (subFeature.equals("Jaw Motion"))
    {
      ret = selectSubModule(m_JawTrackingIndex);
    }
    if (subFeature.equals(ResImg3D.L_3DCEPH))
    {
      ret = selectSubModule(m_CephIndex);
    }
    if (subFeature.equals(ResImg3D.L_SURGERY))
    {
      ret = selectSubModule(m_SurgeryIndex);
    }

    return ret;
  }

  @Override
  public int getSelectedSubModule()
  {
    if (getCurrentUI() != null)
    {

      // Counts the enabled sub-modules in getSubModules order until the current UI matches.
      // Example: panoramic disabled, sectional enabled and SectionUI current gives 1. The method
      // returns -1 when there is no current UI or it matches none of the enabled ones.
      int index = 0;

      if (getCurrentUI() == m_VoxelCubeUI) return index;
      if (m_featureQueryHelper.isPanoramicEnabled())
      {
        index++;
        if (getCurrentUI() == m_PanoramicUI) return index;
      }

      if ((m_featureQueryHelper.isSectionalEnabled()) || (m_featureQueryHelper.isImplantEnabled()))
      {
        index++;
        if (getCurrentUI() == m_SectionUI) return index;
      }

      if (m_featureQueryHelper.isTMJEnabled())
      {
        index++;
        if (getCurrentUI() == m_TMJUI) return index;
      }

      if (m_featureQueryHelper.isCompareEnabled())
      {
        index++;
        if (getCurrentUI() == m_CompareUI) return index;
      }

      if (m_featureQueryHelper.isSurfaceScanEnabled())
      {
        index++;
        if (getCurrentUI() == m_SurfaceScanUI) return index;
      }

      if (m_featureQueryHelper.isJawTrackingEnabled())
      {
        index++;
        if (getCurrentUI() == m_JawTrackingUI) return index;
      }

      if (m_featureQueryHelper.is3dCephEnabled())
      {
        index++;
        if (getCurrentUI() == m_CephUI) return index;
      }

      if (m_featureQueryHelper.isSurgeryEnabled())
      {
        index++;
        if (getCurrentUI() == m_SurgeryUI) return index;
      }
    }

    return -1;
  }

  public void setControlPanel(String ui, JPanel controlPanel)
  {
    // The scroll step is smaller on macOS, 5 against 40 pixels per unit.
    JScrollPane scrollPane = PanelFactory.wrapInAScrollPane(controlPanel, true);

    if (UITools.isMac())
    {
      scrollPane.getVerticalScrollBar().setUnitIncrement(5);
    }
    else
    {
      scrollPane.getVerticalScrollBar().setUnitIncrement(40);
    }

    m_ControlPanels.put(ui, scrollPane);
    // The ui string is the card name, so the control panel can later be shown with the card layout
    // by that name.
    m_ToolPanel.add(scrollPane, ui);

    if (m_ToolPanel.getComponentCount() == 0)
    {
      m_ToolPanel.add(scrollPane);
    }
  }

  @Override
  public void setPatient(CPatient cpatient)
  {
    // Before the main panel exists there is no UI to reset, so only the patient is stored and
    // forwarded.
    if (m_MainPanel == null)
    {
      // the panel is not initialized yet: only remember the patient
      m_CPatient = cpatient;
      volumeImagingServices.setPatient(m_CPatient);

      return;
    }

    /** Check any running task before Patient change */
    runOnLeaveModuleTasks(getCurrentUI());

    // clear old status message
    if (m_GlobalStatusLabel != null) m_GlobalStatusLabel.setText(" ");

    // switch to the "E" card
    m_MainCardLayout.show(m_MainPanel, "E");

    // to overwrite the previous selection
    m_WorklistEntry = null;

    m_CPatient = cpatient;
    volumeImagingServices.setPatient(m_CPatient);

    // A null patient disables all buttons and clears the image list.
    boolean enabled = m_CPatient != null;

    for (AbstractButton button : m_Buttons)
    {
      if (button != null)
      {
        button.setEnabled(enabled);
      }
    }

    boolean resetCurrentImage = true;

    // set empty menu and return
    if (!enabled)
    {
      RxLogWriter.LOG.debug("Img3DModule:setPatient");
      setImageList(null, false, resetCurrentImage);

      return;
    }

    // The cast requires getImageList to return a LinkedList; any other List type throws
    // ClassCastException.
    LinkedList<ImageInfo> infos = (LinkedList<ImageInfo>) cpatient.getImageList();
    Hashtable<Integer, ?> cdimagehs = cpatient.getCDImageHashtableCopy();
    ArrayList<CDecodedImage> cdimages = new ArrayList<>();

    // Copies the decoded images out of the hashtable copy. Their order follows the hashtable's
    // iteration, which has no defined order.
    for (Iterator<?> iter = cdimagehs.values().iterator(); iter.hasNext();)
    {
      CDecodedImage cdi = (CDecodedImage) iter.next();
      cdimages.add(cdi);
    }

    setImageList(infos, cdimages, false, resetCurrentImage);

    if (m_NeedToLoadImages)
    {
      m_NeedToLoadImages = false;
      volumeImagingServices.updateImageList(resetCurrentImage);
    }
  }

  @Override
  public void setWorklistEntry(CWorklistEntry worklistEntry)
  {
    CPatient cpatient = worklistEntry.getCPatient();

    // The order matters: setPatient nulls m_WorklistEntry, so the entry is assigned after it
    // returns.
    setPatient(cpatient);

    // set selected worklist entry
    m_WorklistEntry = worklistEntry;
  }

  public void updateImageList(ArrayList<CDecodedImage> images)
  {
    LinkedList<ImageInfo> listImageInfo = new LinkedList<ImageInfo>();

    for (CDecodedImage cd : images)
    {
      ImageInfo ii = cd.getImageInfo();
      // Only images of type 5 with subtype 1 are kept in the first pass.
      if ((ii.getImageType() == 5) && (ii.getImageSubType() == 1))
      {
        listImageInfo.add(ii);
      }
    }

    // Type 8 images are added only when surface scan is enabled. Only then is the whole list, type
    // 5 entries included, sorted by image ID from highest to lowest. Otherwise the input order is
    // kept.
    if (m_featureQueryHelper.isSurfaceScanEnabled())
    {
      // add images of type 8 only when the surface module is enabled, newest first

      for (CDecodedImage cd : images)
      {
        ImageInfo ii = cd.getImageInfo();
        if (ii.getImageType() == 8)
        {
          listImageInfo.add(ii);
        }
      }

      Comparator<ImageInfo> comparator = new Comparator<ImageInfo>()
      {

        @Override
        public int compare(ImageInfo o1, ImageInfo o2)
        {
          ImageInfo i1 = o1;
          ImageInfo i2 = o2;
          int res = 0;
          // Returns 1 when the first ID is smaller, so larger IDs come first: IDs 3, 7, 5 become
          // 7, 5, 3. Equal IDs return 0, and Collections.sort is stable, so their relative order
          // is kept.
          if (i1.getImageID() < i2.getImageID()) res = 1;
          else if (i1.getImageID() > i2.getImageID()) res = -1;
          return res;
        }
      };
      Collections.sort(listImageInfo, comparator);
      comparator = null;
    }

    setImageList(listImageInfo, images, true, false);

  }

  private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list)
  {
    // Keeps every entry whose subtype is not 110 and then empties the caller's list, so the
    // argument must not be used afterwards.
    LinkedList<ImageInfo> profaceList = new LinkedList<>();

    for (ImageInfo ii : list)
    {
      if (ii.getImageSubType() != 110)
      {
        profaceList.add(ii);
      }
    }

    list.clear();
    return profaceList;
  }

  @Override
  public void setUser(CUser cuser)
  {
    // Stored locally and forwarded to the imaging service in the same call.
    m_CUser = cuser;
    volumeImagingServices.setUser(m_CUser);
  }

  public ImageController getImageController()
  {
    return m_ImageController;
  }

  public VoxelCubeUI getVoxelCubeUI()
  {
    if (m_VoxelCubeUI != null)
    {
      return m_VoxelCubeUI;
    }

    return null;
  }
}
