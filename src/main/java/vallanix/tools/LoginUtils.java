/*
 * Logs users in against the local user store and, for "name@domain" accounts, against AD domain
 * controllers over LDAP, then keeps the stored user in step with AD. login is the entry point. It
 * can check the password on each controller listed for the domain, then loads the stored user,
 * gets a user token and registers it with PermissionTokenTool. For AD users it then either
 * refreshes group memberships and attribute 301 through checkAndUpdateADUserGroup, or creates the
 * user through createNewUserofAD when loading fails. The AD helpers share one pattern: split the
 * principal at "@", look up the domain's server list built from the settings strings, try the
 * servers in order until one authenticates, query, and close the LDAPQuery context. Several
 * helpers show JOptionPane dialogs, so they expect a UI.
 */
package vallanix.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.security.auth.kerberos.KerberosTicket;
import javax.swing.JOptionPane;

import belsatec.iadmin.AdmTools;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;

import vallanix.admin.resource.ADGroupMap;
import vallanix.admin.resource.InCorrectGroupException;
import vallanix.admin.resource.UserAdmDlg;
import vallanix.res.ResResource;

import ralradex.tools.LDAPQuery;
import ralradex.tools.PasswordValidationException;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.tools.PermissionTokenTool;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.ChangePasswordException;
import solmetra.types.IncorrectPasswordException;
import solmetra.types.IncorrectUserException;
import solmetra.types.TooManyWrongPasswordsException;
import solmetra.melmetra.Device;
import solmetra.melmetra.GroupMembership;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;
import solmetra.melmetra.User;

// static resource tools for login

public class LoginUtils {
    /**
     * User ID that getDefaultUser asks the server for.
     */
    private final static int DEFAULT_UID = 1;

    /**
     * Delegates to DbTools.addUserEvent with a null final argument. login calls this with
     * eventType 1 after a successful login, and only when a workstation is known.
     */
    public static void addUserEvent(IResourceProxy resourceProxy,
        Device clientWorkstation, CUser cuser, int eventType,
        CPatient cpatient) throws Exception {

        DbTools.addUserEvent(clientWorkstation, cuser, eventType, cpatient,
            null);
    }

    /**
     * Re-reads AD group memberships and optional AD attributes for an existing user and writes a
     * changed user back to the server. Returns oldCUser itself when nothing differs and the result
     * of updateUser when something changed. Returns null when no mapped groups are found, the SSL
     * certificate cannot be set, or the update throws. login treats a null result as an unmapped
     * group and a different instance as a refresh.
     */
    public static CUser checkAndUpdateADUserGroup(
        CUser oldCUser, IResourceProxy resourceProxy,
        String strPrincipalUsername, 
        boolean bUseSSL, String strPW, boolean bIsNonSSOUser, boolean bReadNested) {

        CUser cuser = null;
	    if(bIsNonSSOUser == false) {
		    String ticketPrincipal = LDAPQuery.GetTicketPrincipalName();	

		    if(ticketPrincipal != null) {
			    if(ticketPrincipal.contentEquals(strPrincipalUsername) == false) 
				    bIsNonSSOUser = true;
		    }    
		    else if(ticketPrincipal == null)
			    bIsNonSSOUser = true;
	
	    }

        LinkedList<GroupMembership> newGroupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername, bUseSSL,
                                                            strPW, bIsNonSSOUser, bReadNested);
        // For an SSO user with no mapped groups, the warning dialog is always shown and null is
        // returned.
        if ((newGroupMemberships == null || newGroupMemberships.isEmpty()) && bIsNonSSOUser == false) {    
	        JOptionPane.showMessageDialog(null,
			    AdmText.M_GROUP_REQUIRED, 
		        "<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? 2. SSO User is a member of Local Admin Group? ...</html>",
		        JOptionPane.WARNING_MESSAGE);

            return cuser;
        } else if ((newGroupMemberships == null || newGroupMemberships.isEmpty()) && bIsNonSSOUser == true) {
            if (strPW != null) {
	            JOptionPane.showMessageDialog(null,
			        AdmText.M_GROUP_REQUIRED, 
		            "<html>SSO user: User Group Problem <br>1. No mapping of user AD group to any Romesis group? ...</html>",
		            JOptionPane.WARNING_MESSAGE);
            }

            return cuser;
        }


        // oldCUser must be non-null from here on; it is also the before-image passed to
        // updateUser.
        CPerson oldCPerson = oldCUser.getCPerson();

        StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername, "@");
        if (tokenizer.countTokens() > 1) {
            tokenizer.nextToken();
        }
        String userDnsDomain = tokenizer.nextToken();

        // The certificate for the domain is fetched without forced renewal (false). On failure the
        // method returns null before any AD query is made.
        if (bUseSSL) {
            String dnsDomains = RxSettings.getGS(23, "");

            String hostnames = RxSettings.getGS(22, "");

            Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
            boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
            if (!bSSLCertificateFound) {
                RxLogWriter.LOG.debug("Could not get SSL certification. Unable to fecth person data from AD server");
                return null;
            }
        }

        // The stored value of attribute 301 is kept so that an unchanged AD value does not mark
        // the user dirty.
        String strRFIDold = oldCPerson.getAttribString(301);

        // getADPerson fills this map with the optional AD attributes it read. The Person it
        // returns is discarded here, so names stored locally are never refreshed by this method.
        Map<String, String> ADoptionMap = new HashMap<String, String>();
        
        // read optional AD attributes of the person into ADoptionMap
        getADPerson(strPrincipalUsername, 
		    bUseSSL, strPW, bIsNonSSOUser, userDnsDomain, ADoptionMap);
        
        boolean isDirty = false;

        User olduser = oldCUser.getUser();

        // Copy of the person, so that oldCPerson stays unchanged as the before-image for
        // updateUser.
        CPerson newcperson = new CPerson(oldCPerson);
        boolean bUpdate = false;

        // Check AD rfid card status for SSO user..
        if (ADoptionMap != null) {
            for (Map.Entry<String, String> Admap : ADoptionMap.entrySet()) {
                String strADKey = Admap.getKey();
                String strADValue = Admap.getValue();
                // Keys are parsed as integers, so every key in the map must be a numeric string;
                // any other key throws NumberFormatException out of this method.
                int inKey = Integer.parseInt(strADKey);
                
                // Only key 301 (paired with employeeID in getADPerson) is used; other keys such as
                // 311 are ignored. An empty AD value never clears the stored one. Example: stored
                // "A1" and AD "B2" gives an update to "B2"; stored null and AD "B2" also updates;
                // AD "" keeps "A1".
                if (inKey == 301) { // rfid
                    if (!strADValue.isEmpty()) {
                        if (strRFIDold == null)
                            bUpdate = true;
                        else if(strADValue.contentEquals(strRFIDold) == false)
                            bUpdate = true;
                        
                        if (bUpdate) {
                            newcperson.setAttrib(301, strADValue);	// rfid card id
                            isDirty = true;
                        }
                    }
                }                                                   
            }
        }        



        // The new user combines the possibly updated person, the unchanged User record and the
        // freshly read memberships.
        CUser newCUser = new CUser(newcperson, olduser,
                newGroupMemberships, null);

        // A difference in memberships alone is enough to trigger an update, even when no attribute
        // changed.
        if (!UserAdmDlg.areMembershipsEqual(oldCUser, newCUser)) {
            isDirty = true;
        }

        // The update runs under the token of the user currently held by PermissionTokenTool, so
        // login registers the user before calling here. If the update throws, the error is only
        // logged and null is returned.
        if (isDirty) {
            try {
                cuser = resourceProxy.updateUser(oldCUser, newCUser,
                        PermissionTokenTool.getUser().getUserToken());
                RxLogWriter.LOG.debug("User group membership updated in DB");
            } catch (Exception ex) {
                RxLogWriter.LOG.debug("(DB error) Could not update user group");
            }
        } else {
            // The same instance is returned so that login's identity check can skip the permission
            // refresh.
            cuser = oldCUser;
        }

        return cuser;
    }

    /**
     * Creates a stored user from AD data. It first confirms that the SSL certificate is available
     * and, for SSO, that the Kerberos ticket matches the principal. It then reads the AD person,
     * retrying once and renewing the certificate when SSL is on. It builds a User with the full
     * principal as username and the text before "@" as AD username, reads the mapped group
     * memberships, and inserts the user with the given token.
     */
    public static int createNewUserofAD(	// 0 = ok, 1 = AD access failed, 2 = AD person data not found, 3 = no group membership, 4 = insert failed
        IResourceProxy resourceProxy,
        String strPrincipalUsername_toAdd, 
        boolean bUseSSL, String strPwd, boolean bIsNonSSOUser, boolean bReadNested, String token) {

        int nRet = 0;
        String strADUser="";
        String userDnsDomain = "";

        // strADUser is set only when the principal contains "@"; otherwise it stays "".
        StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername_toAdd, "@");
        if (tokenizer.countTokens() > 1) {
            strADUser = tokenizer.nextToken();
        }

        // userDnsDomain is filled only on the SSL path. Without SSL, "" is passed to getADPerson,
        // which takes the domain from the principal itself.
        if (bUseSSL) {
            userDnsDomain = tokenizer.nextToken();
            String dnsDomains = RxSettings.getGS(23, "");

            String hostnames = RxSettings.getGS(22, "");
            // Missing settings are only logged here; the resulting null map is what causes the
            // return of 1.
            if (dnsDomains == null || hostnames == null) {
                RxLogWriter.LOG.debug("createNewUserofAD(): database global values of hostnames/dnsdomains is/are null (attribute keys 22 & 23");
            }

            Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
            if (map == null) {
                RxLogWriter.LOG.debug("createNewUserofAD():SSL PROBLEM - domain vs server map is null. Cannot get and set SSL certificate!");
                return 1;
            }               

            boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
            if (!bSSLCertificateFound) {
                RxLogWriter.LOG.debug("createNewUserofAD(): Could not get and set SSL certification. Unable to fecth person data from AD server");
                return 1;
            }
           
        }

        Map<String, String> outMap = new HashMap<String, String>();

        // Unlike checkAndUpdateADUserGroup, a missing or mismatched ticket does not fall back to a
        // password lookup; the method returns 1.
        if (bIsNonSSOUser == false) {
            String ticketPrincipal = LDAPQuery.GetTicketPrincipalName();
            
            if (ticketPrincipal == null) {
                RxLogWriter.LOG.debug("createNewUserofAD(): SSO user - Kerberos ticket is null. Unable to fecth person data from AD server");
                return 1;
            }
            
            if (ticketPrincipal.equals(strPrincipalUsername_toAdd) == false) {
                RxLogWriter.LOG.debug("createNewUserofAD(): SSO user - Kerberos ticket is not for this user '" + ticketPrincipal + 
                    "vs. " + strPrincipalUsername_toAdd + ". Unable to fecth person data from AD server");
                return 1;
            }
            
        }

        Person person = getADPerson(strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, userDnsDomain, outMap);
	    // On the first miss with SSL on, the certificate is fetched again with renewal forced
	    // (true) and the lookup is retried once. Without SSL the retry runs with the same
	    // settings. A second miss returns 2.
	    if (person == null) {	// we know the SSO user belongs to the domain so the AD person MUST be found from that domain
            RxLogWriter.LOG.debug("Could not get person data from AD server");		

            if (bUseSSL) {
                RxLogWriter.LOG.debug("Use SSL encryption. Try to renew SSL file(s)");

                String dnsDomains = RxSettings.getGS(23, "");

                String hostnames = RxSettings.getGS(22, "");

                Map<String, ArrayList<String>> map = LDAPQuery.createDomainServerMap(dnsDomains, hostnames);
	            boolean bSSLCertificateFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);
                if (!bSSLCertificateFound) {
                    RxLogWriter.LOG.debug("Could not get and set SSL certification. Unable to fecth person data from AD server");
                    return 1;
                }
            }

            person = getADPerson(strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, userDnsDomain, outMap);
            if (person == null) {	// we know the SSO user belongs to the domain so the AD person MUST be found from that domain
                RxLogWriter.LOG.debug("Could not get person data from AD server. Try to renew SSL file(s)");	    
                return 2;
            }
            
	    }

        User user = new User();
	    user.setUsername(strPrincipalUsername_toAdd);
        user.setAduserName(strADUser);

        LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();

        // The person gets only the AD names and an empty attribute list. The optional attributes
        // collected in outMap are not copied onto the new person.
        CPerson cperson = new CPerson(person, attributes, null);

	    // Groups are read in a separate LDAP session. With no mapped groups, a dialog is shown and
	    // 3 is returned before anything is inserted.
	    LinkedList<GroupMembership> groupMemberships = getADUserGroupMemberships(resourceProxy, strPrincipalUsername_toAdd, bUseSSL, strPwd, bIsNonSSOUser, bReadNested);
	    if(groupMemberships == null || groupMemberships.isEmpty()) {
	        JOptionPane.showMessageDialog(null, AdmText.M_GROUP_REQUIRED,
			    "Create User",
			    JOptionPane.WARNING_MESSAGE);
	        return 3;
        }
	
	    CUser iCUser = new CUser(cperson, user, groupMemberships, null);

        // cuser gets inserted using the LDAP person data only
	    try {
            // Only an exception gives 4. When insertUser finds a duplicate person or username, it
            // shows a dialog and returns null, and nRet stays 0.
            insertUser(resourceProxy, iCUser, token);
        }
        catch(Exception ex1) {
		    RxLogWriter.LOG.error(ex1);
		    return 4;
        }


        return nRet;
    }

    /**
     * Queries by username only; insertUser uses this to detect an existing user with the same
     * name.
     */
    private static LinkedList<User> findUser(IResourceProxy resourceProxy,
        User user) throws Exception {
    
        User quser = new User();
        quser.setUsername(user.getUsername());
        return resourceProxy.selectUser(quser);
    }

    /**
     * Binds to the first server of the user's domain that authenticates the user, looks up the
     * account, and parses the returned "KEY=value;" string into the name fields of a new Person.
     * out_Map receives the optional attributes through getUserAttributes. Configuration problems
     * and an empty server list return null. Failures to bind, create a context or search also
     * return null, because person is still unset at that point.
     */
    private static Person getADPerson(String strPrincipalUsername,
        boolean bUseSSL, String strPwd, boolean bIsNonSSOUser, String domain, Map<String, String> out_Map) {

        Person person = null;

        String strADUser = "";
        StringTokenizer tokenizer = new StringTokenizer(strPrincipalUsername, "@");
        if (tokenizer.countTokens() > 1)
            strADUser = tokenizer.nextToken();

        // SSO binding is used only when the caller did not mark the user as non-SSO and
        // USERDNSDOMAIN is set in the environment; otherwise a name and password bind is used.
        boolean isSSOUser = true;
        if (bIsNonSSOUser) {
            isSSOUser = false;
        }

        String userDnsDomain = System.getenv("USERDNSDOMAIN");
	    if(userDnsDomain == null) {
            isSSOUser = false;
            userDnsDomain = domain;
        }

        // Whatever came from the environment or the domain parameter, the domain is replaced here
        // by the principal's text after "@", or by the whole principal when there is no "@".
        userDnsDomain = tokenizer.nextToken();

        if (userDnsDomain == null) {
            JOptionPane.showMessageDialog(null,
                "FAILED: Could not parse user dns domain",
                "LDAP Query", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // The domain is lowercased before the map lookup, so the server map must hold lowercase
        // domain keys for a match.
        userDnsDomain = userDnsDomain.toLowerCase();



        String dnsDomains = RxSettings.getGS(23, "");

        String hostnames = RxSettings.getGS(22, "");

        // Unlike getADUserGroupMemberships, there is no fallback to environment variables: a
        // dialog is shown and null is returned.
        if (hostnames == null || dnsDomains == null || hostnames.isEmpty()
                || dnsDomains.isEmpty()) {
            JOptionPane.showMessageDialog(null,
                    "FAILED: (getADPerson) Could not find any domains or AD server names in DATABASE",
                    "AD domains/servers", JOptionPane.ERROR_MESSAGE);
            return null;
        } 

        Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
        if (map == null)
            return null;            

        LDAPQuery lDap = null;

            
        String hostname = null;

        ArrayList<String> tempList = null;

        tempList = map.get(userDnsDomain);                              

        // Servers are tried in list order. For example, with [dc1, dc2], a failed bind on dc1
        // (nCur 1 of 2) moves on to dc2, and a success on dc2 breaks the loop. Only a failure on
        // the last server closes the context and returns.
        if (tempList != null) {
            int nNames = tempList.size();
            int nCur = 1;
            for (String value : tempList) {
                hostname = value;

                if (hostname == null) {
                    RxLogWriter.LOG.debug("getADPerson: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
                    return null;
                }

                lDap = new LDAPQuery(hostname, strPrincipalUsername,
                        bUseSSL);


                if (isSSOUser) {
                    boolean bAuthenticated = lDap
                            .AuthSignedOnUserForLDAP(strPrincipalUsername);
                    // A failure on a server that is not last just advances nCur to the next
                    // server.
                    if (bAuthenticated == false && nCur == nNames) {
                        RxLogWriter.LOG.debug("(Problem) SSO user NOT authenticated!");
                        lDap.CloseContext();
                        return person;
                    } else if (bAuthenticated)
                        break;      // got it
                } else {
                    boolean bAutheticated = lDap.AuthNonSignedOnUser(
                            strADUser, strPwd);
                    if (bAutheticated == false && nCur == nNames) {
                        RxLogWriter.LOG.debug("(Problem) Non-Signed user NOT authenticated!");
                        lDap.CloseContext();
                        return person;
                    }else if (bAutheticated)
                        break;  // got it
                }

                nCur++;
            }

            // lDap is still null only when the server list was empty, because a non-empty list
            // either breaks on a success or returns on the last failure.
            if (lDap == null) {
                RxLogWriter.LOG.debug("(Problem) AD Person not authenticated. Person inactivated  on Romexis?!");
                return null;
            }

            // Reaching this point means lDap holds the server that accepted the bind; the search
            // context is created there.
            boolean bRet = lDap.CreateContext();

            if (!bRet) {
                RxLogWriter.LOG.debug("(Problem) Could not create LDAP context even SSO user authenticated OK!");
                lDap.CloseContext();
                return person;
            }

	        {
            String ldapAccountToLookup = strADUser;

            RxLogWriter.LOG.debug("Lookup user info of given account in AD: "
                    + strADUser);

            String strFirstName = "";
            String strLastName = "";
            String strInitials = "";
            String strTitle = "";

            try {

                // Lookup the account
                SearchResult srLdapUser = lDap.findAccountByAccountName(
                        ldapAccountToLookup);

                // optional AD attributes to read, keyed by person attribute key
                Map<String, String> optionalMap = new HashMap<String, String>();
                // Optional attributes to request, keyed by attribute key as a string: "301" for
                // employeeID and "311" for logonCount. Their values come back in out_Map under the
                // same keys, and checkAndUpdateADUserGroup reads "301".
                int attribKey = 301;
                String ADattributeName = "employeeID";
                optionalMap.put(Integer.toString(attribKey), ADattributeName);

                attribKey = 311;
                ADattributeName = "logonCount";
                optionalMap.put(Integer.toString(attribKey), ADattributeName);


                // read the user's attributes as "KEY=value;" pairs
                String strADUserInfo = lDap.getUserAttributes(srLdapUser, optionalMap, out_Map);

                // Example: "FIRSTNAME=Ann;LASTNAME=Lee;" sets the first and last names. A token
                // without "=" leaves the key "", which matches nothing. A value containing "=" is
                // cut at it, so "TITLE=a=b" gives "a". A value containing ";" is split into
                // separate tokens.
                StringTokenizer tokenizerInfos = new StringTokenizer(strADUserInfo, ";");
                while (tokenizerInfos.hasMoreTokens()) {
                    String token = tokenizerInfos.nextToken(); 
                    StringTokenizer stringValue = new StringTokenizer(token, "=");

                    String tokenKey="";
                    String tokenValue="";
                    if (stringValue.countTokens() > 1) {
                        tokenKey = stringValue.nextToken();
                        tokenValue = stringValue.nextToken();
                    }

                    // contains is used rather than equals, and the first match wins in this order,
                    // so key names that embed one another depend on this order.
                    if (tokenKey.contains("FIRSTNAME"))
                        strFirstName = tokenValue;
                    else if (tokenKey.contains("LASTNAME"))
                        strLastName = tokenValue;
                    else if (tokenKey.contains("INITIALS"))
                        strInitials = tokenValue;
                    else if (tokenKey.contains("TITLE"))
                        strTitle = tokenValue;
                }

            } catch (NamingException ex) {
                // A failed search closes the context and returns null, because person has not been
                // built yet.
                RxLogWriter.LOG.debug("naming exception");
                lDap.CloseContext();
                return person;
            }

            // Fields missing from the AD reply stay "".
            person = new Person();

            person.setFirstName(strFirstName);
            person.setLastName(strLastName);
            person.setInitials(strInitials);
            person.setTitle(strTitle);

            lDap.CloseContext();
            
            }

            return person;
        }
        else {
            RxLogWriter.LOG.debug("(ERROR) Could not read list of AD servers for user domain!!");
            return null;
        }
    }

    public static String getADSafeUsername(String userName) {
        StringTokenizer token = new StringTokenizer(userName, "@");
        if (token.countTokens() > 1) { // token contains domain. ex: foo@bar
            String ADusername = token.nextToken();
            userName = ADusername + "@" + token.nextToken().toLowerCase(); // Make
                                                                           // 'bar'
                                                                           // part
                                                                           // lowercase
        }
        return userName;
    }

    /**
     * The query carries both the AD username and the username; getCUser then expands the server's
     * User into a CUser.
     */
    public static CUser getADUser(IResourceProxy resourceProxy,
        String strADUserName, String strUserName) throws Exception {
    
        User quser = new User();
        quser.setAduserName(strADUserName);
        quser.setUsername(strUserName);
        User user = resourceProxy.getUserPublic(quser);
        return resourceProxy.getCUser(user);
    }

    /**
     * Reads the user's AD groups and turns them into group memberships. It returns one
     * GroupMembership for each existing group whose ID is among the IDs that ADGroupMap maps the
     * AD groups to. It returns null for configuration, authentication or context failures, and
     * when no AD groups or no mappings are found. When the domain and server settings are empty,
     * it falls back to the USERDNSDOMAIN and LOGONSERVER environment values.
     */
    private static LinkedList<GroupMembership> getADUserGroupMemberships(IResourceProxy resourceProxy, String strPrincipalUsername, 
                                                                                            boolean bADSSLRequired, String strPW, boolean bIsNonSSOUser, boolean bReadNestedGroups) {

        LinkedList<GroupMembership> groupMemberships = null;

        String strADUser = "";
        StringTokenizer tokenizerQ = new StringTokenizer(strPrincipalUsername, "@");

        String strUserBaseDomain = "";

        if (tokenizerQ.countTokens() > 1) {
            strADUser = tokenizerQ.nextToken();
        }

        boolean isSSOUser = true;
        if (bIsNonSSOUser) {
            isSSOUser = false;
        }

        
        String userDnsDomain = System.getenv("USERDNSDOMAIN");
        if(userDnsDomain == null) {
            isSSOUser = false;
        }

        // As in getADPerson, the domain always comes from the principal, not from the environment.
        userDnsDomain = tokenizerQ.nextToken();

        if (userDnsDomain == null) {
            JOptionPane.showMessageDialog(null,
                "FAILED: Could not parse user dns domaain",
                "LDAP Query", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        userDnsDomain = userDnsDomain.toLowerCase();


        String strDomain = userDnsDomain;


        String dnsDomains = RxSettings.getGS(23, "");

        String hostnames = RxSettings.getGS(22, "");
        
        if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()) {
            RxLogWriter.LOG.debug("getADUserGroupMembership(): (PROBLEM) Could not find any domains or AD server names in DATABASE!? Try to use env variable value");

        
           // In the fallback, the domain list becomes the user's own domain, and the server list
           // becomes LOGONSERVER without its first two characters, e.g. "\\DC01" becomes "DC01".
           dnsDomains = userDnsDomain;
           hostnames = System.getenv("LOGONSERVER");
           if (hostnames != null)
               hostnames =  hostnames.substring(2, hostnames.length());
              if (hostnames == null || hostnames.isEmpty()) {
              RxLogWriter.LOG.debug("getADUserGroupMembership():(PROBLEM) LOGONSERVER env variable not set!");
                return null;                
              }
        } 

        Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
        if (map == null) {
            RxLogWriter.LOG.debug("getADUserGroupMemberships: (ERROR) Could not create map for domains/servers!");
            return null;
        }

        LDAPQuery lDap = null;


        String hostname = null;
        ArrayList<String> tempList = null;
        
        tempList = map.get(strDomain);
       	

        if (tempList != null) {
            int nNames = tempList.size();
            int nCur = 1;
            for (String value : tempList) {
                hostname = value;

                if (hostname == null) {
                    RxLogWriter.LOG.debug("getADUserGroupMemberships: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
                    return null;
                }

                
                // The search base is built from the domain labels: "corp.example.local" gives
                // "DC=corp,DC=example,DC=local", and a single label "corp" gives "DC=corp". The
                // result is the same on every iteration.
                if (userDnsDomain.length() > 0) {
                    tokenizerQ = new StringTokenizer(userDnsDomain, ".");
                    if (tokenizerQ.countTokens() > 1) {
                        strUserBaseDomain = "DC="
                                + tokenizerQ.nextToken();
                        while (tokenizerQ.hasMoreElements()) {
                            strUserBaseDomain += ",DC=";
                            strUserBaseDomain += tokenizerQ
                                    .nextToken();
                        }
                    } else {
                        strUserBaseDomain = "DC=" + userDnsDomain;
                    }
                }

                // get LDAPQuery for the user to be logged
                lDap = new LDAPQuery(hostname, strPrincipalUsername, bADSSLRequired);

                // Here a server counts only when the bind and the CreateContext both succeed. A
                // server that fails either step is skipped unless it is the last one, in which
                // case the method returns null.
                boolean bAuthenticated = false;
                if (isSSOUser) {
                    // before any LDAP search the user is authenticated
                    bAuthenticated = lDap.AuthSignedOnUserForLDAP(strPrincipalUsername);
                    
                    if (bAuthenticated == false && nCur == nNames) {
                        RxLogWriter.LOG.debug("getADUserGroupMemberships: (Problem) SSO user NOT authenticated!");
                        lDap.CloseContext();
                        return groupMemberships;
                    }
                } else {
                    // get authenticated AD user as a source for finding AD
                    // groups for the user.
                    // get context by the non-SSO ADUser/password
                    bAuthenticated = lDap.AuthNonSignedOnUser(strADUser, strPW);
                    if (bAuthenticated == false && nCur == nNames) {
                        RxLogWriter.LOG.debug("getADUserGroupMemberships: (Problem) No-Signed user NOT authenticated!");
                        lDap.CloseContext();
                        return groupMemberships;
                    } 
                }

                if (bAuthenticated) {
                    boolean bRet = lDap.CreateContext();

                    if (!bRet ) { 
                        if (nCur == nNames) { 
                            RxLogWriter.LOG.debug("(Problem) Could not create LDAP context even user authentication OK!");
                            lDap.CloseContext();
                            return groupMemberships;
                        }

                    }
                    else  
                        break;  // we have got it
                }          

                nCur++;

            }

	        // After the loop, lDap is the first server where the bind and the context both
	        // succeeded; failures on the last server have already returned.
	        LinkedList<String> strUserADGroups = lDap
                .memberOfGroups(strADUser, strUserBaseDomain, bReadNestedGroups);

            if (strUserADGroups == null) {
                RxLogWriter.LOG.debug("(Note) User's AD groups NULL");
                lDap.CloseContext();
                return groupMemberships;
            }
            if (strUserADGroups.size() == 0) {
                RxLogWriter.LOG.debug("(Note) No AD groups in AD server found for User");
                lDap.CloseContext();
                return groupMemberships;
            }

            // AD group names are translated into IDs by ADGroupMap. A null or empty result ends
            // the method with null.
            LinkedHashSet<Integer> nListIDUserMapped = ADGroupMap
                .getMappedIDList(resourceProxy, strUserADGroups);

            if (nListIDUserMapped == null) {
                RxLogWriter.LOG.debug("User Group AD mapping NULL");
                lDap.CloseContext();
                return groupMemberships;
            }
            if (nListIDUserMapped.size() == 0 || nListIDUserMapped.isEmpty()) {
                RxLogWriter.LOG.debug("(Note) User Group AD mapping empty. User is not member of any mapped AD group?");
                lDap.CloseContext();
                return groupMemberships;
            }



            // memberships of the Romexis groups mapped from the user's AD groups
            groupMemberships = new LinkedList<GroupMembership>();

            // Only mapped IDs that belong to a group returned by AdmTools.getCGroups become
            // memberships, in that list's order. Mapped IDs with no such group are dropped, and
            // the LinkedHashSet ensures each ID is matched at most once per group.
            LinkedList<CGroup> CGroups = AdmTools.getCGroups(null, resourceProxy);
            int size = CGroups.size();
            for (int n = 0; n < size; n++) {
                CGroup cgroup = CGroups.get(n);
                for (Integer val : nListIDUserMapped) {
	                int iVal = val;		
                    if (cgroup.getGroup().getGroupID() == iVal) {
                        GroupMembership groupMembership = new  GroupMembership();
                        groupMembership.setGroupID(cgroup.getGroup().getGroupID());
                        groupMemberships.add(groupMembership);
                    }   
                }
            }

            RxLogWriter.LOG.debug("User AD group(s) mapped to Romexis group(s) [if any]");
            lDap.CloseContext();
        }
        else
            RxLogWriter.LOG.debug("getADUserGroupMemberships:(Problem) Could not find map of domain controllers!");

        // Every failure path yields null. A non-null list can still be empty when no mapped ID
        // matches an existing group, so callers test for both.
        return groupMemberships;

    }

    /**
     * Fetches the user with ID DEFAULT_UID through the public lookup and expands it to a CUser.
     */
    public static CUser getDefaultUser(IResourceProxy resourceProxy) throws Exception {
        User quser = new User();
        quser.setUserID(DEFAULT_UID);
        User user = resourceProxy.getUserPublic(quser);
        return resourceProxy.getCUser(user);
    }

    /**
     * Refuses to insert when a person with the same external ID exists (checked with
     * ResTools.findPersonByExtID) or a user with the same username exists. In either case it shows
     * a warning and returns null. Otherwise it returns the server's inserted CUser.
     */
    private static CUser insertUser(IResourceProxy resourceProxy,
        CUser cuser, String token) throws Exception {

        User user = cuser.getUser();
        Person person = cuser.getCPerson().getPerson();
        if (ResTools.findPersonByExtID(
            resourceProxy, person.getExternalID(), null) != null) {
            JOptionPane.showMessageDialog(null, ResResource.E_PERSON_EXISTS,
                ResResource.T_PERSON_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        LinkedList<User> list = findUser(resourceProxy, user);
        if (list != null && list.size() > 0) {
            JOptionPane.showMessageDialog(null, AdmText.M_USER_EXISTS,
                AdmText.T_USER_EXISTS, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        cuser = resourceProxy.insertUser(cuser, token);

        return cuser;
    }

    /**
     * True for names starting with "%" or ";"; null gives false.
     */
    public static boolean isSwipeUserName(String userName) {
        return userName != null ? (userName.startsWith("%") || userName
            .startsWith(";")) : false;
    }

    /**
     * Shortcut for a local login. A password is required when setting getGN(1, 0) is 0, and AD
     * authentication, approval, SSL and nested groups are all off.
     */
    public static CUser login(IResourceProxy resourceProxy,
        Device clientWorkstation, String uid, String pwd)
        throws IncorrectUserException, Exception {

        boolean bPwdRequired = (RxSettings.getGN(1, 0) == 0);
        boolean bADAuthRequired = false;
        boolean bApproval = false;
        boolean bUseSSL = false;
        boolean bReadADNestedGroups = false;
        User user = new User();
        user.setUsername(uid);
        user.setPassword(pwd);
        return login(resourceProxy, clientWorkstation, bPwdRequired, user,
                bADAuthRequired, bApproval, bUseSSL, bReadADNestedGroups);
    }

    /**
     * Main login. It validates the input, optionally checks the password against the domain's AD
     * servers, loads the stored user, and for non-AD users checks the password on the server. It
     * then gets a user token and registers the user with PermissionTokenTool. AD users are also
     * refreshed or created from AD data. Every failure ends in an exception, and on success a
     * login event is written when a workstation is given.
     */
    public static CUser login(IResourceProxy resourceProxy,
        Device clientWorkstation, boolean bPwdRequired, User user, boolean bADAuthRequired, boolean bApproval, boolean bUseSSL, boolean bReadADNestedGroups) 
        throws IncorrectUserException, Exception {

        String strUsername = user.getUsername();

        if (strUsername == null || strUsername.length() == 0) {
            throw new IncorrectUserException(ResResource.E_USERNAME_REQUIRED);
        }

    
        StringTokenizer token = new StringTokenizer(strUsername, "@");

        // Without "@", AD authentication is turned off whatever the caller passed, so e.g. "admin"
        // is always checked locally.
        if (token.countTokens() < 2)
            bADAuthRequired = false;

            String strPwd = user.getPassword();

            // An empty password is rejected only when bPwdRequired is set; otherwise it is passed
            // on as given.
            if (bPwdRequired) {
            if (strPwd == null || strPwd.length() == 0) {
                throw new IncorrectUserException(ResResource.E_PASSWORD_REQUIRED);
            }
        }

        // When setting 26 equals 1, a Kerberos ticket is fetched for AD users and passed to
        // getUserToken.
        boolean bADServerSideAuthRequired = RxSettings.getGN(26, 0) == 1;

        boolean bSSLCertificationFound = false;

        if(bADAuthRequired) {
            String dnsUsername = null;
            
            dnsUsername = strUsername;
            
            String username = dnsUsername;
            if (token.countTokens() > 1) {
                username = token.nextToken();
                
            }
            
            String userDnsDomain = token.nextToken();

            String dnsDomains = RxSettings.getGS(23, "");

            String hostnames = RxSettings.getGS(22, "");

            // Empty settings are only logged; the null map that follows is what raises
            // E_INCORRECT_USER.
            if (hostnames == null || dnsDomains == null || hostnames.isEmpty() || dnsDomains.isEmpty()) {
                RxLogWriter.LOG.debug("Login: AD problem - hostname or dnsDomains values are empty in database!?");
            } 

            Map<String, ArrayList<String>> map = LDAPQuery.getDomainServerMap(dnsDomains, hostnames);
            if (map == null) {
                RxLogWriter.LOG.debug("login: (ERROR) Could not create map for domains/servers!");
                throw new IncorrectUserException(ResResource.E_INCORRECT_USER);      
            }

            String hostname = null;
            LDAPQuery lDap = null;
            ArrayList<String> tempList = null;

            tempList = map.get(userDnsDomain);                              
            
            if (tempList == null) {
                RxLogWriter.LOG.debug("Could not read AD domain controller address list");
                throw new IncorrectUserException(     
                    "Could not read AD domain controller address list");

            } else {
                int nNames = tempList.size();
                int nCur = 1;


                for (String value : tempList) {
                    hostname = value;

                    if (hostname == null) {
                        RxLogWriter.LOG.debug("login: (ERROR) Could not find server address of user's domain from map of domains vs servers!");
                        throw new IncorrectUserException(ResResource.E_INCORRECT_USER);      
                    }

                    // For each server, the certificate is set without forced renewal, the user
                    // binds with name and password, and the context is closed right away, since
                    // this step only checks credentials. With SSL on, a failed bind renews the
                    // certificate and retries once on the same server. A failure on the last
                    // server throws E_AD_AUTHENTICATION_FAILED.
                    bSSLCertificationFound = false;
                    if (bUseSSL) {

                    bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, false);
                        if (!bSSLCertificationFound) {
                            RxLogWriter.LOG.debug("login: (ERROR) Could not get & set SSL certification");
                            throw new IncorrectUserException(
                                    ResResource.E_AD_AUTHENTICATION_FAILED);      		         
                        }
                    }

                    lDap = new LDAPQuery(hostname, strUsername, bUseSSL);

                    // The bind uses the short name ("bob"), while LDAPQuery is given the full
                    // principal.
                    boolean bAuthenticated = lDap.AuthNonSignedOnUser(username, strPwd);

                    lDap.CloseContext();

                    if (bAuthenticated == false && bUseSSL) {
                        bSSLCertificationFound = LDAPQuery.getAndSetSSLCertificate(userDnsDomain, map, true);	// renew certificate
                        if (!bSSLCertificationFound) {
                            RxLogWriter.LOG.debug("login: (ERROR) Could not get & set SSL certification");
                            throw new IncorrectUserException(
                                    ResResource.E_AD_AUTHENTICATION_FAILED);      			         
                        }

		                lDap = new LDAPQuery(hostname, strUsername, bUseSSL);   // renew LDAPQuery with new certificate
                        bAuthenticated = lDap.AuthNonSignedOnUser(username, strPwd);    // check user
                        lDap.CloseContext();
                    }

                    if (bAuthenticated == false && nCur == nNames) {		// at the end of list, user not authenticated
                        throw new IncorrectUserException(
                                ResResource.E_AD_AUTHENTICATION_FAILED);      			                    
                    }
                    else if (bAuthenticated) {
                        RxLogWriter.LOG.debug("Non-SSO user '" + strUsername + "' authenticated");
                        break;  // good
                    }      

	                nCur++;
                }
            }

        }
        
        // The stored user is looked up by the full username as typed.
        User quser = new User();
        quser.setUsername(user.getUsername());

        User saved_user = null;
        CUser saved_cuser = null;
        try{
            saved_user = resourceProxy.getUserPublic(quser);
            saved_cuser = resourceProxy.getCUser(saved_user);
            // The server-side password check runs only for users who do not use AD authentication.
            // Its exceptions are rethrown with localized messages, but the catch below turns them
            // into IncorrectUserException, keeping only the message.
            if (bPwdRequired && bADAuthRequired == false) {
                //  Test login using credential
                try {
                    resourceProxy.checkCredentials(saved_user.getUsername(), user.getPassword());
                }
                catch (IncorrectPasswordException e) {
                    throw new IncorrectPasswordException(ResResource.E_INCORRECT_PASSWORD);
                }
                catch (TooManyWrongPasswordsException e) {
                    throw new TooManyWrongPasswordsException(ResResource.E_TOO_MANY_WRONG_PASSWORDS);
                }
                catch (ChangePasswordException e) {
                    throw new ChangePasswordException(ResResource.E_CHANGE_PASSWORD);
                }
            }
            // The token is obtained and the user registered before checkAndUpdateADUserGroup,
            // because that method updates the user under PermissionTokenTool's token.
            KerberosTicket krbTicket = null;    
            LDAPQuery ktQuery = new LDAPQuery(null, strUsername, bUseSSL);
            if (bADAuthRequired && bADServerSideAuthRequired)
                krbTicket = ktQuery.getKrbTicket();
            saved_cuser.setUserToken(resourceProxy.getUserToken(strUsername, 
                user.getPassword(), krbTicket));
            PermissionTokenTool.setUser(saved_cuser);
            ktQuery.CloseKeyTabContext();
            // AD users are refreshed only when bApproval is false, always as non-SSO. A null
            // result throws InCorrectGroupException, the same instance means nothing changed, and
            // a different instance replaces the contents and recomputes permissions from the new
            // memberships.
            if (bADAuthRequired && bApproval == false) {
                CUser newcuser = checkAndUpdateADUserGroup(saved_cuser, resourceProxy, strUsername, bUseSSL, strPwd, true, bReadADNestedGroups);
                if (newcuser != null && newcuser != saved_cuser) {
                    saved_cuser.updateContents(newcuser);
                    HashSet<Integer> permissions = resourceProxy.getPermissions(saved_cuser.getGroupMemberships());
                    saved_cuser.setPermissions(permissions);
                }
                else {
                    if (newcuser == null)
                        throw new InCorrectGroupException("User AD group not mapped to any Romexis Group!");
                }
            }
        }
        catch (Exception e){
            // For AD users without approval, any failure other than InCorrectGroupException, such
            // as an unknown user, leads to creating the user. The creation uses the token of
            // whichever user PermissionTokenTool currently holds. Codes 1, 2 and 4 throw. Code 3
            // falls through to the reload, which fails for a user that was never inserted and
            // throws with the original message.
            if (bADAuthRequired && bApproval  == false && e.getClass() != InCorrectGroupException.class){
                // unknown AD user: create it from the AD data
                int nRet = createNewUserofAD(resourceProxy, strUsername, bUseSSL, strPwd, true, bReadADNestedGroups, 
                    PermissionTokenTool.getUser().getUserToken());
                if (nRet == 1)
                    throw new IncorrectUserException(
                            ResResource.E_AD_AUTHENTICATION_FAILED);    
                if (nRet == 2)
                    throw new IncorrectUserException(     
                    "Could not read account data!");
                if (nRet == 4)
                    throw new IncorrectUserException(     
                    "Could not add user into database!");

                try{
                    saved_user = resourceProxy.getUserPublic(quser);
                    saved_cuser = resourceProxy.getCUser(saved_user);
                }
                catch(Exception ex2) {
                    throw new IncorrectUserException(e.getMessage());
                }           
            }
            else
                throw new IncorrectUserException(e.getMessage());	// cannot do cuser add here!!
        }
    
        // The user is fetched again, gets a fresh token and is registered, so PermissionTokenTool
        // ends up holding this instance, not the one built in the try block.
        CUser cuser = resourceProxy.getCUser(saved_user);

        KerberosTicket krbTicket = null;    
        LDAPQuery ktQuery = new LDAPQuery(null, strUsername, bUseSSL);

        // get service ticket for the keytab
        if (bADAuthRequired && 
            RxSettings.getGN(26, 0) == 1)
            krbTicket = ktQuery.getKrbTicket();

        cuser.setUserToken(resourceProxy.getUserToken(strUsername, user.getPassword(), krbTicket));
        PermissionTokenTool.setUser(cuser);
                
        ktQuery.CloseKeyTabContext();

        // The login event (type 1) is recorded only when the client workstation is known.
        if (clientWorkstation != null)
            addUserEvent(resourceProxy, clientWorkstation, cuser, 1, null);

        return cuser;
    }

    /**
     * Builds the domain choices: first L_AD_NO_DOMAIN, then the lowercased, trimmed and
     * de-duplicated entries of the semicolon-separated domain setting. Example: "Corp.local;
     * lab.local;corp.local" gives [no-domain entry, "corp.local", "lab.local"]. A setting made
     * only of ";" makes the first nextToken throw NoSuchElementException.
     */
    public static Vector<String> getDomains() {
        Vector<String> domainsVector = new Vector<String>();
        domainsVector.add(ResResource.L_AD_NO_DOMAIN);

        String domains = RxSettings.getGS(23, "");

        if (domains.isEmpty())
            RxLogWriter.LOG.debug("No domains given for AD Domains field");
        else {
            domains = domains.toLowerCase();
            StringTokenizer tokenizerD = new StringTokenizer(domains, ";");   // get all domains from semicolon separated list
            String domain = tokenizerD.nextToken();

            String strKeyTrimmed = domain.trim();
            domainsVector.add(strKeyTrimmed);

            while (tokenizerD.hasMoreElements()) {
                domain = tokenizerD.nextToken();
                domain = domain.trim();
                if (domainsVector.contains(domain) == false)
                    domainsVector.add(domain);
            }      
        }

        return domainsVector;
    }

    /**
     * Maps a validation reason to a two-element array: index 0 is the dialog caption and index 1
     * the message. The listed reasons share T_PASSWORD_QUALITY_ERROR as caption; any other reason
     * gets T_PASSWORD_VALIDATION_ERROR with E_PASSWORD_UNKNOWN_REASON.
     */
    public static String[] getPasswordChangeErrorMessage(
			PasswordValidationException e) {

	    String strMsg;
	    String strCaption = ResResource.T_PASSWORD_QUALITY_ERROR;

	    switch ((e.getReason())) {
	    case CONFIRM_PASSWORD_NOT_EQUAL:
		    strMsg = ResResource.E_PASSWORDS_ARE_NOT_EQUAL;
		    break;
	    case DIGIT_MISSING:
		    strMsg = ResResource.E_PASSWORD_CHECK_DIGIT;
		    break;
	    case SPECIAL_CHAR_MISSING:
		    strMsg = ResResource.E_PASSWORD_CHECK_SPECIAL_CHAR;
		    break;
	    case TOO_SHORT_PASSWORD:
		    strMsg = ResResource.E_PASSWORD_CHECK_LENGTH;
		    break;
	    case CANNOT_BE_EMPTY_STRING:
		    strMsg = ResResource.E_PASSWORD_CHECK_EMPTY_STRING;
		    break;
	    default:
		    strCaption = ResResource.T_PASSWORD_VALIDATION_ERROR;
		    strMsg = ResResource.E_PASSWORD_UNKNOWN_REASON;
	    }

	    String[] retVal = { strCaption, strMsg };
	    return retVal;
	    }
}
