/*
 * Declares the remote DICOM operations offered through a proxy that extends IRomexisProxy. These
 * cover echo verification, image storage and storage commitment, worklist queries, patient-root
 * query and patient- or study-root retrieve, and worklist entry deletion. A second group keeps
 * records: DICOM activities can be inserted, updated and selected by filters, and log entries can
 * be inserted and selected either by filters or by activity ID. Every method declares
 * RemoteException alongside Exception, so callers must handle transport failures as well as
 * operation failures.
 */
package valroro.iserver;

import com.lansazo.dicom.AttributeList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.iserver.IRomexisProxy;

import valroro.types.CQRData;
import valroro.types.CWorklistEntry;
import valroro.types.DicomScuTlsStrategy;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomActivity;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.StorageParameters;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.WorklistEntry;

public interface IDicomProxy extends IRomexisProxy {

	// ************************************************************
	//   DICOM SERVICE
	// ************************************************************
	
    void doVerification( String strRemoteHost, int nRemotePort, String[] strActiveCipherSuites, String strCallingAE, String strCalledAET,
			int nTimeout, IDicomResponseLogger responseLogger, DicomScuTlsStrategy dicomScuTlsStrategy )
					throws RemoteException, Exception;
    /**
     * Returns a boolean outcome rather than throwing for every failure, so callers must check the
     * result as well as catch exceptions.
     */
    boolean storeImage(int i_iClientID, CPatient i_Patient, CDicomAe i_Storage, CImage i_Image, boolean i_bAsOriginal, CStudy i_Study, StorageParameters i_StorageParams) throws RemoteException, Exception;
	/**
	 * Takes a transaction UID and the SOP instance UIDs to commit, and returns a string.
	 * getCommitmentStatus is keyed by a transaction UID and takes the same asynchronous flag.
	 */
	String doStorageCommitment(CDicomAe i_Storage, String transactionUID, String[] i_vSopUIDs, boolean i_bCDCall, int i_iClientWSID, int i_nAsynchronous) throws RemoteException, Exception;
	int getCommitmentStatus(String i_strTransactionUID, int i_nAsynchronous) throws RemoteException, Exception;
	/**
	 * Also declares Throwable, so any caller must catch or rethrow Throwable, not only Exception.
	 */
	LinkedList<CWorklistEntry> doWorklistQuery(CDicomAe i_WorklistServer, int i_iClientID, CWorklistEntry i_QueryData, IDicomResponseLogger i_DummyResponseLogger) throws RemoteException, Exception, Throwable;
    /**
     * The query level is passed as a string and the result comes back as one CQRData object.
     */
    CQRData doPatientRootQuery(AttributeList i_Identifier, CDicomAe i_qrScp, String i_strQRLevel, IDicomResponseLogger i_Ipu, CDicomActivity i_Activity) throws RemoteException, Exception;
    /**
     * Has the same parameters as doStudyRootRetrieve. The destination is named by an AE title
     * string rather than a CDicomAe.
     */
    boolean doPatientRootRetrieve(CUser i_User, int i_iClientID, AttributeList identifier, CDicomAe i_qrScp, String i_strDestAe, IDicomResponseLogger i_Ipu) throws RemoteException, Exception;
    boolean doStudyRootRetrieve(CUser i_User, int i_iClientID, AttributeList identifier, CDicomAe i_qrScp, String i_strDestAe, IDicomResponseLogger i_Ipu) throws RemoteException, Exception;
    /**
     * Returns an activity object, so callers should keep the returned value rather than the
     * argument.
     */
    CDicomActivity insertCDicomActivity(CDicomActivity i_Activity) throws RemoteException, Exception;
    /**
     * Filters by integer IDs and direction plus arrays of status and action values.
     */
    ArrayList<CDicomActivity> selectCDicomActivities(int i_iClientWsID,
    		int i_iAeID,
			int i_iUserID,
			int i_iDirection,
			int i_iActivityID,
			Integer[] i_lStatuses,
			Integer[] i_lActions) throws RemoteException, Exception;
    /**
     * Returns an int rather than the updated activity.
     */
    int updateCDicomActivity(CDicomActivity i_Activity) throws RemoteException, Exception;
    CLogEntry insertCDicomLog(CLogEntry i_LogEntry) throws RemoteException, Exception;
    /**
     * Adds a patient PID string and an activity status to the filters used for activities.
     */
    ArrayList<CLogEntry> selectCLogEntries(int i_iClientWsID, int i_iAeID, int i_iUserID, int i_iDirection, int i_iActivityID, Integer[] i_lgLevels, String i_sPatientPid, int i_iActivityStatus) throws RemoteException, Exception;
    ArrayList<CLogEntry> selectCLogEntriesForActivity(int i_iActivityID, String i_sSopClassUid) throws RemoteException, Exception;
    boolean deleteWorklistEntry( WorklistEntry worklistEntry ) throws RemoteException, Exception;
}
