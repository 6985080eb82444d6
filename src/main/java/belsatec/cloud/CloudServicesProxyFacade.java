/*
 * Relays calls to a remote cloud services object for the client, catching and logging their
 * exceptions and returning fallback values. It also keeps a client-side picture of the user's
 * cloud cases. Server case records are parsed into CCloudCase objects stored by case id, then
 * linked through their prior case ids into multi-cases and multi-case chains, with a lookup table
 * from each linked case id to its chain. Uploads and downloads are tracked as TransferInfo objects
 * that server notifications update by case file name. Authenticating as another user can swap the
 * services object, which clears the cached cases, resubscribes to notifications and asks the case
 * list worker for a fresh list; worker refreshes, subscriptions and background authentication each
 * run on a short-lived thread of their own.
 */
package belsatec.cloud;

import static ralradex.tools.RxLogWriter.LOG;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import ralradex.cloud.CloudConstants;
import ralradex.cloud.CloudResponseCarrier;
import ralradex.cloud.ICloudCaselistWorker;
import ralradex.stream.SerializableRmiInputStream;
import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.ITransferInfo;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudChangeListener;
import sellemex.cloud.CloudContact;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.ICloudServices;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.types.SerializableCloudCaseList;

import zendania.iserver.CloudNotificationContent;
import zendania.iserver.IServerNotificationListener;
import zendania.iserver.ServerNotificationEvent;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Person;

public class CloudServicesProxyFacade implements Serializable
{

	IRxApplication m_App;
	private ICloudConnectionProxy m_CloudConnectionProxy;
	private ICloudServices m_CloudServices;
	/**
	 * Cached server case list. getCloudCasesBaseList fetches it only while this is null or empty,
	 * and a switch to a different cloud user sets it back to null, so until then every parse works
	 * on the same list object.
	 */
	SerializableCloudCaseList m_serverCloudCaseList = null;
	/**
	 * Client cases keyed by case id, although lookups by file name scan the values. The
	 * synchronized wrapper guards single calls only, so every iteration over it here holds the
	 * map's own lock.
	 */
	Map<String, CCloudCase> m_cloudCasesList ;
	/**
	 * Maps each case id that belongs to a chain to that chain. recreateCaselistCaches builds a new
	 * map rather than clearing this one, so a caller still holding the old map keeps a stale but
	 * consistent snapshot.
	 */
	HashMap<String, CloudMultiCaseChain> m_multiCaseChainsLUT;
	/**
	 * All chains from the last cache rebuild, in HashMap key order of their root cases, not
	 * sorted; replaced as a whole on each rebuild.
	 */
	ArrayList<CloudMultiCaseChain> m_multiCaseChainList;
	/**
	 * Chain the user is working on; getActiveCloudCaseChain replaces it when the patient changes,
	 * and a switch of cloud user discards it.
	 */
	CloudMultiCaseChain m_activeMultiCaseChain;
	/**
	 * Receives table update requests. It stays null until addCaselistWorker gets a listener, and
	 * every caller checks for null before using it.
	 */
	volatile    ICloudCaselistWorker m_caseListWorker;
	/**
	 * Transfer trackers, added when a transfer is hooked or started and removed when a completion
	 * or failure notification for their case file arrives.
	 */
	volatile ArrayList<ITransferInfo> m_transferInfos;
	
	ICloudTileOwner m_cloudTileOwner;
	/**
	 * Labels for the internal case status numbers, handed to every new CCloudCase. Compound labels
	 * join two resource strings with " - ", so status 32 shows the ready-to-open label followed by
	 * the deleted-in-cloud label.
	 */
	public static final HashMap<Integer, String> STATUS_LABELS_MAP = new HashMap<Integer, String>();
	static 
	{
		STATUS_LABELS_MAP.put(CloudConstants.ISTATUS_UPDATING_STATUS, ResBase.L_UPDATING_STATUS+"...");
		STATUS_LABELS_MAP.put(21, ResBase.L_CASE_CREATED);
		STATUS_LABELS_MAP.put(22, ResBase.L_UPLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(23, ResBase.L_UPLOADED);
		STATUS_LABELS_MAP.put(24, ResBase.L_UPLOAD_FAILED);
		STATUS_LABELS_MAP.put(25, ResBase.L_DOWNLOADABLE);
		STATUS_LABELS_MAP.put(26, ResBase.L_DOWNLOAD_IN_PROGRESS);
		STATUS_LABELS_MAP.put(27, ResBase.L_DOWNLOAD_FAILED);
		STATUS_LABELS_MAP.put(28, ResBase.L_DOWNLOADED);
		STATUS_LABELS_MAP.put(29, ResBase.L_READY_TO_IMPORT+" - "+ResBase.L_NEW);
		STATUS_LABELS_MAP.put(30, ResBase.L_IMPORTING_DATA+"...");
		STATUS_LABELS_MAP.put(31, ResBase.L_READY_TO_OPEN);
		STATUS_LABELS_MAP.put(32, ResBase.L_READY_TO_OPEN+" - "+ResBase.L_DELETED_IN_CLOUD);
		STATUS_LABELS_MAP.put(33, ResBase.L_DELETED_IN_CLOUD);
		STATUS_LABELS_MAP.put(34, ResBase.L_OBSOLETE);
		STATUS_LABELS_MAP.put(35, ResBase.L_UPLOAD_FAILED+" - "+ResBase.L_WAITING_FOR_RETRY);
		STATUS_LABELS_MAP.put(36, ResBase.L_DOWNLOADED_BY_RECEIVER);
		STATUS_LABELS_MAP.put(37, ResBase.L_UPLOADED+" - "+ResBase.L_DELETED_IN_CLOUD);
		
	}
	
	public CloudServicesProxyFacade(IRxApplication app, ICloudConnectionProxy cloudConnectionProxy)   
	{
		super();
		try
		{
			// The map exists before anything can fail below, so later code can lock on it even if
			// the rest of the constructor throws.
			m_cloudCasesList = Collections.synchronizedMap(new HashMap<>()); // initial instance
			m_serverCloudCaseList = null;
			m_App=app;
			m_CloudConnectionProxy = cloudConnectionProxy;
			// Only the proxy's current services object is taken here; setAuthenticated may later
			// replace it with a per-user one.
			m_CloudServices = cloudConnectionProxy.getCloudServices();
			m_transferInfos = new ArrayList<ITransferInfo>();
			
			// Viewer clients never take server notifications. The field initializer of
			// m_EnableServerNotification runs before this constructor body, so the value set here
			// is the one that stays.
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
			{
				m_EnableServerNotification=false;
			}
			else
			{
				Integer notificationsEnabled = ((Integer)m_App.getBaseProxy().getServerConstants("SERVER_NOTIFICATIONS_ENABLED"));
				// Because && binds tighter than ||, notifications are turned off when the server
				// constant is exactly 0 or when the client is an MPR client; a missing constant
				// leaves them on for other clients.
				if(notificationsEnabled!=null &&notificationsEnabled==0 || 
					RxProperties.getBoolProperty(RxProperties.KEY_B_MPR_CLIENT))
				{
					m_EnableServerNotification=false;
					RxLogWriter.LOG.debug("Server side notification are disabled");
				}
				else
				{
					m_EnableServerNotification=true;
					RxLogWriter.LOG.debug("Server side notification are enabled");	
				}
			}
		}
		catch(RemoteException e)
		{
			LOG.catching(e);
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}								
	}
	
	/**
	 * Logs in to the cloud account, or checks the cloud keys if already authenticated,
	 * and updates the cloud cases on success
	 * 
	 * @return
	 * Has the login and key check succeeded
	 */
	public boolean initCloudConnections(boolean showLoginDlg)
	{
		RxLogWriter.LOG.debug("initCloudConnections");
		
		// Both branches build the same dialog. An unauthenticated user goes through connectCloud,
		// while an authenticated one only has the keys checked, and only a successful result asks
		// the server to update its cases. The current user and its CPerson must be non-null.
		CUser currentUser = m_App.getCurrentUser();
		boolean loginAndKeysOk = true;
		
		if(!isAuthenticated(currentUser.getCPerson().getCloudUserName()))
		{
			
			final CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLogin.showLoginDlg(showLoginDlg);
			cloudLogin.connectCloud();

			loginAndKeysOk = cloudLogin.isConnectionOk();
			cloudLogin.setVisible(false);
		}
		else // user is authenticated, check if keys are generated
		{
			// check keys and generate if needed
			final CloudLoginDlg cloudLogin = new CloudLoginDlg(m_App, currentUser, ResBase.L_CLOUD_LOGIN, true);
			cloudLogin.showLoginDlg(showLoginDlg);
			loginAndKeysOk = cloudLogin.checkCloudKeys();
			cloudLogin.setVisible(false);
					
		}
		if(loginAndKeysOk)
		{
			updateCloudCases();
			return true;
		}
		return false;

	}
	
	/**
	 * Merges every server case record into the client map and then rebuilds the grouping caches
	 * once. It is synchronized on this, like parseCloudCase, so two parses never interleave.
	 */
	public synchronized void parseCloudCases()
	{
		LOG.debug("parseCloudCases: fetch server lists..."); // ------------------------ BEGIN PARSING
		// An empty or failed fetch returns early and leaves the existing client cases and caches
		// untouched.
		SerializableCloudCaseList baseCaseObjs = getCloudCasesBaseList();
		
		if(baseCaseObjs == null || baseCaseObjs.isEmpty())
		{
			LOG.info("No Cloud case base list were available on server...");
			return;
		}
		LOG.debug("parseCloudCases ... "+baseCaseObjs.size());
		if(m_cloudCasesList==null) m_cloudCasesList = Collections.synchronizedMap(new HashMap<>());
		
		CCloudCaseBase baseCaseObj;
		boolean ul_or_dl_in_progress=false;
		try
		{
			for(int i=0; i < baseCaseObjs.size(); i++)
			{
				baseCaseObj = baseCaseObjs.get(i);
				
				// Passing false defers the cache rebuild; rebuilding per case would redo the whole
				// grouping n times for n records.
				parseCloudCase(baseCaseObj, false);
	
			}
		}
		catch(Exception e)
		{
			LOG.info("Exception C "+e.getClass()+" occurred while reading case infos.");
			LOG.catching(e);
		}
		finally
		{
			// Rebuilding in finally keeps the caches matching the cases stored so far even when
			// one record throws part-way through the loop.
			ul_or_dl_in_progress = recreateCaselistCaches();
		}		
		if(m_cloudCasesList.isEmpty())
			LOG.debug("(DEBUG) cloud case list empty!!!");
		
		// With a transfer in progress the table update is requested at once instead of through the
		// delayed path; otherwise only the patient's cloud tile is refreshed.
		if(ul_or_dl_in_progress)
			addSentCaseOnThisClientActor();
		else
			refreshCloudTileowner(); // updates the patient cloud tile
				
		LOG.debug("parseCloudCases DONE"); // ------------------------ PARSING READY
	}
	
	public void refreshCloudTileowner()
	{
		// The tile owner is optional, so nothing is refreshed until addCloudTileOwner has been
		// called.
		if(m_cloudTileOwner!=null)
			m_cloudTileOwner.refreshCloudTile();
	}

	
	
	/**
	 * Merges one server record and returns whether its file name was unknown. A known case is
	 * updated in place, so views holding that object see the new values. A new record for an
	 * obsolete case also returns true, although it is never stored.
	 */
	public synchronized boolean parseCloudCase(final CCloudCaseBase baseCaseObj, boolean rearrangeLUT)
	{		
		boolean isNewCase = false;
		// Matched by file name ignoring case, not by case id, even though the map is keyed by case
		// id.
		CCloudCase cCase = getCloudCaseListObj(baseCaseObj.getFileName());
		
		if (cCase != null)
		{
			cCase.setValues(baseCaseObj);
			cCase.deriveStatusText();
		}
		else
		{
			cCase = new CCloudCase(baseCaseObj, STATUS_LABELS_MAP);
			isNewCase = true;
		}
		// Obsolete cases get no transfer tracker and are not added to the map.
		if(!cCase.isCaseObsolete())
		{
					
			// Statuses 21 and 22 carry the case-created and upload-in-progress labels. The
			// listening flag keeps a case that is parsed again from getting a second tracker.
			if(cCase.getInternalStatus() == 22 || 
					cCase.getInternalStatus() == 21)
			{
				boolean isHooked=false;
				if (!cCase.isListeningTransfer())
				{
					if(hookListenerToUpload( cCase))
					{
						LOG.debug("Added to list and hooked to upload... "+cCase.getFileName());
						isHooked=true;
					}
				}
				else
				{
					LOG.debug("WAS already hooked to upload... "+cCase.getFileName());
					isHooked=true;
				}
				// Once tracked, a just-created case is moved to 22 on the client object only;
				// nothing here tells the server.
				if(isHooked && cCase.getInternalStatus() == 21)
					cCase.setInternalStatus(22);
			}
			else if(cCase.getInternalStatus() == 26 && !cCase.isListeningTransfer())
			{
				if(hookListenerToDownload(cCase))
					LOG.debug("Hooked to a download... "+cCase.getFileName());
			}
			
			if(isNewCase)
			{
				// Holding the map lock keeps the insertion from interleaving with iterations done
				// under the same lock in recreateCaselistCaches and getCloudCaseListObj.
				synchronized(m_cloudCasesList)
				{
					addCaseToMapAndLUT(cCase, rearrangeLUT);
					addSentCaseOnThisClient(cCase);
				}
			}
		}
		return isNewCase;
			
	}
	

	private void addCaseToMapAndLUT(CCloudCase cloudCase, boolean rearrangeLUT)
	{
		// Null is ignored; a case whose id is already present replaces the earlier entry.
		if(cloudCase==null)
			return;
		String caseId = cloudCase.getCaseId();
		
		m_cloudCasesList.put(caseId, cloudCase);
		
		if(rearrangeLUT)
			recreateCaselistCaches();
	}
	
	
	/**
	 * Rebuilds the case - group lookup tables with the current cloud case objects
	 * @return
	 * If (uploads || downloads) pending in current Cloud case list
	 */
	private boolean recreateCaselistCaches()
	{
		// Both caches get new instances before anything is filled, so a reader never sees a
		// half-cleared old map.
		boolean ul_or_dl_in_progress=false;
		m_multiCaseChainsLUT = new HashMap<String, CloudMultiCaseChain>();
		m_multiCaseChainList = new ArrayList<CloudMultiCaseChain>();
		
		// Master cases and cases without a prior case id start a multi-case. Every other case is
		// stored under its prior case id, giving each case at most one successor; a second case
		// naming the same prior id is promoted to start a multi-case of its own.
		List<CCloudCase> mainCases = new ArrayList<CCloudCase>();
		HashMap<String, CCloudCase> allSubCases= new  HashMap<String, CCloudCase>(); 
		synchronized(m_cloudCasesList)
		{
			for(String caseId : m_cloudCasesList.keySet())
			{
				CCloudCase caseObj = m_cloudCasesList.get(caseId);
				if(caseObj.isMasterCase())
					mainCases.add(caseObj);
				else if(caseObj.getPriorCaseId()==null || caseObj.getPriorCaseId().isEmpty())
						mainCases.add(caseObj);
					else 
					{
						if(allSubCases.containsKey(caseObj.getPriorCaseId()))
						{
							LOG.debug("Exception: duplicate priorcase id entry found, this case: "+caseObj.getCaseId());
							mainCases.add(caseObj);
						}
						else
							allSubCases.put(caseObj.getPriorCaseId(), caseObj);
					}	
				// Status 22 or 26 anywhere in the map makes the result true, which tells
				// parseCloudCases to push an immediate table update.
				if(caseObj.getInternalStatus() == 22 || 
						caseObj.getInternalStatus() == 26)
				{
					ul_or_dl_in_progress=true;
					LOG.debug("UL / DL in progress -> refresh list with new objects");
				}					
			}
		}
		// Example: A is master, B has prior A, C has prior B, giving allSubCases {A:B, B:C} and
		// multi-case [A, B, C]. A master D with prior C and E with prior D give [D, E], stored in
		// allSubMultiCases under C because its first sub case has a prior id.
		List<CCloudMultiCase> mainMultiCases = new ArrayList<CCloudMultiCase>();
		HashMap<String, CCloudMultiCase> allSubMultiCases= new  HashMap<String, CCloudMultiCase>(); 
		
		for(CCloudCase mainCase:mainCases)
		{
			ArrayList<CCloudCase> multiCaseObjs = fetchMulticasePartsRecursively(mainCase, allSubCases);
			CCloudMultiCase newMultiCase = new CCloudMultiCase(multiCaseObjs);
			String multiCasePriorId = newMultiCase.getFirstSubCase().getPriorCaseId();
			if (multiCasePriorId != null && !multiCasePriorId.isEmpty())
			{
				if(allSubMultiCases.containsKey(multiCasePriorId))
				{
					LOG.debug("Exception: duplicate priorcase id entry found, this maincase: "+newMultiCase.getFirstSubCase().getCaseId());
					mainMultiCases.add(newMultiCase);
				}
				else
					allSubMultiCases.put(multiCasePriorId, newMultiCase);
			}
			else
				mainMultiCases.add(newMultiCase);
		}
		
		// Continuing the example, [A, B, C] has C as its latest sub case, which finds [D, E], so
		// the chain is [[A, B, C], [D, E]] and the table maps A, B, C, D and E to it. Cases with
		// an empty id are left out of the table.
		for(CCloudMultiCase mainMultiCase : mainMultiCases)
		{
			ArrayList<CCloudMultiCase> multiCaseChainObjs = fetchMulticaseChainPartsRecursively(mainMultiCase, allSubMultiCases);
			CloudMultiCaseChain newMultiCaseChain = new CloudMultiCaseChain(multiCaseChainObjs);
			for(CCloudMultiCase subMultiCase : multiCaseChainObjs)
			{
				for(CCloudCase subCase: subMultiCase.getSubCases())
				{
					if(subCase.getCaseId() != null && !subCase.getCaseId().isEmpty())
						m_multiCaseChainsLUT.put(subCase.getCaseId(), newMultiCaseChain);
				}
			}
			m_multiCaseChainList.add(newMultiCaseChain);
			
		}
		return ul_or_dl_in_progress;
	}
	

	
	
	/**
	 * Follows the prior case id links from the given case through the sub case LUT
	 * returns a chain of cases starting from master case
	 * @param mainCase
	 * @param allSubCases
	 * @return
	 */
	private ArrayList<CCloudCase> fetchMulticasePartsRecursively(CCloudCase mainCase, HashMap<String, CCloudCase> allSubCases )
	{
		// Each level adds one case, so a chain of n linked cases recurses n deep; the master case
		// always comes first.
		ArrayList<CCloudCase> subCasesFromFirstToLast = new ArrayList<CCloudCase>();
		subCasesFromFirstToLast.add(mainCase);
		CCloudCase nextCaseObj = allSubCases.get(mainCase.getCaseId());
		
		if(nextCaseObj != null)
			subCasesFromFirstToLast.addAll(fetchMulticasePartsRecursively(nextCaseObj, allSubCases));
		
		return subCasesFromFirstToLast;
	}
	
	
	/**
	 * Follows the prior case id links from the latest sub case of the given multicase through the multicase LUT
	 * returns a chain of multicases starting from master multicase
	 * @param priorCase
	 * @param allSubMultiCases
	 * @return
	 */
	private ArrayList<CCloudMultiCase> fetchMulticaseChainPartsRecursively(CCloudMultiCase priorCase, HashMap<String, CCloudMultiCase> allSubMultiCases )
	{
		ArrayList<CCloudMultiCase> subCasesFromFirstToLast = new ArrayList<CCloudMultiCase>();
		subCasesFromFirstToLast.add(priorCase);
		// The link is followed from the latest sub case's id, because allSubMultiCases is keyed by
		// the prior case id of a multi-case's first sub case.
		CCloudMultiCase nextCaseObj = allSubMultiCases.get(priorCase.getLatestSubCase().getCaseId());
		if(nextCaseObj != null)
			subCasesFromFirstToLast.addAll(fetchMulticaseChainPartsRecursively(nextCaseObj, allSubMultiCases));
		
		return subCasesFromFirstToLast;
	}

	
	/**
	 * Table update requests made since the delay thread started; 0 means no thread is waiting.
	 */
	int m_updateWaiting = 0;
	/**
	 * Delay in milliseconds during which further requests are gathered into one table update.
	 */
	long SLEEP_BEFORE_UPD = 2000;
	
	public void addSentCaseOnThisClient(CCloudCase cCaseBase)
	{
		// Debounces table updates. Example: three new cases parsed within 2000 ms raise the
		// counter to 1, 2 and 3, but the single thread started by the first call wakes once,
		// resets it and calls the worker once.
		if(m_updateWaiting == 0)
		{
			m_updateWaiting = 1;
			Thread updThread = new Thread()
			{				
				public void run()
				{
					LOG.debug("Cloud CSPF: add cases to client Thread starting...");
					while(m_updateWaiting > 0)
					{
						try
						{
							Thread.sleep(SLEEP_BEFORE_UPD);
						}
						catch(InterruptedException e)
						{
							LOG.catching(e);
						}
						LOG.info("Cloud CSPF: add cases to client Thread continuing after delay... "+m_updateWaiting);
						// The counter is reset before the worker call, so a request made during
						// the update sees 0 and starts a new delayed thread instead of being lost.
						m_updateWaiting = 0;
						addSentCaseOnThisClientActor();
					}
					LOG.debug("Cloud CSPF: add cases to client Thread ending... "+m_updateWaiting);
				}
			};
			updThread.start();	
		}
		else
		{
			 m_updateWaiting++;
		}	
	}
	
	private void addSentCaseOnThisClientActor()
	{
		// Asks the worker to add rows for new cases; a missing worker means nothing happens, and
		// worker failures are only logged.
		try
		{
			if(m_caseListWorker != null)			
				m_caseListWorker.updateCloudCasesTableAddOne();
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}
	}
	private void updateCasesListOnThisClient()
	{
		// Runs the full refresh off the caller's thread, so a notification handled on the Swing
		// timer thread or an authentication does not wait for the worker.
		Thread syncCaseToLocalListThread = new Thread()
		{				
			public void run()
			{
				try
				{
					if(m_caseListWorker != null)			
						m_caseListWorker.updateCloudCases();
				}
				catch(Exception e)
				{
					LOG.catching(e);
				}
			}
		};
		syncCaseToLocalListThread.start();	
		
	}

	private void updateCaseListOnThisClient(final String caseFileName)
	{
		// Same as the full refresh but for one case file name taken from a notification.
		Thread syncCaseToLocalListThread = new Thread()
		{				
			public void run()
			{
				try
				{
					if(m_caseListWorker != null)			
						m_caseListWorker.updateCloudCase(caseFileName);
				}
				catch(Exception e)
				{
					LOG.catching(e);
				}
			}
		};
		syncCaseToLocalListThread.start();	
		
	}

	private void closeOpenCasesOnThisClient()
	{
		// Used when the cloud user changes; it returns before the worker has closed the open case
		// views.
		Thread syncCaseToLocalListThread = new Thread()
		{				
			public void run()
			{
				try
				{
					if(m_caseListWorker != null)			
						m_caseListWorker.closeOpenCloudCases();
				}
				catch(Exception e)
				{
					LOG.catching(e);
				}
			}
		};
		syncCaseToLocalListThread.start();	
		
	}
	
	public void addToCloudCasesList(CCloudCase caseObj)
	{
		// The client map and caches are updated first and the server is told afterwards, so a
		// failed remote call still leaves the case in the client list.
		addCaseToMapAndLUT(caseObj, true);
		addSentCaseOnThisClient(caseObj);
		try
		{
			// A plain CCloudCaseBase copy of the values is sent to the server rather than the
			// client object.
			CCloudCaseBase newCase = new CCloudCaseBase();
			newCase.setValues(caseObj);
			m_CloudServices.addToCloudCasesList(newCase);
			addCaseImagesToCache(caseObj);
			
		}
		catch(RemoteException e)
		{
			LOG.catching(e);
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}								
		
	}
	
	
	public List<CloudMultiCaseChain> getCloudMultiCaseChains()
	{
		// Returns the live list from the last rebuild, or null before the first one; a later
		// rebuild replaces it instead of changing it.
		return m_multiCaseChainList;
	}
	
	public CCloudCase getCloudCaseListObj(String filename)
	{
		// Linear scan comparing file names ignoring case; returns the first match or null when
		// none is found.
		synchronized(m_cloudCasesList)
		{
			for(CCloudCase cloudCaseObj : m_cloudCasesList.values())
			{
				if(cloudCaseObj.getFileName().equalsIgnoreCase(filename))
					return cloudCaseObj;
			}
		}
		return null;
	}
	
	
	public CCloudCaseBase getCloudCaseListServerObj(String filename)
	{
		try
		{
			// Asks the server for its own record, which may differ from the client copy; null on
			// failure.
			return m_CloudServices.getCloudCaseListObj(filename);
		}
		catch(RemoteException e)
		{
			LOG.catching(e);
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}
		return null;
	}
	
	public void setAuthenticated(CUser currentUser)
	{
		// Decrypts the stored password on the caller's thread and then authenticates on a new
		// thread, so this returns before authentication is done and its response is never read.
		if(currentUser == null)
			return;
		try
		{
			CPerson currentPerson = currentUser.getCPerson();
			CloudResponseCarrier response = null;
			if(currentPerson!=null)
			{
				String passwordEnc = currentPerson.getCloudPassword();
				final String password = CloudTools.decryptCloudUserPassword(passwordEnc);
				final String cloudUser = currentPerson.getCloudUserName();
				final String privKey = currentPerson.getPrivateKey();
				final String publicKey = currentPerson.getPublicKey();
				
				Thread authThread = new Thread(new Runnable(){
					@Override
					public void run() {
						setAuthenticated(cloudUser, password, privKey, publicKey);
					}
					
				});
				authThread.start();
				
			}
		}
		catch (Exception e)
		{
			LOG.info("Failed to init cloud services in bg: "+e.getMessage());
		}
		
	}
	
	public CloudResponseCarrier setAuthenticated(String username, String password, String privKey, String pubKey)
	{
		try
		{
			String currentUser=null;
			if(m_CloudServices != null)
				currentUser = m_CloudServices.getCurrentUser();
			// Switching to a different cloud user closes open case views, drops every cached case
			// and chain, and discards the active chain with its unfinished case, so the previous
			// user's cases are not kept.
			if(currentUser != null && !currentUser.equalsIgnoreCase(username))
			{
				LOG.info("Discarding any open case views...");			
				closeOpenCasesOnThisClient();
				LOG.info("Emptying caselist caches...");	
				m_cloudCasesList = Collections.synchronizedMap(new HashMap<>());
				m_serverCloudCaseList = null;
				m_multiCaseChainsLUT = new HashMap<String, CloudMultiCaseChain>();
				m_multiCaseChainList = new ArrayList<CloudMultiCaseChain>();
				if(m_activeMultiCaseChain != null)
				{
					m_activeMultiCaseChain.removeUnfinishedCase(true);
					m_activeMultiCaseChain=null;
				}
				
			}
			CloudResponseCarrier response = null;
			ICloudServices currentUserCloudServices = m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey);
			// A services object that is not equal to the current one means a new session, which
			// needs a notification subscription, an initial list refresh on the server, a full
			// client table update and a tile refresh.
			if(m_CloudServices == null || !currentUserCloudServices.equals(m_CloudServices))
			{
				
				m_CloudServices = currentUserCloudServices;
				if(m_CloudServices == null)
				{
					LOG.info("Cloud functions unavailable - Cloud services not initialized on server");
					return null;
				}
				LOG.debug("Had to (re-)init CS for "+username);
				response = m_CloudServices.getAuthenticationResponse();
				currentUser = m_CloudServices.getCurrentUser();
				
				LOG.debug("Add case list listener(s) to current Cloud service... Current user auth: "+currentUser);
				subscribeOnServerNotification();
				m_CloudServices.initialCaseListRefresh();
				updateCasesListOnThisClient();
				refreshCloudTileowner();
			}
			else
			{
				// The same object is reused while it still reports the user as authenticated and
				// testConnection returns 200; otherwise the proxy is asked to authenticate again.
				if(m_CloudServices.isAuthenticated(username) && m_CloudServices.testConnection() == 200)
				{
					LOG.debug("No need to (re-)init CS for "+username);
					response = m_CloudServices.getAuthenticationResponse();
				}
				else
				{
					response = m_CloudConnectionProxy.setAuthenticated(username, password, privKey, pubKey);
				}
			}
			return response;
		}
		catch(RemoteException e)
		{
			LOG.catching(e);
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}
		return null;
	}

	public ICloudServices getAuthenticatedCloudServices(String username, String password, String privKey, String pubKey)
	{
		try
		{
			// Returns the services for the given user without storing them, so the current session
			// is not changed.
			return m_CloudConnectionProxy.getCloudServicesForUser(username, password, privKey, pubKey);
		}
		catch(RemoteException e)
		{
			LOG.catching(e);
		}
		catch(Exception e)
		{
			LOG.catching(e);
		}
		return null;
	}

	 /**
	  * One listener instance shared by every subscription and later unsubscription.
	  */
	 ServerNotificationEventListener m_NotificationEventListener = null;
	 boolean m_EnableServerNotification=true;
	 
	/**
	 * Subscribes notification types 4 to 9 on a background thread. The listener is created only
	 * once, so resubscribing after a session change reuses it. Nothing happens when notifications
	 * are disabled or on a viewer client.
	 */
	public void subscribeOnServerNotification()
	{
		if(!m_EnableServerNotification)
			return;

		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
			return;
		
		LOG.debug("CloudServicesProxy:: subscribeOnServerNotification for server events");
		try
		{
			if(m_NotificationEventListener==null)
			{
				m_NotificationEventListener = new ServerNotificationEventListener();				
			}						

			final ServerNotificationEvent event1 = new ServerNotificationEvent(this);
			event1.setNotificationType(4);
			
			final ServerNotificationEvent event2 = new ServerNotificationEvent(this);
			event2.setNotificationType(5);

			final ServerNotificationEvent event3 = new ServerNotificationEvent(this);
			event3.setNotificationType(6);
			
			final ServerNotificationEvent event4 = new ServerNotificationEvent(this);
			event4.setNotificationType(7);
			
			final ServerNotificationEvent event5 = new ServerNotificationEvent(this);
			event5.setNotificationType(8);
			
			final ServerNotificationEvent event6 = new ServerNotificationEvent(this);
			event6.setNotificationType(9);

	
			Thread t = new Thread(new Runnable(){

				@Override
				public void run() {
					try
					{
						m_App.getServerNotificationReceiver().subscribe(event1,m_NotificationEventListener);
						m_App.getServerNotificationReceiver().subscribe(event2, m_NotificationEventListener);
						m_App.getServerNotificationReceiver().subscribe(event3, m_NotificationEventListener);
						m_App.getServerNotificationReceiver().subscribe(event4, m_NotificationEventListener);
						m_App.getServerNotificationReceiver().subscribe(event5, m_NotificationEventListener);
						m_App.getServerNotificationReceiver().subscribe(event6, m_NotificationEventListener);
					}
					catch (Exception e)
					{
						LOG.catching(e);
					}					
				}	
				
			});
			
			t.start();
			
		}
		catch(Exception e)
		{
			LOG.debug("CloudServicesProxy Can't subscribeOnPatientNotification: "+e);
			LOG.catching(e);
		}		
	}

	public void unSubscribeOnServerNotification()
	{
		if(!m_EnableServerNotification)
			return;
					
		if(m_NotificationEventListener==null)
			return;

		try
		{
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					try
					{
						// Passes null as the event together with the shared listener.
						m_App.getServerNotificationReceiver().unsubscribe(null, m_NotificationEventListener);
					}
					catch (Exception e)
					{
						LOG.catching(e);
					}					
				}	
			});
			
			t.start();
		}
		catch(Exception e)
		{
			LOG.debug("CloudServicesProxy Can't unSubscribeOnServerNotification: "+e);
			LOG.catching(e);
		}
	}
	
	
	class ServerNotificationEventListener implements IServerNotificationListener
	{			
		/**
		 * Filters notifications, then hands them to a one-shot Swing timer so onServerNotification
		 * runs on the event dispatch thread.
		 */
		public void onEventNotification(final ServerNotificationEvent event)
		{
			if(event.getNotificationType()== 4
					|| event.getNotificationType()== 5
					|| event.getNotificationType()== 6
					|| event.getNotificationType()== 7
					|| event.getNotificationType()== 8
					|| event.getNotificationType()== 9)
			{
				Object dataObj = event.getData();
				final CloudNotificationContent cloudNotification;
				// Events without CloudNotificationContent data are dropped.
				if(!(dataObj instanceof CloudNotificationContent))
					return;
				cloudNotification = (CloudNotificationContent)dataObj;
				
					// getCurrentUser is a remote call that returns null on failure, in which case
					// no event user can match. Events without an account email or for another
					// account are dropped; the comparison ignores case.
					String currentUser =  getCurrentUser();
					
					String eventUser = cloudNotification.getCloudUserAccountEmail();
					if(eventUser == null || eventUser.isEmpty())
						return;
								
					if(!eventUser.equalsIgnoreCase(currentUser))
						return;

				final CloudNotificationContent cloudNotificationFinal = cloudNotification;
				// With repeats off the timer fires once, after the 100 ms initial delay set below;
				// the 1000 ms delay would only matter for repeated firing.
				Timer timer = new Timer(1000,new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						try
						{
							onServerNotification(event, cloudNotificationFinal);
						}
						catch (Exception e)
						{
							LOG.debug(e);
						}										
					}			
				});				
				timer.setInitialDelay(100);
				timer.setRepeats(false);
				timer.start();										
			}									
		}
	}
	
	public void onServerNotification(ServerNotificationEvent event, CloudNotificationContent cloudNotification)
	{
		// Type 5 refreshes the whole list, type 4 one case by file name, and types 6 to 9 go to
		// the transfer trackers.
		int notificationType = event.getNotificationType();
		event.getData();
		
		try
		{
			if(notificationType == 5)
			{
				updateCasesListOnThisClient();				
			}
			else if(notificationType == 4)
			{
				updateCaseListOnThisClient(cloudNotification.getCloudCaseFilename());
			}
			else if(notificationType == 6
					|| notificationType == 7
					|| notificationType == 8
					|| notificationType == 9)
			{
				updateCaseTransferStatus(event, cloudNotification);
			}
			else
			{
				LOG.debug("Unknown server cloud action event: "+notificationType);
			}
		}
		catch(Exception e)
		{
			LOG.info("Case list updating problem: "+e.getMessage());
		}		
	}
	
	
	/**
	 * Forwards transfer progress, completion and failure of a case to its transfer infos;
	 * finished or failed transfers are removed from the list
	 * @param event
	 * @param cloudNotification
	 */
	private void updateCaseTransferStatus(ServerNotificationEvent event, CloudNotificationContent cloudNotification)
	{
		// Every tracker whose case file name equals the notification's, ignoring case, gets the
		// event: 6 passes the count to downloaded, 7 to transferred, 8 marks the transfer done and
		// 9 failed. Removing through the iterator avoids a ConcurrentModificationException while
		// looping.
		String cloudCaseName = cloudNotification.getCloudCaseFilename();
		int eventType = event.getNotificationType();
		
		long transferCount = cloudNotification.getTransferCount();
		Iterator<ITransferInfo> trInfoIterator = m_transferInfos.iterator();
		while(trInfoIterator.hasNext())
		{
			ITransferInfo trInfo = trInfoIterator.next();
			String caseFileName = trInfo.getCloudCaseFileName();
			if(caseFileName!=null &&  caseFileName.equalsIgnoreCase(cloudCaseName))
			{
				if(eventType == 6)
					trInfo.downloaded(transferCount);
				else if(eventType == 7)
					trInfo.transferred(transferCount);
				else if(eventType == 8)
				{
					trInfo.cloudTransferDone();
					trInfoIterator.remove();
				}
				else if(eventType == 9)
				{
					trInfo.cloudTransferFailed();
					trInfoIterator.remove();
				}
			}
			
		}
		
	}
	
	public CloudMultiCaseChain getActiveCloudCaseChain(CPatient currentPatient)
	{
		// Example: with an active chain for person ID 12, a call with person 15 or with null gives
		// a new empty chain, while a call with 12 returns the same one. A chain without a patient
		// yet is kept for any non-null patient.
		if(m_activeMultiCaseChain==null)
			m_activeMultiCaseChain = new CloudMultiCaseChain();
		else
		{
			CPatient activeCasePatient = m_activeMultiCaseChain.getCPatient();
			if(currentPatient==null || (activeCasePatient!=null && activeCasePatient.getPersonID() != currentPatient.getPersonID()))
				m_activeMultiCaseChain = new CloudMultiCaseChain();
		}
		return m_activeMultiCaseChain;
	}
	
	public void setActiveCloudCaseChain(CloudMultiCaseChain cloudMultiCaseChain)
	{
		// Replaces the active chain without checking its patient.
		m_activeMultiCaseChain =  cloudMultiCaseChain;
	}

	
	//------------------------------------------------------------------------------------------------------
	// The following methods relay corresponding methods in the server cloud services,
	// logging any exception and returning a default value instead
//------------------------------------------------------------------------------------------------------
public boolean isAlive()
{
	try
	{
		// True only when the proxy exists and answers alive and a services object is set;
		// exceptions other than RemoteException are not caught here.
		return (m_CloudConnectionProxy != null && m_CloudConnectionProxy.isAlive()) && m_CloudServices != null;
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
		return false;
	}
}
public String getUsersPublicKey(String receiverID)         
{
	try
	{
		return m_CloudServices.getUsersPublicKey(receiverID);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}
public CloudResponseCarrier getUsersPublicKeyInResponse(String cloudUsername)         
{
	try
	{
		CloudResponseCarrier resp =  m_CloudServices.getUsersPublicKeyInResponse(cloudUsername);
		return resp;
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}
public int setUsersPublicKey(String keyString, String username)         
{
	try
	{
		return m_CloudServices.setUsersPublicKey(keyString, username);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	// Returns 0 when the remote call fails.
	return 0;
}

public boolean isAuthenticated(String cloudUsername)  
{
	// Without a services object the answer is false and no remote call is made.
	if(m_CloudServices==null)
		return false;
	try
	{
		return m_CloudServices.isAuthenticated(cloudUsername);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return false;
}
public String getKonakartId()
{
	try
	{
		return m_CloudServices.getKonakartId();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}
public String getSendersKonakartId(String caseFileName)
{
	try
	{
		return m_CloudServices.getSendersKonakartId(caseFileName);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public int deleteFile(String caseFile)          
{
	try
	{
		return m_CloudServices.deleteFile(caseFile);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return 0;
}
/**
 * Tracks a download from the cloud into the server.
 */
public int importFileWS(CCloudCase caseObj)          
{
	try
	{
		// The tracker is registered before the remote call, so notifications sent while the call
		// runs can find it by file name.
		ITransferInfo trInfo = new TransferInfo(caseObj);
		m_transferInfos.add(trInfo);		
		int retVal = m_CloudServices.importFileWS(caseObj.getFileName(), 0);
		return retVal;
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	finally
	{
		// The listening flag is cleared whether or not the call succeeded, so a later parse may
		// hook this case again.
		caseObj.setListeningTransfer(false);
	}
	return 0;
}
public boolean deleteTransferFileFromServer(String caseFileName, int transferType)          
{
	try
	{
		return m_CloudServices.deleteTransferFile(caseFileName, transferType);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return false;
}

public File streamFileFromServerToClient(String caseFilename)          
{
	File newFile=null;
	try
	{				
		// A file already present in the local download folder is returned without contacting the
		// server.
		newFile = new File(CloudTools.getDownloadFolder()+caseFilename);
		if(newFile!=null && newFile.isFile())
		{
			LOG.info("File was already in local folder: "+newFile.getAbsolutePath());
			return newFile;
		}
		SerializableRmiInputStream fileFromServer = m_CloudServices.streamFileFromServerToClient(caseFilename);
		newFile = FileTools.writeInputStreamToFile(newFile, fileFromServer);
		return newFile;
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	// After a failure the returned File may name a file that does not exist.
	return newFile;
}

public int exportFileWS(CCloudCase caseObj, String filename, boolean emailLinkPackage)          
{



	try
	{
		File fileOnClient = new File(filename);
		// Waits up to four times, sleeping n*2000 ms. Example: a file that appears after 3 s is
		// missed at the first check, seen after the 2 s and 4 s sleeps, and the loop ends; a file
		// that never appears costs 20 s before -11 is returned.
		for(int n =1; !fileOnClient.isFile() && n < 5; n++)
		{
			LOG.info("Waiting for the uploadable file "+filename+" to be accessible... "+n);
			Thread.sleep(n*2000);
		}
		if(fileOnClient!=null && fileOnClient.isFile())
		{
			boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient.getName());
			String filenameOnServer=null;
			// If the server already has a file of that name, its absolute client path is passed as
			// the server name and no bytes are sent; otherwise the whole file is read into memory
			// and moved to the server.
			if(isSameFileOnServer)
			{
				filenameOnServer = fileOnClient.getAbsolutePath();
			}
			else
			{
			
				byte[] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
				filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
			}
			ITransferInfo trInfo = new TransferInfo(caseObj);
			m_transferInfos.add(trInfo);
			int returnValue = m_CloudServices.exportFileWS(filenameOnServer, caseObj.getFileType(), emailLinkPackage, caseObj.getReceiverEmail(), caseObj.getTrasientCasePwd(), caseObj.isLastCasePart(), caseObj.isBwCompatible(), caseObj.getDataType());
			return returnValue;
		}
		else
		{
			LOG.info("Cloud case to export did not exist, sending process aborting...");
			return -11;
		}
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	finally
	{
		if(caseObj!=null)
			caseObj.setListeningTransfer(false);
	}
	// -12 is returned after any exception, -11 when the file never appeared.
	return -12;
}

public CloudResponseCarrier createCase(String caseFilename,String receiverEmail,
		int fileType,String caseId,
		 CloudCaseParams encParams,
		String casePw,
		 String patientName,
		 String description,
		boolean isReverseCharged,
		boolean isSmileDesignExport,
		boolean isProcessed2dImages,
		String priorCaseId,
		boolean isMasterCase,
		String patientUUID,
		boolean isCadCamExport,
		boolean isBwCompatibleSelected,
		boolean anonymize)          
{
	try
	{
		return m_CloudServices.createCase(caseFilename, receiverEmail, fileType, caseId, encParams, casePw, patientName, description, isReverseCharged, isSmileDesignExport, isProcessed2dImages, priorCaseId, isMasterCase, patientUUID, isCadCamExport, isBwCompatibleSelected, anonymize);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public CloudResponseCarrier addReceiverData(String caseFilename, String receiverEmail, CloudCaseParams encParams, String casePw)          
{
	try
	{
		return m_CloudServices.addReceiverData(caseFilename, receiverEmail, encParams, casePw);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public int setXMLFile(String caseFileName, String XMLFilePath)          
{
	try
	{
		String filenameOnServer=null;
		File fileOnClient = new File(XMLFilePath);
		// Same reuse-or-upload choice as exportFileWS, but the File overload of isFileOnServer is
		// used.
		boolean isSameFileOnServer = m_CloudServices.isFileOnServer(fileOnClient);
		if(isSameFileOnServer)
		{
			filenameOnServer=fileOnClient.getAbsolutePath();
		}
		else
		{
			byte[] cloudFileBytes = FileTools.readAsBytes(fileOnClient);
			filenameOnServer = m_CloudServices.moveFileFromClientToServer(cloudFileBytes, fileOnClient.getName());
		}
		return m_CloudServices.setXMLFile(caseFileName, filenameOnServer);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	// Returns 0 when reading, moving or setting the XML file fails.
	return 0;
}

public SerializableRmiInputStream getContentXMLAsStream(String caseFilename)          
{
	try
	{
		return m_CloudServices.getXMLFileAsStream(caseFilename);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}


	
	

public int testConnection()          
{
	try
	{
		return m_CloudServices.testConnection();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return 0;
}


public CloudAccountInfo getCloudAccountInformation(String accountEmail)          
{
	try
	{
		return m_CloudServices.getCloudAccountInformation(accountEmail);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;

}

public String getNewCloudCaseId()          
{
	try
	{
		return m_CloudServices.getNewCloudCaseId();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public String getNewPatientUUID()          
{
	try
	{
		return m_CloudServices.getNewPatientUUID();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}


public CloudCaseParams getCloudCaseParams(String receiverEmail)          
{
	try
	{
		return m_CloudServices.getCloudCaseParams(receiverEmail);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;

}
public List<CloudContact> getContactList()
{
	try
		{
			return m_CloudServices.getContactList();
		}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;

}
public List<CloudContact> searchContacts(
String firstName,
String lastName,
String sendAddress,
String company,
String city
)          
{
	try
		{
			return m_CloudServices.searchContacts(firstName, lastName, sendAddress, company, city);
		}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;

}

public void setOrUpdateContact(String name, String sendAddress,String company,String city,int status)          
{
	try
		{
			m_CloudServices.setOrUpdateContact(name, sendAddress, company,city, status);
		}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}



public void addCaselistWorker( CloudChangeListener listener)          
{
	try
	{
		// A null listener keeps any earlier worker and skips the server refresh.
		ICloudCaselistWorker caselistWorker = null;
		if(listener!=null)
		{
			caselistWorker = new CloudCaselistWorker(listener);			
			m_caseListWorker = caselistWorker;			
		}
		// The initial refresh is requested only after the worker is in place, so a refresh that
		// results in client updates finds a worker to call.
		if(m_CloudServices != null && caselistWorker != null)
			m_CloudServices.initialCaseListRefresh();
	}					
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}

public boolean isFileInServerDownloadDir(String fileName)
{
	try
	{
		return m_CloudServices.isFileInDownloadDir(fileName);
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return false;		
}

public String getFileMd5OnServer(CCloudCase caseObj)
{				
	try
	{
		return m_CloudServices.getFileMd5OnServerDlFolder(caseObj.getFileName());
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public SerializableCloudCaseList getCloudCasesBaseList()
{
	try
	{
		// Fetched only when nothing useful is cached; a non-empty list is reused until a user
		// switch clears it.
		if(m_serverCloudCaseList==null || m_serverCloudCaseList.isEmpty())
		{
			m_serverCloudCaseList = m_CloudServices.getCloudCasesList();
		}
		return m_serverCloudCaseList;
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public void updateCloudCases()
{
	try
	{
		// Asks the server to update its cases; nothing is parsed on the client here.
		m_CloudServices.updateCloudCases();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}

public CloudResponseCarrier getAuthenticationResponse()          
{
	try
	{
		return m_CloudServices.getAuthenticationResponse();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return  null;
}


public boolean hookListenerToDownload(CCloudCase caseObj)
{
	try
	{
		ITransferInfo trInfo = new TransferInfo(caseObj);
		// Setting the flag is what stops parseCloudCase from hooking the same case twice; the
		// upload variant below does the same.
		caseObj.setListeningTransfer(true);
		m_transferInfos.add(trInfo);
		return true;
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return false;
	
}
public boolean hookListenerToUpload(CCloudCase caseObj)
{
	try
	{
		ITransferInfo trInfo = new TransferInfo(caseObj);
		caseObj.setListeningTransfer(true);
		m_transferInfos.add(trInfo);		
		return true;
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return false;
}
public void updateInternalStatus(CCloudCase caseObj, int internalStatus)          
{
	try
	{
		// The client object changes first, so it keeps the new status even when the remote update
		// fails.
		caseObj.setInternalStatus(internalStatus);
		m_CloudServices.updateInternalStatus(caseObj.getFileName(), internalStatus); 
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}
public void updateCasePatient(CCloudCase caseObj, Person patient)          
{
	try
	{
		// As with the status, the patient stays set on the client object if the server call fails.
		caseObj.setPatient(patient);
		m_CloudServices.updateCasePatient(caseObj.getFileName(),patient );	
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}


public void retryUploadManual(CCloudCase caseObj, long uploadRetryDelay)          
{
	try
	{
		// The retry uses the server's own record of the case, not the client object passed in.
		CCloudCaseBase caseObjServer = m_CloudServices.getCloudCaseListObj(caseObj.getFileName());
		
		m_CloudServices.retryUpload(caseObjServer, uploadRetryDelay, true);
	}		
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}

}

public void setKeys(String publicKey, String privateKey)          
{
	try
	{
		// Private key, then public key, and only then the server case update, so the update runs
		// with both keys set.
		m_CloudServices.setPrivKey(privateKey);
		m_CloudServices.setPubKey(publicKey);
		m_CloudServices.updateCloudCases();
	}		
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}

public void setCasesDateFrom(int casesDateFrom)          
{
	try
	{
		m_CloudServices.setCasesDateFrom(casesDateFrom);
	}		
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
}
	
public int getCasesDateFrom()          
{
	try
	{
		return m_CloudServices.getCasesDateFrom();
	}		
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	// When the server cannot be asked, the fallback is RxTimeTools.getDateInt(60).
	return RxTimeTools.getDateInt(60);// default back in time
}

public String getCurrentUser()          
{
	try
	{
		return m_CloudServices.getCurrentUser();
	}
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
	{
		LOG.catching(e);
	}
	return null;
}

public List<CloudContact> getCaseReceiversList(String caseId)          
{
	try
	{
		return m_CloudServices.getCaseReceiversList(caseId);
	}		
	catch(RemoteException e)
	{
		LOG.catching(e);
	}
	catch(Exception e)
		{
			LOG.catching(e);
	}
	return null;	
}


public ArrayList<CloudMultiCaseChain> getAllCaseChainsPerPatient(CPatient currentPatient)
{
	// Always returns a new list, empty before the first cache rebuild, holding the chains whose
	// patient has the same person ID.
	ArrayList<CloudMultiCaseChain> caseChainsPerPatient = new ArrayList<CloudMultiCaseChain>();
	if(m_multiCaseChainList!=null)
	{
		// Locks the current list instance while reading it; a rebuild replaces the field with
		// another instance.
		synchronized(m_multiCaseChainList)
		{
			for(CloudMultiCaseChain multiCaseChain : m_multiCaseChainList)
			{
				CPatient casePatient = multiCaseChain.getCPatient();
				if(casePatient!=null && casePatient.getPersonID() == currentPatient.getPersonID())
					caseChainsPerPatient.add(multiCaseChain);
			}
		}
	}
	return caseChainsPerPatient;
}

public void addCaseImagesToCache(CCloudCase caseObj)
{
	try
	{
		// Each image-bearing part of the case that is present is added to the server cache; the
		// first failure stops the remaining parts and is logged as an error.
		if(caseObj.getImageList()!=null)
		{
			for(CDecodedImage cdimage : caseObj.getImageList())
			{
				m_CloudServices.addImageListToCache(cdimage.getCImage(), false, false);
			}
		}
		if(caseObj.getAttachmentList()!=null)
		{
			for(CDecodedImage cdimage : caseObj.getAttachmentList())
			{
				m_CloudServices.addImageListToCache(cdimage.getCImage(), false, false);
			}
		}
		if(caseObj.getImage3D()!=null)
		{			
			m_CloudServices.addImageListToCache(caseObj.getImage3D(), false, false);
		}
		if(caseObj.getOrthoCase()!=null)
		{			
			m_CloudServices.addImageListToCache(caseObj.getOrthoCase(), false, false);			
		}
		if(caseObj.getSurfaceModels()!=null)
		{
			for(CImage cimage : caseObj.getSurfaceModels())
			{
				m_CloudServices.addImageListToCache(cimage, false, false);
			}
		}
		if(caseObj.getCadcamCaseCImage()!=null)
		{			
			m_CloudServices.addImageListToCache(caseObj.getCadcamCaseCImage(), false, false);
		}
		if(caseObj.getSmileDesignCase()!=null)
		{			
			m_CloudServices.addImageListToCache(caseObj.getSmileDesignCase(), false, false);
		}

	}
	catch (Exception e1)
	{
		LOG.error(e1);
	}			
}

public ICloudServices getCloudServices()
{
	return m_CloudServices;
}

public CloudMultiCaseChain getCloudCaseChain(CCloudCase caseObj)
{
	return getCloudCaseChain(caseObj.getCaseId());
}
public CloudMultiCaseChain getCloudCaseChain(String caseId)
{
	// Null before the first cache rebuild or for a case id not in any chain.
	if(m_multiCaseChainsLUT!=null)
		return m_multiCaseChainsLUT.get(caseId);
	return null;
}


public void addCloudTileOwner(ICloudTileOwner i_cloudTileOwner)
{
	// Only one tile owner is kept; a later call replaces the earlier one.
	m_cloudTileOwner = i_cloudTileOwner;
	
}


}// END OF CLASS
