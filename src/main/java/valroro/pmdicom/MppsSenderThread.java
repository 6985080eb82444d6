/*
 * Sends one MPPS message, either N-CREATE or otherwise N-SET, through DcmMppsScu on a background
 * daemon thread, retrying up to a configured count. The constructor stores its inputs, reads the
 * retry settings and fills the PerformedProcedureStep straight away: createPps for N-CREATE and
 * updatePps otherwise. startThread then runs runMppsSender once. When a proxy is given, that run
 * records a DICOM activity and log messages through it, tries to send, and stores the outcome in
 * flags read by getCreateOK and getSetOK. The running flag is synchronized because the worker
 * thread and its callers both touch it.
 */
package valroro.pmdicom;

import com.lansazo.utils.RxDBLogWriter;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.service.DcmImage;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.tools.DicomTools;
import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.types.CPatient;

public class MppsSenderThread {

    /**
     * Set by interruptThread and checked before each attempt, so an attempt already sending runs
     * to its end first.
     */
    private boolean m_Terminate;
    private Thread m_Thread; 
    
    private CDicomAe m_MppsAE;
    private String m_CallingAeTitle;    
    private PerformedProcedureStep m_PerformedProcedureStep;
    private int m_MaxNumRetries;
    private int m_RetryIntervalS;
    
    private int m_MessageType; // DcmMppsScu.N_CREATE, otherwise N-SET
    protected CDicomAe m_CAe = null;
	/**
	 * Only the worker sets these two flags, and only to true after a successful send of the
	 * matching message type, so false also means not finished yet.
	 */
	protected boolean m_MppsCreateOk = false;
	protected boolean m_MppsSetOk = false;
	protected CStudy m_CStudy = null;
	protected CSeries m_CSeries = null;
	CWorklistEntry m_WorklistEntry = null; 
	CPatient m_CPatient = null;
	protected final int m_ClientWsID;    
    
    private boolean isRunning = false;
    
    public MppsSenderThread(int messageType, PerformedProcedureStep pps, CPatient cpatient, 
			CWorklistEntry worklistEntry, CStudy cstudy, CSeries cseries, int clientWsID, CDicomAe mppsAE) {
    	m_MessageType = messageType;
        m_PerformedProcedureStep = pps;
        m_MppsAE = m_CAe;
        m_CPatient = cpatient;
        m_WorklistEntry = worklistEntry;
        m_CStudy = cstudy;
        m_CSeries = cseries;
        m_ClientWsID = clientWsID;
        m_MppsAE = mppsAE;
		m_MaxNumRetries = 1;
		m_RetryIntervalS = 3;
		
    	m_CallingAeTitle = CLocalSettings.getDefaultClientAeTitle( m_ClientWsID );
        CWorklistEntry wle = m_WorklistEntry;
        if (wle == null) {
        	wle = new CWorklistEntry(); 
        	if( m_CStudy != null ) {
        		wle.setStudyInstanceUID(m_CStudy.getStudy().getStudyInstanceUID());
        	}
        	// When no worklist entry is given, a series must be supplied, since it is read here.
        	Series series = m_CSeries.getSeries();
        	wle.setModality(series.getModality());
        }
		
		// Overrides the defaults assigned above. For example, a configured interval of 0 is raised
		// to 3, giving 3000 ms sleeps between attempts.
		m_MaxNumRetries = RxSettings.getGN(193, 1);
		if( m_MaxNumRetries < 1 ) m_MaxNumRetries = 1;		// need at least one try
		m_RetryIntervalS = RxSettings.getGN(194, 3);
		if( m_RetryIntervalS < 1 ) m_RetryIntervalS = 3;	// 3 seconds by default
		
		// Preparing the step here, on the caller's thread, means it is complete before startThread
		// hands it to the worker.
		if (m_MessageType == DcmMppsScu.N_CREATE) {
        	createPps();
        }
        else {
        	updatePps();
        }
    }
    
    /**
     * With no patient it returns before touching the step, which then gets no instance UID or
     * status. The start date and time come from the study when present, otherwise from the series,
     * so one of the two must be non-null.
     */
    protected void createPps() {
		String uid = null;

		if (m_CPatient == null) {
	        RxLogWriter.LOG.debug("createPp: No patient");
        	return;
		}
		else {
			uid = DicomTools.generateUID(m_CPatient.getPersonID());
		}	
		
		m_PerformedProcedureStep.setPpsInstanceUID(uid);
		m_PerformedProcedureStep.setPerformedStationName(CLocalSettings.getDefaultStationName());
		m_PerformedProcedureStep.setPerformedStationAeTitle(m_CallingAeTitle);
		m_PerformedProcedureStep.setPerformedLocation(CLocalSettings.getDefaultDepartmentName());
		if( m_CStudy != null ) {
			m_PerformedProcedureStep.setStartDate(m_CStudy.getStudy().getStudyDate());
			m_PerformedProcedureStep.setStartTime(RxTimeTools.getTimeWithoutMilliseconds(m_CStudy.getStudy().getStudyTime()));
		}
		else {
			Series ser = m_CSeries.getSeries();
			m_PerformedProcedureStep.setStartDate(ser.getSeriesDate());
			m_PerformedProcedureStep.setStartTime(ser.getSeriesTime());
		}
		m_PerformedProcedureStep.setStepStatus("IN PROGRESS");
			
		// The step ID is the current time as an integer rendered as decimal text.
		int time = RxTimeTools.getTimeInt();
		m_PerformedProcedureStep.setStepID(Integer.toString(time));
	}	
	
    /**
     * Marks the step completed and stamps the end date and time from the current clock. The start
     * fields set by createPps are left unchanged.
     */
    protected void updatePps() {
		if (m_PerformedProcedureStep == null) {
	        RxLogWriter.LOG.debug("updatePps: Performed procedure step out of sync!");
        	return;
		}
	
		m_PerformedProcedureStep.setStepStatus("COMPLETED");
		int date = RxTimeTools.getDateInt();
		m_PerformedProcedureStep.setEndDate(date);
		int time = RxTimeTools.getTimeInt();
		m_PerformedProcedureStep.setEndTime(RxTimeTools.getTimeWithoutMilliseconds(time));
	}

    /**
     * Only the first call creates a thread; later calls do nothing, even after the run has
     * finished. The priority is one below the caller's, clamped at MIN_PRIORITY: a caller at 5
     * gives 4, and a caller at 1 stays at 1. As a daemon thread it does not keep the JVM alive.
     */
    public void startThread( final IRomexisProxy proxy ) {

    	if (m_Thread == null) {
            int priority = Thread.currentThread().getPriority() - 1 ;
            priority = Math.max(priority, Thread.MIN_PRIORITY);
            
            Runnable adapter = new Runnable() {
				public void run() {
					runMppsSender(proxy);
				}	    		
	    	};

	        m_Thread = new Thread(adapter, "MPPS Sender");
	        m_Thread.setPriority(priority);

			m_Thread.setDaemon(true);
	        m_Thread.start();
        }
    }

    /**
     * The interrupt cuts short a retry sleep, whose exception is ignored, so the loop then sees
     * the flag and stops. The running flag is cleared at once, even while the worker may still be
     * finishing.
     */
    public void interruptThread() {
        m_Terminate = true;
        if (m_Thread != null) {
            m_Thread.interrupt();
        }
        setRunning(false);
    }

    /**
     * Public, so it can also run directly on the caller's thread. Without a proxy no activity or
     * database log is written, and only RxLogWriter output is produced.
     */
    public void runMppsSender( IRomexisProxy proxy ) {

        setRunning(true);
        
        DcmMppsScu mppsScu = new DcmMppsScu();
        
		int numRetry = 0;
		String dicomCommand = (m_MessageType == DcmMppsScu.N_CREATE) ? "N-CREATE (MPPS)" : "N-SET (MPPS)";
		
		CDicomActivity activity = null;
		if (proxy != null) {
			activity = DcmImage.createDicomActivity( dicomCommand, 
					m_CallingAeTitle, m_MppsAE, "127.0.0.1", 0, 1, null, m_CPatient, 1 ); 
			if( m_PerformedProcedureStep != null )
			{
				activity.setSOPClassUID("1.2.840.10008.3.1.2.3.3");
			}
			activity = DcmImage.insertDicomActivity( activity, proxy );
    		String calledAET = (m_MppsAE != null) ? m_MppsAE.getAe().getAeTitle() : "";				
			RxDBLogWriter.writeLogMsg(proxy, "Sending MPPS call (" + dicomCommand
										+ ") to " + calledAET + ".", 2, activity, null);
		}
		
		boolean success = false;
		// With a maximum of 3 there are at most three attempts. A sleep follows every failed
		// attempt, including the last, so a total failure also costs three intervals.
		while (!success && !m_Terminate && numRetry < m_MaxNumRetries) {
			try {
				success = mppsScu.sendMppsMessage(m_MppsAE, m_CallingAeTitle, m_WorklistEntry, m_CStudy, 
						m_PerformedProcedureStep, m_MessageType, m_CSeries);	
				if (success) {
					if (m_MessageType == DcmMppsScu.N_CREATE) {
						m_MppsCreateOk = true;
					}
					else {
						m_MppsSetOk = true;
					}
				}
			} catch (Throwable e) {
				// Only the first failure is written to the activity log, or logged as an error
				// when there is no activity. Later failures are logged at debug level only. A send
				// that returns false without throwing logs nothing here.
				if( (activity != null) && (proxy != null) && numRetry == 0 ) {
					RxDBLogWriter.writeLogMsg(proxy, "Failed to send MPPS message: " + e.toString(), 4, activity, null);
				} else {
					if( numRetry == 0 ) {
						RxLogWriter.LOG.error("Failed to send MPPS message", e);
					} else {
						RxLogWriter.LOG.debug( "Failed to send MPPS message\n" + e );
					}
				}
			}
			if (!success) {
				numRetry++;
				try {
					Thread.sleep(m_RetryIntervalS * 1000);
				} catch (Exception e) {
					// can safely be ignored
				}
			}
		}
		if (!success) {
			// retries exceeded or termination flag set
			if (m_MessageType == DcmMppsScu.N_CREATE) {
			}
		}

		// The activity is finished with code 8 on success and 9 on failure, and the matching text
		// goes to the database log.
		if (success) {
			RxLogWriter.LOG.debug("MPPS message sent successfully");
			if( (activity != null) && (proxy != null) )
			{
				DcmImage.updateActivityFinished(8, activity, proxy);
				RxDBLogWriter.writeLogMsg(proxy, "MPPS message sent successfully", 2, activity, null);
			}
		}
		else {
			RxLogWriter.LOG.debug("Failed to send MPPS message");
			if( (activity != null) && (proxy != null) )
			{
				DcmImage.updateActivityFinished(9, activity, proxy);
				RxDBLogWriter.writeLogMsg(proxy, "Failed to send MPPS message", 4, activity, null);
			}
		}
        // Cleared here so isRunning turns false once the send has succeeded or the attempts are
        // used up.
        setRunning(false);
    }
    
	public boolean getCreateOK ()
	{
		return m_MppsCreateOk;
	}
	
	public boolean getSetOK ()
	{
		return m_MppsSetOk;
	}
	
	/**
	 * Synchronized together with setRunning, so a caller polling from another thread sees the
	 * worker's latest value.
	 */
	public synchronized boolean isRunning() {
		return isRunning;
	}

	private synchronized void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
