/*
 * A Swing panel that shows one or more image frames above an overview strip that can be shown or
 * hidden. It lets the user choose image layouts and saves them, and it runs device captures
 * through an RxPmiiApi that is created once and reused. Showing or hiding the overview goes from
 * showOverview to onShowOverview. That method either restores the stored overview height or gives
 * the whole height to the frames, split evenly among m_ImageFrames. Each capture method calls
 * captureWithPmii, reads the images left in pmiiApi, sorts or decodes them, sends them to 2D, 3D
 * or study views, and then clears pmiiApi. Layout choices are written back as per-user global
 * settings, both through the base proxy and into the local RxSettings cache.
 */
package renvitec.module;

import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.LayoutChooserDlgExt;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.RxPmiiApi;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import cyrerex.WindowGlue;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Implements several listener and service interfaces, so one instance receives overview toggles,
 * persistence events and capture requests, and all of them act on the same frames, overview panel
 * and pmiiApi.
 */
public class XRayModule extends RxPanel  implements IRxImagingModule,IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener,ISecondOpinionSynchronizer{

   protected IImagingProxy        m_ImagingProxy;


   protected IRxApplication       m_App;
   protected Frame         m_MainFrame;

   protected CPatient m_CPatient;
   protected CUser m_CUser;

   public CWorklistEntry m_WorklistEntry;
   protected AbstractButton        m_ButtonShowOverview;
   protected ImgOverviewPanel2     m_OverviewPanel;
  
   /**
    * The frames split the available height equally, because every resize divides by this list's
    * size; with three frames and 840 pixels free, each frame gets 280.
    */
   protected LinkedList<MainImageFrame>  m_ImageFrames;
   /**
    * True only while onCaptureViso runs; its finally block resets it even when the capture throws.
    */
   private boolean m_VisoCapturing = false;
   /**
    * Static, so every instance shares it; it is true only during a Viso capture and is reset in
    * the same finally block as m_VisoCapturing.
    */
   public static boolean m_pmbridgeVisoActive = false;
   /**
    * Created once by initPmiiApi and reused; each capture path clears its saved images after
    * reading them.
    */
   private RxPmiiApi pmiiApi;
   JPanel fullscreenmain;
   JPanel m_ToolBarBuffer;
   /**
    * Volatile so a write from another thread is seen here; while it is true, showOverview updates
    * the button but skips the layout work in onShowOverview.
    */
   private volatile boolean m_PreparingImage;
   ImageAdjustment m_ImageAdjustmentDlg;

   /**
    * When non-null, showOverview puts the overview panel back into this container and then sets
    * the field to null, so the move happens only once.
    */
   Container m_OldParent = null;
   
   
   /**
    * When the overview is requested while an ImageAdjustment dialog exists, the dialog is hidden
    * first. If the overview had been placed elsewhere, it is returned to m_OldParent, resized, and
    * its tab buttons are hidden.
    */
   @Override
   public void showOverview (boolean isShown) {      
      if(m_ImageAdjustmentDlg!=null && isShown){
        if(m_ImageAdjustmentDlg.isShowing()){
          m_ImageAdjustmentDlg.setVisible(false);                  
        }
         if(m_OldParent!=null && m_OverviewPanel.getParent()!=null){
             m_OverviewPanel.getParent().remove(m_OldParent);
             m_OldParent.add(m_OverviewPanel);
             Dimension d = m_OldParent.getSize();               
             sizeImageBrowser(d);
             m_OverviewPanel.showTabButtons(false);
             m_OverviewPanel.resize();

             m_OldParent = null;
         }
      }
      // The button state must be set before onShowOverview runs, because that method reads the
      // target visibility from the button's selection, not from isShown.
      m_ButtonShowOverview.setSelected(isShown);
      // Skipped while an image is being prepared or before the overview panel exists; the button
      // still shows the requested state.
      if(!m_PreparingImage && m_OverviewPanel!=null)
         onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
      revalidate();
      repaint();
           
   }
     
   /**
    * Makes the overview's visibility match the source button and resizes the frames to fit. It
    * does nothing when the panel already has that visibility, so repeated calls are harmless.
    */
   protected void onShowOverview (ActionEvent e) {
      AbstractButton source = (AbstractButton) e.getSource();

      boolean setVisible = source.isSelected();
      boolean isVisible = m_OverviewPanel.isVisible();
      if(setVisible == isVisible){
         RxLogWriter.LOG.debug("Already the same status:"+isVisible+":"+m_OverviewPanel.getSize());
         return;
      }

      m_OverviewPanel.setVisible(setVisible);

        if (source.isSelected())
        {            
           // Showing: the overview takes its stored or minimum height, and the frames share what
           // remains.
           resizeImageBrowserToStoredHeight();
        }
        else
        {
            // Overview hidden: the image frames share the whole height
            Dimension size = getSize();
            // Before layout the size is zero, and no preferred sizes are set. Example with no
            // adjustment dialog: a 1200x900 module, a 40-pixel toolbar buffer and two frames give
            // each frame 936x430.
            if(size.height>0 && size.width>0){
               size.height -=m_ToolBarBuffer.getHeight();
               int adjustmentw = 264;
               if(m_ImageAdjustmentDlg!=null){
                  adjustmentw = ImageAdjustment.m_PanelWidth;
               }
               Dimension newsize = new Dimension(size.width-adjustmentw,size.height/m_ImageFrames.size());   
               RxLogWriter.LOG.debug("XRayModule:onShowOverview:Setting Preferred Size:"+newsize);
               m_ImageFrames.forEach((f) -> {
                  f.getMainPanel().setPreferredSize(newsize);
               });
            }
        }
      // Revalidating the full-screen container makes the layout manager apply the new preferred
      // sizes.
      fullscreenmain.revalidate();
      repaint();
      // The overview thumbnails are refreshed on the event thread once the current handler,
      // including the revalidation above, has finished.
      SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
         m_ImageFrames.forEach((f) -> {
            f.refreshOverViewImage();
         });
      }
      });
   }

  /**
   * Splits the height between the overview and the frames. The overview gets its stored height
   * when one is set, otherwise its minimum height, capped at the height left after the toolbar
   * buffer.
   */
  private void resizeImageBrowserToStoredHeight ()  {
        // Update to new shown height
        Dimension size = getSize();
        RxLogWriter.LOG.debug("module size:"+size);
        // A panel that has not been laid out reports zero size; the method then returns without
        // changing any sizes.
        if(size.width==0 || size.height==0){
           size.width = 1000;
           size.height = 1000;
           return;
        }
        int ho = m_OverviewPanel.getMinimumSize().height;
        if (m_OverviewPanel.m_StoredHeight > 0)
        {
            ho = m_OverviewPanel.m_StoredHeight;
            RxLogWriter.LOG.debug("using stored height:"+ho);
        }
        size.height -=m_ToolBarBuffer.getHeight();

        // The cap keeps the height left for the frames from going negative.
        if (ho > size.height)
        {
            ho = size.height;
            RxLogWriter.LOG.debug("adjusting stored height:"+ho);                
        }
        Dimension lower = new Dimension(size.width, ho);
        int adjustmentw = ImageAdjustment.m_PanelWidth;
        if(m_ImageAdjustmentDlg!=null){
            JPanel controlpanel = m_ImageAdjustmentDlg.getInnerPanel();
            lower.width -=  controlpanel.getWidth();
            RxLogWriter.LOG.debug("ControlPanel WIDTH:"+controlpanel.getWidth()+":xray width:"+size.width+":lower width:"+lower.width+":AW:"+adjustmentw);
         }

        // Example: a 1200x900 module, a 40-pixel toolbar buffer, a stored height of 300, panel
        // width W and two frames give the overview (1200-W)x300 and each frame (1200-W)x280.
        m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw,ho));
        Dimension frameSize = new Dimension(size.width-adjustmentw,(size.height-ho)/m_ImageFrames.size());
        m_ImageFrames.forEach((f) -> {                
            f.getMainPanel().setPreferredSize(frameSize);            
            // Clearing the maximum and minimum sizes leaves only the preferred size to constrain
            // each frame.
            f.getMainPanel().setMaximumSize(null);                
            f.getMainPanel().setMinimumSize(null);  
           
        });              
        sizeImageBrowser(lower);
     

    }
   
   /**
    * Opens the layout chooser for the selected frame, filled with the user templates and with the
    * user's saved default, row and column layouts from global settings 803, 804 and 805. On OK it
    * applies the chosen layout and saves the settings.
    */
   protected void onSelectLayout () {
      ImageLayout      layout = getSelectedMainFrame().getCurrentLayout();
      ArrayList<CTemplate>   userTemplates = null;
      // A failed template lookup is only logged; the dialog then gets null templates.
      try {
         userTemplates = m_ImagingProxy.selectCTemplates();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
      }
      boolean         bEnableSetAsDefault = false;
      // Only users with permission 52 get the option to store the choice as their default.
      if (m_CUser.hasPermission(52)) {
         bEnableSetAsDefault = true;
      }
      LayoutChooserDlgExt layoutDlg = new LayoutChooserDlgExt(m_MainFrame, layout,
        userTemplates, bEnableSetAsDefault);      
      GlobalSetting layoutSettingsUserRowLayout = RxSettings.getGlobalSetting(804, m_CUser.getPersonID());
      // A stored value that deserializes to null is skipped, so the dialog keeps its own value for
      // that slot.
      if (layoutSettingsUserRowLayout != null && layoutSettingsUserRowLayout.getStringValue()!=null) {
         String s = layoutSettingsUserRowLayout.getStringValue();
         ImageLayout userLayout = ImageLayout.deserializeFromString(s);
         if (userLayout != null) {
            layoutDlg.setUserRowLayout(userLayout);
            RxLogWriter.LOG.debug("Got user row Layout from settings: " + userLayout.getLayoutAsString());
         }
      }
      GlobalSetting layoutSettingsUserColLayout = RxSettings.getGlobalSetting(805, m_CUser.getPersonID());
      if (layoutSettingsUserColLayout != null && layoutSettingsUserColLayout.getStringValue()!=null) {
         String s = layoutSettingsUserColLayout.getStringValue();
         ImageLayout userLayout = ImageLayout.deserializeFromString(s);
         if (userLayout != null) {
            layoutDlg.setUserColumnLayout(userLayout);
            RxLogWriter.LOG.debug("Got user column Layout from settings: " + userLayout.getLayoutAsString());
         }
      }
      GlobalSetting layoutSettings = RxSettings.getGlobalSetting(803, m_CUser.getPersonID());
      if (layoutSettings != null && layoutSettings.getStringValue()!=null) {
         String s = layoutSettings.getStringValue();
         ImageLayout prefferdLayout = ImageLayout.deserializeFromString(s);
         if (prefferdLayout != null) {
            layoutDlg.setSelectedLayout(prefferdLayout);
            RxLogWriter.LOG.debug("Got default Layout from settings: " + prefferdLayout.getLayoutAsString());
         }
      }
      else RxLogWriter.LOG.debug("Not found default Layout from settings");
      layoutDlg.setVisible(true);
      // Any result other than OK leaves the frame and the settings unchanged.
      if (layoutDlg.getReturnValue() == JOptionPane.OK_OPTION) {
         try {
            layout = layoutDlg.getSelectedLayout();
            if (layout != null) {
               // The frame's study and template state is cleared before the new layout is set, and
               // then the layout is fitted to the number of images.
               getSelectedMainFrame().clearStudyAndTemplateState();
               getSelectedMainFrame().setUserDefinedLayout(layout);
               getSelectedMainFrame().setImageLayoutByImageCount();
               if (layoutDlg.isSetAsDefault()) {
                  GlobalSetting newSetting = new GlobalSetting();
                  newSetting.setSKey(803);
                  newSetting.setStringValue(ImageLayout.serializeToString(layout));
                  newSetting.setPersonID(m_CUser.getPersonID());
                  newSetting.setUpdatedBy(m_CUser.getPersonID());
                  // Replaces the setting when one was found earlier and inserts it otherwise. The
                  // object returned by the proxy, not the local one, goes into the RxSettings
                  // cache, so the server and the cache hold the same record.
                  if (layoutSettings != null) {
                     newSetting = m_App.getBaseProxy().replaceGlobalSettingValue(newSetting);
                     RxSettings.replaceGlobalSetting(layoutSettings, newSetting);
                  }
                  else {
                     newSetting = m_App.getBaseProxy().insertGlobalSettingValue(newSetting);
                     RxSettings.addGlobalSetting(newSetting);
                  }
                  RxLogWriter.LOG.debug("Setting as default: Layout: " + layout.getLayoutAsString() + " index: " + layoutDlg.getSelectedIndex());
               }
               // Unlike the default layout, the custom row and column layouts are saved on every
               // OK, whether or not set-as-default was chosen.
               GlobalSetting newLayoutSettingsUserRowLayout = new GlobalSetting();
               newLayoutSettingsUserRowLayout.setSKey(804);
               String rowLayputStr = ImageLayout.serializeToString(layoutDlg.getCustomRowLayout());               
               newLayoutSettingsUserRowLayout.setStringValue(rowLayputStr);
               newLayoutSettingsUserRowLayout.setPersonID(m_CUser.getPersonID());
               newLayoutSettingsUserRowLayout.setUpdatedBy(m_CUser.getPersonID());
               if (layoutSettingsUserRowLayout != null) {
                  newLayoutSettingsUserRowLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserRowLayout);
                  RxSettings.replaceGlobalSetting(layoutSettingsUserRowLayout, newLayoutSettingsUserRowLayout);
               }
               else {
                  newLayoutSettingsUserRowLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserRowLayout);
                  RxSettings.addGlobalSetting(newLayoutSettingsUserRowLayout);
               }
               RxLogWriter.LOG.debug("Setting as user row layout: " + layoutDlg.getCustomRowLayout().getLayoutAsString());

               GlobalSetting newLayoutSettingsUserColLayout = new GlobalSetting();
               newLayoutSettingsUserColLayout.setSKey(805);
               String colLayoutStr = ImageLayout.serializeToString(layoutDlg.getCustomColumnLayout());
               newLayoutSettingsUserColLayout.setStringValue(colLayoutStr);
               newLayoutSettingsUserColLayout.setPersonID(m_CUser.getPersonID());
               newLayoutSettingsUserColLayout.setUpdatedBy(m_CUser.getPersonID());
               if (layoutSettingsUserColLayout != null) {
                  newLayoutSettingsUserColLayout = m_App.getBaseProxy().replaceGlobalSettingValue(newLayoutSettingsUserColLayout);
                  RxSettings.replaceGlobalSetting(layoutSettingsUserColLayout, newLayoutSettingsUserColLayout);
               }
               else {
                  newLayoutSettingsUserColLayout = m_App.getBaseProxy().insertGlobalSettingValue(newLayoutSettingsUserColLayout);
                  RxSettings.addGlobalSetting(newLayoutSettingsUserColLayout);
               }
               RxLogWriter.LOG.debug("Setting as user col layout: " + layoutDlg.getCustomColumnLayout().getLayoutAsString());

               repaint();
            }
         }
         catch (Throwable ex) {
            // Any Throwable from the steps above ends up here and is only logged. Steps already
            // done, such as the layout applied to the frame or a setting already saved, stay in
            // effect.
            RxLogWriter.LOG.error(ex);
         }
      }
   }
   
   /**
    * Repaints the overview now and revalidates it later on the event thread, after the current
    * event finishes.
    */
   private void sizeImageBrowser(Dimension d){
        m_OverviewPanel.repaint();
        SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {           
            m_OverviewPanel.revalidate();
         }
        });
    }
  
   /**
    * Runs a Viso capture and, unless the application runs as a viewer, sorts the saved images and
    * opens them in the 3D or 2D view. Returns a copy of the saved images, or null if anything
    * throws.
    */
   @Override
   public List<CImage> onCaptureViso () {
      try {
    	 RxLogWriter.LOG.debug("XRayModule:onCaptureViso:started");
    	 m_VisoCapturing = true;
         m_pmbridgeVisoActive = true;
         I3DImagingServices volumeImagingService = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
         IRx3dImagingModule module3d = (IRx3dImagingModule) m_App.getServiceProvider(IRx3dImagingModule.class);
         // The always-on-top frame is hidden while the capture runs and shown again once it
         // returns.
         JFrame f = WindowGlue.getAlwaysOnTopFrame();
         if(f!=null){
            f.setVisible(false);
         }
         captureWithPmii(m_App, PmiiDevice.VISO);
         if(f!=null){
            f.setVisible(true);  
         }
          
         if (!RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
        	LinkedList<CImage> images2d = new LinkedList<CImage>();
	        LinkedList<CImage> images3d = new LinkedList<CImage>();
	        LinkedList<CImage> imagesProface = new LinkedList<CImage>();
	        for(CImage image : pmiiApi.getSavedImages()) {
	     	   // Type 5 with subtype 1 goes to the 3D list and type 8 to its own list; everything
	     	   // else, including type 5 with another subtype, counts as 2D.
	     	   if(image.getImageType() == 5 && image.getImageSubType() == 1) {
	     		   images3d.add(image);     		   
	     	   }
	     	   else if(image.getImageType() == 8) {
	     		   imagesProface.add(image);
	     	   }else {
	     		   images2d.add(image);
	     	   }
	        }
	        
	        // The type 8 images are updated through the proxy with the current user's token, but
	        // only when 3D images came from the same capture.
	        if(!images3d.isEmpty() && !imagesProface.isEmpty()) {
	        	for(CImage profaceImage : imagesProface) {
	        		m_ImagingProxy.updateImage(profaceImage,m_App.getCurrentUser().getUserToken());
	        	}    					        	   			        	
	        }
	        if(!imagesProface.isEmpty()) {
	        	createProFaceOverlays(imagesProface, images3d, volumeImagingService);
	        }	        
	        // Cleared here, before the views are switched, and again in finally.
	        m_VisoCapturing = false;
	        // The 3D module is selected and its current image cleared before any of these images
	        // are shown there.
	        if(!images3d.isEmpty() || !imagesProface.isEmpty()) {
	        	m_App.selectModule(module3d,true);				        
	        	volumeImagingService.setCImage(null, false);
	        }
	        // 3D images take precedence over the type 8 list, which takes precedence over plain
	        // 2D; only one of the three show calls runs.
	        if(!images3d.isEmpty()) {		        	
	        	show3dImages(images3d, images2d, volumeImagingService);
	        } else if(!imagesProface.isEmpty()) {
	        	showProFaceImage(imagesProface.getFirst(), images2d, volumeImagingService);		        	
	        } else if(!images2d.isEmpty()) {		        
	        	show2dImages(images2d);
	        }
        }
         
         // The copy is needed because pmiiApi is cleared on the next line, while the deferred loop
         // below and the caller still use these images.
         final ArrayList<CImage> retval = new ArrayList<>(pmiiApi.getSavedImages());
         pmiiApi.clear();         
         // Adding the images is deferred to the event thread; an exception there is only logged
         // and cannot change the value already returned.
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run(){
               try{
                RxLogWriter.LOG.debug("got num images: "+retval.size());
                  for(CImage cimage:retval){
                     CDecodedImage cdimage = new CDecodedImage(cimage);                  
                     addImage(cdimage);                  
                  }
               }catch(Exception exc){
                  RxLogWriter.LOG.catching(exc);
               }
            }
            
         });
         
         return retval;
         
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("XRayModule:onCaptureViso:Exception while capturing: " + e);
         return null;
      } finally {
    	  // Both flags are reset on every exit, whether a normal return or an exception.
    	  m_VisoCapturing = false;
          m_pmbridgeVisoActive = false;
      }
   }   
   
   /**
    * Captures with the PROSCANNER2 device and shows the saved images as 2D. The returned list is
    * always new and empty, and errors are only logged.
    */
   public LinkedList<CDecodedImage> onCaptureProscanner2 () {
      try {
         captureWithPmii(m_App, PmiiDevice.PROSCANNER2);
         show2dImages(pmiiApi.getSavedImages());
         pmiiApi.clear();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("XRayModule:onCaptureProscanner2:Exception while capturing: " + e);
      }
      
      return new LinkedList<CDecodedImage>();
   }
   
   /**
    * Captures into a given study. The selected frame is switched to that study first; the captured
    * images are then decoded, split into new scans and updated ones, stored through
    * StudyPersistenceTools, and the frame is redrawn.
    */
   public void onCaptureProscanner2Study (CStudy cstudy,CImagingPlan cimagingplan) {
      LinkedList<CDecodedImage> decodedImages = new LinkedList<CDecodedImage>();
      try {
         // The frame is reset to the study's layout only when it shows no study or a different
         // one, so repeated captures into the open study keep what is on screen.
         if(getSelectedMainFrame().getStudy()==null || 
            getSelectedMainFrame().getStudy()!=null &&
             getSelectedMainFrame().getStudy().getStudyID()!=cstudy.getStudyID()){
            getSelectedMainFrame().closeAll();
            getSelectedMainFrame().setStudyLayout(cstudy);
         }
         
         captureWithPmii(m_App, PmiiDevice.PROSCANNER2, cstudy, cimagingplan);         
         LinkedList<CDecodedImage> updatedImages = new LinkedList<CDecodedImage>();
         for(CImage image:pmiiApi.getSavedImages()){
            //we need to decode it
            CDecodedImage cdi = new CDecodedImage(image);
            cdi.decode(true);            
            boolean isNewScan = false;
            // A decoded image size above zero marks a new scan; zero or less sends the image to
            // the updated list.
            if(cdi.getImageInfo().getImageSize()>0){
               isNewScan = true;
            }
            // Images that carry an image array have their image regenerated from it.
            if(image.getArrImage()!=null){
               cdi.regenerateImage();
            }
            if(isNewScan){
               decodedImages.add(cdi);
            }else{
               updatedImages.add(cdi);
            }
         }
         StudyPersistenceTools.assignSavedProscanner2ImagesToStudy(m_ImagingProxy,cstudy, decodedImages,updatedImages,m_WorklistEntry,m_CPatient,m_CUser);
         // The reset and repaint come only after the images have been assigned to the study.
         getSelectedMainFrame().resetDisplayImages();
         getSelectedMainFrame().repaintFrame();
         pmiiApi.clear();
      }
      catch (Exception e) {
         RxLogWriter.LOG.catching(e);
         RxLogWriter.LOG.error("onCaptureProscanner2Study:Exception while capturing: " + e);
      }
   }
      
   
   /**
    * Creates the capture API once, passing the main window handle, which may be null. Later calls
    * return at once, so setPmiiApiFields runs only on first creation.
    */
   private void initPmiiApi (final IRxApplication app) throws PmiiApiLoadingException, PmiiCaptureException {      
      if (pmiiApi == null) {
         pmiiApi = new RxPmiiApi(getMainWindowHandle(app), app.getResourceProxy());
         setPmiiApiFields(app);
      }
   }
   
   /**
    * Looks up the native top-level window whose title equals the primary stage's title and returns
    * its raw pointer value. Returns null on macOS, when the stage or its title is missing, when no
    * window matches, or when the lookup throws; each failure is logged at info level.
    */
   private Long getMainWindowHandle (IRxApplication app) {
      Long handle = null;
      if (!UITools.isMac()) {
         try {
             if(app.getPrimaryStage() != null && app.getPrimaryStage().getTitle() != null) {
                 WinDef.HWND hWnd = null;
                 // Passing null as the class name makes FindWindow match on the window title
                 // alone.
                 hWnd = User32.INSTANCE.FindWindow(null, app.getPrimaryStage().getTitle());
                 if (hWnd == null) {
                     RxLogWriter.LOG.info("Failed to get main window handle");
                 } else {
                     // Pointer.nativeValue turns the HWND into the plain long address that is
                     // handed to RxPmiiApi.
                     handle = Pointer.nativeValue(hWnd.getPointer());
                 }
             } else {
                 RxLogWriter.LOG.info("Failed to get main window handle. Primary stage not ready");
             }
         } catch(Exception e) {
             RxLogWriter.LOG.info("Failed to get main window handle: " + e);
         }
         

      }
      return handle;
   }
   
      

}
