/*
 * Declares the remote contract for the HL7 service side of the application, extending
 * IRomexisProxy, and every method declares both RemoteException and Exception, so each call site
 * has to handle transport failures as well as server-side failures. The operations cover receiving
 * facilities and settings, persons and patients with their identifier-domain links, images and
 * studies, certificates, worklist entries and devices. Most queries take a filter object of the
 * row type they search and return a list. Updates take an old-values and new-values pair of the
 * same type rather than a single object, and the paired objects flow through unchanged from caller
 * to server.
 */
package dorreria.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ralradex.iserver.IRomexisProxy;
import ralradex.types.CCertificate;
import ralradex.types.CReceivingFacility;
import ralradex.melmetra.GlobalSetting;
import ralradex.melmetra.LocalSetting;
import ralradex.melmetra.ReceivingFacility;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.WorklistEntry;

import types.CIdentifierDomain;
import types.CIdentifierDomainPerson;

import melmetra.IdentifierDomain;
import melmetra.IdentifierDomainPerson;

/**
 * 
 * The Remote interface of the HL7 Service that has to be refereced between
 * the iRomexis client via the proxy and the application server
 */
public interface IHL7Proxy extends IRomexisProxy
{
	
	/**
	 * The four getters getDBURL, getJDBCDriver, getDBUID and getDBPWD each take no arguments and
	 * return one String, so a caller needing all four makes four separate remote calls.
	 */
	public String getDBURL() throws RemoteException, Exception;

	public String getJDBCDriver() throws RemoteException, Exception;

	public String getDBUID() throws RemoteException, Exception;

	public String getDBPWD() throws RemoteException, Exception;

	/**
	 * Returns a list of all ReceivingFacilities.<br>
	 * @return a ArrayList with CReceivingFacilities
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ArrayList<CReceivingFacility> selectReceivingFacilities() throws RemoteException, Exception;

	/**
	 * Returns a list of ReceivingFacilities.<br>
	 * @param interfaceID to select a receiving facility with a specific interface ID
	 * @return a ArrayList with CReceivingFacilities
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ArrayList<CReceivingFacility> getReceivingFacilities(int interfaceID) throws RemoteException, Exception;
	
	/**
	 * Unlike selectReceivingFacilities, this takes a plain ReceivingFacility as the filter and
	 * returns a single CReceivingFacility rather than a list.
	 */
	public CReceivingFacility selectReceivingFacility(ReceivingFacility filter) throws RemoteException, Exception;

	/**
	 * Inserts a new ReceivingFacility and all its connected addresses and certificates.
	 * @param cReceivingFacility
	 * @return the new ReceivingFacilitiy
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CReceivingFacility insertReceivingFacility( CReceivingFacility cReceivingFacility) throws RemoteException, Exception;
	
	/**
	 * Updates a ReceivingFacility.<br>
	 * @param oldValues - the original CReceivingFacility
	 * @param newValues - the new CReceivingFacility
	 * @return the new CReceivingFacility
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CReceivingFacility updateReceivingFacility( CReceivingFacility oldValues, 
													   CReceivingFacility newValues) throws RemoteException, Exception;
	
	/**
	 * Returns a List of Global Settings
	 * @return the global settings
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;
	
	/**
	 * Takes a Person as the filter and returns plain Person rows; getCPersonsByAttribute and
	 * getCPerson return the CPerson type instead.
	 */
	public LinkedList<Person> getPatients(Person person) throws RemoteException, Exception;

	
	/**
	 * Takes its ImageInfo argument under the name dummy and returns a list of ImageInfo rows;
	 * getCImage and getCImagesByAttr return CImage objects instead.
	 */
	public LinkedList<ImageInfo> getImageInfos(ImageInfo dummy) throws RemoteException, Exception;

	
	/**
	 * Returns a Person object for a patient
	 * @param patId : the patient identifier
	 * @return the patient
	 * @throws Exception
	 */
	public Person getPatientById( int patId) throws java.rmi.RemoteException, Exception;
	
	/**
	 * Returns a CPatient object of a patient.
	 * @param patId : the identifier of the patient
	 * @return cPatient object
	 * @throws Exception
	 */
	public CPatient getPatient(int patId) throws java.rmi.RemoteException, Exception;
	
	/**
	 * Returns a plain Person for a Person argument; getCPerson takes the same argument type but
	 * returns a CPerson.
	 */
	public Person getPerson(Person person) throws java.rmi.RemoteException, Exception;
	
	/**
	 * Returns an int rather than the inserted object, which differs from insertReceivingFacility,
	 * whose result is the facility itself.
	 */
	public int insertCPerson(CPerson person) throws java.rmi.RemoteException, Exception;
	
	/**
	 * The list of CIdentifierDomainPerson travels in the same call as the old and new person
	 * values, so domain links can change together with the person; the outcome is reported only as
	 * a boolean.
	 */
	public boolean updateCPerson(CPerson oldPerson, CPerson newPerson, List<CIdentifierDomainPerson> vDomains) throws java.rmi.RemoteException, Exception;

	/**
	 * Returns a CPerson by personId.
	 * @param person : a Person with the personId to select in any field.
	 * @return a CPerson
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPerson getCPerson(Person person) 
	throws RemoteException, Exception;

	/**
	 * Returns a CPerson by one of its domain identifiers.
	 * @param identifier : identifying he requested person
	 * @param domain : domain for which the identifier applies to
	 * @return a CPerson
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CPerson getCPersonByIdentifierDomain(String identifier, IdentifierDomain domain) 
	throws RemoteException, Exception;
	
	
	/**
	 * Returns CPersons for an attribute
	 * @param filter : the filter argument
	 * @return a list of persons with identifier
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CPerson> getCPersonsByAttribute( PersonAttrib filter) 
	throws RemoteException, Exception;
	
	
	
	/**
	 * Returns a Person by its domain
	 * @param filter : the filter argument
	 * @return a list of persons with identifierdomain (identifier set in person)
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Person> getPersonsByDomain( IdentifierDomain filter) 
	throws RemoteException, Exception;


	/**
	 * Returns wether a IdentifierDomain is used in PIX or not.
	 * @param ileDomain : the filter argument
	 * @return true if the domain is used in PIX
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean isPixDomain(IdentifierDomain ileDomain) 
	throws RemoteException, Exception;

	
	/**
	 * Merges two CPersons into one single person.
	 * The cPerOld will be retained and completly supplemented by the data of cPerNew.
	 * cPerNew will be deleted.
	 * @param cPerOld
	 * @param cPerNew
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean mergeCPersons(CPerson cPerOld, CPerson cPerNew) 
	throws RemoteException, Exception;
	

	/**
	 * Returns a CImage for an image info
	 * @param imageInfo
	 * @param recoverData
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CImage getCImage(ImageInfo imageInfo, boolean recoverData) 
	throws RemoteException, Exception;

	/**
	 * Returns LinkedList of CImage with certain IMAGEATTRIB
	 * @param imageAttrib
	 * @return LinkedList of cImages
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CImage> getCImagesByAttr(LinkedList<ImageAttrib> imageAttrib, boolean recoverData) 
	throws RemoteException, Exception;
	
	/**
	 * Returns CStudy for a filter
	 * @param filter
	 * @throws RemoteException
	 * @throws Exception
	 */
	public ArrayList<CStudy> getCStudy(Study filter) 
	throws RemoteException, Exception;

	/**
	 * Returns a CStudy by its image 
	 * @param imageInfo
	 * @throws RemoteException
	 * @throws Exception
	 */
	public CStudy getCStudyforImage( ImageInfo imageInfo) 
	throws RemoteException, Exception;
	
	/**
	 * ImageAttributes for an image
	 * @param filter
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<ImageAttrib> getImageAttributes( ImageInfo filter) 
	throws RemoteException, Exception;

	/**
	 * Returns list of all CCertificates.
	 * @return list of all certificates
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CCertificate> getCertificates() 
	throws RemoteException, Exception;
	
	/**
	 * Inserts HL7 Worklists for specific devics
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean insertHL7WorklistEntries( int deviceId,
											 LinkedList<WorklistEntry> cWorklistEntries) 
	throws RemoteException, Exception;
	
	
	/**
	 * Retrieves all values of local settings for HL7
	 * @param filter : Filter to retrieve a specific object
	 * @return LinkedList with LocalSettings
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<LocalSetting> selectLocalSettings (LocalSetting filter) 
	throws RemoteException, Exception;

	/**
	 * @param filter : in needed fields define a specific device
	 * @return a LinkedList of the found devices
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<Device> getDevices(Device filter) 
	throws RemoteException, Exception;
	
	/**
	 * Takes no filter and returns every CIdentifierDomain as an ArrayList, whereas
	 * selectIdentifierDomainsByPersonId narrows the result to one person.
	 */
	public ArrayList<CIdentifierDomain> getIdentifierDomains() 
	throws RemoteException, Exception;
	
	/**
	 * The parameter named cPdqConfig is an IdentifierDomain; success is reported as a boolean
	 * instead of returning the stored domain.
	 */
	public boolean insertIdentifierDomain(IdentifierDomain cPdqConfig) 
	throws RemoteException, Exception;
	
	/**
	 * Follows the old-values and new-values convention used by the other update methods, here for
	 * IdentifierDomain, with a boolean result.
	 */
	public boolean updateIdentifierDomain(IdentifierDomain oldCPdqConfig, IdentifierDomain newCPdqConfig) 
	throws RemoteException, Exception;

	/**
	 * Takes the domain to delete as an IdentifierDomain and reports the outcome as a boolean; the
	 * other domain-link methods take IdentifierDomainPerson values instead.
	 */
	public boolean deleteIdentifierDomain(IdentifierDomain cPdqConfig)
	throws RemoteException, Exception;

	/**
	 * inserts a new domain-person connection into db.
	 * Checks for existence in db
	 * @param filter
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean insertIdentifierDomainPerson( IdentifierDomainPerson filter) 
	throws RemoteException, Exception;

	/**
	 * updates a domain-person connection in db.
	 * @param oldValues
	 * @param newValues
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean updateIdentifierDomainPerson( IdentifierDomainPerson oldValues,
			  								  IdentifierDomainPerson newValues) 
	throws RemoteException, Exception;

	/**
	 * Delete Person has a domain with a specific identifier all domain identifiers
	 * @param filter
	 * @throws RemoteException
	 * @throws Exception
	 */
	public boolean removeIdentifierDomainPerson( IdentifierDomainPerson filter) 
	throws RemoteException, Exception;
	
	/**
	 * Selects all domains of a person
	 * @param filter
	 * @param getPerson : if person data will be fetched
	 * @param getDomain : if data of domain will be fetched
	 * @throws RemoteException
	 * @throws Exception
	 */
	public LinkedList<CIdentifierDomainPerson> selectIdentifierDomainPerson( IdentifierDomainPerson filter, 
														       			   boolean getPerson, 
														       		   	   boolean getDomain) 
	throws RemoteException, Exception;


	/**
	 * Returns plain IdentifierDomain rows for an int person identifier;
	 * selectIdentifierDomainPerson returns the link objects instead, optionally with person or
	 * domain data filled in.
	 */
	public LinkedList<IdentifierDomain> selectIdentifierDomainsByPersonId(int personId) 
	throws RemoteException, Exception;



}
