/*
 * Wraps a License record with its modules, user, order numbers and bundles, answers questions
 * about licensed features, and counts concurrent users of features. Module data is turned lazily,
 * and only once, into a table keyed by module code holding one LicensedFeature each.
 * acquireLicensedFeature and releaseLicensedFeature add and remove users on that table.
 * isFeatureLicensed and the expiry lookups scan the module list directly. Because the table is
 * never rebuilt, module changes made after its first use, such as removeFeature, do not reach the
 * user counts.
 */
package obrera.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.melmetra.SmartInterfaceLicData;

import obrera.melmetra.Bundle;
import obrera.melmetra.Feature;
import obrera.melmetra.LicUser;
import obrera.melmetra.License;
import obrera.melmetra.OrderNumber;

public class CLicense implements ILicense, Serializable
{
	private static final long serialVersionUID = 1L;
	
    public static final int LICENSE_ID = 0x01;
    public static final int NAME = 0x02;
    public static final int EMAIL = 0x03;
    public static final int DEALER= 0x04;
    public static final int EXPIRY_DATE = 0x05;
    public static final int NUMBER_USERS = 0x06;
    public static final int COMMENTS = 0x07;
    public static final int MODULE_ID = 0x08;
    public static final int MODULE_CODE = 0x09;
    public static final int MODULE_USERS = 0x0a;
    public static final int FEATURE_ID = 0x0b;
    public static final int FEATURE_CODE = 0x0c;
    public static final int EOF = 0x0d;
    public static final int COUNTRY = 0x0e;
    public static final int SOFTWARE_ID = 0x0f;
    public static final int VERSION = 0x10;
    public static final int MODULE_EXPIRY = 0x11;
    public static final int UNIQUE_ID = 0x12;
    public static final int ORDER_NUMBER = 0x13;
    public static final int CREATION_DATE = 0x14;
    public static final int CREATION_TIME = 0x15;
    public static final int CREATED_AS_DEMO_LICENSE = 0x16;
    public static final int EXTERNAL_ID = 0x17;
    public static final int CREATED_AS_TEST_LICENSE = 0x18;


	/**
	 * 0 is what getModuleOrFeatureExpiryDate returns when no module matches; a license or feature
	 * expiry of 0 is also read as having no expiry date.
	 */
	public static final int MODULE_NOT_EXPIRED = 0;
	public static final int MODULE_EXPIRED = -1;


	//-----------------------------------------------------
	private License m_License;
	private LicUser m_LicUser;
	/**
	 * May be null if constructed that way; getCModule, getLicensedFeatures, isDirty and
	 * removeFeature check for it.
	 */
	private LinkedList<CModule> m_CModules;
	
	//-----------------------------------------------------
	private Hashtable<Integer, LicensedFeature>  m_LicenseManagerTable;
	
	//more than one order number can be used 
	private LinkedList<OrderNumber> m_OrderNumbers;

    //Bundles
    private LinkedList<Bundle> m_Bundles;

    
	//-----------------------------------------------------
	private boolean m_bCreatedAsDemoLicense = false;
	private boolean m_bCreatedAsTestServerLicense  = false;
	//-----------------------------------------------------
	
	
    public CLicense(License license, LinkedList<CModule> modules) 
    {
		// The module list is kept as given, not copied, so later changes by the caller show up
		// here.
		this.m_License = license;
		this.m_CModules = modules;
		
		m_OrderNumbers = new LinkedList<OrderNumber>();

        m_Bundles = new LinkedList<>();

		// Writes a random ID into the passed License when it has none, so the caller's object is
		// changed too.
		createUniqueIDIfNeeded();
    }

   /** test if the license has changed */
   public boolean isDirty()
   {
       // Stops at the first dirty part; bundles and the user record are not checked.
       if (this.m_License.isDirty())
       {
           return true;
       }
       if (this.m_CModules != null)
       {
           for (CModule cm : m_CModules)
           {
               if (cm.isDirty( ))
               {
                   return true;
               }
           }
       }
       for (OrderNumber on : m_OrderNumbers)
       {
           if (on.isDirty())
           {
               return true;
           }
       }
       return false;
   }

    /**<pre>
     * Copy-Constructor doing a deep copy of the given {@link CLicense}
     * </pre>*/
    public CLicense(CLicense clicense)
    {
        // Each part is copied through its own copy constructor. The user stays null when the
        // source has none, and the usage table is not copied, so the copy starts with no users
        // counted. The test-server flag is left at false.
        this.m_License  = new License(clicense.getLicense());
        
        if ( clicense.getLicUser() != null)
        {
            this.m_LicUser  = new LicUser(clicense.getLicUser() );
        }
        
        this.m_CModules    = new LinkedList<CModule>();
        for (CModule module : clicense.getModules())
        {
            this.m_CModules.add(new CModule(module));
        }

        this.m_OrderNumbers = new LinkedList<OrderNumber>();
        for (OrderNumber on : clicense.getOrderNumbers())
        {
            this.m_OrderNumbers.add(new OrderNumber(on));
        }

        this.m_Bundles = new LinkedList<Bundle>();
        for (Bundle b : clicense.getBundles())
        {
            this.m_Bundles.add(new Bundle(b));
        }

        this.m_bCreatedAsDemoLicense = clicense.getCreatedAsDemoLicense();
        
        createUniqueIDIfNeeded();
    }
    
    
	public License getLicense() 
    {
		return m_License;
	}
	
	/**
	 * Returns the live list, so changes through it alter this license.
	 */
	public LinkedList<CModule> getModules() 
    {
		return m_CModules;
	}
	
	public LicUser getLicUser() 
    {
		return m_LicUser;
	}
	
	public void setLicUser(LicUser licUser) 
    {
		m_LicUser = licUser;
	}

    public void setUniqueID(String uniqueID)
    {
        m_License.setUniqueID(uniqueID);
    }

	public int getLicenseID()
	{
		return m_License.getLicenseID();
	}
    
    public int getVersion()
    {
        return m_License.getVersion();
    }

	public String getUniqueID()
	{
		return m_License.getUniqueID();
	}
	
	/**
	 * Linear search returning the first module with that code, or null when none matches or the
	 * list is null.
	 */
	public CModule getCModule( int moduleCode)
	{
		if (m_CModules != null)
		{
			for (CModule cmodule : m_CModules)
				if (cmodule.getModule().getModuleCode() == moduleCode)
					return cmodule; 
		}
		
		return null;
	}
	
	/**
	 * Makes one entry per sub-feature code of each module, not for the module code itself, and
	 * each entry takes its module's user count and expiry. A module with codes 5 and 6 and 10
	 * users yields two entries of 10 users. Extra data comes from the matching Feature, or "" if
	 * none exists, and a new list is built on every call.
	 */
	public LinkedList<LicensedFeature> getLicensedFeatures()
	{
		LinkedList<LicensedFeature> list = new LinkedList<LicensedFeature>();
		
		if (m_CModules != null)
			for (CModule cmodule :m_CModules)
			   {
				   LinkedList<FeatureCode> codes = cmodule.getFeatureCodes();
				   int numberUsers = cmodule.getModule().getNumberUsers();
				   int expiryDate = cmodule.getModule().getExpiryDate();
				   
				   for (FeatureCode featureCode : codes)
                   {
                       String extraData = "";
					   Feature f = cmodule.getFeature(featureCode.intValue());
                       if (f != null)
                       {
                           extraData = f.getExtraData();
                       }
					   list.add(new LicensedFeature(featureCode.intValue(), numberUsers, expiryDate, extraData));     
				   }
				   
			   }
			   
		return list;
	}

	//----------------------------------------------------------------------------	
	
	public Hashtable<Integer, LicensedFeature>  getLicenseInformation()
	{
		// Builds the table on first use and returns the live table, so its user counts reflect
		// acquire and release calls.
		if (m_LicenseManagerTable == null)
			createLicenseManager();
		
		return m_LicenseManagerTable;
	}

	//----------------------------------------------------------------------------
	private synchronized void createLicenseManager()
	{
		//double-checking
		if (m_LicenseManagerTable != null)
			return;
		
		// Filled in a local table and stored in the field only after every module has been added.
		Hashtable<Integer, LicensedFeature> licenseManager = new Hashtable<Integer, LicensedFeature>();
		
		for (CModule cmodule : m_CModules)
		{
			try
			{
				// Codes that FeatureCode.fromInt rejects with IllegalArgumentException go to the
				// catch, which stores a plain entry by int code without sub-features.
				FeatureCode fc = FeatureCode.fromInt( cmodule.getModuleCodeInt() );
				LicensedFeature lc = new LicensedFeature(fc, cmodule.getNumberUsers(), cmodule.getExpiryDate());
				
				if (cmodule.getFeatureCodes() != null)
					lc.setSubFeatures(cmodule.getFeatureCodes());

				// For duplicate module codes the later put replaces the earlier one, so only the
				// last such module's user count applies.
				licenseManager.put(cmodule.getModuleCodeInt(), lc);
			}
			catch (IllegalArgumentException iae)
			{
				licenseManager.put(cmodule.getModuleCodeInt(), new LicensedFeature(cmodule.getModuleCodeInt(), cmodule.getNumberUsers(), cmodule.getExpiryDate()));
			}
		}
		
		m_LicenseManagerTable = licenseManager;
	}
	
	//----------------------------------------------------------------------------
	private  boolean isLicenseValid()
	{
		//licenses below version 6 are not valid
		if (m_License.getVersion() >= 6)
    		return true;
    	else
    		return false;
	}
	
	//----------------------------------------------------------------------------
    /** returns false if the license has an expiry date in the past */
    private boolean isLicenseExpired()
    {
        // Dates are compared as the ints from RxTimeTools.getDateInt, and an expiry of 0 means
        // none is set.
        int today = RxTimeTools.getDateInt();
        int exp = getLicense().getExpiryDate();
        
        // Returns false only when a nonzero expiry lies before today, which checkLicenseValidity
        // treats as expired; an expiry equal to today still passes.
        if ( (exp != 0) && ((exp - today)<0))
        	return false;
        else
        	return true;
    }

	@Override
	public int getLicensedSoftwareId()
	{
		return m_License.getSoftwareID();
	}

	@Override
	public boolean isFeatureLicensed( int featureCode, boolean includeExpired)
	{
		if (m_LicenseManagerTable == null)
			createLicenseManager();
		
		// True when a module's own code matches or the module holds the code as a sub-feature.
		// With includeExpired false, a module whose code hasFeatureExpired reports as expired is
		// skipped for both checks.
		for (CModule cmodule : m_CModules) 
		{
			int moduleCode;
			
			try
			{
				// A module whose code conversion throws is skipped entirely, including its
				// sub-features.
				moduleCode = cmodule.getModuleCode().intValue();
			}
			catch (IllegalArgumentException ex)
			{
				continue;
			}
			
			if (!includeExpired)
			{
				//skip expired modules
				if (hasFeatureExpired(moduleCode) )
					continue;
			}
			
			if (moduleCode == featureCode)
				return true;	
			else if (cmodule.getFeature(featureCode) != null)
				return true;
		}
            
        //feature 108 is also licensed through feature 197
        if (featureCode == 108)
        {
            // The recursion ends after one step, because 197 does not lead back to this branch.
            return isFeatureLicensed(197, includeExpired);
        }
        
		return false;
	}
	
	/**
	 * Compares only module codes and returns the expiry of the first match. Modules whose code
	 * conversion throws are passed over, and no match gives MODULE_NOT_EXPIRED (0).
	 */
	public int getModuleOrFeatureExpiryDate( int featureCode )
	{

		if (m_LicenseManagerTable == null)
			createLicenseManager();
		
		
		for (CModule cmodule : m_CModules) 
		{
			try
			{
				if (cmodule.getModuleCode().intValue() != featureCode)
					continue;	
				else
					return cmodule.getExpiryDate();	
					
			}
			catch (IllegalArgumentException ex)
			{
			}
		}
		  
		return MODULE_NOT_EXPIRED;
	}
    
	
	@Override
	public int getFeatureExpirationDate(int featureCode)
	{
		// Same scan as getModuleOrFeatureExpiryDate, but no match gives -1 instead of 0.
		if (m_LicenseManagerTable == null)
			createLicenseManager();
		
		for (CModule cmodule : m_CModules)
		{
			int moduleCode;
			
			try
			{
				moduleCode = cmodule.getModuleCode().intValue();
			}
			catch (IllegalArgumentException ex)
			{
				continue;
			}
			
			if (moduleCode == featureCode)
				return cmodule.getExpiryDate();
		}
		
		return -1;
	}
	
	public void addOrderNumber(OrderNumber orderNumber)
	{
		m_OrderNumbers.add(orderNumber);
	}

	public LinkedList<OrderNumber> getOrderNumbers() {
		return m_OrderNumbers;
	}
	
	/**
	 * Uses the first order number when any exist, and otherwise falls back to the license's
	 * external ID.
	 */
	public String getFirstOrderNumberOrExternalId()
	{
		if (!m_OrderNumbers.isEmpty())
			return m_OrderNumbers.getFirst().getOrderNumber();
		else
			return getLicense().getExternalID();
	}

	/**
	 * Replaces the list reference; isDirty and getFirstOrderNumberOrExternalId iterate whatever
	 * list is set here.
	 */
	public void setOrderNumbers(LinkedList<OrderNumber> orderNumbers) {
		m_OrderNumbers = orderNumbers;
	}

    public void addBundle(Bundle bundle)
    {
        m_Bundles.add(bundle);
    }

    public LinkedList<Bundle> getBundles() {
        return m_Bundles;
    }

    public void setBundles(LinkedList<Bundle> bundles)
    {
        m_Bundles = bundles;
    }

   //----------------------------------------------------------------------------	
	/**
	 * Test: can a basic module be acquired?
	 * @return true, if module can be acquired, otherwise returns false
	 * @throws LicenseExpiredException 
	 */
	@Override
	public synchronized boolean acquireLicense() throws LicenseExpiredException
	{
		// Validity is checked first, so an expired or old license throws before any user is
		// counted.
		checkLicenseValidity();
		
	    if ( m_LicenseManagerTable == null )
	    	createLicenseManager();
	    
	     // A successful call holds one user of module code 100 until releaseLicensedFeature(100)
	     // frees it.
	     if ( !acquireLicensedFeature(100) )
	    	return false;
	    
	    return true;
	}
	

	/**
	 * @throws LicenseExpiredException 
	 */
	public synchronized void checkLicenseValidity() throws LicenseExpiredException {

		if(!isLicenseExpired())
		{
			throw new LicenseExpiredException("Romexis license expired on " + RxTimeTools.formatDate(m_License.getExpiryDate()));
		}
		
		if (!isLicenseValid())
		{
			throw new LicenseExpiredException("Invalid Romexis License");
		}
	}
	
	@Override
	public synchronized boolean acquireLicensedFeature(int  moduleCode)
	{
		// Smart feature codes are never counted through this method and always return false.
		if ( FeatureCode.isSmart(moduleCode))
			return false;
		
		if (m_LicenseManagerTable == null)
			createLicenseManager();

		if ( m_LicenseManagerTable.containsKey(moduleCode))
		{
			// The result of addUser decides; codes absent from the table return false.
			return m_LicenseManagerTable.get(moduleCode).addUser();
		}

		return false;
	}
	
	@Override
	public synchronized void releaseLicensedFeature(int moduleCode)
	{
		if (m_LicenseManagerTable == null)
			createLicenseManager();

		if ( m_LicenseManagerTable.containsKey(moduleCode))
		{
			// Releasing a code that is not in the table does nothing.
			m_LicenseManagerTable.get(moduleCode).removeUser();
		}
	}
	
    @Override
    public String getLicensedTo()
    {
        return m_License.getName();
    }

   //----------------------------------------------------------------------------	
    /** returns the smart interface data (extra data and user maximum) of the given feature,
     *  or null if the feature is not in this license */
    @Override
    public SmartInterfaceLicData getSmartFeatureData( int featureCode)
    {
		if ( m_LicenseManagerTable == null )
			createLicenseManager();

    	// get all the LicenseFeatures from this license
    	LinkedList<LicensedFeature>  list = getLicensedFeatures();
    	
    	// find the licensed feature for the given featurecode
    	LicensedFeature licFeature = list.stream().filter(feature -> featureCode == feature.getIntCode()).findAny().orElse(null);
		
		// Searches only sub-feature entries from getLicensedFeatures, so a code present only as a
		// module code is not found; that returns null and logs an error.
		if( licFeature != null )
		{
			SmartInterfaceLicData smart = new SmartInterfaceLicData();
			
			// An expired feature gets only the expired error code, and its extra data and user
			// maximum stay unset.
			if( (licFeature.getExpiryDate() != 0) && (licFeature.getExpiryDate() < RxTimeTools.getDateInt() ))
			{
				smart.m_errorCode = SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_EXPIRED;
			}
			else
			{
				// extract the data from the feature's ExtraData variable and return it
				smart.m_extraData =licFeature.getExtraData();
				smart.m_userMax = licFeature.getNumberUsers();
				// Null, empty or literal "null" extra data is flagged with the empty-code error,
				// but the extra data and user maximum are still filled in.
				if( (smart.m_extraData == null) || (smart.m_extraData.length() == 0)|| (smart.m_extraData.equals("null"))  )
					smart.m_errorCode = SmartInterfaceLicData.ErrorCodes.SMART_INT_LICENSE_CODE_EMPTY ;
			}
			return smart;
		}

		RxLogWriter.LOG.error( "no feature found for: " + featureCode );
        return null;
    }
    
    //----------------------------------------------------------------------------
    public boolean getCreatedAsDemoLicense() 
    {
		return m_bCreatedAsDemoLicense;
	}

	public void setCreatedAsDemoLicense(boolean val) 
    {
		m_bCreatedAsDemoLicense = val;
	}

	public boolean getCreatedAsTestServerLicense() 
    {
		return m_bCreatedAsTestServerLicense;
	}

	public void setCreatedAsTestServerLicense(boolean val) 
    {
		m_bCreatedAsTestServerLicense = val;
	}

	public void createUniqueIDIfNeeded() 
    {
        // Keeps any existing ID and replaces only a null or empty one with a random UUID string.
        if (this.m_License.getUniqueID() == null || this.m_License.getUniqueID().isEmpty())
		{
			String uid = UUID.randomUUID().toString();
        	
        	this.m_License.setUniqueID(uid);
		}
	}
		
	public void removeFeature(int featureCode) 
    {
		if (m_CModules != null)
		{
			// First strips the code as a sub-feature from every module, then drops modules whose
			// own code equals it.
			for (CModule cmodule : m_CModules)
				cmodule.removeFeatureCode(featureCode);

			
            //remove the modules with this code
            Collection<CModule> toDelete = this.m_CModules.stream().filter(m -> { return featureCode == m.getModuleCodeInt();}).collect(Collectors.toCollection(ArrayList::new));
            toDelete.forEach(m -> { this.m_CModules.remove(m); });
		}
	}

	public void removeFeaturesForDemoLicense() 
    {
        // Removes every code listed in FeatureCode.RX_REMOVE_FROM_DEMO_LICENSE, both as module and
        // as sub-feature.
        for (int fe : FeatureCode.RX_REMOVE_FROM_DEMO_LICENSE)
		{
			removeFeature(fe);
		}
	}	
}
