package evronia.iserver;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;

import ralradex.iserver.IRomexisProxy;

import evronia.types.CDentalNote;
import evronia.types.CMedicalHistory;
import evronia.melmetra.DentalNote;
import evronia.melmetra.DentalNoteAttr;
import evronia.melmetra.DentalSession;
import evronia.melmetra.Material;
import evronia.melmetra.MedHistAttr;
import evronia.melmetra.MedHistoryEntry;
import evronia.melmetra.MedMeasurement;
import evronia.melmetra.MedicalHistory;
import evronia.melmetra.PlanAttr;
import evronia.melmetra.TreatmentPlan;

import solmetra.types.CPatient;

/**
 * 
 * The Remote interface of the Dental Record Service that has to be refereced between
 * the iRomexis client via the proxy and the application server
 */
public interface IDentalRecordProxy extends IRomexisProxy
{
	
	/**
	 * Retrieves active treatment plans and notes and treatment plans of sessions
	 * @param deviceId : the first identifier of the query
	 * @param patientId : the second identifier of the query
	 * @return a HashTable of patients with applicable DentalNotes and DentalSessions
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Hashtable<Integer, LinkedList<CDentalNote>> getAllDentalNotes(int deviceId, int patientId) 
	throws RemoteException, Exception;
	
	/**
	 * Retrieves a simple query of Dental Session(s)
	 * @param filter : the query parameters
	 * @return a DentalSessions
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<DentalSession> selectDentalSessions( DentalSession filter)
	throws RemoteException, Exception;
	/**
	 * inserts a new instance of a DentalSession
	 * @param session : the DentalSession values to insert, the applicable dentidfiers will be modified
	 * @return the inserted DentalSession
	 * @throws RemoteException
	 * @throws Exception
	 */
	public DentalSession insertDentalSession(DentalSession session) 
	throws RemoteException, Exception;
	
	
	/**
	 * Retrieves a simple query of Dental Session 
	 * @param sessionID : the idetifier of the session
	 * @return a DentalNotes for DentalSession in parameter
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<DentalNote> selectDentalNotes(int sessionID) 
	throws RemoteException, Exception;
	
	/**
	 * Retrieves a simple query of Dental notes
	 * @param filter : the query parameters
	 * @return a DentalNotes
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<DentalNote> selectDentalNotes(DentalNote filter) 
	throws RemoteException, Exception;
	
	/**
	 * Retrieves a simple query of Dental Notes Noteattrs
	 * @param filter : the query parameters
	 * @return a LinkedList of DentalNoteAttrs
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs( DentalNoteAttr filter) 
	throws RemoteException, Exception;


	/**
	 * Retrieves all nodeattrs of a note identifier
	 * @param noteId : the dental note identifier to return noteattrs for
	 * @return a LinkedList of dental note attrs
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs( int noteId) 
	throws RemoteException, Exception;
	
	/**
	 * Creates and inserts a NEW dental entry
	 * @param session : the session to which the note is applicable, will set id if session is inserted
	 * @param note : the note to be inserted
	 * @param atributes : noteattrs to be inserted
	 * @return the inserted note
	 * @throws RemoteException
	 * @throws Exception
	 */
	public DentalNote insertDentalNote(DentalSession session, 
			DentalNote note,
			LinkedList<DentalNoteAttr> atributes) 
	throws RemoteException, Exception;	
	
	
	
	/**
	 * Updates content of a dental note
	 * @param oldNote : the note to change, used to verify if current 
	 * @param note : the note to be updated
	 * @return the updated note data
	 * @throws RemoteException
	 * @throws Exception
	 */
	public DentalNote updateDentalNote(DentalNote oldNote,DentalNote note) 
	throws RemoteException, Exception;	
	

	
	
	/**
	 * Creates new noteattr for a note (existing noteattrs can not be modified)
	 * @param noteAttribValues : the noteattr to be inserted
	 * @return the inserted noteattr
	 * @throws RemoteException
	 * @throws Exception
	 */
	public  DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr noteAttribValues) 
	throws RemoteException, Exception;
	

	
	/**
	 * Updates a (existing) noteattr (contents before and update values)
	 * @param oldNoteAttrib : noteattrib used to check conditions
	 * @param newNoteAttrib : the note data for the update
	 * @return the updated noteattr
	 * @throws RemoteException
	 * @throws Exception
	 */
	public DentalNoteAttr updateDentalNoteAttr(  DentalNoteAttr oldNoteAttrib, DentalNoteAttr newNoteAttrib ) 
	throws RemoteException, Exception;	
	
	
	/**
	 * Creates/Inserts a new treatment plan
	 * @param plan : treatment plan to be inserted
	 * @return the inserted treatment plan
	 * @throws RemoteException
	 * @throws Exception
	 */
	public TreatmentPlan insertTreatmentPlan(TreatmentPlan plan) 
	throws RemoteException, Exception;
	
	/**
	 * Retrieves a simple query of Treatment Plans
	 * @param filter : the query parameters
	 * @return a TreatmentPlans
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList <TreatmentPlan> selectTreatmentPlans( TreatmentPlan filter) 
	throws RemoteException, Exception;

	
	/**
	 * Updates existing treatment plan with new values
	 * @param oldTp : the treatment plan values before the update
	 * @param newTp : the new treatment plan data
	 * @return the updated plan
	 * @throws RemoteException
	 * @throws Exception
	 */
	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldTp, TreatmentPlan newTp) 
	throws RemoteException, Exception;


	
	/**
	 * Creates and inserts a new planattrib into database
	 * New planattrs of a noteatt can be inserted only 
	 * @param newPlanAttr : theplanattr to be inserted
	 * @return inserted planatte
	 * @throws RemoteException
	 * @throws Exception
	 */
	public PlanAttr insertPlanAttr(PlanAttr newPlanAttr) 
	throws RemoteException, Exception;
	
	
	
	/**
	 * Retrieves a simple query of Plan figureAttribs
	 * @param filter : the query parameters
	 * @return a PlanAttrs
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<PlanAttr> selectPlanAttrs( PlanAttr filter) 
	throws RemoteException, Exception;



	/**
	 * Updates a existing planattrs planattribs
	 * @param oldPlanAttr : the old planattr used to check condition
	 * @param newPlanAttr : the new planattr data 
	 * @return the new planattr
	 * @throws RemoteException
	 * @throws Exception
	 */
	public PlanAttr updatePlanAttr(PlanAttr oldPlanAttr, PlanAttr newPlanAttr) 
	throws RemoteException, Exception;
	
	
	/**
	 * support for pix manager, creates a new virtual patient who is an alias for the physical one
	 * @param physicalPatient : physical patient
	 * @param virtualPatient : the patient who is an alias for the physical patient
	 * @return the updated cpatient
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPatient createVirtualPatient(CPatient physicalPatient, CPatient virtualPatient) 
	throws RemoteException, Exception;




	/**
	 * selects all medicalhistories for an id
	 * @param filter : filter by history id, if > 0; or filter by patient id, if > 0
	 * @return the list of medical histories found
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<MedicalHistory> selectMedicalHistory( MedicalHistory filter) 
	throws RemoteException, Exception;

	/**
	 * selects all medicalhistoryentries for a medicalhistory
	 * @param filter : the query parameters
	 * @return a list of medical  historyentries
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList selectMedicalHistoryEntries( MedHistoryEntry filter) 
	throws RemoteException, Exception;
	
	
	/**
	 * Retrieves all data of a MedicalHistory for a patient
	 * @param filter : set history id to fetch, if != 0, or filter by patient id, if > 0
	 * @return the complete medical history
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CMedicalHistory> selectCMedicalHistories( MedicalHistory filter) 
	throws RemoteException, Exception;

	
	/**
	 * Creates and inserts a MedicalHistory 
	 * @param cMedicalHistory :the medical history to be inserted
	 * @return new medical history
	 * @throws RemoteException
	 * @throws Exception
	 */
	public MedicalHistory insertMedicalHistory(MedicalHistory cMedicalHistory) 
	throws RemoteException, Exception;

	
	/**
	 * Inserts a bunch of medical history entries
	 * @param cMedicalHistoryList : entries to be inserted
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void insertMedicalHistoryEntries(LinkedList cMedicalHistoryList) 
	throws RemoteException, Exception;

	
	/**
	 * Creates and inserts a complete CMedicalHistory 
	 * @param cMedicalHistory :the complete medical history to be inserted
	 * @return new medical history
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CMedicalHistory insertCMedicalHistory(CMedicalHistory cMedicalHistory) 
	throws RemoteException, Exception;




	/**
	 * Inserts a MedicalHistoryAttrib into historyAttribs
	 * @param toEntry : history to which to insert historyAttrib
	 * @param medicalHistoryAttr : the MedicalHistoryAttrib to insert
	 * @return the inserted attribute
	 * @throws RemoteException
	 * @throws Exception
	 */
	public MedHistAttr insertMedicalHistoryAttr(MedicalHistory toEntry, MedHistAttr medicalHistoryAttr) 
	throws RemoteException, Exception;
	

	 /**
	  * Inserts a complete MedicalHistory
	  * @param medicalHistory : Entry to be inserted
	  * @param attributes : HistoryAttribs of MedicalHistory
	  * @return The inserted MedicalHistory
	  * @throws RemoteException
	  * @throws Exception
	  */
	
	 public MedicalHistory insertMedicalHistory(MedicalHistory medicalHistory,LinkedList<MedHistAttr> attributes) 
	 throws RemoteException, Exception;
	 
	 
		/**
		 * retrieves the content of  medicalhistoryattribs for identifier
		 * @param filter : filter by history attrib id, if > -1 (actually not sufficient); or filter by patient id, if neither
		 * @return the list of HistAttribs
		 * @throws RemoteException
		 * @throws Exception
		 */
	 	public LinkedList<MedHistAttr> selectMedHistAttribs( MedHistAttr filter) 
	 	throws RemoteException, Exception;



	/**
	 * Retrieves the content of a history database
	 * @return the database
	 * @throws RemoteException
	 * @throws Exception
	 */
	public abstract byte[] getClinicalContent() 
	throws RemoteException, Exception;
	
	
	/**
	 * Inserts a list of new medical measurements
	 * @param medMeasurements : the measurements to insert
	 * @return the inserted measurements(with id set)
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<MedMeasurement> insertMedMeasurements(LinkedList<MedMeasurement> medMeasurements) 
	throws RemoteException, Exception;

	
	/**
	 * Returns the medical measurements matching the filter
	 * @param filter : the filter arguments
	 * @return a list of medmeasurenzs for a patient and identifier
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<MedMeasurement> getMedMeasurements(MedMeasurement filter) 
	throws RemoteException, Exception;
	
	/**
	 * Retrieves available, material data
	 * @return LinkedList of Materials
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Material> selectMaterials() 
	throws RemoteException, Exception;
	
	/**
	 * Creates and inserts a new material into database
	 * @param newCMaterial : new Material to be inserted
	 * @return inserted Material(with id set)
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Material insertMaterial(Material newCMaterial) 
	throws RemoteException, Exception;
	
	
	/**
	 * Updates an existing material
	 * @param oldCMaterial : the old cMaterial, to prevent that e.g. a insertion of a cmaterial will fail
	 * @param newCMaterial : the new cMaterial data
	 * @return new cmaterial
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Material updateMaterial(Material oldCMaterial, Material newCMaterial) 
	throws RemoteException, Exception;

   
}
