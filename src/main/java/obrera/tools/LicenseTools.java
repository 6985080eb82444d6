/*
 * Builds, merges and uploads license data: helpers turn bundle and feature codes into license
 * modules and add defaults, and a command-line routine edits one module of a license file and
 * pushes it out. The routine takes a server from connectToServer and opens a session on it. It
 * passes the old and new license to updateLicenseToServer, which returns the server's reloaded
 * copy. That copy then goes to updateLicenseToCloud and to a new file. The list helpers merge
 * entries by code and sum their amounts or user counts, so a code never appears twice.
 */
package obrera.tools;

import java.io.File;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

import obrera.iserver.ILicenseCloudProxy;
import obrera.iserver.ILicenseManagerSession;
import obrera.iserver.ILicenseProxy;
import obrera.iserver.ILicenseServer;
import obrera.types.CLicense;
import obrera.types.CModule;
import obrera.types.FeatureBundle;
import obrera.types.LicensedFeature;
import obrera.melmetra.Bundle;
import obrera.melmetra.Feature;
import obrera.melmetra.License;
import obrera.melmetra.Module;

public class LicenseTools 
{	
	/**<pre>
	 * Add the default site features to version 5 and 6 licenses, unless already licensed
	 * </pre>*/
	public static void addDefaultFeatures(CLicense clicense)
	{
		int [] defaultSiteFeatures = new int[0];
		
		// Only versions 5 and 6 receive defaults; any other version leaves the module list as it
		// was.
		switch (clicense.getVersion())
		{
			case 5:
			case 6:
				defaultSiteFeatures = new int[] { 
						111, 
						20,
						92 
						};
		
				for (int featureCode : defaultSiteFeatures)
					if (!clicense.isFeatureLicensed(featureCode))
					{
						Module module = new Module();
						module.setModuleCode( featureCode );
						// Each added default module gets a user count of -1 and an empty
						// sub-feature list.
						module.setNumberUsers(-1);
						
						// Adds to the live list returned by getModules, so the given license
						// itself changes; that list must not be null.
						clicense.getModules().add( new CModule( module, new LinkedList<Feature>()) );
					}
				
				break;
		}
	}
	
	/**
	 * Each key is compared case-insensitively with the FE codes of every known feature bundle, and
	 * each match becomes a Bundle whose amount is the key's value. Results are merged by bundle
	 * code, so keys "A" to 2 and "B" to 3 that both belong to one bundle yield a single bundle
	 * with amount 5. Keys that match no bundle are dropped, and list order follows Hashtable
	 * iteration.
	 */
	public static ArrayList<Bundle> bundlesFromLeanFECodes(Hashtable<String, Integer> feCodes)
	{
		ArrayList<Bundle> bundleList = new ArrayList<>();
		
		for (Map.Entry<String, Integer> entry : feCodes.entrySet())
		{
			String feCode = entry.getKey();    // get key
		
			for (FeatureBundle fb : FeatureBundle.getFeatureBundles())
			{
				Set<String> bundleFECodes = fb.getFECodes();
				for (String bundleFECode : bundleFECodes)
					if (feCode.equalsIgnoreCase(bundleFECode))
					{
						//bundle found
						Bundle newBundle = new Bundle();
						newBundle.setAmount(entry.getValue().intValue());
						newBundle.setBundleCode(fb.getBundleCode());
						
						appendBundle(newBundle, bundleList);
					}
			}
		}
		
		return bundleList;
	}
	
	/**
	 * Adds the amount to the first bundle with an equal code and discards newBundle; only when no
	 * code matches is newBundle appended as a new entry.
	 */
	private static void appendBundle(Bundle newBundle, List<Bundle> bundleList)
	{
		for (Bundle bundle : bundleList)
		{
			if (bundle.getBundleCode() == newBundle.getBundleCode())
			{
				bundle.setAmount(bundle.getAmount() + newBundle.getAmount());
				return;
			}
		}
		
		bundleList.add(newBundle);
	}
	
	/**
	 * On a code match the user counts are summed into the existing module, so 3 users plus 2 gives
	 * 5, and newCModule is not added; otherwise it is appended.
	 */
	public static void appendCModule(CModule newCModule, List<CModule> cmoduleList)
	{
		for (CModule cmodule : cmoduleList)
		{
			if (cmodule.getModuleCodeInt() == newCModule.getModuleCodeInt())
			{
				//there is a module with the same code -> its numberUsers needs to be increased
				int newNumberOfUsers = cmodule.getNumberUsers() + newCModule.getNumberUsers();
				cmodule.getModule().setNumberUsers(newNumberOfUsers);
				
				return;
			}
		}
		
		cmoduleList.add(newCModule);
	}
	
	/**
	 * Builds one module per feature code of the bundle, each with the bundle amount as its user
	 * count. An amount of 4 with two feature codes gives two modules of 4 users each, while an
	 * amount of zero or less gives an empty list.
	 */
	public static ArrayList<CModule> cModulesFromBundle(Bundle bundle)
	{
		ArrayList<CModule> cmoduleList = new ArrayList<>();

		int nAmount = bundle.getAmount();
		
		if (nAmount <= 0)
			return cmoduleList;
		
		for (Integer featureCode : FeatureBundle.getFeatureCodes(bundle.getBundleCode()))
		{
			Module module = new Module();
			module.setModuleCode(featureCode);
			module.setNumberUsers(nAmount);
			
			CModule newCmodule = new CModule(module, new LinkedList<Feature>());
			
			cmoduleList.add(newCmodule);
		}
		
		return cmoduleList;
	}
	
	public static void romexisSmartUpdateLicFile()
	{
		try
		{
			ILicenseServer srv = connectToServer( "licserver.example", 8082 );
			String clientWS = RxTools.getWorkstationName();
			ILicenseManagerSession session = srv.getSession(clientWS, false);
			
			ILicenseProxy licPorxy = session.getLicenseProxy();
			ILicenseCloudProxy cloudPorxy = session.getLicenseCloudProxy();
			
			File licFile = new File("D:\\projects\\romexis_RND_SMART_prod_cloud_28.8.lic");
			System.out.println( "Processing: " + licFile.getAbsolutePath() );
			LicenseFile licenseFile = new LicenseFile(licFile); 
			// The file is read twice so the unchanged first copy can serve as the old state for
			// the server update while the second is edited.
			CLicense clicenseOld = licenseFile.read();
			CLicense clicense = licenseFile.read();

			LinkedList<LicensedFeature> features =  clicense.getLicensedFeatures();
			Optional<LicensedFeature> smartFeature = features.stream().filter(f -> f.getIntCode() == 212).findAny();
			
			if( smartFeature.isPresent() )
			{
				System.out.println( "ExtraData:  \n" + smartFeature.get().getExtraData() + "\n" );
			}
			
			CModule cm = clicense.getCModule(212);
			System.out.println( "CModule:  " + cm );
			cm.getModule().setNumberUsers( 100 );
			
			// The copy reloaded from the server replaces the local one, so the cloud upload and
			// the written file use the server's version.
			clicense = updateLicenseToServer(clicenseOld, clicense, licPorxy);
			updateLicenseToCloud(clicense, cloudPorxy);
			
			File licFile2 = new File("D:\\projects\\romexis_RND_SMART_100_prod_cloud_6.10.lic");
			System.out.println( "Writing: " + licFile2.getAbsolutePath() );
			LicenseFile licenseFile2 = new LicenseFile(licFile2); 
			
			licenseFile2.write( clicense );
		}
		catch( Exception e )
		{
			// Any failure ends the routine after the stack trace, and steps already done stay
			// done.
			e.printStackTrace();
		}
	}

	/**
	 * Looks up "RomexisLicenseServer" in the registry at host and port and logs the registered
	 * names and server status. It returns null if the lookup fails. Otherwise it opens a session
	 * for this workstation as a test before returning the server.
	 */
	public static ILicenseServer connectToServer( String host, int port )
	{
		 Registry registry = null;
		  String[] slist;
		  try {

			    registry = LocateRegistry.getRegistry(host, port);
				
				slist = registry.list();
				
				for (String s : slist)
				{
					RxLogWriter.LOG.info("Registry list: " + s);
				}
		  }
		  catch (Exception e)
		  {
				RxLogWriter.LOG.catching(e);
		  }
		  
		  Remote remoteServer = null;
		  try {
				  remoteServer = registry.lookup("RomexisLicenseServer");
		  } 
		  catch (Exception e)
		  {
				e.printStackTrace();
		  }
			
		  ILicenseServer licenseServer = null;
		  try {
			  licenseServer = (ILicenseServer) registry.lookup("RomexisLicenseServer");
			  
			  RxLogWriter.LOG.info("getServerStatus : ");
			  RxLogWriter.LOG.info(licenseServer.getServerStatus());
		  }
		  catch (Exception e)
		  {
			  RxLogWriter.LOG.catching(e);
		  }
		  
		  // Test the connection
		  if (licenseServer == null)
		  {
			  RxLogWriter.LOG.info("Failed to connect to server: "+host + ":" + port);
			  return null;
		  }
			  
		  try
		  {
			  String clientWS = RxTools.getWorkstationName();
			  ILicenseManagerSession sess = licenseServer.getSession(clientWS, false);
			  
			  // The proxy is requested only to prove that the session works; the result is not
			  // kept.
			  sess.getLicenseProxy();
	
			  boolean m_bIsTestServer = licenseServer.getIsLicenseTestServer();
			  
			  if( m_bIsTestServer )
				  RxLogWriter.LOG.debug("Connected to Test Server ok" );
			  else
				  RxLogWriter.LOG.debug("Connected to License Server ok" );

		    }
		    catch (Exception ex)
		    {
		      ex.printStackTrace();
		      // A failed session test ends the whole process with exit status 0 rather than
		      // returning.
		      System.exit( 0 );
		    }
			
			return licenseServer; 
	}

	/**
	 * Sends both versions so the server can apply the change. It then selects by a License
	 * carrying only the license ID and takes the first row. Any failure, including an empty result
	 * on getFirst, is printed and returns null, so callers must check the result.
	 */
	public static CLicense updateLicenseToServer( CLicense oldLicense, CLicense clicense, ILicenseProxy licProxy )
	{
		try
		{
			//update the license in the server
			licProxy.updateCLicense(oldLicense, clicense);
			
			//reload the clicense, to get the database ID (only in the server)
			License tmpLicense = new License();
			tmpLicense.setLicenseID( clicense.getLicenseID() );

			clicense = licProxy.selectCLicense(tmpLicense).getFirst();
			System.out.println( "license updated to server ok" );
			
			return clicense;
		} catch (Exception er)
		{
			System.out.println( "license updated to server failed" );
			er.printStackTrace( System.out );
		}
		return null;
	}
	
	public static int updateLicenseToCloud( CLicense clicense, ILicenseCloudProxy cloudProxy )
	{
		// write license to the cloud server
		byte[] licData = LicenseFile.writeToArray(clicense);          	
		try {
			cloudProxy.insertLicenseToCloud(clicense, licData, ILicenseCloudProxy.LicenseManagerInstance.LICENSE_MANAGER_CLIENT, true);
		} 
		catch (Exception er) 
		{
              er.printStackTrace( System.out );
			return -1;
		}

		// Returns 0 on success and -1 when the cloud insert throws.
		return 0;
	}
	
	/**
	 * Arguments are ignored; the routine's paths and server are fixed in code.
	 */
	public static void main(String[] args)
	{
		System.out.println( "Starting.." );
		romexisSmartUpdateLicFile();
	}
}
