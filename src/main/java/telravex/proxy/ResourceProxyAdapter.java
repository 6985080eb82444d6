/*
 * Serves the resource-proxy interface locally, with every answer taken from a ViewerData object
 * and nothing sent to a server. Current-user, selected-patient, person-lookup and patient-insert
 * calls are passed to that shared ViewerData, so what one method stores is what its partner method
 * later reads. The workstation Device is built on first request and cached in this object. A few
 * queries give fixed answers or empty lists. Most other operations throw
 * UnsupportedOperationException, and the token, credential and password calls return null or do
 * nothing. Except for the last group, each method first writes a debug trace line when debug mode
 * is on.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.kerberos.KerberosTicket;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import ralradex.tools.PasswordValidationException;
import ralradex.tools.PermissionException;
import ralradex.tools.RxLogWriter;
import ralradex.types.MWLQueryIdentifierDataset;
import ralradex.types.QRQueryIdentifierDataSet;

import solmetra.iserver.IResourceProxy;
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
 * Implements the functionality of ResourceProxy-interface without connecting to
 * a remote database.
 */
//TODO implementar métodos restantes
public class ResourceProxyAdapter implements IResourceProxy {

	/**
	 * Shared store behind the current user, the selected patient, person selection and patient
	 * inserts. The adapter keeps no copy of that data, so every forwarding method reads and writes
	 * this one instance.
	 */
	private ViewerData m_ViewerData;
	/**
	 * Cached workstation device. It stays null until getClientPC first runs, and after that the
	 * same instance is returned on every call.
	 */
	private Device m_workstation = null;
	
	/**
	 * Keeps the given reference as it is. A null argument is accepted here and fails only when a
	 * method that forwards to the store is called.
	 */
	public ResourceProxyAdapter(ViewerData viewerData){
		m_ViewerData = viewerData;
	}
	
	/**
	 * Always reports the proxy as alive because there is no connection to probe. A caller that
	 * checks liveness before other calls will therefore never treat this proxy as down.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return true;
	}

	@Override
	public Device setClientName(String clientName) throws RemoteException, Exception {
		// The trace line is written only when debug mode is on. This guard recurs in nearly every
		// method below, so normal runs produce no per-call log noise.
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setClientName");
		}
		// Throws for any client name, after the optional trace line. UnsupportedOperationException
		// is unchecked, so a caller that catches only RemoteException will not catch it. The same
		// holds for every throwing method below.
		throw new UnsupportedOperationException();
	}

	@Override
	public Device getClientPC() throws RemoteException, Exception {
		
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getClientPC");
		}
		
		// Lazy creation means the first call builds the device and later calls return that same
		// object. Any change a caller makes to the returned Device is therefore seen by every
		// later caller.
		if(m_workstation == null){
			m_workstation = new Device();
			// Device type 1 is the only field set. All other fields keep whatever values a new
			// Device starts with.
			m_workstation.setDeviceType(1);
		}
		
		return m_workstation;
	}

	@Override
	public void setCurrentUser(CUser cuser) throws RemoteException, Exception {
		
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setCurrentUser");
		}
		
		// Writes straight to the shared store, and getCurrentUser reads the value back from there.
		// A null user is passed through without a check.
		m_ViewerData.setCurrentUser(cuser);
	}

	@Override
	public CUser getCurrentUser() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCurrentUser");
		}
		
		// Returns whatever the store holds: the last user set through setCurrentUser, or the
		// store's initial value if none was set.
		return m_ViewerData.getCurrentUser();
	}

	@Override
	public void setSelectedPatient(CPatient cpatient) throws RemoteException,
			Exception {
		
		// Delegates with checkIfSelected set to false and drops the boolean result, so both
		// overloads store the patient in the same way.
		setSelectedPatient(cpatient, false);
	}

	/**
	 * checkIfSelected is never read. The patient is always stored and true is always returned, so
	 * a caller never sees a refused selection.
	 */
	@Override
	public boolean setSelectedPatient(CPatient cpatient, boolean checkIfSelected) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: setSelectedPatient");
		}
		
		m_ViewerData.setSelectedPatient(cpatient);
		return true;
	}

	@Override
	public CPatient getSelectedPatient() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getSelectedPatient");
		}
		// Reads back the patient last stored by either setSelectedPatient overload, or the store's
		// initial value if none was stored.
		return m_ViewerData.getSelectedPatient();
	}

	@Override
	public int getActivePersonCount() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getActivePersonCount");
		}
		// Fixed at 1 no matter what data the store holds.
		return 1;
	}

	@Override
	public LinkedList<CSessionData> getSessions() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getSessions");
		}
		// Listing sessions is not supported and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser getCUser(User quser) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCUser");
		}
		// Every user lookup and user edit from here through updateUser throws for any argument. No
		// user record can be fetched or changed through this proxy; the current user exists only
		// as the object given to setCurrentUser.
		throw new UnsupportedOperationException();
	}

	@Override
	public User getUserPublic(User quser) throws RemoteException, Exception,
			IncorrectUserException {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUser");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<User> selectUser(User quser) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectUser");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CUser> selectAllCUsers() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAllCUsers");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser insertUser(CUser cuser, String token) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertUser");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser updateUser(CUser cuser_old, CUser cuser_new, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateUser");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public UserEvent insertUserEvent(UserEvent userEvent) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertUserEvent");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent userEvent) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUserEvents ");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int lowDate, int highDate) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getUserEvents ");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public LinkedList<CGroup> selectCGroups() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCGroups");
		}
		// Group lookups and group edits throw, so no group data is ever reachable through this
		// adapter.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Group> selectGroup(Group qgroup) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectGroup");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CGroup insertGroup(CGroup group, String token) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertGroup");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CGroup updateGroup(CGroup cgroup_old, CGroup cgroup_new, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateGroup");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public HashSet<Integer> getPermissions(LinkedList<GroupMembership> groupMemberships)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getPermissions");
		}
		// Permission lookup throws rather than returning an empty set. A caller that derives
		// permissions from memberships must handle the exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> selectPerson(Person qperson)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPerson");
		}
		// selectPerson is the only person query answered from the shared store. The query object
		// is passed through unchanged, and the returned list is whatever the store builds.
		return m_ViewerData.selectPerson(qperson);
	}
	
	@Override
	public LinkedList<Person> searchPerson(Person qperson)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		}
		// Returns a new empty list on every call, never null, whatever the query. A caller may
		// iterate over it or change it without affecting later results.
		return new LinkedList<>();
	}

	@Override
	public ArrayList<CPatient> selectCPatient(Person qperson,
			boolean caseSensitive, String strPhoneNumber, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		}
		// This overload returns a new empty list for any query, but the overloads taking a search
		// string or a max count throw. The result therefore depends on which signature a caller
		// uses.
		return new ArrayList<>();
	}


	@Override
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignedPatients");
		}
		// Fetching patients through assignments throws for any list, including an empty one.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ArrayList<CPatient> getCPatients(String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCPatients");
		}
		// Returns a new empty list for any token. The overload that also takes a max count throws
		// instead.
		return new ArrayList<>();
	}
	
	@Override
	public ArrayList<CPatient> getDeletedPatients(boolean inactivated)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDeletedPatients");
		}
		// Deleted-patient lookups throw whatever value the inactivated flag has.
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPostalCodes");
		}
		// Postal-code and person-level edits from here on throw, so person records can change only
		// by inserting a patient.
		throw new UnsupportedOperationException();
	}

	@Override
	public int insertCPerson(CPerson cperson, String token) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCPerson");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CPerson updateCPerson(CPerson cperson_old, CPerson cperson_new, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCPerson");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public CPatient insertCPatient(CPatient cpatient, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCPatient");
		}
		// The only patient write path: insertion is passed to the shared store and the token is
		// ignored. The returned patient is whatever the store gives back, and updateCPatient below
		// throws.
		return m_ViewerData.insertCPatient(cpatient);
	}

	@Override
	public CPatient updateCPatient(CPatient cpatient_old, CPatient cpatient_new, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCPatient");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Person updatePerson(Person person_old, Person person_new, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updatePerson");
		}
		// Changing a person record throws for any pair of old and new values.
		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertPersonAttrib");
		}
		// Person attribute insert, update and select all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib updatePersonAttrib(PersonAttrib oldAttrib,
			PersonAttrib newAttrib, String token) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updatePersonAttrib");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib attrib)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectPersonAttrib");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByExtID(String externalID,
			String otherID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: findPersonByExtID");
		}
		// Lookups by external id or by name and birth date throw instead of returning an empty
		// list.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByNameAndBirthDate(Person person)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: findPersonByNameAndBirthDate");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean personExists(Person person) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: personExists");
		}
		// Existence checks throw rather than answering false, so a caller cannot use this to
		// decide whether to insert.
		throw new UnsupportedOperationException();
	}
	
	public boolean reactivatePatient(int patientPersonID, int userPersonID)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: reactivatePatient");
		}
		// Reactivating a patient throws for any pair of ids.
		throw new UnsupportedOperationException();
	}

	@Override
	public Assignment insertAssignment(Assignment assignment)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertAssignment");
		}
		// Assignment insert, update, select and delete all throw, including both selectAssignments
		// overloads.
		throw new UnsupportedOperationException();
	}

	@Override
	public Assignment updateAssignment(Assignment old_assignment, Assignment new_assignment)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateAssignment");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Assignment> selectAssignments(Assignment assignment)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignments");
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void deletePatientsAssignments(int personID)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: deletePatientsAssignments");
		}
		throw new UnsupportedOperationException();
	
	
	}
	
	@Override
	public LinkedList<CProvider> selectCProviders(Person qperson, boolean bGetContactInfo)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCProviders");
		}
		// Provider selection, insertion and update throw, whether or not contact info is
		// requested.
		throw new UnsupportedOperationException();
	}

	public int insertCProvider(CProvider cprovider) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertCProvider");
		}
		throw new UnsupportedOperationException();
	}
	
	public void updateCProvider(CProvider cprovider_old, CProvider cprovider_new)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateCProvider");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Clinic> selectClinics(String strName)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectClinics");
		}
		// Clinic select, update and insert throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void updateClinic(Clinic clinicOld, Clinic clinicNew)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateClinic");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int insertClinic(Clinic clinic) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertClinic");
		}
		throw new UnsupportedOperationException();
	}

	public LinkedList<Integer> getErgoEventDates(int patient)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getErgoEventDates");
		}
		// Both event queries keyed by patient throw for any patient id or date value.
		throw new UnsupportedOperationException();
	}

	public LinkedList<Integer> getErgoEventProviders(int patient, int reqdate)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getErgoEventProviders");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Device> getDevices(Device device)
			throws RemoteException, SQLException {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDevices");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Device updateDevice(Device device_old, Device device_new)
			throws RemoteException, Exception {
		// Device update, inactivation, reactivation and deletion throw. The cached workstation
		// from getClientPC is the only Device this adapter provides.
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateDevice");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Device inactivateDevice(Device dev) 	throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: inactivateDevice");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public Device reactivateDevice(Device dev, boolean replaceExisting) throws RemoteException,
	                                                         Exception {
	    if (RxViewer.isDebug()) {
            RxLogWriter.LOG.debug("------ResourceProxyAdapter: reactivateDevice");
        }
	    throw new UnsupportedOperationException();
    }

	@Override
	public void deleteDevice(Device dev) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: deleteDevice");
		}
		throw new UnsupportedOperationException();
	}

	public LinkedList<CPerson> selectDeviceAlertListeners(Person qperson)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectDeviceAlertListeners");
		}
		// Listener selection throws for any query person.
		throw new UnsupportedOperationException();
	}

	public boolean floorPlanImageExists(int nImage) throws RemoteException,	Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: floorPlanImageExists");
		}
		// Floor-plan existence, image bytes and name all throw for any image number. No image data
		// is available here.
		throw new UnsupportedOperationException();

	}

	@Override
	public String getFirebirdDBInfo() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFirebirdBDinfo");
		}
		// Database info is not provided and always throws.
		throw new UnsupportedOperationException();
	}

	public byte[] getFloorPlanImage(int nImage) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFloorPlanImage");
		}
		throw new UnsupportedOperationException();
	}

	public String getFloorPlanName(int nImage) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getFloorPlanName");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public GroupAttrib updateGroupAttrib(GroupAttrib oldAttrib, GroupAttrib newAttrib,
			String token) throws Exception, RemoteException {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: updateGroupAttrib");
		}
		// Group attribute update and lookup both throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib selAttrib) throws Exception,
			RemoteException {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getGroupAttrib");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public int insertDevice(Device device) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: insertDevice");
		}
		// Device insertion throws, so no new device can be registered.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPCOnline(Device dev) {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: isPCOnline");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CPerson> selectCPersonWithAttrib(Person qperson, PersonAttrib attrib)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPersonWithAttrib");
		}
		// Attribute-based person selection and selectCUser throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public CUser selectCUser(Person person) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCUser");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	public List<List<Person>> getDuplicatePatients(List<Short> searchIndexes)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getDuplicatePatients");
		}
		// Duplicate-patient search throws for any list of search indexes, including an empty one.
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> selectCPatient(String search, int max, String token)
			throws RemoteException, Exception {

		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		}
		// This search-string overload throws, unlike the Person-based overload above that returns
		// an empty list.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Assignment> selectAssignments(Assignment assignment,
			boolean bActiveOnly) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectAssignments");
		}
		// The overload with bActiveOnly throws just like the single-argument overload.
		throw new UnsupportedOperationException();
	}

	@Override
	public CPerson selectCPerson(int personID) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPerson");
		}
		// Selecting one person by id throws. Only selectPerson reaches the shared store.
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> selectCPatient(Person qperson, boolean caseSensitive, String strPhoneNumber, int max, String token)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCPatient");
		}
		// The Person-based overload with a max count throws, while the one without a max returns
		// an empty list.
		throw new UnsupportedOperationException();
	}

	@Override
	public ArrayList<CPatient> getCPatients(int max, String token) throws RemoteException,
			Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: getCPatients");
		}
		// Throws, unlike getCPatients(String), which returns an empty list.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<CGroup> selectCGroup(Group group) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: selectCGroup");
		}
		// Group selection by a group query throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> qrPatientSearch(QRQueryIdentifierDataSet identifier)
			throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			RxLogWriter.LOG.debug("------ResourceProxyAdapter: qrPatientSearch");
		}
		// Query/retrieve patient searches throw for any identifier.
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public LinkedList<WorklistEntry> searchWorklistEntries(MWLQueryIdentifierDataset ide)
			throws RemoteException, Exception {
		// No trace line is written, and the result is null rather than an empty list. A caller
		// must check for null before iterating.
		return null;
	}

	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent userEvent, int max) throws RemoteException,
			Exception {
		// Returns null, while the two other getUserEvents overloads throw.
		return null;
	}

	@Override
	public String getUserToken(String username, String passwordHashed,
			KerberosTicket krbTicket) throws RemoteException, Exception {
		// No token is ever issued: any username, password hash or Kerberos ticket gives null.
		return null;
	}

	@Override
	public String refreshUserToken(String token) throws RemoteException, Exception {
		// Returns null for any input token, so a refresh never yields a usable token.
		return null;
	}

	/**
	 * The empty body returns normally and never throws IncorrectUserException, so every username
	 * and password passes this check.
	 */
	@Override
	public void checkCredentials(String userName, String password)
			throws RemoteException, IncorrectUserException, Exception {
		
	}

	@Override
	public String getServerToken(String workstation, byte[] password) {
		return null;
	}

	@Override
	public User getUserProtected(User quser, String token) throws RemoteException,
			Exception, IncorrectUserException {
		// Returns null for any query user and token, whereas getUserPublic throws.
		return null;
	}

	@Override
	public void updatePassword(String username, String oldPw, String newPw,
			Device workstation) throws PermissionException, RemoteException,
			Exception {
		
	}

	@Override
	public void updatePassword(String username, String newPw, String token)
			throws PasswordValidationException, PermissionException,
			RemoteException, Exception {
		
	}

	@Override
	public String getTransientUserToken(String username,
			KerberosTicket krbTicket) throws RemoteException,
			IncorrectUserException, Exception {
		// Returns null for any username or ticket.
		return null;
	}

	@Override
	public String getUserTokenWhenLightWayAdIsOn(String adUsername)
			throws IncorrectUserException, RemoteException, Exception {
		// Returns null for any directory username, so no token is ever produced.
		return null;
	}
}
