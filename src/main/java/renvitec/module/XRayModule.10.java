/*
 * Drives X-ray image capture for the current patient through capture dialogs built on the shared
 * Didapi wrapper. The results go into the image context, the overview thumbnails, the main frame
 * and, where one applies, a study and an imaging plan. Panoramic and cephalometric capture opens
 * the capture dialog, unless local setting 40 is 1; then a reprocessing flow rewrites an existing
 * image file and imports it instead. Intra-oral capture uses its own dialog and can attach retakes
 * of planned images to the studies of the originals. After a successful capture other workstations
 * are notified, and in auto-close mode the capture listeners receive the first image.
 */
package renvitec.module;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.capture.DidapiCapturePanDlg;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.PlanImage;
import sellemex.melmetra.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexisdidapiw.DidapiWrapper;

public class XRayModule
    extends RxPanel
    implements
    IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener,
        ISecondOpinionSynchronizer
{

    protected IImagingProxy m_ImagingProxy;
    private IBaseProxy m_BaseProxy;
    private Device m_ClientWorkstation;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    /**
     * Static, so every instance shares the same listeners; the list is handed to DidapiCaptureDlg
     * before each dialog is shown so that the dialog can report to them.
     */
    private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<>();
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    protected CUser m_CUser;
    /**
     * Passed unchanged into each capture dialog.
     */
    public CWorklistEntry m_WorklistEntry;

    /**
     * Didapi library wrapper, shared with other modules.
     */
    public static DidapiWrapper m_DidapiWrapper = null;

    protected ImgOverviewPanel2 m_OverviewPanel;

    private IPermissionService m_PermissionService;
    /**
     * Orders the SmartPan layer images before they are stacked into the main frame when no study
     * was created automatically.
     */
    private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

    /**
     * Passed to the capture dialogs; when true, a successful capture also sends the first captured
     * CImage to the capture listeners.
     */
    private boolean m_autoCloseDialog = false;

    /**
     * Set just before and cleared just after the capture dialog's setVisible call, so it is true
     * only while that call runs.
     */
    boolean m_DIDAPICapturing; // mark when capturing from Didapi is in progress

    /**
     * Parent component for the error boxes in the template lookup and in the reprocessing launch.
     */
    private Frame m_Owner;

  /**
   * Captures a new panoramic or cephalometric image through Didapi and adds it
   * to the current study, if any.
   */
   private CDecodedImage captureImage(int imageType, CStudy cstudy) {

     Frame frame = m_MainFrame;
     CDecodedImage cdimage = null;
     // The license check for feature 108 is passed to the dialog as its dicomfull flag.
     boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );

     String title;
     short deviceType;
     short resolutionMode;
     // Image type 2 selects the cephalometric device (type 2) with resolution mode from global
     // setting 126; any other image type is treated as panoramic (device type 1, setting 111).
     // Both settings default to 0.
     if ( imageType == 2 ) {
       title = ResImg.L_CEPHALOMETRIC_EXP;
       deviceType = 2;
       resolutionMode = (short)RxSettings.getGN( 126, 0);
     } else {
       title = ResImg.L_PANORAMIC_EXP;
       deviceType = 1;
       resolutionMode = (short)RxSettings.getGN( 111, 0);
     }
     title = title + " - " + getPatientNameString( m_CPatient );

     // A null plan means an unplanned capture, which needs the permission check below.
     CImagingPlan cimagingPlan = getPlanForImageType(imageType, 0);

     // When the permission dialog fails, capture is refused and null is returned before any dialog
     // opens; a planned capture skips this check.
     if (cimagingPlan == null) {
       // without an imaging plan the user must be authorized to capture
       if (!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
         return null;
       }
     }

     // A study passed in by the caller takes precedence over the one derived from the plan.
     if (cimagingPlan != null && cstudy == null) {
       // get the study from the plan
       cstudy = getStudyForImagingPlan(cimagingPlan);
     }

     // Reprocessing mode bypasses the capture dialog and returns at once, so neither the
     // workstation notification nor the plan update at the end runs on this path.
     if ( CLocalSettings.getIntVal( 40 ) == 1 ) {

       return onDidapiReprocessing( deviceType );

     } else {

       // the capture dialog is used
       DidapiCapturePanDlg panCaptureDlg =
       new DidapiCapturePanDlg( frame, title, m_ImagingProxy, m_CPatient, isPatientPregnant(), m_WorklistEntry,
           m_CUser, m_ClientWorkstation.getDeviceID(), cimagingPlan, m_DidapiWrapper, deviceType, resolutionMode, dicomfullEnabled, m_autoCloseDialog );

       // Listeners must be set before the dialog is shown so that events raised during capture
       // reach them.
       DidapiCaptureDlg.setImageCaptureListeners( m_ImgCaptureListeners );
       panCaptureDlg.startCancelListener();

       m_DIDAPICapturing = true;
       panCaptureDlg.setVisible(true);
       m_DIDAPICapturing = false;

       // Only OK stores images; CANCEL only notifies cancellation; any other return value does
       // nothing.
       if (panCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION) {

        // Stores the dialog's last capture path in local setting 43 for this workstation, the same
        // setting the reprocessing flow reads as its fallback path; a failure is only logged and
        // capture continues.
        try {
           LocalSetting setting = new LocalSetting();
           setting.setStringValue( DidapiCaptureDlg.m_LastCapture );
           DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
         }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }

         LinkedList<CDecodedImage> cdimages;
         boolean first = true;
         cdimages = panCaptureDlg.getImages();

         if( panCaptureDlg.isSmartPan() ) {

           // handle SmartPAN layers
           boolean autoStudy = false;
           // All SmartPan layers go into the image context at once, before any study handling.
           m_ImgContext.addImages( cdimages, m_ImagingProxy );

            if (cstudy != null) {
             m_ImgContext.addCStudy( cstudy );
           } else {
             // pick a study template matching the SmartPan program
             ImageParam prog = cdimages.getFirst().getCImage().getImageParam( 1000 );
             Enumeration<Integer> prognos = DidapiParams.m_SmartPanModes.keys();
              if (prog != null) {
                 boolean match = false;
                 // The parameter's double value is truncated to int and compared with each key of
                 // DidapiParams.m_SmartPanModes; on the first equal key its mapped name replaces
                 // the default. The default name is never used, because a template is only looked
                 // up after a match.
                 int curprogno = (int)prog.getDoubleValue();
                 String progname = "SmartPan + TMJ";
                  while (prognos.hasMoreElements()) {
                   Integer progno = prognos.nextElement();
                   if (curprogno == progno) {
                     match = true;
                     progname =  DidapiParams.m_SmartPanModes.get( progno );
                     break;
                   }
                 }
                 RxLogWriter.LOG.debug("XRayModule:captureImage:auto template:" + match + ":" + progname);
                  if ( match && progname != null ) {
                   ArrayList<CTemplate> ctemplates = null;

                   // A database failure shows an error box and leaves ctemplates null, so the
                   // capture goes on without an automatic study.
                   try { ctemplates = m_ImagingProxy.selectCTemplates(); }
                   catch (Throwable ex) {
                     RxLogWriter.LOG.error(ex);
                     JOptionPane.showMessageDialog( m_Owner, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE );
                   }

                  if (ctemplates != null && !ctemplates.isEmpty()) {

                     Iterator itemp = ctemplates.iterator();
                     CTemplate ctemp;
                     while (itemp.hasNext()) {
                       ctemp = (CTemplate)itemp.next();
                       // The first template whose description equals the program name exactly
                       // becomes a new study through onNewStudy; autoStudy then keeps the image
                       // frame and switches the display to that study's layout.
                       if (ctemp.getDescription().equals( progname )) {
                         Study study = new Study();
                         study.setTemplateID( ctemp.getTemplateID() );
                           CStudy ncstudy = new CStudy( study, ctemp );
                           onNewStudy( ncstudy );
                           cstudy = ncstudy;
                           autoStudy = true;
                         break;
                       }
                     }

                   }
                 }

               } // prog != null
             } // cstudy == null
           // Sorting and listener notification run once for all layers, after any automatic study
           // exists.
           m_ImgContext.sortData();
           notifyImageLoadListeners();

            if(cstudy != null) {
              // Each slice index i asks the template for the next free slot of this image type at
              // position i, so 3 slices try positions 0, 1 and 2; a slice without a free slot is
              // skipped.
              int slices = panCaptureDlg.getSmartPanSlices();
              for (int i = 0; i < slices; i++) {
                CTemplateImage ctimage = cstudy.getCTemplate().getNextFree( imageType, i, null);
                RxLogWriter.LOG.debug("XRayModule:captureImage:slot:"+i+":"+(ctimage!=null));
                if (ctimage != null) {
                  if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, i)) {
                    cstudy = null;
                  }
                }
              }
            }

            boolean resetImageFrame = true;
            // The image frame is reset only when no study was created automatically and the
            // overview panel is set to close when capturing.
            if (autoStudy || !m_OverviewPanel.getCloseWhenCapturing()) {
              resetImageFrame = false;
            }

            setOverviewImages(resetImageFrame);

           // without an automatic study, show the sorted SmartPan layers
           if ( !autoStudy ) {
               // Layers are sorted with the SmartPan comparator before stacking, and the list is
               // cleared once the frame has it.
               ArrayList<CDecodedImage> cdimageStack = panCaptureDlg.getSmartPanImages();
               Collections.sort(cdimageStack, smartPanComparator);
               addImageToFrame( cdimageStack );
               cdimageStack.clear();
           } else {
               // show the automatically created study in its layout
                getSelectedMainFrame().setStudyLayout( cstudy );
                getSelectedMainFrame().onZoomUniform();
           }

         } else {

           // Each image is processed on its own; cdimage ends as the last element of the list,
           // which becomes the return value.
           for (CDecodedImage cdimagel : cdimages) {

             cdimage = cdimagel;

             if (cdimage != null) {

               // add the new image to the context and reflect the change to others
               m_ImgContext.addImage(cdimage, m_ImagingProxy);
               // The study is registered with the context only once, with the first image, because
               // first is cleared after the first iteration even when that image is null.
               if (cstudy != null && first) {
                 m_ImgContext.addCStudy( cstudy );
               }
               m_ImgContext.sortData();
               notifyImageLoadListeners();

               if (cstudy != null) {
                 // add the image to the current study
                 CTemplateImage ctimage = cstudy.getCTemplate().getNextFree( imageType, 0, null);
                 if (ctimage != null) {
                   if (!panCaptureDlg.addSavedImageToStudy(frame, cstudy, ctimage, 0)) {
                     cstudy = null;
                   }
                 }
               }

               // refresh image thumbnails
               boolean resetImageFrame = true;
               if (!m_OverviewPanel.getCloseWhenCapturing()) {
                 resetImageFrame = false;
               }

               setOverviewImages(resetImageFrame);
               addImageToFrame(cdimage);
             }

             first = false;

           }

         }

         // notify other workstations about the new image
         try {
           // Runs after any OK result, even when the dialog returned no images; a failure is only
           // logged.
           m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),  m_ClientWorkstation.getDeviceID());
         } catch (Exception e) {
           RxLogWriter.LOG.catching(e);
         }

        // In auto-close mode only the dialog's getImage result is reported, wrapped in a
        // one-element list.
        if (m_autoCloseDialog) {
          CDecodedImage image = panCaptureDlg.getImage();
          if (image != null) {
            CImage cimage = image.getCImage();
            if (cimage != null) {
              LinkedList<CImage> images = new LinkedList<CImage>();
              images.add(cimage);
              notifyImageCaptureListeners(images);
            }
          }
        }

       } else if (panCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION) {
          notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
       }
     }

     // cdimage is assigned only in the non-SmartPan loop, so only that path updates the plan, and
     // only with the last captured image; the updated plan is kept in the local variable only.
     if (cdimage != null && cimagingPlan != null) {
     	LinkedList<CDecodedImage> capturedImages = new LinkedList<CDecodedImage>();
		capturedImages.add(cdimage);
		cimagingPlan = updatePlan(capturedImages, cimagingPlan, cstudy);
     }

	 return cdimage;
   }

  /**
   * In Didapi re-processing mode a new window will pop-up and settings can be selected to re-process a new captured image
   */
  private CDecodedImage onDidapiReprocessing( short deviceType )
  {
    CDecodedImage cdimage = null;
    boolean mac = UITools.isMac();
    String[] options = null;

  	// showOptionDialog returns the index of the pressed option: 0 (YES_OPTION) reprocesses the
  	// latest file, 1 (NO_OPTION) lets the user choose one, 2 (CANCEL_OPTION) opens the
  	// configuration program and 3 turns the mode off; closing the box gives -1, which only reaches
  	// the import check.
  	options = new String[] {ResImg.L_REPROCESS_LATEST,ResImg.L_REPROCESS_CHOOSE, ResImg.L_REPROCESS_CALL_DIDAPI, ResImg.L_REPROCESS_TURN_OFF};

    int selection = JOptionPane.showOptionDialog(this,
            ResImg.MSG_REPROCESSING_ON,
            ResImg.MSG_REPROCESSING_TITLE,
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]);
    String last = null;

    // the context determined parameters to be passed to Didapi configuration program
    short ret;

    // let the driver give the path according to the device type
    int str = 2;
	if( deviceType == 2 )
      	str = 4;
    else if( deviceType == 3 )
     	str = 5;
    else if( deviceType == 1 )
      	str = 3;

    int[] args = new int[ 2048 ];
    short[] pRetval =  new short[ 1 ];
    // getString puts its return code in pRetval[0], which is only logged; a null path falls back
    // to local setting 43, where captures store their last path.
    last = m_DidapiWrapper.getString( str, args , pRetval );
    RxLogWriter.LOG.debug("XRayModule:onDidapiReprocessing:Didapi.getString:" + pRetval[0] + ':' + last);
    if( last == null )
    {
      // fallback: use interface settings
      last = CLocalSettings.getStringVal( 43 );
    }


    // other context determined parameters
	int[] args2 = DidapiCaptureDlg.getImageFormat( deviceType ); // get default image format

    System.getProperty("file.separator");
    String ext;

  	if( args2[0] == 1 )
		ext = "jpg";
  	else
		ext = "tif"; // TIF file

  	// Output file in the system temp directory; deleting it first means a file found there later
  	// was written during this call.
  	String repro = System.getProperty("java.io.tmpdir") + "Repro." + ext; // working new file
	try{ (new File(repro)).delete(); } catch(Exception ex) { } // ensure that the file does not stay there

    if (selection == JOptionPane.YES_OPTION) {
 		// (re-)process the latest captured file
		if( last != null && last.length() >= 1 )
		{
			// The stored path is replaced by a scan of the temp Images directory when the file no
			// longer exists or its path contains "LastExp".
			if( (!(new File(last)).exists()) || last.indexOf("LastExp") >= 0 )
			{
				// find the latest file in the temporary images directory
				File dir = new File(System.getProperty("java.io.tmpdir") + "Images");
				if( dir.exists() && dir.isDirectory() )
				{
					long lastmod = 0;
					File latest = null;
					File[] files = dir.listFiles();
					// Keeps the file with the strictly largest modification time; on a tie the
					// file listed first stays.
					for(File file : files)
					{
						if( file.lastModified( )> lastmod )
						{
							lastmod = file.lastModified( );
							latest = file;
						}
					}
					if( latest != null )
					{
						// A ".txt" file maps to its image by dropping the last extension, so
						// "Images/a.tif.txt" becomes "Images/a.tif".
						if( latest.getAbsolutePath().endsWith( ".txt" ) )
						{
							// remove .txt extension accordingly to real image files
							int pos = latest.getAbsolutePath().lastIndexOf( "." );
							if( pos > 0 )
								last = latest.getAbsolutePath().substring( 0, pos );
							else
								last = null;
						}
						else
							last = latest.getAbsolutePath();
					}
					else
						last = null;
				}
			}

			// reprocess the latest file
			if( last == null )
				selection = JOptionPane.NO_OPTION;
			else
				ret = m_DidapiWrapper.ReprocessImage( last, repro, (short)args2[1] );
		}
		else
			selection = JOptionPane.NO_OPTION;
    }
	// Must follow the YES handling, because that handling can turn YES into NO.
	if ( selection == JOptionPane.NO_OPTION )
	{
	    // Choose a file for reprocessing. Directory is derived from
		// the last captured file if available, or from the temporary
		// images directory as fallback. Displays very generic selection
		// of image files which does not depend from the Intra Camera model.
		if( last == null || last.indexOf("LastExp") >= 0 )
			last = System.getProperty("java.io.tmpdir") + "Images";


		File lastf = new File( last );
		lastf.getPath();

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("tif");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.setDescription("JPG, TIF, PNG & BMP Images");
		File[] files = UITools.openFileChooser(m_MainFrame,
											   filter,
											   lastf,
											   null,
											   null,
											   false,
											   true,
											   true,
											   false,
											   true);

		boolean dirSaved = false;

		if (files != null) {


			// Only the first chosen file is reprocessed.
			File file = files[0];
			if (file != null)
			{

				String newsel = file.getAbsolutePath();

				RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);

				// reprocess the selected image
				ret = m_DidapiWrapper.ReprocessImage( newsel, repro, (short)args2[1] );
				// Return codes above 1 are reported through DidapiCaptureDlg.showErrorMsg; 0 and 1
				// continue silently.
				if( ret > 1 )
				{
					// display an error message
					DidapiCaptureDlg.showErrorMsg( this, ResImg.MSG_REPROCESSING_ERROR, null, ret, m_DidapiWrapper );
				}
				// remember the new last captured image selection
				try
				{
					// The chosen path goes into setting 43 even after a reported error, so a later
					// YES choice starts from this file.
					LocalSetting setting = new LocalSetting();
					setting.setStringValue( newsel );
					DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
				}	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }
			}
		} else {
			// cancelled
			RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser cancelled");
		}
    }

    // try to import the resulted reprocessed imaged file
    File file;
    // Every selection reaches this import step. A successful import notifies listeners, refreshes
    // the overview without resetting the frame and returns at once, skipping the configuration
    // launch and the mode switch below.
    file = new File( repro );
    if( file.exists() )
    {
    	LinkedList<ImageParam> imageParams = null;
		if( importImage( ResImg.L_IMPORT, file, false, false, -1, null, -1.0, true, false, false, imageParams ) )
		{
			// notify listeners and refresh the overview
			notifyImageLoadListeners();
			setOverviewImages(false);
			return cdimage;
	  	}
	}
	else
		RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed file does not exist:"+repro);

    // Reached only when nothing was imported. On Mac the configuration program is started as a jar
    // through java; elsewhere its executable is run by name.
    if ( selection == JOptionPane.CANCEL_OPTION )
    {
      // open the configuration program
      try
      {
				if ( mac) Runtime.getRuntime().exec("java -Xdock:name=DidapiConfig -jar /Applications/Taltalor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
				else
				{
					if ( RxTools.is64bitWindowsProcess() )
						Runtime.getRuntime().exec("DidapiConfig.exe");
					else
						Runtime.getRuntime().exec("DidapiConfig.exe");
				}
      }
      catch ( IOException ex )
      {
        // A launch failure is shown to the user, and the method then returns normally.
        JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), ResImg.MSG_REPROCESSING_LAUNCH_ERROR, JOptionPane.ERROR_MESSAGE);
      }
    }
    else if ( selection == 3 )
    {
      // Turn off the re-processing mode
      try {
          // Writing 0 to setting 40 for this workstation makes later panoramic and cephalometric
          // captures use the capture dialog again.
          LocalSetting setting = new LocalSetting();
          setting.setIntValue( 0 );
          DbTools.updateSetting( m_BaseProxy, 40, m_ClientWorkstation.getDeviceID(), setting );
      }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }
    }
		// cdimage is never assigned in this method, so every path returns null.
		return cdimage;
  }

  public static String getPatientNameString( CPatient cpatient ) {
    // Global setting 52 selects the ID variant and setting 51 the name order. When setting 57 is 1
    // the result is the ID, one space, then the name; otherwise it is the name alone. cpatient
    // must be non-null.
    int m_PidUsage = RxSettings.getGN( 52, 0 );
    int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
    String strIdName;
    if ( RxSettings.getGN(57, 0) == 1) {
       strIdName = cpatient.getDispID(m_PidUsage)+" "+cpatient.getName(m_nNameDisplayOrder);
    } else {
       strIdName = cpatient.getName(m_nNameDisplayOrder);
    }
    return strIdName;
  }


  /**
   * Captures new intra-oral images through Didapi.
   */
   private LinkedList<CDecodedImage> captureIntra( CStudy cstudy, CImagingPlan cplan ) {

     Frame frame = m_MainFrame;
     LinkedList<CDecodedImage> capturedImages = null;
     // Resolution mode comes from global setting 141; the dialog also gets the given study and
     // plan and the primary tooth mask.
     short resolutionMode = (short) RxSettings.getGN( 141, 0 );
     boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );


     DidapiCaptureIntraDlg intraCaptureDlg = new DidapiCaptureIntraDlg( frame,
                                                                        ResImg.L_INTRA_EXP + " - " + getPatientNameString( m_CPatient ), m_ImagingProxy, m_CPatient,
                                                                        isPatientPregnant(), getPrimaryToothMask(), m_WorklistEntry, m_CUser, m_ClientWorkstation.getDeviceID(),
                                                                        cstudy, cplan, m_DidapiWrapper, resolutionMode, dicomfullEnabled, m_autoCloseDialog );

     DidapiCaptureDlg.setImageCaptureListeners( m_ImgCaptureListeners );
     intraCaptureDlg.startCancelListener();

     m_DIDAPICapturing = true;
     intraCaptureDlg.setVisible(true);
     m_DIDAPICapturing = false;

     if (intraCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION) {

       //set last captured imagepath to DB;
       try {
         LocalSetting setting = new LocalSetting();
         setting.setStringValue( DidapiCaptureDlg.m_LastCapture );
         DbTools.updateSetting( m_BaseProxy, 43, m_ClientWorkstation.getDeviceID(), setting );
       }	catch (Throwable e) { RxLogWriter.LOG.catching( e ); }

       capturedImages = intraCaptureDlg.getCapturedImages();
        // add captured retakes of planned images to the studies of the original images
        // when no study is given
       if (capturedImages != null && cplan != null && cstudy == null) {
       	LinkedList<PlanImage> planImages = cplan.getPlanImages();
       	for (PlanImage planImage : planImages) {
       		//check that retake related planimage matches at least one capture
			int retakeFromID = planImage.getRetakeOfImageID();
			int imageID = planImage.getImageID();

			// Only plan images that are retakes (both IDs positive) and whose image ID matches a
			// captured image are added to the study of the original image. Each such call replaces
			// cstudy, so with several retakes the last one wins; a failure shows an error box and
			// the loop goes on.
			if (retakeFromID > 0 && imageID > 0) {
				for(CDecodedImage cdimage : capturedImages) {
					if(cdimage.getImageID() == imageID) {
			            try {
		                   cstudy = m_ImgContext.addRetakeToStudy( m_ImagingProxy, retakeFromID, cdimage, m_CUser.getPersonID() );
				        } catch (Throwable e) {
				          RxLogWriter.LOG.catching(e);
				          JOptionPane.showMessageDialog(m_MainFrame, ResBase.MSG_FAILED_TO_ADD_IMAGE + "\n" + e.getMessage(),
				                                      RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				        }
		     		}
				}

			}

       	}
       }

       // A study with no stored study (null, or study ID 0) is dropped, so the images are shown
       // without a study and the third argument is false.
       if (cstudy != null && (cstudy.getStudy() == null || cstudy.getStudy().getStudyID() == 0)) {
         cstudy = null;
       }
        // show the captured images
       setCapturedImages( capturedImages, cstudy, (cstudy != null), 2 );


       // In auto-close mode only the first captured image is reported, and only when the list is
       // non-empty.
       if (m_autoCloseDialog && (capturedImages != null )&&( capturedImages.size() > 0)) {
         CDecodedImage image = capturedImages.get(0);
         if (image != null) {
           CImage cimage = image.getCImage();
           if (cimage != null) {
             LinkedList<CImage> images = new LinkedList<CImage>();
             images.add(cimage);
             notifyImageCaptureListeners(images);
           }
         }
       }


     } else if (intraCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION) {

       notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
     }


     // Unlike captureImage, other workstations are notified only when at least one image was
     // captured.
     if (capturedImages != null && !capturedImages.isEmpty()) {
       try {
         RxLogWriter.LOG.info("Notify other workstations about new intra images");
         m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),  m_ClientWorkstation.getDeviceID());
       } catch (Exception e) {
         RxLogWriter.LOG.catching(e);
       }
     }

     // Null unless the dialog returned OK.
     return capturedImages;
   }

}
