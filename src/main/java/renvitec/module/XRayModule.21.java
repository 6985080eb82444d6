/*
 * Hosts the X-ray imaging module panel: it loads the selected patient's images, forwards camera
 * events from a dental unit to the right capture helper, imports image files and reloads images
 * when the server reports a change. Images load on an ImageLoaderThread, which reports progress,
 * then publishes its ImgLoader as m_ImgContext and updates the overview panel and toolbar. Camera
 * events from the listened LocalUnit reach IntracamControlListener, which sends them to Intracam,
 * a TWAIN source driven by key presses, or the Solanna starter. All paths read the shared
 * m_CPatient, and each result is dropped or refused when no patient is selected.
 */
package renvitec.module;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import renvitec.intracam.IntracamStarter;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.solanna.CameraNotFoundException;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import vallanix.patient.PatientSelectionPanel;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;

import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;
import solmetra.types.CPatient;
import solmetra.melmetra.Device;

import romexistwain.TwainSource;

/**
 * Implements several service and listener interfaces on one panel, so image loading, camera
 * handling, imports and server notifications all work on the same fields (patient, image context,
 * overview panel, starters).
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward,
	IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer
{
	protected IImagingProxy m_ImagingProxy;

	private Device m_ClientWorkstation;

	protected IRxApplication m_App;

	protected Frame m_MainFrame;
	/**
	 * Unit whose camera events are being handled; cleared to null when the connection to it is
	 * lost, and passed to the starters and to error replies.
	 */
	private LocalUnit m_listenedUnit = null;

	protected CPatient m_CPatient;

	/**
	 * Sends synthetic key presses to the TWAIN capture window; when null, TWAIN deactivate, freeze
	 * and save requests are silently ignored.
	 */
	protected Robot m_robot = null;
	/**
	 * Replaced only by a loader whose patient ID still matches m_CPatient when it finishes, so a
	 * slow load for a previous patient never overwrites the current context.
	 */
	protected ImgLoader m_ImgContext;

	// Solanna
	private SolannaStarter m_solannaStarter = null;

	// Intracam
	private IntracamStarter m_intracamStarter = null;
	
	protected JPanel m_ToolBarPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	private IPermissionService m_PermissionService;
	

	/**
	 * Sorts each unit event into the Intracam or Solanna group and logs any other type. The TWAIN
	 * source chosen on activation is kept in a field, so later deactivate, freeze and save events
	 * take the same route that activation took.
	 */
	class IntracamControlListener implements ILocalUnitEventListener
	{
		
		private TwainSource m_twainSourceForIntracam = null;
		
		@Override
		public void eventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				// Intracam events
				case CAMERA_ACTIVATED:
					// CAMERA_ACTIVATED has no break, so after the TWAIN lookup the activation
					// event drops into the shared dispatch below and is routed by the source it
					// has just found.
					m_twainSourceForIntracam = findTwainSourceForIntracam();
					if ( m_twainSourceForIntracam != null )
						RxLogWriter.LOG.info( "Intracam using TWAIN driver: " + m_twainSourceForIntracam.toString() );
				case CAMERA_DEACTIVATED:
				case IMAGE_FREEZE_REQUESTED:
				case IMAGE_SAVE_REQUESTED:
					// A null source means no TWAIN driver was found for Intracam, so the event
					// goes to the Intracam starter path instead.
					if ( m_twainSourceForIntracam == null )
						intracamEventReceived( event );
					else
						intracamEventReceivedForTwain( m_twainSourceForIntracam, event );
					break;
					
				// Solanna events
				case CONNECTION_LOST:
				case SOLANNA_IMAGE_SAVE_REQUESTED:
				case SOLANNA_START_RECORDING_REQUESTED:
				case CONNECTION_ESTABLISHED:
				case SOLANNA_CAMERA_DEACTIVATED:
				case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
				case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
				case SOLANNA_STOP_RECORDING_REQUESTED:
				case SOLANNA_GENERIC_COMMAND_REQUESTED:
				case SOLANNA_MODE_REQUESTED:
				case SOLANNA_CAMERA_ACTIVATED:
				case SOLANNA_RESOLUTION_INFO:
					solannaEventReceived( event );
					break;

				default:
					RxLogWriter.LOG.info( "XRayModule:IntracamControlListener not interested in type " + type );
					break;
			}

		}
		
		/**
		 * Drives the TWAIN capture window: activation opens acquisition on the event dispatch
		 * thread, while the other commands become single key presses (F12 deactivate, W freeze, L
		 * save) sent to whichever window has focus.
		 */
		private void intracamEventReceivedForTwain( TwainSource twainSource, LocalUnitEvent event )
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CAMERA_ACTIVATED:
				{
					RxLogWriter.LOG.info("Twain activate");
					SwingUtilities.invokeLater( () -> {
						onTwainAcquire( false, twainSource, false, true );
					} );
					break;
				}

				case CAMERA_DEACTIVATED:
				{
					// Send keystroke to Intracam to quit using the robot
					// This goes to which ever window is active
					RxLogWriter.LOG.debug("Twain deactivate");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_F12 );
						m_robot.keyRelease( KeyEvent.VK_F12 );
					}
					break;
				}

				case IMAGE_FREEZE_REQUESTED:
				{
					RxLogWriter.LOG.debug("Twain freeze");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_W );
						m_robot.keyRelease( KeyEvent.VK_W );
					}
					break;
				}

				case IMAGE_SAVE_REQUESTED:
				{
					RxLogWriter.LOG.debug("Twain save");
					if (m_robot != null)
					{
						m_robot.keyPress( KeyEvent.VK_L );
						m_robot.keyRelease( KeyEvent.VK_L );
					}
					break;
				}

				default:
					break;
			}
		}

		/**
		 * Starts Intracam on activation and hands the other Intracam commands to m_intracamStarter
		 * together with the listened unit.
		 */
		private void intracamEventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CAMERA_ACTIVATED:
				{
					RxLogWriter.LOG.info("Starting Intracam");
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if (m_CPatient != null)
							{

								boolean bCalled = false;
								int nTimes = 0;
								// Tries at most twice. If Intracam is still active or launching,
								// it logs, counts and waits one second. For example, busy on both
								// checks gives nTimes 1 then 2, and the loop ends without calling
								// onCaptureCam. Busy once and then free calls it on the second
								// pass.
								do
								{
									if (!m_IntraCamActive && !m_IntraCamLaunching)
									{
										onCaptureCam();
										bCalled = true;
									}
									else
									{
										RxLogWriter.LOG.info("XRayModule:IntracamControlListener: intracam already launching or currently active");
										nTimes++;
										try
										{
											Thread.sleep( 1000 );
										}
										catch ( InterruptedException e )
										{

										}
									}
								}
								while (nTimes < 2 && !bCalled);
							}
							else
								RxLogWriter.LOG.info("XRayModule:IntracamControlListener: No patient selected, not opening intracam.");
						}
					});
					break;
				}
				case CAMERA_DEACTIVATED:
				case IMAGE_FREEZE_REQUESTED:
				case IMAGE_SAVE_REQUESTED:
				{
					try
					{
						// The starter can be null, so commands are logged and dropped rather than
						// sent.
						if ( m_intracamStarter != null )
							m_intracamStarter.handleUnitEvent( m_listenedUnit, event );
						else
							RxLogWriter.LOG.info( "Intracam starter is not running, cannot send commands--maybe port conflict earlier" );
					}
					catch (IOException e)
					{
						RxLogWriter.LOG.warn( "Error sending command " + type + " to intracam: " + e.toString() );
					}
					break;
				}
				default:
					break;
			}

		}

		/**
		 * Forwards Solanna events to m_solannaStarter and answers the unit with an error code when
		 * a request cannot be handled, so the unit learns why nothing happened.
		 */
		private void solannaEventReceived(LocalUnitEvent event)
		{
			LocalUnitEvent.Types type = event.getType();

			switch (type)
			{
				case CONNECTION_LOST:
				{
					if ( m_solannaStarter != null )
					{
						try
						{
							m_solannaStarter.handleUnitEvent( m_listenedUnit, event );
						}
						catch (IOException | SolannaStarterException e)
						{
							RxLogWriter.LOG.info( "Error sending connection lost message: " + e.toString() );
						}
					}
					
					// Unregistering here means no further events arrive from the lost unit.
					// Clearing the field makes later error replies and starter calls receive a
					// null unit.
					if ( m_listenedUnit != null )
						m_listenedUnit.removeEventListener( this );
					m_listenedUnit = null;
					RxLogWriter.LOG.info("XRayModule:IntracamControlListener: Connection to dental unit lost", true );
					break;
				}
				
				case SOLANNA_IMAGE_SAVE_REQUESTED:
				case SOLANNA_START_RECORDING_REQUESTED:
					// Snapshots and recordings need a patient to store results under, so without
					// one the unit gets the matching NO_PATIENT error and the event stops here.
					if ( m_CPatient == null )
					{
						RxLogWriter.LOG.info( "No patient selected, cannot take Solanna snapshot or record" );
						if ( type == LocalUnitEvent.Types.SOLANNA_IMAGE_SAVE_REQUESTED )
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.SNAPSHOT_FAILED_NO_PATIENT );
						else
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.RECORD_START_FAILED_NO_PATIENT );
						
						return;
					}
					// Intentional fall-through
				case CONNECTION_ESTABLISHED:
				case SOLANNA_CAMERA_DEACTIVATED:
				case SOLANNA_IMAGE_FREEZE_ON_REQUESTED:
				case SOLANNA_IMAGE_FREEZE_OFF_REQUESTED:
				case SOLANNA_STOP_RECORDING_REQUESTED:
				case SOLANNA_GENERIC_COMMAND_REQUESTED:
				case SOLANNA_MODE_REQUESTED:
				case SOLANNA_CAMERA_ACTIVATED:
				{
					try
					{
						if ( m_solannaStarter != null )
							m_solannaStarter.handleUnitEvent( m_listenedUnit, event );
						else
						{
							RxLogWriter.LOG.info( "Solanna starter is not initialized, cannot handle event " + type );
							sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR );
						}
					}
					catch (CameraNotFoundException e)
					{
						RxLogWriter.LOG.info( "Error handling solanna event " + type + ": " + e.toString() );
						sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.CAMERA_NOT_FOUND );
					}
					catch (IOException | SolannaStarterException e)
					{
						RxLogWriter.LOG.info( "Error sending event to stream process: " + e.toString() );
						sendRomexisError( m_listenedUnit, ILocalRomexisCameraEvent.ErrorCode.UNSPECIFIED_ERROR );
					}
					break;
				}
				
				case SOLANNA_RESOLUTION_INFO:
					if ( m_solannaStarter != null )
						m_solannaStarter.setFeedResolution( event.getLocalizedText() );
					break;

				default:
					break;
			}

		}


		/**
		 * A change in the unit's device list matters only to Solanna, so it is forwarded to the
		 * starter when one exists.
		 */
		@Override
		public void deviceListChanged()
		{
			if ( m_solannaStarter != null )
				m_solannaStarter.deviceListChanged();
			
		}

	}

	// Intracam "listener"
	volatile boolean m_IntraCamActive = false;	// If IntraCam window is open
	/**
	 * Read from the event dispatch thread by the activation retry loop, so the volatile flags make
	 * changes written on other threads visible there.
	 */
	volatile boolean m_IntraCamLaunching = false;	// If IntraCam window is preparing launch
	
	/**
	 * Only logs component events and changes no state.
	 */
	protected class ModuleAdapter extends ComponentAdapter
	{
		
		@Override
		public void componentHidden(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentHidden");
		}

		@Override
		public void componentResized(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentResized");
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
			RxLogWriter.LOG.debug("XRayModule:ModuleAdapter:componentMoved");
		}
	}// end ModuleAdapter

	/**
	 * If patient is selected, loads his images. In viewer mode outside the
	 * event dispatch thread this method blocks till everything is loaded,
	 * otherwise the images are loaded in a background thread.
	 */

	private void startImageLoader( final boolean refresh)
	{

		// Snapshot of the current patient, so a patient change during the call does not switch
		// which patient gets loaded.
		boolean bRefresh = refresh;
		CPatient patientToLoad = m_CPatient;
		if (patientToLoad == null)
			return;

		Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );

		if ( isViewer == true )
		{

			// Viewer mode off the event dispatch thread runs the loader's run() directly on that
			// thread through invokeAndWait, without starting it as a thread, and this call waits
			// for it. On the event dispatch thread, or outside viewer mode, a real background
			// thread is started and the call returns at once.
			if ( ! SwingUtilities.isEventDispatchThread()) {
				try {
					SwingUtilities.invokeAndWait( new ImageLoaderThread( patientToLoad, bRefresh ));
					RxLogWriter.LOG.info( getClass().getSimpleName() + "::ImageLoaderThread finished" );
				}
				catch ( InvocationTargetException
						| InterruptedException e )
				{
					RxLogWriter.LOG.error( "Failed to create image loader thread", e );
					RxLogWriter.writeAllStackTraces();

				}

			} else {
				Thread loader = new ImageLoaderThread( patientToLoad, bRefresh );
				loader.start();
			}
		}
		else
		{	Thread loader = new ImageLoaderThread(patientToLoad, bRefresh);
			loader.start();
		}
	}

	/**
	 * Loads one patient's images with its own ImgLoader, using itself as the progress listener.
	 * The ImgLoader is created and initialised in the constructor, so that work runs on the
	 * calling thread before run().
	 */
	private class ImageLoaderThread extends Thread implements IImgLoaderListener
	{
		private ImgLoader m_ImgLoader;
		private ProgressMonitor m_ProgressMonitor;
		private boolean m_Refresh;
		private int n_Images;

		ImageLoaderThread(CPatient cpatient, boolean refresh)
		{
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());

			
			m_ImgLoader = new ImgLoader( cpatient );
						
						
			m_ImgLoader.initLoading();
		
			m_Refresh = refresh;
			this.setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * For a positive count, reuses the shared monitor from the patient selection panel and
		 * resets its range to 0..nImg, or creates a new monitor when there is none. A count of
		 * zero or less closes and clears the shared monitor.
		 */
		public void setNumImages(int nImg)
		{
			if (nImg > 0)
			{
				if (PatientSelectionPanel.m_ProgressMonitor == null)
				{
					m_ProgressMonitor = new ProgressMonitor(m_App
							.getMainFrame(), ResResource.L_SELECT_PATIENT, "0/"
							+ nImg, 0, nImg);
				}
				else
				{
					m_ProgressMonitor = PatientSelectionPanel.m_ProgressMonitor;
					m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " "
							+ 0 + "/" + nImg);
					m_ProgressMonitor.setMinimum(0);
					m_ProgressMonitor.setMaximum(nImg);
				}
				n_Images = nImg;
			}
			else if (PatientSelectionPanel.m_ProgressMonitor != null)
			{
				PatientSelectionPanel.m_ProgressMonitor.close();
				PatientSelectionPanel.m_ProgressMonitor = null;
			}
		}// end setNumImages

		/**
		 * Updates only the shared monitor. For example, with n_Images 5, a count of 3 gives
		 * progress 3 and note "3/5", and a count of 5 queues the close. The overview preview is
		 * refreshed on every call, even when no monitor exists.
		 */
		public void setNumImagesLoaded(int nLoaded)
		{
			if (PatientSelectionPanel.m_ProgressMonitor != null)
			{
				if (nLoaded >= n_Images)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// Checked again inside the queued task because another call may
							// already have closed and cleared the shared monitor before it runs.
							if (PatientSelectionPanel.m_ProgressMonitor != null)
							{
								PatientSelectionPanel.m_ProgressMonitor
										.close();
								PatientSelectionPanel.m_ProgressMonitor = null;
								m_ProgressMonitor = null;
							}
						}
					});
				}
				else
				{
					PatientSelectionPanel.m_ProgressMonitor
							.setProgress(nLoaded);
					PatientSelectionPanel.m_ProgressMonitor
							.setNote(ResImg.L_LOADING_IMAGES + " " + nLoaded
									+ "/" + n_Images);
				}
			}
			
			
			//update overview panel images preview
			m_OverviewPanel.previewImages( m_ImgLoader );
		}// end setNumImagesLoaded

		public void run()
		{
			// Recorded before loading so the result can be matched against whatever patient is
			// selected when loading ends.
			int nPatientID = m_ImgLoader.getPatientID();

			try
			{
				// load images
				m_ImgLoader.loadImages(m_ImagingProxy, this,m_Refresh);

			}
			catch (Throwable ex)
			{
				RxLogWriter.LOG.error( ex );

				// if the patient has not changed, update the image context
				if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
					m_ImgContext = m_ImgLoader;

				RxLogWriter.LOG.catching( ex );

				try
				{
					// The toolbar is shown again and the error dialog opened on the event dispatch
					// thread. This thread waits until the dialog is dismissed.
					SwingUtilities.invokeAndWait( () ->
					{
						m_ToolBarPanel.setVisible( true );
		
						// show a message
						JOptionPane.showMessageDialog(m_MainFrame
								, ResImg.E_GET_IMAGE_FROM_SERVER + "\n"
										+ ex.getMessage(), RxText.T_ERR_DB,
								JOptionPane.ERROR_MESSAGE);
					} );
				}
				catch ( Exception e1 )
				{
					RxLogWriter.LOG.catching( e1 );
				}

				return;
			}

			// If the user switched patients during the load, the result is discarded and only the
			// toolbar is restored.
			if (m_CPatient != null && nPatientID == m_CPatient.getPersonID())
			{
				// update the image context
				m_ImgContext = m_ImgLoader;

				setImageEvaluations();

				boolean resetImageFrame = false;
				Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER );
				// outside viewer mode the overview update is moved to the event dispatch thread

				
				if (!isViewer) {
					// Overview update and listener notification are queued on the event dispatch
					// thread, so listeners see the new context only after the overview holds its
					// images.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setOverviewImages(resetImageFrame);
							m_ToolBarPanel.setVisible( true );
							// now the image context is basically ready
										
							notifyImageLoadListeners(m_ImgLoader);	
							
						}
					});
				} else
				{	
		
					// In viewer mode this code already runs inside invokeAndWait when started from
					// a background caller, so it updates the UI directly.
					setOverviewImages(resetImageFrame);
					m_ToolBarPanel.setVisible( true );
					// now the image context is basically ready							
					notifyImageLoadListeners(m_ImgLoader);					
				}
			}
			else
			{
				m_ToolBarPanel.setVisible( true );
			}

			return;
		}
	}

	/* ---------------------------------------- */
	@Override
	public String isBusyOnBackground()
	{
		//
		// here we should return the module name which has to be busy. If it is not busy, return null
		//
		return null;
	}

	/**
	 * Returns false when import is not authorised or the import fails. The file's extension picks
	 * the DICOM route; the file contents are not checked.
	 */
	@Override
	public boolean importImageService(String fileName, boolean showDialog, int defType)
	{
		// 1.check auth
		if ( m_PermissionService.authorizedForImport() == null )
			return false;
		
		// check if the DICOM full feature is enabled from license
		boolean dicomfullEnabled = m_App.isFeatureLicensed( 108 );
	
		// 2. check file type DICOM vs other
		File selectedFile = new File(fileName);
		// Case-insensitive, so "SCAN.DCM" also takes the DICOM path. DICOM imports pass -1 instead
		// of defType, leaving the image type to the DICOM import.
		if (selectedFile.getName().toLowerCase().endsWith(".dcm"))
		{
			boolean isDicom = true;
			RxLogWriter.LOG.debug("(importImageService) Importing 2D DICOM file:" + fileName );
			if ( !importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, -1,
					/* factory default */null, -1.0, showDialog,
					false /* association dialog */
					, dicomfullEnabled, null) )
			{
				RxLogWriter.LOG.debug("(importImageService) FAILED");
				return false;
			}	
			RxLogWriter.LOG.debug("(importImageService) OK");
		}
		else
		{
			RxLogWriter.LOG.debug("(importImageService) Importing 2D file:" + fileName );
			boolean isDicom = false;
			if ( !importImage(ResImg.L_IMPORT, selectedFile, isDicom, false, defType,
					/* factory default */null, -1.0, showDialog,
					false /* association dialog */
					, dicomfullEnabled, null) )
			{
				RxLogWriter.LOG.debug("(importImageService) FAILED");
				return false;
			}
			RxLogWriter.LOG.debug("(importImageService) OK");
		}
		
		
		return true;
	}
	
	/**
	 * Reloads the current patient's image list when the server reports that another workstation
	 * changed that patient's images.
	 */
	class ServerNotificationEventListener implements IServerNotificationListener {
	    
	    public void onEventNotification(ServerNotificationEvent event) {
	    	// reload images if another workstation has changed the images of the current patient
	    	// (notification type 1: patient images updated)
	    	if (event.getNotificationType() == 1
	    			&& m_CPatient != null && event.getPatientId() == m_CPatient.getPersonID())
	    	{
	        		int deviceID = -1;
	        		if ( m_ClientWorkstation!=null) {
	        			deviceID = m_ClientWorkstation.getDeviceID();
	        		}
	        		RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener ClientWorkstation: " + deviceID  + " onServerEvent got TYPE_PATIENT_IMAGES_UPDATE: " + event );
	        		// A sender ID of -1, or an unknown local workstation, can't be matched, so the
	        		// reload goes ahead. Only a sender equal to this workstation's device ID is
	        		// skipped, since the change came from here.
	        		if (event.getNotificationSenderId() != -1)
	    			{
	    				if ( m_ClientWorkstation!=null)		
	    				{		
		        			if ( event.getNotificationSenderId() == m_ClientWorkstation.getDeviceID())
		        			{
		        				RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener event is send from this ClientWS, skipping."
		        						+"getNotificationSenderId :"+event.getNotificationSenderId());
		        				
		        				return;
		        			}
	    				}
	    			}
			        	
		    		// reload the image list after a 1 second delay
		    		Timer timer = new Timer(1000, new ActionListener() {
		    	          public void actionPerformed(ActionEvent ae) {
		    	
		    	        	  try {
		    	        		  XRayModule.this.refreshImageListInCurrentThread( false,false);
		    	        	  }
		    	        	  catch (Exception e)
		    	        	  {
		    	        		  // Refresh failures are only logged at debug level, so a failed
		    	        		  // reload leaves the current list shown without telling the user.
		    	        		  RxLogWriter.LOG.debug(e);
		    	        	  }
		    	        	  
		    	          }
		    	        
		    	        });
		    	   timer.setInitialDelay( 1000 );
		    	   timer.setRepeats(false);
		    	   timer.start();
		    	   
		    	   
	    	}      	
	        else
	        {
	        	RxLogWriter.LOG.debug("XrayModule::ServerNotificationListener onServerEvent skipped event: "+event);
	        }
	    }
	}

	ServerNotificationEventListener m_NotificationEventListener = null;
	
	boolean m_EnableServerNotification = true;

}
