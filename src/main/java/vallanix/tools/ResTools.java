/*
 * Static helpers around the resource proxy for patient lookup and patient state. The three find
 * methods build a query Person from whichever fields they are given, send it through the proxy,
 * and drop every result that isPatientDeleted reports as deleted, so each result costs one more
 * remote call. personExists chains the ext/other ID search and the name and birth date search and
 * asks the user through modal Swing dialogs. The other methods compare persons field by field,
 * attach providers to patients or filter them by ownership, move a patient state attribute back to
 * status 1, and validate a Swedish personal identity number.
 */
package vallanix.tools;

import java.awt.Component;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

/**
 * Resource tools that depends both on client and resource library
 */
public class ResTools {
	
	/**
	 * Only static members exist, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private ResTools() {
		
	}
	
	/**
	 * Find person by ID. Ignores names, only data part 
	 * @param resourceProxy IResourceProxy
	 * @param sid ID to search for
	 * @return search results
	 */
	public static LinkedList<Person> findPersonByID(
			IResourceProxy resourceProxy, String sid) {
		// Only one ID field of the query is filled, chosen by the PID usage setting, so the same
		// sid string is matched against a different column depending on configuration.
		Person person = new Person();
		// PID usage: 2 = internal person ID, 1 = other ID, otherwise external ID
		int pidUsage = RxSettings.getGN(52, 0);
		if(pidUsage == 2) {
			int i = 0;
			
			try {
				// A non-numeric sid is only logged, and the search then runs with person ID 0
				// instead of failing.
				i = Integer.parseInt(sid.trim());
			} catch(NumberFormatException ex) {
				RxLogWriter.LOG.info("ResTools: findPersonByID: " +
						"invalid input parameter: sid = " + sid);
			}
			person.setPersonID(i);
		} else if(pidUsage == 1) {
			person.setOtherID(sid);
		} else {
			person.setExternalID(sid);
		}
		// Stays null if selectPerson throws, so callers must handle a null result as well as an
		// empty list.
		LinkedList<Person> personList = null;
		try {
			personList = resourceProxy.selectPerson(person);
			LinkedList<Person> notDeletedPersonList = 
					new LinkedList<Person>();
			if (personList != null) {
				for (Person p : personList) {
					if (!isPatientDeleted(resourceProxy, p.getPersonID())) {
						notDeletedPersonList.add(p);
					}
				}
			}
			// The filtered list replaces the raw one only when something survived, so if every
			// match is deleted the unfiltered list is returned.
			if (notDeletedPersonList.size() > 0) {
				personList = notDeletedPersonList;
			}
		} catch(Exception ex) {
			RxLogWriter.LOG.error("ResTools: findPersonByID: selectPerson: ", ex);
		}
		return personList;
	}
	
	/**
	 * Tries to find person with same Ext.ID and/or Other ID.
	 * @param resourceProxy Resource proxy
	 * @param externalID Ext.ID to look for
	 * @param otherID Oter ID to look for
	 * @return Matching {@link Person}s, either in invalid state or they exist 
	 * in the database, null if none found
	 * @throws Exception
	 */
	public static LinkedList<Person> findPersonByExtID(
			IResourceProxy resourceProxy, String externalID, String otherID)
					throws Exception {
		LinkedList<Person> personList = null;
		Person qperson = new Person();
		
		boolean pidAvailable = false;
		
		// An empty string counts as absent, just like null.
		if (externalID != null && externalID.length() > 0) {
			qperson.setExternalID(externalID);
			pidAvailable = true;
		}
		if (otherID != null && otherID.length() > 0) {
			qperson.setOtherID(otherID);
			pidAvailable = true;
		}
		
		// Without either ID there is nothing to search by, and null is returned rather than
		// running an unrestricted search.
		if (!pidAvailable)
			return null;
		
		personList = resourceProxy.searchPerson(qperson);
		// The iterator's remove is used so entries can be dropped while walking the returned list;
		// the list must be non-null and modifiable.
		Iterator<Person> it = personList.iterator();
		while (it.hasNext()) {
			Person p = it.next();
			if (isPatientDeleted(resourceProxy, p.getPersonID())) {
				it.remove();
			}
		}
		// Empty is turned into null, which is what personExists tests for.
		return (personList.isEmpty()) ? null : personList;
	}
	
	/**
	 * Check if equally named person is found in database.
	 * @param resourceProxy Resource proxy
	 * @param person First, second and last name, and date of birth are used as a search criteria
	 * @return Matching persons, either in invalid state or they exist in the database,
	 * null if person is not valid
	 * @throws Exception
	 */
	public static LinkedList<Person> findPersonByNameAndBirthDate(
			IResourceProxy resourceProxy, Person person)
			throws Exception {
		// Second and third names are optional, but missing first or last name, or a birth date of
		// 0, returns null before any remote call.
		if (person.getFirstName() == null ||
				person.getLastName() == null || person.getDateOfBirth() == 0) {
			return null;
		}
		
		Person qperson = new Person();
		qperson.setFirstName(person.getFirstName());
		if (person.getSecondName() != null) {
			qperson.setSecondName(person.getSecondName());
		}
		if (person.getThirdName() != null) {
			qperson.setThirdName(person.getThirdName());
		}
		qperson.setLastName(person.getLastName());
		qperson.setDateOfBirth(person.getDateOfBirth());
		LinkedList<Person> personList = resourceProxy.searchPerson(qperson);
		Iterator<Person> it = personList.iterator();
		while (it.hasNext()) {
			Person p = it.next();
			if (isPatientDeleted(resourceProxy, p.getPersonID())) {
				it.remove();
			}
		}
		// Unlike findPersonByExtID this may return an empty list, so callers check for both null
		// and empty.
		return personList;
	}
	
	/**
	 * Combined check if person exists by both ext. and other ID and user
	 * does not want to create unnamed person.
	 * Notices user of progress with dialogs.
	 * @param parentComponent Parent component for modal dialogs
	 * @param resourceProxy Resource proxy
	 * @param person First, second and last name, and date of birth are used as a search criteria
	 * @return Person found or new person is selected to be added, false otherwise.
	 * true if error or possible match occurred, and user did not choose to add new allegedly different patient.
	 */
	public static boolean personExists(Component parentComponent,
			IResourceProxy resourceProxy, Person person) {
		
		// Shows the warning dialog when the ID is already in use.
		return personExists(parentComponent, resourceProxy, person, true);
	}
	
	/**
	 * Combined check if person exists by both ext. and other ID and user
	 * does not want to create unnamed person.
	 * Notices user of progress with dialogs.
	 * @param parentComponent Parent component for modal dialogs
	 * @param resourceProxy Resource proxy
	 * @param person First, second and last name, and date of birth are used as a search criteria
	 * @param showIdFound Set true if dialog that informs user of patient ID being already used is shown
	 * @return Person found or new person is selected to be added, false otherwise.
	 * true if error or possible match occurred, and user did not choose to add new allegedly different patient.
	 */
	public static boolean personExists(Component parentComponent,
			IResourceProxy resourceProxy, Person person, boolean showIdFound) {
		try {
			// The ID check runs first; any surviving match ends the method with true and the name
			// search is skipped.
			LinkedList<Person> extIdList =
					findPersonByExtID(resourceProxy, person.getExternalID(),
							person.getOtherID());
			if (extIdList != null) {
				String strTitle = ResResource.T_PERSON_EXISTS;

				if (showIdFound) {
					JOptionPane.showMessageDialog(
						parentComponent, ResResource.E_PERSON_EXISTS,
						strTitle, JOptionPane.WARNING_MESSAGE);
				}
				return true;
			}
			LinkedList<Person> list = findPersonByNameAndBirthDate(resourceProxy, person);
			if (list == null || list.isEmpty()) {
				return false;
			}
			// Only the first match is shown to the user, identified by its external ID or, when
			// that is empty, by its internal person ID.
			Person p = list.get(0);
			String strID = p.getExternalID();
			if (strID == null || strID.length() == 0) {
				strID = Integer.toString(p.getPersonID());
			}
			String strTitle = ResResource.T_PERSON_EXISTS;
			String strMsg = ResResource.QMSG_PERSON_EXISTS_1 + "\n" +
					ResResource.QMSG_PERSON_EXISTS_2 + strID + "\n" +
					ResResource.QMSG_PERSON_EXISTS_3 + "\n";
			int opt = JOptionPane.showConfirmDialog(parentComponent, strMsg, strTitle,
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer other than YES, including closing the dialog, falls through and is
			// treated as a match.
			if (opt == JOptionPane.YES_OPTION) { // Add new person
				return false;
			}
			// At this point the list is non-empty, so this is true exactly when the new person has
			// no external ID; the thrown exception is caught below, shown as an error dialog, and
			// true is returned.
			boolean isError = (list == null || !list.isEmpty()) &&
					(person.getExternalID() == null ||
					person.getExternalID().isEmpty());
			if(isError) { // Prevent saving
				throw new Exception("Missing person search parameters.");
			}
			return (list == null || list.isEmpty()) ? false : true;
		}
		catch (Exception ex) {
			// Search failures end here too, so a database error also yields true and keeps the
			// caller from saving.
			RxLogWriter.LOG.info(ex.toString());
			RxLogWriter.LOG.catching(ex);
			String strCaption = RxText.T_ERR_DB;
			JOptionPane.showMessageDialog(
				parentComponent, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			return true;
		}
	}
	
	/**
	 * Checks if patient is inactivated. Inactivated patients
	 * are patients whose patient state attribute (type 1)
	 * has status 5.
	 * @param resourceProxy Resource Proxy
	 * @param personID Patient Person ID
	 * @return True if patient with given Person ID is inactivated
	 */
	public static boolean isPatientInactivated(
			IResourceProxy resourceProxy, int personID) {
		try {
			// The query attribute works as a filter on person, attribute type and status; any
			// returned row means the state is present.
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(personID);
			pa.setAttribType(1);
			pa.setStatus(5);
			LinkedList<PersonAttrib> attribs =
					resourceProxy.selectPersonAttrib(pa);
			if (attribs == null || attribs.isEmpty()) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			// A failed query is reported as not inactivated.
			return false;
		}
	}

	/**
	 * Checks if patient is deleted. Deleted patients
	 * are patients whose patient state attribute (type 1)
	 * has status 3.
	 * @param resourceProxy Resource Proxy
	 * @param personID Patient Person ID
	 * @return True if patient with given Person ID is deleted
	 */
	public static boolean isPatientDeleted(
			IResourceProxy resourceProxy, int personID) {
		try {
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(personID);
			pa.setAttribType(1);
			pa.setStatus(3);
			LinkedList<PersonAttrib> attribs =
					resourceProxy.selectPersonAttrib(pa);
			if (attribs == null || attribs.isEmpty()) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			// A failed query counts as not deleted, so the find methods keep such persons in their
			// results.
			return false;
		}
	}

	/**
	 * Checks if two persons match by name and date of birth.
	 * @param person1 Person 1
	 * @param person2 Person 2
	 * @return True if persons match, false otherwise.
	 */
	public static boolean matchesByNameAndBirthDate(Person person1, Person person2) {
		String lastName1 = person1.getLastName();
		String firstName1 = person1.getFirstName();
		String lastName2 = person2.getLastName();
		String firstName2 = person2.getFirstName();

		// Null names are compared as empty strings, so two persons with no last name match on that
		// field.
		if (lastName1 == null) {
			lastName1 = "";
		}
		if (firstName1 == null) {
			firstName1 = "";
		}
		if (lastName2 == null) {
			lastName2 = "";
		}
		if (firstName2 == null) {
			firstName2 = "";
		}

		if (!lastName1.equals(lastName2))
			return false;
		if (!firstName1.equals(firstName2))
			return false;
		// Birth dates are compared as raw values, so two persons with date 0 match here, unlike in
		// numMatchingFields.
		if (person1.getDateOfBirth() != person2.getDateOfBirth())
			return false;
		
		return true;
	}

	/**
	 * Returns number of matching fields (last name, first name, date of birth)
	 * of two persons.
	 * @param person1 Person 1
	 * @param person2 Person 2
	 * @return Number of matching fields.
	 */
	public static int numMatchingFields(Person person1, Person person2) {
		int numMatches = 0;
		String lastName1 = person1.getLastName();
		String firstName1 = person1.getFirstName();
		String lastName2 = person2.getLastName();
		String firstName2 = person2.getFirstName();

		if (lastName1 == null) {
			lastName1 = "";
		}
		if (firstName1 == null) {
			firstName1 = "";
		}
		if (lastName2 == null) {
			lastName2 = "";
		}
		if (firstName2 == null) {
			firstName2 = "";
		}

		if (lastName1.equals(lastName2)) {
			numMatches++;
		}
		if (firstName1.equals(firstName2)) {
			numMatches++;
		}
		// A shared birth date counts only when it is positive, so an unset date of 0 on both
		// persons adds nothing.
		if (person1.getDateOfBirth() == person2.getDateOfBirth() &&
				person1.getDateOfBirth() > 0) {
			numMatches++;
		}

		return numMatches;
	}

	/**
	 * Finds the best matching patient from given
	 * person list when compared to given person.
	 * @param person Person
	 * @param personList Person list
	 * @return Best matching person
	 */
	public static Person findBestMatch(Person person, LinkedList<Person> personList) {
		// A candidate needs at least two of the three fields; for example same last name and birth
		// date but a different first name scores 2 and qualifies. On a tie the earlier person in
		// the list is kept, and null is returned when nobody reaches 2.
		int numBestMatch = 0;
		Person matchingPerson = null;
		for (Person p : personList) {
			int numMatch = numMatchingFields(person, p);
			if (numMatch > 1 && numMatch > numBestMatch) {
				numBestMatch = numMatch;
				matchingPerson = p;
			}
		}
		return matchingPerson;
	}

	/**
	 * Sets primary and seconary providers to patient list
	 * based on user list and their assignments to patients.
	 * @param cpatientList Patient list
	 * @param cuserList User list
	 */
	public static void setProvidersToPatients(AbstractList<CPatient> cpatientList, AbstractList<CUser> cuserList) {
		// The patient list is only walked when there are users; with users present it must not be
		// null.
		if (cuserList != null && !cuserList.isEmpty()) {
			for (CPatient cpatient : cpatientList) {
				int patientID = cpatient.getPersonID();
				for (CUser cuser : cuserList) {
					// If several users are primary for the same patient, the last one in the user
					// list ends up as the provider.
					if (cuser.isAssignedTo(patientID, true)) {
						cpatient.setProvider(cuser.getCPerson());
					}
					else if (cuser.isAssignedTo(patientID, false)) {
						cpatient.addSecondaryProvider(cuser.getCPerson());
					}
				}
			}
		}
	}
	
	/**
	 * Remove patients from given list that are not owned
	 * by given user and do not allow for free access.
	 * @param cuser User
	 * @param cpatientList Person list
	 */
	public static void removeNotOwned(CUser cuser,
			AbstractList<CPatient> cpatientList) {
		boolean done = false;
		final boolean primaryOnly = false;
		// The scan restarts after every removal because removing from the list while the for-each
		// loop walks it would break the iteration; each pass removes at most one patient.
		while (!done) {
			CPatient notOwnedPatient = null;
			for (CPatient cpatient : cpatientList) {
				// Attribute 32: free access
				Integer freeAccess = cpatient.getAttribInteger(32);
				if (freeAccess != null &&
						freeAccess.intValue() != 0) {
					continue;
				}
				// primaryOnly is passed as false, the same flag value setProvidersToPatients uses
				// for its secondary-provider check.
				if (!cuser.isAssignedTo(cpatient.getPersonID(),
						primaryOnly)) {
					notOwnedPatient = cpatient;
					break;
				}
			}
			if(notOwnedPatient != null) {
				cpatientList.remove(notOwnedPatient);
			} else {
				done = true;
			}
		}
	}

	/**
	 * Reactivated a patient.
	 * @param resourceProxy Resource Proxy
	 * @param patientPersonID Patient Person ID
	 * @param userPersonID User Person ID
	 * @return True if operation was successful
	 */
	public static boolean reactivatePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID) {
		try {
			// The patient's attribute of type 1 with status 5 is looked up; if there is none the
			// patient is not reactivated and false is returned.
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			pa.setStatus(5);
			LinkedList<PersonAttrib> attribs =
					resourceProxy.selectPersonAttrib(pa);
			if (attribs == null || attribs.size() == 0) {
				return false;
			}
			PersonAttrib attrib = attribs.getFirst();
			if (attrib == null) {
				return false;
			}
			// The new attribute starts as a copy of the found one with status and int value set to
			// 1; the proxy receives old and new together with the logged-in user's token.
			PersonAttrib newattrib = new PersonAttrib(attrib);
            newattrib.setAttribType(1);
            newattrib.setStatus(1);
            newattrib.setIntValue(1);
            attrib.setUpdatedBy(userPersonID);
            resourceProxy.updatePersonAttrib(attrib, newattrib, PermissionTokenTool.getUser().getUserToken());
            return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Undeletes a patient.
	 * @param resourceProxy Resource Proxy
	 * @param patientPersonID Patient Person ID
	 * @param userPersonID User Person ID
	 * @return True if operation was successful
	 */
	public static boolean undeletePatient(IResourceProxy resourceProxy, int patientPersonID, int userPersonID) {
		try {
			// Same steps as reactivatePatient, but the attribute looked up is the one with status
			// 3.
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			pa.setStatus(3);
			LinkedList<PersonAttrib> attribs =
					resourceProxy.selectPersonAttrib(pa);
			if (attribs == null || attribs.size() == 0) {
				return false;
			}
			PersonAttrib attrib = attribs.getFirst();
			if (attrib == null) {
				return false;
			}
			PersonAttrib newattrib = new PersonAttrib(attrib);
            newattrib.setAttribType(1);
            newattrib.setStatus(1);
            newattrib.setIntValue(1);
            attrib.setUpdatedBy(userPersonID);
            resourceProxy.updatePersonAttrib(attrib, newattrib, PermissionTokenTool.getUser().getUserToken());
            return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks if given Swedish personal identity number is valid.
	 * @param origPin Input PIN
	 * @return True if PIN is valid
	 */
	public static boolean checkSwedishSocSecNum(String origPin) {
		// The length check is on the raw input; if removing dashes leaves fewer than 12
		// characters, substring throws, the error is logged and false is returned.
		if (origPin == null || origPin.length() < 12) {
			return false;
		}
		boolean valid = false;
		try {
			String pin = origPin.replace("-", "");
			pin = pin.substring(2, 12); // Ignore century digits
			// Digits the control digit is calculated from
			String crcSource = pin.substring(0, 9);
			int inputControlNo = strToInt(pin.substring(9, 10));
			if (inputControlNo < 0) // Control digit is not a number
				return false;
			// Weighted sum over nine digits: the first and every second digit after it is doubled
			// and its digits added, so 7 gives 14 and contributes 1 + 4 = 5, while the others are
			// added as they are.
			int crc = 0;
			boolean even = true;
			for (int i = 0; i < crcSource.length(); i++) {
				String singleChar = crcSource.substring(i, i + 1);
				int nValue = strToInt(singleChar);
				if(nValue < 0)
					return false;
				if (even) {
					int mul = 2 * nValue;
					crc += addNumbersTogether(mul);
				} else {
					crc += nValue;
				}
				even = !even; // Alternates between every other
			}
			// The control digit brings the sum up to the next multiple of 10: a sum of 37 gives
			// mod 7 and control digit 3, a sum of 40 gives 0.
			int mod = crc % 10;
			int correctControlNo = 0;
			if (mod != 0) {
				correctControlNo = 10 - mod;
			}
			if (correctControlNo == inputControlNo) {
				valid = true;
			} else {
				valid = false;
			}
		} catch (Exception e) {
			RxLogWriter.LOG.error("ResTools: checkSwedishSocSecNum: ", e);
		}
		return valid;
	}
	
    /**
     * Converts string to int
     * @param str Source
     * @return Response. -1 if error
     */
	private static int strToInt(String str) {
		// Returns -1 for anything non-numeric, which callers use as the not-a-digit signal since
		// valid single digits are 0 to 9.
		int res = -1;
		try {
			res = Integer.parseInt(str);
		} catch(NumberFormatException e) {
		}
		return res;
	}
	/**
	 * Adds value's digits together
	 * @param value Value
	 * @return Sum
	 */
    private static int addNumbersTogether(int value) {
		// Only the tens and units digits are summed, which covers every doubled digit, at most 18.
		int firstNo = value / 10;
		int secondNo = value % 10;
		return firstNo + secondNo;
	}
}
