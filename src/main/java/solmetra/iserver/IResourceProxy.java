/*
 * Declares the remote operations a client uses to manage users, groups, persons, patients,
 * assignments, clinics and devices, and to obtain authentication tokens. Every method declares
 * RemoteException, so callers must be ready for a transport failure on each call, and most also
 * declare Exception. Writes to users, groups, persons, patients and their attributes take a cookie
 * string and may throw PermissionException, while many reads take none. Lookups commonly take an
 * entity object as a search template and return lists. Only the two default methods have bodies:
 * one delegates to an abstract overload and one returns a fixed placeholder result.
 */
package solmetra.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.kerberos.KerberosTicket;

import ralradex.iserver.IRomexisProxy;
import ralradex.iserver.KeyVaultNotAccessibleException;
import ralradex.tools.PasswordValidationException;
import ralradex.tools.PermissionException;
import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CProvider;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.melmetra.Assignment;
import solmetra.melmetra.Clinic;
import solmetra.melmetra.Device;
import solmetra.melmetra.Group;
import solmetra.melmetra.GroupAttrib;
import solmetra.melmetra.GroupMembership;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.PostalCode;
import solmetra.melmetra.User;
import solmetra.melmetra.UserEvent;
import solmetra.melmetra.WorklistEntry;

/**
 * Specific Methods for ManagementInterface
 *
 */
public interface IResourceProxy extends IRomexisProxy{

	/**
	 * These device type codes are shared by implementers and callers. Interface fields are
	 * implicitly public static final, and as compile-time constants their values are inlined into
	 * compiled callers, so changing one means rebuilding those callers.
	 */
	public final static int DEVICE_TYPE_PC = 1;
	public final static int DEVICE_TYPE_DENTAL_UNIT = 2;
	public final static int DEVICE_TYPE_XRAY_UNIT = 3;
	public final static int DEVICE_TYPE_MILL_UNIT = 4;
	/**
	 * The codes jump from 4 to 10, so they are not a dense range. Do not use them as array indexes
	 * or loop bounds; compare against the named constants.
	 */
	public final static int DEVICE_TYPE_EXTERNAL_UNIT = 10;
	/**
	 * A new device type needs a code not already used here, since a duplicate would make two types
	 * indistinguishable.
	 */
	public final static int DEVICE_TYPE_CAMERA_UNIT = 11;
	
	/**
	 * Set current PC
	 * @param clientName
	 * @return Device
	 * @throws Exception
	 */
	public Device setClientName(String clientName) throws RemoteException, Exception;
	/**
	 * Get current PC
	 * @return Device
	 * @throws Exception
	 */
	public Device getClientPC() throws RemoteException, Exception;
	/**
	 * Set current User
	 * @param cu
	 * @throws Exception
	 */
	public void setCurrentUser(CUser cu) throws RemoteException, Exception;
	/**
	 * get current User
	 * @return CUser
	 * @throws Exception
	 */
	public CUser getCurrentUser() throws RemoteException, Exception;
	
	/**
	 * Set current Patient
	 * @param cpat
	 * @throws Exception
	 */
	default void setSelectedPatient(CPatient cpat) throws RemoteException, Exception {
		// Lets callers select a patient without notification, so implementers supply only the
		// two-argument form. The boolean the overload returns is dropped, so a caller that needs
		// the outcome must call setSelectedPatient(cpat, false) itself. Exceptions from the
		// overload pass straight through.
		setSelectedPatient(cpat, false);
	}
	
	/**
	 * set current Patient and eventually notify RXDX
	 * @param cpat
	 * @param rxdxNotification
	 * @throws Exception
	 */
	public boolean setSelectedPatient(CPatient cpat, boolean rxdxNotification) throws RemoteException, Exception;
	
	/**
	 * Get current Patient
	 * @return
	 * @throws Exception
	 */
	public CPatient getSelectedPatient() throws RemoteException, Exception;

	/**
	 * Gets a List of ACTIVE sessions with PCType != 0 ORDER by id
	 * @return sessions List<SESSION>
	 * @throws Exception
	 */
	public LinkedList<CSessionData> getSessions() throws RemoteException, Exception;
	
	/**
	 * gets a CUser Object based on User
	 * @param user
	 * @return CUser
	 * @throws Exception
	 */
	public CUser getCUser(User user) throws RemoteException, Exception;
	
	/**
	 * 
	 * gets a User Object based on ID and a Password
	 * @param user
	 * @param password
	 * @return User
	 * @throws IncorrectUserException
	 * @throws Exception
	 */
	public User getUserProtected(User user, String password) throws RemoteException, Exception, IncorrectUserException;

	/**
	 * get the User protected, only for Reflexis 
	 * @param user
	 * @return User
	 * @throws IncorrectUserException
	 * @throws Exception
	 */
	public User getUserPublic(User user) throws RemoteException, Exception, IncorrectUserException;
	
	/**
	 * gets a List Of Users based on criteria in user
	 * @param user
	 * @return LinkedList<User>
	 * @throws Exception
	 */
	public LinkedList<User> selectUser(User user)throws RemoteException, Exception ;
	
	/**
	 * gets the number of Person objects in the system
	 * @return Integer number of persons
	 * @throws Exception
	 */
	public int getActivePersonCount() throws RemoteException, Exception;
	
	/**
	 * Selects all CUsers in the System
	 * @return LinkedList<CUser>
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception;
	/**
	 * Insert a new User ONLY if issuer is usergroup admin
	 * @param usr
	 * @param cookie
	 * @return CUser 
	 * @throws PermissionException
	 * @throws Exception
	 */
	public CUser insertUser(CUser usr, String cookie) throws PermissionException, RemoteException, Exception;
	/**
	 * Modifies a User
	 * Only User Group ADMIN  Can call this function
	 * @param userOld
	 * @param userNew
	 * @param cookie
	 * @return CUser
	 * @throws RemoteException
	 * @throws PermissionException
	 * @throws Exception
	 */
	public CUser updateUser(CUser userOld, CUser userNew, String cookie) throws PermissionException, RemoteException, Exception;
	/**
	 * Insert an UserEvent
	 * @param event
	 * @return UserEvent returns the inserted Record in the Database
	 * @throws Exception
	 */
	public UserEvent insertUserEvent(UserEvent event) throws RemoteException, Exception;
	/**
	 * 
	 * @param searcheEvent
	 * @param searchType
	 * @return LinkedList<UserEvent>
	 * @throws Exception
	 */
	public LinkedList<UserEvent> getUserEvents(UserEvent searcheEvent, int searchType) throws RemoteException, Exception;
	
	/**
	 * 
	 * @param searcheEvent
	 * @return LinkedList<UserEvent>
	 * @throws Exception
	 */
	public LinkedList<UserEvent> getUserEvents(UserEvent searcheEvent) throws RemoteException, Exception;
	
	/**
	 * 
	 * @return Descending order by Date
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<UserEvent>  getUserEvents(UserEvent searchEvent,int numberOfEventsToSkip, int maxNumberOfEventsReturned)throws RemoteException, Exception;
	
	/**
	 * Searches for a GROUP based on settings in PARAM group
	 * @param group
	 * @return LinkedList<CGroup>
	 * @throws Exception
	 */
	public LinkedList<CGroup> selectCGroup(Group group)throws RemoteException, Exception; 
	/**
	 * Gets a list of all GROUPS in the system
	 * @return LinkedList<CGroup>
	 * @throws Exception
	 */
	public LinkedList<CGroup> selectCGroups()throws RemoteException, Exception; 
	
	/**
	 * Searches for a GROUP based on settings in PARAM group
	 * @param group
	 * @return LinkedList<Group>
	 * @throws Exception
	 */
	public LinkedList<Group> selectGroup(Group group)throws RemoteException, Exception;

	/**
	 * Insert a new GROUP
	 * @param group
	 * @param cookie
	 * @return CGroup
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CGroup insertGroup(CGroup group, String cookie) throws PermissionException, RemoteException, Exception;
	/**
	 * Updates a Group
	 * @param oldGroup
	 * @param newGroup
	 * @param cookie
	 * @return CGroup
	 * @throws Exception
	 */
	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup, String cookie) throws PermissionException, RemoteException, Exception;
	/**
	 * retrieves a list of group IDs
	 * @param memberships
	 * @return Set<Integer>
	 * @throws Exception
	 */
	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> memberships)throws RemoteException, Exception;
	/**
	 * Updates a GroupAttrib
	 * @param oldGroupAttrib
	 * @param newGroupAttrib
	 * @param cookie
	 * @return
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public GroupAttrib updateGroupAttrib(GroupAttrib oldGroupAttrib, GroupAttrib newGroupAttrib, String cookie)throws PermissionException, RemoteException, Exception;
	
	/**
	 * Takes a GroupAttrib as a search template and returns the matches as a list, the same
	 * query-by-example shape as selectGroup. Unlike updateGroupAttrib, it takes no cookie and
	 * declares no PermissionException.
	 */
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib groupAttrib)throws RemoteException, Exception;
	/**
	 * Selects from the view sg_V_person
	 * @param person
	 * @return LinkedList<Person>
	 * @throws Exception
	 */
	public LinkedList<Person> selectPerson(Person person)throws RemoteException, Exception;
	
	/**
	 * Has the same parameter and result types as selectPerson, so the compiler cannot tell a
	 * mix-up between the two. The rows each returns are decided by the implementing class, so
	 * choose between them by name, not by signature.
	 */
	public LinkedList<Person> searchPerson(Person person)throws RemoteException, Exception;

	/**
	 * 
	 * @param searchIndexes
	 *            indexes, e.g. NameIndex of the desired patient search type
	 * @return List of lists, per patient type an own list is returned
	 * @throws RemoteException
	 * @throws Exception
	 */
	default public List<List<Person>> getDuplicatePatients(List<Short> searchIndexes) throws RemoteException, Exception {
		// This fallback runs no query and never reads searchIndexes.
		List<Person> lPerson = new LinkedList<>();
		// The outer list holds one inner list per patient type.
		List<List<Person>> llPerson = new LinkedList<>();
		// Adding the empty inner list makes the outer size 1, so a caller that reads get(0) gets
		// an empty list instead of an IndexOutOfBoundsException. For example, searchIndexes of [1,
		// 2, 3] still returns [[]], so the outer size need not equal the number of indexes passed.
		llPerson.add(lPerson);
		// New lists are built on each call, so callers may modify the result without affecting
		// later calls.
		return llPerson;
	}
	
	
	/**
	 * Searches a CPatient with  1 value returns only patients who are NOT deleted
	 * @param searchValue could be a  name , patID , etc...
	 * @param searchType SearchConstants.CPATSEARCHTYPE_<int> 
	 * @param cookie
	 * @return ArrayList<CPatient>
	 * @throws PermissionException
	 * @throws Exception
	 */
	public ArrayList<CPatient> selectCPatient(String searchValue, int searchType, String cookie)throws PermissionException, RemoteException, Exception; 
	/**
	 * Searches items CPatient depending on a Person Object with persmission check
	 * @param searchVal
	 * @param exact_search_ind
	 * @return ArrayList<CPatient>
	 * @throws PermissionException
	 * @throws Exception
	 */
	public ArrayList<CPatient> selectCPatient(Person searchVal, boolean exact_search_ind, String sortOrderCsv, String cookie)throws PermissionException, RemoteException, Exception;
	
	/**
	 * Adds max_records between sortOrderCsv and cookie to the four-argument overload above. As a
	 * primitive int it cannot be null; the shorter overload has no such parameter at all.
	 */
	public ArrayList<CPatient> selectCPatient(Person searchVal, boolean exact_search_ind, String sortOrderCsv, int max_records, String cookie)throws PermissionException, RemoteException, Exception ;

	/**
	 * Takes the LinkedList<Assignment> type that selectAssignments returns, so that result can be
	 * passed straight in. Unlike selectCPatient, it takes no cookie and declares no
	 * PermissionException.
	 */
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments)throws RemoteException, Exception ;

	/** get cpatients for searchValue
	 * matches surname, firstname, lastname == person_ext_id and id similar to search value */
	public ArrayList<CPatient> getCPatients(String searchValue) throws PermissionException, RemoteException, Exception;
	
	/** get cpatients for searchValue
	 * matches given search string to given search type */
	public ArrayList<CPatient> getCPatients(int searchType, String searchValue) throws PermissionException, RemoteException, Exception; 

	/**
	 * A single boolean is the only input shaping the result. Unlike selectCPatient, there is no
	 * search value, cookie or PermissionException.
	 */
	public ArrayList<CPatient> getDeletedPatients(boolean limitResult) throws RemoteException, Exception;
	
	
	/**
	 * Takes no arguments and returns a single String.
	 */
	public String getFirebirdDBInfo() throws RemoteException, Exception;
	
	/**
	 * Return a List of Postal Codes
	 * @return LinkedList<PostalCode>
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException,Exception;
	/**
	 * Inserts CPerson , User needs Permission
	 * @param cpersonNew
	 * @param cookie
	 * @return int
	 * @throws PermissionException
	 * @throws Exception
	 */
	public int insertCPerson(CPerson cpersonNew, String cookie) throws PermissionException, RemoteException,Exception;
	/**
	 * Updates a Cperson // User needs Permission
	 * @param personStarre
	 * @param person
	 * @param cookie
	 * @return CPerson
	 * @throws PermissionException
	 * @throws Exception
	 */
	public CPerson updateCPerson(CPerson personStarre, CPerson person, String cookie)throws PermissionException, RemoteException,Exception;
	/**
	 * Searches for a CPerson knowing the Person Object and the P_Attrib
	 * @param searchPerson
	 * @param attrib
	 * @return LinkedList<CPerson>
	 * @throws Exception
	 */
	public LinkedList<CPerson> selectCPersonWithAttrib(Person searchPerson, PersonAttrib attrib)throws RemoteException, Exception; 
	/**
	 * 
	 * @param searchPerson
	 * @return CUser
	 * @throws Exception
	 */
	public CUser selectCUser(Person searchPerson)throws RemoteException, Exception;
	/**
	 * 
	 * @param cpatNew
	 * @param cookie
	 * @return CPatient
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPatient insertCPatient(CPatient cpatNew, String cookie) throws PermissionException, RemoteException,Exception;
	/**
	 * 
	 * @param cpatientStarre
	 * @param cpatient
	 * @param cookie
	 * @return CPatient
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPatient updateCPatient(CPatient cpatientStarre, CPatient cpatient, String cookie)throws PermissionException, RemoteException,Exception;
	/**
	 * 
	 * @param personStarre
	 * @param person
	 * @param cookie
	 * @return Person
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public Person updatePerson(Person personStarre, Person person, String cookie)throws PermissionException, RemoteException,Exception;
	/**
	 * 
	 * @param pattrib
	 * @param cookie
	 * @return PersonAttrib
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public PersonAttrib insertPersonAttrib(PersonAttrib pattrib, String cookie) throws PermissionException, RemoteException,Exception;
	/**
	 * 
	 * @param pattribOld
	 * @param pattribNew
	 * @param cookie
	 * @return PersonAttrib
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public PersonAttrib updatePersonAttrib(PersonAttrib pattribOld,PersonAttrib pattribNew, String cookie) throws PermissionException, RemoteException,Exception;
	/**
	 * 
	 * @param attrib
	 * @return LinkedList<PersonAttrib>
	 * @throws Exception
	 */
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib)throws RemoteException, Exception; 
	
	
	/**
	 * Retrieves a list of client patients by external patient id and source name 
	 * @param extPatId Ext id given from 3D pics
	 * @param extDataAcqName data acquisition programm name
	 * @return list of client patients with the given extPatId 
	 */
	public LinkedList<Person> findPersonByExtID(String extPatId, String extDataAcqName)throws RemoteException, Exception;

	/**
	 * Takes a Person as a match template and returns the same list type as findPersonByExtID, so
	 * callers can handle both lookups with one code path. Unlike personExists, it returns the
	 * matching records rather than a yes or no.
	 */
	public LinkedList<Person> findPersonByNameAndBirthDate(Person matchPerson)throws RemoteException, Exception;
	/**
	 * Checkes if a person exists in database or not.
	 * @param person
	 * @return true if person  exists
	 */
	public boolean personExists(Person person)throws RemoteException, Exception;
	/**
	 * Inserts a Assignment Object  Into the Database
	 * @param assignment
	 * @return Assignment
	 * @throws Exception
	 */
	public Assignment insertAssignment(Assignment assignment)throws RemoteException, Exception;
	/**
	 *  Updates an assignment
	 * @param assignmentOld
	 * @param assignmentNew
	 * @throws Exception
	 */
	public Assignment updateAssignment(Assignment assignmentOld, Assignment assignmentNew)throws RemoteException, Exception;
	/**
	 * Searches for an assignment
	 * @param assignmentSearch
	 * @return LinkedList<Assignment>
	 * @throws Exception
	 */
	public LinkedList<Assignment> selectAssignments(Assignment assignmentSearch)throws RemoteException, Exception;
	
	/**
	 * Overload of selectAssignments(Assignment) with an explicit includeInactive flag. The
	 * one-argument form has no such parameter, so call this one when inactive rows must be
	 * deliberately included or excluded.
	 */
	public LinkedList<Assignment> selectAssignments(Assignment assignmentSearch, boolean includeInactive)
			throws RemoteException, Exception;
	
	/**
	 * Takes the patient id as a primitive int and returns nothing, so callers learn of a failure
	 * only through the declared exceptions. It takes no cookie and declares no
	 * PermissionException.
	 */
	public void deletePatientsAssignments(int pat_id)throws RemoteException, Exception;
	
	/**
	 * 
	 * @param provider
	 * @param returnDeletedUsers
	 * @return LinkedList<CProvider>
	 * @throws Exception
	 */
	public LinkedList<CProvider> selectCProviders(Person provider, boolean returnDeletedUsers)throws RemoteException, Exception;
	/**
	 * 
	 * @param like
	 * @return LinkedList<Clinic>
	 * @throws RemoteException 
	 * @throws Exception 
	 */
	public LinkedList<Clinic> selectClinics(String like) throws RemoteException, Exception;
	/**
	 * 
	 * @param colidOld
	 * @param colidNew
	 * @throws Exception
	 */
	public void updateClinic(Clinic colidOld, Clinic colidNew)throws RemoteException, Exception;
	/**
	 * 
	 * @param colid
	 * @throws Exception
	 */
	public int insertClinic(Clinic colid)throws RemoteException, Exception;
	/**
	 * Return list of devices, also deleted, if searched for a specific one 
	 * @param dev
	 * @return
	 * @throws RemoteException
	 * @throws SQLException 
	 */
	public LinkedList<Device> getDevices(Device dev) throws RemoteException, SQLException;
	/**
	 * add new device
	 * @param dev
	 * @return
	 * @throws Exception
	 */
	public int insertDevice(Device dev)throws RemoteException, Exception;
	/**
	 * Update a device
	 * @param devOld
	 * @param devNew
	 * @return
	 * @throws Exception
	 */
	public Device updateDevice(Device devOld, Device devNew)throws RemoteException, Exception;
	/**
	 * All devices with the given serialNr will be inactivated
	 * @param dev: device whose serialnr must be set
	 * @throws Exception
	 */
	public Device inactivateDevice(Device dev)throws RemoteException, Exception;
	/**
	 * Deleted devices having same serialnr with Mode = Mill will be inactivated and will be reactivated with given serial nr.
	 * @param dev: device whose serialnr must be set
	 * @param fixedHardware
	 * @return
	 * @throws Exception
	 */
	public Device reactivateDevice(Device dev, boolean fixedHardware)throws RemoteException, Exception;
	/**
	 * All devices with the given serialNr will be deleted
	 * @param dev: device whose serialnr must be set
	 * @throws Exception
	 */
	public void deleteDevice(Device dev)throws RemoteException, Exception;
	/**
	 * check if PC with given devicename is online 
	 * @param dev
	 * @return
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean isPCOnline(Device dev)throws RemoteException, Exception;
	/**
	 * get a CPerson Object from person_id
	 * @param person_id
	 * @return
	 * @throws Exception
	 */
	public CPerson selectCPerson(int person_id)throws RemoteException, Exception;
	/**
	 * 
	 * @param qrQuery
	 * @return
	 * @throws RemoteException 
	 * @throws Exception 
	 */
	public LinkedList<Person> qrPatientSearch(QRQueryIdentifierDataSet qrQuery) throws RemoteException, Exception;
	/**
	 * 
	 * @param queryIdentifier
	 * @return 
	 * @throws Exception 
	 * @throws RemoteException 
	 */
	public LinkedList<WorklistEntry> searchWorklistEntries(MWLQueryIdentifierDataset queryIdentifier) throws RemoteException, Exception;
	
	
	/**
	 * returns a valid token
	 * @param user
	 * @param password
	 * @param ticket: can be null
	 * @return string token
	 * @throws IncorrectUserException 
	 * @throws Exception
	 */
	public String getUserToken(String user, String password, KerberosTicket ticket) throws RemoteException, IncorrectUserException, Exception;

	/**
	 * Like getUserToken, but only the user name and the KerberosTicket are passed, with no
	 * password. It declares IncorrectUserException, so callers can catch that apart from the
	 * generic Exception.
	 */
	public String getTransientUserToken(String user, KerberosTicket ticket) throws RemoteException, IncorrectUserException, Exception;

	/**
	 * refresh a token and returns new token
	 * @param token
	 * @return new token
	 * @throws PermissionException
	 * @throws RemoteException
	 * @throws Exception
	 */
	public String refreshUserToken(String token) throws PermissionException, RemoteException,PermissionException, Exception;
	
	/**
	 * 
	 * @param user
	 * @param password
	 * @throws RemoteException
	 * @throws IncorrectUserException
	 * @throws Exception
	 */
	public void checkCredentials(String user, String password) throws RemoteException, IncorrectUserException, Exception;
	
	/**
	 * Takes an application name and a raw public key as bytes. It lists
	 * KeyVaultNotAccessibleException, IncorrectUserException and SQLException ahead of Exception
	 * so callers can handle each one apart. A catch of SQLException must come before any catch of
	 * Exception, or the compiler rejects it as unreachable.
	 */
	public String getServerToken(String appName, byte[] publicKey) throws RemoteException, IncorrectUserException, KeyVaultNotAccessibleException, SQLException, Exception;
	
	/*
	 * Update Password for Tenant Management
	 */
	public void updatePassword(String userId, String oldPassword, String newPassword, Device client) throws PermissionException, RemoteException, Exception;
	/*
	 * Update Password for User
	 */
	public void updatePassword(String userId, String oldPassword, String newPassword) throws PasswordValidationException, PermissionException, RemoteException, Exception;
	
	/**
	 * Takes only a user id, with no password or ticket, and returns a token String. Like the other
	 * token methods, it declares IncorrectUserException.
	 */
	public String getUserTokenWhenLightWayAdIsOn(String userId) throws IncorrectUserException, RemoteException, Exception;

}
