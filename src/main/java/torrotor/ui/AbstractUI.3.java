/*
 * Base Swing panel for 3D imaging views that turns the views on screen into 2D snapshot images and
 * sends them to saving, printing or DICOM storage. It also switches measurement and annotation
 * modes through the shared ActionController. onSave2D shows a modal ViewSaveDlg seeded from local
 * settings, then hands the work to a background thread kept in m_GeneratePrintImages; onQuickshot
 * does the same without a dialog, using a ViewSaver. For every rendered BufferedImage, both
 * threads build a new CImage from the source image's info and attributes and derive its pixel size
 * from the matching row of m_PrintableImageInfos. The results are collected in m_PrintedCDimages.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.PanelFiFo;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.tools.LoginDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.TransferImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

/**
 * Subclasses must implement setPrintablePanels, which onSave2D calls before showing the dialog;
 * the other mode hooks below are empty by default.
 */
public abstract class AbstractUI   extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
    
    /**
     * Used by onMeasureMode, which calls closeLast(1) on it after every mode change.
     */
    protected PanelFiFo m_PanelFiFo;
    /**
     * Forced to selected whenever a measure or annotation mode changes.
     */
    protected JToggleButton m_ButtonShowOLns;
            
    
    /**
     * Parent frame for the ViewSaveDlg created by onSave2D.
     */
    protected Frame m_DialogOwner;
    public ImageController m_ImageController;
    public ActionController m_Controller;
    public Img3DModule m_Img3DModule;
    
    protected ViewSaveDlg m_ViewSaveDlg;
    
    /**
     * Filled before the worker loop runs, then set to null once every image has been wrapped in a
     * CDecodedImage.
     */
    Vector<BufferedImage> m_PrintableImages=null;
    /**
     * Volatile because onQuickshot reads it from the calling thread to tell whether a previous
     * generation thread is still alive.
     */
    public volatile Thread m_GeneratePrintImages=null;
    
    /**
     * Filled by the worker threads and set to null after saving, printing or storage has been
     * handed off.
     */
    public LinkedList<CDecodedImage> m_PrintedCDimages=null;
    
    /**
     * One row per printable image, matched by position to m_PrintableImages. Row entries as read
     * here: [0] snap type, [7] scale divisor, [8] incoherent-scale flag, [9] implant-centric flag.
     */
    public Object[][] m_PrintableImageInfos=null;
        
    
      /**
       * Returns null on every path. The snapshots are produced asynchronously and leave the method
       * through process2DImage, printCDImages or a DicomStorage3DDlg, depending on the dialog's
       * storage flag and the printing argument.
       */
      public LinkedList<CDecodedImage>  onSave2D(IImagingServices imagingServices, boolean printing, boolean dicom) {
        CImage cimg=getCurrentImage();
      
        new CDecodedImage(cimg);
       
      
         if(cimg==null) {
             JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
             return null;
         }
         final CImage image=cimg;
         boolean isSurfaceScanSnapshot2=false;
         if(this instanceof SurfaceScanUI)
             isSurfaceScanSnapshot2=true;
         final boolean isSurfaceScanSnapshot=isSurfaceScanSnapshot2;
        
       
         boolean printAsShownEnabled=true;
         // The license check for feature 108 is passed to the dialog as its dicomfullEnabled
         // argument.
         boolean dicomfullEnabled=m_Img3DModule.m_App.isFeatureLicensed(108);
        
         m_ViewSaveDlg=new ViewSaveDlg(m_DialogOwner, printing, !dicom, isSurfaceScanSnapshot, dicom, dicomfullEnabled);
        
         m_ViewSaveDlg.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
        
           
            // Key 530 defaults to 0 for DICOM and 1 otherwise, but the next line forces monochrome
            // for DICOM whatever is stored.
            boolean colorImg=CLocalSettings.getIntVal(530, dicom?0:1)==1;
            if(dicom)//FORCE black/white print in dicom
                colorImg=false;
           
            boolean largeImgslim=CLocalSettings.getIntVal(531, 0)==1;
            
          
            
            boolean singleImg=CLocalSettings.getIntVal(532, 1)==1;
            boolean largeFonts=CLocalSettings.getIntVal(533, 0)==1;
            boolean defaultPrintAsShown=CLocalSettings.getIntVal(534, 0)==1;
            int userDefinedFontSize=CLocalSettings.getIntVal(535, 0);
            boolean scaleFontWithVoxelSize=CLocalSettings.getIntVal(536, 0)==1;
            m_ViewSaveDlg.setDefaultOptions(colorImg, largeImgslim, singleImg, largeFonts, defaultPrintAsShown, printAsShownEnabled, userDefinedFontSize, scaleFontWithVoxelSize);
         
            // Writes the dialog's current choices back under the same keys 530 to 536, so the next
            // call to onSave2D reads them as its defaults.
            m_ViewSaveDlg.setAsDefaultPressed((e) -> {
                m_ImageController.setLocalSettingValue(531, m_ViewSaveDlg.largeImage()?1:0);
                m_ImageController.setLocalSettingValue(530, m_ViewSaveDlg.colorImage()?1:0);
                m_ImageController.setLocalSettingValue(532, m_ViewSaveDlg.singleImage()?1:0);
                m_ImageController.setLocalSettingValue(533, m_ViewSaveDlg.largeFonts()?1:0);
                m_ImageController.setLocalSettingValue(534, m_ViewSaveDlg.printAsShown()?1:0);
                m_ImageController.setLocalSettingValue(535, m_ViewSaveDlg.getFontSize());
                m_ImageController.setLocalSettingValue(536, m_ViewSaveDlg.scaleWithVoxelSize()?1:0);
                
            });
             
            // Must run before the dialog is shown, so the dialog knows which panels it will
            // render.
            setPrintablePanels();
              
            LoginDialog.centerOnComponent(this, m_ViewSaveDlg);
           
            // Blocks until the user closes the dialog; its return value is read right after.
            m_ViewSaveDlg.setVisible(true);     //modal
           
         
          // Cancelling or closing the dialog ends here, before any thread or progress monitor is
          // created.
          if(m_ViewSaveDlg.getReturnValue()!=JOptionPane.OK_OPTION)
              return null;
        
           
         // With both delays set to zero, the monitor pops up at once instead of waiting to
         // estimate the duration.
         final ProgressMonitor pm=new ProgressMonitor(this, ResImg3D.L_SAVE2D_GENERATING, " ", 0, 100);
         pm.setMillisToDecideToPopup(0);
         pm.setMillisToPopup(0);
         pm.setProgress(1);
        
        
         // The dialog's choices are copied into final locals so the anonymous Runnable can capture
         // them.
         final boolean scaleop=m_ViewSaveDlg.largeImage();
         final boolean colorImage=m_ViewSaveDlg.colorImage(); 
         m_ViewSaveDlg.singleImage();
        largeFonts=m_ViewSaveDlg.largeFonts();
         final boolean printAsShown=m_ViewSaveDlg.printAsShown();
         m_GeneratePrintImages=new Thread(new Runnable() {
            @Override
            public void run() {
                
                
                // Waits half a second before generating; an interrupt is swallowed and generation
                // continues.
                try {Thread.sleep(500);} catch (InterruptedException ex) {}
               
                m_PrintedCDimages=new LinkedList<CDecodedImage>();
                m_PrintableImages=null;
                try {
                    // getPrintableImages runs on the event dispatch thread, and the worker blocks
                    // until m_PrintableImages has been assigned.
                    SwingUtilities.invokeAndWait((() -> {
                          m_PrintableImages= m_ViewSaveDlg.getPrintableImages(pm);
                    }));
                }catch(Exception ex) {
                    ex.printStackTrace();
                    
                }
               
                pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE);
                m_PrintableImageInfos=m_ViewSaveDlg.getPrintablePanelInfos();
                int c=0;
               
                // c advances with each image so the image stays paired with its info row.
                for(final BufferedImage bi:m_PrintableImages) {
                    ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
                    imageInfo.setImageID(0);//NEW IMAGE
                    imageInfo.setImageSubType(2);
                    // Source type 8 and every surface-scan snapshot are stored as type 4; other
                    // types are kept.
                    if(imageInfo.getImageType()==8||isSurfaceScanSnapshot) {
                        imageInfo.setImageType(4); 
                    }
                    
                    CImage cimage=new CImage(imageInfo, null); 
                   
                    // Attributes of types 20 and 101 are dropped from the list given to the
                    // snapshot.
                    LinkedList<ImageAttrib> attribs=image.cloneAttributes();
                    LinkedList<ImageAttrib> remove=new LinkedList<ImageAttrib>();
                    
                    if(attribs!=null) {
                        for(ImageAttrib attr:attribs) {
                            if(attr.getAttribType()==20) 
                                remove.add(attr);
                            if(attr.getAttribType()==101) 
                                remove.add(attr);
                              
                        }
                    
                    }
                    
                    if(!remove.isEmpty()) {
                          RxLogWriter.LOG.debug("AbstractUI:onSave2D:removing calib attr from 2d snapshot:"+remove.size());
                          attribs.removeAll(remove);
                    }
                     cimage.setAttributes(attribs);
                   
                    // Records the source image's ID in attribute 8 of the snapshot.
                    cimage.replaceAttribute(8, image.getImageInfo().getImageID()); 
                  
                   
                    // Starts from the source pixel size; images without a usable info row keep it,
                    // apart from the large-image halving below.
                    double pixelsize=imageInfo.getPixelSize();
                   
                    // Rows past the end of the array, or null rows, skip all per-panel
                    // adjustments.
                    if(c<m_PrintableImageInfos.length&&m_PrintableImageInfos[c]!=null) {
                        Object[] info=m_PrintableImageInfos[c];
                        int snaptype=(Integer) info[0];

                        ViewSaveDlg.storeOrientationInfoToImage(cimage, info);
                       
                        // Applies only when printing as shown and the row has at least nine
                        // entries. An incoherent scale zeroes the pixel size and attribute 20;
                        // otherwise the size is divided by info[7], e.g. 200 with scale 2 gives
                        // 100.
                        if(info.length>7&&printAsShown&&info.length>8) {
                            boolean incoherentScale=(boolean)info[8];
                            if(incoherentScale) {
                                pixelsize=0;
                                 cimage.replaceAttribute(20, 0d);
                               
                            }else {
                                double scale=(double) info[7];
                                 pixelsize/=scale;
                            }
                            
                        }
                        
                        // Implant-centric views divide by info[7] again. Together with
                        // print-as-shown at scale 2, a size of 200 ends at 50.
                        if(info.length>9) {
                            boolean implant_centric=(boolean)info[9];
                            RxLogWriter.LOG.debug("AbstractUI:onSave2D:implant centric:"+implant_centric);
                            if(implant_centric) {
                                 double scale=(double) info[7];
                                 pixelsize/=scale;
                              
                            }
                            
                        }
                        
                        // For snap type 13 the ray tracer's step length replaces every value
                        // above. A step of 0.05 gives 50, doubled to 100 for large images so the
                        // halving below gives 50 back.
                        if(snaptype==13) {
                              RayTracingPanel rayTracingPanel=m_Img3DModule.getRayTracingPanel();
                              if(rayTracingPanel!=null) {
                                    pixelsize=rayTracingPanel.m_TraceStepLen*1000.d;
                                    System.out.println("AbstractUI:onSave2D:setting rend pixel size:"+((float)pixelsize)+"");
                                    if(scaleop) pixelsize*=2; 
                              }else {
                                    RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                              }
                           
                        }
                    }  
                    
                    // Large images halve the pixel size, and the cast truncates, e.g. 75 becomes
                    // 37.
                    if(scaleop)imageInfo.setPixelSize((int)(pixelsize*0.5d));
                    else imageInfo.setPixelSize((int)pixelsize);
                     
                    
                    
                    LinkedList<ImageParam> params=image.getImageParams();
                    
                     
                              
                    cimage.setImageParams(params);
                    
                    CDecodedImage cdimage=new CDecodedImage(cimage);
                    cdimage.setImage(bi);
                    m_PrintedCDimages.add(cdimage);
                    c++;
                }
                 m_PrintableImages=null;
               
                // With nothing generated, the monitor is closed and the warning's title depends on
                // whether this was a print.
                if(m_PrintedCDimages.isEmpty()) {
                    pm.close();
                    if(printing) {
                        JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg.L_DICOM_PRINT,JOptionPane.WARNING_MESSAGE);
                    }else
                     JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
               // The storage branch is checked before printing, so it wins when both apply.
               if(m_ViewSaveDlg.m_Storage) {//store to storage SCP
                      CDicomAe storageAE=imagingServices.getStorageAE(m_Img3DModule);
                       // With no storage AE available, the worker closes the monitor and stops
                       // without a message.
                       if(storageAE==null) {
                           pm.close();
                           return;
                       }
                     
                       try {
                            // process2DImage runs before the storage dialog; an exception is only
                            // logged, and storage still goes ahead.
                            m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pm, true, false, false, false, true, false);
                        }catch(Exception ex) {
                            RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", ex);
                        }
                        pm.close();
                       
                        for(CDecodedImage cdimage:m_PrintedCDimages) {
                                // Each snapshot gets attribute 187 set from string attribute 3 of
                                // the image currently held by the controller.
                                cdimage.getCImage().replaceAttribute(187, m_ImageController.getCImage().getStringAttrib(3));
                        } 
                        
                   
                         // When the AE's int attribute 9 is positive, each image also gets a
                         // TransferImage built from its BufferedImage.
                         if(storageAE.getIntAttrib(9)>0) {
                           
                             int i=0;
                            for(CDecodedImage cdimage:m_PrintedCDimages) {
                                  cdimage.getCImage().setTransferImage(new TransferImage(cdimage.getImage()));
                            
                                 i++;
                            }
                          }
                       
                      
                    
                    
                     String clientAeTitle=CLocalSettings.getDefaultClientAeTitle(m_Img3DModule.m_ClientWorkstation.getDeviceID());
                    DicomStorage3DDlg dicomStorageDlg=new DicomStorage3DDlg(m_Img3DModule.m_App, 
                            AbstractUI.this, 
                            m_Img3DModule.m_BaseProxy, 
                            m_Img3DModule.m_ImagingProxy, 
                            m_Img3DModule.m_CPatient,
                            m_Img3DModule.getVolumeImagingServices().getCUser(), 
                            storageAE, 
                            clientAeTitle, 
                            m_PrintedCDimages, 
                            null);
                    
                    // The shared state is cleared only after this call returns.
                    dicomStorageDlg.setVisible(true);
                    m_PrintedCDimages=null;
                    m_ViewSaveDlg=null;
                    return;
                     
                } else if(printing) { //print !!

                         pm.close();
                             int id=-1;
                            // Gives each printed image a distinct negative ID (-1, -2, -3 for
                            // three images) and marks it read-only and clean before the list goes
                            // to printing.
                            for(CDecodedImage cdi:m_PrintedCDimages) {
                               cdi.getCImage().setReadOnly(true);
                                cdi.getCImage().getImageInfo().setImageID(id);//temporary negative ID
                                cdi.getCImage().getImageInfo().setClean();
                                id--;
                            }
                         imagingServices.printCDImages(m_PrintedCDimages, dicom, "3D");
                         m_PrintedCDimages=null;
                         m_ViewSaveDlg=null;
                         return;
                                           
                }
 
                 
                try {
                     // Default path when neither storage nor printing is requested.
                     m_Img3DModule.process2DImage(m_PrintedCDimages, colorImage, pm, true, false, false, false, true, true);
                }catch(Exception ex) {
                     RxLogWriter.LOG.error("AbstractUI: onSave2D: Exception: ", ex);
                }
                
                pm.close();
               
               
                    m_PrintedCDimages=null;
                    m_ViewSaveDlg=null;
                    
            }

        });
                
             m_GeneratePrintImages.start();

         
         return null;
      }  
      
    /**
     * Passes a null ActionController, so the ViewSaver falls back to m_Controller.
     */
    public LinkedList<CDecodedImage>  onQuickshot(final IPrintablePanel[] panels, final int rows, final boolean widthVary, final boolean renderer, final boolean scaledRenderer, final boolean dicom, PrintOptions printOptions) {
        return onQuickshot(panels, rows, widthVary, renderer, scaledRenderer, dicom, printOptions, null);
    }

    /**
     * Returns null on every path; the snapshots are passed to process2DImage from a background
     * thread.
     */
    public LinkedList<CDecodedImage>  onQuickshot(final IPrintablePanel[] panels, final int rows, final boolean widthVary, final boolean renderer, final boolean scaledRenderer, final boolean dicom, PrintOptions printOptions, final ActionController actionController) {
        // Does nothing while a previous generation thread is still running, so two workers never
        // fill m_PrintedCDimages at the same time.
        if(m_GeneratePrintImages!=null&&m_GeneratePrintImages.isAlive())
            return null;
        
        m_Img3DModule.getImagingServices();
        
        CImage cimg=m_ImageController.getCImage();
       
        if(cimg==null) {
             JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
             return null;
         }
        
         final CImage image=cimg;
        
         ViewSaver viewSaver=new ViewSaver();
         // A caller-supplied controller takes precedence over m_Controller.
         viewSaver.setActionController(actionController==null?m_Controller:actionController);
         viewSaver.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
         viewSaver.setPrintOptions(printOptions);
         viewSaver.addPanelGroup(panels, rows, true, widthVary, renderer, scaledRenderer);
        
         final boolean colorImage=true;
         m_PrintedCDimages=new LinkedList<CDecodedImage>();
         m_PrintableImages=null;
         // Unlike onSave2D, the images and their info rows are produced synchronously on the
         // calling thread, before the worker starts.
         m_PrintableImages=viewSaver.getPrintableImages();
         m_PrintableImageInfos=viewSaver.getPrintablePanelInfos();
         
         // Scale values are read from the ViewSaver once, so every image in the batch uses the
         // same ones.
         final boolean scaleop=viewSaver.m_ScaleOption;
         final double scale=viewSaver.m_Scale;
         final boolean hasIncoherentScale=viewSaver.hasIncoherentScale();
         
         m_ViewSaveDlg=null;
         
        m_GeneratePrintImages=new Thread(new Runnable() {
            @Override
            public void run() {
                int c=0;
               
                for(final BufferedImage bi:m_PrintableImages) {
                    ImageInfo imageInfo= new ImageInfo(image.getImageInfo());
                    imageInfo.setImageID(0);//NEW IMAGE
                    imageInfo.setImageSubType(2);
                    CImage cimage=new CImage(imageInfo, null);
                    LinkedList<ImageAttrib> attribs=image.cloneAttributes();
                    LinkedList<ImageAttrib> remove=new LinkedList<ImageAttrib>();
                    
                    if(attribs!=null) {
                        for(ImageAttrib attr:attribs) {
                            if(attr.getAttribType()==20) 
                                remove.add(attr);
                            if(attr.getAttribType()==101) 
                                remove.add(attr);
                              
                        }
                    
                    }
                    
                    if(!remove.isEmpty()) {
                          RxLogWriter.LOG.debug("AbstractUI:onQuickshot:removing calib attr from 2d snapshot:"+remove.size());
                          attribs.removeAll(remove);
                    }
                     cimage.setAttributes(attribs);
                   
                    
                    cimage.replaceAttribute(8, image.getImageInfo().getImageID()); 
                    
                    double pixelsize=imageInfo.getPixelSize();
                    // The WYSIWYG adjustment uses a single batch-wide scale and incoherence flag
                    // for every image, not per-row values as in onSave2D. For example, a pixel
                    // size of 150 with scale 1.5 becomes 100.
                    if(printOptions.m_Wysiwyg) {
                         
                        if(hasIncoherentScale) {
                             pixelsize=0;
                             cimage.replaceAttribute(20, 0d);
                             
                        }else
                         pixelsize/=scale;
                    }  
                    
                    // Only the orientation info, the snap-type-13 override and the implant-centric
                    // division depend on the row.
                    if(c<m_PrintableImageInfos.length&&m_PrintableImageInfos[c]!=null) {
                        Object[] info=m_PrintableImageInfos[c];
                        int snaptype=(Integer) info[0];

                         ViewSaveDlg.storeOrientationInfoToImage(cimage, info);
                         
                         // As in onSave2D, the ray tracer step replaces the pixel size and is
                         // doubled for large images, so the halving below restores it.
                         if(snaptype==13) {
                               RayTracingPanel rayTracingPanel=m_Img3DModule.getRayTracingPanel();
                               if(rayTracingPanel!=null) {
                                     pixelsize=rayTracingPanel.m_TraceStepLen*1000.d;
                                    RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting rend pixel size:"+((float)pixelsize)+"");
                                     if(scaleop) pixelsize*=2; 
                               }else {
                                     RxLogWriter.LOG.debug("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                               }
                            
                         }
                         
                         // The implant-centric division by info[7] stacks on any WYSIWYG division
                         // already applied.
                         if(info.length>9) {
                            boolean implant_centric=(boolean)info[9];
                            RxLogWriter.LOG.debug("AbstractUI:onQuickshot:implant centric:"+implant_centric);
                            if(implant_centric) {
                                 double scale1=(double) info[7];
                                 pixelsize/=scale1;
                                 imageInfo.setPixelSize((int)(pixelsize));
                            }
                            
                         }
                    } 
                    
                    if(scaleop)imageInfo.setPixelSize((int)(pixelsize*0.5d));
                    else imageInfo.setPixelSize((int)pixelsize);
                    
                    LinkedList<ImageParam> params=image.getImageParams();
                    cimage.setImageParams(params); 
                    
                    CDecodedImage cdimage=new CDecodedImage(cimage);
                    cdimage.setImage(bi);
                    m_PrintedCDimages.add(cdimage);
                    c++;
                }
                 m_PrintableImages=null;
                                
                // An empty batch only shows a warning; no progress monitor is involved on this
                // path.
                if(m_PrintedCDimages.isEmpty()) {
                    JOptionPane.showMessageDialog(AbstractUI.this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE, ResImg3D.L_SAVE_2D,JOptionPane.WARNING_MESSAGE);
                    return;
                }
               
                try {
                    // No progress monitor is passed, and exceptions are logged rather than
                    // reported to the user.
                    m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, false, false);
                }catch(Exception ex) {
                    RxLogWriter.LOG.error(ex);
                    RxLogWriter.LOG.error("AbstractUI: ionQuickshot: Exception: ", ex);
                }
                
                m_PrintedCDimages=null;
       
                
            }

         });
                 
         m_GeneratePrintImages.start();

         return null;

      }
    
    /**
     * Called by onSave2D before the dialog opens; each subclass must register the panels that can
     * be rendered.
     */
    protected abstract void setPrintablePanels();
    
   
    /**
     * Empty default; subclasses that support the dialog override it.
     */
    protected void onCubeDividerDialog(ActionEvent e) {
        
    }
    
    
    //non abstract 
      protected void onShowRenderer(boolean show) {}
      
    /**
     * Re-entry guard. onMeasureMode returns immediately while it is already running, because the
     * controller calls it triggers can lead back into this listener.
     */
    boolean cycle=false;
    /**
     * Maps mode codes to controller calls: 1 angle, 2 length, 3 polyline length, 4 text, 5 arrow,
     * 6 rectangle, 7 ellipse, 8 cube, 9 sphere. Other codes change no mode but still run the steps
     * below.
     */
    public void onMeasureMode(boolean b, int mode){ 
        if(cycle) return;
            cycle=true;
            
            if(mode==2) {
                m_Controller.setLengthMeasureMode(getUIKey(), b);
            }
            else if(mode==1) {
                m_Controller.setAngleMeasureMode(getUIKey(), b);
            }
            else if(mode==3) {
                m_Controller.setPolyLengthMeasureMode(getUIKey(), b);
            }
            
            else if(mode==4) {
                m_Controller.setAddTextMode(getUIKey(), b);
            }
            else if(mode==5) {
                m_Controller.setAddArrowMode(getUIKey(), b);
            }
            else if(mode==6) {
                m_Controller.setAddRectangleMode(getUIKey(), b);
            }
            else if(mode==7) {
                m_Controller.setAddEllipseMode(getUIKey(), b);
            }
            else if(mode==8) {
                m_Controller.setAddCubeMode(getUIKey(), b);
            }
            else if(mode==9) {
                m_Controller.setAddSphereMode(getUIKey(), b);
            }
            
        // Every mode change, on or off, leaves the button selected and closes the last entry of
        // the panel FIFO.
        m_ButtonShowOLns.setSelected(true);
        m_PanelFiFo.closeLast(1);//left most     
       // Reset only on normal completion, so an exception in a controller call leaves the guard
       // set.
       cycle=false;
    }
    
    /**
     * Empty default for views without cropping.
     */
    protected void onCropMode(boolean on) {}  
    
    /**
     * Empty default; subclasses that keep an orientation override it.
     */
    public void onResetOrientation() {    }
    
}
